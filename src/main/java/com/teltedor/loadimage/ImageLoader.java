/*
 * Puts images into ImageViews by checking the memory cache, then the file cache, and only then
 * downloading; a downloaded bitmap is shown and, depending on the two flags, saved to either
 * cache. It is a lazily created single instance, and init must be called with a Context before
 * DisplayImage or clearCache, because fileCache stays null until then.
 */
package com.teltedor.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.teltedor.util.PcbImageRequest;
import com.teltedor.util.Util;

import java.io.File;

public class ImageLoader  {

	private MemoryCache memoryCache;

	private static ImageLoader imageLoader;
	private FileCache fileCache;
	private Util util;

	private ImageLoader() {
		memoryCache = MemoryCache.getInstance();
		util = Util.getInstance();
	}

	public static ImageLoader getInstance() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader();
		}
		return imageLoader;
	}

	public void init(Context mContext) {
		fileCache = FileCache.getInstance(mContext);
	}

	public void DisplayImage(final String url, final ImageView imageView, boolean isSave2Sdcard, boolean isSave2Memory) {
		Bitmap mBitmap = memoryCache.get(url);
		if (mBitmap == null) {
			File mFile = fileCache.getFile(url);
			if (mFile != null && mFile.isFile()) {
				// A bitmap decoded from a file is shown but not copied into the memory cache.
				mBitmap = util.decodeFile(mFile, imageView);
			}
		}
		if (mBitmap != null) {
			imageView.setImageBitmap(mBitmap);
		} else {
			queuePhoto(url, imageView, isSave2Sdcard, isSave2Memory);
		}
	}

	private void queuePhoto(final String url, final ImageView imageView, final boolean isSave,final boolean isSave2Memory) {

		Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bm) {
				// The flags captured when the request was queued decide which caches receive the
				// downloaded bitmap.
				imageView.setImageBitmap(bm);
				if (isSave2Memory) {
					memoryCache.put(url, bm);
				}
				if (isSave) {
					fileCache.putBitmapFile(url, bm);
				}
			}

		};

		// Width and height of 0 are passed together with RGB_565; with no error listener, a failed
		// download leaves the view as it was.
		new PcbImageRequest(url, listener, 0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565, null);
	}

	public void clearCache() {
		// Empties both the memory cache and the cache directory.
		memoryCache.clear();
		fileCache.clear();
	}
}
