/*
 * Works as a placeholder page. Whenever it becomes visible with an activity attached, it starts
 * AddNewCarActivity for a result with request code 1 and the back2Passenger extra, then allows
 * identity switching. onAttach re-applies the current hint, so a page already visible at attach
 * time also launches. Any forwarded broadcast replaces its near layout with the nearby-order
 * fragment.
 */
package com.teltedor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltedor.activity.AddNewCarActivity;
import com.teltedor.activity.R;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Interfaces;
import com.teltedor.util.Util;

/**
 * 点击附近按钮
 *
 */
public class DriverNearFragment extends BaseFragment implements
		Interfaces.ComponentCommunication {

	private View mRootView;

	private Util util = Util.getInstance();

	@ViewInject(id = R.id.driver_login_have_car_no_setting_route_btn1)
	private LinearLayout mDriverNearLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.driver_near_fragment, container,
				false);
		ViewInjectUtil.inject(this, mRootView);
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && getActivity() != null) {
			Intent intent = new Intent(getActivity(), AddNewCarActivity.class);
			intent.putExtra("back2Passenger", true);
			// The host activity's startActivityForResult is used, so the result is delivered to
			// the activity and not to this fragment.
			getActivity().startActivityForResult(intent, 1);
			util.setCanSwitchIdentify(getActivity(), true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is attached at this point, so a hint set earlier now passes the non-null
		// check and starts the launch.
		setUserVisibleHint(getUserVisibleHint());
	}

	@Override
	public void doWithReceiveAction(String action, Intent intent) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.driver_near_layout,
				new DriverNoLoginGetOrderInfoFragment());
		transaction.addToBackStack(null);
		// Allowing state loss lets the swap go ahead even after the activity has saved its state,
		// though the swap is then not restored.
		transaction.commitAllowingStateLoss();
	}

}
