package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		Phone.waitFor(app, "the answer", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof DialogScreen
						&& DialogScreen.getDialogType((DialogScreen) a.getCurrentScreen()) == 40;
			}
		});
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
		assertTrue(app.getCurrentScreen().getFocusedItem() instanceof CheckBoxItem);
		assertEquals(null, app.getAccount());
	}
}
