package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The settings and account store, the provider table and the theme (static), and, by
 * constructor, the data manager (UiController), the home screen (null, UiController), the
 * new-mail push listener (UiController, FolderList) and a phone contact (name, e-mail, null).
 */
public final class MailController implements ResultListener, OverlayListener, CommandHandler {

    // The store: one record store, record 1 settings, 2 account rows, 3 quick texts.
    private static final String storeName = "MailStore";
    private static final int settingsRecord = 1;
    private static final int accountsRecord = 2;
    private static final int itemsRecord = 3;
    // 24 bytes for ResourceUtil's triple DES of the stored passwords (account field 6)
    private static final String passwordKey = "local-store-password-key";

    private static RecordStore recordStore;
    private static int[] intSettings = new int[16];
    private static String[] stringSettings = new String[16];
    private static Vector accounts = new Vector();
    private static Vector storedItems = new Vector();
    private static int currentAccount;
    private static boolean settingsDirty;
    private static boolean accountsDirty;
    private static int tagCounter;
    private static Vector listeners = new Vector();
    private static int currentTheme = -2;

    /** String setting 13, the recently typed characters. */
    public static String recentChars = "";
    /** True while the home screen shows the provider list of a new user. */
    public static boolean welcomeMode;
    public static final String midletVersion = UiController.midletInstance == null ? ""
            : ResourceUtil.getPropertyOrDefault("MIDlet-Version", "");
    /** First of the six frames of the spinner's step icons. */
    public static final int stepsIcon = 0x110D60;

    // The provider table, one row per provider type the code branches on:
    // 0 -, 1 key, 2 theme id, 3 push default, 4 domain suffix, 5 flagged (signature box),
    // 6 logs in with the mobile token, 7 password may be stored, 8 save box off, 9 web-mail address
    // ("" without), 10 user field size, 11 password field size, 12 asks the web option, 13 password
    // shown, 14 subject length, 15 name, 16 "Name <address>", 17 -, 18 -, 19 delete opens the list
    private static final String[][] providers = new String[19][];
    private static final int[] providerOrder = { 2, 3, 4, 7, 8, 9, 10, 18, 1, 0 };
    static {
        providers[0] = new String[] { "", "example.com", "0", "off", "", "0", "0", "1", "0", "", "64", "32", "1", "0", "100", "Other e-mail", "1", "", "", "0" };
        providers[1] = new String[] { "", "phone.example", "1", "all", "@phone.example", "0", "1", "0", "0", "http://mail.phone.example", "32", "32", "0", "0", "100", "Phone Mail", "0", "", "", "0" };
        providers[2] = new String[] { "", "example.com", "2", "off", "@example.com", "1", "0", "1", "0", "http://mail.example.com", "64", "32", "0", "0", "100", "Example Mail", "1", "", "", "0" };
        providers[3] = new String[] { "", "example.net", "2", "off", "@example.net", "1", "0", "1", "0", "http://mail.example.net", "64", "32", "0", "0", "100", "Example Net", "1", "", "", "0" };
        providers[4] = new String[] { "", "example.org", "0", "off", "", "0", "0", "1", "0", "http://mail.example.org", "64", "32", "0", "0", "100", "Example Org", "1", "", "", "0" };
        providers[7] = new String[] { "", "one.example", "0", "off", "@one.example", "0", "0", "1", "0", "http://mail.one.example", "64", "32", "0", "0", "100", "Example Group", "1", "", "", "0" };
        providers[8] = new String[] { "", "a.example", "1", "off", "@a.example", "0", "0", "1", "0", "http://mail.a.example", "64", "32", "0", "0", "100", "Example A", "1", "", "", "0" };
        providers[9] = new String[] { "", "b.example", "1", "off", "@b.example", "0", "0", "1", "0", "http://mail.b.example", "64", "32", "0", "0", "100", "Example B", "1", "", "", "0" };
        providers[10] = new String[] { "", "c.example", "1", "off", "@c.example", "0", "0", "1", "0", "http://mail.c.example", "64", "32", "0", "0", "100", "Example C", "1", "", "", "0" };
        providers[18] = new String[] { "", "recent.example", "0", "off", "@recent.example", "0", "0", "1", "0", "http://mail.recent.example", "64", "32", "0", "0", "100", "Recent Mail", "1", "", "", "0" };
    }

    // domain pickers of EditScreen: mode 1, 4, 8, 9, 10, 7
    public static final String[] phoneDomains = { "@phone.example", "@mobile.example" };
    public static final String[] orgDomains = { "@example.org", "@mail.example.org" };
    public static final String[] domainsGroupA = { "@a.example", "@mail.a.example" };
    public static final String[] domainsGroupB = { "@b.example", "@mail.b.example" };
    public static final String[] domainsGroupC = { "@c.example", "@mail.c.example" };
    public static final String[] domainsGroupD = { "@one.example", "@two.example", "@three.example" };

    // Theme: icon files under /email/icons/ (default table) and /email/icons/<theme>/.
    private static final String[] themeNames = { "default", "green", "orange" };
    private static final String[] themeIcons = { null, null, "list", "progress", "mailprompt" };
    private static final String[] defaultIcons = { null, "about", "notice", null, "header", "newmail",
            "page", "provider", null, "key", "tab", null, "check", "steps", "field", "button", null, null,
            null, "logo" };
    private static final int providerIcon = 0x110700;
    private static final int newMailIcon = 0x110500;
    // dark (title bar, focus), light text on it, and selection fill of the three themes
    private static final int[][] themeColors = {
        { 0x1F4E8C, 0xFFFFFF, 0xC8DCF5 },
        { 0x2E7D32, 0xFFFFFF, 0xCDEBCF },
        { 0xB35400, 0xFFFFFF, 0xFBE0C6 } };

    private UiController controller;
    /** The data manager's open account. */
    public AccountView accountView;
    private String[] pendingRow;
    private int pendingIndex;
    private String changeKey;
    // the home screen
    private MenuScreen homeScreen;
    private Vector homeRows;
    private int[] homeValues;
    private boolean showProviders;
    private boolean loaded;
    private Command newAccountCommand;
    private Command detailsCommand;
    private Command aboutCommand;
    private Command exitCommand;
    // the push listener
    private FolderList listenerStore;
    private ImapServerMessage listenerTask;
    private int searchPos;
    // a contact
    public String displayName;
    public String address;

    // =================================================================== the store

    /**
     * Opens the record store and reads settings, accounts and quick texts. Failures come out as
     * unchecked exceptions: start() then wipes every store and calls again.
     */
    public static final void openStores() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    recordStore.addRecord(new byte[0], 0, 0);
                }
                settingsDirty = true;
                accountsDirty = true;
                persistIfDirty();
                writeItems();
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(settingsRecord)));
            currentAccount = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                intSettings[i] = in.readInt();
                stringSettings[i] = in.readUTF();
            }
            in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(accountsRecord)));
            accounts = new Vector();
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                String[] row = new String[in.readInt()];
                for (int f = 0; f < row.length; f++) {
                    if (in.readBoolean()) {
                        row[f] = in.readUTF();
                    }
                }
                accounts.addElement(row);
            }
            in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(itemsRecord)));
            storedItems = new Vector();
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                storedItems.addElement(in.readUTF());
            }
            recentChars = getSetting((short) 13);
        } catch (Exception e) {
            recordStore = null;
            throw new RuntimeException(e.toString());
        }
    }

    private static void writeRecord(int id, ByteArrayOutputStream bytes) {
        if (recordStore != null) {
            try {
                byte[] data = bytes.toByteArray();
                recordStore.setRecord(id, data, 0, data.length);
            } catch (Exception e) {}
        }
    }

    /** The defaults in memory, before openStores reads what was stored. */
    public static final void loadDefaults() {
        for (int i = 0; i < intSettings.length; i++) {
            intSettings[i] = 0;
            stringSettings[i] = "";
        }
        intSettings[3] = 1;   // two-line rows
        intSettings[8] = 1;   // ask before sending / downloading
        recentChars = "";
        currentAccount = 0;
    }

    public static final synchronized void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentAccount);
            out.writeInt(intSettings.length);
            for (int i = 0; i < intSettings.length; i++) {
                out.writeInt(intSettings[i]);
                out.writeUTF(stringSettings[i] == null ? "" : stringSettings[i]);
            }
            writeRecord(settingsRecord, bytes);
            settingsDirty = false;
        } catch (IOException e) {}
    }

    public static final synchronized void persistIfDirty() {
        if (settingsDirty) {
            saveSettings();
        }
        if (accountsDirty) {
            persistAccount(currentAccount);
        }
    }

    public static final int getIntSetting(short key) {
        return intSettings[key];
    }

    public static final void setIntSetting(short key, int value) {
        if (intSettings[key] != value) {
            intSettings[key] = value;
            settingsDirty = true;
        }
    }

    public static final String getSetting(short key) {
        return stringSettings[key] == null ? "" : stringSettings[key];
    }

    public static final void setSetting(short key, String value) {
        stringSettings[key] = value;
        settingsDirty = true;
    }

    /** Rows are stored together, so any index writes them all. */
    public static final synchronized void persistAccount(int index) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(accounts.size());
            for (int i = 0; i < accounts.size(); i++) {
                String[] row = (String[]) accounts.elementAt(i);
                out.writeInt(row.length);
                for (int f = 0; f < row.length; f++) {
                    out.writeBoolean(row[f] != null);
                    if (row[f] != null) {
                        out.writeUTF(row[f]);
                    }
                }
            }
            writeRecord(accountsRecord, bytes);
            accountsDirty = false;
        } catch (IOException e) {}
    }

    private static void writeItems() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(storedItems.size());
            for (int i = 0; i < storedItems.size(); i++) {
                out.writeUTF((String) storedItems.elementAt(i));
            }
            writeRecord(itemsRecord, bytes);
        } catch (IOException e) {}
    }

    /** The stored 28-field row, or null for an index with no account. */
    public static final String[] getAccountConfig(int index) {
        if (index < 0 || index >= accounts.size()) {
            return null;
        }
        return (String[]) accounts.elementAt(index);
    }

    /** Never null: "" for a missing account or field. The password (6) comes decrypted. */
    public static final String getAccountField(int index, int field) {
        String[] row = getAccountConfig(index);
        if (row == null) {
            return "";
        }
        if (field == 6) {
            return getDecryptedField(row);
        }
        return row[field] == null ? "" : row[field];
    }

    /** An index with no account is ignored. The password (6) is given in plain text. */
    public static final void setAccountField(int index, int field, String value, boolean saveNow) {
        String[] row = getAccountConfig(index);
        if (row != null) {
            if (field == 6) {
                setEncryptedField(row, value);
            } else {
                row[field] = value;
            }
            accountsDirty = true;
            if (saveNow) {
                persistAccount(index);
            }
        }
    }

    public static final int getCurrentAccountIndex() {
        return currentAccount;
    }

    public static final void setCurrentAccountIndex(int index) {
        if (currentAccount != index) {
            currentAccount = index;
            settingsDirty = true;
        }
    }

    /** The account last made current, else the first one, -1 when none is stored. */
    public static final int getDefaultAccountIndex() {
        if (accounts.size() == 0) {
            return -1;
        }
        return currentAccount < accounts.size() ? currentAccount : 0;
    }

    public static final int findAccountIndex(short field, String value) {
        for (int i = 0; i < accounts.size(); i++) {
            if (getAccountField(i, field).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static final int findAccountByAddress(String address) {
        return findAccountIndex((short) 9, address);
    }

    /** True when another account has the same user name and domain. */
    public static final boolean accountExists(String userName, int providerType, int exceptIndex, String domain) {
        String identity = new StringBuffer().append(userName).append(domain == null ? "" : domain).toString();
        for (int i = 0; i < accounts.size(); i++) {
            if (i != exceptIndex && identity.equalsIgnoreCase(getAccountField(i, 5) + getAccountField(i, 17))) {
                return true;
            }
        }
        return false;
    }

    /** True when another account already has this display name. */
    public static final boolean isDuplicateAccount(String displayName, int providerType, int recordId) {
        for (int i = 0; i < accounts.size(); i++) {
            if (i != recordId && getAccountField(i, 4).equalsIgnoreCase(displayName.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Activated (field 18) and the token not yet expired (field 16). */
    public static final boolean isSessionValid(int index) {
        if (!"1".equals(getAccountField(index, 18))) {
            return false;
        }
        try {
            return Long.parseLong(getAccountField(index, 16)) > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    /** True while the account has no own address from the server (field 20). */
    public static final boolean isOwnAddressEmpty(int index) {
        return ResourceUtil.isEmpty(getAccountField(index, 20));
    }

    /** The account's text setting (field 26). */
    public static final String getSignatureText(int index) {
        return getAccountField(index, 26);
    }

    public static final String getDecryptedField(String[] row) {
        if (row == null || ResourceUtil.isEmpty(row[6])) {
            return "";
        }
        try {
            return ResourceUtil.decryptFromHex(passwordKey, row[6]);
        } catch (Exception e) {
            return "";
        }
    }

    public static final void setEncryptedField(String[] row, String password) {
        row[6] = ResourceUtil.isEmpty(password) ? "" : ResourceUtil.encryptToHex(passwordKey, password);
    }

    /** The per-account text setting: its type (0 or 1, field 21) and text (field 26). */
    public static final int getSignatureType(int index) {
        return parseIntOrDefault(getAccountField(index, 21), 0);
    }

    public static final String getSignatureValue(int index) {
        return getAccountField(index, 26);
    }

    public static final void setSignature(int index, int type, String value) {
        setAccountField(index, 21, Integer.toString(type), false);
        setAccountField(index, 26, value, true);
    }

    /** The first notification slot (1 to 99, field 13) no account holds. */
    public static final int nextFreeSlot() {
        for (int slot = 1; slot < 100; slot++) {
            if (findAccountIndex((short) 13, Integer.toString(slot)) == -1) {
                return slot;
            }
        }
        return 0;
    }

    /** The next IMAP command tag. */
    public static final synchronized String nextTempId() {
        return "a" + (++tagCounter);
    }

    public static final String[] getStoredItems() {
        String[] items = new String[storedItems.size()];
        storedItems.copyInto(items);
        return items;
    }

    /** An index past the end adds the text. */
    public static final void setStoredItem(int index, String text) {
        if (index >= 0 && index < storedItems.size()) {
            storedItems.setElementAt(text, index);
        } else {
            storedItems.addElement(text);
        }
        writeItems();
    }

    public static final void removeStoredItem(int index) {
        if (index >= 0 && index < storedItems.size()) {
            storedItems.removeElementAt(index);
            writeItems();
        }
    }

    public static final String[] getProviderRow(int type) {
        if (type < 0 || type >= providers.length) {
            return null;
        }
        return providers[type];
    }

    /** "0" for a provider type that has no row. */
    public static final String getProviderField(int type, short field) {
        String[] row = getProviderRow(type);
        return row == null ? "0" : row[field];
    }

    /** The provider type of the current account, -1 when there is none. */
    public static final short getSelectedProvider() {
        String[] row = getAccountConfig(currentAccount);
        return row == null ? (short) -1 : (short) parseIntOrDefault(row[0], -1);
    }

    /** "all" or "off", the push mode a new account of this type starts with. */
    public static final String getDefaultPushMode(int type) {
        return getProviderField(type, (short) 3);
    }

    /** The "@domain" suffix of the provider, "" where the user types it. */
    public static final String getProviderDomain(int type) {
        String[] row = getProviderRow(type);
        return row == null ? "" : row[4];
    }

    public static final String getProviderTitle(short type, boolean unused) {
        String[] row = getProviderRow(type);
        return row == null ? "" : row[15];
    }

    public static final boolean isProviderFlagged(int type) {
        return "1".equals(getProviderField(type, (short) 5));
    }

    /** True when the provider logs in with the mobile token rather than user and password. */
    public static final boolean usesMobileToken(short type) {
        return "1".equals(getProviderField(type, (short) 6));
    }

    /** True when the provider asks the web option and, with checkAccepted, it was not accepted yet. */
    public static final boolean isOptionEnabled(int type, boolean checkAccepted) {
        return "1".equals(getProviderField(type, (short) 12))
                && (!checkAccepted || (getIntSetting((short) 5) & 1 << type) == 0);
    }

    /**
     * The provider banner of the login and compose forms: the width given, in the provider's light
     * theme colour, its icon in the middle (the compose form draws the new-mail count on it).
     */
    public static final Image makeProviderImage(short type, int width) {
        Image icon = ResourceUtil.getIcon(providerIcon);
        if (icon == null || width <= 0) {
            return icon;
        }
        int theme = parseIntOrDefault(getProviderField(type, (short) 2), 0);
        Image banner = Image.createImage(width, icon.getHeight());
        Graphics g = banner.getGraphics();
        g.setColor(themeColors[theme < 0 || theme >= themeColors.length ? 0 : theme][2]);
        g.fillRect(0, 0, width, icon.getHeight());
        g.drawImage(icon, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        return Image.createImage(banner);
    }

    public static final Image providerIcon(String[] row, int width) {
        return row == null ? null : makeProviderImage((short) parseIntOrDefault(row[0], -1), width);
    }

    public static final int getNewMailIcon(int type) {
        return newMailIcon;
    }

    /** The subject length of the account (field 25, from provider field 14). */
    public static final int getSubjectLength(String[] row) {
        return row == null ? 100 : parseIntOrDefault(row[25], 100);
    }

    /**
     * The first of the four server entries; the app property gateway-host replaces its host
     * (the port stays).
     */
    public static final String getServerUrl(String[] entries) {
        String entry = entries[0];
        String host = UiController.midletInstance == null ? null
                : UiController.midletInstance.getAppProperty("gateway-host");
        if (!ResourceUtil.isEmpty(host)) {
            int start = entry.indexOf("://") + 3;
            int end = entry.indexOf(':', start);
            if (end == -1) {
                end = entry.indexOf('/', start);
            }
            if (end == -1) {
                end = entry.length();
            }
            entry = new StringBuffer().append(entry.substring(0, start)).append(host.trim())
                    .append(entry.substring(end)).toString();
        }
        return entry;
    }

    public static final int getAccountCount() {
        return accounts.size();
    }

    /** Mailbox records keep the reply and recipient lists. */
    public static final boolean isExtendedFormat() {
        return true;
    }

    /** A stored unread flag stays unread (state 0) rather than pending (2). */
    public static final boolean usesPendingState() {
        return false;
    }

    /**
     * Sets the colours MenuScreen draws with and the icon theme; -1 and unknown ids take theme 0.
     * The first call (force) registers the icon tables.
     */
    public static final void applyTheme(int themeId, boolean force) {
        if (themeId < 0 || themeId >= themeNames.length) {
            themeId = 0;
        }
        if (force && currentTheme == -2) {
            ResourceUtil.registerTheme("email", 1, themeNames[0]);
            ResourceUtil.registerIconNames("email", true, themeIcons);
            ResourceUtil.registerIconNames("email", false, defaultIcons);
        }
        if (themeId == currentTheme && !force) {
            return;
        }
        currentTheme = themeId;
        ResourceUtil.setThemeName(themeNames[themeId], 1);
        int[] c = themeColors[themeId];
        // dark on a light pane; input fields are dark with light text, as uneditable field text
        // takes the pane colour; the "error" colour dims read rows of the message list; header
        // titles and the new-mail count (drawn over any screen's top) are dark on light
        MenuScreen.setColors(0x000000, 0xF2F2F2, 0x808080, 0xFFFFFF, 0x000000,
                c[0], c[0], c[1], 0xA0A0A0, c[2], 0x000000, 0xC0C0C0,
                0xA0A0A0, 0x000000, c[0], 0x000000, 0, 0,
                c[1], c[0], 0xD0D0D0, 0x808080, 0x505050, 0xFFFFFF,
                0x000000, 0, 0x707070, 0x000000, 0x000000, 0x000000,
                0xFFFFFF, 0, 0x0000C0, 0xFFFFFF, c[0], 0,
                0, 0xFFFF80);
        MenuScreen.setSelectedColors(0x000000, c[2]);
        SpinnerItem.setColors(c[2], c[0]);
        // no background image behind the screens
        MenuScreen.setDefaultImage(-1);
    }

    /** Stops the new-mail vibration. */
    public static final void clearNotification(int duration) {
        if (UiController.midletInstance != null) {
            Display.getDisplay(UiController.midletInstance).vibrate(duration);
        }
    }

    /** Never null: an empty array for a null vector. */
    public static final String[] vectorToArray(Vector vector) {
        if (vector == null) {
            return new String[0];
        }
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /** Null for null. */
    public static final Vector toVector(String[] array) {
        if (array == null) {
            return null;
        }
        Vector vector = new Vector(array.length);
        for (int i = 0; i < array.length; i++) {
            vector.addElement(array[i]);
        }
        return vector;
    }

    public static final int parseIntOrDefault(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** "Name <address>, address, ..." for the pairs at matching positions; "" when none. */
    public static final String joinAddresses(Vector names, Vector addresses) {
        StringBuffer buffer = new StringBuffer();
        if (names != null && addresses != null) {
            int count = Math.min(names.size(), addresses.size());
            for (int i = 0; i < count; i++) {
                String name = (String) names.elementAt(i);
                String address = (String) addresses.elementAt(i);
                if (ResourceUtil.isEmpty(name) && ResourceUtil.isEmpty(address)) {
                    continue;
                }
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                if (ResourceUtil.isEmpty(name)) {
                    buffer.append(address);
                } else if (ResourceUtil.isEmpty(address)) {
                    buffer.append(name);
                } else {
                    buffer.append(name).append(" <").append(address).append('>');
                }
            }
        }
        return buffer.toString();
    }

    /** A notification "id,count[,id,count...]" as int[2] pairs; a malformed pair ends the list. */
    public static final Vector parseCsvList(String text) {
        Vector pairs = new Vector();
        String[] parts = ResourceUtil.split(text, ',', false);
        if (parts != null) {
            for (int i = 0; i + 1 < parts.length; i += 2) {
                try {
                    pairs.addElement(new int[] { Integer.parseInt(parts[i].trim()), Integer.parseInt(parts[i + 1].trim()) });
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        return pairs;
    }

    /** The stored text of a message: its snippet, or its body where no snippet is kept. */
    public static final String getSnippet(MessageFolder folder, int index, boolean remote) {
        String text = null;
        if (index >= 0) {
            text = remote ? folder.snippets[index] : folder.bodies[index];
            if (ResourceUtil.isEmpty(text)) {
                text = remote ? folder.bodies[index] : folder.snippets[index];
            }
        }
        return text == null ? "" : text;
    }

    /** Tells every home screen that the stored counts changed. */
    public static final void notifyListeners(String event) {
        Vector copy = new Vector();
        for (int i = 0; i < listeners.size(); i++) {
            copy.addElement(listeners.elementAt(i));
        }
        for (int i = 0; i < copy.size(); i++) {
            ((OverlayListener) copy.elementAt(i)).onOverlayEvent(event);
        }
    }

    public static final void removeListener(OverlayListener listener) {
        listeners.removeElement(listener);
    }

    public static final boolean isLoaderDone(MailController loader) {
        return loader != null && loader.loaded;
    }

    // =================================================================== a contact

    public MailController(String displayName, String address, Object unused) {
        this.displayName = displayName;
        this.address = address;
    }

    // =================================================================== the home screen

    /**
     * Lists the stored accounts with their unread counts, or the providers for a new user. It is
     * shown at once and listens for count changes.
     */
    public MailController(Object unused, UiController controller) {
        this.controller = controller;
        reload();
    }

    /** The next reload shows the account list again. */
    public final void refresh() {
        showProviders = false;
    }

    public final void reload() {
        loaded = false;
        if (!listeners.contains(this)) {
            listeners.addElement(this);
        }
        // screens copy some colours when they are built
        applyTheme(-1, false);
        welcomeMode = accounts.size() == 0;
        boolean providerList = welcomeMode || showProviders;
        MenuScreen screen = new MenuScreen(this);
        screen.setFitItems(false);
        String heading = LocaleStrings.getString(providerList ? LocaleStrings.PROVIDERS_LABEL : LocaleStrings.ACCOUNTS_LABEL);
        screen.addItem(FormItem.newTextChunk(screen, heading, false, false));
        homeRows = new Vector();
        homeValues = new int[providerList ? providerOrder.length : accounts.size()];
        for (int i = 0; i < homeValues.length; i++) {
            String label;
            if (providerList) {
                homeValues[i] = providerOrder[i];
                label = getProviderTitle((short) providerOrder[i], false);
            } else {
                homeValues[i] = i;
                label = getAccountField(i, 4);
                if (ResourceUtil.isEmpty(label)) {
                    label = getAccountField(i, 9);
                }
                int unread = parseIntOrDefault(getAccountField(i, 11), 0);
                if (unread > 0) {
                    label = new StringBuffer().append(label).append(" (").append(unread).append(")").toString();
                }
            }
            FormItem row = FormItem.createChoiceGroup(screen, new String[] { label }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
            homeRows.addElement(row);
            screen.addItem(row);
            if (!providerList && i == currentAccount) {
                screen.focusItem(row);
            }
        }
        screen.addCommand(MenuScreen.selectCommand);
        if (!providerList) {
            newAccountCommand = screen.newScreenCommand(LocaleStrings.getString(LocaleStrings.NEW_ACCOUNT_COMMAND));
            screen.addCommand(newAccountCommand);
            // the prefilled form of the account (UiController.openItem with a stored account)
            detailsCommand = screen.newScreenCommand(LocaleStrings.getString(133));
            screen.addCommand(detailsCommand);
        } else if (!welcomeMode) {
            screen.setCustomCommand(MenuScreen.backCommand);
        }
        aboutCommand = screen.newScreenCommand(LocaleStrings.getString(LocaleStrings.ABOUT_COMMAND));
        exitCommand = screen.newScreenCommand(LocaleStrings.getString(LocaleStrings.EXIT_COMMAND));
        screen.addCommand(aboutCommand);
        screen.addCommand(exitCommand);
        homeScreen = screen;
        UiController.setScreen(screen);
        loaded = true;
    }

    /** Counts changed: the list is rebuilt while it is on screen. */
    public final void onOverlayEvent(String event) {
        if (loaded && UiController.getCurrentScreen() == homeScreen) {
            reload();
        }
    }

    public final void handleCommand(Command command, Widget widget, MenuScreen screen) {
        // the data manager's terms-of-use prompt
        if (command != null && (command == acceptCommand || command == declineCommand)) {
            answerTerms(command == acceptCommand);
            return;
        }
        if (command == exitCommand) {
            controller.shutdown();
            return;
        }
        if (command == aboutCommand) {
            controller.handleEvent(new Object[] { new Short((short) 4115) });
            return;
        }
        if (command == newAccountCommand || command == MenuScreen.backCommand) {
            showProviders = command == newAccountCommand;
            reload();
            return;
        }
        int row = homeRows.indexOf(widget);
        if (command != null && command == detailsCommand && row != -1) {
            setCurrentAccountIndex(homeValues[row]);
            controller.awaitReady();
            controller.openItem(parseIntOrDefault(getAccountField(homeValues[row], 0), 0), null);
            return;
        }
        if (command != MenuScreen.selectCommand || row == -1) {
            return;
        }
        // openItem and openStoredItem use the data manager, which the init thread creates
        controller.awaitReady();
        if (welcomeMode || showProviders) {
            int type = homeValues[row];
            // a free index, so that openItem opens the form of a new account
            setCurrentAccountIndex(accounts.size());
            if (isOptionEnabled(type, true)) {
                controller.showWebOptionPrompt(type, false);
            } else {
                controller.openItem(type, null);
            }
            return;
        }
        setCurrentAccountIndex(homeValues[row]);
        applyTheme(parseIntOrDefault(getAccountField(homeValues[row], 3), 0), false);
        controller.openStoredItem(true, true, false);
    }

    public final Command[] getCommands(Widget widget, MenuScreen screen) {
        return new Command[0];
    }

    public final void onItemShown(Widget widget, MenuScreen screen) {}

    public final boolean isActive() {
        return false;
    }

    // =================================================================== the push listener

    public MailController(UiController controller, FolderList store) {
        this.controller = controller;
        this.listenerStore = store;
    }

    /**
     * Code 2 listens for new-mail notifications on the message port: the code-12 task reads them
     * on its own thread and hands each text to UiController.handleNotification.
     */
    public final void runTask(int code, String unused, String unused2, int port) {
        if (code == 2 && listenerTask == null) {
            try {
                listenerTask = new ImapServerMessage(this, 12);
                listenerTask.connection = (MessageConnection) Connector.open("sms://:" + port);
                listenerTask.thread = new Thread(listenerTask);
                // one message is read before the task waits
                searchPos = 1;
                listenerTask.startThread();
            } catch (Exception e) {
                listenerTask = null;
            }
        }
    }

    public final void stopTask(int code, String unused, String unused2, int port) {
        ImapServerMessage task = listenerTask;
        if (code == 2 && task != null) {
            listenerTask = null;
            listenerStore = null;
            task.finish();
            try {
                task.connection.close();
            } catch (Exception e) {}
        }
    }

    /** The store while the listener runs, null once it stopped. */
    public static final FolderList getAccountStore(MailController owner) {
        return owner.listenerStore;
    }

    public static final int getSearchPos(MailController owner) {
        return owner.searchPos;
    }

    public static final void decrementSearchPos(MailController owner) {
        owner.searchPos--;
    }

    /**
     * Blocks until a message arrives; the next one is then awaited as well. A closed connection
     * ends the task.
     */
    public final void readIncomingMessage(ImapServerMessage task) {
        try {
            Message message = task.connection.receive();
            if (message instanceof TextMessage) {
                controller.handleNotification(((TextMessage) message).getPayloadText(), null);
            }
            searchPos++;
        } catch (Exception e) {
            listenerStore = null;
        }
    }

    // =================================================================== the data manager

    private static final int pageSize = 10;
    private static final int bodyPage = 1248;
    // request ops of the data manager (AccountView.sendCommand uses 1, 2, 13 and 15)
    private static final Integer opList = new Integer(20);
    private static final Integer opHeaders = new Integer(21);
    private static final Integer opStructure = new Integer(22);
    private static final Integer opBody = new Integer(23);
    private static final Integer opAttachment = new Integer(24);
    private static final Integer opSeen = new Integer(25);
    private static final Integer opAppend = new Integer(26);
    private static final Integer opAppendData = new Integer(27);
    private static final Integer opUrlAuth = new Integer(28);
    private static final Integer opSend = new Integer(29);
    private static final Integer opUnregister = new Integer(30);
    private static final Integer opNotify = new Integer(31);

    /** The session's row was added by this session and is not stored yet. */
    private boolean newAccount;
    /** From startAccountSession until the folder list has come. */
    private boolean starting;
    /** The job's result is shown when it comes; hideProgress clears it. */
    private boolean showResult;
    private boolean pushMode;
    /** The account whose notifications refreshFolders changes; true when it is not the one open. */
    private int notifyIndex;
    private boolean notifyHome;
    private String pendingSlot;
    private ImapServerMessage termsReply;
    private Command acceptCommand;
    private Command declineCommand;
    // the page of message headers being loaded
    private ImapTransaction pageSession;
    private MessageFolder page;
    private int pageAnchor;
    private boolean pageOlder;
    private int pageFirst;
    private int pageLast;
    private int pageExists;
    // the message, attachment or read mark being fetched or set
    private MessageFolder bodyFolder;
    private String bodyUid;
    private int bodyOffset;
    private String partId;
    private short seenState;
    private boolean markRead;
    /** uid -> {section, encoding, charset, size} of the text part; uid;section -> encoding. */
    private Hashtable bodyParts = new Hashtable();
    // the message being sent, and the drafts ({key, to, cc, bcc, subject, body, mode, info, date})
    private ImapClientMsg appendMessage;
    private String messageText;
    private String sentPath;
    private Vector recipients;
    private Vector drafts = new Vector();
    /** A reply or forward waiting for the text of its original (fetchOriginal). */
    private Object[] quoteWait;
    private static final String draftStore = "MailDrafts";

    public MailController(UiController controller) {
        this.controller = controller;
        FolderList.errorHandler = controller;
    }

    /** true stores the pending row now; false starts an edit with no row pending. */
    public final void markDirty(boolean commit) {
        if (commit && pendingRow != null) {
            commitPendingRow();
            accountsDirty = true;
        } else if (!commit) {
            pendingRow = null;
        }
    }

    public final void setPendingRow(String[] row, int index) {
        pendingRow = row;
        pendingIndex = index;
    }

    private int commitPendingRow() {
        int index = Math.max(0, Math.min(pendingIndex, accounts.size()));
        if (pendingSlot != null) {
            pendingRow[13] = pendingSlot;
            pendingSlot = null;
        }
        accounts.insertElementAt(pendingRow, index);
        pendingRow = null;
        newAccount = true;
        return index;
    }

    /**
     * Opens the account's session: a pending row is added first; provisioning (EmailAccountAdd,
     * after an EmailAccountDelete of a previous user) runs unless the stored session is still
     * valid; then LOGIN and LIST, and the inbox is shown. Notifications follow field 19.
     */
    public final void startAccountSession(int index, String password, String notice, boolean reconnect,
            boolean pushAll, String previousUser) {
        showResult = true;
        controller.showNotice(notice, -1, false);
        newAccount = false;
        if (pendingRow != null) {
            index = commitPendingRow();
        }
        String[] row = getAccountConfig(index);
        if (row == null) {
            return;
        }
        setCurrentAccountIndex(index);
        if (row[10] == null) {
            // the account key, which the new-mail prompt compares with the open account's
            row[10] = Long.toString(System.currentTimeMillis());
        }
        endSession();
        starting = true;
        drafts = new Vector();
        accountView = MailSyncAccount.createAccount(row[10], (short) parseIntOrDefault(row[0], 0), valueOf(row[13]),
                row[5], row[9], password, row[4], row[9], row[2], row[17], row[4], parseIntOrDefault(row[14], 0), this,
                controller, this, pushAll, valueOf(row[15]), new FolderList());
        accountView.accountIndex = index;
        ImapTransaction session = new ImapTransaction(accountView, controller);
        if (!ResourceUtil.isEmpty(previousUser) && !ResourceUtil.isEmpty(row[13])) {
            session.addRequest(opUnregister, ImapClientMsg.createEmailDelete(session, accountView.getAccountState()));
        }
        if (reconnect || !isSessionValid(index)) {
            provision(session, row);
        } else {
            login();
        }
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    private void provision(ImapTransaction session, String[] row) {
        session.setArgument(ImapTransaction.NOTIFY_ARG, "all".equals(row[19]) ? ResourceUtil.TRUE : ResourceUtil.FALSE);
        session.setArgument(ImapTransaction.STORE_ARG, "1".equals(row[7]) ? ResourceUtil.TRUE : ResourceUtil.FALSE);
        // terms accepted in the web-option prompt go out with the first request
        if ((getIntSetting((short) 5) & 1 << parseIntOrDefault(row[0], 0)) != 0) {
            session.setArgument(ImapClientMsg.markerKey, ResourceUtil.TRUE);
        }
        session.addRequest(ImapTransaction.ACCOUNT_ADD, null);
        session.dispatch();
    }

    private void login() {
        ImapTransaction session = new ImapTransaction(accountView, controller);
        session.addRequest(opList, ImapClientMsg.createList(session, accountView.getAccountState()));
        session.dispatch();
    }

    /** LOGOUT of an open session; the account view is dropped. */
    private void endSession() {
        logout(false);
        accountView = null;
    }

    /** LOGOUT of an open session; waiting, the reply is awaited (3 s at most). The drafts are written first. */
    private void logout(boolean wait) {
        writeDrafts();
        if (accountView != null && accountView.connectionState == 3) {
            // held from the dispatch on, so that the reply's notifyAll comes after the wait
            synchronized (this) {
                ImapTransaction session = new ImapTransaction(accountView, controller);
                session.insertCurrent(ImapTransaction.LOGOUT);
                session.dispatch();
                try {
                    if (wait) {
                        wait(3000);
                    }
                } catch (InterruptedException e) {}
            }
        }
    }

    /** A new account is taken out again; a stored one is no longer activated. */
    private void failSession(String text) {
        starting = false;
        int index = accountView == null ? -1 : accountView.accountIndex;
        if (newAccount && index >= 0 && index < accounts.size()) {
            accounts.removeElementAt(index);
        } else {
            setAccountField(index, 18, "0", true);
        }
        newAccount = false;
        accountView = null;
        if (text == null) {
            controller.handleEvent(UiController.eventRefresh());
        } else {
            showAlert(text, false);
        }
    }

    /** Sign-out: LOGOUT, then home. */
    public final void resetCurrentAccount() {
        endSession();
        controller.handleEvent(UiController.eventRefresh());
    }

    /** The session is closed (LOGOUT; a later request logs in again); on quit the account view is dropped too. */
    public final void refreshAll(boolean close, boolean quit) {
        // on quit LOGOUT is awaited, as the program ends right after
        logout(quit);
        if (quit) {
            accountView = null;
        }
    }

    /** Turns the account's new-mail notification on or off at the gateway (field 19). */
    public final void refreshFolders(boolean pushAll) {
        pushMode = pushAll;
        showResult = true;
        notifyIndex = getCurrentAccountIndex();
        AccountView account = accountView;
        // the current account (the home list's, the edit form's) when it is not the one open
        notifyHome = account == null || account.accountIndex != notifyIndex;
        if (notifyHome) {
            String[] row = getAccountConfig(notifyIndex);
            account = MailSyncAccount.createAccount(row[10], (short) parseIntOrDefault(row[0], 0), valueOf(row[13]),
                    row[5], row[9], getDecryptedField(row), row[4], row[9], row[2], row[17], row[4],
                    parseIntOrDefault(row[14], 0), this, controller, this, pushAll, valueOf(row[15]), new FolderList());
            account.accountIndex = notifyIndex;
        }
        ImapTransaction session = new ImapTransaction(account, controller);
        session.addRequest(opNotify, ImapClientMsg.createEmailEdit(session, account.getAccountState(),
                pushAll ? ResourceUtil.TRUE : ResourceUtil.FALSE,
                "1".equals(getAccountField(notifyIndex, 7)) ? ResourceUtil.TRUE : ResourceUtil.FALSE));
        session.dispatch();
    }

    /**
     * With a previous user, ends that registration (EmailAccountDelete of the slot). Without,
     * an account the phone does not have yet is set up: the login form opens and the new row
     * takes the slot.
     */
    public final void queueSend(String key, String server, String phone, int type, boolean unused,
            boolean unused2, String previousUser, String slot) {
        if (ResourceUtil.isEmpty(previousUser)) {
            pendingSlot = slot;
            setCurrentAccountIndex(accounts.size());
            controller.openItem(type < 0 ? 0 : type, null);
            return;
        }
        controller.showNotice(LocaleStrings.getString(LocaleStrings.connectingText), -1, false);
        AccountView account = MailSyncAccount.createAccount(key, (short) type, slot, previousUser, "", "", "", "",
                server, "", "", 0, this, controller, this, false, "", new FolderList());
        ImapTransaction session = new ImapTransaction(account, controller);
        session.addRequest(opUnregister, ImapClientMsg.createEmailDelete(session, account.getAccountState()));
        session.dispatch();
    }

    /** The activation code was added to the password: provisioning again. */
    public final void beginActivation(String notice, int type) {
        if (accountView != null) {
            showResult = true;
            controller.showNotice(notice, -1, false);
            provision(new ImapTransaction(accountView, controller), getAccountConfig(accountView.accountIndex));
        }
    }

    public final void showAlert(String text, boolean home) {
        controller.showPending(OptionsScreen.buildNoticeScreen(1114674, text, controller,
                home ? UiController.eventRefresh() : null));
    }

    /** The job running keeps running, but its result no longer changes the screen. */
    public final void hideProgress() {
        showResult = false;
    }

    /** The gauge follows the request; a failure (code 2000 and up) is told instead. */
    public final short resolveState(int state, ImapServerMessage source, Object item) {
        if (state >= 2000) {
            quoteWait = null;
            String text = LocaleStrings.getString(state == 200201 ? 87 : 60);
            if (starting) {
                failSession(text);
            } else if (showResult) {
                showResult = false;
                showAlert(text, false);
            }
            return 100;
        }
        return (short) Math.min(state, 100);
    }

    public final void onResult(int code, String message, ImapServerMessage response, Object context, FolderList request) {
    }

    /** Provisioning replies (kind 5). */
    public final void onRequestComplete(int code, String text, ImapServerMessage reply, Integer op) {
        ImapTransaction session = reply.descriptor.session;
        if (reply.done || op == opUnregister) {
            if (session.next()) {
                return;
            }
            if (op == ImapTransaction.ACCOUNT_ADD) {
                newAccount = false;
                persistAccount(accountView.accountIndex);
                login();
            } else if (op == opNotify) {
                setAccountField(notifyIndex, 19, pushMode ? "all" : "off", true);
                if (notifyHome) {
                    controller.handleEvent(UiController.eventRefresh());
                } else {
                    showFolder();
                }
            } else if (op == opUnregister) {
                // queueSend's, the previous user's registration: home again, told when it failed
                String description = between(reply.response, "<Description>", "</Description>");
                if (reply.done) {
                    controller.handleEvent(UiController.eventRefresh());
                } else {
                    showAlert(ResourceUtil.isEmpty(description) ? LocaleStrings.getString(60) : description, true);
                }
            }
        } else if (op == ImapTransaction.ACCOUNT_ADD && reply.code == 8011) {
            // the terms of use: asked, and sent again with AcceptTOU
            termsReply = reply;
            acceptCommand = new Command(LocaleStrings.getString(LocaleStrings.continueText), Command.OK, 1);
            declineCommand = new Command(LocaleStrings.getString(LocaleStrings.cancelText), Command.CANCEL, 1);
            controller.showPending(OptionsScreen.buildTwoButtonScreen(LocaleStrings.getString(LocaleStrings.webOptionText),
                    acceptCommand, declineCommand, this, 1114673, true, true, true));
        } else {
            String description = between(reply.response, "<Description>", "</Description>");
            if (ResourceUtil.isEmpty(description)) {
                description = LocaleStrings.getString(60);
            }
            if (op == ImapTransaction.ACCOUNT_ADD && reply.code == 8020) {
                // the gateway asks for an activation code: account flag bit 2, and openStoredItem shows the code screen
                starting = false;
                newAccount = false;
                int index = accountView.accountIndex;
                setAccountField(index, 14, Integer.toString(parseIntOrDefault(getAccountField(index, 14), 0) | 2), true);
                controller.openStoredItem(true, true, false);
            } else if (op == ImapTransaction.ACCOUNT_ADD) {
                failSession(description);
            } else {
                showAlert(description, op == opNotify && notifyHome);
            }
        }
    }

    private void answerTerms(boolean accepted) {
        if (!accepted) {
            failSession(null);
            return;
        }
        setIntSetting((short) 5, getIntSetting((short) 5) | 1 << accountView.providerType);
        persistIfDirty();
        controller.showNotice(LocaleStrings.getString(207), -1, false);
        termsReply.descriptor.session.setArgument(ImapClientMsg.markerKey, ResourceUtil.TRUE);
        termsReply.descriptor.session.dispatch();
    }

    /** IMAP replies (kind 6): each good step is read, then the next one goes out. */
    public final void onRequestResult(int code, String text, ImapServerMessage reply, Integer op) {
        ImapTransaction session = reply.descriptor.session;
        String response = reply.response;
        // a page request replaced by a later one is no longer read
        boolean pageStep = session == pageSession;
        if (op == ImapTransaction.LOGIN && reply.hasStatus()) {
            // LOGIN refused
            String status = response.trim();
            status = status.substring(status.lastIndexOf('\n') + 1);
            int space = status.indexOf(' ', status.indexOf(' ') + 1);
            failSession(space == -1 ? LocaleStrings.getString(60) : status.substring(space + 1));
            return;
        }
        try {
            if (op == ImapTransaction.OPEN_MAILBOX && pageStep) {
                queuePageFetch(session, response);
            } else if (op == opList) {
                readFolders(response);
            } else if (op == opHeaders && pageStep) {
                readPage(response);
            } else if (op == opStructure) {
                readStructure(session, response);
            } else if (op == opBody) {
                readBody(response);
            } else if (op == opAttachment) {
                ResourceUtil.attachmentData = decodeBytes(literal(response), (String) bodyParts.get(bodyUid + ";" + partId));
            } else if (op == opAppend) {
                session.addRequest(opAppendData, ImapClientMsg.createRaw(session, accountView.getAccountState(),
                        appendMessage.getClientId(), messageText));
            } else if (op == opAppendData) {
                String uid = between(response, "[APPENDUID ", "]");
                if (uid != null) {
                    session.addRequest(opUrlAuth, ImapClientMsg.createUrlAuth(session, accountView.getAccountState(),
                            sentPath, uid.substring(uid.indexOf(' ') + 1).trim(), ""));
                }
            } else if (op == opUrlAuth) {
                // without a URL the message goes out with BDAT
                submit(response.indexOf("* GENURLAUTH") == -1 ? null
                        : between(response.substring(response.indexOf("* GENURLAUTH")), "\"", "\""));
                return;
            }
        } catch (Exception e) {
            resolveState(2003, reply, op);
            return;
        }
        if (session.next()) {
            return;
        }
        // the last step of the request was answered
        if (op == ImapTransaction.LOGOUT) {
            synchronized (this) {
                notifyAll();
            }
        } else if (op == opList) {
            starting = false;
            // a sign-in by the login event (compose-to) goes on to that event's next event
            Object[] last = controller.lastRequestedEvent;
            if (showResult && last != null && ((Short) last[0]).shortValue() == 4103 && last[5] != null) {
                controller.handleEvent((Object[]) last[5]);
            } else {
                showFolder();
            }
        } else if ((op == opHeaders || op == ImapTransaction.OPEN_MAILBOX) && pageStep) {
            page.setSelected(pageOlder || pageAnchor < 0 ? pageFirst <= 1 : pageLast >= pageExists);
            page.markLoaded();
            showFolder();
        } else if (op == opBody && quoteWait != null) {
            // the original of a reply or forward was read: it goes out now
            Object[] message = quoteWait;
            quoteWait = null;
            if (message[5] == ResourceUtil.TRUE) {
                saveAccountRecord((String[]) message[0], (String[]) message[1], (String[]) message[2], (String) message[3],
                        (String) message[4], null, bodyUid, null, null, null, null);
            } else {
                sendWithAttachments((String[]) message[0], (String[]) message[1], (String[]) message[2], (String) message[3],
                        (String) message[4], null, bodyUid, null);
            }
        } else if (op == opBody || op == opSeen) {
            if (op == opSeen) {
                int index = bodyFolder.indexOf(bodyUid);
                if (index >= 0) {
                    bodyFolder.shortValues[index] = seenState;
                }
            }
            if (showResult) {
                controller.handleEvent(op == opSeen && !markRead ? UiController.eventShowFolder(null, false)
                        : UiController.eventAction((short) 0, UiController.buildOpenEvent(null)));
            }
        } else if (op == opAttachment) {
            if (showResult) {
                controller.handleEvent(UiController.eventDownload((short) 0,
                        UiController.eventAction((short) 0, UiController.buildOpenEvent(null)), partId));
            }
        } else if (op == opAppendData) {
            // no UID for an URL: the message goes out with BDAT
            submit(null);
        } else if (op.intValue() == 1 || op.intValue() == 2) {
            // deleted or moved: the folder is read again
            accountView.mailbox.head.close(false, true);
            showFolder();
        }
    }

    /** SMTP replies (kind 7). */
    public final void onProgress(int code, String text, ImapServerMessage reply, Integer op) {
        if (!reply.hasExpectedCode()) {
            resolveState(2003, reply, op);
            return;
        }
        if (!reply.descriptor.session.next()) {
            removeDraft(changeKey);
            refillDrafts();
            writeDrafts();
            changeKey = null;
            showFolder();
        }
    }

    private void showFolder() {
        if (showResult) {
            controller.handleEvent(UiController.eventShowFolder(null, false));
        }
    }

    private static String between(String text, String open, String close) {
        int start = text == null ? -1 : text.indexOf(open);
        if (start == -1) {
            return null;
        }
        start += open.length();
        int end = text.indexOf(close, start);
        return end == -1 ? null : text.substring(start, end);
    }

    /** A SELECT of the mailbox comes first, as the session may have another one selected. */
    private ImapTransaction folderSession(Mailbox mailbox) {
        ImapTransaction session = new ImapTransaction(accountView, controller);
        session.insertCurrent(ImapTransaction.OPEN_MAILBOX);
        session.setArgument(ImapTransaction.MAILBOX_ARG, mailbox.folderPath);
        return session;
    }

    /** The account's folders from LIST, INBOX first; Drafts is kept on the phone. */
    private void readFolders(String response) {
        Vector lines = ImapServerMessage.splitLines(response);
        Vector names = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.startsWith("* LIST") && line.toLowerCase().indexOf("\\noselect") == -1) {
                String name = line.endsWith("\"") ? line.substring(line.lastIndexOf('"', line.length() - 2) + 1, line.length() - 1)
                        : line.substring(line.lastIndexOf(' ') + 1);
                if ("INBOX".equalsIgnoreCase(name)) {
                    names.insertElementAt(name, 0);
                } else {
                    names.addElement(name);
                }
            }
        }
        FolderList folders = accountView.folders;
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            Mailbox mailbox;
            if ("Drafts".equalsIgnoreCase(name)) {
                mailbox = new ServerConfig(name, name, pageSize, false);
                mailbox.folderPath = name;
                accountView.draftMailbox = mailbox;
                drafts = readDrafts();
            } else {
                mailbox = new ServerConfig(name, name, name, (short) 0, "Sent".equalsIgnoreCase(name) ? (short) 3 : (short) 0,
                        true, false, false, false, 0, 0, pageSize);
            }
            folders.put(name, mailbox);
        }
        folders.moveBy(-folders.getSelectedIndex());
        accountView.mailbox = folders.getMailbox();
        // the message list's "Folders" view chooses among them
        accountView.viewList = folders;
        refillDrafts();
    }

    /**
     * Loads the mailbox's head page: the newest messages for an empty uid, else those just older
     * (or newer) than uid.
     */
    public final void loadPage(boolean older, int unused, Mailbox mailbox, String path, String uid,
            String name, String notice) {
        showResult = true;
        controller.showNotice(notice, -1, false);
        accountView.mailbox = mailbox;
        page = mailbox.head;
        pageOlder = older;
        pageAnchor = -1;
        if (!ResourceUtil.isEmpty(uid)) {
            for (MessageFolder folder = mailbox.head; folder != null && pageAnchor < 0; folder = folder.next) {
                pageAnchor = folder.indexOf(uid) < 0 ? -1 : folder.offsets[folder.indexOf(uid)];
            }
            for (MessageFolder folder = mailbox.head; folder != null && pageAnchor < 0; folder = folder.previous) {
                pageAnchor = folder.indexOf(uid) < 0 ? -1 : folder.offsets[folder.indexOf(uid)];
            }
        }
        pageSession = folderSession(mailbox);
        pageSession.dispatch();
    }

    /** SELECT told the message count: the FETCH of the page's range is queued. */
    private void queuePageFetch(ImapTransaction session, String response) {
        Vector lines = ImapServerMessage.splitLines(response);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("* ") && line.endsWith(" EXISTS")) {
                pageExists = Integer.parseInt(line.substring(2, line.length() - 7).trim());
            }
        }
        if (pageAnchor < 0) {
            pageLast = pageExists;
            pageFirst = pageLast - pageSize + 1;
        } else if (pageOlder) {
            pageLast = pageAnchor - 1;
            pageFirst = pageLast - pageSize + 1;
        } else {
            pageFirst = pageAnchor + 1;
            pageLast = Math.min(pageExists, pageFirst + pageSize - 1);
        }
        pageFirst = Math.max(1, pageFirst);
        page.reset();
        page.addressList = new String[0];
        if (pageFirst <= pageLast) {
            session.addRequest(opHeaders, ImapClientMsg.createFetchRange(session, accountView.getAccountState(),
                    new Integer(pageFirst), new Integer(pageLast)));
        }
    }

    /** The header FETCH fills the page's columns, the newest message first. */
    private void readPage(String response) {
        Vector items = ImapServerMessage.splitFetchResponses(response);
        for (int i = 0; i < items.size() && i < page.capacity; i++) {
            String item = (String) items.elementAt(i);
            String uid = ImapServerMessage.extractUidSection(item);
            page.addKey(i, uid);
            page.uids[i] = uid;
            page.names[i] = "";
            page.offsets[i] = Integer.parseInt(item.substring(2, item.indexOf(" FETCH")).trim());
            String flags = between(item, "FLAGS (", ")");
            page.shortValues[i] = (short) (flags != null && flags.toLowerCase().indexOf("\\seen") != -1 ? 1 : 0);
            Hashtable found = ImapServerMessage.parseHeaders(ImapServerMessage.splitLines(item));
            Hashtable headers = new Hashtable();
            for (Enumeration keys = found.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                headers.put(key.toLowerCase(), decodeText((String) found.get(key)));
            }
            String from = valueOf((String) headers.get("from"));
            // ids: the list's detail line, the subject
            page.senderAddresses[i] = ImapServerMessage.extractEmailAddress(from);
            page.replyAddresses[i] = page.senderAddresses[i];
            String sender = ImapServerMessage.extractDisplayName(from);
            page.senders[i] = ResourceUtil.isEmpty(sender) ? page.senderAddresses[i] : sender;
            page.subjects[i] = valueOf((String) headers.get("subject"));
            page.ids[i] = page.subjects[i];
            page.labels[i] = dateLabel(valueOf((String) headers.get("date")));
            String to = valueOf((String) headers.get("to"));
            String cc = valueOf((String) headers.get("cc"));
            page.toNames[i] = ImapServerMessage.parseAddressList("names", to);
            page.toLists[i] = ImapServerMessage.parseAddressList("adds", to);
            page.ccNames[i] = ImapServerMessage.parseAddressList("names", cc);
            page.ccLists[i] = ImapServerMessage.parseAddressList("adds", cc);
            String attached = valueOf((String) headers.get("x-has-attach")).toLowerCase();
            page.attachmentFlags[i] = attached.startsWith("y") || attached.startsWith("t") || attached.equals("1");
            page.count = i + 1;
        }
        // the address picker's tab of this folder: its senders, each once
        page.addressList = vectorToArray(ResourceUtil.toUniqueVector(page.senderAddresses));
    }

    /** Encoded words are decoded; adjacent ones join without the space between them. */
    private static String decodeText(String value) {
        String[] words = ResourceUtil.split(value.replace('\t', ' ').trim(), ' ', false);
        StringBuffer text = new StringBuffer();
        boolean lastEncoded = false;
        for (int i = 0; words != null && i < words.length; i++) {
            if (words[i].length() > 0) {
                boolean encoded = words[i].startsWith("=?") && words[i].endsWith("?=");
                if (text.length() > 0 && !(encoded && lastEncoded)) {
                    text.append(' ');
                }
                try {
                    text.append(encoded ? ImapServerMessage.decodeWords(words[i]) : words[i]);
                } catch (Exception e) {
                    text.append(words[i]);
                }
                lastEncoded = encoded;
            }
        }
        return text.toString();
    }

    /** "Tue, 17 Dec 2024 12:46:00 +0000" shows as "17 Dec 12:46". */
    private static String dateLabel(String date) {
        try {
            String[] parts = ResourceUtil.split(date.substring(date.indexOf(',') + 1).trim(), ' ', false);
            return parts[0] + " " + parts[1] + " " + parts[3].substring(0, 5);
        } catch (Exception e) {
            return date;
        }
    }

    /** Delete of the messages in the folder shown (UID STORE +\deleted, EXPUNGE); it is read again after. */
    public final void deleteMessages(Mailbox mailbox, String[] uids, String path, String[] names, MessageFolder folder) {
        showResult = true;
        accountView.mailbox = mailbox;
        accountView.sendCommand(1, uids);
    }

    /**
     * Fetches a page (length bytes from offset) of the message's text; the first time
     * BODYSTRUCTURE comes first, to find the text part and the attachments. False: the entry
     * comes later, and the message is shown again then.
     */
    public final boolean fetchBodyPage(int offset, int length, Mailbox mailbox, String path, String uid,
            String name, String part, String charset, boolean first, MessageFolder folder) {
        showResult = true;
        bodyFolder = folder;
        bodyUid = uid;
        bodyOffset = offset;
        String[] text = (String[]) bodyParts.get(uid);
        ImapTransaction session = folderSession(mailbox);
        if (first || text == null) {
            session.addRequest(opStructure, ImapClientMsg.createFetchStructure(session, accountView.getAccountState(), uid));
        } else {
            session.addRequest(opBody, ImapClientMsg.createFetchPart(session, accountView.getAccountState(), uid, text[0],
                    new Integer(offset), new Integer(length)));
        }
        session.dispatch();
        return false;
    }

    private void readStructure(ImapTransaction session, String response) {
        Vector parts = new Vector();
        collectParts(ImapServerMessage.extractBodyStructure(response), "", parts);
        String[] text = null;
        for (int i = 0; i < parts.size() && (text == null || !"text/plain".equals(text[1])); i++) {
            String[] part = (String[]) parts.elementAt(i);
            if (part[1].startsWith("text/") && ResourceUtil.isEmpty(part[2]) && (text == null || "text/plain".equals(part[1]))) {
                text = part;
            }
        }
        Vector names = new Vector();
        Vector types = new Vector();
        Vector ids = new Vector();
        Vector sizes = new Vector();
        for (int i = 0; i < parts.size(); i++) {
            String[] part = (String[]) parts.elementAt(i);
            bodyParts.put(bodyUid + ";" + part[0], part[4]);
            if (part != text && (!ResourceUtil.isEmpty(part[2]) || !part[1].startsWith("text/"))) {
                names.addElement(part[2].startsWith("\"") ? part[2].substring(1, part[2].length() - 1) : part[2]);
                types.addElement(part[1]);
                ids.addElement(part[0]);
                sizes.addElement(part[5]);
            }
        }
        if (text == null) {
            text = new String[] { "1", "text/plain", "", "", "7bit", "0" };
        }
        int index = bodyFolder.indexOf(bodyUid);
        bodyFolder.tagLists[index] = names;
        bodyFolder.attachmentLists[index] = types;
        bodyFolder.noteLists[index] = ids;
        bodyFolder.extraLists[index] = sizes;
        bodyParts.put(bodyUid, new String[] { text[0], text[4], text[3], text[5] });
        session.addRequest(opBody, ImapClientMsg.createFetchPart(session, accountView.getAccountState(), bodyUid, text[0],
                new Integer(0), new Integer(bodyPage)));
    }

    /** Leaf parts as ImapServerMessage.parseBodyPart gives them, with their section numbers. */
    private static void collectParts(String structure, String prefix, Vector parts) {
        Vector groups = ImapServerMessage.splitParenthesized(structure);
        for (int i = 0; i < groups.size(); i++) {
            String group = ((String) groups.elementAt(i)).trim();
            if (group.startsWith("((")) {
                collectParts(group.substring(1, group.lastIndexOf(')')), prefix + (i + 1) + ".", parts);
            } else {
                String[] part = ImapServerMessage.parseBodyPart(i, group);
                part[0] = prefix + part[0];
                parts.addElement(part);
            }
        }
    }

    /** The page of text becomes the entry's page shown. */
    private void readBody(String response) {
        String[] part = (String[]) bodyParts.get(bodyUid);
        String text = decodeText(decodeBytes(literal(response), part[1]), part[2]);
        int index = bodyFolder.indexOf(bodyUid);
        MailRecord entry = bodyFolder.getEntry(bodyUid);
        if (entry == null) {
            int size = parseIntOrDefault(part[3], 0);
            entry = bodyFolder.addEntry(bodyUid, bodyFolder.offsets[index], size, bodyFolder.subjects[index],
                    bodyFolder.tagLists[index].size() > 0, size, part[0], false, false);
            entry.count = size;
            entry.total = Math.max(1, (size + bodyPage - 1) / bodyPage);
            entry.pageOffsets = new int[entry.total + 1];
            for (int i = 0; i <= entry.total; i++) {
                entry.pageOffsets[i] = i * bodyPage;
            }
            entry.index = 1;
            entry.text = text;
            bodyFolder.bodies[index] = text;
        }
        entry.offset = bodyOffset / bodyPage;
        entry.entries = new Vector();
        entry.entries.addElement(text);
        entry.loadState = 0;
    }

    /** The bytes of the literal in a FETCH reply. */
    private static byte[] literal(String response) {
        int open = response.indexOf('{');
        int size = Integer.parseInt(response.substring(open + 1, response.indexOf('}', open)));
        byte[] bytes = ResourceUtil.toBytes(response.substring(response.indexOf("}\r\n", open) + 3));
        return ResourceUtil.resize(bytes, Math.min(size, bytes.length));
    }

    /** Undoes the transfer encoding (base64, quoted-printable; others as they are). */
    private static byte[] decodeBytes(byte[] data, String encoding) {
        String name = encoding == null ? "" : encoding.toLowerCase();
        if (name.equals("base64")) {
            byte[] decoded = ImapServerMessage.decodeBase64(new String(data));
            return decoded == null ? new byte[0] : decoded;
        }
        if (name.equals("quoted-printable")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '=' && i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
                    // soft line break
                    i += i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n' ? 2 : 1;
                } else if (data[i] == '=' && i + 2 < data.length) {
                    try {
                        out.write(Integer.parseInt(new String(data, i + 1, 2), 16));
                        i += 2;
                    } catch (NumberFormatException e) {
                        out.write(data[i]);
                    }
                } else {
                    out.write(data[i]);
                }
            }
            return out.toByteArray();
        }
        return data;
    }

    private static String decodeText(byte[] data, String charset) {
        try {
            String text = ResourceUtil.fromBytesWithCharset(data, ResourceUtil.isEmpty(charset) ? "UTF-8" : charset.toUpperCase());
            if (text != null) {
                return text;
            }
        } catch (Exception e) {}
        return new String(data);
    }

    /** Sets (read) or clears the \seen flag; the message, or the folder, is shown again after. */
    public final void setSeen(Mailbox mailbox, String uid, short[] states, boolean read) {
        showResult = true;
        bodyFolder = mailbox.head;
        bodyUid = uid;
        markRead = read;
        seenState = read ? states[0] : 0;
        ImapTransaction session = folderSession(mailbox);
        session.addRequest(opSeen, ImapClientMsg.createStoreFlag(session, accountView.getAccountState(), uid,
                read ? ResourceUtil.TRUE : ResourceUtil.FALSE));
        session.dispatch();
    }

    /** The attachment's bytes go to ResourceUtil.attachmentData, then the download screen (4118). */
    public final void fetchAttachment(int offset, int size, String uid, Mailbox mailbox, String notice, boolean unused,
            MessageFolder folder, String attachmentId) {
        showResult = true;
        bodyUid = uid;
        partId = attachmentId;
        ImapTransaction session = folderSession(mailbox);
        session.addRequest(opAttachment, ImapClientMsg.createFetchPart(session, accountView.getAccountState(), uid,
                attachmentId, new Integer(offset), new Integer(size)));
        session.dispatch();
    }

    /** The draft to take out once the message it became is sent. */
    public final void markChanged(String key) {
        changeKey = key;
    }

    public final void sendSimpleMessage(String[] to, String subject, String body, String[] cc, String[] bcc) {
        sendMail(to, cc, bcc, subject, body);
    }

    /** A reply: the original text follows quoted. */
    public final void sendWithAttachments(String[] to, String[] cc, String[] bcc, String subject, String body,
            String folderName, String originalUid, String snippet) {
        if (fetchOriginal(originalUid, snippet, new Object[] { to, cc, bcc, subject, body, ResourceUtil.FALSE })) {
            return;
        }
        String original = originalText(originalUid, snippet);
        StringBuffer quoted = new StringBuffer(body);
        String[] lines = ResourceUtil.split(original, '\n', false);
        for (int i = 0; lines != null && i < lines.length; i++) {
            quoted.append(i == 0 ? "\n\n> " : "\n> ").append(lines[i]);
        }
        sendMail(to, cc, bcc, subject, quoted.toString());
    }

    /** A forward: the original text follows. */
    public final void saveAccountRecord(String[] to, String[] cc, String[] bcc, String subject, String body,
            String folderName, String originalUid, String[] unused, String[] unused2, String key, String snippet) {
        if (fetchOriginal(originalUid, snippet, new Object[] { to, cc, bcc, subject, body, ResourceUtil.TRUE })) {
            return;
        }
        String original = originalText(originalUid, snippet);
        sendMail(to, cc, bcc, subject, ResourceUtil.isEmpty(original) ? body : body + "\n\n" + original);
    }

    /**
     * True when the original (in the server folder shown) was never read: its text is fetched
     * first, and the reply or forward ({to, cc, bcc, subject, body, forward}) goes on then.
     */
    private boolean fetchOriginal(String uid, String snippet, Object[] message) {
        Mailbox mailbox = accountView.mailbox;
        int index = mailbox == null || uid == null ? -1 : mailbox.head.indexOf(uid);
        if (!ResourceUtil.isEmpty(snippet) || index < 0 || !mailbox.active || mailbox.head.bodies[index] != null) {
            return false;
        }
        quoteWait = message;
        fetchBodyPage(0, bodyPage, mailbox, mailbox.folderPath, uid, null, null, null, true, mailbox.head);
        return true;
    }

    /** The snippet kept with a draft, else the text read of the message in the folder shown. */
    private String originalText(String uid, String snippet) {
        if (!ResourceUtil.isEmpty(snippet)) {
            return snippet;
        }
        MessageFolder folder = accountView.mailbox == null ? null : accountView.mailbox.head;
        int index = folder == null || uid == null ? -1 : folder.indexOf(uid);
        return index < 0 ? "" : valueOf(folder.bodies[index]);
    }

    /** APPEND to Sent and GENURLAUTH of it, then SMTP with BURL (or BDAT without a URL). */
    private void sendMail(String[] to, String[] cc, String[] bcc, String subject, String body) {
        showResult = true;
        String[] row = getAccountConfig(accountView.accountIndex);
        to = to == null ? new String[0] : to;
        cc = cc == null ? new String[0] : cc;
        bcc = bcc == null ? new String[0] : bcc;
        StringBuffer text = new StringBuffer("From: ");
        if (ResourceUtil.isEmpty(row[4]) || row[4].equals(row[9])) {
            text.append(row[9]);
        } else {
            text.append(encodeWord(row[4])).append(" <").append(row[9]).append('>');
        }
        text.append("\r\nTo: ").append(ResourceUtil.join(to, ',', false));
        if (cc.length > 0) {
            text.append("\r\nCc: ").append(ResourceUtil.join(cc, ',', false));
        }
        text.append("\r\nSubject: ").append(encodeWord(subject)).append("\r\nDate: ").append(dateHeader());
        text.append("\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
        text.append(ResourceUtil.replace(ResourceUtil.replace(body, "\r\n", "\n"), "\n", "\r\n"));
        messageText = text.toString();
        recipients = new Vector();
        String[][] lists = { to, cc, bcc };
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].length; i++) {
                String address = lists[l][i].trim();
                address = address.indexOf('<') == -1 ? address : ImapServerMessage.extractEmailAddress(address);
                if (address.length() > 0) {
                    recipients.addElement(address);
                }
            }
        }
        int index = accountView.folders.indexOf("Sent");
        if (index == -1) {
            submit(null);
            return;
        }
        sentPath = accountView.folders.getMailbox(index).folderPath;
        ImapTransaction session = new ImapTransaction(accountView, controller);
        appendMessage = ImapClientMsg.createAppend(session, accountView.getAccountState(), sentPath,
                Integer.toString(ResourceUtil.toBytes(messageText).length));
        session.addRequest(opAppend, appendMessage);
        session.dispatch();
    }

    private static String encodeWord(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                return "=?UTF-8?B?" + ResourceUtil.replace(ImapServerMessage.encodeBase64(ResourceUtil.toBytes(text)), "\n", "")
                        + "?=";
            }
        }
        return text;
    }

    private static String dateHeader() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        now.setTime(new Date());
        String[] days = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
        String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
        int[] time = { now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND) };
        StringBuffer text = new StringBuffer().append(days[now.get(Calendar.DAY_OF_WEEK) - 1]).append(", ")
                .append(now.get(Calendar.DAY_OF_MONTH)).append(' ').append(months[now.get(Calendar.MONTH)]).append(' ')
                .append(now.get(Calendar.YEAR));
        for (int i = 0; i < 3; i++) {
            text.append(i == 0 ? ' ' : ':').append(time[i] < 10 ? "0" : "").append(time[i]);
        }
        return text.append(" +0000").toString();
    }

    /** The SMTP request: greeting, EHLO, AUTH LOGIN, MAIL FROM, RCPT TO each, BURL or BDAT, QUIT. */
    private void submit(String url) {
        ImapTransaction session = new ImapTransaction(accountView, controller);
        session.addRequest(opSend, ImapClientMsg.createIdle(session));
        session.addRequest(opSend, ImapClientMsg.createEhlo(session));
        session.addRequest(opSend, ImapClientMsg.createAuthLogin(session));
        session.addRequest(opSend, ImapClientMsg.createAuthInitial(session, accountView.userName));
        session.addRequest(opSend, ImapClientMsg.createAuthResponse(session,
                usesMobileToken(accountView.providerType) ? accountView.mobileToken : accountView.sessionKey));
        session.addRequest(opSend, ImapClientMsg.createMailFrom(session, accountView.getAccountState()));
        for (int i = 0; i < recipients.size(); i++) {
            session.addRequest(opSend, ImapClientMsg.createRcptTo(session, (String) recipients.elementAt(i)));
        }
        session.addRequest(opSend, url == null ? ImapClientMsg.createBdat(session, messageText, ResourceUtil.TRUE)
                : ImapClientMsg.createBurl(session, url, ResourceUtil.TRUE));
        session.addRequest(opSend, ImapClientMsg.createQuit(session));
        session.dispatch();
    }

    /**
     * Saves a draft in the account's Drafts (kept on the phone): uid names the draft edited, ""
     * a new one; info holds what ComposeScreen keeps of the original message.
     */
    public final void sendMessage(String uid, String[] to, String subject, String body, String[] cc, String[] bcc,
            int mode, String[] info, String[] originalTo, String[] originalCc, boolean silent) {
        showResult = true;
        if (accountView != null && accountView.draftMailbox != null) {
            String key = ResourceUtil.isEmpty(uid) ? Long.toString(System.currentTimeMillis()) : uid;
            removeDraft(key);
            drafts.addElement(new Object[] { key, to, cc, bcc, subject, body, new Integer(mode), info, dateHeader() });
            refillDrafts();
            writeDrafts();
        }
        showFolder();
    }

    /** Takes the draft out, and those the list deleted (AccountView.sendCommand(1) took their rows out). */
    private void removeDraft(String key) {
        MessageFolder folder = accountView == null || accountView.draftMailbox == null ? null : accountView.draftMailbox.head;
        for (int i = drafts.size() - 1; i >= 0; i--) {
            String draft = (String) ((Object[]) drafts.elementAt(i))[0];
            if (draft.equals(key) || folder != null && folder.indexOf(draft) == -1) {
                drafts.removeElementAt(i);
            }
        }
    }

    /** Writes the drafts into the Drafts mailbox's columns, as ComposeScreen reads them back. */
    private void refillDrafts() {
        if (accountView == null || accountView.draftMailbox == null) {
            return;
        }
        MessageFolder folder = accountView.draftMailbox.head;
        folder.reset();
        for (int i = 0; i < drafts.size() && i < folder.capacity; i++) {
            Object[] draft = (Object[]) drafts.elementAt(i);
            String key = (String) draft[0];
            String[] to = (String[]) draft[1];
            String[] info = (String[]) draft[7];
            String subject = valueOf((String) draft[4]);
            String body = valueOf((String) draft[5]);
            folder.addKey(i, key);
            folder.uids[i] = key;
            folder.toLists[i] = toVector(to);
            folder.ccLists[i] = toVector((String[]) draft[2]);
            folder.bccLists[i] = toVector((String[]) draft[3]);
            folder.senders[i] = ResourceUtil.join(to, ',', false);
            folder.subjects[i] = subject;
            folder.ids[i] = subject;
            folder.labels[i] = dateLabel((String) draft[8]);
            folder.shortValues[i] = 1;
            folder.composeTypes[i] = ((Integer) draft[6]).intValue() % 4;
            folder.bodies[i] = body;
            folder.originalIds[i] = info == null ? "" : info[0];
            folder.originalNames[i] = info == null ? "" : info[1];
            folder.folderNames[i] = info == null ? "" : info[2];
            folder.folderPaths[i] = info == null ? "" : info[3];
            folder.replyAddresses[i] = info == null ? "" : info[4];
            folder.snippets[i] = info == null ? "" : info[5];
            folder.sizeLabels[i] = info == null ? "0" : info[6];
            folder.tags[i] = info == null ? "0" : info[7];
            folder.count = i + 1;
            folder.addEntry(key, i, body.length(), subject, false, body.length(), "", true, false).text = body;
        }
        // kept on the phone: nothing to load
        folder.loaded = true;
    }

    /**
     * The drafts stay on the phone across sessions: one record per account (its key), each draft
     * a run of string lists (a single value as a list of one, null as -1).
     */
    private void writeDrafts() {
        if (accountView == null || accountView.draftMailbox == null) {
            return;
        }
        // those the list deleted are left out
        removeDraft(null);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(drafts.size());
            for (int i = 0; i < drafts.size(); i++) {
                Object[] draft = (Object[]) drafts.elementAt(i);
                for (int f = 0; f < draft.length; f++) {
                    String[] values = draft[f] == null || draft[f] instanceof String[] ? (String[]) draft[f]
                            : new String[] { draft[f].toString() };
                    out.writeInt(values == null ? -1 : values.length);
                    for (int v = 0; values != null && v < values.length; v++) {
                        out.writeUTF(valueOf(values[v]));
                    }
                }
            }
            new MailRecord(draftStore).writeBytes(accountView.key, bytes.toByteArray());
        } catch (IOException e) {}
    }

    /** The drafts writeDrafts kept for the account; none when there is no record. */
    private Vector readDrafts() {
        Vector list = new Vector();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(new MailRecord(draftStore).readBytes(accountView.key)));
            for (int count = in.readInt(); list.size() < count;) {
                Object[] draft = new Object[9];
                for (int f = 0; f < draft.length; f++) {
                    int size = in.readInt();
                    String[] values = size < 0 ? null : new String[size];
                    for (int v = 0; v < size; v++) {
                        values[v] = in.readUTF();
                    }
                    // to, cc, bcc and info are lists, the mode a number
                    draft[f] = values == null || f == 1 || f == 2 || f == 3 || f == 7 ? (Object) values
                            : f == 6 ? (Object) new Integer(Integer.parseInt(values[0])) : values[0];
                }
                list.addElement(draft);
            }
        } catch (Exception e) {}
        return list;
    }
}
