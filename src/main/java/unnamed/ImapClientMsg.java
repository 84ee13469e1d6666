/*
 * Builds single client commands for three protocols and renders them to bytes: an XML provisioning
 * request (kind 5), IMAP commands (kind 6) and SMTP commands (kind 7). Static create* factories
 * set the protocol kind, a msgType code and the session, and attach the caller's positional
 * account array and a Hashtable of per-command parameters keyed by private Integer constants. Most
 * IMAP factories also draw a fresh tag from MailController.nextTempId. renderMessage takes a
 * one-element array, checks the message kind against the requested target, and then switches on
 * msgType to fill text templates through DesCipher.format, escaping or stripping values before
 * they are placed. The msgType codes and parameter keys come from shared static counters, so their
 * values depend on declaration order.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Pojos for multiple protocols that we can talk.
 */
public final class ImapClientMsg extends DesCipher {

    /**
     * Shared counter for msgType codes. Static initialisers run top to bottom, so each binding
     * below takes the next value: append is 0, raw 1, uidCopy 2, and so on up to idle at 31.
     * Inserting, moving or removing a declaration renumbers every code after it and can break the
     * range test in getRequiredState.
     */
    private static short codeCounter = 0;

    private static final short appendBinding = codeCounter++;

    private static final short rawBinding = codeCounter++;

    /**
     * First code (2) of the contiguous block, uidCopy through uidFetchPart (10), that
     * getRequiredState treats as needing a selected mailbox. Any binding declared between this
     * line and uidFetchPartBinding joins that block.
     */
    private static final short uidCopyBinding = codeCounter++;

    private static final short uidDeleteBinding = codeCounter++;

    private static final short uidStoreBinding = codeCounter++;

    private static final short expungeBinding = codeCounter++;

    private static final short uidFetchBinding = codeCounter++;

    private static final short fetchStructureBinding = codeCounter++;

    /** Fetch a range of messages */
    private static final short fetchRangeBinding = codeCounter++;

    /** Fetch the headers of a message set */
    private static final short fetchHeadersBinding = codeCounter++;

    /**
     * Last code (10) of the selected-mailbox block. urlAuthBinding follows it at 11 and so falls
     * outside the block.
     */
    private static final short uidFetchPartBinding = codeCounter++;

    /** Generates a URLAUTH url */
    private static final short urlAuthBinding = codeCounter++;

    private static final short listBinding = codeCounter++;

    private static final short loginBinding = codeCounter++;

    private static final short logoutBinding = codeCounter++;

    private static final short searchBinding = codeCounter++;

    private static final short searchUnseenBinding = codeCounter++;

    private static final short selectBinding = codeCounter++;

    private static final short noopBinding = codeCounter++;

    /** EmailAccountAdd */
    private static final short emailAddBinding = codeCounter++;

    /** EmailAccountDelete */
    private static final short emailDeleteBinding = codeCounter++;

    /** EmailAccountEdit */
    private static final short emailEditBinding = codeCounter++;

    /** Initial authentication request */
    public static final short authLoginBinding = codeCounter++;

    /**
     * The provisioning, IMAP and SMTP codes all draw from one counter, so no two msgType values
     * repeat across protocols, even though only kind tells the protocols apart.
     */
    public static final short authResponseBinding = codeCounter++;

    public static final short authInitialBinding = codeCounter++;

    /** Sends the data as a BDAT message */
    public static final short bdatBinding = codeCounter++;

    /** Sends a BURL of the message data to the server */
    public static final short burlBinding = codeCounter++;

    public static final short ehloBinding = codeCounter++;

    public static final short mailFromBinding = codeCounter++;

    public static final short quitBinding = codeCounter++;

    public static final short rcptToBinding = codeCounter++;

    public static final short idleBinding = codeCounter++;

    /**
     * Sentinel that createEmailAdd stores under markerKey. It is a fresh Object, so it is never
     * identical to ResourceUtil.TRUE, and the identity test in renderMessage emits AcceptTOU only
     * after a caller replaces it, e.g. with setParam(markerKey, ResourceUtil.TRUE).
     */
    private static final Object presentMarker = new Object();

    /**
     * Separate counter for parameter keys: markerKey is 0, notifyKey 1, and so on. Hashtable
     * compares keys with equals, so each key needs a distinct value, and the increment provides
     * it.
     */
    private static int idCounter = 0;

    /**
     * The only parameter key visible outside this class, so callers can pass it to setParam.
     */
    public static final Integer markerKey = new Integer(idCounter++);

    private static final Integer notifyKey = new Integer(idCounter++);

    /** Save the credentials to the server */
    private static final Integer storeCredentialsKey = new Integer(idCounter++);

    /**
     * The edit message keeps its flags under these two keys, apart from notifyKey and
     * storeCredentialsKey, which the add message uses. hasFlag must therefore be asked about the
     * key that matches the message type.
     */
    private static final Integer editNotifyKey = new Integer(idCounter++);

    private static final Integer editStoreKey = new Integer(idCounter++);

    private static final Integer authKey = new Integer(idCounter++);

    private static final Integer responseKey = new Integer(idCounter++);

    private static final Integer recipientKey = new Integer(idCounter++);

    private static final Integer dataKey = new Integer(idCounter++);

    private static final Integer lastFlagKey = new Integer(idCounter++);

    private static final Integer urlKey = new Integer(idCounter++);

    private static final Integer urlLastKey = new Integer(idCounter++);

    private static final Integer deletedUidKey = new Integer(idCounter++);

    private static final Integer appendMailboxKey = new Integer(idCounter++);

    private static final Integer rawCommandKey = new Integer(idCounter++);

    private static final Integer appendSizeKey = new Integer(idCounter++);

    private static final Integer copyMailboxKey = new Integer(idCounter++);

    private static final Integer copyUidsKey = new Integer(idCounter++);

    private static final Integer storeUidKey = new Integer(idCounter++);

    private static final Integer storeSetKey = new Integer(idCounter++);

    /**
     * The IMAP tag. Most IMAP factories set it from MailController.nextTempId, createRaw takes it
     * from the caller, and it is absent for noop and for every provisioning and SMTP message.
     */
    private static final Integer tagKey = new Integer(idCounter++);

    private static final Integer fetchUidKey = new Integer(idCounter++);

    private static final Integer fetchBodyIndexKey = new Integer(idCounter++);

    /**
     * Holds a part index for uidFetchPartBinding, while fetchBodyIndexKey serves uidFetchBinding.
     * Both are rendered into the same BODY[...] position.
     */
    private static final Integer fetchPartKey = new Integer(idCounter++);

    private static final Integer fetchOffsetKey = new Integer(idCounter++);

    private static final Integer fetchLengthKey = new Integer(idCounter++);

    private static final Integer bodyStructureUidKey = new Integer(idCounter++);

    private static final Integer rangeStartKey = new Integer(idCounter++);

    private static final Integer rangeEndKey = new Integer(idCounter++);

    private static final Integer fieldsKey = new Integer(idCounter++);

    private static final Integer searchKey = new Integer(idCounter++);

    private static final Integer mailboxKey = new Integer(idCounter++);

    private static final Integer urlPathKey = new Integer(idCounter++);

    private static final Integer urlUidKey = new Integer(idCounter++);

    private static final Integer urlSectionKey = new Integer(idCounter++);

    /**
     * Positional values indexed by MailSyncAccount's idx* constants. The constructor keeps the
     * caller's array itself, so the slot write-back in renderMessage is visible to the caller.
     */
    private String[] values;

    /**
     * Per-message parameters keyed by the Integer constants above. The idle, EHLO, QUIT and AUTH
     * LOGIN factories leave it null, so setParam, getMailbox and getClientId must not be called on
     * those messages.
     */
    private Hashtable params;

    /** The protocol instance */
    public ImapTransaction session;

    /** Protocol binding: 5 provisioning, 6 IMAP, 7 SMTP */
    public short kind;

    /** main msg id */
    public short msgType;

    /**
     * Private, so instances come only from the factories. Each factory pairs a kind with the
     * matching msgType, which is what renderMessage's kind check relies on.
     */
    private ImapClientMsg(short aProtocol, short aMsgType, ImapTransaction aImap, String[] aParams, Hashtable aTable) {
        kind = aProtocol;
        msgType = aMsgType;
        session = aImap;
        values = aParams;
        params = aTable;
    }

    /**
     * Spaces in the path become %20 before storage because the path is placed inside the URL that
     * GENURLAUTH renders; "Sent Items" becomes "Sent%20Items". aParams must supply idxToken, which
     * renderMessage places in the user part of that URL.
     */
    public static final ImapClientMsg createUrlAuth(ImapTransaction aImap, String[] aParams, String aPath,
            String aUIDs, String aSection) {
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        aPath = ResourceUtil.replace(aPath, " ", "%20");
        table.put(urlPathKey, aPath);
        table.put(urlUidKey, aUIDs);
        table.put(urlSectionKey, aSection);
        return new ImapClientMsg((short) 6, urlAuthBinding, aImap, aParams, table);
    }

    /**
     * The UID array is joined with ',' into one set string, which renderMessage later places after
     * UID COPY.
     */
    public static final ImapClientMsg createCopy(ImapTransaction aImap, String[] aParams, String aMailbox, String[] aFetches) {
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        table.put(copyMailboxKey, aMailbox);
        table.put(copyUidsKey, ResourceUtil.join(aFetches, ',', false));
        return new ImapClientMsg((short) 6, uidCopyBinding, aImap, aParams, table);
    }

    /**
     * Both bounds must be non-null because renderMessage calls toString on each to build the
     * start:end sequence set.
     */
    public static final ImapClientMsg createFetchRange(ImapTransaction aImap, String[] aParams, Integer aStart,
            Integer aEnd) {
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        table.put(rangeStartKey, aStart);
        table.put(rangeEndKey, aEnd);
        return new ImapClientMsg((short) 6, fetchRangeBinding, aImap, aParams, table);
    }

    /**
     * aSize is written inside braces as the literal length; mailbox "Drafts" with size "120"
     * renders APPEND "Drafts" {120} after the tag.
     */
    public static final ImapClientMsg createAppend(ImapTransaction aImap, String[] aParams, String aMailbox,
            String aSize) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        table.put(appendMailboxKey, aMailbox);
        table.put(appendSizeKey, aSize);
        return new ImapClientMsg((short) 6, appendBinding, aImap, aParams, table);
    }

    /**
     * The tag goes into the table and getClientId can read it, but renderMessage does not write it
     * for raw messages. The command text is sent as given, followed by CRLF.
     */
    public static final ImapClientMsg createRaw(ImapTransaction aImap, String[] aParams, String aTag,
            String aCommand) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, aTag);
        table.put(rawCommandKey, aCommand);
        return new ImapClientMsg((short) 6, rawBinding, aImap, aParams, table);
    }

    /**
     * No tag is stored, because provisioning messages carry none. Hashtable.put rejects null
     * values, so both Booleans must be non-null here, unlike createStoreFlag, which skips nulls.
     */
    public static final ImapClientMsg createEmailEdit(ImapTransaction aImap, String[] aParams, Boolean aNotify,
            Boolean aStore) {
        Hashtable table = new Hashtable(3);
        table.put(editNotifyKey, aNotify);
        table.put(editStoreKey, aStore);
        return new ImapClientMsg((short) 5, emailEditBinding, aImap, aParams, table);
    }

    /**
     * Stores the presentMarker sentinel under markerKey in addition to the two flags. The flags
     * must be non-null for the same Hashtable reason as in createEmailEdit.
     */
    public static final ImapClientMsg createEmailAdd(ImapTransaction aImap, String[] aParams, Boolean aNotify,
            Boolean aStore) {
        Hashtable table = new Hashtable(5);
        table.put(notifyKey, aNotify);
        table.put(storeCredentialsKey, aStore);
        table.put(markerKey, presentMarker);
        return new ImapClientMsg((short) 5, emailAddBinding, aImap, aParams, table);
    }

    /**
     * Null arguments are left out of the table. A missing or false aSeen makes hasFlag return
     * false, so the command renders as -FLAGS and removes the seen flag; TRUE renders +FLAGS.
     */
    public static final ImapClientMsg createStoreFlag(ImapTransaction aImap, String[] aParams, String aUid,
            Boolean aSeen) {
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        putIfPresent(table, storeUidKey, aUid);
        putIfPresent(table, storeSetKey, aSeen);
        return new ImapClientMsg((short) 6, uidStoreBinding, aImap, aParams, table);
    }

    /**
     * Fetch message data.
     */
    public static final ImapClientMsg createFetchPart(ImapTransaction aImap, String[] aParams, String aUid, String aBodyIndex,
            Integer aOffset, Integer aLength) {
        // Null arguments are left out of the table, but renderMessage calls toString on offset and
        // length, so those two must always be supplied. For example, uid "42", body index "1.2",
        // offset 0 and length 4096 render UID FETCH 42 (BODY[1.2]<0.4096>).
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        putIfPresent(table, fetchUidKey, aUid);
        putIfPresent(table, fetchBodyIndexKey, aBodyIndex);
        putIfPresent(table, fetchOffsetKey, aOffset);
        putIfPresent(table, fetchLengthKey, aLength);
        return new ImapClientMsg((short) 6, uidFetchBinding, aImap, aParams, table);
    }

    /**
     * Fetch message data.
     */
    public static final ImapClientMsg createFetchPartAlt(ImapTransaction aImap, String[] aParams, String aUid,
            String aPartIndex, Integer aOffset, Integer aLength) {
        // Identical to createFetchPart apart from the key and binding, and it renders the same
        // command text; only the msgType tells the two requests apart.
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        putIfPresent(table, fetchUidKey, aUid);
        putIfPresent(table, fetchPartKey, aPartIndex);
        putIfPresent(table, fetchOffsetKey, aOffset);
        putIfPresent(table, fetchLengthKey, aLength);
        return new ImapClientMsg((short) 6, uidFetchPartBinding, aImap, aParams, table);
    }

    /**
     * The array is stored by reference. Rendering joins its entries with ',' into the FETCH
     * sequence set, while the header field list in the command is fixed. The entries therefore act
     * as message numbers.
     */
    public static final ImapClientMsg createFetchHeaders(ImapTransaction aImap, String[] aParams, String[] aFields) {
        Hashtable table = new Hashtable(5);
        table.put(tagKey, MailController.nextTempId());
        table.put(fieldsKey, aFields);
        return new ImapClientMsg((short) 6, fetchHeadersBinding, aImap, aParams, table);
    }

    /**
     * aIds is written after SEARCH with CR and LF removed, so it can carry any search criteria
     * text.
     */
    public static final ImapClientMsg createSearch(ImapTransaction aImap, String[] aParams, String aIds) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        table.put(searchKey, aIds);
        return new ImapClientMsg((short) 6, searchBinding, aImap, aParams, table);
    }

    /**
     * The UID is rendered into a UID FETCH that asks only for BODYSTRUCTURE.
     */
    public static final ImapClientMsg createFetchStructure(ImapTransaction aImap, String[] aParams, String aUid) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        table.put(bodyStructureUidKey, aUid);
        return new ImapClientMsg((short) 6, fetchStructureBinding, aImap, aParams, table);
    }

    /**
     * The mailbox name is later escaped for an IMAP quoted string, so names containing quotes or
     * backslashes need no escaping by the caller.
     */
    public static final ImapClientMsg createSelect(ImapTransaction aImap, String[] aParams, String aMailbox) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        table.put(mailboxKey, aMailbox);
        return new ImapClientMsg((short) 6, selectBinding, aImap, aParams, table);
    }

    /**
     * The joined UIDs are only marked with the deleted flag; removing them takes a separate
     * EXPUNGE message.
     */
    public static final ImapClientMsg createUidDelete(ImapTransaction aImap, String[] aParams, String[] aUids) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        table.put(deletedUidKey, ResourceUtil.join(aUids, ',', false));
        return new ImapClientMsg((short) 6, uidDeleteBinding, aImap, aParams, table);
    }

    /**
     * SMTP factories pass null for the account array, so getSlot fails on these messages. Only
     * createMailFrom keeps the array.
     */
    public static final ImapClientMsg createBdat(ImapTransaction aImap, String aBuffer, Boolean aLast) {
        Hashtable table = new Hashtable(3);
        table.put(dataKey, aBuffer);
        table.put(lastFlagKey, aLast);
        return new ImapClientMsg((short) 7, bdatBinding, aImap, null, table);
    }

    /**
     * aUrl is sent inside quotes after BURL, and aLast adds the LAST suffix when it equals
     * ResourceUtil.TRUE.
     */
    public static final ImapClientMsg createBurl(ImapTransaction aImap, String aUrl, Boolean aLast) {
        Hashtable table = new Hashtable(3);
        table.put(urlKey, aUrl);
        table.put(urlLastKey, aLast);
        return new ImapClientMsg((short) 7, burlBinding, aImap, null, table);
    }

    /**
     * The string is stored as is and is Base64-encoded only when rendered.
     */
    public static final ImapClientMsg createAuthResponse(ImapTransaction aImap, String aAuth) {
        Hashtable table = new Hashtable(3);
        table.put(responseKey, aAuth);
        return new ImapClientMsg((short) 7, authResponseBinding, aImap, null, table);
    }

    /**
     * A leading "recent:" prefix in the recipient is removed at render time for every account
     * type.
     */
    public static final ImapClientMsg createRcptTo(ImapTransaction aImap, String aRecipient) {
        Hashtable table = new Hashtable(3);
        table.put(recipientKey, aRecipient);
        return new ImapClientMsg((short) 7, rcptToBinding, aImap, null, table);
    }

    /**
     * Capacity 1 is enough because only the auth string is stored. Encoding happens in
     * renderMessage.
     */
    public static final ImapClientMsg createAuthInitial(ImapTransaction aImap, String aAuth) {
        Hashtable table = new Hashtable(1);
        table.put(authKey, aAuth);
        return new ImapClientMsg((short) 7, authInitialBinding, aImap, null, table);
    }

    /**
     * Only a tag is stored; the search criteria text is fixed in renderMessage.
     */
    public static final ImapClientMsg createSearchUnseen(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        return new ImapClientMsg((short) 6, searchUnseenBinding, aImap, aParams, table);
    }

    public static final ImapClientMsg createLogout(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        return new ImapClientMsg((short) 6, logoutBinding, aImap, aParams, table);
    }

    public static final ImapClientMsg createExpunge(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        return new ImapClientMsg((short) 6, expungeBinding, aImap, aParams, table);
    }

    /**
     * Only parameter is tag!
     */
    public static final ImapClientMsg createList(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        return new ImapClientMsg((short) 6, listBinding, aImap, aParams, table);
    }

    public static final ImapClientMsg createLogin(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(3);
        table.put(tagKey, MailController.nextTempId());
        return new ImapClientMsg((short) 6, loginBinding, aImap, aParams, table);
    }

    /**
     * No tag is stored, and renderMessage appends nothing for noop, so the rendered byte array is
     * empty.
     */
    public static final ImapClientMsg createNoop(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(1);
        return new ImapClientMsg((short) 6, noopBinding, aImap, aParams, table);
    }

    /**
     * MAIL FROM
     */
    public static final ImapClientMsg createMailFrom(ImapTransaction aImap, String[] aParams) {
        // Keeps the account array because MAIL FROM is built entirely from its entries; the table
        // stays empty.
        Hashtable table = new Hashtable(1);
        return new ImapClientMsg((short) 7, mailFromBinding, aImap, aParams, table);
    }

    /**
     * Everything needed, the provider type, slot and address, comes from aParams, so the table
     * stays empty.
     */
    public static final ImapClientMsg createEmailDelete(ImapTransaction aImap, String[] aParams) {
        Hashtable table = new Hashtable(3);
        return new ImapClientMsg((short) 5, emailDeleteBinding, aImap, aParams, table);
    }

    /**
     * Neither account values nor parameters are kept. The message renders as an empty byte array
     * and is recognised through isIdle.
     */
    public static final ImapClientMsg createIdle(ImapTransaction aImap) {
        return new ImapClientMsg((short) 7, idleBinding, aImap, null, null);
    }

    public static final ImapClientMsg createEhlo(ImapTransaction aImap) {
        return new ImapClientMsg((short) 7, ehloBinding, aImap, null, null);
    }

    public static final ImapClientMsg createQuit(ImapTransaction aImap) {
        return new ImapClientMsg((short) 7, quitBinding, aImap, null, null);
    }

    public static final ImapClientMsg createAuthLogin(ImapTransaction aImap) {
        return new ImapClientMsg((short) 7, authLoginBinding, aImap, null, null);
    }

    /**
     * Reads the slot from the shared account array. After an EmailAccountAdd render for an account
     * that had no slot, it returns the slot assigned there.
     */
    public final String getSlot() {
        return values[MailSyncAccount.idxToken];
    }

    public final String getMailbox() {
        return (String) params.get(mailboxKey);
    }

    /**
     * Returns null when the factory stored no tag, as with noop.
     */
    public final String getClientId() {
        return (String) params.get(tagKey);
    }

    private String getString(Integer aParam) {
        return (String) params.get(aParam);
    }

    private Integer getInteger(Integer aParam) {
        return (Integer) params.get(aParam);
    }

    /**
     * True only when the stored value equals ResourceUtil.TRUE. A missing key gives false, so
     * absent flags render as "0" or "-".
     */
    private boolean hasFlag(Integer aParam) {
        return ResourceUtil.TRUE.equals(params.get(aParam));
    }

    public final boolean isFirstCommand() {
        return session.isFirstCommand();
    }

    /**
     * Gives the " LAST" marker that BDAT and BURL append to their final chunk, or nothing for the
     * earlier ones.
     */
    private static String lastSuffix(boolean aIsLast) {
        if (aIsLast) {
            return " LAST";
        }
        return "";
    }

    /**
     * The IMAP state the command needs: 0 none (NOOP, LOGIN, LOGOUT), 2 a selected mailbox (FETCH,
     * SEARCH, STORE, COPY, EXPUNGE), 1 a login (the others).
     */
    public final int getRequiredState() {
        if (msgType == noopBinding || msgType == loginBinding || msgType == logoutBinding) {
            return 0;
        }
        // This relies on declaration order: codes 2 to 10 cover copy, delete, store, expunge, UID
        // fetch, structure, range fetch, header fetch and part fetch. Provisioning and SMTP codes
        // fall through to 1 as well.
        if (msgType >= uidCopyBinding && msgType <= uidFetchPartBinding || msgType == searchBinding
                || msgType == searchUnseenBinding) {
            return 2;
        }
        return 1;
    }

    public final boolean isLogout() {
        if (msgType == logoutBinding) {
            return true;
        }
        return false;
    }

    public final boolean isNoop() {
        if (msgType == noopBinding) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (msgType == idleBinding) {
            return true;
        }
        return false;
    }

    /**
     * Hashtable rejects null values, so a null value removes the key. That leaves hasFlag false
     * and getString null for it. Fails when params is null, as with the idle, EHLO, QUIT and AUTH
     * LOGIN messages.
     */
    public final synchronized void setParam(Integer aKey, Object aValue) {
        if (aValue != null) {
            params.put(aKey, aValue);
        } else {
            params.remove(aKey);
        }
    }

    /**
     * Lets factories accept optional arguments without passing null to Hashtable.put, which would
     * throw NullPointerException.
     */
    private static void putIfPresent(Hashtable aTable, Integer aKey, Object aValue) {
        if (aValue != null) {
            aTable.put(aKey, aValue);
        }
    }

    /**
     * Escapes XML markup characters in element text.
     */
    private static String escapeXml(String aValue) {
        // A null value passes through as null rather than becoming empty text.
        if (aValue == null) {
            return null;
        }
        // All five XML predefined entities are replaced. For example, a<b&"c" becomes
        // a&lt;b&amp;&quot;c&quot;.
        StringBuffer out = new StringBuffer(aValue.length());
        for (int i = 0; i < aValue.length(); i++) {
            char c = aValue.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&apos;");
                break;
            default:
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Removes CR and LF so that a value stays within one command line.
     */
    private static String stripLineBreaks(String aValue) {
        // For example, "5\r\n6" becomes "56". A CR or LF inside a value would otherwise end the
        // command line early, because every command closes with CRLF.
        if (aValue == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(aValue.length());
        for (int i = 0; i < aValue.length(); i++) {
            char c = aValue.charAt(i);
            if (c != '\r' && c != '\n') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Escapes a value for use inside an IMAP quoted string.
     */
    private static String escapeQuoted(String aValue) {
        // CR and LF are dropped before the escaping test, so they are never escaped. For example,
        // My "Box" becomes My \"Box\", and a backslash is doubled.
        if (aValue == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(aValue.length());
        for (int i = 0; i < aValue.length(); i++) {
            char c = aValue.charAt(i);
            if (c == '\r' || c == '\n') {
                continue;
            }
            if (c == '\\' || c == '"') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Common opening tags.
     */
    private static void appendHeader(StringBuffer aBuffer, String aCommand, short aDomain) {
        // Opens the provisioning XML document and writes the command name and
        // MailController.midletVersion into the header before the data section begins.
        aBuffer.append("<?xml version=\"1.0\"?><ProvisioningRequest><Header>");
        aBuffer.append("<Command>").append(aCommand).append("</Command>");
        aBuffer.append("<ClientVersion>").append(MailController.midletVersion).append("</ClientVersion>");
        aBuffer.append("</Header><Data>");
    }

    /**
     * Common closing tags.
     */
    private static void appendFooter(StringBuffer aBuffer, String aCommand, short aDomain) {
        // Only domain 2 adds the extra client id element before the closing tags.
        if (aDomain == 2) {
            aBuffer.append("<AOLClientID>").append("CLIENT_ID_PLACEHOLDER").append("</AOLClientID>");
        }
        aBuffer.append("</Data></ProvisioningRequest>");
    }

    /**
     * Only support one message per request
     */
    public static final byte[] renderMessage(ImapClientMsg[] aImapClientMsgs, short aRequestedTarget) {
        // validate input
        if (aImapClientMsgs.length != 1) {
            // Any array length other than one is rejected, including an empty array. The failure
            // is reported as a NullPointerException carrying this message.
            throw new NullPointerException("ImapClientMsg.getRenderedImapMessage: aImapClientMsgs assert failed");
        }
        ImapClientMsg imsg = aImapClientMsgs[0];
        // The message must belong to the requested protocol. For example, an SMTP message (kind 7)
        // rendered for target 6 throws with "(7 != 6)".
        if (imsg.kind != aRequestedTarget) {
            throw new NullPointerException(new StringBuffer().append(//
                            "ImapClientMsg.getRenderedImapMessage: binding mismatch (").append(imsg.kind)
                            .append(" != ").append(aRequestedTarget).append(")").toString());
        }

        // we got a message..translate
        switch (aRequestedTarget) {
        // Provisioning: each branch writes the header, the account data elements and the footer,
        // and the finished XML text becomes the returned bytes.
        case 5: {
            short msgType = imsg.msgType;
            StringBuffer sb = new StringBuffer(512);

            if (msgType == emailAddBinding) {
                // Flags become "1" or "0" text for the XML elements; a missing flag gives "0".
                String notifyOn = imsg.hasFlag(notifyKey) ? "1" : "0";
                String credFlag = imsg.hasFlag(storeCredentialsKey) ? "1" : "0";
                // data
                short domain = Short.parseShort(imsg.values[MailSyncAccount.idxProviderType]);
                String userName = imsg.values[MailSyncAccount.idxSecret];
                String alias = imsg.values[MailSyncAccount.idxUserName];
                String credential = imsg.values[MailSyncAccount.idxSessionKey];
                String unique = imsg.values[MailSyncAccount.idxAddress];
                String slot = imsg.values[MailSyncAccount.idxToken];
                Object present = imsg.params.get(markerKey);

                // An account without a slot gets the next free one. It is written back into the
                // caller's array before escaping, so the stored value is the plain number.
                if (ResourceUtil.isEmpty(slot)) {
                    // it's a new one, give it a slot
                    slot = "" + MailController.nextFreeSlot();
                    imsg.values[MailSyncAccount.idxToken] = slot;
                }
                slot = escapeXml(slot);
                userName = escapeXml(userName);
                alias = escapeXml(alias);
                credential = escapeXml(credential);
                unique = escapeXml(unique);
                appendHeader(sb, "EmailAccountAdd", domain);
                // Domain 18 drops the "recent:" prefix from both names. Escaping never changes
                // that prefix, so checking after escapeXml still matches.
                if (domain == 18) {
                    // strip the "recent:" prefix
                    if (userName.startsWith("recent:")) {
                        userName = userName.substring("recent:".length(), userName
                                .length());
                    }
                    if (alias.startsWith("recent:")) {
                        alias = alias.substring("recent:".length(), alias
                                .length());
                    }
                }
                // The four values fill %1 to %4 in order: slot, login name, notification flag and
                // store-credentials flag.
                sb.append(DesCipher.format(//
                    "<SlotNumber>%1</SlotNumber><EmailAccountLoginName>%2</EmailAccountLoginName>" //
                                    + "<EmailAccountNotificationOn>%3</EmailAccountNotificationOn>"//
                                    + "<StoreCredentials>%4</StoreCredentials>", //
                    new String[] { slot, userName, notifyOn, credFlag }));
                // With no alias the account is identified by the escaped address as a digest;
                // otherwise the alias is sent as the account address.
                if (ResourceUtil.isEmpty(alias)) {
                    sb.append(DesCipher.format("<EmailAccountDigest>%1</EmailAccountDigest>", //
                        new String[] { unique }));
                } else {
                    sb.append(//
                        DesCipher.format("<EmailAccountAddress>%1</EmailAccountAddress>", //
                            new String[] { alias }));
                }
                // The password element is omitted when the session key is empty, so an add can go
                // out without credentials.
                if (!ResourceUtil.isEmpty(credential)) {
                    sb.append(DesCipher.format("<EmailAccountPassword>%1</EmailAccountPassword>", //
                        new String[] { credential }));
                }
                // An identity check, not equals: it passes only when the exact ResourceUtil.TRUE
                // object is stored under markerKey.
                if (present == ResourceUtil.TRUE) {
                    sb.append("<AcceptTOU>1</AcceptTOU>");
                }
                appendFooter(sb, "EmailAccountAdd", domain);
            } else if (msgType == emailEditBinding) {
                // Unlike the add branch, an empty slot is not filled here, and the escaped empty
                // value is sent as is.
                short domain = Short.parseShort(imsg.values[MailSyncAccount.idxProviderType]);
                String slot = imsg.values[MailSyncAccount.idxToken];
                String userName = imsg.values[MailSyncAccount.idxSecret];
                String alias = imsg.values[MailSyncAccount.idxUserName];
                String credential = imsg.values[MailSyncAccount.idxSessionKey];
                String unique = imsg.values[MailSyncAccount.idxAddress];
                String notifyOn = imsg.hasFlag(editNotifyKey) ? "1" : "0";
                String credFlag = imsg.hasFlag(editStoreKey) ? "1" : "0";
                slot = escapeXml(slot);
                userName = escapeXml(userName);
                alias = escapeXml(alias);
                credential = escapeXml(credential);
                unique = escapeXml(unique);

                appendHeader(sb, "EmailAccountEdit", domain);
                if (domain == 18) {
                    // strip the "recent:" prefix
                    if (userName.startsWith("recent:")) {
                        userName = userName.substring("recent:".length(), userName
                                .length());
                    }
                    if (alias.startsWith("recent:")) {
                        alias = alias.substring("recent:".length(), alias
                                .length());
                    }
                }
                sb.append(DesCipher.format(//
                    "<SlotNumber>%1</SlotNumber><EmailAccountLoginName>%2</EmailAccountLoginName>" //
                                    + "<EmailAccountNotificationOn>%3</EmailAccountNotificationOn>"//
                                    + "<StoreCredentials>%4</StoreCredentials>", //
                    new String[] { slot, userName, notifyOn, credFlag }));

                if (ResourceUtil.isEmpty(alias)) {
                    sb.append(DesCipher.format("<EmailAccountDigest>%1</EmailAccountDigest>", //
                        new String[] { unique }));
                } else {
                    sb.append(//
                        DesCipher.format("<EmailAccountAddress>%1</EmailAccountAddress>", //
                            new String[] { alias }));
                }

                // the password is only sent for domains 2 and 3
                if (domain == 2 || domain == 3) {
                    sb.append(//
                        DesCipher.format("<EmailAccountPassword>%1</EmailAccountPassword>", //
                            new String[] { credential }));
                }
                appendFooter(sb, "EmailAccountEdit", domain);
            } else if (msgType == emailDeleteBinding) {
                // The slot selects the element. Slot "3" gives <SlotNumber>3</SlotNumber>, while
                // an empty slot sends the address as <EmailAccountDigest>.
                short domain = Short.parseShort(imsg.values[MailSyncAccount.idxProviderType]);
                String slot = imsg.values[MailSyncAccount.idxToken];
                String match = ResourceUtil.isEmpty(slot) ? "<EmailAccountDigest>%1</EmailAccountDigest>"
                        : "<SlotNumber>%1</SlotNumber>";
                String value = ResourceUtil.isEmpty(slot) ? imsg.values[MailSyncAccount.idxAddress] : slot;
                appendHeader(sb, "EmailAccountDelete", domain);
                sb.append(DesCipher.format(match, new String[] { escapeXml(value) }));
                appendFooter(sb, "EmailAccountDelete", domain);
            } else {
                throw new NullPointerException(new StringBuffer().append(//
                                "ImapClientMsg.getRenderedProvProtocolMessage: unhandled msgType=").append(msgType).toString());
            }
            // String.getBytes uses the platform default charset. The same holds for the IMAP and
            // SMTP cases.
            return sb.toString().getBytes();
        }
        case 6: {
            short msgType = imsg.msgType;
            StringBuffer sb = new StringBuffer(256);

            // Every IMAP command except noop and raw starts with its stored tag and a space; with
            // tag "A7", a select renders as A7 SELECT "INBOX" followed by CRLF.
            if (msgType != noopBinding && msgType != rawBinding) {
                sb.append(imsg.getClientId()).append(" ");
            }

            if (msgType == loginBinding) {
                String recvOrUnique;
                String sendOrAlias;
                // The domain value decides whether the login uses the user name and session key or
                // the literal CMV with the mobile token.
                if (!MailController.usesMobileToken(Short.parseShort(imsg.values[MailSyncAccount.idxProviderType]))) {
                    sendOrAlias = imsg.values[MailSyncAccount.idxUserName];
                    recvOrUnique = imsg.values[MailSyncAccount.idxSessionKey];
                } else {
                    sendOrAlias = "CMV";
                    recvOrUnique = imsg.values[MailSyncAccount.idxMobileToken];
                }
                // All three values have CR and LF stripped so none can split the LOGIN line. The
                // slot from idxToken sits between the two chosen values.
                sb.append(DesCipher.format("LOGIN CMV\\%1\\%2 CMV\\%3\r\n", //
                    new String[] { stripLineBreaks(sendOrAlias), stripLineBreaks(imsg.values[MailSyncAccount.idxToken]),
                            stripLineBreaks(recvOrUnique) }));
            }

            else if (msgType == fetchRangeBinding) {
                Integer start = imsg.getInteger(rangeStartKey);
                Integer end = imsg.getInteger(rangeEndKey);
                // The two bounds form the sequence set. Start 1 and end 20 render FETCH 1:20 with
                // the fixed header field list, using BODY.PEEK so the seen flag is left alone.
                sb.append(DesCipher.format(//
                    "FETCH %1 (UID FLAGS BODY.PEEK[HEADER.FIELDS (SUBJECT DATE FROM TO CC X-HAS-ATTACH X-ORIGINALTO)])\r\n",//
                    new String[] { new StringBuffer().append(start.toString()).append(":").append(end.toString()).toString() }));
            } else if (msgType == fetchHeadersBinding) {
                String[] fields = (String[]) imsg.params.get(fieldsKey);
                // Same template as the range fetch, with the joined array in place of start:end.
                sb.append(DesCipher.format(//
                    "FETCH %1 (UID FLAGS BODY.PEEK[HEADER.FIELDS (SUBJECT DATE FROM TO CC X-HAS-ATTACH X-ORIGINALTO)])\r\n", //
                    new String[] { ResourceUtil.join(fields, ',', false) }));
            } else if (msgType == searchBinding) {
                String ids = imsg.getString(searchKey);
                sb.append(DesCipher.format("SEARCH %1\r\n",//
                    new String[] { stripLineBreaks(ids) }));
            } else if (msgType == selectBinding) {
                String mailbox = imsg.getString(mailboxKey);
                // The mailbox is escaped and wrapped in quotes, so names with spaces stay one
                // argument.
                sb.append(DesCipher.format("SELECT \"%1\"\r\n", //
                    new String[] { escapeQuoted(mailbox) }));
            } else if (msgType == searchUnseenBinding) {
                sb.append("SEARCH UNSEEN UNDELETED\r\n");
            }

            else if (msgType == listBinding) {
                // Fixed command: an empty reference name with the % wildcard, which IMAP matches
                // within a single hierarchy level.
                sb.append("LIST \"\" \"%\"\r\n");
            } else if (msgType == fetchStructureBinding) {
                String uid = imsg.getString(bodyStructureUidKey);
                sb.append(DesCipher.format("UID FETCH %1 (BODYSTRUCTURE)\r\n",//
                    new String[] { stripLineBreaks(uid) }));
            } else if (msgType == uidFetchBinding) {
                String uid = imsg.getString(fetchUidKey);
                String bodyIndex = imsg.getString(fetchBodyIndexKey);
                Integer offset = imsg.getInteger(fetchOffsetKey);
                Integer length = imsg.getInteger(fetchLengthKey);
                // The last two values give the partial-fetch window <offset.length>. Both Integers
                // must be present or toString throws.
                sb.append(DesCipher.format("UID FETCH %1 (BODY[%2]<%3.%4>)\r\n",//
                    new String[] { stripLineBreaks(uid), stripLineBreaks(bodyIndex), offset.toString(), length.toString() }));
            } else if (msgType == uidFetchPartBinding) {
                String uid = imsg.getString(fetchUidKey);
                String partIndex = imsg.getString(fetchPartKey);
                Integer offset = imsg.getInteger(fetchOffsetKey);
                Integer length = imsg.getInteger(fetchLengthKey);
                sb.append(DesCipher.format("UID FETCH %1 (BODY[%2]<%3.%4>)\r\n",//
                    new String[] { stripLineBreaks(uid), stripLineBreaks(partIndex), offset.toString(), length.toString() }));
            } else if (msgType == uidStoreBinding) {
                String uid = imsg.getString(storeUidKey);
                // "+" adds and "-" removes the seen flag; uid "42" with TRUE gives UID STORE 42
                // +FLAGS followed by the seen flag.
                String flag = imsg.hasFlag(storeSetKey) ? "+" : "-";
                sb.append(DesCipher.format("UID STORE %1 %2FLAGS (\\seen)\r\n",//
                    new String[] { stripLineBreaks(uid), flag }));
            } else if (msgType == expungeBinding) {
                sb.append("EXPUNGE\r\n");
            } else if (msgType == uidDeleteBinding) {
                String uids = imsg.getString(deletedUidKey);
                // The UIDs are only flagged as deleted. A later EXPUNGE message removes them.
                sb.append(DesCipher.format("UID STORE %1 +FLAGS (\\deleted)\r\n", //
                    new String[] { stripLineBreaks(uids) }));
            } else if (msgType == uidCopyBinding) {
                String uids = imsg.getString(copyUidsKey);
                String mailbox = imsg.getString(copyMailboxKey);
                sb.append(DesCipher.format("UID COPY %1 \"%2\"\r\n",//
                    new String[] { stripLineBreaks(uids), escapeQuoted(mailbox) }));
            } else if (msgType == appendBinding) {
                String mailbox = imsg.getString(appendMailboxKey);
                String size = imsg.getString(appendSizeKey);
                // The mailbox is quoted and escaped, and the size sits in braces on the same line
                // as the literal announcement.
                sb.append(DesCipher.format("APPEND \"%1\" {%2}\r\n",//
                    new String[] { escapeQuoted(mailbox), stripLineBreaks(size) }));
            } else if (msgType == rawBinding) {
                String command = imsg.getString(rawCommandKey);
                // The caller's command is written without stripping or tag prefix, and only CRLF
                // is added.
                sb.append(DesCipher.format("%1\r\n",//
                    new String[] { command }));
            } else if (msgType == urlAuthBinding) {
                String userName = imsg.values[MailSyncAccount.idxToken];
                String uri = imsg.getString(urlPathKey);
                String uid = imsg.getString(urlUidKey);
                String section = imsg.getString(urlSectionKey);

                // All four values are stripped of line breaks. The path already had its spaces
                // encoded in createUrlAuth, and the user part comes from idxToken.
                sb
                                .append(DesCipher
                                                .format(
                                                    "GENURLAUTH \"imap://CMV-%1@IMI.SITE1:50143/%2/;uid=%3/;section=%4;urlauth=submit+CMV@java.client\" INTERNAL\r\n",
                                                    new String[] { stripLineBreaks(userName), stripLineBreaks(uri),
                                                            stripLineBreaks(uid), stripLineBreaks(section) }));
            } else if (msgType == noopBinding) {
                // noop
            } else if (msgType == logoutBinding) {
                sb.append("LOGOUT\r\n");
            }
            return sb.toString().getBytes();
        }
        // SMTP: each branch renders one command line, or nothing for idle. No tag is used.
        case 7: {
            short msgType = imsg.msgType;
            StringBuffer sb = new StringBuffer(256);

            // Idle renders nothing, so the returned array is empty.
            if (msgType == idleBinding) {
                // noop
            } else if (msgType == ehloBinding) {
                sb.append("EHLO client.example\r\n");
            } else if (msgType == authLoginBinding) {
                sb.append("AUTH ").append("LOGIN").append("\r\n");
            } else if (msgType == authInitialBinding) {
                String message = imsg.getString(authKey);
                // The auth string is turned into default-charset bytes, Base64-encoded through
                // ImapServerMessage.encodeBase64 and sent as a bare line.
                sb.append(ImapServerMessage.encodeBase64(message.getBytes()));
                sb.append("\r\n");
            } else if (msgType == authResponseBinding) {
                String response = imsg.getString(responseKey);
                sb.append(ImapServerMessage.encodeBase64(response.getBytes()));
                sb.append("\r\n");
            } else if (msgType == mailFromBinding) {
                // The address comes from idxUserName, while the three APARAMS values follow the
                // same choice as the IMAP login.
                String userName = imsg.values[MailSyncAccount.idxUserName];
                String slot = imsg.values[MailSyncAccount.idxToken];
                short domain = Short.parseShort(imsg.values[MailSyncAccount.idxProviderType]);

                String recvOrUnique;
                String sendOrAlias;
                // Same selection as the IMAP login: either the user name and session key, or CMV
                // with the mobile token.
                if (!MailController.usesMobileToken(domain)) {
                    sendOrAlias = imsg.values[MailSyncAccount.idxUserName];
                    recvOrUnique = imsg.values[MailSyncAccount.idxSessionKey];
                } else {
                    sendOrAlias = "CMV";
                    recvOrUnique = imsg.values[MailSyncAccount.idxMobileToken];
                }

                // Only domain 18 removes the "recent:" prefix, and only from the address. The
                // hex-encoded values are left unchanged.
                if (domain == 18) {
                    // strip the "recent:" prefix
                    if (userName.startsWith("recent:")) {
                        userName = userName.substring("recent:".length(), userName
                                .length());
                    }
                }
                // The three APARAMS values are hex-encoded through ResourceUtil.toHex rather than
                // stripped. The address is stripped of CR and LF and wrapped in angle brackets.
                sb.append(DesCipher.format(//
                    "MAIL FROM: <%1> APARAMS=%2\\%3\\%4 MSISDN=CMV\r\n",//
                    new String[] { stripLineBreaks(userName), ResourceUtil.toHex(sendOrAlias), ResourceUtil.toHex(slot),
                            ResourceUtil.toHex(recvOrUnique) }));
            } else if (msgType == rcptToBinding) {
                String recipient = imsg.getString(recipientKey);

                // The prefix is removed for every account, unlike in MAIL FROM.
                if (recipient.startsWith("recent:")) {
                    recipient = recipient.substring("recent:".length(), recipient
                            .length());
                }
                sb.append(DesCipher.format(//
                    "RCPT TO: <%1>\r\n",//
                    new String[] { stripLineBreaks(recipient) }));
            } else if (msgType == bdatBinding) {
                String message = imsg.getString(dataKey);
                // The count covers the message bytes plus the CRLF that follows them. Message "Hi"
                // gives 2 + 2 = 4, rendering BDAT 4 LAST, CRLF, Hi, CRLF when the last flag is
                // set.
                String length = Integer.toString("\r\n".getBytes().length + message.getBytes().length);
                String suffix = lastSuffix(imsg.hasFlag(lastFlagKey));
                // The data is not stripped because BDAT sends counted bytes rather than a command
                // line.
                sb.append(DesCipher.format(//
                    "BDAT %1%2\r\n%3\r\n",//
                    new String[] { length, suffix, message }));
            } else if (msgType == burlBinding) {
                String message = imsg.getString(urlKey);
                String suffix = lastSuffix(imsg.hasFlag(urlLastKey));
                // The URL is stripped of line breaks and quoted, followed by " LAST" when
                // urlLastKey holds ResourceUtil.TRUE.
                sb.append(DesCipher.format(//
                    "BURL \"%1\"%2\r\n",//
                    new String[] { stripLineBreaks(message), suffix }));
            } else if (msgType == quitBinding) {
                sb.append("QUIT\r\n");
            }

            return sb.toString().getBytes();
        }

        // Any target other than 5, 6 or 7 is rejected. This code is reached only when the message
        // kind equals that same target.
        default: {
            throw new NullPointerException(new StringBuffer().append(//
                "ImapClientMsg.getRenderedImapMessage: invalid binding=").append(aRequestedTarget).toString());
        }
        }
    }
}
