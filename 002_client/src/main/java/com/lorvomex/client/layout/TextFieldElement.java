/*
 * A text field widget, drawn as a styled box with a TextLabel inside that shows its value. An
 * "edit" event opens a full-screen LCDUI TextBox: Ok stores the typed text and Back discards it.
 * The value is kept escaped, with a backslash before each character listed in Config.separators,
 * and is unescaped before it is shown or edited. While the field has focus, beginHint() registers
 * it for repeated calls to onAttached(), which turns on a "Click Here to Edit" hint after a delay.
 * paint() draws the hint.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Config;
import com.lorvomex.client.Controller;
import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextFieldElement extends StyledBox implements CommandListener
{
	private TextLabel textArea;
	
	// style tags
	private int minValue;
	private int maxValue;
	private String value;
	private String displayText;
	private int fontStyle;
	private boolean wrapAround;
	private int fontSize;
	
	private boolean editing;
	private TextBox textBox;	
	private Command okCommand;
	private Command backCommand;
	private String title;
	private boolean showHint;		// display "Click Here" hint?
	private long hintTime;
	private boolean needsRefresh = true;
	
	private boolean dropEffect;
	
	private String[] ownAttributes = new String[] {"min", "max", "value"};
	private String[] styleAttributes = new String[] {"fontsize", "fontstyle", "fontcolor", "wraparound", "title", "dropeffect"};
	
	// escape given characters in string
	private static String escape(String input, char[] charsToEscape)
	{
		// Null or empty input is returned unchanged. Otherwise each character found in
		// charsToEscape gets a backslash in front of it; with ';' listed, "a;b" becomes "a\;b".
		StringBuffer escaped = new StringBuffer();
		String escapedChars = new String(charsToEscape);
		
		if (input != null && input.length() > 0)
		{		
			char [] inputArray = input.toCharArray();
			int inputLength = input.length();
			int index = 0;
			
			while (index < inputLength)
			{
				if (escapedChars.indexOf(inputArray[index]) > -1)
				{
					escaped.append('\\');
					escaped.append(inputArray[index]);
				}
				
				else
					escaped.append(inputArray[index]);
				
				++index;
			}
			
			input = escaped.toString();
			
			inputArray = null;
			escaped = null;
		}
		
		escapedChars = null;
		
		return input;
	}
	
	// unescape escaped characters
	private String unescape(String input)
	{
		// A backslash before another backslash yields one backslash. A backslash before any other
		// character is dropped and that character is kept, so "a\;b" becomes "a;b". A trailing
		// lone backslash is dropped.
		StringBuffer unescaped = new StringBuffer();
		
		if (input != null && input.length() > 0)
		{		
			char [] inputArray = input.toCharArray();
			int inputLength = input.length();
			int index = 0;
			char ch = 0;
			
			while (index < inputLength)
			{
				if (inputArray[index] == '\\')
				{
					if (index + 1 < inputLength)
					{
						ch = inputArray[index + 1];
						
						if (ch == '\\')
						{
							++index;
							unescaped.append(inputArray[index]);
						}
					}
				}
				
				else
					unescaped.append(inputArray[index]);
				
				++index;
			}
			
			input = unescaped.toString();
			
			inputArray = null;
			unescaped = null;
		}
	
		return input;
	}
	
	private void commit()
	{
		// The label always shows the unescaped value. displayText only holds it for the call and
		// is cleared afterwards.
		if (textArea != null)
		{
			displayText = unescape(value);
			textArea.setText(displayText);
			displayText = null;
			textArea.rebuildLines();
		}
	}
	
	private void closeEditor(Controller controller)
	{
		// The editor objects are released, and the hint timer restarts if the field still has
		// focus. Setting editing to false lets paint() draw the field again.
		textBox = null;
		okCommand = null;
		backCommand = null;
		
		if (isFocused())
			beginHint();
		
		controller.enterFullScreen();
		editing = false;
	}
	
	public TextFieldElement(Widget parent, DelimitedScanner layout)
	{
		super(parent, layout);
		
		boolean complete = true;
		
		// The first own token decides whether setupStyle() applies the default look; any token
		// other than "true" skips it.
		if (!layout.nextToken().equals("true"))
			complete = false;
			
		if (getVAlign() <= 0)
			setVAlign(245760);
		
		// min, max and value are read before the label is built, because the label's first text
		// comes from value.
		setAttributes(ownAttributes, layout);
		
		// textArea for output
		displayText = unescape(value);
		
		// fontSize, fontStyle and wrapAround still hold their defaults here. The style attributes
		// read next act directly on textArea.
		textArea = new TextLabel(parent,
				displayText,
				innerX + 1,
				innerY + 1,
				innerWidth - 2,
				innerHeight - 2,
				fontSize, fontStyle, wrapAround);
		
		displayText = null;
		
		setAttributes(styleAttributes, layout);
		
		// A non-positive max becomes 255, and the value is cut to max before it is escaped, so the
		// stored escaped value can be longer than max.
		if (maxValue <= 0)
			maxValue = 255;
		
		if (value.length() > maxValue)
			value = value.substring(0, maxValue);
		
		value = escape(value, Config.separators);
		
		if (complete)
			setupStyle();
		
		textArea.rebuildLines();
		editing = false;
	}
	
	public void onAttached()
	{
		// Once at least 1706 ms have passed since beginHint(), the hint is shown if the field has
		// focus and is not being edited. endHint() then zeroes hintTime and cancels the animation,
		// so this fires once per beginHint().
		if (System.currentTimeMillis() - hintTime >= 1706L)
		{
			if (!editing && isFocused())
			{
				showHint = true;
				setDirty(true);
				Controller.getInstance().enqueueCommands("sys_repaint");
			}
			
			endHint();
		}
	}
	
	private void setupStyle()
	{		
		// Runs only when the layout flag was "true", and after the style attributes, so these
		// values override any that the layout set.
		dropEffect = true;
		
		// set layout on stylesheet
		setVAlign(245760);
		setHAlign(1024);
		foreground1 = 0xe2e2e5;
		foreground2 = 0xffffff;
		borderColor1 = 0;
		border = 1;
		gradient = 1;		
		updateBounds();
	}
	
	public void onEvent(String event)
	{
		// Any event whose text starts with "edit" opens the editor.
		if (event.startsWith("edit"))
			openEditor();
	}
	
	public void paint(Graphics g)
	{
		if (needsRefresh)
		{
			// After attribute or property changes, the label is placed one pixel inside the inner
			// box, two pixels smaller in each direction, and its lines are rebuilt.
			if (textArea != null)
			{
				textArea.setProperty("x", Integer.toString(innerX + 1));
				textArea.setProperty("y", Integer.toString(innerY + 1));
				textArea.setProperty("width", Integer.toString(innerWidth - 2));
				textArea.setProperty("height", Integer.toString(innerHeight - 2));
				textArea.rebuildLines();
			}

			needsRefresh = false;
		}
		
		// While the TextBox is on screen, nothing is drawn.
		if (editing)
			return;
		
		// Clip and color are saved here and restored at the end, so the widgets painted later are
		// not affected.
		int tmpClipX = g.getClipX();
		int tmpClipY = g.getClipY();
		int tmpClipWidth = g.getClipWidth();
		int tmpClipHeight = g.getClipHeight();
		int tmpColor = g.getColor();
		
		g.setClip(x, y, width, height);
		
		int tmpBorderFocusedLeft = borderColor2;
		int tmpBorderFocusedTop = borderColor1;
		
		// Focus paints both border colors as 0xff for this call only; the saved values are put
		// back after the box is drawn.
		if (isFocused())
		{
			borderColor2 = 0xff;
			borderColor1 = 0xff;
		}
		
		if (dropEffect)
			setColor(0);
		
		// paint box
		super.paint(g);
		
		// paint drop effect
		if (dropEffect)
		{			
			g.setClip(innerX, innerY, innerWidth, innerHeight);
			
			int x = innerX;
			int y = innerY;
		
			// gradient background
			g.setColor(super.foreground1);
			int r1 = g.getRedComponent();
			int g1 = g.getGreenComponent();
			int b1 = g.getBlueComponent();
			g.setColor(super.foreground2);
			int r2 = g.getRedComponent();
			int g2 = g.getGreenComponent();
			int b2 = g.getBlueComponent();
			
			// Each pass fills from (innerX+i, innerY+i), so column i gets the color a fraction i/innerWidth of
			// the way from the dark to the light color. With innerWidth 100 and red going 0xe2 to
			// 0xff, i=50 gives 0xf0.
			for (int i = 0; i < innerWidth; ++i)
			{
				g.setColor(r1 + (int)((double)(r2 - r1) * i * 1 / innerWidth),
						g1 + (int)((double)(g2 - g1) * i * 1 / innerWidth),
						b1 + (int)((double)(b2 - b1) * i * 1 / innerWidth));
				
				g.fillRect(x, y, innerWidth, innerHeight);
				++x;
				++y;
			}
		}
			
		// restore
		borderColor2 = tmpBorderFocusedLeft;
		borderColor1 = tmpBorderFocusedTop;
		
		// paint text label
		if (textArea != null)
		{
			// The label is marked dirty so that it is drawn on top of the box and gradient every
			// time.
			textArea.setDirty(true);
			textArea.paint(g);
		}
		
		// display tip for user
		if (isFocused() && showHint)
		{
			// The hint box is the text width plus 4 pixels wide and one font line high, centered
			// vertically. An inner height of 30 and a font height of 12 put its top 9 pixels below
			// innerY.
			int hintTextWidth = 4 + TextLabel.measureText(0, "Click Here to Edit");
			int hintTextHeight = TextLabel.getFontHeight(0);
			
			g.setColor(0x9f2525);
			g.setClip(this.innerX, this.innerY + ((innerHeight >> 1) - (hintTextHeight >> 1)), hintTextWidth, hintTextHeight);
			g.fillRect(this.innerX, this.innerY + ((innerHeight >> 1) - (hintTextHeight >> 1)), hintTextWidth, hintTextHeight);
			TextLabel.drawText("Click Here to Edit", this.innerX + 4, this.innerY + ((innerHeight >> 1) - (hintTextHeight >> 1)), 0, 0xffffff, 0, g);
		}
		
		g.setColor(tmpColor);
		g.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
	}
	
	public void register(Widget element)
	{
		// If there is no screen, nothing is scheduled; otherwise this element is scheduled with a
		// 10 ms interval.
		ScreenManager screen = Controller.getInstance().getScreen();
		
		if (screen != null)
			screen.scheduleAnimation(element, 10L);
	}
	
	public void unregister(Widget element)
	{
		ScreenManager screen = Controller.getInstance().getScreen();
		
		if (screen != null)
			screen.cancelAnimation(element);
	}
	
	public void releaseResources()
	{
		// Cancels the hint animation so that the screen stops scheduling this element once it is
		// released.
		unregister(this);
	}
	
	private void beginHint()
	{
		// The hint is hidden and its timer restarted, so it appears only after the full delay in
		// onAttached().
		showHint = false;
		register(this);
		
		hintTime = System.currentTimeMillis();
	}
	
	private void endHint()
	{
		// A hintTime of 0 makes the delay test in onAttached() pass at once on any later call.
		hintTime = 0;
		unregister(this);
	}
	
	public void setFocused(boolean isFocused)
	{
		super.setFocused(isFocused);
		
		// Gaining focus starts the hint timer; losing focus cancels it.
		if (isFocused)
			beginHint();
			
		else
			endHint();
	}
	
	public boolean setAttribute(String key, String newValue)
	{
		// Keys that the base class accepts are not handled here.
		boolean processed = super.setAttribute(key, newValue);
		
		if (processed)
			return processed;
		
		if ("min".equals(key))
		{
			minValue = Controller.toInt(newValue);
			processed = true;
		}
		
		else if ("max".equals(key))
		{
			maxValue = Controller.toInt(newValue);
			processed = true;
		}
		
		else if ("value".equals(key))
		{
			// The value is stored as given, without the length cap and escaping that the
			// constructor applies.
			value = newValue;
			processed = true;
		}
		
		else if ("fontcolor".equals(key))
		{
			if (textArea != null)
				textArea.setTextColor(Controller.parseHex(newValue));
				
			processed = true;
		}
		
		else if ("fontsize".equals(key))
		{
			if (textArea != null)
				textArea.setFont(Controller.toInt(newValue), textArea.fontFace);
				
			processed = true;
		}
		
		else if ("fontstyle".equals(key))
		{
			if (textArea != null)
				textArea.setAttribute("style", newValue); // keeps the style for paint
				
			processed = true;
		}
		
		else if ("wraparound".equals(key))
		{
			wrapAround = newValue.equals("true");
			
			if (textArea != null)
				textArea.setWraparound(wrapAround);
			
			processed = true;
		}
		
		else if ("title".equals(key))
		{
			title = newValue;
			processed = true;
		}
		
		else if ("dropeffect".equals(key))
		{
			dropEffect = newValue.equals("true");
			processed = true;
		}
		
		// Every call, matched or not, leaves value and title non-null and schedules a label
		// refresh for the next paint.
		if (value == null)
			value = "";
					
		if (title == null)
			title = "";
			
		needsRefresh = true;
		
		return processed;
	}
	
	public boolean setProperty(String key, String newValue)
	{
		boolean processed = super.setProperty(key, newValue);
		// A property change may move or resize the box, so the label is laid out again on the next
		// paint.
		needsRefresh = true;
		
		return processed;
	}
	
	public String getAttribute(String propertyName)
	{
		// "value" returns the escaped form as stored, and "font" returns fontSize.
		if ("min".equals(propertyName))
			return Integer.toString(minValue);
		
		else if ("max".equals(propertyName))
			return Integer.toString(maxValue);
		
		else if ("value".equals(propertyName))
			return value;
		
		else if ("font".equals(propertyName))
			return Integer.toString(fontSize);
		
		else
			return super.getAttribute(propertyName);
	}
	
	/**
	 * Shows the unescaped value in the editor. As when loaded from the layout, a non-positive max
	 * opens a 255 character editor and a longer value is cut to max, which the TextBox requires.
	 */
	public void openEditor()
	{
		StringBuffer tmpValue = new StringBuffer();
		
		// This loop unescapes the value by the same rules as unescape().
		if (value != null && value.length() > 0)
		{
			char [] valueArray = value.toCharArray();
			int valueLength = value.length();
			int index = 0;
			char ch = 0;
			
			while (index < valueLength)
			{
				if (valueArray[index] == '\\')
				{
					if (index + 1 < valueLength)
					{
						ch = valueArray[index + 1];
						
						if (ch == '\\')
						{
							++index;
							tmpValue.append(valueArray[index]);
						}
					}
				}
				
				else
					tmpValue.append(valueArray[index]);
				
				++index;
			}
			
			valueArray = null;
		}
		
		if (maxValue <= 0)
			maxValue = 255;
		
		if (tmpValue.length() > maxValue)
			tmpValue.setLength(maxValue);
		
		textBox = new TextBox(title, tmpValue.toString(), maxValue, 0);
		tmpValue = null;
		
		Controller controller = Controller.getInstance();
		
		// Ok and Back both reach commandAction(), because this element is set as the TextBox's
		// listener.
		okCommand = new Command("Ok", Command.OK, 1);
		textBox.addCommand(okCommand);
		
		backCommand = new Command("Back", Command.BACK, 2);
		textBox.addCommand(backCommand);
		
		textBox.setCommandListener(this);
		
		// The hint is hidden and its timer cancelled while the editor is open.
		showHint = false;
		endHint();
		
		controller.showDisplayable(textBox);
		editing = true;
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		// Commands from any other displayable are ignored.
		if (displayable == textBox)
		{
			Controller controller = Controller.getInstance();
			
			// commit to field value
			if (command == okCommand)
			{
				// Ok stores the typed text in escaped form, shows it in the label and closes the
				// editor; Back closes it and leaves the value unchanged.
				value = escape(textBox.getString(), Config.separators);
				commit();
				closeEditor(controller);
			}
			
			// back without committing value
			else if (command == backCommand)
				closeEditor(controller);
		}
	}
}
