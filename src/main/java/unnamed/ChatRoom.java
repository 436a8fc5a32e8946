package unnamed;

import java.util.Hashtable;

/**
 * A multi-user chat room: its name, the user's role ("moderator", "participant", "visitor" or
 * "none") and affiliation ("owner", "admin", "member" or "none") in it, whether the user has
 * joined it, and the other occupants' roles by nick, as the room's presences tell them.
 */
public class ChatRoom {

	public String name;
	public String role = "none";
	public String affiliation = "none";
	public boolean joined;
	/**
	 * Maps nick to role; ChatRoomGroup.leaveAll empties it and resets joined and role.
	 */
	public final Hashtable occupants = new Hashtable();

	public ChatRoom(String name) {
		this.name = name;
	}
}
