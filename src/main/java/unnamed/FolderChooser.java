package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The folder chooser of the message list: lists the account's folders other than the current one
 * and hands the chosen folder's mailbox back to the controller, which moves the marked messages,
 * or the focused one, there. With serverOnly, folders kept only on the phone are left out.
 */
public final class FolderChooser implements CommandHandler {

    private UiController listener;
    private Object context;
    private boolean serverOnly;
    private String title;

    public FolderChooser(UiController listener, Object context, boolean serverOnly, String title) {
        this.listener = listener;
        this.context = context;
        this.serverOnly = serverOnly;
        this.title = title;
    }

    /**
     * Each row's label holds the folder's index in the account's folder list.
     */
    public final void show() {
        MenuScreen screen = new MenuScreen(this);
        screen.setFitItems(false);
        screen.addItem(FormItem.newTextChunk(screen, this.title, false, true));
        FolderList folders = ((AccountView) this.context).folders;
        String[] names = folders.getFolderNames();
        int current = folders.getSelectedIndex();

        for(int i = 0; i < names.length; ++i) {
            if(i != current && (!this.serverOnly || folders.getMailbox(i).active)) {
                Widget row = FormItem.createChoiceGroup(screen, new String[]{names[i]}, new int[]{-1}, new int[]{0}, true, false, (short)4);
                row.label = Integer.toString(i);
                screen.addItem(row);
            }
        }

        screen.setCustomCommand(MenuScreen.backCommand);
        this.listener.showPending(screen);
    }

    public final Command[] getCommands(Widget widget, MenuScreen screen) {
        if(widget != null && widget.label != null) {
            return new Command[]{MenuScreen.okCommand};
        }
        return new Command[0];
    }

    public final void handleCommand(Command command, Widget widget, MenuScreen screen) {
        if(command == MenuScreen.okCommand && widget != null && widget.label != null) {
            Mailbox target = ((AccountView) this.context).folders.getMailbox(Integer.parseInt(widget.label));
            this.listener.moveMessages(this.context, target);
            return;
        }
        this.listener.goBack(this.context);
    }

    public final void onItemShown(Widget widget, MenuScreen screen) {
    }

    public final boolean isActive() {
        return false;
    }
}
