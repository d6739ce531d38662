/*
 * Drives reply notifications end to end against a started app. The test writes an avatar into the
 * runtime media folder and waits until the diagnostics report shows the reply observer connected.
 * It then sends chat prompts to the host's HTTP endpoint with the page's session cookie. A prompt
 * while the activity is visible must only record a suppression. After the activity is paused and
 * stopped, a prompt must post into the reply channel, and turning alerts off through the page
 * bridge must remove what was posted.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10 through the started app and the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReplyNotificationsTest {
    /** The chat input that the host's web client would send. */
    private static JSONObject prompt(StartedApp app, JSONObject args) throws Exception {
        // Posts one client-request envelope, shaped as the host's web client sends it, and unwraps
        // result.value from the reply. The cookie comes from the engine's jar for the page URL, so
        // the call carries whatever session cookie the page load left there.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.url() + "api/session/prompt").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", GeckoEnvironment.get(app.activity).runtime.cookies().get(app.url()));
        connection.getOutputStream().write(new JSONObject().put("type", "client-request").put("rpcId", "1")
                .put("method", "session/prompt").put("payload", new JSONObject().put("args", args))
                .toString().getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection.getInputStream throws IOException on an HTTP error status, so a
        // refused prompt fails the test here instead of returning a body.
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(body).getJSONObject("result").getJSONObject("value");
    }

    private static StatusBarNotification[] posted(StartedApp app) {
        // Keeps only notifications in ReplyNotifications.CHANNEL, so other notifications do not
        // change the lengths asserted below.
        return Arrays.stream(app.activity.getSystemService(NotificationManager.class).getActiveNotifications())
                .filter(posted -> ReplyNotifications.CHANNEL.equals(posted.getNotification().getChannelId()))
                .toArray(StatusBarNotification[]::new);
    }

    private static boolean reported(StartedApp app, String event) {
        // Requests a report with an empty device section and the standard byte budget, delivered
        // through a callback. until idles the main looper between checks, so the wait also covers
        // a report handed back through that looper.
        CompletableFuture<String> text = new CompletableFuture<>();
        ((EvneZaApplication) app.activity.getApplication()).diagnostics().report(new JSONObject(), RuntimeDiagnostics.REPORT_BYTES, text::complete);
        try {
            StartedApp.until(text::isDone);
            // A substring check over the bounded tail: the event matches if it was recorded at any
            // earlier point still in the tail, not just since the last call.
            return text.get().contains(event);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void replyCompletedWhileHiddenIsPostedAndAlertsOffRemoveIt() throws Exception {
        try (StartedApp app = new StartedApp()) {
            app.ready();
            File avatar = new File(app.activity.getFilesDir(), "runtime/media/avatar.png");
            try (FileOutputStream output = new FileOutputStream(avatar)) {
                // An 8 by 8 PNG, so the notification's large icon can be identified by its width
                // below.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            // The first prompt is sent only after the observer is connected, so its reply is
            // observed while the activity is still visible.
            StartedApp.until(() -> reported(app, "Reply observer connected"));
            prompt(app, new JSONObject().put("text", "你好").put("characterName", "小鲸").put("characterAvatar", "avatar.png"));
            StartedApp.until(() -> reported(app, "Reply alert suppressed: app visible"));
            assertEquals(0, posted(app).length);

            // Pausing and stopping hides the activity without destroying it, so the app and host
            // stay up for the second prompt.
            app.controller.pause().stop();
            String sessionId = prompt(app, new JSONObject().put("text", "晚安").put("characterName", "小鲸")
                    .put("characterAvatar", "avatar.png")).getString("sessionId");
            // Two notifications appear in the channel. The reply is picked out by id 42 because
            // the test does not rely on the order of getActiveNotifications.
            StartedApp.until(() -> posted(app).length == 2);
            StatusBarNotification reply = posted(app)[0].getId() == 42 ? posted(app)[0] : posted(app)[1];
            assertEquals("reply:" + sessionId, reply.getTag());
            Notification notification = reply.getNotification();
            assertEquals("小鲸", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The expected reply reverses the prompt: 晚安 comes back as 安晚 after the 回复： prefix.
            assertEquals("回复：安晚", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app.activity)).getBitmap();
            assertEquals(8, icon.getWidth());

            // Switching alerts off through the page bridge returns the new status and must also
            // clear notifications that are already posted, not only stop future ones.
            JSONObject status = (JSONObject) app.activity.invoke("setReplyNotificationsEnabled", new JSONArray().put(false));
            assertEquals(false, status.getBoolean("enabled"));
            assertEquals(0, posted(app).length);
        }
    }
}
