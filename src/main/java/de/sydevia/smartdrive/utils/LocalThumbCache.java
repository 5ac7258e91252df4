/*
 * Holds up to 100 thumbnails keyed by File, dropping the oldest inserted entry once that limit is
 * passed.
 */
package de.sydevia.smartdrive.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalThumbCache {
	private static final int MAX_IMAGE_CACHE = 100;
	private static LocalThumbCache instance = null;
	// Synchronized: background tasks read it while the UI thread puts finished thumbnails.
	private Map<File, Bitmap> thumbCache = Collections.synchronizedMap(new LinkedHashMap<File, Bitmap>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<File, Bitmap> eldest) {
			// The map keeps insertion order, so reading an entry does not save it from eviction;
			// the 101st put removes the first.
			return super.size() > MAX_IMAGE_CACHE;
		}

	});

	/**
	 * Lazy singleton; the constructor stays public, so callers may also own separate caches.
	 */
	public static LocalThumbCache getInstance() {
		if ( instance == null ) {
			instance = new LocalThumbCache();
		}

		return instance;
	}

	public void clear() {
		this.thumbCache.clear();
	}

	public void put(File key, Bitmap thumb) {
		this.thumbCache.put(key, thumb);
	}

	public Bitmap getThumbnail(File key) {
		return this.thumbCache.get(key);
	}

	public boolean contains(File key) {
		return this.thumbCache.containsKey(key);
	}
}
