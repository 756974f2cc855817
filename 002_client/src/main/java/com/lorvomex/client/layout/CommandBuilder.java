/*
 * Turns a command template into a command string and puts it on the Controller's queue. send()
 * replaces each backtick-prefixed parameter name with its token, in order. When the builder is
 * returnable, it rewrites the first fun_return(...) call into mem_set(returnVar, args). Once
 * setTarget() has given a binding, it wraps the result in markers that carry that binding's hash.
 * replaceAll() does every substitution in place on the buffer.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;

import java.util.Vector;

public class CommandBuilder
{
	private String name;
	private boolean repeatable;
	private boolean returnable;
	private Vector paramNames;
	private String template;
	private String suffix;
	private DataBinding target;
	
	public CommandBuilder(String cmdName, boolean repeatable, boolean returnable, Vector paramNames, String cmdTemplate, String cmdSuffix)
	{
		name = cmdName;
		this.repeatable = repeatable;
		this.returnable = returnable;
		this.paramNames = paramNames;
		template = cmdTemplate;
		suffix = cmdSuffix;
	}
	
	public void send(String returnVar, Vector paramTokens, boolean key)
	{
		StringBuffer cmd = new StringBuffer(template);
		
		// If the number of tokens differs from the number of parameter names, the command is
		// dropped and nothing is queued.
		if (paramTokens.size() != paramNames.size())
			return;
			
		int size = paramTokens.size();
			
		for (int i = 0; i < size; ++i)
			replaceAll(cmd, "`" + paramNames.elementAt(i), (String)paramTokens.elementAt(i));
						
		if (returnable && returnVar != null)
		{			
			String text = cmd.toString();
			// The call runs from the first "fun_return(" to the first ")" after it, both included.
			// With returnVar "r", "a;fun_return(x);b" becomes "a;mem_set(r,<args>);b", where args
			// is what Controller.extractArgs yields for the call text.
			int start = cmd.toString().indexOf("fun_return(");
			int end = text.indexOf(")", start + 1) + 1;			

			String func = text.substring(start, end);
			String returnValue = Controller.extractArgs(func);

			CommandBuilder.replaceAll(cmd, text.substring(start, end), "mem_set(" + returnVar + "," + returnValue + ")");			
		}
		
		Controller controller = Controller.getInstance();
		
		if (target != null)
		{
			// wrap command in markers tagged with the target's hash
			cmd.insert(0, "uii_escmd_");
			// The finished string reads uii_escmd_#<command>#uii_eecmd_<hash>.
			cmd.insert("uii_escmd_".length(), "#");
			cmd.append("#");
			cmd.append("uii_eecmd_");
			cmd.append(target.hashCode());
		}
		
		// An empty queue takes the command through enqueueCommands; otherwise it goes through
		// insertCommands.
		if (controller.isCommandQueueEmpty())
			Controller.getInstance().enqueueCommands(cmd.toString());
			
		else
			Controller.getInstance().insertCommands(cmd.toString());
	}
	
	public boolean isReturnable()
	{
		return returnable;
	}
	
	public void setTarget(DataBinding boundObject)
	{
		target = boundObject;
	}
	
	public static void replaceAll(StringBuffer target, String search, String replacement)
	{
		int index = 0;
		String content = target.toString();
		
		// Matches are replaced left to right, and the buffer is read again after every edit, so
		// indexes stay valid as its length changes.
		while ((index = content.indexOf(search, index)) != -1)
		{
			if (index != -1)
			{
				target.delete(index, index + search.length());
				target.insert(index, replacement);
				// the search goes on after the inserted text, which may hold the placeholder
				index += replacement.length();
			}
			
			content = target.toString();
		}
	}
	
	public String getName()
	{
		return name;
	}
}
