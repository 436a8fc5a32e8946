package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Edits which contacts belong to one group, using a multi-select list of all contacts.
 */
public class ContactGroupEditScreen extends BaseScreen implements
		CommandListener, Callback {
	
	
	// 1: edit the members of the group
	private int mode;
	
	private Vector groups;
	
	private ChatRoomList contactPicker;
	
	private Vector allContacts;
	private ContactGroup group;
	
	
	public ContactGroupEditScreen(int mode, ContactGroup group) {
		this.mode = mode;
		this.group = group;
		initComponents();
		setReady();
	}
	
	
	private void initComponents() {
		// create scroller helper
		animationTimer = new AnimationTimer(1,
			font, itemHeight, this);
		animationTimer.setEnabled(true);
	}
	
	
	private void setReady() {
		scrollable = true;
	}
	
	
	private void saveMembership() {
		Vector contacts = group.getContacts();
		// The selection flags are indexed like allContacts, because buildScreen filled the picker
		// from allContacts in the same order.
		Vector newMembers = new Vector(contactPicker.countSelected());
		
		// get group members
		boolean[] flags = contactPicker.getSelectedFlags();
		for (int i = 0; i < flags.length; ++i) {
			if (flags[i]) {
				newMembers.addElement(allContacts.elementAt(i));
			}
		}
		
		Vector modified = new Vector();
		
		// remove missing members
		for (int i = 0; i < contacts.size();) {
			Contact contact = (Contact)contacts.elementAt(i);
			if (newMembers.indexOf(contact) == -1) {
				// remove group name from contact
				if (contact.groups.length < 2) {
					contact.groups = null;
				}
				else {
					String[] groupNames = new String[contact.groups.length-1];
					int k = 0;
					for (int j = 0; j < contact.groups.length; ++j) {
						if (!contact.groups[j].equals(group.name)) {
							groupNames[k] = contact.groups[j];
							++k;
						}
					}
					contact.groups = groupNames;
				}
				
				// remove contact from group
				group.removeContact(contact);
				
				// update server
				modified.addElement(contact);
			}
			else {
				++i;
			}
		}
		
		// insert new members
		for (int i = 0, len = newMembers.size(); i < len; ++i) {
			Contact contact = (Contact)newMembers.elementAt(i);
			// Only contacts that are not yet members get the group name appended and are added to
			// the group.
			if (contacts.indexOf(contact) == -1) {
				// add group name to contact
				String[] groups;
				if (contact.groups == null) {
					groups = new String[1];
				}
				else {
					groups = new String[contact.groups.length+1];
					System.arraycopy(contact.groups, 0, groups, 0, contact.groups.length);
				}
				groups[groups.length-1] = group.name;
				contact.groups = groups;
				
				// add contact to group
				group.addContact(contact);
				
				// update server
				modified.addElement(contact);
			}
		}
		
		// All changed contacts go to the server in one batched update. No request is sent when
		// nothing changed.
		int size = modified.size();
		if (size > 0) {
			String[] ids = new String[size];
			String[] aliases = new String[size];
			String[][] groupNames = new String[size][];
			for (int i = 0; i < ids.length; ++i) {
				Contact contact = (Contact)modified.elementAt(i);
				ids[i] = contact.id;
				aliases[i] = contact.getDisplayName();
				groupNames[i] = contact.groups;
			}
			app.getConnection().updateGroups(ids, aliases, groupNames);
		}
		
		// remove group from view if empty
		if (group.getContactCount() == 0) {
			app.getGroups().removeElement(group);
		}
		
		if(app.getCurrentScreen() != null){
			app.getCurrentScreen().refreshView();
		}
		
	}
	
	
	public void buildScreen() {
		Image defaultImg = null;
		switch (mode) {
		
		case 1: {
			setTitle(FormFactory.createTitle(titleFont, width, "Ubah" + group.name + ""));
			
			// create contact picker
			contactPicker = new ChatRoomList(width, viewHeight, 4,
				this, 1, font);
			addItem(contactPicker);
			// list message
			contactPicker.setPrompt("Pilih Kontak", font);
			// fill in existing members
			allContacts = app.getContacts(false);
			String[] items = new String[allContacts.size()];
			for (int i = 0, size = allContacts.size(); i < size; ++i) {
				Contact c = (Contact)allContacts.elementAt(i);
				items[i] = c.name;
				// Contacts outside the "NFI" network show their account in brackets, as "Name
				// (account)".
				if (!c.network.equals("NFI")) {
					items[i] = c.name + " (" + c.community + ")";
				}
			}
			contactPicker.setItems(items);
			Vector members = group.getContacts();
			for (int i = 0, size = members.size(); i < size; ++i) {
				Contact member = (Contact)members.elementAt(i);
				// Current members are pre-checked. Members that are not in allContacts are
				// skipped.
				int index = allContacts.indexOf(member);
				if (index != -1) {
					contactPicker.setSelected(index, true);
				}
			}
			
			// soft keys
			setLeftLabel("OK");
			setRightLabel("Kembali");
			break;
		}
		
		}
	}


	public void paint(Graphics g) {
		// nothing is needed here
	}


	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}
	
	
	public void onCommand(Command command) {
		// nothing is needed
	}
	
	
	public void onAction() {
		switch (mode) {
		
		case 1:
			// save changes
			saveMembership();
			app.getCurrentScreen().refreshView();
			app.goBack();
			break;
			
		}
	}
	
	
	public void onBack() {
		switch (mode) {
			
		case 1:
			// remove the group if it is empty
			if (group.getContactCount() == 0) {
				app.getGroups().removeElement(group);
			}
			app.goBack();
			break;
			
		}
	}
	
	
	public void onSelect() {
		
	}
	

	public void onSecondary(int type) {
		
	}
	
	
	public void onDismissed(int type) {
		app.dismiss();
	}
	
	
	public void onPrimary(int type) {
		Vector contacts = group.getContacts();
		String[] ids = new String[contacts.size()];
		String[] aliases = new String[contacts.size()];
		String[][] groups = new String[contacts.size()][];
		for (int i = 0; i < contacts.size(); ++i) {
			Contact contact = (Contact)contacts.elementAt(i);
			ids[i] = contact.id;
			aliases[i] = contact.getDisplayName();
			// For a contact with fewer than two group names, its groups entry in the batch stays
			// null.
			if (contact.groups.length < 2) {
				contact.groups = null;
			}
			else {
				groups[i] = new String[contact.groups.length-1];
				int k = 0;
				for (int j = 0; j < contact.groups.length; ++j) {
					if (!contact.groups[j].equals(group.name)) {
						groups[i][k] = contact.groups[j];
						++k;
					}
				}
			}
		}
		app.getConnection().updateGroups(ids, aliases, groups);
		app.getGroups().removeElement(group);
		app.getCurrentScreen().refreshView();
		updateLayout();
		app.dismiss();
	}


	public void updateMenu() {
		
	}
	
	
	/**
	 * Returns the scroll offset of the contact picker, if it is shown.
	 */
	protected int getScrollOffset() {
		if (contactPicker != null) {
			return contactPicker.getScrollOffset();
		}
		else {
			return super.getScrollOffset();
		}
	}
	
	
	/**
	 * Returns the height of the contact picker.
	 */
	protected int getScrollRange() {
		if (contactPicker != null) {
			return contactPicker.getContentHeight();
		}
		else {
			return super.getScrollRange();
		}
	}
	
	
	/**
	 * Scrolls down by one step and moves the contact picker along.
	 */
	public synchronized void scrollDown() {
		viewHeight += animationTimer.getStep();
		if (contactPicker != null) {
			contactPicker.setViewHeight(viewHeight);
			// Scrolling down resets the picker's top index to 0 on every step; scrolling up leaves
			// it unchanged.
			contactPicker.setTopIndex(0);
			contactPicker.refresh();
		}
	}
	
	
	/**
	 * Scrolls up by one step and moves the contact picker along.
	 */
	public synchronized void scrollUp() {
		viewHeight -= animationTimer.getStep();
		if (contactPicker != null) {
			contactPicker.setViewHeight(viewHeight);
		}
	}
	
	
	/**
	 * Selects the first item starting with the given prefix.
	 * @param prefix Search prefix string.
	 */
	public synchronized void selectByName(String prefix) {
		if (contactPicker != null) {
			String[] items = contactPicker.getItems();
			if (items != null) {
				// Only the first item matching the prefix is selected.
				int index = FormFactory.indexOf(items, prefix);
				if (index != -1) {
					contactPicker.setSelectedIndex(index);
					contactPicker.refresh();
					app.refresh();
				}
			}
		}
	}
}
