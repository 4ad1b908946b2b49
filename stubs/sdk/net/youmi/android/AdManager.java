// Stand-in for the Youmi ad SDK's AdManager: no ad service here, so init is only logged.
package net.youmi.android;

import android.content.Context;
import android.util.Log;

public class AdManager {

    public static AdManager getInstance(Context context) {
        return new AdManager();
    }

    public void init(String appId, String appSecret, boolean testMode) {
        Log.i("AdManager", "ad stand-in: init " + appId);
    }
}
