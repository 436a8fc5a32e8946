package unnamed;

/**
 * A multi-user chat room: its name, the user's role ("moderator", "participant", "visitor" or
 * "none") and affiliation ("owner", "admin", "member" or "none") in it, and whether the user has
 * joined it.
 */
public class ChatRoom {

	public String name;
	public String role = "none";
	public String affiliation = "none";
	public boolean joined;

	public ChatRoom(String name) {
		this.name = name;
	}
}
