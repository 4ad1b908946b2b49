// Stand-in for the Youmi ad SDK's AdManager: no ad service here, so init is only logged.
package net.youmi.android;

import android.content.Context;
import android.util.Log;

public class AdManager {

    private static AdManager instance;

    private final Context context;

    private AdManager(Context context) {
        this.context = context;
    }

    public static synchronized AdManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AdManager(app);
        }
        return instance;
    }

    public void init(String appId, String appSecret, boolean testMode) {
        Log.i("AdManager", "ad stand-in: init " + appId);
    }
}
