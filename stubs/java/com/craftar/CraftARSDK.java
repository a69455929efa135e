/*
 * Stand-in for the CraftAR cloud image recognition SDK, which can't be had here.
 */
package com.craftar;

import android.content.Context;

public class CraftARSDK {

	private static final CraftARSDK INSTANCE = new CraftARSDK();

	public static CraftARSDK Instance() {
		return INSTANCE;
	}

	public void init(Context context) {
	}
}
