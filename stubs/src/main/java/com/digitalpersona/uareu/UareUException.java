// Stand-in for the U.are.U SDK (see README.md): an error with the SDK's error code.
package com.digitalpersona.uareu;

public class UareUException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public UareUException(int code) {
		super("U.are.U error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
