/*
 * Builds the MenuScreen dialogs of a mail client and handles their commands. The dialogs are
 * generic text prompts with an optional icon and header, a message view, list pickers opened
 * through openList, a code entry form, a signature editor and a checkbox prompt. For the message
 * view, buildItemScreen builds the header rows (sender, two text fields, to and cc recipients,
 * attachments) and buildEditor adds the body and the message commands. Screens built with this
 * object as handler send their commands to handleCommand. It tests the static code-entry and
 * signature commands first, then the back, paging and missing-entry prompt commands, and then
 * switches on the mode field set by the last opening method. buildEditor and the
 * read-next/read-previous handling read the listModel and addressMode that buildItemScreen leaves
 * behind.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Implements CommandHandler so that every screen built with this instance as its handler routes
 * its commands back to handleCommand below.
 */
public final class OptionsScreen implements CommandHandler {
   /**
    * Timeout handed to MenuScreen.setTimeout by buildSettingScreen; it is static, so every
    * instance uses the same value.
    */
   private static short autoCloseDelay = 2500;
   /**
    * Back command of the code entry form. It is static and compared by identity in handleCommand,
    * so it is recognised whichever instance receives it, even when the form was built with another
    * handler.
    */
   private static Command backCommandStatic;
   /**
    * Confirm command of the code entry form. handleCommand tests it before anything else; it then
    * reads codeField and acts only when the code has exactly codeLength characters.
    */
   private static Command okCommand;
   /**
    * Account view the code entry form was opened for. When it is null, a confirmed code starts a
    * new account session; otherwise the code is set as its credential and activation begins.
    */
   private static AccountView parentScreen;
   /**
    * Account slot of the code entry form. The value -1 means no slot: the account field 18 reset
    * is then skipped, and the activation account number becomes -1.
    */
   private static int slotIndex;
   private static FormItem codeField;
   /**
    * Required code length. It is passed as the field size when the code field is created, and a
    * code is accepted only when its length equals it exactly.
    */
   private static int codeLength = 6;
   /**
    * Signature type choice of the signature editor; its selected index is saved as the signature
    * type unless the text is empty.
    */
   private static FormItem typeChoice;
   /**
    * Signature text area of the signature editor; its text is what saveCommand stores.
    */
   private static FormItem valueField;
   private static Command saveCommand;
   private static Command cancelCommand;
   /**
    * Raw stored item strings from the last mode 4 list. Rows of that list carry their position as
    * label, and those positions index into this array.
    */
   public static String[] itemLabels;
   private Command addItemCommand;
   private Command deleteItemCommand;
   private Command confirmCommand;
   private Command dismissCommand;
   private FormItem toggleField;
   private FormItem choiceField;
   private UiController navigator;
   /**
    * Kind of screen last opened by this instance; handleCommand switches on it. The values are 0
    * for the message view, 1 for the settings picker, 2 for the choice list, 3 for the details
    * list, 4 for stored items, 5 for the options prompt and 6 for code entry.
    */
   private int mode;
   /**
    * Object passed to the last opening method. Most paths cast it to AccountView, and it is handed
    * back to the navigator on goBack and on message actions.
    */
   private Object payload;
   /**
    * Label of the link item whose commands were last requested in getCommands; openLinkCommand
    * acts on this text, not on the item it is invoked from.
    */
   private String selectedText;
   /**
    * Item the message body scrolls to when buildEditor runs with splitMode 0: the first recipient
    * row, or the attachment spacer when no recipient row was built.
    */
   private Widget defaultItem;
   private FormItem prevButtonField;
   private FormItem nextButtonField;
   /**
    * Page button that triggered the last next or previous command. showSearch puts the search
    * gauge before it and removes it, so the gauge takes the button's place.
    */
   private FormItem pendingFocus;
   private int viewType;
   private int itemType;
   private Object[] returnArgs;
   /**
    * Folder that holds the message being viewed. It is set by buildItemScreen and replaced when
    * reading crosses into a neighbouring page.
    */
   private MessageFolder listModel;
   private Command backCommand;
   private Command applyCommand;
   private Command editCommand;
   /**
    * Option list of the missing-entry prompt. Its label holds the target index as a decimal
    * string, and its checkbox decides setting 8.
    */
   private FormItem editField;
   private Command editItemCommand;
   public Command promptOkCommand;
   public Command promptCancelCommand;
   public Command replyCommand;
   public Command replyAllCommand;
   public Command forwardCommand;
   public Command deleteCommand;
   public Command markUnreadCommand;
   public Command nextCommand;
   public Command prevCommand;
   public Command toggleAddressCommand;
   public Command openAttachmentCommand;
   public Command openLinkCommand;
   public String messageId;
   /**
    * Becomes true once buildEditor has added the body; the address toggle resets it to false
    * before the view is reopened.
    */
   public boolean bodyShown;
   /**
    * Recipient layout. 0 means none chosen yet, 1 lays out every recipient as wrapped linkable
    * words, and 2 shows the to and cc lists each as one line trimmed to the screen width. The
    * value persists between messages.
    */
   public short addressMode;
   public FormItem searchField;
   public Command listSelectCommand;
   /**
    * Folder tab bar of the settings picker; it is created on the first mode 1 list and reused by
    * later ones.
    */
   public FormItem tabList;
   public Command choiceOkCommand;

   /**
    * Text screen with the header image, no scrolling and focus wrap, and plain text; adds the
    * shared close command and keeps data in the screen tag for the caller.
    */
   public static final MenuScreen buildInfoScreen(int iconId, String text, CommandHandler handler, Object[] data) {
      MenuScreen screen = buildScreen(iconId, text, handler, false, false, false);
      screen.addCommand(MenuScreen.closeCommand);
      screen.tag = data;
      return screen;
   }

   /**
    * Like buildInfoScreen, but without the header and with scrolling enabled, and with the shared
    * edit command instead of close.
    */
   public static final MenuScreen buildNoticeScreen(int iconId, String text, CommandHandler handler, Object[] data) {
      MenuScreen screen = buildScreen(iconId, text, handler, false, true, true);
      screen.addCommand(MenuScreen.editCommand);
      screen.tag = data;
      return screen;
   }

   /**
    * Same layout as buildNoticeScreen, but it adds no command and sets the shared auto-close
    * timeout instead.
    */
   public static final MenuScreen buildSettingScreen(int iconId, String text, CommandHandler handler, Object[] data) {
      MenuScreen screen = buildScreen(iconId, text, handler, false, true, true);
      screen.setTimeout(autoCloseDelay);
      screen.tag = data;
      return screen;
   }

   /**
    * Keeps the navigator used for event dispatch, going back and showing pending prompts.
    */
   public OptionsScreen(UiController navigator) {
      this.navigator = navigator;
   }

   /**
    * Opens the details list (mode 3), whose rows come from the payload's viewList.
    */
   public final void openDetails(Object payload) {
      this.openList(payload, 3, 0, (String)null);
   }

   /**
    * Opens the stored items list (mode 4), with add, edit and delete item commands.
    */
   public final void openListing(Object payload) {
      this.openList(payload, 4, 0, (String)null);
   }

   /**
    * Builds the header part of the message view for messageId and sets mode 0, messageId, payload
    * and listModel. The rows come in this order: sender, the primaryText field, the secondaryText
    * field, recipients in the current addressMode layout, attachments, and a separator.
    * buildEditor later appends the body to the same screen. The screen is shown only when show is
    * true and is returned either way.
    */
   public final MenuScreen buildItemScreen(String messageId, String primaryText, String secondaryText, int layout, Object payload, boolean show, MessageFolder folder) {
      this.listModel = folder;
      String senderAddress = this.listModel.getSenderAddress(messageId);
      String senderName = this.listModel.getSender(messageId);
      Vector names = this.listModel.getTagList(messageId);
      Vector types = this.listModel.getAttachments(messageId);
      Vector ids = this.listModel.getNoteList(messageId);
      Vector sizes = this.listModel.getExtraList(messageId);
      // Position of the message in the folder; it indexes the parallel to and cc arrays read next.
      int index = this.listModel.indexOf(messageId);
      Vector toNames = this.listModel.toNames[index];
      Vector toAddresses = this.listModel.toLists[index];
      String toSuffix;
      // A truncated recipient list gets "..." laid out after its last name, and only in the
      // wrapped layout of addressMode 1.
      if(this.listModel.toTruncated[index]) {
         toSuffix = "...";
      } else {
         toSuffix = "";
      }

      Vector ccNames = this.listModel.ccNames[index];
      Vector ccAddresses = this.listModel.ccLists[index];
      String ccSuffix;
      if(!this.listModel.ccTruncated[index]) {
         ccSuffix = "";
      } else {
         ccSuffix = "...";
      }

      // This instance is the handler, so every command of the view comes back to handleCommand in
      // mode 0.
      MenuScreen screen = new MenuScreen(this);
      screen.tag = new Integer(MenuScreen.listMarker);
      screen.setFitItems(false);
      screen.enabled = true;
      screen.layoutMode = MenuScreen.defaultLayout;
      Widget title = (FormItem)screen.iconItem;
      if(title != null) {
         title.pressed = true;
      }

      this.mode = 0;
      this.messageId = messageId;
      this.payload = payload;
      this.bodyShown = false;
      LinkTextItem senderLabel = FormItem.newTextChunkSized(screen, LocaleStrings.getString(101), false, false, 2105504, false, false);
      screen.addItem(senderLabel);
      // The sender goes through appendWrappedLines with showAddresses true. Depending on the
      // account's provider field 16, it shows as name plus bracketed address rather than the name
      // alone. The temporary vectors are emptied afterwards.
      Vector nameList = new Vector();
      nameList.addElement(senderName);
      Vector addressList = new Vector();
      addressList.addElement(senderAddress);
      this.appendWrappedLines(addressList, nameList, screen, senderLabel, true);
      nameList.removeAllElements();
      addressList.removeAllElements();
      LinkTextItem primaryLabel = FormItem.newTextChunkSized(screen, LocaleStrings.getString(124), false, false, 2105504, false, false);
      screen.addItem(primaryLabel);
      // An empty primary text is replaced by a single space before appendLabel lays it out after
      // its caption.
      if(ResourceUtil.isEmpty(primaryText)) {
         primaryText = " ";
      }

      this.appendLabel(screen, primaryText, primaryLabel);
      Widget anchor = FormItem.newTextChunkSized(screen, LocaleStrings.getString(119), false, false, 2105504, false, false);
      screen.addItem(anchor);
      this.appendLabel(screen, secondaryText, anchor);
      // Without a chosen address layout, switch to the compact one when there are recipients to show
      if(this.addressMode == 0) {
         // The to list is tested first and the cc list only while the mode is still 0; either
         // non-empty joined list is enough to pick the compact layout 2.
         if(toAddresses.size() > 0 && toNames.size() > 0 && !ResourceUtil.isEmpty(MailController.joinAddresses(toNames, toAddresses))) {
            this.addressMode = 2;
         }

         if(this.addressMode == 0 && ccAddresses.size() > 0 && ccNames.size() > 0 && !ResourceUtil.isEmpty(MailController.joinAddresses(ccNames, ccAddresses))) {
            this.addressMode = 2;
         }
      }

      boolean focusSet = false;
      if(this.addressMode != 1) {
         // Compact layout: each joined list is fitted into the width left beside its caption. That
         // width is the screen width minus the margin, minus the caption's line width, minus 1
         // pixel.
         if(this.addressMode == 2) {
            if(toAddresses.size() > 0 && toNames.size() > 0) {
               String joined = MailController.joinAddresses(toNames, toAddresses);
               if(!ResourceUtil.isEmpty(joined)) {
                  LinkTextItem label = FormItem.newTextChunkSized(screen, LocaleStrings.getString(123), false, false, 2105504, false, false);
                  screen.addItem(label);
                  screen.addItem(FormItem.newTextChunkSized(screen, MenuScreen.fitTextDefault(joined, screen.getWidth2() - MenuScreen.margin - FormItem.lineWidth(label, null) - 1), false, true, 0, false, false));
               }
            }

            focusSet = false;
            if(ccAddresses.size() > 0 && ccNames.size() > 0) {
               String joined = MailController.joinAddresses(ccNames, ccAddresses);
               if(!ResourceUtil.isEmpty(joined)) {
                  LinkTextItem label = FormItem.newTextChunkSized(screen, LocaleStrings.getString(96), false, false, 2105504, false, false);
                  screen.addItem(label);
                  screen.addItem(FormItem.newTextChunkSized(screen, MenuScreen.fitTextDefault(joined, screen.getWidth2() - MenuScreen.margin - FormItem.lineWidth(label, null) - 1), false, true, 0, false, false));
               }
            }
         }
      } else {
         // Wrapped layout: anchor becomes the value returned by appendWrappedLines, and the to
         // block sets defaultItem. The cc block sets it only when no to block was built.
         if(toAddresses.size() > 0 && toNames.size() > 0) {
            LinkTextItem label = FormItem.newTextChunkSized(screen, LocaleStrings.getString(123), false, false, 2105504, false, false);
            screen.addItem(label);
            Widget first = this.appendWrappedLines(toAddresses, toNames, screen, label, false);
            if(first != null) {
               anchor = first;
            }

            this.defaultItem = anchor;
            focusSet = true;
            // The "..." suffix is laid out with the returned widget as the seed, so it continues
            // the recipient lines.
            this.appendLabel(screen, toSuffix, first);
         }

         if(ccAddresses.size() > 0 && ccNames.size() > 0) {
            LinkTextItem label = FormItem.newTextChunkSized(screen, LocaleStrings.getString(96), false, false, 2105504, false, false);
            screen.addItem(label);
            Widget first = this.appendWrappedLines(ccAddresses, ccNames, screen, label, false);
            if(first != null) {
               anchor = first;
            }

            if(!focusSet) {
               this.defaultItem = anchor;
            }

            focusSet = true;
            this.appendLabel(screen, ccSuffix, first);
         }
      }

      // Attachment rows. names, ids and sizes are parallel lists read by position. Each non-empty
      // value is appended to its buffer with a comma after every position but the last, and the
      // buffers are later split back on commas.
      if(names != null) {
         int count = names.size();
         if(count > 0) {
            StringBuffer nameBuffer = new StringBuffer(count);
            StringBuffer idBuffer = new StringBuffer(count);
            StringBuffer sizeBuffer = new StringBuffer(count);

            // Example: count 2, names ["a.png", null], types ["x", "y"] gives the name buffer
            // "a.png,<y>". Without a matching types list, the null name becomes localized string
            // 186 instead.
            for(int n = 0; n < count; ++n) {
               if(ids != null) {
                  String id = (String)ids.elementAt(n);
                  if(id != null && id.length() > 0) {
                     StringBuffer entry = new StringBuffer().append(id);
                     String separator;
                     if(n != count - 1) {
                        separator = ",";
                     } else {
                        separator = "";
                     }

                     idBuffer.append(entry.append(separator).toString());
                  }
               }

               if(sizes != null) {
                  String size = (String)sizes.elementAt(n);
                  if(size != null && size.length() > 0) {
                     StringBuffer entry = new StringBuffer().append(size);
                     String separator;
                     if(n == count - 1) {
                        separator = "";
                     } else {
                        separator = ",";
                     }

                     sizeBuffer.append(entry.append(separator).toString());
                  }
               }

               String name = (String)names.elementAt(n);
               if(name != null && name.length() > 0) {
                  StringBuffer entry = new StringBuffer().append(name);
                  String separator;
                  if(n != count - 1) {
                     separator = ",";
                  } else {
                     separator = "";
                  }

                  nameBuffer.append(entry.append(separator).toString());
               } else {
                  // The type is used only when the types list has exactly count entries;
                  // otherwise, or when the type is empty, the localized placeholder is used.
                  if(types != null && types.size() == count) {
                     String type = (String)types.elementAt(n);
                     if(type != null && type.length() > 0) {
                        StringBuffer entry = new StringBuffer().append("<").append(type).append(">");
                        String separator;
                        if(n != count - 1) {
                           separator = ",";
                        } else {
                           separator = "";
                        }

                        nameBuffer.append(entry.append(separator).toString());
                        continue;
                     }
                  }

                  StringBuffer entry = new StringBuffer().append(LocaleStrings.getString(186));
                  String separator;
                  if(n == count - 1) {
                     separator = "";
                  } else {
                     separator = ",";
                  }

                  nameBuffer.append(entry.append(separator).toString());
               }
            }

            // When any name text exists, a non-focusable icon spacer starts the section; it
            // becomes defaultItem only when no recipient row took that role.
            if(nameBuffer.length() > 0) {
               Widget spacer = FormItem.createImage(screen, 1049291, "", true);
               ((FormItem)spacer).setAlignment(4);
               spacer.focusable = false;
               if(!focusSet) {
                  this.defaultItem = spacer;
               }

               screen.addItem(spacer);
               // Rows are built only when the three split arrays have the same length. When an
               // empty id or size was skipped, the parts no longer line up. For example, ids ["",
               // "7"] give "7", which is one part against two names, so the whole name string is
               // laid out as plain words after the spacer.
               String[] nameParts = ResourceUtil.split(nameBuffer.toString(), ',', false);
               String[] idParts = ResourceUtil.split(idBuffer.toString(), ',', false);
               String[] sizeParts = ResourceUtil.split(sizeBuffer.toString(), ',', false);
               if(nameParts.length == idParts.length && nameParts.length == sizeParts.length) {
                  if(idParts.length == nameParts.length && idParts.length == sizeParts.length) {
                     // Number of rows built. The lengths were checked equal above, so this is the
                     // part count.
                     int shown = Math.min(idParts.length, nameParts.length);
                     // The icon width is subtracted from the text budget of sized rows below.
                     int iconWidth = ResourceUtil.getIcon(1049291).getWidth();
                     int part = 0;

                     while(part < shown) {
                        String name = nameParts[part];
                        String id = idParts[part];
                        String size = sizeParts[part];
                        String label;
                        // An empty name part falls back to the id as the shown text.
                        if(ResourceUtil.isEmpty(name)) {
                           label = id;
                        } else {
                           label = name;
                        }

                        // Every row after the first is preceded by its own icon spacer.
                        if(part != 0) {
                           Widget rowSpacer = FormItem.createImage(screen, 1049291, "", true);
                           ((FormItem)rowSpacer).setAlignment(4);
                           rowSpacer.focusable = false;
                           screen.addItem(rowSpacer);
                        }

                        Widget entry;
                        // Only labels containing ".png", compared in lower case, get a size suffix
                        // and width fitting; every other label is added as an unfitted chunk.
                        if(label.toLowerCase().indexOf(".png") != -1) {
                           // Size in whole kilobytes: the byte count is shifted right by 10 and
                           // raised to at least 1. For example, "2560" gives 2 and "500" gives 0,
                           // which becomes 1. The size part must be a decimal integer string.
                           int kilobytes = Integer.parseInt(size) >> 10;
                           if(kilobytes <= 0) {
                              kilobytes = 1;
                           }

                           StringBuffer sizeText = new StringBuffer().append(" (").append(kilobytes).append("kB)");
                           String separator;
                           if(part < shown - 1) {
                              separator = ",";
                           } else {
                              separator = "";
                           }

                           String suffix = sizeText.append(separator).toString();
                           // Budget for the file name: screen width minus margin, suffix width,
                           // width of the ellipsis-and-quote marker, icon width and 10 more
                           // pixels. For a narrower name, fitTextWithSuffix places that marker.
                           String fitted = MenuScreen.fitTextWithSuffix(MenuScreen.footerFont, label,
                                 screen.getWidth2() - MenuScreen.margin - MenuScreen.footerFont.stringWidth(suffix) - MenuScreen.footerFont.stringWidth("...\"")
                                 - iconWidth - 10, "...\"");
                           entry = FormItem.createStyledTextChunk(screen, new StringBuffer().append(fitted).append(suffix).toString(), 21, true,
                                 true, 0, false, false);
                        } else {
                           entry = FormItem.createStyledTextChunk(screen, label, 21, false, true, 0, false, false);
                        }

                        ++part;
                        // The id stored as label is what openAttachmentCommand later passes to
                        // setDisplayCurrent.
                        entry.label = id;
                        screen.addItem(entry, true);
                     }
                  }
               } else {
                  this.appendLabel(screen, nameBuffer.toString(), spacer);
               }
            }

            nameBuffer.setLength(0);
         }
      }

      // The separator closes the header; buildEditor appends the body after it.
      screen.addItem(FormItem.createSeparator(screen, "-"));
      // Clears focus so the view opens without a focused row.
      screen.focusItem((Widget)null);
      if(show) {
         UiController.controller.showScreen(screen, UiController.instance);
      }

      return screen;
   }

   /**
    * Lays out one entry per name and address pair as wrapped words that continue the line of the
    * caption widget label. A ";" is laid out between entries, and the last widget of the final
    * entry is marked pressed. Each widget visited gets the entry's address as label, so link
    * handling in getCommands works on the address. The widgets are added to the screen together,
    * without the caption.
    */
   private Widget appendWrappedLines(Vector addresses, Vector names, MenuScreen screen, Widget label, boolean showAddresses) {
      int flags = 0;
      Widget first = null;
      int processed = 0;
      // Pairs are matched by position; elements beyond the shorter vector are ignored.
      int count = Math.min(addresses.size(), names.size());
      Vector items = new Vector();
      // The caption sits at index 0 so layoutWord can continue its line. Because processed also
      // starts at 0, the caption is the first widget the labelling loop visits. It is therefore
      // labelled with the first address and returned as the first widget whenever count is above
      // 0; for count 0 the result is null.
      items.addElement(label);
      // Account field 0 of the current account holds the provider number; when it is empty the
      // number is 0. getProviderField is queried with it for each entry.
      String value = MailController.getAccountField(MailController.getCurrentAccountIndex(), 0);
      Widget last = null;
      if(!ResourceUtil.isEmpty(value)) {
         flags = Integer.parseInt(value);
      }

      for(int n = 0; n < count; ++n) {
         String name = (String)names.elementAt(n);
         String address = (String)addresses.elementAt(n);
         // The bracketed form appears only when provider field 16 is "1" and the caller asked for
         // addresses: name N and address A become "N <A>", or just A when N is empty. Otherwise
         // only the name is shown, or the address when the name is empty.
         if("1".equals(MailController.getProviderField(flags, (short)16)) && showAddresses) {
            if(!ResourceUtil.isEmpty(name)) {
               name = new StringBuffer().append(name).append(" <").append(address).append(">").toString();
            } else {
               name = address;
            }
         } else if(ResourceUtil.isEmpty(name)) {
            name = address;
         }

         Font font = MenuScreen.baseFont;
         String text = name.toString();
         boolean isLast;
         if(n != count - 1) {
            isLast = false;
         } else {
            isLast = true;
         }

         int width = screen.getWidth2();
         boolean isFirst;
         if(n != 0) {
            isFirst = false;
         } else {
            isFirst = true;
         }

         // isFirst and isLast tell layoutWord where the entry sits in the list, for entry n of
         // count.
         FormItem.layoutWord(screen, items, font, text, true, -1, isLast, false, false, 0, false, width, '\ue001', isFirst);

         // Every widget produced so far carries the address it belongs to
         for(; processed < items.size(); ++processed) {
            last = (Widget)items.elementAt(processed);
            last.label = address;
            if(first == null) {
               first = last;
            }
         }

         if(n != count - 1) {
            // The separator is laid out as its own word after every entry except the last.
            FormItem.layoutWord(screen, items, MenuScreen.baseFont, String.valueOf(';'), false, 0, false, false, false, 0, true, screen.getWidth2(), '\0',
                  true);
         } else {
            // Only the last entry's final widget is marked pressed.
            last.pressed = true;
         }
      }

      // The caption was already added by the caller, so it is dropped before the batch insert to
      // avoid adding it twice.
      items.removeElementAt(0);
      Widget[] widgets = new Widget[items.size()];
      items.copyInto(widgets);
      screen.addItems(widgets, true);
      items.removeAllElements();
      return first;
   }

   /**
    * Opens the settings picker (mode 1) for the payload's picker tabs.
    */
   public final void openSettingsList(Object payload) {
      this.openList(payload, 1, 0, (String)null);
   }

   public final boolean hasSearch() {
      return this.searchField != null;
   }

   /**
    * Always reports false.
    */
   public final boolean isActive() {
      return false;
   }

   /**
    * Called when an item is shown. When it is the tab bar, the picker tabs move to the tab it now
    * selects, and the list is rebuilt.
    */
   public final void onItemShown(Widget item, MenuScreen screen) {
      if(item == this.tabList) {
         short selected = this.tabList.selectedItem;
         // A tab index at or past the folder name count does not move the tabs, but the list is
         // still rebuilt. For example, selected 3 with current index 1 calls moveBy(2).
         if(selected < ((AccountView)this.payload).pickerTabs.getFolderNames().length) {
            FolderList folders = ((AccountView)this.payload).pickerTabs;
            folders.moveBy(selected - folders.getSelectedIndex());
         }

         this.openSettingsList(this.payload);
      }

   }

   /**
    * In mode 0, the previous and next page buttons get their paging command. Link text items of
    * kind 12 get the open-link command and record their label in selectedText. In any mode, items
    * of kind 21 get the open-attachment command.
    */
   public final Command[] getCommands(Widget item, MenuScreen screen) {
      Vector commands = new Vector();
      if(this.mode == 0) {
         if(item != this.prevButtonField) {
            if(item == this.nextButtonField) {
               commands.addElement(this.nextCommand);
            }
         } else {
            commands.addElement(this.prevCommand);
         }

         if(item.kind == 12 && item instanceof LinkTextItem) {
            this.selectedText = item.label;
            commands.addElement(this.openLinkCommand);
         }
      }

      if(item != null && item.kind == 21) {
         commands.addElement(this.openAttachmentCommand);
      }

      // An empty array is returned when no command applies.
      if(commands.size() != 0) {
         Command[] result = new Command[commands.size()];
         commands.copyInto(result);
         return result;
      } else {
         return new Command[0];
      }
   }

   /**
    * Works only for the message view (mode 0) with a screen. Any earlier gauge is removed first,
    * so at most one gauge made here is on the screen. The new gauge replaces the page button
    * stored in pendingFocus, or is appended when there is none. The screen is then scrolled to the
    * gauge, its commands rebuilt and the screen shown; otherwise null is returned.
    */
   public final MenuScreen showSearch(String text, MenuScreen screen) {
      if(this.mode == 0 && screen != null) {
         if(this.searchField != null) {
            screen.removeItem(this.searchField);
         }

         this.searchField = FormItem.createGauge(screen, (short)0, text);
         this.searchField.focusable = true;
         if(this.pendingFocus != null) {
            screen.insertItemBefore(this.searchField, this.pendingFocus);
            screen.removeItem(this.pendingFocus);
         } else {
            screen.addItem(this.searchField);
         }

         screen.scrollToItem(this.searchField);
         screen.rebuildCommands(true);
         screen.repaint();
         UiController.controller.showScreen(screen, UiController.instance);
         return screen;
      } else {
         return null;
      }
   }

   /**
    * Builds the code entry form. It records the slot, the account view and returnArgs in state
    * read by handleCommand, and sets mode 6. It creates fresh static OK (type 4) and BACK (type 2)
    * commands on every call, so only the commands of the latest form match in handleCommand. The
    * handler may be another object; the commands still come here only if that handler forwards
    * them.
    */
   public final MenuScreen buildCodeEntryScreen(CommandHandler handler, int slot, AccountView account, Object payload, Object[] extra, Object[] returnArgs) {
      this.mode = 6;
      this.returnArgs = returnArgs;
      slotIndex = slot;
      parentScreen = account;
      MenuScreen screen = new MenuScreen(handler);
      this.payload = payload;
      screen.clearImage();
      codeField = FormItem.createAlignedField(screen, LocaleStrings.getString(LocaleStrings.CODE_LABEL), "", codeLength);
      // The code field is not focusable.
      codeField.focusable = false;
      screen.addItem(codeField);
      screen.addItem(FormItem.newTextChunkSized(screen, LocaleStrings.getString(185), false, true, 0, true, false));
      screen.addItem(FormItem.createImage(screen, 1116416, "", true));
      okCommand = new Command(LocaleStrings.getString(166), 4, 1);
      backCommandStatic = new Command(LocaleStrings.getString(164), 2, 1);
      screen.addCommand(okCommand);
      screen.setCustomCommand(backCommandStatic);
      return screen;
   }

   /**
    * About screen: a spacer, two images, the localized text 89 followed by the version, then
    * localized text 97. The close command is added only when closable is true.
    */
   public static final MenuScreen buildAboutScreen(CommandHandler handler, boolean closable, int unused) {
      MenuScreen screen = new MenuScreen(handler);
      screen.reset();
      screen.addItem(FormItem.createSpacer(screen, 14, true));
      screen.addItem(FormItem.createImage(screen, 1118976, "", true));
      screen.addItem(FormItem.createImage(screen, 1114368, "", true));
      StringBuffer buffer = new StringBuffer(LocaleStrings.getString(89));
      buffer.append(MailController.midletVersion);
      screen.addItems(FormItem.splitText(screen, buffer.toString(), false, true, -1, false, 0, false), true);
      buffer.append(" BETA");
      screen.addItems(FormItem.splitText(screen, LocaleStrings.getString(97), false, true, 16711680, true, 0, false), true);
      if(closable) {
         screen.addCommand(MenuScreen.closeCommand);
      }

      return screen;
   }

   /**
    * Text screen from buildScreen with item fitting on. leftCommand is added as a normal command,
    * and rightCommand becomes the custom command.
    */
   public static final MenuScreen buildTwoButtonScreen(String text, Command leftCommand, Command rightCommand, CommandHandler handler, int iconId, boolean rich, boolean noHeader,
         boolean scrollable) {
      MenuScreen screen = buildScreen(iconId, text, handler, rich, noHeader, scrollable);
      screen.setFitItems(true);
      screen.addCommand(leftCommand);
      screen.setCustomCommand(rightCommand);
      return screen;
   }

   /**
    * Shared builder for text screens. Without noHeader, the screen is reset, the header image
    * added and clipping turned off. A non-negative iconId adds the icon between two equal spacers.
    * rich formats the text with a leading marker into text segments; otherwise the text is split
    * plainly.
    */
   public static final MenuScreen buildScreen(int iconId, String text, CommandHandler handler, boolean rich, boolean noHeader, boolean scrollable) {
      MenuScreen screen = new MenuScreen(handler);
      // These three icon ids also clear the screen image.
      if(iconId == 1114672 || iconId == 1114673 || iconId == 1114674) {
         screen.clearImage();
      }

      screen.enabled = scrollable;
      screen.wrapFocus = scrollable;
      if(!noHeader) {
         screen.reset();
         screen.addItem(FormItem.createImage(screen, 1115136, "", false));
      }

      if(!noHeader) {
         screen.clipped = false;
      }

      if(iconId > -1) {
         FormItem icon = FormItem.createImage(screen, iconId, "", true);
         // Centre the icon vertically inside a 70 pixel band
         int padding = Math.max(0, (70 - ResourceUtil.getIcon(iconId).getHeight()) / 2);
         screen.addItem(FormItem.createSpacer(screen, padding, true));
         int bottomPadding = padding;
         screen.addItem(icon);
         screen.addItem(FormItem.createSpacer(screen, bottomPadding, true));
      }

      if(rich) {
         StringBuffer buffer = new StringBuffer();
         ResourceUtil.appendMarker(buffer, '\ue003', (short)0);
         buffer.append((Object)ResourceUtil.formatText(text.toCharArray(), true));
         screen.addItems(ResourceUtil.buildTextSegments(screen, buffer.toString().toCharArray(), false, false, true, MenuScreen.baseFont), true);
         return screen;
      }

      screen.addItems(FormItem.splitText(screen, text, false, false, -1, false, 0, false), true);
      return screen;
   }

   /**
    * Signature editor. A choice between two localized types is preset to the account's signature
    * type, with the signature text in a text area below. Save and cancel are created as static OK
    * and BACK commands and handled in handleCommand regardless of mode.
    */
   public final MenuScreen buildChoiceScreen(CommandHandler handler, Object payload, boolean noHeader) {
      MenuScreen screen = new MenuScreen(handler);
      this.payload = payload;
      screen.clearImage();
      if(!noHeader) {
         screen.reset();
         screen.addItem(FormItem.createImage(screen, 1115136, "", false));
      }

      screen.setFitItems(false);
      int type = MailController.getSignatureType(((AccountView)this.payload).accountIndex);
      String value = MailController.getSignatureValue(((AccountView)this.payload).accountIndex);
      // An empty signature is shown as the localized empty-field label rather than a blank area.
      if(value.length() == 0) {
         value = LocaleStrings.getString(LocaleStrings.EMPTY_FIELD_LABEL);
      }

      String[] labels = new String[]{LocaleStrings.getString(122), LocaleStrings.getString(121)};
      int[] icons = new int[]{1117250, 1117251};
      typeChoice = FormItem.createChoiceList(screen, LocaleStrings.getString(120), 1, labels, icons);
      // The stored type is used directly as the index into the two-entry choice.
      typeChoice.setSelected(type, true);
      valueField = FormItem.createTextArea(screen, LocaleStrings.getString(105), value, 138412032, 256, 5);
      valueField.setLabelVisible(false);
      screen.addItem(typeChoice);
      screen.addItem(valueField);
      saveCommand = new Command(LocaleStrings.getString(176), 4, 1);
      cancelCommand = new Command(LocaleStrings.getString(164), 2, 1);
      screen.addCommand(saveCommand);
      screen.setCustomCommand(cancelCommand);
      return screen;
   }

   /**
    * Two-option list (mode 2): index 0 is selected when enabled is true and index 1 otherwise. On
    * choiceOkCommand, handleCommand passes "index 0 selected" to refreshFolders.
    */
   public final void openChoiceList(Object payload, boolean enabled) {
      MenuScreen screen = new MenuScreen(this);
      this.payload = payload;
      this.mode = 2;
      screen.setFitItems(false);
      String[] labels = new String[]{LocaleStrings.getString(160), LocaleStrings.getString(159)};
      int[] icons = new int[]{1117250, 1117251};
      this.choiceField = FormItem.createChoiceList(screen, LocaleStrings.getString(110), 1, labels, icons);
      this.choiceField.setSelected(enabled ? 0 : 1, true);
      screen.addItem(this.choiceField);
      this.choiceOkCommand = screen.newScreenCommand(LocaleStrings.getString(174));
      screen.addCommand(this.choiceOkCommand);
      screen.setCustomCommand(MenuScreen.exitCommand);
      UiController.controller.showScreen(screen, UiController.instance);
   }

   /**
    * Prompt with rich text, a single option list and a confirm command. The result is an array of
    * the screen, the option list and the confirm command in that order, and callers unpack it by
    * position.
    */
   public static final Object[] buildPromptScreen(String text, String[] options, boolean checked, String okLabel, Command backCommand, CommandHandler handler, int iconId,
         boolean noHeader) {
      MenuScreen screen = buildScreen(iconId, text, handler, true, noHeader, true);
      FormItem optionList = FormItem.createChoiceList(screen, null, 2, options, new int[]{1117248, 1117249});
      // checked preselects the first option; otherwise nothing is selected, and callers read a
      // selected index below 0 as unchecked.
      if(checked) {
         optionList.setSelected(0, true);
      }

      screen.addItem(optionList);
      Command confirm = screen.addCommand(screen.newScreenCommand(okLabel));
      screen.setCustomCommand(backCommand);
      return new Object[]{screen, optionList, confirm};
   }

   /**
    * Builds and shows a list for modes 1, 3 and 4; it stores the payload and mode and adds the
    * select and exit commands. Mode 1 takes entries from the picker tabs. Mode 3 takes labels and
    * folder names from viewList. Mode 4 numbers the stored items. Any other mode keeps two default
    * localized labels.
    */
   private void openList(Object payload, int listMode, int selectedIndex, String unused) {
      MenuScreen screen = new MenuScreen(this);
      this.payload = payload;
      screen.setFitItems(false);
      this.mode = listMode;
      this.listSelectCommand = screen.newScreenCommand(LocaleStrings.getString(177));
      screen.addCommand(this.listSelectCommand);
      screen.setCustomCommand(MenuScreen.exitCommand);
      String[] labels = new String[2];
      labels[0] = LocaleStrings.getString(160);
      labels[1] = LocaleStrings.getString(159);
      String[] values = null;
      String[] addresses = null;
      if(listMode == 1) {
         FolderList folders = ((AccountView)payload).pickerTabs;
         // Without picker tabs, nothing is shown, although payload, mode and the select command
         // were already set.
         if(folders == null) {
            return;
         }

         // The selected tab value is either a String array, whose entries become labels with an
         // empty address list, or a Vector of entries. From a Vector, only entries with a
         // non-empty display name contribute their address and name.
         Object entries = folders.selectedValue;
         if(!(entries instanceof String[])) {
            if(entries instanceof Vector) {
               Vector entryList = (Vector)entries;
               Vector addressList = new Vector();
               Vector nameList = new Vector();
               Enumeration enumeration = entryList.elements();

               while(enumeration.hasMoreElements()) {
                  MailController entry = (MailController)enumeration.nextElement();
                  if(entry.displayName != null && entry.displayName.length() > 0) {
                     addressList.addElement(entry.address);
                     nameList.addElement(entry.displayName);
                  }
               }

               addresses = new String[addressList.size()];
               labels = new String[nameList.size()];
               addressList.copyInto(addresses);
               nameList.copyInto(labels);
            }
         } else {
            labels = (String[])entries;
            addresses = new String[0];

            for(int n = 0; n < labels.length; ++n) {
            }
         }

         String[] tabNames = folders.getFolderNames();
         short selected = (short)folders.getSelectedIndex();
         // The tab bar is created once and reused; its selection is reset to the tabs' current
         // index on every build.
         if(this.tabList == null) {
            this.tabList = FormItem.createTabBar(screen, tabNames, 1116705, 1116704, true);
         }

         screen.addItem(this.tabList);
         screen.addExtraItem(this.tabList);
         this.tabList.selectedItem = selected;
      } else if(listMode != 3) {
         // Mode 4 rows read "1. text", "2. text" and so on, and itemLabels keeps the unnumbered
         // strings for the handler.
         if(listMode == 4) {
            screen.addItem(FormItem.newTextChunk(screen, LocaleStrings.getString(267), false, true));
            this.addItemCommand = screen.newItemCommand(LocaleStrings.getString(264));
            this.editItemCommand = screen.newItemCommand(LocaleStrings.getString(265));
            this.deleteItemCommand = screen.newItemCommand(LocaleStrings.getString(275));
            int n = 0;
            screen.addCommand(this.addItemCommand);
            screen.addCommand(this.editItemCommand);
            screen.addCommand(this.deleteItemCommand);
            String[] stored = MailController.getStoredItems();
            labels = new String[stored.length];
            itemLabels = stored;

            for(; n < stored.length; ++n) {
               StringBuffer buffer = new StringBuffer(String.valueOf(n + 1));
               buffer.append(". ");
               buffer.append(stored[n]);
               labels[n] = buffer.toString();
            }
         }
      } else {
         FolderList views = ((AccountView)payload).viewList;
         labels = views.getLabels();
         values = views.getFolderNames();
      }

      FormItem selectedItem = null;
      FormItem firstItem = null;
      // Only mode 1 leaves addresses non-null. When there are labels, they are shown as one
      // multi-choice list, each label combined with its address by formatLabelValue, and the
      // method returns early. An empty mode 1 list falls through to build no rows.
      if(addresses != null && labels.length > 0) {
         int[] icons = new int[2];
         icons[0] = 1117248;
         icons[1] = 1117249;

         for(int n = 0; n < addresses.length; ++n) {
            labels[n] = ContactManager.formatLabelValue(labels[n], addresses[n]);
         }

         FormItem optionList = FormItem.createChoiceList(screen, null, 2, labels, icons);
         screen.addItem(optionList);
         screen.focusItem(optionList);
         UiController.controller.showScreen(screen, UiController.instance);
         return;
      }

      // Every other case gets one single-entry choice group per label.
      int n = 0;

      while(n < labels.length) {
         Widget item = FormItem.createChoiceGroup(screen, new String[]{labels[n]}, new int[]{-1}, new int[]{0}, false, false, (short)4);
         // The row label is read back by handleCommand. In mode 3 it is the matching folder name,
         // when the counts agree. In mode 4 it is the row position as a decimal string. Otherwise
         // it is the shown text.
         if(listMode == 3 && values != null && values.length == labels.length) {
            item.label = values[n];
         } else if(listMode != 4) {
            item.label = labels[n];
         } else {
            item.label = String.valueOf(n);
         }

         if(n == 0) {
            firstItem = (FormItem)item;
         }

         // Every caller passes 0, so the first row ends up focused; focusItem is skipped only when
         // there are no rows.
         if(n == selectedIndex) {
            selectedItem = (FormItem)item;
         }

         ++n;
         screen.addItem(item);
      }

      if(selectedItem == null) {
         if(firstItem != null) {
            screen.focusItem(firstItem);
         }
      } else {
         screen.focusItem(selectedItem);
      }

      UiController.controller.showScreen(screen, UiController.instance);
   }

   /**
    * Appends the message body and the message commands to the view from buildItemScreen and
    * returns that screen, or null when screen is null. It records viewType and itemType for later
    * commands and drops any search gauge reference. listModel must already be set, because it is
    * read for every call. A previous page button comes first unless hidePrevious is set, and a
    * next page button comes last when showNext allows it.
    */
   public final MenuScreen buildEditor(boolean hidePrevious, int splitMode, Vector parts, boolean hideNext, int size, int viewType, int itemType, MenuScreen screen) {
      if(screen != null) {
         this.viewType = viewType;
         this.itemType = itemType;
         this.searchField = null;
         if(!hidePrevious) {
            this.prevCommand = screen.newItemCommand(LocaleStrings.getString(104));
            this.prevButtonField = FormItem.createChoiceGroup(screen, new String[]{LocaleStrings.getString(104)}, new int[]{1115680}, new int[]{2, 0}, false, false, (short)4);
            screen.addItem(this.prevButtonField);
         }

         StringBuffer head = new StringBuffer();
         StringBuffer tail = null;
         // splitMode 1 keeps the last part apart, -1 keeps the first part apart
         if(splitMode != 1) {
            if(splitMode == -1) {
               if(parts.elementAt(0) != null) {
                  head.append((String)parts.elementAt(0));
               }

               tail = new StringBuffer();

               for(int n = 1; n < parts.size(); ++n) {
                  tail.append((String)parts.elementAt(n));
               }
            } else {
               for(int n = 0; n < parts.size(); ++n) {
                  head.append((String)parts.elementAt(n));
               }
            }
         } else {
            for(int n = 0; n < parts.size() - 1; ++n) {
               head.append((String)parts.elementAt(n));
            }

            // With no parts the tail stays null, so only the empty head is considered and nothing
            // is added.
            if(parts.size() - 1 >= 0) {
               tail = new StringBuffer((String)parts.elementAt(parts.size() - 1));
            }
         }

         String text = head.toString();
         head.setLength(0);
         // Text is added only when non-empty, with a leading marker, and with the same formatting
         // as rich prompts.
         if(!ResourceUtil.isEmpty(text)) {
            StringBuffer buffer = new StringBuffer();
            ResourceUtil.appendMarker(buffer, '\ue003', (short)0);
            buffer.append((Object)ResourceUtil.formatText(text.toCharArray(), true));
            Widget[] items = ResourceUtil.buildTextSegments(screen, buffer.toString().toCharArray(), false, false, true, MenuScreen.baseFont);
            screen.addItems(items, false);
            // splitMode 1 and -1 scroll to the last head segment, and splitMode 0 scrolls to
            // defaultItem when one was set.
            if(splitMode != 1 && splitMode != -1) {
               if(splitMode == 0 && this.defaultItem != null) {
                  screen.scrollIntoView(this.defaultItem);
               }
            } else {
               screen.scrollToItem(items[items.length - 1]);
            }

            buffer.setLength(0);
         }

         if(tail != null) {
            String tailText = tail.toString();
            tail.setLength(0);
            if(!ResourceUtil.isEmpty(tailText)) {
               StringBuffer buffer = new StringBuffer();
               ResourceUtil.appendMarker(buffer, '\ue003', (short)0);
               buffer.append((Object)ResourceUtil.formatText(tailText.toCharArray(), true));
               Widget[] items = ResourceUtil.buildTextSegments(screen, buffer.toString().toCharArray(), false, false, true, MenuScreen.baseFont);
               screen.addItems(items, false);
               // With splitMode -1, the view finally rests on the first segment of the tail.
               if(splitMode == -1) {
                  screen.scrollToItem(items[0]);
               }

               buffer.setLength(0);
            }
         }

         this.bodyShown = true;
         // Back returns through handleCommand's backCommand branch, whose action depends on mode.
         this.backCommand = screen.setCustomCommand(MenuScreen.returnCommand);
         this.replyCommand = screen.addCommand(screen.newScreenCommand(LocaleStrings.getString(152)));
         this.replyAllCommand = screen.addCommand(screen.newScreenCommand(LocaleStrings.getString(153)));
         this.deleteCommand = screen.addCommand(screen.newScreenCommand(LocaleStrings.getString(LocaleStrings.DELETE_LABEL)));
         this.listModel.getIdFor(this.listModel.getUid(this.listModel.sortOrder));
         this.openLinkCommand = screen.newItemCommand(LocaleStrings.getString(150));
         this.forwardCommand = screen.addCommand(screen.newScreenCommand(LocaleStrings.getString(146)));
         // The toggle exists only once a layout is chosen. In layout 1 it shows string 147,
         // otherwise string 149, and handleCommand flips between 1 and 2.
         if(this.addressMode != 0) {
            String label = LocaleStrings.getString(149);
            if(this.addressMode == 1) {
               label = LocaleStrings.getString(147);
            }

            this.toggleAddressCommand = screen.addCommand(screen.newScreenCommand(label));
         }

         // Mark as unread is left out only when viewType is 1 and itemType is 3, 4 or 5.
         if(this.viewType != 1 || this.itemType != 3 && this.itemType != 5 && this.itemType != 4) {
            this.markUnreadCommand = screen.addCommand(screen.newScreenCommand(LocaleStrings.getString(LocaleStrings.MOVE_LABEL)));
         }

         this.openAttachmentCommand = screen.newItemCommand(LocaleStrings.getString(LocaleStrings.OPEN_LABEL));
         boolean showNext;
         // The next page button appears only when hideNext is false and size is at least 1248; for
         // example, 1247 gives no button.
         if(!hideNext && size >= 1248) {
            showNext = true;
         } else {
            showNext = false;
         }

         if(showNext) {
            this.nextCommand = screen.newItemCommand(LocaleStrings.getString(98));
            this.nextButtonField = FormItem.createChoiceGroup(screen, new String[]{LocaleStrings.getString(98)}, new int[]{1115681}, new int[]{2, 0}, false, false, (short)4);
            screen.addItem(this.nextButtonField);
         }

         // Focus is cleared again after the body is added, so no row starts focused.
         screen.focusItem((Widget)null);
         return screen;
      } else {
         return null;
      }
   }

   /**
    * Splits text on spaces and lays out each word after the seed widget label, so the words
    * continue its line. The seed is removed before the batch insert. When split returns null,
    * nothing is added.
    */
   private void appendLabel(MenuScreen screen, String text, Widget label) {
      Vector items = new Vector();
      items.addElement(label);
      String[] words = ResourceUtil.split(text, ' ', true);
      if(words != null) {
         int n = 0;

         while(n < words.length) {
            Font font = MenuScreen.baseFont;
            String word = words[n];
            boolean isLast;
            if(n != words.length - 1) {
               isLast = false;
            } else {
               isLast = true;
            }

            ++n;
            FormItem.layoutWord(screen, items, font, word, false, 0, isLast, false, false, 0, true, screen.getWidth2(), '\0', false);
         }
      }

      items.removeElementAt(0);
      Widget[] widgets = new Widget[items.size()];
      items.copyInto(widgets);
      screen.addItems(widgets, true);
      items.removeAllElements();
   }

   /**
    * List of options with a title row. The row equal to selected is focused, or the first row when
    * selected is empty; if several rows match, the last focus call wins. Uses the shared select
    * and return commands.
    */
   public static final MenuScreen buildSelectionScreen(String title, String[] options, String selected, CommandHandler handler) {
      int n = 0;
      MenuScreen screen = new MenuScreen(handler);
      screen.setFitItems(false);
      screen.addItem(FormItem.newTextChunk(screen, title, false, false));

      for(; n < options.length; ++n) {
         FormItem item = FormItem.createChoiceGroup(screen, new String[]{options[n]}, new int[]{-1}, new int[]{0}, false, false, (short)4);
         screen.addItem(item);
         if(options[n].equals(selected) || ResourceUtil.isEmpty(selected) && n == 0) {
            screen.focusItem(item);
         }
      }

      screen.addCommand(MenuScreen.selectCommand);
      screen.setCustomCommand(MenuScreen.returnCommand);
      return screen;
   }

   /**
    * Shows the options prompt (mode 5) through the navigator's pending display. Its checkbox is
    * preset from setting 9. The screen tag keeps both flags, and promptOkCommand hands them to
    * refreshAll.
    */
   public final void openOptions(Object payload, boolean first, boolean second) {
      this.payload = payload;
      this.mode = 5;
      this.promptCancelCommand = new Command(LocaleStrings.getString(173), 1, 1);
      String title = LocaleStrings.getString(21);
      String[] options = new String[1];
      options[0] = LocaleStrings.getString(16);
      boolean checked;
      // The box starts checked only when setting 9 holds exactly 1.
      if(MailController.getIntSetting((short)9) == 1) {
         checked = true;
      } else {
         checked = false;
      }

      Object[] parts = buildPromptScreen(title, options, checked, LocaleStrings.getString(181), this.promptCancelCommand, this, 1114673, false);
      MenuScreen screen = (MenuScreen)parts[0];
      this.toggleField = (FormItem)parts[1];
      this.promptOkCommand = (Command)parts[2];
      screen.tag = new Boolean[]{new Boolean(first), new Boolean(second)};
      this.navigator.showPending(screen);
   }

   /**
    * Dispatches commands in a fixed order. First come the code entry OK and back, then signature
    * save and cancel, then the view's back command. Then come paging by read next or previous, the
    * missing-entry prompt answers, and finally a switch on mode. The static commands are tested
    * first because they do not depend on mode.
    */
   public final void handleCommand(Command command, Widget item, MenuScreen screen) {
      if(command != okCommand) {
         if(command == backCommandStatic) {
            // Leaving code entry writes "0" to account field 18 of the slot, then fires the stored
            // return event.
            MailController.setAccountField(slotIndex, 18, "0", true);
            UiController.controller.handleEvent(this.returnArgs);
            return;
         }

         if(command == saveCommand) {
            // An empty text is saved with type 1 whatever choice is selected; otherwise the
            // selected type is used.
            if(valueField.getText().length() > 0) {
               MailController.setSignature(((AccountView)this.payload).accountIndex, typeChoice.getSelectedIndex(), valueField.getText());
            } else {
               MailController.setSignature(((AccountView)this.payload).accountIndex, 1, valueField.getText());
            }

            this.navigator.goBack(this.payload);
            return;
         }

         if(command == cancelCommand) {
            this.navigator.goBack(this.payload);
            return;
         }

         // Mode 0 reopens the current view event, mode 1 ends the picker with no result, and any
         // other mode goes back with the payload.
         if(command == this.backCommand) {
            switch(this.mode) {
            case 0:
               UiController.controller.handleEvent(UiController.buildOpenEvent(null));
               return;
            case 1:
               this.navigator.setPickerResult((String[])null, false);
               return;
            default:
               this.navigator.goBack(this.payload);
               return;
            }
         }

         // Read next and read previous are handled as paging below, unless the navigator form type
         // is 278. In that case they join the other commands, and no mode branch below matches
         // them.
         if(command != MenuScreen.readNextCommand && command != MenuScreen.readPrevCommand || this.navigator.formType == 278) {
            // OK on the missing-entry prompt. The folder comes from the prompt's tag and the
            // target index from the option list label. Setting 8 is stored as 1 when the box is
            // unchecked, then the view reopens at that index.
            if(command == this.editCommand) {
               MessageFolder folder = (MessageFolder)screen.tag;
               int index = Integer.parseInt(((Widget)this.editField).label);
               this.listModel = folder;
               this.listModel.setSortOrder(index);
               int askAgain;
               if(this.editField.getSelectedIndex() < 0) {
                  askAgain = 1;
               } else {
                  askAgain = 0;
               }

               MailController.setIntSetting((short)8, askAgain);
               MailController.saveSettings();
               UiController.setDebugMode(true);
               UiController.controller.handleEvent(UiController.eventAction((short)0, UiController.buildOpenEvent(null)));
               return;
            }

            // Cancel on the same prompt stores setting 8 the same way but keeps the current
            // message.
            if(command == this.applyCommand) {
               int askAgain;
               if(this.editField.getSelectedIndex() < 0) {
                  askAgain = 1;
               } else {
                  askAgain = 0;
               }

               MailController.setIntSetting((short)8, askAgain);
               MailController.saveSettings();
               UiController.controller.handleEvent(UiController.eventAction((short)0, UiController.buildOpenEvent(null)));
               return;
            }

            switch(this.mode) {
            case 0:
               // replyCommand, forwardCommand and replyAllCommand open event codes 4098, 4100 and
               // 4099. Each carries a return action that reopens this view.
               if(command == this.replyCommand) {
                  UiController.controller.handleEvent(UiController.eventOpen((short)4098, null, UiController.eventAction((short)0, UiController.buildOpenEvent(null)), false));
                  return;
               }

               if(command == this.forwardCommand) {
                  UiController.controller.handleEvent(UiController.eventOpen((short)4100, null, UiController.eventAction((short)0, UiController.buildOpenEvent(null)), false));
                  return;
               }

               // Flips between layout 1 and 2 and reopens the view, so buildItemScreen rebuilds
               // the recipients. bodyShown is reset first.
               if(command == this.toggleAddressCommand) {
                  if(this.addressMode == 2) {
                     this.addressMode = 1;
                  } else {
                     this.addressMode = 2;
                  }

                  this.bodyShown = false;
                  UiController.controller.handleEvent(UiController.eventAction((short)0, UiController.buildOpenEvent(null)));
                  return;
               }

               if(command == this.replyAllCommand) {
                  UiController.controller.handleEvent(UiController.eventOpen((short)4099, null, UiController.eventAction((short)0, UiController.buildOpenEvent(null)), false));
                  return;
               }

               // Text that contains an email goes to the contact list; other text opens the
               // contact edit form. Both get a return event to this view.
               if(command == this.openLinkCommand) {
                  ContactManager contacts = new ContactManager();
                  Object[] returnEvent = UiController.eventAction((short)0, UiController.buildOpenEvent(null));
                  String link = this.selectedText;
                  if(ContactManager.hasEmail(link)) {
                     contacts.showContactList(link, returnEvent);
                     return;
                  }

                  contacts.showEditForm(link, returnEvent, true);
                  return;
               }

               if(command == this.deleteCommand) {
                  // Unless setting 2 is 1, deletion asks first with a checkbox prompt. Otherwise
                  // it deletes at once: with itemType 3 and provider field 19 of viewType equal to
                  // "1", messages are marked with code 268; otherwise they are refreshed.
                  if(MailController.getIntSetting((short)2) != 1) {
                     this.promptCancelCommand = new Command(LocaleStrings.getString(164), 1, 1);
                     String title = LocaleStrings.getString(20);
                     String[] options = new String[1];
                     options[0] = LocaleStrings.getString(16);
                     boolean checked;
                     if(MailController.getIntSetting((short)2) != 1) {
                        checked = false;
                     } else {
                        checked = true;
                     }

                     Object[] parts = buildPromptScreen(title, options, checked, LocaleStrings.getString(174), this.promptCancelCommand, this, 1114673, true);
                     MenuScreen prompt = (MenuScreen)parts[0];
                     this.toggleField = (FormItem)parts[1];
                     this.promptOkCommand = (Command)parts[2];
                     this.navigator.showPending(prompt);
                     return;
                  }

                  if(this.itemType == 3 && "1".equals(MailController.getProviderField(this.viewType, (short)19))) {
                     this.navigator.markMessages(this.payload, null, 268);
                     return;
                  }

                  this.navigator.refreshMessages(this.payload, true, true);
                  return;
               }

               if(command == this.markUnreadCommand) {
                  this.navigator.toggleReadState(this.payload);
                  return;
               }

               // Acts only when the item is an attachment row of kind 21; its label, the
               // attachment id, is handed to setDisplayCurrent after focus is cleared.
               if(command == this.openAttachmentCommand) {
                  if(item != null && item.kind == 21) {
                     screen.focusItem((Widget)null);
                     this.navigator.setDisplayCurrent(item.label);
                     return;
                  }
                  break;
               }

               // The pressed button is remembered so showSearch can put the gauge in its place;
               // the action carries 1 for next and -1 for previous.
               if(command == this.nextCommand) {
                  this.pendingFocus = this.nextButtonField;
                  UiController.controller.handleEvent(UiController.eventAction((short)1, UiController.buildOpenEvent(null)));
                  return;
               }

               if(command == this.prevCommand) {
                  this.pendingFocus = this.prevButtonField;
                  UiController.controller.handleEvent(UiController.eventAction((short)-1, UiController.buildOpenEvent(null)));
                  return;
               }

               // Confirming deletion stores setting 2 as 1 when the box is checked, so later
               // deletes skip the prompt, then deletes exactly as the direct path does.
               if(command == this.promptOkCommand) {
                  int dontAsk;
                  if(this.toggleField.getSelectedIndex() < 0) {
                     dontAsk = 0;
                  } else {
                     dontAsk = 1;
                  }

                  MailController.setIntSetting((short)2, dontAsk);
                  MailController.saveSettings();
                  if(this.itemType == 3 && "1".equals(MailController.getProviderField(this.viewType, (short)19))) {
                     this.navigator.markMessages(this.payload, null, 268);
                     return;
                  }

                  this.navigator.refreshMessages(this.payload, true, true);
                  return;
               }

               // Cancelling still stores the box state into setting 2, then goes back without
               // deleting.
               if(command == this.promptCancelCommand) {
                  int dontAsk;
                  if(this.toggleField.getSelectedIndex() >= 0) {
                     dontAsk = 1;
                  } else {
                     dontAsk = 0;
                  }

                  MailController.setIntSetting((short)2, dontAsk);
                  MailController.saveSettings();
                  this.navigator.goBack(this.payload);
                  return;
               }
               break;
            case 1:
            case 3:
               // In mode 1, the checked entries of the focused list are collected, each reduced by
               // extractBracketed and without duplicates. A list with no entries returns the
               // invoking item's label instead.
               if(command == this.listSelectCommand) {
                  if(this.mode == 1) {
                     if(screen.focusedItem != null) {
                        Widget focused = screen.focusedItem;
                        if(focused instanceof FormItem) {
                           FormItem optionList = (FormItem)focused;
                           int count = optionList.getCount();
                           Vector selected = new Vector();
                           if(count > 0) {
                              for(int n = 0; n < count; ++n) {
                                 if(optionList.isChecked(n) && !selected.contains(ContactManager.extractBracketed(optionList.getItemText(n)))) {
                                    selected.addElement(ContactManager.extractBracketed(optionList.getItemText(n)));
                                 }
                              }

                              String[] addresses = new String[selected.size()];
                              selected.copyInto(addresses);
                              this.navigator.setPickerResult(addresses, false);
                              return;
                           }

                           this.navigator.setPickerResult(new String[]{item.label}, false);
                           return;
                        }
                     }
                     break;
                  }

                  // In mode 3, the view list moves to the focused row's folder name, and an event
                  // opens with string 195 formatted with that view's label.
                  if(this.mode == 3) {
                     FolderList views = ((AccountView)this.payload).viewList;
                     // moveBy takes a relative step: for example, row index 4 with current index 1
                     // moves by 3.
                     views.moveBy(views.indexOf(screen.focusedItem.label) - views.getSelectedIndex());
                     String label = views.getLabels()[(short)views.getSelectedIndex()];
                     UiController.controller.handleEvent(UiController.buildOpenEvent(LocaleStrings.getString(195, new String[]{label})));
                     return;
                  }
                  break;
               }

               // Exit ends the picker with no result in mode 1 and reopens the view event in mode
               // 3.
               if(command == MenuScreen.exitCommand) {
                  if(this.mode == 1) {
                     this.navigator.setPickerResult((String[])null, false);
                     return;
                  }

                  if(this.mode == 3) {
                     UiController.controller.handleEvent(UiController.buildOpenEvent(null));
                     return;
                  }
               }
               break;
            case 2:
               // In mode 2, exit reopens the view event, and OK passes "first option selected" to
               // refreshFolders.
               if(command != this.choiceOkCommand) {
                  if(command == MenuScreen.exitCommand) {
                     UiController.controller.handleEvent(UiController.buildOpenEvent(null));
                     return;
                  }
                  break;
               }

               UiController controller = this.navigator;
               boolean enabled;
               if(this.choiceField.getSelectedIndex() != 0) {
                  enabled = false;
               } else {
                  enabled = true;
               }

               controller.refreshFolders(enabled, this.payload);
               break;
            case 4:
               int index;
               // The index is worked out before the command is known, so every command in mode 4
               // needs a numeric value. It comes from the tag of the delete confirmation screen,
               // which holds the focused row's value, else from the focused row (-1 with none).
               if(!(screen.tag instanceof String)) {
                  index = screen.focusedItem != null ? Integer.parseInt(screen.focusedItem.label) : -1;
               } else {
                  index = Integer.parseInt((String)screen.tag);
               }

               // Select returns the raw stored text of the chosen row through the picker result.
               if(command == this.listSelectCommand) {
                  String[] labels = itemLabels;
                  this.navigator.setPickerResult(new String[]{labels[index]}, true);
                  return;
               }

               if(command == this.deleteItemCommand) {
                  this.confirmCommand = new Command(LocaleStrings.getString(174), 1, 1);
                  this.dismissCommand = new Command(LocaleStrings.getString(164), 1, 1);
                  // The confirmation screen's tag holds the focused row's index string; when its
                  // answer arrives, the index at the top of this case is read from that tag.
                  MenuScreen confirmScreen = buildTwoButtonScreen(LocaleStrings.getString(25), this.confirmCommand, this.dismissCommand, this, 1114673, false, false, false);
                  confirmScreen.tag = screen.focusedItem.label;
                  MenuScreen shown = confirmScreen;
                  int plainStyle = MenuScreen.defaultLayout;
                  // The confirmation screen is given layout mode 0 before being shown.
                  shown.layoutMode = 0;
                  this.navigator.showPending(shown);
                  return;
               }

               if(command == this.addItemCommand) {
                  // Adding starts the editor with no list and the current item count as its
                  // position; editing passes the full list and the focused index.
                  new QuickTextEditor(this.navigator, null, itemLabels.length).start();
                  return;
               }

               if(command == this.editItemCommand) {
                  new QuickTextEditor(this.navigator, itemLabels, index).start();
                  return;
               }

               if(command == MenuScreen.exitCommand) {
                  this.navigator.setPickerResult((String[])null, false);
                  return;
               }

               // Only the confirmation answers continue. Confirm removes the stored item at index,
               // and both answers then call openHeaders(null).
               if(command != this.dismissCommand && command != this.confirmCommand) {
                  break;
               }

               if(command == this.confirmCommand) {
                  MailController.removeStoredItem(index);
               }

               this.navigator.openHeaders((Object)null);
               return;
            // Every command in mode 5 first stores the checkbox into setting 9: 1 when checked, 0
            // otherwise.
            case 5:
               int showAgain;
               if(this.toggleField.getSelectedIndex() < 0) {
                  showAgain = 0;
               } else {
                  showAgain = 1;
               }

               MailController.setIntSetting((short)9, showAgain);
               MailController.saveSettings();
               if(command == this.promptOkCommand) {
                  Boolean[] flags = (Boolean[])screen.tag;
                  this.navigator.dataManager.refreshAll(flags[0].booleanValue(), flags[1].booleanValue());
                  // the connection is closed: back to the screen the prompt came over, as with No
                  this.navigator.goBack(this.payload);
                  return;
               }

               if(command == this.promptCancelCommand) {
                  this.navigator.goBack(this.payload);
                  return;
               }
               break;
            default:
               break;
            }
         } else if(this.listModel != null) {
            // Step to the neighbouring message, crossing into the adjacent page when needed
            MessageFolder folder = this.listModel;
            // Index 0 of the flags allows crossing to the previous page and index 1 to the next;
            // without the needed flag, the command does nothing.
            boolean[] neighbours = folder.getStateFlags();
            boolean hasPrevious = neighbours[0];
            boolean hasNext = neighbours[1];
            int index = folder.sortOrder;
            int count = folder.count;
            if(command != MenuScreen.readNextCommand) {
               if(command == MenuScreen.readPrevCommand) {
                  // Example: sortOrder 0 with count 20 gives -1. The previous page is opened, and
                  // the index becomes that page's last position, from the store's head folder.
                  // With count 0 no crossing is tried.
                  --index;
                  if(count > 0 && index < 0) {
                     if(!hasPrevious) {
                        return;
                     }

                     folder.openNeighbor(false);
                     folder = folder.store.head;
                     index = folder.count - 1;
                  }
               }
            } else {
               ++index;
               // Example: sortOrder 19 with count 20 gives 20, past the last index 19. The next
               // page is opened, and reading starts at index 0 of the store's head folder.
               if(count > 0 && index > count - 1) {
                  if(!hasNext) {
                     return;
                  }

                  folder.openNeighbor(true);
                  folder = folder.store.head;
                  index = 0;
               }
            }

            MailRecord entry;
            // Any exception while fetching the entry is treated as a missing entry.
            try {
               entry = folder.getEntry(folder.getUid(index));
            } catch (Exception e) {
               entry = null;
            }

            // A missing entry asks first when setting 8 is 1; the folder is put in the prompt tag
            // and the index on the option list label for editCommand. Otherwise the view moves to
            // the index even when the entry is missing.
            if(entry == null && MailController.getIntSetting((short)8) == 1) {
               this.applyCommand = new Command(LocaleStrings.getString(173), 1, 1);
               Object[] parts = buildPromptScreen(LocaleStrings.getString(28), new String[]{LocaleStrings.getString(16)}, false, LocaleStrings.getString(181), this.applyCommand, this, 1114673, true);
               MenuScreen prompt = (MenuScreen)parts[0];
               prompt.tag = folder;
               this.editField = (FormItem)parts[1];
               ((Widget)this.editField).label = String.valueOf(index);
               this.editCommand = (Command)parts[2];
               this.navigator.showPending(prompt);
               return;
            }

            // The folder may be a neighbouring page here, so listModel is replaced before its sort
            // order is set and the view reopened.
            this.listModel = folder;
            this.listModel.setSortOrder(index);
            UiController.setDebugMode(true);
            UiController.controller.handleEvent(UiController.eventAction((short)0, UiController.buildOpenEvent(null)));
            return;
         }
      } else {
         String code = codeField.getText();
         // A code of any other length is ignored with no feedback; for example, "12345" with
         // codeLength 6 does nothing.
         if(code.length() == codeLength) {
            if(slotIndex != -1) {
               MailController.setAccountField(slotIndex, 18, "0", true);
            }

            if(parentScreen == null) {
               // With no account view, the request is account field 6 of the slot, then "/", then
               // the code, handed to startAccountSession.
               String request = new StringBuffer().append(MailController.getAccountField(slotIndex, 6)).append("/").append(code).toString();
               this.navigator.dataManager.startAccountSession(slotIndex, request, LocaleStrings.getString(LocaleStrings.PROGRESS_LABEL), false, false, null);
               return;
            }

            // With an account view, the code becomes its credential and the status text is
            // cleared. Activation then starts with the number parsed from account field 0 of the
            // slot, or -1 without a slot.
            parentScreen.setCredentials((String)null, code);
            parentScreen.statusText = "";
            MailController manager = this.navigator.dataManager;
            String progress = LocaleStrings.getString(LocaleStrings.PROGRESS_LABEL);
            int accountNumber;
            if(slotIndex != -1) {
               accountNumber = Integer.parseInt(MailController.getAccountField(slotIndex, 0));
            } else {
               accountNumber = -1;
            }

            manager.beginActivation(progress, accountNumber);
            return;
         }
      }

   }
}
