package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NotificationTest {

	/** An item the session received, stored and counted as it would be. */
	private static void receive(AppController app, int folder, String from, String text) {
		ContactRepository.addEvent(folder, new Recipient(0, from, null, null, false), text);
		// Stored first, then the status is updated with true, in the order a received item goes
		// through.
		app.updateStatus(true);
	}

	@Test
	public void theRightSoftKeyOpensTheNewestItemOrTheListOfNewKinds() throws Exception {
		AppController app = Phone.start();
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		app.showHome();

		// one new message: counted, its icon shown, the right soft key opens it and marks it read
		receive(app, 1, "bob@localhost", "Halo Alice");
		// 1 while one message is new; 3 once two kinds are new; -1 after the only new item was
		// read.
		assertEquals(1, AppSettings.notificationType);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof DialogScreen);
		assertEquals(0, ContactRepository.countUnread(1));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		MainScreen main = (MainScreen) app.getCurrentScreen();
		assertEquals(-1, AppSettings.notificationType);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertEquals("Pesan", ((PopupMenu) main.overlays.peek()).commands[0].label);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);

		// new items of two kinds: the list of kinds opens; its first entry opens the messages
		receive(app, 1, "bob@localhost", "Lagi");
		// Kind 4 with an empty text still counts as a new item, which makes two new kinds.
		receive(app, 4, "carol@localhost", "");
		assertEquals(3, AppSettings.notificationType);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		Phone.press(app, 0, Canvas.FIRE);
		assertTrue(app.getCurrentScreen() instanceof MessageListScreen);
	}
}
