/*
 * Base response handler that turns a JSON body into an object of the class given at construction
 * and routes the outcome to abstract callbacks. On a 200 reply, the body is first read as a
 * BaseContentInfo. Only when isSuccess() holds is it parsed again into the target class and passed
 * to onSuccess(T); otherwise onError receives the envelope. Empty bodies, parse errors and
 * transport failures all end in onFailure(String), whose text depends on whether a network is
 * active. Nothing is delivered once the context is null or is an Activity that is finishing.
 */
package com.teltedor.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltedor.CarSharingApplication;
import com.teltedor.entity.BaseContentInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

/**
 * 将json转换成一个对象或者是一个集合
 */
public abstract class ObjectResponseHandler<T> extends
		AsyncHttpResponseHandler {

	protected static final int FAIL_JSON_MESSAGE = 101;// 解析失败

	protected static final int FAIL_NULL_RESPONSE_MESSAGE = 102;// 填充数据失败

	protected static final int UNKNOWN = 103;// 未知错误
	
	/**
	 * One Gson instance with default settings, shared by every handler.
	 */
	private static Gson sGson = new GsonBuilder().create();

	private Context activity;// activity对象
	private Class<?> clazz;// 指定的json要转换类型，
	
	/**
	 * 
	 * @param activity
	 * @param clazz
	 *             指定json要转换的类型，T是clalss类型
	 */
	public ObjectResponseHandler(Context activity, Class<?> clazz) {
		this.activity = activity;
		this.clazz = clazz;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// Drops the reply when the screen is gone, so no callback runs against a finishing
		// Activity.
		if (activity == null
				|| (activity instanceof Activity && ((Activity) activity)
						.isFinishing())) {
			return;
		}
		// Decoded with the platform default charset.
		String responseString= new String(responseBody);
		if ("".equals(responseString)) {
			Log.i("ica", "responseBody == null");
			onFailure("数据为空");
		} else {
			// A non-200 success code with a body, or a null clazz, ends with no callback at all.
			if (statusCode == 200) {
				Log.i("ica","ResponseString:"+responseString);
				try {
					if (clazz != null) {
						// The body is parsed twice: first as the envelope to read the success
						// flag, then as the caller's class.
						BaseContentInfo baseContentInfo = sGson.fromJson(responseString, BaseContentInfo.class);
						if(baseContentInfo.isSuccess()){
							// 把字符串转换成指定类型的对象
							T jsonresult = (T) sGson.fromJson(responseString, clazz);
							onSuccess(jsonresult);
							// 传递集合类型
							onSuccess(new TypeToken<List<T>>() {}.getType());
							
						}else{
							// The server answered but flagged failure; the subclass gets the whole
							// envelope to inspect.
							onError(baseContentInfo);
						}
						
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
					onFailure("数据解析异常");
				}
			}

		}
	}
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
		if (activity == null
				|| (activity instanceof Activity && ((Activity) activity)
						.isFinishing())) {
			return;
		}
		throwable.printStackTrace();
		getErrorDescption(throwable);		
		
	}

    /**
     * 响应失败错误运行方法，根据网络状态返回错误信息
     *
     * @param e 响应失败的异常
     */
    public void getErrorDescption(Throwable e) {
		// Uses the application context and only asks whether some network is connected or
		// connecting. If one is, the fault is reported as a server error; if none is, it is
		// reported as a network error.
		ConnectivityManager connectivityManager = (ConnectivityManager) CarSharingApplication.Instance().getSystemService
				(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
			onFailure("服务器异常");
		}else{
			onFailure("网络异常");
		}

	}

	public abstract void onSuccess(T jsonresult);

	/**
	 * Default no-op hook; subclasses may override it to receive the list type built in onSuccess.
	 */
	public void onSuccess(Type type){

	};

	/**
	 * 自定义请验证是否和服务器判断正常
	 *
	 * @param baseContentInfo
	 *            返回的是错误信息，包含errorType
	 */
	public abstract void onError(BaseContentInfo baseContentInfo);

	/**
	 * 网络失败错误返回
	 *
	 * @param msg
	 */
	public abstract void onFailure(String msg);


}
