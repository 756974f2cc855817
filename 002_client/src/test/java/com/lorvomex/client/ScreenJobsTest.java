package com.lorvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvomex.client.layout.Layout;
import com.lorvomex.client.layout.SoftKeys;
import com.lorvomex.client.layout.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The screen jobs: uii_/doc commands, pag_ events and the widgets, on test page 300. */
public class ScreenJobsTest extends JobsHarness {

    @BeforeClass
    public static void up() throws Exception {
        startWithPages();
    }

    @Before
    public void page300() {
        call("nav_goto(300)");
        assertEquals("yes", value("~BUILT"));
    }

    @Test
    public void softKeysProgressPopupsTimers() throws Exception {
        key(-6);
        assertEquals("def", value("~SK"));
        key(-7);
        assertEquals("can", value("~SK"));
        call("doc.setSoftKey(default,Run,mem_set(~SK\\,run))");
        assertEquals("Run", screen().getProgressIndicator().getDefaultText());
        key(-6);
        assertEquals("run", value("~SK"));
        // null text keeps the key's text, which stays enabled
        SoftKeys keys = screen().getProgressIndicator();
        keys.setSoftKey("default", null, "mem_set(~SK,kept)");
        keys.setSoftKey("cancel", null, null);
        assertEquals("Run", keys.getDefaultText());
        assertTrue(keys.isCancelEnabled());
        key(-6);
        assertEquals("kept", value("~SK"));

        // soft-key progress: shown, updated, fed by msg_prg, cancelled with the right key
        SoftKeys sk = screen().getProgressIndicator();
        call("doc.showSKProgress()#doc.updateSKProgress(current,4)");
        assertTrue(sk.isActive());
        assertEquals(4, sk.progressCurrent);
        call("msg_prg(3,6)");
        assertEquals(75, sk.progressCurrent);
        assertEquals(100, sk.progressMax);
        key(-7);
        assertEquals("cancel", value("~PC"));
        assertFalse(sk.isActive());
        call("doc.showSKProgress()#doc.hideSKProgress()");
        assertFalse(sk.isActive());

        // a popup takes the soft keys; closing it brings back the page, which gets uii_display
        call("doc.addPopup(301,,true)");
        assertNotNull(widget("pop"));
        assertEquals("Close", screen().getProgressIndicator().getDefaultText());
        String shown = value("~SHOWN");
        key(-6);
        assertNull(widget("pop"));
        assertEquals(Controller.toInt(shown) + 1, Controller.toInt(value("~SHOWN")));
        call("doc.popMenu(301,,default,true)");
        assertEquals(2, screen().currentFrame().getX());
        call("doc.addPopup(301,,true)");
        assertEquals(3, ((java.util.Vector) field(screen(), "frames")).size());
        call("doc.removeAllPopups()");
        assertNull(widget("pop"));
        assertEquals("Run", screen().getProgressIndicator().getDefaultText());

        call("doc.startTimer(t1,mem_set(~TICK\\,~TICK[+]1),50)");
        Thread.sleep(400);
        call("doc.stopTimer(t1)");
        int ticks = Controller.toInt(value("~TICK"));
        assertTrue("ticks " + ticks, ticks >= 3);
        Thread.sleep(200);
        assertEquals(ticks, Controller.toInt(value("~TICK")));

        // the soft keys of a nested frame, picked by its name
        call("doc.setSoftKeyByLayout(2,sub,0)");
        key(-6);
        assertEquals("sub", value("~SK"));
        call("doc.setSoftKeyByLayout(2,sub2,0)");
        key(-6);
        assertEquals("sub2", value("~SK"));
    }

    @Test
    public void frameCommands() throws Exception {
        // focus moves with the keys along the focusable widgets
        assertTrue(widget("lbl").isFocused());
        key(downKey());
        assertTrue(widget("pin").isFocused());
        assertFalse(widget("lbl").isFocused());
        call("doc.focusPrevious()");
        assertTrue(widget("lbl").isFocused());
        call("doc.focus(tf)#doc.unfocus(tf)");
        assertFalse(widget("tf").isFocused());
        call("doc.getWidget(in1).focus()");
        assertTrue(widget("in1").isFocused());
        call("doc.getWidget(in1).unfocus()");
        assertFalse(widget("in1").isFocused());
        // a focused widget made unfocusable loses the focus
        call("doc.focus(lbl)#doc.getWidget(lbl).setProperty(focusable,false)");
        assertFalse(widget("lbl").isFocused());

        // scrolling inside the nested frame
        Layout sub = (Layout) widget("sub");
        call("doc.getFrame(sub).scrollBy(1,16,40)");
        assertEquals(40, ((int[]) field(sub, "scrollTarget"))[1]);
        call("doc.getFrame(sub).scrollBy(1,8,40)#doc.scrollTo(in2,5)");
        assertEquals(0, ((int[]) field(sub, "scrollTarget"))[1]);
        assertEquals(155 + 40 - 5, ((int[]) field(screen().currentFrame(), "scrollTarget"))[1]);

        call("doc.animate(box,60,20,80,10,10)");
        waitFor("the box to move", () -> widget("box").getX() == 60 && widget("box").getY() == 80);

        call("doc.getWidget(lbl).setProperty(val,Changed)#doc.getWidget(bar).update(40,100)#doc.setProperty(backgroundcolor,00ff00)");
        assertEquals("Changed", text("lbl"));
        assertEquals(new Integer(40), field(widget("bar"), "value"));
        assertEquals("ff00", screen().currentFrame().getAttribute("backgroundcolor"));

        call("doc.appendWidgets(301)");
        assertNotNull(widget("pop"));
        call("doc.appendFrame(100,extra,0,0,100,50,13)");
        assertNotNull(Layout.findLayout("extra", screen().currentFrame()));
        call("doc.removeFrame(extra)");
        assertNull(Layout.findLayout("extra", screen().currentFrame()));
    }

    @Test
    public void renderMerchantList() {
        // a list held in the cache (dep record) comes back to the page function, which renders it
        call("check(type,mcl,req,mcl:7:2:2,cb,mcl,fname,list)");
        assertEquals("Acme", text("7"));
        assertEquals(" Ten off", text("500"));
        assertEquals(" See 2 more Acme offers", text("more"));
        assertTrue(Controller.toInt(value("~MY")) > 60);
        paint();
        assertEquals("1", widget("7").getAttribute("font"));
    }

    @Test
    public void pageEvents() {
        key(Canvas.KEY_NUM5);
        assertEquals("five", value("~K"));
        key(Canvas.KEY_NUM7);
        assertEquals("7", value("~K"));
        call("pag_hnd(iPING)");
        assertEquals("pong", value("~H"));
        // a page function bound to a key event runs when the frame gets that event
        screen().currentFrame().dispatchEvent("key_num5", null);
        settle();
        assertEquals("yes", value("~KEYED"));
        String shown = value("~SHOWN");
        call("pag_uii_display");
        assertEquals(Controller.toInt(shown) + 1, Controller.toInt(value("~SHOWN")));
        call("pag_btn_default");
        assertEquals("def", value("~SK"));
        call("pag_btn_cancel");
        assertEquals("can", value("~SK"));
        call("doc.showSKProgress()#pag_prg_set(30,60)");
        assertEquals(30, screen().getProgressIndicator().progressCurrent);
        assertEquals(60, screen().getProgressIndicator().progressMax);
        call("doc.hideSKProgress()");
    }

    @Test
    public void widgets() throws Exception {
        int[] px = paint();
        // the styled box (50x20 at 5,70) is filled, the progress bar drawn, the label text dark
        assertTrue(count(px, 0xffffff, 6, 71, 48, 18) < 10);
        assertTrue(count(px, 0x000000, 5, 5, 60, 16) > 30);
        // the progress bar in its layout colours: green fill on white
        call("doc.getWidget(bar).update(40,100)");
        px = paint();
        assertTrue(count(px, 0x00ff00, 6, 96, 98, 6) > 100);
        assertTrue(count(px, 0xffffff, 50, 96, 50, 6) > 100);
        // a right-aligned label moved to x 80 draws its text inside itself
        call("doc.getWidget(wrap).setProperty(align,1,x,80)");
        assertTrue(count(paint(), 0x000000, 80, 30, 61, 36) > 30);
        // the box without fill and with top, left and right borders stays empty inside
        call("doc.getWidget(box).setProperty(color,0,borderoffset,114688)");
        assertTrue(count(paint(), 0x000000, 8, 80, 40, 8) < 10);
        // a cleared image reference shows the placeholder
        call("doc.getWidget(img).setProperty(placeholderref,49)#doc.getWidget(img).setProperty(ref,)");
        assertEquals("96", widget("img").getProperty("width"));
        // the text field keeps its bold 13 font when painted (font id 3)
        Widget tf = widget("tf");
        assertEquals("3", ((Widget) field(tf, "textArea")).getAttribute("font"));

        // the text field edits in a native TextBox and goes back to the canvas
        call("doc.getWidget(tf).edit()");
        TextBox box = (TextBox) display().getCurrent();
        box.setString("typed");
        display().commandAction((Command) field(tf, "okCommand"), box);
        settle();
        assertTrue(display().getCurrent() instanceof Canvas);
        assertEquals("typed", tf.getAttribute("value"));
        // a max set below the value's length opens the editor on the value cut to max
        call("doc.getWidget(tf).setProperty(max,2)#doc.getWidget(tf).edit()");
        box = (TextBox) display().getCurrent();
        assertEquals("ty", box.getString());
        display().commandAction((Command) field(tf, "backCommand"), box);
        settle();

        // the pattern field: digits append, the "A" part goes through a TextBox
        call("doc.getWidget(pin).addValue(7)#doc.getWidget(pin).addValue(8)#doc.getWidget(pin).addValue(9)");
        assertEquals("789", widget("pin").getAttribute("value"));
        call("doc.getWidget(pin).addValue(x)");
        box = (TextBox) display().getCurrent();
        box.setString("AB");
        display().commandAction((Command) field(widget("pin"), "okCommand"), box);
        settle();
        assertEquals("789AB", widget("pin").getAttribute("value"));
        call("doc.getWidget(pin).deleteValue(2)");
        assertEquals("789", widget("pin").getAttribute("value"));
        // its cursor blinks while it has the focus
        call("doc.focus(pin)");
        waitFor("the cursor to hide", () -> Boolean.TRUE.equals(field(widget("pin"), "cursorHidden")));
        waitFor("the cursor to show", () -> Boolean.FALSE.equals(field(widget("pin"), "cursorHidden")));
        // unfocusing the whole page while the cursor blinks never freezes the program
        for (int i = 0; i < 100; i++) {
            run("doc.focus(pin)#doc.unfocus(*)");
            Thread.sleep(50);
        }
        call("mem_set(~K,none)");
        key(Canvas.KEY_NUM5);
        assertEquals("five", value("~K"));

        // the marquee label scrolls while focused
        call("doc.focus(lbl)");
        waitFor("the marquee to move", () -> ((Integer) field(widget("lbl"), "scrollOffset")).intValue() < 0);
        // a text that fits ends the scrolling
        call("doc.getWidget(lbl).setText(Hi)");
        assertEquals(Boolean.FALSE, field(widget("lbl"), "scrolling"));
        call("doc.getWidget(wrap).setText(short)");
        assertEquals("short", text("wrap"));

        // the animation steps through its frames from paint to paint
        Widget anim = widget("anim");
        paint();
        Object first = field(anim, "frameIndex");
        waitFor("the next frame", () -> paint().length > 0 && !first.equals(field(anim, "frameIndex")));
        assertEquals("42", widget("val").getAttribute("val"));
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static int downKey() {
        return Controller.getInstance().getCanvas().getKeyCode(Canvas.DOWN);
    }
}
