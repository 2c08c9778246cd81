/*
 * Volley error listener that turns a failed request into a toast, a jump to the login screen or a
 * callback to the caller. Errors carrying a server errorType are sorted by that type, and plain
 * Volley errors get a fixed message chosen by class. After every branch, callback.onEnd() runs so
 * the caller can close its in-progress state.
 */
package com.teltedor.util;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.teltedor.activity.LoginActivity;

/**
 * 错误监听
 */
public class PcbErrorListener<T> implements Response.ErrorListener {

    private RequestCallback<T> callback;
	
	private Context context;
	
	private Util util = Util.getInstance();

	public PcbErrorListener(Context context,RequestCallback<T> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// PcbVolleyError is checked first because it carries the errorType and message taken from
		// the server reply.
		if (error instanceof PcbVolleyError) {
			PcbVolleyError pcbVolleyError = (PcbVolleyError) error;
			commonErrorOperate(pcbVolleyError.getErrorType(),pcbVolleyError.getMessage());
		} else if (error instanceof ServerError) {
			Util.showToast(context, "服务器异常，请稍候再试");
		} else if (error instanceof NetworkError) {
			Util.showToast(context, "网络连接异常，请检查网络");
		} else if (error instanceof TimeoutError) {
			Util.showToast(context, "网络连接超时，请检查网络");
		} else {
			Util.showToast(context, error.getMessage());
			error.printStackTrace();
		}
		callback.onEnd();
	}

	private void commonErrorOperate(String errorType,String errorMsg) {
		// Each login redirect runs only when the callback has opted in. Otherwise these types fall
		// through to onFail.
		if (callback.isAutoOperateOtherlogin() && "OTHER_DEVICE_LOGGED".equals(errorType)) {
			util.go2LoginAgain(context);
		} else if (callback.isAutoOperateUnlogin() && "UN_LOGIN".equals(errorType)) {
			util.go2Activity(context, LoginActivity.class);
		} else if ("SERVER_ERROR".equals(errorType)) {
			Util.showToast(context, errorMsg);
		} else if ("LACK_PARAM".equals(errorType)) {
			Util.showToast(context, errorMsg);//缺少参数
		} else if ("PARAM_TYPE_ERROR".equals(errorType)) {
			Util.showToast(context, errorMsg);//参数类型错误
		} else {
			// Any errorType not matched above, including null, is handed to the caller.
			callback.onFail(errorType, errorMsg);
		}
	}
	

}
