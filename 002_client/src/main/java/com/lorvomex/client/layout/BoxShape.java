/*
 * Draws a marker box in one of three shapes: a disc, an outlined square with a cross, or a filled
 * square. It is set up from attributes read off the scanner when it is built. setAttribute parses
 * the colours as hex and the box type and selection as decimal into fields, and paint reads those
 * fields on every call, so a change shows at the next repaint. Focus swaps the border colour for
 * pure blue without changing the stored one.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Graphics;

public class BoxShape extends Widget
{
	private int fillColor;
	private int borderColor;
	private int boxType;
	private int selected;
	
	/**
	 * paint tests only the 1 and 4 bits of boxType, circle first, so 5 draws a disc; a value with
	 * neither bit, such as the fallback 2, draws the filled square.
	 */
	final private int circleFlag = 1;
	final private int outlineFlag = 2;
	final private int crossFlag = 4;


	private String attributeNames[]
	                              = new String[] { 
			"width",
			"height",
			"selected",
			"boxtype",
			"fillcolor",
			"bordercolor"
	};

	public BoxShape( Widget parent, DelimitedScanner scanner )
	{
		super( parent, scanner );
		setAttributes( attributeNames, scanner );
	}

	public void releaseResources()
	{
	}

	public void onEvent( String eventName )
	{
	}

	public void setBoxType(int boxTypeSelected)
	{
		boxType = boxTypeSelected;
	}

	public void setSelected(int selectedValue)
	{
		// Negative values become 0, so selected is never below zero; paint only asks whether it is
		// above zero, so 3 and 1 both draw as selected.
		if(selectedValue > 0)
		{
			selected = selectedValue;	
		}
		else
		{
			selected = 0;
		}
	}

	public void setFillColor(int color)
	{
		fillColor = color;
	}

	public void setBorderColor( int color )
	{
		borderColor = color;
	}


	public String getAttribute(String key)
	{
		String attr = null;

		if ( "selected".equals( key ) )
			attr = "" + selected;
		else if ( "boxtype".equals( key ) )
			attr = "" + boxType;
		else if ( "fillcolor".equals( key ) )
			attr = Integer.toHexString(fillColor);
		else if ( "bordercolor".equals( key ) )
			attr = Integer.toHexString(borderColor);
		return attr;
	}

	public boolean setAttribute(String key, String value)
	{
		boolean handled = true;

		if( "fillcolor".equals( key ) )
		{
			setFillColor(Controller.parseHex(value));
		}
		else if ( "bordercolor".equals( key ) )
		{
			setBorderColor(Controller.parseHex(value));
		}
		else if ( "boxtype".equals ( key) )
		{
			try
			{
				setBoxType (Integer.parseInt(value));
			}
			catch (Exception e)
			{
				// An unparseable box type falls back to 2, which paint draws as the filled square.
				setBoxType(2);
			}
		}
		else if ( "selected".equals( key ) )
		{
			try
			{
				setSelected (Integer.parseInt(value));
			}
			catch (Exception e)
			{
				// An unparseable selection leaves the box unselected.
				setSelected(0);
			}
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	public void paint(Graphics offscreen)
	{
		int oldColor = offscreen.getColor();
		
		//Draw border
		int newBorderColor =  borderColor;
		
		if (isFocused())
		{
			newBorderColor = 0xFF;			
		}

		int actualTypeValue = boxType & circleFlag; 

		if( actualTypeValue == circleFlag)
		{//circle, background color is set to white
			offscreen.setColor(newBorderColor);
			// The disc in the border colour is overdrawn by a disc inset 2px on each side, leaving
			// a 2px ring; a width of 20 gives an inner disc 16 wide.
			offscreen.fillArc(x, y, width, height, 0, 360);
			
			if(selected > 0)
			{
				offscreen.setColor(fillColor);
			}
			else
			{
				offscreen.setColor(0xFFFFFF);
			}
			
			offscreen.fillArc(x + 2, y + 2, width - 4, height - 4, 0, 360);			
		}
		else if((actualTypeValue = boxType & crossFlag) == crossFlag)
		{//cross symbol
			offscreen.setColor(newBorderColor);
			// drawRect spans width+1 by height+1 pixels, and the cross lines run from x+1 to
			// x+width-1 so they stay inside it.
			offscreen.drawRect(x, y, width, height);
			
			if(selected > 0)//if it's selected
			{
				offscreen.setColor(fillColor); 
				offscreen.drawLine(x+1,y+1,x+width-1,y+height-1);
				offscreen.drawLine(x+1,y+height-1,x+width-1,y+1);
			}
		}
		else
		{// filled checkbox
			offscreen.setColor(newBorderColor);
			offscreen.fillRect(x, y, width, height);

			if(selected > 0)
			{
				offscreen.setColor(fillColor);
			}
			else
			{
				offscreen.setColor(0xFFFFFF);
			}

			offscreen.fillRect(x + 2, y + 2, width - 4, height - 4);	
		}
		// Restores the caller's colour so later drawing on the same Graphics is unaffected.
		offscreen.setColor(oldColor);
	}
}
