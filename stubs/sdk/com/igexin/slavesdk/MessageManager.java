// Stand-in for the Getui push SDK's MessageManager: the push service can't be had here, so
// initialize only notes that the app asked for push.
package com.igexin.slavesdk;

import android.content.Context;
import android.util.Log;

public class MessageManager {

    private static final MessageManager INSTANCE = new MessageManager();

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.i("MessageManager", "push stand-in: initialize " + context.getPackageName());
    }
}
