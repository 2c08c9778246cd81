/*
 * Process-wide bitmap cache keyed by URL that evicts the least recently used entries once total
 * bytes pass one eighth of the heap limit.
 */
package com.teltedor.loadimage;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存，按图片大小限制总量
 */
public class MemoryCache {

	private static MemoryCache memoryCache;

	private LruCache<String, Bitmap> cache;

	private MemoryCache() {
		// For example, a 256 MB maxMemory gives a 32 MB budget, and sizeOf counts bytes so the
		// budget and the sizes use the same unit.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static MemoryCache getInstance() {
		if (memoryCache == null) {
			memoryCache = new MemoryCache();
		}
		return memoryCache;
	}

	public Bitmap get(String url) {
		if (url == null) {
			return null;
		}
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}
}
