package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera test of the camera settings: takes one snapshot at the resolution ticked on the page
 * (stored or not yet), closes the wait dialog (38) and tells the size of the picture, or the error.
 */
public class SyncThread extends Thread {

	private final SettingsScreen owner;
	private final SettingsScreen listener;

	public SyncThread(SettingsScreen owner, SettingsScreen listener) {
		this.owner = owner;
		this.listener = listener;
	}

	public void run() {
		AppController app = MediaPlayer.getContext();
		Player camera = null;
		try {
			camera = Manager.createPlayer("capture://image");
			camera.realize();
			VideoControl video = (VideoControl) camera.getControl("VideoControl");
			video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, app.getCanvas());
			// The picture is taken without showing a viewfinder on the canvas.
			video.setVisible(false);
			camera.start();
			byte[] shot = video.getSnapshot(owner.getTestResolution());
			Image image = Image.createImage(shot, 0, shot.length);
			// The wait dialog is closed before the result dialog on both paths.
			listener.onSecondary(38);
			app.showDialog(3, null, "Foto percobaan: " + image.getWidth() + "x" + image.getHeight() + ", "
					+ FormFactory.formatKilobytes(shot.length) + " kB.", owner);
		} catch (Exception e) {
			listener.onSecondary(38);
			app.showDialog(40, null, "Oops. An error occurred while taking the photo. It's possible that the "
					+ "configured resolution is not supported. Please check your camera settings.", owner);
		} finally {
			// The camera is closed on every path, so the next test can open it again.
			if (camera != null) {
				camera.close();
			}
		}
	}
}
