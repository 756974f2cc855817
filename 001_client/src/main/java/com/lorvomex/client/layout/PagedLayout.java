/*
 * Scrollable container element. It reads a page height and a list of text, image and rectangle
 * children, and records the lowest child bottom as contentHeight. When the content is taller than
 * one page, it splits the content into page start offsets. Short content is painted straight to
 * the canvas. Paged content is rendered into an off-screen image, and the current page is shown by
 * drawing that image shifted up by the page's start offset. Up and down key actions, registered on
 * the parent, move currentPage under GameCanvas.stateLock and then set canvas state 2. A 3-pixel
 * scrollbar strip sits right of the content width.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.view.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedLayout extends LayoutElement {
    protected int pageHeight;
    protected int pageWidth;
    /**
     * Children in the order they were read; set to null by reset.
     */
    protected Vector items = new Vector();
    /**
     * Off-screen buffer, created on the first paged paint and reused until reset.
     */
    private Image pageImage;
    /**
     * Index into pageOffsets, kept between 0 and the last page by handle.
     */
    protected int currentPage;
    /**
     * Start y of each page within the content, the first always 0; stays null when the content
     * fits one page.
     */
    protected Vector pageOffsets;
    /**
     * Bottom of the lowest child, measured from the layout top.
     */
    private int contentHeight;

    public PagedLayout(LayoutElement parent, DelimitedReader reader) {
        super(parent, reader);
        this.buffered = true;

        parent.registerTarget("key_dir_up", this);
        parent.registerTarget("key_dir_down", this);
        parent.registerTarget("key_dir_up_rpt", this);
        parent.registerTarget("key_dir_down_rpt", this);

        // A value below 1 fills the rest of the parent below this element; for example, parent
        // height 200 with posY 40 gives a 160-pixel page.
        pageHeight = parent.evalInt(reader.nextString());
        if (pageHeight < 1) {
            pageHeight = parent.getHeight() - posY;
        }
        // This width includes the 3-pixel scrollbar strip; getWidth() returns the content width
        // without it.
        pageWidth = parent.getWidth();

        boolean done = false;
        while (!done) {

            // Each entry starts with a type code and one skipped field, and the child constructor
            // then reads its own fields. Unknown codes create nothing and reading goes on, so only
            // code 10 ends the loop.
            int type = Controller.parseIntSafe(reader.nextString());
            reader.skipField();
            LayoutElement element = null;

            // element type codes: 10 ends the list, 2 text, 1 image, 3 rectangle
            if (type == 10) {
                done = true;
            } else if (type == 2) {
                element = new MarqueeText(this, reader);
            } else if (type == 1) {
                element = new ImageLayout(this, reader);
            } else if (type == 3) {
                element = new FilledRect(this, reader);
            }
            if (element != null) {
                items.addElement(element);
                // Keeps the maximum bottom: a child at y 80 with height 50 raises contentHeight to
                // 130 if it was lower.
                if (element.getY() + element.getHeight() > contentHeight) {
                    contentHeight = element.getHeight() + element.getY();
                }
            }
        }

        // Children stay relative to the layout top; paint shifts them by posX/posY.
        if (isPaged()) {
            pageOffsets = computePageOffsets();
        }
    }

    private boolean isPaged() {
        return contentHeight > pageHeight;
    }

    /**
     * determine the vertical offsets at which each page starts when the layout is paged
     */
    private Vector computePageOffsets() {

        // Each step advances one page height. If a text child straddles the new break, alignY
        // chooses the break instead, and only the first such child is consulted.
        Vector offsets = new Vector();
        offsets.addElement(new Integer(0));
        int lastOffset = 0;
        // Continues while content extends past the current page; with contentHeight 250,
        // pageHeight 100 and no straddling text, this gives offsets 0, 100 and 200.
        while (lastOffset + pageHeight < contentHeight) {
            boolean offsetFound = false;
            lastOffset += pageHeight;
            int size = items.size();
            for (int i = 0; !offsetFound && i < size; i++) {
                LayoutElement element = (LayoutElement) items.elementAt(i);
                if (element instanceof MarqueeText
                        && element.getY() <= lastOffset &&
                        element.getY() + element.getHeight() > lastOffset) {
                    MarqueeText txt = (MarqueeText) element;

                    lastOffset = txt.alignY(lastOffset);
                    offsetFound = true;
                }
            }
            offsets.addElement(new Integer(lastOffset));
        }
        return offsets;
    }

    /**
     * Fills rows above offset white and the rest light grey, then paints displayed children
     * shifted to x,y and undoes the shift. When permanent is true, each child is made visible
     * first so it paints; when false, each child's own flag decides.
     */
    private void paintContent(Graphics g, int x, int y, int width, int clipHeight, int offset, boolean permanent) {

        int save = g.getColor();
        g.setColor(0xffffff);
        g.fillRect(x, y, width, offset);
        g.setColor(0xeee9e9);
        g.fillRect(x, y + offset, width, clipHeight - offset);
        g.setColor(save);

        g.translate(x, y);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LayoutElement element = (LayoutElement) items.elementAt(i);
            if (element.isDisplayed()) {
                if (permanent) {
                    element.setVisible(permanent);
                }
                element.paint(g);

            }
        }
        g.translate(-x, -y);
    }

    public void paint(Graphics g) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int color = g.getColor();

        // Intersects the caller's clip with the page area, so children and the shifted buffer
        // cannot draw outside it; the saved clip is restored at the end.
        g.clipRect(posX, posY, pageWidth, pageHeight);

        if (!isPaged()) {
            // if there's only one page, we just draw the elements to the canvas

            paintContent(g, posX, posY, getWidth(), pageHeight, pageHeight, true);
        } else {
            // otherwise, we need to draw elements->gfx->canvas

            final int offset = ((Integer) pageOffsets.elementAt(currentPage)).intValue();
            // The buffer is rounded to whole page heights plus slack: contentHeight 250 with page
            // height 100 gives (2 + 2) * 100 = 400 rows.
            int gfxHeight = (contentHeight / getHeight() + 2) * getHeight();

            // all elements are drawn into an off-screen image, so that
            // scrolling only has to copy the current page to the canvas
            if (pageImage == null) {

                // The width excludes the scrollbar strip, and the height is fixed by the values at
                // first creation.
                pageImage = Image.createImage(getWidth(), gfxHeight);
            }
            // The buffer is repainted only while some child is flagged visible; hiding all
            // children afterwards lets later page changes just reuse the image.
            if (isVisible()) {
                paintContent(pageImage.getGraphics(), 0, 0, getWidth(), gfxHeight, contentHeight, false);
                setVisible(false);
            }

            // draw the element page to the canvas
            g.drawImage(pageImage, posX, posY - offset, Graphics.TOP | Graphics.LEFT);
        }
        paintScrollbar(g);
        g.setColor(color);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * True if any child is visible; this element's own flag is not consulted.
     */
    public boolean isVisible() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LayoutElement e = (LayoutElement) items.elementAt(i);
            if (e.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The grey track spans one page height. The thumb is the page height divided by the page count
     * and is placed in proportion to currentPage: height 100, 3 pages and page 1 give a thumb 33
     * high at posY + 33.
     */
    protected void paintScrollbar(Graphics g) {
        int color = g.getColor();
        g.setColor(0xc0c0c0);
        g.fillRect(posX + getWidth(), posY, 3, getHeight());

        if (isPaged()) {

            g.setColor(0x330099);
            int thumbHeight = getHeight() / pageOffsets.size();
            int thumbTop = (int) (posY + currentPage * ((float) getHeight() / pageOffsets.size()));
            g.fillRect(posX + getWidth(), thumbTop, 3, thumbHeight);
        }
        g.setColor(color);
    }

    /**
     * override to set visibility for all elements in the layout
     */
    public void setVisible(boolean visible) {
        // Propagates to every child, so hiding this layout also lets the off-screen buffer stay as
        // drawn.
        super.setVisible(visible);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LayoutElement e = (LayoutElement) items.elementAt(i);
            e.setVisible(visible);
        }
    }

    public void setDisplayedByName(String name, boolean displayed) {
        // Forwarded to every child, so a matching name anywhere inside the page is updated.
        super.setDisplayedByName(name, displayed);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LayoutElement e = (LayoutElement) items.elementAt(i);
            e.setDisplayedByName(name, displayed);
        }
    }

    public void setPositionByName(String name, int x, int y) {
        // Forwarded to every child, like setDisplayedByName.
        super.setPositionByName(name, x, y);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LayoutElement e = (LayoutElement) items.elementAt(i);
            e.setPositionByName(name, x, y);
        }
    }

    public void handle(String action) {
        // With no page offsets, either because the content fits one page or after reset, keys
        // change nothing.
        if (pageOffsets == null || pageOffsets.size() < 1) {
            return;
        }

        // startsWith also matches the repeat variants registered in the constructor.
        if (action.startsWith("key_dir_down")) {

            synchronized (GameCanvas.stateLock) {
                currentPage++;

                if (currentPage >= pageOffsets.size()) {
                    // Clamped at the last page, so holding the key stops there.
                    currentPage = pageOffsets.size() - 1;
                }
            }
            // Called after the lock is released, and also when the page did not change because it
            // was already at the end.
            Controller.getInstance().setCanvasState(2);
        } else if (action.startsWith("key_dir_up")) {

            synchronized (GameCanvas.stateLock) {
                currentPage--;
                if (currentPage < 0) {
                    currentPage = 0;
                }
            }
            Controller.getInstance().setCanvasState(2);
        }
    }

    /**
     * allows for srn variables
     */
    public int evalInt(String token) {
        // items is null once the layout has been reset
        if (items == null) {
            return super.evalInt(token);
        }

        // An empty token evaluates to 0.
        if (token.length() < 1) {
            return 0;
        }
        String op;
        // Expression form left[op]right: the operator is the character after the last '[', and the
        // character after it is skipped. For example, "10[+]5" gives 15. Because the split is at
        // the last '[', "a[+]b[-]c" evaluates as (a+b)-c. Division by zero gives 0.
        if (token.indexOf('[') > 0) {
            String param1 = token.substring(0, token.lastIndexOf('['));
            op = token.substring(param1.length() + 1, param1.length() + 2);
            String param2 = token.substring(param1.length() + 3);

            int left = evalInt(param1);
            int right = evalInt(param2);

            if (op.equals("+")) {
                return left + right;
            }
            if (op.equals("-")) {
                return left - right;
            }
            if (op.equals("*")) {
                return left * right;
            }
            if (op.equals("/")) {
                if (right == 0) {
                    return 0;
                }
                return left / right;
            }
        }
        // One character after ^SRN is skipped, so "^SRN_WIDTH" reads WIDTH. While children are
        // being constructed, they evaluate against this layout, so LAST_BM, LAST_TM and LOWEST_BM
        // see only the siblings added so far. Unknown names give 0.
        if (token.startsWith("^SRN")) {

            String suffix = token.substring(5);
            if (suffix.equals("WIDTH")) {
                return getWidth();
            } else if (suffix.equals("HEIGHT")) {
                return getHeight();
            } else if (suffix.equals("HCENTER")) {
                return getWidth() / 2;
            } else if (suffix.equals("VCENTER")) {
                return getHeight() / 2;
            } else if (suffix.equals("LAST_BM")) {
                if (items.size() < 1) {
                    return 0;
                }
                LayoutElement e = (LayoutElement) items.lastElement();
                return e.getY() + e.getHeight();
            } else if (suffix.equals("LAST_TM")) {
                if (items.size() < 1) {
                    return 0;
                }
                LayoutElement e = (LayoutElement) items.lastElement();
                return e.getY();
            } else if (suffix.equals("LOWEST_BM")) {
                int result = 0;
                for (int i = 0; i < items.size(); i++) {
                    LayoutElement e = (LayoutElement) items.elementAt(i);
                    if (e.getY() + e.getHeight() > result) {
                        result = e.getY() + e.getHeight();
                    }
                }
                return result;
            }
            return 0;
        }
        return super.evalInt(token);
    }

    public void reset() {
        // Resets children first, then drops them, the offsets and the buffer; afterwards evalInt
        // defers to the base class and handle ignores keys.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            LayoutElement e = (LayoutElement) items.elementAt(i);
            e.reset();
        }
        items = null;
        pageOffsets = null;
        pageImage = null;
    }

    public int getWidth() {
        return pageWidth - 3;
    }

    /**
     * Reports one page rather than the full content, and the buffer sizing and scrollbar rely on
     * this.
     */
    public int getHeight() {
        return pageHeight;
    }
}
