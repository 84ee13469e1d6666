/*
 * Sends mail through the gateway and checks what arrives. Each step method composes, replies,
 * forwards or reopens a draft on the phone. The test then fetches the delivered message with
 * Phone.fetch and matches its header and body lines, CRLF included. Every send goes through
 * sendAndDeliver, which returns only once gil's INBOX holds the expected count, so the fetch after
 * Phone.run finds the message. Tests with two runs on one home check drafts and quick texts after
 * a restart.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 10: a new message (its non-ASCII subject and text encoded) and a reply sent through the gateway (APPEND, GENURLAUTH, SMTP BURL). */
public class SendingTest {

    /**
     * Four accounts: fay sends, and the other three receive; fetch logs in with the same login and
     * password pairs.
     */
    @Rule
    public Phone.Gateway gateway = new Phone.Gateway("fay:pw-f:fay@example.com", "gil:pw-g:gil@example.com",
            "hal:pw-h:hal@example.com", "ida:pw-i:ida@example.com");
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    @Test
    public void newMessageToTwoAndCc() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "compose");
        String received = Phone.fetch("hal", "pw-h", "INBOX", 1);
        // The To field was typed with a space after the comma; the sent header joins the addresses
        // without one. The subject typed with an umlaut goes out as a UTF-8 B encoded-word.
        assertTrue(received, received.contains("To: gil@example.com,hal@example.com\r\nCc: ida@example.com\r\nSubject: =?UTF-8?B?UGzDpG5l?=\r\n"));
        // The body is not encoded: it is sent as 8bit UTF-8 text.
        assertTrue(received, received.contains("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                + "See you at noon. Gr\u00fc\u00dfe"));
        assertTrue(Phone.fetch("ida", "pw-i", "INBOX", 1).contains("Subject: =?UTF-8?B?UGzDpG5l?="));
        // A copy of the sent message is also stored in the sender's Sent folder.
        assertTrue(Phone.fetch("fay", "pw-f", "Sent", 1).contains("Subject: =?UTF-8?B?UGzDpG5l?="));
    }

    static void compose() throws Exception {
        newMessage();
        // Sending with no recipient must be refused with a notice; OK dismisses it so the form can
        // be filled.
        Phone.waitFor("To:");
        Phone.command("Send");
        Phone.waitFor("Please enter a recipient.");
        Phone.command("OK");
        Phone.fill("To:", "gil@example.com, hal@example.com");
        // The Cc field is not on the form until Show Cc/Bcc adds it.
        Phone.command("Show Cc/Bcc");
        Phone.waitFor("Cc:");
        Phone.fill("Cc:", "ida@example.com");
        Phone.fill("Subject:", "Pl\u00e4ne");
        Phone.fill("Message:", "See you at noon. Gr\u00fc\u00dfe");
        sendAndDeliver(1);
    }

    @Test
    public void replyQuotesTheOriginal() throws Exception {
        Phone.admin("PUT fay INBOX", "From: Gil <gil@example.com>\nTo: fay@example.com\nSubject: Lunch?\n"
                + "Date: Wed, 16 Dec 2026 11:00:00 +0000\n\nAre you free today?\n");
        Phone.run(homes.getRoot(), SendingTest.class, "reply");
        String received = Phone.fetch("gil", "pw-g", "INBOX", 1);
        // The reply is addressed to the original sender's bare address, and its subject gains Re:.
        assertTrue(received, received.contains("To: gil@example.com\r\nSubject: Re: Lunch?\r\n"));
        // The new text comes first, then a blank line, then the original lines prefixed with "> ".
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
        sendAndDeliver(1);
    }

    @Test
    public void replyToMessageWithoutSenderOpens() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "replyNoSender");
    }

    static void replyNoSender() throws Exception {
        // a Phone Mail account shows the reply's address in a read-only field sized to it
        Phone.choose("Phone Mail");
        Phone.signIn("joe", "pw-j");
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.webOptionText));
        Phone.command("Accept");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        // This message has no From header. It is put after sign-in, so Refresh is needed before it
        // can be focused.
        Phone.admin("PUT joe INBOX", "To: joe@phone.example\nSubject: No sender\n\nHello.\n");
        Phone.command("Refresh");
        Phone.focus("No sender");
        Phone.command("Reply");
        // The test passes once the reply form opens with the prefixed subject.
        Phone.waitFor("Subject: Re: No sender");
    }

    @Test
    public void replyAllFromListAndForwardFromView() throws Exception {
        Phone.admin("PUT fay INBOX", "From: Gil <gil@example.com>\nTo: fay@example.com, hal@example.com\nCc: ida@example.com\n"
                + "Subject: Team lunch\nDate: Wed, 16 Dec 2026 11:00:00 +0000\n\nShall we all meet at noon?\n");
        Phone.run(homes.getRoot(), SendingTest.class, "replyAllAndForward");
        String replyAll = Phone.fetch("gil", "pw-g", "INBOX", 1);
        // The sender's own address is left out of the reply all. The delivered To holds the
        // original sender and the other To recipient, and the Cc recipient stays in Cc.
        assertTrue(replyAll, replyAll.contains("To: gil@example.com,hal@example.com\r\nCc: ida@example.com\r\nSubject: Re: Team lunch\r\n"));
        assertTrue(replyAll, replyAll.contains("\r\n\r\nNoon works.\r\n\r\n> Shall we all meet at noon?"));
        // The forward is the second message in gil's INBOX, because the second sendAndDeliver
        // waited for a count of 2.
        String forward = Phone.fetch("gil", "pw-g", "INBOX", 2);
        assertTrue(forward, forward.contains("To: gil@example.com\r\nSubject: Fw: Team lunch\r\n"));
        // Unlike the reply, the forwarded original follows the new text without "> " quoting.
        assertTrue(forward, forward.contains("\r\n\r\nSee below.\r\n\r\nShall we all meet at noon?"));
    }

    static void replyAllAndForward() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("Gil Team lunch");
        Phone.focus("Gil");
        Phone.command("Reply all");
        // The compose screen's text lists all three addresses after To:, while the delivered
        // header puts the Cc address in Cc.
        Phone.waitFor("To: gil@example.com,hal@example.com,ida@example.com Subject: Re: Team lunch");
        Phone.fill("Message:", "Noon works.");
        sendAndDeliver(1);
        // After sending, the list is back on screen; choosing the message and pressing Left opens
        // its view for Forward.
        Phone.choose("Gil");
        Phone.key(Phone.LEFT);
        Phone.waitFor("Shall we all meet at noon?");
        Phone.command("Forward");
        Phone.waitFor("Subject: Fw: Team lunch");
        Phone.fill("To:", "gil@example.com");
        Phone.fill("Message:", "See below.");
        sendAndDeliver(2);
    }

    @Test
    public void draftSavedThenReopenedAfterRestartAndSent() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "saveDraft");
        Phone.run(homes.getRoot(), SendingTest.class, "sendDraft");
        String received = Phone.fetch("gil", "pw-g", "INBOX", 1);
        assertTrue(received, received.contains("To: gil@example.com\r\nSubject: Trip\r\n"));
        // The delivered body holds the text edited on the second run.
        assertTrue(received, received.contains("\r\n\r\nTrain at nine, not ten."));
    }

    static void saveDraft() throws Exception {
        newMessage();
        Phone.command("Save draft");
        // An empty draft is refused with a notice, and OK returns to the form.
        Phone.waitFor("There is nothing to save.");
        Phone.command("OK");
        Phone.fill("To:", "gil@example.com");
        Phone.fill("Subject:", "Trip");
        Phone.fill("Message:", "Train at nine.");
        Phone.command("Save draft");
        // Saving the filled draft returns to the INBOX tabs.
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        // The Drafts tab lists the draft by its recipient and subject.
        Phone.key(-4); // the right arrow: next folder tab
        Phone.waitFor("gil@example.com Trip");
        // Quitting leaves the draft stored, and the next run opens it from the same home.
        Phone.quit();
    }

    static void sendDraft() throws Exception {
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " fay");
        Phone.key(Phone.FIRE);
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.key(-4);
        Phone.choose("Trip");
        // Choosing the draft reopens it in the compose form with the text that was saved.
        Phone.waitFor("Message: Train at nine.");
        Phone.fill("Message:", "Train at nine, not ten.");
        sendAndDeliver(1);
        // After sending, the client returns to the folder list.
        Phone.waitFor(LocaleStrings.getString(128));
    }

    @Test
    public void quickTextAddedInsertedDeletedAcrossRestart() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "addQuickText");
        Phone.run(homes.getRoot(), SendingTest.class, "useQuickText");
    }

    static void addQuickText() throws Exception {
        newMessage();
        Phone.command("Insert Quick Text");
        Phone.waitFor("Quick texts:");
        Phone.command("Add");
        Phone.waitFor("Add");
        ((javax.microedition.lcdui.TextBox) ((DisplayableHolder) Phone.screen()).displayable).setString("Running late");
        Phone.command("OK");
        // Stored quick texts are listed with a number.
        Phone.waitFor("1. Running late");
        Phone.quit();
    }

    static void useQuickText() throws Exception {
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " fay");
        Phone.key(Phone.FIRE);
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.command("New");
        Phone.command("Insert Quick Text");
        Phone.waitFor("1. Running late");
        Phone.choose("1. Running late");
        // With the subject empty, the chosen quick text is put into the Subject field.
        Phone.waitFor("Subject: Running late");
        // the subject field holds 100: 95 characters leave no room for the quick text
        Phone.fill("Subject:", new String(new char[95]).replace('\0', 's'));
        Phone.command("Insert Quick Text");
        Phone.waitFor("1. Running late");
        Phone.choose("1. Running late");
        // Worked through: 95 characters plus the 12 of Running late gives 107, over the 100 the
        // field holds, so the insert is refused with a notice that OK dismisses.
        Phone.waitFor(LocaleStrings.getString(68));
        Phone.command("OK");
        Phone.command("Insert Quick Text");
        Phone.waitFor("1. Running late");
        Phone.command("Delete");
        Phone.waitFor("Delete this quick text?");
        Phone.command("OK");
        // The delete counts only once the stored items are empty, not just once the list changes.
        Phone.until("quick text deleted", () -> MailController.getStoredItems().length == 0);
        Phone.waitFor("Quick texts:");
    }

    @Test
    public void composeFormTakesKeysAfterHidePromptBack() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "hideCopies");
    }

    static void hideCopies() throws Exception {
        newMessage();
        Phone.command("Show Cc/Bcc");
        Phone.waitFor("Cc:");
        Phone.fill("Cc:", "ida@example.com");
        Phone.command("Hide Cc/Bcc");
        // Hiding the copy fields while Cc holds an address asks first.
        Phone.waitFor(LocaleStrings.getString(26));
        // Right backs out of that prompt, so the Cc field and its address stay on the form.
        Phone.key(Phone.RIGHT);
        Phone.waitFor("Cc: ida@example.com");
        Phone.key(Phone.DOWN);
        // Down must still reach the form after the prompt closes; the test passes if it is
        // handled.
        Phone.eventsHandled();
    }

    @Test
    public void addressPastTheFieldsSizeRefused() throws Exception {
        Phone.admin("PUT fay INBOX", "From: Gil <gil@example.com>\nTo: fay@example.com\nSubject: Hi\n\nHi.\n");
        Phone.run(homes.getRoot(), SendingTest.class, "fullToField");
    }

    static void fullToField() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("Gil Hi");
        Phone.command("New");
        Phone.waitFor("To:");
        // 284 characters; the picked address (15) keeps it under 300, the ';' before and after it do not
        Phone.fill("To:", "ann@example.net," + new String(new char[268]).replace('\0', 'x'));
        Phone.command("Insert address");
        Phone.waitFor(LocaleStrings.getString(63));
        // The picker offers the address of the message put in the INBOX before the run.
        Phone.choose("gil@example.com");
        Phone.command("Select");
        // Adding the address with its separators would pass the field's size, so a notice is shown
        // instead of adding it.
        Phone.waitFor(LocaleStrings.getString(68));
    }

    @Test
    public void emptyPickerTabTakesMarkAndSelect() throws Exception {
        Phone.run(homes.getRoot(), SendingTest.class, "emptyPickerTab");
    }

    static void emptyPickerTab() throws Exception {
        newMessage();
        Phone.command("Insert address");
        Phone.waitFor(LocaleStrings.getString(63));
        Phone.key(-4); // the right arrow: the Recent tab, empty for an account that has sent nothing
        // Fire and Select act on an empty list here; the test passes if both are handled.
        Phone.key(Phone.FIRE);
        Phone.command("Select");
        Phone.eventsHandled();
    }

    /** Signs fay up and opens a new message from her INBOX. */
    private static void newMessage() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor(LocaleStrings.getString(128));
        Phone.command("New");
    }

    /** Sends the message shown, answering the network prompt, and waits until gil's INBOX holds that many. */
    private static void sendAndDeliver(int messages) throws Exception {
        Phone.command("Send");
        Phone.waitFor("This connects to the network. Continue?");
        Phone.command("Yes");
        // The count is followed by a space in the pattern, so messages=1 does not also match 10 or
        // more.
        Phone.until("delivery", () -> Phone.adminDump().matches("(?s).*login=gil .*mailbox INBOX [^\\n]* messages=" + messages + " .*"));
    }
}
