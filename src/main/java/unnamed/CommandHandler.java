/*
 * Callbacks that take a widget and screen: handle a chosen Command, supply commands, react to a
 * shown item, and report whether active.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandHandler {

    public abstract void handleCommand(Command command, Widget widget, MenuScreen menuscreen);

    public abstract Command[] getCommands(Widget widget, MenuScreen menuscreen);

    public abstract void onItemShown(Widget widget, MenuScreen menuscreen);

    public abstract boolean isActive();
}
