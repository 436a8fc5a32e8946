package unnamed;

import java.util.Vector;

public class ContactGroup extends ContactGroupState {
	private static byte idCounter = (byte) 1;
	public String groupId;
	public String label;
	public int sortOrder;
	private Vector contacts = new Vector();
	private Vector visibleContacts = new Vector();
	private boolean onlineOnly;
	private boolean sortByNetwork;
	/** The group's row in the contact list, kept current by the list. */
	public int listIndex;

	public ContactGroup(String name) {
		super(name);
		this.groupId = new StringBuffer().append(MediaPlayer.getContext().getAccount().username.toLowerCase()).append(idCounter++).toString();
	}

	/** Makes groupId a full address on the account's server: user name, group number, host. */
	public void setAccount(String user, String host) {
		this.groupId = new StringBuffer().append(user.toLowerCase()).append(idCounter++).append('@').append(host).toString();
	}

	public void setGroupId(String id) {
		this.groupId = id;
	}

	public void addContact(Object c) {
		this.contacts.addElement(c);
		insertSorted((Contact) c);
	}

	public void removeContact(Object c) {
		this.contacts.removeElement(c);
		this.visibleContacts.removeElement(c);
	}

	public void refreshContact(Contact contact) {
		if (this.contacts.indexOf(contact) != -1) {
			this.visibleContacts.removeElement(contact);
			insertSorted(contact);
		}
	}

	public Vector getContacts() {
		return this.contacts;
	}

	public Vector getVisibleContacts() {
		return this.visibleContacts;
	}

	public int getContactCount() {
		if (this.contacts != null) {
			return this.contacts.size();
		}
		return 0;
	}

	public int getItemCount() {
		return this.visibleContacts.size();
	}

	public int getOnlineCount() {
		int count = 0;
		if (this.contacts != null) {
			int size = this.contacts.size();
			for (int i = 0; i < size; i++) {
				if (((Contact) this.contacts.elementAt(i)).onlineState == 2) {
					count++;
				}
			}
		}
		return count;
	}

	public void setFilters(boolean onlineOnly, boolean sortByNetwork) {
		this.onlineOnly = onlineOnly;
		this.sortByNetwork = sortByNetwork;
		rebuildVisible();
	}

	public void rebuildVisible() {
		synchronized (this.contacts) {
			if (this.contacts.size() > 0) {
				this.visibleContacts.removeAllElements();
				int size = this.contacts.size();
				for (int i = 0; i < size; i++) {
					insertSorted((Contact) this.contacts.elementAt(i));
				}
			}
		}
	}

	private void insertSorted(Contact contact) {
		synchronized (this.contacts) {
			if (!(this.onlineOnly && contact.onlineState != 2)) {
				if (this.visibleContacts.size() != 0) {
					boolean inserted = false;
					int size = this.visibleContacts.size();
					for (int i = 0; i < size; i++) {
						Contact existing = (Contact) this.visibleContacts.elementAt(i);
						if (sortKey(contact).toLowerCase().compareTo(sortKey(existing).toLowerCase()) <= 0) {
							this.visibleContacts.insertElementAt(contact, i);
							inserted = true;
							break;
						}
					}
					if (!inserted) {
						this.visibleContacts.addElement(contact);
						return;
					}
					return;
				}
				this.visibleContacts.addElement(contact);
			}
		}
	}

	private String sortKey(Contact contact) {
		String key = "";
		if (contact.onlineState == 2) {
			key = new StringBuffer().append("").append("1").toString();
		} else {
			key = new StringBuffer().append("").append("2").toString();
		}
		if (this.sortByNetwork) {
			String network = contact.network;
			if (network.equals("nimbuzz")) {
				network = "\u0000";
			}
			key = new StringBuffer().append(key).append(network).toString();
		}
		return new StringBuffer().append(key).append(contact.name).toString();
	}

	public boolean hasCallableContact() {
		boolean contactFound = false;
		if (getContactCount() > 0) {
			Vector result = FormFactory.filterContacts(getContacts(), true, new String[]{MediaPlayer.CALL_CAPABILITY, MediaPlayer.VOICE_CAPABILITY}, true);
			if (result != null && result.size() > 0) {
				contactFound = true;
			}
		}
		return contactFound;
	}

	public boolean hasPhoneContact() {
		boolean contactFound = false;
		if (getContactCount() > 0) {
			Vector result = FormFactory.filterContacts(getContacts(), true, new String[]{MediaPlayer.FIELD_PHONE}, true);
			if (result != null && result.size() > 0) {
				contactFound = true;
			}
		}
		return contactFound;
	}

	public boolean hasPendingContact() {
		boolean contactFound = false;
		if (getContactCount() <= 0) {
			return contactFound;
		}
		for (int i = 0; i < getContactCount(); i++) {
			if (((Contact) this.contacts.elementAt(i)).isPending()) {
				return true;
			}
		}
		return contactFound;
	}

	/** True when some member can receive a text message. */
	public boolean canSendMessage() {
		for (int i = 0; i < getContactCount(); i++) {
			if (((Contact) this.contacts.elementAt(i)).canSendText()) {
				return true;
			}
		}
		return false;
	}

	/** True when some member can receive a photo or a voice message. */
	public boolean canSendMedia() {
		for (int i = 0; i < getContactCount(); i++) {
			if (((Contact) this.contacts.elementAt(i)).canSendFile()) {
				return true;
			}
		}
		return false;
	}

	public boolean isAllGroup() {
		if (this.name == null || !this.name.equals("Semua")) {
			return false;
		}
		return true;
	}

	public Contact[] getVisibleArray() {
		int cnt = this.visibleContacts.size();
		Vector localVisible = new Vector();
		for (int i = 0; i < cnt; i++) {
			Contact contact = (Contact) this.visibleContacts.elementAt(i);
			if (contact.isVisible()) {
				localVisible.addElement(contact);
			}
		}
		Contact[] result = new Contact[localVisible.size()];
		localVisible.copyInto(result);
		return result;
	}

	public boolean hasVisibleContact() {
		boolean found = false;
		int cnt = this.visibleContacts.size();
		for (int i = 0; i < cnt; i++) {
			if (((Contact) this.visibleContacts.elementAt(i)).isVisible()) {
				found = true;
				break;
			}
		}
		return found;
	}
}
