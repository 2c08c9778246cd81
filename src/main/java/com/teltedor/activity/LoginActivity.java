/*
 * Logs the user in with a phone number and password. Both inputs are trimmed and checked for
 * emptiness, then posted. On a user payload the user is stored, a login broadcast is sent through
 * LocalBroadcastManager and the screen closes. A failure shows the server's message and leaves the
 * form open.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录：手机号 + 密码
 */
@Contextview(R.layout.login_activity)
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.login_tel)
	private EditText mTel;

	@ViewInject(id = R.id.login_password)
	private EditText mPassword;

	@ViewInject(id = R.id.login_btn)
	private Button mLoginBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.login_title));
		mBackTitleLayout.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mLoginBtn) {
			login();
		}
	}

	/**
	 * The phone is checked before the password, so when both are empty only the phone message
	 * shows.
	 */
	private void login() {
		String tel = mTel.getText().toString().trim();
		// The password is trimmed too, so leading or trailing spaces the user typed are never
		// sent.
		String password = mPassword.getText().toString().trim();
		if (TextUtils.isEmpty(tel)) {
			Util.showToast(this, getString(R.string.login_tel_empty));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Util.showToast(this, getString(R.string.login_password_empty));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("tel", tel);
		params.put("password", password);

		TypeToken<JsonResult<User>> token = new TypeToken<JsonResult<User>>() {};
		RequestCallback4Dialog<User> callback = new RequestCallback4Dialog<User>(this, token, getString(R.string.login_ing)) {
			@Override
			public void onSuccess(User user, JsonResult<User> result) {
				// A success with no user in the response keeps the screen open and shows no
				// message.
				if (user == null) {
					return;
				}
				// 会话cookie已由PcbRequest保存
				util.setUser(LoginActivity.this, user);
				// Sent after setUser, so the user is already stored when the login broadcast goes
				// out.
				LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(
						new Intent("pcb.com.broadcast.login"));
				finish();
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				// Shown after the base onFail, and the typed phone and password stay in the form
				// for another try.
				Util.showToast(LoginActivity.this, errorMsg);
			}
		};
		new PcbRequest<User>("http://203.0.113.10:8080/user/login.do", params, callback);
	}
}
