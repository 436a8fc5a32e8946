/*
 * Runs one screen whose contents, soft keys and key handling all depend on the integer mode:
 * buildScreen dispatches to a builder, and user actions change mode, then rebuild. Uploads start
 * in sendFile and continue in onResult through the accept, ready, progress and complete replies,
 * matched against requestId. Voice downloads start in startTransfer, collect stream chunks in
 * onResult with a DataReceiver thread, and end in resetTransfer and playMedia. The camera
 * viewfinder and the audio playback share the player field, and mediaBytes carries the photo or
 * voice bytes between capture, playback and upload.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * One screen whose content follows mode: file and voice downloads (10-15), gallery list (20-21)
 * and categories (51), camera (30), photo preview (31), voice message sending (40), audio test
 * (41), downloaded voice playback (42) and forwarding (50). Every mode change is followed by
 * updateAnimationTimer and rebuild.
 */
public class FileTransferScreen extends BaseScreen implements CommandListener, KeyEventListener, PlayerListener, Callback, DialogListener {
	/**
	 * Modes 20 and 21 index this by the list's current row, so its order must match the strings
	 * passed to itemList.
	 */
	private Vector items; // vector of FileItem objects

	/**
	 * The file that a detail, forward or upload step acts on: set by the constructor or by the
	 * gallery selection in onSelect, or built in onAction just before sendFile reads its name and
	 * size.
	 */
	private FileItem fileInfo;

	private boolean hasRecipients = false;

	/**
	 * Upload targets, and in mode 50 the contacts offered for forwarding; forwardList row i stands
	 * for recipients[i], which forwardFile relies on.
	 */
	private Contact[] recipients;

	private TextFieldItem descriptionField;

	/**
	 * Id of the current upload, taken from the clock in sendFile; onResult acts on upload replies
	 * only when their id equals it, and resetPhotoState sets it to "0" so that replies to the
	 * earlier id no longer match.
	 */
	private String requestId;

	private PhotoPreview photoPreview;

	private int mode;

	private ChatRoomList itemList; // list of files in online gallery

	// actions for file download screens
	private LinkItem downloadButton;

	private LinkItem playButton;

	private LinkItem deleteItemButton;

	private LinkItem deleteVoiceButton;

	private LinkItem forwardButton;

	/**
	 * Holds 20 or 21 while a detail view opened from the gallery is shown; goBackFromItem and
	 * onSecondary switch back to it.
	 */
	private int savedMode; // for going back after download / deletion

	/**
	 * Set to 13, 14 or 15 by buildVoiceDownloadScreen; restoreMode returns to it when playback in
	 * mode 42 ends or is cancelled.
	 */
	private int returnMode; // mode to restore after playing a voice message

	/**
	 * onPrimary also uses it to drop the deleted entry from savedItems.
	 */
	private int selectedIndex; // index of file or voice message that is downloaded / deleted

	/**
	 * The gallery list kept while detail mode 10 or 13 is open; goBackFromItem restores items from
	 * it.
	 */
	private Vector savedItems;

	/**
	 * Viewfinder of the camera player, set only in startCamera and cleared by releasePlayer.
	 */
	private VideoControl videoControl;

	/**
	 * Snapshot image made in onData; buildPhotoPreviewScreen adds only the title while it is null.
	 */
	private Image previewImage;

	private TextFieldItem filenameField;

	/**
	 * Inbox position from the three-argument constructor; with -1, goBackFromItem calls
	 * showInbox(8) instead.
	 */
	private int returnIndex = -1;

	/**
	 * Set when the screen is opened with mode 32; leaving the camera, preview or gallery list then
	 * goes through goBackToTarget instead of goBack.
	 */
	private boolean legacyMode = false;

	/**
	 * Shared by the camera viewfinder (mode 30) and audio playback (modes 40, 41, 42);
	 * releasePlayer, stopPlayer and playerUpdate each close it and set it to null.
	 */
	private Player player;

	/**
	 * Bytes of the captured photo, of the recording passed in by setMediaBytes, or of a downloaded
	 * voice message built by resetTransfer; uploads and startRecordedPlayback read it.
	 */
	private byte[] mediaBytes;

	private LinkItem listenButton;

	private LinkItem recordAgainButton;

	/**
	 * Recording length in milliseconds, used for the title text, the playback countdown, the
	 * upload duration and the sent-event text.
	 */
	private long durationMs = 0;

	/**
	 * Sequence number of the last accepted stream chunk; with 65535 the next expected number is
	 * (char) 65536, which wraps to 0, so the first chunk must carry sequence 0.
	 */
	private char lastChunkChar = 65535;

	/**
	 * Static, so one value is shared by every instance of this screen; true from startTransfer
	 * until resetTransfer, and only then does an accepted chunk wake the receiver and get
	 * acknowledged.
	 */
	private static boolean transferring = false;

	/**
	 * Decoded chunk payloads in arrival order, turned into mediaBytes by resetTransfer.
	 */
	private StringBuffer receivedData = null;

	/**
	 * Stream size from the offer; hasEnoughMemory compares free memory against twice this value.
	 */
	private long expectedLength = 0;

	private int chunkCount = 0;

	/**
	 * Made for each transfer in startTransfer, started on the stream offer and notified after each
	 * accepted chunk; resetTransfer drops it.
	 */
	private DataReceiver dataReceiver = null;

	/**
	 * True from a successful player start until END_OF_MEDIA, a successful stopPlayer or
	 * resetTransfer; playMedia returns at once while it is set.
	 */
	private boolean playing = false;

	/**
	 * Set when the user cancels or a chunk is refused; later stream messages are then ignored and
	 * resetTransfer clears mediaBytes instead of keeping the partial data.
	 */
	private boolean aborted = false;

	/**
	 * Stream name onSecondary refuses on cancel; onResult overwrites it with the id of every
	 * stream message.
	 */
	private String ibbStreamName = "Nimbuzz_FT_GetIBBFile";

	/**
	 * Length of the message being played, read by the playback thread through getDurationSeconds.
	 */
	private int durationSeconds = 0;

	private PlaybackThread playbackThread = null;

	private ChatRoomList forwardList;

	private ChatRoomList galleryList;

	/**
	 * Mode to return to when forwarding ends; set by startForward and read by onAction,
	 * forwardFile and onBack.
	 */
	private int previousMode;

	/**
	 * Icons in the slot order image, sound, video, voice, which typeIndex and the category menu
	 * index into.
	 */
	private Image[] typeIcons;

	/**
	 * Stores the gallery rows (items, for modes 20 and 21) and the upload targets, remaps mode 32
	 * to the camera, and marks the screen ready.
	 */
	public FileTransferScreen(int mode, Vector items, boolean hasRecipients, Contact[] recipients) {
		super();

		this.mode = mode;
		this.items = items;
		this.hasRecipients = hasRecipients;
		this.recipients = recipients;

		// Mode 32 is shown as camera mode 30. legacyMode then routes back navigation and upload
		// completion through goBackToTarget.
		if (this.mode == 32) {
			this.mode = 30;
			legacyMode = true;
		}

		updateAnimationTimer();
		markReady();
	}

	/**
	 * Opens a screen for one file; modes 10 to 15 need file to be non-null because their builders
	 * read its fields directly.
	 */
	public FileTransferScreen(int mode, FileItem file) {
		super();

		this.mode = mode;
		this.fileInfo = file;

		if (this.mode == 32) {
			this.mode = 30;
			legacyMode = true;
		}

		updateAnimationTimer();
		markReady();
	}

	/**
	 * Only the forwarding list (mode 50) animates: the timer is made once and reused, and in any
	 * other mode an existing timer is disabled, not dropped.
	 */
	private void updateAnimationTimer() {
		switch (mode) {
		case 50:
			if (animationTimer == null) {
				animationTimer = new AnimationTimer(1, this.font, this.itemHeight, this);
			}
			animationTimer.setEnabled(true);
			break;
		default:
			if (animationTimer != null) {
				animationTimer.setEnabled(false);
			}
			break;
		}

	}

	private void markReady() {
		initialized = true;
	}

	/**
	 * Same as the two-argument form, plus the inbox position goBackFromItem reopens for modes 11
	 * and 14.
	 */
	public FileTransferScreen(int mode, FileItem file, int index) {
		this(mode, file);
		this.returnIndex = index;
	}

	/**
	 * Soft labels are set first, so when startCamera fails its setLeftLabel(null) is not
	 * overwritten; mode 42 has no case here and builds nothing.
	 */
	public void buildScreen() {
		updateMenu();

		switch (this.mode) {
		case 10:
		case 11:
		case 12:
			buildFileDownloadScreen();
			break;
		case 13:
		case 14:
		case 15:
			buildVoiceDownloadScreen();
			break;
		case 20:
		case 21:
			buildOnlineGalleryScreen();
			break;
		case 30:
			startCamera();
			break;
		case 31:
			buildPhotoPreviewScreen();
			break;
		case 40:
			buildVoiceMessageScreen();
			break;
		case 41:
			buildAudioTestScreen();
			break;
		case 50:
			buildForwardScreen();
			break;
		case 51:
			buildGalleryScreen();
			break;
		}
	}

	/**
	 * Category menu; onSelect maps rows 0 to 4 to the filters all, voicemessage, audio, video and
	 * image, in the same order as these row texts.
	 */
	private void buildGalleryScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Online gallery"));

		loadTypeIcons();

		// Icon slot per row: voice 3, sound 1, video 2, image 0, and -1 for the All row, the same
		// value typeIndex gives for a type it does not know.
		int iconIndexes[] = { -1, 3, 1, 2, 0, };
		galleryList = new ChatRoomList(this.width, this.viewHeight, 2, this,
				this.app.getResources().getImage("file"), this.typeIcons, iconIndexes, this.font);
		this.addItem(galleryList);

		galleryList.setItems(new String[] { "All", "Voice messages", "Sounds", "Videos", "Images" });
	}

	/**
	 * Builds the names in recipients order, so list row i and recipients[i] describe the same
	 * contact; with recipients null no list is added.
	 */
	private void buildForwardScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "File forwarding"));

		if (recipients != null) {
			this.forwardList = new ChatRoomList(this.width, this.viewHeight, 4, this, 1, this.font);
			this.addItem(forwardList);
			forwardList.setPrompt("To whom do you want to forward this file?", this.font);

			int len = recipients.length;
			String[] names = new String[len];

			for (int i = 0; i < len; i++) {
				Contact contact = recipients[i];
				names[i] = contact.name;
				// the network is only shown for contacts outside the home network
				if (!contact.network.equals("nimbuzz")) {
					names[i] += " (" + contact.community + ")";
				}
			}

			this.forwardList.setItems(names);
		}
	}

	/**
	 * Reads recipients and mediaBytes directly, so both must be set before this mode is built; one
	 * recipient is named, more show a shared label.
	 */
	private void buildVoiceMessageScreen() {
		String to = "Multiple contacts";
		if (recipients.length == 1) {
			to = recipients[0].name;
		}

		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Voice message to " + to + ""));
		String sFileSize = Localizer.formatSize(Localizer.toKilobytes(mediaBytes.length));
		String duration = FormFactory.formatTime(durationMs);
		String existingMessageText = Messages.format(1, new String[] { to, duration, sFileSize });
		addItem(new AlertScreen(0, 20, 10, 0, 2, 2, this, existingMessageText, this.font));

		listenButton = new LinkItem(0, 20, 0, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				"Listen to recorded message");
		listenButton.setSelectable(true);
		addItem(listenButton);

		recordAgainButton = new LinkItem(0, 20, 0, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				"Record message again");
		recordAgainButton.setSelectable(true);
		addItem(recordAgainButton);
	}

	private void buildAudioTestScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Audio test"));

		String listen = "Listen";
		addItem(new AlertScreen(0, 20, 10, 0, 2, 2, this, "Press '" + listen
				+ "' to listen to your recorded message. If you can hear the message, "
				+ "the audio recording works correctly.", this.font));

		listenButton = new LinkItem(0, 20, 6, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				listen);
		listenButton.setSelectable(true);
		addItem(listenButton);
	}

	private void buildOnlineGalleryScreen() {
		// Clearing the bytes here makes a voice message opened next from the list show "Download
		// and play" and be fetched anew, not play the previous message.
		mediaBytes = null;

		if (items != null) {
			setTitle(FormFactory.createTitle(this.titleFont, this.width, "Online gallery"));

			if(typeIcons == null) {
				loadTypeIcons();
			}
			String[] texts = new String[items.size()];
			String[] subtexts = new String[items.size()];
			// For a null FileItem the text stays null and the icon index 0; a subtext stays null
			// when the file has no description.
			int[] iconIndexes = new int[items.size()];

			// build text array
			for (int i = 0; i < items.size(); i++) {
				FileItem file = (FileItem) items.elementAt(i);
				String textLines[] = null;

				if (file != null) {
					texts[i] = file.getDisplayName();
					if (file.description != null) {
						subtexts[i] = "Description: " + file.description;
					}
					iconIndexes[i] = typeIndex(file.type);
				}
			}

			// build list etc.
			itemList = new ChatRoomList(this.width, this.viewHeight, 2, this,
					app.getResources().getImage("file"), typeIcons, iconIndexes, this.font);
			itemList.setSubtexts(subtexts);
			itemList.setItems(texts);

			addItem(itemList);
		}
	}

	/**
	 * Detail view for a non-voice file: modes 11 and 12 open with a received-from heading, mode 10
	 * with a From line only when a sender name is known.
	 */
	private void buildFileDownloadScreen() {
		String from = "";

		setTitle(FormFactory.createTitle(this.titleFont, this.width, "File download"));

		if (!Localizer.isEmpty(fileInfo.senderId)) {
			from = fileInfo.getSenderName();
		}

		String fromStr = "";
		if (from != null && !from.equals("")) {
			fromStr = from;
		}

		int fileNameLayout = 0;
		if (this.mode == 11 || this.mode == 12) {
			String headingStr = "You received a file from " + fromStr + ".";
			addItem(new AlertScreen(0, 20, 6, 0, 2, 2, this, headingStr, this.font));
		} else {
			if (fromStr != null && !fromStr.equals("")) {
				addItem(new AlertScreen(0, 20, 6, 0, 2, 2, this, "From: " + fromStr, this.font));
			} else {
				// no from: need to draw more text for file name here
				fileNameLayout = 6;
			}
		}

		String fileNameStr = "File name: " + this.fileInfo.name + "";
		addItem(new AlertScreen(0, 20, fileNameLayout, 0, 2, 2, this, fileNameStr, this.font));

		// Whole kilobytes by integer division: a 1500 byte file shows 1 kB, and anything under
		// 1024 bytes shows 0 kB.
		String size = Long.toString(fileInfo.size / 1024);

		String sizeStr = "File size: " + size + " kB";
		addItem(new AlertScreen(0, 20, 0, 0, 2, 2, this, sizeStr, this.font));

		if (fileInfo.description != null && !fileInfo.description.equals("")) {
			String descStr = "Description: " + fileInfo.description;
			addItem(new AlertScreen(0, 20, 0, 0, 2, 2, this, descStr, this.font));
		}

		// create button to download file and add to gallery
		int downloadLayout = 4;
		downloadButton = new LinkItem(0, 20, downloadLayout, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				"Download file to your phone");
		downloadButton.setSelectable(true);
		addItem(downloadButton);

		forwardButton = new LinkItem(0, 20, 0, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				"Forward file");
		forwardButton.setSelectable(true);
		addItem(forwardButton);

		deleteItemButton = new LinkItem(0, 20, 0, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				"Delete file from your online gallery");
		deleteItemButton.setSelectable(true);
		addItem(deleteItemButton);

		addItem(new AlertScreen(0, 20, 4, 0, 2, 2, this, "Downloading files can affect your data usage.", this.font));
	}

	private void buildVoiceDownloadScreen() {
		// Recorded first so restoreMode can bring this exact view back after playback in mode 42.
		returnMode = mode;
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Voice message download"));

		String from = "";
		if (!Localizer.isEmpty(fileInfo.senderId)) {
			from = fileInfo.getSenderName();
		}

		String fromStr = "";
		if (from != null && !from.equals("")) {
			fromStr = from;
		}
		int durationLayout = 0;
		if (fromStr != null && !fromStr.equals("")) {
			addItem(new AlertScreen(0, 20, 6, 0, 2, 2, this, "From: " + fromStr, this.font));
		} else {
			durationLayout = 6;
		}

		String duration = String.valueOf(fileInfo.duration);

		String durationStr = "Duration: " + duration + " s";
		addItem(new AlertScreen(0, 20, durationLayout, 0, 2, 2, this, durationStr, this.font));

		String date = fileInfo.date;

		String dateStr = "Date: " + date + "";
		addItem(new AlertScreen(0, 20, 0, 0, 2, 2, this, dateStr, this.font));

		if (fileInfo.description != null && !fileInfo.description.equals("")) {
			String descStr = "Description: " + fileInfo.description;
			addItem(new AlertScreen(0, 20, 0, 0, 2, 2, this, descStr, this.font));
		}

		// create button to download file and add to gallery
		int downloadLayout = 4;
		String playText = "Download and play";
		// Once a download has filled mediaBytes the button only plays; restoreMode rebuilds this
		// view after playback, so the label then reads Play.
		if (mediaBytes != null) {
			playText = "Play";
		}
		playButton = new LinkItem(0, 20, downloadLayout, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				playText);
		playButton.setSelectable(true);
		addItem(playButton);

		deleteVoiceButton = new LinkItem(0, 20, 0, 0, 4, 2, this,
				Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null,
				"Delete file from your online gallery");
		deleteVoiceButton.setSelectable(true);
		addItem(deleteVoiceButton);

		addItem(new AlertScreen(0, 20, 4, 0, 2, 2, this, "Downloading files can affect your data usage.", this.font));
	}

	/**
	 * Opens a capture player and centres its viewfinder in the view, shrinking it first when the
	 * source is larger than the view allows.
	 */
	private void startCamera() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Take photo"));

		try {
			// The image capture locator is tried first; if creating that player throws, the video
			// capture locator is used.
			try {
				player = Manager.createPlayer("capture://image");
			} catch (Exception ex) {
				player = Manager.createPlayer("capture://video");
			}

			player.realize();

			videoControl = (VideoControl) player.getControl("VideoControl");

			if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.app.getCanvas());
				int srcWidth = videoControl.getSourceWidth();
				int srcHeight = videoControl.getSourceHeight();

				try {
					int availableWidth = this.width - 16;
					int availableHeight = this.viewHeight - 16;
					// Scales are in thousandths so the fit stays in integers: a 640x480 source in
					// a 240 wide, 300 high view has 224x284 available, giving widthScale 350 and
					// heightScale 591.
					int widthScale = (1000 * availableWidth) / srcWidth;
					int heightScale = (1000 * availableHeight) / srcHeight;

					// A resize happens only when the source is too large in at least one
					// direction; a source that fits keeps its own size.
					if (widthScale < 1000 || heightScale < 1000) {
						// set new size that is smaller than source width and height
						if (widthScale < heightScale) {
							// common case -> make picture smaller in horizontal size
							int newWidth = (srcWidth * widthScale) / 1000;
							int newHeight = (srcHeight * widthScale) / 1000;
							videoControl.setDisplaySize(newWidth, newHeight);
						} else {
							int newWidth = (srcWidth * heightScale) / 1000;
							int newHeight = (srcHeight * heightScale) / 1000;
							videoControl.setDisplaySize(newWidth, newHeight);
						}
					}
				} catch (MediaException me) {
					// resizing the viewfinder may not be supported
				}

				int displayWidth = videoControl.getDisplayWidth();
				int displayHeight = videoControl.getDisplayHeight();
				// In the example, a 240 wide view and a 224 wide display leave 8 pixels each side,
				// and 300 and 168 place the display 66 pixels below top.
				int xOffset = (this.width - displayWidth) / 2; // display center horizontally
				int yOffset = this.top + (this.viewHeight - displayHeight) / 2; // display center vertically
				videoControl.setDisplayLocation(xOffset, yOffset);

				if (player != null) {
					player.start();
				}
				videoControl.setVisible(true);
			} else {
				this.app.showDialog(40, null,
						"Sorry, but your phone doesn't allow taking photos from a 3rd party application like Chatterbox.",
						this);
			}
		} catch (OutOfMemoryError ome) {
			// Memory exhaustion is reported through AppController instead of the camera message
			// below.
			AppController.reportOutOfMemory();
		} catch (Exception e) {
			// text for user: no access to camera
			addItem(new AlertScreen(1, 20, 4, 0, 2, 2, this,
					"Sorry, but your phone doesn't allow taking photos from a 3rd party application like Chatterbox.",
					this.font));
			// Removing the left label disables capturing, because onAction in mode 30 acts
			// only when leftLabel is set.
			setLeftLabel(null);
		}
	}

	/**
	 * Shows only the title when onData received no image bytes.
	 */
	private void buildPhotoPreviewScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Photo preview"));

		if (previewImage != null) {
			int x = this.width / 2;
			addItem(new HeaderItem(x, 17, 6, 4, 2, 0, this, previewImage));

			String size = Long.toString(mediaBytes.length / 1024);

			String sizeStr = "File size: " + size + " kB";
			addItem(new AlertScreen(0, 20, 6, 0, 2, 2, this, sizeStr, this.font));

			// The default name is "NIM" plus the current milliseconds. onAction appends the
			// extension when sending.
			String timestamp = "NIM" + System.currentTimeMillis();
			filenameField = new TextFieldItem(0, 20, 6, 0, 2, 2, this, this.font, TextField.ANY, 200, "Filename", this.titleFont);
			filenameField.setText(timestamp);
			addItem(filenameField);

			addItem(new AlertScreen(0, 20, 8, 0, 2, 2, this,
					"Enter a name for the file or a personal message (optional).", this.font));

			// optional description of the file
			descriptionField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, this.font, TextField.ANY, 200, "Description",
					this.titleFont);
			addItem(descriptionField);

			addItem(new AlertScreen(0, 20, 8, 2, 2, 2, this, "Sending files can affect your data usage.", this.font));
		}
	}

	/**
	 * In modes 20 and 21 the Delete label is set only while the gallery has entries.
	 */
	public void updateMenu() {
		switch (this.mode) {
		case 13:
		case 14:
		case 15:
			setLeftLabel(null);
			setRightLabel("Back");
			break;
		case 20:
		case 21:
			if (items != null && items.size() > 0) {
				setLeftLabel("Delete");
			}
			setRightLabel("Back");
			break;
		case 30:
			setLeftLabel("Capture");
			setRightLabel("Back");
			break;
		case 31:
			setLeftLabel("Send");
			setRightLabel("Back");
			break;
		case 40:
			setLeftLabel("Send");
			setRightLabel("Cancel");
			break;
		case 41:
			setLeftLabel("Listen");
			setRightLabel("Cancel");
			break;
		case 10:
		case 11:
		case 12:
			setLeftLabel(null);
			setRightLabel("Back");
			break;
		case 50:
			setLeftLabel("Send");
			setRightLabel("Back");
			break;
		case 51:
			setLeftLabel(null);
			setRightLabel("Back");
			break;
		}
	}

	public void paint(Graphics g) {
	}

	public boolean handleKey(int keyCode, int gameAction) {
		return false;
	}

	public void onCommand(Command c) {
	}

	/**
	 * Replaces recipients with the contacts of one group, so the forwarding list and forwardFile
	 * index the same array; previousMode keeps the mode forwarding returns to.
	 */
	private void startForward() {
		// offer all contacts
		Vector allContacts = this.app.findGroup("Semua").getContacts();
		recipients = new Contact[allContacts.size()];
		allContacts.copyInto(recipients);
		previousMode = mode;
		mode = 50;
		updateAnimationTimer();
		rebuildScreen();
	}

	/**
	 * Handles the left soft key; each mode checks its own input before starting a request.
	 */
	public void onAction() {
		switch (mode) {
		case 50:
			if (forwardList != null) {
				int selectedCount = forwardList.countSelected();
				if (selectedCount == 0) {
					app.showMessage("There are no contacts selected.", true, false);
				} else {
					// Forwarding started from a file detail view sends fileInfo; otherwise the
					// file comes from the gallery list's current row.
					if (previousMode == 10 || previousMode == 11 || previousMode == 12) {
						forwardFile(selectedCount, fileInfo);
					} else {
						if (itemList != null) {
							int selectedIndex = itemList.getCurrentIndex();
							if (items != null && items.size() > 0) {
								FileItem file = (FileItem) items.elementAt(selectedIndex);
								forwardFile(selectedCount, file);
							}
						}
					}
				}
			}
			break;
		case 40:
			// Voice messages get a generated name of VM, the current milliseconds and J.amr, with
			// their byte count as size.
			String fileName = "VM" + System.currentTimeMillis();
			fileName += "J.amr";
			fileInfo = new FileItem(fileName, false, null, "" + mediaBytes.length, null);
			sendFile();
			break;
		case 41:
			startAudioTest();
			break;
		case 20:
		case 21:
			if (itemList != null) {
				int selectedIndex = itemList.getCurrentIndex();
				if (items != null && items.size() > 0) {
					FileItem file = (FileItem) items.elementAt(selectedIndex);
					// Voice messages are named in the question by sender and date, other files by
					// name; onPrimary deletes the row when it gets code 7.
					if (file.type.equals("voicemessage")) {
						app.showDialog(7, null, Messages.format(3, new String[] { file.senderId, file.date }), this);
					} else {
						app.showDialog(7, null, "Do you want to delete "
								+ file.name + " from your online gallery?", this);
					}
				}
			}
			break;
		case 30:
			if (leftLabel != null) {
				openPhotoPreview();
			}
			break;
		case 31:
			// The name must be non-empty and pass FormFactory.isValidName before anything is sent.
			if (Localizer.isEmpty(filenameField.getText())) {
				app.showMessage("The filename field is empty.", true, false);
			} else if (!FormFactory.isValidName(filenameField.getText())) {
				app.showMessage("The file name contains invalid characters. Whitespace, ', \", &, /, :, <, > and @ are not allowed", true, false);
			} else {
				String name = filenameField.getText();

				// The configured photo MIME type picks the extension, falling back to the resource
				// default when unset or empty.
				String mimeType = this.app.getSettings().photoMimeType;
				if (mimeType == null || mimeType.equals("")) {
					mimeType = Resources.getDefaultImageType();
				}
				String ext = Resources.getExtension(mimeType);

				// use ".jpg" or other mimetype as extension for the file
				name += ("." + ext);

				fileInfo = new FileItem(name, false, null, "" + mediaBytes.length, this.descriptionField.getText());
				sendFile();
			}
			break;
		}
	}

	/**
	 * Collects the flagged contacts in list order; the array is sized by selectedCount, so the
	 * flags must hold exactly that many true entries.
	 */
	private void forwardFile(int selectedCount, FileItem file) {
		boolean[] selectedFlags = forwardList.getSelectedFlags();
		Contact[] recipientArray = new Contact[selectedCount];
		int index = 0;

		for (int i = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				recipientArray[index] = recipients[i];
				index++;
			}
		}

		// Mode is restored before the request goes out, so the forwarded reply in onResult sees
		// the detail mode again and leaves it through goBackFromItem.
		if (file != null) {
			mode = previousMode;
			updateAnimationTimer();
			rebuildScreen();
			app.showDialog(1, null, "The file is being forwarded...", this);

			app.getConnection().setListener(this);
			app.getConnection().forward(recipientArray, file.name);
		}
	}

	/**
	 * Starts the upload handshake: the screen becomes the connection listener, and onResult starts
	 * the transfer on acceptance, sends mediaBytes when ready and finishes on completion.
	 */
	private void sendFile() {
		this.app.uploadSize = fileInfo.size;

		boolean isVoice = false;
		long duration = 0;
		// Only mode 40 uploads are marked as voice with the recording length; they show screen 52,
		// all others screen 51.
		if (this.mode == 40) {
			isVoice = true;
			duration = durationMs;
			this.app.showScreen(52, this);
		} else {
			this.app.showScreen(51, this);
		}

		// A fresh id for each upload; onResult matches replies against it.
		this.requestId = "" + System.currentTimeMillis();

		this.app.getConnection().setListener(this);
		String descr = null;
		if (this.descriptionField != null) {
			descr = this.descriptionField.getText();
		}
		this.app.getConnection().uploadFile(recipients, this.fileInfo.name, fileInfo.size + "", descr,
				this.requestId, isVoice, duration);
	}

	/**
	 * Shows a waiting dialog and has PhotoPreview take the snapshot from the running viewfinder.
	 */
	private void openPhotoPreview() {
		this.app.showDialog(38, null, "Preparing the photo preview ...", this);
		this.photoPreview = new PhotoPreview(this);
		this.photoPreview.setApp(app);
		this.photoPreview.takeSnapshot(videoControl);
	}

	/**
	 * Handles the right soft key: detail views leave through goBackFromItem, the gallery list
	 * returns to the category menu unless in legacy mode, and forwarding returns to previousMode.
	 */
	public void onBack() {
		switch (mode) {
		case 13:
		case 14:
		case 15:
			goBackFromItem();
			break;
		case 10:
		case 11:
		case 12:
			goBackFromItem();
			break;
		case 20:
		case 21:
			if (legacyMode) {
				this.app.goBackToTarget();
			} else {
				mode = 51;
				updateAnimationTimer();
				rebuildScreen();
			}
			break;
		case 30:
			// The camera player is closed before leaving the screen.
			releasePlayer();
			if (legacyMode) {
				this.app.goBackToTarget();
			} else {
				this.app.goBack();
			}
			break;
		case 31:
			if (legacyMode) {
				this.app.goBackToTarget();
			} else {
				this.app.goBack();
			}
			break;
		case 40:
			this.app.goBack();
			break;
		case 41:
			this.app.goBack();
			break;
		case 50:
			mode = previousMode;
			updateAnimationTimer();
			rebuildScreen();
			break;
		case 51:
			this.app.goBack();
			break;
		}
	}

	/**
	 * Stops the player only when it is started, ignoring a stop failure so close still runs;
	 * videoControl is cleared even when no player exists.
	 */
	private synchronized void releasePlayer() {
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (MediaException e) {
				}
			}

			player.close();
			player = null;
		}

		videoControl = null;
	}

	/**
	 * Handles selection; in detail views and the recording screens the focused link button decides
	 * the action.
	 */
	public void onSelect() {
		if (mode == 20 || mode == 21) {
			if (itemList != null && items != null && items.size() > 0) {
				selectedIndex = itemList.getCurrentIndex();
				fileInfo = (FileItem) items.elementAt(selectedIndex);

				// Marks the opened gallery item as read before its detail view is built.
				ContactRepository.setRead(6, fileInfo.id, true);

				// Kept so goBackFromItem and onSecondary can return to this list.
				savedMode = mode;
				savedItems = items;

				if (fileInfo.type != null && fileInfo.type.equals("voicemessage")) {
					mode = 13;
				} else {
					mode = 10;
				}

				updateAnimationTimer();
				rebuildScreen();
			}
		} else if (this.mode == 30 && leftLabel != null) {
			openPhotoPreview();
		} else if (this.mode == 40) {
			if (listenButton != null && listenButton.isFocused()) {
				startRecordedPlayback();
				// Playback starts first, then dialog 60 shows a countdown of the recording length;
				// onSecondary stops playback when that dialog is cancelled.
				Contact recipient = Contact.combine(recipients);
				this.app.setCountdown(durationMs);
				this.app.showDialog(60, recipient, null, this);
			} else if (recordAgainButton != null && recordAgainButton.isFocused()) {
				this.app.restartRecording();
			}
		} else if (this.mode == 41) {
			if (listenButton != null && listenButton.isFocused()) {
				startAudioTest();
			}
		} else if (this.mode == 51) {
			if (galleryList != null) {
				switch (galleryList.getCurrentIndex()) {
				case 0:
					this.app.galleryFilter = "all";
					this.app.loadGallery(this);
					break;
				case 1:
					this.app.galleryFilter = "voicemessage";
					this.app.loadGallery(this);
					break;
				case 2:
					this.app.galleryFilter = "audio";
					this.app.loadGallery(this);
					break;
				case 3:
					this.app.galleryFilter = "video";
					this.app.loadGallery(this);
					break;
				case 4:
					this.app.galleryFilter = "image";
					this.app.loadGallery(this);
					break;
				}
			}

		} else if (isDownloadMode()) {
			if (downloadButton != null && downloadButton.isFocused()) {
				// goBackFromItem runs first, so the download goes on after the detail view is
				// left.
				goBackFromItem();
				this.app.showDialog(1, null, "Start downloading file...", this);
				this.app.getConnection().setListener(this);
				this.app.getConnection().downloadFile(fileInfo.name);
			} else if (deleteItemButton != null && deleteItemButton.isFocused()) {
				this.app.showDialog(7, null, "Do you want to delete "
						+ fileInfo.name + " from your online gallery?", this);
			} else if (forwardButton != null && forwardButton.isFocused()) {
				// forward file
				startForward();
			}
		} else if (isVoiceDownloadMode()) {
			if (playButton != null && playButton.isFocused()) {
				// Downloaded bytes play directly; otherwise they are fetched first, and the stream
				// close in onResult starts playback.
				if (mediaBytes != null) {
					playMedia();
				} else {
					startTransfer();
				}
			} else if (deleteVoiceButton != null && deleteVoiceButton.isFocused()) {
				this.app.showDialog(7, null, Messages.format(3, new String[] { fileInfo.senderId, fileInfo.date }),
						this);
			}
		}
	}

	/**
	 * Plays the recording with a fixed countdown of 5000 ms in dialog 64.
	 */
	private void startAudioTest() {
		startRecordedPlayback();
		app.setCountdown(5000);
		app.showDialog(64, null, null, this);
	}

	private void playMedia() {
		// ignore while a playback is still running
		if (playing) {
			return;
		}

		// Mode 42 is set before playback starts, so onMediaError, playerUpdate and onSecondary
		// treat this as downloaded voice playback. restoreMode later returns to returnMode, which
		// buildVoiceDownloadScreen recorded.
		mode = 42;

		// The sender is wrapped in a bare Contact for dialog 66, and the PlaybackThread reads
		// durationSeconds through getDurationSeconds.
		if (mediaBytes != null) {
			startRecordedPlayback();
			Contact sender = new Contact(null, fileInfo.getSenderName(), null, null, 0, null);
			app.showDialog(66, sender, null, this);
			durationSeconds = fileInfo.duration;
			playbackThread = new PlaybackThread(this);
			playbackThread.start();
		} else {
			// With no bytes the mode 42 set above is undone at once.
			restoreMode();
			this.app.refresh();
		}
	}

	/**
	 * A camera permission failure leaves the screen, other permission failures show a file-system
	 * message, and other camera errors show dialog 40, which onPrimary answers by leaving the
	 * camera.
	 */
	public void onError(Exception e) {
		if (e instanceof SecurityException && this.mode == 30) {
			releasePlayer();
			if (legacyMode) {
				this.app.goBackToTarget();
			} else {
				this.app.goBack();
			}
			this.app.refresh();
		} else if (e instanceof SecurityException) {
			this.app
					.showMessage(
							"Chatterbox didn't get permission to read the file system of your phone in order to select a file.",
							false, false);
		} else {
			if (this.mode == 30) {
				releasePlayer();

				if (e instanceof SecurityException) {
					this.app.showDialog(40, null,
							"Chatterbox didn't get permission to take a photo.", this);
				} else {
					this.app
							.showDialog(
									40,
									null,
									"Oops. An error occurred while taking the photo. It's possible that the configured resolution is not supported. Please check your camera settings.",
									this);
				}
			} else {
				this.app.showMessage(e.getMessage(), true, false);
			}
		}
	}

	/**
	 * Hides and stops the viewfinder, switches to the preview mode and keeps the snapshot bytes;
	 * the player is released only after the image has been created.
	 */
	public void onData(byte[] phBytes) {
		videoControl.setVisible(false);

		if (player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}

		this.mode = 31;
		updateAnimationTimer();
		this.mediaBytes = phBytes;
		// Only the branch without bytes rebuilds the screen here.
		if (mediaBytes != null) {
			previewImage = Image.createImage(mediaBytes, 0, mediaBytes.length);
			new ImageDecoder(this).start();
		} else {
			rebuildScreen();
			this.app.refresh();
		}

		releasePlayer();
	}

	/**
	 * Dispatches connection replies by status: 4 carries error checks, 3 upload, delete and
	 * forward results, and 2 the stream that delivers a voice message.
	 */
	public void onResult(InputItem result, int status) {
		if (result instanceof InputItem) {

			if (status == 4) {
				if (SyncResults.isError(result)) {
					String errorMessage = SyncResults.getErrorMessage(result);
					// A failed voice upload also leaves the recording screen.
					if (this.mode == 40) {
						this.app.goBack();
					}
					if (errorMessage == null) {
						errorMessage = "Oops, an unknown error occurred.";
					}
					this.app.showMessage(errorMessage, true, false);

					this.app.dismiss();
				} else if (InputHelper.getErrorCode(result) == 10
						|| InputHelper.getErrorCode(result) == 1) {
					resetTransfer();
					goBackFromItem();

					String errorMessage = SyncResults.getErrorMessage(result);

					if (errorMessage == null) {
						errorMessage = "Oops, an unknown error occurred.";
					}

					this.app.showMessage(errorMessage, true, false);
				}
			} else if (status == 3) {
				// Replies are acted on only for the current requestId, so answers to a cancelled
				// upload are ignored.
				if (SyncResults.isUploadRequestAccepted(result)) {
					String rId = SyncResults.getRequestId(result);
					if (this.requestId.equals(rId)) {
						this.app.getConnection().setListener(this);
						this.app.getConnection().startUpload(requestId);
					}

				} else if (SyncResults.isUploadReady(result)) {
					String rId = SyncResults.getRequestId(result);
					if (this.requestId.equals(rId)) {

						// The upload is registered with its recipients before the bytes are sent;
						// photos (mode 31) and voice messages (mode 40) both send mediaBytes.
						this.app.registerUpload(requestId, recipients);

						if (photoPreview == null) {
							photoPreview = new PhotoPreview(this);
						}
						photoPreview.setApp(this.app);

						if (mode == 31) {
							photoPreview.sendData(mediaBytes);
						}

						if (mode == 40) {
							photoPreview.sendData(mediaBytes);
						}
					}
				} else if (SyncResults.isUploadProgress(result)) {
					this.app.confirmUpload();
				} else if (SyncResults.isUploadComplete(result)) {
					// Completion leaves the screen and logs an event for the single recipient, or
					// for a shared group entry when several were chosen.
					if (legacyMode) {
						this.app.goBackToTarget();
					} else {
						this.app.goBack();
					}
					this.app.refresh();

					String id = "group";
					String name;

					if (recipients.length > 1) {
						name = "Multiple contacts";
					} else {
						id = recipients[0].id;
						name = recipients[0].name;
					}

					Recipient recipient = new Recipient(0, id, name, null, true);

					if (this.mode == 40) {
						String duration = FormFactory.formatTime(durationMs);
						ContactRepository.addEvent(2, recipient,
								"You have sent a voice message of " + duration + " seconds.");
						this.app.showMessage("The voice message has been sent.", false, false);
					} else {
						String text = "You have sent the file '" + fileInfo.name + "'.";
						if (this.descriptionField != null && this.descriptionField.getText() != null
								&& this.descriptionField.getText().trim().length() > 0) {
							String desc = this.descriptionField.getText().trim();
							text += ("\n\nDescription:\n" + desc + "");
						}
						ContactRepository.addEvent(2, recipient, text);
						this.app.showMessage("The file has been sent.", false, false);
					}
				} else if (SyncResults.isUploadUrl(result)) {
					String fileUrl = SyncResults.getUploadUrl(result);
					this.app.pendingUrl = fileUrl;
					this.app.showScreen(53, this.app);
				} else if (SyncResults.isDeleted(result)) {
					this.app.showMessage("The file has been deleted from your online gallery.", false, false);
				} else if (SyncResults.isForwarded(result)) {
					if (isDownloadMode()) {
						goBackFromItem();
					}
					this.app.showMessage("The file has been forwarded.", false, false);
				}
			} else if (status == 2) {
				// The id is taken from every stream message before the aborted check. This lets
				// onSecondary refuse data on the current stream by name even after an abort.
				ibbStreamName = result.getAttribute("id");

				if (!aborted) {
					// The offer gives the size hasEnoughMemory checks against, and starts the
					// receiver made in startTransfer.
					if (SyncResults.isStreamOffer(result)) {
						expectedLength = SyncResults.getStreamSize(result);
						dataReceiver.start();

						this.app.getConnection().setListener(this);
						this.app.getConnection().requestStream(result.getAttribute("id"));
					} else if (SyncResults.isStreamOpen(result)) {
						this.app.getConnection().setListener(this);
						this.app.getConnection().replyOpen(result.getAttribute("id"), false);
					} else if (SyncResults.isStreamData(result)) {
						// A chunk is kept only when memory allows and its sequence follows the
						// last one; ChunkDecoder decodes the payload before it is appended.
						char chunkChar = SyncResults.getSequence(result);
						if (hasEnoughMemory(chunkChar)) {
							this.app.getConnection().setListener(this);
							// lastChunkChar + 1 is an int, so the cast wraps 65535 + 1 to 0: after
							// a reset only sequence 0 is accepted, then 1, 2 and so on.
							if (chunkChar == (char) (lastChunkChar + 1)) {
								lastChunkChar = chunkChar;
								if (receivedData == null) {
									receivedData = new StringBuffer(new String(ChunkDecoder.decode(SyncResults
											.getStreamData(result))));
								} else {
									receivedData.append(new String(ChunkDecoder.decode(SyncResults
											.getStreamData(result))));
								}
							} else {
								// chunk out of sequence: abort the file transfer
								aborted = true;
								// aborted is set first so resetTransfer clears mediaBytes instead
								// of keeping the partial data.
								resetTransfer();
								this.app.showScreen(68, this);
								this.app.getConnection().replyData(result.getAttribute("id"), true);
							}
							// got a packet
							if (transferring) {
								// notify needs the receiver's monitor, so the wake-up and the
								// acknowledgement happen inside synchronized (dataReceiver); after
								// an abort transferring is false and no acknowledgement follows
								// the refusal.
								synchronized (dataReceiver) {
									dataReceiver.notify();
									this.app.getConnection().replyData(result.getAttribute("id"), false);
								}
							}
						} else {
							// displays a warning and finishes the receiving
							aborted = true;
							resetTransfer();
							this.app.showScreen(69, this);
							this.app.getConnection().replyData(result.getAttribute("id"), true);
						}
					} else if (SyncResults.isStreamClose(result)) {
						// resetTransfer must come before playMedia: it turns receivedData into
						// mediaBytes, and playMedia plays only when mediaBytes is set.
						resetTransfer();
						playMedia();
						this.app.getConnection().setListener(this);
						this.app.getConnection().replyClose(result.getAttribute("id"), false);
					}
				}
			}
		}
	}

	/**
	 * Leaves a detail view according to how it was opened: from the gallery list (10, 13), from
	 * the inbox (11, 14), or from elsewhere (12, 15).
	 */
	private void goBackFromItem() {
		if (mode == 10 || mode == 13) {
			items = savedItems;

			// If deletions emptied the saved list, the detail state is cleared and the screen is
			// left instead of showing an empty gallery.
			if (items != null && items.size() > 0) {
				mode = savedMode;
				updateAnimationTimer();
				rebuildScreen();
			} else {
				fileInfo = null;
				items = null;
				this.app.goBack();
			}
		} else if (mode == 11 || mode == 14) {
			if (returnIndex == -1) {
				this.app.showInbox(8);
			} else {
				this.app.showInbox(returnIndex);
			}
		} else if (mode == 12 || mode == 15) {
			this.app.goBack();
		}
	}

	/**
	 * Handles the confirming answer of a dialog; code 1 is ignored, and each mode acts only on its
	 * own dialog codes.
	 */
	public void onPrimary(int msgCode) {
		if (msgCode != 1) {
			if (isDownloadMode() || isVoiceDownloadMode()) {
				// The entry leaves savedItems before goBackFromItem rebuilds the list from it; if
				// it was the last one, goBackFromItem leaves the screen.
				if ((mode == 10 || mode == 13)
						&& savedItems != null) {
					// the deleted file leaves the saved list
					savedItems.removeElementAt(selectedIndex);
				}
				// Captured before goBackFromItem, which may set fileInfo to null.
				FileItem file = fileInfo;

				goBackFromItem();
				this.app.showDialog(1, null, "The file is being deleted from your online gallery.",
						this);
				this.app.getConnection().setListener(this);
				this.app.getConnection().deleteFile(file.name);
			} else if (mode == 20 || mode == 21) {
				if (msgCode == 7) {
					if (itemList != null) {
						int selectedIndex = itemList.getCurrentIndex();
						if (items != null) {
							FileItem file = (FileItem) items.elementAt(selectedIndex);
							// The row is removed locally before the server replies, and
							// rebuildScreen shows the shorter list.
							items.removeElementAt(selectedIndex);
							this.app.getConnection().setListener(this);
							this.app.getConnection().deleteFile(file.name);
							this.app.showDialog(1, null,
									"The file is being deleted from your online gallery.", this);
							rebuildScreen();
						}
					}
				}
			} else if (mode == 30 && msgCode == 40) {
				if (legacyMode) {
					this.app.goBackToTarget();
				} else {
					this.app.goBack();
				}
			} else if (mode == 41 && msgCode == 7) {
				this.app.finishAudioTest(true, true);
			}
		}
	}

	/**
	 * Handles the cancelling answer of a dialog; code 67 also aborts a running voice download by
	 * refusing its stream.
	 */
	public void onSecondary(int msgCode) {
		if (msgCode == 67) {
			aborted = true;
			this.app.getConnection().replyData(ibbStreamName, true);

			resetTransfer();
		}

		// Modes 10 and 13 return to the saved gallery mode, modes 11, 12, 14 and 15 leave through
		// goBackFromItem, and other modes act by mode and dialog code.
		if (this.mode != 10 && this.mode != 13) {
			if (this.mode != 11 && this.mode != 12 && this.mode != 14 && this.mode != 15) {
				if (this.mode == 31) {
					resetPhotoState();
				} else if (this.mode == 42 && msgCode == 66 || this.mode == 40 && msgCode == 60
						|| this.mode == 41 && msgCode == 64) {
					if (player != null && player.getState() == Player.STARTED) {
						stopPlayer();
					}
					if (this.mode == 42 && msgCode == 66) {
						restoreMode();
					} else if (this.mode == 41 && msgCode == 64) {
						// ask if recorded voice message was audible
						this.app.showDialog(7, null,
								"Could you hear the message you recorded?", this);
						// The follow-up question takes over, so the refresh below is skipped.
						return;
					}
				} else if (this.mode == 41 && msgCode == 7) {
					this.app.showAudioHelp();
					// prevent this.app.refresh()
					return;
				}
			} else {
				goBackFromItem();
			}
		} else {
			mode = savedMode;
			updateAnimationTimer();
			rebuildScreen();
		}

		this.app.refresh();
	}

	private void stopPlayer() {
		try {
			player.stop();
			player.close();
			player = null;
			// playing is cleared only when stop succeeds; on MediaException the player is kept.
			playing = false;
		} catch (MediaException me) {
		}
	}

	/**
	 * Rebuilds the voice download view, so its play label reflects the current mediaBytes.
	 */
	private void restoreMode() {
		mode = returnMode;
		updateAnimationTimer();
		rebuildScreen();
	}

	/**
	 * Photo and voice uploads are cancelled when their dialog is dismissed; an audio test with
	 * playback running stops it and asks whether the recording was heard.
	 */
	public void onDismissed(int msgCode) {
		if (mode == 31) {
			resetPhotoState();
		}

		if (mode == 40) {
			resetPhotoState();
		} else if (mode == 41 && msgCode == 64) {
			if (playing && player != null) {
				stopPlayer();
				this.app.showDialog(7, null,
						"Could you hear the message you recorded?", this);
				return;
			}
		}
		this.app.refresh();
	}

	/**
	 * Closes the current dialog, makes requestId stop matching pending upload replies, and stops
	 * the PhotoPreview if one exists.
	 */
	private void resetPhotoState() {
		this.app.dismiss();
		this.requestId = "0";
		if (photoPreview != null) {
			photoPreview.setRunning(false);
		}
	}

	public void onShow() {
		this.app.setScreenActive(true);
		if (this.photoPreview != null) {
			this.photoPreview.onShown();
		}
	}

	private boolean isDownloadMode() {
		return mode == 10 || mode == 11 || mode == 12;
	}

	private boolean isVoiceDownloadMode() {
		return mode == 13 || mode == 14 || mode == 15;
	}

	// list-based modes delegate these BaseScreen methods to their list view

	protected int getSelectedIndex() {
		if (mode == 20 || mode == 21) {
			if (itemList != null) {
				return itemList.getCurrentIndex();
			}

			return 0;
		}

		if (mode == 50) {
			if (forwardList != null) {
				return forwardList.getCurrentIndex();
			}

			return 0;
		}

		if (mode == 51) {
			if (galleryList != null) {
				return galleryList.getCurrentIndex();
			}

			return 0;
		}

		// Modes without a list view use the base screen's own items.
		return super.getSelectedIndex();
	}

	protected int getItemCount() {
		if (mode == 20 || mode == 21) {
			if (itemList != null) {
				return itemList.getItemCount();
			}

			return 0;
		}

		if (mode == 50) {
			if (forwardList != null) {
				return forwardList.getItemCount();
			}

			return 0;
		}

		if (mode == 51) {
			if (galleryList != null) {
				return galleryList.getItemCount();
			}

			return 0;
		}

		return super.getItemCount();
	}

	public boolean allowsBack() {
		if (this.mode == 31) {
			return false;
		}

		return true;
	}

	/**
	 * Plays mediaBytes as AMR audio; errors from creating, realizing or starting the player go to
	 * onMediaError, and playing is set only after start returns.
	 */
	private void startRecordedPlayback() {
		ByteArrayInputStream inStream = new ByteArrayInputStream(mediaBytes);

		try {
			player = Manager.createPlayer(inStream, "audio/amr");
			player.realize();
			// The listener is registered before start, so END_OF_MEDIA reaches playerUpdate, which
			// closes the player and clears playing.
			player.addPlayerListener(this);
			player.start();
			playing = true;
		} catch (IOException ioe) {
			onMediaError(ioe);
		} catch (MediaException me) {
			onMediaError(me);
		}
	}

	/**
	 * Recording and downloaded playback show a message by exception type, the audio test asks
	 * whether the recording was heard, and other modes do nothing.
	 */
	private void onMediaError(Exception e) {
		switch (mode) {
		case 40:
		case 42:
			if (e instanceof IOException) {
				app.showMessage("An error occured during playback of the audio.", true, false);
			} else if (e instanceof MediaException) {
				app
						.showMessage(
								"Sorry, but your phone doesn't support audio playback by a 3rd party application like Chatterbox.",
								true, false);
			}
			break;
		case 41:
			// ask if recorded voice message was audible
			if (mode == 41) {
				app.showDialog(7, null, "Could you hear the message you recorded?", this);
			}
			break;
		}
	}

	public void onProgress(byte[] chunk, long currentLength) {
	}

	public void onHidden() {
	}

	public void onWarning(Exception e, boolean critical) {
	}

	/** The length of the voice message being played, in seconds (0 unknown). */
	int getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	/**
	 * Only END_OF_MEDIA is handled: the player is closed and playing cleared, then the audio test
	 * asks its question, downloaded playback returns to its view, and recording playback redraws.
	 */
	public void playerUpdate(Player pl, String event, Object arg) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			if (this.player != null) {
				this.player.close();
				this.player = null;
			}

			playing = false;

			if (mode == 41) {
				// ask if recorded voice message was audible
				app.showDialog(7, null, "Could you hear the message you recorded?", this);
			} else if (mode == 42) {
				restoreMode();
				app.refresh();
			} else if (mode == 40) {
				app.refresh();
			}
		}
	}

	public void setMediaBytes(byte[] mediaBytes) {
		this.mediaBytes = mediaBytes;
	}

	/**
	 * Timer step in mode 50: the forwarding list grows by one step and shows its first row again.
	 */
	public synchronized void scrollDown() {
		viewHeight += animationTimer.getStep();

		if (forwardList != null) {
			forwardList.setViewHeight(viewHeight);
			forwardList.setTopIndex(0);
			forwardList.refresh();
		}
	}

	public synchronized void scrollUp() {
		viewHeight -= animationTimer.getStep();

		if (forwardList != null) {
			forwardList.setViewHeight(viewHeight);
		}
	}

	/**
	 * Moves the forwarding list's cursor to the entry matching key; an index of -1 leaves the
	 * selection unchanged.
	 */
	public synchronized void selectByName(String key) {
		if (forwardList == null) {
			return;
		}

		String[] names = forwardList.getItems();

		if (names == null) {
			return;
		}

		int selectedIndex = FormFactory.indexOf(names, key);

		if (selectedIndex != -1) {
			forwardList.setSelectedIndex(selectedIndex);
			forwardList.refresh();
			this.app.refresh();
		}
	}

	/**
	 * Clears leftover state, shows the transfer screen and requests the voice message;
	 * transferring and aborted are set before the request so the first stream messages are
	 * accepted.
	 */
	private void startTransfer() {
		resetTransfer();

		app.showScreen(67, this);

		transferring = true;
		aborted = false;
		// The receiver is created here but only started when the stream offer arrives in
		// onResult.
		dataReceiver = new DataReceiver(this);

		app.getConnection().setListener(this);
		app.getConnection().requestVoiceMessage(fileInfo.name);
	}

	/**
	 * Keeps the received text as mediaBytes unless aborted, when mediaBytes is cleared; with
	 * nothing received, mediaBytes stays as it was, and all stream fields, including the static
	 * flag, are reset.
	 */
	private void resetTransfer() {
		try {
			if (!aborted) {
				if (dataReceiver != null && receivedData != null) {
					mediaBytes = receivedData.toString().getBytes();
				}
			} else {
				mediaBytes = null;
			}

			lastChunkChar = 65535;
			transferring = false;
			receivedData = null;
			expectedLength = 0;
			chunkCount = 0;
			dataReceiver = null;
			playing = false;
		} catch (OutOfMemoryError e) {
			AppController.reportOutOfMemory();
		}
	}

	/**
	 * Requests a garbage collection, then requires free memory above twice the expected size: for
	 * 60000 expected bytes more than 120000 must be free, as the factors of 100 cancel.
	 */
	private boolean hasEnoughMemory(int sequence) {
		boolean enough = false;
		Runtime.getRuntime().gc();
		long mem = Runtime.getRuntime().freeMemory();

		if ((100 * mem) > (2 * 100 * expectedLength)) {
			enough = true;
		}

		return enough;
	}

	/**
	 * Loads the four icons once; the slot order must match typeIndex and the icon indexes in
	 * buildGalleryScreen.
	 */
	private void loadTypeIcons() {
		if (this.typeIcons == null) {
			this.typeIcons = new Image[4];
			this.typeIcons[0] = app.getResources().getImage("filesimage");
			this.typeIcons[1] = app.getResources().getImage("filessound");
			this.typeIcons[2] = app.getResources().getImage("filesvideo");
			this.typeIcons[3] = app.getResources().getImage("filesvoice");			
		}
	}

	/**
	 * Maps a file type to its typeIcons slot; any other string gives -1.
	 */
	private int typeIndex(String type) {
		int typeIndex = -1;
		
		if (type.equals("audio")) {
			typeIndex = 1;
		} else if (type.equals("image")) {
			typeIndex = 0;
		} else if (type.equals("video")) {
			typeIndex = 2;
		} else if (type.equals("voicemessage")) {
			typeIndex = 3;
		}

		return typeIndex;
	}	
}
