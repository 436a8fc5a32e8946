package unnamed;

/** Told that a request form is done. */
public interface ScreenListener {

	void onResult(int code, int target);
}
