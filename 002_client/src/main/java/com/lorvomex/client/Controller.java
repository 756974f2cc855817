/*
 * Runs a small text command language that drives a MIDlet's screens and stored data.
 * enqueueCommands splits '#'-separated text into a batch closed by an "ENDCMD" marker and appends
 * it to commandQueue. A single worker thread takes entries from the front and routes each by its
 * three-letter prefix to the handlers for system, conditional, loop, navigation, memory, string,
 * function and loyalty commands. Conditionals and loops work by rewriting the queue itself,
 * removing skipped bodies and copying loop bodies back in. Arguments are looked up through
 * resolveValue, whose prefixes read page attributes, store properties and variables, and screen
 * values. Navigation swaps the ScreenManager under SoftkeyCanvas.lock and keeps a newest-first
 * history of layout and record ids.
 */
package com.lorvomex.client;

import com.lorvomex.client.layout.CommandBuilder;
import com.lorvomex.client.layout.ScreenManager;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.model.Promotion;
import com.lorvomex.client.model.RequestManager;
import com.lorvomex.client.util.DelimitedScanner;
import com.lorvomex.client.view.SoftkeyCanvas;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Controller extends MIDlet {

    /**
     * Set by sys_exit after notifyDestroyed; the worker loop returns at the top of its next pass
     * once it sees it.
     */
    private boolean exited;
    /**
     * Set by pauseApp; startApp reads it to tell a resume, which only re-shows the canvas, from
     * the first start, which builds the worker and canvas.
     */
    private boolean paused;

    // Ui
    private SoftkeyCanvas canvas;
    /**
     * Null before startGame, between releasing one screen and building the next, and while on a
     * nav page, so every use here checks for null first.
     */
    private ScreenManager screen;

    // Data
    private Promotion currentPage;
    /**
     * Layout id of the page on screen; navigateTo pushes it into the history before replacing it.
     */
    private int pageId;
    private ContentCache store;
    /**
     * Assigned on each startApp; static helpers such as isNavPage reach the running controller
     * through getInstance, which returns null before that.
     */
    private static Controller instance;

    // If statements
    private Vector conditionStack = new Vector();
    /**
     * Counts open cnd_if levels, including those inside skipped blocks, while conditionStack holds
     * one entry only per if that was actually evaluated; skipConditionalBlock compares the two to
     * find the else or elseif of the if being skipped.
     */
    private int conditionDepth;

    /**
     * Set by enterFullScreen and cleared by the next navigateTo, which then shows the canvas again
     * instead of only adding repaint flags.
     */
    private boolean forceRepaint;
    /**
     * Newest-first list of two-element Vectors, [layout id, record id], one per forward move;
     * goback pops from index 0.
     */
    private Vector navHistory = new Vector();
    /**
     * Pending command strings, front first. Each batch from enqueueCommands ends with "ENDCMD",
     * which the skip, clear, purge and runUntilMatch code use as the batch boundary;
     * purgeNavCommands replaces this Vector with a new one.
     */
    private Vector commandQueue = new Vector();
    /**
     * Body of the single command-consuming thread, also used as the monitor that thread waits on.
     */
    public Runnable worker;
    /**
     * Created by startGame; placeCall waits on it after handing a number to the platform.
     */
    public static Object callLock;
    /**
     * Static registry of CommandBuilder objects keyed by getName; handleFunction falls back to it
     * when the current screen has no object of that name.
     */
    private static Hashtable functions = new Hashtable();

    /**
     * On the first start it builds the worker, creates the canvas, starts the thread, queues
     * sys_start and shows the canvas; the game state itself is built later by that command on the
     * worker thread. After pauseApp only the existing canvas is shown again.
     */
    protected void startApp() throws MIDletStateChangeException {
        instance = this;
        if (!paused) {
            // The Runnable object is the monitor the loop waits on; enqueueCommands and
            // insertCommands notify the same object through the worker field.
            worker = new Runnable() {
                int counter = 0;

                public void run() {
                    while (true) {
                        // Once the counter passes 1000 a collection is requested and counting
                        // restarts, so this happens about once every thousand passes.
                        if (counter > 1000) {
                            System.gc();
                            counter = 0;
                        }

                        counter++;
                        if (exited) {
                            return;
                        }

                        // Loops so that a wake-up with nothing queued goes back to waiting. The queue
                        // is checked again under the lock that enqueueCommands notifies with, so a
                        // batch queued after the first check is not missed.
                        while (commandQueue.size() == 0) {
                            try {
                                synchronized (this) {
                                    if (commandQueue.size() == 0) {
                                        wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                            }
                        }

                        // Read and removal happen together under the queue's lock, the same lock
                        // the enqueue and insert methods hold while adding.
                        String nextCommand = "";
                        synchronized (commandQueue) {
                            nextCommand = (String) commandQueue.firstElement();
                            commandQueue.removeElementAt(0);
                        }
                        // Any exception from a command, such as a malformed argument or an entry
                        // shorter than four characters, is dropped so the worker keeps running and
                        // the rest of the batch still executes.
                        try {
                            executeCommand(nextCommand);
                        } catch (Exception e) {

                        }

                    }
                }

            };

            canvas = new SoftkeyCanvas();
            canvas.display = Display.getDisplay(this);

            // The thread starts before the first batch is queued; if it has not reached wait yet,
            // it finds the queue non-empty and does not wait.
            new Thread(worker).start();
            enqueueCommands("sys_start");

            showDisplayable(canvas);
        } else {
            // On resume the existing canvas and worker are reused rather than rebuilt.
            Display.getDisplay(this).setCurrent(canvas);
            refreshFullScreen();
            paused = false;
        }
    }

    /**
     * Run by sys_start on the worker thread. It creates callLock, takes the ContentCache
     * singleton, starts from an empty Promotion on layout 49, loads defaults before building the
     * first ScreenManager, then calls stepLoad.
     */
    public void startGame() {
        callLock = new Object();
        store = ContentCache.getInstance();
        currentPage = new Promotion();
        pageId = 49;
        store.loadDefaults();
        screen = ScreenManager.getInstance(49);
        store.stepLoad();
    }

    public static Controller getInstance() {
        return instance;
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        store.release();
    }

    public void addRepaintFlags(int flags) {
        canvas.addRepaintFlags(flags);
    }

    /**
     * Used by forced repaints before flags are added; without a screen it does nothing.
     */
    public void hideScreen() {
        if (screen != null) {
            screen.refreshCurrentFrame();
        }
    }

    /**
     * Before drawing, if the runtime reports under 50000 bytes free, cached records are unloaded
     * and a collection is requested; with no screen nothing is drawn.
     */
    public void paint(Graphics g) {
        if (Runtime.getRuntime().freeMemory() < 50000) {
            store.unloadRecords();
            System.gc();
            Thread.yield();
        }

        if (screen != null) {
            screen.paint(g);
        }
    }

    public void showDisplayable(Displayable display) {
        Display.getDisplay(this).setCurrent(display);
    }

    /**
     * Marks forceRepaint so the next navigateTo shows the canvas again, preloads the shared lock
     * flags with 0x000f, switches the canvas to full screen and queues a forced repaint batch.
     */
    public void enterFullScreen() {
        markForceRepaint();
        SoftkeyCanvas.lock.flags = 0x000f;

        canvas.setFullScreenMode(true);
        showDisplayable(canvas);
        canvas.addRepaintFlags(15);
        enqueueCommands("sys_forcerepaint");
    }

    public void markForceRepaint() {
        forceRepaint = true;
    }

    public void refreshFullScreen() {
        if (false & paused) {
            canvas.setFullScreenMode(false);
            canvas.setFullScreenMode(true);
            enqueueCommands("sys_forcerepaint");
        }
    }

    /**
     * Dispatches the text after "sys_" by the name before its parenthesis; unknown names do
     * nothing. The arguments of call, url and pause go through resolveValue, so they may be
     * variable references.
     */
    private void runSystemCommand(String command) {
        String name = getCommandName(command);
        if (name.equals("gc")) {
            System.gc();
        } else if (name.equals("start")) {
            startGame();
        } else if (name.equals("exit")) {
            // Screen timers are cancelled before the MIDlet is destroyed; exited, which stops the
            // worker loop, is set only when destroyApp returns normally.
            if (screen != null) {
                screen.cancelAllTimers();
            }
            try {
                destroyApp(false);
                notifyDestroyed();
                exited = true;
            } catch (MIDletStateChangeException e) {
            }
        } else if (name.equals("call")) {
            String number = extractArgs(command);
            number = resolveValue(number);
            placeCall(number);
        } else if (name.equals("url")) {
            String url = extractArgs(command);
            url = resolveValue(url);
            openUrl(url);
        } else if (name.equals("repaint")) {
            repaintCommand(command, false);
        } else if (name.equals("forcerepaint")) {
            repaintCommand(command, true);
        } else if (name.equals("pause")) {
            // Blocks the worker thread, and so every queued command, for up to the given number of
            // milliseconds; zero, negative or non-numeric values skip the wait.
            String tmp = extractArgs(command);
            tmp = resolveValue(tmp);
            long pause = toLong(tmp);
            if (pause > 0) {
                try {
                    synchronized (this) {
                        wait(pause);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (name.equals("!")) {
            // sys_! discards the rest of the current batch through its ENDCMD marker.
            clearCommandBlock();
        } else if (name.equals("err")) {
            // err(code,message) splits at the first comma; with no comma the whole text is the
            // message and the code is empty. Both are stored as variables by mem_set batches
            // queued behind everything already waiting. Example: err(104,timeout) stores 104 and
            // timeout and, because the code starts with 1, also queues nav_goto(274).
            String params = extractArgs(command);
            String errCode;
            String errMsg;
            int paramsPos = params.indexOf(',');
            if (paramsPos >= 0) {
                errCode = params.substring(0, paramsPos);
                errMsg = params.substring(paramsPos + 1, params.length());
            } else {
                errCode = "";
                errMsg = params;
            }

            enqueueCommands("mem_set(~CLICENT_ERR_CODE," + errCode + ")");
            enqueueCommands("mem_set(~CLICENT_ERR_MSG," + errMsg + ")");

            if (errCode.startsWith("1")) {
                enqueueCommands("nav_goto(274)");
            }
        }
    }

    /**
     * With no parenthesis the flags 15 are added; otherwise the argument is parsed as a decimal
     * flag mask and an empty argument does nothing. Example: sys_forcerepaint(512) has the screen
     * refresh its current frame, then adds flag 512. A non-numeric argument throws
     * NumberFormatException, which the worker loop swallows.
     */
    private void repaintCommand(String cmd, boolean forceRepaint) {

        if (cmd.indexOf('(') < 0) {
            if (forceRepaint) {
                hideScreen();
            }
            addRepaintFlags(15);
            return;
        }

        String repaintData = extractArgs(cmd);
        if (repaintData == null || repaintData.equals("")) {
            return;
        }

        int repaintValue = Integer.parseInt(repaintData);
        if (forceRepaint) {
            hideScreen();
        }
        addRepaintFlags(repaintValue);
    }

    /**
     * The stack grows at index 0, so index 0 holds the innermost open if.
     */
    private void pushCondition(boolean statement) {
        conditionStack.insertElementAt(new Boolean(statement), 0);
    }

    /**
     * Returns the innermost if's flag; with remove false it only peeks. An empty stack makes
     * elementAt throw ArrayIndexOutOfBoundsException, as for an elseif or endif with no open if.
     */
    private boolean popCondition(boolean remove) {
        boolean bool = ((Boolean) conditionStack.elementAt(0)).booleanValue();
        if (remove) {
            conditionStack.removeElementAt(0);
        }
        return bool;
    }

    /**
     * Receives the whole command, so "lop_" is cut here. Only lop_while acts: a true condition
     * copies the loop back into the queue, a false one removes its body. A lop_end reached in
     * normal order falls through as a no-op.
     */
    private void handleWhile(String command) {
        String name = command.substring(4);
        name = getCommandName(name);
        if (name.equals("while")) {
            String condition = extractArgs(command);

            if (evaluateCondition(ExpressionParser.parse(condition))) {
                collectLoopBody(command);
            } else {
                skipLoopBody();
            }
        }
    }

    /**
     * The first argument names the variable that receives the result, and the rest are resolved
     * before use. The result is stored through a set command, so it passes through
     * evaluateExpression and the same target prefixes. An exception, such as an index out of
     * range, or an unknown operation clears the variable instead.
     */
    private void handleStringCommand(String command) {
        String name = getCommandName(command);
        String args = extractArgs(command);

        DelimitedScanner tokens = new DelimitedScanner(args.getBytes(), ',');
        String variable = tokens.nextToken();

        try {
            // Example: str_cat(~v,~a,-,~b) with ~a "12" and ~b "34" stores "12-34".
            if (isSameIgnoreCase(name, "cat")) {
                StringBuffer newValue = new StringBuffer();
                while (tokens.hasMore()) {
                    newValue.append(resolveValue(tokens.nextToken()));
                }
                handleMemoryCommand("set(" + variable + "," + newValue.toString() + ")");
            } else if (isSameIgnoreCase(name, "substring")) {
                String value = resolveValue(tokens.nextToken());
                int startIndex = toInt(resolveValue(tokens.nextToken()));
                int endIndex = toInt(resolveValue(tokens.nextToken()));
                String newValue = value.substring(startIndex, endIndex);

                handleMemoryCommand("set(" + variable + "," + newValue + ")");
            } else if (isSameIgnoreCase(name, "indexof")) {
                String value = resolveValue(tokens.nextToken());
                String subValue = resolveValue(tokens.nextToken());
                int startIndex = toInt(resolveValue(tokens.nextToken()));
                String newValue = "" + value.indexOf(subValue, startIndex);

                handleMemoryCommand("set(" + variable + "," + newValue + ")");
            } else {
                handleMemoryCommand("clr(" + variable + ")");
            }
        } catch (Exception e) {
            handleMemoryCommand("clr(" + variable + ")");
        }
    }

    /**
     * Called with the while already removed from the queue. It walks from the front, copying
     * entries until the lop_end matching this while, counting nested while/end pairs, then inserts
     * the copy, headed by the while, right after that lop_end. The body runs once and the while is
     * tested again after it. Example: [a, lop_end, ENDCMD] with while W becomes [a, lop_end, W, a,
     * lop_end, ENDCMD]. Without a matching lop_end nothing is inserted.
     */
    private void collectLoopBody(String whileLoop) {
        synchronized (commandQueue) {
            Vector loop = new Vector();
            loop.addElement(whileLoop);

            int depth = 1;
            int i = 0;
            while (commandQueue.size() > 0 && i < commandQueue.size()) {
                String curCommand = (String) commandQueue.elementAt(i);
                // Markers are not copied, so the re-inserted loop adds no batch boundary.
                if (curCommand.equals("ENDCMD")) {
                    i++;
                    continue;
                }

                loop.addElement(curCommand);

                if (curCommand.startsWith("lop_while")) {
                    depth++;
                } else if (curCommand.startsWith("lop_end")) {
                    depth--;

                    if (depth == 0) {
                        int j = 0;
                        while (j < loop.size()) {
                            // The pre-increment puts the first copied entry just after the
                            // matching lop_end and keeps the copy in order.
                            commandQueue.insertElementAt(loop.elementAt(j), ++i);
                            j++;
                        }
                        return;
                    }
                }

                i++;
            }
            loop = null;
        }
    }

    /**
     * Removes entries from the front through the lop_end matching the failed while, counting
     * nested loops. ENDCMD markers are removed like any other entry, so a while without its
     * lop_end drains the whole queue.
     */
    private void skipLoopBody() {
        synchronized (commandQueue) {
            int depth = 1;
            while (commandQueue.size() > 0) {
                String curCommand = (String) commandQueue.firstElement();
                commandQueue.removeElementAt(0);

                if (curCommand.startsWith("lop_while")) {
                    depth++;
                }
                if (curCommand.startsWith("lop_end")) {
                    depth--;
                    if (depth == 0) {
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Each stack entry records whether some branch of that if has already run. if pushes its
     * result, elseif and else run their body only when no earlier branch ran, and endif pops.
     * Example: cnd_if(~a=1), body, cnd_else, body2, cnd_endif with ~a "1" runs the first body;
     * cnd_else then finds true on the stack and skips body2 through the endif.
     */
    private void handleConditional(String command) {
        String name = getCommandName(command);

        if (name.equals("if")) {
            conditionDepth++;

            String condition = extractArgs(command);
            if (evaluateCondition(ExpressionParser.parse(condition))) {
                pushCondition(true);
            } else {
                pushCondition(false);
                skipConditionalBlock();
            }
        } else if (name.equals("elseif")) {
            if (popCondition(false)) {
                skipConditionalBlock();
            } else {
                String condition = extractArgs(command);
                if (evaluateCondition(ExpressionParser.parse(condition))) {
                    // The entry becomes true so that later elseif and else branches of this if are
                    // skipped.
                    popCondition(true);
                    pushCondition(true);
                } else {
                    popCondition(true);
                    pushCondition(false);
                    skipConditionalBlock();
                }
            }
        } else if (name.equals("else")) {
            // When no earlier branch ran, else does nothing here and the commands after it run as
            // its body.
            if (popCondition(false)) {
                skipConditionalBlock();
            }
        } else if (name.equals("endif")) {
            // Reached directly when the branch that ran extends to it; a skip that meets this
            // endif consumes it and pops the entry itself.
            conditionDepth--;
            popCondition(true);
        }
    }

    /**
     * Removes commands from the front until an ENDCMD (left in place), the endif closing the
     * starting level (removed, entry popped), or a cnd_ command of the starting if, recognised
     * when conditionDepth equals the stack size. Nested ifs raise conditionDepth without pushing,
     * so their else and elseif are discarded with the body. Example: at depth 1 with one entry, a
     * nested cnd_if makes depth 2, its cnd_else is dropped since 2 differs from 1, its cnd_endif
     * returns to 1, and the outer cnd_else then stops the scan.
     */
    private void skipConditionalBlock() {
        int startDepth = conditionDepth;

        synchronized (commandQueue) {
            while (commandQueue.size() > 0) {
                if (commandQueue.firstElement().equals("ENDCMD")) {
                    return;
                }
                if (((String) commandQueue.firstElement()).startsWith("cnd_if")) {
                    conditionDepth++;
                    commandQueue.removeElementAt(0);
                } else if (((String) commandQueue.firstElement()).startsWith("cnd_endif")) {
                    conditionDepth--;
                    commandQueue.removeElementAt(0);

                    if (conditionDepth == startDepth - 1) {
                        popCondition(true);
                        return;
                    }
                } else if (((String) commandQueue.firstElement()).startsWith("cnd_") && conditionDepth == conditionStack.size()) {
                    return;
                } else {
                    commandQueue.removeElementAt(0);
                }
            }
            return;
        }
    }

    /**
     * Operator nodes evaluate both sides first and combine them by the parser's AND or OR text;
     * any other operator text gives false. A leaf may start with ! to negate the result, and is
     * split at the first of >=, <=, <, >, ==, = found after position 0, tested in that order.
     * Ordering tests and == compare through toLong, so non-numeric sides count as 0.
     */
    private boolean evaluateCondition(Expression root) {
        boolean result = false;
        String condition = root.getText();

        if (root.isOperator()) {
            boolean left = evaluateCondition(root.getLeft());
            boolean right = evaluateCondition(root.getRight());

            if (ExpressionParser.AND_OPERATOR.equals(condition)) {
                result = left && right;
            } else if (ExpressionParser.OR_OPERATOR.equals(condition)) {
                result = left || right;
            }
        } else {
            String orgData;
            boolean negate = false;

            if (condition.charAt(0) == '!') {
                condition = condition.substring(1);
                negate = true;
            }

            // Example: ~score>=10 with ~score "12" compares 12 with 10 and is true; testing >=
            // first keeps its two characters together.
            if (condition.indexOf(">=") > 0) {
                orgData = condition.substring(0, condition.indexOf(">="));
                condition = condition.substring(orgData.length() + 2);
                result = toLong(resolveValue(orgData)) >= toLong(resolveValue(condition));
            } else if (condition.indexOf("<=") > 0) {
                orgData = condition.substring(0, condition.indexOf("<="));
                condition = condition.substring(orgData.length() + 2);
                result = toLong(resolveValue(orgData)) <= toLong(resolveValue(condition));
            } else if (condition.indexOf("<") > 0) {
                orgData = condition.substring(0, condition.indexOf("<"));
                condition = condition.substring(orgData.length() + 1);
                result = toLong(resolveValue(orgData)) < toLong(resolveValue(condition));
            } else if (condition.indexOf(">") > 0) {
                orgData = condition.substring(0, condition.indexOf(">"));
                condition = condition.substring(orgData.length() + 1);
                result = toLong(resolveValue(orgData)) > toLong(resolveValue(condition));
            } else if (condition.indexOf("==") > 0) {
                // indexOf finds the first character of ==, so the right side starts two characters
                // on; ~n==05 with ~n "5" is true because both sides become 5.
                orgData = condition.substring(0, condition.indexOf("="));
                condition = condition.substring(orgData.length() + 2);
                result = toLong(resolveValue(orgData)) == toLong(resolveValue(condition));
            } else if (condition.indexOf("=") > 0) {
                // Single = compares resolved strings and is false when the left side resolves to
                // empty, even if the right side is empty too.
                orgData = condition.substring(0, condition.indexOf("="));
                condition = condition.substring(orgData.length() + 1);

                String orgVal = resolveValue(orgData);
                if (orgVal != null && !orgVal.equals("")) {
                    result = orgVal.equals(resolveValue(condition));
                } else {
                    result = false;
                }
            } else {
                // A bare operand is true only when it resolves to non-empty text that differs from
                // the operand itself, so an unset ~flag is false and a literal word such as yes is
                // false too.
                String test = resolveValue(condition);
                if (test == null || test.equals("") || test.equals(condition)) {
                    result = false;
                } else {
                    result = true;
                }
            }

            if (negate) {
                result = !result;
            }
        }

        return result;
    }

    /**
     * Looks the name up among the current screen's named objects first, then in the static
     * registry, and ignores an unknown name. For a returnable builder the first argument is the
     * result target. The remaining arguments are passed unresolved and in order to send. Example:
     * fun_sum(~r,1,2) sends target ~r with arguments 1 and 2.
     */
    private void handleFunction(String function) {
        String name = function.substring(0, function.indexOf("("));
        CommandBuilder builder = null;

        if (screen != null) {
            builder = screen.getNamedObject(name);
        }
        if (builder == null) {
            builder = Controller.getInstance().findFunction(name);

            if (builder == null) {
                return;
            }
        }

        DelimitedScanner tokens = tokenizeArgs(function);
        String result = null;
        if (builder.isReturnable()) {
            result = tokens.nextToken();
        }

        Vector args = new Vector();
        while (tokens.hasMore()) {
            args.addElement(tokens.nextToken());
        }
        builder.send(result, args, true);
    }

    private void handleNavigation(String command) {
        String name = getCommandName(command);
        if (name.equals("back")) {
            handleNavigation("goback(1)");
        } else if (name.equals("goback")) {
            // goback(n) ignores n below 1. The loop drops up to n-1 newer entries but stops while
            // two remain, then the front entry is shown without being pushed again. Example:
            // history [p3,p2,p1,p0] with goback(3) drops p3 and p2 and shows p1. An empty history
            // makes firstElement throw, which the worker loop swallows.
            String tmp = extractArgs(command);
            tmp = resolveValue(tmp);

            int count = toInt(tmp);
            if (count < 1) {
                return;
            }

            while (count > 1 && navHistory.size() > 2) {
                navHistory.removeElementAt(0);
                count--;
            }

            Vector page = (Vector) navHistory.firstElement();
            navHistory.removeElementAt(0);

            // The record is reloaded from the store by its id; -1 is what was stored when there
            // was no current page.
            Promotion storedData = store.loadRecord(((Integer) page.elementAt(1)).intValue());
            navigateTo(((Integer) page.elementAt(0)).intValue(), storedData, true);
        } else if (name.equals("gohome")) {
            // gohome empties the history and shows layout 90000 with no page record, passing back
            // so nothing is pushed for the page being left.
            Promotion homePage = null;
            int pageId = 90000;

            while (navHistory.size() > 0) {
                Vector page = (Vector) navHistory.firstElement();
                navHistory.removeElementAt(0);
            }

            navHistory.removeAllElements();
            navigateTo(pageId, homePage, true);
        } else if (name.equals("goto")) {
            // goto records the page being left in the history before showing the target.
            Object[] pageData = parsePageTarget(command);
            Promotion storedData = (Promotion) pageData[0];
            navigateTo(((Integer) pageData[1]).intValue(), storedData, false);
        }
    }

    public void setCurrentPage(Promotion page) {
        currentPage = page;
    }

    /**
     * Accepts page or page,record. With a record, its id is resolved and loaded, and an empty page
     * part takes the layout from that record; nav_goto(,~id) with ~id "12" shows record 12 on its
     * own layout. Without a record, or when loadRecord returns null, the current page's data is
     * reused. Returns the data at index 0 and the layout id as an Integer at index 1.
     */
    public Object[] parsePageTarget(String command) {
        String tmp = extractArgs(command);

        Promotion storedData = null;
        int pageId = 0;
        int pos = tmp.indexOf(",");
        if (pos >= 0) {
            String pageText = tmp.substring(0, pos);
            String recordText = tmp.substring(pageText.length() + 1);
            recordText = resolveValue(recordText);
            storedData = store.loadRecord(toInt(recordText));

            if (pageText.equals("")) {
                pageId = storedData.getLayout();
            } else {
                pageText = resolveValue(pageText);
                pageId = toInt(pageText);
            }

        } else {
            tmp = resolveValue(tmp);
            pageId = toInt(tmp);
        }

        if (storedData == null) {
            storedData = currentPage;
        }

        return new Object[]{storedData, new Integer(pageId)};
    }

    public Promotion getCurrentPage() {
        return currentPage;
    }

    public ScreenManager getScreen() {
        return screen;
    }

    private void navigateTo(int newPageId, Promotion newPage, boolean back) {
        // Batches already queued that would navigate again are discarded before the page changes.
        purgeNavCommands();
        canvas.addRepaintFlags(512);
        synchronized (SoftkeyCanvas.lock) {
            // Nothing is pushed for a back move or when there is no screen, as during startup or
            // after a nav page.
            if (screen != null && !back) {
                Vector page = new Vector();

                page.addElement(new Integer(pageId));
                page.addElement(new Integer(currentPage != null ? currentPage.getId() : -1));
                navHistory.insertElementAt(page, 0);
            }

            currentPage = newPage;
            pageId = newPageId;

            if (screen != null) {
                screen.reset();
                screen = null;
            }

            // The old screen is released before yielding and collecting, so its memory can be
            // reclaimed before the next ScreenManager is built.
            Thread.yield();
            System.gc();

            // For a nav page the method ends here with screen null and without the repaint step
            // below; isNavPage has already run that layout's commands and queued its navigation.
            if (isNavPage(newPageId)) {
                return;
            }

            screen = ScreenManager.getInstance(newPageId);
        }

        // 1039 is 1024 plus the flags of 15. When enterFullScreen marked forceRepaint, the canvas
        // is shown again instead with lock flags 0x000f, and the mark is cleared so it applies to
        // one navigation only.
        if (!forceRepaint) {
            canvas.addRepaintFlags(1039);
        } else {
            forceRepaint = false;
            SoftkeyCanvas.lock.flags = 0x000f;
            showDisplayable(canvas);
        }
    }

    /**
     * Reads the layout's raw bytes as ':'-separated fields. Commands are run only when the fifth
     * field is 20, the seventh is 13 and the ninth, holding them, is non-empty; they run on the
     * calling thread through runUntilMatch. The layout counts as a nav page when at least one
     * command contains nav_; such commands are queued through append rather than run.
     */
    public static boolean isNavPage(int pageId) {
        boolean navPage = false;
        String commands = null;

        byte[] raw = ContentCache.getInstance().loadLayout(pageId);

        DelimitedScanner tokens = new DelimitedScanner(raw, ':');
        tokens.skipToken();
        tokens.skipToken();
        tokens.skipToken();
        tokens.skipToken();

        int blockType = toInt(tokens.nextToken());
        if (blockType == 20) {
            tokens.skipToken();
            int nextType = toInt(tokens.nextToken());
            if (nextType == 13) {
                tokens.skipToken();
                commands = tokens.nextToken();
                if ("".equals(commands)) {
                    commands = null;
                }
            }
        }

        if (commands != null) {
            navPage = getInstance().runUntilMatch(commands, "nav_");
        }
        return navPage;
    }

    /**
     * Each form that yields a value writes it to the target in its last argument: * stores a
     * property, ~ a variable, and any other prefix discards the value. The target itself is not
     * resolved, while ids and counts are.
     */
    private void handleLoyaltyCommand(String command) {
        String name = getCommandName(command);
        if (name.equals("info")) {
            DelimitedScanner tokens = tokenizeArgs(command);

            String cpnId = resolveValue(tokens.nextToken());
            int key = toInt(resolveValue(tokens.nextToken()));
            String target = tokens.nextToken();

            String value = store.getLoyaltyField(cpnId, key);
            if (target.charAt(0) == '*') {
                store.setProperty(target.substring(1), value);
            } else if (target.charAt(0) == '~') {
                store.setVariable(target.substring(1), value);
            }
        } else if (name.equals("cstate")) {
            // cstate(id,target) stores the record's cpnstate attribute, or empty text when the
            // record or attribute is missing.
            DelimitedScanner tokens = tokenizeArgs(command);

            int id = toInt(resolveValue(tokens.nextToken()));
            String target = tokens.nextToken();

            Promotion storedData = store.loadRecord(id);
            String value = "";
            if (storedData != null) {
                value = storedData.getAttribute("cpnstate");
            }
            if (value == null) {
                value = "";
            }

            if (target.charAt(0) == '*') {
                store.setProperty(target.substring(1), value);
            } else if (target.charAt(0) == '~') {
                store.setVariable(target.substring(1), value);
            }
        } else if (name.equals("cnt")) {
            // cnt(list,n,target) stores a count for list mer, cpn or alc as text; other list names
            // store empty text, and alc does not use n.
            DelimitedScanner tokens = tokenizeArgs(command);

            String list = tokens.nextToken();
            int count = toInt(resolveValue(tokens.nextToken()));
            String target = tokens.nextToken();

            String value = "";
            if (list.equals("mer")) {
                value += store.countLoyalties(count);
            } else if (list.equals("cpn")) {
                value += store.fillCpgList(count, null);
            } else if (list.equals("alc")) {
                value += store.getMemberListCount();
            }

            if (target.charAt(0) == '*') {
                store.setProperty(target.substring(1), value);
            } else if (target.charAt(0) == '~') {
                store.setVariable(target.substring(1), value);
            }
        } else if (name.equals("query")) {
            // query fills one of the store's lists and writes no target; unknown list names do
            // nothing.
            DelimitedScanner tokens = tokenizeArgs(command);

            String list = tokens.nextToken();

            if (list.equals("mer")) {
                String label = resolveValue(tokens.nextToken());
                String query = resolveValue(tokens.nextToken());
                store.buildLoyaltyList(query, label);
            } else if (list.equals("cpn")) {
                int id = toInt(resolveValue(tokens.nextToken()));
                String category = resolveValue(tokens.nextToken());
                store.fillCpgList(id, category);
            } else if (list.equals("alc")) {
                String listName = resolveValue(tokens.nextToken());
                store.fillAllMembersList(listName);
            } else if (list.equals("lcd")) {
                String label = resolveValue(tokens.nextToken());
                String query = resolveValue(tokens.nextToken());
                store.fillMemberList(label, query);
            }
        }
    }

    private void handleMemoryCommand(String command) {
        String name = getCommandName(command);

        // loy(id,del) removes the loyalty entry, loy(id,get) builds its list with label -1, and
        // loy(id,n,target) copies field n to a * or ~ target.
        if (name.equals("loy")) {
            DelimitedScanner tokens = tokenizeArgs(command);

            String id = resolveValue(tokens.nextToken());
            String action = tokens.nextToken();
            if (action.equals("del")) {
                store.removeLoyalty(id);
            } else if (action.equals("get")) {
                store.buildLoyaltyList(id, "-1");
            } else {
                int index = toInt(resolveValue(action));
                String target = tokens.nextToken();

                String value = store.getLoyaltyField(id, index);

                if (target.charAt(0) == '*') {
                    store.setProperty(target.substring(1), value);
                } else if (target.charAt(0) == '~') {
                    store.setVariable(target.substring(1), value);
                }
            }
        } else if (name.equals("format")) {
            store.persistMeta();
        } else if (name.equals("set")) {
            // set takes target,value pairs and may hold several. Each value goes through
            // evaluateExpression, so mem_set(~t,~a[+]2) with ~a "3" stores "5". $name sets a
            // current-page attribute, $[id]name one on a loaded record, $$group.key or
            // $$[id]group.key a group value, * a property and ~ a variable; a page target whose
            // record is missing is skipped.
            DelimitedScanner tokens = tokenizeArgs(command);

            while (tokens.hasMore()) {
                String target = tokens.nextToken();
                String value = tokens.nextToken();
                value = evaluateExpression(value) + "";

                if (target.charAt(0) == '$') {
                    Promotion storedData = findPageForVariable(target);
                    if (storedData != null) {
                        if (target.charAt(1) == '$') {
                            storedData.setGroupValue(getGroupName(target), getVariableName(target), value);
                        } else {
                            storedData.setAttribute(getVariableName(target), value);
                        }
                    }
                } else if (target.charAt(0) == '*') {
                    store.setProperty(target.substring(1), value);
                } else if (target.charAt(0) == '~') {
                    store.setVariable(target.substring(1), value);
                }
            }
        } else if (name.equals("clr")) {
            // clr sets page attributes and group values to empty text but removes * properties and
            // ~ variables outright.
            DelimitedScanner tokens = tokenizeArgs(command);

            while (tokens.hasMore()) {
                String target = tokens.nextToken();

                if (target.charAt(0) == '$') {
                    Promotion storedData = findPageForVariable(target);
                    if (storedData != null) {

                        if (target.charAt(1) == '$') {
                            storedData.setGroupValue(getGroupName(target), getVariableName(target), "");
                        } else {
                            storedData.setAttribute(getVariableName(target), "");
                        }
                    }
                } else if (target.charAt(0) == '*') {
                    store.removeProperty(target.substring(1));
                } else if (target.charAt(0) == '~') {
                    store.removeVariable(target.substring(1));
                }
            }
        } else if (name.equals("arr")) {
            // arr(var,op,args) runs a string-list operation and stores its result in var through
            // set: true or false for new, del, clr, pop and add, the count for size, the item for
            // get and the position for index. The operation text ends at the comma after it, so
            // each form needs at least one argument.
            String args = extractArgs(command);
            String var = args.substring(0, args.indexOf(","));
            String value = args.substring(var.length() + 1);

            String operation = value.substring(0, value.indexOf(","));
            String operationArgs = value.substring(operation.length() + 1);

            if (isSameIgnoreCase(operation, "new")) {
                String listName = resolveValue(operationArgs);
                if (store.createStringList(listName)) {
                    handleMemoryCommand("set(" + var + ",true)");
                } else {
                    handleMemoryCommand("set(" + var + ",false)");
                }
            } else if (isSameIgnoreCase(operation, "del")) {
                // del and clr both call clearStringList and differ only in its flag, true for del.
                operationArgs = resolveValue(operationArgs);
                if (store.clearStringList(operationArgs, true)) {
                    handleMemoryCommand("set(" + var + ",true)");
                } else {
                    handleMemoryCommand("set(" + var + ",false)");
                }
            } else if (isSameIgnoreCase(operation, "clr")) {
                operationArgs = resolveValue(operationArgs);
                if (store.clearStringList(operationArgs, false)) {
                    handleMemoryCommand("set(" + var + ",true)");
                } else {
                    handleMemoryCommand("set(" + var + ",false)");
                }
            } else if (isSameIgnoreCase(operation, "size")) {
                operationArgs = resolveValue(operationArgs);
                int size = store.getStringListSize(operationArgs);
                handleMemoryCommand("set(" + var + "," + size + ")");
            } else if (isSameIgnoreCase(operation, "get") || isSameIgnoreCase(operation, "pop")) {
                String listName;
                int index;
                // Without a comma the whole text is the list name and index 0 is used;
                // arr(~x,get,~list,2) reads item 2 of the list named by ~list.
                if (operationArgs.indexOf(",") == -1) {
                    listName = resolveValue(operationArgs);
                    index = 0;
                } else {
                    listName = operationArgs.substring(0, operationArgs.indexOf(","));
                    String indexData = operationArgs.substring(listName.length() + 1);
                    index = Integer.parseInt(resolveValue(indexData));

                    listName = resolveValue(listName);
                }

                if (isSameIgnoreCase(operation, "pop")) {
                    if (store.removeStringListItem(listName, index)) {
                        handleMemoryCommand("set(" + var + ",true)");
                    } else {
                        handleMemoryCommand("set(" + var + ",false)");
                    }
                } else {
                    // The item is spliced into a set command, so it is evaluated again by
                    // evaluateExpression and split at any comma it contains.
                    operationArgs = store.getStringListItem(listName, index);
                    handleMemoryCommand("set(" + var + "," + operationArgs + ")");
                }
            } else if (isSameIgnoreCase(operation, "add")) {
                String listName = operationArgs.substring(0, operationArgs.indexOf(","));
                operationArgs = operationArgs.substring(listName.length() + 1);
                listName = resolveValue(listName);

                int index;
                String item;
                // With no position after the item, index -1 is passed to insertStringListItem.
                if (operationArgs.indexOf(",") == -1) {
                    item = resolveValue(operationArgs);
                    index = -1;
                } else {
                    item = operationArgs.substring(0, operationArgs.indexOf(","));
                    String indexData = operationArgs.substring(item.length() + 1);
                    index = Integer.parseInt(resolveValue(indexData));

                    item = resolveValue(item);
                }

                if (store.insertStringListItem(listName, item, index)) {
                    handleMemoryCommand("set(" + var + ",true)");
                } else {
                    handleMemoryCommand("set(" + var + ",false)");
                }
            } else if (isSameIgnoreCase(operation, "index")) {
                String listName = operationArgs.substring(0, operationArgs.indexOf(","));
                String indexData = operationArgs.substring(listName.length() + 1);
                listName = resolveValue(listName);
                indexData = resolveValue(indexData);

                indexData = store.indexOfInStringList(listName, indexData) + "";
                handleMemoryCommand("set(" + var + "," + indexData + ")");
            }
        } else if (name.equals("state")) {
            // state(flags,id) passes the flags unresolved and the id resolved to exportSaveType.
            String args = extractArgs(command);
            int pos = args.indexOf(',');
            String persistenceFlags = args.substring(0, pos);
            int id = toInt(resolveValue(args.substring(pos + 1)));

            ContentCache.getInstance().exportSaveType(persistenceFlags, id);
        } else if (name.equals("asyncquery")) {
            String args = extractArgs(command);
            int pos = args.indexOf(',');

            String type = args.substring(0, pos);
            String cmd = args.substring(pos + 1);
            // Only type cnt starts the asynchronous fill; pim and all other types do nothing.
            if (!type.equals("pim") && type.equals("cnt")) {
                store.fillList(cmd, false);
            }
        } else if (name.equals("syncquery")) {
            String args = extractArgs(command);
            int pos = args.indexOf(',');

            String type = args.substring(0, pos);
            String cmd = args.substring(pos + 1);
            // Only type cnt is handled; failures of the synchronous fill are ignored.
            if (type.equals("cnt")) {
                try {
                    store.fillList(cmd, true);
                } catch (Exception e) {
                }
            }
        } else if (name.equals("freecache")) {
            store.purgeCache(-1);
        } else if (name.equals("unload")) {
            // Ids are converted without resolveValue, so they must be literal numbers; non-numeric
            // ids become 0. The delete form below works the same way.
            DelimitedScanner tokens = tokenizeArgs(command);
            while (tokens.hasMore()) {
                String strId = tokens.nextToken();
                int recordId = toInt(strId);
                store.removeRecordData(recordId, false);
            }
        } else if (name.equals("delete")) {
            DelimitedScanner tokens = tokenizeArgs(command);
            while (tokens.hasMore()) {
                String strId = tokens.nextToken();
                int recordId = toInt(strId);
                store.removeRecord(recordId);
            }
        } else if (name.equals("metaload")) {
            store.reloadLists();
        } else if (name.equals("loadall")) {
            store.stepLoad();
        } else if (name.equals("flush")) {
            // flush(start,end) drops record data for each id from start to end inclusive, so
            // flush(10,12) covers 10, 11 and 12. Bounds are not resolved; a non-numeric bound
            // makes parseInt throw before anything is removed, and start above end removes
            // nothing.
            String args = extractArgs(command);
            String start = args.substring(0, args.indexOf(","));
            String end = args.substring(start.length() + 1);
            try {
                int startId = Integer.parseInt(start);
                int endId = Integer.parseInt(end);
                while (startId <= endId) {
                    store.removeRecordData(startId, false);
                    startId++;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Splits once at a bracketed operator found after position 0, evaluates both halves
     * recursively and applies the operator to their long values, with non-numeric halves counting
     * as 0. Later checks overwrite earlier ones, so the split is at % if present, else /, else *,
     * else + or -, each at its first occurrence.
     */
    public String evaluateExpression(String command) {
        if (command.indexOf("[+]") > 0 || command.indexOf("[-]") > 0
                || command.indexOf("[*]") > 0
                || command.indexOf("[/]") > 0
                || command.indexOf("[%]") > 0) {
            String operator = "";
            String rightText = "";
            String leftText = "";

            if (command.indexOf("[+]") > 0) {
                leftText = command.substring(0, command.indexOf("[+]"));
                operator = "+";
                rightText = command.substring(leftText.length() + 3);
            } else if (command.indexOf("[-]") > 0) {
                leftText = command.substring(0, command.indexOf("[-]"));
                operator = "-";
                rightText = command.substring(leftText.length() + 3);
            }

            // Example: 2[+]3[*]4 splits at [*], giving (2+3)*4 = 20; 10[-]3[-]2 splits at the
            // first [-], giving 10-(3-2) = 9.
            if (command.indexOf("[*]") > 0) {
                leftText = command.substring(0, command.indexOf("[*]"));
                operator = "*";
                rightText = command.substring(leftText.length() + 3);
            }

            if (command.indexOf("[/]") > 0) {
                leftText = command.substring(0, command.indexOf("[/]"));
                operator = "/";
                rightText = command.substring(leftText.length() + 3);
            }
            if (command.indexOf("[%]") > 0) {
                leftText = command.substring(0, command.indexOf("[%]"));
                operator = "%";
                rightText = command.substring(leftText.length() + 3);
            }

            leftText = evaluateExpression(leftText);
            rightText = evaluateExpression(rightText);

            long left = toLong(leftText);
            long right = toLong(rightText);

            if (operator.equals("+")) {
                return (left + right) + "";
            } else if (operator.equals("-")) {
                return (left - right) + "";
            } else if (operator.equals("*")) {
                return (left * right) + "";
            } else if (operator.equals("/")) {
                // Division or remainder by zero gives "0" instead of throwing; other results are
                // cut to int before printing.
                if (right == 0) {
                    return "0";
                }
                return ((int) (left / right)) + "";
            } else if (operator.equals("%")) {
                if (right == 0) {
                    return (new Integer(0)).toString();
                }
                return (new Integer((int) (left % right))).toString();
            }
        }

        // Without an operator the text is resolved as one value; an operator at position 0, as in
        // [-]5, does not count.
        return resolveValue(command);
    }

    public static String extractArgs(String data) {
        return extractBetween(data, '(', ')');
    }

    /**
     * Returns the text between the first start character and its matching stop, counting nested
     * pairs: f(a(b)c)d gives a(b)c. When either character is missing, or the stops run out, the
     * text from after the start character (from the beginning when there is none) up to but not
     * including the last character is returned.
     */
    public static String extractBetween(String data, char start, char stop) {
        int closePos = 0;
        int openPos = 0;

        int startIdx = data.indexOf(start);
        int stopIdx = data.lastIndexOf(stop);
        if (startIdx == -1 || stopIdx == -1) {
            return data.substring(startIdx + 1, data.length() - 1);
        }

        int startPos = startIdx;
        closePos = startPos;
        openPos = startPos;

        int depth = 0;
        depth++;
        // Each pass takes the next stop after the last one and lowers the depth, raising it again
        // when the next start after the last one comes before that stop.
        while (depth > 0) {
            stopIdx = data.indexOf(stop, closePos + 1);
            startIdx = data.indexOf(start, openPos + 1);

            if (stopIdx == -1) {
                return data.substring(startPos + 1, data.length() - 1);
            }

            depth--;
            if (startIdx == -1) {
                startIdx = data.length();
            } else if (startIdx < stopIdx) {
                depth++;
            }

            openPos = startIdx;
            closePos = stopIdx;
        }

        return data.substring(startPos + 1, stopIdx);
    }

    public static DelimitedScanner tokenizeArgs(String data) {
        String args = extractArgs(data);
        return new DelimitedScanner(args.getBytes(), ',');
    }

    /**
     * Text before the first '(', or the whole string when there is none or it starts with '(';
     * goto(12) gives goto.
     */
    public static String getCommandName(String tmp) {
        if (tmp.indexOf('(') < 1) {
            return tmp;
        }
        return tmp.substring(0, tmp.indexOf('('));
    }

    /**
     * Null becomes empty text, blank text comes back unchanged, a leading len(...) becomes the
     * length of its resolved argument, and a first character of $, ~, *, ^ or { selects a lookup
     * in resolveSpecialValue. Anything else, such as plain numbers and commands, comes back as
     * given. Example: len(~name) with ~name "Ann" gives "3".
     */
    public String resolveValue(String data) {
        if (data == null) {
            return "";
        }
        if (data.trim().length() == 0) {
            return data;
        }

        // Any text beginning with len is handled this way, so a literal word such as length is
        // replaced by a number.
        if (data.startsWith("len")) {
            String val = resolveValue(extractArgs(data));
            if (val == null) {
                data = "0";
            } else {
                data = Integer.toString(val.length());
            }
        }

        char prefix = data.charAt(0);
        if (prefix == '$' || prefix == '~' || prefix == '*' || prefix == '^' || prefix == '{') {
            data = resolveSpecialValue(data);
        }

        return data;
    }

    /**
     * $name reads a current-page attribute and $[id]name one from a stored record. $$group.size(),
     * $$group.nameAt(i) and $$group.getValue(key) read a group of the current page, and
     * $$[id]group forms a group of a record. A missing page, record or attribute gives empty text;
     * a $$ form with any other suffix returns the text unchanged.
     */
    private String resolveSpecialValue(String data) {
        char prefix = data.charAt(0);
        if (prefix == '$') {
            // Example: $[~id]title with ~id "7" loads record 7 and returns its title attribute.
            if (data.charAt(1) == '[') {
                int pos = data.indexOf("]", 2);
                String idText = resolveValue(data.substring(2, pos));
                int id = toInt(idText);
                String name = resolveValue(data.substring(pos + 1, data.length()));
                Promotion storedData = store.loadRecord(id);
                if (storedData == null) {
                    return "";
                }
                data = storedData.getAttribute(name);
                if (data == null) {
                    return "";
                }
                return data;
            }

            if (data.charAt(1) != '$') {
                if (currentPage == null) {
                    return "";
                }
                data = currentPage.getAttribute(data.substring(1));
                if (data == null) {
                    return "";
                }
                return data;
            }

            // Example: $$[7]prices.size() returns the size of group prices in record 7; nameAt
            // indexes the group's item Vector directly, so an out-of-range index throws.
            if (data.charAt(2) == '[') {
                String tmp;
                int blockStart = data.indexOf("]", 3);
                int id = toInt(resolveValue(data.substring(3, blockStart)));
                Promotion storedData = store.loadRecord(id);

                if (storedData == null) {
                    return "";
                }
                int nameStart = data.indexOf(".", blockStart);
                String name = data.substring(blockStart + 1, nameStart);
                tmp = data.substring(nameStart + 1, data.length());
                if ("size()".equals(tmp)) {
                    return "" + storedData.getGroupSize(name);
                }
                Vector names = storedData.getGroupItems(name);
                if (tmp.startsWith("nameAt(")) {
                    return (String) names.elementAt(Integer.parseInt(resolveValue(extractArgs(tmp))));
                }
                if (tmp.startsWith("getValue(")) {
                    String key = resolveValue(extractArgs(tmp));
                    return storedData.getGroupValue(name, key);
                }
            } else {
                if (currentPage == null) {
                    return "";
                }
                int nameStart = data.indexOf(".", 2);
                String name = data.substring(2, nameStart);
                String tmp = data.substring(nameStart + 1, data.length());
                if ("size()".equals(tmp)) {
                    return "" + currentPage.getGroupSize(name);
                }
                Vector names = currentPage.getGroupItems(name);
                if (tmp.startsWith("nameAt(")) {
                    return (String) names.elementAt(Integer.parseInt(resolveValue(extractArgs(tmp))));
                }
                if (tmp.startsWith("getValue(")) {
                    String key = resolveValue(extractArgs(tmp));
                    return currentPage.getGroupValue(name, key);
                }
            }
        } else if (prefix == '*') {
            // * reads a store property and ~ a store variable; unset names give empty text.
            data = store.getProperty(data.substring(1));
            if (data == null) {
                return "";
            }
            return data;
        } else if (prefix == '~') {
            data = store.getVariable(data.substring(1));
            if (data == null) {
                return "";
            }
            return data;
        } else if (prefix == '^') {
            // ^ codes have a three-letter type, then one separator and a code: ^SPC_TIMESTAMP
            // gives the current time in milliseconds, ^SPC_SEMICOLON a semicolon, other SPC codes
            // empty text. Other types go to the screen, and with no screen the text returns
            // unchanged.
            String type = data.substring(1, 4);
            if (type.equals("SPC")) {
                String code = data.substring(5);
                if (code.equals("TIMESTAMP")) {
                    return Long.toString(System.currentTimeMillis());
                }
                if (code.equals("SEMICOLON")) {
                    return ";";
                }
                return "";
            }
            if (screen != null) {
                return screen.resolveValue(data);
            }
        } else if (prefix == '{') {
            // A key without a closing brace gives empty text.
            int valueEnd = data.indexOf('}');
            if (valueEnd <= 0) {
                return "";
            }

            String key = resolveValue(data.substring(1, valueEnd));
            // The character after the brace is skipped and the rest is passed as arguments: {~k}.3
            // uses the key resolved from ~k with arguments 3, while {~k} alone passes null.
            String args = valueEnd == data.length() - 1 ? null : data.substring(valueEnd + 2, data.length());
            // With no screen (a nav page, before the start) there is no list: "".
            return getScreen() == null ? "" : getScreen().getMclValue(key, args);
        }
        return data;
    }

    /**
     * Null, empty or non-numeric text gives 0, so a bad value cannot be told apart from a real
     * zero; toLong below follows the same rule.
     */
    public static int toInt(String val) {
        int i = 0;
        if (val == null || val.equals("")) {
            return i;
        }

        try {
            i = Integer.parseInt(val);
        } catch (Exception e) {
        }
        return i;
    }

    public static long toLong(String val) {
        long l = 0;
        if (val == null || val.equals("")) {
            return l;
        }

        try {
            l = Long.parseLong(val);
        } catch (Exception e) {
        }
        return l;
    }

    /**
     * Base-16 parse with the same 0 fallback; ff gives 255, and a 0x prefix makes parsing fail and
     * gives 0.
     */
    public static int parseHex(String hex) {
        if (hex != null && !hex.equals("")) {
            try {
                return Integer.parseInt(hex, 16);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Logs a plg_call record with the number, the time in milliseconds and, when a page is
     * current, its id, then hands a tel: request to the platform. It then waits on callLock
     * without a timeout, so the worker thread and every queued command stay blocked until another
     * thread notifies callLock. Any failure is ignored.
     */
    private void placeCall(String phoneNumber) {
        try {
            if (currentPage != null) {
                store.logData("plg_call:phn:" + phoneNumber + ":dtm:" + System.currentTimeMillis() + ":cnt:" + getCurrentPage().getId());
            } else {
                store.logData("plg_call:phn:" + phoneNumber + ":dtm:" + System.currentTimeMillis());
            }

            platformRequest("tel:" + phoneNumber);
            try {
                synchronized (Controller.callLock) {
                    callLock.wait();
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the platform can handle the
     * request, and sys_exit is queued in that case.
     */
    private void openUrl(String url) {
        try {
            if (platformRequest(url)) {
                enqueueCommands("sys_exit");
            }
        } catch (Exception e) {
        }
    }

    public SoftkeyCanvas getCanvas() {
        return canvas;
    }

    public int getCanvasWidth() {
        return canvas.getCanvasWidth();
    }

    public int getCanvasHeight() {
        return canvas.getAreaHeight();
    }

    /**
     * A later registration with the same name replaces the earlier one.
     */
    public void registerFunction(CommandBuilder function) {
        if (functions == null) {
            functions = new Hashtable();
        }

        functions.put(function.getName(), function);
    }

    public CommandBuilder findFunction(String name) {
        if (functions != null) {
            return (CommandBuilder) functions.get(name);
        }

        return null;
    }

    /**
     * Splits the text at '#', resolves each piece with resolveValue and appends them followed by
     * ENDCMD, forming one batch. Resolving here lets a piece such as ~next be replaced by the
     * command text stored in that variable. Example: sys_gc#nav_back queues sys_gc, nav_back,
     * ENDCMD.
     */
    public void enqueueCommands(String command) {
        DelimitedScanner tokens = new DelimitedScanner(command.getBytes(), '#');
        synchronized (commandQueue) {
            while (tokens.hasMore()) {
                String data = tokens.nextToken();
                data = resolveValue(data);
                commandQueue.addElement(data);
            }

            commandQueue.addElement("ENDCMD");
        }

        // notify must be called while holding the monitor, and it wakes the worker waiting on this
        // same object.
        synchronized (worker) {
            worker.notify();
        }
    }

    /**
     * Same splitting and resolution, but the pieces go to the front of the queue in their original
     * order with no ENDCMD, so they join the batch already at the head.
     */
    public void insertCommands(String command) {
        DelimitedScanner tokens = new DelimitedScanner(command.getBytes(), '#');
        synchronized (commandQueue) {
            int i = 0;
            while (tokens.hasMore()) {
                String data = tokens.nextToken();
                data = resolveValue(data);
                commandQueue.insertElementAt(data, i);
                i++;
            }
        }

        synchronized (worker) {
            worker.notify();
        }
    }

    /**
     * Rebuilds the queue from complete batches only, dropping each batch that holds an entry
     * starting with nav_ and any entries after the last ENDCMD. Example: [a, ENDCMD, nav_goto(1),
     * b, ENDCMD, c, ENDCMD] becomes [a, ENDCMD, c, ENDCMD].
     */
    private void purgeNavCommands() {
        Vector newVector = new Vector();

        boolean navMethod = false;
        int startIdx = 0;
        synchronized (commandQueue) {
            int size = commandQueue.size();
            int eIdx;
            for (int i = 0; i < size; i++) {
                String tmp = (String) commandQueue.elementAt(i);
                if (tmp.startsWith("nav_")) {
                    navMethod = true;
                } else if (tmp.equals("ENDCMD")) {
                    // startIdx marks the first entry of the batch being scanned; a nav batch just
                    // moves it past its marker, while a kept batch is copied including its marker.
                    if (navMethod) {
                        navMethod = false;
                        startIdx = i;
                        startIdx++;
                    } else {
                        eIdx = i;
                        for (; startIdx <= eIdx; startIdx++) {
                            newVector.addElement(commandQueue.elementAt(startIdx));
                        }
                    }
                }
            }
            commandQueue = newVector;
        }

    }

    /**
     * Removes entries through the next ENDCMD; with no marker left it empties the queue.
     */
    private void clearCommandBlock() {
        synchronized (commandQueue) {
            String tmp;
            while (commandQueue.size() > 0) {
                tmp = (String) commandQueue.firstElement();
                if (tmp != null && tmp.equals("ENDCMD")) {
                    commandQueue.removeElementAt(0);
                    return;
                }
                commandQueue.removeElementAt(0);
            }
        }
    }

    /**
     * A queue holding a single ENDCMD counts as empty, since that marker runs nothing.
     */
    public boolean isCommandQueueEmpty() {
        if (commandQueue.isEmpty()) {
            return true;
        }

        return commandQueue.size() == 1 && "ENDCMD".equals(commandQueue.elementAt(0));
    }

    /**
     * Puts the commands at the queue head and runs entries on the calling thread until an ENDCMD.
     * Because insertCommands adds no marker, this continues through the batch already at the head
     * and consumes its ENDCMD. Entries containing match are wrapped in append(...), so they are
     * queued as a new batch rather than run, and the result tells whether any was found. With a
     * null match the commands are inserted but nothing runs here.
     */
    public boolean runUntilMatch(String command, String match) {
        boolean resultStatus = false;
        insertCommands(command);

        if (match != null) {
            while (commandQueue.size() > 0) {
                String curCommand = (String) commandQueue.firstElement();
                commandQueue.removeElementAt(0);

                if (curCommand.equals("ENDCMD")) {
                    break;
                }

                if (match != null && curCommand.indexOf(match) != -1) {
                    curCommand = "append(" + curCommand + ")";
                    resultStatus = true;
                }
                executeCommand(curCommand);
            }
        }

        return resultStatus;
    }

    /**
     * Routes by the first three characters and passes the text after the fourth as the argument,
     * so commands take the form prefix, separator, body, as in sys_exit. pag gets only the body,
     * while uii, doc and lop get the whole command. Null, blank and ENDCMD entries are ignored; an
     * entry shorter than four characters throws.
     */
    protected void executeCommand(String command) {
        if (command == null || command.trim().equals("") || command.equals("ENDCMD")) {
            return;
        }

        String match;
        String targetCommand;

        match = command.substring(0, 3);
        targetCommand = command.substring(4);

        if (match.equals("pag")) {
            if (screen != null) {
                screen.onEvent(targetCommand);
            }
        } else if (match.equals("uii") || match.startsWith("doc")) {
            if (screen != null) {
                screen.onEvent(command);
            }
        } else if (command.startsWith("logit")) {
            String message = extractArgs(command);
            store.log(message);
        } else if (command.startsWith("plugin")) {
            String message = extractArgs(command);
            store.logData(message);
        } else if (command.startsWith("check")) {
            String message = extractArgs(command);
            store.fetch(message, true);
        } else if (command.startsWith("request")) {
            String message = extractArgs(command);
            store.fetch(message, false);
        } else if (command.startsWith("append")) {
            // append(x) queues x as a new batch at the end; runUntilMatch uses this to defer
            // navigation.
            String newCommand = extractArgs(command);
            enqueueCommands(newCommand);
        } else if (match.equals("sys")) {
            runSystemCommand(targetCommand);
        } else if (match.equals("cnd")) {
            handleConditional(targetCommand);
        } else if (command.startsWith("append")) {
            enqueueCommands(extractArgs(command));
        } else if (command.startsWith("lop")) {
            handleWhile(command);
        } else if (match.equals("nav")) {
            handleNavigation(targetCommand);
        } else if (match.equals("mem")) {
            handleMemoryCommand(targetCommand);
        } else if (match.equals("fun")) {
            handleFunction(targetCommand);
        } else if (match.equals("exe")) {
            // exe(x) resolves its argument, such as a variable holding command text, and inserts
            // the result at the queue head so it runs next inside the current batch.
            insertCommands(resolveValue(extractArgs(command)));
        } else if (match.equals("msg")) {
            RequestManager.getInstance().onEvent(targetCommand);
        } else if (match.equals("loc")) {
        } else if (match.equals("str")) {
            handleStringCommand(targetCommand);
        } else if (match.equals("loy")) {
            handleLoyaltyCommand(targetCommand);
        }
    }

    public static boolean isSameIgnoreCase(String line1, String line2) {
        if (line1 == null || line2 == null) {
            return false;
        }
        return line1.equalsIgnoreCase(line2);
    }

    /**
     * Strips one or two $ and returns the record named by a leading [id], resolved and loaded, or
     * else the current page; names not starting with $ give null.
     */
    private Promotion findPageForVariable(String varName) {
        Promotion storedData = null;

        if (varName.charAt(0) == '$') {
            varName = varName.substring(1);
            if (varName.charAt(0) == '$') {
                varName = varName.substring(1);
            }

            if (varName.charAt(0) == '[') {
                int bracketPos = varName.indexOf("]");
                int recordId = toInt(resolveValue(varName.substring(1, bracketPos)));
                storedData = store.loadRecord(recordId);
            } else {
                storedData = currentPage;
            }
        }
        return storedData;
    }

    /**
     * Example: $$[7]prices.small gives prices, resolved through resolveValue; names not starting
     * with $$ give null.
     */
    private String getGroupName(String variable) {
        String retValue = null;
        if (variable.startsWith("$$")) {
            variable = variable.substring(2);
            if (variable.charAt(0) == '[') {
                variable = variable.substring(variable.indexOf("]") + 1);
            }

            variable = variable.substring(0, variable.indexOf("."));
            retValue = resolveValue(variable);
        }

        return retValue;
    }

    /**
     * Returns the part after the page and group, resolved: $title and $[7]title give title, while
     * $$prices.small and $$[7]prices.small give small. Names not starting with $ give null.
     */
    private String getVariableName(String variable) {
        String retValue = null;
        if (variable.startsWith("$")) {
            variable = variable.substring(1);
            if (variable.charAt(0) == '$') {
                variable = variable.substring(variable.indexOf(".") + 1);
            } else if (variable.charAt(0) == '[') {
                variable = variable.substring(variable.indexOf("]") + 1);
            }
            retValue = resolveValue(variable);
        }

        return retValue;
    }
}
