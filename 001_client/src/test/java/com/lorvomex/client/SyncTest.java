/*
 * Runs the sync from the home page's Sync soft key against a local HTTP content server and follows
 * it through the command log the harness fills. The first test syncs, opens a downloaded coupon,
 * calls from its PIN field, logs a tap and syncs again. It then reads the server's printed output
 * for the records it sent. The second test covers a refused connection and a cancelled slow
 * download. Both tests run on one started MIDlet, so they share its memory and pages.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.stub.server.ContentServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sync job (issue 4) against the content server stand-in, and its error and cancel paths. */
public class SyncTest {
    @BeforeClass
    public static void up() throws Exception {
        // One start serves both tests, as the harness expects one started MIDlet per class.
        start();
    }

    /** Starts the sync by the home soft key and waits for the worker to run the handler cmd. */
    private static void sync(int port, String cmd) throws Exception {
        // The server URL is kept in memory, so each sync can aim at a different port.
        send("mem_set(*SERVER_URL,localhost:" + port + "/sync)");
        // Only log entries from this index on count, so a handler command from an earlier sync
        // cannot satisfy the wait.
        int from = log.size();
        soft("Sync");
        waitFor(from, cmd);
    }

    private static void waitFor(int from, String cmd) throws Exception {
        // Polls up to 500 times at 20 ms, about ten seconds, then settles. The assertion message
        // carries the log since from, so a timeout shows what ran.
        for (int i = 0; i < 500 && !log.subList(from, log.size()).toString().contains(cmd); i++) {
            Thread.sleep(20);
        }
        settle();
        assertTrue(cmd + log.subList(from, log.size()), log.subList(from, log.size()).toString().contains(cmd));
    }

    @Test
    public void syncBringsCouponsAndSendsRecords() throws Exception {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured before the server starts and restored in finally, so the captured
        // text holds every record the server printed.
        System.setOut(new PrintStream(seen, true));  // the server prints each record it receives
        // Port 0 lets the system choose a free port, read back from the server's address.
        HttpServer server = ContentServer.start(0);
        try {
            sync(server.getAddress().getPort(), "pag_hnd(iSAVEDONE)");
            assertEquals(50, Controller.getInstance().getCurrentPageId());
            assertEquals("Books 10 off 50", value("@name"));
            key(DOWN);
            assertEquals("Cinema ticket 30% off", value("@name"));
            key(FIRE);
            assertEquals(10203, Controller.getInstance().getCurrentPageId());
            key('*');  // the cinema's phone PIN field, then Call
            for (int i = 0; i < 10; i++) {
                key('5');
            }
            soft("Call");
            // The call goes through platformRequest, which the harness records in requests instead
            // of handing on.
            assertTrue(requests.contains("tel:5555555555"));
            send("msg_logit(tap,k,v)#nav_gohome");
            // The second sync carries the call and the log record made since the first one.
            sync(server.getAddress().getPort(), "pag_hnd(iSAVEDONE)");

            // Restarts on the same record stores, so DOWN and FIRE reach page 10203 again only if
            // the coupons were stored.
            restart();  // the stored coupons are there and open
            key(DOWN);
            key(FIRE);
            assertEquals(10203, Controller.getInstance().getCurrentPageId());
        } finally {
            System.setOut(out);
            server.stop(0);
        }
        String got = seen.toString();
        // (?s) lets . cross the line breaks between printed records. The patterns need digits for
        // the times, the called number and the tap logged with k and v.
        assertTrue(got, got.contains("] dat:upd"));
        assertTrue(got, got.matches("(?s).*dat:plg_call:cnt:10103:dtm:\\d+:phn:5555555555.*"));
        assertTrue(got, got.matches("(?s).*log:\\d+:tap:10208:10103:k:v.*"));
    }

    @Test
    public void errorAndCancel() throws Exception {
        // Starting a server and stopping it at once gives a port with nothing listening, so the
        // sync fails to connect.
        HttpServer server = ContentServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        sync(port, "pag_hnd(iERROR)");
        // The failure leads to error page 274, which shows ~CLICENT_ERR_MSG, and both spellings
        // must hold the same text.
        assertEquals(274, Controller.getInstance().getCurrentPageId());
        assertTrue(value("~CLIENT_ERR_MSG").length() > 0);
        assertEquals(value("~CLIENT_ERR_MSG"), value("~CLICENT_ERR_MSG"));  // the text layout 274 shows
        assertTrue(dark(0, 26, 240, 20));

        soft("OK");
        // Sends a 200 header promising 100000 bytes, then one space every 25 ms for about ten
        // seconds, so the download is still running when the cancel comes.
        ServerSocket drip = new ServerSocket(0);  // answers 200, then sends its body slowly
        new Thread(() -> {
            try (Socket s = drip.accept()) {
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                for (int i = 0; i < 400; i++) {
                    s.getOutputStream().write(' ');
                    Thread.sleep(25);
                }
            } catch (Exception e) {
            }
        }).start();
        // Waits for the download handler so that msg_netcancel meets a transfer in progress.
        sync(drip.getLocalPort(), "pag_hnd(iDOWNLOAD)");
        int from = log.size();
        send("msg_netcancel");
        waitFor(from, "pag_hnd(iCANCEL)");
        drip.close();
    }
}
