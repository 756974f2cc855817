package com.lorvomex.client.util;

import java.util.Vector;

/**
 * A string tokenizer similar to java.util.StringTokenizer, except that this
 * tokenizer checks for an escape character before a delimiter.
 * 
 */
public class EscapedTokenizer {

	private String text;

	private char delimiter;

	private int position = 0;

	/**
	 * Creates a hew EscapeTokenizer, with a given delimiter. The tokenizer
	 * starts just before the first character of the text.
	 * 
	 * @param text
	 *            text to tokenize
	 * @param sp
	 *            delimiter
	 */
	public EscapedTokenizer(String text, char sp) {
		this(text, sp, 0);
	}

	/**
	 * Create an escape tokenizer that starts at offs position.
	 * 
	 * @param text
	 *            text to tokenize
	 * @param sp
	 *            delimiter
	 * @param offs
	 *            offset position
	 */
	public EscapedTokenizer(String text, char sp, int offs) {
		this.text = text;
		delimiter = sp;
		// position points at the last consumed delimiter, so the first token starts at offs.
		this.position = offs - 1;
	}

	/**
	 * @return true if there are more tokens to retrieve
	 */
	public boolean hasMore() {
		// After the last token, position equals the text length. A trailing delimiter still yields
		// one final empty token, and empty text yields one empty token.
		return (this.position < text.length());
	}

	/**
	 * Return the next token.
	 * 
	 * @return next token.
	 */
	public String nextToken() {

		int next = (position + 1);
		boolean found = false;
		Vector v = new Vector();

		while (next < text.length() && !found) {
			if (this.text.charAt(next) == delimiter) {
				if (next > 0) {
					// A delimiter right after a backslash belongs to the token, and the backslash
					// is dropped. With ',' the text a\,b,c gives a,b and then c.
					if (this.text.charAt(next - 1) == '\\') {
						v.addElement(new Integer(next - 1));
					} else {
						found = true;
						break;
					}
				} else {
					found = true;
					break;
				}
			}
			next++;
		}
		String s = "";
		// Adjacent delimiters give an empty token.
		if (next > position + 1) {
			if (v.isEmpty()) {
				s = text.substring(position + 1, next);
			} else {
				StringBuffer sb = new StringBuffer();
				int start = position + 1;
				for (int i = 0; i < v.size(); i++) {
					int index = ((Integer) v.elementAt(i)).intValue();
					sb.append(text.substring(start, index));
					start = index + 1;
				}
				sb.append(text.substring(start, next));
				s = sb.toString();
			}
		}
		this.position = next;

		return s;
	}
}
