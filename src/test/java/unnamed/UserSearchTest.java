/*
 * Registers eleven users whose vCard nicknames share a prefix, then searches for that prefix from
 * the main screen. The search form and each page of results are all ProfileScreens. results()
 * therefore waits for a ProfileScreen other than the one given, which tells a new page from the
 * screen before it. The test checks paging through the left soft key's label, the refusal of an
 * empty search, a narrower search and adding the found user as a pending contact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UserSearchTest {

	private static ProfileScreen results(AppController app, final ProfileScreen before) throws Exception {
		Phone.waitFor(app, "the results", new Phone.Check() {
			public boolean ok(AppController a) {
				return a.getCurrentScreen() instanceof ProfileScreen && a.getCurrentScreen() != before;
			}
		});
		return (ProfileScreen) app.getCurrentScreen();
	}

	@Test
	public void elevenUsersFoundComeInTwoPagesAndOneIsAdded() throws Exception {
		long n = System.currentTimeMillis() % 100000;
		Peer[] users = new Peer[11];
		for (int i = 0; i < users.length; i++) {
			// Suffixes run from xa to xk, so each name is unique and only the last user matches
			// the narrower "xk" search below.
			users[i] = new Peer("cari" + n + "x" + (char) ('a' + i));
			users[i].send("<iq type='set' id='vc'><vCard xmlns='vcard-temp'><NICKNAME>cari" + n + "x" + (char) ('a' + i)
					+ "</NICKNAME></vCard></iq>");
			users[i].await("id='vc'");
		}
		AppController app = Phone.start();
		Phone.signIn(app, "finder" + n, true);

		// Contacts > cari kontak: the name part, "Search"
		app.getMainScreen().onCommand(new Command(53, null));
		ProfileScreen form = (ProfileScreen) app.getCurrentScreen();
		((TextFieldItem) form.getFocusedItem()).setText("cari" + n);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		ProfileScreen first = results(app, form);
		// Eleven were found; a "Lanjut..." label on the first page means more remain.
		assertEquals("Lanjut...", first.leftLabel);

		// "Lanjut..." gives the one left, without a further page
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		ProfileScreen second = results(app, first);
		assertNull(second.leftLabel);

		// Kembali: the search form, which refuses an empty search and runs a new one; its Kembali
		// leaves the search
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		// Kembali turns this same ProfileScreen object back into the search form, as its left
		// label now shows.
		assertEquals("Search", second.leftLabel);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		Phone.waitForDialog(app, 40);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		((TextFieldItem) second.getFocusedItem()).setText("cari" + n + "xk");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		second = results(app, second);
		// The first Kembali returns from the results to the form and the second leaves the search,
		// which waitForHome confirms.
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		Phone.waitForHome(app);
		app.getMainScreen().onCommand(new Command(53, null));
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("cari" + n + "xk");
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		second = results(app, form);

		// fire on it, "Tambahakan ke kontak": the user is in the contacts, asked
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.FIRE);
		final String prefix = "cari" + n;
		Phone.waitFor(app, "the new contact", new Phone.Check() {
			public boolean ok(AppController a) {
				Contact[] all = a.getAllContacts();
				// Exactly one contact is expected: the single "xk" result added, with its request
				// still pending.
				return all.length == 1 && all[0].id.startsWith(prefix) && all[0].isPending();
			}
		});
		// The peers are closed only after the add, so their sessions stay open for every search.
		for (int i = 0; i < users.length; i++) {
			users[i].close();
		}
	}
}
