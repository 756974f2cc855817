/*
 * An invisible widget that only holds a string. The layout token that follows the base fields is
 * passed to setAttr under "val". setAttribute and getAttribute expose that string under "val" and
 * reject every other key, and the widget neither paints nor reacts to events.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.util.DelimitedScanner;

import javax.microedition.lcdui.Graphics;

public class ValueElement extends Widget
{
	private String value;
	
	public ValueElement(Widget parent, DelimitedScanner layout)
	{
		super(parent, layout);
		setAttr("val", layout.nextToken());	
	}
	
	public void paint(Graphics g)
	{
	}
	
	public void setValue(String newValue)
	{
		value = newValue;
	}
	
	public void onEvent(String cmd)
	{
	}
	
	public void releaseResources()
	{
	}
	
	public boolean setAttribute(String key, String newValue)
	{
		if ("val".equals(key))
		{
			setValue(newValue);
			return true;
		}
		
		return false;
	}
	
	public String getAttribute(String propertyName)
	{
		if ("val".equals(propertyName))
			return value;
		
		return null;
	}
}
