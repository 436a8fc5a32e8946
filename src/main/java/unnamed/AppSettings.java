package unnamed;

import java.util.Vector;

import com.nimbuzz.Nimbuzz;

/**
 * Application-wide counters: new items by kind (0 message, 1 buzz, 2 missed call, 3 request,
 * 4 chat, 5 file, 6 voice message), the pending subscription requests, the notification shown,
 * and the home server domain.
 */
public final class AppSettings {

	/** New (not yet seen) items by kind; the controller counts them up, the screens read them. */
	public static int[] newItemCounts = new int[7];
	/** The kind of the notification on show, -1 for none. */
	public static int notificationType = -1;

	private static final Vector requests = new Vector();

	private AppSettings() {
	}

	public static int getNewItemCount() {
		int n = 0;
		for (int i = 0; i < newItemCounts.length; i++) {
			n += newItemCounts[i];
		}
		return n;
	}

	/**
	 * Counts new items of a kind up (n > 0, items came: the notification shows that kind) or down
	 * (seen); when the kind shown has none left, the notification shows another kind still new.
	 */
	public static void countNewItems(int kind, int n) {
		// Counting down by more than are left stops at 0, so a count is never negative.
		newItemCounts[kind] = Math.max(0, newItemCounts[kind] + n);
		if (n > 0) {
			// notificationType holds kind + 1, so 0 is never a kind and -1 means none; a new
			// missed call (kind 2) sets 3.
			notificationType = kind + 1;
		} else if (notificationType > 0 && newItemCounts[notificationType - 1] == 0) {
			notificationType = -1;
			// When the kind shown runs out, the last kind that still has items wins: with kinds 1
			// and 4 both new, notificationType becomes 5.
			for (int i = 0; i < newItemCounts.length; i++) {
				if (newItemCounts[i] > 0) {
					notificationType = i + 1;
				}
			}
		}
	}

	/** Unread items in the message folders plus the waiting requests. */
	public static int getUnreadMessageCount() {
		return ContactRepository.countUnread(1) + ContactRepository.countUnread(3) + ContactRepository.countUnread(4)
				+ ContactRepository.countUnread(6) + ContactRepository.countUnread(7) + getRequestCount();
	}

	public static int getRequestCount() {
		return requests.size();
	}

	/** The contacts that asked to subscribe, oldest first; callers add and remove entries. */
	public static Vector getRequests() {
		return requests;
	}

	/** The ids of the requesting contacts, in the order of getRequests(). */
	public static Vector getRequestIds() {
		Vector ids = new Vector();
		for (int i = 0; i < requests.size(); i++) {
			// Every entry of requests must be a Contact, or the cast fails.
			ids.addElement(((Contact) requests.elementAt(i)).id);
		}
		return ids;
	}

	/** The number of accounts stored on the phone: 1 after a login was saved, else 0. */
	public static int getAccountCount() {
		return SettingsStore.load() != null ? 1 : 0;
	}

	/** The home server domain, from the application property Server-Domain. */
	public static String getDomain() {
		String domain = Nimbuzz.getInstance().getAppProperty("Server-Domain");
		// An unset property gives an empty domain, never null.
		return domain != null ? domain : "";
	}
}
