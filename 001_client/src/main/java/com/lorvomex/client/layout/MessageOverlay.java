/*
 * Draws a bordered box of status text taken from the controller when a status is pending. The box
 * is built once into an offscreen image and reused until reset clears it. During that build it
 * reads the text, an event key and a command from the status rows, registers for the key, and
 * sends one notify command carrying the line count. handle then turns the registered event into
 * the stored command.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageOverlay extends LayoutElement {
	private int lineHeight;
	private Image image;
	private int height;
	private int width;

	private String message;
	private String actionCommand;
	private String eventKey;

	String[] rows = null;
	private boolean notified;

	public MessageOverlay(LayoutElement parent, DelimitedReader reader) {
		super(parent, reader);

		message = reader.nextString();
		lineHeight = MarqueeText.getFontHeight(Font.STYLE_PLAIN);

		int charWidth = MarqueeText.measureChar(Font.STYLE_PLAIN, '0') + 2;

		if (Controller.getInstance().hasPendingStatus()) {
			// Rows must hold at least five entries: index 2 is the text, 3 the event key and 4 the
			// command.
			rows = Controller.getInstance().getStatusLines();
		}
	}

	public void reset() {
		
		image = null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics graphics) {
		if (rows == null) {
			return;
		}
		if (image == null) {
			eventKey = rows[3];
			actionCommand = rows[4];

			if (eventKey != null && !eventKey.equals("")) {
				if (actionCommand != null && !actionCommand.equals("")) {
					// Registration happens only when both the key and the command are non-empty.
					parent.registerTarget(eventKey, this);
				}
			}

			Vector lines = new Vector();
			String tmpString = rows[2];
			// Lines are split on the two characters backslash and n, not on a newline character.
			if (tmpString.indexOf("\\n") == -1) {
				// single line
				lines.addElement(tmpString);
			} else {
				int breakIndex;
				while ((breakIndex = tmpString.indexOf("\\n")) > -1) {
					lines.addElement(tmpString.substring(0, breakIndex));
					tmpString = tmpString.substring(breakIndex + 2, tmpString
							.length());
				}
				// After the loop breakIndex is -1, so this keeps the whole remainder. For example,
				// a\nb\nc yields "a", "b" and "c".
				lines.addElement(tmpString.substring(breakIndex + 1, tmpString
						.length()));
			}

			int lineCount = lines.size();

			// Example: with 12-pixel lines and three lines, the height is 12 * 3 + 20 = 56.
			height = (lineHeight * lineCount) + 20;
			width = parent.getWidth() - 4;

			image = Image.createImage(width, height);
			Graphics imageGraphics = image.getGraphics();

			int oldColor = imageGraphics.getColor();
			imageGraphics.setColor(0x999999);
			imageGraphics.drawRect(5, 1, parent.getWidth() - 10, height - 15);
			imageGraphics.setColor(oldColor);

			for (int i = 0; i < lineCount; i++) {
				MarqueeText.drawText((String) lines.elementAt(i), 7, 4
						+ (i * (lineHeight + 2)), Font.STYLE_PLAIN, 0, 0, imageGraphics);
			}
			// The flag is not cleared by reset, so a rebuilt image sends no second notify.
			if (!notified) {
				Controller.getInstance().enqueueCommands(
						"pag_wgt_notify(" + message + ",overlay(" + lineCount
								+ "))");
				notified = true;
			}
			setVisible(false);
		}
		graphics.drawImage(image, posX, posY, Graphics.LEFT | Graphics.TOP);
	}

	public void handle(String code) {
		if (code.equals(eventKey)) {
			Controller.getInstance().enqueueCommands(actionCommand);
		}
	}
}
