/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): the device token
 * kept by {@link PushAgent#enable(IUmengRegisterCallback)}, "" before registration.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PushAgent.PREFS, Context.MODE_PRIVATE)
				.getString(PushAgent.KEY_TOKEN, "");
	}
}
