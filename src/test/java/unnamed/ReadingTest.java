/*
 * Checks reading mail. Before each test, four messages are put on the server: three in INBOX and
 * one in Work. A step method then signs the account up and works the list, a message read in
 * parts, folder tabs, marks, deletion and moves. Afterwards the test checks the server state
 * through the admin DUMP. The server state seen by one test does not carry over, because each test
 * gets its own gateway rule and temporary home.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 9: the message list, tabs, a message read page by page, mark unread, delete, move. */
public class ReadingTest {

    /**
     * The single account the steps sign up with, given with its password and address.
     */
    @Rule
    public Phone.Gateway gateway = new Phone.Gateway("fay:pw-f:fay@example.com");
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    /**
     * Runs before every test. Tests that need one more message put it in their own body ahead of
     * Phone.run, so it joins these four.
     */
    @Before
    public void mail() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 120; i++) {
            lines.append("Line ").append(i).append(" of the long message.\n");
        }
        Phone.admin("PUT fay INBOX", "From: Lou <lou@example.net>\nTo: fay@example.com\nSubject: Long one\n"
                + "Date: Mon, 14 Dec 2026 09:00:00 +0000\n\n" + lines);
        Phone.admin("PUT fay INBOX", "From: Gus <gus@example.net>\nTo: fay@example.com\nSubject: Plain hello\n"
                + "Date: Tue, 15 Dec 2026 10:00:00 +0000\n\nHello Fay.\n");
        // Sender and subject are RFC 2047 encoded-words, and the body is quoted-printable with a
        // soft line break. The list and view steps expect all three shown decoded, with the broken
        // line joined.
        Phone.admin("PUT fay INBOX", "From: =?utf-8?q?J=C3=B6rg?= <jorg@example.net>\nTo: fay@example.com, Kim <kim@example.net>\n"
                + "Subject: =?utf-8?b?R3LDvMOfZSBhdXMgS8O2bG4=?=\nDate: Wed, 16 Dec 2026 11:00:00 +0000\nMIME-Version: 1.0\n"
                + "Content-Type: text/plain; charset=utf-8\nContent-Transfer-Encoding: quoted-printable\n\n"
                + "Sch=C3=B6ne Gr=C3=BC=C3=9Fe, a long line that is soft=\n broken.\n");
        // The only message in Work; the tab step waits for it, and the move test expects Work to
        // hold two after Lou's message joins it.
        Phone.admin("PUT fay Work", "From: Boss <boss@example.net>\nTo: fay@example.com\nSubject: Report\n"
                + "Date: Wed, 16 Dec 2026 12:00:00 +0000\n\nPlease send the report.\n");
    }

    @Test
    public void listTabsAndMessages() throws Exception {
        Phone.run(homes.getRoot(), ReadingTest.class, "read");
        // Opening a message must set \Seen on the server. The dump line for uid 3 carries that
        // flag once read() has opened it.
        assertTrue(Phone.admin("DUMP", null).contains("uid=3 flags=(\\Seen) "));
    }

    static void read() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        // The list is expected newest first: the 16, 15 and 14 Dec messages appear in that order,
        // each with sender, subject and date.
        Phone.waitFor("J\u00f6rg Gr\u00fc\u00dfe aus K\u00f6ln 16 Dec 11:00 Gus Plain hello 15 Dec 10:00 Lou Long one");
        Phone.choose("J\u00f6rg");
        // Opening a message first asks before going online. Left answers the prompt so the body is
        // fetched; Right later leaves the view.
        Phone.waitFor("This connects to the network. Continue?");
        Phone.key(Phone.LEFT);
        // The second recipient is shown by name before the elided text, and the soft break is
        // joined into one line.
        Phone.waitFor("Kim ... Sch\u00f6ne Gr\u00fc\u00dfe, a long line that is soft broken.");
        Phone.key(Phone.RIGHT);
        Phone.choose("Lou");
        Phone.key(Phone.LEFT);
        Phone.waitFor("Line 42 of the long message");
        Phone.choose("Next part");
        Phone.waitFor("Line 84 of the");
        Phone.key(Phone.RIGHT);
        // The value -4 is the right arrow. Four presses step from INBOX across the tabs to Work,
        // which has not been fetched yet.
        Phone.key(-4, -4, -4, -4);
        Phone.waitFor("Work is not loaded yet");
        // the gateway held, so Down comes while the folder's notice shows, before its page
        String gateway = "" + ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("")
                .contains("gateway.py --host " + Phone.HOST)).findFirst().get().pid();
        // SIGSTOP freezes the gateway so the Opening Work notice stays up while Down is pressed.
        // The finally block always sends SIGCONT, so a failing step cannot leave the gateway
        // stopped for the wait below or for later tests.
        new ProcessBuilder("kill", "-STOP", gateway).start().waitFor();
        try {
            Phone.key(Phone.LEFT);
            Phone.waitFor("Opening Work");
            Phone.key(Phone.DOWN);
            Phone.eventsHandled();
        } finally {
            new ProcessBuilder("kill", "-CONT", gateway).start().waitFor();
        }
        Phone.waitFor("Boss Report");
    }

    /** Issue 23: a forwarded mail attached with a name, and a recipient whose quoted name holds a comma. */
    @Test
    public void forwardedMailAndCommaInName() throws Exception {
        // A multipart message whose second part is a named message/rfc822 attachment. Its To holds
        // a quoted display name containing a comma.
        Phone.admin("PUT fay INBOX", "From: Max <max@example.org>\nTo: \"Roe, Kim\" <kim@example.net>\nSubject: Fwd: Old news\n"
                + "Date: Thu, 17 Dec 2026 09:00:00 +0000\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"XYZ\"\n\n"
                + "--XYZ\nContent-Type: text/plain\n\nSee below.\n--XYZ\nContent-Type: message/rfc822; name=\"Old news.eml\"\n\n"
                + "From: Lou <lou@example.net>\nSubject: Old news\n\nThe old news.\n--XYZ--\n");
        Phone.run(homes.getRoot(), ReadingTest.class, "forwarded");
    }

    static void forwarded() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.choose("Max");
        Phone.key(Phone.LEFT);
        // The quotes are dropped but the comma stays inside one recipient, rather than splitting
        // the name into two addresses.
        Phone.waitFor("To: Roe, Kim <kim@");
        // The attachment's name is shown ahead of the text part.
        Phone.waitFor("Old news.eml See below.");
    }

    @Test
    public void markUnreadDeleteAndMove() throws Exception {
        Phone.run(homes.getRoot(), ReadingTest.class, "change");
        String dump = Phone.admin("DUMP", null);
        // an unread mark made while the mailbox is open stays on the phone
        assertTrue(dump, dump.matches("(?s).*mailbox INBOX [^\\n]* messages=1 unseen=0\\n +uid=2 flags=\\(\\\\Seen\\) [^\\n]*'Plain hello'\\n"
                + ".*mailbox Work [^\\n]* messages=2 .*'Long one'.*"));
    }

    static void change() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("Gus Plain hello");
        Phone.choose("Gus");
        Phone.key(Phone.LEFT);
        Phone.waitFor("Hello Fay.");
        Phone.command("Mark as unread");
        Phone.waitFor("Gus Plain hello");
        // Reads the client's own model. After Mark as unread, the entry for uid 2 in the INBOX's
        // first folder page holds 2 in shortValues.
        MessageFolder inbox = UiController.controller.dataManager.accountView.folders.getMailbox().head;
        assertEquals(2, inbox.shortValues[inbox.indexOf("2")]);
        Phone.focus("J\u00f6rg");
        Phone.command("Delete");
        Phone.waitFor("Delete this message?");
        // Left confirms the delete prompt, and the step then waits for the server to report one
        // message fewer.
        Phone.key(Phone.LEFT);
        Phone.until("delete", () -> Phone.adminDump().matches("(?s).*mailbox INBOX [^\n]* messages=2 .*"));
        Phone.waitFor("Gus Plain hello 15 Dec 10:00 Lou");
        Phone.focus("Lou");
        Phone.command("Move to folder");
        Phone.choose("Work");
        // Choosing the folder in the move list sends the move, after which INBOX on the server
        // holds one message.
        Phone.until("move", () -> Phone.adminDump().matches("(?s).*mailbox INBOX [^\n]* messages=1 .*"));
    }

    @Test
    public void deleteMarkedWithoutAskingAgain() throws Exception {
        Phone.run(homes.getRoot(), ReadingTest.class, "deleteMarked");
    }

    static void deleteMarked() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("Gus Plain hello");
        Phone.focus("Gus");
        Phone.command("Mark");
        Phone.focus("Lou");
        Phone.command("Mark");
        Phone.command("Delete marked");
        // The prompt counts the two marked messages.
        Phone.waitFor("Delete the marked messages (2)?");
        // Choosing Don't ask again before confirming stores the choice for the single Delete
        // below.
        Phone.choose("Don't ask again");
        Phone.key(Phone.LEFT);
        // Both marked messages are gone from the server, and only the encoded message remains.
        Phone.until("delete", () -> Phone.adminDump().matches("(?s).*mailbox INBOX [^\n]* messages=1 .*'Gr\u00fc\u00dfe aus K\u00f6ln'.*"));
        Phone.waitFor("J\u00f6rg");
        Phone.focus("J\u00f6rg");
        Phone.command("Delete");
        // No prompt is answered here. The server reaches 0 messages only if Delete now acts
        // without asking; otherwise the until times out.
        Phone.until("delete unasked", () -> Phone.adminDump().matches("(?s).*mailbox INBOX [^\n]* messages=0 .*"));
    }

    @Test
    public void moveDownPastALinkThatEndsTheMessage() throws Exception {
        // The body ends with a long link and has no final newline, so the link is the last thing
        // in the message.
        Phone.admin("PUT fay INBOX", "From: Ida <ida@example.net>\nSubject: Link\nDate: Thu, 17 Dec 2026 08:00:00 +0000\n\n"
                + "See http://www.example.com/a/long/path/that/wraps/over/the/lines/of/the/phone/screen/index.html");
        Phone.run(homes.getRoot(), ReadingTest.class, "linkAtTheEnd");
    }

    static void linkAtTheEnd() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.choose("Ida");
        Phone.key(Phone.LEFT);
        Phone.waitFor("See http");
        // Six presses move past the link that ends the message; the test passes if these keys are
        // handled.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.eventsHandled();
    }

    @Test
    public void refreshBringsNewMail() throws Exception {
        Phone.run(homes.getRoot(), ReadingTest.class, "refresh");
    }

    static void refresh() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("Gus Plain hello");
        // Put after the list is shown and without a Date header, so only Refresh can bring it to
        // the list.
        Phone.admin("PUT fay INBOX", "From: Newt <newt@example.net>\nSubject: Fresh mail\n\nNew.\n");
        Phone.command("Refresh");
        Phone.waitFor("Newt Fresh mail");
    }
}
