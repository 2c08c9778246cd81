/*
 * Collects a ride booking (start and end points, departure time, a note for the driver) in one
 * OrderBook and posts it to the server. init fills the order from the launching Intent or from
 * values saved in SharedPreferences, sets a default departure time and starts a driving-route
 * search. Each route result stores the route distance and redraws the distance and price range.
 * Picking an address, swapping the two ends or choosing a time rewrites the same OrderBook, and
 * address changes plan the route again. The confirm button checks the form, then getParamters
 * builds the request from the OrderBook and the note.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.teltedor.entity.Address;
import com.teltedor.entity.BaseContentInfo;
import com.teltedor.entity.BaseStringContentInfo;
import com.teltedor.entity.OrderBook;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.DESUtil;
import com.teltedor.util.HttpsClient;
import com.teltedor.util.ObjectResponseHandler;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.util.ValidateTool;
import com.teltedor.widget.DateTimePickerDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 首页 - 发布订单详情
 * 
 */
@Contextview(R.layout.publish_order_info_activity)
public class PublishOrderInfoActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	@ViewInject(id = R.id.common_title_operater)
	private TextView mOperateTitle;
	@ViewInject(id = R.id.home_and_work_change_position_img)
	private ImageView mChangePositionImageView;
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.home_search_work_start)
	private TextView mStartAddressTextview;

	@ViewInject(id = R.id.home_search_work_end)
	private TextView mEndAddressTextview;

	@ViewInject(id = R.id.home_and_work_change_position_layout)
	private LinearLayout mChangePositionLayout;

	@ViewInject(id = R.id.publish_order_info_date_layout)
	private LinearLayout mChoiceDateLayout;
	@ViewInject(id = R.id.publish_order_info_tv_start_day)
	private TextView mChoiceDayTextView;
	@ViewInject(id = R.id.publish_order_info_tv_start_time)
	private TextView mChoiceTimeTextView;
	@ViewInject(id = R.id.publish_order_info_money_region)
	private TextView mMoneyRegionTextView;
	@ViewInject(id = R.id.publish_order_info_distance)
	private TextView mDistanceTextView;

	@ViewInject(id = R.id.publish_order_info_tell_driver_message_et)
	private EditText mTellDriverMessageEditText;
	@ViewInject(id = R.id.publish_order_info_btn_confirm_order)
	private Button mConfirmOrderBtn;

	private DateTimePickerDialog departureTimeDialog;

	/**
	 * Starts as an empty order so that init can fill it from saved values when the Intent carries
	 * no OrderBook; it is replaced outright when one is passed in.
	 */
	private OrderBook mOrderBook = new OrderBook();

	/**
	 * Created in init and released in onDestroy; every route search goes through this one instance
	 * and reports to listener.
	 */
	private RoutePlanSearch mSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views must be injected before init, which reads and sets the annotated fields.
		ViewInjectUtil.inject(this);
		init();
	}

	OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult walkingResult) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult transitResult) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Util.showToast(PublishOrderInfoActivity.this, "抱歉，未找到结果！");
			} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {

				// Takes the first route line the search returns; its distance becomes the order's
				// journey, which later feeds both the price text and the journey request
				// parameter.
				DrivingRouteLine line = result.getRouteLines().get(0);

				mOrderBook.setJourney(line.getDistance());
				operateDistance();
			}
		}
	};

	/**
	 * Turns the stored journey into kilometres with one decimal and a price range. Example:
	 * journey 12345 gives 123.45, rounded to 123, then 12.3 km; d = 12 gives "18.0 - 30.0". Once d
	 * * 1.5 exceeds 300 (d above 200, e.g. 250 km) only "300" is shown.
	 */
	private void operateDistance() {
		DecimalFormat df = new DecimalFormat("0.0");

		double dis = Math.round(mOrderBook.getJourney() / 100.0) / 10.0;
		String priceResult = "";

		double d = Math.round(dis);
		if (d * 1.5 > 300) {
			priceResult = "300";
		} else {
			priceResult = df.format(d * 1.5) + " - " + df.format(d * 2.5);
		}

		mMoneyRegionTextView.setText(priceResult);
		mDistanceTextView.setText("路程共计" + dis + "公里");
	}

	/**
	 * 初始化界面
	 */
	private void init() {

		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(listener);

		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.back_title_at_once));
		mOperateTitle.setVisibility(View.VISIBLE);
		mOperateTitle.setText(getString(R.string.jfxq));

		// An OrderBook passed in by the caller is used as is; any other extra, or none, falls back
		// to the last addresses stored by onActivityResult.
		Serializable ob = getIntent().getSerializableExtra("orderBook");

		if (ob instanceof OrderBook) {
			mOrderBook = (OrderBook) ob;
		} else {
			mOrderBook.setStartCityId(util.getSPInt(this, "startCityId"));
			mOrderBook.setEndCityId(util.getSPInt(this, "endCityId"));
			mOrderBook.setStartName(util.getSPString(this, "startName"));
			mOrderBook.setEndName(util.getSPString(this, "endName"));
			mOrderBook.setStartLat(util.getSPInt(this, "startLat"));
			mOrderBook.setStartLon(util.getSPInt(this, "startLon"));
			mOrderBook.setEndLat(util.getSPInt(this, "endLat"));
			mOrderBook.setEndLon(util.getSPInt(this, "endLon"));

			// Plans a route from the restored points; routePlan does nothing unless both names are
			// set.
			routePlan();
		}

		String startName = mOrderBook.getStartName();
		String endName = mOrderBook.getEndName();

		mStartAddressTextview.setText(startName == null ? "" : startName);
		mEndAddressTextview.setText(endName == null ? "" : endName);

		if (mOrderBook.getJourney() > 0) {
			routePlan();
		}

		// The default departure is ten minutes from now with the minute floored to a multiple of
		// five, e.g. 9:03 becomes 9:13 and then "09:10". Only the local m is floored; cal keeps
		// the unrounded minute.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 10);
		
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);

		// 每隔5分钟显示
		m = m / 5 * 5;

		mChoiceTimeTextView.setText((h < 10 ? "0" + h : h) + ":"
				+ (m < 10 ? "0" + m : m));

		// The label reads "(明天)" only when adding ten minutes moved the calendar past midnight,
		// otherwise "(今天)".
		mChoiceDayTextView.setText(cal.get(Calendar.DATE) == Calendar
				.getInstance().get(Calendar.DATE) ? "(今天)" : "(明天)");

		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		// Departure time is stored as a zero-padded year, month, day, hour, minute number (12
		// digits), the same yyyyMMddHHmm layout the time dialog writes.
		mOrderBook.setDepartureTime(Long.parseLong(cal.get(Calendar.YEAR) + ""
				+ (month < 10 ? "0" + month : month)
				+ (day < 10 ? "0" + day : day) + (h < 10 ? "0" + h : h)
				+ (m < 10 ? "0" + m : m)));

		mMoneyRegionTextView.setText(getString(R.string.pick_details_money));
		mDistanceTextView.setText("");
		mTellDriverMessageEditText
				.setHint(getString(R.string.my_info_details_tell_to_driver_hint));

		mChoiceDateLayout.setOnClickListener(this);
		mStartAddressTextview.setOnClickListener(this);
		mEndAddressTextview.setOnClickListener(this);
		mOperateTitle.setOnClickListener(this);
		mChangePositionImageView.setOnClickListener(this);
		mBackTitleLayout.setOnClickListener(this);
		mConfirmOrderBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing the view with the injected fields.
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mStartAddressTextview) {
			// Type 0 asks the search screen for the start point and 1 for the end point; both use
			// request code 204, and onActivityResult tells them apart by result code instead.
			choiceAddrWithSearch(0, 204);
		} else if (v == mEndAddressTextview) {
			choiceAddrWithSearch(1, 204);
		} else if (v == mChangePositionImageView) {
			changePosition();
		} else if (v == mChoiceDateLayout) {
			showDialog();
		} else if (v == mTellDriverMessageEditText) {
			Util.getInstance().setEditTextPoint2End(mTellDriverMessageEditText);
		} else if (v == mConfirmOrderBtn) {
			if (validateData()) {
				publishOrderInfo();
			}
		}else if (v == mOperateTitle) {
    		Util.getInstance().go2StaticHtmlPage(PublishOrderInfoActivity.this, "file:///android_asset/jfxq.html", getString(R.string.jfxq));
		}
	}

	/**
	 * Swaps every start field with its end field (name, latitude, longitude, city id), refreshes
	 * both labels and searches the route again. The stored journey stays as it was until the new
	 * search result arrives.
	 */
	private void changePosition() {
		String startName = mOrderBook.getStartName();
		mOrderBook.setStartName(mOrderBook.getEndName());
		mOrderBook.setEndName(startName);

		int slat = mOrderBook.getStartLat();
		int slon = mOrderBook.getStartLon();
		int sid = mOrderBook.getStartCityId();

		mOrderBook.setStartLat(mOrderBook.getEndLat());
		mOrderBook.setStartLon(mOrderBook.getEndLon());
		mOrderBook.setEndLat(slat);
		mOrderBook.setEndLon(slon);
		mOrderBook.setStartCityId(mOrderBook.getEndCityId());
		mOrderBook.setEndCityId(sid);

		String newStartName = mOrderBook.getStartName();
		String newEndName = mOrderBook.getEndName();

		mStartAddressTextview.setText(newStartName == null ? "" : newStartName);
		mEndAddressTextview.setText(newEndName == null ? "" : newEndName);
		
		routePlan();
	}

	/**
	 * 选择计划出发时间
	 */
	public void showDialog() {
		// The dialog and its listener are created once and reused on later clicks.
		if (departureTimeDialog == null) {
			departureTimeDialog = new DateTimePickerDialog(
					PublishOrderInfoActivity.this);
			departureTimeDialog
					.setOnSelectListener(new DateTimePickerDialog.OnSelectListener() {
						@Override
						public void onSelect(Calendar time) {
							// The chosen time replaces the departure time in yyyyMMddHHmm form and
							// is shown as HH:mm.
							String str = TimeUtils.format(
									time.getTimeInMillis(), "yyyyMMddHHmm");
							mOrderBook.setDepartureTime(Long.parseLong(str));
							mChoiceTimeTextView.setText(TimeUtils.format(
									time.getTimeInMillis(), "HH:mm"));

							int d = time.get(Calendar.DATE);
							int nd = Calendar.getInstance().get(Calendar.DATE);

							// Only the day of month is compared with today, so any other day is
							// labelled "(明天)".
							mChoiceDayTextView.setText(d == nd ? "(今天)" : "(明天)");
						}
					});
		}
		departureTimeDialog.show();
	}

	/**
	 * 发布乘客叫车信息
	 */
	private void publishOrderInfo() {

		// Sends the fields built by getParamters as JSON; the handler shows progress in onStart
		// and hides it in onFinish.
		HttpsClient.getClient().postJson("/logged/order/bookDriver.do",
				getParamters(),
				new ObjectResponseHandler<BaseStringContentInfo>(
						PublishOrderInfoActivity.this, BaseStringContentInfo.class) {

					@Override
					public void onStart() {
						super.onStart();

						PublishOrderInfoActivity.this
								.showProgress(PublishOrderInfoActivity.this
										.getString(R.string.publish_ing));
					}

					@Override
					public void onSuccess(BaseStringContentInfo success) {
						// The server's data string is passed on as orderId to the waiting screen.
						Intent mIntent = new Intent(
								PublishOrderInfoActivity.this,
								PassengerBookWaitingActivity.class);
						mIntent.putExtra("orderId", success.getData());
						PublishOrderInfoActivity.this.startActivity(mIntent);
					}

					@Override
					public void onFinish() {
						super.onFinish();

						PublishOrderInfoActivity.this.dissmissProgress();
					}

					@Override
					public void onFailure(String msg) {
						Util.showToast(PublishOrderInfoActivity.this, msg);
					}

					@Override
					public void onError(BaseContentInfo error) {
						Util.showToast(PublishOrderInfoActivity.this,
								error.getErrorMsg());
					}
				});
	}

	/**
	 * 校验数据
	 */
	private boolean validateData() {
		// Stays false unless every check below passes; each failing check shows its own toast and
		// stops the chain.
		boolean flag = false;

		String start = mStartAddressTextview.getText().toString();
		// A label still showing the search hint counts as no start point chosen.
		if (TextUtils.isEmpty(start)
				|| start.equals(getString(R.string.search_start_point_hint))) {
			Util.showToast(PublishOrderInfoActivity.this,
					getString(R.string.start_is_null));
		} else {
			String end = mEndAddressTextview.getText().toString();

			if (TextUtils.isEmpty(end)
					|| end.equals(getString(R.string.search_end_point_hint))) {
				Util.showToast(PublishOrderInfoActivity.this,
						getString(R.string.end_is_null));
			} else {
				// Start and end are compared by displayed name, not by coordinates.
				if (start.equals(end)) {
					Util.showToast(PublishOrderInfoActivity.this,
							getString(R.string.start_end_can_not_same));
				} else {
					String mStartTime = mChoiceTimeTextView.getText()
							.toString();
					if (TextUtils.isEmpty(mStartTime)) {
						Util.showToast(PublishOrderInfoActivity.this,
								"请问您什么时候出发呢!");
					} else {
						String noteString = mTellDriverMessageEditText
								.getText().toString();
						// The driver note must pass ValidateTool.isInputLegitimate before the
						// order can be sent.
						if (!ValidateTool.isInputLegitimate(noteString)) {
							Util.showToast(PublishOrderInfoActivity.this,
									getString(R.string.input_type_limit));
						} else {
							flag = true;
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 搜索地址，类型 0 为上车地点，1 为下车地点
	 */
	private void choiceAddrWithSearch(int type, int requestCode) {
		Intent intentWork = new Intent(this, PoiSearchActivity.class);
		intentWork.putExtra("addr", type);
		startActivityForResult(intentWork, requestCode);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// The search instance is released before the base class tears the activity down.
		mSearch.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a returned Address is used; results without one leave the order unchanged.
		if (data != null && data.getExtras() != null) {
			Serializable addrS = data.getSerializableExtra("address");
			if (addrS instanceof Address) {
				Address addr = (Address) addrS;
				// Result code 205 fills the start point and 206 the end point; each is also saved
				// to SharedPreferences under the keys init reads when no OrderBook is passed in.
				if (resultCode == 205) {
					mOrderBook.setStartCityId(addr.getCityId());
					mOrderBook.setStartLat(addr.getLat());
					mOrderBook.setStartLon(addr.getLng());
					String startName = addr.getName();
					mOrderBook.setStartName(startName);
					mStartAddressTextview.setText(startName);

					util.putSPString(PublishOrderInfoActivity.this,
							"startName", mOrderBook.getStartName());
					util.putSPInt(PublishOrderInfoActivity.this, "startLat",
							mOrderBook.getStartLat());
					util.putSPInt(PublishOrderInfoActivity.this, "startLon",
							mOrderBook.getStartLon());
					util.putSPInt(PublishOrderInfoActivity.this, "startCityId",
							mOrderBook.getStartCityId());
				} else if (resultCode == 206) {
					mOrderBook.setEndCityId(addr.getCityId());
					mOrderBook.setEndLat(addr.getLat());
					mOrderBook.setEndLon(addr.getLng());
					String endName = addr.getName();
					mOrderBook.setEndName(endName);
					mEndAddressTextview.setText(endName);

					util.putSPString(PublishOrderInfoActivity.this, "endName",
							mOrderBook.getEndName());
					util.putSPInt(PublishOrderInfoActivity.this, "endLat",
							mOrderBook.getEndLat());
					util.putSPInt(PublishOrderInfoActivity.this, "endLon",
							mOrderBook.getEndLon());
					util.putSPInt(PublishOrderInfoActivity.this, "endCityId",
							mOrderBook.getEndCityId());
				}

				// Runs for any returned Address, whatever the result code; routePlan itself needs
				// both names to be set.
				routePlan();
			}
		}
	}

	private Map<String, String> getParamters() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("departureTime", mOrderBook.getDepartureTime() + "");
		// Same metres-to-kilometres rounding as operateDistance, so 12345 is sent as "12.3".
		double d = Math.round(mOrderBook.getJourney() / 100.0) / 10.0;
		params.put("journey", d + "");
		String note = mTellDriverMessageEditText.getText().toString();
		params.put("note", note);
		if (mOrderBook.getStartName() != null) {
			params.put("startName", mOrderBook.getStartName());
			params.put("startCityId", mOrderBook.getStartCityId() + "");

			// Points are sent as an encrypted "lon,lat" string of the scaled integers; if
			// encryption throws, the key is still put with a null value.
			String startPoints = null;
			try {
				startPoints = DESUtil.encryptPoint(mOrderBook.getStartLon()
						+ "," + mOrderBook.getStartLat());
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("startPoints", startPoints);
		}
		// An end with no name sends no end keys at all.
		if (mOrderBook.getEndName() != null) {
			params.put("endName", mOrderBook.getEndName());
			params.put("endCityId", mOrderBook.getEndCityId() + "");

			String endPoints = null;
			try {
				endPoints = DESUtil.encryptPoint(mOrderBook.getEndLon() + ","
						+ mOrderBook.getEndLat());
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("endPoints", endPoints);
		}
		return params;
	}

	/**
	 * 发起检索
	 */
	private void routePlan() {
		// Both names must be set, since a missing end would leave the search without a
		// destination.
		if (mOrderBook.getStartName() != null
				&& mOrderBook.getEndName() != null) {
			DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
			// Asks for the distance-first driving policy, so the journey reflects a short route.
			drivingRoutePlanOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
			// Coordinates are held as integers scaled by one million, so 39915000 becomes 39.915
			// degrees; LatLng takes latitude first, unlike the "lon,lat" string in getParamters.
			drivingRoutePlanOption.from(PlanNode.withLocation(new LatLng(
					mOrderBook.getStartLat() / 1e6, mOrderBook.getStartLon()
							/ 1e6)));
			drivingRoutePlanOption.to(PlanNode.withLocation(new LatLng(
					mOrderBook.getEndLat() / 1e6, mOrderBook.getEndLon() / 1e6)));
			mSearch.drivingSearch(drivingRoutePlanOption);
		}
	}
}
