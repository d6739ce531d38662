// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class WebResponse {
    public final String uri;
    public final int statusCode;
    /** Header names are matched without regard to case. */
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final InputStream body;

    /**
     * Public constructor, where GeckoView builds responses through WebResponse.Builder.
     */
    public WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body) {
        this.uri = uri;
        this.statusCode = statusCode;
        this.headers.putAll(headers);
        this.body = body;
    }
}
