package unnamed;

import java.util.Vector;

/**
 * The visited chat rooms, shown as one node of the contact list.
 */
public class ChatRoomGroup extends ContactGroupState {

	private final Vector rooms = new Vector();

	public ChatRoomGroup(String name) {
		super(name);
	}

	public int getItemCount() {
		return rooms.size();
	}

	/** The visited ChatRooms, in the order they were visited. */
	public Vector getRooms() {
		return rooms;
	}

	/** Remembers a room, once per name. */
	public void addRoom(ChatRoom room) {
		// Names compare ignoring case, so a room whose name differs only in case is not added
		// again.
		if (findRoom(room.name) == null) {
			rooms.addElement(room);
		}
	}

	/** The visited room of that name (case ignored), or null. */
	public Object findRoom(String name) {
		for (int i = 0; i < rooms.size(); i++) {
			ChatRoom room = (ChatRoom) rooms.elementAt(i);
			if (room.name.equalsIgnoreCase(name)) {
				return room;
			}
		}
		return null;
	}

	/** Marks every room as left, as after a lost connection: no role, no occupants known. */
	public void leaveAll() {
		for (int i = 0; i < rooms.size(); i++) {
			ChatRoom room = (ChatRoom) rooms.elementAt(i);
			room.joined = false;
			// The affiliation is kept; only the role and the occupants are reset.
			room.role = "none";
			room.occupants.clear();
		}
	}

	public void clear() {
		// Forgets the rooms themselves, unlike leaveAll, which keeps them listed.
		rooms.removeAllElements();
	}
}
