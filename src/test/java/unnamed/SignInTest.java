package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SignInTest {

	@Test
	public void aRegisteredNameSignsInAndKeepsItsPasswordSaved() throws Exception {
		String user = "reg" + System.currentTimeMillis() % 100000;
		new Peer(user).close();
		AppController app = Phone.start();
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE); // "Login dengan nama yang terdaftar"
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText(user);
		Phone.press(app, 0, Canvas.DOWN);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("secret");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);

		Phone.waitFor(app, "signed in", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.isLoggedIn() && a.getCurrentScreen() instanceof MainScreen;
			}
		});
		// "Simpan password" stayed ticked: the next start signs in without asking
		assertEquals("secret", SettingsStore.load().password);
		assertFalse(SettingsStore.load().hidePassword);
	}
}
