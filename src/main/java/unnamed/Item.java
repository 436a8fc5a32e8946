package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every item a screen shows. The first six constructor values of each item are
 * (x, anchor, padTop, padBottom, padLeft, padRight): x is the left edge, or the centre when the
 * anchor holds Graphics.HCENTER.
 */
public abstract class Item {

	protected int x;
	protected int anchor;
	protected int padTop;
	protected int padBottom;
	protected int padLeft;
	protected int padRight;
	protected BaseScreen owner;
	protected int width;
	protected int height;
	protected boolean focused;

	protected Item(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner) {
		this.x = x;
		this.anchor = anchor;
		this.padTop = padTop;
		this.padBottom = padBottom;
		this.padLeft = padLeft;
		this.padRight = padRight;
		this.owner = owner;
	}

	/** Lays the item out for the given width and returns its height. */
	public int layout(int availableWidth) {
		// width is the content width. With 240 available and pads of 4 and 4, width is 232.
		width = availableWidth - padLeft - padRight;
		height = padTop + measure(width) + padBottom;
		return height;
	}

	/** The content height for the given width. */
	protected abstract int measure(int contentWidth);

	/** Paints the item with its top at y. */
	public abstract void paint(Graphics g, int y);

	/**
	 * The left edge of the content: x, or the centre minus half the content width; a centre of 0
	 * stands for the middle of the item's width.
	 */
	protected int left(int contentWidth) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// With x 0, padLeft 4, width 232 and content 100: 4 + 116 - 50 = 70.
			return (x != 0 ? x : padLeft + width / 2) - contentWidth / 2;
		}
		// Without HCENTER, the left pad is added to x.
		return x + padLeft;
	}

	public boolean isFocusable() {
		return false;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public int getHeight() {
		return height;
	}
}
