/*
 * Shows one carpool order to its passenger and runs the passenger's actions on it: pay, cancel,
 * confirm the ride finished, call or message the driver. Every server request waits for a location
 * fix: startGetLocation shows a progress dialog and starts the location client, and the listener
 * then acts on the status field. Loading (3) therefore runs once after creation, while cancel (2)
 * and complete (1) are set by user actions before a new fix. loadOrder fetches the order, and
 * initView either redirects or shapes the layout by order state before setData fills it and
 * regEvent wires clicks. A CountDownTimer shows the seconds left to pay and ends in an expiry
 * dialog; finish and onStop release the timer and location client.
 */
package com.teltedor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.teltedor.entity.BaseContentInfo;
import com.teltedor.entity.OrderBook;
import com.teltedor.entity.OrderBookContent;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.DESUtil;
import com.teltedor.util.HttpsClient;
import com.teltedor.util.ObjectResponseHandler;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;
import com.teltedor.widget.PcbConfirmDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Contextview(R.layout.passenger_order_detail_activity)
public class PassengerOrderDetailActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;

	/**
	 * Title-bar text view used as the cancel-booking button; initView shows it, then hides it
	 * again for PAID and ONBOARD orders.
	 */
	@ViewInject(id = R.id.common_title_operater)
	private TextView mCancleOrderBtn;

	@ViewInject(id = R.id.passenger_book_info_driver_icon)
	private CircleImageView mDriverPhoto;

	@ViewInject(id = R.id.passenger_book_info_driver_name)
	private TextView mDriverName;

	@ViewInject(id = R.id.passenger_book_info_driver_Evaluation)
	private RatingBar mDriverScore;

	@ViewInject(id = R.id.passenger_book_info_driver_car_type)
	private TextView mDriverCarType;

	@ViewInject(id = R.id.passenger_book_info_driver_car_number)
	private TextView mDriverCarNumber;

	@ViewInject(id = R.id.passenger_book_info_tv_start_day)
	private TextView mDriverDepartureDay;

	@ViewInject(id = R.id.passenger_book_info_tv_start_time)
	private TextView mDriverDepartureTime;

	@ViewInject(id = R.id.home_search_work_start)
	private TextView mPassengerStartAddress;

	@ViewInject(id = R.id.home_search_work_end)
	private TextView mPassengerEndAddress;

	@ViewInject(id = R.id.passenger_book_info_money_region)
	private TextView mPassengerCost;

	@ViewInject(id = R.id.passenger_book_info_distance)
	private TextView mOrderDistance;

	@ViewInject(id = R.id.home_and_work_change_position_img)
	private ImageView mAddressChangePosition;

	@ViewInject(id = R.id.passenger_book_info_call_driver)
	private ImageView mPassengerCallDriver;

	@ViewInject(id = R.id.passenger_book_info_message_driver)
	private ImageView mPassengerMsgDriver;

	@ViewInject(id = R.id.passenger_book_info_pay_btn)
	private Button mPayConfirmBtn;

	@ViewInject(id = R.id.passenger_seconds)
	private TextView mOrderPayTime;

	@ViewInject(id = R.id.passenger_book_info_pay_layout)
	private LinearLayout passengerBookInfoPayLayout;

	@ViewInject(id = R.id.passenger_book_info_verification_code_layout)
	private LinearLayout passengerBookVerificationCodeLayout;

	@ViewInject(id = R.id.order_btn)
	private TextView orderBtn;

	/**
	 * Order returned by loadOrder; null until that request succeeds. setData and every click
	 * handler read it, and regEvent is only reached after it is set.
	 */
	private OrderBook order;

	/**
	 * Payment countdown, created only for WAIT_PAYMENT orders with time left and null otherwise,
	 * hence the null checks before cancel.
	 */
	private TimeCount timeCount;

	/**
	 * Latest location fix, stored by the listener and sent encrypted with each request; while it
	 * is null, requests go without currPoints.
	 */
	private BDLocation location = null;

	/**
	 * Progress dialog shown while waiting for a fix; onRestart treats a dialog still showing as a
	 * fix still awaited.
	 */
	public ProgressDialog myDialog = null;

	private LocationClient mLocationClient;

	// 1: complete order, 2: cancel order, 3: load order
	private int status = 3;

	/**
	 * Journey length rounded by setData to one decimal place, as shown in the distance label.
	 */
	private double distance;

	/**
	 * Each result stops the client so one fix serves one action, dismisses the waiting dialog, and
	 * runs the action chosen by status. A null result only dismisses the dialog and shows a retry
	 * toast, leaving status as it was.
	 */
	private BDLocationListener mBdLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (bdLocation != null) {
				if (mLocationClient != null)
					mLocationClient.stop();
				if (myDialog != null)
					myDialog.dismiss();
				location = bdLocation;
				// Completion asks for confirmation first; the request itself is sent from the
				// dialog's OK handler.
				if (status == 1) {
					showDialog(
							"请确定你已经到达终点后在点击用车完成，点击后款项立即支付给司机。",
							"确定用车完成", "还没用车完成");
				} else if (status == 2) {
					operate("cancel",
							"/logged/order/cancelOrder.do?orderId="
									+ order.getOrderId());
				} else if (status == 3) {
					loadOrder();
				}
			} else {
				if (myDialog != null)
					myDialog.dismiss();
				Util.showToast(PassengerOrderDetailActivity.this, "定位失败，请重试");
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewInjectUtil.inject(PassengerOrderDetailActivity.this);

		// The order is not fetched here: status starts at 3, so the first fix triggers loadOrder.
		startGetLocation();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Posts the order id from the launching intent with the encrypted current point and hands the
	 * result to initView. Errors and failures close the screen, while a null success body only
	 * shows a toast.
	 */
	private void loadOrder() {
		Map<String, String> params = new HashMap<String, String>();
		if (location != null) {
			String currPoints = null;
			try {
				// Coordinates are scaled by one million and truncated to int before encryption;
				// longitude 120.5 and latitude 30.25 give "120500000,30250000".
				currPoints = DESUtil.encryptPoint((int) (location.getLongitude() * 1E6)
						+ "," + (int) (location.getLatitude() * 1E6));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}
		// The launching intent must carry extras; if the orderId key is absent, getInt returns 0.
		int orderId = getIntent().getExtras().getInt("orderId");
		HttpsClient
				.getClient()
				.postJson(
						"/logged/order/getOrderByOrderId.do?orderId=" + orderId,
						params,
						new ObjectResponseHandler<OrderBookContent>(this,
								OrderBookContent.class) {

							@Override
							public void onSuccess(OrderBookContent t) {
								if (t != null) {
									order = t.getData();
									initView();
								} else {
									Util.showToast(
											PassengerOrderDetailActivity.this,
											"获取订单详情失败");
								}
							}

							@Override
							public void onError(BaseContentInfo error) {
								Util.showToast(PassengerOrderDetailActivity.this,
										error.getErrorMsg());
								finish();
							}

							@Override
							public void onFailure(String msg) {
								Util.showToast(
										PassengerOrderDetailActivity.this, msg);
								finish();
							}

							@Override
							public void onStart() {
								super.onStart();
								showProgress(getString(R.string.order_detail_loading));
							}

							@Override
							public void onFinish() {
								super.onFinish();
								dissmissProgress();
							}

						});
	}

	/**
	 * A user who is not the order's passenger is sent to the driver's detail screen with the same
	 * extras, and this method then stops without filling data or wiring clicks.
	 */
	private void initView() {

		this.addTitle.setVisibility(View.VISIBLE);
		this.addTitle.setText(getString(R.string.back_title_book_detail));
		this.mCancleOrderBtn.setVisibility(View.VISIBLE);
		this.mCancleOrderBtn.setText("取消预约");
		this.mDriverScore.setIsIndicator(true);

		String state = this.order.getState();
		int id = this.order.getPassengerId();
		User user = this.util.getUser(this);
		if (id != user.getUserId()) {
			this.util.go2ActivityWithBundle(this,
					DriverOrderDetail2Activity.class, getIntent().getExtras());
		} else {
			// NEW and CANCEL change nothing here, so the layout's default visibility stays before
			// setData and regEvent run.
			if ("NEW".equals(state)) {

			} else if ("WAIT_PAYMENT".equals(state)) {
				this.mPayConfirmBtn.setText("立即支付");
				this.passengerBookInfoPayLayout.setVisibility(View.VISIBLE);
				this.orderBtn.setVisibility(View.GONE);
				// Remaining payment time in milliseconds; a deadline 90,500 ms away starts a
				// countdown whose first tick shows 90s.
				long time = order.getEndTimeOfWaitPayment() - System.currentTimeMillis();
				if (time > 0) {
					this.timeCount = new TimeCount(time, 1000);
					this.timeCount.start();
				} else {
					Util.showToast(PassengerOrderDetailActivity.this, "订单已过期");
				}
			} else if ("PAID".equals(state)) {
				this.orderBtn.setText("确认用车完成");
				this.passengerBookInfoPayLayout.setVisibility(View.GONE);
				this.orderBtn.setVisibility(View.VISIBLE);
				this.mCancleOrderBtn.setVisibility(View.GONE);
			} else if ("ONBOARD".equals(state)) {
				this.orderBtn.setText("确认用车完成");
				this.mCancleOrderBtn.setVisibility(View.GONE);
				this.passengerBookInfoPayLayout.setVisibility(View.GONE);
				this.orderBtn.setVisibility(View.VISIBLE);
			} else if ("COMPLETE".equals(state)) {
				// A completed order goes straight to the driver-rating screen; the early return
				// skips setData and regEvent for the closing activity.
				this.util.go2ActivityWithBundle(this,
						PassengerForDriverScoreActivity.class,
						getIntent().getExtras());
				finish();
				return;
			} else if ("CANCEL".equals(state)) {

			}
			this.setData();
			this.regEvent();

		}
	}

	private void regEvent() {

		this.mCancleOrderBtn.setOnClickListener(this);
		this.mBackTitleLayout.setOnClickListener(this);
		this.mPassengerCallDriver.setOnClickListener(this);
		this.mPassengerMsgDriver.setOnClickListener(this);
		this.mPayConfirmBtn.setOnClickListener(this);
		this.orderBtn.setOnClickListener(this);

	}

	/**
	 * Fills the views from order; the order, its driver and the driver's car must all be non-null
	 * here.
	 */
	private void setData() {
		this.mDriverPhoto.displayWithUrl(
				this.util.getPhotoURL(this.order.getDriverId()), true, true);
		User driver = this.order.getDriver();
		this.mDriverName.setText(driver.getUsername());
		this.mDriverScore.setRating(driver.getStarAsDriver());
		this.mDriverCarType.setText(driver.getCar().getCarType()
				.getCarTypeName());
		this.mDriverCarNumber.setText(driver.getCar().getLicence());

		// departureTime is a number in yyyyMMddHHmm form, so it is turned into a string and
		// parsed. The day label shows the today marker when its yyyyMMdd matches today's,
		// otherwise (MM-dd).
		Date time = TimeUtils.parse(
				String.valueOf(this.order.getDepartureTime()), "yyyyMMddHHmm");
		String dt = TimeUtils.format(time.getTime(), "yyyyMMdd");
		String today = TimeUtils.format(System.currentTimeMillis(), "yyyyMMdd");
		String dateStr = "(今天)";
		if (!today.equals(dt))
			dateStr = TimeUtils.format(time.getTime(), "(MM-dd)");
		this.mDriverDepartureDay.setText(dateStr);
		this.mDriverDepartureTime.setText(TimeUtils.format(time.getTime(),
				"HH:mm"));
		this.mPassengerStartAddress.setText(this.order.getStartName());
		this.mPassengerEndAddress.setText(this.order.getEndName());
		this.mPassengerCost.setText(this.order.getOrderPrice() + "");
		// Rounds to one decimal: a 12.345 km journey gives 123.45, Math.round makes 123, and
		// dividing gives 12.3.
		this.distance = Math
				.round(this.order.getJourney() * 10.0) / 10.0;
		this.mOrderDistance.setText("路程共计" + distance + "km");

	}

	/**
	 * Handles clicks from the views wired in regEvent; cancel and complete do not post at once but
	 * set status and wait for a fresh fix.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mCancleOrderBtn) {
			showDialog();
		} else if (v == mPayConfirmBtn) {
			// Stops the countdown so it cannot expire and open the timeout dialog while the
			// passenger is on the payment screen.
			if (timeCount != null) {
				timeCount.cancel();
			}
			goPay();
		} else if (v == mPassengerCallDriver) {
			this.util.call(this, this.order.getDriver().getTel());
		} else if (v == mPassengerMsgDriver) {
			sendPrivateMessageToDriver();
		} else if (v == orderBtn) {
			status = 1;
			startGetLocation();
		}
	}

	/**
	 * Opens a private chat with the driver, addressed by the driver's user id and titled with the
	 * driver's name.
	 */
	private void sendPrivateMessageToDriver() {
		Bundle mBundle = new Bundle();
		// 私信司机传userId
		mBundle.putInt("toUserId", this.order.getDriverId());
		mBundle.putString("title", this.order.getDriver().getUsername());
		mBundle.putBoolean("isprivate", true);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	/**
	 * Hands the whole order to the payment screen; putSerializable means OrderBook must be
	 * Serializable.
	 */
	private void goPay() {
		Bundle bun = new Bundle();
		bun.putSerializable("order", order);
		util.go2ActivityWithBundle(this, OnlinePayActivity.class, bun);
	}

	/**
	 * Asks the passenger to confirm cancelling the booking.
	 */
	private void showDialog() {
		String title = getString(R.string.is_cancel_order);
		String ok = getString(R.string.dialog_confirm);
		String cancel = getString(R.string.my_info_btn_cancel);
		this.util.showDialog(this, title, ok, cancel,
				new PcbConfirmDialog.OnOkOrCancelClickListener() {
					@Override
					public void onOkClick(int type) {
						// Only OK goes on to cancel, which again goes through a location fix
						// with status 2.
						if (type == PcbConfirmDialog.OK) {
							status = 2;
							startGetLocation();
						}
					}
				});
	}

	/**
	 * The single button closes this screen and opens PublishOrderInfoActivity. The isFinishing
	 * check keeps the dialog from being built when the timer ends on a screen that is already
	 * closing.
	 */
	private void showTimeOverDialog() {
		if (!this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.time_over_des));
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							util.go2Activity(
									PassengerOrderDetailActivity.this,
									PublishOrderInfoActivity.class);
						}
					});
			builder.show();
		}
	}

	/**
	 * Posts an order action to url with the encrypted current point; type picks both the loading
	 * message and what success does. Only "cancel" and "complete" act on success, and errors or
	 * failures only show a toast, leaving the screen open.
	 */
	private void operate(final String type, String url) {
		Map<String, String> params = new HashMap<String, String>();
		if (location != null) {
			String currPoints = null;
			try {
				currPoints = DESUtil.encryptPoint((int) (location.getLongitude() * 1E6)
						+ "," + (int) (location.getLatitude() * 1E6));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}

		HttpsClient
				.getClient()
				.postJson(
						url,
						params,
						new ObjectResponseHandler<BaseContentInfo>(this,
								BaseContentInfo.class) {
							@Override
							public void onStart() {
								super.onStart();
								String loadingMsg = null;
								if ("cancel".equals(type))
									loadingMsg = getString(R.string.order_cancel_ing);
								else if ("complete".equals(type))
									loadingMsg = "操作等待中...";
								else if ("pay".equals(type))
									loadingMsg = "正在支付订单...";
								showProgress(loadingMsg);
							}

							@Override
							public void onSuccess(BaseContentInfo success) {

								// Cancel returns to CarSharingActivity; complete opens the rating
								// screen with only the order id in its bundle.
								if ("cancel".equals(type)) {
									util.go2Activity(
											PassengerOrderDetailActivity.this,
											CarSharingActivity.class);
									finish();
									Util.showToast(
											PassengerOrderDetailActivity.this,
											"已经取消该订单。");
								} else if ("complete".equals(type)) {
									Bundle bun = new Bundle();
									bun.putInt("orderId", order.getOrderId());
									util.go2ActivityWithBundle(
											PassengerOrderDetailActivity.this,
											PassengerForDriverScoreActivity.class,
											bun);
									finish();
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
								dissmissProgress();
							}

							@Override
							public void onFailure(String msg) {
								Util.showToast(
										PassengerOrderDetailActivity.this, msg);
							}

							@Override
							public void onError(BaseContentInfo error) {
								Util.showToast(
										PassengerOrderDetailActivity.this,
										error.getErrorMsg());
							}
						});
	}

	/**
	 * Payment countdown; as an inner class it updates this activity's views directly on each tick.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// On expiry the pay button stops taking clicks and shows an expired label before the
			// dialog offers to leave.
			passengerBookVerificationCodeLayout.setVisibility(View.GONE);
			mPayConfirmBtn.setClickable(false);
			mPayConfirmBtn.setText("订单已过期");
			showTimeOverDialog();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division truncates, so 4,999 ms left shows 4s.
			mOrderPayTime.setText(String.valueOf(millisUntilFinished / 1000)
					+ "s");
		}
	}

	/**
	 * Cancels the countdown whenever the screen closes, including closes from request handlers and
	 * dialogs, so its onFinish cannot change views or open a dialog afterwards.
	 */
	@Override
	public void finish() {
		super.finish();
		if (timeCount != null) {
			timeCount.cancel();
		}
	}

	/**
	 * Starts one location request: a modal progress dialog covers the screen until the listener
	 * dismisses it. Any earlier client is stopped before a new one is obtained and started.
	 */
	private void startGetLocation() {
		myDialog = ProgressDialog.show(this, "", "请稍候", true);
		if (mLocationClient != null)
			mLocationClient.stop();
		mLocationClient = Util.getInstance().getLocationClient(this,
				mBdLocationListener, LocationClientOption.LocationMode.Battery_Saving);
		mLocationClient.start();
	}

	/**
	 * Confirmation for ending the ride; OK posts the completion request for the current order.
	 */
	private void showDialog(String title, String ok,
			String cancel) {
		this.util.showDialog(this, title, ok, cancel,
				new PcbConfirmDialog.OnOkOrCancelClickListener() {
					@Override
					public void onOkClick(int type) {
						// Only OK sends the completion request. Its success handler opens the
						// scoring screen.
						if (type == PcbConfirmDialog.OK) {
							operate("complete", "/logged/order/complete.do?orderId="
									+ order.getOrderId());
						}
					}
				});
	}

	@Override
	public void onStop() {
		// Location updates stop when the screen is no longer visible; onRestart asks again for a
		// fix still awaited.
		super.onStop();
		if (mLocationClient != null)
			mLocationClient.stop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A dialog still showing means the listener has not yet had a fix, so the client stopped
		// in onStop is started again.
		if (myDialog != null && myDialog.isShowing())
			mLocationClient.start();
	}

}
