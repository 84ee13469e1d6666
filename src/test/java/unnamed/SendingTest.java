package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 10: a new message and a reply sent through the gateway (APPEND, GENURLAUTH, SMTP BURL). */
public class SendingTest {

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway("fay:pw-f:fay@example.com", "gil:pw-g:gil@example.com",
            "hal:pw-h:hal@example.com", "ida:pw-i:ida@example.com");
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    @Test
    public void newMessageToTwoAndCc() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "compose");
        String received = Phone.fetch("hal", "pw-h", "INBOX", 1);
        assertTrue(received, received.contains("To: gil@example.com,hal@example.com\r\nCc: ida@example.com\r\nSubject: Plans\r\n"));
        assertTrue(received, received.contains("\r\n\r\nSee you at noon."));
        assertTrue(Phone.fetch("ida", "pw-i", "INBOX", 1).contains("Subject: Plans"));
        assertTrue(Phone.fetch("fay", "pw-f", "Sent", 1).contains("Subject: Plans"));
    }

    static void compose() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor(LocaleStrings.getString(128));
        Phone.command("New");
        Phone.waitFor("To:");
        Phone.command("Send");
        Phone.waitFor("Please enter a recipient.");
        Phone.command("OK");
        Phone.fill("To:", "gil@example.com, hal@example.com");
        Phone.command("Show Cc/Bcc");
        Phone.fill("Cc:", "ida@example.com");
        Phone.fill("Subject:", "Plans");
        Phone.fill("Message:", "See you at noon.");
        Phone.command("Send");
        Phone.waitFor("This connects to the network. Continue?");
        Phone.command("Yes");
        Phone.until("delivery", () -> Phone.adminDump().matches("(?s).*login=gil .*mailbox INBOX [^\\n]* messages=1 .*"));
    }

    @Test
    public void replyQuotesTheOriginal() throws Exception {
        Phone.admin("PUT fay INBOX", "From: Gil <gil@example.com>\nTo: fay@example.com\nSubject: Lunch?\n"
                + "Date: Wed, 16 Dec 2026 11:00:00 +0000\n\nAre you free today?\n");
        Phone.run(homes.getRoot(), SendingTest.class, "reply");
        String received = Phone.fetch("gil", "pw-g", "INBOX", 1);
        assertTrue(received, received.contains("To: gil@example.com\r\nSubject: Re: Lunch?\r\n"));
        assertTrue(received, received.contains("\r\n\r\nYes, at one.\r\n\r\n> Are you free today?"));
    }

    static void reply() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("Gil Lunch?");
        Phone.choose("Gil");
        Phone.key(Phone.LEFT);
        Phone.waitFor("Are you free today?");
        Phone.command("Reply");
        Phone.waitFor("To: gil@example.com");
        Phone.fill("Message:", "Yes, at one.");
        Phone.command("Send");
        Phone.waitFor("This connects to the network. Continue?");
        Phone.command("Yes");
        Phone.until("delivery", () -> Phone.adminDump().matches("(?s).*login=gil .*mailbox INBOX [^\\n]* messages=1 .*"));
    }
}
