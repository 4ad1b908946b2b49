package com.networkbench.agent.impl.instrumentation;

/**
 * Where the device is, as a country code and an administrative region.
 */
public class NBSLocation {
	private final String countryCode;
	private final String region;

	public NBSLocation(String countryCode, String region) {
		this.countryCode = countryCode;
		this.region = region;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getRegion() {
		return region;
	}
}
