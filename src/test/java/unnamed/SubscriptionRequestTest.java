package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SubscriptionRequestTest {

	@Test
	public void aRequestOpenedFromTheRequestsFolderIsAcceptedOnceAndTheFolderShowsAgain() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("bob" + n);
		Phone.signIn(app, "ann" + n, true);
		// asked twice (a client sending again): one request
		bob.send("<presence to='ann" + n + "@localhost' type='subscribe'/>");
		bob.send("<presence to='ann" + n + "@localhost' type='subscribe'/>");
		// The server answers the ping only after the two requests before it; the sleep gives the
		// app time to handle them.
		bob.send("<iq type='get' id='done'><ping xmlns='urn:xmpp:ping'/></iq>");
		bob.await("id='done'");
		Thread.sleep(300);
		assertEquals(1, AppSettings.getRequestCount());

		// the requests folder, fire on the request, "Terima"
		app.showInbox(5);
		Phone.press(app, 0, Canvas.FIRE);
		assertSame(AddContactForm.class, app.getCurrentScreen().getClass());
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		bob.await("type='subscribed'");
		// ann asks back; once bob agrees, both see each other
		bob.await("type='subscribe'");
		bob.send("<presence to='ann" + n + "@localhost' type='subscribed'/>");
		final String id = bob.user + "@localhost";
		Phone.waitFor(app, "bob in the roster", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.findContact(id) != null && a.findContact(id).subscription == 3;
			}
		});
		assertEquals(0, AppSettings.getRequestCount());
		assertSame(MessageListScreen.class, app.getCurrentScreen().getClass());
		// No alert may remain from the request once it is answered.
		assertNull(app.getActiveAlert());
		// Back from the folder: home, not the request answered
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertSame(app.getMainScreen(), app.getCurrentScreen());
		bob.close();
	}
}
