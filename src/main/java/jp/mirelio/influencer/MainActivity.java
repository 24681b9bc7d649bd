/*
 * Runs the main screen: a pager of saved tweet files, five boxes for the keys and posting
 * interval, and Save and Start handlers. onCreate fills the boxes from setting.txt, then fixes the
 * data folder and builds the pager from it. On API 30 and later the folder is fixed at once; below
 * that, only after storage permission is granted. Save writes the shown page's text through the
 * adapter, and Start saves the boxes and replaces the periodic schedule.
 */
package jp.mirelio.influencer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

//
// メイン画面（ツイートの編集、Twitterのキーの設定、自動ツイートの開始）
//
public class MainActivity extends FragmentActivity {
	/**
	 * Null until openDataDir runs, which below API 30 waits for the permission; m_adapter stays
	 * null for just as long.
	 */
	private File m_datadir;				// データ保存フォルダ
	private ViewPager m_pager;
	private mypageradapter m_adapter;
	/**
	 * SaveSetting joins these in this order and LoadSetting fills them by index, so index 4 is
	 * always the interval that onStartClick reads.
	 */
	private EditText[] m_setting;		// CK, CS, AT, ATS, 何時間間隔で投稿

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		m_pager = findViewById(R.id.pager);
		m_setting = new EditText[]{ findViewById(R.id.ck), findViewById(R.id.cs),
			findViewById(R.id.at), findViewById(R.id.ats), findViewById(R.id.interval) };
		LoadSetting();

		// API 30未満は外部ストレージの権限をもらってから
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
			|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) openDataDir();
		else requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is read, as only one permission was asked for; if it is refused,
		// no pager is built and Save does nothing.
		if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) openDataDir();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SaveSetting();
	}

	//
	// データ保存フォルダを決めて、ページを作る（Workerと同じフォルダ）
	//
	private void openDataDir()
	{
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R )
		{
			m_datadir = getFilesDir();
		}
		else
		{
			// データ保存フォルダ(はじめはないかもなので確認する)
			String sd = Environment.getExternalStorageDirectory().getPath() + "/";
			m_datadir = new File(sd, "Influencer");
			if( !m_datadir.exists() ) m_datadir.mkdir();    // 存在しないなら作成
		}
		setPager(0);
	}

	//
	// ファイル一覧を読み直してページを作り直す
	//
	private void setPager(int position)
	{
		// 今のページは捨てる（同じ位置の古いページが使い回されないように）
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> old = new ArrayList<>(fm.getFragments());
		m_pager.setAdapter(null);
		FragmentTransaction ft = fm.beginTransaction();
		for( Fragment f : old ) ft.remove(f);
		// commitNow removes the old pages synchronously, before the new adapter creates pages for
		// the same positions.
		ft.commitNow();

		m_adapter = new mypageradapter(getApplicationContext(), fm, m_datadir);
		m_pager.setAdapter(m_adapter);
		// Example: saving a new tweet on page 1 calls setPager(1), so the rebuilt pager opens on
		// that tweet with a blank page after it.
		m_pager.setCurrentItem(position);
	}

	//
	// 表示中のページのテキストを保存する
	//
	public void onSaveClick(View v)
	{
		if( m_adapter == null ) return;		// 権限がない

		int position = m_pager.getCurrentItem();
		// instantiateItem between startUpdate and finishUpdate returns the fragment already at
		// this position, so the text typed into it can be read.
		m_adapter.startUpdate(m_pager);
		myfragment fragment = (myfragment) m_adapter.instantiateItem(m_pager, position);
		m_adapter.finishUpdate(m_pager);

		// Any other value, as for an edit of an existing file, leaves the pager as it is, without
		// a rebuild.
		int ret = m_adapter.onSave(position, fragment.getTweet());
		if( ret == -1 ) Toast.makeText(this, "Empty tweet is not saved.", Toast.LENGTH_LONG).show();
		if( ret == -2 ) Toast.makeText(this, "The tweet could not be saved.", Toast.LENGTH_LONG).show();
		if( ret == 1 ) setPager(position);	// 新規追加 -> そのページと、次に追加するページを作る
	}

	//
	// 設定を保存して、自動ツイートを開始する
	//
	public void onStartClick(View v)
	{
		SaveSetting();

		// 24時間なら1日1回、それ以外は1時間ごとに起きて7時、12時、21時にツイート
		PeriodicWorkRequest request;
		// Only the exact text "24" selects myWorker1; an empty box, "8" or " 24" all schedule
		// myWorker3.
		if( m_setting[4].getText().toString().equals("24") )
			request = new PeriodicWorkRequest.Builder(myWorker1.class, 24, TimeUnit.HOURS).build();
		else
			request = new PeriodicWorkRequest.Builder(myWorker3.class, 1, TimeUnit.HOURS).build();
		// Each Start cancels the earlier schedule under the same unique name, so only one periodic
		// job exists at a time.
		WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("influencer",
			ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request);
	}

	//
	// Settingを保存する（Workerが読む ck,cs,at,ats,interval の1行）
	//
	private void SaveSetting()
	{
		String line = "";
		for( int i = 0; i < m_setting.length; i++ )
		{
			if( i > 0 ) line += ",";
			line += m_setting[i].getText().toString();
		}
		try {
			// Always written to the app's private files folder, whatever m_datadir is; any
			// exception is dropped with no message.
			OutputStreamWriter writer = new OutputStreamWriter(openFileOutput("setting.txt", Context.MODE_PRIVATE));
			writer.write(line);
			writer.close();
		} catch (Exception e) {
		}
	}

	// Settingを読み込んで入力欄に表示する
	private void LoadSetting()
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("setting.txt")));
			// The split limit caps the pieces at five, so no index overruns, and "a,b" sets only
			// ck and cs. A missing or empty file throws, the exception is caught, and the boxes
			// stay unchanged.
			String[] sep = reader.readLine().split(",", m_setting.length);
			for( int i = 0; i < sep.length; i++ ) m_setting[i].setText(sep[i]);
			reader.close();
		} catch (Exception e) {
			return;
		}
	}
}
