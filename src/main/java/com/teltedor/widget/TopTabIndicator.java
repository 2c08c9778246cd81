/*
 * Two-tab horizontal bar whose state is the index in mCurrentIndex; select recolours both tabs and
 * sets their selected flags from that index. Construction selects the right tab. Clicks go through
 * onClick, which ignores the tab already selected and otherwise selects the other tab and notifies
 * the listener.
 */
package com.teltedor.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two tabs side by side over the order list: left (index 0) the completed orders, right (index 1)
 * the uncompleted ones. The selected tab is blue with white text. A tap on the other tab selects
 * it and reports its index; setLeftTab / setRightTab select without reporting.
 */
public class TopTabIndicator extends LinearLayout implements View.OnClickListener {

	/**
	 * Used as the selected tab's background and as the unselected tab's text colour, so the two
	 * tabs swap colours.
	 */
	private static final int COLOR_SELECTED = Color.parseColor("#2D8CE0");

	private TextView tvLeft;
	private TextView tvRight;
	// 当前选中：0 左，1 右
	private int mCurrentIndex = -1;
	private TabClick mTabClick;

	public TopTabIndicator(Context context) {
		super(context);
		init(context);
	}

	public TopTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		tvLeft = createTab(context, "已完成订单");
		tvRight = createTab(context, "未完成订单");
		addView(tvLeft);
		addView(tvRight);
		// Sets the default selection without notifying, since no listener can be set this early.
		setRightTab();
	}

	private TextView createTab(Context context, String text) {
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		TextView tab = new TextView(context);
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tab.setPadding(0, padding, 0, padding);
		// Width 0 and weight 1 give each tab half of the bar.
		tab.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		tab.setOnClickListener(this);
		return tab;
	}

	public void setLeftTab() {
		select(0);
	}

	public void setRightTab() {
		select(1);
	}

	private void select(int index) {
		mCurrentIndex = index;
		// The selected flag lets state-based drawables react; the colours are also set directly
		// below.
		tvLeft.setSelected(index == 0);
		tvRight.setSelected(index == 1);
		tvLeft.setBackgroundColor(index == 0 ? COLOR_SELECTED : Color.WHITE);
		tvLeft.setTextColor(index == 0 ? Color.WHITE : COLOR_SELECTED);
		tvRight.setBackgroundColor(index == 1 ? COLOR_SELECTED : Color.WHITE);
		tvRight.setTextColor(index == 1 ? Color.WHITE : COLOR_SELECTED);
	}

	public void setTabClick(TabClick tabClick) {
		mTabClick = tabClick;
	}

	@Override
	public void onClick(View v) {
		// Any click that does not come from tvLeft counts as the right tab.
		int index = v == tvLeft ? 0 : 1;
		// Tapping the tab already selected reports nothing.
		if (index == mCurrentIndex) {
			return;
		}
		select(index);
		if (mTabClick != null) {
			mTabClick.onTabClick(index);
		}
	}

	public interface TabClick {
		public void onTabClick(int index);
	}

}
