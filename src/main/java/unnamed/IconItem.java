package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, at x or centred on x, with an optional label at its right. A label too long for
 * the width scrolls by as a ticker, as often as the screen is repainted, until stop().
 */
public class IconItem extends Item {

	private static final int GAP = 20;

	private final Image image;
	private final String label;
	private final Font font;
	private final long started = System.currentTimeMillis();
	private boolean stopped;

	public IconItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Image image) {
		this(x, anchor, padTop, padBottom, padLeft, padRight, owner, image, null, null);
	}

	public IconItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Image image, String label, Font font) {
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner);
		this.image = image;
		this.label = label;
		this.font = font;
		// known before layout: callers size a dialog by it
		height = padTop + measure(0) + padBottom;
	}

	/** Stops the ticker; the label stays at its start. */
	public void stop() {
		stopped = true;
		owner.repaint();
	}

	private int imageWidth() {
		// The 4 px after the image is the gap before the label.
		return image != null ? image.getWidth() + 4 : 0;
	}

	protected int measure(int contentWidth) {
		int h = image != null ? image.getHeight() : 0;
		// The height is the taller of the image and the label font.
		return label != null ? Math.max(h, font.getHeight()) : h;
	}

	public void paint(Graphics g, int y) {
		int h = height - padTop - padBottom;
		int top = y + padTop;
		int labelWidth = label != null ? font.stringWidth(label) : 0;
		int avail = width - imageWidth();
		// The content width caps the label at the room left after the image.
		int left = left(imageWidth() + Math.min(labelWidth, avail));
		if (image != null) {
			g.drawImage(image, left, top + (h - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		if (label == null) {
			return;
		}
		int tx = left + imageWidth();
		int ty = top + (h - font.getHeight()) / 2;
		g.setFont(font);
		g.setColor(0x000000);
		// A stopped ticker, or a label that fits, is drawn once at its start.
		if (stopped || labelWidth <= avail) {
			g.drawString(label, tx, ty, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Clipping to the label area keeps the scrolling text off the image and the neighbouring
		// items.
		g.clipRect(tx, top, avail, h);
		// The label moves 1 px every 50 ms and wraps after labelWidth + GAP. For example, a 100 px
		// label after 3 s has off = 60 % 120 = 60.
		int off = (int) ((System.currentTimeMillis() - started) / 50 % (labelWidth + GAP));
		g.drawString(label, tx - off, ty, Graphics.TOP | Graphics.LEFT);
		// A second copy GAP px behind the first keeps the text continuous as it wraps.
		g.drawString(label, tx - off + labelWidth + GAP, ty, Graphics.TOP | Graphics.LEFT);
		// Restoring the clip lets later items paint unclipped.
		g.setClip(cx, cy, cw, ch);
	}
}
