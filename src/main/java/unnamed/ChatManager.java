package unnamed;

/**
 * Opens one-to-one chats: the contact becomes a tab of the chat screen, shown at once unless the
 * chat is opened in the background.
 */
public class ChatManager {

	public void openChat(Contact contact, boolean background) {
		AppController app = MediaPlayer.getContext();
		app.dismiss();
		if (background) {
			RoomChatScreen chats = app.getSelection();
			if (!chats.contains(contact)) {
				chats.addItem(contact);
			}
		} else {
			app.show(contact);
		}
	}
}
