package unnamed;

/** Listens to the session while it connects and to roster and presence pushes. */
public interface Connection {

	void onProgress(int tempo);

	void onCancel();

	void onConnectionReady(boolean connecting);

	void onRetry();

	void onTimeout(int value);

	void onContactsAdded(Contact[] list);

	void onContactsRemoved(Contact[] list);

	void onPresence(Presence data);
}
