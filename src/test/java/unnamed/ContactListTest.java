/*
 * Tests the sort order in the "Semua" group and search by number key. Two peers subscribe to ann.
 * Closing one of them takes her offline, so the counts pass through two online and then one. The
 * test then opens the group and checks the online contact first, and finally uses multi-tap on "2"
 * to jump between the names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactListTest {

	@Test
	public void onlineContactsComeFirstAndTheNumberKeysFindAContactByName() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer amy = new Peer("amy" + n);
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		amy.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		bob.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		app.getConnection().setPresence(5, amy.user + "@localhost", null, 0);
		app.getConnection().setPresence(5, bob.user + "@localhost", null, 0);
		final ContactGroup all = app.findGroup("Semua");
		// The polling reads the live group object taken above, so it sees presence updates as they
		// arrive.
		Phone.waitFor(app, "both online", new Phone.Check() {
			public boolean ok(AppController a) {
				return all.getOnlineCount() == 2;
			}
		});
		amy.close();
		Phone.waitFor(app, "amy offline", new Phone.Check() {
			public boolean ok(AppController a) {
				return all.getOnlineCount() == 1;
			}
		});

		// right opens "Semua": bob (online) above amy (offline)
		MainScreen main = (MainScreen) app.getCurrentScreen();
		ContactListView list = (ContactListView) main.getFocusedItem();
		// After RIGHT expands "Semua", row 0 is the group and the contacts follow it.
		Phone.press(app, 0, Canvas.RIGHT);
		assertSame(all, list.getItem(0));
		assertEquals(bob.user, ((Contact) list.getItem(1)).name);
		assertEquals(amy.user, ((Contact) list.getItem(2)).name);

		// "2" types "a": amy; "2" again at once makes it "b": bob
		Phone.press(app, Canvas.KEY_NUM2, Canvas.UP);
		assertEquals(amy.user, ((Contact) main.getSelected()).name);
		// Pressed again at once, the key cycles from "a" to "b", and the selection moves to bob.
		Phone.press(app, Canvas.KEY_NUM2, Canvas.UP);
		assertEquals(bob.user, ((Contact) main.getSelected()).name);
		bob.close();
	}
}
