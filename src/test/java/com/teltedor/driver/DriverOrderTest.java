/*
 * Takes a driver through one order's screens. He grabs a passenger's request or a common route,
 * confirms the passenger on board, navigates, completes the ride, cancels an order and rates the
 * passenger. Preconditions are set up through the server calls: publish, accept and pay leave each
 * order in the state the screen is opened in. One button follows the order's state in its label,
 * and the assertions read that label after each step.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.teltedor.activity.BNavigatorActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.DriverForPassengerScoreActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.DriverOrderDetailActivity;
import com.teltedor.activity.NearmentOrderActivity;
import com.teltedor.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A driver grabs a request or a common route, carries the passenger, cancels, navigates and rates. */
public class DriverOrderTest extends DriverCase {

	/**
	 * This single button's label tracks the order: 立即抢单, then 等待乘客付款, 确认乘客上车, 用车完成, and for a
	 * cancelled order 已取消.
	 */
	private static final int BUTTON = R.id.driver_snatch_info_btn_confirm_order;

	/** The order's screen, as the driver's lists open it. */
	private DriverOrderDetail2Activity open(int orderId) {
		DriverOrderDetail2Activity a = start(DriverOrderDetail2Activity.class,
				new Intent().putExtra("orderId", orderId));
		// The passenger's name showing is the sign that the order's details have loaded.
		waitFor(() -> text(a, R.id.driver_snatch_order_info_passenger_name).equals("李小姐"));
		return a;
	}

	private static int count(DriverOrderDetail2Activity a, Class<?> cls) {
		int n = 0;
		// Counts the map overlays of the given class on the screen's map.
		for (Overlay o : ((MapView) a.findViewById(R.id.map)).getMap().getOverlays()) {
			n += cls.isInstance(o) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void driverGrabsARequestAndASecondDriverIsToldItIsTaken() {
		int taken = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		int free = publish("西湖", 30.26, 120.14, "城站", 30.24, 120.17);
		login(DRIVER);
		DriverOrderDetail2Activity a = open(taken);
		assertEquals("立即抢单", text(a, BUTTON));
		// The map shows at least two markers and exactly one route line.
		assertTrue(count(a, Marker.class) >= 2 && count(a, Polyline.class) == 1);

		// Another driver, with driverId 4, takes the order first. This driver's tap then loses:
		// the button turns into the taken notice, and the server keeps driver 4.
		accept("13800000004", taken);
		a.findViewById(BUTTON).performClick();
		waitFor(() -> "订单已经被其他司机抢了".equals(text(a, BUTTON)));
		assertEquals("订单已经被其他司机抢了", toast());
		assertEquals(4, order(taken).get("driverId").getAsInt());
		DriverOrderDetail2Activity again = open(taken);
		assertEquals("订单已经被其他司机抢了", text(again, BUTTON));
		// An order opened after it was taken shows the notice at once, with the button disabled.
		assertFalse(again.findViewById(BUTTON).isEnabled());

		DriverOrderDetail2Activity b = open(free);
		b.findViewById(BUTTON).performClick();
		waitFor(() -> "等待乘客付款".equals(text(b, BUTTON)));
		assertEquals("抢单成功", toast());
		assertEquals("WAIT_PAYMENT", order(free).get("state").getAsString());
		// The untaken request goes to this driver, whose id is 1, and waits for payment.
		assertEquals(1, order(free).get("driverId").getAsInt());
	}

	@Test
	public void driverGrabsAPassengersCommonRoute() {
		login(DRIVER);
		ActivityController<NearmentOrderActivity> c = Robolectric.buildActivity(NearmentOrderActivity.class).setup();
		NearmentOrderActivity near = c.get();
		ListView list = near.findViewById(R.id.nearment_route_info_listview);
		// The nearby list starts with one row, which is a passenger's common route.
		waitFor(() -> rows(list) == 1);
		tapRow(list, 0);
		Intent row = next(near);
		DriverOrderDetailActivity d = start(DriverOrderDetailActivity.class, row);
		d.findViewById(BUTTON).performClick();
		// After grabbing, the route's screen finishes itself and opens the order screen for the
		// new order.
		waitFor(d::isFinishing);
		assertEquals("抢单成功", toast());
		Intent grabbed = next(d);
		assertEquals(DriverOrderDetail2Activity.class.getName(), grabbed.getComponent().getClassName());
		int id = grabbed.getIntExtra("orderId", -1);
		// The grab creates an order from the route, so it carries the route's start name.
		assertEquals("西溪湿地", order(id).get("startName").getAsString());
		assertEquals("WAIT_PAYMENT", order(id).get("state").getAsString());

		// the order screen given the row alone grabs it too
		DriverOrderDetail2Activity b = start(DriverOrderDetail2Activity.class,
				new Intent().putExtra("info", row.getSerializableExtra("info")));
		b.findViewById(BUTTON).performClick();
		waitFor(() -> "等待乘客付款".equals(text(b, BUTTON)));

		// back on the list, it shows what is near now: the route and a new request
		publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		c.pause().resume();
		// Resuming reloads the nearby list, which now has the route and the new request.
		waitFor(() -> rows(list) == 2);
	}

	@Test
	public void theOrderScreenOpenedByIdGrabsAndConfirmsBoardingAfterADeclinedCancelAndALeave() {
		int fresh = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		int ride = publish("西湖", 30.26, 120.14, "城站", 30.24, 120.17);
		accept(DRIVER, ride);
		pay(ride);
		login(DRIVER);
		// This screen is opened by orderId, not by a row's info.
		DriverOrderDetailActivity n = start(DriverOrderDetailActivity.class, new Intent().putExtra("orderId", fresh));
		waitFor(() -> "李小姐".equals(text(n, R.id.driver_snatch_order_info_passenger_name)));
		n.findViewById(BUTTON).performClick();
		waitFor(n::isFinishing);
		assertEquals("WAIT_PAYMENT", order(fresh).get("state").getAsString());

		ActivityController<DriverOrderDetailActivity> c = Robolectric.buildActivity(DriverOrderDetailActivity.class,
				new Intent().putExtra("orderId", ride)).setup();
		DriverOrderDetailActivity d = c.get();
		// The paid ride opens ready for confirming that the passenger is on board.
		waitFor(() -> "确认乘客上车".equals(text(d, BUTTON)));
		d.findViewById(R.id.common_title_operater).performClick();
		// Declining the cancel dialog leaves the order as it was.
		tapDialog(d.getString(R.string.my_info_btn_cancel));
		d.findViewById(BUTTON).performClick();
		tapDialog(d.getString(R.string.dialog_confirm));
		// The full stop-and-restart cycle runs after the confirm dialog is tapped. Only after that
		// does the test wait for the completed label and the ONBOARD state.
		c.pause().stop().restart().start().resume();// the driver leaves before the fix and comes back
		waitFor(() -> d.getString(R.string.order_operate_complete).equals(text(d, BUTTON)));
		assertEquals("ONBOARD", order(ride).get("state").getAsString());
	}

	@Test
	public void onlyTheOpenScreenOfThePaidOrderReloadsIt() {
		int paid = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		int waiting = publish("西湖", 30.26, 120.14, "城站", 30.24, 120.17);
		accept(DRIVER, paid);
		accept(DRIVER, waiting);
		login(DRIVER);
		ActivityController<DriverOrderDetail2Activity> c = Robolectric.buildActivity(DriverOrderDetail2Activity.class,
				new Intent().putExtra("orderId", paid)).setup();
		waitFor(() -> "等待乘客付款".equals(text(c.get(), BUTTON)));
		// This screen for the paid order is destroyed before the push. It must not react, and its
		// label is checked again at the end.
		c.pause().stop().destroy();
		DriverOrderDetail2Activity a = open(paid);
		DriverOrderDetail2Activity w = open(waiting);
		pay(paid);
		// The broadcast names the paid order. Only the open screen showing that order is expected
		// to reload.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("pcb.com.broadcast.push.notice.order.driver.upload")
				.putExtra("orderId", paid));// as the payment's push does
		waitFor(() -> "确认乘客上车".equals(text(a, BUTTON)));
		// Pending main-thread work runs before the other two screens are checked, so a wrong
		// reload would have shown by then.
		settle();
		assertEquals("等待乘客付款", text(w, BUTTON));
		assertEquals("等待乘客付款", text(c.get(), BUTTON));
	}

	@Test
	public void driverConfirmsBoardingNavigatesFinishesAndCancelsAnother() {
		int ride = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		int other = publish("西湖", 30.26, 120.14, "城站", 30.24, 120.17);
		accept(DRIVER, ride);
		accept(DRIVER, other);
		pay(ride);
		login(DRIVER);
		// The storage state is set before the screen opens, since navigation needs a folder on
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);// the navigation's folder
		DriverOrderDetail2Activity a = open(ride);
		assertEquals("确认乘客上车", text(a, BUTTON));
		a.findViewById(R.id.common_title_operater).performClick();
		// The first dialog is declined, so the order is still paid when the button is tapped.
		tapDialog("取消");// the cancel is declined
		a.findViewById(BUTTON).performClick();
		tapDialog("确定乘客上车");
		waitFor(() -> "用车完成".equals(text(a, BUTTON)));
		assertEquals("ONBOARD", order(ride).get("state").getAsString());

		// The toast from the navigation key check has been shown by this point, and navigation is
		// still tried below.
		assertTrue(ShadowToast.showedToast("key校验失败, key无效"));// the navigation key is refused
		a.findViewById(R.id.btn_nav).performClick();
		settle();
		Intent nav = next(a);
		assertEquals(BNavigatorActivity.class.getName(), nav.getComponent().getClassName());
		// The navigation intent carries the destination; 120.17 is the published end longitude.
		assertTrue(nav.getExtras().toString().contains("120.17"));
		BNavigatorActivity navigator = start(BNavigatorActivity.class, nav);
		// The navigator places exactly one view in its container.
		assertEquals(1, ((ViewGroup) navigator.findViewById(R.id.bnavigator_container)).getChildCount());
		navigator.finish();

		a.findViewById(BUTTON).performClick();
		tapDialog("确定用车完成");
		// A one-element array lets the lambda store the intent it found, since a lambda can only
		// capture effectively final locals.
		Intent[] score = new Intent[1];
		waitFor(() -> (score[0] = next(a)) != null);
		assertEquals(DriverForPassengerScoreActivity.class.getName(), score[0].getComponent().getClassName());
		// Completing the ride opens the passenger rating screen for this order.
		assertEquals(ride, score[0].getExtras().getInt("orderId"));
		assertEquals("COMPLETE", order(ride).get("state").getAsString());

		DriverOrderDetail2Activity b = open(other);
		b.findViewById(R.id.common_title_operater).performClick();
		// Confirming cancels the second accepted order, and the button then reads 已取消.
		tapDialog("确认");
		waitFor(() -> "已取消".equals(text(b, BUTTON)));
		assertEquals("CANCEL", order(other).get("state").getAsString());
	}

	@Test
	public void driverRatesThePassenger() {
		int ride = publish("黄龙", 30.27, 120.15, "城站", 30.24, 120.17);
		accept(DRIVER, ride);
		pay(ride);
		// The ride is moved through boarding and completion on the server, so the rating screen
		// opens on a finished order.
		data(DRIVER, "/logged/order/confirmOnboard.do", "orderId", String.valueOf(ride));
		data(DRIVER, "/logged/order/complete.do", "orderId", String.valueOf(ride));
		login(DRIVER);
		DriverForPassengerScoreActivity s = start(DriverForPassengerScoreActivity.class,
				new Intent().putExtra("orderId", ride));
		waitFor(() -> "李小姐".equals(text(s, R.id.driver_give_passenger_score_passenger_name)));
		RatingBar stars = s.findViewById(R.id.driver_give_passenger_score_passenger_score);
		// Five stars is the starting rating, and it is submitted if the bar is left untouched.
		assertEquals(5, stars.getRating(), 0); // the score the screen submits untouched
		stars.setRating(2.5f);
		// The bar's step turns 2.5 into 3.
		assertEquals(3, stars.getRating(), 0);
		s.findViewById(R.id.driver_submit_score).performClick();
		Intent[] home = new Intent[1];
		waitFor(() -> (home[0] = next(s)) != null);
		assertEquals(CarSharingActivity.class.getName(), home[0].getComponent().getClassName());
		// Submitting marks the order as rated by the driver and returns to the hub.
		assertTrue(order(ride).get("drvCommentedPsg").getAsBoolean());

		DriverForPassengerScoreActivity again = start(DriverForPassengerScoreActivity.class,
				new Intent().putExtra("orderId", ride));
		// Reopening a rated order shows the submit button as already rated.
		waitFor(() -> "您已评价".equals(text(again, R.id.driver_submit_score)));
	}
}
