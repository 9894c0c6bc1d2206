package com.digitalpersona.javapos.services.biometrics;

/**
 * DeviceEventHandler receives the acquisition's events.
 */
public interface DeviceEventHandler {
	/**
	 * Called on the capture thread, once for each image and once for the error that ends capture.
	 */
	void onEvent(DeviceEvent evt);
}
