package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A focusable choice: a check box (style 1), a radio button (style 2), or an option with an
 * optional icon, which setSelectable turns into a link or button. Fire flips the check (a radio
 * button only gets checked) and leaves the key to the screen's onSelect, which reads isChecked or
 * isFocused.
 */
public class CheckBoxItem extends Item {

	private static final int OPTION = 0;
	private static final int CHECK = 1;
	private static final int RADIO = 2;

	private final Font font;
	private final Image icon;
	private final int style;
	private final String label;
	private boolean checked;
	private boolean link;
	private String[] lines = new String[0];
	private int contentWidth;

	public CheckBoxItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, int style, String label) {
		this(x, anchor, padTop, padBottom, padLeft, padRight, owner, font, null, style, label);
	}

	/**
	 * The two Object arguments are ignored, and the style is always OPTION.
	 */
	public CheckBoxItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, Image icon, Object unused1, Object unused2, String label) {
		this(x, anchor, padTop, padBottom, padLeft, padRight, owner, font, icon, OPTION, label);
	}

	private CheckBoxItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, Image icon, int style, String label) {
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner);
		this.font = font;
		this.icon = icon;
		this.style = style;
		// A null label becomes empty, so measure and paint need no null checks.
		this.label = label == null ? "" : label;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		owner.repaint();
	}

	/** Shows the item as a link or button: its label only, in the link colour. */
	public void setSelectable(boolean link) {
		this.link = link;
		owner.updateLayout();
	}

	/** Whether this is the focused item, the one fire acts on. */
	public boolean isFocused() {
		return focused;
	}

	private int boxSize() {
		// At least 6 pixels, whatever the font height.
		return Math.max(6, font.getHeight() - 4);
	}

	private int indent() {
		// A link drops the icon and the box, so its label starts at the item's left edge.
		if (link) {
			return 0;
		}
		// An icon takes the place of the box, even for the check and radio styles.
		if (icon != null) {
			return icon.getWidth() + 4;
		}
		return style == OPTION ? 0 : boxSize() + 4;
	}

	protected int measure(int width) {
		// Wraps in the width left after the indent, less 2 pixels.
		lines = TextItem.wrap(label, font, width - indent() - 2);
		contentWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			contentWidth = Math.max(contentWidth, font.stringWidth(lines[i]));
		}
		// contentWidth includes the indent, so left() places the box and the text as one block.
		contentWidth += indent();
		int h = lines.length * font.getHeight();
		if (!link && icon != null) {
			h = Math.max(h, icon.getHeight());
		}
		// The 2 extra pixels leave room for the text's 1-pixel drop from the top.
		return h + 2;
	}

	public void paint(Graphics g, int y) {
		int h = height - padTop - padBottom;
		int top = y + padTop;
		int left = left(contentWidth);
		if (focused) {
			g.setColor(0xD0E0FF);
			g.fillRect(left - 2, top, contentWidth + 4, h);
		}
		int s = boxSize();
		// The box is centred on the first text line, not on the whole item.
		int by = top + (font.getHeight() - s) / 2 + 1;
		if (!link) {
			if (icon != null) {
				g.drawImage(icon, left, top + (h - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (style == CHECK) {
				g.setColor(0x404040);
				g.drawRect(left, by, s, s);
				if (checked) {
					g.setColor(0x2050A0);
					g.fillRect(left + 2, by + 2, s - 3, s - 3);
				}
			} else if (style == RADIO) {
				g.setColor(0x404040);
				g.drawArc(left, by, s, s, 0, 360);
				if (checked) {
					g.setColor(0x2050A0);
					// The radio dot is inset 3 pixels and is 2 pixels smaller than the check fill.
					g.fillArc(left + 3, by + 3, s - 5, s - 5, 0, 360);
				}
			}
		}
		g.setFont(font);
		g.setColor(link ? 0x0000CC : 0x000000);
		int ty = top + 1;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], left + indent(), ty, Graphics.TOP | Graphics.LEFT);
			ty += font.getHeight();
		}
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == Canvas.FIRE && !link) {
			// a radio button is chosen, never unchosen: its group keeps one choice
			checked = style == RADIO || !checked;
		}
		// Always false, so the screen's onSelect still gets fire; a link changes nothing here.
		return false;
	}
}
