/*
 * Stand-in for the Umeng share SDK (a service that cannot be had here): hands out the share
 * controller.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		// The descriptor is ignored, and each call gives a new service with its own title and
		// content.
		return new UMSocialService();
	}
}
