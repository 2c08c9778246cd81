/*
 * Drives the passenger's order detail and rating screens, using orders that PassengerCase has
 * moved into each state over the API. Each test logs in, builds its order, starts the screen with
 * withOrder and waits for the driver's name to appear. It then checks visible views and started
 * intents, and reads the order's state back from the server. The first test also points the
 * service host at a closed port and expects the detail screen to close with a server-error toast.
 * The last test rates a completed order and reopens the screen to find it marked as rated.
 */
package com.teltedor.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.ChatActivity;
import com.teltedor.activity.MoneyDetailActivity;
import com.teltedor.activity.OnlinePayActivity;
import com.teltedor.activity.PassengerForDriverScoreActivity;
import com.teltedor.activity.PassengerOrderDetailActivity;
import com.teltedor.activity.PublishOrderInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.OrderBook;

import org.junit.Test;

/** Follow my order, confirm the ride is finished, rate the driver, read the fare, book again. */
public class PassengerOrderTest extends PassengerCase {

	@Test
	public void acceptedOrderShowsPayCountdownContactsAndCancels() {
		login(PASSENGER);
		int id = book(PASSENGER);
		accept(id);
		PassengerOrderDetailActivity d = start(PassengerOrderDetailActivity.class, withOrder(id));
		// The driver's name is the signal that the order has loaded. The assertions after it rely
		// on that same response having filled the other views.
		waitFor(() -> text(d, R.id.passenger_book_info_driver_name).equals("王师傅"));
		assertEquals("浙A12345", text(d, R.id.passenger_book_info_driver_car_number));
		// 9.75 is the 6.5 km journey at the car's 150 fen per km: 6.5 × 150 = 975 fen.
		assertEquals("9.75", text(d, R.id.passenger_book_info_money_region));
		assertEquals(View.VISIBLE, d.findViewById(R.id.passenger_book_info_pay_layout).getVisibility());
		assertEquals("立即支付", text(d, R.id.passenger_book_info_pay_btn));
		// The countdown ends in "s". The bounds accept any value in a 900-second window with up to
		// 300 seconds already gone.
		int left = Integer.parseInt(text(d, R.id.passenger_seconds).replace("s", ""));
		assertTrue(left > 600 && left <= 900);

		d.findViewById(R.id.passenger_book_info_pay_btn).performClick();
		Intent pay = next(d);
		assertEquals(OnlinePayActivity.class.getName(), cls(pay));
		// The pay screen receives the whole order as a serializable extra, not just its id.
		assertEquals(id, ((OrderBook) pay.getSerializableExtra("order")).getOrderId());
		d.findViewById(R.id.passenger_book_info_call_driver).performClick();
		assertEquals("tel:13800000001", next(d).getDataString());
		d.findViewById(R.id.passenger_book_info_message_driver).performClick();
		Intent chat = next(d);
		assertEquals(ChatActivity.class.getName(), cls(chat));
		// The chat goes to the driver, whose user id in the seed is 1.
		assertEquals(1, chat.getIntExtra("toUserId", 0));

		// The title bar's action button cancels the order after a confirmation dialog, and the
		// screen then returns to the hub.
		d.findViewById(R.id.common_title_operater).performClick();
		tapDialog(d.getString(R.string.dialog_confirm));
		assertEquals(CarSharingActivity.class.getName(), cls(waitNext(d)));
		assertEquals("CANCEL", order(id).get("state").getAsString());

		// Port 1 on the loopback address refuses connections, so the next screen's order fetch
		// fails.
		System.setProperty("pcb.serviceHost", "http://127.0.0.1:1");// the server can't be reached
		PassengerOrderDetailActivity off = start(PassengerOrderDetailActivity.class, withOrder(id));
		waitFor(off::isFinishing);
		assertEquals("服务器异常", toast());
	}

	@Test
	public void confirmTheRideIsFinished() {
		login(PASSENGER);
		int id = paidOrder();
		PassengerOrderDetailActivity d = start(PassengerOrderDetailActivity.class, withOrder(id));
		waitFor(() -> text(d, R.id.passenger_book_info_driver_name).equals("王师傅"));
		// For a paid order the pay area and the cancel action are hidden, and the single order
		// button confirms the ride instead.
		assertEquals(View.VISIBLE, d.findViewById(R.id.order_btn).getVisibility());
		assertEquals("确认用车完成", text(d, R.id.order_btn));
		assertEquals(View.GONE, d.findViewById(R.id.passenger_book_info_pay_layout).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.common_title_operater).getVisibility());
		d.findViewById(R.id.order_btn).performClick();
		waitFor(() -> dialogText().contains("确定用车完成"));
		tapDialog("确定用车完成");
		Intent score = waitNext(d);
		assertEquals(PassengerForDriverScoreActivity.class.getName(), cls(score));
		assertEquals(id, score.getIntExtra("orderId", 0));
		// Confirming on the screen is what moves the server's order to COMPLETE.
		assertEquals("COMPLETE", order(id).get("state").getAsString());
	}

	@Test
	public void rateTheDriverReadTheFareAndBookAgain() {
		login(PASSENGER);
		int id = completedOrder();
		PassengerForDriverScoreActivity s = start(PassengerForDriverScoreActivity.class, withOrder(id));
		waitFor(() -> text(s, R.id.passenger_book_info_driver_name).equals("王师傅"));
		assertEquals("9.75", text(s, R.id.passenger_give_driver_score_actual_money));
		// Submit starts disabled. It is enabled only after the stars are changed further down.
		assertFalse(s.findViewById(R.id.passenger_submit_btn).isEnabled());

		s.findViewById(R.id.passenger_giver_driver_score_money_detail).performClick();
		// Robolectric does not launch the next screen, so the test starts it with the intent the
		// score screen sent.
		MoneyDetailActivity m = start(MoneyDetailActivity.class, next(s));
		// 18:30 is the hour and minute at the end of the booked departure string.
		assertEquals("18:30", text(m, R.id.money_detail_time));
		assertEquals("西湖", text(m, R.id.money_detail_start));
		assertEquals("6.5km", text(m, R.id.money_detail_distance));
		assertEquals("9.75", text(m, R.id.money_detail_estimate_price));
		assertEquals("9.75", text(m, R.id.money_detail_actual_price));
		// Zero, because completedOrder pays without a coupon.
		assertEquals("0.0", text(m, R.id.money_detail_coupon_money));

		s.findViewById(R.id.passenger_giver_driver_score_again).performClick();
		PublishOrderInfoActivity again = start(PublishOrderInfoActivity.class, next(s));
		assertEquals("西湖", text(again, R.id.home_search_work_start));
		assertEquals("钱江新城", text(again, R.id.home_search_work_end));
		// The publish screen measures the route itself, so its 6.4 km can differ from the booked
		// 6.5 km journey.
		waitFor(() -> text(again, R.id.publish_order_info_distance).equals("路程共计6.4公里"));

		RatingBar stars = s.findViewById(R.id.passenger_give_driver_score_star);
		assertEquals(5, stars.getRating(), 0); // the score the code starts with
		stars.setRating(3.5f);
		assertTrue(s.findViewById(R.id.passenger_submit_btn).isEnabled());
		s.findViewById(R.id.passenger_submit_btn).performClick();
		// A successful rating sends the passenger back to the hub.
		assertEquals(CarSharingActivity.class.getName(), cls(waitNext(s)));
		assertTrue(order(id).get("psgCommentedDrv").getAsBoolean());

		PassengerForDriverScoreActivity rated = start(PassengerForDriverScoreActivity.class, withOrder(id));
		// An order that has already been rated opens with its button relabelled and disabled, so
		// it cannot be rated twice.
		waitFor(() -> text(rated, R.id.passenger_submit_btn).equals("您已评价"));
		assertFalse(rated.findViewById(R.id.passenger_submit_btn).isEnabled());
	}
}
