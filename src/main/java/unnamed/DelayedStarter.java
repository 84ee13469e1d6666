package unnamed;

/**
 * Waits for a delay and then passes a result to the UI controller.
 */
public final class DelayedStarter extends Thread {

    private final ContactManager request;

    public DelayedStarter(ContactManager request) {
        this.request = request;
    }

    public final void run() {
        try {
            // An interrupt ends the sleep early. The result is still passed on.
            Thread.sleep(ContactManager.getTimeout(request));
        } catch (InterruptedException e) {
        }
        UiController.controller.handleEvent(ContactManager.getReturnArgs(request));
    }
}
