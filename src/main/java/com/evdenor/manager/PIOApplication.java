package com.evdenor.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Application.ActivityLifecycleCallbacks and registerActivityLifecycleCallbacks need API level 14.
 */
@TargetApi(14)
public class PIOApplication extends Application implements  Application.ActivityLifecycleCallbacks{

    /**
     * Stays null until onCreate runs, so getInstance returns null before that.
     */
    private static PIOApplication INSTANCE;
    /**
     * Keyed by ComponentName, so several instances of the same activity class share one entry and
     * the latest lifecycle event wins.
     */
    private ConcurrentHashMap<ComponentName, Status> mActivityStatusMap;

    /**
     * Activities started and not yet stopped, and whether the last one stopped for a configuration
     * change (such as a rotation) that restarts it at once.
     */
    private int mStartedActivities;
    private boolean mChangingConfigurations;

    /**
     * Returns PIOApplication singleton instance.
     * This application instance can be used to access common application level features like
     * Context and also it is possible to register Activity Lifecycle callbacks on this.
     */
    public static PIOApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        if (mActivityStatusMap == null) {
            mActivityStatusMap = new ConcurrentHashMap<ComponentName, Status>();
        }
        // Without this registration none of the lifecycle methods below are called and the map
        // stays empty.
        registerActivityLifecycleCallbacks(this);
    }

    public enum Status {
        OPEN, CLOSED;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("evdenor","PIOA oAC "+activity.getComponentName());
        mActivityStatusMap.put(activity.getComponentName(), Status.OPEN);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("evdenor","PIOA oAStr "+activity.getComponentName());
        mActivityStatusMap.put(activity.getComponentName(), Status.OPEN);

        // Records one app-open event when the app comes to the foreground (at launch or on a
        // return from the background), not when it moves between its activities or rotates.
        if (mStartedActivities++ == 0 && !mChangingConfigurations) {
            checkInAppMessageDisplayability(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("evdenor","PIOA oAR "+activity.getComponentName());
        mActivityStatusMap.put(activity.getComponentName(), Status.OPEN);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("evdenor","PIOA oAP "+activity.getComponentName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("evdenor","PIOA oAStp "+activity.getComponentName());
        mActivityStatusMap.put(activity.getComponentName(), Status.CLOSED);
        mStartedActivities--;
        mChangingConfigurations = activity.isChangingConfigurations();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d("evdenor","PIOA oASIS "+activity.getComponentName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("evdenor","PIOA oAD "+activity.getComponentName());
        // The entry is kept as CLOSED rather than removed, so every activity class seen since
        // launch stays in the counts.
        mActivityStatusMap.put(activity.getComponentName(), Status.CLOSED);
    }

    /**
     * Tracks how the app was opened: by push notification, by deeplink or explicitly
     * @param activity the started activity
     */
    private void checkInAppMessageDisplayability(Activity activity){
        Intent launchingIntent = activity.getIntent();

        if (launchingIntent != null) {
            Bundle extras = launchingIntent.getExtras();
            if (extras != null && extras.containsKey("evdeNorLaunchSource")) {
                String launchSource = extras.getString("evdeNorLaunchSource");
                if (!TextUtils.isEmpty(launchSource)) {
                    if (launchSource.equals("pushNotification")) {
                        EvdeNorManager.getInstance(this).trackEvent("$PushAppOpen");
                    } else if (launchSource.equals("deeplink")) {
                        EvdeNorManager.getInstance(this).trackEvent("$DeepLinkAppOpen");
                    }
                    // Other launch sources are not tracked
                    return;
                }
            }
        }
        // Reached when there is no intent, no extras, no launch-source key, or an empty value; a
        // non-empty unknown source returns early and records nothing.
        EvdeNorManager.getInstance(this).trackEvent("$ExplicitAppOpen");
    }

    /**
     * Return app's all activities
     * @param context the context used to query the package manager
     * @return the activities of the app, or null if the package is not found
     */
    List<ActivityInfo> getAllActivitiesForApp(Context context) {
        List<ActivityInfo> activitiesList = null;
        try {
            PackageInfo packageInfo =
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            // Gives a fixed-size list backed by the package's array; adding or removing items
            // throws.
            activitiesList = Arrays.asList(packageInfo.activities);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return activitiesList;
    }

    /**
     * Get the current status of the app. It is open if any of its activities is open
     * @return the current app status
     */
    Status getCurrentAppStatus() {
        // With A open and B and C closed, the app is OPEN.
        AtomicInteger openCount = new AtomicInteger();
        AtomicInteger closeCount = new AtomicInteger();

        if (mActivityStatusMap != null) {
            for (Status activityStatus : mActivityStatusMap.values()) {
                if (activityStatus.equals(Status.OPEN)) {
                    openCount.incrementAndGet();
                } else if (activityStatus.equals(Status.CLOSED)) {
                    closeCount.incrementAndGet();
                }
            }

            // An empty map (0 == 0) counts as CLOSED.
            if (openCount.get() == 0 && closeCount.get() == 0) {
                return Status.CLOSED;
            } else if (openCount.get() > 0) {
                return Status.OPEN;
            } else if (openCount.get() < closeCount.get()) {
                // ignore error cases when activity count is not 0 and status for all activities found to be closed
            }

        }

        // Also reached when closed entries outnumber open ones, or before onCreate has created the
        // map.
        return Status.CLOSED;
    }

}
