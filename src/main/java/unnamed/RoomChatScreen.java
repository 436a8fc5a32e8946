/*
 * Shows the open chats (contacts, contact groups and chat rooms) and switches between three modes
 * held in mode: 1 is the chat list, 2 is a list of room members sent by the server, and 3 is a
 * list of candidates for a moderation action. Menu choices arrive in onCommand, which records the
 * id in lastAction. Requests that need a server reply set this screen as the connection listener,
 * and onResult stores the returned names in memberNames and changes mode. Each mode change resets
 * state through initState and calls rebuildScreen, and buildScreen fills the content for the
 * current mode. Typed text, templates and emoticons are all added to the local list and sent to
 * the current chat through the connection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class RoomChatScreen extends BaseScreen implements CommandListener, KeyEventListener, SelectionListener, ScreenEvents {
   /**
    * Mode 1 is the chat list, 2 the room member list and 3 the moderation candidate list. It
    * starts at 1 so that the first buildScreen creates chatList.
    */
   private int mode = 1;
   /**
    * Created once in mode 1 and kept when the screen moves to modes 2 and 3, so open chats and
    * their lines survive those visits.
    */
   private ChatListModel chatList;
   /**
    * A new list is built every time mode 2 or 3 is built, so its selection never carries over
    * between visits.
    */
   private ChatRoomList memberList;
   /**
    * Names from the last member or candidate reply. They are indexed by memberList's selected
    * index in onSelect, onCommand 11, 12 and 14, and applyMemberAction, so the array and the
    * visible list must come from the same reply.
    */
   private String[] memberNames;
   /**
    * The room of the last member or moderation request. It appears in the mode 2 prompt and is the
    * target room in applyMemberAction.
    */
   private String roomName;
   /**
    * The id of the last command handled. In modes 2 and 3 it picks the left label, and in
    * applyMemberAction it picks kick, ban, allow or grant.
    */
   private int lastAction;

   /**
    * chatList is only created by buildScreen in mode 1, so the list methods must not be used before
    * that.
    */
   public RoomChatScreen() {
      this.initState();
   }

   /**
    * Called after every mode change, just before rebuildScreen.
    */
   private void initState() {
      this.initialized = true;
   }

   /**
    * Matches through Vector.indexOf, which compares with equals rather than by identity.
    */
   public boolean contains(Object item) {
      return this.chatList.getChats().indexOf(item) != -1;
   }

   public Vector getItems() {
      return this.chatList.getChats();
   }

   public Object getSelected() {
      return this.chatList.getCurrent();
   }

   /**
    * The menu is refreshed because the commands offered depend on which chat is current.
    */
   public void addItem(Object item) {
      this.chatList.addChat(item);
      this.updateMenu();
   }

   /**
    * The first match wins. Groups compare groupId and rooms compare name, both ignoring case. A
    * null id throws.
    */
   public Object findById(String id) {
      Object result = null;
      Vector list = this.chatList.getChats();
      if (list != null) {
         int len = list.size();
         if (len > 0) {
            for(int i = 0; i < len; ++i) {
               Object item = list.elementAt(i);
               if (item instanceof ContactGroup) {
                  ContactGroup group = (ContactGroup)item;
                  if (group.groupId.toLowerCase().equals(id.toLowerCase())) {
                     result = group;
                     return result;
                  }
               } else if (item instanceof ChatRoom) {
                  ChatRoom croom = (ChatRoom)item;
                  if (croom.name.toLowerCase().equals(id.toLowerCase())) {
                     result = croom;
                     return result;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * The first match wins. Groups compare name exactly, with case, while rooms ignore case. A null
    * name throws only when a room is checked before any group matches.
    */
   public Object findByName(String name) {
      Object result = null;
      Vector list = this.chatList.getChats();
      if (list != null) {
         int len = list.size();
         if (len > 0) {
            for(int i = 0; i < len; ++i) {
               Object item = list.elementAt(i);
               if (item instanceof ContactGroup) {
                  ContactGroup group = (ContactGroup)item;
                  if (group.name.equals(name)) {
                     result = group;
                     break;
                  }
               } else if (item instanceof ChatRoom) {
                  ChatRoom croom = (ChatRoom)item;
                  if (croom.name.toLowerCase().equals(name.toLowerCase())) {
                     result = croom;
                     break;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * In mode 1 the whole command menu is rebuilt from the type and state of the current chat. In
    * modes 2 and 3 only the soft labels change.
    */
   public void updateMenu() {
      switch(this.mode) {
      case 1:
         Object item = this.chatList.getCurrent();
         Command[] cmd;
         // Groups, and contacts that are not at presence 5 or are on the "skype" network, get the
         // full menu in the else branch. Rooms, null, and presence-5 contacts on other networks
         // take this branch. For example, a contact at presence 5 on network "x" gets only the
         // close and back commands.
         if (!(item instanceof ContactGroup) && (!(item instanceof Contact) || ((Contact)item).getPresence() == 5 && !((Contact)item).network.equals("skype"))) {
            if (item instanceof ChatRoom) {
               cmd = new Command[8];
               cmd[0] = new Command(8, "Kirim Emoticon", null, true, true);
               cmd[1] = new Command(1, "Kirim templet");
               cmd[2] = new Command(5, "melihat pengguna rum");
               cmd[3] = new Command();
               // Management is enabled only for moderators or admins. isModerator and isAdmin cast
               // the current chat to ChatRoom, which matches here because this branch runs only
               // for a ChatRoom.
               cmd[4] = new Command(19, "Kelola rum", null, this.isModerator() || this.isAdmin(), this.isModerator() || this.isAdmin());
               cmd[5] = new Command();
               cmd[6] = new Command(2, "Tinggalkan rum");
               cmd[7] = new Command(3, "Kembali ke depan");
               this.setCommands(cmd);
               this.setRightLabel("Chat");
            } else {
               cmd = new Command[]{new Command(2, "Tutup Chat ini"), new Command(3, "Kembali ke depan")};
               this.setCommands(cmd);
               this.setRightLabel(null);
            }
         } else {
            boolean emotEnabled = true;
            if (item instanceof Contact) {
               // len counts the slots before the array is built: 2 for close and back, plus 1 for
               // a call, plus 2 for emoticon and template, plus 1 for photo when it is supported
               // and the contact is online, plus 1 for an empty command when len is above 2. For
               // example, an account type 2 contact with call capability, online, with photos
               // supported, gives 2+1+2+1=6, then 7, and idx fills exactly those 7 slots.
               int idx = 0;
               boolean hasAudio = false;
               int len = 2;
               if (((Contact)item).accountType == 2 && (((Contact)item).hasCapability(MediaPlayer.CALL_CAPABILITY) || ((Contact)item).hasCapability(MediaPlayer.VOICE_CAPABILITY))) {
                  hasAudio = true;
                  ++len;
               }

               if (emotEnabled) {
                  len += 2;
               }

               boolean online = ((Contact)item).isOnline();
               boolean hasVideo = false;
               boolean hasGallery = this.app.photoSupported;
               if (hasGallery && online) {
                  ++len;
               }

               boolean hasOthers = false;
               if (len > 2) {
                  ++len;
                  hasOthers = true;
               }

               cmd = new Command[len];
               if (emotEnabled) {
                  cmd[idx++] = new Command(8, "Kirim Emoticon", null, emotEnabled, emotEnabled);
                  cmd[idx++] = new Command(1, "Kirim templet", null, emotEnabled, false);
               }

               String name;
               if (hasAudio) {
                  name = ((Contact)item).name;
                  if (name == null) {
                     // A name of 23 or more characters is cut to 20 plus "...". A 25-character
                     // name becomes 23 characters, and names of 21 or 22 characters are kept
                     // whole.
                     name = "";
                  } else if (name.length() >= 23) {
                     name = name.substring(0, 20) + "...";
                  }

                  cmd[idx++] = new Command(6, "Call " + name);
               }

               if (hasVideo) {
                  cmd[idx++] = new Command(9, "Kirim file", null, online, false);
               }

               if (hasGallery && online) {
                  cmd[idx++] = new Command(10, "Kiri photo", null, true, false);
               }

               if (hasOthers) {
                  cmd[idx++] = new Command();
               }

               cmd[idx++] = new Command(2, "Tutup Chat ini");
               cmd[idx++] = new Command(3, "Kembali ke depan");
            } else {
               // Groups always get the same eight commands, including group call (7), invite (4)
               // and member view (5).
               cmd = new Command[]{new Command(8, "Kirim Emoticon", null, true, true), new Command(1, "Kirim templet"), new Command(7, "Call group"), new Command(4, "Culik teman ke grup"), new Command(5, "Melihat siapa disini"), new Command(), new Command(2, "Tinggalkan Grup"), new Command(3, "Kembali ke depan")};
            }

            this.setCommands(cmd);
            if (emotEnabled) {
               this.setRightLabel("Chat");
            } else {
               this.setRightLabel(null);
            }
         }
         break;
      case 2:
      case 3:
         // Ids 15 to 18 are the moderation actions. Any other last command, for example 5 for
         // viewing members, leaves the left label empty.
         switch(this.lastAction) {
         case 15:
            this.setLeftLabel("Usir");
            break;
         case 16:
            this.setLeftLabel("Melarang");
            break;
         case 17:
            this.setLeftLabel("Pembolehan");
            break;
         case 18:
            this.setLeftLabel("Memberi ");
            break;
         default:
            this.setLeftLabel(null);
         }

         // In both modes the right label leads back; onBack returns to mode 1.
         this.setRightLabel("Kembali");
      }

   }

   /**
    * Null or empty text is ignored, so nothing blank is added to the list.
    */
   public void addMessage(String textMessage) {
      if (textMessage != null && textMessage.length() > 0) {
         this.chatList.addText(textMessage);
      }

   }

   public void addChatLine(Object source, String prefix, String textMessage, String notificationKey) {
      if (textMessage != null && textMessage.length() > 0) {
         this.chatList.addLine(source, prefix, textMessage, null);
      }

   }

   public void addStatusMessage(Object source, String prefix, String textMessage) {
      if (textMessage != null && textMessage.length() > 0) {
         this.chatList.addNotice(source, prefix, textMessage);
      }

   }

   /**
    * Any earlier chat-state notice for the contact is removed first, so at most one typing notice
    * is shown. Type 12 adds it, and any other type only clears it. 12 is also the event this
    * screen sends when input or a picker opens.
    */
   public void showChatState(Contact contact, int type) {
      this.chatList.clearNotices(contact, "CHATSTATE");
      if (type == 12) {
         this.chatList.addNotice(contact, "CHATSTATE", "" + contact.name + " sedang menulis.....");
      }

   }

   /**
    * The menu is refreshed because a contact's presence decides which commands it gets.
    */
   public void showContactStatus(Contact contact) {
      this.chatList.clearNotices(contact, "STATUS");
      this.updateMenu();
   }

   public void showContactLeft(Contact contact) {
      this.chatList.addNotice(contact, "STATUS", "" + contact.name + " meninggalkanmu");
      this.updateMenu();
   }

   public void showMemberJoined(ContactGroup contactGroup, Contact member) {
      this.chatList.addMember(contactGroup, member);
      this.chatList.addNotice(contactGroup, "GROUP", "" + member.name + " masuk");
   }

   public void showRoomMemberJoined(ChatRoom croom, String handle) {
      this.chatList.addNotice(croom, "GROUP", "" + handle + " masuk");
   }

   /**
    * Only a ContactGroup has its member list updated. Other sources just get the notice.
    */
   public void showMemberLeft(Object source, Contact member) {
      if (source instanceof ContactGroup) {
         this.chatList.removeMember(source, member);
         this.chatList.addNotice(source, "GROUP", "" + member.name + " pergi");
      } else {
         this.chatList.addNotice(source, "GROUP", "" + member.name + " pergi");
      }

   }

   public void showRoomMemberLeft(ChatRoom croom, String handle) {
      this.chatList.addNotice(croom, "GROUP", "" + handle + " pergi");
   }

   /**
    * Mode 1 creates chatList once and reuses it. Mode 2 builds a new member list from memberNames,
    * with a prompt naming roomName. Mode 3 goes to openCandidateList.
    */
   public void buildScreen() {
      switch(this.mode) {
      case 1:
         this.setTitle(FormFactory.createTitle(this.titleFont, this.width, "Chat"));
         if (this.chatList == null) {
            this.chatList = new ChatListModel(this.width, this.height, this);
         }

         this.setContent(this.chatList);
         this.updateMenu();
         return;
      case 2:
         this.setTitle(FormFactory.createTitle(this.titleFont, this.width, "Para chater rum"));
         this.memberList = new ChatRoomList(this.width, this.height, 4, this, 3, this.font);
         this.setContent(this.memberList);
         this.memberList.setPrompt("Pengguna di rum '" + this.roomName + "'. Pilih nama untuk berkomunikasi secara pribadi atau tambahkan ke kontak kamu.", this.font);
         this.memberList.setItems(this.memberNames);
         this.updateMenu();
         return;
      case 3:
         this.openCandidateList();
      }

   }

   /**
    * Puts the mode 1 chat list back: it reattaches the listener and height, clears content,
    * commands, labels and scroll, then sets the title and content again. It uses chatList
    * directly, so chatList must already exist.
    */
   public void cleanup() {
      chatList.setListener(this);
      chatList.setHeight(height);
      chatList.updateLayout();
      setContent(null);
      setCommands(null);
      setLeftLabel(null);
      setRightLabel(null);
      resetScroll();
      setTitle(FormFactory.createTitle(titleFont, width, "Chat"));
      setContent(chatList);
      updateLayout();
      updateMenu();
   }

   public void paint(Graphics g) {
   }

   /**
    * LEFT and RIGHT game actions are consumed and the menu refreshed, except when they come from
    * number keys 4 and 6. All other keys return false.
    */
   public boolean handleKey(int keyCode, int action) {
      if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
         this.updateMenu();
         return true;
      }
      return false;
   }

   public void onCommand(Command c) {
      int commandId = c.id;
      // Recorded before dispatch so that the mode 2 and 3 labels and applyMemberAction later see
      // this command.
      this.lastAction = commandId;
      switch(commandId) {
      case 1:
      case 8:
         // 1 opens templates and 8 opens the emoticon picker. For a contact chat, both first send
         // event 12, the same event openChatInput sends.
         if (commandId == 1) {
            this.app.inputOpen = true;
         }

         if (this.chatList.getCurrent() instanceof Contact) {
            this.app.getConnection().sendChatEvent((Contact)this.chatList.getCurrent(), null, 12, false);
         }

         if (commandId == 1) {
            this.app.showTemplateScreen(2, this);
         } else {
            this.showEmoticonPicker(c);
         }
         break;
      case 2:
         this.removeSelected();
         break;
      case 3:
         // Leaving for home sends event 14 to every contact in the list. Groups and rooms get
         // nothing.
         Vector lst = this.chatList.getChats();
         int size = lst.size();

         for(int i = 0; i < size; ++i) {
            if (lst.elementAt(i) instanceof Contact) {
               this.app.getConnection().sendChatEvent((Contact)lst.elementAt(i), null, 14, false);
            }
         }

         this.app.showHome();
         break;
      case 4:
         Object inviteGrp = this.chatList.getCurrent();
         if (inviteGrp instanceof ContactGroup) {
            ContactGroup selGroup = (ContactGroup)inviteGrp;
            Vector members = selGroup.getContacts();
            Vector contacts = FormFactory.filterContacts(this.app.getContacts(false), true, null, true);
            int len = contacts.size();
            if (len > 0) {
               // The loop runs backwards because removeElement shifts later elements left. A
               // forward loop would skip the element after each removal.
               for(int i = len - 1; i >= 0; --i) {
                  Contact contact = (Contact)contacts.elementAt(i);
                  // This drops contacts on any network other than the named one, contacts already
                  // in the group, and the contact whose jid equals the group label.
                  // The own network is the account's server, which the literal below does not name.
                  if (contact.isHome() && (members == null || members.indexOf(contact) == -1) && !contact.id.equals(selGroup.label)) {
                     continue;
                  }
                  if (!contact.network.equals("nimbuzz") || members != null && members.indexOf(contact) != -1 || contact.id.equals(selGroup.label)) {
                     contacts.removeElement(contact);
                  }
               }

               len = contacts.size();
               if (len > 0) {
                  Contact[] contactsChoice = new Contact[len];
                  contacts.copyInto(contactsChoice);
                  // The invite screen opens only if at least one contact is left after filtering.
                  this.app.showContactScreen(11, null, contactsChoice);
               }
            }
         }
         break;
      case 5:
         Object chat = this.chatList.getCurrent();
         Vector choices;
         Contact[] contacts;
         // Group members are known locally, and a null array is passed when there are none. Rooms
         // need a server request.
         if (chat instanceof ContactGroup) {
            choices = ((ContactGroup)chat).getContacts();
            contacts = null;
            if (choices != null && choices.size() > 0) {
               contacts = new Contact[choices.size()];
               choices.copyInto(contacts);
            }

            this.app.showContactScreen(10, null, contacts);
         } else if (chat instanceof ChatRoom) {
            this.roomName = ((ChatRoom)chat).name;
            this.app.showDialog(1, null, null, "Tunggu sebentar...", this, null);
            this.app.getConnection().setListener(this);
            // The reply is expected through onResult as a member list, which switches to mode
            // 2. roomName is kept for that screen's description.
            this.app.getConnection().requestRoomMembers(this.roomName);
         }
         break;
      case 6:
         Object choice;
         if ((choice = this.getSelected()) instanceof Contact) {
            Contact contact = (Contact)choice;
            if (contact != null) {
               // When the callsEnabled setting is off, dialog 46 is shown instead of placing the
               // call.
               if (this.app.getSettings().callsEnabled) {
                  this.app.getCallManager().callContact(contact, true);
               } else {
                  this.app.showDialog(46, null, null, "-", this.app, null);
               }
            }
         }
         break;
      case 7:
         if ((choice = this.getSelected()) instanceof ContactGroup) {
            ContactGroup selectedGrp = (ContactGroup)choice;
            // The limit is maxCallSize minus one. Only members with call or voice capability are
            // counted. For example, with maxCallSize 5 the limit is 4, so 5 capable members show
            // the dialog and nothing is called.
            int maxUsers = this.app.getSettings().maxCallSize - 1;
            Vector members = FormFactory.filterContacts(selectedGrp.getContacts(), true, new String[]{MediaPlayer.CALL_CAPABILITY, MediaPlayer.VOICE_CAPABILITY}, true);
            if (members.size() > maxUsers) {
               this.app.showDialog(3, null, "Maksimal " + maxUsers + " contacts that can be invited to a group call.", this);
               return;
            }

            if (members.size() > 0) {
               this.app.getCallManager().callGroup(selectedGrp, null, true);
            } else {
               this.app.showMessage("-", false, false);
            }
         }
         break;
      case 10:
         Object choiceGallery;
         if ((choiceGallery = this.getSelected()) instanceof Contact) {
            Contact selContact = (Contact)choiceGallery;
            if (selContact != null) {
               // The return target is set so that the media screen comes back to this screen.
               this.app.setReturnTarget(this);
               this.app.showMediaScreen(32, null, false, new Contact[]{selContact}, null, 0L);
            }
         }
         break;
      case 11:
      case 12:
      case 14: {
         // The handle is the lowercased member name plus "@" and the domain, so "Ana" becomes
         // "ana@" plus the domain. The first contact whose matches returns true is used.
         String selectedHandle = this.memberNames[this.memberList.getSelectedIndex()].toLowerCase() + "@" + AppSettings.getDomain();
         boolean contactFound = false;
         Contact found = null;
         Contact[] allContacts = this.app.getAllContacts();

         for(int i = 0; i < allContacts.length; ++i) {
            if (allContacts[i].matches(selectedHandle)) {
               contactFound = true;
               found = allContacts[i];
               break;
            }
         }

         this.handleLookupResult(commandId, contactFound, found, selectedHandle);
         break;
      }
      case 15:
      case 16:
      case 17:
      case 18:
         // These commands assume the current chat is a ChatRoom; the cast throws otherwise. The
         // candidate list comes back through onResult and opens mode 3 via showCandidates.
         this.roomName = ((ChatRoom)this.chatList.getCurrent()).name;
         this.app.showDialog(1, null, null, "Tunggu sebentar lagi...", this, null);
         this.app.getConnection().setListener(this);
         switch(commandId) {
         case 15:
            this.app.getConnection().requestKickCandidates(this.roomName);
            break;
         case 16:
            this.app.getConnection().requestBanCandidates(this.roomName);
            break;
         case 17:
            this.app.getConnection().requestAllowCandidates(this.roomName);
            break;
         case 18:
            this.app.getConnection().requestGrantCandidates(this.roomName);
         }
         break;
      case 19:
         this.showMemberActions(c);
         break;
      case 50:
         Vector codes;
         if (null != (codes = MessageBody.loadSmileyCodes(false))) {
            // c.index must be the position of the emoticon in the loadSmileyCodes list, the same
            // order used to build the picker.
            this.onCommandText((String)codes.elementAt(c.index));
         }
      }

   }

   /**
    * Case 11 adds the member as a contact through setPresence 5 unless it already exists, then
    * returns to mode 1. Case 12 opens a private chat with the found or a new Contact. Case 14
    * opens the profile, building a Contact only to get its id.
    */
   private void handleLookupResult(int cmd, boolean contactFound, Contact contactFromList, String selectedHandle) {
      switch(cmd) {
      case 11:
         if (contactFound) {
            this.app.showDialog(3, null, "sudah ada" + contactFromList.name + "'.", this);
         } else {
            this.app.getConnection().setPresence(5, selectedHandle, null, 0);
            this.mode = 1;
            this.initState();
            this.rebuildScreen();
         }
         break;
      case 12:
         if (!contactFound) {
            contactFromList = new Contact(selectedHandle, null, null, null, 0, null);
            // The member is in the room, so online: the chat takes input.
            contactFromList.updatePresence(new PresenceInfo(null, 2, 0));
         }

         // The contact is added to chatList while still in mode 2, then the screen returns to mode
         // 1 showing it.
         this.addItem(contactFromList);
         this.mode = 1;
         this.chatList.updateLayout();
         this.initState();
         this.rebuildScreen();
         break;
      case 14:
         if (!contactFound) {
            contactFromList = new Contact(selectedHandle, null, null, null, 0, null);
         }

         this.app.setReturnTarget(this);
         this.app.showProfile(contactFromList.id, 4);
      }

   }

   /**
    * Builds one command with id 50 per smiley code, labelled with row[0] and showing the image
    * named by row[1]. Slots where getSmileyInfo returns null stay null in the array.
    */
   private void showEmoticonPicker(Command c) {
      Vector emots = MessageBody.loadSmileyCodes(false);
      if (emots != null) {
         int size = emots.size();
         Command[] cmdList = new Command[size];

         for(int i = 0; i < size; ++i) {
            String[] row = MessageBody.getSmileyInfo(i);
            if (row != null) {
               cmdList[i] = new Command(50, row[0], this.app.getResources().getImage(row[1]), true, false);
            }
         }

         this.openSubMenu(cmdList, c, "Pilih Emoticon");
      }

   }

   /**
    * Clears the composing and inputOpen flags, adds the text locally, then sends it: a contact
    * gets event 11, while a group or room gets a group message addressed by groupId or room name.
    * Empty or null text sends nothing, but the screen is still shown again and refreshed.
    */
   public void onTextEntered(String text) {
      AppController.setComposing(false);
      this.app.inputOpen = false;
      Object selected = null;
      if (text != null && text.length() > 0) {
         selected = text;
         this.addMessage(text);
         if (this.chatList.getCurrent() instanceof Contact) {
            this.app.getConnection().sendChatEvent((Contact)this.chatList.getCurrent(), (String)selected, 11, false);
         } else {
            String groupId = null;
            if (this.chatList.getCurrent() instanceof ContactGroup) {
               groupId = ((ContactGroup)this.chatList.getCurrent()).groupId;
            } else if (this.chatList.getCurrent() instanceof ChatRoom) {
               groupId = ((ChatRoom)this.chatList.getCurrent()).name;
            }

            if (groupId != null) {
               this.app.getConnection().sendGroupMessage(groupId, (String)selected);
            }
         }
      }

      this.app.showScreen(this);
      this.app.refresh();
   }

   public void onSelected(Template template) {
      AppController.setComposing(false);
      this.app.inputOpen = false;
      // The current chat is reported to the app before sending.
      this.app.setCurrentChat(this.chatList.getCurrent());
      String selected = null;
      if (template != null) {
         selected = template.text;
         this.addMessage(template.text);
      }

      this.sendToCurrent(selected);
   }

   /**
    * A contact gets event 11 with the text. A group is addressed by groupId and a room by its
    * name. Any other current value, including null, sends nothing.
    */
   private void sendToCurrent(String text) {
      Object chat = this.chatList.getCurrent();
      if (chat instanceof Contact) {
         this.app.getConnection().sendChatEvent((Contact)chat, text, 11, false);
      } else if (chat instanceof ContactGroup) {
         this.app.getConnection().sendGroupMessage(((ContactGroup)chat).groupId, text);
      } else if (chat instanceof ChatRoom) {
         this.app.getConnection().sendGroupMessage(((ChatRoom)chat).name, text);
      }

   }

   /**
    * Used for emoticon codes from command 50. It follows the same path as onSelected, but adds any
    * non-null text, even an empty one.
    */
   public void onCommandText(String text) {
      AppController.setComposing(false);
      this.app.inputOpen = false;
      this.app.setCurrentChat(this.chatList.getCurrent());
      String selected = null;
      if (text != null) {
         selected = text;
         this.addMessage(text);
      }

      this.sendToCurrent(selected);
   }

   /**
    * Only mode 3 reacts, applying the moderation action chosen earlier.
    */
   public void onAction() {
      switch(this.mode) {
      case 3:
         this.applyMemberAction();
      }

   }

   /**
    * In mode 1 this opens chat input. In modes 2 and 3 it returns to the chat list without
    * applying anything.
    */
   public void onBack() {
      switch(this.mode) {
      case 1:
         this.openChatInput();
         break;
      case 2:
      case 3:
         this.mode = 1;
         this.initState();
         this.rebuildScreen();
      }

   }

   /**
    * A contact at presence 5 on a network other than "skype" gets no input. Any other contact is
    * sent event 12 first. Input is limited to 250 characters and allows any text.
    */
   private void openChatInput() {
      String displayName = null;
      boolean inputAllowed = true;
      if (this.chatList.getCurrent() instanceof Contact) {
         Contact contact = (Contact)this.chatList.getCurrent();
         if (contact == null || contact.getPresence() == 5 && !contact.network.equals("skype")) {
            inputAllowed = false;
         } else {
            this.app.getConnection().sendChatEvent(contact, null, 12, false);
         }

         displayName = contact.name;
      } else if (this.chatList.getCurrent() instanceof ContactGroup) {
         displayName = ((ContactGroup)this.chatList.getCurrent()).name;
      } else if (this.chatList.getCurrent() instanceof ChatRoom) {
         displayName = ((ChatRoom)this.chatList.getCurrent()).name;
      }

      if (inputAllowed) {
         this.app.inputOpen = true;
         this.app.showTextInput(null, this, "chat dg" + displayName + "", null, 250, TextField.ANY, true, null, null, MessageBody.hasSmileyImages());
      }

   }

   /**
    * In mode 2 a popup titled with the selected member's name offers ids 11, 12 and 14, which come
    * back through onCommand. Mode 3 selection is handled by onAction instead.
    */
   public void onSelect() {
      switch(this.mode) {
      case 1:
         this.openChatInput();
         break;
      case 2:
         Command[] cmdList = new Command[3];
         int idx = 0;
         cmdList[idx++] = new Command(11, "Tambahkan ke daftar kontak", null, true, false);
         cmdList[idx++] = new Command(12, "Mulai chat pribadi (pv)", null, true, false);
         cmdList[idx++] = new Command(14, "Lihat profil", null, true, false);
         this.showPopup(ContextMenu.create(cmdList, this, this, this.memberNames[this.memberList.getSelectedIndex()]));
      }

   }

   /**
    * Modes 1 and 2 take the offset from their own list, giving 0 before that list exists.
    */
   protected int getScrollOffset() {
      switch(this.mode) {
      case 1:
         return this.chatList == null ? 0 : this.chatList.getScrollOffset();
      case 2:
         return this.memberList == null ? 0 : this.memberList.getScrollOffset();
      default:
         return super.getScrollOffset();
      }
   }

   /**
    * The range is the content height of the mode's list, or 0 before the list exists.
    */
   protected int getScrollRange() {
      switch(this.mode) {
      case 1:
         return this.chatList == null ? 0 : this.chatList.getContentHeight();
      case 2:
         return this.memberList == null ? 0 : this.memberList.getContentHeight();
      default:
         return super.getScrollRange();
      }
   }

   /**
    * In mode 1 the chats are cleared and the list refreshed, then the header is cleared and the
    * list refreshed again.
    */
   public void clearItems() {
      switch(this.mode) {
      case 1:
         if (this.chatList != null) {
            this.chatList.clear();
            this.chatList.refresh();
            if (this.chatList.getHeader() != null) {
               this.chatList.getHeader().clear();
               this.chatList.refresh();
            }
         }
         break;
      default:
         super.clearItems();
      }

   }

   protected int getScrollY() {
      switch(this.mode) {
      case 1:
         // The offset is scaled by area over range. With an area of 200 and a range of 400, each 2
         // units of offset move the thumb 1 pixel from top. The header height plus a 2-pixel gap
         // is then added.
         int areaHeight = this.getListAreaHeight();
         int thumbY = this.top - this.getScrollOffset() * areaHeight / this.getScrollRange();
         if (this.chatList != null && this.chatList.getHeader() != null) {
            thumbY += this.chatList.getHeader().getHeight() + 2;
         }

         // Moves the thumb up 1 pixel when its bottom would reach past bottom minus footerHeight
         // minus 1.
         if (thumbY + this.thumbHeight > this.bottom - this.footerHeight - 1) {
            --thumbY;
         }

         return thumbY;
      default:
         return super.getScrollY();
      }
   }

   public int getScrollBarHeight() {
      switch(this.mode) {
      case 1:
         int areaHeight = this.getListAreaHeight();
         if (this.getScrollRange() != 0 && this.getScrollRange() > areaHeight) {
            // The bar height is area squared over range, and at least 1. For example, an area of
            // 200 and a range of 800 give 50. It is 0 when the content fits in the area.
            int barHeight = areaHeight * areaHeight / this.getScrollRange();
            barHeight = barHeight < 1 ? 1 : barHeight;
            return barHeight;
         } else {
            return 0;
         }
      default:
         return super.getScrollBarHeight();
      }
   }

   /**
    * The height minus the chat list header and a 2-pixel gap. The same gap is used in getScrollY
    * and drawScrollBar.
    */
   private int getListAreaHeight() {
      int headerHeight = 0;
      if (this.chatList != null && this.chatList.getHeader() != null) {
         headerHeight = this.chatList.getHeader().getHeight();
      }

      return this.height - headerHeight - 2;
   }

   protected void drawScrollBar(Graphics g, int x) {
      switch(this.mode) {
      case 1:
         // The track runs from just below the header to above the footer. This assumes chatList
         // and its header exist.
         g.drawLine(x, this.top + this.chatList.getHeader().getHeight() + 2, x, this.bottom - this.footerHeight);
         break;
      default:
         super.drawScrollBar(g, x);
      }

   }

   public void onPrimary(int type) {
      this.app.dismiss();
   }

   public void onSecondary(int type) {
      this.app.refresh();
   }

   public void onDismissed(int type) {
      this.app.refresh();
   }

   /**
    * A null item fails the instanceof test and is ignored. A member list dismisses the wait dialog
    * and enters mode 2 only when names arrived. Role, ban and allow lists go through
    * showCandidates, which chooses between mode 3 and a notice.
    */
   public void onResult(InputItem item, int status) {
      if (item instanceof InputItem) {
         // Status 4 (failed) shows the item's error text, or a fixed notice when there is none.
         if (status == 4) {
            String error;
            if (null != (error = InputHelper.getErrorMessage(item))) {
               this.app.showMessage(error, true, false);
            } else {
               this.app.showMessage("elol", true, false);
            }
         } else if (InputHelper.isMemberList(item)) {
            this.app.dismiss();
            this.memberNames = InputHelper.getMemberList(item);
            if (this.memberNames != null) {
               this.mode = 2;
               this.initState();
               this.rebuildScreen();
            }

            this.app.refresh();
         } else if (InputHelper.isRoleList(item)) {
            this.memberNames = InputHelper.getMemberList(item);
            this.showCandidates("tidak ditemukan");
         } else if (InputHelper.isBanList(item)) {
            this.memberNames = InputHelper.getMemberList(item);
            this.showCandidates("tidak ditemukan");
         } else if (InputHelper.isAllowList(item)) {
            this.memberNames = InputHelper.getMemberList(item);
            this.showCandidates("tidak ditemukan");
         } else if (InputHelper.isRoleList(item)) {
            this.memberNames = InputHelper.getMemberList(item);
            this.showCandidates("tidak ditemukan");
         }
      }

   }

   /**
    * Casts the current chat to ChatRoom, so it may only run while a room is current. The role must
    * be "moderator" exactly.
    */
   private boolean isModerator() {
      return ((ChatRoom)this.chatList.getCurrent()).role.equals("moderator");
   }

   /**
    * Owners count as admins. A null affiliation would throw.
    */
   private boolean isAdmin() {
      String affiliation = ((ChatRoom)this.chatList.getCurrent()).affiliation;
      return affiliation.equals("admin") || affiliation.equals("owner");
   }

   public void showModeratorGranted(ChatRoom croom, String handle) {
      this.chatList.addNotice(croom, "GROUP", "Pengguna" + handle + " menjadi moderator di rum ini");
   }

   public void showMemberKicked(ChatRoom croom, String handle) {
      this.chatList.addNotice(croom, "GROUP", "Pengguna" + handle + " diusir dari rum ini.");
   }

   public void showMemberBanned(ChatRoom croom, String handle) {
      this.chatList.addNotice(croom, "GROUP", "Pengguna" + handle + " dilarang di rum ini");
   }

   /**
    * Uses the same list type as mode 2, but with no prompt. It lists memberNames from the
    * candidate reply.
    */
   private void openCandidateList() {
      this.setTitle(FormFactory.createTitle(this.titleFont, this.width, "Pengguna yang  memungkinkan"));
      this.memberList = new ChatRoomList(this.width, this.height, 4, this, 3, this.font);
      this.setContent(this.memberList);
      this.memberList.setItems(this.memberNames);
      this.updateMenu();
   }

   /**
    * A contact chat is sent event 15. A group or room is left by groupId or room name. The chat is
    * then removed locally, and an empty list goes back home.
    */
   public void removeSelected() {
      if (this.chatList.getCurrent() instanceof Contact) {
         this.app.getConnection().sendChatEvent((Contact)this.chatList.getCurrent(), null, 15, false);
      } else if (this.chatList.getCurrent() instanceof ChatRoom || this.chatList.getCurrent() instanceof ContactGroup) {
         String groupId = null;
         if (this.chatList.getCurrent() instanceof ContactGroup) {
            groupId = ((ContactGroup)this.chatList.getCurrent()).groupId;
         } else if (this.chatList.getCurrent() instanceof ChatRoom) {
            groupId = ((ChatRoom)this.chatList.getCurrent()).name;
         }

         if (groupId != null) {
            this.app.getConnection().leaveGroup(groupId);
         }
      }

      this.chatList.removeCurrent();
      if (this.chatList.getChats().size() <= 0) {
         this.app.showHome();
      } else {
         this.updateMenu();
      }

   }

   private void showMemberActions(Command c) {
      // Kick is enabled for moderators. Ban, allow and grant are enabled only for admins or
      // owners. The chosen command comes back through onCommand 15 to 18.
      Command[] actions = new Command[]{new Command(15, "Usir teman", null, this.isModerator(), false), new Command(16, "Melarang pengguna", null, this.isAdmin(), false), new Command(17, "Perbolehkan pengguna", null, this.isAdmin(), false), new Command(18, "Memberi hak", null, this.isAdmin(), false)};
      this.expandSubMenu(actions, c);
   }

   /**
    * Kick and grant take the bare lowercased name, while ban and allow take name@domain. Whichever
    * action runs, the screen returns to mode 1 afterwards.
    */
   private void applyMemberAction() {
      String memberName = this.memberNames[this.memberList.getSelectedIndex()].toLowerCase();
      String memberJid = memberName + "@" + AppSettings.getDomain();
      switch(this.lastAction) {
      case 15:
         this.app.getConnection().kickUser(this.roomName, memberName);
         break;
      case 16:
         this.app.getConnection().banUser(this.roomName, memberJid);
         break;
      case 17:
         this.app.getConnection().allowUser(this.roomName, memberJid);
         break;
      case 18:
         this.app.getConnection().grantModerator(this.roomName, memberName);
      }

      this.mode = 1;
      this.initState();
      this.rebuildScreen();
   }

   /**
    * notice is the text shown when no list was received. With a list, the screen switches
    * to mode 3 for picking a target.
    */
   private void showCandidates(String notice) {
      if (this.memberNames != null) {
         // The wait dialog shown by onCommand 15 to 18 is dismissed before the mode change.
         this.app.dismiss();
         this.mode = 3;
         this.initState();
         this.rebuildScreen();
         this.app.refresh();
      } else {
         this.app.showMessage(notice, false, false);
      }

   }
}
