package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One screen class serving several modes. The mode picks the form that is built, the soft key
 * labels and how action, cancel and select behave.
 */
public class ProfileScreen extends BaseScreen implements
		CommandListener, KeyEventListener {
	
	
	// 2, 9, 10: own profile form; 3: search form; 4: search results;
	// 5 to 8: profile of another user
	private int mode;
	
	private TextFieldItem searchField;
	private TextFieldItem countryField;
	private TextFieldItem cityField;
	private TextFieldItem regionField;
	private TextFieldItem dayField;
	private TextFieldItem monthField;
	private TextFieldItem yearField;
	private CheckBoxItem maleBox;
	private CheckBoxItem femaleBox;
	private CheckBoxItem unspecifiedBox;
	
	private Object data;
	private boolean hasMore = false;
	
	private ChatRoomList resultList;
	
	private static String lastQuery;
	
	private int firstResult = 0;
	private int lastResult = 0;
	private int totalCount = 0;
	
	private Contact selectedContact;
	
	
	public ProfileScreen(int mode, Object data, boolean hasMore) {
		this(mode, data, hasMore, 0, 0, 0);
	}
	
	
	/**
	 * firstResult, lastResult and totalCount are used only by the result form (mode 4) to build its
	 * paging message.
	 */
	public ProfileScreen(int mode, Object data, boolean hasMore, int firstResult, int lastResult, int totalCount) {
		this.mode = mode;
		this.data = data;
		this.hasMore = hasMore;
		this.firstResult = firstResult;
		this.lastResult = lastResult;
		this.totalCount = totalCount;
		// Must run after mode is assigned, because the scroll flag is chosen from it.
		initFlags();
	}
	
	
	private void initFlags() {
		switch (mode) {
		case 5:
		case 6:
		case 7:
		case 8:
			// profile views of other users do not scroll
			scrollable = false;
			break;
			
		default:
			scrollable = true;
			break;
		}
	}
	

	public void buildScreen() {
		switch (mode) {
		case 5:
		case 6:
		case 7:
		case 8:
			buildProfileForm();
			break;
			
		case 2:
		case 9:
		case 10:
			buildBirthdayForm();
			break;
			
		case 3:
			buildSearchForm();
			break;
			
		case 4:
			buildResultForm();
			break;
		}
		// Runs after the form is built. In mode 4 the left key depends on hasMore.
		updateMenu();
	}
	
	
	private void buildProfileForm() {
		ProfileData data = (ProfileData)this.data;
		
		// create form
		String title = data.contact.getDisplayName();
		// getDisplayName is the alias, null when the contact has none: then its name
		if (title == null) {
			title = data.contact.name;
		}
		setTitle(FormFactory.createTitle(titleFont, width, title));


		String birthday = "-";
		// A birthday is shown only when day, month and year are all present. The month text is
		// 1-based, so "3" becomes month index 2. A non-numeric month keeps "-".
		if (!FormFactory.isEmpty(data.day) && !FormFactory.isEmpty(data.month) &&
			!FormFactory.isEmpty(data.year)) {
			try {
				birthday = data.day + "-" + ImageLoader.getMonthName(Integer.parseInt(data.month) - 1) + "-" + data.year;
			}
			catch (NumberFormatException nfe) {
				// keep the placeholder
			}
		}
		// birthday text
		addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Lahir", titleFont));
		addItem(new TextItem(0, 20, 2, 0, 2, 2, this, birthday, font));
		
		// gender text
		String gender = "-";
		if (!FormFactory.isEmpty(data.gender)) {
			gender = ProfileData.genderLabel(data.gender);
		}
		addItem(new TextItem(0, 20, 6, 0, 2, 2, this, "Gender", titleFont));
		addItem(new TextItem(0, 20, 2, 0, 2, 2, this, gender, font));
		
		// country
		String country = "-";
		if (!FormFactory.isEmpty(data.country)) {
			country = data.country;
		}
		addItem(new TextItem(0, 20, 6, 0, 2, 2, this, "Negara", titleFont));
		addItem(new TextItem(0, 20, 2, 0, 2, 2, this, country, font));
		
		// region, state, or province
		String region = " - ";
		if (!FormFactory.isEmpty(data.region)) {
			region = data.region;
		}
		addItem(new TextItem(0, 20, 6, 0, 2, 2, this, "Region/State/Province", titleFont));
		addItem(new TextItem(0, 20, 2, 0, 2, 2, this, region, font));
		
		// city
		String city = " - ";
		if (!FormFactory.isEmpty(data.city)) {
			city = data.city;
		}
		addItem(new TextItem(0, 20, 6, 0, 2, 2, this, "Kota", titleFont));
		addItem(new TextItem(0, 20, 2, 0, 2, 2, this, city, font));
	}
	
	
	private void buildBirthdayForm() {
		// create form
		setTitle(FormFactory.createTitle(titleFont, width, "Profilku"));
		
		ProfileData data = (ProfileData)this.data;
		
		// birthday section label
		addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Your birthday", titleFont));
		
		// birth day text field
		dayField = new TextFieldItem(0, 20, 4, 2, 2, 2, this, font, TextField.NUMERIC, 2, "Day  (1-31)", titleFont);
		dayField.setText(data.day);
		addItem(dayField);
		
		// birth month text field
		monthField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, font, TextField.NUMERIC, 2, "Month (1-12)", titleFont);
		monthField.setText(data.month);
		addItem(monthField);
		
		// birth year text field
		yearField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, font, TextField.NUMERIC, 4, "Year", titleFont);
		yearField.setText(data.year);
		addItem(yearField);
		
		// gender section label
		addItem(new TextItem(0, 20, 6, 0, 2, 2, this, "Gender", titleFont));
		
		// create don't specify check box
		unspecifiedBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, "Don't specify");
		unspecifiedBox.setChecked(ProfileData.isUnspecified(data.gender));
		addItem(unspecifiedBox);
		
		// create gender box for male
		maleBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, "Male");
		maleBox.setChecked(ProfileData.isGender(data.gender, true));
		addItem(maleBox);
		
		femaleBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, "Female");
		femaleBox.setChecked(ProfileData.isGender(data.gender, false));
		addItem(femaleBox);
		
		// country
		countryField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, font, TextField.ANY, 60, "Negara", titleFont);
		countryField.setText(data.country);
		addItem(countryField);
		
		// region
		regionField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, font, TextField.ANY, 60, "Region/State/Province", titleFont);
		regionField.setText(data.region);
		addItem(regionField);
		
		// city
		cityField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, font, TextField.ANY, 60, "Kota", titleFont);
		cityField.setText(data.city);
		addItem(cityField);
	}
	
	
	private void buildSearchForm() {
		// create form
	    setTitle(FormFactory.createTitle(titleFont, width, "Cari teman"));
	    
	    // create text user interface info
	    addItem(new TextItem(0, 20, 6, 0, 2, 2, this, "Silakan masukan kata dari nama yang kamu cari", font));
	    
	    // create search field
	    searchField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, font, TextField.ANY, 32, "nama", titleFont);
	    addItem(searchField);
	}
	
	
	private void buildResultForm() {
		// create search form
		setTitle(FormFactory.createTitle(titleFont, width, "Kontal ditemukan"));
		
		Image defaultImg = null;
		// search results
		Vector results = (Vector)data;
		// create result list
		defaultImg = app.getResources().getImage("nimbuzzonline");
		resultList = new ChatRoomList(width, viewHeight, 4,
			this, defaultImg, defaultImg, font);
		// A single result with everything shown uses message 4 (first and last position). More
		// results, or more than one result, use message 6, which adds the total. Any other
		// combination, such as lastResult above totalCount, sets no message.
		if (lastResult == totalCount && results.size() == 1)
		{
			// all results shown, only 1 result
			resultList.setPrompt(Messages.format(4, new String[] {
				Integer.toString(firstResult), Integer.toString(lastResult)
			}), font);
		}
		else if ((lastResult < totalCount) || (lastResult == totalCount && results.size() > 1))
		{
			// more results to load, or more than 1 result
			resultList.setPrompt(Messages.format(6, new String[] {
				Integer.toString(firstResult), Integer.toString(lastResult), Integer.toString(totalCount)
			}), font);
		}
		addItem(resultList);
		// Item i is result i, so a selected list index maps straight back into the data vector in
		// onSelect.
		String[] items = new String[results.size()];
		for(int i = 0, len = results.size(); i < len; ++i)
		{
			SearchItem searchResult = (SearchItem)results.elementAt(i);
			items[i] = searchResult.name;
		}
		resultList.setItems(items);
	}
	

	public void paint(Graphics g) {
		// nothing is needed
	}


	public boolean handleKey(int keyCode, int gameAction) {
		// nothing is needed
		return false;
	}
	

	public void onCommand(Command command) {
		switch(mode)
        {
        case 4: {
            switch(command.id)
            {
            case 2: {
                app.addContact(selectedContact.id);
            }
            break;

            case 3: {
                app.openContact(selectedContact);
                app.showProfile(selectedContact.id, 2);
            }
            break;
            }
        }
        break;
        }
	}
	
	
	public void onAction() {
		switch (mode) {
		case 6:
            ProfileData data = (ProfileData)this.data;
            app.goBack();
            app.addContact(data.contact.id);
			break;
			
		case 2:
		case 9:
		case 10:
			submitBirthday();
			break;
			
		case 8:
            ProfileData profile = (ProfileData)this.data;
            app.goBack();
            app.addContact(profile.contact.id);
			break;
			
		case 3:
			searchContacts();
			break;
			
		case 4:
			if (hasMore) {
				loadMoreResults();
			}
			break;
		}
	}
	
	
	private void submitBirthday() {
		String day = dayField.getText();
		String month = monthField.getText();
		String year = yearField.getText();
		
		// check if date was empty
		boolean isEmpty = FormFactory.isEmpty(day) &&
			FormFactory.isEmpty(month) && FormFactory.isEmpty(year);

		if (isEmpty) {
			// allow submitting empty date
			saveProfile();
		}
		else {
			// check date
			boolean isValid = FormFactory.isValidDate(day.trim(), month.trim(), year.trim());
			if (isValid) {
				// submit input data
				saveProfile();
			}
			else {
				// incorrect date input
				app.showMessage("Sorry, but the date you entered is invalid.", true, false);
			}
		}
	}
	
	
	private void saveProfile() {
		// Gender comes from the male and female boxes only. The unspecified box is not read here.
		ProfileData data = new ProfileData(dayField.getText(), monthField.getText(),
			yearField.getText(), ProfileData.toGender(maleBox.isChecked(),
			femaleBox.isChecked()), countryField.getText(), regionField.getText(), cityField.getText());
		// The target passed to submitProfile depends on the mode: 9 gives 7, 10 gives 6, and 2
		// gives 5.
		int to = 5;
		switch (mode) {
		case 9:
			to = 7;
			break;
		case 10:
			to = 6;
			break;
		}
		app.submitProfile(data, to);
	}
	
	
	private void searchContacts() {
		// A query of only whitespace is rejected. An accepted query is kept untrimmed.
		if (searchField.getText().trim().equals("")) {
			app.showMessage("Silakan masukan kata kunci pencarian", true, false);
		}
		else
		{
			// Static so the query outlives this screen. The results screen is a new instance, and
			// loadMoreResults reuses the query from there.
			lastQuery = searchField.getText();
			// Page 0 with no name marks a fresh search.
			startSearch(lastQuery, 0, null);
		}
	}
	
	
	public void onBack() {
		switch (mode) {
		case 2:
			app.goBack();
			break;
			
		case 9:
			app.goBack();
			break;
			
            case 10:
			app.goBack();
			break;
			
		case 3:
			app.goBack();
			break;
			
		case 4:
            // Cancel on results returns to the search form in place. With resultList cleared,
            // scrolling falls back to the base screen, and the flags are recomputed for mode 3.
            resultList = null;
            mode = 3;
            initFlags();
            updateLayout();
            rebuildScreen();
			break;
			
		case 7:
			app.goBack();
			break;
			
		case 5:
			app.goBack();
			break;
			
		case 6:
			app.goBack();
			break;
		
		case 8:
			app.goBack();
			break;
		}
	}
	
	
	public void onSelect() {
		switch (mode) {
		case 2:
		case 9:
		case 3:
		case 10:
            refreshGenderBoxes();
			break;
			
		case 4:
			app.setReturnTarget(this);
			if(resultList != null){
				int index = resultList.getSelectedIndex();
				// Relies on the list index matching the data vector order set in buildResultForm.
				SearchItem result = (SearchItem)((Vector)data).elementAt(index);
            	selectedContact = new Contact(result.id, null, null, "none",
            								 8, null);
            	boolean homeUser = selectedContact.network.equals("nimbuzz");
            	Command[] commands = new Command[] {
					new Command(2, "Tambahakan ke kontak", null, true, false),
					new Command(3, "View user profile", null, homeUser, false)};
				ContextMenu menu = ContextMenu.create(commands, this, this, selectedContact.name);
				showPopup(menu);
			}
			break;
		}
	}
	
	
	private void refreshGenderBoxes()
	{
		switch (mode) {
		case 2:
		case 9:
		case 10:
			selectOnlyOne(maleBox, femaleBox, unspecifiedBox);
			break;
		}
	}
	
	
	/**
	 * Only one among the three check boxes can have a check on it.
	 * This mechanism simulates a radio box.
	 * @param m Male
	 * @param f Female
	 * @param u Unspecified
	 */
	private void selectOnlyOne(CheckBoxItem m, CheckBoxItem f, CheckBoxItem u) {
		// The box just checked, the focused one, wins and the other two are cleared. If no box
		// is focused and checked, nothing changes. Null boxes are skipped.
		if (m != null && m.isChecked() && m.isFocused()) {
			if (f != null) f.setChecked(false);
			if (u != null) u.setChecked(false);
		}
		else if (f != null && f.isChecked() && f.isFocused()) {
			if (m != null) m.setChecked(false);
			if (u != null) u.setChecked(false);
		}
		else if (u != null && u.isChecked() && u.isFocused()) {
			if (m != null) m.setChecked(false);
			if (f != null) f.setChecked(false);
		}
	}
	
	
	public void updateMenu() {
		switch (mode) {
		case 2:
		case 9:
		case 10:
			setLeftLabel("OK");
			setRightLabel("Batalkan");
			break;
			
		case 3:
			setLeftLabel("Search");
			setRightLabel("kembali");
			break;
			
		case 4:
			// "Lanjut..." appears only when more results exist. onAction in mode 4 checks the same
			// flag.
			if (hasMore) {
				setLeftLabel("Lanjut...");
			}
			else {
				setLeftLabel(null);
			}
			setRightLabel("kembali");
			break;
			
		case 5:
		case 7:
			setRightLabel("kembali");
			break;
		
		case 6:
		case 8:
			setRightLabel("kembali");
			setLeftLabel("tambahkan");
			break;
		}
	}
	
	
	/**
	 * Returns the scroll offset of the result list, if it is shown.
	 */
	protected int getScrollOffset() {
		// While the result list exists it owns the scroll position and height, not the base
		// screen.
		if (resultList != null) {
			return resultList.getScrollOffset();
		}
		else {
			return super.getScrollOffset();
		}
	}
	
	
	/**
	 * Returns the height of the result list, if it is shown.
	 */
	protected int getScrollRange() {
		if (resultList != null) {
			return resultList.getContentHeight();
		}
		else {
			return super.getScrollRange();
		}
	}
	
	
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
	}
	
	
	private void loadMoreResults() {
		Vector results = ((Vector)data);
		if (results != null) {
			// The next page is requested from the name of the last shown result, passed as maxname
			// with page 1.
			SearchItem searchResult = (SearchItem)results.elementAt(results.size()-1);
			if (searchResult != null) {
				startSearch(lastQuery, 1, searchResult.name);
			}
		}
	}
	
	
	/**
	 * Starts a new search by issuing a server request and showing a
	 * progress dialog until the result arrives.
	 * @param query Search query (words to find).
	 * @param page 0 for a new search, 1 for the next results.
	 * @param maxname Name of the last shown result, or null.
	 */
	public void startSearch(String query, int page, String maxname) {
		// show progress dialog
		app.showDialog(1,
			null, null, "mencari kontak...", this, null);
		
		// tell server to search according to given parameters
		app.getConnection().setListener(this);
		app.getConnection().search(query, page, maxname);
	}
	
	
	/**
	 * Receives the outcome of a server request.
	 * @param item The request item.
	 * @param status The state of the item; 4 when the request failed.
	 */
	public void onResult(InputItem item, int status) {
		if (item instanceof InputItem) {
			// Status 4 means the request failed. If the item still reports success, errorMessage
			// closes the progress dialog and maps error code 10 to "not found". Otherwise the
			// server's message is used, with a generic text when it has none.
			if (status == 4) {
				// the request failed
				String detailedMsg = null;
				if (InputHelper.isSearchResult(item)) {
					// there was result with an error
					detailedMsg = errorMessage(item);
				}
				else {
					detailedMsg = InputHelper.getErrorMessage(item);
					if(detailedMsg == null)
					{
						detailedMsg =  "oop, kerusakan tak diketahui";
					}
				}
				
				// display error alert
				if (detailedMsg != null) {
					app.showMessage(detailedMsg, true, false);
				}
			} else if (InputHelper.isSearchResult(item)) {
				showSearchResults(item);
			}
		}
	}
	
	
	/**
	 * Shows the list of results from the search.
	 * @param inputItem Item that performed search.  It should be a
	 *                  completed item with results to be listed.
	 */
	public void showSearchResults(InputItem inputItem) {
		Vector results = InputHelper.getResults(inputItem);
		boolean last = false;
		int first = 0;
		int lastShown = 0;
		int total = 0;
		if (results != null) {
			InputItem item = inputItem.getItem();
			// Result statuses 0 and 4 mark the last page, so no "more" key is offered.
			int status = InputHelper.getResultStatus(item, results.size());
			switch (status) {
				case 0:
				case 4:
					last = true;
					break;
			}
			if (results.size() > 0) {
				int[] range = InputHelper.getRange(item);
				first = range[0];
				// lastShown is the position of the last result on this page. A range starting at 11
				// with 10 results gives 11 + 10 - 1 = 20.
				lastShown = first + results.size() - 1;
				total = range[1];
			}
		}
		
		// close progress
		app.dismiss();
		// display results
		if (results != null && results.size() > 0) {
			app.showResults(4, results, false, last, first, lastShown, total);
		} else {
			app.showMessage("tidak ditemukan", false, false);
		}
	}
	
	
	/**
	 * Closes the progress dialog and returns the error message for the item.
	 * @param inputItem Item that the error occurred on.
	 */
	private String errorMessage(InputItem inputItem) {
		app.dismiss();
		String msg;
		if (InputHelper.getErrorCode(inputItem) == 10) {
			msg = "tidak ditemukan";
		} else {
			msg = InputHelper.getErrorMessage(inputItem);
			if(msg == null)
			{
				msg = "oop, kerusakan tak diketahui";
			}
		}
		return msg;
	}
	
	
	public void onPrimary(int type) {
		if (type == 49) {
			app.dismiss();
		}
	}
	
	
	public void onDismissed(int type) {
		if (type == 1) {
			// The listener is cleared so a reply arriving after the user dismissed the progress
			// dialog is not handled by this screen.
			app.getConnection().setListener(null);
			app.dismiss();
		}
	}
	
	
	public void onSecondary(int type) {
		if (type == 1) {
			// Type 1 cancels the pending search the same way a dismissal does.
			app.getConnection().setListener(null);
			app.dismiss();
		}
	}
}
