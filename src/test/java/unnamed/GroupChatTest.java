package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GroupChatTest {

	@Test
	public void conferenceJoinsARoomInvitesTheContactsAndShowsWhoJoined() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("gbob" + n);
		Peer carl = new Peer("gcarl" + n);
		Phone.signIn(app, "gann" + n, true);
		app.updateContact(new Contact(bob.user + "@localhost", null, null, "both", 0, null));
		app.updateContact(new Contact(carl.user + "@localhost", null, null, "both", 0, null));

		// "Conference" > "Muali grup chat": the chat of all contacts opens, bob gets the invitation
		app.getMainScreen().onCommand(new Command(6, null));
		app.getMainScreen().onCommand(new Command(12, null));
		final RoomChatScreen chats = app.getChatScreen();
		// The chat screen comes up at once, before any invitation is checked.
		assertTrue(app.getCurrentScreen() == chats);
		final ContactGroup chat = (ContactGroup) chats.getSelected();
		assertEquals("Semua", chat.name);
		String invite = bob.await("</message>");
		// The room is named by the group's id on the conference service.
		String room = chat.groupId + "@conference.localhost";
		// Both indexOf checks use > 0 because "from" and "invite" sit inside the message, never at
		// its start.
		assertTrue(invite, invite.indexOf("from='" + room + "'") > 0 && invite.indexOf("<invite") > 0);
		// each contact is invited: carl too
		carl.await("<invite");
		// carl is closed once he is invited, so bob is the only one who joins.
		carl.close();

		// bob accepts: he joins the room and shows up as a member
		bob.send("<presence to='" + room + "/" + bob.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		// The member list fills from bob's room presence, so it is polled.
		Phone.waitFor(app, "bob in the group chat", new Phone.Check() {
			public boolean ok(AppController a) {
				return chat.getContacts().size() == 1;
			}
		});
		assertEquals(bob.user, ((Contact) chat.getContacts().elementAt(0)).name);

		// a line typed in the chat goes to the room, so to bob
		chats.onTextEntered("halo semua");
		// The typed line reaches bob as a groupchat message from the room.
		assertTrue(bob.await("halo semua</body>").indexOf("type='groupchat'") > 0);

		// "Melihat siapa disini" lists bob
		chats.onCommand(new Command(5, null));
		// The list of who is here opens as an AddContactForm in mode 10.
		assertEquals(10, ((AddContactForm) app.getCurrentScreen()).getMode());
		bob.close();
	}
}
