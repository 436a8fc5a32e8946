package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactListStoreTest {

	@Test
	public void theStoredContactListStandsWhenTheServerReportsNoChange() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("kept" + n);
		final String user = "keeper" + n;
		Phone.signIn(app, user, true);
		String id = Phone.addContact(app, user, bob);

		// Pengaturan kontak: "Store contact list on phone", OK: the list is synchronized and kept
		app.getMainScreen().onCommand(new Command(36, null));
		// Four DOWNs reach "Store contact list on phone", and FIRE ticks it.
		for (int i = 0; i < 4; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// Polled, because the setting turns on only after the list is synchronized, not at once.
		Phone.waitFor(app, "the list stored", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getSettings().storeContacts;
			}
		});
		assertEquals(id, SettingsStore.readContacts()[0].id);
		Phone.waitForHome(app);

		// a new session asks only for changes: none, and bob is still there from the phone
		app.startConnect();
		Phone.signIn(app, user, false);
		// Nothing marks the stored list as loaded, so the test gives a fixed pause.
		Thread.sleep(500);
		assertTrue(app.findContact(id) != null);

		// bob deleted: the list kept on the phone follows, and the next session does not bring him back
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(16, null));
		main.onCommand(new Command(19, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		bob.await("type='unsubscribe'");
		// A short pause for the phone's copy to be rewritten after the deletion.
		Thread.sleep(300);
		assertEquals(0, SettingsStore.readContacts().length);
		app.startConnect();
		Phone.signIn(app, user, false);
		Thread.sleep(500);
		// Null after the new session: the server's "no change" did not bring bob back from an
		// older copy.
		assertNull(app.findContact(id));
		bob.close();
	}
}
