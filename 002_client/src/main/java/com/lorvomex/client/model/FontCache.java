package com.lorvomex.client.model;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.lorvomex.client.Config;
import com.lorvomex.client.layout.TextLabel;

/**
 * Loads the six bitmap font strips once and caches tinted copies of them. Tinted copies are kept
 * for the life of the application; release does nothing.
 */
public class FontCache {

    /**
     * The font caches.
     */
    private static Image[] fonts;

    /**
     * The font cache utility instance.
     */
    private static FontCache instance;

    /**
     * The hashtable used to store the tinted fonts.
     */
    private static Hashtable fontCache;

    /**
     * Returns the singleton instance of the FontCache
     * 
     * @return the FontCache instance
     */
    public static FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    /**
     * This is the constructor. This instance loads the font images from the
     * application resources.
     */
    private FontCache() {
        // Indices 0/1 are size 11 plain/bold, 2/3 are size 13, and 4/5 are size 15.
        fonts = new Image[6]; // plain and bold for each of the three sizes

        try {
            fonts[0] = Image.createImage("/font11.png");
            fonts[1] = Image.createImage("/font11b.png");
            fonts[2] = Image.createImage("/font13.png");
            fonts[3] = Image.createImage("/font13b.png");
            fonts[4] = Image.createImage("/font15.png");
            fonts[5] = Image.createImage("/font15b.png");
        } catch (Exception e) {

        }
    }

    public void release() {

    }

    /**
     * Checks to see if the specified font can be found in the cache.
     * 
     * @param id
     *            The unique identifier of the font size required.
     * @return <code>true</code> if a font with the specified identifier
     *         currently exists in the cache; <code>false</code> otherwise.
     */
    public boolean hasFont(int id) {
        // fontIndex is the identity; only ids 0 to 5 have loaded images.
        return fontIndex(id) > -1 && fontIndex(id) < fonts.length;
    }

    /**
     * Obtain a particular image from the font cache.
     * 
     * @param id
     *            The unique identifier of the desired font size.
     * @return An image containing the glyphs for the specified font.
     * @see #getTintedFont(int,int)
     */
    public Image getFont(int id) {
        return fonts[fontIndex(id)];
    }

    /**
     * Get a version of the requested font tinted with the supplied color.
     * Tinted fonts are cached.
     * 
     * @param id
     *            The unique identifier of the desired font size.
     * @param color
     *            The color to tint with; 0 returns the untinted font.
     * @return An image containing the glyphs for the specified font.
     */
    public Image getTintedFont(int id, int color) {
        // Color 0 means untinted, so pure black cannot be requested as a tint.
        if (color == 0) {
            return getFont(id);
        }
        // For example, font 3 tinted with 0xFF0000 is cached under "3_16711680".
        String key = id + "_" + color;
        Image tintedFont = null;

        if (fontCache == null) {
            fontCache = new Hashtable();
        } else {
            tintedFont = (Image) fontCache.get(key);
        }
        if (tintedFont == null) {
            tintedFont = tintImage(getFont(id), color);
            // If tinting failed, the untinted original is cached under this key, and that key
            // keeps returning it.
            fontCache.put(key, tintedFont);
        }
        return tintedFont;
    }

    /**
     * Return the configured colors for the given font.
     * 
     * @param id
     *            The font whose colors are requested.
     * @return the configured colors for the font.
     */
    public int[] getGlyphTable(int id) {
        return Config.glyphMetrics[id];
    }

    /**
     * Return the width of a capital O in the given font.
     * 
     * @param id
     *            one of the integer constants representing a font.
     * @return the width of a capital O in the given font.
     */
    public int getGlyphWidth(int id) {
        return TextLabel.measureRange(id, "O", 0, 1);
    }

    /**
     * Return the size of the specified font.
     * 
     * @param id
     *            The identifier of the desired font.
     * @return the size of the requested font, to be used as the line height.
     */
    public int getFontHeight(int id) {
        return fonts[fontIndex(id)].getHeight();
    }

    /**
     * Returns the font index for a font size and style.
     * 
     * @param size
     *            The font size (13 and 15 are recognized, anything else is
     *            treated as the smallest size)
     * @param style
     *            The style being requested ("bold" selects the bold font)
     * @return The index of the font in the font cache.
     */
    public int getFontId(int size, String style) {
        int retval = 0;
        int offset = 0;
        // For example, (13, "bold") gives 3 and (15, "plain") gives 4. Any other size maps to 0 or
        // 1.
        switch (size) {
            case 13:
                offset = 2;
                break;
            case 15:
                offset = 4;
                break;
        }
        retval = retval + offset;
        if ("bold".equals(style)) {
            retval = retval + 1;
        }
        return retval;
    }

    /**
     * Return the linear offset in the font caches of the specified font.
     * 
     * @param id
     *            The desired font size.
     * @return the index representing a particular font.
     */
    private int fontIndex(int id) {
        return id;
    }

    /**
     * This method creates a new image tinted with a particular color.
     * 
     * @param original
     *            The image from which to make a tinted copy
     * @param color
     *            The color with which to tint the new image
     * @return An image of the same size as the original, tinted with the
     *         color, or the original if tinting fails.
     */
    private Image tintImage(Image original, int color) {
        Image newImage = original; // in case of failure, return original
        try {
            int width = original.getWidth();
            int height = original.getHeight();

            // Frees memory before allocating width*height ints. For example, a 200x20 strip needs
            // 4000 ints, which is 16000 bytes.
            if (Runtime.getRuntime().freeMemory() < 65536L) {
                System.gc();
            }
            int[] buf = new int[width * height];
            try {
                original.getRGB(buf, 0, width, 0, 0, width, height);
                color = color | 0xFF000000;
                for (int i = 0; i < buf.length; i++) {
                    // A negative pixel has its alpha high bit set (alpha 0x80 or more). Such
                    // pixels become the opaque tint color, and more transparent pixels are kept as
                    // they are.
                    if (buf[i] < 0) {
                        buf[i] = color;
                    }
                }
                newImage = Image.createRGBImage(buf, width, height, true);
            } catch (Exception e) {

            }
        } catch (Throwable e) {

        }

        return newImage;
    }

}
