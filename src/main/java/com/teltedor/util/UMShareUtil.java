/*
 * Opens the Umeng share panel with the given title and text. The link is appended to the text
 * unless the text already contains it.
 */
package com.teltedor.util;

import android.app.Activity;

import com.umeng.socialize.controller.UMSocialService;

/**
 * 友盟分享
 */
public class UMShareUtil {

	/**
	 * 打开分享面板
	 * 
	 * @param title
	 *            标题
	 * @param content
	 *            分享内容
	 * @param targetUrl
	 *            链接，内容中没有时附在内容后
	 */
	public static void share(Activity activity, UMSocialService umShareService, String title,
			String content, String targetUrl) {
		String shareContent = content;
		// Content "Hi" with link "u" becomes "Hi u". Null content becomes just "u". Content
		// already holding "u", or a null link, is left unchanged.
		if (targetUrl != null && (content == null || !content.contains(targetUrl))) {
			shareContent = (content == null ? "" : content + " ") + targetUrl;
		}
		umShareService.setShareTitle(title);
		umShareService.setShareContent(shareContent);
		umShareService.openShare(activity, false);
	}
}
