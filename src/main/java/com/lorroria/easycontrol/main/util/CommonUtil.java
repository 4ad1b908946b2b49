/*
 * Static helpers behind the control panel's switches. Each setting has a read method and a write
 * method that go straight to the matching system service or settings table; no state is kept apart
 * from the flashlight camera and the last recent-contacts list. getRecentContacted walks the call
 * log and resolves each number to a contact, and getPhoto later loads a picture by the photo id
 * that list carries. Brightness has two paths: setBrightness changes only the window at once,
 * while saveBrightness writes the system setting.
 */
package com.lorroria.easycontrol.main.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.lorroria.easycontrol.main.event.CustomContactInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device switches the panels read and toggle, and the contacts they show.
 */
public class CommonUtil {

	/** Two pages of eight contacts around the back key. */
	public static final int MAX_RECENT_CONTACTS = 16;

	/** The camera held while the flashlight is on; null while it is off. */
	private static Camera sCamera;

	/**
	 * True for null, and for a string that is empty or only blanks.
	 */
	public static boolean isStringNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The list getRecentContacted read last, which the contacts panel shows; null before. */
	public static volatile List<CustomContactInfo> sRecentContacts;

	/**
	 * The people called or calling most recently, newest first, each once: the numbers of the call
	 * log that belong to a contact, at most MAX_RECENT_CONTACTS. The list is kept in
	 * sRecentContacts.
	 */
	public static List<CustomContactInfo> getRecentContacted(Context context) {
		List<CustomContactInfo> contacts = new ArrayList<CustomContactInfo>();
		ContentResolver cr = context.getContentResolver();
		// Only the number column is read. The call log's default sort order lists the newest call
		// first, which gives the list its order.
		Cursor calls = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (calls == null) {
			return contacts;
		}
		// Contact ids already taken, so a contact with several numbers or repeated calls is added
		// once.
		Set<Long> seen = new HashSet<Long>();
		try {
			// Stops at MAX_RECENT_CONTACTS even if the log has more rows; an empty log gives an
			// empty list.
			while (contacts.size() < MAX_RECENT_CONTACTS && calls.moveToNext()) {
				String number = calls.getString(0);
				// A blank number can't be looked up, so it is skipped.
				if (isStringNull(number)) {
					continue;
				}
				// Uri.encode keeps characters such as '#' or spaces in the number from breaking
				// the lookup path.
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));
				Cursor c = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID,
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup.PHOTO_ID }, null, null, null);
				if (c == null) {
					continue;
				}
				try {
					// A number that isn't in the contacts gives no row, and seen.add returns false
					// for a contact already listed. Example: calls from A, an unknown number, A
					// again, then B give [A, B].
					if (c.moveToFirst() && seen.add(c.getLong(0))) {
						// Arguments: display name, contact id, photo id.
						contacts.add(new CustomContactInfo(c.getString(1), c.getLong(0), c.getLong(2)));
					}
				} finally {
					// Each lookup cursor is closed before the next call-log row, so at most two
					// cursors are open at once.
					c.close();
				}
			}
		} finally {
			calls.close();
		}
		// The field gets the finished list only, and volatile lets other threads see the new one.
		sRecentContacts = contacts;
		return contacts;
	}

	/**
	 * The contact photo stored under this data row id, or null when there is none.
	 */
	public static Bitmap getPhoto(Context context, long photoId) {
		// The photo id is the _ID of a row in the contacts Data table, and the picture is that
		// row's PHOTO blob.
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data._ID + "=?", new String[] { String.valueOf(photoId) }, null);
		if (c == null) {
			return null;
		}
		try {
			// No row, or a row without a blob, gives null.
			byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
			return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
		} finally {
			c.close();
		}
	}

	public static int getRingerMode(Context context) {
		return audio(context).getRingerMode();
	}

	public static void setRingerMode(Context context, int mode) {
		audio(context).setRingerMode(mode);
	}

	private static AudioManager audio(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Whether Wi-Fi is switched on: the state the Wi-Fi key shows and toggles.
	 */
	public static boolean isWifiConnected(Context context) {
		return wifi(context).isWifiEnabled();
	}

	public static void setWifiEnable(Context context, boolean enable) {
		wifi(context).setWifiEnabled(enable);
	}

	private static WifiManager wifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isMobileDataEnabled(Context context) {
		return telephony(context).isDataEnabled();
	}

	/**
	 * Switches mobile data; without the system's permission to do so the state stays as it is.
	 */
	public static void setMobileNetworkEnable(Context context, boolean enable) {
		try {
			telephony(context).setDataEnabled(enable);
		} catch (SecurityException e) {
			// The refused switch is only logged, so the caller learns of it only by reading
			// isMobileDataEnabled again.
			e.printStackTrace();
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** False also on a device without Bluetooth. */
	public static boolean isBlueToothEnable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static void setBlueToothEnable(Context context, boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return;
		}
		if (enable) {
			// enable and disable run asynchronously, so isBlueToothEnable called right after may
			// still report the old state.
			adapter.enable();
		} else {
			adapter.disable();
		}
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Switches the GPS provider, which needs the system's permission to write secure settings.
	 * Returns whether GPS is now in the asked state.
	 */
	public static boolean setGpsEnable(Context context, boolean enable) {
		try {
			Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
					LocationManager.GPS_PROVIDER, enable);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// Reads the state back instead of trusting the call, so a refused write gives false unless
		// GPS was already as asked.
		return isGpsEnabled(context) == enable;
	}

	public static boolean isAutoOrientationEnable(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static void setAutoOrientationEnabled(Context context, boolean enable) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
				enable ? 1 : 0);
	}

	/**
	 * Whether this app has the torch on.
	 */
	public static boolean isFlashlightEnable(Context context) {
		return sCamera != null;
	}

	/**
	 * Turns the torch on by holding the camera with its flash in torch mode, and off by releasing
	 * it. Where no camera can be opened the torch stays off.
	 */
	public static synchronized void setFlashlightEnable(boolean enable) {
		try {
			// The null checks keep a second enable from opening the camera again, and make a
			// disable while off do nothing.
			if (enable && sCamera == null) {
				Camera camera = Camera.open();
				if (camera == null) {
					return;
				}
				sCamera = camera;
				Camera.Parameters p = camera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
				camera.startPreview();
			} else if (!enable && sCamera != null) {
				Camera camera = sCamera;
				// Cleared before the camera is shut down, so isFlashlightEnable reports off even
				// if a later step throws.
				sCamera = null;
				Camera.Parameters p = camera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				camera.stopPreview();
				// Releasing the camera lets other apps open it again.
				camera.release();
			}
		} catch (RuntimeException e) {
			// the camera is missing or in use by another app
			e.printStackTrace();
		}
	}

	public static boolean isAutoBrightnessEnable(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public static void setAutoBrightnessEnable(Context context, boolean enable) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				enable ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
						: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/** The saved screen brightness, 0 to 255. */
	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/**
	 * Applies a brightness of 0 to 255 to the window holding the view at once, and returns it as
	 * that window's screenBrightness (0 to 1).
	 */
	public static float setBrightness(WindowManager wm, View view, int brightness) {
		View window = view.getRootView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
		// Example: 128 gives 128 / 255 ≈ 0.502.
		lp.screenBrightness = brightness / 255f;
		// The cast above requires the root view to sit in a window added through a WindowManager;
		// only that window changes, not the system setting.
		wm.updateViewLayout(window, lp);
		return lp.screenBrightness;
	}

	/** Keeps the brightness for the whole system. */
	public static void saveBrightness(Context context, int brightness) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
				brightness);
	}
}
