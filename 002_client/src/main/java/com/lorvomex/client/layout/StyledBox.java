/*
 * Draws a rectangle widget with layered one-pixel border rings and an optional solid or gradient
 * fill, configured from layout tokens and named attributes. The widget keeps two boxes: the outer
 * x/y/width/height and an inner box derived from it by updateBounds, which insets each flagged
 * side by the border width. setAttribute and setProperty both rebuild the inner box after a
 * change, and paint draws the rings outward from the inner box before filling it. The border style
 * bits and the side flags have no fields of their own and are kept in the inherited horizontal and
 * vertical alignment slots. The two static helpers, drawBorder and fillGradientRect, take all
 * their inputs as arguments and do the pixel work for paint.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Graphics;

/**
 * Rectangle widget with an optional solid or gradient fill and a multi-ring border. The border
 * widths are carved out of the outer x/y/width/height, and the fill goes into the inner rectangle
 * innerX/innerY/innerWidth/innerHeight.
 */
public class StyledBox extends Widget {
   /**
    * foreground1 is the only colour for a solid fill; for a gradient the two fields are the start
    * and end colours. Both are set from hex text by setAttribute.
    */
   protected int foreground1, foreground2;
   /**
    * This is a fill switch, not a colour: paint fills the inner box only when it equals exactly 1.
    * Any other value, including the default 0, leaves just the border.
    */
   private int color;
   /**
    * Bit 0x2 draws one-pixel columns from left to right, bit 0x1 alone draws one-pixel rows from
    * top to bottom, and with neither bit set the fill is solid. The shown code reads no other
    * bits.
    */
   protected byte gradient;
   /**
    * Corner arc used for both the fill and the border. paint clamps a negative value to 0 in this
    * field itself, so a later getAttribute returns 0.
    */
   protected int arcWidth;
   /**
    * Number of one-pixel border rings. It is also the number of pixels updateBounds takes off each
    * flagged side of the outer box.
    */
   protected int border;
   /**
    * The box the fill is drawn into and the edge that drawBorder draws its rings outward from.
    * updateBounds derives it from the outer box, so it is only valid after that call.
    */
   protected int innerX, innerY, innerWidth, innerHeight;
   /**
    * For a solid border, borderColor1 is the only ring colour. For a graded border, the rings run
    * from one step short of borderColor1 at the inner edge to exactly borderColor2 at the
    * outermost ring.
    */
   protected int borderColor1;
   protected int borderColor2;

   /**
    * Names passed with the scanner to the inherited setAttributes. setAttribute and getAttribute
    * handle exactly these ten names.
    */
   private String[] attributeNames = {
       "color", "gradient", "arcwidth", "foreground1", "foreground2",
       "border", "borderstyle", "borderoffset", "bordercolor1", "bordercolor2"
   };

   /**
    * Reads width and height as the next two scanner tokens after the superclass constructor has
    * run, so token order in the layout text matters. The inner box is seeded from the outer box
    * before the style attributes are applied, because every handled attribute resets and
    * recomputes it.
    */
   public StyledBox (Widget parent, DelimitedScanner scanner) {
      super(parent, scanner);
      setAttr("width", scanner.nextToken());
      setAttr("height", scanner.nextToken());
      innerHeight = height;
      innerWidth = width;
      innerX = x;
      innerY = y;
      setAttributes(attributeNames, scanner);
   }
   
   /**
    * Stores the value that paint compares with 1. No repaint is triggered here.
    */
   public void setColor(int color) {
      this.color = color;
   }

   /**
    * Draws the border first and the fill second, both anchored on the inner box. Where the two
    * overlap inside the inner box, the fill wins. The caller's colour is put back at the end.
    */
   public void paint(Graphics graphics) {
      int oldColor = graphics.getColor();
      
      // The clamp is written into the field, so neither helper ever sees a negative arc. With an
      // arc of 0 the solid fill uses fillRect and the gradient skips its rounded end caps.
      if (arcWidth < 0) {
         arcWidth = 0;
      }

      // draw border
      if (border > 0 && getVAlign() > 0) {
         // getHAlign supplies the style bits and getVAlign the side bits. A zero or negative flag
         // word skips the call entirely, as does a border of 0.
         drawBorder(graphics, innerX, innerY, innerWidth, innerHeight, getHAlign(), getVAlign(), border, arcWidth, 
               borderColor1, borderColor2);
      }
      
      if (color == 1) {
         // Either gradient bit sends the fill to fillGradientRect. For example, gradient 1 gives
         // top-to-bottom rows and gradient 2 or 3 gives left-to-right columns.
         if ((gradient & 0x2) != 0x2 && (gradient & 0x1) != 0x1) {
            // no gradient flag set: plain solid fill
            graphics.setColor(foreground1);
            if (arcWidth > 0) {
               graphics.fillRoundRect(innerX, innerY, innerWidth, innerHeight, arcWidth, arcWidth);
            }
            else {
               graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
            }
         }
         else {
            // Passing the arc makes fillGradientRect paint rounded end caps in foreground1 and
            // foreground2 before its stripes.
            fillGradientRect(graphics, innerX, innerY, innerWidth, innerHeight, foreground1, foreground2, arcWidth, gradient);
         }
      }

      // Needed because the solid fill and fillGradientRect both leave their own colour set on the
      // Graphics.
      graphics.setColor(oldColor);
   }

   /**
    * The box reacts to no event.
    */
   public void onEvent(String event) {
   }

   /**
    * There is nothing to release; the widget holds only ints, a byte and the name array.
    */
   public void releaseResources() {

   }

   /**
    * Maps the ten style names onto fields and returns false for any other name. Colours go through
    * Controller.parseHex, and sizes and flag words go through Controller.toInt.
    */
   public boolean setAttribute(String name, String value) {
      boolean handled = false;
      if ("color".equals(name)) {
         setColor(Controller.parseHex(value));
         handled = true;
      }
      else if ("gradient".equals(name)) {
         try {
            // Text that does not parse falls back to 0, which gives a solid fill. The byte cast
            // keeps only the low eight bits, so "258" is stored as 2, which means columns.
            gradient = (byte)Integer.parseInt(value);
         }
         catch (Exception e) {
            gradient = 0;
         }
         handled = true;
      }
      else if ("arcwidth".equals(name)) {
         arcWidth = Controller.toInt(value);
         handled = true;
      }
      else if ("foreground1".equals(name)) {
         foreground1 = Controller.parseHex(value);
         handled = true;
      }
      else if ("foreground2".equals(name)) {
         foreground2 = Controller.parseHex(value);
         handled = true;
      }
      else if ("border".equals(name)) {
         border = Controller.toInt(value);
         handled = true;
      }
      else if ("borderstyle".equals(name)) {
         // borderstyle is kept in the inherited horizontal alignment slot. drawBorder reads bit
         // 0x1000 for graded rings and bit 0x800 for dashed wireframe rings.
         setHAlign(Controller.toInt(value));
         handled = true;
      }
      else if ("borderoffset".equals(name)) {
         // borderoffset is kept in the vertical alignment slot. Its side bits drive both
         // updateBounds and drawBorder, so a change here moves the fill as well as the rings.
         setVAlign(Controller.toInt(value));
         handled = true;
      }
      else if ("bordercolor1".equals(name)) {
         borderColor1 = Controller.parseHex(value);
         handled = true;
      }
      else if ("bordercolor2".equals(name)) {
         borderColor2 = Controller.parseHex(value);
         handled = true;
      }
      
      // Border width and side flags feed the inner rectangle, so it is recomputed from the outer
      // box after any handled attribute. It is not recomputed for unknown names.
      if (handled) {
         // Example: borderoffset changes from 0x4000 to 0 with border 3. The reset puts innerY
         // back to y and innerHeight back to height, and updateBounds then writes nothing. Without
         // the reset, innerY would stay at y + 3.
         innerX = x;
         innerY = y;
         innerWidth = width;
         innerHeight = height;
         updateBounds();
      }
      return handled;
   }
   
   /**
    * Returns null for names it does not handle. color, gradient, arcwidth, border and the two flag
    * words come back in decimal. The four colours come back as lowercase hex without leading
    * zeros, so 0x00ff00 reads "ff00".
    */
   public String getAttribute(String name) {
      if ("color".equals(name)) {
         return Integer.toString(color);
      }
      else if ("gradient".equals(name)) {
         // gradient is a signed byte, so a value stored from "200" reads back as "-56"; its low
         // two bits still select the same fill.
         return Integer.toString(gradient);
      }
      else if ("arcwidth".equals(name)) {
         return Integer.toString(arcWidth);
      }
      else if ("foreground1".equals(name)) {
         return Integer.toHexString(foreground1);
      }
      else if ("foreground2".equals(name)) {
         return Integer.toHexString(foreground2);
      }
      else if ("border".equals(name)) {
         return Integer.toString(border);
      }
      else if ("borderstyle".equals(name)) {
         return Integer.toString(getHAlign());
      }
      else if ("borderoffset".equals(name)) {
         return Integer.toString(getVAlign());
      }
      else if ("bordercolor1".equals(name)) {
         return Integer.toHexString(borderColor1);
      }
      else if ("bordercolor2".equals(name)) {
         return Integer.toHexString(borderColor2);
      }
      return null;
   }

   /**
    * Fills the box with one-pixel stripes whose colour steps linearly from color1 towards color2.
    * Only bit 0x2 of gradientStyle is tested here: set gives columns, clear gives rows, so bit 0x1
    * matters only to paint's choice between solid and gradient. The graphics colour is not
    * restored afterwards.
    */
   public static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int color1, int color2, int arcWidth, int gradientStyle) {
      int lineWidth  = width;
      int lineHeight = 1;
      int iterations = height;
      int i = 0;
      boolean fillHorz = false;
      
      int r1, g1, b1, r2, g2, b2, r0, g0, b0;

      // Each colour is split into red, green and blue by setting it on the Graphics and reading
      // the components back, which overwrites the current colour.
      graphics.setColor(color1);
      r1 = graphics.getRedComponent();
      g1 = graphics.getGreenComponent();
      b1 = graphics.getBlueComponent();

      graphics.setColor(color2);
      r2 = graphics.getRedComponent();
      g2 = graphics.getGreenComponent();
      b2 = graphics.getBlueComponent();
      
      // For a 60 by 20 box, columns give 60 steps of 1 by 20 pixels, while rows give 20 steps of
      // 60 by 1 pixels.
      if ((gradientStyle & 0x2) > 0) {
         //horizontal fill
         lineWidth = 1;
         lineHeight = height;
         iterations = width;
         fillHorz = true;
      }
      
      // Paints two rounded caps in solid color1 and color2, each clipped to the first or last
      // arcWidth pixels along the stripe direction, then starts the stripe index at arcWidth.
      // Example with columns, width 100, arcWidth 10: the caps cover x to x+9 and x+90 to x+99, x
      // moves forward 5, and stripes i 10 to 99 land on x+5 to x+94.
      if (arcWidth > 0) {
         // The caller's clip is saved here because setClip replaces the clip for each cap rather
         // than intersecting it.
         int oldClipX = graphics.getClipX();
         int oldClipY = graphics.getClipY();
         int oldClipWidth = graphics.getClipWidth();
         int oldClipHeight = graphics.getClipHeight();
         
         if (fillHorz) {
            graphics.setColor(color1);
            graphics.setClip(x, y, arcWidth, height);
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcWidth);
            
            graphics.setColor(color2);
            graphics.setClip(x + width - arcWidth, y, arcWidth, height);
            // This shape starts arcWidth further right and is arcWidth narrower, so its right end
            // still lines up with x + width and only its rounded right end falls inside the clip.
            graphics.fillRoundRect((x + arcWidth), y, (width - arcWidth), height, arcWidth, arcWidth);

            x += arcWidth >> 1;
         }
         else {
            graphics.setColor(color1);
            // This is the row version of the same two caps, clipped to the top and bottom arcWidth
            // rows.
            graphics.setClip(x, y, width, arcWidth);
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcWidth);
            
            graphics.setColor(color2);
            graphics.setClip(x, y + height - arcWidth, width, arcWidth);
            graphics.fillRoundRect(x, (y + arcWidth), width, (height - arcWidth), arcWidth, arcWidth);

            y += arcWidth >> 1;
         }
         // The caller's clip is back in place before the stripes are drawn, so the stripes are not
         // limited to the cap regions.
         graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
         
         i += arcWidth;
      }
      
      // The colour at step i is the start colour plus i/iterations of the difference, truncated.
      // Example: red from 0 to 255 over 100 steps gives 127 at i 50 and 252 at i 99, so the
      // stripes reach color2 exactly only when the components are equal. Each component stays
      // between its two ends and so within the 0 to 255 that setColor(int, int, int) requires.
      for (;i < iterations; ++i) {
         r0 = r1 + (int)((r2 - r1) * i * 1.0 / iterations);
         g0 = g1 + (int)((g2 - g1) * i * 1.0 / iterations);
         b0 = b1 + (int)((b2 - b1) * i * 1.0 / iterations);
         
         graphics.setColor(r0, g0, b0);
         
         // Each stripe advances the origin one pixel along the stripe direction, so stripe i lies
         // at the start offset plus i minus the first index.
         graphics.fillRect(x, y, lineWidth, lineHeight);
         if (fillHorz) {
            ++x;
         }
         else {
            ++y;
         }
      }
   }

   // offset flags: 0x4000 top, 0x20000 bottom, 0x8000 left, 0x10000 right.
   // Wireframe borders are drawn dashed: 4 px dashes with 3 px gaps.
   public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int borderStyle, int offset, int border, int arcWidth, int borderColor1, int borderColor2) {
      // Draws the rings outward from the given inner box, starting with the outermost ring, j =
      // border, and ending with j = 1. Each ring is one round rect grown or shifted by j, clipped
      // to an edge strip or a corner square. Each smaller ring therefore paints over all but the
      // outermost pixel of the one before it, and every ring shows as a one-pixel band. Colour and
      // clip are saved first and restored before returning.
      int oldColor = graphics.getColor();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      
      // The two bits are independent, so a graded border can also be dashed.
      boolean solid = (borderStyle & 0x1000) != 0x1000;
      boolean wireframe = (borderStyle & 0x800) == 0x800;
      
      int r1, g1, b1, r2, g2, b2;

      graphics.setColor(borderColor1);
      r1 = graphics.getRedComponent();
      g1 = graphics.getGreenComponent();
      b1 = graphics.getBlueComponent();

      graphics.setColor(borderColor2);
      r2 = graphics.getRedComponent();
      g2 = graphics.getGreenComponent();
      b2 = graphics.getBlueComponent();

      // Example with border 4 and red running from 0 to 200: j 4, 3, 2 and 1 give 200, 150, 100
      // and 50. With a border of 0 or less the loop never runs, so nothing divides by border.
      for (int j = border; j >= 1; --j) {
         if (!solid) {
            graphics.setColor(r1 + (int)((r2 - r1) * j * 1.0 / border),
               g1 + (int)((g2 - g1) * j * 1.0 / border),
               b1 + (int)((b2 - b1) * j * 1.0 / border));
         }
         else {
            graphics.setColor(borderColor1);
         }
         // The left and right flags decide which top corners are drawn rounded. Every region is
         // built by resetting to the saved clip and then calling clipRect, because clipRect
         // intersects with the current clip; without the reset, a later region would be cut down
         // to its overlap with the earlier one.
         if ((offset & 0x4000) == 0x4000) {
            if ((offset & 0x8000) == 0x8000 && (offset & 0x10000) == 0x10000) {
               //should draw border around rounded corner tl and tr
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               // This corner square is arcWidth + 2 pixels on each side and starts at the inner
               // box's top-left corner. For example, arcWidth 8 gives a 10 by 10 square from (x,
               // y). It lies inside the inner box, which paint fills afterwards.
               graphics.clipRect(x, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  // Wireframe corners are outlined with drawRoundRect instead of filled, so each
                  // ring adds one arc line.
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               // Example: x 0, width 50 and arcWidth 8 give a square covering columns 41 to 50.
               graphics.clipRect(x + width - arcWidth - 1, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  // This strip is the whole band above the inner box, border pixels high and width
                  // + 2 * border wide, so it also covers the outer corner areas beside both corner
                  // squares.
                  graphics.clipRect(x - border, y - border, width + border * 2, border);
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  // Dashes repeat every 7 pixels and a last dash is forced onto the end. Example:
                  // x 10, width 30, border 2 gives stopX 35. Dashes start at 8, 15, 22 and 29;
                  // then stopX becomes 38 and the last dash covers 38 to 41, ending flush with x +
                  // width + border.
                  int stopX = x + width + border - 4 - 3;
                  int tdY = y - border;
                  
                  for (int stepX = x - border; stepX < stopX; stepX += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(stepX, tdY, 4, border);
                     
                     graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
                  }
                  
                  stopX += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stopX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x8000) == 0x8000) {
               //should draw border around rounded corner tl only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  // With only the left corner, the shape is shifted up and left by j instead of
                  // grown, so only its left end bends outward. The strip runs from border pixels
                  // left of x to x + width.
                  graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x - border, y - border, width + border, border);
                  graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopX = x + width - 4 - 3;
                  int tdY = y - border;
                  
                  for (int stepX = x - border; stepX < stopX; stepX += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(stepX, tdY, 4, border);
                     
                     graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopX += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stopX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x10000) == 0x10000) {
               //should draw border around rounded corner tr only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  // This mirrors the top-left case: the shape is shifted up and right by j, and
                  // the strip runs from x to border pixels past the right edge.
                  graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x, y - border, width + border, border);
                  graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopX = x + width + border - 4 - 3;
                  int tdY = y - border;
                  
                  for (int stepX = x; stepX < stopX; stepX += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(stepX, tdY, 4, border);
                     
                     graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopX += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stopX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
            }
            else if (!wireframe) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               // For a top edge with no corner flags, the shape is narrowed by j on each side and
               // grown by j vertically. Inside the strip above the inner box only its top edge
               // shows, so rings stop at x and x + width.
               graphics.clipRect(x, y - border, width, border);
               graphics.fillRoundRect(x + j, y - j, width - j * 2, height + j * 2, arcWidth, arcWidth);
            }
            else {
               // Without corners the dashes span only x to x + width. With x 10 and width 30 they
               // start at 10, 17, 24 and 31, and the last covers 36 to 39.
               int stopX = x + width - 4 - 3;
               int tdY = y - border;
               
               for (int stepX = x; stepX < stopX; stepX += 7) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stepX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x + j, y - j, width - j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               stopX += 3;
               
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(stopX, tdY, 4, border);
               
               graphics.fillRoundRect(x + j, y - j, width - j * 2, height + j * 2, arcWidth, arcWidth);
            }
            // Each side block ends on the saved clip, so the next side, and the next ring, start
            // from it.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         
         // The bottom side mirrors the top. Its strip starts at y + height, the first row below
         // the inner box.
         if ((offset & 0x20000) == 0x20000) {
            if ((offset & 0x8000) == 0x8000 && (offset & 0x10000) == 0x10000) {
               //should draw border around rounded corner bl and br
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               // The bottom corner squares start arcWidth + 1 rows above y + height, so with
               // arcWidth 8 and y + height 60 they cover rows 51 to 60.
               graphics.clipRect(x, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x - border, y + height, width + border * 2, border);
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  int stopX = x + width + border - 4 - 3;
                  // Dashes along the bottom sit in the border rows just below the last inner row.
                  int tdY = y + height;
                  
                  for (int stepX = x - border; stepX < stopX; stepX += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(stepX, tdY, 4, border);
                     
                     graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
                  }
                  
                  stopX += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stopX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x8000) == 0x8000) {
               //should draw border around rounded corner bl only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  // With only the bottom-left corner, the shape is shifted down and left by j.
                  graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x - border, y + height, width + border, border);
                  graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopX = x + width - 4 - 3;
                  int tdY = y + height;
                  
                  for (int stepX = x - border; stepX < stopX; stepX += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(stepX, tdY, 4, border);
                     
                     graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopX += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stopX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x10000) == 0x10000) {
               //should draw border around rounded corner br only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  // With only the bottom-right corner, the shape is shifted down and right by j.
                  graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x, y + height, width + border, border);
                  graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopX = x + width + border - 4 - 3;
                  int tdY = y + height;
                  
                  for (int stepX = x; stepX < stopX; stepX += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(stepX, tdY, 4, border);
                     
                     graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopX += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stopX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
            }
            else if (!wireframe) {
               // The clip already equals the saved one here, since every side block ends by
               // restoring it and setColor does not touch it. clipRect can therefore narrow it
               // directly.
               graphics.clipRect(x, y + height, width, border);
               graphics.fillRoundRect(x + j, y - j, width - j * 2, height + j * 2, arcWidth, arcWidth);
            }
            else {
               int stopX = x + width - 4 - 3;
               int tdY = y + height;
               
               for (int stepX = x; stepX < stopX; stepX += 7) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(stepX, tdY, 4, border);
                  
                  graphics.fillRoundRect(x + j, y - j, width - j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               stopX += 3;
               
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(stopX, tdY, 4, border);
               
               graphics.fillRoundRect(x + j, y - j, width - j * 2, height + j * 2, arcWidth, arcWidth);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         
         // The left side is the vertical counterpart of the top. The top and bottom flags choose
         // its rounded corners, and dashes step along y.
         if ((offset & 0x8000) == 0x8000) {
            if ((offset & 0x4000) == 0x4000 && (offset & 0x20000) == 0x20000) {
               //should draw border around rounded corner tl and bl
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  // This strip is the whole band left of the inner box, border pixels wide and
                  // height + 2 * border tall.
                  graphics.clipRect(x - border, y - border, border, height + border * 2);
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  // Example: y 0, height 30, border 2 gives stopY 25. Dashes start at -2, 5, 12
                  // and 19, and the last covers 28 to 31, flush with y + height + border.
                  int stopY = y + height + border - 4 - 3;
                  int tdX = x - border;
                  
                  for (int stepY = y - border; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x4000) == 0x4000) {
               //should draw border around rounded corner tl only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  // With only the top-left corner, the strip runs from border rows above y down to
                  // y + height.
                  graphics.clipRect(x - border, y - border, border, height + border);
                  graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height - 4 - 3;
                  int tdX = x - border;
                  
                  for (int stepY = y - border; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x - j, y - j, width, height, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x20000) == 0x20000) {
               //should draw border around rounded corner bl only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  // With only the bottom-left corner, the strip runs from y to border rows below
                  // the inner box.
                  graphics.clipRect(x - border, y, border, height + border);
                  graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height + border - 4 - 3;
                  int tdX = x - border;
                  
                  for (int stepY = y; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x - j, y + j, width, height, arcWidth, arcWidth);
               }
            }
            else {
               if (!wireframe) {
                  // The clip is already the saved one here, as at the plain bottom edge. The shape
                  // is grown by j horizontally and narrowed by j vertically, so only its left edge
                  // falls inside the strip.
                  graphics.clipRect(x - border, y, border, height);
                  graphics.fillRoundRect(x - j, y + j, width + j * 2, height - j * 2, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height - 4 - 3;
                  int tdX = x - border;
                  
                  for (int stepY = y; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x - j, y + j, width + j * 2, height - j * 2, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x - j, y + j, width + j * 2, height - j * 2, arcWidth, arcWidth);
               }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         // The right side mirrors the left, with its strip starting at x + width.
         if ((offset & 0x10000) == 0x10000) {
            if ((offset & 0x4000) == 0x4000 && (offset & 0x20000) == 0x20000) {
               //should draw border around rounded corner tr and br
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x + width, y - border, border, height + border * 2);
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height + border - 4 - 3;
                  int tdX = x + width;
                  
                  for (int stepY = y - border; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x - j, y - j, width + j * 2, height + j * 2, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x4000) > 0) {
               //should draw border around rounded corner tr only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x + width, y - border, border, height + border);
                  graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height - 4 - 3;
                  int tdX = x + width;
                  
                  for (int stepY = y - border; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x + j, y - j, width, height, arcWidth, arcWidth);
               }
            }
            else if ((offset & 0x20000) > 0) {
               //should draw border around rounded corner br only
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x + width - arcWidth - 1, y + height - arcWidth - 1, arcWidth + 2, arcWidth + 2);
               if (!wireframe) {
                  graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  graphics.drawRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
               
               if (!wireframe) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(x + width, y, border, height + border);
                  graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height + border - 4 - 3;
                  int tdX = x + width;
                  
                  for (int stepY = y; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x + j, y + j, width, height, arcWidth, arcWidth);
               }
            }
            else {
               if (!wireframe) {
                  // The clip is already the saved one here, so clipRect can narrow it directly to
                  // the column strip right of the inner box.
                  graphics.clipRect(x + width, y, border, height);
                  graphics.fillRoundRect(x - j, y + j, width + j * 2, height - j * 2, arcWidth, arcWidth);
               }
               else {
                  int stopY = y + height - 4 - 3;
                  int tdX = x + width;
                  
                  for (int stepY = y; stepY < stopY; stepY += 7) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                     graphics.clipRect(tdX, stepY, border, 4);
                     
                     graphics.fillRoundRect(x - j, y + j, width + j * 2, height - j * 2, arcWidth, arcWidth);
                  }
                  
                  stopY += 3;
                  
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(tdX, stopY, border, 4);
                  
                  graphics.fillRoundRect(x - j, y + j, width + j * 2, height - j * 2, arcWidth, arcWidth);
               }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }
      
      // The clip needs no restore here, because each side block already ended by resetting it.
      graphics.setColor(oldColor);
   }

   /**
    * Setting x, y, width or height updates the outer field and the matching inner field, then
    * updateBounds reapplies the insets. For example, width 40 with left and right flags and border
    * 2 ends as innerWidth 36. updateBounds also runs for names handed to the superclass.
    */
   public boolean setProperty(String name, String value) {
      boolean handled = false;
      if ("x".equals(name)) {
         x = Controller.toInt(value);
         innerX = x;
         handled = true;
      }
      else if ("y".equals(name)) {
         y = Controller.toInt(value);
         innerY = y;
         handled = true;
      }
      else if ("height".equals(name)) {
         height = Controller.toInt(value);
         innerHeight = height;
         handled = true;
      }
      else if ("width".equals(name)) {
         width = Controller.toInt(value);
         innerWidth = width;
         handled = true;
      }
      else {
         // Blank values skip the inherited resolve and are passed on exactly as given; non-blank
         // ones are resolved first.
         value = (value.trim().length() > 0) ? resolve(value) : value;
         handled = super.setProperty(name, value);
      }
      updateBounds();
      return handled;
   }

   /**
    * Derives the inner rectangle from x/y/width/height, border and the side flags in getVAlign()
    * (0x4000 top, 0x20000 bottom, 0x8000 left, 0x10000 right). Callers reset innerX..innerHeight to the
    * outer box first, because sides without a flag are left untouched.
    */
   public void updateBounds() {
      int valign = getVAlign();
      // Example: y 10, height 50, border 3. Top only gives innerY 13 and innerHeight 47. Top and bottom
      // give innerY 13 and innerHeight 44.
      if ((valign & 0x4000) == 0x4000) {
         innerY = y + border;
         innerHeight = height - border;
      }
      // With only the bottom flag, the top stays put. Example: y 10, height 50, border 3 gives
      // innerY 10 and innerHeight 47.
      if ((valign & 0x20000) == 0x20000) {
         // Both values are worked out again from the outer box rather than from the top branch's
         // result, so when both flags are set the top inset is counted once and not twice.
         innerY = ((valign & 0x4000) == 0x4000) ? y + border : y;
         innerHeight = (((valign & 0x4000) == 0x4000) ? height - 2 * border : height - border);
      }
      if ((valign & 0x8000) == 0x8000) {
         // With only the left flag: x 0, width 40, border 2 gives innerX 2 and innerWidth 38.
         innerX = x + border;
         innerWidth = width - border;
      }
      if ((valign & 0x10000) == 0x10000) {
         // Left and right mirror top and bottom. Example: x 0, width 40, border 2, both sides set
         // gives innerX 2 and innerWidth 36.
         innerX = ((valign & 0x8000) == 0x8000) ? x + border : x;
         innerWidth = (((valign & 0x8000) == 0x8000) ? width - 2 * border : width - border);
      }
   }
}
