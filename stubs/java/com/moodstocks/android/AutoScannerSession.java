/*
 * Stand-in for the Moodstocks image recognition SDK, which can't be had here. The camera and the
 * recognizer are a device: this session reports, once started, the code that the system property
 * "scanshop.camera.sees" says the camera sees, written "type:value" (e.g. "4:http://store.example/"
 * for a QR url, "2:12345" for a barcode, or "-2147483648:<base64url data>" for a catalog page).
 * With the property unset it sees nothing.
 */
package com.moodstocks.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class AutoScannerSession {

	public static final String CAMERA_SEES_PROPERTY = "scanshop.camera.sees";

	public interface Listener {
		void onCameraOpenFailed(Exception e);

		void onWarning(String message);

		void onResult(Result result);
	}

	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	public AutoScannerSession(Activity activity, Scanner scanner, Listener listener, SurfaceView preview) throws MoodstocksError {
		this.listener = listener;
	}

	public void setResultTypes(int types) {
	}

	public void setSearchOptions(int options) {
	}

	public void start() {
		running = true;
		final String seen = System.getProperty(CAMERA_SEES_PROPERTY);
		if (seen == null || seen.indexOf(':') < 0) {
			return;
		}
		final int colon = seen.indexOf(':');
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (running) {
					listener.onResult(new Result(Integer.parseInt(seen.substring(0, colon)), seen.substring(colon + 1)));
				}
			}
		});
	}

	public void stop() {
		running = false;
	}
}
