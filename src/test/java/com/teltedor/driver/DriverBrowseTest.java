/*
 * Publishes ten requests on the server, logs a driver in, and goes from the hub to the list of
 * nearby requests. It then checks paging, a failed page load, a refresh and opening a row. The
 * list fragment is found by type among those the support fragment manager holds, and the list is
 * read from its view.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.R;
import com.teltedor.fragment.DriverNoLoginGetOrderInfoFragment;
import com.teltedor.widget.PcbListView;

import org.junit.Test;

import java.util.Map;

/** A driver browses nearby requests, pulls to refresh, loads more and opens one. */
public class DriverBrowseTest extends DriverCase {

	@Test
	public void driverBrowsesNearbyRequestsFromTheHub() throws Exception {
		for (int i = 0; i < 10; i++) {
			publish("武林广场" + i, 30.28, 120.17, "火车东站", 30.29, 120.21);
		}
		identity("DRIVER");
		login(DRIVER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		hub.findViewById(R.id.driver_login_have_car_no_setting_route_btn2).performClick();
		settle();
		DriverNoLoginGetOrderInfoFragment f = null;
		for (Fragment x : hub.getSupportFragmentManager().getFragments()) {
			// The last matching fragment wins; if none matches, f stays null and the next line
			// throws.
			f = x instanceof DriverNoLoginGetOrderInfoFragment ? (DriverNoLoginGetOrderInfoFragment) x : f;
		}
		PcbListView list = f.getView().findViewById(R.id.driver_not_login_pinche_info_listview);
		// ten orders and the passenger's common route: two pages of ten
		waitFor(() -> rows(list) == 10);
		// The http.proxyPort system property is set to 1 so the next page load fails, then back to
		// the server's port so the same request succeeds.
		System.setProperty("http.proxyPort", "1"); // the network fails, then comes back
		tapMore(list);
		waitFor(() -> "网络连接异常，请检查网络".equals(toast()));
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		tapMore(list);
		// 11 rows: the first page's ten plus the one item on the second page.
		waitFor(() -> rows(list) == 11);

		int nearest = publish("浙大路口", 30.27, 120.15, "西湖", 30.25, 120.14);
		f.onRefresh();
		// A refresh goes back to the first page, and the newly published request near the driver
		// comes first.
		waitFor(() -> rows(list) == 10 && row(list, 0).contains("浙大路口"));
		assertTrue(row(list, 0).contains("李小姐"));
		TextView date = list.getAdapter().getView(1, null, list).findViewById(R.id.item_book_info_tv_date);
		assertEquals("2030.01.02", date.getText().toString());

		tapRow(list, 0);
		Intent open = next(hub);
		assertEquals(DriverOrderDetail2Activity.class.getName(), open.getComponent().getClassName());
		// The detail screen must receive the id that publish returned; -1 would mean the extra is
		// missing.
		assertEquals(nearest, open.getIntExtra("orderId", -1));

		((Map<?, ?>) serverState("orders")).clear(); // no request is left near the driver
		((Map<?, ?>) serverState("lines")).clear();
		// With no orders or lines left on the server, the refreshed list has no rows.
		f.onRefresh();
		waitFor(() -> list.getCount() == 2); // the list itself holds only its header and footer
	}
}
