package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SplashCanvas;
import unnamed.UiController;

public class MobileClient extends MIDlet{

	static {
		new Object();
	}

	public static final Object lock = new Object();
	public static boolean initialized;
	
	public MobileClient() {
		UiController.midletInstance = this;
		UiController.setMidlet(this);
		SplashCanvas splashCanvas = new SplashCanvas(Display.getDisplay(this), this);
		splashCanvas.show();
		SplashCanvas.thread = new Thread(splashCanvas);
		SplashCanvas.thread.setPriority(Thread.MAX_PRIORITY);
		SplashCanvas.thread.start();
		try {
			// Gives the splash thread time to show the splash, using the 250 ms delay set by the
			// SplashCanvas constructor, before the main UI is built.
			Thread.sleep(SplashCanvas.getSplashDelay());
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The flag is set and notify is called under the same lock, so a startApp already waiting
		// is woken and a later one does not wait.
		synchronized(lock) {
		      if (!initialized)
		      {
		          splashCanvas.launchMain(Display.getDisplay(this), this);
		          initialized = true;
		      }
		      lock.notify();
		}
	}
	
	/**
	 * Called when MIDlet is paused.
	 */
	public final void pauseApp() {
		UiController.controller.pause();
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 * 
	 * @param unconditional
	 *            if true, then the MIDlet has to be unconditionally terminated
	 *            and all resources has to be released.
	 */
	public final void destroyApp(boolean unconditional) {
		UiController.controller.shutdown();
	}

	/**
	 * Called when MIDlet is started. Waits until the MIDlet has been
	 * initialized, then starts or reloads it.
	 */
	public final void startApp() {
		// Blocks until the constructor has launched the main UI.
		synchronized(lock) {
		      if (!initialized)
		          try
		          {
		              lock.wait();
		          }
		          catch(InterruptedException e) { }
		}
		// A false result from start leads to a reload of the account.
		if(!UiController.controller.start()){
			UiController.controller.resume();
		}
	}
}
