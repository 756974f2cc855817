/*
 * Checks the client's script commands against a running MIDlet. Each test sends batches of
 * commands joined by '#' through call or run. It then reads back variables, the current page id or
 * widget text to see the effect. The MIDlet and its pages are started once for the whole class, so
 * variables and page history set in one test can still be present in the next. The worker test
 * pauses the batch worker and holds the worker object's monitor so that it can queue a batch at
 * one exact moment.
 */
package com.lorvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvomex.client.model.ContentCache;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script jobs sys_, cnd_ / lop_, nav_, mem_, fun_ / exe_ and str_, run by the started MIDlet. */
public class ScriptJobsTest extends JobsHarness {

    /**
     * Runs once per class. The tests rely on the pages loaded here, such as 100, 101, 102 and 300.
     */
    @BeforeClass
    public static void up() throws Exception {
        startWithPages();
    }

    @Test
    public void systemCommands() throws Exception {
        // a call logs plg_call, asks the platform for tel: and holds the batch until the canvas returns
        call("sys_gc#sys_call(5551234)#mem_set(~AFTERCALL,1)");
        // logHeld() is also the failure message, so a failed check prints the whole held log.
        assertTrue(logHeld(), logHeld().contains("dat:plg_call:phn:5551234:"));
        // ~AFTERCALL is still empty because the rest of the batch waits for returnFromCall().
        assertEquals("", value("~AFTERCALL"));
        returnFromCall();
        assertEquals("1", value("~AFTERCALL"));

        long t = System.currentTimeMillis();
        call("sys_pause(300)#mem_set(~PAUSED,1)");
        // At least 300 ms pass, so sys_pause blocks its batch for that many milliseconds.
        assertTrue(System.currentTimeMillis() - t >= 300);
        assertEquals("1", value("~PAUSED"));

        // ! drops the rest of its batch only
        call("sys_!#mem_set(~DROPPED,1)");
        // A new batch runs normally, which shows that ! stopped only the batch it was in.
        call("mem_set(~KEPT,1)");
        assertEquals("", value("~DROPPED"));
        assertEquals("1", value("~KEPT"));

        call("sys_repaint(4)#sys_forcerepaint");
        call("sys_err(2001,Soft)");
        assertEquals("2001", value("~CLICENT_ERR_CODE"));
        // With code 2001 the code is stored and the page stays 90000; with 1042 below, the message
        // is stored and page 274 comes up.
        assertEquals(90000, pageId());
        call("sys_err(1042,Bad thing)");
        assertEquals("Bad thing", value("~CLICENT_ERR_MSG"));
        assertEquals(274, pageId());
        // Returns home so the next test does not start from page 274.
        call("nav_gohome");
    }

    @Test
    public void conditionsAndLoops() {
        call("mem_set(~A,5,~B,yes,~C,3,~N,0,~R,0)");
        // With ~A=5, ~B=yes and ~C=3, the first condition fails, or ~R would be 1. The elseif (5<6
        // and yes) holds and sets ~R to 2. Its nested if (3>2) sets ~S. The else branch is
        // skipped, and the batch carries on after the outer cnd_endif.
        call("cnd_if((~A>=6&~B=yes)|!~C==3)#mem_set(~R,1)#cnd_elseif(~A<6&~B=yes)#mem_set(~R,2)"
            + "#cnd_if(~C>2)#mem_set(~S,in)#cnd_endif#cnd_else#mem_set(~R,3)#cnd_endif#mem_set(~AFTERIF,1)");
        assertEquals("2", value("~R"));
        assertEquals("in", value("~S"));
        assertEquals("1", value("~AFTERIF"));
        // 5<=4 is false, so only the else branch runs.
        call("cnd_if(~A<=4)#mem_set(~R,4)#cnd_else#mem_set(~R,5)#cnd_endif");
        assertEquals("5", value("~R"));

        // a group nested in a group closes at its own parenthesis
        call("cnd_if((~B=no|(~A=5&~C=3))&~B=yes)#mem_set(~NEST,in)#cnd_else#mem_set(~NEST,out)#cnd_endif");
        // The inner group (5=5 and 3=3) is true, so the outer group is true, and ~B=yes makes the
        // whole test true.
        assertEquals("in", value("~NEST"));
        call("cnd_if((~B=no|(~A=6&~C=3))&~B=yes)#mem_set(~NEST,in)#cnd_else#mem_set(~NEST,out)#cnd_endif");
        // With ~A=6 both sides of the "or" are false, so the outer "and" fails.
        assertEquals("out", value("~NEST"));

        // ~N goes 0, 1, 2, 3. The loop ends when ~N<3 first fails, so ~LOOPED gets 3.
        call("lop_while(~N<3)#mem_set(~N,~N[+]1)#lop_end#mem_set(~LOOPED,~N)");
        assertEquals("3", value("~LOOPED"));
        // ~N is 3 here, so the body never runs and execution resumes after lop_end.
        call("lop_while(~N>5)#mem_set(~NEVER,1)#lop_end#mem_set(~PAST,1)");
        assertEquals("", value("~NEVER"));
        assertEquals("1", value("~PAST"));
    }

    @Test
    public void navigation() {
        call("nav_goto(100)");
        assertEquals(100, pageId());
        // An empty page argument with 500 opens page 101, which shows the same title as
        // $[500]TITLE.
        call("nav_goto(,500)");
        assertEquals(101, pageId());
        assertEquals("Ten off", text("t"));
        // page 102 only redirects (packet 13): it runs its commands and lands on 100
        call("nav_goto(102)");
        assertEquals("yes", value("~REDIR"));
        assertEquals(100, pageId());
        // Back goes to 101, not 102, so the redirect page leaves no history entry.
        call("nav_back");
        assertEquals(101, pageId());
        assertEquals("Ten off", value("$TITLE"));
        call("nav_goback(1)");
        assertEquals(100, pageId());
        // a redirect page has no screen while its commands run: a list value is empty
        receive("lay:103:0:0:20:_:13:_:mem_set(~LIST,{7}_get{size},~REDIR3,yes)#nav_goto(101):21:_;");
        call("nav_goto(103)");
        assertEquals("yes", value("~REDIR3"));
        assertEquals("", value("~LIST"));
        assertEquals(101, pageId());
        call("nav_gohome");
        assertEquals(90000, pageId());
    }

    @Test
    public void batchQueuedWhileTheWorkerTurnsToWaitRuns() throws Exception {
        // the worker has found the queue empty and is about to wait when a batch is queued
        Runnable lock = Controller.getInstance().worker;
        // The worker stops at a batch starting with this text, and awaitHeld() returns once it is
        // held there.
        holdPrefix = "mem_set(~BEFORE";
        run("mem_set(~BEFORE,1)");
        awaitHeld();
        long worker = -1;
        // Picks the thread whose stack has a frame of the worker's class; if several match, the
        // last one found wins.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                worker = e.getClassName().equals(lock.getClass().getName()) ? t.getKey().getId() : worker;
            }
        }
        final long id = worker;
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // While this thread owns the monitor, the released worker cannot reach its wait. The loop
        // waits until the worker's thread is blocked on that monitor, then queues the new batch in
        // that gap.
        synchronized (lock) {
            release();
            waitFor("the worker at the lock", () -> threads.getThreadInfo(id).getLockInfo() != null
                && threads.getThreadInfo(id).getLockInfo().getIdentityHashCode() == System.identityHashCode(lock));
            run("mem_set(~QUEUED,1)");
        }
        // The queued batch has to run once the monitor is freed.
        waitFor("the queued batch", () -> "1".equals(variable("QUEUED")));
    }

    @Test
    public void memory() {
        // The result is 8, not 7, so 2[*]3[+]1 is worked out as 2*(3+1).
        call("mem_set(~V,2[*]3[+]1,*P,x)#mem_set($[500]note,kept)");
        assertEquals("8", value("~V"));
        assertEquals("x", value("*P"));
        assertEquals("kept", value("$[500]note"));
        // A single mem_clr clears variables of all three kinds: ~, * and $[id].
        call("mem_clr(~V,*P,$[500]note)");
        assertEquals("", value("~V") + value("*P") + value("$[500]note"));

        // Trace: new L gives []. add b gives [b]. add a at 0 gives [a,b]. size is 2. get 0 is a.
        // index of b is 1. pop 0 leaves [b]. get with no index gives b.
        call("mem_arr(~OK,new,L)#mem_arr(~OK,add,L,b)#mem_arr(~OK,add,L,a,0)#mem_arr(~SZ,size,L)"
            + "#mem_arr(~FIRST,get,L,0)#mem_arr(~AT,index,L,b)#mem_arr(~OK,pop,L,0)#mem_arr(~LEFT,get,L)");
        assertEquals("2", value("~SZ"));
        assertEquals("a", value("~FIRST"));
        assertEquals("1", value("~AT"));
        assertEquals("b", value("~LEFT"));
        // Once the list is deleted, its size reads -1.
        call("mem_arr(~OK,del,L)#mem_arr(~SZ,size,L)");
        assertEquals("-1", value("~SZ"));

        // held (saved) coupons: 500 is kept, 501 has expired and was dropped
        call("mem_syncquery(cnt,H,savetype,save)#mem_arr(~HN,size,H)#mem_arr(~H0,get,H,0)#mem_state(~ST,500)#mem_state(~ST2,502)");
        assertEquals("1", value("~HN"));
        assertEquals("500", value("~H0"));
        assertEquals("save", value("~ST"));
        assertEquals("heap", value("~ST2"));

        // unload drops what memory holds: a saved coupon comes back from the store, a heap one is gone
        call("mem_unload(500,502)");
        assertEquals("Ten off", value("$[500]TITLE"));
        assertEquals("", value("$[502]TITLE"));
        // After mem_delete the record's state reads -1.
        call("mem_delete(502)#mem_state(~ST2,502)");
        assertEquals("-1", value("~ST2"));
        call("mem_flush(500,500)#mem_freecache#mem_metaload#mem_loadall");
        assertEquals("Ten off", value("$[500]TITLE"));
        // After flushing and reloading everything, coupon 500 is still readable and is held by the
        // content cache.
        assertTrue(ContentCache.getInstance().hasRecord(500));
    }

    @Test
    public void functions() {
        call("nav_goto(300)");
        // Both functions are defined by page 300.
        call("fun_add(~SUM,2,3)#fun_hello()");
        assertEquals("5", value("~SUM"));
        assertEquals("hi", value("~G"));
        // a global function outlives its page; a page function does not
        call("nav_goto(100)#mem_set(~G,)#mem_set(~SUM,0)");
        call("fun_hello()#fun_add(~SUM,1,1)");
        assertEquals("hi", value("~G"));
        assertEquals("0", value("~SUM"));
        // an argument holding a parameter's placeholder is inserted once
        call("nav_goto(300)#fun_add(~SUM,`a,1)#mem_set(~AFTER,1)");
        // ~AFTER is set, so the batch continues past that call.
        assertEquals("1", value("~AFTER"));
        call("mem_set(~CMD,nav_gohome)");
        // exe_ runs the text held in ~CMD as a command.
        call("exe_(~CMD)");
        assertEquals(90000, pageId());
    }

    @Test
    public void strings() {
        // ~S is x + lorv + omex = xlorvomex. Substring 1..5 with the end excluded gives lorv. omex
        // starts at index 5.
        call("mem_set(~A,lorv)#str_cat(~S,x,~A,omex)#str_substring(~SUB,~S,1,5)#str_indexof(~I,~S,omex,0)"
            + "#str_substring(~BAD,~S,3,99)#str_indexof(~NO,~S,zz,0)");
        assertEquals("xlorvomex", value("~S"));
        assertEquals("lorv", value("~SUB"));
        assertEquals("5", value("~I"));
        // An end index past the length gives "" instead of failing. Text that is not found gives
        // -1.
        assertEquals("", value("~BAD"));
        assertEquals("-1", value("~NO"));
    }
}
