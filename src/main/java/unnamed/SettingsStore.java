package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The phone's record stores: "account" and "settings" (one record each), "templates" (one
 * record per template, its record id is the template id), "phonebook" (one record per entry,
 * the record id is the entry id), "contacts" (the stored contact list) and the message folders
 * "msg1".."msg7" (MessageItem records, the record id is the item id).
 */
public final class SettingsStore {

	private static final String ACCOUNT = "account";
	private static final String SETTINGS = "settings";
	private static final String TEMPLATES = "templates";
	private static final String PHONEBOOK = "phonebook";
	private static final String CONTACTS = "contacts";

	private SettingsStore() {
	}

	// ---- account and settings -------------------------------------------------------------

	/** The saved account, or null. */
	public static Account load() {
		try {
			byte[] record = single(ACCOUNT);
			// An unreadable account gives null, the same as none.
			return record != null ? Account.fromRecord(record) : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void save(Account account) {
		try {
			replace(ACCOUNT, account.toRecord());
		} catch (IOException e) {
			// not saved
		}
	}

	/** The saved settings, or null when none are stored (or they cannot be read). */
	public static Settings loadSettings() {
		try {
			byte[] record = single(SETTINGS);
			return record != null ? Settings.fromRecord(record) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Saves the settings; false when the store could not be written. */
	public static boolean save(Settings settings) {
		try {
			return replace(SETTINGS, settings.toRecord());
		} catch (IOException e) {
			return false;
		}
	}

	// ---- templates ------------------------------------------------------------------------

	/** The stored templates, in the order they were added. */
	public static Vector getTemplates() {
		Vector templates = new Vector();
		try {
			Vector ids = new Vector();
			Vector records = getRecords(TEMPLATES, ids);
			for (int i = 0; i < records.size(); i++) {
				// The template id is its record id as text; the text is stored as UTF-8.
				templates.addElement(new Template((String) ids.elementAt(i), new String((byte[]) records.elementAt(i), "UTF-8")));
			}
		} catch (RecordStoreException e) {
			// the templates read so far
		} catch (IOException e) {
			// the templates read so far
		}
		return templates;
	}

	/** Adds a new template (id "") and gives it its id, or rewrites a stored one. */
	public static void saveTemplate(Template template) {
		try {
			// A new id "" does not parse and gives 0, so a record is added; an id whose record is
			// gone also gets a new id.
			template.id = String.valueOf(put(TEMPLATES, toId(template.id), template.text.getBytes("UTF-8")));
		} catch (IOException e) {
			// not saved
		}
	}

	public static void deleteTemplate(Template template) {
		deleteRecord(TEMPLATES, toId(template.id));
	}

	/** Deletes every template. */
	public static void deleteTemplates() {
		deleteStore(TEMPLATES);
	}

	// ---- phone book -----------------------------------------------------------------------

	/** Stores a new entry (id null) and gives it its id, or rewrites a stored one. */
	public static void save(Contact entry) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(entry.firstName);
			out.writeUTF(entry.lastName);
			// No numbers are written as count 0; a missing type is written as 0, so every number
			// has a type when read.
			int count = entry.numbers != null ? entry.numbers.length : 0;
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(entry.numbers[i]);
				out.writeInt(entry.numberTypes != null && i < entry.numberTypes.length ? entry.numberTypes[i] : 0);
			}
			entry.id = String.valueOf(put(PHONEBOOK, toId(entry.id), bytes.toByteArray()));
		} catch (IOException e) {
			// not saved
		}
	}

	/** The stored phone-book entries, in the order they were added. */
	public static Vector getPhoneBook() {
		Vector entries = new Vector();
		try {
			Vector ids = new Vector();
			Vector records = getRecords(PHONEBOOK, ids);
			for (int i = 0; i < records.size(); i++) {
				// The layout must match save(Contact): first name, last name, count, then number
				// and type pairs.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
				String firstName = in.readUTF();
				String lastName = in.readUTF();
				String[] numbers = new String[in.readInt()];
				int[] types = new int[numbers.length];
				for (int n = 0; n < numbers.length; n++) {
					numbers[n] = in.readUTF();
					types[n] = in.readInt();
				}
				Contact entry = new Contact(firstName, lastName, numbers, types);
				entry.id = (String) ids.elementAt(i);
				entries.addElement(entry);
			}
		} catch (RecordStoreException e) {
			// the entries read so far
		} catch (IOException e) {
			// the entries read so far
		}
		return entries;
	}

	/** Deletes the phone-book entry with that id. */
	public static void delete(String id) {
		deleteRecord(PHONEBOOK, toId(id));
	}

	// ---- contact list ---------------------------------------------------------------------

	/** Replaces the stored contact list; null deletes it. False when it could not be written. */
	public static boolean writeContacts(Contact[] contacts) {
		// The whole store is rebuilt, so record ids start over; contacts without an id are
		// skipped.
		deleteStore(CONTACTS);
		if (contacts == null) {
			return true;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(CONTACTS, true);
			try {
				for (int i = 0; i < contacts.length; i++) {
					Contact c = contacts[i];
					if (c == null || c.id == null) {
						continue;
					}
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeUTF(c.id);
					// name, network and userId must be non-null for writeUTF.
					out.writeUTF(c.name);
					out.writeUTF(c.network);
					out.writeInt(c.subscription);
					out.writeInt(c.accountType);
					out.writeUTF(c.userId);
					int groups = c.groups != null ? c.groups.length : 0;
					out.writeInt(groups);
					for (int g = 0; g < groups; g++) {
						out.writeUTF(c.groups[g]);
					}
					byte[] record = bytes.toByteArray();
					store.addRecord(record, 0, record.length);
				}
			} finally {
				// Closed even when a write fails.
				store.closeRecordStore();
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/** The stored contact list (offline until their presence comes); empty when none is stored. */
	public static Contact[] readContacts() {
		Vector contacts = new Vector();
		try {
			Vector records = getRecords(CONTACTS, new Vector());
			for (int i = 0; i < records.size(); i++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
				// Arguments are evaluated left to right, so id, name and network are read in the
				// order writeContacts wrote them.
				Contact c = new Contact(in.readUTF(), in.readUTF(), in.readUTF(), null, 0, null);
				c.subscription = in.readInt();
				c.accountType = in.readInt();
				c.userId = in.readUTF();
				// Groups come last, after userId, as in writeContacts.
				c.groups = new String[in.readInt()];
				for (int g = 0; g < c.groups.length; g++) {
					c.groups[g] = in.readUTF();
				}
				contacts.addElement(c);
			}
		} catch (RecordStoreException e) {
			// the contacts read so far
		} catch (IOException e) {
			// the contacts read so far
		}
		Contact[] result = new Contact[contacts.size()];
		contacts.copyInto(result);
		return result;
	}

	// ---- message folders ------------------------------------------------------------------

	/** The folder's store, opened (created if asked); null when it does not exist. */
	public static RecordStore loadMessages(int folder, boolean create) {
		try {
			// The folder number makes the store name, e.g. folder 3 is "msg3".
			return RecordStore.openRecordStore("msg" + folder, create);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** Deletes every item of a folder; the unread ones are no longer new. */
	public static void clearMessages(int folder) {
		// The new-message count is updated before the items are deleted.
		ContactRepository.forget(folder, 0);
		deleteStore("msg" + folder);
	}

	/** Deletes one item of a folder; unread, it is no longer new. */
	public static void deleteMessage(int folder, int id) {
		ContactRepository.forget(folder, id);
		deleteRecord("msg" + folder, id);
	}

	// ---- records --------------------------------------------------------------------------

	/** Adds the record (id 0) or rewrites record id; returns its id, 0 when not written. */
	static int put(String name, int id, byte[] record) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// Rewrites only a record that exists; any other id adds a new record and returns
				// its new id.
				if (id > 0 && getRecord(store, id) != null) {
					store.setRecord(id, record, 0, record.length);
					return id;
				}
				return store.addRecord(record, 0, record.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// 0 is never a record id, since record ids start at 1.
			return 0;
		}
	}

	/** Every record of a store, in the order they were added; ids gets each one's record id. */
	static Vector getRecords(String name, Vector ids) throws RecordStoreException {
		Vector records = new Vector();
		// Opened with create, so a missing store is created and reads as empty.
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// Record ids start at 1 and are never reused, so going by id gives the order of
			// adding; deleted ids are skipped.
			for (int id = 1; id < store.getNextRecordID(); id++) {
				byte[] record = getRecord(store, id);
				if (record != null) {
					records.addElement(record);
					ids.addElement(String.valueOf(id));
				}
			}
		} finally {
			store.closeRecordStore();
		}
		return records;
	}

	/** The one record of a store kept by replace, or null when there is none. */
	private static byte[] single(String name) {
		try {
			// Not created: with no store, the exception gives null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// The unordered enumeration is enough only because replace keeps one record in the
				// store.
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				return records.hasNextElement() ? records.nextRecord() : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** The record, or null when it does not exist. */
	static byte[] getRecord(RecordStore store, int id) throws RecordStoreException {
		try {
			// A deleted or never-used id gives null; other store errors still reach the caller.
			return store.getRecord(id);
		} catch (InvalidRecordIDException e) {
			return null;
		}
	}

	private static boolean replace(String name, byte[] record) {
		// Deleting the store first keeps exactly one record; when the write then fails, none is
		// left and false is returned.
		deleteStore(name);
		return put(name, 0, record) != 0;
	}

	private static void deleteRecord(String name, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Checked first, so a missing record is no error.
				if (getRecord(store, id) != null) {
					store.deleteRecord(id);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// nothing stored
		}
	}

	static void deleteStore(String name) {
		try {
			// RMS refuses to delete a store that is still open; the store then stays.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			// not there
		}
	}

	private static int toId(String id) {
		try {
			return Integer.parseInt(id);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
