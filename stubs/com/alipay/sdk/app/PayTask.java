/*
 * Stand-in for the Alipay payment SDK (billing, which cannot be had here): no payment is ever
 * made, so {@link #pay(String)} answers "not paid" (resultStatus 6001, cancelled by the user).
 * Only a test may make the next call answer paid, through {@link #setAnswerPaidForTest(boolean)}.
 * Result string: resultStatus={code};memo={text};result={text}, code 9000 = paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean answerPaidForTest;

	/**
	 * The activity is not kept or used; the real PayTask shows its payment screens over it.
	 */
	public PayTask(Activity activity) {
	}

	/** TEST ONLY: makes the next {@link #pay(String)} (one call) answer paid. */
	public static void setAnswerPaidForTest(boolean paid) {
		answerPaidForTest = paid;
	}

	/** Asks for the payment of orderInfo; answers at once (the real call blocks until the user is done). */
	public String pay(String orderInfo) {
		if (answerPaidForTest) {
			answerPaidForTest = false;
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
