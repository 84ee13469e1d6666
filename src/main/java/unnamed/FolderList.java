package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Two roles under one name. A request: the messages ConnectionManager queues, renders and sends,
 * with where to send them and whom to tell. A list: named entries with one selected, as an
 * account's folders (each value a Mailbox), the address picker's tabs and the list of views.
 */
public final class FolderList {

    /**
     * Gets the errors of requests that have no progress listener, and those reported without
     * their request. The data manager sets it.
     */
    public static ResultHandler errorHandler;

    public DesCipher[] parsers;

    public ResultListener resultListener;

    public ResultHandler progressListener;

    public Object context;

    /** Added to 200202 for the code of an IOException: the protocol kind as text. */
    public String codeSuffix;

    public String requestPath;

    /** Protocol kind: 5 provisioning over HTTP, 6 IMAP, 7 SMTP. */
    public short type;

    /** Connection mode: 1 HTTP direct, 2 HTTP through the proxy, 3 socket. */
    public short mode;

    /** Above 0 the request goes to the head of the queue. */
    public short priority;

    public int retryCount;

    public String acceptType;

    public Hashtable extraHeaders;

    /** The value of the selected entry (null when there is none). */
    public Object selectedValue;

    /** True while the account's view mailbox can be added with loadMailbox. */
    public boolean isExpandable;

    /** Free for a byte buffer; reset when the program resumes. */
    public final ByteArrayOutputStream cache = new ByteArrayOutputStream(0);

    private final Vector names = new Vector(4);

    private final Vector labels = new Vector(4);

    private final Vector values = new Vector(4);

    private int selected;

    private boolean released;

    public FolderList() {
    }

    public FolderList(ImapClientMsg[] parsers, ResultListener resultListener, Object context, String codeSuffix,
            ResultHandler progressListener) {
        this.parsers = parsers;
        this.resultListener = resultListener;
        this.context = context;
        this.codeSuffix = codeSuffix;
        this.progressListener = progressListener;
    }

    /**
     * The provider type is carried by the rendered messages themselves.
     */
    public final void setRequest(String requestPath, short type, short mode, short priority, short providerType,
            String acceptType) {
        this.requestPath = requestPath;
        this.type = type;
        this.mode = mode;
        this.priority = priority;
        this.acceptType = acceptType;
    }

    /**
     * A null value adds nothing.
     */
    public final void setHeader(String name, String value) {
        if (value != null) {
            if (extraHeaders == null) {
                extraHeaders = new Hashtable(2);
            }
            extraHeaders.put(name, value);
        }
    }

    /**
     * Hands a failure to the request's progress listener, or to errorHandler, as
     * onProgress(message, code, response, context).
     */
    public static final void reportError(int code, String message, ImapServerMessage response, Object context,
            FolderList request) {
        ResultHandler target = errorHandler;
        if (request != null && request.progressListener != null) {
            target = request.progressListener;
        }
        if (target != null) {
            target.onProgress(message, code, response, context);
        }
    }

    public final boolean isStale() {
        return released;
    }

    /**
     * Empties the list and marks it stale.
     */
    public final void release() {
        released = true;
        names.removeAllElements();
        labels.removeAllElements();
        values.removeAllElements();
        selectedValue = null;
        cache.reset();
    }

    /**
     * Adds an entry, or replaces the label and value of the entry of that name.
     */
    public final void put(String name, String label, Object value) {
        int index = names.indexOf(name);
        if (index == -1) {
            names.addElement(name);
            labels.addElement(label);
            values.addElement(value);
        } else {
            labels.setElementAt(label, index);
            values.setElementAt(value, index);
        }
        moveBy(0);
    }

    public final void put(String name, Object value) {
        put(name, name, value);
    }

    public final void select(String name) {
        int index = names.indexOf(name);
        if (index != -1) {
            moveBy(index - selected);
        }
    }

    /**
     * Moves the selection by delta entries; it stays inside the list.
     */
    public final void moveBy(int delta) {
        selected = Math.max(0, Math.min(selected + delta, names.size() - 1));
        selectedValue = names.size() > 0 ? values.elementAt(selected) : null;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final int indexOf(String name) {
        return names.indexOf(name);
    }

    public final String[] getFolderNames() {
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public final String[] getLabels() {
        String[] result = new String[labels.size()];
        labels.copyInto(result);
        return result;
    }

    /**
     * The selected mailbox of an account's folder list.
     */
    public final Mailbox getMailbox() {
        return (Mailbox) selectedValue;
    }

    public final Mailbox getMailbox(int index) {
        return (Mailbox) values.elementAt(index);
    }

    /**
     * Adds the mailbox under its title and selects it.
     */
    public final void loadMailbox(Mailbox mailbox) {
        put(mailbox.folderTitle, mailbox);
        select(mailbox.folderTitle);
        isExpandable = false;
    }

    /**
     * Takes the mailbox out again and selects the first entry.
     */
    public final void unloadMailbox(Mailbox mailbox) {
        int index = values.indexOf(mailbox);
        if (index != -1) {
            names.removeElementAt(index);
            labels.removeElementAt(index);
            values.removeElementAt(index);
        }
        selected = 0;
        moveBy(0);
        isExpandable = true;
    }
}
