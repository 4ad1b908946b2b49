/*
 * String labels for kinds of network carrier, from cellular and Wi-Fi to none, unknown and other.
 */
package com.networkbench.agent.impl.data;

public interface NBSCarrierType {
    String CELLULAR = "cellular";
    String BLUETOOTH = "bluetooth";
    String ETHERNET = "ethernet";
    String WIFI = "wifi";
    String NONE = "none";
    String UNKNOWN = "unknown";
    String OTHER = "Other";
}
