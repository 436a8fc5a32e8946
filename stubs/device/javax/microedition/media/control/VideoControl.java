/*
 * Device stand-in: the camera's video control (JSR-135), which MicroEmulator does not ship.
 * Only the members the app calls. The camera stand-in player hands out an implementation.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control, not GUIControl as in JSR-135.
 */
public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplaySize(int width, int height) throws MediaException;

	int getDisplayWidth();

	int getDisplayHeight();

	void setDisplayLocation(int x, int y);

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
