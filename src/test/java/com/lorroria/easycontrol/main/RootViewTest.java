/*
 * Tests AssistiveTouchService through the FloatingWindows helpers: start creates the service,
 * window returns the view it currently shows, and touch, tap, clickKey, find and idle act on that
 * view. The service shows either the touch dot, an ImageView, or one panel at a time. For that
 * reason each test reads window(service) again after every action and checks its type to know
 * which state it is in. Preferences saved before start decide the dot's position, size,
 * transparency and the recent-apps list.
 */
package com.lorroria.easycontrol.main;

import static com.lorroria.easycontrol.main.FloatingWindows.clickKey;
import static com.lorroria.easycontrol.main.FloatingWindows.find;
import static com.lorroria.easycontrol.main.FloatingWindows.idle;
import static com.lorroria.easycontrol.main.FloatingWindows.installApp;
import static com.lorroria.easycontrol.main.FloatingWindows.start;
import static com.lorroria.easycontrol.main.FloatingWindows.tap;
import static com.lorroria.easycontrol.main.FloatingWindows.touch;
import static com.lorroria.easycontrol.main.FloatingWindows.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorroria.easycontrol.main.ui.ContactsPanelView;
import com.lorroria.easycontrol.main.ui.DevicePanelView;
import com.lorroria.easycontrol.main.ui.MainPanelView;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil pref = PreferenceUtil.getInstance(app);

    private AssistiveTouchService startService() {
        return start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
    }

    @Test
    public void dotShowsWhereSavedAndDraggingMovesAndSavesIt() {
        // Position 40,60, size 50 and transparency 20 are read when the service starts, so they
        // must be saved before startService.
        pref.save("touch_dot_pos_x", 40);
        pref.save("touch_dot_pos_y", 60);
        pref.save("touch_dot_size", 50);
        pref.save("touch_dot_transparency", 20);
        AssistiveTouchService service = startService();
        View dot = window(service);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dot.getLayoutParams();
        assertEquals(40, lp.x);
        assertEquals(60, lp.y);
        // The saved size is in dp: 50 times the display density, truncated to int.
        assertEquals((int) (50 * app.getResources().getDisplayMetrics().density), lp.width);
        // Transparency 20 becomes alpha 0.8, that is 1 - 20/100.
        assertEquals(0.8f, lp.alpha, 0.001f);
        assertEquals(R.drawable.default_icon_transparent, shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId());

        // The finger moves from (10,10) to (110,60), a shift of 100,50, so x goes from 40 to 140
        // and y from 60 to 110, and ACTION_UP saves both.
        touch(dot, MotionEvent.ACTION_DOWN, 10, 10);
        touch(dot, MotionEvent.ACTION_MOVE, 60, 30);
        touch(dot, MotionEvent.ACTION_MOVE, 110, 60);
        touch(dot, MotionEvent.ACTION_UP, 110, 60);
        lp = (WindowManager.LayoutParams) window(service).getLayoutParams();
        assertEquals(140, lp.x);
        assertEquals(110, lp.y);
        assertEquals(140, pref.getInt("touch_dot_pos_x", 0));
        assertEquals(110, pref.getInt("touch_dot_pos_y", 0));
        assertTrue(window(service) instanceof ImageView); // a drag is no tap
    }

    @Test
    public void tapOpensTheMainPanelWithTwoPagesAndATouchOutsideClosesIt() {
        AssistiveTouchService service = startService();
        // A tap swaps the dot for the main panel, so window must be fetched again.
        tap(window(service));
        View panel = window(service);
        assertTrue(panel instanceof MainPanelView);
        ViewPager pager = (ViewPager) panel.findViewById(R.id.awesomepager);
        assertEquals(2, pager.getAdapter().getCount());
        // The first page holds nine keys; home is on page one and screen capture on page two.
        assertEquals(9, ((GridView) pager.getChildAt(0)).getAdapter().getCount());
        assertNotNull(find(pager.getChildAt(0), app.getString(R.string.key_home_name)));
        assertNotNull(find(pager.getChildAt(1), app.getString(R.string.key_screen_capture)));

        // The test expects a down at (2,2) to count as a touch outside the panel, which brings
        // back the dot.
        touch(panel, MotionEvent.ACTION_DOWN, 2, 2);
        assertTrue(window(service) instanceof ImageView);
    }

    @Test
    public void backKeysOfTheDeviceAndContactsPanelsReturnToTheMainPanel() {
        AssistiveTouchService service = startService();
        tap(window(service));
        clickKey(window(service), app.getString(R.string.key_device));
        GridView grid = (GridView) window(service).findViewById(R.id.key_grid_view);
        grid.getChildAt(4).performClick(); // the middle key, navigation back
        // idle runs the panel switch posted to the main looper before the window is read.
        idle();
        assertTrue(window(service) instanceof MainPanelView);

        // The key labelled show_weather opens the contacts panel.
        clickKey(window(service), app.getString(R.string.show_weather));
        View contacts = window(service);
        assertTrue(contacts instanceof ContactsPanelView);
        GridView page = (GridView) ((ViewPager) contacts.findViewById(R.id.awesomepager)).getChildAt(0);
        page.getChildAt(4).performClick();
        idle();
        assertTrue(window(service) instanceof MainPanelView);
    }

    @Test
    public void favoritePanelShowsRecentAppsLaunchesThemAndFollowsThePreferences() throws Exception {
        // Three apps are installed, but the recents list names only zero and one.
        installApp("com.example.zero", "Zero");
        installApp("com.example.one", "One");
        installApp("com.example.two", "Two");
        pref.save("recentUsedApp", "com.example.zero,com.example.one");
        AssistiveTouchService service = startService();
        // showView(5), called through the AIDL binder as another process would, opens the
        // favorites panel as a DevicePanelView.
        IAssistiveTouchService.Stub.asInterface(service.onBind(null)).showView(5);
        idle();
        View panel = window(service);
        assertTrue(panel instanceof DevicePanelView);
        assertNull(find(panel, "Zero")); // the app in front has no slot
        // Two is installed but not in recentUsedApp, so it gets no slot.
        assertNull(find(panel, "Two"));

        clickKey(panel, "One");
        // Clicking One starts its package's activity and returns the window to the dot.
        assertEquals("com.example.one", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(window(service) instanceof ImageView);

        // Changing recents and reopening shows Two and drops One, so the panel is rebuilt from
        // preferences each time it opens.
        pref.save("recentUsedApp", "com.example.zero,com.example.two");
        idle();
        IAssistiveTouchService.Stub.asInterface(service.onBind(null)).showView(5);
        idle();
        assertNotNull(find(window(service), "Two"));
        assertNull(find(window(service), "One"));
    }
}
