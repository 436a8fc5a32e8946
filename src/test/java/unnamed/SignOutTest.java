package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;

public class SignOutTest {

	@Test
	public void exitSignsOutThenTheDisconnectingDialogEndsTheApp() throws Exception {
		AppController app = Phone.start();
		String user = "bye" + System.currentTimeMillis() % 100000;
		Peer friend = new Peer("f" + user);
		Phone.signIn(app, user, true);
		String jid = app.getConnection().jid;

		((MainScreen) app.getCurrentScreen()).onCommand(new Command(4, "Keluar", null, true, false));
		assertEquals(16, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));
		assertFalse(app.isLoggedIn());
		// the server no longer has the session: a ping to it bounces
		friend.send("<iq type='get' id='p1' to='" + jid + "'><ping xmlns='urn:xmpp:ping'/></iq>");
		String reply = friend.await("id='p1'");
		assertTrue(reply.substring(reply.lastIndexOf("<iq")).contains("type='error'"));
		Thread.sleep(9000); // the dialog's 10 s
		Phone.waitFor(app, "the app ended", new Phone.Check() {
			public boolean ok(AppController a) {
				return MIDletBridge.getCurrentMIDlet() != Nimbuzz.getInstance();
			}
		});
		friend.close();
	}
}
