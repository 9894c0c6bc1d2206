package com.digitalpersona.javapos.utils;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;

public class LogOutputStream extends OutputStream {

	private JTextArea jTextArea;

	/**
	 * logOutputStream class constructor
	 *
	 * @param jTextArea
	 *            the JTextArea for this logOutputStream
	 */
	public LogOutputStream(JTextArea jTextArea) {
		super();
		this.jTextArea = jTextArea;
	}

	/**
	 * Write call to catch logger writes
	 */
	@Override
	public void write(int b) throws IOException {
		jTextArea.append(String.valueOf((char) b));
		// Moving the caret to the end keeps the newest output in view when the area sits in a
		// scroll pane.
		jTextArea.setCaretPosition(jTextArea.getDocument().getLength());

	}

	/**
	 * Write call to catch logger writes of whole encoded text
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Decodes the whole run at once with the platform charset, so a character of several bytes
		// stays whole.
		jTextArea.append(new String(b, off, len));
		jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
	}

}
