/*
 * Builds and runs an LCDUI Form for writing a message, with address, subject and body TextFields
 * that it prefills from a stored message according to a mode from 0 to 7. The constructors lay out
 * the form and its commands, and every command then arrives through one of the commandAction
 * variants or run and goes to handleCommand. handleCommand either acts at once or sets action and
 * calls runAction, which redraws the menu, opens the address picker or shows an address list
 * dialog. Fields are addressed by the numbers 1 to 6 in getFieldText, setFieldText, focusField,
 * indexOfField and isFieldShown, so these must keep one mapping. Sending checks the recipients,
 * splits the field text on the separators characters and passes the lists to the UiController
 * method chosen by mode. lastDisplayable is static and so shared by every instance, and dispose
 * clears it along with the instance state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Listens for overlay events, Item commands, screen commands and the serial callback; all three
 * command paths (both commandAction methods and run) end in handleCommand.
 */
public final class ComposeScreen
		implements OverlayListener, ItemCommandListener, CommandHandler,
		CommandListener, Runnable {
	/**
	 * Widget passed to the previous getCommands call; getCommands resets a field's cursor only
	 * when focus arrives from a different, non-null widget, and both saving a draft and dispose
	 * set it back to null.
	 */
	private static Widget lastDisplayable;

	/**
	 * Appended to prefilled subjects that are cut to fit maxFieldLength; its length is subtracted
	 * when the constructor computes the cut.
	 */
	private static String ellipsis = "...";
	/**
	 * Address delimiters for skipSeparators, findTokenBounds and insertAddresses: space, comma,
	 * semicolon, both angle brackets, ampersand, apostrophe and double quote.
	 */
	public static String separators = new String(" ,;><&'\"");

	/**
	 * Taken from screenState[3]; handed to UiController.handleEvent when the screen is left
	 * without sending, either through defaultCmd with every field empty or through confirmCmd.
	 */
	private Object[] savedState;
	/**
	 * Wraps the Form and carries its screen commands; updateMenu adds and removes the show and
	 * hide commands on it, and runAction action 0 shows it.
	 */
	private DisplayableHolder commandMenu;
	/**
	 * Next priority for createSequencedCommand; increased after each use.
	 */
	private int commandIndex;
	/**
	 * Untouched provider icon; onOverlayEvent draws on a copy of it, so the original can be put
	 * back when the overlay is removed.
	 */
	private Image overlayImage;
	private ImageItem overlayItem;
	/**
	 * Field that the next action targets: getCommands records the widget it is asked about,
	 * handleCommand sets it before showing fields or opening the picker, and runAction and
	 * insertAddresses read it.
	 */
	private Object focusedItem;
	private int attempts;
	/**
	 * Code read by runAction: 0 redraws and shows the command menu, 1 opens the address picker, 2
	 * shows the address list dialog.
	 */
	private short action;
	/**
	 * Command held by commandAction until run is called back through Display.callSerially.
	 */
	private Command pendingCommand;

	public Command insertBodyQuickTextCmd;
	/**
	 * Both are recreated each time defaultCmd finds text in a field; confirmCmd hands savedState
	 * to handleEvent and cancelCmd calls navigator.goBack.
	 */
	public Command confirmCmd;
	public Command cancelCmd;

	/**
	 * Dialog that runAction action 2 rebuilds each time to list the message's To and Cc addresses.
	 */
	public MenuScreen activeDialog;
	/**
	 * Attached to fieldOne; choosing it sets action 2, which shows the address list.
	 */
	public Command lookupCmd;
	/**
	 * MenuScreen.backCommand, set as the address dialog's custom command; handleCommand maps
	 * backCommand to action 0.
	 */
	public Command dialogBackCmd;
	public Command pickContactCmd;
	/**
	 * Cast to AccountView wherever it is used, for the draft mailbox, picker tabs, folders,
	 * account index and recent addresses.
	 */
	public Object messageData;
	public Object form;
	/**
	 * Taken from account config entry 20, or entry 9 when that is empty, and stays "" when both
	 * are empty; removeAddress drops it from the address lists shown and sent.
	 */
	public String ownAddress = "";
	/**
	 * In modes 1 to 3 the message's reply-to address, or its sender when reply-to is empty; in the
	 * stored-message path of the constructor, the stored replyAddresses entry.
	 */
	public String primaryAddress = "";
	/**
	 * Recipients stored with the message, loaded only when the constructor is given mode 4;
	 * getAddressLists and runAction read them in mode 6.
	 */
	public String[] toList;
	public String[] ccList;
	public UiController navigator;
	/**
	 * When true, the constructor appends optionGroup, a one-box ChoiceGroup whose state becomes
	 * the delete-after flag when sending and the last extraInfo entry when saving.
	 */
	public boolean hasOptions;
	public Object optionGroup;
	/**
	 * Subject field capacity from MailController.getSubjectLength; prefilled subjects are cut so
	 * they never exceed it.
	 */
	public int maxFieldLength;
	/**
	 * Set once getCommands has reset the cursor of fieldOne or toField, so that reset happens at
	 * most once per instance.
	 */
	public boolean cursorReset;
	/**
	 * Made when setting 8 is 1 and send is chosen: discardCmd here, while sendAnywayCmd and
	 * progressView come from the prompt screen; both commands store setting 8 from progressView's
	 * selection.
	 */
	public Command sendAnywayCmd;
	public Command discardCmd;
	public FormItem progressView;
	/**
	 * mailStore is sourceContext.head, the MessageFolder in which messageId is looked up.
	 */
	public Mailbox sourceContext;
	public MessageFolder mailStore;
	public String messageId;
	/**
	 * Compose mode 0 to 7; modes 4 to 7 pair with 0 to 3, since sendMessage groups 0/4, 1/5, 2/6
	 * and 3/7 and the draft path passes mode minus 4.
	 */
	public short mode;
	/**
	 * fieldOne exists only in modes 2 and 6, or in 1 and 5 when getSelectedProvider() is 1, and is
	 * then uneditable; the other five fields are always made, though To, Cc and Bcc may be outside
	 * the form.
	 */
	public Object fieldOne;
	public Object toField;
	public Object subjectField;
	public Object bodyField;
	public Object ccField;
	public Object bccField;
	public Command sendCmd;
	public Command defaultCmd;
	public Command showCcCmd;
	public Command hideCcCmd;
	public Command cancelHideCmd;
	public Command cancelAddCmd;
	public Command confirmHideCmd;
	public Command saveDraftCmd;
	public Command showToCmd;
	public Command hideToCmd;
	public Command confirmClearCmd;
	public Command insertQuickTextToCmd;
	public Command insertQuickTextIndexCmd;
	public Command insertQuickTextExtraCmd;
	public Command insertSubjectQuickTextCmd;

	/**
	 * Reads the single box of optionGroup, which exists only when hasOptions was true at
	 * construction, so callers test hasOptions first.
	 */
	public final boolean isOptionSelected() {
		return ((ChoiceGroup) optionGroup).isSelected(0);
	}

	/**
	 * Type 8 is Command.ITEM; the fixed priority orders the command in the device menu, lower
	 * values first.
	 */
	public final Command createCommand(String label, int priority) {
		return new Command(label, 8, priority);
	}

	/**
	 * The priority comes from commandIndex, which is advanced after use, so the constructor's five
	 * calls get 0 to 4.
	 */
	public final Command createSequencedCommand(String label) {
		return new Command(label, 8, commandIndex++);
	}

	/**
	 * Keeps the first length characters; length must lie between 0 and text.length(), or substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public final String truncate(String text, int length) {
		return text.substring(0, length);
	}

	public final void onItemShown(Widget widget, MenuScreen screen) {
	}

	/**
	 * Numbering is 1 fieldOne, 2 To, 3 subject, 4 body, 5 Cc, 6 Bcc, and any other number gives
	 * null. Every call counts as user activity and resets the idle timer.
	 */
	public final String getFieldText(int field) {
		UiController.controller.resetIdleTimer();

		switch (field) {
		case 1:
			return ((TextField) fieldOne).getString();
		case 2:
			return ((TextField) toField).getString();
		case 3:
			return ((TextField) subjectField).getString();
		case 4:
			return ((TextField) bodyField).getString();
		case 5:
			return ((TextField) ccField).getString();
		case 6:
			return ((TextField) bccField).getString();
		default:
			return null;
		}
	}

	/**
	 * Numbers outside 1 to 6 are ignored; the text must fit the field's maxSize, since
	 * TextField.setString throws IllegalArgumentException otherwise.
	 */
	public final void setFieldText(int field, String text) {
		UiController.controller.resetIdleTimer();

		switch (field) {
		case 1:
			((TextField) fieldOne).setString(text);
			break;
		case 2:
			((TextField) toField).setString(text);
			break;
		case 3:
			((TextField) subjectField).setString(text);
			break;
		case 4:
			((TextField) bodyField).setString(text);
			break;
		case 5:
			((TextField) ccField).setString(text);
			break;
		case 6:
			((TextField) bccField).setString(text);
		}
	}

	/**
	 * Numbers outside 1 to 6 fall back to the default focus: toField in modes 0, 3, 4 and 7,
	 * otherwise bodyField. runAction relies on this when it passes -1 or 0.
	 */
	public final void focusField(int field) {
		UiController.controller.resetIdleTimer();

		Item focus = (Item) this.toField;

		if ((this.mode != 0) && (this.mode != 4) && (this.mode != 3)
				&& (this.mode != 7))
			focus = (Item) this.bodyField;

		switch (field) {
		case 1:
			focus = (Item) this.fieldOne;
			break;
		case 2:
			focus = (Item) this.toField;
			break;
		case 3:
			focus = (Item) this.subjectField;
			break;
		case 4:
			focus = (Item) this.bodyField;
			break;
		case 5:
			focus = (Item) this.ccField;
			break;
		case 6:
			focus = (Item) this.bccField;
		}

		// Display.setCurrentItem also makes the owning Form current, and it throws
		// IllegalStateException for an Item not in a container, so a hidden To, Cc or Bcc must be
		// inserted before it is focused.
		Display.getDisplay(UiController.midletInstance).setCurrentItem(focus);
	}

	public final boolean isActive() {
		return false;
	}

	/**
	 * The untitled Form is created once; the constructor calls this twice and the second call
	 * keeps the same Form.
	 */
	public final void ensureForm() {
		if (this.form == null) {
			this.form = new Form(null);
		}
	}

	/**
	 * Compares by reference; null or an object that is none of the six fields gives 0, which
	 * focusField treats as the default focus and getFieldText turns into null.
	 */
	public final int indexOfField(Object field) {
		if (field == null) {
			return 0;
		}

		if (field == this.fieldOne)
			return 1;
		if (field == this.toField)
			return 2;
		if (field == this.subjectField)
			return 3;
		if (field == this.bodyField)
			return 4;
		if (field == this.ccField)
			return 5;
		if (field == this.bccField) {
			return 6;
		}

		return 0;
	}

	/**
	 * Returns {To, Cc} with every copy of ownAddress removed. Outside mode 6 both lists come from
	 * mailStore for messageId; in mode 6 they come from toList and ccList.
	 */
	public final String[][] getAddressLists() {
		String[][] lists = new String[2][];

		if (this.mode != 6) {
			String[] toAddrs = MailController.vectorToArray(this.mailStore
					.getToList(this.messageId));
			String[] ccAddrs = MailController.vectorToArray(this.mailStore
					.getCcList(this.messageId));
			lists[0] = removeAddress(toAddrs, this.ownAddress);
			lists[1] = removeAddress(ccAddrs, this.ownAddress);
		} else {
			lists[0] = removeAddress(this.toList, this.ownAddress);
			lists[1] = removeAddress(this.ccList, this.ownAddress);
		}

		return lists;
	}

	public final void onOverlayEvent(String event) {
		// On add, a new mutable image of the same size gets overlayImage drawn at its top-left
		// (anchor 20 is TOP | LEFT), then newMailOverlay 4 pixels right of and 1 pixel above its
		// own x and y. overlayImage is only read, so removal puts it back and repeated adds never
		// stack.
		if (event == "NEWMAIL_ADD_OVERLAY") {
			FormItem overlay = this.navigator.newMailOverlay;
			Image image = Image.createImage(this.overlayImage.getWidth(),
					this.overlayImage.getHeight());
			Graphics gfx = image.getGraphics();
			gfx.drawImage(this.overlayImage, 0, 0, 20);
			gfx.translate(overlay.x + 4, overlay.y - 1);
			overlay.drawImageItem(gfx, false);
			this.overlayItem.setImage(image);
		} else if (event == "NEWMAIL_REMOVE_OVERLAY") {
			this.overlayItem.setImage(this.overlayImage);
		}
	}

	private static final int indexOfInvalidAddress(String[] addresses) {
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].indexOf(" ") != -1) {
				return i;
			}

			int atIdx = addresses[i].indexOf("@");
			int dotIdx = addresses[i].indexOf(".", atIdx);
			int len = addresses[i].length();

			if ((atIdx <= 0) || (dotIdx <= atIdx + 1)
					|| (dotIdx >= len - 1)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the first index at or after offset that is not a separator, or str.length() when
	 * only separators remain. Example: for "a; b" from 1, it skips ';' and ' ' and returns 3.
	 */
	private static final int skipSeparators(String str, int offset) {
		boolean isDelimiter = true;

		while ((offset < str.length()) && isDelimiter) {
			isDelimiter = separators.indexOf(str.charAt(offset)) > -1;
			if (!isDelimiter) {
				break;
			}
			offset++;
		}

		return offset;
	}

	/**
	 * Returns {index of the earliest separator at or after offset, start of the following token};
	 * an empty string or an offset outside the string gives {-1, -1}, which ends splitAddresses'
	 * loop.
	 */
	private static final int[] findTokenBounds(String str, int offset) {
		if (ResourceUtil.isEmpty(str)) {
			return new int[] { -1, -1 };
		}

		if ((offset >= str.length()) || (offset < 0)) {
			return new int[] { -1, -1 };
		}

		int minPos = str.length();

		for (int i = 0; i < separators.length(); i++) {
			int pos = str.indexOf(separators.charAt(i), offset);
			if ((pos < minPos) && (pos > -1)) {
				minPos = pos;
			}
		}

		// With no separator left, minPos is str.length() and the result is {length, length + 1},
		// so the last token is still taken and the next lookup ends. Example for "a,b": offset 0
		// gives {1, 2}, offset 2 gives {3, 4}, and offset 4 gives {-1, -1}.
		int nextOffset = skipSeparators(str, minPos + 1);

		return new int[] { minPos, nextOffset };
	}

	public final String[] removeAddress(String[] addresses, String target) {
		target = target.trim();

		Vector filtered = new Vector(1);

		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].trim().compareTo(target) != 0) {
				filtered.addElement(addresses[i]);
			}
		}

		String[] results = new String[filtered.size()];
		filtered.copyInto(results);
		return results;
	}

	/**
	 * Concatenates primary, then to, then cc, skipping entries that ResourceUtil.isEmpty reports
	 * as empty; duplicates stay. to may be null, but cc is read without a check.
	 */
	private String[] mergeAddresses(String primary, String[] to, String[] cc) {
		Vector merged = new Vector();

		if (!ResourceUtil.isEmpty(primary)) {
			merged.addElement(primary);
		}

		if (to != null) {
			for (int i = 0; i < to.length; i++) {
				if (!ResourceUtil.isEmpty(to[i])) {
					merged.addElement(to[i]);
				}
			}

		}

		for (int i = 0; i < cc.length; i++) {
			if (!ResourceUtil.isEmpty(cc[i])) {
				merged.addElement(cc[i]);
			}
		}

		String[] results = new String[merged.size()];
		merged.copyInto(results);
		return results;
	}

	private String[] splitAddresses(String text) {
		if (ResourceUtil.isEmpty(text)) {
			return new String[0];
		}

		Vector tokens = new Vector();
		int startOffset = skipSeparators(text, 0);
		int[] bounds = findTokenBounds(text, startOffset);

		while (bounds[0] > -1) {
			tokens.addElement(text.substring(startOffset, bounds[0]));
			startOffset = bounds[1];
			bounds = findTokenBounds(text, startOffset);
		}

		String[] results = new String[tokens.size()];

		for (int i = 0; i < tokens.size(); i++) {
			results[i] = ((String) tokens.elementAt(i)).trim();
		}

		return results;
	}

	/**
	 * Scans the whole form with equals and returns the last matching position, or -1 when the item
	 * is absent.
	 */
	private int indexOfItem(Item target) {
		int result = -1;
		for (int i = 0; i < ((Form) this.form).size(); i++) {
			if (target.equals(((Form) this.form).get(i))) {
				result = i;
			}
		}

		return result;
	}

	/**
	 * Scans every form entry for the Item mapped to the number; numbers outside 1 to 6 give false.
	 */
	public final boolean isFieldShown(int field) {
		UiController.controller.resetIdleTimer();

		boolean found = false;

		for (int i = 0; i < ((Form) this.form).size(); i++) {
			if ((field == 1) && ((Form) this.form).get(i).equals(this.fieldOne))
				found = true;
			else if ((field == 2)
					&& ((Form) this.form).get(i).equals(this.toField))
				found = true;
			else if ((field == 5)
					&& ((Form) this.form).get(i).equals(this.ccField))
				found = true;
			else if ((field == 6)
					&& ((Form) this.form).get(i).equals(this.bccField))
				found = true;
			else if ((field == 3)
					&& ((Form) this.form).get(i).equals(this.subjectField))
				found = true;
			else if ((field == 4)
					&& ((Form) this.form).get(i).equals(this.bodyField)) {
				found = true;
			}
		}

		return found;
	}

	/**
	 * Only fields 2, 5 and 6 can be toggled; other numbers do nothing. Insert positions depend on
	 * subjectField being in the form, because indexOfItem returns -1 when it is not. Showing 5 and then
	 * 6 gives ccField, bccField, subjectField, and a To field shown afterwards goes in front of
	 * ccField.
	 */
	public final void setFieldShown(int field, boolean show) {
		UiController.controller.resetIdleTimer();

		switch (field) {
		case 2:
			if ((show) && (!isFieldShown(2))) {
				// To goes in front of ccField when that field is shown, otherwise in front of
				// subjectField, so it always sits above the other address fields.
				if (!isFieldShown(5)) {
					int targetIndex = indexOfItem((Item) this.subjectField);
					((Form) this.form).insert(targetIndex,
							(Item) this.toField);
					break;
				}

				int targetIndex = indexOfItem((Item) this.ccField);
				((Form) this.form).insert(targetIndex, (Item) this.toField);
				return;
			}

			// Reached when the field is already shown or show is false. The show guard above
			// matters because Form.insert throws IllegalStateException for an Item that already
			// has a container, and this guard makes hiding an absent field do nothing.
			if ((show) || (!isFieldShown(2)))
				break;
			((Form) this.form).delete(indexOfItem((Item) this.toField));

			break;
		case 5:
			if ((show) && (!isFieldShown(5))) {
				int targetIndex = indexOfItem((Item) this.subjectField);
				((Form) this.form).insert(targetIndex,
						(Item) this.ccField);
				return;
			}

			if ((show) || (!isFieldShown(5)))
				break;
			((Form) this.form).delete(indexOfItem((Item) this.ccField));

			break;
		case 6:
			if ((show) && (!isFieldShown(6))) {
				int targetIndex = indexOfItem((Item) this.subjectField);
				((Form) this.form).insert(targetIndex,
						(Item) this.bccField);
				return;
			}

			if ((show) || (!isFieldShown(6)))
				break;
			((Form) this.form).delete(indexOfItem((Item) this.bccField));
		}
	}

	/**
	 * With allowEmpty true (draft save) it refuses only when To, subject, body, Cc and Bcc are all
	 * empty; with false (send) it refuses when To is empty. On refusal it shows a notice and
	 * returns false, and modes 2 and 6 pass both checks.
	 */
	public final boolean validateBeforeSend(boolean allowEmpty) {
		if ((allowEmpty) && (this.mode != 2) && (this.mode != 6)) {
			if (ResourceUtil.isEmpty(getFieldText(2)))
				if (ResourceUtil.isEmpty(getFieldText(3)))
					if (ResourceUtil.isEmpty(getFieldText(4)))
						if (ResourceUtil.isEmpty(getFieldText(5)))
							if (ResourceUtil.isEmpty(getFieldText(6))) {
								MenuScreen dialog = OptionsScreen
										.buildNoticeScreen(1114674,
												LocaleStrings.getString(79),
												this, null);
								UiController.controller.showScreen(dialog,
										UiController.instance);
								return false;
							}
		} else if ((ResourceUtil.isEmpty(getFieldText(2)))
				&& (!allowEmpty)
				&& (this.mode != 2)
				&& (this.mode != 6)
				&& (!(MailController.getSelectedProvider() == 1) || ((this.mode != 1) && (this.mode != 5)))) {
			// Send path: To is empty and the mode is neither 2 nor 6, nor 1 or 5 under provider 1,
			// where the constructor puts the address in fieldOne instead.
			MenuScreen dialog = OptionsScreen
					.buildNoticeScreen(1114674,
							LocaleStrings.getString(74), this,
							null);

			UiController.controller.showScreen(dialog,
					UiController.instance);

			return false;
		}

		return true;
	}

	/**
	 * In modes where To starts hidden (2, 6, and 1 or 5 under provider 1), showing To swaps
	 * showToCmd for hideToCmd and focuses To; in the other modes To is always in the form, so only
	 * its quick text command is added. The Cc commands are then swapped according to whether Cc or
	 * Bcc is in the form.
	 */
	public final void updateMenu() {
		if (!((this.mode == 2)
				|| (this.mode == 6)
				|| (((this.mode == 1) || (this.mode == 5)) && (MailController
						.getSelectedProvider() == 1)))
				|| (isFieldShown(2))) {
			if ((this.mode == 2)
					|| (this.mode == 6)
					|| (((this.mode == 1) || (this.mode == 5)) && (MailController
							.getSelectedProvider() == 1))) {
				this.commandMenu.removeCommand(this.showToCmd);
				this.commandMenu.addCommand(this.hideToCmd);
				focusField(2);
			}
			this.commandMenu.addCommand(this.insertQuickTextToCmd);
		} else {
			this.commandMenu.addCommand(this.showToCmd);
			this.commandMenu.removeCommand(this.hideToCmd);
			this.commandMenu.removeCommand(this.insertQuickTextToCmd);
		}

		if ((isFieldShown(5)) || (isFieldShown(6))) {
			this.commandMenu.addCommand(this.hideCcCmd);
			this.commandMenu.removeCommand(this.showCcCmd);
			// When both To and Cc are shown, this later focus wins; runAction action 0 then
			// refocuses focusedItem anyway.
			focusField(5);
		} else {
			this.commandMenu.addCommand(this.showCcCmd);
			this.commandMenu.removeCommand(this.hideCcCmd);
		}
	}

	public final Command[] getCommands(Widget currentDisplayable,
			MenuScreen dialog) {
		if (this.focusedItem != currentDisplayable) {
			this.focusedItem = currentDisplayable;
		}

		Vector commands = new Vector(1);

		if (currentDisplayable != this.progressView) {
			// && binds tighter, so the lookup command is offered on fieldOne in mode 2, or in mode
			// 1 when getSelectedProvider() is 1.
			if ((currentDisplayable == this.fieldOne)
					&& ((this.mode == 2) || (this.mode == 1)
							&& (MailController.getSelectedProvider() == 1))) {
				commands.addElement(this.lookupCmd);

				// The cursor reset needs a non-null previous widget different from this one, and
				// cursorReset stops it from happening again.
				if ((!this.cursorReset)
						&& (lastDisplayable != currentDisplayable)
						&& (lastDisplayable != null)) {
					((FormItem) currentDisplayable).resetCursor();
					this.cursorReset = true;
				}

			}

			commands.addElement(this.sendCmd);

			if (currentDisplayable == this.toField) {
				if ((!this.cursorReset)
						&& (lastDisplayable != currentDisplayable)
						&& (lastDisplayable != null)
						&& (this.mode == 1)) {
					((FormItem) currentDisplayable).resetCursor();
					this.cursorReset = true;
				}

				commands.addElement(this.insertQuickTextToCmd);
			} else if (currentDisplayable == this.ccField)
				commands.addElement(this.insertQuickTextIndexCmd);
			else if (currentDisplayable == this.bccField)
				commands.addElement(this.insertQuickTextExtraCmd);
			else if (currentDisplayable == this.subjectField)
				commands.addElement(this.insertSubjectQuickTextCmd);
			else if (currentDisplayable == this.bodyField)
				commands.addElement(this.insertBodyQuickTextCmd);
			// Recorded after the comparisons above, so the next call compares against this widget.
			lastDisplayable = currentDisplayable;

			boolean canSend = false;

			// Modes 0 to 3 offer Save draft only when a draft mailbox exists. handleCommand relies on
			// this when it reads draftMailbox.head without a null check.
			if ((this.mode >= 0) && (this.mode <= 3)) {
				canSend = ((AccountView) this.messageData).draftMailbox != null;
			} else {
				canSend = true;
			}

			if (canSend) {
				commands.addElement(this.saveDraftCmd);
			}

			// Same visibility rule as updateMenu: the hide-To command only in the modes where To
			// starts hidden and is now shown, the show-To command when it is still hidden.
			if (!((this.mode == 2)
					|| (this.mode == 6)
					|| (((this.mode == 1) || (this.mode == 5)) && (MailController
							.getSelectedProvider() == 1)))
					|| (isFieldShown(2))) {
				if ((this.mode == 2)
						|| (this.mode == 6)
						|| (((this.mode == 1) || (this.mode == 5)) && (MailController
								.getSelectedProvider() == 1))) {
					commands.addElement(this.hideToCmd);
				}
			} else {
				commands.addElement(this.showToCmd);
			}

			if ((!isFieldShown(5)) && (!isFieldShown(6))) {
				commands.addElement(this.showCcCmd);
			} else {
				commands.addElement(this.hideCcCmd);
			}

			Command[] choices = new Command[commands.size()];

			commands.copyInto(choices);
			return choices;
		}

		// progressView gets no commands (null is returned), yet lastDisplayable still moves to it,
		// so the next field counts as reached from another widget.
		lastDisplayable = currentDisplayable;
		return null;
	}

	public final void runAction() {
		switch (this.action) {
		case 0:
			UiController.controller.setBusy();
			updateMenu();
			UiController.controller.showScreen(this.commandMenu,
					UiController.instance);

			int targetIndex = this.focusedItem == null ? -1 : indexOfField(this.focusedItem);
			focusField(targetIndex);
			break;
		case 1:
			if (UiController.controller.isBusy()) {
				UiController.controller.clearBusy();
			}

			// pickerTabs is filled by handleCommand for the three address quick text commands just
			// before action 1; without it nothing opens.
			FolderList picker = ((AccountView) this.messageData).pickerTabs;

			if (picker != null) {
				OptionsScreen optionsController = new OptionsScreen(
						this.navigator);
				optionsController.openSettingsList(this.messageData);
			}

			break;
		case 2:
			if (UiController.controller.isBusy()) {
				UiController.controller.clearBusy();
			}
			// A new dialog is built on each request; it shows the To label and addresses, then a
			// blank chunk, the Cc label and the Cc addresses when there are any.
			this.activeDialog = new MenuScreen(this);
			this.activeDialog.resetItems(false);

			String[] toAddrs = null;
			String[] ccAddrs = null;

			// Mode 1 or 5 under provider 1 lists only primaryAddress; mode 6 lists primaryAddress
			// then toList, with ccList as Cc; every other mode lists primaryAddress then the
			// stored To of messageId, with its stored Cc.
			switch (this.mode) {
			case 1:
			case 5:
				if (MailController.getSelectedProvider() == 1)
					toAddrs = new String[] { this.primaryAddress };
				break;
			case 6:
				toAddrs = new String[this.toList.length + 1];
				toAddrs[0] = this.primaryAddress;
				System.arraycopy(this.toList, 0, toAddrs, 1, this.toList.length);
				ccAddrs = this.ccList;
				break;
			default:
				String[] envTo = MailController.vectorToArray(this.mailStore
						.getToList(this.messageId));

				toAddrs = new String[envTo.length + 1];
				toAddrs[0] = this.primaryAddress;
				System.arraycopy(envTo, 0, toAddrs, 1, envTo.length);
				ccAddrs = MailController.vectorToArray(this.mailStore
						.getCcList(this.messageId));
			}

			if (toAddrs != null) {
				toAddrs = removeAddress(toAddrs, this.ownAddress);
			}
			// Removing ownAddress also drops primaryAddress when the two are equal, so it is put
			// back in front. Example: own and primary "me@x", stored To {"a@y"} gives
			// {"me@x","a@y"}, then {"a@y"}, then {"me@x","a@y"} again.
			if (this.ownAddress.equals(this.primaryAddress)) {
				String[] mergedTo = new String[toAddrs.length + 1];
				mergedTo[0] = this.primaryAddress;
				System
						.arraycopy(toAddrs, 0, mergedTo, 1, toAddrs.length);
				toAddrs = mergedTo;
			}
			if (ccAddrs != null) {
				ccAddrs = removeAddress(ccAddrs, this.ownAddress);
			}
			String toLabel = LocaleStrings.getString(123);
			LinkTextItem toLabelItem = FormItem.newTextChunk(this.activeDialog,
					toLabel, false, true);
			this.activeDialog.addItem(toLabelItem);

			int toCount = toAddrs.length;

			if (toCount > 0) {
				for (int i = 0; i < toCount; i++) {
					// Every address but the last gets a trailing comma; removeAddress returned new
					// arrays, so toList, ccList and the stored lists are unchanged.
					if (i < toCount - 1) {
						toAddrs[i] += ",";
					}
					this.activeDialog.addItems(FormItem.splitText(this.activeDialog,
							toAddrs[i], false, false, 0, false, 0, false), true);
				}
			}

			if ((ccAddrs != null) && (ccAddrs.length > 0)) {
				LinkTextItem separatorItem = FormItem.newTextChunk(
						this.activeDialog, " ", false, true);
				this.activeDialog.addItem(separatorItem);

				String ccLabel = LocaleStrings.getString(96);
				LinkTextItem ccLabelItem = FormItem.newTextChunk(
						this.activeDialog, ccLabel, false, true);
				this.activeDialog.addItem(ccLabelItem);

				int ccCount = ccAddrs.length;

				for (int i = 0; i < ccCount; i++) {
					if (i < ccCount - 1) {
						ccAddrs[i] += ",";
					}
					this.activeDialog.addItems(FormItem.splitText(this.activeDialog,
							ccAddrs[i], false, false, 0, false, 0, false), true);
				}
			}

			// The back command returns to the form through handleCommand's backCommand branch.
			this.activeDialog.setCustomCommand(this.dialogBackCmd);
			UiController.controller
					.showScreen(this.activeDialog, UiController.instance);
		}
	}

	/**
	 * Appends addrList to the end of the focused field; existing text is always kept. Without
	 * replace, a ';' goes before the first address when the text doesn't end in a separator, and
	 * after each address; with replace nothing goes between them. Example: "a@x" plus
	 * {"b@y","c@z"} gives "a@x;b@y;c@z;". A null list returns true and changes nothing.
	 */
	public final boolean insertAddresses(String[] addrList, boolean replace) {
		boolean success = true;

		if (addrList != null) {
			int fieldIdx = indexOfField(this.focusedItem);
			String text = getFieldText(fieldIdx);
			String insertion = "";

			if (text.length() != 0) {
				char lastChar = text.charAt(text.length() - 1);
				boolean isSeparator = false;

				for (int i = 0; i < separators.length(); i++) {
					if (lastChar == separators.charAt(i)) {
						isSeparator = true;
						break;
					}
				}
				// An empty field needs no leading ';'.
				if ((!isSeparator) && (!replace)) {
					insertion = insertion + ";";
				}
			}
			int totalLen = text.length();

			for (int i = 0; i < addrList.length; i++) {
				totalLen = text.length() + insertion.length() + addrList[i].length();

				// The cap is the field's maxSize (300 for the address fields). The count covers the
				// existing text, what is inserted so far (addresses and ';') and this address; staying
				// under the cap leaves room for the ';' after it. Example: 290 characters of text
				// ending in a separator plus a 10-character address reaches 300 and is rejected.
				if (totalLen >= ((TextField) this.focusedItem).getMaxSize()) {
					success = false;
					break;
				}

				insertion = insertion + addrList[i];

				if (!replace) {
					insertion = insertion + ";";
				}
			}

			// On failure nothing is inserted, not even the addresses that fit before the limit,
			// and a notice is shown instead.
			if (success) {
				TextField target = null;
				fieldIdx = indexOfField(this.focusedItem);

				switch (fieldIdx) {
				case 1:
					target = (TextField) this.fieldOne;
					break;
				case 2:
					target = (TextField) this.toField;
					break;
				case 3:
					target = (TextField) this.subjectField;
					break;
				case 4:
					target = (TextField) this.bodyField;
					break;
				case 5:
					target = (TextField) this.ccField;
					break;
				case 6:
					target = (TextField) this.bccField;
				}

				// target is null only when focusedItem is none of the six fields.
				if (target != null)
					target.insert(insertion, target.size());
				focusField(fieldIdx);
			} else {
				MenuScreen dialog = OptionsScreen.buildNoticeScreen(
						1114674, LocaleStrings.getString(68),
						this, null);
				UiController.controller.showScreen(dialog,
						UiController.instance);
			}
		}

		return success;
	}

	private void sendMessage() {
		// Fields are checked in the order To, Cc, Bcc; the first one with a bad address gets focus
		// and notice string 84, and nothing is sent.
		int badTo = indexOfInvalidAddress(splitAddresses(getFieldText(2)));
		MenuScreen dialog;
		if (badTo == -1) {
			int badCc = indexOfInvalidAddress(splitAddresses(getFieldText(5)));

			if (badCc == -1) {
				badCc = indexOfInvalidAddress(splitAddresses(getFieldText(6)));

				if (badCc == -1) {
					((AccountView) this.messageData)
							.rememberRecipients(splitAddresses(getFieldText(2)));
					String folderName = "";
					if (this.sourceContext != null)
						folderName = this.sourceContext.folderId;
					String originalUid = this.messageId;
					String snippet = "";
					// In modes 5 to 7, folder, original id and snippet come from the stored
					// message's parallel arrays; if checkIndex throws IndexOutOfBoundsException,
					// folderName, messageId and "" stay in use.
					if ((this.mode >= 5) && (this.mode <= 7)
							&& (!ResourceUtil.isEmpty(this.messageId))) {
						int origIdx = this.mailStore.indexOf(this.messageId);

						try {
							this.mailStore.checkIndex(origIdx);

							folderName = this.mailStore.folderNames[origIdx];

							originalUid = this.mailStore.originalIds[origIdx];
							snippet = this.mailStore.snippets[origIdx];
						} catch (IndexOutOfBoundsException e) {
						}
					}
					// The option box counts only when hasOptions is set and optionGroup exists.
					boolean deleteAfter = (this.hasOptions)
							&& (this.optionGroup != null)
							&& (isOptionSelected());

					boolean includeQuote = false;
					String customBody = getFieldText(4);
					if (includeQuote) {
						String signature = MailController
								.getSignatureText(((AccountView) this.messageData).accountIndex);
						customBody = customBody + "\n\n" + signature;
					}
					switch (this.mode) {
					case 0:
					case 4:
						// Modes 0 and 4: messageId is passed only in mode 4, and "" otherwise.
						this.navigator.sendSimpleMessage(splitAddresses(getFieldText(2)),
								getFieldText(3), customBody,
								splitAddresses(getFieldText(5)),
								splitAddresses(getFieldText(6)),
								this.messageData,
								this.mode != 4 ? "" : this.messageId,
								deleteAfter);
						break;
					case 1:
					case 5:
						// Modes 1 and 5 also pass the folder, original id and snippet; messageId
						// goes along only in mode 5.
						this.navigator.sendWithAttachments(splitAddresses(getFieldText(2)),
								splitAddresses(getFieldText(5)),
								splitAddresses(getFieldText(6)),
								getFieldText(3), customBody, folderName,
								originalUid, this.messageData,
								this.mode == 5 ? this.messageId : "", snippet,
										deleteAfter);

						break;
					case 2:
					case 6:
						// Modes 2 and 6 add typed addresses to the ones shown in fieldOne.
						String[] splitTo = splitAddresses(getFieldText(2));
						String[] splitCc = splitAddresses(getFieldText(5));
						String[][] existing = getAddressLists();
						// To is primaryAddress, then the stored To without ownAddress, then the
						// typed To; Cc is the stored Cc then the typed Cc. Example: primary "p@x",
						// stored To {"q@x"}, typed "r@x" gives {"p@x","q@x","r@x"}.
						String[] remainingTo = mergeAddresses(
								this.primaryAddress, existing[0], splitTo);
						String[] remainingCc = mergeAddresses(null,
								existing[1], splitCc);
						this.navigator.updateAccountRecord(remainingTo, remainingCc,
								splitAddresses(getFieldText(6)), getFieldText(3),
								customBody, folderName, originalUid,
								this.messageData, this.mode == 6 ? this.messageId
										: "", snippet, deleteAfter);

						break;
					case 3:
					case 7:
						// Modes 3 and 7 go to saveAccountRecord with the typed lists, two null
						// arguments, and messageId only in mode 7.
						this.navigator
								.saveAccountRecord(
										splitAddresses(getFieldText(2)),
										splitAddresses(getFieldText(5)),
										splitAddresses(getFieldText(6)),
										getFieldText(3), customBody, folderName,
										originalUid, null, null, this.messageData, this.mode == 7 ? this.messageId
												: "", snippet, deleteAfter);
					}

				} else {
					focusField(6);

					dialog = OptionsScreen.buildNoticeScreen(
							1114674, LocaleStrings.getString(84), this,
							null);
					UiController.controller.showScreen(dialog,
							UiController.instance);
				}

			} else {
				focusField(5);
				dialog = OptionsScreen.buildNoticeScreen(
						1114674, LocaleStrings.getString(84), this, null);
				UiController.controller.showScreen(dialog,
						UiController.instance);
			}

		} else {
			focusField(2);
			dialog = OptionsScreen.buildNoticeScreen(
					1114674, LocaleStrings.getString(84), this, null);
			UiController.controller.showScreen(dialog, UiController.instance);
		}
	}

	/**
	 * Dispatches by reference comparison against the command fields; any command not matched falls
	 * through to action 0, which redraws the menu.
	 */
	public final void handleCommand(Command selected, Widget currentWidget,
			MenuScreen dialog) {
		if (selected == this.saveDraftCmd) {
			// With lastDisplayable null, the next getCommands call cannot reset a cursor, since
			// that needs a non-null previous widget.
			lastDisplayable = null;

			// Saving a draft in modes 0 to 3 is refused once the draft folder already holds 10 or more
			// entries.
			if ((this.mode >= 0) && (this.mode <= 3)) {
				MessageFolder account = ((AccountView) this.messageData).draftMailbox.head;

				if (account.count >= 10) {
					MenuScreen noticeDialog = OptionsScreen
							.buildNoticeScreen(
									1114674,
									LocaleStrings
											.getString(61), this,
									null);
					UiController.controller.showScreen(noticeDialog,
							UiController.instance);
					return;
				}

			}

			// extraInfo stays null when there is no source mailbox or message id, or when the
			// stored message is not found.
			String[] extraInfo = null;
			String[] ccAddrs = null;
			String[] toAddrs = null;

			if (((this.mode == 1) || (this.mode == 2) || (this.mode == 3))
					&& (this.sourceContext != null)
					&& (!ResourceUtil.isEmpty(this.messageId))) {
				// Modes 1 to 3 describe the live message: id, name, folder id, folder path,
				// primaryAddress, snippet, "0" and the option flag, plus its To and Cc lists.
				extraInfo = new String[8];
				extraInfo[0] = this.messageId;
				extraInfo[1] = this.mailStore.getNameFor(this.messageId);
				extraInfo[2] = this.sourceContext.folderId;
				extraInfo[3] = this.sourceContext.folderPath;
				extraInfo[4] = this.primaryAddress;

				String snippet = MailController.getSnippet(this.mailStore,
						this.mailStore.indexOf(this.messageId),
						this.sourceContext.active);
				extraInfo[5] = snippet;
				extraInfo[6] = String.valueOf(0);
				extraInfo[7] = (hasOptions) && (isOptionSelected()) ? "1" : "0";

				toAddrs = MailController.vectorToArray(this.mailStore
						.getToList(this.messageId));
				ccAddrs = MailController.vectorToArray(this.mailStore
						.getCcList(this.messageId));
			} else if ((this.mode >= 4) && (this.mode <= 7)
					&& (this.sourceContext != null)
					&& (!ResourceUtil.isEmpty(this.messageId))) {
				int msgIndex = -1;

				try {
					msgIndex = this.mailStore.indexOf(this.messageId);
				} catch (Exception e) {
				}
				// indexOf failures are swallowed, leaving msgIndex at -1 and extraInfo null;
				// otherwise the same eight entries come from the stored parallel arrays, with the
				// option flag "0" unless hasOptions is set.
				if (msgIndex > -1) {
					extraInfo = new String[8];
					extraInfo[0] = this.mailStore.originalIds[msgIndex];
					extraInfo[1] = this.mailStore.originalNames[msgIndex];
					extraInfo[2] = this.mailStore.folderNames[msgIndex];
					extraInfo[3] = this.mailStore.folderPaths[msgIndex];
					extraInfo[4] = this.mailStore.replyAddresses[msgIndex];
					extraInfo[5] = this.mailStore.snippets[msgIndex];

					extraInfo[6] = String.valueOf(0);
					extraInfo[7] = "0";
					if (this.hasOptions) {
						extraInfo[7] = String
								.valueOf(isOptionSelected() ? 1
										: 0);
					}

					toAddrs = MailController
							.vectorToArray(this.mailStore.toLists[msgIndex]);
					ccAddrs = MailController
							.vectorToArray(this.mailStore.ccLists[msgIndex]);
				}
			}

			String finalBody = getFieldText(4);

			// The stored-message flag is true for modes 4 to 7 with an id, and the mode argument
			// is reduced to 0 to 3, so mode 6 is passed as 2.
			if (validateBeforeSend(true)) {
				this.navigator.sendMessage(splitAddresses(getFieldText(2)),
						getFieldText(3), finalBody,
						splitAddresses(getFieldText(5)),
						splitAddresses(getFieldText(6)), this.messageData,
						(this.mode >= 4) && (!ResourceUtil.isEmpty(this.messageId)), (this.mode < 4 ? this.mode : this.mode - 4),
						extraInfo, toAddrs, ccAddrs, false);
			}
		} else if (selected == this.sendCmd) {
			if (validateBeforeSend(false)) {
				// When setting 8 is 1, sending waits for the prompt's answer (sendAnywayCmd or
				// discardCmd); otherwise it goes straight to sendMessage.
				if (MailController.getIntSetting((short) 8) == 1) {
					this.discardCmd = new Command(
							LocaleStrings.getString(173), 1,
							1);
					Object[] progressComponents = OptionsScreen
							.buildPromptScreen(
									LocaleStrings.getString(28),
									new String[] { LocaleStrings
											.getString(16) },
									false,
									LocaleStrings.getString(181),
									this.discardCmd, this, 1114673, true);

					// Expects the prompt components as {dialog, FormItem, command}.
					MenuScreen progressDialog = (MenuScreen) progressComponents[0];
					this.progressView = ((FormItem) progressComponents[1]);
					this.sendAnywayCmd = ((Command) progressComponents[2]);
					this.navigator.showPending(progressDialog);
				} else {
					sendMessage();
				}
			}
		} else if (selected == this.defaultCmd) {
			if (UiController.controller.isBusy()) {
				UiController.controller.clearBusy();
			}
			String currentBody = getFieldText(4);
			boolean bodyEmpty = (ResourceUtil.isEmpty(currentBody))
					|| (currentBody.equals(null));

			boolean allEmpty = (ResourceUtil
					.isEmpty(getFieldText(2)))
					&& (ResourceUtil.isEmpty(getFieldText(3)))
					&& (bodyEmpty)
					&& (ResourceUtil.isEmpty(getFieldText(5)))
					&& (ResourceUtil.isEmpty(getFieldText(6)));

			// Any text in any field asks for confirmation first; only a completely empty form
			// leaves at once with savedState.
			if (!allEmpty) {
				this.confirmCmd = new Command(LocaleStrings.getString(174), 1, 1);

				this.cancelCmd = new Command(LocaleStrings.getString(162), 1, 1);

				MenuScreen confirmDialog = OptionsScreen
						.buildTwoButtonScreen(LocaleStrings.getString(22),
								this.confirmCmd, this.cancelCmd, this,
								1114673, false, true, false);

				int defaultColor = MenuScreen.defaultTextColor;
				confirmDialog.tickInterval = 0;
				this.navigator.showPending(confirmDialog);
			} else {
				UiController.controller.handleEvent(this.savedState);
			}
		} else if (selected == this.showToCmd) {
			// The field is put in the form before focusField, which Display.setCurrentItem
			// requires; action 0 then refreshes the menu.
			this.attempts += 1;
			this.focusedItem = this.toField;
			setFieldShown(2, true);
			focusField(2);

			setAction((short) 0);
		} else if (selected == MenuScreen.backCommand) {
			setAction((short) 0);
		} else if ((selected == this.hideToCmd)
				|| (selected == this.confirmClearCmd)) {
			// Hiding a To field that holds text asks first; confirmClearCmd, or hiding a blank To,
			// clears and removes it.
			if ((selected == this.hideToCmd)
					&& (getFieldText(2).trim().length() > 0)) {
				this.confirmClearCmd = new Command(
						LocaleStrings.getString(174), 1, 1);

				this.cancelAddCmd = new Command(LocaleStrings.getString(162), 1,
						1);
				MenuScreen confirmDialog = OptionsScreen
						.buildTwoButtonScreen(LocaleStrings.getString(26),
								this.confirmClearCmd, this.cancelAddCmd, this,
								1114673, false, true, false);

				this.navigator.showPending(confirmDialog);
			} else {
				this.navigator.restoreFormType();

				// focusedItem moves to the body before action 0, because runAction focuses it and
				// the removed To field could no longer take focus.
				this.focusedItem = this.bodyField;

				setFieldText(2, "");
				setFieldShown(2, false);
				setAction((short) 0);
			}
		} else if (selected == this.cancelAddCmd) {
			this.navigator.restoreFormType();
			setAction((short) 0);
		} else if (selected == this.showCcCmd) {
			// Showing Cc always shows Bcc too; each is inserted in front of the subject, giving
			// Cc, Bcc, subject.
			this.focusedItem = this.ccField;

			setFieldShown(5, true);
			setFieldShown(6, true);
			focusField(5);
			setAction((short) 0);
		} else if ((selected == this.hideCcCmd)
				|| (selected == this.confirmHideCmd)) {
			// Text in Cc or Bcc asks first; otherwise both are cleared and removed, and
			// restoreFormType runs only when coming from the confirmation.
			if ((selected == this.hideCcCmd)
					&& ((getFieldText(5).trim().length() > 0)
							|| (getFieldText(6).trim().length() > 0))) {
				this.confirmHideCmd = new Command(LocaleStrings.getString(174), 1,
						1);

				this.cancelHideCmd = new Command(LocaleStrings.getString(162), 1, 1);

				MenuScreen confirmDialog = OptionsScreen
						.buildTwoButtonScreen(LocaleStrings.getString(26),
								this.confirmHideCmd, this.cancelHideCmd, this,
								1114673, false, true, false);

				this.navigator.showPending(confirmDialog);
			} else {
				if (selected == this.confirmHideCmd) {
					this.navigator.restoreFormType();
				}
				this.focusedItem = this.bodyField;

				setFieldText(5, "");
				setFieldText(6, "");
				setFieldShown(5, false);
				setFieldShown(6, false);

				setAction((short) 0);
			}
		} else if (selected == this.cancelHideCmd) {
			this.navigator.restoreFormType();
			setAction((short) 0);
		} else if (selected == this.confirmCmd) {
			UiController.controller.handleEvent(this.savedState);
		} else if (selected == this.cancelCmd) {
			this.navigator.goBack(this.messageData);
		} else if (selected == this.sendAnywayCmd) {
			// A negative selected index stores 1, so the prompt keeps appearing; any selection
			// stores 0, and later sends go straight to sendMessage. The setting is persisted
			// before sending or going back.
			MailController.setIntSetting((short) 8,
					this.progressView.getSelectedIndex() < 0 ? 1 : 0);
			MailController.persistIfDirty();
			sendMessage();
		} else if (selected == this.discardCmd) {
			MailController.setIntSetting((short) 8,
					this.progressView.getSelectedIndex() < 0 ? 1 : 0);
			MailController.persistIfDirty();
			this.navigator.goBack(this.messageData);
		} else if ((selected == this.insertSubjectQuickTextCmd)
				|| (selected == this.insertBodyQuickTextCmd)) {
			// Records which text field the quick text is for before opening the headers screen.
			this.focusedItem = ((selected == this.insertSubjectQuickTextCmd) ? this.subjectField
					: this.bodyField);
			this.navigator.openHeaders(this.messageData);
		} else if ((selected == this.insertQuickTextExtraCmd)
				|| (selected == this.insertQuickTextIndexCmd)
				|| (selected == this.insertQuickTextToCmd)) {
			FolderList picker = ((AccountView) this.messageData).pickerTabs;
			FolderList source = ((AccountView) this.messageData).folders;

			// Unless the current mailbox's folderType is -23, 4 or 3, the address tab gets the
			// head folder's addressList; for those three types it gets every stored To address of
			// the head folder, flattened in order.
			if ((source.getMailbox().folderType != -23)
					&& (source.getMailbox().folderType != 4)
					&& (source.getMailbox().folderType != 3)) {
				picker.put(LocaleStrings.getString(183),
						(Object) source.getMailbox().head.addressList);
			} else {
				MessageFolder inbox = source.getMailbox().head;

				Vector[] sourceIndex = inbox.toLists;

				int total = 0;

				for (int i = 0; i < inbox.count; i++) {
					if (sourceIndex[i] != null) {
						total += sourceIndex[i].size();
					}
				}
				String[] aggregatedEntries = new String[total];

				// Two passes: the first counts entries to size the array, and the second fills it.
				// toLists must have at least count slots.
				total = 0;

				for (int i = 0; i < inbox.count; i++) {
					if (sourceIndex[i] != null) {
						int size = sourceIndex[i].size();

						for (int j = 0; j < size; j++) {
							aggregatedEntries[total] = ((String) sourceIndex[i]
									.elementAt(j));

							total++;
						}
					}
				}

				picker.put(LocaleStrings.getString(183),
						(Object) aggregatedEntries);
			}

			// The recent addresses and the contacts get their own tabs, and the address tab opens
			// first.
			picker.put(LocaleStrings.getString(LocaleStrings.recentLabel),
					(Object) ((AccountView) this.messageData).recentAddresses);
			picker.put(LocaleStrings.getString(156),
					ContactManager.getContacts());
			picker.select(LocaleStrings.getString(183));

			// focusedItem is set before action 1 opens the picker, since insertAddresses writes
			// into whatever focusedItem names.
			if (selected == this.insertQuickTextExtraCmd) {
				this.focusedItem = this.bccField;
			} else if (selected == this.insertQuickTextIndexCmd) {
				this.focusedItem = this.ccField;
			} else {
				this.focusedItem = this.toField;
			}
			setAction((short) 1);
		} else if (selected == this.lookupCmd) {
			setAction((short) 2);
		} else if (selected == this.pickContactCmd) {
			// The contact chooser is shown through showPending after navigator.onPopupOpened.
			this.navigator.onPopupOpened();
			OptionsScreen optionsScreen = new OptionsScreen(this.navigator);
			this.navigator.showPending(optionsScreen.buildChoiceScreen(optionsScreen,
					this.messageData, true));
		} else {
			setAction((short) 0);
		}
	}

	/**
	 * Drops references to the form, image, fields, commands and address data, and clears the
	 * static lastDisplayable shared by every instance. Fields and commands are null afterwards, so
	 * the instance must not receive further commands or overlay events.
	 */
	public final void dispose() {
		this.commandMenu = null;
		this.overlayImage = null;
		this.overlayItem = null;
		this.form = null;
		this.sourceContext = null;
		this.mailStore = null;
		this.messageId = null;
		this.mode = 0;
		this.fieldOne = null;
		this.toField = null;
		this.subjectField = null;
		this.bodyField = null;
		this.ccField = null;
		this.bccField = null;
		this.sendCmd = null;
		this.defaultCmd = null;
		this.showCcCmd = null;
		this.hideCcCmd = null;
		this.cancelHideCmd = null;
		this.cancelAddCmd = null;
		this.confirmHideCmd = null;
		this.saveDraftCmd = null;
		this.showToCmd = null;
		this.hideToCmd = null;
		this.confirmClearCmd = null;
		this.insertQuickTextToCmd = null;
		this.insertQuickTextIndexCmd = null;
		this.insertQuickTextExtraCmd = null;
		this.insertSubjectQuickTextCmd = null;
		this.insertBodyQuickTextCmd = null;
		this.confirmCmd = null;
		this.cancelCmd = null;
		this.lookupCmd = null;
		this.dialogBackCmd = null;
		this.pickContactCmd = null;
		this.attempts = 0;
		lastDisplayable = null;
		this.activeDialog = null;
		this.messageData = null;
		this.form = null;
		this.ownAddress = null;
		this.primaryAddress = null;
		this.toList = null;
		this.ccList = null;
		this.navigator = null;
		this.focusedItem = null;
		this.hasOptions = false;
		this.optionGroup = null;
		this.sendAnywayCmd = null;
		this.discardCmd = null;
		this.progressView = null;
		this.action = 0;
	}

	public final void commandAction(Command cmd, Displayable d) {
		UiController.controller.resetIdleTimer();
		// A command chosen from the device's command menu arrives before the form is current
		// again; it is handled once the form is shown, so the form is not set current twice.
		if (Display.getDisplay(UiController.midletInstance).getCurrent() != d) {
			this.pendingCommand = cmd;
			Display.getDisplay(UiController.midletInstance).callSerially(this);
			return;
		}
		// The form is already current, so the command is handled at once, with no widget or
		// dialog.
		handleCommand(cmd, null, null);
	}

	/**
	 * Runs on the UI thread through callSerially; only the latest pendingCommand is kept, so two
	 * commands deferred before the callback both run as the second.
	 */
	public final void run() {
		handleCommand(this.pendingCommand, null, null);
	}

	/**
	 * Item commands are handled at once, whatever item sent them.
	 */
	public final void commandAction(Command cmd, Item item) {
		UiController.controller.resetIdleTimer();
		handleCommand(cmd, null, null);
	}

	public ComposeScreen(Object[] screenState, Mailbox mailbox,
			String messageUid, short mode, String notice,
			Object parentContext, UiController controller, boolean hasOptions) {
		this(screenState, mailbox, messageUid, mode, notice,
				parentContext, controller, hasOptions, false);
		// This runs after the delegated constructor has made every sequenced command, so those got
		// priorities 0 to 4 in creation order: send, hide-Cc, hide-To, subject quick text, body
		// quick text. Resetting here only affects commands made later.
		this.commandIndex = 0;
		// Syncs the menu with the fields the delegated constructor showed while prefilling, and
		// may move focus to To or Cc.
		updateMenu();
	}

	/**
	 * The action runs synchronously inside this call.
	 */
	public final void setAction(short actionCode) {
		this.action = actionCode;
		runAction();
	}

	public ComposeScreen(Object[] screenState, Mailbox mailbox,
			String messageUid, short mode, String notice,
			Object parentContext, UiController controller, boolean hasOptions,
			boolean flag) {
		this.messageData = parentContext;
		String defaultRecipient = null;
		this.navigator = controller;
		this.hasOptions = hasOptions;

		MailController
				.getAccountConfig(((AccountView) this.messageData).accountIndex);

		// screenState must hold a Short at 0 and an Object[] at 3; unless that short is 4101,
		// element 1 is the recipient that mode 0 puts in To.
		this.savedState = ((Object[]) screenState[3]);

		if (((Short) screenState[0]).shortValue() != 4101) {
			defaultRecipient = (String) screenState[1];
		}
		// mailbox must not be null, since its head is read here.
		this.sourceContext = mailbox;
		this.mailStore = this.sourceContext.head;
		this.messageId = messageUid;

		String[] accountInfo = MailController.getAccountConfig(MailController
				.getCurrentAccountIndex());

		if ((accountInfo != null) && (accountInfo[20].length() > 0)) {
			this.ownAddress = accountInfo[20];
		} else if ((accountInfo != null) && (accountInfo[9].length() > 0)) {
			this.ownAddress = accountInfo[9];
		}
		// A caller passing 4 gets the stored message's own mode, 4 plus its composeTypes entry, so
		// an entry of 2 gives mode 6. With an empty id, or when checkIndex throws
		// IndexOutOfBoundsException, the mode stays 4 and nothing stored is loaded.
		if (mode == 4) {
			this.mode = 4;
			if (!ResourceUtil.isEmpty(this.messageId)) {
				int idx = this.mailStore.indexOf(this.messageId);

				try {
					this.mailStore.checkIndex(idx);

					this.mode = ((short) (4 + this.mailStore.composeTypes[idx]));

					this.primaryAddress = this.mailStore.replyAddresses[idx];

					this.toList = MailController
							.vectorToArray(this.mailStore.toLists[idx]);
					this.ccList = MailController
							.vectorToArray(this.mailStore.ccLists[idx]);

					Integer.parseInt(this.mailStore.sizeLabels[idx]);

					if (Integer.parseInt(this.mailStore.tags[idx]) == 1) {
					}
				} catch (IndexOutOfBoundsException e) {
				}
			}
		} else {
			this.mode = mode;
		}

		// Modes 1 to 3 need a message id, or RuntimeException is thrown; the stored-message path
		// never lands here because its modes are 4 or higher.
		if ((this.mode == 1) || (this.mode == 2) || (this.mode == 3)) {
			if (ResourceUtil.isEmpty(messageUid)) {
				throw new RuntimeException(
						"Invalid mailbox or messageID for this send operation");
			}

			this.primaryAddress = this.mailStore
					.getReplyTo(this.messageId);

			if (ResourceUtil.isEmpty(this.primaryAddress)) {
				this.primaryAddress = this.mailStore
						.getSenderAddress(this.messageId);
			}

		}

		LocaleStrings.getString(LocaleStrings.composeTitle);

		switch (this.mode) {
		case 1:
			LocaleStrings.getString(152);
			break;
		case 2:
			LocaleStrings.getString(153);
			break;
		case 3:
			LocaleStrings.getString(146);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			LocaleStrings.getString(143);
		}

		ensureForm();
		this.defaultCmd = MenuScreen.addCommand;
		this.sendCmd = createSequencedCommand(LocaleStrings
				.getString(141));
		// The three address quick text commands share one label and differ only in priority: To 2,
		// Cc 3, Bcc 4.
		this.insertQuickTextToCmd = createCommand(
				LocaleStrings.getString(137), 2);

		this.insertQuickTextIndexCmd = createCommand(
				LocaleStrings.getString(137), 3);

		this.insertQuickTextExtraCmd = createCommand(
				LocaleStrings.getString(137), 4);

		this.lookupCmd = createCommand(LocaleStrings.getString(180), 5);

		this.dialogBackCmd = MenuScreen.backCommand;
		this.showCcCmd = createCommand(LocaleStrings.getString(135), 7);

		this.hideCcCmd = createSequencedCommand(LocaleStrings
				.getString(138));

		this.showToCmd = createCommand(
				LocaleStrings.getString(136), 7);

		this.hideToCmd = createSequencedCommand(LocaleStrings
				.getString(139));

		this.insertSubjectQuickTextCmd = createSequencedCommand("Insert Quick Text");

		this.insertBodyQuickTextCmd = createSequencedCommand("Insert Quick Text");

		this.saveDraftCmd = createCommand(LocaleStrings.getString(140), 6);

		this.pickContactCmd = createCommand(LocaleStrings.getString(15), 8);

		// Modes 5 to 7 replace the caller's notice with a fixed string.
		if ((this.mode == 5) || (this.mode == 6))
			notice = LocaleStrings.getString(116);
		else if (this.mode == 7) {
			notice = LocaleStrings.getString(102);
		}

		this.maxFieldLength = MailController.getSubjectLength(accountInfo);

		ensureForm();
		this.overlayImage = MailController.providerIcon(accountInfo,
				UiController.getCanvasWidth());
		// Layout 3 is ImageItem.LAYOUT_CENTER; the icon is the form's first item.
		this.overlayItem = new ImageItem("", this.overlayImage, 3, "");
		((Form) this.form).append(this.overlayItem);
		// The screen is registered for the new-mail overlay before the command menu and fields
		// exist, so onOverlayEvent must not use those fields during this call.
		this.navigator.setOverlayListener(this);

		this.commandMenu = new DisplayableHolder((Form) this.form);
		this.commandMenu.setCommandListener(this);

		if ((MailController.getSelectedProvider() == 1)
				&& ((this.mode == 1) || (this.mode == 5))) {
			// This field is uneditable (TextField.UNEDITABLE) and sized to the primary address, at
			// least 1 since TextField rejects a maxSize of 0. The To field below is made but not appended, so it stays hidden until
			// show-To inserts it.
			this.fieldOne = new TextField(LocaleStrings.getString(123), this.primaryAddress,
					Math.max(1, this.primaryAddress.length()), 131072);

			this.toField = new TextField("", "", 300, 524288);
			((TextField) this.toField)
					.setInitialInputMode("MIDP_LOWERCASE_LATIN");

			((Form) this.form).append((TextField) this.fieldOne);
		} else if ((this.mode == 2) || (this.mode == 6)) {
			// fieldOne shows primaryAddress, then the To and Cc from getAddressLists,
			// comma-joined; example: "p@x" with To {"q@x"} and Cc {"r@x"} gives "p@x,q@x,r@x". Its
			// capacity equals that length.
			String buffer = this.primaryAddress;
			String[][] addrLists = getAddressLists();

			if (addrLists[0].length > 0) {
				buffer = buffer + ","
						+ ResourceUtil.join(addrLists[0], ',', false);
			}
			if (addrLists[1].length > 0) {
				buffer = buffer + "," + ResourceUtil.join(addrLists[1], ',', false);
			}
			// A lone space keeps the capacity at least 1, since a TextField maxSize of 0 is
			// rejected.
			if (ResourceUtil.isEmpty(buffer)) {
				buffer = " ";
			}
			this.fieldOne = new TextField(LocaleStrings.getString(123), buffer,
					buffer.length(), 131072);

			((Form) this.form).append((TextField) this.fieldOne);

			// Like the provider-1 layout, To is made here but stays out of the form until show-To
			// inserts it.
			this.toField = new TextField("", "", 300, 524288);
		} else {
			// In every other mode, To is the first field after the icon and is always shown.
			this.toField = new TextField(LocaleStrings.getString(123), "", 300, 524288);

			((Form) this.form).append((TextField) this.toField);
		}
		// Subject and body use INITIAL_CAPS_SENTENCE, while the address fields use NON_PREDICTIVE
		// with a 300-character cap.
		this.subjectField = new TextField(LocaleStrings.getString(99), "",
				this.maxFieldLength, 2097152);

		this.bodyField = new TextField(LocaleStrings.getString(103), "", 1000, 2097152);

		((Form) this.form).append((TextField) this.subjectField);
		((Form) this.form).append((TextField) this.bodyField);
		// Cc and Bcc start outside the form; setFieldShown inserts them in front of the subject.
		this.ccField = new TextField(LocaleStrings.getString(96), "", 300, 524288);

		this.bccField = new TextField(LocaleStrings.getString(95), "", 300, 524288);

		// Appearance 1 is StringItem.HYPERLINK; the notice follows the body.
		if (!ResourceUtil.isEmpty(notice)) {
			((Form) this.form).append(new StringItem("", notice, 1));
		}

		// Given how fieldOne is made, this holds only in modes 2 and 6.
		if ((this.fieldOne != null)
				&& ((this.mode != 1) && (this.mode != 5) || (MailController
						.getSelectedProvider() != 1))) {
			((Item) this.fieldOne).setItemCommandListener(this);
			((Item) this.fieldOne).addCommand(this.lookupCmd);
			// Item commands are offered on the form too, for devices that show no Item commands.
			this.commandMenu.addCommand(this.lookupCmd);
		}
		this.commandMenu.addCommand(this.sendCmd);

		// Each field carries its own quick text command as an Item command, with this screen as
		// its listener.
		if (this.toField != null) {
			((Item) this.toField).setItemCommandListener(this);
			((Item) this.toField).addCommand(this.insertQuickTextToCmd);
		}

		if (this.ccField != null) {
			((Item) this.ccField).setItemCommandListener(this);
			((Item) this.ccField).addCommand(this.insertQuickTextIndexCmd);
		}

		if (this.bccField != null) {
			((Item) this.bccField).setItemCommandListener(this);
			((Item) this.bccField)
					.addCommand(this.insertQuickTextExtraCmd);
		}

		if (this.subjectField != null) {
			((Item) this.subjectField).setItemCommandListener(this);
			((Item) this.subjectField).addCommand(this.insertSubjectQuickTextCmd);
			// The subject and body quick text commands are also put on the form's menu, while To's
			// is added by updateMenu.
			this.commandMenu.addCommand(this.insertSubjectQuickTextCmd);
		}

		if (this.bodyField != null) {
			((Item) this.bodyField).setItemCommandListener(this);
			((Item) this.bodyField).addCommand(this.insertBodyQuickTextCmd);
			this.commandMenu.addCommand(this.insertBodyQuickTextCmd);
		}

		// The same draft rule as getCommands: modes 0 to 3 need a draft mailbox.
		boolean canSend = false;

		if ((this.mode >= 0) && (this.mode <= 3)) {
			canSend = ((AccountView) this.messageData).draftMailbox != null;
		} else {
			canSend = true;
		}

		if (canSend) {
			this.commandMenu.addCommand(this.saveDraftCmd);
		}
		this.commandMenu.addCommand(this.pickContactCmd);
		// Nothing has been shown yet, so modes whose To starts hidden get showToCmd here, and the
		// other modes get neither To command.
		if (!((this.mode == 2)
				|| (this.mode == 6)
				|| (((this.mode == 1) || (this.mode == 5)) && (MailController
						.getSelectedProvider() == 1)))
				|| (isFieldShown(2))) {
			if ((this.mode == 2)
					|| (this.mode == 6)
					|| (((this.mode == 1) || (this.mode == 5)) && (MailController
							.getSelectedProvider() == 1))) {
				this.commandMenu.addCommand(this.hideToCmd);
			}
		} else {
			this.commandMenu.addCommand(this.showToCmd);
		}
		// Cc and Bcc are never in the form yet at this point, so this always adds showCcCmd.
		if ((isFieldShown(5)) || (isFieldShown(6))) {
			this.commandMenu.addCommand(this.hideCcCmd);
		} else {
			this.commandMenu.addCommand(this.showCcCmd);
		}
		// Focus starts on To in modes 0, 3, 4 and 7, where To is already in the form, and on the
		// body otherwise.
		Item focusItem = this.mode != 2 && this.mode != 6 && this.mode != 1
				&& this.mode != 5 ? (Item) this.toField : (Item) this.bodyField;

		// Type 2 is Choice.MULTIPLE, giving a single check box, string 155, that starts unchecked
		// and is appended last.
		if (this.hasOptions) {
			this.optionGroup = new ChoiceGroup(null, 2, new String[] { LocaleStrings
					.getString(155) }, null);
			((ChoiceGroup) this.optionGroup).setSelectedIndex(0, false);

			((Form) this.form).append((ChoiceGroup) this.optionGroup);
		}

		Display.getDisplay(UiController.midletInstance).setCurrentItem(focusItem);

		// defaultCmd is MenuScreen.addCommand, added last; handleCommand treats it as leaving the
		// screen.
		Command hideCommand = this.defaultCmd;
		this.commandMenu.addCommand(hideCommand);

		// Prefilling needs both a source mailbox and a message id; mode 0 gets only the default
		// recipient below.
		if ((this.sourceContext != null) && (!ResourceUtil.isEmpty(this.messageId)))
			switch (this.mode) {
			case 1:
				String prefix = LocaleStrings
						.getString(LocaleStrings.replyPrefix);

				if (ResourceUtil.isEmpty(prefix)) {
					prefix = "";
				}
				String name = this.mailStore.getSubject(this.messageId);

				// An over-long subject is cut so prefix, text and ellipsis exactly fill
				// maxFieldLength, as setString requires. Example: limit 20, a 4-character prefix
				// and a 25-character subject give truncate(subject, 13) and 4 + 13 + 3 = 20
				// characters.
				if ((!ResourceUtil.isEmpty(name))
						&& (name.length() + prefix.length() > this.maxFieldLength)) {
					name = prefix
							+ truncate(
									name,
									this.maxFieldLength - prefix.length()
											- ellipsis.length()) + ellipsis;
				} else {
					name = prefix + name;
				}
				setFieldText(3, name);

				// Under provider 1 the address sits in the uneditable fieldOne, so To is left
				// empty.
				if (MailController.getSelectedProvider() != 1) {
					String contact = this.mailStore
							.getReplyTo(this.messageId);
					if (ResourceUtil.isEmpty(contact)) {
						contact = this.mailStore
								.getSenderAddress(this.messageId);
					}

					setFieldText(2, contact);
				}
				break;
			// Mode 2 fills only the subject, because its addresses are in fieldOne.
			case 2:
				String replyPrefix = LocaleStrings
						.getString(LocaleStrings.replyPrefix);

				if (ResourceUtil.isEmpty(replyPrefix)) {
					replyPrefix = "";
				}
				String replyName = this.mailStore
						.getSubject(this.messageId);

				String mergedName;
				if ((!ResourceUtil.isEmpty(replyName))
						&& (replyName.length() + replyPrefix.length() > this.maxFieldLength)) {
					mergedName = replyPrefix
							+ truncate(
									replyName,
									this.maxFieldLength
											- replyPrefix.length()
											- ellipsis.length()) + ellipsis;
				} else {
					mergedName = replyPrefix + replyName;
				}
				setFieldText(3, mergedName);
				break;
			// Mode 3 uses the forward prefix and leaves every address empty.
			case 3:
				String forwardPrefix = LocaleStrings
						.getString(LocaleStrings.forwardPrefix);

				if (ResourceUtil.isEmpty(forwardPrefix)) {
					forwardPrefix = "";
				}
				String forwardName = this.mailStore
						.getSubject(this.messageId);

				String combined;
				if ((!ResourceUtil.isEmpty(forwardName))
						&& (forwardName.length() + forwardPrefix.length() > this.maxFieldLength)) {
					combined = forwardPrefix
							+ truncate(
									forwardName,
									this.maxFieldLength
											- forwardPrefix.length()
											- ellipsis.length()) + ellipsis;
				} else {
					combined = forwardPrefix + forwardName;
				}
				setFieldText(3, combined);
				break;
			// Modes 4 to 7 restore the stored To, subject, body, Cc and Bcc; showing To matters
			// only in modes 5 and 6, where it starts hidden.
			case 4:
			case 5:
			case 6:
			case 7:
				Vector recipients = this.mailStore
						.getToList(this.messageId);
				if ((recipients != null) && (recipients.size() > 0)) {
					String[] recipientArray = MailController
							.vectorToArray(recipients);
					setFieldText(2,
							ResourceUtil.join(recipientArray, ',',
									this.mode != 4));

					setFieldShown(2, true);
				}

				setFieldText(3, this.mailStore.getSubject(this.messageId));

				MailRecord entry = this.mailStore.getEntry(this.messageId);

				if (entry != null) {
					setFieldText(4, entry.text);
				}
				Vector ccRecipients = this.mailStore
						.getCcList(this.messageId);

				// Stored Cc shows both Cc and Bcc, as does a stored Bcc alone.
				if ((ccRecipients != null) && (ccRecipients.size() > 0)) {
					setFieldShown(5, true);
					setFieldShown(6, true);
					String[] ccArray = MailController
							.vectorToArray(ccRecipients);
					setFieldText(5, ResourceUtil.join(ccArray, ',',
							this.mode != 4));
				}
				Vector bccRecipients = this.mailStore
						.getBccList(this.messageId);
				if ((bccRecipients != null) && (bccRecipients.size() > 0)) {
					if (!isFieldShown(5)) {
						setFieldShown(5, true);
						setFieldShown(6, true);
					}
					String[] bccArray = MailController
							.vectorToArray(bccRecipients);
					setFieldText(6,
							ResourceUtil.join(bccArray, ',', this.mode != 4));
				}
			}
		// Only mode 0 uses the recipient taken from screenState[1].
		if (this.mode == 0) {
			if (defaultRecipient != null)
				setFieldText(2, defaultRecipient);
		}
		// focusedItem is set as well, so a later runAction action 0 refocuses the body.
		if ((this.mode == 2) || (this.mode == 6) || (this.mode == 1)
				|| (this.mode == 5)) {
			this.focusedItem = this.bodyField;
			focusField(4);
		}
	}
}
