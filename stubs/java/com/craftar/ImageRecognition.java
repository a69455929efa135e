/*
 * Stand-in for the CraftAR cloud image recognition SDK, which can't be had here.
 */
package com.craftar;

public class ImageRecognition {

	public interface SetCollectionListener {
		void collectionReady();

		void setCollectionFailed(CraftARError error);
	}
}
