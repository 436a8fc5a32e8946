/*
 * Draws the label above a framed white box and shows the text inside it, with one star per
 * character for password constraints. Editing is handed to a separate TextBox. The `ok` field ties
 * the box back to this item, so `commandAction` can tell OK from Cancel. `setText` stores the
 * result and repaints the owner, so each edit appears on the canvas at once.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A labelled one-line text field. Fire opens the phone's own text entry with the field's
 * constraints and maximum length; OK takes the typed text, Cancel keeps the old one, and both
 * return to the controller's canvas.
 */
public class TextFieldItem extends Item implements javax.microedition.lcdui.CommandListener {

	private final Font font;
	private final int constraints;
	private final int maxLength;
	private final String label;
	private final Font labelFont;
	/**
	 * Never null, because `setText` maps null to "". `paint` and `handleKey` therefore call
	 * `length()` without a check.
	 */
	private String text = "";
	/**
	 * The OK command of the latest TextBox, compared by identity in `commandAction`, so any other
	 * command leaves the text unchanged.
	 */
	private javax.microedition.lcdui.Command ok;

	public TextFieldItem(int x, int anchor, int padTop, int padBottom, int padLeft, int padRight, BaseScreen owner,
			Font font, int constraints, int maxLength, String label, Font labelFont) {
		super(x, anchor, padTop, padBottom, padLeft, padRight, owner);
		this.font = font;
		this.constraints = constraints;
		// Clamped to at least 1, because `TextBox` throws `IllegalArgumentException` for a maximum
		// size of zero or less.
		this.maxLength = Math.max(1, maxLength);
		this.label = label;
		this.labelFont = labelFont;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		owner.repaint();
	}

	protected int measure(int contentWidth) {
		// One label line plus a 1 px gap, then the box: font height plus 2 px above and below. For
		// example, a 14 px label font and a 16 px field font give 15 + 20 = 35.
		return (label != null ? labelFont.getHeight() + 1 : 0) + font.getHeight() + 4;
	}

	public void paint(Graphics g, int y) {
		int left = x + padLeft;
		y += padTop;
		if (label != null) {
			g.setFont(labelFont);
			g.setColor(0x000000);
			g.drawString(label, left, y, Graphics.TOP | Graphics.LEFT);
			y += labelFont.getHeight() + 1;
		}
		int h = font.getHeight() + 4;
		g.setColor(0xFFFFFF);
		g.fillRect(left, y, width, h);
		g.setColor(focused ? 0x2050A0 : 0x909090);
		// When focused, a second rectangle one pixel inside thickens the frame to 2 px.
		g.drawRect(left, y, width - 1, h - 1);
		if (focused) {
			g.drawRect(left + 1, y + 1, width - 3, h - 3);
		}
		String shown = text;
		if ((constraints & TextField.PASSWORD) != 0) {
			StringBuffer stars = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				stars.append('*');
			}
			shown = stars.toString();
		}
		// Saves the clip and narrows it to the inside of the box, so long text cannot paint over
		// the border. The saved clip is restored afterwards for the items painted next.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(left + 2, y, width - 4, h);
		g.setFont(font);
		g.setColor(0x000000);
		g.drawString(shown, left + 3, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Only FIRE opens the editor; other keys return false and are left unhandled here.
		if (gameAction != Canvas.FIRE) {
			return false;
		}
		// Cut to `maxLength` first, since `TextBox` also throws when its initial text is longer
		// than its maximum size.
		String start = text.length() > maxLength ? text.substring(0, maxLength) : text;
		TextBox box;
		try {
			box = new TextBox(label, start, maxLength, constraints);
		} catch (IllegalArgumentException e) {
			// the old text does not fit the constraints
			box = new TextBox(label, "", maxLength, constraints);
		}
		// A fresh OK command is made for each box and stored, so `commandAction` recognises this
		// box's OK.
		ok = new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1);
		box.addCommand(ok);
		box.addCommand(new javax.microedition.lcdui.Command("Batal", javax.microedition.lcdui.Command.CANCEL, 2));
		box.setCommandListener(this);
		Display.getDisplay(Nimbuzz.getInstance()).setCurrent(box);
		return true;
	}

	public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		if (c == ok) {
			setText(((TextBox) d).getString());
		}
		// Both OK and Cancel end here, back on the controller's canvas.
		Display.getDisplay(Nimbuzz.getInstance()).setCurrent(MediaPlayer.getContext().getCanvas());
	}
}
