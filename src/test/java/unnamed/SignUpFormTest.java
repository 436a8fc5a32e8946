/*
 * Walks the sign-up form from the start screen. A repeated password that differs from the first
 * only in case brings up dialog type 3. Once the repeat field is corrected, the new name signs up,
 * signs in to the main screen and is stored as the account's username.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SignUpFormTest {

	private static void type(AppController app, String text) {
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText(text);
	}

	@Test
	public void theSignUpFormRegistersTheNameAfterTheRepeatedPasswordIsMended() throws Exception {
		AppController app = Phone.start();
		String user = "new" + System.currentTimeMillis() % 100000;
		Phone.press(app, 0, Canvas.FIRE); // "Daftar baru"
		type(app, user);
		Phone.press(app, 0, Canvas.DOWN);
		type(app, "secret");
		Phone.press(app, 0, Canvas.DOWN);
		// "secreT" differs from "secret" only in case, and that alone is enough to bring up dialog
		// 3.
		type(app, "secreT");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertEquals(3, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));

		// OK closes the alert; the password field has the focus, the repeat is below it
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
		Phone.press(app, 0, Canvas.DOWN);
		type(app, "secret");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitFor(app, "signed up and in", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.isLoggedIn() && a.getCurrentScreen() instanceof MainScreen;
			}
		});
		// The username is read back from SettingsStore, so a successful sign-up also stores the
		// account.
		assertEquals(user, SettingsStore.load().username);
	}
}
