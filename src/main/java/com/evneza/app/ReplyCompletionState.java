/*
 * Turns a session's follow stream into ranges of sequence numbers that may hold finished assistant
 * replies, and turns fetched journal events into reply texts. discovered seeds a per-session
 * cursor. follow then takes a snapshot frame followed by contiguous event frames and returns zero
 * or more Window ranges, and the static replies method parses the events loaded for such a range.
 * Cursors live in one unsynchronized HashMap keyed by session id, which retain and forget prune,
 * so calls must not overlap.
 */
package com.evneza.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tracks per-session follow cursors and extracts completed assistant replies. */
final class ReplyCompletionState {
    /**
     * A finished reply: the seq and time of the turn/end event, plus the joined assistant text of
     * that turn.
     */
    static final class Reply {
        final long seq;
        final long time;
        final String text;

        Reply(long seq, long time, String text) {
            this.seq = seq;
            this.time = time;
            this.text = text;
        }
    }

    /**
     * Event range (after, through] to load for a session; completedAfter is the cursor position
     * the session had reached before the frame that produced this window.
     */
    static final class Window {
        final String sessionId;
        final long after;
        final long through;
        final long completedAfter;

        Window(String sessionId, long after, long through, long completedAfter) {
            this.sessionId = sessionId;
            this.after = after;
            this.through = through;
            this.completedAfter = completedAfter;
        }
    }

    /**
     * Per-session progress: seen is the last sequence number already handled (-1 before any),
     * start is the seq of the latest turn/start, hasCut says whether seen has been set, and ready
     * says a snapshot has arrived so event frames may be applied.
     */
    private static final class Cursor {
        long seen = -1;
        long start = -1;
        boolean hasCut;
        boolean ready;
    }

    private final Map<String, Cursor> cursors = new HashMap<>();

    /**
     * Seeds the cut only once, setting seen to committedEnd - 1. With committedEnd 20, a later
     * snapshot at cursor 25 yields a window through 25 with completedAfter 19. Later calls, or
     * calls after a snapshot, change nothing.
     */
    void discovered(String sessionId, long committedEnd) {
        Cursor cursor = cursors.computeIfAbsent(sessionId, key -> new Cursor());
        if (!cursor.hasCut) {
            cursor.seen = committedEnd - 1;
            cursor.hasCut = true;
        }
    }

    /**
     * Drops cursors for sessions not in the given set; sessions in the set that have no cursor are
     * not added.
     */
    void retain(Set<String> sessionIds) {
        cursors.keySet().retainAll(sessionIds);
    }

    void forget(String sessionId) {
        cursors.remove(sessionId);
    }

    /**
     * Applies one follow frame to the session's cursor, creating it if needed, and returns the
     * windows that frame makes ready. Throws JSONException for an unknown frame type, an event
     * before the first snapshot, or a sequence gap.
     */
    List<Window> follow(String sessionId, JSONObject frame) throws JSONException {
        Cursor cursor = cursors.computeIfAbsent(sessionId, key -> new Cursor());
        List<Window> windows = new ArrayList<>();
        switch (frame.getString("type")) {
            case "snapshot": {
                long end = frame.getLong("cursor");
                JSONObject values = frame.getJSONObject("projections").getJSONObject("values");
                // The newest outlined turn gives the start of the turn in progress, or -1 when
                // there is none; a later turn/start among the snapshot's records then overrides
                // it.
                JSONArray turns = values.optJSONArray("turnOutline");
                long start = turns != null && turns.length() > 0
                        ? turns.getJSONObject(turns.length() - 1).getLong("seq") : -1;
                JSONArray records = frame.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject event = records.getJSONObject(i).getJSONObject("event");
                    if (event.getString("type").equals("turn/start") && event.getLong("seq") >= start) {
                        start = event.getLong("seq");
                    }
                }
                // Emits only when a cut exists and the snapshot moved past it. The lower bound is
                // pulled back to just before the earliest known turn start so that whole turn is
                // reloaded: seen 10, old start 8 and new start 12 give after = min(10, 7, 11) = 7,
                // so the window is (7, end].
                if (cursor.hasCut && end > cursor.seen) {
                    long after = cursor.seen;
                    if (cursor.start >= 0) after = Math.min(after, cursor.start - 1);
                    if (start >= 0) after = Math.min(after, start - 1);
                    windows.add(new Window(sessionId, after, end, cursor.seen));
                }
                // The snapshot resets the cursor to its own position and turn start and marks it
                // ready for event frames.
                cursor.seen = end;
                cursor.start = start;
                cursor.hasCut = true;
                cursor.ready = true;
                break;
            }
            case "event": {
                if (!cursor.ready) throw new JSONException("Session event arrived before its follow snapshot");
                JSONObject event = frame.getJSONObject("event");
                long seq = event.getLong("seq");
                // Duplicates and replays at or below seen are ignored without touching the cursor.
                if (seq <= cursor.seen) break;
                // Events must be strictly contiguous: with seen 14 only seq 15 is accepted, and 16
                // throws.
                if (seq != cursor.seen + 1) throw new JSONException("Session follow journal has a sequence gap");
                switch (event.getString("type")) {
                    case "turn/start":
                        cursor.start = seq;
                        break;
                    // A completed turn yields the window from just before its turn/start through
                    // this turn/end. A turn/end with no known start, or any other reason kind,
                    // only advances seen. start is not cleared here.
                    case "turn/end":
                        if (cursor.start >= 0 &&
                                "completed".equals(event.getJSONObject("data").getJSONObject("reason").getString("kind"))) {
                            windows.add(new Window(sessionId, cursor.start - 1, seq, cursor.seen));
                        }
                        break;
                }
                cursor.seen = seq;
                break;
            }
            default: throw new JSONException("Unsupported Session follow frame");
        }
        return windows;
    }

    /**
     * Sorts the given list in place by seq, with a missing seq counting as 0, then walks it once
     * collecting text per turn. It emits a Reply at each completed turn/end whose turn number
     * matches the open turn/start and whose text is not blank.
     */
    static List<Reply> replies(List<JSONObject> events) throws JSONException {
        events.sort(Comparator.comparingLong(event -> event.optLong("seq")));
        List<Reply> replies = new ArrayList<>();
        StringBuilder pending = new StringBuilder();
        long turn = -1;
        for (JSONObject event : events) {
            switch (event.getString("type")) {
                case "turn/start":
                    turn = event.getJSONObject("data").getLong("turn");
                    // A new turn discards any text gathered before it.
                    pending.setLength(0);
                    break;
                case "assistant/message":
                    // Only appended assistant messages inside an open turn count; other surface
                    // ops and text outside a turn are skipped.
                    if (turn >= 0 && "append".equals(event.opt("surfaceOp"))) {
                        JSONArray content = event.getJSONObject("data").getJSONObject("message").getJSONArray("content");
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject part = content.getJSONObject(i);
                            if (part.getString("type").equals("text")) text.append(part.getString("text"));
                        }
                        if (text.length() > 0) {
                            // Separate messages in one turn are joined by a blank line, so "Hi"
                            // then "There" give "Hi\n\nThere"; a message with no text parts adds
                            // nothing.
                            if (pending.length() > 0) pending.append("\n\n");
                            pending.append(text);
                        }
                    }
                    break;
                case "turn/end":
                    JSONObject data = event.getJSONObject("data");
                    // A turn/end for a different turn number, or one that did not complete, drops
                    // the gathered text instead of emitting it.
                    if (turn == data.getLong("turn") &&
                            "completed".equals(data.getJSONObject("reason").getString("kind")) &&
                            !pending.toString().trim().isEmpty()) {
                        replies.add(new Reply(event.getLong("seq"), event.getLong("time"), pending.toString()));
                    }
                    pending.setLength(0);
                    // Text after a finished turn belongs to no turn until the next turn/start.
                    turn = -1;
                    break;
            }
        }
        return replies;
    }
}
