package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 8: accounts added through the login form, signed out and in again. */
public class AccountTest {

    /**
     * A per-test rule, so each test starts its own gateway process; the third field of this
     * account is the code that activate types after a wrong one is refused.
     */
    @Rule
    public Phone.Gateway gateway = new Phone.Gateway("kim:pw-k:kim@example.com:482913");
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    @Test
    public void accountAddedSignedOutAndIn() throws Exception {
        Phone.run(homes.getRoot(), AccountTest.class, "addSignOutSignIn");
    }

    /**
     * Signing in with empty fields first leads to the screen with string 48, which LEFT leaves
     * before the real sign-in; field 18 then reads "1" once signed in, "0" after Sign out, and "1"
     * again after FIRE on the accounts list.
     */
    static void addSignOutSignIn() throws Exception {
        Phone.waitFor("Example Mail");
        Phone.key(Phone.FIRE);
        Phone.waitFor("User name:");
        Phone.command("Sign in");
        Phone.waitFor(LocaleStrings.getString(48));
        Phone.key(Phone.LEFT);
        Phone.signIn("erin", "pw-e");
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

    @Test
    public void userChangedInAccountDetails() throws Exception {
        File home = homes.getRoot();
        Phone.run(home, AccountTest.class, "editUser");
        Phone.run(home, AccountTest.class, "signInEdited");
    }

    /**
     * Changes user and password in the account details of a signed-up account, then waits until
     * DUMP shows the old login with no slot ("slot=-") before quitting through destroyApp.
     */
    static void editUser() throws Exception {
        Phone.signUp(0, "gus", "pw-g");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.key(Phone.RIGHT);
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " gus");
        Phone.command(LocaleStrings.getString(133));
        Phone.waitFor("gus@example.com");
        Phone.key(Phone.DOWN);
        Phone.type("hal");
        Phone.key(Phone.DOWN);
        Phone.type("pw-h");
        Phone.key(Phone.DOWN);
        Phone.type("");
        Phone.key(Phone.UP, Phone.UP);
        Phone.command(LocaleStrings.getString(176));
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " gus");
        Phone.until("gus unregistered", () -> Phone.adminDump().contains("login=gus address=gus@example.com password=pw-g slot=-"));
        Phone.quit();
    }

    /**
     * After the restart the accounts list still shows the old label, yet signing in registers the
     * edited login and password with slot 1.
     */
    static void signInEdited() throws Exception {
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " gus");
        Phone.key(Phone.FIRE);
        Phone.waitFor("INBOX Drafts Sent Trash");
        assertTrue(Phone.adminDump().contains("login=hal address=hal@example.com password=pw-h slot=1"));
    }

    @Test
    public void activationCodeAsked() throws Exception {
        Phone.run(homes.getRoot(), AccountTest.class, "activate");
    }

    static void activate() throws Exception {
        Phone.waitFor("Example Mail");
        Phone.key(Phone.FIRE);
        Phone.signIn("kim", "pw-k");
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.CODE_LABEL));
        Phone.type("999999");
        // The screen shown before the wrong code is sent is kept, so until can see the program
        // move to a new Screen before waitFor looks for the code label again; without it waitFor
        // could match the old form.
        Screen asked = Phone.screen();
        Phone.command(LocaleStrings.getString(166));
        Phone.until("the wrong code sent", () -> Phone.screen() != asked);
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.CODE_LABEL));
        Phone.type("482913");
        Phone.command(LocaleStrings.getString(166));
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.webOptionText));
        Phone.command("Accept");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        assertTrue(Phone.adminDump().contains("login=kim address=kim@example.com password=pw-k slot=1"));
    }
}
