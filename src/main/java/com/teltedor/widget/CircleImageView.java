/*
 * Image view that draws its picture clipped to a circle, plus a helper that loads a picture from a
 * URL through ImageLoader after clearing the old one. onDraw rebuilds the clip path on every draw
 * from the current size and padding, then lets ImageView draw inside that clip.
 */
package com.teltedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltedor.loadimage.ImageLoader;

/**
 * Round avatar: whatever image it holds is drawn clipped to the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {

	/**
	 * Reused and reset on each draw, so no Path is allocated per frame.
	 */
	private Path mClipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the picture at url through ImageLoader, with the same two cache flags. A grey
	 * placeholder is shown first, so a view reused in a list never keeps the previous row's
	 * picture while the new one loads.
	 */
	public void displayWithUrl(String url, boolean isSave2Sdcard, boolean isSave2Memory) {
		setImageDrawable(new ColorDrawable(Color.LTGRAY));
		ImageLoader.getInstance().DisplayImage(url, this, isSave2Sdcard, isSave2Memory);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The radius comes from the smaller content side. For example, a 100×60 content area after
		// padding gives radius 30, centred at paddingLeft+50, paddingTop+30.
		float radius = Math.min(width, height) / 2f;
		mClipPath.reset();
		mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius,
				Path.Direction.CW);
		// save and restore limit the clip to this view's own content, so anything drawn on the
		// canvas after onDraw is not clipped.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}

}
