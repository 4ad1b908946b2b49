package com.networkbench.agent.impl.data;

/**
 * The screen size class of the device; connect sends its ordinal.
 */
public enum NBSDeviceForm {
    SMALL,
    NORMAL,
    LARGE,
    XLARGE,
    UNKNOWN
}
