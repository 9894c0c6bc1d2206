/*
 * Keeps the state of a JavaPOS Biometrics service for subclasses that drive the device. That state
 * is made of property fields, which the getters and setters read and write without checks, and a
 * queue of events not yet delivered. It also wraps template data in a BioAPI 1.1 BIR header and
 * removes it again. Each event passes through fireEvent, which holds all events while FreezeEvents
 * is true and holds DataEvents while DataEventEnabled is false. Setting either property calls
 * fireEvent again to deliver what waited. initializeProperties resets the properties and empties
 * the queue, but does not touch state, the descriptions or the callbacks.
 */
package com.digitalpersona.javapos.services.biometrics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jpos.BiometricsConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BiometricsService113;
import jpos.services.EventCallbacks;

/**
 * BaseBiometricsService113 holds the properties of a JavaPOS Biometrics device
 * service and delivers its events; the device service does the device's work.
 */
public abstract class BaseBiometricsService113 implements BiometricsService113, JposConst, BiometricsConst {

	/** BioAPI 1.1 BIR header: Length, HeaderVersion, Type, FormatOwner, FormatID, Quality, Purpose, FactorsMask */
	private static final int BIR_HEADER_LENGTH = 16;
	/**
	 * Written into the header's Type byte, at offset 5.
	 */
	private static final byte BIR_TYPE_PROCESSED = 4;
	/**
	 * Written as the FactorsMask, the last four header bytes at offsets 12 to 15.
	 */
	private static final int BIR_FACTOR_FINGERPRINT = 0x00000008;

	/**
	 * Callbacks into the application's listeners; while null, fireEvent keeps every event queued.
	 */
	protected EventCallbacks ecb;
	protected String checkHealthText;
	/**
	 * Starts closed; nothing in this class changes it.
	 */
	protected int state = JPOS_S_CLOSED;
	protected String deviceServiceDescription;
	protected int deviceServiceVersion;
	protected String physicalDeviceDescription;
	protected String physicalDeviceName;
	/**
	 * These three flags are AtomicBoolean, so a set on one thread is seen by a get on another; the
	 * plain fields below have no such guarantee.
	 */
	protected AtomicBoolean deviceEnabled = new AtomicBoolean(false);
	protected AtomicBoolean claimed = new AtomicBoolean(false);
	protected AtomicBoolean dataEventEnabled = new AtomicBoolean(false);
	protected boolean freezeEvents;
	protected boolean autoDisable;
	protected boolean realTimeDataEnabled;
	protected int powerNotify;
	protected int algorithm;
	protected int sensorColor;
	protected int sensorOrientation;
	protected int sensorType;
	protected int sensorWidth;
	protected int sensorHeight;
	/**
	 * The input properties of the last capture; null before one and after clearInputProperties.
	 */
	protected byte[] rawSensorData;
	protected byte[] BIR;
	/**
	 * Events not yet delivered, oldest first; every access locks on the list itself.
	 */
	protected List<JposEvent> eventQueue = new ArrayList<JposEvent>();

	/** Writes the line to System.out, where a host may catch it (LogOutputStream). */
	protected void log(String message) {
		System.out.println(message);
	}

	/** Sets the properties to their values at open. */
	protected void initializeProperties() {
		checkHealthText = "";
		deviceEnabled.set(false);
		claimed.set(false);
		dataEventEnabled.set(false);
		freezeEvents = false;
		autoDisable = false;
		realTimeDataEnabled = false;
		powerNotify = JPOS_PN_DISABLED;
		algorithm = 0;
		sensorColor = BIO_CSC_GRAYSCALE;
		sensorOrientation = BIO_SO_NORMAL;
		sensorType = BIO_ST_FINGERPRINT;
		sensorWidth = 0;
		sensorHeight = 0;
		rawSensorData = null;
		BIR = null;
		// Cleared under the same lock that fireEvent holds, so a delivery in progress finishes
		// first.
		synchronized (eventQueue) {
			eventQueue.clear();
		}
	}

	/**
	 * Queues the event, then delivers what is queued, in order, to the
	 * application: nothing while FreezeEvents is true, and no DataEvent while
	 * DataEventEnabled is false, which turns false as each DataEvent is delivered.
	 */
	protected void fireEvent(JposEvent event) {
		synchronized (eventQueue) {
			if (event != null)
				eventQueue.add(event);
			// freezeEvents and ecb are checked again on each pass, so a handler that freezes
			// events stops delivery after itself.
			for (int i = 0; !freezeEvents && ecb != null && i < eventQueue.size(); i++) {
				JposEvent queued = eventQueue.get(i);
				// A held-back DataEvent is passed over, so later events of other kinds still go
				// out around it. Example: a queue of [Data, StatusUpdate] with DataEventEnabled
				// false delivers the StatusUpdate and leaves the Data queued.
				if (queued instanceof DataEvent && !dataEventEnabled.get())
					continue;
				eventQueue.remove(i);
				i = -1; // a handler may change the queue: look again from its start
				if (queued instanceof DataEvent) {
					// Cleared before the handler runs. A handler that sets DataEventEnabled true
					// again re-enters fireEvent on the same thread, since the monitor is
					// reentrant, and gets the next DataEvent from within its own call.
					dataEventEnabled.set(false);
					ecb.fireDataEvent((DataEvent) queued);
				} else if (queued instanceof ErrorEvent)
					ecb.fireErrorEvent((ErrorEvent) queued);
				else if (queued instanceof DirectIOEvent)
					ecb.fireDirectIOEvent((DirectIOEvent) queued);
				else if (queued instanceof StatusUpdateEvent)
					ecb.fireStatusUpdateEvent((StatusUpdateEvent) queued);
			}
		}
	}

	/** Puts a BioAPI 1.1 BIR header before the data. */
	protected byte[] addHeader(byte[] data, int purpose, int quality) {
		// Little-endian layout: Length 4, HeaderVersion 1, Type 1, FormatOwner 2, FormatID 2,
		// Quality 1, Purpose 1, FactorsMask 4, which makes 16 bytes. Example: 261 bytes of data
		// give a 277-byte array whose Length field is 277.
		ByteBuffer bir = ByteBuffer.allocate(BIR_HEADER_LENGTH + data.length).order(ByteOrder.LITTLE_ENDIAN);
		bir.putInt(BIR_HEADER_LENGTH + data.length).put((byte) 1).put(BIR_TYPE_PROCESSED);
		// FormatOwner is 0, and FormatID is the current algorithm cut to 16 bits.
		bir.putShort((short) 0).putShort((short) algorithm);
		// quality and purpose keep only their low 8 bits; purpose lands at offset 11.
		bir.put((byte) quality).put((byte) purpose).putInt(BIR_FACTOR_FINGERPRINT);
		return bir.put(data).array();
	}

	/** The data after the BIR header. */
	protected byte[] removeHeader(byte[] bir) throws JposException {
		// Only the size is checked, not the Length field or any other header value, so any 16 or
		// more bytes pass; exactly 16 bytes give an empty array.
		if (bir == null || bir.length < BIR_HEADER_LENGTH)
			throw new JposException(JPOS_E_ILLEGAL, "Not a BIR");
		return Arrays.copyOfRange(bir, BIR_HEADER_LENGTH, bir.length);
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		return false;
	}

	public int getCapPowerReporting() throws JposException {
		return JPOS_PR_NONE;
	}

	public boolean getCapPrematchData() throws JposException {
		return false;
	}

	public boolean getCapRawSensorData() throws JposException {
		return true;
	}

	public boolean getCapRealTimeData() throws JposException {
		return false;
	}

	public int getCapSensorColor() throws JposException {
		return BIO_CSC_GRAYSCALE;
	}

	public int getCapSensorOrientation() throws JposException {
		return BIO_CSO_NORMAL;
	}

	public int getCapSensorType() throws JposException {
		return BIO_CST_FINGERPRINT;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}

	public boolean getCapTemplateAdaptation() throws JposException {
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}

	/**
	 * Taken unchecked; it becomes the FormatID of each header that addHeader writes afterwards.
	 */
	public int getAlgorithm() throws JposException {
		return algorithm;
	}

	public void setAlgorithm(int algorithm) throws JposException {
		this.algorithm = algorithm;
	}

	public String getAlgorithmList() throws JposException {
		return "DigitalPersona,ANSI 378-2004,ISO 19794-2-2005";
	}

	public boolean getAutoDisable() throws JposException {
		return autoDisable;
	}

	public void setAutoDisable(boolean autoDisable) throws JposException {
		this.autoDisable = autoDisable;
	}

	public byte[] getBIR() throws JposException {
		return BIR;
	}

	/**
	 * Counts only the DataEvents still queued, including those held back by DataEventEnabled or
	 * FreezeEvents; other kinds of event are not counted.
	 */
	public int getDataCount() throws JposException {
		int count = 0;
		synchronized (eventQueue) {
			for (JposEvent event : eventQueue)
				if (event instanceof DataEvent)
					count++;
		}
		return count;
	}

	public boolean getDataEventEnabled() throws JposException {
		return dataEventEnabled.get();
	}

	/**
	 * Enabling delivers at most one waiting DataEvent, because delivery sets the flag false again.
	 * Disabling still delivers any queued events of other kinds.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		this.dataEventEnabled.set(dataEventEnabled);
		fireEvent(null);
	}

	public int getPowerNotify() throws JposException {
		return powerNotify;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		this.powerNotify = powerNotify;
	}

	public int getPowerState() throws JposException {
		return JPOS_PS_UNKNOWN;
	}

	public byte[] getRawSensorData() throws JposException {
		return rawSensorData;
	}

	public boolean getRealTimeDataEnabled() throws JposException {
		return realTimeDataEnabled;
	}

	public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException {
		this.realTimeDataEnabled = realTimeDataEnabled;
	}

	/**
	 * Fixed at 8 bits, one byte per pixel of rawSensorData.
	 */
	public int getSensorBPP() throws JposException {
		return 8;
	}

	public int getSensorColor() throws JposException {
		return sensorColor;
	}

	public void setSensorColor(int sensorColor) throws JposException {
		this.sensorColor = sensorColor;
	}

	public int getSensorHeight() throws JposException {
		return sensorHeight;
	}

	public int getSensorOrientation() throws JposException {
		return sensorOrientation;
	}

	public void setSensorOrientation(int sensorOrientation) throws JposException {
		this.sensorOrientation = sensorOrientation;
	}

	public int getSensorType() throws JposException {
		return sensorType;
	}

	public void setSensorType(int sensorType) throws JposException {
		this.sensorType = sensorType;
	}

	public int getSensorWidth() throws JposException {
		return sensorWidth;
	}

	/**
	 * Leaves the event queue untouched, so DataEvents already queued remain.
	 */
	public void clearInputProperties() throws JposException {
		BIR = null;
		rawSensorData = null;
	}

	public boolean getClaimed() throws JposException {
		return claimed.get();
	}

	public boolean getDeviceEnabled() throws JposException {
		return deviceEnabled.get();
	}

	public String getDeviceServiceDescription() throws JposException {
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		return deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		return freezeEvents;
	}

	/**
	 * Unfreezing delivers what was held back, in order; freezing stops further delivery.
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		this.freezeEvents = freezeEvents;
		fireEvent(null);
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public int getState() throws JposException {
		return state;
	}
}
