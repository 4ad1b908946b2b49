/*
 * Main screen of the app, built in onCreate: it starts the analytics, monitoring, push, ad and
 * offers agents, records the first launch time and shows at most one first-run dialog per launch.
 * It then builds the thumbnail image fetcher, creates a TabHost with two fragment tabs driven by
 * TabManager, and puts it inside a SlidingView next to a left panel. Points-balance callbacks
 * update the coin count on that panel, and one content observer on the call log and contacts
 * refreshes the recent contacts. onResume, onPause and onDestroy then run the image fetcher, the
 * observers and the agents through their lifecycle.
 */
package com.lorroria.easycontrol.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.easycontrol.main.fragment.MySkinFragment;
import com.lorroria.easycontrol.main.fragment.SkinStoreFragment;
import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.image.ImageCache;
import com.lorroria.easycontrol.main.image.ImageFetcher;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.networkbench.agent.impl.logging.NBSAndroidAgentLog;
import com.lorroria.easycontrol.main.ui.DialogBuilder;
import com.lorroria.easycontrol.main.ui.LeftView;
import com.lorroria.easycontrol.main.ui.SlidingView;
import com.lorroria.easycontrol.main.util.AndroidUtils;
import com.lorroria.easycontrol.main.util.CommonUtil;
import com.lorroria.easycontrol.main.util.PreferenceUtil;
import com.igexin.slavesdk.MessageManager;
import com.networkbench.agent.impl.NBSAppAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;

import net.youmi.android.AdManager;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsChangeNotify;
import net.youmi.android.offers.PointsManager;

/**
 * Implements PointsChangeNotify so that the offers library can push balance changes into
 * onPointBalanceChange once onCreate has registered this activity.
 */
public class FragmentTabs extends FragmentActivity implements PointsChangeNotify {

    public static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Static and reassigned on every onCreate, so setCurrentTab and onSaveInstanceState act on the
     * host of the most recently created instance, and it is null before the first onCreate.
     */
    public static TabHost tabHost;
    /**
     * Tab tags. onCreate registers indices 0 and 1 as tabs, and onTabChanged uses the same tags to
     * decide which fragment class to cast to.
     */
    public static String[] TABS = {"SkinStoreFragment", "MySkinFragment",
            "SettingsFragment"};
    /**
     * Assigned in onCreate before initImageRleated, which stores the image fetcher on it, so that
     * order must be kept.
     */
    AssistiveTouchApplication application;
    public SlidingView mSlidingView;
    LeftView mLeftView;
    private TabManager mTabManager;
    private Handler handler;
    private ProgressDialog progressDialog;
    private PreferenceUtil mPreferenceUtil;
    private boolean mServiceConnected = false;
    private CallLogObserver callLogObserver;

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * Created in initImageRleated. onResume, onPause and onDestroy all dereference it, so they
     * rely on onCreate having run.
     */
    private ImageFetcher mImageFetcher;
    /**
     * Pixel size read from a dimension resource, also passed to the ImageFetcher constructor.
     */
    private int mImageThumbSize;

    public int getImageThumbSize() {
        return mImageThumbSize;
    }

    public int getImageThumbSpacing() {
        return mImageThumbSpacing;
    }

    private int mImageThumbSpacing;

    /**
     * This is read when the object is constructed, before onCreate installs NBSAndroidAgentLog. It
     * is the manager's shared log, so it writes through NBSAndroidAgentLog once that is installed.
     */
    NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    private boolean isRunning=false;
    /**
     * Holds the last dialog built by showCustomDlg or showTip, and their button listeners dismiss
     * whatever this field holds at click time.
     */
    Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(this);
        mPreferenceUtil = PreferenceUtil.getInstance(this);
        long timestamp = System.currentTimeMillis();
        // -1 marks "never stored", so only the first launch saves the timestamp and later launches
        // keep the original value.
        if (mPreferenceUtil.getLong("firsttm", -1) == -1) {
            mPreferenceUtil.save("firsttm", timestamp);
        }
        UmengUpdateAgent.update(this);
        handler = new Handler();
        MessageManager.getInstance().initialize(getApplicationContext());
        AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", false);
        OffersManager.getInstance(this).onAppLaunch();
        // The cast throws ClassCastException unless the application object is an
        // AssistiveTouchApplication.
        application = (AssistiveTouchApplication) getApplication();
        NBSAgentLogManager.setAgentLog(new NBSAndroidAgentLog());
        // The two flags give one dialog per launch. On a matching brand, launch 1 sees "xiaomi"
        // false and shows the brand dialog, launch 2 falls through to "showtips" false and shows
        // the tip, and launch 3 shows nothing. Other brands get the tip on launch 1 only.
        if (Build.BRAND.equalsIgnoreCase("Xiaomi")&&!PreferenceUtil.getInstance(this).getBoolean("xiaomi", false) ) {
            showCustomDlg();
            PreferenceUtil.getInstance(this).save("xiaomi", true);
        } else if (!PreferenceUtil.getInstance(this).getBoolean("showtips",
                false)) {
            showTip();
            PreferenceUtil.getInstance(this).save("showtips", true);

        }
        // Must follow the assignment of application above, because it writes the fetcher into it.
        initImageRleated();
        // Inflated without a parent because it is not set as the content view directly; the
        // SlidingView hosts it as the main pane below.
        tabHost = (TabHost) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.tabhost_main, null);
        // setup() is required before adding tabs to a TabHost that was not obtained from a
        // TabActivity.
        tabHost.setup();
        mTabManager = new TabManager(this, tabHost, R.id.realtabcontent);
        mTabManager.addTab(tabHost.newTabSpec(TABS[0]).setIndicator(""),
                SkinStoreFragment.class, null);
        mTabManager.addTab(tabHost.newTabSpec(TABS[1]).setIndicator(""),
                MySkinFragment.class, null);
        // Restores the tab saved under "tab" by onSaveInstanceState.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        mLeftView = new LeftView(this);
        application.setLeftView(mLeftView);
        // Called before AndroidUtils.screenWidth and screenHeight are read on the next line.
        AndroidUtils.getScreenSize(this);
        mSlidingView = new SlidingView(this, AndroidUtils.screenWidth,
                AndroidUtils.screenHeight);
        mLeftView.setSlidingView(mSlidingView);
        mSlidingView.initScreenSize(tabHost, mLeftView.getView(), null, 0);
        setContentView(mSlidingView);

        mSlidingView.showLeftOrMain();

        PointsManager.getInstance(this).registerNotify(this);
        // One observer serves both URIs. It is built with the handler created earlier in onCreate,
        // so its onChange callbacks are posted to that handler's thread.
        callLogObserver = new CallLogObserver(handler);
        getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, callLogObserver);
        getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, callLogObserver);
        // Sets mController, which share() dereferences, so share() only works after onCreate.
        socialize();
    }

    private UMSocialService mController;

    private void socialize() {
        mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        // 设置分享内容
        String shareContent = "我们为您准备了：一键清理、截屏、常用APP、常用联系人、系统设置、锁屏、返回键，电量、时间，一个小小的窗口为您搞定这一切，不用时还可以隐藏到通知栏上，您还在等什么，马上下载吧http://www.appchina.com/app/com.lorroria.easycontrol.main/";
        mController.setShareContent(shareContent);

        // The share image URL is the DataProcessor.get_image prefix with "logo.png" appended.
        mController.setShareMedia(new UMImage(this, DataProcessor.get_image + "logo.png"));
        // 设置微信平台的分享内容
        String appID = "YOUR_WECHAT_APP_ID";
        String contentUrl = "http://www.appchina.com/app/com.lorroria.easycontrol.main/";
        // Both extra share platforms are configured with the same appID and content URL and differ
        // only in title.
        mController.getConfig().supportWXPlatform(this, appID, contentUrl)
                .setWXTitle("易控宝");
        mController.getConfig().supportWXCirclePlatform(this, appID, contentUrl)
                .setCircleTitle("易控宝，方便实用您的手机...");

    }

    public void share() {
        mController.openShare(this, false);
    }

    /**
     * Builds through an anonymous DialogBuilder subclass and keeps the result in the dialog field
     * so the button listener can dismiss it.
     */
    public void showCustomDlg() {
        DialogBuilder builder = new DialogBuilder(this) {

            @Override
            public Dialog build() {
                mBuilder.setTitle("小米用户请注意");

                View view = mInflater.inflate(R.layout.custom_content, null);
                TextView content = (TextView) view.findViewById(R.id.content);
                content.setText(R.string.xiaomi_hint);
                mBuilder.setContentView(view);
                // 创建确定按钮
                mBuilder.addButton("我知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismisses the field rather than a local reference, so it closes
                        // whichever dialog was stored last.
                        if (FragmentTabs.this.dialog != null)
                            FragmentTabs.this.dialog.dismiss();
                    }
                });
                return mBuilder.create();
            }
        };
        dialog = builder.build();
        dialog.show();
    }

    /**
     * Same layout and button as showCustomDlg, with a different message string.
     */
    public void showTip() {
        DialogBuilder builder = new DialogBuilder(this) {

            @Override
            public Dialog build() {
                mBuilder.setTitle("温馨提示");

                View view = mInflater.inflate(R.layout.custom_content, null);
                TextView content = (TextView) view.findViewById(R.id.content);
                content.setText(R.string.hidden_2notification);
                mBuilder.setContentView(view);
                // 创建确定按钮
                mBuilder.addButton("我知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (FragmentTabs.this.dialog != null)
                            FragmentTabs.this.dialog.dismiss();
                    }
                });
                return mBuilder.create();
            }
        };
        dialog = builder.build();
        dialog.show();
    }

    /**
     * Unlike showTip, the listener captures the final local lDialog, so it always dismisses this
     * exact instance whatever the dialog field holds.
     */
    public void showDialog() {
        final Dialog lDialog = new Dialog(FragmentTabs.this,
                android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.okdialogview);
        Window lWindow = lDialog.getWindow();
        lWindow.setWindowAnimations(R.style.dialogWindowAnim);
        final String hint = getResources().getString(R.string.xiaomi_hint);
        ((TextView) lDialog.findViewById(R.id.dialog_title)).setText(hint);
        ((Button) lDialog.findViewById(R.id.ok)).setText("知道了");

        ((Button) lDialog.findViewById(R.id.ok))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
        lDialog.show();
    }

    /**
     * Keeps one fragment per tab tag. Switching tabs hides the old fragment instead of removing
     * it, so each fragment is instantiated once and keeps its state.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        private final FragmentActivity mActivity;
        private final TabHost mTabHost;
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * The TabInfo shown last; null until the first tab change.
         */
        TabInfo mLastTab;

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * TabHost requires content for each tab, so this returns a zero-size placeholder view
         * while the real fragment lives in the container view.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabManager(FragmentActivity activity, TabHost tabHost,
                          int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mActivity));
            String tag = tabSpec.getTag();

            // Here fragment starts as whatever the fragment manager already holds under this tag,
            // or null if nothing.
            TabInfo info = new TabInfo(tag, clss, args);

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state. If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            info.fragment = mActivity.getSupportFragmentManager()
                    .findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }
            // Stored before the tab is added to the host, so a tab change fired while adding
            // already finds this TabInfo.
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        /**
         * Returns null both for an unknown tag and for a tab whose fragment has not been created
         * yet.
         */
        public Fragment getFragmentByTabId(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            if (newTab != null) {
                return newTab.fragment;
            } else {
                return null;
            }
        }

        /**
         * Looks the fragment up by view id in the activity's fragment manager, not in mTabs.
         */
        public Fragment getFragmentById(int fragmentId) {
            return mActivity.getSupportFragmentManager().findFragmentById(
                    fragmentId);
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            // Reselecting the current tab does nothing. An unknown tabId gives a null newTab, so
            // the last fragment is only hidden.
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                if (mLastTab != null) {
                    if (mLastTab.fragment != null) {
                        ft.hide(mLastTab.fragment);
                    }
                }
                if (newTab != null) {
                    // The first visit creates the fragment and adds it under the tab's tag. Later
                    // visits show it and ask it to reload its list.
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate(mActivity,
                                newTab.clss.getName(), newTab.args);
                        ft.add(mContainerId, newTab.fragment, newTab.tag);
                    } else {
                        // A fragment detached in addTab is attached again here.
                        ft.attach(newTab.fragment);
                        ft.show(newTab.fragment);
                        String tag = mTabHost.getCurrentTabTag();
                        // These casts rely on TABS[0] and TABS[1] having been registered with
                        // SkinStoreFragment and MySkinFragment in onCreate.
                        if (tag.equals(TABS[0])) {
                            SkinStoreFragment skinStoreFragment = ((SkinStoreFragment) newTab.fragment);
                            skinStoreFragment.getAllThemes();
                        } else if (tag.equals(TABS[1])) {
                            MySkinFragment mySkinFragment = ((MySkinFragment) newTab.fragment);
                            mySkinFragment.getAllDownloadedThemes();
                        } else if (tag.equals(TABS[2])) {
                        }

                    }
                }
                // Updated before committing so the next call compares against this tab.
                mLastTab = newTab;
                String currentTab = mTabHost.getCurrentTabTag();
                // commitAllowingStateLoss does not throw if the activity state has already been
                // saved, and executePendingTransactions applies the change at once, so the
                // fragment is attached when this method returns.
                ft.commitAllowingStateLoss();
                mActivity.getSupportFragmentManager()
                        .executePendingTransactions();
            }
        }
    }

    /**
     * Inner class so onChange can pass the enclosing activity to CommonUtil.
     */
    class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            if (BuildConfig.DEBUG)
                Log.i("calllog", "deliverSelfNotifications");
            // Returning true asks for changes made by this app's own writes to be delivered as
            // well.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (BuildConfig.DEBUG)
                Log.i("calllog", "onchange");
            // Runs for a change to either registered URI, including descendant URIs.
            CommonUtil.getRecentContacted(FragmentTabs.this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Lets image loads run again after onPause told them to stop early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mImageFetcher.setPauseWork(false);
        // Pending image tasks exit early while paused, and the cache is flushed before the
        // activity may be killed.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering callLogObserver once removes both of its URI registrations.
        mImageFetcher.closeCache();
        PointsManager.getInstance(this).unRegisterNotify(this);
        getContentResolver().unregisterContentObserver(callLogObserver);
        OffersManager.getInstance(this).onAppExit();
    }

    /**
     * Shows the balance as text on the left panel.
     */
    private void setCurrentCoins(String coins) {
        mLeftView.setCurrentGoldCoins(coins);
    }

    private void initImageRleated() {
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
        // Exposes the same fetcher through the application object to code that has no reference to
        // this activity.
        application.gImageFectcher = mImageFetcher;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // sliding view state: 1 = left panel shown, 0 = main shown
        if(keyCode == KeyEvent.KEYCODE_BACK && mSlidingView.getNowState() == 1) {
            mSlidingView.showMain();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_MENU && mSlidingView.getNowState() == 0) {
            mSlidingView.showLeftOrMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reuses a single dialog. If it is already showing, the new message is ignored; for example,
     * showProgress("A") then showProgress("B") keeps showing "A".
     */
    public void showProgress(final String string) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(string);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

    }

    public void showToast(final String string) {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Does nothing when no dialog was created or it is already hidden.
     */
    public void dismisProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same tab.
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    public void setCurrentTab(String tag) {
        tabHost.setCurrentTabByTag(tag);
    }


    @Override
    public void onPointBalanceChange(int pointsBalance) {
        log.info("get coins" + pointsBalance);
        FragmentTabs.this.setCurrentCoins("" + pointsBalance);
    }


}
