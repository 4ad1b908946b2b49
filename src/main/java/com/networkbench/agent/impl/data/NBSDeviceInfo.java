package com.networkbench.agent.impl.data;

/**
 * The device and agent as the collector knows them. Its toString is kept with a saved
 * connection: when it changes (a new agent version), the agent connects again.
 */
public interface NBSDeviceInfo {
}
