/*
 * Shows one of many popups, questions, progress panels and recording dialogs, chosen by an integer
 * dialog type passed to the constructor. The constructor stores the type, contact, message and
 * listener and sets the inherited wideLayout flag. buildScreen then creates the items for that
 * type, sets the softkey labels through updateMenu and starts a timer for the types that have a
 * timeout. User input comes back through onBack, onAction, onSelect and onCommand. Each of these
 * switches on the same type and either calls the app controller or calls back the listener. The
 * connection checkboxes are static and shared by all instances, and the popup's icon and heights
 * drive the scroll bar overrides.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen is used for all kinds of popups, dialog and info messages. What
 * will be displayed depends on the given dialog type.
 */
public class DialogScreen extends BaseScreen {
	
	/**
	 * Selects layout, softkeys, timeout and input handling everywhere in this class; onAction can
	 * change it from 32 to 39 and rebuild the screen in place.
	 */
	private int dialogType;
	private Contact contact;
	/**
	 * Never null after construction; a null message becomes the empty string.
	 */
	protected String message;
	/**
	 * May be null; every callback site checks it before calling onPrimary or onSecondary.
	 */
	private CommandListener listener;
	
	private TextItem headerItem;
	private TextItem bodyItem;
	private static CheckBoxItem socketOption;
	private static CheckBoxItem httpOption;
	private static CheckBoxItem webOption;
	private static CheckBoxItem alwaysUseOption;
	private static CheckBoxItem dontShowOption;
    /**
     * A new Timer is created for each scheduled timeout and the reference is kept after cancel, so
     * cancelTimeout may cancel an already cancelled timer.
     */
    protected Timer timeoutTimer;
    /**
     * Stays null for types 8 to 10 and 36 to 37, which build item lists instead of a popup; every
     * popup use checks for null first.
     */
    private AlertPanel popup;
    /**
     * Defaults to the fixed caption in buildScreen when nothing was passed, and setPrompt also
     * writes here.
     */
    private String title;
    private String[] options;
    /**
     * Created only for the progress, recording and playback types; getProgress reads its value
     * directly.
     */
    private ProgressBar progressBar;

    /**
     * Constructs a new DialogScreen.
     */
	public DialogScreen(int dialogType, Contact contact, String msg, CommandListener listener) {
		this.dialogType = dialogType;
		this.contact = contact;
		// Keeps message non-null, so popups built from it and the string concatenations in
		// buildScreen never receive null.
		if(msg != null) this.message = msg;
		else this.message = "";
		this.listener = listener;
		// Must run after dialogType is set, because wideLayout depends on it.
		updateFlags();
	}
	
   /**
     * Constructs a new DialogScreen.
     */
    public DialogScreen(int dialogType, Contact contact, String title, String msg, CommandListener listener) {
    	this(dialogType, contact, msg, listener);
    	this.listener = listener;
    	this.title = title;
    }
    
    public DialogScreen(int dialogType, String title, String[] options, CommandListener listener) {
    	// A null message ends up as an empty string through the first constructor; options is
    	// assigned afterwards, and buildScreen uses it only for types 1, 16 and 38.
    	this(dialogType, null, title, null, listener);
    	this.options = options;
    }
    
    /**
     * Wide layout is chosen exactly for the connection choice types 8 to 10 and the call warning
     * types 36 and 37, the only types that add plain items instead of a full-size popup.
     */
    private void updateFlags() {
    	switch(dialogType) {
    	case 8:
    	case 9:
    	case 10:
    	case 36:
    	case 37:
    		wideLayout = true;
    		break;
    	default:
    		wideLayout = false;
    		break;
    	}
    }
    
    public void onShow() {
    	// Showing the screen cancels any pending timeout but never schedules a new one. Only
    	// buildScreen and restartTimeout start a timer.
    	cancelTimeout();
    	if(popup != null) popup.setActive(true);
    }
    
    public void onHide() {
    	// Deactivating here pairs with setActive(true) in onShow, so a popup that is hidden and
    	// shown again resumes its active state.
    	if(popup != null) popup.deactivate();
    }
    
    public void buildScreen() {
    	String str;
		// Any later check against this default caption detects that no title was supplied.
		if(title == null) title = "Talkbridge";
    	// Leaves a four-pixel margin; every popup below is sized to this height, or to this height
    	// minus an icon height where an icon sits above or inside it.
    	int contentHeight = height - 4;
        switch (dialogType) {
        case 1:
        case 16:
        case 38:
			// title cannot be null here after the default above, so this only replaces the default
			// caption with the wait caption, and type 16 gets its own caption.
			if(title == null || title.equals("Talkbridge")) {
				title = "Silakan tunngu...";
				if(dialogType == 16)
					title = "Pemutusan sambungan...";
			}
			// An options array selects the AlertPanel list form; otherwise the message is shown as
			// text.
			if(options != null) {
				popup = new AlertPanel(true, 2, 2,
					this, getAvailableWidth() - 5, contentHeight, dialogFont, options, null, null, true, title);
			} else {
				popup = new AlertPanel(true, 2, 2,
					this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, true, true, null, true, title);
			}
			addItem(popup);
            break;
        case 4:
        case 5:
        case 6:
        	// contact must be non-null for these types; for example, name "Ann" and message "hi"
        	// give "Ann says:", two line breaks, then "hi".
        	str = "" + contact.name + " says:" + "\n\n" + message;
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, str, null, false, true, null, false, "Buzz");
			addItem(popup);
            break;
        case 8:
        case 9:
        case 10:
            str = "Choose a connection:";
        	String socketLabel = "Use socket connection", httpLabel = "Use HTTP connection";
            // Type 8 keeps the neutral header and labels; 9 and 10 offer a retry of the connection
            // that failed while still offering the other one.
            if(dialogType == 9) {
            	str = "Urgh, the socket connection failed!";
            	socketLabel = "Retry socket connection";
            	httpLabel = "Use HTTP connection";
            } else if(dialogType == 10) {
            	str = "Urgh, the HTTP connection failed!";
            	socketLabel = "Use socket connection";
            	httpLabel = "Retry HTTP connection";
            }
            // These option fields are static, so the most recent connection dialog built replaces
            // the items that onSelect reads.
            headerItem = new TextItem(width / 2, 17, 2, 0, 2, 2, this, str, font);
            addItem(headerItem);
            socketOption = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, app.getResources().getImage("nimbuzzonline"), null, null, socketLabel);
			addItem(socketOption);
			httpOption = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font, app.getResources().getImage("nimbuzzonline"), null, null, httpLabel);
			addItem(httpOption);
			webOption = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font, app.getResources().getImage("nimbuzzonline"), null, null, "Use Talkbridge Web");
			addItem(webOption);
			alwaysUseOption = new CheckBoxItem(0, 20, 8, 2, 2, 2, this, dialogFont, 1, "Always use this connection");
			addItem(alwaysUseOption);
			// A stored choice of 1, 2 or 3 means the user asked to always use a connection, so the
			// box starts checked; 0 leaves it unchecked.
			if(app.getSettings().connectionChoice > 0)
				alwaysUseOption.setChecked(true);
            break;
        case 11:
        case 12:
        case 13:
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "Connection to the Talkbridge server failed, either because of (temporary) insufficient network coverage or incorrect network settings on your phone. Please visit http://services.talkbridge.example/redir/mobile/website, adjust your settings and try again, or use Talkbridge Web Client.", null, false, true, null, false, "Info");
			addItem(popup);
            break;
        case 14:
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, false, true, null, false, "Info");
			addItem(popup);
            break;
        case 17:
        	str = "Sambungan terputus dari" + contact.name + ". Do you want to reconnect?";
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, str, null, false, true, null, false, "Question");
			addItem(popup);
            break;
        case 18:
        	str = "In 10 seconds you will be redirected to Talkbridge Web. Press 'Other' if you want to choose a different way to use Talkbridge.";
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, str, null, false, true, null, false, "Info");
			addItem(popup);
            break;
        case 19:
        	Image img = app.getResources().getImage("gtalkonline");
        	// The icon is added to the screen above the popup, so the popup height is reduced by
        	// the icon's height to fit.
        	IconItem iconStatus = new IconItem(2, 20, 4, 0, 0, 0, this, img, Contact.serviceName("gtalk"), titleFont);
        	addItem(iconStatus);
        	str = "You can add Google Talk contacts by selecting 'Add new contact' on the main menu.";
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight - iconStatus.getHeight(), dialogFont, str, null, false, true, null, false, "Info");
			addItem(popup);
        	break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 34:
        case 65:
        	img = null;
        	String name = null;
        	// Maps each service type to its online icon and display name; the default branch is
        	// never reached from the outer case list, because every outer case has an inner case.
        	switch(dialogType) {
        	case 34:
        		img = app.getResources().getImage("msnonline");
            	name = Contact.serviceName("msn");
        		break;
        	case 24:
        		img = app.getResources().getImage("gtalkonline");
            	name = Contact.serviceName("gtalk");
        		break;
        	case 20:
        		img = app.getResources().getImage("aimonline");
            	name = Contact.serviceName("aim");
        		break;
        	case 21:
        		img = app.getResources().getImage("icqonline");
            	name = Contact.serviceName("icq");
        		break;
        	case 22:
        		img = app.getResources().getImage("yahooonline");
            	name = Contact.serviceName("yahoo");
        		break;
        	case 23:
        		img = app.getResources().getImage("skypeonline");
            	name = Contact.serviceName("skype");
        		break;
        	case 25:
        		img = app.getResources().getImage("hyvesonline");
            	name = Contact.serviceName("hyves");
        		break;
        	case 26:
        		img = app.getResources().getImage("xmpponline");
            	name = Contact.serviceName("xmpp");
        		break;
        	case 65:
        		img = app.getResources().getImage("gadugaduonline");
            	name = Contact.serviceName("gadugadu");
        		break;
        	default:
        		break;
        	}
        	// the icon is handed to the popup instead of being added to the screen
        	iconStatus = new IconItem(2, 20, 8, 0, 8, 0, this, img, name, titleFont);
    		// For example, if serviceName returns "ICQ" for type 21, the text reads "The ICQ
    		// service is not (yet) running.", followed by the rest of the sentence.
    		str = "The " + name + " service is not (yet) running. It will be available soon!  ";
            popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight - iconStatus.getHeight(), dialogFont, str, null, false, true, iconStatus, false, "Info");
			addItem(popup);
            break;
        case 28:
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "Welcome to Talkbridge!\n\nChoose 'Start test' to test your data connection.", null, false, true, null, false, "Info");
			addItem(popup);
            break;
		case 29:
		case 30:
		case 31:
			// Only type 29 shows the spinner; 30 keeps the Info caption and 31 shows Error.
			boolean spinner = false;
			String caption = "Info";
			if(dialogType == 29) {
				spinner = true;
				caption = "Menyambung";
			} else if(dialogType == 31)
				caption = "Error";
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, false, true, null, spinner, caption);
			addItem(popup);
			break;
        case 32:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "With Talkbridge you can also call and chat on other instant messaging networks.\n\nDo you want to sign in to other communities?", null, false, true, null, false, "Question");
			addItem(popup);
            break;
		case 35:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "Sambungan terputus dari" + contact.name + ", because you signed in at another location.", null, false, true, null, false, "Info");
			addItem(popup);
            break;
        case 36:
        case 37:
        	name = null;
        	// A missing contact or contact name falls back to "Group" in the title and in the type
        	// 37 warning.
        	if(contact != null)
        		name = contact.name;
        	if(name == null) name = "Group";
			setTitle(FormFactory.createTitle(titleFont, width, "Calling to " + name + "")); 
			// Created unchecked regardless of the stored hideCallWarning value;
			// saveDontShowSetting later compares the two.
			dontShowOption = new CheckBoxItem(0, 20, 6, 2, 2, 2,
					this, dialogFont, 1, "Jangan perlihatkan lagi");
			addItem(dontShowOption);
			
			String warningText = "You are setting up a call with Talkbridge Voice. " +
          	  "This means you make a local call to our server from which we connect you for free to the number you entered. " +
          	  "Wherever in the world that might be. Therefore, only the usual local minutes will be charged for this call. Please wait...";
			if(dialogType == 37) warningText = "You are making a direct call to " + name + ". " +
          	  "On some phones you may need to switch back manually to Talkbridge or restart Talkbridge after the call.";
			// bodyItem is reassigned on the next line, so the field ends up holding the message
			// item, while both items stay added to the screen.
			bodyItem = new TextItem(0, 20, 4, 4, 2, 2, this, warningText, dialogFont);
			addItem(bodyItem);
        	bodyItem = new TextItem(0, 20, 4, 4, 2, 2, this, message, dialogFont);
			addItem(bodyItem);
			break;
        case 39:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "Dengan Talkbridge kamu bisa bertemu teman baru. Perbaiki profil kamu gar mereka dapat menemukanmu", null, false, true, null, false, "Question");
			addItem(popup);
            break;
        case 43:
        case 44:
        case 46:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, false, true, null, false, "Question");
			addItem(popup);
            break;
		case 45:
			setTitle(FormFactory.createTitle(titleFont, width, "Phone number")); 
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, false, true, null, false, "Info");
			addItem(popup);
            break;
		case 47:
        case 48:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, false, true, null, false, "Question");
			addItem(popup);
            break;
		case 51:
		case 52:
		case 67:
			int sidePadding = 6;
			// The last argument makes the bar as tall as one line of the dialog font.
			progressBar = new ProgressBar(0, 17, 2, 0, sidePadding, sidePadding, this, dialogFont, null, dialogFont.getHeight());
			progressBar.setIndeterminate(true);
			progressBar.setShowText(false);
			String progressTitle = "Mengirim file";
			String progressText = "The file is being sent. Depending on the size this can take a few minutes.";
			if(dialogType == 52) {
				progressTitle = "Mengirim pesan";
				progressText = "The voice message is being sent. Depending on the size, this can take some time.";
			}
			if(dialogType == 67) {
				progressTitle = "Mengambil file";
				progressText = "The file is being downloaded. Depending on the size this can take a few minutes.";
			}
			// This AlertPanel form wraps the progress bar; the bar is indeterminate because the
			// transfer size is not known here.
			popup = new AlertPanel(this, getAvailableWidth() - 5, contentHeight, dialogFont, progressBar, true, progressTitle, progressText);
			addItem(popup);
			break;
        case 53:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "browser akan di buka untuk mengambil file. Lanjutkan?", null, false, true, null, false, "Question");
			addItem(popup);
            break;
        case 54:
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "The browser will be started to go to the Talkbridge " +
        		"contact page. Do you want to continue?", null, false, true, null, false, "Question");
			addItem(popup);
            break;
        case 58:
			setTitle(FormFactory.createTitle(titleFont, width, "Voice message to " + contact.name + "")); 
        	String[] data = new String[3];
        	data[0] = "Record";
        	data[1] = contact.name;
        	// The 30000 ms shown in the prompt matches the 30000 ms recording limit that type 59
        	// sets below.
        	data[2] = FormFactory.formatTime(30000L);
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, Messages.format(5, data), null, false, true, null, false, "Pesan suara");
			addItem(popup);
            break;
        case 59:
        case 63:
			String wrappedTitle;
        	if(dialogType == 59) {
				wrappedTitle = FormFactory.createTitle(titleFont, width, "Voice message to " + contact.name + ""); 
        	} else {
				wrappedTitle = FormFactory.createTitle(titleFont, width, "Audio test"); 
        	}
        	setTitle(wrappedTitle);
			sidePadding = 6;
			progressBar = new ProgressBar(0, 17, 2, 0, sidePadding, sidePadding, this, dialogFont, null, dialogFont.getHeight());
			progressBar.setIndeterminate(true);
			progressBar.setShowText(false);
        	// Type 59 records a voice message limited to 30000 ms, and type 63 is a 5000 ms audio
        	// test; both start recording automatically.
        	popup = new AlertPanel(this, getAvailableWidth() - 5, contentHeight, dialogFont, progressBar, false, wrappedTitle, "Recording...");
        	// The value is a 24-bit RGB color with only the red channel set.
        	popup.setColor(0xff0000);
        	popup.setLive(true);
        	popup.setAutoStart(true);
        	if(dialogType == 59)
	        	popup.setTimeLimit(30000L);
        	else
	        	popup.setTimeLimit(5000L);
        	popup.setVisibleBar(true);
			addItem(popup);
            break;
        case 60:
        case 64:
        	if(dialogType == 60) {
				wrappedTitle = FormFactory.createTitle(titleFont, width, "Voice message to " + contact.name + ""); 
        	} else {
				wrappedTitle = FormFactory.createTitle(titleFont, width, "Audio test"); 
        	}
        	setTitle(wrappedTitle);
			sidePadding = 6;
			progressBar = new ProgressBar(0, 17, 2, 0, sidePadding, sidePadding, this, dialogFont, null, dialogFont.getHeight());
			progressBar.setIndeterminate(true);
			progressBar.setShowText(false);
        	popup = new AlertPanel(this, getAvailableWidth() - 5, contentHeight, dialogFont, progressBar, false, wrappedTitle, "Playing your recorded voice message...");
        	popup.setVisibleBar(true);
        	// The app's player item is added before the popup, so it comes first in the item
        	// order; type 64 also gets a 6500 ms timeout in scheduleTimeout.
        	addItem(app.getPlayerItem());
			addItem(popup);
            break;
        case 61:
			setTitle(FormFactory.createTitle(titleFont, width, "Voice message to " + contact.name + "")); 
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "The phone couldn't record your voice. Please, try again by speaking louder or closer to the phone.", null, false, true, null, true, "Info");
			addItem(popup);
            break;
        case 62:
			setTitle(FormFactory.createTitle(titleFont, width, "Audio test")); 
        	popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, "Before sending your first voice message, Talkbridge will" +
						" check if your phone supports audio recording.\nPlease say something after you have pressed '" + "Record" + "'.", null, false, true, null, false, "Info");
			addItem(popup);
            break;
        case 66:
			sidePadding = 6;
			progressBar = new ProgressBar(0, 17, 2, 0, sidePadding, sidePadding, this, dialogFont, null, dialogFont.getHeight());
			progressBar.setIndeterminate(true);
			// Unlike the other progress bars, this playback bar shows its text.
			progressBar.setShowText(true);
        	popup = new AlertPanel(this, getAvailableWidth() - 5, contentHeight, dialogFont, progressBar, false, "Playing...", "Pesan suara dari" + contact.name + "");
        	addItem(popup);
            break;
        case 68:
        case 69:
			setTitle(FormFactory.createTitle(titleFont, width, "Error"));
        	str = "An error has occurred while downloading the voice message.";
        	if(dialogType == 69)
        		str = "Sorry, the message cannot be fully downloaded because there is not enough memory. " +
        				"It is possible that you would not be able to listen to the whole message.";
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, str, null, false, true, null, false, "Info");
			addItem(popup);
        	break;
        default:
        	// The wrapped title is the caption unless the type maps to a fixed one; 38 is handled
        	// in the first case, so its check here never matches.
        	str = FormFactory.createTitle(font, width, title);
            if (dialogType == 2 || dialogType == 3 || dialogType == 38 || dialogType == 49) {
                str = "Info";
			} else if (dialogType == 7) {
                str = "Question";
			} else if (dialogType == 40) {
                str = "Error";
			}			
			popup = new AlertPanel(true, 2, 2,
				this, getAvailableWidth() - 5, contentHeight, dialogFont, message, null, false, true, null, false, str);
			addItem(popup);
            break;
        }
		// Labels are set after the items exist, and the timeout starts last so it never fires
		// before the screen is built.
		updateMenu();
		scheduleTimeout();
    }
    
    /**
     * Starts the automatic timeout for the dialog types that have one.
     */
    public void scheduleTimeout() {
    	// Zero means no timeout; for example, type 2 closes after 2000 ms, type 18 after 10000 ms
    	// to match its "In 10 seconds" text, and type 1 after 60000 ms.
    	int timeout = 0;
        switch (dialogType) {
        case 1:
        	timeout = 60000;
        	break;
        case 2:
        	timeout = 2000;
        	break;
        case 16:
        	timeout = 10000;
        	break;
        case 18:
        	timeout = 10000;
        	break;
        case 64:
        	timeout = 6500;
        	break;
        default:
        	break;
        }
        if(timeout != 0) {
            timeoutTimer = new Timer();
            // Runs a TimeoutTask for this screen once after the delay, on the Timer's own
            // background thread.
            timeoutTimer.schedule(new TimeoutTask(this), timeout);
        }
    }
    
    public void cancelTimeout() {
    	// After cancel, java.util.Timer discards pending tasks, so a timeout that has not fired
    	// yet never runs.
    	if(timeoutTimer != null)
    		timeoutTimer.cancel();
    }
    
    public void restartTimeout() {
    	cancelTimeout();
    	// Cancelling first stops two timers from running for one screen.
    	scheduleTimeout();
    }
    
    public void paint(Graphics g) {
    }
	
    public boolean handleKey(int keyCode, int gameAction) {
        // No key is consumed by this screen itself.
        return false;
    }
    
	public void onCommand(Command command) {
		int id = command.id;
		// Commands are only handled for type 31, whose softkeys register command ids 1 and 2 in
		// updateMenu.
		if(dialogType == 31) {
            switch (id) {
            case 1: // Restart test
            	// Both checks keep a missing controller or service type from throwing; nothing
            	// happens in that case.
            	if(app != null) {
            		ServiceType serviceType = app.getServiceType();
            		if(serviceType != null) 
           				serviceType.restart();
            	}
    			break;
            case 2: // web client
            	if(app != null) {
            		app.showWebClient();
            	}
    			break;
            default:
            	break;
            }
		}	
	}
	
	public void onBack() {
		if(dialogType == 4) {
			// Type 4 opens a chat with the contact and type 5 opens the contact, so contact must
			// be non-null for both.
			app.getChatManager().openChat(contact, false);
		} else if(dialogType == 5) {
			app.openContact(contact);
		} else if(dialogType == 6)
			app.showMenu(1);
		else if (dialogType == 9) {
			app.performAction(11, null, null, null);
		} else if (dialogType == 10) {
			app.performAction(12, null, null, null);
		} else if (dialogType == 8) {
			app.performAction(13, null, null, null);
		} else if (dialogType == 18) { // Other
			// The timer is cancelled and the icon stopped before leaving, so the 10 second
			// redirect cannot fire after the user picked another way.
			if(timeoutTimer != null)
				timeoutTimer.cancel();
			if(popup != null && popup.getIcon() != null) popup.getIcon().stop();
			app.performAction(8, null, null, null);
		} else if (dialogType == 32) {
			Settings settings = app.getSettings();
			settings.showOtherNetworks = true;
	        // The flag is saved before the screen is switched, so it persists even if the next
	        // screen fails.
	        SettingsStore.save(settings);
			app.showScreen(20);
		} else if (dialogType == 28) {
			app.showHome();
		} else if (dialogType == 30) {
			app.reconnect();
		} else if (dialogType == 36 || dialogType == 37) {
			// Requires the static dontShowOption built for types 36 and 37; the choice is saved
			// before the listener starts or cancels the call.
			saveDontShowSetting();
			if(listener != null)
				listener.onPrimary(dialogType);
		} else if (dialogType == 39) {
            Settings settings = app.getSettings();
            settings.profileSetupDone = true;
			// The profile prompt is marked done with the current timestamp, and then the profile
			// is opened with mode 7.
			settings.profileTimestamp = Nimbuzz.getTimestamp();
	        SettingsStore.save(settings);
			app.showProfile(null, 7);
		} else if (dialogType != 20 && dialogType != 21 && dialogType != 22 && dialogType != 23
				&& dialogType != 24 && dialogType != 34 && dialogType != 25 && dialogType != 26
				&& dialogType != 65 && dialogType != 67 && listener != null) {
			listener.onPrimary(dialogType);
		}
	}
		
    public void onAction() {
		if (dialogType == 11) {
			// Types 11 to 13 map to app actions 9, 10 and 8 respectively.
			app.performAction(9, null, null, null);
		} else if (dialogType == 12) {
			app.performAction(10, null, null, null);
		} else if (dialogType == 13) {
			app.performAction(8, null, null, null);
		} else if (dialogType == 4 || dialogType == 5 || dialogType == 6) {
			app.goBack();
		} else if(dialogType == 32) {
			Settings settings = app.getSettings();
			settings.showOtherNetworks = true;
	        SettingsStore.save(settings);
			// The type must change before updateFlags and rebuildScreen so the rebuilt screen gets
			// the layout, items and softkeys of type 39.
			dialogType = 39;
			updateFlags();
			rebuildScreen();
        } else if(dialogType == 31 || dialogType == 30 || dialogType == 29 || dialogType == 28) {
            app.dismiss();
    	} else if(dialogType == 35) {
            if(listener != null)
                listener.onSecondary(dialogType);
    	} else if(dialogType == 36 || dialogType == 37) {
    		saveDontShowSetting();
            if(listener != null)
                listener.onSecondary(dialogType);
    	} else if(dialogType == 3 || dialogType == 40 || dialogType == 45) {
    		// these dialogs have no secondary action
        } else if(dialogType == 39) {
            Settings settings = app.getSettings();
            settings.profileSetupDone = true;
			settings.profileTimestamp = Nimbuzz.getTimestamp();
	        SettingsStore.save(settings);
			app.showProfile();
    	} else if(dialogType == 44 || dialogType == 43 || dialogType == 46 || dialogType == 47 || dialogType == 48) {
	        if(listener != null)
	        	listener.onSecondary(dialogType);
        } else {
	        // The generic path stops the timer and any icon animation before notifying the
	        // listener, so a pending timeout cannot fire afterwards; types 8, 9, 10 and 18 take
	        // this path too.
	        if(timeoutTimer != null) 
	        	timeoutTimer.cancel();
	        if(popup != null && popup.getIcon() != null) 
	        	popup.getIcon().stop();
	        if(listener != null)
	        	listener.onSecondary(dialogType);
        }
        // These types are closed after the branch above has run, so their listener call and timer
        // cancel happen first.
        if(dialogType == 18 ||
        		dialogType == 9 ||
        		dialogType == 10 || 
        		dialogType == 8) {
            app.dismiss();
        }
    }
    
    /**
     * Stores the "don't show again" choice of the call warning if it changed.
     */
    private void saveDontShowSetting() {
    	// Writes and saves only when the checkbox differs from the stored value, avoiding a
    	// settings write when nothing changed.
    	if(app.getSettings().hideCallWarning != dontShowOption.isChecked()) {
    		app.getSettings().hideCallWarning = dontShowOption.isChecked();
    		app.saveSettings();
    	}
    }
    
    public void onSelect() {
    	if(dialogType == 9 || dialogType == 10 ||
    			dialogType == 8) { 
    		// Fire on "Always use this connection" only ticks the box; an option is still to choose.
    		if(getFocusedItem() == alwaysUseOption) return;
    		// The connection options exist only after buildScreen has run for one of these types,
    		// since they are static and set only there.
    		Settings settings = app.getSettings();
    		if(alwaysUseOption.isChecked()) {
    			// Encoding: 1 means socket, 2 means HTTP and 3 means any other focused item, such
    			// as the web option; an unchecked box stores 0, meaning ask again.
    			if(getFocusedItem() == socketOption) settings.connectionChoice = 1;
    			else if(getFocusedItem() == httpOption) settings.connectionChoice = 2;
    			else settings.connectionChoice = 3;
    		} else {
    			settings.connectionChoice = 0;
    		}
	        SettingsStore.save(settings);
	        
			// Settings are saved before connecting, so the stored choice survives even if the
			// connection attempt fails. Once the choice is stored, the chosen option's
			// action is taken.
			if(getFocusedItem() == socketOption) { // socket
				// Mode 1 matches the socket choice and mode 2 the HTTP choice; the mode is set
				// before connect so the connection uses it.
				app.getServiceType().setMode(1);
				app.connect(app, true);
			} else if(getFocusedItem() == httpOption) { // HTTP polling
				app.getServiceType().setMode(2);
				app.connect(app, true);
			} else if(getFocusedItem() == webOption) { // web client
				app.showWebClient();
			}
    	}
    }
	
	/**
	 * Sets the softkey labels for each type; type 16 keeps whatever labels it already has, and
	 * types 11 to 13 set only the left label.
	 */
	public void updateMenu() {
    	switch(dialogType) {
        case 2:
		case 3:
		case 40:
		case 45:
		case 49:
		case 68:
		case 69:
			setLeftLabel(null);
			setRightLabel("OK");
			break;
        case 4:
        case 5:
        case 6:
			setLeftLabel("Abaikan");
			setRightLabel("Terima");
			break;
        case 7:
        case 14:
        case 17:
        case 32:
        case 39:
        case 43:
        case 44:
        case 46:
        case 47:
        case 48:
        case 53:
        case 54:
			setLeftLabel("No");
			setRightLabel("Ya");
	    	break;
        case 8:
        case 9:
        case 10:
            setLeftLabel("Keluar");
        	setRightLabel("Help");
            break;
        case 11:
        case 12:
        case 13:
        	setLeftLabel("Back");
            break;
        case 16:
        	break;
        case 18:
            setLeftLabel("Keluar");
        	setRightLabel("Other");
        	break;
        case 28:
            setLeftLabel("Keluar");
        	setRightLabel("Mulai percobaan");
        	break;
        case 30:
            setLeftLabel("Keluar");
        	setRightLabel("Teruskan");
        	break;
        case 31:
        	// Command ids 1 and 2 here are the ids onCommand switches on for type 31.
        	Command[] commands = new Command[2];
        	commands[0] = new Command(1, "Restart test");
        	commands[1] = new Command(2, "Talkbridge Web Client");
        	setCommands(commands);
            setLeftLabel("Keluar");
        	break;
        case 33:
            setLeftLabel("Keluar");
        	setRightLabel(null);
        	break;
        case 36:
		case 37:
			setLeftLabel("Cancel");
			setRightLabel("Call");
	    	break;
        case 58:
        case 61:
			setLeftLabel("Cancel");
        	setRightLabel("Record");
			break;
        case 59:
        	setLeftLabel("Stop");
        	setRightLabel(null);
        	break;
        case 60:
        case 64:
        case 66:
			setLeftLabel("Stop");
        	setRightLabel(null);
			break;
        case 62:
        	setLeftLabel("Cancel");
        	setRightLabel("Record");
			break;
        default:
        	// Every type not listed gets a lone Cancel softkey.
        	setRightLabel(null);
        	setLeftLabel("Cancel");
            break;
    	}
	}
	
    protected void drawScrollBar(Graphics g, int x) {
		// When a visible popup has an icon, a plain line runs from just below the icon down to the
		// footer instead of the base scroll bar.
		if(popup != null && popup.getIcon() != null && 
				!popup.isHidden()) {
        	g.drawLine(x, top + popup.getIcon().getHeight() + 3, x, bottom - footerHeight);
		} else {
	        super.drawScrollBar(g, x);
		}
    }
	
    protected int getScrollY() {
		if(popup != null && popup.getIcon() != null && 
				!popup.isHidden()) {
    		// Example: height 200 and icon height 20 give a range of 178; y starts at top plus 23
    		// and moves by offset times 178 divided by the scroll range.
    		int range = height - popup.getIcon().getHeight() - 2;
    		// getScrollRange returns the popup's view height here, and a zero view height would
    		// make this integer division throw ArithmeticException.
    		int y = top + popup.getIcon().getHeight() + 3 - (getScrollOffset() * range / getScrollRange());
    		// Pulls the thumb up one pixel when it would touch the line just above the footer.
    		if(y + thumbHeight > bottom - footerHeight - 1) y--;
    		return y;
		} else {
			return super.getScrollY();
		}
    }
    
    protected int getScrollOffset() {
		if(popup != null && !popup.isHidden()) {
			// While the popup is visible, its content height and view height replace the base
			// scroll values used by getScrollY.
			return popup.getContentHeight();
		}
		return super.getScrollOffset();
    }
	
    protected int getScrollRange() {
		if(popup != null && !popup.isHidden()) {
			return popup.getViewHeight();
		}
		return super.getScrollRange();
    }
	
    public boolean isConnectionChoice() {
        // Only type 8, the plain connection choice, counts; the retry types 9 and 10 do not.
        return (dialogType == 8);
    }
    
    /**
     * This sets the popup's body text, not a caption. The stored title only takes effect if
     * buildScreen runs afterwards.
     */
    public void setPrompt(String str) {
    	this.title = str;
    	if(popup != null)
 		    popup.setText(str);
    }
    
    public void setProgress(int value) {
		// Progress updates reach only the file and voice transfer types 51, 52, 66 and 67; other
		// types, or a missing popup, ignore the value.
		if ((dialogType == 67 || 
				dialogType == 66 || 
				dialogType == 51 || 
				dialogType == 52) && popup != null) {
			popup.setProgress(value);
        }
    }
    
    public void stopAnimation() {
		// Also covers the recording types 59 and 63, which have an animated bar but receive no
		// progress values.
		if ((dialogType == 67 ||
				dialogType == 66 || 
				dialogType == 51 || 
				dialogType == 52 ||
				dialogType == 59 ||
				dialogType == 63) && popup != null) {
			popup.stopAnimation();
        }
    }
	
    public int getProgress() {
		if ((dialogType == 67 ||
				dialogType == 66 || 
				dialogType == 51 || 
				dialogType == 52) && progressBar != null)
        	return progressBar.getValue();
		// Zero is returned both for types without a progress bar and when the bar is missing.
		return 0;
    }
    
	public boolean isDismissable() {
		// Waits, questions, call warnings, transfers and recording dialogs cannot be dismissed;
		// every other type, such as 2, 3, 40 or 49, can.
		if (dialogType == 1
				|| dialogType == 7
				|| dialogType == 8
				|| dialogType == 4
				|| dialogType == 5
				|| dialogType == 6
				|| dialogType == 14
				|| dialogType == 32
				|| dialogType == 33
				|| dialogType == 37
				|| dialogType == 36
				|| dialogType == 38
				|| dialogType == 39
				|| dialogType == 43
				|| dialogType == 46
				|| dialogType == 44
				|| dialogType == 45
				|| dialogType == 47
				|| dialogType == 48
				|| dialogType == 51
				|| dialogType == 52
				|| dialogType == 67
				|| dialogType == 66
				|| dialogType == 68
				|| dialogType == 69
				|| dialogType == 53
				|| dialogType == 54
				|| dialogType == 58
				|| dialogType == 59
				|| dialogType == 60
				|| dialogType == 61
				|| dialogType == 62
				|| dialogType == 63
				|| dialogType == 64)
			return false;
		return true;
	}
	
	public void setTimeLimit(long timeLimit) {
    	// Ignored until buildScreen has created a popup, and for types that never build one.
    	if(popup != null) {
        	popup.setTimeLimit(timeLimit);
    	}
	}
	
	public void setAnimating(boolean animating) {
    	if(popup != null) {
        	popup.setAnimating(animating);
    	}
	}

	// Accessors used by TimeoutTask.
	static int getDialogType(DialogScreen screen) {
		return screen.dialogType;
	}

	static AlertPanel getPopup(DialogScreen screen) {
		return screen.popup;
	}

	static AppController getOwner(DialogScreen screen) {
		// Returns the app controller field inherited from BaseScreen.
		return screen.app;
	}

	static CommandListener getListener(DialogScreen screen) {
		return screen.listener;
	}
}
