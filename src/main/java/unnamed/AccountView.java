package unnamed;

import java.util.Vector;

/**
 * An account's session as the screens see it: its connection values, its folders and mailboxes,
 * and the commands a screen sends on its messages. Replies come in as a ResultListener and go on
 * to onResponse.
 */
public abstract class AccountView implements ResultListener {

    /** Held while a message list page is rebuilt; command handling waits for it. */
    public static final Object lock = new Object();

    /** At most this many recent addresses are kept. */
    private static final int recentCount = 10;

    /** Protocol kind of the last message: 5 provisioning, 6 IMAP, 7 SMTP. */
    public short protocol;

    public String serverUrls;

    /** 1 waiting for the first request, 2 that request sent, 3 answered: the account is open. */
    public int connectionState = 1;

    /** Account row field 10. */
    public String key;

    /** Provider type (account row field 0). */
    public short providerType;

    /** Index of the account row. */
    public int accountIndex;

    /** User name: provisioning's EmailAccountAddress, IMAP LOGIN and MAIL FROM. */
    public String userName;

    /** E-mail address: how the account row is found, and the EmailAccountDigest. */
    public String address;

    /** Password, with "/" and the activation code after setCredentials. */
    public String sessionKey;

    /** The password alone, which each activation code is added to. */
    private String password;

    public String mobileToken;

    public boolean sessionValid;

    public long tokenExpiry;

    public long lastSendTime;

    public long lastRequestTime;

    /** The account's folders, each value a Mailbox; the selected one is the folder shown. */
    public FolderList folders;

    /** The address picker's tabs, each value a String[] or a Vector of contacts. */
    public FolderList pickerTabs = new FolderList();

    /** The views offered by the message list. */
    public FolderList viewList = new FolderList();

    /** The mailbox shown, the one command 15 deletes in, and the drafts (null: none). */
    public Mailbox mailbox;

    public Mailbox secondaryMailbox;

    public Mailbox draftMailbox;

    /** Addresses sent to, the latest first. */
    public String[] recentAddresses = new String[0];

    public String pendingText;

    public String statusText;

    /** Opening a folder of state 4 or -23 asks first while this is set. */
    public boolean canNavigate;

    public boolean pendingConfirm;

    public boolean pendingNavigation;

    /** Gets the progress of the commands sent from here. */
    private ResultHandler progressListener;

    /**
     * The login goes to userName, the password to sessionKey, the e-mail address to address and
     * the secret to mobileToken.
     */
    public AccountView(String serverUrl, String token, short kind, String login, String password,
            String displayName, String email, String server, String domain, String nickname, short protocol,
            int flags, ResultListener listener, ResultHandler handler, MailController controller, boolean enabled,
            String secret, FolderList folderList) {
        this.serverUrls = serverUrl;
        this.key = token;
        this.providerType = kind;
        this.userName = login;
        this.sessionKey = this.password = password;
        this.address = email;
        this.protocol = protocol;
        this.progressListener = handler;
        this.mobileToken = secret;
        this.folders = folderList;
        this.accountIndex = MailController.getCurrentAccountIndex();
    }

    public final void onResult(int code, String message, ImapServerMessage response, Object context,
            FolderList request) {
        onResponse(code, message, response, context, request);
    }

    public abstract void onResponse(int code, String message, ImapServerMessage response, Object context,
            FolderList request);

    public abstract String[] getAccountState();

    public abstract void sendRequest(ImapClientMsg message, ResultListener listener, Object context,
            ResultHandler handler);

    /**
     * The protocol kind as text: ConnectionManager adds it to 200202 for an IOException.
     */
    public final String getRequestTag() {
        return String.valueOf(protocol);
    }

    public final void notifyStatus(int status) {
        if (progressListener != null) {
            progressListener.onProgress(null, status, null, this);
        }
    }

    /**
     * A null password keeps the one set; a code is added after a "/", in place of an earlier one.
     */
    public final void setCredentials(String password, String code) {
        if (password != null) {
            sessionKey = this.password = password;
        }
        if (code != null) {
            sessionKey = (this.password == null ? "" : this.password) + "/" + code;
        }
    }

    /**
     * True while the account row counts unread mail (field 11).
     */
    public final boolean hasNewMail() {
        return MailController.parseIntOrDefault(MailController.getAccountField(accountIndex, 11), 0) > 0;
    }

    /**
     * Puts the addresses in front of recentAddresses, each once, and keeps the latest ten.
     */
    public final void rememberRecipients(String[] addresses) {
        if (addresses == null) {
            return;
        }
        Vector recent = new Vector(recentCount);
        for (int i = 0; i < addresses.length + recentAddresses.length; i++) {
            String entry = i < addresses.length ? addresses[i].trim() : recentAddresses[i - addresses.length];
            if (entry.length() > 0 && recent.indexOf(entry) == -1 && recent.size() < recentCount) {
                recent.addElement(entry);
            }
        }
        recentAddresses = new String[recent.size()];
        recent.copyInto(recentAddresses);
    }

    /**
     * Sends a command on messages of the folder shown, after selecting it: 1 deletes them (STORE
     * +FLAGS \deleted, then EXPUNGE), 13 sets \seen as the folder's read state says (states 0
     * and 2 unread), 15 deletes them from secondaryMailbox. The replies come to the data manager with
     * the command as op. In a folder kept on the phone (not active) a delete only takes the rows
     * out, and the read state is already set.
     */
    public final void sendCommand(int command, String[] uids) {
        Mailbox box = command == 15 ? secondaryMailbox : mailbox;
        if (!box.active) {
            for (int i = 0; command != 13 && i < uids.length; i++) {
                MessageFolder.removeKey(box.head, uids[i]);
            }
            return;
        }
        ImapTransaction session = new ImapTransaction(this, progressListener);
        String[] values = getAccountState();
        Integer op = new Integer(command);
        if (command != 13) {
            session.addRequest(op, ImapClientMsg.createUidDelete(session, values, uids));
            session.addRequest(op, ImapClientMsg.createExpunge(session, values));
        } else {
            for (int i = 0; i < uids.length; i++) {
                boolean seen = box.head.shortValues[box.head.indexOf(uids[i])] % 2 != 0;
                session.addRequest(op, ImapClientMsg.createStoreFlag(session, values, uids[i],
                        seen ? ResourceUtil.TRUE : ResourceUtil.FALSE));
            }
        }
        openAndSend(session, box);
    }

    /**
     * Copies the messages into target, then deletes them from the folder shown; op 2.
     */
    public final void moveMessages(String[] uids, Mailbox target) {
        ImapTransaction session = new ImapTransaction(this, progressListener);
        String[] values = getAccountState();
        Integer op = new Integer(2);
        session.addRequest(op, ImapClientMsg.createCopy(session, values, target.folderPath, uids));
        session.addRequest(op, ImapClientMsg.createUidDelete(session, values, uids));
        session.addRequest(op, ImapClientMsg.createExpunge(session, values));
        openAndSend(session, mailbox);
    }

    private void openAndSend(ImapTransaction session, Mailbox box) {
        session.insertCurrent(ImapTransaction.OPEN_MAILBOX);
        session.setArgument(ImapTransaction.MAILBOX_ARG, box.folderPath);
        session.dispatch();
    }
}
