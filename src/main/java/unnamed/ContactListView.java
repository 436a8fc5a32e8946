package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main screen's contact tree: a row per contact group with its visible contacts under it
 * while it is open, then the chat-rooms node with the visited rooms under it while it is open.
 * Contacts show their community's presence icon.
 * Up and down move the selection (told to the main screen), right and left open and close a
 * group, fire opens the menu of the selected contact, group or rooms node (a joined room's chat);
 * the number keys type a name to find.
 */
public class ContactListView extends Item {

	private final MainScreen screen;
	private final Font font;
	private final int rowGap;
	private final int indent;
	private final Hashtable images = new Hashtable();
	private Vector groups = new Vector();
	private final Vector rows = new Vector();
	private int viewHeight;
	private int rowHeight;
	private int cursor = -1;
	private int offset;
	/**
	 * The item last passed to screen.setSelected, so the screen is told only when the selection
	 * changes.
	 */
	private Object reported;

	/** rowGap is the space above and below each row's text, indent the left margin of a level. */
	public ContactListView(int width, int height, int rowGap, int indent, Font font, MainScreen screen) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, screen);
		this.width = width;
		this.viewHeight = height;
		this.rowGap = rowGap;
		this.indent = indent;
		this.font = font;
		this.screen = screen;
		// Runs after the font is set, because the row height comes from it.
		measure();
	}

	// ---- content --------------------------------------------------------------------------

	/** Shows the given vector of ContactGroups. */
	public void setData(Vector groups) {
		// Null groups become an empty list.
		this.groups = groups != null ? groups : new Vector();
		rebuild();
	}

	/** Puts a new contact into the groups it names, and into the all-contacts group. */
	public void insertContact(Contact contact) {
		// Only updates the groups. The rows change only on the next rebuild.
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = (ContactGroup) groups.elementAt(i);
			boolean member = group.isAllGroup();
			for (int j = 0; !member && contact.groups != null && j < contact.groups.length; j++) {
				member = group.name.equals(contact.groups[j]);
			}
			// Skips groups that already hold the contact, so inserting twice adds nothing.
			if (member && group.getContacts().indexOf(contact) == -1) {
				group.addContact(contact);
			}
		}
	}

	/** Builds the rows again from the groups, keeping the selected entry where it can. */
	public void rebuild() {
		// Read before the rows are cleared, while getSelectedItem still sees the old rows.
		Object selected = getSelectedItem();
		int old = cursor;
		Settings settings = owner.app.getSettings();
		rows.removeAllElements();
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = (ContactGroup) groups.elementAt(i);
			// the contact-list settings: offline contacts hidden, sorted by community; with
			// auto-collapse only the group of the selected row stays open
			group.setFilters(settings.hideInactive, settings.sortByCommunity);
			if (settings.autoCollapse && selected != group && group.getVisibleContacts().indexOf(selected) < 0) {
				group.expanded = false;
			}
			// listIndex is the row of the group's own node.
			group.listIndex = rows.size();
			rows.addElement(group);
			if (group.expanded) {
				Vector contacts = group.getVisibleContacts();
				for (int j = 0; j < contacts.size(); j++) {
					rows.addElement(contacts.elementAt(j));
				}
			}
		}
		ChatRoomGroup rooms = owner.app.getChatRooms();
		if (rooms != null && !settings.hideRoomGroups) {
			rows.addElement(rooms);
			for (int j = 0; rooms.expanded && j < rooms.getItemCount(); j++) {
				rows.addElement(rooms.getRooms().elementAt(j));
			}
		}
		// If the same object is on the same row, the cursor stays. Otherwise the cursor follows
		// the object to its new row, or falls back to the old row clamped to the list; an empty
		// list gives -1.
		if (old >= 0 && old < rows.size() && rows.elementAt(old) == selected) {
			cursor = old;
		} else {
			int index = selected != null ? rows.indexOf(selected) : -1;
			cursor = index >= 0 ? index : Math.min(Math.max(old, 0), rows.size() - 1);
		}
		layout();
		redraw(true);
	}

	/** Called when the main screen is shown again: fresh rows, and the selection told again. */
	public void onShow() {
		reported = null;
		rebuild();
	}

	public Object getItem(int row) {
		return row >= 0 && row < rows.size() ? rows.elementAt(row) : null;
	}

	public Object getSelectedItem() {
		return getItem(cursor);
	}

	public int getSelectedIndex() {
		return cursor;
	}

	/** The first open group after row, going round to the top when wrap is set; null if none. */
	public ContactGroup nextGroup(int row, boolean wrap) {
		int n = rows.size();
		// Looks at each row at most once; when wrapping, the starting row itself is checked last.
		for (int k = 1; k <= n; k++) {
			int i = row + k;
			if (i >= n) {
				if (!wrap) {
					return null;
				}
				i -= n;
			}
			Object o = rows.elementAt(i);
			if (o instanceof ContactGroup && ((ContactGroup) o).expanded) {
				return (ContactGroup) o;
			}
		}
		return null;
	}

	// ---- selection and scrolling ----------------------------------------------------------

	public void select(int row) {
		// Rows out of range are ignored, so up on the first row and down on the last row stay put.
		if (row >= 0 && row < rows.size()) {
			cursor = row;
		}
	}

	/** Scrolls the selected row into view and tells the main screen when the selection changed. */
	public void showSelection() {
		if (cursor >= 0) {
			// All rows share rowHeight, so with 20-pixel rows, row 5 starts at 100.
			int top = cursor * rowHeight;
			if (top < offset) {
				offset = top;
			} else if (top + rowHeight > offset + viewHeight) {
				offset = top + rowHeight - viewHeight;
			}
			// Compares by identity, so the screen is told only about a different object.
			if (getSelectedItem() != reported) {
				reported = getSelectedItem();
				screen.setSelected(reported);
			}
		}
		// Content shorter than the view clamps the offset to 0.
		offset = Math.max(0, Math.min(offset, getContentHeight() - viewHeight));
		owner.repaint();
	}

	/** Sets the height of the view the tree scrolls in. */
	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
		layout();
		redraw(true);
	}

	public int getScrollOffset() {
		return offset;
	}

	public int getContentHeight() {
		return rows.size() * rowHeight;
	}

	/** Takes the row height again from the font and the icons (after a font change). */
	public void measure() {
		// The "away" badge's height stands for the icons, plus rowGap above and below and 2 more.
		// A 14-pixel font, a 16-pixel image and a gap of 2 give 22.
		rowHeight = Math.max(font.getHeight(), image("away") != null ? image("away").getHeight() : 0)
				+ 2 * rowGap + 2;
	}

	/** Lays the tree out again at its current width. */
	public void layout() {
		layout(width + padLeft + padRight);
	}

	/** Repaints; with showSelected the selected row is scrolled into view first. */
	public void redraw(boolean showSelected) {
		if (showSelected) {
			showSelection();
		} else {
			owner.repaint();
		}
	}

	// ---- painting -------------------------------------------------------------------------

	private Image image(String key) {
		// Found images are cached; a missing one is looked up again on every call.
		Image image = (Image) images.get(key);
		if (image == null) {
			image = owner.app.getResources().getImage(key);
			if (image != null) {
				images.put(key, image);
			}
		}
		return image;
	}

	protected int measure(int contentWidth) {
		// Always claims the full view height, however few rows there are.
		return viewHeight;
	}

	public void paint(Graphics g, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int left = left(width);
		g.clipRect(0, y, width + padLeft + padRight, height);
		// The first row that is at least partly visible.
		int first = offset / rowHeight;
		for (int i = first; i < rows.size(); i++) {
			int yy = y - offset + i * rowHeight;
			if (yy >= y + height) {
				break;
			}
			Object row = rows.elementAt(i);
			boolean current = i == cursor && focused;
			if (current) {
				g.setColor(0x2050A0);
				g.fillRect(left, yy, width, rowHeight);
			}
			int ty = yy + rowGap + 1;
			if (row instanceof ChatRoom) {
				g.setFont(font);
				g.setColor(current ? 0xFFFFFF : ((ChatRoom) row).joined ? 0x000000 : 0x808080);
				g.drawString(((ChatRoom) row).name, left + 3 * indent + 8, ty, Graphics.TOP | Graphics.LEFT);
			} else if (row instanceof Contact) {
				Contact c = (Contact) row;
				int presence = c.getPresence();
				String network = c.network != null ? c.network : "";
				int tx = left + 3 * indent + 8;
				// The icon key is the network plus "online" or "offline", for example "msnonline";
				// presence 5 gives the offline icon.
				Image icon = image(network + (presence >= 1 && presence <= 4 ? "online" : "offline"));
				if (icon != null) {
					g.drawImage(icon, tx, ty, Graphics.TOP | Graphics.LEFT);
					Image badge = presence == 2 || presence == 3 ? image("away") : presence == 4 ? image("dnd") : null;
					if (badge != null) {
						// The badge is drawn over the icon's bottom-right corner.
						g.drawImage(badge, tx + icon.getWidth() - badge.getWidth(), ty + icon.getHeight() - badge.getHeight(),
								Graphics.TOP | Graphics.LEFT);
					}
					tx += icon.getWidth() + 3;
				}
				g.setFont(font);
				g.setColor(current ? 0xFFFFFF : presence >= 1 && presence <= 4 ? 0x000000 : 0x808080);
				// Falls back to the id when the contact has no name.
				g.drawString(c.name != null ? c.name : c.id, tx, ty, Graphics.TOP | Graphics.LEFT);
			} else {
				ContactGroupState node = (ContactGroupState) row;
				String label = node.name != null ? node.name : "";
				if (row instanceof ContactGroup) {
					ContactGroup group = (ContactGroup) row;
					label += " (" + group.getOnlineCount() + "/" + group.getContactCount() + ")";
				} else {
					label += " (" + node.getItemCount() + ")";
				}
				g.setColor(current ? 0xFFFFFF : 0x2050A0);
				int box = font.getHeight() - 6;
				int bx = left + indent + 1;
				int by = ty + (font.getHeight() - box) / 2;
				g.drawRect(bx, by, box, box);
				// The minus is always drawn; a closed node adds the vertical bar to make a plus.
				g.drawLine(bx + 2, by + box / 2, bx + box - 2, by + box / 2);
				if (!node.expanded) {
					g.drawLine(bx + box / 2, by + 2, bx + box / 2, by + box - 2);
				}
				g.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
				g.drawString(label, bx + box + 4, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	// ---- keys -----------------------------------------------------------------------------

	/** The letters of the number keys 0-9, for type-to-find. */
	private static final String[] KEY_LETTERS = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
			"wxyz9"};
	private String typed = "";
	private int typedKey;
	private long typedAt;

	/**
	 * Type-to-find by multi-tap: a number key adds its first letter, the same key again within a
	 * second turns it into the next; after two seconds a new name starts. The main screen selects
	 * the first contact, from the selected group on, whose name starts with what was typed.
	 */
	private void typeToFind(int keyCode) {
		// keyCode is between KEY_NUM0 and KEY_NUM9 here, so the index is 0..9.
		String letters = KEY_LETTERS[keyCode - Canvas.KEY_NUM0];
		long now = System.currentTimeMillis();
		// After two seconds without typing, the typed text is dropped.
		int n = now - typedAt > 2000 ? 0 : typed.length();
		// The same key within a second cycles the last letter. Key 2 pressed three times gives
		// "c", a fourth press gives "2", and a fifth gives "a" again.
		if (keyCode == typedKey && now - typedAt < 1000 && n > 0) {
			typed = typed.substring(0, n - 1)
					+ letters.charAt((letters.indexOf(typed.charAt(n - 1)) + 1) % letters.length());
		} else {
			// A different key, or a pause of one to two seconds, appends a new letter.
			typed = typed.substring(0, n) + letters.charAt(0);
		}
		typedKey = keyCode;
		typedAt = now;
		int from = cursor;
		Object row = getSelectedItem();
		if (!(row instanceof Contact || row instanceof ContactGroup)) {
			// the rooms come last: from there the search starts at the first group
			if (!(getItem(0) instanceof ContactGroup)) {
				return;
			}
			cursor = 0;
		}
		screen.selectByName(typed);
		if (cursor == 0) {
			// nothing found
			cursor = from;
		}
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// a number key types a letter, whatever game action it also carries
			typeToFind(keyCode);
			return true;
		}
		if (cursor < 0) {
			return false;
		}
		Object row = getSelectedItem();
		switch (gameAction) {
			case Canvas.UP:
			case Canvas.DOWN:
				// select ignores moves past either end, and showSelection still runs.
				select(cursor + (gameAction == Canvas.DOWN ? 1 : -1));
				showSelection();
				return true;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				if (row instanceof ContactGroupState) {
					((ContactGroupState) row).expanded = gameAction == Canvas.RIGHT;
					// rebuild keeps the cursor on this node.
					rebuild();
				} else if (gameAction == Canvas.LEFT) {
					// from a contact or a room, left goes up to its node
					for (int i = cursor; i >= 0; i--) {
						if (rows.elementAt(i) instanceof ContactGroupState) {
							select(i);
							break;
						}
					}
					showSelection();
				}
				return true;
			case Canvas.FIRE:
				// Fire tells the screen again even when the row has not changed.
				reported = row;
				screen.setSelected(row);
				if (row instanceof Contact) {
					screen.showContactMenu((Contact) row);
				} else if (row instanceof ContactGroup) {
					screen.showGroupMenu((ContactGroup) row, ((ContactGroup) row).isAllGroup());
				} else if (row instanceof ChatRoom && ((ChatRoom) row).joined) {
					owner.app.show(row);
				} else {
					// Covers the rooms node and any room not joined.
					screen.showRoomMenu();
				}
				return true;
		}
		return false;
	}
}
