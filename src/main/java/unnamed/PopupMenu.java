/*
 * Lays out and draws a list of commands under an optional title, and tracks one selected index.
 * measure and paint step through the same rows. A null or separator command takes a 3-pixel line,
 * and any other takes a font line plus 2. Up and down move the selection only to enabled entries.
 * Fire or right passes the selected command to the listener screen. close goes through the owner
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu list drawn over the screen from the bottom up. Up and down move between the enabled
 * entries, fire chooses one and hands it to the owner screen with its index set.
 */
public class PopupMenu extends Item {

	protected final Command[] commands;
	protected final BaseScreen listener;
	protected String title;
	private int selected = -1;

	public PopupMenu(Command[] commands, int x, BaseScreen listener, BaseScreen owner, boolean fromBottom, int y,
			int minWidth) {
		super(x, Graphics.TOP | Graphics.LEFT, 2, 2, 2, 2, owner);
		this.commands = commands;
		this.listener = listener;
		// Starting from -1, this selects the first enabled entry. If no entry is enabled, selected
		// stays -1 and fire does nothing.
		move(1);
	}

	/** The font of the menu font size setting. */
	private Font menuFont() {
		int size = ImageLoader.getMenuFontSize();
		return size == 1 ? ImageLoader.smallFont : size == 3 ? ImageLoader.largeFont : ImageLoader.mediumFont;
	}

	protected int measure(int contentWidth) {
		// The heights here must match the steps paint takes per row, or the frame and the rows
		// drift apart.
		int h = title != null ? menuFont().getHeight() + 2 : 0;
		for (int i = 0; i < commands.length; i++) {
			h += commands[i] == null || commands[i].isSeparator() ? 3 : menuFont().getHeight() + 2;
		}
		return h;
	}

	public void paint(Graphics g, int y) {
		Font f = menuFont();
		g.setColor(0xF0F0F0);
		g.fillRect(0, y, width + padLeft + padRight, height);
		g.setColor(0x404040);
		g.drawRect(0, y, width + padLeft + padRight - 1, height - 1);
		g.setFont(f);
		int yy = y + padTop;
		if (title != null) {
			g.drawString(title, padLeft + 2, yy, Graphics.TOP | Graphics.LEFT);
			yy += f.getHeight() + 2;
		}
		for (int i = 0; i < commands.length; i++) {
			Command c = commands[i];
			if (c == null || c.isSeparator()) {
				g.setColor(0xA0A0A0);
				// Separators take no selection highlight; move never lands on them.
				g.drawLine(padLeft, yy + 1, width, yy + 1);
				yy += 3;
				continue;
			}
			if (i == selected) {
				g.setColor(0x2050A0);
				g.fillRect(padLeft, yy, width, f.getHeight() + 2);
			}
			int tx = padLeft + 2;
			if (c.icon != null) {
				g.drawImage(c.icon, tx, yy + 1, Graphics.TOP | Graphics.LEFT);
				if (c.badge != null) {
					g.drawImage(c.badge, tx + c.badgeX, yy + 1 + c.badgeY, Graphics.TOP | Graphics.LEFT);
				}
				tx += c.icon.getWidth() + 2;
			}
			// The selected entry is white on blue, a disabled one is grey, and others are black.
			g.setColor(i == selected ? 0xFFFFFF : c.enabled ? 0x000000 : 0x909090);
			g.drawString(c.hasSubmenu ? c.label + " >" : c.label, tx, yy + 1, Graphics.TOP | Graphics.LEFT);
			yy += f.getHeight() + 2;
		}
	}

	private void move(int dir) {
		// The scan stops at either end without wrapping. For example, with selected 2, entry 3
		// disabled and entry 4 enabled, DOWN selects 4. With no enabled entry beyond, the
		// selection stays where it was.
		for (int i = selected + dir; i >= 0 && i < commands.length; i += dir) {
			if (commands[i] != null && !commands[i].isSeparator() && commands[i].enabled) {
				selected = i;
				return;
			}
		}
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			move(gameAction == Canvas.DOWN ? 1 : -1);
			return true;
		}
		if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT) {
			if (selected >= 0) {
				Command c = commands[selected];
				// The command carries its row index to the listener, which receives only the
				// command.
				c.index = selected;
				listener.commandChosen(c);
			}
			// Fire and right are consumed even when nothing is selected, so they do not reach the
			// screen beneath.
			return true;
		}
		return false;
	}

	/** Closes this menu. */
	public void close() {
		owner.closeMenu();
	}
}
