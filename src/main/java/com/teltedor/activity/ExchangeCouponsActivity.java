/*
 * Lets the user trade their coin balance for one of three coupons. onResume fetches the balance
 * into pcbNum. Each coupon button calls exchangeCoupons with its coin cost, and that method checks
 * the network and the cached balance before posting the exchange request. A successful exchange
 * shows the server's message and fetches the balance again, so pcbNum is the only shared state and
 * is only as fresh as the last balance reply.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "deprecation" })
@Contextview(R.layout.exchange_coupons_layout)
public class ExchangeCouponsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 拼车币数量
	 */
	private int pcbNum;

	@ViewInject(id = R.id.common_back_title)
	private TextView pmTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	/**
	 * 兑换20元优惠卷
	 */
	@ViewInject(id = R.id.tv_conversion_twenty)
	private TextView tv_conversion_twenty;
	/**
	 * 兑换10元优惠卷
	 */
	@ViewInject(id = R.id.tv_conversion_ten)
	private TextView tv_conversion_ten;
	/**
	 * 兑换5元优惠卷
	 */
	@ViewInject(id = R.id.tv_conversion_five)
	private TextView tv_conversion_five;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before initView, which dereferences the injected views.
		ViewInjectUtil.inject(this);
		initView();
	}

	public void initView() {
		pmTitle.setVisibility(View.VISIBLE);
		pmTitle.setText(getString(R.string.conversion_coupons));

		mBackTitleLayout.setOnClickListener(this);
		tv_conversion_five.setOnClickListener(this);
		tv_conversion_ten.setOnClickListener(this);
		tv_conversion_twenty.setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity; each coupon view passes the coin cost that is checked
		// against pcbNum, e.g. the ten coupon needs 950 coins.
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == tv_conversion_five) {
			exchangeCoupons(500);
		} else if (v == tv_conversion_ten) {
			exchangeCoupons(950);
		} else if (v == tv_conversion_twenty) {
			exchangeCoupons(1800);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume keeps pcbNum current when the user comes back from another
		// screen.
		getUserCoins();
	}

	private void getUserCoins() {
		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(this, token, getString(R.string.get_pinche_money)) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// A null or empty reply leaves pcbNum at its previous value rather than resetting
				// it.
				if (result != null && !TextUtils.isEmpty(result.getData())) {
					pcbNum = Integer.parseInt(result.getData());
				}
			}
		};
		new PcbRequest<String>("http://203.0.113.10:8080/logged/user/getUserCoin.do", callback);
	}

	/**
	 * 
	 * 兑换优惠券
	 * @param coin 金币数量
	 */
	protected void exchangeCoupons(int coin) {
		if (!Util.getInstance().isNetworkAvailable(this)) {
			Util.showToast(this, getString(R.string.unable_connect_internet));
			return;
		}
		// Checked only against the cached balance: with pcbNum at 900, a 950 exchange stops here
		// while a 500 one goes on to the request.
		if (pcbNum < coin) {
			Util.showToast(this, getString(R.string.pcb_lack_unable_exchange));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("coin", String.valueOf(coin));

		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(this, token, getString(R.string.exchanging)) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				Util.showToast(ExchangeCouponsActivity.this, result.getData());
				// Fetching again updates pcbNum, so a second exchange is checked against the
				// reduced balance.
				getUserCoins();
			}
		};
		new PcbRequest<String>("http://203.0.113.10:8080/logged/coupon/coin2Coupon.do", params, callback);
	}
}
