package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.R;
import com.teltedor.fragment.DriverNoLoginGetOrderInfoFragment;
import com.teltedor.widget.PcbListView;

import org.junit.Test;

/** Job 2: a driver browses nearby requests, pulls to refresh, loads more and opens one. */
public class DriverBrowseTest extends DriverCase {

	@Test
	public void driverBrowsesNearbyRequestsFromTheHub() {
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
			f = x instanceof DriverNoLoginGetOrderInfoFragment ? (DriverNoLoginGetOrderInfoFragment) x : f;
		}
		PcbListView list = f.getView().findViewById(R.id.driver_not_login_pinche_info_listview);
		// ten orders and the passenger's common route: two pages of ten
		waitFor(() -> rows(list) == 10);
		tapMore(list);
		waitFor(() -> rows(list) == 11);

		int nearest = publish("浙大路口", 30.27, 120.15, "西湖", 30.25, 120.14);
		f.onRefresh();
		waitFor(() -> rows(list) == 10 && row(list, 0).contains("浙大路口"));
		assertTrue(row(list, 0).contains("李小姐"));

		tapRow(list, 0);
		Intent open = next(hub);
		assertEquals(DriverOrderDetail2Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(nearest, open.getIntExtra("orderId", -1));
	}
}
