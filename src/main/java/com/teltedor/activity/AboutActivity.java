/*
 * Shows the about screen. It has a back title bar that finishes the activity and a line with the
 * app's version name.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Constant;

/**
 * 关于拼车
 */
@Contextview(R.layout.about_activity)
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.about_version_tv)
	private TextView mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The @ViewInject fields are assigned by this call, so it must run before any line that
		// uses them.
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.about_title));
		mBackTitleLayout.setOnClickListener(this);
		// Reads the version name that CarSharingApplication.onCreate took from the package manager
		// at startup.
		mVersion.setText(getString(R.string.about_version) + Constant.sLocalVersionName);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		}
	}
}
