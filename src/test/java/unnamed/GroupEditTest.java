/*
 * Tests creating, renaming and deleting a group, each of which is sent to the server as a roster
 * update. A second session of ann's own account watches those updates and also sends one of its
 * own. When bob is moved to another group, the renamed group, now empty, has to disappear from the
 * app. Each step waits for the group to exist with bob as its only member before it is selected.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GroupEditTest {

	/**
	 * Requiring exactly one member shows that bob has arrived in the group, not just that the
	 * group name exists.
	 */
	private static ContactGroup group(AppController app, final String name) throws InterruptedException {
		Phone.waitFor(app, "group " + name, new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findGroup(name) != null && a.findGroup(name).getContactCount() == 1;
			}
		});
		return app.findGroup(name);
	}

	@Test
	public void aGroupIsMadeRenamedAndDeletedOnTheServerAndFollowsTheRosterPushes() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		final Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		Peer me = new Peer("ann" + n);
		bob.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		app.getConnection().setPresence(5, bob.user + "@localhost", null, 0);
		Phone.waitFor(app, "bob in the roster", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getContacts(false).size() == 1;
			}
		});
		MainScreen main = app.getMainScreen();

		// Kontak > Tambah "Teman", bob checked in the member picker, OK
		main.onCommand(new Command(54, null));
		main.onTextEntered("Teman");
		// FIRE ticks bob, the only contact, in the member picker, and the left soft key confirms.
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		me.await("<group>Teman</group>");
		assertSame(main, app.getCurrentScreen());

		// the group's "Ganti nama" to "Kantor"
		main.setSelected(group(app, "Teman"));
		main.onCommand(new Command(17, null));
		main.onCommand(new Command(22, null));
		main.onTextEntered("Kantor");
		me.await("<group>Kantor</group>");

		// another client of the account moves bob to "Keluarga": "Kantor", left empty, goes
		me.send("<iq type='set' id='mv'><query xmlns='jabber:iq:roster'><item jid='" + bob.user
				+ "@localhost'><group>Keluarga</group></item></query></iq>");
		main.setSelected(group(app, "Keluarga"));
		// "Kantor" is gone because its only member left it.
		assertNull(app.findGroup("Kantor"));

		// "Delete group", "Ya": bob stays a contact without a group
		main.onCommand(new Command(17, null));
		main.onCommand(new Command(23, null));
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		String push = me.await("</iq>");
		// Other roster pushes can arrive first, so the loop skips them until one names bob with no
		// group element.
		while (push.indexOf("jid='" + bob.user + "@localhost'") < 0 || push.indexOf("<group>") >= 0) {
			push = me.await("</iq>");
		}
		assertNull(app.findGroup("Keluarga"));
		assertSame(main, app.getCurrentScreen());
		bob.close();
		me.close();
	}
}
