package com.digitalpersona.javapos.services.biometrics;

/**
 * DPJniException carries the service's error code, mapped from a U.are.U SDK
 * error, as the cause of a JposException.
 */
public class DPJniException extends Exception {
	private static final long serialVersionUID = 1L;

	public DPJniException(int code) {
		// The message carries the mapped code, for example "DPJni error code: -8".
		super("DPJni error code: " + code);
	}
}
