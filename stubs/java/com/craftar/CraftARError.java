/*
 * Stand-in for the CraftAR cloud image recognition SDK, which can't be had here: its error.
 */
package com.craftar;

public class CraftARError {

	private final int errorCode;
	private final String errorMessage;

	public CraftARError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
