package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import com.lorroria.easycontrol.main.event.AppRemoveReceiver;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppRemoveReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent removed(String pkg) {
        return new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg));
    }

    /** recentUsedApp after the receiver hears that pkg was removed from recent. */
    private String remove(BroadcastReceiver receiver, String recent, String pkg) {
        PreferenceUtil.getInstance(app).save("recentUsedApp", recent);
        receiver.onReceive(app, removed(pkg));
        return PreferenceUtil.getInstance(app).getString("recentUsedApp", null);
    }

    private void assertRemovesWholeEntries(BroadcastReceiver receiver) {
        assertEquals("com.a,com.c", remove(receiver, "com.a,com.b,com.c", "com.b"));
        assertEquals("com.b,com.c", remove(receiver, "com.a,com.b,com.c", "com.a"));
        assertEquals("com.a,com.b", remove(receiver, "com.a,com.b,com.c", "com.c"));
        assertEquals("", remove(receiver, "com.a", "com.a"));
        // a name that only starts another one, or matches it as a pattern, leaves it
        assertEquals("com.ab,comxa", remove(receiver, "com.ab,comxa", "com.a"));
    }

    @Test
    public void manifestReceiverDropsTheRemovedPackageFromRecentUsedApp() {
        // Robolectric registers manifest receivers without their data scheme, so it is called here
        BroadcastReceiver manifestReceiver = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppRemoveReceiver && w.intentFilter.hasAction(Intent.ACTION_PACKAGE_REMOVED)) {
                manifestReceiver = w.broadcastReceiver;
            }
        }
        assertRemovesWholeEntries(manifestReceiver);
    }

    @Test
    public void serviceReceiverHearsPackageRemovalsAndDropsTheSame() {
        AssistiveTouchService service = FloatingWindows.start(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION).get();
        assertTrue(shadowOf(app).getReceiversForIntent(removed("com.b")).contains(service.receiver));
        assertRemovesWholeEntries(service.receiver);
    }
}
