package unnamed;

/**
 * The transport the session connects over (1 socket, 2 HTTP: BOSH), as chosen in the connection
 * dialogs; restart runs the connection test again with it.
 */
public class ServiceType {

	/** 1 socket, 2 HTTP (BOSH). */
	int mode = 1;

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Runs the connection test again: a fresh connect over the current transport. */
	public void restart() {
		AppController app = MediaPlayer.getContext();
		app.dismiss();
		// The open dialog is dismissed first; the connect is not given the mode, only the app and
		// true.
		app.connect(app, true);
	}
}
