/*
 * Draws text with the bitmap fonts from FontCache. rebuildLines turns the text into one line,
 * word-wrapped lines, or, when marquee is on and the text is wider than the label, a single
 * scrolling line, and sets the height from the line count. paint rebuilds when dirty, picks the
 * font for the focus state, and draws each line clipped to its own band or draws the scroll string
 * at scrollOffset. Scrolling is paced through ScreenManager animation requests and onAttached,
 * which moves the offset. The static measure and draw methods work from a font id alone.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.FontCache;
import com.lorvomex.client.util.DelimitedScanner;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLabel extends Widget implements Runnable {

	private String text;
	private Vector lines;
	
	public int fontSize;
	public String fontFace;
	private String fontStyle;

	private int fontId;
	private int lineHeight;
	private int textColor;
	private int backgroundColor;
	
	private boolean wraparound;
	private boolean marquee;
	/**
	 * True only after rebuildLines saw marquee on and the text wider than getWidth(); only a later
	 * rebuildLines clears it.
	 */
	private boolean scrolling = false;

	/**
	 * Holds the text, five spaces, then the text again; scrollWidth is the width of the first copy
	 * plus the gap, so shifting by that much puts the second copy where the first began.
	 */
	private String scrollText;
	private int scrollWidth;
	private int scrollOffset;
	private long startTime;

	private boolean running;

	private boolean extFocus;

	/**
	 * Set while an animation request is pending, so scheduleUpdate asks the ScreenManager at most
	 * once and cancelUpdate cancels only a request it made.
	 */
	private boolean queued;

	private Graphics graphics;
	private Image cachedImage;
	private Image textImage = null;

	private String attributeNames[] = new String[] {
		"width", "val", "size", "style", "color", "bcolor", "marquee", "wraparound", "focuscolortype",
	};
	
	public TextLabel(Widget parent, String text, int x, int y, int width, int height, int fontId, int color, boolean wrap) {
		super(parent);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.wraparound = wrap;
		// 0xffffffff is -1, which paint reads as no background fill.
		this.backgroundColor = 0xffffffff;
		// The font is set before the text so the first rebuildLines measures with it.
		setFontId(fontId);
		// Size and style as FontCache.getFontId maps them to fontId, so paint keeps this font.
		fontSize = 11 + (fontId / 2) * 2;
		fontStyle = (fontId % 2) == 1 ? "bold" : "plain";
		setTextColor(color);
		setText(text);
		queued = false;
	}
	
	public TextLabel(Widget parent, DelimitedScanner scanner) {
		super(parent, scanner);
		setAttributes(attributeNames, scanner);
		queued = false;
		rebuildLines();
	}

	public void setText(String text) {
		// Null becomes empty, and one leading backslash is dropped: a text of two backslashes and
		// x keeps one backslash.
		this.text = text == null ? "" : text;

		// Escape first character == '\'
	    if (this.text.startsWith("\\")) {
	        this.text = this.text.substring(1);
	    }
	    
		rebuildLines();
		setDirty(true);
	}

	public void setWraparound(boolean wrap) {
		if (wraparound != wrap) {
			wraparound = wrap;
			setDirty(true);
		}
	}

	public void setMarquee(boolean marquee) {
		// Changes nothing until the next rebuildLines.
		this.marquee = marquee;
	}

	public void rebuildLines() {
		// The width test starts the scrolling; a stopped marquee or a text that fits ends it.
		if (marquee && !scrolling) {
			if (measureText(fontId, text) > getWidth()) {
				running = true;
				scrolling = true;
			} else {
				scrolling = false;
			}
		} else if (scrolling && (!marquee || measureText(fontId, text) <= getWidth())) {
			scrolling = false;
		}

		if (scrolling) {
			lines = new Vector(1);
			lines.addElement(text);
			prepareScroll(text);
			if (isFocused() && isVisible()) {
				// Only a focused, visible label asks for animation.
				scheduleUpdate(this);
			}
		} else {
			// A label that does not scroll drops any pending animation.
			cancelUpdate(this);
			if (wraparound) {
				lines = wrapText(text, getWidth(), fontId);
			} else {
				lines = new Vector(1);
				lines.addElement(text);
			}
		}

		// Each line is one font height, plus 1px between lines: three lines of a 12px font give 3
		// * 12 + 2 = 38.
		height = lines.size() * FontCache.getInstance().getFontHeight(fontId) + ((lines.size() - 1) * 1); // 1px line padding
	}

	public void setFontId(int id) {
		fontId = id;
		// paint steps from one line to the next by this cached height.
		lineHeight = FontCache.getInstance().getFontHeight(fontId);
		setDirty(true);
	}

	public void setTextColor(int color) {
		if (textColor != color) {
			textColor = color;
			setDirty(true);
		}
	}
	
	public void setBackgroundColor(int color ) {
		if (backgroundColor != color) {
			backgroundColor = color;
			setDirty(true);
		}
	}

	public void setFocused(boolean focused) {
		super.setFocused(focused);

		if (focused) {
			// Focused
			if (scrolling & isVisible()) {
				// Restarting resets the offset and the clock, which gives a 3 s pause before
				// onAttached moves the text.
				running = true;
				scrollOffset = 0;
				startTime = System.currentTimeMillis();
				scheduleUpdate(this);
			} else {
				scrollOffset = 0;
				cancelUpdate(this);
			}
		} else {
			// Lost Focus
			scrollOffset = 0;
			cancelUpdate(this);
		}
	}

	public void onEvent(String eventName) {
		if (eventName.startsWith("startmarquee")) {
			setMarquee(true);
			if (marquee & isVisible()) {
				// Rebuilding after the flag is set decides whether the text is wide enough to
				// scroll.
				rebuildLines();
				running = true;
				scrollOffset = 0;
				startTime = System.currentTimeMillis();
				scheduleUpdate(this);
			}
		} else if (eventName.startsWith("stopmarquee")) {
			setMarquee(false);
			// The scrolling flag stays set until the next rebuildLines, which clears it.
			cancelUpdate(this);	
		} else if (eventName.startsWith("setText")) {
			setProperty("val", Controller.extractArgs(eventName));
		}
	}
 
	public void run() {
	}

	public void scheduleUpdate(Widget widget) {
		ScreenManager screenManager = Controller.getInstance().getScreen();
		if (screenManager!= null && !queued) {
			queued = true;
			// Queues at most one request, passing 1000 ms; without a ScreenManager nothing is
			// queued.
			screenManager.scheduleAnimation(widget, 1000L);
		}
	}

	public void cancelUpdate(Widget widget) {
		ScreenManager screenManager = Controller.getInstance().getScreen();
		if (screenManager != null && queued) {
			queued = false;
			screenManager.cancelAnimation(widget);
		}
	}

	private void prepareScroll(String text) {
		StringBuffer sb = new StringBuffer(text);
		sb.append("     ");
		// For example, text 80px wide with 4px spaces gives scrollWidth 80 + 20 = 100.
		scrollWidth = measureText(fontId, sb.toString());
		sb.append(text);
		scrollText = sb.toString();
		measureText(fontId, scrollText);
	}

	public void releaseResources() {
		running = false;
		cancelUpdate(this);
		scrollOffset = 0;
		graphics = null;
		cachedImage = null;
	}

	public void onAttached() {
		if (marquee && running && scrolling) {
			// Waits 3 s after startTime, then moves the text 5px left per call. With scrollWidth
			// 100, an offset of -100 still passes and -105 resets to -5, where the second copy
			// stood as the first did, so the loop shows no jump.
			if (System.currentTimeMillis() - startTime < 3000) return;
			scrollOffset -= 5;
			if (scrollWidth + scrollOffset < 0) {
				scrollOffset = -5;
			}
			Controller.getInstance().addRepaintFlags(14);
		}
	}

	public void paint(Graphics offscreen) {
		if (isDirty()) {
			// A dirty label splits its text again before drawing.
			rebuildLines();
		}
		
		if (isFocused() && extFocus) {
			// The ext focus style draws a bordered gradient behind the text. Either focus style
			// switches to bold, and setFont, which rebuilds the lines in the chosen font, runs on
			// every paint.
			StyledBox.drawBorder(offscreen, x+1, y+1, width-2, height-2, 1024, 245760, 1, 0, 0xE48105, 0xE48105);
			StyledBox.fillGradientRect(offscreen, x+1, y+1, width-2, height-2, 0xFFDB8F, 0xFBAF45, 0, 1);
			setFont(fontSize, "bold");
		} else if (isFocused()){
			super.clearArea(offscreen);
			setFont(fontSize, "bold");
		} else {
			setFont(fontSize, fontStyle);
		}
		
		if (!scrolling) {
			int offsetY = y;
			int left = offscreen.getClipX();
			int top = offscreen.getClipY();
			int wid = offscreen.getClipWidth();
			int hei = offscreen.getClipHeight();

			int count = lines.size();
			for (int index = 0; index < count; ++index) {
				offscreen.setClip(left, top, wid, hei);
				// The clip is reset and narrowed to each line's band so glyphs cannot spill into
				// the next line.
				offscreen.clipRect(x, offsetY, width, lineHeight);
				String line = (String)lines.elementAt(index);
				int textWidth = measureText(fontId, line);
				drawText(line, alignedX( textWidth ) +1, offsetY, fontId, textColor, width, offscreen);
				// The 1px step matches the padding counted in rebuildLines.
				offsetY += lineHeight + 1;
			}
			offscreen.setClip(left, top, wid, hei);
			setDirty(false);
		} else {
			// -1 marks no background, which is the constructor's default and what an empty bcolor
			// sets.
			if (backgroundColor != -1) {
				int originalColor = offscreen.getColor();
				offscreen.setColor(backgroundColor);
				offscreen.fillRect(x, y, width, getHeight());
				offscreen.setColor(originalColor);
			}
			int left = offscreen.getClipX();
			int top = offscreen.getClipY();
			int wid = offscreen.getClipWidth();
			int hei = offscreen.getClipHeight();
			offscreen.clipRect(x, y, width, getHeight());
			// A width of 0 disables drawText's own cutoff; the clip above bounds the string
			// instead.
			drawText(scrollText, x+scrollOffset, y, fontId, textColor, 0, offscreen);
			offscreen.setClip(left, top, wid, hei);
			setDirty(false);
		}
	}

	/**
	 * Wraps greedily. A word ends at a run of spaces or at a '~', which also forces a line break.
	 * A word that fits extends the line and the loop continues; otherwise the line so far is
	 * emitted and the word, kept with its width, is tried on the next line. A word at least as
	 * wide as the line is split by characters, with a trailing hyphen. Negative widths count as 0,
	 * and empty text gives no lines.
	 */
	private Vector wrapText(String text, int width, int fontId) {
		if (width < 0) width = 0;
		Vector lines = new Vector();
		
		int start = 0;
		int end = 0;
		int lineWidth = 0;
		int wordStart = 0;
		int wordEnd = 0;
		int nextWord = 0;
		int wordWidth = 0;
		int length = text.length();
		boolean indentNext = false;
		
		while (start < length) {

			if (wordStart == nextWord) {
				// '~' forces a line break, spaces separate words
				int nextTilde = text.indexOf('~', wordStart);
				int nextSpace = text.indexOf(' ', wordStart);
				if (nextTilde >= 0 && (nextSpace < 0 || nextSpace > nextTilde)) {
					nextWord = nextTilde + 1;
					wordEnd = nextTilde;
				} else if (nextSpace >= 0) {
					wordEnd = nextSpace++;
					while (nextSpace < length && text.charAt(nextSpace) == ' ') ++nextSpace;
					nextWord = nextSpace;
				} else {
					// this is the last word
					nextWord = length;
					wordEnd = nextWord;
				}

				wordWidth = measureRange(fontId, text, wordStart, wordEnd - wordStart);
			}
			
			// The spaces after a word are added to lineWidth but not to end, so a line never ends
			// in spaces.
			if (lineWidth + wordWidth <= width) {
				if (wordWidth > 0) end = wordEnd;
				wordStart = nextWord;
				// A '~' or the end of the text falls through to emit the line.
				if (text.charAt(nextWord - 1) != '~' && nextWord < length) {
					lineWidth += wordWidth + measureRange(fontId, text, wordEnd, nextWord - wordEnd);
					continue;
				}
			} else if (wordWidth >= width) {
				// break up the word as well
				int hyphenLineWidth = lineWidth + measureChar(fontId, '-');
				int splitWidth = 0;
				while (wordStart < wordEnd) {
					int charWidth = measureChar(fontId, text.charAt(wordStart++));
					splitWidth += charWidth;
					if (hyphenLineWidth + splitWidth < width) {
						continue;
					}
					// Stepping back leaves at least one character on the line. Example: width 30,
					// lineWidth 0, 6px characters and a 4px hyphen: the fifth character makes 4 +
					// 30 = 34, not under 30, so four characters plus "-" go on the line, 28px.
					if (wordStart - start > 1) {
						wordStart--;
						splitWidth -= charWidth;
					}
					break;
				}

				if (splitWidth > 0 || wordStart >= wordEnd) {
					if (wordStart >= wordEnd) {
						wordStart = nextWord;
						end = wordEnd;
					} else {
						// The rest of the word keeps its remaining width and starts the next line.
						indentNext = true;
						wordWidth -= splitWidth;
						end = wordStart;
					}
				}
			}

			lines.addElement(text.substring(start, end) + (indentNext ? "-" : ""));
			// The next line starts at the unplaced word, or after the spaces or '~' of a placed
			// one.
			end = wordStart;
			start = wordStart;
			lineWidth = 0;
			indentNext = false;
		}
		
		return lines;
	}

	public static void drawText(String text, int x, int y, int fontId, int color, int width, Graphics offscreen) {
		// The glyph table holds two entries per character from code 32: the start x in the strip
		// and the trailing blank. A glyph's width is the next start minus its own. glyphs[1] is
		// the advance for a space. Codes outside the table use the '#' slot, and © and ® use the
		// '{' and '|' slots.
		int left = offscreen.getClipX();
		int top = offscreen.getClipY();
		int wid = offscreen.getClipWidth();
		int hei = offscreen.getClipHeight();
		int oldColor = offscreen.getColor();
		Image image = FontCache.getInstance().getTintedFont(fontId, color);
		int tx = x;
		int ty = y;
		
		int clipWidth;
		// A width of 0 means no right cutoff; otherwise drawing stops at the first glyph that
		// would pass x + width. Spaces only advance and are never cut off.
		if (width==0) {
			clipWidth = 999999;
		} else {
			clipWidth = width+x;
		}
		
		int glyphs[] = FontCache.getInstance().getGlyphTable(fontId);
		int height = image.getHeight();
		int spaceWidth = glyphs[1];
		for(int i=0, length=text.length();i<length;i++) {
			char ch = text.charAt(i);
			if (ch==' ') {
				tx += spaceWidth;
				continue;
			}
			if (ch=='©') ch='{';
			if (ch=='®') ch='|';
			int offset = (ch-32)*2;
			if (offset<0||offset >= glyphs.length) {
				offset = (35-32)*2;
			}

			int glyphX = glyphs[offset];
			int blank = glyphs[offset+1];
			int glyphWidth = glyphs[offset+2]-glyphX;
			if (tx + glyphWidth > clipWidth) {
				break;
			}
			offscreen.setClip(left, top, wid, hei);
			offscreen.clipRect(tx, ty, glyphWidth, height);
			offscreen.drawRegion(image, glyphX, 0, glyphWidth, height, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
			// This advance equals measureChar's width for the character, so measured and drawn
			// widths agree.
			tx += glyphWidth + blank;
		}
		offscreen.setClip(left, top, wid, hei);
		offscreen.setColor(oldColor);
	}
	
	public static int measureText(int fontId, String text) {
		// Return string width in pixels
		return measureRange(fontId, text, 0, text.length());
	}
	
	public static int measureRange(int fontId, String text, int start, int length) {
		int totalWidth = 0;
		// Unknown font ids measure with font 0. The range is clamped to the text end, and an empty
		// or reversed range gives 0.
		if (!FontCache.getInstance().hasFont(fontId)) {
			fontId = 0;
		}
		int glyphs[] = FontCache.getInstance().getGlyphTable(fontId);
		int end = start + length;
		if (end>=text.length()) end = text.length();
		if (start>=end) return 0;
		for(int i=start;i<end;i++) {
			char ch = text.charAt(i);
			totalWidth += measureChar(glyphs, ch);
		}
		return totalWidth;
	}

	public static int getFontHeight(int fontId) {
		// Height of the font image
		return FontCache.getInstance().getFont(fontId).getHeight();
	}

	public static int measureChar(int fontId, char ch) {
		if (!FontCache.getInstance().hasFont(fontId)) {
			fontId = 0;
		}
		int glyphs[] = FontCache.getInstance().getGlyphTable(fontId);
		return measureChar(glyphs, ch);
	}
	
	protected static int measureChar(int glyphs[], char ch) {
		int cw=0;
		if (ch==' ') { // space
			cw = glyphs[1];
		} else {
			int offset = (ch - 32)*2;
			if (offset<0 || offset >= glyphs.length) {
				offset = (35-32)*2;
			}
			int start = glyphs[offset];
			int blank = glyphs[offset+1];
			int nextStart = glyphs[offset+2];
			// For example, start = 10, blank = 1 and nextStart = 16 give 16 - 10 + 1 = 7.
			cw = nextStart - start + blank; // end-start + blank space
		}
		return cw;
	}

	public boolean setProperty(String key, String value) {
		boolean ret = super.setProperty(key, value);
		if (value.trim().length()>0) {
			value = resolve(value);
		}
		// A zero width takes the rest of the parent's width from x, or the canvas's if the parent
		// is also 0 wide: a 240px canvas and x 10 give 230.
		if (width == 0) {
			if (parent.getWidth() == 0) {
				width = Controller.getInstance().getCanvasWidth() - x;
			} else {
				width = parent.getWidth() - x;
			}
		}
		if (key.equals("width")) {
			// Re-wrap the text for the new width
			rebuildLines();
		}
		return ret;
	}

	public boolean setAttribute(String key, String value) {
		if ("val".equals(key)) {
			setText(value);
		
		} else if ("marquee".equals(key)) {
			// Only 1 turns marquee or wraparound on.
			setMarquee(Controller.toInt(value)==1);
		
		} else if ("wraparound".equals(key)) {
			setWraparound(Controller.toInt(value)==1);

		} else if ("color".equals(key)) {
			setTextColor(Controller.parseHex(value));
		
		} else if ("bcolor".equals(key)) {
			if (value.equals("")) {
				// An empty colour means -1, no background fill.
				setBackgroundColor(0xffffffff);
			} else {
				setBackgroundColor(Controller.parseHex(value));
			}

		} else if ("focuscolortype".equals(key)) {
			extFocus = "ext".equals(value);

		} else if ("size".equals(key)) {
			// size keeps the current fontFace and style keeps the current fontSize; fontStyle
			// records the style so that paints without focus return to it after the bold focus
			// style.
			setFont(Controller.toInt(resolve(value)), fontFace);
		
		} else if ("style".equals(key)) {
			setFont(fontSize, resolve(value));
			fontStyle = resolve(value);
		
		} else {
			return false;
		}
		
		return true;
	}

	public void setFont(int size, String style) {
		// Look up the font for this size and style
		fontSize = size;
		fontFace = style;
		setFontId(FontCache.getInstance().getFontId(fontSize, fontFace));
		rebuildLines();
	}

	public String getAttribute(String key) {
		String attr = null;

		if ("val".equals(key)) {
			attr = text;
		
		} else if ("font".equals(key)) {
			attr = String.valueOf(fontId);
		
		} else if ("marquee".equals(key)) {
			attr = String.valueOf(marquee);
		
		} else if ("wraparound".equals(key)) {
			attr = String.valueOf(wraparound);

		} else if ("color".equals(key)) {
			attr = Integer.toString(textColor);
		
		} else if ("strwidth".equals(key)) {
			// The width of the widest current line, in pixels.
			int width = 0;
			int length = this.lines.size();
			for (int i=0;i<length;i++) {
				int lineWidth = measureText(fontId, (String)lines.elementAt(i));
				if (lineWidth>width) width = lineWidth;
			}
			attr = Integer.toString(width);

		} else if ("size".equals(key)) {
			attr = Integer.toString(fontSize);
		
		} else if ("style".equals(key)) {
			attr = fontFace;
		
		}
			
		return attr;
	}

	// align 1: right aligned, align 2: centered
	private int alignedX( int strSize )
	{
		int x = this.x;
		// Any other align value, or text at least as wide as width, keeps this.x. For example,
		// width 100, text 40 and align 2 give this.x + ((100 - 40) >> 1) = this.x + 30.
		if ( align >= 1 && align <= 2 )
		{
			if ( width > strSize )
			{
				x = width - strSize;
				if ( align == 2 )
					x = x >> 1;
				x += this.x;
			}
		}
		return x;
	}
}
