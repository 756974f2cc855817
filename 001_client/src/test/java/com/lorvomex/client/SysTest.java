/*
 * Runs sys_ commands from the home page and checks their effects: URLs recorded by the harness,
 * generated call and log records, and a timed pause. It also checks a batch cut short by sys_!, a
 * repaint flag, and an error that stays home next to one that opens the error page.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.model.CellRepository;

import org.junit.Test;

/** Job 1, sys_ commands, and the call/log records made with no current page. */
public class SysTest {
    @Test
    public void sysCommands() throws Exception {
        start();
        // home (50) has no current page: the call and the log entry are kept without the page id
        send("sys_call(5551234)#msg_logit(tap,k,v)");
        // requests keeps URLs in order, so the call is entry 0 and the sys_url below is entry 1.
        assertEquals("tel:5551234", requests.get(0));
        String dat = new String(CellRepository.getInstance().getGenerated(1000));
        assertTrue(dat, dat.matches("dat:plg_call:dtm:\\d+:phn:5551234"));
        String log = new String(CellRepository.getInstance().getGenerated(500));
        assertTrue(log, log.matches("log:\\d+:tap:50::k:v"));
        send("sys_url(http://localhost/x)");
        assertEquals("http://localhost/x", requests.get(1));

        long t = System.currentTimeMillis();
        send("sys_pause(500)");
        assertTrue(System.currentTimeMillis() - t >= 500);

        // sys_! ends the rest of the batch, so *A is set and *B stays empty.
        send("mem_set(*A,1)#sys_!#mem_set(*B,1)");
        assertEquals("1", value("*A"));
        assertEquals("", value("*B"));

        send("sys_repaint(64)");
        // Only bit 64 of the canvas flags is tested, so bits set by painting do not matter.
        assertEquals(64, com.lorvomex.client.view.GameCanvas.stateLock.flags & 64);

        // Code 205 records the error and stays on 50, while 105 below moves to page 274. Its
        // message keeps the comma in "Time, out".
        send("sys_err(205,Soft)");
        assertEquals("205", value("~CLICENT_ERR_CODE"));
        assertEquals(50, Controller.getInstance().getCurrentPageId());
        send("sys_err(105,Time, out)");
        assertEquals("Time, out", value("~CLICENT_ERR_MSG"));
        assertEquals(274, Controller.getInstance().getCurrentPageId());
    }
}
