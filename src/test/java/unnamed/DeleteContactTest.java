/*
 * Tests deleting a contact through his menu. The answer "Ya" removes bob from the local roster
 * right away. The question closes without leaving an alert, and the server tells bob his
 * subscription was cancelled.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DeleteContactTest {

	@Test
	public void aDeletedContactLeavesTheListAndTheRosterAndTheQuestionCloses() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		bob.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		app.getConnection().setPresence(5, bob.user + "@localhost", null, 0);
		final String id = bob.user + "@localhost";
		Phone.waitFor(app, "bob in the roster", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findContact(id) != null;
			}
		});

		// bob's menu, "Lainnya", "Delete contact", "Ya"
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(16, null));
		main.onCommand(new Command(19, null));
		// The right soft key is the "Ya" answer to the delete question.
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertNull(app.getActiveAlert());
		assertSame(main, app.getCurrentScreen());
		assertNull(app.findContact(id));
		// Waiting for the unsubscribe at bob's end shows that the deletion also reached the
		// server, not just the local list.
		bob.await("type='unsubscribe'");
		bob.close();
	}
}
