/*
 * Runs command batches on the test pages joined at class start and checks the variables they
 * leave, read through value(). The loyalty test reads card fields, counts and lists, then deletes
 * both loyalty entries and expects a zero count with no error code, still on page 90000. The
 * coupons test goes to page 500 and checks per-page state, including across a page unload. It then
 * runs a synchronous and an asynchronous query, and a received response whose save comes before
 * its coupon.
 */
package com.lorvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data jobs loy_ / mem_loy and the coupons (Promotion through ContentCache). */
public class DataJobsTest extends JobsHarness {

    @BeforeClass
    public static void up() throws Exception {
        // The MIDlet and the pages are set up once for the class, so both tests share the same
        // program state.
        startWithPages();
    }

    @Test
    public void loyalty() {
        call("loy_info(L1,1,~F1)#loy_info(L1,0,*F0)#loy_cnt(mer,-1,~N)#loy_cnt(mer,2,~N2)#loy_cnt(cpn,-1,~C)"
            + "#loy_cstate(500,~CS)#loy_query(mer,2,LL)#mem_arr(~Q,get,LL)#loy_query(cpn,0,CL)#mem_arr(~CL,size,CL)");
        assertEquals("1234", value("~F1"));
        assertEquals("Acme", value("*F0"));
        assertEquals("2", value("~N"));
        assertEquals("1", value("~N2"));
        assertEquals("1", value("~C"));
        assertEquals("0", value("~CS"));
        assertEquals("L1", value("~Q"));
        assertEquals("1", value("~CL"));

        call("mem_loy(L2,1,~M)#mem_loy(ALL,get)#mem_arr(~AN,size,ALL)");
        assertEquals("99", value("~M"));
        // With both entries gone, the count with -1 has nothing left to count and comes back as 0.
        call("mem_loy(L1,del)#mem_loy(L2,del)#loy_cnt(mer,-1,~N)");
        assertEquals("0", value("~N"));
        // deleting the last one is no store error
        assertEquals("", value("~ERR_CODE"));
        assertEquals(90000, pageId());
    }

    @Test
    public void coupons() {
        call("nav_goto(,500)");
        assertEquals("Ten off", text("t"));
        assertEquals("Other", value("$[502]TITLE"));
        assertEquals("", value("$[501]TITLE"));
        // The unqualified $cpnstate is written while page 500 is current, so it reads back as
        // $[500]cpnstate even after page 500 is unloaded.
        call("mem_set($cpnstate,1,$[502]cpnstate,2)#mem_unload(500)");
        assertEquals("1", value("$[500]cpnstate"));
        assertEquals("2", value("$[502]cpnstate"));
        call("mem_clr($cpnstate)");
        assertEquals("", value("$cpnstate"));

        // The query matches two entries, and index 1 of the result ordered by priority is 502.
        call("mem_syncquery(cnt,Q,IS_CPG,true,orderby,priority)#mem_arr(~QN,size,Q)#mem_arr(~Q1,get,Q,1)");
        assertEquals("2", value("~QN"));
        assertEquals("502", value("~Q1"));
        call("nav_goto(300)");
        call("mem_asyncquery(cnt,list,got,savetype,save)");
        assertEquals("1", value("~GOT"));
        assertEquals("Ten off", value("~GOT0"));
        // The asynchronous query fills only the ~GOT variables; it leaves the page value of 501
        // unloaded.
        assertTrue(value("$[501]TITLE").length() == 0);

        // a save for a coupon not received yet waits without holding back the next one
        receive("sav:600;cnt:601:1:0:cpn:101:::0:0:TITLE:Late;sav:601;");
        // 601 ends in the save state although its save arrived after the save for 600, whose
        // coupon never came.
        call("mem_state(~S601,601)");
        assertEquals("save", value("~S601"));
    }
}
