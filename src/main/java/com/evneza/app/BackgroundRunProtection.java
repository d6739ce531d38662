/*
 * Keeps an invisible, untouchable 1x1 overlay window attached when all of these hold: the app has
 * no visible UI, the "enhanced" preference is on and overlay permission is granted. Otherwise it
 * removes the window. Activity lifecycle events and screen off/on/unlock broadcasts call
 * refresh(), which posts sync() to the main thread, so the window is only added and removed there.
 * The static helpers read and write the preference, report battery, background-restriction and
 * overlay state, and build the overlay-permission intent. close() unregisters both event sources
 * and makes a last refresh, which removes the window because closed is now set.
 */
package com.evneza.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.function.Consumer;

import org.json.JSONObject;

final class BackgroundRunProtection implements AutoCloseable {
    private static final String PREFERENCES = "background-run";

    private final Context context;
    private final Consumer<String> diagnostic;
    private final EvneZaApplication app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only read and written inside sync(), on the main thread.
     */
    private View window;
    /**
     * Volatile so sync() on the main thread sees a close() made from another thread.
     */
    private volatile boolean closed;

    /**
     * Start, resume, pause and stop change whether the app is visible, so each one re-evaluates
     * the window.
     */
    private final Application.ActivityLifecycleCallbacks visibility = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) { refresh(); }
        @Override public void onActivityResumed(Activity activity) { refresh(); }
        @Override public void onActivityPaused(Activity activity) { refresh(); }
        @Override public void onActivityStopped(Activity activity) { refresh(); }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context receiver, Intent intent) { refresh(); }
    };

    BackgroundRunProtection(Context context, Consumer<String> diagnostic) {
        this.context = context;
        this.diagnostic = diagnostic;
        // The application context must be EvneZaApplication; otherwise this cast throws.
        app = (EvneZaApplication) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(visibility);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(screen, filter);
        }
        // Sets up the window at once, without waiting for a lifecycle or screen event.
        refresh();
    }

    static boolean enabled(Context context) {
        // The preference is off until setEnabled(true) is called.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("enhanced", false);
    }

    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean("enhanced", enabled).apply();
    }

    static String status(Context context) throws Exception {
        PowerManager power = context.getSystemService(PowerManager.class);
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        return new JSONObject()
            .put("batteryExempt", power.isIgnoringBatteryOptimizations(context.getPackageName()))
            .put("backgroundRestricted", Build.VERSION.SDK_INT >= 28
                ? activity.isBackgroundRestricted() : JSONObject.NULL)
            .put("enhancedEnabled", enabled(context))
            .put("overlayAllowed", Settings.canDrawOverlays(context))
            .toString();
    }

    static Intent overlaySettings(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.getPackageName()));
    }

    void refresh() { main.post(this::sync); }

    private void sync() {
        // Re-checked on every sync. For example, revoking overlay permission or turning the
        // preference off removes the window at the next event.
        boolean wanted = !closed && !app.visible() && enabled(context) && Settings.canDrawOverlays(context);
        WindowManager manager = context.getSystemService(WindowManager.class);
        if (wanted && window == null) {
            View candidate = new View(context);
            candidate.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A 1x1 window that is not touchable or focusable, with alpha 0 below, takes no input
            // and shows nothing. The overlay type needs the permission checked in the condition
            // above.
            WindowManager.LayoutParams layout = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
            layout.gravity = Gravity.TOP | Gravity.START;
            layout.alpha = 0f;
            layout.setTitle("EvneZa background protection");
            try {
                manager.addView(candidate, layout);
                // Stored only after addView succeeds, so a failed attach is tried again at the
                // next sync.
                window = candidate;
                diagnostic.accept("Background protection window attached");
            } catch (RuntimeException error) {
                diagnostic.accept("Generation protection window unavailable: "
                    + error.getClass().getSimpleName());
            }
        } else if (!wanted && window != null) {
            View current = window;
            // Cleared before removal, so a failed removal isn't retried with the same view.
            window = null;
            try {
                manager.removeViewImmediate(current);
                diagnostic.accept("Background protection window released");
            } catch (RuntimeException error) {
                diagnostic.accept("Generation protection window release failed: "
                    + error.getClass().getSimpleName());
            }
        }
    }

    @Override public void close() {
        // A second call does nothing, so the receiver isn't unregistered twice; a repeated
        // unregisterReceiver call would throw.
        if (closed) return;
        closed = true;
        app.unregisterActivityLifecycleCallbacks(visibility);
        app.unregisterReceiver(screen);
        // Because closed is now true, this last sync removes any attached window.
        refresh();
    }
}
