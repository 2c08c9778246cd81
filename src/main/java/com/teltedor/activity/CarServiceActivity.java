/*
 * Shows a web page in a WebView under a title bar. The title comes from the "title" extra or, if
 * that is empty, from the mode extra. A PCCL mode with no url loads a page bundled in the app's
 * assets.
 */
package com.teltedor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;

/**
 * 网页：extra "url" 的页面，标题按 extra "JCHD OR QCFW" 的模式(JCHD 精彩活动，PCCL 拼车妙招)，
 * 给了 extra "title" 时用它
 */
@Contextview(R.layout.car_service_activity)
public class CarServiceActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.car_service_webview)
	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		String mode = getIntent().getStringExtra("JCHD OR QCFW");
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		// An explicit title always wins. With no title and an unknown mode, the title stays null
		// and the title bar shows nothing.
		if (TextUtils.isEmpty(title)) {
			if ("JCHD".equals(mode)) {
				title = getString(R.string.message_jchd_title);
			} else if ("PCCL".equals(mode)) {
				title = getString(R.string.car_service_pccl);
			}
		}
		// Only PCCL has a fallback page. JCHD or any other mode with no url loads nothing and
		// leaves the WebView blank.
		if (TextUtils.isEmpty(url) && "PCCL".equals(mode)) {
			url = "file:///android_asset/pccl.html";
		}

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(title);
		mBackTitleLayout.setOnClickListener(this);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link taps inside this WebView instead of handing them to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		}
	}
}
