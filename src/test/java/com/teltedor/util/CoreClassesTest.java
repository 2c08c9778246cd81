/*
 * Tests the shared network and view-binding code through a few screens. The driver's order detail
 * fetches an order that was booked straight at the server and prices it. For an unknown id it
 * shows the error answer as a toast and closes. The personal-center rows are checked for keeping
 * their own labels. Each test logs in or sets an identity, starts one screen and waits for its
 * asynchronous answer before asserting.
 */
package com.teltedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.teltedor.AppCase;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.R;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A loopj call (HttpsClient.postJson + ObjectResponseHandler, on a client that checks HTTPS
 * certificates) of a screen whose views ViewInjectUtil sets: the driver's order detail, its answer
 * (onSuccess, the price by Util.calculateOrderPrice) and an error envelope (onError);
 * ViewInjectUtil's parentId in a fragment.
 */
public class CoreClassesTest extends AppCase {

	/** The passenger's order, booked straight at the server (set-up only): its id. */
	private int bookedOrder(String journey) {
		// Books with fewer fields than PassengerCase.book. The journey string is the distance the
		// driver's screen rounds and prices.
		return data(PASSENGER, "/logged/order/bookDriver.do", "startName", "西溪湿地", "endName", "钱江新城",
				"departureTime", "202612201830", "journey", journey, "startPoints", points(30.273, 120.065),
				"endPoints", points(30.245, 120.21)).getAsInt();
	}

	private Intent detail(int orderId) {
		// An explicit intent with the order id as an int extra.
		return new Intent(RuntimeEnvironment.getApplication(), DriverOrderDetail2Activity.class).putExtra("orderId", orderId);
	}

	@Test
	public void driverSeesOrderPricedByHisCar() {
		int orderId = bookedOrder("12.34");
		login(DRIVER);
		DriverOrderDetail2Activity a = start(DriverOrderDetail2Activity.class, detail(orderId));
		waitFor(() -> text(a, R.id.driver_snatch_order_info_passenger_name).length() > 0);

		assertEquals("订单详情", text(a, R.id.common_back_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.common_back_title).getVisibility());
		assertEquals("李小姐", text(a, R.id.driver_snatch_order_info_passenger_name));
		assertEquals("西溪湿地", text(a, R.id.home_search_work_start));
		assertEquals("钱江新城", text(a, R.id.home_search_work_end));
		// 12.3 km at the car's 150 fen/km
		assertEquals("本条线路共计12.3km", text(a, R.id.driver_snatch_info_distance));
		// Priced from the shown 12.3 km, not from 12.34: 12.3 × 150 = 1845 fen, which is 18.45.
		assertEquals("18.45", text(a, R.id.driver_snatch_info_money_region));
		// a fraction of a fen is rounded, not cut
		assertEquals(1852, Util.calculateOrderPrice(12.345, 150));
		// The HTTPS scheme must use the library's default socket factory instance, which checks
		// the server's certificate and host name.
		assertSame(SSLSocketFactory.getSocketFactory(), HttpsClient.getClient().getHttpClient().getConnectionManager()
				.getSchemeRegistry().getScheme("https").getSocketFactory());
	}

	@Test
	public void errorEnvelopeReachesOnError() {
		login(DRIVER);
		// No order has this id, so the server answers with its error envelope.
		DriverOrderDetail2Activity a = start(DriverOrderDetail2Activity.class, detail(424242));
		waitFor(() -> toast() != null);
		assertEquals("订单不存在", toast());
		assertTrue(a.isFinishing());
		// The name stays empty because only onError ran and nothing filled the views.
		assertEquals("", text(a, R.id.driver_snatch_order_info_passenger_name));
	}

	@Test
	public void personalCenterRowsKeepTheirOwnLabels() {
		identity("PASSENGER");
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		hub.findViewById(R.id.carsharing_my).performClick();
		// the passenger's "更多" row is filled through @ViewInject(id = text, parentId = more_layout)
		assertEquals("更多|", shownText(hub.findViewById(R.id.more_layout)));
		// The labels of neighbouring rows are checked too, so a label written into the wrong row
		// would show up here.
		assertEquals("我的拼车币|", shownText(hub.findViewById(R.id.my_pinche_coin_layout)));
	}
}
