/*
 * Signs in as ann, adds bob by id through the menu, then waits until bob's peer receives a
 * subscribe presence. It then checks that bob appears in ann's roster as pending and that ann is
 * back on the main screen.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AddContactTest {

	@Test
	public void aContactAddedByIdIsAskedAndJoinsTheRosterPending() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);

		// Menu, "Contacts", "tambah kontak baru", the own community, the id without the domain, OK
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		for (int i = 0; i < 3; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.FIRE);
		AddContactForm form = (AddContactForm) app.getCurrentScreen();
		((TextFieldItem) form.getFocusedItem()).setText(bob.user);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);

		// Blocks until bob's connection sees the subscription request.
		bob.await("type='subscribe'");
		final String id = bob.user + "@localhost";
		Phone.waitFor(app, "bob in the roster", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findContact(id) != null;
			}
		});
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		// Pending because bob never answers the subscription.
		assertTrue(app.findContact(id).isPending());
		bob.close();
	}
}
