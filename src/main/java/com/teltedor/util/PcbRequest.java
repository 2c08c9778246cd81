/*
 * Volley request for GET or POST that keeps a process-wide cookie map in step with the server and
 * parses each reply into a JsonResult using the callback's TypeToken. The constructors check the
 * network, hand the request to the callback, call onStart and enqueue. parseNetworkResponse then
 * updates cookies from Set-Cookie and turns the envelope into data or a PcbVolleyError.
 * deliverResponse calls onSuccess and onEnd, while errors go to PcbErrorListener, which also ends
 * with onEnd. Whenever the map changes, resetCookie serializes it into one string and saves it
 * under "cookie", the preference HttpsClient reads.
 */
package com.teltedor.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.teltedor.CarSharingApplication;
import com.teltedor.entity.JsonResult;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 请求公共类
 */
public class PcbRequest<T> extends Request<T> {
    /**
     * Last serialized cookie string, rebuilt by resetCookie and read by getCookieStrByUrl.
     */
    private static String cookie;
    //存放cookie
    public static Map<String, String> cookies = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Holds the last parsed envelope, which deliverResponse passes alongside the data; it starts
     * as an empty instance.
     */
    private JsonResult<T> result = new JsonResult<T>();
    protected Context context;
    protected static Util util = Util.getInstance();
    private Map<String, String> params;
    protected RequestCallback<T> callback;

    /**
     * GET请求
     *
     * @param url
     * @param callback
     */
    public PcbRequest(String url, RequestCallback<T> callback) {
        // The error listener receives the same callback, so failures also reach onEnd.
        super(Method.GET, url, new PcbErrorListener(callback.getContext(), callback));
        context = callback.getContext();
        this.callback = callback;
        // Without a network the request is never enqueued and onStart is skipped, but onEnd still
        // runs so the caller can reset.
        if (!util.isNetworkAvailable(context)) { //没有网络连接
            util.showTip(context);
            callback.onEnd();
        } else {
            // Gives the callback this request before it is queued, then signals the start.
            callback.setRequest(this);
            callback.onStart();
            Util.mQueue.add(this);
        }
    }

    /**
     * POST请求
     */
    public PcbRequest(String url, Map<String, String> params, RequestCallback<T> callback) {
        super(Method.POST, url, new PcbErrorListener(callback.getContext(), callback));
        context = callback.getContext();
        this.params = params;
        this.callback = callback;
        if (!util.isNetworkAvailable(context)) {
            util.showTip(context);
            callback.onEnd();
        } else {
            callback.setRequest(this);
            callback.onStart();
            Util.mQueue.add(this);
        }
    }

    /**
     * Seeds the cookie map with fixed client fields and values from preferences. The three
     * optional keys are skipped when their stored value is null; deviceToken is put even if null
     * and then left out by the null filter in resetCookie.
     */
    public static void initCookie(Context mContext) {
        cookies.put("pcbVersion", "24");
        cookies.put("deviceKey", util.getDeviceID(mContext));
        cookies.put("type", "ANDROID");
        cookies.put("deviceToken", util.getSPString(mContext, "deviceToken"));
        String signCiphertext = util.getSPString(mContext, "signCiphertext");
        String scti = util.getSPString(mContext, "scti");
        if (signCiphertext != null) {
            cookies.put("signCiphertext", signCiphertext);
        }
        if (scti != null) {
            cookies.put("scti", scti);
        }
        String clientType = util.getSPString(mContext, "clientType");
        if (clientType != null) {
            cookies.put("clientType", clientType);
        }
        // resetCookie recomputes sign on every call, so this value is replaced straight away.
        cookies.put("sign", util.getSign(mContext));
        resetCookie();
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        if (params != null) {
            Set<String> keys = params.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                // Entries with a null key or value are logged and removed from the caller's own
                // map, since the iterator removes through the keySet view.
                if (key == null || params.get(key) == null) {
                    Log.w("PcbRequest", "url=" + getUrl() + ", WARN param=[" + key + "=" + value + "]");
                    iterator.remove();
                }
            }
            return params;
        } else {
            return super.getParams();
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs after a successful parse; result is the full envelope that parseNetworkResponse
        // stored.
        callback.onSuccess(response, result);
        callback.onEnd();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String degiceToken = cookies.get("deviceToken");
        // A missing token, or one whose length is not 44, triggers updateDeviceToken before the
        // cookie string is built below.
        if (degiceToken == null || degiceToken.length() != 44) {
            util.updateDeviceToken(context);
        }
        // Only allowed hosts get the cookie; any other URL gets Volley's default headers.
        String cookie = getCookieStrByUrl(this.getUrl());
        Map<String, String> headers;
        if (cookie == null || "".equals(cookie)) {
            headers = super.getHeaders();
        } else {
            headers = new HashMap<String, String>();
            headers.put("Cookie", cookie);
        }
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> resp = null;
        String strJson = "";
        try {
            // Decodes with the charset from the response headers and falls back to the platform
            // default when that charset is unsupported.
            strJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            strJson = new String(response.data);
        }
        //更新cookie
        operateCookie(response.headers.get("Set-Cookie"));

        // Cookies are updated before parsing, so even failed or unparseable replies refresh the
        // session.
        try {
            // The TypeToken comes from the callback, so its type must describe JsonResult<T> for
            // result to hold the data.
            result = util.getGson().fromJson(strJson, callback.getTypeToken().getType());//把json串格式化成自已想要的类型
            if (result == null) {
                Log.e("PcbRequest", this.toString());
                Log.e("PcbRequest", "response:" + strJson);
                // (02) marks a body that parsed to null, such as empty text; (01) below marks an
                // exception thrown while parsing.
                resp = Response.error(new VolleyError("请求错误：不能正确处理服务器响应结果(02)"));
            } else if (!result.isSuccess()) {
                String errorType = result.getErrorType();
                String errorMsg = result.getErrorMsg();
                // A server-reported failure becomes a PcbVolleyError so PcbErrorListener can route
                // it on errorType.
                resp = Response.error(new PcbVolleyError(errorMsg, errorType));
            } else {
                // Only the data field is delivered as T; cache headers are derived from the
                // network response.
                resp = Response.success(result.getData(), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PcbRequest", this.toString());
            Log.e("PcbRequest", "response:" + strJson);
            resp = Response.error(new VolleyError("请求错误：不能正确处理服务器响应结果(01)"));
        }
        return resp;
    }

    @Override
    public String toString() {
        String param = "";
        try {
            // getBody encodes getParams, so for POST this also prunes null entries; a GET has no
            // body and param stays empty.
            byte[] body = getBody();
            if (body != null) {
                param = new String(getBody(), getParamsEncoding());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        return "PcbRequest [url=" + getUrl() + ", param=" + param + "]";
    }


    /**
     * 根据Set-Cookie响应头更新客户端保存的cookie
     *
     * @param cookieStr Set-Cookie响应头内容
     */
    private void operateCookie(String cookieStr) {
        if (cookieStr == null) {
            return;
        }
        //多个cookie以换行分隔，每行取第一个name=value
        String[] cookieLines = cookieStr.split("\n");
        for (String cookieLine : cookieLines) {
            // Only the first segment before ';' is kept, so attributes such as path or expiry are
            // ignored.
            String[] cookieItems = cookieLine.split(";");
            if (cookieItems.length > 0) {
                // A limit of 2 keeps any '=' inside the value: "a=b=c" gives key a and value b=c.
                // Lines with no '=' are skipped.
                String[] keyValue = cookieItems[0].split("=", 2);
                if (keyValue.length == 2) {
                    updateCookie(keyValue[0], keyValue[1]);
                }
            }
        }

    }

    /**
     * 更新单个cookie信息
     *
     * @param key
     * @param value
     */
    private void updateCookie(String key, String value) {
        //signCiphertext和scti同时保存到本地
        if ("signCiphertext".equals(key)) {
            // These two keys are also written to preferences, so initCookie can restore them on
            // the next start.
            util.putSPString(context, key, value);
        } else if ("scti".equals(key)) {
            util.putSPString(context, key, value);
        }
        // Every key, including those two, goes into the shared map, and the string is then
        // rebuilt.
        cookies.put(key, value);
        resetCookie();
    }

    public static void addOrUpdateCookie(String key, String value) {
        cookies.put(key, value);
        resetCookie();
    }

    public static void removeCookie(String key) {
        cookies.remove(key);
        resetCookie();
    }

    public static String getCookie(String key) {
        return cookies.get(key);
    }

    /**
     * Builds key=value pairs in map iteration order, each followed by ';': {type=ANDROID, sign=s}
     * gives "type=ANDROID;sign=s;", with HashMap order not fixed. sign is refreshed before every
     * rebuild, and null values are left out.
     */
    private static String resetCookie() {
        String cookStr = "";
        cookies.put("sign", util.getSign(CarSharingApplication.Instance()));
        // Iterating a synchronizedMap view needs a lock on the map itself; otherwise a concurrent
        // put could throw ConcurrentModificationException.
        synchronized (cookies) {
            Set<String> keys = cookies.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = cookies.get(key);
                if(value != null) {
                    cookStr = cookStr+key+"="+cookies.get(key) +";";
                }
            }
        }
        cookie = cookStr;
        // Persisted so HttpsClient.getClient sends the same cookie.
        util.putSPString(CarSharingApplication.Instance(), "cookie", cookie);
        return cookie;
    }

    public static String getCookieStrByUrl(String url) {
        String cookie = null;
        // Only URLs starting with one of these prefixes get the cookie, and every other URL gets
        // null. The string is rebuilt on each matching call, which also refreshes sign.
        if (url != null &&
                (url.startsWith("http://192.168.2")
                        || url.startsWith("http://api.service.example")
                        || url.startsWith("http://203.0.113.189")
                        || url.startsWith("http://203.0.113.10:8080"))) {
            resetCookie();
            cookie = PcbRequest.cookie;
        }
        return cookie;
    }

    @Override
    public void cancel() {
        // onEnd follows the cancel so the caller's in-progress state is cleared even though no
        // response will be delivered.
        super.cancel();
        callback.onEnd();
    }

    public RequestCallback<T> getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static <T> void get(String url, RequestCallback<T> callback) {
        Context context = callback.getContext();
        // The constructor repeats this check; here the no-network case only shows the tip and does
        // not call onEnd.
        if (!util.isNetworkAvailable(context)) { //没有网络连接
            util.showTip(context);
        } else {
            //构造方法中已加入请求队列
            new PcbRequest<T>(url, callback);
        }
    }

    public static <T> void post(String url, Map<String, String> params, RequestCallback<T> callback) {
        Context context = callback.getContext();
        if (!util.isNetworkAvailable(context)) { //没有网络连接
            util.showTip(context);
        } else {
            //构造方法中已加入请求队列
            new PcbRequest<T>(url, params, callback);
        }
    }
}
