package unnamed;

import java.util.TimerTask;

/**
 * Calls onShow on its screen at each timer tick. After clearScreen, runs do nothing.
 */
public final class RepaintTask extends TimerTask
{
    private volatile Screen screen;
    
    public RepaintTask(final MainCanvas mainCanvas, final Screen screen) {
       
        this.screen = screen;
    }
    
    public final void run() {
        // Read once, so a clearScreen from another thread between the check and the call is safe.
        final Screen screen = this.screen;
        if (screen != null) {
            screen.onShow();
        }
       
    }
    
    public final void clearScreen() {
        this.screen = null;
    }
}
