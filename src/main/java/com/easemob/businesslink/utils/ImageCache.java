package com.easemob.businesslink.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Chat images in memory, keyed by their path, up to an eighth of the heap.
 */
public class ImageCache {
	private static ImageCache instance;
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public Bitmap get(String path) {
		return cache.get(path);
	}

	public Bitmap put(String path, Bitmap bitmap) {
		return cache.put(path, bitmap);
	}

	public boolean holds(Bitmap bitmap) {
		return cache.snapshot().containsValue(bitmap);
	}
}
