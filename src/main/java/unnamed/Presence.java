package unnamed;

/**
 * A presence the session received: whose it is (the bare jid), from which resource, and the
 * status text that came with it.
 */
public class Presence extends PresenceInfo {

	public String jid;
	public String status;

	public Presence(String jid, String location, int code, int detail, String status) {
		// A null resource name is stored as "" by PresenceInfo.
		super(location, code, detail);
		this.jid = jid;
		this.status = status;
	}
}
