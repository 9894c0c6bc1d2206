// Stand-in for the U.are.U SDK (see README.md): the entry points.
package com.digitalpersona.uareu;

public class UareUGlobal {

	public static ReaderCollection GetReaderCollection() throws UareUException {
		return new ReaderCollection();
	}

	public static Engine GetEngine() {
		return new Engine();
	}

	public static Importer GetImporter() {
		return new Importer();
	}
}
