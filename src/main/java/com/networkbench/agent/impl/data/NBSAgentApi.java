/*
 * Declares the deprecated contract for talking to the collector: set a location and upload
 * parameters, connect, then send harvested transaction and error data, optionally with a session
 * duration. reset and getDeviceInfo are left to the implementing class.
 */
package com.networkbench.agent.impl.data;

import com.networkbench.agent.impl.instrumentation.NBSLocation;

import java.io.InterruptedIOException;
import java.util.Collection;

@Deprecated
public interface NBSAgentApi {

    void setLocation(NBSLocation location);

    void setCollectorParams(NBSUploadParams upLoadParams);

    void sendConnect() throws InterruptedIOException, NBSTransportException;

    void sendData(double harvestPeriodInSeconds, Collection<NBSTransactionData> transactionDataList, Collection<NBSErrorData> errorDataList) throws InterruptedIOException, NBSTransportException;

    void sendData(double harvestPeriodInSeconds, Collection<NBSTransactionData> transactionDataList, Collection<NBSErrorData> errorDataList, double sessionDuration) throws InterruptedIOException, NBSTransportException;

    void reset();

    NBSDeviceInfo getDeviceInfo();
}
