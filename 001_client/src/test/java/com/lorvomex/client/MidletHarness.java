package com.lorvomex.client;

import com.lorvomex.client.model.CellRepository;
import com.lorvomex.client.view.GameCanvas;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: starts the MIDlet (client.jad properties) in MicroEmulator headless with
 * "--rms memory", presses keys and soft keys, feeds commands and server-format data, paints the
 * screen into an image and restarts the MIDlet on the same record stores. platformRequest calls
 * are recorded instead of handed to the desktop. Use one started MIDlet per test class (surefire
 * runs each class in its own JVM).
 */
public class MidletHarness {
    /** Every command the worker dispatched, as "pageId command". */
    public static final List log = Collections.synchronizedList(new ArrayList());
    /** Every URL given to platformRequest. */
    public static final List requests = Collections.synchronizedList(new ArrayList());
    private static RecordStoreManager rms;
    private static volatile boolean busy;
    /** Key codes of the default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static int[] shot;
    private static int shotWidth;

    /** The MIDlet itself, with a log of the commands its worker dispatches. */
    public static class Traced extends Controller {
        protected void dispatchCommand(String cmd) {
            busy = true;
            log.add(getCurrentPageId() + " " + cmd);
            try {
                super.dispatchCommand(cmd);
            } finally {
                busy = false;
            }
        }
    }

    public static Controller start() throws Exception {
        Headless headless = new Headless();
        final EmulatorContext real = (EmulatorContext) get(headless, "context");
        EmulatorContext ctx = (EmulatorContext) Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(),
                new Class[] {EmulatorContext.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        requests.add(a[0]);
                        return Boolean.FALSE;
                    }
                    return m.invoke(real, a);
                });
        Common common = new Common(ctx);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "client.jad", Traced.class.getName()})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (rms != null) {
            common.setRecordStoreManager(rms);
        }
        rms = common.getRecordStoreManager();
        common.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while ((Controller.getInstance() == null || Controller.getInstance().getCurrentPageId() != 50)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        settle();
        return Controller.getInstance();
    }

    /** Exits the MIDlet with sys_exit, clears what a new VM would not hold and starts it again. */
    public static Controller restart() throws Exception {
        Controller old = Controller.getInstance();
        old.enqueueCommands("sys_exit");
        for (int i = 0; i < 200 && !((Boolean) get(old, "exited")).booleanValue(); i++) {
            Thread.sleep(10);
        }
        if (!((Boolean) get(old, "exited")).booleanValue()) {
            throw new AssertionError("sys_exit did not end the MIDlet");
        }
        Object[][] fresh = {{Controller.class, "instance", null}, {Controller.class, "infoMode", 0},
            {CellRepository.class, "instance", null}, {CellRepository.class, "state", 0},
            {CellRepository.class, "pendingData", null}, {CellRepository.class, "lastOffset", -1},
            {CellRepository.class, "errors", null}, {com.lorvomex.client.util.RmsPageStore.class, "_instance", null},
            {com.lorvomex.client.util.RmsPageStore.class, "pageBuffersByKey", null},
            {com.lorvomex.client.model.OfferCommandRouter.class, "instance", null},
            {com.lorvomex.client.model.Coupon.class, "attributes", null}};
        for (int i = 0; i < fresh.length; i++) {
            Field f = field((Class) fresh[i][0], (String) fresh[i][1]);
            f.set(null, fresh[i][2]);
        }
        GameCanvas.stateLock.flags = 0x108;
        return start();
    }

    /** Queues a batch as the program does and waits until the worker is idle. */
    public static void send(String commands) throws Exception {
        Controller.getInstance().enqueueCommands(commands);
        settle();
    }

    /** Waits until the display's events (keys, soft keys, screen switches) are handled. */
    private static void flushEvents() throws Exception {
        final boolean[] done = {false};
        javax.microedition.lcdui.Display.getDisplay(Controller.getInstance()).callSerially(() -> {
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            for (int i = 0; i < 50 && !done[0]; i++) {
                done.wait(100);
            }
        }
    }

    /** Waits until the display's events are handled and the command queue stays empty. */
    public static void settle() throws Exception {
        flushEvents();
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(25);
            Vector q = (Vector) get(Controller.getInstance(), "commandQueue");
            Displayable d = current();
            // the display also switches screens on a thread of its own
            quiet = q.size() == 0 && !busy && (d == null || d.isShown()) ? quiet + 1 : 0;
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Controller.getInstance()).getDisplayAccess();
    }

    public static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void repeat(int code) throws Exception {
        display().keyRepeated(code);
        settle();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Labels of the commands on the current displayable. */
    public static List labels() throws Exception {
        List out = new ArrayList();
        Vector cmds = commands();
        for (int i = 0; i < cmds.size(); i++) {
            out.add(((Command) cmds.elementAt(i)).getLabel());
        }
        return out;
    }

    private static Vector commands() throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(current());
    }

    /** Presses the soft key with this label on the current displayable. */
    public static void soft(String label) throws Exception {
        Vector cmds = commands();
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " in " + labels());
    }

    /** Feeds records in the server format through the repository's own loading. */
    public static void load(String records) throws Exception {
        CellRepository repo = CellRepository.getInstance();
        while (repo.load(records.getBytes(), true) instanceof Integer) {
        }
        settle();
    }

    /** Records from a test resource. */
    public static String data(String name) throws Exception {
        InputStream in = MidletHarness.class.getResourceAsStream(name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    /**
     * Paints the current screen as the platform does when it shows the canvas (all areas marked
     * dirty), twice, as the first paint may be the start image.
     */
    public static int[] paint() throws Exception {
        Displayable d = current();
        Image img = null;
        Method paint = GameCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            img = Image.createImage(d.getWidth(), d.getHeight());
            synchronized (GameCanvas.stateLock) {
                GameCanvas.stateLock.flags |= 0x0f;
            }
            if (d instanceof GameCanvas) {
                paint.invoke(d, img.getGraphics());
            } else {
                display().paint(img.getGraphics());
            }
        }
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        shot = px;
        shotWidth = img.getWidth();
        return px;
    }

    /** RGB of the last painted screen at layout coordinates (below the 16-pixel header). */
    public static int rgb(int x, int y) {
        return shot[(y + 16) * shotWidth + x] & 0xffffff;
    }

    /** Whether the screen, painted now, has a black pixel in this area (layout coordinates). */
    public static boolean dark(int x, int y, int w, int h) throws Exception {
        paint();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (rgb(i, j) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String value(String ref) {
        return Controller.getInstance().resolveValue(ref);
    }

    /** A layout value such as "^WGT_name_Y" or "^SRN_WIDTH". */
    public static String widget(String ref) {
        return Controller.getInstance().getLayout().resolveText(ref);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    private static Field field(Class c, String name) throws Exception {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
