// Stand-in for the U.are.U SDK (see README.md): the connected readers.
package com.digitalpersona.uareu;

import java.io.File;
import java.util.ArrayList;

public class ReaderCollection extends ArrayList<Reader> {
	private static final long serialVersionUID = 1L;

	/**
	 * Looks again for readers: the folder that the system property uareu.reader
	 * names is one, while it exists.
	 */
	public void GetReaders() throws UareUException {
		clear();
		String path = System.getProperty("uareu.reader");
		if (path != null && new File(path).isDirectory())
			add(new Reader(new File(path)));
	}
}
