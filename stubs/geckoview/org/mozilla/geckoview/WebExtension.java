// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * An installed extension. Its scripts don't run here: when the app listens for the
 * "evneza_control" port, this class stands in for the background script, connects that port and
 * answers cookie get and set requests on the runtime's jar.
 */
public class WebExtension {
    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    public static class MessageSender {
        public static final int ENV_TYPE_EXTENSION = 1;
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;

        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;
        public final int environmentType;
        private final boolean topLevel;

        public MessageSender(WebExtension webExtension, GeckoSession session, String url,
                int environmentType, boolean topLevel) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
            this.environmentType = environmentType;
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    /** One end of a port; peer receives what the app posts on it. */
    public static class Port {
        public final MessageSender sender;
        private final Consumer<Object> peer;
        private PortDelegate delegate;
        private boolean disconnected;

        public Port(MessageSender sender, Consumer<Object> peer) {
            this.sender = sender;
            this.peer = peer;
        }

        public void postMessage(JSONObject message) {
            // Hands the message straight to peer on the calling thread, with no extension on the
            // other side.
            if (!disconnected) peer.accept(message);
        }

        public void disconnect() {
            // Only marks the port. Nothing is notified, and replies that answer has already queued
            // are then dropped.
            disconnected = true;
        }

        public boolean isDisconnected() {
            return disconnected;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public PortDelegate getDelegate() {
            return delegate;
        }
    }

    public final String id;
    public final String location;
    GeckoRuntime runtime;
    private final Handler main = new Handler(Looper.getMainLooper());

    public WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        // Any other nativeApp, or a null delegate, is ignored here rather than registering or
        // clearing a delegate.
        if (delegate == null || !"evneza_control".equals(nativeApp)) return;
        Port[] port = new Port[1];
        port[0] = new Port(new MessageSender(this, null, location,
                MessageSender.ENV_TYPE_EXTENSION, false), message -> answer(port[0], (JSONObject) message));
        // onConnect runs at once inside setMessageDelegate, not later when a script connects the
        // port.
        delegate.onConnect(port[0]);
    }

    private void answer(Port port, JSONObject request) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("id", request.optString("id"));
            String url = request.getString("url");
            switch (request.getString("operation")) {
                case "get":
                    reply.put("result", runtime.cookies().get(url));
                    break;
                case "set":
                    runtime.cookies().set(url, request.getString("header"));
                    reply.put("result", true);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown cookie operation");
            }
            reply.put("success", true);
        } catch (Exception error) {
            reply.remove("result");
            try {
                reply.put("success", false).put("error", error.toString());
            } catch (Exception ignored) {
            }
        }
        main.post(() -> {
            if (!port.isDisconnected() && port.getDelegate() != null) {
                port.getDelegate().onPortMessage(reply, port);
            }
        });
    }
}
