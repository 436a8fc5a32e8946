package unnamed;

/**
 * A file received in a message (folders 6 and 7): its text, when it came and its file name.
 */
public class MediaItem extends FileItem {

	public MediaItem(String content, boolean read, Object data, long time, String fileName) {
		super(fileName, read, data, null, content);
		// The date is formatted once, when the item is made.
		this.date = FormFactory.formatDate(time);
	}

	/** The file of a voice-message item (folder 7), with its length kept as the item's data. */
	public static MediaItem fromMessage(MessageItem item) {
		// The message's content becomes the file name, and the item's own text is null.
		MediaItem file = new MediaItem(null, false, null, item.time, item.content);
		file.type = "voicemessage";
		try {
			// A kept length that is missing or not a number leaves duration unset.
			file.duration = Integer.parseInt(ContactRepository.getData(7, item.id));
		} catch (RuntimeException e) {
			// no length kept
		}
		file.senderId = item.sender;
		file.id = item.id;
		return file;
	}

	/** The plural noun for a gallery filter, with a leading space: " photos" etc. */
	public static String describeType(String galleryFilter) {
		// A null or unknown filter gives " files".
		return "voicemessage".equals(galleryFilter) ? " voice messages" : "image".equals(galleryFilter) ? " photos"
				: "video".equals(galleryFilter) ? " videos" : "audio".equals(galleryFilter) ? " audio files" : " files";
	}
}
