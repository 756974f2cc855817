package com.lorvomex.client.view;

import com.lorvomex.client.Controller;
import com.lorvomex.client.layout.ScreenManager;
import com.lorvomex.client.layout.SoftKeys;
import com.lorvomex.client.layout.StyledBox;
import com.lorvomex.client.layout.TextLabel;
import com.lorvomex.client.model.ContentCache;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main view class of the application. Delegates most view-tasks to the controller.
 * All the device specific handling (input or output) is done inside this class and it only relies on
 * the Controller class for application specific logic.
 * 
 * Everything that is done in the UI callbacks must take minimal time otherwise the UI will freeze. 
 */
public class SoftkeyCanvas extends Canvas implements CommandListener, Runnable
{
	/**
	 * Holds the repaint flags of the view
	 */
	public static class ViewState
	{
		/// the current repaint flags (initially the logo screen with a full background clear)
		public int flags = 264;
	}

	/// the height of the drawable area (full height with softkeybar)  
	private int height;
	/// the width of the drawable area
	private int width;

	/// bar containing the softkeys
	private Image softkeyBarImage;
	/// pressed state of the left softkey
	private Image leftPressImage;
	/// pressed state of the right softkey
	private Image rightPressImage;

		
	/// Width of the pressed softkey image, used to align the right pressed image
	private int rightPressWidth;
	/// Default command (right softkey)
	private Command defaultCommand;
	
	/// Cancel command (left softkey)
	private Command cancelCommand;
		
	/// Whether or not to show the softkeys
	public boolean softkeysEnabled = true;
	
	/// The title to be shown as the title bar, empty for no title bar
	private String title = "";

	/// Any additional text to be shown below the title bar
	private String subtitle = "";
	
	/// The default height of the softkey bar
	private int barHeight;
	
	/// The height of the current font
	private int fontHeight;
	
	/// The current x-offset that is used for displaying the progress bar
	private int scrollOffset = 0;
	
	/// The width of the text area without the progress text
	private int textAreaWidth = 0;

	/// Whether or not the next progress bar to be displayed must be laid out again
	private boolean layoutPending = true;

	// The currently pressed key (if any)
	private int pressedKey;
	
	/// Image that holds the progress info background
	private Image barBackground;

	/// Image that holds the progress info filling state
	private Image barFill;

	/// Currently active (not faded anymore)
   	private boolean active = true;

   	/// Whether or not the buttons must be repainted
   	private boolean dirty = true;
	
   	/// Time control
   	long startTime = System.currentTimeMillis();
	
	/// Current (intern) state of the view
    public static final ViewState lock = new ViewState();
	
	/// The Controller instance used inside this class
	private Controller controller;

	/**
	 * Must be assigned before addRepaintFlags is called, which uses it for callSerially.
	 */
	public Display display;
	
	// Some variables used for debugging
	public boolean paused = false; 
	public static int instanceCount = 0; 
	long lastTime = 0;
	
	public static Image waitIcon = null;

	
	public static boolean needsFullRepaint = false;
		
	public SoftkeyCanvas()
	{
		this.controller = Controller.getInstance();
		
		// Set before reading getWidth/getHeight so the sizes cover the full screen.
		setFullScreenMode( true );
		
		// get display width and height
		this.width = getWidth();
		// loadSoftkeyImages must run before createBarImages, which sizes its images from
		// barHeight.
		this.height = getHeight();

		// load softkeys and get bar height
		loadSoftkeyImages();

		// create gradient images
		createBarImages();
	}
	
	/**
	 * Marks the softkeys for a full repaint on next cycle
	 */
	public void markDirty()
	{
		dirty = true;
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable source) {
	    
		// Commands from any other displayable are ignored.
		if( this != source )
			return;
	    
		// get the Commands based on the key
		synchronized (lock) {
			// determine which command was issued
			if (command == defaultCommand) {
				// execute the command
				controller.enqueueCommands("pag_btn_default");
			} else if (command == cancelCommand) {
				// execute the command
				controller.enqueueCommands("pag_btn_cancel");
			}
		}
	}


	/**
	 * Notifies the view that the specified repaint flag should be set 
	 * @param flag the repaint flag to set
	 */
	public void addRepaintFlags(int flag) {
		synchronized (lock) {
			// reset the synchronous repaint flag
			if ((lock.flags & 512) == 512) {
				// Any new request drops a pending wait-icon request (0x200) unless the flag passed
				// in sets it again.
				lock.flags &= ~(512);
			}

			// set the repaint flag
			lock.flags |= flag;
			
			this.repaint();

			// instruct the viewThread to call the serial method
			display.callSerially(this);

			// give up CPU time so that the response callback gets performed
			Thread.yield();
		}
	}


	public void run() {
		synchronized (lock) {
			// Clears 0x400 once the serial call arrives after the pending paint.
			if ((lock.flags & 1024) == 1024) {
				lock.flags &= ~(1024);
			}
		}
	}


	/**
	 * Notifies the view that it is being shown. 
	 */
	protected void showNotify()
	{
		controller.enqueueCommands("sys_repaint");
		
		synchronized (lock)
		{
			// request all views to be repainted
			lock.flags |= (1 | 2 | 4 | 8);
		}
		
		// if waiting for a call to complete
		if( Controller.callLock != null )
		{
			// notify network thread that the call has a good chance 
			// for completion
			synchronized( Controller.callLock )
			{
				// Wakes one thread waiting on the call lock. The lock is checked for null first
				// because it may be unset.
				Controller.callLock.notify();
			}
		}
	}

	/**
	 * Notifies the view that it is no longer being shown. 
	 */
	protected void hideNotify()
	{	
	}

	/**
	 * Notifies the view that the canvas has been resized
	 * @param width the new width
	 * @param height the new height
	 */
	protected void sizeChanged( int width, int height )
	{
		this.height = height;
		this.width = width;
		// Only the stored size changes here. The repaint is left to the controller.
		controller.enqueueCommands("sys_forcerepaint");
		
	}
	
	/**
	 * Main drawing routine of the view. This is the central point where anything that is drawn
	 * on the screen is controlled from.
	 */
	public void paint(Graphics g)
	{
		synchronized (lock)
		{
			int repaintFlags;
			// If no flag is pending, this paint acts as 15 (1|2|4|8), a full repaint with a white
			// clear.
			repaintFlags = lock.flags;
			if( repaintFlags == 0 )
			{
				repaintFlags = 15;
			}
		
			// set clipping to full screen
			g.setClip(0, 0, this.width, this.height);
	
			// if screen is being switched, show the logo
			if ((repaintFlags & 0x100) == 0x100)
			{
				Image logo = null;
				try
				{
	    			// The logo is reloaded on every logo paint. If loading fails, the finally
	    			// block still clears 0x100 and 8, so the logo pass is not retried.
	    			logo = Image.createImage("/49.png");
		    	
					//clear the rectangle pixels that will contain the logo				
					if( (repaintFlags & 8) == 8 )
					{
						// set background color
						g.setColor( 0xFFFFFF );
				
						// fill big white rectangle
						g.fillRect(0, 
								   0, 
								   this.width, 
								   this.height);
					}
					
					// Draw an already existing image
					g.drawImage(logo, 
								this.width >> 1, 
								(this.height - this.barHeight - logo.getHeight()) >> 1, 
								Graphics.TOP | Graphics.HCENTER);
				}
				catch (IOException e) 
				{
					// logo could not be loaded, nothing to draw
				} finally
				{
					// reset switch screen flag
					lock.flags &= ~0x100;
					// reset repaint all flag
					lock.flags &= ~8;
				}
				
				// The logo pass draws nothing else. Only 0x100 and 8 are cleared, so the other
				// pending flags are painted on the next call.
				return;
			}
	
			
			// repaint the main part of the canvas (all except the bottom part with the softkeys)
			if( ( repaintFlags & 2 ) == 2 )
			{
				// Remember the clip
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();

				// set clipping to canvas part of the screen
				g.clipRect(0, 0, this.width, this.getAreaHeight());

				if( ( repaintFlags & 8 ) == 8 )
				{
					int savedColor = g.getColor();
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, this.width, g.getClipHeight());
					g.setColor(savedColor);
				}
				
				// call the entire controller to draw its screens. 
				// the controller(s) should handle decisions on what repaint action 
				// does what
	            controller.paint( g );
	                				
				// remove the main flag so the only other flags needing repaint
				// are in the softkey area
				repaintFlags &= ~2;
				
				// reset clip (for below code to work)
				g.setClip(clipX, clipY, clipWidth, clipHeight);
	        }
			
			// check if the waiting icon must be drawn
			if( ( repaintFlags & 0x200 ) == 0x200 )
			{
				if( waitIcon == null )
				{
					// Loaded once and kept in a static, shared by all instances.
					waitIcon = ContentCache.getInstance().loadImage( 50 );
				}

				// Centred in the area above the bar, e.g. width 240 with a 32-pixel icon gives x =
				// 104.
				int x = ( this.width - waitIcon.getWidth() ) >> 1;
				int y = ( this.height - this.barHeight - waitIcon.getHeight() ) >> 1;
				
				// draw the waiting icon
				g.drawImage( waitIcon, x, y, Graphics.LEFT | Graphics.TOP );

				repaintFlags &= ~0x200;
			}
	
			// Softkeys are drawn only into the bottom barHeight rows.
			if( ( repaintFlags & 4 ) == 4 )
			{
				// set clipping to softkey part of the screen
				g.setClip( 0, ( this.height - this.barHeight ), this.width, this.barHeight );

				// paint the softkeys (on the bar)
				paintSoftkeys( g );
	
				// reset the softkeys flag
				repaintFlags &= ~4;	
			}
		
			// reset set clipping to full screen
			g.setClip(0, 0, this.width, this.height);
	
			// reset the remaining flags
			lock.flags = repaintFlags & ~8;
		}
	}

	/*
	 * keyPressed...() listens on the keys pressed on the canvas.
	 * It only handles the keys internally and it doesnt display handle anything on the screen.
	 * The actual display handling might be called by the controller.
	 */	
    protected void keyPressed( int key )
    {
    	ScreenManager currentScreen = controller.getScreen();
    	// With no current screen, every key is ignored, including number keys.
    	if( currentScreen == null )
    	{
    		return;
    	}
    	
		// When this is null the softkey, clear and back keys do nothing, but FIRE still goes
		// through.
		SoftKeys progress = currentScreen.getProgressIndicator();

		// Left softkey pressed
    	if( key == -6 )
    	{
			if (progress == null)
			{
				return;
			}
						
            synchronized( lock )
    		{
            	// The default command is sent only when it is enabled and no progress is running.
            	if( progress.isDefaultEnabled() && !progress.isActive() )
    			{
    				setPressedKey( 1 );
	     			controller.enqueueCommands( "pag_btn_default" );
    			}
    		}
    	}
		// Right softkey pressed
		else if( key == -7 )
		{
	        if( progress == null )
			{
				return;
			}
	        
			synchronized( lock )
			{
				// Is cancel key enabled at this moment?
				if( progress.isCancelEnabled() )
				{
					// While a progress runs, this key cancels the progress rather than issuing the
					// cancel command. The bar is then marked dirty so the labels come back.
					if (progress.isActive())
					{						
						// trigger the progress cancel command for this screen.
						controller.enqueueCommands( progress.getProgressCmdIfShown() );
						
						// cancel the progress indicator
						progress.deactivate();
						
						markDirty();
						addRepaintFlags(4);
					} else {
						// set right softkey to show the key is pressed
						setPressedKey( 2 );
						
			     		controller.enqueueCommands( "pag_btn_cancel" );
					}
				}
			}
		}
		// Clearkey 
		else if(key == -8 && softkeysEnabled)
		{
			if(progress == null)
			{
				return;
			}
					
			synchronized(lock)
			{
				// Is cancel key enabled at this moment?
				if(progress.isCancelEnabled())
				{
					if(progress.isActive())
					{						
						// trigger the progress cancel command for this screen.
						controller.enqueueCommands(progress.getProgressCmdIfShown());
						
						// cancel the progress indicator
						progress.deactivate();
						
						markDirty();
						addRepaintFlags(4);
					} else
					{
						// set right softkey to show the key is pressed
						setPressedKey(2);
						currentScreen.handleKey("dir_clear");	
					}	
				}
			}
		}
		// Back key
		else if(key == -11)
		{
			if(progress == null)
			{
				return;
			}
					
			synchronized(lock)
			{
				// Is cancel key enabled at this moment?
				if(progress.isCancelEnabled())
				{
					if(progress.isActive())
					{						
						// trigger the progress cancel command for this screen.
						controller.enqueueCommands(progress.getProgressCmdIfShown());
						
						// cancel the progress indicator
						progress.deactivate();
						
						markDirty();
						addRepaintFlags(4);
					} else
					{
						// set right softkey to show the key is pressed
						setPressedKey(2);
						currentScreen.handleKey("dir_back");	
					}	
				}
			}
		}
		// Star key
		else if(key == Canvas.KEY_STAR)
		{
			synchronized(lock)
			{
				controller.enqueueCommands("pag_key_spc_star");
			}
			
		}
		// Pound key
		else if( key ==  Canvas.KEY_POUND)
		{
			synchronized(lock)
			{
				controller.enqueueCommands("pag_key_spc_pound");
			}			
		}
		// NUMBER KEYS
		else if( key >=  Canvas.KEY_NUM0 && key <=  Canvas.KEY_NUM9)
		{
			synchronized(lock)
			{
				// KEY_NUM0 to KEY_NUM9 are 48 to 57, e.g. KEY_NUM7 (55) becomes "num_7".
				currentScreen.handleKey("num_" + (key - Canvas.KEY_NUM0));			
			}
		}
		else
		{
			synchronized(lock)
			{
				// Keys with no game action give 0 and match nothing below.
				int gameAction = getGameAction(key);
				
				// UP wheel pressed
				if (gameAction == Canvas.UP)
	   			{
					currentScreen.handleKey("dir_up");
				}
				// DOWN wheel pressed
				else if (gameAction == Canvas.DOWN)
				{
					currentScreen.handleKey("dir_down");
				}
				// LEFT wheel pressed
				else if (gameAction == Canvas.LEFT)
				{
					controller.enqueueCommands("pag_key_dir_left");
				}
				// RIGHT wheel pressed
				else if (gameAction == Canvas.RIGHT)
				{
					controller.enqueueCommands("pag_key_dir_right");
				}
				// CENTER wheel pressed
				else if (gameAction == Canvas.FIRE)
				{
					// if no progress action is being performed
					if(progress == null || !progress.isActive())
					{
						// FIRE is swallowed while a progress runs.
						controller.enqueueCommands("pag_key_dir_center");
					}
				}
				// GAME A wheel pressed
				else if (gameAction == Canvas.GAME_A)
				{
					controller.enqueueCommands("pag_key_gamea");
				}
				// GAME B wheel pressed
				else if (gameAction == Canvas.GAME_B)
				{
					controller.enqueueCommands("pag_key_gameb");
				}
				// GAME C wheel pressed
				else if (gameAction == Canvas.GAME_C)
				{
					controller.enqueueCommands("pag_key_gamec");
				}
				// GAME D wheel pressed
				else if (gameAction == Canvas.GAME_D)
				{
					controller.enqueueCommands("pag_key_gamed");
				}
			}
		}
	}

	/**
	 * Repeats and releases are ignored. A pressed softkey stays shown until clearPressedKey is
	 * called.
	 */
	protected void keyRepeated( int keyCode )
	{
	}

	protected void keyReleased( int keyCode  )
	{
	}

	/**
	 * Returns the width of the drawable area, on a canvas this is the width of the screen.
	 * @return the width of the drawable area
	 */
	public int getCanvasWidth()
	{
		return width;
	}

	/**
	 * Returns the height of the drawable part (minus the softkey bar)
	 * @return The height of the drawable area
	 */
	public int getAreaHeight()
	{
		// subtract barHeight from height
		return (height - barHeight);
	}


	/**
	 * Images are built only when null, so a later sizeChanged keeps the sizes from construction.
	 */
	private void createBarImages()
	{
		// create static bar background
		if (barBackground == null)
		{
			try
			{
					// Inset 1 pixel per side inside the dark border, e.g. a 240 x 20 bar gives 238
					// x 18.
					barBackground = Image.createImage(this.width - 2, this.barHeight - 2);
					StyledBox.fillGradientRect(barBackground.getGraphics(), 0, 0,
											   barBackground.getWidth(),
											   barBackground.getHeight(),
											   0x696969, 0x949494, 0, 1);
			}
			catch (Exception e)
			{
			}
		}

		// create static bar fill
		if (barFill == null)
		{
			try
			{
				// Inset 2 pixels per side for the highlight, e.g. 236 x 16 for a 240 x 20 bar.
				barFill = Image.createImage(this.width - 4, this.barHeight - 4);
				StyledBox.fillGradientRect(barFill.getGraphics(), 0, 0,
										   barFill.getWidth(),
										   barFill.getHeight(),
										   0xFFDB8F, 0xFBAF45, 0, 1);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	
	/**
	 * Draws a barHeight-tall bar at (x, y) filled current/max of the way. Color and clip are
	 * restored afterwards.
	 */
	private void drawProgressBar(Graphics g, int current, int max, String text, int x, int y, int width)
	{
		int savedColor = g.getColor();
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();				
		int savedClipHeight = g.getClipHeight();
		
		// draw background
		g.setColor(0x494949);
		g.fillRect(x, y, width, this.barHeight);
		g.setClip(x+1, y+1, width-2, this.barHeight-2);
		g.drawImage(barBackground, x+1, y+1, 0);
		
		// draw fill
		if (current > 0)
		{			
			// Integer division truncates the fill width, e.g. width 200, current 30, max 120 gives
			// 198 * 30 / 120 = 49. max must be nonzero whenever current is above zero, or this
			// division throws.
			int curWidth = (width-2) * current / max;
			
			// Snaps the fill to full once it is within 2 pixels of the end. With width 200, any
			// curWidth of 196 or more becomes 198, which also caps current values above max.
			if (curWidth >= (width-2-2))
			{
				curWidth = width-2;
			}				
			
			g.setColor(0xE48105);
			g.setClip(x+1, y+1, curWidth, this.barHeight-2);
			g.fillRect(x+1, y+1, curWidth, this.barHeight-2);
			
			// only draw highlight if there can be one 
			if ((curWidth-2) >= 0)
			{
				// The highlight sits one more pixel in than the orange fill and is clipped to the
				// filled width.
				g.setClip(x+1+1, y+1+1, curWidth-2, this.barHeight-2);
				g.drawImage(barFill, x+1+1, y+1+1, 0);
			}
		}
		
		// The clip is restored before the text so the label is not cut to the filled part.
		g.setClip(savedClipX, 
				  savedClipY,
				  savedClipWidth,
				  savedClipHeight);

		// draw text
		if (text != null)
		{
			// Text starts 3 pixels in from the bar's top-left corner.
			int textX = x+1+1+1;
			int textY = y+1+1+1;
			
			g.setColor(0xFFFFFF);
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);				
		}
		
		g.setColor(savedColor);
	}
	
	/**
	 * Draws the softkey label
	 * @param g the graphics context
	 * @param label the label for the button
	 * @param y the top y-coordinate
	 * @param left whether or not to draw the label on the left softkey 
	 * @return the left x-coordinate of the softkey
	 */
	public int drawSoftkeyLabel(Graphics g, String label, int y, boolean left)
	{
		// Returns 0 when the label is null.
		int x = 0;
		int textColor = 0xffffff;
		int shadowColor = 0x000000;
		int xOffset = 1;		
		int yOffset = 1;		
       
		if (label != null)
       	{
			// Get the x coordinates for the softkey
			if (left)
            {					
				if (pressedKey == 1)
                {
				}
				
				x = 3;
			}
			else
			{
				if (pressedKey == 2)
                {
				}
				
				// Right label is right-aligned, ending 3 pixels before the screen edge.
				x = this.width - TextLabel.measureText(1, label) - 3;
			}
			
			// Draw the label with a shadow
			TextLabel.drawText( label, x + xOffset, y + yOffset, 1, textColor, shadowColor, g);
			
     	}
		
		return x;
	}
	
	public void paintSoftkeys(Graphics g)
	{
		// grab the current screen
		ScreenManager view = controller.getScreen();

		// calculate the y-axis start coordinate for the softkeybar
		int barY = this.height - this.barHeight;
		
		// calculate the y-coordinate for drawing text
		int textY = barY + ((barHeight - fontHeight) >> 1);
       
		// The bar image and pressed images are drawn only on a dirty pass. An active progress
		// leaves dirty false after its first paint, so later passes only redraw the progress bar
		// over the existing bar.
		if( dirty )
		{
			dirty = false;
			
			// draw the softkeybar
			if (softkeyBarImage != null)
			{
				g.drawImage(softkeyBarImage, 0, barY, Graphics.TOP | Graphics.LEFT);
			}
			
	       	// Show the pressed state of the softkey
	        if (pressedKey == 1)
	        {
	           	if(leftPressImage != null)
	            {
	           		g.drawImage(leftPressImage, 0, barY, Graphics.TOP | Graphics.LEFT);
	            }
	        }
	        else if (pressedKey == 2)
	        {
	        	if(rightPressImage != null)
	            {
	        		//  Image is aligned to the right
	        		g.drawImage(rightPressImage, this.width - rightPressWidth, barY, Graphics.TOP | Graphics.LEFT);
	        	}		        	
	        }
		}
		
		// grab the progress indicator
		SoftKeys progress = null;
		if (view != null)
		{
			progress = view.getProgressIndicator();
		}
		
		// in case no progress was set, return
		if (progress == null)
		{
			// With no progress indicator, the next paint redraws the bar image.
			dirty = true;
			return;
		}
		
		// if progress is active
		if (progress.isActive())
		{
			String progressCmd = progress.progressId;
			int cancelLabelWidth = 0;
			int progressCurrent = progress.progressCurrent;
			int progressMax = progress.progressMax;
			
			// The width is computed once per progress activation. The else branch resets this when the
			// progress becomes inactive.
			if (layoutPending)
			{
				layoutPending = false;
				
				// Gap between the progress bar and the cancel label. It is zero when there is no
				// label.
				int labelGap = 6;
				
				// draw cancel softkey
   		   		if ((progressCmd != null) && (progressCmd.length() > 0))
   		   		{
	        		if (progress.progressShowCmd)
	        		{
		        		// The cancel label is drawn only on the layout pass. It persists because
		        		// the bar is not redrawn while the progress stays active.
		        		cancelLabelWidth = TextLabel.measureText(1, progressCmd);
		        		drawSoftkeyLabel(g, progressCmd, textY, false);
	        		}
   		   		}
   		   		else
   		   		{
   		   			labelGap = 0;
   		   		}
   		   		
   		   		// reset the progress bar offset
   		   		scrollOffset = 0;
   		   		
   		   		// calculate the new width
   		   		textAreaWidth = Math.abs( this.width - ( cancelLabelWidth + labelGap ) );
   		   		
   		   		// Because of Math.abs, this only triggers when label plus margin equals the width
   		   		// exactly. A wider label yields the absolute difference instead, e.g. 240 - (250 +
   		   		// 6) gives 16.
   		   		if( textAreaWidth <= 0 )
   		   		{
   		   			textAreaWidth = this.width;
   		   			scrollOffset = 0;
   		   		}
			}
			
			drawProgressBar(g, progressCurrent, progressMax, ( progress.progressStatusText ? progress.progressText : null), scrollOffset, barY, textAreaWidth);
		}
		// if progress is not active
		else
		{
			layoutPending = true;
			// An inactive progress redraws the bar and labels on every paint.
			dirty = true;

			// draw default softkey
			if (progress.isDefaultEnabled())
			{
				drawSoftkeyLabel(g, progress.getDefaultText(), textY, true);
			}
			
			// draw cancel softkey
   		   	if (progress.isCancelEnabled())
			{
				drawSoftkeyLabel(g, progress.getCancelText(), textY, false);				
			}
			
			// Bit 8 shows the up arrow and bit 0x10 the down arrow.
			int direction = progress.getScrollFlags();
			
			int centerX = this.width >> 1;
			// For barHeight 20 this gives 8, so the up arrow spans barY + 1 to barY + 9 and the
			// down arrow barY + 11 to barY + 18.
			int centerY = (this.barHeight - 4) >> 1;
			
			// half width of the triangles
			int width = 5;
			
			// Set the color for both scroll indicators
			g.setColor(0xB1D2D8);

			// scroll up indicator
			if ((direction & 8) == 8)
			{
				g.fillTriangle(centerX + 1, barY + 1, 
								   centerX - width - 1, barY + centerY + 1, 
								   centerX + width + 1, barY + centerY + 1);
			}
			
			// scroll down indicator
			if ((direction & 0x10) == 0x10)
			{
				g.fillTriangle(centerX, barY + this.barHeight - 2, 
								   centerX - width, barY + this.barHeight - centerY - 1, 
								   centerX + width + 1, barY + this.barHeight - centerY - 1);
			}
		}
	}

	private void loadSoftkeyImages()
	{
		// load the softkeyBar (bottom bar with the left and right softkey labels
		if (softkeyBarImage == null)
		{
			try
			{
				softkeyBarImage = Image.createImage("/softkey_bar.png");
				// barHeight stays 0 if no image loads. createBarImages then gets a negative height
				// and leaves both images null.
				barHeight = softkeyBarImage.getHeight();
			}
			catch (Exception ex)
			{
			}
		}
		
		// load the left press image
		if (leftPressImage == null)
		{
			try
			{
	  			leftPressImage = Image.createImage("/softkey_bar_press_left.png");

				int tempHeight = leftPressImage.getHeight();
				
				// if the barHeight of this image is more than the default barHeight,
				//  set the default barHeight to this higher value
				if (tempHeight > barHeight)
				{
					// The bar is as tall as the tallest of the three images.
					barHeight = tempHeight;
				}
				
				// The right pressed image is placed using the left image's width, so both are
				// expected to be equally wide. If this load fails the width stays 0, and the right
				// image is drawn at x = width, off screen.
				rightPressWidth = leftPressImage.getWidth();
			}
			catch (Exception ex)
			{
	  		}
	  	}

		// load the right press image
	  	if (rightPressImage == null)
	  	{
	  		try
	  		{
	  			rightPressImage = Image.createImage("/softkey_bar_press_right.png");
	  			
					int tempHeight = rightPressImage.getHeight();
					
					// if the barHeight of this image is more than the default barHeight,
					//  set the default barHeight to this higher value
					if (tempHeight > barHeight)
					{
						barHeight = tempHeight;
					}
	  		}
	  		catch (Exception ex)
	  		{
	  		}
	  	}

	  	// calculate the height of a font
	  	fontHeight = TextLabel.getFontHeight(0);
	}

	/**
	 * Method that sets the pressed key and notifies the controller that the view should be repainted
	 * @param newPressedKey
	 */
	private void setPressedKey( int newPressedKey )
	{
		this.pressedKey = newPressedKey;
		
		// Flag 4 requests only the softkey area.
		Controller.getInstance().enqueueCommands( "sys_repaint(4)" );
		
	}
	
	/**
	 * Method that unsets the pressed key
	 */
	public void clearPressedKey()
	{
		// No repaint is requested here.
		this.pressedKey = 0;
	}
}
