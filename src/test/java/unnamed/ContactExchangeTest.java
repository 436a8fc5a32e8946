/*
 * Tests sending contacts to a contact and receiving them, both as roster-exchange messages. Ann's
 * app sends carol, with her group, to bob through bob's menu, and the test reads the stanza at
 * bob's end. Bob then sends two items: carol, whom ann already has, and dave, whom she does not.
 * Only dave is offered, and he is added under his group "Kerja".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactExchangeTest {

	@Test
	public void contactsAreSentToAContactAndReceivedOnesAreAddedWithTheirGroup() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		Contact toBob = new Contact(bob.user + "@localhost", null, null, "both", 0, null);
		Contact carol = new Contact("carol" + n + "@localhost", null, null, "both", 0, null);
		// The group set here is expected to travel in the sent item as a group element.
		carol.groups = new String[] {"Teman"};
		app.updateContact(toBob);
		app.updateContact(carol);

		// bob's menu, "Kirim kontak": carol (bob himself is not offered), OK
		app.getMainScreen().setSelected(toBob);
		// The first command opens bob's menu and the second chooses sending contacts; bob is
		// selected first, so he is the recipient.
		app.getMainScreen().onCommand(new Command(16, null));
		app.getMainScreen().onCommand(new Command(20, null));
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		String sent = bob.await("</message>");
		// A position of 0 is never valid because the stanza starts with "<message", so "> 0" is
		// enough to show that each piece is present.
		assertTrue(sent, sent.indexOf("carol" + n + "@localhost") > 0 && sent.indexOf("<group>Teman</group>") > 0);
		// the notice "has/have been sent" closes by itself and leaves for the main screen
		Phone.waitForHome(app);

		// bob sends carol (known already, so left out) and dave; checking the first row adds dave
		bob.send("<message to='ann" + n + "@localhost'><x xmlns='http://jabber.org/protocol/rosterx'>"
				+ "<item action='add' jid='carol" + n + "@localhost'/><item action='add' jid='dave" + n
				+ "@localhost' name='Dave'><group>Kerja</group></item></x></message>");
		Phone.waitFor(app, "the received contacts", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof AddContactForm;
			}
		});
		// FIRE ticks the first row, which is dave because carol is not offered; the right soft key
		// confirms.
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		final String dave = "dave" + n + "@localhost";
		Phone.waitFor(app, "dave in the roster", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findGroup("Kerja") != null && a.findContact(dave) != null;
			}
		});
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		// Dave is the only member of the new group, so he is at index 0.
		assertEquals(dave, ((Contact) app.findGroup("Kerja").getContacts().elementAt(0)).id);
		bob.close();
	}
}
