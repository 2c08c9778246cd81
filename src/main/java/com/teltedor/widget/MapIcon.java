/*
 * View meant to cover the window that draws a map pin: a triangular tail and a round head with a
 * white dot, with the tail's tip at the screen centre. Each draw works out where the screen centre
 * falls inside this view from the view's current position on screen, so the tip stays on the
 * centre even when the view is offset.
 */
package com.teltedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

/**
 * Full-window overlay for picking a place on the map: draws a pin whose tip sits on the centre of
 * the screen, the point the map centre is read from. Style 0 draws a red pin, style 1 a blue one.
 * It is not clickable, so touches go through to the map below.
 */
public class MapIcon extends View {

	private int mStyle;

	/**
	 * Full screen size supplied by the creator; half of it gives the target point.
	 */
	private Point mScreenSize;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Path mPath = new Path();

	private int[] mLocation = new int[2];

	public MapIcon(Context context, int style, Point screenSize) {
		super(context);
		mStyle = style;
		mScreenSize = screenSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The screen centre in this view's own coordinates.
		getLocationOnScreen(mLocation);
		// For example, a 1080×1920 screen with the view's top at 75 puts the tip at (540, 885) in
		// view coordinates.
		float x = mScreenSize.x / 2f - mLocation[0];
		float y = mScreenSize.y / 2f - mLocation[1];

		float density = getResources().getDisplayMetrics().density;
		float radius = 12 * density;
		float headY = y - 28 * density;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mStyle == 0 ? Color.parseColor("#E53935") : Color.parseColor("#1E88E5"));
		mPath.reset();
		// The base points lie 0.7 radius across and 0.7 radius down from the head centre, about
		// 0.99 radius away, so they sit on the head's rim and tail and head join.
		mPath.moveTo(x - radius * 0.7f, headY + radius * 0.7f);
		mPath.lineTo(x, y);
		mPath.lineTo(x + radius * 0.7f, headY + radius * 0.7f);
		mPath.close();
		canvas.drawPath(mPath, mPaint);
		canvas.drawCircle(x, headY, radius, mPaint);

		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(x, headY, radius * 0.4f, mPaint);
	}

}
