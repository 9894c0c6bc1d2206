package com.digitalpersona.javapos.services.biometrics;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import jpos.JposConst;
import jpos.JposException;

/**
 * Capture is the acquisition of one reader: while its events run, a thread
 * captures again and again and hands each image on to the handler.
 */
public class Capture {

	private Reader reader;
	private final Reader.Priority priority;
	private final Fid.Format format;
	private DeviceEventHandler handler;
	private volatile boolean running = false;
	private Thread thread;

	/**
	 * Finds the reader with the serial number.
	 */
	public Capture(String serialNumber, Reader.Priority priority, Fid.Format format) throws JposException {
		this.priority = priority;
		this.format = format;
		try {
			ReaderCollection readers = UareUGlobal.GetReaderCollection();
			readers.GetReaders();
			// If several readers report the same serial number, the last one found is used.
			for (Reader r : readers)
				if (r.GetDescription().serial_number.equals(serialNumber))
					reader = r;
		} catch (UareUException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), e);
		}
		// SDK failures map to JPOS_E_FAILURE, while a missing reader maps to JPOS_E_NOHARDWARE.
		if (reader == null)
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No reader " + serialNumber);
	}

	public void setHandler(DeviceEventHandler handler) {
		this.handler = handler;
	}

	public Reader getReader() {
		return reader;
	}

	/** Opens the reader. */
	public void subscribe() throws JposException {
		try {
			reader.Open(priority);
		} catch (UareUException e) {
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, e.getMessage(), e);
		}
	}

	/** Closes the reader. */
	public void unsubscribe() {
		reader.Close();
	}

	/**
	 * Starts capturing. A capture that fails ends the events with a DeviceEvent
	 * of the SDK's error code.
	 */
	public synchronized void startEvents() {
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						// A timeout of -1 blocks until an image arrives or CancelCapture is
						// called.
						Fid fid = reader.Capture(format, -1);
						if (fid != null)
							handler.onEvent(new DeviceEvent(0, fid));
					} catch (UareUException e) {
						// Cleared before the handler runs, so the loop ends after this one error
						// event.
						running = false;
						handler.onEvent(new DeviceEvent(e.getCode(), null));
					}
				}
			}
		}, "U.are.U capture");
		// A daemon thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** Cancels the capture and ends the thread. */
	public synchronized void stopEvents() {
		running = false;
		// Unblocks the pending Capture call so the loop can see running is false and join returns.
		// Call this only after startEvents.
		reader.CancelCapture();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
		}
	}
}
