/*
 * Checks the first screen after start: a LoginForm focused on a checkbox, where DOWN moves the
 * focus and FIRE on the second option opens the name and password form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheSignInChooserAndItsOptionOpensTheForm() throws Exception {
		AppController app = Phone.start();
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
		Item first = app.getCurrentScreen().getFocusedItem();
		assertTrue(first instanceof CheckBoxItem);

		Phone.press(app, 0, Canvas.DOWN);
		Item second = app.getCurrentScreen().getFocusedItem();
		assertTrue(second != first);

		// "Login dengan nama yang terdaftar" opens the name and password form.
		Phone.press(app, 0, Canvas.FIRE);
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
		assertTrue(app.getCurrentScreen().getFocusedItem() instanceof TextFieldItem);
		// Opening the form sets no account yet; only submitting it would.
		assertEquals(null, app.getAccount());
	}
}
