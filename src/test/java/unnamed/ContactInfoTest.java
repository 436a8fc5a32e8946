/*
 * Sets an alias through contact info and checks three things: it reaches the server roster, it
 * becomes the contact's name locally, and the screen returns home. A second session of ann's own
 * account watches for the roster push that carries the alias.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactInfoTest {

	@Test
	public void theAliasGivenInContactInfoIsShownAndKeptInTheRoster() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		// This second session of the same account receives roster pushes, which is where the alias
		// can be seen.
		Peer me = new Peer("ann" + n);
		bob.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		// Sending a subscribe-type presence to bob, after his "subscribed", makes him a mutual
		// contact, so he can appear online.
		app.getConnection().setPresence(5, bob.user + "@localhost", null, 0);
		final String id = bob.user + "@localhost";
		Phone.waitFor(app, "bob online", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findContact(id) != null && a.findContact(id).isOnline();
			}
		});

		// bob's menu, "Lainnya", "Contact info", alias "Bobby", OK
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(16, null));
		main.onCommand(new Command(18, null));
		AddContactForm form = (AddContactForm) app.getCurrentScreen();
		((TextFieldItem) form.getFocusedItem()).setText("Bobby");
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// The alias travels as the name attribute of the roster item.
		me.await("name='Bobby'");
		assertEquals("Bobby", app.findContact(id).name);
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		bob.close();
		me.close();
	}
}
