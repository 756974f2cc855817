/*
 * Checks what outlasts an exit and a new start on the same in-memory record stores: a global, a
 * config value, the user id and a coupon marked used. Large layout pages spread over the numbered
 * stores come next. The harness restart ends the MIDlet with sys_exit and clears static fields, so
 * only what was written to record stores can reach the next start.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.model.CellRepository;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: globals, user id and coupon changes survive an exit and a new start. */
public class StorageTest {
    @Test
    public void survivesRestart() throws Exception {
        start();
        // One load brings the header with the user id, a config record and coupon 21, which the
        // batch then marks used through its page.
        load("hdr:1.1:uid:777;cfg:CG:5;cnt:21:1:7:cpn:902:0::name:Kept");
        send("mem_set(*P,9)#nav_goto(902,21)#mem_set($used,1)");
        Controller second = restart();
        assertEquals(50, second.getCurrentPageId());
        assertEquals("9", value("*P"));
        assertEquals("5", value("*CG"));
        assertEquals("777", CellRepository.getInstance().getUserName());
        assertEquals("Kept", CellRepository.getInstance().getCell(21).getAttribute("name"));
        assertTrue(CellRepository.getInstance().getCell(21).isUsed());

        // a page of 251 chunks fills stores 0 and 1 and ends in store 2, the next page goes to
        // store 2, and a third page loses its second chunk
        StringBuilder big = new StringBuilder("lay:960:1:");
        // The loop stops once the text reaches 251 * 188 - 10 characters, so page 960 spans the
        // stores the comment above describes.
        for (int i = 0; big.length() < 251 * 188 - 10; i++) {
            big.append(i).append(',');
        }
        // Page 962 is 500 characters long, so it has a second chunk to lose.
        load(big + ";lay:961:1:next;lay:962:1:" + new String(new char[500]).replace('\0', 'g'));
        RecordStore rs = RecordStore.openRecordStore("2", false);
        // Deletes from store 2 each record whose first 12 characters equal the key, so page 962
        // must read as missing after the restart.
        for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
            int id = e.nextRecordId();
            if (new String(rs.getRecord(id), 0, 12).equals("101000000962")) {
                rs.deleteRecord(id);
            }
        }
        rs.closeRecordStore();
        restart();
        assertEquals(50, Controller.getInstance().getCurrentPageId());
        assertTrue("page 960 whole",
                big.toString().equals(new String(CellRepository.getInstance().getLayout(960))));
        assertNull(CellRepository.getInstance().getLayout(962));
        // Deleting page 960 leaves store 1 empty while 961 remains, and the restart must still
        // load 961 past the gap.
        load("sys:cmd_del:960");  // store 1 is left empty
        restart();
        assertNull(CellRepository.getInstance().getLayout(960));
        assertEquals("lay:961:1:next", new String(CellRepository.getInstance().getLayout(961)));
        // With the last layout gone, the user id from the first load must still be read back.
        load("sys:cmd_del:961");
        restart();
        assertNull(CellRepository.getInstance().getLayout(961));
        assertEquals("777", CellRepository.getInstance().getUserName());
    }
}
