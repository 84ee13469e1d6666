package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issues 4 and 5: the program's requests (ConnectionManager, MailSyncAccount) answered by the gateway stand-in. */
public class ProtocolTest {

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway();
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    /** Issue 4: provisioning (terms of use asked, then accepted), IMAP LOGIN and LIST. */
    @Test
    public void provisionLoginAndList() throws Exception {
        Phone.run(homes.newFolder(), ProtocolTest.class, "provision");
    }

    static void provision() throws Exception {
        AccountView account = Phone.signUp(0, "alice", "pw-a");
        assertEquals("INBOX Drafts Sent Trash", String.join(" ", account.folders.getFolderNames()));
        assertTrue(MailController.isSessionValid(0));
        String registered = "login=alice address=alice@example.com password=pw-a slot=1 token="
                + MailController.getAccountField(0, 15) + " ";
        assertTrue(Phone.admin("DUMP", null).contains(registered));
    }

    /** Issue 4: a slot held by another login is answered 8053 and the given slot is taken; a wrong password is refused and told. */
    @Test
    public void slotTakenAndWrongPassword() throws Exception {
        Phone.run(homes.newFolder(), ProtocolTest.class, "provision");
        Phone.run(homes.newFolder(), ProtocolTest.class, "secondPhone");
    }

    static void secondPhone() throws Exception {
        Phone.signUp(0, "bob", "pw-b");
        assertEquals("2", MailController.getAccountField(0, 13));
        UiController.controller.setAccountDetails(1, null, null, "alice", "@example.com", "wrong", null, true, null, 2, false, true);
        Phone.waitFor("Invalid login name or password");
        assertEquals(1, MailController.getAccountCount());
    }

    /** Issue 5: a message sent by the program (APPEND to Sent, GENURLAUTH, SMTP BURL) is delivered and fetched back with its BODYSTRUCTURE. */
    @Test
    public void appendedMessageFetchedBack() throws Exception {
        Phone.run(homes.newFolder(), ProtocolTest.class, "appendAndFetch");
        String dump = Phone.admin("DUMP", null);
        assertTrue(dump, dump.matches("(?s).*mailbox INBOX [^\n]*\n +uid=1 flags=\\(\\) [^\n]* to='carol@example.com' subject='Gr\u00fc\u00dfe'.*"));
    }

    static void appendAndFetch() throws Exception {
        AccountView account = Phone.signUp(0, "carol", "pw-c");
        UiController.controller.dataManager.sendSimpleMessage(new String[] { "carol@example.com" }, "Gr\u00fc\u00dfe",
                "Hallo\nsch\u00f6ne Welt", null, null);
        Phone.until("delivery", () -> Phone.adminDump().matches("(?s).*mailbox INBOX [^\n]*\n +uid=1 .*"));
        Mailbox sent = account.folders.getMailbox(account.folders.indexOf("Sent"));
        UiController.controller.dataManager.openAdjacentMessage(false, 0, sent, sent.folderPath, "", null, "");
        MessageFolder page = sent.head;
        Phone.until("Sent page", () -> page.count == 1);
        assertEquals("Gr\u00fc\u00dfe", page.subjects[0]);
        UiController.controller.dataManager.handleMessageChange(0, 1248, sent, sent.folderPath, page.uids[0], null, null,
                null, true, page);
        Phone.until("message text", () -> page.getEntry(page.uids[0]) != null);
        assertEquals("Hallo\r\nsch\u00f6ne Welt", page.getEntry(page.uids[0]).text);
        assertEquals(0, page.tagLists[0].size());
    }
}
