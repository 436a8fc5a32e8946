package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoomListTest {

	@Test
	public void aSearchPagesThroughTheRoomsWithTheNameAndCanHideThePrivateOnes() throws Exception {
		final AppController app = Phone.start();
		long n = System.currentTimeMillis() % 100000;
		Peer bob = new Peer("lbob" + n);
		// bob opens 11 listed rooms and one with a password
		for (int i = 10; i <= 21; i++) {
			String room = "rl" + n + (i == 21 ? "lock" : "x" + i) + "@conference.localhost";
			bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>"
					+ "<iq type='set' id='c" + i + "' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
					+ "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
					+ "<field var='muc#roomconfig_publicroom'><value>1</value></field><field var='muc#roomconfig_roomsecret'><value>"
					+ (i == 21 ? "pw" : "") + "</value></field></x></query></iq>");
			// Each configuration is awaited before the next room is opened, so all twelve exist
			// before ann searches.
			bob.await("id='c" + i + "'");
		}
		Phone.signIn(app, "lann" + n, true);

		// "Cari rum chat" for part of the name, in capitals: the first 10 of 12, sorted, then the rest
		app.getMainScreen().onCommand(new Command(29, null));
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("RL" + n);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// Sorted by name, lock comes before x10, so the first page of 10 runs from lock to x18 and
		// the second holds x19 and x20.
		assertEquals("rl" + n + "lock (1/-)", page(app, 10)[0]);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertEquals("rl" + n + "x19 (1/-)", page(app, 2)[0]);

		// back to the search, "Jangan tampilkan rum pribadi": 11 rooms, the locked one left out
		Phone.press(app, BaseScreen.KEY_SOFT_RIGHT, 0);
		((TextFieldItem) app.getCurrentScreen().getFocusedItem()).setText("rl" + n);
		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		// Without the locked room, x10 to x19 fill the first page and x20 alone is on the second.
		assertEquals("rl" + n + "x10 (1/-)", page(app, 10)[0]);
		Phone.press(app, BaseScreen.KEY_SOFT_LEFT, 0);
		assertEquals("rl" + n + "x20 (1/-)", page(app, 1)[0]);
		bob.close();
	}

	/** Waits for the results list with that many rooms and gives its rows. */
	private static String[] page(AppController app, final int rooms) throws InterruptedException {
		Phone.waitFor(app, rooms + " rooms listed", new Phone.Check() {
			public boolean ok(AppController a) {
				Item list = a.getCurrentScreen().getFocusedItem();
				return list instanceof ChatRoomList && ((ChatRoomList) list).getItems().length == rooms;
			}
		});
		return ((ChatRoomList) app.getCurrentScreen().getFocusedItem()).getItems();
	}
}
