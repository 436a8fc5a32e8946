package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ConnectionTypeTest {

	@Test
	public void theConnectionTypeChosenIsStoredShownAgainAndUsedToConnect() throws Exception {
		AppController app = Phone.start();
		app.showHome();

		// the choice dialog: ticking "Always use this connection" chooses nothing yet
		app.performAction(8, null, null, null);
		for (int i = 0; i < 3; i++) {
			Phone.press(app, 0, Canvas.DOWN);
		}
		Phone.press(app, 0, Canvas.FIRE);
		assertEquals(0, app.getSettings().connectionChoice);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertSame(app.getMainScreen(), app.getCurrentScreen());

		// Pengaturan > pengaturan aplikasi > Connection > Connection type: HTTP (fired twice), OK
		app.getMainScreen().onCommand(new Command(43, null));
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertSame(app.getMainScreen(), app.getCurrentScreen());
		assertEquals(2, SettingsStore.loadSettings().connectionChoice);

		// the page shows the stored choice, and the next connect uses it
		app.getMainScreen().onCommand(new Command(43, null));
		Phone.press(app, 0, Canvas.DOWN);
		assertTrue(((CheckBoxItem) app.getCurrentScreen().getFocusedItem()).isChecked());
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		app.connect(app, false);
		assertEquals(2, app.getConnection().getConnectionType());
	}
}
