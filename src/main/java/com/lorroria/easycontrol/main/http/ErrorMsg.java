/*
 * An exception whose message and code are the same string; isNetWorkError separates transport
 * failures by their "network" prefix, and toString turns the two token codes into the login
 * prompt.
 */
package com.lorroria.easycontrol.main.http;

/**
 * A failed request, named by its error code: a "network..." code from HttpUtils, a code from the
 * server's msg, or a message text.
 */
public class ErrorMsg extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public ErrorMsg(String code) {
		super(code);
		this.code = code;
	}

	public boolean isNetWorkError() {
		// A null code is never a network error; any code beginning with "network" is one.
		return code != null && code.startsWith("network");
	}

	/**
	 * The text a user sees: an invalid or expired token asks to log in, any other code is shown as
	 * it is.
	 */
	@Override
	public String toString() {
		if (DataProcessor.accessToken_Invalid_Code.equals(code)
				|| DataProcessor.accessToken_Expired_Code.equals(code)) {
			return DataProcessor.NEED_LOGIN;
		}
		return code;
	}
}
