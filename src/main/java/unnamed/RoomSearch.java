package unnamed;

import java.util.Vector;

/**
 * One search of the rooms service, answered a page at a time. The conference service lists its
 * public rooms (disco#items, which it does not page); each room whose name or title holds the
 * searched part (case ignored) is asked for its description (disco#info: occupants, password);
 * when all have answered, the rooms, sorted by name and without the password-protected ones if
 * asked, give the page as a room list: disco#items with items name/users/max/locked and an RSM
 * count of all the rooms found. The service sets no maximum of occupants: max is "-".
 */
class RoomSearch {

	private static final String ITEMS = "http://jabber.org/protocol/disco#items";

	/** The id of the list request; the rooms' requests add "-" and a number to it. */
	final String id;
	private final String part;
	private final int max;
	private final int start;
	private final boolean hidePrivate;
	/** The rooms described so far, {name, users, locked}, sorted by name. */
	private final Vector rooms = new Vector();
	private int awaited;

	RoomSearch(String id, String part, int max, int start, boolean hidePrivate) {
		this.id = id;
		// A null search becomes "", which every room contains.
		this.part = part != null ? part.toLowerCase() : "";
		this.max = max;
		this.start = start;
		this.hidePrivate = hidePrivate;
	}

	/** The service's list: the addresses of the rooms to describe. */
	String[] listed(InputItem answer) {
		InputItem query = InputHelper.find(answer, "query", ITEMS);
		Vector found = new Vector();
		for (int i = 0; query != null && i < query.children.size(); i++) {
			InputItem item = (InputItem) query.children.elementAt(i);
			String jid = item.getAttribute("jid");
			String title = item.getAttribute("name");
			// Only addresses with a local part before '@' count; the local part or the title must
			// contain the searched text.
			if (jid != null && jid.indexOf('@') > 0 && (jid.substring(0, jid.indexOf('@')).indexOf(part) != -1
					|| title != null && title.toLowerCase().indexOf(part) != -1)) {
				found.addElement(jid);
			}
		}
		// Each listed room must answer once, with its description or an error, before the page can
		// be built.
		awaited = found.size();
		String[] jids = new String[awaited];
		found.copyInto(jids);
		return jids;
	}

	/** One room's description, or its error (the room is left out); true when none is awaited any more. */
	boolean described(InputItem answer) {
		String from = answer.getAttribute("from");
		InputItem info = InputHelper.find(answer, "query", "http://jabber.org/protocol/disco#info");
		if (info != null && from != null && from.indexOf('@') > 0) {
			boolean locked = false;
			for (int i = 0; i < info.children.size(); i++) {
				InputItem feature = (InputItem) info.children.elementAt(i);
				// Any feature "muc_passwordprotected" marks the room locked.
				locked |= "muc_passwordprotected".equals(feature.getAttribute("var"));
			}
			InputItem users = InputHelper.findField(info, "muc#roominfo_occupants");
			String name = from.substring(0, from.indexOf('@'));
			// Locked rooms are left out only when hidePrivate is set.
			if (!locked || !hidePrivate) {
				int at = 0;
				// Insertion by String.compareTo keeps the rooms sorted by name, case-sensitive; a
				// new room goes before an equal name.
				while (at < rooms.size() && ((String[]) rooms.elementAt(at))[0].compareTo(name) < 0) {
					at++;
				}
				// Occupants are "0" when the field or its value is missing.
				rooms.insertElementAt(new String[] {name,
						users != null && InputHelper.childText(users, "value") != null ? InputHelper.childText(users, "value") : "0",
						locked ? "true" : "false"}, at);
			}
		}
		// Every answer counts, with or without a description, so one failing room does not hold up
		// the page.
		return --awaited <= 0;
	}

	/** The page of the rooms found, as the service's answer from that address. */
	InputItem page(String from) {
		InputItem answer = new InputItem("iq");
		answer.attributes.put("type", "result");
		answer.attributes.put("from", from);
		InputItem query = new InputItem("query");
		query.attributes.put("xmlns", ITEMS);
		answer.children.addElement(query);
		// max rooms from start, e.g. start 20 and max 10 give rooms 20-29; a start past the end
		// gives an empty page that still has the count.
		for (int i = start; i < rooms.size() && i < start + max; i++) {
			String[] room = (String[]) rooms.elementAt(i);
			InputItem item = new InputItem("item");
			item.attributes.put("name", room[0]);
			item.attributes.put("users", room[1]);
			item.attributes.put("max", "-");
			item.attributes.put("locked", room[2]);
			query.children.addElement(item);
		}
		InputItem set = new InputItem("set");
		set.attributes.put("xmlns", "http://jabber.org/protocol/rsm");
		InputItem count = new InputItem("count");
		// The count is all rooms found, not the page size, so the asker can page through them.
		count.text = String.valueOf(rooms.size());
		set.children.addElement(count);
		query.children.addElement(set);
		return answer;
	}
}
