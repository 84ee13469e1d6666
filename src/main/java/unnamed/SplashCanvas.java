/*
 * Shows a full-screen splash with a logo, a thin underline and a looping animation, repainted by a
 * background thread. The constructor sets the delay that getSplashDelay returns, show makes the
 * canvas current and paints once, and run then repaints about every 200 ms until finished is set
 * or the timeout passes. Images and the frame counter are static, so they are shared by every
 * instance. launchMain builds the UI controller.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * This class displays splash screen.
 */
public final class SplashCanvas extends GameCanvas implements Runnable{

	private static final int frameColors[] = {
		0x00f9139b, 0x00f9139b, 0x00f9139b, 0x00f9139b, 0x00f9139b};
	private static int frameDurations[] = {100, 200, 200, 200, 100};
	private static long startTime = System.currentTimeMillis();
	private static Image logoImage;
	private static Image animSheet;
	private static Image animFrames[];
	private static Image backBuffer;
	private static int splashDelay;
	private static int frameCount = 6;
	private static int currentFrame = 0;
	private static short animX = 0;
	public static Thread thread;
    private Display display;
    public static boolean finished = false;
    public static Object lock = new Object();
	public static boolean timeoutEnabled = true;
	private final static int LOGO_COLOR = 0x00989a9d;
	private static final String logoPath = "/email/icons/op_logo.png";
	private static final String animPath = "/email/icons/anim.png";
	private static final int FLUSH_DELAY = 200;
	private static final int TIMEOUT_BASE = 3000;
	
	/**
	 * Returns the 250 ms set by the constructor, or zero if no SplashCanvas has been built yet.
	 */
	public static final int getSplashDelay() {
		return splashDelay;
	}
	
	public final void show() {
		display.setCurrent(this);
		refresh();
	}

	public static final void releaseResources() {
		lock = null;
		backBuffer = null;
		animSheet = null;
		animFrames = null;
		logoImage = null;
	}
	
	public SplashCanvas(Display display, MIDlet midlet) {
		super(true);
		setFullScreenMode(true);
		this.display = display;
		splashDelay = 250;
	    Math.min(frameDurations.length, frameColors.length);
	}
	
	public final void keyRepeated(int i) {
	}
	
	public final void keyPressed(int i) {
	}
	
	public final void keyReleased(int i) {
	}
	
	public final void launchMain(Display display, MIDlet midlet) {
		new UiController(display, midlet, true);
	}
	
	/**
	 * Paints the next frame onto the canvas's off-screen graphics, then flushes it to the screen.
	 */
	public final void refresh() {
		paint(getGraphics());
		if (startTime <= 0L)
			startTime = System.currentTimeMillis();
		flushGraphics();
	}
	
	public final void run() {
		// Only the thread stored in the static thread field runs the loop; any other caller
		// returns at once.
		if (Thread.currentThread() != thread)
			return;
		boolean quit = false;
		while (!quit) {
			synchronized(lock) {
				try {
					// Waiting on lock lets another thread wake the loop early with notify;
					// otherwise each pass lasts FLUSH_DELAY, 200 ms.
					lock.wait(FLUSH_DELAY);
			    }
				catch (InterruptedException e) {
					quit = true;
				}
				long currentTime = System.currentTimeMillis();
				// By precedence, finished ends the loop on its own, while the timeout also needs
				// timeoutEnabled; with startTime 1000, the pass at 4000 sees 3000 elapsed and
				// quits.
				if (finished || (currentTime - startTime >= TIMEOUT_BASE) && timeoutEnabled)
					quit = true;
				if (quit)
					finished = true;
			}
		    // Runs outside the lock, so the pass that quits still draws one more frame.
		    refresh();
		}
	}
	
	public final void paint(Graphics gr) {
		// Get the logo and create the animation arrays.
		if ((logoImage == null) || (animFrames == null) ||
			(animSheet == null)) {
		    try {
				logoImage = LimitedInputStream.loadImage(logoPath);
				animFrames = null;
				animSheet = LimitedInputStream.loadImage(animPath);
		    } catch (IOException e) {
		    }
		    // Cuts the sheet into frameCount equal columns; a 120-pixel-wide sheet gives six
		    // 20-pixel frames.
		    int frame_x = animSheet.getWidth() / frameCount;
		    int frame_y = animSheet.getHeight();
		    animFrames = new Image[frameCount];
		    for (int x = 0; x < frameCount; x++)
				animFrames[x] = Image.createImage(animSheet, x * frame_x,
						0, frame_x, frame_y, Sprite.TRANS_NONE);
		}
		// Create a backbuffer the size of the screen.
		int w = getWidth();
		int h = getHeight();
		// A new back buffer is made on every paint, so it follows the current screen size.
		backBuffer = Image.createImage(w, h);
		// Get the graphics object of the back buffer image.
		Graphics backBufferGraphics = backBuffer.getGraphics();
		// Draw the logo onto the back buffer.
		backBufferGraphics.drawImage(logoImage, 0, 0, Graphics.TOP |
				Graphics.LEFT);
		int ytmp = 0 + logoImage.getHeight();
		// Draw the underline.
		backBufferGraphics.setColor(LOGO_COLOR);
		backBufferGraphics.fillRect(0, ytmp, w, 2);
		// Calculate the start position of the animation.
		animX = (short) ((w - animFrames[currentFrame].getWidth()) >> 1);
		int y = ytmp + 47;
		backBufferGraphics.drawImage(animFrames[currentFrame], animX, y,
				Graphics.TOP | Graphics.LEFT);
		// Draw offscreen buffer to the main screen.
		gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Set the next frame to display.
		currentFrame = (currentFrame + 1) % frameCount;
	}
}
