package com.lorvomex.client;

import com.lorvomex.client.layout.Layout;
import com.lorvomex.client.layout.ScreenManager;
import com.lorvomex.client.layout.Widget;
import com.lorvomex.client.model.ContentCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Base for 002_client tests: starts the real MIDlet in MicroEmulator headless (RMS in memory, JAD
 * properties from client.jad), then lets a test press keys, run commands and look at the state.
 * MicroEmulator and the client keep static state, so each test class gets its own JVM (surefire
 * reuseForks=false) and starts the MIDlet once.
 */
public abstract class MidletHarness {

    /** The MIDlet as started: Controller, recording each command it runs and able to hold one. */
    public static class App extends Controller {
        protected void executeCommand(String command) {
            synchronized (trace) {
                if (holdPrefix != null && command != null && command.startsWith(holdPrefix)) {
                    held = command;
                    trace.notifyAll();
                    while (held != null) {
                        try { trace.wait(); } catch (InterruptedException e) { return; }
                    }
                }
                trace.add(command + " @" + pageId());
            }
            running.incrementAndGet();
            try {
                super.executeCommand(command);
            } finally {
                running.decrementAndGet();
            }
        }
    }

    static final List<String> trace = new ArrayList<String>();
    static String holdPrefix;
    static String held;
    /** Commands running now: the queue is already empty while a batch's last command runs. */
    static final AtomicInteger running = new AtomicInteger();

    protected static final long TIMEOUT = 20000;

    /** Starts the MIDlet; with holdBefore set, the worker stops before the first such command. */
    protected static void start(String holdBefore) {
        holdPrefix = holdBefore;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "client.jad", App.class.getName()});
        waitFor("the MIDlet to start", () -> Controller.getInstance() != null);
    }

    /** Waits until the worker is held before a command starting with the hold prefix; returns it. */
    protected static String awaitHeld() {
        waitFor("a command starting with " + holdPrefix, () -> held != null);
        return held;
    }

    /** Lets the held command run; nothing is held after this. */
    protected static void release() {
        synchronized (trace) {
            holdPrefix = null;
            held = null;
            trace.notifyAll();
        }
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; commands run: " + trace());
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Presses a key on the shown canvas (key codes as SoftkeyCanvas.keyPressed reads them). */
    protected static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    /** Queues a '#'-separated command batch as the program's own scripts do. */
    protected static void run(String commands) {
        Controller.getInstance().enqueueCommands(commands);
    }

    /** The commands run so far, each as "command @pageId". */
    protected static List<String> trace() {
        synchronized (trace) {
            return new ArrayList<String>(trace);
        }
    }

    protected static int pageId() {
        return ((Integer) field(Controller.getInstance(), "pageId")).intValue();
    }

    protected static ScreenManager screen() {
        return Controller.getInstance().getScreen();
    }

    /** A widget of the top frame by name, or null. */
    protected static Widget widget(String name) {
        ScreenManager s = screen();
        return s == null ? null : Layout.findById(name, s.currentFrame());
    }

    protected static String text(String widgetName) {
        Widget w = widget(widgetName);
        return w == null ? null : w.getAttribute("val");
    }

    protected static String variable(String name) {
        return ContentCache.getInstance().getVariable(name);
    }

    /** A private field of the program, for state it has no getter for. */
    protected static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }
}
