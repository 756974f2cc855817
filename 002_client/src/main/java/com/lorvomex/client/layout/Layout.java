/*
 * Implements a container widget that builds its children from a colon-delimited compiled layout
 * stream, keeps them in a Vector in parse order, and paints them inside an inset rectangle shifted
 * by an animated vertical scroll offset. Construction parses the attributes, then either parses
 * nested elements inline (layoutId 0) or loads a compiled layout by id through loadLayoutById,
 * loadLayout, parseActions and parseElement; property assignments queued with dispatchCommand are
 * applied once the children exist. Strings starting with '^' are resolved by resolve into screen
 * metrics, child geometry or widget properties, and bracketed operators such as "[+]" are
 * evaluated arithmetically. Event keys are mapped to CommandBuilder actions registered during
 * parsing and become enqueued "fun_" commands. The static fields (scrollFlags, strings,
 * eventHandler, scratchList) are shared by every instance, so focus traversal and scroll-flag
 * tracking all use one shared state.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.EventListener;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.model.FontCache;
import com.lorvomex.client.util.DelimitedScanner;
import com.lorvomex.client.view.SoftkeyCanvas;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layout extends Widget implements EventListener {
    /**
     * 0xFFFFFFFF means no background: paintBackground skips the fill for this value, and an empty
     * backgroundcolor attribute leaves it in place.
     */
    private int backgroundColor = 0xFFFFFFFF;
    private int bgImageId;
    private Image bgImage;
    /**
     * Read by paintBackground; every value draws the image anchored top-left at innerX, innerY.
     */
    private int bgImageFlag;
    private int borderColor1;
    private int borderColor2;
    /**
     * True only when the focuscolortype attribute is exactly "ext"; a focused layout then draws a
     * fixed gradient in place of its own border and background.
     */
    private boolean focusColorIsExt;
    /**
     * Inner rectangle: copyBounds copies it from x, y, width and height, applyAlignment insets it
     * by border, and paint translates children to innerX, innerY.
     */
    int innerY;
    int innerX;
    int innerWidth;
    int innerHeight;
    int border;
    int arcWidth;
    /**
     * Zero means the child elements follow inline in the constructor's stream; any other value
     * loads a compiled layout from ContentCache.
     */
    private int layoutId;
    /**
     * Parsed from the stream when its token is non-empty; otherwise it stays 0.
     */
    private int startIndex;
    /**
     * Created lazily by parseElement for element types 8 and 28; paintSkin hands it the current
     * scroll flags.
     */
    private SoftKeys skin;
    /**
     * addChild(wgt, 0) appends, so this is parse order; paint draws in this order, so later
     * children cover earlier ones.
     */
    private Vector children = new Vector();
    /**
     * Bit 8 means content above can be scrolled to and bit 0x10 content below; paint keeps the
     * numerically largest value seen among nested layouts.
     */
    public static int scrollFlags = 0;
    /**
     * Index 0 is the horizontal translate and index 1 the current vertical offset; paint moves
     * index 3 by the same step as index 1.
     */
    private int[] scrollPos = new int[4];
    /**
     * Index 1 is the vertical offset that paint eases scrollPos[1] toward; callers clamp it to
     * zero or more.
     */
    private int[] scrollTarget = new int[4];
    private Image cachedImage = null;
    /**
     * Maps event keys starting with key, uii or sys to their CommandBuilder; the first
     * registration for a key is kept.
     */
    private Hashtable actions = new Hashtable();
    /**
     * Triples {widgetName, property, valueExpr} queued by dispatchCommand and applied, then
     * discarded, by applyDeferredProperties.
     */
    private Vector deferredProps;
    /**
     * Key/value pairs from type-12 packets of every parsed layout; created on first use.
     */
    public static Hashtable strings;
    /**
     * Static, so it is shared by all layouts; parseActions and fireAction call it directly and
     * need it set beforehand.
     */
    private static ScreenManager eventHandler;
    /**
     * Passed with the stream to setAttributes in the constructor; each name here has a branch in
     * setAttribute.
     */
    private String[] attributeNames = {
        "width", "height", "backgroundcolor", "arcwidth", 
        "border", "borderoffset", "borderstyle", 
        "bordercolor1", "bordercolor2", "focuscolortype", 
        "layoutid" 
    };
    /**
     * One shared vector for all focus walks; every user empties it first, so its contents are
     * valid only until the next traversal.
     */
    private static Vector scratchList;
    
    
    /**
     * Sets the current position without touching scrollTarget, so a scroll animation already under
     * way continues from here.
     */
    public void setScrollPos(int x, int y, int l, int t) {
        scrollPos[0] = x;
        scrollPos[1] = y;
        scrollPos[2] = l;
        scrollPos[3] = t;
    }
    
    /**
     * Scrolls so the named widget sits offset pixels below the top: a parent at y 100 and a widget
     * at y 40 with offset 20 give target 120. An unknown name (-1) changes nothing.
     */
    public void scrollToElement(String name, int offset) {
        int pos = getOffsetByName(name);
        if(pos == -1) return;
        scrollTarget[1] = pos - offset;
        // Index 3 accumulates the unclamped new target.
        scrollTarget[3] += scrollTarget[1];
        if(scrollTarget[1] < 0) scrollTarget[1] = 0;
        Controller.getInstance().addRepaintFlags(15);
    }
    
    /**
     * Mode 1 moves the target by the resolved rate, down for direction 16 and up otherwise: rate
     * 30 from target 10 upward gives -20, clamped to 0. Mode 2 walks the focus order from the
     * focused widget to the nearest widget named "anchor" and scrolls to it.
     */
    public void scroll(int scrollMode, int direction, String speed) {
        if(scrollMode == 1) {
            int rate = Controller.toInt(Controller.getInstance().resolveValue(speed));
            scrollTarget[1] += (direction == 16) ? rate: (0 - rate);
            Controller.getInstance().addRepaintFlags(15);
            if(scrollTarget[1] < 0) scrollTarget[1] = 0;
        } else if(scrollMode == 2) {
            int threshold = Controller.toInt(Controller.getInstance().resolveValue(speed));
            Widget focusedWidget = Controller.getInstance().getScreen().getFocusedWidget();
            if(scratchList == null) {
                scratchList = new Vector();
            } 
            // collectFocusable only appends, so the shared list must be emptied before it is
            // refilled.
            scratchList.removeAllElements();
            collectFocusable(this);
            int focusIdx = scratchList.indexOf(focusedWidget);
            // A focused widget outside this layout's focusable subtree leaves the scroll
            // unchanged.
            if(focusIdx == -1) return;
            // The walk starts at the focused widget itself, so a focused "anchor" is used at once;
            // direction 8 walks backward, any other forward, and reaching either end returns
            // without scrolling.
            for(;;) {
                Widget wgt = (Widget) scratchList.elementAt(focusIdx);
                if(wgt.getName().equals("anchor")) {
                    int pos = getChildOffset(wgt);
                    if(pos == -1) return;
                    scrollTarget[1] = pos - threshold;
                    scrollTarget[3] += scrollTarget[1];
                    if(scrollTarget[1] < 0) scrollTarget[1] = 0;
                    Controller.getInstance().addRepaintFlags(15);
                    return;
                }
                if(direction == 8) {
                    focusIdx--;
                    if(focusIdx < 0) return;
                } else {
                    focusIdx++;
                    if(focusIdx > scratchList.size()-1) return;
                }
            }
        }
    }
    
    /**
     * Bit 8 is set when the current offset is above zero. Bit 0x10 uses two cases: a layout that
     * fits the canvas can scroll down while its content overhang exceeds the target (height 200,
     * lowest bottom 350: overhang 150, so yes at target 100, no at 150); a taller layout can
     * scroll down while height minus target still exceeds the canvas height.
     */
    private int computeScrollFlags() {
        int f = 0;        
        if(scrollPos[1] > 0) {
            f = f | 8;
        }
        if(getHeight() <= Controller.getInstance().getCanvasHeight()) {
            if((getLowestBottom(this) - getHeight())  > scrollTarget[1]) {
                f = f | 0x10;
            }
        } else {
            int screenBottomY = (getHeight() - scrollTarget[1]);
            if(screenBottomY > Controller.getInstance().getCanvasHeight()) {
                    f = f | 0x10;
            }        
        }
        return f;
    }
    
    /**
     * Draws nothing itself; it only passes the static flags to the soft keys.
     */
    private void paintSkin(Graphics g) {
        if(skin != null) skin.setScrollFlags(scrollFlags); 
    }
    
    /**
     * Position 0 appends; any other value inserts at the front, so that child is painted first,
     * beneath the others.
     */
    public void addChild(Widget wgt, int pos) {
        if (pos == 0) children.addElement(wgt);
        else children.insertElementAt(wgt, 0);
    }

    /**
     * findLayout may return this layout or any nested layout; releaseResources runs on the match,
     * while removeElement acts only on this layout's own children vector.
     */
    public void removeChild(String name) {
        Layout l = findLayout(name, this);
        if (l != null) {
            l.releaseResources();
            children.removeElement(l);
            l = null;
        }
    }

    /**
     * Writes a static field, so the handler is replaced for every layout.
     */
    public void setEventHandler(ScreenManager m) {
        eventHandler = m;
    }

    /**
     * Reads in order the Widget data, the attribute tokens, the start index, the background image
     * id and bgimageflag. For inline layouts it then skips two tokens and parses child elements
     * until element type 32 or the end of data, then applies deferred properties so their target
     * names exist.
     */
    public Layout(Widget parent, DelimitedScanner data) {
        super(parent, data);
        setScrollPos(0, 0, 0, 0);
        setAttributes(attributeNames, data);
        String startIdStr = data.nextToken();
        if (!"".equals(startIdStr)) startIndex = Integer.parseInt(startIdStr);
        String token = data.nextToken();
        // A blank token means no background image and is stored as -1.
        bgImageId = (!"".equals(token.trim())) ? Integer.parseInt(token) : -1;
        if (bgImageId != -1) bgImage = ContentCache.getInstance().loadImage(bgImageId);
        setAttr("bgimageflag", data.nextToken());
        // Runs after all attribute tokens so the inset uses the final border and alignment values.
        copyBounds();
        if (layoutId == 0) {
            data.skipToken();
            data.skipToken();
            boolean done = false;
            // parseElement returns true on type 32, which closes this nested layout so the
            // enclosing loop continues with the elements that follow.
            while (data.hasMore() && !done) 
                done = parseElement(data, null, this);
            applyDeferredProperties();
        } else {
            // Children come from a separately compiled layout; no inline element tokens are read
            // from this stream.
            loadLayoutById(layoutId, null, this);
        }
    }

    /**
     * Builds a layout without a stream; align goes to setFlags, and when loadFlat is false it
     * starts with no children.
     */
    public Layout(boolean loadFlat, String name, int layoutId, int x, int y,
                  int align, int width, int height, int bgColor, int borderColor) {
        super(null);
        this.name = name;
        this.x = x;
        this.y = y;
        setFlags(align);
        this.layoutId = layoutId;
        this.width = width;
        this.height = height;
        this.backgroundColor = bgColor;
        this.borderColor1 = borderColor;
        setScrollPos(0, 0, 0, 0);
        copyBounds();
        if (loadFlat) {
            loadLayoutById(this.layoutId, null, this);
        }
    }

    /**
     * Resets the inner rectangle to the full bounds before insetting, so repeated calls recompute
     * from scratch and do not inset twice.
     */
    private void copyBounds() {
        innerY = y;
        innerX = x;
        innerWidth = width;
        innerHeight = height;
        applyAlignment();
    }

    /**
     * After the superclass handles the property, x, y, width and height also overwrite the inner
     * rectangle directly; applyAlignment then overrides each axis whose border bits are set,
     * computing from x, y, width and height rather than the inner values just stored.
     */
    public boolean setProperty(String attr, String val) {
        boolean processed = super.setProperty(attr, val);
        if ("y".equals(attr)) {
            processed = true;
            innerY = Controller.toInt(val);
        } else if ("x".equals(attr)) {
            processed = true;
            innerX = Controller.toInt(val);
        } else if ("width".equals(attr)) {
            processed = true;
            innerWidth = Controller.toInt(val);
        } else if ("height".equals(attr)) {
            processed = true;
            innerHeight = Controller.toInt(val);
        }
        if(processed) applyAlignment();
        return processed;
    }

    /**
     * borderoffset and borderstyle are stored as the vertical and horizontal alignment values,
     * which applyAlignment and StyledBox.drawBorder read as border bits. Every recognised key
     * recomputes the inset from the current fields.
     */
    public boolean setAttribute(String key, String val) {
        boolean processed = false;

        if ("layoutid".equals(key)) {
            layoutId = Controller.toInt(resolve(val));
            processed = true;
        } else if ("backgroundcolor".equals(key)) {
            if (!"".equals(val)) backgroundColor = Controller.parseHex(val);
            processed = true;
        } else if ("bordercolor1".equals(key)) {
            borderColor1 = Controller.parseHex(val);
            processed = true;
        } else if ("bordercolor2".equals(key)) {
            borderColor2 = Controller.parseHex(val);
            processed = true;
        } else if ("border".equals(key)) {
            border = Controller.toInt(val);
            processed = true;
        } else if ("borderoffset".equals(key)) {
            setVAlign(Controller.toInt(val));
            processed = true;
        } else if ("borderstyle".equals(key)) {
            setHAlign(Controller.toInt(val));
            processed = true;
        } else if ("arcwidth".equals(key)) {
            arcWidth = Controller.toInt(val);
            processed = true;
        } else if ("width".equals(key)) {
            processed = true;
            width = Controller.toInt(val);
        } else if ("height".equals(key)) {
            processed = true;
            height = Controller.toInt(val);
        } else if ("bgimageid".equals(key)) {
            bgImageId = Controller.toInt(val);
            processed = true;
        } else if ("bgimageflag".equals(key)) {
            bgImageFlag = Controller.toInt(val);
            processed = true;
        } else if ("focuscolortype".equals(key)) {
            focusColorIsExt = "ext".equals(val);
            processed = true;
        }
        if(processed) applyAlignment();
        return processed;
    }

    /**
     * Colours come back as unprefixed lowercase hex from Integer.toHexString; the LAST_ and
     * LOWEST_ names are computed from the current children, the CANSCROLL names from
     * computeScrollFlags, and unknown names return null.
     */
    public String getAttribute(String attr) {
        if ("layoutid".equals(attr)) return Integer.toString(layoutId);
        if ("backgroundcolor".equals(attr)) return Integer.toHexString(backgroundColor);
        if ("bordercolor1".equals(attr)) return Integer.toHexString(borderColor1);
        if ("bordercolor2".equals(attr)) return Integer.toHexString(borderColor2);
        if ("border".equals(attr)) return Integer.toString(border);
        if ("arcwidth".equals(attr)) return Integer.toString(arcWidth);
        if ("borderstyle".equals(attr)) return Integer.toString(getHAlign());
        if ("borderoffset".equals(attr)) return Integer.toString(getVAlign());
        if ("bordercolor1".equals(attr)) return Integer.toHexString(borderColor1);
        if ("bordercolor2".equals(attr)) return Integer.toHexString(borderColor1);
        if("LAST_BM".equals(attr)) {
            return Integer.toString(getLastChildBottom(this));
        }
        if("LAST_TM".equals(attr)) {
            return Integer.toString(getLastTop(this));
        }
        if ("LOWEST_TM".equals(attr)) {
            return Integer.toString(getLowestTop(this));
        }
        if("LOWEST_BM".equals(attr)) {
            return Integer.toString(getLowestBottom(this));
        }
        if("CANSCROLLUP".equals(attr)) {
            return (computeScrollFlags() & 8) == 8? "true": "false";
        }
        if("CANSCROLLDOWN".equals(attr)) {
            return (computeScrollFlags() & 0x10) == 16? "true": "false";
        }
        return null;
    }

    /**
     * The first three tokens are skipped, parseActions consumes an optional action block, and
     * elements are parsed until the data ends; the type-32 return value is ignored here. On-exit
     * commands are enqueued only after deferred properties are applied.
     */
    public static void loadLayout(byte[] compiledLayout, String nsprefix, Layout parentLayout) {
        DelimitedScanner s = new DelimitedScanner(compiledLayout, ':', 4);
        s.skipToken();
        s.skipToken();
        s.skipToken();
        String onExit = parseActions(s, parentLayout);
        while (s.hasMore()) parseElement(s, nsprefix, parentLayout);
        parentLayout.applyDeferredProperties();
        if (onExit != null) Controller.getInstance().enqueueCommands(onExit);
    }

    /**
     * A missing compiled layout enqueues "nav_gohome" and leaves the parent's children as they
     * were.
     */
    public static void loadLayoutById(int id, String nsprefix, Layout parentLayout) {
        byte[] compiledLayout = ContentCache.getInstance().loadLayout(id);
        if (compiledLayout == null) {
            Controller.getInstance().enqueueCommands("nav_gohome");
            return;
        }
        loadLayout(compiledLayout, nsprefix, parentLayout);
    }

    /**
     * The block opens with type 20 and ends with type 21; each entry is a type token and a skipped
     * token. Type 9 holds variables, 22 functions, 12 strings, 13 is skipped and 14 holds on-exit
     * commands. A stream without the block is rewound so the element parser sees its first token.
     */
    private static String parseActions(DelimitedScanner s, Layout layout) {
        String onExitCommands = null;
        int i = s.getPosition();
        int packetType = Controller.toInt(s.nextToken());
        if (packetType == 20) {
            s.skipToken();

            while (s.hasMore()) {
                packetType = Controller.toInt(s.nextToken());
                s.skipToken();
                if (packetType == 21) {
                    break;
                }
                if (packetType == 9) {
                    packetType = Controller.toInt(s.nextToken());
                    // Each type-15 entry is a skipped token, a name and a value; the loop stops at
                    // the first other type, whose following token is skipped.
                    while (packetType == 15) {
                        s.skipToken();
                        String varName = s.nextToken();
                        String varValue = s.nextToken();
                        eventHandler.putVariable(varName, varValue);
                        packetType = Controller.toInt(s.nextToken());
                    }
                    s.skipToken();
                    continue;
                }

                if (packetType == 22) {
                    CommandBuilder mclItem = null;
                    String functionName = s.nextToken();
                    boolean reenterable = "true".equals(s.nextToken());
                    boolean global = "true".equals(s.nextToken());
                    String mclKey = s.nextToken();
                    Vector paramNames = new Vector();
                    packetType = Controller.toInt(s.nextToken());
                    if (packetType == 23) {
                        s.skipToken();
                        // Each parameter entry is a type token, a skipped token and a name, up to
                        // the closing type 25.
                        while ((packetType = Controller.toInt(s.nextToken())) != 25) {
                            s.nextToken();
                            paramNames.addElement(s.nextToken());
                        }
                        s.skipToken();
                    }

                    // After a parameter list the next type token is read here; without a list the
                    // type read above is used as is, and 26 introduces the command text.
                    if (packetType == 25) {
                        packetType = Controller.toInt(s.nextToken());
                    }
                    
                    if (packetType == 26) {
                        String commands = s.nextToken();
                        mclItem = new CommandBuilder(functionName, global, reenterable, paramNames, commands, mclKey);
                    }
                    if (global) {
                        Controller.getInstance().registerFunction(mclItem);
                    } else {
                        eventHandler.putNamedObject(mclItem);
                    }

                    // Only key, uii and sys keys become event actions for fireAction; later
                    // functions with the same key are still registered but not mapped.
                    boolean isEventAction = mclKey.startsWith("key") || mclKey.startsWith("uii") || mclKey.startsWith("sys");
                    if(isEventAction && layout.actions.get(mclKey) == null) {
                        layout.actions.put(mclKey, mclItem);
                    }
                    continue;
                } 
                
                if (packetType == 12) {
                    String key = s.nextToken();
                    String value = s.nextToken();
                    if(strings == null) strings = new Hashtable();
                    strings.put(key, value);
                    continue;
                }
                if (packetType == 13) {
                    s.skipToken();
                    continue;
                }
                
                if (packetType == 14) {
                    onExitCommands = s.nextToken();
                }
            } 
        } else {
            s.setPosition(i - 1); // i is where the token starts, one past the delimiter
        }
        return onExitCommands;
    }

    /**
     * Reads the element type and skips one token; each widget constructor then consumes its own
     * tokens from the shared scanner. Types 8 and 28 configure the soft keys instead of adding a
     * child, and unknown types consume nothing more. Returns true only for type 32.
     */
    private static boolean parseElement(DelimitedScanner s, String nsPrefix, Layout layout) {
        Widget wgt = null;
        int token = Controller.toInt(s.nextToken());
        s.skipToken();

        if (token == 19) {
            wgt = new Layout(layout, s);
        } else if (token == 2) {
            wgt = new TextLabel(layout, s);
        } else if (token == 1) {
            wgt = new ImageWidget(layout, s);
        } else if (token == 3) {
            wgt = new StyledBox(layout, s);
        } else if (token == 17) {
            wgt = new ProgressBar(layout, s);
        } else if (token == 16) {
            wgt = new AnimatedImageLayout(layout, s); 
        } else if (token == 8) {
            if(layout.skin == null) layout.skin = new SoftKeys();
            layout.skin.parseSoftKey(s);
        } else if(token == 11) {
            wgt = new PatternInputField(layout, s);
        } else if (token == 18) {
            wgt = new TextFieldElement(layout, s);
        } else if (token == 28) {
            if(layout.skin == null) layout.skin = new SoftKeys();
            if(eventHandler != null) eventHandler.handleSoftKeys(s, layout.skin);
        } else if(token == 29) {
            wgt = new ValueElement(layout, s);
        } else if(token == 32) {
            return true;
        } else if (token == 30) {
            wgt = new BoxShape(layout, s);
        }
        
        if (wgt != null) {
            if (nsPrefix != null) {
                // The prefix namespaces names from a loaded layout, so references and deferred
                // properties must use the prefixed name.
                wgt.setName(nsPrefix + wgt.getName());
            }
            layout.addChild(wgt, 0);
        }
        return false;
    }

    /**
     * refStr has the form "<widget>_<property>", split at the first underscore, and both parts go
     * through Controller.resolveValue; without an underscore substring(0, -1) throws. Widget
     * keywords are PARENT, LAST, FOCUS, FOCUSFRAME and main; other names match direct children
     * only. For example "LAST_y" returns the last child's y property. No match gives "".
     */
    private static String resolveReference(String refStr, Layout layout) {
        if (refStr == null) return null;
        String widgetRef = refStr.substring(0, refStr.indexOf('_'));
        String prop = refStr.substring(widgetRef.length() + 1);
        widgetRef = Controller.getInstance().resolveValue(widgetRef);
        prop = Controller.getInstance().resolveValue(prop);
        Widget wgt = null;
        if ("PARENT".equals(widgetRef)) {
            wgt = layout;
        } else if ("LAST".equals(widgetRef)) {
            wgt = (Widget) layout.children.lastElement();
        } else if ("FOCUS".equals(widgetRef)) {
            wgt = eventHandler.getFocusedWidget();
        } else if ("FOCUSFRAME".equals(widgetRef)) {
            // Any exception, such as there being no focused widget, leaves wgt null, so the result
            // is "".
            try {
                synchronized(eventHandler) {
                    Widget focusWgt = eventHandler.getFocusedWidget();
                    wgt = focusWgt.getParent();
                }
            } catch(Exception ignored) {
            }
        } else if(Controller.isSameIgnoreCase(widgetRef, "main") && Controller.isSameIgnoreCase(layout.name, "main")) {
            wgt = layout;
        } else {
            int size = layout.children.size();
            for (int i = 0; i < size && wgt == null; i++) {
                Widget w = (Widget) layout.children.elementAt(i);
                if (w.getName().equals(widgetRef)) wgt = w;
            }
        }
        if (wgt != null) {
            // A property starting with WGT is passed back as "^WGT..." to the target's resolve, so
            // references can chain through several widgets.
            if (prop.startsWith("WGT")) {
                return wgt.resolve("^" + prop);
            } else {
                return wgt.getProperty(prop);
            }
        }
        
        return "";
    }

    public void onEvent(String key) { }

    /**
     * Fires the action on this layout, then recurses depth-first into nested layouts in child
     * order; non-layout children are not notified.
     */
    public void dispatchEvent(String eventType, String param) {
        fireAction(eventType);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Widget wgt = (Widget) children.elementAt(i);
            if (wgt instanceof Layout) {
                Layout l = (Layout) wgt;
                l.dispatchEvent(eventType, param);
            }
        }
        eventType = null;
    }

    /**
     * Looks up the exact key, then a wildcard: "key_fire" falls back to "key_all" and "uii_list_3"
     * to "uii_list_all"; keys ending "_rpt" use their first seven characters plus "_all_rpt", and
     * keys containing "_all" past index 0 get no fallback. The binding is registered with
     * eventHandler, and the enqueued "fun_<name>(<hash>)" passes its hashCode so the function can
     * find it.
     */
    public void fireAction(String mclKey) {
        CommandBuilder mclItem = (CommandBuilder) actions.get(mclKey);
        if (mclItem == null && (mclKey.indexOf("_all") < 1)) {
            String mclAllKey;
            if (mclKey.endsWith("_rpt")) {
                mclAllKey = mclKey.substring(0, 7) + "_all_rpt";
            } else {
                mclAllKey = mclKey.substring(0, mclKey.lastIndexOf('_')) + "_all";
            }
            mclItem = (CommandBuilder) actions.get(mclAllKey);
        }
        if (mclItem == null) return;

        String eventClass = mclKey.substring(0, 3);
        String eventName = mclKey.substring(4);
        DataBinding binding = null;
        // For "uii" and "key" events the binding carries this frame's name and the text after the
        // last underscore as its value.
        if (eventClass.startsWith("uii") || eventClass.startsWith("key")) {
            binding = new DataBinding(8);
            binding.setFrameName(getName());
            int lastUnderscore = mclKey.lastIndexOf('_');
            // For "uii_list_3" the value is "3".
            String value = mclKey.substring(lastUnderscore + 1, mclKey.length());
            binding.setValue(value);
        } else {
            if (eventClass.startsWith("sys")) {
                binding = new DataBinding(1);
            }
        }
        mclItem.setTarget(binding);
        binding.setSource(this);
        eventHandler.addMclList(binding);
        StringBuffer sb = new StringBuffer();
        sb.append("fun_").append(mclItem.getName()).append("(").append(binding.hashCode()).append(")");
        Controller.getInstance().enqueueCommands(sb.toString());
    }

    /**
     * Returns canvas metrics, with centres halved by shift (width 240 gives HCENTER 120), child
     * geometry, or font metrics: "FONT_HEIGHT_3" becomes "HEIGHT_3" after substring(5) and yields
     * the height of font 3. Unknown names give 0.
     */
    private static int resolveInt(String refStr, Layout layout) {
        if (refStr.equals("WIDTH"))
            return Controller.getInstance().getCanvasWidth();
        else if (refStr.equals("HEIGHT"))
            return Controller.getInstance().getCanvasHeight();
        else if (refStr.equals("VCENTER"))
            return Controller.getInstance().getCanvasHeight() >> 1;
        else if (refStr.equals("HCENTER"))
            return Controller.getInstance().getCanvasWidth() >> 1;
        else if (refStr.equals("LAST_BM"))
            return getLastChildBottom(layout);
        else if (refStr.equals("LAST_TM")) 
            return getLastTop(layout);
        else if("LOWEST_TM".equals(refStr))
            return getLowestTop(layout);
        else if (refStr.equals("LOWEST_BM")) 
            return getLowestBottom(layout);
        else if (refStr.startsWith("FONT")) {
            refStr = refStr.substring(5);
            if (refStr.startsWith("HEIGHT"))
                return FontCache.getInstance().getFontHeight(Integer.parseInt(refStr.substring(0+7)));
            if (refStr.startsWith("WIDTH")) 
                return FontCache.getInstance().getGlyphWidth(Integer.parseInt(refStr.substring(0+6)));
        }
        return 0;
    }

    /**
     * Arithmetic is checked on the whole string first. A '^' prefix uses a three-letter tag and an
     * underscore: "^SRN_HCENTER" gives "120" on a 240-wide canvas, APP returns fixed values, and
     * unknown tags return the text without the caret. Strings starting with $, ~, * or { go to the
     * controller; other literals come back unchanged.
     */
    public String resolve(String refStr) {
        if (hasArithmeticOp(refStr)) return evaluateArithmetic(refStr);
        if (refStr.length() < 1) {
            return "";
        } else if (refStr.charAt(0) == '^') {
            String lkRef = refStr.substring(1);
            String refID = lkRef.substring(0, 3);
            if (refID.equals("SRN")) {
                return resolveInt(lkRef.substring(4), this) + "";
            } else if (refID.equals("WGT")) {
                return resolveReference(lkRef.substring(4), this);
            } else if (refID.startsWith("SK")) {
                return skin != null ? skin.lookupSoftKey(lkRef.substring(3)) : "";
            } else if(refID.equals("APP")) {
                String param = lkRef.substring(4);
                if(Controller.isSameIgnoreCase(param, "BANNERHEIGHT")) return "26";
                if(Controller.isSameIgnoreCase(param, "PAGESIZE")) return "5";
                return lkRef;
            }
            return lkRef;
        } else {
            char nextChar = refStr.charAt(0);
            if (nextChar == '$' || nextChar == '~' || nextChar == '*' || nextChar == '^' || nextChar == '{')
                return Controller.getInstance().resolveValue(refStr);
            return refStr;
        }
    }

    /**
     * Only queues the assignment; applyDeferredProperties runs after parsing, and by then a widget
     * with widgetName must exist in the subtree.
     */
    protected void dispatchCommand(String widgetName, String property, String valueExpr) {
        if (deferredProps == null) deferredProps = new Vector();
        String els[] = {widgetName, property, valueExpr};
        deferredProps.addElement(els);
    }

    private boolean hasArithmeticOp(String refStr) {
        return refStr.indexOf("[+]") != -1 || refStr.indexOf("[-]") != -1
            || refStr.indexOf("[*]") != -1 || refStr.indexOf("[/]") != -1
            || refStr.indexOf("[%]") != -1;
    }

    /**
     * Evaluates arithmetic operations.
     *
     * @param instrStr the instructions to execute.
     * @return the computed string.
     */
    public String evaluateArithmetic(String instrStr) {
        // Uses one operator, the last matched in the order +, -, *, /, %, split at its first
        // occurrence; the right side is resolved again, so "2[*]3[+]4" is 2 * (3 + 4) = 14.
        // Division or modulo by zero gives "0", and a non-numeric operand throws
        // NumberFormatException.
        String op = "";
        String a1 = "";
        String a2 = "";
        if (instrStr.indexOf("[+]") > 0) {
            a1 = instrStr.substring(0, instrStr.indexOf("[+]"));
            op = "+";
            a2 = instrStr.substring(a1.length() + 3);
        } else if (instrStr.indexOf("[-]") > 0) {
            a1 = instrStr.substring(0, instrStr.indexOf("[-]"));
            op = "-";
            a2 = instrStr.substring(a1.length() + 3);
        }

        if (instrStr.indexOf("[*]") > 0) {
            a1 = instrStr.substring(0, instrStr.indexOf("[*]"));
            op = "*";
            a2 = instrStr.substring(a1.length() + 3);
        }

        if (instrStr.indexOf("[/]") > 0) {
            a1 = instrStr.substring(0, instrStr.indexOf("[/]"));
            op = "/";
            a2 = instrStr.substring(a1.length() + 3);
        }

        if (instrStr.indexOf("[%]") > 0) {
            a1 = instrStr.substring(0, instrStr.indexOf("[%]"));
            op = "%";
            a2 = instrStr.substring(a1.length() + 3);
        }

        a1 = resolve(a1);
        int a1Int = Integer.parseInt(a1);
        a2 = resolve(a2);
        int a2Int = Integer.parseInt(a2);

        if (op.equals("+")) {
            return (a1Int + a2Int) + "";
        } else if (op.equals("-")) {
            return (a1Int - a2Int) + "";
        } else if (op.equals("*")) {
            return (a1Int * a2Int) + "";
        } else if (op.equals("/")) {
            if (a2Int == 0) return "0";
            return (a1Int / a2Int) + "";
        } else if (op.equals("%")) {
            if (a2Int == 0) return new Integer(0).toString();
            return (new Integer(a1Int % a2Int)).toString();
        }
        return "0";
    }

    public void setDirty(boolean flag) {
        super.setDirty(flag);
        // Children are walked while holding SoftkeyCanvas.lock, the same lock setFocused takes.
        synchronized(SoftkeyCanvas.lock) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                Widget wgt = (Widget) children.elementAt(i);
                wgt.setDirty(flag);
            }
        }
    }

    public void setFocused(boolean flag) {
        super.setFocused(flag);
        synchronized(SoftkeyCanvas.lock) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                Widget wgt = (Widget) children.elementAt(i);
                wgt.setFocused(flag);
            }
        }
    }

    /**
     * Every caller gets the same emptied instance, so two traversals cannot run at the same time.
     */
    public static Vector getScratchList() {
        if (scratchList == null) scratchList = new Vector();
        if (!scratchList.isEmpty()) scratchList.removeAllElements();
        return scratchList;
    }

    /**
     * Pre-order depth-first: a layout is added before its descendants, and hidden or unfocusable
     * layouts are still descended into. The caller must empty scratchList first.
     */
    public static void collectFocusable(Layout l) {
        for (int i = 0; i < l.children.size(); i++) {
            Widget wgt = (Widget) l.children.elementAt(i);
            if (wgt instanceof Layout) {
                if (wgt.isFocusable() && wgt.isVisible()) scratchList.addElement(wgt);
                collectFocusable((Layout) wgt);
            } else if (wgt.isFocusable() && wgt.isVisible()) {
                scratchList.addElement(wgt);
            }
        }
        l = null;
    }

    /**
     * Returns null when the subtree has nothing focusable and visible.
     */
    public Widget getFirstFocusable() {
        Vector focusables = getScratchList();
        focusables.removeAllElements();
        collectFocusable(this);
        if (focusables.size() == 0) return null;
        return (Widget) focusables.firstElement();
    }

    /**
     * Direction 0 moves forward, any other value backward. A current widget not found is returned
     * unchanged, and without wrap hitting an end returns current. ValueElements are passed over,
     * each enqueueing "uii_meta_<val>": from A in [A, V, B], forward returns B after V's command.
     */
    public Widget getNextFocusable(Widget current, boolean wrap, int direction) {
        Vector focusables = getScratchList();
        collectFocusable(this);
        int pos = focusables.indexOf(current);
        if (pos == -1) return current;
        Widget wgt = current;
        int implicitAction = 0;
        int sz = focusables.size();
        for (;;) {
            if (direction == 0) {
                pos++;
                if (pos == sz) {
                    if (!wrap) return current;
                    pos = 0;
                }
            } else {
                pos--;
                if (pos == -1) {
                    if (!wrap) return current;
                    pos = sz - 1;
                }
            }
            wgt = (Widget) focusables.elementAt(pos);
            // With wrap, a full cycle back to the start returns current, so an all-ValueElement
            // list cannot loop forever.
            if (wrap && (current == wgt)) return current;
            if(wgt instanceof ValueElement) {
                StringBuffer command = new StringBuffer();
                command.append("uii_meta_");
                command.append(wgt.getAttribute("val"));
                Controller.getInstance().enqueueCommands(command.toString());
                implicitAction = 1;
            } else {
                implicitAction = 0;
            }
            if(implicitAction == 0) break;
        }
        return wgt;
    }

    /**
     * The inner rectangle (innerX, innerY, innerWidth, innerHeight) is inset by border according to bits in the
     * vertical alignment value. With border 2, height 50 and both 0x4000 and 0x20000 set, innerY
     * becomes y + 2 and innerHeight becomes 46. A value of zero or less leaves the copied bounds
     * untouched.
     */
    private void applyAlignment() {
        int align = getVAlign();
        if (align <= 0) return;
        if ((align & 0x4000) == 0x4000) {
            innerY = y + border;
            innerHeight = height - border;
        } 
        
        if ((align & 0x20000) == 0x20000) {
            innerY = ((align & 0x4000) == 0x4000) 
                ? y + border : y;
            innerHeight = ((align & 0x4000) == 0x4000) 
                ? height - (2 * border) : height - border;
        }
        
        // The horizontal bits mirror the vertical ones: width 100, border 3 and only 0x10000 set
        // keep innerX at x and give innerWidth 97.
        if ((align & 0x8000) == 0x8000) {
            innerX = x + border;
            innerWidth = width - border;
        }
        
        if ((align & 0x10000) == 0x10000) {
            innerX = ((align & 0x8000) == 0x8000) 
                ? x + border : x;
            innerWidth = ((align & 0x8000) == 0x8000)
                ? width - (2 * border) : width - border;
        }
        
    }
    

    /**
     * Draws border, fill and image in that order and restores the caller's colour. An external
     * focus colour replaces border and fill with a fixed gradient inset one pixel; plain focus
     * calls clearArea first. A negative arcWidth is stored back as 0.
     */
    private void paintBackground(Graphics g) {
        int color = g.getColor();
        if (arcWidth < 0) arcWidth = 0;
        boolean focusColorEx = isFocused() && focusColorIsExt;
        if(focusColorEx) {
                StyledBox.drawBorder(g, x + 1, y+1, 
                    width-2, height-2, 1024, 
                    245760, 1, 
                    arcWidth, 0xe48105, 0xe48105);
                StyledBox.fillGradientRect(g, x+1, y+1, 
                    width-2, height-2, 0xffdb8f, 0xfbaf45, arcWidth, 1);
        } else if(isFocused()) {
            super.clearArea(g);
        }
        
        if(border > 0 & !focusColorEx) {
                StyledBox.drawBorder(g, innerX, innerY, innerWidth, innerHeight, 
                    getHAlign() ,getVAlign(), border, 
                    arcWidth, borderColor1, borderColor2);
        }
        
        if ((backgroundColor != 0xFFFFFFFF) & (!focusColorEx)) {
            g.setColor(backgroundColor);
            g.fillRoundRect(innerX, innerY, innerWidth, innerHeight, arcWidth, arcWidth);
        }
        
        if (bgImage != null) {
            if(bgImageFlag == 1) {
                g.drawImage(bgImage, innerX, innerY, Graphics.TOP | Graphics.LEFT);
            } else if(bgImageFlag == 2) {
                g.drawImage(bgImage, innerX, innerY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(bgImage, innerX, innerY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color);
    }
    
    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int color = g.getColor();
        int s = 1;
        // Each frame moves a third of the remaining distance, truncated by the int compound
        // assignment: target 90 from 0 gives 60, 80, 86, 88, 89. At 89 only 1 remains, which is
        // not more than s, so it snaps to 90 and no further repaint is enqueued.
        int diff = scrollTarget[1] - scrollPos[1];
        scrollPos[1] += (diff / 1.5);
        scrollPos[3] += (diff / 1.5);
        if ((diff != 0) && ((diff > 0)? (scrollTarget[1] - scrollPos[1]) > s: (scrollPos[1] - scrollTarget[1]) > s)) {
            Controller.getInstance().enqueueCommands("sys_repaint");
        } else {
            scrollPos[1] = scrollTarget[1];
        }
        
        // Intersects the caller's clip with this layout's bounds; setClip at the end restores the
        // original.
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        paintBackground(g);
        
        // Children are drawn in the layout's inner coordinates (innerX, innerY) shifted by the scroll
        // offset. Every translate here is undone in reverse order, so the caller's origin is
        // restored.
        g.translate(-scrollPos[0], -scrollPos[1]);
        for (int i = 0; i < children.size(); i++) {
            Widget wgt = (Widget) children.elementAt(i);
            if(wgt.isVisible()) {
                g.translate(innerX, innerY);
                    // isOnScreen skips children outside the visible area.
                    if(wgt.isOnScreen(g)) wgt.paint(g);
                if (wgt instanceof Layout) {
                    // Nested layouts raise the shared flags to their largest numeric value.
                    int sf = ((Layout) wgt).computeScrollFlags();
                    if(sf > scrollFlags) scrollFlags = sf;
                }
                g.translate(-innerX, -innerY);
            }
        }
        g.translate(scrollPos[0], scrollPos[1]);
        // This layout's own flags are used only when no nested layout has raised the shared value.
        if(scrollFlags == 0) scrollFlags = computeScrollFlags();
        paintSkin(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color);
    }

    /**
     * Releases children recursively and clears the action map; the children stay in the vector.
     */
    public void releaseResources() {
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Widget wgt = (Widget) children.elementAt(i);
            wgt.releaseResources();
        }
        if(actions != null) actions.clear();
    }

    /**
     * Depth-first: each child's name is checked before its subtree, and the first match in child
     * order wins. This layout's own name is not checked.
     */
    public static Widget findById(String id, Layout parent) {
        int count = parent.children.size();
        for (int i = 0; i < count; i++) {
            Widget child = (Widget) parent.children.elementAt(i);
            if (id.equals(child.getName())) return child;
            if (child instanceof Layout) {
                Widget w = findById(id, (Layout) child);
                if (w != null) return w;
            }
        }
        parent = null;
        return null;
    }

    /**
     * Also matches this layout itself; non-layout widgets with the id are ignored, though their
     * subtrees are not.
     */
    public static Layout findLayout(String id, Layout parent) {
        if (id.equals(parent.getName())) return parent;
        int count = parent.children.size();
        for (int i = 0; i < count; i++) {
            Widget child = (Widget) parent.children.elementAt(i);
            if (id.equals(child.getName()) && child instanceof Layout) {
                return (Layout) child;
            }
            if (child instanceof Layout) {
                Layout w = findLayout(id, (Layout) child);
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * A direct child layout named name always matches. Otherwise opts bit 1 requires the layout id
     * and bit 2 the name, and the XOR is zero only when every requested bit matched; with opts 3
     * both are needed, and with opts 0 the first child layout matches.
     */
    public static Layout findLayoutMatching(int opts, String name, int layoutId, Layout parent) {
        int count = parent.children.size();
        for (int i = 0; i < count; i++) {
            Widget child = (Widget) parent.children.elementAt(i);
            if (name.equals(child.getName()) && child instanceof Layout) {
                return (Layout) child;
            }
            if (child instanceof Layout) {
                Layout l = (Layout) child;
                String lname = l.getName();
                int matched = 0;
                if ((opts & 1) == 1) matched |= ((l.getLayoutId() == layoutId) ? 1 : 0);
                if ((opts & 2) == 2) matched |= ((lname != null) && (name.equals(lname)) ? 2 : 0);
                // every requested criterion must match
                if ((opts ^ matched) == 0) {
                    return (Layout) child;
                }
                Layout m = findLayoutMatching(opts, name, layoutId, (Layout) child);
                if (m != null) return m;
            }
        }
        return null;
    }

    public SoftKeys getSkin() {
        return skin;
    }

    /**
     * Uses the last child in vector order, which need not be the lowest one; 0 when empty.
     */
    private static int getLastChildBottom(Layout node) {
        if(node.children.size() < 1) return 0;
        Widget w = (Widget) node.children.lastElement();
        return w.getY() + w.getHeight();
    }

    /**
     * The largest child top, starting from 0, so negative tops or no children give 0.
     */
    private static int getLowestTop(Layout node) {
        int lowest = 0;
        int top;
        int count = node.children.size();
        for(int i=0;i<count;i++) {
            Widget w = (Widget) node.children.elementAt(i);
            top = w.getY();
            if(top > lowest) {
                lowest = top;
            }
        }
        return lowest;
    }
    private static int getLastTop(Layout node) {
        if(node.children.size() < 1) return 0;
        Widget w = (Widget) node.children.lastElement();
        return w.getY();
    }
    
    /**
     * The largest child bottom (y + height), 0 when empty; getHeight and computeScrollFlags use it
     * for content extent.
     */
    public static int getLowestBottom(Layout node) {
        int lowest = 0;
        int bottom;
        for(int i=0;i<node.children.size();i++) {
            Widget w = (Widget) node.children.elementAt(i);
            bottom = w.getY() + w.getHeight();
            if(bottom > lowest) {
                lowest = bottom;
            }
        }
        return lowest;
    }

    /**
     * Each queued name is found anywhere in the subtree and its value resolved in this layout's
     * context; a name that is not found makes findById return null, and the setProperty call then
     * throws. The list is dropped afterwards, so later dispatchCommand calls start a new one.
     */
    private void applyDeferredProperties() {
        if(deferredProps != null) {
            for(int i=0;i<deferredProps.size();i++) {
                String[] cmdParts = (String[]) deferredProps.elementAt(i);
                String widgetName = cmdParts[0];
                String property = cmdParts[1];
                String val = cmdParts[2];
                Widget wgt = findById(widgetName, this);
                wgt.setProperty(property, resolve(val));
            }
            deferredProps.removeAllElements();
            deferredProps = null;
        }
    }

    /**
     * Height -1 means sized to content: children with bottoms 40 and 120 give 120.
     */
    public int getHeight() {
        return (height == -1) ? getLowestBottom(this) : height;
    }
    
    /**
     * Adds only the immediate parent's y: a parent at 100 and a widget at 40 give 140, and deeper
     * ancestors are not included. Unknown names give -1.
     */
    public int getOffsetByName(String name) {
        Widget target = findById(name, this);
        if(target == null) return -1;
        int parentOffset = 0;
        Widget parent = target.getParent();
        if(parent != null) {
            parentOffset = parent.getY();
        }
        return parentOffset + target.getY();
    }
    
    /**
     * Same offset rule as getOffsetByName for a widget already in hand; null gives -1.
     */
    public int getChildOffset(Widget child) {
        if(child == null) return -1;
        int parentOffset = 0;
        Widget parent = child.getParent();
        if(parent != null) {
            parentOffset = parent.getY();
        }
        return parentOffset + child.getY();
    
    }

    /**
     * Width -1 means the full canvas width.
     */
    public int getWidth() {
        return (width == -1) ? Controller.getInstance().getCanvasWidth() : width;
    }

    public int getLayoutId() {
        return layoutId;
    }

}
