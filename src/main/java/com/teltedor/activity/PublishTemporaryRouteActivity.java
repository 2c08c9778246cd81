/*
 * Lets the user publish a temporary route made of a destination and a departure time. onCreate
 * injects the views, starts a one-shot location request and sets a default departure about ten
 * minutes ahead. A place search started for a result fills the destination fields of the shared
 * TempLine. The location listener stores the first fix in the location field. publishImmediately
 * then encrypts the current and destination points, sends them with the name, city and time, and
 * on success leads the user to CarSharingActivity.
 */
package com.teltedor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.Address;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.TempLine;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.DESUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.DateTimePickerDialog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@Contextview(R.layout.publish_temporary_route)
public class PublishTemporaryRouteActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	@ViewInject(id = R.id.common_back_title)
	private TextView mBackTitle;
	@ViewInject(id = R.id.publish_route_address)
	private TextView mPublishAddress;
	@ViewInject(id = R.id.publish_route_btn)
	private TextView mPublishBtn;
	@ViewInject(id = R.id.publish_order_info_date_layout)
	private LinearLayout mChoiceDateLayout;
	@ViewInject(id = R.id.publish_order_info_tv_start_day)
	private TextView mChoiceDayTextView;
	@ViewInject(id = R.id.publish_order_info_tv_start_time)
	private TextView mChoiceTimeTextView;
	/**
	 * Accumulates the route being published: init and the time picker set the departure time, and
	 * onActivityResult sets the end point.
	 */
	private TempLine mTempLine = new TempLine();
	private LocationClient mLocationClient;
	protected BaiduMap mBaidumap;
	public ProgressDialog myDialog = null;
	private DateTimePickerDialog departureTimeDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before init, because init dereferences every annotated view field.
		ViewInjectUtil.inject(this);
		init();
		showTitleDialog();
	}

	/**
	 * Stops location updates if the screen closes before a fix arrives.
	 */
	@Override
	protected void onDestroy() {
		if (mLocationClient != null)
			mLocationClient.stop();
		super.onDestroy();
	}

	private void showTitleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(getString(R.string.enter_title));
		builder.setPositiveButton("我知道了",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void showResultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(getString(R.string.publish_success_title));
		builder.setPositiveButton("我知道了",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishes this screen before opening CarSharingActivity, so the publish
						// form is not left on the back stack.
						finish();
						util.go2Activity(PublishTemporaryRouteActivity.this,
								CarSharingActivity.class);
					}
				});
		builder.show();
	}

	private void init() {
		mBackTitle.setVisibility(View.VISIBLE);
		mBackTitle.setText("发布路线");
		startGetLocation();
		// Sets the default departure to now plus ten minutes, with the minute rounded down to a
		// multiple of five: 14:23 becomes 14:33, shown as 14:30.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 10);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		m = (m / 5) * 5;
		mChoiceTimeTextView.setText((h < 10 ? "0" + h : h) + ":"
				+ (m < 10 ? "0" + m : m));
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Encodes the time as a yyyyMMddHHmm number using the rounded minute, with each field
		// zero-padded so the digits line up; 9:05 ends in 0905.
		mTempLine.setDepartureTime(Long.parseLong(cal.get(Calendar.YEAR) + ""
				+ (month < 10 ? "0" + month : month + "")
				+ (day < 10 ? "0" + day : day + "")
				+ (h < 10 ? "0" + h : h + "") + (m < 10 ? "0" + m : m + "")));
		// The label switches to the next-day text only when adding ten minutes has crossed
		// midnight.
		mChoiceDayTextView.setText(cal.get(Calendar.DAY_OF_MONTH) == Calendar
				.getInstance().get(Calendar.DAY_OF_MONTH) ? "(今天)" : "(明天)");
		mPublishAddress.setOnClickListener(this);
		mChoiceDateLayout.setOnClickListener(this);
		mPublishBtn.setOnClickListener(this);
		mBackTitleLayout.setOnClickListener(this);
	}

	/**
	 * 开启定位
	 */
	private void startGetLocation() {
		// The progress dialog stays open until the location listener receives its first callback.
		myDialog = ProgressDialog.show(this, "", "请稍候", true);
		mLocationClient = Util.getInstance().getLocationClient(this,
				mBdLocationListener, LocationClientOption.LocationMode.Battery_Saving);
		mLocationClient.start();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mPublishAddress) {
			// Request code 204 marks this search; onActivityResult ignores the request code and
			// checks only for result code 206.
			choiceAddrWithSearch(1, 204);
		} else if (v == mChoiceDateLayout) {
			showDialog();
		} else if (v == mPublishBtn) {
			// Publishing requires a destination name, which is set only in onActivityResult.
			if (!TextUtils.isEmpty(mPublishAddress.getText().toString())) {
				publishImmediately();
			} else {
				Util.showToast(this, "亲，您还没输入要去的地方呢！");
			}

		}
	}

	public void showDialog() {
		// The picker is built once and reused, so its listener keeps writing into the same
		// mTempLine.
		if (departureTimeDialog == null) {
			departureTimeDialog = new DateTimePickerDialog(this);
			departureTimeDialog
					.setOnSelectListener(new DateTimePickerDialog.OnSelectListener() {

						@Override
						public void onSelect(Calendar time) {
							// 保存选中时间
							String str = TimeUtils.format(
									time.getTimeInMillis(), "yyyyMMddHHmm");
							// Stores the picked time in the same yyyyMMddHHmm form that init uses.
							mTempLine.setDepartureTime(Long.parseLong(str));
							mChoiceTimeTextView.setText(TimeUtils.format(
									time.getTimeInMillis(), "HH:mm"));
							int d = time.get(Calendar.DAY_OF_MONTH);// 选择时间的天
							int nd = Calendar.getInstance().get(
									Calendar.DAY_OF_MONTH);// 当前时间的天
							// Any day other than today's day of month is labelled as the next day.
							mChoiceDayTextView.setText(d == nd ? "(今天)" : "(明天)");
						}
					});
		}
		departureTimeDialog.show();
	}

	/**
	 * 搜索地点
	 * 
	 * @param addr
	 *            起始和终点
	 * @param requestCode
	 */
	private void choiceAddrWithSearch(int addr, int requestCode) {
		Intent intentWork = new Intent(this, PoiSearchActivity.class);
		intentWork.putExtra("addr", addr);
		startActivityForResult(intentWork, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search returns no data, and the current destination is then kept.
		if (data == null || data.getExtras() == null) {
			return;
		}
		Serializable addrS = data.getSerializableExtra("address");
		if (addrS instanceof Address) {
			Address addr = (Address) addrS;
			// Only result code 206 carrying an Address replaces the destination; any other result
			// leaves the fields unchanged.
			if (resultCode == 206) {
				mTempLine.setEndCityId(addr.getCityId());
				mTempLine.setEndLat(addr.getLat());
				mTempLine.setEndLon(addr.getLng());
				mTempLine.setEndName(addr.getName());
				mPublishAddress.setText(addr.getName());
			}
		}
	}

	/**
	 * 立即发布
	 */
	private void publishImmediately() {
		Map<String, String> params = new HashMap<String, String>();

		// If no fix has arrived yet, the center city and points are left out of the request.
		if (location != null) {
			params.put("centerCityId", location.getCityCode());
			String centerPoints = null;
			try {
				// Converts degrees to integer micro-degrees, longitude first and truncated:
				// 116.404 becomes 116404000.
				centerPoints = DESUtil.encryptPoint((int)(location.getLongitude() * 1E6) + ","
						+ (int) (location.getLatitude() * 1E6));
			} catch (Exception e) {
				// If encryption throws, the key is still sent with a null value.
				e.printStackTrace();
			}
			params.put("centerPoints", centerPoints);
		}
		if (mTempLine.getEndName() != null) {
			params.put("endName", mTempLine.getEndName());
			params.put("endCityId", mTempLine.getEndCityId() + "");
			String endPoints = null;
			try {
				// The end point is built from the Address coordinates as stored, longitude first,
				// with no micro-degree scaling.
				endPoints = DESUtil.encryptPoint(mTempLine.getEndLon() + ","
						+ mTempLine.getEndLat());
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("endPoints", endPoints);
		}
		// init always sets a positive time, so this key is sent in practice.
		if (mTempLine.getDepartureTime() > 0) {
			params.put("departureTime", mTempLine.getDepartureTime() + "");
		}
		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {
		};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(
				this, token, "发布中...") {

			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// A response whose result is not a success shows nothing further here.
				if (result.isSuccess()) {
					showResultDialog();
				}
			}

		};
		new PcbRequest<>("http://203.0.113.10:8080/logged/tempLine/releaseTempLine.do?", params, callback);
	}

	/**
	 * Written by the location listener and read by publishImmediately; it stays null until a
	 * non-null fix is received.
	 */
	private BDLocation location = null;

	/**
	 * 定位结果回调接口
	 */
	private BDLocationListener mBdLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (myDialog != null)
				myDialog.dismiss();
			// The client is stopped after the first valid fix, so the location is captured once
			// per screen. A null fix leaves location unchanged and only shows a toast.
			if (bdLocation != null) {
				if (mLocationClient != null)
					mLocationClient.stop();
				location = bdLocation;
			} else {
				Util.showToast(PublishTemporaryRouteActivity.this, "定位失败，请重试");
			}
		}
	};
}
