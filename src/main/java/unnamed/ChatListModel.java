package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The open chats of the chat screen: a tab bar with one tab per chat (a Contact, a ContactGroup
 * or a ChatRoom; tabs with unseen lines are starred) over the lines of the current chat, wrapped
 * to the width with their emoticons. Notices are grey and carry a key so they can be replaced.
 * Up and down scroll the lines, left and right switch tabs.
 */
public class ChatListModel extends Item {

	/**
	 * Each chat keeps its latest 60 lines. The oldest is dropped when a line beyond that arrives.
	 */
	private static final int MAX_LINES = 60;
	private static final int OWN = 0;
	private static final int INCOMING = 1;
	private static final int NOTICE = 2;

	/** One chat line: its style, the notice key, the text and its wrapped rows. */
	private static class Line {
		int style;
		String key;
		String text;
		MessageBody[] rows;
	}

	/** The tab bar over the lines. */
	class Header extends Item {

		Header() {
			super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, ChatListModel.this.owner);
		}

		/** Forgets which chats have unseen lines. */
		public void clear() {
			unread.removeAllElements();
		}

		protected int measure(int contentWidth) {
			return font().getHeight() + 4;
		}

		public void paint(Graphics g, int y) {
			Font f = font();
			int full = width + padLeft + padRight;
			g.setColor(0xD8E0F0);
			g.fillRect(0, y, full, height);
			// From the current tab, earlier tabs are taken in while the bar still holds them, so
			// the current tab is always drawn.
			int first = current;
			int used = current >= 0 ? tabWidth(current) : 0;
			while (first > 0 && used + tabWidth(first - 1) <= full) {
				first--;
				used += tabWidth(first);
			}
			g.setFont(f);
			int x = 0;
			// current is -1 when no chat is open. Then tabs are drawn from the first.
			for (int i = Math.max(first, 0); i < chats.size() && x < full; i++) {
				int w = tabWidth(i);
				g.setColor(i == current ? 0x2050A0 : 0xB0B8D0);
				g.fillRect(x, y + 1, w - 1, height - 1);
				g.setColor(i == current ? 0xFFFFFF : 0x000000);
				g.drawString(tabTitle(i), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
				x += w;
			}
		}
	}

	/**
	 * chats and logs run in parallel: the lines of chats[i] are in logs[i]. Both must be added and
	 * removed together.
	 */
	private final Vector chats = new Vector();
	private final Vector logs = new Vector();
	private final Vector unread = new Vector();
	private final Header header;
	private int current = -1;
	private int viewHeight;
	private int offset;
	private int wrapWidth;

	public ChatListModel(int width, int height, BaseScreen listener) {
		super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, listener);
		this.width = width;
		this.viewHeight = height;
		header = new Header();
		header.layout(width);
	}

	// ---- chats ----------------------------------------------------------------------------

	public Vector getChats() {
		return chats;
	}

	/** The chat of the current tab, null when none is open. */
	public Object getCurrent() {
		return current >= 0 ? chats.elementAt(current) : null;
	}

	/** Opens a tab for the chat, or goes to its tab when it is open already. */
	public void addChat(Object chat) {
		show(open(chat));
	}

	/** Closes the current tab. */
	public void removeCurrent() {
		if (current >= 0) {
			unread.removeElement(chats.elementAt(current));
			chats.removeElementAt(current);
			logs.removeElementAt(current);
			// The tab that moved into the closed one's place is shown, or the new last tab.
			// Closing the only tab leaves -1.
			show(Math.min(current, chats.size() - 1));
		}
	}

	private int open(Object chat) {
		int index = chats.indexOf(chat);
		if (index == -1) {
			chats.addElement(chat);
			logs.addElement(new Vector());
			index = chats.size() - 1;
		}
		return index;
	}

	private void show(int index) {
		current = index;
		if (index >= 0) {
			unread.removeElement(chats.elementAt(index));
		}
		// Showing a tab always jumps to its newest lines.
		offset = Math.max(0, getContentHeight() - areaHeight());
		owner.repaint();
	}

	private String tabTitle(int index) {
		Object chat = chats.elementAt(index);
		String name = null;
		if (chat instanceof Contact) {
			name = ((Contact) chat).name != null ? ((Contact) chat).name : ((Contact) chat).id;
		} else if (chat instanceof ContactGroupState) {
			name = ((ContactGroupState) chat).name;
		} else if (chat instanceof ChatRoom) {
			name = ((ChatRoom) chat).name;
		}
		if (name == null) {
			name = "";
		} else if (name.length() > 12) {
			// A name over 12 characters is cut to 11 plus "..": a 15-character name shows as 13.
			name = name.substring(0, 11) + "..";
		}
		return unread.contains(chat) ? "*" + name : name;
	}

	private int tabWidth(int index) {
		return font().stringWidth(tabTitle(index)) + 7;
	}

	// ---- lines ----------------------------------------------------------------------------

	/** The user's own line, in the current chat. */
	public void addText(String text) {
		if (current >= 0) {
			UserInfo me = owner.app.getProfile();
			add(current, OWN, null, (me != null && me.displayName != null ? me.displayName + ": " : "") + text);
		}
	}

	/** An incoming line from prefix (the sender), opening a tab for src when it has none. */
	public void addLine(Object src, String prefix, String text, String key) {
		int index = open(src);
		// The first line to arrive while no chat is open makes its chat the current one.
		if (current < 0) {
			current = index;
		}
		add(index, INCOMING, key, prefix != null && prefix.length() > 0 ? prefix + ": " + text : text);
	}

	/** A grey notice in src's chat, if it is open; key groups notices for clearNotices. */
	public void addNotice(Object src, String key, String text) {
		int index = chats.indexOf(src);
		if (index >= 0) {
			add(index, NOTICE, key, text);
		}
	}

	/** Removes src's notices with the key. */
	public void clearNotices(Object src, String key) {
		int index = chats.indexOf(src);
		if (index >= 0) {
			Vector lines = (Vector) logs.elementAt(index);
			for (int i = lines.size() - 1; i >= 0; i--) {
				Line line = (Line) lines.elementAt(i);
				// Notices added without a key are never removed here.
				if (line.style == NOTICE && key != null && key.equals(line.key)) {
					lines.removeElementAt(i);
				}
			}
			clampOffset();
			owner.repaint();
		}
	}

	private void add(int index, int style, String key, String text) {
		// Taken before the line is added. A view that was at the end stays at the end; a view
		// scrolled back up stays where it is.
		boolean follow = index == current && offset >= getContentHeight() - areaHeight();
		Line line = new Line();
		line.style = style;
		line.key = key;
		line.text = text;
		Vector lines = (Vector) logs.elementAt(index);
		lines.addElement(line);
		if (lines.size() > MAX_LINES) {
			lines.removeElementAt(0);
		}
		// A line for a chat that is not shown stars its tab, once however many lines come.
		if (index != current) {
			if (!unread.contains(chats.elementAt(index))) {
				unread.addElement(chats.elementAt(index));
			}
		} else if (follow) {
			offset = Math.max(0, getContentHeight() - areaHeight());
		}
		owner.repaint();
	}

	/** Adds a member to a group chat's participants. */
	public void addMember(ContactGroup group, Contact member) {
		// The member is not added a second time.
		if (group.getContacts().indexOf(member) == -1) {
			group.addContact(member);
		}
	}

	/** Removes a member from a group chat's participants. */
	public void removeMember(Object src, Contact member) {
		if (src instanceof ContactGroup) {
			((ContactGroup) src).removeContact(member);
		}
	}

	/** Empties the current chat. */
	public void clear() {
		if (current >= 0) {
			((Vector) logs.elementAt(current)).removeAllElements();
		}
		offset = 0;
	}

	// ---- layout ---------------------------------------------------------------------------

	public Header getHeader() {
		return header;
	}

	/** The screen that owns the view and gets updateMenu after a tab switch. */
	public void setListener(BaseScreen listener) {
		owner = listener;
		header.owner = listener;
	}

	public void setHeight(int height) {
		viewHeight = height;
	}

	/** Wraps every line again for the current width and font. */
	public void updateLayout() {
		// Setting wrapWidth to 0 makes the next rows() call drop the cached rows of every chat.
		wrapWidth = 0;
		layout(width + padLeft + padRight);
		clampOffset();
	}

	public void refresh() {
		owner.repaint();
	}

	public int getScrollOffset() {
		return offset;
	}

	/** The height of the current chat's lines, in pixels. */
	public int getContentHeight() {
		int h = 0;
		if (current >= 0) {
			Vector lines = (Vector) logs.elementAt(current);
			for (int i = 0; i < lines.size(); i++) {
				MessageBody[] rows = rows((Line) lines.elementAt(i));
				for (int j = 0; j < rows.length; j++) {
					h += rowHeight(rows[j]);
				}
			}
		}
		return h;
	}

	private Font font() {
		return owner.font;
	}

	private int areaHeight() {
		return Math.max(0, viewHeight - header.getHeight() - 2);
	}

	private void clampOffset() {
		offset = Math.max(0, Math.min(offset, getContentHeight() - areaHeight()));
	}

	private MessageBody[] rows(Line line) {
		// When the text width changes, the rows of every chat are wrapped again.
		int w = width - 4;
		if (w != wrapWidth) {
			wrapWidth = w;
			for (int i = 0; i < logs.size(); i++) {
				Vector lines = (Vector) logs.elementAt(i);
				for (int j = 0; j < lines.size(); j++) {
					((Line) lines.elementAt(j)).rows = null;
				}
			}
		}
		// the rows are made whole before the line gets them: the screen is painted on another
		// thread than the one that adds lines
		MessageBody[] rows = line.rows;
		if (rows == null) {
			// Notices are not searched for emoticons. They are always plain wrapped text.
			MessageBody body = line.style == NOTICE ? null : MessageBody.parse(line.text);
			rows = body != null && body.parts != null ? body.wrapLines(font(), w) : null;
			if (rows == null) {
				String[] texts = Localizer.wrapText(line.text, font(), w, w, true);
				rows = new MessageBody[texts.length];
				for (int i = 0; i < texts.length; i++) {
					rows[i] = new MessageBody(texts[i]);
				}
			}
			line.rows = rows;
		}
		return rows;
	}

	private int rowHeight(MessageBody row) {
		int h = font().getHeight();
		// A row with emoticons is as tall as the larger of the font and an emoticon. Every row
		// adds 1 pixel of spacing.
		return row.parts != null ? Math.max(h, MessageBody.getSmileyHeight()) + 1 : h + 1;
	}

	protected int measure(int contentWidth) {
		header.layout(contentWidth);
		// The item's height is the fixed view, whatever the lines need; the lines scroll inside
		// it.
		return viewHeight;
	}

	public void paint(Graphics g, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int full = width + padLeft + padRight;
		g.clipRect(0, y, full, height);
		header.paint(g, y);
		int top = y + header.getHeight() + 2;
		g.setClip(cx, cy, cw, ch);
		// The lines are clipped below the tab bar and its 2-pixel gap. The caller's clip is
		// restored at the end.
		g.clipRect(0, top, full, y + height - top);
		if (current >= 0) {
			Font f = font();
			g.setFont(f);
			Vector lines = (Vector) logs.elementAt(current);
			int yy = top - offset;
			for (int i = 0; i < lines.size() && yy < top + areaHeight(); i++) {
				Line line = (Line) lines.elementAt(i);
				g.setColor(line.style == OWN ? 0x2050A0 : line.style == NOTICE ? 0x808080 : 0x000000);
				MessageBody[] rows = rows(line);
				for (int j = 0; j < rows.length; j++) {
					int rh = rowHeight(rows[j]);
					// Rows scrolled above the area are not drawn, but still move yy on.
					if (yy + rh > top) {
						drawRow(g, rows[j], left(width) + 2, yy);
					}
					yy += rh;
				}
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void drawRow(Graphics g, MessageBody row, int x, int y) {
		if (row.parts == null) {
			g.drawString(row.text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < row.parts.size(); i++) {
			if (row.isSmileyPart(i)) {
				Image image = row.getPartImage(i);
				if (image != null) {
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
				x += MessageBody.getSmileyWidth();
			} else {
				String text = row.getPartText(i);
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
				x += font().stringWidth(text);
			}
		}
	}

	// ---- keys -----------------------------------------------------------------------------

	public boolean isFocusable() {
		return true;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			offset += (gameAction == Canvas.DOWN ? 1 : -1) * font().getHeight();
			clampOffset();
			owner.repaint();
			return true;
		}
		// With a single chat, left and right are not taken and go on to the screen. With more they
		// wrap: LEFT on tab 0 of 3 gives (0 + 2) % 3 = 2.
		if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && chats.size() > 1) {
			show((current + (gameAction == Canvas.RIGHT ? 1 : chats.size() - 1)) % chats.size());
			owner.updateMenu();
			return true;
		}
		return false;
	}
}
