/*
 * Wraps Apache Commons HttpClient.executeMethod so that each call is recorded as an
 * NBSTransactionState. Both overloads create a fresh state and store the request URL and the
 * active network carrier from NBSAgent in it. They then run the real call and pass its status code
 * to NBSTransactionStateUtil.inspectAndInstrument, and that method's int result is what the caller
 * gets back. The three-argument overload takes the URL from the host configuration through
 * setTransaction, and the two-argument one takes it from the method's URI.
 */
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public final class NBSCommonInstrumentation {
	private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();

	public static int executeMethod(HttpClient httpClient,HostConfiguration httpConfig, HttpMethod method) throws IOException
	{
		log.info("common HttpClient httpClient, HostConfigurationt, HttpMethod");
		// A new state is made per call, so concurrent requests never share one.
		NBSTransactionState nbsTransactionState = new NBSTransactionState();
		  try
		    {
			  // The state is filled before the request runs, because afterwards only the status
			  // code reaches finishTransaction.
			  setTransaction(nbsTransactionState,httpConfig);
			  int exeStaus = httpClient.executeMethod(httpConfig, method);
			  return finishTransaction(exeStaus, nbsTransactionState);
		    }
		    	catch (IOException e)
		    {
			    // On failure the trace is printed and the same IOException is rethrown, so
			    // finishTransaction is skipped and the failed call never reaches
			    // inspectAndInstrument.
			    e.printStackTrace();
			    throw e;
		    }
	}
	public static int executeMethod(HttpClient httpClient,HttpMethod method) throws IOException
	{
		log.info("common HttpClient httpClient, HttpMethod");
		NBSTransactionState nbsTransactionState = new NBSTransactionState();
		  try
		    {
			  // The full request URI is used here, and a null string is stored as an empty one.
			  String uri = method.getURI().toString();
			  if (uri == null) {
		             uri = "";
		        }
			  nbsTransactionState.setUrl(uri);
			  nbsTransactionState.setCarrier(NBSAgent.getActiveNetworkCarrier());
			  int exeStaus = httpClient.executeMethod(method);
			  return finishTransaction(exeStaus, nbsTransactionState);
		    }
		    	catch (IOException e)
		    {
			    e.printStackTrace();
			    throw e;
		    }
	}
	public static void setTransaction(
            NBSTransactionState nbsTransactionState,
            HostConfiguration httpConfig) {
        String uri = httpConfig.getHostURL();
            log.info("uri is:"+uri);

        if (uri == null) {
             uri = "";
        }
        nbsTransactionState.setUrl(uri);
        if (nbsTransactionState.getUrl() == null) {
            try
			{
				throw new Exception(
				        "TransactionData constructor was not provided with a valid URL or host");
				}
                catch (Exception e)
			{
			}
        }
        nbsTransactionState.setCarrier(NBSAgent.getActiveNetworkCarrier());
    }
    /**
     * Both overloads end through this single step, so the way a finished call is handed on lives
     * in one place.
     */
    private static int finishTransaction(int exeStaus, NBSTransactionState nbsTransactionState) {
    	return NBSTransactionStateUtil.inspectAndInstrument(nbsTransactionState, exeStaus);
    }
}
