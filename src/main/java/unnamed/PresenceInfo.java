package unnamed;

/**
 * The presence of one resource (client) of a contact. code: 2 or 7 available, 3 unavailable;
 * detail: the show value, 2 away, 3 extended away (xa), 4 do not disturb, otherwise online;
 * location: the resource name, which names the client the contact uses.
 */
public class PresenceInfo {

	public int code;
	public int detail;
	public String location;

	public PresenceInfo(String location, int code, int detail) {
		// Null becomes "", so isService and other string uses never meet null.
		this.location = location == null ? "" : location;
		this.code = code;
		this.detail = detail;
	}

	/** True when the resource name contains the client-type marker (see Features), any case. */
	public boolean isService(String marker) {
		// Matches anywhere in the name, case ignored on both sides; an empty marker matches every
		// resource.
		return location.toLowerCase().indexOf(marker.toLowerCase()) != -1;
	}
}
