/*
 * Collects a digit code of up to maxLength digits as number keys arrive, drawing one boxed cell
 * per digit, or a (xxx) xxx-xxxx layout when the key is "phn". The constructor reads the key,
 * minimum, maximum and initial value, registers for the number, delete and ok events, and sets the
 * soft keys to match the initial value. handle edits value under GameCanvas.stateLock, updates the
 * soft keys, then makes the field visible and sets the canvas state. paint only reads value.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.view.GameCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PinField extends LayoutElement {

	int minLength;
	int maxLength;
	String value = "";

	int width;
	String key = "";
	int height;
	int cellWidth;
	
	
	private static int SPACING = 2;
	/**
	 * True until the delete soft key is shown, and set back to true when the value is emptied, so
	 * the delete key is pushed once per non-empty stretch rather than on every digit.
	 */
	private boolean defaultSoftKeys = true;
	
	
	/**
	 * Copied from posY at each paint; the digit text and the phone layout draw relative to it.
	 */
	public int baseY = 0;
	
	public PinField(LayoutElement parent, DelimitedReader reader) {
		super(parent, reader);

		key = reader.nextString();
		
		minLength = evalInt(reader.nextString());
		maxLength = evalInt(reader.nextString());
		value = resolveText(reader.nextString());
		
		if (value == null) {
			value = "";
		}

		int valueLength = value.length();
		if (valueLength < minLength) {
			showOkKey();
		}
		
		if (valueLength > 0) {
			showDeleteKey();
		}

		cellWidth = MarqueeText.measureChar(Font.STYLE_PLAIN, '0') + 2;
		
		// Register as a target
		parent.registerTarget("key_num_all", this);
		parent.registerTarget("key_delete_num", this);
		parent.registerTarget("key_ok_cmd", this);
	}

	public void paint(Graphics graphics) {
		if (!visible) {
			return;
		}
		
		// Set the base render coordinate
		baseY = posY;
		
		int valueLength = value.length();

		// Get the height
		height = MarqueeText.getFontHeight(Font.STYLE_PLAIN);
		// Example: with cellWidth 8 and maxLength 4, the white background is (8 + 2) * 4 = 40
		// pixels wide.
		width = (cellWidth + SPACING) * maxLength;

		int oldColor = graphics.getColor();
		
		graphics.setColor(0xffffff);
		graphics.fillRect(posX, posY, width, height);
		graphics.setColor(oldColor);

		if (key.equals("phn")) {
			paintPhone(graphics, height);
		} else {
			// Start rendering cells
			for (int i = 0; i < maxLength; i++) {
				int nextX = posX + (i * (cellWidth + SPACING));

				// Render the box and paint the value
				graphics.drawRect(nextX, posY, cellWidth, height);
				// Cells past the current value stay as empty boxes.
				if (valueLength >= i + 1) {
					MarqueeText.drawText(value.charAt(i) + "", nextX + 2,
							baseY + 1, Font.STYLE_PLAIN, 0, 0, graphics);
				}
			}
		}
	}

	/**
	 * Three boxes hold digits 0-2, 3-5 and 6-9, and any digits past the tenth are not drawn. width
	 * is replaced here by the span actually drawn, overriding the cell-based value set in paint.
	 */
	private void paintPhone(Graphics graphics, int fontHeight) {
		int dashWidth = MarqueeText.measureChar(Font.STYLE_PLAIN, '-');
		
		// Phone number
		int openCX = MarqueeText.measureChar(Font.STYLE_PLAIN, '(');
		int closeCX = MarqueeText.measureChar(Font.STYLE_PLAIN, ')');
		int areaCodeWidth = cellWidth * 3;
		
		int x1 = posX + openCX + 1;
		
		MarqueeText.drawText("(", posX, baseY, Font.STYLE_PLAIN, 0, 0, graphics);
		graphics.drawRect(x1, posY, areaCodeWidth, fontHeight);
		
		int x2 = x1 + areaCodeWidth;
		MarqueeText.drawText(")", x2 + 2, baseY, Font.STYLE_PLAIN, 0, 0, graphics);
		x2 = x2 + 2 + closeCX + 2;
		
		// Second
		graphics.drawRect(x2, posY, areaCodeWidth, fontHeight);
		int x3 = x2 + areaCodeWidth;
		MarqueeText.drawText("-", x3 + 2, baseY, Font.STYLE_PLAIN, 0, 0, graphics);
		
		// Third
		x3 += dashWidth + 3;
		int fourCX = areaCodeWidth + cellWidth;
		graphics.drawRect(x3, posY, areaCodeWidth + cellWidth, fontHeight);
		
		width = x3 + fourCX - posX;
		
		// Now set the values
		int i = 0;
		for ( ; (i < 3) && (i < value.length()); i++) {
			MarqueeText.drawText(value.charAt(i) + "", x1 + (i * cellWidth) + 1, baseY + 1, Font.STYLE_PLAIN, 0, 0, graphics);
		}
		
		for ( ; (i < 6) && (i < value.length()); i++) {
			MarqueeText.drawText(value.charAt(i) + "", x2 + ((i - 3) * cellWidth + 1), baseY + 1, Font.STYLE_PLAIN, 0, 0, graphics);
		}
		
		for ( ; (i < 10) && (i < value.length()); i++) {
			MarqueeText.drawText(value.charAt(i) + "", x3 + ((i - 6) * cellWidth + 1), baseY + 1, Font.STYLE_PLAIN, 0, 0, graphics);
		}
	}

	public void handle(String event) {
		if (value == null) {
			return;
		}
		
		synchronized(GameCanvas.stateLock) {
			int valueLength = value.length();

			if (event.startsWith("key_num")) {
				if (value.length() < maxLength) {
					// The digit is the text after "_num_": for "key_num_5", "_num" is at 3, so the
					// substring starts at 8 and gives "5". Digits past maxLength are ignored.
					String digit = event.substring(event.indexOf("_num") + 5, event.length());
					value += digit;
				}

				valueLength = value.length();
				if (valueLength > 0) {
					if (defaultSoftKeys) {
						showDeleteKey();
					}
				}
			} else if (event.equals("key_delete_num")) {
				value = value.substring(0, value.length() - 1);
	
				valueLength = value.length();
				// Emptying the value clears the detail soft key and re-arms the delete key for the
				// next digit.
				if (valueLength == 0) {
					// Clear the soft keys
					Controller.getInstance().setDetails(null, null);
					defaultSoftKeys = true;
				}
				
			} 
	
	
			// For every event except ok, a value below minLength sets the ok label, and otherwise
			// both labels are cleared.
			if (!event.equals("key_ok_cmd")) {
				if (valueLength < minLength) {
					showOkKey();
				} else {
					clearSoftKeys();
				}
			}
		}
		
		visible = true;
		Controller.getInstance().getCanvas().clearRepaintMode();
		Controller.getInstance().setCanvasState(14);
	}

	private void showDeleteKey() {
		Controller.getInstance().setDetails("Delete", "pag_key_delete_num");
		defaultSoftKeys = false;
	}
		
	private void showOkKey() {
		Controller.getInstance().setLabels(null, "pag_key_ok_cmd");
	}
	
	private void clearSoftKeys() {
		Controller.getInstance().setLabels(null, null);
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void reset() {
		
	}
	
	public String getValue() {
		return value;
	}
}
