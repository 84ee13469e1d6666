/*
 * Base for items shown in a MenuScreen: subclasses draw, size and tick themselves, while the key,
 * focus and command hooks here do nothing and return false or null by default. Items start
 * visible, enabled and focusable with a 1000 ms delay.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public String label;
    public MenuScreen owner;
    public boolean visible;
    public boolean enabled;
    public boolean focusable;
    public boolean pressed;
    public boolean hidden;
    public boolean dirty;
    public int x;
    public int y;
    public short kind;
    public short priority;
    public short weight;
    public int delayMs;
    /**
     * Absolute time from System.currentTimeMillis; -1 until resetDeadline first runs.
     */
    public long deadline;
    public Widget nextItem;
    public Widget previousItem;
    public Widget next;
    public Widget prevSibling;
    
    public Widget() {
        this.visible = true;
        this.enabled = true;
        this.weight = 1;
        this.focusable = true;
        this.delayMs = 1000;
        this.deadline = -1L;
    }
    
    public abstract void draw(final Graphics p0, final boolean p1, final boolean p2);
    
    public abstract int getPreferredHeight(); 
    
    public abstract int getLayoutHeight();
    
    public abstract int getPreferredWidth();
    
    public abstract void onTick(final boolean p0);
    
    public boolean handleKeyRepeat(final int n) {
        return false;
    }
    
    public void onFocusGained(final int n) {
    }
    
    public boolean handleKeyRelease(final int n) {
        return false;
    }
    
    public void onFocusLost(final int n) {
    }
    
    public boolean handleKeyPress(final int n) {
        return false;
    }
    
    /**
     * Marks the widget dirty and restarts the deadline from now, so with 250 the next deadline is
     * 250 ms after this call.
     */
    public final void setDelay(final int delayMs) {
        this.dirty = true;
        this.delayMs = delayMs;
        this.resetDeadline();
    }
    
    public final void resetDeadline() {
        this.deadline = System.currentTimeMillis() + this.delayMs;
    }
    
    public Command[] getCommands() {
        return null;
    }
    
    public Command getDefaultCommand() {
        return null;
    }
    
    public boolean handleCommand(final Command command) {
        return false;
    }
}
