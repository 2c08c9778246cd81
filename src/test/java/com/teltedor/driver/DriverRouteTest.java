/*
 * A driver with no commute route sets one from the hub. He picks home and company places through
 * the place search screen, sets the start time in a time picker, and then finds the same hub
 * showing the route's ends. Each pick starts the search screen for a result, and the result is
 * handed back with receiveResult. The screen saves to the server after each change, so the test
 * reads the route back from the server and polls until the saved values match.
 */
package com.teltedor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.MyCommonRouteInfoActivity;
import com.teltedor.activity.PoiSearchActivity;
import com.teltedor.activity.R;
import com.teltedor.fragment.DriverIsLoginSettingRouteFragment;
import com.teltedor.fragment.DriverLoginHaveCarNoSettingRouteFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A driver sets his commute route and work times, then sees it on the driver home. */
public class DriverRouteTest extends DriverCase {

	/** Picks a place in PoiSearchActivity opened for the given result and hands it back. */
	private void pick(MyCommonRouteInfoActivity route, int view, String keyword, int poi) {
		// Taps the field, starts the search screen it asked for, and waits for five nearby places.
		// With a keyword it also runs a search and taps the single hit, then taps row poi of the
		// main list. The search screen must then be finishing, and its result is handed back to
		// the route screen.
		route.findViewById(view).performClick();
		ShadowActivity.IntentForResult open = shadowOf(route).getNextStartedActivityForResult();
		assertEquals(PoiSearchActivity.class.getName(), open.intent.getComponent().getClassName());
		PoiSearchActivity p = start(PoiSearchActivity.class, open.intent);
		ListView pois = p.findViewById(R.id.lv_poi);
		waitFor(() -> rows(pois) == 5);
		if (keyword != null) {
			p.findViewById(R.id.tv_search).performClick();
			((EditText) p.findViewById(R.id.et_searchkey)).setText(keyword);
			ListView found = p.findViewById(R.id.lv_search);
			waitFor(() -> rows(found) == 1);
			tapRow(found, 0);
			// Any work posted by tapping the search hit runs before the nearby list is tapped.
			settle();
		}
		tapRow(pois, poi);
		assertTrue(p.isFinishing());
		shadowOf(route).receiveResult(open.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void driverSetsCommuteRouteAndTimesThenSeesItOnHisHome() {
		identity("DRIVER");
		login(DRIVER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		// With no route set, the first tab shows the no-route fragment, and its button opens the
		// route screen marked as coming from a driver.
		assertTrue(tab0(hub) instanceof DriverLoginHaveCarNoSettingRouteFragment);
		hub.findViewById(R.id.driver_login_have_car_no_setting_route_btn1).performClick();
		Intent toRoute = next(hub);
		assertTrue(toRoute.getBooleanExtra("isFromDriver", false));
		MyCommonRouteInfoActivity route = start(MyCommonRouteInfoActivity.class, toRoute);
		waitFor(() -> "您还没设置拼车线路，请您尽快设置，谢谢！".equals(toast()));
		// With no route saved, the start time shows its default of 07:30.
		assertEquals("07:30", text(route, R.id.my_common_route_info_et_start_time));

		pick(route, R.id.my_common_route_info_et_address_home, null, 0);
		assertEquals("30.270000,120.150000", text(route, R.id.my_common_route_info_et_address_home));
		// Setting only the home end is already saved, as the success toast shows.
		waitFor(() -> "设置成功".equals(toast()));
		pick(route, R.id.my_common_route_info_et_address_company, "钱江新城", 2);
		// The keyword search comes before the tap, so row 2 of the main list is a place near 钱江新城.
		assertEquals("30.245000,120.211000", text(route, R.id.my_common_route_info_et_address_company));

		route.findViewById(R.id.my_common_route_info_et_start_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("08:05", text(route, R.id.my_common_route_info_et_start_time));
		// The time is saved as hours × 100 + minutes: 8:05 becomes 805. The save is asynchronous,
		// so the server is polled.
		waitFor(() -> data(DRIVER, "/logged/commonLine/getCommonLine.do").getAsJsonObject()
				.get("onDutyTime").getAsInt() == 805);
		JsonObject line = data(DRIVER, "/logged/commonLine/getCommonLine.do").getAsJsonObject();
		// The off-duty time was never touched and keeps 1830.
		assertEquals(1830, line.get("offDutyTime").getAsInt());
		assertEquals(30270000, line.get("startLat").getAsInt());
		assertEquals(120211000, line.get("endLon").getAsInt());
		// The end's name is its coordinate text, because the place was shown that way.
		assertEquals("30.245000,120.211000", line.get("endName").getAsString());

		// back on the same hub: its first page is now the route home with both ends
		assertTrue(tab0(hub) instanceof DriverIsLoginSettingRouteFragment);
		waitFor(() -> "30.270000,120.150000".equals(text(hub, R.id.driver_start_addr)));
		assertEquals("30.245000,120.211000", text(hub, R.id.driver_end_addr));
	}
}
