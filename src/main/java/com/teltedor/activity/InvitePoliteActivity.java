/*
 * Shows the user's personal invite code and lets them copy or share it. onCreate reads the code
 * from the stored user into cdKey and displays it. onClick then reuses that same cdKey for the
 * clipboard entry and for the share message and link.
 */
package com.teltedor.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.UMShareUtil;
import com.teltedor.util.Util;

@Contextview(R.layout.invite_polite)
@SuppressLint("NewApi")
public class InvitePoliteActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;

	@ViewInject(id = R.id.cdkey)
	private TextView mCdkey;

	@ViewInject(id = R.id.click_copy_btn)
	private TextView mClickCopeBtn;

	@ViewInject(id = R.id.share_btn)
	private TextView mShareBtn;

	/**
	 * Set once in onCreate from the stored user and read by both click actions, so a changed code
	 * only shows after the screen is created again.
	 */
	private String cdKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText("邀请有礼");

		User user = util.getUser(this);
		cdKey = user.getPrivateInviteCdkey();

		mCdkey.setText(cdKey);
		regEvent();
	}

	private void regEvent() {
		mClickCopeBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mBackTitleLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mClickCopeBtn) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip has no label; only the code text itself goes onto the clipboard.
			clipboard.setPrimaryClip(ClipData.newPlainText(null, cdKey));
			Util.showToast(this, "已复制到粘贴板");
		} else if (v == mShareBtn) {
			// The message carries the code as readable text and again as a query parameter of the
			// registration link, so a recipient can either type it or follow the link.
			String cnt = "加入拼车帮，使用我的优惠码" + cdKey
					+ "即可获得拼车优惠劵一张。http://www.share-ride.example/reg.jsp?cdkey=" + cdKey;
			String tit = "拼车帮邀请码";
			String url = "http://www.share-ride.example/reg.jsp?cdkey=" + cdKey;
			// The same link is also passed on its own as the share URL, alongside the title and
			// message.
			UMShareUtil.share(this, umShareService, tit, cnt, url);
		} else if (v == mBackTitleLayout) {
			finish();
		}

	}
}
