/*
 * A phone-book screen that switches between six modes in one instance: the contact list, an invite
 * list, an add-contact form, and confirmation pages for backup and restore. The field `mode`
 * decides what `buildScreen` adds, which labels and commands `updateMenu` sets, and how
 * `onAction`, `onBack` and `onSelect` react. Each switch of mode runs `updateAnimationTimer`, then
 * `updateCommandVisibility`, then `rebuildScreen`. Backup and restore go through the connection
 * with this screen as listener, and their results return through `onResult` as dialogs whose
 * buttons land in `onPrimary`. Contacts that are added, restored or deleted are written to both
 * the ContactStore and SettingsStore.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class PhoneBookScreen extends BaseScreen implements CommandListener, KeyEventListener, Callback {
	/**
	 * Mode ids. These same values are what `mode` holds and what every switch in this class tests.
	 */
	public static final int BACKUP = 4;
	public static final int RESTORE = 5;
	public static final int ADD_NEW_CONTACT = 6;
	public static final int EDIT_CONTACT = 7;
	public static final int INVITE = 8;
	public static final int PHONE_BOOK = 9;
	
	
	/**
	 * Each constructor sets this field to the newest screen. It is handed to the connection as
	 * listener for backup and restore, and to the result dialogs.
	 */
	private static PhoneBookScreen instance;
	private int mode;
	/**
	 * Set after a contact is added or a backup or restore succeeds. `onPrimary` reads it to choose
	 * between `showSaved` and `showHome`.
	 */
	private boolean changed = false;
	
	
	private ContactStore contactStore;
	
	/**
	 * These two arrays run in parallel, with one entry per phone number. Entry i matches
	 * invite-list row i.
	 */
	private String[] phoneNumbers;
	private String[] displayNames;
	/**
	 * Filled by `collectSelected` with only the checked rows, in row order.
	 */
	private String[] selectedNumbers;
	private String[] selectedNames;
	
	private TextFieldItem firstNameField;
	private TextFieldItem lastNameField;
	private TextFieldItem phoneField;
	
	private ChatRoomList contactList;
	/**
	 * In PHONE_BOOK mode the list has one row per contact, so a row index is used directly as an
	 * index into this array.
	 */
	private Contact[] contacts;
	private boolean ready = false;
		
	/**
	 * `mode` must be set before the two update calls, since both switch on it. With this
	 * constructor `contacts` stays null, so the list modes show their empty-text item.
	 */
	public PhoneBookScreen(int mode){
		this.instance = this;
		this.mode = mode;
		this.contactStore = app.getContactStore();
		updateAnimationTimer();
		updateCommandVisibility();
	}
	
	public PhoneBookScreen(int mode, Contact[] contacts) {
		this(mode);
		this.contacts = contacts;		
	}

	/**
	 * Only the backup and restore confirmation pages turn commands off. `buildInviteList` can turn
	 * them off again later for an empty invite list.
	 */
	private void updateCommandVisibility(){		
		switch (mode){						
			case BACKUP:
			case RESTORE:
				this.commandsEnabled = false;
				break;
			default:
				this.commandsEnabled = true;
		}
	}
	
	/**
	 * The list modes get a new timer on each call. The other modes disable any existing timer but
	 * keep it, so `scrollDown` and `scrollUp` still find one.
	 */
	private void updateAnimationTimer(){
		switch(mode){
			case INVITE:
			case PHONE_BOOK:
				this.animationTimer = new AnimationTimer(1, this.font, this.itemHeight, this);
				this.animationTimer.setEnabled(true);
				break;
			default:
				if(this.animationTimer != null)
					this.animationTimer.setEnabled(false);
		}
	}
	
	/**
	 * Adds the items for the current mode, then calls `updateMenu`. For example, PHONE_BOOK with
	 * three contacts adds one list holding their three names.
	 */
	public void buildScreen(){
		switch (mode){
		case BACKUP:
			setTitle(FormFactory.createTitle(ImageLoader.boldFont, this.width, 
					"Backup phone book"));
			
			addItem(new TextItem(1, 20, 4, 
					0, 2, 2, this, 
					"You are about to make a backup of your phone book to the Nimbuzz "
					+ "server. This backup can be used to restore your phone book "
					+ "if any time in the future on any phone.\n\n"
					+ "It will overwrite any previous backup!", this.font));
			
			break;
		case RESTORE:
			setTitle(FormFactory.createTitle(ImageLoader.boldFont, this.width, 
					"Restore phone book"));
								
			addItem(new TextItem(1, 20, 4, 
					0, 2, 2, this, 
					"You are about to restore your phone book backup from the "
					+ "Nimbuzz server. This will not remove any contacts in your "
					+ "current phone book!", this.font));
			
			break;
		case ADD_NEW_CONTACT:
		case EDIT_CONTACT:
			String title = "";
			
			if (this.mode == ADD_NEW_CONTACT)
				title = "Tambahkan kontak";
			else 
				title = "Ubah Kontak";
			
			setTitle(FormFactory.createTitle(ImageLoader.boldFont, this.width, 
					title));
			
			// Both name fields allow any text up to 50 characters. The phone field takes its
			// constraints from `FormFactory.getInputMode` and allows at most 25.
			firstNameField = new TextFieldItem(0, 20, 4, 
					0, 2, 2, this, 
					this.font, TextField.ANY, 50, "First name", this.titleFont);
			addItem(firstNameField);
			
			lastNameField = new TextFieldItem(0, 20, 2, 
					0, 2, 2, this, 
					this.font, TextField.ANY, 50, "Nama belakang", this.titleFont);
			addItem(lastNameField);
			
			int constraints = FormFactory.getInputMode();
			
			phoneField = new TextFieldItem(0, 20, 2, 
					0, 2, 2, this, 
					this.font, constraints, 25, "Nomor telpon", this.titleFont);
			addItem(phoneField);
			
			
			break;
		case (INVITE):
			setTitle(FormFactory.createTitle(ImageLoader.boldFont, this.width, 
					"Undang teman"));
			buildInviteList();
			break;
		case (PHONE_BOOK):
			setTitle(FormFactory.createTitle(ImageLoader.boldFont, this.width, 
					"Buku telpon"));
			
			if(contacts != null && contacts.length > 0){
				contactList = new ChatRoomList(this.width, (viewHeight), 4, this, null,
						null, font);

				addItem(contactList);
				String[] names = new String[contacts.length];

				for(int i = 0; i < contacts.length; i++)
					names[i] = contacts[i].getName();

				contactList.setItems(names);
			} else { //handle phone book empty
				addItem(new TextItem(1, 20, 4,
						0, 2, 2, this, "You don't have any "
						+ "contacts in your phone book. To import them from "
						+ "your phone click on 'Menu' and select '"
						+ "Import from phone" + "'.", this.font));
				// The menu stays on: with no contacts it can still add one or restore a backup.
			}
			break;
			
		default:
		}
		
		updateMenu();
	}
	
	/**
	 * The command ids set here match the cases in `onCommand`: 0 selects all, 1 sends, 7 backs up,
	 * 8 restores, 4 adds a number. EDIT_CONTACT has no case here, so the labels it shows are
	 * whatever was set before.
	 */
	public void updateMenu(){
		Command[] commands;
		
		switch(mode){
		case(BACKUP):
			setLeftLabel("Backup");
			setRightLabel("Batalkan");
			break;
		case (RESTORE):
			setLeftLabel("Restore");
			setRightLabel("Batalkan");
			break;
		case (ADD_NEW_CONTACT):
			setLeftLabel("OK");
			setRightLabel("Batalkan");
			break;
		case(INVITE):			
			if(contactList != null){				
				commands = new Command[3];
				commands[0] = new Command(0, "PIlih semua");
				commands[1] = new Command();
				commands[2] = new Command(1, "Kirim");
				
				setCommands(commands);
				commands = null;
			}
			
			setRightLabel("Kembali");
			break;			
		case(PHONE_BOOK): 
			ContactStore contactStore = app.getContactStore();
			boolean hasContacts = false;
			
			if((contactStore != null) && contactStore.size() > 0){
				hasContacts = true;
			}
								
			commands = new Command[5];
			// Backup is enabled only when the store holds at least one contact. Restore and add
			// are always enabled.
			commands[0] = new Command(7, "Backup phone book", null, hasContacts, false);								
			commands[1] = new Command(8, "Restore phone book", null, true, false);
			commands[2] = new Command();
			commands[3] = new Command();
			commands[4] = new Command(4, "Tambah nomor telpon", null, true, false);
										
			setCommands(commands);
			
			commands = null;
			
			setRightLabel("Kembali");
			break;
		}
	}
	
	/**
	 * Builds one row per phone number, not one per contact. For example, a contact "Ann" with
	 * numbers 111 and 222 gives the rows "Ann (111)" and "Ann (222)", with phoneNumbers[0]="111"
	 * and phoneNumbers[1]="222".
	 */
	private void buildInviteList() {
		StringBuffer label;
		Vector nameVector;
		Vector numberVector;
		Contact contact;
		
		if(this.contacts != null && this.contacts.length > 0){
			
			contactList = new ChatRoomList(this.width, viewHeight, 4,
					this, 1, this.font);
			this.addItem(contactList);			
						
			// `contacts.length*2` is only the starting capacity. The vectors grow if contacts hold
			// more numbers.
			nameVector = new Vector(this.contacts.length*2);
			
			
			numberVector = new Vector(this.contacts.length*2);
			for(int i = 0; i < this.contacts.length; i++){
				contact = this.contacts[i];
								
				String[] phoneNumbers = contact.getPhoneNumbers();
				
				for(int j = 0; j < phoneNumbers.length; j++){
					String phoneNo = phoneNumbers[j];
					label = new StringBuffer();
					label.append(contact.getName());					
					label.append(" (");
					label.append(phoneNo);
					label.append(")");
					
					nameVector.addElement(label.toString());
					numberVector.addElement(phoneNo);
				}
			}
			
			this.phoneNumbers = new String[numberVector.size()];
			this.displayNames = new String[this.phoneNumbers.length];
			numberVector.copyInto(this.phoneNumbers);
			nameVector.copyInto(this.displayNames);
			
			
			// The list is given its own array, separate from the `displayNames` field.
			String[] displayNames = new String[nameVector.size()];
			nameVector.copyInto(displayNames);
			
			contactList.setItems(displayNames);
			
			
			if(this.mode == INVITE)
				contactList.setPrompt("Invite your phonebook contacts to join Nimbuzz. Select the contacts you want to invite "
						+ "and we'll send them a free text message invitation!", font);
			
		} else {
			this.addItem(new TextItem(1, 20, 4, 
				0, 2, 2, this, "You have no contacts to select.", 
				this.font));
			// This runs after `updateCommandVisibility` has set commands on for INVITE, so an
			// empty invite list ends with commands off.
			this.commandsEnabled = false;
		}
		
	}
	
	
	public void paint(Graphics graphics) {
		
	}
	
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}
	
	/**
	 * Dispatches on ids assigned in `updateMenu` and `showContactMenu`.
	 */
	public void onCommand(Command cmd) {
		switch (cmd.id){
		case 0:
			if(this.mode == INVITE && this.contactList != null){
				this.contactList.selectAll(true);
				this.app.refresh();
			}
			break;
		case 1:
			if(this.mode == INVITE)
				this.inviteSelected();
			break;
		
		case 7:
			// The switch to BACKUP checks this screen's `contacts` array, while the menu item's
			// enabled state was based on the ContactStore size.
			if(this.contacts != null && this.contacts.length > 0){
				this.mode = BACKUP;
				updateAnimationTimer();
				this.updateCommandVisibility();
				this.rebuildScreen();
			}			
			break;
		
		case 4:{
			this.mode = ADD_NEW_CONTACT;
			updateAnimationTimer();
			this.updateCommandVisibility();
			this.rebuildScreen();
			}
			break;
			
		case 8:{
			this.mode = RESTORE;
			updateAnimationTimer();
			this.updateCommandVisibility();
			this.rebuildScreen();
			}
			break;
		case 11:{
			Contact contact = this.getSelectedContact();
			
			if(contact != null){
				// `alertAction` 1 marks a pending delete. The answer to dialog 7 arrives in
				// `onPrimary`, which checks this value.
				this.alertAction = 1;
				String name = contact.getName();
				this.app.showDialog(7, null, 
						new StringBuffer().append("Akan menghapus '").append(name).append("' from your phone book?")
						.toString(), this);	
			}
			
			}
			break;
		case 12:
			// `cmd.index` is used as the position in the selected contact's phone-number array,
			// and that number is passed to `removeNumber`.
			int index = cmd.index;						
			Contact contact = this.getSelectedContact();
			
			if(contact != null){				
				String number = contact.getPhoneNumbers()[index];				
				this.app.getConnection().removeNumber(number);
			}
			break;
		}
	}
	
	private void collectSelected(){
		
		this.selectedNumbers = new String[this.contactList.countSelected()];
		this.selectedNames = new String[this.selectedNumbers.length];
				
		boolean[] isSelected = this.contactList.getSelectedFlags();
		
		// i walks every row flag while j counts only selected rows; selectedNumbers is sized by
		// countSelected, so that count must equal the number of true flags or j overruns.
		for(int i = 0, j = 0; i < isSelected.length; i++)
			if(isSelected[i]){
								
				this.selectedNumbers[j] = this.phoneNumbers[i];
				this.selectedNames[j] = this.displayNames[i];
				j++;				
			}
	}
	
	/**
	 * An empty selection only shows a notice. Otherwise the selected numbers are gathered and
	 * passed to `showList` with id 14.
	 */
	private void inviteSelected() {
		if(this.contactList.countSelected() == 0){
			this.app.showDialog(3, null, 
					"There are no contacts selected.", this);
		} else {
			
			this.collectSelected();
			
			this.app.showList(14, selectedNumbers);
		}
	}
	
	
	
	private void startBackup(){
		if(this.contacts != null && this.contacts.length > 0){							
			// The listener is set before the request, so that the server's replies reach
			// `onResult`.
			this.app.getConnection().setListener(this.instance);
			this.app.getConnection().backup();
		}
	}
	
	private void startRestore(){									
		this.app.getConnection().setListener(this.instance);
		this.app.getConnection().restore();			
	}
	
	/**
	 * Replaces a stored match: an existing match is dropped from the
	 * store and from SettingsStore, then the given contact is always added and saved, so a restore
	 * never duplicates a contact.
	 */
	private void replaceContact(Contact restored){
		// What counts as a match is decided by `ContactStore.find`.
		Contact contact = this.contactStore.find(restored);		
	
		if(contact != null){
			this.contactStore.remove(contact);
			SettingsStore.delete(contact.id);
		}
		
		
		this.contactStore.add(restored);
		SettingsStore.save(restored);
	}

	/**
	 * Runs the left-key action. For backup and restore it shows progress dialog 38 before starting
	 * the request.
	 */
	public void onAction() {
		String str;
		switch (this.mode){
		case BACKUP:
			this.app.showDialog(38, null, null, 
					"Backing up phone book to the Nimbuzz server...", this, null);
			this.startBackup();
			break;
		case RESTORE:
			this.app.showDialog(38, null, null, 
					"Restoring phone book from the Nimbuzz server...", this, null);
			this.startRestore();
			break;
		case ADD_NEW_CONTACT:			
			try {
				// The first name is checked first, then the phone; the last name may be empty. The
				// exception message carries the field label. For example, a blank phone with first
				// name "Bo" focuses the phone field and shows "Nomor telpon kosong".
				if(this.firstNameField.getText().trim().length() == 0){
					this.focusItem(this.firstNameField);
					str = "First name";
					throw new Exception(str);
				}
				if(this.phoneField.getText().trim().length() == 0){
					this.focusItem(this.phoneField);
					str = "Nomor telpon";
					throw new Exception(str);
				}
					
			} catch (Exception ex) {
					str = ex.getMessage();
					this.app.showDialog(3, null, 
						""+str + " kosong", this);
				return;
			}
	

			
			// The single number is stored as a one-element array, with 0 in the matching int
			// array.
			Contact newContact = new Contact(this.firstNameField.getText(), 
					this.lastNameField.getText(), 
					new String[] { this.phoneField.getText() },
					new int[] { 0 });
			
			
			
			// If `find` reports a match, nothing is stored and `changed` keeps its value, so the
			// duplicate notice leaves the form open in `onPrimary`.
			if(this.contactStore.find(newContact) == null){
				this.contactStore.add(newContact);
				SettingsStore.save(newContact);
				this.changed = true;
				this.app.showDialog(3, null, null, 				
						"kontak baru sudah ditambahkan", this, null);
			} else {
				this.app.showDialog(3, null, null, 				
						"Sudah ada", this, null);
			}
			break;			
		}					
	}
	
	/**
	 * The three sub-pages return to PHONE_BOOK and rebuild the screen. PHONE_BOOK and INVITE leave
	 * the screen. EDIT_CONTACT has no case and does nothing.
	 */
	public void onBack() {
		switch (mode){	
			case(BACKUP):
			case(RESTORE):
			case(ADD_NEW_CONTACT):
				this.mode = PHONE_BOOK;
				updateAnimationTimer();
				updateCommandVisibility();
				rebuildScreen();
				return;			
			case(PHONE_BOOK): 
				{
				this.app.goBack();
				return;
				
				}
			
			case(INVITE):
				this.app.goBack();
			}
		
	}
	
	public void onSelect() {
		Contact contact;
		
		switch(this.mode){
		case PHONE_BOOK:
			if(contacts != null && contacts.length > 0){
				contact = this.getSelectedContact();
				
				if(contact != null)
					this.showContactMenu(contact);
			}
			break;
		}
	}
	
	/**
	 * Returns null only when no list exists. Otherwise the list's selected index is used directly
	 * as an index into `contacts`.
	 */
	private Contact getSelectedContact(){
		Contact contact = null;
		int index;
		
		if(contactList != null){
			index = contactList.getSelectedIndex();
			contact = contacts[index];
		}
		
		return contact;
	}
	
	public void showContactMenu(Contact contact){
				
		String[] phoneNumbers = contact.getPhoneNumbers();
		// The array holds one call entry per number, then a blank command, then delete. For two
		// numbers that makes 4 entries, with delete (id 11) at position 3.
		Command[] commands = new Command[2 + phoneNumbers.length];
		
		int i = 0;
		
		for(; i < phoneNumbers.length; i++){
			commands[i] = new Command(12, "Panggil" + phoneNumbers[i], 
					null, true, false);
		}
		
		commands[i++] = new Command();
		
		
		commands[i++] = new Command(11, 
				"Hapus" , null, true, false);
		
		this.showPopup(ContextMenu.create(commands, this, this, contact.getName()));
		commands = null;
	}
	
	
	/**
	 * When a list exists, item count and selection come from its rows rather than from the base
	 * screen's items.
	 */
	protected int getItemCount() {
		if(contactList != null)
			return contactList.getItemCount();
		return super.getItemCount();
	}
	
	protected int getSelectedIndex() {
		if(contactList != null)
			return contactList.getCurrentIndex();
		return super.getSelectedIndex();				
	}

	/**
	 * Result 3 closes a notice dialog. Result 7 answers the delete question raised in `onCommand`.
	 */
	public void onPrimary(int result) {
		if(result == 3){
			// A notice on the add form (an empty field, an entry already there) leaves it open.
			if (this.mode == ADD_NEW_CONTACT && !this.changed) {
				app.dismiss();
				return;
			}
			if (this.changed) 				
				app.showSaved();
			else
				app.showHome();			
		}
		else if(result == 7){
			// alertAction 1 is set only by the delete command, so result 7 removes a contact
			// only after that confirmation in PHONE_BOOK mode.
			if(this.mode == PHONE_BOOK && this.alertAction == 1){
				Contact selectedContact = this.getSelectedContact();
				
				if(selectedContact != null){
					
					app.getContactStore().remove(selectedContact);
					// Removing the last contact also clears the store's dirty flag.
					if(app.getContactStore().size() == 0)
						app.getContactStore().dirty = false;
					SettingsStore.delete(selectedContact.id);
					app.showSaved();
				} else
					app.showHome();
			}
		}
	}
	
	/**
	 * A dismissed dialog always returns to home, whatever the mode.
	 */
	public void onDismissed(int i) {	
		this.app.showHome();
	}
	
	public void onSecondary(int id) {
		// "No" on the delete question
		this.app.dismiss();
	}
	
	
	public void onResult(InputItem item, int result) {

		if(item instanceof InputItem){
			// A backup-ready reply is answered by sending this screen's contacts as the backup
			// entries.
			if(InputHelper.isBackupReady(item)){
				this.app.getConnection().sendBackupEntries(this.contacts);
			} else if(result == 4){
				// Under result 4, isBackupResult true reports a failed backup, while isRestoreResult true
				// further down reports a failed restore.
				if(InputHelper.isBackupResult(item)){
					changed = false;
					app.showDialog(3, null, null, 
							"Failed to backup your phone book.", instance, null);
				} else{
					if(!InputHelper.isRestoreResult(item)){
						String errorMessage=null;

						// For results other than backup or restore, the text comes from
						// `getErrorMessage`, with a fixed text when it returns null.
						InputHelper.checkResult(item);

						if(errorMessage == null)
							errorMessage = InputHelper.getErrorMessage(item);

						if(errorMessage != null)
							this.app.showDialog(3, null, errorMessage, this);			
						else
							app.showDialog(3, null, "oop. elol", this);
					} else {
						changed = false;
						app.showDialog(3, null, null, 
								"Failed to restore the backup of your phone book.", instance, null);
					}
				}
			} else if(result == 3){
				// Under result 3, isBackupResult true reports a completed backup.
				if(InputHelper.isBackupResult(item)){
					changed = true;
					app.showDialog(3, null, null, 
							"Your phone book contacts have been backed up.", instance, null);
				} else {
					if(InputHelper.isRestoreResult(item)){
						changed = true;
						// A successful restore arrives as result 3 with isBackupResult false and
						// isRestoreResult true; each restored contact replaces any stored match.
						Contact[] restoredContacts = InputHelper.getRestoredContacts(item);

							if(restoredContacts != null)
								for(int i = 0; i < restoredContacts.length; i++){
									this.replaceContact(restoredContacts[i]);
								}
						app.showDialog(3, null, null, 
								"Your phone book contacts have been restored.", instance, null);
					}
				}
			}
		}
	}

	/**
	 * Grows the view by one timer step and scrolls the list back to its top. For example, with
	 * step 4 a viewHeight of 100 becomes 104.
	 */
	public synchronized void scrollDown() {
		
		this.viewHeight += this.animationTimer.getStep();
		
								
		if(this.contactList != null){
			this.contactList.setViewHeight(this.viewHeight);
			this.contactList.setTopIndex(0);
			this.contactList.refresh();
		}
		
	}

	public synchronized void scrollUp() {
		
		// Shrinks the view by one timer step. Unlike `scrollDown`, it does not reset the list's
		// top row.
		this.viewHeight -= this.animationTimer.getStep();		
		
		if(this.contactList != null)
			this.contactList.setViewHeight(this.viewHeight);
	}

	public synchronized void selectByName(String name) {
		
		// Before any list exists, a name lookup does nothing.
		if(this.contactList == null){
			return;
		}
		
		String[] items;		
		items = this.contactList.getItems();
								
		int index;
		// The first row whose label matches is selected; the rows, phoneNumbers and displayNames
		// stay as they are.
		if(items != null && (index = FormFactory.indexOf(items, name)) != -1){				
			this.contactList.setSelectedIndex(index);
			this.contactList.refresh();
									
			this.app.refresh();
		}
	}
}
