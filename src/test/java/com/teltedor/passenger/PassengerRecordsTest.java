/*
 * Checks the passenger's order-record tab in the hub. It covers the unfinished list, the screen
 * each row opens, the reload that follows an order push broadcast, and the finished tab.
 * Beforehand the test creates four orders over the API: one completed, one accepted and waiting
 * for payment, one fresh request and one cancelled. It then compares each row's shown text with
 * the state that row should display, newest first.
 */
package com.teltedor.passenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.DriverOrderDetailActivity;
import com.teltedor.activity.PassengerForDriverScoreActivity;
import com.teltedor.activity.PassengerOrderDetailActivity;
import com.teltedor.activity.R;
import com.teltedor.fragment.MyBookOrderRecordFragment;

import org.junit.Test;

/** My unfinished and finished orders, each opening the screen for its state. */
public class PassengerRecordsTest extends PassengerCase {

	/**
	 * Builds the row view straight from the adapter, so a row can be read even when the list has
	 * not been laid out.
	 */
	private static String row(ListView l, int i) {
		return shownText(l.getAdapter().getView(i, null, l));
	}

	private static Intent open(CarSharingActivity hub, ListView l, int i) {
		// performItemClick runs the list's item listener for this position. The list lives in one
		// of the hub's fragments, so the screen it opens is the hub's next started activity.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		return next(hub);
	}

	@Test
	public void unfinishedAndFinishedOrdersOpenTheirScreens() {
		login(PASSENGER);
		int done = completedOrder();
		int waiting = book(PASSENGER);
		accept(waiting);
		int fresh = book(PASSENGER);
		data(PASSENGER, "/logged/order/cancelOrder.do", "orderId", String.valueOf(book(PASSENGER))); // not listed
		identity("PASSENGER");
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		hub.findViewById(R.id.carsharing_record).performClick();
		View records = null;
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyBookOrderRecordFragment) {
				records = f.getView();
			}
		}
		ListView list = records.findViewById(R.id.my_order_listview);
		// Two rows: the fresh request and the one waiting for payment. The completed order belongs
		// to the other tab.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// newest first: the request no driver has taken, with its estimate; then the one waiting for payment
		assertEquals("李小姐|2027.01.01|18:30|起点|西湖|终点|钱江新城|10.5 - 17.5|等待司机抢单|", row(list, 0));
		assertEquals("李小姐|2027.01.01|18:30|起点|西湖|终点|钱江新城|9.75|等待付款|", row(list, 1));
		Intent i = open(hub, list, 0);
		assertEquals(DriverOrderDetailActivity.class.getName(), cls(i));
		assertEquals(fresh, i.getIntExtra("orderId", 0));
		// The passenger's own untaken request opens the order screen the drivers use, showing the
		// waiting label and a title action.
		DriverOrderDetailActivity own = start(DriverOrderDetailActivity.class, i); // my own request, not taken yet
		waitFor(() -> text(own, R.id.driver_snatch_info_btn_confirm_order).equals("等待司机抢单"));
		assertEquals(View.VISIBLE, own.findViewById(R.id.common_title_operater).getVisibility());
		i = open(hub, list, 1);
		assertEquals(PassengerOrderDetailActivity.class.getName(), cls(i));
		assertEquals(waiting, i.getIntExtra("orderId", 0));

		// a driver takes the new request: the order push makes the list reload
		accept(fresh);
		LocalBroadcastManager.getInstance(hub).sendBroadcast(new Intent("pcb.com.broadcast.push.notice.order"));
		// Once accepted, the fresh request is the order now waiting for payment at the top, with
		// the priced fare in place of the estimate.
		waitFor(() -> row(list, 0).endsWith("9.75|等待付款|"));

		ViewGroup tabs = records.findViewById(R.id.my_order_top_indicator);
		// The indicator's first child is the finished tab. After the click only the completed
		// order is listed.
		tabs.getChildAt(0).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("李小姐|2027.01.01|18:30|起点|西湖|终点|钱江新城|9.75|已完成|", row(list, 0));
		i = open(hub, list, 0);
		// A finished order opens the rating screen.
		assertEquals(PassengerForDriverScoreActivity.class.getName(), cls(i));
		assertEquals(done, i.getIntExtra("orderId", 0));
	}
}
