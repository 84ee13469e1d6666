/*
 * Keeps one mail folder's settings and head MessageFolder, tracks recently opened folders, and
 * persists folder data to a MailRecord store. A static most-recent-first list shared by all
 * instances holds at most five open folders; activateBody moves a folder to its front, links it
 * beside the current head and makes it the head, once openBody has armed the mailbox. saveBody
 * writes a header with the uid list plus one binary blob per message. restoreBodies reads these
 * back, then imports each per-message string record that syncBodies writes and lists under
 * uidListKey.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instance fields describe one folder; openBodies, initialCapacity, keepCount and flagCount are
 * static, so changing them affects every Mailbox.
 */
public class Mailbox {
    /**
     * Initial capacity of the entries Hashtable created by the constructor.
     */
    public static int initialCapacity = 10;
    /**
     * Most body records syncBodies keeps when trimming: with 3, storing two new names while three
     * uids are already stored first evicts the first two stored uids.
     */
    public static int keepCount = 3;

    /**
     * Number of settings flags in the header's flag string; restoreBodies falls back to all false
     * when the stored string has any other length.
     */
    private static int flagCount = 4;
    /**
     * Maps a uid to its MailRecord; getEntry reads it, and syncBodies clears bodyStored on entries
     * found here when removing.
     */
    private Hashtable entries;
    /**
     * Cached uids that have a per-message string record, loaded lazily from the uidListKey record
     * and rewritten by syncBodies after every change.
     */
    private Vector uids;

    /**
     * The folder most recently made current by activateBody; the constructor creates it through
     * createBody.
     */
    public MessageFolder head;
    /**
     * activateBody does nothing unless this and armed are both true; the four-argument constructor
     * clears it.
     */
    public boolean active;
    public boolean readOnly;
    /**
     * True until checkSupported first queries MailController, so the format check runs at most
     * once per instance.
     */
    private boolean checked;
    private boolean supported;
    public boolean nextBody;
    public boolean prevBody = true;
    public boolean modified;
    public boolean enabled = true;

    /**
     * The settings from here to countLimit are written to the header record by saveBody and
     * replaced by the stored values in restoreBodies.
     */
    public short minSize;
    public short folderType;
    public boolean sortAscending;
    public boolean showHeaders;
    public boolean sendReceipt;
    public boolean autoSave;
    public String folderTitle;
    public String folderId;
    public String folderPath;
    public int sizeLimit;
    public int countLimit;
    /**
     * Set only by openBody and never cleared in this class; activateBody needs it.
     */
    public boolean armed;
    public boolean busy;
    /**
     * Shared by every instance, most recently activated first, kept at five entries or fewer by
     * activateBody; the constructor creates it when null.
     */
    public static Vector openBodies;

    /**
     * Uses defaults: empty path, -23 for minSize and folderType, ascending sort, other flags false
     * and zero limits. It then clears active, so activateBody never acts for this mailbox, and
     * marks the head loaded, which saveBody requires before writing.
     */
    public Mailbox(String folderId, String folderTitle, int bodyType, boolean readOnly) {
        this(folderId, "", folderTitle, (short)(-23), (short)(-23), true, false, false, false, 0, 0, bodyType);
        this.active = false;
        this.readOnly = readOnly;
        this.head.loaded = true;
    }

    /**
     * Stores the settings, then creates the head through the overridable createBody and resets it.
     * Because armed is still false here, the activateBody call neither adds the head to openBodies
     * nor links it. The head ends up unloaded and unmarked, and entries starts as an empty map.
     */
    public Mailbox(String folderId, String folderPath, String folderTitle, short minSize, short folderType, boolean sortAscending, boolean showHeaders, boolean sendReceipt, boolean autoSave, int sizeLimit, int countLimit, int bodyType) {
        this.checked = true;
        // openBodies is static, so only the first construction, or the first after clearCache,
        // creates it.
        if (openBodies == null) {
            openBodies = new Vector(1);
        }

        this.active = true;
        this.armed = false;
        this.folderId = folderId;
        this.folderPath = folderPath;
        this.folderTitle = folderTitle;
        this.minSize = minSize;
        this.folderType = folderType;
        this.sortAscending = sortAscending;
        this.showHeaders = showHeaders;
        this.sendReceipt = sendReceipt;
        this.autoSave = autoSave;
        this.sizeLimit = sizeLimit;
        this.countLimit = countLimit;
        this.head = this.createBody(bodyType, this);
        this.head.reset();
        this.activateBody(this.head, true);
        this.head.loaded = false;
        MessageFolder.setMarked(this.head, false);
        if (this.entries == null) {
            this.entries = new Hashtable(Mailbox.initialCapacity);
        }

    }

    /**
     * Caches MailController.isExtendedFormat() on first use; importBody and syncBodies use the
     * result to choose between the 8-field and the 12 or 15-field body record.
     */
    private final boolean checkSupported() {
        if (this.checked) {
            this.supported = MailController.isExtendedFormat();
            this.checked = false;
        }

        return this.supported;
    }

    /**
     * Called once by the constructor to create the head; being public and not final, a subclass
     * can override it.
     */
    public MessageFolder createBody(int bodyType, Mailbox owner) {
        return new MessageFolder(this, bodyType, owner);
    }

    /**
     * Arms the mailbox permanently, then moves body to the front of openBodies and makes it the
     * head, placed before the previous head in the chain.
     */
    public final MessageFolder openBody(MessageFolder body) {
        this.armed = true;
        this.activateBody(body, true);
        return body;
    }

    /**
     * Clears the links to body's immediate neighbours on both sides, so the chain is split around
     * it rather than rejoined. If body heads its owner, the owner's head becomes replacement when
     * one is given; otherwise it keeps pointing at the reset body. Finally body is reset and
     * dropped from openBodies, a removal that activateBody's loop counts on.
     */
    private void unlinkBody(MessageFolder body, MessageFolder replacement) {
        if (body.previous != null) {
            body.previous.next = null;
            body.previous = null;
        }

        if (body.next != null) {
            body.next.previous = null;
            body.next = null;
        }

        if (body.owner.head == body) {
            body.owner.head.reset();
            if (replacement != null) {
                body.owner.head = replacement;
            }
        }

        body.reset();
        openBodies.removeElement(body);
    }

    /**
     * Makes body the most recent open folder and the new head; forward true places it before the
     * old head in the chain, false after it. Returns without effect unless armed and active are
     * both set.
     */
    public final void activateBody(MessageFolder body, boolean forward) {
        if (this.armed && this.active) {
            synchronized(this) {
                openBodies.indexOf(body);
                int size = openBodies.size();

                // Unlinks every marked folder first, passing body as the replacement head.
                // unlinkBody removes the element, so size and i step back to revisit the shifted
                // slot: with [A, B, C] and B marked, i=1 unlinks B, the list becomes [A, C] and
                // the next pass reads C at index 1.
                for(int i = 0; i < size; ++i) {
                    MessageFolder open = (MessageFolder)openBodies.elementAt(i);
                    if (MessageFolder.isMarked(open)) {
                        this.unlinkBody(open, body);
                        --size;
                        --i;
                    }
                }

                // Taken after the removals above, since they shift positions.
                int index = openBodies.indexOf(body);
                MessageFolder oldest;
                // A new folder arriving when five or more are open evicts the last, oldest entry;
                // a folder already present is taken out so the insert below moves it to the front.
                // Either way the list stays at five or fewer.
                if (openBodies.size() >= 5 && index <= -1) {
                    oldest = (MessageFolder)openBodies.elementAt(openBodies.size() - 1);
                    this.unlinkBody(oldest, null);
                } else if (index > -1) {
                    openBodies.removeElementAt(index);
                }

                openBodies.insertElementAt(body, 0);
            }

            // Links only when body differs from the head, so reactivating the head does not make
            // it its own neighbour.
            if (this.head != null && body != this.head) {
                if (!forward) {
                    this.head.next = body;
                    body.previous = this.head;
                } else {
                    this.head.previous = body;
                    body.next = this.head;
                }
            }

            this.head = body;
        }

    }

    /**
     * Drops the shared list without unlinking its folders; the next constructor call creates a
     * fresh one.
     */
    public static final void clearCache() {
        openBodies = null;
    }

    /**
     * Fills this mailbox's settings and body's capacity, count and uids from the header record,
     * decodes the binary message data saved by saveBody, then imports each per-message string
     * record listed under uidListKey. separate selects one blob per uid, as saveBody writes them,
     * or a single blob named "ALL". Returns false when the header is short, a blob is missing or
     * empty, the data ends early or decoding raises an IllegalArgumentException. A header number
     * that does not parse throws NumberFormatException out of the method.
     */
    public final boolean restoreBodies(MailRecord store, int mode, boolean separate, String key, MessageFolder body) throws IOException {
        boolean parsed = false;
        String[] fields;
        // Header layout shared with saveBody: slotCount, uidCount, minSize, folderType, sizeLimit,
        // countLimit, the four-letter flag string, title, id, path.
        if ((fields = this.readRecord(store, key)) != null && fields.length >= 10) {
            body.capacity = Integer.parseInt(fields[0]);
            body.count = Integer.parseInt(fields[1]);
            this.minSize = (short)Integer.parseInt(fields[2]);
            this.folderType = (short)Integer.parseInt(fields[3]);
            this.sizeLimit = Integer.parseInt(fields[4]);
            this.countLimit = Integer.parseInt(fields[5]);
            boolean[] flags;
            // A missing flag string, or one not exactly four letters long such as "TFT", gives
            // four false settings.
            if ((flags = parseFlags(fields[6])) == null || flags.length != flagCount) {
                flags = new boolean[flagCount];
            }

            this.sortAscending = flags[0];
            this.showHeaders = flags[1];
            this.sendReceipt = flags[2];
            this.autoSave = flags[3];
            this.folderTitle = fields[7];
            this.folderId = fields[8];
            this.folderPath = fields[9];
            // The uids follow the ten header fields, one per message, and each is also put in
            // body's index map with its slot, so fields[10] maps to 0. With fewer than count uids
            // after the header nothing more is read and the method returns false.
            if (fields.length >= 10 + body.count) {
                for(int i = 0; i < body.count; ++i) {
                    body.uids[i] = fields[i + 10];
                    MessageFolder.getIndexMap(body).put(fields[i + 10], new Integer(i));
                }

                parsed = true;
            }
        }

        if (parsed) {
            byte[][] data;
            // Every blob is read before any message group is filled, so a missing one fails the
            // restore before decoding starts.
            if (separate) {
                data = new byte[body.count][];
            } else {
                data = new byte[1][];
            }

            try {
                for(int i = 0; i < (separate ? body.count : 1); ++i) {
                    String name;
                    if (separate) {
                        name = String.valueOf(body.uids[i]);
                    } else {
                        name = "ALL";
                    }

                    data[i] = store.readBytes(bodyUidKey(name, key));
                    // A null or empty blob is handled like a read error and turns into a false
                    // result.
                    if (data[i] == null || data[i].length == 0) {
                        throw new IOException("OZM_Mailbox::retrieve, failed retrieving");
                    }
                }
            } catch (IOException e) {
                return false;
            }

            DataInputStream in = null;
            // With a single blob one stream is read through in slot order, so each message must be
            // consumed exactly for the next to line up.
            if (!separate) {
                ByteArrayInputStream source = new ByteArrayInputStream(data[0]);
                in = new DataInputStream(source);
            }

            try {
                for(int i = 0; i < body.count; ++i) {
                    if (separate) {
                        ByteArrayInputStream source = new ByteArrayInputStream(data[i]);
                        in = new DataInputStream(source);
                    }

                    try {
                        boolean ok;
                        // Each message holds, in order: an int that must equal intGroups.length
                        // and that many ints; a flag count of 5 or 6 and that many booleans; a
                        // text count of 13 or 9 and that many UTF strings; the count 8 and eight
                        // newline-joined lists; and, with five flags only, a short count and the
                        // shorts.
                        readMessage: {
                            try {
                                // A slot outside body's range ends decoding here.
                                body.checkIndex(i);
                            } catch (IndexOutOfBoundsException e) {
                                ok = false;
                                break readMessage;
                            }

                            if (in.readInt() != body.intGroups.length) {
                                ok = false;
                                break readMessage;
                            }

                            for(int f = 0; f < body.intGroups.length; ++f) {
                                body.intGroups[f][i] = in.readInt();
                            }

                            int format;
                            switch(in.readInt()) {
                            case 5:
                                format = 5;

                                for(int f = 0; f < 5; ++f) {
                                    body.booleanGroups[f][i] = in.readBoolean();
                                }
                                break;
                            case 6:
                                // with six flags the first one is stored as a state value
                                format = 6;
                                // The first flag sets shortGroups[0]: true gives 1, false gives 0,
                                // or 2 when MailController.usesPendingState() is true; the other
                                // five fill booleanGroups 0 to 4.
                                boolean pending = MailController.usesPendingState();

                                for(int f = 0; f < 6; ++f) {
                                    if (f == 0) {
                                        if (!in.readBoolean()) {
                                            if (!pending) {
                                                body.shortGroups[0][i] = 0;
                                            } else {
                                                body.shortGroups[0][i] = 2;
                                            }
                                        } else {
                                            body.shortGroups[0][i] = 1;
                                        }
                                    } else {
                                        body.booleanGroups[f - 1][i] = in.readBoolean();
                                    }
                                }

                                break;
                            default:
                                ok = false;
                                break readMessage;
                            }

                            // Nine or thirteen strings are accepted, filling that many leading
                            // stringGroups entries.
                            int textCount = in.readInt();
                            if (textCount != 13 && textCount != 9) {
                                ok = false;
                                break readMessage;
                            }

                            for(int f = 0; f < textCount; ++f) {
                                body.stringGroups[f][i] = in.readUTF();
                            }

                            if (in.readInt() != 8) {
                                ok = false;
                                break readMessage;
                            }

                            // Each of the eight strings is split on newlines into a new Vector; a
                            // null split result gives an empty list.
                            for(int f = 0; f < 8; ++f) {
                                Vector list = new Vector();
                                String[] items;
                                if ((items = ResourceUtil.split(in.readUTF(), '\n', false)) == null) {
                                    items = new String[0];
                                }

                                for(int item = 0; item < items.length; ++item) {
                                    list.addElement(items[item]);
                                }

                                body.vectorGroups[f][i] = list;
                            }

                            // Only the five-flag layout carries a short section; with six flags
                            // shortGroups[0] was already set and the other short groups keep their
                            // values.
                            if (format == 5) {
                                if (in.readInt() != body.shortGroups.length) {
                                    ok = false;
                                    break readMessage;
                                }

                                for(int f = 0; f < body.shortGroups.length; ++f) {
                                    body.shortGroups[f][i] = in.readShort();
                                }
                            }

                            ok = true;
                        }

                        // A failed check ends the loop without failing the restore: earlier
                        // messages keep their decoded values, the uid records are still imported
                        // and the method returns true.
                        if (!ok) {
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        return false;
                    }

                    if (separate) {
                        in.close();
                    }
                }

                if (!separate) {
                    in.close();
                }
            } catch (EOFException e) {
                return false;
            }

            // Replaces the cached uid list with the stored one and imports each non-empty uid into
            // body; the import results are not checked.
            this.loadUids(store, key);

            for(int i = 0; this.uids != null && i < this.uids.size(); ++i) {
                String uid = (String)this.uids.elementAt(i);
                if (!ResourceUtil.isEmpty(uid)) {
                    this.importBody(store, uid, key, body);
                }
            }

            // saveBody writes nothing until this flag is set.
            body.loaded = true;
            return true;
        }

        return false;
    }

    /**
     * Reads the string record syncBodies wrote under bodyKey(uid, key) and adds its message to
     * body. Eight fields are always accepted, 12 or 15 only when checkSupported() is true; any
     * other count, or no record, returns false with body unchanged. Field order: number, size,
     * subject, seen flag, a count passed to addEntry, location, headers, body lines, then extra
     * text, to names, to list, to-truncated flag and, with 15, the cc equivalents.
     */
    public final boolean importBody(MailRecord store, String uid, String key, MessageFolder body) {
        String[] fields = this.readRecord(store, bodyKey(uid, key));
        if (fields != null) {
            boolean extended = false;
            if (this.checkSupported() && (fields.length == 12 || fields.length == 15)) {
                extended = true;
            }

            if (extended || fields.length == 8) {
                // The record only holds the parsed values, which are copied onto the entry that
                // addEntry creates.
                MailRecord record = new MailRecord(this);
                record.number = Integer.parseInt(fields[0]);
                record.size = Integer.parseInt(fields[1]);
                record.subject = fields[2];
                // Only the first character of the flag string is read: "T" means seen.
                record.seen = parseFlags(fields[3])[0];
                record.locations = new Vector();
                record.locations.addElement(fields[5]);
                body.addEntry(uid, record.number, record.size, record.subject, false, Integer.parseInt(fields[4]), fields[5], true, true);
                body.getEntry(uid).seen = record.seen;
                body.getEntry(uid).locations = record.locations;
                int index = body.indexOf(uid);
                String[] lines;
                // An empty header or body field leaves the slot's existing lines; a non-empty one
                // replaces them.
                if (!ResourceUtil.isEmpty(fields[6]) && (lines = ResourceUtil.split(fields[6], '\n', false)) != null) {
                    body.headerLists[index].removeAllElements();

                    for(int i = 0; i < lines.length; ++i) {
                        body.headerLists[index].addElement(lines[i]);
                    }
                }

                if (!ResourceUtil.isEmpty(fields[7]) && (lines = ResourceUtil.split(fields[7], '\n', false)) != null) {
                    body.bodyLines[index].removeAllElements();

                    for(int i = 0; i < lines.length; ++i) {
                        body.bodyLines[index].addElement(lines[i]);
                    }
                }

                if (extended) {
                    int slot = body.indexOf(uid);
                    body.extraText[slot] = fields[8];

                    String[] items;
                    Vector list;
                    // The comma-split gives both the list and its size; when split returns null
                    // the list is empty and the count is set to -1 rather than 0.
                    items = ResourceUtil.split(fields[9], ',', false);
                    if (items != null) {
                        list = new Vector(items.length);

                        for(int i = 0; i < items.length; ++i) {
                            list.addElement(items[i]);
                        }

                        body.toNames[slot] = list;
                        body.toCounts[slot] = items.length;
                    } else {
                        body.toNames[slot] = new Vector();
                        body.toCounts[slot] = -1;
                    }

                    items = ResourceUtil.split(fields[10], ',', false);
                    if (items != null) {
                        list = new Vector(items.length);

                        for(int i = 0; i < items.length; ++i) {
                            list.addElement(items[i]);
                        }

                        body.toLists[slot] = list;
                    } else {
                        body.toLists[slot] = new Vector();
                    }

                    // Only exactly "T" sets the flag; anything else clears it.
                    body.toTruncated[slot] = "T".equals(fields[11]);
                    if (fields.length == 15) {
                        items = ResourceUtil.split(fields[12], ',', false);
                        if (items != null) {
                            list = new Vector(items.length);

                            for(int i = 0; i < items.length; ++i) {
                                list.addElement(items[i]);
                            }

                            body.ccNames[slot] = list;
                            body.ccCounts[slot] = items.length;
                        } else {
                            body.ccNames[slot] = new Vector();
                            body.ccCounts[slot] = -1;
                        }

                        items = ResourceUtil.split(fields[13], ',', false);
                        if (items != null) {
                            list = new Vector(items.length);

                            for(int i = 0; i < items.length; ++i) {
                                list.addElement(items[i]);
                            }

                            body.ccLists[slot] = list;
                        } else {
                            body.ccLists[slot] = new Vector();
                        }

                        body.ccTruncated[slot] = "T".equals(fields[14]);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Rewrites the header record and the uid list and, unless remove is set, writes one binary
     * blob per named message under bodyUidKey(uid, key), the names restoreBodies reads when
     * separate is true. With remove the named messages' blobs are deleted and their entries'
     * bodyStored cleared first. names is read on every path, so it must not be null.
     */
    public final boolean saveBody(MailRecord store, String[] names, boolean remove, String key, MessageFolder body) {
        // Nothing is written unless the body is loaded, a store is given and the key is not empty.
        // False when nothing is written, or a message fails to serialise or to be stored.
        if (body.loaded && store != null && !ResourceUtil.isEmpty(key)) {
            if (remove) {
                for(int i = 0; i < names.length; ++i) {
                    int index = body.indexOf(names[i]);
                    if (index > -1) {
                        store.delete(bodyUidKey(body.uids[index], key));
                        body.getEntry(names[i]).bodyStored = false;
                    }
                }
            }

            String[] header = new String[10];
            header[0] = Integer.toString(body.capacity);
            header[1] = Integer.toString(body.count);
            header[2] = Integer.toString(this.minSize);
            header[3] = Integer.toString(this.folderType);
            header[4] = Integer.toString(this.sizeLimit);
            header[5] = Integer.toString(this.countLimit);
            boolean[] flags = new boolean[flagCount];
            flags[0] = this.sortAscending;
            flags[1] = this.showHeaders;
            flags[2] = this.sendReceipt;
            flags[3] = this.autoSave;
            header[6] = formatFlags(flags);
            header[7] = this.folderTitle;
            header[8] = this.folderId;
            header[9] = this.folderPath;
            // The old record is removed first, so the header replaces it; the uid list is then
            // appended to the same record after the ten header fields.
            deleteIfExists(store, key);
            store.appendStrings(key, header);

            String[] uidList = new String[body.count];
            int count = 0;
            // Copies non-empty uids in slot order, stopping once count are found: with capacity 4,
            // count 2 and uids {a, "", b, null} the list is {a, b}. If fewer than count are
            // non-empty, the remaining entries stay null.
            for(int i = 0; i < body.capacity && count < body.count; ++i) {
                if (!ResourceUtil.isEmpty(body.uids[i])) {
                    uidList[count] = body.uids[i];
                    ++count;
                }
            }

            store.appendStrings(key, uidList);
            // Only non-empty names found in body are serialised; any others are skipped.
            if (!remove && names.length > 0) {
                for(int n = 0; n < names.length; ++n) {
                    if (ResourceUtil.isEmpty(names[n])) {
                        continue;
                    }

                    int index = body.indexOf(names[n]);
                    if (index <= -1) {
                        continue;
                    }

                    int slot = index;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
                    DataOutputStream out = new DataOutputStream(bytes);

                    // The loop covers only the slot found for the name, so each blob holds at most
                    // one message.
                    while(slot < index + 1) {
                        if (ResourceUtil.isEmpty(body.uids[slot])) {
                            ++slot;
                            continue;
                        }

                        boolean written = false;

                        try {
                            try {
                                body.checkIndex(slot);
                            } catch (IndexOutOfBoundsException e) {
                                break;
                            }

                            // Each group is written as its length followed by its values, the
                            // lengths restoreBodies checks on the way back. Null strings are
                            // written as empty, and each list is joined with newlines, a null list
                            // as an empty string.
                            if (body.loaded) {
                                int length = body.intGroups.length;
                                out.writeInt(length);
                                for(int f = 0; f < length; ++f) {
                                    out.writeInt(body.intGroups[f][slot]);
                                }

                                length = body.booleanGroups.length;
                                out.writeInt(length);
                                for(int f = 0; f < length; ++f) {
                                    out.writeBoolean(body.booleanGroups[f][slot]);
                                }

                                length = body.stringGroups.length;
                                out.writeInt(length);
                                for(int f = 0; f < length; ++f) {
                                    out.writeUTF(body.stringGroups[f][slot] == null ? "" : body.stringGroups[f][slot]);
                                }

                                length = body.vectorGroups.length;
                                out.writeInt(length);
                                for(int f = 0; f < length; ++f) {
                                    Vector[] lists = body.vectorGroups[f];
                                    if (lists[slot] != null) {
                                        int size = lists[slot].size();
                                        String[] items = new String[size];

                                        for(int item = 0; item < size; ++item) {
                                            items[item] = (String)lists[slot].elementAt(item);
                                        }

                                        out.writeUTF(ResourceUtil.join(items, '\n', true));
                                    } else {
                                        out.writeUTF("");
                                    }
                                }

                                length = body.shortGroups.length;
                                out.writeInt(length);
                                for(int f = 0; f < length; ++f) {
                                    out.writeShort(body.shortGroups[f][slot]);
                                }

                                written = true;
                            }
                        } catch (Exception e) {
                            return false;
                        }

                        if (!written) {
                            break;
                        }

                        ++slot;
                    }

                    try {
                        out.flush();
                        byte[] data = bytes.toByteArray();
                        out.close();
                        // A false result from writeBytes becomes an IOException and so a false
                        // return.
                        if (!store.writeBytes(bodyUidKey(String.valueOf(body.uids[index]), key), data)) {
                            throw new IOException("OZM_Mailbox::persist, failed persisting");
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Replaces the cached uids with the list stored under uidListKey(key).
     */
    private void loadUids(MailRecord store, String key) {
        this.uids = MailController.toVector(this.readRecord(store, uidListKey(key)));
    }

    /**
     * Loads the stored uid list, deletes each listed per-message string record that exists, then
     * the uid list record and the header record under key. Absent records are skipped, so a second
     * call deletes nothing more.
     */
    public final void deleteBody(MailRecord store, String key) {
        this.loadUids(store, key);
        if (this.uids != null) {
            for(int i = 0; i < this.uids.size(); ++i) {
                String uid;
                if (!ResourceUtil.isEmpty(uid = (String)this.uids.elementAt(i))) {
                    deleteIfExists(store, bodyKey(uid, key));
                }
            }
        }

        deleteIfExists(store, uidListKey(key));
        deleteIfExists(store, key);
    }

    /**
     * Writes, or with remove deletes, one string record per non-empty name under bodyKey(name,
     * key) and keeps the stored uid list in step. Returns null for an empty names vector,
     * otherwise the keys of the records written, which is empty when removing. With trim, the
     * caller's names vector is shortened in place.
     */
    public final Vector syncBodies(MailRecord store, Vector names, boolean remove, boolean trim, String key, MessageFolder body) {
        if (names.size() < 1) {
            return null;
        } else {
            if (trim && !remove) {
                // Keeps only the last keepCount names: with 3 and names {a, b, c, d, e}, a and b
                // are removed, leaving {c, d, e}.
                if (names.size() > keepCount) {
                    int excess = names.size() - keepCount;

                    for(int i = 0; i < excess; ++i) {
                        names.removeElementAt(0);
                    }
                }

                int overflow;
                if (this.uids == null) {
                    this.loadUids(store, key);
                }

                // names now holds at most keepCount entries, so overflow never exceeds the stored
                // count. With keepCount 3, two names and three stored uids, overflow is 2 and the
                // first two stored uids are removed by a recursive call with remove set and trim
                // cleared.
                if (this.uids != null && (overflow = names.size() + this.uids.size() - keepCount) > 0) {
                    Vector evicted = new Vector(overflow);

                    for(int i = 0; i < overflow; ++i) {
                        evicted.addElement(this.uids.elementAt(i));
                    }

                    this.syncBodies(store, evicted, true, false, key, body);
                }
            }

            Vector keys = new Vector(1);
            Vector changed = new Vector(1);

            for(int i = 0; i < names.size(); ++i) {
                String name;
                if (!ResourceUtil.isEmpty(name = (String)names.elementAt(i))) {
                    String entryKey;
                    if (!remove) {
                        MailRecord record = body.getEntry(name);
                        // A name without an entry in body is skipped and not added to the uid
                        // list.
                        if (record != null) {
                            String headerText = "";
                            String bodyText = "";
                            Vector lines;
                            if ((lines = body.getHeaderList(name)) != null) {
                                int count = lines.size();

                                // Every line gets a trailing newline, the last included, because
                                // line < count holds throughout the loop: {x, y} gives "x\ny\n".
                                for(int line = 0; line < count; ++line) {
                                    headerText = headerText + (String)lines.elementAt(line);
                                    if (line < count) {
                                        headerText = headerText + "\n";
                                    }
                                }
                            }

                            if ((lines = body.getBodyLines(name)) != null) {
                                int count = lines.size();

                                for(int line = 0; line < count; ++line) {
                                    bodyText = bodyText + (String)lines.elementAt(line);
                                    if (line < count) {
                                        bodyText = bodyText + "\n";
                                    }
                                }
                            }

                            // 8 fields, 12 when the extended format is supported, or 15 when it is
                            // and the slot's cc count is above zero; importBody accepts the same
                            // three sizes.
                            boolean extended = this.checkSupported();
                            int index = body.indexOf(name);
                            int fieldCount = extended ? 12 : 8;
                            if (extended && body.getIntAt(body.ccCounts, index) > 0) {
                                fieldCount = 15;
                            }

                            String[] fields = new String[fieldCount];
                            String[] items;
                            String flag;
                            fields[0] = Integer.toString(record.number);
                            fields[1] = Integer.toString(record.size);
                            fields[2] = record.subject;
                            fields[3] = formatFlags(new boolean[]{record.seen});
                            // Field 4 is the second element of record.counts, or "0" when there
                            // are fewer than two.
                            if (record.counts != null && record.counts.length >= 2) {
                                fields[4] = Integer.toString(record.counts[1]);
                            } else {
                                fields[4] = "0";
                            }

                            fields[5] = record.location;
                            fields[6] = headerText;
                            fields[7] = bodyText;
                            if (extended) {
                                fields[8] = (String)MessageFolder.fetchElement(body, body.extraText, index);
                                items = MailController.vectorToArray((Vector)MessageFolder.fetchElement(body, body.toNames, index));
                                fields[9] = ResourceUtil.join(items, ',', false);
                                items = MailController.vectorToArray((Vector)MessageFolder.fetchElement(body, body.toLists, index));
                                fields[10] = ResourceUtil.join(items, ',', false);
                                flag = body.getFlagAt(body.toTruncated, index) ? "T" : "F";
                                fields[11] = flag;
                                if (fieldCount == 15) {
                                    items = MailController.vectorToArray((Vector)MessageFolder.fetchElement(body, body.ccNames, index));
                                    fields[12] = ResourceUtil.join(items, ',', false);
                                    items = MailController.vectorToArray((Vector)MessageFolder.fetchElement(body, body.ccLists, index));
                                    fields[13] = ResourceUtil.join(items, ',', false);
                                    flag = !body.getFlagAt(body.ccTruncated, index) ? "F" : "T";
                                    fields[14] = flag;
                                }
                            }

                            // bodyStored is set before the write, whose outcome is not checked;
                            // the old record is deleted first so only the new fields remain.
                            record.bodyStored = true;
                            changed.addElement(name);
                            entryKey = bodyKey(name, key);
                            keys.addElement(entryKey);
                            store.delete(entryKey);
                            store.appendStrings(entryKey, fields);
                        }
                    } else {
                        // When removing, the name counts as changed even if no record exists, and
                        // bodyStored is cleared on this mailbox's entry, not body's.
                        changed.addElement(name);
                        MailRecord record = this.getEntry(name);
                        if (record != null) {
                            record.bodyStored = false;
                        }

                        entryKey = bodyKey(name, key);
                        store.delete(entryKey);
                    }
                }
            }

            // New names are appended without duplicates or removed names deleted, then the whole
            // list replaces the stored record.
            if (changed.size() >= 1) {
                if (this.uids == null) {
                    this.loadUids(store, key);
                }

                if (this.uids == null) {
                    this.uids = new Vector(1);
                }

                if (!remove) {
                    for(int i = 0; i < changed.size(); ++i) {
                        if (this.uids.indexOf(changed.elementAt(i)) <= -1) {
                            this.uids.addElement(changed.elementAt(i));
                        }
                    }
                } else {
                    for(int i = 0; i < changed.size(); ++i) {
                        this.uids.removeElement(changed.elementAt(i));
                    }
                }

                deleteIfExists(store, uidListKey(key));
                String[] uidList = MailController.vectorToArray(this.uids);
                store.appendStrings(uidListKey(key), uidList);
            }

            return keys;
        }
    }

    /**
     * Returns the instance's map itself, so changes made through it are seen by getEntry.
     */
    public static final Hashtable getEntries(Mailbox mailbox) {
        return mailbox.entries;
    }

    /**
     * Null when the map is absent or has no entry for uid.
     */
    public final synchronized MailRecord getEntry(String uid) {
        return this.entries != null ? (MailRecord)this.entries.get(uid) : null;
    }

    /**
     * Key of a per-message string record: key "inbox" and uid "42" give "inbox-BODY:42".
     */
    public static final String bodyKey(String uid, String key) {
        return key + "-BODY:" + uid;
    }

    /**
     * Key of a binary message blob, key and uid joined by a newline: "inbox" and "42" give
     * "inbox\n42"; restoreBodies also uses the uid "ALL" for a single combined blob.
     */
    public static final String bodyUidKey(String uid, String key) {
        return key + "\n" + uid;
    }

    /**
     * Encodes each flag as T or F, so {true, false, true} becomes "TFT"; an empty array gives
     * null, not an empty string.
     */
    public static final String formatFlags(boolean[] flags) {
        StringBuffer buffer = new StringBuffer();
        if (flags.length != 0) {
            for(int i = 0; i < flags.length; ++i) {
                String flag = flags[i] ? "T" : "F";
                buffer.append(flag);
            }

            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Inverse of formatFlags: each 'T' gives true and any other character false. Null or empty
     * text gives null, which restoreBodies replaces with four false flags.
     */
    private static final boolean[] parseFlags(String text) {
        boolean[] flags = null;
        if (!ResourceUtil.isEmpty(text) && text.length() >= 1) {
            flags = new boolean[text.length()];

            for(int i = 0; i < flags.length; ++i) {
                flags[i] = text.charAt(i) == 'T';
            }
        }

        return flags;
    }

    /**
     * Key of the record listing uids with stored body records: "inbox" gives "inbox_BODY_UIDS".
     */
    public static final String uidListKey(String key) {
        return key + "_BODY_UIDS";
    }

    /**
     * Null without a store or with an empty key; otherwise whatever readStrings returns.
     */
    private String[] readRecord(MailRecord store, String key) {
        if (store != null && !ResourceUtil.isEmpty(key)) {
            return store.readStrings(key);
        } else {
            return null;
        }
    }

    /**
     * Deletes only when the store reports the key as present.
     */
    private static void deleteIfExists(MailRecord store, String key) {
        if (store.exists(key)) {
            store.delete(key);
        }

    }
}
