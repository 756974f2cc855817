/*
 * Shows progress as a bar inside a 1px border. Construction reads the sizes, defaults the height
 * and then reads the colours. Later, an "update" event stores value and maximum, and every event
 * marks the bar dirty and asks the Controller for a repaint. paint builds the cached images on
 * first use and puts back the clip and colour it changed.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fills in proportion to value / maxValue. It paints only while dirty. The background and fill
 * images are built once, in the colours set by then, sized from width and height at their first
 * paint.
 */
public class ProgressBar extends Widget {

	private int backgroundColor;
	private int fillColor;
	private int borderColor;

	private int maxValue;
	private int value;

	/**
	 * Null until the first paint; if creating one throws, it stays null, paint draws nothing, and
	 * the next paint tries again.
	 */
	private Image backgroundImage;
	private Image fillImage;

	private String sizeAttributeNames[] = new String[] {
		"width", "height"
	};

	private String colorAttributeNames[] = new String[] {
		"backgroundcolor", "fillcolor", "bordercolor"
	};



	public ProgressBar(Widget parent, DelimitedScanner scanner) {
		super(parent, scanner);

		setAttributes(sizeAttributeNames, scanner);
		// A zero height becomes 15 before the colours are read.
		if (height == 0) height = 15;
		setAttributes(colorAttributeNames, scanner);

		value = 0;
		maxValue = 100;
	}

	public void paint(Graphics offscreen) {
		if (!isDirty()) return;
		
		buildImages();

		// Image.createImage throws for a size of zero or less, so a bar whose width or height is 4
		// or less never gets its fill image and never draws.
		if (backgroundImage == null || fillImage == null) return;

		int oldColor = offscreen.getColor();

		// The caller's clip is saved here because the steps below narrow it, and it is put back at
		// the end.
		int left = offscreen.getClipX();
		int top = offscreen.getClipY();
		int wid = offscreen.getClipWidth();
		int hei = offscreen.getClipHeight();

		// Draw border
		offscreen.setColor(borderColor);
		// The border rectangle becomes a 1px frame once the background is drawn 1px inside it.
		offscreen.fillRect(x, y, width, height);

		// Draw background
		offscreen.setClip(x+1, y+1, width-2, height-2);
		offscreen.drawImage(backgroundImage, x+1, y+1, Graphics.TOP | Graphics.LEFT);

		// Draw bar
		if (value > 0) {
			int barWidth = width-2;
			// Doubles keep the fraction: width 102, value 30 and max 100 give 100 * 30 / 100 = 30.
			// With a positive inner width, a max of 0 yields infinity, which the cast turns into
			// the largest int, and the next line clamps it, as it does when value exceeds max.
			barWidth = (int)(barWidth * 1.0 * value / (1.0 * maxValue));
			if (barWidth >= width-2) barWidth = width - 2;

			offscreen.setColor(fillColor);
			int sx = x + 1;
			int sy = y + 1;
			int sh = height - 2;

			offscreen.setClip(sx, sy, barWidth, sh);
			offscreen.fillRect(sx, sy, barWidth, sh);

			// The fill image sits 1px inside the bar, leaving a 1px edge of plain fillColor; bars
			// under 2px wide get no image.
			if (barWidth - 2 >= 0) {
				offscreen.setClip(sx + 1, sy + 1, barWidth - 2, sh - 2);
				offscreen.drawImage(fillImage, sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
			}
		}

		offscreen.setClip(left, top, wid, hei);
		offscreen.setColor(oldColor);
	}

	public void onEvent(String eventName) {
		if (eventName.startsWith("update")) {
			// The arguments must contain a comma separating the current value from the maximum;
			// each side is passed through resolveValue and then toInt.
			String arguments = Controller.extractArgs(eventName);
			int commaIndex = arguments.indexOf(",");
			String currentValTxt = arguments.substring(0,commaIndex);
			value = Controller.toInt(Controller.getInstance().resolveValue(currentValTxt));
			maxValue = Controller.toInt(Controller.getInstance().resolveValue(arguments.substring(currentValTxt.length()+1)));
		}
		// Any event, not only update, marks the bar dirty and requests a repaint.
		setDirty(true);

		Controller.getInstance().getCanvas().markDirty();
		Controller.getInstance().addRepaintFlags(11);
	}

	public void releaseResources() {
	}

	public boolean setAttribute(String key, String value) {
		if ("backgroundcolor".equals(key)) {
			// An empty value restores a default colour instead of being parsed.
			if (value.length() < 1) {
				backgroundColor = 0xDDDDDD;
			} else {
				backgroundColor = Controller.parseHex(value);
			}
		} else if ("fillcolor".equals(key)) {
			if (value.length() < 1) {
				fillColor = 0x4169E1;
			} else {
				fillColor = Controller.parseHex(value);
			}
		} else if ("bordercolor".equals(key)) {
			if (value.length() < 1) {
				borderColor = 0x000000;
			} else {
				borderColor = Controller.parseHex(value);
			}
		} else {
			return false;
		}

		return true;
	}

	public String getAttribute(String key) {
		String attr = null;
		if ("backgroundcolor".equals(key)) {
			attr = Integer.toHexString(backgroundColor);
		} else if ("fillcolor".equals(key)) {
			attr = Integer.toHexString(fillColor);
		} else if ("bordercolor".equals(key)) {
			attr = Integer.toHexString(borderColor);
		} else if ("max".equals(key)) {
			attr = Integer.toString(maxValue);
		}
		return attr;
	}

	private void buildImages() {
		if (backgroundImage == null) {
			try {
				// Sized from width and height at the time of the first paint, and filled by
				// passing the same colour as both ends of the gradient.
				backgroundImage = Image.createImage(width-2, height-2);
				StyledBox.fillGradientRect(backgroundImage.getGraphics(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), backgroundColor, backgroundColor, 0, 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (fillImage == null) {
			try {
				fillImage = Image.createImage(width-4, height-4);
				StyledBox.fillGradientRect(fillImage.getGraphics(), 0, 0, fillImage.getWidth(), fillImage.getHeight(), fillColor, fillColor, 0, 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
