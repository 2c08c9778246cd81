/*
 * Shows one ride order to a driver on a map and takes the driver through grabbing it, confirming
 * the passenger is on board, completing it or cancelling it. The screen is filled either from an
 * OrderAndLine passed in the intent or, when an orderId extra is given, from the server after a
 * first location fix. The field operateType holds the next action. The main button, the cancel
 * button and the confirmation dialogs set it or start a location fix, and the location listener
 * reads it to choose which server call to make with the fresh coordinates. Server replies then set
 * the button text, its enabled state and the next operateType, while a local broadcast can reload
 * the order and the navigation button hands both endpoints to the Baidu navigator.
 */
package com.teltedor.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field marked with ViewInject is bound by ViewInjectUtil.inject in onCreate, so no view
 * field may be touched before that call.
 */
@Contextview(R.layout.driver_order_detail2_layout)
public class DriverOrderDetail2Activity extends BaseActivity implements
		View.OnClickListener, OnGetRoutePlanResultListener {

	/**
	 * 导航使用的文件夹名
	 */
	private static final String APP_FOLDER_NAME = "pinchebang_nav";
	/**
	 * 抢单
	 */
	private static final int SNATCH_ORDER = 1;
	/**
	 * 确定乘客上车
	 */
	private static final int COMFIRM_IN = 3;
	/**
	 * 完成
	 */
	private static final int COMPLETE = 5;
	/**
	 * 取消订单
	 */
	private static final int DRIVER_CANCEL_ORDER = 7;
	/**
	 * 订单ID
	 */
	private int mOrderId;
	/**
	 * 订单详情
	 */
	private OrderBook mOrderBook;

	//乘客信息
	@ViewInject(id = R.id.driver_snatch_order_info_passenger_icon)
	private CircleImageView mPassengerPhoto;
	@ViewInject(id = R.id.driver_snatch_order_info_passenger_name)
	private TextView mPassengerName;
	@ViewInject(id = R.id.driver_snatch_order_info_passenger_Evaluation)
	private RatingBar mPassengerScore;
	@ViewInject(id = R.id.driver_snatch_order_info_tv_start_day)
	private TextView mPassengerForDay;
	@ViewInject(id = R.id.driver_snatch_order_info_tv_start_time)
	private TextView mPassengerForTime;
	@ViewInject(id = R.id.home_search_work_start)
	private TextView mStartAddress;
	@ViewInject(id = R.id.tv_message)
	private TextView mPassengerNote;
	@ViewInject(id = R.id.home_search_work_end)
	private TextView mEndAddress;
	/**
	 * The single action button: its text, enabled or clickable state and the meaning of a press
	 * all follow operateType, which setButtonState, operateBook and sendToPassengerInfo keep
	 * updating.
	 */
	@ViewInject(id = R.id.driver_snatch_info_btn_confirm_order)
	private Button mDriverOperateOrderBtn;
	/**
	 * Holds the call and message views; it is made visible only once the order is in a state where
	 * this driver may contact the passenger.
	 */
	@ViewInject(id = R.id.ll_contact)
	private LinearLayout ll_contact;
	@ViewInject(id = R.id.driver_snatch_order_info_call)
	private ImageView mDriverCallPassenger;
	@ViewInject(id = R.id.driver_snatch_order_info_message)
	private ImageView mDriverMsgPassenger;
	@ViewInject(id = R.id.driver_snatch_info_money_region)
	private TextView mPassengerCost;
	@ViewInject(id = R.id.driver_snatch_info_distance)
	private TextView mOrderDistance;
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	/**
	 * The title bar's operator text doubles as the cancel-order button and is shown or hidden per
	 * order state.
	 */
	@ViewInject(id = R.id.common_title_operater)
	private TextView mCancelBtn;

	/**
	 * Hidden when the screen is opened from an OrderAndLine, whose COMMONLINE entries carry only a
	 * time of day.
	 */
	@ViewInject(id = R.id.driver_snatch_order_info_date_layout)
	private LinearLayout driver_snatch_order_info_date_layout;

	/**
	 * Swaps visibility with mPassengerNote each time either one is tapped.
	 */
	@ViewInject(id = R.id.ll_show_message)
	private LinearLayout ll_show_message;

	/**
	 * 按钮点击后所处的状态：抢单、确定乘客上车、完成、取消订单
	 */
	private int operateType = 0;
	/**
	 * 取消前按钮所处的状态：取消未确认或未成功时，按钮回到它
	 */
	private int operateTypeBeforeCancel;

	/**
	 * Needs onPause, onResume and onDestroy forwarded from the activity, which the lifecycle
	 * overrides below do.
	 */
	@ViewInject(id = R.id.map)
	private MapView map;
	/**
	 * Taken from map in initData; markers, info windows, the route overlay and the my-location
	 * layer are all drawn on it.
	 */
	private BaiduMap mBaidumap = null;
	/**
	 * Created in initData and destroyed in onDestroy; each drivingSearch answers through
	 * onGetDrivingRouteResult.
	 */
	RoutePlanSearch mSearch = null;

	/**
	 * Root of mounted external storage, or null when it is not mounted, as set by initDirs.
	 */
	private String mSDCardPath = null;
	/**
	 * Last good fix from mBdLocationListener; while it is null, no server call sends currPoints.
	 */
	private BDLocation location = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only reacts while this screen
	 * exists.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@SuppressLint("InflateParams")
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// Bundle.getInt returns 0 for a missing key, so a broadcast without orderId only
			// matches when mOrderId is also 0.
			if (intent.getAction().equals(
					"pcb.com.broadcast.push.notice.order.driver.upload")
					&& b.getInt("orderId") == mOrderId) {
				// This reloads this screen's order using the most recent location fix, if one
				// exists. It does not start a new one.
				getOrderInfo(b.getInt("orderId"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before initData, which sets text and listeners on the injected
		// views.
		ViewInjectUtil.inject(this);
		initData();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("pcb.com.broadcast.push.notice.order.driver.upload");
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(uploadReceiver,
						mIntentFilter);

	}

	/**
	 * Set true only after a successful grab and sent in the driver_grab broadcast.
	 */
	private boolean isGrab;
	/**
	 * The entry passed in as the "info" extra, or null; when present it fills the screen directly
	 * and decides whether a grab sends orderId or lineId.
	 */
	private OrderAndLine orderAndLine;

	private void initData() {
		orderAndLine = (OrderAndLine) getIntent()
				.getSerializableExtra("info");
		// -1 is the default returned when no orderId extra was given.
		int orderId = getIntent().getIntExtra("orderId", -1);

		if (orderId != -1) {
			mOrderId = orderId;
			startGetLocation();
		} else {
			// Nothing is loaded first, so the button grabs the entry given.
			operateType = SNATCH_ORDER;
		}

		// When both extras are present, the location fix is already under way and operateType is
		// still 0, so the first fix loads the order whose id is set two lines below.
		if (orderAndLine != null) {
			driver_snatch_order_info_date_layout.setVisibility(View.GONE);
			setData();
			// For a COMMONLINE entry this holds a line id; a successful grab later replaces it
			// with the order id that the server returns.
			mOrderId = orderAndLine.getLineAndOrderId();
		}

		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.back_title_book_detail));
		this.mDriverOperateOrderBtn.setOnClickListener(this);
		this.mBackTitleLayout.setOnClickListener(this);
		this.mDriverCallPassenger.setOnClickListener(this);
		this.mDriverMsgPassenger.setOnClickListener(this);
		this.mPassengerCost.setOnClickListener(this);
		this.mCancelBtn.setOnClickListener(this);
		this.mCancelBtn.setText(getString(R.string.operate_title_cancel_order));

		mBaidumap = map.getMap();

		// mUiSettings is kept as a field, and the compass is turned on while the zoom buttons are
		// hidden.
		mUiSettings = mBaidumap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		map.showZoomControls(false);
		// Shows a name bubble for the start or end marker; onGetDrivingRouteResult later installs
		// the route overlay as the marker-click listener, so this one only handles clicks that
		// come before a route is drawn.
		mBaidumap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(final Marker marker) {

				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(R.drawable.popup);
				button.setTextSize(13f);
				button.setTextColor(getResources().getColor(R.color.black));

				// Markers are compared by identity with the two made in drivingRoute, which runs
				// only from setDataToMsg after mOrderBook is set, so mOrderBook is filled whenever
				// these match.
				if (marker == mMarkerA) {
					button.setText("起点:" + mOrderBook.getStartName());

					InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
						public void onInfoWindowClick() {
							LatLng ll = marker.getPosition();
							// Tapping the bubble moves the marker 0.005 degrees north and east,
							// for example latitude 31.230000 becomes 31.235000, and then closes
							// the bubble.
							LatLng llNew = new LatLng(ll.latitude + 0.005,
									ll.longitude + 0.005);
							marker.setPosition(llNew);
							mBaidumap.hideInfoWindow();
						}
					};

					LatLng ll = marker.getPosition();

					// -47 is the vertical offset that InfoWindow applies between the marker
					// position and the bubble.
					mInfoWindow = new InfoWindow(
							BitmapDescriptorFactory.fromView(button), ll, -47,
							listener);
					mBaidumap.showInfoWindow(mInfoWindow);

				} else if (marker == mMarkerB) {
					button.setText("终点:" + mOrderBook.getEndName());

					InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
						public void onInfoWindowClick() {
							LatLng ll = marker.getPosition();
							LatLng llNew = new LatLng(ll.latitude + 0.005,
									ll.longitude + 0.005);
							marker.setPosition(llNew);
							mBaidumap.hideInfoWindow();
						}
					};

					LatLng ll = marker.getPosition();
					mInfoWindow = new InfoWindow(
							BitmapDescriptorFactory.fromView(button), ll, -47,
							listener);
					mBaidumap.showInfoWindow(mInfoWindow);
				}
				return true;
			}
		});

		// Turns on the my-location layer that mBdLocationListener feeds with each fix.
		mBaidumap.setMyLocationEnabled(true);

		LocationClientOption option = new LocationClientOption();

		// 定位客户端只在开始定位后才存在
		if (mLocationClient != null) {
			// The client exists here only if startGetLocation ran above; in that case it gets a
			// default option and is started again.
			mLocationClient.setLocOption(option);
			mLocationClient.start();
		}

		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);

		// The navigation engine is set up only when external storage is mounted and the navigation
		// folder could be prepared.
		if (initDirs()) {
			initNavi();
		}

		btn_nav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				launchNavigatorViaPoints();

			}
		});

	}

	/**
	 * Stored coordinates are integers in millionths of a degree, so 31230416 becomes 31.230416.
	 * BNaviPoint takes longitude first. Reads mOrderBook, which only getOrderInfo's success sets.
	 */
	private void launchNavigatorViaPoints() {

		BNaviPoint startNaviPoint = new BNaviPoint(
				mOrderBook.getStartLon() / 1e6, mOrderBook.getStartLat() / 1e6,
				"", BNaviPoint.CoordinateType.BD09LL);
		BNaviPoint endNaviPoint = new BNaviPoint(mOrderBook.getEndLon() / 1e6,
				mOrderBook.getEndLat() / 1e6, "",
				BNaviPoint.CoordinateType.BD09LL);

		// The order of the list is the order of the route: pickup first, destination last.
		List<BNaviPoint> points = new ArrayList<BNaviPoint>();
		points.add(startNaviPoint);
		points.add(endNaviPoint);

		BaiduNaviManager.getInstance()
				.launchNavigator(this, points, 2, true, 1,
						new BaiduNaviManager.OnStartNavigationListener() {

							@Override
							public void onJumpToNavigator(Bundle configParams) {
								// The navigator supplies its configuration bundle, which is passed
								// unchanged to BNavigatorActivity.
								Intent intent = new Intent(
										DriverOrderDetail2Activity.this,
										BNavigatorActivity.class);
								intent.putExtras(configParams);
								startActivity(intent);
							}

							// Nothing happens when the navigator asks for a download.
							@Override
							public void onJumpToDownloader() {

							}
						});

	}

	/**
	 * Fills the screen from the server's mOrderBook; the route request and both markers come
	 * first, through drivingRoute.
	 */
	private void setDataToMsg() {
		drivingRoute(mOrderBook.getStartLat(), mOrderBook.getStartLon(),
				mOrderBook.getEndLat(), mOrderBook.getEndLon());

		this.mPassengerPhoto.displayWithUrl(Util.getInstance().getPhotoURL(
				mOrderBook.getPassengerId()), true, true);
		this.mPassengerName.setText(mOrderBook.getPassenger().getUsername());
		this.mPassengerScore.setIsIndicator(true);
		mPassengerScore.setRating(mOrderBook.getPassenger()
				.getStarAsPassenger());

		this.mStartAddress.setText(mOrderBook.getStartName());
		this.mEndAddress.setText(mOrderBook.getEndName());

		// getDepartureTime is a twelve-digit number in yyyyMMddHHmm form; it is parsed once and
		// formatted separately as day and as time.
		Date departure = TimeUtils.parse(String.valueOf(mOrderBook
				.getDepartureTime()), "yyyyMMddHHmm");
		this.mPassengerForDay.setText(TimeUtils.format(departure.getTime(),
				"yyyy.MM.dd"));
		this.mPassengerForTime.setText(TimeUtils.format(departure.getTime(),
				"HH:mm"));

		User user = util.getUser(this);
		// Journey is rounded to one decimal: 12.34 km gives 123.4, which rounds to 123, which
		// becomes 12.3.
		double distance = Math.round(mOrderBook.getJourney() * 10.0) / 10.0;
		long unitPrice = user.getCar().getCarType().getUnitPrice();
		// The price depends on the rounded distance and the unit price of the logged-in driver's
		// car type, not on a price from the order.
		long orderPrice = Util.calculateOrderPrice(distance, unitPrice);
		// The integer price is divided by 100 for display, so 2550 shows as 25.5.
		this.mPassengerCost.setText(orderPrice / 100f + "");
		this.mOrderDistance.setText("本条线路共计" + distance + "km");
		if (!TextUtils.isEmpty(mOrderBook.getNote())) {
			this.mPassengerNote.setText(mOrderBook.getNote());
		} else {
			this.mPassengerNote.setText(getString(R.string.order_detail_no_note));
		}

		// Tapping the note and the expanded message view toggles between the two.
		this.mPassengerNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPassengerNote.setVisibility(View.GONE);
				ll_show_message.setVisibility(View.VISIBLE);
			}
		});
		this.ll_show_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPassengerNote.setVisibility(View.VISIBLE);
				ll_show_message.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fills the screen from the OrderAndLine passed in, without a server call.
	 */
	private void setData() {
		this.mPassengerPhoto.displayWithUrl(Util.getInstance().getPhotoURL(
				orderAndLine.getUserId()), true, true);
		this.mPassengerName.setText(orderAndLine.getUserName());
		this.mPassengerScore.setIsIndicator(true);
		mPassengerScore.setRating(orderAndLine.getStarAsPassenger());

		this.mStartAddress.setText(orderAndLine.getStartName());
		this.mEndAddress.setText(orderAndLine.getEndName());

		// An ORDER carries a full yyyyMMddHHmm time and shows day and time. A COMMONLINE carries
		// only a time of day, so the day field is left untouched. Any other type shows no time.
		if (orderAndLine.getType().equals("ORDER")) {
			Date departure = TimeUtils.parse(String.valueOf(orderAndLine.getdTime()),
					"yyyyMMddHHmm");
			this.mPassengerForDay.setText(TimeUtils.format(departure.getTime(),
					"yyyy.MM.dd"));
			this.mPassengerForTime.setText(TimeUtils.format(departure.getTime(),
					"HH:mm"));
		} else if (orderAndLine.getType().equals("COMMONLINE")) {
			String timeStr = TimeUtils.numTime2Str(orderAndLine.getdTime());
			this.mPassengerForTime.setText(timeStr);
		}

		double distance = Math.round(orderAndLine.getJourney() * 10.0) / 10.0;
		// 获取用户信息
		if (util.isUserLoging(this)) {
			long unitPrice = util.getUser(this).getCar().getCarType()
					.getUnitPrice();
			long orderPrice = Util.calculateOrderPrice(distance, unitPrice);
			this.mPassengerCost.setText(orderPrice / 100f + "");
			this.mOrderDistance.setText("本条线路共计" + distance + "km");
		} else {

			Bundle bundle = new Bundle();
			bundle.putBoolean("isGrabOrder", true);
			util.go2ActivityWithBundle(this, LoginActivity.class, bundle);

			// finish only schedules closing, so the note below is still set.
			finish();
		}
		if (!TextUtils.isEmpty(orderAndLine.getNote())) {
			this.mPassengerNote.setText(orderAndLine.getNote());
		} else {
			this.mPassengerNote.setText(getString(R.string.order_detail_no_note));
		}
	}

	/**
	 * Routes all taps that use this listener: back, the action button, call, message, cancel and
	 * the price link.
	 */
	@Override
	public void onClick(View v) {

		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mDriverOperateOrderBtn) {
			if (util.isUserLoging(this)) {
				// A cancel dialog that was dismissed leaves operateType at DRIVER_CANCEL_ORDER;
				// pressing the main button puts back the action saved before cancel.
				if (operateType == DRIVER_CANCEL_ORDER) {
					operateType = operateTypeBeforeCancel;
				}
				// Grabbing goes straight to a location fix, while boarding and completing ask for
				// confirmation first and start the fix from showDialog's OK.
				if (operateType == SNATCH_ORDER) {
					// 抢单
					startGetLocation();
				} else if (operateType == COMFIRM_IN) {
					// 确定乘客上车
					showDialog("请在乘客上车后在点击确定乘客上车，否则，将会导致你无法正常收取乘客款项。",
							"确定乘客上车", "乘客还没上车");
				} else if (operateType == COMPLETE) {
					// 完成订单
					showDialog("请在乘客到达目的地后在点击用车完成，如果提前点击，将有可能被系统判定为刷单，谢谢！",
							"确定用车完成", "还没用车完成");

				}

			} else {
				// A user who is not logged in is offered login; the grab is not retried on return.
				util.showDialog(this,
						getString(R.string.driver_grab_order_detail_dialog_title),
						getString(R.string.driver_grab_order_detail_dialog_no),
						getString(R.string.driver_grab_order_detail_dialog_yes),
						new PcbConfirmDialog.OnOkOrCancelClickListener() {

							@Override
							public void onOkClick(int type) {

								if (type == PcbConfirmDialog.OK) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("isGrabOrder", true);
									util.go2ActivityWithBundle(
											DriverOrderDetail2Activity.this,
											LoginActivity.class, bundle);
								}
							}

						});
			}

		} else if (v == mDriverCallPassenger) {
			// The phone number of the OrderAndLine entry is preferred; the loaded order's
			// passenger number is the fallback.
			if (orderAndLine != null && orderAndLine.getTel() != null) {
				this.util.call(this, orderAndLine.getTel());
			} else if (mOrderBook != null
					&& mOrderBook.getPassenger().getTel() != null) {
				this.util.call(this, mOrderBook.getPassenger().getTel());
			}
		} else if (v == mCancelBtn) {
			// 取消订单
			if (operateType != DRIVER_CANCEL_ORDER) {
				// Saving only when not already cancelling keeps a second cancel tap from
				// overwriting the saved action with DRIVER_CANCEL_ORDER.
				operateTypeBeforeCancel = operateType;
			}
			operateType = DRIVER_CANCEL_ORDER;
			showDialog("是否取消订单？", "确认", "取消");

		} else if (v == mPassengerCost) {
			// The price text opens a bundled asset page titled with the jfxq string.
			Util.getInstance().go2StaticHtmlPage(this,
					"file:///android_asset/jfxq.html",
					getString(R.string.jfxq));
		} else if (v == mDriverMsgPassenger) {
			sendPrivateMsgToPassenger();
		}

	}

	/**
	 * 与乘客建立私聊
	 */
	private void sendPrivateMsgToPassenger() {
		// 打开私聊
		Bundle mBundle = new Bundle();
		// Uses mOrderBook, so the chat can only be opened after getOrderInfo has loaded the order.
		mBundle.putInt("toUserId", mOrderBook.getPassengerId());
		mBundle.putString("title", mOrderBook.getPassenger().getUsername());
		mBundle.putBoolean("isprivate", true);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	/**
	 * 获取订单详情
	 * 
	 * @param orderId
	 */
	private void getOrderInfo(int orderId) {
		Map<String, String> params = new HashMap<String, String>();
		// currPoints is "longitude,latitude" in millionths of a degree, with each cast truncating.
		// For example 121.4737012 and 31.2304161 give "121473701,31230416", which
		// DESUtil.encryptPoint then encrypts.
		if (location != null) {
			String currPoints = null;
			try {
				currPoints = DESUtil.encryptPoint((int) (location
						.getLongitude() * 1E06)
						+ ","
						+ (int) (location.getLatitude() * 1E06));
			} catch (Exception e) {
				// If encryption throws, currPoints stays null and is still put into the
				// parameters.
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}
		HttpsClient
				.getClient()
				.postJson(
						"/logged/order/getOrderByOrderId.do?orderId=" + orderId,
						params,
						new ObjectResponseHandler<OrderBookContent>(this,
								OrderBookContent.class) {

							@Override
							public void onSuccess(OrderBookContent t) {
								// setButtonState runs before setDataToMsg; both read mOrderBook,
								// so it must be assigned first.
								mOrderBook = t.getData();
								// 根据接口返回的状态设置按钮
								setButtonState(mOrderBook.getState());
								// 把订单数据显示到界面上
								setDataToMsg();

								// An order already assigned to another driver overrides whatever
								// setButtonState chose and locks the button.
								Integer driverId = mOrderBook.getDriverId();
								if (driverId != null
										&& driverId.intValue() != util
												.getUser(
														DriverOrderDetail2Activity.this)
												.getUserId()) {
									mDriverOperateOrderBtn
											.setText("订单已经被其他司机抢了");
									mDriverOperateOrderBtn.setEnabled(false);
								}
							}

							@Override
							public void onError(BaseContentInfo error) {
								// If the order cannot be loaded, the screen is closed because
								// there is nothing to show.
								Util.showToast(DriverOrderDetail2Activity.this,
										error.getErrorMsg());
								finish();
							}

							@Override
							public void onFailure(String msg) {
								Util.showToast(DriverOrderDetail2Activity.this, msg);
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
	 * 弹出对话框
	 * 
	 * @param msg
	 * @param okBtn
	 * @param cancelBtn
	 */
	protected void showDialog(String msg, String okBtn, String cancelBtn) {
		// Shared by the boarding, completing and cancelling confirmations; it does not change
		// operateType itself.
		util.showDialog(this, msg, okBtn, cancelBtn,
				new PcbConfirmDialog.OnOkOrCancelClickListener() {

					@Override
					public void onOkClick(int type) {
						// OK is the confirm choice. Confirming starts a new location fix, and
						// the fix then dispatches on operateType.
						if (type == PcbConfirmDialog.OK) {
							startGetLocation();
						}
					}
				});
	}

	/**
	 * 订单操作（确定乘客上车，完成，取消订单）
	 * 
	 * @param type
	 *            代表操作的状态
	 * @param url
	 *            代表要执行的url
	 */
	protected void operateBook(final int type, String url) {
		// Sends one order action to url, with the order id from mOrderId and the latest fix when
		// there is one.
		Map<String, String> params = new HashMap<String, String>();

		if (location != null) {
			String currPoints = null;
			try {
				currPoints = DESUtil.encryptPoint((int) (location
						.getLongitude() * 1E06)
						+ ","
						+ (int) (location.getLatitude() * 1E06));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}

		params.put("orderId", String.valueOf(mOrderId));
		HttpsClient.getClient().postJson(url, params,
				new ObjectResponseHandler<BaseContentInfo>(this,
						BaseContentInfo.class) {

					@Override
					public void onStart() {
						super.onStart();
						String loadingMsg = "";
						// Completion has no loading text, so the progress dialog shows an empty
						// message.
						if (type == DRIVER_CANCEL_ORDER) {
							loadingMsg = getString(R.string.order_cancel_ing);
						} else if (type == COMFIRM_IN) {
							loadingMsg = getString(R.string.comfirm_order_in);
						}
						showProgress(loadingMsg);
					}

					@Override
					public void onSuccess(BaseContentInfo t) {
						if (type == DRIVER_CANCEL_ORDER) {
							// 取消订单成功
							setBtnText(R.string.has_been_cancel, false);
							mCancelBtn.setVisibility(View.GONE);

						} else if (type == COMFIRM_IN) {
							// A confirmed boarding turns the button into the completion step, and
							// the next press goes through the completion dialog.
							setBtnText(R.string.order_operate_complete, true);
							operateType = COMPLETE;
						} else if (type == COMPLETE) {
							// 完成订单后，给乘客评价
							Bundle b = new Bundle();
							b.putInt("orderId", mOrderId);
							// Rating the passenger follows completion; this screen stays open
							// beneath it.
							util.go2ActivityWithBundle(
									DriverOrderDetail2Activity.this,
									DriverForPassengerScoreActivity.class, b);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dissmissProgress();
					}

					// A failure or server error only shows a toast and leaves operateType as it
					// was, so pressing the button again retries the same action.
					@Override
					public void onFailure(String msg) {
						Util.showToast(DriverOrderDetail2Activity.this, msg);
					}

					@Override
					public void onError(BaseContentInfo error) {
						Util.showToast(DriverOrderDetail2Activity.this,
								error.getErrorMsg());

					}
				});
	}

	/**
	 * 设置按钮显示的信息和是否可以点击
	 * 
	 * @param textId
	 * @param isCanPressed
	 */
	private void setBtnText(int textId, boolean isCanPressed) {
		// Changes clickable but not enabled, so the button looks active even when it ignores
		// presses.
		mDriverOperateOrderBtn.setText(getString(textId));
		mDriverOperateOrderBtn.setClickable(isCanPressed);

	}

	/**
	 * 发送给乘客司机信息，进入等待付款阶段
	 */
	private void sendToPassengerInfo() {
		// Grabs the order or common line for this driver, passing the latest fix when there is
		// one.
		Map<String, String> params = new HashMap<String, String>();

		if (location != null) {
			String currPoints = null;
			try {
				currPoints = DESUtil.encryptPoint((int) (location
						.getLongitude() * 1E06)
						+ ","
						+ (int) (location.getLatitude() * 1E06));
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("currPoints", currPoints);
		}

		// A loaded order always sends orderId. Otherwise an ORDER entry sends orderId and a
		// COMMONLINE entry sends lineId; any other type sends neither.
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

		HttpsClient
				.getClient()
				.postJson(
						"/logged/order/acceptOrder.do",
						params,
						new ObjectResponseHandler<BaseStringContentInfo>(this,
								BaseStringContentInfo.class) {

							@Override
							public void onSuccess(BaseStringContentInfo t) {
								if (t != null) {
									// 抢单成功
									mCancelBtn.setVisibility(View.VISIBLE);
									ll_contact.setVisibility(View.VISIBLE);

									// The server returns the resulting order id as a string, and
									// later actions use it. Integer.parseInt throws if it is not a
									// decimal integer.
									mOrderId = Integer.parseInt(t.getData());

									// 通知首页该订单已经被抢
									isGrab = true;
									// Other screens listening for driver_grab learn the order was
									// taken.
									Intent intent = new Intent();
									intent.putExtra("isGrab", isGrab);
									intent.setAction("pcb.com.broadcast.action.driver_grab");
									LocalBroadcastManager.getInstance(
											DriverOrderDetail2Activity.this)
											.sendBroadcast(intent);

									// 抢单成功后等待乘客付款
									mDriverOperateOrderBtn
											.setText("等待乘客付款");
									// After a grab, the driver waits for payment; a later reload
									// with state PAID turns the button into the boarding step.
									mDriverOperateOrderBtn.setEnabled(false);

									Util.showToast(
											DriverOrderDetail2Activity.this,
											"抢单成功");

								}
							}

							@Override
							public void onError(BaseContentInfo error) {
								// 订单已被其他司机抢走时禁用按钮
								if (error.getErrorType().equals(
										"ORDER_BE_ACCEPTED")) {

									// ORDER_BE_ACCEPTED means another driver won the order, so the
									// button is locked; every error still shows the server's
									// message.
									mDriverOperateOrderBtn.setText("订单已经被其他司机抢了");
									mDriverOperateOrderBtn.setEnabled(false);
								}
								Util.showToast(DriverOrderDetail2Activity.this,
										error.getErrorMsg());

							}

							@Override
							public void onFailure(String msg) {
								Util.showToast(DriverOrderDetail2Activity.this, msg);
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
						});
	}

	/**
	 * 根据传递过来的值来设置按钮状态
	 */
	private void setButtonState(String state) {
		// 设置按钮状态和类型
		if (mOrderBook.getPassengerId() == util.getUser(this).getUserId()) {
			// When the logged-in user is this order's passenger, only waiting is shown and no
			// driver action is offered.
			mDriverOperateOrderBtn.setText("等待司机抢单");
			mDriverOperateOrderBtn.setEnabled(false);
			mCancelBtn.setVisibility(View.VISIBLE);
		} else {

			// Maps the server state to the button. CANCEL and WAIT_PAYMENT lock it, PAID leads to
			// boarding, ONBOARD or COMPLETE lead to completion, and NEW allows grabbing. Any other
			// state leaves the button as it was.
			if (state.equals("CANCEL")) {
				mDriverOperateOrderBtn.setText("已取消");
				mDriverOperateOrderBtn.setEnabled(false);
			} else if (state.equals("WAIT_PAYMENT")) {
				mDriverOperateOrderBtn.setText("等待乘客付款");
				mDriverOperateOrderBtn.setEnabled(false);
				// 开启按钮，是电话和留言可用
				ll_contact.setVisibility(View.VISIBLE);
				// 是取消按钮可以使用
				mCancelBtn.setVisibility(View.VISIBLE);
			} else if (state.equals("PAID")) {
				mDriverOperateOrderBtn.setText("确认乘客上车");
				mDriverOperateOrderBtn.setEnabled(true);
				// 开启按钮，是电话和留言可用
				ll_contact.setVisibility(View.VISIBLE);
				// 是取消按钮可以使用
				operateType = COMFIRM_IN;
				mCancelBtn.setVisibility(View.VISIBLE);
			} else if (state.equals("COMPLETE") || state.equals("ONBOARD")) {
				// 准备联系乘客
				// 上车确认，开启按钮，是电话和留言可用
				ll_contact.setVisibility(View.VISIBLE);
				// 到达目的地，完成订单
				mDriverOperateOrderBtn.setText("用车完成");
				mDriverOperateOrderBtn.setEnabled(true);
				// 是取消按钮不可用
				mCancelBtn.setVisibility(View.GONE);
				operateType = COMPLETE;

			} else if (state.equals("NEW")) {
				// operateType is not set here because the first fix already set it to SNATCH_ORDER
				// before loading.
				mDriverOperateOrderBtn.setText("立即抢单");
				mDriverOperateOrderBtn.setEnabled(true);
			}

		}

	}

	/**
	 * The start and end markers from drivingRoute, matched by identity in the marker-click
	 * listener.
	 */
	private Marker mMarkerA;
	private Marker mMarkerB;
	private UiSettings mUiSettings;

	/**
	 * 定位等待对话框
	 */
	public ProgressDialog myDialog = null;

	/**
	 * 开始定位
	 */
	private void startGetLocation() {
		// The non-cancelable progress dialog also marks a fix as pending, which onRestart checks.
		myDialog = ProgressDialog.show(this, "", "请稍候", true);
		if (mLocationClient != null) {
			// Any earlier client is stopped before a new one replaces it, so only the newest
			// client reports to the listener.
			mLocationClient.stop();
		}
		mLocationClient = Util
				.getInstance()
				.getLocationClient(this, mBdLocationListener,
						LocationClientOption.LocationMode.Battery_Saving);

		/** 开启定位 **/
		mLocationClient.start();

	}

	/**
	 * 定位类
	 */
	private LocationClient mLocationClient;

	/**
	 * Each fix runs exactly one action chosen by operateType, then updates the my-location layer
	 * on the map.
	 */
	private BDLocationListener mBdLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			// The dialog is closed whether or not the fix succeeded.
			if (myDialog != null)
				myDialog.dismiss();
			if (bdLocation != null) {
				if (mLocationClient != null) {
					// Stopping after the first fix keeps one press from sending the same request
					// twice.
					mLocationClient.stop();
				}
				location = bdLocation;

				if (operateType == COMPLETE) {
					// 完成
					operateBook(COMPLETE, "/logged/order/complete.do?");

				} else if (operateType == DRIVER_CANCEL_ORDER) {
					// 取消订单
					operateBook(DRIVER_CANCEL_ORDER,
							"/logged/order/cancelOrder.do?");
				} else if (operateType == COMFIRM_IN) {
					// 确定乘客上车
					operateBook(COMFIRM_IN, "/logged/order/confirmOnboard.do?");
				} else if (operateType == SNATCH_ORDER) {
					// 抢单
					sendToPassengerInfo();

				} else if (operateType == 0) {
					// 首次定位后获取订单详情
					operateType = SNATCH_ORDER;
					getOrderInfo(mOrderId);
				}

				// Direction is fixed at 100 degrees; only accuracy and position come from the fix.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaidumap.setMyLocationData(locData);

			} else {
				// A null fix leaves operateType unchanged, so the user can press again to retry
				// the same action.
				Util.showToast(DriverOrderDetail2Activity.this, "定位失败，请重试");
			}
		}

	};

	@Override
	public void onStop() {
		super.onStop();

		// Location updates stop while the screen is not visible; onRestart resumes them only if a
		// fix was pending.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A fix still awaited when the screen stopped is asked for again.
		if (myDialog != null && myDialog.isShowing()) {
			// myDialog is set only in startGetLocation, which always creates mLocationClient, so a
			// client exists here.
			mLocationClient.start();
		}
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// Any result other than NO_ERROR, including a null result, ends here with a toast.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// The overlay becomes the marker-click listener, replacing the name-bubble listener
			// set in initData.
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
			mBaidumap.setOnMarkerClickListener(overlay);
			// Only the first route line found is drawn, and the map zooms to fit it.
			overlay.setData(result.getRouteLines().get(0));// 设置一条驾车路线方案
			overlay.addToMap();
			overlay.zoomToSpan();
		}

	}

	/**
	 * Only driving routes are requested, so transit and walking results are ignored.
	 */
	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {

	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult arg0) {

	}

	@Override
	protected void onPause() {
		// The map view must follow the activity lifecycle.
		map.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		map.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the route search and the receiver registered in onCreate before the map view is
		// destroyed.
		mSearch.destroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);

		map.onDestroy();
		super.onDestroy();
	}

	/**
	 * Uses the same drawable for the overlay's start and end icons; the A and B markers added in
	 * drivingRoute stay on the map.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.touming);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.touming);
		}
	}

	/**
	 * Inputs are in millionths of a degree. The route search is asynchronous, while the two
	 * markers are added at once.
	 */
	private void drivingRoute(int startLat, int startLon, int endLat, int endLon) {
		LatLng start = new LatLng(startLat / 1E6, startLon / 1E6);
		LatLng end = new LatLng(endLat / 1E6, endLon / 1E6);

		PlanNode stNode;
		PlanNode enNode;
		stNode = PlanNode.withLocation(start);
		enNode = PlanNode.withLocation(end);
		// The answer arrives in onGetDrivingRouteResult.
		mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(
				enNode));

		// 构建Marker图标
		OverlayOptions ooA = new MarkerOptions().position(start)
				.icon(bdA).zIndex(9).draggable(true);
		// 在地图上添加Marker，并显示
		mMarkerA = (Marker) (mBaidumap.addOverlay(ooA));

		// 构建Marker图标
		OverlayOptions ooB = new MarkerOptions().position(end).icon(bdB)
				.zIndex(5);
		// 在地图上添加Marker，并显示
		mMarkerB = (Marker) mBaidumap.addOverlay(ooB);

	}

	/**
	 * Returns false only when storage is not mounted or mkdir throws; otherwise it returns true.
	 */
	private boolean initDirs() {
		boolean mIsSuccess = false;
		mSDCardPath = getSdcardDir();
		if (mSDCardPath == null) {
			return mIsSuccess;
		}
		File f = new File(mSDCardPath, APP_FOLDER_NAME);
		if (!f.exists()) {
			try {
				f.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
				return mIsSuccess;
			}
		}
		mIsSuccess = true;
		return mIsSuccess;
	}

	/**
	 * Returns null unless external storage is mounted.
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	private void initNavi() {
		// The engine is given the storage root, not the APP_FOLDER_NAME folder made by initDirs.
		BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
				mNaviEngineInitListener, new LBSAuthManagerListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						// Any non-zero auth status is shown in a long toast with the SDK's
						// message.
						if (0 != status) {
							Toast.makeText(DriverOrderDetail2Activity.this,
									"key校验失败, " + msg, Toast.LENGTH_LONG).show();
						}

					}
				});
	}

	/**
	 * The callbacks do nothing, so the activity does not track whether engine setup succeeded.
	 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {

		@Override
		public void engineInitSuccess() {

		}

		@Override
		public void engineInitStart() {

		}

		@Override
		public void engineInitFail() {
		}
	};

	/**
	 * Icons for the start (A) and end (B) markers, loaded when the activity object is constructed.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_marka);
	BitmapDescriptor bdB = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_markb);

	String authinfo = null;

	/**
	 * Starts navigation from the order's pickup point to its destination; the listener is set in
	 * initData.
	 */
	@ViewInject(id = R.id.btn_nav)
	private ImageButton btn_nav;

	/**
	 * 消息弹窗
	 */
	private InfoWindow mInfoWindow;

}
