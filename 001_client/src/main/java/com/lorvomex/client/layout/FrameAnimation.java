package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.CellRepository;
import com.lorvomex.client.util.EscapedTokenizer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for showing variable-length animations.
 * 
 * Reads a comma-separated list of image keys and a frame delay,
 * then shows the images in a loop, one frame per delay.
 */
public class FrameAnimation extends LayoutElement {
	private int delay = 0;
	private Image[] frames;
	private int currentFrame;
	private Timer timer;
	private long nextFrameTime = 0;

	public FrameAnimation(LayoutElement parent, DelimitedReader reader) {
		super(parent, reader);

		String imgKeys = resolveText(reader.nextString());
		delay = evalInt(reader.nextString());

		// Fall back to a default delay
		if (delay < 1) {
			delay = 200; // default to slow
		}

		// Convert imgkeys to an array
		EscapedTokenizer tokenizer = new EscapedTokenizer(imgKeys, ',');
		Vector stringVector = new Vector();
		while (tokenizer.hasMore()) {
			stringVector.addElement(tokenizer.nextToken());
		}

		// Load an image for each key
		int numImages = stringVector.size();
		frames = new Image[numImages];
		for (int i = 0; i < numImages; i++) {
			// Each key is parsed as an integer through parseIntSafe.
			frames[i] = CellRepository.getInstance().loadImage(
					Controller.parseIntSafe((String) stringVector.elementAt(i)));
		}
	}

	public void paint(Graphics graphics) {
		if (!visible) {
			return;
		}
		
		// With no frames, or a missing image, nothing is drawn; a missing image passes the turn to
		// the next frame. The timer is started only by a drawn frame.
		if ((frames.length < 1) || (frames[currentFrame] == null)) {
			if (frames.length > 0) {
				currentFrame = (currentFrame + 1) % frames.length;
			}
			return;
		}

		// If it isn't time to update, don't
		long sysTime = new Date().getTime();
		// A paint that comes before the next frame time returns without drawing anything.
		if (sysTime < nextFrameTime) {
			return;
		}

		// Get the next tick time
		nextFrameTime = sysTime + delay;

		// The timer is created once, on the first drawn frame, and every delay ms it sets canvas
		// state 2. reset cancels it but leaves the field set, so later paints do not start
		// another.
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					Controller.getInstance().setCanvasState(2);
				}
			}, 0, delay);
		}

		graphics.drawImage(frames[currentFrame], posX, posY,
				Graphics.TOP | Graphics.LEFT);

		// Rotate the frame
		currentFrame++;
		if (currentFrame >= frames.length) {
			currentFrame = 0;
		}

	}

	public int getWidth() {
		// Size comes from the first frame only.
		if (frames[0] != null) {
			return frames[0].getWidth();
		}

		return 0;
	}

	public int getHeight() {
		if (frames[0] != null) {
			return frames[0].getHeight();
		}

		return 0;
	}

	public void reset() {
		if (timer != null) {
			timer.cancel();
		}
	}

	public void handle(String code) {

	}
}
