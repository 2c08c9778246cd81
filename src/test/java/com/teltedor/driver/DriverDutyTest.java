/*
 * Drives the hub's work switch as a driver. Each tap flips the label, the stored user's switch
 * value and the location service. After each tap, the test checks what the passengers' nearby
 * search returns. The test can only start the service by hand after the switch has been turned
 * back on, because it takes the service's intent from the hub's started-service queue.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.R;
import com.teltedor.service.LocationService;
import com.teltedor.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A special-car driver goes off and on duty; on duty his position reaches the passengers' search. */
public class DriverDutyTest extends DriverCase {

	private static String workSwitch() {
		// Reads the switch from the locally stored user, not from the server, so it shows what the
		// app saved after the tap.
		return Util.getInstance().getUser(RuntimeEnvironment.getApplication()).getWorkSwitch();
	}

	/** Drivers the passenger's app finds near a point (PassengerNearFragment's call). */
	private String nearDrivers() {
		// The JSON is turned to text so that plain contains checks can look for a name or a
		// coordinate.
		return data(PASSENGER, "/commonLine/getNears.do", "centerPoints", points(30.27, 120.15)).toString();
	}

	@Test
	public void specialCarDriverGoesOffAndOnDutyAndPassengersSeeHim() {
		identity("DRIVER");
		login(DRIVER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		// The hub starts with the label "出车", and the first service it starts must be the location
		// service.
		assertEquals("出车", text(hub, R.id.carsharing_workSwitch));
		assertEquals(LocationService.class.getName(), shadowOf(hub).getNextStartedService().getComponent().getClassName());

		hub.findViewById(R.id.carsharing_workSwitch).performClick();
		// The label changes once the server answers, so the test polls instead of asserting right
		// after the click.
		waitFor(() -> "收车".equals(text(hub, R.id.carsharing_workSwitch)));
		assertEquals("CLOSE", workSwitch());
		assertEquals(LocationService.class.getName(), shadowOf(hub).getNextStoppedService().getComponent().getClassName());
		// After the first tap the stored switch is CLOSE, the location service has been stopped
		// and the nearby search finds no one.
		assertEquals("[]", nearDrivers());

		hub.findViewById(R.id.carsharing_workSwitch).performClick();
		waitFor(() -> "出车".equals(text(hub, R.id.carsharing_workSwitch)));
		assertEquals("OPEN", workSwitch());
		Intent service;
		do {// the push service may have been started in between, with a push that came
			service = shadowOf(hub).getNextStartedService();
		} while (!LocationService.class.getName().equals(service.getComponent().getClassName()));

		// on duty the service reports where the driver is now
		System.setProperty("pcb.location.lat", "30.3");
		System.setProperty("pcb.location.lon", "120.2");
		Robolectric.buildService(LocationService.class, service).create();
		// The coordinates are stored scaled by a million: 30.3 becomes 30300000. Reports arrive
		// asynchronously, so the test polls until the driver appears at the new point.
		waitFor(() -> nearDrivers().contains("30300000"));
		assertTrue(nearDrivers().contains("王师傅"));
	}
}
