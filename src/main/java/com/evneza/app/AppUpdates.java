/*
 * Tracks whether a newer Android build of this app is published and exposes the result as a JSON
 * state string that listeners and callers read. The constructor reads the installed version and
 * restores a cached release only when it belongs to this build flavor and is newer. check()
 * publishes a "checking" phase and fetches the latest release on a single worker thread. It then
 * posts complete() to the main thread, which saves the result, may post a notification, publishes
 * the final state and runs the queued completion callbacks. Calls to check() made while one is
 * running join it instead of starting a second request.
 */
package com.evneza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Receives the whole state serialized as JSON on every publish, on the thread that published:
     * the caller's thread for the "checking" phase and the main thread for results.
     */
    interface Listener {
        void changed(String state);
    }

    private static final String CHANNEL = "app-updates";
    /**
     * Also used as the PendingIntent request code, so each new notification replaces the previous
     * one and its intent.
     */
    private static final int NOTIFICATION = 42;
    private static final int JOB = 42;
    private static final long HOUR = 3_600_000;
    private static final long DAY = 86_400_000;

    private final Context context;
    private final SharedPreferences preferences;
    private final AppUpdateClient client = new AppUpdateClient(new AppUpdateClient.HttpTransport());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final String version;
    private final long installedCode;
    /**
     * checking, completions and requestedManual are only touched while holding this object's
     * monitor.
     */
    private boolean checking;
    private final List<Consumer<Boolean>> completions = new ArrayList<>();
    private boolean requestedManual;
    /**
     * Volatile so status() and downloadUrl() can read the latest published state from any thread
     * without locking.
     */
    private volatile JSONObject state;

    AppUpdates(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
        try {
            PackageInfo information = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = information.versionName;
            // getLongVersionCode exists from API 28; older systems fall back to the int
            // versionCode.
            installedCode = Build.VERSION.SDK_INT >= 28 ? information.getLongVersionCode() : information.versionCode;
            JSONObject cached = new JSONObject(preferences.getString("latest", "{}"));
            // A cached entry from another flavor, or one not newer than the installed build, is
            // dropped for an idle state. For example, cached 105 with 105 installed is dropped, so
            // a finished update no longer shows as available.
            state = BuildConfig.FLAVOR.equals(cached.optString("variant")) && cached.optLong("versionCode", 0) > installedCode
                ? cached : empty("idle", null);
            // Overwritten because the cached JSON holds the version that was installed when it was
            // saved.
            state.put("currentVersion", version);
        } catch (Exception error) {
            throw new IllegalStateException("无法读取安卓应用版本。", error);
        }
    }

    void scheduleBackground() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Returns early if the job is already pending, so repeated calls don't replace the job or
        // restart its daily period.
        if (scheduler.getPendingJob(JOB) != null) return;
        // Runs daily on any network, survives reboots, and on failure retries with a linear
        // backoff starting at one hour.
        JobInfo job = new JobInfo.Builder(JOB,
            new ComponentName(context, AppUpdateJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(DAY)
            .setPersisted(true)
            .setBackoffCriteria(HOUR, JobInfo.BACKOFF_POLICY_LINEAR)
            .build();
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            Log.e("EvneZaUpdates", "Android update job could not be scheduled");
        }
    }

    void startup() {
        long checkedAt = preferences.getLong("checkedAt", 0);
        long age = System.currentTimeMillis() - checkedAt;
        // Skips the check if the last successful one was under an hour ago. A negative age (clock
        // moved back) forces a check. checkedAt is only written on success, so a failed check is
        // retried at the next startup.
        if (age < HOUR && age >= 0) return;
        check(false, null);
    }

    String status() { return state.toString(); }

    void observe(Listener listener) { listeners.add(listener); }
    void removeObserver(Listener listener) { listeners.remove(listener); }

    /**
     * The returned Runnable only unregisters this caller's completion; the request itself still
     * runs to the end.
     */
    synchronized Runnable check(boolean manual, Consumer<Boolean> completion) {
        // OR-ed so that if any caller of a running check asks for a manual check, the result is
        // reported with manual messages.
        requestedManual |= manual;
        if (completion != null) completions.add(completion);
        // A check is already running, so this caller only queues its completion and shares that
        // check's result.
        if (checking) return () -> { synchronized (this) { completions.remove(completion); } };
        checking = true;
        try {
            // Copies the current state so cached release fields stay visible during the check.
            JSONObject started = new JSONObject(state.toString())
                .put("phase", "checking").put("manualCheck", manual).put("message", manual ? "正在检查更新…" : JSONObject.NULL);
            // Published on the caller's thread while holding the monitor, before the worker
            // starts.
            publish(started);
        } catch (Exception error) { throw new IllegalStateException(error); }
        executor.execute(() -> {
            AppUpdateRelease release = null;
            Exception error = null;
            // Failures are caught and passed on rather than thrown, so complete() on the main
            // thread handles success and error alike.
            try { release = client.latest(context.getPackageName()); } catch (Exception request) { error = request; }
            AppUpdateRelease finished = release;
            Exception failure = error;
            main.post(() -> complete(finished, failure, manual));
        });
        return () -> { synchronized (this) { completions.remove(completion); } };
    }

    private void complete(AppUpdateRelease release, Exception error, boolean manual) {
        boolean success;
        boolean manualResult;
        synchronized (this) {
            // Read under the lock because callers who joined after the check started may have set
            // the flag.
            manualResult = requestedManual;
        }
        try {
            JSONObject finished;
            if (error == null) {
                success = true;
                // With no release, or one not newer, the state goes idle. Only a manual check gets
                // a message: "no update published" when nothing is released, otherwise "already up
                // to date".
                finished = release == null || !release.isNewerThan(installedCode)
                    ? empty("idle", manualResult ? release == null ? "暂无已发布的安卓更新。" : "当前已是最新版本。" : null)
                    : available(release);
                // Idle results are cached too. They carry no versionCode, so the constructor won't
                // restore them as available.
                preferences.edit().putLong("checkedAt", System.currentTimeMillis()).putString("latest", finished.toString()).apply();
                if (release != null && release.isNewerThan(installedCode)) notifyRelease(release);
            } else {
                success = false;
                Log.w("EvneZaUpdates", "Update check failed", error);
                // Keeps the earlier fields (such as a release already found) and replaces only
                // phase and message. The message is cut to 300 characters including the prefix.
                finished = new JSONObject(state.toString()).put("phase", "error")
                    .put("message", ("更新检查失败：" + error.getMessage()).substring(0, Math.min(300, ("更新检查失败：" + error.getMessage()).length())));
            }
            finished.put("manualCheck", manualResult);
            publish(finished);
        } catch (Exception publication) {
            Log.e("EvneZaUpdates", "Update state could not be published", publication);
            success = false;
            publish(empty("error", "更新状态处理失败，请重新检查。"));
        }
        List<Consumer<Boolean>> ready;
        synchronized (this) {
            // Cleared with checking, so a manual flag from a caller that joined late is not left
            // for the next check.
            requestedManual = false;
            checking = false;
            ready = new ArrayList<>(completions);
            completions.clear();
        }
        // Callbacks run outside the lock; they get false for request failures and for publication
        // errors.
        for (Consumer<Boolean> callback : ready) callback.accept(success);
    }

    /**
     * versionCode and variant are stored so the constructor can restore this state and
     * downloadUrl() can validate it.
     */
    private JSONObject available(AppUpdateRelease release) throws Exception {
        return empty("available", null)
            .put("variant", BuildConfig.FLAVOR)
            .put("versionCode", release.versionCode)
            .put("availableVersion", release.versionName)
            .put("releaseName", release.title)
            .put("releaseNotes", release.notes)
            .put("releaseDate", release.publishedAt)
            .put("releaseUrl", release.releaseUrl)
            .put("downloadUrl", release.downloadUrl)
            .put("downloadSizeBytes", release.bytes)
            .put("sha256", release.sha256);
    }

    /**
     * Every state has the same display keys, with JSON null where there is no value. These states
     * have no versionCode or downloadUrl.
     */
    private JSONObject empty(String phase, String message) {
        try {
            return new JSONObject().put("phase", phase).put("currentVersion", version)
                .put("availableVersion", JSONObject.NULL).put("releaseName", JSONObject.NULL)
                .put("releaseNotes", JSONObject.NULL).put("releaseDate", JSONObject.NULL)
                .put("downloadSizeBytes", JSONObject.NULL).put("progress", JSONObject.NULL)
                .put("message", message == null ? JSONObject.NULL : message);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * Listeners are called one after another on the current thread. The copy-on-write set lets a
     * listener remove itself during the loop.
     */
    private void publish(JSONObject value) {
        state = value;
        for (Listener listener : listeners) listener.changed(value.toString());
    }

    /**
     * Reads one snapshot of the state. It requires a release newer than the installed build and a
     * URL under the repository's release-download path; getString throws if the URL key is
     * missing.
     */
    String downloadUrl() throws Exception {
        JSONObject value = state;
        if (value.optLong("versionCode", 0) <= installedCode) throw new IllegalStateException("没有可下载的安卓更新。");
        String url = value.getString("downloadUrl");
        if (!url.startsWith(AppUpdateRelease.REPOSITORY + "/releases/download/")) {
            throw new IllegalStateException("安卓下载地址无效。");
        }
        return url;
    }

    private void notifyRelease(AppUpdateRelease release) {
        // Notifies once per versionCode. notifiedCode is written only after posting, so if
        // notifications are off, a later check can still notify once they are on.
        if (preferences.getLong("notifiedCode", 0) == release.versionCode) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel again doesn't change the importance the user chose, so the
        // check below sees the user's setting.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "版本更新", NotificationManager.IMPORTANCE_DEFAULT));
        // Nothing is posted if notifications are off, the channel is muted, or on API 33+ the
        // notification permission isn't granted.
        if (!manager.areNotificationsEnabled()
            || manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE
            || (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)) return;
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(release.releaseUrl));
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent with this request code open the
        // newest release URL.
        PendingIntent target = PendingIntent.getActivity(context, NOTIFICATION, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("EvneZa 有新版本")
            .setContentText("v" + release.versionName + "，点击查看并下载")
            .setContentIntent(target).setAutoCancel(true).build());
        preferences.edit().putLong("notifiedCode", release.versionCode).apply();
    }
}
