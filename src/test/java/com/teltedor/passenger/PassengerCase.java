/*
 * Gives the passenger tests shared steps. The order steps call the server's HTTP API through
 * AppCase's data, as each side's app would, and they build on one another: paidOrder books as
 * PASSENGER, lets DRIVER accept, then pays from the balance, and completedOrder adds the driver's
 * onboard and complete calls. Each screen under test therefore starts from an order in a known
 * state. The static helpers do what Robolectric leaves to the test: they read the shown dialog,
 * wait for the next started activity and pass an activity's result back to its caller.
 */
package com.teltedor.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.teltedor.AppCase;

import org.robolectric.shadows.ShadowDialog;

/** What the passenger jobs' tests share: the other side's calls over the server's HTTP API, dialogs, results. */
abstract class PassengerCase extends AppCase {

	/** Places in Hangzhou (degrees): near the location setting, and across the river. */
	static final double HOME_LAT = 30.27, HOME_LON = 120.15, WORK_LAT = 30.245, WORK_LON = 120.21;

	/** The passenger's new order from home to work, booked as the passenger's app books it; its id. */
	int book(String tel) {
		// The departure string runs year, month, day, hour and minute together, and the records
		// list shows it split by dots and a colon. The 6.5 km journey is what the fare screens
		// price. The data bookDriver.do returns is the new order's id.
		return data(tel, "/logged/order/bookDriver.do", "departureTime", "202701011830", "journey", "6.5", "note", "",
				"startName", "西湖", "startCityId", "179", "startPoints", points(HOME_LAT, HOME_LON),
				"endName", "钱江新城", "endCityId", "179", "endPoints", points(WORK_LAT, WORK_LON)).getAsInt();
	}

	/**
	 * The order as the server returns it to that user's session. Tests read fields such as state,
	 * actualPrice and psgCommentedDrv from it.
	 */
	JsonObject order(String tel, int id) {
		return data(tel, "/logged/order/getOrderByOrderId.do", "orderId", String.valueOf(id)).getAsJsonObject();
	}

	/** The seed's driver takes the order, as the driver's app calls acceptOrder.do. */
	void accept(int id) {
		// currPoints is the driver's position when accepting. These are the same coordinates at
		// which PassengerNearTest expects the driver's marker.
		data(DRIVER, "/logged/order/acceptOrder.do", "orderId", String.valueOf(id), "currPoints", points(30.259, 120.13));
	}

	/** A passenger's order from booking to paid (balance, no coupon), over the HTTP API. */
	int paidOrder() {
		int id = book(PASSENGER);
		accept(id);
		// Pays from the balance (USER_GOLD) with the seed passenger's pay password, with insurance
		// bought for the named person.
		data(PASSENGER, "/logged/order/payOrder.do", "orderId", String.valueOf(id), "trueName", "李丽", "idcard",
				"330106199001011234", "buyInsurance", "true", "payType", "USER_GOLD", "payPwd", "123456");
		return id;
	}

	/** A paid order the driver has driven to its end. */
	int completedOrder() {
		int id = paidOrder();
		// The driver confirms the passenger is aboard before completing the ride.
		data(DRIVER, "/logged/order/confirmOnboard.do", "orderId", String.valueOf(id));
		data(DRIVER, "/logged/order/complete.do", "orderId", String.valueOf(id));
		return id;
	}

	/** The extras the order list gives the screens it opens. */
	static Intent withOrder(int id) {
		android.os.Bundle b = new android.os.Bundle();
		// Stored as an int, so the getIntExtra("orderId", 0) reads in the tests get it back.
		b.putInt("orderId", id);
		return new Intent().putExtras(b);
	}

	/**
	 * Gives an empty string when no dialog was shown or the latest one is dismissed, so callers
	 * can use contains without a null check.
	 */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : shownText(d.getWindow().getDecorView());
	}

	/** Waits for the activity to start another one; that intent. */
	static Intent waitNext(Activity a) {
		Intent[] got = new Intent[1];
		// The one-element array lets the lambda hand the intent it found back out, since a lambda
		// cannot assign a local variable.
		waitFor(() -> (got[0] = next(a)) != null);
		return got[0];
	}

	static String cls(Intent i) {
		// getComponent is null for an intent that has only an action or data, such as the tel: and
		// settings intents, so use this only on intents that name a class.
		return i.getComponent().getClassName();
	}

	/** Hands the result the started activity gave back to the one that started it. */
	static void giveBack(Activity caller, Intent started, Activity callee) {
		// Robolectric does not deliver results between activities by itself. receiveResult passes
		// the callee's result code and intent to the caller's onActivityResult, and the started
		// intent tells it which request is being answered.
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}
}
