/*
 * Collects diagnostic JSON records into a RuntimeDiagnostics store under the app's files
 * directory, but only for the "compat" build flavor. When enabled, one scheduled worker thread
 * flushes the store every 5 seconds, checks main-thread responsiveness every 5 seconds and samples
 * memory every 60 seconds, the last two only while the UI is marked visible. An uncaught-exception
 * hook records the failure, lets the worker flush, then passes the failure on to the earlier
 * handler. report and export run store work on that worker and deliver results through a
 * main-thread Handler.
 */
package com.evneza.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AndroidDiagnostics {
    /**
     * Fixed once from the build flavor; when false, no tasks or hook are installed and record,
     * visible and flushSoon do nothing, though report and export still run.
     */
    private final boolean enabled = "compat".equals(BuildConfig.FLAVOR);
    private final Context context;
    private final RuntimeDiagnostics store;
    /**
     * A single thread, so flushes, samples, reports and exports never overlap; stallReported is
     * touched only by sample on this thread and needs no volatile.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while a flushSoon task is queued or running, so repeated calls in that window add no
     * further tasks.
     */
    private final AtomicBoolean flushQueued = new AtomicBoolean();
    private volatile boolean visible;
    /**
     * elapsedRealtime at which the outstanding main-thread heartbeat was posted, 0 meaning none;
     * written by both the worker and the main thread.
     */
    private volatile long pendingBeat;
    private boolean stallReported;

    AndroidDiagnostics(Context context) {
        this.context = context;
        store = new RuntimeDiagnostics(new File(context.getFilesDir(), "runtime-diagnostics"));
        if (!enabled) {
            return;
        }
        worker.scheduleWithFixedDelay(store::flush, 5, 5, TimeUnit.SECONDS);
        worker.scheduleWithFixedDelay(this::sample, 5, 5, TimeUnit.SECONDS);
        worker.scheduleWithFixedDelay(this::memory, 60, 60, TimeUnit.SECONDS);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            record(RuntimeDiagnostics.failure("java-uncaught", failure));
            // 只用已有线程等待提交 I/O，最多等待 1.5 秒。
            try { worker.submit(store::flush).get(1500, TimeUnit.MILLISECONDS); }
            catch (Exception ignored) { }
            // Chained after the flush so a previously installed handler still receives the
            // failure.
            if (previous != null) {
                previous.uncaughtException(thread, failure);
            }
        });
        record(environment().with("kind", "process-start"));
    }

    boolean enabled() { return enabled; }

    void record(JSONObject record) {
        if (enabled) {
            store.record(record);
        }
    }

    void event(String kind, String stage) {
        record(new RuntimeDiagnostics.Record().with("kind", kind).with("stage", stage));
    }

    void visible(boolean visible) {
        if (!enabled) {
            return;
        }
        this.visible = visible;
        event("activity", visible ? "resume" : "pause");
    }

    /**
     * Posts a heartbeat to the main thread and measures on later ticks how long it waits. Example:
     * posted at 10000 ms with the main thread blocked, the tick near 15000 sees 5000 > 1000 and
     * records one native-stall; when the post runs at 17300 it records native-resumed with delayMs
     * 7300.
     */
    private void sample() {
        if (!visible) {
            // Dropping the beat makes any queued post see a mismatch and skip, so hidden time is
            // not reported as delay.
            pendingBeat = 0;
            return;
        }
        long token = SystemClock.elapsedRealtime();
        if (pendingBeat != 0) {
            if (!stallReported && token - pendingBeat > 1000) {
                stallReported = true;
                record(new RuntimeDiagnostics.Record().with("kind", "native-stall")
                        .with("delayMs", token - pendingBeat));
            }
            return;
        }
        pendingBeat = token;
        stallReported = false;
        main.post(() -> {
            // A stale post whose beat was dropped while hidden must not clear or report a newer
            // beat.
            if (pendingBeat != token) return;
            long started = pendingBeat;
            pendingBeat = 0;
            if (visible && started != 0 && SystemClock.elapsedRealtime() - started > 250) {
                record(new RuntimeDiagnostics.Record().with("kind", "native-resumed")
                        .with("delayMs", SystemClock.elapsedRealtime() - started));
            }
        });
    }

    private void memory() {
        if (!visible) return;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        Runtime runtime = Runtime.getRuntime();
        // heapBytes is used Java heap (total minus free); pssKb is this process in kilobytes,
        // while availableBytes and lowMemory describe the device.
        record(new RuntimeDiagnostics.Record().with("kind", "memory")
                .with("heapBytes", runtime.totalMemory() - runtime.freeMemory())
                .with("pssKb", Debug.getPss())
                .with("availableBytes", memory.availMem)
                .with("lowMemory", memory.lowMemory));
    }

    RuntimeDiagnostics.Record environment() {
        return new RuntimeDiagnostics.Record().with("variant", BuildConfig.FLAVOR)
                .with("version", BuildConfig.VERSION_NAME).with("versionCode", BuildConfig.VERSION_CODE)
                .with("sdk", Build.VERSION.SDK_INT).with("system", Build.VERSION.RELEASE)
                .with("manufacturer", Build.MANUFACTURER).with("model", Build.MODEL)
                .with("abi", String.join(",", Build.SUPPORTED_ABIS))
                .with("pid", android.os.Process.myPid());
    }

    /**
     * Store errors become a message with the error text cut to 512 by clean, so ready always gets
     * a string on the main thread.
     */
    void report(JSONObject runtime, int maxBytes, Consumer<String> ready) {
        worker.execute(() -> {
            String report;
            try { report = store.report(runtime, maxBytes); }
            catch (Exception error) {
                report = "诊断读取失败：" + RuntimeDiagnostics.clean(error.toString(), 512);
            }
            String text = report;
            main.post(() -> ready.accept(text));
        });
    }

    void export(JSONObject runtime, Consumer<File> ready, Consumer<String> failed) {
        worker.execute(() -> {
            try {
                File file = store.export(runtime);
                main.post(() -> ready.accept(file));
            } catch (Exception error) {
                main.post(() -> failed.accept("诊断导出失败："
                        + RuntimeDiagnostics.clean(error.toString(), 512)));
            }
        });
    }

    void flushSoon() {
        if (enabled && flushQueued.compareAndSet(false, true)) {
            worker.execute(() -> {
                try { store.flush(); }
                finally { flushQueued.set(false); }
            });
        }
    }
}
