package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 3: the account row keeps its password encrypted in the record store (StartTest and PushAndOptionsTest restart with the store). */
public class StoreTest {

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway();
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
}
