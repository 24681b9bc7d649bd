// Stand-in for the part of Twitter's REST API v1.1 that the app's workers call through twitter4j
// (trends/place.json, search/tweets.json, statuses/update.json), because the real service can't be
// had here. It listens on 127.0.0.1 only (the JDK's com.sun.net.httpserver), holds the trends and
// tweets that its caller gives it, answers a search by filtering them on the keyword, since: and
// min_retweets:, and keeps and prints each status posted with the id it replies to.
// Point twitter4j at it with the system property twitter4j.restBaseURL = url().
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

public class TwitterStub {
	private static final String DATE = "EEE MMM dd HH:mm:ss Z yyyy";	// created_at の形式
	private static TwitterStub s_stub;		// twitter4jは設定をクラスローダーごとに1回読むので、サーバーも1つ

	private final HttpServer m_server;
	private final List<JSONObject> m_trends = new ArrayList<>();
	private final List<JSONObject> m_tweets = new ArrayList<>();
	private final List<JSONObject> m_posts = new ArrayList<>();

	public static synchronized TwitterStub get() throws IOException
	{
		if( s_stub == null ) s_stub = new TwitterStub();
		return s_stub;
	}

	private TwitterStub() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/1.1/";
	}

	public synchronized void addTrend(String name, int volume)
	{
		m_trends.add(new JSONObject().put("name", name).put("query", name).put("tweet_volume", volume));
	}

	public synchronized void addTweet(long id, String user, String text, int retweets, Date date)
	{
		m_tweets.add(status(id, user, text, date).put("retweet_count", retweets));
	}

	//
	// データファイル: trend,名前,ツイート数 / tweet,id,ユーザー,リツイート数,何時間前,本文
	//
	public void load(File file) throws IOException
	{
		for( String line : Files.readAllLines(file.toPath()) )
		{
			String[] f = line.split(",", 6);
			if( f[0].equals("trend") ) addTrend(f[1], Integer.parseInt(f[2]));
			if( f[0].equals("tweet") ) addTweet(Long.parseLong(f[1]), f[2], f[5], Integer.parseInt(f[3]),
				new Date(new Date().getTime() - Long.parseLong(f[4]) * 3600000L));
		}
	}

	// 受け取った投稿（text, in_reply_to_status_id）
	public synchronized List<JSONObject> posts()
	{
		return new ArrayList<>(m_posts);
	}

	public synchronized void clear()
	{
		m_trends.clear();
		m_tweets.clear();
		m_posts.clear();
	}

	private static JSONObject status(long id, String user, String text, Date date)
	{
		return new JSONObject().put("id", id).put("text", text)
			.put("created_at", new SimpleDateFormat(DATE, Locale.US).format(date))
			.put("user", new JSONObject().put("id", Math.abs(user.hashCode())).put("screen_name", user));
	}

	private synchronized Object answer(String path, Map<String, String> p) throws Exception
	{
		// The id is only echoed back, and every stored trend is returned whatever place is asked
		// for, while Twitter gives each place its own list.
		if( path.endsWith("/trends/place.json") )
		{
			String asOf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date());
			return new JSONArray().put(new JSONObject().put("as_of", asOf).put("created_at", asOf)
				.put("locations", new JSONArray().put(new JSONObject().put("woeid", Integer.parseInt(p.get("id")))))
				.put("trends", new JSONArray(m_trends)));
		}
		if( path.endsWith("/search/tweets.json") )
		{
			// キーワード since:yyyy-MM-dd min_retweets:N
			String keyword = "";
			Date since = new Date(0);
			int min = 0;
			for( String t : p.get("q").split(" ") )
			{
				if( t.startsWith("since:") ) since = new SimpleDateFormat("yyyy-MM-dd").parse(t.substring(6));
				else if( t.startsWith("min_retweets:") ) min = Integer.parseInt(t.substring(13));
				else keyword += (keyword.isEmpty() ? "" : " ") + t;
			}
			JSONArray found = new JSONArray();
			for( JSONObject tw : m_tweets )
			{
				Date date = new SimpleDateFormat(DATE, Locale.US).parse(tw.getString("created_at"));
				if( tw.getString("text").toLowerCase().contains(keyword.toLowerCase())
					&& !date.before(since) && tw.getInt("retweet_count") >= min ) found.put(tw);
			}
			return new JSONObject().put("statuses", found)
				.put("search_metadata", new JSONObject().put("count", found.length()).put("query", p.get("q")));
		}
		if( path.endsWith("/statuses/update.json") )
		{
			// Every status is accepted, even a repeat of an earlier text, whereas Twitter refuses
			// a duplicate status with an error.
			JSONObject post = status(9000000000L + m_posts.size(), "influencer", p.get("status"), new Date());
			long reply = Long.parseLong(p.getOrDefault("in_reply_to_status_id", "-1"));
			post.put("in_reply_to_status_id", reply);
			m_posts.add(post);
			System.out.println("Twitter stand-in: reply to " + reply + ": " + p.get("status"));
			return post;
		}
		return null;
	}

	/**
	 * Requests are answered without checking any OAuth Authorization header, unlike Twitter, which
	 * rejects unsigned or wrongly signed calls with 401.
	 */
	private void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for( String pair : ((query == null ? "" : query) + "&" + body).split("&") )
		{
			String[] kv = pair.split("=", 2);
			if( kv.length == 2 ) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}

		int code = 200;
		Object res;
		try {
			res = answer(ex.getRequestURI().getPath(), p);
			if( res == null ) { code = 404; res = "{\"errors\":[{\"code\":34,\"message\":\"not found\"}]}"; }
		} catch (Exception e) {
			code = 400;
			res = "{\"errors\":[{\"code\":44,\"message\":\"" + e.getClass().getSimpleName() + "\"}]}";
		}
		byte[] b = res.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(b); }
	}
}
