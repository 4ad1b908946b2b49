/*
 * Tests the panel slots kept in preferences. The main, device and favorite slots are seeded once
 * for each stored init version code. The favorite slots are filled from the recent-app list.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.SpannableString;

import com.lorroria.easycontrol.main.event.KeyNodeInfo;
import com.lorroria.easycontrol.main.util.DJGlobalSetting;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DJGlobalSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil pref = PreferenceUtil.getInstance(app);

    @Test
    public void slotsAreSeededOnceAVersionAndKeepTheUsersChangesUntilTheNext() {
        // The first construction seeds the slots. The main map has 9 entries, with slot 1 empty,
        // slot 2 the show_weather key and slot 5 a tool, and version code 14 is recorded.
        Map<Integer, KeyNodeInfo> main = new DJGlobalSetting(app).getMainPanelFirstItemMap();
        assertEquals(9, main.size());
        assertNull(main.get(1));
        assertEquals(app.getString(R.string.show_weather), main.get(2).getTitle());
        assertEquals(KeyNodeInfo.TYPE_TOOL, main.get(5).getType());
        assertEquals("19", pref.getString("devicepanel_item_key9", null));
        assertEquals("37", pref.getString("favoritepanel_item_key18", null));
        assertEquals(14, pref.getInt("init_version_code", 0));

        // A user change to slot 2 survives a new DJGlobalSetting while the stored version still
        // matches.
        pref.save("mainpanel_item_key2", "7");
        assertEquals(app.getString(R.string.key_battery_info),
                new DJGlobalSetting(app).getMainPanelFirstItemMap().get(2).getTitle());

        // With the stored version lowered to 13, the next construction seeds again and slot 2
        // returns to key "4".
        pref.save("init_version_code", 13);
        new DJGlobalSetting(app);
        assertEquals("4", pref.getString("mainpanel_item_key2", null));
    }

    @Test
    public void favoriteSlotsTakeRecentAppsAroundTheBackKeyAndSkipTheAppInFront() {
        StringBuilder recent = new StringBuilder("gone");
        // recentUsedApp lists the uninstalled "gone", then com.app0 to com.app6. com.app2's label
        // is a SpannableString, yet its title must come back as the plain string "App2".
        for (int i = 0; i < 7; i++) {
            FloatingWindows.installApp("com.app" + i, i == 2 ? new SpannableString("App2") : "App" + i); // a styled label
            recent.append(",com.app").append(i);
        }
        pref.save("recentUsedApp", recent.toString()); // an uninstalled app, then 7 installed
        Map<Integer, KeyNodeInfo> favorites = new DJGlobalSetting(app).getFavoritePanelItemMap();
        assertEquals(9, favorites.size());
        // Slots 1 to 4 take com.app1 to com.app4, so "gone" and com.app0, the app taken as in
        // front, are skipped.
        for (int slot = 1; slot <= 4; slot++) {
            assertEquals("com.app" + slot, favorites.get(slot).getData());
        }
        // Slot 5 keeps its own key and slot 6 takes com.app5. Slot 7 falls back to its own key
        // item, which has no title.
        assertEquals(String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_5), favorites.get(5).getData());
        assertEquals("com.app5", favorites.get(6).getData());
        assertEquals(String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_7), favorites.get(7).getData());
        assertNull(favorites.get(7).getTitle());
        assertEquals("App2", favorites.get(2).getTitle());
        // A favorite key item that holds no app shows the favorite_item drawable.
        assertEquals(R.drawable.favorite_item, shadowOf(KeyNodeInfo.getKeyItemInfo(app, KeyNodeInfo.TYPE_KEY,
                String.valueOf(KeyNodeInfo.KEY_FAVORITE_ITEM_14)).getIcon()).getCreatedFromResId());
    }
}
