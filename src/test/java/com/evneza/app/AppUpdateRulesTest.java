/*
 * Checks the rules AppUpdateRelease and AppUpdateClient apply to GitHub release listings. The
 * static builders produce a valid release with a descriptor asset (id 7) and an APK asset (id 8),
 * and each test then alters one field. Drafts and prereleases are skipped, addresses outside
 * AppUpdateRelease.REPOSITORY are refused, and two different releases with the same publish time
 * are refused. The client must read every listing page before it fetches the descriptor of the
 * newest release.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppUpdateRulesTest {
    private static final String ASSETS = "https://api.github.com/repos/example-owner/ExampleApp/releases/assets/";

    /**
     * The download URL is built under the repository for the given tag, so it passes the address
     * check unless a test overwrites it.
     */
    static JSONObject asset(long id, String tag, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("state", "uploaded").put("size", 1234)
                .put("url", ASSETS + id)
                .put("browser_download_url", AppUpdateRelease.REPOSITORY + "/releases/download/" + tag + "/" + name);
    }

    /**
     * A published, non-draft release whose first asset is the descriptor; tests reach it by index
     * 0 and change flags with put.
     */
    static JSONObject release(long id, String tag, String published) throws Exception {
        return new JSONObject().put("id", id).put("tag_name", tag).put("name", tag).put("body", "notes")
                .put("draft", false).put("prerelease", false).put("published_at", published)
                .put("html_url", AppUpdateRelease.REPOSITORY + "/releases/tag/" + tag)
                .put("assets", new JSONArray().put(asset(7, tag, AppUpdateRelease.DESCRIPTOR))
                        .put(asset(8, tag, "evneza-0.2.17.apk")));
    }

    /**
     * The descriptor body the client reads from asset 7; only versionCode varies, and the checksum
     * is 64 hex characters of one letter.
     */
    static JSONObject descriptor(long versionCode) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("platform", "android")
                .put("applicationId", "com.evneza.app").put("variant", "compat")
                .put("versionCode", versionCode).put("versionName", "0.2.17")
                .put("apkAsset", "evneza-0.2.17.apk").put("sha256", "a".repeat(64));
    }

    private static AppUpdateRelease.Candidate newest(JSONObject... releases) throws Exception {
        return AppUpdateRelease.newest(new JSONArray(List.of(releases)), null);
    }

    @Test
    public void draftsAndPrereleasesAreSkipped() throws Exception {
        // Release 3 is the oldest, yet it wins because the only later ones are a draft and a
        // prerelease.
        AppUpdateRelease.Candidate best = newest(
                release(1, "v1", "2026-01-01T00:00:00Z").put("draft", true),
                release(2, "v2", "2026-02-01T00:00:00Z").put("prerelease", true),
                release(3, "v0", "2025-12-01T00:00:00Z"));
        assertEquals(3, best.release.getLong("id"));
        // When every release is skipped, the result is null, not an exception.
        assertNull(newest(release(1, "v1", "2026-01-01T00:00:00Z").put("draft", true)));
    }

    @Test
    public void foreignAddressesAreRefused() throws Exception {
        assertThrows(IOException.class, () -> newest(release(1, "v1", "2026-01-01T00:00:00Z")
                .put("html_url", "https://github.com/someone/else/releases/tag/v1")));
        JSONObject release = release(1, "v1", "2026-01-01T00:00:00Z");
        release.getJSONArray("assets").getJSONObject(0).put("browser_download_url", "https://example.org/update.json");
        assertThrows(IOException.class, () -> newest(release));
        // An asset named id 7 whose API url ends in 8 does not match its own id.
        JSONObject asset = asset(7, "v1", "x").put("url", ASSETS + "8");
        assertThrows(IOException.class, () -> AppUpdateRelease.apiAssetUrl(asset));
    }

    @Test
    public void twoReleasesOfOneDateAreRefusedButOneSeenTwiceIsNot() throws Exception {
        // Same publish instant but different ids gives no single newest release, so the call
        // fails; the same id listed twice counts as one release.
        assertThrows(IOException.class, () -> newest(release(1, "v1", "2026-01-01T00:00:00Z"),
                release(2, "v2", "2026-01-01T00:00:00Z")));
        assertEquals(1, newest(release(1, "v1", "2026-01-01T00:00:00Z"),
                release(1, "v1", "2026-01-01T00:00:00Z")).release.getLong("id"));
    }

    @Test
    public void everyPageIsScannedBeforeTheDescriptorIsRead() throws Exception {
        List<String> requested = new ArrayList<>();
        // The reply flag is true only for page 1, and the expected request list shows the client
        // then asks for page 2 and stops.
        AppUpdateClient client = new AppUpdateClient((url, limit, accept) -> {
            requested.add(url);
            if (url.equals(ASSETS + 7)) return new AppUpdateClient.Reply(descriptor(12).toString(), false);
            JSONObject release = url.endsWith("page=1") ? release(1, "v1", "2026-01-01T00:00:00Z")
                    : release(2, "v2", "2026-03-01T00:00:00Z");
            return new AppUpdateClient.Reply(new JSONArray().put(release).toString(), url.endsWith("page=1"));
        });
        AppUpdateRelease latest = client.latest("com.evneza.app");
        assertEquals(12, latest.versionCode);
        // The title comes from v2 because its March date beats page 1's January release.
        assertEquals("v2", latest.title);
        // The descriptor request comes last, after both pages, so the newest release was chosen
        // only once all pages were seen.
        assertEquals(List.of(AppUpdateClient.ENDPOINT + "?per_page=100&page=1",
                AppUpdateClient.ENDPOINT + "?per_page=100&page=2", ASSETS + 7), requested);
    }
}
