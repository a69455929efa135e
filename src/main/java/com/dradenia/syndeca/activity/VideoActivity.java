package com.dradenia.syndeca.activity;

/**
 * The widget list's player: plays the same extras as VideoPlayerActivity.
 */
public class VideoActivity extends VideoPlayerActivity {
}
