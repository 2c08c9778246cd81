/*
 * Lets a user pick a car brand from a list fetched from the server and type a plate number, then
 * posts both to add a car. On success the returned user is stored through util, a local broadcast
 * announces the new car, and the activity finishes. The activity result tells the caller whether
 * the user left without adding a car. When started with back2Passenger the result starts as
 * RESULT_OK and becomes RESULT_CANCELED only after a successful add.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.adapter.CarBrandAdapter;
import com.teltedor.entity.CarBrand;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 添加车辆：选择品牌，填写车牌号。
 * 带 back2Passenger 打开时(车主没有车)，不添加车辆就离开则返回 RESULT_OK，首页据此切回乘客
 */
@Contextview(R.layout.add_new_car_activity)
public class AddNewCarActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.add_new_car_brand_tv)
	private TextView mBrand;

	@ViewInject(id = R.id.add_new_car_plate_et)
	private EditText mPlateNumber;

	@ViewInject(id = R.id.add_new_car_submit_btn)
	private Button mSubmitBtn;

	@ViewInject(id = R.id.add_new_car_brand_list)
	private ListView mBrandList;

	/**
	 * Backs mAdapter and is cleared and refilled in place, so the adapter always sees the same
	 * list object.
	 */
	private ArrayList<CarBrand> mCarBrands = new ArrayList<CarBrand>();

	private CarBrandAdapter mAdapter;

	/**
	 * Stays null until a real brand row is tapped, and addCar refuses to submit while it is null.
	 */
	private CarBrand mSelectedBrand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.add_new_car_title));
		mBrand.setHint(getString(R.string.add_new_car_brand_hint));
		mBackTitleLayout.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);

		// Setting the result up front means any way of leaving before a successful add returns
		// RESULT_OK, whether by the back title or the system back key.
		if (getIntent().getBooleanExtra("back2Passenger", false)) {
			setResult(RESULT_OK);
		}

		mAdapter = new CarBrandAdapter(this, mCarBrands, false);
		mBrandList.setAdapter(mAdapter);
		mBrandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CarBrand carBrand = mCarBrands.get(position);
				// 一个字的是分组标题
				if (carBrand.getCarBrandName().length() > 1) {
					mSelectedBrand = carBrand;
					mBrand.setText(carBrand.getCarBrandName());
				}
			}
		});
		getCarBrands();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mSubmitBtn) {
			addCar();
		}
	}

	/**
	 * Requests the whole brand list with no parameters. A null payload leaves the list empty
	 * instead of keeping old rows, and the adapter is refreshed in both cases.
	 */
	private void getCarBrands() {
		TypeToken<JsonResult<ArrayList<CarBrand>>> token = new TypeToken<JsonResult<ArrayList<CarBrand>>>() {};
		RequestCallback4Dialog<ArrayList<CarBrand>> callback = new RequestCallback4Dialog<ArrayList<CarBrand>>(this, token, getString(R.string.add_new_car_loading)) {
			@Override
			public void onSuccess(ArrayList<CarBrand> t, JsonResult<ArrayList<CarBrand>> result) {
				mCarBrands.clear();
				if (t != null) {
					mCarBrands.addAll(t);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		new PcbRequest<ArrayList<CarBrand>>("http://203.0.113.10:8080/car/getCarBrands.do", callback);
	}

	/**
	 * Checks the brand first and the plate second, and shows a toast and returns on the first one
	 * missing. The plate is trimmed, so a plate of only spaces counts as empty.
	 */
	private void addCar() {
		if (mSelectedBrand == null) {
			Util.showToast(this, getString(R.string.add_new_car_brand_empty));
			return;
		}
		String licence = mPlateNumber.getText().toString().trim();
		if (TextUtils.isEmpty(licence)) {
			Util.showToast(this, getString(R.string.add_new_car_plate_empty));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("carBrandName", mSelectedBrand.getCarBrandName());
		params.put("licence", licence);

		TypeToken<JsonResult<User>> token = new TypeToken<JsonResult<User>>() {};
		RequestCallback4Dialog<User> callback = new RequestCallback4Dialog<User>(this, token, getString(R.string.add_new_car_saving)) {
			@Override
			public void onSuccess(User user, JsonResult<User> result) {
				// A success with no user payload leaves the screen open and keeps the current
				// activity result.
				if (user == null) {
					return;
				}
				// The user is stored before the broadcast is sent, so the saved user already
				// includes the new car when the broadcast goes out.
				util.setUser(AddNewCarActivity.this, user);
				LocalBroadcastManager.getInstance(AddNewCarActivity.this).sendBroadcast(
						new Intent("pcb.com.broadcast.addCar"));
				Util.showToast(AddNewCarActivity.this, getString(R.string.add_new_car_success));
				// 已有车辆，不再切回乘客
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				// The base onFail runs first, then the server's error message is shown as a toast.
				super.onFail(errorType, errorMsg);
				Util.showToast(AddNewCarActivity.this, errorMsg);
			}
		};
		new PcbRequest<User>("http://203.0.113.10:8080/logged/user/addCar.do", params, callback);
	}
}
