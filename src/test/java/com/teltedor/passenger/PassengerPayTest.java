/*
 * Exercises the online pay screen reached from an accepted order. The first test picks a coupon,
 * names the insured person and pays from the balance with a password. The second sets a first
 * password and pays through Alipay. payScreen follows the real path from order detail to pay
 * screen, and the other helpers fill the insurance fields and confirm the amount dialog. The
 * PayTask test switch makes Alipay answer unpaid and then paid. Each payment is checked in the
 * intents the screen starts and in the order, balance and coupon data the server returns.
 */
package com.teltedor.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.teltedor.activity.AliPayActivity;
import com.teltedor.activity.MyPayPswSettingActivity;
import com.teltedor.activity.OnlinePayActivity;
import com.teltedor.activity.PassengerOrderDetailActivity;
import com.teltedor.activity.R;
import com.teltedor.activity.SelectCouponActivity;
import com.teltedor.alipay.AlipayOrderInfo;

import org.junit.Test;

/** Pay an accepted order with a coupon from the balance, name the insured person, set a password, try Alipay. */
public class PassengerPayTest extends PassengerCase {

	/** The pay screen as the order detail opens it. */
	private OnlinePayActivity payScreen(int id) {
		// Waits for the pay area before clicking, because it appears only once the order has
		// loaded as accepted.
		PassengerOrderDetailActivity d = start(PassengerOrderDetailActivity.class, withOrder(id));
		waitFor(() -> d.findViewById(R.id.passenger_book_info_pay_layout).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.passenger_book_info_pay_btn).performClick();
		OnlinePayActivity p = start(OnlinePayActivity.class, next(d));
		// The coupon count text is filled from the server, so its "可用" marks the pay screen as
		// loaded.
		waitFor(() -> text(p, R.id.online_pay_coupon_content).contains("可用"));
		return p;
	}

	/**
	 * Fills the name, ID card number and agreement tick together. Both payment tests set this
	 * whole group before payNow.
	 */
	private static void insured(OnlinePayActivity p, String name) {
		((EditText) p.findViewById(R.id.online_pay_real_name_cotent)).setText(name);
		((EditText) p.findViewById(R.id.online_pay_identity_card_content)).setText("330106199001011234");
		((CheckBox) p.findViewById(R.id.cb_read_and_agree)).setChecked(true);
	}

	/**
	 * The confirmation dialog states the amount to be charged. Checking it ties the charge to the
	 * price left after any coupon.
	 */
	private static void payNow(OnlinePayActivity p, String amount) {
		p.findViewById(R.id.pay_pay_btn).performClick();
		assertTrue(dialogText().contains("本次订单将支付" + amount + "元"));
		tapDialog(p.getString(R.string.pay));
	}

	@Test
	public void payFromTheBalanceWithACoupon() {
		login(PASSENGER);
		int id = book(PASSENGER);
		accept(id);
		OnlinePayActivity p = payScreen(id);
		assertEquals("2张优惠劵可用", text(p, R.id.online_pay_coupon_content));
		assertEquals("9.75", text(p, R.id.online_pay_order_price));
		// The seed passenger already has a pay password, so the set-password button is hidden. The
		// NEWCOMER test sees it shown.
		assertEquals(View.GONE, p.findViewById(R.id.btn_setpassword).getVisibility());

		p.findViewById(R.id.online_pay_coupon_content).performClick();
		Intent pick = next(p);
		SelectCouponActivity c = start(SelectCouponActivity.class, pick);
		ListView list = c.findViewById(R.id.my_coupon_list);
		waitFor(() -> list.getAdapter().getCount() == 4); // two coupons between the list's header and footer
		list.performItemClick(new View(c), 1, 1); // the newest: 3 yuan for rides up to 20
		giveBack(p, pick, c);
		// The price after the coupon is the amount payNow later expects the dialog to state.
		assertEquals("3.0", text(p, R.id.online_pay_order_price));

		insured(p, "李丽");
		((RadioButton) p.findViewById(R.id.rb_yue)).setChecked(true);
		((EditText) p.findViewById(R.id.online_pay_input_payment_password)).setText("123456");
		payNow(p, "3.0");
		Intent detail = waitNext(p);
		assertEquals(PassengerOrderDetailActivity.class.getName(), cls(detail));
		assertEquals(id, detail.getIntExtra("orderId", 0));
		JsonObject o = order(id);
		assertEquals("PAID", o.get("state").getAsString());
		assertEquals("3.0", o.get("actualPrice").getAsString());
		// The balance falls by the amount paid: the seed's 100.0, as SessionTest reads it, minus
		// 3.0 is 97.0.
		assertEquals(97.0, data(PASSENGER, "/logged/user/getUserCoinAndGold.do").getAsJsonObject().get("gold").getAsDouble(), 1e-9);
		// Of the two coupons, the one just used is gone, leaving a total of 1.
		assertEquals(1, data(PASSENGER, "/logged/coupon/getMyCoupons.do").getAsJsonObject().get("total").getAsInt());

		// the insured person is kept for the next payment
		int next = book(PASSENGER);
		accept(next);
		OnlinePayActivity second = payScreen(next);
		RadioGroup people = second.findViewById(R.id.ll_radio);
		// The saved person becomes the first choice, and an option to add another person follows
		// it.
		assertEquals("李丽", ((RadioButton) people.getChildAt(0)).getText().toString());
		assertEquals("添加其他保险人", ((RadioButton) people.getChildAt(1)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.home_search_work_layout).getVisibility());
	}

	@Test
	public void setAPasswordThenAlipayAnswersUnpaidThenPaid() {
		login(NEWCOMER);
		int id = book(NEWCOMER);
		accept(id);
		OnlinePayActivity p = payScreen(id);
		assertEquals("1张优惠劵可用", text(p, R.id.online_pay_coupon_content)); // his registration gift
		p.findViewById(R.id.btn_setpassword).performClick();
		Intent set = next(p);
		MyPayPswSettingActivity s = start(MyPayPswSettingActivity.class, set);
		((EditText) s.findViewById(R.id.pay_psw_first_et)).setText("654321");
		((EditText) s.findViewById(R.id.pay_psw_second_et)).setText("654321");
		s.findViewById(R.id.pay_psw_confirm_btn).performClick();
		// The password screen finishes by itself once the password is set. Only then is its result
		// handed back to the pay screen.
		waitFor(s::isFinishing);
		giveBack(p, set, s);
		assertEquals(View.GONE, p.findViewById(R.id.btn_setpassword).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.online_pay_input_payment_password).getVisibility());

		insured(p, "赵先生");
		((RadioButton) p.findViewById(R.id.rb_zfb)).setChecked(true);
		payNow(p, "9.75");
		Intent ali = waitNext(p);
		assertEquals(AliPayActivity.class.getName(), cls(ali));
		assertEquals("9.75", ((AlipayOrderInfo) ali.getSerializableExtra("orderInfo")).getPrice());
		AliPayActivity a = start(AliPayActivity.class, ali);
		waitFor(a::isFinishing);
		// With the test switch off, Alipay answers not paid, and the Alipay screen finishes with
		// this toast.
		assertEquals(a.getString(R.string.ali_pay_not_complete), toast());
		giveBack(p, ali, a);
		// After an unpaid answer the pay screen opens nothing, so the same screen can be used to
		// try again.
		assertNull(next(p));
		// Read with NEWCOMER's session, since the order is his.
		assertEquals("WAIT_PAYMENT", order(NEWCOMER, id).get("state").getAsString());

		// tried again on the same screen: the balance with a wrong password, then Alipay answering paid opens the order
		((RadioButton) p.findViewById(R.id.rb_yue)).setChecked(true);
		((EditText) p.findViewById(R.id.online_pay_input_payment_password)).setText("111111");
		payNow(p, "9.75");
		// A wrong balance password only toasts. The order stays unpaid, so Alipay can still be
		// tried below.
		waitFor(() -> "支付密码错误".equals(toast()));
		((RadioButton) p.findViewById(R.id.rb_zfb)).setChecked(true);
		// The switch is static. The finally block turns it off again even if a step fails, so
		// other tests still get the unpaid answer.
		PayTask.setAnswerPaidForTest(true);
		try {
			payNow(p, "9.75");
			Intent again = waitNext(p);
			AliPayActivity paid = start(AliPayActivity.class, again);
			waitFor(paid::isFinishing);
			giveBack(p, again, paid);
		} finally {
			PayTask.setAnswerPaidForTest(false);
		}
		Intent detail = next(p);
		assertEquals(PassengerOrderDetailActivity.class.getName(), cls(detail));
		assertEquals(id, detail.getIntExtra("orderId", 0));
		// After a paid answer the pay screen opens the order detail and finishes itself.
		assertTrue(p.isFinishing());
	}
}
