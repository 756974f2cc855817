package com.lorvomex.client;

/**
 * Splits on the first operator found, so there is no precedence and chains group to the right:
 * "a&b|c" parses as a & (b|c).
 */
public class ExpressionParser {
	/**
	 * Not final, so these can be reassigned. parse reads one char at the found index and resumes
	 * at index+1, so each must stay a single character.
	 */
	public static String AND_OPERATOR = "&";
	public static String OR_OPERATOR = "|";
	
    /**
     * Returns null for an unmatched or stray ')' and prints the reason to System.err. Input that
     * is empty after trimming throws at charAt(0).
     */
    public static Expression parse(final String expr) {
    	Expression node = null;
    	String expression = expr.trim(); // The working copy of the expression that we modify
    	
        if(expression.charAt(0) == '(') {
        	// Try to match the parentheses, counting the ones nested inside
        	int foundCloseParen = -1;
        	for(int i = 1, depth = 1; i < expression.length() && foundCloseParen == -1; i++) { // Start at the first character after the '('
        		if(expression.charAt(i) == '(')
        			depth++;
        		else if(expression.charAt(i) == ')' && --depth == 0)
        			foundCloseParen = i;
        	}
        	if(foundCloseParen == -1) {
        		System.err.println("Missing closing parentheses in expression: " + expression);
        		return null;
        	}
        	else {
        		// Now find the operator
        		int operatorIndex = findOperatorIndex(expression, foundCloseParen);
        		if(operatorIndex == -1) { // no operator found
        			// If it matches, ie: "(80)", then progressively move in-wards
        			node = parse(expression.substring(1, foundCloseParen));
        		}
        		else {
        			node = new Expression(""+expression.charAt(operatorIndex), true);
        			node.setLeft(parse(expression.substring(1, foundCloseParen)));
        			// Whatever lies between ')' and the operator is skipped: "(a)x|b" parses as a
        			// | b.
        			node.setRight(parse(expression.substring(operatorIndex+1, expression.length())));
        		}        		
        	}        	
        }
        else if(expression.charAt(0) == ')') {
        	System.err.println("Extra parentheses in expression: " + expression);
    		return null;
        }
        else {
        	// Separate out the first operator that appears
    		int operatorIndex = findOperatorIndex(expression, 0);
        	if(operatorIndex == -1) { // Not found
        		if(expression == "")
        			return null;
        		node = new Expression(expression, false);
			}
			else { // Found an operator, recurse on the sides
				char operatorChar = expression.charAt(operatorIndex);
					final String left = expression.substring(0, operatorIndex);
		        	final String right = expression.substring(operatorIndex+1, expression.length());
		        	node = new Expression(new String(""+operatorChar), true);
		        	node.setLeft(parse(left));
		        	node.setRight(parse(right));
			}
        }

        return node;
    }
	
    /**
     * Returns the smallest index at or after startPos holding either operator, or -1 if neither
     * occurs.
     */
    private static int findOperatorIndex(final String str, final int startPos) {
    	final int andIndex = str.indexOf(AND_OPERATOR, startPos);
    	final int orIndex = str.indexOf(OR_OPERATOR, startPos);

    	if(andIndex == -1 && orIndex == -1)
    		return -1;

    	int operatorIndex = 0;
    	
    	if(andIndex == -1)
    		operatorIndex = orIndex;
    	else if(orIndex == -1)
    		operatorIndex = andIndex;
    	else
    		operatorIndex = Math.min(andIndex, orIndex); // find the first occuring operator

    	return operatorIndex;
    }
}
