package unnamed;

import java.util.Vector;

/**
 * The open chats (contacts, contact groups and rooms): the tabs of the controller's chat screen.
 * setContact, prepare and open act on a contact in the mode ChatMode holds: 1 its chat, 2 a text
 * message, 3 a call, 4 a buzz.
 */
public class ChatSession {

	private Contact contact;

	public Vector getChats() {
		// The open chats are the chat screen's items; this class keeps no list of its own.
		return MediaPlayer.getContext().getChatScreen().getItems();
	}

	public boolean hasChatWith(Object chat) {
		return MediaPlayer.getContext().getChatScreen().contains(chat);
	}

	/** The open group chat of the contact group with this name, or null. */
	public Object findGroupChat(String groupName) {
		return MediaPlayer.getContext().getChatScreen().findByName(groupName);
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	/** The contact of the open chat with this id (someone not in the contacts too), or null. */
	public Contact findChat(String id) {
		Vector chats = getChats();
		for (int i = 0; i < chats.size(); i++) {
			// Only Contact tabs are matched, and the jid's resource is ignored.
			if (chats.elementAt(i) instanceof Contact && ((Contact) chats.elementAt(i)).matches(id)) {
				return (Contact) chats.elementAt(i);
			}
		}
		return null;
	}

	/** A contact with an open chat is that chat's contact, so its tab is used. */
	public void prepare() {
		// Needs setContact first. A combined contact has a null id and never matches a tab.
		Contact open = findChat(contact.id);
		if (open != null) {
			contact = open;
		}
	}

	/** Carries out the mode on the contact as the contact's menu on the main screen does. */
	public void open() {
		// The mode is read at this point, so ChatMode.select must come before open.
		Notifier.setPending(ChatMode.current);
		MediaPlayer.getContext().getInfoBar().show(contact);
	}
}
