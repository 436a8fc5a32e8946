package unnamed;

import java.util.Vector;

/**
 * Reads the server results the session hands to KeyEventListener.onResult. A result is the
 * received stanza (iq, message or presence) as an InputItem; its payload is the child element
 * of the namespace asked about. Each predicate tells which request a result answers (element
 * name and xmlns, as MediaPlayer sends them), each getter reads that result's data:
 * - private settings: iq/query[jabber:iq:private]/phone[talkbridge:phone]/number,
 *   .../voicemail[talkbridge:voicemail]/number, .../buzz[talkbridge:buzz]/field[@var]/value;
 * - urn:talkbridge:update: update[@url] (no url: up to date);
 * - urn:talkbridge:gallery: gallery/file[@name,@size,@type,@from,@date,@duration]/desc,
 *   upload[@id] (accepted), start[@id] (ready for the data), progress, complete, file[@url],
 *   delete, forward;
 * - urn:talkbridge:phonebook: backup[@action backup|restore, @status ready]/entry[@name]/number[@type];
 * - jabber:iq:search with an RSM set (first[@index], count); jabber:iq:roster[@ver];
 * - profiles: vCard[vcard-temp]/BDAY (yyyy-mm-dd), GENDER, ADR/CTRY, REGION, LOCALITY;
 * - rooms: disco#items from the conference service (room list, items name/users/max/locked) or
 *   from a room (its members), muc#admin item lists, muc#user presence status 201/110;
 * - streams: si[http://jabber.org/protocol/si]/file[@size], ibb open/data[@seq]/close;
 * - errors: error[@code]/text, or the XMPP condition element for stanzas without a code.
 */
public class InputHelper {

	static final String PRIVATE = "jabber:iq:private";
	static final String GALLERY = "urn:talkbridge:gallery";
	private static final String PHONEBOOK = "urn:talkbridge:phonebook";
	private static final String SEARCH = "jabber:iq:search";
	private static final String RSM = "http://jabber.org/protocol/rsm";
	private static final String ITEMS = "http://jabber.org/protocol/disco#items";
	private static final String MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
	private static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";
	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String SI = "http://jabber.org/protocol/si";
	static final String IBB = "http://jabber.org/protocol/ibb";
	private static final String[] CONDITIONS = { "bad-request", "not-authorized", "forbidden", "item-not-found",
			"not-allowed", "not-acceptable", "registration-required", "conflict", "internal-server-error",
			"service-unavailable" };
	private static final int[] CODES = { 400, 401, 403, 404, 405, 406, 407, 409, 500, 503 };
	/** The attribute of each column getField reads, by the namespace of the list. */
	private static final String[][] COLUMNS = { { ITEMS, "name", "users", "max", "locked" },
			{ "urn:talkbridge:sms", "code", "name" } };

	protected InputHelper() {
	}

	// ---- errors -----------------------------------------------------------------------------

	/** True when the stanza is a result, false for an error. */
	public static boolean checkResult(InputItem i) {
		return !isErrorStanza(i);
	}

	/** The server's error text, or null. */
	public static String getErrorMessage(InputItem i) {
		// find looks only at i and its direct children, so the error element must sit at that
		// level.
		InputItem error = find(i, "error", null);
		String text = error != null ? childText(error, "text") : null;
		return text != null && text.length() > 0 ? text : null;
	}

	/** The error's code attribute, else the code of its XMPP condition; -1 without an error. */
	public static int getErrorCode(InputItem i) {
		InputItem error = find(i, "error", null);
		if (error == null) {
			return -1;
		}
		try {
			// A missing code attribute makes parseInt throw, which falls through to the condition
			// lookup below.
			return Integer.parseInt(error.getAttribute("code"));
		} catch (RuntimeException e) {
			// no code: the condition tells
		}
		// CONDITIONS and CODES are parallel arrays and must keep the same length and order. For
		// example, an item-not-found child gives 404.
		for (int c = 0; c < CONDITIONS.length; c++) {
			if (child(error, CONDITIONS[c]) != null) {
				return CODES[c];
			}
		}
		return -1;
	}

	// ---- search and contact list ----------------------------------------------------------

	/** A user-search result. */
	public static boolean isSearchResult(InputItem i) {
		return find(i, "query", SEARCH) != null;
	}

	/** The users found, as SearchItems (name: the nick, else the jid). */
	public static Vector getResults(InputItem i) {
		Vector results = new Vector();
		InputItem query = find(i, "query", SEARCH);
		// A stanza without a search query gives an empty Vector, not null.
		for (int c = 0; query != null && c < query.children.size(); c++) {
			InputItem item = (InputItem) query.children.elementAt(c);
			if ("item".equals(item.name)) {
				String jid = item.getAttribute("jid");
				String nick = nonEmpty(childText(item, "nick"));
				results.addElement(new SearchItem(jid, nick != null ? nick : jid));
			}
		}
		return results;
	}

	/** 0 when the page of count results is the last, 1 when more follow, 4 without paging data. */
	public static int getResultStatus(InputItem i, int count) {
		// find(null, ...) returns null, so a missing query ends up here as 4.
		InputItem set = find(find(i, "query", SEARCH), "set", RSM);
		if (set == null) {
			return 4;
		}
		int[] range = getRange(i);
		// With first index 20 (position 21), a page of 10 and a total of 30: 21 - 1 + 10 = 30 >=
		// 30 gives 0. A total of 45 gives 1.
		return range[0] - 1 + count >= range[1] ? 0 : 1;
	}

	/** {position of the page's first result, counted from 1; total results}. */
	public static int[] getRange(InputItem i) {
		InputItem query = find(i, "query", SEARCH);
		InputItem set = find(query, "set", RSM);
		if (set == null) {
			// Without paging data, the page is taken to start at 1 and to hold all results.
			return new int[] { 1, getResults(i).size() };
		}
		InputItem first = child(set, "first");
		// The RSM index counts from 0, hence the + 1. A missing or unreadable index or count
		// counts as 0.
		return new int[] { toInt(first != null ? first.getAttribute("index") : null, 0) + 1,
				toInt(childText(set, "count"), 0) };
	}

	/** The answer to a contact-list download. */
	public static boolean isRosterResult(InputItem i) {
		return checkResult(i) && find(i, "query", "jabber:iq:roster") != null;
	}

	/** The version of the downloaded contact list. */
	public static String getRosterVersion(InputItem i) {
		InputItem query = find(i, "query", "jabber:iq:roster");
		return query != null ? query.getAttribute("ver") : null;
	}

	// ---- profiles --------------------------------------------------------------------------

	public static boolean isProfile(InputItem i) {
		return checkResult(i) && find(i, "vCard", "vcard-temp") != null;
	}

	/** Fills the profile from a vCard result; what the vCard lacks stays empty. */
	public static void readProfile(InputItem i, ProfileData p) {
		InputItem vcard = find(i, "vCard", "vcard-temp");
		InputItem adr = child(vcard, "ADR");
		String birthday = childText(vcard, "BDAY");
		// "1990-05-17" gives year "1990", month "05" and day "17". Without two dashes, all three
		// are "".
		int dash = birthday != null ? birthday.indexOf('-') : -1;
		int dash2 = dash != -1 ? birthday.indexOf('-', dash + 1) : -1;
		p.year = dash2 != -1 ? birthday.substring(0, dash) : "";
		p.month = dash2 != -1 ? birthday.substring(dash + 1, dash2) : "";
		p.day = dash2 != -1 ? birthday.substring(dash2 + 1) : "";
		p.gender = nonEmpty(childText(vcard, "GENDER"));
		// These are "" without ADR, but null when ADR lacks that child, because childText returns
		// null.
		p.country = adr != null ? childText(adr, "CTRY") : "";
		p.region = adr != null ? childText(adr, "REGION") : "";
		p.city = adr != null ? childText(adr, "LOCALITY") : "";
	}

	// ---- phone book backup ----------------------------------------------------------------

	/** The server waits for the entries of the backup. */
	public static boolean isBackupReady(InputItem i) {
		InputItem backup = find(i, "backup", PHONEBOOK);
		return backup != null && "ready".equals(backup.getAttribute("status"));
	}

	/** A result (or error) of storing a backup, as against a restore. */
	public static boolean isBackupResult(InputItem i) {
		InputItem backup = find(i, "backup", PHONEBOOK);
		return backup != null && "backup".equals(backup.getAttribute("action"));
	}

	/** A result (or error) of restoring the backup. */
	public static boolean isRestoreResult(InputItem i) {
		InputItem backup = find(i, "backup", PHONEBOOK);
		return backup != null && "restore".equals(backup.getAttribute("action"));
	}

	/** The restored entries; the name is split at its first blank into first and last name. */
	public static Contact[] getRestoredContacts(InputItem i) {
		InputItem backup = find(i, "backup", PHONEBOOK);
		Vector entries = new Vector();
		for (int c = 0; backup != null && c < backup.children.size(); c++) {
			InputItem entry = (InputItem) backup.children.elementAt(c);
			if (!"entry".equals(entry.name)) {
				continue;
			}
			Vector numbers = new Vector();
			for (int n = 0; n < entry.children.size(); n++) {
				InputItem number = (InputItem) entry.children.elementAt(n);
				if ("number".equals(number.name)) {
					numbers.addElement(number);
				}
			}
			String[] texts = new String[numbers.size()];
			int[] types = new int[numbers.size()];
			for (int n = 0; n < texts.length; n++) {
				InputItem number = (InputItem) numbers.elementAt(n);
				texts[n] = number.text;
				// A missing or unreadable type becomes 0.
				types[n] = toInt(number.getAttribute("type"), 0);
			}
			// Surrounding blanks are trimmed first. "first second third" gives first name "first"
			// and last name "second third". A single word gives an empty last name.
			String name = entry.getAttribute("name") != null ? entry.getAttribute("name").trim() : "";
			int blank = name.indexOf(' ');
			entries.addElement(new Contact(blank == -1 ? name : name.substring(0, blank),
					blank == -1 ? "" : name.substring(blank + 1), texts, types));
		}
		Contact[] result = new Contact[entries.size()];
		entries.copyInto(result);
		return result;
	}

	// ---- chat rooms -----------------------------------------------------------------------

	/** A new room the server created locked, waiting for its configuration (status 201). */
	public static boolean isConfigRequest(InputItem i) {
		return hasStatus(i, "201");
	}

	/**
	 * Entered the room (own presence, status 110) or its configuration was taken (the answer to
	 * the owner's form is empty: its id, which starts with "owner", tells).
	 */
	public static boolean isRoomReady(InputItem i) {
		// && binds tighter than ||, so the last line requires both type result and an id starting
		// with "owner". String.valueOf turns a missing id into "null" instead of throwing. 110
		// together with 201 is left to isConfigRequest.
		return (hasStatus(i, "110") && !hasStatus(i, "201")) || (checkResult(i) && find(i, "query", MUC_OWNER) != null)
				|| "result".equals(i.getAttribute("type")) && String.valueOf(i.getAttribute("id")).startsWith("owner");
	}

	/** The room search result, from the conference service itself. */
	public static boolean isRoomList(InputItem i) {
		String from = i.getAttribute("from");
		// A sender without '@' is a service address. A missing from also counts as a room list.
		return find(i, "query", ITEMS) != null && (from == null || from.indexOf('@') == -1);
	}

	/** The occupants of a room, from the room's own address. */
	public static boolean isMemberList(InputItem i) {
		String from = i.getAttribute("from");
		return find(i, "query", ITEMS) != null && from != null && from.indexOf('@') != -1;
	}

	/** A role list (the candidates to kick or to make moderator); an empty list counts too. */
	public static boolean isRoleList(InputItem i) {
		InputItem item = child(find(i, "query", MUC_ADMIN), "item");
		// Only the first item decides. A role attribute there marks a role list, and any other
		// item marks an affiliation list.
		return find(i, "query", MUC_ADMIN) != null && (item == null || item.getAttribute("role") != null);
	}

	/** The members, the candidates to ban. */
	public static boolean isBanList(InputItem i) {
		// Only the first item's affiliation is checked.
		return hasAffiliation(i, "member");
	}

	/** The banned users, the candidates to allow again. */
	public static boolean isAllowList(InputItem i) {
		return hasAffiliation(i, "outcast");
	}

	/**
	 * The nicknames of a room list: the nick or name of each item, else the part of its jid
	 * after '/' (occupant) or before '@' (user). Null for a list without items.
	 */
	public static String[] getMemberList(InputItem i) {
		InputItem query = find(i, "query", ITEMS);
		if (query == null) {
			query = find(i, "query", MUC_ADMIN);
		}
		Vector names = new Vector();
		for (int c = 0; query != null && c < query.children.size(); c++) {
			InputItem item = (InputItem) query.children.elementAt(c);
			String name = item.getAttribute("nick") != null ? item.getAttribute("nick") : item.getAttribute("name");
			String jid = item.getAttribute("jid");
			if (name == null && jid != null) {
				int slash = jid.indexOf('/');
				int at = jid.indexOf('@');
				// "room@service/nick" gives "nick", "user@host" gives "user", and a jid with
				// neither is used whole.
				name = slash != -1 ? jid.substring(slash + 1) : at != -1 ? jid.substring(0, at) : jid;
			}
			if (name != null) {
				names.addElement(name);
			}
		}
		if (names.isEmpty()) {
			return null;
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * One column of a list result, one value per item: for a room list 1 name, 2 users, 3 max
	 * users, 4 locked ("true"/"false"); for a language list 1 code, 2 name. Null without items.
	 */
	public static String[] getField(InputItem i, int column) {
		for (int t = 0; t < COLUMNS.length; t++) {
			// With a null name, find matches by xmlns alone, on the stanza or one of its direct
			// children. The first namespace listed in COLUMNS that matches wins.
			InputItem list = find(i, null, COLUMNS[t][0]);
			// Entry 0 of each COLUMNS row is the namespace, so columns run from 1 to length - 1.
			// Any other column gives null.
			if (list != null && column > 0 && column < COLUMNS[t].length) {
				Vector values = new Vector();
				for (int c = 0; c < list.children.size(); c++) {
					InputItem item = (InputItem) list.children.elementAt(c);
					// The RSM set is skipped as not an item. A missing attribute gives "", so
					// every column keeps one value per item.
					if (!"set".equals(item.name)) {
						String value = item.getAttribute(COLUMNS[t][column]);
						values.addElement(value != null ? value : "");
					}
				}
				if (values.isEmpty()) {
					return null;
				}
				String[] result = new String[values.size()];
				values.copyInto(result);
				return result;
			}
		}
		return null;
	}

	/** The total count of a paged list (its RSM count), else the number of items. */
	public static int getTotal(InputItem i) {
		InputItem query = find(i, "query", ITEMS);
		InputItem set = find(query, "set", RSM);
		if (set != null) {
			return toInt(childText(set, "count"), 0);
		}
		// This counts the items of whichever list getField matched.
		String[] names = getField(i, 1);
		return names != null ? names.length : 0;
	}

	// ---- reading elements -----------------------------------------------------------------

	/** i itself or its first child with that name (any when null) and xmlns (any when null). */
	static InputItem find(InputItem i, String name, String ns) {
		if (i == null) {
			return null;
		}
		// i itself is tried first, so both a stanza and its payload can be passed. The search goes
		// one level deep only.
		if (matches(i, name, ns)) {
			return i;
		}
		for (int c = 0; c < i.children.size(); c++) {
			InputItem child = (InputItem) i.children.elementAt(c);
			if (matches(child, name, ns)) {
				return child;
			}
		}
		return null;
	}

	static boolean matches(InputItem i, String name, String ns) {
		return (name == null || name.equals(i.name)) && (ns == null || ns.equals(i.getAttribute("xmlns")));
	}

	static InputItem child(InputItem i, String name) {
		for (int c = 0; i != null && c < i.children.size(); c++) {
			InputItem child = (InputItem) i.children.elementAt(c);
			if (name.equals(child.name)) {
				return child;
			}
		}
		return null;
	}

	static String childText(InputItem i, String name) {
		InputItem child = child(i, name);
		return child != null ? child.text.trim() : null;
	}

	/** The field element var=key at any depth. */
	static InputItem findField(InputItem i, String key) {
		// Depth-first search, so the first match in document order wins. i must not be null.
		if ("field".equals(i.name) && key.equals(i.getAttribute("var"))) {
			return i;
		}
		for (int c = 0; c < i.children.size(); c++) {
			InputItem found = findField((InputItem) i.children.elementAt(c), key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static InputItem privateData(InputItem i, String name, String ns) {
		return find(find(i, "query", PRIVATE), name, ns);
	}

	static boolean isErrorStanza(InputItem i) {
		return "error".equals(i.getAttribute("type")) || find(i, "error", null) != null;
	}

	static boolean hasStatus(InputItem i, String code) {
		InputItem x = find(i, "x", MUC_USER);
		for (int c = 0; x != null && c < x.children.size(); c++) {
			InputItem status = (InputItem) x.children.elementAt(c);
			if ("status".equals(status.name) && code.equals(status.getAttribute("code"))) {
				return true;
			}
		}
		return false;
	}

	static boolean hasAffiliation(InputItem i, String affiliation) {
		InputItem item = child(find(i, "query", MUC_ADMIN), "item");
		return item != null && affiliation.equals(item.getAttribute("affiliation"));
	}

	static String nonEmpty(String s) {
		return s != null && s.length() > 0 ? s : null;
	}

	static int toInt(String s, int otherwise) {
		try {
			// A null s throws NullPointerException, which is caught, so toInt(null, d) is d.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}
}
