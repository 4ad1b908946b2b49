/*
 * Describes one selectable item: an installed app's activity, a tool, or a key, each with a label,
 * label colour, icon, type, a data string and a selected flag. getKeyItemInfo is the factory that
 * turns a stored (type, data) pair into a populated instance. It resolves app entries through the
 * package manager, and numeric codes through string and drawable resources plus live device state
 * such as Wi-Fi, mobile data, GPS, rotation, Bluetooth, flashlight and ringer mode. The
 * "itemiconColor" preference switches active toggles and app labels to yellow variants. isEquals
 * compares items by type and data only, and doKeyEvent dispatches a numeric key code.
 */
package com.lorroria.easycontrol.main.event;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;

import com.lorroria.easycontrol.main.AssistiveTouchService;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.KeyAction;
import com.lorroria.easycontrol.main.util.MemoryCache;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

public class KeyNodeInfo {

	/**
	 * The type decides how data is read: for TYPE_APP it is "<first>:<activityName>", and for
	 * TYPE_TOOL and TYPE_KEY it is a decimal KEY_* code.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_APP = 1;
	public static final int TYPE_TOOL = 2;
	public static final int TYPE_KEY = 3;

	/**
	 * Codes are stored as decimal strings in data and parsed back with Integer.parseInt, so their
	 * numeric values must stay stable.
	 */
	public static final int KEY_HIDE = 0;
	public static final int KEY_HOME = 1;
	public static final int KEY_FAVORITE = 2;
	public static final int KEY_ANALOGCLOCK = 3;
	public static final int KEY_CONTACTS = 4;
	public static final int KEY_DEVICE = 5;
	public static final int KEY_LOCKSCREEN = 6;
	public static final int KEY_BATTERY_INFO = 7;
	public static final int KEY_RETURN = 8;
	public static final int KEY_MEMORY_CLEAR = 9;
	public static final int KEY_SCREENCAPTURE = 10;
	public static final int KEY_WIFI = 11;
	public static final int KEY_DATANETWORK = 12;
	public static final int KEY_LIGHT = 13;
	public static final int KEY_VOLUME = 14;
	public static final int KEY_NAVIGATION_BACK = 15;
	public static final int KEY_GPS = 16;
	public static final int KEY_AUTOROTATE = 17;
	public static final int KEY_BLUETOOTH = 18;
	public static final int KEY_FLASHLIGHT = 19;
	
	/**
	 * Favourite slots use codes 20 to 37, and the decimal code itself is the preference key
	 * holding the slot's package name; for example, slot 1 reads key "20".
	 */
	public static final int KEY_FAVORITE_ITEM_1 = 20;
	public static final int KEY_FAVORITE_ITEM_2 = 21;
	public static final int KEY_FAVORITE_ITEM_3 = 22;
	public static final int KEY_FAVORITE_ITEM_4 = 23;
	public static final int KEY_FAVORITE_ITEM_5 = 24;
	public static final int KEY_FAVORITE_ITEM_6 = 25;
	public static final int KEY_FAVORITE_ITEM_7 = 26;
	public static final int KEY_FAVORITE_ITEM_8 = 27;
	public static final int KEY_FAVORITE_ITEM_9 = 28;
	public static final int KEY_FAVORITE_ITEM_10 = 29;
	public static final int KEY_FAVORITE_ITEM_11 = 30;
	public static final int KEY_FAVORITE_ITEM_12 = 31;
	public static final int KEY_FAVORITE_ITEM_13 = 32;
	public static final int KEY_FAVORITE_ITEM_14 = 33;
	public static final int KEY_FAVORITE_ITEM_15 = 34;
	public static final int KEY_FAVORITE_ITEM_16 = 35;
	public static final int KEY_FAVORITE_ITEM_17 = 36;
	public static final int KEY_FAVORITE_ITEM_18 = 37;

	private Context mContext;
	private String title;

	/**
	 * Colour name rather than a colour value; getKeyItemInfo only ever sets "white" or "yellow".
	 */
	private String titleColor;

	private Drawable icon;
	private int type;
	private String data;
	public long timeStamp;
	
	private String summary;
	
	/**
	 * getKeyItemInfo sets this to false when a toggle's feature is off (Wi-Fi, mobile data, GPS,
	 * auto-rotation, Bluetooth, flashlight), and true in every other case.
	 */
	private boolean selected;

	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * An icon of -1 means no icon and leaves icon null. Any other value is resolved to a Drawable
	 * at once, so an id that is not a drawable resource makes construction throw.
	 */
	public KeyNodeInfo(Context context, String title, String titleColor,
			int icon, int type, String data, boolean flag) {
		super();
		mContext = context;
		this.title = title;
		this.titleColor = titleColor;
		if (icon != -1) {
			this.icon = context.getResources().getDrawable(icon);
		} else {
			this.icon = null;
		}

		this.type = type;
		this.data = data;
		this.selected = flag;
	}

	/**
	 * Takes an already loaded Drawable as is; getKeyItemInfo uses this form for icons that come
	 * from the package manager.
	 */
	public KeyNodeInfo(Context context, String title, String titleColor,
			Drawable icon, int type, String data, boolean flag) {

		super();
		mContext = context;
		this.title = title;
		this.titleColor = titleColor;
		this.icon = icon;
		this.type = type;
		this.data = data;
		this.selected = flag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * data must be a decimal integer or parseInt throws NumberFormatException. Only KEY_HOME
	 * triggers an action; every other code is ignored.
	 */
	public static void doKeyEvent(AssistiveTouchService service, String data) {
		int code = Integer.parseInt(data);
		switch (code) {
		case KeyNodeInfo.KEY_HOME:
			KeyAction.doHomeAction();
			break;
		}
	}

	/**
	 * Two nulls are equal, and a single null is not. Otherwise only type and data count, so a
	 * toggle whose on/off icon, colour or selected flag changed still compares equal to its
	 * earlier instance.
	 */
	public static boolean isEquals(KeyNodeInfo before, KeyNodeInfo now) {

		if (before == null && now == null) {
			return true;
		}

		if (before != null && now != null && before.type == now.type
				&& before.data.equals(now.data)) {

			return true;
		}

		return false;
	}

	/**
	 * Returns null for data that CommonUtil.isStringNull rejects, for an app entry that is
	 * malformed or whose activity cannot be resolved, for a favourite slot whose stored package is
	 * no longer installed, and for any type other than app, tool or key.
	 */
	public static KeyNodeInfo getKeyItemInfo(Context context, int type,
			String data) {

		if (CommonUtil.isStringNull(data)) {
			return null;
		}

		KeyNodeInfo info = null;
		String title = "";
		int code = 0;
		int imgId = -1;
		// Defaults are a white title, no icon (-1) and selected; each switch branch overrides only
		// what it needs.
		String titleColor = "white";
		boolean isSelected = true;
		
		if (type == KeyNodeInfo.TYPE_APP) {
			// Exactly two colon-separated parts are required, so "pkg:Activity" works but "pkg" or
			// "a:b:c" yields null. Only the second part, the activity name, is used for the
			// lookup.
			String[] params = data.split(":");
			if (params != null && params.length == 2) {
				String activityName = params[1];
				PackageManager pm = context.getPackageManager();

				ResolveInfo ri = MemoryCache.getResolveInfoFromActivityName(pm, activityName);
						
				if (ri == null) {
					return null;
				} else {
					title = ri.loadLabel(pm).toString();

					Drawable iconDrawable = ri.loadIcon(pm);

					// For apps the yellow theme changes only the title colour; the app's own icon
					// is kept.
					String themeColor = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor != null && themeColor.equals("yellow")) {
						titleColor = "yellow";
					}
					info = new KeyNodeInfo(context, title, titleColor,
							iconDrawable, type, data, isSelected);
				}
			}
		} else if (type == KeyNodeInfo.TYPE_TOOL
				|| type == KeyNodeInfo.TYPE_KEY) {
			// Non-numeric data throws NumberFormatException here, and it is not caught in this
			// method.
			code = Integer.parseInt(data);
			switch (code) {
			// KEY_HIDE falls through to the fallback below and yields an item with an empty title
			// and no icon.
			case KeyNodeInfo.KEY_HIDE:
				break;

			case KeyNodeInfo.KEY_HOME:
				title = context.getString(R.string.key_home_name);
				imgId = R.drawable.ic_home;
				break;

			case KeyNodeInfo.KEY_FAVORITE:
				title = context.getString(R.string.key_favorite);
				imgId = R.drawable.favorite;
				break;

			case KeyNodeInfo.KEY_ANALOGCLOCK:
				// A null title and no icon, so the item carries only its type and code.
				title = null;
				imgId = -1;
				break;
			case KeyNodeInfo.KEY_CONTACTS:
				title = context.getString(R.string.show_weather);
				imgId = R.drawable.contacts;
				break;
			case KeyNodeInfo.KEY_DEVICE:
				title = context.getString(R.string.key_device);
				imgId = R.drawable.device;
				break;
			case KeyNodeInfo.KEY_LOCKSCREEN:
				title = context.getString(R.string.key_lockscreen);
				imgId = R.drawable.lockscreen;
				break;
			case KeyNodeInfo.KEY_BATTERY_INFO:
				title = context.getString(R.string.key_battery_info);
				imgId = R.drawable.batteryinfo;
				break;
			case KeyNodeInfo.KEY_RETURN:
				title = context.getString(R.string.key_return);
				imgId = R.drawable.backkey;
				break;

			case KeyNodeInfo.KEY_MEMORY_CLEAR:
				title = context.getString(R.string.key_memory_clean);
				imgId = R.drawable.memoryclean;
				break;
			case KeyNodeInfo.KEY_SCREENCAPTURE:
				title = context.getString(R.string.key_screen_capture);
				imgId = R.drawable.screencapture;
				break;
			case KeyNodeInfo.KEY_WIFI:
				title = context.getString(R.string.key_wifi);
				boolean isWifiConnected = CommonUtil
						.isWifiConnected(context);
				// Every toggle follows this pattern. When the feature is on, the icon is picked by
				// theme, and a yellow theme also makes the title yellow. When it is off, the off
				// icon is used, the title stays white and the item is unselected.
				if (isWifiConnected) {
					String themeColor = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor != null && themeColor.equals("yellow")) {
						imgId = R.drawable.wifi_on_yellow;
						titleColor = "yellow";
					} else {
						imgId = R.drawable.wifi_on;
					}
				} else {
					imgId = R.drawable.wifi_off;
					isSelected = false;
				}

				break;
			case KeyNodeInfo.KEY_DATANETWORK:
				title = context.getString(R.string.key_datanetwork);
				boolean isDataNetworkEnabled = CommonUtil
						.isMobileDataEnabled(context);
				if (isDataNetworkEnabled) {
					String themeColor = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor != null && themeColor.equals("yellow")) {
						imgId = R.drawable.data_enabled_yellow;
						titleColor = "yellow";
					} else {
						imgId = R.drawable.data_enabled;
					}
				} else {
					imgId = R.drawable.data_disabled;
					isSelected = false;
				}

				break;
			case KeyNodeInfo.KEY_LIGHT:
				title = context.getString(R.string.key_light);
				String themeColor = PreferenceUtil.getInstance(context)
						.getString("itemiconColor", null);
				if (themeColor != null && themeColor.equals("yellow")) {
					imgId = R.drawable.screen_light_yellow;
					titleColor = "yellow";
				} else {
					imgId = R.drawable.screen_light;
				}

				break;

			case KeyNodeInfo.KEY_VOLUME:
				int ringerMode = CommonUtil.getRingerMode(context);
				// Only the three standard ringer modes are mapped; any other value leaves an empty
				// title and no icon.
				switch (ringerMode) {
				case AudioManager.RINGER_MODE_SILENT:
					title = context.getString(R.string.key_volume_silent);
					imgId = R.drawable.volume_silent;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					title = context.getString(R.string.key_volume_vibration);
					imgId = R.drawable.volume_vibration;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					title = context.getString(R.string.key_volume_normal);
					imgId = R.drawable.volume_normal;
					break;
				}

				break;
			case KeyNodeInfo.KEY_NAVIGATION_BACK:
			// Slot 5 (code 24) gets the back-navigation icon instead of a favourite lookup.
			case KeyNodeInfo.KEY_FAVORITE_ITEM_5:
				title = "";
				imgId = R.drawable.navigation_back;
				break;
			case KeyNodeInfo.KEY_GPS:
				title = context.getString(R.string.key_gps);
				boolean isGPSEnabled = CommonUtil.isGpsEnabled(context);
				if (isGPSEnabled) {
					String themeColor1 = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor1 != null && themeColor1.equals("yellow")) {
						imgId = R.drawable.gps_on_yellow;
						titleColor = "yellow";
					} else {
						imgId = R.drawable.gps_on;
					}
				} else {
					imgId = R.drawable.gps_off;
					isSelected = false;
				}

				break;

			case KeyNodeInfo.KEY_AUTOROTATE:
				title = context.getString(R.string.key_auto_rotation);
				boolean isAutoRotateEnabled = CommonUtil
						.isAutoOrientationEnable(context);
				if (isAutoRotateEnabled) {
					String themeColor1 = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor1 != null && themeColor1.equals("yellow")) {
						imgId = R.drawable.autorotate_on_yellow;
						titleColor = "yellow";
					} else {
						imgId = R.drawable.autorotate_on;
					}
				} else {
					imgId = R.drawable.autorotate_off;
					isSelected = false;
				}

				break;
			case KeyNodeInfo.KEY_BLUETOOTH:
				title = context.getString(R.string.key_bluetooth);
				boolean isBluetoothEnabled = CommonUtil
						.isBlueToothEnable();
				if (isBluetoothEnabled) {
					String themeColor1 = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor1 != null && themeColor1.equals("yellow")) {
						imgId = R.drawable.bluetooth_on_yellow;
						titleColor = "yellow";
					} else {
						imgId = R.drawable.bluetooth_on;
					}
				} else {
					imgId = R.drawable.bluetooth_off;
					isSelected = false;
				}

				break;
			case KeyNodeInfo.KEY_FLASHLIGHT:
				title = context.getString(R.string.key_flashlight);
				boolean isFlashlightEnabled = CommonUtil
						.isFlashlightEnable(context);
				if (isFlashlightEnabled) {
					String themeColor1 = PreferenceUtil.getInstance(context)
							.getString("itemiconColor", null);
					if (themeColor1 != null && themeColor1.equals("yellow")) {
						imgId = R.drawable.flashlight_on_yellow;
						titleColor = "yellow";
					} else {
						imgId = R.drawable.flashlight_on;
					}
				} else {
					imgId = R.drawable.flashlight_off;
					isSelected = false;
				}

				break;
			case KeyNodeInfo.KEY_FAVORITE_ITEM_1:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_2:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_3:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_4:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_6:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_7:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_8:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_9:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_10:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_11:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_12:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_13:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_14:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_15:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_16:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_17:
			case KeyNodeInfo.KEY_FAVORITE_ITEM_18:
				// Starts with a null title. When the slot's preference holds a package, the item
				// is built right here with that app's icon and label, so the fallback below is
				// skipped. When the slot is empty, only the placeholder icon is set.
				title = null;

				String pkgName = PreferenceUtil.getInstance(context).getString(
						String.valueOf(code), null);
				if (!StringUtil.isEmpty(pkgName)) {
					try {
						PackageManager pkgManager = context.getPackageManager();
						Drawable icon = pkgManager.getApplicationIcon(pkgName);
						ApplicationInfo app = pkgManager.getApplicationInfo(
								pkgName, 0);
						String label = pkgManager
								.getApplicationLabel(app).toString();

						info = new KeyNodeInfo(context, label, titleColor,
								icon, type, data, isSelected);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						// A package that was stored but is no longer installed yields null instead
						// of a placeholder item.
						return null;
					}
				} else {
					imgId = R.drawable.favorite_item;
				}

				break;

			}

			// The fallback builds from a resource id for every tool or key code not already built.
			// A code outside the switch, such as 99, gets an empty title and no icon rather than
			// null.
			if (info == null) {
				info = new KeyNodeInfo(context, title, titleColor, imgId, type,
						data, isSelected);
			}

		}

		return info;
	}
}
