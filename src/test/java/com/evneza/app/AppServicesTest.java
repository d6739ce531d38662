package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** Jobs 11-13 through the started app. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    static final String API = "https://api.github.com/repos/example-owner/ExampleApp/releases";

    static {
        // The releases server is not reachable: https goes to the test's loopback server.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://127.0.0.1:" + Integer.getInteger("evneza.releases") + url.getFile()).openConnection();
            }
        });
    }

    private static List<StatusBarNotification> posted(String channel) {
        List<StatusBarNotification> found = new ArrayList<>();
        for (StatusBarNotification notification : RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (channel.equals(notification.getNotification().getChannelId())) found.add(notification);
        }
        return found;
    }

    private static String phase(StartedApp app) throws Exception {
        return app.invoke("appUpdateStatus").getJSONObject("result").getString("phase");
    }

    @Test
    public void newerReleaseIsAvailableNotifiedOnceAndOpened() throws Exception {
        boolean[] failing = new boolean[1];
        MockWebServer releases = new MockWebServer();
        releases.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (failing[0]) return new MockResponse().setResponseCode(503);
                try {
                    return new MockResponse().setBody(request.getPath().endsWith("/assets/7")
                            ? AppUpdateRulesTest.descriptor(12).toString()
                            : new JSONArray().put(AppUpdateRulesTest.release(1, "v0.2.17", "2026-12-01T00:00:00Z")).toString());
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            }
        });
        releases.start();
        System.setProperty("evneza.releases", String.valueOf(releases.getPort()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (StartedApp app = new StartedApp().ready()) {
            StartedApp.until(() -> posted("app-updates").size() == 1);
            assertEquals("available", phase(app));
            assertEquals("a".repeat(64), app.invoke("appUpdateStatus").getJSONObject("result").getString("sha256"));
            app.activity.getSystemService(NotificationManager.class).cancelAll();

            List<Object> page = new ArrayList<>();
            app.connect(page);
            app.invoke("checkAppUpdate");
            StartedApp.until(() -> page.size() == 2);
            assertEquals("checking", ((JSONObject) page.get(0)).getJSONObject("command").getJSONObject("payload").getJSONObject("state").getString("phase"));
            assertEquals("available", ((JSONObject) page.get(1)).getJSONObject("command").getJSONObject("payload").getJSONObject("state").getString("phase"));
            assertTrue(posted("app-updates").isEmpty());

            app.invoke("openAppUpdate");
            StartedApp.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
            assertEquals(AppUpdateRelease.REPOSITORY + "/releases/download/v0.2.17/evneza-0.2.17.apk",
                    shadowOf(app.activity).getNextStartedActivity().getDataString());

            failing[0] = true;
            app.invoke("checkAppUpdate");
            StartedApp.until(() -> {
                try {
                    return phase(app).equals("error");
                } catch (Exception error) {
                    throw new AssertionError(error);
                }
            });
        } finally {
            releases.shutdown();
        }
    }

    @Test
    public void diagnosticsAreReportedAndExportedAsAContentUri() throws Exception {
        try (StartedApp app = new StartedApp().ready()) {
            String report = app.invoke("diagnosticsReport").getString("result");
            assertTrue(report.contains("\"stage\":\"page-ready\""));
            assertTrue(report.contains("\"hostPid\""));
            String uri = app.invoke("exportDiagnostics").getString("result");
            assertEquals("content://com.evneza.app.diagnostics/diagnostics/report.txt", uri);
            StartedApp.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            try (InputStream shared = app.activity.getContentResolver().openInputStream(Uri.parse(uri))) {
                assertTrue(new String(shared.readAllBytes()).startsWith("EvneZa Android runtime diagnostics"));
            }
        }
    }

    @Test
    public void backgroundStatusFollowsTheSettingAndTheNotificationTheNetwork() throws Exception {
        try (StartedApp app = new StartedApp().ready()) {
            JSONObject status = app.invoke("setBackgroundRunEnabled", true).getJSONObject("result");
            assertTrue(status.getBoolean("enhancedEnabled"));
            assertFalse(status.getBoolean("overlayAllowed"));
            assertTrue(status.getString("description").contains("电池优化豁免"));
            StartedApp.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app.activity).getNextStartedActivity().getAction());
            assertFalse(app.invoke("setBackgroundRunEnabled", false).getJSONObject("result").getBoolean("enhancedEnabled"));

            app.controller.pause().stop();
            Notification ongoing = posted("background-run").get(0).getNotification();
            assertEquals("本地服务正在后台运行", ongoing.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(BackgroundRunSettings.OPEN, shadowOf(ongoing.contentIntent).getSavedIntent().getAction());

            Network network = ShadowNetwork.newInstance(7);
            ConnectivityManager.NetworkCallback callback = shadowOf(app.activity.getSystemService(ConnectivityManager.class))
                    .getNetworkCallbacks().iterator().next();
            callback.onAvailable(network);
            callback.onBlockedStatusChanged(network, true);
            assertEquals("联网受到系统限制，可在“后台运行”中查看设置",
                    posted("background-run").get(0).getNotification().extras.getString(Notification.EXTRA_TEXT));
            assertEquals("系统已限制本应用联网", app.invoke("backgroundRunStatus").getJSONObject("result").getString("network"));

            app.controller.start();
            assertTrue(posted("background-run").isEmpty());
        }
    }
}
