/*
 * Shows and edits the user's saved commuting route: a home address, a company address and, for
 * drivers only, start and end work times. On creation it injects the views, fills in defaults and
 * fetches the stored line from the server into mRouteInfo, which every later edit updates in
 * place. Picking an address in PoiSearchActivity or a time in the shared time dialog changes
 * mRouteInfo and at once sends the whole line back to the server through modifyInfo and _modify.
 * Route fields are also cached under fixed keys through util, and a successful edit sends a local
 * refresh broadcast.
 */
package com.teltedor.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.Address;
import com.teltedor.entity.CommonLine;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.DESUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的常用拼车信息
 * 
 */
@Contextview(R.layout.my_common_route_info_activity)
public class MyCommonRouteInfoActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.my_common_route_info_et_address_home)
	private TextView mHomeAddress;
	@ViewInject(id = R.id.my_common_route_info_et_address_company)
	private TextView mCompanyAddress;

	@ViewInject(id = R.id.my_common_route_info_et_start_time)
	private TextView mStartWorkTime;
	@ViewInject(id = R.id.my_common_route_info_et_end_time)
	private TextView mEndWorkTime;
	@ViewInject(id = R.id.my_common_route_info_layout_driver)
	private LinearLayout mTimeLayout;

	@ViewInject(id = R.id.common_title_operater)
	private TextView mEditView;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;

	/**
	 * Set by onClick just before the time dialog opens, so the single shared timeSetListener knows
	 * whether the picked time is the start or the end time.
	 */
	private boolean isStartTime = false;
	/**
	 * Working copy of the route; it starts empty, is replaced by the server's object on load, and
	 * is what modifyInfo always reads.
	 */
	private CommonLine mRouteInfo = new CommonLine();
	private String mIdentify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init, which dereferences the injected views.
		ViewInjectUtil.inject(this);
		init();
		getRouteInfo();
	}

	private void init() {
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.back_title_my_common_route));
		mIdentify = util.getUserIdentify(this);

		mHomeAddress.setHint(getString(R.string.search_home_point_hint));
		mCompanyAddress.setHint(getString(R.string.search_company_point_hint));

		// Defaults use the same HHMM integer form the server fields use: "07:30" is stored as 730
		// and "18:30" as 1830.
		mStartWorkTime.setText("07:30");
		mEndWorkTime.setText("18:30");
		if ("DRIVER".equals(mIdentify)) {
			mTimeLayout.setVisibility(View.VISIBLE);
			mRouteInfo.setOnDutyTime(730);
			mRouteInfo.setOffDutyTime(1830);
		} else {
			// INVISIBLE rather than GONE, so the time rows still take up their layout space for
			// non-drivers.
			mTimeLayout.setVisibility(View.INVISIBLE);
		}

		mBackTitleLayout.setOnClickListener(this);

		mEditView.setOnClickListener(this);
		mHomeAddress.setOnClickListener(this);
		mCompanyAddress.setOnClickListener(this);
		mStartWorkTime.setOnClickListener(this);
		mEndWorkTime.setOnClickListener(this);
	}

	private void getRouteInfo() {
		final TypeToken<JsonResult<CommonLine>> token = new TypeToken<JsonResult<CommonLine>>() {
		};

		RequestCallback4Dialog<CommonLine> callback = new RequestCallback4Dialog<CommonLine>(
				this, token, "获取常用拼车信息") {

			@Override
			public void onSuccess(CommonLine t, JsonResult<CommonLine> result) {
				// A null payload is taken to mean no route has been set yet, so only a toast is
				// shown and mRouteInfo keeps its defaults.
				if (t != null) {
					mRouteInfo = t;
					// Negative times from the server fall back to the same 730 and 1830 defaults
					// that init uses.
					if (mRouteInfo.getOnDutyTime() < 0
							|| mRouteInfo.getOnDutyTime() == -1) {
						mRouteInfo.setOnDutyTime(730);
					}
					if (mRouteInfo.getOffDutyTime() < 0
							|| mRouteInfo.getOffDutyTime() == -1) {
						mRouteInfo.setOffDutyTime(1830);
					}
					Util.printLog("我的常用拼车信息:" + mRouteInfo.toString());
					mHomeAddress.setText(mRouteInfo.getStartName());
					mCompanyAddress.setText(mRouteInfo.getEndName());
					// Refreshes the locally cached copy with the server's values.
					saveData(mRouteInfo);

					if ("DRIVER".equals(mIdentify)) {
						mTimeLayout.setVisibility(View.VISIBLE);
						mStartWorkTime.setText(TimeUtils
								.numTime2Str(mRouteInfo.getOnDutyTime()));
						mEndWorkTime.setText(TimeUtils.numTime2Str(mRouteInfo
								.getOffDutyTime()));
					} else {
						mTimeLayout.setVisibility(View.INVISIBLE);
					}
				} else {
					Util.showToast(MyCommonRouteInfoActivity.this,
							"您还没设置拼车线路，请您尽快设置，谢谢！");
				}
			}
		};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<CommonLine>(
				"http://203.0.113.10:8080/logged/commonLine/getCommonLine.do",
				callback);
	}

	@Override
	public void onClick(View v) {
		// Both address fields use request code 204; which address changed is told apart later by
		// the result code, 205 or 206.
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mHomeAddress) {
			choiceAddrWithSearch(0, 204);
		} else if (v == mCompanyAddress) {
			choiceAddrWithSearch(1, 204);
		} else if (v == mStartWorkTime) {
			// The dialog is always seeded with the current time, not with the time already stored.
			isStartTime = true;
			Util.getInstance().showDateSelectorDialog(this, new Date(),
					timeSetListener, "0", "m");
		} else if (v == mEndWorkTime) {
			isStartTime = false;
			Util.getInstance().showDateSelectorDialog(this, new Date(),
					timeSetListener, "0", "m");
		}
	}

	private void choiceAddrWithSearch(int type, int requestCode) {
		Intent intentWork = new Intent(this, PoiSearchActivity.class);
		intentWork.putExtra("addr", type);
		startActivityForResult(intentWork, requestCode);
	}

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Util.printLog("hourOfDay:" + hourOfDay);
			Util.printLog("minute:" + minute);

			// Pads single digits, so 7 and 5 become "07:05", while the stored integer becomes
			// 7*100+5 = 705.
			String strHHmm = (hourOfDay <= 9 ? "0" + hourOfDay : hourOfDay)
					+ ":" + (minute <= 9 ? "0" + minute : minute);
			if (isStartTime) {
				// Every pick uploads the full route at once; there is no separate save step.
				mRouteInfo.setOnDutyTime(hourOfDay * 100 + minute);
				mStartWorkTime.setText(strHHmm);
				modifyInfo();
			} else {
				mRouteInfo.setOffDutyTime(hourOfDay * 100 + minute);
				mEndWorkTime.setText(strHHmm);
				modifyInfo();
			}
		}
	};

	/**
	 * 修改
	 */
	private void modifyInfo() {
		// Builds the edit request only from fields that hold values: times of zero or less are
		// left out, and a null name leaves out that whole endpoint.
		HashMap<String, String> params = new HashMap<String, String>();

		if ("DRIVER".equals(mIdentify)) {
			if (mRouteInfo.getOnDutyTime() > 0) {
				params.put("onDutyTime", mRouteInfo.getOnDutyTime() + "");
			}
			if (mRouteInfo.getOffDutyTime() > 0) {
				params.put("offDutyTime", mRouteInfo.getOffDutyTime() + "");
			}
		}

		if (mRouteInfo.getJourney() > 0) {
			// The journey is divided by 1000 and formatted to one decimal, so 12345 is sent as
			// "12.3"; pts is only sent together with it.
			double d = mRouteInfo.getJourney() / 1000.0;
			DecimalFormat df = new DecimalFormat("0.0");
			String result = df.format(d);
			params.put("journey", result);
			params.put("pts", mRouteInfo.getPts());
		}
		if (mRouteInfo.getStartName() != null) {
			params.put("startName", mRouteInfo.getStartName());
			params.put("startCityId", mRouteInfo.getStartCityId() + "");
			// If encryption throws, only that points key is dropped, and the request is still sent
			// without it.
			try {
				String startPoints = DESUtil.encryptPoint(mRouteInfo
						.getStartLon() + "," + mRouteInfo.getStartLat());
				params.put("startPoints", startPoints);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mRouteInfo.getEndName() != null) {
			params.put("endName", mRouteInfo.getEndName());
			params.put("endCityId", mRouteInfo.getEndCityId() + "");
			try {
				String endPoints = DESUtil.encryptPoint(mRouteInfo.getEndLon()
						+ "," + mRouteInfo.getEndLat());
				params.put("endPoints", endPoints);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		_modify(params);
	}

	/**
	 * Posts the parameters to the edit endpoint and, on success, updates several pieces of local
	 * state in turn.
	 */
	private void _modify(Map<String, String> params) {
		final TypeToken<JsonResult<CommonLine>> token = new TypeToken<JsonResult<CommonLine>>() {
		};

		RequestCallback<CommonLine> callback = new RequestCallback<CommonLine>(
				this, token) {

			@Override
			public void onSuccess(CommonLine t, JsonResult<CommonLine> result) {
				// A null payload counts as no success, so nothing local is updated and no toast is
				// shown.
				if (t != null) {
					Util.showToast(MyCommonRouteInfoActivity.this, "设置成功");
					// Marks the stored user as having a common line, caches mRouteInfo as the
					// user's line, then broadcasts the start and end names so that listeners can
					// refresh.
					User user = util.getUser(MyCommonRouteInfoActivity.this);
					user.setCommonLineSet(true);
					util.setUser(MyCommonRouteInfoActivity.this, user);
					util.setUserCommonLine(MyCommonRouteInfoActivity.this,
							mRouteInfo);
					LocalBroadcastManager.getInstance(MyCommonRouteInfoActivity.this).sendBroadcast(
							new Intent("pcb.com.broadcast.refresh.route").putExtra("start", mRouteInfo.getStartName())
									.putExtra("end", mRouteInfo.getEndName()));
					// Only when a journey is known is the cache overwritten with the server's
					// returned object instead of the local values.
					if (mRouteInfo.getJourney() > 0) {
						saveData(t);
					}
				}
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				// Calls the base handling first, then also shows the server's error message.
				super.onFail(errorType, errorMsg);
				Util.showToast(MyCommonRouteInfoActivity.this, errorMsg);
			}
		};
		new PcbRequest<CommonLine>(
				"http://203.0.113.10:8080/logged/commonLine/editCommonLine.do",
				params, callback);
	}

	/**
	 * 将常用拼车信息 存到 util里
	 */
	private void saveData(CommonLine t) {
		// Writes eight fixed keys; a later call with different values always overwrites all of
		// them.
		util.putSPString(this, "startName", t.getStartName());
		util.putSPString(this, "endName", t.getEndName());
		util.putSPInt(this, "startCityId", t.getStartCityId());
		util.putSPInt(this, "endCityId", t.getEndCityId());
		util.putSPInt(this, "startLat", t.getStartLat());
		util.putSPInt(this, "startLon", t.getStartLon());
		util.putSPInt(this, "endLat", t.getEndLat());
		util.putSPInt(this, "endLon", t.getEndLon());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns no data, and that case is ignored.
		if (data == null || data.getExtras() == null) {
			return;
		}
		Serializable addrS = data.getSerializableExtra("address");
		if (addrS instanceof Address) {
			Address addr = (Address) addrS;
			// Only the result code is checked here, not the request code; 205 updates the start
			// point and 206 updates the end point.
			if (resultCode == 205) {
				mRouteInfo.setStartCityId(addr.getCityId());
				mRouteInfo.setStartLat(addr.getLat());
				mRouteInfo.setStartLon(addr.getLng());
				mRouteInfo.setStartName(addr.getName());
				mHomeAddress.setText(addr.getName());

				// The start keys are cached before the upload, so the cache keeps the choice even
				// if the edit request fails.
				util.putSPString(this, "startName", mRouteInfo.getStartName());
				util.putSPInt(this, "startLat", mRouteInfo.getStartLat());
				util.putSPInt(this, "startLon", mRouteInfo.getStartLon());
				util.putSPInt(this, "startCityId", mRouteInfo.getStartCityId());

				modifyInfo();
			} else if (resultCode == 206) {
				mRouteInfo.setEndCityId(addr.getCityId());
				mRouteInfo.setEndLat(addr.getLat());
				mRouteInfo.setEndLon(addr.getLng());
				mRouteInfo.setEndName(addr.getName());
				mCompanyAddress.setText(addr.getName());

				// The end keys are cached the same way, ahead of the upload.
				util.putSPString(this, "endName", mRouteInfo.getEndName());
				util.putSPInt(this, "endLat", mRouteInfo.getEndLat());
				util.putSPInt(this, "endLon", mRouteInfo.getEndLon());
				util.putSPInt(this, "endCityId", mRouteInfo.getEndCityId());

				modifyInfo();
			}
		}
	}
}
