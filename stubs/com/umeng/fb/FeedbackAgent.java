/*
 * Stand-in for the Umeng feedback SDK (a service that cannot be had here): opens the plain
 * feedback screen {@link FeedbackActivity}. With no feedback server there are no replies to
 * sync or push, and no audio feedback.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void sync() {
	}

	public void openAudioFeedback() {
	}

	public void closeAudioFeedback() {
	}

	public void openFeedbackPush() {
	}

	public void startFeedbackActivity() {
		Intent intent = new Intent(context, FeedbackActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
