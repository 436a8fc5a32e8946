/*
 * Unit tests of a group's ordering and filtering, using contacts built locally with no server
 * exchange. The class setup sets up an account once before the tests, and each test builds its own
 * group. The names helper joins the visible names with commas, so each assertion compares the
 * whole order at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactGroupTest {

	@BeforeClass
	public static void signIn() throws Exception {
		Phone.start().setAccount(new Account("tester", "secret", "tester", "", false), false);
	}

	private static Contact contact(String id, String network, boolean online) {
		Contact c = new Contact(id, null, network, "both", 0, null);
		c.onlineState = online ? 2 : 5;
		return c;
	}

	private static String names(Vector contacts) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < contacts.size(); i++) {
			// No name is passed to Contact, and the assertions expect the part of the id before
			// "@", for example "Bert" from "Bert@localhost".
			sb.append(i > 0 ? "," : "").append(((Contact) contacts.elementAt(i)).name);
		}
		return sb.toString();
	}

	@Test
	public void onlineContactsComeFirstThenByNameIgnoringCase() {
		ContactGroup group = new ContactGroup("Teman");
		group.addContact(contact("dora@localhost", null, false));
		group.addContact(contact("Bert@localhost", null, true));
		group.addContact(contact("cy@localhost", null, false));
		group.addContact(contact("al@localhost", null, true));
		// The online contacts al and Bert come before the offline cy and dora. Ignoring case, "al"
		// sorts before "Bert" even though "B" is a capital letter.
		assertEquals("al,Bert,cy,dora", names(group.getVisibleContacts()));
		assertEquals(2, group.getOnlineCount());
	}

	@Test
	public void filtersHideOfflineAndGroupByNetwork() {
		ContactGroup group = new ContactGroup("Teman");
		group.addContact(contact("ann@msn.localhost", "msn", true));
		group.addContact(contact("zed@aim.localhost", "aim", true));
		group.addContact(contact("bob@aim.localhost", "aim", false));

		// With the first filter on, offline bob is hidden.
		group.setFilters(true, false);
		assertEquals("ann,zed", names(group.getVisibleContacts()));

		group.setFilters(false, true);
		// With the second filter on, online zed comes before online ann even though "ann" sorts
		// first by name; offline bob still comes last.
		assertEquals("zed,ann,bob", names(group.getVisibleContacts()));

		// Ann was added first and is removed here, so the stored list keeps insertion order and is
		// not the sorted view.
		group.removeContact(group.getContacts().elementAt(0));
		assertEquals("zed,bob", names(group.getVisibleContacts()));
		assertEquals(2, group.getContactCount());
	}
}
