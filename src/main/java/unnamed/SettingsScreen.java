/*
 * Builds and runs one settings page chosen by the mode passed to the constructor: contact options
 * (1), sound and vibration for one alert type (2 to 4), the data counter (5), about info (6),
 * connection type (7), font sizes (8) or camera resolution (10). buildScreen sends each mode to
 * its own builder, which creates that page's widgets and sets them from the shared Settings
 * object, and then sets the soft key labels. onAction copies the widget state back into Settings,
 * calls the callback's onSettingsChanged when a value differs, and goes back. onSelect keeps the
 * boxes of a group down to one tick, and on the camera page it starts a test capture whose player
 * start event launches a SyncThread. The dialog callbacks onPrimary, onSecondary and onDismissed,
 * and onResult for the contact sync, finish the reset, sync and capture flows, so buildScreen must
 * run before any of these.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Each widget field is created only by the builder for its own mode, so on any given page most of
 * them stay null and each handler only touches the fields of the mode it checks.
 */
public class SettingsScreen extends BaseScreen implements CommandListener, KeyEventListener, PlayerListener {
    /**
     * Selects the page; the switches handle 1 to 8 and 10, and any other value builds an empty
     * page with no soft key labels.
     */
    private int mode;
    /**
     * Shared Settings object taken from the app and edited in place; only the connection page, the
     * data counter reset and onResult call SettingsStore.save from here.
     */
    private Settings settings;
    private DataCounter dataCounter;
    /**
     * May be null; every call to onSettingsChanged checks it first.
     */
    private ItemListener callback;
    private CheckBoxItem hideInactiveBox;
    private CheckBoxItem sortByCommunityBox;
    private CheckBoxItem autoCollapseBox;
    private CheckBoxItem locationChoiceBox;
    private CheckBoxItem storeContactsBox;
    private CheckBoxItem hideRoomGroupsBox;
    private CheckBoxItem hideGroupPhonebookBox;
    private CheckBoxItem socketBox;
    private CheckBoxItem httpBox;
    private CheckBoxItem webClientBox;
    private CheckBoxItem alwaysUseBox;
    private ProgressBar soundSlider;
    private ProgressBar vibrateSlider;
    private CheckBoxItem smallFontBox;
    private CheckBoxItem mediumFontBox;
    private CheckBoxItem largeFontBox;
    private CheckBoxItem smallMenuFontBox;
    private CheckBoxItem mediumMenuFontBox;
    private CheckBoxItem largeMenuFontBox;
    private CheckBoxItem contactUsButton;
    /**
     * Parallel to resolutionValues: box i stands for value i, and index 0 is always the Default
     * entry.
     */
    private CheckBoxItem[] resolutionBoxes;
    private String[] resolutionValues;
    private CheckBoxItem testResolutionButton;
    /**
     * Set only while the camera page runs its resolution test; both are reset to null when that
     * test fails.
     */
    private Player cameraPlayer;
    private VideoControl videoControl;

    /**
     * Only stores the mode and callback and reads the settings; no widgets exist until buildScreen
     * runs.
     */
    public SettingsScreen(final int mode, final ItemListener callback) {
        this.mode = mode;
        this.callback = callback;
        this.settings = this.app.getSettings();
        this.initFlags();
    }

    /**
     * The alert pages (modes 2-4) turn off horizontal navigation, so left and right reach
     * handleKey, which uses them to preview the focused slider; every other mode keeps
     * horizontal navigation on.
     */
    private void initFlags() {
        switch (this.mode) {
            case 2:
            case 3:
            case 4:
                this.horizontalNavigation = false;
                break;
            default:
                this.horizontalNavigation = true;
                break;
        }
    }

    public void buildScreen() {
        // Horizontal anchor handed to the data counter and about builders, whose text items are
        // laid out from the middle of the screen.
        final int centerX = super.width / 2;
        switch (this.mode) {
            case 1: {
                this.buildContactSettings();
                break;
            }
            case 8: {
                this.buildDisplaySettings();
                break;
            }
            case 2:
            case 3:
            case 4: {
                this.buildNotificationSettings();
                break;
            }
            case 5: {
                this.buildDataCounter(centerX);
                break;
            }
            case 6: {
                this.buildAbout(centerX);
                break;
            }
            case 7: {
                this.buildConnectionSettings();
                break;
            }
            case 10: {
                this.buildCameraSettings();
                break;
            }
        }
        // Runs after the builder so the soft key labels match the page that was just built.
        this.updateMenu();
    }
    
    private void buildDisplaySettings() {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, "Display settings"));
        
        // Both calls return the current size as 1, 2 or 3, matched below against the small, medium
        // and large boxes; any other value leaves that group with no tick.
        final int currentFontSize = ImageLoader.getFontSize();
        final int currentMenuFontSize = ImageLoader.getMenuFontSize();
        
        // Each header is followed by its three size boxes, and onSelect clears the other two boxes
        // of a group when one is chosen.
        final TextItem fontTypeHeader = new TextItem(1, 20, 4, 0, 2, 2, this, "Ukuran huruf", super.textFont);
        this.addItem(fontTypeHeader);
        this.smallFontBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, ImageLoader.smallFont, 2, "Small");
        this.addItem(this.smallFontBox);
        if (currentFontSize == 1) {
            this.smallFontBox.setChecked(true);
        }
        this.mediumFontBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ImageLoader.mediumFont, 2, "Medium");
        this.addItem(this.mediumFontBox);
        if (currentFontSize == 2) {
            this.mediumFontBox.setChecked(true);
        }
        this.largeFontBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ImageLoader.largeFont, 2, "Large");
        this.addItem(this.largeFontBox);
        if (currentFontSize == 3) {
            this.largeFontBox.setChecked(true);
        }
        
        final TextItem menuFontTypeHeader = new TextItem(1, 20, 4, 0, 2, 2, this, "Ukuran huruf pada menu", super.textFont);
        this.addItem(menuFontTypeHeader);
        this.smallMenuFontBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, ImageLoader.smallFont, 2, "Small");
        this.addItem(this.smallMenuFontBox);
        if (currentMenuFontSize == 1) {
            this.smallMenuFontBox.setChecked(true);
        }
        this.mediumMenuFontBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ImageLoader.mediumFont, 2, "Medium");
        this.addItem(this.mediumMenuFontBox);
        if (currentMenuFontSize == 2) {
            this.mediumMenuFontBox.setChecked(true);
        }
        this.largeMenuFontBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ImageLoader.largeFont, 2, "Large");
        this.addItem(this.largeMenuFontBox);
        if (currentMenuFontSize == 3) {
            this.largeMenuFontBox.setChecked(true);
        }
    }

    private void buildContactSettings() {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, "pengaturan kontak"));
        
        this.hideInactiveBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, super.textFont, 1, "sembunyikan kotak tidak aktif");
        this.addItem(this.hideInactiveBox);
        this.sortByCommunityBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.textFont, 1, "sortir menurut Komunitas");
        this.addItem(this.sortByCommunityBox);
        this.autoCollapseBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.textFont, 1, "Auto-collapse groups");
        this.addItem(this.autoCollapseBox);
        this.locationChoiceBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.textFont, 1, "Enable location choice");
        this.addItem(this.locationChoiceBox);
        this.storeContactsBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.textFont, 1, "Store contact list on phone");
        this.addItem(this.storeContactsBox);
        this.hideRoomGroupsBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.textFont, 1, "Sembunyikan grup rum");
        this.addItem(this.hideRoomGroupsBox);
        this.hideGroupPhonebookBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.textFont, 1, "sembunyikan buku telpon grup");
        this.addItem(this.hideGroupPhonebookBox);
        
        // Ticks are set only after all seven boxes are added, so the page opens with the stored
        // values; onAction compares against these same fields.
        this.hideInactiveBox.setChecked(this.settings.hideInactive);
        this.sortByCommunityBox.setChecked(this.settings.sortByCommunity);
        this.autoCollapseBox.setChecked(this.settings.autoCollapse);
        this.locationChoiceBox.setChecked(this.settings.locationChoice);
        this.storeContactsBox.setChecked(this.settings.storeContacts);
        this.hideRoomGroupsBox.setChecked(this.settings.hideRoomGroups);
        this.hideGroupPhonebookBox.setChecked(this.settings.hidePhonebookGroup);
    }

    private void buildNotificationSettings() {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, "Pengaturan Isyarat"));
        String header = "";
        int soundLevel = 0;
        int vibrationLevel = 0;
        // Stored values are converted to slider steps by integer division: callVolume 70 gives
        // step 7, callVibration 1000 gives step 5, and a stored 75 also gives step 7 because the
        // remainder is dropped.
        switch (this.mode) {
            case 2: {
                header = "Panggilan masuk";
                soundLevel = settings.callVolume / 10;
                vibrationLevel = settings.callVibration / 200;
                break;
            }
            case 3: {
                header = "Chat baru";
                soundLevel = settings.chatVolume / 10;
                vibrationLevel = settings.chatVibration / 200;
                break;
            }
            case 4: {
                header = "Pesan baru";
                soundLevel = settings.messageVolume / 10;
                vibrationLevel = settings.messageVibration / 200;
                break;
            }
        }

        // Header text is the alert name with a colon added, for example "Chat baru:" in mode 3.
        final TextItem headerItem = new TextItem(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(header).append(":").toString(), super.textFont);
        this.addItem(headerItem);
        this.soundSlider = new ProgressBar(0, 20, 4, 2, 2, 2, this, super.textFont, "Suara", super.textFont.getHeight(), 10, true);
        this.addItem(this.soundSlider);
        // Each slider gets its value after it is added to the page; onAction later multiplies the
        // value back by 10 and 200.
        this.soundSlider.setValue(soundLevel);
        this.vibrateSlider = new ProgressBar(0, 20, 4, 2, 2, 2, this, super.textFont, "Getar", super.textFont.getHeight(), 10, false);
        this.addItem(this.vibrateSlider);
        this.vibrateSlider.setValue(vibrationLevel);
    }

    /**
     * Reads the shared counter object; onPrimary later clears the same object in place.
     */
    private void buildDataCounter(final int centerX) {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, "Data counter"));
        // Keeps a reference to the app's counter object so that onPrimary can reset the same
        // object later.
        this.dataCounter = this.app.getDataCounter();
        TextItem headerItem = new TextItem(centerX, 17, 4, 0, 2, 2, this, "Data sent and received since", super.textFont);
        this.addItem(headerItem);
        // The counting start time is shown twice over, as a date and then a time, joined by a
        // space.
        headerItem = new TextItem(centerX, 17, 4, 0, 2, 2, this, new StringBuffer().append(FormFactory.formatDate(this.dataCounter.startTime)).append(" ").append(FormFactory.formatTime(this.dataCounter.startTime)).toString(), super.titleFont);
        this.addItem(headerItem);
        // Byte totals go through formatKilobytes and then get " kB" appended to the text.
        final String sent = FormFactory.formatKilobytes(this.dataCounter.bytesSent);
        headerItem = new TextItem(0, 20, 16, 0, 2, 2, this, new StringBuffer().append("Terkirim:").append(sent).append("").append(" kB").toString(), super.textFont);
        this.addItem(headerItem);
        final String received = FormFactory.formatKilobytes(this.dataCounter.bytesReceived);
        headerItem = new TextItem(0, 20, 4, 0, 2, 2, this, new StringBuffer().append("Received: ").append(received).append("").append(" kB").toString(), super.textFont);
        this.addItem(headerItem);
    }

    private void buildAbout(final int centerX) {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, new StringBuffer().append("Tentang").append("Talkora").toString()));
        // The logo is optional; the icon item is added only when the image loads, and the text
        // below still appears if it doesn't.
        final Image logo = ImageLoader.getImage(this.app.getMediaManager().getImageSource(), 6);
        if (logo != null) {
            this.addItem(new IconItem(centerX, 17, 10, 4, 0, 0, this, logo));
        }
        TextItem headerItem = new TextItem(centerX, 17, 4, 0, 2, 2, this, "Version:", super.titleFont);
        this.addItem(headerItem);
        headerItem = new TextItem(centerX, 17, 2, 0, 2, 2, this, "0.9.5", super.textFont);
        this.addItem(headerItem);
        final String revision = new StringBuffer().append("revision: ").append("1935").toString();
        headerItem = new TextItem(centerX, 17, 2, 0, 2, 2, this, revision, super.textFont);
        this.addItem(headerItem);
        headerItem = new TextItem(centerX, 17, 4, 0, 2, 2, this, "Copyright:", super.titleFont);
        this.addItem(headerItem);
        headerItem = new TextItem(centerX, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), super.textFont);
        this.addItem(headerItem);
        headerItem = new TextItem(centerX, 17, 4, 0, 2, 2, this, "Built for:", super.titleFont);
        this.addItem(headerItem);
        headerItem = new TextItem(centerX, 17, 2, 0, 2, 2, this, new StringBuffer().append(Nimbuzz.getBuildTarget()).append(" - ").append(Nimbuzz.getBuildVariant()).toString(), super.textFont);
        this.addItem(headerItem);
        headerItem = new TextItem(centerX, 17, 4, 0, 2, 2, this, "Connection type:", super.titleFont);
        this.addItem(headerItem);
        // Connection type 2 is shown as HTTP and any other value as TCP.
        headerItem = new TextItem(centerX, 17, 2, 0, 2, 2, this, (this.app.getConnection().getConnectionType() == 2) ? "HTTP" : "TCP", super.font);
        this.addItem(headerItem);
        Font buttonFont = Font.getFont(super.font.getFace(), Font.STYLE_UNDERLINED, super.font.getSize());
        // Underlined variant of the text font, as the other links and buttons, so the
        // button label stands out from plain text.
        this.contactUsButton = new CheckBoxItem(0, 65, 12, 0, 4, 2, this, buttonFont, null, null, null, "Contact Talkora");
        // Made selectable so that focus can land on it, which is what onSelect checks in mode 6.
        this.contactUsButton.setSelectable(true);
        this.addItem(this.contactUsButton);
    }

    private void buildConnectionSettings() {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, "tipe Sambungan"));
        TextItem headerItem = new TextItem(0, 20, 4, 0, 2, 2, this, "Choose a connection type. This connection type will be used the next time you log in.", super.textFont);
        this.addItem(headerItem);
        this.socketBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, super.textFont, 2, "Soket (disarankan)");
        this.addItem(this.socketBox);
        this.httpBox = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, super.textFont, 2, "HTTP");
        this.addItem(this.httpBox);
        this.webClientBox = new CheckBoxItem(0, 20, 2, 2, 2, 2, this, super.textFont, 2, "Talkora Web Client");
        this.addItem(this.webClientBox);
        // Ticks the box for the connection in use: 1 for socket, 2 for HTTP, and any other value
        // for the web client.
        final int connType = this.app.getConnection().getConnectionType();
        if (connType == 1) {
            this.socketBox.setChecked(true);
        }
        else if (connType == 2) {
            this.httpBox.setChecked(true);
        }
        else {
            this.webClientBox.setChecked(true);
        }
        // A stored choice is what the next login uses, so the page shows it.
        if (this.settings.connectionChoice > 0) {
            this.socketBox.setChecked(this.settings.connectionChoice == 1);
            this.httpBox.setChecked(this.settings.connectionChoice == 2);
            this.webClientBox.setChecked(this.settings.connectionChoice == 3);
        }
    }
    
    private void buildCameraSettings() {
        this.setTitle(FormFactory.createTitle(super.titleFont, super.width, "pengaturan kamera"));
        
        // A null result becomes a one-element array holding null, so the Default box always exists
        // and getSelectedResolution turns that null into an empty string.
        String[] values = ImageLoader.getCameraResolutions(app);
        if (values == null) values = new String[] { null };
        this.resolutionValues = values;
        
        String[] resolutions = new String[values.length];
        this.resolutionBoxes = new CheckBoxItem[values.length];
        
        // Index 0 is always labelled Default whatever its value holds; later entries get a box
        // only when both width= and height= appear, read from just past those keys (offsets 6 and
        // 7 are the key lengths).
        for (int i = 0; i < values.length; i++) {
            if (i == 0) {
                resolutions[0] = "Default";
                this.resolutionBoxes[0] = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, super.textFont, 2, resolutions[0]);
                this.addItem(this.resolutionBoxes[0]);
            } else {
                int widthIndex = values[i].indexOf("width=");
                int heightIndex = values[i].indexOf("height=");
                
                if (widthIndex != -1 && heightIndex != -1) {
                    String width = ImageLoader.readValue(values[i], widthIndex + 6);
                    String height = ImageLoader.readValue(values[i], heightIndex + 7);
                    
                    // The label joins the two values read from the entry, so width 640 and height
                    // 480 read "640 x 480".
                    resolutions[i] = width + " x " + height;
                    this.resolutionBoxes[i] = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, super.textFont, 2, resolutions[i]);
                    this.addItem(this.resolutionBoxes[i]);
                }
            }
        }
        // When a stored resolution is set, the first value equal to it gets the tick; if nothing
        // matches, selectedIndex stays 0 and Default is ticked, the same as when nothing is
        // stored.
        if (!this.app.getSettings().cameraResolution.equals("")) {
            int selectedIndex = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && values[i].equals(this.app.getSettings().cameraResolution)) {
                    selectedIndex = i;
                    break;
                }
            }
            this.resolutionBoxes[selectedIndex].setChecked(true);
        } else {
            this.resolutionBoxes[0].setChecked(true);
        }
        // Underlined variant of the text font, the same treatment as the contact button on the
        // about page.
        Font testFont = Font.getFont(super.textFont.getFace(), Font.STYLE_UNDERLINED, super.textFont.getSize());
        // Made selectable below so that focus can reach it; onSelect starts the test only when
        // this button has focus.
        this.testResolutionButton = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, testFont, null, null, null, "Test resolution");
        this.testResolutionButton.setSelectable(true);
        this.addItem(this.testResolutionButton);
        
        final TextItem descItem = new TextItem(0, 20, 4, 0, 2, 2, this, 
                "Changing the camera's resolution changes the file size of the photo's you take. Press 'Test resolution' to check what the file size will be using the chosen resolution. Be sure nothing is covering your camera lens while performing the test.", 
                super.textFont);
        this.addItem(descItem);
    }

    /**
     * Sets the two soft key labels for each mode; mode 6 clears the left label, and onAction
     * returns at once in that mode.
     */
    public void updateMenu() {
        switch (this.mode) {
            case 1: {
                this.setRightLabel("Batalkan");
                this.setLeftLabel("OK");
                break;
            }
            case 2:
            case 3:
            case 4: {
                this.setLeftLabel("OK");
                this.setRightLabel("Batalkan");
                break;
            }
            case 5: {
                this.setRightLabel("Kembali");
                this.setLeftLabel("Reset");
                break;
            }
            case 6: {
                this.setRightLabel("Kembali");
                this.setLeftLabel(null);
                break;
            }
            case 7: {
                this.setRightLabel("Kembali");
                this.setLeftLabel("OK");
                break;
            }
            case 8: {
                this.setRightLabel("Batalkan");
                this.setLeftLabel("OK");
                break;
            }
            case 10: {
                this.setRightLabel("Kembali");
                this.setLeftLabel("OK");
                break;
            }
        }
    }

    /**
     * Draws nothing of its own.
     */
    public void paint(final Graphics g) {
    }

    /**
     * On the alert pages, left and right arrows preview the focused slider, but the 4 and 6 number
     * keys, which can report the same game actions, are excluded. Sound plays at the step times
     * 10, so step 6 plays at volume 60. Vibration runs for the step times 200, so step 3 gives
     * 600, and step 0 skips it. The method always returns false.
     */
    public boolean handleKey(final int keyCode, final int gameCode) {
        if ((this.mode == 2 || this.mode == 3 || this.mode == 4) && ((gameCode == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || (gameCode == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))) {
            if (super.getFocusedItem() == this.soundSlider) {
                // The alert sound is loaded only when none is loaded yet, so later previews reuse
                // whatever sound the media manager already holds.
                if (this.app.getMediaManager().getSound() == null) {
                    String event = null;
                    // Mode 2 loads the "call" sound, and modes 3 and 4 both load "chat".
                    switch (this.mode) {
                        case 2: {
                            event = "call";
                            break;
                        }
                        case 3: {
                            event = "chat";
                            break;
                        }
                        case 4: {
                            event = "chat";
                            break;
                        }
                    }
                    this.app.getMediaManager().loadSound(event);
                }
                this.app.getMediaManager().setVolume(this.soundSlider.getValue() * 10);
                this.app.getMediaManager().play();
            }
            else if (super.getFocusedItem() == this.vibrateSlider) {
                final int value = this.vibrateSlider.getValue();
                if (value > 0) {
                    this.app.vibrate(value * 200);
                }
            }       
        }
        return false;
    }

    /**
     * Commands are not handled on this screen.
     */
    public void onCommand(final Command c) {
    }

    /**
     * changed records whether any value really differs, and only then does the callback fire;
     * every path ends in goBack except the contact sync, the reset dialog and the about page,
     * which return early.
     */
    public void onAction() {
        boolean changed = false;
        switch (this.mode) {
            case 1: {
                // Compares six boxes with their stored fields as a whole and writes all six back
                // only when at least one differs; storeContacts is handled separately below
                // because changing it needs extra work.
                changed = !(this.settings.hideInactive == this.hideInactiveBox.isChecked() && this.settings.sortByCommunity == this.sortByCommunityBox.isChecked() && this.settings.autoCollapse == this.autoCollapseBox.isChecked() && this.settings.locationChoice == this.locationChoiceBox.isChecked() && this.settings.hideRoomGroups == this.hideRoomGroupsBox.isChecked() && this.settings.hidePhonebookGroup == this.hideGroupPhonebookBox.isChecked());
                if (changed) {
                    this.settings.hideInactive = this.hideInactiveBox.isChecked();
                    this.settings.sortByCommunity = this.sortByCommunityBox.isChecked();
                    this.settings.autoCollapse = this.autoCollapseBox.isChecked();
                    this.settings.locationChoice = this.locationChoiceBox.isChecked();
                    this.settings.hideRoomGroups = this.hideRoomGroupsBox.isChecked();
                    this.settings.hidePhonebookGroup = this.hideGroupPhonebookBox.isChecked();
                }
                if (this.settings.storeContacts != this.storeContactsBox.isChecked()) {
                    // Turning storage on waits for a contact sync in the background; storeContacts
                    // is only set to true in onResult after the contacts are written, and
                    // that method also navigates back.
                    if (this.storeContactsBox.isChecked()) {
                        // The callback fires here before the sync, even if nothing else changed,
                        // because the return below skips the usual callback call and goBack.
                        if (this.callback != null) {
                            this.callback.onSettingsChanged();
                        }
                        this.app.showDialog(1, null, null, "Synchronizing local contact list\u2026", this, null);
                        // Makes this screen the connection listener so that the sync result comes
                        // back through onResult.
                        this.app.getConnection().setListener(this);
                        this.app.getConnection().synchronizeContacts();
                        return;
                    }
                    // Drops the contact list stored on the phone
                    SettingsStore.writeContacts(null);
                    // Turning storage off finishes at once and sets changed, so the callback fires
                    // below.
                    this.settings.storeContacts = false;
                    changed = true;
                    break;
                }
                break;
            }
            case 2: {
                final int oldSoundLevel = this.settings.callVolume;
                final int oldVibrateLevel = this.settings.callVibration;
                // Scales slider steps back to stored units, e.g. step 5 gives volume 50 and
                // vibration 1000; stop ends any preview started from handleKey.
                this.settings.callVolume = this.soundSlider.getValue() * 10;
                this.settings.callVibration = this.vibrateSlider.getValue() * 200;
                changed = (oldSoundLevel != this.settings.callVolume || oldVibrateLevel != this.settings.callVibration);
                this.app.getMediaManager().stop();
                break;
            }
            case 3: {
                final int oldSoundLevel = this.settings.chatVolume;
                final int oldVibrateLevel = this.settings.chatVibration;
                this.settings.chatVolume = this.soundSlider.getValue() * 10;
                this.settings.chatVibration = this.vibrateSlider.getValue() * 200;
                changed = (oldSoundLevel != this.settings.chatVolume || oldVibrateLevel != this.settings.chatVibration);
                this.app.getMediaManager().stop();
                break;
            }
            case 4: {
                final int oldSoundLevel = this.settings.messageVolume;
                final int oldVibrateLevel = this.settings.messageVibration;
                this.settings.messageVolume = this.soundSlider.getValue() * 10;
                this.settings.messageVibration = this.vibrateSlider.getValue() * 200;
                changed = (oldSoundLevel != this.settings.messageVolume || oldVibrateLevel != this.settings.messageVibration);
                this.app.getMediaManager().stop();
                break;
            }
            case 5: {
                // Reset needs confirmation; the counters are only cleared in onPrimary.
                this.app.showDialog(7, null, "yakin akan mereset", this);
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                // Records the ticked box as the choice for the next login: 1 for socket, 2 for
                // HTTP, and 3 when neither is ticked.
                if (this.mode == 7 || this.alwaysUseBox.isChecked()) {
                    if (this.socketBox.isChecked()) {
                        this.settings.connectionChoice = 1;
                    }
                    else if (this.httpBox.isChecked()) {
                        this.settings.connectionChoice = 2;
                    }
                    else {
                        this.settings.connectionChoice = 3;
                    }
                }
                else {
                    this.settings.connectionChoice = 0;
                }
                // Saved at once, so the choice holds for the next login; changed stays false in
                // this case, so the callback isn't called.
                SettingsStore.save(this.settings);
                break;
            }
            case 8: {
                final int oldContentFontSize = this.settings.fontSize;
                final int oldMenuFontSize = this.settings.menuFontSize;
                // When no box is ticked, content size defaults to 0 and menu size to 2, so an
                // empty content group always counts as a change from a stored 1, 2 or 3.
                final int newContentFontSize = this.getContentFontSize();
                final int newMenuFontSize = this.getMenuFontSize();
                changed = (oldContentFontSize != newContentFontSize || oldMenuFontSize != newMenuFontSize);
                if (changed) {
                    this.settings.menuFontSize = newMenuFontSize;
                    this.settings.fontSize = newContentFontSize;
                    // Clearing the loaded flag makes the fonts load again with the new sizes.
                    BaseScreen.setFontsLoaded(false);
                }
                break;
            }
            case 10: { // Camera Settings
                String oldOverride = this.settings.cameraResolution;
                String newOverride = getSelectedResolution();
                
                // Default is stored as an empty string; changed compares the strings, so choosing
                // the same resolution again doesn't fire the callback.
                this.settings.cameraResolution = newOverride;
                changed = !oldOverride.equals(newOverride);
                break;
            }
        }
        if (changed && this.callback != null) {
            this.callback.onSettingsChanged();
        }
        // Both branches go back the same way.
        if(this.mode==10){
            this.app.goBack();
        }else{
            this.app.goBack();
        }
    }
      /**
       * Returns the value of the first ticked box, or of index 0 when none is ticked; a null
       * value, as the Default entry from a null list has, becomes "".
       */
      private String getSelectedResolution() {
        int selectedIndex = 0;
        for (int i = 0; i < this.resolutionBoxes.length; i++) {
            if (this.resolutionBoxes[i].isChecked()) {
                selectedIndex = i;
                break;
            }
        }
        String selected = this.resolutionValues[selectedIndex];
        if (selected == null)
            selected = "";
        return selected;
    }
    /** The resolution ticked on the camera page, stored or not, for its test; null for Default. */
    String getTestResolution() {
        // An empty string from getSelectedResolution, the Default case, becomes null here.
        String resolution = getSelectedResolution();
        return resolution.length() == 0 ? null : resolution;
    }
    /**
     * Starts at 2 so that an empty group means medium; later checks win, so if small and large
     * were both ticked the result would be 3.
     */
    private int getMenuFontSize() {
        int menuFontSize = 2;
        if (this.smallMenuFontBox.isChecked())
            menuFontSize = 1;
        if (this.mediumMenuFontBox.isChecked())
            menuFontSize = 2;
        if (this.largeMenuFontBox.isChecked())
            menuFontSize = 3;
        return menuFontSize;
    }
    /**
     * Starts at 0, unlike the menu size, so no tick gives 0 rather than a real size.
     */
    private int getContentFontSize() {
        int contentFontSize = 0;
        if (this.smallFontBox.isChecked())
            contentFontSize = 1;
        if (this.mediumFontBox.isChecked())
            contentFontSize = 2;
        if (this.largeFontBox.isChecked())
            contentFontSize = 3;
        return contentFontSize;
    }
    
    /**
     * Discards the page's widget state, since nothing is copied back into Settings on this path.
     */
    public void onBack() {
        // Cancel on an alert page ends its preview too.
        this.app.getMediaManager().stop();
        if(this.mode==10){
            this.app.goBack();
        }else{
            this.app.goBack();
        }
    }

    /**
     * Only clears the other boxes of the focused box's group to keep one tick per group; it never
     * ticks a box itself.
     */
    public void onSelect() {
        if (this.mode == 7) {
            if (super.getFocusedItem() == this.socketBox) {
                this.httpBox.setChecked(false);
                this.webClientBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.httpBox) {
                this.socketBox.setChecked(false);
                this.webClientBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.webClientBox) {
                this.socketBox.setChecked(false);
                this.httpBox.setChecked(false);
            }
        }
        else if (this.mode == 8) {
            if (super.getFocusedItem() == this.smallFontBox) {
                this.largeFontBox.setChecked(false);
                this.mediumFontBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.mediumFontBox) {
                this.largeFontBox.setChecked(false);
                this.smallFontBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.largeFontBox) {
                this.smallFontBox.setChecked(false);
                this.mediumFontBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.smallMenuFontBox) {
                this.largeMenuFontBox.setChecked(false);
                this.mediumMenuFontBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.mediumMenuFontBox) {
                this.largeMenuFontBox.setChecked(false);
                this.smallMenuFontBox.setChecked(false);
            }
            else if (super.getFocusedItem() == this.largeMenuFontBox) {
                this.smallMenuFontBox.setChecked(false);
                this.mediumMenuFontBox.setChecked(false);
            }
        }
        else if (this.mode == 6) {
            // Stores a web address in the app's pendingUrl and then opens screen 54 with the app
            // as its listener.
            if (this.contactUsButton != null && this.contactUsButton.isFocused()) {
                this.app.pendingUrl = "http://services.talkora.example/redir/mobile/contact_us";
                this.app.showScreen(54, this.app);
            }
        }
        else if (this.mode == 10) {
            // First works out whether focus is on a resolution box or on some other item.
            boolean resolutionFocused = false;
            for (int i = 0; i < this.resolutionBoxes.length; i++) {
                if (this.resolutionBoxes[i].isFocused()) {
                    resolutionFocused = true;
                    break;
                }
            }
            // Every box except the focused one loses its tick, so at most one resolution stays
            // ticked.
            if (resolutionFocused) {
                for (int i = 0; i < this.resolutionBoxes.length; i++) {
                    if (!this.resolutionBoxes[i].isFocused() && 
                        this.resolutionBoxes[i].isChecked()) {
                        this.resolutionBoxes[i].setChecked(false);
                    }
                }
            }
            else {
                // Dialog 38 stays up until onSecondary gets type 38.
                this.app.showDialog(38, null, "Preparing the photo preview ...", this);
                
                boolean error = false;
                
                // The camera starts only when the test button has focus; for any other item the
                // preparing dialog is shown and left up.
                if (this.testResolutionButton != null && this.testResolutionButton.isFocused()) {
                    this.cameraPlayer = null;
                    this.videoControl = null;
                    
                    try {
                        // Asks for the image capture locator first and, if creating that player
                        // throws anything, falls back to the video capture locator.
                        try {
                            this.cameraPlayer = Manager.createPlayer("capture://image");
                        } catch (Exception e) {
                            this.cameraPlayer = Manager.createPlayer("capture://video");
                        }
                        
                        if (this.cameraPlayer != null) {
                            // The player must be realized before getControl can return its
                            // VideoControl.
                            this.cameraPlayer.realize();
                            this.videoControl = (VideoControl) this.cameraPlayer.getControl("VideoControl");
                            
                            if (this.videoControl != null) {
                                // Direct video on the app's canvas; the listener is added before
                                // start so the started event reaches playerUpdate, and the preview
                                // is then hidden.
                                this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.app.getCanvas());
                                
                                if (this.cameraPlayer != null) {
                                    this.cameraPlayer.addPlayerListener(this);
                                    this.cameraPlayer.start();
                                }
                                
                                this.videoControl.setVisible(false);
                            } else {
                                error = true;
                                this.app.showDialog(40, null, "Sorry, but your phone doesn't allow taking photos from a 3rd party application like Chatterbox.", this);
                            }
                        }
                    } catch (IOException e) {
                        error = true;
                        this.app.showDialog(40, null, "Oops. An error occurred while taking the photo. It's possible that the configured resolution is not supported. Please check your camera settings.", this);
                    } catch (MediaException e) {
                        error = true;
                        this.app.showDialog(40, null, "Oops. An error occurred while taking the photo. It's possible that the configured resolution is not supported. Please check your camera settings.", this);
                    } finally {
                        // The player is closed and both fields cleared only on error; on success
                        // they stay set for the capture thread.
                        if (error) {
                            if (cameraPlayer != null) {
                                cameraPlayer.close();
                            }
                            
                            this.cameraPlayer = null;
                            this.videoControl = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * The SyncThread receives this screen twice, as owner and as listener, and runs apart from the
     * caller.
     */
    private void startCapturePreview(final SettingsScreen listener) {
        new SyncThread(this, listener).start();
    }

    /**
     * Only the "started" event, the text of the started event constant in PlayerListener, launches
     * the capture thread; every other event is ignored.
     */
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event.equals("started")) {
            this.startCapturePreview(this);
        }
    }

    /**
     * Only the contact page reacts, with a sync failure dialog; all other modes ignore dismissal.
     */
    public void onDismissed(final int type) {
        if (this.mode == 1) {
            this.app.showDialog(3, null, "Failed to synchronize contact list.", this);
        }
    }

    /**
     * Dismisses in mode 5 and mode 1 whatever the type, and in other modes only for type 38, which
     * closes the camera preparing dialog.
     */
    public void onSecondary(final int type) {
        if (this.mode == 5) {
            this.app.dismiss();
        } else if (this.mode == 1 || type == 38) {
            this.app.dismiss();
        }
    }

    /**
     * Confirming the reset on the data counter page sets the start time to now and zeroes both
     * byte counts, saves, and rebuilds the page so it shows the new values; every mode then
     * dismisses the dialog.
     */
    public void onPrimary(final int type) {
        if (this.mode == 5) {
            this.dataCounter.startTime = System.currentTimeMillis();
            this.dataCounter.bytesReceived = 0;
            this.dataCounter.bytesSent = 0;
            SettingsStore.save(this.settings);
            this.rebuildScreen();
        }
        this.app.dismiss();
    }

    public void onResult(final InputItem item, final int resultCode) {
        if (item instanceof InputItem) {
            // Storage is turned on only when the roster version is read and the contacts are
            // written; otherwise storeContacts stays false and the screen still goes back.
            if (InputHelper.isRosterResult(item)) {
                final String result = InputHelper.getRosterVersion(item);
                if (result != null && SettingsStore.writeContacts(this.app.getAllContacts())) {
                    this.settings.contactListVersion = result;
                    this.settings.storeContacts = true;
                    // If the save fails, a dialog is shown and the method returns without going
                    // back.
                    if (!SettingsStore.save(this.settings)) {
                        this.app.showDialog(3, null, "Failed to write settings.", this);
                        return;
                    }
                }
            }
        }
        // goBack runs before dismiss, so the sync dialog is closed after leaving the settings
        // page.
        this.app.goBack();
        this.app.dismiss();
    }

    /**
     * Mode 6 is the only page that refuses back.
     */
    public boolean allowsBack() {
        return this.mode != 6;
    }
}
