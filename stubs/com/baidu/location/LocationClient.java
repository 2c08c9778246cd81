/*
 * Stand-in for the Baidu location SDK (a device): after start() or requestLocation() it reports, on the
 * main thread, the position held by the location setting (system properties pcb.location.lat,
 * pcb.location.lon in degrees, pcb.location.cityCode, pcb.location.city, pcb.location.addr) to every
 * registered listener; with no position set it reports null. stop() ends the reports.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		// The option is kept but never read, so GPS, coordinate type and mode change nothing in
		// the reports, unlike the real client.
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			report();
		}
	}

	public void requestLocation() {
		if (started) {
			report();
		}
	}

	public void stop() {
		started = false;
	}

	private void report() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = BDLocation.fromSetting();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
