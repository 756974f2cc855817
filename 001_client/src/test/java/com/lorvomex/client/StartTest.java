package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The start job: layout 49 from /defaultdata.mml, its load steps, iINITDONE, then home. */
public class StartTest {
    @Test
    public void startsOnLayout49AndGoesHomeTo50() throws Exception {
        Controller c = start();
        assertTrue(log.toString(), log.contains("49 pag_prg_set(20,100)"));
        assertTrue(log.contains("49 pag_prg_set(100,100)"));
        assertTrue(log.contains("49 pag_hnd(iINITDONE)"));
        assertTrue(log.contains("49 nav_gohome"));
        assertEquals(50, c.getCurrentPageId());
        assertNotNull(c.getLayout());
        assertEquals(Arrays.asList("Open", "Sync"), labels());
        // the title "My coupons" is drawn in black near the top of the content area
        int[] px = paint();
        int w = current().getWidth();
        int dark = 0;
        for (int i = 16 * w; i < 34 * w; i++) {
            if ((px[i] & 0xffffff) == 0) {
                dark++;
            }
        }
        assertTrue("title drawn: " + dark, dark > 30);
    }
}
