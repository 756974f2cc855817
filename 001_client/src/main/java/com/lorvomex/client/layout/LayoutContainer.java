/*
 * Builds a screen layout from a colon-delimited record stored in the cell repository, turning each
 * record either into a drawable element or into effects on the Controller such as key bindings,
 * handler commands, labels and queued commands. Field text is resolved through resolveText and
 * evalInt, which understand '^SRN_' screen metrics, '^WGT_' lookups of elements already loaded and
 * 'x[op]y' arithmetic, and otherwise defer to the Controller. Events are routed by their
 * three-letter prefix in handle, while one shared Timer ticks the elements registered as
 * listeners. Elements paint in load order, so later records draw over earlier ones, and a '^WGT_'
 * or 'LAST_' reference only sees elements loaded before it.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.CommandHandler;
import com.lorvomex.client.Controller;
import com.lorvomex.client.model.CellRepository;
import com.lorvomex.client.util.EscapedTokenizer;
import com.lorvomex.client.view.GameCanvas;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Root of its element tree: it passes null as its own parent, so it overrides the LayoutElement
 * methods that would otherwise defer to a parent.
 */
public class LayoutContainer extends LayoutElement implements CommandHandler
{
  /**
   * Number of moveNext steps for the next ScrollGrid loaded; loadElement counts it down to zero,
   * so only the first grid of a layout is advanced and any later grid is activated instead.
   */
  private int repeatCount;

  private Vector elements = new Vector();
  /**
   * Maps key event names either to a command string from a type 15 record or to a LayoutElement
   * from registerTarget; dispatchKey tells the two apart with instanceof.
   */
  private Hashtable namedTargets = new Hashtable();
  /**
   * Created on the first type 12 record and left null otherwise, which runHandler checks before
   * any lookup.
   */
  private Hashtable handlers;

  // elements ticked by the timer; created on demand
  Vector listeners;
  /**
   * Non-null only between startTimer and stopTimer; stopTimer cancels it and clears the field so
   * that a later startTimer builds a fresh Timer.
   */
  private Timer timer;

  public LayoutContainer()
  {
    super(null);
  }

  // constructor for loading layouts
  public LayoutContainer(int layoutId, int repeatCount)
  {
    super(null);
    this.repeatCount = repeatCount;
    
    // create new reader for this data
    byte[] data = CellRepository.getInstance().getLayout(layoutId);
    // Without layout data the container stays empty, and the Controller is sent home instead.
    if (data == null)
    {
      Controller.getInstance().enqueueCommands("nav_gohome");
      return;
    }
    DelimitedReader reader = new DelimitedReader(data, ':', 4);

    // skip the two header fields
    reader.skipField();
    reader.skipField();

    // Each pass hands the reader to loadElement, which reads one record's type and its
    // type-specific fields.
    while (reader.hasMore())
    {
      loadElement(reader);
    }

  }

  /**
   * Visual types build their element from the reader and append it to elements; types 8, 12, 13
   * and 15 only read strings and update the Controller, the handler map or the key targets. A type
   * not listed here adds nothing.
   */
  private void loadElement(DelimitedReader reader)
  {
    // read info about the layout element
    int type = Controller.parseIntSafe(reader.nextString());
    reader.skipField();

    if (type == 2)
    {
      MarqueeText mt = new MarqueeText(this, reader);
      elements.addElement(mt);
    }
    else if (type == 1)
    {
      ImageLayout img = new ImageLayout(this, reader);
      elements.addElement(img);
    }
    else if (type == 3)
    {
      FilledRect fr = new FilledRect(this, reader);
      elements.addElement(fr);
    }
    else if (type == 17)
    {
      ProgressBar pb = new ProgressBar(this, reader);
      elements.addElement(pb);
    }
    else if (type == 16)
    {
      FrameAnimation anim = new FrameAnimation(this, reader);
      elements.addElement(anim);
    }
    else if (type == 14)
    {
      MessageOverlay overlay = new MessageOverlay(this, reader);
      elements.addElement(overlay);
    }
    // key target mapped to commands; the first registration wins
    else if (type == 15)
    {
      reader.skipField();
      // Key and target both go through resolveText, so either may be a '^SRN_' or '^WGT_'
      // reference or a Controller value.
      String keyTemplate = resolveText(reader.nextString());
      String target = resolveText(reader.nextString());
      // A key bound earlier, by a record or by registerTarget, keeps its first target.
      if (namedTargets.get(keyTemplate) == null)
      {
        namedTargets.put(keyTemplate, target);
      }
    }
    // handler commands looked up by "hnd" events
    else if (type == 12)
    {
      String cmd = reader.nextString();
      String handler = reader.nextString();
      if (handlers == null) handlers = new Hashtable();
      // Unlike key targets, a repeated handler name replaces the earlier command.
      handlers.put(cmd, handler);
    }
    else if (type == 8)
    {
      String field = reader.nextString();
      String isDefault = reader.nextString();
      String text = resolveText(reader.nextString());
      String commands = reader.nextString();

      Controller controller = Controller.getInstance();
      // Only the literal "default" selects the label set; any other value sets the ticker titles.
      // A blank text leaves the Controller untouched.
      if (isDefault.equals("default"))
      {
        if (!text.trim().equals(""))
        {
          controller.setUseLabels(true);
          controller.setHeaders(field, text, commands);
        }
      }
      else
      {
        if (!text.trim().equals(""))
        {
          controller.setUseTicker(true);
          controller.setTitles(field, text, commands);
        }
      }
    }
    else if (type == 13)
    {
      reader.skipField();
      // The commands are resolved and queued while the layout is still loading, so a '^WGT_'
      // reference here only sees elements loaded before this record.
      String commands = resolveText(reader.nextString());
      Controller.getInstance().enqueueCommands(commands);
    }
    else if (type == 9)
    {
      PagedLayout pl = new PagedLayout(this, reader);
      elements.addElement(pl);
    }
    else if (type == 4)
    {
      ScrollGrid sc = new ScrollGrid(this, reader);
      elements.addElement(sc);
      // For example, repeatCount 3 calls moveNext three times on the first grid and leaves the
      // count at 0.
      if (repeatCount == 0)
      {
        sc.activate();  // no repeat count: activate the first item
      }
      else
      {
        while (repeatCount > 0)
        {
          sc.moveNext();
          repeatCount--;
        }
      }
    }
    else if (type == 11)
    {
      PinField pf = new PinField(this, reader);
      elements.addElement(pf);
    }
    else if (type == 18)
    {
      TextEntryBox tbox = new TextEntryBox(this, reader);
      elements.addElement(tbox);
    }
  }

  /**
   * An empty value gives "". After a leading '^' the next three characters pick the source and the
   * text after the fourth is its key: '^SRN_HCENTER' gives half the canvas width as text, and
   * '^WGT_score_VALUE' gives the value of the element named "score". An unknown code returns the
   * text after '^' unchanged; text without '^' is resolved by the Controller.
   */
  public String resolveText(String sourceVal)
  {
    if (sourceVal.length() < 1)
      return "";
    else if (sourceVal.charAt(0) == '^')
    {
      sourceVal = sourceVal.substring(1);
      // A '^' value needs at least three more characters here, and four for SRN and WGT, or
      // substring throws.
      String objCode = sourceVal.substring(0, 3);

      // the first three characters after '^' select the source of the value
      if (objCode.equals("SRN"))  // screen metric
      {
        sourceVal = sourceVal.substring(4);
        return screenMetric(sourceVal) + "";
      }
      else if (objCode.equals("WGT"))
      {
        return getElementValue(sourceVal.substring(4));
      }
      else
      {
        return sourceVal;
      }
    }
    return Controller.getInstance().resolveValue(sourceVal);
  }

  /**
   * Splits at the last '[', evaluates both sides recursively and applies the operator, so chains
   * run left to right without precedence. On a 240-pixel-wide canvas,
   * '^SRN_WIDTH[-]^SRN_HCENTER[/]^SRN_HCENTER' splits into '^SRN_WIDTH[-]^SRN_HCENTER'
   * (240-120=120) and '^SRN_HCENTER' (120), giving 1.
   */
  public int evalInt(String sourceVal)
  {
    if (sourceVal.length() < 1)
      return 0;
    else
    {
      // format this way: 'x[op]y', split at the last '[' and evaluated recursively.
      if (sourceVal.indexOf('[') > 0)
      {
        String xVal = sourceVal.substring(0, sourceVal.lastIndexOf('['));
        // The operator is the one character after '[', and the right operand starts after the ']'
        // that follows it, so each operator has exactly one character.
        String op = sourceVal.substring(xVal.length() + 1, xVal.length() + 2);
        String yVal = sourceVal.substring(xVal.length() + 3);
        int left = evalInt(xVal);
        int right = evalInt(yVal);
        if (op.equals("+"))
          return left + right;
        else if (op.equals("-"))
          return left - right;
        else if (op.equals("*"))
          return left * right;
        else if (op.equals("/"))
        {
          // Division by zero gives 0 instead of throwing.
          if (right == 0) return 0;
          return left / right;
        }
      }
      // Reached when there is no '[' past the first character, or when the operator is none of + -
      // * /; the whole string is then read as one term. Unknown '^' codes give 0 here, whereas
      // resolveText returns their text.
      if (sourceVal.charAt(0) == '^')
      {
        sourceVal = sourceVal.substring(1);
        String objCode = sourceVal.substring(0, 3);

        // the first three characters after '^' select the source of the value
        if (objCode.equals("SRN"))  // screen metric
        {
          sourceVal = sourceVal.substring(4);
          return screenMetric(sourceVal);
        }
        else if (objCode.equals("WGT"))
        {
          return Controller.parseIntSafe(getElementValue(sourceVal.substring(4)));
        }
        else
        {
          return 0;
        }
      }
      // Plain terms go through resolveText, and parseIntSafe turns the resulting text into the
      // number.
      return (Controller.parseIntSafe(resolveText(sourceVal)));
    }
  }

  /**
   * Splits at the first '_', so the element name cannot contain '_' and the input must contain
   * one: 'bar_WIDTH' returns the width, as text, of the first loaded element named exactly "bar".
   * A missing element or an unknown variable gives "".
   */
  private String getElementValue(String elName)
  {
    String varName;
    String elementId;
    LayoutElement which = null;

    // split 'name_VARIABLE' into the element name and the requested variable
    elementId = elName.substring(0, elName.indexOf('_'));
    varName = elName.substring(elementId.length() + 1);

    int size = elements.size();
    for (int i = 0; i < size && which == null; ++i)
    {
      LayoutElement el = (LayoutElement) elements.elementAt(i);
      if (el.getName().equals(elementId))
        which = el;
    }
    if (which != null)
    {
      if (varName.equals("X"))  // X position
        return which.getX() + "";
      else if (varName.equals("Y"))  // Y position
        return which.getY() + "";
      else if (varName.equals("WIDTH"))  // width
        return which.getWidth() + "";
      else if (varName.equals("HEIGHT"))  // height
        return which.getHeight() + "";
      else if (varName.equals("VALUE"))  // displayed value
        return which.getValue();
    }
    return "";
  }

  /**
   * Canvas sizes come from the Controller; the centre values halve with a shift, so an odd width
   * of 175 gives 87. Unknown names give 0.
   */
  private int screenMetric(String sourceVal)
  {
    // return the requested value
    if (sourceVal.equals("WIDTH"))  // get width
    {
      return getWidth();
    }
    else if (sourceVal.equals("HEIGHT"))  // get height
    {
      return getHeight();
    }
    else if (sourceVal.equals("HCENTER"))  // half of the width
    {
      return (getWidth() >> 1);
    }
    else if (sourceVal.equals("VCENTER"))  // half of the height
    {
      return (getHeight() >> 1);
    }
    else if (sourceVal.equals("LAST_BM"))  // last element's bottom edge
    {
      // While loading, "last" is the element loaded just before the current record, because
      // elements grows as records are read.
      if (elements.size() < 1)
        return 0;
      LayoutElement el = (LayoutElement) elements.lastElement();
      return el.getY() + el.getHeight();
    }
    else if (sourceVal.equals("LAST_TM"))  // last element's top edge
    {
      if (elements.size() < 1)
        return 0;
      return ((LayoutElement) elements.lastElement()).getY();
    }
    else if (sourceVal.equals("LOWEST_BM"))  // lowest bottom edge of any element
    {
      // Starts at 0, so an empty container or elements lying wholly above the top edge give 0.
      int bottomEdge = 0;
      int size = elements.size();
      for (int i = 0; i < size; ++i)
      {
        LayoutElement el = (LayoutElement) elements.elementAt(i);
        if (el.getY() + el.getHeight() > bottomEdge)
        {
          bottomEdge = el.getY() + el.getHeight();
        }
      }
      return bottomEdge;
    }
    return 0;
  }

  /**
   * An event name is a three-letter prefix, one separator character and a value: for 'prg_x' the
   * value is 'x'. Names shorter than four characters make substring throw. Key and handler events
   * pass on the whole name; the others pass only the value.
   */
  public void handle(String eventName)
  {
    String pre = eventName.substring(0, 3);
    String value = eventName.substring(4);

    if (pre.equals("pag"))
    {
      this.handlePageCommand(value);
    }
    else if (pre.equals("prg"))
    {
      // Only the first ProgressBar in load order receives the value.
      int size = elements.size();
      for (int i = 0; i < size; ++i)
      {
        if (elements.elementAt(i) instanceof ProgressBar)
        {
          ((LayoutElement) elements.elementAt(i)).handle(value);
          return;
        }
      }
    }
    else if (pre.equals("btn"))
    {
      Controller controller = Controller.getInstance();
      if (value.equals("cancel"))
      {
        String command = controller.getDetailLabel();
        // A command runs only when the matching Controller flag is on and the stored text is
        // longer than one character: cancel uses the ticker flag and the detail label, default
        // uses the label flag and the right label.
        if (controller.isUseTicker() && command != null && command.length() > 1)
        {
          controller.enqueueCommands(resolveText(command));
        }
      }
      else if (value.equals("default"))
      {
        String command = controller.getRightLabel();
        if (controller.isUseLabels() && command != null && command.length() > 1)
        {
          controller.enqueueCommands(resolveText(command));
        }
      }
    }
    // key events go to the registered target
    else if (pre.equals("key"))
    {
      this.dispatchKey(eventName);
    }
    // run a handler defined by the layout
    else if (pre.equals("hnd"))
    {
      runHandler(eventName);
    }
    else if (pre.equals("wgt"))  // notification forwarded to a named element
    {
      handleNotify(value);
    }
  }

  /**
   * Handles 'visible' with the argument text 'name,flag' and 'setloc' with 'name,x,y'; other
   * commands are ignored. Both split at commas before resolving, and an argument without a comma
   * makes substring throw.
   */
  private void handlePageCommand(String command)
  {
    String cmd = Controller.extractCommandName(command);
    String arg1, arg2;
    String argList;
    int pos, len, x, y;
    if (cmd.equals("visible"))
    {
      argList = Controller.extractArgument(command);
      pos = argList.indexOf(",");
      arg1 = argList.substring(0, pos);
      arg2 = argList.substring(arg1.length() + 1);
      String elementName = resolveText(arg1);

      arg2 = resolveText(arg2);
      boolean isVisible;
      // A flag whose resolved text starts with 'f' or 'F' hides the element; anything else,
      // including "", shows it.
      if (arg2.toLowerCase().startsWith("f"))
        isVisible = false;
      else
        isVisible = true;

      // Every element is offered the name and setDisplayedByName compares without case, so all
      // elements sharing the name change together.
      int size = elements.size();
      for (int i = 0; i < size; ++i)
      {
        LayoutElement el = (LayoutElement) elements.elementAt(i);
        el.setDisplayedByName(elementName, isVisible);
      }
      // ALSO handle cases where one of the labels or ticker is addressed
      Controller controller = Controller.getInstance();

      // The Controller's header and title are compared with exact case, and at most one of them is
      // updated.
      if (elementName.equals(controller.getHeader()))  // setting a label
      {
        controller.setUseLabels(isVisible);
        controller.refreshLabels();
      }
      else if (elementName.equals(controller.getTitleText()))  // setting the title bar
      {
        controller.setUseTicker(isVisible);
        controller.refreshTicker();
      }

    }
    else if (cmd.equals("setloc"))
    {
      argList = Controller.extractArgument(command);
      pos = argList.indexOf(",");
      arg1 = argList.substring(0, pos);
      len = arg1.length();
      // x is the text between the first two commas and y is everything after the second: for
      // 'icon,^SRN_HCENTER,10', len is 4, x is '^SRN_HCENTER' and y starts at index 4+12+2=18,
      // giving '10'. Only y may contain further commas.
      arg2 = argList.substring(len + 1, argList.indexOf(",", len + 1));  // get x
      y = evalInt(argList.substring(len + arg2.length() + 2));
      x = evalInt(arg2);
      String elName = resolveText(arg1);

      int size = elements.size();
      for (int i = 0; i < size; ++i)
      {
        LayoutElement el = (LayoutElement) elements.elementAt(i);
        el.setPositionByName(elName, x, y);
      }
    }
  }

  /**
   * Each element is added once. The Timer starts only when the list had to be created and no Timer
   * exists; a running Timer picks up a new list on its next tick because run reads the field each
   * time.
   */
  public void addListener(LayoutElement element)
  {
    boolean listCreated = false;
    if (listeners == null)
    {
      listeners = new Vector();
      listCreated = true;  // we should restart timer after adding if it was stopped before
    }
    if (!listeners.contains(element))
      listeners.addElement(element);

    // since this was null before, restart the timer.
    if (listCreated && timer == null)
      startTimer();
  }

  public void removeListener(LayoutElement element)
  {
    // do NOT do anything if someone tells you to remove a listener for an already empty listener list.
    if (listeners == null) return;

    listeners.removeElement(element);

    // if this listener list is now empty, clean up
    if (listeners != null && listeners.isEmpty())
      listeners = null;
  }

  public void startTimer()
  {
    // Without listeners no Timer is created; addListener calls this again once the list exists.
    if (listeners == null) return;  // no use starting the timer if there are no listeners
    if (timer == null)
    {
      timer = new Timer();
      // Ticks run on the Timer thread, first at once and then every 440 ms. Each run ticks a copy
      // of the list, because removeListener may shrink or clear it meanwhile.
      timer.scheduleAtFixedRate(new TimerTask()
        {
          public void run()
          {
            // The field is read once, so removeListener setting it to null later in this run has
            // no effect on it.
            Vector list = listeners;
            if (list != null)
            {
              Object[] ticked;
              // Vector's own methods lock on the same object, so the copy never sees an add or
              // remove half done.
              synchronized (list)
              {
                ticked = new Object[list.size()];
                list.copyInto(ticked);
              }
              for (int i = 0; i < ticked.length; ++i)
              {
                ((LayoutElement) ticked[i]).tick();
              }
            }
          }
        }, 0, 440);
    }
  }

  /**
   * Only the Timer is cancelled; the listener list stays, so startTimer can resume ticking the
   * same elements.
   */
  public void stopTimer()
  {
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }
  }

  // use this to register a keypress target with its container
  // return false if already set (i.e. unsuccessful)
  public boolean registerTarget(String key, LayoutElement target)
  {
    // Shares namedTargets with type 15 records, so whichever binds a key first keeps it and later
    // calls get false.
    if (namedTargets.get(key) == null)
    {
      namedTargets.put(key, target);
    }
    else
    {
      return false;
    }
    return true;
  }

  private void dispatchKey(String key)
  {
    Object target = namedTargets.get(key);
    // if no target is registered for this key, fall back to its "_all" group
    if (target == null && key.indexOf("_all") < 1)
    {
      // Keys ending in '_rpt' take their first seven characters plus '_all_rpt'; others replace
      // the part after the last '_' with '_all', so 'key_num_5' falls back to 'key_num_all'.
      String allKey = "";
      if (key.endsWith("_rpt"))
      {
        allKey = key.substring(0, 7) + "_all" + "_rpt";
      }
      else
      {
        allKey = key.substring(0, key.lastIndexOf('_')) + "_all";
      }

      target = namedTargets.get(allKey);
    }
    // An element target handles the full key name itself; a string target is queued as commands.
    if (target != null)
    {
      if (target instanceof LayoutElement)
        ((LayoutElement) target).handle(key);
      else
        Controller.getInstance().enqueueCommands((String) target);
    }
    else if (key.startsWith("key_spc_pound"))  // unhandled '#' key
    {
      Controller.getInstance().updateInfoLine(true);
      Controller.getInstance().enqueueCommands("sys_repaint(1)");
    }
  }

  private void runHandler(String eventCode)
  {
    if (handlers == null)
      return;
    // The lookup key drops the four-character prefix and the final character, so 'hnd_save)' looks
    // up 'save'.
    String handlerKey = eventCode.substring(4, eventCode.length() - 1);
    String commands = (String) handlers.get(handlerKey);
    if (commands != null)
    {
      Controller.getInstance().enqueueCommands(commands);
    }

  }

  /**
   * Only values starting with "notify" are acted on. The argument is split on ',' by
   * EscapedTokenizer into a target name and a command, and the command goes to the first element
   * whose name matches exactly.
   */
  private void handleNotify(String eventName)
  {
    int size;
    if (eventName.startsWith("notify"))  // target specified from an event source
    {
      String targetName;
      String cmd;
      String argList = Controller.extractArgument(eventName);
      EscapedTokenizer tokenizer = new EscapedTokenizer(argList, ',');
      targetName = tokenizer.nextToken();
      cmd = tokenizer.nextToken();

      // only the first element with that name is notified
      LayoutElement el;
      size = elements.size();
      for (int i = 0; i < size; ++i)
      {
        el = (LayoutElement) elements.elementAt(i);
        if (el.getName().equals(targetName))
        {
          el.handle(cmd);
          break;
        }
      }

    }
  }

  // marks every element visible
  public void showAll(int flag)
  {
    // Holds GameCanvas.stateLock while the flags change, so this cannot interleave with other code
    // synchronized on that lock.
    synchronized (GameCanvas.stateLock)
    {

      int size = elements.size();
      for (int i = 0; i < size; ++i)
      {
        LayoutElement el = ((LayoutElement) elements.elementAt(i));
        // Only the visible flag changes; displayed, which paint checks, stays as it is.
        el.setVisible(true);
      }
    }
  }

  /**
   * Draws in load order and skips elements whose displayed flag is off; visible is not consulted.
   */
  public void paint(Graphics g)
  {
    int size = elements.size();
    LayoutElement el;
    for (int i = 0; i < size; ++i)
    {
      el = (LayoutElement) elements.elementAt(i);
      if (el.isDisplayed())
        el.paint(g);
    }
  }

  public void reset()
  {
    // Stopping the Timer first means no further ticks are scheduled while elements reset.
    stopTimer();
    int size = elements.size();
    for (int i = 0; i < size; ++i)
    {
      ((LayoutElement) elements.elementAt(i)).reset();
    }
  }

  public int getWidth()
  {
    // The size is read from the Controller on each call, so every metric follows the current
    // canvas.
    return Controller.getInstance().getCanvasWidth();
  }

  public int getHeight()
  {
    return Controller.getInstance().getCanvasHeight();
  }

}
