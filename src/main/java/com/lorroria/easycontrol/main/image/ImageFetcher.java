/*
 * Loads images from URLs into views. loadImage checks the memory cache first; on a miss it shows
 * the loading image and starts a BitmapWorkerTask. The task waits while work is paused, gets the
 * bytes from the disk cache or through HttpUtils, decodes a scaled-down bitmap, adds it to the
 * memory cache, and sets it on the view only if the view still belongs to that task. mTasks ties
 * each view to its latest task, so a recycled view cancels the load for its old URL. addImageCache
 * must be called before any load, since every path uses mImageCache.
 */
package com.lorroria.easycontrol.main.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.lorroria.easycontrol.main.http.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews off the main thread. The downloaded file stays in
 * ImageCache's disk cache, the bitmap decoded to the image size in its memory cache.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private final Context mContext;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Volatile because background tasks read it while callers on other threads set it.
	 */
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	/**
	 * Guards mPauseWork and is the monitor that paused tasks wait on and are woken by.
	 */
	private final Object mPauseWorkLock = new Object();
	/** The load under way for each view; used on the main thread only. */
	private final Map<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	public ImageFetcher(Context context, int imageSize) {
		// The application context keeps the fetcher from holding on to an activity.
		mContext = context.getApplicationContext();
		setImageSize(imageSize);
	}

	/** The size, in pixels, that loaded images are scaled down to (keeping at least it). */
	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	/** The image shown while a load is under way. */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	/**
	 * Shows url's image in imageView: at once from the memory cache, else the loading image until
	 * a background task has read it from the disk cache or downloaded it.
	 */
	public void loadImage(String url, ImageView imageView) {
		BitmapWorkerTask running = mTasks.get(imageView);
		if (running != null) {
			// The same URL already loading is left to finish; a different URL means the view now
			// shows another item, so the old load is cancelled.
			if (running.mUrl.equals(url)) {
				return;
			}
			// cancel(true) interrupts the task's thread, which also wakes it from a paused wait.
			running.cancel(true);
			mTasks.remove(imageView);
		}
		// A hit in the memory cache is shown at once, with no task.
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The loading image stays until the task's result arrives; if no loading image was set,
		// the view is cleared.
		imageView.setImageBitmap(mLoadingBitmap);
		BitmapWorkerTask task = new BitmapWorkerTask(url, imageView);
		mTasks.put(imageView, task);
		run(task);
	}

	/**
	 * Stores url's image in the disk cache, unless it is there already, then calls
	 * downloadCompletely on the main thread. A failed download calls nothing.
	 */
	public void downloadImage(final String url, final ImageNotification notification) {
		run(new AsyncTask<Void, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Void... params) {
				// fetch checks the disk cache first, so an image already stored is not downloaded
				// again before the notification.
				return fetch(url);
			}

			@Override
			protected void onPostExecute(byte[] data) {
				if (data != null) {
					notification.downloadCompletely();
				}
			}
		});
	}

	/** A downloaded image, whole, from the disk cache; null when url has not been downloaded. */
	public Bitmap getBitmap(String url) {
		byte[] data = mImageCache.getFromDiskCache(url);
		// Decoded at full size with no sampling; the result is also null when BitmapFactory cannot
		// decode the bytes.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** While paused, loads wait before they start (downloads don't). */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			// Only resuming wakes the waiting tasks, and each one checks the flag again after
			// waking.
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/** While set, loads stop before they download and show nothing. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void clearCache() {
		mImageCache.clearCache();
	}

	public void flushCache() {
		mImageCache.flush();
	}

	public void closeCache() {
		mImageCache.close();
	}

	/** url's file from the disk cache, downloaded into it first; null when that fails. */
	private byte[] fetch(String url) {
		byte[] data = mImageCache.getFromDiskCache(url);
		if (data == null) {
			try {
				// On ErrorMsg the failure is logged, nothing is stored and null is returned.
				data = HttpUtils.getInst().getBytes(mContext, url);
				mImageCache.addToDiskCache(url, data);
			} catch (ErrorMsg e) {
				Log.e(TAG, "fetch " + url + " - " + e);
			}
		}
		return data;
	}

	/** Decodes data scaled down by the largest power of two that keeps it at least the size given. */
	private static Bitmap decodeSampledBitmap(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// For example, a 1000×800 image with size 200: halving once gives 500×400 and twice gives
		// 250×200, both still ≥ 200, but 125 < 200 stops the loop, so sampleSize is 4; a size of 0
		// or less keeps 1.
		int sampleSize = 1;
		while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static void run(AsyncTask<Void, ?, ?> task) {
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is used to
		// let loads run in parallel.
		if (Utils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		/**
		 * A weak reference keeps a pending task from holding a discarded view in memory.
		 */
		private final WeakReference<ImageView> mImageViewReference;

		BitmapWorkerTask(String url, ImageView imageView) {
			mUrl = url;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// The loop checks the flag again after every wake, so a task resumes only when
				// work is unpaused or the task is cancelled.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						// cancelled
					}
				}
			}
			// Checked after the wait, so a task cancelled or told to exit while paused never
			// touches the network.
			if (isCancelled() || mExitTasksEarly) {
				return null;
			}
			byte[] data = fetch(mUrl);
			Bitmap bitmap = data == null ? null : decodeSampledBitmap(data, mImageWidth, mImageHeight);
			if (bitmap != null) {
				// Cached even if the view has since moved on, so the next request for this URL
				// hits memory.
				mImageCache.addBitmapToMemCache(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			// Only the view's current task may set it, so an older task that finishes after being
			// replaced is ignored.
			if (imageView != null && mTasks.get(imageView) == this) {
				mTasks.remove(imageView);
				if (bitmap != null && !mExitTasksEarly) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
