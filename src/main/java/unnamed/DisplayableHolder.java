package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The DisplayableHolder class holds a Displayable
 * object and forwards command handling to it.
 */

public final class DisplayableHolder extends Screen {

    public Displayable displayable;

    /**
     * Create a simple container.
     */
    public DisplayableHolder(Displayable displayable) {
        // Command calls go to the wrapped displayable, not to this screen.
        this.displayable = displayable;
    }

    public final void removeCommand(Command command) {
        displayable.removeCommand(command);
    }

    public final void addCommand(Command command) {
        displayable.addCommand(command);
    }

    public final void setCommandListener(CommandListener l) {
        displayable.setCommandListener(l);
    }

    /**
     * Draws nothing, because the content belongs to the wrapped displayable.
     */
    public final void paint(Graphics gr) {
    }
}
