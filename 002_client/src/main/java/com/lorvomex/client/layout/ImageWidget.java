/*
 * Displays one image from the shared content cache at the widget's position. It can also hold a
 * placeholder image, which is used when the main reference is empty or loads nothing. Both
 * constructors leave width and height at -1, and paint reads that as "use the current clip size".
 * Reference changes arrive through setAttribute, which reloads through loadImage and marks the
 * widget dirty so the next paint redraws it.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends Widget {
    private Image image;
    private String imageRef;
    private String placeholderRef;

    private String refAttributeNames[] = {"ref", "placeholderref"};

    public ImageWidget(Widget parent, String ref) {
        super(parent);
        loadImage(ref, null);

        height = -1;
        width = -1;
    }

    public ImageWidget(Widget parent, DelimitedScanner ds) {
        super(parent, ds);
        // The base constructor has already read the name, x, y, uiflag and cmd tokens, so the next
        // two tokens are ref and then placeholderref; the second reloads using the stored ref, so
        // the fallback still applies.
        setAttributes(refAttributeNames, ds);

        height = -1;
        width = -1;
    }


    public void loadImage(String ref, String placeholderRef) {
        imageRef = ref;

        if (placeholderRef != null) {
            this.placeholderRef = placeholderRef;
        }

        // A null ref leaves any loaded image in place, while an empty ref clears it before the
        // placeholder is tried.
        if (imageRef != null) {
            if (!ref.equals("")) {
                image = ContentCache.getInstance().loadImage(Controller.toInt(ref));
            } else {
                image = null;
            }

            // if no image set, fall back to placeholderRef
            if (image == null && placeholderRef != null && !placeholderRef.equals("")) {
                image = ContentCache.getInstance().loadImage(Controller.toInt(placeholderRef));
            }
        }

        setDirty(true);
    }

    public void paint(Graphics g) {
        // save previous clip for reset later
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // restrict clip to widget width/height
        int x = this.x;
        int y = this.y;
        // use clip size as default
        int w = clipW;
        int h = clipH;

        if (width != -1) {
            w = width;
        }
        if (height != -1) {
            h = height;
        }

        // The saved clip is set again before it is intersected with the widget box, so the image
        // is bounded by both; when width and height are -1, the box is the clip's size placed at
        // the widget's x and y.
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y, w, h);


        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // reset clip to previous
        g.setClip(clipX, clipY, clipW, clipH);
        setDirty(false);
    }


    public void onEvent(String e) {
    }

    public int getWidth() {
        // The size is taken from the image, not from the width field, so an empty widget reports 0
        // and alignment in the base class uses the image size.
        return (image != null) ? 0 + image.getWidth() : 0;
    }

    public int getHeight() {
        return (image != null) ? 0 + image.getHeight() : 0;
    }

    public void releaseResources() {
        image = null;
    }

    public boolean setAttribute(String key, String value) {
        if ("ref".equals(key)) {
            loadImage(value, this.placeholderRef);
            return true;
        } else if ("placeholderref".equals(key)) {
            loadImage(this.imageRef, value);
            return true;
        }

        return false;
    }

    public boolean setProperty(String key, String value) {
		// The base call has already stored width and height. For any other key the widget is
		// marked dirty, so a property change is redrawn.
		boolean handled = super.setProperty(key, value);

		if (value.trim().length() > 0) {
			value = resolve(value);
		}

		if ("width".equals(key)) {
			width = Controller.toInt(value);
			return true;
		} else if ("height".equals(key)) {
			height = Controller.toInt(value);
			return true;
		}
		else {
			setDirty(true);
		}
		return handled;
    }

    public String getAttribute(String key) {
        if ("ref".equals(key)) {
            return imageRef;
        } else if ("placeholderref".equals(key)) {
            return placeholderRef;
        }
        return null;
    }
}
