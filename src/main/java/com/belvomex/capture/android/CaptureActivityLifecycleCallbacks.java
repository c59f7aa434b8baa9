/*
 * Counts started activities so that a subclass hears once when the app's first activity starts and
 * once when its last one stops, each time with the application context. Only onActivityStarted and
 * onActivityStopped act; the other callbacks do nothing. The count only balances if every start it
 * sees is also seen stopping.
 */
package com.belvomex.capture.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells when the app comes to the foreground (its first started activity) and goes to the
 * background (its last stopped activity).
 */
public abstract class CaptureActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public enum AppVisibility { FOREGROUND, BACKGROUND }

    /**
     * Activities between onStart and onStop; 0 means the app is in the background.
     */
    private int startedActivities;

    protected abstract void onVisibilityChanged(Context ctx, AppVisibility visibility);

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment tests the old value, so only the 0 to 1 step reports FOREGROUND; a second
        // activity starting (1 to 2) reports nothing.
        if (startedActivities++ == 0) {
            onVisibilityChanged(activity.getApplicationContext(), AppVisibility.FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement tests the new value, so only 1 to 0 reports BACKGROUND. Going from
        // activity A to B, B starts before A stops, so the count runs 1, 2, 1 and nothing is
        // reported.
        if (--startedActivities == 0) {
            onVisibilityChanged(activity.getApplicationContext(), AppVisibility.BACKGROUND);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
