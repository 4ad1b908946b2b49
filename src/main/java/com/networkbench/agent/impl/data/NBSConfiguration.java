package com.networkbench.agent.impl.data;

import com.networkbench.agent.impl.NBSAgent;

/**
 * What the agent tells the collector about the app and the device it runs on.
 */
public class NBSConfiguration {
    private String appName;
    private String appVersion;
    private String packageId;
    private String deviceId;
    private String deviceManufacturer;
    private String deviceModel;
    private String androidRelease;
    private NBSDeviceForm deviceForm;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getAndroidRelease() {
        return androidRelease;
    }

    public void setAndroidRelease(String androidRelease) {
        this.androidRelease = androidRelease;
    }

    public NBSDeviceForm getDeviceForm() {
        return deviceForm;
    }

    public void setDeviceForm(NBSDeviceForm deviceForm) {
        this.deviceForm = deviceForm;
    }

    /**
     * The version of the agent SDK built into the app.
     */
    public String getSdkVersion() {
        return NBSAgent.getVersion();
    }
}
