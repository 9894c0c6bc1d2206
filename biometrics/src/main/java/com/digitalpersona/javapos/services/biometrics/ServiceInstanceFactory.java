/*
 * Makes the device service object for a JavaPOS registry entry by loading the class named in its
 * service class property and calling its no-argument constructor.
 */
package com.digitalpersona.javapos.services.biometrics;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * ServiceInstanceFactory creates the service class that a JavaPOS registry
 * entry names.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		try {
			String serviceClass = (String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
			// Any failure is reported as JPOS_E_NOSERVICE with the cause attached: a value that is
			// no class name, a class without a public no-argument constructor, or a class that is
			// not a JposServiceInstance.
			return (JposServiceInstance) Class.forName(serviceClass).newInstance();
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service of " + logicalName, e);
		}
	}
}
