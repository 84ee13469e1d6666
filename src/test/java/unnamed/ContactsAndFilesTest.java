/*
 * Puts one multipart message into the account's INBOX before each test and drives phone runs that
 * open it. Its plain-text part holds a mail address and a web link, and a base64 PNG is attached.
 * The scenarios add the sender to the contacts and find it again after a restart, save the image
 * and meet the overwrite question, open web mail, and follow both kinds of link. Each scenario
 * except senderKnown first signs up through Phone.signUp.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 11: a contact added from a message, an image attachment saved, links in a message body; issue 16: web mail. */
public class ContactsAndFilesTest {

    /**
     * The attachment body; imageAttachmentSavedThenOverwriteAsked decodes it and compares it byte
     * for byte with the saved file.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAF0lEQVR4nGP4z8BAEiJN9aiGUQ1DSgMAkPn/Afnh+ngAAAAASUVORK5CYII=";

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway("fay:pw-f:fay@example.com");
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    /**
     * JUnit runs the rules' before() ahead of this method, so the gateway is already listening
     * when PUT stores the message.
     */
    @Before
    public void mail() throws Exception {
        Phone.admin("PUT fay INBOX", "From: Ann Lee <ann@example.net>\nTo: fay@example.com\nSubject: Photo and links\n"
                + "Date: Wed, 16 Dec 2026 11:00:00 +0000\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"XYZ\"\n\n"
                + "--XYZ\nContent-Type: text/plain; charset=us-ascii\n\nHi Fay, here is the photo.\n"
                + "Write to bob@example.org or see www.example.com/page today.\n\n--XYZ\n"
                + "Content-Type: image/png; name=\"red.png\"\nContent-Transfer-Encoding: base64\n\n" + PNG + "\n--XYZ--\n");
    }

    /**
     * With asked true the network prompt must appear and LEFT accepts it; every caller here passes
     * true.
     */
    static void open(boolean asked) throws Exception {
        Phone.waitFor("Ann Lee Photo and links");
        Phone.choose("Ann Lee");
        if (asked) {
            Phone.waitFor("This connects to the network. Continue?");
            Phone.key(Phone.LEFT);
        }
        Phone.waitFor("Hi Fay, here is the photo.");
    }

    @Test
    public void contactFromSenderKeptAfterRestart() throws Exception {
        File home = homes.getRoot();
        Phone.run(home, ContactsAndFilesTest.class, "addSender");
        Phone.run(home, ContactsAndFilesTest.class, "senderKnown");
    }

    /**
     * Save with an empty name must show the fill-in message and return to the form, where typing
     * fills the focused name field.
     */
    static void addSender() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        open(true);
        Phone.focus("ann@");
        Phone.command("Open link");
        Phone.waitFor("Add to contacts: Name: Email: ann@example.net");
        Phone.command("Save");
        Phone.waitFor("Please fill in both the name and the e-mail address.");
        Phone.waitFor("Add to contacts: Name: Email: ann@example.net");
        Phone.type("Ann Lee");
        Phone.command("Save");
        Phone.waitFor("Contact saved.");
        Phone.waitFor("Hi Fay, here is the photo.");
    }

    /**
     * The restart reads the contacts file in the same home; the stored entry is a MailController
     * whose display name and address must match. Opening the same address then offers the existing
     * contact instead of a new one.
     */
    static void senderKnown() throws Exception {
        Phone.until("contacts read", () -> ContactManager.getContacts().size() == 1);
        MailController contact = (MailController) ContactManager.getContacts().elementAt(0);
        assertEquals("Ann Lee ann@example.net", contact.displayName + " " + contact.address);
        Phone.waitFor("Accounts fay");
        Phone.key(Phone.FIRE);
        open(true);
        Phone.focus("ann@");
        Phone.command("Open link");
        Phone.waitFor("Choose a contact: Ann Lee <ann@example.net>");
        Phone.command("Add address");
        Phone.waitFor("The address was added to the contact.");
    }

    @Test
    public void imageAttachmentSavedThenOverwriteAsked() throws Exception {
        Phone.run(homes.getRoot(), ContactsAndFilesTest.class, "saveImage");
        File saved = new File(homes.getRoot(), ".microemulator/filesystem/c/red.png");
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(saved.toPath()));
    }

    static void saveImage() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        open(true);
        Phone.waitFor("red.png (1kB)");
        Phone.choose("red.png");
        Phone.waitFor("red.png [Save|");
        // The first Save runs on its own thread, which drops any exception it throws, while this
        // thread waits for the confirmation; a second Save of the same name must then ask to
        // overwrite.
        new Thread(() -> {
            try {
                Phone.command("Save");
            } catch (Exception e) {
            }
        }).start();
        Phone.waitFor("Image saved.");
        Phone.waitFor("red.png [Save|");
        Phone.command("Save");
        Phone.waitFor("red.png already exists. Overwrite it?");
    }

    @Test
    public void webMailOpensTheProviderAddress() throws Exception {
        // The log holds the emulator's output, which must name the provider's web-mail address as
        // a URL to handle.
        String log = Phone.run(homes.getRoot(), ContactsAndFilesTest.class, "webMail");
        assertTrue(log, log.contains("handle the following URL: http://mail.example.com"));
    }

    /**
     * Command 39 from the folder screen asks before opening the link; LEFT accepts and the message
     * list shows again.
     */
    static void webMail() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.command(LocaleStrings.getString(39));
        Phone.waitFor("Open this link? This connects to the network.");
        Phone.key(Phone.LEFT);
        Phone.waitFor("Ann Lee Photo and links");
    }

    @Test
    public void emailLinkComposesWebLinkAsks() throws Exception {
        Phone.run(homes.getRoot(), ContactsAndFilesTest.class, "links");
    }

    /**
     * RIGHT declines the web link and leaves the message shown; FIRE on the mail address opens a
     * new message with it as recipient.
     */
    static void links() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        open(true);
        Phone.focus("www.example.com/page");
        Phone.key(Phone.FIRE);
        Phone.waitFor("Open this link? This connects to the network.");
        Phone.key(Phone.RIGHT);
        Phone.waitFor("Hi Fay, here is the photo.");
        Phone.focus("bob@");
        Phone.key(Phone.FIRE);
        Phone.waitFor("To: bob@example.org");
    }
}
