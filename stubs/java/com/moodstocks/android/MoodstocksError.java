/*
 * Stand-in for the Moodstocks image recognition SDK, which can't be had here: its error type.
 */
package com.moodstocks.android;

public class MoodstocksError extends Exception {

	public MoodstocksError(String message) {
		super(message);
	}
}
