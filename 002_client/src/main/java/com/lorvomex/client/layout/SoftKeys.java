/*
 * Keeps the state of the two soft keys, "default" and "cancel", plus a progress indicator that can
 * be shown on the soft-key bar. Each key has a label, display text and command, and an override
 * for text and command that wins when it is non-empty. Its enabled flag is recomputed from whether
 * the text is blank each time the key is set. Progress follows a fixed order: initProgress marks
 * it pending, activateIfPending turns it active, and only then does setProgressProperty accept
 * updates.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.util.DelimitedScanner;

public class SoftKeys {
	private String defaultLabel = "";
	private String defaultText;
	private String defaultCmd = "";
	private boolean defaultEnabled;
	private String defaultCmdOverride;
	private String defaultTextOverride;

	private String cancelLabel = "";
	private String cancelText;
	private String cancelCmd = "";
	private boolean cancelEnabled;
	private String cancelCmdOverride;
	private String cancelTextOverride;

	private boolean active;
	private boolean pending;

	public String progressId;
	public String progressText = "";
	public int progressMax;
	public int progressCurrent;
	public boolean progressStatusText;
	public boolean progressShowCmd;

	private String progressCmd = "";
	private boolean progressComplete;
	
	private int scrollFlags;

	public void setSoftKey(String side, String text, String cmd) {
		if ("default".equals(side)) {
			setDefaultSoftKey(null, text, cmd);
		} else if ("cancel".equals(side)) {
			setCancelSoftKey(null, text, cmd);
		}
	}

	public void parseSoftKey(DelimitedScanner ds) {
		final String label = ds.nextToken();
		// Tokens are read in the order label, side, text, cmd; any side other than "default" is
		// treated as cancel.
		final boolean forDefault = ds.nextToken().equals("default");

		String text = Controller.getInstance().resolveValue(ds.nextToken());
		String cmd = Controller.getInstance().resolveValue(ds.nextToken());

		if (forDefault) {
			// Blank text leaves the key as it was instead of clearing or disabling it.
			if (!text.trim().equals("")) {
				setDefaultEnabled(true);
				setDefaultSoftKey(label, text, cmd);
			}
		} else {
			if (!text.trim().equals("")) {
				setCancelEnabled(true);
				setCancelSoftKey(label, text, cmd);
			}
		}
	}

	public void activateIfPending() {
		if (pending) {
			active = true;
		}
	}

	public void deactivate() {
		active = false;
		Controller.getInstance().getCanvas().markDirty();
	}

	public boolean isActive() {
		return active;
	}

	private String localize(String text) {
		ScreenManager screen = Controller.getInstance().getScreen();
		// With no screen available, the text is returned unresolved.
		return screen != null ? screen.resolveValue(text) : text;
	}

	public void initProgress(String notifyName, String text, int max,
			String cmd, String showStatusText) {
		progressId = notifyName;
		progressText = text;
		progressCmd = cmd;
		progressMax = max;
		progressCurrent = 0;
		progressComplete = false;
		// Updates stay ignored until activateIfPending promotes this pending state to active.
		pending = true;
		progressShowCmd = true;
		progressStatusText = "true".equals(showStatusText);
	}

	public void initProgressFrom(DelimitedScanner ds) {
		String notifyName = ds.nextToken();
		String progressText = localize(ds.nextToken());
		int max = Controller.toInt(localize(ds.nextToken()));
		// Only the text and the max are localized here; the command and the status flag are used
		// as given.
		String cmd = ds.nextToken();
		String showStatusText = ds.nextToken();
		initProgress(notifyName, progressText, max, cmd, showStatusText);
	}

	public void setProgressProperty(String field, String text) {
		text = localize(text); // sometimes we just set a label, sometimes a
		// var, etc
		if (!active)
			return; // ignore updates until the progress is active

		if (field.equals("text"))
			progressText = text;

		if (field.equals("max")) {
			int val = Controller.toInt(text);
			// A parsed max of zero or below falls back to 100; for example, "0" gives progressMax
			// 100.
			progressMax = val > 0 ? val : 100;
		}

		if (field.equals("current")) {
			setProgressCurrent(Controller.toInt(text));
		}

		if (field.equals("statustext")) {
			progressStatusText = "true".equals(text);
		}

		if (field.equals("showcmd")) {
			progressShowCmd = "true".equals(text);
		}

		// The repaint request is made for every field name, including ones that matched none of
		// the branches.
		Controller.getInstance().addRepaintFlags(4);
	}
	
	public void setScrollFlags(int scrollFlags) {
		this.scrollFlags = scrollFlags;
	}
	
	public int getScrollFlags(){
		return scrollFlags;
	}

	public String getProgressCmdIfShown() {
		return progressShowCmd ? progressCmd : "";
	}

	private void setProgressCurrent(int val) {
		// an update after completion resets the progress and hides it
		if (progressComplete) {
			progressComplete = false;
			progressCurrent = 0;
			Controller.getInstance().enqueueCommands("document.hideSKProgress");
			return;
		}

		progressCurrent = val;
		// For example, with max 100, setting 100 marks progress complete; the next "current"
		// update then resets to 0 and hides the progress, discarding the value it carried.
		progressComplete = progressCurrent >= progressMax;
	}

	public String getCancelLabel() {
		return this.cancelLabel;
	}

	public String getCancelCmd() {
		if (cancelCmdOverride != null && !cancelCmdOverride.equals("")) {
			return cancelCmdOverride;
		} else {
			return cancelCmd;
		}
	}

	public String getCancelText() {
		if (cancelTextOverride != null && !cancelTextOverride.equals("")) {
			return cancelTextOverride;
		} else {
			return cancelText;
		}
	}

	public String getDefaultText() {

		if (defaultTextOverride != null && !defaultTextOverride.equals("")) {
			return defaultTextOverride;
		} else {
			return defaultText;
		}
	}

	public String getDefaultLabel() {
		return defaultLabel;
	}

	public boolean isDefaultEnabled() {
		return defaultEnabled;
	}

	public boolean isCancelEnabled() {
		return cancelEnabled;
	}

	public String getDefaultCmd() {
		if (defaultCmdOverride != null && !defaultCmd.equals("")) {
			return defaultCmdOverride;
		} else {
			return defaultCmd;
		}
	}

	public void setDefaultEnabled(boolean b) {
		defaultEnabled = b;
	}

	public void setCancelEnabled(boolean b) {
		cancelEnabled = b;
	}

	/**
	 * A null argument keeps the stored value, which is how setSoftKey changes text and command
	 * without touching the label.
	 */
	public void setDefaultSoftKey(String label, String text, String cmd) {
		if (label != null)
			defaultLabel = label;
		if (cmd != null)
			defaultCmd = cmd;
		if (text != null)
			defaultText = text;

		Controller.getInstance().getCanvas().repaint();

		// Enabled follows the text: whitespace-only or null text disables the key even if it has a
		// command.
		if (defaultText != null && !"".equals(defaultText.trim())) {
			setDefaultEnabled(true);
		}else{
			setDefaultEnabled(false);
		}
	}

	public void setCancelSoftKey(String label, String text, String cmd) {
		if (label != null)
			cancelLabel = label;
		if (text != null)
			cancelText = text;
		if (cmd != null)
			cancelCmd = cmd;

		// Subclasses hear about cancel changes through this hook before the repaint.
		onCancelSet();
		Controller.getInstance().getCanvas().repaint();

		if (cancelText != null && !"".equals(cancelText.trim())) {
			setCancelEnabled(true);
		}else{
			setCancelEnabled(false);
		}
	}
	
	public void onCancelSet() {
	}

	public String lookupSoftKey(String constPart) {
		// The field is the part after the first underscore, so "CANCEL_CMD" yields "CMD" and
		// returns getCancelCmd(). A name without an underscore keeps the whole string, matches no
		// field and returns null.
		String field = constPart.substring(constPart.indexOf("_") + 1,
				constPart.length());

		String result = null;
		if (constPart.startsWith("DEFAULT")) {
			if ("LABEL".equals(field)) {
				result = getDefaultLabel();
			} else if ("CMD".equals(field)) {
				result = getDefaultCmd();
			}
		} else if (constPart.startsWith("CANCEL")) {
			if ("LABEL".equals(field)) {
				result = getCancelLabel();
			} else if ("CMD".equals(field)) {
				result = getCancelCmd();
			}
		}

		return result;
	}

	public String lookupEnabledCmd(String side) {
		String cmd;

		if (side.equals("cancel")) {
			cmd = getCancelCmd();
			// A command must be longer than one character to count; a disabled key, a null command
			// or an unknown side all give "".
			if (isCancelEnabled() && cmd != null && cmd.length() > 1) {
				return cmd;
			}
		} else if (side.equals("default")) {
			cmd = getDefaultCmd();
			if (isDefaultEnabled() && cmd != null && cmd.length() > 1) {
				return cmd;
			}
		}
		return "";
	}

}
