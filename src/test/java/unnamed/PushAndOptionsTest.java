/*
 * Drives the mail client through the Phone harness to check three things: new-mail push, a prompt
 * choice that is stored, and a command file that opens a compose screen. Each test passes a
 * temporary home and the name of a static step method below to Phone.run. Tests that call run
 * twice on the same home check what the first run left for the second. Mail reaches the server
 * through Phone.admin, and the tests then read the gateway's log or the admin dump to see what the
 * client registered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 12: new-mail push, an option kept across a restart, the compose-to command file; issue 17: the pushed count. */
public class PushAndOptionsTest {

    /**
     * Started with no accounts; the push steps create theirs by signing up or signing in, and the
     * push test reads this gateway's log afterwards.
     */
    @Rule
    public Phone.Gateway gateway = new Phone.Gateway();
    /**
     * JUnit gives each test a fresh folder, so no test sees another's stored accounts or settings.
     */
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    /**
     * One plain message reused by both push tests; its sender name and subject are the text the
     * list shows once it is read.
     */
    static final String MAIL = "From: Gus <gus@example.net>\nTo: fay@example.com\nSubject: Pushed hello\n"
            + "Date: Thu, 17 Dec 2026 09:00:00 +0000\n\nHi Fay.\n";

    @Test
    public void pushBringsNewMailPrompt() throws Exception {
        Phone.run(homes.getRoot(), PushAndOptionsTest.class, "push");
        // issue 23: turning notifications on edits the registration, it does not add the account again
        assertTrue(new String(Files.readAllBytes(gateway.log.toPath())).contains("<Command>EmailAccountEdit</Command>"));
    }

    static void push() throws Exception {
        // Before the mail arrives, notifications are switched on through the help command's
        // screen. Up then Fire picks the entry above the one focused when that screen opens, so
        // reordering that menu changes which option this step selects.
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.command(LocaleStrings.getString(LocaleStrings.HELP_COMMAND));
        Phone.waitFor(LocaleStrings.getString(110));
        Phone.key(Phone.UP, Phone.FIRE);
        Phone.command(LocaleStrings.getString(174));
        // Mail is put only after the server dump reports notify=on, because a message stored
        // earlier could arrive before the registration that makes the push.
        Phone.until("notifications on", () -> Phone.adminDump().contains("notify=on"));
        Phone.admin("PUT fay INBOX", MAIL);
        Phone.waitFor("New mail for fay. 1 new message");
        // The prompt's Read now leads to the list holding the pushed message. Right then leaves
        // that list, and the account entry shows the 1 in brackets.
        Phone.command("Read now");
        Phone.waitFor("Gus Pushed hello");
        Phone.key(Phone.RIGHT);
        Phone.waitFor("fay (1)");
    }

    @Test
    public void pushesToAnAddingProviderCountEachMessageOnce() throws Exception {
        Phone.run(homes.getRoot(), PushAndOptionsTest.class, "pushCount");
    }

    static void pushCount() throws Exception {
        // This account signs in through a provider and accepts the web option screen instead of
        // signing up, so the push goes to an account that was added rather than newly created.
        Phone.choose("Phone Mail");
        Phone.signIn("gil", "pw-g");
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.webOptionText));
        Phone.command("Accept");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.until("notifications on", () -> Phone.adminDump().contains("notify=on"));
        // Each message put must raise the prompt's count by exactly one. After the second put the
        // text has to read 2 new message. If the second push counted a message again, the expected
        // text would never appear and waitFor would fail.
        for (int i = 1; i <= 3; i++) {
            Phone.admin("PUT gil INBOX", MAIL);
            Phone.waitFor("New mail for gil. " + i + " new message");
        }
    }

    @Test
    public void dontAskAgainKeptAcrossRestart() throws Exception {
        Phone.run(homes.getRoot(), PushAndOptionsTest.class, "dontAskAgain");
        Phone.run(homes.getRoot(), PushAndOptionsTest.class, "notAskedAfterRestart");
    }

    static void dontAskAgain() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        // the idle watcher's event once the connection is to be closed
        UiController.controller.handleEvent(new Object[] { new Short((short) 4108), null });
        // The first run answers the prompt by choosing the option, then confirms, and quits so
        // that the next run starts from what was stored.
        Phone.waitFor(LocaleStrings.getString(21));
        Phone.choose(LocaleStrings.getString(16));
        Phone.command(LocaleStrings.getString(181));
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        Phone.quit();
    }

    static void notAskedAfterRestart() throws Exception {
        // On the second run the stored account is listed straight away, and Fire opens it without
        // signing in again.
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " fay");
        Phone.key(Phone.FIRE);
        Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        UiController.controller.handleEvent(new Object[] { new Short((short) 4108), null });
        // The absence of a prompt cannot be waited for, so the step waits a fixed second before
        // checking that the prompt text is not on screen.
        Thread.sleep(1000);
        assertFalse(Phone.text().contains(LocaleStrings.getString(21)));
        assertEquals(1, MailController.getIntSetting((short) 9));
    }

    @Test
    public void composeToFileOpensNewMessage() throws Exception {
        File home = homes.getRoot();
        Phone.run(home, PushAndOptionsTest.class, "signUp");
        // The command file goes under the emulated file system of the shared home, after the
        // sign-up run, so the second run finds it when it starts.
        File command = new File(home, ".microemulator/filesystem/c/compose.cmd");
        command.getParentFile().mkdirs();
        Files.write(command.toPath(), "OZMAILCMD=COMPOSETO=gus@example.net".getBytes("UTF-8"));
        Phone.run(home, PushAndOptionsTest.class, "composeTo");
        // The client deletes the command file once it has opened the compose screen for the given
        // address; this assertion checks for that.
        assertFalse(command.exists());
    }

    static void signUp() throws Exception {
        Phone.signUp(0, "fay", "pw-f");
        Phone.quit();
    }

    static void composeTo() throws Exception {
        Phone.waitFor("To: gus@example.net");
    }
}
