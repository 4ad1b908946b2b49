/*
 * Keeps the app's settings in memory and writes them to preferences through PreferenceUtil:
 * gesture toggles, the touch dot's position, size and transparency, and which item fills each slot
 * of the main, device and favorite panels. The constructor first writes default slot assignments
 * when the stored version code differs from the installed one. It then reads the toggles and
 * builds the four slot maps from paired "…_item_typeN" and "…_item_keyN" preferences via
 * KeyNodeInfo.getKeyItemInfo. Setters update the cached field and commit at once. The favorite
 * panel mixes stored entries with apps from a comma-separated recent-use list.
 */
package com.lorroria.easycontrol.main.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorroria.easycontrol.main.event.KeyNodeInfo;
import com.lorroria.easycontrol.main.image.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DJGlobalSetting implements DJGlobalConstant {

    public final static int MESSAGE_SET_TOUCHDOTVIEWBG = 0;
    public final static int MESSAGE_KEY_BACK = 1;
    public final static int MESSAGE_KEY_SCREENCAPTURE = 2;

    /**
     * Shared instance, created on the first getInstance call; mLock makes concurrent first calls
     * build it only once.
     */
    private static DJGlobalSetting current = null;
    private static Object mLock = new Object();
    public static String[] sImageThumbUrls = null;
    /**
     * Every read and write of settings goes through this helper, so the cached fields below and
     * the stored preferences stay in step only while all changes use the setters.
     */
    PreferenceUtil mPrefUtil;

    /**
     * Cached copies of boolean preferences, loaded once in the constructor; each setter writes
     * both the field and the preference.
     */
    private boolean isEnableDoubleTap;
    private boolean isEnableLongPress;
    private boolean isEnableVirbrator;
    private boolean isEnableItemText;
    private boolean isEnableClickEvent;

    /**
     * Touch dot geometry, read once with defaults from DJGlobalConstant; transparency defaults to
     * -1 when never saved.
     */
    private int mTouchDotPosX;
    private int mTouchDotPosY;
    private int mTouchDotSize;
    private int mTouchDotTransparency;


    /**
     * Slot number to item maps; LinkedHashMap keeps slots in the order they were put, which is
     * ascending slot order in the setup methods.
     */
    private LinkedHashMap<Integer, KeyNodeInfo> mMainPanelItemMapFirst;
    private LinkedHashMap<Integer, KeyNodeInfo> mMainPanelItemMapSecond;
    private LinkedHashMap<Integer, KeyNodeInfo> mFavoritePanelItemMap;
    private LinkedHashMap<Integer, KeyNodeInfo> mDevicePanelItemMap;

    private Context mContext;

    /**
     * Returns the same object on every call after the first; the Context from the first call is
     * the one kept in mContext.
     */
    public static DJGlobalSetting getInstance(Context context) {
        synchronized (mLock) {
            if (current == null)
                current = new DJGlobalSetting(context);
            return current;
        }
    }

    public DJGlobalSetting(Context context) {
        mContext = context;
        mPrefUtil = PreferenceUtil.getInstance(mContext);
        // Version check: on first install the saved value is the default -1, so with an installed
        // versionCode of, say, 12 the panels are seeded and 12 is stored; later starts with 12
        // skip seeding, and an update to 13 seeds again, overwriting the seeded slots.
        int saveVer = mPrefUtil.getInt("init_version_code", -1);
        int currentVer = -1;
        try {
            // If the package lookup fails, currentVer stays -1; with no saved version that equals
            // the -1 default and seeding is skipped.
            currentVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (saveVer != currentVer) {
            initMainPanel();
            initDevicePanel();
            initFavoritePanel();
            mPrefUtil.save("init_version_code", currentVer);
        }

        // Defaults apply only when the key has never been written: double tap off, the rest on.
        isEnableDoubleTap = mPrefUtil.getBoolean("enable_double_tap", false);
        isEnableLongPress = mPrefUtil.getBoolean("enable_long_press", true);
        isEnableVirbrator = mPrefUtil.getBoolean("enable_virbator", true);
        isEnableItemText = mPrefUtil.getBoolean("enable_item_text", true);
        isEnableClickEvent = mPrefUtil.getBoolean("enable_click_event", true);

        mTouchDotPosX = mPrefUtil.getInt("touch_dot_pos_x", DEFAULT_TOUCH_DOT_VIEW_POS_X);
        mTouchDotPosY = mPrefUtil.getInt("touch_dot_pos_y", DEFAULT_TOUCH_DOT_VIEW_POS_Y);
        mTouchDotSize = mPrefUtil.getInt("touch_dot_size", DEFAULT_TOUCH_DOT_SIZE);
        mTouchDotTransparency = mPrefUtil.getInt("touch_dot_transparency", -1);

        // Must run after the seeding above, because each map is built from the type and key
        // preferences that seeding writes.
        setupMainPanelFirstItemMap();
        setupMainPanelSecondItemMap();
        setupDevicePanelItemMap();
        setupFavoritePanelItemMap();
    }

    /**
     * Seeds ten of the eighteen main panel slots; slots 2 to 8 fall in the first map (1 to 9) and
     * 11 to 17 in the second (10 to 18). Slot 5 is a tool, the rest are keys, and each key code is
     * stored as a string so getKeyItemInfo can take it as data.
     */
    private void initMainPanel() {
        mPrefUtil.save("mainpanel_item_type2", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type4", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type5", KeyNodeInfo.TYPE_TOOL);
        mPrefUtil.save("mainpanel_item_type6", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type8", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type11", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type13", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type14", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type15", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("mainpanel_item_type17", KeyNodeInfo.TYPE_KEY);

        mPrefUtil.save("mainpanel_item_key2", String.valueOf(KeyNodeInfo.KEY_CONTACTS));
        mPrefUtil.save("mainpanel_item_key4", String.valueOf(KeyNodeInfo.KEY_FAVORITE));
        mPrefUtil.save("mainpanel_item_key5", String.valueOf(KeyNodeInfo.KEY_ANALOGCLOCK));
        mPrefUtil.save("mainpanel_item_key6", String.valueOf(KeyNodeInfo.KEY_DEVICE));
        mPrefUtil.save("mainpanel_item_key8", String.valueOf(KeyNodeInfo.KEY_HOME));
        mPrefUtil.save("mainpanel_item_key11", String.valueOf(KeyNodeInfo.KEY_BATTERY_INFO));
        mPrefUtil.save("mainpanel_item_key13", String.valueOf(KeyNodeInfo.KEY_RETURN));
        mPrefUtil.save("mainpanel_item_key14", String.valueOf(KeyNodeInfo.KEY_MEMORY_CLEAR));
        mPrefUtil.save("mainpanel_item_key15", String.valueOf(KeyNodeInfo.KEY_SCREENCAPTURE));
        mPrefUtil.save("mainpanel_item_key17", String.valueOf(KeyNodeInfo.KEY_LOCKSCREEN));
    }

    /**
     * Fills all nine device panel slots, one key each, in slot order 1 to 9.
     */
    private void initDevicePanel() {
        mPrefUtil.save("devicepanel_item_type1", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type2", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type3", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type4", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type5", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type6", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type7", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type8", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("devicepanel_item_type9", KeyNodeInfo.TYPE_KEY);

        mPrefUtil.save("devicepanel_item_key1", String.valueOf(KeyNodeInfo.KEY_WIFI));
        mPrefUtil.save("devicepanel_item_key2", String.valueOf(KeyNodeInfo.KEY_DATANETWORK));
        mPrefUtil.save("devicepanel_item_key3", String.valueOf(KeyNodeInfo.KEY_LIGHT));
        mPrefUtil.save("devicepanel_item_key4", String.valueOf(KeyNodeInfo.KEY_VOLUME));
        mPrefUtil.save("devicepanel_item_key5", String.valueOf(KeyNodeInfo.KEY_NAVIGATION_BACK));
        mPrefUtil.save("devicepanel_item_key6", String.valueOf(KeyNodeInfo.KEY_GPS));
        mPrefUtil.save("devicepanel_item_key7", String.valueOf(KeyNodeInfo.KEY_AUTOROTATE));
        mPrefUtil.save("devicepanel_item_key8", String.valueOf(KeyNodeInfo.KEY_BLUETOOTH));
        mPrefUtil.save("devicepanel_item_key9", String.valueOf(KeyNodeInfo.KEY_FLASHLIGHT));
    }

    /**
     * Writes eighteen favorite slots, although setupFavoritePanelItemMap reads only slots 1 to 9.
     */
    private void initFavoritePanel() {
        mPrefUtil.save("favoritepanel_item_type1", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type2", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type3", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type4", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type5", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type6", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type7", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type8", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type9", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type10", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type11", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type12", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type13", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type14", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type15", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type16", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type17", KeyNodeInfo.TYPE_KEY);
        mPrefUtil.save("favoritepanel_item_type18", KeyNodeInfo.TYPE_KEY);

        mPrefUtil.save("favoritepanel_item_key1", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_1));
        mPrefUtil.save("favoritepanel_item_key2", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_2));
        mPrefUtil.save("favoritepanel_item_key3", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_3));
        mPrefUtil.save("favoritepanel_item_key4", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_4));
        mPrefUtil.save("favoritepanel_item_key5", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_5));
        mPrefUtil.save("favoritepanel_item_key6", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_6));
        mPrefUtil.save("favoritepanel_item_key7", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_7));
        mPrefUtil.save("favoritepanel_item_key8", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_8));
        mPrefUtil.save("favoritepanel_item_key9", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_9));
        mPrefUtil.save("favoritepanel_item_key10", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_10));
        mPrefUtil.save("favoritepanel_item_key11", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_11));
        mPrefUtil.save("favoritepanel_item_key12", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_12));
        mPrefUtil.save("favoritepanel_item_key13", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_13));
        mPrefUtil.save("favoritepanel_item_key14", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_14));
        mPrefUtil.save("favoritepanel_item_key15", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_15));
        mPrefUtil.save("favoritepanel_item_key16", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_16));
        mPrefUtil.save("favoritepanel_item_key17", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_17));
        mPrefUtil.save("favoritepanel_item_key18", String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_18));
    }

    /**
     * Held in memory only; unlike the other settings it is not written to preferences, so it
     * resets when a new instance is built.
     */
    private boolean root;

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }


    /**
     * These three settings have no cached field: each getter reads the preference on every call,
     * and each setter commits straight to it.
     */
    public boolean isEnableAutoUpdate() {
        return mPrefUtil.getBoolean("enable_auto_update", true);
    }

    public void setEnableAutoUpdate(final boolean e) {
        mPrefUtil.edit().putBoolean("enable_auto_update", e).commit();
    }

    public boolean isEnableAssistiveTouch() {
        // The key string is used as spelled here; reading and writing must use the same spelling.
        return mPrefUtil.getBoolean("enable_assisitive", false);
    }

    public void setEnableAssistiveTouch(final boolean e) {
        mPrefUtil.edit().putBoolean("enable_assisitive", e).commit();
    }

    public void setEnableBootStart(final boolean e) {
        mPrefUtil.edit().putBoolean("enable_boot_start", e).commit();
    }

    public boolean isEnableBootStart() {
        return mPrefUtil.getBoolean("enable_boot_start", false);
    }

    public int getTouchPositionX() {
        return mTouchDotPosX;
    }

    public int getTouchPositionY() {
        return mTouchDotPosY;
    }

    public int getTouchDotSize() {
        return mTouchDotSize;
    }

    public void setTouchDotSize(int dotSize) {
        mTouchDotSize = dotSize;
        mPrefUtil.edit().putInt("touch_dot_size", mTouchDotSize).commit();
    }

    public int getTouchDotTransparency() {
        return mTouchDotTransparency;
    }

    public void setTouchDotTransparency(int dotTransparency) {
        mTouchDotTransparency = dotTransparency;
        mPrefUtil.edit().putInt("touch_dot_transparency", mTouchDotTransparency).commit();
    }

    /**
     * Both coordinates go through one editor and one commit, so they are written together.
     */
    public void setTouchPosition(int x, int y) {
        mTouchDotPosX = x;
        mTouchDotPosY = y;

        final SharedPreferences.Editor edit = mPrefUtil.edit();
        edit.putInt("touch_dot_pos_x", mTouchDotPosX);
        edit.putInt("touch_dot_pos_y", mTouchDotPosY);
        edit.commit();
    }

    public void setEnableVibrator(boolean enable) {
        isEnableVirbrator = enable;
        mPrefUtil.edit().putBoolean("enable_virbator", isEnableVirbrator).commit();
    }

    public boolean isEnableVirbrator() {
        return isEnableVirbrator;
    }

    public void setEnableDoubleTap(boolean enable) {
        isEnableDoubleTap = enable;
        mPrefUtil.edit().putBoolean("enable_double_tap", isEnableDoubleTap).commit();
    }

    public boolean isEnableDoubleTap() {
        return isEnableDoubleTap;
    }

    public void setEnableLongPress(boolean enable) {
        isEnableLongPress = enable;
        mPrefUtil.edit().putBoolean("enable_long_press", isEnableLongPress).commit();
    }

    public boolean isEnableLongPress() {
        return isEnableLongPress;
    }

    public void setEnableItemText(boolean enable) {
        isEnableItemText = enable;
        mPrefUtil.edit().putBoolean("enable_item_text", isEnableItemText).commit();
    }

    public boolean isEnableItemText() {
        return isEnableItemText;
    }

    public void setEnableClickEvent(boolean enable) {
        isEnableClickEvent = enable;
        mPrefUtil.edit().putBoolean("enable_click_event", isEnableClickEvent).commit();
    }

    public boolean isEnableClickEvent() {
        return isEnableClickEvent;
    }

    /**
     * Rebuilds the map in place rather than replacing it, so a reference obtained earlier from
     * getMainPanelFirstItemMap sees the new contents.
     */
    public void setupMainPanelFirstItemMap() {
        if (mMainPanelItemMapFirst == null) {
            mMainPanelItemMapFirst = new LinkedHashMap<Integer, KeyNodeInfo>();
        } else {
            mMainPanelItemMapFirst.clear();
        }

        // Reads slots 1 to 9; a missing type preference gives TYPE_NONE.
        for (int i = 1; i <= 9; i++) {
            final int type = mPrefUtil.getInt("mainpanel_item_type" + i, KeyNodeInfo.TYPE_NONE);
            final String data = mPrefUtil.getString("mainpanel_item_key" + i, "");

            if (type == KeyNodeInfo.TYPE_NONE) {
                // Empty slots still get an entry with a null value, so the map always holds nine
                // keys and callers must handle null items.
                mMainPanelItemMapFirst.put(i, null);
            } else {
                mMainPanelItemMapFirst.put(i, KeyNodeInfo.getKeyItemInfo(mContext, type, data));
            }
        }
    }

    public void setupMainPanelSecondItemMap() {
        if (mMainPanelItemMapSecond == null) {
            mMainPanelItemMapSecond = new LinkedHashMap<Integer, KeyNodeInfo>();
        } else {
            mMainPanelItemMapSecond.clear();
        }

        // Slots 10 to 18, nine in all, with the same null-for-empty rule as the first map.
        for (int i = 10; i < 19; i++) {
            final int type = mPrefUtil.getInt("mainpanel_item_type" + i, KeyNodeInfo.TYPE_NONE);
            final String data = mPrefUtil.getString("mainpanel_item_key" + i, "");

            if (type == KeyNodeInfo.TYPE_NONE) {
                mMainPanelItemMapSecond.put(i, null);
            } else {
                mMainPanelItemMapSecond.put(i, KeyNodeInfo.getKeyItemInfo(mContext, type, data));
            }
        }
    }

    public void setupDevicePanelItemMap() {
        if (mDevicePanelItemMap == null) {
            mDevicePanelItemMap = new LinkedHashMap<Integer, KeyNodeInfo>();
        } else {
            mDevicePanelItemMap.clear();
        }

        // Slots 1 to 9, with null values for empty slots as in the main panel maps.
        for (int i = 1; i <= 9; i++) {
            final int type = mPrefUtil.getInt("devicepanel_item_type" + i, KeyNodeInfo.TYPE_NONE);
            final String data = mPrefUtil.getString("devicepanel_item_key" + i, "");

            if (type == KeyNodeInfo.TYPE_NONE) {
                mDevicePanelItemMap.put(i, null);
            } else {
                mDevicePanelItemMap.put(i, KeyNodeInfo.getKeyItemInfo(mContext, type, data));
            }
        }
    }

    private List<KeyNodeInfo> getRecentUsedApps() {
        final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 8 recent tasks; flag 1 is ActivityManager.RECENT_WITH_EXCLUDED, so
        // tasks hidden from recents are included.
        final List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(8, 1);
        final List<KeyNodeInfo> recentAppItems = new ArrayList<KeyNodeInfo>();

        recentTasks.size();
        for (ActivityManager.RecentTaskInfo recentInfo : recentTasks) {
            // Copies the task's base intent and, when present, points it at the original activity
            // so resolveActivity finds the launched component.
            final Intent intent = new Intent(recentInfo.baseIntent);
            if (recentInfo.origActivity != null) {
                intent.setComponent(recentInfo.origActivity);
            }

            final PackageManager pm = mContext.getPackageManager();
            final ResolveInfo info = pm.resolveActivity(intent, 0);
            final String title = info.loadLabel(pm).toString();
            final Drawable icon = info.loadIcon(pm);
            final KeyNodeInfo recentAppItem = new KeyNodeInfo(mContext, title, "", icon,
                    KeyNodeInfo.TYPE_APP, info.resolvePackageName, true);
            recentAppItems.add(recentAppItem);
        }

        return recentAppItems;
    }

    /**
     * 获取已使用过的app
     */
    private List<KeyNodeInfo> getRecentApps() {
        // Builds items from the comma-separated package list stored under "recentUsedApp", keeping
        // its order; for "a,b,c" with b no longer installed, the result holds a and c.
        List<KeyNodeInfo> recentAppItems = new ArrayList<KeyNodeInfo>();
        final PackageManager pm = mContext.getPackageManager();
        final PreferenceUtil mPreferenceUtil = PreferenceUtil.getInstance(mContext);
        // A null or empty list yields an empty result, which makes the favorite panel fall back to
        // its stored items.
        final String mRecentUsedApp = mPreferenceUtil.getString("recentUsedApp", null);

        if (!StringUtil.isEmpty(mRecentUsedApp)) {
            final String[] packageNameArray = mRecentUsedApp.split(",");
            for (String packageName : packageNameArray) {
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(packageName, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                }

                // Packages that are no longer installed are skipped silently.
                if (ai == null) {
                    continue;
                }

                final String title = (ai != null ? pm.getApplicationLabel(ai) : "无名称").toString();
                final Drawable icon = ai.loadIcon(pm);
                final KeyNodeInfo recentAppItem = new KeyNodeInfo(mContext, title, "", icon,
                        KeyNodeInfo.TYPE_APP, packageName, false);
                recentAppItems.add(recentAppItem);
            }
        }

        return recentAppItems;
    }

    /**
     * 通过系统方法获取所有可启动的app，按更新时间从新到旧排序
     */
    private List<KeyNodeInfo> getRecentOpenApps() {
        // Each launcher activity yields one item, so a package with two launcher activities
        // appears twice.
        List<KeyNodeInfo> recentAppItems = new ArrayList<KeyNodeInfo>();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // 除了自己
        final String myPackageName = mContext.getPackageName();
        final PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : infos) {
            final String packageName = info.activityInfo.packageName;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

                String title = packageInfo.applicationInfo.loadLabel(pm).toString();
                Drawable icon = packageInfo.applicationInfo.loadIcon(pm);

                // The app's own package keeps timestamp 0, which places it after other apps in the
                // newest-first sort below.
                long lastUpdateTime = 0;
                if (!packageInfo.applicationInfo.packageName.equals(myPackageName)) {
                    // Uses packageInfo.lastUpdateTime when Utils.hasGingerbread() is true,
                    // otherwise the modification time of the installed APK at sourceDir.
                    if (Utils.hasGingerbread()) {
                        lastUpdateTime = packageInfo.lastUpdateTime;
                    } else {
                        // 早期版本没有更新时间，改用安装文件的修改时间
                        lastUpdateTime = new File(pm.getApplicationInfo(packageName, 0).sourceDir).lastModified();
                    }
                }

                KeyNodeInfo recentAppItem = new KeyNodeInfo(mContext, title, "", icon,
                        KeyNodeInfo.TYPE_APP, packageName, false);
                recentAppItem.timeStamp = lastUpdateTime;
                recentAppItems.add(recentAppItem);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Sorts newest first: timestamps 300, 0 and 100 come out as 300, 100, 0. Comparing with
        // less-than and greater-than avoids overflow from subtracting longs.
        Collections.sort(recentAppItems, new Comparator<KeyNodeInfo>() {
            @Override
            public int compare(KeyNodeInfo item1, KeyNodeInfo item2) {
                if (item1.timeStamp < item2.timeStamp)
                    return 1;
                else if (item1.timeStamp > item2.timeStamp)
                    return -1;
                else
                    return 0;
            }
        });

        for (KeyNodeInfo recentAppItem : recentAppItems) {
            Log.i("appinfo", "packageName:" + recentAppItem.getData() + ", lastUpdateTime:" + recentAppItem.timeStamp + ", title:" + recentAppItem.getTitle());
        }

        return recentAppItems;
    }

    /**
     * Rebuilds in place like the other maps. Slots whose type is TYPE_NONE get no entry at all, so
     * unlike the other panels this map can have fewer than nine keys.
     */
    public void setupFavoritePanelItemMap() {
        if (mFavoritePanelItemMap == null) {
            mFavoritePanelItemMap = new LinkedHashMap<Integer, KeyNodeInfo>();
        } else {
            mFavoritePanelItemMap.clear();
        }

        final List<KeyNodeInfo> usedApps = getRecentApps();

        for (int i = 1; i <= 9; i++) {
            final int type = mPrefUtil.getInt("favoritepanel_item_type" + i, KeyNodeInfo.TYPE_NONE);
            final String data = mPrefUtil.getString("favoritepanel_item_key" + i, "");

            if (type == KeyNodeInfo.TYPE_NONE) {
                continue;
            }

            // Slot 5 always shows its stored item. Slots 1 to 4 take recent app index i, and slots
            // 6 to 9 take index i - 1, each only when the list is longer than i. With 6 recent
            // apps: slot 1 gets index 1, slot 4 index 4, slot 5 its stored item, and slot 6 its
            // stored item because 6 is not greater than 6.
            if (i != 5 && usedApps.size() > i) {
                if (i < 5) {
                    mFavoritePanelItemMap.put(i, usedApps.get(i));
                } else {
                    mFavoritePanelItemMap.put(i, usedApps.get(i - 1));
                }
            } else {
                mFavoritePanelItemMap.put(i, KeyNodeInfo.getKeyItemInfo(mContext, type, data));
            }
        }
    }

    /**
     * Deletes only the stored type and key, and only once the favorite map exists; the in-memory
     * map keeps the item until setupFavoritePanelItemMap runs again, when the missing type reads
     * as TYPE_NONE and the slot is left out.
     */
    public void removeItemFromFavoritePanel(final int pos) {
        if (mFavoritePanelItemMap != null) {
            mPrefUtil.delete("favoritepanel_item_type" + pos);
            mPrefUtil.delete("favoritepanel_item_key" + pos);
        }
    }

    /**
     * These getters return the internal maps themselves, so changes made by callers affect this
     * object's state directly.
     */
    public Map<Integer, KeyNodeInfo> getMainPanelFirstItemMap() {
        return mMainPanelItemMapFirst;
    }

    public Map<Integer, KeyNodeInfo> getMainPanelSecondItemMap() {
        return mMainPanelItemMapSecond;
    }

    public Map<Integer, KeyNodeInfo> getDevicePanelItemMap() {
        return mDevicePanelItemMap;
    }

    public Map<Integer, KeyNodeInfo> getFavoritePanelItemMap() {
        return this.mFavoritePanelItemMap;
    }

    /**
     * Updates the first main panel map in memory and stores the type and key for pos; the second
     * map reflects a pos of 10 to 18 only after setupMainPanelSecondItemMap reads the preferences
     * again.
     */
    public void prepareMainPanelItemData(final int pos, final int type, final String keyValue) {
        KeyNodeInfo keyItemInfo = KeyNodeInfo.getKeyItemInfo(mContext, type, keyValue);
        mMainPanelItemMapFirst.put(pos, keyItemInfo);
        SharedPreferences.Editor editor = mPrefUtil.edit();
        mPrefUtil.save("mainpanel_item_type" + pos, type);
        mPrefUtil.save("mainpanel_item_key" + pos, keyValue);
        editor.commit();
    }
}
