/*
 * Draws a solid rectangle whose width, height and colour come from three consecutive reader
 * fields, with the colour resolved through the parent's text lookup and parsed as hex.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;

import javax.microedition.lcdui.Graphics;

public class FilledRect extends LayoutElement
{
    private int width;
    private int height;
    private int color;

    public FilledRect(LayoutElement parent, DelimitedReader reader)
    {
        super(parent, reader);

        width = evalInt(reader.nextString());
        height = evalInt(reader.nextString());
        color = Controller.parseHex(parent.resolveText(reader.nextString()));
    }

    public void paint(Graphics graphics)
    {
        // The previous colour is restored so later elements drawing with the same Graphics are
        // unaffected.
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(posX, posY, width, height);
        graphics.setColor(oldColor);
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
    }
}
