package com.landavik.lib.imageloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.landavik.lib.async.PoolAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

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

	/**
	 * That is up to 10 s to connect and 15 s for each read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;
	/** Decoded bitmaps by url, for the whole process. */
	private static final HashMap<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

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
		// The serial is raised before the empty check, so an empty url still drops the earlier
		// request.
		final int serial = ++requestSerial;
		if (TextUtils.isEmpty(url)) {
			return;
		}

		new PoolAsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return loadBitmap(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// This runs on the main thread, which is where requestSerial may be read.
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
		// Each delivery gets a new drawable, so views that share a cached bitmap do not share
		// drawable state.
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		if (callback == null || !callback.loadComplete(this, drawable)) {
			setImageDrawable(drawable);
		}
	}

	/**
	 * Runs on a pool thread: the cached bitmap, else a plain GET of the url decoded with
	 * BitmapFactory and cached. Any answer other than 200, or any failure, gives null.
	 */
	private static Bitmap loadBitmap(String url) {
		Bitmap bitmap;
		// The lock covers the lookup only, not the download. Two requests for the same url may
		// both download it, and the later put replaces the earlier one.
		synchronized (CACHE) {
			bitmap = CACHE.get(url);
		}
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					// decodeStream gives null for data it cannot decode, and a null bitmap is not
					// cached.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// A connection or read failure gives null, and the view keeps what it showed before.
			return null;
		}
		if (bitmap != null) {
			synchronized (CACHE) {
				CACHE.put(url, bitmap);
			}
		}
		return bitmap;
	}
}
