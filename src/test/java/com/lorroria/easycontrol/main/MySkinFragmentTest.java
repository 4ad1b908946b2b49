/*
 * Drives FragmentTabs with the stub server running and a real AssistiveTouchService bound the way
 * the application binds it. Each run starts from preferences holding one downloaded theme, t001,
 * which is also in use. The test reads the my-skins grid (tab 1), buys a second theme from the
 * store (tab 0), which switches back to tab 1, then uses that theme. It checks the saved
 * preferences, the service's background name and a pixel of the touch dot, and finally starts a
 * fresh service to show the choice is kept in preferences alone.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The my-skins tab of FragmentTabs, with the touch service bound as the application binds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySkinFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil preference = PreferenceUtil.getInstance(app);

    @Before
    public void startStub() throws Exception {
        StubServer.start();
    }

    /**
     * The tab's fragment is found by its tag from FragmentTabs.TABS; the tab must have been shown
     * first, or there is no fragment view to search.
     */
    private static GridView grid(FragmentTabs activity, int tab) {
        return (GridView) activity.getSupportFragmentManager().findFragmentByTag(FragmentTabs.TABS[tab])
                .getView().findViewById(R.id.gridView);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void mySkinsListsTheDownloadedThemesAndChoosingOneChangesTheTouchDot() throws Exception {
        Theme inUse = new Theme(new JSONObject("{\"_id\":\"t001\",\"theme_cname\":\"经典蓝\","
                + "\"background\":\"bg_blue.png\",\"touch_icon\":\"touch_blue.png\"}"));
        // myskinIDs lists the downloaded theme ids, each id key holds that theme's string form,
        // and themeId marks the one in use.
        preference.save("myskinIDs", "t001");
        preference.save("t001", StringUtil.toString(inUse));
        preference.save("themeId", "t001");
        AssistiveTouchService service = FloatingWindows.start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        // Robolectric hands this service's binder to any bindService call for the component, so
        // the application gets this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AssistiveTouchService.class), service.onBind(null));
        FragmentTabs activity = Robolectric.buildActivity(FragmentTabs.class).setup().get();
        // Advances the main looper's clock by 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the application binds the service

        activity.setCurrentTab(FragmentTabs.TABS[1]);
        // Only t001 is listed in myskinIDs, so the grid has one item.
        assertEquals(1, grid(activity, 1).getAdapter().getCount());

        // the store downloads a second theme and shows my skins again
        activity.setCurrentTab(FragmentTabs.TABS[0]);
        final GridView store = grid(activity, 0);
        // The store loads asynchronously; item 1 exists only once more than one theme is listed,
        // and pressing its buy button leads to the switch to tab 1 awaited next.
        StubServer.idleUntil(() -> store.getAdapter().getCount() > 1);
        store.getAdapter().getView(1, null, store).findViewById(R.id.buy_now).performClick();
        StubServer.idleUntil(() -> FragmentTabs.TABS[1].equals(FragmentTabs.tabHost.getCurrentTabTag()));
        GridView grid = grid(activity, 1);
        // t001 plus the theme just bought.
        assertEquals(2, grid.getAdapter().getCount());

        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("经典蓝", text(first, R.id.imageName));
        // t001 is labelled using_theme because themeId names it; every other theme shows
        // use_theme.
        assertEquals(app.getString(R.string.using_theme), text(first, R.id.use_theme));
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("暖阳黄", text(second, R.id.imageName));
        assertEquals(app.getString(R.string.use_theme), text(second, R.id.use_theme));

        // Using t002 writes its id, background, touch icon names and item icon colour to
        // preferences, and also pushes the background to the running service.
        second.findViewById(R.id.use_theme).performClick();
        assertEquals("t002", preference.getString("themeId", null));
        assertEquals("bg_yellow.png", preference.getString("skinBg", null));
        assertEquals("touch_yellow.png", preference.getString("touchiconName", null));
        assertNull(preference.getString("touchiconTransName", null));
        assertEquals("yellow", preference.getString("itemiconColor", null));
        assertEquals("bg_yellow.png", service.gBgImageName);
        Bitmap dot = ((BitmapDrawable) ((ImageView) FloatingWindows.window(service)).getDrawable()).getBitmap();
        // The colour is sampled at pixel (24, 24) of the dot's bitmap.
        assertEquals(0xFFF57F17, dot.getPixel(24, 24)); // touch_yellow.png
        assertEquals(app.getString(R.string.using_theme),
                text(grid.getAdapter().getView(1, null, grid), R.id.use_theme));

        // created and started anew, as after the app's restart, the service shows the theme
        service.stopTouchService();
        // A new instance has only preferences to go on, so the same pixel shows the theme was
        // restored from them.
        AssistiveTouchService restarted = FloatingWindows.start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        dot = ((BitmapDrawable) ((ImageView) FloatingWindows.window(restarted)).getDrawable()).getBitmap();
        assertEquals(0xFFF57F17, dot.getPixel(24, 24));
    }
}
