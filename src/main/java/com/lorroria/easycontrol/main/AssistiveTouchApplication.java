/*
 * Application entry point that starts the assistive-touch service with its start action, then
 * binds to it 1.5 seconds later and keeps the AIDL proxy for the rest of the app. onCreate stores
 * a static reference that getInstance returns, and a left-side view reference is kept here for
 * shared access. getService returns null until the bind completes and again after the service
 * disconnects.
 */
package com.lorroria.easycontrol.main;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorroria.easycontrol.main.image.ImageFetcher;
import com.lorroria.easycontrol.main.ui.LeftView;
import com.lorroria.easycontrol.main.util.L;

public class AssistiveTouchApplication extends Application {

    private static final String TAG = "AssistiveTouchApplication";

    public static boolean sIsRoot = false;
    public ImageFetcher gImageFectcher;

    private static AssistiveTouchApplication instance;

    // 通知的id
    private static final int NOTIFICATION_ID = 56789065;
    private PendingIntent mUpdateIntent = null;

    private IAssistiveTouchService mService;

    private boolean mServiceConnected = false;

    private boolean isRunning = false;

    private Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(TAG, "AssistiveTouchApplication oncreate");
        // Set before anything else so getInstance returns this object from here on; before
        // onCreate runs it returns null.
        instance = this;
        Intent intent = new Intent(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION);
        this.startService(intent);
        // The bind is delayed 1500 ms on the main-thread handler; startService above has already
        // sent the start action, and BIND_AUTO_CREATE creates the service if it is not running.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                connect();
            }
        }, 1500);
    }

    public static AssistiveTouchApplication getInstance() {
        return instance;
    }

    /**
     * stop alarm
     */
    public void cancelAutoUpdate() {
        L.d(TAG, "cancelAutoUpdate");
        // Nothing is cancelled while no pending intent has been stored in mUpdateIntent.
        if (mUpdateIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(mUpdateIntent);
        }
    }

    private LeftView leftView;

    public void setLeftView(LeftView v) {
        leftView = v;
    }

    public LeftView getLeftView() {
        return leftView;
    }

    private void connect() {
        Intent intent = new Intent(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION);
        getApplicationContext().bindService(intent, mServiceConn, BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mServiceConnected = false;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the typed proxy. isRunning is then a cross-process call
            // that reports whether a view is showing. A RemoteException leaves isRunning at its
            // previous value.
            mService = IAssistiveTouchService.Stub.asInterface(service);
            mServiceConnected = true;
            try {
                isRunning = mService.isRunning();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    public IAssistiveTouchService getService() {
        return mService;
    }

}
