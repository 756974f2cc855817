package com.lorvomex.client;

import com.lorvomex.client.layout.ScreenManager;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.model.DataBlock;
import com.lorvomex.client.model.RequestManager;
import com.lorvomex.client.view.SoftkeyCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * What the job tests add to MidletHarness: the test pages (src/test/resources/jobs.mml) joined as
 * a received server response, waiting until the worker is idle, painting the canvas, the return
 * from a phone call and a restart of the MIDlet on the same record stores.
 */
public abstract class JobsHarness extends MidletHarness {

    /** Starts the MIDlet, waits for the home page and joins the test pages. */
    protected static void startWithPages() throws Exception {
        start(null);
        waitFor("the home page", () -> pageId() == 90000 && text("count") != null);
        settle();
        receive(resource("/jobs.mml"));
    }

    /**
     * Hands records to the program as a received response: msg_savenetdata, as RequestManager does.
     * Returns once all of them are applied (msg_remove(t); a long pass can look idle to settle).
     */
    protected static void receive(String records) {
        DataBlock block = new DataBlock();
        block.setData(records.getBytes());
        Hashtable pending = (Hashtable) field(RequestManager.getInstance(), "pending");
        pending.put("t", new Object[] {null, null, null, block});
        call("msg_savenetdata(t)");
        waitFor("the records applied", () -> !pending.containsKey("t"));
        settle();
    }

    /** Runs a batch and waits until the worker is idle. */
    protected static void call(String commands) {
        run(commands);
        settle();
    }

    protected static void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + TIMEOUT;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
            quiet = Controller.getInstance().isCommandQueueEmpty() && running.get() == 0 ? quiet + 1 : 0;
        }
    }

    protected static void key(int code) {
        press(code);
        settle();
    }

    protected static String value(String ref) {
        return Controller.getInstance().resolveValue(ref);
    }

    /** Leaves the canvas and comes back, as the phone does around a call. */
    protected static void returnFromCall() throws Exception {
        Display d = Display.getDisplay(Controller.getInstance());
        d.setCurrent(new Form("call"));
        Thread.sleep(200);
        d.setCurrent(Controller.getInstance().getCanvas());
        settle();
    }

    /** Paints the whole canvas into an image and returns its pixels (RGB). */
    protected static int[] paint() {
        SoftkeyCanvas c = Controller.getInstance().getCanvas();
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        SoftkeyCanvas.lock.flags = 15;
        c.paint(img.getGraphics());
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xffffff;
        }
        return px;
    }

    /** How many pixels of a colour lie in the rectangle. */
    protected static int count(int[] px, int colour, int x, int y, int w, int h) {
        int width = Controller.getInstance().getCanvas().getWidth();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                n += px[j * width + i] == colour ? 1 : 0;
            }
        }
        return n;
    }

    /** sys_exit, then a new start of the MIDlet on the record stores the first one wrote. */
    protected static void restart() throws Exception {
        RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
        call("sys_exit");
        setStatic(Controller.class, "instance", null);
        setStatic(ScreenManager.class, "instance", null);
        start("sys_start");
        awaitHeld();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
        release();
        waitFor("the home page", () -> pageId() == 90000 && text("count") != null);
        settle();
    }

    protected static String resource(String name) throws Exception {
        InputStream in = JobsHarness.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    protected static void setStatic(Class c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** The log entries the program holds for the next sync. */
    protected static String logHeld() {
        return String.valueOf(field(ContentCache.getInstance(), "pendingLog"))
            + field(ContentCache.getInstance(), "sessionLog");
    }
}
