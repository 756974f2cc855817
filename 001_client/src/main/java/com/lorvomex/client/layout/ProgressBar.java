/*
 * Draws a horizontal bar filled in proportion to value over maxValue, with empty, fill and border
 * colours read as hex fields. It starts at 0 of 100, and handle takes a "value,max" argument from
 * a command and replaces both. Its setVisible override keeps it shown unless it or its parent is
 * buffered, and paint reasserts visibility after each draw.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;

import javax.microedition.lcdui.Graphics;

public class ProgressBar extends LayoutElement
{
    
    private int width;
    private int height;
    private int emptyColor;
    private int fillColor;
    private int borderColor;
    private int maxValue;
    private int value;
    
    
    public ProgressBar(LayoutElement parent, DelimitedReader reader)
    {
        super(parent, reader);
        
        width = evalInt(reader.nextString());
        height = evalInt(reader.nextString());
        
        // Set a default height
        if (height == 0)
        {
            height = 15;
        }

        String hex = reader.nextString();
        // Each colour field falls back to a fixed default when left empty.
        if (hex.length() < 1)
        {
            emptyColor = 14540253;
        }
        else
        {
            emptyColor = Controller.parseHex(hex);
        }
        
        hex = reader.nextString();
        if (hex.length() < 1)
        {
            fillColor = 4286945;
        }
        else
        {
            fillColor = Controller.parseHex(hex);
        }
        
        hex = reader.nextString();
        if (hex.length() < 1)
        {
            borderColor = 0;
        }
        else
        {
            borderColor = Controller.parseHex(hex);
        }
        
        value = 0;
        maxValue = 100;
    }
    
    public void paint(Graphics graphics)
    {
        if (!visible)
        {
            return;
        }
        
        int oldColor = graphics.getColor();
        
        graphics.setColor(borderColor);
        graphics.drawRect(posX, posY, width, height);
        
        if (value > 0)
        {
            graphics.setColor(fillColor);
            // Multiplying before dividing keeps precision: width 101, value 25 and max 100 give
            // 100 * 25 / 100 = 25 filled pixels. The empty part then starts at posX + 26 with
            // width 75.
            int filledWidth = ((width - 1) * value / maxValue);
            graphics.fillRect(posX + 1, posY + 1, filledWidth, height - 1);
            
            graphics.setColor(emptyColor);
            graphics.fillRect(posX + filledWidth + 1, posY + 1, width - filledWidth - 1, height - 1);
        }
        else
        {
            graphics.setColor(emptyColor);
            graphics.fillRect(posX + 1, posY + 1, width - 1, height - 1);
        }
        
        graphics.setColor(oldColor);
        
        // This goes through the override below, so the bar stays visible unless this element or
        // its parent is buffered.
        setVisible(true);
    }
    
    public void setVisible(boolean newVisible)
    {
        // Stay visible unless this element or its parent is buffered
        if (getParent().buffered || buffered)
        {
            super.setVisible(newVisible);
        }
        else
        {
            visible = true;
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void reset()
    {
    }
    
    public void handle(String command)
    {
        String arguments = Controller.extractArgument(command);
        value = Controller.parseIntSafe(arguments.substring(0, arguments.indexOf(",")));
        // The max is everything after the first comma: for the argument "30,60", value is 30 and
        // maxValue is 60. The argument must contain a comma.
        maxValue = Controller.parseIntSafe(arguments.substring(arguments.substring(0, arguments.indexOf(",")).length() + 1));
        
        setVisible(true);
    }

}
