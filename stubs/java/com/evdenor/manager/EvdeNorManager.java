/*
 * Stand-in for the push service SDK's manager, which can't be had here. It has no push service to
 * report to: trackEvent logs each event under the tag "evdenor".
 */
package com.evdenor.manager;

import android.content.Context;
import android.util.Log;

public class EvdeNorManager {

    private static EvdeNorManager instance;

    public static synchronized EvdeNorManager getInstance(Context context) {
        if (instance == null) {
            instance = new EvdeNorManager();
        }
        return instance;
    }

    public void trackEvent(String eventName) {
        Log.i("evdenor", "trackEvent " + eventName);
    }
}
