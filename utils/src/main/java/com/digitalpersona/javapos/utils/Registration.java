/*
 * Builds a JavaPOS registry entry describing a fingerprint reader service and adds it to the
 * registry, or removes that entry by its logical name. Both actions get the registry from the
 * JposServiceLoader manager and call save after changing it. main picks the action from the first
 * argument: none or "-r" registers, "-u" unregisters, and anything else prints an error.
 * Exceptions from either action are caught in main and printed as stack traces.
 */
package com.digitalpersona.javapos.utils;

import com.digitalpersona.javapos.services.biometrics.ServiceInstanceFactory;
import com.digitalpersona.javapos.services.biometrics.UAREU4000BReader;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/**
 * Registration class registers or unregisters OneTouch service in JavaPOS
 * registry.
 * 
 * 
 */
public class Registration {

	/**
	 * unregister looks the entry up by this same logical name, so both methods must use this one
	 * value.
	 */
	private static final String logicalName = "DPFingerprintReader";
	private static final String categoryName = "Biometrics";
	private static final String serviceVersion = "1011000";
	private static final String vendorName = "Example Vendor, Inc.";
	private static final String vendorURL = "http://www.vendor.example/";
	private static final String productName = "U.are.U 4000B Reader";
	private static final String productURL = "http://www.vendor.example/";
	private static final String productDescription = "U.are.U 4000B Fingerprint Reader";

	
	/**
	 * Registers the reader service in the JavaPOS registry
	 */
	public void register() throws Exception {

		JposEntryRegistry jposEntryRegistry = JposServiceLoader.getManager()
				.getEntryRegistry();
		JposEntry jposEntry = new SimpleEntry();
		jposEntry.addProperty(JposEntry.LOGICAL_NAME_PROP_NAME, logicalName);
		// The loader uses this factory class to create the service class that is named in the next
		// property.
		jposEntry.addProperty(JposEntry.SI_FACTORY_CLASS_PROP_NAME,
				ServiceInstanceFactory.class.getName());
		jposEntry.addProperty(JposEntry.SERVICE_CLASS_PROP_NAME,
				UAREU4000BReader.class.getName());
		jposEntry.addProperty(JposEntry.DEVICE_CATEGORY_PROP_NAME, categoryName);
		jposEntry.addProperty(JposEntry.JPOS_VERSION_PROP_NAME, serviceVersion);
		jposEntry.addProperty(JposEntry.VENDOR_NAME_PROP_NAME, vendorName);
		jposEntry.addProperty(JposEntry.VENDOR_URL_PROP_NAME, vendorURL);
		jposEntry.addProperty(JposEntry.PRODUCT_NAME_PROP_NAME, productName);
		jposEntry.addProperty(JposEntry.PRODUCT_URL_PROP_NAME, productURL);
		jposEntry.addProperty(JposEntry.PRODUCT_DESCRIPTION_PROP_NAME,
				productDescription);

		// save is called after adding so that the registry holds the new entry when it is saved.
		jposEntryRegistry.addJposEntry(jposEntry);
		jposEntryRegistry.save();
	}

	/**
	 * Un-registration method un-registers OneTouch from JavaPOS
	 */
	public void unregister() throws Exception {

		JposEntryRegistry jposEntryRegistry = JposServiceLoader.getManager().getEntryRegistry();
		// A missing entry becomes an exception, which main prints as a stack trace.
		if (jposEntryRegistry.hasJposEntry(logicalName)) {
			jposEntryRegistry.removeJposEntry(logicalName);
			jposEntryRegistry.save();
		}
		else {
			throw new Exception("No such entry");
		}
	}

	public static void main(String[] args) {

		try {
			Registration reg = new Registration();
			// The length check runs first, so args[0] is read only when an argument exists.
			if (0 == args.length || args[0].equals("-r")) {
				reg.register();
			}
			else if (args[0].equals("-u")) {
				reg.unregister();
			}
			else {
				// %S prints the rejected option in upper case.
				System.err.printf("Invalid option: %S\n", args[0]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
