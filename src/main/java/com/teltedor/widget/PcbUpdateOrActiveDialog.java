/*
 * Shows a full-screen dialog with a title, a content message, a submit button and a delete icon
 * that closes it. Construction inflates the layout, wires click handling and an entrance
 * animation, and onCreate then stretches the window to fill the parent. Showing the dialog sets a
 * shared flag in Constant, and cancelling or clicking a control clears it. Clicks on the submit
 * button or the delete icon reach the registered OnOkClickListener as OK or CANCEL, and the dialog
 * then dismisses itself.
 */
package com.teltedor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltedor.activity.R;
import com.teltedor.util.Constant;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class PcbUpdateOrActiveDialog extends Dialog implements
		DialogInterface,View.OnClickListener{
	  
	private View mDialogView;
	/**
	 * Base animation time in milliseconds; the fade-in runs for one and a half times this, 500 * 3
	 * / 2 = 750.
	 */
	private int duration = 500;
	/**
	 * Passed to setCancelable in init, so it must hold its final value before init runs; the
	 * one-argument constructor keeps the default true.
	 */
	private boolean isCanCancelByBack = true;
	
	private ImageView ivDelete;
	private TextView tvTitle;
	private TextView tvContent;
	private Button btnSubmit;
	  public static final int CANCEL = 0;
	  public static final int OK = 1;

	public PcbUpdateOrActiveDialog(Context context) {
		super(context);
		init(context);
	}

	public PcbUpdateOrActiveDialog(Context context, int theme,boolean isCan) {
		super(context, theme);
		// Assigned before init because init reads it when calling setCancelable.
		isCanCancelByBack = isCan;
		init(context);
	}

	protected PcbUpdateOrActiveDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * Shorthand for the three-argument constructor with back-key cancelling enabled.
	 */
	public static PcbUpdateOrActiveDialog getInstance(Context context, int theme) {
		return new PcbUpdateOrActiveDialog(context, theme, true);
	}
	
	public static PcbUpdateOrActiveDialog getInstance(Context context, int theme,boolean isCanCancelByBack){
		return new PcbUpdateOrActiveDialog(context, theme, isCanCancelByBack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Stretches the dialog window to match the parent in both directions.
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;
	    params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(params);
	}
	  
	private OnOkClickListener mOkClickListener;

	/**
	 * set ok click listener
	 * 
	 * @param clickListener
	 */
	public void setCustomerListener(OnOkClickListener clickListener) {
		mOkClickListener = clickListener;
	}

	/**
     * set title, submit button text and content text
     */
    public void setText(String header, String ok, String content) {
    	tvTitle.setText(header);
    	tvContent.setText(content);
        btnSubmit.setText(ok);
    }

	  /**
	   * Callback for the dialog's two controls; which is OK (1) for the submit button and CANCEL
	   * (0) for the delete icon.
	   */
	  public interface OnOkClickListener {
		    public void onOkClick(int which);
		  }
	  
	public void setListener() {
		btnSubmit.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
	}

	protected void init(Context context) {
		// The layout must supply views with ids delete_dialog, dialog_title, content and submit,
		// which the fields below are read from.
		mDialogView = View.inflate(context, R.layout.update_window_info, null);
		ivDelete = (ImageView) mDialogView.findViewById(R.id.delete_dialog);
		tvTitle = (TextView) mDialogView.findViewById(R.id.dialog_title);
		tvContent = (TextView) mDialogView.findViewById(R.id.content);
		btnSubmit = (Button) mDialogView.findViewById(R.id.submit);
		setContentView(mDialogView);

		// Each time the dialog is shown, the content view slides up from 300 pixels below its
		// place while fading from transparent to opaque.
		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				AnimatorSet mShowAnimationSet = new AnimatorSet();
				mShowAnimationSet.playTogether(
						ObjectAnimator.ofFloat(mDialogView, "translationY",
								300, 0).setDuration(duration),
						ObjectAnimator.ofFloat(mDialogView, "alpha", 0, 1)
								.setDuration(duration * 3 / 2));

				mShowAnimationSet.start();
			}
		});
		
		this.setCancelable(isCanCancelByBack);
		
		// Registers this dialog as the click listener of both controls, which onClick tells apart
		// by reference.
		setListener();
	}

	@Override
	public void show() {
		super.show();
		// Lets other code see that this dialog is on screen; cancel and onClick set the flag back
		// to false.
		Constant.is_update_or_active_dialog_show = true;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		dismiss();
		Constant.is_update_or_active_dialog_show = false;
	}
	
	public void setContent(String content){
		
		tvContent.setText(content.toString());
	}
	
	/**
	 * Sets the inner title TextView, not the window title that Dialog.setTitle(CharSequence) would
	 * change.
	 */
	public void setTitle(String title){
		tvTitle.setText(title.toString());
	}
	
	public void setBtnSubmit(String submit){
		btnSubmit.setText(submit.toString());
	}

	@Override
	public void onClick(View v) {
		// The flag is cleared for any clicked view before the listener runs; a click from any
		// other view only dismisses.
		Constant.is_update_or_active_dialog_show = false;
		if(v==btnSubmit){
			mOkClickListener.onOkClick(OK);
		}else if(v==ivDelete){
			mOkClickListener.onOkClick(CANCEL);
		}
		dismiss();
	}
}
