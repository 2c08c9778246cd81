/*
 * Reads an AlipayOrderInfo from the intent, shows its subject and price, and builds an order
 * string from it. That string goes straight to PayTask. The blocking pay call runs on a new
 * thread, and its result string is posted back to the main thread through handler. There the
 * resultStatus value sets the activity result before the activity finishes.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.teltedor.alipay.AlipayOrderInfo;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Util;

/**
 * 支付宝支付：用 extra "orderInfo" 生成订单交给支付宝，支付成功返回结果码 111
 */
@Contextview(R.layout.ali_pay_activity)
public class AliPayActivity extends BaseActivity implements View.OnClickListener {

	/** 支付成功的结果码，OnlinePayActivity 据此打开订单详情 */
	private static final int RESULT_PAID = 111;

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.ali_pay_subject_tv)
	private TextView mSubject;

	@ViewInject(id = R.id.ali_pay_price_tv)
	private TextView mPrice;

	/**
	 * Created while the activity is constructed on the main thread, so anything posted from the
	 * pay thread runs on the main thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.ali_pay_title));
		mBackTitleLayout.setOnClickListener(this);

		AlipayOrderInfo info = (AlipayOrderInfo) getIntent().getSerializableExtra("orderInfo");
		mSubject.setText(info.getSubject());
		mPrice.setText(getString(R.string.ali_pay_price) + info.getPrice());
		pay(getOrderInfo(info));
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		}
	}

	/**
	 * 支付宝订单串
	 */
	private String getOrderInfo(AlipayOrderInfo info) {
		// Each value is wrapped in double quotes and the pairs are joined with &. For example,
		// order id 42 and price 10 give out_trade_no="42"&subject="..."&body="..."&total_fee="10".
		return "out_trade_no=\"" + info.getOrderId() + "\""
				+ "&subject=\"" + info.getSubject() + "\""
				+ "&body=\"" + info.getBody() + "\""
				+ "&total_fee=\"" + info.getPrice() + "\"";
	}

	private void pay(final String orderInfo) {
		// 支付调用会阻塞，放到子线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = new PayTask(AliPayActivity.this).pay(orderInfo);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPayResult(result);
					}
				});
			}
		}).start();
	}

	private void onPayResult(String result) {
		// Only a status of exactly "9000" counts as paid. A null or missing status goes to the
		// else branch, and the activity finishes in both cases.
		if ("9000".equals(getResultStatus(result))) {
			setResult(RESULT_PAID);
		} else {
			Util.showToast(this, getString(R.string.ali_pay_not_complete));
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * 取出结果串 resultStatus={xxxx} 中的 xxxx
	 */
	private String getResultStatus(String result) {
		if (result == null) {
			return null;
		}
		String key = "resultStatus={";
		// For "resultStatus={9000};memo={}", start moves just past the opening brace and end finds
		// the next closing brace, giving "9000". A missing key or a missing closing brace gives
		// null.
		int start = result.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = result.indexOf("}", start);
		return end < 0 ? null : result.substring(start, end);
	}
}
