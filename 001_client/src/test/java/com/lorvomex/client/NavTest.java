/*
 * Walks the nav_ commands over the pages loaded from jobs.mml. It opens a coupon from list 901 and
 * goes back with the focused row kept, opens page 902 on other cells and steps back two entries.
 * It then goes home with and without *USRREG set.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3, nav_ commands with history and restored scroll. */
public class NavTest {
    @Test
    public void navigation() throws Exception {
        Controller c = start();
        load(data("/jobs.mml"));
        send("nav_goto(901)");
        // Two DOWN presses move the focus from the first row to cell 13.
        key(DOWN);
        key(DOWN);
        assertEquals("13", value("@id"));
        soft("Open");  // nav_goto(@layout) on the selected coupon
        assertEquals(902, c.getCurrentPageId());
        assertEquals("13", value("$id"));
        send("nav_back");
        assertEquals(901, c.getCurrentPageId());
        assertEquals("13", value("@id"));
        send("nav_goto(902,11)");
        assertEquals("Bravo", value("$name"));
        // An empty page id keeps page 902 and only switches the cell it shows, from 11 to 12.
        send("nav_goto(,12)");
        assertEquals(902, c.getCurrentPageId());
        assertEquals("Alpha", value("$name"));
        // Two entries back skips both visits of 902 and lands on 901, with its focus on 13 again.
        send("nav_goback(2)");
        assertEquals(901, c.getCurrentPageId());
        assertEquals("13", value("@id"));
        send("nav_gohome");
        assertEquals(50, c.getCurrentPageId());
        assertNull(c.getCurrentPage());
        // Home depends on *USRREG. Unset, it stays on 50 with no current page; set, it goes to
        // page 903.
        send("mem_set(*USRREG,true)#nav_gohome");
        assertEquals(903, c.getCurrentPageId());
        assertEquals("Home", value("$name"));
    }
}
