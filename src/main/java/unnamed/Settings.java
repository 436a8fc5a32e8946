/*
 * Serializes every setting into one byte record and back, with DataOutputStream and
 * DataInputStream in a fixed order. The order is ten ints, twelve flags, the profile timestamp,
 * three strings and the three data counter longs. toRecord and fromRecord must list the fields in
 * exactly the same order. A setting added to one must go at the same place in the other, or every
 * later field is read shifted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's settings, with their defaults. connectionChoice: 0 ask, 1 socket, 2 HTTP, 3 web;
 * volumes 0-100; vibrations in ms (0-2000); font sizes 1 small, 2 medium, 3 large;
 * cameraResolution "" for the default; dataCounter is stored with the settings.
 * toRecord/fromRecord are their stored form.
 */
public class Settings {

	public int connectionChoice;
	public boolean showOtherNetworks = true;
	public boolean profileSetupDone;
	public long profileTimestamp;
	public boolean hideCallWarning;
	public boolean callsEnabled = true;
	public int maxCallSize = 5;
	public String photoMimeType = "";
	public boolean hideInactive;
	public boolean sortByCommunity;
	public boolean autoCollapse;
	public boolean locationChoice;
	public boolean storeContacts;
	public boolean hideRoomGroups;
	public boolean hidePhonebookGroup;
	/** The audio test was passed: voice messages are recorded without it. */
	public boolean audioTested;
	public int callVolume = 80;
	public int chatVolume = 60;
	public int messageVolume = 60;
	public int callVibration = 1000;
	public int chatVibration = 400;
	public int messageVibration = 400;
	public int fontSize = 2;
	public int menuFontSize = 2;
	public String cameraResolution = "";
	public String contactListVersion = "";
	public DataCounter dataCounter = new DataCounter();

	public byte[] toRecord() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The order in this array is the stored order, and fromRecord reads the ints back in it:
		// connectionChoice first, menuFontSize tenth.
		int[] ints = {connectionChoice, maxCallSize, callVolume, chatVolume, messageVolume, callVibration, chatVibration, messageVibration, fontSize, menuFontSize};
		// Twelve flags, each written as one byte, in the order fromRecord reads them.
		boolean[] flags = {showOtherNetworks, profileSetupDone, hideCallWarning, callsEnabled, hideInactive, sortByCommunity, autoCollapse, locationChoice, storeContacts, hideRoomGroups, hidePhonebookGroup, audioTested};
		for (int i = 0; i < ints.length; i++) {
			out.writeInt(ints[i]);
		}
		for (int i = 0; i < flags.length; i++) {
			out.writeBoolean(flags[i]);
		}
		out.writeLong(profileTimestamp);
		// writeUTF throws on null, so these three strings must be non-null; their defaults are "".
		out.writeUTF(photoMimeType);
		out.writeUTF(cameraResolution);
		out.writeUTF(contactListVersion);
		// The counter's three longs travel inside the settings record, so saving the settings also
		// saves the traffic totals.
		out.writeLong(dataCounter.startTime);
		out.writeLong(dataCounter.bytesSent);
		out.writeLong(dataCounter.bytesReceived);
		return bytes.toByteArray();
	}

	/**
	 * Reading stops with an EOFException when the record is shorter than the layout, for example
	 * one written with fewer fields. The caller then gets the exception and no Settings.
	 */
	public static Settings fromRecord(byte[] record) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// The fresh object's defaults are all overwritten below, so the defaults matter only to
		// callers that create Settings without a record.
		Settings s = new Settings();
		s.connectionChoice = in.readInt();
		s.maxCallSize = in.readInt();
		s.callVolume = in.readInt();
		s.chatVolume = in.readInt();
		s.messageVolume = in.readInt();
		s.callVibration = in.readInt();
		s.chatVibration = in.readInt();
		s.messageVibration = in.readInt();
		s.fontSize = in.readInt();
		s.menuFontSize = in.readInt();
		s.showOtherNetworks = in.readBoolean();
		s.profileSetupDone = in.readBoolean();
		s.hideCallWarning = in.readBoolean();
		s.callsEnabled = in.readBoolean();
		s.hideInactive = in.readBoolean();
		s.sortByCommunity = in.readBoolean();
		s.autoCollapse = in.readBoolean();
		s.locationChoice = in.readBoolean();
		s.storeContacts = in.readBoolean();
		s.hideRoomGroups = in.readBoolean();
		s.hidePhonebookGroup = in.readBoolean();
		s.audioTested = in.readBoolean();
		s.profileTimestamp = in.readLong();
		s.photoMimeType = in.readUTF();
		s.cameraResolution = in.readUTF();
		s.contactListVersion = in.readUTF();
		s.dataCounter.startTime = in.readLong();
		s.dataCounter.bytesSent = in.readLong();
		s.dataCounter.bytesReceived = in.readLong();
		return s;
	}
}
