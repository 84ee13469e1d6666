/*
 * Builds and drives an account edit form: a user-name field with a domain suffix, passwordField,
 * two linked checkboxes and, for kind 0, a title item plus name and address fields. handleCommand
 * receives commands from the form, the domain picker list and the notice screens. processCommand
 * compares the entries with the stored account, validates them and passes on to commitEdit, which
 * may stop for a one-time provider notice or a duplicate warning before calling
 * UiController.setAccountDetails. showForm opens the domain picker instead of the form while a
 * domain mode has no domain. Shared state ties these calls together: the localPart, domainPart and
 * password baselines, domain, promptShown, pendingFlag and lastArgs, which onConfirm uses to
 * replay the last command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The form, the domain list and the notice screens from onItemShown and commitEdit are built with
 * this object as their handler. The validation notice in processCommand gets the controller
 * instead.
 */
public final class EditScreen implements CommandHandler {
    /**
     * Read from provider row column 11 and used as the size of passwordField. It stays 0 when the
     * provider row is null.
     */
    private int fieldHeight;
    public Command helpCommand;
    public FormItem localPartField;
    public Command primaryCommand;
    private FormItem firstCheckbox;
    /**
     * The first checkbox's state at construction. commitEdit compares the current state with it to
     * choose between its two save paths.
     */
    private boolean checkboxState;
    /**
     * Set the first time the provider notice is shown, or by the constructor when editOnly is
     * false. Either way, the notice appears at most once per instance.
     */
    private boolean promptShown;
    /**
     * Holds -1 only until the private constructor runs. The public constructors pass 0 or 1.
     */
    private short kind = -1;
    /**
     * Set by commitEdit after each hand-off to setAccountDetails and consumed by the next
     * showForm.
     */
    public boolean pendingFlag;
    public FormItem focusItem;         // field to focus when the form is shown again
    public MenuScreen warningForm;
    /**
     * Baseline for hostChanged. It comes from the host constructor argument, or from the decrypted
     * field that processCommand rereads.
     */
    private String password;
    /**
     * Set by showListForm: true for modes 1 and 4, false for modes 7 to 10.
     */
    public boolean hasSentinel;
    /**
     * Once the sentinel is picked, showForm stops forcing the domain list even though domain is
     * empty.
     */
    public boolean sentinelCleared;
    private int fieldWidth;
    /**
     * Comes from the separateFolder argument. When false, it enables domain splitting for kind 1
     * and sets hasEmail in the constructor.
     */
    private boolean isNew;
    /**
     * Stored domain suffix, used as the baseline for addressChanged.
     */
    private String domainPart;
    /**
     * Comes from promptNext. Together with isNew, it makes backCommand send an open event instead
     * of a refresh.
     */
    private boolean isLocked;
    public SpinnerItem bottomBar;
    /**
     * Current domain suffix. When derived from typed text, it keeps the leading '@'.
     */
    private String domain;
    private FormItem secondCheckbox;
    private boolean allowEdit;
    private Object tag;
    public MenuScreen listForm;        // domain picker form
    private Object[] lastArgs;         // command, widget and menu replayed by onConfirm
    /**
     * -1 means no stored account, which skips the reload, the flag-14 update and the list
     * preselection.
     */
    private int recordId;
    public MenuScreen form;
    public MenuScreen promptForm;
    public Command backCommand;
    private UiController controller;
    public FormItem nameField;
    /**
     * Provider mode. Modes 1, 4, 7, 8, 9 and 10 need a domain from the picker.
     */
    private int mode;
    /**
     * Stored local part, used as the other half of the addressChanged baseline.
     */
    private String localPart;
    public FormItem passwordField;
    public FormItem addressField;

    /**
     * Returns false unconditionally.
     */
    public boolean isActive() {
        return false;
    }

    /**
     * Beyond the kind, the private constructor uses port as the initial domain suffix,
     * separateFolder as isNew and promptNext as isLocked.
     */
    public EditScreen(int mode, Image banner, String domain, String localPart, String host, String title, String port, String address, boolean imap, boolean separateFolder, boolean promptNext, boolean isNew, int recordId, Object tag, Object[] callbacks, UiController controller, boolean editOnly, boolean imapPrefix) {
        // Kind 0 adds a title item plus the name and address fields, and its save path runs the
        // duplicate check.
        this((short) 0, mode, banner, domain, localPart, host, title, port, address, imap, separateFolder, promptNext, isNew, recordId, tag, callbacks, controller, editOnly, imapPrefix);
    }

    /**
     * prefixChecked becomes the first checkbox's starting state. Provider field 8 set to 1
     * overrides it to unchecked for this kind.
     */
    public EditScreen(int mode, Image banner, String localPart, String host, String bodyText, String lockMessage, boolean prefixChecked, boolean showMark, boolean addressMode, boolean isNew, int recordId, Object tag, Object[] callbacks, UiController controller, boolean editOnly, boolean imapPrefix) {
        // Kind 1 passes empty name-field and address values. Its domain suffix comes from
        // lockMessage, which lands in portText, and its isNew and isLocked come from showMark and
        // addressMode.
        this((short) 1, mode, banner, "", localPart, host, bodyText, lockMessage, "", prefixChecked, showMark, addressMode, isNew, recordId, tag, callbacks, controller, editOnly, imapPrefix);
    }

    public Command[] getCommands(Widget widget, MenuScreen screen) {
        // Only the text fields and the checkboxes get the primary command; addressField and the
        // bottom bar get none.
        boolean isEditable = (widget == localPartField || widget == nameField
                || widget == passwordField || widget == firstCheckbox);
        if (!isEditable && widget != secondCheckbox) {
            // Returns an empty array, not null, for every other widget.
            return new Command[0];
        }
        return new Command[]{primaryCommand};
    }

    /**
     * Always does three things before choosing a path, even for back and help. It reloads the
     * stored baselines when recordId is set, normalizes the typed address for kind 1, and computes
     * addressChanged and hostChanged.
     */
    private void processCommand(Command cmd, Widget widget, MenuScreen menu) {
        // Stored so that onConfirm can replay this call
        lastArgs = new Object[]{cmd, widget, menu};

        // Re-read the stored account using recordId
        String[] provInfo = null;
        // provInfo stays null when recordId is -1. The flag-14 update below reads it only under
        // the same recordId check.
        if (recordId != -1) {
            provInfo = MailController.getAccountConfig(recordId);
            // Index 5 holds the stored local part and index 17 the domain part. showListForm also
            // reads field 17 to preselect the list.
            localPart  = provInfo[5];
            password = MailController.getDecryptedField(provInfo);
            domainPart = provInfo[17];
        }

        // Applies only to kind 1 with isNew false, which is also when the constructor set
        // hasEmail.
        boolean doDomainFix = (kind == 1 && !isNew);
        if (doDomainFix) {
            // Take the domain from the typed address when none is set yet
            if (ResourceUtil.isEmpty(domain)) {
                String userInput = localPartField.getText().trim();
                if (userInput != null && userInput.length() > 0) {
                    int indexOfAt = userInput.lastIndexOf('@');
                    if (indexOfAt != -1) {
                        int length = userInput.length();
                        domain = userInput.substring(indexOfAt, length);
                        boolean isEmptyDomain = ResourceUtil.isEmpty(domain);
                        if (!isEmptyDomain) {
                            // Only modes 1 and 4 show the derived domain as the field suffix. The
                            // domain value itself is kept for every mode.
                            if (mode == 1 || mode == 4) {
                                localPartField.suffix = domain;
                            }
                        }
                    }
                }
            }

            // Keep only the part before '@' in the field
            String userLocalPart = localPartField.getText().trim();
            if (userLocalPart != null && userLocalPart.length() > 0) {
                int atIndex = userLocalPart.indexOf('@');
                if (atIndex >= 0) {
                    String prefixOnly = userLocalPart.substring(0, atIndex);
                    localPartField.setText(prefixOnly);
                }
            }
        }
        // Address as entered: local part + domain
        StringBuffer sb = new StringBuffer();
        String localText = localPartField.getText();
        sb.append(localText);
        String domain2;
        if (ResourceUtil.isEmpty(domain)) {
            domain2 = "";
        } else {
            domain2 = domain;
        }
        sb.append(domain2);
        String newAddr = sb.toString();

        // Address as stored: local part + domain part
        String domPart2 = domainPart;
        StringBuffer sb2 = new StringBuffer();
        sb2.append(localPart);
        String emptyDomain;
        if (ResourceUtil.isEmpty(domPart2)) {
            emptyDomain = "";
        } else {
            emptyDomain = domPart2;
        }
        sb2.append(emptyDomain);
        String originalEmail = sb2.toString();

        boolean addressChanged;
        boolean addrEq = newAddr.equals(originalEmail);
        if (addrEq) {
            addressChanged = false;
        } else {
            addressChanged = true;
        }

        String oldLocalPart = localPart;

        // hostChanged is an exact string comparison of the field text with the stored password
        // value, so case and spaces count.
        String currHost = passwordField.getText();
        boolean hostChanged;
        boolean hostEq = currHost.equals(password);
        if (hostEq) {
            hostChanged = false;
        } else {
            hostChanged = true;
        }

        // Captured before the save branch overwrites password, so commitEdit receives the old
        // value.
        String originalHost = password;

        // The save also runs for editCommand from promptForm. This is how the provider notice that
        // commitEdit shows resumes the save.
        if (cmd == primaryCommand || (menu == promptForm && cmd == MenuScreen.editCommand)) {
            String error = null;
            // Kind 0 skips these checks and goes straight to commitEdit.
            if (kind != 0) {
                // Both the name and the host must be filled in
                String nameText = localPartField.getText();
                boolean nameEmpty = ResourceUtil.isEmpty(nameText);
                if (!nameEmpty) {
                    String hostText = passwordField.getText();
                    boolean hostEmpty = ResourceUtil.isEmpty(hostText);
                    if (hostEmpty) {
                        // focusItem takes effect on the next showForm call, which then clears it.
                        focusItem = passwordField;
                        error = LocaleStrings.getString(77);
                    }
                } else {
                    focusItem = localPartField;
                    error = LocaleStrings.getString(LocaleStrings.missingFieldMsg);
                }
            }

            boolean proceed;
            if (error != null) {
                proceed = false;
                // The name is checked first, so when both fields are empty only the missing-field
                // message appears and focus goes to localPartField.
                final MenuScreen errForm = OptionsScreen.buildNoticeScreen(1114674, error, controller, null);
                controller.showPending(errForm);
            } else {
                proceed = true;
            }

            // The baselines are overwritten before commitEdit runs. The change flags and old
            // values computed above are passed in, so commitEdit still sees what changed.
            if (proceed) {
                // Update fields from form
                String localText2 = localPartField.getText();
                localPart = localText2;
                String domText2 = domain;
                domainPart = domText2;
                String hostText2 = passwordField.getText();
                password = hostText2;

                // Clears bit value 2 in stored field 14 only when the address changed on an
                // existing record. For example "7" becomes "5" and "5" stays "5"; the parse uses 0
                // as its fallback.
                if (addressChanged && recordId != -1) {
                    int flags = MailController.parseIntOrDefault(provInfo[14], 0);
                    int newFlags = flags & ~2; // clear bit 1
                    String finalStr = String.valueOf(newFlags);
                    MailController.setAccountField(recordId, 14, finalStr, true);
                    ResourceUtil.isEmpty(oldLocalPart);
                }

                // commitEdit may show a notice instead of saving, and the method returns either
                // way.
                commitEdit(addressChanged, oldLocalPart, hostChanged, originalHost);
                return;
            }
        } else if (cmd == backCommand) {
            // A new, locked screen leaves through an open event with a null argument. Otherwise
            // both edited fields are marked clean, the form is repainted and a refresh event is
            // sent.
            if (isNew && isLocked) {
                UiController.controller.handleEvent(UiController.buildOpenEvent(null));
            } else {
                ((Widget) localPartField).dirty = false;
                ((Widget) passwordField).dirty = false;
                form.repaintNow();
                UiController.controller.handleEvent(UiController.eventRefresh());
            }
        } else if (cmd != null) {
            if (cmd == null) {
                Object[] pending = (Object[]) menu.tag;
                commitEdit(((Boolean) pending[0]).booleanValue(), (String) pending[1], ((Boolean) pending[2]).booleanValue(), (String) pending[3]);
                return;
            }
            if (cmd == null) {
                showForm();
            } else if (cmd == helpCommand) {
                Thread.yield();
                form.showHelp(true);
                return;
            }
        } else {
            // A null command reopens the domain picker, and only for these five modes.
            boolean repaintMode = (mode == 1 || mode == 4 || mode == 8 || mode == 9 || mode == 10);
            if (repaintMode) {
                showListForm();
            }
        }
    }

    /**
     * Commands from listForm are handled entirely here, and editCommand is routed by the screen it
     * came from. Everything else goes to processCommand.
     */
    public void handleCommand(Command cmd, Widget widget, MenuScreen menu) {
        // Domain picker list commands
        if (menu == listForm) {
            if (cmd == MenuScreen.selectCommand) {
                // The focused entry's text replaces any domain derived from typed input.
                FormItem listItem = (FormItem) menu.focusedItem;
                String selectedDomain = listItem.getText();
                domain = selectedDomain;

                // Picking the sentinel entry clears the domain once
                boolean isSentinel;
                // hasSentinel is true only after showListForm ran for mode 1 or 4. compareTo
                // returning 0 means an exact match with SENTINEL.
                if (hasSentinel && !sentinelCleared) {
                    String sentinel = EditScreen.SENTINEL;
                    int cmpResult = selectedDomain.compareTo(sentinel);
                    isSentinel = (cmpResult == 0);
                    if (isSentinel) {
                        String empty = "";
                        domain = empty;
                        sentinelCleared = true;
                    }
                }

                // An empty domain, as left by the sentinel, keeps the field's existing suffix.
                // These suffix modes include 7 to 10, while processCommand sets a derived suffix
                // only for modes 1 and 4.
                if (localPartField != null) {
                    boolean hasDomain = !ResourceUtil.isEmpty(domain);
                    if (hasDomain) {
                        if (mode == 1 || mode == 4 || mode == 7 || mode == 8 || mode == 9 || mode == 10) {
                            localPartField.suffix = domain;
                        }
                    }
                }

                // After a pick, showForm finds a domain or finds sentinelCleared set, so it shows
                // the form rather than the list.
                controller.restoreFormType();
                showForm();
                return;
            } else if (cmd == MenuScreen.returnCommand) {
                // returnCommand sends a refresh and leaves domain unchanged. Other list commands
                // are ignored.
                UiController.controller.handleEvent(UiController.eventRefresh());
                return;
            }
            return;
        }

        // Edit from promptForm replays the save. Edit from warningForm focuses the name field
        // first. Edit from any other screen just returns to the form.
        if (cmd == MenuScreen.editCommand) {
            if (menu == promptForm) {
                processCommand(cmd, widget, menu);
                return;
            } else if (menu == warningForm) {
                form.focusItem(nameField);
            }
            showForm();
            return;
        }

        processCommand(cmd, widget, menu);
    }

    /**
     * For example, mode 4 with domain "" opens the list, while the same state after picking the
     * sentinel shows the form. Before showing the form, it applies a pending focusItem once and
     * consumes pendingFlag.
     */
    public void showForm() {
        // The domain list is shown first while no domain is chosen
        boolean domainNeeded = false;
        boolean validMode = (mode == 1 || mode == 4 || mode == 7
                || mode == 8 || mode == 9 || mode == 10);
        if (validMode) {
            boolean domainEmpty = ResourceUtil.isEmpty(domain);
            if (domainEmpty) {
                boolean modeCheck = (mode == 1 || mode == 4 || mode == 7
                        || mode == 8 || mode == 9 || mode == 10);
                if (modeCheck) {
                    boolean sentinelActive = sentinelCleared;
                    if (!sentinelActive) {
                        domainNeeded = true;
                    }
                }
            }
        }
        if (domainNeeded) {
            showListForm();
            return;
        }

        if (form != null) {
            FormItem currFocus = focusItem;
            // Cleared after use, so later calls keep whatever focus the user left.
            if (currFocus != null) {
                form.focusItem(currFocus);
                focusItem = null;
            }
        }

        // Undoes the constructor's setFlag(524288, true) on passwordField, once per save.
        if (pendingFlag) {
            pendingFlag = false;
            passwordField.setFlag(524288, false);
        }

        UiController.controller.showScreen(form, UiController.instance);
    }

    /**
     * true replays the command, widget and menu that processCommand stored; false returns to the
     * form. A true result expects processCommand to have run at least once, since only it fills
     * lastArgs.
     */
    public void onConfirm(boolean result) {
        if (result) {
            processCommand((Command)lastArgs[0], (Widget) lastArgs[1], (MenuScreen) lastArgs[2]);
        } else {
            showForm();
        }
    }

    /**
     * Keeps the two checkboxes consistent: the second implies the first. Its notices are not
     * stored in promptForm, so an editCommand from them goes through handleCommand to showForm,
     * whereas the same notice from commitEdit resumes the save.
     */
    public void onItemShown(Widget widget, MenuScreen form) {
        // First checkbox checked: show the provider prompt once
        if (widget == firstCheckbox) {
            if (!promptShown) {
                boolean stateIs0 = firstCheckbox.isChecked(0);
                if (stateIs0) {
                    // The notice appears only when provider field 7 is "1". promptShown prevents
                    // repeats, and the constructor sets it in advance when editOnly is false.
                    String flag = MailController.getProviderField(mode, (short) 7);
                    boolean isOne = "1".equals(flag);
                    if (isOne) {
                        promptShown = true;
                        final MenuScreen msgForm = OptionsScreen.buildNoticeScreen(1114674, LocaleStrings.getString(LocaleStrings.loadingMsg), this, null);
                        UiController.controller.showScreen(msgForm, UiController.instance);
                    }
                }
            }
        }

        // Second checkbox checked: it requires the first one
        if (widget == secondCheckbox) {
            boolean checked = secondCheckbox.isChecked(0);
            if (checked) {
                boolean otherCheckedTrue = firstCheckbox.isChecked(0);
                if (!otherCheckedTrue) {
                    // Checking the second box turns the first on and may raise the notice, just as
                    // checking the first directly would.
                    firstCheckbox.setSelected(0, true);
                    if (!promptShown) {
                        String flag = MailController.getProviderField(mode, (short) 7);
                        boolean isOne = "1".equals(flag);
                        if (isOne) {
                            promptShown = true;
                            final MenuScreen msgForm = OptionsScreen.buildNoticeScreen(1114674, LocaleStrings.getString(LocaleStrings.loadingMsg), this, null);
                            UiController.controller.showScreen(msgForm, UiController.instance);
                        }
                    }
                }
            }
        }

        // First checkbox cleared: clear the second one too
        if (widget == firstCheckbox) {
            // This block handles unchecking the first box, while the block above handles checking
            // it.
            boolean checked = firstCheckbox.isChecked(0);
            if (!checked) {
                boolean cbBState = secondCheckbox.isChecked(0);
                if (cbBState) {
                    secondCheckbox.setSelected(0, false);
                }
            }
        }
    }

    /**
     * firstCheck picks the path. It is always true for kind 0, and for kind 1 it is true when the
     * address changed, the host changed while checkboxState was true, or the first checkbox
     * differs from checkboxState. Both paths can stop for the provider notice, stored as
     * promptForm so its editCommand replays the save.
     */
    private void commitEdit(boolean emailChanged, String oldEmail, boolean hostChanged, String oldHost) {
        boolean firstCheck;
        if (kind == 0) {
            firstCheck = true;
        } else if (!emailChanged && (!hostChanged || !checkboxState)) {
            // Check checkbox change
            boolean checked = false;
            checked = checkboxState;
            boolean current = false;
            if (firstCheckbox == null) {
                current = false;
            } else {
                current = firstCheckbox.isChecked(0);
            }
            firstCheck = (checked != current);
        } else {
            firstCheck = true;
        }

        // Only kind 1 reaches this branch, because kind 0 always sets firstCheck.
        if (!firstCheck) {
            if (!promptShown && firstCheckbox.isChecked(0)) {
                String flag = MailController.getProviderField(mode, (short) 7);
                boolean isOne = "1".equals(flag);
                if (isOne) {
                    promptShown = true;
                    promptForm = OptionsScreen.buildNoticeScreen(1114674, LocaleStrings.getString(LocaleStrings.loadingMsg), this, null);
                    UiController.controller.showScreen(promptForm, UiController.instance);
                    return;
                }
            }

            boolean allowEdit = secondCheckbox.isChecked(0);
            // Spaces are removed before saving, so "a b" is sent as "ab". The domain is passed
            // separately.
            String q = ResourceUtil.removeChar(' ', localPartField.getText());
            UiController controller = this.controller;
            int idRecord = recordId;
            // This path passes null for both the name and the address values.
            String szDataValue = null;
            String szParams = null;
            String szParamValue = q;
            String szApiVersion = domain;
            String szDataType = passwordField.getText();
            String szLensProvider = "";
            boolean skipCheck = false;
            if (firstCheckbox != null) {
                boolean checkboxState = firstCheckbox.isChecked(0);
                skipCheck = checkboxState;
            }
            Object errListener = tag;
            int optionsId = mode;
            boolean appendAdsAll = allowEdit;
            boolean valueSetToDefault = true;
            controller.setAccountDetails(idRecord, szDataValue, szParams, szParamValue, szApiVersion, szDataType, szLensProvider, skipCheck, errListener, optionsId, appendAdsAll, valueSetToDefault);
            // Makes the next showForm clear flag 524288 on the password field once.
            pendingFlag = true;
            return;
        }

        // The notice check runs before the duplicate check, so the notice comes first when both
        // apply.
        if (!promptShown && firstCheckbox.isChecked(0)) {
            String flag = MailController.getProviderField(mode, (short) 7);
            boolean isOne = "1".equals(flag);
            if (isOne) {
                promptShown = true;
                promptForm = OptionsScreen.buildNoticeScreen(1114674, LocaleStrings.getString(LocaleStrings.loadingMsg), this, null);
                UiController.controller.showScreen(promptForm, UiController.instance);
                return;
            }
        }

        // Duplicate account check
        if (kind == 0 && MailController.isDuplicateAccount(nameField.getText(), mode, recordId)) {
            String keyName = LocaleStrings.getString(54);
            warningForm = OptionsScreen.buildNoticeScreen(1114674, keyName, this, null);
            UiController.controller.showScreen(warningForm, UiController.instance);
            return;
        }

        // Kind 0 passes its name and address texts, while kind 1 passes null for both.
        boolean appendAdsAll2 = secondCheckbox.isChecked(0);
        String q2 = ResourceUtil.removeChar(' ', localPartField.getText());
        UiController controller2 = this.controller;
        int idRecord2 = recordId;
        String szDataValue2;
        if (kind == 0) {
            szDataValue2 = nameField.getText();
        } else {
            szDataValue2 = null;
        }
        String szParams2;
        if (kind == 0) {
            szParams2 = addressField.getText();
        } else {
            szParams2 = null;
        }
        String szParamValue2 = q2;
        String szApiVersion2 = domain;
        String szDataType2 = passwordField.getText();
        String szLensProvider2 = "";
        boolean skipCheck2 = false;
        if (firstCheckbox != null) {
            boolean checkboxState2 = firstCheckbox.isChecked(0);
            skipCheck2 = checkboxState2;
        }
        Object errListener2 = tag;
        int optionsId2 = mode;
        boolean bForce = true;
        controller2.setAccountDetails(idRecord2, szDataValue2, szParams2, szParamValue2, szApiVersion2, szDataType2, szLensProvider2, skipCheck2, errListener2, optionsId2, appendAdsAll2, bForce);
        // Set here too, so showForm clears flag 524288 after either path.
        pendingFlag = true;
    }

    /**
     * Localized string 158, read once at class initialization. It is appended to the mode 1 and 4
     * lists and matched exactly in handleCommand.
     */
    public static final String SENTINEL = LocaleStrings.getString(158);

    /**
     * Builds a fresh selection screen on every call and keeps it in listForm, so handleCommand can
     * recognize its commands. The stored field 17, or "" without a record, is passed as the
     * current entry.
     */
    public void showListForm() {
        String current = "";
        if (recordId != -1) {
            current = MailController.getAccountField(recordId, 17);
        }
        // Modes 1 and 4 append the sentinel entry to their list
        String[] domains;
        // Copies into a new array, so appending the sentinel leaves the MailController array
        // unchanged. Three org domains give a four-entry list ending with SENTINEL.
        if (mode == 4) {
            domains = new String[MailController.orgDomains.length + 1];
            System.arraycopy(MailController.orgDomains, 0, domains, 0, MailController.orgDomains.length);
            domains[domains.length - 1] = SENTINEL;
            hasSentinel = true;
        } else if (mode == 7) {
            domains = new String[MailController.domainsGroupD.length];
            System.arraycopy(MailController.domainsGroupD, 0, domains, 0, MailController.domainsGroupD.length);
            hasSentinel = false;
        } else if (mode == 9) {
            domains = new String[MailController.domainsGroupB.length];
            System.arraycopy(MailController.domainsGroupB, 0, domains, 0, MailController.domainsGroupB.length);
            hasSentinel = false;
        } else if (mode == 8) {
            domains = new String[MailController.domainsGroupA.length];
            System.arraycopy(MailController.domainsGroupA, 0, domains, 0, MailController.domainsGroupA.length);
            hasSentinel = false;
        } else if (mode == 10) {
            domains = new String[MailController.domainsGroupC.length];
            System.arraycopy(MailController.domainsGroupC, 0, domains, 0, MailController.domainsGroupC.length);
            hasSentinel = false;
        } else if (mode == 1) {
            domains = new String[MailController.phoneDomains.length + 1];
            System.arraycopy(MailController.phoneDomains, 0, domains, 0, MailController.phoneDomains.length);
            domains[domains.length - 1] = SENTINEL;
            hasSentinel = true;
        } else {
            // Other modes show phoneDomains itself, with no sentinel, and leave hasSentinel as it
            // was.
            domains = MailController.phoneDomains;
        }
        String title = LocaleStrings.getString(117);
        listForm = OptionsScreen.buildSelectionScreen(title, domains, current, this);
        // Shown through showPending on UiController.instance, unlike the form, which uses
        // showScreen.
        UiController.instance.showPending(listForm);
    }

    // Builds the form fields and commands
    private EditScreen(short kind, int mode, Image banner, String domainValue, String localPart, String host,
                        String title, String portText, String address, boolean imap, boolean separateFolder,
                        boolean promptNext, boolean isNew, int recordId, Object tag, Object[] callbacks,
                        UiController controller, boolean editOnly, boolean imapPrefix) {
        // domain must be set before localPartField is created so its suffix can be applied, and
        // kind must be set before the title and label choices.
        this.controller = controller;
        this.tag = tag;
        this.kind = kind;
        this.recordId = recordId;
        this.mode = mode;
        this.isNew = separateFolder;
        this.isLocked = promptNext;
        this.domain = portText;
        // With editOnly false the provider notice is never shown by this instance.
        if (!editOnly) { promptShown = true; }

        // Provider display name as title for mode >= 8
        if (mode >= 8) {
            // The default anchor and title are set before the MenuScreen is created, and the
            // anchor is set again afterwards.
            MenuScreen.setDefaultAnchor((short) 2);
            String nickName = MailController.getProviderTitle((short) mode, false);
            MenuScreen.setDefaultTitle(nickName);
        } else {
            MenuScreen.setDefaultAnchor((short) 0);
        }

        // Load provider row -> fieldWidth, fieldHeight
        String[] row = MailController.getProviderRow(mode);
        // A null row leaves both sizes at 0. A non-numeric entry makes Integer.parseInt throw
        // NumberFormatException.
        if (row != null) {
            fieldWidth = Integer.parseInt(row[10]);
            fieldHeight = Integer.parseInt(row[11]);
        }

        form = new MenuScreen(this);

        if (mode >= 8) {
            MenuScreen.setDefaultAnchor((short) 2);
        } else {
            MenuScreen.setDefaultAnchor((short) 0);
        }
        form.clearImage();
        form.setFitItems(false);

        helpCommand = form.newItemCommand(LocaleStrings.getString(170));

        // For kind 0 the title item is added first, so it precedes every field on the form.
        if (kind != 1) {
            FormItem title_item = FormItem.createTitle(form, LocaleStrings.getString(133), 1);
            form.addItem(title_item);
            primaryCommand = form.newItemCommand(LocaleStrings.getString(176));
        } else {
            primaryCommand = form.newItemCommand(LocaleStrings.getString(LocaleStrings.saveLabel));
        }

        if (mode >= 8) {
            MenuScreen.setDefaultAnchor((short) 2);
        }

        String backLabel;
        if (this.kind != 0) {
            backLabel = LocaleStrings.getString(162);
        } else {
            backLabel = LocaleStrings.getString(164);
        }
        backCommand = form.newBackCommand(backLabel);
        form.setCustomCommand(backCommand);

        // Empty inputs are normalized to "" so the address baselines concatenate cleanly in
        // processCommand.
        String suffix1 = localPart;
        if (ResourceUtil.isEmpty(localPart)) {
            String empty = "";
            suffix1 = empty;
        }
        this.localPart = suffix1;

        String suffix2 = portText;
        if (ResourceUtil.isEmpty(portText)) {
            String empty2 = "";
            suffix2 = empty2;
        }
        domainPart = suffix2;

        boolean hasEmail = false;
        // The user field is editable on the new-account form and on the account details (kind 0,
        // whose user change processCommand and setAccountDetails handle); the sign-in form shows it
        // read-only.
        if (!this.isNew) {
            // hasEmail is set only on this path and later selects the initial focus.
            hasEmail = true;
            String emailLabel = LocaleStrings.getString(LocaleStrings.emailLabel);
            localPartField = FormItem.createTextField(form, emailLabel, this.localPart,
                    1, fieldWidth, true);
            if (!ResourceUtil.isEmpty(domain)) {
                String suffixDomain = domain;
                localPartField.suffix = suffixDomain;
            }
        } else {
            String emailLabel2 = LocaleStrings.getString(LocaleStrings.emailLabel);
            localPartField = FormItem.createTextField(form, emailLabel2, this.localPart,
                    33554433, fieldWidth, false);
            if (!ResourceUtil.isEmpty(domain)) {
                String suffixDomain = domain;
                localPartField.suffix = suffixDomain;
            }
        }

        String hostStr = host;
        if (ResourceUtil.isEmpty(hostStr)) {
            String empty2 = "";
            hostStr = empty2;
        }
        // This becomes the hostChanged baseline and the field's initial text.
        password = hostStr;

        boolean isEas = this.mode == 2;

        boolean isTextOption = "1".equals(MailController.getProviderField(mode, (short) 13));
        int inputFlags;
        // Provider field 13 set to "1" leaves 0x80000 out of the password field's input flags.
        if (isTextOption) {
            inputFlags = 65536;
        } else {
            inputFlags = 0x10000 | 0x80000;
        }
        int imeFlags = 0;
        // Mode 2 gets -2 as its flag value, and every other mode gets 1117696.
        if (isEas) {
            imeFlags = -2;
        } else {
            imeFlags = 1117696;
        }

        String hostLabel = LocaleStrings.getString(92);
        // Unlike the other text fields, this one uses fieldHeight as its size.
        passwordField = FormItem.createLabeledField(form, hostLabel, imeFlags, password, inputFlags, fieldHeight);
        if (kind != 1) {
            // Kind 0 sets flag 524288 here, and showForm clears it after a save.
            passwordField.setFlag(524288, true);
        }

        // Extra text fields for kind 0
        if (this.kind == 0) {
            String label = LocaleStrings.getString(91);
            // For kind 0 this is the domain argument of the public constructor. Kind 1 passes ""
            // but never builds this field.
            String emailStr = domainValue;
            if (ResourceUtil.isEmpty(emailStr)) {
                String empty2 = "";
                emailStr = empty2;
            }
            // The name and address fields take fieldWidth as their size, while the password field uses
            // fieldHeight.
            int height = fieldWidth;
            int ime = 0;
            nameField = FormItem.createSizedField(form, label, emailStr, ime, height);

            label = LocaleStrings.getString(93);
            emailStr = address;
            if (ResourceUtil.isEmpty(emailStr)) {
                String empty2 = "";
                emailStr = empty2;
            }
            height = fieldWidth;
            ime = 2;
            addressField = FormItem.createSizedField(form, label, emailStr, ime, height);
        }

        "1".equals(MailController.getProviderField(mode, (short) 7));
        // Both checkboxes are created with the same flag array.
        int[] ifSizesEmpty = {1117248, 1117249};
        firstCheckbox = FormItem.createChoiceList(form, null, 2,
                new String[]{LocaleStrings.getString(LocaleStrings.checkboxLabel)}, ifSizesEmpty);
        secondCheckbox = FormItem.createChoiceList(form, null, 2,
                new String[]{LocaleStrings.getString(144)}, ifSizesEmpty);

        // Screen order: name field (kind 0 only), user name, password, address field (kind 0 only), then
        // the two checkboxes. The bottom bar is appended last.
        if (this.kind == 0) {
            form.addItem(nameField);
        }
        form.addItem(localPartField);
        form.addItem(passwordField);
        if (this.kind == 0) {
            form.addItem(addressField);
        }
        if (this.firstCheckbox != null) {
            form.addItem(firstCheckbox);
        }
        form.addItem(secondCheckbox);

        // Provider field 8 set to 1 turns the first checkbox off for kind 1
        boolean isValidField = imap;
        String validFieldStr = MailController.getProviderField(mode, (short) 8);
        // Integer.parseInt throws NumberFormatException if provider field 8 is not numeric.
        int validFieldInt = Integer.parseInt(validFieldStr);
        if (validFieldInt == 1) {
            boolean isKind1 = (kind == 1);
            if (isKind1) {
                isValidField = false;
            }
        }
        // Kept as the baseline that commitEdit compares with the live checkbox state.
        checkboxState = isValidField;

        allowEdit = imapPrefix;
        if (firstCheckbox != null) {
            firstCheckbox.setSelected(0, checkboxState);
        }

        secondCheckbox.setSelected(0, allowEdit);

        // focus logic
        if (kind != 0) {
            // Kind 1 focuses the user field when hasEmail is set and passwordField otherwise. Kind
            // 0 always starts on nameField.
            if (hasEmail == false) {
                form.focusItem(passwordField);
            } else {
                form.focusItem(localPartField);
            }
        } else {
            form.focusItem(nameField);
        }

        // Added after every other item, so the bottom bar is last on the form.
        bottomBar = SpinnerItem.create(form);
        form.addItem(bottomBar);
    }
}
