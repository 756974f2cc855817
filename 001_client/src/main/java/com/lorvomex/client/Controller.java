/*
 * Runs the application as a MIDlet that drives its screens from a small string command language,
 * which one background thread executes. Callers give enqueueCommands a '#'-separated batch; each
 * token is resolved once and queued, and an ENDCMD marker closes the batch. The runner thread
 * takes commands from the head, and dispatchCommand routes each one by its three-letter prefix to
 * the system, conditional, navigation, memory, page or message handler. Values are looked up by
 * their first character: $ reads the current page, @ the current target, * globals, ~ settings and
 * ^ special or layout text. Navigation pushes [layout id, offer id, scroll] entries onto a
 * newest-first history, and every screen change rebuilds the LayoutContainer under
 * GameCanvas.stateLock. startApp must run before enqueueCommands, because it sets the instance and
 * creates the runner whose monitor that method notifies.
 */
package com.lorvomex.client;

import com.lorvomex.client.layout.LayoutContainer;
import com.lorvomex.client.model.CellRepository;
import com.lorvomex.client.model.Coupon;
import com.lorvomex.client.model.OfferCommandRouter;
import com.lorvomex.client.util.EscapedTokenizer;
import com.lorvomex.client.view.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Controller extends MIDlet {
    /**
     * Set only by sys_exit, after notifyDestroyed; the runner checks it between commands, so the
     * command in progress finishes first.
     */
    private boolean exited;
    /**
     * Set by pauseApp; a later startApp then only shows the existing canvas instead of starting a
     * second runner thread.
     */
    private boolean paused;

    private GameCanvas canvas;
    private LayoutContainer layout;
    /**
     * Page whose attributes the $ names read and write; while it is null, $ lookups give an empty
     * string and $ writes are skipped.
     */
    private Coupon currentPage;
    /**
     * Holds either a Coupon or a String and is used by the @ names; setTarget sets it and every
     * navigateTo clears it.
     */
    private Object currentTarget;
    /**
     * Scroll position handed to the new LayoutContainer and saved in each history entry.
     */
    private int scrollOffset;
    /**
     * Layout id of the screen shown; initGameState sets it to 49, and it is stored first in each
     * history entry.
     */
    private int currentPageId;

    private CellRepository gameState;
    private static Controller instance;
    private String header;
    private String footer;
    private String defaultLabel;    // default right label
    private boolean useLabels;        // show the cancel label

    private String labelOverride;     // replaces defaultLabel
    private String leftLabel;

    private boolean useTicker;        // whether the ok command is shown
    private String detailText;
    private String detailTitle;

    /**
     * True once a branch of the current cnd_if/elseif/else chain has been taken, so the later
     * branches of that chain are skipped.
     */
    private boolean conditionMet;

    private boolean screenSwitchPending;
    /**
     * Static, so the info line choice (0 zip, 1 version, 2 user id) is shared by every Controller;
     * updateInfoLine cycles it.
     */
    private static int infoMode;
    private String titleText;
    private String titleFallback;
    private String titleDefault;
    /**
     * Each entry is a Vector of three Integers: layout id, offer id (or -1 when there is no page)
     * and scroll offset; index 0 is the newest.
     */
    private Vector navHistory;
    /**
     * Queued command strings in run order, with ENDCMD closing each batch; every read or change
     * locks this Vector.
     */
    private Vector commandQueue;
    /**
     * Serves both as the runner thread's body and as the monitor that enqueueCommands notifies.
     */
    public Runnable queueRunner;

    /**
     * header, titleText, titleDefault and defaultLabel start empty; footer, titleFallback and the
     * override labels stay null until something sets them.
     */
    public Controller() {
        navHistory = new Vector();
        commandQueue = new Vector();
        header = "";
        titleText = "";
        titleDefault = "";
        defaultLabel = "";
    }

    /**
     * On first start it registers the instance, creates the canvas and the runner thread, and
     * queues sys_start; after a pause it only shows the canvas again.
     */
    protected void startApp() throws MIDletStateChangeException {
        instance = this;
        if (!paused) {
            queueRunner = new Runnable() {
                public void run() {
                    while (!exited) {
                        // Waits while the queue is empty; an interrupt just loops back to the size
                        // check.
                        while (commandQueue.size() == 0) {
                            try {
                                // Here this is the anonymous Runnable, the same object as
                                // queueRunner, which enqueueCommands notifies. The size check is
                                // repeated after each wake, and under the lock before the wait, so
                                // a notify between the check and the wait is not lost.
                                synchronized (this) {
                                    if (commandQueue.size() == 0) {
                                        this.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                            }
                            ;
                        }
                        String command = "";
                        // The head is taken under the queue lock because enqueueCommands and the
                        // skip and compact steps change the same Vector.
                        synchronized (commandQueue) {
                            command = (String) commandQueue.firstElement();
                            commandQueue.removeElementAt(0);
                        }
                        // Any exception from a command is swallowed, so one malformed command does
                        // not end the runner; for example, a parseInt failure in sys_repaint drops
                        // only that command.
                        try {
                            dispatchCommand(command);
                        } catch (Exception e) {
                        }
                        ;
                    }
                }
            };
            // The canvas exists before the thread starts, and sys_start then builds the layout
            // that the canvas paints.
            canvas = new GameCanvas();
            canvas.display = Display.getDisplay(this);
            new Thread(queueRunner).start();
            // sys_start is handled by the runner thread, so initGameState runs there rather than
            // inside startApp.
            enqueueCommands("sys_start");
            showDisplayable(canvas);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Creates the state store, an empty page and the first layout with id 49 at scroll 0, then
     * loads data through step, the same call that mem_loadall makes.
     */
    public void initGameState() {
        gameState = CellRepository.getInstance();
        currentPage = new Coupon();
        currentPageId = 49;
        gameState.init();

        layout = new LayoutContainer(49, 0);
        gameState.step();
    }

    public static Controller getInstance() {
        return instance;
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean arg0)
            throws MIDletStateChangeException {
    }

    public void setCanvasState(int st) {
        canvas.requestRepaint(st);
    }

    /**
     * Hands the key value to the layout's showAll; it is ignored until a layout exists.
     */
    public void handleKey(int key) {
        if (layout != null)
            layout.showAll(key);
    }

    public void paintLayout(Graphics g) {
        if (layout != null) {
            layout.paint(g);
        }
    }

    public void showDisplayable(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    public void requestScreenSwitch() {
        screenSwitchPending = true;
    }

    /**
     * Receives the text after the sys_ prefix, such as pause(500) or call($phone), and branches on
     * the name before the parenthesis.
     */
    private void runSysCommand(String cmdName) {
        String errArg;
        String name;
        name = extractCommandName(cmdName);
        if (name.equals("start")) {
            initGameState();
        } else if (name.equals("exit")) {
            // The layout timer is stopped before the MIDlet is destroyed; exited is set only if
            // destroyApp does not throw.
            if (layout != null)
                layout.stopTimer();
            try {
                destroyApp(false);
                notifyDestroyed();
                exited = true;
            } catch (MIDletStateChangeException e) {
            }
        } else if (name.equals("call")) {
            // The argument is resolved first, so call($phone) dials the current page's phone
            // attribute.
            callPhone(resolveValue(extractArgument(cmdName)));
        } else if (name.equals("url")) {
            openUrl(resolveValue(extractArgument(cmdName)));
        } else if (name.equals("repaint")) {
            runRepaintCommand(cmdName, false);
        } else if (name.equals("forcerepaint")) {
            runRepaintCommand(cmdName, true);
        } else if (name.equals("pause")) {
            // Waiting on the Controller's monitor blocks the runner thread, so every queued
            // command waits too. pause(*DELAY) with a global of 500 waits half a second; a
            // non-numeric or non-positive value does not wait at all.
            String pauseArg = extractArgument(cmdName);
            long duration = parseLongSafe(resolveValue(pauseArg));
            if (duration > 0) {
                try {
                    synchronized (this) {
                        wait(duration);
                    }
                } catch (Exception e) {
                }
            }
        } else if (name.equals("!")) {
            // sys_! drops the rest of the current batch, up to and including its ENDCMD.
            drainCommands();
        } else if (name.equals("err")) {
            // err(12,Timeout) yields code 12 and message Timeout; with no comma the code is empty
            // and the whole argument becomes the message.
            errArg = extractArgument(cmdName);
            int comma = errArg.indexOf(',');
            String errCode;
            String errMsg;
            if (comma >= 0) {
                errCode = errArg.substring(0, comma);
                errMsg = errArg.substring(comma + 1, errArg.length());
            } else {
                errCode = "";
                errMsg = errArg;
            }
            // Both values are stored as settings through new batches appended after everything
            // already queued, so they take effect only after the pending commands.
            enqueueCommands("mem_set(~CLICENT_ERR_CODE," + errCode + ")");
            enqueueCommands("mem_set(~CLICENT_ERR_MSG," + errMsg + ")");
            // Codes starting with 1, such as 12 or 100, also queue a jump to layout 274.
            if (errCode.startsWith("1")) {
                enqueueCommands("nav_goto(274)");
            }
        }
    }

    /**
     * Without parentheses the state is 15; with them it is parsed from the argument, and an empty
     * argument does nothing. A forced repaint first passes the state to handleKey.
     */
    private void runRepaintCommand(String sysArgs, boolean force) {
        String stateArg;
        if (sysArgs.indexOf('(') < 0) {
            if (force)
                handleKey(15);
            setCanvasState(15);
        } else {
            stateArg = extractArgument(sysArgs);
            if (stateArg == null || stateArg.equals("")) {
                return;
            }
            int state = Integer.parseInt(stateArg);
            if (force)
                handleKey(state);
            setCanvasState(state);
        }
    }

    /**
     * Handles if, elseif and else; any other name, such as end, does nothing here because cnd_end
     * matters only as a marker for skipToEndif.
     */
    private void runConditionalCommand(String cmdName) {
        String name = extractCommandName(cmdName);
        if (name.equals("if")) {
            if (evaluateCondition(extractArgument(cmdName))) {
                conditionMet = true;
            } else {
                conditionMet = false;
                skipToEndif();
            }
        } else if (name.equals("elseif")) {
            // Once a branch has been taken, every later elseif skips without evaluating its
            // condition.
            if (conditionMet) {
                skipToEndif();
            } else {
                if (evaluateCondition(extractArgument(cmdName))) {
                    conditionMet = true;
                } else {
                    conditionMet = false;
                    skipToEndif();
                }
            }
        } else if (name.equals("else")) {
            if (conditionMet) {
                skipToEndif();
            }
        }
    }

    /**
     * Drops commands from the head of the queue until the closing cnd_end, counting nesting: each
     * other command starting with cnd_ raises the level and each cnd_end lowers it. It stops
     * before any ENDCMD and leaves it queued, so skipping never reaches into the next batch. With
     * [mem_set(*A,1), cnd_end, ENDCMD] it removes the first two entries and stops.
     */
    private void skipToEndif() {
        synchronized (commandQueue) {
            int level = 1;
            while (commandQueue.size() > 0) {
                if (commandQueue.firstElement().equals("ENDCMD")) {
                    break;
                } else {
                    if (commandQueue.firstElement().equals("cnd_end")) {
                        level -= 1;
                        if (level < 1) {
                            commandQueue.removeElementAt(0);
                            break;
                        }
                    } else {
                        if (((String) commandQueue.firstElement()).startsWith("cnd_")) {
                            level += 1;
                        }
                    }
                }
                commandQueue.removeElementAt(0);
            }
        }
    }

    /**
     * Accepts an optional leading '!' and then, tested in this order, a<b, a>b and a==b as
     * numbers, a=b as text, or a bare value. An operator at index 0 is not recognized, and an
     * empty string makes charAt throw.
     */
    private boolean evaluateCondition(String cond) {
        boolean negate = false;
        String left = "";
        String right;
        if (cond.charAt(0) == '!') {
            negate = true;
            cond = cond.substring(1);
        }
        boolean result = false;
        // *SCORE>10 with SCORE holding 25 compares 25 > 10 and is true; a non-numeric side counts
        // as 0.
        if (cond.indexOf("<") > 0) {
            left = cond.substring(0, cond.indexOf("<"));
            right = cond.substring(left.length() + 1);
            if (parseLongSafe(resolveValue(left)) < parseLongSafe(resolveValue(right))) {
                result = true;
            }
        } else if (cond.indexOf(">") > 0) {
            left = cond.substring(0, cond.indexOf(">"));
            right = cond.substring(left.length() + 1);
            if (parseLongSafe(resolveValue(left)) > parseLongSafe(resolveValue(right))) {
                result = true;
            }
        } else if (cond.indexOf("==") > 0) {
            // For $n==3 the left side ends at the first '=' and the right side starts two
            // characters later.
            left = cond.substring(0, cond.indexOf("="));
            right = cond.substring(left.length() + 2);
            if (parseLongSafe(resolveValue(left)) == parseLongSafe(resolveValue(right))) {
                result = true;
            }
        } else if (cond.indexOf("=") > 0) {
            left = cond.substring(0, cond.indexOf("="));
            right = cond.substring(left.length() + 1);
            // Text equality is false whenever the left side resolves to empty, even if the right
            // side is empty too.
            String leftValue = resolveValue(left);
            if (leftValue == null || leftValue.equals("")) {
                result = false;
            } else {
                result = leftValue.equals(resolveValue(right));
            }
        } else {
            // A bare value is true only if it resolves to non-empty text that differs from itself,
            // so an unset variable or a plain literal is false.
            left = resolveValue(cond);
            if (left == null || left.equals("") || left.equals(cond)) {
                result = false;
            } else {
                result = true;
            }
        }
        if (negate)
            return !result;
        return result;
    }

    /**
     * Receives the text after nav_: back, goback(n), gohome or goto(...).
     */
    private void runNavCommand(String sysArgs) {
        Coupon page;
        String arg;

        String name = extractCommandName(sysArgs);

        if (name.equals("back")) {
            runNavCommand("goback(1)");

        } else if (name.equals("goback")) {

            // goback(2) on history [A, B, C] removes A, then pops B and shows it. Skipping stops
            // once two entries remain, so goback(5) on the same history also lands on B. Steps
            // below 1 do nothing, and an empty history makes firstElement throw, which the
            // runner's catch absorbs.
            arg = extractArgument(sysArgs);
            int steps = parseIntSafe(resolveValue(arg));
            if (steps < 1) {
                return;
            }
            while (steps > 1 && navHistory.size() > 2) {
                navHistory.removeElementAt(0);
                steps--;
            }
            Vector entry = ((Vector) navHistory.firstElement());
            navHistory.removeElementAt(0);

            // The entry fields are layout id, offer id and scroll; the move is passed as a menu
            // move, so going back does not push a new history entry.
            page = gameState.getCell(((Integer) entry.elementAt(1)).intValue());
            navigateTo(((Integer) entry.elementAt(0)).intValue(), page,
                    ((Integer) entry.elementAt(2)).intValue(), true);
        } else if (name.equals("gohome")) {

            // When the global USRREG is "true", home is cell 100 shown in its own type as the
            // layout; otherwise it is layout 50 with no page.
            String home = resolveValue("*USRREG");
            page = null;
            int homeLayout = 50;
            if (home != null && home.equals("true")) {

                page = gameState.getCell(100);
                homeLayout = page.getType();
            }
            // The scroll comes from the newest history entry whose offer id is 100; entries before
            // it are removed on the way and the rest are cleared afterwards. Without such an entry
            // the scroll is 0.
            int scroll = -1;
            while (navHistory.size() > 0 && scroll < 0) {
                Vector hist = (Vector) navHistory.firstElement();
                if (((Integer) hist.elementAt(1)).intValue() == 100) {
                    scroll = ((Integer) hist.elementAt(2)).intValue();
                }
                navHistory.removeElementAt(0);
            }
            navHistory.removeAllElements();
            if (scroll == -1)
                scroll = 0;
            navigateTo(homeLayout, page, scroll, true);
        } else if (name.equals("goto")) {
            // goto(L) keeps the current page, goto(L,C) shows cell C in layout L, and goto(,C)
            // uses cell C's own type as the layout. Both parts are resolved, so goto(,*LAST) opens
            // the cell whose id is stored in global LAST.
            int layoutId;
            page = null;
            arg = extractArgument(sysArgs);
            int comma = arg.indexOf(",");
            if (comma >= 0) {
                String layoutArg = arg.substring(0, comma);
                String cellArg = arg.substring(layoutArg.length() + 1);
                int cellId = parseIntSafe(resolveValue(cellArg));
                page = gameState.getCell(cellId);
                if (layoutArg.equals("")) {
                    layoutId = page.getType();
                } else {
                    layoutId = parseIntSafe(resolveValue(layoutArg));
                }

            } else {
                layoutId = parseIntSafe(resolveValue(arg));
                // An argument that mentions @layout, such as goto(@layout), also makes the current
                // Coupon target the page, so the target opens in its own layout.
                if (sysArgs.indexOf("@layout") > -1
                            && (currentTarget != null && currentTarget instanceof Coupon)) {
                    page = ((Coupon) currentTarget);
                }
            }
            if (page == null)
                page = currentPage;
            navigateTo(layoutId, page, 0, false);
        }
    }

    public Coupon getCurrentPage() {
        return currentPage;
    }

    public int getCurrentPageId() {
        return currentPageId;
    }

    public LayoutContainer getLayout() {
        return layout;
    }

    /**
     * Switches screens: the old screen is saved to history unless isMenu is set, all labels and
     * flags are reset, and the old layout is released before the new one is built, all under the
     * canvas state lock.
     */
    private void navigateTo(int layoutId, Coupon target, int scroll, boolean isMenu) {
        // Queued batches that contain further nav_ commands are dropped before the switch.
        compactQueue();
        synchronized (GameCanvas.stateLock) {
            // History is kept only for forward moves once a layout exists; back and home moves
            // pass isMenu as true.
            if (layout != null && !isMenu) {
                Vector histEntry = new Vector();
                histEntry.addElement(new Integer(currentPageId));
                histEntry.addElement(new Integer((currentPage != null) ?
                        currentPage.getOfferId() : -1));
                histEntry.addElement(new Integer(scrollOffset));
                navHistory.insertElementAt(histEntry, 0);
            }
            Controller.getInstance().getCanvas().attachCommandListener();
            // setLabels and setDetails clear their values. setHeaders and setTitles ignore nulls,
            // so these calls keep the old headers and titles and only refresh the canvas commands,
            // now with both flags false.
            setLabels(null, null);
            setDetails(null, null);
            setUseLabels(false);
            setUseTicker(false);
            setHeaders(null, null, null);
            setTitles(null, null, null);

            currentTarget = null;
            scrollOffset = scroll;
            currentPage = target;
            currentPageId = layoutId;
            // The old layout is reset and dropped, and the thread yields and requests collection
            // before the new one is allocated.
            layout.reset();
            layout = null;
            Thread.yield();
            System.gc();
            layout = new LayoutContainer(layoutId, scrollOffset);
        }
        // Normally only a repaint with state 1039 is requested. After requestScreenSwitch, the
        // canvas flags are set to 15, the canvas is made current instead, and the pending flag is
        // cleared.
        if (!screenSwitchPending) {
            canvas.requestRepaint(1039);
        } else {
            screenSwitchPending = false;
            GameCanvas.stateLock.flags = 15;
            showDisplayable(canvas);
        }
    }

    /**
     * Receives the text after mem_. The first character of a target picks its store: $ the current
     * page, @ the current target, * globals, ~ settings; other characters are ignored.
     */
    private void runMemCommand(String cmdName) {
        String var;
        String arg;
        String name;
        name = extractCommandName(cmdName);
        if (name.equals("set")) {
            // mem_set(*SCORE,*SCORE[+]5) with SCORE at 10 stores 15, because the value is
            // evaluated as an expression before it is stored. A missing comma makes indexOf return
            // -1 and substring throw.
            arg = extractArgument(cmdName);
            var = arg.substring(0, arg.indexOf(","));
            arg = arg.substring(var.length() + 1);
            arg = evaluateExpression(arg) + "";
            if (var.charAt(0) == '$') {
                if (currentPage == null) return;
                currentPage.setAttribute(var.substring(1), arg);
            } else if (var.charAt(0) == '@') {
                if (layout == null || currentTarget == null) {
                    return;
                } else {
                    // A String target can be replaced only through @cmd; for any other @ name the
                    // target must be a Coupon.
                    if (var.equals("@cmd") && (currentTarget instanceof String)) {
                        currentTarget = arg;
                    } else {
                        ((Coupon) currentTarget).setAttribute(var.substring(1), arg);
                    }
                }
            } else if (var.charAt(0) == '*') {
                gameState.putGlobal(var.substring(1), arg);
            } else if (var.charAt(0) == '~') {
                gameState.putSetting(var.substring(1), arg);
            }
        } else if (name.equals("clr")) {
            arg = extractArgument(cmdName);
            if (arg.charAt(0) == '$') {
                if (currentPage == null) return;
                currentPage.setAttribute(arg.substring(1), "");
            } else if (arg.charAt(0) == '@') {
                if (layout == null || currentTarget == null) {
                    return;
                } else {
                    // Clearing any @ name on a String target empties the whole target.
                    if ((currentTarget instanceof String)) {
                        currentTarget = "";
                    } else {
                        ((Coupon) currentTarget).setAttribute(arg.substring(1), "");
                    }
                }
            } else if (arg.charAt(0) == '*') {
                gameState.removeGlobal(arg.substring(1));
            } else if (arg.charAt(0) == '~') {
                gameState.removeSetting(arg.substring(1));
            }
        } else if (name.equals("statusadd")) {
            arg = extractArgument(cmdName);
            // statusadd takes five comma-separated fields, split by EscapedTokenizer: id, order,
            // text, event key and command.
            EscapedTokenizer tokenizer = new EscapedTokenizer(arg, ',');
            String statusId = tokenizer.nextToken();
            String order = tokenizer.nextToken();
            String text = tokenizer.nextToken();
            String eventKey = tokenizer.nextToken();
            String command = tokenizer.nextToken();
            gameState.addStatus(statusId, order, text, eventKey, command, true);
        } else if (name.equals("statusclr")) {
            arg = extractArgument(cmdName);
            // A non-numeric id throws here, and the runner's catch drops the command.
            gameState.removeStatus(Integer.parseInt(arg));
        } else if (name.equals("loadall")) {
            gameState.step();
        } else if (name.equals("flush")) {
            // flush(10,12) removes cells 10, 11 and 12; a non-numeric bound, or a start above the
            // end, removes nothing.
            arg = extractArgument(cmdName);
            String fromArg = arg.substring(0, arg.indexOf(","));
            String toArg = arg.substring(fromArg.length() + 1);
            try {
                int cellId = Integer.parseInt(fromArg);
                int toId = Integer.parseInt(toArg);
                while (cellId <= toId) {
                    gameState.removeCell(cellId, false);
                    cellId++;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Evaluates a[op]b, where op is +, -, * or /, splitting at the last '[', so chains group from
     * the left with no precedence: 1[+]2[*]3 is (1+2)*3 = 9. Each side is evaluated recursively
     * and parsed as a long, with 0 for non-numbers. Division is truncated to int and a zero
     * divisor gives 0; any other operator, or a '[' only at index 0, resolves the whole string as
     * a value.
     */
    public String evaluateExpression(String expression) {
        if (expression.indexOf('[') > 0) {
            String expression1 = expression.substring(0, expression.lastIndexOf('['));
            String op = expression.substring(expression1.length() + 1, expression1.length() + 2);
            String expression2 = expression.substring(expression1.length() + 3);
            long left = parseLongSafe(evaluateExpression(expression1));
            long right = parseLongSafe(evaluateExpression(expression2));
            if (op.equals("+")) {
                return ((left + right) + "");
            } else if (op.equals("-")) {
                return ((left - right) + "");
            } else if (op.equals("*")) {
                return ((left * right) + "");
            } else if (op.equals("/")) {
                if (right == 0) {
                    return "0";
                } else {
                    return ((int) (left / right)) + "";
                }
            }
        }
        return resolveValue(expression);
    }

    /**
     * Returns the text between the first '(' and the last character, which is assumed to be ')':
     * goto(12,5) gives 12,5.
     */
    public static String extractArgument(String cmdStr) {
        return cmdStr.substring(cmdStr.indexOf('(') + 1, cmdStr.length() - 1);
    }

    /**
     * Without a '(' after the first character, the whole string is the name.
     */
    public static String extractCommandName(String cmdStr) {
        if (cmdStr.indexOf('(') < 1) {
            return cmdStr;
        } else {
            return cmdStr.substring(0, cmdStr.indexOf('('));
        }
    }

    /**
     * Looks the value up by its first character and returns it unchanged when the prefix is
     * unknown or a case has no answer, so plain text and whole command strings pass through. Null,
     * empty and blank inputs give an empty string, as do unset variables.
     */
    public String resolveValue(String value) {
        if (value == null || value.trim().equals("")) {
            return "";
        }
        char type = value.charAt(0);
        if (type == '$') {
            if (currentPage == null) {
                return "";
            } else {
                // $id and $cType read page fields; other $ names read page attributes.
                if ("$id".equals(value)) {
                    return currentPage.getOfferId() + "";
                } else {
                    if ("$cType".equals(value)) {
                        return currentPage.getContentType();
                    } else {
                        String value1 = currentPage.getAttribute(value.substring(1));
                        if (value1 == null) {
                            return "";
                        } else {
                            return value1;
                        }
                    }
                }
            }
        } else if (type == '@') {
            if (layout == null || currentTarget == null) {
                return "";
            } else {
                // A String target answers only @cmd, with the string itself.
                if ((currentTarget instanceof String)) {
                    if (value.equals("@cmd")) {
                        return (String) currentTarget;
                    } else {
                        return "";
                    }
                }
                if (value.equals("@id")) {
                    return ((Coupon) currentTarget).getOfferId() + "";
                } else {
                    if (value.equals("@layout")) {
                        return ((Coupon) currentTarget).getType() + "";
                    } else {
                        String value1 = ((Coupon) currentTarget).getAttribute(value.substring(1));
                        if (value1 == null) {
                            return "";
                        } else {
                            return value1;
                        }
                    }
                }
            }
        } else if (type == '*') {
            String value1 = gameState.getGlobal(value.substring(1));
            if (value1 == null) {
                return "";
            } else {
                return value1;
            }
        } else if (type == '~') {
            String value1 = gameState.getSetting(value.substring(1));
            if (value1 == null) {
                return "";
            } else {
                return value1;
            }
        } else if (type == '^') {
            // Special values have the form ^SPC_NAME, with the name read from index 5. TIMESTAMP
            // gives the current time in milliseconds. CPNCNT with a Coupon target gives its unused
            // count in the group; without one, the input comes back unchanged.
            if (value.substring(1, 4).equals("SPC")) {
                String specvalue = value.substring(5);
                if (specvalue.equals("TIMESTAMP")) {
                    return Long.toString(System.currentTimeMillis());
                } else if (specvalue.equals("CPNCNT")) {
                    Coupon target = null;
                    if (currentTarget instanceof Coupon) {
                        target = (Coupon) currentTarget;
                    }
                    if (target != null) {
                        return "" + target.countUnusedInGroup();
                    }
                } else {
                    return "";
                }
            } else {
                // The layout resolves other ^ values; they stay unchanged while no layout exists.
                if (layout != null) {
                    return layout.resolveText(value);
                }
            }
        }
        return value;
    }

    /**
     * Sets what the @ names refer to and the scroll offset that the next forward navigateTo saves.
     */
    public void setTarget(Object target, int offset) {
        currentTarget = target;
        scrollOffset = offset;
    }

    public String[] getStatusLines() {
        return gameState.nextStatus();
    }

    public boolean hasPendingStatus() {
        return gameState.hasStatus();
    }

    /**
     * With promote, the mode moves 0, 1, 2 and back to 0; the canvas status text is then rebuilt
     * for the mode.
     */
    public void updateInfoLine(boolean promote) {
        String infoText = null;
        if (promote) {
            infoMode++;
            if (infoMode > 2) {
                infoMode = 0;
            }
        }
        if (infoMode == 0) {
            infoText = resolveValue("*USERZIP");
        } else if (infoMode == 1) {
            // Only the literal's first two characters are used, placed before the version number.
            String version = "geo-updates.example/update";
            infoText = version.substring(0, 2) + (gameState.getVersion());
        } else if (infoMode == 2) {
            infoText = "UID: " + gameState.getUserName();
        }
        canvas.setStatusText(infoText);
    }

    /**
     * Returns 0 for null, empty or non-numeric text: "12" gives 12 and "abc" gives 0.
     */
    public static int parseIntSafe(String str) {
        int val;
        val = 0;
        if (str == null || str.equals("")) {
            return val;
        }
        try {
            val = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Applies the same rule to long values, which conditions, pauses and expressions use.
     */
    public static long parseLongSafe(String str) {
        long val;
        val = 0;
        if (str == null || str.equals("")) {
            return val;
        }
        try {
            val = Long.parseLong(str);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Parses base 16, so "ff" gives 255; null, empty or invalid text gives 0.
     */
    public static int parseHex(String str) {
        if (str == null || str.equals("")) {
            return 0;
        } else {
            try {
                return Integer.parseInt(str, 16);
            } catch (java.lang.NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * The plugin message is queued before dialing, so it is recorded even when the call request
     * fails. With no current page the page id is left out.
     */
    private void callPhone(String number) {
        enqueueCommands("msg_plugin(plg_call," + (getCurrentPage() != null ? "cnt," +
                getCurrentPage().getOfferId() + "," : "") +
                "dtm,^SPC_TIMESTAMP,phn," + number + ")");
        try {
            platformRequest("tel:" + number);
        } catch (Exception e) {
        }
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request can be handled, so
     * sys_exit is then queued; failures are ignored.
     */
    private void openUrl(String url) {
        try {
            boolean exit = platformRequest(url);
            if (exit) {
                enqueueCommands("sys_exit");
            }
        } catch (Exception e) {
        }
    }

    public GameCanvas getCanvas() {
        return canvas;
    }

    /**
     * Width and content height both come from the canvas.
     */
    public int getCanvasWidth() {
        return canvas.getCanvasWidth();
    }

    public int getCanvasHeight() {
        return canvas.getContentHeight();
    }

    public String getTitleText() {
        return titleText;
    }

    /**
     * getDetailLabel, getDetailTitle, getPrimaryLabel and getRightLabel return the per-screen
     * value when it is non-empty, and otherwise the fallback set by setTitles or setHeaders.
     */
    public String getDetailLabel() {
        if (detailText == null || detailText.equals("")) {
            return titleDefault;
        }
        return detailText;
    }

    public String getDetailTitle() {
        if (detailTitle == null || detailTitle.equals("")) {
            return titleFallback;
        } else {
            return detailTitle;
        }
    }

    public String getPrimaryLabel() {
        if (leftLabel == null || leftLabel.equals("")) {
            return footer;
        } else {
            return leftLabel;
        }
    }

    public String getHeader() {
        return header;
    }

    public boolean isUseLabels() {
        return useLabels;
    }

    public boolean isUseTicker() {
        return useTicker;
    }

    public String getRightLabel() {
        if (labelOverride == null || labelOverride.equals("")) {
            return defaultLabel;
        } else {
            return labelOverride;
        }
    }

    public void setUseLabels(boolean uselabels) {
        this.useLabels = uselabels;
    }

    /**
     * These are per-screen labels that navigateTo clears; the cancel command is refreshed right
     * away.
     */
    public void setLabels(String left, String right) {
        this.leftLabel = left;
        this.labelOverride = right;
        refreshLabels();
    }

    public void setDetails(String left, String right) {
        this.detailTitle = left;
        this.detailText = right;
        onUpdate();
        refreshTicker();
    }

    public void setUseTicker(boolean useticker) {
        this.useTicker = useticker;
    }

    /**
     * Null arguments keep the current value, so a caller can change one field at a time.
     */
    public void setHeaders(String header, String footer, String right) {
        if (header != null)
            this.header = header;
        if (right != null)
            this.defaultLabel = right;
        if (footer != null)
            this.footer = footer;
        refreshLabels();
    }

    public void setTitles(String detail, String fallback, String first) {
        if (detail != null) {
            this.titleText = detail;
        }
        if (fallback != null) {
            this.titleFallback = fallback;
        }
        if (first != null) {
            this.titleDefault = first;
        }
        onUpdate();
        refreshTicker();
    }

    /**
     * Hides the cancel command unless useLabels is set, in which case it shows getPrimaryLabel.
     */
    public void refreshLabels() {
        if (!useLabels) {
            canvas.clearCancelCommand();
        } else {
            canvas.setCancelLabel(getPrimaryLabel());
        }
    }

    /**
     * Does the same for the ok command, labelled with getDetailTitle when useTicker is set.
     */
    public void refreshTicker() {
        if (!useTicker) {
            getInstance().getCanvas().clearOkCommand();
        } else {
            getInstance().getCanvas().setOkLabel(getDetailTitle());
        }
    }

    /**
     * Splits on '#' with EscapedTokenizer, resolves each token as a whole and appends ENDCMD, so
     * mem_set(*A,1)#nav_goto(5) queues three entries. A token such as *NEXT is replaced by that
     * global's value, so a variable can hold a command. The runner is woken under its own monitor,
     * which notify requires.
     */
    public void enqueueCommands(String commands) {
        EscapedTokenizer tokenizer = new EscapedTokenizer(commands, '#');
        synchronized (commandQueue) {
            while (tokenizer.hasMore()) {
                String command = tokenizer.nextToken();
                command = resolveValue(command);
                commandQueue.addElement(command);
            }
            commandQueue.addElement("ENDCMD");
        }
        synchronized (queueRunner) {
            queueRunner.notify();
        }
    }

    /**
     * Rebuilds the queue batch by batch. Batches containing any "nav_" command are left out.
     * Commands after the last ENDCMD are never copied, so an unterminated batch is dropped. The
     * kept commands go back into the same Vector, which enqueueCommands locks and fills.
     */
    private void compactQueue() {
        // [mem_a, ENDCMD, nav_goto(3), ENDCMD, mem_b] becomes [mem_a, ENDCMD]: the first batch is
        // copied, the nav batch is skipped by moving curIndex past its ENDCMD, and the
        // unterminated mem_b is dropped.
        Vector tmp = new Vector();
        boolean inBlock = false;
        synchronized (commandQueue) {
            int size = commandQueue.size();
            int curIndex = 0;
            for (int idx = 0; idx < size; idx++) {
                String command = (String) commandQueue.elementAt(idx);
                if (command.startsWith("nav_")) {
                    inBlock = true;
                } else if (command.equals("ENDCMD")) {
                    if (inBlock) {
                        inBlock = false;
                        curIndex = idx;
                        curIndex++;
                    } else {
                        while (curIndex <= idx) {
                            tmp.addElement(commandQueue.elementAt(curIndex));
                            curIndex++;
                        }
                    }
                }
            }
            commandQueue.removeAllElements();
            for (int idx = 0; idx < tmp.size(); idx++) {
                commandQueue.addElement(tmp.elementAt(idx));
            }
        }
    }

    /**
     * Called by setDetails and setTitles before the ok command is refreshed; its body is empty.
     */
    public void onUpdate() {

    }

    /**
     * Removes commands from the head through the first ENDCMD, or empties the queue if there is
     * none.
     */
    private void drainCommands() {
        synchronized (commandQueue) {
            while (commandQueue.size() > 0) {
                Object command = commandQueue.firstElement();
                if (command != null && command.equals("ENDCMD")) {
                    commandQueue.removeElementAt(0);
                    break;
                } else {
                    commandQueue.removeElementAt(0);
                }
            }
        }
    }

    /**
     * Splits by position: nav_goto(5) gives code nav and data goto(5), skipping the fourth
     * character. Null, blank and ENDCMD entries are ignored, and an unknown code does nothing. A
     * string shorter than four characters throws, which the runner absorbs.
     */
    protected void dispatchCommand(String cmdStr) {
        if (cmdStr == null || cmdStr.trim().equals("") || cmdStr.equals("ENDCMD")) {
            return;
        }
        String code = cmdStr.substring(0, 3);
        String data = cmdStr.substring(4);
        if (code.equals("sys")) {
            runSysCommand(data);
        } else if (code.equals("cnd")) {
            runConditionalCommand(data);
        } else if (code.equals("nav")) {
            runNavCommand(data);
        } else if (code.equals("mem")) {
            runMemCommand(data);
        } else if (code.equals("pag")) {
            // pag data goes to the current layout and is dropped while there is none; msg data
            // goes to the OfferCommandRouter singleton.
            if (layout != null)
                layout.handle(data);
        } else if (code.equals("msg")) {
            OfferCommandRouter.getInstance().handle(data);
        }
    }

}
