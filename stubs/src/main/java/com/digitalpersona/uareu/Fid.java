// Stand-in for the U.are.U SDK (see README.md): a captured image, 8 bits a pixel, grey.
package com.digitalpersona.uareu;

public class Fid {

	public enum Format {
		ANSI_381_2004
	}

	public static class View {
		private final int width;
		private final int height;

		View(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	private final Format format;
	private final View view;
	private final byte[] pixels;

	public Fid(Format format, int width, int height, byte[] pixels) {
		this.format = format;
		this.view = new View(width, height);
		this.pixels = pixels;
	}

	public byte[] getData() {
		return pixels;
	}

	public View[] getViews() {
		return new View[] { view };
	}

	/** An image with no contrast, one grey everywhere, holds no finger. */
	public int getFingerCnt() {
		for (byte pixel : pixels)
			if (pixel != pixels[0])
				return 1;
		return 0;
	}
}
