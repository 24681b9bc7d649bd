/*
 * Runs the whole app in one Robolectric test against TwitterStub: it loads trends and tweets from
 * stubs/twitter.txt and points twitter4j at the local server. It then opens MainActivity, saves
 * one tweet, types "demo-key" into the four key boxes and presses Start, so the scheduled worker
 * runs once and replies through the server. The server must be set up before any worker call, and
 * the test WorkManager before Start uses it. Finally it prints the visible texts and writes the
 * rendered screen to target/influencer.png.
 */
package jp.mirelio.influencer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import twitterstub.TwitterStub;

//
// 起動例（READMEの起動コマンド）: Robolectricを端末、stubs/をTwitterとしてアプリを動かす
// ホストの役目だけ: スタンドインを起動し、MainActivityをランチャーのように開き、
// 利用者と同じ操作（予約された自動ツイートが1回動く）をして、画面を表示・PNG保存する
//
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void run() throws Exception
	{
		TwitterStub stub = TwitterStub.get();
		stub.load(new File("stubs/twitter.txt"));
		// From here twitter4j sends its REST calls to the local server instead of the real
		// service.
		System.setProperty("twitter4j.restBaseURL", stub.url());
		Context context = RuntimeEnvironment.getApplication();
		WorkManagerTestInitHelper.initializeTestWorkManager(context);

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();

		// 利用者の操作: ツイートを1つ追加し、キーを入れて開始
		((EditText) a.findViewById(R.id.tweet)).setText("Ramen tonight? I know a great place!");
		a.findViewById(R.id.save).performClick();
		int[] ids = { R.id.ck, R.id.cs, R.id.at, R.id.ats };
		// Only the key boxes are typed; the interval keeps its launch value, which decides which
		// worker Start schedules.
		for( int id : ids ) ((EditText) a.findViewById(id)).setText("demo-key");
		// 開始すると、WorkManagerは予約した仕事をすぐに1回実行する（テスト用ドライバーでは同期）
		System.out.println("=== START: the scheduled work runs once ===");
		a.findViewById(R.id.start).performClick();
		// The posts are counted right after the click, which already includes the worker's replies
		// because the test driver runs it synchronously.
		System.out.println("The Twitter stand-in received " + stub.posts().size() + " replies (printed above).");
		shadowOf(getMainLooper()).idle();

		View root = a.getWindow().getDecorView();
		System.out.println("=== The screen shows ===");
		print(root);
		// The NATIVE graphics mode lets the decor view really render into this bitmap, which is
		// sized to the laid-out window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/influencer.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved as target/influencer.png");
	}

	// 画面に見えている文字を表示する
	private void print(View v)
	{
		// A view with no visible on-screen area is skipped along with all its children, so
		// off-screen pager pages are not printed.
		if( !v.getGlobalVisibleRect(new Rect()) ) return;
		if( v instanceof TextView )
		{
			TextView t = (TextView) v;
			String hint = t.getHint() == null ? "" : " (" + t.getHint() + ")";
			System.out.println(v.getClass().getSimpleName() + hint + ": " + t.getText());
		}
		if( v instanceof ViewGroup )
			for( int i = 0; i < ((ViewGroup) v).getChildCount(); i++ ) print(((ViewGroup) v).getChildAt(i));
	}
}
