/*
 * Node of a binary expression tree: a leaf holds plain text, an operator node holds its symbol and
 * links to left and right subtrees, and toString rebuilds the text recursively.
 */
package com.lorvomex.client;

public class Expression {
	private String text = "";
	private boolean operator;
	private Expression left, right;
	
    public Expression() {
    }	
    
    public Expression(final String text, final boolean operator) {
    	this.text = text;
    	this.operator = operator;
    }
    
	public void setLeft(final Expression left) {
		this.left = left;
	}
	
	public void setRight(final Expression right) {
		this.right = right;
	}
	
	public String toString() {
		String str = "";

		// An operator node needs both children set before toString is called, because each child
		// is dereferenced; a leaf prints only its text.
		if(operator) {
			str += left.toString();
			str += " " + text;
			str += right.toString();
		}
		else
			str = text;
		
		return str;
	}

	public boolean isOperator() {
		return operator;
	}

	public String getText() {
		return text;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}


}
