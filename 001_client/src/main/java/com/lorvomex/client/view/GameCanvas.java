/*
 * Draws the main screen in three bands: a header strip, a content area painted by the controller's
 * layout, and a reserved footer. It also turns soft-key commands, key presses and key repeats into
 * named command strings queued on the Controller singleton. Repaint requests are combined as bit
 * flags in the static stateLock, which paint() reads and clears; every handler and paint()
 * synchronize on that same object. Until the first full paint, a centred activity-indicator image
 * is shown instead of the layout. The layout's timer is started when the canvas is shown and
 * stopped when it is hidden.
 */
package com.lorvomex.client.view;

import com.lorvomex.client.Controller;
import com.lorvomex.client.layout.LayoutContainer;
import com.lorvomex.client.layout.MarqueeText;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas object for display of the main view.<br>
 * Soft-key commands and key presses are forwarded to the controller as commands.<br><br>
 * This class is also responsible for loading the header image.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * When false, keyPressed ignores key code -8 and no cancel command is queued for it.
     */
    public boolean backKeyEnabled = true;
    /**
     * Never assigned in this class; it must be set before requestRepaint is called, because that
     * method calls callSerially on it.
     */
    public Display display;
    private int height;
    private int width;
    private int headerHeight;
    /**
     * Drawn right-aligned in the header on each header repaint when not null; setStatusText alone
     * does not trigger a repaint.
     */
    private String statusText;
    /**
     * Image to display at top of screen.
     */
    private Image topBackground;
    /**
     * Number of pixels reserved at the bottom of the canvas.
     */
    private int footerHeight;
    private static final int REPAINTMODE_NONE = 0;
    private static final int REPAINTMODE_SHIFT_DOWN = 2;
    private int repaintMode;
    /**
     * Command shown with the OK label.
     */
    private Command okCommand;
    /**
     * Command shown with the cancel label.
     */
    private Command cancelCommand;

    private String cancelLabel = "";
    private String okLabel = "";
    private Controller controller;
    long startTime = System.currentTimeMillis();

    /**
     * Shared repaint flags; also used as the lock for UI state.
     */
    public static final class RepaintState {
        /**
         * Starts as 0x108 (indicator plus background), so the first paint clears the screen to
         * white and shows only the activity indicator.
         */
        public int flags = RENDER_ACTIVITY_INDICATOR | RENDER_BACKGROUND_DIRTY;
    }

    /**
     * Static, so it is shared by every instance; paint, the key and command handlers, run and
     * requestRepaint all lock on it, and its flags field holds the combined RENDER_* bits.
     */
    public static final RepaintState stateLock = new RepaintState();
    /**
     * Single-bit masks that callers OR into stateLock.flags; paint tests each bit and clears the
     * ones it has handled.
     */
    private static final int RENDER_HEADER_DIRTY = 0x01;
    private static final int RENDER_WHOLE = 0x02;
    private static final int RENDER_FOOTER_DIRTY = 0x04;
    private static final int RENDER_BACKGROUND_DIRTY = 0x08;
    private static final int RENDER_ACTIVITY_INDICATOR = 0x100;
    private static final int RENDER_FORCE_REPAINT = 0x200;
    private static final int RENDER_MUST_START_TIMER = 0x400;
    public static int instanceCount = 0;

    public GameCanvas() {
        // Fetch the controller singleton
        controller = Controller.getInstance();
        setFullScreenMode(false);

        // Dimensions are cached here and refreshed only by sizeChanged; paint and getContentHeight
        // read the cached values.
        this.width = this.getWidth();
        this.height = this.getHeight();
        loadBackground();

        attachCommandListener();
    }


    public void setOkLabel(String okLabel) {
        // A null or empty label removes the OK command. The same label keeps the existing Command,
        // and a new label replaces it, so at most one OK command is ever attached.
        if (okLabel != null && !"".equals(okLabel)) {
            if (!this.okLabel.equals(okLabel)) {
                if (okCommand != null) removeCommand(okCommand);
                this.okCommand = new Command(okLabel, Command.OK, 1);
                this.okLabel = okLabel;
                addCommand(this.okCommand);
            }
        } else {
            if (this.okCommand != null) removeCommand(this.okCommand);
            this.okCommand = null;
            this.okLabel = "";
        }
    }


    public void setCancelLabel(String cancelLabel) {
        // Works like setOkLabel: null or empty removes the command, a repeated label is a no-op,
        // and a different label swaps in a new CANCEL command.
        if (cancelLabel == null || "".equals(cancelLabel)) {
            if (this.cancelCommand != null) removeCommand(this.cancelCommand);
            this.cancelCommand = null;
            this.cancelLabel = "";
        } else {
            if (!this.cancelLabel.equals(cancelLabel)) {
                if (cancelCommand != null) removeCommand(cancelCommand);
                this.cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
                this.cancelLabel = cancelLabel;
                addCommand(this.cancelCommand);
            }
        }
    }

    /**
     * Removes the OK command.
     */
    public void clearOkCommand() {
        if (this.okCommand != null) removeCommand(this.okCommand);
        this.okCommand = null;
        this.okLabel = "";
    }

    public void clearCancelCommand() {
        if (this.cancelCommand != null) removeCommand(this.cancelCommand);
        this.cancelCommand = null;
        this.cancelLabel = "";
    }

    public void attachCommandListener() {
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        // Only commands from this canvas are handled; the cancel command queues "pag_btn_default"
        // and the OK command queues "pag_btn_cancel".
        if (this == s) {
            synchronized (stateLock) {
                if (c == cancelCommand) {
                    // TODO Need a mechanism that has more flexible mapping than this
                    controller.enqueueCommands("pag_btn_default");
                } else if (c == okCommand) {
                    controller.enqueueCommands("pag_btn_cancel");
                }
            }
        }
    }

    public void requestRepaint(int mode) {
        synchronized (stateLock) {
            // The force bit is cleared first, so after the OR it stays set only if the new mode
            // carries it. Other pending bits accumulate until paint consumes them.
            if ((stateLock.flags & RENDER_FORCE_REPAINT) == RENDER_FORCE_REPAINT) {
                stateLock.flags &= ~RENDER_FORCE_REPAINT;
            }
            //NOTE bitwise ORing is used to aggregate repaint calls
            stateLock.flags |= mode;
            repaint();
            // callSerially runs this object's run() after pending repaints are serviced, so the
            // timer starts only after the requested paint.
            display.callSerially(this);
            Thread.yield();
        }
    }

    /**
     * Run serially on the display thread; starts the layout timer when the flags request it.
     */
    public void run() {
        synchronized (stateLock) {
            // Does nothing unless RENDER_MUST_START_TIMER is set; the bit is cleared even when no
            // layout exists, so the start is attempted once.
            if ((stateLock.flags & RENDER_MUST_START_TIMER) == RENDER_MUST_START_TIMER) {
                final LayoutContainer layout = controller.getLayout();
                if (layout != null) {
                    layout.startTimer();
                }
                stateLock.flags &= ~RENDER_MUST_START_TIMER;
            }
        }
    }

    protected void showNotify() {
        controller.enqueueCommands("sys_repaint");
        // If we have been displayed a second time, need to restart the timer.
        LayoutContainer layout = controller.getLayout();
        if (layout != null) {
            layout.startTimer();
        }
        synchronized (stateLock) {
            // Mark all areas as needing redraw.
            stateLock.flags |= RENDER_HEADER_DIRTY | RENDER_WHOLE | RENDER_FOOTER_DIRTY | RENDER_BACKGROUND_DIRTY;
        }
    }

    protected void hideNotify() {
        LayoutContainer layout = controller.getLayout();
        // Pause the background activity; showNotify restarts it.
        if (layout != null) {
            // Stops the layout timer while hidden, so it does no work when the canvas is not
            // visible.
            layout.stopTimer();
        }
    }

    protected void sizeChanged(int w, int h) {
        height = h;
        width = w;
        // Only the cached size changes here; the redraw itself comes from the queued
        // "sys_forcerepaint" command.
        controller.enqueueCommands("sys_forcerepaint");
    }

    protected void paint(Graphics graphics) {
        synchronized (stateLock) {
            // Take a copy to make the following logic simpler (on synch completion)
            int flags = stateLock.flags;
            // A paint with no pending flags, such as one the system issues, is treated as a full
            // redraw of all four areas.
            if (flags == 0) {
                flags = RENDER_HEADER_DIRTY | RENDER_WHOLE
                        | RENDER_FOOTER_DIRTY | RENDER_BACKGROUND_DIRTY;
            }
            graphics.setClip(0, 0, width, height);
            // While the indicator bit is set, only the indicator is drawn; the header and layout
            // branch is skipped for this paint.
            if ((flags & RENDER_ACTIVITY_INDICATOR) == RENDER_ACTIVITY_INDICATOR) {
                {
                    Image activityIndicatorImage = null;
                    try {
                        activityIndicatorImage = Image.createImage("/49.png");
                        if ((flags & RENDER_BACKGROUND_DIRTY) == RENDER_BACKGROUND_DIRTY) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, width, height);
                        }
                        // The whole difference is shifted, because minus binds tighter than >>.
                        // For example, height 320, header 20, footer 0 and a 40-pixel image give y
                        // = 20 + (260 >> 1) = 150.
                        graphics.drawImage(activityIndicatorImage, width >> 1, headerHeight + (height - headerHeight - footerHeight - activityIndicatorImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                    } catch (IOException e) {
                        return;
                    } finally {
                        // Runs even when the image fails to load, so the indicator and background
                        // bits are always cleared and the next paint draws the normal screen.
                        stateLock.flags = flags & ~RENDER_ACTIVITY_INDICATOR & ~RENDER_BACKGROUND_DIRTY;
                    }
                }
            } else {
                if ((flags & RENDER_HEADER_DIRTY) == RENDER_HEADER_DIRTY) {
                    // The image is drawn at every pixel column, so any image at least one pixel
                    // wide covers the full width.
                    for (int i = 0; i < width; i++) {
                        graphics.drawImage(topBackground, i, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    MarqueeText.drawText("Lorvomex", 0, 0, 1, 0, 0, graphics);
                    controller.updateInfoLine(false);
                    if (statusText != null) {
                        // The measured text width is subtracted from the canvas width, so the
                        // status text ends at the right edge.
                        MarqueeText.drawText(statusText, width - MarqueeText.measureText(1, statusText), 0, 1, 0, 0, graphics);
                    }
                    flags &= ~RENDER_HEADER_DIRTY;
                }
                if ((flags & RENDER_WHOLE) == RENDER_WHOLE) {
                    // The clip is saved because clipRect below narrows it to the content band, and
                    // it must be restored for the later steps.
                    int prevClipX = graphics.getClipX();
                    int prevClipY = graphics.getClipY();
                    int prevClipW = graphics.getClipWidth();
                    int prevClipH = graphics.getClipHeight();


                    graphics.clipRect(0, headerHeight, width, getContentHeight());
                    if ((flags & RENDER_BACKGROUND_DIRTY) == RENDER_BACKGROUND_DIRTY) {
                        int color = graphics.getColor();
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, headerHeight, width, graphics.getClipHeight());
                        graphics.setColor(color);
                    }

                    // The origin is shifted so that paintLayout draws in content coordinates
                    // starting at 0, then shifted back.
                    graphics.translate(0, headerHeight);
                    controller.paintLayout(graphics);
                    graphics.translate(0, -headerHeight);
                    flags &= ~RENDER_WHOLE;
                    graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

                }

                if ((flags & RENDER_FORCE_REPAINT) == RENDER_FORCE_REPAINT) {
                    flags &= ~RENDER_FORCE_REPAINT;
                }

                if ((flags & RENDER_FOOTER_DIRTY) == RENDER_FOOTER_DIRTY) {
                    flags &= ~RENDER_FOOTER_DIRTY;
                }

                graphics.setClip(0, 0, width, height);
                // Every handled area bit has been cleared, so after a normal paint the flags
                // usually drop to 0, and the next unrequested paint redraws everything.
                stateLock.flags = flags & ~RENDER_BACKGROUND_DIRTY;
            }

        }
    }

    public void setStatusText(String value) {
        this.statusText = value;
    }

    // Capture KeyDown code, OR a digit code.

    protected void keyPressed(int keyCode) {
        // Key -8 queues "pag_btn_cancel" only when the back key is enabled and the controller uses
        // the ticker; first it sets the shift-down mode, which queues a repaint.
        if (keyCode == -8 && backKeyEnabled) {
            synchronized (stateLock) {
                if (controller.isUseTicker()) {
                    setRepaintMode(REPAINTMODE_SHIFT_DOWN);
                    controller.enqueueCommands("pag_btn_cancel");
                }
            }
        } else if (keyCode == KEY_STAR) {
            synchronized (stateLock) {
                controller.enqueueCommands("pag_key_spc_star");
            }
        } else if (keyCode == KEY_POUND) {
            synchronized (stateLock) {
                controller.enqueueCommands("pag_key_spc_pound");
            }
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            synchronized (stateLock) {
                // The digit key constants are consecutive, so subtracting KEY_NUM0 gives the
                // digit; KEY_NUM7 queues "pag_key_num_7".
                controller.enqueueCommands("pag_key_num_" + (keyCode - KEY_NUM0));
            }
        } else {
            synchronized (stateLock) {
                // Keys that are not digits, star or pound are mapped through game actions; keys
                // with no matching action are ignored.
                int code = getGameAction(keyCode);
                if (code == UP) {
                    controller.enqueueCommands("pag_key_dir_up");
                } else if (code == DOWN) {
                    controller.enqueueCommands("pag_key_dir_down");
                } else if (code == LEFT) {
                    controller.enqueueCommands("pag_key_dir_left");
                } else if (code == RIGHT) {
                    controller.enqueueCommands("pag_key_dir_right");
                } else if (code == FIRE) {
                    controller.enqueueCommands("pag_btn_default");
                }
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        handleRepeatedKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
    }


    private void handleRepeatedKey(int keyCode) {
        synchronized (stateLock) {
            // The game action is looked up before the star, pound and digit checks, but it is used
            // only when those do not match. FIRE has no repeat command.
            int code = getGameAction(keyCode);
            if (keyCode == KEY_STAR) {
                controller.enqueueCommands("pag_key_spc_star_rpt");
            } else if (keyCode == KEY_POUND) {
                controller.enqueueCommands("pag_key_spc_pound_rpt");
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                controller.enqueueCommands("pag_key_num_" + (keyCode - KEY_NUM0) + "_rpt");
            } else if (code == UP) {
                controller.enqueueCommands("pag_key_dir_up_rpt");
            } else if (code == DOWN) {
                controller.enqueueCommands("pag_key_dir_down_rpt");
            } else if (code == LEFT) {
                controller.enqueueCommands("pag_key_dir_left_rpt");
            } else if (code == RIGHT) {
                controller.enqueueCommands("pag_key_dir_right_rpt");
            }
        }
    }

    /**
     * Width is equal to size of screen.
     */
    public int getCanvasWidth() {
        return width;
    }

    public int getContentHeight() {
        // For example, a 320-pixel canvas with a 20-pixel header and a 0 footer leaves 300 pixels
        // for the layout.
        return height - headerHeight - footerHeight;
    }

    /**
     * Load the header image.
     */
    private void loadBackground() {
        try {
            topBackground = Image.createImage("/topbg.png");
            // The header height comes from the image; if loading fails, it stays 0 and the error
            // is dropped.
            headerHeight = topBackground.getHeight();
        } catch (Exception e) {
        }
    }

    private void setRepaintMode(int mode) {
        repaintMode = mode;
        // The mode is stored, and a repaint command with argument 4 is queued through the
        // controller.
        Controller.getInstance().enqueueCommands("sys_repaint(4)");
    }

    public void clearRepaintMode() {
        repaintMode = REPAINTMODE_NONE;
    }
}
