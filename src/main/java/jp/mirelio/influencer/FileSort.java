/*
 * Compares files by their name string alone, ignoring folder and modification time; equal names
 * give 0.
 */
package jp.mirelio.influencer;

import java.io.File;
import java.util.Comparator;

//
// ファイル一覧を日付順に並び替える（ファイル名がyyyyMMddHHmmss.txtなので名前順で古い順になる）
//
public class FileSort implements Comparator<File> {
	@Override
	public int compare(File f1, File f2)
	{
		return f1.getName().compareTo(f2.getName());
	}
}
