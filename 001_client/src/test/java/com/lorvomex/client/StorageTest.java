package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.model.CellRepository;

import org.junit.Test;

/** Job 8: globals, user id and coupon changes survive an exit and a new start. */
public class StorageTest {
    @Test
    public void survivesRestart() throws Exception {
        start();
        load("hdr:1.1:uid:777;cfg:CG:5;cnt:21:1:7:cpn:902:0::name:Kept");
        send("mem_set(*P,9)#nav_goto(902,21)#mem_set($used,1)");
        Controller second = restart();
        assertEquals(50, second.getCurrentPageId());
        assertEquals("9", value("*P"));
        assertEquals("5", value("*CG"));
        assertEquals("777", CellRepository.getInstance().getUserName());
        assertEquals("Kept", CellRepository.getInstance().getCell(21).getAttribute("name"));
        assertTrue(CellRepository.getInstance().getCell(21).isUsed());
    }
}
