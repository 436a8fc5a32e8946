/*
 * Tests moving around the contact tree with the keys. With a local account and one contact in
 * "Teman", the first FIRE opens the group's menu and the second chooses opening the group, which
 * puts bob in the row below it. Moving down to bob and pressing FIRE selects him and opens a popup
 * menu titled with his name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactTreeTest {

	@Test
	public void aGroupOpensFromItsMenuAndFireOnAContactOpensThatContactsMenu() throws Exception {
		AppController app = Phone.start();
		app.setAccount(new Account("alice", "secret", "alice", "", false), false);
		app.showHome();
		Contact bob = new Contact("bob@localhost", null, null, "both", 0, null);
		bob.groups = new String[] {"Teman"};
		app.updateContact(bob);
		MainScreen main = (MainScreen) app.getCurrentScreen();
		ContactListView list = (ContactListView) main.getFocusedItem();

		// rows: "Teman", "Semua", the rooms node; the group's menu opens it ("Buka 'Teman'")
		Phone.press(app, 0, Canvas.UP);
		Phone.press(app, 0, Canvas.FIRE);
		Phone.press(app, 0, Canvas.FIRE);
		assertSame(bob, list.getItem(1));

		Phone.press(app, 0, Canvas.DOWN);
		Phone.press(app, 0, Canvas.FIRE);
		assertSame(bob, main.getSelected());
		// The popup is on top of the overlay stack, and its title is the contact's name.
		assertEquals("bob", ((PopupMenu) main.overlays.peek()).title);
	}
}
