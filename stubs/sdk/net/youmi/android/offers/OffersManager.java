// Stand-in for the Youmi offers wall: the ad service can't be had, so the wall is a toast that
// says it would open here; no offer is ever completed, so it credits no points.
package net.youmi.android.offers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class OffersManager {

    public static final String OFFERS_WALL_TEXT = "积分墙（替身）";

    private static OffersManager instance;

    private final Context context;

    private OffersManager(Context context) {
        this.context = context;
    }

    public static synchronized OffersManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new OffersManager(app);
        }
        return instance;
    }

    public void onAppLaunch() {
        Log.i("OffersManager", "offers stand-in: launch");
    }

    public void onAppExit() {
        Log.i("OffersManager", "offers stand-in: exit");
    }

    public void showOffersWall() {
        Toast.makeText(context, OFFERS_WALL_TEXT, Toast.LENGTH_SHORT).show();
    }
}
