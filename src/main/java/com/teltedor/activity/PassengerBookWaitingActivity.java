/*
 * Shows a waiting screen after a ride booking, with a count of drivers that rises on a timer, and
 * lets the passenger cancel the booking. The runnable reposts itself every 1.5 s and adds a random
 * amount to the count until it reaches 200, then switches the screen to a failure message.
 * Cancelling runs in order: a confirm dialog, then a location fix, then the listener calls cancel,
 * which posts the encrypted position and the order id. The handler and the location client are
 * shared by these steps, and onDestroy releases both.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.teltedor.entity.BaseContentInfo;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.DESUtil;
import com.teltedor.util.HttpsClient;
import com.teltedor.util.ObjectResponseHandler;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbConfirmDialog;

import java.util.HashMap;
import java.util.Map;

@Contextview(R.layout.passage_book_wait)
public class PassengerBookWaitingActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.passage_book_wait_info)
	private TextView mPeopleNumberInfoTv;
	@ViewInject(id = R.id.passage_book_wait_info_second)
	private TextView mPeopleInfoTv;

	@ViewInject(id = R.id.passage_book_wait_people_number, parentId = R.id.show_people_number_layout)
	private TextView mPeopleNumberTv;
	@ViewInject(id = R.id.passage_book_wait_title, parentId = R.id.show_people_number_layout)
	private TextView mPassengerTopTile;
	@ViewInject(id = R.id.passage_book_wait_people_info, parentId = R.id.show_people_number_layout)
	private TextView mPassengerBottomTitle;
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	@ViewInject(id = R.id.common_title_operater)
	private TextView mOperateTitle;
	@ViewInject(id = R.id.show_people_number_layout)
	private FrameLayout mShowDriverNumberLayout;
	@ViewInject(id = R.id.passenger_book_wait_fail_title)
	private TextView mBookFailTileTv;
	private int orderId;
	/**
	 * Drives the ticker. onDestroy sets it to null, so later callbacks must check it before use.
	 */
	private Handler handler = new Handler();
	private LocationClient mLocationClient;

	/**
	 * count is a field of this one anonymous instance, so it starts at 1 and keeps its value
	 * across runs.
	 */
	private Runnable runnable = new Runnable() {
		int count = 1;
		@Override
		public void run() {
			// The next run is queued before the views are updated, so the ticker keeps going until
			// the callback is removed.
			handler.postDelayed(this, 1500);
			// Math.random() is in [0,1), so the step is 0 to 5, for example 0.73 * 6 = 4.38, which
			// truncates to 4.
			int countRan = (int) (Math.random() * 6);
			count += countRan;
			mPeopleNumberTv.setText(count + "");
			mPeopleNumberInfoTv.setText("正在将你的预约推送给" + count
					+ "位车主，请耐心等待司机应答。");
			mPeopleInfoTv
					.setText("当系统匹配到与您相符的司机后，我们会通过信息告知您,\n您也可以在拼车记录中取消本次预约，谢谢！");

			// The test is >= and not ==, because random steps can jump past 200, for example 197 +
			// 5 = 202.
			if (count >= 200) {
				count = 0;
				mShowDriverNumberLayout.setVisibility(View.GONE);
				mBookFailTileTv.setVisibility(View.VISIBLE);
				mBookFailTileTv.setText("SORRY！");
				mOperateTitle.setVisibility(View.GONE);
				mPeopleInfoTv.setVisibility(View.GONE);
				mPeopleNumberInfoTv
						.setText("对不起，暂时没有司机接您的用车要求，别担心，"
								+ "一旦有符合您需求的车主，我们马上会通过短信方式告诉您，谢谢");
				// The repost at the top has already queued the next run, so this removal is what
				// stops the count from restarting at 0.
				handler.removeCallbacks(runnable);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.passenger_wait_booking));
		// 取消预约按钮
		mOperateTitle.setVisibility(View.VISIBLE);
		mOperateTitle.setText(getString(R.string.order_operate_cancle));
		mBackTitleLayout.setOnClickListener(this);
		mOperateTitle.setOnClickListener(this);
		// The first tick comes 1.5 s after the screen opens, not at once.
		handler.postDelayed(runnable, 1500);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacks(runnable);
			handler = null;
		}
		// Stopping the client keeps a late fix from sending a cancel after the screen is gone.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The ticker is stopped before finishing, and the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacks(runnable);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mOperateTitle) {
			confirmCancel();
		}
	}

	/**
	 * 取消预约
	 */
	private void confirmCancel() {
		util.showDialog(this, "是否确定取消本次用车？", getString(R.string.confirm),
				getString(R.string.order_operate_wait),
				new PcbConfirmDialog.OnOkOrCancelClickListener() {
					@Override
					public void onOkClick(int type) {
						// Only OK goes on to cancel; any other value leaves the booking as it
						// is.
						if (type == PcbConfirmDialog.OK) {
							startGetLocation();
						}
					}
				});
	}

	private void startGetLocation() {
		// A retry first stops the client that got no fix, so that it can send no cancel later.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		// A new client is built with the shared listener on each attempt, so the field always
		// holds the latest client.
		mLocationClient = Util.getInstance().getLocationClient(this,
				mBdLocationListener, LocationClientOption.LocationMode.Battery_Saving);
		mLocationClient.start();
	}

	private BDLocationListener mBdLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(final BDLocation location) {
			// The client is stopped on the first usable fix, so a single confirmation leads to a
			// single cancel request.
			if (location != null) {
				if (mLocationClient != null) {
					mLocationClient.stop();
				}
				// 坐标加密
				cancel(location);
			} else {
				Util.showToast(PassengerBookWaitingActivity.this, "定位失败，请重试");
			}
		}
	};

	/**
	 * 取消预约订单
	 */
	private void cancel(BDLocation location) {
		Map<String, String> params = new HashMap<String, String>();
		if (location != null) {
			String currPoints = null;
			try {
				// Degrees are scaled by 1,000,000 and truncated to int, so 116.404 becomes
				// 116404000, and the text is "lng,lat". If encryption throws, currPoints stays
				// null and is still put into the params.
				currPoints = DESUtil
						.encryptPoint((((int) (location.getLongitude() * 1000000))
								+ "," + (int) (location.getLatitude() * 1000000)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			params.put("currPoints", currPoints);
		}
		// The order id is read as a String extra from the launching intent.
		params.put("orderId", getIntent().getStringExtra("orderId"));
		HttpsClient.getClient().postJson("/logged/order/cancelOrder.do?",
				params, new ObjectResponseHandler<BaseContentInfo>(this,
						BaseContentInfo.class) {
					@Override
					public void onStart() {
						super.onStart();
						showProgress(getString(R.string.order_cancel_ing));
					}

					@Override
					public void onError(BaseContentInfo error) {
						Util.showToast(PassengerBookWaitingActivity.this,
								error.getErrorMsg());
					}

					@Override
					public void onFailure(String msg) {
						Util.showToast(PassengerBookWaitingActivity.this, msg);
					}

					@Override
					public void onSuccess(BaseContentInfo success) {
						// The handler is gone once the screen is destroyed.
						if (handler != null) {
							handler.removeCallbacks(runnable);
						}
						// This screen finishes before CarSharingActivity opens, so going back from
						// there does not return here.
						finish();
						util.go2Activity(PassengerBookWaitingActivity.this,
								CarSharingActivity.class);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Dismisses the progress dialog shown in onStart, whatever the outcome.
						dissmissProgress();
					}
				});

	}
}
