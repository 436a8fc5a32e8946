package unnamed;

/**
 * Capability and client-type markers. The call features are the service-discovery features a
 * contact's client announces for voice calls; MOBILE/WEB are the resource markers of a presence
 * sent from a phone or from the web client; ONLINE_ONLY is the pseudo feature "is online" that
 * FormFactory.filterContacts understands.
 */
public final class Features {

	public static final String CALL_FEATURE = "urn:xmpp:jingle:apps:rtp:audio";
	/**
	 * Either call feature marks a client that takes voice calls, so both are checked.
	 */
	public static final String CALL_FEATURE_ALT = "http://www.google.com/xmpp/protocol/voice/v1";
	public static final String MOBILE = "mobile";
	public static final String MOBILE_ALT = "phone";
	public static final String WEB = "web";
	public static final String WEB_ALT = "webclient";
	/**
	 * This is not a discovery feature: filterContacts tests onlineState == 2 for it.
	 */
	public static final String ONLINE_ONLY = "online";

	private Features() {
	}
}
