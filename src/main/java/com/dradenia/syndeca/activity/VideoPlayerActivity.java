/*
 * Builds a full-width video view centred in a frame, hands it the tracking ids, a media controller
 * and the url, and starts playback as soon as the activity is created; pausing the activity pauses
 * the video.
 */
package com.dradenia.syndeca.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.dradenia.syndeca.view.SyndecaVideoView;

/**
 * Plays the video at the "url" extra full screen, tracked with the playlistId, widgetId,
 * catalogId and pageId extras.
 */
public class VideoPlayerActivity extends SyndecaRoboActivity {

    protected SyndecaVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        videoView = new SyndecaVideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(root);
        // The ids are set before playback starts, given in the order catalogId, pageId, widgetId,
        // playlistId.
        videoView.setMembers(getIntent().getStringExtra("catalogId"), getIntent().getStringExtra("pageId"),
                getIntent().getStringExtra("widgetId"), getIntent().getStringExtra("playlistId"));
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }
}
