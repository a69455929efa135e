package com.dradenia.syndeca.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dradenia.syndeca.R;

import roboguice.activity.RoboFragmentActivity;

/**
 * Overriding this Class to allow locking in Portrait mode whilst maintaining
 * Simplicity of RoboFragmentActivity
 */
public class SyndecaRoboFragmentActivity extends RoboFragmentActivity {

    /**
     * Like SyndecaRoboActivity, this locks to portrait before super.onCreate when the
     * portrait_only resource is true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
    }
}
