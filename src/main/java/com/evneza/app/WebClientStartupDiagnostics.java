/*
 * Collects a bounded list of page error messages during one web client startup and turns them,
 * with the WebView version and user agent, into diagnostic text. begin clears the list and opens
 * collection, record accepts errors only until complete closes it, and details or failure build
 * the report.
 */
package com.evneza.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

final class WebClientStartupDiagnostics
{
    private static final int MAX_ERRORS = 8;
    private static final int MAX_MESSAGE = 2048;

    private final List<String> errors = new ArrayList<>();
    private String environment = "";
    private boolean collecting;

    void begin(String webViewVersion, String userAgent)
    {
        errors.clear();
        collecting = true;
        environment = "WebView: " + webViewVersion + "\nUser-Agent: " + userAgent;
    }

    boolean record(String message, String sourceUrl, int line)
    {
        // Returns false for any message it drops: outside a begin–complete window, blank, or once
        // eight are stored.
        if (!collecting || message == null || message.trim().isEmpty() || errors.size() >= MAX_ERRORS) return false;
        if (message.length() > MAX_MESSAGE) message = message.substring(0, MAX_MESSAGE) + "…";
        String source = sourceLocation(sourceUrl);
        if (!source.isEmpty()) message = source + ":" + line + "\n" + message;
        // Duplicates are checked after the location prefix, so the same text from two lines is
        // kept twice.
        if (errors.contains(message)) return false;
        errors.add(message);
        return true;
    }

    void complete()
    {
        collecting = false;
    }

    String details()
    {
        // Stays empty until begin has run, so failure then returns the summary alone.
        if (environment.isEmpty()) return "";
        return environment + (errors.isEmpty() ? "" : "\n\n原始页面错误：\n" + String.join("\n\n", errors));
    }

    String failure(String summary)
    {
        String details = details();
        return details.isEmpty() ? summary : details + "\n\n" + summary;
    }

    // Reduces a URL to scheme, host, port and path, dropping query and fragment.
    private static String sourceLocation(String sourceUrl)
    {
        if (sourceUrl == null || sourceUrl.isEmpty()) return "";
        try
        {
            URI uri = URI.create(sourceUrl);
            if (uri.getScheme() != null && uri.getHost() != null)
            {
                return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
                        + (uri.getRawPath() != null ? uri.getRawPath() : "");
            }
        }
        catch (IllegalArgumentException ignored)
        {
        }
        int query = sourceUrl.indexOf('?');
        int fragment = sourceUrl.indexOf('#');
        // Fallback for URLs without scheme and host: "a/b?x#y" becomes "a/b", capped at 512
        // characters.
        return sourceUrl.substring(0, Math.min(Math.min(query < 0 ? sourceUrl.length() : query,
                fragment < 0 ? sourceUrl.length() : fragment), 512));
    }
}
