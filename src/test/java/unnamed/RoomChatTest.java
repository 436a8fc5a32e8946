package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoomChatTest {

	@Test
	public void inHerRoomTheOwnerChatsManagesAMemberAndReachesHimFromTheMemberList() throws Exception {
		final AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("mbob" + n);
		Phone.signIn(app, "mann" + n, true);
		app.getMainScreen().onCommand(new Command(30, null));
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("rm" + n);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		RoomCreateTest.room(app, "rm" + n);
		RoomChatScreen chats = app.getChatScreen();
		// Bob's join, sent again after each kick or ban to bring him back in.
		String join = "<presence to='rm" + n + "@conference.localhost/" + bob.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>";

		// bob comes in and writes: both show in the room's tab; ann's line reaches bob
		int shown = chats.getScrollRange();
		bob.send(join);
		grows(app, chats, shown);
		shown = chats.getScrollRange();
		bob.send("<message to='rm" + n + "@conference.localhost' type='groupchat'><body>halo ann</body></message>");
		grows(app, chats, shown);
		chats.onTextEntered("halo bob");
		bob.await("halo bob</body>");

		// "Kelola rum": kick, ban, allow (bob enters again), make moderator
		manage(app, chats, 15);
		bob.await("<status code='307'/>");
		bob.send(join);
		// An empty subject reaches bob once he is in the room again.
		bob.await("<subject/>");
		manage(app, chats, 16);
		bob.await("<status code='301'/>");
		manage(app, chats, 17);
		Thread.sleep(300); // the server takes ann's allow before bob's new join
		bob.send(join);
		bob.await("<subject/>");
		manage(app, chats, 18);
		bob.await("role='moderator'");

		// bob in the member list: a private chat (his tab, right of the room's), add him, his profile
		member(app, chats, 1);
		// The member entry opens a private tab holding bob's bare address, not his room nickname.
		assertEquals(bob.user + "@localhost", ((Contact) chats.getSelected()).id);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		bob.await("<composing");
		chats.onTextEntered("pv halo");
		// The private line must go as a chat message, not as a groupchat message to the room.
		assertTrue(bob.await("pv halo</body>").indexOf("type='chat'") > 0);
		// LEFT moves back to the room's tab, where the member list is opened.
		Phone.press(app, 0, Canvas.LEFT);
		member(app, chats, 0);
		bob.await("type='subscribe'");
		member(app, chats, 2);
		assertTrue(app.getCurrentScreen() instanceof ProfileScreen);
		bob.close();
	}

	/** Waits for a new line or notice in the chat on show, which was that high. */
	private static void grows(AppController app, final RoomChatScreen chats, final int shown) throws InterruptedException {
		Phone.waitFor(app, "a new line", new Phone.Check() {
			public boolean ok(AppController a) {
				return chats.getScrollRange() > shown;
			}
		});
	}

	/** Waits for a list of names on the chat screen (the wait dialog gone) and gives its first. */
	private static String listed(AppController app, final RoomChatScreen chats) throws InterruptedException {
		Phone.waitFor(app, "the names", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() == chats && chats.getFocusedItem() instanceof ChatRoomList;
			}
		});
		// Only the first row is given; callers rely on bob being listed first.
		return ((ChatRoomList) chats.getFocusedItem()).getItems()[0];
	}

	/** "Kelola rum", one of its actions (15-18), on the first name it lists. */
	private static void manage(AppController app, RoomChatScreen chats, int action) throws Exception {
		chats.onCommand(new Command(action, null));
		listed(app, chats);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
	}

	/** "melihat pengguna rum", then an entry (0 add, 1 private chat, 2 profile) of bob's menu. */
	private static void member(AppController app, RoomChatScreen chats, int entry) throws Exception {
		chats.onCommand(new Command(5, null));
		assertTrue(listed(app, chats).startsWith("mbob"));
		Phone.press(app, 0, Canvas.FIRE);
		// entry is the number of DOWN presses from the first entry of bob's menu.
		for (int i = 0; i < entry; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
	}
}
