/*
 * Finds the newest update by walking the GitHub releases API page by page through a replaceable
 * Transport, carrying the best candidate across pages via AppUpdateRelease.newest. Once a page
 * reports no next page, it fetches the chosen release's descriptor asset and returns it as parsed
 * and checked by AppUpdateRelease.read. HttpTransport performs each request with timeouts and a
 * size cap, and uses the Link header to tell whether another page follows.
 */
package com.evneza.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

final class AppUpdateClient {
    static final String ENDPOINT = "https://api.github.com/repos/example-owner/ExampleApp/releases";

    interface Transport {
        Reply get(String url, int maxBytes, String accept) throws Exception;
    }

    static final class Reply {
        final String body;
        final boolean next;

        Reply(String body, boolean next) { this.body = body; this.next = next; }
    }

    private final Transport transport;

    AppUpdateClient(Transport transport) { this.transport = transport; }

    AppUpdateRelease latest(String applicationId) throws Exception {
        AppUpdateRelease.Candidate best = null;
        // At most 20 pages of 100 releases; if the 20th page still has a next page the loop ends
        // and an IOException is thrown.
        for (int page = 1; page <= 20; page++) {
            Reply reply = transport.get(ENDPOINT + "?per_page=100&page=" + page,
                    2 * 1024 * 1024, "application/vnd.github+json");
            best = AppUpdateRelease.newest(new JSONArray(reply.body), best);
            if (!reply.next) {
                // null when no page held a published release with this flavor's descriptor.
                if (best == null) return null;
                String apiUrl = AppUpdateRelease.apiAssetUrl(best.descriptor);
                // Asking the API asset URL for octet-stream returns the file content itself,
                // capped at 64 KB.
                Reply descriptor = transport.get(apiUrl, 64 * 1024, "application/octet-stream");
                return AppUpdateRelease.read(best, descriptor.body, applicationId);
            }
        }
        throw new IOException("更新发布列表超过检查范围，请稍后重试。");
    }

    static final class HttpTransport implements Transport {
        @Override public Reply get(String address, int limit, String accept) throws Exception {
            // Lets an interrupted check stop before its next request.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("更新检查已取消。");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            connection.setRequestProperty("User-Agent", "ExampleApp-Android-Update-Check");
            try {
                int status = connection.getResponseCode();
                if (status != 200) throw new IOException("更新检查 HTTP " + status);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] bytes = new byte[8192];
                    int read;
                    while ((read = input.read(bytes)) != -1) {
                        // Checked before each chunk is kept, so an oversized body fails rather
                        // than being truncated.
                        if (buffer.size() + read > limit) throw new IOException("更新响应超过允许大小。");
                        buffer.write(bytes, 0, read);
                    }
                }
                // next is true only when the Link header names a rel="next" page.
                String link = connection.getHeaderField("Link");
                return new Reply(new String(buffer.toByteArray(), StandardCharsets.UTF_8),
                        link != null && link.contains("rel=\"next\""));
            } finally {
                connection.disconnect();
            }
        }
    }
}
