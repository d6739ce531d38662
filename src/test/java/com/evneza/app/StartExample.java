/*
 * Starts the app once, waits for the startup screen to go, then prints each startup label that was
 * shown followed by the page URL.
 */
package com.evneza.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches the app on the stand-ins, prints each startup label, then the page's URL. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        try (StartedApp app = new StartedApp()) {
            app.ready();
            app.labels.forEach(label -> System.out.println("label: " + label));
            System.out.println("page:  " + app.url());
        }
    }
}
