/*
 * Reads contacts that have a name from the device's PIM contact list into a static Vector of
 * MailController entries when run as a Runnable, and shows them on MenuScreen forms. populateForm
 * builds the list form, tagged listMode, and showEditForm builds the edit form, tagged editMode.
 * handleCommand sends back and add to UiController with returnArgs. A save on the edit form writes
 * a new PIM contact and caches it. Update and delete on the list find the PIM contact matching the
 * selected name and cached e-mail, rewrite or remove its e-mail, and mirror the change in the
 * cache. The command objects are compared by reference, so showContactList must create
 * updateCommand and deleteCommand before those branches can be reached.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactManager implements Runnable, CommandHandler {

    /**
     * Distinct Integer objects compared with == against MenuScreen.tag, so a screen's tag must be
     * one of these very instances, not merely an equal value.
     */
    private static final Integer editMode = new Integer(1);
    private static final Integer listMode = new Integer(2);

    private Command saveCommand;
    private MenuScreen alertScreen;

    /**
     * Set by a save when a field is empty or the PIM write throws PIMException; reset at the start
     * of each save.
     */
    private boolean invalidInput;

    private Command updateCommand;
    private Command deleteCommand;

    /**
     * Handed to UiController.controller.handleEvent on back and on the add command.
     */
    private Object[] returnArgs;

    /**
     * The text given to the last show call; an update writes it into the selected contact as the
     * new e-mail.
     */
    private String displayText;

    /**
     * Static and shared by every instance; run appends to it, and run swaps in a new empty Vector
     * on failure, so a reference obtained earlier through getContacts can go stale.
     */
    private static Vector contacts = new Vector();

    private Vector navHistory = new Vector();
    private MenuScreen currentForm = null;
    private short timeout = 2500;

    /**
     * Filled from the edit form's fields on save and cleared when showEditForm adds a new contact;
     * an edit that is not new pre-fills from these values.
     */
    private String contactName;
    private String contactEmail;
    private String contactTitle;

    /**
     * The static accessors take the instance explicitly instead of reading this.
     */
    public static final short getTimeout(ContactManager me) {
        return me.timeout;
    }

    public static final boolean isInvalidInput(ContactManager me) {
        return me.invalidInput;
    }

    public static final Object[] getReturnArgs(ContactManager me) {
        return me.returnArgs;
    }

    public static final String getDisplayText(ContactManager me) {
        return me.displayText;
    }

    public static final Vector getContacts() {
        return contacts;
    }

    public final synchronized boolean isActive() {
        return true;
    }

    /**
     * Builds the text of a list entry: ("Ann", "a@b") gives "Ann <a@b>", while an empty or null
     * value gives just the label, and a null label counts as "".
     */
    public static final String formatLabelValue(String label, String value) {
        if(label == null) {
            label = "";
        }
        if(value == null) {
            value = "";
        }
        if(value.length() > 0) {
            return (new StringBuffer()).append(label).append(" ").append("<").append(value).append(">").toString();
        } else {
            return label;
        }
    }

    /**
     * Returns the text between the first "<" and the first ">", so "Ann <a@b>" gives "a@b"; input
     * without both brackets comes back unchanged and null gives "".
     */
    public static final String extractBracketed(String bracketed) {
        if(bracketed != null) {
            int quote1 = bracketed.indexOf("<");
            int quote2 = bracketed.indexOf(">");
            String inner;
            if(quote1 != -1 && quote2 != -1) {
                inner = bracketed.substring(quote1 + "<".length(), quote2);
            } else {
                inner = bracketed;
            }
            return inner;
        } else {
            return "";
        }
    }

    /**
     * A list-mode screen gets updateCommand; any other screen gets a one-element array holding
     * null rather than an empty array.
     */
    public final Command[] getCommands(Widget widget, MenuScreen screen) {
        Command offered = null;
        if(screen.tag == listMode) {
            offered = updateCommand;
        }
        return new Command[]{offered};
    }

    public final void onItemShown(Widget widget, MenuScreen screen) {
    }

    /**
     * First value of field 103, or "" when the list does not support the field or the item holds
     * no value.
     */
    private static String getEmail(PIMItem item) {
        String email = "";

        if(supportsField(item, 103)) {
            if(item.countValues(103) != 0) {
                email = item.getString(103, 0);
            }
        }

        return email;
    }

    /**
     * Joins the parts of the first field-106 string array, skipping null parts and adding a space
     * only when the next part is non-null and non-empty. For {"Ann", null, "Lee"}, step 0 gives
     * "Ann", step 1 adds just a space because "Lee" follows, and step 2 gives "Ann Lee".
     */
    private static String getFullName(PIMItem item) {
        String name = "";

        if(supportsField(item, 106)) {
            if(item.countValues(106) != 0) {
                String[] nameComponents = item.getStringArray(106, 0);

                for(int i = 0; i < nameComponents.length; ++i) {
                    if(nameComponents[i] != null) {
                        name = (new StringBuffer()).append(name).append(nameComponents[i]).toString();
                    }

                    if(i < nameComponents.length - 1 && nameComponents[i + 1] != null && !"".equals(nameComponents[i + 1])) {
                        name = (new StringBuffer()).append(name).append(' ').toString();
                    }
                }
            }
        }

        return name;
    }

    /**
     * Exact, case-sensitive match of the argument against each cached entry's address.
     */
    public static final boolean hasEmail(String delimiter) {
        for(int i = 0; i < contacts.size(); ++i) {
            MailController contact = (MailController)contacts.elementAt(i);
            if(contact.address.equals(delimiter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Index of the first cached entry whose name and address both match, or -1.
     */
    public static final int indexOfEntry(String sourceText, String delimiter) {
        for(int i = 0; i < contacts.size(); ++i) {
        	MailController contact = (MailController)contacts.elementAt(i);
            if(contact.displayName.equals(sourceText) && contact.address.equals(delimiter)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Any exception, including one from a null item or from getSupportedFields, whose result is
     * discarded, is reported as unsupported.
     */
    public static final boolean supportsField(PIMItem item, int field) {
        try {
            item.getPIMList().getSupportedFields();
            if(!item.getPIMList().isSupportedField(field)) {
                return false;
            } else {
                return true;
            }
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Creates fresh update and delete Command objects on every call; because handleCommand
     * compares by reference, only the commands from the latest call are recognized.
     */
    public final void showContactList(String text, Object[] returnArgs) {
        this.returnArgs = returnArgs;
        this.navHistory.removeAllElements();
        this.displayText = text;
        this.updateCommand = new Command(LocaleStrings.getString(127), 1, 1);
        this.deleteCommand = new Command(LocaleStrings.getString(188), 1, 1);
        currentForm = new MenuScreen(this);
        populateForm(currentForm);
        UiController.controller.showScreen(currentForm, UiController.instance);
    }

    /**
     * Builds the edit form from a note item and two sized fields whose labels hold field numbers
     * as strings, so the save loop can route each field's text by parsing its label. When AddNew
     * is true, text pre-fills the e-mail and the stored contact strings are cleared.
     */
    public final void showEditForm(String text, Object[] returnArgs, boolean AddNew) {
        this.returnArgs = returnArgs;
        this.displayText = text;
        currentForm = new MenuScreen(this);
        currentForm.tag = editMode;
        currentForm.clearImage();
        currentForm.setFitItems(false);
        currentForm.tickInterval = 0;
        Widget note = FormItem.newTextChunk(currentForm, LocaleStrings.getString(111), false, true);
        // "-1" parses as a number that matches neither case in the save loop, so this item's text
        // is never stored.
        note.label = "-1";
        currentForm.addItem(note);
        this.saveCommand = new Command(LocaleStrings.getString(176), 1, 1);
        currentForm.addCommand(saveCommand);
        currentForm.setCustomCommand(MenuScreen.addCommand);
        String name, email;
        if(!AddNew) {
            name = contactName;
            email = contactEmail;
        } else {
            // a new contact starts with the given text as its e-mail
            email = text;
            contactTitle = "";
            contactEmail = "";
            contactName = "";
            name = "";
        }
        Widget text1 = FormItem.createSizedField(currentForm, "Name: ", name, 8388608, 50);
        // The label "106" makes the save loop store this field's text in contactName; the label
        // "103" below routes its field to contactEmail.
        text1.label = String.valueOf(106);
        currentForm.addItem(text1);
        Widget emailField = FormItem.createSizedField(currentForm, "Email: ", email, 8388610, 50);
        emailField.label = String.valueOf(103);
        currentForm.addItem(emailField);
        UiController.controller.showScreen(currentForm, UiController.instance);
    }

    /**
     * Adds a header and then one choice item per cached contact, showing "name <address>". Each
     * item's label is set to the display name, which update and delete later use to find the
     * contact. The listMode tag makes getCommands offer updateCommand.
     */
    private void populateForm(MenuScreen myMenuList) {
        myMenuList.setFitItems(false);
        myMenuList.addItem(FormItem.newTextChunk(myMenuList, LocaleStrings.getString(30), false, true));
        myMenuList.tag = listMode;

        for(int index = 0; index < contacts.size(); ++index) {
            MailController contact = (MailController)contacts.elementAt(index);
            String sourceText = contact.displayName;
            Widget SourceField = FormItem.createChoiceGroup(myMenuList, new String[]{formatLabelValue(sourceText, contact.address)}, new int[]{-1}, new int[]{0}, true, false, (short)4);
            SourceField.label = sourceText;
            myMenuList.addItem(SourceField);
        }

        myMenuList.setCustomCommand(MenuScreen.addCommand);
    }

    /**
     * Opens the contact list read-only once (the loop body runs a single time) and caches only
     * contacts with a non-empty name; their e-mail may be "". Entries are appended without
     * clearing, so a second run adds duplicates.
     */
    public final void run() {
        try {
            PIM pim = PIM.getInstance();
            Vector vecs = new Vector();

            try {
                pim.listPIMLists(PIM.CONTACT_LIST);
                for(int s = 0; s < 1; ++s) {
                    ContactList list = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                    if(list != null) {
                        try {
                            Enumeration items = list.items();

                            while(items.hasMoreElements()) {
                                Contact item = (Contact)items.nextElement();
                                String name = getFullName(item);
                                String email = getEmail(item);
                                if(name != null && name.length() > 0) {
                                    MailController contact = new MailController(name, email, null);
                                    contacts.addElement(contact);
                                }
                            }
                        } finally {
                            // The list is closed even when reading an item throws.
                            list.close();
                        }
                    }
                }
            } catch(Exception e) {
                // Any failure while reading drops everything cached so far, including entries from
                // earlier runs.
                contacts = new Vector();
            }
        } catch(Exception e) {

        }
    }

    public final void handleCommand(Command com, Widget widget, MenuScreen screen) {
        String command = "";
        int autoReturn;
        PIMItem item;
        if(com != MenuScreen.backCommand) {
            // Switches the alert's auto-close timeout off and returns to the current form, then
            // carries on through the checks below.
            if(com == MenuScreen.timeoutCommand) {
                alertScreen.setTimeout(0);
                UiController.setScreen(currentForm);
            }

            // Commands other than update and delete go to the save and add handling; update and
            // delete go to the PIM lookup below.
            if(com != updateCommand && com != deleteCommand) {
                if(com == saveCommand) {
                    // A save on a screen that is not in edit mode does nothing and reaches the
                    // return below.
                    if(screen.tag == editMode) {
                        invalidInput = false;

                        Widget field;
                        // Form items form a chain from firstItem through each item's nextItem link.
                        for(field = screen.firstItem; field != null; field = field.nextItem) {
                            if(field instanceof FormItem) {
                                try {
                                    String value = ((FormItem)field).getText();
                                    // A label that is not a number throws NumberFormatException,
                                    // which is caught, so that item is skipped.
                                    switch(Integer.parseInt(field.label)) {
                                        case 103:
                                            contactEmail = value;
                                            if(ResourceUtil.isEmpty(value)) {
                                                invalidInput = true;
                                            }
                                            break;
                                        case 106:
                                            contactName = value;
                                            if(ResourceUtil.isEmpty(value)) {
                                                invalidInput = true;
                                            }
                                            break;
                                    }
                                } catch(NumberFormatException e) {
                                }
                            }
                        }

                        String message;
                        // On valid input, a contact is written to a write-only list: the first
                        // name slot gets the name, the rest get "", and the e-mail is added before
                        // commit.
                        if(!invalidInput) {
                            message = LocaleStrings.getString(112);

                            try {
                                String itemCount1 = contactName;
                                String fullName = contactEmail;
                                String company = contactTitle;
                                ContactList e = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
                                Contact contact = e.createContact();
                                // The array is sized by what the list reports; if stringArraySize
                                // returns 5, the array becomes {name, "", "", "", ""}.
                                String[] name = new String[((PIMList)e).stringArraySize(106)];

                                for(int i = 0; i < name.length; ++i) {
                                    if(i == 0) {
                                        name[i] = itemCount1;
                                    } else {
                                        name[i] = "";
                                    }
                                }

                                contact.addStringArray(106, 0, name);
                                contact.addString(103, 0, fullName);
                                contact.commit();
                                ((PIMList)e).close();
                                // The cache gains an entry only when no cached entry already has
                                // this address, so a new name with an existing address is written
                                // to the PIM but not cached.
                                if(!hasEmail(contactEmail)) {
                                    MailController newKey = new MailController(contactName, contactEmail, null);
                                    contacts.addElement(newKey);
                                }
                            } catch(PIMException e) {
                                // Only PIMException is turned into the failure message; other
                                // exceptions propagate out of handleCommand.
                                invalidInput = true;
                                message = LocaleStrings.getString(113);
                            }
                        } else {
                            message = LocaleStrings.getString(114);
                        }

                        // The alert is kept in alertScreen so a timeout command can switch off its
                        // auto-close; ReconnectThread starts after every save that reaches this
                        // point, failed or not.
                        UiController.setScreen(alertScreen = OptionsScreen.buildSettingScreen(-1, message, this, null));
                        (new ReconnectThread(this)).start();
                        return;
                    }
                } else if(com == MenuScreen.addCommand) {
                    UiController.controller.handleEvent(returnArgs);
                }

                return;
            } else {
                item = null;
                String selectedName = null;
                // The label holds the display name set by populateForm. The e-mail comes from the
                // first cached entry with that name, so among duplicate names the first entry's
                // address is used, and none found leaves it "".
                if(widget instanceof FormItem) {
                    selectedName = ((FormItem)widget).label;
                    String selectedEmail = "";

                    for(int index = 0; index < contacts.size(); ++index) {
                        MailController entry = (MailController)contacts.elementAt(index);
                        if(selectedName.equals(entry.displayName)) {
                            selectedEmail = entry.address;
                            break;
                        }
                    }

                    // find the stored contact matching the selected name and e-mail; none found leaves item null
                    search:
                    {
                        try {
                            PIM pim = PIM.getInstance();
                            pim.listPIMLists(PIM.CONTACT_LIST);

                            for(int listIndex = 0; listIndex < 1; ++listIndex) {
                                // The list is opened read-write because the matched item is
                                // changed and committed further down.
                                ContactList list = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                                if(list != null) {
                                    Enumeration results = list.items();

                                    while(results.hasMoreElements()) {
                                        item = (Contact)results.nextElement();
                                        String name = getFullName(item);
                                        String email = getEmail(item);
                                        boolean matches = ((name != null?name:"").equals(selectedName != null?selectedName:"") && (email != null?email:"").equals(selectedEmail != null?selectedEmail:""));
                                        if(matches) {
                                            break search;
                                        }
                                    }
                                }
                            }
                        } catch(PIMException e) {
                        }
                        // Reached only when no contact matched or PIMException was thrown; a match
                        // leaves the block with break search and skips this reset.
                        item = null;
                    }

                    // A failed lookup shows an alert whose message depends on the command and
                    // leaves the current form as it is.
                    if(item == null) {
                        if(com != updateCommand) {
                            command = LocaleStrings.getString(187);
                        } else {
                            command = LocaleStrings.getString(125);
                        }

                        UiController.setScreen(alertScreen = OptionsScreen.buildSettingScreen(-1, command, this, null));
                        return;
                    }
                }

                // autoReturn becomes 1 only when the PIM change succeeds; it stays 0 when neither
                // branch runs, for example when supportsField returns false, including for a null
                // item.
                autoReturn = 0;
                // Replaces the first e-mail value with displayText, or adds one when the contact
                // has none.
                if(com == updateCommand && supportsField(item, 103)) {
                    String oldEmail = getEmail(item);
                    String newEmail = this.displayText;

                    try {
                        if(item.countValues(103) > 0) {
                            item.setString(103, 0, 0, newEmail);
                        } else {
                            item.addString(103, 0, newEmail);
                        }

                        item.commit();
                        autoReturn = 1;
                    } catch(Exception e) {
                        autoReturn = 0;
                    }

                    if(autoReturn != 0) {
                        // The cache entry is found by name plus the old e-mail and replaced with
                        // one that reads the e-mail back from the committed item.
                        int index = indexOfEntry(selectedName, oldEmail);
                        if(index != -1) {
                            MailController updated = new MailController(selectedName, getEmail(item), null);
                            contacts.setElementAt(updated, index);
                        }

                        command = LocaleStrings.getString(126);
                    } else {
                        command = LocaleStrings.getString(125);
                    }
                }

                // Only the e-mail value is removed, not the contact, and a contact without an
                // e-mail still counts as success. The cached entry is then kept with an empty
                // address.
                if(com == deleteCommand && supportsField(item, 103)) {
                    String oldEmail = getEmail(item);

                    try {
                        if(item.countValues(103) > 0) {
                            item.removeValue(103, 0);
                            item.commit();
                        }

                        autoReturn = 1;
                    } catch(Exception e) {
                        autoReturn = 0;
                    }

                    if(autoReturn != 0) {
                        int focused = indexOfEntry(selectedName, oldEmail);
                        if(focused != -1) {
                            MailController accountIn = new MailController(selectedName, "", null);
                            contacts.setElementAt(accountIn, focused);
                        }

                        command = LocaleStrings.getString(189);
                    } else {
                        command = LocaleStrings.getString(187);
                    }
                }

                // After a failure the list form is rebuilt from the cache and becomes currentForm;
                // after a success the form is left as it is and DelayedStarter is started once the
                // alert is up.
                if(autoReturn == 0) {
                    MenuScreen newForm = new MenuScreen(this);
                    populateForm(newForm);
                    UiController.setScreen(newForm);
                    currentForm = newForm;
                }

                alertScreen = OptionsScreen.buildSettingScreen(-1, command, this, null);
                UiController.setScreen(alertScreen);
                if(autoReturn != 0) {
                    (new DelayedStarter(this)).start();
                }

                return;
            }
        } else {
            // Back hands returnArgs to the controller without saving anything.
            UiController.controller.handleEvent(this.returnArgs);
        }
    }
}
