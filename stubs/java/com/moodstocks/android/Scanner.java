/*
 * Stand-in for the Moodstocks image recognition SDK, which can't be had here: the shared scanner.
 * It has no image database to sync; sync reports start and completion at once.
 */
package com.moodstocks.android;

import android.content.Context;

import java.io.File;

public class Scanner {

	public interface SyncListener {
		void onSyncStart();

		void onSyncComplete();

		void onSyncFailed(MoodstocksError error);

		void onSyncProgress(int total, int current);
	}

	private static Scanner instance;
	private SyncListener syncListener;

	public static boolean isCompatible() {
		return true;
	}

	public static synchronized Scanner get() throws MoodstocksError {
		if (instance == null) {
			instance = new Scanner();
		}
		return instance;
	}

	public static String pathFromFilesDir(Context context, String name) {
		return new File(context.getFilesDir(), name).getAbsolutePath();
	}

	public void setSyncListener(SyncListener listener) {
		this.syncListener = listener;
	}

	public void sync() {
		if (syncListener != null) {
			syncListener.onSyncStart();
			syncListener.onSyncComplete();
		}
	}

	public void close() throws MoodstocksError {
	}

	public void destroy() throws MoodstocksError {
		synchronized (Scanner.class) {
			instance = null;
		}
	}
}
