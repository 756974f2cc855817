/*
 * Base class for layout widgets. Their state is a bit set of flags for dirty, focused, visible,
 * enabled, focusable and scrollable, plus alignment bits, together with a position, a size and a
 * command. Property values come in as scanner tokens through setAttributes. Values that contain
 * '^' are passed up the parent chain through dispatchCommand, and the rest are resolved through
 * the parent chain and applied by setProperty. Keys that setProperty does not know go to the
 * subclass's setAttribute. Changes to focus, visibility and enabled state queue a controller
 * command named with the widget's hashCode.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.EventListener;
import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Graphics;

public abstract class Widget implements EventListener {
	public static final int DIRTY = 1 << 0;
	public static final int FOCUSED = 1 << 1;
	public static final int VISIBLE = 1 << 2;
	public static final int ENABLED = 1 << 3;
	public static final int FOCUSABLE = 1 << 4;
	public static final int SCROLLABLE = 1 << 5;

	protected int flags;
	protected String name;
	protected int x, y, height;
	protected int width;
	protected String cmd;

	protected Widget parent;
	private String propertyNames[] = { "name", "x", "y", "uiflag", "cmd" };

	protected int align;
	private int alignOffset;
	
	public Widget(Widget parent) {
		this.parent = parent;
	}

	public Widget(Widget parent, DelimitedScanner ds) {
		this(parent);
		// The tokens are consumed in propertyNames order, so a subclass constructor that reads
		// more tokens gets the ones after the cmd token.
		setAttributes(propertyNames, ds);
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isFocusable() {
		return (flags & FOCUSABLE) == FOCUSABLE;
	}

	public void setFocusable(boolean state) {
		if (((!state && isFocusable()) || (state && !isFocusable()))) {
			// Losing focusability also drops focus, which queues an unfocus command. This runs
			// while the widget is still focusable, as setFocused changes only focusable widgets.
			if (!state && isFocused()) {
				this.setFocused(false); // cascade the transition
			}
			this.flags ^= FOCUSABLE;
		}
	}

	public boolean isScrollable() {
		return (flags & SCROLLABLE) == SCROLLABLE;
	}

	public void setScrollable(boolean state) {
		if (((!state && isScrollable()) || (state && !isScrollable()))) {
			this.flags ^= SCROLLABLE;
		}
	}

	// horizontal alignment bits
	public int getHAlign() {
		// The horizontal mask covers bits 10 to 12, and the vertical mask (0x3c000) covers bits 14
		// to 17.
		return flags & 0x1c00;
	}

	public void setHAlign(int align) {
		if ((align & 0x1c00) == 0) {
			return; // enforce bitmask
		}
		flags &= ~0x1c00;
		// The whole align value is ORed in, so callers should pass only bits inside the mask.
		flags |= align;
	}

	// vertical alignment bits
	public int getVAlign() {
		return flags & 0x3c000;
	}

	public void setVAlign(int align) {
		if ((align & 0x3c000) == 0) {
			return; // enforce flags
		}
		flags &= ~0x3c000;
		flags |= align;
	}

	public boolean isFocused() {
		return (flags & FOCUSED) == FOCUSED;
	}

	public void setFocused(boolean state) {
		if (!isFocusable()) {
			return;
		}

		if (((!state && isFocused()) || (state && !isFocused()))) {
			// The focus command is queued only when the state really changes, and never for a
			// non-focusable widget.
			this.flags ^= FOCUSED;
			// cascade the transition
			Controller.getInstance()
					.enqueueCommands(
							(state ? "uii_focus_" : "uii_unfocus_")
									+ hashCode());
		}
	}

	public boolean isDirty() {
		return (flags & DIRTY) == DIRTY;
	}

	public void setDirty(boolean state) {
		if (((!state && isDirty()) || (state && !isDirty()))) {
			this.flags ^= DIRTY;
		}
	}

	public boolean isVisible() {
		return (flags & VISIBLE) == VISIBLE;
	}

	public void setVisible(boolean state) {
		if (((!state && isVisible()) || (state && !isVisible()))) {
			this.flags ^= VISIBLE;

			// The command carries the hashCode, so listeners identify the widget by identity
			// rather than by name.
			Controller.getInstance().enqueueCommands(
					"uii_visible(" + hashCode() + ")");
		}
	}

	public boolean isEnabled() {
		return (flags & ENABLED) == ENABLED;
	}

	public void setEnabled(boolean state) {
		if (((!state && isEnabled()) || (state && !isEnabled()))) {
			this.flags ^= ENABLED;

			Controller.getInstance().enqueueCommands(
					"uii_enable(" + hashCode() + ")");
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Widget getParent() {
		return parent;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void onAttached() {
	}

	public String resolve(String value) {
		if (value == null || value.equals("")) {
			return "";
		}

		// A widget with no parent must override this, since a non-empty value is always sent up to
		// the parent.
		return this.parent.resolve(value);
	}

	protected void dispatchCommand(String widgetName, String property, String value) {
		this.parent.dispatchCommand(widgetName, property, value);
	}

	protected void setAttr(String property, String exp) {
		if (exp.indexOf("^") > -1) {
			this.parent.dispatchCommand(this.getName(), property, exp);
		} else {
			this.setProperty(property, this.resolve(exp));
		}
	}

	protected void setAttributes(String names[], DelimitedScanner ds) {
		for (int i = 0; i < names.length; i++) {
			String value = ds.nextToken();
			// A '^' marks a value the parent handles as a command for this widget's name instead
			// of it being resolved here; while the name token itself is being read, getName() may
			// still be null.
			if (value.indexOf("^") > -1) {
				this.parent.dispatchCommand(this.getName(), names[i], value);
			} else {
				String resolvedValue = this.resolve(value);
				this.setProperty(names[i], resolvedValue);
			}
		}
		ds = null;
	}

	public void setParent(Widget parent) {
		this.parent = parent;
	}

	public boolean setProperty(String key, String value) {
		if (value.trim().length() > 0) {
			value = resolve(value);
		}

		if ("name".equals(key)) {
			name = value;

		} else if ("x".equals(key)) {
			x = Controller.toInt(value);

		} else if ("y".equals(key)) {
			y = Controller.toInt(value);

		} else if ("height".equals(key)) {
			height = Controller.toInt(value);

		} else if ("width".equals(key)) {
			width = Controller.toInt(value);

		} else if ("uiflag".equals(key)) {

			// default flags when none are given
			setFlags("".equals(value) ? FOCUSABLE | VISIBLE | ENABLED
					| DIRTY : Controller.toInt(value));

		} else if ("cmd".equals(key)) {
			setCmd(value);

		} else if ("focusable".equals(key)) {
			setFocusable("true".equals(value));

		} else if ("visible".equals(key)) {
			setVisible("true".equals(value));

		} else if ("enable".equals(key)) {
			setEnabled("true".equals(value));

		} else if ("scrollable".equals(key)) {
			setScrollable("true".equals(value));
		} else if ("align".equals(key)) {
			this.align = Controller.toInt(value);
			this.alignOffset = computeAlignOffset(this.align);
			// A zero offset leaves x as it was. For example, with a parent width of 240 and a
			// widget width of 40, align 1 sets x to 200 and align 2 sets x to 100.
			if(this.alignOffset > 0) {
				this.setX(this.alignOffset);
			}
		} else {
			return setAttribute(key, value);
		}

		return true;
	}

	public abstract boolean setAttribute(String key, String value);

	public abstract String getAttribute(String key);

	public abstract void releaseResources();

	public abstract void paint(Graphics g);

	/**
	 * clear out the area, fills with color 0x0000FF using widgets internal
	 * coordinates and width/height
	 * 
	 * @param g
	 */
	protected void clearArea(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int color = g.getColor();

		// 255 in the 0xRRGGBB form fills with blue; the caller's color is restored afterward.
		g.setColor(255);
		g.fillRect(x, y, getWidth(), getHeight());
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(color);
	}

	public String getProperty(String key) {
		String result = "0";
		if ("name".equals(key)) {
			result = getName();
		} else if ("x".equals(key)) {
			result = Integer.toString(getX());
		} else if ("y".equals(key)) {
			result = Integer.toString(getY());
		} else if ("height".equals(key)) {
			result = Integer.toString(getHeight());
		} else if ("width".equals(key)) {
			result = Integer.toString(getWidth());
		} else if ("BM".equals(key)) {
			// BM and RM are the bottom and right edges; for example, y 10 with height 20 gives
			// "30".
			result = Integer.toString(getY() + getHeight());
		} else if ("RM".equals(key)) {
			result = Integer.toString(getX() + getWidth());
		} else if ("visible".equals(key)) {
			result = String.valueOf(isVisible());
		} else if ("focusable".equals(key)) {
			result = String.valueOf(isFocusable());
		} else if ("focus".equals(key)) {
			result = String.valueOf(isFocused());
		} else if ("uiflag".equals(key)) {
			result = Integer.toString(flags);
		} else if ("scrollable".equals(key)) {
			result = String.valueOf(isScrollable());
		} else if ("cmd".equals(key)) {
			result = cmd;
		} else if ("cmd".equals(key)) {
			result = cmd;
		} else {
			// Keys not handled above are left to the subclass, whose getAttribute may return null.
			result = getAttribute(key);
		}

		return result;
	}
	
	public boolean isOnScreen(Graphics g) {
		// The widget counts as on screen when its translated bottom edge is below the top of the
		// canvas and its top is above the bottom of the canvas.
		int y = g.getTranslateY() + getY();
		// For example, with a translate of -100, y 90 and height 20, the top is at -10 and the
		// bottom at 10, so the widget counts as on screen even though it is partly above the
		// canvas.
		if(y + getHeight() > 0 && y < Controller.getInstance().getCanvasHeight()) {
			return true;
		} else if (y > 0 && y < Controller.getInstance().getCanvasHeight()) {
			return true;
		}
		
		return false;
	}
	
	private int computeAlignOffset(int align) {
		// 1 aligns to the parent's right edge, 2 centers within the parent
		if(align < 1 || align > 2) {
			return 0;
		}
		
		int offset = 0;
		int width = this.getWidth();
		// The offset is computed only when the parent is wider than this widget; otherwise it is 0
		// and x stays as it was.
		if(this.parent.width > width) {
			offset = this.parent.width - width;
			// divide in half
			if(align == 2) {
				offset = offset >> 1;
			}
		}
		
		return offset;
	}

	public abstract void onEvent(String e);
}
