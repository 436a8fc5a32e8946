/*
 * Device stand-in: the recorder's control (JSR-135), which MicroEmulator does not ship.
 * Only the members the app calls. The audio-capture stand-in player hands out an implementation.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
