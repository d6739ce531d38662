/*
 * Collects runtime events in memory, stores them in a rotating set of JSON-lines files, and builds
 * size-bounded text reports from them. The record method takes raw JSON, keeps and redacts only
 * allowed fields through filter and clean, and merges repeats into one pending entry with a count.
 * flush moves the pending entries into the newest segment file, adding an overflow marker when
 * entries were evicted, and rotates segments as they fill. report and export flush first, then
 * read the newest bytes back across segments. failure turns a throwable chain into a record that
 * record can accept.
 */
package com.evneza.app;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class RuntimeDiagnostics {
  /**
   * Segment 0 is the file being appended to; higher indices are older, and rotate discards index
   * 3.
   */
  static final int SEGMENTS = 4;
  static final int SEGMENT_BYTES = 1_000_000;
  static final int REPORT_BYTES = 500_000;
  /**
   * Caps on the in-memory map: the number of entries, and an estimated byte total in which each
   * entry counts its signature's UTF-8 length plus 160.
   */
  private static final int MAX_PENDING = 128;
  private static final int MAX_PENDING_BYTES = 256_000;
  /**
   * Only keys in these three sets survive filter, and only when the value has the matching JSON
   * type.
   */
  private static final Set<String> TEXT = new HashSet<>(Arrays.asList(
      "kind", "stage", "id", "command", "name", "message", "stack", "source", "level",
      "phase", "variant", "version", "browser", "model", "manufacturer",
      "system", "abi"));
  private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList(
      "line", "column", "elapsedMs", "delayMs", "pageMs", "pending", "heapBytes",
      "pssKb", "availableBytes", "versionCode", "sdk", "pid", "hostPid",
      "occurrences"));
  private static final Set<String> FLAGS = new HashSet<>(Arrays.asList(
      "visible", "connected", "success", "lowMemory"));
  private static final Pattern SECRET = Pattern.compile(
      "(?i)(authorization|api[_-]?key|access[_-]?token|refresh[_-]?token|" +
          "password|cookie|secret)([\\\"']?\\s*[:=]\\s*[\\\"']?)[^\\s,;\\\"']+");
  private static final Pattern BEARER = Pattern.compile(
      "(?i)\\bBearer\\s+[A-Za-z0-9._~+/-]+=*");
  private static final Pattern KEY = Pattern.compile(
      "\\bsk-[A-Za-z0-9_-]{8,}");
  private static final Pattern URL_DATA = Pattern.compile(
      "(https?://[^\\s?#]+)[?#][^\\s]*");
  private static final Pattern DATA = Pattern.compile(
      "(?:data:[^\\s]+|blob:[^\\s]+)");
  private final File directory;
  private final int segmentBytes;
  /**
   * Keyed by the filtered event's JSON text, so identical events share one entry; insertion order
   * makes the first key the oldest, and eviction removes it first.
   */
  private final LinkedHashMap<String, JSONObject> pending = new LinkedHashMap<>();
  private int pendingBytes;
  private long dropped;
  /**
   * Volatile because flush writes it outside the lock and report reads it.
   */
  private volatile String storageError = "";

  static Record event(String kind, String stage) {
    return new Record().with("kind", kind).with("stage", stage);
  }

  RuntimeDiagnostics(File directory) {
    this(directory, SEGMENT_BYTES);
  }

  RuntimeDiagnostics(File directory, int segmentBytes) {
    this.directory = directory;
    this.segmentBytes = segmentBytes;
  }

  /**
   * Truncates to max characters before redacting, so a secret cut at the boundary is only partly
   * matched. Bearer tokens are replaced before the key-value rule runs. Null gives an empty
   * string.
   */
  static String clean(String value, int max) {
    if (value == null) return "";
    String text = value.substring(0, Math.min(value.length(), max));
    text = BEARER.matcher(text).replaceAll("Bearer [redacted]");
    text = SECRET.matcher(text).replaceAll("$1$2[redacted]");
    text = KEY.matcher(text).replaceAll("[redacted]");
    text = URL_DATA.matcher(text).replaceAll("$1");
    return DATA.matcher(text).replaceAll("[resource]");
  }

  /**
   * Builds a new record instead of copying input: text is cleaned with limits of 8192 for stack,
   * 2048 for message and 512 otherwise; numbers are kept only when finite and not negative, so -1
   * or NaN is dropped; booleans pass unchanged.
   */
  static Record filter(JSONObject input) {
    Record output = new Record();
    for (String name : TEXT) {
      if (input.opt(name) instanceof String) {
        output.with(name, clean((String) input.opt(name),
            name.equals("stack") ? 8192 : name.equals("message") ? 2048 : 512));
      }
    }
    for (String name : NUMBERS) {
      if (input.opt(name) instanceof Number) {
        double number = ((Number) input.opt(name)).doubleValue();
        if (Double.isFinite(number) && number >= 0) {
          output.with(name, input.opt(name));
        }
      }
    }
    for (String name : FLAGS) {
      if (input.opt(name) instanceof Boolean) output.with(name, input.opt(name));
    }
    return output;
  }

  synchronized void record(JSONObject input) {
    Record event = filter(input);
    // Events whose filtered form has no kind are ignored.
    if (event.optString("kind").isEmpty()) return;
    // The signature is taken before firstAt, lastAt and count are added, so those fields never
    // make two otherwise equal events differ.
    String signature = event.toString();
    long now = System.currentTimeMillis();
    Record current = (Record) pending.get(signature);
    if (current != null) {
      current.with("count", current.optLong("count") + 1).with("lastAt", now);
      return;
    }
    // The extra 160 bytes estimate the timestamp and count fields added below.
    int size = signature.getBytes(StandardCharsets.UTF_8).length + 160;
    // Evicts the oldest entries until there is room; with 128 entries already pending, one is
    // removed. An entry larger than the byte cap empties the map and is still stored, because the
    // loop stops once the map is empty. Each eviction is counted in dropped.
    while (!pending.isEmpty() &&
        (pending.size() >= MAX_PENDING || pendingBytes + size > MAX_PENDING_BYTES)) {
      String removed = pending.keySet().iterator().next();
      pending.remove(removed);
      pendingBytes -= removed.getBytes(StandardCharsets.UTF_8).length + 160;
      dropped++;
    }
    event.with("firstAt", now).with("lastAt", now).with("count", 1);
    pending.put(signature, event);
    pendingBytes += size;
  }

  synchronized int pendingCount() {
    return pending.size();
  }

  /**
   * Pending entries are taken and cleared under the lock, and the file writing happens outside it,
   * so record does not wait on disk. Records taken but not yet written when an error occurs are
   * not put back.
   */
  void flush() {
    List<JSONObject> records;
    synchronized (this) {
      records = new ArrayList<>(pending.values());
      pending.clear();
      pendingBytes = 0;
      // All evictions since the last flush are reported as one extra record carrying their number.
      if (dropped > 0) {
        records.add(new Record().with("kind", "diagnostic-overflow")
            .with("count", dropped).with("lastAt", System.currentTimeMillis()));
        dropped = 0;
      }
    }
    if (records.isEmpty()) return;
    try {
      Files.createDirectories(directory.toPath());
      File active = segment(0);
      long size = active.length();
      OutputStream stream = null;
      try {
        for (JSONObject record : records) {
          byte[] line = (record + "\n").getBytes(StandardCharsets.UTF_8);
          // A single line longer than a segment could never fit, so it ends the flush with an
          // error instead of rotating.
          if (line.length > segmentBytes) {
            throw new IOException("Diagnostic record exceeds segment size");
          }
          // With the default 1,000,000-byte segments, at 999,900 bytes a 200-byte line closes the
          // stream, shifts segments up and starts a fresh segment 0; active still names index 0,
          // which no longer exists after the move, so the append stream creates it anew.
          if (size + line.length > segmentBytes) {
            if (stream != null) {
              stream.close();
              stream = null;
            }
            rotate();
            size = 0;
          }
          if (stream == null) {
            stream = new BufferedOutputStream(new FileOutputStream(active, true));
          }
          stream.write(line);
          size += line.length;
        }
      } finally {
        if (stream != null) stream.close();
      }
      // A successful flush clears any earlier failure message shown in reports.
      storageError = "";
    } catch (IOException | RuntimeException e) {
      // Kept here rather than thrown, which would also end the periodic flush schedule.
      storageError = clean(e.toString(), 512);
    }
  }

  private File segment(int index) {
    return new File(directory, "events-" + index + ".jsonl");
  }

  /**
   * Works from the highest index down so each file moves into a slot that was just freed; missing
   * segments are skipped.
   */
  private void rotate() throws IOException {
    Files.deleteIfExists(segment(SEGMENTS - 1).toPath());
    for (int index = SEGMENTS - 2; index >= 0; index--) {
      if (segment(index).isFile()) {
        Files.move(segment(index).toPath(), segment(index + 1).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Flushes first so pending events appear in the output. The budget is the smaller of maxBytes
   * and REPORT_BYTES, minus the header's UTF-8 size; when the header alone uses it up, no events
   * are included.
   */
  String report(JSONObject snapshot, int maxBytes) throws IOException {
    flush();
    String header = "EvneZa Android runtime diagnostics\n" +
        filter(snapshot) + "\n";
    if (!storageError.isEmpty()) {
      header += "Diagnostic storage failure: " + storageError + "\n";
    }
    header += "Recent events (oldest first; bounded tail):\n";
    int budget = Math.min(maxBytes, REPORT_BYTES) -
        header.getBytes(StandardCharsets.UTF_8).length;
    List<byte[]> parts = new ArrayList<>();
    // Newest segment first so the budget keeps the most recent tail.
    for (int index = 0; index < SEGMENTS && budget > 0; index++) {
      File file = segment(index);
      if (!file.isFile()) continue;
      try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
        // With 400,000 bytes left and segment 0 at 300,000, the whole file is read and 100,000
        // remain; a full segment 1 then gives only its last 100,000 bytes, read from offset
        // 900,000.
        int size = (int) Math.min(input.length(), budget);
        long offset = input.length() - size;
        byte[] data = new byte[size];
        input.seek(offset);
        input.readFully(data);
        if (offset > 0) {
          // Skip the partial first line of a truncated tail.
          int start = 0;
          // Cutting just after a newline also makes the kept bytes start on a UTF-8 character
          // boundary; if no newline is found, the whole chunk is dropped.
          while (start < data.length && data[start++] != '\n') { }
          data = Arrays.copyOfRange(data, start, data.length);
        }
        // Inserting at the front turns the newest-first reading order into oldest-first output.
        parts.add(0, data);
        // Subtracts the bytes read, including any skipped partial line.
        budget -= size;
      }
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(header.getBytes(StandardCharsets.UTF_8));
    for (byte[] part : parts) output.write(part);
    return output.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Writes to the same export/report.txt on each call, replacing its contents, and returns that
   * file.
   */
  File export(JSONObject snapshot) throws IOException {
    String report = report(snapshot, REPORT_BYTES);
    Files.createDirectories(directory.toPath());
    File output = new File(directory, "export");
    Files.createDirectories(output.toPath());
    File file = new File(output, "report.txt");
    Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Walks the cause chain, writing each throwable's cleaned description and at most 32 frames; the
   * identity set stops on a cycle and caps the walk at 8 throwables. The joined text is cleaned
   * again and cut to 8192 characters, while name and message come from the outermost error only.
   */
  static Record failure(String category, Throwable error) {
    StringWriter buffer = new StringWriter();
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    Throwable current = error;
    while (current != null && seen.size() < 8 && seen.add(current)) {
      buffer.append(clean(current.toString(), 1024)).append('\n');
      StackTraceElement[] frames = current.getStackTrace();
      for (int index = 0; index < Math.min(frames.length, 32); index++) {
        buffer.append("    at ").append(frames[index].toString()).append('\n');
      }
      current = current.getCause();
    }
    return new Record().with("kind", category)
        .with("name", error.getClass().getName())
        .with("message", clean(error.getMessage(), 2048))
        .with("stack", clean(buffer.toString(), 8192));
  }

  /**
   * JSONObject with a chainable put whose failures are rethrown as IllegalArgumentException, so
   * builder chains need no catch.
   */
  static final class Record extends JSONObject {
    Record with(String key, Object value) {
      try {
        super.put(key, value);
        return this;
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }
  }
}
