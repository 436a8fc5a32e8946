package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OneToOneChatTest {

	@Test
	public void aChatFromTheContactMenuSendsTextAndSmileysShowsTypingReceivesAndClosesTheTab() throws Exception {
		final AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("cbob" + n);
		Phone.signIn(app, "cann" + n, true);
		String ann = "cann" + n + "@localhost";
		Contact c = new Contact(bob.user + "@localhost", null, null, "both", 0, null);
		// The contact is built and given presence locally rather than taken from the roster; no
		// subscription with bob is set up.
		c.updatePresence(new PresenceInfo("peer", 2, 0));
		app.updateContact(c);

		// bob's menu, "Mulai chat": his tab; the right soft key "Chat" tells bob ann is typing
		app.getMainScreen().setSelected(c);
		app.getMainScreen().onCommand(new Command(12, null));
		final RoomChatScreen chats = app.getChatScreen();
		assertSame(chats, app.getCurrentScreen());
		assertSame(c, chats.getSelected());
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		bob.await("<composing");
		chats.onTextEntered("halo bob");
		bob.await("<body>halo bob</body>");
		Command smiley = new Command(50, null);
		// Index 0 picks the first smiley, which bob receives as ":)".
		smiley.index = 0;
		chats.onCommand(smiley);
		bob.await("<body>:)</body>");

		// bob types (a notice in the tab), pauses (gone again), then writes to the tab on show
		final int shown = chats.getScrollRange();
		bob.send("<message to='" + ann + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		Phone.waitFor(app, "the typing notice", new Phone.Check() {
			public boolean ok(AppController a) {
				return chats.getScrollRange() > shown;
			}
		});
		bob.send("<message to='" + ann + "' type='chat'><paused xmlns='http://jabber.org/protocol/chatstates'/></message>");
		Phone.waitFor(app, "the typing notice cleared", new Phone.Check() {
			public boolean ok(AppController a) {
				return chats.getScrollRange() == shown;
			}
		});
		bob.send("<message to='" + ann + "' type='chat'><body>apa kabar?</body></message>");
		Phone.waitFor(app, "bob's line", new Phone.Check() {
			public boolean ok(AppController a) {
				return chats.getScrollRange() > shown;
			}
		});
		// Kind 4 stays at 0: a line that arrives in the tab on show is not counted as new.
		assertEquals(0, AppSettings.newItemCounts[4]);

		// "Tutup Chat ini": bob learns ann left, the last tab gone leaves for the main screen
		chats.onCommand(new Command(2, null));
		bob.await("<gone");
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		// Closing the only tab empties the tab list, and the main screen is shown instead.
		assertEquals(0, chats.getItems().size());

		// "kirim teks pesan": a message of its own, not a chat; bob's answer goes to the inbox, new
		app.getMainScreen().setSelected(c);
		app.getMainScreen().onCommand(new Command(91, null));
		Phone.type("besok rapat");
		assertTrue(bob.await("<body>besok rapat</body>").indexOf("type='normal'") > 0);
		// No type attribute: this goes to the inbox as one unread item and opens no chat tab.
		bob.send("<message to='" + ann + "'><body>baik</body></message>");
		Phone.waitFor(app, "bob's message in the inbox", new Phone.Check() {
			public boolean ok(AppController a) {
				return ContactRepository.countUnread(1) == 1;
			}
		});
		assertEquals(0, chats.getItems().size());
		bob.close();
	}
}
