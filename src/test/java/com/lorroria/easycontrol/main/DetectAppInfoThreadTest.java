/*
 * Tests the thread that reads the front task and moves it to the head of the recent-app list in
 * preferences. inFront sets the single task Robolectric's ActivityManager reports.
 * recentAfterALook runs a new thread for 300 ms, then interrupts and joins it, so the preference
 * is read only after the thread has ended.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.lorroria.easycontrol.main.util.DetectAppInfoThread;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DetectAppInfoThreadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil pref = PreferenceUtil.getInstance(app);

    private void inFront(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private String recentAfterALook() throws InterruptedException {
        DetectAppInfoThread thread = new DetectAppInfoThread(app, 0, TimeUnit.MILLISECONDS, 1, TimeUnit.HOURS);
        thread.start();
        Thread.sleep(300);
        thread.interrupt();
        thread.join();
        return pref.getString("recentUsedApp", null);
    }

    @Test
    public void theLaunchableAppInFrontHeadsTheNineRecentApps() throws Exception {
        FloatingWindows.installApp("com.game", "Game");
        // com.game moves from third to first, and the list is cut to nine entries, which drops i.
        pref.save("recentUsedApp", "a,b,com.game,c,d,e,f,g,h,i");
        inFront("com.game");
        assertEquals("com.game,a,b,c,d,e,f,g,h", recentAfterALook());

        // Neither this app itself nor a package with no launch intent changes the list.
        inFront(app.getPackageName()); // this app itself
        assertEquals("com.game,a,b,c,d,e,f,g,h", recentAfterALook());
        inFront("com.android.systemui"); // nothing to launch
        assertEquals("com.game,a,b,c,d,e,f,g,h", recentAfterALook());
    }
}
