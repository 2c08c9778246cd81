/*
 * Lets the user rename a message group. It checks the name typed into the edit field, posts it
 * with the driverId from the launching intent and, when the server reports success, returns the
 * new name to the caller as a RESULT_OK extra. The annotated view fields are filled by
 * ViewInjectUtil, so injection must run before initView uses them.
 */
package com.teltedor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.Util;
import com.teltedor.util.ValidateTool;

import java.util.HashMap;
import java.util.Map;

@Contextview(R.layout.change_message_group_name)
public class ChangeMessageGroupNameActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	@ViewInject(id = R.id.common_back_iv)
	private ImageView btnBack;
	@ViewInject(id = R.id.message_group_change_name)
	private EditText mMessageGroupNameEditText;
	@ViewInject(id = R.id.common_back_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.common_title_operater)
	private TextView Save;
	Util util = Util.getInstance();
	/**
	 * Taken from the int extra "driverId" as a string; it is "0" when the extra is missing.
	 */
	private String driverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigns the annotated view fields; initView would fail on null views without it.
		ViewInjectUtil.inject(this);
		initView();
	}

	private void initView() {
		driverId = String.valueOf(this.getIntent()
				.getIntExtra("driverId", 0));
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(getString(R.string.message_group_info_change_name_title));
		Save.setVisibility(View.VISIBLE);
		Save.setText(getString(R.string.message_group_info_change_name_title_save));
		mBackTitleLayout.setOnClickListener(this);
		Save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == Save) {
			String MessageGroupName = mMessageGroupNameEditText.getText()
					.toString();
			// Empty text is rejected first, then ValidateTool checks the characters. The text is
			// not trimmed before these checks.
			if (TextUtils.isEmpty(MessageGroupName)) {
				Util.showToast(this, getString(R.string.message_group_info_change_name_tip));
				return;
			}
			if (!ValidateTool.isUserNameRight(MessageGroupName)) {
				Util.showToast(this, getString(R.string.my_data_nickname_hint)
						+ "只能是数字，字母，中文");
				return;
			}
			updateGroupNameForVolley();
		} else if (v == mBackTitleLayout) {
			finish();
		}
	}

	// 修改群名称
	public void updateGroupNameForVolley() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("driverId", driverId);
		// The request sends the trimmed name, while the result extra below carries the text
		// exactly as typed.
		params.put("name", mMessageGroupNameEditText.getText().toString().trim());
		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {
		};
		RequestCallback<String> callback = new RequestCallback<String>(this,
				token) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// A null or unsuccessful result leaves the screen open, with no message from this
				// callback.
				if (result == null || !result.isSuccess())
					return;
				Util.showToast(ChangeMessageGroupNameActivity.this,
						getString(R.string.update_name_success));
				Intent data = new Intent();
				data.putExtra(MessageGroupInfoActivity.MESSAGE_GROUP_NAME, mMessageGroupNameEditText
						.getText().toString());
				setResult(Activity.RESULT_OK, data);
				finish();

			}
		};
		// Automatic handling of a not-logged-in response is turned off for this request only.
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<String>(
				"http://203.0.113.10:8080/logged/groupMsg/editGroupName.do",
				params, callback);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity here, and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
