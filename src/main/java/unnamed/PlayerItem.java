/*
 * Draws a play mark and a running clock for one audio line. The time shown counts from the moment
 * the item was last measured, and each repaint recomputes it from the system clock.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The audio player line of the playback dialogs: a play mark and the time since playback began.
 */
public class PlayerItem extends Item {

	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private long started;

	public PlayerItem() {
		super(0, Graphics.TOP | Graphics.LEFT, 2, 2, 2, 2, null);
	}

	protected int measure(int contentWidth) {
		// Layout measures the item when it is added or re-laid out, so the clock restarts from
		// zero at every layout.
		started = System.currentTimeMillis();
		return font.getHeight() + 4;
	}

	public void paint(Graphics g, int y) {
		int h = font.getHeight();
		int left = x + padLeft;
		int top = y + padTop;
		g.setColor(0x2050A0);
		// The triangle is as tall as the font and points right.
		g.fillTriangle(left, top + 2, left, top + h, left + h / 2 + 1, top + h / 2 + 1);
		g.setFont(font);
		g.setColor(0x000000);
		g.drawString(FormFactory.formatTime(System.currentTimeMillis() - started), left + h, top + 2,
				Graphics.TOP | Graphics.LEFT);
	}
}
