package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SignInTest {

	@Test
	public void aRegisteredNameSignsInAfterARefusalWithItsContactsAndKeepsItsPasswordSaved() throws Exception {
		String user = "reg" + System.currentTimeMillis() % 100000;
		Peer peer = new Peer(user);
		// One roster entry set up beforehand, so the signed-in list must show exactly one contact.
		peer.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='teman" + user + "@localhost'/></query></iq>");
		peer.await("id='r1'");
		peer.close();
		AppController app = Phone.start();
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE); // "Login dengan nama yang terdaftar"

		// a wrong password: refused, the form again, and nothing kept on the phone
		signIn(app, user, "salah");
		Phone.waitForDialog(app, 40);
		// A refused sign-in must leave no account stored.
		assertNull(SettingsStore.load());
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof LoginForm);

		signIn(app, user, "secret");
		Phone.waitFor(app, "signed in", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.isLoggedIn() && a.getCurrentScreen() instanceof MainScreen;
			}
		});
		// the main screen shows the contact list of this sign-in
		final ContactListView list = (ContactListView) app.getMainScreen().getFocusedItem();
		// The roster arrives after the main screen shows, so the count is polled.
		Phone.waitFor(app, "the contact listed", new Phone.Check() {
			public boolean ok(AppController a) {
				return ((ContactGroup) list.getItem(0)).getContactCount() == 1;
			}
		});
		// "Simpan password" stayed ticked: the next start signs in without asking
		assertEquals("secret", SettingsStore.load().password);
		assertFalse(SettingsStore.load().hidePassword);
		// the session counts its bytes for the data counter page
		assertTrue(app.getDataCounter().bytesSent > 0 && app.getDataCounter().bytesReceived > 0);
	}

	/**
	 * Fills the name, moves down to the password field, fills it and submits with the left soft
	 * key.
	 */
	private static void signIn(AppController app, String user, String password) throws Exception {
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText(user);
		Phone.press(app, 0, Canvas.DOWN);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText(password);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
	}
}
