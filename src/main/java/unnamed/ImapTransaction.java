package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One request of an account with the steps it still needs, the current one last. Before a
 * request goes out, MailSyncAccount pushes what the session lacks in front of it (connect, log in,
 * select), so the order on the wire is connect, LOGIN, SELECT, request. When the reply to a step
 * has come, next() drops that step and sends the one below it.
 */
public final class ImapTransaction {

    // The built-in steps, compared by identity. The values are negative so that no op a caller
    // numbers itself from 0 up is equal to one of them.

    /** Connect: a NOOP, which renders as nothing and reads the server greeting. */
    public static final Integer CONNECT = new Integer(-1);

    /** LOGIN with the account's values. */
    public static final Integer LOGIN = new Integer(-2);

    /** SELECT of MAILBOX_ARG, pushed by MailSyncAccount to select the account's folder again. */
    public static final Integer SELECT_MAILBOX = new Integer(-3);

    /** SELECT of MAILBOX_ARG asked for by the caller. */
    public static final Integer OPEN_MAILBOX = new Integer(-4);

    /** Provisioning EmailAccountAdd (kind 5) with NOTIFY_ARG and STORE_ARG. */
    public static final Integer ACCOUNT_ADD = new Integer(-5);

    /** LOGOUT. */
    public static final Integer LOGOUT = new Integer(-6);

    /** Argument keys: the mailbox to select (String), and the two Booleans of EmailAccountAdd. */
    public static final String MAILBOX_ARG = "mailbox";

    public static final String NOTIFY_ARG = "notify";

    public static final String STORE_ARG = "store";

    /**
     * Attempts made again after a failed reply; MailSyncAccount gives up after three.
     */
    public int retries;

    private final AccountView account;

    private final ResultHandler handler;

    private final Vector steps = new Vector(4);

    private final Vector messages = new Vector(4);

    private final Hashtable arguments = new Hashtable(4);

    private ImapClientMsg current;

    private int answered;

    /**
     * The handler is passed on with every step and gets the progress and the errors of its
     * requests.
     */
    public ImapTransaction(AccountView account, ResultHandler handler) {
        this.account = account;
        this.handler = handler;
    }

    /**
     * Queues a request to run after every step queued so far. A null message stands for the
     * built-in step op.
     */
    public final void addRequest(Integer op, ImapClientMsg message) {
        steps.insertElementAt(op, 0);
        messages.insertElementAt(message, 0);
    }

    /**
     * Pushes a built-in step in front of the current one.
     */
    public final void insertCurrent(Integer op) {
        steps.addElement(op);
        messages.addElement(null);
    }

    public final void setArgument(Object key, Object value) {
        arguments.put(key, value);
    }

    /**
     * Sends the current step. A built-in step is built afresh from the account's values, so a
     * slot taken from an 8053 reply goes out with the next attempt. A value stored under
     * ImapClientMsg.markerKey (ResourceUtil.TRUE after an 8011 reply) is put on EmailAccountAdd.
     */
    public final void dispatch() {
        Integer op = (Integer) steps.lastElement();
        ImapClientMsg message = (ImapClientMsg) messages.lastElement();
        if (message == null) {
            String[] values = account.getAccountState();
            if (op == CONNECT) {
                message = ImapClientMsg.createNoop(this, values);
            } else if (op == LOGIN) {
                message = ImapClientMsg.createLogin(this, values);
            } else if (op == SELECT_MAILBOX || op == OPEN_MAILBOX) {
                message = ImapClientMsg.createSelect(this, values, (String) arguments.get(MAILBOX_ARG));
            } else if (op == LOGOUT) {
                message = ImapClientMsg.createLogout(this, values);
            } else if (op == ACCOUNT_ADD) {
                message = ImapClientMsg.createEmailAdd(this, values, (Boolean) arguments.get(NOTIFY_ARG),
                        (Boolean) arguments.get(STORE_ARG));
                if (arguments.containsKey(ImapClientMsg.markerKey)) {
                    message.setParam(ImapClientMsg.markerKey, arguments.get(ImapClientMsg.markerKey));
                }
            }
        }
        current = message;
        account.sendRequest(message, account, op, handler);
    }

    /**
     * The current step is done: sends the next one and returns true, or returns false when the
     * step was the last.
     */
    public final boolean next() {
        answered++;
        steps.removeElementAt(steps.size() - 1);
        messages.removeElementAt(messages.size() - 1);
        if (steps.isEmpty()) {
            return false;
        }
        dispatch();
        return true;
    }

    /**
     * True while no step of this request has been answered; only such a message may open the
     * account's connection (AccountView.connectionState 1).
     */
    public final boolean isFirstCommand() {
        return answered == 0;
    }

    /**
     * The step being sent needs a logged-in session.
     */
    public final boolean isLoginState() {
        return current != null && current.getRequiredState() >= 1;
    }

    /**
     * The step being sent needs a selected mailbox.
     */
    public final boolean isSelectedState() {
        return current != null && current.getRequiredState() == 2;
    }
}
