package unnamed;

import java.util.TimerTask;

/**
 * Calls onShow on its screen at each timer tick. After clearScreen, runs do nothing.
 */
public final class RepaintTask extends TimerTask
{
    private Screen screen;
    
    public RepaintTask(final MainCanvas mainCanvas, final Screen screen) {
       
        this.screen = screen;
    }
    
    public final void run() {
        if (this.screen != null) {
            this.screen.onShow();
        }
       
    }
    
    public final void clearScreen() {
        this.screen = null;
    }
}
