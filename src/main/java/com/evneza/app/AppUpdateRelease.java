/*
 * Turns GitHub release JSON and an update descriptor into a checked update record. newest scans
 * one page of releases, skipping drafts, prereleases and releases without this flavor's
 * descriptor, and keeps the latest by published date; each Candidate first confirms its release
 * page and descriptor URL belong to the fixed repository. read then checks the descriptor's
 * schema, platform, application id, flavor, versionCode, names and sha256 before building the
 * record from the named APK asset. The typed helpers throw on wrongly typed fields instead of
 * coercing them.
 */
package com.evneza.app;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateRelease {
    static final String REPOSITORY = "https://github.com/example-owner/ExampleApp";
    /**
     * Each flavor follows only releases carrying its own descriptor asset.
     */
    static final String DESCRIPTOR = "compat".equals(BuildConfig.FLAVOR)
            ? "android-update-compat.json" : "android-update.json";
    final long versionCode;
    final String versionName;
    final long bytes;
    final String title;
    final String notes;
    final String publishedAt;
    final String releaseUrl;
    final String downloadUrl;
    final String sha256;

    boolean isNewerThan(long current) { return versionCode > current; }

    AppUpdateRelease(long versionCode, String versionName, Candidate candidate, JSONObject apk,
            String sha256) throws Exception {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sha256 = sha256;
        bytes = integer(apk, "size");
        title = candidate.release.optString("name", versionName);
        notes = candidate.release.optString("body", "");
        publishedAt = text(candidate.release, "published_at");
        releaseUrl = text(candidate.release, "html_url");
        downloadUrl = assetUrl(candidate.release, apk);
    }

    static final class Candidate {
        final JSONObject release, descriptor;
        final Instant date;

        /**
         * Any failed check throws, and newest does not catch it, so one malformed release stops
         * the whole scan instead of being skipped.
         */
        Candidate(JSONObject release, JSONObject descriptor) throws Exception {
            this.release = release;
            this.descriptor = descriptor;
            date = Instant.parse(text(release, "published_at"));
            // Tags are percent-encoded, so tag "v 1" must appear as .../releases/tag/v%201.
            if (!text(release, "html_url").equals(REPOSITORY + "/releases/tag/"
                    + encoded(text(release, "tag_name")))) {
                throw new IOException("安卓发布页不属于 ExampleApp 仓库。");
            }
            assetUrl(release, descriptor);
        }
    }

    static Candidate newest(JSONArray releases, Candidate best) throws Exception {
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (flag(release, "draft") || flag(release, "prerelease")) continue;
            JSONObject descriptor = asset(release, DESCRIPTOR, false);
            if (descriptor == null) continue;
            Candidate candidate = new Candidate(release, descriptor);
            // A later date replaces best; the same date with the same id (one release seen again)
            // is kept, but two different ids at one instant throw because no single newest exists.
            if (best == null || candidate.date.isAfter(best.date)) best = candidate;
            else if (candidate.date.equals(best.date)
                    && integer(candidate.release, "id") != integer(best.release, "id")) {
                throw new IOException("多个安卓发布的时间相同，无法确定更新版本。");
            }
        }
        return best;
    }

    static AppUpdateRelease read(Candidate candidate, String descriptorJson, String applicationId)
            throws Exception {
        JSONObject description = new JSONObject(descriptorJson);
        if (integer(description, "schemaVersion") != 1
                || !text(description, "platform").equals("android")) {
            throw new IOException("不支持的安卓更新描述版本或平台。");
        }
        if (!text(description, "applicationId").equals(applicationId)) {
            throw new IOException("安卓更新包名与当前应用不一致。");
        }
        if (!text(description, "variant").equals(BuildConfig.FLAVOR)) {
            throw new IOException("安卓更新变体与当前应用不一致。");
        }
        long versionCode = integer(description, "versionCode");
        // Accepts 1 through 2,100,000,000; zero, negatives and larger values throw.
        if (versionCode <= 0 || versionCode > 2_100_000_000L) {
            throw new IOException("安卓更新 versionCode 无效。");
        }
        String versionName = text(description, "versionName");
        String apkName = text(description, "apkAsset");
        // versionName must be non-blank and at most 100 characters, and the APK asset name must
        // end in .apk.
        if (versionName.trim().isEmpty() || versionName.length() > 100 || !apkName.endsWith(".apk")) {
            throw new IOException("安卓更新版本或 APK 标识无效。");
        }
        // 64 lowercase hex characters, kept with the release so the package can be checked.
        String sha256 = text(description, "sha256");
        if (!sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("安卓更新 APK 校验和无效。");
        }
        // required is true, so a missing APK throws instead of returning null.
        JSONObject apk = asset(candidate.release, apkName, true);
        if (integer(apk, "size") <= 0) throw new IOException("安卓更新 APK 为空。");
        return new AppUpdateRelease(versionCode, versionName, candidate, apk, sha256);
    }

    /**
     * Exact name match; a second match or a match not in state uploaded throws, and null is
     * returned only for an absent asset that is not required.
     */
    private static JSONObject asset(JSONObject release, String name, boolean required)
            throws Exception {
        JSONArray assets = release.getJSONArray("assets");
        JSONObject found = null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (!name.equals(text(asset, "name"))) continue;
            if (found != null) throw new IOException("发布中存在重复资产：" + name);
            if (!"uploaded".equals(text(asset, "state"))) {
                throw new IOException("发布资产尚未上传完成：" + name);
            }
            found = asset;
        }
        if (required && found == null) throw new IOException("发布缺少指定的 APK：" + name);
        return found;
    }

    static String assetUrl(JSONObject release, JSONObject asset) throws Exception {
        String browser = text(asset, "browser_download_url");
        String expected = REPOSITORY + "/releases/download/" + encoded(text(release, "tag_name"))
                + "/" + encoded(text(asset, "name"));
        // Must equal the download path built from the encoded tag and asset name, e.g. tag v1.2
        // with app.apk gives REPOSITORY + /releases/download/v1.2/app.apk.
        if (!browser.equals(expected)) throw new IOException("更新资产地址与当前发布不一致。");
        return browser;
    }

    static String apiAssetUrl(JSONObject asset) throws Exception {
        long id = integer(asset, "id");
        String expected = "https://api.github.com/repos/example-owner/ExampleApp/releases/assets/" + id;
        // The id must be positive and the asset's url field must equal the API URL rebuilt from
        // it.
        if (id <= 0 || !text(asset, "url").equals(expected)) {
            throw new IOException("更新附件 API 地址与资产标识不一致。");
        }
        return expected;
    }

    private static String encoded(String value) throws Exception {
        // URLEncoder uses form encoding, turning a space into +; swapping in %20 gives path
        // encoding, so "a b" becomes a%20b, while a literal + is already %2B.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static boolean flag(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        // A string such as "true" throws IOException; a missing key already throws from get.
        if (value instanceof Boolean) return (Boolean) value;
        throw new IOException("更新字段不是布尔值：" + name);
    }

    static String text(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        // A JSON null is not a String and throws.
        if (value instanceof String) return (String) value;
        throw new IOException("更新字段不是文字：" + name);
    }

    static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Accepts any Number equal to its long value, so 3 and 3.0 give 3 while 3.5 throws.
            if (number == ((Number) value).longValue()) return ((Number) value).longValue();
        }
        throw new IOException("更新字段不是整数：" + name);
    }
}
