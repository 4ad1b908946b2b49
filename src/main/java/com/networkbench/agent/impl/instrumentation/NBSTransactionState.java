package com.networkbench.agent.impl.instrumentation;

/**
 * One HTTP request while it runs: its URL, the carrier, and when it began.
 */
public class NBSTransactionState {
	private final long startTime = System.currentTimeMillis();
	private String url;
	private String carrier;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public long getStartTime() {
		return startTime;
	}
}
