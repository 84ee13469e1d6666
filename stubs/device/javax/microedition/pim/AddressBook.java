/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's address book. Its one contact list keeps the contacts in one plain UTF-8
 * file, so that they survive a restart: the system property mobileclient.contacts names it, by
 * default ~/.mobileclient/contacts.txt. One contact a line: the name parts joined by ';', then
 * each e-mail address after a tab, e.g. "Ann Lee<TAB>ann@example.com". Fields: 103 e-mail
 * (strings), 106 name (a string array of 5: family, given, other, prefix, suffix).
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AddressBook extends PIM implements ContactList {
    private static final int EMAIL = 103;
    private static final int NAME = 106;
    private static final int NAME_SIZE = 5;

    private final File file = new File(System.getProperty("mobileclient.contacts",
            System.getProperty("user.home") + File.separator + ".mobileclient" + File.separator + "contacts.txt"));
    private Vector contacts;

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] { "Contacts" } : new String[0];
    }

    /**
     * The mode argument is ignored here; JSR-75 enforces the READ_ONLY, WRITE_ONLY or READ_WRITE
     * mode a list is opened with.
     */
    public synchronized PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no such list");
        }
        if (contacts == null) {
            load();
        }
        return this;
    }

    public synchronized Enumeration items() {
        Vector copy = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            copy.addElement(contacts.elementAt(i));
        }
        return copy.elements();
    }

    /**
     * Does nothing in this stub, so the list keeps working after close; in JSR-75, operations on a
     * closed list throw PIMException.
     */
    public void close() {
    }

    public int[] getSupportedFields() {
        return new int[] { EMAIL, NAME };
    }

    public boolean isSupportedField(int field) {
        return field == EMAIL || field == NAME;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField != NAME) {
            throw new IllegalArgumentException("not a string array field: " + stringArrayField);
        }
        return NAME_SIZE;
    }

    public Contact createContact() {
        return new Entry(this);
    }

    private void load() throws PIMException {
        contacts = new Vector();
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    Vector columns = split(line, '\t');
                    Entry entry = new Entry(this);
                    String names = (String) columns.elementAt(0);
                    if (names.length() > 0) {
                        Vector parts = split(names, ';');
                        String[] name = new String[NAME_SIZE];
                        for (int i = 0; i < NAME_SIZE; i++) {
                            name[i] = i < parts.size() ? (String) parts.elementAt(i) : "";
                        }
                        entry.addStringArray(NAME, 0, name);
                    }
                    for (int i = 1; i < columns.size(); i++) {
                        if (((String) columns.elementAt(i)).length() > 0) {
                            entry.addString(EMAIL, 0, (String) columns.elementAt(i));
                        }
                    }
                    contacts.addElement(entry);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    /** Adds a new contact to the book and writes the whole book to the file. */
    synchronized void save(Entry entry) throws PIMException {
        if (!contacts.contains(entry)) {
            contacts.addElement(entry);
        }
        StringBuffer text = new StringBuffer();
        for (int c = 0; c < contacts.size(); c++) {
            Entry contact = (Entry) contacts.elementAt(c);
            if (contact.countValues(NAME) > 0) {
                String[] name = contact.getStringArray(NAME, 0);
                int count = name.length;
                while (count > 1 && (name[count - 1] == null || name[count - 1].length() == 0)) {
                    count--;
                }
                for (int i = 0; i < count; i++) {
                    text.append(i > 0 ? ";" : "").append(clean(name[i]));
                }
            }
            for (int i = 0; i < contact.countValues(EMAIL); i++) {
                text.append('\t').append(clean(contact.getString(EMAIL, i)));
            }
            text.append('\n');
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write(text.toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').replace(';', ' ');
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end = text.indexOf(separator); end != -1; end = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /** One contact: for each field, its values in order. */
    static class Entry implements Contact {
        private final AddressBook book;
        private final Hashtable values = new Hashtable();

        Entry(AddressBook book) {
            this.book = book;
        }

        private Vector values(int field) {
            Vector list = (Vector) values.get(new Integer(field));
            if (list == null) {
                list = new Vector();
                values.put(new Integer(field), list);
            }
            return list;
        }

        public PIMList getPIMList() {
            return book;
        }

        /**
         * Any field number gives a count here (0 when unset). JSR-75 throws
         * IllegalArgumentException for a field the list does not support.
         */
        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values(field).elementAt(index);
        }

        /**
         * The attributes argument is ignored here, so no attributes are kept with the value,
         * unlike JSR-75.
         */
        public void addString(int field, int attributes, String value) {
            values(field).addElement(value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            values(field).addElement(value);
        }

        public void setString(int field, int index, int attributes, String value) {
            values(field).setElementAt(value, index);
        }

        public void removeValue(int field, int index) {
            values(field).removeElementAt(index);
        }

        public void commit() throws PIMException {
            book.save(this);
        }
    }
}
