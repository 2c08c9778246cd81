/*
 * Hosts the navigation view that BNavigator builds from the intent extras. It passes resume,
 * pause, destroy and back presses on to that singleton.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.navisdk.BNavigator;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;

/**
 * 百度导航：显示 BaiduNaviManager 交给的 Bundle 对应的导航界面，并把生命周期交给导航
 */
@Contextview(R.layout.bnavigator_activity)
public class BNavigatorActivity extends BaseActivity {

	@ViewInject(id = R.id.bnavigator_container)
	private FrameLayout mContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		View navigatorView = BNavigator.getInstance().init(this, getIntent().getExtras());
		mContainer.addView(navigatorView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BNavigator.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BNavigator.getInstance().onPause();
	}

	@Override
	protected void onDestroy() {
		// The navigator is torn down before the base onDestroy runs. This is the reverse of
		// onResume and onPause, where the base runs first.
		BNavigator.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key does only what the navigator does with it, and this
		// method never finishes the activity itself.
		BNavigator.getInstance().onBackPressed();
	}
}
