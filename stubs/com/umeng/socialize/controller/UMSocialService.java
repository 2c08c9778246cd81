/*
 * Stand-in for the Umeng share SDK (a service that cannot be had here): keeps the share text and
 * title and opens Android's own share chooser (ACTION_SEND, text/plain) with them.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

public class UMSocialService {
	private String title;
	private String content;

	public void setShareTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String content) {
		this.content = content;
	}

	/**
	 * forceLogin is ignored here.
	 */
	public void openShare(Activity activity, boolean forceLogin) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(send, title));
	}
}
