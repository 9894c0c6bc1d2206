package com.digitalpersona.javapos.services.biometrics;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

/**
 * Enrollment makes one registration template from pre-registration samples.
 */
public class Enrollment {

	/**
	 * @return the registration FMD, or null while the engine wants more samples
	 */
	public Fmd CreateEnrollmentFmd(Fmd[] samples, Fmd.Format format) throws UareUException {
		// The engine gets all the samples passed in each call, so the caller passes every sample
		// collected so far.
		return UareUGlobal.GetEngine().CreateEnrollmentFmd(format, samples);
	}
}
