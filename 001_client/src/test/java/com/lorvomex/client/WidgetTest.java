/*
 * Checks the layout widgets on pages from jobs.mml: images, rectangles and wrapped text, an
 * animation's frames, list and grid focus and scrolling. It also covers centring on the screen, a
 * paged panel, a PIN field and text boxes. Each test first navigates to its page, then judges by
 * painted pixels, layout values and memory values. rgb reads layout coordinates below the header.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import com.lorvomex.client.view.GameCanvas;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6, the layout widgets. */
public class WidgetTest {
    @BeforeClass
    public static void up() throws Exception {
        // Loaded once for the class, so every test finds the same pages.
        start();
        load(data("/jobs.mml"));
    }

    @Test
    public void imageRectangleTextOnLoadAnimation() throws Exception {
        send("nav_goto(906)");
        paint();
        assertEquals(0xff0000, rgb(1, 1));
        assertEquals(0xeeeeee, rgb(31, 1));
        // *LOADED is set by the page's load commands, so its value shows they ran on arrival.
        assertEquals("48", value("*LOADED"));
        assertTrue(Integer.parseInt(widget("^WGT_txt_HEIGHT")) > 30);  // wrapped on 3+ lines
        // the animation's own timer has the frames painted in turn
        Object anim = ((java.util.Vector) get(Controller.getInstance().getLayout(), "elements")).lastElement();
        java.util.Set frames = new java.util.HashSet();
        for (int i = 0; i < 8; i++) {
            frames.add(get(anim, "currentFrame"));
            Thread.sleep(60);
        }
        assertEquals(2, frames.size());
    }

    @Test
    public void listsAndGrid() throws Exception {
        send("nav_goto(904)");
        // DOWN then Pick stores the second row's value, and UP and a repeated DOWN check that both
        // key paths move the focus.
        key(DOWN);
        soft("Pick");
        assertEquals("two", value("*M"));
        key(UP);
        soft("Pick");
        assertEquals("one", value("*M"));
        repeat(DOWN);
        soft("Pick");
        assertEquals("two", value("*M"));

        // Two columns put 12 and 11 on the first row and 15 alone on the second, so RIGHT reaches
        // 11 and LEFT then DOWN reaches 15.
        send("nav_goto(907)");  // !hot by name in 2 columns: 12 11 / 15
        assertEquals("12", value("@id"));
        key(RIGHT);
        assertEquals("11", value("@id"));
        key(LEFT);
        key(DOWN);
        assertEquals("15", value("@id"));
        paint();
        assertEquals(0xff0000, rgb(1, 20));  // the partly filled last row is drawn, highlighted
        assertTrue(dark(88, 0, 80, 12));  // the second column is drawn too
        assertEquals(0xc0c0c0, rgb(171, 30));  // the scroll bar is after the last column

        send("nav_goto(901)");  // a focused row's text too long for its width scrolls
        // Two DOWN presses reach a row whose text is wider than the row. After 4.3 seconds the
        // painted screen must differ, showing the text has moved.
        key(DOWN);
        key(DOWN);
        int[] before = paint().clone();
        Thread.sleep(4300);
        assertFalse(Arrays.equals(before, paint()));
    }

    @Test
    public void gridRedrawsTheRowLeft() throws Exception {
        send("nav_goto(916)");  // rows of images only, red highlight
        key(DOWN);
        paint();
        // After DOWN, the row just left must be redrawn white at y 10, while the new row at y 64
        // is red.
        assertEquals(0xffffff, rgb(100, 10));
        assertEquals(0xff0000, rgb(100, 64));
        send("nav_goto(917)");  // a highlight image
        key(DOWN);
        paint();
        // With a highlight image, the row left must be redrawn white as well.
        assertEquals(0xffffff, rgb(100, 5));
    }

    @Test
    public void scrollTimerStopsWithItsLayout() throws Exception {
        send("nav_goto(901)");
        key(DOWN);
        key(DOWN);
        key(DOWN);  // off the scrolling row: the layout has no tick listener left
        Object old = Controller.getInstance().getLayout();
        // The layout holds its scroll timer while shown, and leaving the page must set that field
        // to null.
        assertNotNull(get(old, "timer"));
        send("nav_goto(50)");
        assertNull(get(old, "timer"));
    }

    @Test
    public void screenCentres() throws Exception {
        send("nav_goto(915)");
        int w = Integer.parseInt(widget("^SRN_WIDTH"));
        int h = Integer.parseInt(widget("^SRN_HEIGHT"));
        // c sits at the screen centre and d two pixels left of it. With a 240-pixel width, c's X
        // is 120 and d's is 118.
        assertEquals(w / 2 + "," + h / 2, widget("^WGT_c_X") + "," + widget("^WGT_c_Y"));
        assertEquals((w / 2 - 2) + "," + h / 2, widget("^WGT_d_X") + "," + widget("^WGT_d_Y"));
        assertEquals(w / 2 + "", widget("^WGT_pin_VALUE"));
        paint();
        assertEquals(0xff0000, rgb((w - 3) / 2 + 1, 40 + 15 + 1));  // in the paged panel too
    }

    @Test
    public void glyphAtTableEnd() throws Exception {
        // The inline layout's text holds U+007F between a and b, and the page must still open and
        // draw it.
        load("lay:918:0:2:t:del:0:0:1:0:a\u007fb:0:0:0:x");
        send("nav_goto(918)");
        assertEquals(918, Controller.getInstance().getCurrentPageId());
        assertTrue(dark(0, 0, 30, 12));
    }

    @Test
    public void emptyListPaintsAndRestoresScroll() throws Exception {
        send("nav_goto(908)");
        key(DOWN);
        assertEquals("42", value("@id"));
        // Cells 41 and 42 are flushed while away, so on return the list is empty although its
        // history pointed at row 42.
        send("nav_goto(50)#mem_flush(41,42)");
        send("nav_back");
        assertEquals(908, Controller.getInstance().getCurrentPageId());
        assertNotNull(Controller.getInstance().getLayout());
        paint();
        // The element after the empty list is still drawn red. Hiding box turns the same pixel
        // white, so commands reach past the empty list.
        assertEquals(0xff0000, rgb(1, 51));  // drawn after the empty list
        send("pag_pag_visible(box,f)");  // reaches the element after the empty list
        paint();
        assertEquals(0xffffff, rgb(1, 51));
    }

    @Test
    public void pagedPanel() throws Exception {
        send("nav_goto(909)");
        paint();
        // DOWN turns the panel's page so the pixel goes from red to green, and UP brings the red
        // page back.
        assertEquals(0xff0000, rgb(11, 21));
        key(DOWN);
        paint();
        assertEquals(0x00ff00, rgb(11, 21));
        key(UP);
        paint();
        assertEquals(0xff0000, rgb(11, 21));
    }

    @Test
    public void pinField() throws Exception {
        send("nav_goto(910)");
        key('1');
        key('2');
        key('3');
        assertEquals("123", widget("^WGT_pin_VALUE"));
        // Three digits are too short, so OK stores nothing, and Delete removes the last digit.
        soft("OK");  // too short: nothing stored
        assertEquals("", value("*PIN"));
        soft("Delete");
        assertEquals("12", widget("^WGT_pin_VALUE"));
        key('3');
        key('4');
        soft("OK");
        assertEquals("1234", value("*PIN"));
        paint();
        // phn is drawn as formatted phone number cells, which makes it wider than 80.
        assertTrue(Integer.parseInt(widget("^WGT_phn_WIDTH")) > 80);  // (xxx) xxx-xxxx cells
    }

    @Test
    public void textBox() throws Exception {
        send("nav_goto(911)");
        // Painting and settling let the display switch to the TextBox before it is read.
        paint();
        settle();
        TextBox box = (TextBox) current();
        assertEquals("abc", box.getString());
        box.setString("xyz");
        soft("Save");
        assertEquals("xyz", value("*T"));
        // Save stores the text in *T and returns to the canvas on home page 50.
        assertTrue(current() instanceof GameCanvas);
        assertEquals(50, Controller.getInstance().getCurrentPageId());
    }

    @Test
    public void textBoxLongerThanTen() throws Exception {
        send("nav_goto(912)");
        paint();
        settle();
        // Twelve characters show the box keeps text longer than ten, and Save stores all of it.
        assertEquals("abcdefghijkl", ((TextBox) current()).getString());
        soft("Save");
        assertEquals("abcdefghijkl", value("*T"));
    }
}
