/*
 * Drives "Lupa password" from the account chooser: a phone number is typed and sent, and the tests
 * check either the error for a number no account has or the text message the server logs for a
 * number stored on an account. Both tests end back on LoginForm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PasswordRecoveryTest {

	@Test
	public void theRecoveryRequestIsSentAndItsAnswerReturnsToTheChooser() throws Exception {
		AppController app = Phone.start();
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE); // "Lupa password"
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("+6281" + System.currentTimeMillis() % 100000);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);

		// no account has the number (or no service answers it): an error, over the chooser
		Phone.waitForDialog(app, 40);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
		assertTrue(app.getCurrentScreen().getFocusedItem() instanceof CheckBoxItem);
		assertEquals(null, app.getAccount());
	}

	@Test
	public void theServiceTextsTheNameAndPasswordOfTheAccountWithTheNumber() throws Exception {
		// The suffix from the clock keeps this user and number apart from those of earlier runs.
		long n = System.currentTimeMillis() % 100000;
		Peer owner = new Peer("rec" + n);
		// The owner stores the number in private XML storage; awaiting the reply to id 'ph' makes
		// sure it is kept before the app asks for it.
		owner.send("<iq type='set' id='ph'><query xmlns='jabber:iq:private'><phone xmlns='talkbridge:phone'><number>+6282" + n
				+ "</number></phone></query></iq>");
		owner.await("id='ph'");
		AppController app = Phone.start();
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("+6282" + n);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);

		final File sms = new File(System.getenv("SERVER_DATA") != null ? System.getenv("SERVER_DATA") : "/tmp/talkbridge-server", "sms.log");
		// The expected log line is the number, a tab, then the account's name and "secret", the
		// password each Peer registers with.
		final String line = "+6282" + n + "\tTalkbridge: nama rec" + n + ", password secret";
		Phone.waitFor(app, "the text message", new Phone.Check() {
			public boolean ok(AppController a) {
				try {
					return sms.exists() && new String(Files.readAllBytes(sms.toPath()), "UTF-8").indexOf(line) != -1;
				} catch (Exception e) {
					// A log that is missing or cannot be read yet just counts as not there;
					// Phone.waitFor keeps retrying for about 5 s.
					return false;
				}
			}
		});
		// the notice that the text is coming closes by itself over the chooser
		Phone.waitFor(app, "the chooser", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof LoginForm;
			}
		});
		owner.close();
	}
}
