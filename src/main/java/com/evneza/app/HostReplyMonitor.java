package com.evneza.app;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostReplyMonitor implements Closeable {
    /**
     * Both callbacks run on the worker thread; running reports whether any non-subagent session is
     * marked running and is called after every handled frame, even when the answer did not change.
     */
    interface Receiver {
        void completed(String sessionId, String name, String avatar, ReplyCompletionState.Reply reply);

        default void running(boolean busy) {
        }
    }

    /**
     * A single thread serializes every use of the plain HashMap, HashSet and ArrayDeque fields
     * below, which is why they need no locking; it also runs the delayed reconnect.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * With redirects off, a 3xx answer is not followed elsewhere with the cookie; it is not a
     * successful response, so call and avatar throw instead.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * A read timeout of 0 disables it, so the long-lived socket is not dropped after 15 idle
     * seconds; newBuilder shares the dispatcher and connection pool with http.
     */
    private final OkHttpClient websocket = http.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private final String origin;
    /**
     * Holds only the name=value pair of the Set-Cookie header, for example "sid=abc" from
     * "sid=abc; Path=/; HttpOnly".
     */
    private final String cookie;
    private final Receiver receiver;
    private final Consumer<String> diagnostic;
    private final ReplyCompletionState state = new ReplyCompletionState();
    /**
     * Windows wait here until drain delivers them or finds no metadata; a window whose session is
     * running stays queued, and it also survives reconnects.
     */
    private final ArrayDeque<ReplyCompletionState.Window> pending = new ArrayDeque<>();
    /**
     * Maps a journal stream id to its session id; it is cleared on each connect together with the
     * watching, childSessions and runningSessions sets.
     */
    private final Map<String, String> follows = new HashMap<>();
    private final Set<String> watching = new HashSet<>();
    private final Set<String> childSessions = new HashSet<>();
    private final Set<String> runningSessions = new HashSet<>();
    /**
     * Volatile because close runs on another thread, while the worker and OkHttp callback threads
     * read these fields.
     */
    private volatile boolean closed;
    private volatile WebSocket socket;
    /**
     * Never reset, so journal stream ids stay unique across reconnects, starting at journal-1.
     */
    private long nextStream;
    private String eventClient;
    /**
     * A scheduled reconnect that is not yet done makes later reconnect requests no-ops, so a burst
     * of failures produces one retry.
     */
    private ScheduledFuture<?> retry;

    HostReplyMonitor(URL endpoint, String setCookie, Receiver receiver, Consumer<String> diagnostic) throws IOException {
        if (!"http".equals(endpoint.getProtocol()) || !"127.0.0.1".equals(endpoint.getHost()) || endpoint.getPort() <= 0) {
            throw new IOException("Invalid notification Host authority");
        }
        if (HostPageCookies.sessionName(setCookie) == null) {
            throw new IOException("Missing notification Host session");
        }
        this.origin = "http://127.0.0.1:" + endpoint.getPort();
        this.cookie = setCookie.split(";", 2)[0];
        this.receiver = receiver;
        this.diagnostic = diagnostic;
    }

    void start() {
        submit(this::connect);
    }

    /**
     * closed is checked before queuing and again before running, because close may happen in
     * between; execute throws RejectedExecutionException after shutdownNow, and that exception is
     * ignored.
     */
    private void submit(Runnable task) {
        if (closed) return;
        try {
            worker.execute(() -> {
                if (!closed) task.run();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Every HTTP and WebSocket request carries the session cookie and an Origin header equal to
     * origin.
     */
    private Request.Builder request(String path) {
        return new Request.Builder()
                .url(origin + path)
                .header("Cookie", cookie)
                .header("Origin", origin);
    }

    /**
     * Drains first, so windows left from an earlier connection are delivered before the
     * subscriptions are rebuilt. The per-connection sets are then cleared because the new socket
     * re-follows every session, while pending and state are kept.
     */
    private void connect() {
        if (closed) return;
        try {
            drain();
        } catch (Exception error) {
            reconnect("Reply history read failed");
            return;
        }
        follows.clear();
        watching.clear();
        childSessions.clear();
        runningSessions.clear();
        eventClient = null;
        // Assigning socket makes the earlier socket's queued callbacks stale, since each of them
        // checks socket != nextSocket.
        socket = websocket.newWebSocket(request("/api/remote.mux").build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket nextSocket, Response response) {
                if (closed) {
                    nextSocket.cancel();
                    return;
                }
                try {
                    // Only $events is opened here; session/control waits for the ready frame
                    // handled in event.
                    open(nextSocket, "android-events", "$events");
                } catch (Exception error) {
                    nextSocket.cancel();
                    reconnect("Reply control subscription failed");
                }
            }

            @Override
            public void onMessage(WebSocket nextSocket, String text) {
                // The listener runs on an OkHttp thread, so parsing and all state changes are
                // moved onto the worker.
                submit(() -> {
                    if (socket != nextSocket) return;
                    try {
                        JSONObject frame = new JSONObject(text);
                        String stream = frame.getString("streamId");
                        // Frames for unknown streams, such as journal streams already retired, are
                        // dropped without error.
                        if (!stream.equals("android-events")
                                && !stream.equals("android-replies")
                                && !follows.containsKey(stream)) {
                            return;
                        }
                        // A journal stream that ends or reports session/not-found retires only
                        // that session. Any other non-item frame, including one on the two control
                        // streams where follows.remove returns null, throws and forces a
                        // reconnect.
                        if (!frame.getString("type").equals("item")) {
                            String sessionId = follows.remove(stream);
                            JSONObject error = frame.optJSONObject("error");
                            String code = error == null ? "" : error.optString("code");
                            if (sessionId != null && (frame.getString("type").equals("end") || "session/not-found".equals(code))) {
                                watching.remove(sessionId);
                                state.forget(sessionId);
                                runningSessions.remove(sessionId);
                                publishRunning();
                                return;
                            }
                            throw new IOException("Reply stream ended");
                        }
                        JSONObject value = frame.getJSONObject("value");
                        if (stream.equals("android-events")) {
                            event(nextSocket, value);
                        } else if (stream.equals("android-replies")) {
                            control(nextSocket, value);
                        } else {
                            String sessionId = follows.get(stream);
                            if (sessionId == null) {
                                throw new IOException("Unexpected Remote stream identity");
                            }
                            pending.addAll(state.follow(sessionId, value));
                            if (value.getString("type").equals("snapshot")) {
                                diagnostic.accept("Reply journal synchronized");
                            }
                        }
                        // Running state is published first, then drain runs, so windows queued for
                        // idle sessions are fetched right away.
                        publishRunning();
                        drain();
                    } catch (Exception error) {
                        nextSocket.cancel();
                        reconnect("Reply control connection interrupted");
                    }
                });
            }

            @Override
            public void onClosing(WebSocket nextSocket, int code, String reason) {
                // Echoing the close code completes the close handshake; the reconnect itself
                // happens in onClosed.
                nextSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket nextSocket, int code, String reason) {
                submit(() -> {
                    if (socket == nextSocket) reconnect("Reply control connection closed");
                });
            }

            @Override
            public void onFailure(WebSocket nextSocket, Throwable error, Response response) {
                submit(() -> {
                    if (socket == nextSocket) reconnect("Reply control connection unavailable");
                });
            }
        });
    }

    private void open(WebSocket nextSocket, String stream, String endpoint) throws Exception {
        JSONObject frame = new JSONObject()
                .put("type", "open")
                .put("streamId", stream)
                .put("endpoint", endpoint)
                .put("payload", new JSONObject().put("args", new JSONObject()));
        // send returns false when the socket cannot queue the message, which is treated as a
        // failed subscription.
        if (!nextSocket.send(frame.toString())) {
            throw new IOException("Reply subscription failed");
        }
    }

    private void publishRunning() {
        receiver.running(!runningSessions.isEmpty());
    }

    /**
     * The first frame must be ready, which supplies the clientId needed to answer waterfall
     * frames, and it may arrive only once.
     */
    private void event(WebSocket nextSocket, JSONObject frame) throws Exception {
        if (eventClient == null && !frame.getString("type").equals("ready")) {
            throw new IOException("Remote event opening missing");
        }
        switch (frame.getString("type")) {
            case "ready" -> {
                if (eventClient != null) throw new IOException("Duplicate Remote event opening");
                eventClient = frame.getString("clientId");
                open(nextSocket, "android-replies", "session/control");
            }
            case "emit" -> {
                JSONArray args = frame.getJSONArray("args");
                switch (frame.getString("event")) {
                    case "api-session/added" ->
                            follow(nextSocket, args.getJSONObject(0).getString("sessionId"));
                    case "api-session/status" -> {
                        // args holds the session id followed by its running flag.
                        String sessionId = args.getString(0);
                        // Subagent sessions never count as running.
                        if (args.getBoolean(1) && !childSessions.contains(sessionId)) {
                            runningSessions.add(sessionId);
                        } else {
                            runningSessions.remove(sessionId);
                        }
                    }
                    // Cancels every journal stream for the session, forgets it everywhere and
                    // drops its queued windows, so none of its replies are delivered afterwards.
                    case "api-session/removed" -> {
                        String sessionId = args.getString(0);
                        Iterator<Map.Entry<String, String>> iterator = follows.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> follow = iterator.next();
                            if (follow.getValue().equals(sessionId)) {
                                iterator.remove();
                                nextSocket.send(new JSONObject()
                                        .put("type", "cancel")
                                        .put("streamId", follow.getKey())
                                        .toString());
                            }
                        }
                        watching.remove(sessionId);
                        childSessions.remove(sessionId);
                        runningSessions.remove(sessionId);
                        state.forget(sessionId);
                        pending.removeIf(window -> window.sessionId.equals(sessionId));
                        diagnostic.accept("Reply Session released; journal subscription retired");
                    }
                    default -> {
                    }
                }
            }
            case "waterfall" -> {
                if (eventClient == null) throw new IOException("Remote event opening missing");
                // Each waterfall event is answered over HTTP with outcome next, tagged with the
                // clientId from ready; the call blocks the worker until it returns.
                call("$events/result", new JSONObject()
                        .put("clientId", eventClient)
                        .put("eventId", frame.getString("eventId"))
                        .put("outcome", new JSONObject().put("kind", "next")));
            }
            case "cancel" -> {
            }
            default -> throw new IOException("Unsupported Remote event frame");
        }
    }

    private void control(WebSocket nextSocket, JSONObject frame) throws Exception {
        switch (frame.getString("type")) {
            case "baseline" -> {
                // The keys of projections are the session ids; state.retain gets that set, and
                // each session is then followed.
                JSONObject projections = frame.getJSONObject("value").getJSONObject("projections");
                Set<String> sessions = new HashSet<>();
                Iterator<String> ids = projections.keys();
                while (ids.hasNext()) sessions.add(ids.next());
                state.retain(sessions);
                for (String sessionId : sessions) follow(nextSocket, sessionId);
                diagnostic.accept("Reply observer connected: " + sessions.size() + " Session journals");
            }
            case "projection" -> {
                String sessionId = frame.getString("sessionId");
                if ("turnOutline".equals(frame.getString("key"))) {
                    JSONArray outline = frame.getJSONArray("value");
                    // discovered is called only when the last outline entry's seq equals the
                    // frame's seq: with a last entry of 42 and a frame seq of 42 it is called with
                    // 42, while a frame seq of 43 skips it. The session is followed either way.
                    if (outline.length() > 0 && outline.getJSONObject(outline.length() - 1).getLong("seq") == frame.getLong("seq")) {
                        state.discovered(sessionId, frame.getLong("seq"));
                    }
                }
                follow(nextSocket, sessionId);
            }
            default -> throw new IOException("Unsupported Session control frame");
        }
    }

    /**
     * Each call fetches the whole session/list over HTTP and searches it by id. An absent session
     * is not added to watching, so a later event can try again. A subagent session is recorded in
     * childSessions and never gets a journal stream.
     */
    private void follow(WebSocket nextSocket, String sessionId) throws Exception {
        if (watching.contains(sessionId) || childSessions.contains(sessionId)) return;
        JSONArray list = ((JSONObject) call("session/list", new JSONObject().put("_request", new JSONObject()))).getJSONArray("items");
        JSONObject session = null;
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.getJSONObject(index);
            if (sessionId.equals(item.getString("sessionId"))) {
                session = item;
                break;
            }
        }
        if (session == null) return;
        if ("subagent".equals(session.optString("origin"))) {
            childSessions.add(sessionId);
            runningSessions.remove(sessionId);
            state.forget(sessionId);
            return;
        }
        boolean running = session.getBoolean("running");
        if (running) {
            runningSessions.add(sessionId);
        } else {
            runningSessions.remove(sessionId);
        }
        watching.add(sessionId);
        String stream = "journal-" + (++nextStream);
        follows.put(stream, sessionId);
        JSONObject address = new JSONObject().put("kind", "session").put("sessionId", sessionId);
        JSONObject frame = new JSONObject()
                .put("type", "open")
                .put("streamId", stream)
                .put("endpoint", "session/follow")
                .put("payload", new JSONObject().put("args", new JSONObject().put("request", new JSONObject().put("address", address))));
        if (!nextSocket.send(frame.toString())) {
            throw new IOException("Reply journal subscription failed");
        }
    }

    /**
     * The check and the scheduling both run on the worker, so retry needs no lock; only the first
     * reason of a burst is logged, and connect rechecks closed when the delay ends.
     */
    private void reconnect(String reason) {
        submit(() -> {
            if (retry != null && !retry.isDone()) return;
            diagnostic.accept(reason);
            retry = worker.schedule(() -> {
                retry = null;
                connect();
            }, 2, TimeUnit.SECONDS);
        });
    }

    /**
     * Posts a client-request envelope with a random rpcId to /api/<method>. It throws on a non-2xx
     * status or when result.ok is false, and otherwise returns result.value, which opt gives as
     * null when absent; callers cast it to the shape they expect.
     */
    private Object call(String method, JSONObject args) throws Exception {
        JSONObject envelope = new JSONObject()
                .put("type", "client-request")
                .put("rpcId", UUID.randomUUID().toString())
                .put("method", method)
                .put("payload", new JSONObject().put("args", args));
        try (Response response = http.newCall(request("/api/" + method)
                .post(RequestBody.create(envelope.toString(), MediaType.get("application/json")))
                .build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Reply Remote HTTP " + response.code());
            }
            JSONObject result = new JSONObject(response.body().string()).getJSONObject("result");
            if (!result.getBoolean("ok")) throw new IOException("Reply Remote rejected " + method);
            return result.opt("value");
        }
    }

    /**
     * Pages backward from window.through, keeping events with after < seq <= through. Each further
     * request passes the oldest seq seen as beforeSeq. For example, with after=10 and through=30,
     * pages 21..30 and 11..20 both have oldest above 10, so paging continues, and page 1..10 ends
     * it with 11..30 kept. A thrown error leaves the window queued for the next connection.
     */
    private void drain() throws Exception {
        Iterator<ReplyCompletionState.Window> windows = pending.iterator();
        while (!closed && windows.hasNext()) {
            ReplyCompletionState.Window window = windows.next();
            // Windows of sessions still running stay queued until the session goes idle.
            if (runningSessions.contains(window.sessionId)) continue;
            JSONObject metadata = metadata(window.sessionId);
            if (metadata == null) {
                windows.remove();
                continue;
            }
            List<JSONObject> records = new ArrayList<>();
            Long beforeSeq = null;
            while (!closed) {
                JSONObject request = new JSONObject()
                        .put("address", new JSONObject().put("kind", "session").put("sessionId", window.sessionId))
                        .put("throughSeq", window.through);
                if (beforeSeq != null) request.put("beforeSeq", beforeSeq);
                JSONObject envelope = (JSONObject) call("session/page", new JSONObject().put("request", request));
                JSONArray page = envelope.getJSONArray("records");
                long oldest = Long.MAX_VALUE;
                for (int index = 0; index < page.length(); index++) {
                    JSONObject event = page.getJSONObject(index).getJSONObject("event");
                    long seq = event.getLong("seq");
                    oldest = Math.min(oldest, seq);
                    if (seq > window.after && seq <= window.through) records.add(event);
                }
                // Stops when the server has no more pages or the page already reaches back past
                // window.after.
                if (!envelope.getBoolean("hasMore") || oldest <= window.after) break;
                // An empty page that still claims hasMore, or a page whose oldest seq fails to
                // drop below beforeSeq, would loop forever, so it aborts instead.
                if (oldest == Long.MAX_VALUE || beforeSeq != null && oldest >= beforeSeq) {
                    throw new IOException("Reply history did not advance");
                }
                beforeSeq = oldest;
            }
            if (!closed) {
                for (ReplyCompletionState.Reply reply : ReplyCompletionState.replies(records)) {
                    // Only replies newer than window.completedAfter are delivered, each with the
                    // name and avatar found for the session.
                    if (reply.seq > window.completedAfter) {
                        receiver.completed(window.sessionId, metadata.getString("name"), metadata.getString("avatar"), reply);
                    }
                }
            }
            // Also reached when closed is set during paging; the window is then dropped without
            // delivery.
            windows.remove();
        }
    }

    /**
     * Looks first for a conversation whose runtimeSessionId matches, using characterName or, when
     * that is empty, the title, and taking the avatar from characterAvatar. Otherwise it falls
     * back to a creator studio session, using its title and an empty avatar. Null makes drain
     * discard the window.
     */
    private JSONObject metadata(String sessionId) throws Exception {
        JSONArray conversations = (JSONArray) call("evnezaConversations/list", new JSONObject());
        for (int index = 0; index < conversations.length(); index++) {
            JSONObject conversation = conversations.getJSONObject(index);
            if (!sessionId.equals(conversation.getString("runtimeSessionId"))) continue;
            JSONObject metadata = conversation.getJSONObject("metadata");
            String name = metadata.getString("characterName");
            return new JSONObject()
                    .put("name", name.isEmpty() ? conversation.getString("title") : name)
                    .put("avatar", metadata.getString("characterAvatar"));
        }
        JSONArray sessions = (JSONArray) call("evnezaCreatorStudioSessions/list", new JSONObject());
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.getJSONObject(index);
            if (sessionId.equals(session.getString("sessionId"))) {
                return new JSONObject().put("name", session.getString("title")).put("avatar", "");
            }
        }
        return null;
    }

    /**
     * Callable from any thread because it touches only final fields; HttpUrl encodes reference as
     * a query parameter, and the url call replaces the URL while keeping the cookie and Origin
     * headers.
     */
    byte[] avatar(String reference) throws IOException {
        HttpUrl url = HttpUrl.get(origin + "/evneza/media/asset").newBuilder()
                .addQueryParameter("reference", reference)
                .build();
        try (Response response = http.newCall(request("/evneza/media/asset").url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Reply avatar unavailable");
            }
            return response.body().bytes();
        }
    }

    @Override
    public void close() {
        closed = true;
        WebSocket current = socket;
        if (current != null) current.cancel();
        worker.shutdownNow();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
