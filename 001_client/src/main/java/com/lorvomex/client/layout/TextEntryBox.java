/*
 * Collects free text through a native TextBox that the controller puts on screen, not by drawing
 * into the layout, so getWidth and getHeight report zero. The starting text comes from the reader.
 * The OK and back commands take their labels from the controller's current labels, and choosing
 * one queues the matching controller command and requests a screen switch.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextEntryBox extends LayoutElement implements CommandListener {
	boolean ready = false;
	int width;
	int height;
	String text;

	TextBox textBox;
	Command okCommand;
	Command cancelCommand;

	public TextEntryBox(LayoutElement parent, DelimitedReader reader) {
		super(parent, reader);

		// Width and height are stored, but getWidth and getHeight return 0 regardless.
		width = evalInt(reader.nextString());
		height = evalInt(reader.nextString());
		text = resolveText(reader.nextString());
		if (text == null) {
			text = "";
		}
	}

	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public String getValue() {
		return text;
	}

	public void reset() {
		
	}

	public void paint(Graphics g) {
		// Every paint builds a new box holding the current text, limited to 10 characters or the
		// length of a longer text. The commands are rebuilt too, so commandAction compares against
		// those from the latest paint.
		textBox = new TextBox("Enter your name", text, Math.max(10, text.length()), TextField.ANY);
		Controller control = Controller.getInstance();
		String label = control.getPrimaryLabel();
		if (label != null) {
			okCommand = new Command(label, Command.OK, 0);
			textBox.addCommand(okCommand);
		}
		label = control.getDetailTitle();
		if (label != null) {
			cancelCommand = new Command(label, Command.BACK, 0);
			textBox.addCommand(cancelCommand);
		}
		
		textBox.setCommandListener(this);

		control.showDisplayable(textBox);
	}

	public void handle(String code) {

	}

	public void commandAction(Command c, Displayable d) {
		// Events from a box other than the one built by the latest paint are ignored. OK keeps the
		// edited string as the value before queuing the right label as commands.
		if (d == textBox) {
			Controller control = Controller.getInstance();
			if (c == okCommand) {
				text = textBox.getString();
				control.enqueueCommands(control.getRightLabel());
				control.requestScreenSwitch();
			} else if (c == cancelCommand) {
				goBack(control);
			}
		}
	}

	private void goBack(Controller control){
		control.enqueueCommands(control.getDetailLabel());
		control.requestScreenSwitch();
	}
}
