/*
 * Lays out a text element either as word-wrapped lines or, when scrolling is asked for and the
 * text is wider than its width, as one line that scrolls sideways once focused. The constructor
 * reads width, text, font, colour, scroll flag and label from the reader, then hands the text to
 * setText. setText chooses between wrapText and prepareBuffer. setFocused starts or stops
 * scrolling, tick advances scrollX after a delay, and paint draws either the wrapped lines or the
 * off-screen buffer shifted by scrollX. The static drawText and measure methods draw and size
 * glyphs from CellRepository font strips and glyph tables.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.CellRepository;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MarqueeText
  extends LayoutElement
{
  private int width;
  /**
   * Wrapped lines; while scrolling, a single entry holding the unwrapped text.
   */
  private Vector lines;
  /**
   * Only set while scrolling: the text, five spaces, then the text again, so one period of the
   * scroll loops without a gap.
   */
  private String text;
  private int imageWidth;
  private int fontId;
  private int normalColor;
  private int color;
  private int backgroundColor;
  private String label;
  private boolean scrolling;
  /**
   * Width of the text plus its five-space gap, which is the distance after which the second copy
   * sits where the first began.
   */
  private int textWidth;
  private Graphics bufferGraphics;
  private Image bufferImage;
  /**
   * Horizontal offset of the buffer, zero or negative; the buffer is drawn at posX + scrollX.
   */
  private int scrollX;
  private long scrollStartTime;
  private boolean scrollActive;
  
  public MarqueeText(LayoutElement parent, DelimitedReader reader)
  {
    super(parent, reader);
    
    // Indents the element three pixels from the position the reader gave.
    posX += 3;
    this.width = evalInt(reader.nextString());
    // A zero width stretches the element to the parent's right edge; for example, parent width 200
    // and posX 13 give 187.
    if (this.width == 0) {
      this.width = (this.parent.getWidth() - this.posX);
    }
    String initialText = reader.nextString();
    if (initialText == null) {
      initialText = "";
    } else {
      // Resolved twice, so a field whose value is itself a resolvable reference ends up as its
      // final text.
      initialText = resolveText(resolveText(initialText));
    }
    // A single leading backslash is dropped after resolution.
    if (initialText.startsWith("\\")) {
      initialText = initialText.substring(1);
    }
    this.fontId = evalInt(reader.nextString());
    this.normalColor = evalInt(reader.nextString());
    this.color = this.normalColor;
    this.backgroundColor = 16777215;
    // Any nonzero value asks for scrolling; setText may still turn it off.
    this.scrolling = (evalInt(reader.nextString()) != 0);
    this.label = reader.nextString();
    
    setText(initialText);
  }
  
  public void setText(String newText)
  {
    // Scrolling is dropped when the text fits, and nothing here turns it back on, so a later,
    // longer text is wrapped instead of scrolled.
    if ((this.scrolling) && (measureText(this.fontId, newText) <= this.width)) {
      this.scrolling = false;
    }
    if (this.scrolling)
    {
      // lines must be set before prepareBuffer, which sizes its image from getHeight.
      this.lines = new Vector(1);
      this.lines.addElement(newText);
      prepareBuffer(newText);
    }
    else
    {
      this.lines = wrapText(newText, this.width, this.fontId);
    }
  }
  
  public void setColor(int c)
  {
    this.color = c;
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public void handle(String input) {}
  
  public int getHeight()
  {
    // Lines are one pixel apart: three lines of a 10-pixel font give 3 * 10 + 2 = 32.
    return this.lines.size() * CellRepository.getInstance().getFontHeight(this.fontId) + (this.lines.size() - 1) * 1;
  }
  
  private void prepareBuffer(String t)
  {
    StringBuffer buf = new StringBuffer(t);
    buf.append("     ");
    // textWidth is measured before the second copy is appended, so it covers only the first copy
    // and the gap.
    this.textWidth = measureText(this.fontId, buf.toString());
    buf.append(t);
    this.text = buf.toString();
    
    t = null;
    this.imageWidth = measureText(this.fontId, this.text);
    // The image is as wide as the doubled text and one line high, since lines holds one entry.
    this.bufferImage = Image.createImage(this.imageWidth, getHeight());
    this.bufferGraphics = this.bufferImage.getGraphics();
  }
  
  /**
   * Stops scrolling, unregisters the element with removeListener and drops the buffer image and
   * its Graphics.
   */
  public void reset()
  {
    this.scrollActive = false;
    removeListener(this);
    this.scrollX = 0;
    this.bufferGraphics = null;
    this.bufferImage = null;
  }
  
  public void tick()
  {
    if (!this.scrolling) {
      return;
    }
    if (this.scrollActive)
    {
      long time = System.currentTimeMillis();
      // Nothing moves until 3668 ms after setFocused stored scrollStartTime; after that, each call
      // moves the text 5 pixels left.
      if (time - this.scrollStartTime < 3668L) {
        return;
      }
      this.scrollX -= 5;
      // Wraps once the first copy has fully passed. With textWidth 120, scrollX runs 0, -5, ...,
      // -120; then -125 fails the test and becomes -5, which shows the same pixels because the
      // second copy starts 120 pixels in.
      if (this.textWidth + this.scrollX < 0) {
        this.scrollX = -5;
      }
      Controller.getInstance().setCanvasState(2);
    }
  }
  
  public void paint(Graphics g)
  {
    if (!this.scrolling)
    {
      // Wrapped text is drawn only while visible and is then marked not visible; with an
      // unbuffered parent, setVisible keeps it visible, so it is drawn every frame.
      if (!isVisible()) {
        return;
      }
      int yPos = this.posY;
      int h = CellRepository.getInstance().getFontHeight(this.fontId);
      int clipX = g.getClipX();int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int size = this.lines.size();
      for (int i = 0; i < size; i++)
      {
        // Each line gets its own clip strip so glyphs cannot spill into the next line. The h + 1
        // step matches getHeight.
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(this.posX, yPos, this.width, h);
        
        drawText((String)this.lines.elementAt(i), this.posX, yPos, this.fontId, this.color, 0, g);
        yPos += h + 1;
      }
      g.setClip(clipX, clipY, clipW, clipH);
      setVisible(false);
    }
    else
    {
      // Enabled means the buffer must be redrawn: background in backgroundColor, then the doubled text.
      if (isEnabled())
      {
        this.bufferGraphics.setColor(this.backgroundColor);
        this.bufferGraphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
        drawText(this.text, 0, 0, this.fontId, this.color, 0, this.bufferGraphics);
        setEnabled(false);
      }
      if (isVisible())
      {
        int clipX = g.getClipX();int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clips to the element's box, so only width pixels of the wider buffer show, starting at
        // posX + scrollX.
        g.clipRect(this.posX, this.posY, this.width, getHeight());
        g.drawImage(this.bufferImage, this.posX + this.scrollX, this.posY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
        setVisible(false);
      }
    }
  }
  
  public void setEnabled(boolean val)
  {
    super.setEnabled(val);
  }
  
  /**
   * With an unbuffered parent the element stays visible whatever val is.
   */
  public void setVisible(boolean val)
  {
    if (!getParent().buffered) {
      this.visible = true;
    } else {
      super.setVisible(val);
    }
  }
  
  public void setFocused(boolean flag)
  {
    // Colours, background and scrolling change only on a real focus change; selected is set on
    // every call, to the opposite of flag.
    boolean prevFocus = isFocused();
    super.setFocused(flag);
    if (flag)
    {
      if (!prevFocus)
      {
        if ((this.scrolling) && (!this.scrollActive))
        {
          this.scrollActive = true;
          this.scrollX = 0;
          this.scrollStartTime = System.currentTimeMillis();
          // Registers the element with addListener; reset and losing focus remove it again.
          addListener(this);
        }
        // In scrolling mode the new colours show only after paint redraws the buffer, which it
        // does when the element is enabled.
        setColor(16777215);
        this.backgroundColor = 255;
        setVisible(true);
      }
      this.selected = false;
    }
    else
    {
      if (prevFocus)
      {
        if ((this.scrolling) && (this.scrollActive))
        {
          this.scrollActive = false;
          this.scrollX = 0;
          removeListener(this);
        }
        setColor(this.normalColor);
        this.backgroundColor = 16777215;
        setVisible(true);
      }
      this.selected = true;
    }
  }
  
  // Splits text into lines that fit the width, breaking at spaces and '~'
  // and hyphenating words wider than a whole line
  private Vector wrapText(String text, int width, int font)
  {
    if (width < 0) {
      width = 0;
    }
    Vector lines = new Vector();
    int lineWidth = 0;
    
    int pos = 0;
    int lineEnd = 0;
    int start = 0;
    int end = 0;
    int nextStart = 0;
    boolean hyph = false;
    int wordWidth = 0;
    while (pos < text.length())
    {
      // A word is measured only when the previous one has been used up; after a hyphenated split,
      // start stays inside the word, so the rest keeps its reduced wordWidth.
      if (start == nextStart)
      {
        int tildePos = text.indexOf('~', start);
        int spacePos = text.indexOf(' ', start);
        // A '~' before the next space ends the word and forces a line break; a run of spaces after
        // a word is skipped, and nextStart points past it.
        if ((tildePos >= 0) && ((spacePos < 0) || (spacePos > tildePos)))
        {
          nextStart = tildePos + 1;
          end = tildePos;
        }
        else if (spacePos >= 0)
        {
          end = spacePos++;
          while ((spacePos < text.length()) && (text.charAt(spacePos) == ' ')) {
            spacePos++;
          }
          nextStart = spacePos;
        }
        else
        {
          end = (nextStart = text.length());
        }
        wordWidth = measureRange(font, text, start, end - start);
      }
      // Worked example with width 50 and 5 pixels per character and space, on "ab cd~ef": "ab"
      // fits and adds 10 plus 5 for the gap. "cd" ends at '~', so the line "ab cd" is emitted.
      // Then "ef" reaches the end of the text and is emitted, giving two lines.
      if (lineWidth + wordWidth <= width)
      {
        if (wordWidth > 0) {
          // lineEnd stops before trailing spaces, which are counted in lineWidth but never copied
          // into a line.
          lineEnd = end;
        }
        start = nextStart;
        if ((text.charAt(nextStart - 1) != '~') && (nextStart < text.length()))
        {
          lineWidth += wordWidth + measureRange(font, text, end, nextStart - end);
          continue;
        }
      }
      else if (wordWidth >= width)
      {
        // A word wider than a whole line is cut: characters are added until they plus a '-' reach
        // width, and the last one is handed back unless it is the first character of the line.
        int minWidth = lineWidth + measureChar(font, '-');
        int w = 0;
        char nextChar;
        while (start < end)
        {
          nextChar = text.charAt(start++);
          w += measureChar(font, nextChar);
          if (minWidth + w >= width)
          {
            if (start - pos > 1)
            {
              start--;
              w -= measureChar(font, nextChar);
            }
            break;
          }
        }
        if ((w > 0) || (start >= end))
        {
          if (start >= end)
          {
            start = nextStart;
            lineEnd = end;
          }
          else
          {
            // Only the part before start goes on this line, with a hyphen; the rest of the word
            // stays as the current word.
            hyph = true;
            wordWidth -= w;
            lineEnd = start;
          }
        }
      }
      // Reached when a word does not fit, a '~' was used up or the text ended; the next line
      // begins at start, which for a word that did not fit is that word itself.
      lines.addElement(text.substring(pos, lineEnd) + (hyph ? "-" : ""));
      lineEnd = start;
      pos = start;
      lineWidth = 0;
      hyph = false;
    }
    return lines;
  }
  
  public static void drawText(String text, int x, int y, int font, int color, int maxWidth, Graphics g)
  {
    int clipX1 = g.getClipX();
    int clipY1 = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int gcolor = g.getColor();
    Image srcImage = CellRepository.getInstance().getTintedFont(font, color);
    int rightMargin;
    // A maxWidth of 0 means no right margin; otherwise drawing stops at the first glyph that would
    // cross x + maxWidth. Spaces never stop it.
    if (maxWidth == 0) {
      rightMargin = 999999;
    } else {
      rightMargin = x + maxWidth;
    }
    int[] coords = CellRepository.getInstance().getGlyphTable(font);
    int h = srcImage.getHeight();
    // Slot 0 holds the space width; from slot 1 on, each slot holds the x where a glyph from '!'
    // onward starts in the font strip, so a glyph's width is the next entry minus its own.
    int space = coords[0];
    
    int len = text.length();
    for (int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if (c == ' ')
      {
        x += space;
      }
      else
      {
        int num = c - '!' + 1;
        // Characters outside the table are drawn with the '#' glyph.
        if ((num < 0) || (num >= coords.length - 1)) {
          num = '#' - '!' + 1;
        }
        int w = coords[(num + 1)] - coords[num];
        if (x + w > rightMargin) {
          break;
        }
        g.setClip(clipX1, clipY1, clipW, clipH);
        // Each glyph is clipped to its own cell, and the whole strip is drawn shifted left by the
        // glyph's start, so only that glyph shows.
        g.clipRect(x, y, w, h);
        g.drawImage(srcImage, x - coords[num], y, Graphics.TOP | Graphics.LEFT);
        x += w;
      }
    }
    // Clip and colour are put back as the caller had them.
    g.setClip(clipX1, clipY1, clipW, clipH);
    g.setColor(gcolor);
  }
  
  public static int measureText(int font, String text)
  {
    return measureRange(font, text, 0, text.length());
  }
  
  public static int measureRange(int font, String text, int startLoc, int count)
  {
    // An unknown font is measured with font 0.
    if (!CellRepository.getInstance().hasFont(font)) {
      font = 0;
    }
    int width = 0;
    int[] coords = CellRepository.getInstance().getGlyphTable(font);
    int endLoc = startLoc + count;
    // count may run past the end; the range is cut at the text's end, and an empty range returns
    // 0.
    if (endLoc >= text.length()) {
      endLoc = text.length();
    }
    if (startLoc >= endLoc) {
      return 0;
    }
    for (int i = startLoc; i < endLoc; i++) {
      width += charWidth(coords, text.charAt(i));
    }
    return width;
  }
  
  public static int getFontHeight(int font)
  {
    return CellRepository.getInstance().getFont(font).getHeight();
  }
  
  public static int measureChar(int font, char c)
  {
    if (!CellRepository.getInstance().hasFont(font)) {
      font = 0;
    }
    return charWidth(CellRepository.getInstance().getGlyphTable(font), c);
  }
  
  /**
   * Uses the same table layout and '#' fallback as drawText, so measured widths match drawn
   * widths.
   */
  protected static int charWidth(int[] sizes, char ch)
  {
    if (ch == ' ') {
      return sizes[0];
    }
    int num = ch - 33 + 1;
    if ((num < 0) || (num >= sizes.length - 1)) {
      num = 35 - 33 + 1;
    }
    return sizes[(num + 1)] - sizes[num];
  }
  
  public int alignY(int y)
  {
    // Snaps y down to the top of its line, the line pitch being font height + 1: with posY 20 and
    // a 9-pixel font, y 47 gives 20 + 2 * 10 = 40.
    return (y - this.posY) / (1 + CellRepository.getInstance().getFontHeight(this.fontId)) * (1 + CellRepository.getInstance().getFontHeight(this.fontId)) + this.posY;
  }
}
