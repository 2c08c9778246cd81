/*
 * The constructor styles the badge with a red oval GradientDrawable, 10sp white centred text and
 * top-right FrameLayout params. onMeasure shrinks it to a dot when there is no text, and setText
 * forces it visible. setTargetView moves it into a FrameLayout over the target view. The
 * FrameLayout gravity and margins only take effect inside a FrameLayout parent, which
 * setTargetView ensures.
 */
package com.teltedor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small red mark over the top-right corner of another view: a dot when its text is empty, else
 * the text (e.g. a number) in white on red. Setting a text shows it again after
 * setVisibility(GONE).
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(Color.RED);
		setBackground(bg);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setGravity(Gravity.CENTER);
		// 4dp of side padding keeps digits away from the curved edge of the oval.
		setPadding(dip2px(4), 0, dip2px(4), 0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT);
		// The margins pull the badge slightly inward from the target's top-right corner.
		params.topMargin = dip2px(4);
		params.rightMargin = dip2px(8);
		setLayoutParams(params);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Every setText call, even with empty text, makes the badge visible. To hide it, callers
		// must call setVisibility after setting the text.
		setVisibility(View.VISIBLE);
	}

	/**
	 * An empty text draws a round dot of 9dp instead of an oval one line high.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the measured size with a square, so the oval background becomes a circle. At
		// density 2, dip2px(9) gives 18.5 truncated to 18 pixels per side.
		if (getText() == null || getText().length() == 0) {
			int dot = dip2px(9);
			setMeasuredDimension(dot, dot);
		}
	}

	/**
	 * Puts the badge over target. The target is wrapped in a FrameLayout that takes its place and
	 * layout params in the parent, unless its parent already is a FrameLayout.
	 */
	public void setTargetView(View target) {
		// The badge first detaches from any earlier target. A null target then just leaves it
		// removed.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (target == null) {
			return;
		}
		// A target with no parent matches neither branch, so the badge stays detached.
		ViewParent parent = target.getParent();
		// An existing FrameLayout parent takes the badge directly, and the badge's own top-right
		// params place it.
		if (parent instanceof FrameLayout) {
			((FrameLayout) parent).addView(this);
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			// The index and layout params are saved before removal, so the new container takes the
			// target's exact slot and size.
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			group.removeView(target);

			FrameLayout container = new FrameLayout(getContext());
			group.addView(container, index, targetParams);
			// The target fills the container, and the badge is added after it so that it draws on
			// top.
			container.addView(target, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			container.addView(this);
		}
	}

	private int dip2px(float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 9dp at density
		// 1.5 is 13.5 plus 0.5, which gives 14.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

}
