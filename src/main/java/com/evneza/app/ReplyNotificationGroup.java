/*
 * Keeps one summary notification in step with the posted reply notifications. reply tags each
 * reply builder with the shared group and a newest-first sort key. posted and refresh read the
 * active reply notifications (id 42 on the reply channel) and rebuild the summary, id 43, from the
 * newest one. They cancel the summary when no reply remains or alerts are off.
 */
package com.evneza.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Groups posted reply notifications and keeps their summary notification current. */
final class ReplyNotificationGroup {
    static final String KEY = "evneza.activity";
    private static final int SUMMARY = 43;

    /**
     * Zero-padding to 19 digits makes string order match numeric order, and subtracting from
     * Long.MAX_VALUE reverses it, so newer times sort first: time 1000 gives 9223372036854774807,
     * which sorts before 9223372036854774808 for time 999.
     */
    static String replySortKey(long time) {
        long newestFirst = Long.MAX_VALUE - time;
        return "0.reply." + String.format(Locale.ROOT, "%019d", newestFirst);
    }

    /**
     * GROUP_ALERT_CHILDREN lets the individual replies alert while the summary stays silent.
     */
    static Notification.Builder reply(Notification.Builder builder, long time) {
        return builder.setGroup(KEY)
                .setSortKey(replySortKey(time))
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
    }

    /**
     * Adds the notification just posted under its tag, so it is counted even if the system's
     * active list does not show it yet; an existing entry with the same tag is replaced.
     */
    static void posted(Context context, String tag, Notification notification) {
        Map<String, Notification> active = current(context);
        active.put(tag, notification);
        update(context, active.values());
    }

    static void refresh(Context context) {
        update(context, current(context).values());
    }

    static void clear(Context context) {
        context.getSystemService(NotificationManager.class).cancel(SUMMARY);
    }

    /**
     * Keyed by tag, so each tag contributes at most one entry.
     */
    private static Map<String, Notification> current(Context context) {
        Map<String, Notification> active = new HashMap<>();
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == 42 && ReplyNotifications.CHANNEL.equals(n.getNotification().getChannelId())) {
                active.put(n.getTag(), n.getNotification());
            }
        }
        return active;
    }

    private static void update(Context context, Collection<Notification> replies) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (replies.isEmpty() || !ReplyNotifications.enabled(context) || !nm.areNotificationsEnabled()) {
            nm.cancel(SUMMARY);
            return;
        }
        // The summary mirrors the reply with the largest when value: its title, text, tap intent
        // and large icon.
        Notification latest = Collections.max(replies, Comparator.comparingLong(notification -> notification.when));
        CharSequence title = latest.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = latest.extras.getCharSequence(Notification.EXTRA_TEXT);
        Notification.Builder builder = new Notification.Builder(context, ReplyNotifications.CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(latest.contentIntent)
                .setWhen(latest.when)
                .setShowWhen(true)
                .setGroup(KEY)
                .setGroupSummary(true)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true);
        Icon icon = latest.getLargeIcon();
        if (icon != null) builder.setLargeIcon(icon);
        // Without notification permission, notify throws SecurityException; that is logged and no
        // summary is posted.
        try {
            nm.notify(SUMMARY, builder.build());
        } catch (SecurityException ignored) {
            Log.w("EvneZaUnifiedHost", "Reply overview blocked by system notification permission");
        }
    }
}
