/*
 * Base for every item in a layout: it holds the name, the position and the visible, enabled,
 * displayed and focus flags, and reads the common leading fields of a layout record. Listener,
 * key-target and value-resolution calls pass up the parent chain to the container, which answers
 * them; only four exact screen-metric names are resolved locally from the parent's size.
 * Subclasses supply painting, event handling, reset and size, and may override tick, which the
 * container's Timer calls.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.CommandHandler;
import com.lorvomex.client.Controller;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutElement implements CommandHandler
{
  protected boolean visible = true;
  protected boolean enabled = true;  // whether or not this element is available
  /**
   * The container paints only elements with this flag set; name-based calls change it, while
   * visible is set separately.
   */
  protected boolean displayed = true;  // whether this element will show up or not.
  protected boolean buffered = false;
  protected boolean selected = false;
  protected boolean focused = false;

  protected String name;
  protected int posX;
  protected int posY;
  protected LayoutElement parent;

  public LayoutElement(LayoutElement parent)
  {
    this.parent = parent;
  }

  // read the common fields (name, position, display flag) from the layout spec
  // --> this should take place AFTER setting the parent value.
  public LayoutElement(LayoutElement parent, DelimitedReader reader)
  {
    // Fields are read in a fixed order, name, x, y and display flag, leaving the reader on the
    // subclass's first field.
    this(parent);
    name = reader.nextString();
    posX = evalInt(reader.nextString());
    posY = evalInt(reader.nextString());

    // now set current visibility
    String visString = parent.resolveText(reader.nextString()); // empty or 1 means displayed

    // An empty resolved value or one that parses to 1 shows the element; anything else hides it.
    if (visString.equals("") || Controller.parseIntSafe(visString) == 1)
      displayed = true;
    else
      displayed = false;
  }

  // pass this on to container
  public void addListener(LayoutElement element)
  {
    // Without a parent the call is dropped, so the element is never ticked.
    if (parent != null)
      parent.addListener(element);
  }

  // pass this on to container
  public void removeListener(LayoutElement element)
  {
    if (parent != null)
      parent.removeListener(element);
  }

  public void setVisible(boolean flag)
  {
    this.visible = flag;
  }

  public void setEnabled(boolean flag)
  {
    this.enabled = flag;
    // enabling also makes the element visible
    if (enabled) this.setVisible(this.enabled);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setFocused(boolean flag)
  {
    this.focused = flag;
  }

  public int getX()
  {
    return posX;
  }

  public int getY()
  {
    return posY;
  }

  public void setX(int x)
  {
    this.posX = x;
  }

  public void setY(int y)
  {
    this.posY = y;
  }

  public String getName()
  {
    return name;
  }

  public LayoutElement getParent()
  {
    return parent;
  }

  // methods to display this element
  public void setDisplayedByName(String name, boolean isDisplayed)
  {
    // The name compares without case, and visible is forced true even when the element is being
    // hidden.
    if (matchesIgnoreCase(this.name, name))
    {
      this.displayed = isDisplayed;
      this.setVisible(true);
    }
  }

  public void setPositionByName(String name, int x, int y)
  {
    if (matchesIgnoreCase(this.name, name))
    {
      this.posX = x;
      this.posY = y;
      this.setVisible(true);
    }
  }

  public boolean isDisplayed()
  {
    return displayed;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public boolean isFocused()
  {
    return focused;
  }

  public String getValue()
  {
    return "";
  }

  public boolean registerTarget(String key, LayoutElement target)
  {
    if (parent != null)
      return parent.registerTarget(key, target);

    return false;
  }

  public abstract void paint(Graphics g);

  public abstract void handle(String eventName);

  public abstract void reset();

  public void tick()
  {
  }

  public abstract int getWidth();

  public abstract int getHeight();

  /**
   * The four exact '^SRN_' names are answered from the parent's size with integer division,
   * matching the container's shift for non-negative sizes; all other text goes to the parent,
   * which must be non-null.
   */
  public String resolveText(String sourceVal)
  {
    if (sourceVal == null || sourceVal.equals(""))
      return "";
    else if (sourceVal.equals("^SRN_WIDTH"))
      return parent.getWidth() + "";
    else if (sourceVal.equals("^SRN_HEIGHT"))
      return parent.getHeight() + "";
    else if (sourceVal.equals("^SRN_HCENTER"))
      return (parent.getWidth() / 2) + "";
    else if (sourceVal.equals("^SRN_VCENTER"))
      return (parent.getHeight() / 2) + "";
    else
      return parent.resolveText(sourceVal);
  }

  public int evalInt(String val)
  {
    // val must not be null, unlike resolveText, which accepts null.
    if (val.equals(""))
      return 0;
    // screen metrics
    else if (val.equals("^SRN_WIDTH"))
    {
      return parent.getWidth();
    }
    else if (val.equals("^SRN_HEIGHT"))
    {
      return parent.getHeight();
    }
    else if (val.equals("^SRN_HCENTER"))
    {
      return (parent.getWidth() / 2);
    }
    else if (val.equals("^SRN_VCENTER"))
    {
      return (parent.getHeight() / 2);
    }

    else

      return parent.evalInt(val);
  }

  public boolean matchesIgnoreCase(String first, String second)
  {
    // The first argument must be non-null; a null second argument simply gives false.
    if (first.equalsIgnoreCase(second))
      return true;

    return false;
  }
}
