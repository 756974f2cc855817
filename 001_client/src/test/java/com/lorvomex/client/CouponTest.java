package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.model.CellRepository;

import java.util.Vector;

import org.junit.Test;

/** Job 7, coupons: list, detail, use, counts, time left, expiry. */
public class CouponTest {
    @Test
    public void coupons() throws Exception {
        start();
        load(data("/jobs.mml"));
        long soon = System.currentTimeMillis() + 20 * 86400000L + 3600000L;
        load("cnt:16:0:7:cpn:902:0:" + soon + ":name:Echo:GROUPID:7");
        assertNull(CellRepository.getInstance().getCell(14));  // expired, dropped at load
        send("nav_goto(901)");  // !used by name: Alpha 12, Bravo 11, Charlie 13, Delta 15, Echo 16
        assertEquals("12", value("@id"));
        send("mem_set(*CNT,^SPC_CPNCNT)");
        assertEquals("5", value("*CNT"));
        assertEquals("[(5)]", row(0, 1));
        assertEquals("[Expires in > 1 year]", row(3, 2));
        assertEquals("[Expires in 2 weeks]", row(4, 2));
        soft("Open");
        assertEquals(902, Controller.getInstance().getCurrentPageId());
        assertEquals("Alpha", value("$name"));
        soft("Use");  // mem_set($used,1)#nav_back
        assertEquals(901, Controller.getInstance().getCurrentPageId());
        assertTrue(CellRepository.getInstance().getCell(12).isUsed());
        assertEquals("11", value("@id"));
        assertEquals("[(4)]", row(0, 1));

        load("cnt:17:0:1:cpn:902:0::name:Foxtrot:GROUPID:1");  // group 1: the home list's sequence
        send("nav_gohome");
        send("mem_set(*CNT,^SPC_CPNCNT)");
        assertEquals("1", value("*CNT"));
        assertEquals(1, CellRepository.getInstance().findCells(1, "!used", null, "cpn").size());
    }

    /** The lines of element e in row r of the layout's list. */
    static String row(int r, int e) throws Exception {
        Object grid = ((Vector) get(Controller.getInstance().getLayout(), "elements")).elementAt(0);
        Object el = ((Vector) ((Vector) get(grid, "rows")).elementAt(r)).elementAt(e);
        return get(el, "lines").toString();
    }
}
