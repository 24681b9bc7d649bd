/*
 * Drives MainActivity under Robolectric, using files written into the app's files folder, which is
 * the data folder the activity takes on API 30 and later. The helpers write tweet files, list the
 * ones whose names start with "20", launch the activity, move the pager, and type and save a
 * tweet. Each page's fragment is found by its "android:switcher:<pager id>:<position>" tag. The
 * main looper is idled after each step, so fragment transactions and page creation finish before
 * anything is asserted.
 */
package jp.mirelio.influencer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context m_context = RuntimeEnvironment.getApplication();

	private File write(String name, String text) throws Exception
	{
		File f = new File(m_context.getFilesDir(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	private File[] tweets()
	{
		// Tweet files are told apart by the "20" prefix of their timestamp names, which leaves
		// setting.txt out.
		return m_context.getFilesDir().listFiles((d, name) -> name.startsWith("20"));
	}

	private MainActivity launch()
	{
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return a;
	}

	// ページiを表示して、そのビューを返す
	private View page(MainActivity a, int i)
	{
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(i, false);
		shadowOf(getMainLooper()).idle();
		// findFragmentByTag gives null for a page never created, so this needs setCurrentItem plus
		// the idle to have built page i first.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	private String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void save(MainActivity a, int i, String tweet)
	{
		((EditText) page(a, i).findViewById(R.id.tweet)).setText(tweet);
		// Save acts on the pager's current item, which page() has just moved to i.
		a.findViewById(R.id.save).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void browsesSavedTweetsInDateOrder() throws Exception
	{
		write("20240102000000.txt", "second");
		write("20240101000000.txt", "first");
		MainActivity a = launch();

		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		// The label counts pages from 1 out of a total that includes the blank page, and the order
		// follows the file names, not the order the files were written.
		assertEquals("TWEET NAME = 20240101000000.txt    1/3", text(page(a, 0), R.id.att));
		// The page shows the file's text with a newline added, as the file holds "first" with
		// none.
		assertEquals("first\n", text(page(a, 0), R.id.tweet));
		assertEquals("TWEET NAME = 20240102000000.txt    2/3", text(page(a, 1), R.id.att));
		assertEquals("LET'S ADD A NEW TWEET!", text(page(a, 2), R.id.att));
		assertEquals("", text(page(a, 2), R.id.tweet));
	}

	@Test
	public void addsANewTweetAsItsOwnPage() throws Exception
	{
		write("20240101000000.txt", "first");
		MainActivity a = launch();

		save(a, 1, "hello");
		File[] files = tweets();
		assertEquals(2, files.length);
		// The new file's timestamp name isn't known in advance, so it is taken as whichever file
		// is not the original.
		File added = files[0].getName().equals("20240101000000.txt") ? files[1] : files[0];
		assertEquals("hello", Files.readString(added.toPath()));

		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		// The pager stays on the saved page because onSaveClick passes its position to setPager.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("TWEET NAME = " + added.getName() + "    2/3", text(page(a, 1), R.id.att));
		assertEquals("hello\n", text(page(a, 1), R.id.tweet));
		assertEquals("LET'S ADD A NEW TWEET!", text(page(a, 2), R.id.att));
		assertEquals("", text(page(a, 2), R.id.tweet));

		// 空のテキストは保存しない
		save(a, 2, "");
		assertEquals(2, tweets().length);
		assertEquals("Empty tweet is not saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editOverwritesTheSameFile() throws Exception
	{
		File f = write("20240101000000.txt", "old");
		MainActivity a = launch();

		save(a, 0, "new");
		// Saving on an existing page overwrites that file in place rather than adding one, so the
		// count stays 1.
		assertEquals("new", Files.readString(f.toPath()));
		assertEquals(1, tweets().length);
		// No newline is added here because an edit doesn't rebuild the pager, so the box still
		// holds what was typed.
		assertEquals("new", text(page(a, 0), R.id.tweet));
	}

	@Test
	public void keysAreSavedAsTheLineTheWorkersReadAndShownAgain() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		int[] ids = { R.id.ck, R.id.cs, R.id.at, R.id.ats, R.id.interval };
		String[] keys = { "key", "secret", "token", "tokensecret", "8" };
		for( int i = 0; i < ids.length; i++ ) ((EditText) c.get().findViewById(ids[i])).setText(keys[i]);
		// Pausing calls SaveSetting, so setting.txt is written before the second launch reads it
		// back into the boxes.
		c.pause().stop().destroy();

		assertEquals("key,secret,token,tokensecret,8", Files.readString(new File(m_context.getFilesDir(), "setting.txt").toPath()));
		MainActivity a = launch();
		for( int i = 0; i < ids.length; i++ ) assertEquals(keys[i], text(a.getWindow().getDecorView(), ids[i]));
	}

	@Test
	public void startSchedulesTheWorkerForTheInterval() throws Exception
	{
		// The test WorkManager runs enqueued work synchronously, so Start also runs the chosen
		// worker once here.
		WorkManagerTestInitHelper.initializeTestWorkManager(m_context);
		MainActivity a = launch();
		WorkManager wm = WorkManager.getInstance(m_context);

		a.findViewById(R.id.start).performClick();
		List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("influencer").get();
		assertEquals(1, infos.size());
		// The first Start expects myWorker1, so the interval box must read "24" on a fresh launch
		// with no setting.txt.
		assertTrue(infos.get(0).getTags().contains(myWorker1.class.getName()));

		((EditText) a.findViewById(R.id.interval)).setText("8");
		a.findViewById(R.id.start).performClick();
		infos = wm.getWorkInfosForUniqueWork("influencer").get();
		// CANCEL_AND_REENQUEUE leaves the cancelled first request in the unique work's history, so
		// only the ENQUEUED one is checked.
		infos.removeIf(info -> info.getState() != WorkInfo.State.ENQUEUED);
		assertEquals(1, infos.size());
		assertTrue(infos.get(0).getTags().contains(myWorker3.class.getName()));

		// 予約すると1回実行され、通知が出て、タップでMainActivityが開く
		List<Notification> shown = shadowOf((NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
