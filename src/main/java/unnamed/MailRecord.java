package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Two roles under one name. Built with a store name it reads and writes Mailbox's records in one
 * RMS record store, each record holding its key and then its data. Built with a Mailbox it is a
 * message entry: what a message list keeps of one message besides its columns, the persisted
 * values and the pages of its body.
 */
public class MailRecord {

    /** The message's number, size in bytes and subject. */
    public int number;

    public int size;

    public String subject;

    public boolean seen;

    /** The body section the entry was read from, and the sections seen so far. */
    public String location;

    public Vector locations;

    /** counts[1] is the count persisted with the record. */
    public int[] counts;

    /** True while the body is kept in the record store. */
    public boolean bodyStored;

    /** The body text (a draft's body). */
    public String text;

    /** The segments of the page shown. */
    public Vector entries;

    /** Start offsets of the body's pages, the page shown (from 1), its shift and the page count. */
    public int[] pageOffsets;

    public int index;

    public int offset;

    public int total;

    /** Size of the body text. */
    public int count;

    /** 1 while the next page loads, -1 while the previous one loads. */
    public short loadState;

    private String storeName;

    public MailRecord(Mailbox mailbox) {
    }

    public MailRecord(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Sets the persisted values. The body state of previous, when given, carries over.
     */
    public final void setState(int number, int size, String subject, boolean hasAttachment, int count,
            String location, MailRecord previous, boolean answered) {
        this.number = number;
        this.size = size;
        this.subject = subject;
        this.location = location;
        this.counts = new int[] { 0, count };
        if (previous != null) {
            this.locations = previous.locations;
            this.bodyStored = previous.bodyStored;
            this.text = previous.text;
            this.entries = previous.entries;
            this.pageOffsets = previous.pageOffsets;
            this.index = previous.index;
            this.offset = previous.offset;
            this.total = previous.total;
            this.count = previous.count;
        }
    }

    /**
     * Null when no record has the key.
     */
    public final byte[] readBytes(String key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int id = find(store, key);
            if (id != -1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                in.readUTF();
                byte[] data = new byte[in.available()];
                in.readFully(data);
                return data;
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
        return null;
    }

    /**
     * Replaces the data under the key; false when the store refused it.
     */
    public final boolean writeBytes(String key, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 32);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.write(data);
            byte[] record = bytes.toByteArray();
            int id = find(store, key);
            if (id != -1) {
                store.setRecord(id, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    public final void delete(String key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int id = find(store, key);
            if (id != -1) {
                store.deleteRecord(id);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public final boolean exists(String key) {
        return readBytes(key) != null;
    }

    /**
     * Null when no record has the key. Strings are kept as a count followed by the strings.
     */
    public final String[] readStrings(String key) {
        byte[] data = readBytes(key);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = in.readUTF();
                }
                return strings;
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Adds the strings after those already under the key; a null string is kept as "".
     */
    public final void appendStrings(String key, String[] strings) {
        String[] old = readStrings(key);
        if (old == null) {
            old = new String[0];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(old.length + strings.length);
            for (int i = 0; i < old.length + strings.length; i++) {
                String s = i < old.length ? old[i] : strings[i - old.length];
                out.writeUTF(s == null ? "" : s);
            }
            writeBytes(key, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static int find(RecordStore store, String key) throws Exception {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                if (key.equals(in.readUTF())) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return -1;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
