/*
 * Robolectric tests of the touch service's device panel. Each test opens the panel by starting the
 * service, tapping the dot and clicking the device key in the main panel. It then clicks keys
 * through FloatingWindows and checks two things: the system setting, read back through CommonUtil,
 * and the drawable resource the key's icon was created from. The service is kept in a field, so a
 * second open within one test reuses it. After each test the flashlight is switched off, so no
 * test leaves it lit for the next.
 */
package com.lorroria.easycontrol.main;

import static com.lorroria.easycontrol.main.FloatingWindows.clickKey;
import static com.lorroria.easycontrol.main.FloatingWindows.find;
import static com.lorroria.easycontrol.main.FloatingWindows.start;
import static com.lorroria.easycontrol.main.FloatingWindows.tap;
import static com.lorroria.easycontrol.main.FloatingWindows.touch;
import static com.lorroria.easycontrol.main.FloatingWindows.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DevicePanelViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AssistiveTouchService service;

    @After
    public void torchOff() {
        CommonUtil.setFlashlightEnable(false);
    }

    /** The device panel, opened from the main panel. */
    private View openDevicePanel() {
        // JUnit builds a new instance for every test, so the first open in a test always starts a
        // fresh service. Later opens in the same test reuse that service and first send it back to
        // the dot, so the tap below lands on the dot and not on a key of the open panel.
        if (service == null) {
            service = start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        } else {
            touch(window(service), MotionEvent.ACTION_DOWN, 2, 2); // back to the dot
        }
        tap(window(service));
        clickKey(window(service), app.getString(R.string.key_device));
        return window(service);
    }

    private static int iconOf(View panel, String title) {
        // A key's title TextView sits inside the key's layout, so its parent is the key, and the
        // icon view is found there. getCreatedFromResId gives the resource id the drawable was
        // loaded from, which lets tests compare it with R.drawable ids. If no shown key has this
        // title, find returns null and getParent throws.
        View key = (View) find(panel, title).getParent();
        return shadowOf(((ImageView) key.findViewById(R.id.key_item_icon_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the key twice and checks that the state and the icon flip each time, so the check
     * passes whether the setting starts on or off. For example, with wifi on before, the first
     * click must give false and wifi_off, and the second true and wifi_on.
     */
    private void assertToggles(View panel, int title, BooleanSupplier state, int onIcon, int offIcon) {
        String name = app.getString(title);
        boolean before = state.getAsBoolean();
        clickKey(panel, name);
        assertEquals(name, !before, state.getAsBoolean());
        assertEquals(name, before ? offIcon : onIcon, iconOf(panel, name));
        clickKey(panel, name);
        assertEquals(name, before, state.getAsBoolean());
        assertEquals(name, before ? onIcon : offIcon, iconOf(panel, name));
    }

    @Test
    public void eachToggleSwitchesItsSettingAndShowsItsState() {
        View panel = openDevicePanel();
        // Each call leaves its setting as it found it, so the five keys can share one panel in any
        // order.
        assertToggles(panel, R.string.key_wifi, () -> CommonUtil.isWifiConnected(app), R.drawable.wifi_on, R.drawable.wifi_off);
        assertToggles(panel, R.string.key_datanetwork, () -> CommonUtil.isMobileDataEnabled(app),
                R.drawable.data_enabled, R.drawable.data_disabled);
        assertToggles(panel, R.string.key_auto_rotation, () -> CommonUtil.isAutoOrientationEnable(app),
                R.drawable.autorotate_on, R.drawable.autorotate_off);
        assertToggles(panel, R.string.key_bluetooth, CommonUtil::isBlueToothEnable,
                R.drawable.bluetooth_on, R.drawable.bluetooth_off);
        // Robolectric's camera stands in for the flash
        assertToggles(panel, R.string.key_flashlight, () -> CommonUtil.isFlashlightEnable(app),
                R.drawable.flashlight_on, R.drawable.flashlight_off);
    }

    @Test
    public void gpsKeyLeavesGpsAsItIsWhereAppsMayNotSwitchIt() {
        // from Android 10 on (SDK 35 here) the provider setting no longer takes an app's change
        View panel = openDevicePanel();
        String gps = app.getString(R.string.key_gps);
        boolean before = CommonUtil.isGpsEnabled(app);
        // The GPS click must not change the provider setting, and the icon must still match the
        // value read before the click.
        clickKey(panel, gps);
        clickKey(panel, app.getString(R.string.key_auto_rotation)); // the grid shows its keys anew
        assertEquals(before, CommonUtil.isGpsEnabled(app));
        assertEquals(before ? R.drawable.gps_on : R.drawable.gps_off, iconOf(panel, gps));
    }

    @Test
    public void anOffKeyHasTheDisabledColourAndTheYellowThemeItsOwnOnIcon() {
        // The colour is saved before the panel opens, because start() clears the cached global
        // setting and the new service reads preferences then.
        PreferenceUtil.getInstance(app).save("itemiconColor", "yellow");
        // Wifi starts on, so the first click gives an off key to check and the second an on key in
        // the yellow theme.
        CommonUtil.setWifiEnable(app, true);
        View panel = openDevicePanel();
        String wifi = app.getString(R.string.key_wifi);
        clickKey(panel, wifi);
        assertEquals(app.getResources().getColor(R.color.disable_color), find(panel, wifi).getCurrentTextColor());
        clickKey(panel, wifi);
        // In the yellow theme the on state has its own drawable, and the title goes back from the
        // disabled colour to white.
        assertEquals(R.drawable.wifi_on_yellow, iconOf(panel, wifi));
        assertEquals(app.getResources().getColor(R.color.white), find(panel, wifi).getCurrentTextColor());
    }

    @Test
    public void ringerKeyCyclesNormalVibrateSilent() {
        // The key's title follows the ringer mode, so each click finds the key by the current
        // mode's title, in the order normal, vibration, silent, normal.
        CommonUtil.setRingerMode(app, AudioManager.RINGER_MODE_NORMAL);
        View panel = openDevicePanel();
        clickKey(panel, app.getString(R.string.key_volume_normal));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, CommonUtil.getRingerMode(app));
        clickKey(panel, app.getString(R.string.key_volume_vibration));
        assertEquals(AudioManager.RINGER_MODE_SILENT, CommonUtil.getRingerMode(app));
        assertEquals(R.drawable.volume_silent, iconOf(panel, app.getString(R.string.key_volume_silent)));
        clickKey(panel, app.getString(R.string.key_volume_silent));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, CommonUtil.getRingerMode(app));
    }

    @Test
    public void brightnessPageSetsAutoModeAndTheLevelWithItsFloorOf30() throws Exception {
        View panel = openDevicePanel();
        clickKey(panel, app.getString(R.string.key_light));
        View page = panel.findViewById(R.id.screen_lightness);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.device_panel).getVisibility());

        SeekBar slider = (SeekBar) page.findViewById(R.id.sb_screen_lightness);
        // Turning auto mode on hides the slider; the second click turns it off again so that the
        // slider can be driven below.
        page.findViewById(R.id.cb_auto_screen_lightness).performClick();
        assertTrue(CommonUtil.isAutoBrightnessEnable(app));
        assertEquals(View.INVISIBLE, slider.getVisibility());
        page.findViewById(R.id.cb_auto_screen_lightness).performClick();
        assertEquals(View.VISIBLE, slider.getVisibility());

        // The listener is called directly with fromUser true, as a drag would call it.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        // Progress 10 is below the floor, so 30 is stored and the window's brightness becomes 30 /
        // 255, about 0.118.
        drag.onProgressChanged(slider, 10, true);
        assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30 / 255f, ((WindowManager.LayoutParams) panel.getLayoutParams()).screenBrightness, 0.0001f);
        // A value above the floor is stored unchanged.
        drag.onProgressChanged(slider, 200, true);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // The back button hides the brightness page and shows the key grid again.
        page.findViewById(R.id.btn_back_screen_lightness).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.device_panel).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void reopeningRereadsStatesChangedElsewhere() {
        CommonUtil.setWifiEnable(app, true);
        View panel = openDevicePanel();
        String wifi = app.getString(R.string.key_wifi);
        assertEquals(R.drawable.wifi_on, iconOf(panel, wifi));
        // Wifi is changed while the panel is closed. The second open must show wifi_off with a
        // title that is not white, so the panel re-reads the state each time it opens.
        CommonUtil.setWifiEnable(app, false);
        panel = openDevicePanel();
        assertEquals(R.drawable.wifi_off, iconOf(panel, wifi));
        assertNotEquals(app.getResources().getColor(R.color.white), ((TextView) find(panel, wifi)).getCurrentTextColor());
    }
}
