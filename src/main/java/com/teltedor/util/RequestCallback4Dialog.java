/*
 * Shows a ProgressDialog while a request runs. onStart shows it and onEnd dismisses it. Cancelling
 * the dialog, for example with the back key, cancels the Request stored through setRequest.
 * Outside touches do not close the dialog, so only an explicit cancel stops the request.
 */
package com.teltedor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;

/**
 * 带加载框的请求回调，取消加载框即取消请求
 */
public abstract class RequestCallback4Dialog<T> extends RequestCallback<T> {

	private String loadingMsg;
	private ProgressDialog mDialog;

	public RequestCallback4Dialog(Context context, TypeToken<JsonResult<T>> typeToken,
			String loadingMsg) {
		super(context, typeToken);
		this.loadingMsg = loadingMsg;
	}

	@Override
	public void onStart() {
		super.onStart();
		Context context = getContext();
		// A ProgressDialog needs a live Activity window. For any other Context, or a finishing
		// Activity, no dialog is shown, and onEnd later finds mDialog null and does nothing.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(loadingMsg);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The request may not be set yet or may already be cancelled; both cases are
				// skipped.
				if (getRequest() != null && !getRequest().isCanceled()) {
					getRequest().cancel();
				}
			}
		});
		mDialog.show();
	}

	@Override
	public void onEnd() {
		super.onEnd();
		if (mDialog != null && mDialog.isShowing()) {
			// dismiss can throw when the Activity window is already gone. The error is only
			// printed, so onEnd always finishes.
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reset so that a later onStart builds a fresh dialog instead of reusing this one.
		mDialog = null;
	}
}
