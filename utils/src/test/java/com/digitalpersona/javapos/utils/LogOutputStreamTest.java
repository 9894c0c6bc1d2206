/*
 * Checks that text printed to standard output while a registered biometrics device is opened and
 * closed shows up in a Swing text area.
 */
package com.digitalpersona.javapos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jpos.Biometrics;

public class LogOutputStreamTest {

	@Rule
	public TemporaryFolder reader = new TemporaryFolder();

	@Test
	public void showsWhatTheServiceLogsInTheTextArea() throws Exception {
		new Registration().register();
		System.setProperty("uareu.reader", reader.getRoot().getPath());
		JTextArea area = new JTextArea();
		PrintStream out = System.out;
		// Autoflush makes each println and each byte-array write go straight to the
		// LogOutputStream.
		System.setOut(new PrintStream(new LogOutputStream(area), true));
		Biometrics biometrics = new Biometrics();
		try {
			biometrics.open("DPFingerprintReader");
			biometrics.close();
		} finally {
			// Restoring the old stream in finally keeps later tests printing to the console even
			// if open or close throws.
			System.setOut(out);
		}
		assertTrue(area.getText().contains("open(): logicalName = DPFingerprintReader\n"));
		// The caret must end at the document's length, so appended text leaves the area at its
		// last line.
		assertEquals(area.getDocument().getLength(), area.getCaretPosition());
	}
}
