/*
 * Creates the app-wide diagnostics and update objects at process start, schedules background
 * updates, and counts activities that have started but not yet stopped through lifecycle
 * callbacks. visible() combines that count with screen interactivity and keyguard state to tell
 * whether the user can currently see the app. The accessors return the instances made in onCreate,
 * so they are null before it runs.
 */
package com.evneza.app;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.PowerManager;

public final class EvneZaApplication extends Application {
    /**
     * Started minus stopped activities; a value above zero means at least one activity is in the
     * started state.
     */
    private volatile int visibleActivities;
    private AppUpdates updates;
    private AndroidDiagnostics diagnostics;

    @Override
    public void onCreate() {
        super.onCreate();
        diagnostics = new AndroidDiagnostics(this);
        updates = new AppUpdates(this);
        updates.scheduleBackground();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                visibleActivities += 1;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                visibleActivities -= 1;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True only when an activity is started, the screen is interactive and the keyguard is not
     * locked; an open activity behind a locked screen gives false.
     */
    boolean visible() {
        return visibleActivities > 0
                && getSystemService(PowerManager.class).isInteractive()
                && !getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    AppUpdates updates() {
        return updates;
    }

    AndroidDiagnostics diagnostics() {
        return diagnostics;
    }
}
