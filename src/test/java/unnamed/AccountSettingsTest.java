/*
 * Signs in a fresh account, then sets the phone number, Buzz and email through their screens. Each
 * time it overwrites the local copy in `getPhoneSettings` before reopening the screen. The value
 * shown can then only have come back from the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountSettingsTest {

	/**
	 * Opens a setting by its menu command and waits until an `AccountScreen` is current, since the
	 * screen arrives asynchronously.
	 */
	private static AccountScreen open(AppController app, MainScreen main, int command) throws Exception {
		main.onCommand(new Command(command, null));
		Phone.waitFor(app, "the setting", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof AccountScreen;
			}
		});
		return (AccountScreen) app.getCurrentScreen();
	}

	@Test
	public void phoneNumberBuzzAndEmailAreKeptOnTheServerAndReadBack() throws Exception {
		AppController app = Phone.start();
		// A user name taken from the clock modulo 100000 makes a new account likely on each run.
		Phone.signIn(app, "acc" + System.currentTimeMillis() % 100000, true);
		MainScreen main = app.getMainScreen();

		// Nomor telpon: none yet, "Ya" to the question opens the number form
		main.onCommand(new Command(46, null));
		Phone.waitForDialog(app, 43);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("+628111222");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// The local number is cleared, so the reopened form can show it only if it was read back.
		app.getPhoneSettings().number = null;
		assertEquals("+628111222", ((TextFieldItem) open(app, main, 46).getFocusedItem()).getText());
		app.goBack();

		// Buzz: received by a new account; turned off, it reads back off
		app.getPhoneSettings().receiveBuzz = false;
		CheckBoxItem buzz = (CheckBoxItem) open(app, main, 47).getFocusedItem();
		assertTrue(buzz.isChecked());
		buzz.setChecked(false);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// Set locally to the opposite of what was saved, so an unticked box proves the server's
		// value.
		app.getPhoneSettings().receiveBuzz = true;
		assertFalse(((CheckBoxItem) open(app, main, 47).getFocusedItem()).isChecked());
		app.goBack();

		// Email: a bad address is refused, a good one kept
		TextFieldItem email = (TextFieldItem) open(app, main, 96).getFocusedItem();
		email.setText("salah");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		email.setText("ann@example.org");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		app.getPhoneSettings().email = null;
		assertEquals("ann@example.org", ((TextFieldItem) open(app, main, 96).getFocusedItem()).getText());
	}
}
