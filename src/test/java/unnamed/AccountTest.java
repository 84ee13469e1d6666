package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 8: accounts added through the login form, signed out and in again. */
public class AccountTest {

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway();
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    @Test
    public void accountAddedSignedOutAndIn() throws Exception {
        Phone.run(homes.getRoot(), AccountTest.class, "addSignOutSignIn");
    }

    static void addSignOutSignIn() throws Exception {
        Phone.waitFor("Example Mail");
        Phone.key(Phone.FIRE);
        Phone.waitFor("User name:");
        Phone.command("Sign in");
        Phone.waitFor(LocaleStrings.getString(48));
        Phone.key(Phone.LEFT);
        Phone.waitFor("User name:");
        Phone.type("erin");
        Phone.key(Phone.DOWN);
        Phone.type("pw-e");
        Phone.command("Sign in");
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.webOptionText));
        Phone.command("Accept");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        assertEquals("1", MailController.getAccountField(0, 18));
        Phone.command("Sign out");
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " erin");
        assertEquals("0", MailController.getAccountField(0, 18));
        Phone.key(Phone.FIRE);
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        assertEquals("1", MailController.getAccountField(0, 18));
    }
}
