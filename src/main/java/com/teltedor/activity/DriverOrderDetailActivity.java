/*
 * Shows one order to the driver and lets the driver grab, cancel, confirm boarding or complete it.
 * The order comes either as an OrderAndLine in the "info" extra, drawn with the logged-in user's
 * car rate, or as an id in the "orderId" extra, which is fetched from the server. Every server
 * request starts only after startGetLocation gets a location fix. The listener then uses
 * operateType to choose the request, so operateType is the shared state between clicks, dialogs
 * and the location callback. setButtonState and operateBook's success handler move operateType
 * forward as the order changes state.
 */
package com.teltedor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.teltedor.entity.BaseStringContentInfo;
import com.teltedor.entity.OrderAndLine;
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

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//司机端订单详情
@Contextview(R.layout.driver_order_detail_layout)
public class DriverOrderDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Action codes held in operateType. onReceiveLocation picks a request by this value, and
	 * operateBook's callbacks pick their progress text and success handling by it.
	 */
	private static final int COMFIRM_IN = 3;
	private static final int COMPLETE = 5;
	private static final int DRIVER_CANCEL_ORDER = 7; // 司机取消订单
	private static final int SNATCH_ORDER = 1;
	/**
	 * Set only in initData when an order id arrives. If the fetched state matches no branch of
	 * setButtonState, operateType stays GET_ORDER, and the main button matches no case in onClick.
	 */
	private static final int GET_ORDER = 8;// 获取订单详情
	private OrderBook mOrderBook;
	/**
	 * Stays SNATCH_ORDER when the screen opens with only the "info" extra, so the first press of
	 * the main button grabs the order.
	 */
	private int operateType = SNATCH_ORDER;
	/**
	 * Written only when operateType is not already DRIVER_CANCEL_ORDER, so tapping cancel several
	 * times keeps the first saved action.
	 */
	private int operateTypeBeforeCancel;// 取消前按钮的操作：取消未确认或未成功时回到它
	/**
	 * Taken from the "info" extra; null when the screen is opened by order id only.
	 */
	private OrderAndLine orderAndLine;
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	@ViewInject(id = R.id.driver_snatch_order_info_date_layout)
	private LinearLayout driver_snatch_order_info_date_layout;
	@ViewInject(id = R.id.driver_snatch_info_btn_confirm_order)
	private Button mDriverOperateOrderBtn;
	@ViewInject(id = R.id.driver_snatch_order_info_passenger_icon)
	private CircleImageView mPassengerPhoto;
	@ViewInject(id = R.id.driver_snatch_order_info_passenger_name)
	private TextView mPassengerName;
	@ViewInject(id = R.id.driver_snatch_order_info_passenger_Evaluation)
	private RatingBar mPassengerScore;
	@ViewInject(id = R.id.home_search_work_start)
	private TextView mStartAddress;
	@ViewInject(id = R.id.home_search_work_end)
	private TextView mEndAddress;
	@ViewInject(id = R.id.driver_snatch_order_info_tv_start_day)
	private TextView mPassengerForDay;
	@ViewInject(id = R.id.driver_snatch_order_info_tv_start_time)
	private TextView mPassengerForTime;
	@ViewInject(id = R.id.driver_snatch_info_money_region)
	private TextView mPassengerCost;
	@ViewInject(id = R.id.driver_snatch_info_tell_driver_message_et)
	private TextView mPassengerNote;
	@ViewInject(id = R.id.driver_snatch_order_info_call)
	private ImageView mDriverCallPassenger;
	@ViewInject(id = R.id.driver_snatch_order_info_message)
	private ImageView mDriverMsgPassenger;
	@ViewInject(id = R.id.driver_snatch_info_money_detail)
	private ImageView mOrderPriceDetail;
	@ViewInject(id = R.id.driver_snatch_info_distance)
	private TextView mOrderDistance;
	@ViewInject(id = R.id.common_title_operater)
	private TextView mCancelBtn;
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	@ViewInject(id = R.id.tv_driver)
	private TextView tv_driver;
	@ViewInject(id = R.id.driver_snatch_icon_layout)
	private LinearLayout mSecondIncoLayout;
	/**
	 * Starts as the "orderId" extra, is replaced by orderAndLine's id when both extras exist, and
	 * later by the id the server returns after a grab. operateBook sends it as "orderId".
	 */
	private int mOrderId;
	private LocationClient mLocationClient;
	/**
	 * The last location fix, null until the first callback. While it is null, requests leave out
	 * currPoints.
	 */
	private BDLocation location = null;
	/**
	 * Created by startGetLocation and dismissed by the first location callback. onRestart uses
	 * "still showing" to mean a fix is still awaited.
	 */
	public ProgressDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initData, because initData and the setters it calls use the injected
		// views.
		ViewInjectUtil.inject(this);
		initData();
	}

	private void initData() {
		orderAndLine = (OrderAndLine) getIntent().getSerializableExtra("info");
		int orderId = getIntent().getIntExtra("orderId", -1);
		// -1 is the default when the extra is missing. The details request itself is sent later,
		// from the location callback.
		if (orderId != -1) {
			mOrderId = orderId;
			operateType = GET_ORDER;
			startGetLocation();
		}
		// When both extras are present, the order is drawn from orderAndLine at once, and mOrderId
		// ends as orderAndLine's id, which the later fetch then uses.
		if (null != orderAndLine) {
			driver_snatch_order_info_date_layout.setVisibility(View.GONE);
			setData();
			mOrderId = orderAndLine.getLineAndOrderId();
		}
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.back_title_book_detail));
		mDriverOperateOrderBtn.setOnClickListener(this);
		mBackTitleLayout.setOnClickListener(this);
		mDriverCallPassenger.setOnClickListener(this); // 打电话
		mDriverMsgPassenger.setOnClickListener(this);// 发信息
		mOrderPriceDetail.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mCancelBtn.setText(getString(R.string.operate_title_cancel_order));
	}

	/**
	 * Fills the views from mOrderBook after getOrderInfo succeeds. Once a driver is set, it shows
	 * a fixed income; otherwise it shows a rough cost range.
	 */
	private void setDataToMsg() {
		mPassengerPhoto.displayWithUrl(Util.getInstance().getPhotoURL(
				mOrderBook.getPassengerId()), true, true);
		mPassengerName.setText(mOrderBook.getPassenger().getUsername());
		mPassengerScore.setIsIndicator(true);
		mPassengerScore.setRating(mOrderBook.getPassenger().getStarAsPassenger());
		mStartAddress.setText(mOrderBook.getStartName());
		mEndAddress.setText(mOrderBook.getEndName());
		Date time = TimeUtils.parse(String.valueOf(mOrderBook.getDepartureTime()),
				"yyyyMMddHHmm");
		mPassengerForDay.setText(TimeUtils.format(time.getTime(), "yyyy.MM.dd"));
		mPassengerForTime.setText(TimeUtils.format(time.getTime(), "HH:mm"));
		// 如果司机抢取了了订单，那就说钱是确定的
		User driver = mOrderBook.getDriver();
		double journal = mOrderBook.getJourney();
		// Rounds to one decimal: 12.34 becomes 123.4, then 123, then 12.3.
		journal = Math.round(journal * 10) / 10.0;
		if(driver!=null){
			tv_driver.setText("收益");
			long unitPrice = driver.getCar().getCarType().getUnitPrice();
			long cost = Util.calculateOrderPrice(journal, unitPrice);
			// The price is divided by 100 for display, for example 1234 shows as "12.34".
			mPassengerCost.setText(cost/100f+"");
		}else{
			tv_driver.setText("费用估算");
			DecimalFormat df = new DecimalFormat("0.0");
			// The range is 1.5 to 2.5 per rounded km. For a journey of 12.6, km is 13 and the text
			// is "19.5 - 32.5". For km up to 200 the range is shown; at 201, 301.5 exceeds 300, so
			// only "300" is shown.
			long km = Math.round(journal);
			String costRange="300";
			if(km*1.5<=300){
			costRange=df.format(km*1.5)+" - "+df.format(km*2.5);
			}
			mPassengerCost.setText(costRange);
		}
		mOrderDistance.setText("本条线路共计"+journal+"km");
		// 设置备注
		if (!TextUtils.isEmpty(mOrderBook.getNote())) {
			mPassengerNote.setText(mOrderBook.getNote());
		} else {
			mPassengerNote.setText(getString(R.string.order_detail_no_note));
		}

	}

	/**
	 * Fills the views from orderAndLine. The price uses the logged-in driver's own car rate, since
	 * no driver is attached to the order yet.
	 */
	private void setData() {
		mPassengerPhoto.displayWithUrl(Util.getInstance().getPhotoURL(
				orderAndLine.getUserId()), true, true);
		mPassengerName.setText(orderAndLine.getUserName());
		mPassengerScore.setIsIndicator(true);
		mPassengerScore.setRating(orderAndLine.getStarAsPassenger());
		mStartAddress.setText(orderAndLine.getStartName());
		mEndAddress.setText(orderAndLine.getEndName());
		// "ORDER" times are parsed as yyyyMMddHHmm and fill both day and time. "COMMONLINE" times
		// go through numTime2Str and fill only the time. Any other type leaves both fields
		// unchanged.
		if (orderAndLine.getType().equals("ORDER")) {
			Date time = TimeUtils.parse(String.valueOf(orderAndLine.getdTime()),
					"yyyyMMddHHmm");
			mPassengerForDay
					.setText(TimeUtils.format(time.getTime(), "yyyy.MM.dd"));
			mPassengerForTime
					.setText(TimeUtils.format(time.getTime(), "HH:mm"));
		} else if (orderAndLine.getType().equals("COMMONLINE")) {
			String pickUpTime = TimeUtils.numTime2Str(orderAndLine
					.getdTime());
			mPassengerForTime.setText(pickUpTime);
		}
		double journal = orderAndLine.getJourney();
		journal = Math.round(journal * 10) / 10.0;
		// Without a login, LoginActivity opens with isGrabOrder set, and finish is called. finish
		// does not return early, so the note below is still set.
		if (util.isUserLoging(DriverOrderDetailActivity.this)) {
			// 首先获取车的费率
			User user = util.getUser(DriverOrderDetailActivity.this);
			long unitPrice = user.getCar().getCarType().getUnitPrice();
			long cost = Util.calculateOrderPrice(journal, unitPrice);
			mPassengerCost.setText(cost/100f+"");
			mOrderDistance.setText("本条线路共计"+journal+"km");
		} else {
			// 同时如果没有登录的话就跳转到登录
			Bundle bundle = new Bundle();
			bundle.putBoolean("isGrabOrder", true);
			util.go2ActivityWithBundle(DriverOrderDetailActivity.this,
					LoginActivity.class, bundle);
			finish();
		}
		// 设置备注
		if (!TextUtils.isEmpty(orderAndLine.getNote())) {
			mPassengerNote.setText(orderAndLine.getNote());
		} else {
			mPassengerNote.setText(getString(R.string.order_detail_no_note));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mDriverOperateOrderBtn) {
			if (util.isUserLoging(DriverOrderDetailActivity.this)) {
				// Pressing the main button after a cancel dialog goes back to the action that was
				// saved before cancel.
				if (operateType == DRIVER_CANCEL_ORDER) {
					operateType = operateTypeBeforeCancel;
				}
				// Grab and complete go straight to a location fix. Confirm-boarding asks first
				// through showDialog. In each case the location listener sends the request.
				if (operateType == SNATCH_ORDER) {
					startGetLocation();
				} else if (operateType == COMFIRM_IN) {
					showDialog();
				} else if (operateType == COMPLETE) {
					startGetLocation();
				}
			} else {
				// The user is not logged in: a dialog offers to open the login screen.
				util.showDialog(this, getString(R.string.driver_grab_order_detail_dialog_title), getString(R.string.driver_grab_order_detail_dialog_no), getString(R.string.driver_grab_order_detail_dialog_yes), new PcbConfirmDialog.OnOkOrCancelClickListener() {
					@Override
					public void onOkClick(int which) {
						// OK opens the login screen. Any other choice does nothing.
						if(which==PcbConfirmDialog.OK){
							Bundle bundle = new Bundle();
							bundle.putBoolean("isGrabOrder", true);
							util.go2ActivityWithBundle(DriverOrderDetailActivity.this, LoginActivity.class, bundle);
						}

					}
				});
			}
		} else if (v == mDriverCallPassenger) {
			// Uses the phone number from orderAndLine first, then the fetched passenger's number.
			// If neither is available, the tap does nothing.
			if (null != orderAndLine && null != orderAndLine.getTel()) {
				util.call(DriverOrderDetailActivity.this,
						orderAndLine.getTel());
			} else if(mOrderBook!=null && null != mOrderBook.getPassenger().getTel()){
				util.call(DriverOrderDetailActivity.this,
						mOrderBook.getPassenger().getTel());
			}

		} else if (v == mCancelBtn) {
			// 取消订单的时候
			if (operateType != DRIVER_CANCEL_ORDER) {
				// Keeps the current action so it can be restored if this cancel is not carried
				// through.
				operateTypeBeforeCancel = operateType;
			}
			operateType = DRIVER_CANCEL_ORDER;
			showDialog();
		} else if (v == mOrderPriceDetail) {
			Util.getInstance().go2StaticHtmlPage(DriverOrderDetailActivity.this, "file:///android_asset/jfxq.html", getString(R.string.jfxq));
		} else if(v==mDriverMsgPassenger){
				sendPrivateMsgToPassenger();
		}
	}

	/** 向乘客发送私信 */
	private void sendPrivateMsgToPassenger() {
		Bundle mBundle=new Bundle();
		mBundle.putInt("toUserId", mOrderBook.getPassengerId());
		mBundle.putString("title", mOrderBook.getPassenger().getUsername());
		mBundle.putBoolean("isprivate", true);
		Intent intent=new Intent(DriverOrderDetailActivity.this,ChatActivity.class);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	// 获取订单详情
	private void getOrderInfo(int orderId) {
		// The order id goes in the URL query and the encrypted position in the body. On success
		// the button state is set before the views are filled. An error or network failure shows a
		// toast and closes the screen.
		Map<String, String> params = new HashMap<String, String>();
		if (location != null) {
			String currPoints = null;
			try {
				// Each coordinate is scaled by 1E6 and cut to an int. Longitude 116.404 and
				// latitude 39.915 become "116404000,39915000" before encryption. If encryption
				// throws, currPoints is still put as null.
				currPoints = DESUtil.encryptPoint((int) (location.getLongitude() * 1E6) + "," + (int) (location.getLatitude() * 1E6));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}
		HttpsClient.getClient().postJson(
				"/logged/order/getOrderByOrderId.do?orderId=" + orderId,
				params, new ObjectResponseHandler<OrderBookContent>(
						DriverOrderDetailActivity.this, OrderBookContent.class) {

					@Override
					public void onSuccess(OrderBookContent t) {
						mOrderBook = t.getData();
						setButtonState(mOrderBook.getState());
						setDataToMsg();
						// A null driverId means no driver has accepted the order. A driver other
						// than the logged-in user disables the button.
						Integer driverId = mOrderBook.getDriverId();
						if(driverId!=null){
							if(driverId.intValue()!=util.getUser(DriverOrderDetailActivity.this).getUserId()){
								mDriverOperateOrderBtn.setText("订单已经被其他司机抢了");
								mDriverOperateOrderBtn.setEnabled(false);
							}
						}
					}

					@Override
					public void onError(BaseContentInfo error) {
						Util.showToast(DriverOrderDetailActivity.this,
								error.getErrorMsg());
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

					@Override
					public void onFailure(String msg) {
						Util.showToast(DriverOrderDetailActivity.this, msg);
						finish();
					}
				});
	}

	/**
	 * Title is the cancel or confirm-boarding text, chosen by operateType, and empty for any other
	 * type. OK starts a location fix; the listener then sends the chosen action.
	 */
	protected void showDialog() {
		String title = "";
		if (operateType == DRIVER_CANCEL_ORDER) {
			title = getString(R.string.is_cancel_order);
		} else if (operateType == COMFIRM_IN) {
			title = getString(R.string.order_dialog_comfirm_in_title);

		}
		util.showDialog(DriverOrderDetailActivity.this, title,
				getString(R.string.dialog_confirm),
				getString(R.string.my_info_btn_cancel),
				new PcbConfirmDialog.OnOkOrCancelClickListener() {
					@Override
					public void onOkClick(int index) {
						// OK is the confirm button. The action itself is sent only after a
						// location fix.
						if (PcbConfirmDialog.OK == index) {
							startGetLocation();
						}
					}
				});
	}

	/**
	 * 操作订单（取消、确认上车、用车完成）
	 */
	protected void operateBook(final int type, String url) {
		// The listener passes the URL that matches type. Cancel success marks the button as
		// cancelled and hides the cancel action. Confirm success moves operateType to COMPLETE.
		// Complete success opens the passenger rating screen with mOrderId. Errors only show a
		// toast and leave operateType as it was.
		Map<String, String> params = new HashMap<String, String>();
		if (location != null) {
			String currPoints = null;
			try {
				currPoints = DESUtil.encryptPoint((int) (location.getLongitude() * 1E6) + "," + (int) (location.getLatitude() * 1E6));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}
		params.put("orderId", String.valueOf(mOrderId));
		HttpsClient.getClient().postJson(url, params,
				new ObjectResponseHandler<BaseContentInfo>(
					DriverOrderDetailActivity.this, BaseContentInfo.class) {
					@Override
					public void onStart() {
						super.onStart();
						// For COMPLETE no branch matches, so the progress text is empty.
						String msg = "";
						if (type == DRIVER_CANCEL_ORDER) {
							msg = getString(R.string.order_cancel_ing);
						} else if (type == COMFIRM_IN) {
							msg = getString(R.string.comfirm_order_in);
						}
						showProgress(msg);
					}

					@Override
					public void onSuccess(BaseContentInfo success) {
						if (type == DRIVER_CANCEL_ORDER) {
							setBtnText(R.string.has_been_cancel, false);
							mCancelBtn.setVisibility(View.GONE);
						} else if (type == COMFIRM_IN) {
							setBtnText(R.string.order_operate_complete, true);
							operateType = COMPLETE;
						} else if (type == COMPLETE) {
							// 跳转到评价界面
							Bundle bundle = new Bundle();
							bundle.putInt("orderId", mOrderId);
							util.go2ActivityWithBundle(
									DriverOrderDetailActivity.this,
									DriverForPassengerScoreActivity.class,
									bundle);
						}
					}

					@Override
					public void onError(BaseContentInfo error) {
						Util.showToast(DriverOrderDetailActivity.this,
								error.getErrorMsg());
					}

					@Override
					public void onFailure(String msg) {
						Util.showToast(DriverOrderDetailActivity.this, msg);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dissmissProgress();
					}
				});
	}

	// 设置按钮值
	private void setBtnText(int textId, boolean isCanPressed) {
		// Sets only clickability; the button's enabled state, which setButtonState uses, is left
		// unchanged.
		mDriverOperateOrderBtn.setText(getString(textId));
		mDriverOperateOrderBtn.setClickable(isCanPressed);
	}

	/**
	 * 抢单
	 */
	private void sendToPassengerInfo() {
		// Sends the grab request. The fetched order's id comes first; otherwise orderAndLine's id
		// is sent as "orderId" for "ORDER" or as "lineId" for "COMMONLINE".
		Map<String, String> params = new HashMap<String, String>();
		if (location != null) {
			String currPoints = null;
			try {
				currPoints = DESUtil.encryptPoint((int) (location.getLongitude() * 1E6) + "," + (int) (location.getLatitude() * 1E6));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}
		if (mOrderBook != null) {
			params.put("orderId", String.valueOf(mOrderBook.getOrderId()));
		} else if (orderAndLine != null) {
			if (orderAndLine.getType().equals("ORDER")) {
				params.put("orderId",
						String.valueOf(orderAndLine.getLineAndOrderId()));
			} else if (orderAndLine.getType().equals("COMMONLINE")) {
				params.put("lineId",
						String.valueOf(orderAndLine.getLineAndOrderId()));
			}
		}
		HttpsClient.getClient().postJson("/logged/order/acceptOrder.do",
				params, new ObjectResponseHandler<BaseStringContentInfo>(
						DriverOrderDetailActivity.this,
						BaseStringContentInfo.class) {
					@Override
					public void onError(BaseContentInfo error) {
						// An "ORDER_BE_ACCEPTED" error disables the button; every error also shows
						// the server message.
						if (error.getErrorType().equals("ORDER_BE_ACCEPTED")) {
							mDriverOperateOrderBtn.setText("订单已经被其他司机抢了");
							mDriverOperateOrderBtn.setEnabled(false);
						}
						Util.showToast(DriverOrderDetailActivity.this,
								error.getErrorMsg());
					}

					@Override
					public void onSuccess(BaseStringContentInfo t) {
						// The response data is the new order id as a decimal string; parseInt
						// throws if it is not one. Success opens DriverOrderDetail2Activity with
						// that id and closes this screen, so the view changes above last only
						// until then.
						if (t != null) {
							mCancelBtn.setVisibility(View.VISIBLE);
							mSecondIncoLayout.setVisibility(View.VISIBLE);
							mOrderId = Integer.parseInt(t.getData());
							// 将按钮设置成不可操作的状态
							mDriverOperateOrderBtn.setText("等待乘客付款");
							mDriverOperateOrderBtn.setEnabled(false);
							Util.showToast(DriverOrderDetailActivity.this, "抢单成功");
							startActivity(new Intent(
									DriverOrderDetailActivity.this,
									DriverOrderDetail2Activity.class).putExtra(
									"orderId", Integer.parseInt(t.getData())));
							finish();
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgress(getString(R.string.teltedor_dialog_loading));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dissmissProgress();
					}

					@Override
					public void onFailure(String msg) {
						Util.showToast(DriverOrderDetailActivity.this, msg);
					}
				});
	}

	/**
	 * 根据订单不同状态设置不同按钮
	 */
	private void setButtonState(String state) {
		// 首先如果是自己乘客的话，那么不让支付
		if (mOrderBook.getPassengerId() == util
				.getUser(DriverOrderDetailActivity.this).getUserId()) {
			mDriverOperateOrderBtn.setText("等待司机抢单");
			mDriverOperateOrderBtn.setEnabled(false);
			mCancelBtn.setVisibility(View.VISIBLE);
		} else {
			if (state.equals("CANCEL")) {
				// 取消状态
				mDriverOperateOrderBtn.setText("已取消");
				mDriverOperateOrderBtn.setEnabled(false);
			} else if (state.equals("WAIT_PAYMENT")) {
				// 待支付状态
				mDriverOperateOrderBtn.setText("等待乘客付款");
				mDriverOperateOrderBtn.setEnabled(false);
				mSecondIncoLayout.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.VISIBLE);
			} else if (state.equals("PAID")) {
				// 支付成功 未上车状态
				mDriverOperateOrderBtn.setText("确认乘客上车");
				mDriverOperateOrderBtn.setEnabled(true);
				mSecondIncoLayout.setVisibility(View.VISIBLE);
				operateType = COMFIRM_IN;
				mCancelBtn.setVisibility(View.VISIBLE);
			} else if (state.equals("COMPLETE") || state.equals("ONBOARD")) {
				// 完成状态 或已经用车
				mSecondIncoLayout.setVisibility(View.VISIBLE);
				mDriverOperateOrderBtn.setText("用车完成");
				mDriverOperateOrderBtn.setEnabled(true);
				operateType = COMPLETE;
			} else if (state.equals("NEW")) {
				// A new order becomes grabbable, so the next press sends the grab request.
				operateType = SNATCH_ORDER;
			}
		}
	}

	/**
	 * 获取位置信息
	 */
	private void startGetLocation() {
		// The blocking dialog stays up until the first location callback. Any earlier client is
		// stopped before a new one starts in battery-saving mode, so only one client reports at a
		// time.
		myDialog = ProgressDialog.show(this, "", "请稍候", true);
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		mLocationClient = Util.getInstance().getLocationClient(
				DriverOrderDetailActivity.this, mBdLocationListener,
				LocationClientOption.LocationMode.Battery_Saving);
		mLocationClient.start();
	}


	/**
	 * Runs the action named by operateType once a fix arrives and stops the client after that one
	 * fix. A null fix only shows a toast, and operateType is kept, so pressing again retries the
	 * same action.
	 */
	private BDLocationListener mBdLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation locate) {
			myDialog.dismiss();
			if (locate != null) {
				if (mLocationClient != null) {
					mLocationClient.stop();
				}
				location = locate;
				if (operateType == COMPLETE) {
					operateBook(COMPLETE, "/logged/order/complete.do?");
				} else if (operateType == DRIVER_CANCEL_ORDER) {
					operateBook(DRIVER_CANCEL_ORDER,
							"/logged/order/cancelOrder.do?");
				} else if (operateType == COMFIRM_IN) {
					operateBook(COMFIRM_IN, "/logged/order/confirmOnboard.do?");
				} else if (operateType == SNATCH_ORDER) {
					sendToPassengerInfo();
				} else if (operateType == GET_ORDER) {
					// 获取订单详情
					getOrderInfo(mOrderId);
				}
			} else {
				Util.showToast(DriverOrderDetailActivity.this, "定位失败，请重试");
			}
		}

	};

	@Override
	public void onStop() {
		// Stops location updates while the screen is not visible.
		super.onStop();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A fix still awaited when the screen stopped is asked for again.
		if (myDialog != null && myDialog.isShowing()) {
			mLocationClient.start();
		}
	}
}
