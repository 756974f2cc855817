/*
 * Exercises the pag_ commands on page 905 and the widget commands on its progress bar, soft keys
 * and text widget. Results are checked through memory values, soft key labels, painted pixels and
 * layout values such as ^WGT_txt_X.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5, pag_ commands of the layout container: soft keys, key maps, handlers, widgets. */
public class PagTest {
    @Test
    public void pageCommands() throws Exception {
        start();
        load(data("/jobs.mml"));
        send("nav_goto(905)");
        soft("Go");
        soft("Back");
        assertEquals("1", value("*D") + "");
        assertEquals("1", value("*C"));
        key('5');
        assertEquals("5", value("*K"));
        key('7');
        assertEquals("all", value("*K"));
        repeat(DOWN);
        assertEquals("rpt", value("*K"));
        send("pag_hnd(iPING)");
        assertEquals("pong", value("*H"));

        // Half the range: the pixel at x 20 falls in the red fill, while x 80 stays white until
        // the bar is set to 100 of 100.
        send("pag_prg_set(50,100)");
        paint();
        assertEquals(0xff0000, rgb(20, 5));
        assertEquals(0xffffff, rgb(80, 5));
        // The escaped comma keeps both numbers inside set(...) instead of splitting the arguments
        // of pag_wgt_notify itself.
        send("pag_wgt_notify(prg,set(100\\,100))");
        paint();
        assertEquals(0xff0000, rgb(80, 5));

        // a hidden soft key comes back with the same label
        String[] keys = {"sk1", "Go", "sk2", "Back"};
        // Steps by two over name and label pairs, sk1 with Go and then sk2 with Back, hiding each
        // key and showing it again.
        for (int i = 0; i < 4; i += 2) {
            send("pag_pag_visible(" + keys[i] + ",false)");
            assertFalse(labels().contains(keys[i + 1]));
            send("pag_pag_visible(" + keys[i] + ",t)");
            assertTrue(labels().contains(keys[i + 1]));
        }

        send("pag_pag_visible(txt,f)");
        assertFalse(dark(3, 20, 40, 12));
        // 60[+]10 is evaluated to 70 before the text widget moves, and the dark check then looks
        // for the text at its new place.
        send("pag_pag_visible(txt,t)#pag_pag_setloc(txt,40,60[+]10)");
        assertEquals("40", widget("^WGT_txt_X"));
        assertEquals("70", widget("^WGT_txt_Y"));
        assertTrue(dark(40, 70, 40, 12));
    }
}
