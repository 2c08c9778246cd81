/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): the callback that
 * {@link PushAgent#enable(IUmengRegisterCallback)} calls with the device token.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
