/*
 * Posts a message-style notification for each completed reply that HostReplyMonitor reports while
 * the app is not visible. The constructor registers the channel and starts the monitor, whose
 * completed callback runs show. show checks the suppression conditions and loads and downsamples
 * the avatar. It then hands building and posting to the main thread, where the conditions are
 * checked again and ReplyNotificationGroup updates the summary. The static methods read and change
 * the persisted on/off switch, and close stops both pending posts and the monitor.
 */
package com.evneza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Posts notifications for completed host replies while the app is in the background. */
final class ReplyNotifications implements AutoCloseable {
    static final String CHANNEL = "reply-completed";
    private static final String PREFERENCES = "reply-notifications";

    private final EvneZaApplication app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HostReplyMonitor monitor;
    /**
     * Volatile so that a value set by close is seen by show and by posted tasks, which may run on
     * other threads.
     */
    private volatile boolean closed;

    ReplyNotifications(EvneZaApplication app, URL endpoint, String setCookie, Consumer<String> diagnostic) throws Exception {
        this.app = app;
        ensureChannel(app);
        // monitor is assigned before start is called, so a completed callback that reaches show
        // can already use monitor.avatar.
        monitor = new HostReplyMonitor(endpoint, setCookie, new HostReplyMonitor.Receiver() {
            @Override public void completed(String sessionId, String title, String avatarUrl, ReplyCompletionState.Reply reply) {
                show(sessionId, title, avatarUrl, reply, diagnostic);
            }
        }, diagnostic);
        monitor.start();
    }

    /**
     * Called before any channel lookup or post. Creating an existing channel again keeps the
     * importance the user has chosen.
     */
    static void ensureChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "回复完成", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("后台回复完成时显示角色头像与回复内容");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Alerts are on unless the user turned them off; a missing preference reads as true.
     */
    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    /**
     * Returns JSON with enabled (the app switch) and allowed (system notifications on and this
     * channel not set to IMPORTANCE_NONE). The channel is ensured first so getNotificationChannel
     * finds it.
     */
    static String status(Context context) throws Exception {
        ensureChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return new JSONObject()
                .put("enabled", enabled(context))
                .put("allowed", manager.areNotificationsEnabled()
                        && manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE)
                .toString();
    }

    /**
     * Stores the switch with apply, which updates the in-memory value at once, so enabled sees it
     * immediately. Turning alerts off also cancels every showing reply notification and the
     * summary; turning them on posts nothing.
     */
    static String setEnabled(Context context, boolean enabled) throws Exception {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        if (!enabled) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getId() == 42 && CHANNEL.equals(active.getNotification().getChannelId())) {
                    manager.cancel(active.getTag(), active.getId());
                }
            }
            ReplyNotificationGroup.clear(context);
        }
        return status(context);
    }

    private void show(String sessionId, String title, String avatarUrl, ReplyCompletionState.Reply reply, Consumer<String> diagnostic) {
        // The diagnostic names the first failing condition, checked in the order closed, visible,
        // disabled.
        if (closed || app.visible() || !enabled(app)) {
            diagnostic.accept("Reply alert suppressed: " + (closed ? "observer closed" : app.visible() ? "app visible" : "alerts disabled"));
            return;
        }
        // The avatar is fetched and decoded here, before the main-thread post; any failure or
        // undecodable data falls back to the app icon.
        Bitmap avatar = null;
        if (!avatarUrl.isEmpty()) {
            try {
                byte[] bytes = monitor.avatar(avatarUrl);
                // The first pass reads only the image bounds. The sample size then doubles until
                // the longest side divided by it is at most 384, so a 1500 px avatar steps 1500,
                // 750, 375 and decodes at sample size 4. If the bounds cannot be read, outWidth
                // stays negative and the loop does not run.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 384) options.inSampleSize *= 2;
                avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (avatar == null) diagnostic.accept("Reply avatar could not be decoded");
            } catch (Exception unavailable) {
                diagnostic.accept("Reply avatar could not be loaded");
            }
        }
        final Bitmap icon = avatar != null ? avatar : BitmapFactory.decodeResource(app.getResources(), R.drawable.evneza_app_icon);
        // Building and posting run on the main thread; close removes tasks that have not run yet.
        main.post(() -> {
            // Checked again because the app may have become visible, been closed, or had alerts
            // disabled while the avatar loaded.
            if (closed || app.visible() || !enabled(app)) {
                diagnostic.accept("Reply alert suppressed before delivery");
                return;
            }
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) {
                diagnostic.accept("Reply alert blocked by system notification settings");
                return;
            }
            // Tapping brings the existing MainActivity forward instead of stacking a new one. Both
            // intents are immutable and each uses one fixed request code, so every reply shares
            // the same two PendingIntents.
            PendingIntent open = PendingIntent.getActivity(
                    app,
                    4,
                    new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Swiping the reply away runs ReplyNotificationDismissReceiver, which rebuilds the
            // summary.
            PendingIntent dismiss = PendingIntent.getBroadcast(
                    app,
                    0,
                    new Intent(app, ReplyNotificationDismissReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.MessagingStyle style;
            // Person-based MessagingStyle needs API 28; older versions use the plain-name
            // constructor with the title as sender.
            if (Build.VERSION.SDK_INT >= 28) {
                Person sender = new Person.Builder()
                        .setName(title.isEmpty() ? "EvneZa" : title)
                        .setKey(sessionId)
                        .setBot(true)
                        .setIcon(Icon.createWithBitmap(icon))
                        .build();
                Person you = new Person.Builder().setName("你").build();
                style = new Notification.MessagingStyle(you).addMessage(reply.text, reply.time, sender);
            } else {
                style = new Notification.MessagingStyle("你").addMessage(reply.text, reply.time, title);
            }
            Notification notification = ReplyNotificationGroup.reply(
                            new Notification.Builder(app, CHANNEL)
                                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                                    .setLargeIcon(icon)
                                    .setContentTitle(title)
                                    .setContentText(reply.text)
                                    .setStyle(style)
                                    .setCategory(Notification.CATEGORY_MESSAGE)
                                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                                    .setDeleteIntent(dismiss)
                                    .setWhen(reply.time),
                            reply.time)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            try {
                // The tag is per session and the id is fixed at 42, so a newer reply from the same
                // session replaces the older one. ReplyNotificationGroup and setEnabled find
                // replies by this id and channel.
                String tag = "reply:" + sessionId;
                manager.notify(tag, 42, notification);
                ReplyNotificationGroup.posted(app, tag, notification);
                diagnostic.accept("Reply alert posted");
            } catch (SecurityException blocked) {
                diagnostic.accept("Reply notification permission unavailable");
            }
        });
    }

    /**
     * Sets closed first so show calls still in flight skip posting at their next check, then drops
     * queued posts and stops the monitor.
     */
    @Override public void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        monitor.close();
    }
}
