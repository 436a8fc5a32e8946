/*
 * Adds a phone book entry through the screen's menu, backs the book up to the server, deletes the
 * entry from storage and restores it, checking the stored entries with PhoneBookTest.stored after
 * each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PhoneBookBackupTest {

	@Test
	public void thePhoneBookBackedUpComesBackAfterItsEntryWasDeleted() throws Exception {
		AppController app = Phone.start();
		// A new account each run, so the restore can only bring back what this test backed up.
		Phone.signIn(app, "book" + System.currentTimeMillis() % 100000, true);

		// Buku telpon: "Tambah nomor telpon" Budi 08123456
		app.getMainScreen().onCommand(new Command(97, null));
		PhoneBookScreen book = (PhoneBookScreen) app.getCurrentScreen();
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		((TextFieldItem) book.getFocusedItem()).setText("Budi");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		((TextFieldItem) book.getFocusedItem()).setText("08123456");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// The shown screen is read again after saving, so the commands below go to the phone book
		// now on show.
		book = (PhoneBookScreen) app.getCurrentScreen();

		// "Backup phone book", start: the server keeps it
		book.onCommand(new Command(7, null));
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitForDialog(app, 3);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);

		// the entry deleted on the phone, "Restore phone book" brings it back
		SettingsStore.delete(((Contact) SettingsStore.getPhoneBook().elementAt(0)).id);
		assertEquals("", PhoneBookTest.stored());
		Phone.waitFor(app, "the phone book shown again", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof PhoneBookScreen;
			}
		});
		book = (PhoneBookScreen) app.getCurrentScreen();
		book.onCommand(new Command(8, null));
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitForDialog(app, 3);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertEquals("Budi 08123456", PhoneBookTest.stored());
	}
}
