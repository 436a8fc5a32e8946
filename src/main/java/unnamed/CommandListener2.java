package unnamed;

/** Listens to connection and state events. */
public interface CommandListener2 {

	void onConnectionEvent(int type);
}
