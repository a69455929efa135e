/*
 * Runs image and code recognition through the Moodstocks Scanner singleton and reports outcomes to
 * a SyndecaScannerListener. init syncs the scanner database on compatible devices. scan opens an
 * AutoScannerSession on the given camera view and keeps it in the static mSession; ScannerListener
 * stops that session on every result, and stopScan stops and clears it. destroy closes the Scanner
 * itself, and ScannerListener turns each result into a ScannerResult or an error message.
 */
package com.dradenia.syndeca.scanner;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.moodstocks.android.AutoScannerSession;
import com.moodstocks.android.MoodstocksError;
import com.moodstocks.android.Result;
import com.moodstocks.android.Scanner;
import com.dradenia.syndeca.interfaces.SyndecaScannerListener;
import com.dradenia.syndeca.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SyndecaScanner {

	/**
	 * Set by scan; the result callback stops it, but only stopScan resets it to null.
	 */
	private static AutoScannerSession mSession = null;
	/**
	 * Reported through onScannerError when a result payload or code value cannot be parsed.
	 */
	public static final String SCAN_ERROR_MESSAGE = "Fail to identify scanning product";
	// Bitmask of result types the scanner session reports
	private static final int TYPES = -2147483633;

	/**
	 * Does nothing on incompatible devices. A MoodstocksError is printed and swallowed, and sync
	 * outcomes only reach the logging ScannerSyncListener.
	 */
	public static void init(Context context) {
		try {
			if (Scanner.isCompatible()) {
				Scanner scanner = Scanner.get();
				String path = Scanner.pathFromFilesDir(context, "scanner.db");
				scanner.setSyncListener(new ScannerSyncListener());
				scanner.sync();
			}

		} catch (MoodstocksError e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false only if creating or starting the session throws MoodstocksError. A camera that
	 * fails to open later reaches the listener's onScannerError instead.
	 */
	public static boolean scan(Activity context, SurfaceView cameraView,
			SyndecaScannerListener listener) {
		boolean isScanSuccessful = true;

		try {
			mSession = new AutoScannerSession(context, Scanner.get(), new ScannerListener(listener), cameraView);

			mSession.setResultTypes(TYPES);
			mSession.setSearchOptions(1);
			mSession.start();
		} catch (MoodstocksError e) {
			e.printStackTrace();
			isScanSuccessful = false;
		}

		return isScanSuccessful;
	}

	/**
	 * With no active session this only logs.
	 */
	public static void stopScan() {

		Logger.d(SyndecaScanner.class.getSimpleName(), "stopScan");
		if (mSession != null) {
			mSession.stop();
			mSession = null;
		}

	}

	/**
	 * Closes and destroys the Scanner singleton; mSession is not touched.
	 */
	public static void destroy() {

		Logger.d(SyndecaScanner.class.getSimpleName(), "destroy");
		Scanner scanner;
		try {
			scanner = Scanner.get();
			scanner.close();
			scanner.destroy();

		} catch (MoodstocksError e) {
			e.printStackTrace();
		}

	}

	private static class ScannerListener implements
			AutoScannerSession.Listener {

		private final SyndecaScannerListener mListener;

		public ScannerListener(final SyndecaScannerListener listener) {
			mListener = listener;
		}

		@Override
		public void onCameraOpenFailed(Exception e) {
			mListener.onScannerError(e.getMessage());
		}

		@Override
		public void onWarning(String message) {
			Logger.d(SyndecaScanner.class.getSimpleName(), "onWarning("
					+ message + ")");

		}

		@Override
		public void onResult(Result result) {
			Logger.d(SyndecaScanner.class.getSimpleName(), "onResult id = "
					+ result.getValue() + " type image is "
					+ (result.getType() == Integer.MIN_VALUE));

			// Stopping first means scanning halts while this result is handled; another scan needs
			// a new call to scan.
			mSession.stop();
			if (result.getType() == Integer.MIN_VALUE) {
				// image result: the payload is base64url-encoded JSON
				byte[] json = result.getDataFromBase64URL();

				try {

					// The JSON needs a long "c" catalog id and an int "n" page number, e.g.
					// {"c":42,"n":3} yields catalog 42 and page 3 with code value 0 and an empty
					// string. A missing key throws JSONException.
					JSONObject payload = new JSONObject(new String(json));
					Logger.d(SyndecaScanner.class.getSimpleName(), "object = "
							+ payload.toString(4));

					long catalogId = payload.getLong("c");
					int pageNumber = payload.getInt("n");

					mListener.onScannerResult(new ScannerResult(result.getType(),
							0, catalogId, pageNumber,""));

				} catch (JSONException e) {
					mListener.onScannerError(SCAN_ERROR_MESSAGE);
				}

			} else {
				// id code 
				final int type = result.getType();

				try {

					// A QR code (type 4) carries its value as the url. Other code values must parse
					// as a decimal long, e.g. "12345"; anything else is reported as an error.
					mListener.onScannerResult(type == 4 ? new ScannerResult(type, 0, 0, 0, result.getValue())
							: new ScannerResult(type, Long.valueOf(result.getValue()), 0, 0,""));

				} catch (NumberFormatException e) {
					mListener.onScannerError(SCAN_ERROR_MESSAGE);
					e.printStackTrace();
				}

			}

		}
	};

	/**
	 * Only logs sync start, completion and failure. Progress is ignored, so callers are never told
	 * when a sync ends.
	 */
	private static class ScannerSyncListener implements Scanner.SyncListener {

		@Override
		public void onSyncComplete() {
			Logger.d(ScannerSyncListener.class.getSimpleName(),
					"onSyncComplete");

		}

		@Override
		public void onSyncFailed(MoodstocksError error) {

			Logger.d(ScannerSyncListener.class.getSimpleName(), "onSyncFailed");

		}

		@Override
		public void onSyncProgress(int total, int current) {

		}

		@Override
		public void onSyncStart() {
			Logger.d(ScannerSyncListener.class.getSimpleName(), "onSyncStart");

		}

	};

}
