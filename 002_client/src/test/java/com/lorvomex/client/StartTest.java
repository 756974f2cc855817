/*
 * Starts the MIDlet with nav_gohome as its start script and holds it while page 49 shows the load
 * progress. It checks the progress bar and the trace, then releases it. Finally it waits for home
 * page 90000 and checks its title and soft keys.
 */
package com.lorvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvomex.client.layout.SoftKeys;

import org.junit.Test;

/** Start job: page 49 shows the load progress, then the home page 90000 comes up with its soft keys. */
public class StartTest extends MidletHarness {

    @Test
    public void startShowsLoadProgressThenHome() {
        start("nav_gohome");
        awaitHeld();
        assertEquals(49, pageId());
        assertEquals("ProgressBar", widget("2").getClass().getSimpleName());
        // The bar's value, 100, is the same figure the trace records in update(100,100).
        assertEquals(new Integer(100), field(widget("2"), "value"));
        assertTrue(trace().contains("document.getWidget(2).update(100,100) @49"));

        release();
        waitFor("the home page", () -> pageId() == 90000 && "0".equals(text("count")));
        assertEquals("Lorvomex", text("title"));
        SoftKeys keys = screen().getProgressIndicator();
        assertEquals("Sync", keys.getDefaultText());
        assertEquals("Exit", keys.getCancelText());
    }
}
