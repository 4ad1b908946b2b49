/*
 * Stores NBSUploadParams in SharedPreferences and reads them back, using fixed keys that the three
 * methods share. saveSharedPreferences writes the params plus agentVersion and appToken,
 * fromSharedPreferences rebuilds params from the stored keys, and clearSharedPreferences removes
 * all twelve written keys. agentVersion and appToken are written but not read back here. isValid
 * accepts params that have a non-null data token and a device id that is neither null nor
 * whitespace only.
 */
package com.networkbench.agent.impl.util;

import android.content.SharedPreferences;

import com.networkbench.agent.impl.data.NBSDefaults;
import com.networkbench.agent.impl.data.NBSDeviceInfo;
import com.networkbench.agent.impl.data.NBSUploadParams;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;

/**
 * 序列换到SharedPreferences
 * <p/>
 */
public final class NBSConnectionSerialize {

    private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();

    public static NBSUploadParams fromSharedPreferences(SharedPreferences pref) {
        // Missing strings come back null, so params loaded from empty preferences fail isValid.
        final String token = pref.getString("token", null);
        final String deviceId = pref.getString("deviceId", null);

        // Missing numeric keys default to 0, except errorLimit, which falls back to
        // NBSDefaults.ERROR_LIMIT, as collectNetworkErrors does to its default.
        final long harvestInterval = pref.getLong("interval", 0);

        final long harvestIntervalOnIdles = pref.getLong("intervalOnIdles", 0);

        final long maxTransactionAge = pref.getLong("transactionAge", 0);

        final long maxTransactionCount = pref.getLong("maxTransactionCount", 0);

        final int stackTraceLimit = pref.getInt("stackTraceLimit", 0);

        final int responseBodyLimit = pref.getInt("responseBodyLimit", 0);

        final boolean collectNetworkErrors = pref.getBoolean("collectNetworkErrors", NBSDefaults.COLLECT_NETWORK_ERRORS);

        final int errorLimit = pref.getInt("errorLimit", NBSDefaults.ERROR_LIMIT);


        // The last three constructor arguments have no stored key and are passed as 0, null and
        // null.
        return new NBSUploadParams(token, deviceId, harvestInterval, harvestIntervalOnIdles, maxTransactionAge, maxTransactionCount,
                stackTraceLimit, responseBodyLimit, collectNetworkErrors, errorLimit, 0, null, null);
    }

    public static void saveSharedPreferences(SharedPreferences pref, final NBSUploadParams collectorParams, final NBSDeviceInfo agentVersion, final String appToken) {
        final SharedPreferences.Editor editor = pref.edit();
        // Each key must match the one read in fromSharedPreferences and removed in
        // clearSharedPreferences, or values are lost or left behind. agentVersion is stored
        // through its toString.
        editor.putString("token", collectorParams.getDataToken())
                .putString("deviceId", collectorParams.getDeviceId())
                .putString("agentVersion", agentVersion.toString())
                .putLong("interval", collectorParams.getHarvestInterval())
                .putLong("intervalOnIdles", collectorParams.getHarvestIntervalOnIdles())
                .putLong("transactionAge", collectorParams.getMaxTransactionAge())
                .putLong("maxTransactionCount", collectorParams.getMaxTransactionCount())
                .putInt("stackTraceLimit", collectorParams.getStackTraceLimit())
                .putInt("responseBodyLimit", collectorParams.getResponseBodyLimit())
                .putBoolean("collectNetworkErrors", collectorParams.isCollectingNetworkErrors())
                .putInt("errorLimit", collectorParams.getErrorLimit())
                .putString("appToken",appToken);

        // commit writes the changes synchronously before returning.
        editor.commit();
    }

    public static void clearSharedPreferences(SharedPreferences pref) {
        final SharedPreferences.Editor editor = pref.edit();
        editor.remove("token")
                .remove("deviceId")
                .remove("agentVersion")
                .remove("interval")
                .remove("intervalOnIdles")
                .remove("transactionAge")
                .remove("maxTransactionCount")
                .remove("stackTraceLimit")
                .remove("responseBodyLimit")
                .remove("collectNetworkErrors")
                .remove("errorLimit")
                .remove("appToken");

        editor.commit();
    }


    public static boolean isValid(NBSUploadParams collectorParams) {
        // Only a null token fails, so an empty token "" still passes, while a device id of "  "
        // fails the blank check below.
        if (collectorParams.getDataToken() == null) {
            return false;
        }

        if (isBlank(collectorParams.getDeviceId())) {
            return false;
        }

        return true;
    }

    private static boolean isBlank(String str) {
        // For example, " \t " trims to length 0 and counts as blank.
        return ((str == null) || (str.trim().length() == 0));
    }
}
