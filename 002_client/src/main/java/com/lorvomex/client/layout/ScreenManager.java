/*
 * Keeps a stack of layout frames for the canvas, with the first frame as the base page and each
 * later one as a popup or menu. A parallel stack holds one variable table per frame. Dot-separated
 * "doc" events are parsed by onEvent into a frame selector, an optional widget selector and a
 * command. Other events go by their three-letter prefix to the soft keys, key handling, list
 * removal or stored handler strings. Pushing and popping frames also swaps the shared soft-key
 * bar, and paint draws the stack from bottom to top so later frames cover earlier ones.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.EventListener;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.model.FontCache;
import com.lorvomex.client.model.Promotion;
import com.lorvomex.client.util.DelimitedScanner;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shared instance is created by getInstance and registered as the event handler of every frame
 * it creates. The stacks, the focused widget and the soft-key bar are static fields, so every
 * caller sees the same state.
 */
public class ScreenManager implements EventListener {
    /**
     * Set lazily by getInstance and never cleared, so reset keeps the same instance.
     */
    private static ScreenManager instance = null;
    /**
     * Stack of Layout frames, with the base page at index 0 and the active frame at the top; index
     * i must match index i of variableTables.
     */
    private static Vector frames = null;
    /**
     * Only one widget holds focus across all frames; each focus command unfocuses the previous
     * holder before replacing it.
     */
    private static Widget focusedWidget = null;
    /**
     * The active soft-key bar, taken from the "main" sub-layout of whichever frame was last
     * pushed, popped or matched by setSoftKeyByLayout.
     */
    private static SoftKeys softKeyProgress;
    /**
     * DataBinding lists are looked up in this vector by their hashCode in takeMclList, not by any
     * key.
     */
    private static Vector mclLists;
    private static Vector variableTables;
    /**
     * Scratch reference to a variable table, reassigned before each use and nulled after frames
     * are popped or state is cleared.
     */
    private Hashtable currentVars;
    /**
     * The normalised name of the most recent key, returned by resolveValue for tokens starting
     * with "^KEY_LAST".
     */
    private String lastKey;
    private Image background;
    /**
     * When true, paint calls paintOverlay before drawing the second frame; popFrame and
     * popAllFrames clear it once only the base frame remains.
     */
    private boolean popupVisible;
    /**
     * Created on the first putNamedObject call and dropped by clearState, so getNamedObject must
     * handle a null table.
     */
    private Hashtable namedObjects;

    /**
     * Returns the top of the frame stack; on an empty stack, elementAt(-1) throws
     * ArrayIndexOutOfBoundsException, so this works only after getInstance has pushed a frame and
     * before reset.
     */
    public Layout currentFrame() {
        return (Layout) (frames.elementAt(frames.size() - 1));
    }

    /**
     * Returns the table paired with the top frame, relying on both stacks having the same depth.
     */
    public Hashtable currentVariables() {
        return (Hashtable) (variableTables.elementAt(variableTables.size() - 1));
    }

    /**
     * Pushes the new frame's variable table at once but leaves pushing the frame itself to the
     * caller, who must add it to frames straight away to keep the two stacks aligned.
     */
    private static Layout createFrame(int layoutId, int posX, int posY,
        int width, int height, int visibility) {
        // Creates a new local variable Hash table
        Hashtable vars = new Hashtable(1);
        variableTables.addElement(vars);

        // Every frame is named "main", so Layout.findLayout("main", frame) can later find the
        // frame or a sub-layout of that name.
        Layout newFrame = new Layout(false, "main", layoutId, posX, posY,
                visibility, width, height, -1, -1);
        newFrame.setEventHandler(instance);

        // The layout bytes are read from the content cache by id and loaded into the frame just
        // built.
        ContentCache cache = ContentCache.getInstance();
        byte[] layout = cache.loadLayout(layoutId);
        Layout.loadLayout(layout, null, newFrame);

        return newFrame;
    }

    /**
     * A default frame fills the whole canvas, starting at 0,0 with the canvas width and height.
     */
    private static Layout createDefaultFrame(int layoutId) {
        return createFrame(layoutId, 0, 0,
            Controller.getInstance().getCanvasWidth(),
            Controller.getInstance().getCanvasHeight(),
            29);
    }

    /**
     * Each call pushes another base frame, even when the instance already exists, so calling it
     * twice leaves two frames on the stack.
     */
    public static ScreenManager getInstance(int layoutId) {
        if (instance == null) {
            instance = new ScreenManager();
        }
        pushMainFrame(layoutId);

        return instance;
    }

    /**
     * Replaces the static vectors, which also drops any frames left from a previous instance.
     */
    private ScreenManager() {
        frames = new Vector();
        mclLists = new Vector();
        variableTables = new Vector();
    }

    ///
    // --- Frame Management ---
    ///
    private static void pushMainFrame(int layoutId) {
        // The frame is created (pushing its variable table) before it is added to frames, which
        // keeps the two stacks in step.
        Layout newFrame = createDefaultFrame(layoutId);
        frames.addElement(newFrame);
        // The soft-key bar of the new frame's "main" sub-layout becomes the active one.
        Layout mainLayout = Layout.findLayout("main", newFrame);
        setProgressIndicator(mainLayout.getSkin());
    }

    /**
     * Writes to the top frame's table only, so a popup's variables disappear when that popup is
     * popped.
     */
    public void putVariable(String name, String value) {
        currentVars = currentVariables();
        currentVars.put(name, value);
    }

    /**
     * Runs the command bound to a key name in the current variable table and records a short form
     * of the key for "^KEY_LAST".
     */
    public void handleKey(String key) {
        currentVars = currentVariables();

        if (currentVars == null) {
            return;
        }

        String value = (String) currentVars.get(key);

        // When no exact binding exists, a catch-all key is tried; for example, "x_num_7" falls
        // back to "x_num_all".
        if (value == null) {
            // Look for an "_all" variant of the key
            if (key.indexOf("_all") < 1) {
                String newKey;

                // For repeat keys, the first seven characters are kept and "_all_rpt" is added, so
                // the key must be at least seven characters long or substring throws.
                if (key.endsWith("_rpt")) {
                    newKey = key.substring(0, 7) + "_all" + "_rpt";
                } else {
                    // Other keys are cut at their last underscore, so a key with no '_' makes
                    // substring(0, -1) throw StringIndexOutOfBoundsException.
                    newKey = key.substring(0, key.lastIndexOf('_')) + "_all";
                }

                value = (String) currentVars.get(newKey);
            }
        }

        // The checks run in this order, so any key containing "num" is treated as a number key
        // first. The five-character skip drops "_num" and one separator, so "x_num_7" gives "7".
        if (key.indexOf("num") > -1) {
            key = key.substring((key.indexOf("_num") + 5), key.length());
        } else if (key.indexOf("spc_pound") > -1) {
            key = "#";
        } else if (key.indexOf("spc_star") > -1) {
            key = "*";
        } else if (key.indexOf("dir") > -1) {
            key = key.substring((key.indexOf("_dir") + 5), key.length());
        }

        // The short name is stored even when no command is bound, so "^KEY_LAST" always reflects
        // the last key received.
        lastKey = key;

        if ((value != null)) {
            Controller.getInstance().insertCommands(value);
        }
    }

    /**
     * Events that start with "doc" are chains of dot-separated tokens; all other events are split
     * into a three-letter prefix and a suffix after one separator character.
     */
    public void onEvent(String aEvent) {
        Controller controller = Controller.getInstance();

        if (aEvent.startsWith("doc")) {
            DelimitedScanner scanner = new DelimitedScanner(aEvent.getBytes(),
                    '.');
            // Skips the leading "doc" token.
            scanner.skipToken();

            ////
            // Process frame-specific commands here
            ////
            String token = null;
            // eventPos records the scanner position after the last selector read, so that the rest
            // of the event can be passed on to a widget.
            int eventPos = 0;

            // Each pass reads one command or selector. Frame-level commands return at once;
            // selectors such as addPopup, popMenu and getFrame pick a frame and read the next
            // token as the command to run on it.
            while (scanner.hasMore()) {
                token = scanner.nextToken();
                eventPos = scanner.getPosition();
                // Reset on each pass, so a frame chosen by a selector applies only to the command
                // that follows it.
                Layout frame = null;

                // Sets one soft key on the active bar, with its second and third arguments
                // resolved against the current frame.
                if (token.startsWith("setSoftKey(")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(aEvent);
                    getProgressIndicator()
                        .setSoftKey(argScanner.nextToken(),
                            resolveValue(argScanner.nextToken()),
                            resolveValue(argScanner.nextToken()));
                    controller.addRepaintFlags(4);

                    return;
                } else if (token.startsWith("setSoftKeyByLayout(")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(aEvent);
                    int matchOptions = Controller.toInt(argScanner.nextToken());
                    String signature = controller.resolveValue(argScanner.nextToken());
                    int layoutId = Controller.toInt(argScanner.nextToken());
                    Layout sklayout = Layout.findLayoutMatching(matchOptions,
                            signature, layoutId, currentFrame());

                    if (sklayout != null) {
                        setProgressIndicator(sklayout.getSkin());
                        controller.addRepaintFlags(4);
                    }

                    return;
                } else if (token.startsWith("showSKProgress")) {
                    if (softKeyProgress != null) {
                        softKeyProgress.activateIfPending();
                    }

                    return;
                } else if (token.startsWith("updateSKProgress")) {
                    // The two arguments are passed to the active bar unresolved; both are skipped
                    // if no bar is active.
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String param = argScanner.nextToken();
                    String nativeCmd = argScanner.nextToken();

                    if (softKeyProgress != null) {
                        softKeyProgress.setProgressProperty(param, nativeCmd);
                    }

                    return;
                } else if (token.startsWith("updateSKIndicator")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    // The flag value is resolved first, so it may name a frame variable.
                    String param = resolveValue(argScanner.nextToken());
                    int scrollFlags = Controller.toInt(param);

                    if (softKeyProgress != null) {
                        softKeyProgress.setScrollFlags(scrollFlags);
                    }

                    return;
                } else if (token.startsWith("hideSKProgress")) {
                    if (softKeyProgress != null) {
                        softKeyProgress.deactivate();
                    }

                    // Force the canvas to stop showing the progress bar
                    controller.getCanvas().markDirty();

                    // Force the "cancel progress" to take effect
                    controller.addRepaintFlags(4);

                    return;
                } else if (token.startsWith("removeTopPopup")) {
                    popFrame();

                    // Force the canvas to stop showing the progress bar
                    controller.getCanvas().markDirty();

                    // Force the "cancel progress" to take effect
                    controller.addRepaintFlags(4);

                    return;
                } else if (token.startsWith("removeAllPopups")) {
                    popAllFrames();

                    // Force the canvas to stop showing the progress bar
                    controller.getCanvas().markDirty();

                    // Force the "cancel progress" to take effect
                    controller.addRepaintFlags(4);

                    return;
                } else if (token.startsWith("removeEvent(")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String param = argScanner.nextToken();
                    takeMclList(Controller.toInt(Controller.getInstance()
                                                           .resolveValue(param)),
                        true);

                    return;
                } else if (token.startsWith("addPopup")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String docTarget = "(" + argScanner.nextToken() + "," +
                        argScanner.nextToken() + ")";
                    Object[] pageTarget = controller.parsePageTarget(docTarget);

                    if (pageTarget[0] != null) {
                        controller.setCurrentPage((Promotion) pageTarget[0]);
                    }

                    int popupLayoutId = ((Integer) pageTarget[1]).intValue();

                    Controller.isNavPage(popupLayoutId);

                    // Any third argument other than "false" turns on the overlay that paint draws
                    // before the second frame.
                    popupVisible = !argScanner.nextToken().equals("false");

                    // The frame is created before it is pushed, so its variable table and the
                    // frame land at the same stack index.
                    frame = createDefaultFrame(popupLayoutId);
                    frames.addElement(frame);
                    setProgressIndicator(Layout.findLayout("main", frame)
                                               .getSkin());
                    // After the push, the next token is the command and runs against the popup's
                    // "main" sub-layout.
                    token = scanner.nextToken();
                    eventPos = scanner.getPosition();
                    frame = Layout.findLayout("main", frame);
                } else if (token.startsWith("popMenu")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String docTarget = "(" + argScanner.nextToken() + "," +
                        argScanner.nextToken() + ")";
                    Object[] pageTarget = controller.parsePageTarget(docTarget);

                    if (pageTarget[0] != null) {
                        controller.setCurrentPage((Promotion) pageTarget[0]);
                    }

                    int popupLayoutId = ((Integer) pageTarget[1]).intValue();
                    String alignment = argScanner.nextToken();
                    frame = createDefaultFrame(popupLayoutId);
                    frames.addElement(frame);

                    popupVisible = !argScanner.nextToken().equals("false");

                    // The menu's lowest bottom sits three pixels above the canvas edge: on a
                    // 320-pixel canvas with a lowest bottom of 100, y becomes 217.
                    frame.setProperty("y", Integer.toString((controller.getCanvasHeight() -
                            Layout.getLowestBottom(frame)) - 3));

                    int leftX = 2;
                    // Right alignment leaves a two-pixel margin: a 100-pixel-wide frame on a
                    // 240-pixel canvas gets x 138.
                    int rightX = (controller.getCanvasWidth() -
                        frame.getWidth()) - 2;

                    // Only the exact string "default" aligns left; any other value, including
                    // null, aligns right.
                    if ("default".equals(alignment)) {
                        frame.setProperty("x", Integer.toString(leftX));
                    } else {
                        frame.setProperty("x", Integer.toString(rightX));
                    }

                    setProgressIndicator(Layout.findLayout("main", frame)
                                               .getSkin());
                    token = scanner.nextToken();
                    eventPos = scanner.getPosition();
                } else if (token.startsWith("startTimer")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String eventName = argScanner.nextToken();
                    String command = argScanner.nextToken();
                    int interval = Controller.toInt(resolveValue(
                                argScanner.nextToken()));

                    // Timers are keyed by event name, so starting a timer whose name is already
                    // running is ignored rather than restarting it.
                    LayoutTask existing = LayoutTask.find(eventName);

                    if (existing == null) {
                        LayoutTask.add(new LayoutTask(eventName, interval,
                                command));
                    }

                    return;
                } else if (token.startsWith("stopTimer")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String name = argScanner.nextToken();
                    LayoutTask.remove(name);

                    return;
                } else if (token.startsWith("getFrame(")) {
                    // A chain of getFrame tokens narrows the search step by step; for example,
                    // "getFrame(a).getFrame(b).cmd" finds a in the stack, then b inside a, then
                    // runs cmd on b.
                    while (token.startsWith("getFrame(")) {
                        String param = controller.resolveValue(Controller.extractArgs(
                                    token));

                        if (frame == null) {
                            // Search through the frames beginning from the top,
                            // stopping when a match has been found
                            for (int i = (frames.size() - 1);
                                    (i >= 0) && (frame == null); i--) {
                                frame = Layout.findLayout(param,
                                        (Layout) frames.elementAt(i));
                            }
                        } else {
                            // After the first step, each later name is searched only inside the
                            // frame found so far.
                            frame = Layout.findLayout(param, frame);
                        }

                        // An unknown name ends handling of the whole event.
                        if (frame == null) {
                            return;
                        }

                        token = scanner.nextToken();
                        eventPos = scanner.getPosition();
                    }
                } else if (frame == null) {
                    frame = currentFrame();

                    if (frame == null) {
                        return;
                    }
                }

                // Set only by getWidget; otherwise every branch below returns before the widget
                // stage.
                Widget target = null;

                // Stores the parent's name through the content cache, dropping the first character
                // of the argument in both cases. A leading "~" writes a variable; any other first
                // character writes a property.
                if (token.startsWith("getParent")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String property = argScanner.nextToken();
                    Widget parent = frame.getParent();

                    if (parent == null) {
                        return;
                    }

                    if (property.startsWith("~")) {
                        ContentCache.getInstance()
                                    .setVariable(property.substring(1),
                            parent.getName());
                    } else {
                        ContentCache.getInstance()
                                    .setProperty(property.substring(1),
                            parent.getName());
                    }

                    return;
                } else if (token.startsWith("scrollTo")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String item = resolveValue(argScanner.nextToken());
                    int offset = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    frame.scrollToElement(item, offset);

                    return;
                } else if (token.startsWith("scrollBy")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    int scrollMode = Controller.toInt(argScanner.nextToken());
                    int direction = Controller.toInt(argScanner.nextToken());
                    String speed = argScanner.nextToken();
                    frame.scroll(scrollMode, direction, speed);

                    return;
                } else if (token.startsWith("focusNext")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String cyclicArg = argScanner.nextToken();

                    Widget newFocused = frame.getNextFocusable(focusedWidget,
                            "true".equals(cyclicArg), 0);

                    if (newFocused != null) {
                        if (focusedWidget != null) {
                            focusedWidget.setFocused(false);
                        }

                        setFocusedWidget(newFocused);
                        focusedWidget.setFocused(true);
                    }

                    return;
                } else if (token.startsWith("focusPrevious")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String cyclicArg = argScanner.nextToken();

                    Widget newFocused = frame.getNextFocusable(focusedWidget,
                            "true".equals(cyclicArg),
                            1);

                    if (newFocused != null) {
                        if (focusedWidget != null) {
                            focusedWidget.setFocused(false);
                        }

                        setFocusedWidget(newFocused);
                        focusedWidget.setFocused(true);
                    }

                    return;
                } else if (token.startsWith("focus(")) {
                    String param = controller.resolveValue(Controller.extractArgs(token));
                    Widget newFocused;

                    // The literal "FIRSTFOCUSABLE" picks the frame's first focusable widget; any
                    // other value is a widget id within the frame.
                    if ("FIRSTFOCUSABLE".equals(param)) {
                        newFocused = frame.getFirstFocusable();
                    } else {
                        newFocused = Layout.findById(param, frame);
                    }

                    if (newFocused != null) {
                        if (focusedWidget != null) {
                            focusedWidget.setFocused(false);
                        }

                        setFocusedWidget(newFocused);
                        focusedWidget.setFocused(true);
                    }

                    return;
                } else if (token.startsWith("unfocus(")) {
                    // The argument is not resolved, unlike focus(); "*" clears the shared focus
                    // and unfocuses the whole frame.
                    String param = Controller.extractArgs(token);

                    if (param.equals("*")) {
                        focusedWidget = null;
                        frame.setFocused(false);

                        return;
                    }

                    Widget widget = Layout.findById(param, frame);

                    // Clears the shared focus reference even when the named widget was not the one
                    // holding focus.
                    if (widget != null) {
                        focusedWidget = null;
                        widget.setFocused(false);
                    }

                    return;
                } else if (token.startsWith("animate")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String param = argScanner.nextToken();
                    Widget animationTarget = Layout.findById(param, frame);

                    if (animationTarget == null) {
                        return;
                    }

                    // The four geometry arguments come in the order target x, step x, target y,
                    // step y, followed by the interval; each is resolved before it is converted.
                    int targetX = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    int deltaX = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    int targetY = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    int deltaY = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    int interval = Controller.toInt(resolveValue(
                                argScanner.nextToken()));

                    // Animations are keyed by the widget's name, so a widget already being
                    // animated keeps its current task.
                    LayoutTask handler = LayoutTask.find(animationTarget.getName());

                    if (handler == null) {
                        LayoutTask.add(new LayoutTask(animationTarget, targetX,
                                targetY, interval, deltaX, deltaY));
                    }

                    return;
                } else if (token.startsWith("getWidget")) {
                    String param = controller.resolveValue(Controller.extractArgs(token));
                    target = Layout.findById(param, frame);
                } else if (token.startsWith("appendWidgets(")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    int layoutId = Controller.toInt(argScanner.nextToken());
                    // Loads a layout by id straight into the frame without creating a new one.
                    Layout.loadLayoutById(layoutId, null, frame);

                    return;
                } else if (token.startsWith("appendFrame(") ||
                        token.startsWith("prependFrame(")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);

                    int layoutId = Controller.toInt(controller.resolveValue(
                                argScanner.nextToken()));
                    String name = controller.resolveValue(argScanner.nextToken());
                    int x = Controller.toInt(resolveValue(argScanner.nextToken()));
                    int y = Controller.toInt(resolveValue(argScanner.nextToken()));
                    int width = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    int height = Controller.toInt(resolveValue(
                                argScanner.nextToken()));
                    int visibility = Controller.toInt(argScanner.nextToken());
                    Layout newFrame = new Layout(true, name, layoutId, x, y,
                            visibility, width, height, -1, -1);

                    if (token.startsWith("appendFrame(")) {
                        frame.addChild(newFrame, 0);
                    } else {
                        frame.addChild(newFrame, 1);
                    }

                    newFrame.setParent(frame);

                    return;
                } else if (token.startsWith("removeFrame(")) {
                    frame.removeChild(controller.resolveValue(
                            Controller.tokenizeArgs(token).nextToken()));

                    return;
                } else if (token.startsWith("renderMCL(")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    int y = Controller.toInt(controller.resolveValue(
                                argScanner.nextToken()));
                    int width = Controller.toInt(controller.resolveValue(
                                argScanner.nextToken()));
                    int listId = Controller.toInt(controller.resolveValue(
                                argScanner.nextToken()));
                    int listSize = Controller.toInt(controller.resolveValue(
                                argScanner.nextToken()));
                    // The variable name is given with a one-character prefix, which is dropped.
                    String targetVar = argScanner.nextToken().substring(1);
                    // The list stays stored, so the same list can be rendered again.
                    DataBinding mcl = takeMclList(listId, false);

                    if (mcl != null) {
                        int id = Controller.toInt(mcl.lookup("listid").toString());
                        int mrid = Controller.toInt(mcl.lookup("mrid").toString());
                        int listSeq = Controller.toInt(mcl.lookup("maxcpn")
                                                          .toString());
                        int mclSize = Controller.toInt(mcl.lookup("size")
                                                          .toString());

                        String merchant = controller.resolveValue(
                                "$[" + mrid + "]MERCHANT_NAME");
                        String header = controller.resolveValue("$[" + mrid +
                                "]iHEADER_IMAGE");

                        boolean moreOption = false;

                        FontCache fontCache = FontCache.getInstance();
                        int barHeight = fontCache.getFontHeight(1);
                        // The header label has inner width width - 10 starting at x 5, with the
                        // height of the first font in FontCache.
                        TextLabel merchantBar = new TextLabel(frame, merchant,
                                5, y, width - 10, barHeight,
                                1, 0, false);
                        frame.addChild(merchantBar, 0);
                        merchantBar.setProperty("name", "" + mrid);
                        merchantBar.setProperty("uiflag", "13");

                        ImageWidget icon = new ImageWidget(frame, header);
                        frame.addChild(icon, 0);
                        icon.setProperty("name", "banner");
                        icon.setProperty("x", "5");
                        icon.setProperty("y", "" + y);
                        icon.setProperty("width", "" + width);
                        icon.setProperty("uiflag", "13");
                        // The banner image is added hidden, but its height still counts when
                        // choosing where the rows start.
                        icon.setProperty("visible", "false");

                        int yPos;

                        // Rows start one pixel below the taller of header and banner: at y 20, a
                        // 14-pixel label and a 30-pixel banner put the first row at 51.
                        if (merchantBar.getHeight() > icon.getHeight()) {
                            yPos = (y + merchantBar.getHeight()) + 1;
                        } else {
                            yPos = (y + icon.getHeight()) + 1;
                        }

                        // An empty list adds only the header and banner and leaves the target
                        // variable unset.
                        if (mclSize > 0) {
                            // If the total count exceeds the rows allowed, one row is kept for a
                            // "more" entry: with 5 rows and a total of 8, four items are shown and
                            // the entry says "See 4 more". Otherwise the rows are limited to the
                            // list size.
                            if (listSeq > listSize) {
                                moreOption = true;
                                listSize--;
                            } else if (listSize > mclSize) {
                                listSize = mclSize;
                            }

                            for (int i = 0; i < listSize; i++) {
                                int bulletWidth = 0;
                                String cluster = (String)
                                    mcl.lookup(i + "_members");
                                String title = " " +
                                    controller.resolveValue("$[" + cluster +
                                        "]TITLE");
                                String messageId = controller.resolveValue("$[" +
                                        cluster + "]CONTENT_ID");
                                String showImage = controller.resolveValue("$[" +
                                        cluster + "]SHOW_IMG");
                                String isCpg = controller.resolveValue("$[" +
                                        messageId + "]IS_CPG");
                                String cpgState = controller.resolveValue(
                                        "$[" + messageId + "]cpnstate");

                                TextLabel listItem;
                                ImageWidget bullet = null;

                                // The bullet image is chosen by priority: an unredeemed
                                // coupon-state entry first, then the list id being 2, then the
                                // cluster's SHOW_IMG flag, then the default; all four use the same
                                // position and flags.
                                if (Controller.isSameIgnoreCase(isCpg, "true") &&
                                        Controller.isSameIgnoreCase(cpgState,
                                            "0")) {
                                    bullet = new ImageWidget(frame, "133");
                                    bullet.setProperty("name", "bullet");
                                    bullet.setProperty("x", "5");
                                    bullet.setProperty("y", "" + (yPos + 3));
                                    bullet.setProperty("uiflag", "13");
                                } else if (id == 2) {
                                    bullet = new ImageWidget(frame, "132");
                                    bullet.setProperty("name", "bullet");
                                    bullet.setProperty("x", "5");
                                    bullet.setProperty("y", "" + (yPos + 3));
                                    bullet.setProperty("uiflag", "13");
                                } else if (Controller.isSameIgnoreCase(showImage,
                                            "true")) {
                                    bullet = new ImageWidget(frame, "140");
                                    bullet.setProperty("name", "bullet");
                                    bullet.setProperty("x", "5");
                                    bullet.setProperty("y", "" + (yPos + 3));
                                    bullet.setProperty("uiflag", "13");
                                } else {
                                    bullet = new ImageWidget(frame, "130");
                                    bullet.setProperty("name", "bullet");
                                    bullet.setProperty("x", "5");
                                    bullet.setProperty("y", "" + (yPos + 3));
                                    bullet.setProperty("uiflag", "13");
                                }

                                frame.addChild(bullet, 0);
                                // The bullet's width sets the text indent.
                                // A 10-pixel bullet puts the text at x 15 with width reduced by
                                // 15.
                                bulletWidth = bullet.getWidth();

                                int xPos = 5 + bulletWidth;
                                listItem = new TextLabel(frame, title, xPos,
                                        yPos, width - xPos, barHeight,
                                        0, 0, false);
                                frame.addChild(listItem, 0);
                                listItem.setProperty("name", cluster);
                                listItem.setProperty("uiflag", "13");
                                listItem.setProperty("marquee", "1");
                                listItem.setProperty("focusable", "true");
                                listItem.setProperty("focuscolortype", "ext");
                                // Selecting a row issues a "cnt:" command with the entry's content
                                // id.
                                listItem.setProperty("cmd", "cnt:" + messageId);
                                // Rows are stacked one font height apart, so four rows starting at
                                // 51 with a height of 14 end at 107.
                                yPos += barHeight;
                            }

                            // The extra row reuses the default bullet, and its command carries the
                            // merchant, list id and total so that the full list can be requested.
                            if (moreOption) {
                                TextLabel more;
                                ImageWidget moreBullet = new ImageWidget(frame,
                                        "130");
                                moreBullet.setProperty("name", "bullet");
                                moreBullet.setProperty("x", "5");
                                moreBullet.setProperty("y", "" + (yPos + 3));
                                moreBullet.setProperty("uiflag", "13");
                                frame.addChild(moreBullet, 0);

                                int xPos = 5 + moreBullet.getWidth();
                                int morePos = 0;
                                String cluster = "more";
                                String title = " See " + (listSeq - listSize) +
                                    " more " + merchant + " offers";
                                more = new TextLabel(frame, title, xPos, yPos,
                                        width - xPos, barHeight,
                                        0, 0, false);
                                frame.addChild(more, 0);
                                more.setProperty("name", cluster);
                                more.setProperty("uiflag", "13");
                                more.setProperty("marquee", "1");
                                more.setProperty("focusable", "true");
                                more.setProperty("focuscolortype", "ext");
                                more.setProperty("cmd",
                                    "mcl:" + mrid + ":" + id + ":" + listSeq);
                                yPos += barHeight;
                            }

                            // The final yPos includes the "more" row, if there is one.
                            ContentCache.getInstance()
                                        .setVariable(targetVar, "" + yPos);
                        }
                    }

                    return;
                } else if (token.startsWith("setProperty")) {
                    // Arguments are read as name and value pairs; each value is trimmed before it
                    // is resolved, and the frame is marked dirty once after all pairs are applied.
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String prop = null;
                    String value = null;

                    while (argScanner.hasMore()) {
                        prop = controller.resolveValue(argScanner.nextToken());
                        value = controller.resolveValue(argScanner.nextToken()
                                                                  .trim());
                        frame.setProperty(prop, value);
                    }

                    frame.setDirty(true);
                    value = null;
                    prop = null;

                    return;
                }

                // Reached only after getWidget; a missing widget ends handling of the event.
                if (target == null) {
                    return;
                }

                // The widget's command is the token after the selector; focus, unfocus and
                // setProperty are handled here and anything else is passed to the widget.
                token = scanner.nextToken();

                // Unlike the frame-level focus(), any argument is ignored and the selected widget
                // itself receives focus.
                if (token.startsWith("focus(")) {
                    if (focusedWidget != null) {
                        focusedWidget.setFocused(false);
                    }

                    focusedWidget = target;
                    target.setFocused(true);
                } else if (token.startsWith("unfocus(")) {
                    // The shared focus is cleared only if this widget held it, but the widget is
                    // told to unfocus in either case.
                    if (focusedWidget == target) {
                        focusedWidget = null;
                    }

                    target.setFocused(false);
                } else if (token.startsWith("setProperty")) {
                    DelimitedScanner argScanner = Controller.tokenizeArgs(token);
                    String prop = null;
                    String value = null;

                    while (argScanner.hasMore()) {
                        prop = controller.resolveValue(argScanner.nextToken());
                        value = controller.resolveValue(argScanner.nextToken()
                                                                  .trim());
                        target.setProperty(prop, value);
                    }

                    target.setDirty(true);
                    value = null;
                    prop = null;
                } else {
                    // Otherwise, dispatch the event to this widget
                    target.onEvent(
                        aEvent.substring(eventPos, aEvent.length()));
                }
            }
        } else {
            // Non-doc events need at least four characters: "key_x_num_7" gives prefix "key" and
            // suffix "x_num_7", and shorter strings make substring(4) throw.
            String prefix = aEvent.substring(0, 3);
            String suffix = aEvent.substring(4);

            if (prefix.equals("btn")) {
                SoftKeys softkey = getProgressIndicator();

                if (softkey != null) {
                    // Looks up the command for the pressed button on the active bar, resolves it
                    // and queues it; nothing happens if no bar is active.
                    String cmd = softkey.lookupEnabledCmd(suffix);
                    cmd = controller.resolveValue(cmd);
                    controller.enqueueCommands(cmd);
                }
            } else if (prefix.equals("key")) {
                handleKey(suffix);
            } else if (prefix.equals("uii")) {
                // Check if this is a cell animation
                if (suffix.startsWith("eecmd")) {
                    // The list id is the number after the last underscore, so "eecmd_42" removes
                    // the list whose hashCode is 42; a non-numeric tail throws
                    // NumberFormatException.
                    int id = Integer.parseInt(suffix.substring(
                                suffix.lastIndexOf('_') + 1, suffix.length()));
                    takeMclList(id, true);
                } else {
                    // All other "uii" events go whole to the top frame.
                    currentFrame().dispatchEvent(aEvent, null);
                }
            } else if (prefix.equals("hnd")) {
                handleHandlerCommand(aEvent);
            } else if (prefix.equals("prg") && (softKeyProgress != null)) {
                // "prg_set(current,max)" from msg_prg goes to the soft-key progress.
                DelimitedScanner argScanner = Controller.tokenizeArgs(suffix);
                // The arguments arrive as current then max, but max is set first so that current
                // is applied against the new maximum.
                String current = argScanner.nextToken();
                softKeyProgress.setProgressProperty("max", argScanner.nextToken());
                softKeyProgress.setProgressProperty("current", current);
            }
        }
    }

    private void handleHandlerCommand(String cmd) {
        // Drops the four-character prefix and the last character to get the handler id; for
        // example, "hnd(17)" gives "17", whose stored command string is then queued.
        String id = cmd.substring(4, cmd.length() - 1);
        Hashtable strings = Layout.strings;

        if (strings != null) {
            String exec = (String) strings.get(id);

            if (exec != null) {
                Controller.getInstance().enqueueCommands(exec);
            }
        }
    }

    /**
     * Locks on the frame vector and draws frames from base to top, so popups cover the page below;
     * the caller's clip and colour are restored afterwards.
     */
    public void paint(Graphics g) {
        synchronized (frames) {
            Layout popup = null;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int prevColor = g.getColor();

            int size = frames.size();

            for (int i = 0; i < size; i++) {
                // Check if this frame defines a popup
                if ((i == 1) && popupVisible) {
                    paintOverlay(g);
                }

                Layout frame = (Layout) (frames.elementAt(i));
				/**
				 * Reset scroll flags
				 */
				Layout.scrollFlags = 0;
                frame.paint(g);
            }

            g.setColor(prevColor);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void paintOverlay(Graphics g) {
    }

    /**
     * Does everything clearState does, then empties the stacks and lists; until getInstance pushes
     * a frame again, calls that use currentFrame throw.
     */
    public void reset() {
        clearState();

        // Remove all cached data
        Hashtable strings = Layout.strings;

        if (strings != null) {
            strings.clear();
        }

        focusedWidget = null;
        softKeyProgress = null;
        mclLists.removeAllElements();

        frames.removeAllElements();
        variableTables.removeAllElements();

        popupVisible = false;
    }

    /**
     * Stops all timers and empties every variable table while leaving the frames on the stack;
     * lastKey and the named objects are dropped.
     */
    public void clearState() {
        cancelAllTimers();
        Controller.getInstance().getCanvas().markDirty();
        background = null;

        // Walks the variable tables and releases the frame at the same index, relying on both
        // stacks having equal length.
        for (int i = 0; i < variableTables.size(); i++) {
            currentVars = (Hashtable) (variableTables.elementAt(i));

            if (currentVars != null) {
                currentVars.clear();
            }

            currentVars = null;

            Layout layout = (Layout) (frames.elementAt(i));
            layout.releaseResources();
        }

        Object layout = null;

        if (namedObjects != null) {
            namedObjects.clear();
        }

        namedObjects = null;
        namedObjects = null;
        lastKey = null;
    }

    public void refreshCurrentFrame() {
        currentFrame().setDirty(true);
    }

    public Widget getFocusedWidget() {
        return focusedWidget;
    }

    public void setFocusedWidget(Widget widget) {
        focusedWidget = widget;
    }

    /**
     * Tokens starting with "^KEY_LAST" return the last key name, which is null before any key
     * arrives or after clearState; all other tokens are resolved by the top frame.
     */
    public String resolveValue(String token) {
        if (token.startsWith("^KEY_LAST")) {
            return lastKey;
        } else {
            return currentFrame().resolve(token);
        }
    }

    /**
     * Return the active soft key bar.
     */
    public SoftKeys getProgressIndicator() {
        return softKeyProgress;
    }

    /**
     * Static, so the bar set here is shared by every caller until the next push, pop or match
     * replaces it.
     */
    public static void setProgressIndicator(SoftKeys sk) {
        softKeyProgress = sk;
    }

    /**
     * Returns null when nothing has been stored yet or after clearState.
     */
    public CommandBuilder getNamedObject(String id) {
        if (namedObjects == null) {
            return null;
        }

        return (CommandBuilder) namedObjects.get(id);
    }

    /**
     * Objects are keyed by getName(), so storing one with an existing name replaces the earlier
     * object.
     */
    public void putNamedObject(CommandBuilder target) {
        if (namedObjects == null) {
            namedObjects = new Hashtable();
        }

        if (namedObjects.containsKey(target.getName())) {
            namedObjects.remove(target.getName());
        }

        namedObjects.put(target.getName(), target);
    }

    public void addMclList(DataBinding data) {
        mclLists.addElement(data);
    }

    /**
     * Returns the first stored list whose hashCode equals id, removing it when remove is true;
     * returns null if none matches.
     */
    public DataBinding takeMclList(int id, boolean remove) {
        DataBinding found = null;

        int size = mclLists.size();
        Object target = null;

        for (int i = 0; i < size; i++) {
            target = mclLists.elementAt(i);

            if (target.hashCode() == id) {
                found = (DataBinding) target;

                if (remove) {
                    mclLists.removeElementAt(i);
                }

                break;
            }
        }

        target = null;

        return found;
    }

    public String getMclValue(String id, String param) {
        // The id string must be a decimal integer or parseInt throws; an unknown list gives an
        // empty string.
        DataBinding mcl = takeMclList(Integer.parseInt(id), false);

        return (mcl != null) ? mcl.resolveToken(param) : "";
    }

    /**
     * Drops the top frame and its variable table, then restores the soft keys of the frame below.
     * The base frame is never popped, but a redisplay is queued in every case.
     */
    private void popFrame() {
        if (frames.size() != 1) {
            // Get the current variable table
            int index = frames.size() - 1;
            // The table is taken before the frame is removed so that both use the same index.
            currentVars = (Hashtable) variableTables.elementAt(index);

            // Remove the last entry, making it previous
            frames.removeElementAt(index);

            // Restore the soft key progress for the previous form
            Layout mainLayout = Layout.findLayout("main", currentFrame());
            // Runs after the removal, so currentFrame is already the newly exposed frame.
            setProgressIndicator(mainLayout.getSkin());

            // Clear the current variable set
            currentVars.clear();
            currentVars = null;

            variableTables.removeElementAt(index);

            // Once only the base frame remains, the popup overlay is switched off.
            if (frames.size() <= 1) {
                popupVisible = false;
            }
        }

        // Display the current page
        Controller.getInstance().enqueueCommands("pag_uii_display");
    }

    /**
     * Pops every frame above the base, removing each table and frame at the same index from the
     * top down, then restores the base frame's soft keys and queues a redisplay.
     */
    private void popAllFrames() {
        int index = frames.size() - 1;

        while (index > 0) {
            currentVars = (Hashtable) variableTables.elementAt(index);

            // Clear the current variable set
            currentVars.clear();
            currentVars = null;
            variableTables.removeElementAt(index);

            frames.removeElementAt(index--);
        }

        popupVisible = false;

        // Restore the soft key progress for the main form
        Layout mainLayout = Layout.findLayout("main", currentFrame());
        setProgressIndicator(mainLayout.getSkin());

        // Display the current page
        Controller.getInstance().enqueueCommands("pag_uii_display");
    }

    /**
     * Animation tasks go to the same LayoutTask registry as timers, so cancelAllTimers also stops
     * them.
     */
    public void scheduleAnimation(Widget widget, long interval) {
        LayoutTask.add(new LayoutTask(widget, interval));
    }

    /**
     * Cancellation is by widget name, so widgets that share a name share one task entry.
     */
    public void cancelAnimation(Widget widget) {
        LayoutTask.remove(widget.getName());
    }

    public void cancelAllTimers() {
        LayoutTask.stop();
    }

    /**
     * Passes the key definitions to the given bar; a null bar is ignored.
     */
    public void handleSoftKeys(DelimitedScanner keyScanner, SoftKeys sk) {
        if (sk != null) {
            sk.initProgressFrom(keyScanner);
        }
    }
}
