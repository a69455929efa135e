package com.dradenia.syndeca.activity;

import android.app.Activity;
import android.app.Fragment;

/**
 * Activity that shows one framework fragment at a time in a container of its layout.
 */
public class BaseActivityWithFragment extends Activity {

    /**
     * Replaces what the container shows with fragment.
     */
    public void showFragment(int containerId, Fragment fragment) {
        getFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }
}
