/*
 * Checks that FileSort puts three timestamp-named files, given out of order, oldest first,
 * including a year change where only the leading digits differ.
 */
package jp.mirelio.influencer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class FileSortTest {
	@Test
	public void sortsByDateInTheName()
	{
		File[] files = { new File("20240301000000.txt"), new File("20231231235959.txt"), new File("20240101120000.txt") };
		Arrays.sort(files, new FileSort());
		assertEquals("20231231235959.txt", files[0].getName());
		assertEquals("20240101120000.txt", files[1].getName());
		assertEquals("20240301000000.txt", files[2].getName());
	}
}
