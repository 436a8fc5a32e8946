/*
 * Device stand-in: the camera (capture://image and capture://video), which MicroEmulator lacks.
 * Its VideoControl shows no viewfinder and its snapshot is a blank placeholder picture: a grey PNG
 * of the asked size (width= and height= in the image type, else 320x240), written by the small PNG
 * writer below.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.media.control.VideoControl;

class CameraPlayer extends StandInPlayer implements VideoControl {

	private static final int SOURCE_WIDTH = 320;
	private static final int SOURCE_HEIGHT = 240;
	private static final int GREY = 0xD0;

	private int displayWidth = SOURCE_WIDTH;
	private int displayHeight = SOURCE_HEIGHT;
	private boolean displaySet;

	CameraPlayer() {
		super("video/x-camera");
	}

	Control findControl(String name) {
		return "VideoControl".equals(name) ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		if (displaySet) {
			throw new IllegalStateException("display mode already set");
		}
		// Any mode other than USE_DIRECT_VIDEO is refused here and arg is ignored; MMAPI also
		// defines USE_GUI_PRIMITIVE, which gives an LCDUI Item, and for direct video it takes a
		// Canvas.
		if (mode != USE_DIRECT_VIDEO) {
			throw new IllegalArgumentException("only USE_DIRECT_VIDEO");
		}
		displaySet = true;
		return null;
	}

	/**
	 * The source size is fixed at 320x240 here, whereas a device reports its own camera's size.
	 */
	public int getSourceWidth() {
		return SOURCE_WIDTH;
	}

	public int getSourceHeight() {
		return SOURCE_HEIGHT;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		checkDisplay();
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("display size " + width + "x" + height);
		}
		displayWidth = width;
		displayHeight = height;
	}

	public int getDisplayWidth() {
		checkDisplay();
		return displayWidth;
	}

	public int getDisplayHeight() {
		checkDisplay();
		return displayHeight;
	}

	public void setDisplayLocation(int x, int y) {
		checkDisplay();
	}

	public void setVisible(boolean visible) {
		checkDisplay();
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		checkDisplay();
		String type = imageType == null ? "encoding=png" : imageType;
		String encoding = value(type, "encoding=", "png");
		if (!"png".equals(encoding) && !"image/png".equals(encoding)) {
			throw new MediaException("snapshot encoding not supported: " + encoding);
		}
		int width;
		int height;
		try {
			width = Integer.parseInt(value(type, "width=", "" + SOURCE_WIDTH));
			height = Integer.parseInt(value(type, "height=", "" + SOURCE_HEIGHT));
		} catch (NumberFormatException e) {
			throw new MediaException("bad snapshot size: " + type);
		}
		if (width <= 0 || height <= 0 || width > 2048 || height > 2048) {
			throw new MediaException("snapshot size not supported: " + width + "x" + height);
		}
		try {
			return blankPng(width, height);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	private void checkDisplay() {
		if (getState() == CLOSED) {
			throw new IllegalStateException("player closed");
		}
		if (!displaySet) {
			throw new IllegalStateException("initDisplayMode not called");
		}
	}

	/** The value after key in an "a=b&c=d" type, or the default. */
	private static String value(String type, String key, String absent) {
		int start = type.indexOf(key);
		if (start == -1) {
			return absent;
		}
		start += key.length();
		int end = type.indexOf('&', start);
		return type.substring(start, end == -1 ? type.length() : end).trim().toLowerCase();
	}

	/** An 8-bit greyscale PNG, every pixel GREY. */
	private static byte[] blankPng(int width, int height) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, width);
		writeInt(header, height);
		header.write(new byte[] { 8, 0, 0, 0, 0 }); // depth 8, greyscale, deflate, no filter, no interlace
		writeChunk(png, "IHDR", header.toByteArray());
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		byte[] row = new byte[width + 1]; // filter type 0, then the row
		for (int x = 1; x <= width; x++) {
			row[x] = (byte) GREY;
		}
		for (int y = 0; y < height; y++) {
			deflater.write(row);
		}
		deflater.close();
		writeChunk(png, "IDAT", pixels.toByteArray());
		writeChunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		writeInt(out, data.length);
		out.write(name);
		out.write(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
