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

    /**
     * Issue 4: provisioning (terms of use asked, then accepted), IMAP LOGIN and LIST; then, on a second phone, the
     * slot the first holds is answered 8053 and the slot given is taken, and a wrong password is refused and told.
     */
    @Test
    public void provisionLoginAndListThenSlotTakenAndWrongPassword() throws Exception {
        Phone.run(homes.newFolder(), ProtocolTest.class, "provision");
        Phone.run(homes.newFolder(), ProtocolTest.class, "secondPhone");
    }

    static void provision() throws Exception {
        AccountView account = Phone.signUp(0, "alice", "pw-a");
        assertEquals("INBOX Drafts Sent Trash", String.join(" ", account.folders.getFolderNames()));
        assertTrue(MailController.isSessionValid(0));
        String registered = "login=alice address=alice@example.com password=pw-a slot=1 token="
                + MailController.getAccountField(0, 15) + " ";
        assertTrue(Phone.admin("DUMP", null).contains(registered));
    }

    static void secondPhone() throws Exception {
        Phone.signUp(0, "bob", "pw-b");
        assertEquals("2", MailController.getAccountField(0, 13));
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.key(Phone.RIGHT);
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " bob");
        Phone.command(LocaleStrings.getString(100));
        Phone.choose("Example Mail");
        Phone.signIn("alice", "wrong");
        Phone.waitFor("Invalid login name or password");
    }
}
