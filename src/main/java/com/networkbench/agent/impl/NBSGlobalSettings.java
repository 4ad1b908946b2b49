/*
 * Holds one shared set of agent settings: edition state, sampling flag, update retry count, token,
 * license key, context, location and request URLs. Callers reach it through getInstance. The
 * edition identifier drives three predicates, where 0 is free, 1 is premium and 2 means an update
 * is required. setUpdateRequired moves the identifier to 2, writes a status entry into the update
 * parameters, and clears the pulse URL suffix. The edition, sample flag and retry count use atomic
 * wrappers, so their single reads and writes are atomic. The other fields are plain fields with
 * simple accessors.
 */
package com.networkbench.agent.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NBSGlobalSettings {

    private String packageName;

    /**
     * Created once when the class loads; getInstance always returns this same object.
     */
    private static final NBSGlobalSettings theInstance = new NBSGlobalSettings();

    private String freeAccountId = "";

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // /
    // / Public constants
    // /
    public static final int APM_DISABLED = 0;
    /**
     * The edition identifier starts at APM_DISABLED (0), which isFreeEdition reports as the free
     * edition, not as a disabled agent.
     */
    public static final int APM_ENABLED = 1;

    // ////////////////////////////////////////////////////////////////
    // Communication/network settings
    // ////////////////////////////////////////////////////////////////
    private static int miCommMaxRetries = 3;

    /**
     * Static, so it is one counter per process, shared however the class is reached; nothing in
     * this class reads or changes it.
     */
    public static int sRequestNumberInSession = 0;

    /**
     * The agent edition: 0 free edition, 1 premium edition, 2 update required.
     */
    private AtomicInteger adkEditionIdentifier = new AtomicInteger(
            APM_DISABLED);
    /** Application Token */
    private String token;

    private String thisStartupUrl = "";

    private boolean locationEnabled = false;

    /**
     * 应用状态标识：
     */
    private int appStatus;

    private String licenseKey;

    /**
     * Starts true, so the agent counts as sampled until setInSample(false) is called.
     */
    private AtomicBoolean inSample = new AtomicBoolean(true); // Sample Control
    /**
     * The number of times a transactionCloudData update should retry.
     * 
     */
    private AtomicInteger updateRetryCount = new AtomicInteger(1);
    private String mUrl;

    /**
     * Boxed Float, so setSampleRate(null) is stored as given and getSampleRate then returns null.
     */
    private Float sampleRate = 1.0f;

    // ~ Static final fields /////////////////////////////////////////////////////

    private static final String TAG = "GmARumAdkInst";
    public static final String DISABLE_VERSION = "NBSAgentDisabledVersion";

    // ~ Instance fields /////////////////////////////////////////////////////////

    private Context context;

    private String urlSfx;

    private String applicationId = "";

    /**
     * getUpdateRequestParams returns this same map, so callers' changes land here;
     * setUpdateRequired overwrites any earlier "status" entry.
     */
    private Map<String, String> updateRequestParams = new HashMap<>();

    SharedPreferences sp = null;

    private Location mLocation=null;

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public static NBSGlobalSettings getInstance() {
        return theInstance;
    }


    /**
     * Sets the update required flag. This will also set the URL suffix to empty.
     */
    protected void setUpdateRequired() {
        adkEditionIdentifier.set(2);
        // The application id is read at call time. For example, after setApplicationId("42") this
        // stores "{o:c|b:42}". A later setApplicationId does not rewrite the stored entry.
        updateRequestParams.put("status", "{o:c|b:" + applicationId + "}");
        urlSfx = "";
    }

    protected boolean isPremium() {
        // The three edition predicates test exact values; an identifier outside 0, 1 and 2 makes
        // all three return false.
        return (adkEditionIdentifier.get() == 1);
    }

    protected boolean isFreeEdition() {
        return (adkEditionIdentifier.get() == 0);
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    protected boolean isUpdateRequired() {
        return (adkEditionIdentifier.get() == 2);
    }

    protected String getThisStartupUrl() {
        return thisStartupUrl;
    }

    public int getAppStatus() {
        return this.appStatus;
    }

    public void setAppStatus(int status) {
        this.appStatus = status;
    }

    protected void setThisStartupUrl(String url) {
        thisStartupUrl = url;
    }

    protected boolean getInSample() {
        return inSample.get();
    }

    protected void setInSample(boolean inSample) {
        this.inSample.set(inSample);
    }

    protected int getUpdateRetryCount() {
        return updateRetryCount.get();
    }

    protected int getAndDecrementRetryCount() {
        // Returns the value before decrementing. From the initial 1, the first call returns 1 and
        // leaves 0, and the next returns 0 and leaves -1. Nothing here stops the count going below
        // zero.
        return updateRetryCount.getAndDecrement();
    }

    protected Map<String, String> getUpdateRequestParams() {
        return updateRequestParams;
    }

    /**
     * 取得'脉冲'URL的URL后缀 Get the "pulse" URL's URL suffix.
     * 
     * @return the pulse url suffix.
     */
    protected String getUrlSfx() {
        return urlSfx;
    }

    /**
     * 取得应用程序上下文。 Gets the application context.
     * 
     * @return the application context.
     */

    public Context getContext() {
        return context;
    }

    /**
     * 设置agent上下文。 Sets the agent context.
     * 
     * @param context
     *            the agent context.
     */
    protected void setContext(Context context) {
        this.context = context;
    }

    public void setToken(String mToken) {
        this.token = mToken;

    }

    public String getToken() {
        return this.token;
    }

    protected String getmUrl() {
        return mUrl;
    }

    protected void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    protected int getCommMaxRetries() {
        // Reads the static field, which starts at 3 and has no setter here.
        return miCommMaxRetries;
    }

    

    /*
     * return: 0, free edition;	 1, premium edition; 2, need update
     */
    protected int getAdkEditionIdentifier() {
        return adkEditionIdentifier.get();
    }

    protected String getFreeAccountId() {
        return freeAccountId;
    }

    protected void setApplicationId(String aAppId) {
        applicationId = aAppId;
    }

    public void setPremiumExpiryDate(Date e, boolean updateSP) {
    }

    public Float getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public static String getPreferenceFileName(String packageName) {
        // Builds a per-package preference file name; for package "a.b" the result is
        // "nbsagent_preference_a.b".
        return "nbsagent_preference_" + packageName;
    }

}
