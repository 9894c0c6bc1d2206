// Stand-in for the U.are.U SDK (see README.md): fingerprint features, the grey
// levels of a coarse grid over the image, stretched to 0-255.
package com.digitalpersona.uareu;

public class Fmd {

	public enum Format {
		ANSI_378_2004, ISO_19794_2_2005, DP_PRE_REG_FEATURES, DP_VER_FEATURES, DP_REG_FEATURES
	}

	public static class View {
		private final int quality;

		View(int quality) {
			this.quality = quality;
		}

		public int getQuality() {
			return quality;
		}
	}

	static final byte[] MAGIC = { 'F', 'M', 'D' };
	static final int GRID = 16;
	static final int SIZE = MAGIC.length + 2 + GRID * GRID;

	final Format format;
	final int quality;
	final int[] features;

	Fmd(Format format, int quality, int[] features) {
		this.format = format;
		this.quality = quality;
		this.features = features;
	}

	/** "FMD", the format, the quality, then one byte a grid cell */
	public byte[] getData() {
		byte[] data = new byte[SIZE];
		System.arraycopy(MAGIC, 0, data, 0, MAGIC.length);
		data[MAGIC.length] = (byte) format.ordinal();
		data[MAGIC.length + 1] = (byte) quality;
		for (int i = 0; i < features.length; i++)
			data[MAGIC.length + 2 + i] = (byte) features[i];
		return data;
	}

	public int getViewCnt() {
		return 1;
	}

	public View[] getViews() {
		return new View[] { new View(quality) };
	}
}
