// Stand-in for Umeng analytics: no analytics service here, so page resume and pause are only
// logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onResume(Context context) {
        Log.i("MobclickAgent", "analytics stand-in: resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent", "analytics stand-in: pause " + context.getClass().getName());
    }
}
