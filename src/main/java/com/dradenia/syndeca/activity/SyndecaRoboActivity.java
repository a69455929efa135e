package com.dradenia.syndeca.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dradenia.syndeca.R;

import roboguice.activity.RoboActivity;

/**
 * Overriding this Class to allow locking in Portrait mode whilst maintaining
 * Simplicity of RoboActivity
 */
public class SyndecaRoboActivity extends RoboActivity {

    /**
     * Orientation is requested before super.onCreate. portrait_only is a resource, so it can
     * differ by device configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
    }
}
