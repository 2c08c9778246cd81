/*
 * Helpers shared by the driver tests. They make server calls the way the passenger's or the
 * driver's app would, tap and read list rows while counting header rows, and find the hub's shown
 * fragment. The call helpers hand back or take an orderId that the next call builds on. A test
 * therefore has to publish, then accept, then pay the same id in that order, because each step
 * needs the order in the state the one before left it in.
 */
package com.teltedor.driver;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltedor.AppCase;
import com.teltedor.activity.CarSharingActivity;

/** What the driver jobs' tests share: the other side's calls, list rows, and the hub. */
abstract class DriverCase extends AppCase {

	/** The passenger's app publishes a ride request (PublishOrderInfoActivity's call): its orderId. */
	protected int publish(String startName, double lat, double lon, String endName, double endLat, double endLon) {
		// The server's data element is parsed as an int. An answer that is not a number throws and
		// fails the test before any screen is touched. Both ends use the same city id.
		return Integer.parseInt(data(PASSENGER, "/logged/order/bookDriver.do", "startName", startName, "startCityId", "179",
				"startPoints", points(lat, lon), "endName", endName, "endCityId", "179", "endPoints", points(endLat, endLon),
				"departureTime", "203001020830", "note", "带一个箱子").getAsString());
	}

	/** The texts of the list's row i. */
	protected static String row(ListView list, int i) {
		// Adapter positions count header rows first. With one header, data row 0 is adapter
		// position 1.
		int at = i + list.getHeaderViewsCount();
		// A fresh row view is built with no recycled view, so rows that are not laid out on screen
		// can be read too.
		return shownText(list.getAdapter().getView(at, null, list));
	}

	/** Taps row i as the user would. */
	protected static void tapRow(ListView list, int i) {
		int at = i + list.getHeaderViewsCount();
		// The list's click listener gets the same view, position and id a real tap would. The
		// position includes the headers.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
	}

	/** Taps the list's "more" footer. */
	protected static void tapMore(ListView list) {
		ListAdapter a = list.getAdapter();
		// The footer is taken to be the adapter's last position, so the list must have its footer
		// attached when this is called.
		a.getView(a.getCount() - 1, null, list).performClick();
	}

	/** The driver's app takes the passenger's order (DriverOrderDetail2Activity's call). */
	protected void accept(String tel, int orderId) {
		// The driver's current point is fixed, so every accept reports the same position whatever
		// the test is doing.
		data(tel, "/logged/order/acceptOrder.do", "orderId", String.valueOf(orderId), "currPoints", points(30.27, 120.15));
	}

	/** The passenger's app pays an accepted order from the balance (OnlinePayActivity's call). */
	protected void pay(int orderId) {
		data(PASSENGER, "/logged/order/payOrder.do", "orderId", String.valueOf(orderId), "payType", "USER_GOLD",
				"payPwd", "123456");
	}

	/** The fragment the hub shows on its first tab. */
	protected static Fragment tab0(CarSharingActivity hub) {
		// Returns the first fragment, in the manager's order, that is marked visible to the user
		// and already has a view. Returns null when none does.
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (f.getUserVisibleHint() && f.getView() != null) {
				return f;
			}
		}
		return null;
	}
}
