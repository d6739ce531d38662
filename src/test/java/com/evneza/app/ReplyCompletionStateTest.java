/*
 * Tests ReplyCompletionState, which tracks each session's turns from a snapshot and the live
 * events after it and returns the Window of events a completed turn spans. Its static replies
 * method takes a list of events and extracts the reply text of completed turns. The event builders
 * here are shared with HostReplyMonitorTest.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ReplyCompletionStateTest {
    /**
     * Time is always 1000 + seq, so the reply from seq 9 below has time 1009.
     */
    static JSONObject event(long seq, String type, JSONObject data) throws JSONException {
        return new JSONObject().put("seq", seq).put("time", 1000 + seq).put("type", type).put("data", data);
    }

    static JSONObject start(long seq, long turn) throws JSONException {
        return event(seq, "turn/start", new JSONObject().put("turn", turn));
    }

    static JSONObject text(long seq, String text) throws JSONException {
        return event(seq, "assistant/message", new JSONObject().put("message", new JSONObject().put("content",
                new JSONArray().put(new JSONObject().put("type", "text").put("text", text))))).put("surfaceOp", "append");
    }

    static JSONObject end(long seq, long turn, String reason) throws JSONException {
        return event(seq, "turn/end", new JSONObject().put("turn", turn).put("reason", new JSONObject().put("kind", reason)));
    }

    /**
     * A snapshot has a cursor, no records, and a turnOutline listing the given turn-start seqs.
     */
    static JSONObject snapshot(long cursor, long... turnStarts) throws JSONException {
        JSONArray outline = new JSONArray();
        for (long seq : turnStarts) outline.put(new JSONObject().put("seq", seq));
        return new JSONObject().put("type", "snapshot").put("cursor", cursor).put("records", new JSONArray())
                .put("projections", new JSONObject().put("values", new JSONObject().put("turnOutline", outline)));
    }

    static JSONObject follow(JSONObject event) throws JSONException {
        return new JSONObject().put("type", "event").put("event", event);
    }

    @Test
    public void snapshotPastTheCutReopensTheWholeTurn() throws Exception {
        ReplyCompletionState state = new ReplyCompletionState();
        // A session with nothing discovered gets no windows from its snapshot.
        assertTrue(state.follow("fresh", snapshot(9, 7)).isEmpty());
        state.discovered("s", 11);
        state.discovered("s", 14);
        // Turn starts are 7 and 11, and the discoveries at 11 and 14 both fall in the turn
        // starting at 11. The window therefore opens at 10 (just before 11) and runs to the cursor
        // 20. The same snapshot again gives nothing, since the turn was already reopened.
        List<ReplyCompletionState.Window> windows = state.follow("s", snapshot(20, 7, 11));
        assertEquals(1, windows.size());
        assertEquals(10, windows.get(0).after);
        assertEquals(20, windows.get(0).through);
        assertEquals(10, windows.get(0).completedAfter);
        assertTrue(state.follow("s", snapshot(20, 11)).isEmpty());
    }

    @Test
    public void eventsFollowTheSnapshotInStrictOrder() throws Exception {
        ReplyCompletionState state = new ReplyCompletionState();
        // A live event before any snapshot is an error.
        assertThrows(JSONException.class, () -> state.follow("s", follow(start(1, 1))));
        state.follow("s", snapshot(3));
        // After a snapshot with cursor 3, events are accepted from seq 3 on, one seq at a time.
        assertTrue(state.follow("s", follow(start(3, 1))).isEmpty());
        assertTrue(state.follow("s", follow(start(4, 2))).isEmpty());
        assertTrue(state.follow("s", follow(end(5, 2, "cancelled"))).isEmpty());
        assertTrue(state.follow("s", follow(start(6, 3))).isEmpty());
        // The cancelled turn 2 yields nothing. Turn 3 starts at 6 and completes at 7, giving a
        // window after 5 through 7, with completedAfter 6.
        List<ReplyCompletionState.Window> windows = state.follow("s", follow(end(7, 3, "completed")));
        assertEquals(5, windows.get(0).after);
        assertEquals(7, windows.get(0).through);
        assertEquals(6, windows.get(0).completedAfter);
        // Skipping seq 8 breaks strict order and throws.
        assertThrows(JSONException.class, () -> state.follow("s", follow(start(9, 4))));
    }

    @Test
    public void repliesComeOnlyFromACompletedMatchingTurn() throws Exception {
        // The events are out of order on purpose. Turn 1 is cancelled, turn 2's end names turn 9,
        // seq 10 is outside any turn, and turn 4 has only blank text. Only turn 3 (start 6, end 9)
        // qualifies, and its texts at 7 and 8 join in seq order with a blank line. The reply
        // carries the end event's seq and time.
        List<JSONObject> events = new ArrayList<>(Arrays.asList(
                end(9, 3, "completed"), text(8, "第二段"), text(7, "第一段"), start(6, 3),
                start(1, 1), text(2, "未完成"), end(3, 1, "cancelled"),
                start(4, 2), end(5, 9, "completed"),
                text(10, "回合之外"), start(11, 4), text(12, "   "), end(13, 4, "completed")));
        List<ReplyCompletionState.Reply> replies = ReplyCompletionState.replies(events);
        assertEquals(1, replies.size());
        assertEquals(9, replies.get(0).seq);
        assertEquals(1009, replies.get(0).time);
        assertEquals("第一段\n\n第二段", replies.get(0).text);
    }
}
