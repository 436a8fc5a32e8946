package unnamed;

import java.util.Vector;

/**
 * Reads the results of the account settings, update check, online gallery and byte-stream
 * requests; the shared readers (errors, stanza lookup) come from InputHelper.
 */
public class SyncResults extends InputHelper {

	private SyncResults() {
	}

	/** An error answering a gallery request (list, upload, delete, forward), not a download. */
	public static boolean isError(InputItem i) {
		InputItem p = find(i, null, GALLERY);
		// Only an error with a gallery child counts, and not when that child is "voice" or "file",
		// since those answer a download.
		return isErrorStanza(i) && p != null && !"voice".equals(p.name) && !"file".equals(p.name);
	}

	// ---- account settings and update ----------------------------------------------------

	public static boolean isPhoneNumberResult(InputItem i) {
		return privateData(i, "phone", "talkbridge:phone") != null;
	}

	public static String getPhoneNumber(InputItem i) {
		return nonEmpty(childText(privateData(i, "phone", "talkbridge:phone"), "number"));
	}

	public static boolean isVoicemailResult(InputItem i) {
		return privateData(i, "voicemail", "talkbridge:voicemail") != null;
	}

	public static String getVoicemailNumber(InputItem i) {
		return nonEmpty(childText(privateData(i, "voicemail", "talkbridge:voicemail"), "number"));
	}

	public static boolean isEmailSettingsResult(InputItem i) {
		return privateData(i, "email", "talkbridge:email") != null;
	}

	public static String getEmail(InputItem i) {
		return nonEmpty(childText(privateData(i, "email", "talkbridge:email"), "address"));
	}

	public static boolean isBuzzSettingsResult(InputItem i) {
		return privateData(i, "buzz", "talkbridge:buzz") != null;
	}

	/** The form field var=key anywhere in the result: true for "true" or "1". */
	public static boolean getBoolean(InputItem i, String key) {
		InputItem field = findField(i, key);
		String value = field != null ? childText(field, "value") : null;
		// An absent field, a field without a value, or any other text such as "yes" all read as
		// false.
		return "true".equals(value) || "1".equals(value);
	}

	public static boolean isUpdateCheckResult(InputItem i) {
		return find(i, "update", "urn:talkbridge:update") != null;
	}

	/** The download address of a newer version, null when this one is current. */
	public static String getUpdateUrl(InputItem i) {
		InputItem update = find(i, "update", "urn:talkbridge:update");
		// A result without an update element gives null too.
		return update != null ? nonEmpty(update.getAttribute("url")) : null;
	}

	// ---- gallery and uploads --------------------------------------------------------------

	public static boolean isMediaListResult(InputItem i) {
		return find(i, "gallery", GALLERY) != null;
	}

	/** The gallery's files as FileItems. */
	public static Vector getMediaList(InputItem i) {
		Vector files = new Vector();
		InputItem gallery = find(i, "gallery", GALLERY);
		// Without a gallery element the loop never runs, so the caller gets an empty vector rather
		// than null.
		for (int c = 0; gallery != null && c < gallery.children.size(); c++) {
			InputItem f = (InputItem) gallery.children.elementAt(c);
			// Children with any other name are skipped.
			if ("file".equals(f.name)) {
				FileItem file = new FileItem(f.getAttribute("name"), false, null, f.getAttribute("size"),
						childText(f, "desc"));
				// Type and date replace what the constructor set only when the attribute is
				// present.
				if (f.getAttribute("type") != null) {
					file.type = f.getAttribute("type");
				}
				file.senderId = f.getAttribute("from");
				if (f.getAttribute("date") != null) {
					file.date = f.getAttribute("date");
				}
				file.duration = toInt(f.getAttribute("duration"), 0);
				files.addElement(file);
			}
		}
		return files;
	}

	public static boolean isUploadRequestAccepted(InputItem i) {
		// These checks and the delete and forward ones need both a passing result check and their
		// element; progress and complete need only the element.
		return checkResult(i) && find(i, "upload", GALLERY) != null;
	}

	public static boolean isUploadReady(InputItem i) {
		return checkResult(i) && find(i, "start", GALLERY) != null;
	}

	public static boolean isUploadProgress(InputItem i) {
		return find(i, "progress", GALLERY) != null;
	}

	public static boolean isUploadComplete(InputItem i) {
		return find(i, "complete", GALLERY) != null;
	}

	/** The id of the upload a gallery result is about. */
	public static String getRequestId(InputItem i) {
		// With no name given, the first element in the gallery namespace answers, whatever it is
		// called.
		InputItem p = find(i, null, GALLERY);
		return p != null ? p.getAttribute("id") : null;
	}

	public static boolean isUploadUrl(InputItem i) {
		InputItem file = find(i, "file", GALLERY);
		return file != null && file.getAttribute("url") != null;
	}

	public static String getUploadUrl(InputItem i) {
		InputItem file = find(i, "file", GALLERY);
		return file != null ? file.getAttribute("url") : null;
	}

	public static boolean isDeleted(InputItem i) {
		return checkResult(i) && find(i, "delete", GALLERY) != null;
	}

	public static boolean isForwarded(InputItem i) {
		return checkResult(i) && find(i, "forward", GALLERY) != null;
	}

	// ---- in-band streams ------------------------------------------------------------------

	public static boolean isStreamOffer(InputItem i) {
		return find(i, "si", SI) != null;
	}

	/** The byte size of the offered file. */
	public static long getStreamSize(InputItem i) {
		InputItem file = child(find(i, "si", SI), "file");
		// A missing file element or a missing or non-numeric size ends in a RuntimeException here
		// and gives 0.
		try {
			return Long.parseLong(file.getAttribute("size"));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static boolean isStreamOpen(InputItem i) {
		return find(i, "open", IBB) != null;
	}

	public static boolean isStreamData(InputItem i) {
		return find(i, "data", IBB) != null;
	}

	/** The 16-bit sequence number of a data packet. */
	public static char getSequence(InputItem i) {
		InputItem data = find(i, "data", IBB);
		// The cast keeps the low 16 bits, so 65536 reads as 0 and 65535 stays 65535.
		return (char) toInt(data != null ? data.getAttribute("seq") : null, 0);
	}

	/** The base64 payload of a data packet. */
	public static String getStreamData(InputItem i) {
		InputItem data = find(i, "data", IBB);
		// This is an empty string, not null, when there is no data element.
		return data != null ? data.text : "";
	}

	public static boolean isStreamClose(InputItem i) {
		return find(i, "close", IBB) != null;
	}
}
