package com.taldavo.carpooling;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Application class (android:name in the manifest). Holds the one Volley queue of the app, so that
 * requests added anywhere can be cancelled by tag on the same queue, and one ImageLoader over it.
 */
public class ApplicationController extends Application {

	private static ApplicationController sInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static ApplicationController getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	/**
	 * Bitmaps are kept in memory only, the last 20 loaded.
	 */
	public static ImageLoader getImageLoader() {
		if (sInstance.mImageLoader == null) {
			sInstance.mImageLoader = new ImageLoader(sInstance.getRequestQueue(),
					new ImageLoader.ImageCache() {
						private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

						@Override
						public Bitmap getBitmap(String url) {
							return cache.get(url);
						}

						@Override
						public void putBitmap(String url, Bitmap bitmap) {
							cache.put(url, bitmap);
						}
					});
		}
		return sInstance.mImageLoader;
	}
}
