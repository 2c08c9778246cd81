/*
 * RelativeLayout bar that builds, in code, a left and a right horizontal LinearLayout pinned to
 * its edges and a single-line white title centred in the bar. The getters hand these three views
 * out so that callers or subclasses can fill them. All three constructors run the same setup, and
 * dip2px converts its dp sizes to pixels.
 */
package com.teltedor.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar with a group of views on the left, a title in the middle and a group on the right.
 * Subclasses put their own views into the two groups.
 */
public class GeneralNavigationBar extends RelativeLayout {

	private LinearLayout mLeftViewGroup;

	private TextView mTitle;

	private LinearLayout mRightViewGroup;

	public GeneralNavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBar(context);
	}

	public GeneralNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBar(context);
	}

	public GeneralNavigationBar(Context context) {
		super(context);
		initBar(context);
	}

	/**
	 * Builds the three parts in code. A background given in the layout is kept; without one the
	 * bar gets a blue one, so its white text stays readable.
	 */
	private void initBar(Context context) {
		// Horizontal padding for both sides of each side group; 10dp is 20px at density 2.
		int padding = dip2px(10);
		// Only a minimum: content taller than 48dp still makes the bar taller.
		setMinimumHeight(dip2px(48));
		// This runs after the super constructor has applied the layout attributes, so a background
		// set in XML is already in place here and is kept.
		if (getBackground() == null) {
			setBackgroundColor(Color.parseColor("#2D8CE0"));
		}

		mLeftViewGroup = new LinearLayout(context);
		mLeftViewGroup.setOrientation(LinearLayout.HORIZONTAL);
		mLeftViewGroup.setGravity(Gravity.CENTER_VERTICAL);
		mLeftViewGroup.setPadding(padding, 0, padding, 0);
		// The side groups fill the bar's height, so their CENTER_VERTICAL gravity centres their
		// children across the whole bar.
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mLeftViewGroup, leftParams);

		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setSingleLine(true);
		mTitle.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT centres the title on the whole bar, however wide the side groups are.
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mTitle, titleParams);

		mRightViewGroup = new LinearLayout(context);
		mRightViewGroup.setOrientation(LinearLayout.HORIZONTAL);
		mRightViewGroup.setGravity(Gravity.CENTER_VERTICAL);
		mRightViewGroup.setPadding(padding, 0, padding, 0);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mRightViewGroup, rightParams);
	}

	protected int dip2px(float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 3dp at density
		// 1.5 is 4.5, which gives 5, where plain truncation would give 4.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public LinearLayout getLeftViewGroup() {
		return mLeftViewGroup;
	}

	public TextView getTitle() {
		return mTitle;
	}

	public LinearLayout getRightViewGroup() {
		return mRightViewGroup;
	}

}
