/*
 * Two-button dialog built in code. The constructor builds the views first and only then fills in
 * the title and button texts. Both buttons share one click handler, which dismisses the dialog and
 * reports either OK or CANCEL to a single listener callback.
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
import android.widget.TextView;

/**
 * Confirm dialog: a title and two buttons. Either button closes it and tells the listener which
 * one was tapped: OK (1) for the first, CANCEL (0) for the second.
 */
public class PcbConfirmDialog extends Dialog implements View.OnClickListener {

	/**
	 * Values passed to onOkClick; any view other than btnOk reports CANCEL.
	 */
	public static final int CANCEL = 0;
	public static final int OK = 1;

	private TextView tvTitle;
	private Button btnOk;
	private Button btnCancel;

	private OnOkOrCancelClickListener mOkOrCancelClickListener;

	public PcbConfirmDialog(Context context, String title, String okText, String cancelText,
			OnOkOrCancelClickListener listener) {
		super(context);
		// Creates tvTitle and the buttons. The setText calls below would hit null fields if they
		// ran before it.
		init(context);
		tvTitle.setText(title);
		btnOk.setText(okText);
		btnCancel.setText(cancelText);
		mOkOrCancelClickListener = listener;
	}

	/**
	 * Builds the views in code: the title above, the two buttons side by side below.
	 */
	private void init(Context context) {
		// Has to run before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(padding, padding, padding, padding);
		// Keeps the dialog at least 280dp wide, 560px at density 2, whatever the length of the
		// title.
		root.setMinimumWidth((int) (280 * density));

		tvTitle = new TextView(context);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvTitle.setGravity(Gravity.CENTER);
		// Half the padding above and the full padding below space the title away from the buttons.
		tvTitle.setPadding(0, padding / 2, 0, padding);
		root.addView(tvTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		btnOk = new Button(context);
		btnCancel = new Button(context);
		// Width 0 with weight 1 on each button splits the row evenly between them.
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

	public interface OnOkOrCancelClickListener {
		/**
		 * Called for both buttons despite its name; the argument tells them apart.
		 */
		public void onOkClick(int type);
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the callback, and the callback is skipped when no
		// listener was given.
		dismiss();
		if (mOkOrCancelClickListener != null) {
			mOkOrCancelClickListener.onOkClick(v == btnOk ? OK : CANCEL);
		}
	}

}
