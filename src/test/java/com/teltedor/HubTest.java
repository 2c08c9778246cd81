/*
 * Checks how the hub starts for each identity. A first run goes through the identity choice. A
 * passenger hub holds four pager tabs and can badge its record tab. A driver hub replaces its
 * first page once the driver logs in. The helpers tabs and has scan the fragments held by the
 * hub's support fragment manager, matching by instance so subclasses count too.
 */
package com.teltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.ChoiceIdentityActivity;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.R;
import com.teltedor.fragment.DriverLoginHaveCarNoSettingRouteFragment;
import com.teltedor.fragment.DriverNoLoginGetOrderInfoFragment;
import com.teltedor.fragment.MessageFragment;
import com.teltedor.fragment.MyBookOrderRecordFragment;
import com.teltedor.fragment.MyPersonalCenterFragment;
import com.teltedor.fragment.PassengerNearFragment;
import com.teltedor.util.Util;
import com.teltedor.widget.BadgeView;

import org.junit.Test;

import java.util.List;

/** The app's start: the identity choice on a first run, then the hub with its four tabs. */
public class HubTest extends AppCase {

	private List<Fragment> tabs(CarSharingActivity hub) {
		// Every fragment the manager holds is returned, not only the one in view, so a tab passes
		// the check once the pager has created it.
		return hub.getSupportFragmentManager().getFragments();
	}

	private boolean has(List<Fragment> tabs, Class<?> cls) {
		// Linear scan: an empty list gives false, and several fragments of one class still give
		// true.
		for (Fragment f : tabs) {
			if (cls.isInstance(f)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstRunChoosesIdentityThenOpensTheHub() {
		CarSharingActivity first = start(CarSharingActivity.class, null);
		// With no identity stored the hub finishes at once, and the intent it leaves must name the
		// choice activity.
		assertTrue(first.isFinishing());
		Intent choice = next(first);
		assertEquals(ChoiceIdentityActivity.class.getName(), choice.getComponent().getClassName());

		ChoiceIdentityActivity c = start(ChoiceIdentityActivity.class, choice);
		c.findViewById(R.id.choice_identity_driver).performClick();
		// The click stores the identity, read back through Util, before the hub is started from
		// the intent the choice leaves.
		assertEquals("DRIVER", Util.getInstance().getUserIdentify(c));
		CarSharingActivity hub = start(CarSharingActivity.class, next(c));
		assertFalse(hub.isFinishing());
		assertEquals("车主", text(hub, R.id.carsharing_identify));
	}

	@Test
	public void passengerHubHasFourTabs() {
		identity("PASSENGER");
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		ViewPager pager = hub.findViewById(R.id.carsharing_container);
		// The adapter must report four pages; the checks below then require one fragment of each
		// tab type.
		assertEquals(4, pager.getAdapter().getCount());
		List<Fragment> tabs = tabs(hub);
		assertTrue(has(tabs, PassengerNearFragment.class));
		assertTrue(has(tabs, MessageFragment.class));
		assertTrue(has(tabs, MyBookOrderRecordFragment.class));
		assertTrue(has(tabs, MyPersonalCenterFragment.class));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.carsharing_publish).getVisibility());

		hub.findViewById(R.id.carsharing_my).performClick();
		// Index 3 is the last of the four pages, numbered 0 to 3.
		assertEquals(3, pager.getCurrentItem());
		assertEquals("我的", text(hub, R.id.carsharing_title));

		// the order record fragment's notice marks the record tab
		hub.sendIsShowOrder(true);
		// The badge is looked for as the second child of the record tab's parent, so the tab must
		// be the first child there.
		ViewGroup record = (ViewGroup) hub.findViewById(R.id.carsharing_record).getParent();
		assertTrue(record.getChildAt(1) instanceof BadgeView);
		assertEquals(View.VISIBLE, record.getChildAt(1).getVisibility());
	}

	@Test
	public void driverTabFollowsLogin() {
		identity("DRIVER");
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		assertTrue(has(tabs(hub), DriverNoLoginGetOrderInfoFragment.class));
		// A driver hub has no publish button at all: gone, not merely invisible.
		assertEquals(View.GONE, hub.findViewById(R.id.carsharing_publish).getVisibility());

		// logging in from the hub: its first page becomes the one for a driver with a car and no route
		hub.findViewById(R.id.carsharing_my).performClick();
		hub.findViewById(R.id.no_login_welcome_tip).performClick();
		started(hub, LoginActivity.class);
		login(DRIVER);
		hub.findViewById(R.id.carsharing_near).performClick();
		ViewPager pager = hub.findViewById(R.id.carsharing_container);
		// After login, page 0 is read from the adapter. Its view must be parented by the pager, so
		// the new page is the one actually placed, not only built.
		Fragment first = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
		assertTrue(first instanceof DriverLoginHaveCarNoSettingRouteFragment);
		assertEquals(pager, first.getView().getParent());
		// The page's visible text must include the route-setting prompt.
		assertTrue(shownText(first.getView()).contains("设置我的常用路线"));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.carsharing_workSwitch).getVisibility());
	}
}
