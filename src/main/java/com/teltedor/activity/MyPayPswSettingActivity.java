/*
 * Sets the payment password. The two entries are trimmed, must both be non-empty and equal, and
 * are then sent as one payPwd value. On success the stored user is marked as having a pay
 * password, a toast is shown and the activity returns RESULT_OK with no data. On failure the
 * server's message is shown.
 */
package com.teltedor.activity;

import android.os.Bundle;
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
 * 设置支付密码
 */
@Contextview(R.layout.my_pay_psw_setting_activity)
public class MyPayPswSettingActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.pay_psw_first_et)
	private EditText mFirstPsw;

	@ViewInject(id = R.id.pay_psw_second_et)
	private EditText mSecondPsw;

	@ViewInject(id = R.id.pay_psw_confirm_btn)
	private Button mConfirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.pay_psw_title));
		mBackTitleLayout.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mConfirmBtn) {
			setPayPassword();
		}
	}

	private void setPayPassword() {
		String first = mFirstPsw.getText().toString().trim();
		String second = mSecondPsw.getText().toString().trim();
		// If either field is empty, one shared message is shown before any comparison is made.
		if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
			Util.showToast(this, getString(R.string.pay_psw_empty));
			return;
		}
		// Compared after trimming, so "1234 " and "1234" count as the same password.
		if (!first.equals(second)) {
			Util.showToast(this, getString(R.string.pay_psw_not_same));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Only the first entry is sent; the second is used only for the match check.
		params.put("payPwd", first);

		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(this, token, getString(R.string.pay_psw_saving)) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// Updates the locally stored user instead of fetching it again, so other screens
				// see payPwdSet without another request.
				User user = util.getUser(MyPayPswSettingActivity.this);
				user.setPayPwdSet(true);
				util.setUser(MyPayPswSettingActivity.this, user);
				Util.showToast(MyPayPswSettingActivity.this, getString(R.string.pay_psw_success));
				// 不带 data：OnlinePayActivity 会用返回的 Intent 覆盖已选的优惠券
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				// Shown after the base onFail. The activity stays open and its result is left
				// unset.
				Util.showToast(MyPayPswSettingActivity.this, errorMsg);
			}
		};
		new PcbRequest<String>("http://203.0.113.10:8080/logged/user/updateUser.do?", params, callback);
	}
}
