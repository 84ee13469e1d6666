/*
 * Sleeps for the manager's timeout, shows its edit form with its display text and return
 * arguments, then passes those arguments to UiController unless the input is invalid; an interrupt
 * ends it silently.
 */
package unnamed;

public final class ReconnectThread extends Thread {
  
  public final void run() {
    try {
      Thread.sleep(ContactManager.getTimeout(this.manager));
      this.manager.showEditForm(
        ContactManager.getDisplayText(this.manager),
        ContactManager.getReturnArgs(this.manager),
        false);
      if (!ContactManager.isInvalidInput(this.manager))
        UiController.controller.handleEvent(
          ContactManager.getReturnArgs(this.manager));
    } catch (InterruptedException ex) {
    }
  }
  
  private final ContactManager manager;

  public ReconnectThread(ContactManager manager) {
    this.manager = manager;
  }
}
