/*
 * A singleton per service that owns the touch dot and the main, device, favourite and contacts
 * panels, and keeps at most one of them attached to the service's WindowManager. show() swaps the
 * attached window and records which one is up in mShowingView. buildPanels creates the panels from
 * DJGlobalSetting's maps, and reload rebuilds them after the settings change. Every panel's key
 * clicks go to mKeyClickListener, which uses the key and the panel showing now to decide whether
 * to run the key, switch panel or go back to the dot. Dragging the dot saves its position, and a
 * tap opens the main panel.
 */
package com.lorroria.easycontrol.main.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorroria.easycontrol.main.AssistiveTouchApplication;
import com.lorroria.easycontrol.main.AssistiveTouchService;
import com.lorroria.easycontrol.main.R;
import com.lorroria.easycontrol.main.event.CustomContactInfo;
import com.lorroria.easycontrol.main.event.KeyNodeInfo;
import com.lorroria.easycontrol.main.event.OnKeyClickListener;
import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.DJGlobalSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The floating windows of one AssistiveTouchService: the touch dot, or one of the panels in its
 * place. Each shows as an overlay window of the service's WindowManager.
 */
public class RootView {

	/**
	 * These numbers are what mShowingView holds and getShowingView returns.
	 */
	public static final int VIEW_NONE = 0;
	public static final int VIEW_TOUCH_DOT = 1;
	public static final int VIEW_MAIN_PANEL = 2;
	public static final int VIEW_DEVICE_PANEL = 3;
	public static final int VIEW_CONTACTS_PANEL = 4;
	/** The number the binder's showView and freshView take for the favourite panel. */
	public static final int VIEW_FAVORITE_PANEL = 5;

	/** Set by the service's battery receiver; the battery key shows it. */
	public static int sBatteryPercent;

	/**
	 * Replaced when a different service asks, so a new service never reuses views built for an
	 * earlier one.
	 */
	private static RootView sInstance;

	private final AssistiveTouchService mService;
	private final DJGlobalSetting mSetting;
	private final ImageView mTouchDotView;
	private MainPanelView mMainPanelView;
	private DevicePanelView mDevicePanelView;
	private DevicePanelView mFavoritePanelView;
	private ContactsPanelView mContactsPanelView;

	/** The one window shown now, and which it is. */
	private View mShowingWindow;
	/**
	 * VIEW_NONE exactly while mShowingWindow is null, since removeView and show always set the two
	 * together.
	 */
	private int mShowingView = VIEW_NONE;

	/** The theme's panel background; null for the plain one. */
	private Bitmap mBackground;
	/** Whether the dot shows the theme's full icon rather than its idle one. */
	private boolean mFullIcon;

	public static synchronized RootView getInstance(AssistiveTouchService service) {
		if (sInstance == null || sInstance.mService != service) {
			sInstance = new RootView(service);
		}
		return sInstance;
	}

	private RootView(AssistiveTouchService service) {
		mService = service;
		mSetting = DJGlobalSetting.getInstance(service);
		mTouchDotView = (ImageView) LayoutInflater.from(service).inflate(R.layout.touch_dot_view, null);
		mTouchDotView.setOnTouchListener(new TouchDotListener());
		buildPanels();
	}

	/** 0 while nothing shows, else the VIEW_ number of the window that shows. */
	public int getShowingView() {
		return mShowingView;
	}

	public void showView() {
		showTouchDotView();
	}

	/** Takes the window that shows away. */
	public void removeView() {
		// Only an attached window is removed; the number is reset either way.
		if (mShowingWindow != null) {
			mService.windowManager.removeView(mShowingWindow);
			mShowingWindow = null;
		}
		mShowingView = VIEW_NONE;
	}

	/**
	 * Builds the panels anew from the settings as they are saved now, and shows the dot again if
	 * anything showed.
	 */
	public void reload() {
		// Read before removeView resets it to VIEW_NONE.
		boolean showing = mShowingView != VIEW_NONE;
		removeView();
		// The setting maps are reread first, because buildPanels builds the panels from them.
		mSetting.setupMainPanelFirstItemMap();
		mSetting.setupMainPanelSecondItemMap();
		mSetting.setupDevicePanelItemMap();
		// New panel objects replace the old ones, which are already detached.
		buildPanels();
		if (showing) {
			showTouchDotView();
		}
	}

	/** The dot where it was saved, with the saved size and transparency. */
	public void showTouchDotView() {
		WindowManager.LayoutParams lp = windowParams(WindowManager.LayoutParams.WRAP_CONTENT);
		int size = mSetting.getTouchDotSize();
		// For example, size 48 at density 2.0 gives a 96×96 px window.
		if (size > 0) {
			// dp; the negative default keeps the icon's own size
			lp.width = lp.height = (int) (size * mService.getResources().getDisplayMetrics().density);
		}
		int transparency = mSetting.getTouchDotTransparency();
		// For example, transparency 30 gives alpha (100 − 30) / 100 = 0.7.
		if (transparency >= 0) {
			// percent; the negative default leaves the dot opaque
			lp.alpha = (100 - transparency) / 100f;
		}
		// With TOP|LEFT, x and y are offsets from the top-left corner, the same values the drag
		// listener saves.
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = mSetting.getTouchPositionX();
		lp.y = mSetting.getTouchPositionY();
		// Reapplies the last full flag, so the icon follows a theme change made while the dot was
		// hidden.
		setTouchDotViewBg(mFullIcon);
		// When the dot is already the attached window, show leaves it as it is and only records
		// the number.
		show(mTouchDotView, lp, VIEW_TOUCH_DOT);
	}

	public void showMainPanelView() {
		showPanel(mMainPanelView, VIEW_MAIN_PANEL);
	}

	public void showDevicePanelView() {
		final DevicePanelView panel = mDevicePanelView;
		panel.showDevicePanel();
		showPanel(panel, VIEW_DEVICE_PANEL);
		// once in its window, where the grid hears the change
		panel.post(new Runnable() {
			@Override
			public void run() {
				panel.freshPanel();
				panel.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The recent contacts as last read (read now when none are kept), on two pages of eight around
	 * the back key.
	 */
	public void showContactsPanelView() {
		// Uses the list CommonUtil keeps, if there is one, rather than reading the contacts again.
		List<CustomContactInfo> contacts = CommonUtil.sRecentContacts;
		if (contacts == null) {
			contacts = CommonUtil.getRecentContacted(mService);
		}
		// A new panel on every show, so its pages match the list; setContactsPanel moves the
		// preference listener over from the old panel.
		ContactsPanelView panel = new ContactsPanelView(mService);
		// Page 0 holds contacts 0–7 and page 1 holds 8–15; any contacts after those are not shown.
		panel.setFirstPanelList(contactsPage(contacts, 0));
		panel.setSecondPanelList(contactsPage(contacts, 1));
		setContactsPanel(panel);
		showPanel(panel, VIEW_CONTACTS_PANEL);
	}

	public void showFavoritePanelView() {
		showPanel(mFavoritePanelView, VIEW_FAVORITE_PANEL);
	}

	/** Rereads the favourite apps and slots into the favourite panel. */
	public void freshFavoritePanelView() {
		mSetting.setupFavoritePanelItemMap();
		// keyList keeps the order of the map's values.
		mFavoritePanelView.setKeyList(keyList(mSetting.getFavoritePanelItemMap()));
	}

	/**
	 * The theme's touch icon while full is true (for a while after a theme is chosen), else its
	 * transparent icon, the idle look; the plain icons without a theme.
	 */
	public void setTouchDotViewBg(boolean full) {
		mFullIcon = full;
		// For example, with full false and a transparent name set, the transparent icon shows;
		// with full false and no transparent name, the full icon shows instead.
		String name = full || CommonUtil.isStringNull(mService.gTouchIconTransparentName)
				? mService.gTouchIconName : mService.gTouchIconTransparentName;
		Bitmap icon = themeImage(name);
		if (icon != null) {
			mTouchDotView.setImageBitmap(icon);
		} else {
			// Used when there is no theme or its image is not on disk yet.
			mTouchDotView.setImageResource(full ? R.drawable.default_icon : R.drawable.default_icon_transparent);
		}
	}

	/** Puts the theme's background, or the plain one, behind the keys of every panel. */
	public void setBackGround() {
		// Null when no theme background is saved or its file is missing, and applyBackground then
		// uses the plain resource.
		mBackground = themeImage(mService.gBgImageName);
		for (View panel : new View[] { mMainPanelView, mDevicePanelView, mFavoritePanelView,
				mContactsPanelView }) {
			// All four panels get it, so whichever one shows next already matches; showPanel calls
			// this before every show.
			applyBackground(panel);
		}
	}

	private void buildPanels() {
		// Read once and given to all three panels.
		boolean itemText = mSetting.isEnableItemText();
		mMainPanelView = new MainPanelView(mService);
		mMainPanelView.setFirstItemKeyList(keyList(mSetting.getMainPanelFirstItemMap()));
		mMainPanelView.setSecondItemKeyList(keyList(mSetting.getMainPanelSecondItemMap()));
		mMainPanelView.setEnableItemText(itemText);
		mMainPanelView.setOnKeyClickListener(mKeyClickListener);

		mDevicePanelView = new DevicePanelView(mService);
		mDevicePanelView.setKeyList(keyList(mSetting.getDevicePanelItemMap()));
		mDevicePanelView.setEnableItemText(itemText);
		mDevicePanelView.setOnKeyClickListener(mKeyClickListener);

		mFavoritePanelView = new DevicePanelView(mService);
		// Runs after mFavoritePanelView is assigned, since freshFavoritePanelView sets its keys.
		freshFavoritePanelView();
		mFavoritePanelView.setEnableItemText(itemText);
		mFavoritePanelView.setOnKeyClickListener(mKeyClickListener);

		// this one only listens to the preferences until the contacts panel first shows
		setContactsPanel(new ContactsPanelView(mService));
	}

	/** The contacts panel also listens to the preferences, to refresh the favourite panel. */
	private void setContactsPanel(ContactsPanelView panel) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		// Unregistering the old panel leaves only one contacts panel listening; the field also
		// keeps the registered one referenced, since SharedPreferences holds its listeners weakly.
		if (mContactsPanelView != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(mContactsPanelView);
		}
		mContactsPanelView = panel;
		prefs.registerOnSharedPreferenceChangeListener(panel);
		panel.setOnKeyClickListener(mKeyClickListener);
	}

	private void showPanel(View panel, int which) {
		setBackGround();
		// Panels fill the screen, unlike the dot, which wraps its content.
		show(panel, windowParams(WindowManager.LayoutParams.MATCH_PARENT), which);
	}

	private void show(View window, WindowManager.LayoutParams lp, int which) {
		// Showing the window already attached skips the remove and add and only updates the
		// number.
		if (mShowingWindow != window) {
			removeView();
			mService.windowManager.addView(window, lp);
			mShowingWindow = window;
		}
		mShowingView = which;
	}

	@SuppressWarnings("deprecation")
	private static WindowManager.LayoutParams windowParams(int size) {
		// TYPE_PHONE lets the window float over other apps, and FLAG_NOT_FOCUSABLE leaves key
		// input to the app underneath.
		return new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	}

	private void applyBackground(View panel) {
		// A panel lacks some of these ids; findViewById then gives null and that id is skipped.
		for (int id : new int[] { R.id.awesomepager, R.id.device_panel, R.id.screen_lightness }) {
			View area = panel.findViewById(id);
			if (area == null) {
				continue;
			}
			if (mBackground != null) {
				area.setBackgroundDrawable(new BitmapDrawable(mService.getResources(), mBackground));
			} else {
				area.setBackgroundResource(R.drawable.assistive_background);
			}
		}
	}

	/** A downloaded theme image, or null when there is no such theme image. */
	private static Bitmap themeImage(String name) {
		AssistiveTouchApplication app = AssistiveTouchApplication.getInstance();
		// Without a name, an application instance or its fetcher there is no image, and callers
		// fall back to the plain resources.
		if (CommonUtil.isStringNull(name) || app == null || app.gImageFectcher == null) {
			return null;
		}
		// Reads the disk cache only, at full size; nothing is downloaded here.
		return app.gImageFectcher.getBitmap(DataProcessor.get_image + name);
	}

	private static List<KeyNodeInfo> keyList(Map<Integer, KeyNodeInfo> map) {
		return new ArrayList<KeyNodeInfo>(map.values());
	}

	/** Nine cells: the page's eight contacts (or empty cells), with the back key in the middle. */
	private static List<CustomContactInfo> contactsPage(List<CustomContactInfo> contacts, int page) {
		List<CustomContactInfo> cells = new ArrayList<CustomContactInfo>();
		for (int i = 0; i < 9; i++) {
			// For example, on page 1, cell 3 takes contact 8 + 3 = 11 and cell 5 takes 8 + 4 = 12,
			// while cell 4 is skipped for the back key.
			int index = page * 8 + (i < 4 ? i : i - 1);
			// An index past the end of the list also gives null, so a short list leaves empty
			// cells.
			cells.add(i == 4 || index >= contacts.size() ? null : contacts.get(index));
		}
		return cells;
	}

	/**
	 * Routes the panels' clicks. A touch outside the keys (-1) and an opened contact (-2) go back
	 * to the dot, a back key to the main panel, an app is launched, and a key goes to the panel it
	 * is on (the favourite panel's to KeyNodeInfo), as does a tool.
	 */
	private final OnKeyClickListener mKeyClickListener = new OnKeyClickListener() {

		@Override
		public void onClick(int location, KeyNodeInfo info) {
			if (location < 0) {
				showTouchDotView();
				return;
			}
			if (info == null) {
				// an empty cell; the contacts panel's middle one is its back key
				if (mShowingView == VIEW_CONTACTS_PANEL && location == 4) {
					showMainPanelView();
				}
				return;
			}
			if (info.getType() == KeyNodeInfo.TYPE_APP) {
				launchApp(info.getData());
				// After a launch the panel closes back to the dot.
				showTouchDotView();
				return;
			}
			// Every key that is not an app carries an integer in its data, or parseInt throws.
			int key = Integer.parseInt(info.getData());
			if (key == KeyNodeInfo.KEY_NAVIGATION_BACK || key == KeyNodeInfo.KEY_FAVORITE_ITEM_5) {
				showMainPanelView();
			} else if (info.getType() == KeyNodeInfo.TYPE_KEY && mShowingView == VIEW_MAIN_PANEL) {
				if (key == KeyNodeInfo.KEY_BATTERY_INFO) {
					Toast.makeText(mService, mService.getString(R.string.key_battery_info) + ": "
							+ sBatteryPercent + "%", Toast.LENGTH_LONG).show();
				}
				// mShowingView is read again afterwards, because the key may have opened another
				// panel.
				mMainPanelView.onKeyEvent(key);
				// keys that open no other panel close this one
				if (mShowingView == VIEW_MAIN_PANEL) {
					showTouchDotView();
				}
			} else if (info.getType() == KeyNodeInfo.TYPE_KEY && mShowingView == VIEW_DEVICE_PANEL) {
				if (mDevicePanelView.onKeyEvent(info) == 1) {
					// the switch failed: show the states as they are
					mDevicePanelView.freshPanel();
					mDevicePanelView.notifyDataSetChanged();
				}
			} else {
				// Everything else, from any panel, is run by KeyNodeInfo; only the main panel then
				// closes to the dot.
				KeyNodeInfo.doKeyEvent(mService, info.getData());
				if (mShowingView == VIEW_MAIN_PANEL) {
					showTouchDotView();
				}
			}
		}
	};

	/** Data is "package:activity", or a package name whose launcher activity starts. */
	private void launchApp(String data) {
		// "com.a:com.a.Main" splits into two parts and names the activity directly; any other
		// count of parts looks up the package's launcher intent, which is null when there is none,
		// and then nothing starts.
		String[] parts = data.split(":");
		Intent intent = parts.length == 2 ? new Intent(Intent.ACTION_MAIN).setClassName(parts[0], parts[1])
				: mService.getPackageManager().getLaunchIntentForPackage(data);
		if (intent != null) {
			// NEW_TASK is needed because a service, not an activity, starts it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mService.startActivity(intent);
		}
	}

	/** Drags the dot and saves where it is left; a tap opens the main panel. */
	private class TouchDotListener implements View.OnTouchListener {
		private float mDownX;
		private float mDownY;
		private int mStartX;
		private int mStartY;
		private boolean mDragging;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
			// Offsets from the down point; they are meaningless on ACTION_DOWN, which records a
			// new point.
			float dx = event.getRawX() - mDownX;
			float dy = event.getRawY() - mDownY;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mStartX = lp.x;
				mStartY = lp.y;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Movement within the touch slop still counts as a tap; once dragging starts it
				// lasts until the finger lifts, even back inside the slop.
				if (mDragging || Math.hypot(dx, dy) > ViewConfiguration.get(mService).getScaledTouchSlop()) {
					mDragging = true;
					// The window's x and y move by the finger's offset from where it went down,
					// measured from the top-left because of the dot's gravity.
					lp.x = mStartX + (int) dx;
					lp.y = mStartY + (int) dy;
					mService.windowManager.updateViewLayout(v, lp);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					// Saved so the next showTouchDotView puts the dot back here.
					mSetting.setTouchPosition(lp.x, lp.y);
				} else {
					showMainPanelView();
				}
				break;
			}
			// Consuming every event keeps the whole gesture on the dot.
			return true;
		}
	}
}
