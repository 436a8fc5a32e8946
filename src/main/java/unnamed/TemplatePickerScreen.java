/*
 * A screen that loads the saved templates from SettingsStore into a list, either to edit them
 * (mode 1) or to pick one for pickListener (mode 2). buildScreen fills the list, sets the title
 * and calls updateMenu. Commands and key actions open a text input or a confirm dialog. Their
 * answers come back later through onTextEntered and onPrimary, which read the editTemplate,
 * selectedTemplate and deleteAll fields set before the dialog opened.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TemplatePickerScreen extends BaseScreen implements CommandListener, ScreenEvents {

	// modes
	private int mode;
	
	// listeners
	private SelectionListener pickListener;
	
	// properties
	private boolean deleteAll;
	private Template selectedTemplate;
	/**
	 * When null, the next entered text creates a new template; otherwise that template is
	 * overwritten in place.
	 */
	private Template editTemplate;
	private Vector templates;
	
	// widgets
	private ChatRoomList templateList;
	
	public TemplatePickerScreen(int mode, SelectionListener pickListener) {
		
		// set props
		this.mode = mode;
		this.pickListener = pickListener;
		
		init();
	}
	
	private void init() {
		
		// set visible
		initialized = true;
	}
	
	public void updateMenu() {
		
		if (mode == 1) {
			
			// Delete commands are offered only when there is something to delete; with an empty
			// store, the only path is the left label, handled in onAction.
			if (templates != null && templates.size() > 0) {
				
				// add/delete commands
				Command[] commands = {
					new Command(1, "Masuka templet baru"), 
					new Command(2, "Hapus"),
					new Command(3, "Hapus semua")};
					
				setCommands(commands);
				
			} else {
				
				setCommands(null);
				showMessage("Masuka templet baru");
				setLeftLabel("Tambah");
			}
			
		} else {
			
			setCommands(null);
		}
	}
	
	public void buildScreen() {
		
		// load
		templates = SettingsStore.getTemplates();
		
		// list templates if there are any
		if (templates != null && templates.size() > 0) {
			
			// setup widgets
			Image listIcon = app.getResources().getImage("template");
			templateList = new ChatRoomList(width, viewHeight, 0, this, listIcon, listIcon, font);
			addItem(templateList);
			
			// show list
			String[] templateTitles = new String[templates.size()];
			
			int len = templates.size();
			for (int i=0; i<len; i++) {
				Template template = (Template)templates.elementAt(i);
				templateTitles[i] = template.text;
			}
			
			templateList.setItems(templateTitles);
			
		} else {
			
			// No list widget is built on this path, so templateList can stay null, which
			// getSelectedIndex and getTopIndex guard against.
			initialized = false;
		}
		
		String title = null;
		
		// set title field
		switch (mode) {
			case 1:
				title = FormFactory.createTitle(titleFont, width, "Ubah template");
				setTitle(title);
				break;
				
			case 2:
				title = FormFactory.createTitle(titleFont, width, "Pilih template");
				setTitle(title);
				break;
		}
		
		// set back label
		setRightLabel("Kembali");
		
		updateMenu();
	}
	
	protected int getSelectedIndex() {
		
		// get selected index
		if (templateList == null) {
			// Returns 0 instead of failing when no list was ever built.
			return 0;
		}
		
		return templateList.getSelectedIndex();
	}
	
	protected int getTopIndex() {
		
		// get top index
		if (templateList == null) {
			return 0;
		}
		
		return templateList.getTopIndex();
	}

	public void paint(Graphics g) {
	}
	
	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}
	
	public void onCommand(Command c) {
		
		// get type
		int type = c.id;
		
		if (type == 1) {
			
			// show textbox
			
			if (templates != null && templates.size() >= 50) {

				app.showDialog(2, null, "full", this);
				
			} else {
				
				// Clearing editTemplate makes onTextEntered create a new Template rather than
				// overwrite one edited earlier.
				editTemplate = null;
				app.showTextInput(null, this, "teks Template", 
						null, 250, TextField.ANY, false, null, null, false);
			}
			
		} else if (type == 2) {
			
			deleteAll = false;
			// Captured now because the confirm alert arrives later in onPrimary; deleteAll tells
			// that callback which delete to run.
			selectedTemplate = (Template)templates.elementAt(templateList.getCurrentIndex());
			app.showDialog(7, null, "?", this);
			
		} else if (type == 3) {
			
			// Delete-all needs no selection, so selectedTemplate is left as it was and ignored by
			// onPrimary.
			deleteAll = true;
			app.showDialog(7, null, "?", this);
			
		}
	}
	
	public void onDismissed(int type) {
		
		// go back to last scrren
		app.goBack();
	}
	
	public void onSecondary(int type) {
		app.goBack();
	}
	
	public void onPrimary(int type) {
		// A type of 2 only returns, without deleting anything.
		if (type == 2) {
			app.goBack();
			return;
		}
		
		// delete an item
		if (deleteAll) {
			SettingsStore.deleteTemplates();
			invalidate();
		} else {
			SettingsStore.deleteTemplate(selectedTemplate);
			invalidate();
		}
		
		app.goBack();
	}
	
	public void onTextEntered(String text) {
		
		// cancelled?
		if (text != null && text.length() > 0) {
			
			Template resultTemplate = null;
			if (editTemplate == null) {
				resultTemplate = new Template("", text);
			} else {
				// Editing changes the held Template object and saves it again, so no second entry
				// is made; new templates get an empty first constructor argument.
				resultTemplate = editTemplate;
				resultTemplate.text = text;
			}
			
			// save change
			SettingsStore.saveTemplate(resultTemplate);
			invalidate();
		}
		
		// clean up
		app.closeInput();
	}
	
	public void onAction() {
		
		// add new
		switch (mode) {
			case 1:
		
				// At 50 templates this path does nothing, unlike onCommand, which shows a dialog.
				if (templates != null && templates.size() >= 50) {
					
					break;
					
				} else {
					
					editTemplate = null;
					app.showTextInput(null, this, "teks Template", 
						null, 250, TextField.ANY, false, null, null, false);
				}
				
				break;
		}
	}
	
	public void onBack() {
		selectedTemplate = null;
		
		switch (mode) {
			case 1:
		
				app.goBack();
				break;
				
			case 2:
			
				// send back selection
				selectedTemplate = null;
				if (pickListener != null) {
					pickListener.onSelected(selectedTemplate);
				}
				app.goBack();
				
				break;
		}
	}
	
	public void onSelect() {
		
		// stuff selected template
		selectedTemplate = null;
		// getCurrentIndex returns -1 when nothing is highlighted, and templateList is only built when
		// templates exist, so these checks come before elementAt.
		if (templates != null && templates.size() > 0 && templateList.getCurrentIndex() != -1) {
			selectedTemplate = (Template)templates.elementAt(templateList.getCurrentIndex());
		}
		
		switch (mode) {
			case 1:
		
				// With nothing highlighted, selecting does nothing in mode 1.
				if (selectedTemplate != null) {
					
					// edit an item
					editTemplate = selectedTemplate;
					app.showTextInput(null, this, "teks Template", 
							editTemplate.text, 250, TextField.ANY, false, null, null, false);
				}
				
				break;
					
			case 2:
				
				// send back selection
				if (pickListener != null) {
					// This can pass null when no item was highlighted, the same value onBack
					// sends.
					pickListener.onSelected(selectedTemplate);
				}
				app.goBack();
				
				break;
		}
	}
}
