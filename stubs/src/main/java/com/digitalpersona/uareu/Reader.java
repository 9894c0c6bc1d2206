// Stand-in for the U.are.U SDK and the reader itself (see README.md): the reader
// is a folder, and placing a finger is putting an image file (PNG, BMP) into it.
package com.digitalpersona.uareu;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Reader {

	public enum Priority {
		EXCLUSIVE
	}

	public enum ReaderStatus {
		READY, BUSY, NEED_CALIBRATION, FAILED
	}

	public static class Status {
		public ReaderStatus status;
	}

	public static class Id {
		public String product_name = "U.are.U 4000B stand-in (image folder)";
		public String vendor_name = "stand-in";
	}

	public static class Description {
		public String name;
		public String serial_number;
		public Id id = new Id();
	}

	private static final int READER_GONE = 96075797;
	private final File folder;
	private volatile boolean cancelled = false;

	Reader(File folder) {
		this.folder = folder;
	}

	public Description GetDescription() {
		Description description = new Description();
		description.name = folder.getName();
		description.serial_number = folder.getName();
		return description;
	}

	public Status GetStatus() {
		Status status = new Status();
		status.status = folder.isDirectory() ? ReaderStatus.READY : ReaderStatus.FAILED;
		return status;
	}

	public void Open(Priority priority) throws UareUException {
		if (!folder.isDirectory())
			throw new UareUException(READER_GONE);
	}

	public void Close() {
		// a folder holds nothing open
	}

	/**
	 * Takes the first image file by name out of the folder as an 8-bit grey
	 * image; null when the timeout (ms, -1 for none) ends or the capture is
	 * cancelled first.
	 */
	public Fid Capture(Fid.Format format, int timeout) throws UareUException {
		long end = System.currentTimeMillis() + timeout;
		while (!cancelled && (timeout < 0 || System.currentTimeMillis() < end)) {
			File[] files = folder.listFiles();
			if (files == null)
				throw new UareUException(READER_GONE);
			Arrays.sort(files);
			for (File file : files) {
				BufferedImage image = null;
				try {
					image = file.isFile() ? ImageIO.read(file) : null;
				} catch (IOException e) {
					// not an image, or not written whole yet
				}
				if (image == null)
					continue;
				file.delete();
				BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
				grey.getGraphics().drawImage(image, 0, 0, null);
				return new Fid(format, grey.getWidth(), grey.getHeight(), ((DataBufferByte) grey.getRaster().getDataBuffer()).getData());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		cancelled = false;
		return null;
	}

	public void CancelCapture() {
		cancelled = true;
	}
}
