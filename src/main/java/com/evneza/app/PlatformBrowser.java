/*
 * Hosts the app's pages in an embedded GeckoView session. Navigation to the host's own domain
 * stays in the view, and other targets are handed to the listener. Files picked for a page's file
 * prompt are copied into an upload cache on a single-thread executor before the prompt is
 * confirmed. Once the Gecko environment's extension is ready, two message channels are registered.
 * The "evneza" channel answers page calls through the bridge. The "evneza_page" port carries
 * replies to commands that were tracked by id in the commands map, plus page diagnostics. Work
 * that finishes on other threads is posted back to the main handler, and destroy sets the volatile
 * closed flag that every such continuation checks first.
 */
package com.evneza.app;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

/**
 * All session delegates are installed before session.open, so callbacks from the runtime cannot
 * arrive before a delegate exists.
 */
final class PlatformBrowser extends BrowserSurface {
    /**
     * Only commands sent with a completion are timed. After 30 s the entry is removed and a
     * failure is reported. A late reply with that id then finds no entry and its completion is
     * never called.
     */
    private static final long COMMAND_TIMEOUT_MS = 30_000L;

    /**
     * One entry per command awaiting a reply. started feeds the elapsedMs diagnostics. timeout is
     * assigned after construction because the Runnable needs a reference to this entry.
     */
    private static final class PendingCommand {
        final String type;
        final long started = SystemClock.elapsedRealtime();
        final Consumer<String> completion;
        Runnable timeout;

        PendingCommand(String type, Consumer<String> completion) {
            this.type = type;
            this.completion = completion;
        }
    }

    private final Bridge bridge;
    private final Listener listener;
    /**
     * Created with the field, opened against the environment's runtime in the constructor, and
     * closed in destroy.
     */
    private final GeckoSession session = new GeckoSession();
    private final GeckoChoicePrompts choicePrompts;
    private final GeckoView view;
    private final GeckoEnvironment environment;
    /**
     * Futures and executor tasks post their continuations here, so commands, pagePort and url are
     * read and written on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means file staging, bridge calls and the final upload cleanup run strictly
     * one after another. A slow bridge call delays a pending file prompt.
     */
    private final ExecutorService operations = Executors.newSingleThreadExecutor();
    /**
     * Keyed by a random UUID per command. It is a plain HashMap, so it relies on being touched
     * only from the main looper.
     */
    private final Map<String, PendingCommand> commands = new HashMap<>();
    private final BrowserUploads uploads;
    /**
     * Starts empty until the first location change or authenticated load.
     */
    private String url = "";
    private boolean back;
    /**
     * Volatile because executor tasks and future callbacks read it off the main thread.
     */
    private volatile boolean closed;
    /**
     * Read through a supplier by GeckoChoicePrompts, so prompts use the value from the latest
     * setAppearance call rather than the value at construction.
     */
    private boolean appearanceDark;
    /**
     * At most one page port is kept at a time. A newer trusted connection disconnects and replaces
     * the older one.
     */
    private WebExtension.Port pagePort;

    PlatformBrowser(Activity activity, String startupUrl,
            Bridge bridge, Listener listener) {
        this.bridge = bridge;
        this.listener = listener;
        environment = GeckoEnvironment.get(activity);
        view = new GeckoView(activity);
        choicePrompts = new GeckoChoicePrompts(activity, () -> appearanceDark);
        try {
            // If the cache directory cannot be prepared, construction fails with an
            // IllegalStateException instead of leaving uploads unset.
            uploads = new BrowserUploads(activity.getCacheDir().toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Upload cache could not be created", e);
        }
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session,
                    LoadRequest request) {
                // A link to the same host loads in place. A link to any other host is denied here
                // and passed to listener.external, so the session stays on the current page.
                if (listener.sameHost(request.uri)) {
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
                listener.external(request.uri);
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }

            @Override
            public void onLocationChange(GeckoSession session, String location,
                    List<GeckoSession.PermissionDelegate.ContentPermission> permissions,
                    Boolean hasUserGesture) {
                // Kept so getUrl can answer without querying the session.
                url = location;
            }

            @Override
            public void onCanGoBack(GeckoSession session, boolean canGoBack) {
                back = canGoBack;
            }

            @Override
            public GeckoResult<String> onLoadError(GeckoSession session, String uri,
                    WebRequestError error) {
                // The error is reported to the listener, and null is returned so no replacement
                // page URI is supplied.
                listener.failure("Gecko 页面加载失败：" + error);
                return null;
            }

            @Override
            public GeckoResult<GeckoSession> onNewSession(GeckoSession session,
                    String uri) {
                // Requests for a new window are not opened in this view. The uri goes to external,
                // and null means no new session is created.
                listener.external(uri);
                return null;
            }
        });
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStop(GeckoSession session, boolean success) {
                // A failed stop is reported as an incomplete load rather than signalling
                // documentReady.
                if (success) {
                    listener.documentReady();
                } else {
                    listener.failure("Gecko 页面加载未完成");
                }
            }
        });
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onCrash(GeckoSession session) {
                trace("gecko-process", "crash");
                listener.failure("内置 Gecko 渲染进程崩溃，请重新打开应用");
            }

            @Override
            public void onKill(GeckoSession session) {
                trace("gecko-process", "killed");
                listener.failure("内置 Gecko 渲染进程被系统终止，请重新打开应用");
            }

            @Override
            public void onExternalResponse(GeckoSession session,
                    WebResponse response) {
                // The response body is passed on unread, together with the raw Content-Type and
                // Content-Disposition headers.
                listener.download(response.uri,
                        response.headers.get("Content-Type"),
                        response.headers.get("Content-Disposition"), response.body);
            }
        });
        session.setPromptDelegate(new GeckoSession.PromptDelegate() {
            @Override
            public GeckoResult<PromptResponse> onChoicePrompt(
                    GeckoSession session, ChoicePrompt prompt) {
                // Choice prompts are shown by GeckoChoicePrompts, which completes the returned
                // result itself.
                return choicePrompts.show(prompt);
            }

            @Override
            public GeckoResult<PromptResponse> onFilePrompt(
                    GeckoSession session, FilePrompt prompt) {
                // Folder selection is refused up front and the prompt is dismissed at once, so the
                // page is not left waiting.
                if (prompt.type == FilePrompt.Type.FOLDER) {
                    listener.failure("内置浏览器暂不支持文件夹上传，请选择文件");
                    return GeckoResult.fromValue(prompt.dismiss());
                }
                // Completed later, either from the chooser callback or from the staging task
                // posted back to main.
                GeckoResult<PromptResponse> result = new GeckoResult<>();
                // The prompt's mime types and its multiple flag are forwarded. The false and ""
                // arguments are passed as they stand.
                listener.chooseFiles(prompt.mimeTypes,
                        prompt.type == FilePrompt.Type.MULTIPLE,
                        false, "", uris -> {
                            // If the prompt has already completed, the selection is dropped so the
                            // result is never completed twice.
                            if (prompt.isComplete()) {
                                return;
                            }
                            // A null list is treated as cancellation and dismisses the prompt.
                            if (uris == null) {
                                result.complete(prompt.dismiss());
                                return;
                            }
                            // Content resolver queries and file copying run on the executor,
                            // keeping them off the UI thread.
                            operations.execute(() -> {
                                try {
                                    List<BrowserUploads.Input> inputs =
                                            new ArrayList<>();
                                    for (Uri source : uris) {
                                        // The name stays null when the provider returns no cursor
                                        // or an empty one, and BrowserUploads receives that null.
                                        String name = null;
                                        try (Cursor cursor = activity
                                                .getContentResolver().query(source,
                                                        new String[] {
                                                                OpenableColumns.DISPLAY_NAME
                                                        }, null, null, null)) {
                                            if (cursor != null
                                                    && cursor.moveToFirst()) {
                                                name = cursor.getString(cursor
                                                        .getColumnIndexOrThrow(
                                                                OpenableColumns
                                                                        .DISPLAY_NAME));
                                            }
                                        }
                                        // The stream is opened lazily through a supplier, so stage
                                        // decides when each source is read.
                                        inputs.add(new BrowserUploads.Input(
                                                name, () -> activity
                                                        .getContentResolver()
                                                        .openInputStream(source)));
                                    }
                                    Uri[] paths = uploads.stage(inputs).stream()
                                            .map(Uri::fromFile)
                                            .toArray(Uri[]::new);
                                    // The checks for closed and isComplete are repeated because
                                    // the session may have been destroyed, or the prompt finished,
                                    // while staging ran.
                                    main.post(() -> {
                                        if (!closed && !prompt.isComplete()) {
                                            result.complete(
                                                    prompt.confirm(activity,
                                                            paths));
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any exception from the query, the open or stage reports the
                                    // message and dismisses the prompt, so the page's file input
                                    // is not left pending.
                                    main.post(() -> {
                                        if (!closed && !prompt.isComplete()) {
                                            listener.failure("所选文件读取失败：" +
                                                    e.getMessage());
                                            result.complete(
                                                    prompt.dismiss());
                                        }
                                    });
                                }
                            });
                        });
                return result;
            }
        });
        // The session is opened before it is attached to the view.
        session.open(environment.runtime);
        view.setSession(session);
        // Both message delegates are registered only after the extension is ready. If it fails, or
        // the browser closed meanwhile, neither channel exists.
        environment.ready.whenComplete((extension, error) -> main.post(() -> {
            if (closed) {
                return;
            }
            if (error != null) {
                listener.failure("内置浏览器初始化失败：" + error);
                return;
            }
            session.getWebExtensionController().setMessageDelegate(extension,
                    new WebExtension.MessageDelegate() {
                        @Override
                        public GeckoResult<Object> onMessage(String nativeApp,
                                Object message, WebExtension.MessageSender sender) {
                            GeckoResult<Object> result = new GeckoResult<>();
                            // Untrusted senders and non-object messages are rejected before any
                            // work is queued, and the page receives an exceptional result.
                            if (!trusted(sender) ||
                                    !(message instanceof JSONObject)) {
                                result.completeExceptionally(
                                        new SecurityException(
                                                "Invalid browser message sender"));
                                return result;
                            }
                            JSONObject payload = (JSONObject) message;
                            // Bridge calls run on the executor because bridge.invoke may block.
                            operations.execute(() -> {
                                final String response;
                                try {
                                    // The host and the closed flag are checked again because the
                                    // page may have navigated away while the task waited in the
                                    // queue.
                                    if (closed ||
                                            !listener.sameHost(sender.url)) {
                                        throw new SecurityException(
                                                "Host page no longer active");
                                    }
                                    // The payload needs a "method" string and an "arguments"
                                    // array. A missing key throws a JSONException, which the catch
                                    // below turns into error JSON.
                                    String method = payload.getString("method");
                                    JSONArray arguments =
                                            payload.getJSONArray("arguments");
                                    Object value;
                                    // browserConsole needs four arguments, three strings and an
                                    // int, which are handed to listener.console in order.
                                    if ("browserConsole".equals(method)) {
                                        listener.console(arguments.getString(0),
                                                arguments.getString(1),
                                                arguments.getString(2),
                                                arguments.getInt(3));
                                        value = JSONObject.NULL;
                                    } else {
                                        value = bridge.invoke(method, arguments);
                                    }
                                    // Success shape is {"success":true,"result":value}. A null
                                    // value is mapped to JSONObject.NULL because org.json's put
                                    // with null would drop the "result" key.
                                    response = new JSONObject()
                                            .put("success", true)
                                            .put("result",
                                                    value == null
                                                            ? JSONObject.NULL
                                                            : value)
                                            .toString();
                                } catch (Exception e) {
                                    // Failures complete the result normally with
                                    // {"success":false,"error":e.toString()} rather than
                                    // exceptionally, so the page receives the error text.
                                    listener.diagnostic(RuntimeDiagnostics
                                            .failure("bridge-error", e));
                                    String failure = errorJson(e);
                                    main.post(() -> result.complete(failure));
                                    return;
                                }
                                main.post(() -> result.complete(response));
                            });
                            return result;
                        }
                    }, "evneza");
            // The second channel, "evneza_page", is port-based and carries command replies and
            // page diagnostics. "evneza" above is request and response.
            session.getWebExtensionController().setMessageDelegate(extension,
                    new WebExtension.MessageDelegate() {
                        @Override
                        public void onConnect(WebExtension.Port port) {
                            // Ports from another session, from a frame, from another extension or
                            // from another host are disconnected immediately.
                            if (!trusted(port.sender)) {
                                port.disconnect();
                                return;
                            }
                            trace("browser-port", "connected");
                            // Pending commands stay in the map across a port switch. They can
                            // still be answered through the new port or time out.
                            if (pagePort != null) {
                                pagePort.disconnect();
                            }
                            pagePort = port;
                            port.setDelegate(new WebExtension.PortDelegate() {
                                @Override
                                public void onPortMessage(Object message,
                                        WebExtension.Port source) {
                                    // Messages from a replaced port, or from a sender that is no
                                    // longer trusted, are ignored silently.
                                    if (source != pagePort ||
                                            !trusted(source.sender) ||
                                            !(message instanceof JSONObject)) {
                                        return;
                                    }
                                    JSONObject reply = (JSONObject) message;
                                    // Diagnostic messages are not command replies. They are
                                    // filtered, forwarded, and for "page-error" also echoed to the
                                    // console with message and stack joined by a newline, at level
                                    // ERROR if none is given.
                                    if (reply.opt("diagnostic") instanceof
                                            JSONObject) {
                                        JSONObject diagnostic = RuntimeDiagnostics
                                                .filter(reply.optJSONObject(
                                                        "diagnostic"));
                                        listener.diagnostic(diagnostic);
                                        if ("page-error".equals(diagnostic
                                                .optString("kind"))) {
                                            listener.console(
                                                    diagnostic.optString(
                                                            "level", "ERROR"),
                                                    diagnostic.optString(
                                                            "message") +
                                                            "\n" +
                                                            diagnostic.optString(
                                                                    "stack"),
                                                    diagnostic.optString(
                                                            "source"),
                                                    diagnostic.optInt("line"));
                                        }
                                        return;
                                    }
                                    // A reply without an id yields "", which matches no UUID key,
                                    // so no completion runs.
                                    String commandId = reply.optString("id");
                                    PendingCommand command =
                                            commands.remove(commandId);
                                    // A timing diagnostic is emitted only for replies that matched
                                    // a pending command.
                                    if (command != null) {
                                        main.removeCallbacks(command.timeout);
                                        listener.diagnostic(RuntimeDiagnostics
                                                .event("browser-command",
                                                        "native-result")
                                                .with("id", commandId)
                                                .with("command", command.type)
                                                .with("success", reply
                                                        .optBoolean("success"))
                                                .with("elapsedMs",
                                                        SystemClock
                                                                .elapsedRealtime() -
                                                                command.started));
                                    }
                                    // On success the result is passed through String.valueOf, so a
                                    // reply lacking "result" delivers the text "null". A failed
                                    // reply is reported even when its id matched nothing, for
                                    // example after a timeout.
                                    if (reply.optBoolean("success")) {
                                        if (command != null) {
                                            command.completion.accept(
                                                    String.valueOf(reply
                                                            .opt("result")));
                                        }
                                    } else {
                                        listener.failure("浏览器平台操作失败：" +
                                                reply.optString("error"));
                                    }
                                }

                                @Override
                                public void onDisconnect(
                                        WebExtension.Port source) {
                                    // Only the current port's disconnect clears state. Pending
                                    // commands are dropped with a diagnostic each, their timeouts
                                    // are cancelled, and their completions are never called.
                                    if (pagePort == source) {
                                        trace("browser-port", "disconnected");
                                        for (Map.Entry<String, PendingCommand> pending :
                                                commands.entrySet()) {
                                            main.removeCallbacks(
                                                    pending.getValue().timeout);
                                            listener.diagnostic(RuntimeDiagnostics
                                                    .event("browser-command",
                                                            "disconnected")
                                                    .with("id", pending.getKey())
                                                    .with("command",
                                                            pending.getValue()
                                                                    .type));
                                        }
                                        pagePort = null;
                                        commands.clear();
                                    }
                                }
                            });
                        }
                    }, "evneza_page");
        }));
    }

    /**
     * A sender is trusted only while the browser is open and the message comes from this session's
     * top-level frame, from the bundled extension id, on the listener's own host.
     */
    private boolean trusted(WebExtension.MessageSender sender) {
        return !closed && sender.session == session && sender.isTopLevel() &&
                GeckoEnvironment.EXTENSION.equals(sender.webExtension.id) &&
                listener.sameHost(sender.url);
    }

    /**
     * Each trace carries the pending command count and whether a page port is connected.
     */
    private void trace(String kind, String status) {
        listener.diagnostic(RuntimeDiagnostics.event(kind, status)
                .with("pending", commands.size())
                .with("connected", pagePort != null));
    }

    /**
     * Builds the failure reply. A JSON error while building it is rethrown unchecked.
     */
    private static String errorJson(Exception e) {
        try {
            return new JSONObject().put("success", false)
                    .put("error", e.toString()).toString();
        } catch (Exception json) {
            throw new IllegalStateException(json);
        }
    }

    @Override View view() { return view; }
    /**
     * The dark flag is stored for the choice prompt supplier, and the background colour is applied
     * to the surface itself.
     */
    @Override void setAppearance(boolean dark, int background) {
        appearanceDark = dark;
        setBackgroundColor(background);
    }
    @Override String getUrl() { return url; }

    @Override
    String identity() {
        // Reports the bundled GeckoView version from the build configuration. userAgent uses the
        // same version with a different prefix.
        return "GeckoView " + BuildConfig.GECKOVIEW_VERSION;
    }

    @Override
    String userAgent() {
        return "Bundled GeckoView " + BuildConfig.GECKOVIEW_VERSION;
    }

    @Override
    void loadAuthenticated(String startupUrl, String hostSetCookie,
            BooleanSupplier stillCurrent, Consumer<String> failure) {
        // Waits for the extension, reads cookies for startupUrl, derives mutations for
        // hostSetCookie, applies them and then loads. stillCurrent is checked after every async
        // hop, so a superseded load stops without calling failure.
        environment.ready.whenComplete((extension, error) -> main.post(() -> {
            // If a newer load has replaced this one, or the browser closed, this load ends quietly
            // without calling failure.
            if (closed || !stillCurrent.getAsBoolean()) {
                return;
            }
            if (error != null) {
                failure.accept(String.valueOf(error));
                return;
            }
            // The cookie request for startupUrl completes with the current cookie string, which is
            // cast to String below.
            environment.request("get", startupUrl, null)
                    .whenComplete((cookies, cookieError) -> main.post(() -> {
                        if (closed || !stillCurrent.getAsBoolean()) {
                            return;
                        }
                        if (cookieError != null) {
                            failure.accept(String.valueOf(cookieError));
                            return;
                        }
                        try {
                            // If mutations returns an empty list, install at index 0 loads the
                            // page immediately.
                            List<String> values = HostPageCookies.mutations(
                                    (String) cookies, hostSetCookie);
                            install(startupUrl, values, 0, stillCurrent, failure);
                        } catch (Exception e) {
                            failure.accept(String.valueOf(e));
                        }
                    }));
        }));
    }

    // Applies the cookie mutations one after another, then loads the page.
    private void install(String startupUrl, List<String> values, int index,
            BooleanSupplier stillCurrent, Consumer<String> failure) {
        // The same superseded-or-closed check is made before every step of the chain.
        if (closed || !stillCurrent.getAsBoolean()) {
            return;
        }
        // Once every mutation is applied the page loads. For example, with two values the order is
        // set[0], then set[1], then loadUri. url is set first so getUrl reports startupUrl before
        // onLocationChange arrives.
        if (index == values.size()) {
            url = startupUrl;
            session.loadUri(startupUrl);
            return;
        }
        // Each "set" request starts only after the previous one completes. An error stops the
        // chain, and the page is never loaded.
        environment.request("set", startupUrl, values.get(index))
                .whenComplete((complete, error) -> main.post(() -> {
                    if (closed || !stillCurrent.getAsBoolean()) {
                        return;
                    }
                    if (error != null) {
                        failure.accept(String.valueOf(error));
                    } else {
                        install(startupUrl, values, index + 1, stillCurrent,
                                failure);
                    }
                }));
    }

    @Override
    void command(String type, JSONObject payload, Consumer<String> completion) {
        // The port is read once so the checks and postMessage use the same instance.
        WebExtension.Port port = pagePort;
        // Without a trusted port the command is dropped. Only a trace is emitted, and the
        // completion is never called.
        if (closed || port == null || !trusted(port.sender)) {
            trace("browser-command", "unavailable");
            return;
        }
        String id = UUID.randomUUID().toString();
        try {
            // A null completion sends the message as fire-and-forget, with no map entry and no
            // timeout.
            if (completion != null) {
                PendingCommand pending = new PendingCommand(type, completion);
                // The timeout acts only if the entry is still pending. A reply or disconnect that
                // removed it first makes the timeout a no-op.
                pending.timeout = () -> {
                    if (commands.remove(id) != null) {
                        listener.diagnostic(RuntimeDiagnostics.event(
                                        "browser-command", "timeout")
                                .with("id", id)
                                .with("command", type)
                                .with("elapsedMs", SystemClock.elapsedRealtime() -
                                        pending.started)
                                .with("pending", commands.size())
                                .with("connected", pagePort != null));
                        listener.failure("内置浏览器平台响应超时：" + type);
                    }
                };
                // The entry and its timeout are registered before the message is posted. The catch
                // below undoes both if sending fails.
                commands.put(id, pending);
                main.postDelayed(pending.timeout, COMMAND_TIMEOUT_MS);
                listener.diagnostic(RuntimeDiagnostics.event("browser-command",
                                "native-send")
                        .with("id", id)
                        .with("command", type)
                        .with("pending", commands.size())
                        .with("connected", true));
            }
            // Wire shape is {"id":id,"command":{"type":type,"payload":payload}}, and replies echo
            // the same id.
            port.postMessage(new JSONObject().put("id", id)
                    .put("command", new JSONObject().put("type", type)
                            .put("payload", payload)));
        } catch (Exception e) {
            // Rolls back the registration so a failed send leaves no orphan timeout behind.
            PendingCommand pending = commands.remove(id);
            if (pending != null) {
                main.removeCallbacks(pending.timeout);
            }
            listener.diagnostic(RuntimeDiagnostics.failure(
                    "browser-send-error", e));
            listener.failure(String.valueOf(e));
        }
    }

    @Override String cookies(String startupUrl) throws Exception {
        // The request may block for up to 30 s, so calls from the UI thread are refused. After 30
        // s get throws a TimeoutException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cookie reads must not block the UI thread");
        }
        return (String) environment.request("get", startupUrl, null)
                .get(30, TimeUnit.SECONDS);
    }

    @Override void stopLoading() { session.stop(); }
    @Override boolean canGoBack() { return back; }
    @Override void goBack() { session.goBack(); }
    /**
     * Resuming and pausing only toggle the session's active state. The session stays open until
     * destroy.
     */
    @Override void onResume() { session.setActive(true); }
    @Override void onPause() { session.setActive(false); }

    @Override
    void destroy() {
        // Open prompts are dismissed and closed is set first, so continuations already posted or
        // queued return early from here on.
        choicePrompts.dismiss();
        closed = true;
        WebExtension.Port port = pagePort;
        if (port != null) {
            port.disconnect();
        }
        // Pending timeouts are cancelled and the map cleared without calling any completion.
        for (PendingCommand pending : commands.values()) {
            main.removeCallbacks(pending.timeout);
        }
        commands.clear();
        // The view releases the session before the session is closed.
        view.releaseSession();
        session.close();
        // Cleanup is queued behind any staging task still on the executor, so the cache is closed
        // only after that task finishes.
        operations.execute(() -> {
            try {
                uploads.close();
            } catch (IOException e) {
                Log.e("EvneZaUploads", "Upload cache cleanup failed", e);
            }
        });
        // shutdown lets queued tasks run but accepts no new ones, and it does not wait for them.
        operations.shutdown();
    }
}
