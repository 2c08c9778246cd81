/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): the intent service a
 * push is delivered to. Each intent is one push, its "body" extra the message JSON read by
 * {@link com.umeng.message.entity.UMessage}; it is handed to {@link #onMessage(Context, Intent)}.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			onMessage(this, intent);
		}
	}

	protected void onMessage(Context context, Intent intent) {
	}
}
