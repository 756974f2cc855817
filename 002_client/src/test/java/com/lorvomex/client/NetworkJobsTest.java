/*
 * Runs the network jobs of page 90100 against a ContentServer started in the same JVM. Setup
 * copies System.out into printed, so the log entries the server receives can be checked. It points
 * sms.out at a temporary file, starts the MIDlet, aims *SERVER_URL at the server and presses 3 to
 * open the page. Each test then presses the page's keys and waits for the text they show. All
 * tests share one MIDlet and one server, so a test that stops the server or changes the URL puts
 * it back in a finally block.
 */
package com.lorvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvomex.client.model.RequestManager;
import com.lorvomex.stub.server.ContentServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Network jobs of page 90100 (key 3 on the home page) against the content server stand-in, started
 * here on a free port, and the SMS device stand-in (-Dsms.out). Each test presses the page's keys.
 */
public class NetworkJobsTest extends MidletHarness {

    static HttpServer server;
    static int port;
    static File sms;
    /** What the server prints (it prints the log entries it receives). */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServerAndPage() throws Exception {
        final PrintStream out = System.out;
        // Each byte goes both to the real stdout and into printed, under the same lock that
        // printed() reads with, because server threads write while the test thread reads.
        // Autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        sms = File.createTempFile("sms", ".txt");
        // The property is set before the MIDlet starts.
        System.setProperty("sms.out", sms.getPath());
        // Port 0 lets the system pick a free port. The port actually bound is kept so the server
        // can be restarted on it with the same URL.
        server = ContentServer.start(0);
        port = server.getAddress().getPort();
        start(null);
        // Waiting for the count text of "0", not just the page id, means the home page's widgets
        // exist before the key is pressed.
        waitFor("the home page", () -> pageId() == 90000 && "0".equals(text("count")));
        run("mem_set(*SERVER_URL,localhost:" + port + "/sync)");
        press('3');
        waitFor("page 90100", () -> pageId() == 90100 && widget("res") != null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Clears the widget's text, presses the key and waits for the text the job shows there. */
    static void pressFor(int key, String widgetName, String expected) {
        // Setting the text to "-" first means a value left by an earlier test cannot satisfy the
        // wait that follows.
        String clear = "document.getWidget(" + widgetName + ").setText(-)";
        // Only trace entries added after this point are searched for the clear.
        int from = trace().size();
        run(clear);
        // The clear has run once a later command (its batch's ENDCMD) has: only then the key.
        waitFor(widgetName + " cleared", () -> {
            List<String> t = trace();
            for (int i = from; i < t.size() - 1; i++) {
                if (t.get(i).startsWith(clear + " @")) {
                    return true;
                }
            }
            return false;
        });
        press(key);
        waitFor(widgetName + " showing " + expected, () -> expected.equals(text(widgetName)));
    }

    static int count(String what, String in) {
        // A limit of -1 keeps trailing empty parts, so "aXbX" split on X gives 3 parts, which is 2
        // matches. Pattern.quote makes the search literal.
        return in.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    @Test
    public void contentFetchShowsRecordWithProgressAndCheckAnswersFromCache() {
        pressFor('1', "res", "2 for 1 pizza");
        assertEquals("100", text("prg"));
        assertTrue(trace().toString().matches(".*fun_shown\\(\\d+,ui\\).*"));
        int sent = count("msg_netsend", trace().toString());
        pressFor('2', "res", "2 for 1 pizza");
        // The second key is answered from the cache, so no new msg_netsend appears in the trace.
        assertEquals(sent, count("msg_netsend", trace().toString()));
    }

    @Test
    public void merchantListIsRenderedAndClippedListShown() {
        press('3');
        waitFor("the merchant list", () -> widget("1203") != null);
        assertEquals("Pizza Place", text("1101"));
        assertEquals(" 2 for 1 pizza", text("1201"));
        assertEquals(" Free garlic bread", text("1202"));
        pressFor('4', "res", "My clipped offers - 2 offers");
    }

    @Test
    public void loyaltyRecordsAreApplied() {
        pressFor('5', "loy", "2");
        run("loy_info(6001002,1,~CARD)");
        waitFor("loy_info", () -> "7 stamps".equals(variable("CARD")));
    }

    @Test
    public void logEntriesGoWithTheNextRequestOnce() {
        pressFor('6', "res", "2 log entries wait for the next request");
        // Key 6 only queues the entries: the server has not printed them yet.
        assertFalse(printed().contains("log:network page log entry"));
        pressFor('1', "res", "2 for 1 pizza");
        assertTrue(printed().contains("dat:plg_view:cnt:1201"));
        pressFor('4', "res", "My clipped offers - 2 offers");
        // The first request carried the entries, so the later request does not send them again.
        assertEquals(1, count("log:network page log entry", printed()));
    }

    @Test
    public void failedRequestIsReportedRemovedAndRetried() throws Exception {
        // The map is read once and stays the live table, so later containsKey calls see removals.
        Hashtable pending = (Hashtable) field(RequestManager.getInstance(), "pending");
        server.stop(0);
        try {
            press('1');
            waitFor("the error", () -> String.valueOf(text("res")).startsWith("01/1007 "));
            assertEquals("01", variable("ERR_CLASS"));
            // The failed request stays pending under the id the error reports, until key * removes
            // it.
            assertTrue(pending.containsKey(variable("MSG_REQUEST_ID")));
            pressFor('*', "res", "Request removed");
            assertFalse(pending.containsKey(variable("MSG_REQUEST_ID")));
            press('1');
            waitFor("the error", () -> String.valueOf(text("res")).startsWith("01/1007 "));
        } finally {
            // This runs in a finally block, so the server is back on the same port even when an
            // assertion fails, and *SERVER_URL stays valid for later tests.
            server = ContentServer.start(port);
        }
        pressFor(-6, "res", "2 for 1 pizza");
    }

    @Test
    public void runningRequestIsCancelled() {
        // The worker stops before msg_notify, so the cancel is queued while the request is still
        // running.
        holdPrefix = "msg_notify";
        press('1');
        awaitHeld();
        run("msg_netcancel()");
        release();
        waitFor("the cancel", () -> "Request cancelled".equals(text("res")));
    }

    @Test
    public void smsGoesToTheDevice() throws Exception {
        pressFor('7', "res", "SMS sent");
        assertTrue(new String(Files.readAllBytes(sms.toPath())).contains("SMS to +15551234567: Hello from Lorvomex"));
    }

    @Test
    public void redirectedRequestIsSentToTheNewLocation() {
        run("mem_set(*SERVER_URL,localhost:" + port + "/moved/sync)");
        try {
            pressFor('1', "res", "2 for 1 pizza");
            // The trace proves that the redirect location was stored before the request was sent
            // again.
            assertTrue(trace().contains("mem_set(~REDIRECT_URL,localhost:" + port + "/sync) @90100"));
            // a comma in the new location stays in it (the press after the clear to "-")
            run("mem_set(*SERVER_URL,localhost:" + port + "/moved/a\\,b/sync)");
            // Holding before msg_retry lets REDIRECT_URL be read before the retried request
            // changes anything.
            holdPrefix = "msg_retry";
            // The clear has already set "-", so this wait ends right after the key press.
            pressFor('1', "res", "-");
            awaitHeld();
            assertEquals("localhost:" + port + "/a,b/sync", variable("REDIRECT_URL"));
            release();
            waitFor("the redirected request", () -> "2 for 1 pizza".equals(text("res")));
        } finally {
            // This releases any hold left by a failed assertion, so the worker is not left blocked
            // for later tests, and puts the normal URL back.
            release();
            run("mem_set(*SERVER_URL,localhost:" + port + "/sync)");
        }
    }
}
