/*
 * Checks that a contact's vCard, set by a raw XMPP peer, fills the profile screen once it arrives,
 * and that the birthday and gender entered on the user's own profile reach the server, read back
 * through the peer's vCard query.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProfileTest {

	/** The profile the screen shows. */
	private static ProfileData shown(BaseScreen screen) throws Exception {
		// ProfileScreen keeps the profile it shows in a private field "data", read here by
		// reflection.
		Field data = ProfileScreen.class.getDeclaredField("data");
		data.setAccessible(true);
		return (ProfileData) data.get(screen);
	}

	@Test
	public void aContactsProfileIsShownAndTheOwnProfileIsPublished() throws Exception {
		AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("prof" + n);
		bob.send("<iq type='set' id='vc'><vCard xmlns='vcard-temp'><BDAY>1990-05-17</BDAY><GENDER>F</GENDER><ADR><CTRY>Indonesia</CTRY>"
				+ "<REGION>Jawa Barat</REGION><LOCALITY>Bandung</LOCALITY></ADR></vCard></iq>");
		bob.await("id='vc'");
		Phone.signIn(app, "me" + n, true);
		String id = Phone.addContact(app, "me" + n, bob);

		// bob's menu, "Profil": his vCard fills the screen
		MainScreen main = app.getMainScreen();
		main.setSelected(app.findContact(id));
		main.onCommand(new Command(15, null));
		final BaseScreen profile = app.getCurrentScreen();
		// The vCard arrives after the screen opens, so the test polls until the city is filled.
		Phone.waitFor(app, "bob's profile", new Phone.Check() {
			public boolean ok(AppController a) {
				try {
					return "Bandung".equals(shown(profile).city);
				} catch (Exception e) {
					// A failed reflective read counts as not yet shown, leaving the retrying to
					// waitFor.
					return false;
				}
			}
		});
		ProfileData p = shown(profile);
		// BDAY 1990-05-17 is split into day "17", month "05" and year "1990", the leading zero
		// kept.
		assertEquals("17.05.1990 F Indonesia Jawa Barat", p.day + "." + p.month + "." + p.year + " " + p.gender + " " + p.country + " " + p.region);
		app.goBack();

		// Profilku: the birthday and gender are entered and saved; the server keeps them
		main.onCommand(new Command(48, null));
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("3");
		Phone.press(app, 0, Canvas.DOWN);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("12");
		Phone.press(app, 0, Canvas.DOWN);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("1985");
		// Male checked, then Female: the last one checked is the gender
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		bob.send("<iq type='get' id='mine' to='me" + n + "@localhost'><vCard xmlns='vcard-temp'/></iq>");
		// Day "3", month "12" and year "1985" come back as 1985-12-3, the day sent unpadded.
		bob.await("<BDAY>1985-12-3</BDAY><GENDER>F</GENDER>");
		bob.close();
	}
}
