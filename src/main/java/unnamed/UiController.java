/*
 * Drives the MIDlet's screens and mail-event flow. Events are Object arrays whose slot 0 is a
 * Short type code; the static event factories build them, and handleEvent routes them and
 * remembers the last one so resume can replay it. The int formType tracks which kind of form is
 * showing, and previousHandle tracks the form under a pending or notice screen; goBack, goBackTo
 * and dispatchAction use both to rebuild the earlier form. Account settings are read and written
 * through MailController's static account slots, while the dataManager instance does the network
 * work and reports back through the callback methods here. For most event types handleEvent waits
 * on lock until initialize has created dataManager, and a low-priority idle thread checks once a
 * second whether the inactivity timeout has passed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs on three threads, told apart in run by identity: start launches the idle-watch thread and
 * the init thread, and shutdown launches the worker thread. Most other methods run on whichever
 * thread delivers the command, notification or event.
 */
public final class UiController implements CommandHandler, ResultHandler, Runnable {
    /**
     * Monitor shared by initialize and awaitReady; initialized is read and set only while holding
     * it, and initialize notifies it once the data manager exists.
     */
    private Object lock;
    /**
     * Set by the first start call, so later start calls only resume from a pause and never reopen
     * stores or launch another init thread.
     */
    private static boolean launched;
    private static Thread idleThread;
    /**
     * Milliseconds of inactivity before the idle prompt; start sets it to 600000 (ten minutes),
     * and a value of zero or less turns the check off.
     */
    private static long idleTimeout;
    /**
     * Time of the last recorded activity. run sets it to -1 after the idle refresh, which stops
     * further idle checks until resetIdleTimer or a command on a pending screen stores a new time.
     */
    private static long idleStart;
    /**
     * While true, the idle thread skips its check. releaseScreens and resetState clear it through
     * clearBusy, which also restarts the idle clock.
     */
    private static boolean busy;
    /**
     * True only while the idle thread runs onIdle(false); refreshAll reads it so that refresh goes
     * straight to the data manager instead of opening the options screen.
     */
    private static boolean suspended;
    /**
     * Set when the idle prompt appears. While it is true, resetIdleTimer changes nothing and
     * handleNotification ignores incoming messages.
     */
    private static boolean inIdleMode;
    /**
     * Guards startBackground, so the splash hand-off and the contact thread happen once per
     * process.
     */
    private static boolean firstInit = true;
    /**
     * Whether the idle prompt is already up for the current idle period; it separates the first
     * timeout step (show the prompt) from the second (refresh).
     */
    private static boolean idleAlertShown;
    /**
     * Set by ensureDisplay once a Display and a MainCanvas exist; resetState clears it, so the
     * next screen change builds a fresh canvas.
     */
    private static boolean ready;
    private static MIDlet midlet;
    private static MainCanvas canvas;
    private static Display display;
    /**
     * The screen last passed to setScreen; showNewMail and handleCommand show it again to repaint
     * it with or without the new-mail overlay.
     */
    private static Screen currentScreen;
    /**
     * The thread that calls initialize; run compares against it, and shutdown clears it.
     */
    private static Thread initThread;
    public static boolean debugMode;
    public static UiController instance;
    public static MIDlet midletInstance;
    public static UiController controller;
    /**
     * Folder store shared with the sync worker; initialize or resume creates it on first need, and
     * shutdown releases it.
     */
    public static FolderList store;
    private MenuScreen noticeScreen;
    /**
     * Text of the current notice. navigateTo sets it before showNoticeScreen builds or reuses a
     * host for it, and releaseScreens clears it unless the notice is still the current form.
     */
    private String noticeText;
    /**
     * Progress item inside the notice host; onProgress updates it, and navigateTo sets its
     * progressLocked flag.
     */
    private FormItem noticeItem;
    /**
     * Created in initialize with the shared store, which also starts its task; run stops that task
     * on the worker thread during shutdown.
     */
    private MailController syncWorker;
    /**
     * URL waiting for confirmation. While urlPromptScreen is non-null the pending screen is the
     * link prompt, which changes how handleCommand treats form type 265.
     */
    private String pendingUrl;
    private MenuScreen urlPromptScreen;
    /**
     * Mirrors whether the new-mail overlay is attached, so a listener set later through
     * setOverlayListener can be told at once.
     */
    private boolean newMailOverlayOn;
    private ComposeScreen composeScreen;
    /**
     * Screen showing one message, together with the OptionsScreen that built it. handleEvent
     * reuses both when the same message is opened again with its body already shown.
     */
    private MenuScreen itemScreen;
    private MenuScreen downloadScreen;
    private Command overwriteCommand;
    private Command skipCommand;
    private OptionsScreen itemOptions;
    /**
     * Two-button prompt from showNewMailPrompt. Its tag holds the AccountView, or null when the
     * prompt came from a push start without a view.
     */
    private MenuScreen newMailScreen;
    /**
     * Listener told, through string events, whenever the new-mail overlay is added or removed;
     * handleEvent and releaseScreens reset it to null.
     */
    private OverlayListener newMailNotifier;
    private EditScreen editScreen;
    /**
     * Loader that goHome creates when absent and reloads otherwise. releaseScreens drops it for
     * event types 4103 and 4113, and setAccountDetails drops it before starting a session.
     */
    private MailController dataLoader;
    private Command yesCommand;
    private Command noCommand;
    private Command downloadCommand;
    /**
     * showWebOptionPrompt resets it to false. While it is true, the prompt's accept and decline
     * buttons call resumeEdit instead of opening a form or going home.
     */
    private boolean explicitWithoutWebOption;
    /**
     * Set once by initialize while holding lock; awaitReady waits until it is true.
     */
    private boolean initialized;
    /**
     * Screen queued by showPending and shown by consumePending. When handleEvent replays under
     * form type 265, it shows this screen again rather than rebuilding it.
     */
    private MenuScreen pendingScreen;
    public MailController dataManager;
    /**
     * Code for the kind of form on display, using the same values dispatchAction switches on.
     * showPending sets 265 and navigateTo sets 278 for the screens laid over a form.
     */
    public int formType;
    /**
     * Form type under the current pending or notice screen, or -1 before any has been shown;
     * goBack and goBackTo return to it.
     */
    public int previousHandle;
    /**
     * pause sets this together with the displayable that was current; start shows that displayable
     * again and clears both when the MIDlet resumes.
     */
    public boolean paused;
    public Displayable pausedDisplayable;
    public MenuScreen idleScreen;
    /**
     * Thread started by shutdown. run recognises it and stops the sync worker's task on it instead
     * of entering the idle loop.
     */
    public Thread workerThread;
    /**
     * Set by start when PushRegistry lists connections. handleNotification consumes it, so a push
     * start ends on the new-mail prompt, the unknown-account prompt or the home screen.
     */
    public boolean hasPushConnections;
    public FileBrowserScreen firstMsgFileBrowser;
    public FormItem newMailOverlay;
    /**
     * Bit position in integer setting 5, which okCommand sets. It is also passed to openItem as
     * the provider type.
     */
    public int uiSectionIndex;
    /**
     * Chooses whether okCommand logs in the stored account (true) or opens a new-account form
     * (false).
     */
    public boolean addAddress;
    public Command okCommand;
    public Command declineCommand;
    public MenuScreen promptScreen;
    public Command pushOkCommand;
    public String pushAccountId;
    /**
     * True only inside resume, while the last event is being replayed.
     */
    public boolean replaying;
    public Display appDisplay;
    /**
     * Event most recently dispatched by handleEvent, and the one resume replays. consumePending
     * and showNoticeScreen check its type, and the download and idle handling read its slots.
     */
    public Object[] lastRequestedEvent;

    /**
     * Rebuilds the screen for a form type; goBack and goBackTo call it after a cancel, a back
     * command or a pending screen. Unknown types do nothing. For example, goBackTo(-1) while a
     * notice covers form 264 passes previousHandle 264 here, which shows the stored message screen
     * again.
     */
    private void dispatchAction(int action, AccountView accountView) {
        switch (action) {
            case 256:
                goHome(0);
                return;
            // the activation-code screen goes back to the login form, as its cancel does (4106)
            case 277:
            case 257:
                // An existing edit form is shown again so typed values survive. Only without one
                // is the stored account read again, with forceEdit set so no auto-login is tried.
                if (editScreen == null) {
                    openStoredItem(true, true, true);
                    return;
                }
                formType = 257;
                editScreen.showForm();
                return;
            case 258:
                // Without an edit form, openItem(-1, null) either loads the current account or
                // builds a blank form with no provider flag check.
                if (editScreen == null) {
                    openItem(-1, null);
                    return;
                }
                formType = 258;
                editScreen.showForm();
                return;
            case 259:
            case 260:
            case 261:
            case 262:
            case 272:
                // Compose form types return to the compose screen: with null addresses,
                // setPickerResult re-derives formType from the compose screen's mode and resumes
                // it.
                setPickerResult(null, false);
                return;
            case 264:
                if (itemScreen != null && itemOptions != null) {
                    formType = 264;
                    // A message screen reached from search goes back to the folder listing instead
                    // of the message.
                    if (itemOptions.hasSearch()) {
                        controller.handleEvent(eventShowFolder("", false));
                        return;
                    }
                    setScreen(itemScreen);
                    return;
                }
                break;
            case 268:
                // Without loaded folders there is no listing to return to, so the home screen is
                // used.
                if (accountView != null && accountView.folders != null) {
                    controller.handleEvent(eventShowFolder(LocaleStrings.getString(196), false));
                    return;
                }
                goHome(0);
                return;
            case 273:
                if (promptScreen != null) {
                    showPending(promptScreen);
                    return;
                }
                break;
            case 274: {
                // Builds a fresh edit form for the current account from its config slots, as
                // openItem does, but without display name and address and with different mode
                // flags.
                formType = 274;
                int accountIndex = MailController.getCurrentAccountIndex();
                String[] accountConfig = MailController.getAccountConfig(accountIndex);
                int providerType = Integer.parseInt(accountConfig[0]);
                boolean pushAll = "all".equals(accountConfig[19]);
                int providerId = Integer.parseInt(accountConfig[0]);
                Image providerIcon = MailController.providerIcon(accountConfig, getCanvasWidth());
                String userName = accountConfig[5];
                String password = MailController.getDecryptedField(accountConfig);
                String field8 = accountConfig[8];
                String domain = accountConfig[17];
                boolean savePassword = accountConfig[7].equals("1");
                boolean notFlagged;
                if (!MailController.isProviderFlagged(providerType)) {
                    notFlagged = true;
                } else {
                    notFlagged = false;
                }
                editScreen = new EditScreen(providerId, providerIcon, userName, password, field8, domain, savePassword, true,
                        false, false, accountIndex, null, null, this, notFlagged, pushAll);
                editScreen.showForm();
                return;
            }
            case 276:
                openHeaders(accountView);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the account form. With a current account its config fills the form; otherwise an empty
     * form for providerType is built. releaseScreens runs first, as for event 4113, which drops
     * the data loader, and formType becomes 258 so dispatchAction and setAccountDetails treat the
     * result as the account-edit path.
     */
    public final void openItem(int providerType, Object source) {
        releaseScreens(formType, 4113, true);
        formType = 258;
        int accountIndex = MailController.getCurrentAccountIndex();
        String[] accountConfig = MailController.getAccountConfig(accountIndex);
        if (accountConfig != null) {
            int configProvider = Integer.parseInt(accountConfig[0]);
            boolean pushAll = "all".equals(accountConfig[19]);
            // Slot 3 selects the theme before the form is built, so the form is drawn with that
            // theme.
            MailController.applyTheme(Integer.parseInt(accountConfig[3]), false);
            int providerId = Integer.parseInt(accountConfig[0]);
            Image providerIcon = MailController.providerIcon(accountConfig, getCanvasWidth());
            String displayName = accountConfig[4];
            String userName = accountConfig[5];
            String password = MailController.getDecryptedField(accountConfig);
            String field8 = accountConfig[8];
            String domain = accountConfig[17];
            String address = accountConfig[9];
            boolean savePassword = accountConfig[7].equals("1");
            boolean notFlagged;
            if (MailController.isProviderFlagged(configProvider)) {
                notFlagged = false;
            } else {
                notFlagged = true;
            }
            editScreen = new EditScreen(providerId, providerIcon, displayName, userName, password, field8, domain, address,
                    savePassword, false, false, true, accountIndex, source, null, this, notFlagged, pushAll);
            editScreen.showForm();
            return;
        }
        // No current account: the dirty mark is cleared and a blank form is built for providerType
        // with that provider's domain and image.
        dataManager.markDirty(false);
        boolean notFlagged = false;
        boolean pushAll = "all".equals(MailController.getDefaultPushMode(providerType));
        // With providerType -1, as dispatchAction passes it, the provider check is skipped and
        // notFlagged stays false; the default push mode is still looked up for -1.
        if (providerType > -1) {
            if (MailController.isProviderFlagged(providerType)) {
                notFlagged = false;
            } else {
                notFlagged = true;
            }
        }
        editScreen = new EditScreen(providerType, MailController.makeProviderImage((short) providerType, getCanvasWidth()), "", "",
                "", MailController.getProviderDomain(providerType), true, false, false, true, -1, source, null, this,
                notFlagged, pushAll);
        editScreen.showForm();
    }

    /**
     * Logs in the current account when its saved credentials allow, otherwise shows the login
     * form. It returns false when there is no account, or when the login form is already up (form
     * 257), or when allowEdit is false; handleEvent then applies the typed details itself. Every
     * other outcome returns true, and collectGarbage only adds a System.gc call.
     */
    public final boolean openStoredItem(boolean collectGarbage, boolean allowEdit, boolean forceEdit) {
        int accountIndex = MailController.getCurrentAccountIndex();
        String[] accountConfig = MailController.getAccountConfig(accountIndex);
        if (accountConfig != null) {
            int providerType = Integer.parseInt(accountConfig[0]);
            boolean providerOption = "1".equals(MailController.getProviderField(providerType, (short) 7));
            boolean sessionValid = MailController.isSessionValid(accountIndex);
            boolean savePassword = accountConfig[7].equals("1");
            boolean passwordEmpty = ResourceUtil.isEmpty(MailController.getDecryptedField(accountConfig));
            int loggedIn;
            // Bit 2 of slot 14 chooses between starting a session and replaying the last event.
            // For example, "3" gives 3 & 2 = 2, so loggedIn is 1, while the "1" that
            // setAccountDetails stores for a new account gives 0. A non-numeric slot counts as 0.
            if ((MailController.parseIntOrDefault(accountConfig[14], 0) & 2) == 0) {
                loggedIn = 0;
            } else {
                loggedIn = 1;
            }
            // Auto-login needs a saved password plus one of two things: a provider whose field 7
            // is "1" with a non-empty stored password, or any other provider with a valid session.
            // forceEdit skips auto-login.
            if (!forceEdit && (savePassword && providerOption && !passwordEmpty
                    || savePassword && !providerOption && sessionValid)) {
                if (loggedIn == 0) {
                    dataManager.startAccountSession(accountIndex, MailController.getDecryptedField(accountConfig),
                            LocaleStrings.getString(LocaleStrings.connectingText), false, false, null);
                    return true;
                }
                // Already flagged: slot 1 is cleared, and the last event is wrapped in a 4107
                // code-entry event whose return event is a 4106 back event.
                MailController.setAccountField(accountIndex, 1, "", true);
                controller.handleEvent(eventMove(lastRequestedEvent, eventBack()));
                if (collectGarbage) {
                    System.gc();
                }
            } else {
                if (formType == 257 || !allowEdit) {
                    if (collectGarbage) {
                        System.gc();
                    }
                    return false;
                }
                boolean pushAll = "all".equals(accountConfig[19]);
                Image providerIcon = MailController.providerIcon(accountConfig, getCanvasWidth());
                String userName = accountConfig[5];
                String password = MailController.getDecryptedField(accountConfig);
                String field8 = accountConfig[8];
                String domain = accountConfig[17];
                boolean savePasswordFlag = accountConfig[7].equals("1");
                boolean notFlagged;
                if (!MailController.isProviderFlagged(providerType)) {
                    notFlagged = true;
                } else {
                    notFlagged = false;
                }
                editScreen = new EditScreen(providerType, providerIcon, userName, password, field8, domain, savePasswordFlag,
                        true, false, false, accountIndex, null, null, this, notFlagged, pushAll);
                // Form 257 marks the login form, so a later openStoredItem call made while this
                // form is up returns false.
                formType = 257;
                editScreen.showForm();
                if (collectGarbage) {
                    System.gc();
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the details typed into the login or account form, then connects or refreshes. When
     * accountExists reports a clash, the only effects are markDirty(false) and an alert with
     * string 52. An existing account is updated slot by slot and persisted; a new one gets a
     * 28-slot config handed to setPendingRow. A session is started for a new account and on the
     * login path, but never for the account-form edit of an existing account.
     */
    public final void setAccountDetails(int accountIndex, String displayName, String address, String userName, String domain,
            String password, String unused, boolean savePassword, Object source, int providerType, boolean pushAll,
            boolean keepIndex) {
        this.dataManager.markDirty(false);
        int userChanged = 0;
        int pushChanged = 0;
        // -1 stands for the current account.
        if (accountIndex == -1) {
            accountIndex = MailController.getCurrentAccountIndex();
        }
        int isNew = 0;
        String[] accountConfig = MailController.getAccountConfig(accountIndex);
        boolean ownAddressEmpty = false;
        String previousUser = "";
        int startSession = 1;
        boolean pushEnabled;
        if (accountConfig == null) {
            isNew = 1;
            // A new account starts from an empty config; slots not assigned below stay null.
            accountConfig = new String[28];
            pushEnabled = false;
        } else {
            pushEnabled = "1".equals(accountConfig[18]);
        }
        String[] providerRow = MailController.getProviderRow(providerType);
        // Provider row field 7 must be "1" for the password to be stored at all.
        boolean storePassword = "1".equals(providerRow[7]);
        if (!MailController.accountExists(userName, providerType, accountIndex, domain)) {
            if (isNew == 0) {
                if (domain == null) {
                    domain = "";
                }
                // User name and domain are compared as one joined string, so moving the '@'
                // between them counts as no change. For example, "ann" with "@host" matches a
                // stored "ann@host" with an empty domain.
                if (!new StringBuffer().append(userName).append(domain).toString()
                        .equals(new StringBuffer().append(accountConfig[5]).append(accountConfig[17]).toString())) {
                    userChanged = 1;
                } else {
                    userChanged = 0;
                }
                int passwordChanged;
                if (password.equals(MailController.getDecryptedField(accountConfig))) {
                    passwordChanged = 0;
                } else {
                    passwordChanged = 1;
                }
                // Boolean equality: pushChanged is 1 exactly when the requested push mode differs
                // from whether slot 19 is "all".
                if (pushAll == "all".equals(accountConfig[19])) {
                    pushChanged = 0;
                } else {
                    pushChanged = 1;
                }
                if (userChanged != 0) {
                    previousUser = accountConfig[5];
                }
                // Account-form path: an empty address is rebuilt from the stored provider type, an
                // empty display name falls back to the address, and no session will be started.
                if (displayName != null && address != null) {
                    if (ResourceUtil.isEmpty(address)) {
                        address = buildAddress(userName, domain, Integer.parseInt(accountConfig[0]));
                    }
                    if (ResourceUtil.isEmpty(displayName)) {
                        displayName = address;
                    }
                    startSession = 0;
                    MailController.setAccountField(accountIndex, 4, displayName, false);
                    MailController.setAccountField(accountIndex, 9, address, false);
                } else {
                    // On the login path, the display name and address are filled in only when
                    // isOwnAddressEmpty reports true. No address is built for provider types 0 and
                    // 4.
                    ownAddressEmpty = MailController.isOwnAddressEmpty(accountIndex);
                    if (ownAddressEmpty) {
                        MailController.setAccountField(accountIndex, 4, userName, false);
                        if (ResourceUtil.isEmpty(address) && providerType != 0 && providerType != 4) {
                            address = buildAddress(userName, domain, providerType);
                            MailController.setAccountField(accountIndex, 9, address, false);
                            displayName = userName;
                        } else {
                            displayName = userName;
                        }
                    }
                }
                String storedPassword;
                // Non-short-circuit & on booleans: the password is kept only when the user asked
                // and the provider allows it; otherwise an empty string is written.
                if (savePassword & storePassword) {
                    storedPassword = password;
                } else {
                    storedPassword = "";
                }
                MailController.setAccountField(accountIndex, 6, storedPassword, false);
                String saveFlag;
                if (savePassword) {
                    saveFlag = "1";
                } else {
                    saveFlag = "0";
                }
                MailController.setAccountField(accountIndex, 7, saveFlag, false);
                MailController.setAccountField(accountIndex, 5, userName, false);
                MailController.setAccountField(accountIndex, 17, domain, false);
                // A changed or unsaved password resets slot 18 to "0" and stamps slot 16 with the
                // current time minus one millisecond.
                if (passwordChanged != 0 || !savePassword) {
                    MailController.setAccountField(accountIndex, 18, "0", false);
                    MailController.setAccountField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L),
                            false);
                }
                if (userChanged != 0) {
                    MailController.setAccountField(accountIndex, 18, "0", false);
                }
                // Only the login path (name and address both null) reaches this with a changed
                // user. The identity is rewritten from the new name, the address is rebuilt, and
                // slot 20, which appendSignature reads, is emptied.
                if (userChanged != 0 && displayName == null && address == null) {
                    startSession = 1;
                    MailController.setAccountField(accountIndex, 5, userName, false);
                    MailController.setAccountField(accountIndex, 17, domain, false);
                    MailController.setAccountField(accountIndex, 4, userName, false);
                    MailController.setAccountField(accountIndex, 9, buildAddress(userName, domain, providerType), false);
                    MailController.setAccountField(accountIndex, 20, "", false);
                }
                String finalPassword;
                if (!(savePassword & storePassword)) {
                    finalPassword = "";
                } else {
                    finalPassword = password;
                }
                // Slot 6 is written again by the same rule, just before persistAccount saves the
                // account.
                MailController.setAccountField(accountIndex, 6, finalPassword, false);
                MailController.persistAccount(accountIndex);
            } else {
                // A new account keeps only the part of the user name before '@': "ann@host"
                // becomes "ann", and the domain argument supplies the rest.
                int indexOf = userName.indexOf("@");
                if (indexOf != -1 && indexOf < userName.length()) {
                    userName = userName.substring(0, indexOf);
                }
                String pushMode;
                if (!pushAll) {
                    pushMode = "off";
                } else {
                    pushMode = "all";
                }
                if (ResourceUtil.isEmpty(displayName)) {
                    displayName = userName;
                }
                accountConfig[4] = displayName;
                String saveFlag;
                if (savePassword) {
                    saveFlag = "1";
                } else {
                    saveFlag = "0";
                }
                accountConfig[7] = saveFlag;
                accountConfig[5] = userName;
                accountConfig[12] = "";
                accountConfig[20] = "";
                accountConfig[21] = "0";
                accountConfig[22] = "0";
                accountConfig[23] = "0";
                accountConfig[24] = "0";
                // Slots 25, 3, 1 and 2 are copied from provider row fields 14, 2, 0 and 1.
                accountConfig[25] = providerRow[14];
                accountConfig[26] = LocaleStrings.getString(LocaleStrings.accountDefaultText);
                accountConfig[19] = pushMode;
                if (ResourceUtil.isEmpty(address)) {
                    accountConfig[9] = buildAddress(userName, domain, providerType);
                } else {
                    accountConfig[9] = address;
                }
                accountConfig[8] = "";
                accountConfig[3] = providerRow[2];
                accountConfig[1] = providerRow[0];
                accountConfig[2] = providerRow[1];
                accountConfig[0] = Integer.toString(providerType);
                if (domain == null) {
                    domain = "";
                }
                accountConfig[17] = domain;
                // Slot 14 starts as "1", whose bit 2 is clear, so openStoredItem later starts a
                // session for this account instead of replaying.
                accountConfig[14] = String.valueOf(1);
                String storedPassword;
                if (savePassword & storePassword) {
                    storedPassword = password;
                } else {
                    storedPassword = "";
                }
                MailController.setEncryptedField(accountConfig, storedPassword);
                MailController dataManager = this.dataManager;
                int rowIndex;
                // With keepIndex false, the row is stored one below accountIndex (accountIndex 3
                // uses row 2), and the account is selected and persisted at once. With keepIndex
                // true, as handleEvent passes it for a login, the row keeps its index and nothing
                // is persisted here.
                if (!keepIndex) {
                    rowIndex = accountIndex - 1;
                } else {
                    rowIndex = accountIndex;
                }
                dataManager.setPendingRow(accountConfig, rowIndex);
                if (!keepIndex) {
                    this.dataManager.markDirty(true);
                    MailController.setCurrentAccountIndex(accountIndex);
                    MailController.persistIfDirty();
                }
            }
            // Starting a session detaches the old loader first. reconnect is false only for an
            // existing account whose user did not change, whose own address was not empty and
            // whose session is still valid.
            if (startSession != 0) {
                MailController.removeListener((OverlayListener) dataLoader);
                dataLoader = null;
                boolean sessionValid = MailController.isSessionValid(accountIndex);
                boolean reconnect;
                if (isNew == 0 && !ownAddressEmpty && userChanged == 0 && sessionValid) {
                    reconnect = false;
                } else {
                    reconnect = true;
                }
                MailController dataManager = this.dataManager;
                String message;
                if (isNew == 0) {
                    message = LocaleStrings.getString(LocaleStrings.connectingText);
                } else {
                    message = LocaleStrings.getString(207);
                }
                dataManager.startAccountSession(accountIndex, password, message, reconnect, pushAll, previousUser);
                ResourceUtil.invalidateCache(false);
                System.gc();
                return;
            }
            // No session on the account-form path. For form 258 with the same user, the view is
            // refreshed, through refreshFolders when push was on and its mode changed. A changed
            // user with a non-empty previous user instead queues a send built from the stored
            // slots.
            if (formType == 258) {
                if (userChanged == 0 || isNew != 0) {
                    if (pushEnabled && pushChanged != 0) {
                        refreshFolders(pushAll, eventRefresh());
                        return;
                    }
                    controller.handleEvent(eventRefresh());
                    return;
                }
                if (!ResourceUtil.isEmpty(previousUser)) {
                    this.dataManager.queueSend(accountConfig[10], accountConfig[2], accountConfig[8],
                            Integer.parseInt(accountConfig[0]), true, false, previousUser, accountConfig[13]);
                }
            } else if (formType == 268) {
                String pendingText = ((AccountView) source).pendingText;
                return;
            }
            return;
        }
        this.dataManager.showAlert(LocaleStrings.getString(52), false);
    }

    /**
     * Handles a new-mail notification. parseCsvList turns its text into int pairs of account id
     * (matched against slot 13) and message count. Unread counts are updated per account, then one
     * prompt or overlay is shown through showNewMail. While the idle prompt is up the message is
     * ignored. Every other path clears hasPushConnections, which marks a start by the push
     * registry, and falls back to goHome when nothing else was shown.
     */
    public final void handleNotification(String message, String unused) {
        if (!inIdleMode) {
            if (this.hasPushConnections && ResourceUtil.isEmpty(message)) {
                this.hasPushConnections = false;
                goHome(0);
                return;
            }
            try {
                if (!ResourceUtil.isEmpty(message)) {
                    Vector entries = MailController.parseCsvList(message);
                    if (entries.size() == 0) {
                        throw new IllegalArgumentException("Invalid notification message.");
                    }
                    boolean foundCurrent = false;
                    int currentAccountIndex = MailController.getCurrentAccountIndex();
                    int entryIndex = 0;
                    int accountsWithMail = 0;
                    int unknownAccountId = -1;
                    int totalCount = 0;
                    int targetIndex = -1;
                    while (entryIndex < entries.size()) {
                        int[] entry = (int[]) entries.elementAt(entryIndex);
                        int accountId = entry[0];
                        int count = entry[1];
                        // Only ids from 1 to 99 are looked up; others are skipped without counting
                        // as unknown.
                        if (accountId >= 1 && accountId <= 99) {
                            int index = MailController.findAccountIndex((short) 13, Integer.toString(accountId));
                            if (index != -1) {
                                if (count != 0) {
                                    accountsWithMail++;
                                    // targetIndex follows each account with mail until the current
                                    // account is seen, then stays on it. With pairs (5,2) and
                                    // (7,3) where neither id is the current account, the target is
                                    // account 7's index; if id 5 maps to the current account, the
                                    // target stays there.
                                    if (!foundCurrent) {
                                        targetIndex = index;
                                        if (index == currentAccountIndex) {
                                            foundCurrent = true;
                                        }
                                    }
                                    // Counts add up while all of them are non-negative. One
                                    // negative count pins totalCount at -1, which still passes the
                                    // non-zero test below but gives an empty count text.
                                    if (totalCount >= 0) {
                                        if (count >= 0) {
                                            totalCount += count;
                                        } else {
                                            totalCount = -1;
                                        }
                                    }
                                    setUnreadCount(index, count);
                                }
                            } else {
                                // remembers the last id that has no account on this device
                                unknownAccountId = accountId;
                            }
                        }
                        entryIndex++;
                    }
                    if (totalCount != 0) {
                        MailController.notifyListeners("");
                        String accountKey = MailController.getAccountField(targetIndex, 10);
                        AccountView accountView = dataManager.accountView;
                        // The open view is passed on only when it belongs to the target account,
                        // matched through slot 10.
                        if (accountView != null && !accountView.key.equals(accountKey)) {
                            accountView = null;
                        }
                        int unread = MailController.parseIntOrDefault(MailController.getAccountField(targetIndex, 11), 0);
                        String countLabel;
                        // parseIntOrDefault falls back to 0, so only a stored -1 drops the label;
                        // slot 11 holding "4" gives "(4)".
                        if (unread != -1) {
                            countLabel = new StringBuffer().append("(").append(unread).append(")").toString();
                        } else {
                            countLabel = "";
                        }
                        String text;
                        // One account with mail is named (slot 5, or slot 9 when that is empty)
                        // together with its own stored count. Several accounts use string 107 with
                        // the summed count.
                        if (accountsWithMail <= 1) {
                            String countText = formatCount(
                                    MailController.parseIntOrDefault(MailController.getAccountField(targetIndex, 11), 0),
                                    true);
                            String accountName = MailController.getAccountField(targetIndex, 5);
                            if (ResourceUtil.isEmpty(accountName)) {
                                accountName = MailController.getAccountField(targetIndex, 9);
                            }
                            text = LocaleStrings.getString(106, new String[]{accountName, countText});
                        } else {
                            String countText = formatCount(totalCount, true);
                            text = LocaleStrings.getString(107, new String[]{countText});
                        }
                        showNewMail(accountView, targetIndex, accountsWithMail, text, countLabel, this.hasPushConnections,
                                true);
                        this.hasPushConnections = false;
                    } else if (this.hasPushConnections && unknownAccountId != -1) {
                        pushAccountId = new StringBuffer().append("").append(unknownAccountId).toString();
                        MailController.applyTheme(1, true);
                        pushOkCommand = new Command(LocaleStrings.getString(174), 4, 1);
                        MenuScreen pushScreen = OptionsScreen.buildTwoButtonScreen(LocaleStrings.getString(29), pushOkCommand, null, this,
                                1114672, false, false, false);
                        previousHandle = formType;
                        formType = 270;
                        pushScreen.clearImage();
                        showPending(pushScreen);
                        this.hasPushConnections = false;
                    }
                }
            } catch (Exception e) {}
            if (this.hasPushConnections) {
                this.hasPushConnections = false;
                goHome(0);
            }
        }
    }

    /**
     * Answers commands from the prompts and screens this controller builds. Commands are matched
     * by object identity against the stored Command fields, then by screen or form type. Each
     * prompt creates new Command objects, so only the latest prompt's buttons match.
     */
    public final void handleCommand(Command command, Widget widget, MenuScreen screen) {
        if (command == okCommand) {
            // Records the accepted prompt as a bit: uiSectionIndex 3 ORs 8 into setting 5, and
            // persistIfDirty saves it.
            MailController.setIntSetting((short) 5, MailController.getIntSetting((short) 5) | 1 << uiSectionIndex);
            MailController.persistIfDirty();
            if (!explicitWithoutWebOption) {
                if (addAddress) {
                    openStoredItem(false, true, false);
                } else {
                    openItem(uiSectionIndex, null);
                }
            } else {
                resumeEdit(true);
            }
            promptScreen = null;
            return;
        }
        if (command == this.declineCommand) {
            if (explicitWithoutWebOption) {
                resumeEdit(false);
            } else {
                goHome(0);
            }
            promptScreen = null;
            return;
        }
        if (command == pushOkCommand) {
            short provider = MailController.getSelectedProvider();
            dataManager.queueSend(pushAccountId, MailController.getProviderField(provider, (short) 1), "1234567890",
                    provider, true, false, "", pushAccountId);
            return;
        }
        // yesCommand is the second button of the new-mail prompt. With an account view tagged, it
        // attaches the overlay again, repaints and goes back to the previous form; without one it
        // goes home.
        if (command == yesCommand) {
            if (newMailScreen.tag != null) {
                if (newMailOverlay != null) {
                    setNewMailOverlay(true);
                    setScreen(currentScreen);
                }
                goBack(newMailScreen.tag);
                return;
            }
            goHome(0);
            return;
        }
        // noCommand with a tagged view opens that view's current mailbox; without a view it logs
        // in the current account.
        if (command == noCommand) {
            if (newMailScreen.tag == null) {
                openStoredItem(false, true, false);
                return;
            }
            openCurrentMailbox(newMailScreen.tag);
            return;
        }
        // Back on the download screen returns to the event stored in slot 2 of the 4118 event and
        // drops the attachment bytes; back anywhere else is ignored.
        if (command == MenuScreen.backCommand) {
            if (screen == downloadScreen) {
                Object[] event = lastRequestedEvent;
                if (((Short) event[0]).shortValue() == 4118) {
                    Object[] returnEvent = (Object[]) event[2];
                    controller.handleEvent(returnEvent);
                    ResourceUtil.attachmentData = null;
                    System.gc();
                    return;
                }
            }
            return;
        }
        // Save on the download screen: shows a wait message, looks up the attachment's file name,
        // writes the file and shows the result for three seconds. It then dispatches the 4118
        // event again, which rebuilds the download screen.
        if (command == downloadCommand) {
            if (screen == downloadScreen) {
                Object[] event = lastRequestedEvent;
                if (((Short) event[0]).shortValue() == 4118) {
                    setScreen(OptionsScreen.buildInfoScreen(1114672, LocaleStrings.getString(201), this, lastRequestedEvent));
                    flushRepaint();
                    String attachmentId = (String) event[1];
                    String fileName = "image.png";
                    try {
                        AccountView accountView = dataManager.accountView;
                        FolderList folderList = null;
                        if (accountView != null) {
                            folderList = accountView.folders;
                        }
                        // The file name comes from the current message's tag list, at the position
                        // where its note list holds attachmentId. Any failure, such as a missing
                        // folder list, keeps "image.png".
                        MessageFolder folder = folderList.getMailbox().head;
                        String uid = folder.getUid(folder.sortOrder);
                        Vector[] tagLists = folder.tagLists;
                        Vector[] noteLists = folder.noteLists;
                        int index = folder.indexOf(uid);
                        for (int i = 0; i < tagLists[index].size(); i++) {
                            if (((String) noteLists[index].elementAt(i)).equals(attachmentId)) {
                                fileName = (String) tagLists[index].elementAt(i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        fileName = "image.png";
                    }
                    boolean saved;
                    try {
                        // Quotes become spaces, the ends are trimmed and inner spaces become
                        // underscores, so a quoted "my pic.png" becomes my_pic.png.
                        fileName = fileName.replace('"', ' ').trim().replace(' ', '_');
                        ResourceUtil.writeFile((short) 1, fileName, ResourceUtil.attachmentData, false);
                        saved = true;
                    } catch (IOException e) {
                        saved = false;
                        setScreen(OptionsScreen.buildInfoScreen(1114672, LocaleStrings.getString(78), this, lastRequestedEvent));
                        flushRepaint();
                        try {
                            // flushRepaint has already painted the message, so the screen stays
                            // readable while this thread sleeps for three seconds.
                            Thread.sleep(3000);
                        } catch (Exception e2) {}
                    } catch (Exception e) {
                        // the file already exists: ask whether to overwrite it
                        overwriteCommand = new Command(LocaleStrings.getString(174), 1, 1);
                        skipCommand = new Command(LocaleStrings.getString(164), 1, 1);
                        MenuScreen overwritePrompt = OptionsScreen.buildTwoButtonScreen(
                                LocaleStrings.getString(27, new String[]{fileName}), overwriteCommand, skipCommand, this, 1114673,
                                false, false, false);
                        overwritePrompt.tag = fileName;
                        setScreen(overwritePrompt);
                        flushRepaint();
                        return;
                    }
                    if (saved) {
                        setScreen(OptionsScreen.buildInfoScreen(1114672, LocaleStrings.getString(1), this, lastRequestedEvent));
                        flushRepaint();
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {}
                    }
                    controller.handleEvent(event);
                    flushRepaint();
                    System.gc();
                    return;
                }
            }
            return;
        }
        // Form 265 means a pending screen is up. Unless it is the link prompt, any command ends
        // idle mode, restarts the idle clock and resumes whatever the tag holds. A screen tag is
        // shown again, an event tag is dispatched again (the idle prompt's tag is the last event),
        // and no tag goes back to the previous form.
        if (formType == 265) {
            if (urlPromptScreen == null) {
                idleStart = System.currentTimeMillis();
                inIdleMode = false;
                if (!inIdleMode) {
                    idleAlertShown = false;
                }
                Object tag = screen.tag;
                if (tag != null) {
                    if (tag instanceof MenuScreen) {
                        showPending((MenuScreen) tag);
                        return;
                    }
                    Object[] event = (Object[]) tag;
                    controller.handleEvent(event);
                    return;
                }
                goBack(dataManager.accountView);
                return;
            }
            // On the link prompt, only editCommand opens the URL through platformRequest and then
            // refreshes directly. Either button clears the prompt and goes back.
            if (command == MenuScreen.editCommand) {
                try {
                    midletInstance.platformRequest(pendingUrl);
                    instance.refreshAll(true, false, true);
                } catch (Exception e) {}
            }
            pendingUrl = null;
            urlPromptScreen = null;
            goBack(dataManager.accountView);
            return;
        }
        // Overwrite retries the write with the overwrite flag and shows the result for three
        // seconds. Both buttons then return to the download's stored return event.
        if (command == overwriteCommand || command == skipCommand) {
            if (command == overwriteCommand) {
                String fileName = (String) screen.tag;
                boolean saved;
                try {
                    ResourceUtil.writeFile((short) 1, fileName, ResourceUtil.attachmentData, true);
                    saved = true;
                } catch (Exception e) {
                    saved = false;
                }
                MenuScreen resultScreen;
                if (saved) {
                    resultScreen = OptionsScreen.buildInfoScreen(1114672, LocaleStrings.getString(1), this, lastRequestedEvent);
                } else {
                    resultScreen = OptionsScreen.buildInfoScreen(1114672, LocaleStrings.getString(78), this, lastRequestedEvent);
                }
                setScreen(resultScreen);
                flushRepaint();
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {}
            }
            Object[] event = lastRequestedEvent;
            if (((Short) event[0]).shortValue() == 4118) {
                Object[] returnEvent = (Object[]) event[2];
                controller.handleEvent(returnEvent);
                ResourceUtil.attachmentData = null;
                System.gc();
                return;
            }
        }
    }

    /**
     * Central dispatcher for event arrays, synchronized so events are handled one at a time. Slot
     * 0 holds the Short type code; the other slots depend on the type and are read with casts, so
     * a wrong layout throws ClassCastException or ArrayIndexOutOfBoundsException. Types 4108, 4112
     * and 4115 are handled before awaitReady and so work before initialize has run; the rest wait
     * for it. The return value is always 0.
     */
    public final synchronized int handleEvent(Object[] event) {
        setOverlayListener(null);
        short eventType = ((Short) event[0]).shortValue();
        // With slot 11 of the current account at "0", the new-mail overlay is hidden. The one
        // exception is a folder event (4096), which hides it only when the mailbox is armed.
        if ("0".equals(MailController.getAccountField(MailController.getCurrentAccountIndex(), 11))) {
            if (eventType == 4096) {
                AccountView view = this.dataManager.accountView;
                boolean viewed = false;
                if (view != null && view.folders != null) {
                    Mailbox mailbox = view.folders.getMailbox();
                    if (mailbox != null) {
                        viewed = mailbox.armed;
                    }
                }
                if (viewed) {
                    setNewMailOverlay(false);
                }
            } else {
                setNewMailOverlay(false);
            }
        }
        // replaying is on only while resume() replays the last event. Pending, notice, edit
        // and compose screens are re-shown rather than rebuilt, so their state survives the pause.
        if (controller.replaying) {
            if (formType == 257 || formType == 258 || formType == 274) {
                goBackTo((short) -1);
                return 0;
            }
            if (formType == 265 && pendingScreen != null) {
                consumePending();
                return 0;
            }
            if (formType == 278 && !ResourceUtil.isEmpty(noticeText)) {
                showNoticeScreen(-1, false);
                return 0;
            }
            if (formType == 259 || formType == 261 || formType == 262 || formType == 260) {
                // Setting slot 4 to true makes openCompose reuse the existing compose screen
                // instead of building a new one.
                lastRequestedEvent[4] = new Boolean(true);
                AccountView view = this.dataManager.accountView;
                if (view != null) {
                    switch (((Short) lastRequestedEvent[0]).shortValue()) {
                        case 4097:
                            openCompose(lastRequestedEvent, view, 259);
                            return 0;
                        case 4098:
                            openCompose(lastRequestedEvent, view, 261);
                            return 0;
                        case 4099:
                            openCompose(lastRequestedEvent, view, 262);
                            return 0;
                        case 4100:
                            openCompose(lastRequestedEvent, view, 260);
                            return 0;
                        default:
                            return 0;
                    }
                }
            }
        }
        // The event is stored before the type checks, so even events handled below become the
        // replay target; a 4116 event then replaces it with its own saved event.
        lastRequestedEvent = event;
        // 4108 is what onIdle(false) dispatches; it refreshes through refreshAll without the
        // direct flag.
        if (eventType == 4108) {
            refreshAll(true, false, false);
            return 0;
        }
        // 4112, built by eventRefresh, clears every screen, refreshes the loader and returns home.
        if (eventType == 4112) {
            setNewMailOverlay(false);
            releaseScreens(formType, eventType, true);
            if (dataLoader != null) {
                dataLoader.refresh();
            }
            goHome(0);
            return 0;
        }
        if (eventType == 4115) {
            showPending(OptionsScreen.buildAboutScreen(this, true, MailController.getAccountCount()));
            return 0;
        }
        awaitReady();
        AccountView accountView = this.dataManager.accountView;
        // Login event, laid out as composeTo builds it: slot 1 user, 2 password, 3 provider
        // Integer, 4 save flag Boolean, 7 account index, 8 push flag. Slots 5 and 6 carry the next
        // and return events, which are not read here.
        if (eventType == 4103) {
            boolean savePassword = ((Boolean) event[4]).booleanValue();
            String userName = (String) event[1];
            String domain = "";
            int indexOf = userName.indexOf("@");
            // The domain keeps its '@': "ann@host" becomes user "ann" and domain "@host", which
            // buildAddress then uses without adding another '@'.
            if (indexOf > -1) {
                domain = userName.substring(indexOf, userName.length());
                userName = userName.substring(0, indexOf);
            }
            MailController.removeListener((OverlayListener) dataLoader);
            // A stored account logs in on its own. Only when openStoredItem returns false are the
            // typed details saved, with keepIndex true.
            if (!openStoredItem(true, true, false)) {
                int providerType = ((Integer) event[3]).intValue();
                int accountIndex = ((Integer) event[7]).intValue();
                boolean pushAll = ((Boolean) event[8]).booleanValue();
                setAccountDetails(accountIndex, null, null, userName, domain, (String) event[2], null, savePassword, null,
                        providerType, pushAll, true);
            }
            releaseScreens(formType, eventType, false);
            return 0;
        }
        if (eventType != 4096) {
            // Compose events 4097 to 4100 map to compose form types 259, 261, 262 and 260; with no
            // account view nothing opens.
            if (eventType >= 4097 && eventType <= 4100) {
                releaseScreens(formType, eventType, true);
                if (accountView != null) {
                    switch (((Short) event[0]).shortValue()) {
                        case 4097:
                            openCompose(event, accountView, 259);
                            return 0;
                        case 4098:
                            openCompose(event, accountView, 261);
                            break;
                        case 4099:
                            openCompose(event, accountView, 262);
                            return 0;
                        case 4100:
                            openCompose(event, accountView, 260);
                            return 0;
                        default:
                            break;
                    }
                }
            } else if (eventType != 4101) {
                // 4107 shows the code-entry screen for the current account, carrying slot 1 as the
                // event to run and slot 2 as the return event.
                if (eventType == 4107) {
                    AccountView currentView = this.dataManager.accountView;
                    Object[] moveEvent = (Object[]) event[1];
                    Object[] returnEvent = (Object[]) event[2];
                    formType = 277;
                    int accountIndex = MailController.getCurrentAccountIndex();
                    OptionsScreen optionsScreen = new OptionsScreen(this);
                    showPending(optionsScreen.buildCodeEntryScreen(optionsScreen, accountIndex, currentView, null, moveEvent,
                            returnEvent));
                    return 0;
                }
                // 4102 opens or pages the current message. Slot 1 is the direction: 1 for the next
                // body page, -1 for the previous one, any other value just opens the message.
                if (eventType == 4102) {
                    releaseScreens(formType, eventType, true);
                    short direction = ((Short) event[1]).shortValue();
                    AccountView currentView = this.dataManager.accountView;
                    AccountView view = this.dataManager.accountView;
                    FolderList folderList = null;
                    if (view != null) {
                        folderList = view.folders;
                    }
                    if (folderList != null) {
                        Mailbox mailbox = folderList.getMailbox();
                        if (mailbox != null) {
                            MessageFolder folder = mailbox.head;
                            if (folder != null) {
                                if (folder.loaded) {
                                    boolean fetching = false;
                                    String uid = folder.getUid(folder.sortOrder);
                                    MailRecord entry = folder.getEntry(uid);
                                    // An entry exists once a body page has been fetched;
                                    // pageOffsets, index and offset are read as that fetch left
                                    // them.
                                    if (entry != null) {
                                        if (direction != 1) {
                                            if (direction == -1) {
                                                int length = entry.pageOffsets.length;
                                                entry.loadState = -1;
                                                MailController dataManager = this.dataManager;
                                                int target;
                                                // With more than two child indexes, the previous
                                                // page starts at pageOffsets[index - 1 + offset - 1].
                                                // Otherwise it starts at 0.
                                                if (length > 2) {
                                                    target = entry.pageOffsets[entry.index - 1 + entry.offset - 1];
                                                } else {
                                                    target = 0;
                                                }
                                                dataManager.fetchBodyPage(target, 1248, mailbox, mailbox.folderPath,
                                                        uid, folder.getNameFor(uid), null, "", false, folder);
                                                fetching = true;
                                            }
                                        } else {
                                            entry.loadState = 1;
                                            fetching = true;
                                            // The index works out to index + offset: with index 2
                                            // and offset 1, the next page starts at
                                            // pageOffsets[3].
                                            this.dataManager.fetchBodyPage(
                                                    entry.pageOffsets[entry.index - 1 + entry.offset + 1], 1248, mailbox,
                                                    mailbox.folderPath, uid, folder.getNameFor(uid), null, "", false,
                                                    folder);
                                        }
                                    } else {
                                        // No entry yet, so the first page is requested with the
                                        // flag true. A true result means the body is at hand and
                                        // the entry is read again; a false result is treated as a
                                        // fetch still running.
                                        boolean failed;
                                        if (this.dataManager.fetchBodyPage(0, 1248, mailbox, mailbox.folderPath, uid,
                                                folder.getNameFor(uid), null, "", true, folder)) {
                                            failed = false;
                                        } else {
                                            failed = true;
                                        }
                                        if (failed) {
                                            fetching = true;
                                        } else {
                                            entry = folder.getEntry(uid);
                                        }
                                    }
                                    boolean unread;
                                    // Message state 0 counts as unread. An inactive mailbox marks
                                    // the message 1 and gets command 13 from the view; otherwise
                                    // setSeen asks for the seen flag once nothing is fetching.
                                    // State 2 becomes 3, the reverse of what toggleReadState does.
                                    if (folder.shortValues[folder.indexOf(uid)] == 0) {
                                        unread = true;
                                    } else {
                                        unread = false;
                                    }
                                    if (unread && !mailbox.active) {
                                        folder.shortValues[folder.indexOf(uid)] = 1;
                                        unread = false;
                                        currentView.sendCommand(13, new String[]{uid});
                                    } else if (unread && !fetching) {
                                        this.dataManager.setSeen(mailbox, uid, new short[]{3}, true);
                                    }
                                    if (folder.shortValues[folder.indexOf(uid)] == 2) {
                                        folder.shortValues[folder.indexOf(uid)] = 3;
                                    }
                                    formType = 264;
                                    String title = folder.getSubject(uid);
                                    String label = folder.getLabel(uid);
                                    boolean sameItem;
                                    // The message screen is rebuilt unless it already shows this
                                    // uid, without search, with its body shown. The address mode
                                    // carries over into the new OptionsScreen.
                                    if (itemScreen != null && itemOptions != null) {
                                        sameItem = true;
                                    } else {
                                        sameItem = false;
                                    }
                                    if (sameItem) {
                                        sameItem = itemOptions.messageId.equals(uid);
                                    }
                                    if (!sameItem || itemOptions.hasSearch() || !itemOptions.bodyShown) {
                                        short sortMode;
                                        if (itemOptions != null) {
                                            sortMode = itemOptions.addressMode;
                                        } else {
                                            sortMode = 0;
                                        }
                                        itemOptions = null;
                                        itemScreen = null;
                                        clearForm();
                                        System.gc();
                                        itemOptions = new OptionsScreen(this);
                                        itemOptions.addressMode = sortMode;
                                        itemScreen = itemOptions.buildItemScreen(uid, title, label, -1, currentView, fetching,
                                                folder);
                                        System.gc();
                                    }
                                    // A read body that is ready goes into the editor with
                                    // first-page and last-page flags. For example, index 1, offset
                                    // 0 and total 1 give first true, and last true because 1 - 1 +
                                    // 0 equals total - 1. A message still marked unread shows the
                                    // loading notice, and a running fetch shows notice 198.
                                    if (!fetching) {
                                        if (!unread) {
                                            if (sameItem && itemOptions.bodyShown) {
                                                setScreen(itemScreen);
                                                return 0;
                                            }
                                            int providerType = 0;
                                            int count = entry.count;
                                            String providerField = MailController
                                                    .getAccountField(MailController.getCurrentAccountIndex(), 0);
                                            if (!ResourceUtil.isEmpty(providerField)) {
                                                providerType = Integer.parseInt(providerField);
                                            }
                                            OptionsScreen options = itemOptions;
                                            boolean first;
                                            if (entry.offset != 0) {
                                                first = false;
                                            } else {
                                                first = true;
                                            }
                                            short loadState = entry.loadState;
                                            Vector entries = entry.entries;
                                            boolean last;
                                            if (entry.index - 1 + entry.offset != entry.total - 1) {
                                                last = false;
                                            } else {
                                                last = true;
                                            }
                                            itemScreen = options.buildEditor(first, loadState, entries, last, count,
                                                    providerType, mailbox.folderType, itemScreen);
                                            setScreen(itemScreen);
                                            return 0;
                                        }
                                        showNotice(LocaleStrings.getString(LocaleStrings.loadingText), -1, false);
                                        return 0;
                                    }
                                    showNotice(LocaleStrings.getString(198), -1, false);
                                    return 0;
                                }
                                // A folder not yet loaded sends the user back to the folder
                                // listing.
                                controller.handleEvent(eventShowFolder(null, false));
                                return 0;
                            }
                        }
                    }
                } else {
                    // 4118 builds the download screen for the attachment id in slot 1. Slot 2 is
                    // the return event that the back command and the overwrite prompt use.
                    if (eventType == 4118) {
                        releaseScreens(formType, eventType, true);
                        String attachmentId = (String) event[1];
                        if (downloadScreen != null) {
                            downloadScreen.reset();
                            downloadScreen = null;
                            System.gc();
                        }
                        // The download command is created once and kept, because handleCommand
                        // matches it by identity.
                        if (downloadCommand == null) {
                            downloadCommand = new Command(LocaleStrings.getString(176), 1, 1);
                        }
                        String fileName = "";
                        try {
                            AccountView currentView = this.dataManager.accountView;
                            FolderList folderList = null;
                            if (currentView != null) {
                                folderList = currentView.folders;
                            }
                            MessageFolder folder = folderList.getMailbox().head;
                            String uid = folder.getUid(folder.sortOrder);
                            Vector[] tagLists = folder.tagLists;
                            Vector[] noteLists = folder.noteLists;
                            int index = folder.indexOf(uid);
                            for (int i = 0; i < tagLists[index].size(); i++) {
                                if (((String) noteLists[index].elementAt(i)).equals(attachmentId)) {
                                    fileName = (String) tagLists[index].elementAt(i);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            fileName = "";
                        }
                        downloadScreen = new MenuScreen(this);
                        downloadScreen.addItems(
                                FormItem.splitText(downloadScreen, fileName, false, false, -1, false, 0, false), true);
                        downloadScreen.setCustomCommand(MenuScreen.backCommand);
                        downloadScreen.addCommand(downloadCommand);
                        downloadScreen.addItem(FormItem.createImage(downloadScreen, 1120512, "", true));
                        setScreen(downloadScreen);
                        return 0;
                    }
                    if (eventType == 4109) {
                        AccountView currentView = this.dataManager.accountView;
                        openPage(currentView.folders, currentView, false);
                        return 0;
                    }
                    if (eventType == 4105) {
                        goBackTo((short) ((Integer) event[1]).intValue());
                        return 0;
                    }
                    // 4116 restores a saved UI state: slot 1 form type, 2 previous form, 3 pending
                    // screen, 4 last event and 5 the screen to show. The last event is replaced,
                    // so the 4116 event itself is never replayed.
                    if (eventType == 4116) {
                        formType = ((Integer) event[1]).intValue();
                        previousHandle = ((Integer) event[2]).intValue();
                        pendingScreen = (MenuScreen) event[3];
                        lastRequestedEvent = (Object[]) event[4];
                        setScreen((Screen) event[5]);
                        return 0;
                    }
                    // 4106, built by eventBack, returns to the login form through dispatchAction.
                    if (eventType == 4106) {
                        goBackTo((short) 257);
                        return 0;
                    }
                    // 4114 resets all screens as goHome does but leaves the loader alone, then
                    // dispatches a 4112 refresh, which does reach goHome.
                    if (eventType == 4114) {
                        this.dataManager.hideProgress();
                        resetState();
                        formType = 256;
                        controller.handleEvent(eventRefresh());
                        return 0;
                    }
                }
            } else if (accountView != null) {
                releaseScreens(formType, eventType, true);
                openCompose(event, accountView, 272);
                return 0;
            }
        } else if (accountView != null) {
            releaseScreens(formType, eventType, true);
            String text = (String) event[1];
            if (accountView.hasNewMail()) {
                setNewMailOverlay(true);
            }
            FolderList folderList = accountView.folders;
            if (ResourceUtil.isEmpty(text)) {
                text = LocaleStrings.getString(196);
            }
            openFolderMessage(folderList, accountView, text);
            return 0;
        }
        return 0;
    }

    /**
     * Starts downloading an attachment of the current message and keeps the message screen up. The
     * size comes from the extra-list entry paired with attachmentId, or 1248 when no entry
     * matches. Nothing is fetched when the extra and note lists differ in length, and an unloaded
     * folder sends the user back to the listing.
     */
    public final void setDisplayCurrent(String attachmentId) {
        AccountView accountView = dataManager.accountView;
        FolderList folderList = null;
        if (accountView != null) {
            folderList = accountView.folders;
        }
        if (folderList != null) {
            Mailbox mailbox = folderList.getMailbox();
            if (mailbox != null) {
                MessageFolder folder = mailbox.head;
                if (folder != null) {
                    if (folder.loaded) {
                        String uid = folder.getUid(folder.sortOrder);
                        Vector[] extraLists = folder.extraLists;
                        Vector[] noteLists = folder.noteLists;
                        int index = folder.indexOf(uid);
                        if (extraLists[index].size() == noteLists[index].size()) {
                            int size = 1248;
                            for (int i = 0; i < extraLists[index].size(); i++) {
                                if (((String) noteLists[index].elementAt(i)).equals(attachmentId)) {
                                    size = Integer.parseInt((String) extraLists[index].elementAt(i));
                                    break;
                                }
                            }
                            dataManager.fetchAttachment(0, size, uid, mailbox, "Downloading image, please wait.", true,
                                    folder, attachmentId);
                            setScreen(itemScreen);
                            return;
                        }
                    } else {
                        controller.handleEvent(eventShowFolder(null, false));
                    }
                }
            }
        }
    }

    /**
     * Shows the folder listing for the selected mailbox, loading a page first when its head folder
     * is not yet loaded. An inactive mailbox of folder type -23 goes straight to openPage. Without
     * prevBody the folder chooser list is shown instead, reusing the browser if one exists.
     */
    private void openFolderMessage(FolderList folderList, Object source, String text) {
        if (folderList != null) {
            Mailbox mailbox = folderList.getMailbox();
            if (mailbox != null) {
                if (!mailbox.active && mailbox.folderType == -23) {
                    ((AccountView) source).mailbox = mailbox;
                    openPage(folderList, source, false);
                    return;
                }
                MessageFolder folder = mailbox.head;
                if (folder != null) {
                    formType = 268;
                    if (!mailbox.prevBody) {
                        // goHome may have dropped the browser
                        if (firstMsgFileBrowser == null) {
                            firstMsgFileBrowser = new FileBrowserScreen(source, this);
                            firstMsgFileBrowser.resetView(mailbox);
                        }
                        String folderName = folderList.getFolderNames()[(short) folderList.getSelectedIndex()];
                        firstMsgFileBrowser.showList(MenuScreen.editCommand, FileBrowserScreen.backCommand,
                                LocaleStrings.getString(23, new String[]{folderName}), (short) -1, true);
                        firstMsgFileBrowser.state = 1;
                        firstMsgFileBrowser.showMenu();
                        return;
                    }
                    releaseScreens(formType, 268, false);
                    if (firstMsgFileBrowser != null) {
                        firstMsgFileBrowser.release();
                    }
                    firstMsgFileBrowser = new FileBrowserScreen(source, this);
                    firstMsgFileBrowser.resetView(mailbox);
                    // An idle, unloaded folder is marked as in use and a page is requested.
                    // stateCode 201 steps to the previous folder and 202 to the next; with
                    // neither, whichever neighbour exists is chosen but no step is taken.
                    if (!folder.loaded && folder.isIdle()) {
                        folder.incrementUse();
                        String uid = "";
                        String name = "";
                        boolean older;
                        if (folder.stateCode == 201) {
                            older = true;
                        } else {
                            older = false;
                        }
                        boolean newer;
                        if (folder.stateCode != 202) {
                            newer = false;
                        } else {
                            newer = true;
                        }
                        MessageFolder neighbour;
                        if (!older) {
                            if (!newer) {
                                if (folder.next == null) {
                                    neighbour = folder.previous;
                                } else {
                                    neighbour = folder.next;
                                }
                            } else {
                                neighbour = folder.next;
                            }
                        } else {
                            neighbour = folder.previous;
                        }
                        int stepping;
                        if (!older && !newer) {
                            stepping = 0;
                        } else {
                            stepping = 1;
                        }
                        // Stepping records the neighbour's edge message as the anchor: stepping
                        // back takes the previous folder's last uid, stepping forward takes the
                        // next folder's first uid, and flagInverted remembers a forward step.
                        if (stepping != 0 && neighbour != null) {
                            if (!older) {
                                uid = neighbour.getUid(0);
                            } else {
                                uid = neighbour.getUid(neighbour.count - 1);
                            }
                            folder.titleText = uid;
                            name = neighbour.getNameFor(uid);
                            folder.subtitleText = name;
                            folder.flagInverted = newer;
                            folder.setSortOrder(0);
                        }
                        // With no neighbour and a state other than 203, the mailbox opens the
                        // folder's body directly.
                        if (neighbour == null && folder.stateCode != 203) {
                            mailbox.openBody(folder);
                        }
                        // Opening the first folder without stepping clears the account's unread
                        // count in slot 11.
                        if (folderList.getSelectedIndex() == 0 && stepping == 0) {
                            MailController.setAccountField(MailController.getCurrentAccountIndex(), 11, "0", true);
                        }
                        // Without stepping, the page loads from the stored anchor, backward when
                        // flagInverted is set. With stepping it loads from the neighbour's uid, so
                        // state 201 passes true with the previous folder's last uid.
                        if (folder.stateCode != 202 && folder.stateCode != 201) {
                            MailController dataManager = this.dataManager;
                            boolean forward;
                            if (!folder.flagInverted) {
                                forward = true;
                            } else {
                                forward = false;
                            }
                            dataManager.loadPage(forward, 0, mailbox, mailbox.folderPath, folder.titleText,
                                    folder.subtitleText, text);
                            return;
                        }
                        MailController dataManager = this.dataManager;
                        if (stepping == 0) {
                            older = true;
                        }
                        dataManager.loadPage(older, 0, mailbox, mailbox.folderPath, uid, name, text);
                        return;
                    }
                    // A loaded folder is shown at once at its count and sort position.
                    if (firstMsgFileBrowser == null) {
                        firstMsgFileBrowser = new FileBrowserScreen(source, this);
                    }
                    int sortOrder = mailbox.head.sortOrder;
                    firstMsgFileBrowser.openPage(mailbox, mailbox.head.count, sortOrder);
                    firstMsgFileBrowser.showMenu();
                }
            }
        }
    }

    /**
     * Marks the current message unread. An inactive mailbox sets the message state to 0 and sends
     * command 13. In an active mailbox, state 3 goes back to 2 locally; otherwise a notice shows
     * while setSeen with false clears the server flag.
     */
    public final void toggleReadState(Object source) {
        AccountView accountView = this.dataManager.accountView;
        if (accountView != null) {
            Mailbox mailbox = accountView.folders.getMailbox();
            if (mailbox != null) {
                MessageFolder folder = mailbox.head;
                if (folder != null) {
                    if (!mailbox.active) {
                        String uid = folder.getUid(folder.sortOrder);
                        folder.shortValues[folder.indexOf(uid)] = 0;
                        ((AccountView) source).sendCommand(13, new String[]{uid});
                        showFolder(accountView, LocaleStrings.getString(LocaleStrings.markUnreadText));
                        return;
                    }
                    String uid = folder.getUid(folder.sortOrder);
                    if (folder.shortValues[folder.indexOf(uid)] == 3) {
                        folder.shortValues[folder.indexOf(uid)] = 2;
                        showFolder(accountView, LocaleStrings.getString(LocaleStrings.markUnreadText));
                        return;
                    }
                    showNotice(LocaleStrings.getString(LocaleStrings.markUnreadText), -1, false);
                    this.dataManager.setSeen(mailbox, uid, new short[]{3}, false);
                }
            }
        }
    }

    /**
     * Sends a composed message through dataManager. A reply passes the current message's uid and
     * anything else passes an empty uid. The notice uses string 5 in compose form 272 and string 2
     * otherwise, and silent suppresses it. Nothing happens without a mailbox head.
     */
    public final void sendMessage(String[] recipients, String subject, String body, String[] copies, String[] blindCopies,
            Object source, boolean reply, int accountIndex, String[] attachments, String[] attachmentNames,
            String[] attachmentTypes, boolean silent) {
        Mailbox mailbox = ((AccountView) source).mailbox;
        String notice = LocaleStrings.getString(2);
        if (formType == 272) {
            notice = LocaleStrings.getString(5);
        }
        if (mailbox != null) {
            MessageFolder folder = mailbox.head;
            if (folder != null) {
                if (!silent) {
                    showNotice(notice, -1, false);
                }
                MailController dataManager = this.dataManager;
                String uid;
                if (reply) {
                    uid = folder.getUid(folder.sortOrder);
                } else {
                    uid = "";
                }
                dataManager.sendMessage(uid, recipients, subject, body, copies, blindCopies, accountIndex, attachments,
                        attachmentNames, attachmentTypes, silent);
            }
        }
    }

    /**
     * Shows notice 202, marks changeKey as changed and hands the arrays to dataManager. When
     * withSignature is set, the account signature is added as the last element of the third array.
     */
    public final void sendWithAttachments(String[] array, String[] array2, String[] array3, String s1, String s2, String s3,
            String s4, Object source, String changeKey, String s6, boolean withSignature) {
        showNotice(LocaleStrings.getString(202), -1, false);
        this.dataManager.markChanged(changeKey);
        MailController dataManager = this.dataManager;
        if (withSignature) {
            array3 = appendSignature(array3);
        }
        dataManager.sendWithAttachments(array, array2, array3, s1, s2, s3, s4, s6);
    }

    /**
     * Does exactly what sendWithAttachments does, ending in the same dataManager call.
     */
    public final void updateAccountRecord(String[] array, String[] array2, String[] array3, String s1, String s2, String s3,
            String s4, Object source, String changeKey, String s6, boolean withSignature) {
        showNotice(LocaleStrings.getString(202), -1, false);
        this.dataManager.markChanged(changeKey);
        MailController dataManager = this.dataManager;
        if (withSignature) {
            array3 = appendSignature(array3);
        }
        dataManager.sendWithAttachments(array, array2, array3, s1, s2, s3, s4, s6);
    }

    /**
     * Same notice, change mark and signature handling, but saves through
     * dataManager.saveAccountRecord with the two extra arrays and changeKey.
     */
    public final void saveAccountRecord(String[] array, String[] array2, String[] array3, String s1, String s2, String s3,
            String s4, String[] array4, String[] array5, Object source, String changeKey, String s6,
            boolean withSignature) {
        showNotice(LocaleStrings.getString(202), -1, false);
        this.dataManager.markChanged(changeKey);
        MailController dataManager = this.dataManager;
        if (withSignature) {
            array3 = appendSignature(array3);
        }
        dataManager.saveAccountRecord(array, array2, array3, s1, s2, s3, s4, array4, array5, changeKey, s6);
    }

    /**
     * Same notice, change mark and signature handling, ending in the shorter sendSimpleMessage
     * call.
     */
    public final void sendSimpleMessage(String[] array, String s1, String s2, String[] array2, String[] array3,
            Object source, String changeKey, boolean withSignature) {
        showNotice(LocaleStrings.getString(202), -1, false);
        this.dataManager.markChanged(changeKey);
        MailController dataManager = this.dataManager;
        if (withSignature) {
            array3 = appendSignature(array3);
        }
        dataManager.sendSimpleMessage(array, s1, s2, array2, array3);
    }

    /**
     * Passes the marked messages to dataManager.deleteMessages, or only the current one when
     * currentOnly is set or nothing is marked. Notice 197 is shown with silent as its force flag,
     * and afterwards the new-mail overlay is hidden.
     */
    public final void refreshMessages(Object source, boolean currentOnly, boolean silent) {
        AccountView accountView = dataManager.accountView;
        if (accountView != null) {
            Mailbox mailbox = accountView.folders.getMailbox();
            if (mailbox != null) {
                MessageFolder folder = mailbox.head;
                if (folder != null) {
                    int sortOrder = folder.sortOrder;
                    String[] uids = folder.getSelectedUids();
                    String[] names;
                    if (!currentOnly && uids != null) {
                        names = folder.getSelectedNames();
                    } else {
                        uids = new String[1];
                        uids[0] = folder.getUid(sortOrder);
                        names = new String[1];
                        names[0] = folder.getName(sortOrder);
                    }
                    showNotice(LocaleStrings.getString(197), -1, silent);
                    dataManager.deleteMessages(mailbox, uids, mailbox.folderPath, names, folder);
                    if (newMailOverlay != null) {
                        setNewMailOverlay(false);
                    }
                }
            }
        }
    }

    public final void onItemShown(Widget widget, MenuScreen screen) {}

    /**
     * Deletes an explicit uid, else the marked messages, else the current message. Notice 191 is
     * used for several messages and 190 for one, then command 1 goes to the view.
     */
    public final void deleteMessages(Object source, String uid, int unused) {
        Mailbox mailbox = ((AccountView) source).mailbox;
        if (mailbox != null) {
            MessageFolder folder = mailbox.head;
            if (folder != null) {
                String[] uids = folder.getSelectedUids();
                if (ResourceUtil.isEmpty(uid)) {
                    if (uids == null) {
                        uids = new String[1];
                        uids[0] = folder.uids[folder.sortOrder];
                    }
                } else {
                    uids = new String[1];
                    uids[0] = uid;
                }
                if (uids.length > 0) {
                    int textId;
                    if (uids.length > 1) {
                        textId = 191;
                    } else {
                        textId = 190;
                    }
                    showNotice(LocaleStrings.getString(textId), -1, false);
                    ((AccountView) source).sendCommand(1, uids);
                    // A mailbox kept on the phone sends nothing, so no reply ends the notice.
                    if (!mailbox.active) {
                        showFolder(source, null);
                    }
                }
            }
        }
    }

    /**
     * Same selection rule as deleteMessages, applied to the view's secondary mailbox and sent as
     * command 15 under notice 197.
     */
    public final void markMessages(Object source, String uid, int unused) {
        Mailbox mailbox = ((AccountView) source).secondaryMailbox;
        if (mailbox != null) {
            MessageFolder folder = mailbox.head;
            if (folder != null) {
                String[] uids = folder.getSelectedUids();
                if (ResourceUtil.isEmpty(uid)) {
                    if (uids == null) {
                        uids = new String[1];
                        uids[0] = folder.uids[folder.sortOrder];
                    }
                } else {
                    uids = new String[1];
                    uids[0] = uid;
                }
                if (uids.length > 0) {
                    showNotice(LocaleStrings.getString(197), -1, false);
                    ((AccountView) source).sendCommand(15, uids);
                }
            }
        }
    }

    /**
     * Called by the folder chooser: the marked messages, or else the current one, are moved to
     * target.
     */
    public final void moveMessages(Object source, Mailbox target) {
        Mailbox mailbox = ((AccountView) source).mailbox;
        if (mailbox != null && mailbox.head != null) {
            MessageFolder folder = mailbox.head;
            String[] uids = folder.getSelectedUids();
            if (uids == null) {
                uids = new String[]{folder.uids[folder.sortOrder]};
            }
            showNotice(LocaleStrings.getString(197), -1, false);
            ((AccountView) source).moveMessages(uids, target);
        }
    }

    /**
     * Opens the compose screen for a compose form type: 259 gives mode 0, 261 mode 1, 262 mode 2,
     * 260 mode 3 and 272 mode 4, the reverse of setPickerResult. Other types do nothing.
     */
    private void openCompose(Object[] event, Object source, int targetType) {
        if (targetType >= 259 && targetType <= 262 || targetType == 272) {
            int mode = 0;
            if (targetType != 261) {
                if (targetType != 262) {
                    if (targetType != 260) {
                        if (targetType == 272) {
                            mode = 4;
                        }
                    } else {
                        mode = 3;
                    }
                } else {
                    mode = 2;
                }
            } else {
                mode = 1;
            }
            AccountView accountView = dataManager.accountView;
            if (accountView != null) {
                Mailbox mailbox = accountView.folders.getMailbox();
                if (mailbox != null) {
                    MessageFolder folder = mailbox.head;
                    if (folder != null) {
                        boolean flagged = false;
                        String uid = folder.getUid(folder.sortOrder);
                        this.formType = targetType;
                        String providerField = MailController.getAccountField(MailController.getCurrentAccountIndex(), 0);
                        if (!ResourceUtil.isEmpty(providerField)) {
                            flagged = MailController.isProviderFlagged(Integer.parseInt(providerField));
                        }
                        // When slot 4 is false, a new screen is built: 259 drops the uid, 261 and
                        // 262 get title 116, 260 gets forward title 102, and the rest get an empty
                        // title. When slot 4 is true, the existing screen is reused and the flag
                        // is reset. runAction follows either way.
                        if (!((Boolean) event[4]).booleanValue()) {
                            String forwardTitle = LocaleStrings.getString(102);
                            String title = LocaleStrings.getString(116);
                            if (composeScreen != null) {
                                composeScreen.dispose();
                                composeScreen = null;
                                System.gc();
                            }
                            if (targetType == 259) {
                                uid = null;
                            }
                            if (targetType != 261 && targetType != 262) {
                                if (targetType == 260) {
                                    title = forwardTitle;
                                } else {
                                    title = "";
                                }
                            }
                            composeScreen = new ComposeScreen(event, mailbox, uid, (short) mode, title, source, this,
                                    flagged);
                        } else {
                            event[4] = new Boolean(false);
                        }
                        composeScreen.runAction();
                    }
                }
            }
        }
    }

    /**
     * Reacts to new mail for one or more accounts. Outside a push start, the current form type
     * decides: home (256) refreshes only when the loader is done, forms and compose types are left
     * alone, a pending screen prompts again only if it is the new-mail prompt, and anything else
     * prompts. A push start with several accounts shows an info screen that returns to a refresh;
     * with one account it selects that account and prompts from home.
     */
    public final void showNewMail(AccountView accountView, int accountIndex, int accountCount, String text,
            String countLabel, boolean fromPush, boolean clearAlert) {
        boolean shown = false;
        int providerType = Integer.parseInt(MailController.getAccountField(accountIndex, 3));
        if (!fromPush) {
            switch (formType) {
                case 256:
                    if (MailController.isLoaderDone(dataLoader)) {
                        goHome(0);
                    }
                    break;
                case 257:
                case 258:
                case 259:
                case 260:
                case 261:
                case 262:
                case 272:
                case 274:
                case 278:
                    break;
                case 265:
                    if (accountView != null && pendingScreen == newMailScreen) {
                        MailController.setCurrentAccountIndex(accountIndex);
                        MailController.applyTheme(providerType, false);
                        shown = showNewMailPrompt(accountView, text, fromPush);
                    }
                    break;
                default:
                    if (accountView != null) {
                        shown = showNewMailPrompt(accountView, text, fromPush);
                    }
                    break;
            }
        } else if (accountCount > 1) {
            formType = 256;
            Object[] returnEvent = eventRefresh();
            MailController.applyTheme(-1, false);
            shown = showPending(OptionsScreen.buildInfoScreen(1114672, text, this, returnEvent));
        } else {
            MailController.setCurrentAccountIndex(accountIndex);
            MailController.applyTheme(providerType, false);
            shown = showNewMailPrompt(null, text, fromPush);
        }
        if (clearAlert) {
            MailController.clearNotification(0);
        }
        // The overlay is built only for the account in view and only over forms above 258, where a
        // pending screen counts as the form beneath it. When no prompt was shown, the overlay is
        // attached and the current screen repainted.
        if (countLabel != null && accountView != null && dataManager.accountView.key.compareTo(accountView.key) == 0
                && formType > 258 && (formType != 265 || previousHandle > 258)) {
            setNewMailOverlay(false);
            newMailOverlay = FormItem.createAnimation(null, MailController.getNewMailIcon(providerType), countLabel, 1, 2,
                    true);
            if (!shown) {
                setNewMailOverlay(true);
                setScreen(currentScreen);
            }
        }
    }

    /**
     * The short argument is ignored; display changes made here all go through appDisplay.
     */
    public final void setDisplay(Displayable displayable, short unused) {
        appDisplay.setCurrent(displayable);
    }

    public final void showNotice(String text, int n, boolean force) {
        navigateTo(text, n, false, force);
    }

    /**
     * Inserts false as the fifth argument of dataManager.queueSend.
     */
    public final void queueSend(String s1, String s2, String s3, int n, boolean b, String s4, String s5) {
        dataManager.queueSend(s1, s2, s3, n, false, b, s4, s5);
    }

    public final void showFolder(Object source, String text) {
        FolderList folderList = ((AccountView) source).folders;
        if (ResourceUtil.isEmpty(text)) {
            text = LocaleStrings.getString(196);
        }
        openFolderMessage(folderList, source, text);
    }

    /**
     * An expandable folder list loads the view's mailbox and returns true. Otherwise the mailbox
     * is unloaded, the listing is shown again and the result is false.
     */
    public final synchronized boolean toggleFolder(Object source) {
        FolderList folderList = ((AccountView) source).folders;
        if (folderList != null && folderList.isExpandable) {
            folderList.loadMailbox(((AccountView) source).mailbox);
            return true;
        }
        Mailbox mailbox = ((AccountView) source).mailbox;
        if (mailbox != null && folderList != null) {
            folderList.unloadMailbox(mailbox);
            controller.handleEvent(eventShowFolder(null, false));
        }
        return false;
    }

    /**
     * Marks the selected mailbox busy and loads its first page with an empty anchor; without a
     * folder list it falls back to showFolder.
     */
    public final void openCurrentMailbox(Object source) {
        FolderList folderList = ((AccountView) source).folders;
        if (folderList != null) {
            Mailbox currentMailbox = folderList.getMailbox();
            folderList.getMailbox().busy = true;
            dataManager.loadPage(false, 0, currentMailbox, currentMailbox.folderPath, "", "",
                    LocaleStrings.getString(LocaleStrings.openingText));
            return;
        }
        showFolder(source, LocaleStrings.getString(196));
    }

    /**
     * With refreshOnly false, the browser is replaced and shows the mailbox at its head count and
     * sort order as form 268. With refreshOnly true, only the existing browser is told, and only
     * while the listing is the current form.
     */
    public final void openPage(FolderList folderList, Object source, boolean refreshOnly) {
        Mailbox mailbox = ((AccountView) source).mailbox;
        if (mailbox != null) {
            if (!refreshOnly) {
                formType = 268;
                if (firstMsgFileBrowser != null) {
                    firstMsgFileBrowser.release();
                }
                firstMsgFileBrowser = new FileBrowserScreen(source, this);
                int sortOrder = mailbox.head.sortOrder;
                firstMsgFileBrowser.openPage(mailbox, mailbox.head.count, sortOrder);
                firstMsgFileBrowser.showMenu();
                return;
            }
            if (formType == 268 && firstMsgFileBrowser != null) {
                firstMsgFileBrowser.onPageChanged(mailbox);
            }
        }
    }

    /**
     * Maps the compose screen's mode back to a form type (1 to 261, 2 to 262, 3 to 260, 4 to 7 to
     * 272, anything else to 259) and inserts the picked addresses. setAction(0) runs only when
     * insertAddresses reports true.
     */
    public final void setPickerResult(String[] addresses, boolean allowDuplicates) {
        if (composeScreen != null) {
            short mode = composeScreen.mode;
            if (mode != 1) {
                if (mode != 2) {
                    if (mode != 3) {
                        if (mode != 4 && mode != 5 && mode != 6 && mode != 7) {
                            formType = 259;
                        } else {
                            formType = 272;
                        }
                    } else {
                        formType = 260;
                    }
                } else {
                    formType = 262;
                }
            } else {
                formType = 261;
            }
            if (composeScreen.insertAddresses(addresses, allowDuplicates)) {
                composeScreen.setAction((short) 0);
            }
        }
    }

    /**
     * Refreshes directly when direct is set, when integer setting 9 is 1, or while the idle thread
     * runs onIdle(false); otherwise it opens the options screen. For example, the idle refresh
     * dispatches 4108, handleEvent calls this with direct false, and suspended sends it straight
     * to the data manager.
     */
    public final void refreshAll(boolean b1, boolean b2, boolean direct) {
        if (!direct && MailController.getIntSetting((short) 9) != 1) {
            if (!suspended) {
                new OptionsScreen(this).openOptions(dataManager.accountView, b1, b2);
                return;
            }
        }
        dataManager.refreshAll(b1, b2);
    }

    /**
     * Shows pendingScreen and clears lastRequestedEvent, so what a later resume brings back is the
     * pending screen itself rather than the event behind it.
     */
    private boolean consumePending() {
        int showPending;
        // events flagged with 0x4000 keep the pending screen from being shown
        if (lastRequestedEvent != null && (((Short) lastRequestedEvent[0]).shortValue() & 0x4000) != 0) {
            showPending = 0;
        } else {
            showPending = 1;
        }
        if (showPending != 0) {
            lastRequestedEvent = null;
            setScreen(pendingScreen);
            return true;
        }
        return false;
    }

    /**
     * Puts noticeText on screen using the best host. That is the message screen's search field
     * when a message (264) is up or under the notice, the file browser when the listing (268) is
     * up or under the notice, and otherwise a new gauge screen. force skips the message and
     * listing hosts unless the notice already covers them.
     */
    private void showNoticeScreen(int unused, boolean force) {
        int addDefaultLabel = 1;
        int show;
        if (lastRequestedEvent != null && (((Short) lastRequestedEvent[0]).shortValue() & 0x4000) != 0) {
            show = 0;
        } else {
            show = 1;
        }
        if (show != 0) {
            if ((force || formType != 268) && (formType != 278 || previousHandle != 268 || firstMsgFileBrowser == null)) {
                if (!force && formType == 264 || formType == 278 && previousHandle == 264 && itemOptions != null) {
                    noticeScreen = itemOptions.showSearch(noticeText, itemScreen);
                    noticeItem = itemOptions.searchField;
                    return;
                }
                noticeScreen = new MenuScreen(this);
                noticeScreen.resetItems(true);
                noticeScreen.clearImage();
                noticeScreen.enabled = false;
                // When welcomeMode is on outside the account form (258), a different image
                // replaces the default one.
                if (dataManager.accountView != null && 0 != 0 || MailController.welcomeMode && formType != 258) {
                    addDefaultLabel = 0;
                    noticeScreen.clearItems();
                    noticeScreen.addItem(FormItem.createImage(noticeScreen, 1115136, "", false));
                }
                if (addDefaultLabel != 0) {
                    noticeScreen.addItem(FormItem.createImage(noticeScreen, 1049344, "", true));
                }
                if (noticeItem != null) {
                    noticeScreen.removeItem(noticeItem);
                }
                noticeItem = FormItem.createGauge(noticeScreen, (short) 0, noticeText);
                noticeScreen.addItem(noticeItem);
                setScreen(noticeScreen);
                return;
            }
            noticeScreen = firstMsgFileBrowser.showMessage(noticeText);
            noticeItem = firstMsgFileBrowser.searchField;
        }
    }

    /**
     * Links of type 12 open a compose screen (4097) addressed to url. Its return event is a 4102
     * with direction 0, which opens the current message again. Other links go through a
     * confirmation prompt that handleCommand answers.
     */
    public final void handleLink(String url, int type) {
        if (type != 12) {
            pendingUrl = url;
            urlPromptScreen = OptionsScreen.buildTwoButtonScreen(LocaleStrings.getString(10), MenuScreen.editCommand,
                    MenuScreen.addCommand, this, 1114673, false, false, false);
            showPending(urlPromptScreen);
            return;
        }
        controller.handleEvent(eventOpen((short) 4097, url, eventAction((short) 0, eventShowFolder(null, false)), false));
    }

    /**
     * Drops every screen reference and the canvas, so the next setScreen builds a new MainCanvas
     * through ensureDisplay. It always returns 0.
     */
    private int resetState() {
        editScreen = null;
        itemOptions = null;
        if (itemScreen != null) {
            itemScreen.clearItems();
            itemScreen.reset();
        }
        itemScreen = null;
        if (downloadScreen != null) {
            downloadScreen.clearItems();
            downloadScreen.reset();
        }
        downloadScreen = null;
        firstMsgFileBrowser = null;
        newMailScreen = null;
        pendingScreen = null;
        noticeScreen = null;
        noticeItem = null;
        noticeText = null;
        setOverlayListener(null);
        composeScreen = null;
        idleScreen = null;
        if (busy) {
            controller.clearBusy();
        }
        clearForm();
        display = null;
        ready = false;
        System.gc();
        System.gc();
        return 0;
    }

    /**
     * Frees screens before the next event. The resource cache is invalidated when leaving home
     * (256, or a notice over it) for anything but 4112, when 4112 arrives from any other screen,
     * or when a pending screen over the web prompt (273) meets 4113. The pending screen survives
     * only a 4111 event, and the notice survives only while it is the current form or the event is
     * 4110. The switch then frees what each event type replaces.
     */
    public final void releaseScreens(int screenType, int eventType, boolean clearCache) {
        if ((screenType == 256 || screenType == 278 && previousHandle == 256) && eventType != 4112
                || (screenType != 256 || screenType == 278 && previousHandle != 256) && eventType == 4112
                || screenType == 265 && previousHandle == 273 && eventType == 4113) {
            ResourceUtil.invalidateCache(clearCache);
            System.gc();
        }
        if (screenType != 265 && eventType != 4111) {
            pendingScreen = null;
        } else if (eventType != 4111) {
            pendingScreen = null;
        }
        if (screenType != 278 && eventType != 4110) {
            noticeScreen = null;
            noticeItem = null;
            noticeText = null;
        }
        setOverlayListener(null);
        switch (eventType) {
            case 4096:
                editScreen = null;
                MailController.removeListener((OverlayListener) dataLoader);
                setOverlayListener(null);
                composeScreen = null;
                itemOptions = null;
                if (itemScreen != null) {
                    itemScreen.clearItems();
                    itemScreen.reset();
                }
                itemScreen = null;
                break;
            case 4102:
                if (composeScreen != null) {
                    composeScreen.dispose();
                }
                composeScreen = null;
                break;
            case 4103:
            case 4113:
                MailController.removeListener((OverlayListener) dataLoader);
                dataLoader = null;
                break;
            case 4112:
                if (firstMsgFileBrowser != null) {
                    firstMsgFileBrowser.release();
                }
                firstMsgFileBrowser = null;
                editScreen = null;
                if (composeScreen != null) {
                    composeScreen.dispose();
                }
                composeScreen = null;
                itemOptions = null;
                if (itemScreen != null) {
                    itemScreen.clearItems();
                    itemScreen.reset();
                }
                itemScreen = null;
                newMailScreen = null;
                newMailOverlay = null;
                break;
            default:
                break;
        }
        if (busy) {
            controller.clearBusy();
        }
        System.gc();
    }

    /**
     * Menus keep the form under them in previousHandle, so goBack returns to it.
     */
    public final void onMenuOpened() {
        previousHandle = formType;
    }

    /**
     * Popups record the form under them the same way.
     */
    public final void onPopupOpened() {
        previousHandle = formType;
    }

    /**
     * Saves the current displayable and clears the display before telling the platform, so start
     * can restore the display on resume.
     */
    public final synchronized void pause() {
        UiController current = controller;
        current.pausedDisplayable = current.getCurrentDisplayable();
        current.setCurrent((Displayable) null);
        current.paused = true;
        midletInstance.notifyPaused();
    }

    /**
     * formType 0 is set before the edit screen hears the answer; no dispatchAction case matches 0.
     */
    private void resumeEdit(boolean accepted) {
        formType = 0;
        editScreen.onConfirm(accepted);
    }

    /**
     * Attaches or detaches the overlay for MenuScreens through the static calls, then informs the
     * current listener.
     */
    private void setNewMailOverlay(boolean visible) {
        newMailOverlayOn = visible;
        if (visible) {
            MenuScreen.addOverlay(newMailOverlay);
            if (newMailNotifier != null) {
                newMailNotifier.onOverlayEvent("NEWMAIL_ADD_OVERLAY");
            }
        } else {
            MenuScreen.removeOverlay(newMailOverlay);
            if (newMailNotifier != null) {
                newMailNotifier.onOverlayEvent("NEWMAIL_REMOVE_OVERLAY");
                return;
            }
        }
    }

    /**
     * A listener set while the overlay is on is told at once, so it does not miss the earlier add.
     */
    public final void setOverlayListener(OverlayListener listener) {
        newMailNotifier = listener;
        if (newMailOverlayOn && listener != null) {
            newMailNotifier.onOverlayEvent("NEWMAIL_ADD_OVERLAY");
        }
    }

    /**
     * Builds the two-button new-mail prompt with noCommand first and yesCommand second, tags it
     * with the view and shows it as pending. goHomeFirst sets form 256 first, so showPending
     * records home as the form to return to.
     */
    private boolean showNewMailPrompt(AccountView accountView, String text, boolean goHomeFirst) {
        yesCommand = new Command(LocaleStrings.getString(167), 1, 1);
        noCommand = new Command(LocaleStrings.getString(169), 1, 1);
        newMailScreen = OptionsScreen.buildTwoButtonScreen(text, noCommand, yesCommand, this, 1049600, false, true, false);
        if (goHomeFirst) {
            formType = 256;
        }
        newMailScreen.clearImage();
        newMailScreen.tag = accountView;
        return showPending(newMailScreen);
    }

    /**
     * Prompts before opening a form that needs the web option, remembering the section bit and
     * whether to log in the stored account; handleCommand acts on the answer. Form 273 is set
     * before showPending, so it becomes previousHandle.
     */
    public final void showWebOptionPrompt(int uiSectionIndex, boolean addAddress) {
        explicitWithoutWebOption = false;
        this.addAddress = addAddress;
        this.uiSectionIndex = uiSectionIndex;
        okCommand = new Command(LocaleStrings.getString(LocaleStrings.continueText), 1, 1);
        declineCommand = new Command(LocaleStrings.getString(LocaleStrings.cancelText), 1, 1);
        String prompt = LocaleStrings.getString(LocaleStrings.webOptionText);
        formType = 273;
        promptScreen = OptionsScreen.buildTwoButtonScreen(prompt, okCommand, declineCommand, this, 1114673, true, true,
                true);
        promptScreen.addItem(FormItem.createSpacer(promptScreen, 4, true));
        showPending(promptScreen);
    }

    /**
     * Leaves a pending screen by returning to the form beneath it; other form types are kept.
     */
    public final void restoreFormType() {
        if (formType == 265) {
            formType = previousHandle;
        }
    }

    public final void refreshFolders(boolean pushAll, Object unused) {
        int textId;
        if (pushAll) {
            textId = 205;
        } else {
            textId = 204;
        }
        showNotice(LocaleStrings.getString(textId), -1, false);
        dataManager.refreshFolders(pushAll);
    }

    /**
     * Shows text as a notice. previousHandle is updated only from a real form, so stacked notices
     * and pending screens still return to the first form. From form 264 a notice records 264, and
     * a second notice keeps it.
     */
    public final void navigateTo(String text, int n, boolean dismissible, boolean force) {
        if (formType != 265 && formType != 278) {
            previousHandle = formType;
        }
        noticeText = text;
        showNoticeScreen(n, force);
        // showNoticeScreen sets no noticeItem for events flagged with 0x4000.
        if (noticeItem != null) noticeItem.progressLocked = dismissible;
        formType = 278;
    }

    /**
     * Queues the screen, shows it unless the last event's type forbids it, and returns whether it
     * was shown. previousHandle follows the same rule as in navigateTo.
     */
    public final boolean showPending(MenuScreen screen) {
        if (formType != 265 && formType != 278) {
            previousHandle = formType;
        }
        this.pendingScreen = screen;
        boolean shown = consumePending();
        formType = 265;
        return shown;
    }

    /**
     * -1 means the form currently underneath: formType for a plain form, previousHandle under a
     * pending or notice screen.
     */
    public final void goBackTo(short target) {
        if (target == -1) {
            if (formType != 265 && formType != 278) {
                target = (short) formType;
            } else {
                target = (short) previousHandle;
            }
        }
        dispatchAction(target, dataManager.accountView);
    }

    /**
     * Goes to previousHandle, or to formType when nothing has been recorded yet (-1).
     */
    public final void goBack(Object accountView) {
        int target;
        if (previousHandle == -1) {
            target = this.formType;
        } else {
            target = previousHandle;
        }
        dispatchAction(target, (AccountView) accountView);
    }

    /**
     * Opens the choice list with pushAll true only when slot 19 is exactly "all".
     */
    public final void showListing(Object source) {
        boolean pushAll = false;
        if (MailController.getAccountField(MailController.getCurrentAccountIndex(), 19).compareTo("all") == 0) {
            pushAll = true;
        }
        new OptionsScreen(this).openChoiceList(source, pushAll);
    }

    public static final void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Must be called before any display access: ensureDisplay synchronizes on this MIDlet, and
     * synchronizing on null throws NullPointerException.
     */
    public static final void setMidlet(MIDlet owner) {
        midlet = owner;
    }

    public UiController() {}

    public final void setBusy() {
        busy = true;
    }

    /**
     * Forces pending canvas paints to finish now; callers use it before sleeping or blocking.
     */
    public static final void flushRepaint() {
        if (canvas != null) {
            canvas.serviceRepaints();
        }
    }

    /**
     * Ignored while the idle prompt is up; a command on a pending screen, or the idle thread's
     * refresh step, ends idle mode.
     */
    public final void resetIdleTimer() {
        if (!inIdleMode) {
            idleStart = System.currentTimeMillis();
            idleAlertShown = false;
        }
    }

    /**
     * Keeps each recent character once, newest last, and saves the list as setting 13. "abc" with
     * 'b' becomes "acb", and with 'd' becomes "abcd".
     */
    public final void appendChar(char c) {
        String chars = MailController.recentChars;
        int indexOf = chars.indexOf(c);
        if (indexOf >= 0) {
            chars = new StringBuffer().append(chars.substring(0, indexOf)).append(chars.substring(indexOf + 1)).toString();
        }
        MailController.recentChars = new StringBuffer().append(chars).append(c).toString();
        MailController.setSetting((short) 13, MailController.recentChars);
    }

    /**
     * Updates the notice gauge if one is showing; with a data manager, the raw state is first
     * mapped through resolveState.
     */
    public final void onProgress(String text, int state, ImapServerMessage source, Object item) {
        if (noticeItem != null) {
            short progress;
            if (dataManager != null) {
                progress = dataManager.resolveState(state, source, item);
            } else {
                progress = (short) state;
            }
            noticeItem.setProgress(progress, text);
        }
    }

    private String buildAddress(String userName, String domain, int providerType) {
        if (userName == null) {
            userName = "";
        }
        if (domain == null) {
            domain = "";
        }
        int indexOf = userName.indexOf("@");
        if (indexOf > -1) {
            userName = userName.substring(0, indexOf);
        }
        if (!ResourceUtil.isEmpty(domain) && domain.indexOf("@") <= -1) {
            domain = new StringBuffer().append("@").append(domain).toString();
        }
        StringBuffer buffer = new StringBuffer().append(userName);
        if (ResourceUtil.isEmpty(domain)) {
            domain = MailController.getProviderDomain(providerType);
        }
        return buffer.append(domain).toString();
    }

    /**
     * Loads the recent characters from setting 13 on first use.
     */
    public final String getSearchText() {
        if (ResourceUtil.isEmpty(MailController.recentChars)) {
            MailController.recentChars = MailController.getSetting((short) 13);
        }
        return MailController.recentChars;
    }

    /**
     * Forgets the current screen and detaches it from the canvas.
     */
    public static final void clearForm() {
        currentScreen = null;
        if (canvas != null) {
            canvas.setScreen(null);
        }
    }

    public static final void setOverlayVisible(boolean timerOn) {
        if (canvas != null) {
            canvas.setTimerActive(timerOn);
        }
    }

    /**
     * These getters return -1, or null for the canvas, when no display could be obtained.
     */
    public static final int getCanvasWidth() {
        if (ensureDisplay()) {
            return canvas.getWidth();
        }
        return -1;
    }

    public static final int getCanvasHeight() {
        if (ensureDisplay()) {
            return canvas.getHeight();
        }
        return -1;
    }

    public static final Canvas getCanvas() {
        if (ensureDisplay()) {
            return canvas;
        }
        return null;
    }

    public final void setCurrent(Displayable displayable) {
        setDisplay(displayable, (short) 1);
    }

    public final void showMessageInfo(Object source) {
        new OptionsScreen(this).openDetails(source);
    }

    public final void openHeaders(Object source) {
        new OptionsScreen(this).openListing(source);
    }

    public static final Object[] buildOpenEvent(String text) {
        return eventShowFolder(text, false);
    }

    /**
     * In every event factory, slot 0 is the Short type code that handleEvent switches on.
     */
    public static final Object[] eventRefresh() {
        return new Object[]{new Short((short) 4112)};
    }

    public static final Object[] eventBack() {
        return new Object[]{new Short((short) 4106)};
    }

    public static final Object[] eventSync() {
        return new Object[]{new Short((short) 4109)};
    }

    public static final Object[] eventBatch(Object[] array) {
        return new Object[]{new Short((short) 4114), array};
    }

    public static final Object[] eventWithArgs(short type, Object[] array) {
        return new Object[]{new Short(type), array};
    }

    /**
     * Slot 2 is the Boolean flag and slot 3 the follow-up event. Slot 4 starts false; it is the
     * reuse flag that openCompose reads.
     */
    public static final Object[] eventOpen(short type, String text, Object[] array, boolean flag) {
        Object[] event = new Object[5];
        event[0] = new Short(type);
        event[1] = text;
        event[3] = array;
        event[2] = new Boolean(flag);
        event[4] = new Boolean(false);
        return event;
    }

    /**
     * The first argument is ignored; slot 1 is the attachment id and slot 2 the return event.
     */
    public static final Object[] eventDownload(short unused, Object[] array, String attachmentId) {
        return new Object[]{new Short((short) 4118), attachmentId, array};
    }

    public static final Object[] eventMove(Object[] array, Object[] array2) {
        return new Object[]{new Short((short) 4107), array, array2};
    }

    public static final Object[] eventShowFolder(String text, boolean flag) {
        return new Object[]{new Short((short) 4096), text, new Boolean(flag)};
    }

    /**
     * Slot 1 is the direction handleEvent reads for 4102: 1 for the next page, -1 for the
     * previous, anything else opens the message.
     */
    public static final Object[] eventAction(short action, Object[] array) {
        return new Object[]{new Short((short) 4102), new Short(action), array};
    }

    public final void clearBusy() {
        busy = false;
        resetIdleTimer();
    }

    private Displayable getCurrentDisplayable() {
        return appDisplay.getCurrent();
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isBusy() {
        return busy;
    }

    public static final Screen getCurrentScreen() {
        return currentScreen;
    }

    public static final Object[] eventShowIndex(int index) {
        return new Object[]{new Short((short) 4105), new Integer(index)};
    }

    /**
     * Shows a screen. A DisplayableHolder's native displayable replaces the canvas; anything else
     * is drawn on the shared canvas, which is emptied first so the old screen is detached, then
     * made current and repainted. null clears the display, and nothing happens when no display
     * exists.
     */
    public static final void setScreen(Screen screen) {
        if (ensureDisplay()) {
            currentScreen = screen;
            if (screen == null) {
                setCurrentDisplay((Displayable) null);
                return;
            }
            if (screen instanceof DisplayableHolder) {
                canvas.setScreen(null);
                setCurrentDisplay(((DisplayableHolder) screen).displayable);
                return;
            }
            canvas.setScreen(null);
            canvas.setScreen(screen);
            setCurrentDisplay(canvas);
            canvas.repaint();
        }
    }

    /**
     * Replays the last event with replaying set, so open forms, pending screens, notices and
     * compose screens are shown again instead of rebuilt; with no last event a refresh is
     * dispatched. The store's cache is reset first.
     */
    public final synchronized void resume() {
        if (store == null) {
            store = new FolderList();
        }
        store.cache.reset();
        replaying = true;
        if (controller.lastRequestedEvent != null) {
            handleEvent(controller.lastRequestedEvent);
        } else {
            controller.handleEvent(eventRefresh());
        }
        replaying = false;
    }

    /**
     * Obtains the Display and canvas once, double-checked under the MIDlet's monitor. ready stays
     * false if no Display can be had, so callers skip their work.
     */
    private static boolean ensureDisplay() {
        if (!ready) {
            synchronized (midlet) {
                if (!ready) {
                    display = Display.getDisplay(midlet);
                    if (midlet != null && display != null) {
                        canvas = new MainCanvas();
                        ready = true;
                    }
                }
            }
        }
        return ready;
    }

    /**
     * Deletes every record store. A store whose delete fails with RecordStoreException is opened,
     * closed and deleted again. Returns false if any store could not be deleted.
     */
    public static final boolean clearAllRecordStores() {
        String[] names = RecordStore.listRecordStores();
        boolean cleared = true;
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (RecordStoreException e) {
                try {
                    RecordStore.openRecordStore(names[i], true).closeRecordStore();
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e2) {
                    cleared = false;
                }
            } catch (Exception e) {
                cleared = false;
            }
        }
        return cleared;
    }

    /**
     * Creates the marker record store at every start; start deletes it once the launch has
     * finished, so a start that crashes in between makes the next start wipe all stores first.
     */
    public static final void checkInitMarker() {
        int markerFound = 0;
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("!@$234*@_APP_INIT")) {
                    markerFound = 1;
                }
            }
        }
        // a marker left behind means the previous start did not finish
        if (markerFound != 0) {
            clearAllRecordStores();
        }
        try {
            RecordStore.openRecordStore("!@$234*@_APP_INIT", true).closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns a copy one element longer, with the trimmed slot 20 of the current account last:
     * {"a","b"} gives {"a","b",sig}, and an empty array gives {sig}.
     */
    private String[] appendSignature(String[] original) {
        int length = original.length + 1;
        String[] result = new String[length];
        if (length > 1) {
            System.arraycopy(original, 0, result, 0, original.length);
        }
        result[result.length - 1] = MailController.getAccountField(MailController.getCurrentAccountIndex(), 20).trim();
        return result;
    }

    /**
     * Body shared by three threads, told apart by identity. The worker thread stops the sync task
     * and exits, the idle thread loops until shutdown clears idleThread, and the init thread calls
     * initialize once. Exceptions end the thread quietly.
     */
    public final void run() {
        if (Thread.currentThread() == workerThread) {
            if (syncWorker != null) {
                syncWorker.stopTask(2, "", "", 3721);
            }
            workerThread = null;
            return;
        }
        try {
            Thread thread = Thread.currentThread();
            if (thread == idleThread) {
                while (idleThread != null) {
                    // Two-step timeout. After idleTimeout ms the prompt appears; 60000 ms more
                    // with the prompt still up refreshes and sets idleStart to -1, which pauses
                    // the checks until activity is recorded. With the 600000 default, the prompt
                    // comes just after 600000 ms and the refresh just after 660000 ms.
                    if (!busy && idleTimeout > 0L && idleStart > 0L) {
                        long elapsed = System.currentTimeMillis() - idleStart;
                        if (elapsed > idleTimeout && !idleAlertShown) {
                            inIdleMode = true;
                            onIdle(true);
                            idleAlertShown = true;
                        } else if (elapsed > idleTimeout + 60000L && idleAlertShown) {
                            inIdleMode = false;
                            suspended = true;
                            onIdle(false);
                            suspended = false;
                            idleAlertShown = false;
                            idleStart = -1;
                        }
                    }
                    System.currentTimeMillis();
                    // Waits on this object for up to a second; the notify in shutdown wakes it so
                    // the null check ends the loop.
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (Exception e) {}
                    }
                }
            }
            if (thread == initThread) {
                Thread.sleep(1L);
                controller.initialize();
                initThread = null;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears all screens and shows home (form 256) through the loader: a new MailController loader
     * the first time, a reload afterwards.
     */
    public final void goHome(int unused) {
        if (dataManager != null) {
            dataManager.hideProgress();
        }
        resetState();
        formType = 256;
        if (dataLoader == null) {
            dataLoader = new MailController(null, this);
            return;
        }
        dataLoader.reload();
    }

    public final Command[] getCommands(Widget widget, MenuScreen screen) {
        return new Command[0];
    }

    public final void showScreen(Screen screen, UiController unused) {
        setScreen(screen);
    }

    /**
     * idle true shows the timeout prompt, but only if something is displayed. The prompt's tag is
     * the last event, with a compose event's reuse flag set so confirming shows the compose screen
     * again rather than rebuilding it. idle false dispatches 4108, which refreshes.
     */
    public final void onIdle(boolean idle) {
        if (idle) {
            if (getCurrentDisplayable() != null) {
                MailController.clearNotification(0);
                if (1 == 0) {
                    if (0L > 0L) {
                        System.currentTimeMillis();
                        Display.getDisplay(midletInstance).flashBacklight(Integer.MAX_VALUE);
                    }
                } else {
                    Display.getDisplay(midletInstance).flashBacklight(0);
                }
                idleScreen = OptionsScreen.buildTwoButtonScreen(LocaleStrings.getString(17), MenuScreen.editCommand, null, this, 1114673,
                        false, false, false);
                if (lastRequestedEvent != null && ((Short) lastRequestedEvent[0]).shortValue() == 4097) {
                    lastRequestedEvent[4] = new Boolean(true);
                }
                idleScreen.tag = lastRequestedEvent;
                showPending(idleScreen);
                return;
            }
        } else {
            controller.handleEvent(new Object[]{new Short((short) 4108), null});
        }
    }

    /**
     * Opens compose for accountIndex, through a login when the provider option is off. The login
     * event (4103) carries the account's credentials, a next step (a 4097 compose event for
     * address, or a folder event) and a refresh as its return event. Otherwise the web option
     * prompt appears, with providerType as the section bit.
     */
    public final void composeTo(int accountIndex, String address) {
        MailController.setCurrentAccountIndex(accountIndex);
        String[] accountConfig = MailController.getAccountConfig(accountIndex);
        MailController.applyTheme(Integer.parseInt(accountConfig[3]), false);
        int providerType = Integer.parseInt(accountConfig[0]);
        // Providers 8 and above use anchor 2 with their title on MenuScreens; all others use
        // anchor 0.
        if (providerType >= 8) {
            MenuScreen.setDefaultAnchor((short) 2);
            MenuScreen.setDefaultTitle(MailController.getProviderTitle((short) providerType, false));
        } else {
            MenuScreen.setDefaultAnchor((short) 0);
        }
        if (!MailController.isOptionEnabled(providerType, true)) {
            Object[] nextEvent;
            if (!ResourceUtil.isEmpty(address)) {
                nextEvent = eventOpen((short) 4097, address, eventShowFolder("", false), false);
            } else {
                nextEvent = eventShowFolder("", false);
            }
            boolean pushAll = "all".equals(accountConfig[19]);
            UiController current = controller;
            String userName = accountConfig[5];
            String password = MailController.getDecryptedField(accountConfig);
            int providerId = Integer.parseInt(accountConfig[0]);
            boolean savePassword = accountConfig[7].equals("1");
            int currentAccountIndex = MailController.getCurrentAccountIndex();
            Object[] returnEvent = eventRefresh();
            Object[] loginEvent = new Object[9];
            loginEvent[0] = new Short((short) 4103);
            loginEvent[1] = userName;
            loginEvent[2] = password;
            loginEvent[3] = new Integer(providerId);
            loginEvent[4] = new Boolean(savePassword);
            loginEvent[7] = new Integer(currentAccountIndex);
            loginEvent[8] = new Boolean(pushAll);
            loginEvent[5] = nextEvent;
            loginEvent[6] = returnEvent;
            current.handleEvent(loginEvent);
            return;
        }
        ResourceUtil.clearCache();
        showWebOptionPrompt(providerType, true);
    }

    /**
     * Returns a count phrase from the plural or singular table, with a newline or a space as the
     * first argument; count 3 uses msgTableF with "\n" and "3". Zero or negative counts give an
     * empty string.
     */
    private static String formatCount(int count, boolean newLine) {
        if (count > 0) {
            String[] arguments = new String[2];
            String separator;
            if (!newLine) {
                separator = " ";
            } else {
                separator = "\n";
            }
            arguments[0] = separator;
            arguments[1] = Integer.toString(count);
            short[] format;
            if (count != 1) {
                format = LocaleStrings.msgTableF;
            } else {
                format = LocaleStrings.msgTableE;
            }
            return LocaleStrings.getStringFor(format, arguments);
        }
        return "";
    }

    /**
     * Only the main controller becomes the static controller that other code dispatches through;
     * instance and midletInstance always point to the most recent one. previousHandle starts at
     * -1, so goBack first falls back to formType.
     */
    public UiController(Display appDisplay, MIDlet owner, boolean main) {
        this();
        formType = 256;
        previousHandle = -1;
        lock = new Object();
        if (main) {
            controller = this;
        }
        this.appDisplay = appDisplay;
        instance = this;
        midletInstance = owner;
        MailController.loadDefaults();
        MailController.applyTheme(-1, true);
        Font font = ResourceUtil.getDefaultFont();
        MenuScreen.setFonts(font, font, font, font, font, font, font, font, font);
    }

    /**
     * Skips the call when the displayable is already current.
     */
    private static void setCurrentDisplay(Displayable displayable) {
        if (display.getCurrent() != displayable) {
            controller.setDisplay(displayable, (short) -1);
        }
    }

    /**
     * Stores a new unread count in slot 11: provider types 2 and 3 take the count as is, while
     * others add it to the stored value. With 4 stored and count 3, types 2 and 3 store 3 and
     * others store 7. A count of 0 or less stores 0 for every type.
     */
    private static final synchronized int setUnreadCount(int accountIndex, int count) {
        String[] accountConfig = MailController.getAccountConfig(accountIndex);
        int current = MailController.parseIntOrDefault(accountConfig[11], 0);
        if ((short) Integer.parseInt(accountConfig[0]) != 2 && (short) Integer.parseInt(accountConfig[0]) != 3) {
            int total;
            if (count > 0) {
                total = current + count;
            } else {
                total = 0;
            }
            MailController.setAccountField(accountIndex, 11, Integer.toString(total), true);
        } else {
            if (count <= 0) {
                count = 0;
            }
            MailController.setAccountField(accountIndex, 11, Integer.toString(count), true);
        }
        MailController.notifyListeners("");
        return accountIndex;
    }

    /**
     * Blocks until initialize has run; returns at once when already initialized or when
     * interrupted.
     */
    public final void awaitReady() {
        synchronized (lock) {
            if (!initialized) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Runs once; later calls return 0 at once. While holding lock, it creates the data manager and
     * the sync worker and starts the worker's task, then wakes a thread waiting in awaitReady.
     */
    public final int initialize() {
        synchronized (lock) {
            if (initialized) {
                return 0;
            }
            initialized = true;
            dataManager = new MailController(this);
            if (store == null) {
                store = new FolderList();
            }
            syncWorker = new MailController(this, store);
            syncWorker.runTask(2, "", "", 3721);
            lock.notify();
        }
        return 0;
    }

    /**
     * First call only: tells the splash canvas to finish, starts the contact thread, waits for the
     * splash thread to end and frees it, then repaints.
     */
    public final void startBackground() {
        if (firstInit) {
            firstInit = false;
            synchronized (SplashCanvas.lock) {
                if (!SplashCanvas.finished) {
                    SplashCanvas.finished = true;
                    SplashCanvas.lock.notify();
                }
            }
            try {
                new Thread(new ContactManager()).start();
                SplashCanvas.thread.join();
                SplashCanvas.releaseResources();
                SplashCanvas.thread = null;
            } catch (InterruptedException e) {}
            flushRepaint();
        }
    }

    /**
     * Ends the idle loop, saves dirty settings, starts the worker thread to stop the sync task,
     * clears the display, runs a direct refresh, releases the store and destroys the MIDlet.
     * Exceptions are printed and swallowed.
     */
    public final void shutdown() {
        try {
            if (idleThread != null) {
                idleThread = null;
                synchronized (this) {
                    notify();
                }
            }
            if (initThread != null) {
                initThread = null;
            }
            if (controller != null) {
                UiController current = controller;
                MailController.persistIfDirty();
                current.workerThread = new Thread(current);
                current.workerThread.start();
                current.setCurrent((Displayable) null);
                current.pausedDisplayable = null;
                current.paused = false;
                current.refreshAll(true, true, true);
            }
            if (store != null) {
                store.release();
            }
            if (midletInstance != null) {
                midletInstance.notifyDestroyed();
                midletInstance.notifyDestroyed();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns true only on the first call. A first start opens the stores, records push
     * connections and reads an optional command file, then either composes or refreshes. A start
     * after a pause shows the saved displayable again. Every call makes sure the idle thread runs
     * and restarts the idle clock.
     */
    public final synchronized boolean start() {
        boolean firstStart = false;
        if (!launched) {
            firstStart = true;
        }
        if (firstStart || paused) {
            if (!paused) {
                checkInitMarker();
                try {
                    // One recovery attempt: if opening fails, all stores are wiped and opened
                    // again, and a failed wipe aborts with NullPointerException.
                    MailController.openStores();
                } catch (Exception e) {
                    if (!clearAllRecordStores()) {
                        throw new NullPointerException(
                                "Fatal Error: init failed UIController::clearAllRecordStores() failed!");
                    }
                    checkInitMarker();
                    MailController.openStores();
                }
                // Inbound connections registered with PushRegistry mark this start as push-driven;
                // handleNotification uses the flag.
                String[] connections = PushRegistry.listConnections(true);
                if (connections != null && connections.length > 0) {
                    this.hasPushConnections = true;
                }
                // a compose command can be handed over in the file named by the "file" property
                InputStream stream = null;
                String appProperty = midletInstance.getAppProperty("file");
                StringBuffer buffer = new StringBuffer();
                Connection connection = null;
                try {
                    // The file named by the "file" property is read byte by byte as characters and
                    // then deleted; any failure leaves the buffer holding what was read so far.
                    FileConnection fileConnection = (FileConnection) Connector.open(appProperty, 3);
                    connection = fileConnection;
                    if (!fileConnection.exists()) {
                        throw new IOException("file does not exist");
                    }
                    stream = fileConnection.openInputStream();
                    int read;
                    while ((read = stream.read()) != -1) {
                        buffer.append((char) read);
                    }
                    stream.close();
                    fileConnection.delete();
                    fileConnection.close();
                } catch (Exception e) {
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception e) {}
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {}
                    // A second open makes sure the file is removed even when reading failed part
                    // way.
                    Connection cleanupConnection = null;
                    try {
                        FileConnection fileConnection = (FileConnection) Connector.open(appProperty, 3);
                        cleanupConnection = fileConnection;
                        if (fileConnection.exists()) {
                            fileConnection.delete();
                        }
                        fileConnection.close();
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (cleanupConnection != null) {
                                cleanupConnection.close();
                            }
                        } catch (Exception e) {}
                    }
                }
                String command = buffer.toString();
                if (command != null) {
                    // Spaces are removed and everything before the second '=' is upper-cased,
                    // while the address keeps its case: "x = y = Ann@Host" becomes "X=Y=Ann@Host".
                    // The command is kept only with exactly two '=' signs, the fixed prefix and a
                    // non-empty address after it.
                    StringBuffer compact = new StringBuffer();
                    char[] chars = command.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        if (chars[i] != ' ') {
                            compact.append(chars[i]);
                        }
                    }
                    int equalsCount = 0;
                    char[] compactChars = compact.toString().toCharArray();
                    StringBuffer normalized = new StringBuffer();
                    for (int i = 0; i < compactChars.length; i++) {
                        if (compactChars[i] == '=') {
                            equalsCount++;
                        }
                        if (equalsCount < 2) {
                            normalized.append(String.valueOf(compactChars[i]).toUpperCase());
                        } else {
                            normalized.append(compactChars[i]);
                        }
                    }
                    if (equalsCount == 2) {
                        String trimmed = normalized.toString().trim();
                        if (trimmed.length() > "OZMAILCMD=COMPOSETO=".length()
                                && trimmed.startsWith("OZMAILCMD=COMPOSETO=")) {
                            command = trimmed.substring("OZMAILCMD=COMPOSETO=".length());
                        } else {
                            command = null;
                        }
                    } else {
                        command = null;
                    }
                }
                int defaultAccount = MailController.getDefaultAccountIndex();
                // A command with a default account initializes at once on this thread and opens
                // compose. Otherwise a 4112 refresh is dispatched, which handleEvent serves before
                // awaitReady, so it does not block.
                if (!ResourceUtil.isEmpty(command) && defaultAccount != -1) {
                    initialize();
                    composeTo(defaultAccount, command);
                    startBackground();
                } else {
                    controller.handleEvent(eventRefresh());
                    startBackground();
                }
                try {
                    // Removing the marker records a finished start for checkInitMarker.
                    RecordStore.deleteRecordStore("!@$234*@_APP_INIT");
                } catch (Exception e) {}
            } else {
                setCurrent(pausedDisplayable);
                paused = false;
                pausedDisplayable = null;
            }
        }
        // The first start also launches the low-priority init thread, which calls initialize
        // unless the compose path already did.
        if (firstStart) {
            launched = true;
            initThread = new Thread(this);
            initThread.setPriority(1);
            initThread.start();
        }
        // One idle thread per process, with the timeout fixed at 600000 ms.
        if (idleThread == null) {
            idleTimeout = 600000L;
            if (idleTimeout < 0L) {
                idleTimeout = 0L;
            }
            idleAlertShown = false;
            idleThread = new Thread(this);
            idleThread.setPriority(1);
            idleThread.start();
        }
        resetIdleTimer();
        return firstStart;
    }
}
