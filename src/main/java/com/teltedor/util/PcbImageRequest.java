/*
 * Volley image request that adds itself to Util.mQueue as soon as it is built. It sends the shared
 * session cookie only to hosts that PcbRequest.getCookieStrByUrl accepts.
 */
package com.teltedor.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class PcbImageRequest extends ImageRequest {

	public PcbImageRequest(String url, Response.Listener<Bitmap> listener,
			int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener) {
		super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
		// Enqueuing in the constructor means creating the object starts the download; callers
		// never add it themselves.
		Util.mQueue.add(this);
	}
	
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	String cookie = PcbRequest.getCookieStrByUrl(this.getUrl());
    	Map<String, String> headers;
    	// For URLs outside the allowed prefixes the cookie is null, so Volley's default headers
    	// are used.
    	if(cookie == null || "".equals(cookie)) {
    		headers = super.getHeaders();
    	} else {
    		headers = new HashMap<String, String>();
    		headers.put("Cookie",cookie);
    	}
    	return headers;
    }
}
