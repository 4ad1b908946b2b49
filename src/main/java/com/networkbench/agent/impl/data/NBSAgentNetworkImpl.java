/*
 * Connects the Android agent to its collector and uploads harvested transactions, errors and
 * device metrics. Connecting first resolves the upload address through a redirect lookup when none
 * is set. It then posts device and app descriptors with a stored device id and turns the reply
 * into an NBSUploadParams, whose token marks the connection; NBSUploadParams.NULL means
 * disconnected. sendData connects on demand, and data() caps the sorted transactions at the
 * server's count limit, hands the excess back to the agent, and posts the rest with CPU, memory,
 * network and location figures. Connection state is guarded by this object's lock and the listener
 * list by its own lock.
 */
package com.networkbench.agent.impl.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.NBSAndroidAgentImpl;
import com.networkbench.agent.impl.NBSGlobalSettings;
import com.networkbench.agent.impl.instrumentation.NBSLocation;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.networkbench.agent.impl.stats.NBSStatsEngine;
import com.networkbench.agent.impl.stats.NBSTicToc;
import com.networkbench.agent.impl.util.NBSBaseRequest;
import com.networkbench.agent.impl.util.NBSCommonUtil;
import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.networkbench.agent.impl.util.NBSHttpUtils;
import com.networkbench.agent.impl.util.NBSNetworkUtil;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NBSAgentNetworkImpl {
    private static final NBSAgentLog log;
    private static final String AGENT_NAME = "NBSAgent";
    private static final String OS_NAME = "Android";
    /**
     * Keys of the metrics object built in data(): resident memory, total, user and system CPU, and
     * the session duration, which is added only on the final upload.
     */
    private static final String MEMORY_USED_METRIC = "mem";
    private static final String CPU_TOTAL_UTILIZATION_METRIC = "cpu";
    private static final String CPU_USER_UTILIZATION_METRIC = "cpu_user";
    private static final String CPU_SYSTEM_UTILIZATION_METRIC = "cpu_sys";
    private static final String SESSION_DURATION_METRIC = "sd";
    private final String appName;
    private final String appVersion;
    private final String packageId;
    private NBSLocation location;
    private Context context;
    private NBSConfiguration phoneConfig;

    /**
     * Starts disconnected, with the NULL sentinel. Device info is built once here, with the device
     * form's lowercase name as "size"; connect() instead sends the form's ordinal.
     */
    public NBSAgentNetworkImpl(Context context, NBSConfiguration config) {
        this.uploadParams = NBSUploadParams.NULL;
        this.connectionListeners = new ArrayList();
        this.context = context;
        this.phoneConfig = config;
        this.appName = config.getAppName();
        this.appVersion = config.getAppVersion();
        this.packageId = config.getPackageId();
        HashMap<String, String> misc = new HashMap();
        NBSDeviceForm deviceForm = config.getDeviceForm();
        if(deviceForm != null) {
            misc.put("size", deviceForm.name().toLowerCase());
        }

        this.deviceInfo = new NBSSimpleDeviceInfo(OS_NAME, config.getAndroidRelease(), config.getDeviceManufacturer(), config.getDeviceModel(), AGENT_NAME, NBSAgent.getVersion(), config.getDeviceId(), misc);
    }

    /**
     * Going back to the NULL sentinel makes isConnected false, so the next sendData reconnects
     * before uploading.
     */
    public void reset() {
        synchronized(this) {
            this.uploadParams = NBSUploadParams.NULL;
        }
    }

    /**
     * Guarded by this object's lock and compared by identity with NBSUploadParams.NULL to decide
     * whether a connection exists.
     */
    private NBSUploadParams uploadParams;
    /**
     * Guarded by its own monitor, not by this, so registering listeners never waits on a connect
     * in progress.
     */
    private ArrayList<NBSConnectionListener> connectionListeners;
    private NBSSimpleDeviceInfo deviceInfo;

    public void addConnectionListener(NBSConnectionListener connectionListener) {
        synchronized(this.connectionListeners) {
            this.connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(NBSConnectionListener connectionListener) {
        synchronized(this.connectionListeners) {
            this.connectionListeners.remove(connectionListener);
        }
    }

    public void setUploadParams(NBSUploadParams params) {
        synchronized(this) {
            this.uploadParams = params;
        }
    }

    public void sendConnect() throws InterruptedIOException, NBSTransportException {
        this.connect();
    }

    /**
     * An intermediate upload: the session duration is ignored, and this harvest's counts are added
     * to the session request counter.
     */
    public void sendData(double harvestPeriodInSeconds, Collection<NBSTransactionData> transactionDataList, Collection<NBSErrorData> errorDataList) throws InterruptedIOException, NBSTransportException {
        this.sendDataInternal(harvestPeriodInSeconds, transactionDataList, errorDataList, 0.0D, false);
    }

    /**
     * The final upload of a session: it adds the session duration and the request total to the
     * metrics and resets the counter to zero.
     */
    public void sendData(double harvestPeriodInSeconds, Collection<NBSTransactionData> transactionDataList, Collection<NBSErrorData> errorDataList, double sessionDuration) throws InterruptedIOException, NBSTransportException {
        this.sendDataInternal(harvestPeriodInSeconds, transactionDataList, errorDataList, sessionDuration, true);
    }

    public void setLocation(NBSLocation location) {
        synchronized(this) {
            this.location = location;
        }
    }

    private NBSUploadParams getCollectorParams() {
        synchronized(this) {
            return this.uploadParams;
        }
    }

    /**
     * The final flag is passed through to data(), so a final upload is posted even when both lists
     * are empty.
     */
    private void sendDataInternal(double harvestPeriodInSeconds, Collection<NBSTransactionData> transactionDataList, Collection<NBSErrorData> errorDataList, double sessionDuration, boolean isLastOne) throws InterruptedIOException, NBSTransportException {
        // If connect gets no response, it returns without changing state, and data() then sends
        // nothing.
        if(!this.isConnected()) {
            this.connect();
        }

        this.data(transactionDataList, errorDataList, sessionDuration, isLastOne);
    }

    /**
     * Identity test: any object set through setUploadParams counts as connected, whatever its
     * contents.
     */
    public boolean isConnected() {
        synchronized(this) {
            return this.uploadParams != NBSUploadParams.NULL;
        }
    }

    /**
     * Acts only when connected. The reset and the optional agent shutdown sit in finally, so they
     * still happen if a listener throws during the disconnect notice. The nested synchronized
     * calls re-enter the same lock.
     */
    private void disconnect(boolean shutdownAgent) {
        synchronized(this) {
            if(this.isConnected()) {
                try {
                    this.notifyDisconnected();
                } finally {
                    this.reset();
                    if(shutdownAgent) {
                        NBSAgent.disable();
                    }

                }
            }

        }
    }

    String getDataToken() {
        return this.uploadParams.getDataToken();
    }

    public NBSDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    private void getRedirectAddress(Context context) throws ErrorMsg, JSONException {
        NBSHttpUtils instance = NBSHttpUtils.getInstance(context);
        // The setting nbs.redirect.url points the agent at another collector, such as the stub.
        String result = instance.getString(context, NBSBaseRequest.REQ_POST, System.getProperty("nbs.redirect.url", "https://redirect.collector.example/getMobileRedirectHost"), null);
        JSONObject jsonResult = new JSONObject(result);
        if(jsonResult.getString("status").equals("success")) {
            String collect_url = jsonResult.getString("result");
            NBSHttpUtils.UPLOAD_ADDRESS = MessageFormat.format("{0}://{1}", NBSHttpUtils.isSslEnabled()?"https":"http", collect_url);
        }

    }

    // Screen diagonal in inches
    private double getScreenSize() {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        // widthPixels is an int divided by the float xdpi, so this is float division. For example,
        // 1080 px at 400 dpi gives 2.7 in, 1920 px gives 4.8 in, and sqrt(7.29 + 23.04) ≈ 5.51 in.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2.0D);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2.0D);
        return Math.sqrt(x + y);
    }

    /**
     * Only a parsed "success" reply changes state. Without an upload address, or with no response,
     * it returns still disconnected. JSON or redirect failures become NBSTransportException.
     */
    private void connect() throws InterruptedIOException, NBSTransportException {
        log.info("Connect in progress");
        NBSTicToc timer = new NBSTicToc();
        String getConfigResponse = null;
        String preferenceFileName = NBSGlobalSettings.getPreferenceFileName(this.context.getPackageName());
        SharedPreferences prefs = this.context.getSharedPreferences(preferenceFileName, 0);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            new JSONArray(Arrays.asList(new JSONArray[]{this.buildAppInfoJson(), this.deviceInfoWithLocation().toJSONArray()}));
            timer.tic();
            JSONObject connectParams = new JSONObject();
            // The device id the server assigned on an earlier connect is read back from
            // preferences. An empty string is sent when none is stored, which lets the server
            // issue a new one.
            String savedDid = prefs.getString("did", null);
            if(!StringUtil.isEmpty(savedDid)) {
                connectParams.put("did", savedDid);
            } else {
                connectParams.put("did", "");
            }

            JSONObject misc = new JSONObject();
            if(this.phoneConfig.getDeviceForm() != null) {
                misc.put("size", this.phoneConfig.getDeviceForm().ordinal());
            }
            // Positional array order: screen size as text, manufacturer, model, OS name, Android
            // release, agent label, app version, then the misc object appended last.
            JSONArray devArray = new JSONArray(Arrays.asList(new String[]{"" + this.getScreenSize(), this.phoneConfig.getDeviceManufacturer(), this.phoneConfig.getDeviceModel(), OS_NAME, this.phoneConfig.getAndroidRelease(), "agent-android", this.appVersion}));
            devArray.put(misc);
            connectParams.put("dev", devArray);
            // Positional order: package id, app name, app version, SDK version.
            JSONArray appArray = new JSONArray(Arrays.asList(new String[]{this.phoneConfig.getPackageId(), this.phoneConfig.getAppName(), this.phoneConfig.getAppVersion(), this.phoneConfig.getSdkVersion()}));
            connectParams.put("app", appArray);
            // UPLOAD_ADDRESS is a static field, so the redirect lookup runs only while it is
            // empty, and later connects reuse the resolved address.
            if(StringUtil.isEmpty(NBSHttpUtils.UPLOAD_ADDRESS)) {
                this.getRedirectAddress(this.context);
            }

            log.info("upload to:" + NBSHttpUtils.UPLOAD_ADDRESS);
            if(!StringUtil.isEmpty(NBSHttpUtils.UPLOAD_ADDRESS)) {
                getConfigResponse = NBSHttpUtils.getInstance(this.context).getString(this.context, NBSHttpUtils.NetworkMessageType.initMobileApp, null, connectParams.toString());
                log.info("connect success:" + getConfigResponse);
                Log.i("NBSAgent", "connect success!");
            }

            // Records the connect time in milliseconds. It is reached only when no exception was
            // thrown, including when no request was made.
            NBSStatsEngine.get().recordTimeMs("Supportability/MobileAgent/Collector/Connect", timer.toc());
        } catch (JSONException e) {
            throw new NBSTransportException(e);
        } catch (ErrorMsg nbsErrorMsg) {
            // The redirect lookup failed: reported like any other failure to reach the collector.
            throw new NBSTransportException(nbsErrorMsg);
        }

        if(getConfigResponse != null) {
            // Parsing and installing the new parameters happen under the same lock that
            // isConnected and getCollectorParams use, so readers never see half-applied settings.
            synchronized(this) {
                String newDataToken = null;
                String newDid = null;
                long newHarvestInterval = -1L;
                long newHarvestIntervalOnIdle = -1L;
                long newMaxTransactionCount = -1L;
                long newMaxTransactionAge = -1L;
                boolean newCollectNetworkErrors = false;
                int newErrorLimit = -1;
                int newResponseBodyLimit = -1;
                int newStackTraceLimit = -1;
                int newHttpUrlFilterMode = 0;
                ArrayList<NBSUploadParams.HttpUrlMatch> newUrlRuleArray = null;
                ArrayList<NBSUploadParams.HttpErrorIgnore> ingoreHttpErrorArray = null;

                try {
                    JSONObject result = new JSONObject(getConfigResponse);
                    // A non-success status leaves the token unset and fails below
                    if(result.getString("status").equals("success")) {
                        result = result.getJSONObject("result");
                        newDataToken = result.getString("token");
                        newDid = result.getString("did");
                        // The new device id is committed at once, before the cfg block is parsed.
                        // It therefore stays stored even if a later field fails and the connect
                        // throws.
                        editor.putString("did", newDid);
                        editor.commit();
                        int appStatus = result.getInt("enabled");
                        NBSGlobalSettings.getInstance().setAppStatus(appStatus);
                        JSONObject cfgObj = result.getJSONObject("cfg");
                        newHarvestInterval = cfgObj.getLong("interval");
                        newHarvestIntervalOnIdle = cfgObj.getLong("intervalOnIdle");
                        newMaxTransactionCount = cfgObj.getLong("actions");
                        newMaxTransactionAge = cfgObj.getLong("actionAge");
                        newCollectNetworkErrors = cfgObj.getBoolean("enableErrTrace");
                        newErrorLimit = cfgObj.getInt("errs");
                        newResponseBodyLimit = cfgObj.getInt("errRspSize");
                        newStackTraceLimit = cfgObj.getInt("stackDepth");
                        newHttpUrlFilterMode = cfgObj.getInt("urlFilterMode");
                        JSONArray ruleArray;
                        // Filter mode 0 skips URL rules entirely. Any other mode requires
                        // "urlRules"; if it is missing, getJSONArray throws and the connect fails
                        // below. The list stays null when there are no rules.
                        if(newHttpUrlFilterMode != 0) {
                            ruleArray = cfgObj.getJSONArray("urlRules");

                            for(int i = 0; i < ruleArray.length(); ++i) {
                                JSONObject ruleItem = ruleArray.getJSONObject(i);
                                int matchMode = ruleItem.getInt("matchMode");
                                String rule = ruleItem.getString("rule");
                                NBSUploadParams.HttpUrlMatch urlRule = new NBSUploadParams.HttpUrlMatch();
                                urlRule.matchMode = matchMode;
                                urlRule.rule = rule;
                                if(newUrlRuleArray == null) {
                                    newUrlRuleArray = new ArrayList();
                                }

                                newUrlRuleArray.add(urlRule);
                            }
                        }

                        // Ignored-error rules are optional. When the key is absent or JSON null
                        // they are skipped, and the list stays null.
                        if(cfgObj.has("ignoredErrRules") && !cfgObj.isNull("ignoredErrRules")) {
                            ruleArray = cfgObj.getJSONArray("ignoredErrRules");
                            if(ruleArray != null) {
                                for(int index = 0; index < ruleArray.length(); ++index) {
                                    JSONObject ruleItem = (JSONObject)ruleArray.get(index);
                                    int matchMode = ruleItem.getInt("matchMode");
                                    String rule = ruleItem.getString("rule");
                                    String errorCode = ruleItem.getString("errs");
                                    NBSUploadParams.HttpErrorIgnore errorIgnoreItem = new NBSUploadParams.HttpErrorIgnore();
                                    errorIgnoreItem.matchMode = matchMode;
                                    errorIgnoreItem.rule = rule;
                                    errorIgnoreItem.errorCode = errorCode;
                                    if(ingoreHttpErrorArray == null) {
                                        ingoreHttpErrorArray = new ArrayList();
                                    }

                                    ingoreHttpErrorArray.add(errorIgnoreItem);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    this.reset();
                    log.error("Error while unpacking JSON response during connect");
                    throw new NBSTransportException(e);
                }

                if(newDataToken == null) {
                    this.reset();
                    throw new NBSTransportException("Missing or invalid data token");
                }

                // Required fields always replace the -1 defaults once the token is parsed, so this
                // rejects only a negative count sent by the server. It throws without calling
                // reset.
                if(newMaxTransactionCount < 0L) {
                    throw new NBSTransportException("Invalid max transaction count of " + newMaxTransactionCount);
                }

                // Clamps the age into (0, 600] seconds. For example, 0 becomes 600, 900 becomes
                // 600 and 300 is kept.
                if(newMaxTransactionAge <= 0L || newMaxTransactionAge > NBSDefaults.MAX_TRANSACTION_AGE_IN_SECONDS) {
                    newMaxTransactionAge = NBSDefaults.MAX_TRANSACTION_AGE_IN_SECONDS;
                }

                // The token is published to global settings before the params are installed.
                // Listeners are then told with the params read back under the lock they are still
                // holding.
                NBSGlobalSettings.getInstance().setToken(newDataToken);
                this.setUploadParams(new NBSUploadParams(newDataToken, newDid, newHarvestInterval, newHarvestIntervalOnIdle, newMaxTransactionAge, newMaxTransactionCount, newStackTraceLimit, newResponseBodyLimit, newCollectNetworkErrors, newErrorLimit, newHttpUrlFilterMode, newUrlRuleArray, ingoreHttpErrorArray));
                log.verbose("Connected, notifying listeners.");
                this.notifyConnected(this.getCollectorParams());
            }
        }

    }

    /**
     * The cast below requires transactionDataList to be an ArrayList, otherwise a
     * ClassCastException is thrown. When not connected it logs and sends nothing.
     */
    private void data(Collection<NBSTransactionData> transactionDataList, Collection<NBSErrorData> errorDataList, double sessionDuration, boolean isFinal) throws InterruptedIOException, NBSTransportException {
        NBSUploadParams collectorParams = this.getCollectorParams();
        if(collectorParams == NBSUploadParams.NULL) {
            log.error("Connection state is unexpectedly null! Aborting.");
        } else {
            // With both lists empty and not final, the else branch posts an empty JSON object
            // under the current token instead of a full payload.
            if(transactionDataList.size() != 0 || errorDataList.size() != 0 || isFinal) {
                JSONArray transactionDataInfoArray = new JSONArray();
                int errorCount = 0;
                int failedCallCount = 0;
                int count = 0;
                Collections.sort((ArrayList)transactionDataList, NBSAndroidAgentImpl.cmp);
                log.info("before send:");
                Iterator transactionIterator = transactionDataList.iterator();

                while(transactionIterator.hasNext()) {
                    NBSTransactionData transactionData = (NBSTransactionData)transactionIterator.next();
                    ++count;
                    log.info(transactionData.toString());
                    // Transactions over the limit are handed back to the agent for a later upload
                    if(count > collectorParams.getMaxTransactionCount()) {
                        NBSAgent.addTransactionData(transactionData);
                    } else {
                        log.info("encapsulate transaction:" + transactionData.toString());
                        // A transport error code counts as an error. Otherwise a status of 400 or
                        // above counts as a failed call. Both counts are used only in the log line
                        // below.
                        if(transactionData.getErrorCode() != 0) {
                            ++errorCount;
                        } else if(transactionData.getStatusCode() >= NBSDefaults.MIN_HTTP_ERROR_STATUS_CODE) {
                            ++failedCallCount;
                        }

                        JSONArray transactionArray = new JSONArray(transactionData.asList());
                        transactionDataInfoArray.put(transactionArray);
                    }
                }

                JSONArray errorDataInfoArray = new JSONArray();
                Iterator errorIterator = errorDataList.iterator();

                while(errorIterator.hasNext()) {
                    NBSErrorData errorData = (NBSErrorData)errorIterator.next();
                    JSONArray errorArray = new JSONArray(errorData.asListNew());
                    errorDataInfoArray.put(errorArray);
                }

                log.verbose(MessageFormat.format("Sending {0} transactions ({1} errors, {2} failed calls)", transactionDataInfoArray.length(), errorCount, failedCallCount));
                log.verbose(MessageFormat.format("Sending {0} error traces", errorDataInfoArray.length()));
                JSONObject rootMetrics = new JSONObject();

                try {
                    rootMetrics.put(MEMORY_USED_METRIC, NBSCommonUtil.getResidentMemory(this.context));
                    // Index 0 is user CPU and index 1 system CPU, and the total is their sum.
                    // Without statistics all three are reported as 0.
                    int[] cpuUsage = NBSCommonUtil.getCpuUsageStatistic();
                    if(cpuUsage == null) {
                        rootMetrics.put(CPU_USER_UTILIZATION_METRIC, 0);
                        rootMetrics.put(CPU_SYSTEM_UTILIZATION_METRIC, 0);
                        rootMetrics.put(CPU_TOTAL_UTILIZATION_METRIC, 0);
                    } else {
                        rootMetrics.put(CPU_USER_UTILIZATION_METRIC, cpuUsage[0]);
                        rootMetrics.put(CPU_SYSTEM_UTILIZATION_METRIC, cpuUsage[1]);
                        rootMetrics.put(CPU_TOTAL_UTILIZATION_METRIC, cpuUsage[0] + cpuUsage[1]);
                    }

                    long transactionSize;
                    // The number of transactions actually sent is min(list size, server limit).
                    // For example, 1200 harvested with a limit of 1000 gives 1000.
                    if(transactionDataList.size() > collectorParams.getMaxTransactionCount()) {
                        transactionSize = collectorParams.getMaxTransactionCount();
                    } else {
                        transactionSize = transactionDataList.size();
                    }

                    // Example: a counter of 5, then an intermediate upload of 3 transactions and 1
                    // error makes it 9. A final upload of 2 transactions then reports req = 11 and
                    // sets the counter back to 0. Errors are added only on intermediate uploads.
                    if(isFinal) {
                        rootMetrics.put(SESSION_DURATION_METRIC, sessionDuration);
                        rootMetrics.put("req", NBSGlobalSettings.sRequestNumberInSession + transactionSize);
                        NBSGlobalSettings.sRequestNumberInSession = 0;
                    } else {
                        NBSGlobalSettings.sRequestNumberInSession = (int)((long)NBSGlobalSettings.sRequestNumberInSession + errorDataList.size() + transactionSize);
                    }
                } catch (JSONException e) {
                    throw new NBSTransportException(e);
                }

                // Positional device array: carrier (empty on Wi-Fi), network, network type,
                // latitude, longitude.
                JSONArray deviceData = new JSONArray();
                int networkType = NBSNetworkUtil.getNetwork(this.context);
                if(networkType == ConnectivityManager.TYPE_WIFI) {
                    deviceData.put("");
                } else {
                    deviceData.put(NBSAgent.getActiveNetworkCarrier());
                }

                deviceData.put(NBSNetworkUtil.getNetwork(this.context));
                deviceData.put(NBSNetworkUtil.getNetworkType(this.context));
                // The location comes from global settings, not from the location field, which only
                // feeds deviceInfoWithLocation. Without a location, 0,0 is sent.
                Location location = NBSGlobalSettings.getInstance().getLocation();
                if(location != null) {
                    try {
                        deviceData.put(location.getLatitude());
                        deviceData.put(location.getLongitude());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    deviceData.put(0);
                    deviceData.put(0);
                }

                JSONObject uploadData = new JSONObject();

                // A JSONException here is only printed, and the upload still proceeds with
                // whatever keys were set.
                try {
                    uploadData.put("interval", collectorParams.getHarvestInterval());
                    uploadData.put("dev", deviceData);
                    uploadData.put("actions", transactionDataInfoArray);
                    uploadData.put("metrics", rootMetrics);
                    uploadData.put("errs", errorDataInfoArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                NBSHttpUtils httpUtils = NBSHttpUtils.getInstance(this.context);
                // The reply is only logged; it does not change the connection state.
                String result = httpUtils.getString(this.context, NBSHttpUtils.NetworkMessageType.uploadMobileData, collectorParams.getDataToken(), uploadData.toString());
                if(result != null) {
                    log.info(result);
                } else {
                    log.info("result is null");
                }
            } else {
                JSONObject nullObject = new JSONObject();
                NBSHttpUtils httpUtils = NBSHttpUtils.getInstance(this.context);
                String response = httpUtils.getString(this.context, NBSHttpUtils.NetworkMessageType.uploadMobileData, collectorParams.getDataToken(), nullObject.toString());
                if(response != null) {
                    log.info(response);
                } else {
                    log.info("result is null");
                }
            }

        }
    }

    /**
     * Iterates over a snapshot, so listeners may add or remove listeners during the callback
     * without upsetting the loop.
     */
    private void notifyConnected(NBSUploadParams uploadParams) {
        NBSConnectionEvent e = new NBSConnectionEvent(this, uploadParams);
        Iterator listenerIterator = this.getConnectionListeners().iterator();

        while(listenerIterator.hasNext()) {
            NBSConnectionListener connectionListener = (NBSConnectionListener)listenerIterator.next();
            connectionListener.connected(e);
        }

    }

    private void notifyDisconnected() {
        NBSConnectionEvent e = new NBSConnectionEvent(this);
        Iterator listenerIterator = this.getConnectionListeners().iterator();

        while(listenerIterator.hasNext()) {
            NBSConnectionListener connectionListener = (NBSConnectionListener)listenerIterator.next();
            connectionListener.disconnected(e);
        }

    }

    /**
     * The copy is made under the list's lock, and callers iterate it without holding that lock.
     */
    private List<NBSConnectionListener> getConnectionListeners() {
        synchronized(this.connectionListeners) {
            return new ArrayList(this.connectionListeners);
        }
    }

    private JSONArray buildAppInfoJson() {
        return new JSONArray(Arrays.asList(new String[]{this.appName, this.appVersion, this.packageId}));
    }

    /**
     * Only the local reference is replaced when a location is set, so the stored deviceInfo keeps
     * no country or region.
     */
    private NBSSimpleDeviceInfo deviceInfoWithLocation() throws JSONException {
        synchronized(this) {
            NBSSimpleDeviceInfo deviceInfo = this.deviceInfo;
            if(this.location != null) {
                deviceInfo = deviceInfo.withLocation(this.location.getCountryCode(), this.location.getRegion());
            }

            return deviceInfo;
        }
    }

    static {
        log = NBSAgentLogManager.getAgentLog();
    }
}
