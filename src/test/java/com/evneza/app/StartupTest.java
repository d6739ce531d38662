/*
 * Checks MainActivity's startup through StartedApp. The startup screen and update job must exist
 * right after setup, and a first launch must show every install step before loading the host's
 * page on a loopback port. A second launch must skip the copy, and a host that exits early must
 * show its exit code. A stale auth cookie must be replaced, and the archive copy must reject a
 * wrong size or checksum. Each test runs in a fresh Robolectric application, so
 * laterLaunchSkipsTheCopy does its first launch inside the same test.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void launchBuildsTheStartupScreenAndSchedulesTheUpdateJob() throws Exception {
        try (StartedApp app = new StartedApp()) {
            assertNotNull(app.activity.findViewById(R.id.browser_surface));
            assertNotNull(app.activity.findViewById(R.id.runtime_startup_progress));
            // labels.get(0) is the text the label had right after onCreate.
            assertEquals(app.activity.getString(R.string.runtime_starting), app.labels.get(0));
            ViewGroup screen = (ViewGroup) app.activity.findViewById(R.id.runtime_startup_label).getParent();
            assertTrue(screen.getChildAt(0) instanceof StartupMascotView && screen.getChildAt(0).isShown());
            // getPendingJob returns null when no job with id 42 is scheduled, so this proves the
            // launch scheduled it.
            assertNotNull(app.activity.getSystemService(JobScheduler.class).getPendingJob(42));
            app.ready();
        }
    }

    @Test
    public void firstLaunchInstallsStartsTheHostAndLoadsItsPage() throws Exception {
        try (StartedApp app = new StartedApp()) {
            app.ready();
            // The full first-launch sequence is two resources, each prepared then unpacked, an
            // environment check, the start, then the page load. The watcher skips repeated texts,
            // so each step appears once.
            assertEquals(Arrays.asList(
                    app.activity.getString(R.string.runtime_starting),
                    app.activity.getString(R.string.first_runtime_installation),
                    "准备本地资源（1/2）", "解压本地资源（1/2）",
                    "准备本地资源（2/2）", "解压本地资源（2/2）",
                    "检查运行环境", "正在启动…",
                    app.activity.getString(R.string.runtime_page_loading)), app.labels);
            assertTrue(app.url().matches("http://127\\.0\\.0\\.1:\\d+/"));
            assertTrue(app.activity.sameHost(app.url() + "chat"));
        }
    }

    @Test
    public void laterLaunchSkipsTheCopy() throws Exception {
        // The first start installs. The app's files persist within this test, so the second start
        // goes straight from its first label to the environment check.
        new StartedApp().ready().close();
        try (StartedApp again = new StartedApp()) {
            again.ready();
            assertEquals("检查运行环境", again.labels.get(1));
            assertFalse(again.labels.contains("准备本地资源（1/2）"));
        }
    }

    @Test
    public void hostThatExitsBeforeItsReadyLineShowsAFailure() throws Exception {
        // The loader script prints one line and exits with code 3 without ever becoming ready.
        // label() is polled instead of calling ready(), which would wait for the label to leave
        // the layout.
        try (StartedApp app = new StartedApp(new Intent(), "#!/bin/sh\necho booting\nexit 3\n")) {
            StartedApp.until(() -> app.label().contains("退出码 3"));
            assertTrue(app.label().contains("本地服务在就绪前退出"));
        }
    }

    @Test
    public void staleSessionCookieIsExpiredBeforeThePageLoads() throws Exception {
        GeckoRuntime runtime = GeckoEnvironment.get(RuntimeEnvironment.getApplication()).runtime;
        String stale = "dsh-auth-" + "s".repeat(43);
        runtime.cookies().set("http://127.0.0.1/", stale + "=old; Path=/");
        try (StartedApp app = new StartedApp()) {
            app.ready();
            String cookies = runtime.cookies().get(app.url());
            assertFalse(cookies.contains(stale));
            // The regex covers the whole header and [^;]+ cannot span a separator, so any second
            // cookie pair fails the match.
            assertTrue(cookies.matches("dsh-auth-[A-Za-z0-9_-]{43}=[^;]+"));
        }
    }

    @Test
    public void archiveOfAnotherSizeOrChecksumFailsTheCopy() throws Exception {
        byte[] archive = "archive".getBytes();
        // Size and digest are computed from the bytes themselves, so the first copy succeeds and
        // each later call changes a single input.
        String sha256 = RuntimeInstaller.hex(MessageDigest.getInstance("SHA-256").digest(archive));
        RuntimeArchiveCopy.copy(new ByteArrayInputStream(archive), new ByteArrayOutputStream(), archive.length, sha256, copied -> { });
        assertThrows(IOException.class, () -> RuntimeArchiveCopy.copy(new ByteArrayInputStream(archive),
                new ByteArrayOutputStream(), archive.length + 1, sha256, copied -> { }));
        assertThrows(IOException.class, () -> RuntimeArchiveCopy.copy(new ByteArrayInputStream(archive),
                new ByteArrayOutputStream(), archive.length - 1, sha256, copied -> { }));
        // Replacing every occurrence of the first hex digit with a different digit always yields
        // another digest, whatever that digit is.
        assertThrows(IOException.class, () -> RuntimeArchiveCopy.copy(new ByteArrayInputStream(archive),
                new ByteArrayOutputStream(), archive.length, sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'), copied -> { }));
    }
}
