/*
 * String keys for scan modes, error info, and the scan result and its type; each value equals its
 * constant's name.
 */
package com.dradenia.syndeca.scanner;

public interface ZBarConstants {
	public static final String SCAN_MODES = "SCAN_MODES";
	public static final String ERROR_INFO = "ERROR_INFO";

	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
