package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.data.NBSDefaults;
import com.networkbench.agent.impl.data.NBSErrorData;
import com.networkbench.agent.impl.data.NBSTransactionData;

public final class NBSTransactionStateUtil {

	/**
	 * Ends the request with its status: it becomes a transaction (time in seconds), and an error
	 * too when the status is 400 or more. Returns the status for the caller.
	 */
	public static int inspectAndInstrument(NBSTransactionState state, int statusCode) {
		float seconds = (System.currentTimeMillis() - state.getStartTime()) / 1000f;
		NBSTransactionData data = new NBSTransactionData(state.getUrl(), state.getCarrier(), seconds,
				statusCode, 0, 0, 0, null);
		NBSAgent.addTransactionData(data);
		if (statusCode >= NBSDefaults.MIN_HTTP_ERROR_STATUS_CODE) {
			NBSAgent.addErrorData(new NBSErrorData(data.getUrl(), statusCode));
		}
		return statusCode;
	}
}
