package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The local store of messages and events by kind (1 messages, 2 sent, 3 buzz, 4 missed calls,
 * 6 received files, 7 voice messages), kept in the folder stores of SettingsStore. A record is
 * a MessageItem record, optionally followed by a UTF data text (the buzz text, the file name);
 * the list of visited rooms is the store "rooms".
 */
public final class ContactRepository {

	private ContactRepository() {
	}

	/** The items of one kind, newest first; only the unread ones when unreadOnly. */
	public static Vector getItems(int type, boolean unreadOnly) {
		Vector items = MessageItem.fromRecords(SettingsStore.loadMessages(type, false));
		// The loop runs backwards so that removing an element does not skip the next one; when
		// unreadOnly is false it stops at once.
		for (int i = items.size() - 1; unreadOnly && i >= 0; i--) {
			if (((MessageItem) items.elementAt(i)).read) {
				items.removeElementAt(i);
			}
		}
		return items;
	}

	public static int countUnread(int type) {
		return getItems(type, true).size();
	}

	/** Marks an item read or unread; a received item read is no longer new. */
	public static void setRead(int type, int id, boolean read) {
		MessageItem item = find(type, id);
		if (item != null && item.read != read) {
			item.read = read;
			// Only marking read lowers the new count. Folders whose kindOf is -1 are never
			// counted.
			if (read && kindOf(type) >= 0) {
				AppSettings.countNewItems(kindOf(type), -1);
			}
			// The data text is read before the record is rewritten, because the new record is
			// rebuilt from the item and would otherwise lose it.
			String data = getData(type, item);
			try {
				SettingsStore.put("msg" + type, id, toRecord(item, data));
			} catch (IOException e) {
				// left as it was
			}
		}
	}

	/** The data stored with an item (buzz text, file name); its content when it has none. */
	public static String getData(int type, int id) {
		MessageItem item = find(type, id);
		if (item == null) {
			return null;
		}
		String data = getData(type, item);
		// An item with no data text falls back to its own content.
		return data != null ? data : item.content;
	}

	/**
	 * Stores an event of the given kind for a recipient, e.g. 2 for something sent, with the
	 * recipient's data text; a received item (1, 3, 4, 6, 7) not read yet is counted new.
	 */
	public static void addEvent(int type, Recipient r, String text) {
		MessageItem item = new MessageItem();
		item.type = type;
		item.sender = r.id != null ? r.id : "";
		item.name = r.name != null ? r.name : "";
		item.content = text != null ? text : "";
		item.read = r.read;
		item.kind = r.kind;
		item.time = System.currentTimeMillis();
		try {
			// Id 0 adds a new record. The item counts as new only when put returns a nonzero id,
			// it is unread, and its folder is counted.
			if (SettingsStore.put("msg" + type, 0, toRecord(item, (String) r.data)) != 0 && !item.read && kindOf(type) >= 0) {
				AppSettings.countNewItems(kindOf(type), 1);
			}
		} catch (IOException e) {
			// not stored
		}
	}

	/** Items of a kind about to be deleted, all or the one of id (> 0): the unread ones are no longer new. */
	static void forget(int type, int id) {
		Vector unread = getItems(type, true);
		// Id 0 forgets every unread item. Any other id forgets at most the matching ones. Folders
		// with no kind change nothing.
		for (int i = 0; kindOf(type) >= 0 && i < unread.size(); i++) {
			if (id == 0 || ((MessageItem) unread.elementAt(i)).id == id) {
				AppSettings.countNewItems(kindOf(type), -1);
			}
		}
	}

	/** The new-item kind of a folder of received items (see AppSettings), -1 for the others. */
	private static int kindOf(int type) {
		// The mapping is folder 1→0, 3→1, 4→2, 6→5 and 7→6. Folder 2 (sent) and every other folder
		// give -1.
		return type == 1 ? 0 : type == 3 ? 1 : type == 4 ? 2 : type == 6 ? 5 : type == 7 ? 6 : -1;
	}

	/** Remembers a visited chat room. */
	public static void addRoom(String name) {
		try {
			SettingsStore.put("rooms", 0, name.getBytes("UTF-8"));
		} catch (IOException e) {
			// not stored
		}
	}

	/** The names of the visited chat rooms, in the order they were visited. */
	public static Vector getRooms() {
		Vector names = new Vector();
		try {
			Vector records = SettingsStore.getRecords("rooms", new Vector());
			for (int i = 0; i < records.size(); i++) {
				names.addElement(new String((byte[]) records.elementAt(i), "UTF-8"));
			}
		} catch (Exception e) {
			// none kept
		}
		return names;
	}

	/** Forgets the visited chat rooms. */
	public static void clearRooms() {
		SettingsStore.deleteStore("rooms");
	}

	private static MessageItem find(int type, int id) {
		Vector items = getItems(type, false);
		for (int i = 0; i < items.size(); i++) {
			MessageItem item = (MessageItem) items.elementAt(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/** The data text after the item's own record, or null. */
	private static String getData(int type, MessageItem item) {
		RecordStore store = SettingsStore.loadMessages(type, false);
		if (store == null) {
			return null;
		}
		try {
			byte[] record = SettingsStore.getRecord(store, item.id);
			// The item's own record length marks where the data text starts, so it only works
			// while toRecord gives the same bytes as when stored. For example, with a 40-byte
			// record and 32 own bytes, the UTF text is read from offset 32.
			int length = item.toRecord().length;
			if (record != null && record.length > length) {
				return new DataInputStream(new ByteArrayInputStream(record, length, record.length - length)).readUTF();
			}
		} catch (RecordStoreException e) {
			// no data
		} catch (IOException e) {
			// no data
		} finally {
			try {
				// This closes the store opened by loadMessages on every path, including when there
				// is no data.
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				// already closed
			}
		}
		return null;
	}

	private static byte[] toRecord(MessageItem item, String data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(item.toRecord());
		// With null data the record is just the item, so getData finds nothing after it.
		if (data != null) {
			out.writeUTF(data);
		}
		return bytes.toByteArray();
	}
}
