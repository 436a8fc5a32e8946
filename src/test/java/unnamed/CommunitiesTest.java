/*
 * An end-to-end test of signing up with a gateway and adding a contact through it. A second
 * account first registers a foreign id with the gateway and approves its subscription. The app
 * then signs in, registers its own foreign id through the communities form and adds that second
 * account by its foreign id. It waits until the contact, seen through the gateway, is online in
 * the "Jabber" community.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CommunitiesTest {

	@Test
	public void anAccountRegisteredWithTheJabberGatewayAddsAndSeesAContactThere() throws Exception {
		// The clock modulo 100000 gives a five-digit suffix, for example 1712345678901 becomes
		// 78901, so each run uses new accounts.
		long n = System.currentTimeMillis() % 100000;
		// bob is on the other network as bob<n>@jabber.example, through the gateway
		Peer bob = new Peer("gwb" + n);
		bob.send("<iq type='set' id='g' to='xmpp.localhost'><query xmlns='jabber:iq:register'><username>bob" + n
				+ "@jabber.example</username><password>x</password></query></iq>");
		// Bob must approve the gateway's subscribe request before the gateway can show him online
		// to others.
		bob.await("type='subscribe'");
		bob.send("<presence type='subscribed' to='xmpp.localhost'/>");
		AppController app = Phone.start();
		Phone.signIn(app, "gwa" + n, true);

		// Pengaturan > Communities, Jabber: not registered yet, "Yes" registers id and password
		app.getMainScreen().onCommand(new Command(34, null));
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		final AddContactForm form = (AddContactForm) app.getCurrentScreen();
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.type("ann" + n + "@jabber.example");
		Phone.type("rahasia");
		// Checking that the screen is the same form instance means a screen still on its way
		// through some other page does not satisfy the wait.
		Phone.waitFor(app, "the id field", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() == form && form.getFocusedItem() instanceof TextFieldItem;
			}
		});

		// bob's id added: he is a Jabber contact, online
		((TextFieldItem) form.getFocusedItem()).setText("bob" + n + "@jabber.example");
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// The expected roster id turns the foreign address's "@" into "%" and appends the gateway
		// host.
		final String id = "bob" + n + "%jabber.example@xmpp.localhost";
		Phone.waitFor(app, "bob online", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findContact(id) != null && a.findContact(id).isOnline();
			}
		});
		assertEquals("Jabber", app.findContact(id).community);
		assertEquals("bob" + n + "@jabber.example", app.findContact(id).name);
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		bob.close();
	}
}
