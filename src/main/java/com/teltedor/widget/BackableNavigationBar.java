/*
 * Every constructor calls init after super, so the bar gets its white "< 返回" TextView in the left
 * view group however it is created or inflated. After that, the back behaviour needs nothing from
 * the screen that holds the bar.
 */
package com.teltedor.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Navigation bar whose left side is a back button: tapping it finishes the Activity that holds
 * the bar, so the screens using it need no back listener of their own.
 */
public class BackableNavigationBar extends GeneralNavigationBar {

	private TextView tvBack;

	public BackableNavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BackableNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BackableNavigationBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		tvBack = new TextView(getContext());
		tvBack.setText("< 返回");
		tvBack.setTextColor(Color.WHITE);
		tvBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Centred vertically so the text lines up with the rest of the bar's height.
		tvBack.setGravity(Gravity.CENTER_VERTICAL);
		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an Activity Context can be finished. Under any other Context, such as a
				// wrapper, the tap does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
		// The view is added after the GeneralNavigationBar constructor has run, so whatever that
		// constructor builds is already in place.
		getLeftViewGroup().addView(tvBack);
	}

}
