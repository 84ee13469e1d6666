/*
 * Base for the screens that MainCanvas paints and sends keys to; its input and show hooks do
 * nothing by default. repaint and repaintNow act only while this screen is the current one. An
 * embedded screen reports the right and bottom of its bounds as its size instead of the canvas
 * size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{

    public int boundsRight;
    public int boundsBottom;
    public int tickInterval;
    public long nextTick;
    public int width,repaintDelay;
    public boolean embedded;
    public int boundsLeft, boundsTop;
    
    public Screen()
    {
        this.tickInterval=-1;
        this.nextTick= -1;
        this.boundsLeft = 30;
        this.boundsTop = 45;
        this.boundsRight = 116;
        this.boundsBottom = 146;
        // The canvas width is read once here, so getWidth2 does not see a later size change.
        this.width=UiController.getCanvas().getWidth();
    }
    
    public abstract void paint(final Graphics p0);
    
    public void onKeyPressed(final int key) {
    }
    
    public void onKeyReleased(final int key) {
    }
    
    public void onShow() {
    }
    
    public final void repaintNow() {
        if (this == UiController.getCurrentScreen()) {
            UiController.getCanvas().serviceRepaints();
        }
    }
    
    public final void repaint() {
        if (this == UiController.getCurrentScreen()) {
            UiController.getCanvas().repaint();
        }
    }
    
    /**
     * Keeps the smallest positive delay: starting from 0, 500 is taken, then 1000 is ignored and
     * 200 replaces it. MainCanvas reads the value only in setScreen and setTimerActive, so a
     * change needs one of those calls to take effect.
     */
    public final void setRepaintDelay(final int n) {
        if (this.repaintDelay <= 0 || this.repaintDelay > n) {
            this.repaintDelay = n;
            UiController.setOverlayVisible(true);
        }
    }
    
    public final void setBounds(final int boundsLeft, final int boundsTop, final int boundsRight, final int boundsBottom) {
        this.boundsLeft = boundsLeft;
        this.boundsTop = boundsTop;
        this.boundsRight = boundsRight;
        this.boundsBottom = boundsBottom;
    }
    
    public int getWidth2() {
        if (!this.embedded) {
            return this.width;
        }
        return this.boundsRight;
    }
    
    public int getHeight2() {
        if (!this.embedded) {
            return UiController.getCanvas().getHeight();
        }
        return this.boundsBottom;
    }
}
