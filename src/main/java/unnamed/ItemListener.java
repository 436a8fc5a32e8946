package unnamed;

/** Told when the settings have changed. */
public interface ItemListener {

	/**
	 * Nothing is passed in, so a listener reads the settings again itself.
	 */
	void onSettingsChanged();
}
