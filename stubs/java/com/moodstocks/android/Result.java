/*
 * Stand-in for the Moodstocks image recognition SDK, which can't be had here: what the camera
 * recognised, a type and a value (for an image, base64url-encoded data).
 */
package com.moodstocks.android;

import android.util.Base64;

public class Result {

	private final int type;
	private final String value;

	public Result(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public byte[] getDataFromBase64URL() {
		return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
