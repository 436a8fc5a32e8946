/*
 * Runs one connection attempt for its owning MediaPlayer session and handles the dialog and
 * connection callbacks that follow it. run shows a connecting dialog, keeps the connection
 * attached at that moment, registers this task with the session and opens the session. The dialog
 * callbacks branch on status. While it is 0, a dismissal or retry goes through failConnect, which
 * closes the session, sets status 2, puts the kept connection back, reports the failure and calls
 * retryConnect. When status is nonzero, loginStep decides which status updates are sent. The
 * contact, presence and timeout callbacks do nothing.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

class ConnectTask implements CommandListener, Connection, Runnable {

    public void run() {
        // Resetting to 0 makes a dismissal or retry during this attempt count as a first failure,
        // so it takes the failConnect path.
        this.status = 0;
        try {
            MediaPlayer.getContext().showDialog(1, null, null,
                    "Mencoba sambungan, silakan tunggu.....", this, null);

            // The connection attached before this task takes over is kept here so that later
            // callbacks can reattach it with attachConnection.
            this.connection = MediaPlayer.getAttachedConnection(this.owner);

            MediaPlayer.attachTask(this.owner, this);

            this.owner.openSession();

        } catch (SecurityException e) {
            // A missing network permission is reported in its own dialog, whose listener is the
            // context rather than this task.
            MediaPlayer.getContext().showDialog(33, null, "Error",
                    "Chatwave needs your permission to connect to the internet.",
                    MediaPlayer.getContext(), null);

        } catch (OutOfMemoryError ofm) {
            AppController.reportOutOfMemory();
        }

    }

    /**
     * The attached connection is saved on every call, but the session is reopened only when status is
     * not 1. failConnect sets status 2 first, so that path always reconnects.
     */
    private void retryConnect() {
        try {
            this.connection = MediaPlayer.getAttachedConnection(this.owner);

            if (this.status != 1) {
                MediaPlayer.setState(this.owner, 2);
                MediaPlayer.attachTask(this.owner, this);

                MediaPlayer.getContext().showDialog(1, null, null,
                        "Mencoba sambungan, silakan tunggu.....", this, null);

                this.owner.openSession();
            }
        } catch (OutOfMemoryError ofm) {
            AppController.reportOutOfMemory();
        }
    }

    /**
     * Both counters start at 0, the state in which onDismissed and onRetry call failConnect.
     */
    ConnectTask(MediaPlayer session) {
        this.owner = session;
        this.status = 0;
        this.loginStep = 0;
    }

    public void onSecondary(int type) {
        this.onCancel();
    }

    public void onProgress(int tempo) {
        // not used
    }

    /**
     * With a nonzero status, loginStep is set to 2, which makes later onCancel and onRetry calls
     * skip their status updates, and the session is closed. With status 0 the attempt is treated
     * as failed.
     */
    public void onDismissed(int code) {
        if (this.status != 0) {
            this.loginStep = 2;

            MediaPlayer.attachConnection(this.owner, this.connection);
            MediaPlayer.getContext().updateStatus(this.status, this.loginStep);

            this.owner.closeSession();
        } else {
            this.failConnect();
        }
    }

    /**
     * The session is closed before any status is reported. With status 0 the update is (1, 0).
     * Otherwise (status, 1) is sent, but only while loginStep is still 0.
     */
    public void onCancel() {
        this.owner.closeSession();

        if (this.status != 0) {
            if (this.loginStep == 0) {
                MediaPlayer.getContext().updateStatus(this.status, 1);
            }
        } else {
            MediaPlayer.getContext().updateStatus(1, 0);
        }
    }

    /**
     * The primary dialog action quits the whole application.
     */
    public void onPrimary(int type) {
        Nimbuzz.quit();
    }

    public void onConnectionReady(boolean connecting) {
        MediaPlayer.attachConnection(this.owner, this.connection);
    }

    /**
     * Once status is nonzero, a retry only reattaches the kept connection and reports step 2, and
     * only while loginStep is 0.
     */
    public void onRetry() {
        if (this.status != 0) {
            if (this.loginStep == 0) {
                MediaPlayer.attachConnection(this.owner, this.connection);
                MediaPlayer.getContext().updateStatus(this.status, 2);
            }
        } else {
            this.failConnect();
        }
    }

    // marks the attempt as failed and starts a new connection attempt
    private void failConnect() {
        this.owner.closeSession();

        this.status = 2;

        MediaPlayer.setBusy(false);
        MediaPlayer.setConnecting(this.owner, false);
        MediaPlayer.attachConnection(this.owner, this.connection);

        // Example: status is now 2, so updateStatus receives (2, 0). retryConnect then finds
        // status != 1 and reopens the session.
        MediaPlayer.getContext().updateStatus(this.status, 0);

        this.retryConnect();
    }

    public void onContactsAdded(Contact[] list) {
    }

    public void onPresence(Presence data) {
    }

    public void onTimeout(int value) {
    }

    public void onContactsRemoved(Contact[] list) {
    }
    /**
     * Set to 2 only by onDismissed. onCancel and onRetry report a status only while it is still 0.
     */
    private int loginStep;
    /**
     * Is 0 for a fresh attempt and 2 after failConnect. The callbacks test only whether it is
     * zero.
     */
    private int status;
    Connection connection;
    private final MediaPlayer owner;
}
