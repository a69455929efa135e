package com.dradenia.syndeca.interfaces;

import com.dradenia.syndeca.scanner.ScannerResult;

/**
 * Results of the scanner will be returned to the listener
 *
 */
public interface SyndecaScannerListener {
	/**
	 * Error in the camera
	 */
	public static int ERROR_CAMERA = 1;

	/**
	 * Called when a result has been received
	 *
	 * @param result the result from the scan
	 */
	public void onScannerResult(ScannerResult result);

	/**
	 * Called when an error has occcurred
	 */
	public void onScannerError(String errorMessage);
}
