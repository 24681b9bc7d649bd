package jp.mirelio.influencer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

//
// 1日1回の自動ツイートのためのクラス
//

public class myWorker1 extends Worker {
    private Twitter g_Twitter;	//Twitterインスタンス
    private Context g_context;
    private Random _random;
    private File m_datadir;		//データ保存フォルダ

    private String g_pattern;
    private int pInterval = 24;			// 何時間感覚で投稿

    private String ck = "";		//CK
    private String cs = "";		//CS
    private String at = "";		//AK
    private String ats = "";	//AS

    //
    // コンストラクタ
    //
    // Context           app = アプリのコンテキスト
    // WorkerParameters  ...定型のパラメータ
    //
    public myWorker1(Context app, WorkerParameters workerParams) {
        super(app, workerParams);
        g_context = app;
    }

    //
    // Worker実行関数
    //
    @Override
    public ListenableWorker.Result doWork() {
        _random = new Random();

        dispNotice();
        doTweet();

        return Result.success();
    }

    //
    // 時間系を取得し、ツイートを行う時間帯か判断する
    //
    private boolean isNeeded()
    {
        Date d = new Date();
        int hour = d.getHours();

        if( hour == 7 ) return true;
        return false;
    }

    //
    // ツイート実行
    //
    public void doTweet()
    {
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            // フォルダのアクセスを得る
            m_datadir = getApplicationContext().getFilesDir();
        }
        else
        {
            // API 30未満はこういう処理
            int ret = g_context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if( ret != PackageManager.PERMISSION_GRANTED )
            {
                // 権限がない -> PassThroghしていまはなにもしない
                return;
            }

            // データ保存フォルダ(はじめはないかもなので確認する)
            String sd = Environment.getExternalStorageDirectory().getPath() + "/";
            m_datadir = new File(sd, "Influencer");
            if( !m_datadir.exists() ) m_datadir.mkdir();    // 存在しないなら作成
        }

        // 設定を読み込む
        LoadSetting();
        if( ck.length() == 0 ) return;

        try {
            // Twitterに接続
            StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitAll().build() );
            g_Twitter = new TwitterFactory().getInstance();
            g_Twitter.setOAuthConsumer(ck, cs);
            AccessToken accessToken = new AccessToken(at, ats);
            g_Twitter.setOAuthAccessToken(accessToken);
        }
        catch(Exception e)
        {
            return;
        }

        // 保存先フォルダからファイル一覧を取得（並び替えはしない）
        File[] files;
        int filenum;
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                if( name.indexOf("20") !=  -1 ) return true;
                return false;
            }
        };
        files = m_datadir.listFiles(filter);

        // ファイル一覧を日付順に並び替える
        try {
            Arrays.sort(files, new FileSort());
            filenum = files.length;
        }
        catch(Exception e)
        {
            return;
        }

        // ランダムでツイートするテキストを決める
        if( filenum == 0 ) return;      // 保存したテキストがまだない
        int tnum = _random.nextInt(filenum);

        // 本文読み込み
        String text;
        try {
            text = readAll(files[tnum].getAbsolutePath());
        }
        catch(Exception e)
        {
            return;
        }

        // TrendAPIから流行りのハッシュタグを取得
        int zone = 23424856;
        Trends trends;
        try {
            trends = g_Twitter.getPlaceTrends(zone);
        }
        catch(Exception e)
        {
            return;
        }

        int tcount = 0;
        for (int i = 0; i < trends.getTrends().length; i++)
        {
            Trend trend = trends.getTrends()[i];

            String key = trend.getName();
            int vol = trend.getTweetVolume();

            if( vol < 5000 ) continue;

            // 2日前
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, -2);    // 2日前
            date = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String since = sdf.format(date);

            // 2日前から今日までの検索ワードを生成
            key += " since:" + since;

            try {
                String k = key + " min_retweets:5000";
                Query query = new Query(k);
                QueryResult result = g_Twitter.search(query);

                // 発見してリプライ
                List<Status> tweets = result.getTweets();
                if( tweets.size() > 0 )
                {
                    Status status = tweets.get(0);
                    StatusUpdate reply = new StatusUpdate("@" + status.getUser().getScreenName() + " " + text);
                    g_Twitter.updateStatus(reply.inReplyToStatusId(status.getId()));
                    ++tcount;
                    if (tcount > 3)	break;			// ここまで
                    continue;
                }
            }
            catch(Exception e)
            {
            }

            // 発見できなかった場合、4sec後に再検索
            try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
            try {
                String k = key + " min_retweets:3000";
                Query query = new Query(k);
                QueryResult result = g_Twitter.search(query);

                // 発見してリプライ
                List<Status> tweets = result.getTweets();
                if( tweets.size() > 0 )
                {
                    Status status = tweets.get(0);

                    StatusUpdate reply = new StatusUpdate("@" + status.getUser().getScreenName() + " " + text);
                    g_Twitter.updateStatus(reply.inReplyToStatusId(status.getId()));
                    ++tcount;
                    if (tcount > 3)	break;			// ここまで
                    continue;
                }
            }
            catch(Exception e)
            {
            }

            try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
            try {
                String k = key + " min_retweets:1000";
                Query query = new Query(k);
                QueryResult result = g_Twitter.search(query);

                // 発見してリプライ
                List<Status> tweets = result.getTweets();
                if( tweets.size() > 0 )
                {
                    Status status = tweets.get(0);
                    StatusUpdate reply = new StatusUpdate("@" + status.getUser().getScreenName() + " " + text);
                    g_Twitter.updateStatus(reply.inReplyToStatusId(status.getId()));
                    ++tcount;
                    if (tcount > 3)	break;			// ここまで
                    continue;
                }
            }
            catch(Exception e)
            {
            }

            try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
            try {
                String k = key + " min_retweets:500";
                Query query = new Query(k);
                QueryResult result = g_Twitter.search(query);

                // 発見してリプライ
                List<Status> tweets = result.getTweets();
                if( tweets.size() > 0 )
                {
                    Status status = tweets.get(0);
                    StatusUpdate reply = new StatusUpdate("@" + status.getUser().getScreenName() + " " + text);
                    g_Twitter.updateStatus(reply.inReplyToStatusId(status.getId()));
                    ++tcount;
                    if (tcount > 3)	break;			// ここまで
                    continue;
                }
            }
            catch(Exception e)
            {
            }

            try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
            try {
                String k = key + " min_retweets:200";
                Query query = new Query(k);
                QueryResult result = g_Twitter.search(query);

                // 発見してリプライ
                List<Status> tweets = result.getTweets();
                if( tweets.size() > 0 )
                {
                    try {
                        //ツイートするメンションを取得
                        Status status = tweets.get(0);
                        StatusUpdate reply = new StatusUpdate("@" + status.getUser().getScreenName() + " " + text);
                        g_Twitter.updateStatus(reply.inReplyToStatusId(status.getId()));
                        ++tcount;
                        if ( tcount > 3)
                            break;            // ここまで
                    }catch (Exception e){}
                }
            }
            catch(Exception e)
            {
            }

        }
    }

    //
    // 通知バーにお知らせ
    //
    public void dispNotice()
    {
        //
        // 通知をクリックしたときの遷移先を設定
        //
        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 通知用ビルダーの生成と設定
        NotificationCompat.Builder bld = new NotificationCompat.Builder(getApplicationContext());

        //情報の設定
        bld.setContentIntent(contentIntent);                    // 通知をクリックしたときの遷移先
        bld.setSmallIcon(R.drawable.notify);     // ステータスバーに表示されるアイコン（小さい画像）
        bld.setContentTitle("Influencer");                      // 通知ドロワーを開いたときに表示されるタイトル
        bld.setContentText("Now auto tweeting(once a day).");   // 通知ドロワーを開いたときに表示される本文

        //通知するタイミングや、通知時の動作を設定
        bld.setOngoing(true);                                   //ユーザがクリアした時に消えるか？(fale=消える)
        bld.setWhen(System.currentTimeMillis());                //イベントの時間
        bld.setAutoCancel(false);                               //クリックしたら自動的に通知を消すかどうか
        bld.setDefaults(0);
        bld.setVibrate(new long[]{0, 1000});                    //マナーモードの設定 NotificationCompat.DEFAULT_ALL は使うな

        // NotificationManagerを取得します。
        NotificationManager nfManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // setテキストの変更するときにはキャンセルから
        nfManager.cancel(1);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // 通知の設定
            NotificationChannel channel = new NotificationChannel("influencer", "launch influencer",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(null, null);

            //バッジ設定：アプリアイコンの右上に数字を表示させない
            channel.setShowBadge(false);

            // Notificationのチャンネルを設定
            nfManager.createNotificationChannel(channel);
            bld.setChannelId("influencer");
        }

        // 通知の実行
        nfManager.notify(1, bld.build());
    }

    // Settingを読み込める
    private void LoadSetting()
    {
        ck = cs = at = ats = "";

        // 設定を読み込む
        FileInputStream inputStream;
        BufferedReader reader;
        try {
            // 設定ファイルを開く
            inputStream = g_context.openFileInput("setting.txt");
            reader = new BufferedReader( new InputStreamReader(inputStream) );

            // たった一行
            String line;
            line = reader.readLine();
            String[] sep = { ",", "", "", "" ,"" ,"" ,"" ,"", "", "" };
            sep = line.split(",", sep.length);
            if( sep.length >= 5)
            {
                ck = sep[0];
                cs = sep[1];
                at = sep[2];
                ats = sep[3];
                pInterval = Integer.parseInt(sep[4]);
            }
            reader.close();
        } catch (IOException e) {
            return;
        }
    }

    //
    // テキストファイルを読み込む
    public String readAll(String filePath)
    {
        BufferedReader reader;
        StringBuilder builder = new StringBuilder();

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
                File f = new File(filePath);
                String filename = f.getName();
                FileInputStream inputStream = g_context.openFileInput(filename);
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }
            else
            {
                reader = new BufferedReader(new FileReader(filePath));
            }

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
    // トーストで文字列を出す
    //
    public void showToast(String str) {
        Toast.makeText(g_context, str, Toast.LENGTH_LONG).show();
    }
}
