/*
 * Provides a list item with two drawing modes. Mode 1 paints a bordered box with an image and a
 * step icon, and the step moves through three values each time the item's own command is handled.
 * Mode 3 paints three coloured dots that chase round eight positions, advanced and refreshed by
 * onTick. Fill and border colours are static, so setColors affects every instance. Instances come
 * only from create, which starts in mode 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinnerItem extends Widget {

	public static int fillColor;
	public static int borderColor;

	private static final int[] dotColors;
	// x/y pairs for the eight positions of the spinner dots
	private static final short[] dotOffsets;

	static {
		SpinnerItem.fillColor = 16244653;
		SpinnerItem.borderColor = 15819813;
		dotColors = new int[] { 18085, 8364754, 15068406 };
		dotOffsets = new short[] { 22, 0, 38, 6, 44, 22, 38, 38, 22, 44, 6, 38, 0, 22, 6, 6 };
	}

	public static final void setColors(final int fill, final int border) {
		SpinnerItem.fillColor = fill;
		SpinnerItem.borderColor = border;
	}

	private short mode;

	private short stepIndex;

	private int frameIndex;

	private Image image;

	public int height;

	private Command command;

	private SpinnerItem(final MenuScreen owner) {
		this.owner = owner;
	}

	public final boolean handleKeyPress(final int keyCode) {
		return super.handleKeyPress(keyCode);
	}

	public static final SpinnerItem create(final MenuScreen owner) {
		final SpinnerItem spinner = new SpinnerItem(owner);
		spinner.mode = 1;
		spinner.image = ResourceUtil.getIcon(1117968);
		// The height leaves 10 pixels around the step icon for the 2-pixel and 4-pixel insets of
		// the border and fill.
		spinner.height = ResourceUtil.getIcon(MailController.stepsIcon).getHeight() + 10;
		spinner.visible = true;
		spinner.enabled = true;
		spinner.command = owner.newItemCommand(LocaleStrings.getString(172));
		return spinner;
	}

	public final Command getDefaultCommand() {
		return null;
	}

	public final int getPreferredWidth() {
		return -1;
	}

	public final int getPreferredHeight() {
		return this.height;
	}

	public final int getLayoutHeight() {
		return this.height;
	}

	public final Command[] getCommands() {
		if (this.mode == 1) {
			return new Command[] { this.command };
		}
		return null;
	}

	public final void draw(final Graphics g, final boolean selected, final boolean active) {
		if (this.mode == 1) {
			int fillColor = SpinnerItem.fillColor;
			int borderColor = SpinnerItem.borderColor;
			final int selectedProvider = MailController.getSelectedProvider();
			int providerFlag = 0;
			if (selected) {
				borderColor = MenuScreen.scrollThumbColor;
				// When selected, both the border and the fill use the scroll-thumb colour.
				fillColor = borderColor;
			}
			g.setColor(borderColor);
			g.drawRect(2, 2, g.getClipWidth() - 4 - 1, this.height - 4 - 1);
			g.setColor(fillColor);
			g.fillRect(4, 4, g.getClipWidth() - 8, this.height - 8);
			g.drawImage(this.image, 8, 4, 20);
			// Mode 1 icons sit at consecutive ids from stepsIcon: stepIndex 0 to 2 picks one,
			// and +3 picks the alternate set, so step 2 unselected uses stepsIcon + 5.
			int iconId = MailController.stepsIcon + this.stepIndex;
			// Providers 1, 2 and 3 keep the alternate icon set even when selected; for any other
			// provider, only an unselected item uses it.
			if (selectedProvider != -1 && ((short) selectedProvider == 2 || (short) selectedProvider == 1 || (short) selectedProvider == 3)) {
				providerFlag = 1;
			}
			if (!selected || (providerFlag != 0 && selected)) {
				iconId += 3;
			}
			final Image icon = ResourceUtil.getIcon(iconId);
			// The icon sits 2 pixels to the right of the image and is centred vertically within
			// the item height.
			g.drawImage(icon, 8 + this.image.getWidth() + 2, (this.height - icon.getHeight()) / 2, 20);
		}
		if (this.mode == 3) {
			final int clipHeight = g.getClipHeight();
			final int clipWidth = g.getClipWidth();
			g.setColor(16777215);
			g.fillRect(0, 0, clipWidth, clipHeight);
			// Centres the 44-pixel span of dot offsets and shifts it 4 pixels up and left, so a
			// 100-pixel clip gives an origin of 24.
			final int originX = (clipWidth - 44) / 2 - 4;
			final int originY = (clipHeight - 44) / 2 - 4;
			final int frameIndex = this.frameIndex;
			for (int i = 0; i < 3; ++i) {
				// Dot 0 sits at frameIndex and each later dot trails one position behind, wrapping
				// by 8, so frame 1 draws dots at positions 1, 0 and 7.
				int dotFrame = frameIndex - i;
				g.setColor(SpinnerItem.dotColors[i]);
				if (dotFrame < 0) {
					dotFrame += 8;
				}
				g.fillArc(originX + SpinnerItem.dotOffsets[dotFrame * 2], originY + SpinnerItem.dotOffsets[dotFrame * 2 + 1], 4, 4, 0, 360);
			}
		}
	}

	public final void onTick(final boolean b) {
		if (this.mode == 3) {
			// Keeps frameIndex in 0 to 7, the valid pair indexes of dotOffsets.
			if (++this.frameIndex >= 8) {
				this.frameIndex = 0;
			}
			this.owner.refreshItem(this, false);
		}
	}

	public final boolean handleCommand(final Command command) {
		if (this.mode == 1 && command == this.command) {
			// stepIndex cycles through 0, 1 and 2, and the repaint shows the matching icon.
			if (++this.stepIndex >= 3) {
				this.stepIndex = 0;
			}
			this.owner.repaint();
			return true;
		}
		return false;
	}
}
