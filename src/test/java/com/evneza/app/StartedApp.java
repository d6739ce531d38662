/*
 * A test harness that runs MainActivity as the system would. It writes the loader into a
 * native-libraries folder set as the app's nativeLibraryDir, then builds the activity under
 * Robolectric while recording every text the startup label shows. Tests call ready() to wait until
 * that label leaves the layout, then reach the page bridge through invoke and connect, or wait on
 * engine results with await. Every wait makes progress only because until idles the main looper,
 * where the app's startup work and the engine's callbacks are posted.
 */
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

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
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
        // A relative path, so it resolves against the working directory the tests run in.
        this(intent, new String(Files.readAllBytes(Paths.get("stubs/runtime/libeleckoi_node.so")), StandardCharsets.UTF_8));
    }

    StartedApp(Intent intent, String loader) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection with setAccessible is the only way to
        // clear it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File natives = new File(app.getFilesDir().getParentFile(), "native-libraries");
        natives.mkdirs();
        File executable = new File(natives, "libeleckoi_node.so");
        Files.write(executable.toPath(), loader.getBytes(StandardCharsets.UTF_8));
        // The app runs this file as a program, so it needs the execute bit. A shell script such as
        // the one in StartupTest runs the same way.
        executable.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = natives.getAbsolutePath();
        // Attached right after onCreate, before the main looper runs what the startup thread posts.
        Application.ActivityLifecycleCallbacks watcher = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity created, Bundle state) {
                // The label is read right after onCreate, so the first entry is its initial text.
                // Later texts are caught by the watcher as they change.
                TextView label = created.findViewById(R.id.runtime_startup_label);
                labels.add(label.getText().toString());
                label.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }

                    @Override public void afterTextChanged(Editable text) {
                        // A change that leaves the text equal to the last recorded one is skipped,
                        // so each step appears once in order. A text that returns after a
                        // different one is recorded again.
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
        // setup() runs create, start and resume on the test thread, so the watcher is only needed
        // during that call. Removing it afterwards keeps later activities out of labels.
        app.unregisterActivityLifecycleCallbacks(watcher);
        activity = controller.get();
    }

    StartedApp() throws Exception {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time, so work on other threads, such as the host process, gets real time
        // to finish. The condition is checked first, so a condition that is already true returns
        // without idling. Each round then idles the main looper and sleeps 10 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    StartedApp ready() throws InterruptedException {
        // The label's absence from the layout is the ready signal. If the label never leaves,
        // until throws AssertionError after 30 seconds.
        until(() -> activity.findViewById(R.id.runtime_startup_label) == null);
        return this;
    }

    String label() {
        TextView label = activity.findViewById(R.id.runtime_startup_label);
        // Null once the label has left the layout.
        return label == null ? null : label.getText().toString();
    }

    String url() {
        return activity.browser.getUrl();
    }

    GeckoSession session() {
        return ((GeckoView) activity.browser.view()).getSession();
    }

    WebExtension extension() throws Exception {
        return GeckoEnvironment.get(activity).ready.get();
    }

    WebExtension.MessageSender page(WebExtension from, String url) {
        return new WebExtension.MessageSender(from, session(), url, WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT, true);
    }

    /** The page's EvneZaAndroid.invoke: the bridge's reply, or null when the call is refused. */
    JSONObject invoke(WebExtension.MessageSender sender, String method, Object... arguments) throws Exception {
        // Calls the delegate the app registered for the evneza native app directly, with a
        // {method, arguments} message. The result may complete later, so it is awaited by idling
        // the main looper. An error counts as done and yields null, just like a null reply; a
        // reply is the bridge's JSON string, parsed here.
        GeckoResult<Object> result = session().getWebExtensionController().getMessageDelegate(extension(), "evneza")
                .onMessage("evneza", new JSONObject().put("method", method).put("arguments", new JSONArray(arguments)), sender);
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        result.accept(value -> { reply[0] = value; done[0] = true; }, error -> done[0] = true);
        until(() -> done[0]);
        return reply[0] == null ? null : new JSONObject((String) reply[0]);
    }

    JSONObject invoke(String method, Object... arguments) throws Exception {
        // The default sender is the bridge's own extension at the current page URL.
        return invoke(page(extension(), url()), method, arguments);
    }

    /** The content script's "evneza_page" port; received gets what the app posts on it. */
    WebExtension.Port connect(List<Object> received) throws Exception {
        // received::add collects every message the app posts on the port.
        WebExtension.Port port = new WebExtension.Port(page(extension(), url()), received::add);
        session().getWebExtensionController().getMessageDelegate(extension(), "evneza_page").onConnect(port);
        return port;
    }

    static <T> T await(GeckoResult<T> result) throws InterruptedException {
        List<T> values = new ArrayList<>();
        // The error consumer is null, so a failed result leaves values empty and this wait ends
        // with AssertionError after 30 seconds.
        result.accept(values::add, null);
        until(() -> !values.isEmpty());
        return values.get(0);
    }

    @Override public void close() {
        // Ends this app run. laterLaunchSkipsTheCopy in StartupTest closes one instance before
        // starting the next within the same test.
        controller.pause().stop().destroy();
    }
}
