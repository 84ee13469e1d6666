package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Adds or edits one quick text for the quick-text list of OptionsScreen (mode 4). Without items it
 * adds a new text; with items it edits items[index], and an index outside them adds. The text is
 * typed in a native TextBox; the thread waits for OK or Cancel, stores a non-empty text through
 * MailController (kept in the record store) and shows the list again.
 */
public final class QuickTextEditor extends Thread implements CommandListener {
    private UiController navigator;
    private String[] items;
    private int index;
    private TextBox textBox;
    private Command chosen;

    public QuickTextEditor(UiController navigator, String[] items, int index) {
        this.navigator = navigator;
        this.items = items;
        this.index = index;
    }

    public final void run() {
        String text = "";
        int titleId = 264;
        if (items != null && index >= 0 && index < items.length) {
            text = items[index];
            titleId = 265;
        }
        textBox = new TextBox(LocaleStrings.getString(titleId), text, 256, TextField.ANY);
        textBox.addCommand(MenuScreen.editCommand);
        textBox.addCommand(MenuScreen.addCommand);
        textBox.setCommandListener(this);
        navigator.setBusy();
        navigator.showScreen(new DisplayableHolder(textBox), navigator);
        synchronized (this) {
            while (chosen == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        navigator.clearBusy();
        if (chosen == MenuScreen.editCommand && !ResourceUtil.isEmpty(textBox.getString().trim())) {
            MailController.setStoredItem(index, textBox.getString().trim());
        }
        navigator.openHeaders((Object) null);
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        chosen = command;
        notify();
    }
}
