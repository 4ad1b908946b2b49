/*
 * Drives the floating touch service through its start, stop and notify intents, its binder, and
 * its panels. The FloatingWindows helpers start the service, list its windows, touch views and
 * click keys by their label. Each test starts a service and opens the main panel with a down-up
 * tap on the dot. It then checks which window shows: the dot as an ImageView, or one of the panel
 * views. Results are read from the default preferences, PreferenceUtil, toasts and started
 * activities. Downloads and delayed icon changes are waited for by polling in waitFor.
 */
package com.lorroria.easycontrol.main;

import static com.lorroria.easycontrol.main.FloatingWindows.clickKey;
import static com.lorroria.easycontrol.main.FloatingWindows.idle;
import static com.lorroria.easycontrol.main.FloatingWindows.start;
import static com.lorroria.easycontrol.main.FloatingWindows.touch;
import static com.lorroria.easycontrol.main.FloatingWindows.window;
import static com.lorroria.easycontrol.main.FloatingWindows.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.image.ImageCache;
import com.lorroria.easycontrol.main.image.ImageFetcher;
import com.lorroria.easycontrol.main.ui.ContactsPanelView;
import com.lorroria.easycontrol.main.ui.DevicePanelView;
import com.lorroria.easycontrol.main.ui.MainPanelView;
import com.lorroria.easycontrol.main.ui.RootView;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AssistiveTouchServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the flag the service keeps in the default preferences, under the key exactly as
     * spelled. It is false when never written.
     */
    private boolean enabled() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_assisitive", false);
    }

    /** The main panel, opened by a tap on the dot. */
    private View openMainPanel(AssistiveTouchService service) {
        // A down and an up at the same point (10,10) make a tap. The window is read again
        // afterwards because the tap replaces the dot with the panel.
        View dot = window(service);
        touch(dot, MotionEvent.ACTION_DOWN, 10, 10);
        touch(dot, MotionEvent.ACTION_UP, 10, 10);
        return window(service);
    }

    @Test
    public void startShowsTheDotOnceStopRemovesItNotifyShowsItAgain() throws Exception {
        // The same start action is delivered a second time, and exactly one window remains, so a
        // repeated start adds no second dot.
        ServiceController<AssistiveTouchService> controller = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION);
        AssistiveTouchService service = controller.get();
        controller.withIntent(new Intent(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION)).startCommand(0, 2);
        assertEquals(1, windows(service).size());
        assertTrue(enabled());
        // The binder is taken once and kept across stop and notify, so each isRunning call
        // reflects the service's state at that moment.
        IAssistiveTouchService binder = IAssistiveTouchService.Stub.asInterface(service.onBind(null));
        assertTrue(binder.isRunning());

        controller.withIntent(new Intent(AssistiveTouchService.ASSISTIVE_TOUCH_STOP_ACTION)).startCommand(0, 3);
        assertTrue(windows(service).isEmpty());
        assertFalse(enabled());
        assertFalse(binder.isRunning());

        // Notify brings the dot back and the service reports running again. The preference flag is
        // not checked after notify.
        controller.withIntent(new Intent(AssistiveTouchService.ASSISTIVE_TOUCH_NOTIFY_ACTION)).startCommand(0, 4);
        assertEquals(1, windows(service).size());
        assertTrue(binder.isRunning());
    }

    @Test
    public void binderStartsStopsAndShowsTheFavoritePanel() throws Exception {
        // A service started with the stop action shows no window, so everything shown afterwards
        // comes from binder calls.
        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_STOP_ACTION).get();
        IAssistiveTouchService binder = IAssistiveTouchService.Stub.asInterface(service.onBind(null));
        binder.start();
        assertTrue(enabled());
        assertTrue(window(service) instanceof ImageView);
        // showView(5) puts up a DevicePanelView, and refresh returns to the dot.
        binder.showView(5);
        assertTrue(window(service) instanceof DevicePanelView);
        binder.refresh();
        assertTrue(window(service) instanceof ImageView);
        binder.stop();
        assertTrue(windows(service).isEmpty());
        // This holds if onUnbind returns false or the service no longer reports running after the
        // stop.
        assertFalse(service.onUnbind(null) && service.isServiceRunning());
    }

    /** A pixel of the theme image as the server has it. */
    private static int pixel(String name) throws IOException {
        // Decodes the PNG file the stub server serves, so it can be compared with what the app
        // shows. One pixel, at (24,24), stands for the image; getPixel throws for an image smaller
        // than 25 by 25.
        byte[] png = Files.readAllBytes(Paths.get("stubs/themeserver/images", name));
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(24, 24);
    }

    /**
     * Works only on a BitmapDrawable; any other drawable throws ClassCastException.
     */
    private static int pixel(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(24, 24);
    }

    /**
     * Native graphics mode gives real decoding, so pixels from the files and from the shown
     * drawables can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void freshTouchIconNameShowsTheThemeImagesThenTheIdleIconAfterFiveSeconds() throws Exception {
        StubServer.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageFetcher fetcher = new ImageFetcher(activity, 100);
        fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "thumbs"));
        ((AssistiveTouchApplication) app).gImageFectcher = fetcher; // as FragmentTabs does
        final List<String> downloaded = new ArrayList<String>();
        // Each downloadImage callback records its name. waitFor blocks until all three have
        // arrived, so the cache holds them before the preferences name them and the service
        // starts.
        for (final String name : Arrays.asList("bg_blue.png", "touch_blue.png", "touch_blue_trans.png")) {
            fetcher.downloadImage(DataProcessor.get_image + name, () -> downloaded.add(name));
        }
        waitFor(() -> downloaded.size() == 3);
        PreferenceUtil pref = PreferenceUtil.getInstance(app);
        pref.save("skinBg", "bg_blue.png");
        pref.save("touchiconName", "touch_blue.png");
        pref.save("touchiconTransName", "touch_blue_trans.png");

        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        ImageView dot = (ImageView) window(service);
        // freshTouchIconName makes the dot show the touchiconName image straight away.
        IAssistiveTouchService.Stub.asInterface(service.onBind(null)).freshTouchIconName();
        assertEquals(pixel("touch_blue.png"), pixel(dot.getDrawable()));
        View pager = openMainPanel(service).findViewById(R.id.awesomepager);
        assertEquals(pixel("bg_blue.png"), pixel(pager.getBackground()));
        // A down at (2,2) on the panel closes it back to the dot. The dot then switches to the
        // translucent idle image, which waitFor polls for within its ten-second limit.
        touch(window(service), MotionEvent.ACTION_DOWN, 2, 2);

        int idle = pixel("touch_blue_trans.png");
        waitFor(() -> pixel(dot.getDrawable()) == idle);
    }

    /**
     * Polls every 50 ms for up to 10 s, running idle() each round so that posted results reach the
     * main thread. The final assert tests the condition once more, so success on the last round
     * still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void mainPanelKeysGoHomeOrOpenTheirPanels() {
        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        // Home starts an activity with the home category and closes the panel to the dot.
        clickKey(openMainPanel(service), app.getString(R.string.key_home_name));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(window(service) instanceof ImageView);

        // Each secondary panel is closed by a down at (5,5), outside its keys, before the main
        // panel is opened again. show_weather opens the contacts panel and the favorite key opens
        // a DevicePanelView.
        clickKey(openMainPanel(service), app.getString(R.string.key_device));
        assertTrue(window(service) instanceof DevicePanelView);
        touch(window(service), MotionEvent.ACTION_DOWN, 5, 5); // outside the keys
        clickKey(openMainPanel(service), app.getString(R.string.show_weather));
        assertTrue(window(service) instanceof ContactsPanelView);
        touch(window(service), MotionEvent.ACTION_DOWN, 5, 5);
        clickKey(openMainPanel(service), app.getString(R.string.key_favorite));
        assertTrue(window(service) instanceof DevicePanelView);
    }

    @Test
    public void lockScreenAsksForDeviceAdminAndTheClockSetsAnAlarm() {
        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        // With no active device admin, the lock key starts DeviceAdminAddActivity and closes the
        // panel.
        clickKey(openMainPanel(service), app.getString(R.string.key_lockscreen));
        assertEquals(DeviceAdminAddActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(window(service) instanceof ImageView);

        View panel = openMainPanel(service);
        ((View) panel.findViewById(R.id.digitalClock).getParent()).performClick();
        // idle() lets the click's posted work run before the started activity is read.
        idle();
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.SET_ALARM", alarm.getAction());
        assertEquals(10, alarm.getIntExtra("android.intent.extra.alarm.HOUR", 0));
        assertTrue(window(service) instanceof ImageView);

        // Type 2 with key "6" in slot 1, followed by reload, places the lock key as a tool in the
        // grid's first cell. Clicking it must take the same admin path as the key.
        PreferenceUtil pref = PreferenceUtil.getInstance(app); // the lock key as a tool, in slot 1
        pref.save("mainpanel_item_type1", 2);
        pref.save("mainpanel_item_key1", "6");
        service.mRootView.reload();
        ((GridView) openMainPanel(service).findViewById(R.id.key_grid_view)).getChildAt(0).performClick();
        idle();
        assertEquals(DeviceAdminAddActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memoryCleanKillsOtherUserAppsAndTellsTheFreedMemory() {
        // Running processes are a user app, a FLAG_SYSTEM app and this app's own process. The
        // clean must kill the user app.
        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.processName = game.packageName;
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        phone.applicationInfo = new ApplicationInfo();
        phone.applicationInfo.packageName = phone.packageName;
        phone.applicationInfo.processName = phone.packageName;
        phone.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(app.getPackageManager()).installPackage(phone);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : Arrays.asList(game.packageName, phone.packageName, app.getPackageName())) {
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, new String[] { name }));
        }
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Available memory is fixed at 200 MB throughout the clean. The toast reports 0M freed and
        // 200M available, and the main panel stays open.
        memory.availMem = 200L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);

        View panel = openMainPanel(service);
        clickKey(panel, app.getString(R.string.key_memory_clean));
        // getBackgroundPackage gives the last package passed to killBackgroundProcesses, which
        // must be the game.
        assertEquals(game.packageName, shadowOf(am).getBackgroundPackage());
        assertEquals("成功释放了0M内存，200M可用", ShadowToast.getTextOfLatestToast());
        assertTrue(window(service) instanceof MainPanelView);
    }

    @Test
    public void backAndScreenshotNeedRootAndFailWithoutTheDeviceCommands() throws Exception {
        // Back shows a toast saying root is needed and keeps the main panel. Screen capture closes
        // the panel to the dot first and reports failure later, hence waitFor.
        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        // su may exist here, but no Android input or screencap command does
        clickKey(openMainPanel(service), app.getString(R.string.key_return));
        assertEquals("“返回”操作需要Root权限", ShadowToast.getTextOfLatestToast());
        assertTrue(window(service) instanceof MainPanelView);

        clickKey(window(service), app.getString(R.string.key_screen_capture));
        assertTrue(window(service) instanceof ImageView);
        waitFor(() -> "截屏失败！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void batteryBroadcastSetsThePercentTheBatteryKeyShows() {
        AssistiveTouchService service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        // Level 45 on scale 50 gives 45 * 100 / 50 = 90, kept in the static
        // RootView.sBatteryPercent. idle() delivers the sticky broadcast to the service's
        // receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        idle();
        assertEquals(90, RootView.sBatteryPercent);
        clickKey(openMainPanel(service), app.getString(R.string.key_battery_info));
        assertEquals(app.getString(R.string.key_battery_info) + ": 90%", ShadowToast.getTextOfLatestToast());
        assertTrue(window(service) instanceof ImageView);
    }

    @Test
    public void destroyedWhileEnabledSchedulesItsStartAgain() {
        // Destroying a service whose start flag is set schedules an alarm carrying the start
        // action. getNextScheduledAlarm takes that alarm off the shadow's list, so the later null
        // check sees only what the stop-started service's destroy scheduled.
        ServiceController<AssistiveTouchService> controller = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION);
        controller.destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION,
                shadowOf(alarm.operation).getSavedIntent().getAction());

        start(AssistiveTouchService.ASSISTIVE_TOUCH_STOP_ACTION).destroy();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void subtractSetsGivesWhatTheSecondHasAndTheFirstLacks() {
        // subtractSets gives the elements of b that a lacks, duplicates kept: from b=[b,c,c] minus
        // a=[a,b] it gives [c,c]. Both inputs must come back unchanged. The result is copied into
        // an ArrayList so it compares as a list, whatever collection it is.
        List<String> a = new ArrayList<String>(Arrays.asList("a", "b"));
        List<String> b = new ArrayList<String>(Arrays.asList("b", "c", "c"));
        assertEquals(Arrays.asList("c", "c"), new ArrayList<Object>(AssistiveTouchService.subtractSets(a, b)));
        assertEquals(Arrays.asList("a", "b"), a);
        assertEquals(Arrays.asList("b", "c", "c"), b);
    }
}
