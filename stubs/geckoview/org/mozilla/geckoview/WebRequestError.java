// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    /**
     * Carries only a message; GeckoView's version also carries code and category.
     */
    public WebRequestError(String message) {
        super(message);
    }
}
