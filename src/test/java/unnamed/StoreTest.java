package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Issue 3: the account row keeps its password encrypted in the record store (StartTest and PushAndOptionsTest restart with
 * the store); issue 25: a page of the INBOX kept in the record store and read back.
 */
public class StoreTest {

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway("fay:pw-f:fay@example.com");
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void passwordNotStoredInPlainText() throws Exception {
        Phone.run(home.getRoot(), StoreTest.class, "write");
    }

    static void write() throws Exception {
        Phone.signUp(0, "alice", "s3cret-pw");
        Phone.quit();
        String stored = new String(RecordStore.openRecordStore("MailStore", false).getRecord(2), "ISO-8859-1");
        assertTrue(stored.contains("alice@example.com"));
        assertFalse("password stored in plain text", stored.contains("s3cret"));
    }

    /** Issue 25: the page is saved and read back into another mailbox; once a message's record is gone, the read fails. */
    @Test
    public void inboxPageSavedAndRestored() throws Exception {
        Phone.admin("PUT fay INBOX", "From: Gus <gus@example.net>\nTo: fay@example.com\nSubject: Plain hello\n"
                + "Date: Tue, 15 Dec 2026 10:00:00 +0000\n\nHello Fay.\n");
        Phone.run(home.getRoot(), StoreTest.class, "restore");
    }

    static void restore() throws Exception {
        Mailbox inbox = Phone.signUp(0, "fay", "pw-f").folders.getMailbox();
        Phone.waitFor("Gus Plain hello");
        MessageFolder page = inbox.head;
        MailRecord store = new MailRecord("Bodies");
        assertTrue(inbox.saveBody(store, new String[] { page.uids[0] }, false, "INBOX", page));
        Mailbox copy = new ServerConfig("INBOX", "INBOX", "INBOX", (short) 0, (short) 0, true, false, false, false, 0, 0, page.capacity);
        assertTrue(copy.restoreBodies(store, 0, true, "INBOX", copy.head));
        assertEquals("Plain hello Gus", copy.head.subjects[0] + " " + copy.head.senders[0]);
        store.delete(Mailbox.bodyUidKey(page.uids[0], "INBOX"));
        assertFalse(copy.restoreBodies(store, 0, true, "INBOX", copy.head));
    }
}
