/*
 * Tests the invitation by text message. The number and name fields are filled, the language link
 * loads a list into the same form, the second language is picked, and the form is sent. The test
 * then polls the server's SMS log until the invitation line appears.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InviteTest {

	@Test
	public void anInvitationIsTextedInTheLanguagePickedFromTheServicesList() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Phone.signIn(app, "inv" + n, true);
		// The invitation test turns this flag on directly on the account instead of through a
		// screen.
		app.getAccount().directInvite = true;

		// Ajak teman: number, name, the language link gives the list, the second is picked
		app.getMainScreen().onCommand(new Command(9, null));
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("+6285" + n);
		Phone.press(app, 0, Canvas.DOWN);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("Ani");
		Phone.press(app, 0, Canvas.DOWN);
		final BaseScreen form = app.getCurrentScreen();
		Phone.press(app, 0, Canvas.FIRE);
		Phone.waitFor(app, "the languages", new Phone.Check() {
			public boolean ok(AppController a) {
				// The same form instance switches to another mode to show the languages, so the
				// check is on identity and mode, not on a new screen.
				return a.getCurrentScreen() == form && ((AddContactForm) form).getMode() == 13;
			}
		});
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);

		// The SERVER_DATA environment variable overrides the default server data folder.
		final File sms = new File(System.getenv("SERVER_DATA") != null ? System.getenv("SERVER_DATA") : "/tmp/talkbridge-server", "sms.log");
		// Each log line is the number, a tab, then the text, which starts with the sender's name.
		final String line = "+6285" + n + "\tAni mengajak kamu chatting";
		Phone.waitFor(app, "the invitation texted", new Phone.Check() {
			public boolean ok(AppController a) {
				try {
					// A read failure, for example when the log does not exist yet, counts as not
					// yet texted, and polling continues.
					return new String(Files.readAllBytes(sms.toPath()), "UTF-8").indexOf(line) != -1;
				} catch (Exception e) {
					return false;
				}
			}
		});
		// the wait ends with the notice that the request was done
		Phone.waitForDialog(app, 2);
	}
}
