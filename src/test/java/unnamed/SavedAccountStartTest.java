/*
 * Checks that a start with an account already saved in SettingsStore signs in straight to the main
 * screen, using the saved name as the display name and a JID under that user.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedAccountStartTest {

	@Test
	public void withASavedAccountTheStartSignsInWithoutTheForm() throws Exception {
		String user = "saved" + System.currentTimeMillis() % 100000;
		new Peer(user).close();
		AppController app = Phone.start();
		SettingsStore.save(new Account(user, "secret", user, null, false));

		// The account is saved only after Phone.start, so this second start is the one that must
		// find it.
		app.start();
		Phone.waitFor(app, "signed in", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.isLoggedIn() && a.getCurrentScreen() instanceof MainScreen;
			}
		});
		assertEquals(user, app.getProfile().displayName);
		assertTrue(app.getConnection().jid.startsWith(user + "@localhost/"));
	}
}
