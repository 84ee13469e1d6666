package unnamed;

/**
 * Told when the new-mail overlay is added or removed: "NEWMAIL_ADD_OVERLAY" or
 * "NEWMAIL_REMOVE_OVERLAY".
 */
public interface OverlayListener {
    public abstract void onOverlayEvent(String event);
}
