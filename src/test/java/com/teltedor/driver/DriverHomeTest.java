/*
 * Sets a commute route for the driver and publishes passenger requests as the passenger's app
 * would. It then checks each driver screen that lists them: the hub's newest requests and its
 * along-the-route count, the list of passengers along the route, the paged list of all
 * reservations, and the commute screen. Extra routes are written straight into the server's state
 * to get past a page boundary. Pause and resume, pull-to-refresh and the "more" footer each decide
 * whether a list reloads from its first page or adds the next page.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.DriverOrderDetailActivity;
import com.teltedor.activity.OnOrOffDutyOrderActivity;
import com.teltedor.activity.R;
import com.teltedor.activity.ReservationListActivity;
import com.teltedor.activity.ShunLuPersonsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The driver home with a route: passengers along it, newest requests, all reservations, commute requests. */
public class DriverHomeTest extends DriverCase {

	/** The driver's commute route, along the seed passenger's (西溪湿地 → 钱江新城). */
	private void driverRoute() {
		// The route's two ends lie near the start and end of the seed passenger's route, which is
		// what makes that passenger count as along the way.
		data(DRIVER, "/logged/commonLine/editCommonLine.do", "startName", "留下", "startCityId", "179",
				"startPoints", points(30.275, 120.07), "endName", "市民中心", "endCityId", "179",
				"endPoints", points(30.246, 120.205));
	}

	@Test
	public void driverHomeShowsPassengersAlongTheRouteNewestRequestsAndReservations() throws Exception {
		driverRoute();
		// Order ids come out consecutive, so the four requests get ids first to first+3.
		int first = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		for (int i = 2; i <= 4; i++) {
			publish("黄龙" + i, 30.27, 120.15, "城站", 30.24, 120.17);
		}
		identity("DRIVER");
		login(DRIVER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		ListView newest = hub.findViewById(R.id.drive_login_new_book_info_lv);
		waitFor(() -> rows(newest) == 3 && text(hub, R.id.driver_login_people_on_the_way).startsWith("1 顺路人"));
		assertTrue(row(newest, 0).contains("黄龙4"));
		tapRow(newest, 2);
		Intent open = next(hub);
		assertEquals(DriverOrderDetail2Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(first + 1, open.getIntExtra("orderId", -1));

		// 21 passengers' routes along the driver's: a page of 20, then the last one
		Map<Integer, JsonObject> lines = serverState("lines");
		for (int id = 2001; id <= 2020; id++) {
			// Each entry is a deep copy, so the 20 entries never share one JSON object that a
			// later change could alter in all of them.
			lines.put(id, lines.get(1001).deepCopy());
		}
		hub.findViewById(R.id.driver_login_people_on_the_way).performClick();
		ShunLuPersonsActivity shunLu = start(ShunLuPersonsActivity.class, next(hub));
		ListView persons = shunLu.findViewById(R.id.shun_lu_persons_list);
		waitFor(() -> rows(persons) == 20);
		tapMore(persons);
		waitFor(() -> rows(persons) == 21);
		assertTrue(row(persons, 0).contains("西溪湿地"));
		tapRow(persons, 0);
		assertEquals(DriverOrderDetailActivity.class.getName(), next(shunLu).getComponent().getClassName());

		// With 17 more requests there are 21 in all. Pages of 10 give 10, then 20, then 21 rows.
		for (int i = 5; i <= 21; i++) {
			publish("黄龙" + i, 30.27, 120.15, "城站", 30.24, 120.17);
		}
		hub.findViewById(R.id.searching_all_book_info).performClick();
		ReservationListActivity all = start(ReservationListActivity.class, next(hub));
		ListView list = all.findViewById(R.id.lv_reservation);
		waitFor(() -> rows(list) == 10);
		tapMore(list);// each page adds to those before, up to the third and last
		waitFor(() -> rows(list) == 20);
		tapMore(list);
		waitFor(() -> rows(list) == 21);
		// The list is newest first, so row 20, the 21st, is the oldest request, the one with id
		// first.
		tapRow(list, 20);
		assertEquals(first, next(all).getIntExtra("orderId", -1));
	}

	@Test
	public void reservationListShowsRequestsThatCameWhileItWasEmpty() {
		login(DRIVER);
		ActivityController<ReservationListActivity> c = Robolectric.buildActivity(ReservationListActivity.class).setup();
		ReservationListActivity all = c.get();
		ListView list = all.findViewById(R.id.lv_reservation);
		// The empty-list icon showing is the sign that the first, empty load has finished. Only
		// after that is the new request published.
		waitFor(() -> all.findViewById(R.id.my_order_icon).getVisibility() == View.VISIBLE);
		publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		// Pausing and resuming the screen is what makes it load the list again.
		c.pause().resume();
		waitFor(() -> rows(list) == 1);
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void commuteScreenListsOnlyRequestsAlongTheRoute() {
		driverRoute();
		publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		login(DRIVER);
		ActivityController<OnOrOffDutyOrderActivity> c = Robolectric.buildActivity(OnOrOffDutyOrderActivity.class).setup();
		OnOrOffDutyOrderActivity a = c.get();
		ListView list = a.findViewById(R.id.on_or_offduty_route_info_listview);
		waitFor(() -> a.findViewById(R.id.my_order_icon).getVisibility() == View.VISIBLE);// none along it yet

		// a request along the route comes; back on the screen, the driver sees it
		int along = publish("西溪湿地", 30.273, 120.066, "钱江新城", 30.245, 120.21);
		c.pause().resume();
		waitFor(() -> rows(list) == 1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(row(list, 0).contains("钱江新城"));
		tapRow(list, 0);
		assertEquals(along, next(a).getIntExtra("orderId", -1));

		// pulled down, it still lists only requests along the route
		publish("西溪湿地2", 30.273, 120.066, "钱江新城", 30.245, 120.21);
		a.onRefresh();
		waitFor(() -> rows(list) == 2);
		// Refreshing reloads newest first, so the new request is row 0 and the earlier one moves
		// to row 1.
		assertTrue(row(list, 0).contains("西溪湿地2") && row(list, 1).contains("钱江新城"));

		// twelve along it: offline, the second page fails; online again, it comes on the next try
		for (int i = 3; i <= 12; i++) {
			publish("西溪湿地" + i, 30.273, 120.066, "钱江新城", 30.245, 120.21);
		}
		a.onRefresh();
		// With 12 requests along the route, the first page holds 10.
		waitFor(() -> rows(list) == 10);
		ConnectivityManager net = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// With no active network the app sees itself offline, so the first tap on "more" adds
		// nothing. The network is put back before the second tap.
		shadowOf(net).setActiveNetworkInfo(null);
		tapMore(list);
		shadowOf(net).setActiveNetworkInfo(online);
		tapMore(list);
		// The retry loads the same second page of 2 rows, so 10 + 2 = 12. A failed page is
		// therefore asked for again, not skipped.
		waitFor(() -> rows(list) == 12);

		// back on the screen, the list starts again at the first page
		c.pause().resume();
		// Resuming reloads from the first page, so the rows go back to 10 instead of keeping 12.
		waitFor(() -> rows(list) == 10);
	}
}
