package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.oz.mobile.libraries.application.MobileClient;

/**
 * Test harness. In the test JVM: {@link Gateway} runs the mail-gateway stand-in (stubs/gateway) on
 * 127.0.0.7 for a test class, and {@link #run} starts one phone run: a JVM that boots the MIDlet in
 * MicroEmulator's headless mode with a given home (its RMS, file system and contacts, kept across
 * runs, so a second run is a restart of the program) and calls a static scenario method of a test
 * class. In that JVM the static helpers press keys through the phone's event queue and read the screen.
 */
public final class Phone {

    public static final String HOST = System.getProperty("phone.host", "127.0.0.7");
    static final int ADMIN_PORT = 9147;
    public static final int LEFT = -21, RIGHT = -22, FIRE = -5, UP = -1, DOWN = -2;

    /** The gateway stand-in for one test class: {@code @ClassRule public static Phone.Gateway gw = ...}. */
    public static final class Gateway extends ExternalResource {
        private final String[] accounts;
        private Process process;
        public File log;

        /** Mail accounts (LOGIN:PASSWORD[:ADDRESS]) the gateway holds before any phone registers them. */
        public Gateway(String... accounts) {
            this.accounts = accounts;
        }

        protected void before() throws Exception {
            try {
                new Socket(HOST, ADMIN_PORT).close();
                fail("a gateway stand-in already runs on " + HOST);
            } catch (java.io.IOException free) {
            }
            log = File.createTempFile("gateway", ".log");
            java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("python3",
                    "stubs/gateway/gateway.py", "--host", HOST, "--push-host", HOST, "--admin-port", "" + ADMIN_PORT, "-v"));
            for (String account : accounts) {
                command.add("--account");
                command.add(account);
            }
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
            for (int i = 0; i < 100; i++) {
                try {
                    new Socket(HOST, ADMIN_PORT).close();
                    if (process.isAlive()) {
                        return;
                    }
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            fail("gateway did not start: " + new String(Files.readAllBytes(log.toPath())));
        }

        protected void after() {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
            }
        }
    }

    /** One command to the gateway's admin port: "DUMP", or "PUT who mailbox" followed by the message. */
    public static String admin(String command, String message) throws Exception {
        try (Socket s = new Socket(HOST, ADMIN_PORT)) {
            OutputStream out = s.getOutputStream();
            out.write((command + "\n" + (message == null ? "" : message.replace("\n", "\r\n"))).getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            return read(s.getInputStream());
        }
    }

    /** A mailbox's message n as the gateway's IMAP gives it to a plain login (the test's own reading). */
    public static String fetch(String login, String password, String mailbox, int n) throws Exception {
        try (Socket s = new Socket(HOST, 143)) {
            s.getOutputStream().write(("a LOGIN " + login + " " + password + "\r\nb SELECT " + mailbox + "\r\nc FETCH " + n
                    + " BODY.PEEK[]\r\nd LOGOUT\r\n").getBytes(StandardCharsets.UTF_8));
            return read(s.getInputStream());
        }
    }

    static String adminDump() {
        try {
            return admin("DUMP", null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a phone with this home: boots the MIDlet, calls the static method, fails on its failure. */
    public static String run(File home, Class<?> test, String method) throws Exception {
        File out = new File(home, method + ".log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dphone.host=" + HOST, "-Dmobileclient.sms.host=" + HOST,
                "-Dmobileclient.contacts=" + new File(home, "contacts.txt"),
                "-cp", System.getProperty("java.class.path"), Phone.class.getName(), test.getName(), method)
                .redirectErrorStream(true).redirectOutput(out).start();
        boolean done = p.waitFor(150, TimeUnit.SECONDS);
        if (!done) {
            p.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        if (Boolean.getBoolean("phone.echo")) {
            System.out.println(log);
        }
        if (!done || p.exitValue() != 0) {
            fail(test.getSimpleName() + "." + method + (done ? " failed" : " timed out") + ":\n"
                    + log.substring(Math.max(0, log.length() - 6000)));
        }
        return log;
    }

    public static void main(String[] args) throws Exception {
        int code = 0;
        try {
            File home = new File(System.getProperty("user.home"));
            File jad = new File(home, "app.jad");
            try (FileOutputStream out = new FileOutputStream(jad)) {
                out.write(("MIDlet-1: MobileClient,,com.oz.mobile.libraries.application.MobileClient\n"
                        + "MIDlet-Name: MobileClient\nMIDlet-Vendor: OZ\nMIDlet-Version: 1.0.0\n"
                        + "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                        + "gateway-host: " + HOST + "\npictures: file:///c/\nfile: file:///c/compose.cmd\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--impl",
                    "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(),
                    MobileClient.class.getName() });
            for (int i = 0; i < 100 && !(UiController.getCurrentScreen() instanceof MenuScreen); i++) {
                Thread.sleep(100);
            }
            Method m = Class.forName(args[0]).getDeclaredMethod(args[1]);
            m.setAccessible(true);
            m.invoke(null);
            System.out.println("scenario done");
        } catch (Throwable t) {
            (t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t).printStackTrace(System.out);
            code = 1;
        }
        System.out.flush();
        Runtime.getRuntime().halt(code);
    }

    public static Screen screen() {
        return UiController.getCurrentScreen();
    }

    /** Presses and releases a key (-21/-22 soft keys, -5 select, -1..-4 arrows) through the phone's event queue, as its window does. */
    public static void key(int... codes) throws Exception {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(code);
            display.keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Fails unless the phone's event thread still handles what is queued (an exception there ends it, and the phone freezes). */
    public static void eventsHandled() throws Exception {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(UiController.midletInstance).callSerially(handled::countDown);
        if (!handled.await(5, TimeUnit.SECONDS)) {
            fail("the phone's event thread has ended; the screen shows:\n" + text());
        }
    }

    /** Everything the current screen shows as text, one item a line, the soft keys as [left|right]. */
    public static String text() throws Exception {
        Screen screen = screen();
        StringBuilder b = new StringBuilder();
        if (screen instanceof DisplayableHolder) {
            Displayable d = ((DisplayableHolder) screen).displayable;
            b.append(d.getTitle()).append('\n');
            if (d instanceof TextBox) {
                b.append(((TextBox) d).getString()).append('\n');
            }
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                b.append(item.getLabel()).append(' ');
                if (item instanceof TextField) {
                    b.append(((TextField) item).getString());
                } else if (item instanceof StringItem) {
                    b.append(((StringItem) item).getText());
                } else if (item instanceof ChoiceGroup) {
                    for (int c = 0; c < ((ChoiceGroup) item).size(); c++) {
                        b.append(((ChoiceGroup) item).getString(c)).append(' ');
                    }
                }
                b.append('\n');
            }
        } else if (screen instanceof MenuScreen) {
            MenuScreen menu = (MenuScreen) screen;
            for (Widget w = menu.firstItem; w != null; w = w == menu.lastItem ? null : w.nextItem) {
                append(b, w);
                b.append('\n');
            }
            b.append('[').append(label(menu, "leftCommand")).append('|').append(label(menu, "rightCommand")).append("]\n");
        }
        return b.toString();
    }

    private static void append(StringBuilder b, Widget w) {
        if (w instanceof LinkTextItem) {
            b.append(((LinkTextItem) w).text);
        } else if (w instanceof FormItem) {
            FormItem f = (FormItem) w;
            Object[] parts = { f.title, f.text, f.firstCaptionLine, f.secondCaptionLine, f.fittedText };
            for (Object part : parts) {
                if (part != null && part.toString().length() > 0) {
                    b.append(part).append(' ');
                }
            }
            for (Object[] list : new Object[][] { f.texts, f.listItems, f.tabLabels, f.subItems }) {
                for (int i = 0; list != null && i < list.length; i++) {
                    b.append(list[i]).append(' ');
                }
            }
        }
    }

    private static String label(MenuScreen menu, String field) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        Command c = (Command) f.get(menu);
        return c == null ? "" : c.getLabel();
    }

    /** Waits up to 20 s for the screen to show the text, and to stay shown (the program may still switch screens). */
    public static String waitFor(String expected) throws Exception {
        String shown = "";
        Screen matched = null;
        for (int i = 0; i < 100; i++) {
            Screen screen = screen();
            shown = text();
            if (!shown.replaceAll("\\s+", " ").contains(expected.replaceAll("\\s+", " "))) {
                matched = null;
            } else if (matched == screen) {
                return shown;
            } else {
                matched = screen;
            }
            Thread.sleep(200);
        }
        fail("screen never showed \"" + expected + "\"; it shows:\n" + shown);
        return null;
    }

    /** Waits up to 20 s for the condition. */
    public static void until(String what, java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(200);
        }
        fail("no " + what + " after 20 s; the screen shows:\n" + text());
    }

    /** Moves the focus down to the first item that shows the text (up again from the end). */
    public static void focus(String label) throws Exception {
        int key = DOWN;
        Widget last = null;
        for (int i = 0; i < 200; i++) {
            Widget focused = ((MenuScreen) screen()).focusedItem;
            StringBuilder b = new StringBuilder();
            if (focused != null) {
                append(b, focused);
            }
            if (b.toString().contains(label)) {
                return;
            }
            if (focused == last && i > 0) {
                key = key == DOWN && i < 100 ? UP : DOWN;
            }
            last = focused;
            key(key);
        }
        fail("no item \"" + label + "\" to focus on:\n" + text());
    }

    /** Focuses the item that shows the text and presses select. */
    public static void choose(String label) throws Exception {
        focus(label);
        key(FIRE);
    }

    /** Runs the command of the current screen: a soft key, else through the "More" popup; on a native screen its command. */
    public static void command(String label) throws Exception {
        if (screen() instanceof DisplayableHolder) {
            fire(((DisplayableHolder) screen()).displayable, label, 0);
            return;
        }
        for (int i = 0; i < 20; i++) {
            MenuScreen menu = (MenuScreen) screen();
            String left = label(menu, "leftCommand");
            String right = label(menu, "rightCommand");
            if (label.equals(left) || label.equals(right)) {
                key(label.equals(left) ? LEFT : RIGHT);
                return;
            }
            String more = MenuScreen.moreCommand.getLabel();
            if (more.equals(left) || more.equals(right)) {
                key(more.equals(left) ? LEFT : RIGHT);
                waitFor(more + " " + more);
                choose(label);
                return;
            }
            Thread.sleep(200);
        }
        fail("no command \"" + label + "\" on:\n" + text());
    }

    /** Types into the focused text field: a digit key opens the native text box, OK writes it back. */
    public static void type(String value) throws Exception {
        key('1');
        for (int i = 0; i < 50 && !(screen() instanceof DisplayableHolder); i++) {
            Thread.sleep(100);
        }
        TextBox box = (TextBox) ((DisplayableHolder) screen()).displayable;
        box.setString(value);
        fire(box, null, Command.OK);
    }

    /** Types into the text field with this label of the native form shown. */
    public static void fill(String label, String value) throws Exception {
        Form form = (Form) ((DisplayableHolder) screen()).displayable;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(String.valueOf(form.get(i).getLabel()).trim())) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        fail("no field \"" + label + "\" on:\n" + text());
    }

    /** Gives a native screen's command (by label, or by type: OK, CANCEL...) to its listener. */
    private static void fire(Displayable d, String label, int type) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (label == null ? ((Command) c).getCommandType() == type : label.equals(((Command) c).getLabel())) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + (label == null ? "of type " + type : "\"" + label + "\"") + " on:\n" + text());
    }

    /** Quits as the emulator does when its window closes (destroyApp). */
    public static void quit() {
        ((MobileClient) UiController.midletInstance).destroyApp(true);
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Types the user name and password into the login form shown and signs in. */
    public static void signIn(String user, String password) throws Exception {
        waitFor("User name:");
        type(user);
        key(DOWN);
        type(password);
        command("Sign in");
    }

    /** Adds an Example Mail account as the login form does (keepIndex), accepting the terms when asked; waits for its folders. */
    public static AccountView signUp(int index, String user, String password) throws Exception {
        UiController ui = UiController.controller;
        ui.awaitReady();
        boolean accepted = (MailController.getIntSetting((short) 5) & 1 << 2) != 0;
        ui.setAccountDetails(index, null, null, user, "@example.com", password, null, true, null, 2, false, true);
        if (!accepted) {
            waitFor(LocaleStrings.getString(LocaleStrings.webOptionText));
            command(LocaleStrings.getString(LocaleStrings.continueText));
        }
        until("folder list", () -> ui.dataManager.accountView != null && ui.dataManager.accountView.accountIndex == index
                && ui.dataManager.accountView.folders.indexOf("Trash") >= 0);
        return ui.dataManager.accountView;
    }
}
