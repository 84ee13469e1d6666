/*
 * Draws one line of text 2 pixels below the top, optionally underlined and highlighted when
 * selected, and turns its label into a link action. For kinds 10, 11 and 12 it offers one command.
 * Handling that command makes the label a web address (10) or a tel: number (11), or leaves it
 * unchanged (12), and passes it with the kind to the controller's handleLink.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LinkTextItem extends Widget {

	public String text;
	public int textColor;
	public int offsetX;
	public Font font;
	public boolean underlined;

	public final int getPreferredWidth() {
		return this.font.stringWidth(this.text);
	}

	/**
	 * Font height plus 2 matches the y offset of 2 that draw uses for the text.
	 */
	public final int getLayoutHeight() {
		return this.font.getHeight() + 2;
	}

	public final int getPreferredHeight() {
		return this.font.getHeight() + 2;
	}

	public LinkTextItem(final MenuScreen screen, final String text, final boolean visible, final boolean pressed) {
		this.textColor = MenuScreen.backgroundColor;
		this.font = MenuScreen.baseFont;
		this.text = text;
		this.enabled = true;
		this.focusable = false;
		// With kind 0, getCommands returns null and handleCommand returns false until kind is set
		// to 10, 11 or 12.
		this.kind = 0;
		this.dirty = false;
		this.pressed = pressed;
		this.visible = visible;
	}

	public final void onTick(final boolean b) {
	}

	public final void draw(final Graphics g, final boolean b, final boolean b2) {
		if (this.text.length() > 0) {
			int offsetX = 0;
			// Only weight 1 indents the text by the screen margin plus this item's offsetX;
			// otherwise the text starts at x 0.
			if (this.weight == 1) {
				offsetX = MenuScreen.margin + this.offsetX;
			}
			if (this.visible && b) {
				g.setColor(MenuScreen.scrollThumbColor);
				// The highlight box reaches 1 pixel past the text on the left and right and is
				// drawn before the text so the text stays on top.
				g.fillRect(offsetX - 1, 2, this.getPreferredWidth() + 2, this.font.getHeight() + 1);
				g.setColor(MenuScreen.linkFocusColor);
			} else {
				g.setColor(this.textColor);
			}
			g.setFont(this.font);
			g.drawString(this.text, offsetX, 2, 20);
			if (this.underlined) {
				final int endX = offsetX + this.getPreferredWidth();
				final int lineY = 2 + this.font.getHeight();
				g.drawLine(offsetX, lineY, endX, lineY);
			}
		}
	}

	public final Command[] getCommands() {
		switch (this.kind) {
		case 10: {
			return new Command[] { MenuScreen.saveCommand };
		}
		case 11: {
			return new Command[] { MenuScreen.cancelCommand };
		}
		case 12: {
			return new Command[] { MenuScreen.helpCommand };
		}
		default: {
			return null;
		}
		}
	}

	public final boolean handleCommand(final Command command) {
		// Any of the three commands triggers the action for the current kind, because the command
		// is not matched to the kind.
		if ((this.kind != 11 && this.kind != 10 && this.kind != 12) || (command != MenuScreen.saveCommand && command != MenuScreen.cancelCommand && command != MenuScreen.helpCommand)) {
			return false;
		}
		String s = this.label;
		switch (this.kind) {
		case 10: {
			if (s.startsWith("HTTP")) {
				s = s.toLowerCase();
			}
			if (!s.toLowerCase().startsWith("http")) {
				s = "http://" + s;
				break;
			}
			break;
		}
		case 11:
			// strip separator characters from the phone number, keeping a leading '+'
			for (int j = 0; j < ".-()+ ".getBytes().length; ++j) {
				final int index;
				// Removes the first occurrence unless it is the final character or the kept '+',
				// and decrementing j retries the same separator, so "(55) 12" becomes "5512".
				if ((index = s.indexOf(".-()+ ".getBytes()[j])) != -1 && (".-()+ ".getBytes()[j] != 43 || index != 0) && index < s.length() - 1) {
					s = s.substring(0, index) + s.substring(index + 1);
					--j;
				}
			}
			s = "tel:" + s;
			break;
		}
		UiController.controller.handleLink(s, this.kind);
		return true;
	}
}
