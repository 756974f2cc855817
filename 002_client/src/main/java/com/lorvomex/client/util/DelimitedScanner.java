/*
 * Splits a String or a byte array into tokens separated by one delimiter character, where a
 * backslash just before a delimiter makes that delimiter part of the token and is itself dropped.
 * position holds the index of the delimiter that ended the last token read, and lastPosition holds
 * the one before it, so forward reads advance while previousToken reads backward and rewinds. The
 * constructor used fixes mode, which selects the String or byte path for every later call.
 */
package com.lorvomex.client.util;

import java.io.ByteArrayOutputStream;

public class DelimitedScanner {
    /**
     * 1 selects the text path and 2 the byte path; each constructor sets the value matching the
     * input it stores.
     */
    private byte mode = 1;
    private String text = null;
    private byte[] data = null;
    private int position = 0;
    private int lastPosition = 0;
    private int length = -1;
    private char delimiter;

    public DelimitedScanner(String text, char delimiter) {
        this(text, delimiter, 0);
    }

    public DelimitedScanner(byte[] data, char delimiter) {
        this(data, delimiter, 0);
    }

    public DelimitedScanner(String text, char delimiter, int position) {
        this.text = text;
        this.delimiter = delimiter;
        // The start index is stored minus one, as if a delimiter sat just before it, so the first
        // read begins exactly at position.
        this.position = (position - 1);
        this.length = this.text.length();
        this.mode = 1;
    }

    public DelimitedScanner(byte[] data, char delimiter, int position) {
        this.data = data;
        this.delimiter = delimiter;
        this.length = data.length;
        this.position = (position - 1);
        this.mode = 2;
    }

    public String nextToken() {
        if (this.mode == 1)
            return nextString();
        if (this.mode == 2) {
            // The bytes are decoded with the platform default charset.
            return new String(nextBytes());
        }
        return null;
    }

    public boolean hasMore() {
        // True while any character follows the current delimiter, so a delimiter at the very end
        // yields no empty trailing token; for "a,b," after "b" position is 3 and 4 < 4 is false.
        if (this.position + 1 < this.length)
            return true;
        return false;
    }

    private String nextString() {
        int index = this.position + 1;
        StringBuffer token = new StringBuffer();
        while (index < this.length) {
            if ((index >= 0) && (this.text.charAt(index) != this.delimiter)) {
                token.append(this.text.charAt(index));
            }
            else {
                // An escaped delimiter drops the backslash already appended and keeps the
                // delimiter, so "a\,b,c" yields "a,b" with position ending at 4.
                if ((index <= 0) || (this.text.charAt(index - 1) != '\\'))
                    break;
                token.deleteCharAt(token.length() - 1);
                token.append(this.text.charAt(index));
            }
            index++; if (index >= this.length)
                break;
        }
        // Keeps the delimiter position from before this token so previousToken can rewind to it;
        // -1 for the first token, so a rewind rereads it from its first character.
        this.lastPosition = this.position;
        if (this.lastPosition < -1) {
            this.lastPosition = -1;
        }
        // position now rests on the ending delimiter, or on length when input ran out; for "a,b"
        // the first token "a" leaves position at 1.
        this.position = index;
        return token.toString();
    }

    public byte[] nextBytes() {
        int index = this.position + 1;
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        while (index < this.length) {
            if ((index >= 0) && (this.data[index] != this.delimiter)) {
                token.write(this.data[index]);
            }
            else {
                // 92 is the backslash code, the same escape rule as nextString.
                if ((index <= 0) || (this.data[(index - 1)] != 92))
                    break;
                byte[] tmp = token.toByteArray();
                token.reset();
                token.write(tmp, 0, tmp.length - 1);
                token.write(this.data[index]);
            }
            index++; if (index >= this.length)
                break;
        }
        this.lastPosition = this.position;
        if (this.lastPosition < -1) {
            this.lastPosition = -1;
        }
        this.position = index;
        return token.toByteArray();
    }

    public String previousToken() {
        if (this.mode == 1)
            return previousString();
        if (this.mode == 2) {
            return new String(previousBytes());
        }
        return "";
    }

    private String previousString() {
        // Returns the token before the one last read, and resets position so the next forward read
        // returns that last token again; for "a,b,c" after "a" and "b" it returns "a", then
        // nextToken gives "b". With only one token read, lastPosition is -1, the loop is skipped
        // and "" is returned.
        int index = this.lastPosition - 1;
        this.position = this.lastPosition;
        StringBuffer token = new StringBuffer();
        while (index >= 0) {
            if ((index >= 0) && (this.text.charAt(index) != this.delimiter)) {
                token.append(this.text.charAt(index));
            }
            else {
                if ((index <= 0) || (this.text.charAt(index - 1) != '\\'))
                    break;
                // The extra decrement skips the backslash, dropping it as the forward read does.
                token.append(this.text.charAt(index));
                index--;
            }
            // The post-decrement stops after index 0 with index at -1, which becomes lastPosition.
            if (index-- <= 0)
                break;
        }
        this.lastPosition = index;

        // Characters were gathered right to left, so reversing restores their order.
        return token.reverse().toString();
    }

    private byte[] previousBytes() {
        int index = this.lastPosition - 1;
        this.position = this.lastPosition;
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        while (index >= 0) {
            if ((index >= 0) && (this.data[index] != this.delimiter)) {
                token.write(this.data[index]);
            }
            else {
                if ((index <= 0) || (this.data[(index - 1)] != 92))
                    break;
                token.write(this.data[index]);
                index--;
            }
            if (index-- <= 0)
                break;
        }
        this.lastPosition = index;

        return reverse(token.toByteArray());
    }

    private byte[] reverse(byte[] tmp) {
        byte[] reverseBytes = new byte[tmp.length];
        for (int i = 0; i < reverseBytes.length; i++)
            reverseBytes[i] = tmp[(reverseBytes.length - i - 1)];
        return reverseBytes;
    }

    public void skipToken() {
        nextToken();
    }

    public int getPosition()
    {
        // This is the index where the next token starts, one past the current delimiter.
        return this.position + 1;
    }

    public void setPosition(int position)
    {
        // The value is treated as a delimiter index, so the next token starts one after it.
        this.lastPosition = position;
        this.position = position;
    }
}
