/*
 * Shows the user's gold balance. It is fetched from the server every time the screen resumes, so
 * it reflects changes made on other screens.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.MyPincheCoinAndBalance;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;

/**
 * 我的余额
 */
@Contextview(R.layout.my_balance_activity)
public class MyBalanceActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.my_balance_gold_tv)
	private TextView mGold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.my_balance_title));
		mBackTitleLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching in onResume rather than onCreate reloads the balance on every return to this
		// screen, at the cost of one request each time.
		getBalance();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		}
	}

	/**
	 * Sends no parameters, so the user is identified only by what PcbRequest carries with the
	 * request.
	 */
	private void getBalance() {
		TypeToken<JsonResult<MyPincheCoinAndBalance>> token = new TypeToken<JsonResult<MyPincheCoinAndBalance>>() {};
		RequestCallback4Dialog<MyPincheCoinAndBalance> callback = new RequestCallback4Dialog<MyPincheCoinAndBalance>(this, token, getString(R.string.my_balance_loading)) {
			@Override
			public void onSuccess(MyPincheCoinAndBalance t, JsonResult<MyPincheCoinAndBalance> result) {
				// A null payload keeps the previous text. Of the returned coin-and-balance object
				// only the gold value is shown, converted with String.valueOf.
				if (t != null) {
					mGold.setText(String.valueOf(t.getGold()));
				}
			}
		};
		new PcbRequest<MyPincheCoinAndBalance>("http://203.0.113.10:8080/logged/user/getUserCoinAndGold.do", callback);
	}
}
