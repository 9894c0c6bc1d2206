package com.digitalpersona.javapos.services.biometrics;

import com.digitalpersona.uareu.Fid;

/**
 * DeviceEvent is what the acquisition hands on: nEvent 0 with a captured image,
 * or the error code of a capture that failed, with no image.
 */
public class DeviceEvent {
	/**
	 * 0 means data holds a captured image. Any other value is a UareUException code, and data is
	 * then null.
	 */
	public final int nEvent;
	public final Fid data;

	public DeviceEvent(int nEvent, Fid data) {
		this.nEvent = nEvent;
		this.data = data;
	}
}
