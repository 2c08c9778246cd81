/*
 * Checks the passenger hub's nearby tab by reading the overlays of its Baidu map. The map should
 * show a marker for the seed's on-duty driver and one for the passenger, with the camera centred
 * on the passenger. After the map is moved, the locate button should bring the camera back. A
 * second test turns the GPS provider off through Robolectric's location shadow and expects a
 * dialog that leads to the system location settings.
 */
package com.teltedor.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.R;
import com.teltedor.fragment.PassengerNearFragment;
import com.teltedor.util.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The passenger sees the drivers near them on the map, recentres, and is asked to turn GPS on. */
public class PassengerNearTest extends PassengerCase {

	/**
	 * Finds the nearby-tab fragment among the hub's fragments and returns its map. The test fails
	 * when that fragment is not attached.
	 */
	private BaiduMap map(CarSharingActivity hub) {
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (f instanceof PassengerNearFragment) {
				return ((MapView) f.getView().findViewById(R.id.passenger_near_mapview)).getMap();
			}
		}
		throw new AssertionError("no near tab");
	}

	/**
	 * Coordinates are compared within 1e-6 degrees rather than for exact equality, so small
	 * conversion errors in LatLng do not hide a marker.
	 */
	private static boolean markerAt(BaiduMap map, double lat, double lon) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Marker && Math.abs(((Marker) o).getPosition().latitude - lat) < 1e-6
					&& Math.abs(((Marker) o).getPosition().longitude - lon) < 1e-6) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void nearbyDriversAreMarkedAndTheMapRecentres() {
		// This is a static field, so a location left by an earlier test would carry over. Setting
		// it to null starts the test without one.
		Constant.mCurrentBdLocation = null;
		identity("PASSENGER");
		login(PASSENGER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		BaiduMap map = map(hub);
		// the seed's driver on duty stands at 30.259, 120.13; the passenger at the location setting
		waitFor(() -> markerAt(map, 30.259, 120.13));
		assertTrue(markerAt(map, 30.27, 120.15));
		assertEquals(30.27, map.getMapStatus().target.latitude, 1e-9);

		// Moves the camera off the passenger first, so that the click's effect on the target can
		// be seen.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30.3, 120.2)));
		hub.findViewById(R.id.passenger_near_located).performClick();
		assertEquals(30.27, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(120.15, map.getMapStatus().target.longitude, 1e-9);
	}

	@Test
	public void gpsOffAsksForTheSettings() {
		Constant.mCurrentBdLocation = null;
		identity("PASSENGER");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is turned off. The passenger's marker still appears at 30.27,
		// 120.15 before the dialog is checked.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		BaiduMap map = map(hub);
		waitFor(() -> markerAt(map, 30.27, 120.15));
		assertTrue(dialogText().contains("请打开GPS开关"));
		tapDialog(hub.getString(R.string.confirm));
		// The confirm button opens the system screen by action, not by class, so the test checks
		// the action instead of using cls.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(hub).getAction());
	}
}
