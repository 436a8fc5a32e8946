package unnamed;

import java.util.Vector;

/**
 * Opens one-to-one chats: the contact becomes a tab of the chat screen, shown at once unless the
 * chat is opened in the background. A contact group's chat is a room of the conference service.
 */
public class ChatManager {

	public void openChat(Contact contact, boolean background) {
		AppController app = MediaPlayer.getContext();
		app.dismiss();
		if (background) {
			RoomChatScreen chats = app.getChatScreen();
			// A chat opened in the background gets a tab only once.
			if (!chats.contains(contact)) {
				chats.addItem(contact);
			}
		} else {
			app.show(contact);
		}
	}

	/**
	 * Opens the group chat of a contact group: its tab when it is open, else a new room named by a
	 * new group id (the user's name and the time, so it is no one else's room), which the app
	 * joins, opens to others and invites the group's members to. Members who join show up in it.
	 */
	public void openGroupChat(ContactGroup group) {
		AppController app = MediaPlayer.getContext();
		Object open = app.getChatSession().findGroupChat(group.name);
		// Only an open chat that is a ContactGroup is shown again; anything else found leads to a
		// new room.
		if (open instanceof ContactGroup) {
			app.show(open);
			return;
		}
		ContactGroup chat = new ContactGroup(group.name);
		// Lower-cased user name, a dot, then the time in base 36: user name "User" at 1000000 ms
		// gives "user.lfls".
		chat.setGroupId(app.getAccount().username.toLowerCase() + "." + Long.toString(System.currentTimeMillis(), 36));
		app.show(chat);
		MediaPlayer session = app.getConnection();
		// The chat screen becomes the listener before the room is entered, so it gets the room's
		// replies.
		session.setListener(app.getChatScreen());
		session.enterRoom(chat.groupId);
		session.setPassword(chat.groupId, null);
		Vector members = FormFactory.filterContacts(group.getContacts(), true, null, true);
		String[] jids = new String[members.size()];
		for (int i = 0; i < jids.length; i++) {
			jids[i] = ((Contact) members.elementAt(i)).id;
		}
		// No invite is sent when no member passes the filter.
		if (jids.length > 0) {
			session.sendGroupInvite(chat.getContacts(), jids);
		}
	}
}
