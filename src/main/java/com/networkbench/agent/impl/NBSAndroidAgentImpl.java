/*
 * Collects HTTP transaction and network-error records for an Android app, filters them by URL and
 * error rules, caps them, and keeps them in memory until a harvest takes and clears them.
 * Connection parameters from the collector arrive through the connected and disconnected
 * callbacks, or are restored from shared preferences at start. They decide whether records are
 * accepted at all, and they set the limits and the heartbeat interval. A ReentrantLock guards the
 * parameters and the connected flag, and each record list is guarded by its own monitor.
 * Foreground and background events start and stop the heartbeat, and an optional location listener
 * fills in country and region.
 */
package com.networkbench.agent.impl;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.networkbench.agent.impl.background.NBSApplicationStateEvent;
import com.networkbench.agent.impl.background.NBSApplicationStateListener;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.background.NBSUploadHeartbeat;
import com.networkbench.agent.impl.data.NBSAgentNetworkImpl;
import com.networkbench.agent.impl.data.NBSConfiguration;
import com.networkbench.agent.impl.data.NBSConnectionEvent;
import com.networkbench.agent.impl.data.NBSConnectionListener;
import com.networkbench.agent.impl.data.NBSDefaults;
import com.networkbench.agent.impl.data.NBSDeviceForm;
import com.networkbench.agent.impl.data.NBSErrorData;
import com.networkbench.agent.impl.data.NBSTransactionData;
import com.networkbench.agent.impl.data.NBSUploadParams;
import com.networkbench.agent.impl.instrumentation.NBSLocation;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.networkbench.agent.impl.stats.NBSStatsEngine;
import com.networkbench.agent.impl.util.NBSConnectionSerialize;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NBSAndroidAgentImpl implements NBSConnectionListener,NBSApplicationStateListener {
    /**
     * Keys used in this agent's shared-preferences file. PREF_AGENT_VERSION holds the device-info
     * string that loadConnectionState compares against, and PREF_ANDROID_ID_BUG_WORK_AROUND holds
     * the generated device UUID.
     */
    public static final String PREF_AGENT_VERSION = "agentVersion";
    public static final String PREF_APP_TOKEN = "appToken";

    public static final String PREF_CROSS_PROCESS_ID = "crossProcessId";
    public static final String PREF_ERROR_LIMIT = "errorLimit";
    public static final String PREF_MAX_TRANSACTION_AGE = "maxTransactionAgeInSeconds";
    public static final String PREF_MAX_TRANSACTION_COUNT = "maxTransactionCount";
    public static final String PREF_HARVEST_INTERVAL = "harvestIntervalInSeconds";
    public static final String PREF_STACK_TRACE_LIMIT = "stackTraceLimit";
    public static final String PREF_RESPONSE_BODY_LIMIT = "responseBodyLimit";
    public static final String PREF_COLLECT_NETWORK_ERRORS = "collectNetworkErrors";
    public static final String PREF_ANDROID_ID_BUG_WORK_AROUND = "androidIdBugWorkAround";
    public static final String PREF_SERVER_TIMESTAMP = "serverTimestamp";
    public static final String PREF_DATA_TOKEN = "dataToken";
    private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    /**
     * Always the application context, as normalised by appContext, so a passed-in Activity is not
     * the one stored here.
     */
    private final Context context;
    private final NBSUploadHeartbeat heartbeat;
    /**
     * Pending transactions, guarded by synchronizing on the list itself; after
     * constrainTransactions it holds no more than the current maximum count.
     */
    private final ArrayList<NBSTransactionData> transactionDataList;
    private final ArrayList<NBSErrorData> errorDataList;
    private final NBSAgentNetworkImpl networkInterface;
    private final String appToken;
    private final String packageName;
    /**
     * Starts as the NULL parameters and goes back to them on disconnect; reads of limits from it
     * are normally wrapped in lock.
     */
    private NBSUploadParams collectorParams = NBSUploadParams.NULL;
    private LocationListener locationListener;

    /**
     * Guards collectorParams and connected. The record lists use their own monitors instead.
     */
    private final Lock lock = new ReentrantLock();
    private boolean connected = false;
    /**
     * Signalled on every change to connected, in both setConnectionState and disconnected.
     */
    private final Condition connectedCond = lock.newCondition();


    /**
     * Builds the device and app configuration, creates the network layer and heartbeat, and
     * registers for connection and app-state events. Throws if this agent version was permanently
     * disabled, or if the app's package info cannot be read.
     */
    public NBSAndroidAgentImpl(Context context) throws NBSAgentInitializationException {
        this.context = appContext(context);
        // Must come after this.context is set, because isDisabled reads the preferences through
        // it.
        if (isDisabled()) {
            throw new NBSAgentInitializationException("This version of the agent has been disabled");
        }
        transactionDataList = new ArrayList<NBSTransactionData>();
        errorDataList = new ArrayList<NBSErrorData>();

        AppInfo appInfo = AppInfo.fromContext(this.context);
        packageName = appInfo.getPackageName();

        // Location tracking needs both the global setting and a granted ACCESS_FINE_LOCATION
        // permission; if either is missing, no listener is registered.
        boolean locationEnabled = NBSGlobalSettings.getInstance().isLocationEnabled();
        if (locationEnabled) {
            if (appInfo.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName) == PackageManager.PERMISSION_GRANTED) {
                log.debug("Location stats enabled");
                addLocationListener();
            }
        }


        NBSConfiguration config = new NBSConfiguration();
        config.setAppName(appInfo.getAppName());
        config.setAppVersion(appInfo.getAppVersion());
        config.setPackageId(appInfo.getPackageName());
        config.setDeviceForm(deviceForm(context));
        config.setDeviceManufacturer(Build.MANUFACTURER);
        config.setDeviceModel(Build.MODEL);
        config.setAndroidRelease(Build.VERSION.RELEASE);
        config.setDeviceId(sniffDeviceId());

        appToken = NBSGlobalSettings.getInstance().getToken();

        // This object listens for connection events, so connected and disconnected can update
        // collectorParams and the saved preferences.
        NBSAgentNetworkImpl networkAPI = new NBSAgentNetworkImpl(context, config);
        networkAPI.addConnectionListener(this);
        networkInterface = networkAPI;
        // The shown interval values are in seconds; once a valid connection exists,
        // setConnectionState replaces them with the collector's harvest intervals.
        heartbeat = new NBSUploadHeartbeat(context, networkInterface, NBSDefaults.HARVEST_INTERVAL_IN_SECONDS, 480,
                TimeUnit.SECONDS, 20, TimeUnit.SECONDS);
        NBSApplicationStateMonitor.getInstance().addApplicationStateListener(this);
    }

    /**
     * Maps the screen-size bits of the configuration to a device form. For example,
     * SCREENLAYOUT_SIZE_XLARGE (4) falls to the default and becomes XLARGE, while
     * SCREENLAYOUT_SIZE_UNDEFINED (0) becomes UNKNOWN.
     */
    private static NBSDeviceForm deviceForm(final Context context) {
        NBSDeviceForm form;
        int deviceSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (deviceSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                form = NBSDeviceForm.SMALL;
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                form = NBSDeviceForm.NORMAL;
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                form = NBSDeviceForm.LARGE;
                break;

            default:
                // Sizes above LARGE count as XLARGE; undefined sizes are unknown
                form = deviceSize > Configuration.SCREENLAYOUT_SIZE_LARGE
                        ? NBSDeviceForm.XLARGE
                        : NBSDeviceForm.UNKNOWN;
                break;
        }

        return form;
    }

    /**
     * An Application is returned as it is; any other context is swapped for its application
     * context.
     */
    private static Context appContext(final Context context) {
        return !(context instanceof Application) ? context.getApplicationContext() : context;
    }

    /**
     * Accepts one transaction when it is fresh, the agent is connected, and its URL passes the
     * filter mode. Mode 1 keeps only URLs that match a rule, and mode 2 drops URLs that match one.
     * The list is then capped at the collector's maximum count. Returns false whenever the record
     * is not stored.
     */
    public boolean addTransactionData(NBSTransactionData transactionData) {

        if (transactionData != null && isStaleTransaction(transactionData)) {
            return false;
        }

        // Until a valid connection state is set, every transaction is refused rather than
        // buffered.
        if (!isConnected()) {
            return false;
        }

        // Include mode: the URL must match at least one rule. With a null rule list nothing
        // matches, so every transaction is refused.
        int urlFilterMode = collectorParams.getUrlFilterMode();
        log.info("url filter mode:" + urlFilterMode);
        if (urlFilterMode == 1) {
            boolean urlPassFilter = false;
            ArrayList<NBSUploadParams.HttpUrlMatch> urlMatchList = collectorParams.getUrlMatchList();
            if (urlMatchList != null) {
                for (NBSUploadParams.HttpUrlMatch urlMatch : urlMatchList) {
                    int matchMode = urlMatch.matchMode;
                    String filter = urlMatch.rule;
                    log.info("match rule:" + matchMode);
                    String url = transactionData.getUrl();
                    log.info("url:" + url);
                    // Match mode 0 is a plain substring test. Mode 1 below is a case-insensitive
                    // regex found anywhere in the URL. Any other mode never matches.
                    if (matchMode == 0) {
                        log.info("filter:" + filter);
                        if (url.contains(filter)) {

                            urlPassFilter = true;
                            break;
                        }
                    } else if (matchMode == 1) {
                        log.info("filter:" + filter);
                        Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                        Matcher input = p.matcher(url);
                        //查找字符串中是否有匹配正则表达式的字符/字符串
                        boolean result = input.find();
                        if (result) {

                            urlPassFilter = true;
                            break;
                        }
                    }
                }
            }
            if (urlPassFilter == false) {
                return false;
            }
        }

        // Exclude mode: any matching rule rejects the transaction. With a null rule list every
        // transaction passes.
        if (urlFilterMode == 2) {
            boolean urlCanntPassFilter = false;
            ArrayList<NBSUploadParams.HttpUrlMatch> urlMatchList = collectorParams.getUrlMatchList();
            if (urlMatchList != null) {
                for (NBSUploadParams.HttpUrlMatch urlMatch : urlMatchList) {
                    int matchMode = urlMatch.matchMode;
                    String filter = urlMatch.rule;
                    log.info("matchRule:" + matchMode);
                    String url = transactionData.getUrl();
                    log.info("url:" + url);
                    if (matchMode == 0) {
                        if (url.contains(filter)) {
                            urlCanntPassFilter = true;
                            break;
                        }
                    } else if (matchMode == 1) {
                        log.info("filter:" + filter);
                        Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                        Matcher input = p.matcher(url);
                        //查找字符串中是否有匹配正则表达式的字符/字符串
                        boolean result = input.find();
                        if (result) {
                            urlCanntPassFilter = true;
                            break;
                        }
                    }
                }
            }
            if (urlCanntPassFilter == true) {
                return false;
            }
        }
        

        // Ensure only one thread is able to check the list size and add an object to the list at a time
        long maxTransactionCount;
        // The lock is released before the list monitor is taken, so this path never holds both at
        // once.
        lock.lock();
        try {
            maxTransactionCount = collectorParams.getMaxTransactionCount();
        } finally {
            lock.unlock();
        }
        synchronized (transactionDataList) {

            // Fullness is checked before adding. With a maximum of 3: a list of 2 becomes 3 and no
            // trimming is needed, while a list of 3 becomes 4 and the oldest one is dropped.
            boolean needConstraint = isTransactionListFull(maxTransactionCount);

            transactionDataList.add(transactionData);

            // If the list has reached or exceeded its limit, make sure it doesn't exceed it
            if (needConstraint) {
                constrainTransactions(maxTransactionCount);
            }
        }

        return true;
    }

    /**
     * Adds a batch of transactions back into the pending list, for example after a harvest.
     * Nothing happens while disconnected.
     */
    public void mergeTransactionData(List<NBSTransactionData> transactionDataList) {
        if (!isConnected()) {
            return;
        }

        // Removes stale entries from the caller's list itself, so the caller's list is changed.
        purgeStaleTransactions(transactionDataList);

        if (transactionDataList.size() > 0) {
            long maxTransactionCount;
            lock.lock();
            try {
                maxTransactionCount = collectorParams.getMaxTransactionCount();
            } finally {
                lock.unlock();
            }

            // Ensure only one thread is able to check the list size and add an object to the list at a time
            synchronized (this.transactionDataList) {
                this.transactionDataList.addAll(transactionDataList);

                // Always trims after merging, because a batch can push the list far past the limit
                // in one step.
                constrainTransactions(maxTransactionCount);
            }
        }
    }

    /**
     * Snapshots and empties the list under one monitor, so a record added concurrently lands
     * either in the result or in the next harvest, never in both.
     */
    public List<NBSTransactionData> getAndClearTransactionData() {
        log.info("getAndClearTransactionData");
        synchronized (transactionDataList) {
            ArrayList<NBSTransactionData> result = new ArrayList<NBSTransactionData>(transactionDataList);
            transactionDataList.clear();

            return result;
        }
    }

    /**
     * Stores an error only when the collector asks for network errors. It applies the same URL
     * include or exclude filter as transactions, then the ignore rules, then merges duplicates by
     * hash and enforces the error limit.
     */
    public void addErrorData(NBSErrorData errorData) {
        long maxErrorCount;
        lock.lock();
        try {
            // Returning inside try still runs finally, so the lock is released on this early exit.
            if (!collectorParams.isCollectingNetworkErrors()) {
                return;
            }
            maxErrorCount = collectorParams.getErrorLimit();
        } finally {
            lock.unlock();
        }

        int urlFilterMode = collectorParams.getUrlFilterMode();
        log.info("url filter mode:" + urlFilterMode);
        if (urlFilterMode == 1) {
            boolean urlPassFilter = false;
            ArrayList<NBSUploadParams.HttpUrlMatch> urlMatchList = collectorParams.getUrlMatchList();
            if (urlMatchList != null) {
                for (NBSUploadParams.HttpUrlMatch urlMatch : urlMatchList) {
                    int matchMode = urlMatch.matchMode;
                    String filter = urlMatch.rule;
                    log.info("match rule:" + matchMode);
                    String url = errorData.getUrl();
                    log.info("url:" + url);
                    if (matchMode == 0) {
                        log.info("filter:" + filter);
                        if (url.contains(filter)) {

                            urlPassFilter = true;
                            break;
                        }
                    } else if (matchMode == 1) {
                        log.info("filter:" + filter);
                        Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                        Matcher input = p.matcher(url);
                        //查找字符串中是否有匹配正则表达式的字符/字符串
                        boolean result = input.find();
                        if (result) {

                            urlPassFilter = true;
                            break;
                        }
                    }
                }
            }
            if (urlPassFilter == false) {
                return;
            }
        }

        if (urlFilterMode == 2) {
            boolean urlCanntPassFilter = false;
            ArrayList<NBSUploadParams.HttpUrlMatch> urlMatchList = collectorParams.getUrlMatchList();
            if (urlMatchList != null) {
                for (NBSUploadParams.HttpUrlMatch urlMatch : urlMatchList) {
                    int matchMode = urlMatch.matchMode;
                    String filter = urlMatch.rule;
                    log.info("matchRule:" + matchMode);
                    String url = errorData.getUrl();
                    log.info("url:" + url);
                    if (matchMode == 0) {
                        if (url.contains(filter)) {
                            urlCanntPassFilter = true;
                            break;
                        }
                    } else if (matchMode == 1) {
                        log.info("filter:" + filter);
                        Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                        Matcher input = p.matcher(url);
                        //查找字符串中是否有匹配正则表达式的字符/字符串
                        boolean result = input.find();
                        if (result) {
                            urlCanntPassFilter = true;
                            break;
                        }
                    }
                }
            }
            if (urlCanntPassFilter == true) {
                return;
            }
        }
        
        // Each ignore rule pairs a URL rule with a string of status codes. A matching URL whose
        // status code appears in that string drops the error.
        ArrayList<NBSUploadParams.HttpErrorIgnore> ignoreList = collectorParams.getIgnoreErrorList();
        if (ignoreList != null && ignoreList.size() > 0) {
            for (NBSUploadParams.HttpErrorIgnore httpErrorIgnore : ignoreList) {
                int httpCode = errorData.getHttpStatusCode();
                String errorString = httpErrorIgnore.errorCode;
                int matchMode = httpErrorIgnore.matchMode;
                String rule = httpErrorIgnore.rule;
                if (matchMode == 0) {
                    if (errorData.getUrl().contains(rule)) {
                        // The status code is turned into text and searched for in the rule's
                        // string. For example, a status of 404 with an errorCode of "404,500" is
                        // ignored.
                        if (errorString.contains("" + errorData.getHttpStatusCode())) {
                            return;
                        }
                    }
                } else if (matchMode == 1) {
                    Pattern p = Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
                    Matcher input = p.matcher(errorData.getUrl());
                    //查找字符串中是否有匹配正则表达式的字符/字符串
                    boolean result = input.find();

                    if (result) {
                        if (errorString.contains("" + errorData.getHttpStatusCode())) {
                            return;
                        }
                    }
                }
            }
        }


        // Ensure only one thread is able to check the list size and add an object to the list at a time
        synchronized (errorDataList) {
            // If a similar error exists that hasn't been stored, increment it
            for (NBSErrorData error : errorDataList) {
                if (errorData.getHash().equals(error.getHash())) {
                    error.incrementCount();

                    return;
                }
            }

            // When the limit is reached, the new error is counted in the stats as dropped and not
            // stored. A limit of 0 drops every new distinct error.
            if (!isErrorListFull(maxErrorCount)) {
                errorDataList.add(errorData);
            } else {
                log.warning("Error limit (" + maxErrorCount + ") exceeded for this harvest! "
                        + "Skipping new error.");
                NBSStatsEngine.get().inc("Supportability/MobileAgent/ErrorsDropped");
            }
        }
    }

    public List<NBSErrorData> getAndClearErrorData() {
        synchronized (errorDataList) {
            ArrayList<NBSErrorData> result = new ArrayList<NBSErrorData>(errorDataList);
            errorDataList.clear();
            return result;
        }
    }

    /**
     * Re-adds errors from an earlier batch, limited to the space left under the error limit.
     * Unlike addErrorData, it does not apply filters or merge duplicates.
     */
    public void mergeErrorData(List<NBSErrorData> errorDataList) {
        long maxErrorCount;
        lock.lock();

        try {
            if (!collectorParams.isCollectingNetworkErrors()) {
                return;
            }
            maxErrorCount = collectorParams.getErrorLimit();
        } finally {
            lock.unlock();
        }

        synchronized (this.errorDataList) {
            // minus the number of errors we're currently harvesting
            int toAdd = (int) maxErrorCount - this.errorDataList.size();
            if (toAdd > 0) {
                Iterator<NBSErrorData> it = errorDataList.iterator();
                for (int i = 0; i < toAdd && it.hasNext(); i++) {
                    this.errorDataList.add(it.next());
                }
            }
        }
    }

    /**
     * Returns the collector's device id, or null when that id is empty or the agent is not
     * connected.
     */
    public String getCrossProcessId() {

        String crossProcessId = null;

        lock.lock();
        try {
            // An empty device id is treated as absent and becomes null.
            crossProcessId = "".equals(collectorParams.getDeviceId()) ? null : collectorParams.getDeviceId();
        } finally {
            lock.unlock();
        }

        boolean connectionState = true;

        connectionState = isConnected();

        if (!connectionState) {
            crossProcessId = null;
        }

        return crossProcessId;
    }

    /**
     * Reads the stack-trace limit from the current collector parameters under the lock; while
     * disconnected, this is whatever NBSUploadParams.NULL returns.
     */
    public int getStackTraceLimit() {
        int result;
        lock.lock();
        try {
            result = collectorParams.getStackTraceLimit();
        } finally {
            lock.unlock();
        }
        return result;
    }

    public int getResponseBodyLimit() {
        int result;
        lock.lock();
        try {
            result = collectorParams.getResponseBodyLimit();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Called at launch and on every foreground event. It resets the network layer and tries to
     * restore saved connection state. When the agent is disabled, it only stops the heartbeat
     * without sending data.
     */
    public void start() {
        if (!isDisabled()) {
            networkInterface.reset();
            // loadConnectionState returns true when a valid saved state was restored, so the
            // heartbeat receives true only when no saved state was found.
            heartbeat.start(!loadConnectionState(networkInterface));
        } else {
            stop(false);
        }
    }

    public void stop() {
        stop(true);
    }

    /**
     * The flag is passed to the heartbeat. The public stop and background events pass true, while
     * disable and a disabled start pass false.
     */
    private void stop(boolean sendData) {
        heartbeat.stop(sendData);
    }


    void dispose() {
        log.info("call dispose");
        heartbeat.dispose();
    }

    /**
     * Writes the current agent version as disabled. isDisabled then returns true for this version,
     * so later construction throws and start only stops.
     */
    public void disable() {
        log.warning("PERMANENTLY DISABLING AGENT v" + NBSAgent.getVersion());

        try {
            String preferenceFileName = NBSGlobalSettings.getPreferenceFileName(context.getPackageName());
            SharedPreferences pref = context.getSharedPreferences(preferenceFileName, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(NBSGlobalSettings.DISABLE_VERSION, NBSAgent.getVersion());
            editor.commit();
        } finally {
            // The nested finally blocks still stop the heartbeat and detach this instance from
            // NBSAgent even if writing the preference throws.
            try {
                stop(false);
            } finally {
                NBSAgent.setImpl(null);
            }
        }
    }

    /**
     * True only when the stored disabled version equals the running agent version, so an agent
     * with a different version string is not affected.
     */
    public boolean isDisabled() {

        String preferenceFileName = NBSGlobalSettings.getPreferenceFileName(context.getPackageName());
        SharedPreferences pref = context.getSharedPreferences(preferenceFileName, 0);
        return NBSAgent.getVersion().equals(pref.getString(NBSGlobalSettings.DISABLE_VERSION, null));

    }

    /**
     * Returns the network operator code from TelephonyManager, or a fixed all-zero string when it
     * is empty.
     */
    public String getNetworkCarrier() {
        String carrier;

        TelephonyManager telMgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        carrier = telMgr.getNetworkOperator();
        log.info("carrier:" + carrier);
        if (StringUtil.isEmpty(carrier)) {
            carrier = "00000";
        }

        return carrier;
    }

    /**
     * Entry point. Failures during construction are logged and not rethrown, so the agent just
     * stays inactive.
     */
    public static void init(Context context) {
        try {
            NBSAgent.setImpl(new NBSAndroidAgentImpl(context));
            NBSAgent.start();
        } catch (NBSAgentInitializationException e) {
            log.error("Failed to initialize the agent: " + e.toString());
        }
    }

    /**
     * Immutable holder for the package name, display name, version name and PackageManager read at
     * construction.
     */
    private static final class AppInfo {

        private final String packageName;
        private final String appName;
        private final String appVersion;
        private final PackageManager packageManager;

        /**
         * A missing version is fatal and throws. A missing label is not fatal, and the package
         * name is used as the app name.
         */
        public static AppInfo fromContext(Context context) throws NBSAgentInitializationException {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();

            String appVersion;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (null != packageInfo) {
                    appVersion = packageInfo.versionName;
                } else {
                    throw new NBSAgentInitializationException("No package info available for this app");
                }
            } catch (NameNotFoundException e) {
                throw new NBSAgentInitializationException("Could not determine package version", e);
            }

            String appName;
            try {
                // On NameNotFoundException or SecurityException, the name also falls back to the
                // package name.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                appName = null != applicationInfo
                        ? packageManager.getApplicationLabel(applicationInfo).toString()
                        : packageName;
            } catch (NameNotFoundException e) {
                log.warning(e.toString());
                appName = packageName;
            } catch (SecurityException e) {
                log.warning(e.toString());
                appName = packageName;
            }

            return new AppInfo(packageName, appName, appVersion, packageManager);
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public PackageManager getPackageManager() {
            return packageManager;
        }

        private AppInfo(String packageName, String appName, String appVersion,
                        PackageManager packageManager) {
            this.packageName = packageName;
            this.appName = appName;
            this.appVersion = appVersion;
            this.packageManager = packageManager;
        }
    }

    @Override
    public void connected(NBSConnectionEvent event) {
        log.verbose("New connection detected: updating shared preferences");
        SharedPreferences pref = getSharedPreferences();
        NBSUploadParams collectorParams = event.getCollectorParams();
        NBSConnectionSerialize.saveSharedPreferences(pref, collectorParams, networkInterface.getDeviceInfo(), appToken);
        setConnectionState(collectorParams);
    }

    @Override
    public void disconnected(NBSConnectionEvent event) {
        log.verbose("Detected disconnect: clearing shared preferences");
        SharedPreferences pref = getSharedPreferences();
        NBSConnectionSerialize.clearSharedPreferences(pref);
        // Here the lock is held while each list monitor is taken. Other paths release the lock
        // before taking a list monitor, so the two are never nested in the opposite order.
        lock.lock();
        try {
            collectorParams = NBSUploadParams.NULL;

            synchronized (transactionDataList) {
                transactionDataList.clear();
            }

            synchronized (errorDataList) {
                errorDataList.clear();
            }

            connected = false;
            connectedCond.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void applicationForegrounded(NBSApplicationStateEvent event) {
        start();
    }

    @Override
    public void applicationBackgrounded(NBSApplicationStateEvent event) {
        log.info("application go to background");
        stop();
    }


    /**
     * Re-entering the monitor is harmless when addTransactionData already holds it.
     */
    private boolean isTransactionListFull(long maxTransactionCount) {
        synchronized (transactionDataList) {
            return transactionDataList.size() >= maxTransactionCount;
        }
    }

    private boolean isErrorListFull(long maxErrorCount) {
        // No need to synchronize this list; it's always called from a block
        // where it's already been locked.
        return errorDataList.size() >= maxErrorCount;
    }

    /**
     * While disconnected this reads the NULL parameters' maximum age.
     */
    private long getMaxTransactionAgeInSeconds() {
        long result;
        lock.lock();
        try {
            result = collectorParams.getMaxTransactionAge();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Sorts by timestamp and removes from the front until the size equals the limit. With a limit
     * of 3 and 5 entries, the stats counter rises by 2 and the two oldest entries are removed.
     */
    private void constrainTransactions(long maxTransactionCount) {
        if (transactionDataList.size() > maxTransactionCount) {
            log.warning("Transaction count limit (" + maxTransactionCount + ") exceeded! Purging "
                    + (transactionDataList.size() - maxTransactionCount) + " oldest transactions");
            NBSStatsEngine.get().inc("Supportability/MobileAgent/TransactionsDropped",
                    transactionDataList.size() - maxTransactionCount);
            Collections.sort(transactionDataList, cmp);
            // The list is sorted oldest first, so drop from the front
            while (!transactionDataList.isEmpty() && transactionDataList.size() > maxTransactionCount) {
                transactionDataList.remove(0);
            }
        }
    }

    /**
     * Orders by ascending timestamp. Explicit comparisons are used instead of subtracting the long
     * values, which keeps the result at -1, 0 or 1.
     */
    public static final Comparator<NBSTransactionData> cmp = new Comparator<NBSTransactionData>() {
        @Override
        public int compare(NBSTransactionData lhs, NBSTransactionData rhs) {
            return lhs.getTimestamp() > rhs.getTimestamp() ? 1 : (lhs.getTimestamp() < rhs.getTimestamp() ? -1 : 0);
        }
    };


    /**
     * Both values are required, and null throws instead of being sent to the network layer.
     */
    public void setLocation(String countryCode, String region) {
        if ((countryCode == null) || (region == null)) {
            throw new IllegalArgumentException("Country code and administrative region are required.");
        }

        networkInterface.setLocation(new NBSLocation(countryCode, region));
    }

    /**
     * Reverse-geocodes a fix to a country code and admin area. It sets them and stops location
     * updates only when both are present.
     */
    public void setLocation(Location location) {
        if (location == null) {
            throw new IllegalArgumentException("Location must not be null.");
        }

        String countryCode = null;
        String adminRegion = null;


        // Use the platform geocoding tools to determine the administrative region and
        // country code.
        Geocoder geocoder = new Geocoder(context);

        List<Address> addresses = null;
        try {
            // Only the first result is requested. An IOException is logged and leaves addresses
            // null, so nothing is set.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            log.error("Unable to geocode location: " + e.toString());
        }

        if ((addresses != null) && (addresses.size() != 0)) {
            Address address = addresses.get(0);
            if (address != null) {
                countryCode = address.getCountryCode();
                adminRegion = address.getAdminArea();

                // Only set the location manually if we were able to determine valid country
                // code and admin region
                if ((countryCode != null) && (adminRegion != null)) {
                    setLocation(countryCode, adminRegion);

                    // stop listening for location updates now that we've found a match
                    removeLocationListener();
                }
            }
        }
    }

    /**
     * The lock gives a consistent read of the flag written by setConnectionState and disconnected.
     */
    private boolean isConnected() {
        lock.lock();
        try {
            return connected;
        } finally {
            lock.unlock();
        }
    }

    private SharedPreferences getSharedPreferences() {
        String preferenceFileName = NBSGlobalSettings.getPreferenceFileName(context.getPackageName());
        return context.getSharedPreferences(preferenceFileName, 0);
    }

    // Attempts to load and parse state from a previous agent connection. If successful, returns TRUE, else returns FALSE.
    private boolean loadConnectionState(NBSAgentNetworkImpl networkInterface) {
        // Each mismatch below calls disconnected, which clears the saved state and pending records
        // before a fresh connection.
        boolean result = false;
        SharedPreferences pref = getSharedPreferences();

        log.verbose(MessageFormat.format(
                "NBS Agent v{0}", NBSAgent.getVersion()));

        String lastAgentVersion = pref.getString(PREF_AGENT_VERSION, null);
        // The stored version is compared with the current device-info string, so any change to
        // that string forces a reconnect.
        if (!networkInterface.getDeviceInfo().toString().equals(lastAgentVersion)) {
            if (lastAgentVersion != null) {
                log.verbose("New agent version detected! We'll need to reconnect.");
            }
            disconnected(new NBSConnectionEvent(this));
        } else {

            String lastAppToken = pref.getString(PREF_APP_TOKEN, null);

            // A null current token always forces a reconnect, even when no token was stored.
            if ((appToken == null) || (!appToken.equals(lastAppToken))) {
                log.verbose("App token has changed!  We'll need to reconnect.");
                disconnected(new NBSConnectionEvent(this));

            } else {
                // Restored parameters are used only when NBSConnectionSerialize.isValid accepts
                // them; they are applied to the network layer and then to this object.
                NBSUploadParams collectorParams = NBSConnectionSerialize.fromSharedPreferences(pref);
                if (NBSConnectionSerialize.isValid(collectorParams)) {
                    networkInterface.setUploadParams(collectorParams);

                    setConnectionState(collectorParams);
                    result = true;
                } else {
                    log.warning("Invalid connection state in shared preferences: " + collectorParams);
                    disconnected(new NBSConnectionEvent(this));
                }
            }
        }

        return result;
    }

    /**
     * Stale means older than the maximum age. For example, with a maximum age of 600 s the limit
     * is 600000 ms, and a transaction 601000 ms old is rejected.
     */
    private boolean isStaleTransaction(NBSTransactionData transactionData) {
        final long maxTransactionAgeInMillis = TimeUnit.MILLISECONDS.convert(getMaxTransactionAgeInSeconds(), TimeUnit.SECONDS);

        return (System.currentTimeMillis() - transactionData.getTimestamp()) > maxTransactionAgeInMillis;
    }

    /**
     * Iterates through the transaction data list and removes any that are older then the configured
     * max transaction age.
     *
     * @param transactionDataList List of transactions to purge
     */
    private void purgeStaleTransactions(List<NBSTransactionData> transactionDataList) {
        long maxTransactionAgeInSeconds = getMaxTransactionAgeInSeconds();
        long now = System.currentTimeMillis();
        for (Iterator<NBSTransactionData> iter = transactionDataList.iterator(); iter.hasNext(); ) {
            NBSTransactionData transactionData = iter.next();
            // The age comparison is strict, so a record exactly at the limit is kept.
            if ((now - transactionData.getTimestamp()) >
                    TimeUnit.MILLISECONDS.convert(maxTransactionAgeInSeconds, TimeUnit.SECONDS)) {
                log.verbose("Purging expired transaction");
                iter.remove();
            }
        }
    }

    /**
     * Requests updates from the passive and network providers. Accurate fixes are stored in the
     * global settings and not geocoded here.
     */
    private void addLocationListener() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            log.error("Unable to retrieve reference to LocationManager. Disabling location listener.");
        } else {

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (isAccurate(location)) {
                        log.info("on location changed:" + location.getLatitude() + ", " + location.getLongitude());
                        NBSGlobalSettings.getInstance().setLocation(location);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    log.info("privder disabled:" + provider);
                    // Only disabling the passive provider unregisters the listener; the network
                    // provider being disabled is just logged.
                    if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        removeLocationListener();
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    log.info("privder enabled:" + provider);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    log.info("status changed");
                }
            };

            // Updates come at most every 1000 ms, with no minimum distance. The same listener is
            // registered with both providers.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0.0f, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0f, locationListener);
        }
    }


    /**
     * Unregisters from every provider and clears the field, so a second call does nothing.
     */
    private void removeLocationListener() {
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null) {
                log.error("Unable to retrieve reference to LocationManager. Can't unregister location listener.");
            } else {
                // The field is set to null inside the same block that removes the updates.
                synchronized (locationManager) {
                    locationManager.removeUpdates(locationListener);
                    locationListener = null;
                }
            }
        }
    }

    /**
     * Fixes whose reported accuracy radius is larger than this are ignored.
     */
    private static final float NBS_ACCURACY_THRESHOLD_METERS = 500.0f;

    /**
     * A null location is never accurate. An accuracy of 120 m passes, and one of 800 m fails.
     */
    private boolean isAccurate(Location location) {
        return (location != null && NBS_ACCURACY_THRESHOLD_METERS >= location.getAccuracy());
    }

    /**
     * True when ANDROID_ID equals one fixed value. In that case sniffDeviceId does not use the
     * system id.
     */
    private boolean isAndroidIdBuggy() {
        return "9774d56d682e549c".equals(Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
    }

    /**
     * Returns ANDROID_ID unless it is the fixed value. In that case a UUID stored earlier is
     * reused. Whenever the chosen id is null, a new random UUID is created and saved.
     */
    private String sniffDeviceId() {
        String uniqueId = null;
        boolean isAndroidIdBuggy = isAndroidIdBuggy();

        // if we believe the android id is not buggy, attempt to use it.
        if (!isAndroidIdBuggy) {
            uniqueId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        } else {
            log.warning("The ANDROID_ID associated with this device indicates an emulator (or an old & buggy physical device). Generating a random UUID.");
            SharedPreferences pref = getSharedPreferences();
            // Reading the saved UUID here keeps the same device id across launches in this case.
            uniqueId = pref.getString(PREF_ANDROID_ID_BUG_WORK_AROUND, null);
        }

        // if we're on a buggy platform *or* our call to Settings.Secure.ANDROID_ID
        // returned null, we generate a random GUID
        if (uniqueId == null) {
            SharedPreferences pref = getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();
            uniqueId = UUID.randomUUID().toString();
            editor.putString(PREF_ANDROID_ID_BUG_WORK_AROUND, uniqueId);
            editor.commit();
        }

        return uniqueId;
    }

    /**
     * A valid parameter set is stored, sets the heartbeat intervals in milliseconds, and marks the
     * agent connected. An invalid one only clears the connected flag and keeps the previous
     * parameters.
     */
    void setConnectionState(NBSUploadParams collectorParams) {
        log.info("setConnectionState");

        if (NBSConnectionSerialize.isValid(collectorParams)) {
            log.info("setInterval");
            lock.lock();
            try {
                this.collectorParams = collectorParams;
            } finally {
                lock.unlock();
            }
            // This call runs without the lock, after the parameters were published and before
            // connected becomes true.
            heartbeat.setInterval(collectorParams.getHarvestIntervalInMilliseconds(),
                    collectorParams.getHarvestIntervalOnIdlesInMilliseconds(), TimeUnit.MILLISECONDS);

            lock.lock();
            try {
                connected = true;
                connectedCond.signalAll();
            } finally {
                lock.unlock();
            }

        } else {
            // The parameters are left as they were, but isConnected now returns false, so new
            // transactions are refused.
            log.warning("Invalid connection state detected");
            lock.lock();
            try {
                connected = false;
                connectedCond.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }


}
