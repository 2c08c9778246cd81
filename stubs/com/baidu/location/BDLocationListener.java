/*
 * Stand-in for the Baidu location SDK (a device): the listener a LocationClient reports its fixes to.
 */
package com.baidu.location;

public interface BDLocationListener {

	/** A fix, or null when the device has no position. */
	void onReceiveLocation(BDLocation location);
}
