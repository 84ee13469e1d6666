package unnamed;

/**
 * Runs one of the ConnectionManager loops, selected by the task code.
 */

public final class TaskRunner extends ImapServerMessage {

    private final ConnectionManager target;

    public TaskRunner(ConnectionManager target, int id) {
        super(id);
        this.target = target;
    }

    /**
     * Runs the selected loop; any exception ends it silently.
     */
    public final void run() {
        try {
            // Code 1 runs the keep-alive loop and code 2 the transaction loop. Any other code
            // returns at once.
            switch (code) {
            case 1:
                ConnectionManager.keepAliveLoop(target, this);
                break;
            case 2:
                ConnectionManager.transactionLoop(target, this);
                break;
            }
        } catch (Exception e) {
        }
    }
}
