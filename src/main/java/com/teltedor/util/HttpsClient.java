/*
 * Wraps an AsyncHttpClient as one lazily created shared instance that carries a Cookie header read
 * from shared preferences under "cookie". getClient builds the instance on the first call. On
 * later calls it re-adds the stored cookie, so callers send whatever value was last saved there.
 * postJson and getJson prefix the path with HttpConfig.getServiceHost(), and postJson sends the
 * map as a UTF-8 url-encoded form body. The instance methods all work through the static instance,
 * so getClient must run before any of them.
 */
package com.teltedor.util;

import com.teltedor.CarSharingApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络链接
 */
public class HttpsClient extends AsyncHttpClient{
	public static final String CHARSET_UTF8 = "UTF8";
	public static final String HEADER_AUTH_TOKEN = "X-AuthToken";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_ACCEPT = "Accept";
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
	public static final String ENCODING_GZIP = "gzip";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
	
	/**
	 * Timeout in milliseconds: 60 * 1000 = 60000, one minute, applied in init.
	 */
	private static final int TIME_OUT = 60*1000;
	private static HttpsClient mAsyncHttpClient = null;

	protected static Util util = Util.getInstance();
	private HttpsClient(){
		// Passes false plus the HTTP and HTTPS ports 80 and 443 to the AsyncHttpClient
		// constructor.
		super(false, 80, 443);
	}
	private static void init() {
		mAsyncHttpClient = new HttpsClient();
		mAsyncHttpClient.setTimeout(TIME_OUT);
		mAsyncHttpClient.addHeader("Cookie", util.getSPString(CarSharingApplication.Instance(), "cookie"));
	}

	/**
	 * 单例模式保证一直是同一cookie信息存储
	 */
	public static HttpsClient getClient() {
		if(mAsyncHttpClient==null){
			init();
		}else{
			// Runs on every call after the first, so the header follows the latest cookie string
			// saved in preferences.
			mAsyncHttpClient.addHeader("Cookie", util.getSPString(CarSharingApplication.Instance(), "cookie"));
		}
		return mAsyncHttpClient;
	}
	/**
	 * 提交Json
	 */
	public void postJson(String req, Map<String, String> map,
			AsyncHttpResponseHandler handler) {
		// This public overload always uses the form content type, so the body is url-encoded
		// key=value pairs rather than JSON text.
		postJson(HttpConfig.getServiceHost() + req, map, CONTENT_TYPE_FORM, handler);
	}
	
	private void postJson(String url, Map<String, String> map,
			String httpContentType, AsyncHttpResponseHandler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null map leaves the list empty, giving an empty form body instead of an exception.
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
			}
		}
		try {
			// Posts through the static instance rather than this object, using the application
			// context.
			mAsyncHttpClient.post(CarSharingApplication.Instance(), url,
					new UrlEncodedFormEntity(params, CHARSET_UTF8),
					httpContentType, handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 使用GET方式请求
	 */
	public void getJson(String url,AsyncHttpResponseHandler handler) {
		mAsyncHttpClient.get(CarSharingApplication.Instance(), HttpConfig.getServiceHost() + url, handler);
	}

	/**
	 * 上传文件
	 */
	public void uploadFile(String url, RequestParams requestParams,
			AsyncHttpResponseHandler responseHandler) {
		// Unlike postJson and getJson, url is used as given with no service host prefix, so
		// callers pass a full address.
		mAsyncHttpClient.post(url, requestParams, responseHandler);
	}

}
