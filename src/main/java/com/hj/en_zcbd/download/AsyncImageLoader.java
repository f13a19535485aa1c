/*
 * Fetches drawables from URLs on a background thread and keeps them in a memory cache keyed by
 * URL. The cache holds them through soft references, so the runtime can reclaim them under memory
 * pressure. A caller gets a cached drawable back at once; otherwise it gets null and later
 * receives the image through its ImageCallback, which a Handler delivers on the calling thread.
 */
package com.hj.en_zcbd.download;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.hj.en_zcbd.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
	// Written by the loading threads and read by the caller, so every access is synchronized.
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// A cleared soft reference falls through to a fresh download, the same as a missing key.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The no-argument Handler binds to the calling thread's Looper, so the callback runs on
		// that thread, and that thread must have a Looper.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}
    public static Drawable loadImageFromUrl(String url) {
    InputStream content = null;
		try {
			URL link = new URL(url);
			content = (InputStream) link.getContent();
		} catch (Exception e) {
			LogUtil.e("There", e.toString());
		}
		Drawable drawable = Drawable.createFromStream(content, "src");
		try {
			if (content != null)
				content.close();
		} catch (IOException e) {
			LogUtil.e("There", e.toString());
		}
		return drawable;
    }
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
