/*
 * Builds a selectable list of items, optionally in several columns, and shows it in a fixed-height
 * view that scrolls as the selection moves. Items come either from CellRepository.findCells, with
 * the element template replayed once per item, or from inline commands that each open a row of
 * their own elements; each item's elements are stored as one entry of rows. paint redraws all rows
 * into an off-screen image as tall as the content and shows a view-high slice of it at
 * scrollOffset, beside a three-pixel scroll bar. Direction keys go through handle to moveNext and
 * movePrevious, which update selectedIndex and scrollOffset, move focus through updateFocus and
 * report the new item to the Controller.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.CellRepository;
import com.lorvomex.client.model.Coupon;
import com.lorvomex.client.view.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollGrid
  extends LayoutElement
{
  private int dataId;
  private int highlightColor;
  private int columns;
  private int rowHeight;
  private int contentHeight;
  private int viewHeight;
  /**
   * One entry per item: a Coupon from findCells or, for inline rows, the resolved command String.
   */
  private Vector items;
  /**
   * Used as a build cursor by the constructor, then as the index of the selected item into both
   * items and rows.
   */
  private int selectedIndex;
  /**
   * Index that moveNext and movePrevious leave; updateFocus reads it to unfocus that row.
   */
  private int previousSelected = -1;
  /**
   * Off-screen image holding every row, as wide as the parent and contentHeight high.
   */
  private Image buffer;
  private Image highlightImage;
  /**
   * Pixels of content scrolled above the view top; paint draws the buffer that far up.
   */
  private int scrollOffset;
  /**
   * One Vector of layout elements per item, in the same order as items.
   */
  private Vector rows;
  private String dataKey;
  private String dataParam;
  
  private boolean canScroll()
  {
    return this.contentHeight > this.viewHeight;
  }
  
  public ScrollGrid(LayoutElement parent, DelimitedReader reader)
  {
    super(parent, reader);
    // MarqueeText children only honour setVisible(false) when their parent has buffered set;
    // otherwise they stay visible and redraw every frame.
    this.buffered = true;
    this.parent.registerTarget("key_dir_all", this);
    this.parent.registerTarget("key_dir_all_rpt", this);
    this.viewHeight = evalInt(reader.nextString());
    // A view height below 1 stretches the view to the parent's bottom.
    if (this.viewHeight < 1) {
      this.viewHeight = (this.parent.getHeight() - this.posY);
    }
    this.dataId = evalInt(reader.nextString());
    this.dataKey = resolveText(reader.nextString());
    this.dataParam = reader.nextString();
    String highlight = reader.nextString();
    // An empty value gives the colour 255; a value starting with 'i' loads a highlight image whose
    // id follows the 'i'; anything else is evaluated as a colour.
    if (highlight.equals("")) {
      this.highlightColor = 255;
    } else if (highlight.charAt(0) == 'i') {
      this.highlightImage = CellRepository.getInstance().loadImage(evalInt(highlight.substring(1)));
    } else {
      this.highlightColor = evalInt(highlight);
    }
    // Clamped to 1 because columns divides row and cell positions and getWidth.
    this.columns = evalInt(reader.nextString());
    if (this.columns < 1) {
      this.columns = 1;
    }
    this.rows = new Vector();
    if (this.dataId > -1)
    {
      // Position of the row template; the reader is rewound there for every item, so each item
      // builds its own copies of the same elements.
      int beginAt = reader.getPosition();
      this.items = CellRepository.getInstance().findCells(this.dataId, this.dataKey, this.dataParam, null);
      int itemCount = this.items.size();
      if (itemCount == 0)
      {
        // No data: skip the row template up to its end marker
        String tag = null;
        do
        {
          tag = reader.nextString();
        } while ((tag != null) && (!tag.equals("emn")));
      }
      for (int i = 0; i < itemCount; i++)
      {
        Vector row = new Vector();
        this.rows.addElement(row);
        reader.setPosition(beginAt - 1);
        int done = 0;
        // Child constructors resolve '@' fields through resolveText, which reads
        // items.elementAt(selectedIndex), so selectedIndex must name the item being built.
        this.selectedIndex = i;
        while (done == 0)
        {
          LayoutElement element = null;
          // Each element entry starts with a tag and one skipped field. Tag 5 closes the template,
          // and tags 2, 1 and 3 build text, image and rectangle elements. Other tags build
          // nothing.
          int elementTag = Controller.parseIntSafe(reader.nextString());
          reader.skipField();
          if (elementTag == 5)
          {
            done = 1;
            // The row height is measured once, from the first item's elements, as the lowest
            // element bottom plus 3. While the first row is built, rowHeight is still 0, so those
            // elements are only moved down by 3.
            if (this.rowHeight < 1)
            {
              int size = row.size();
              for (int j = 0; j < size; j++)
              {
                LayoutElement elem = (LayoutElement)row.elementAt(j);
                if (elem.getHeight() + elem.getY() > this.rowHeight) {
                  this.rowHeight = (elem.getHeight() + elem.getY());
                }
              }
              this.rowHeight += 3;
            }
          }
          else
          {
            if (elementTag == 2) {
              element = new MarqueeText(this, reader);
            } else if (elementTag == 1) {
              element = new ImageLayout(this, reader);
            } else if (elementTag == 3) {
              element = new FilledRect(this, reader);
            }
            if (element != null)
            {
              // Moves the element into its item's grid cell: item 4 in 2 columns with rowHeight 26
              // is in grid row 2, so it moves 52 + 3 pixels down, in column 0.
              element.setY(element.getY() + this.selectedIndex / this.columns * this.rowHeight + 3);
              if (this.columns > 1) {
                // Later columns shift right by one column width each, for example 117 pixels per
                // column for a parent 240 wide in 2 columns.
                element.setX(element.getX() + this.selectedIndex % this.columns * getWidth());
              }
              row.addElement(element);
            }
          }
        }
      }
    }
    else
    {
      // Inline form: tag 6 opens an item whose command string follows, tag 7 ends it and tag 5
      // ends the list; element tags in between join the most recently opened row.
      this.items = new Vector();
      Vector row = null;
      boolean done;
      done = false;
      while (done != true)
      {
        LayoutElement element = null;
        int elementTag = Controller.parseIntSafe(reader.nextString());
        reader.skipField();
        if (elementTag == 5)
        {
          done = true;
          continue;
        }
        if (elementTag == 6)
        {
          String command = reader.nextString();
          this.items.addElement(resolveText(command));
          row = new Vector();
          this.rows.addElement(row);
          continue;
        }
        if (elementTag == 7)
        {
          // Advances the cursor, so the next item's elements are placed in its own cell.
          this.selectedIndex += 1;
          if (this.rowHeight < 1)
          {
            int size = row.size();
            for (int j = 0; j < size; j++)
            {
              LayoutElement elem = (LayoutElement)row.elementAt(j);
              if (elem.getHeight() + elem.getY() > this.rowHeight) {
                this.rowHeight = (elem.getHeight() + elem.getY());
              }
            }
            this.rowHeight += 3;
          }
          continue;
        }
        if (elementTag == 2) {
          element = new MarqueeText(this, reader);
        } else if (elementTag == 1) {
          element = new ImageLayout(this, reader);
        } else if (elementTag == 3) {
          element = new FilledRect(this, reader);
        }
        if (element != null)
        {
          element.setY(element.getY() + this.selectedIndex / this.columns * this.rowHeight + 3);
          if (this.columns > 1) {
            element.setX(element.getX() + this.selectedIndex % this.columns * getWidth());
          }
          row.addElement(element);
        }
      }
    }
    // Building used selectedIndex as a cursor; selection starts on the first item.
    this.selectedIndex = 0;
    // Rounded up, so a partly filled last row counts: 7 items in 3 columns with rowHeight 31 give 93.
    this.contentHeight = (this.rowHeight * ((this.items.size() + this.columns - 1) / this.columns));
    // A collection is requested and the thread yields before the buffer, which can be large, is
    // allocated.
    System.gc();
    Thread.yield();
    // At least one pixel high, so an empty list still has a buffer and paints empty.
    this.buffer = Image.createImage(this.parent.getWidth(), Math.max(this.contentHeight, 1));
  }
  
  public void paint(Graphics g)
  {
    int clipX = g.getClipX();int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // All rows are drawn into the buffer, which is then shown through a view-sized clip, shifted
    // up by scrollOffset.
    paintRows(this.buffer.getGraphics(), 0, 0, getWidth(), this.contentHeight);
    // The view is clipped to the columns' total width and viewHeight.
    g.clipRect(this.posX, this.posY, getWidth() * this.columns, getHeight());
    g.drawImage(this.buffer, this.posX, this.posY - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
    // The scroll bar sits in the 3-pixel strip just right of the last column.
    g.setClip(this.posX + getWidth() * this.columns, this.posY, 3, getHeight());
    drawScrollBar(g);
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /**
   * True as soon as one element of the row is visible.
   */
  private boolean containsVisible(Vector list)
  {
    boolean vis = false;
    int size = list.size();
    for (int i = 0; (i < size) && (!vis); i++)
    {
      LayoutElement elem = (LayoutElement)list.elementAt(i);
      if (elem.isVisible()) {
        vis = true;
      }
    }
    return vis;
  }
  
  /**
   * Only the selected row and rows with a visible element get a background: the highlight for the
   * selected row and white for the others. A highlight image replaces the selected row's fill.
   */
  protected void paintRows(Graphics g, int x1, int y1, int w, int h)
  {
    int selRow = this.selectedIndex;
    g.translate(x1, y1);
    int rowCount = this.rows.size();
    for (int i = 0; i < rowCount; i++)
    {
      boolean rowVis = false;
      Vector row = (Vector)this.rows.elementAt(i);
      if ((selRow == i) || (containsVisible(row)))
      {
        // Item i sits in grid row i / columns and column i % columns; with 3 columns, item 4 is at
        // row 1, column 1.
        int gridY = i / this.columns * this.rowHeight;int gridX = i % this.columns * w;
        rowVis = true;
        if ((this.highlightImage == null) || (selRow != i))
        {
          int oldCol = g.getColor();
          g.setColor(selRow == i ? this.highlightColor : 16777215);
          g.fillRect(gridX, gridY, w, this.rowHeight);
          g.setColor(oldCol);
        }
        else
        {
          // The highlight image is tiled across the cell width.
          for (int j = 0; j < w; j += this.highlightImage.getWidth()) {
            g.drawImage(this.highlightImage, gridX + j, gridY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      int size = row.size();
      for (int j = 0; j < size; j++)
      {
        LayoutElement elem = (LayoutElement)row.elementAt(j);
        // Enabling the elements of a drawn row makes scrolling text redraw its own buffer with its
        // current colours.
        if (rowVis) {
          elem.setEnabled(true);
        }
        // Every element is painted; each one's own visible flag decides whether it draws.
        elem.paint(g);
      }
    }
    g.translate(-x1, -y1);
  }
  
  protected void drawScrollBar(Graphics g)
  {
    int col = g.getColor();
    // h is the clip height that paint set from getHeight, so the bar spans the view.
    int x1 = this.posX + getWidth() * this.columns;int y1 = this.posY;int h = g.getClipHeight();
    g.setColor(12632256);
    g.fillRect(x1, y1, 3, h);
    // The thumb is drawn only when the content exceeds the view, scaled by h / contentHeight:
    // viewHeight 100, contentHeight 300, scrollOffset 60 and h 100 give a 33-pixel thumb at 20.
    if (canScroll())
    {
      g.setColor(3342489);
      int markH = this.viewHeight * h / this.contentHeight;
      int markY = this.scrollOffset * h / this.contentHeight;
      g.fillRect(x1, y1 + markY, 3, markH);
    }
    g.setColor(col);
  }
  
  public String resolveText(String text)
  {
    if (text.equals("")) {
      return "";
    }
    if (text.charAt(0) == '@')
    {
      // Inline items are command strings: "@cmd" yields the string, and every other '@' field is
      // empty.
      if ((this.items.elementAt(this.selectedIndex) instanceof String))
      {
        if (text.equals("@cmd")) {
          return (String)this.items.elementAt(this.selectedIndex);
        }
        return "";
      }
      Coupon data = (Coupon)this.items.elementAt(this.selectedIndex);
      // For a Coupon, the text after '@' names the attribute.
      return data.getAttribute(text.substring(1));
    }
    if (text.equals("^SPC_TIMELEFT"))
    {
      Coupon data = (Coupon)this.items.elementAt(this.selectedIndex);
      long expiresAt = data.getExpiryMillis();
      // Counts whole days left: 100 days give "Expires in 3 months", 20 give "Expires in 2 weeks"
      // and 360 give "Expires in 1 year". Less than a day gives "Expires today", and an expired
      // item gives the empty string.
      long left = expiresAt - System.currentTimeMillis();
      String value = "";
      if (left > 0L)
      {
        int daysLeft = (int)(left / 86400000L);
        if (daysLeft > 367) {
          value = "Expires in > 1 year";
        } else if (daysLeft > 351) {
          value = "Expires in 1 year";
        } else if (daysLeft >= 56) {
          value = "Expires in " + daysLeft / 30 + " months";
        } else if (daysLeft >= 14) {
          value = "Expires in " + daysLeft / 7 + " weeks";
        } else if (daysLeft >= 6) {
          value = "Expires in 1 week";
        } else if (daysLeft >= 2) {
          value = "Expires in " + daysLeft + " days";
        } else if (daysLeft == 1) {
          value = "Expires tomorrow";
        } else {
          value = "Expires today";
        }
      }
      return value;
    }
    if (text.equals("^TOPCNT"))
    {
      Coupon data = (Coupon)this.items.elementAt(this.selectedIndex);
      // A negative count gives an empty string; otherwise the count is shown in parentheses.
      int qty = data.countUnusedInGroup();
      if (qty > -1) {
        return "(" + qty + ")";
      }
      return "";
    }
    return super.resolveText(text);
  }
  
  public int getWidth()
  {
    // Width of one column minus 3: a parent 240 wide in 2 columns gives 117.
    return this.parent.getWidth() / this.columns - 3;
  }
  
  public int getHeight()
  {
    return this.viewHeight;
  }
  
  public void handle(String input)
  {
    synchronized (GameCanvas.stateLock)
    { 
      // Up and down move by a whole grid row, that is, columns single steps; left and right move
      // one step, and only in grids with more than one column.
      if (input.startsWith("key_dir_down"))
      {
        // The early returns here skip marking the grid visible and the canvas state update at the
        // end.
        if (this.items.size() == 0) {
          return;
        }
        for (int i = 0; i < this.columns; i++) {
          moveNext();
        }
      }
      else
      {
        if (input.startsWith("key_dir_up"))
        {
          if (this.items.size() == 0) {
            return;
          }
          for (int i = 0; i < this.columns; i++) {
            movePrevious();
          }
        }
        else
        {
          if (input.startsWith("key_dir_left"))
          {
            if (this.columns < 2) {
              return;
            }
            movePrevious();
          }
          else
          {
            if (input.startsWith("key_dir_right"))
            {
              if (this.columns < 2) {
                return;
              }
              moveNext();
            }
            else
            {
              if (input.startsWith("overlay"))
              {
                // overlay moves the grid by the argument times rowHeight and shrinks the view by
                // the same amount when its bottom would pass the canvas height; with rowHeight 26
                // and argument 1, posY grows by 26.
                String arg = Controller.extractArgument(input);
                int amt = Controller.parseIntSafe(arg);
                int shift = amt * this.rowHeight;
                this.posY += shift;
                if (this.posY + this.viewHeight > Controller.getInstance().getCanvasHeight()) {
                  this.viewHeight -= shift;
                }
                // scrollOffset follows the shift unless the first item is selected.
                if (this.selectedIndex != 0) {
                  this.scrollOffset += shift;
                }
              }
            }
          }
        }
      }
    }
    
    // Every input that gets here, recognised or not, marks the grid visible and sets canvas state
    // 10.
    this.visible = true;
    Controller.getInstance().setCanvasState(10);
  }
  
  public void setDisplayedByName(String name, boolean show)
  {
    super.setDisplayedByName(name, show);
    // Only the selected row's elements are affected; an empty list has none.
    if (this.rows.isEmpty()) {
      return;
    }
    Vector v = (Vector)this.rows.elementAt(this.selectedIndex);
    for (int i = 0; i < v.size(); i++) {
      ((LayoutElement)v.elementAt(i)).setDisplayedByName(name, show);
    }
  }
  
  /**
   * Passes val to every element of every row; since this grid is buffered, its MarqueeText
   * children honour it.
   */
  public void setVisible(boolean val)
  {
    super.setVisible(val);
    int rowCount = this.rows.size();
    for (int i = 0; i < rowCount; i++)
    {
      Vector row = (Vector)this.rows.elementAt(i);
      int size = row.size();
      for (int j = 0; j < size; j++)
      {
        LayoutElement elem = (LayoutElement)row.elementAt(j);
        elem.setVisible(val);
      }
    }
  }
  
  public void setPositionByName(String name, int newX, int newY)
  {
    // As with setDisplayedByName, only the selected row's elements receive the change.
    super.setPositionByName(name, newX, newY);
    if (this.rows.isEmpty()) {
      return;
    }
    Vector v = (Vector)this.rows.elementAt(this.selectedIndex);
    for (int i = 0; i < v.size(); i++) {
      ((LayoutElement)v.elementAt(i)).setPositionByName(name, newX, newY);
    }
  }
  
  public void activate()
  {
    // Focuses the first row with no previous row to unfocus and reports item 0, unless there are
    // no items; selectedIndex itself is not changed here.
    updateFocus(0, -1);
    if ((this.items == null) || (this.items.size() == 0)) {
      return;
    }
    Object data = this.items.elementAt(0);
    Controller.getInstance().setTarget(data, 0);
  }
  
  /**
   * With no item or one item there is nothing to move to.
   */
  public void moveNext()
  {
    if (this.items.size() <= 1) {
      return;
    }
    this.previousSelected = this.selectedIndex;
    this.selectedIndex += 1;
    // Stepping past the last item wraps to the first and scrolls back to the top.
    if (this.selectedIndex >= this.items.size())
    {
      this.selectedIndex = 0;
      this.scrollOffset = 0;
    }
    else if ((this.selectedIndex / this.columns + 1) * this.rowHeight > this.scrollOffset + this.viewHeight)
    {
      // Scrolls one row when the selected item's grid row ends below the view. With rowHeight 30,
      // viewHeight 100 and one column, index 3 ends at 120 > 100 and scrollOffset becomes 30;
      // index 2 ends at 90 and nothing scrolls.
      this.scrollOffset += this.rowHeight;
    }
    // After focus moves, the Controller is given the new item and its index.
    updateFocus(this.selectedIndex, this.previousSelected);
    Controller.getInstance().setTarget(this.items.elementAt(this.selectedIndex), this.selectedIndex);
  }
  
  public void movePrevious()
  {
    if (this.items.size() <= 1) {
      return;
    }
    this.previousSelected = this.selectedIndex;
    this.selectedIndex -= 1;
    if (this.selectedIndex < 0)
    {
      // Stepping before the first item wraps to the last and, when the content overflows, scrolls
      // to the bottom.
      this.selectedIndex = (this.items.size() - 1);
      if (this.contentHeight > this.viewHeight) {
        this.scrollOffset = (this.contentHeight - this.viewHeight);
      }
    }
    else
    {
      // Items in the first grid row scroll to the top. Otherwise the view scrolls up one row when
      // the item's row begins above the view. With scrollOffset 30 and rowHeight 30, index 1
      // starts at 30 and stays put.
      if (this.selectedIndex / this.columns == 0) {
        this.scrollOffset = 0;
      } else if (this.selectedIndex / this.columns * this.rowHeight < this.scrollOffset) {
        this.scrollOffset -= this.rowHeight;
      }
    }
    updateFocus(this.selectedIndex, this.previousSelected);
    Controller.getInstance().setTarget(this.items.elementAt(this.selectedIndex), this.selectedIndex);
  }
  
  public void reset()
  {
    // Every element is reset first, then rows, buffer and items are dropped; after that,
    // updateFocus and activate return early because they check for null.
    int rowCount = this.rows.size();
    for (int i = 0; i < rowCount; i++)
    {
      Vector row = (Vector)this.rows.elementAt(i);
      int size = row.size();
      for (int j = 0; j < size; j++)
      {
        LayoutElement elem = (LayoutElement)row.elementAt(j);
        elem.reset();
      }
    }
    this.rows = null;
    this.buffer = null;
    this.items = null;
    System.gc();
    Thread.yield();
  }
  
  private void updateFocus(int newPos, int oldPos)
  {
    // An empty or reset grid has nothing to focus.
    if ((this.rows == null) || (this.rows.isEmpty())) { return;
    }
    Vector v = (Vector)this.rows.elementAt(newPos);
    int size = v.size();
    for (int i = 0; i < size; i++)
    {
      LayoutElement elem = (LayoutElement)v.elementAt(i);
      // Focusing a scrolling text element starts its scroll and switches its colours.
      elem.setFocused(true);
    }
    // The row to unfocus is read from previousSelected; oldPos only says whether there is one.
    // Its elements are made visible so the row is drawn again without the highlight.
    if (oldPos != -1)
    {
      Vector old = (Vector)this.rows.elementAt(this.previousSelected);
      int oldSize = old.size();
      for (int i = 0; i < oldSize; i++)
      {
        LayoutElement elem = (LayoutElement)old.elementAt(i);
        elem.setFocused(false);
        elem.setVisible(true);
      }
    }
  }
}
