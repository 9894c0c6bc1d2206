/*
 * Registers the DPFingerprintReader entry, checks its factory and service class properties in the
 * JavaPOS registry and that jpos.xml names it, then unregisters it and expects a second removal to
 * fail.
 */
package com.digitalpersona.javapos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

public class RegistrationTest {

	@Test
	public void registersAndUnregistersTheService() throws Exception {
		Registration registration = new Registration();
		registration.register();
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		JposEntry entry = registry.getJposEntry("DPFingerprintReader");
		assertEquals("com.digitalpersona.javapos.services.biometrics.ServiceInstanceFactory", entry.getPropertyValue(JposEntry.SI_FACTORY_CLASS_PROP_NAME));
		assertEquals("com.digitalpersona.javapos.services.biometrics.UAREU4000BReader", entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME));
		// The relative path resolves against the working directory, so the test depends on where
		// it is run.
		assertTrue(new String(Files.readAllBytes(Paths.get("jpos.xml")), "UTF-8").contains("DPFingerprintReader"));

		registration.unregister();
		assertFalse(registry.hasJposEntry("DPFingerprintReader"));
		try {
			// Removing an entry that is already gone must throw; fail() raises an AssertionError,
			// which the Exception catch does not trap.
			registration.unregister();
			fail();
		} catch (Exception e) {
			assertEquals("No such entry", e.getMessage());
		}
	}
}
