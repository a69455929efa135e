/*
 * Runs one scan per resume. onCreate puts the overlay and interstitial fragments, and any
 * configured overlay view, in place; onResume starts the scanner on the preview surface and
 * schedules the interstitial; onPause cancels both. The scanner calls back onScannerResult or
 * onScannerError, and either one ends the screen with its result intent. A scanner that can't
 * start is reported through onScannerError as well.
 */
package com.dradenia.syndeca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.config.ScanShopConfiguration;
import com.dradenia.syndeca.fragment.CameraInterstitialFragment;
import com.dradenia.syndeca.fragment.CameraOverlayFragment;
import com.dradenia.syndeca.interfaces.SyndecaScannerListener;
import com.dradenia.syndeca.scanner.ScannerResult;
import com.dradenia.syndeca.scanner.SyndecaScanner;
import com.dradenia.syndeca.util.Logger;

import roboguice.activity.RoboFragmentActivity;

/**
 * The camera screen of ScanActivity: the preview with the overlay and interstitial fragments. It
 * finishes with ScanActivity.RESULT_SUCCESS and the "result" extra, or ScanActivity.RESULT_ERROR
 * and the "error" extra. After ScanShopConfiguration.timeToInterstitial ms with no result the
 * interstitial fades in.
 */
public class CameraImageRecognitionActivity extends RoboFragmentActivity implements SyndecaScannerListener {

    @Inject
    CameraOverlayFragment overlayFragment;

    @Inject
    CameraInterstitialFragment interstitialFragment;

    private final Handler handler = new Handler();

    /**
     * Fades the interstitial in over 500 ms, and does nothing when the fragment has no view yet.
     */
    private final Runnable showInterstitial = new Runnable() {
        @Override
        public void run() {
            View view = interstitialFragment.getView();
            if (view != null) {
                view.findViewById(R.id.interstitialLayout).animate().alpha(1.0f).setDuration(500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_image_recognition);
        // Only the first creation adds the fragments; after a restore the manager already holds
        // them, and adding them again would stack copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_overlay_container, overlayFragment)
                    .replace(R.id.camera_interstitial_container, interstitialFragment)
                    .commit();
        } else {
            // The injected instances are swapped for the restored ones, so that showInterstitial
            // fades the fragment actually on screen.
            overlayFragment = (CameraOverlayFragment) getSupportFragmentManager().findFragmentById(R.id.camera_overlay_container);
            interstitialFragment = (CameraInterstitialFragment) getSupportFragmentManager().findFragmentById(R.id.camera_interstitial_container);
        }
        if (ScanShopConfiguration.overlayView != null) {
            // A view can have only one parent, so the shared overlay view is detached from any
            // earlier screen before it is added here.
            if (ScanShopConfiguration.overlayView.getParent() != null) {
                ((ViewGroup) ScanShopConfiguration.overlayView.getParent()).removeView(ScanShopConfiguration.overlayView);
            }
            ((ViewGroup) findViewById(R.id.camera_overlay_container)).addView(ScanShopConfiguration.overlayView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!SyndecaScanner.scan(this, (SurfaceView) findViewById(R.id.camera_preview), this)) {
            onScannerError(SyndecaScanner.SCAN_ERROR_MESSAGE);
            return;
        }
        // Scheduled only after the scanner has started, so a failed start finishes with no fade
        // pending.
        handler.postDelayed(showInterstitial, ScanShopConfiguration.timeToInterstitial);
    }

    @Override
    protected void onPause() {
        // The pending fade and the scan are both stopped here, so neither runs while the screen is
        // paused; the next onResume starts them again.
        handler.removeCallbacks(showInterstitial);
        SyndecaScanner.stopScan();
        super.onPause();
    }

    @Override
    public void onScannerResult(ScannerResult result) {
        Logger.d(getClass().getSimpleName(), "onScannerResult type " + result.mType);
        setResult(ScanActivity.RESULT_SUCCESS, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    public void onScannerError(String errorMessage) {
        Logger.d(getClass().getSimpleName(), "onScannerError " + errorMessage);
        setResult(ScanActivity.RESULT_ERROR, new Intent().putExtra("error", errorMessage));
        finish();
    }
}
