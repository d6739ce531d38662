// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static class Builder {
        /**
         * Ignored here, while GeckoView's builder applies it.
         */
        public Builder javaScriptEnabled(boolean enabled) {
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
