/*
 * Drives mem_set, mem_clr and mem_flush through command batches and checks the results by value
 * lookups and the cell repository. Page 902 opened on cell 11 gives the $ references a target, and
 * list pages 901 and 904 give @ references a focused row. mem_flush then drops two cells while a
 * third stays.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.model.CellRepository;

import org.junit.Test;

/** Job 4, mem_ set / clr on each kind of reference, expressions and flush. */
public class MemTest {
    @Test
    public void memory() throws Exception {
        start();
        load(data("/jobs.mml"));
        send("nav_goto(902,11)");
        // Bracketed operators are evaluated: 2[*]3[+]1 gives 7 and 10[/]4 gives 2. *G[-]1 reads
        // the 7 just set and gives 6, and 1[/]0 yields 0.
        send("mem_set($note,hi)#mem_set(*G,2[*]3[+]1)#mem_set(~S,10[/]4)#mem_set(*H,*G[-]1)#mem_set(*Z,1[/]0)");
        assertEquals("hi", value("$note"));
        assertEquals("7", value("*G"));
        assertEquals("2", value("~S"));
        assertEquals("6", value("*H"));
        assertEquals("0", value("*Z"));
        send("mem_clr($note)#mem_clr(*G)#mem_clr(~S)");
        assertEquals("", value("$note") + value("*G") + value("~S"));

        send("nav_goto(901)");  // target: the first coupon of the list
        send("mem_set(@tag,x)");
        assertEquals("x", CellRepository.getInstance().getCell(12).getAttribute("tag"));
        send("mem_clr(@tag)");
        assertEquals("", value("@tag"));
        send("nav_goto(904)");  // target: the row's command text
        // The value set on @cmd is itself a command batch, which the Pick soft key then runs.
        send("mem_set(@cmd,mem_set(*Q,1))");
        soft("Pick");
        assertEquals("1", value("*Q"));

        // Cell 13 comes from the same data but is not named, so it must still be there after the
        // flush.
        send("mem_flush(11,12)");
        assertNull(CellRepository.getInstance().getCell(11));
        assertNull(CellRepository.getInstance().getCell(12));
        assertNotNull(CellRepository.getInstance().getCell(13));
    }
}
