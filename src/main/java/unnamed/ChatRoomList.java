package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list control of the form screens: a wrapped header text over rows of text, each with an
 * optional icon and a second line. Select mode 1 gives check boxes (fire toggles the row), 3 a
 * single choice (fire chooses the row and goes on to the screen); any other mode is a plain list.
 * The list scrolls itself inside a view of the height it is given.
 */
public class ChatRoomList extends Item {

	/**
	 * The flags are bit masks, so a row can be both checked and locked.
	 */
	private static final int CHECKED = 1;
	private static final int LOCKED = 2;

	private final Font font;
	private int viewHeight;
	private int mode;
	private Image icon;
	private Image lockedIcon;
	private Image[] icons;
	private int[] iconIndex;
	private boolean active = true;
	private String header;
	private Font headerFont;
	private String[] headerLines = new String[0];
	private String[] items = new String[0];
	private String[] subtexts;
	private int[] flags = new int[0];
	private int cursor = -1;
	private int choice = -1;
	private int offset;

	/** A list of plain rows in the given select mode (1 multi-select, 3 single choice). */
	public ChatRoomList(int width, int height, int style, BaseScreen owner, int selectMode, Font font) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, owner);
		this.width = width;
		this.viewHeight = height;
		this.mode = selectMode;
		this.font = font;
	}

	/** A list whose rows show icon, or lockedIcon for the rows marked with setLocked. */
	public ChatRoomList(int width, int height, int style, BaseScreen owner, Image icon, Image lockedIcon, Font font) {
		// Mode 0 is a plain list, whose rows get no check box or radio mark.
		this(width, height, style, owner, 0, font);
		this.icon = icon;
		this.lockedIcon = lockedIcon;
	}

	/** As above; active false shows no cursor and takes no keys until setActive(true). */
	public ChatRoomList(int width, int height, int style, BaseScreen owner, Image icon, Image lockedIcon,
			boolean active, Font font) {
		this(width, height, style, owner, icon, lockedIcon, font);
		this.active = active;
	}

	/** A list whose row i shows icons[iconIndex[i]], or icon where the index is negative. */
	public ChatRoomList(int width, int height, int style, BaseScreen owner, Image icon, Image[] icons,
			int[] iconIndex, Font font) {
		this(width, height, style, owner, icon, null, font);
		this.icons = icons;
		this.iconIndex = iconIndex;
	}

	// ---- content --------------------------------------------------------------------------

	public void setPrompt(String text, Font font) {
		header = text;
		headerFont = font;
		wrapHeader();
		refresh();
	}

	public void setItems(String[] items) {
		this.items = items != null ? items : new String[0];
		// Every row starts unchecked and unlocked, so checks and locks must be set again after new
		// items.
		flags = new int[this.items.length];
		// Clamps the old cursor into the new rows. -1 becomes 0, and cursor 7 over 3 rows becomes
		// 2.
		cursor = this.items.length > 0 ? Math.max(0, Math.min(cursor, this.items.length - 1)) : -1;
		// The choice goes back to the first row, not to the cursor.
		choice = cursor >= 0 ? 0 : -1;
		refresh();
	}

	/** Second-line texts, by row; null entries show none. */
	public void setSubtexts(String[] subtexts) {
		this.subtexts = subtexts;
		refresh();
	}

	public String[] getItems() {
		return items;
	}

	public int getItemCount() {
		return items.length;
	}

	/**
	 * Removes the row from items and flags, and from subtexts and iconIndex when they reach it, so
	 * all four stay aligned by index. This does not repaint or lay out.
	 */
	public void removeItem(int index) {
		if (index < 0 || index >= items.length) {
			return;
		}
		String[] newItems = new String[items.length - 1];
		int[] newFlags = new int[newItems.length];
		System.arraycopy(items, 0, newItems, 0, index);
		System.arraycopy(items, index + 1, newItems, index, newItems.length - index);
		System.arraycopy(flags, 0, newFlags, 0, index);
		System.arraycopy(flags, index + 1, newFlags, index, newFlags.length - index);
		if (subtexts != null && index < subtexts.length) {
			String[] newSub = new String[subtexts.length - 1];
			System.arraycopy(subtexts, 0, newSub, 0, index);
			System.arraycopy(subtexts, index + 1, newSub, index, newSub.length - index);
			subtexts = newSub;
		}
		if (iconIndex != null && index < iconIndex.length) {
			int[] newIdx = new int[iconIndex.length - 1];
			System.arraycopy(iconIndex, 0, newIdx, 0, index);
			System.arraycopy(iconIndex, index + 1, newIdx, index, newIdx.length - index);
			iconIndex = newIdx;
		}
		items = newItems;
		flags = newFlags;
		// Removing the only row leaves the cursor at -1.
		if (cursor >= items.length) {
			cursor = items.length - 1;
		}
		// A removed choice moves to the cursor, and a choice after the row shifts down one so it
		// stays on the same text.
		if (choice >= items.length || choice == index) {
			choice = cursor;
		} else if (choice > index) {
			choice--;
		}
	}

	// ---- selection ------------------------------------------------------------------------

	public void setMultiSelect(boolean multi) {
		// False gives plain mode 0, which also leaves single-choice mode 3.
		mode = multi ? 1 : 0;
	}

	public void setActive(boolean active) {
		this.active = active;
		owner.repaint();
	}

	/** Shows lockedIcon instead of the row icon on a row. */
	public void setLocked(int index, boolean locked) {
		setFlag(index, LOCKED, locked);
	}

	/** Checks or unchecks a row of a multi-select list. */
	public void setSelected(int index, boolean selected) {
		setFlag(index, CHECKED, selected);
	}

	public void selectAll(boolean selected) {
		for (int i = 0; i < flags.length; i++) {
			setFlag(i, CHECKED, selected);
		}
	}

	private void setFlag(int index, int flag, boolean on) {
		if (index >= 0 && index < flags.length) {
			// Sets or clears only this bit and keeps the other flag.
			flags[index] = on ? flags[index] | flag : flags[index] & ~flag;
		}
	}

	public int countSelected() {
		int n = 0;
		for (int i = 0; i < flags.length; i++) {
			if ((flags[i] & CHECKED) != 0) {
				n++;
			}
		}
		return n;
	}

	public boolean[] getSelectedFlags() {
		boolean[] result = new boolean[flags.length];
		for (int i = 0; i < flags.length; i++) {
			result[i] = (flags[i] & CHECKED) != 0;
		}
		return result;
	}

	/** The chosen row of a single-choice list, otherwise the row under the cursor; -1 when empty. */
	public int getSelectedIndex() {
		return mode == 3 ? choice : cursor;
	}

	/** Moves the cursor to a row (and chooses it in a single-choice list) and scrolls to it. */
	public void setSelectedIndex(int index) {
		if (index >= 0 && index < items.length) {
			cursor = index;
			if (mode == 3) {
				choice = index;
			}
			showCursor();
		}
	}

	/** The row under the cursor, -1 when the list is empty. */
	public int getCurrentIndex() {
		return cursor;
	}

	// ---- scrolling ------------------------------------------------------------------------

	/** Sets the height of the view the list scrolls in. */
	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
		// The height is taken again from the new view: the smaller of view and content, plus
		// padding.
		height = padTop + measure(width) + padBottom;
		clampOffset();
	}

	/** Scrolls so that a row is the first one shown; 0 shows the header too. */
	public void setTopIndex(int index) {
		// Converts a row index to a pixel offset. With a 20-pixel header and 18-pixel rows, index
		// 3 gives 20 + 3 * 18 = 74.
		offset = index <= 0 ? 0 : headerHeight() + index * rowHeight();
		clampOffset();
		// A cursor scrolled out of view moves to the requested row, clamped to the rows.
		if (cursor >= 0 && !isRowVisible(cursor)) {
			cursor = Math.min(Math.max(index, 0), items.length - 1);
		}
	}

	/** The first row shown, at least partly. */
	public int getTopIndex() {
		// This goes negative while the header is showing and is then clamped to row 0.
		int top = (offset - headerHeight()) / rowHeight();
		return Math.max(0, Math.min(top, items.length - 1));
	}

	public int getScrollOffset() {
		return offset;
	}

	public int getContentHeight() {
		return headerHeight() + items.length * rowHeight();
	}

	/** Keeps the cursor in view and lays the screen out again. */
	public void refresh() {
		showCursor();
		owner.updateLayout();
	}

	private boolean isRowVisible(int row) {
		int rowTop = headerHeight() + row * rowHeight();
		// Only a fully shown row counts as visible; a partly shown one does not.
		return rowTop >= offset && rowTop + rowHeight() <= offset + visibleHeight();
	}

	private void showCursor() {
		// Row 0 scrolls fully to the top so that the header above it shows too.
		if (cursor == 0) {
			offset = 0;
		} else if (cursor > 0 && !isRowVisible(cursor)) {
			int rowTop = headerHeight() + cursor * rowHeight();
			// Scrolls up to put the row at the top, or down just far enough to show its bottom
			// edge.
			offset = rowTop < offset ? rowTop : rowTop + rowHeight() - visibleHeight();
		}
		clampOffset();
		owner.repaint();
	}

	private void clampOffset() {
		// When the content is shorter than the view the upper bound is negative, and the outer max
		// makes the offset 0.
		offset = Math.max(0, Math.min(offset, getContentHeight() - visibleHeight()));
	}

	private int visibleHeight() {
		// At least one row tall, so even a zero or tiny view height shows a whole row and can
		// reach every row.
		return Math.max(viewHeight, rowHeight());
	}

	// ---- layout and painting --------------------------------------------------------------

	private void wrapHeader() {
		// Wraps in width - 4, which leaves the 2-pixel margin on each side that paint draws with.
		headerLines = header == null || headerFont == null ? new String[0]
				: Localizer.wrapText(header, headerFont, width - 4, width - 4, true);
	}

	private int headerHeight() {
		// The 4 extra pixels are 2 above the lines and 2 below.
		return headerLines.length == 0 ? 0 : headerLines.length * headerFont.getHeight() + 4;
	}

	private int rowHeight() {
		// Every row is as tall as the tallest icon, so all rows share one height and offsets are
		// plain multiplication.
		int h = font.getHeight();
		h = Math.max(h, iconHeight(icon));
		h = Math.max(h, iconHeight(lockedIcon));
		for (int i = 0; icons != null && i < icons.length; i++) {
			h = Math.max(h, iconHeight(icons[i]));
		}
		// With any subtexts set, every row gets a second line, even rows whose subtext is null.
		return h + (subtexts != null ? font.getHeight() : 0) + 4;
	}

	private static int iconHeight(Image image) {
		return image != null ? image.getHeight() : 0;
	}

	private Image rowIcon(int row) {
		// An icon index in range wins over the lock. A negative or out-of-range index falls back
		// to the locked or base icon.
		if (iconIndex != null && row < iconIndex.length && icons != null && iconIndex[row] >= 0
				&& iconIndex[row] < icons.length) {
			return icons[iconIndex[row]];
		}
		return (flags[row] & LOCKED) != 0 && lockedIcon != null ? lockedIcon : icon;
	}

	protected int measure(int contentWidth) {
		// Wraps the header again first, because the header height and the content height depend on
		// its lines.
		wrapHeader();
		// Never asks for more than the view; the rest of the content scrolls.
		return Math.min(visibleHeight(), getContentHeight());
	}

	public void paint(Graphics g, int y) {
		// The clip is saved here and restored at the end so that items painted after this one are
		// not cut off.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int full = width + padLeft + padRight;
		int left = left(width);
		y += padTop;
		g.clipRect(0, y, full, height - padTop - padBottom);
		int yy = y - offset;
		if (headerLines.length > 0) {
			g.setColor(0x404040);
			g.setFont(headerFont);
			for (int i = 0; i < headerLines.length; i++) {
				g.drawString(headerLines[i], left + 2, yy + 2 + i * headerFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			yy += headerHeight();
		}
		int rh = rowHeight();
		int fh = font.getHeight();
		g.setFont(font);
		for (int i = 0; i < items.length; i++, yy += rh) {
			// Skips rows that lie wholly outside the view.
			if (yy + rh <= y || yy >= y + height) {
				continue;
			}
			// The cursor highlight shows only while the list is active and focused.
			boolean current = i == cursor && active && focused;
			if (current) {
				g.setColor(0x2050A0);
				g.fillRect(left, yy, width, rh);
			}
			int tx = left + 2;
			if (mode == 1 || mode == 3) {
				int box = fh - 6;
				int by = yy + 2 + (fh - box) / 2;
				g.setColor(current ? 0xFFFFFF : 0x404040);
				if (mode == 1) {
					g.drawRect(tx, by, box, box);
					if ((flags[i] & CHECKED) != 0) {
						g.fillRect(tx + 2, by + 2, box - 3, box - 3);
					}
				} else {
					g.drawArc(tx, by, box, box, 0, 360);
					if (i == choice) {
						g.fillArc(tx + 2, by + 2, box - 3, box - 3, 0, 360);
					}
				}
				tx += box + 4;
			}
			Image image = rowIcon(i);
			if (image != null) {
				g.drawImage(image, tx, yy + 2, Graphics.TOP | Graphics.LEFT);
				tx += image.getWidth() + 3;
			}
			g.setColor(current ? 0xFFFFFF : 0x000000);
			if (items[i] != null) {
				g.drawString(items[i], tx, yy + 2, Graphics.TOP | Graphics.LEFT);
			}
			if (subtexts != null && i < subtexts.length && subtexts[i] != null) {
				g.setColor(current ? 0xE0E0E0 : 0x707070);
				// The subtext sits on the row's last font line.
				g.drawString(subtexts[i], tx, yy + 2 + rh - 4 - fh, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	// ---- keys -----------------------------------------------------------------------------

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// An inactive or empty list passes every key on.
		if (!active || items.length == 0) {
			return false;
		}
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			int next = cursor + (gameAction == Canvas.DOWN ? 1 : -1);
			if (next < 0 || next >= items.length) {
				// Up on the first row first scrolls back to the header, and only the next up is
				// passed on.
				if (next < 0 && offset > 0) {
					offset = 0;
					owner.repaint();
					return true;
				}
				// A move past either end returns false and leaves the key to the screen.
				return false;
			}
			cursor = next;
			showCursor();
			return true;
		}
		if (gameAction == Canvas.FIRE && cursor >= 0) {
			if (mode == 1) {
				flags[cursor] ^= CHECKED;
				owner.repaint();
				return true;
			}
			if (mode == 3) {
				// Chooses the row but returns false, so the screen still gets the fire key.
				choice = cursor;
				owner.repaint();
			}
		}
		return false;
	}
}
