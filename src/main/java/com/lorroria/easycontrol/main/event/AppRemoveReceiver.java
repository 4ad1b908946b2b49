/*
 * Listens for package-removal broadcasts and deletes the uninstalled package from the
 * comma-separated "recentUsedApp" preference, saving the shortened list back.
 */
package com.lorroria.easycontrol.main.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorroria.easycontrol.main.BuildConfig;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import java.util.regex.Pattern;

public class AppRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            String pkgName = intent.getDataString();
            // For a package-removed broadcast the data string has the form "package:<name>", so
            // dropping the scheme prefix leaves the bare package name used in the stored list.
            pkgName = pkgName.replace("package:", "");

            PreferenceUtil pref = PreferenceUtil.getInstance(context);
            String recent = pref.getString("recentUsedApp",
                    null);

            if (BuildConfig.DEBUG) {
                Log.i("uninstall", "recent:" + recent + ", pkgName:" + pkgName);
            }

            // drop the removed package from the comma separated recent list
            if (recent != null && recent.contains(pkgName)) {
                // The pattern takes the whole entry with one comma.
                recent = recent.replaceAll("(^|,)" + Pattern.quote(pkgName) + "(?=,|$)", "").replaceFirst("^,", "");
                Log.i("uninstall", "after replace" + recent);

                // Worked example: with "a,b,c", removing "b" gives "a,c", and removing "a" first
                // gives ",b,c", which the leading-comma strip turns into "b,c". The regex only
                // matches whole entries, so a partial substring match rewrites the list unchanged.
                pref.save("recentUsedApp", recent);
            }
        }
    }

}
