/*
 * Runs a real HostReplyMonitor against a MockWebServer that answers HTTP calls at /api/<method>
 * and upgrades /api/remote.mux to a WebSocket. launch fills a 25-event history and installs the
 * dispatcher, then starts the monitor. The monitor's JSON calls are logged in calls and answered
 * by answer. The Remote listener replies to socket frames so the monitor sees a ready signal, a
 * turn outline and a snapshot. Replies reach delivered and status messages reach diagnostics; the
 * until helper polls these thread-safe lists.
 */
package com.evneza.app;

import static com.evneza.app.ReplyCompletionStateTest.end;
import static com.evneza.app.ReplyCompletionStateTest.event;
import static com.evneza.app.ReplyCompletionStateTest.snapshot;
import static com.evneza.app.ReplyCompletionStateTest.start;
import static com.evneza.app.ReplyCompletionStateTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** HostReplyMonitor against a scripted host with one session "S" whose turn 1 runs from seq 11 to 25. */
public class HostReplyMonitorTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Endpoint, or else frame type, of every frame the monitor sends on the socket.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * Each HTTP call as "method args-json"; the tests count or search these prefixes.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    private final List<String> diagnostics = new CopyOnWriteArrayList<>();
    private final List<JSONObject> history = new ArrayList<>();
    /**
     * Volatile because the server thread sets it in onOpen while the test thread uses it to push
     * frames.
     */
    private volatile WebSocket host;
    /**
     * Flags the tests set before launch to shape session/list and session/page answers.
     */
    private String origin = "user";
    private boolean running;
    private boolean stuck;
    private HostReplyMonitor monitor;

    private static String item(String stream, JSONObject value) throws Exception {
        return new JSONObject().put("streamId", stream).put("type", "item").put("value", value).toString();
    }

    /**
     * Answers a method call with the value the monitor reads out of result.value; unknown methods
     * get an empty array.
     */
    private Object answer(String method, JSONObject args) throws Exception {
        switch (method) {
            case "session/list":
                return new JSONObject().put("items", new JSONArray().put(new JSONObject()
                        .put("sessionId", "S").put("origin", origin).put("running", running)));
            case "session/page": {
                JSONObject request = args.getJSONObject("request");
                // The page ends just below beforeSeq, or below throughSeq + 1 on the first
                // request, and holds at most the 10 events under that bound. With stuck set, every
                // page ends below 26, so the history never moves back.
                long top = stuck ? 26 : request.optLong("beforeSeq", request.getLong("throughSeq") + 1);
                JSONArray records = new JSONArray();
                for (JSONObject event : history) {
                    long seq = event.getLong("seq");
                    if (seq < top && seq >= top - 10) {
                        records.put(new JSONObject().put("event", event));
                    }
                }
                // hasMore is always true, so the monitor has to stop paging by itself once it
                // reaches the turn start.
                return new JSONObject().put("records", records).put("hasMore", true);
            }
            case "evnezaConversations/list":
                return new JSONArray().put(new JSONObject().put("runtimeSessionId", "S").put("title", "T")
                        .put("metadata", new JSONObject().put("characterName", "小鲸").put("characterAvatar", "")));
            default:
                return new JSONArray();
        }
    }

    private void launch() throws Exception {
        for (long seq = 1; seq <= 25; seq++) {
            // Turn 1 starts at 11 with the text at 12 and ends completed at 25; every other seq is
            // a filler note event.
            history.add(seq == 11 ? start(11, 1) : seq == 12 ? text(12, "你好") : seq == 25
                    ? end(25, 1, "completed") : event(seq, "note", new JSONObject()));
        }
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (request.getPath().equals("/api/remote.mux")) return new MockResponse().withWebSocketUpgrade(new Remote());
                    // Drops the five-character "/api/" prefix to leave the method name.
                    String method = request.getPath().substring(5);
                    calls.add(method + " " + new JSONObject(request.getBody().readUtf8()).getJSONObject("payload").getJSONObject("args"));
                    // Parses the args back out of the logged call text after the method name and
                    // the space.
                    Object value = answer(method, new JSONObject(calls.get(calls.size() - 1).substring(method.length() + 1)));
                    return new MockResponse().setBody(new JSONObject().put("result",
                            new JSONObject().put("ok", true).put("value", value)).toString());
                } catch (Exception error) {
                    // Any parse or lookup failure becomes a 500, which the monitor sees as a
                    // failed call.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Port 0 asks for a free port; the monitor URL is built from the port actually bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The second argument has the form of a Set-Cookie value with an auth cookie and a path.
        monitor = new HostReplyMonitor(new URL("http://127.0.0.1:" + server.getPort() + "/"),
                "dsh-auth-" + "a".repeat(43) + "=v; Path=/", (sessionId, name, avatar, reply) ->
                delivered.add(sessionId + " " + name + " " + reply.seq + " " + reply.text), diagnostics::add);
        monitor.start();
    }

    /** The host's end of the remote socket: ready, a turn outline for S at 11, and S's snapshot at 25. */
    private final class Remote extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            host = socket;
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                String stream = frame.optString("streamId");
                // Frames without an endpoint, such as "cancel", are logged by their type.
                frames.add(frame.optString("endpoint", frame.getString("type")));
                switch (frame.optString("endpoint")) {
                    case "$events":
                        socket.send(item(stream, new JSONObject().put("type", "ready").put("clientId", "c")));
                        break;
                    case "session/control":
                        socket.send(item(stream, new JSONObject().put("type", "projection").put("sessionId", "S")
                                .put("key", "turnOutline").put("seq", 11)
                                .put("value", new JSONArray().put(new JSONObject().put("seq", 11)))));
                        break;
                    case "session/follow":
                        socket.send(item(stream, snapshot(25, 11)));
                        break;
                    default:
                        break;
                }
            } catch (Exception error) {
                // Rethrows so a malformed frame shows up as an error instead of being ignored.
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Polls every 10 ms and gives up after about 1000 tries, roughly ten seconds.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 1000) throw new AssertionError("Condition not met in time");
            Thread.sleep(10);
        }
    }

    @After
    public void stop() throws Exception {
        if (monitor != null) monitor.close();
        server.shutdown();
    }

    @Test
    public void historyIsPagedBackOnlyUntilTheWindowStart() throws Exception {
        launch();
        until(() -> !delivered.isEmpty());
        assertEquals(List.of("S 小鲸 25 你好"), delivered);
        // The first page covers seqs 16–25 and the second covers 6–15, which includes the turn
        // start at 11, so exactly two pages are read. The reply carries the end seq 25, the text
        // from seq 12 and the character name from the conversation metadata.
        assertEquals(2, calls.stream().filter(call -> call.startsWith("session/page")).count());
    }

    @Test
    public void historyThatDoesNotAdvanceFails() throws Exception {
        stuck = true;
        launch();
        // Pages that never move past seq 16 must end in a reported interruption, not a retry loop
        // or a delivery.
        until(() -> diagnostics.contains("Reply control connection interrupted"));
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void subagentSessionIsNeverFollowed() throws Exception {
        origin = "subagent";
        launch();
        until(() -> calls.stream().anyMatch(call -> call.startsWith("session/list")));
        // Gives the monitor time to act after the listing before checking that no follow frame
        // went out.
        Thread.sleep(300);
        assertFalse(frames.contains("session/follow"));
    }

    @Test
    public void removedSessionDeliversNothing() throws Exception {
        // The session starts out running; removing it and then reporting it stopped must cancel
        // its stream without fetching any history.
        running = true;
        launch();
        until(() -> diagnostics.contains("Reply journal synchronized"));
        host.send(item("android-events", new JSONObject().put("type", "emit")
                .put("event", "api-session/removed").put("args", new JSONArray().put("S"))));
        host.send(item("android-events", new JSONObject().put("type", "emit")
                .put("event", "api-session/status").put("args", new JSONArray().put("S").put(false))));
        until(() -> frames.contains("cancel"));
        Thread.sleep(300);
        assertTrue(delivered.isEmpty());
        assertFalse(calls.stream().anyMatch(call -> call.startsWith("session/page")));
    }
}
