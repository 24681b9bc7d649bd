package jp.mirelio.influencer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

//
// PageAdapterを継承したmypageradapterクラス
//
public class mypageradapter extends FragmentPagerAdapter {
	private static Context m_context;
	private int m_filenum;
	private File m_datadir;
	private File[] m_files;

	//
	// コンストラクタ
	//
	public mypageradapter(Context applicationContext, FragmentManager fm, File datadir)
	{
		super(fm);
		m_context = applicationContext;
		m_datadir = datadir;

		// 保存先フォルダ内のファイル一覧を取得（並び替えはしない）
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File f, String name) {
				if( name.indexOf("20") !=  -1 ) return true;
				return false;
			}
		};
		m_files = m_datadir.listFiles(filter);

		// ファイル一覧を日付順に並び替える
		try {
			Arrays.sort(m_files, new FileSort());
			m_filenum = m_files.length;
		}
		catch (Exception e)
		{
			m_filenum = 0;
		}
	}

	//
	// ファイルをすべて読み込む
	public String readAll(String filePath)
	{
		BufferedReader reader;
		StringBuilder builder = new StringBuilder();

		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
				File f = new File(filePath);
				String filename = f.getName();
				FileInputStream inputStream = m_context.openFileInput(filename);
				reader = new BufferedReader(new InputStreamReader(inputStream));
			}
			else
			{
				reader = new BufferedReader(new FileReader(filePath));
			}

			// 1行ずつ読み込む
			String line = reader.readLine();

			while (line != null) {
				builder.append(line + System.getProperty("line.separator"));
				line = reader.readLine();
			}
			reader.close();
		} catch (Exception ex) {
		}

		return builder.toString();
	}

	//
	// Fragmentを返す（必須）
	//
	@Override
	public Fragment getItem(int position)
	{
		String title = "";
		String text = "";

		// ファイルが存在するか、チェック
		if( m_filenum == position )
		{
			// 一番最後の場合は最後が新しく追加できるようにする
			title = "LET'S ADD A NEW TWEET!";
		}
		else
		{
			// データを読み込み、その読み込みに追加する
			title = "TWEET NAME = " + m_files[position].getName();
			title += "    " + String.valueOf(position + 1) + "/" + String.valueOf(m_filenum+1);
			try {
				text = readAll(m_files[position].getAbsolutePath());
			} catch (Exception e) {
				text = "";
			}
		}

		// タイトルを設定するフラグメントを作成
		Bundle bundle = new Bundle();
		bundle.putString("att", title);
		bundle.putString("tweet", text);

		Fragment fragment = new myfragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	//
	// ページの数を設定
	//
	@Override
	public int getCount()
	{
		// 新しい箱をつくるから1足す
		return m_filenum + 1;
	}

	//
	// テキストを保存する
	//
	public int onSave(int position, String text)
	{
		// 空文字になっていたりしたらやめる
		if( text.equals("")) return -1;

		// 新規追加、既存編集によって処理を分ける
		if( m_filenum == position ) {
			//
			// 新規追加（yyyyMMddHHmmss.txt）
			//
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				// ファイルを新規保存
				BufferedWriter bw;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
					String filename = sdf.format(date) + ".txt";	// openFileOutputは存在しなければ作ってくれる
					FileOutputStream fileOutputStream = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
					bw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
				}
				else {
					File file = new File(m_datadir, sdf.format(date) + ".txt");
					file.createNewFile();
					FileWriter fw = new FileWriter(file.getAbsolutePath(), false);
					bw = new BufferedWriter(fw);
				}
				bw.write(text);
				bw.close();
			} catch (IOException e) {
				return -2;	// 保存できなかった
			}
			return 1;
		}
		else {
			//
			// 既存修正
			//
			try {
				// ファイルを上書き保存
				BufferedWriter bw;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
					// 同じファイル名で保存すれば上書きになるみたい
					FileOutputStream fileOutputStream = m_context.openFileOutput(m_files[position].getName(), Context.MODE_PRIVATE);
					bw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
				}
				else {
					FileWriter fw = new FileWriter(m_files[position].getAbsolutePath(), false);
					bw = new BufferedWriter(fw);
				}
				bw.write(text);
				bw.close();
			} catch (IOException e) {
				return -2;	// 保存できなかった
			}
		}
		return 0;
	}

	//
	// オブジェクトviewをポジション（position）から削除
	//
	@Override
	public void destroyItem(View view, int position, Object object)
	{
		super.destroyItem(view, position, object);
	}
}
