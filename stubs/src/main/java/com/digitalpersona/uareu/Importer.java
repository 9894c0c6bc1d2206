// Stand-in for the U.are.U SDK (see README.md): reads back FMD data.
package com.digitalpersona.uareu;

import java.util.Arrays;

public class Importer {

	private static final int INVALID_FMD = 96075977;

	/** Reads what Fmd.getData wrote in the format from; refuses any other data. */
	public Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException {
		if (data == null || data.length != Fmd.SIZE
				|| !Arrays.equals(Arrays.copyOf(data, Fmd.MAGIC.length), Fmd.MAGIC)
				|| data[Fmd.MAGIC.length] != from.ordinal())
			throw new UareUException(INVALID_FMD);
		int[] features = new int[Fmd.GRID * Fmd.GRID];
		for (int i = 0; i < features.length; i++)
			features[i] = data[Fmd.MAGIC.length + 2 + i] & 0xff;
		return new Fmd(to, data[Fmd.MAGIC.length + 1], features);
	}
}
