/*
 * Covers account tasks against the server state kept by the test base: logging in, and being
 * logged out by a login elsewhere. It also covers editing the profile and uploading an avatar, the
 * balance, exchanging coins, redeeming codes, inviting friends, and viewing and adding a car. Most
 * tests log a fixed user in and open the hub through hub with an identity stored. They click an
 * entry, start the activity named by the intent the hub left, and check screen text, toasts and
 * the records read through serverState. shown is also used by AccountMoreTest to find the update
 * or promotion window.
 */
package com.teltedor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teltedor.AppCase;
import com.teltedor.activity.AddNewCarActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.ExchangeCouponsActivity;
import com.teltedor.activity.InvitePoliteActivity;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.MyBalanceActivity;
import com.teltedor.activity.MyCouponActivity;
import com.teltedor.activity.MyLoveCarActivity;
import com.teltedor.activity.PersonalInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.User;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbUpdateOrActiveDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Account jobs: login, the "mine" tab and its profile, balance, coins, coupons, car. */
public class AccountTest extends AppCase {

	/** The hub as the launcher opens it, for a user who has chosen an identity. */
	private ActivityController<CarSharingActivity> hub(String identity) {
		// The identity must be stored before the build; without one the hub finishes itself and
		// heads for the identity choice.
		identity(identity);
		return Robolectric.buildActivity(CarSharingActivity.class).setup();
	}

	private JsonObject serverUser(int id) throws Exception {
		Map<Integer, JsonObject> users = serverState("users");
		// Returns null when no record has that key, so a caller's next get then throws.
		return users.get(id);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void loginFromTheMineTabRefusesAWrongPassword() {
		ActivityController<CarSharingActivity> c = hub("PASSENGER");
		CarSharingActivity hub = c.get();
		hub.findViewById(R.id.carsharing_my).performClick();
		// While logged out, the mine tab shows its no-login block with some visible text.
		assertTrue(shownText(hub.findViewById(R.id.no_login_picture_layout)).length() > 0);
		hub.findViewById(R.id.no_login_welcome_tip).performClick();

		LoginActivity login = start(LoginActivity.class, started(hub, LoginActivity.class));
		type(login, R.id.login_tel, PASSENGER);
		type(login, R.id.login_password, "654321");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> "密码错误".equals(toast()));
		// A wrong password keeps the login screen open and stores no user.
		assertFalse(login.isFinishing());
		assertNull(Util.getInstance().getUser(login));

		type(login, R.id.login_password, "123456");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(login::isFinishing);
		// Pausing and resuming the hub is how it picks up the new user after the login screen
		// closes; the four profile fields are checked only afterwards.
		c.pause().resume();
		assertEquals("李小姐", text(hub, R.id.personal_info_nick_name));
		assertEquals("女", text(hub, R.id.personal_info_gender));
		assertEquals("28", text(hub, R.id.personal_info_age));
		assertEquals("杭州西湖区", text(hub, R.id.personal_info_addr));
	}

	@Test
	public void aLoginOnAnotherPhoneEndsThisSessionAndAsksAgain() throws Exception {
		login(PASSENGER);
		// A second login for the same number under another device key replaces the first session
		// on the server.
		post("deviceKey=another-phone", "/user/login.do", "tel", PASSENGER, "password", "123456");

		MyBalanceActivity balance = start(MyBalanceActivity.class, null);
		// The balance screen's next request finds the session gone: the stored user and the sign
		// cookie are cleared, and the login screen is started.
		waitFor(() -> Util.getInstance().getUser(balance) == null);
		assertNull(PcbRequest.getCookie("signCiphertext"));
		started(balance, LoginActivity.class);

		// A fresh login restores access, so the balance loads again.
		login(PASSENGER);
		MyBalanceActivity again = start(MyBalanceActivity.class, null);
		waitFor(() -> "100.0".equals(text(again, R.id.my_balance_gold_tv)));
	}

	@Test
	public void profileEditAndNewAvatar() throws Exception {
		// NEWCOMER is logged in before the hub is built, so the mine tab shows that user's profile
		// at once; the empty age shows the field is unset.
		login(NEWCOMER);
		ActivityController<CarSharingActivity> c = hub("PASSENGER");
		CarSharingActivity hub = c.get();
		assertEquals("赵先生", text(hub, R.id.personal_info_nick_name));
		assertEquals("", shownText(hub.findViewById(R.id.personal_info_age)));
		hub.findViewById(R.id.my_info_layout).performClick();
		Intent edit = started(hub, PersonalInfoActivity.class);
		// The hub stays paused while the edit screen is in front and is resumed only after the
		// result is handed back.
		c.pause();
		PersonalInfoActivity info = start(PersonalInfoActivity.class, edit);
		assertEquals("赵先生", text(info, R.id.personal_info_nickname_et));
		type(info, R.id.personal_info_nickname_et, "赵老师");
		type(info, R.id.personal_info_age_et, "30");
		type(info, R.id.personal_info_residence_et, "杭州滨江区");
		info.findViewById(R.id.common_title_operater).performClick();
		waitFor(info::isFinishing);
		// The edit screen finishes with result code 100, which receiveResult then passes to the
		// hub with the result intent.
		assertEquals(100, shadowOf(info).getResultCode());
		shadowOf(hub).receiveResult(edit, 100, shadowOf(info).getResultIntent());
		c.resume();
		assertEquals("赵老师|", shownText(hub.findViewById(R.id.personal_info_nick_name)));
		assertEquals("30|", shownText(hub.findViewById(R.id.personal_info_age)));
		assertEquals("杭州滨江区|", shownText(hub.findViewById(R.id.personal_info_addr)));
		// The server record under key 3 must hold the new name, so the edit was sent and not only
		// stored locally.
		assertEquals("赵老师", serverUser(3).get("username").getAsString());

		// the avatar: a photo from the gallery is uploaded and shown
		settle(); // the present photo has come
		// Storage is reported as mounted before the avatar click, so the photo flow runs with
		// storage present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hub.findViewById(R.id.my_picture).performClick();
		// Item 1 of the avatar dialog leads to the gallery, as the ACTION_PICK check below
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = next(hub);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = new File(hub.getCacheDir(), "picked.jpg");
		// A real 64 by 64 JPEG is written into the cache so the app has a file it can decode when
		// the result comes.
		android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
		shadowOf(hub).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The bytes the app saved for user 3 must equal the bytes the server received, so the
		// upload sent the saved file unchanged.
		File photo = new File(Util.getInstance().getPath("3", "image_portrait.jpg", hub));
		byte[] saved = Files.readAllBytes(photo.toPath());
		Map<Integer, byte[]> photos = serverState("photos");
		waitFor(() -> photos.containsKey(3));
		assertTrue(Arrays.equals(saved, photos.get(3)));
		android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable)
				((android.widget.ImageView) hub.findViewById(R.id.my_picture)).getDrawable();
		// The image view's bitmap must have been decoded from the picked file's path.
		assertEquals(picked.getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());

		// the system ends the app while the gallery is in front: the picture picked still comes
		hub.findViewById(R.id.my_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The pick request is taken from the hub now so its request code can be delivered after
		// the hub is rebuilt.
		ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
		Bundle state = new Bundle();
		// Tearing down with saved state and rebuilding from that bundle mimics the system ending
		// and restoring the app; the result then goes to the new instance.
		c.pause().stop().saveInstanceState(state).destroy();
		CarSharingActivity again = Robolectric.buildActivity(CarSharingActivity.class).create(state).start()
				.restoreInstanceState(state).postCreate(state).get();
		// Clearing the server photos means the wait below passes only on an upload made by the
		// rebuilt hub.
		photos.clear();
		shadowOf(again).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> photos.containsKey(3));
	}

	@Test
	public void balanceAndCoinsForACoupon() throws Exception {
		login(PASSENGER);
		CarSharingActivity hub = hub("PASSENGER").get();
		hub.findViewById(R.id.my_balance_layout).performClick();
		MyBalanceActivity balance = start(MyBalanceActivity.class, started(hub, MyBalanceActivity.class));
		// The balance comes from a request after start, hence the wait instead of a direct check.
		waitFor(() -> "100.0".equals(text(balance, R.id.my_balance_gold_tv)));

		hub.findViewById(R.id.my_pinche_coin_layout).performClick();
		ExchangeCouponsActivity coins = start(ExchangeCouponsActivity.class, started(hub, ExchangeCouponsActivity.class));
		settle();
		coins.findViewById(R.id.tv_conversion_twenty).performClick();
		waitFor(() -> "兑换成功，获得20元优惠券".equals(toast()));
		// The coin count is read from the server record; the refused exchange that follows must
		// leave it unchanged. It is checked again after settle so a late request would show.
		assertEquals(200, serverUser(2).get("_coins").getAsInt());
		settle();
		coins.findViewById(R.id.tv_conversion_five).performClick();
		assertEquals("拼车币不足，无法兑换", toast());
		settle();
		assertEquals(200, serverUser(2).get("_coins").getAsInt());
	}

	@Test
	public void couponsRedeemACodeOnceAndInviteFriends() {
		login(PASSENGER);
		CarSharingActivity hub = hub("PASSENGER").get();
		hub.findViewById(R.id.my_coupon_layout).performClick();
		MyCouponActivity coupons = start(MyCouponActivity.class, started(hub, MyCouponActivity.class));
		ListView list = coupons.findViewById(R.id.my_coupon_list);
		// Two coupons load at first; the redeemed code adds a third row.
		waitFor(() -> rows(list) == 2);
		// Position 0 holds no coupon, so position 1 is the first coupon; only the tapped row shows
		// its rules, and row 2 keeps them gone.
		list.performItemClick(null, 1, 0); // a tap shows the first coupon's rules
		assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.coupon_role).getVisibility());
		assertEquals(android.view.View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.coupon_role).getVisibility());

		type(coupons, R.id.my_coupon_input, "PCB888");
		coupons.findViewById(R.id.my_coupon_btn).performClick();
		waitFor(() -> "兑换成功，获得10元优惠券".equals(toast()));
		waitFor(() -> rows(list) == 3);
		type(coupons, R.id.my_coupon_input, "PCB888");
		coupons.findViewById(R.id.my_coupon_btn).performClick();
		// A repeated code and an unknown one each get their own refusal toast and add no row, as
		// the count of 3 after settle confirms.
		waitFor(() -> "您已使用过该兑换码".equals(toast()));
		type(coupons, R.id.my_coupon_input, "ZZZ999");
		coupons.findViewById(R.id.my_coupon_btn).performClick();
		waitFor(() -> "兑换码无效".equals(toast()));
		settle();
		assertEquals(3, rows(list));

		coupons.findViewById(R.id.immediately_invite).performClick(); // 立即邀请好友, shown while no coupon is
		started(coupons, InvitePoliteActivity.class);
		// The title's operator button also opens the invite screen; that intent is the one started
		// here.
		coupons.findViewById(R.id.common_title_operater).performClick();
		InvitePoliteActivity invite = start(InvitePoliteActivity.class, started(coupons, InvitePoliteActivity.class));
		assertEquals("YQ0002", text(invite, R.id.cdkey));
		invite.findViewById(R.id.click_copy_btn).performClick();
		ClipboardManager cb = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the invite code on the clipboard as the first item of the primary
		// clip.
		assertEquals("YQ0002", cb.getPrimaryClip().getItemAt(0).getText().toString());
		invite.findViewById(R.id.share_btn).performClick();
		Intent chooser = next(invite);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The send intent wrapped in the chooser must carry a registration link with the user's
		// own code.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("reg.jsp?cdkey=YQ0002"));
	}

	@Test
	public void myCarAndAddingOne() throws Exception {
		login(DRIVER);
		CarSharingActivity hub = hub("DRIVER").get();
		hub.findViewById(R.id.my_love_car_layout).performClick();
		MyLoveCarActivity car = start(MyLoveCarActivity.class, started(hub, MyLoveCarActivity.class));
		assertEquals("大众 朗逸", text(car, R.id.my_love_car_type_tv));
		assertEquals("浙A12345", text(car, R.id.my_love_car_licence_tv));
		// The first hub is finished before the user changes, so the next hub is built afresh for
		// NEWCOMER.
		hub.finish();

		login(NEWCOMER);
		// Waiting until the stored user's number changes ensures the switch is done before the new
		// hub reads it.
		waitFor(() -> NEWCOMER.equals(Util.getInstance().getUser(RuntimeEnvironment.getApplication()).getTel()));
		hub = hub("DRIVER").get();
		hub.findViewById(R.id.carsharing_my).performClick();
		// Drains every intent the driver tab started by itself, so started below finds the one
		// from the car entry.
		while (next(hub) != null) {
			// what the driver tab opened by itself
		}
		hub.findViewById(R.id.my_love_car_layout).performClick();
		Intent toAdd = started(hub, AddNewCarActivity.class);
		// A user with no car is sent to the add screen, and the intent has no back2Passenger
		// extra.
		assertFalse(toAdd.hasExtra("back2Passenger"));
		AddNewCarActivity add = start(AddNewCarActivity.class, toAdd);
		ListView brands = add.findViewById(R.id.add_new_car_brand_list);
		waitFor(() -> brands.getAdapter().getCount() > 0);
		// Item 0 of the brand list is the index header A, not a brand.
		assertEquals("A", ((TextView) brands.getAdapter().getView(0, null, brands).findViewById(R.id.cartype_title))
				.getText().toString());
		brands.performItemClick(null, 0, 0);
		add.findViewById(R.id.add_new_car_submit_btn).performClick();
		// Picking that header and submitting gives the brand-empty toast from the app's strings.
		assertEquals(add.getString(R.string.add_new_car_brand_empty), toast());
		int dazhong = -1;
		// The brand is found by name because its position depends on the server data; the last
		// match wins, and -1 stays if none matches.
		for (int i = 0; i < brands.getAdapter().getCount(); i++) {
			if ("大众".equals(((com.teltedor.entity.CarBrand) brands.getAdapter().getItem(i)).getCarBrandName())) {
				dazhong = i;
			}
		}
		brands.performItemClick(null, dazhong, dazhong);
		assertEquals("大众", text(add, R.id.add_new_car_brand_tv));
		type(add, R.id.add_new_car_plate_et, "浙B54321");
		add.findViewById(R.id.add_new_car_submit_btn).performClick();
		waitFor(add::isFinishing);
		CarSharingActivity same = hub; // the hub's driver page now asks for a route
		same.findViewById(R.id.carsharing_near).performClick();
		waitFor(() -> shownText(same.findViewById(R.id.carsharing_container)).contains("设置我的常用路线"));
		User user = Util.getInstance().getUser(add);
		// The new licence must reach the local user, the server record under key 3 and a newly
		// started car screen.
		assertEquals("浙B54321", user.getCar().getLicence());
		assertEquals("浙B54321", serverUser(3).getAsJsonObject("car").get("licence").getAsString());
		car = start(MyLoveCarActivity.class, null);
		assertEquals("浙B54321", text(car, R.id.my_love_car_licence_tv));
	}

	/** The promotion or update window that shows, if one does. */
	static PcbUpdateOrActiveDialog shown() {
		// Scans every dialog shown so far and returns the first update or promotion window that is
		// still showing; a dismissed window is skipped, so null means none is open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof PcbUpdateOrActiveDialog && d.isShowing()) {
				return (PcbUpdateOrActiveDialog) d;
			}
		}
		return null;
	}

	@Test
	public void aCityPromotionShowsOnTheFirstFixAndOpensItsPage() {
		// Reset for the same reason as in AccountMoreTest: the field is static and carries over
		// between tests.
		com.teltedor.util.Constant.is_update_or_active_dialog_show = false;
		CarSharingActivity hub = hub("PASSENGER").get();
		waitFor(() -> shown() != null);
		Dialog d = shown();
		// The passenger hub shows a promotion window whose title names the city.
		assertEquals("拼车杭州上线", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
		d.findViewById(R.id.submit).performClick();
		Intent page = started(hub, com.teltedor.activity.CarServiceActivity.class);
		// The value under this extra key chooses which page CarServiceActivity loads; JCHD leads
		// to the activities page checked below.
		assertEquals("JCHD", page.getStringExtra("JCHD OR QCFW"));
		com.teltedor.activity.CarServiceActivity web = start(com.teltedor.activity.CarServiceActivity.class, page);
		assertEquals("精彩活动", text(web, R.id.common_back_title));
		assertEquals("http://www.carpool.example/m/activity.jsp",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.car_service_webview)).getLastLoadedUrl());
	}
}
