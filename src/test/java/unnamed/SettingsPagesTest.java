/*
 * Drives settings pages opened by command numbers from the main screen with key presses, then
 * checks what the screens show and what SettingsStore holds afterwards. The checks on screen are
 * hidden offline contacts and a larger font. change() is the shared step: it opens a page, presses
 * the given game actions in order, then presses the left soft key on it. The final block reads
 * every value back from the store rather than from the app, so each assertion proves a page saved
 * its change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class SettingsPagesTest {

	/** Opens a page from the main screen's "pengaturan aplikasi" menu and presses keys on it. */
	private static void change(AppController app, int command, int[] gameActions) throws Exception {
		app.getMainScreen().onCommand(new Command(command, null));
		// The page has to be current as soon as onCommand returns; there is no wait here, so a
		// page opened later would fail this check.
		assertTrue(app.getCurrentScreen() instanceof SettingsScreen);
		for (int i = 0; i < gameActions.length; i++) {
			Phone.press(app, 0, gameActions[i]);
		}
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
	}

	@Test
	public void pagesStoreWhatIsChangedAndTheNewFontSizeShows() throws Exception {
		AppController app = Phone.start();
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		app.showHome();
		app.updateContact(new Contact("luring@localhost", null, null, "both", 0, null));

		// contact list: offline contacts hidden, and the rooms node too
		change(app, 36, new int[] {Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE});
		// Item 0 is the contact group, holding the single offline contact added above, so none
		// shows; item 1, the rooms node, gives null once it is hidden.
		ContactListView list = (ContactListView) app.getMainScreen().getFocusedItem();
		assertEquals(0, ((ContactGroup) list.getItem(0)).getVisibleContacts().size());
		assertNull(list.getItem(1));
		change(app, 49, new int[] {Canvas.RIGHT});
		change(app, 37, new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.FIRE});
		// a camera entry without a size is not offered
		System.setProperty("video.snapshot.encodings", "encoding=bmp encoding=png&width=160&height=120");
		// The property is set before page 95 opens, so the page builds its choices from it; with
		// the bmp entry left out, the keys land on the png entry that the stored cameraResolution
		// below checks.
		change(app, 95, new int[] {Canvas.DOWN, Canvas.FIRE});
		assertSame(app.getMainScreen(), app.getCurrentScreen());
		// The stored fontSize of 3 shows on the main screen as Font.SIZE_LARGE.
		assertEquals(Font.SIZE_LARGE, app.getMainScreen().font.getSize());

		// the data counter's Reset asks first; "Ya" clears the counts
		app.getDataCounter().bytesSent = 5000;
		// No game actions are pressed, so change() only opens page 44 and presses its left soft
		// key, which raises the question answered on the next line.
		change(app, 44, new int[0]);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// After the answer the app stays on a SettingsScreen rather than going back to the main
		// screen.
		assertTrue(app.getCurrentScreen() instanceof SettingsScreen);

		Settings stored = SettingsStore.loadSettings();
		assertTrue(stored.hideInactive);
		assertEquals(90, stored.callVolume);
		assertEquals(3, stored.fontSize);
		assertEquals("encoding=png&width=160&height=120", stored.cameraResolution);
		assertEquals(0, stored.dataCounter.bytesSent);
	}
}
