/*
 * Stand-in for the Umeng feedback SDK (a service that cannot be had here): a plain feedback
 * screen. The text entered is kept in this stand-in's SharedPreferences ("umeng_fb_standin",
 * key "feedback", a JSON array), as there is no feedback server.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;

public class FeedbackActivity extends Activity {
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(this);
		input.setHint("请输入您的意见");
		input.setMinLines(4);
		Button send = new Button(this);
		send.setText("提交");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					return;
				}
				SharedPreferences sp = getSharedPreferences("umeng_fb_standin", MODE_PRIVATE);
				JSONArray all;
				try {
					all = new JSONArray(sp.getString("feedback", "[]"));
				} catch (Exception e) {
					all = new JSONArray();
				}
				all.put(text);
				sp.edit().putString("feedback", all.toString()).commit();
				Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		layout.addView(input);
		layout.addView(send);
		setContentView(layout);
	}
}
