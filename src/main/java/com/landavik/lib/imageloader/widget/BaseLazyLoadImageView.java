package com.landavik.lib.imageloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.landavik.lib.async.PoolAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ImageView that downloads its picture from a url off the main thread. Decoded bitmaps are kept in
 * one memory cache for the whole process, keyed by url, so a url that any view (even a throwaway
 * one that is never shown) has loaded before is delivered again without a new download.
 * <p>
 * Every result reaches the main thread as a new BitmapDrawable. It goes to the
 * ImageLoadCompleteCallback when one is set; when there is none, or it returns false, the view
 * shows the drawable itself. A failed download delivers nothing and caches nothing.
 */
public class BaseLazyLoadImageView extends ImageView {

	/**
	 * Receives each loaded image on the main thread. Returning true means the callback has used
	 * the drawable itself; returning false lets the view show it.
	 */
	public interface ImageLoadCompleteCallback {
		boolean loadComplete(BaseLazyLoadImageView v, Drawable drawable);
	}

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private ImageLoadCompleteCallback callback;

	/**
	 * Raised by every requestDisplayURL. A result is delivered only while the number it was
	 * requested with is still the current one, so a newer request on this view supersedes an
	 * older one that is still loading. Read and written on the main thread only.
	 */
	private int requestSerial;

	public BaseLazyLoadImageView(Context context) {
		super(context);
	}

	public BaseLazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageLoadCompleteCallback(ImageLoadCompleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Starts loading url and delivers it on the main thread, from the cache when it is there.
	 * Any earlier request on this view that has not been delivered yet is dropped. A null or
	 * empty url only drops the earlier request and delivers nothing.
	 */
	public void requestDisplayURL(final String url) {
		final int serial = ++requestSerial;
		if (TextUtils.isEmpty(url)) {
			return;
		}

		final Bitmap cached = BitmapCache.get(url);
		if (cached != null) {
			// Posted rather than delivered at once, so a cached url arrives the same way as a
			// downloaded one: later, on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver(serial, cached);
				}
			});
			return;
		}

		new PoolAsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return loadBitmap(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				deliver(serial, result);
			}
		}.execute(url);
	}

	/**
	 * Hands the bitmap to the callback or shows it, unless it is null or a newer request has
	 * been made on this view since.
	 */
	private void deliver(int serial, Bitmap bitmap) {
		if (bitmap == null || serial != requestSerial) {
			return;
		}
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		if (callback == null || !callback.loadComplete(this, drawable)) {
			setImageDrawable(drawable);
		}
	}

	/**
	 * Runs on a pool thread. Requests for one url wait for each other, so when several views ask
	 * for the same url at once only the first downloads it and the others find it in the cache.
	 * Returns null when the download or the decoding fails.
	 */
	private static Bitmap loadBitmap(String url) {
		UrlLock lock = UrlLock.acquire(url);
		try {
			synchronized (lock) {
				Bitmap bitmap = BitmapCache.get(url);
				if (bitmap == null) {
					bitmap = download(url);
					if (bitmap != null) {
						BitmapCache.put(url, bitmap);
					}
				}
				return bitmap;
			}
		} catch (Throwable e) {
			// PoolAsyncTask has no error path, so anything thrown here (a bad url, running out of
			// memory while decoding) becomes a null result that delivers nothing.
			return null;
		} finally {
			UrlLock.release(url, lock);
		}
	}

	/**
	 * Plain GET of the url, decoded with BitmapFactory. Any answer other than 200 is a failure.
	 */
	private static Bitmap download(String url) throws IOException {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			conn.setDoInput(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The process-wide cache: least recently used bitmaps are dropped once the decoded pixels
	 * pass an eighth of the heap. android.util.LruCache only exists from API 12, hence the
	 * LinkedHashMap in access order.
	 */
	private static final class BitmapCache {
		private static final long MAX_BYTES = Runtime.getRuntime().maxMemory() / 8;
		private static final LinkedHashMap<String, Bitmap> MAP = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
		private static long size;

		private BitmapCache() {
		}

		static synchronized Bitmap get(String url) {
			return MAP.get(url);
		}

		static synchronized void put(String url, Bitmap bitmap) {
			Bitmap old = MAP.put(url, bitmap);
			if (old != null) {
				size -= sizeOf(old);
			}
			size += sizeOf(bitmap);
			// The newest entry is last in iteration order and is never dropped here, even when it
			// alone is larger than the limit, so the view that asked for it still gets it.
			Iterator<Map.Entry<String, Bitmap>> it = MAP.entrySet().iterator();
			while (size > MAX_BYTES && MAP.size() > 1 && it.hasNext()) {
				Map.Entry<String, Bitmap> eldest = it.next();
				size -= sizeOf(eldest.getValue());
				it.remove();
			}
		}

		private static long sizeOf(Bitmap bitmap) {
			return (long) bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	/**
	 * One lock object per url that is being loaded. Each holder counts itself in, and the entry
	 * is removed when the last one leaves, so the map only holds urls in flight.
	 */
	private static final class UrlLock {
		private static final HashMap<String, UrlLock> LOCKS = new HashMap<String, UrlLock>();
		private int holders;

		static UrlLock acquire(String url) {
			synchronized (LOCKS) {
				UrlLock lock = LOCKS.get(url);
				if (lock == null) {
					lock = new UrlLock();
					LOCKS.put(url, lock);
				}
				lock.holders++;
				return lock;
			}
		}

		static void release(String url, UrlLock lock) {
			synchronized (LOCKS) {
				if (--lock.holders == 0) {
					LOCKS.remove(url);
				}
			}
		}
	}
}
