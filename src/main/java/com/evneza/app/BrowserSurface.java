/*
 * Defines the abstract web-content surface the app hosts: navigation, authenticated loading,
 * cookie reading, named commands, user agent and lifecycle calls. Events go back out through
 * Listener, and Bridge answers named method calls with JSON arguments. Resource carries a
 * response's MIME type, status, reason, headers and body stream. Subclasses supply the view and
 * all the behavior; this class only adds background color and a JSON helper.
 */
package com.evneza.app;

import android.net.Uri;
import android.view.View;

import java.io.InputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class BrowserSurface {
    interface Bridge {
        Object invoke(String method, JSONArray arguments) throws Exception;
    }

    static final class Resource {
        final String mime;
        final int status;
        final String reason;
        final Map<String, String> headers;
        final InputStream body;

        Resource(String mime, int status, String reason,
            Map<String, String> headers, InputStream body) {
            this.mime = mime;
            this.status = status;
            this.reason = reason;
            this.headers = headers;
            this.body = body;
        }
    }

    interface Listener {
        boolean sameHost(String url);
        void external(String url);
        void documentReady();
        void failure(String message);
        Resource media(Uri uri, String method, Map<String, String> headers);
        void console(String level, String message, String source, int line);

        /**
         * No-op by default, so implementations may ignore diagnostic events.
         */
        default void diagnostic(JSONObject event) {}
        void chooseFiles(String[] acceptedTypes, boolean allowsMultiple,
            boolean directory, String title, Consumer<Uri[]> callback);
        void download(String url, String mimeType, String disposition, InputStream body);
    }

    abstract View view();
    abstract boolean canGoBack();
    abstract void goBack();
    abstract void stopLoading();
    abstract void loadAuthenticated(String url, String hostSetCookie,
        BooleanSupplier stillCurrent, Consumer<String> failure);
    abstract String cookies(String url) throws Exception;
    abstract String getUrl();
    abstract String identity();
    abstract void command(String name, JSONObject parameters, Consumer<String> result);
    abstract String userAgent();
    abstract void onPause();
    abstract void onResume();
    abstract void destroy();

    void setBackgroundColor(int color) { view().setBackgroundColor(color); }
    /**
     * Ignores the dark flag and only sets the background to the top color; subclasses can override
     * this.
     */
    void setAppearance(boolean ignoredWindowUsesDark, int topColor) { setBackgroundColor(topColor); }

    /**
     * Wraps the checked JSON error in an unchecked one. For example, a NaN double, which
     * JSONObject.put rejects, becomes an IllegalArgumentException.
     */
    static JSONObject payload(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }
}
