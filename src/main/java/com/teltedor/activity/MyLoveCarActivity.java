/*
 * Shows the stored user's car type name and plate, and opens AddNewCarActivity to change the car.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedor.entity.Car;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;

/**
 * 我的爱车：显示已保存的车辆
 */
@Contextview(R.layout.my_love_car_activity)
public class MyLoveCarActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.my_love_car_type_tv)
	private TextView mCarType;

	@ViewInject(id = R.id.my_love_car_licence_tv)
	private TextView mLicence;

	@ViewInject(id = R.id.my_love_car_change_btn)
	private Button mChangeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.my_love_car_title));
		mBackTitleLayout.setOnClickListener(this);
		mChangeBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Read in onResume so the text updates after returning from AddNewCarActivity, which
		// stores the updated user through util.
		super.onResume();
		User user = util.getUser(this);
		// With no user or no car both fields keep their layout text. A car with no type still
		// shows its plate.
		Car car = user != null ? user.getCar() : null;
		if (car != null) {
			if (car.getCarType() != null) {
				mCarType.setText(car.getCarType().getCarTypeName());
			}
			mLicence.setText(car.getLicence());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mChangeBtn) {
			// Started without back2Passenger, and no result is read back here.
			util.go2Activity(this, AddNewCarActivity.class);
		}
	}
}
