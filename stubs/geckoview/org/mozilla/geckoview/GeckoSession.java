// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain engine: loadUri asks the navigation delegate, fetches the page over HTTP with the
 * runtime's cookies and drives the location, progress and content delegates. No page script runs;
 * a test plays the page through the delegates and ports.
 */
public class GeckoSession {
    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> permissions, Boolean hasUserGesture) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStop(GeckoSession session, boolean success) {
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }

        default void onExternalResponse(GeckoSession session, WebResponse response) {
        }
    }

    public interface PermissionDelegate {
        class ContentPermission {
        }
    }

    public interface PromptDelegate {
        final class PromptResponse {
            public final BasePrompt prompt;
            public final boolean confirmed;
            /** The confirmed ids or URIs; null when dismissed. */
            public final Object value;

            PromptResponse(BasePrompt prompt, boolean confirmed, Object value) {
                this.prompt = prompt;
                this.confirmed = confirmed;
                this.value = value;
            }
        }

        interface PromptInstanceDelegate {
            default void onPromptDismiss(BasePrompt prompt) {
            }

            default void onPromptUpdate(BasePrompt prompt) {
            }
        }

        class BasePrompt {
            public final String title;
            private PromptInstanceDelegate delegate;
            private boolean complete;

            protected BasePrompt(String title) {
                this.title = title;
            }

            public PromptResponse dismiss() {
                return answer(false, null);
            }

            protected PromptResponse answer(boolean confirmed, Object value) {
                complete = true;
                return new PromptResponse(this, confirmed, value);
            }

            public boolean isComplete() {
                return complete;
            }

            public void setDelegate(PromptInstanceDelegate delegate) {
                this.delegate = delegate;
            }

            public PromptInstanceDelegate getDelegate() {
                return delegate;
            }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;
            }

            public static class Choice {
                public final String id;
                public final String label;
                public final boolean disabled;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                public Choice(String id, String label, boolean disabled, boolean selected,
                        boolean separator, Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.disabled = disabled;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }

            public final String message;
            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String title, String message, int type, Choice[] choices) {
                super(title);
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(String[] ids) {
                return answer(true, ids);
            }
        }

        class FilePrompt extends BasePrompt {
            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
                public static final int FOLDER = 3;
            }

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(String title, int type, String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return answer(true, uris);
            }
        }

        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }
    }

    /** The message delegates that the app sets for this session's pages. */
    public static class SessionController {
        private final Map<String, WebExtension.MessageDelegate> delegates = new HashMap<>();

        public void setMessageDelegate(WebExtension extension, WebExtension.MessageDelegate delegate,
                String nativeApp) {
            delegates.put(extension.id + "/" + nativeApp, delegate);
        }

        public WebExtension.MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return delegates.get(extension.id + "/" + nativeApp);
        }
    }

    private final SessionController controller = new SessionController();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final List<String> history = new ArrayList<>();
    private int current = -1;
    private int load;
    private GeckoRuntime runtime;
    private NavigationDelegate navigation;
    private ProgressDelegate progress;
    private ContentDelegate content;
    private PromptDelegate prompt;

    public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigation; }
    public void setProgressDelegate(ProgressDelegate delegate) { progress = delegate; }
    public void setContentDelegate(ContentDelegate delegate) { content = delegate; }
    public ContentDelegate getContentDelegate() { return content; }
    public void setPromptDelegate(PromptDelegate delegate) { prompt = delegate; }
    public PromptDelegate getPromptDelegate() { return prompt; }
    public SessionController getWebExtensionController() { return controller; }

    /**
     * This only keeps the runtime, and fetch does nothing until it is set. GeckoView's open starts
     * the session in the engine.
     */
    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public void close() {
        stop();
        runtime = null;
        network.shutdownNow();
    }

    /**
     * No effect here, whereas in GeckoView it marks the session visible or hidden.
     */
    public void setActive(boolean active) {
    }

    public void stop() {
        load++;
    }

    public void loadUri(String uri) {
        main.post(() -> {
            GeckoResult<AllowOrDeny> decision = navigation == null ? null
                    : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (decision == null) decision = GeckoResult.fromValue(AllowOrDeny.ALLOW);
            decision.accept(answer -> {
                if (answer == AllowOrDeny.ALLOW) fetch(uri, true);
            }, null);
        });
    }

    public void goBack() {
        if (current > 0) fetch(history.get(--current), false);
    }

    private void fetch(String uri, boolean push) {
        int id = ++load;
        GeckoRuntime engine = runtime;
        if (engine == null) return;
        network.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                // Redirects are not followed here, so a 3xx answer counts as a finished load of
                // the requested URI. GeckoView follows the redirect.
                connection.setInstanceFollowRedirects(false);
                String cookies = engine.cookies().get(uri);
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                int status = connection.getResponseCode();
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() == null) continue;
                    headers.put(header.getKey(), header.getValue().get(0));
                    if (header.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String value : header.getValue()) engine.cookies().set(uri, value);
                    }
                }
                String disposition = connection.getHeaderField("Content-Disposition");
                if (status < 400 && disposition != null
                        && disposition.toLowerCase(Locale.ROOT).startsWith("attachment")) {
                    WebResponse response = new WebResponse(uri, status, headers, connection.getInputStream());
                    main.post(() -> {
                        if (id == load && content != null) content.onExternalResponse(this, response);
                    });
                    return;
                }
                try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (body != null) body.readAllBytes();
                }
                main.post(() -> {
                    if (id != load) return;
                    if (push) {
                        history.subList(current + 1, history.size()).clear();
                        history.add(uri);
                        current++;
                    }
                    if (navigation != null) {
                        navigation.onLocationChange(this, uri, Collections.emptyList(), false);
                        navigation.onCanGoBack(this, current > 0);
                    }
                    if (progress != null) progress.onPageStop(this, status < 400);
                });
            } catch (IOException error) {
                main.post(() -> {
                    if (id == load && navigation != null) {
                        // The GeckoResult returned by onLoadError is ignored here, whereas
                        // GeckoView loads the error page URI it completes with.
                        navigation.onLoadError(this, uri, new WebRequestError(error.toString()));
                    }
                });
            }
        });
    }
}
