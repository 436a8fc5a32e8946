package unnamed;

import java.util.Vector;

/**
 * A roster contact. id is the bare jid; network the service id ("nimbuzz" on the home server,
 * else the first label of the jid's domain: a gateway such as "msn"); subscription 0 none, 1 to, 2 from,
 * 3 both; onlineState 2 online, 1 offline, 0 not known yet. presences holds one PresenceInfo per
 * online resource; features the capabilities its client announced. A phone-book contact has
 * names and numbers instead, and id is the key of its stored record (null until stored).
 */
public class Contact {

	public String id;
	public String name;
	public String network;
	public String community;
	public String userId;
	public String[] groups;
	public int subscription;
	public int onlineState;
	public int accountType;
	public Vector features = new Vector();
	/** A phone-book contact's names, numbers and a type per number (0 general). */
	public String firstName;
	public String lastName;
	public String[] numbers;
	public int[] numberTypes;
	private String alias;
	private final Vector presences = new Vector();

	/**
	 * id may be null for a pseudo-contact; name defaults to the user part of id, network to the
	 * first label of its domain; subscription is the roster value "none", "to", "from" or "both";
	 * accountType 2 is an account that can call; userId is the id on the contact's own network.
	 */
	public Contact(String id, String name, String network, String subscription, int accountType, String userId) {
		this.id = id;
		// userPart also turns "%" back into "@" for ids that come through a gateway.
		this.name = name != null ? name : userPart(id);
		if (network == null) {
			network = "";
			if (id != null && id.indexOf('@') != -1) {
				String domain = id.substring(id.indexOf('@') + 1);
				// the home server's users are the "nimbuzz" network
				network = domain.equals(AppSettings.getDomain()) ? "nimbuzz" : firstLabel(domain);
			}
		}
		this.network = network;
		this.community = serviceName(network);
		// Any other value, null included, gives 0 (none).
		this.subscription = "to".equals(subscription) ? 1 : "from".equals(subscription) ? 2 : "both".equals(subscription) ? 3 : 0;
		this.accountType = accountType;
		// Never null afterwards; a missing userId becomes empty.
		this.userId = userId != null ? userId : "";
	}

	public Contact(String firstName, String lastName, String[] numbers, int[] numberTypes) {
		this.firstName = firstName != null ? firstName : "";
		this.lastName = lastName != null ? lastName : "";
		// The trim in getName drops the space when either part is empty.
		this.name = getName();
		this.numbers = numbers;
		this.numberTypes = numberTypes;
	}

	public String getName() {
		return (firstName + " " + lastName).trim();
	}

	public String[] getPhoneNumbers() {
		return numbers;
	}

	/** The name a jid shows: a contact on another community through its gateway by its own id ("@" written as "%"). */
	private static String userPart(String jid) {
		if (jid == null) {
			return "";
		}
		int at = jid.indexOf('@');
		// Example: "x%y@host" shows as "x@y".
		return (at != -1 ? jid.substring(0, at) : jid).replace('%', '@');
	}

	private static String firstLabel(String domain) {
		int dot = domain.indexOf('.');
		return dot != -1 ? domain.substring(0, dot) : domain;
	}

	/** The name shown for a service id. */
	public static String serviceName(String code) {
		String[] codes = {"nimbuzz", "gtalk", "msn", "live", "aim", "icq", "yahoo", "skype", "hyves", "xmpp", "gadugadu", "facebook"};
		String[] names = {"Talkbridge", "Google Talk", "MSN", "Windows Live", "AIM", "ICQ", "Yahoo!", "Skype", "Hyves", "Jabber", "Gadu-Gadu", "Facebook"};
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				return names[i];
			}
		}
		// A null code fails every equals above and ends here as empty.
		if (code == null || code.length() == 0) {
			return "";
		}
		// An unknown code is shown capitalised: "xyz" becomes "Xyz".
		return code.substring(0, 1).toUpperCase() + code.substring(1);
	}

	/** One pseudo-contact for several recipients, named after all of them. */
	public static Contact combine(Contact[] contacts) {
		// A single contact is returned as it is. An empty array gives a contact with an empty
		// name.
		if (contacts.length == 1) {
			return contacts[0];
		}
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < contacts.length; i++) {
			names.append(i > 0 ? ", " : "").append(contacts[i].name);
		}
		// With a null id, the combined contact matches no jid and counts as fixed.
		return new Contact(null, names.toString(), null, null, 0, null);
	}

	/** 0 unknown, 1 online, 2 away, 3 extended away, 4 do not disturb, 5 offline. */
	public int getPresence() {
		// With no presences the result is 5. Otherwise the lowest state wins, so one online
		// resource makes the contact online.
		int best = 5;
		for (int i = 0; i < presences.size(); i++) {
			int detail = ((PresenceInfo) presences.elementAt(i)).detail;
			// Any detail outside 2..4 counts as online (1).
			int state = detail >= 2 && detail <= 4 ? detail : 1;
			if (state < best) {
				best = state;
			}
		}
		return best;
	}

	public Vector getPresences() {
		return presences;
	}

	/** Records a resource's presence: an available one replaces that resource's entry, an unavailable one removes it. */
	public void updatePresence(PresenceInfo presence) {
		// Walks backwards so that removals do not skip entries.
		for (int i = presences.size() - 1; i >= 0; i--) {
			if (((PresenceInfo) presences.elementAt(i)).location.equals(presence.location)) {
				presences.removeElementAt(i);
			}
		}
		// Code 3 only removes the resource's entry and adds nothing.
		if (presence.code != 3) {
			presences.addElement(presence);
		}
		// Every update sets onlineState to 2 or 1; 0 lasts only until the first presence.
		onlineState = presences.size() > 0 ? 2 : 1;
	}

	/** The alias the user gave the contact, null when none. */
	public String getDisplayName() {
		return alias;
	}

	/** Sets the alias (null clears it); the contact is then shown by it. */
	public void setAlias(String alias) {
		this.alias = alias;
		// Clearing the alias resets the name to the jid's user part, not to a name given at
		// construction.
		this.name = alias != null ? alias : userPart(id);
	}

	public boolean isSame(Contact c) {
		return c != null && matches(c.id);
	}

	/** True when jid, without any resource, is this contact's id (any case). */
	public boolean matches(String jid) {
		// Null on either side never matches.
		if (id == null || jid == null) {
			return false;
		}
		int slash = jid.indexOf('/');
		return (slash != -1 ? jid.substring(0, slash) : jid).equalsIgnoreCase(id);
	}

	public boolean hasCapability(String feature) {
		return features.contains(feature);
	}

	public boolean isOnline() {
		return onlineState == 2;
	}

	/** We have not been allowed to see the contact's presence (no "to" subscription). */
	public boolean isPending() {
		// Subscription 2 (from) also counts as pending.
		return subscription != 1 && subscription != 3;
	}

	/** We see the contact's presence. */
	public boolean isVisible() {
		return !isPending();
	}

	/** Neither side sees the other: not a real roster contact (yet). */
	public boolean isHidden() {
		return subscription == 0;
	}

	/** A service item (a jid without a user part), which cannot be deleted as a contact. */
	public boolean isFixed() {
		return id == null || id.indexOf('@') == -1;
	}

	/** A contact on the home service, whose server holds profiles, files and voice messages. */
	public boolean isHome() {
		return "nimbuzz".equals(network);
	}

	public boolean isSelectable() {
		return !isFixed();
	}

	public boolean canChat(boolean chatExists) {
		return chatExists || isOnline();
	}

	public boolean canCall() {
		// All three are needed: account type 2, online, and either call feature announced.
		return accountType == 2 && isOnline() && (hasCapability(Features.CALL_FEATURE) || hasCapability(Features.CALL_FEATURE_ALT));
	}

	public boolean canSendText() {
		return isVisible();
	}

	public boolean canBuzz() {
		return isOnline();
	}

	public boolean hasProfile() {
		return isHome();
	}

	/** Photos and files go through the home service to its own contacts. */
	public boolean canSendFile() {
		return isHome() && isVisible();
	}
}
