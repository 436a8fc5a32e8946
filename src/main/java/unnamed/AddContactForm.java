/*
 * Runs one multi-purpose screen whose content and behaviour are chosen by an integer mode. The
 * constructors store the mode plus the contact, members array or data object that mode needs;
 * buildScreen then hands off to one builder that adds items, and updateMenu sets the softkey
 * labels. Input comes back through onSelect, onBack and onAction, which either act on app and its
 * connection, or change mode and call rebuildScreen, so one instance can move between screens,
 * such as mode 2 to 3 when adding a contact or mode 13 back to 12 after picking a language. Fields
 * filled by a builder, such as the service checkboxes, contactList and selectionList, are read
 * later by the handlers, so a handler only works once its mode's builder has run on the same
 * instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Each mode value picks one builder in buildScreen, one label set in updateMenu and one branch in
 * each input handler; modes 16 and 17 have no builder and fall to the default cases.
 */
public class AddContactForm extends BaseScreen
        implements CommandListener, Callback {
    /**
     * mode is read by every builder and handler and can change while the screen is open;
     * returnTarget stays -1 unless the int constructor sets it, and navigateBack treats -1 as
     * inbox 8.
     */
    private int mode, returnTarget = -1;
    /**
     * contact is the person the screen is about (requester, recipient or sender); members is the
     * array listed in modes 6, 10 and 11, and onBack indexes it by row position, so row i must be
     * members[i].
     */
    private Contact contact, members[];
    private ScreenListener listener;
    /**
     * contactsSent becomes true only after mode 5 has sent contacts, and decides whether closing
     * the dialog goes home or back; closeOnBack is read only by navigateBack when no listener
     * result is sent.
     */
    private boolean contactsSent, closeOnBack = false;
    private TextFieldItem aliasField, addressField;
    /**
     * Source rows for selectionList: the builders fill both from the same data in the same order,
     * so selected flag i maps to contactList element i.
     */
    private Vector contactList;
    private ChatRoomList selectionList;
    private CheckBoxItem nimbuzzItem, gtalkItem, msnItem, aimItem,
            icqItem, yahooItem, skypeItem, xmppItem;
    /**
     * Static, so the service picked on one add-contact screen stays set for later instances;
     * buildAddContactScreen assigns it from the first checked checkbox, and updateMenu and onBack
     * mode 3 read it.
     */
    private static String serviceName;
    /**
     * Static copy of app.getServices(), refreshed each time the add-contact screen is built and
     * read by updateMenu and onBack mode 3 to tell registered services from unregistered ones.
     */
    private static Vector serviceList;
    /**
     * For modes 13 and 15 this is a Vector of String[] pairs (code, name); for mode 14 it is the
     * String[] that buildLanguageScreen copies into languages.
     */
    private Object data;
    private TextFieldItem nameField, phoneField;
    private String languageCode, languageName;
    private CheckBoxItem languageLink;
    private ChatRoomList languageChoice;
    /**
     * Hold the phone and name text while the language list is shown, so rebuilding mode 12 or 14
     * puts back what the user had typed instead of the defaults.
     */
    private String savedPhone, savedName;
    private CheckBoxItem profileLink;
    /**
     * Copied from data only on the first mode 14 build and passed unchanged to inviteContacts.
     */
    private String languages[];

    /**
     * Chains to the members variant with members null and closeOnBack false.
     */
    public AddContactForm(int mode, Contact contact, ScreenListener listener) {
        this(mode, contact, null, listener);
    }

    /**
     * Same as the main constructor with members null.
     */
    public AddContactForm(int mode, Contact contact, ScreenListener listener, boolean closeOnBack) {
        this(mode, contact, null, listener, closeOnBack);
    }

    /**
     * The chained constructor leaves returnTarget at -1 first, and this one then overwrites it; it
     * is later passed to listener.onResult or showInbox.
     */
    public AddContactForm(int mode, Contact contact, ScreenListener listener, int returnTarget) {
        this(mode, contact, listener);
        this.returnTarget = returnTarget;
    }

    /**
     * Keeps closeOnBack false, so navigateBack falls through to the inbox or home rule.
     */
    public AddContactForm(int mode, Contact contact, Contact members[], ScreenListener listener) {
        this(mode, contact, members, listener, false);
    }

    /**
     * Sets the fields before updateAnimation and updateFlags, because both read mode.
     */
    public AddContactForm(int mode, Contact contact, Contact members[],
                          ScreenListener listener, boolean closeOnBack) {
        this.mode = mode;
        this.contact = contact;
        this.members = members;
        this.listener = listener;
        this.closeOnBack = closeOnBack;
        updateAnimation();
        updateFlags();
    }

    /**
     * Used for the data-driven modes; contact, members and listener stay null here, so modes whose
     * builders read contact or members need another constructor.
     */
    public AddContactForm(int mode, Object data) {
        this.mode = mode;
        this.data = data;
        updateAnimation();
        updateFlags();
    }

    /**
     * List modes (5 to 9, 11, 18, 19) get a fresh enabled AnimationTimer each call; other modes
     * only disable an existing timer and keep the object, so scrollDown and scrollUp still find it
     * after a mode switch.
     */
    private void updateAnimation() {
        switch (mode) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 18:
            case 19:
                animationTimer = new AnimationTimer(1, font, itemHeight, this);
                animationTimer.setEnabled(true);
                break;
            default:
                if (animationTimer != null) {
                    animationTimer.setEnabled(false);
                }
        }
    }

    /**
     * Resets commandsEnabled from the mode alone; builders can change it afterwards (the
     * subscription screen turns it back on, list screens turn it off when no contacts load), so it
     * must run before the screen is rebuilt.
     */
    private void updateFlags() {
        // Commands are disabled for the subscription and group member screens:
        switch (mode) {
            case 1:
            case 10:
                commandsEnabled = false;
                break;
            default:
                commandsEnabled = true;
        }
    }

    /**
     * Maps contact.getPresence() values 0 to 5 to a label, but only when subscription is 3 or 1,
     * the two values that buildContactInfoScreen describes as letting you see the contact online;
     * any other subscription or presence value gives "unknown".
     */
    private String getStatusText() {
        String ret = "unknown";
        if (contact.subscription == 3 ||
                contact.subscription == 1) {
            switch (contact.getPresence()) {
                case 0:
                    ret = "unknown";
                    break;
                case 1:
                    ret = "online";
                    break;
                case 2:
                    ret = "away";
                    break;
                case 3:
                    ret = "tidak bisa digunakan";
                    break;
                case 4:
                    ret = "do not disturb";
                    break;
                case 5:
                    ret = "offline";
                    break;
            }
        }
        return ret;
    }

    /**
     * Same subscription gate as getStatusText, read from contact rather than from presence; codes
     * 2 and 7 are refined by detail, so code 7 with detail 4 gives "do not disturb" and code 2
     * with detail 0 gives "online", code 3 gives "offline" and anything else "unknown".
     */
    private String getPresenceText(PresenceInfo presence) {
        String ret = "unknown";
        if (contact.subscription == 3
                || contact.subscription == 1) {
            switch (presence.code) {
                case 2:
                case 7:
                    if (presence.detail == 2) {
                        ret = "away";
                    } else if (presence.detail == 3) {
                        ret = "tidak bisa digunakan";
                    } else if (presence.detail == 4) {
                        ret = "do not disturb";
                    } else {
                        ret = "online";
                    }
                    break;
                case 3:
                    ret = "offline";
                    break;
                default:
                    ret = "unknown";
            }
        }

        return ret;
    }

    /**
     * Modes 13 and 15 share the language-list builder and 18 and 19 share the multi-contact
     * builder; an unknown mode adds nothing but updateMenu still runs.
     */
    public void buildScreen() {
        switch (mode) {
            case 1:
                buildSubscriptionScreen();
                break;
            case 2:
                buildCommunityScreen();
                break;
            case 3:
                buildAddContactScreen();
                break;
            case 4:
                buildContactInfoScreen();
                break;
            case 5:
                buildSendContactScreen();
                break;
            case 6:
                buildReceivedContactScreen();
                break;
            case 7:
                buildSelectContactScreen();
                break;
            case 8:
                buildSelectOnlineScreen();
                break;
            case 9:
                buildConferenceScreen();
                break;
            case 10:
                buildGroupMembersScreen();
                break;
            case 11:
                buildSelectMemberScreen();
                break;
            case 12:
                buildInviteScreen();
                break;
            case 13:
            case 15:
                buildLanguageListScreen();
                break;
            case 14:
                buildLanguageScreen();
                break;
            case 18:
            case 19:
                buildSelectContactsScreen();
                break;
            default:
        }
        updateMenu();
    }

    /**
     * Shows the requester's id and the request text; the accept and reject actions are in onBack
     * and onAction for mode 1.
     */
    private void buildSubscriptionScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Subscription"));
        addItem(new TextItem(0, 20, 4, 0, 2, 2, this, contact.id, titleFont));
        addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "wants to add you to his/her contact list.",
                font));
        // Only contacts on this network get the profile link, and commandsEnabled is turned back
        // on after updateFlags switched it off for mode 1, so the link can be acted on through
        // onSelect.
        if (contact.network.equals("nimbuzz")) {
            profileLink = new CheckBoxItem(0, 20, 6, 0, 4, 2, this,
                    Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()),
                    null, null, null, "View user profile");
            profileLink.setSelectable(true);
            addItem(profileLink);
            commandsEnabled = true;
        }
    }

    /**
     * The first two checkboxes are always added; the others only when app enables that service,
     * and a service missing from the user's list still gets a checkbox, just with a greyscale
     * icon, leading to the registration prompt in mode 3.
     */
    private void buildCommunityScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Tambah kontak"));
        addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "pilih komunitas", font));
        Vector services = app.getServices();
        boolean available;
        Image image;
        addItem(nimbuzzItem = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font,
                app.getResources().getImage("nimbuzzonline"), null, null, "Nimbuzz"));
        addItem(gtalkItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
                app.getResources().getImage("gtalkonline"), null, null, Contact.serviceName("gtalk")));
        // Services the user is not registered to are shown greyed out:
        if (app.isServiceEnabled("xmpp")) {
            // With no service list at all, every optional service counts as unavailable and is
            // drawn grey.
            available = (services != null)
                    ? (services.indexOf("xmpp") != -1) : false;
            image = (available) ? app.getResources().getImage("xmpponline")
                        : FormFactory.grayscale(app.getResources()
                            .getImage("xmpponline"));

            addItem(xmppItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, image,
                    null, null, Contact.serviceName("xmpp")));
        }
        if (app.isServiceEnabled("live")) {
            available = (services != null) ? (services.indexOf("live") != -1)
                        : false;
            image = (available)
                        ? app.getResources().getImage("msnonline")
                        : FormFactory.grayscale(app.getResources().
                            getImage("msnonline"));

            addItem(msnItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, image,
                    null, null, Contact.serviceName("msn")));
        }
        if (app.isServiceEnabled("yahoo")) {
            available = (services != null) ? (services.indexOf("yahoo") != -1)
                        : false;
            image = (available)
                        ? app.getResources().getImage("yahooonline")
                        : FormFactory.grayscale(app.getResources().
                            getImage("yahooonline"));

            addItem(yahooItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font, image,
                    null, null, Contact.serviceName("yahoo")));
        }
    }

    /**
     * Must follow the community screen on the same instance: it reads the checkboxes created there
     * to pick serviceName, then adds either an address field, a notice, or a registration
     * question, depending on the service and whether the user is registered to it.
     */
    private void buildAddContactScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Tambah kontak"));
        String hint = null, domain = null;

        // First checked box in this fixed order wins; the null checks skip checkboxes never
        // created on the community screen, and if none is checked serviceName keeps its previous
        // static value.
        if (nimbuzzItem != null && nimbuzzItem.isChecked()) {
            serviceName = "nimbuzz";
        } else if (aimItem != null && aimItem.isChecked()) {
            serviceName = "aim";
        } else if (gtalkItem != null && gtalkItem.isChecked()) {
            serviceName = "gtalk";
        } else if (icqItem != null && icqItem.isChecked()) {
            serviceName = "icq";
        } else if (msnItem != null && msnItem.isChecked()) {
            serviceName = "msn";
        } else if (skypeItem != null && skypeItem.isChecked()) {
            serviceName = "skype";
        } else if (yahooItem != null && yahooItem.isChecked()) {
            serviceName = "yahoo";
        } else if (xmppItem != null && xmppItem.isChecked()) {
            serviceName = "xmpp";
        }
        String serviceLabel = Contact.serviceName(serviceName);
        // Icon key is the service name plus "online", the same keys the community screen uses,
        // e.g. "gtalk" gives "gtalkonline".
        Image serviceIcon = app.getResources().getImage(serviceName + "online");

        serviceList = app.getServices();

        addItem(new IconItem(2, 20, 4, 0, 0, 0, this,
                serviceIcon, serviceLabel, titleFont));

        // These two services always get an address field; domain is set only when nimbuzzItem is
        // checked, which later adds the NOTE about the domain being added automatically.
        if (serviceName.equals("nimbuzz") || serviceName.equals("gtalk")) {
            // nimbuzzItem is never null here because buildCommunityScreen always creates it.
            if (nimbuzzItem.isChecked()) {
                domain = AppSettings.getDomain();
            }
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Masukan alamat email" + serviceLabel + " kontak",
                    font));
            if (serviceName.equals("gtalk")) {
                hint = "(contoh=nama@gmail.com)";
            }
            if (hint != null) {
                addItem(new TextItem(0, 20, 0, 0, 2, 2, this, hint, font));
            }
            addItem(addressField = new TextFieldItem(0, 20, 4, 0,
                    2, 2, this, font, TextField.ANY, 50, "Alamat", titleFont));
        } else {
            // The msn choice counts as registered when the "live" service is both enabled in app
            // and present in serviceList.
            boolean liveRegistered =
                    (app.isServiceEnabled("live")) && serviceList != null && serviceList.indexOf("live") != -1;
            // Registered services get either an address field or a notice that adding single
            // contacts is not supported; unregistered ones get a question, answered through the
            // labels set in updateMenu and handled in onBack.
            if ((serviceList != null && serviceList.indexOf(serviceName) != -1)
                    || ((serviceName.equals("msn") && liveRegistered))) {
                // Within the registered branch, only services outside this list get an address
                // field, which in practice leaves xmpp.
                if (serviceName.equals("msn")
                        || serviceName.equals("aim")
                        || serviceName.equals("icq")
                        || serviceName.equals("skype")
                        || serviceName.equals("yahoo")) {
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "The adding of individual "
                            + serviceLabel + " belun bisa digunakan", font));
                } else {
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Masukan alamat email" + serviceLabel + " kontak",
                            font));
                    addItem(addressField = new TextFieldItem(0, 20, 4, 0,
                            2, 2, this, font, TextField.ANY, 50, "Alamat", titleFont));
                }
            } else {
                String message;
                if (serviceName.equals("msn")) {
                    message = "Unfortunately you cannot add individual " +
                            "MSN contacts yet. However, you may register " +
                            "with MSN and automatically add your existing " +
                            "MSN contact list to Nimbuzz. Do you want to " +
                            "register now?";
                } else {
                    message = "You can't add this contact, because you are not " +
                            "registered yet to our " + serviceLabel +
                            " regidtrasi?";
                }
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, message, font));
            }
        }

        // Appears only for the nimbuzzItem choice, where onBack appends the domain itself.
        if (domain != null) {
            addItem(new TextItem(0, 20, 8, 0, 2, 2, this,
                    "NOTE: It's not necessary to enter the '@" + domain + "' akan otomatis buta kamu",
                    font));
        }
    }

    /**
     * Shows an editable alias plus read-only locations, id, community, groups, subscription and
     * status; onBack mode 4 compares aliasField with the stored alias to decide whether to send a
     * roster update.
     */
    private void buildContactInfoScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Contact info"));

        if (contact != null) {
            Vector presences = contact.getPresences();
            String desc = null;
            // Subscription 3 means both sides see presence, 1 only you see the contact, 2 only the
            // contact sees you; any other value falls to the text for neither.
            if (contact.subscription == 3) {
                desc = "You can see when this contact is online and this contact can see when you are online.";
            } else if (contact.subscription == 1) {
                desc = "You can see when this contact is online, but this contact can NOT see when you are online.";
            } else if (contact.subscription == 2) {
                desc = "This contact can see when you are online, but you can NOT see when this contact is online.";
            } else {
                desc = "You can NOT see when this contact is online and this contact can NOT see when you are online.";
            }

            // Alias field starts empty when the contact has no display name, which onBack treats
            // as "no alias".
            addItem(aliasField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font, TextField.ANY, 100,
                    "Alias", titleFont));
            if (contact.getDisplayName() != null) {
                aliasField.setText(contact.getDisplayName());
            }

            // A null presence vector skips the whole Locations section, while an empty one shows
            // the placeholder.
            if (presences != null) {
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Locations:", titleFont));
                if (presences.size() == 0) {
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "(tanpa)", font));
                } else {
                    for (int i = 0; i < presences.size(); i++) {
                        PresenceInfo presence = (PresenceInfo) presences.
                                elementAt(i);
                        String location;
                        // Mobile and web presences get fixed labels from their features; any other
                        // presence shows its own location text.
                        if (presence.isService(Features.MOBILE)
                                || presence.isService(Features.MOBILE_ALT)) {
                            location = "Mobile phone";
                        } else if (presence.isService(Features.WEB)
                                || presence.isService(Features.WEB_ALT)) {
                            location = "Nimbuzz Web";
                        } else {
                            location = presence.location;
                        }
                        // Each line reads "- location (state)", e.g. "- Mobile phone (away)" for a
                        // mobile presence with code 2 and detail 2.
                        addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "- " + location
                                + " (" + getPresenceText(presence) + ")", font));
                    }
                }
            }

            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Contact ID:", titleFont));
            // userId is shown when non-empty, otherwise the raw id.
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this,
                    contact.userId.length() > 0 ? contact.userId : contact.id, font));
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Community:", titleFont));
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, contact.community, font));

            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Group(s):", titleFont));
            // A null groups array shows the placeholder; an empty array shows only the heading.
            if (contact.groups != null) {
                for (int i = 0; i < contact.groups.length; i++) {
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "- " + contact.groups[i], font));
                }
            } else {
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "(tanpa)", font));
            }

            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Subscription:", titleFont));
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, desc, font));

            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Status:", titleFont));
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, getStatusText(), font));

        }
    }

    /**
     * Lists the user's contacts minus the recipient and contacts of the excluded networks;
     * contactsSent is reset so a rebuilt screen starts unsent.
     */
    private void buildSendContactScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "mengirim kontak"));
        contactsSent = false;

        contactList = app.getContacts(false);
        if (contactList != null) {
            selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
            addItem(selectionList);
            selectionList.setPrompt("Select the contact(s) to send to '" + contact.name +
                    "':", font);

            // Remove the recipient and contacts of services that cannot be sent:
            for (int i = 0; i < contactList.size(); ) {
                Contact c = (Contact) contactList.elementAt(i);
                // contact is the recipient, so it is removed along with every contact whose
                // network is in this list.
                if (c.isSame(contact) || c.network.equals("msn") ||
                        c.network.equals("aim") || c.network.equals("icq")
                        || c.network.equals("live") || c.network.equals("yahoo")
                        || c.network.equals("skype") || c.network.equals("hyves")
                        || c.network.equals("gadugadu")) {
                    // i is not advanced after a removal because removeElementAt shifts later
                    // elements down: removing element 2 moves old element 3 into slot 2, which
                    // must be checked next.
                    contactList.removeElementAt(i);
                } else {
                    i++;
                }
            }
            // Labels are built after filtering, so row i of the selection list is contactList
            // element i; onBack mode 5 relies on this when mapping the selected flags back
            // to contacts.
            String items[] = new String[contactList.size()];
            for (int i = 0; i < contactList.size(); i++) {
                Contact c = (Contact) contactList.elementAt(i);
                items[i] = c.name;
            }
            selectionList.setItems(items);

        } else {
            // Without any contacts no list is added and commands are switched off.
            commandsEnabled = false;
        }
    }

    /**
     * Rows list the received members as "name (id)" in array order with multi-select on; onBack
     * mode 6 uses flag i to pick members[i].
     */
    private void buildReceivedContactScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Kontak diterima"));
        selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
        addItem(selectionList);
        selectionList.setPrompt("'" + contact.name + " ' telah mngirimu konrak berikut. kamu ingin menambahkannya ke daftar kontak kamu?",
                font);

        String items[] = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            items[i] = members[i].name + " (" + members[i].id + ")";
        }

        selectionList.setItems(items);
        selectionList.setMultiSelect(true);
    }

    /**
     * loadContacts(0) requests all contacts and keeps only selectable ones; when it leaves
     * contactList null, no list is built and commands are disabled.
     */
    private void buildSelectContactScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Pilih kontak"));
        loadContacts(0);
        if (contactList != null) {
            selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
            addItem(selectionList);
            selectionList.setPrompt("Pilih kontak.", font);

            int max = contactList.size();
            String items[] = new String[max];
            for (int i = 0; i < max; i++) {
                Contact c = (Contact) contactList.elementAt(i);
                items[i] = c.name;
                // Contacts on other networks get their community in brackets, e.g. "Ann" with
                // community "X" becomes "Ann (X)".
                if (!c.network.equals("nimbuzz")) {
                    items[i] += " (" + c.community + ")";
                }
            }
            selectionList.setItems(items);
        } else {
            commandsEnabled = false;
        }
    }

    /**
     * Keeps only online-capable contacts through filterContacts; when none remain, no list is
     * added, and onBack checks contactList size before touching selectionList.
     */
    private void buildSelectOnlineScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Pilih kontak"));
        contactList = app.getContacts(false);
        if (contactList != null) {
            contactList = FormFactory.filterContacts(contactList, true,
                    new String[]{Features.ONLINE_ONLY}, true);
            int max = contactList.size();
            if (max > 0) {
                String items[] = new String[max];
                for (int i = 0; i < max; i++) {
                    Contact c = (Contact) contactList.elementAt(i);
                    items[i] = c.name;
                    if (!c.network.equals("nimbuzz")) {
                        items[i] += " (" + c.community + ")";
                    }
                }

                selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
                addItem(selectionList);
                selectionList.setPrompt("Pilih kontak.", font);
                selectionList.setItems(items);
            }
        } else {
            commandsEnabled = false;
        }
    }

    /**
     * Filters for contacts with either call feature; an empty result shows a message instead of a
     * list, and updateMenu then leaves out the OK label.
     */
    private void buildConferenceScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Pilih kontak"));
        contactList = app.getContacts(false);
        if (contactList != null) {
            contactList = FormFactory.filterContacts(contactList, true,
                    new String[]{Features.CALL_FEATURE, Features.CALL_FEATURE_ALT}, true);
            int max = contactList.size();
            if (max > 0) {
                String items[] = new String[max];
                for (int i = 0; i < max; i++) {
                    Contact c = (Contact) contactList.elementAt(i);
                    items[i] = c.name;
                    if (!c.network.equals("nimbuzz")) {
                        items[i] += " (" + c.community + ")";
                    }
                }

                selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
                addItem(selectionList);
                selectionList.setPrompt("Pilih kontak.", font);
                selectionList.setItems(items);
            } else {
                addItem(new TextItem(0, 20, 8, 0, 2, 2, this, "There are no online participants to set up " +
                        "the conference call with.", font));
            }
        } else {
            commandsEnabled = false;
        }
    }

    /**
     * Display-only; its only action in onBack is going back, and commands are off for this mode
     * through updateFlags.
     */
    private void buildGroupMembersScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Yang bergabung di grup"));
        if (members != null && members.length > 0) {
            addItem(new TextItem(0, 20, 8, 4, 2, 2, this, "yang ada dalam grup ini adalah:", font));
            for (int i = 0; i < members.length; i++) {
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, members[i].name, font));
            }
        } else {
            addItem(new TextItem(0, 20, 8, 0, 2, 2, this, "There are no other participants in this group chat.", font));
        }
    }

    /**
     * members must be non-null here; row i is members[i], which onBack mode 11 relies on when
     * collecting ids.
     */
    private void buildSelectMemberScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Pilih kontak"));
        String items[] = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            items[i] = members[i].name;
        }

        selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
        addItem(selectionList);
        selectionList.setPrompt("Pilih kontak.", font);

        selectionList.setItems(items);
    }

    /**
     * Phone field starts from savedPhone when returning from the language list, otherwise from
     * "+"; the name field and language picker follow.
     */
    private void buildInviteScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "ajak teman"));

        addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "-", font));

        phoneField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font,
                FormFactory.getInputMode(), 25, "Mobile phone number", titleFont);
        if (savedPhone != null) {
            phoneField.setText(savedPhone);
        } else {
            phoneField.setText("+");
        }
        addItem(phoneField);

        addNameField();
        addLanguagePicker("Text message language");
    }

    /**
     * languages is taken from data only while still null; after the language list (mode 15) data
     * holds a Vector of pairs, so without this guard the rebuild of mode 14 would cast that Vector
     * to String[].
     */
    private void buildLanguageScreen() {
        if (languages == null) {
            languages = (String[]) data;
        }
        setTitle(FormFactory.createTitle(titleFont, width, "Ajak teman"));
        addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "masukan nama dan pilih bahasa", font));
        addNameField();

        addLanguagePicker("Text message language");
    }

    /**
     * Mode 18 loads contacts with filter 1 and mode 19 with filter 2; when loadContacts leaves
     * contactList null no list is added, which is why onBack checks selectionList for null in
     * these modes.
     */
    private void buildSelectContactsScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Pilih kontak"));
        String prompt = "Pilih kontak.";
        if (mode == 18) {
            prompt = "Pilih kontak.";
            loadContacts(1);
        }
        if (mode == 19) {
            prompt = "Pilih kontak.";
            loadContacts(2);
        }
        if (contactList != null) {
            selectionList = new ChatRoomList(width, viewHeight, 4, this, 1, font);
            addItem(selectionList);
            selectionList.setPrompt(prompt, font);

            int max = contactList.size();
            String items[] = new String[max];
            for (int i = 0; i < max; i++) {
                Contact c = (Contact) contactList.elementAt(i);
                items[i] = c.name;
                if (!c.network.equals("nimbuzz")) {
                    items[i] += " (" + c.community + ")";
                }
            }
            selectionList.setItems(items);
        }
    }

    /**
     * Fills the contact list: filter 1 keeps the contacts that can be invited,
     * filters 0 and 2 keep the selectable ones.
     */
    private void loadContacts(int filter) {
        // Starting from null means a missing or empty source leaves contactList null, which the
        // builders treat as "no contacts".
        contactList = null;
        boolean all = false;
        // Only filter 0 asks app for all contacts; filters 1 and 2 use the default set.
        if (filter == 0) {
            all = true;
        }
        Vector contacts = app.getContacts(all);
        if (contacts != null && contacts.size() > 0) {
            contactList = new Vector();
            int max = contacts.size();
            // The loop count is taken before iterating, so the enumeration is read exactly max
            // times.
            Enumeration elements = contacts.elements();
            for (int i = 0; i < max; i++) {
                Contact c = (Contact) elements.nextElement();
                // Null entries are skipped, and a filter value other than 0, 1 or 2 adds nothing,
                // leaving an empty Vector.
                if (c != null) {
                    // Filter 1 keeps only contacts for which canSendFile is true; filters 0 and 2
                    // use isSelectable instead.
                    if (filter == 1 && c.canSendFile()) {
                        contactList.addElement(c);
                    } else if ((filter == 0 || filter == 2) && c.isSelectable()) {
                        contactList.addElement(c);
                    }
                }
            }
        }
    }

    /**
     * Sets the default only when no language was chosen yet, so a pick from the language list
     * survives the rebuild; the label reads e.g. "Text message language: English".
     */
    private void addLanguagePicker(String label) {
        if (languageCode == null) {
            setDefaultLanguage();
        }
        addItem(new TextItem(0, 20, 8, 4, 2, 2, this, label + ": " + languageName, font));
        // Underlined selectable checkbox acting as a link; onSelect reacts when it has focus.
        languageLink = new CheckBoxItem(0, 20, 4, 0, 2, 2, this,
                Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()),
                null, null, null, "Pilih bahasa lain");
        languageLink.setSelectable(true);
        addItem(languageLink);
    }

    /**
     * savedName wins when returning from the language list; otherwise the profile display name is
     * cut to the field's 18-character limit, e.g. a 25-character name keeps its first 18.
     */
    private void addNameField() {
        nameField = new TextFieldItem(0, 20, 4, 4, 2, 2, this, font,
                TextField.ANY, 18, "Your name", titleFont);
        if (savedName != null) {
            nameField.setText(savedName);
        } else {
            String name = app.getProfile().displayName;
            if (name != null && name.length() > 18) {
                name = name.substring(0, 18);
            }
            nameField.setText(name);
        }
        addItem(nameField);
    }

    /**
     * data must be a Vector of String[] pairs; the list shows element 1 of each, and onSelect maps
     * the selected index back to the same pair.
     */
    private void buildLanguageListScreen() {
        setTitle(FormFactory.createTitle(titleFont, width, "Languages"));
        Vector pairs = (Vector) data;
        languageChoice = new ChatRoomList(width, viewHeight, 4, this, 3, font);

        // Each entry is a pair with the code at 0 and the display name at 1, as read again in
        // onSelect.
        String items[] = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            String pair[] = (String[]) pairs.elementAt(i);
            items[i] = pair[1];
        }
        languageChoice.setItems(items);
        addItem(languageChoice);
    }

    /**
     * Sets softkey labels per mode; for mode 3 the branches mirror the cases onBack handles, and
     * modes with no entry keep whatever labels were set before.
     */
    public void updateMenu() {
        switch (mode) {
            case 1:
                setRightLabel("Terima");
                setLeftLabel("tidak boleh");
                break;
            case 2:
                setLeftLabel("Batalkan");
                break;
            case 3:
                boolean liveRegistered = (app.isServiceEnabled("live")) &&
                        serviceList != null && serviceList.indexOf("live") != -1;
                // For example, "yahoo" missing from serviceList gets No/Yes for the registration
                // question, while "msn" with no live registration falls through to the last branch
                // and gets Kembali/OK.
                if ((!serviceName.equals("msn") && !serviceName.equals("nimbuzz")
                        && !serviceName.equals("gtalk") && (serviceList == null ||
                        serviceList.indexOf(serviceName) == -1))) {
                    setLeftLabel("No");
                    setRightLabel("Yes");
                } else if (serviceName.equals("msn") && liveRegistered) {
                    setRightLabel("OK");
                } else if ((serviceName.equals("msn") || serviceName.equals("aim") ||
                        serviceName.equals("icq") || serviceName.equals("skype")
                        || serviceName.equals("yahoo"))
                        && serviceList != null && serviceList.indexOf(serviceName) != -1) {
                    setRightLabel("OK");
                } else {
                    setLeftLabel("Kembali");
                    setRightLabel("OK");
                }
                break;
            case 4:
                setLeftLabel("Batalkan");
                setRightLabel("OK");
                break;
            case 5:
                setLeftLabel("Batalkan");
                setRightLabel("OK");
                break;
            case 6:
                setLeftLabel("Batalkan");
                setRightLabel("OK");
                break;
            case 7:
                setLeftLabel("Batalkan");
                setRightLabel("Selanjutnya");
                break;
            case 8:
                setLeftLabel("Batalkan");
                setRightLabel("OK");
                break;
            case 9:
                setLeftLabel("Batalkan");
                // OK only appears when the call-feature filter left at least one contact.
                if (contactList != null && contactList.size() > 0) {
                    setRightLabel("OK");
                }
                break;
            case 10:
                setRightLabel("OK");
                break;
            case 11:
                setLeftLabel("Batalkan");
                setRightLabel("OK");
                break;
            case 12:
            case 14:
                setLeftLabel("Kembali");
                setRightLabel("Kirim");
                break;
            case 13:
            case 15:
                setLeftLabel("Kembali");
                break;
            case 18:
            case 19:
                setLeftLabel("Kembali");
                setRightLabel("Selanjutnya");
                break;
            default:
        }
    }

    public void paint(Graphics g) {
    }

    /**
     * Reports every key as unhandled.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void onCommand(Command c) {
    }

    /**
     * In mode 5, once contacts were sent, closing the dialog goes home instead of back to the
     * list.
     */
    public void onDismissed(int type) {
        switch (mode) {
            case 5:
                if (contactsSent) {
                    app.showHome();
                } else {
                    app.goBack();
                }
                break;
            default:
                app.goBack();
        }
    }

    /**
     * Modes 18 and 19 ignore this callback and stay on the screen.
     */
    public void onSecondary(int type) {
        switch (mode) {
            case 5:
                if (contactsSent) {
                    app.showHome();
                } else {
                    app.goBack();
                }
                break;
            case 18:
            case 19:
                break;
            default:
                app.goBack();
        }
    }

    public void onPrimary(int type) {
        // Only dialog types 2 and 3 lead anywhere.
        if (type == 2
                || type == 3) {
            // Same mode 5 rule as onDismissed.
            switch (mode) {
                case 5:
                    if (contactsSent) {
                        app.showHome();
                    } else {
                        app.goBack();
                    }
                    break;
                default:
                    app.goBack();
            }
        }

    }

    /**
     * Confirm handler for every mode; validation failures show a dialog and return, leaving the
     * screen open for correction.
     */
    public void onBack() {
        switch (mode) {
            case 1:
                // Confirm the subscription and subscribe back:
                app.getConnection().setPresence(7, contact.id, "0", 0);
                app.getConnection().sendRosterUpdate(contact.id, null, 0, null);
                app.getConnection().setPresence(5, contact.id, "0", 0);
                // The listener gets the same returnTarget the form was created with, -1 when none
                // was given.
                if (listener != null) {
                    listener.onResult(1, returnTarget);
                }
                break;
            // Services outside the five names checked here are added by id; the five are either
            // routed back to the community screen when registered or to registration when not.
            case 3: {
                boolean liveRegistered = (app.isServiceEnabled("live")) &&
                        serviceList != null && serviceList.indexOf("live") != -1;

                if (!serviceName.equals("msn") && !serviceName.equals("aim")
                        && !serviceName.equals("icq") && !serviceName.equals("skype")
                        && !serviceName.equals("yahoo")) {
                    // An unregistered xmpp choice has no address field, so it goes to openService
                    // instead of validation.
                    if (serviceName.equals("xmpp") && (serviceList == null ||
                            serviceList.indexOf(serviceName) == -1)) {
                        app.openService(9, serviceName);
                        break;
                    }
                    // addressField exists in this branch because buildAddContactScreen adds it for
                    // every service that reaches here; blank text refocuses the field and keeps
                    // the screen.
                    if (addressField.getText().trim().length() == 0) {
                        focusItem(addressField);
                        app.showDialog(3, null,
                                "Contact ID is empty.", this);
                        return;
                    }
                    String resultId = null;
                    // Anything from the first '@' on is dropped and the configured domain
                    // appended, e.g. "ann@foo" and "ann" both become "ann@" plus the domain.
                    if (nimbuzzItem.isChecked()) {
                        String user = addressField.getText().trim();
                        int pos = user.indexOf("@");
                        if (pos != -1) {
                            user = user.substring(0, pos);
                        }
                        resultId = user + "@" + AppSettings.getDomain();
                    } else if (gtalkItem.isChecked() &&
                            addressField.getText().indexOf("@") == -1) {
                        // A gtalkItem address without '@' is rejected before any normalization.
                        focusItem(addressField);
                        app.showDialog(3, null,
                                "No domain has been given (i.e. '@gmail.com').",
                                this);
                        return;
                    }
                    // Every other choice uses the trimmed text as entered.
                    if (resultId == null) {
                        resultId = addressField.getText().trim();
                    }
                    // Check if the ID contains any invalid characters:
                    if (!FormFactory.isValidId(resultId)) {
                        focusItem(addressField);
                        app.showDialog(3,
                                null, "Contact ID contains invalid characters.",
                                this);
                        return;
                    }
                    if (!serviceName.equals("nimbuzz") && (!serviceName.equals("gtalk")
                            || serviceList != null && serviceList.indexOf("gtalk") != -1)) {
                        // Foreign IDs are normalized: the '@' symbol becomes '%'
                        // and the service domain is appended.
                        resultId = resultId.replace('@', '%');
                        resultId = resultId + "@" + serviceName + "." + AppSettings.getDomain();
                    }

                    // Stops at the first existing contact that matches the final id and names it
                    // in the dialog, so no request is sent for a duplicate.
                    Contact[] contacts = app.getAllContacts();
                    for (int i = 0; i < contacts.length; i++) {
                        if (contacts[i].matches(resultId)) {
                            String name = contacts[i].name;
                            app.showDialog(3,
                                    null, "sudah ada" + name + "'.", this);
                            return;
                        }
                    }
                    // The request goes out with presence type 5 for the new id before returning
                    // home.
                    app.getConnection().setPresence(5,
                            resultId, null, 0);
                    app.showHome();
                    break;
                }
                // For msn with live registered, confirming the notice returns to the community
                // screen.
                if (serviceName.equals("msn") && liveRegistered) {
                    mode = 2;
                    updateAnimation();
                    updateFlags();
                    rebuildScreen();
                    break;
                }
                // Registered services that cannot add single contacts also return to the community
                // choice.
                if (serviceList != null &&
                        serviceList.indexOf(serviceName) != -1) {
                    mode = 2;
                    updateAnimation();
                    updateFlags();
                    rebuildScreen();
                    break;
                }
                // Unregistered msn opens registration for "live" only when that service is
                // enabled; otherwise nothing happens.
                if (serviceName.equals("msn")) {
                    if (app.isServiceEnabled("live")) {
                        app.openService(9, "live");
                    }
                    break;
                }
                // Any other unregistered service opens registration under its own name.
                app.openService(9, serviceName);
                break;
            }
            // Three outcomes: clearing an existing alias sends a roster update with no name,
            // changing it sends the new text, and unchanged text sends nothing; e.g. alias "Bob"
            // with field "Bob" skips the update. All end on the home screen.
            case 4:
                String alias = contact.getDisplayName();
                if (aliasField.getText().length() == 0 && alias != null) {
                    app.getConnection().sendRosterUpdate(contact.id, null, 0, contact.groups);
                    contact.setAlias(null);
                    app.updateContact(contact);
                } else if (aliasField.getText().length() > 0 && (alias == null || !alias.equals(aliasField.getText()))) {
                    app.getConnection().sendRosterUpdate(contact.id, aliasField.getText(), 0, contact.groups);
                    contact.setAlias(aliasField.getText());
                    app.updateContact(contact);
                }

                app.showHome();
                break;
            // The sent array is sized by countSelected and filled in flag order, relying on the
            // filtered contactList lining up with the list rows.
            case 5:
                int count = selectionList.countSelected();
                if (count == 0) {
                    app.showDialog(2, null,
                            "There are no contacts selected.", this);
                } else {
                    boolean flags[] = selectionList.getSelectedFlags();

                    Contact sel[] = new Contact[count];
                    int selPos = 0;
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i]) {
                            sel[selPos] = (Contact) contactList.elementAt(i);
                            selPos++;
                        }
                    }
                    app.getConnection().sendContacts(sel,
                            contact);
                    // Set before the dialog, so its dismissal callbacks go home rather than back.
                    contactsSent = true;
                    app.showDialog(2, null,
                            "The contact(s) has/have been sent", this);
                    break;
                }
                break;
            case 6:
                if (selectionList.countSelected() == 0) {
                    app.showDialog(2, null,
                            "There are no contacts selected.", this);
                } else {
                    boolean flags[] = selectionList.getSelectedFlags();
                    // Each selected member gets its own roster update with its groups, then a type
                    // 5 presence, before going home.
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i]) {
                            app.getConnection().sendRosterUpdate(members[i].id,
                                    null, 0, members[i].groups);
                            app.getConnection().setPresence(5,
                                    members[i].id, "0", 0);
                        }
                    }
                    app.showHome();
                }
                break;
            case 7:
            case 8:
            case 9:
                // An empty or missing contactList makes this a no-op, which covers the online and
                // conference screens that add no list when nothing passed the filter.
                if (contactList != null && contactList.size() > 0) {
                    int selectedCount = selectionList.countSelected();
                    if (selectedCount == 0) {
                        app.showDialog(3,
                                null, "There are no contacts selected.", this);
                    } else {
                        if (mode == 9) {
                            // The selection limit is one less than maxCallSize. For example, a
                            // limit of 5 allows 4 selected contacts.
                            int maxConfs = app.getSettings().maxCallSize - 1;
                            if (selectedCount > maxConfs) {
                                String limit = String.valueOf(maxConfs);
                                app.showDialog(3,
                                        null, "There is a maximum of " + limit +
                                        " contacts that can be invited to a " +
                                        "group call.", this);
                                break;
                            }
                        }

                        boolean flags[] = selectionList.getSelectedFlags();
                        // The selected contacts are gathered into one group and passed to
                        // selectGroup, startGroupChat or callGroup depending on mode.
                        ContactGroup selected = new ContactGroup("Multiple contacts");
                        for (int i = 0; i < flags.length; i++) {
                            if (flags[i]) {
                                selected.addContact((Contact) contactList.elementAt(i));
                            }
                        }
                        if (mode == 7) {
                            app.selectGroup(selected);
                        } else if (mode == 8) {
                            app.startGroupChat(selected);
                        } else if (mode == 9) {
                            app.getCallManager().callGroup(selected, null,
                                    false);
                        }
                    }
                }
                break;
            case 10:
                app.goBack();
                break;
            case 11:
                if (selectionList.countSelected() == 0) {
                    app.showDialog(2,
                            null, "There are no contacts selected.", this);
                } else {
                    // The target group comes from the chat screen's current selection, cast to
                    // ContactGroup.
                    ContactGroup group = (ContactGroup) app.
                            getChatScreen().getSelected();
                    // Selected members are packed into jids in row order, e.g. flags [false, true,
                    // true] give the ids of members[1] and members[2].
                    String jids[] = new String[selectionList.countSelected()];
                    boolean flags[] = selectionList.getSelectedFlags();
                    int selPos = 0;
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i]) {
                            jids[selPos] = members[i].id;
                            selPos++;
                        }
                    }

                    app.getConnection().sendGroupInvite(group.getContacts(), jids);
                    app.goBack();
                }
                break;
            case 12:
                // Validate the mandatory fields:
                if (phoneField != null && FormFactory.isEmpty(phoneField.getText())) {
                    app.showMessage("masukan nomor telpon", true, false);
                } else if (nameField != null && FormFactory.isEmpty(nameField.
                        getText())) {
                    app.showMessage("masukan nama kamu", true, false);
                } else {
                    // Home is shown first, then the progress dialog, and app is set as the
                    // connection listener before the invite is sent.
                    app.showHome();
                    app.showDialog(1,
                            null, null, "Your request is being processed...",
                            this, null);
                    app.getConnection().setListener(app);
                    // A single trimmed phone number is sent with the current languageCode, which
                    // addLanguagePicker set if nothing was chosen.
                    app.getConnection().inviteContacts(new String[]{phoneField.getText().trim()},
                            nameField.getText().trim(), languageCode);
                }
                break;
            case 14:
                if (nameField != null && FormFactory.isEmpty(nameField.
                        getText())) {
                    app.showMessage("masukan nama kamu", true, false);
                } else {
                    app.showHome();
                    app.showDialog(1,
                            null, null, "Your request is being processed...",
                            this, null);
                    app.getConnection().setListener(app);
                    // Mode 14 invites the numbers held in languages, taken from data at the first
                    // build, instead of a typed phone number.
                    app.getConnection().inviteContacts(languages, nameField.
                            getText().trim(), languageCode);
                }
                break;
            case 18:
                // selectionList is null when loadContacts found nothing, so this check stops the
                // list from being read.
                if (selectionList == null || selectionList.countSelected() == 0) {
                    app.showDialog(2,
                            null, "There are no contacts selected.", this);
                } else {
                    app.showMediaScreen(30,
                            null, false, getSelectedContacts(), null, 0L);
                }
                break;
            case 19:
                if (selectionList == null || selectionList.countSelected() == 0) {
                    app.showDialog(2,
                            null, "There are no contacts selected.", this);
                } else {
                    app.startVoiceMessage(getSelectedContacts());
                }
        }
    }

    /**
     * Compacts the selected rows into an array, e.g. flags [false, true, false, true] give
     * {contactList[1], contactList[3]}; row i must be contactList element i.
     */
    private Contact[] getSelectedContacts() {
        boolean flags[] = selectionList.getSelectedFlags();
        Contact sel[] = new Contact[selectionList.countSelected()];
        int selPos = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                sel[selPos] = (Contact) contactList.elementAt(i);
                selPos++;
            }
        }
        return sel;
    }

    public void onAction() {
        switch (mode) {
            // Rejects the request with presence types 8 and 6, then navigateBack(true) notifies
            // the listener when one is set.
            case 1:
                app.getConnection().setPresence(8, contact.id, "0", 0);
                app.getConnection().setPresence(6, contact.id, "0", 0);
                navigateBack(true);
                break;
            case 2:
                app.showHome();
                break;
            case 3:
                // Back from the add-contact screen returns to the community choice only when
                // leftLabel is set; otherwise it does nothing.
                if (leftLabel != null) {
                    // Only updateAnimation runs here, not updateFlags, so commandsEnabled keeps
                    // its mode 3 value.
                    mode = 2;
                    updateAnimation();
                    rebuildScreen();
                }
                break;
            case 4:
                app.showHome();
                break;
            case 5:
                app.showHome();
                break;
            case 6:
                app.showHome();
                break;
            case 7:
            case 8:
            case 9:
                app.showHome();
                break;
            case 11:
                app.goBack();
                break;
            case 12:
            case 14:
            case 18:
            case 19:
                app.showHome();
                break;
            // Leaves the language list without changing the language and rebuilds the invite
            // screen from the saved fields.
            case 13:
                mode = 12;
                updateAnimation();
                updateFlags();
                rebuildScreen();
                break;
            case 15:
                mode = 14;
                updateAnimation();
                updateFlags();
                rebuildScreen();
                break;
        }
    }

    /**
     * With a listener and dialog true, the listener gets the result; otherwise closeOnBack goes
     * home, and without it the inbox is shown when accounts exist (returnTarget -1 maps to inbox
     * 8), else home.
     */
    private void navigateBack(boolean dialog) {
        if (listener != null && dialog) {
            if (dialog) {
                listener.onResult(1, returnTarget);
            }
        } else {
            if (closeOnBack) {
                app.showHome();
            } else {
                if (AppSettings.getAccountCount() > 0) {
                    if (returnTarget == -1) {
                        app.showInbox(8);
                    } else {
                        app.showInbox(returnTarget);
                    }
                } else {
                    app.showHome();
                }
            }
        }
    }

    /**
     * Mode 1 opens the profile when its link has focus; mode 2 moves on to the add-contact screen;
     * modes 12 and 14 fetch languages; modes 13 and 15 apply the picked language.
     */
    public void onSelect() {
        switch (mode) {
            case 1:
                if (profileLink != null && profileLink.isFocused()
                        && contact.network.equals("nimbuzz")) {
                    app.showProfile(contact.id, 3);
                    return;
                }
                break;
            case 2:
                mode = 3;
                updateAnimation();
                updateFlags();
                rebuildScreen();
                break;
            case 12:
            case 14:
                // Only the focused language link triggers the request; the typed phone and name
                // are saved first because returning from the list rebuilds the fields.
                if (languageLink != null && languageLink.isFocused()) {
                    if (phoneField != null && phoneField.getText() != null) {
                        savedPhone = phoneField.getText();
                    }
                    if (nameField != null && nameField.getText() != null) {
                        savedName = nameField.getText();
                    }
                    app.showDialog(1,
                            null, null, "Retrieving available languages...",
                            this, null);
                    app.getConnection().setListener(app);
                    // The current mode is passed along, so the reply can lead back to the matching
                    // language list mode.
                    app.getConnection().requestLanguages(mode);
                }
                break;
            case 13:
            case 15:
                Vector pairs = (Vector) data;
                // When no pairs exist, the language stays as it was but the screen still returns
                // to the invite mode.
                if (pairs != null && pairs.size() > 0 && languageChoice != null) {
                    String pair[] = (String[]) pairs.elementAt(
                            languageChoice.getSelectedIndex());
                    languageCode = pair[0];
                    languageName = pair[1];
                }
                if (mode == 13) {
                    mode = 12;
                } else if (mode == 15) {
                    mode = 14;
                }
                updateFlags();
                updateAnimation();
                rebuildScreen();
                break;
        }
    }

    /**
     * List screens report the list's row count instead of the form's items.
     */
    protected int getItemCount() {
        if (selectionList != null) {
            return selectionList.getItemCount();
        } else {
            return super.getItemCount();
        }
    }

    /**
     * Same delegation as getItemCount, so the selected index is a list row when a list exists.
     */
    protected int getSelectedIndex() {
        if (selectionList != null) {
            return selectionList.getSelectedIndex();
        } else {
            return super.getSelectedIndex();
        }
    }

    public void setDefaultLanguage() {
        // lang is fixed to "en", so this always sets code "eng" and name "English".
        String lang = "en";

        if (lang.equals("en")) {
            languageCode = "eng";
            languageName = "English";
        } else if (lang.equals("it")) {
            languageCode = "ita";
            languageName = "Italian";
        } else if (lang.equals("nl")) {
            languageCode = "nld";
            languageName = "Dutch";
        } else if (lang.equals("pt")) {
            languageCode = "por";
            languageName = "Portuguese";
        } else if (lang.equals("de")) {
            languageCode = "deu";
            languageName = "German";
        } else if (lang.equals("es")) {
            languageCode = "spa";
            languageName = "Spanish";
        } else if (lang.equals("fr")) {
            languageCode = "fra";
            languageName = "French";
        } else {
            languageCode = "eng";
            languageName = "English";
        }
    }

    /**
     * Only stores the value; unlike the mode switches inside this class it does not call
     * updateAnimation, updateFlags or rebuildScreen.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Replaces the object the language builders read; buildLanguageScreen only copies it into
     * languages while that is still null.
     */
    public void setData(Object data) {
        this.data = data;
    }

    public void onData(byte[] data) {
    }

    public void onHidden() {
    }

    /**
     * Only a SecurityException shows a message; every other error is ignored.
     */
    public void onError(final Exception error) {
        if (error instanceof SecurityException) {
            app.showMessage("-", false, false);
            return;
        }
    }

    public int getMode() {
        return mode;
    }

    public void onProgress(byte[] data, long length) {
    }

    public void onWarning(Exception error, boolean fatal) {
    }

    public synchronized void scrollDown() {
        // Shows and hides shift viewHeight by the same animation step, so each onShown must be paired
        // with an onHide or the list drifts off its position.
        viewHeight += animationTimer.getStep();
        if (selectionList != null) {
            selectionList.setViewHeight(viewHeight);
            selectionList.setTopIndex(0);
            selectionList.refresh();
        }
    }

    /**
     * Reverses scrollDown by the same step but leaves the top index and refresh untouched.
     */
    public synchronized void scrollUp() {
        viewHeight -= animationTimer.getStep();
        if (selectionList != null) {
            selectionList.setViewHeight(viewHeight);
        }
    }

    /**
     * Selects the list item matching the given name and refreshes the display.
     *
     * @param name the name of the item to select.
     */
    public synchronized void selectByName(String name) {
        if (selectionList != null) {
            String items[] = selectionList.getItems();
            if (items != null) {
                // indexOf gives -1 when no item equals name, and then nothing changes; on a match
                // the list and app are both refreshed.
                int pos = FormFactory.indexOf(items, name);
                if (pos != -1) {
                    selectionList.setSelectedIndex(pos);
                    selectionList.refresh();
                    app.refresh();
                }
            }
        }
    }
}
