package unnamed;

/** Called back by a capture or data source: the camera, the recorder, the phone book. */
public interface DialogListener {

	void onData(byte[] data);

	void onProgress(byte[] data, long length);

	void onWarning(Exception e, boolean fatal);

	void onError(Exception e);

	void onHidden();
}
