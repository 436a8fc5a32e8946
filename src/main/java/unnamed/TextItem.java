package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of plain text wrapped to the item width, each line at x or centred on x.
 */
public class TextItem extends Item {

	private final String text;
	private final Font font;
	private String[] lines = new String[0];

	public TextItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			String text, Font font) {
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner);
		this.text = text == null ? "" : text;
		this.font = font;
	}

	/** Splits text at its line breaks and wraps each part to width. */
	static String[] wrap(String text, Font font, int width) {
		Vector v = new Vector();
		int start = 0;
		while (true) {
			int nl = text.indexOf('\n', start);
			// Each '\n' ends a part that is wrapped on its own, so "a\nb" wraps "a" and "b"
			// separately.
			String[] part = Localizer.wrapText(nl < 0 ? text.substring(start) : text.substring(start, nl), font,
					width, width, true);
			for (int i = 0; i < part.length; i++) {
				v.addElement(part[i]);
			}
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	protected int measure(int contentWidth) {
		// Lines are only rebuilt here, so paint draws what the last measure produced and nothing
		// before the first one.
		lines = wrap(text, font, contentWidth);
		return lines.length * font.getHeight();
	}

	public void paint(Graphics g, int y) {
		g.setFont(font);
		g.setColor(0x000000);
		y += padTop;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], left(font.stringWidth(lines[i])), y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight();
		}
	}
}
