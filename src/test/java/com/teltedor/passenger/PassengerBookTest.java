/*
 * Drives the passenger booking screens end to end under Robolectric, using the launch, result,
 * dialog, toast and order-lookup helpers inherited from PassengerCase. Each test logs in as the
 * passenger, opens a screen, and acts on it through view clicks. Each intent a screen fires is
 * checked with next or waitNext and then started by hand, and giveBack returns the place search's
 * result to the publish screen. The order the screens store is then read back as JSON to check
 * state, coordinates, note and departure time. Picked places are shown as "lat,lng" text with six
 * decimals.
 */
package com.teltedor.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.baidu.mapapi.search.core.PoiInfo;
import com.google.gson.JsonObject;
import com.teltedor.activity.AutoCancelOrderForPassengerActivity;
import com.teltedor.activity.CarServiceActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.PassengerBookWaitingActivity;
import com.teltedor.activity.PoiSearchActivity;
import com.teltedor.activity.PublishOrderInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.db.bean.HistoryAddressTB;
import com.teltedor.entity.Address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Pick places, publish a ride request, wait for a driver and cancel, re-book after an automatic cancel. */
public class PassengerBookTest extends PassengerCase {

	/** Opens the place search from the address view, lets the location fix list the places around, taps one. */
	private PoiSearchActivity openSearch(PublishOrderInfoActivity p, int addressView, int addr) {
		// The addr extra tells the search which field it fills: the callers pass 0 for the start
		// and 1 for the destination.
		p.findViewById(addressView).performClick();
		Intent i = next(p);
		assertEquals(PoiSearchActivity.class.getName(), cls(i));
		assertEquals(addr, i.getIntExtra("addr", -1));
		PoiSearchActivity s = start(PoiSearchActivity.class, i);
		ListView pois = s.findViewById(R.id.lv_poi);
		// The nearby list fills asynchronously after the location fix, so the method returns only
		// once all five rows are present.
		waitFor(() -> pois.getAdapter().getCount() == 5);
		return s;
	}

	private static void tapRow(PoiSearchActivity s, int list, int row) {
		ListView l = s.findViewById(list);
		// A detached View stands in for the row view, and the row index is passed as both position
		// and id, so the item listener sees the same values a real tap would give.
		l.performItemClick(new View(s), row, row);
	}

	private void pickNearMe(PublishOrderInfoActivity p, int addressView, int addr, int row) {
		PoiSearchActivity s = openSearch(p, addressView, addr);
		tapRow(s, R.id.lv_poi, row);
		// Tapping a row must make the search close itself with its result; giveBack then delivers
		// that result to p as if returning from the launched search.
		assertTrue(s.isFinishing());
		giveBack(p, new Intent(p, PoiSearchActivity.class), s);
	}

	private PublishOrderInfoActivity publishScreen() {
		// Identity and login are set before the hub starts, so the hub is created for a logged-in
		// passenger.
		identity("PASSENGER");
		login(PASSENGER);
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		// The publish screen is reached through the hub's button so that the launched intent, and
		// not just the screen, is checked.
		hub.findViewById(R.id.carsharing_publish).performClick();
		Intent i = next(hub);
		assertEquals(PublishOrderInfoActivity.class.getName(), cls(i));
		return start(PublishOrderInfoActivity.class, i);
	}

	/**
	 * Depth-first walk of the view tree, so pickers come back in layout order; the date dialog's
	 * day, hour and minute pickers are indexed 0, 1, 2 below.
	 */
	private static List<NumberPicker> pickers(View v, List<NumberPicker> found) {
		if (v instanceof NumberPicker) {
			found.add((NumberPicker) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				pickers(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void pickPlacesAndPublishARideRequest() {
		PublishOrderInfoActivity p = publishScreen();
		// start: a place near me, from the reverse geocoder
		pickNearMe(p, R.id.home_search_work_start, 0, 0);
		assertEquals("30.270000,120.150000", text(p, R.id.home_search_work_start));

		// destination: typed, suggested among the places the map search knows, at its own point, kept in the history
		PoiSearchActivity s = openSearch(p, R.id.home_search_work_end, 1);
		s.findViewById(R.id.tv_search).performClick();
		((EditText) s.findViewById(R.id.et_searchkey)).setText("钱江");
		ListView sug = s.findViewById(R.id.lv_search);
		waitFor(() -> sug.getAdapter() != null && sug.getAdapter().getCount() == 1);
		assertEquals("杭州市钱江新城", sug.getAdapter().getItem(0));
		tapRow(s, R.id.lv_search, 0);
		waitFor(() -> s.findViewById(R.id.ll_mapsearch).getVisibility() == View.VISIBLE);
		tapRow(s, R.id.lv_poi, 0);
		// The chosen place comes back as a Serializable Address, and its latitude is held as an
		// integer in millionths of a degree: 30.245000 becomes 30245000.
		assertEquals(206, shadowOf(s).getResultCode());
		Address end = (Address) shadowOf(s).getResultIntent().getSerializableExtra("address");
		assertEquals(30245000, end.getLat());
		assertEquals(179, end.getCityId());
		giveBack(p, new Intent(p, PoiSearchActivity.class), s);
		assertEquals("30.245000,120.210000", text(p, R.id.home_search_work_end));
		// distance and fare estimate from the route search: 6.4 km, 1.5-2.5 a km of 6 km
		waitFor(() -> text(p, R.id.publish_order_info_distance).equals("路程共计6.4公里"));
		// 9.0 is 6 × 1.5 and 15.0 is 6 × 2.5.
		assertEquals("9.0 - 15.0", text(p, R.id.publish_order_info_money_region));

		// the history keeps the place once, through the ActiveAndroid replacement; one no longer found shows a message
		HistoryAddressTB gone = new HistoryAddressTB();
		gone.address = "杭州市火星路";
		// A history row saved without any coordinates, so that picking it must fall through to a
		// search that finds nothing.
		gone.save();
		PoiSearchActivity again = openSearch(p, R.id.home_search_work_end, 1);
		again.findViewById(R.id.tv_search).performClick();
		ListView history = again.findViewById(R.id.lv_history);
		// Two rows: the destination picked above, stored once rather than twice, and the row saved
		// just before.
		assertEquals(2, history.getAdapter().getCount());
		tapRow(again, R.id.lv_history, 0);
		ListView pois = again.findViewById(R.id.lv_poi);
		// Picking a history row re-runs the map search for that place; its first result carries
		// the stored coordinates as its name.
		waitFor(() -> "30.245000,120.210000".equals(((PoiInfo) pois.getAdapter().getItem(0)).name));
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_mapsearch).getVisibility());
		again.findViewById(R.id.tv_search).performClick();
		tapRow(again, R.id.lv_history, 1);
		waitFor(() -> "抱歉，未找到结果".equals(toast()));
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_atsearch).getVisibility());// to search again
		// Finishing without a result leaves the destination field as it was.
		again.finish();

		// swap, twice back
		p.findViewById(R.id.home_and_work_change_position_img).performClick();
		assertEquals("30.245000,120.210000", text(p, R.id.home_search_work_start));
		assertEquals("30.270000,120.150000", text(p, R.id.home_search_work_end));
		// The second swap restores the original order, which the published order asserts below.
		p.findViewById(R.id.home_and_work_change_position_img).performClick();

		// departure time: tomorrow 08:30
		p.findViewById(R.id.publish_order_info_date_layout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		List<NumberPicker> n = pickers(d.getWindow().getDecorView(), new ArrayList<NumberPicker>());
		// Picker 0 value 1 selects the day after today, hour 8 is set directly, and minute value 6
		// yields :30, as the assertions below show.
		n.get(0).setValue(1);
		n.get(1).setValue(8);
		n.get(2).setValue(6);
		tapDialog("确定");
		assertEquals("(明天)", text(p, R.id.publish_order_info_tv_start_day));
		assertEquals("08:30", text(p, R.id.publish_order_info_tv_start_time));

		// fare rules
		p.findViewById(R.id.common_title_operater).performClick();
		Intent rules = next(p);
		assertEquals(CarServiceActivity.class.getName(), cls(rules));
		assertEquals("file:///android_asset/jfxq.html", rules.getStringExtra("url"));

		((EditText) p.findViewById(R.id.publish_order_info_tell_driver_message_et)).setText("带一个行李箱");
		p.findViewById(R.id.publish_order_info_btn_confirm_order).performClick();
		Intent wait = waitNext(p);
		assertEquals(PassengerBookWaitingActivity.class.getName(), cls(wait));
		// The waiting screen receives the order id as a String extra, so it is parsed before the
		// order lookup.
		JsonObject o = order(Integer.parseInt(wait.getStringExtra("orderId")));
		assertEquals("NEW", o.get("state").getAsString());
		assertEquals("30.270000,120.150000", o.get("startName").getAsString());
		assertEquals(30245000, o.get("endLat").getAsInt());
		assertEquals(6.4, o.get("journey").getAsDouble(), 1e-9);
		assertEquals("带一个行李箱", o.get("note").getAsString());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The stored departure time is the date as yyyyMMdd followed by HHmm.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime()) + "0830", o.get("departureTime").getAsString());
	}

	@Test
	public void publishRefusesNoStartTheSameEndAndAnIllegalNote() {
		PublishOrderInfoActivity p = publishScreen();
		// With nothing picked, the first check to fail is the missing start.
		p.findViewById(R.id.publish_order_info_btn_confirm_order).performClick();
		assertEquals(p.getString(R.string.start_is_null), toast());

		pickNearMe(p, R.id.home_search_work_start, 0, 1);
		// Row 1 for both fields gives start and destination the same place.
		pickNearMe(p, R.id.home_search_work_end, 1, 1);
		p.findViewById(R.id.publish_order_info_btn_confirm_order).performClick();
		assertEquals(p.getString(R.string.start_end_can_not_same), toast());

		// A different destination clears the same-place check, leaving only the note to be
		// rejected.
		pickNearMe(p, R.id.home_search_work_end, 1, 2);
		((EditText) p.findViewById(R.id.publish_order_info_tell_driver_message_et)).setText("<script>");
		p.findViewById(R.id.publish_order_info_btn_confirm_order).performClick();
		assertEquals(p.getString(R.string.input_type_limit), toast());
		settle();
		// After settling, no intent has been fired, so none of the three refusals opened the
		// waiting screen.
		assertEquals(null, next(p));
	}

	@Test
	public void waitThenCancelTheRequest() {
		login(PASSENGER);
		int id = book(PASSENGER);
		Intent i = new Intent().putExtra("orderId", String.valueOf(id));
		PassengerBookWaitingActivity w = start(PassengerBookWaitingActivity.class, i);
		// Advancing the main looper by 1.5 s lets the screen fill in how many drivers the request
		// was pushed to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(text(w, R.id.passage_book_wait_info).matches("正在将你的预约推送给\\d+位车主，请耐心等待司机应答。"));
		w.findViewById(R.id.common_title_operater).performClick();
		assertTrue(dialogText().contains("是否确定取消本次用车"));
		tapDialog(w.getString(R.string.confirm));
		Intent home = waitNext(w);
		assertEquals(CarSharingActivity.class.getName(), cls(home));
		assertTrue(w.isFinishing());
		// Cancelling is confirmed on the server side as well as by the return to the hub.
		assertEquals("CANCEL", order(id).get("state").getAsString());

		// the phone is turned while the next request's cancel is under way
		int next = book(PASSENGER);
		ActivityController<PassengerBookWaitingActivity> c = Robolectric.buildActivity(PassengerBookWaitingActivity.class,
				new Intent().putExtra("orderId", String.valueOf(next))).setup();
		// The controller keeps a handle on the activity so that it can be recreated like a
		// rotation.
		c.get().findViewById(R.id.common_title_operater).performClick();
		tapDialog(w.getString(R.string.confirm));
		// Runs main-looper tasks one at a time and stops once a progress dialog is showing, i.e.
		// while the cancel request is in flight.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {// till the fix has sent the cancel
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		c.recreate();
		// After recreation the cancel started by the old instance must still reach the server.
		waitFor(() -> "CANCEL".equals(order(next).get("state").getAsString()));
		settle();
	}

	@Test
	public void rebookAfterAnAutomaticCancel() {
		login(PASSENGER);
		// Picking rows 0 and 1 here stores the start and destination that a later re-book brings
		// back.
		PublishOrderInfoActivity first = start(PublishOrderInfoActivity.class, null);
		pickNearMe(first, R.id.home_search_work_start, 0, 0);
		pickNearMe(first, R.id.home_search_work_end, 1, 1);
		first.finish();

		AutoCancelOrderForPassengerActivity a = start(AutoCancelOrderForPassengerActivity.class, null);
		// The re-book button opens the publish screen, and the assertions below show it with the
		// last places filled in.
		a.findViewById(R.id.passage_book_wait_compelete).performClick();
		Intent i = next(a);
		assertEquals(PublishOrderInfoActivity.class.getName(), cls(i));
		// the last start and destination come back
		PublishOrderInfoActivity p = start(PublishOrderInfoActivity.class, i);
		assertEquals("30.270000,120.150000", text(p, R.id.home_search_work_start));
		assertEquals("30.271000,120.150000", text(p, R.id.home_search_work_end));
		// The two places differ by 0.001° of latitude, about 111 m, shown rounded to 0.1 km.
		waitFor(() -> text(p, R.id.publish_order_info_distance).equals("路程共计0.1公里"));
		p.findViewById(R.id.publish_order_info_btn_confirm_order).performClick();
		Intent wait = waitNext(p);
		assertEquals("NEW", order(Integer.parseInt(wait.getStringExtra("orderId"))).get("state").getAsString());

		// Leaving the auto-cancel screen through its back control goes to the hub rather than to
		// the previous screen.
		a.findViewById(R.id.common_title_back_layout).performClick();
		assertEquals(CarSharingActivity.class.getName(), cls(next(a)));
	}
}
