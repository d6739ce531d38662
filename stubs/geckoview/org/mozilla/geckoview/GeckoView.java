// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

import android.content.Context;
import android.view.View;

/** Draws nothing: the stand-in renders no page. */
public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    /**
     * Overwrites any session, where GeckoView throws while one is open.
     */
    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }
}
