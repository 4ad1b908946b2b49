/*
 * Static helpers that drive the touch service's overlay under Robolectric. start builds and starts
 * the service, and windows and window read the views the service added through its window manager.
 * touch, tap and clickKey send input and then run the main looper, so posted work finishes before
 * the test checks anything. find walks the view tree for a shown TextView with the given text, and
 * clickKey clicks that view's parent. installApp registers a package with a launcher activity for
 * tests that need apps to list.
 */
package com.lorroria.easycontrol.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorroria.easycontrol.main.util.DJGlobalSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Test helper: starts the touch service as Android does and finds its overlay windows. */
final class FloatingWindows {

    private FloatingWindows() {
    }

    /** A new service, created and sent the action, with settings read afresh from preferences. */
    static ServiceController<AssistiveTouchService> start(String action) {
        // The cached setting is a static field, so without this a value cached by an earlier test
        // would outlive it.
        ReflectionHelpers.setStaticField(DJGlobalSetting.class, "current", null);
        ServiceController<AssistiveTouchService> controller =
                Robolectric.buildService(AssistiveTouchService.class, new Intent(action)).create().startCommand(0, 1);
        // Running the looper lets work the service posted while starting finish before the
        // controller is returned.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's overlay windows (an activity's window left out). */
    static List<View> windows(AssistiveTouchService service) {
        // The views are copied into a new list before the activity window is removed from it.
        List<View> views = new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews());
        views.removeIf(v -> v.getClass().getSimpleName().equals("DecorView"));
        return views;
    }

    /** The one window that shows. */
    static View window(AssistiveTouchService service) {
        List<View> views = windows(service);
        // Any count other than one fails the test and lists the windows, so a call expecting the
        // dot or a single panel catches an extra or missing window.
        if (views.size() != 1) {
            throw new AssertionError("windows: " + views);
        }
        return views.get(0);
    }

    /** Installs an app with a launcher activity and this label. */
    static void installApp(String pkg, CharSequence label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the label as text, with no string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN action with the LAUNCHER category makes the activity show up in launcher
        // queries to the package manager.
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Sends one touch event at raw screen position (x, y). */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the position is passed to obtain as
        // given, with meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** A tap: a touch down and up at one place, as on the dot to open the main panel. */
    static void tap(View v) {
        // Down and up at the same point, so the view sees no movement between them.
        touch(v, MotionEvent.ACTION_DOWN, 20, 20);
        touch(v, MotionEvent.ACTION_UP, 20, 20);
    }

    /** Clicks the panel key whose title shows this text. */
    static void clickKey(View panel, String title) {
        View text = find(panel, title);
        if (text == null) {
            throw new AssertionError("no key " + title);
        }
        ((View) text.getParent()).performClick();
        idle();
    }

    /** The TextView showing this text, or null. */
    static TextView find(View v, String text) {
        // Only shown views match, so a title on a hidden page is not found. contentEquals compares
        // with any CharSequence, styled or plain.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched depth-first in order and the first match is returned, so with
            // duplicate titles the earliest in the tree wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
