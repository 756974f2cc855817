package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.model.CellRepository;

import org.junit.Test;

/** Job 9, status lines shown by the status overlay; its key runs its commands. */
public class StatusTest {
    @Test
    public void statusLines() throws Exception {
        start();
        load(data("/jobs.mml"));
        load("sta:31:1:Hello:key_num_9:mem_set(*ST,ok)");
        send("nav_goto(913)");
        assertTrue(dark(7, 4, 40, 12));
        settle();
        assertTrue(Integer.parseInt(widget("^WGT_lst_Y")) > 0);  // the list makes room
        key('9');
        assertEquals("ok", value("*ST"));
        send("nav_goto(914)");  // a list lower down makes room without running past the bottom
        paint();
        settle();
        assertTrue(Integer.parseInt(widget("^WGT_lst_Y")) > 60);
        assertTrue(Integer.parseInt(widget("^WGT_lst_Y")) + Integer.parseInt(widget("^WGT_lst_HEIGHT"))
                <= Integer.parseInt(widget("^SRN_HEIGHT")));

        send("mem_statusadd(32,0,Second,key_num_8,mem_set(*S2\\,ok))#nav_goto(913)");
        paint();
        key('8');
        assertEquals("ok", value("*S2"));
        load("sta:33:2:Later:key_num_7:x");
        load("sta:31:1:Hello:key_num_9:mem_set(*ST,ok)");  // sent again by the server
        send("mem_statusclr(31)");
        assertEquals("33", CellRepository.getInstance().nextStatus()[0]);
    }
}
