/*
 * Dialog, built entirely in code, that lets the user pick a day offset, an hour and a five-minute
 * slot with three NumberPickers. show() presets the pickers from the clock each time before the
 * dialog appears. onClick turns the picker indices back into a Calendar for the listener. The
 * pickers hold only indices, and the strings they display are labels, so index values, never
 * labels, are read back.
 */
package com.teltedor.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Departure time picker: a day (today or tomorrow), an hour and a minute in steps of 5. Each time
 * it opens it starts at ten minutes from now, minute rounded down to a multiple of 5. "确定"
 * hands the chosen time to the OnSelectListener; "取消" only closes.
 */
public class DateTimePickerDialog extends Dialog implements View.OnClickListener {

	/**
	 * Labels for day indices 0 and 1. onClick adds the index to today as a number of days, so the
	 * order of the labels matters.
	 */
	private static final String[] DAYS = { "今天", "明天" };

	private NumberPicker mDayPicker;
	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;
	private Button btnOk;
	private Button btnCancel;

	private OnSelectListener mOnSelectListener;

	public DateTimePickerDialog(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Has to run before setContentView below, or the window rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16dp converted to pixels and truncated; at density 2 this is 32.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(context);
		title.setText("选择出发时间");
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setGravity(Gravity.CENTER);
		root.addView(title, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout pickers = new LinearLayout(context);
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		pickers.setGravity(Gravity.CENTER);

		mDayPicker = new NumberPicker(context);
		mDayPicker.setMinValue(0);
		mDayPicker.setMaxValue(DAYS.length - 1);
		mDayPicker.setDisplayedValues(DAYS);

		// An hour index equals the hour itself, so the labels run zero-padded from 00时 to 23时.
		String[] hours = new String[24];
		for (int i = 0; i < hours.length; i++) {
			hours[i] = (i < 10 ? "0" : "") + i + "时";
		}
		mHourPicker = new NumberPicker(context);
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(hours.length - 1);
		mHourPicker.setDisplayedValues(hours);

		// 每隔5分钟
		String[] minutes = new String[12];
		// Index i stands for minute i*5, from 0 to 55. show divides by 5 and onClick multiplies by
		// 5, so both must change together if the step changes.
		for (int i = 0; i < minutes.length; i++) {
			int m = i * 5;
			minutes[i] = (m < 10 ? "0" : "") + m + "分";
		}
		mMinutePicker = new NumberPicker(context);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(minutes.length - 1);
		mMinutePicker.setDisplayedValues(minutes);

		pickers.addView(mDayPicker);
		pickers.addView(mHourPicker);
		pickers.addView(mMinutePicker);
		root.addView(pickers, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		btnOk = new Button(context);
		btnOk.setText("确定");
		btnCancel = new Button(context);
		btnCancel.setText("取消");
		buttons.addView(btnOk, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(btnCancel, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	public void setOnSelectListener(OnSelectListener l) {
		mOnSelectListener = l;
	}

	@Override
	public void show() {
		// 默认十分钟后，分钟取5的倍数
		Calendar cal = Calendar.getInstance();
		// Today's day of year is kept before the ten minutes are added, so a result past midnight
		// is caught. For example, at 23:55 the time becomes 00:05, giving day index 1, hour 0 and
		// minute index 1.
		int today = cal.get(Calendar.DAY_OF_YEAR);
		cal.add(Calendar.MINUTE, 10);
		mDayPicker.setValue(cal.get(Calendar.DAY_OF_YEAR) == today ? 0 : 1);
		mHourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
		// Integer division rounds down: 14:37 gives index 7, shown as 35分.
		mMinutePicker.setValue(cal.get(Calendar.MINUTE) / 5);
		// The presets are applied before super.show(), so the dialog never appears with the
		// previous selection.
		super.show();
	}

	@Override
	public void onClick(View v) {
		// Dismisses for both buttons first; only OK with a listener set goes on to build a time.
		dismiss();
		if (v == btnOk && mOnSelectListener != null) {
			Calendar time = Calendar.getInstance();
			// Starts from the clock at tap time, adds the day index, then overwrites hour and
			// minute. Choosing 明天, 08时, 30分 gives tomorrow at 08:30:00.000, counted from the tap,
			// not from when the dialog was shown.
			time.add(Calendar.DATE, mDayPicker.getValue());
			time.set(Calendar.HOUR_OF_DAY, mHourPicker.getValue());
			time.set(Calendar.MINUTE, mMinutePicker.getValue() * 5);
			// Seconds and milliseconds are zeroed so the result falls exactly on the chosen
			// minute.
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
			mOnSelectListener.onSelect(time);
		}
	}

	public interface OnSelectListener {
		public void onSelect(Calendar time);
	}

}
