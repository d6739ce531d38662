package com.evneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the Android system's part of a start: puts the loader where Android extracts native
 * libraries, launches MainActivity and runs its main looper. Each startup label shown is kept.
 */
final class StartedApp implements AutoCloseable {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<String> labels = new ArrayList<>();

    StartedApp(Intent intent) throws Exception {
        this(intent, new String(Files.readAllBytes(Paths.get("stubs/runtime/libeleckoi_node.so")), StandardCharsets.UTF_8));
    }

    StartedApp(Intent intent, String loader) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File natives = new File(app.getFilesDir().getParentFile(), "native-libraries");
        natives.mkdirs();
        File executable = new File(natives, "libeleckoi_node.so");
        Files.write(executable.toPath(), loader.getBytes(StandardCharsets.UTF_8));
        executable.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = natives.getAbsolutePath();
        // Attached right after onCreate, before the main looper runs what the startup thread posts.
        Application.ActivityLifecycleCallbacks watcher = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity created, Bundle state) {
                TextView label = created.findViewById(R.id.runtime_startup_label);
                labels.add(label.getText().toString());
                label.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }

                    @Override public void afterTextChanged(Editable text) {
                        if (!text.toString().equals(labels.get(labels.size() - 1))) labels.add(text.toString());
                    }
                });
            }

            @Override public void onActivityCreated(Activity created, Bundle state) {
            }

            @Override public void onActivityStarted(Activity started) {
            }

            @Override public void onActivityResumed(Activity resumed) {
            }

            @Override public void onActivityPaused(Activity paused) {
            }

            @Override public void onActivityStopped(Activity stopped) {
            }

            @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {
            }

            @Override public void onActivityDestroyed(Activity destroyed) {
            }
        };
        app.registerActivityLifecycleCallbacks(watcher);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app.unregisterActivityLifecycleCallbacks(watcher);
        activity = controller.get();
    }

    StartedApp() throws Exception {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    StartedApp ready() throws InterruptedException {
        until(() -> activity.findViewById(R.id.runtime_startup_label) == null);
        return this;
    }

    String label() {
        TextView label = activity.findViewById(R.id.runtime_startup_label);
        return label == null ? null : label.getText().toString();
    }

    String url() {
        return activity.browser.getUrl();
    }

    GeckoSession session() {
        return ((GeckoView) activity.browser.view()).getSession();
    }

    @Override public void close() {
        controller.pause().stop().destroy();
    }
}
