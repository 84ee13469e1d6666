/*
 * Shows one mail folder's message rows on a MenuScreen, with a tab bar of folder names on top, and
 * turns the commands chosen there into controller calls and events. openPage rebuilds the whole
 * view from currentPage.head: resetView replaces the MenuScreen, createItem adds one row per
 * message, and the row and screen commands are created afresh. handleCommand acts on the row index
 * that getCommands last stored as itemSet's sort order, so the focused row has to be offered its
 * commands first. The short field state decides whether a command is a row action, a confirmation
 * answer or a reply to a not-loaded prompt; openPage sets it back to 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Lists the rows of the current folder on a MenuScreen and turns the commands chosen there into
 * controller calls. The field state decides how handleCommand reads a command: 0 is the plain
 * list, 1 a prompt for a folder whose content is not loaded, 2 and 3 the confirmations shown for
 * deleteCommand and deleteMarkedCommand, and 5 is set while a row is being opened.
 */
public final class FileBrowserScreen
				implements CommandHandler
{
	
	/**
	 * Static, so every instance shares one back command; openPage replaces it, and release sets it
	 * to null for all of them.
	 */
	public static Command backCommand;
	
	/**
	 * Replaced by a new MenuScreen on each resetView, so any reference to an older screen goes
	 * stale after openPage, showList or showMessage.
	 */
	private MenuScreen screen;

	/**
	 * The folder whose rows are shown. It is set only by resetView with a non-null page, so a
	 * not-loaded prompt from onItemShown keeps the previous page here.
	 */
	private Mailbox currentPage;
	/**
	 * Always currentPage.head once openPage has run; it stays null until then, and getCommands
	 * returns null while it is.
	 */
	private MessageFolder itemSet;
	
	/**
	 * Taken from getStateFlags()[0]; when true, openPage puts upItem above the rows.
	 */
	private boolean hasFooter;
	/**
	 * Taken from getStateFlags()[1]; when true, openPage puts downItem below the rows.
	 */
	private boolean hasHeader;
	
	/**
	 * Cast to AccountView wherever it is read, for the folder list, the shown mailbox and the
	 * navigation flags.
	 */
	private Object context;
	
	/**
	 * Receives the delete, mark, refresh and navigation calls made by handleCommand and
	 * onItemShown.
	 */
	private UiController listener;

	// items added to the screen that are removed again on the next reset
	private Vector pendingItems;

	/**
	 * Choice item above the rows; okCommand on it calls itemSet.openNeighbor(false).
	 */
	private Widget upItem;

	/**
	 * Choice item below the rows; okCommand on it calls itemSet.openNeighbor(true).
	 */
	private Widget downItem;
	
	/**
	 * Folder tab bar. It is created once and then moved to each new screen, so its selection and
	 * lockedNav survive every resetView.
	 */
	private FormItem mainList;
	
	public Command infoCommand;
	
	public Command quitCommand;
	
	/**
	 * Public so that callers can read or set it; see the class comment for the values.
	 */
	public short state;
	
	/**
	 * Provider field 9 of the current account, kept only when it is longer than one character;
	 * infoCommand is offered only while it is set.
	 */
	public String title;

	/**
	 * Prompt shown when a message to open has no entry; it is built by
	 * OptionsScreen.buildPromptScreen.
	 */
	public MenuScreen dialog;
	
	/**
	 * Option on dialog: when it is selected, setting 8 becomes 0 and the prompt is not shown
	 * again.
	 */
	public FormItem dialogField;
	
	/**
	 * Single option added by showList when headerId is 0 or more; selecting it sets setting 2 to
	 * 1, after which delete commands run without asking.
	 */
	public FormItem headerField;
	
	/**
	 * Progress gauge added by showMessage.
	 */
	public FormItem searchField;
	
	/**
	 * Bold form of MenuScreen.titleFont, used for rows whose shortValues are 0 or 2.
	 */
	public Font font;
	
	public Command dialogCommand;

	/**
	 * Built anew each time the no-entry prompt is shown, so it is compared by identity to the
	 * latest prompt only.
	 */
	public Command retryCommand;
	
	public Command hideDetailsCommand;
	
	public Command showDetailsCommand;
	
	public Command openItemCommand;

	public Command newCommand;

	public Command clearCommand;

	public Command toggleCommand;

	public Command restoreCommand;

	public Command deleteCommand;

	public Command deleteMarkedCommand;
	
	public Command replyCommand;
	
	public Command replyAllCommand;
	
	public Command forwardCommand;
	
	public Command moveCommand;

	public Command notificationsCommand;

	public Command viewCommand;


	/**
	 * Always false for this screen.
	 */
	public final boolean isActive()
	{
		return false;
	}

	/**
	 * Shows the current screen; after a resetView this is the new MenuScreen, so callers rebuild
	 * first and call this last.
	 */
	public final void showMenu()
	{
		UiController.controller.showScreen(this.screen, UiController.instance);
	}

	
	/**
	 * Setting 1 swaps the two texts of a row. When it is 0, the compact line is the preview from
	 * getItemValue and the full line is the id. Otherwise the compact line is the id and the full
	 * line is the preview. createItem asks for the compact line, and the details line asks for the
	 * full one.
	 */
	private String getItemText(boolean compact, int index)
	{
		int format = MailController.getIntSetting((short) 1);
		
		if (format == 0) {
			if (compact) {
				return this.getItemValue(index);
			}
			
			return this.itemSet.ids[index];
		}
		
		if (!compact) {
			return this.getItemValue(index);
		}
		
		return this.itemSet.ids[index];
	}

	
	/**
	 * Falls back to the subject when the sender is empty.
	 */
	private String getItemLabel(int index)
	{
		if (ResourceUtil.isEmpty(this.itemSet.senders[index]))
		{
			return this.itemSet.subjects[index];
		}

		return this.itemSet.senders[index];
	}

	/**
	 * Only a change to the folder on screen is redrawn, and only while the plain list is shown, so
	 * a pending confirmation or prompt is not replaced.
	 */
	public final void onPageChanged(Mailbox newPage)
	{
		if (!this.currentPage.folderId.equals(newPage.folderId)) {
			return;
		}
		
		if (this.state != 0) {
			return;
		}
		
		// The page's own count and sort order are passed in, so the same row keeps its focus after
		// the redraw.
		this.openPage(newPage, newPage.head.count, newPage.head.sortOrder);

		this.showMenu();
	}

	
	/**
	 * Discards the old screen and builds an empty one. With a non-null page it also drops the
	 * tracked rows, makes that page current and puts the reused tab bar back on top, selected on
	 * the folder list's current index.
	 */
	public final void resetView(Mailbox newPage)
	{
		if (this.screen != null) {
			this.screen.resetItems(false);
			this.screen.clearItems();
		}

		if (this.dialog != null) {
			this.dialog.clearItems();
		}

		this.dialog = null;
		this.dialogField = null;

		this.headerField = null;
		
		this.searchField = null;

		this.screen = null;

		this.screen = new MenuScreen(this);
		
		this.screen.setFitItems(false);
		
		this.screen.layoutMode = 1;

		if (newPage != null) {
			
			// Runs after the new screen exists, so the removals go to that screen; pendingItems,
			// upItem and downItem are emptied in either case.
			this.clearItems();

			this.currentPage = newPage;

			final FolderList list = ((AccountView) this.context).folders;
			
			final String[] values = list.getFolderNames();
			
			final short current = (short) list.getSelectedIndex();

			// The tab bar is built only on first use; later calls hand the same widget to the new
			// screen so its state carries over.
			if (this.mainList == null) {
				this.mainList = FormItem.createTabBar(this.screen, values,
						1116705,
						1116704,
						false);
			}
			
			else {
				this.mainList.setOwner(this.screen);
			}

			this.screen.addItem(this.mainList);
			this.screen.addExtraItem(mainList);
			this.mainList.selectedItem = current;
		}
	}

	
	/**
	 * Drops the screens, pages, widgets and most commands so this object holds no UI state. The
	 * shared static backCommand is cleared as well.
	 */
	public final void release()
	{
		if (this.dialog != null) {
			this.dialog.clearItems();
		}

		this.dialog = null;
		this.dialogField = null;
		
		this.headerField = null;
		
		this.searchField = null;

		if (this.screen != null) {
			// The listener is detached before the items are reset and cleared.
			this.screen.clearListener();
			this.screen.resetItems(false);
			this.screen.clearItems();
		}

		this.screen = null;

		this.currentPage = null;
		this.itemSet = null;

		this.title = null;

		this.context = null;

		this.listener = null;

		this.pendingItems = null;

		this.upItem = null;
		this.downItem = null;

		this.mainList = null;
		
		this.font = null;

		this.hideDetailsCommand = null;
		this.showDetailsCommand = null;
		this.openItemCommand = null;
		this.newCommand = null;
		this.clearCommand = null;
		this.toggleCommand = null;
		this.restoreCommand = null;
		this.deleteCommand = null;
		this.deleteMarkedCommand = null;
		this.moveCommand = null;
		this.notificationsCommand = null;
		this.viewCommand = null;
		this.infoCommand = null;
		
		FileBrowserScreen.backCommand = null;
		
		this.quitCommand = null;
		
		this.replyCommand = null;
		
		this.replyAllCommand = null;
		
		this.forwardCommand = null;
	}

   
	/**
	 * Sets up the bold font and the optional title before any page is opened; openPage must still
	 * be called before the screen has rows.
	 */
	public FileBrowserScreen(Object context, UiController listener)
	{
		this.context = context;

		this.listener = listener;

		this.font = MenuScreen.titleFont;

		this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_BOLD, 
				this.font.getSize());

		final String[] provider =
				MailController.getAccountConfig(MailController.getCurrentAccountIndex());

		if (provider != null)
		{
			// The first field of the account config is parsed as a number, so a non-numeric value
			// throws NumberFormatException here.
			final int providerId = Integer.parseInt(provider[0]);

			final String name = MailController.getProviderField(providerId,
					(short) 9);

			if (name.length() > 1)
			{
				this.title = name;
			}
		}

		if (this.pendingItems != null)
		{
			this.pendingItems.removeAllElements();
			this.pendingItems = null;
		}

		// pendingItems must be non-null before the first resetView with a page, because clearItems
		// walks it.
		this.pendingItems = new Vector();
	}

	/**
	 * Synchronized like openPage, so a rebuild and a removal pass on the same object run one after
	 * the other. pendingItems is replaced rather than emptied.
	 */
	private synchronized void clearItems()
	{
		for (int i = 0; i < this.pendingItems.size(); i++) 
		{
			final Widget item = (Widget) this.pendingItems.elementAt(i);

			this.screen.removeItem(item);
		}

		this.pendingItems = new Vector();

		if (this.upItem != null)
		{
			this.screen.removeItem(this.upItem);

			this.upItem = null;
		}

		if (this.downItem != null)
		{
			this.screen.removeItem(this.downItem);

			this.downItem = null;
		}
	}

	/**
	 * Rebuilds the screen for file: state goes back to 0, then the up item, the rows, the down
	 * item and the commands are added in that order. The count and sortIndex arguments are not
	 * read; both come from file.head.
	 */
	public final synchronized void openPage(Mailbox file, int count, int sortIndex)
	{
		this.state = 0;

		this.resetView(file);
		// the list is shown again: a notice's lock on folder navigation ends
		this.mainList.lockedNav = false;

		// size and focus come from the page's own header
		int pageSize = file.head.count;

		int focusIndex = file.head.sortOrder;

		this.itemSet = this.currentPage.head;
		
		// Marked as loaded here, and onItemShown checks this flag to decide whether a folder needs
		// the not-loaded prompt.
		this.itemSet.markLoaded();

		// Clamps the row count to the item set's own count so createItem never reads past its
		// arrays.
		if (pageSize > this.itemSet.count)
		{
			pageSize = this.itemSet.count;
		}

		if (pageSize >= 1)
		{
			final boolean[] flags = this.itemSet.getStateFlags();
			this.hasFooter = flags[0];
			this.hasHeader = flags[1];

			if (this.hasFooter)
			{
				this.upItem = FormItem.createChoiceGroup(this.screen, new String[] {
						LocaleStrings.getString(115)
				}, new int[]
						{
							-1
						}, new int[]
								{
									1
								}, false, false, (short) 1);

				this.screen.addItem(this.upItem);
			}

			// In reverse order the focus is mirrored: with pageSize 10 and sortOrder 2, focusIndex
			// becomes 10-1-2=7, and pendingItems[7] holds createItem(2), the same row.
			if (this.currentPage.modified)
			{
				// items are listed in reverse order
				for (int i = pageSize - 1; i >= 0; i--)
				{
					this.pendingItems.addElement(this.createItem(i));
				}

				// enabled is a one-shot flag: the first open after it is set focuses the top row,
				// which in reverse order is the last row, and then clears the flag.
				if (this.currentPage.enabled)
				{
					focusIndex = 0;

					this.currentPage.enabled = false;
				}

				else {
					focusIndex = pageSize - 1 - focusIndex;
				}
			}

			else {
				for (int i = 0; i < pageSize; i++)
				{
					this.pendingItems.addElement(this.createItem(i));
				}
			}

			if (this.hasHeader)
			{
				this.downItem = FormItem.createChoiceGroup(this.screen, new String[] {
						LocaleStrings.getString(108)
				}, new int[]
						{
							-1
						}, new int[]
								{
									1
								}, false, false, (short) 1);

				this.screen.addItem(this.downItem);
			}
			
			// Focus only moves when the index points at an existing row. The sort order is only
			// updated when the index is within itemSet.count, and takes the row's own index, not
			// its mirrored place on screen.
			if (focusIndex >= 0 && focusIndex < this.pendingItems.size()) {
				final Widget focusItem = (Widget) this.pendingItems.elementAt(focusIndex);
				
				this.screen.focusItem(focusItem);
				
				if (focusItem instanceof FormItem) {
					((FormItem) focusItem).forcedList = true;
				}
				
				if (focusIndex >= 0 && focusIndex < this.itemSet.count) {
					this.itemSet.setSortOrder(this.currentPage.modified ? pageSize - 1 - focusIndex : focusIndex);
				}
			}
		}
		
		else {
			// An empty folder shows one text chunk and no rows, so getCommands later finds no row
			// index for it.
			this.screen.addItem(FormItem.newTextChunk(
					this.screen, 
					LocaleStrings.getString(128), 
					false, 
					false));
		}

		// The commands from newItemCommand are handed out by getCommands to fit the focused row.
		// Those from insertCommand are placed on the screen at the given position, and 99 appends
		// them after the others.
		this.hideDetailsCommand = this.screen.newItemCommand(LocaleStrings
				.getString(134));
		
		this.showDetailsCommand = this.screen
				.newItemCommand(LocaleStrings.getString(145));
		
		this.openItemCommand = this.screen.newItemCommand(LocaleStrings
				.getString(148));
		
		this.replyCommand = this.screen.newItemCommand(LocaleStrings
				.getString(152));
		
		this.replyAllCommand = this.screen.newItemCommand(LocaleStrings
				.getString(153));
		
		this.forwardCommand = this.screen.newItemCommand(LocaleStrings
				.getString(146));

		this.newCommand = this.screen.insertCommand(this.screen.newScreenCommand(
				LocaleStrings.getString(LocaleStrings.NEW_COMMAND), LocaleStrings.getString(LocaleStrings.NEW_COMMAND_LABEL)), 
				0);
		
		this.deleteCommand = this.screen.newItemCommand(LocaleStrings
				.getString(LocaleStrings.RESCAN_COMMAND));
		
		this.toggleCommand = this.screen.newItemCommand(LocaleStrings
				.getString(LocaleStrings.TOGGLE_COMMAND));
		
		this.restoreCommand = this.screen.newItemCommand(LocaleStrings
				.getString(LocaleStrings.RESTORE_COMMAND));
		
		this.deleteMarkedCommand = this.screen.newItemCommand(LocaleStrings
				.getString(142));
		
		this.notificationsCommand = this.screen.insertCommand(this.screen.newScreenCommand(
				LocaleStrings.getString(LocaleStrings.HELP_COMMAND)), 
				1);
		
		this.viewCommand = this.screen.insertCommand(this.screen.newScreenCommand(
				LocaleStrings.getString(LocaleStrings.VIEW_COMMAND)), 
				3);
		
		// clearCommand is created only for an active page whose nextBody is false; when that does
		// not hold, the field keeps whatever was assigned before.
		if (!this.currentPage.nextBody && this.currentPage.active)
		{
			this.clearCommand = this.screen.insertCommand(this.screen.newScreenCommand(
					LocaleStrings.getString(151)), 
					4);
		}
		
		final short currentFolder = (short) ((AccountView) this.context).folders
				.getSelectedIndex();

		this.moveCommand = this.screen.insertCommand(this.screen.newScreenCommand(
				LocaleStrings.getString(LocaleStrings.MAILBOX_CHOOSE_FOLDER)), 
				99);

		// infoCommand is offered only on the first folder (index 0) and only when the constructor
		// found a title.
		if ((this.title != null) && (currentFolder == 0))
		{
			this.infoCommand = this.screen.insertCommand(this.screen
					.newItemCommand(LocaleStrings.getString(LocaleStrings.INFO_COMMAND)),
					99);
		}

		this.quitCommand = this.screen.insertCommand(this.screen.newScreenCommand(
				LocaleStrings.getString(LocaleStrings.QUIT_COMMAND)), 
				99);

		// The back command is stored statically so onItemShown can pass it to showList as the
		// decline command.
		FileBrowserScreen.backCommand = this.screen.setCustomCommand(this.screen
				.newBackCommand(LocaleStrings.getString(LocaleStrings.BACK_COMMAND)));

		this.screen.compactCommands();
		
		this.screen.commandPolicy = MenuScreen.minimumPolicy;
	}

	/**
	 * Replaces the view with a disabled screen that shows an image and a gauge labelled with
	 * message. The tab bar is locked until openPage unlocks it. The screen is returned so the
	 * caller can work on it.
	 */
	public final MenuScreen showMessage(String message)
	{
		this.resetView(this.currentPage);
		
		this.screen.setFitItems(true);

		this.screen.clearImage();
		this.screen.enabled =false;
		this.mainList.lockedNav = true;

		final FormItem icon = FormItem.createImage(screen, 1049344, null,
				true);
		
		screen.addItem(icon);

		if(this.searchField != null) {
			this.screen.removeItem(this.searchField);
		}

		this.searchField = FormItem.createGauge(this.screen,
				(short) 0, message);
		
		this.screen.addItem(this.searchField);
		this.showMenu();
		
		return screen;
	}
	
	/**
	 * Builds one row for the given index and adds it to the screen. When the set has checked rows,
	 * there is one check icon and one status icon; otherwise there is a status icon only. layouts
	 * holds one more entry than images, ending in 0.
	 */
	private FormItem createItem(int index)
	{
		int toggles = 1;
		
		if (this.itemSet.hasChecked)
		{
			toggles++;
		}

		final int[] images = new int[toggles];

		final int[] layouts = new int[toggles + 1];

		if (this.itemSet.hasChecked)
		{
			images[0] =
					this.itemSet.checked[index] ? 1049283 : 1049284;

			// shortValues 1 and 3 choose one pair of status icons and every other value chooses
			// the other pair; attachmentFlags picks within the pair.
			if (this.itemSet.shortValues[index] == 1
					|| this.itemSet.shortValues[index] == 3) {
				images[1] = this.itemSet.attachmentFlags[index] ? 1049285 : 
					1049280;
			} else {
				images[1] =
						this.itemSet.attachmentFlags[index] ? 1049286 : 1049281;
			}

			layouts[0] = 2;
			layouts[1] = 2;
			layouts[2] = 0;
		}

		else {
			if (this.itemSet.shortValues[index] == 1
					|| this.itemSet.shortValues[index] == 3) {
				images[0] = this.itemSet.attachmentFlags[index] ? 1049285 : 
					1049280;
			} else {
				images[0] =
						this.itemSet.attachmentFlags[index] ? 1049286 : 1049281;
			}

			layouts[0] = 2;
			layouts[1] = 0;
		}

		String row = this.getItemText(true, index);
		
		if (ResourceUtil.isEmpty(row)) {
			row = LocaleStrings.getString(184);
		}

		final FormItem item = FormItem.createChoiceGroup(screen, new String[] {
				row
		}, images, layouts, false, false, (short) 4);

		// shortValues 1 or 3 are drawn in the error color, but only on account 0; values 0 and 2
		// get the bold font. Other cases keep the default look.
		if ((this.itemSet.shortValues[index] == 1 || this.itemSet.shortValues[index] == 3)
				&& MailController.getCurrentAccountIndex() == 0)
		{
			item.setTextColor(MenuScreen.errorColor);
		}

		else if (this.itemSet.shortValues[index] == 0 || this.itemSet.shortValues[index] == 2)
		{
			item.optionFont = this.font;
		}

		// second line with the alternative text and the label
		if (MailController.getIntSetting((short) 3) == 1)
		{
			item.hasItems = true;

			String detail = this.getItemText(false, index);
			if (ResourceUtil.isEmpty(detail)) {
				detail = LocaleStrings.getString(184);
			}
			
			item.subItems = new String[] {
					detail, this.itemSet.labels[index]
			};
		}

		// the label carries the item's index
		((Widget) item).label = Integer.toString(index);

		// Rows are added to the screen here, so they appear between upItem and downItem in the
		// order openPage calls this.
		this.screen.addItem(item);

		return item;
	}

	/**
	 * Returns null unless a page is open and state is 0. It also records the focused row as
	 * itemSet's sort order, which handleCommand later reads as the selected index.
	 */
	public final Command[] getCommands(Widget focusedItem, MenuScreen screen)
	{
		// While a folder's page is still being fetched, its notice shows and no row can be offered.
		if (this.itemSet == null)
		{
			return null;
		}

		if (this.state == 0)
		{
			// A row label is the index written by createItem. An empty label gives -1, and a label
			// that is not a number makes parseInt throw.
			final String sortValue = focusedItem.label;

			int sortIndex = -1;
			if (!ResourceUtil.isEmpty(sortValue))
			{
				sortIndex = Integer.parseInt(sortValue);
			}

			if (sortIndex >= 0 && sortIndex < this.itemSet.count)
			{
				this.itemSet.setSortOrder(sortIndex);
			} else
			{
				// Anything that is not a row, such as upItem or downItem, leaves the sort order at
				// -1.
				this.itemSet.setSortOrder(-1);
			}
		}

		if (this.state == 0)
		{
			final Vector menuCommands = new Vector();

			final String itemIndex = focusedItem.label;

			int lookupIndex = -1;
			if (!ResourceUtil.isEmpty(itemIndex))
			{
				lookupIndex = Integer.parseInt(itemIndex);
			}

			// Open, reply, reply-all and forward need a real row and a page that is not read-only.
			if (lookupIndex > -1 && !this.currentPage.readOnly)
			{
				menuCommands.addElement(this.openItemCommand);
				menuCommands.addElement(this.replyCommand);
				menuCommands.addElement(this.replyAllCommand);
				menuCommands.addElement(this.forwardCommand);
			}

			if (this.downItem == focusedItem)
			{
				menuCommands.addElement(MenuScreen.okCommand);
			}

			else if (this.upItem == focusedItem)
			{
				menuCommands.addElement(MenuScreen.okCommand);
			}

			// The returned uids are not used here.
			this.itemSet.getSelectedUids();
			
			if (lookupIndex > -1)
			{

				if (this.itemSet.hasChecked) {
					menuCommands.addElement(this.deleteMarkedCommand);
				}

				// An unchecked row offers delete and toggle; a checked row offers restore only.
				if (!this.itemSet.checked[lookupIndex])
				{
					menuCommands.addElement(this.deleteCommand);

					menuCommands.addElement(this.toggleCommand);
				}

				else {
					menuCommands.addElement(this.restoreCommand);
				}
			}
			
			// When setting 3 is 0, rows show one line, and hide or show details switches the focused
			// row's second line depending on forcedList.
			if (MailController.getIntSetting((short) 3) == 0
					&& (lookupIndex > -1) && (focusedItem instanceof FormItem))
			{
				if (((FormItem) focusedItem).highlightedList) {
					menuCommands.addElement(this.hideDetailsCommand);
				}

				else {
					menuCommands.addElement(this.showDetailsCommand);
				}
			}

			// A focused item that is not a row and not an up or down item yields an empty array,
			// not null.
			final Command[] commands = new Command[menuCommands.size()];

			menuCommands.copyInto(commands);
			
			return commands;
		}

		return null;
	}

	/**
	 * Picks the preview text for one row by previewModes. Mode 1 takes the snippet, but only when
	 * provider 1 is selected. Mode 2 joins the snippet with the cc and bcc entries. Any other mode
	 * asks MailController.joinAddresses. An empty result falls back to the sender or subject.
	 */
	private String getItemValue(int directoryIndex)
	{
		// An active page whose folderType is not 3 always shows the sender, or the subject when
		// the sender is empty.
		if (this.currentPage.active && this.currentPage.folderType != 3)
		{
			return this.getItemLabel(directoryIndex);
		}

		String label = "";

		if (this.itemSet.previewModes[directoryIndex] == 1 &&
			MailController.getSelectedProvider() == 1)
		{
			label = this.itemSet.snippets[directoryIndex];
		}

		else if (this.itemSet.previewModes[directoryIndex] == 2)
		{
			final StringBuffer lines = new StringBuffer();
			final Vector[] parts = new Vector[2];
			parts[0] = this.itemSet.ccLists[directoryIndex];
			parts[1] = this.itemSet.bccLists[directoryIndex];

			// Trace with cc {"a", ""}, bcc null and snippet "s": "a" is written and a separator
			// follows, then the empty entry adds only a separator, so lines is "a;;" and the label
			// becomes "s;a;;".
			for (int i = 0; i < 2; i++) 
			{
				final Vector part = parts[i];

				if (part != null)
				{
					boolean isChanged = false;

					for (int index = 0; index < part.size(); index++) 
					{
						final String text = (String) part.elementAt(index);

						if (!ResourceUtil.isEmpty(text))
						{
							isChanged = true;
							
							lines.append(text);
						}

						// a separator follows every entry once one was written
						if (isChanged)
						{
							lines.append(';');
						}
					}
				}
			}

			if (!ResourceUtil.isEmpty(this.itemSet.snippets[directoryIndex]))
			{
				label = this.itemSet.snippets[directoryIndex];
			}

			if (lines.length() > 0)
			{
				// With an empty snippet the label starts with the separator, for example ";a;;".
				label = new StringBuffer().append(label).append(';')
						.append(lines.toString()).toString();
			}
		}

		else {
			label = MailController.joinAddresses(
					this.itemSet.toNames[directoryIndex], 
					this.itemSet.toLists[directoryIndex]);
		}

		if (ResourceUtil.isEmpty(label))
		{
			return this.getItemLabel(directoryIndex);
		}

		return label;
	}

	/**
	 * Replaces the view with a message, optional icon and optional option line, and tracks them in
	 * pendingItems so the next openPage removes them. Any non-null acceptCommand adds
	 * MenuScreen.editCommand, not acceptCommand itself. Callers set state before calling, because
	 * the tab bar lock below depends on it.
	 */
	public final void showList(Command acceptCommand, Command declineCommand, 
			String message, short headerId, boolean isNext)
	{
		this.resetView(this.currentPage);
		
		if (!isNext) {
			this.screen.clearImage();
		}

		FormItem icon = null;

		this.screen.setFitItems(true);

		// isNext skips both the image clearing and the icon, so nothing is scrolled to in that
		// case.
		if (!isNext)
		{
			icon = FormItem.createImage(this.screen, 1114673, null, true);

			this.pendingItems.addElement(icon);

			this.screen.addItem(icon);
		}

		final Widget[] widgets =
				FormItem.splitText(this.screen, message, false, 
						false, -1, false, 0, false);

		for (int i = 0; i < widgets.length; i++) 
		{
			widgets[i].weight = 3;
		}

		this.screen.addItems(widgets, true);

		for (int index = 0; index < widgets.length; index++)
		{
			final Widget item = widgets[index];

			this.pendingItems.addElement(item);
		}

		// A negative headerId means no option line; headerField then stays null, which is what the
		// focus call below receives.
		if (headerId >= 0)
		{
			final int[] types = new int[] {
					1117248, 
					1117249
			};

			this.headerField = FormItem.createChoiceList(this.screen, null,
					2, new String[] {
						LocaleStrings.getString(headerId)
					}, types);

			this.screen.addItem(this.headerField);

			this.pendingItems.addElement(this.headerField);
		}

		if (icon != null)
		{
			this.screen.scrollToItem(icon);
		}

		if (acceptCommand != null)
		{
			this.screen.addCommand(MenuScreen.editCommand);
		}

		if (declineCommand != null)
		{
			this.screen.setCustomCommand(declineCommand);
		}

		else {
			this.screen.setCustomCommand((Command) null);
		}

		this.screen.focusItem(this.headerField);
		
		// During a delete confirmation the tab bar cannot switch folders; handleCommand lifts the
		// lock on either answer.
		if (this.state == 2 ||
			this.state == 3)
		{
			this.mainList.lockedNav = true;
		}

		this.showMenu();
	}

	/**
	 * Reacts when the tab bar's selection differs from the folder list. A folder that is not
	 * loaded gets a prompt and state 1. A folder of type 4 or -23, when navigation is allowed, is
	 * handed to the listener with a notice. Any other folder is opened at once under
	 * AccountView.lock.
	 */
	public final void onItemShown(Widget focusedItem, MenuScreen parentScreen)
	{
		if (focusedItem == this.mainList)
		{
			final short listIndex = this.mainList.selectedItem;
			
			final FolderList folders = ((AccountView) this.context).folders;
			
			if (listIndex - folders.getSelectedIndex() != 0)
			{
				// moveBy takes a relative step: selected 3 with current 1 moves by 2.
				folders.moveBy(listIndex - folders.getSelectedIndex());
				
				final Mailbox page;
				
				page = folders.getMailbox();
				
				// The folder shown is the one the controller acts on (open, delete, move).
				((AccountView) this.context).mailbox = page;
				
				if (page != null)
				{
					final MessageFolder header =  page.head;
					
					// the folder's content is not loaded yet
					if (header == null || !header.loaded) {
						final String pageName = folders.getFolderNames()[(short) folders
							.getSelectedIndex()];

						this.showList(MenuScreen.editCommand, FileBrowserScreen.backCommand, 
								LocaleStrings.getString(23, new String[] {
								pageName
						}), (short) -1, true);
					
						// State is set after showList, so the tab bar is not locked for this
						// prompt.
						this.state = 1;
						
						return;
					}

					// pendingConfirm and pendingNavigation are left set for the listener, and this
					// screen is registered as firstMsgFileBrowser before navigateTo shows the
					// notice.
					if ((page.folderType == 4 || page.folderType == -23) && ((AccountView) this.context).canNavigate)
					{
						((AccountView) this.context).pendingConfirm = true;
						
						((AccountView) this.context).pendingNavigation = true;

						final String pageName = folders.getFolderNames()[(short) folders
							.getSelectedIndex()];

						final String message = LocaleStrings.getString(195, new String[] {
								pageName
						});

						this.listener.firstMsgFileBrowser = this;

						this.listener.navigateTo(message, -1, false, false);
					}

					else {
						// Holding AccountView.lock makes handleCommand wait until the new page is
						// fully built.
						synchronized(AccountView.lock) {
							final int pageSize = header.count;
							
							final int focusIndex = header.sortOrder;
							
							this.openPage(page, pageSize, focusIndex);
	
							this.showMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles a prompt answer (state 1) or a confirmation answer (states 2 and 3) first, then goes
	 * through the screen commands by identity. Row actions use itemSet.sortOrder as the row index,
	 * which getCommands set. A null command calls openCurrentMailbox.
	 */
	public final void handleCommand(Command currentCommand, Widget focusedItem,
			MenuScreen parentScreen)
	{
		// waits until no folder switch holds the lock
		synchronized (AccountView.lock)
		{
		}

		if (this.state == 1)
		{
			final FolderList folders = ((AccountView) this.context).folders;
			final Mailbox currentPage = folders.getMailbox();
			
			// Accepting the not-loaded prompt sets prevBody and asks the listener to show the
			// folder; state stays 1 until a later openPage.
			if (currentCommand == MenuScreen.editCommand) {
				final String folderName = folders.getFolderNames()[(short) folders
					.getSelectedIndex()];
				
				currentPage.prevBody = true;
				
				this.listener
						.showFolder(this.context, LocaleStrings.getString(195,
								new String[] {
									folderName
								}));
				return;
			} 
			
			else if (currentCommand == MenuScreen.deleteCommand) {
				currentPage.prevBody = false;
			}
		}
		
		else if ((this.state == 2) ||
			(this.state == 3))
		{
			this.mainList.lockedNav = false;
		
			// The option is read on either answer, so it takes effect even when the deletion is
			// declined.
			if(this.headerField != null) {
				final int headerIndex = this.headerField.getSelectedIndex();
				
				if (headerIndex >= 0) {
					MailController.setIntSetting((short) 2, 1);
				}
			}
			
			if (currentCommand == MenuScreen.editCommand)
			{
				// The boolean tells refreshMessages which request was confirmed: true for
				// deleteCommand (state 2), false for deleteMarkedCommand (state 3), matching the
				// direct calls made when no confirmation is needed.
				if (this.currentPage.active)
				{
					this.listener.refreshMessages(this.context,
							this.state == 2, false);
				}

				else if (this.currentPage.folderType != 3)
				{
					this.listener.deleteMessages(this.context, null, 268);
				}

				else {
					this.listener.markMessages(this.context, null, 268);
				}

				return;
			}

			// Any answer other than accept redraws the list, and openPage sets state back to 0.
			final int pageSize = this.currentPage.head.count;

			final int sortIndex = this.currentPage.head.sortOrder;

			this.openPage(this.currentPage, pageSize, sortIndex);

			this.showMenu();

			return;
		}

		// The back command sends a refresh event; the quit command resets the current account and
		// writes "0" to account field 18.
		if (currentCommand != FileBrowserScreen.backCommand)
		{
			if (currentCommand != this.quitCommand)
			{
				if (currentCommand != null)
				{
					if (currentCommand == this.notificationsCommand)
					{
						this.listener.showListing(this.context);
						return;
					}

					// okCommand on any other focused item does nothing.
					if (currentCommand == MenuScreen.okCommand &&
						focusedItem != null)
					{
						if (focusedItem == this.downItem)
						{
							this.itemSet.openNeighbor(true);

							UiController.controller
								.handleEvent(UiController.buildOpenEvent(
											LocaleStrings.getString(200)));
							return;
						}

						if (focusedItem == this.upItem)
						{
							this.itemSet.openNeighbor(false);

							UiController.controller
								.handleEvent(UiController.buildOpenEvent(
											LocaleStrings.getString(200)));
							return;
						}
					} else {
						// viewCommand has no return here, but no later check matches it, so it
						// ends after showMessageInfo.
						if (currentCommand == this.viewCommand)
						{
							this.listener.showMessageInfo(this.context);
						}

						if (currentCommand == this.clearCommand)
						{
							this.itemSet.close(false, true);

							UiController.controller
								.handleEvent(UiController.buildOpenEvent(
											LocaleStrings.getString(199)));
							return;
						}

						if (currentCommand == this.moveCommand)
						{
							this.listener.onMenuOpened();

							final FolderChooser list =
								new FolderChooser(this.listener, this.context, true, 
										LocaleStrings.getString(LocaleStrings.MAILBOX_CHOOSE_FOLDER));

							list.show();
							return;
						}
						
						if (currentCommand == null)
						{
							this.listener.onPopupOpened();
	
							final OptionsScreen prefs = new OptionsScreen(this.listener);
	
							this.listener.showPending(prefs.buildChoiceScreen(prefs, this.context, true));
							return;
						}
	
						if (currentCommand == this.infoCommand)
						{
							this.listener.handleLink(this.title, 10);
						}
	
						else {
							if (currentCommand == this.newCommand)
							{
								UiController.controller
									.handleEvent(UiController.eventOpen((short) 4097,
												null, UiController.buildOpenEvent(null), false));
		
								return;
							}
		
							// A row index of -1 is possible here when the focused item was not a
							// row.
							final int sortIndex = this.itemSet.sortOrder;
		
							if (currentCommand == this.openItemCommand)
							{
								// A page that is not active and has folderType -23 opens through
								// event 4101 instead of a message entry.
								if (!this.currentPage.active && this.currentPage.folderType == -23)
								{
									UiController.controller.handleEvent(
											UiController.eventOpen((short) 4101, null,
												UiController.eventSync(), true));
		
									return;
								}
		
								final String uid = this.itemSet.getUid(sortIndex);
		
								final MailRecord list = this.itemSet.getEntry(uid);
								// State 5 makes getCommands return null until openPage or a prompt
								// answer puts it back to 0.
								this.state = 5;
		
								// The prompt appears only when the message has no entry and
								// setting 8 is 1; otherwise the open action is sent at once.
								if (list == null &&
									(MailController.getIntSetting((short) 8) == 1))
								{
									this.retryCommand =
										new Command(LocaleStrings.getString(173),
												Command.SCREEN, 1);
		
									final Object[] objects =
										OptionsScreen.buildPromptScreen(LocaleStrings.getString(28),
												new String[] { LocaleStrings
														.getString(16) }, false, LocaleStrings
														.getString(181),
												this.retryCommand, this, 1114673, true);
		
									this.dialog = (MenuScreen) objects[0];
									this.dialogField = (FormItem) objects[1];
									this.dialogCommand = (Command) objects[2];
		
									this.listener.showPending(this.dialog);
		
									return;
								}
		
								UiController.controller.handleEvent(UiController.eventAction(
											(short) 0,
											UiController.buildOpenEvent(null)));
		
								return;
							}
		
							if (currentCommand == this.deleteCommand)
							{
								// Setting 2 at 1 skips the confirmation and sends the deletion
								// directly.
								if (MailController.getIntSetting((short) 2) == 1)
								{
									if (this.currentPage.active)
									{
										this.listener.refreshMessages(this.context, true, false);
									}
		
									else if (this.currentPage.folderType != 3)
									{
										this.listener.deleteMessages(this.context, null, 268);
									}
		
									else {
										this.listener.markMessages(this.context, null, 268);
									}
		
									return;
								}
		
								// State 2 is set before showList so that the tab bar gets locked
								// and handleCommand later reads the answer as a single-row
								// confirmation.
								this.state = 2;
		
								this.showList(MenuScreen.editCommand, MenuScreen.addCommand, 
										LocaleStrings.getString(20), 
										(short) 16, false);
		
								return;
							}
		
							if (currentCommand == this.deleteMarkedCommand)
							{
								if (MailController.getIntSetting((short) 2) != 1)
								{
									final String[] uids = this.itemSet.getSelectedUids();
		
									// The confirmation text counts the checked rows, for example 3
									// uids gives "3" in string 19.
									this.state = 3;
		
									this.showList(MenuScreen.editCommand, MenuScreen.addCommand, 
											LocaleStrings.getString(19, 
													new String[] {
												Integer.toString(uids.length)
											}), (short) 16, false);
		
									return;
								}
		
								else if (!this.currentPage.active)
								{
									if (this.currentPage.folderType == 3)
									{
										this.listener.markMessages(this.context, null, 268);
		
										return;
									}
		
									this.listener.deleteMessages(this.context, null, 268);
									return;
								}
		
								this.listener.refreshMessages(this.context, false, false);
		
								return;
							}
		
							if (currentCommand == this.toggleCommand ||
								currentCommand == this.restoreCommand)
							{
								// Flips the checked flag and redraws with the same sort order, so
								// the row's icons and the offered commands change while the focus
								// stays on that row.
								this.itemSet.setChecked(sortIndex, 
										!this.itemSet.checked[sortIndex]);
		
								this.openPage(this.currentPage, 
										this.currentPage.head.count,
										this.itemSet.sortOrder);
								
								this.showMenu();
								return;
							}
		
							if (currentCommand == this.hideDetailsCommand ||
								currentCommand == this.showDetailsCommand)
							{
								// Synchronized on this, as openPage and clearItems are, so the
								// focused row is not replaced while it is being changed.
								synchronized (this) {
									this.itemSet.setFlagAt(this.itemSet.selectedFlags, 
											sortIndex, !this.itemSet.selectedFlags[sortIndex]);
									
									final Widget focusedItem2 = this.screen.focusedItem;
									
									if (focusedItem2 != null && focusedItem2 instanceof FormItem) {
										final FormItem formItem = (FormItem) focusedItem2;
										
										if (currentCommand == this.showDetailsCommand) {
											// The second line is built as createItem builds it
											// when setting 3 is 1, with string 184 as fallback.
											String name = this.getItemText(false,
													sortIndex);
											
											if(ResourceUtil.isEmpty(name)) {
												name = LocaleStrings.getString(184);
											}
											
											formItem.subItems = new String[] { name, 
													this.itemSet.labels[sortIndex] };
											
											formItem.setExpanded(true);
										} else {
											formItem.setExpanded(false);
										}
										
										this.showMenu();
									}
								}
		
								return;
							}
		
							// Both prompt answers store setting 8: 0 when the option is selected,
							// which stops the prompt next time, and 1 otherwise. This one then
							// opens the message anyway.
							if (currentCommand == this.dialogCommand)
							{
								this.state = 0;
		
								int option;
		
								if (this.dialogField.getSelectedIndex() >= 0)
								{
									option = 0;
								}
		
								else {
									option = 1;
								}
		
								MailController.setIntSetting((short) 8, option);
		
								MailController.persistIfDirty();
								
								UiController.controller.handleEvent(UiController.eventAction(
											(short) 0,
											UiController.buildOpenEvent(null)));
		
								return;
							}
		
							// This answer stores the same setting but goes back instead of opening
							// the message.
							if (currentCommand == this.retryCommand)
							{
								this.state = 0;
		
								int option;
		
								if (this.dialogField.getSelectedIndex() >= 0)
								{
									option = 0;
								}
		
								else option = 1;
		
								MailController.setIntSetting((short) 8, option);
								MailController.persistIfDirty();
		
								this.listener.goBack(this.context);
		
								return;
							}

							// Reply, reply-all and forward send events 4098, 4099 and 4100 with
							// the controller's last requested event.
							if (currentCommand == this.replyCommand)
							{
								UiController.controller.handleEvent(UiController.eventOpen(
											(short) 4098, null,
											UiController.controller.lastRequestedEvent, false));
								return;
							}
							
							if (currentCommand == this.replyAllCommand)
							{
								UiController.controller.handleEvent(UiController.eventOpen(
											(short) 4099, null,
											UiController.controller.lastRequestedEvent, false));
								return;
							}
		
							if (currentCommand == this.forwardCommand)
							{
								UiController.controller.handleEvent(UiController.eventOpen(
											(short) 4100, null,
											UiController.controller.lastRequestedEvent, false));
								return;
							}
						}
					}
					return;
				} else {
					// Reached only when the command is null.
					this.listener.openCurrentMailbox(this.context);
					return;
				}
			} else {
				// Reached only for quitCommand.
				this.listener.dataManager.resetCurrentAccount();
				
				MailController.setAccountField(MailController.getCurrentAccountIndex(),
												18, "0", true);
				return;
			}
		} else {
			// Reached only for the shared backCommand.
			UiController.controller.handleEvent(UiController.eventRefresh());
		}
	}
}
