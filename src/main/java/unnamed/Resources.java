package unnamed;

/**
 * MIME types of captured media and the file extensions that go with them.
 */
public final class Resources {

	private static final String[] TYPES = { "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp",
			"audio/amr", "audio/mpeg", "audio/x-wav", "video/3gpp", "video/mp4" };
	private static final String[] EXTENSIONS = { "jpg", "jpg", "png", "gif", "bmp", "amr", "mp3", "wav", "3gp",
			"mp4" };

	private Resources() {
	}

	/**
	 * The type of a camera snapshot: the first encoding the device lists in
	 * "video.snapshot.encodings" (e.g. "encoding=png&width=640"), else JPEG.
	 */
	public static String getDefaultImageType() {
		String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings != null) {
			int start = encodings.indexOf("encoding=");
			if (start != -1) {
				// Skips the 9 characters of "encoding=".
				start += 9;
				int end = start;
				// The value ends at '&', a space or the end of the text.
				while (end < encodings.length() && encodings.charAt(end) != '&' && encodings.charAt(end) != ' ') {
					end++;
				}
				String type = encodings.substring(start, end).toLowerCase();
				if (type.length() > 0) {
					// A bare subtype such as "png" becomes "image/png"; a full type is kept.
					return type.indexOf('/') == -1 ? "image/" + type : type;
				}
			}
		}
		return "image/jpeg";
	}

	/** The file extension for a MIME type: the known ones from the table, else the subtype. */
	public static String getExtension(String mime) {
		String type = mime.toLowerCase();
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return EXTENSIONS[i];
			}
		}
		// An unknown type gives the text after '/', e.g. "audio/ogg" gives "ogg"; without '/' the
		// whole type.
		return type.substring(type.indexOf('/') + 1);
	}
}
