/*
 * Runs the two workers directly on the calling thread with TestWorkerBuilder, against a
 * TwitterStub that setUp clears and points twitter4j to, with two saved tweet texts, "alpha" and
 * "beta". The tests check which trending tweets get replies and that nothing is sent without
 * setting.txt or without saved texts. They also check that myWorker3 posts only at the hours 7, 12
 * and 21.
 */
package jp.mirelio.influencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.JSONObject;
import twitterstub.TwitterStub;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
	private final Context m_context = RuntimeEnvironment.getApplication();
	private TwitterStub m_stub;

	@Before
	public void setUp() throws Exception
	{
		m_stub = TwitterStub.get();
		// The server is one instance shared by all tests, so its trends, tweets and posts are
		// emptied before each test.
		m_stub.clear();
		System.setProperty("twitter4j.restBaseURL", m_stub.url());
		Files.writeString(new File(m_context.getFilesDir(), "20240101000000.txt").toPath(), "alpha");
		Files.writeString(new File(m_context.getFilesDir(), "20240102000000.txt").toPath(), "beta");
	}

	private void setting() throws Exception
	{
		Files.writeString(new File(m_context.getFilesDir(), "setting.txt").toPath(), "ck,cs,at,ats,24");
	}

	private List<JSONObject> run(Class<? extends Worker> worker)
	{
		// Runnable::run as the executor keeps the work on this thread and doWork() is called
		// directly, so posts() already holds everything sent.
		TestWorkerBuilder.from(m_context, worker, Runnable::run).build().doWork();
		return m_stub.posts();
	}

	@Test
	public void onceADayRepliesToTheMostRetweetedOfEachTrendFourAtMost() throws Exception
	{
		setting();
		Date now = new Date();
		// Five trends of volume 6000 qualify and #small at 4999 does not; with at most four
		// replies, #t5's tweet gets none.
		for( int i = 1; i <= 5; i++ ) m_stub.addTrend("#t" + i, 6000);
		m_stub.addTrend("#small", 4999);
		// #t1 has two tweets, and only the one with more retweets, id 11 at 7000, is replied to.
		m_stub.addTweet(10, "second", "#t1 also", 3500, now);
		m_stub.addTweet(11, "top", "#t1 top", 7000, now);
		// So #t2's reply goes to id 20 even though id 19 has 9000 retweets.
		m_stub.addTweet(19, "old", "#t2 old", 9000, new Date(now.getTime() - 3 * 24 * 3600000L));	// 2日より前
		for( int i = 2; i <= 5; i++ ) m_stub.addTweet(i * 10, "user" + i, "#t" + i, 5000, now);
		// The tweet's 9000 retweets don't help, because its trend's volume of 4999 keeps it out.
		m_stub.addTweet(60, "small", "#small", 9000, now);

		List<JSONObject> posts = run(myWorker1.class);
		assertEquals(4, posts.size());
		long[] replyTo = { 11, 20, 30, 40 };
		String[] users = { "top", "user2", "user3", "user4" };
		for( int i = 0; i < 4; i++ )
		{
			assertEquals(replyTo[i], posts.get(i).getLong("in_reply_to_status_id"));
			assertTrue(posts.get(i).getString("text").matches("@" + users[i] + " (alpha|beta)\n"));
		}
		NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Influencer", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
	}

	@Test
	public void withoutSettingNothingIsSent()
	{
		m_stub.addTrend("#t1", 6000);
		m_stub.addTweet(11, "top", "#t1", 7000, new Date());
		assertEquals(0, run(myWorker1.class).size());
	}

	@Test
	public void withoutSavedTextNothingIsSent() throws Exception
	{
		setting();
		new File(m_context.getFilesDir(), "20240101000000.txt").delete();
		new File(m_context.getFilesDir(), "20240102000000.txt").delete();
		m_stub.addTrend("#t1", 6000);
		m_stub.addTweet(11, "top", "#t1", 7000, new Date());
		run(myWorker1.class);
		// posts() is cumulative and the server is not cleared between the two runs, so 0 here
		// means neither worker sent anything.
		assertEquals(0, run(myWorker3.class).size());	// myWorker3は7, 12, 21時だけ読み込む
	}

	@Test
	public void threeTimesADayTweetsOnlyAt7_12And21() throws Exception
	{
		setting();
		m_stub.addTrend("#t1", 6000);
		m_stub.addTweet(11, "top", "#t1", 7000, new Date());
		// The test uses the local wall-clock hour, so which branch is checked depends on when the
		// test runs.
		int hour = new Date().getHours();
		assertEquals(hour == 7 || hour == 12 || hour == 21 ? 1 : 0, run(myWorker3.class).size());
	}
}
