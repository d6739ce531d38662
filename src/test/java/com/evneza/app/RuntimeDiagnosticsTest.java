/*
 * Unit checks of RuntimeDiagnostics under the plain JUnit runner. They cover which event fields
 * survive filtering, how free text is redacted and clipped, how repeated events merge and how
 * event files rotate, and how a report keeps the newest whole lines under a byte budget. Each
 * store writes into its own temporary folder from the rule.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeDiagnosticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filterKeepsOnlyListedKeysOfTheirType() throws Exception {
        // Of seven entries only kind, line and visible survive. Each other entry is dropped,
        // either because its key is not listed or because it holds a value the filter rejects for
        // that key.
        JSONObject kept = RuntimeDiagnostics.filter(new JSONObject().put("kind", "page-error").put("line", 3)
                .put("pending", -1).put("pid", "12").put("visible", true)
                .put("unknown", "x").put("connected", "yes"));
        assertEquals(new JSONObject().put("kind", "page-error").put("line", 3).put("visible", true).toString(), kept.toString());
    }

    @Test
    public void cleanRedactsSecretsAndDropsUrlData() {
        assertEquals("sent Bearer [redacted] password=[redacted] key [redacted]",
                RuntimeDiagnostics.clean("sent Bearer abc.def password=hunter2 key sk-abcdefgh123", 512));
        assertEquals("at https://h/p and [resource]",
                RuntimeDiagnostics.clean("at https://h/p?token=x#f and data:image/png;base64,AAAA", 512));
        assertEquals("abc", RuntimeDiagnostics.clean("abcdef", 3));
    }

    @Test
    public void repeatsMergeAndFullSegmentsRotateOutTheOldest() throws Exception {
        // A 300-byte segment limit lets a few flushed events fill a segment, so the loop below
        // forces rotation.
        RuntimeDiagnostics store = new RuntimeDiagnostics(folder.getRoot(), 300);
        store.record(RuntimeDiagnostics.event("startup", "copying"));
        store.record(RuntimeDiagnostics.event("startup", "copying"));
        // Two identical events merge into one pending entry before anything is flushed.
        assertEquals(1, store.pendingCount());
        for (int index = 0; index < 12; index++) {
            store.record(RuntimeDiagnostics.event("event", "number-" + index));
            store.flush();
        }
        File[] segments = folder.getRoot().listFiles();
        // After twelve flushes only SEGMENTS files remain, and events-0.jsonl holds the newest.
        // The merged startup event, written first, has rotated out of every file and so also out
        // of the report.
        assertEquals(RuntimeDiagnostics.SEGMENTS, segments.length);
        String newest = new String(Files.readAllBytes(new File(folder.getRoot(), "events-0.jsonl").toPath()));
        assertTrue(newest.contains("number-11"));
        String report = store.report(new JSONObject(), RuntimeDiagnostics.REPORT_BYTES);
        assertFalse(report.contains("\"copying\""));
        // Report lines run from oldest to newest.
        assertTrue(report.indexOf("number-10") < report.indexOf("number-11"));
    }

    @Test
    public void reportKeepsTheNewestWholeLinesWithinItsBudget() throws Exception {
        RuntimeDiagnostics store = new RuntimeDiagnostics(folder.getRoot());
        for (int index = 0; index < 20; index++) {
            store.record(RuntimeDiagnostics.event("event", "number-" + index));
        }
        // A 400-byte budget over 20 events keeps number-19 and drops number-0. The closing quote
        // in the number-0 check keeps it from matching number-10 through number-19.
        String report = store.report(new JSONObject().put("model", "phone"), 400);
        assertTrue(report.startsWith("EvneZa Android runtime diagnostics\n{\"model\":\"phone\"}\n"));
        assertTrue(report.contains("number-19"));
        assertFalse(report.contains("number-0\""));
        // 15 is the length of the marker bounded tail):\n, so the tail starts right after it and
        // must open with a whole JSON line rather than a cut one.
        String tail = report.substring(report.indexOf("bounded tail):\n") + 15);
        assertTrue(tail.startsWith("{\"kind\""));
    }
}
