package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * This screen displays one of several possible sets of Chat Room related
 * components. It can be used to search for, browse, create or join a chat room,
 * or inquire for a password. To conserve resources, the list of available
 * rooms are not fetched from the server until the user performs a search.
 */
public class ChatRoomScreen extends BaseScreen implements CommandListener, KeyEventListener {

    /**
     * Static, so the room name chosen for create, join or password prompt outlives this instance
     * and is shared by every ChatRoomScreen.
     */
    private static String roomName;
    /**
     * Static; records the mode active before the password prompt so Back from mode 8 can return
     * there.
     */
    private static int previousMode;

    private int mode;
    private String password;
    private String[] roomNames;
    private String[] userCounts;
    private String[] maxUsers;
    private String[] lockedFlags;
    private int pageStart;
    private int roomTotal;
    private boolean hasMore;
    private TextFieldItem nameField;
    private TextFieldItem searchField;
    private TextFieldItem passwordField;
    private TextFieldItem confirmPasswordField;
    private ChatRoomList roomList;
    private CheckBoxItem hidePrivateCheckbox;

    /**
     * Creates a new instance of <code>ChatRoomScreen</code>.
     * @param mode   the screen mode to display
     */
    public ChatRoomScreen(int mode) {
        this.mode = mode;
        initialize();
    }

    private void initialize() {
        initialized = true;
    }

    public void buildScreen() {
        // Clears focus before items are rebuilt, so no focus points at an item from the previous
        // mode.
        focusedIndex = -1;

        switch (mode) {
            case 1:
                setTitle(FormFactory.createTitle(titleFont, width, "Daftar rum chat"));

                // Create a description text.
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, "Tekan cari untuk mendapatkan "
                        + "daftar rum chat umum atau pribadi", font));

                // Create the Hide Private Rooms checkbox.
                hidePrivateCheckbox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, "Jangan tampilkan rum pribadi");
                addItem(hidePrivateCheckbox);
                break;

            case 2: // Fall-through
            case 3:
                {
                    setTitle(FormFactory.createTitle(titleFont, width, "Buat Rum chat"));

                    // Create a description text.
                    String desc = (mode == 2) ? "Silakan masukan nama kamu inginkan"
                            : "untuk membuat rum pribadi masukan kunci";
                    addItem(new TextItem(0, 20, 2, 0, 2, 2, this, desc, font));

                    // Create the text input field.
                    nameField = new TextFieldItem(0, 20, 8, 0, 2, 2, this, font, TextField.ANY, 50, "Rum chat baru", titleFont);
                    addItem(nameField);
                    break;
                }

            case 4:
                setTitle(FormFactory.createTitle(titleFont, width, "Buat Rum chat"));

                // Create a description text.
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, "Masukan password", font));

                // Create the first text input field.
                passwordField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD, 25, "Password", titleFont);
                addItem(passwordField);

                // Create the second text input field.
                confirmPasswordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 25, "Ulangi password", titleFont);
                addItem(confirmPasswordField);
                break;

            case 5:
                setTitle(FormFactory.createTitle(titleFont, width, "Mencari Rum chat"));
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this,
                        "Silakan masukan (bagian dari) topik atau nama yang kamu inginkan.", font));

                // Create the text input field.
                searchField = new TextFieldItem(0, 20, 8, 0, 2, 2, this, font, TextField.ANY, 50, "(Bagian dari) nama", titleFont);
                addItem(searchField);

                // Create the Hide Private Rooms checkbox.
                hidePrivateCheckbox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, "Jangan tampilkan rum pribadi");
                addItem(hidePrivateCheckbox);
                break;

            case 6: // Fall-through
            case 7:
                {
                    setTitle(FormFactory.createTitle(titleFont, width, "Rum ditemukan"));

                    // Both icons are fetched on every rebuild of the results list; the keys must
                    // match entries in the image store.
                    Image roomJoinedIcon = app.getResources().getImage("chatroomjoined");
                    Image roomLockedIcon = app.getResources().getImage("Kunci");

                    // Create a list to hold the chat rooms.
                    roomList = new ChatRoomList(width, height, 4, this, roomJoinedIcon, roomLockedIcon, true, font);
                    addItem(roomList);

                    // Update the list heading text with the search results totals.
                    String start = String.valueOf(pageStart + 1);
                    String finish = String.valueOf(pageStart + roomNames.length);
                    String total = String.valueOf(roomTotal);

                    // Equal start and finish means exactly one room on the page, so the
                    // single-room message is used. An empty names array would give finish below
                    // start and fall into the range branch.
                    if (!start.equals(finish)) { // Displaying a range.
                        roomList.setPrompt(Messages.format(0, new String[]{start, finish, total}), font);
                    } else { // Displaying a single room.
                        roomList.setPrompt(Messages.format(7, new String[]{start, total}), font);
                    }

                    // Format the room list items.
                    String[] roomBlurbs = new String[roomNames.length];
                    for (int i = 0; i < roomBlurbs.length; i++) {
                        roomBlurbs[i] = roomNames[i] + " ("
                                + userCounts[i] + '/' + maxUsers[i] + ')';
                    }

                    // Hook the room list item data to the list.
                    roomList.setItems(roomBlurbs);

                    // Mark the locked rooms.
                    for (int i = 0; i < lockedFlags.length; ++i) {
                        // Only the text "true", in any case, locks a room; any other value leaves
                        // it unlocked.
                        roomList.setLocked(i, lockedFlags[i].toLowerCase().equals("true"));
                    }
                    roomList.setActive(true);

                    // Enable the next page command based on the number of results.
                    hasMore = (pageStart + 10 < roomTotal);
                    break;
                }

            case 8:
                setTitle(FormFactory.createTitle(titleFont, width, "Masukan password"));

                // Create a description text.
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this,
                        "Ini rum pribadi silakan masukan password.", font));

                // Create the password input field.
                passwordField = new TextFieldItem(0, 20, 8, 0, 2, 2, this, font, TextField.PASSWORD, 25, "Password", titleFont);
                addItem(passwordField);
                break;
        }

        // Set the menu commands to the correct options for this screen.
        updateMenu();
    }

    /**
     * Sets the menu commands for this screen based on the current mode.
     */
    public void updateMenu() {

        switch (mode) {
            case 1:
                setLeftLabel("cari");
                setRightLabel("Kembali");
                break;
            case 2: // Fall-through
            case 3:
                setLeftLabel("Ciptakan");
                setRightLabel("Kembali");
                break;

            case 4:
                setLeftLabel("OK");
                setRightLabel("Kembali");
                break;

            case 5:
                setLeftLabel("cari");
                setRightLabel("Kembali");
                break;

            case 6: // Fall-through
            case 7:
                if (hasMore) {
                    setLeftLabel("Selanjutnya...");
                } else {
                    // A null left command hides the action on the last page, so performAction in
                    // modes 6 and 7 is reached only while hasMore holds.
                    setLeftLabel(null);
                }
                setRightLabel("Kembali");
                break;

            case 8:
                setLeftLabel("OK");
                setRightLabel("Kembali");
                break;
        }
    }

    /** 
     * Empty implementation of the BaseScreen abstract. 
     */
    public void paint(Graphics g) {
    }

    /** 
     * Empty implementation of the BaseScreen abstract. 
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /** 
     * Empty implementation of the BaseScreen abstract. 
     */
    public void onCommand(Command cmd) {
    }

    /**
     * Repaints the application when the dialog's right key is pressed.
     * @param type the dialog type
     */
    public void onPrimary(int type) {
        app.refresh();
    }

    /**
     * Repaints the application when the dialog's left key is pressed.
     * @param type the dialog type
     */
    public void onSecondary(int type) {
        app.refresh();
    }

    /**
     * Repaints the application when the dialog times out.
     * @param type the dialog type
     */
    public void onDismissed(int type) {
        app.refresh();
    }

    /**
     * Handles a server response addressed to this screen.
     * @param item        the response received.
     * @param status      the response status.
     */
    public void onResult(InputItem item, int status) {

        if (item instanceof InputItem) {

            // Status 4 marks failure; errors are reported before the response type is examined.
            if (status == 4) { // The request failed -- show the error message.
                String error = null;

                error = InputHelper.getErrorMessage(item);

                if (error != null) {
                    app.showMessage(error, true, false);
                } else {
                    app.showMessage("Oops, an unknown error occurred.", true, false);
                }

            } else if (InputHelper.isConfigRequest(item)) {
                // Chat room creation -- send the password or go to the password screen.
                if (status == 3) {
                    if (mode == 2) {
                        app.getConnection().setPassword(app.getCurrentRoom().name, password);
                    } else {
                        app.dismiss();
                        mode = 4;
                        rebuildScreen();
                        app.refresh();
                    }
                }

            } else if (InputHelper.isRoomReady(item)) {
                // The chat room is ready -- display the chat.
                if (status == 3) {
                    ChatRoom chatRoom = app.getCurrentRoom();
                    app.show(chatRoom);
                    app.addOpenRoom(chatRoom);
                    chatRoom.joined = true;
                    app.refresh();
                }

            } else if (InputHelper.isRoomList(item)) {
                // A search result was received.
                String[] names = InputHelper.getField(item, 1);

                // A null names field means no match; the previous results and mode stay in place.
                if (names != null) {
                    userCounts = InputHelper.getField(item, 2);
                    maxUsers = InputHelper.getField(item, 3);
                    lockedFlags = InputHelper.getField(item, 4);
                    roomTotal = InputHelper.getTotal(item);
                    // Names are assigned last so all four parallel arrays and the total are
                    // replaced together before the rebuild reads them.
                    roomNames = names;

                    // The wait dialog closes; the next page of a search stays a search.
                    app.dismiss();
                    if (mode == 7) {
                        mode = 5;
                    }
                    // Display the results for the user.
                    if (mode == 5) {
                        mode = 7;
                    } else {
                        mode = 6;
                    }
                    rebuildScreen();
                    app.refresh();
                } else {
                    app.showMessage("Tidak ditemukan", false, false);
                }
            }
        }

    }

    /**
     * Takes action when the left menu command is invoked.
     */
    public void onAction() {
        // Empty by default, so browse mode and paging from a browse search with an empty name.
        String chatName = "";
        switch (mode) {
            case 1:
            case 5:
                //  Fetch the first available rooms from the server, displaying the
                // search progress message over the screen.
                if (mode == 5) {
                    chatName = searchField.getText();
                }
                // A new search always starts at the first page.
                pageStart = 0;
                app.showDialog(1, null, null, "Sedang mencari rum chat...", this, null);
                // This screen must be the listener so onResult receives the room list.
                app.getConnection().setListener(this);
                app.getConnection().searchRooms(chatName, 10, pageStart, hidePrivateCheckbox.isChecked());
                break;
            case 2: // Fall-through
            case 3:
                roomName = nameField.getText();
                // An empty name is rejected before the character check.
                if (roomName.length() == 0) {
                    app.showMessage("silakan masukan nama rum", true, false);
                    return;
                } else if (!FormFactory.isValidName(roomName)) {
                    app.showMessage("Salah karakter yang di pakai. " +
                            "dengan spasi, ', \", &, /, :, <, > and @ tidak diizinkan.",
                            true, false);
                    return;
                }
                createRoom(roomName);
                break;

            case 4:
                String pwd1 = passwordField.getText();
                String pwd2 = confirmPasswordField.getText();

                // Checks run in order: empty first field, empty confirmation, then mismatch; each
                // failure moves focus to the field concerned and stops.
                if (pwd1.length() == 0) {
                    focusItem(passwordField);
                    app.showDialog(3, null, "" + "Password" + " tidak ada", this);
                    return;
                } else if (pwd2.length() == 0) {
                    focusItem(confirmPasswordField);
                    app.showDialog(3, null, "" + "Ulangi password" + " tidak ada", this);
                    return;
                } else if (!pwd2.equals(pwd1)) {
                    focusItem(passwordField);
                    app.showDialog(3, null, "maaf password salah", this);
                    return;
                }

                // Kept so the mode 2 path in onResult can resend it once configuration succeeds.
                password = pwd1;
                app.showDialog(1, null, null, "Pembenahan Rum chat '" +
                        roomName + "'...", this, null);
                app.getConnection().setPassword(app.getCurrentRoom().name, password);
                break;

            case 6: // Fall-through
            case 7:
                // Fetch the next page of results.
                if (hasMore) {
                    if (mode == 7) {
                        chatName = searchField.getText();
                    }
                    // Advances by the size of the page actually received, not by 10, so a short
                    // page still gives the right offset.
                    pageStart += roomNames.length;
                    app.showDialog(1, null, null, "Sedang mencari rum chat...", this, null);
                    app.getConnection().setListener(this);
                    app.getConnection().searchRooms(chatName, 10, pageStart, hidePrivateCheckbox.isChecked());
                }
                break;

            case 8:
                String pwd = passwordField.getText();
                if (pwd.length() == 0) {
                    focusItem(passwordField);
                    app.showDialog(3, null, "" + "Password" + " tidak ada", this);
                    return;
                }
                joinRoom(roomName, pwd);
                break;
        }
    }

    /**
     * Takes action when the back command is invoked.
     */
    public void onBack() {
        switch (mode) {
            case 1:
            case 2: // Fall-through
            case 3: // Fall-through
            case 4: // Fall-through
            case 5:
                app.showHome();
                break;

            case 6:
                mode = 1;
                rebuildScreen();
                break;

            case 7:
                mode = 5;
                rebuildScreen();
                break;

            case 8:
                // previousMode equal to 8 means there is no earlier mode to return to, so the main
                // menu is shown instead.
                if (previousMode != 8) {
                    mode = previousMode;
                    rebuildScreen();
                } else {
                    app.showHome();
                }
                break;
        }
    }

    /**
     * Opens the selected chat room if it has already been joined, or joins it.
     */
    public void onSelect() {
        switch (mode) {
            case 6: // Fall-through
            case 7:
                // Indexes roomNames with the list position, so the list must hold roomNames in the
                // same order.
                String destination = roomNames[roomList.getCurrentIndex()];
                Object room = null;

                if (app.getChatRooms() != null) {
                    room = app.getChatRooms().findRoom(destination);
                }

                // A room already known is shown if it is joined, else joined again.
                if (room != null) {
                    ChatRoom chatRoom = (ChatRoom) room;
                    if (chatRoom.joined) {
                        // The room has already been joined -- display the chat.
                        app.show(chatRoom);
                    }
                    // A known room the user is no longer in is joined again.
                    if (!chatRoom.joined) {
                        joinRoom(destination, null);
                    }
                    break;
                }
                joinRoom(destination, null);
                break;
        }
    }

    protected int getSelectedIndex() {
        // Only the result modes have a list; every other mode reports 0 so that no stale roomList
        // is consulted.
        return roomList != null && (mode == 7 || mode == 6)
                ? roomList.getSelectedIndex()
                : 0;
    }

    protected int getItemCount() {
        return roomList != null && (mode == 7 || mode == 6)
                ? roomList.getItemCount()
                : 0;
    }

    /**
     * Listener is switched to app before enterRoom, so replies to the create request go to app
     * rather than this screen.
     */
    private void createRoom(String name) {
        ChatRoomScreen.roomName = name;
        app.showDialog(1, null, null, "Sedang membuat Rum '" +
                ChatRoomScreen.roomName + "'...", this, null);
        app.setRoomName(ChatRoomScreen.roomName);
        ChatRoom chatRoom = new ChatRoom(ChatRoomScreen.roomName);
        app.setPendingRoom(chatRoom);
        // The pending room and name must be registered before enterRoom so the reply can be
        // matched to them.
        app.prepareRoom();
        app.getConnection().setListener(app);
        app.getConnection().enterRoom(chatRoom.name);
    }

    /**
     * A null pwd joins without a password, as list selection does; mode 8 passes the typed one.
     */
    private void joinRoom(String name, String pwd) {
        ChatRoomScreen.roomName = name;

        app.showDialog(1, null, null, "Memasuki rum chat '" +
                ChatRoomScreen.roomName + "'...", this, null);
        ChatRoom chatRoom = new ChatRoom(ChatRoomScreen.roomName);
        app.setPendingRoom(chatRoom);
        // Set before enterRoom so the password is ready when the server asks for it.
        app.setJoinPassword(pwd);
        app.getConnection().setListener(app);
        app.getConnection().enterRoom(chatRoom.name);
    }

    /**
     * Entry point for a room that needs a password. previousMode is saved before mode is changed,
     * so Back in mode 8 can restore it.
     */
    public void promptPassword(String name) {
        // Save room name and password-prompt mode.
        ChatRoomScreen.roomName = name;

        previousMode = mode;
        mode = 8;
        rebuildScreen();
    }
}
