/*
 * Stand-in for the CraftAR cloud image recognition SDK, which can't be had here. There is no cloud
 * collection to reach: a collection token is taken as ready when it is not empty, and refused
 * otherwise.
 */
package com.craftar;

public class CraftARCloudRecognition extends ImageRecognition {

	private static final CraftARCloudRecognition INSTANCE = new CraftARCloudRecognition();

	public static CraftARCloudRecognition Instance() {
		return INSTANCE;
	}

	public void setCollection(String token, SetCollectionListener listener) {
		if (token == null || token.isEmpty()) {
			listener.setCollectionFailed(new CraftARError(1, "No collection token"));
		} else {
			listener.collectionReady();
		}
	}
}
