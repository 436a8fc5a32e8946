package unnamed;

/**
 * A file: in the online gallery, being sent, or received in a message. type is "image",
 * "audio", "video" or "voicemessage"; size in bytes; duration in seconds; senderId the jid that
 * sent it; date the text of when it came; id the record id of its message (folder 6 or 7).
 */
public class FileItem {

	public int id;
	public String name;
	public String type;
	public String description;
	public String senderId;
	public String date = "";
	public long size;
	public int duration;
	public boolean read;
	public Object data;

	/** A file by name, with its size as decimal text (null when not known) and a description. */
	public FileItem(String name, boolean read, Object data, String sizeText, String description) {
		// A null name becomes "" so that the extension lookup below cannot fail.
		this.name = name != null ? name : "";
		this.read = read;
		this.data = data;
		this.description = description;
		if (sizeText != null) {
			try {
				// A size that is not a number leaves size at 0.
				this.size = Long.parseLong(sizeText.trim());
			} catch (NumberFormatException e) {
				// size stays unknown
			}
		}
		// The blanks around the extension make indexOf match whole words only. For example,
		// "pic.JPG" gives " jpg ", and "jp" would not match. A name without a dot uses the whole
		// name.
		String ext = " " + this.name.substring(this.name.lastIndexOf('.') + 1).toLowerCase() + " ";
		// amr means a voice message; any extension not listed counts as audio.
		this.type = ext.equals(" amr ") ? "voicemessage" : " jpg jpeg png gif bmp ".indexOf(ext) != -1 ? "image"
				: " 3gp mp4 avi mpg ".indexOf(ext) != -1 ? "video" : "audio";
	}

	public String getDisplayName() {
		return name;
	}

	/** The sender's name in the contact list, or its jid. */
	public String getSenderName() {
		Contact c = MediaPlayer.getContext().findContact(senderId);
		return c != null ? c.name : senderId;
	}
}
