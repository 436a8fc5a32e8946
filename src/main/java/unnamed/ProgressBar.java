package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A bar across the item width with an optional label line above it. As a progress bar it runs
 * 0-100 and can sweep while the amount is unknown (indeterminate); as a slider it runs 0-steps
 * and left/right move it. The bar always fills the width, so the horizontal anchor is not used.
 */
public class ProgressBar extends Item {

	private final Font font;
	private final String label;
	private final int barHeight;
	private int max = 100;
	private boolean slider;
	private int value;
	private boolean indeterminate;
	private boolean showText;
	/** The fill colour; AlertPanel sets it. */
	int color = 0x2050A0;

	public ProgressBar(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, String label, int barHeight) {
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner);
		this.font = font;
		this.label = label;
		// At least 3 pixels, so a fill at least 1 pixel high fits inside the 1-pixel border.
		this.barHeight = Math.max(3, barHeight);
	}

	public ProgressBar(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, String label, int barHeight, int steps, boolean showText) {
		this(x, anchor, padTop, padBottom, padLeft, padRight, owner, font, label, barHeight);
		// At least one step, so paint never divides by zero.
		this.max = Math.max(1, steps);
		this.slider = true;
		this.showText = showText;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		// Clamped to 0-max, so a slider stops at its ends.
		this.value = Math.max(0, Math.min(max, value));
		owner.repaint();
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		owner.repaint();
	}

	/** Shows the value ("40%", or "4/10" on a slider) at the right of the label line. */
	public void setShowText(boolean showText) {
		this.showText = showText;
		// Relayout, not just repaint: showing the text can add the label line and change the
		// height.
		owner.updateLayout();
	}

	protected int measure(int contentWidth) {
		// The label line appears when there is a label or the value text is shown; 2 pixels
		// separate it from the bar.
		return (label != null || showText ? font.getHeight() + 2 : 0) + barHeight;
	}

	public void paint(Graphics g, int y) {
		int left = x + padLeft;
		int top = y + padTop;
		if (label != null || showText) {
			g.setFont(font);
			g.setColor(0x000000);
			if (label != null) {
				g.drawString(label, left, top, Graphics.TOP | Graphics.LEFT);
			}
			if (showText && !indeterminate) {
				String s = slider ? value + "/" + max : value + "%";
				g.drawString(s, left + width, top, Graphics.TOP | Graphics.RIGHT);
			}
			top += font.getHeight() + 2;
		}
		g.setColor(focused ? 0x2050A0 : 0x808080);
		g.drawRect(left, top, width - 1, barHeight - 1);
		// The width inside the border, 1 pixel on each side.
		int inner = width - 2;
		g.setColor(color);
		if (indeterminate) {
			// a block sweeping from left to right, placed by the clock
			int block = Math.max(4, inner / 4);
			// Moves 1 pixel every 40 ms from -block to inner, then starts over; e.g. inner 100 and
			// block 25 give 125 positions, a 5 s sweep. from and to clip it to the bar.
			int pos = (int) (System.currentTimeMillis() / 40 % (inner + block)) - block;
			int from = Math.max(0, pos);
			int to = Math.min(inner, pos + block);
			g.fillRect(left + 1 + from, top + 1, to - from, barHeight - 2);
		} else {
			// Fill in proportion, e.g. inner 98 at 40 of 100 gives 39 pixels.
			g.fillRect(left + 1, top + 1, inner * value / max, barHeight - 2);
		}
	}

	public boolean isFocusable() {
		// Only a slider takes focus and keys.
		return slider;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (slider && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
			setValue(value + (gameAction == Canvas.RIGHT ? 1 : -1));
			return true;
		}
		return false;
	}
}
