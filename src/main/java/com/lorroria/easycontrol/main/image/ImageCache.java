/*
 * Keeps two caches keyed by URL: an in-memory LruCache of decoded bitmaps, measured in kilobytes,
 * and a DiskLruCache of raw bytes stored under the MD5 of the URL. diskCache() opens the disk
 * cache lazily on first use and opens it again after clearCache or close set it to null. All disk
 * methods are synchronized on the instance, so background loads and calls from the main thread
 * take turns. getInstance keeps the object in a retained fragment with no UI, so a recreated
 * activity gets the same caches.
 */
package com.lorroria.easycontrol.main.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lorroria.easycontrol.main.http.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The caches behind ImageFetcher: decoded bitmaps in memory, and the downloaded image files on
 * disk, both keyed by URL. A retained fragment keeps one instance for a recreated activity.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";
	/**
	 * 10 MiB in bytes; DiskLruCache evicts the least recently used entries once the files pass
	 * this size.
	 */
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final File mDiskCacheDir;
	private final LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Null until the first disk access, and again after clearCache or close.
	 */
	private DiskLruCache mDiskLruCache;

	private ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			// For example, a 100×100 ARGB_8888 bitmap has 400 row bytes × 100 = 40000 bytes, so it
			// counts as 39; Math.max makes even a tiny bitmap count 1.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In kilobytes, as memCacheSize is.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	/**
	 * The cache kept in fragmentManager's retained fragment, made from params the first time.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			// commitAllowingStateLoss lets this run after the activity has saved its state without
			// throwing; the fragment carries nothing but the cache.
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		// A fragment that survived recreation already has its cache, and params are then ignored.
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(params);
		}
		return fragment.cache;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/**
	 * The stored file of url, or null when there is none.
	 */
	public synchronized byte[] getFromDiskCache(String url) {
		try {
			// A null snapshot means no entry has been committed under this key.
			DiskLruCache.Snapshot snapshot = diskCache().get(hashKey(url));
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies the entry's single value, at index 0, into memory in 8 KB chunks.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			snapshot.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "getFromDiskCache - " + e);
			return null;
		}
	}

	public synchronized void addToDiskCache(String url, byte[] data) {
		try {
			// DiskLruCache returns a null editor while another edit of the same key is open, and
			// the write is then skipped.
			DiskLruCache.Editor editor = diskCache().edit(hashKey(url));
			if (editor != null) {
				OutputStream out = editor.newOutputStream(0);
				out.write(data);
				out.close();
				// The entry becomes visible to get only after commit.
				editor.commit();
			}
		} catch (IOException e) {
			Log.e(TAG, "addToDiskCache - " + e);
		}
	}

	/**
	 * Empties the memory cache and deletes the disk cache's files.
	 */
	public synchronized void clearCache() {
		mMemoryCache.evictAll();
		try {
			// delete closes the cache and removes its files, so the reference is dropped below and
			// the next access opens a fresh one.
			diskCache().delete();
		} catch (IOException e) {
			Log.e(TAG, "clearCache - " + e);
		}
		mDiskLruCache = null;
	}

	public synchronized void flush() {
		try {
			if (mDiskLruCache != null) {
				// Writes pending journal changes to disk; it does nothing when the cache was never
				// opened.
				mDiskLruCache.flush();
			}
		} catch (IOException e) {
			Log.e(TAG, "flush - " + e);
		}
	}

	/**
	 * Closes the disk cache; the next use opens it again.
	 */
	public synchronized void close() {
		try {
			if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
				mDiskLruCache.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close - " + e);
		}
		mDiskLruCache = null;
	}

	private DiskLruCache diskCache() throws IOException {
		if (mDiskLruCache == null) {
			mDiskCacheDir.mkdirs();
			// The value count of 1 matches the index 0 that every read and write uses.
			mDiskLruCache = DiskLruCache.open(mDiskCacheDir, 1, 1, DISK_CACHE_SIZE);
		}
		return mDiskLruCache;
	}

	/** A disk cache key for url: the MD5 of it in hex. */
	private static String hashKey(String url) {
		// Hex output has only lowercase letters and digits, which DiskLruCache accepts as a key
		// whatever the URL contains.
		return SecureUtils.md5(url);
	}

	/**
	 * By default the memory cache holds 5 × 1024 KB, which is 5 MB.
	 */
	public static class ImageCacheParams {
		/** In kilobytes. */
		public int memCacheSize = 5 * 1024;
		public File diskCacheDir;

		/**
		 * The disk cache goes in the folder diskCacheDirectoryName of the app's cache, on external
		 * storage when it is mounted.
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			// getExternalCacheDir can return null even while storage is mounted, so both cases
			// fall back to the internal cache.
			File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					? context.getExternalCacheDir() : null;
			if (cacheDir == null) {
				cacheDir = context.getCacheDir();
			}
			diskCacheDir = new File(cacheDir, diskCacheDirectoryName);
		}

		/**
		 * Sets the memory cache to this share of the app's maximum heap (0.25f is a quarter).
		 */
		public void setMemCacheSizePercent(float percent) {
			// For example, 0.25f with a 64 MB heap gives 67108864 × 0.25 / 1024 = 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/** Holds the cache across the activity's recreation. */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Being retained, this fragment and its cache field survive a configuration change.
			setRetainInstance(true);
		}
	}
}
