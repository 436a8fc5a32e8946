package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The message list of a folder: one row per MessageItem with the kind's icon, the name, the
 * time and the text, unread rows in bold. The row under the cursor opens to its whole text; fire
 * opens the chat-with-sender menu (13 call, 14 chat, 15 text message, 16 buzz), on a
 * subscription request its accept / refuse screen.
 */
public class ListView extends Item {

	private final int folderType;
	private int viewHeight;
	private Vector items = new Vector();
	private int cursor = -1;
	private int offset;

	public ListView(int width, int height, BaseScreen owner, int folderType) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, owner);
		this.width = width;
		this.viewHeight = height;
		this.folderType = folderType;
	}

	public void setItems(Vector items) {
		this.items = items != null ? items : new Vector();
		// The cursor is clamped into the new list. An empty list gives -1, which handleKey treats
		// as no row. A cursor of -1 on a non-empty list becomes 0.
		cursor = Math.min(Math.max(cursor, 0), this.items.size() - 1);
		layout();
	}

	/** Back to the first row, scrolled to the top. */
	public void reset() {
		cursor = items.isEmpty() ? -1 : 0;
		offset = 0;
	}

	/** Lays the list out again at its current width and repaints. */
	public void layout() {
		// layout(int) subtracts the pads again, so passing width plus pads leaves width unchanged.
		layout(width + padLeft + padRight);
		showCursor();
	}

	/** The row under the cursor, -1 when the folder is empty. */
	public int getCurrentIndex() {
		return cursor;
	}

	public int getScrollOffset() {
		return offset;
	}

	// ---- rows -----------------------------------------------------------------------------

	private Font font() {
		return owner.font;
	}

	private MessageItem item(int row) {
		return (MessageItem) items.elementAt(row);
	}

	private int textLeft() {
		// The text column starts after a square icon slot as wide as the font is high, with 2 px
		// on each side.
		return 2 + font().getHeight() + 2;
	}

	/** The text lines of a row: all of them under the cursor, else the first one. */
	private String[] textLines(int row) {
		String text = item(row).content;
		if (text == null || text.length() == 0) {
			return new String[0];
		}
		int w = width - textLeft() - 2;
		String[] lines = Localizer.wrapText(text, font(), w, w, true);
		// Only the cursor row shows every line, so row heights change as the cursor moves. That is
		// why positions are recomputed on each call.
		if (row != cursor && lines.length > 1) {
			return new String[] { lines[0] + "..." };
		}
		return lines;
	}

	private int rowHeight(int row) {
		// One line for name and time plus the text lines, plus 4 px. A 12 px font with 2 text
		// lines gives 3 * 12 + 4 = 40.
		return (1 + textLines(row).length) * font().getHeight() + 4;
	}

	private int rowTop(int row) {
		// This walks every earlier row. showCursor and paint call it per row, so the cost grows
		// with the list.
		int y = 0;
		for (int i = 0; i < row; i++) {
			y += rowHeight(i);
		}
		return y;
	}

	private void showCursor() {
		if (cursor >= 0) {
			int top = rowTop(cursor);
			int bottom = top + rowHeight(cursor);
			// A row taller than the view is shown from its top.
			if (top < offset || bottom - top > viewHeight) {
				offset = top;
			} else if (bottom > offset + viewHeight) {
				offset = bottom - viewHeight;
			}
		}
		// The offset never passes the end of the last row and never goes below 0. When the rows
		// are shorter than the view, the min goes negative and the max makes it 0.
		offset = Math.max(0, Math.min(offset, rowTop(items.size()) - viewHeight));
		owner.repaint();
	}

	private Image icon(int type) {
		String key;
		switch (type) {
			case 3:
				key = "notificationbuzz";
				break;
			case 4:
				key = "notificationcall";
				break;
			case 5:
				key = "notificationauth";
				break;
			case 6:
				key = "notificationfile";
				break;
			case 7:
				key = "notificationvoicemail";
				break;
			default:
				key = "notificationmessage";
		}
		return owner.app.getResources().getImage(key);
	}

	/** "dd/MM HH:mm" in the phone's time zone. */
	private static String formatTime(long time) {
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the + 1 below.
		c.setTime(new Date(time));
		return two(c.get(Calendar.DAY_OF_MONTH)) + "/" + two(c.get(Calendar.MONTH) + 1) + " "
				+ two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	// ---- Item -----------------------------------------------------------------------------

	protected int measure(int contentWidth) {
		// The item keeps a fixed height. The rows scroll inside it by offset.
		return viewHeight;
	}

	public void paint(Graphics g, int y) {
		// The clip is saved because clipRect below narrows it, and it is restored at the end.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int full = width + padLeft + padRight;
		int left = left(width);
		g.clipRect(0, y, full, height);
		Font font = font();
		int fh = font.getHeight();
		if (items.isEmpty()) {
			g.setColor(0x707070);
			g.setFont(font);
			g.drawString(folderType == 5 ? "Tidak ada permintaan" : "Tidak ada pesan", left + width / 2, y + 4,
					Graphics.TOP | Graphics.HCENTER);
		}
		int yy = y - offset;
		// The loop stops at the first row below the view. Rows wholly above it are skipped by the
		// check below.
		for (int i = 0; i < items.size() && yy < y + height; i++) {
			int rh = rowHeight(i);
			if (yy + rh > y) {
				MessageItem m = item(i);
				boolean current = i == cursor && focused;
				if (current) {
					g.setColor(0x2050A0);
					g.fillRect(left, yy, width, rh);
				}
				// Folder 8 shows each message's own kind. Any other folder uses its own type for
				// every row.
				Image image = icon(folderType == 8 ? m.type : folderType);
				if (image != null) {
					g.drawImage(image, left + 2, yy + 2, Graphics.TOP | Graphics.LEFT);
				}
				// A time of 0 or less shows no time.
				String time = m.time > 0 ? formatTime(m.time) : "";
				g.setFont(font);
				g.setColor(current ? 0xE0E0E0 : 0x707070);
				g.drawString(time, left + width - 2, yy + 2, Graphics.TOP | Graphics.RIGHT);
				g.setColor(current ? 0xFFFFFF : 0x000000);
				g.setFont(m.read ? font : Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
				g.drawString(m.name != null ? m.name : m.sender != null ? m.sender : "", left + textLeft(), yy + 2,
						Graphics.TOP | Graphics.LEFT);
				g.setFont(font);
				String[] lines = textLines(i);
				for (int j = 0; j < lines.length; j++) {
					g.drawString(lines[j], left + textLeft(), yy + 2 + (j + 1) * fh, Graphics.TOP | Graphics.LEFT);
				}
			}
			yy += rh;
		}
		g.setClip(cx, cy, cw, ch);
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// With an empty folder, no key is consumed.
		if (cursor < 0) {
			return false;
		}
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			int next = cursor + (gameAction == Canvas.DOWN ? 1 : -1);
			if (next >= 0 && next < items.size()) {
				cursor = next;
				showCursor();
			}
			// Up and down are consumed even at either end, so the cursor stops at the first or
			// last row.
			return true;
		}
		if (gameAction == Canvas.FIRE) {
			MessageItem m = item(cursor);
			if (m.type == 5) {
				// a subscription request opens its accept / refuse screen
				owner.app.showAuthorization(1, (Contact) AppSettings.getRequests().elementAt(m.id), false);
			} else if (m.sender != null) {
				// an item looked at is read
				ContactRepository.setRead(m.type, m.id, true);
				m.read = true;
				// The order here is the menu order. The ids are the ones the class comment lists.
				Command[] commands = new Command[] { new Command(14, "Mulai chat"), new Command(13, "Panggil"),
						new Command(15, "kirim teks pesan"), new Command(16, "Buzz") };
				owner.openSubMenu(commands, null, m.name != null ? m.name : m.sender);
			}
			return true;
		}
		return false;
	}
}
