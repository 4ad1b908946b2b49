package com.networkbench.agent.impl.data;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NBSSimpleDeviceInfo implements NBSDeviceInfo {
    private final String osName;
    private final String osVersion;
    private final String manufacturer;
    private final String model;
    private final String agentName;
    private final String agentVersion;
    private final String deviceId;
    private final HashMap<String, String> misc;
    private final String countryCode;
    private final String region;

    public NBSSimpleDeviceInfo(String osName, String osVersion, String manufacturer, String model,
                               String agentName, String agentVersion, String deviceId,
                               HashMap<String, String> misc) {
        this(osName, osVersion, manufacturer, model, agentName, agentVersion, deviceId, misc, null, null);
    }

    private NBSSimpleDeviceInfo(String osName, String osVersion, String manufacturer, String model,
                                String agentName, String agentVersion, String deviceId,
                                HashMap<String, String> misc, String countryCode, String region) {
        this.osName = osName;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
        this.agentName = agentName;
        this.agentVersion = agentVersion;
        this.deviceId = deviceId;
        this.misc = misc;
        this.countryCode = countryCode;
        this.region = region;
    }

    /**
     * A copy that also carries the country and region.
     */
    public NBSSimpleDeviceInfo withLocation(String countryCode, String region) {
        return new NBSSimpleDeviceInfo(osName, osVersion, manufacturer, model, agentName,
                agentVersion, deviceId, misc, countryCode, region);
    }

    /**
     * os, os version, manufacturer, model, agent, agent version, device id, misc, and the country
     * and region when known.
     */
    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray(Arrays.asList(osName, osVersion, manufacturer, model,
                agentName, agentVersion, deviceId));
        array.put(new JSONObject(misc));
        if (countryCode != null) {
            array.put(countryCode).put(region);
        }
        return array;
    }

    @Override
    public String toString() {
        return agentName + " " + agentVersion + " (" + osName + " " + osVersion + "; "
                + manufacturer + " " + model + ")";
    }
}
