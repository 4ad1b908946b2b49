/*
 * Foreground service that owns the floating assistive-touch view through the shared RootView. It
 * shows or removes that view in response to intents or AIDL calls, and keeps the enable flag in
 * the global settings in step. onCreate loads skin and icon names from preferences, starts a
 * background app-detection thread and registers for battery and package-removal broadcasts.
 * onDestroy unregisters and, while the feature is still enabled, schedules an alarm that restarts
 * the service. A main-thread Handler runs the touch-dot background refresh and the shell-command
 * work for the back key and screenshots. Battery level is published to a static field on RootView,
 * and uninstalled packages are dropped from the stored recent-apps list.
 */
package com.lorroria.easycontrol.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.lorroria.easycontrol.main.ui.RootView;
import com.lorroria.easycontrol.main.util.AndroidUtils;
import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.DJGlobalSetting;
import com.lorroria.easycontrol.main.util.DetectAppInfoThread;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class AssistiveTouchService extends Service {

    public static final String ASSISTIVE_TOUCH_START_ACTION = "com.lorroria.easycontrol.assistive_start_action";

    public static final String ASSISTIVE_TOUCH_STOP_ACTION = "com.lorroria.easycontrol.assistive_stop_action";

    public static final String ASSISTIVE_TOUCH_NOTIFY_ACTION = "com.lorroria.easycontrol.assistive_notify_action";
    /**
     * A random value plus 1000, fixed when the class loads; used as the foreground notification
     * id.
     */
    private static final int NOTIFATION_ID = new Random(System.currentTimeMillis()).nextInt() + 1000;

    private DJGlobalSetting mSetting;

    public WindowManager windowManager;

    /**
     * Obtained in onCreate. Every show, remove and refresh call goes through it, and its
     * getShowingView state decides isServiceRunning.
     */
    RootView mRootView;
    /**
     * Read from preferences in onCreate and again in freshTouchIconName; each stays null when its
     * key is absent.
     */
    public String gTouchIconName;
    public String gTouchIconTransparentName;
    public String gBgImageName;
    public String gItemIconColor;

    NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    private DetectAppInfoThread detectAppInfoThread;
    private List<String> appList = new ArrayList<String>();
    /**
     * Set once a start or notify action shows the view. stopTouchService does not reset it, so a
     * later start action after a stop skips startTouchService, while the notify action always
     * shows the view.
     */
    private boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mSetting = DJGlobalSetting.getInstance(this);
        mRootView = RootView.getInstance(this);
        PreferenceUtil pref = PreferenceUtil.getInstance(this);

        gBgImageName = pref.getString("skinBg", null);
        gTouchIconName = pref.getString("touchiconName", null);
        gTouchIconTransparentName = pref
                .getString("touchiconTransName", null);
        gItemIconColor = pref.getString("itemiconColor", null);

        Notification notification = new Notification();
        // Puts the service in the foreground with an empty notification, which keeps the system
        // from treating it as a background service.
        startForeground(NOTIFATION_ID, notification);

        // 初始化检测手机程序
        detectAppInfoThread = new DetectAppInfoThread(this, 20, TimeUnit.SECONDS, 20, TimeUnit.SECONDS);
        // Interrupted in onDestroy. The two 20-second pairs are passed to DetectAppInfoThread
        // unchanged.
        detectAppInfoThread.start();

        initReceiver();
    }

    /**
     * 初始化监听广播
     */
    private void initReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentfilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The first registration covers battery changes. Battery broadcasts are sticky, so the
        // receiver gets the current level right after registering.
        registerReceiver(receiver, intentfilter);
        // package broadcasts carry a package: Uri, which only a filter with that scheme matches
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(receiver, packageFilter);
    }

    /**
     * 启动监听
     */
    private void startMonitor() {
        // 开启定时任务，20秒后启动，每6秒执行一次
        Timer timer = new Timer();
        // First run after 20000 ms, then every 6000 ms, on the Timer's own thread rather than the
        // main thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                // 通过ActivityManager的getRunningTasks()获取正在运行的Task及其包名。
                // 该方法需要在AndroidManifest.xml中配置相应的permission,android.permission.GET_TASKS
                ActivityManager activityManager = (ActivityManager) getSystemService(
                        Context.ACTIVITY_SERVICE);

                // 获取正在运行的任务
                List<ActivityManager.RunningTaskInfo> runTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
                // Adds each running task's base package only once, so appList acts as an ordered
                // set.
                for (int i = 0; i < runTaskInfos.size(); i++) {
                    // 获取正在运行的任务包名
                    if (!appList.contains(runTaskInfos.get(i).baseActivity.getPackageName())) {
                        appList.add(runTaskInfos.get(i).baseActivity.getPackageName());
                    }
                }

                // 获取正在运行的进程的包名
                List<ActivityManager.RunningAppProcessInfo> listAppProc = activityManager.getRunningAppProcesses();
                for (int i = 0; i < listAppProc.size(); i++) {
                    ArrayList<String> pkgList = new ArrayList<String>(Arrays.asList(listAppProc.get(i).pkgList));
                    // diff is appList minus this process's packages, so removeAll keeps only the
                    // names that are also in pkgList. Example: appList [a, b, c] with pkgList [b]
                    // gives diff [a, c], and appList becomes [b].
                    Collection diff = subtractSets(pkgList, appList);
                    if (diff != null) {
                        appList.removeAll(diff);
                    }

                }
            }
        }, 20000, 6000);
    }

    /**
     * Returns a new list holding the elements of setB that are not in setA, keeping setB's order
     * and duplicates; neither argument is changed. Example: setA [x] and setB [x, y, y] give [y,
     * y]. Elements are compared with equals.
     */
    public static Collection subtractSets(Collection setA, Collection setB) {
        // 由于我们要更改集合，我们要重新创建一个集合副本,防止引用类型改变原集合
        Collection copyOfSetB = new ArrayList(setB);
        // 相对于A，B中的补集
        copyOfSetB.removeAll(setA);
        // 返回计算结果
        return copyOfSetB;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service after killing it and deliver a null
        // intent; a null intent does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            // Actions that CommonUtil reports as null are ignored, and unknown actions fall
            // through all three branches.
            if (!CommonUtil.isStringNull(action)) {
                if (action.equals(ASSISTIVE_TOUCH_START_ACTION)) {
                    // The start action shows the view only while isRunning is false; the notify
                    // action below shows it every time.
                    if (isNeedInit()) {
                        startTouchService();
                        isRunning = true;
                    }
                } else if (action.equals(ASSISTIVE_TOUCH_STOP_ACTION)) {
                    stopTouchService();
                } else if (action.equals(ASSISTIVE_TOUCH_NOTIFY_ACTION)) {
                    startTouchService();
                    isRunning = true;
                }
            }

        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, and its methods run on binder threads, not the main
        // thread.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When a client unbinds and no view is showing, the service stops itself. Returning true
        // asks the system to call onRebind on the next bind.
        if (!isServiceRunning()) {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // While assistive touch is still enabled, an RTC_WAKEUP alarm sends the start action back
        // to this service one second after it is destroyed, waking the device if needed.
        boolean enable = mSetting.isEnableAssistiveTouch();
        if (enable) {
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION);
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent,
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            long time = System.currentTimeMillis();
            am.set(AlarmManager.RTC_WAKEUP, time + 1000, pi);
        }
        // The same receiver was registered with two filters; this one call removes both
        // registrations.
        unregisterReceiver(receiver);
        detectAppInfoThread.interrupt();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRootView.getShowingView() == RootView.VIEW_TOUCH_DOT) {
        }
    }

    // ========================AIDL function================================
    public void startTouchService() {
        // The flag is written before the view is shown, so onDestroy's restart check sees it.
        mSetting.setEnableAssistiveTouch(true);
        mRootView.showView();
        new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(DJGlobalSetting.MESSAGE_SET_TOUCHDOTVIEWBG);
            }

        };

    }

    public void stopTouchService() {
        // Clearing the flag keeps onDestroy from scheduling a restart.
        mSetting.setEnableAssistiveTouch(false);
        mRootView.removeView();
    }

    public boolean isNeedInit() {
        return !isRunning;
    }

    public boolean isServiceRunning() {
        // "Running" means RootView is showing some view; the isRunning field is not consulted.
        return mRootView.getShowingView() != RootView.VIEW_NONE;
    }

    /**
     * AIDL entry points. start and stop call the same methods as the intent actions but leave the
     * isRunning field unchanged.
     */
    private final IAssistiveTouchService.Stub mBinder = new IAssistiveTouchService.Stub() {

        @Override
        public boolean isRunning() throws RemoteException {
            // Reports the view state; the application reads this value right after binding.
            return isServiceRunning();
        }

        @Override
        public void start() throws RemoteException {
            startTouchService();
        }

        @Override
        public void stop() throws RemoteException {
            stopTouchService();
        }

        @Override
        public void refresh() throws RemoteException {
            mRootView.reload();
        }

        @Override
        public void showView(int whichView) throws RemoteException {
            // Only the favorite-panel id is acted on. Any other id is ignored, here and in
            // freshView.
            if (whichView == RootView.VIEW_FAVORITE_PANEL) {
                mRootView.showFavoritePanelView();
            }
        }

        @Override
        public void freshView(int whichView) throws RemoteException {
            if (whichView == RootView.VIEW_FAVORITE_PANEL) {
                mRootView.freshFavoritePanelView();
            }
        }

        @Override
        public void freshTouchIconName() {
            // Rereads the four skin names from preferences so that later drawing uses them.
            PreferenceUtil pref = PreferenceUtil.getInstance(AssistiveTouchService.this);

            gTouchIconName = pref.getString("touchiconName", null);
            gTouchIconTransparentName = pref
                    .getString("touchiconTransName", null);
            gBgImageName = pref.getString("skinBg", null);
            gItemIconColor = pref.getString("itemiconColor", null);
            // Draws the touch dot with true now. Five seconds later the handler message calls
            // setTouchDotViewBg(false) on the main thread.
            mRootView.setTouchDotViewBg(true);
            mRootView.setBackGround();
            // Binder calls arrive off the main thread, so the delayed message is sent from a
            // separate one-thread scheduler, and the handler moves the work back to the main
            // thread.
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
            Runnable task = new Runnable() {
                public void run() {
                    handler.sendEmptyMessage(DJGlobalSetting.MESSAGE_SET_TOUCHDOTVIEWBG);
                }
            };
            worker.schedule(task, 5, TimeUnit.SECONDS);
            // The scheduled task still runs; the worker's thread ends after it.
            worker.shutdown();
        }
    };

    /**
     * Created while the service's fields are initialized, so it uses the main thread's looper and
     * handleMessage runs there.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DJGlobalSetting.MESSAGE_SET_TOUCHDOTVIEWBG:
                    mRootView.setTouchDotViewBg(false);
                    break;

                case DJGlobalSetting.MESSAGE_KEY_BACK:
                    // Key code 4 is the Android back key. AndroidUtils runs the command, and its
                    // boolean result reports success, as the screenshot case below uses it.
                    AndroidUtils.executeCommand(AssistiveTouchService.this, "input keyevent 4");
                    break;

                case DJGlobalSetting.MESSAGE_KEY_SCREENCAPTURE:

                    // The sleeps and the shell command run in doInBackground, off the main thread.
                    // onPostExecute returns to the main thread for the notification and the toast.
                    new AsyncTask<Void, Integer, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            Calendar c = Calendar.getInstance();
                            // The name goes down to seconds, so two captures in the same second
                            // share one file path.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                            String formattedDate = df.format(c.getTime());
                            File screenShotFile = new File(
                                    Environment.getExternalStorageDirectory().getPath() + File.separator
                                            + formattedDate
                                            + ".png");
                            String filename = screenShotFile.getPath();
                            try {
                                // Waits 300 ms before the capture and again after a successful
                                // command. A failed command returns an empty path instead.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (AndroidUtils.executeCommand(AssistiveTouchService.this,
                                    "/system/bin/screencap -p " + filename)) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                filename = "";
                            }
                            return filename;
                        }

                        @Override
                        protected void onPostExecute(String filename) {
                            Log.i("root", "filename:" + filename);
                            // Success needs both a non-empty path and an existing file; otherwise
                            // the failure toast below is shown.
                            if (!StringUtil.isEmpty(filename)) {
                                File file = new File(filename);
                                if (file.exists()) {
                                    CharSequence tickerText = "截屏成功";
                                    CharSequence contentTitle = tickerText;
                                    CharSequence contentText = "图片保存至：" + filename;
                                    Notification notification = new Notification(R.drawable.default_icon, tickerText,
                                            System.currentTimeMillis());
                                    // The notification is removed when tapped, and the insistent
                                    // flag repeats its alert until the user responds.
                                    notification.flags = Notification.FLAG_AUTO_CANCEL
                                            | Notification.FLAG_INSISTENT;

                                    Intent notificationIntent = new Intent();

                                    notificationIntent.setAction(android.content.Intent.ACTION_VIEW);

                                    notificationIntent.setDataAndType(Uri.parse("file://" + filename), "image/*");

                                    PendingIntent contentItent = PendingIntent.getActivity(AssistiveTouchService.this,
                                            0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                    notification.setLatestEventInfo(AssistiveTouchService.this, contentTitle,
                                            contentText,
                                            contentItent);

                                    NotificationManager mgr = (NotificationManager) getSystemService(
                                            Context.NOTIFICATION_SERVICE);
                                    // A fixed id, so each new capture replaces the previous
                                    // screenshot notification.
                                    int id = 1233455;
                                    mgr.notify(id, notification);
                                    Toast.makeText(AssistiveTouchService.this, "截屏成功！", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            Toast.makeText(AssistiveTouchService.this, "截屏失败！", Toast.LENGTH_LONG).show();

                        }

                    }.execute();

                    break;
            }
        }

    };
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                // Integer percent from level and scale: level 45 with scale 50 gives 4500 / 50 =
                // 90. Without the extras the defaults 0 and 100 give 0.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);

                int percent = level * 100 / scale;

                // A static field that RootView reads directly; no callback is made.
                RootView.sBatteryPercent = percent;

            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {// 监听卸载应用
                // The data string has the form package:<name>; stripping the prefix leaves the
                // bare package name.
                String pkgName = intent.getDataString().replace("package:", "");
                PreferenceUtil prefUtil = PreferenceUtil.getInstance(context);
                String recentUsedApp = prefUtil.getString("recentUsedApp", null);
                if (BuildConfig.DEBUG)
                    Log.i("uninstall", "recent:" + recentUsedApp + ", pkgName:" + pkgName);
                // contains is only a quick pre-check. The regex then removes an exact entry only,
                // so com.a does not strip com.ab. Example: removing y.b from "x.a,y.b,z.c" matches
                // ",y.b" and leaves "x.a,z.c". Removing x.a matches at the start and leaves
                // ",y.b,z.c", and replaceFirst then drops the leading comma.
                if (recentUsedApp != null && recentUsedApp.contains(pkgName)) {
                    // Removes the whole entry from the comma-separated list, with one comma.
                    String remainingApps = recentUsedApp.replaceAll("(^|,)" + Pattern.quote(pkgName) + "(?=,|$)", "").replaceFirst("^,", "");
                    if (BuildConfig.DEBUG)
                        Log.i("uninstall", "after replace" + remainingApps);
                    prefUtil.save("recentUsedApp", remainingApps);
                }

            }
        }
    };

}
