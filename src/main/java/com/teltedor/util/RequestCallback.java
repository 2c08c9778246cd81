/*
 * Base class for request callbacks. It holds the Context, the Gson TypeToken that describes the
 * expected JsonResult<T>, and the Request once setRequest is called. onStart and onEnd do nothing
 * here and onFail only logs, so subclasses override just the hooks they need; only onSuccess must
 * be written. Two flags, both true by default, ask for automatic handling of the not-logged-in and
 * logged-in-elsewhere cases.
 */
package com.teltedor.util;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;

/**
 * 请求回调
 */
public abstract class RequestCallback<T> {

	private Context context;
	/**
	 * A TypeToken is needed because T is erased at runtime, so Gson cannot learn the full
	 * JsonResult<T> type any other way.
	 */
	private TypeToken<JsonResult<T>> typeToken;
	/**
	 * Stays null until setRequest is called. RequestCallback4Dialog reads it to cancel the
	 * request.
	 */
	private Request<T> request;
	/** 未登录时是否统一跳转登录 **/
	private boolean isAutoOperateUnlogin = true;
	/** 在其他设备登录时是否统一重新登录 **/
	private boolean isAutoOperateOtherlogin = true;

	public RequestCallback(Context context, TypeToken<JsonResult<T>> typeToken) {
		this.context = context;
		this.typeToken = typeToken;
	}

	public Context getContext() {
		return context;
	}

	public TypeToken<JsonResult<T>> getTypeToken() {
		return typeToken;
	}

	public Request<T> getRequest() {
		return request;
	}

	public void setRequest(Request<T> request) {
		this.request = request;
	}

	/** 请求开始 **/
	public void onStart() {
	}

	/** 请求结束（成功、失败、取消） **/
	public void onEnd() {
	}

	public abstract void onSuccess(T data, JsonResult<T> result);

	/** 业务错误 **/
	public void onFail(String errorType, String errorMsg) {
		Util.printLog("请求失败:" + errorType + "," + errorMsg);
	}

	public boolean isAutoOperateUnlogin() {
		return isAutoOperateUnlogin;
	}

	public void setAutoOperateUnlogin(boolean isAutoOperateUnlogin) {
		this.isAutoOperateUnlogin = isAutoOperateUnlogin;
	}

	/**
	 * This flag has no setter, so it always stays true.
	 */
	public boolean isAutoOperateOtherlogin() {
		return isAutoOperateOtherlogin;
	}
}
