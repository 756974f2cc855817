/*
 * An input field whose entry is split into fixed-width parts described by a pattern such as 3|4-A,
 * drawn as one bordered box per part with optional dashes between them. Characters arrive through
 * addValue and deleteValue events: numeric parts take the resolved value directly, while a part
 * typed A is edited whole in a native TextBox whose OK result is checked and joined to the text
 * before that part. While that box is shown the editing flag stops painting until resetEditor
 * clears it. onAttached blinks the cursor by elapsed time.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.FontCache;
import com.lorvomex.client.util.DelimitedScanner;
import com.lorvomex.client.view.SoftkeyCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PatternInputField extends Widget implements CommandListener {
    /**
     * Total characters the pattern allows, the sum of all part counts, recomputed by setPattern.
     */
    int               maxLength;
    /**
     * Characters entered so far across all parts as one string; paint slices it per part.
     */
    String            text       = "";
    /**
     * Text before the part being edited in the TextBox; commitText puts it in front of the box
     * result.
     */
    String            baseValue  = "";
    String            suffix     = "";
    int               charWidth;
    private int       defaultGap = 2;
    /**
     * Raw part strings from the pattern, each a count optionally followed by a dash and a type.
     */
    private Vector    patternParts;
    protected int     fillColor;
    protected int     gradientColor;
    protected int     font;
    protected int     textColor;
    protected int     borderColor;
    private boolean   useGradient;
    /**
     * 1-based slot of the next character, set to the text length plus one before its part is
     * looked up.
     */
    private int       cursorPosition;
    private boolean   cursorHidden;
    private boolean   held;
    /**
     * Set only when onAttached hides the cursor, so both the show and the next hide are timed from
     * the last hide.
     */
    private long      lastKeyTime;
    /**
     * True while the TextBox is on screen; paint does nothing meanwhile.
     */
    private boolean   editing;
    private TextBox   textBox;
    private Alert     alert;
    private Command   okCommand;
    private Command   backCommand;
    private boolean   showDash;
    private String[]  attributeNames = new String[]{"width", "height", "pattern", "value", "dash"};

    public PatternInputField(Widget parent, DelimitedScanner scanner) {
        super(parent, scanner);
        setAttributes(attributeNames, scanner);
        initDefaults();

        // A missing or non-positive height becomes the font height plus 3.
        if (height <= 0) {
            setAttr("height", Integer.toString(TextLabel.getFontHeight(font) + 3));
        }

        charWidth = TextLabel.measureChar(0, '0') + 2;

        // A missing width reserves, per allowed character, one digit cell with padding plus one
        // dash width. Example: maxLength 7, a 6-pixel digit and a 4-pixel dash give (8 + 4) * 7 =
        // 84.
        if (width <= 0) {
            width = (charWidth + TextLabel.measureChar(font, '-')) * maxLength;
        }
    }

    /**
     * Splits the pattern at | and adds each part's leading count into maxLength; the count ends at
     * the first dash only when that dash is not the first character. Example: 3|4-A stores 3 and
     * 4-A and sets maxLength to 7.
     */
    public void setPattern(String pattern) {
        DelimitedScanner tok = new DelimitedScanner(pattern.getBytes(), '|');
        maxLength = 0;

        if (tok != null) {
            patternParts = new Vector();

            while (tok.hasMore()) {
                String part  = tok.nextToken();
                int    count = 0;

                if (part.indexOf('-') > 0) {
                    count = Controller.toInt(part.substring(0, part.indexOf('-')));
                } else {
                    count = Controller.toInt(part);
                }

                maxLength += count;
                patternParts.addElement(part);
            }
        }

        tok = null;
    }

    /**
     * Finds the part holding the 1-based position and returns {part width, part type, characters
     * already typed in that part}. Example: with parts "3|4-A", text "12345" and position 6, the range
     * (3,7] matches and {"4","A","45"} is returned. With no match it returns {"0","0",""}.
     */
    private String[] findPart(int position) {
        if (patternParts != null) {
            int    len      = patternParts.size();
            int    start    = 0;
            int    end      = 0;
            String baseText = "";

            for (int p = 0; p < len; p++) {
                DelimitedScanner tok = new DelimitedScanner((String) patternParts.elementAt(p), '-');
                int              count = Controller.toInt(tok.nextToken());
                String           type  = tok.nextToken();

                // An empty type token becomes type 0, which is not A, so the part counts as
                // numeric.
                if ("".equals(type)) {
                    type = "0";
                }

                // Parts with a count of zero or less take no positions and are skipped.
                if (count > 0) {
                    start = end;
                    end   += count;

                    // The range excludes start and includes end because position is 1-based.
                    if ((position > start) && (position <= end)) {
                        if (position > 0) {
                            baseText = text.substring(start, position - 1);
                        }

                        return new String[]{Integer.toString(count), type, baseText};
                    }
                }
            }

            baseText = null;
        }

        return new String[]{"0", "0", ""};
    }

    /**
     * Draws only when dirty and not editing, clipped to the widget, and restores the caller's clip
     * and color afterwards.
     */
    public void paint(Graphics g) {
        if (editing) {
            return;
        }

        if (!isDirty()) {
            return;
        }

        int        clipX      = g.getClipX();
        int        clipY      = g.getClipY();
        int        clipWidth  = g.getClipWidth();
        int        clipHeight = g.getClipHeight();
        int        color      = g.getColor();

        g.setClip(x, y, width, height);

        int    dashWidth = TextLabel.measureChar(font, '-');
        String dash      = String.valueOf('-');

        g.setColor(color);

        if (patternParts != null) {
            int     len       = patternParts.size();
            int     start     = 0;
            int     end       = 0;
            int     partWidth = 0;
            int     curX      = x;
            boolean emptied   = false;
            String  showText  = null;

            for (int p = 0; p < len; p++) {
                DelimitedScanner tok = new DelimitedScanner((String) patternParts.elementAt(p), '-');
                int              count        = Controller.toInt(tok.nextToken());
                boolean          alphanumeric = "A".equals(tok.nextToken());

                if (count > 0) {
                    start = end;
                    end   += count;

                    // Clamping end to the typed length gives a part beyond the typed text an empty
                    // slice and a partly typed part only its typed characters.
                    if (end > text.length()) {
                        end = text.length();
                    }

                    showText = null;

                    // With nothing typed at all, end stays 0 and showText stays null.
                    if (end > 0) {
                        showText = text.substring(start, end);
                    }

                    boolean empty = false;

                    // The emptied latch marks only the first part that is not full as empty, so
                    // the cursor is drawn there alone. Example: parts 3|4 with text 12 give the
                    // first part 12 marked empty and the second an empty slice left unmarked.
                    if (!emptied) {
                        empty   = ((showText == null) || (showText.length() < count));
                        emptied = empty;
                    }

                    partWidth = drawPart(g, curX, y, height, count, showText, empty, alphanumeric);
                    // Each box is followed by one dash width of gap; with dashes on, every part
                    // but the last also gets a dash and a second gap.
                    curX      += partWidth + dashWidth;

                    if ((p < (len - 1)) && showDash) {
                        TextLabel.drawText(dash, curX, y, font, textColor, 0, g);
                        curX += (dashWidth * 2);
                    }
                }
            }

            showText = null;
        }

        g.setColor(color);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one part's box and returns its outer width so the caller can advance. The width covers
     * count characters plus one character of padding on each side. Example: count 4 with 6-pixel
     * characters gives 36.
     */
    private int drawPart(Graphics g, int x, int y, int h, int count, String text, boolean empty, boolean alphanumeric) {
        int clipX      = g.getClipX();
        int clipY      = g.getClipY();
        int clipWidth  = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int color      = g.getColor();
        int textOffset = 0;
        int charWidth  = TextLabel.measureChar(font, alphanumeric ? 'M' : '0');

        int boxWidth   = (count * charWidth) + (charWidth * 2);

        g.setClip(x, y, boxWidth + 1, h + 1);

        // A focused field gets a blue border, otherwise borderColor.
        if (isFocused()) {
            g.setColor(0xff);
        } else {
            g.setColor(borderColor);
        }

        g.drawRect(x, y, boxWidth, h);

        x += 1;
        y += 1;

        int textX = x;
        int textY = y;

        // vertically center the text inside the box
        int align = (h >> 1) - (TextLabel.getFontHeight(font) >> 1);

        textY      += align;
        textX      += charWidth; //leave some space between each part
        textOffset += 0;

        // Fill and text are clipped inside the border, one pixel in from each side.
        g.setClip(x, y, boxWidth - 2, h - 2);

        if (fillColor > -1) {
            if (useGradient) {
                g.setColor(fillColor);
                int sR = g.getRedComponent();
                int sG = g.getGreenComponent();
                int sB = g.getBlueComponent();

                g.setColor(gradientColor);

                int dR = g.getRedComponent();
                int dG = g.getGreenComponent();
                int dB = g.getBlueComponent();

                // Each step shifts the rectangle one pixel down and right and blends from
                // fillColor toward gradientColor. Example: red going from 226 to 255 over boxWidth 36 is
                // 240 at i 18.
                for (int i = 0; i < boxWidth; i++) {
                    g.setColor(sR + (int) ((dR - sR) * i * 1d / boxWidth), sG + (int) ((dG - sG) * i * 1d / boxWidth),
                               sB + (int) ((dB - sB) * i * 1d / boxWidth));
                    g.fillRect(x, y, boxWidth, h);
                    x++;
                    y++;
                }
            } else {
                g.setColor(fillColor);
                g.fillRect(x, y, boxWidth, h);
            }
        }

        // lastX ends just after the drawn text, where the cursor bar goes.
        int lastX     = textX;

        if (text != null) {
            TextLabel.drawText(text, textX, textY, font, textColor, textOffset, g);
            lastX     += TextLabel.measureText(font, text);
        }

        // The one-pixel cursor bar appears only in the part marked empty, while focused and while
        // onAttached has not hidden it.
        if (empty & isFocused() && !cursorHidden) {
            g.setColor(0);
            g.fillRect(lastX, textY, 1, h);
        }

        g.setColor(color);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return boxWidth;
    }

    /**
     * Sets the fixed look: a gradient fill toward white, black text and border, and the shared
     * FontCache font for size 11 plain.
     */
    private void initDefaults() {
        useGradient   = true;
        fillColor     = 0xe2e2e5;
        gradientColor = 0xffffff;
        font          = FontCache.getInstance().getFontId(11, "plain");
        textColor     = 0x0;
        borderColor   = 0x0;
    }

    /**
     * Blinks the cursor by elapsed time: more than 2000 ms after the last hide the cursor is
     * hidden and the time recorded; once held and past 500 ms it is shown again and the field
     * marked dirty. Calls within 500 ms change nothing. Example: hidden at 0, shown at the first
     * call after 500, hidden again at the first call after 2000. Each change clears the canvas's
     * pressed key and requests a repaint.
     */
    public void onAttached() {
        long now = System.currentTimeMillis();

        if ((now - lastKeyTime) > 500) {
            if (!held && ((now - lastKeyTime) > 2000)) {
                held          = true;
                cursorHidden  = true;
                lastKeyTime   = now;

                Controller ctrl = Controller.getInstance();

                ctrl.getCanvas().clearPressedKey();
                ctrl.addRepaintFlags(14);
            } else if (held) {
                held         = false;
                cursorHidden = false;
                setDirty(true);

                Controller ctrl = Controller.getInstance();

                ctrl.getCanvas().clearPressedKey();
                ctrl.addRepaintFlags(14);
            }
        }
    }

    /**
     * Stops any animation the screen manager runs for widget, and does nothing when no screen
     * manager is set.
     */
    public void cancelAnimation(Widget widget) {
        ScreenManager manager = Controller.getInstance().getScreen();

        if (manager != null) {
            manager.cancelAnimation(widget);
        }
    }

    /**
     * Events are ignored once releaseResources has nulled text. The work holds SoftkeyCanvas.lock,
     * so text changes do not overlap other code holding that lock.
     */
    public void onEvent(String eventId) {
        if (text == null) {
            return;
        }

        synchronized (SoftkeyCanvas.lock) {
            int strLength = text.length();

            if (eventId.startsWith("addValue")) {
                // addValue does nothing once the field is full or when no argument is given.
                if (strLength < maxLength) {
                    String  arg = Controller.extractArgs(eventId);
                    boolean hasArg = !"".equals(arg);

                    if (hasArg) {
                        String value    = Controller.getInstance().resolveValue(arg);

                        // The next slot selects the part. Example: parts 3|4-A with text 12345
                        // give slot 6 and part {4, A, 45}, so baseValue becomes 123 and the box
                        // opens with 45 and a limit of 4.
                        cursorPosition = text.length() + 1;

                        String[] result = findPart(cursorPosition);

                        // For an A part the resolved value is not appended; the whole part is
                        // re-entered in the TextBox instead.
                        if ("A".equals(result[1])) {
                            baseValue = text;

                            if (result[2].length() > 0) {
                                baseValue = text.substring(0, strLength - result[2].length());
                            }

                            showTextBox(result[2], Controller.toInt(result[0]), result[1]);
                        } else {
                            text = text + value;
                            setDirty(true);
                        }
                    }
                }
            } else if (eventId.startsWith("deleteValue")) {
                // deleteValue drops the resolved count of characters from the end. Example: text
                // 12345 with count 1 becomes 1234.
                String arg    = Controller.extractArgs(eventId);
                int    offset = Controller.toInt(Controller.getInstance().resolveValue(arg));

                if (text.length() > 0) {
                    text = text.substring(0, text.length() - offset);
                    setDirty(true);
                }
            }

            // Any change reaches the screen by clearing the pressed key and requesting a repaint.
            if (isDirty()) {
                Controller ctrl = Controller.getInstance();

                ctrl.getCanvas().clearPressedKey();
                ctrl.addRepaintFlags(14);
            }
        }
    }

    /**
     * Drops the dialog objects, pattern and text and stops this widget's animation; with text
     * null, onEvent returns at once afterwards.
     */
    public void releaseResources() {
        baseValue    = null;
        textBox      = null;
        okCommand    = null;
        backCommand  = null;
        alert        = null;
        patternParts = null;
        text         = null;

        cancelAnimation(this);
    }

    /**
     * value is cut to maxLength, so it keeps nothing while no pattern has set maxLength; pattern
     * rebuilds the parts; dash above 0 turns separators on but, like an unknown attribute, returns
     * false.
     */
    public boolean setAttribute(String attr, String value) {
        if ("value".equals(attr)) {
            if (this.text == null) {
                this.text = "";
            }

            this.text = value;

            if (this.text.length() > maxLength) {
                this.text = this.text.substring(0, maxLength);
            }

            return true;
        }

        if ("pattern".equals(attr)) {
            setPattern(value);

            return true;
        }

        if ("dash".equals(attr)) {
            if (Controller.toInt(value) > 0) {
                showDash = true;
            } else {
                showDash = false;
            }
        }

        return false;
    }

    /**
     * Gives the typed length for size, the pattern total for max and the raw text for value; other
     * keys give null.
     */
    public String getAttribute(String key) {
        if ("size".equals(key)) {
            return Integer.toString(text.length());
        }

        if ("max".equals(key)) {
            return Integer.toString(maxLength);
        }

        if ("value".equals(key)) {
            return text;
        }

        return null;
    }

    /**
     * Joins the text before the edited part with the box content, replacing whatever that part
     * held.
     */
    private void commitText(String value) {
        text = baseValue + value;
    }

    /**
     * Discards the editor objects, returns to full screen and clears editing so paint resumes.
     */
    private void resetEditor(Controller ctrl) {
        textBox     = null;
        okCommand   = null;
        backCommand = null;
        alert       = null;

        ctrl.enterFullScreen();
        editing = false;
    }

    /**
     * Opens a native TextBox prefilled with the part's typed characters and limited to the part
     * width, numeric unless the type is A, and stops painting while it is shown.
     */
    private void showTextBox(String value, int size, String type) {
        textBox = new TextBox("Enter Text :", value, size, "A".equals(type) ? TextField.ANY : TextField.NUMERIC);
        Controller ctrl = Controller.getInstance();

        okCommand = new Command("Ok", Command.OK, 1);
        textBox.addCommand(okCommand);
        backCommand = new Command("Back", Command.BACK, 2);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);

        ctrl.showDisplayable(textBox);
        editing = true;
    }

    /**
     * The alert reuses okCommand and this listener, so dismissing it comes back to commandAction,
     * which shows the TextBox again.
     */
    private void showError(String message) {
        alert = new Alert("Error", message, null, AlertType.ERROR);
        alert.addCommand(okCommand);
        alert.setCommandListener(this);
        Controller.getInstance().showDisplayable(alert);
    }

    /**
     * Focus enables the canvas softkeys and schedules a LayoutTask for this field after 10 ms;
     * losing focus disables them and cancels the animation.
     */
    public void setFocused(boolean focused) {
        super.setFocused(focused);

        if (focused) {
            Controller.getInstance().getCanvas().softkeysEnabled = true;
            LayoutTask.add(new LayoutTask(this, 10L));
        } else {
            Controller.getInstance().getCanvas().softkeysEnabled = false;
            cancelAnimation(this);
        }
    }

    /**
     * OK first rejects a semicolon, slash, backslash, dash or space, then requires the full
     * maximum size; either failure shows an alert and keeps the box. Only then is the text
     * committed and the editor closed. Back closes it without changing text.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (displayable == textBox) {
            Controller ctrl = Controller.getInstance();

            if (cmd == okCommand) {
                String txt  = textBox.getString();
                boolean hasText = (txt != null) && (txt.length() > 0);

                if (hasText) {
                    char[] chars = txt.toCharArray();

                    for (int p = 0; p < chars.length; p++) {
                        if (";/\\- ".indexOf(chars[p]) > -1) {
                            showError("Invalid Charaters !.Do enter -';','/','\\','-' and space ");

                            return;
                        }
                    }
                }

                // An empty or short entry fails here, since a TextBox keeps its input within its
                // maximum size.
                if (((txt == null) || (txt.length() < textBox.getMaxSize()))) {
                    StringBuffer buffer    = new StringBuffer();
                    // The message is split at @ and #, and the box's maximum and current sizes are
                    // put in those places. Example: a 4-character part with 2 typed asks for 4
                    // characters and reports 2.
                    String       errorMesg = "Oops! Please enter @ characters. (You entered # characters.)";
                    DelimitedScanner tok2  = new DelimitedScanner(errorMesg.getBytes(), '@');

                    buffer.append(tok2.nextToken()).append(textBox.getMaxSize()).append(" ");
                    tok2 = new DelimitedScanner(tok2.nextToken().getBytes(), '#');
                    buffer.append(tok2.nextToken()).append(textBox.size()).append(" ").append(tok2.nextToken());
                    showError(buffer.toString());

                    return;
                }

                commitText(txt);
                resetEditor(ctrl);
            } else if (cmd == backCommand) {
                resetEditor(ctrl);
            }
        } else if (displayable == alert) {
            Controller.getInstance().showDisplayable(textBox);
        }
    }
}
