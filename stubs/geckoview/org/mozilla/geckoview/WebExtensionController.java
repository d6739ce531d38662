// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

public class WebExtensionController {
    private final GeckoRuntime runtime;

    WebExtensionController(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    /** Completes with the built-in extension; its background part is played by WebExtension. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        // Loads nothing from uri, so it never completes exceptionally.
        WebExtension extension = new WebExtension(uri, id);
        extension.runtime = runtime;
        return GeckoResult.fromValue(extension);
    }
}
