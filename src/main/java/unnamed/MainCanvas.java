/*
 * Full-screen canvas that passes painting and key presses to one current Screen and restarts the
 * idle timer on every key event. setScreen swaps the screen, cancels the Timer, detaches every
 * queued RepaintTask and starts a repeating one when the new screen's repaintDelay is positive.
 * setTimerActive starts or restarts that task for the same screen.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
{
    /**
     * Tasks scheduled for earlier screens. Each is cleared on the next screen change so that a
     * task still running stops calling onShow on a screen that is gone.
     */
    private static Vector pendingTasks;
    public Timer timer;
    public Screen current;
    
    public MainCanvas() {
        this.setFullScreenMode(true);
    }
    
    public final void showNotify() {
        UiController.controller.resetIdleTimer();
        if (this.current != null) {
            this.current.onShow();
        }
        this.repaint();
    }
    
    public final void sizeChanged(final int n, final int n2) {
    }

    
    public final void keyPressed(final int keyCode) {
        UiController.controller.resetIdleTimer();
        if (this.current != null) {
            this.current.onKeyPressed(keyCode);
        }
        // When the key handling left no screen current, a collection is requested with System.gc.
        if (this.current == null) {
            System.gc();
        }
    }
    
    public final void keyReleased(final int keyCode) {
        UiController.controller.resetIdleTimer();
        if (this.current != null) {
            this.current.onKeyReleased(keyCode);
        }
    }
    
    public final void keyRepeated(final int n) {
        UiController.controller.resetIdleTimer();
    }
    
    /**
     * Any Throwable from the screen's paint is swallowed, so a failed frame is left partly drawn
     * and the error goes no further.
     */
    public final void paint(final Graphics graphics) {
        try {
            if (this.current != null) {
                this.current.paint(graphics);
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * With restart false, a running timer is left as it is. With true, it is cancelled first and a
     * new one is started if the screen's repaintDelay is positive. pendingTasks must already
     * exist, and only setScreen creates it.
     */
    public final synchronized void setTimerActive(boolean restart) {
        if (restart && this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timer == null && this.current != null && this.current.repaintDelay > 0) {
            this.timer = new Timer();
            // Queued like setScreen's task, so the next setScreen detaches it too.
            final RepaintTask repaintTask = new RepaintTask(this, this.current);
            MainCanvas.pendingTasks.addElement(repaintTask);
            this.timer.schedule(repaintTask, this.current.repaintDelay, this.current.repaintDelay);
        }
    }
    
    public final synchronized void setScreen(final Screen current) {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
       
        if (MainCanvas.pendingTasks != null) {
            for (int i = 0; i < MainCanvas.pendingTasks.size(); ++i) {
                ((RepaintTask)MainCanvas.pendingTasks.elementAt(i)).clearScreen();
            }
            MainCanvas.pendingTasks.removeAllElements();
        }
        else {
            MainCanvas.pendingTasks = new Vector();
        }
        this.current = current;
        if (this.current != null && this.current.repaintDelay > 0) {
            this.timer = new Timer();
            final RepaintTask repaintTask = new RepaintTask(this, this.current);
            MainCanvas.pendingTasks.addElement(repaintTask);
            this.timer.schedule(repaintTask, this.current.repaintDelay, this.current.repaintDelay);
        }
        
    }
}
