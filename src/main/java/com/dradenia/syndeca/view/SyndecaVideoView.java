/*
 * A VideoView that reports starts and pauses to the app's TrackingService. Each report is tagged
 * with the catalog, page, widget and playlist ids stored through setMembers.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.Logger;

import roboguice.RoboGuice;

public class SyndecaVideoView extends VideoView {

    @Inject
    TrackingService trackingService;

    @Inject
    Injector injector;
    private String mCatalogId;
    private String mPageId;
    private String mWidgetId;
    private String mPlaylistId;

    public SyndecaVideoView(Context context) {
        super(context);
        init();
    }

    public SyndecaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyndecaVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs in each constructor. When injector is unset, it takes the application-wide RoboGuice
     * injector and pulls TrackingService from it, so trackingService is ready before start or
     * pause can run.
     */
    private void init() {
        if (injector == null) {
            injector = RoboGuice.getInjector(SyndecaApplication.getContext());
            trackingService = injector.getInstance(TrackingService.class);
        }
    }

    /**
     * Call this before playback begins. Otherwise start and pause send null ids.
     */
    public void setMembers(String catalogId, String pageId, String widgetId, String playlistId) {
        mCatalogId = catalogId;
        mPageId = pageId;
        mWidgetId = widgetId;
        mPlaylistId = playlistId;
    }

    @Override
    public void pause() {
        super.pause();
        Logger.d(getClass().getSimpleName(), "pause");
        // The base pause runs first, then the stop is recorded.
        trackingService.trackVideoStop(mCatalogId, mPageId, mWidgetId, mPlaylistId);
    }

    @Override
    public void start() {
        super.start();
        Logger.d(getClass().getSimpleName(), "start");
        trackingService.trackVideoStart(mCatalogId, mPageId, mWidgetId, mPlaylistId);
    }
}
