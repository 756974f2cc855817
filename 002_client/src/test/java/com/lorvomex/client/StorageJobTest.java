package com.lorvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Storage: globals, coupon edits, loyalty data and the log survive a restart of the MIDlet. */
public class StorageJobTest extends JobsHarness {

    @Test
    public void dataSurvivesRestart() throws Exception {
        startWithPages();
        long soon = System.currentTimeMillis() + 1500;
        receive("cnt:503:1:7:cpn:101::" + soon + ":0:0:TITLE:Soon gone;sav:503;loy:L3:Cafe:77:1;"
                + "cnt:504:1:7:cpn:101:::0:0:TITLE:Cached;cnt:505:1:7:cpn:101:::0:0:TITLE:Deleted;sav:504:505;");
        receive("map:504:2_cnt;");  // the server makes a kept record a cached one
        call("mem_set(*G1,kept,*G2,gone,$[500]cpnstate,1)#mem_clr(*G2)#logit(first)#logit(second)");
        assertEquals("Soon gone", value("$[503]TITLE"));
        Thread.sleep(1600);

        restart();
        assertEquals("kept", value("*G1"));
        assertEquals("", value("*G2"));
        assertEquals("1", value("$[500]cpnstate"));
        assertEquals("Ten off", value("$[500]TITLE"));
        assertEquals("", value("$[503]TITLE"));
        call("loy_info(L3,0,~L)#mem_arr(~HN,size,held)");
        assertEquals("Cafe", value("~L"));
        assertEquals("2", value("~HN"));  // 500 and 505
        assertTrue(logHeld(), logHeld().indexOf("log:first;log:second;") >= 0);
        assertEquals(logHeld().indexOf("log:first;"), logHeld().lastIndexOf("log:first;"));
        assertEquals("Cached", value("$[504]TITLE"));
        call("mem_freecache");
        assertEquals("", value("$[504]TITLE"));

        // a deleted record is gone after a restart, and the start reaches home with the rest
        call("mem_delete(505)");
        restart();
        assertEquals(90000, pageId());
        assertEquals("1", value("~HELD"));
        assertEquals("", value("$[505]TITLE"));
        assertEquals("Ten off", value("$[500]TITLE"));

        // mem_format wipes the store but keeps the globals
        call("mem_format");
        restart();
        assertEquals("kept", value("*G1"));
        assertEquals("", value("$[500]TITLE"));
    }
}
