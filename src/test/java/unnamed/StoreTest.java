package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 3: settings and account rows are kept in the record store across a restart. */
public class StoreTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void settingAndAccountRowSurviveRestart() throws Exception {
        Phone.run(home.getRoot(), StoreTest.class, "write");
        Phone.run(home.getRoot(), StoreTest.class, "readBack");
    }

    static void write() throws Exception {
        Phone.waitFor("Example Mail");
        MailController.setIntSetting((short) 9, 1);
        MailController.setSetting((short) 13, "z\u00e4");
        String[] row = new String[28];
        row[0] = "2";
        row[4] = "Alice";
        row[5] = "alice";
        row[9] = "alice@example.com";
        MailController.setEncryptedField(row, "s3cret pw");
        UiController.controller.awaitReady();
        UiController.controller.dataManager.setPendingRow(row, 0);
        UiController.controller.dataManager.markDirty(true);
        Phone.quit();
    }

    static void readBack() throws Exception {
        assertEquals(1, MailController.getIntSetting((short) 9));
        assertEquals("z\u00e4", MailController.getSetting((short) 13));
        assertEquals(1, MailController.getAccountCount());
        assertEquals("Alice", MailController.getAccountField(0, 4));
        assertEquals("alice@example.com", MailController.getAccountField(0, 9));
        assertEquals("", MailController.getAccountField(0, 8));
        assertEquals("s3cret pw", MailController.getAccountField(0, 6));
        RecordStore store = RecordStore.openRecordStore("MailStore", false);
        String stored = new String(store.getRecord(2), "ISO-8859-1");
        assertTrue(stored.contains("alice@example.com"));
        assertFalse("password stored in plain text", stored.contains("s3cret"));
    }
}
