package unnamed;

import java.util.Vector;

/**
 * The open chats (contacts, contact groups and rooms): the tabs of the controller's chat screen.
 * setContact, prepare and open start or continue a chat with a contact, in the mode ChatMode
 * holds; mode 2 opens the text input at once.
 */
public class ChatSession {

	private Contact contact;

	public Vector getChats() {
		return MediaPlayer.getContext().getSelection().getItems();
	}

	public boolean hasChatWith(Object chat) {
		return MediaPlayer.getContext().getSelection().contains(chat);
	}

	/** The open group chat of the contact group with this name, or null. */
	public Object findGroupChat(String groupName) {
		return MediaPlayer.getContext().getSelection().findById(groupName);
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	/** Adds the contact's chat tab if it is not open yet. */
	public void prepare() {
		if (!hasChatWith(contact)) {
			MediaPlayer.getContext().getSelection().addItem((Object) contact);
		}
	}

	/** Shows the contact's chat tab. */
	public void open() {
		AppController app = MediaPlayer.getContext();
		app.show(contact);
		if (ChatMode.current == 2) {
			app.getSelection().onSelect();
		}
	}
}
