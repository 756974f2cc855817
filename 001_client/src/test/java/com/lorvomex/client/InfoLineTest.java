package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: '#' with no handler cycles the header info line. */
public class InfoLineTest {
    @Test
    public void poundCyclesInfoLine() throws Exception {
        Controller c = start();
        load("hdr:1.1:uid:4242");
        send("mem_set(*USERZIP,12345)");
        key('#');
        assertTrue((String) get(c.getCanvas(), "statusText"), ((String) get(c.getCanvas(), "statusText")).endsWith("1.0.0"));
        key('#');
        assertEquals("UID: 4242", get(c.getCanvas(), "statusText"));
        key('#');
        assertEquals("12345", get(c.getCanvas(), "statusText"));
        assertTrue(dark(140, -14, 36, 12));  // drawn at the right of the header
    }
}
