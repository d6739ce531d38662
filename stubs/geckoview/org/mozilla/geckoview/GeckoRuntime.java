// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The engine: a cookie jar shared by its sessions and the built-in extension's background. */
public class GeckoRuntime {
    /** Cookies by host, as name=value pairs; a Max-Age=0 or Max-Age<0 value deletes its name. */
    public static final class Cookies {
        private final Map<String, Map<String, String>> hosts = new HashMap<>();

        public synchronized String get(String url) {
            Map<String, String> jar = hosts.get(Uri.parse(url).getHost());
            if (jar == null || jar.isEmpty()) return null;
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> cookie : jar.entrySet()) {
                if (header.length() > 0) header.append("; ");
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            return header.toString();
        }

        public synchronized void set(String url, String setCookie) {
            String[] parts = setCookie.split(";");
            int equals = parts[0].indexOf('=');
            if (equals <= 0) throw new IllegalArgumentException("Invalid Set-Cookie value");
            String name = parts[0].substring(0, equals).trim();
            boolean expired = false;
            for (int index = 1; index < parts.length; index++) {
                String attribute = parts[index].trim().toLowerCase(Locale.ROOT);
                if (attribute.startsWith("max-age=")) {
                    expired = Long.parseLong(attribute.substring(8).trim()) <= 0;
                }
            }
            Map<String, String> jar = hosts.computeIfAbsent(Uri.parse(url).getHost(),
                    host -> new LinkedHashMap<>());
            if (expired) {
                jar.remove(name);
            } else {
                jar.put(name, parts[0].substring(equals + 1).trim());
            }
        }
    }

    private final Cookies cookies = new Cookies();
    private final WebExtensionController extensions = new WebExtensionController(this);

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        // Context and settings are ignored here and no engine starts, whereas GeckoView's create
        // launches Gecko with those settings.
        return new GeckoRuntime();
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }

    public Cookies cookies() {
        return cookies;
    }
}
