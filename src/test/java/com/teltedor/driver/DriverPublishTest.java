/*
 * Covers two driver flows. In the first, a driver publishes a temporary route: a dialog shown on
 * opening is dismissed, a destination is picked in the place search screen and returned as an
 * activity result, then publishing is confirmed. In the second, a driver opens a passenger's
 * request detail, built from the server's order JSON, and starts a chat that sends the passenger a
 * greeting. Results handed between activities are fed back by hand with receiveResult, because
 * each screen is started on its own.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.ChatActivity;
import com.teltedor.activity.PassengerInfoDetailActivity;
import com.teltedor.activity.PoiSearchActivity;
import com.teltedor.activity.PublishTemporaryRouteActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.OrderBook;
import com.teltedor.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** A driver publishes a temporary route; a driver views a passenger's request and messages the passenger. */
public class DriverPublishTest extends DriverCase {

	private static void ok() {
		// Clicks the latest alert dialog's positive button, then runs what that click posted to
		// the main looper so its effects are visible to the next line.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void driverPublishesATemporaryRoute() throws Exception {
		login(DRIVER);
		PublishTemporaryRouteActivity a = start(PublishTemporaryRouteActivity.class, null);
		// The dialog shown when the screen opens has to be dismissed before the form can be used.
		ok();
		a.findViewById(R.id.publish_route_btn).performClick();
		// Publishing with no destination only shows a prompt.
		assertEquals("亲，您还没输入要去的地方呢！", toast());

		a.findViewById(R.id.publish_route_address).performClick();
		// The address field starts the place search for a result, and the returned pick is then
		// fed back to this screen.
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		PoiSearchActivity p = start(PoiSearchActivity.class, open.intent);
		ListView pois = p.findViewById(R.id.lv_poi);
		waitFor(() -> rows(pois) == 5);
		tapRow(pois, 1);
		shadowOf(a).receiveResult(open.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// A picked place is written as latitude and longitude with six decimals: 30.271 shows as
		// 30.271000.
		assertEquals("30.271000,120.150000", text(a, R.id.publish_route_address));

		a.findViewById(R.id.publish_route_btn).performClick();
		String done = a.getString(R.string.publish_success_title);
		// The success dialog appears once the server answers, so its message is polled until it
		// matches the title string.
		waitFor(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ok();
		assertTrue(a.isFinishing());
		// Confirming the dialog finishes the screen and goes to the hub.
		assertEquals(CarSharingActivity.class.getName(), next(a).getComponent().getClassName());
		Map<Integer, JsonObject> routes = serverState("tempLines");
		// The server stores the end scaled by a million: 30.271 × 1000000 = 30271000.
		assertEquals(30271000, routes.get(1).get("endLat").getAsInt());
	}

	@Test
	public void driverViewsAPassengersRequestAndMessagesHer() {
		int id = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		JsonObject o = order(id);
		login(DRIVER);
		// The server's order JSON is mapped to the app's OrderBook with the app's own Gson, just
		// as a list row would carry it.
		OrderBook order = Util.getInstance().getGson().fromJson(o, OrderBook.class);
		PassengerInfoDetailActivity a = start(PassengerInfoDetailActivity.class,
				new Intent().putExtra("order", order).putExtra("type", "ORDER"));
		assertEquals("李小姐", text(a, R.id.passenger_book_order_info_detail_passenger_name));
		// Only the hour and minute of the departure time are shown.
		assertEquals("08:30", text(a, R.id.passenger_book_order_info_detail_tv_start_time));
		// Computes the expected fare: the journey rounded to 0.1 km, times 1.5 per km, rounded to
		// cents. A journey of 4.04 gives 4.0 km, 600 cents, and the text "6.0".
		double km = Math.round(o.get("journey").getAsDouble() * 10) / 10.0;
		assertEquals(Math.round(km * 150) / 100f + "", text(a, R.id.passenger_book_order_info_detail_money_region));

		a.findViewById(R.id.passenger_book_order_info_detail_passenger_message_layout).performClick();
		Intent[] chat = new Intent[1];
		// Tapping the message row sends a greeting first, so the chat opens only after that call
		// returns.
		waitFor(() -> (chat[0] = next(a)) != null);
		assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
		// The chat goes to user 2, the user whose request this is.
		assertEquals(2, chat[0].getIntExtra("toUserId", -1));
		String msgs = data(PASSENGER, "/logged/privateMsg/getPrivateMsgs.do", "toUserId", "1").toString();
		// Read from the passenger's side, the greeting names the request's start and end.
		assertTrue(msgs, msgs.contains("hi，我从黄龙（起点）出发，到城站（终点）"));
	}
}
