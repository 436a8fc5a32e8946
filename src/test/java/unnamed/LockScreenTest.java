/*
 * Tests signing in with a stored account that has no saved password: the app opens on the sign-in
 * form. A wrong password brings up a dialog, which is dismissed. The right password then signs in
 * and shows the main screen with the account's profile name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockScreenTest {

	@Test
	public void anAccountWithoutSavedPasswordAsksForItAndAWrongOneIsRefused() throws Exception {
		String user = "lock" + System.currentTimeMillis() % 100000;
		new Peer(user).close();
		AppController app = Phone.start();
		SettingsStore.save(new Account(user, "secret", user, null, true));
		// Starting again after saving the account makes the app read the stored account.
		app.start();
		assertTrue(app.getCurrentScreen() instanceof LoginForm);

		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("wrong");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertEquals(3, DialogScreen.getDialogType((DialogScreen) app.getCurrentScreen()));
		// The right soft key closes the error dialog and returns to the sign-in form, where the
		// password is typed again.
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("secret");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);

		Phone.waitFor(app, "signed in", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.isLoggedIn() && a.getCurrentScreen() instanceof MainScreen;
			}
		});
		// The display name is expected to be the user name the account was created with.
		assertEquals(user, app.getProfile().displayName);
	}
}
