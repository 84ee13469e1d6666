/*
 * Starts the client on a fresh home and checks the provider list, its keys and menu, sign-up, and
 * pause and resume. A second run on the same home must show the stored account. Another test
 * shortens the idle timeout by reflection to bring up the idle prompt.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.oz.mobile.libraries.application.MobileClient;

/** Issue 7: start to the home screen, its keys and "More" menu, pause and resume, idle, restart. */
public class StartTest {

    @Rule
    public Phone.Gateway gateway = new Phone.Gateway();
    @Rule
    public TemporaryFolder homes = new TemporaryFolder();

    @Test
    public void newUserSeesProvidersThenStoredAccountAfterRestart() throws Exception {
        File home = homes.getRoot();
        Phone.run(home, StartTest.class, "newUser");
        Phone.run(home, StartTest.class, "restart");
    }

    static void newUser() throws Exception {
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.PROVIDERS_LABEL) + " Example Mail Example Net");
        // Down must move the focus to another item; the check compares object identity, not text.
        MenuScreen home = (MenuScreen) Phone.screen();
        Widget first = home.focusedItem;
        Phone.key(Phone.DOWN);
        assertNotSame(first, home.focusedItem);
        Phone.command("About");
        Phone.waitFor("Version 1.0.0");
        Phone.signUp(0, "dora", "pw-d");
        String shown = Phone.waitFor("INBOX Drafts Sent Trash " + LocaleStrings.getString(128));
        MobileClient midlet = (MobileClient) UiController.midletInstance;
        // Pause and resume are called directly on the MIDlet. The screen text captured after
        // sign-up must show again afterwards.
        midlet.pauseApp();
        midlet.startApp();
        Phone.waitFor(shown);
        // Quitting leaves the account stored for the restart run on the same home.
        Phone.quit();
    }

    static void restart() throws Exception {
        Phone.waitFor(LocaleStrings.getString(LocaleStrings.ACCOUNTS_LABEL) + " dora");
        Phone.key(Phone.FIRE);
        Phone.waitFor("INBOX Drafts Sent Trash");
    }

    @Test
    public void idlePrompt() throws Exception {
        Phone.run(homes.getRoot(), StartTest.class, "idle");
    }

    static void idle() throws Exception {
        // The private static timeout is set to 1500 ms in the running client, so the idle prompt
        // appears within the wait.
        Field timeout = UiController.class.getDeclaredField("idleTimeout");
        timeout.setAccessible(true);
        timeout.set(null, 1500L);
        Phone.waitFor(LocaleStrings.getString(17));
        // Left answers the idle prompt, which returns to the provider list.
        Phone.key(Phone.LEFT);
        Phone.waitFor("Example Mail");
    }
}
