/*
 * Walks an empty phone book through adding one entry, the notice for a missing number, and
 * deleting the entry with "No" and then "Ya", checking storage through stored after each step;
 * PhoneBookBackupTest uses stored as well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PhoneBookTest {

	/**
	 * Lists the stored entries as "name number" joined by commas, with only each entry's first
	 * number; an empty book gives "", and one entry Budi with 08123456 gives "Budi 08123456".
	 */
	static String stored() {
		Vector entries = SettingsStore.getPhoneBook();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			Contact entry = (Contact) entries.elementAt(i);
			sb.append(i > 0 ? "," : "").append(entry.getName()).append(' ').append(entry.numbers[0]);
		}
		return sb.toString();
	}

	@Test
	public void theEmptyPhoneBookAddsAnEntryThatIsStoredAndDeletedAgain() throws Exception {
		AppController app = Phone.start();
		// The account is set but not signed in; no step below waits on the server.
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		app.showHome();

		// Pengaturan > pengaturan aplikasi > Buku telpon: empty, its menu still offers
		// "Tambah nomor telpon" (after "Restore phone book")
		app.getMainScreen().onCommand(new Command(97, null));
		PhoneBookScreen book = (PhoneBookScreen) app.getCurrentScreen();
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		((TextFieldItem) book.getFocusedItem()).setText("Budi");

		// no number: the notice's OK leaves the form open at the number field
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// The same form stays on show, so the number goes into its focused field next.
		assertSame(book, app.getCurrentScreen());
		((TextFieldItem) book.getFocusedItem()).setText("08123456");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertEquals("Budi 08123456", stored());

		// the list shows it; fire, "Hapus": "No" keeps it, "Ya" deletes it
		book = (PhoneBookScreen) app.getCurrentScreen();
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertSame(book, app.getCurrentScreen());
		assertEquals("Budi 08123456", stored());
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertEquals("", stored());
		// The app's address book is emptied as well, not only storage.
		assertEquals(0, app.getAddressBook().length);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		assertTrue(app.getCurrentScreen() instanceof PhoneBookScreen);
	}
}
