/*
 * Shows a back title bar, then hands feedback over to the Umeng feedback library.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Log;

public class UmFeedbackActivity extends FragmentActivity implements View.OnClickListener {
	private LinearLayout llTitle;// 标题
	private TextView tvTitle;// 标题
	FeedbackAgent fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_title_back);
		llTitle = (LinearLayout) findViewById(R.id.common_title_back_layout);
		tvTitle = (TextView) findViewById(R.id.common_back_title);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(getResources().getString(R.string.more_idea_feedback_txt));

		llTitle.setOnClickListener(this);
		// Turns on the feedback library's log output.
		Log.LOG = true;
		setUpUmengFeedback();

	}

	/**
	 * Syncs feedback, disables audio feedback, opens the library's feedback screen and enables
	 * feedback push, in that order.
	 */
	private void setUpUmengFeedback() {
		fb = new FeedbackAgent(this);
		fb.sync();
		fb.closeAudioFeedback();
		fb.startFeedbackActivity();
		fb.openFeedbackPush();
	}

	/*
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == llTitle) {
			finish();
		}
	}
}
