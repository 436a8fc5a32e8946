package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChatScreenTest {

	@Test
	public void theChatScreenMenuItemShowsTheOpenChatsAndKeysSwitchTabs() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("sbob" + n);
		Peer eve = new Peer("seve" + n);
		Phone.signIn(app, "sann" + n, true);
		Contact c = new Contact(bob.user + "@localhost", null, null, "both", 0, null);
		app.updateContact(c);

		// bob and eve (no contact) write: two tabs open behind the main screen, both counted new
		bob.send("<message to='sann" + n + "@localhost' type='chat'><body>halo</body></message>");
		// bob's tab is awaited before eve writes, so the tabs are bob then eve. The RIGHT key step
		// below relies on that order.
		Phone.waitFor(app, "bob's chat", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getChatScreen().getItems().size() == 1;
			}
		});
		eve.send("<message to='sann" + n + "@localhost' type='chat'><body>hai</body></message>");
		Phone.waitFor(app, "two chats", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getChatScreen().getItems().size() == 2;
			}
		});
		// Both messages count in slot 4 of newItemCounts. The slot drops to 0 once the tabs are
		// seen.
		assertEquals(2, AppSettings.newItemCounts[4]);

		// the menu's first item is "Chat screen": the tabs, seen now; right goes to the next tab
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, 0, Canvas.FIRE);
		RoomChatScreen chats = app.getChatScreen();
		assertSame(chats, app.getCurrentScreen());
		assertEquals(0, AppSettings.newItemCounts[4]);
		// The first tab, bob's, is the one selected.
		assertSame(c, chats.getSelected());
		Phone.press(app, 0, Canvas.RIGHT);
		// eve has no roster entry, yet her tab still holds a Contact with her id.
		assertEquals(eve.user + "@localhost", ((Contact) chats.getSelected()).id);
		bob.close();
		eve.close();
	}
}
