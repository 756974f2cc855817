/*
 * Widget that shows a sequence of images and advances one frame on each paint after the pause has
 * elapsed. Image ids and pause arrive as the "imgids" and "pause" attributes and are handled by
 * setAttribute. The first frame drawn starts a Timer that keeps requesting repaints.
 * releaseResources cancels that Timer, and so does a property change that leaves the widget
 * invisible.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.util.DelimitedScanner;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedImageLayout extends Widget {
	private Image[] frames;
	private int frameIndex;
	private int pauseMillis;
	private long nextFrameTime;
	String imageIds;
    private Timer timer;
	
	public AnimatedImageLayout(final Widget parent, final DelimitedScanner scanner) {
		super(parent, scanner);
		// Field initializers have run by this point, so attributeNames is set here. Code running
		// inside super(...) would still see it as null.
		setAttributes(attributeNames, scanner);
		x += 0;
		y += 0;
	}

	private void setPauseMillis(final int pauseMillis) {
		this.pauseMillis = pauseMillis;
		// A pause below 1 ms, for example "0" or a negative value, becomes 200 ms.
		if(this.pauseMillis < 1)
			this.pauseMillis = 200;
	}
	
	/**
	 * The frames array gets one slot per comma-separated id, in order, and each slot holds
	 * whatever ContentCache returns for that id.
	 */
	private void loadFrames(final String imageIds) {
		final DelimitedScanner scanner = new DelimitedScanner(imageIds, ',');
		final Vector images = new Vector();
		while(scanner.hasMore()) {
			images.addElement(scanner.nextToken());			
		}
		
		final int imageCount = images.size();
		frames = new Image[imageCount];
		for(int i = 0; i < imageCount; ++i)
			frames[i] = ContentCache.getInstance().loadImage(Controller.toInt((String)images.elementAt(i)));
	}
	
	public void paint(final Graphics g) {
		if(!isDirty()) {
			return;
		}
		
		// Nothing is drawn while there are no frames or while the current slot is empty.
		if(frames.length < 1 || frames[frameIndex] == null) {
			return;
		}

        // Throttle: with a 200 ms pause, a frame drawn at 1000 sets the next time to 1200, so a
        // paint at 1150 returns and one at 1210 draws.
        long now = new Date().getTime();
        if (now < nextFrameTime) {
        	return;
        }

        nextFrameTime = now + pauseMillis;
        // Created only once, with zero delay and the pause in effect at that moment as its period.
        if(timer == null) {
        	timer = new Timer();

        	// Periodically requests a repaint so the next frame gets drawn
        	timer.scheduleAtFixedRate(new TimerTask() {
        		public void run() {
        			Controller.getInstance().addRepaintFlags(2);        			
        		}
        	}, 0, pauseMillis);
        }
        
        g.drawImage(frames[frameIndex], x, y, Graphics.LEFT | Graphics.TOP);
        
        // Wraps around, so with 3 frames the index runs 0, 1, 2, 0.
        ++frameIndex;
        if(frameIndex >= frames.length) {
        	frameIndex = 0;
        }	
	}

	public void releaseResources() {
		if(timer != null) {
			timer.cancel();
			// Cleared so that a later paint can start a fresh Timer.
			timer = null;
		}
	}
	
	public void onEvent(final String event) {		
	}
	
	/**
	 * Size comes from the first frame only and is 0 when that slot is empty.
	 */
	public int getWidth() {
		if(frames[0] != null)
			return frames[0].getWidth();
		
		return 0;
	}

	public int getHeight() {
		if(frames[0] != null)
			return frames[0].getHeight();
		
		return 0;
	}

	/**
	 * Names passed to setAttributes; each one is handled in setAttribute and getAttribute.
	 */
	private String[] attributeNames = {
	    	    "imgids",
	    	    "pause"
	    };

	public boolean setProperty(final String key, final String value) {
		final boolean result = super.setProperty(key, value);
		// Stops the repaint requests once the widget is hidden.
		if(!isVisible() && timer != null) {
			timer.cancel();
			timer = null;
		}
		
		return result;
	}
	
    /**
     * Returns true only for "imgids" and "pause". Setting "imgids" reloads the frames at once.
     */
    public boolean setAttribute(final String name, final String value) {
    	if("imgids".equals(name)) {
        	imageIds = value;
        	loadFrames(imageIds);
        	return true;
        }
        else if("pause".equals(name)) {
        	setPauseMillis(Controller.toInt(value));
        	return true;
        }
        
        return false;    	
    }
    
	public String getAttribute(final String key) {
        if("imgids".equals(key))
        	return imageIds;
        else if("pause".equals(key))
        	return ""+pauseMillis;
		
		return null;
	}
}
