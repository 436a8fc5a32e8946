package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MessageFolderTest {

	/** Fires on the folder's selected item and chooses the entry at index of its menu. */
	private static void choose(AppController app, int index) throws Exception {
		// Index counts down from the menu's first entry: 0 chat, 1 call, 2 text, 3 buzz, as the
		// steps below use it.
		Phone.press(app, 0, Canvas.FIRE);
		for (int i = 0; i < index; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
	}

	@Test
	public void anItemsMenuBuzzesTextsCallsAndChatsWithItsSenderWhoIsNoContactInATabThatTakesInputAndTheItemIsRead() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("fbob" + n);
		Phone.signIn(app, "fann" + n, true);
		// Folder 1 is emptied first, since the app is shared with earlier tests and the unread
		// counts must start from the two sent here.
		SettingsStore.clearMessages(1);
		bob.send("<message to='fann" + n + "@localhost' type='normal'><body>Satu</body></message>");
		bob.send("<message to='fann" + n + "@localhost' type='normal'><body>Dua</body></message>");
		Phone.waitFor(app, "two messages", new Phone.Check() {
			public boolean ok(AppController a) {
				return ContactRepository.countUnread(1) == 2;
			}
		});
		// Read after both messages arrived, so the buzz must lower it by exactly one.
		int counted = AppSettings.newItemCounts[0];
		app.showInbox(1);

		// "Buzz": an attention message to bob; the item fired on is read
		choose(app, 3);
		assertTrue(bob.await("</message>").indexOf("<attention xmlns='urn:xmpp:attention:0'/>") > 0);
		assertEquals(1, ContactRepository.countUnread(1));
		assertEquals(counted - 1, AppSettings.newItemCounts[0]);
		app.dismiss();

		// "kirim teks pesan": a text message of its own
		choose(app, 2);
		Phone.type("Sampai besok");
		String text = bob.await("</message>");
		assertTrue(text, text.indexOf("type='normal'") > 0 && text.indexOf("<body>Sampai besok</body>") > 0);
		app.dismiss();

		// "Panggil": the call's warning
		choose(app, 1);
		assertEquals(36, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);

		// "Mulai chat" from both items: one chat tab for bob
		choose(app, 0);
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		app.goBack();
		// DOWN moves to the second item, so both items' senders are chatted with; still only one
		// tab for bob may exist.
		Phone.press(app, 0, Canvas.DOWN);
		choose(app, 0);
		assertEquals(0, ContactRepository.countUnread(1));
		Vector chats = app.getChatSession().getChats();
		int tabs = 0;
		for (int i = 0; i < chats.size(); i++) {
			// Only tabs for bob are counted; tabs left in the shared session by earlier tests are
			// ignored.
			tabs += chats.elementAt(i) instanceof Contact && ((Contact) chats.elementAt(i)).matches(bob.user + "@localhost") ? 1 : 0;
		}
		assertEquals(1, tabs);

		// the tab takes input: the right soft key "Chat", and the line reaches bob as a chat
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// The right soft key opens text entry, and bob sees a composing state before any line.
		bob.await("<composing");
		Phone.type("Halo bob");
		assertTrue(bob.await("<body>Halo bob</body>").indexOf("type='chat'") > 0);
		bob.close();
	}

	@Test
	public void deletedUnreadItemsAreNewNoMoreSoTheRightSoftKeyOpensTheOneLeft() throws Exception {
		AppController app = Phone.start();
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		SettingsStore.clearMessages(1);
		// Every kind's counter is zeroed by adding its negative, so counts left by earlier tests
		// don't shift the numbers below.
		for (int kind = 0; kind < AppSettings.newItemCounts.length; kind++) {
			AppSettings.countNewItems(kind, -AppSettings.newItemCounts[kind]);
		}
		for (int i = 0; i < 3; i++) {
			ContactRepository.addEvent(1, new Recipient(0, "bob@localhost", null, null, false), "Pesan " + i);
		}

		// "Hapus" on an unread item
		app.showInbox(1);
		MessageListScreen folder = (MessageListScreen) app.getCurrentScreen();
		folder.onCommand(new Command(1, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// One unread item of three deleted: 3 becomes 2.
		assertEquals(2, AppSettings.newItemCounts[0]);

		// "hapus semua": none of the folder is new
		folder.onCommand(new Command(2, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertEquals(0, AppSettings.newItemCounts[0]);

		// two come, one is deleted: the right soft key opens the one left, not the folder
		ContactRepository.addEvent(1, new Recipient(0, "bob@localhost", null, null, false), "Lagi");
		ContactRepository.addEvent(1, new Recipient(0, "bob@localhost", null, null, false), "Terakhir");
		app.showInbox(1);
		((MessageListScreen) app.getCurrentScreen()).onCommand(new Command(1, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		app.showHome();
		// Called as on an arrival, so the home screen reflects the one unread item left.
		app.updateStatus(true);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// Dialog 3 means the single item opened instead of the folder; opening it leaves nothing
		// unread.
		assertEquals(3, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));
		assertEquals(0, ContactRepository.countUnread(1));
	}
}
