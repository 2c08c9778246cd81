/*
 * Shows a logged-in driver with no route set two buttons. One opens the common-route editor
 * flagged as a driver launch; the other swaps a nearby-order fragment into a hidden container and
 * puts that swap on the back stack. Listeners are attached in onActivityCreated, after
 * onCreateView has injected the views, and identity switching is allowed as soon as the activity
 * exists.
 */
package com.teltedor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltedor.activity.MyCommonRouteInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.User;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Interfaces;
import com.teltedor.util.Util;

/*
 * 司机登录之后的界面(未设路线)
 */

public class DriverLoginHaveCarNoSettingRouteFragment extends BaseFragment
		implements View.OnClickListener, Interfaces.ComponentCommunication {
	
	/**
	 * Hidden whenever the visibility hint changes, and shown only when the nearby-order fragment
	 * is placed in it.
	 */
	@ViewInject(id = R.id.driver_login_not_setting_route_fragment_layout)
	private LinearLayout mShowLayout;

	@ViewInject(id = R.id.driver_login_have_car_no_setting_route_btn1)
	private Button mSettingPincheRouteBtn;
	

	@ViewInject(id = R.id.driver_login_have_car_no_setting_route_btn2)
	private Button mSearchNearPincheInfoBtn;

	private View mRootView;

	private Util util = Util.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				R.layout.driver_login_have_car_no_setting_route_fragment,
				container, false);
		ViewInjectUtil.inject(this, mRootView);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mSettingPincheRouteBtn.setOnClickListener(this);
		mSearchNearPincheInfoBtn.setOnClickListener(this);
		util.setCanSwitchIdentify(getActivity(), true);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Null until onCreateView injects the views, since the hint can be set first.
		if (mShowLayout != null) {
			mShowLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
		User user = util.getUser(getActivity());
		user.isCommonLineSet();

	}

	@Override
	public void onClick(View v) {
		if (v == mSettingPincheRouteBtn) {
			/**
			 * 司机的起始点需要向录入一样，写在一个Activity里面的，设置按钮按下就去设置这个Activity
			 */
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromDriver", true);
			util.go2ActivityWithBundle(getActivity(),
					MyCommonRouteInfoActivity.class, bundle);

		} else if (v == mSearchNearPincheInfoBtn) {
			mShowLayout.setVisibility(View.VISIBLE);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction
					.replace(
							R.id.driver_login_not_setting_route_fragment_layout,
							new DriverNoLoginGetOrderInfoFragment());
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * Accepts forwarded broadcasts and ignores them all.
	 */
	@Override
	public void doWithReceiveAction(String action, Intent intnet ) {
	}
	
}
