/*
 * Splits a byte array into fields separated by one character, reading them in order from a cursor.
 * position holds the index of the last separator consumed, so each read starts one byte after it.
 * Each read leaves position on the separator that ended the field, or on data.length at the end.
 * nextString drops the backslash before an escaped separator, while nextBytes does no escape
 * handling.
 */
package com.lorvomex.client.layout;

import java.util.Vector;

public class DelimitedReader
{

    private byte[] data;
    private char separator;
    
    private int position = 0;
    
    public DelimitedReader(byte[] data, char separator)
    {
        this(data, separator, 0);
    }
    
    
    public DelimitedReader(byte[] data, char separator, int offset)
    {
        this.data = data;
        this.separator = separator;
        // Starting one before offset lets the first read begin exactly at offset.
        this.position = offset - 1;
    }
    
    public boolean hasMore()
    {
        // True while at least one byte follows the cursor, so a trailing separator yields no final
        // empty field.
        if (position + 1 < data.length)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public String nextString()
    {
    	// Read from the current position until the next separator
        int index = position + 1;
        boolean foundSeparator = false;
        Vector escapePoints = new Vector();
        while ((index < data.length) && !foundSeparator)
        {
        	if (data[index] == separator)
        	{
        		// A separator preceded by a backslash stays in the field, and the backslash's
        		// index is recorded so it can be dropped later.
        		if ((index > 0) && (data[index - 1] == '\\'))
        		{
        			// Escaped separator
        			escapePoints.addElement(new Integer(index - 1));
        		}
        		else
        		{
        			foundSeparator = true;
        			break;
        		}
        	}
            index++;
        }
        
        // If nothing was read, return a blank string
        String returnString = "";
        
        if (index > position + 1)
        {
        	if (escapePoints.isEmpty())
        	{
        		// No escaping, so quick conversion
        		returnString = new String(data, position + 1, index - position - 1);
        	}
        	else
        	{
        		// Example with separator ',': reading bytes a\,b,c from the start records escape
        		// point 1. The buffer gets "a" and then ",b", giving "a,b", and position ends at
        		// 4.
        		StringBuffer buffer = new StringBuffer();
        		int pos = position + 1;
        		// There are escaped separators, so drop their backslashes
        		for (int i = 0; i < escapePoints.size(); i++)
        		{
        			int escPoint = ((Integer)escapePoints.elementAt(i)).intValue();
        			buffer.append(new String(data, pos, escPoint - pos));
        			
        			pos = escPoint + 1;
        		}

    			buffer.append(new String(data, pos, index - pos));
        		
        		returnString = buffer.toString();
        	}
        }
        
        position = index;
        return returnString;
    }
    
    public byte[] nextBytes()
    {
        // Read from the current position until the next separator
        int index = position + 1;
        while ((index < data.length) && (data[index] != separator))
        {
            index++;
        }
        
        // Unlike nextString, an empty field gives null, not an empty array.
        byte[] fieldBytes = null;
        if (index > position + 1)
        {
            fieldBytes = new byte[index - position - 1];
            System.arraycopy(data, position + 1, fieldBytes, 0, index - position - 1);
        }
        
        position = index;
        return fieldBytes;
    }
    
    
    public void skipField()
    {
        nextString();
    }
    
    public int getPosition()
    {
        return position + 1;
    }
    
    public void setPosition(int position)
    {
        this.position = position;
    }
}
