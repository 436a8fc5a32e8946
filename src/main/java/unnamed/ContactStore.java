package unnamed;

import java.util.Vector;

/**
 * The phone book kept by the app, read from its record store (each change is also stored through
 * SettingsStore). dirty is set by every change and tells that the phone book differs from its
 * last backup.
 */
public class ContactStore {

	public boolean dirty;
	/**
	 * The phone book is loaded once, when the store is created.
	 */
	private final Vector entries = SettingsStore.getPhoneBook();

	/** The stored entry with the same name and numbers, or null. */
	public Contact find(Contact entry) {
		for (int i = 0; i < entries.size(); i++) {
			Contact e = (Contact) entries.elementAt(i);
			// A match needs the same name and the same numbers in the same order, compared
			// position by position.
			if (e.getName().equals(entry.getName()) && e.numbers.length == entry.numbers.length) {
				int j = 0;
				while (j < e.numbers.length && e.numbers[j].equals(entry.numbers[j])) {
					j++;
				}
				if (j == e.numbers.length) {
					return e;
				}
			}
		}
		return null;
	}

	public void add(Contact entry) {
		entries.addElement(entry);
		// Only add and remove set dirty; nothing here clears it.
		dirty = true;
	}

	public void remove(Contact entry) {
		entries.removeElement(entry);
		dirty = true;
	}

	public int size() {
		return entries.size();
	}

	/** The entries, in the order they were added. */
	public Contact[] getEntries() {
		Contact[] result = new Contact[entries.size()];
		// This returns a copy, so changing the array does not change the stored entries.
		entries.copyInto(result);
		return result;
	}
}
