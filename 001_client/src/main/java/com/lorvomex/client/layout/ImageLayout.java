/*
 * Image element of a layout: the constructor reads two fields, resolves each through the parent
 * into an image id, and loads the first, falling back to the second. Painting draws the image at
 * the element's position only while it is visible, then asks to hide it. Under a buffered parent
 * that makes the draw happen once per visibility request, and under an unbuffered parent the image
 * stays visible. Width and height come from the loaded image, or 0 without one.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.CellRepository;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image layout
 */
public class ImageLayout extends LayoutElement {

    private Image image;

    public ImageLayout(LayoutElement parent, DelimitedReader reader) {
        super(parent, reader);

        String imgName = parent.resolveText(reader.nextString());
        String defaultName = parent.resolveText(reader.nextString());

        // A null first name skips loading entirely, even if a default is given; an empty first
        // name goes straight to the default.
        if (imgName != null) {
            if (!imgName.equals("")) {
                image = CellRepository.getInstance().loadImage(Controller.parseIntSafe(imgName));
            }
            // The fallback also applies when the first id loads but yields no image.
            if (image == null && defaultName != null && !defaultName.equals("")) {

                image = CellRepository.getInstance().loadImage(Controller.parseIntSafe(defaultName));
            }
        }
    }

    /**
     * Under an unbuffered parent the request is ignored and the flag is forced true, so paint
     * redraws the image every time. Only a buffered parent, such as PagedLayout, can hide it.
     */
    public void setVisible(boolean visible) {
        if (!getParent().buffered) {
            this.visible = true;
        } else {
            super.setVisible(visible);
        }
    }

    public void handle(String action) {
        return;
    }

    public void paint(Graphics g) {
        if (isVisible()) {
            if (image != null) {
                g.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
            }
            // This goes through the override above, so it only clears visibility when the parent
            // is buffered.
            setVisible(false);
        }
    }

    public int getWidth() {
        if (image != null) {
            return image.getWidth();
        }
        return 0;
    }

    public int getHeight() {
        if (image != null) {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * After this the element reports width and height 0 and paints nothing.
     */
    public void reset() {
        image = null;
    }
}
