/*
 * Checks that the hub's first tab follows the driver's state. A driver without a car is sent to
 * add one. Backing out of that screen returns a result that switches the hub to passenger mode,
 * with a passenger label and the passenger's nearby fragment.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltedor.activity.AddNewCarActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.R;
import com.teltedor.fragment.DriverNearFragment;
import com.teltedor.fragment.PassengerNearFragment;
import com.teltedor.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The driver tab shows the fragment for the driver's state. */
public class DriverTabTest extends DriverCase {

	@Test
	public void driverWithoutCarIsSentToAddACarAndBackToPassenger() {
		identity("DRIVER");
		login(NEWCOMER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		// For a user with no car, the hub shows the driver's nearby fragment and at once starts
		// the add-car screen for a result.
		assertTrue(tab0(hub) instanceof DriverNearFragment);
		ShadowActivity.IntentForResult add = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(AddNewCarActivity.class.getName(), add.intent.getComponent().getClassName());
		assertTrue(add.intent.getBooleanExtra("back2Passenger", false));
		// The request is code 1 and asks to go back to passenger mode. That is the code the hub
		// must get back for the switch to happen.
		assertEquals(1, add.requestCode);

		// leaving without a car: the hub goes back to passenger
		AddNewCarActivity a = start(AddNewCarActivity.class, add.intent);
		a.findViewById(R.id.common_title_back_layout).performClick();
		assertTrue(a.isFinishing());
		// Leaving by the back button still finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(hub).receiveResult(add.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// The result is delivered by hand, and pending work then runs before the identity and the
		// tab are read.
		settle();
		assertEquals("PASSENGER", Util.getInstance().getUserIdentify(hub));
		assertEquals("乘客", text(hub, R.id.carsharing_identify));
		assertTrue(tab0(hub) instanceof PassengerNearFragment);
	}
}
