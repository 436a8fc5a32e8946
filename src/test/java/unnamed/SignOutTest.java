/*
 * Checks that the Keluar command shows a dialog of type 16 and signs out at once, and that the
 * app's MIDlet stops being the current MIDlet after that dialog's time runs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nimbuzz.Nimbuzz;

public class SignOutTest {

	@Test
	public void exitSignsOutThenTheDisconnectingDialogEndsTheApp() throws Exception {
		AppController app = Phone.start();
		String user = "bye" + System.currentTimeMillis() % 100000;
		Phone.signIn(app, user, true);
		Phone.waitForHome(app);

		((MainScreen) app.getCurrentScreen()).onCommand(new Command(4, "Keluar", null, true, false));
		assertEquals(16, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));
		assertFalse(app.isLoggedIn());
		// Sleeping 9 s first leaves the waitFor only the last part of the 10 s to cover.
		Thread.sleep(9000); // the dialog's 10 s
		Phone.waitFor(app, "the app ended", new Phone.Check() {
			public boolean ok(AppController a) {
				return MIDletBridge.getCurrentMIDlet() != Nimbuzz.getInstance();
			}
		});
	}
}
