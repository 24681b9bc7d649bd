package jp.mirelio.influencer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

//
// PageAdapterからfragmentを呼び出す
//
public class myfragment extends Fragment {
	private View m_layout;
	private EditText tweet;
	
	//
	// fragmentでonCreateViewを使うみたい
	//
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	)
	{
		//
		// myfragment.xmlを読み込んで、androidに戻しているようだ
		//
		m_layout = inflater.inflate(R.layout.myfragment, null);
		TextView text = m_layout.findViewById(R.id.att);
		text.setText(String.valueOf(getArguments().getString("att")));
        text.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);//テキストのフォントを等幅の斜体へ変更

		tweet = m_layout.findViewById(R.id.tweet);
		tweet.setText(String.valueOf(getArguments().getString("tweet")));
		
		return m_layout;
	}

	//
    // データが入っているEditTextの文字列を取得する
	public String getTweet()
	{
		EditText et = m_layout.findViewById(R.id.tweet);
		return et.getText().toString();
	}
}
