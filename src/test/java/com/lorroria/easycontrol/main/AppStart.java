package com.lorroria.easycontrol.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The start, not a test (it asserts nothing): runs the app under Robolectric as Android would,
 * against the stubs that ./start runs on 127.0.0.1. Robolectric creates the Application; then the
 * launcher activity starts through its launcher intent, and the main looper runs. The host's part
 * that Robolectric leaves out is done here: each service the app starts is created and started
 * with its intent, and the app's binds are answered with its binder. The windows go to
 * target/screens/ as PNGs, and their texts to the output.
 *
 * Run: ./start (or mvn -B -q test -Dtest=AppStart, with the stubs running).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Map<ComponentName, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application " + app.getClass().getName() + " created");
        run(2000);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        run(4000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shoot(dialog.getWindow().getDecorView(), "0-first-run-dialog");
            View buttons = dialog.findViewById(R.id.dialog_base_btn_layout);
            ((ViewGroup) buttons).getChildAt(0).performClick();
            run(500);
        }
        shoot(activity.getWindow().getDecorView(), "1-main-left-panel-open");
        key(activity, KeyEvent.KEYCODE_BACK);
        run(1000);
        shoot(activity.getWindow().getDecorView(), "2-main");

        List<View> floating = floatingWindows(app);
        if (!floating.isEmpty()) {
            View dot = floating.get(floating.size() - 1);
            shoot(dot, "3-floating-touch-dot");
            tap(dot);
            run(1000);
            floating = floatingWindows(app);
            shoot(floating.get(floating.size() - 1), "4-floating-main-panel");
        } else {
            System.out.println("No floating window is showing.");
        }
    }

    /** Runs the main looper (and the host) for about millis of real and of looper time. */
    private void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            host();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The host's part: creates and starts each service asked for, and answers binds to it. */
    private void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
            ComponentName name = new ComponentName(info.packageName, info.name);
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class),
                        intent).create().get();
                services.put(name, service);
                shadow.setComponentNameAndServiceForBindService(name, service.onBind(intent));
                System.out.println("Service " + info.name + " created for " + intent.getAction());
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A tap as the user's finger gives it: down, then up. */
    private void tap(View view) throws Exception {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
            run(100);
        }
    }

    /** The overlay windows, in the order they were added. */
    private static List<View> floatingWindows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                views.add(view);
            }
        }
        return views;
    }

    /** Writes the window to target/screens/name.png and prints the texts it shows. */
    private static void shoot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + file + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        printTexts(view);
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
