package com.teltedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.teltedor.AppCase;
import com.teltedor.activity.ExchangeCouponsActivity;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The session through PcbRequest: login's Set-Cookie is kept (also across a restart) and carried by
 * later /logged/ calls; without it a /logged/ call ends on the login screen.
 */
public class SessionTest extends AppCase {

	/** Opens the coin exchange (a /logged/ GET of the coins) and waits until its answer is in. */
	private ExchangeCouponsActivity openExchange() {
		ExchangeCouponsActivity a = start(ExchangeCouponsActivity.class, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return a;
	}

	/** Clicks an exchange and waits for the toast it ends with. */
	private String exchange(Activity a, int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitFor(() -> toast() != null && ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		return toast();
	}

	@Test
	public void loginSessionIsKeptAndCarriedByLoggedCalls() {
		login(PASSENGER);
		String session = PcbRequest.getCookie("signCiphertext");
		assertFalse(session == null || session.isEmpty());
		assertEquals(session, Util.getInstance().getSPString(RuntimeEnvironment.getApplication(), "signCiphertext"));

		// coins (2000) arrive through the session, the exchange is made with it
		assertEquals("兑换成功，获得5元优惠券", exchange(openExchange(), R.id.tv_conversion_five));

		// a restart reads the stored session back
		PcbRequest.cookies.clear();
		PcbRequest.initCookie(RuntimeEnvironment.getApplication());
		ExchangeCouponsActivity a = openExchange();
		assertEquals("兑换成功，获得10元优惠券", exchange(a, R.id.tv_conversion_ten));
		// the server deducted both: 550 left, which the screen reloaded after the exchange
		assertEquals("拼车币不足，无法兑换", exchange(a, R.id.tv_conversion_twenty));
	}

	@Test
	public void loggedCallWithoutSessionOpensLogin() {
		ExchangeCouponsActivity a = start(ExchangeCouponsActivity.class, null);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
	}
}
