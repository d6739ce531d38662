/*
 * Creates one process-wide GeckoRuntime with a built-in web extension and uses a port from that
 * extension as a request and reply channel for cookie operations. The constructor installs the
 * extension and accepts only connections on the "evneza_control" native app that come from the
 * extension's own background environment, keeping the latest one as control and completing
 * controlReady. request() tags each message with a random id and keeps its future in requests
 * until a reply with that id, a disconnect, a send error or a 30-second timeout settles it.
 */
package com.evneza.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.WebExtension;

final class GeckoEnvironment {
    /**
     * Id every connecting port's sender must match.
     */
    static final String EXTENSION = "android-browser@evneza.app";
    private static GeckoEnvironment instance;
    final GeckoRuntime runtime;
    /**
     * Completes with the extension once installation succeeds, or exceptionally if it fails.
     */
    final CompletableFuture<WebExtension> ready = new CompletableFuture<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pending cookie requests keyed by message id; entries leave on reply, timeout, send failure
     * or disconnect.
     */
    private final Map<String, CompletableFuture<Object>> requests = new HashMap<>();
    private WebExtension.Port control;
    /**
     * Replaced with a fresh future on disconnect, so requests made afterwards wait for the next
     * connection; a failed install completes it exceptionally instead.
     */
    private CompletableFuture<WebExtension.Port> controlReady = new CompletableFuture<>();

    private GeckoEnvironment(Context context) {
        GeckoRuntimeSettings settings = new GeckoRuntimeSettings.Builder()
                .javaScriptEnabled(true)
                .consoleOutput(true)
                .remoteDebuggingEnabled(false)
                .build();
        runtime = GeckoRuntime.create(context, settings);
        // Loads the extension from the app's bundled assets under the fixed id.
        runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/evneza-browser/", EXTENSION)
                .accept(extension -> {
                    extension.setMessageDelegate(new WebExtension.MessageDelegate() {
                        @Override
                        public void onConnect(WebExtension.Port port) {
                            WebExtension.MessageSender sender = port.sender;
                            // Rejects ports from another extension, ports tied to a tab session,
                            // and ports opened outside the extension environment.
                            if (!EXTENSION.equals(sender.webExtension.id)
                                    || sender.session != null
                                    || sender.environmentType
                                            != WebExtension.MessageSender.ENV_TYPE_EXTENSION) {
                                port.disconnect();
                                return;
                            }
                            control = port;
                            port.setDelegate(new WebExtension.PortDelegate() {
                                @Override
                                public void onPortMessage(Object value, WebExtension.Port sender) {
                                    // Ignores messages from a superseded port and payloads that
                                    // are not JSON objects.
                                    if (sender != control
                                            || !(value instanceof JSONObject)) {
                                        return;
                                    }
                                    JSONObject message = (JSONObject) value;
                                    // remove makes each id settle at most once; replies for
                                    // timed-out or unknown ids find nothing and are dropped.
                                    CompletableFuture<Object> future =
                                            requests.remove(message.optString("id"));
                                    if (future == null) {
                                        return;
                                    }
                                    // A missing success field reads as false, so a malformed reply
                                    // fails the request with its error text or the default
                                    // message.
                                    if (message.optBoolean("success")) {
                                        future.complete(message.opt("result"));
                                    } else {
                                        future.completeExceptionally(
                                                new IllegalStateException(message.optString(
                                                        "error",
                                                        "Gecko cookie operation failed"
                                                ))
                                        );
                                    }
                                }

                                @Override
                                public void onDisconnect(WebExtension.Port disconnected) {
                                    // Only the current port's disconnect resets state; an older
                                    // port closing after a reconnect is ignored.
                                    if (disconnected != control) {
                                        return;
                                    }
                                    control = null;
                                    controlReady = new CompletableFuture<>();
                                    // Every in-flight request fails at once because its reply can
                                    // no longer arrive.
                                    for (CompletableFuture<Object> pending : requests.values()) {
                                        pending.completeExceptionally(
                                                new IllegalStateException(
                                                        "Gecko cookie transport disconnected"
                                                )
                                        );
                                    }
                                    requests.clear();
                                }
                            });
                            // Completes whichever future is current, releasing requests queued
                            // while no port was connected.
                            controlReady.complete(port);
                        }
                    }, "evneza_control");
                    ready.complete(extension);
                }, failure -> {
                    // Install failure fails both futures, so queued and later requests fail at
                    // once instead of waiting for the timeout.
                    ready.completeExceptionally(failure);
                    controlReady.completeExceptionally(failure);
                });
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls build only one
     * runtime.
     */
    static synchronized GeckoEnvironment get(Context context) {
        if (instance == null) {
            instance = new GeckoEnvironment(context.getApplicationContext());
        }
        return instance;
    }

    CompletableFuture<Object> request(String operation, String url, String header) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        // The request map and controlReady are touched here on the main looper rather than on the
        // caller's thread.
        main.post(() -> {
            String id = UUID.randomUUID().toString();
            Runnable timeout = () -> {
                requests.remove(id);
                future.completeExceptionally(
                        new IllegalStateException("Gecko cookie operation timed out")
                );
            };
            // The timeout is armed before a port is known, so the 30 000 ms covers waiting for a
            // connection as well as the reply.
            main.postDelayed(timeout, 30_000);
            // Any completion, whether reply, failure or timeout, cancels the pending timeout
            // callback.
            future.whenComplete((value, failure) -> main.removeCallbacks(timeout));
            // controlReady is read when this runnable runs, so a request posted after a disconnect
            // waits on the new future; the send itself happens in a further main-looper post.
            controlReady.whenComplete((port, failure) -> main.post(() -> {
                // The timeout may already have fired while the request waited for a port.
                if (future.isDone()) {
                    return;
                }
                if (failure != null) {
                    future.completeExceptionally(failure);
                    return;
                }
                try {
                    // Registered before sending so a fast reply finds its future.
                    requests.put(id, future);
                    port.postMessage(new JSONObject()
                            .put("id", id)
                            .put("operation", operation)
                            .put("url", url)
                            .put("header", header));
                } catch (Exception error) {
                    // JSON or send failures undo the registration so the id cannot be answered
                    // later.
                    requests.remove(id);
                    future.completeExceptionally(error);
                }
            }));
        });
        return future;
    }

}
