/*
 * Checks that PcbRequest keeps the login session cookie both in memory and in shared preferences,
 * and that /logged/ calls send it. The first test clears the in-memory cookies and reloads them
 * with initCookie, as a restart would, before a screen fetches the balance. The second starts a
 * /logged/ screen with no session and expects the login screen to be started next.
 */
package com.teltedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.teltedor.AppCase;
import com.teltedor.activity.ExchangeCouponsActivity;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.MyBalanceActivity;
import com.teltedor.activity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The session through PcbRequest: login's Set-Cookie is kept (also across a restart) and carried by
 * later /logged/ calls; without it a /logged/ call ends on the login screen.
 */
public class SessionTest extends AppCase {

	@Test
	public void loginSessionIsKeptAndCarriedByLoggedCalls() {
		login(PASSENGER);
		String session = PcbRequest.getCookie("signCiphertext");
		assertFalse(session == null || session.isEmpty());
		// The same value is saved in shared preferences, which is where initCookie reads it back
		// from.
		assertEquals(session, Util.getInstance().getSPString(RuntimeEnvironment.getApplication(), "signCiphertext"));

		// a restart reads the stored session back, and a /logged/ call carries it: the balance arrives
		PcbRequest.cookies.clear();
		PcbRequest.initCookie(RuntimeEnvironment.getApplication());
		MyBalanceActivity balance = start(MyBalanceActivity.class, null);
		// 100.0 is the seed passenger's balance. It arrives only when the reloaded cookie is sent.
		waitFor(() -> "100.0".equals(text(balance, R.id.my_balance_gold_tv)));
	}

	@Test
	public void loggedCallWithoutSessionOpensLogin() {
		// No login happens in this test, so the screen's /logged/ call goes out without a session.
		ExchangeCouponsActivity a = start(ExchangeCouponsActivity.class, null);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
	}
}
