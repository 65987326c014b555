/*
 * Checked license exception carrying a mode code; each is... method compares it to one constant,
 * so an unknown mode makes all of them false.
 */
package com.dalvefen.plugin;

public class PluginLicenseException extends Exception {
	static int SERVER_ERROR = 0;
	static int CHECKOUT_FAILED = 1;
	static int CHECKOUT_TIMEDOUT = 2;
	static int LICENSE_EXCEEDING = 3;

	private int mode;

	public PluginLicenseException(String message, int mode) {
		super(message);
		this.mode = mode;
	}

	public boolean isCheckoutTimedout() {
		if (mode == CHECKOUT_TIMEDOUT)
			return true;
		else
			return false;
	}

	public boolean isCheckoutFailed() {
		if (mode == CHECKOUT_FAILED)
			return true;
		else
			return false;
	}

	public boolean isServerError() {
		if (mode == SERVER_ERROR)
			return true;
		else
			return false;
	}

	public boolean isLicenseExceeding() {
		if (mode == LICENSE_EXCEEDING)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		// Returns just the message, without the class name that Throwable adds.
		return getLocalizedMessage();
	}
}
