/*
 * Implements a JavaPOS biometrics device service over the U.are.U SDK. open picks a reader whose
 * name equals the logical name, or else the first reader; claim subscribes a capture object whose
 * handler queues capture events; enabling decides whether those events are kept. Capture and match
 * calls take images from the shared queue in acquireFid, turn them into feature sets with the SDK
 * engine, wrap them with addHeader, and compare or identify them against stored templates. Enroll
 * and verify captures run on a thread pool and report through fired events, while identify and
 * verify block the caller. A volatile deviceStatus enforces the order open, claim, enable, then
 * one operation at a time, and each capture or match operation drops it back to Enabled when it
 * finishes.
 */
package com.digitalpersona.javapos.services.biometrics;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class UAREU4000BReader extends BaseBiometricsService113 {
	
	/**
	 * Lifecycle states held in deviceStatus. Their numeric order matters: checks such as
	 * "deviceStatus < Enabled" and "deviceStatus > Enabled" treat every value above Enabled as a
	 * busy operation, so any new busy state must be numbered above 3.
	 */
	public static final int Closed = 0;
	public static final int Opened = 1;
	public static final int Claimed = 2;
	public static final int Enabled = 3;
	public static final int EnrollCapturing = 4;
	public static final int VerifyCapturing = 5;
	public static final int Identifying = 6;
	public static final int IdentifyMatching = 7;
	public static final int Verifying = 8;
	public static final int VerifyMatching = 9;
	public static final int Preprocessing = 10;
	/**
	 * Values of the inherited algorithm field that force a standard template format in
	 * getFmdFormat, whatever role is requested.
	 */
	private static final int AnsiAlgorithmPosition = 2;
	private static final int IsoAlgorithmPosition = 3;
	
	@Override
	public String getCheckHealthText() throws JposException {
		// Holds the text set by the most recent checkHealth call, or whatever initializeProperties
		// left if checkHealth has not run.
		return checkHealthText;
	}

	@Override
	public void deleteInstance() throws JposException {
	}

	/**
	 * Template roles passed to getFmdFormat: pre-registration features for each enrollment sample,
	 * verification features for a live capture, and registration features for a finished
	 * enrollment template.
	 */
	private enum DPFPTemplateFormats {
		DP_PRE_REG, DP_VER, DP_REG
	}	

	/**
	 * The algorithm setting wins over the role: with algorithm 2 every role maps to ANSI 378, with
	 * 3 to ISO 19794-2. Only with other values does the role pick one of the three DP feature
	 * formats, and any role other than the first two falls through to registration features.
	 */
	private Fmd.Format getFmdFormat(DPFPTemplateFormats fmt) {
		if (algorithm == AnsiAlgorithmPosition)
			return Fmd.Format.ANSI_378_2004;
		if (algorithm == IsoAlgorithmPosition)
			return Fmd.Format.ISO_19794_2_2005;

		if (fmt == DPFPTemplateFormats.DP_PRE_REG)
			return Fmd.Format.DP_PRE_REG_FEATURES;
		if (fmt == DPFPTemplateFormats.DP_VER)
			return Fmd.Format.DP_VER_FEATURES;

		return Fmd.Format.DP_REG_FEATURES;
	}
	
	// Maps U.are.U SDK error codes to the service's error codes
	private int lookupErrorCodes(int javaSdkErrorCode) {
		// Several SDK codes can share one service code, and any code not listed here falls to -33.
		switch (javaSdkErrorCode) {
		case 96075786:
		case 96075788:
		case 96075877:
		case 96075977:
			return -8;
		case 96075787:
			return -33;
		case 96075789:
			return -7;
		case 96075796:
			return -2;
		case 96075797:
			return -10;
		case 96075806:
		case 96075807:
		case 96075878:
			return -4;
		}
		return -33;
	}
	
	/**
	 * Wraps the mapped code in a DPJniException so JposExceptions built from SDK failures carry
	 * the translated code as their cause.
	 */
	private Exception getDPJniException(UareUException ue){
		return new DPJniException(lookupErrorCodes(ue.getCode()));
	}
	
	/**
	 * Enumerated in the constructor and refreshed by GetReaders in open and checkHealth; open and
	 * checkHealth only read it afterwards.
	 */
	private ReaderCollection readers = null;
	/**
	 * Volatile because capture threads on the executor reset it while caller threads read and set
	 * it.
	 */
	private volatile int deviceStatus = Closed;
	
	/**
	 * Serial number of the chosen reader; createAcquisition opens the capture by it and
	 * checkHealth looks it up again. Cleared by close.
	 */
	private String device;	
	private ThreadPoolExecutor executor = null;
	/**
	 * Filled by the capture handler on the SDK callback thread and drained by acquireFid on the
	 * operation thread, hence the synchronized list.
	 */
	protected List<DeviceEvent> inputEventQueue = java.util.Collections.synchronizedList(new ArrayList<DeviceEvent>());

	public UAREU4000BReader() throws JposException {
		try {
			// The reader collection is taken once here; open and checkHealth later call GetReaders
			// on it to refresh its contents.
			readers = UareUGlobal.GetReaderCollection();			
		} catch (UareUException ue) {
			throw new JposException(JposConst.JPOS_E_FAILURE, ue.getMessage(), getDPJniException(ue));
		}
	}	
	
	@Override
	public void open(String logicalName, EventCallbacks ecb) throws JposException {		
		log("open(): logicalName = " + logicalName);
		Reader.Description selectedDescription = null;
		device = null;
		try {		
			this.ecb = ecb;
			initializeProperties();			
			deviceServiceDescription = "U.are.U for JavaPOS Biometrics Device Service, (C) 2007-2015 Sample Devices Co.";
			deviceServiceVersion = 1013000;			
			// Up to 25 attempts with 200 ms pauses, about five seconds, lets a reader that is
			// still attaching show up before open gives up with JPOS_E_NOHARDWARE.
			int retries = 0;
			while(retries < 25) {
				readers.GetReaders();
				if (readers == null || readers.size() <= 0) {
					retries++;
					Thread.sleep(200);
				}
				else 
					break;
			}
			
			if (readers == null || readers.size() <= 0)
				throw new JposException(JPOS_E_NOHARDWARE, MSG_UNABLE_TO_OPEN);	

			// The logical name is compared with each reader's description name; when none matches,
			// device stays null and the first reader is used instead.
			for (int i = 0; i < readers.size(); i++) {
				selectedDescription = readers.get(i).GetDescription();
				if (java.util.Objects.equals(selectedDescription.name, logicalName)) {
					device = selectedDescription.serial_number;
					break;
				}
			}	
		
			if (device == null) {
				selectedDescription = readers.get(0).GetDescription();
				device = selectedDescription.serial_number;
			}
		}
		catch (UareUException ue) {
			throw new JposException(JposConst.JPOS_E_FAILURE, ue.getMessage(), getDPJniException(ue));
		} catch (JposException je)	{
			throw je;	
		} catch	(Exception ex) {
			throw new JposException(JposConst.JPOS_E_FAILURE, ex.getMessage(), ex);
		}
		
		if (device != null)
		{
			device = selectedDescription.serial_number;
			physicalDeviceDescription = "Product: ".concat(selectedDescription.id.product_name).concat(", Serial Number:").concat(selectedDescription.serial_number).concat(", Vendor: ").concat(selectedDescription.id.vendor_name);		
			physicalDeviceName = selectedDescription.id.product_name;
		}
		// Two core threads and at most ten; a SynchronousQueue holds no tasks, so each execute
		// hands off to a free or new thread, and with ten busy threads the default rejection
		// policy throws.
		executor = new ThreadPoolExecutor(2, 10, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>()); 
		state = JposConst.JPOS_S_IDLE;
		deviceStatus = Opened;
	}	

	@Override
	public void setDeviceEnabled(boolean value) throws JposException {
		log("deviceEnabled() : " + value);		
		// Setting the current value again is a no-op and never checks deviceStatus.
		if(deviceEnabled.get() == value)
			return;

		// The transitions allowed are Claimed to Enabled and Enabled to Claimed; enabling while a
		// capture is running, or disabling from any busy state, throws JPOS_E_ILLEGAL.
		synchronized (this) {
			if(value){
				if(deviceStatus != Claimed)
					throw new JposException(JPOS_E_ILLEGAL);	
				deviceStatus = Enabled;
			}
			else {
				if(deviceStatus != Enabled)
					throw new JposException(JPOS_E_ILLEGAL);
				deviceStatus = Claimed;
			}
			deviceEnabled.set(value);
		}
	}

	@Override
	public void claim(int timeout) throws JposException {
		log("claim(): timeout = " + timeout);		
		if(deviceStatus != Opened)
			throw new JposException(JPOS_E_ILLEGAL);
		// The capture is built for the device serial chosen in open, so open must have found a
		// reader first.
		acquisition = createAcquisition(timeout);
		acquisition.setHandler(new DeviceEventHandler()
		{
			public void onEvent(DeviceEvent evt)
			{
				if(evt == null)
					return;
				
				// Events that arrive while disabled are dropped rather than queued, so nothing
				// captured before enabling can satisfy a later acquireFid.
				if(!deviceEnabled.get())
					return;

				// Only event code 0 carries an image and is queued for acquireFid; any other code
				// is passed to the application as a DirectIOEvent whose event number is that code.
				if (evt.nEvent == 0) {
					inputEventQueue.add(evt);
					if (evt.data != null) {						
						rawSensorData = evt.data.getData();
						// The event stays queued even with no finger; the sensor size and the
						// StatusUpdateEvent only come from an image that has at least one finger.
						if(evt.data.getFingerCnt() == 0)
							return;
						sensorWidth = evt.data.getViews()[0].getWidth();
						sensorHeight = evt.data.getViews()[0].getHeight();
						fireEvent(new StatusUpdateEvent(getClass(), 0));
					}
				} else {
					fireEvent(new DirectIOEvent(getClass(), evt.nEvent, 0, null));
				}
			}
		});
		claimed.set(true);
		deviceStatus = Claimed;
	}

	@Override
	public void close() throws JposException {		
		log("close()");
		// Disabling and releasing first walks the state back to Opened, so the check after them
		// only fails when open never completed.
		if (getDeviceEnabled())
			this.setDeviceEnabled(false);
		if(getClaimed())
			this.release();
		if(deviceStatus != Opened)
			throw new JposException(JPOS_E_ILLEGAL);

		// shutdown lets running capture tasks finish but accepts no new ones.
		executor.shutdown();

		device = null;
		ecb = null;
	
		deviceStatus = Closed;		
	}

	@Override
	public void checkHealth(int level) throws JposException {		
		switch(level){
		case JposConst.JPOS_CH_INTERNAL:
			try {
				checkHealthText = "Internal health check: \nERROR.";
				// When claimed, the open capture's reader is asked for its status: READY,
				// NEED_CALIBRATION or BUSY count as healthy, any other status throws and lands in
				// the error branch.
				if(deviceStatus == Claimed){					
					Reader reader = acquisition.getReader();
					int retries = 0; 
					while(retries < 25) {
						Reader.Status status = reader.GetStatus();
						if (Reader.ReaderStatus.READY == status.status
								|| Reader.ReaderStatus.NEED_CALIBRATION == status.status
								|| Reader.ReaderStatus.BUSY == status.status) {
							checkHealthText = "Internal health check: \nOK.";
							break;
						} else {
							throw new Exception("");
						}
					}
					return;
				}else if(device == null)
					return;	

				// When not claimed, the reader list is refreshed (up to 25 tries, 100 ms apart)
				// and the check passes only if a reader with the saved serial number is present.
				int retries = 0;
				while(retries < 25) {
					readers.GetReaders();
					if (readers == null || readers.size() <= 0) {
						retries++;
						Thread.sleep(100);
					}
					else 
						break;
				}
				if (readers != null && readers.size() > 0) {
					for (int i = 0; i < readers.size(); i++) {
						Reader reader = readers.get(i);
						Reader.Description desc = reader.GetDescription();
						if (desc.serial_number.equals(device)) {
							checkHealthText = "Internal health check: \nOK.";
						}
					}				
				}

				// Finishing without an exception moves the service out of the error state back to
				// idle, even if the serial number was not found.
				if(state == JposConst.JPOS_S_ERROR)
					state = JposConst.JPOS_S_IDLE;
			} catch (Exception ue) {
				// Any failure, SDK or otherwise, marks the service as being in error until a later
				// check completes without an exception.
				state = JposConst.JPOS_S_ERROR;
				checkHealthText = "Internal health check: \nERROR.";
			}
			return;
		case JposConst.JPOS_CH_EXTERNAL:	
			checkHealthText = "External health check: not supported.";
			throw new JposException(JPOS_E_ILLEGAL);			
		case JposConst.JPOS_CH_INTERACTIVE:
			checkHealthText = "Interactive health check: not supported.";
			throw new JposException(JPOS_E_ILLEGAL);	
		default:
			checkHealthText = "Invalid health check level: \n".concat(String.valueOf(level)).concat(".");
			throw new JposException(JPOS_E_ILLEGAL);			
		}		
	}	
	
	@Override
	public void directIO(int command, int[] data, Object object) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	@Override
	public void release() throws JposException {
		log("release()");
		try	{
			if(getDeviceEnabled())
				setDeviceEnabled(false);
			if(deviceStatus != Claimed)
				throw new JposException(JPOS_E_ILLEGAL);
			// Events are stopped before unsubscribing, and the queue is cleared so images from
			// this claim cannot feed an operation after the next claim.
			stopAcquisition();
			acquisition.unsubscribe();
			claimed.set(false);
			deviceStatus = Opened;
			inputEventQueue.clear();
			System.gc();
		}catch (JposException jpe){
			throw jpe;
		}catch (Exception e){
			throw new JposException(JposConst.JPOS_E_FAILURE, e.toString(), e);
		}
	}


	@Override
	public void beginEnrollCapture(byte[] prompt, byte[] data) throws JposException {
		log("beginEnrollCapture()");
		// Enrollment may start from Enabled or, because only a lower value is rejected, while
		// another operation's state is set.
		if(deviceStatus < Enabled)
			throw new JposException(JPOS_E_ILLEGAL);
		Runnable r = new Runnable(){

			@Override
			public void run() {
				try	{
					// Shared with the other operations: events are started once and stay running
					// until stopAcquisition, so back-to-back captures reuse the same stream.
					if (!acquisitionIsRunning.get()) {
						acquisition.startEvents();
						acquisitionIsRunning.set(true);
					}
				}
				catch (Exception e) {
					fireEvent(new ErrorEvent(this, JposConst.JPOS_E_FAILURE, 0, 0, 0));
					return;
				}
				try {
					enrollment = new Enrollment();
					ArrayList<Fmd> fmds = new ArrayList<Fmd>();
					Fmd enrollmentFmd = null;
					int index = 0;
					// Each pass takes one image, waiting without limit, and turns it into a
					// pre-registration feature set. A poor image fires DirectIOEvent 1001 with its
					// quality and is not counted. From the fourth accepted sample on, every pass
					// offers all samples so far to CreateEnrollmentFmd; a null result means
					// another sample is taken.
					while(!endCaptureCalled.get()) {
						try {
							Engine engine = UareUGlobal.GetEngine();
							Fmd fmd = null;
							try	{
								fmd = engine.CreateFmd(acquireFid(0, JPOS_FOREVER), getFmdFormat(DPFPTemplateFormats.DP_PRE_REG));
							} catch (UareUException e) {
								throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), getDPJniException(e));
							}

							if (fmd != null) {
								fmds.add(fmd);
								index++;								
							}
						}
						catch (BadDataQualityException e) {
							fireEvent(new DirectIOEvent(getClass(), 1001, e.getQuality(), 0));
						}
						// Example: with samples 1 to 3 accepted nothing is tried; after sample 4
						// an array of 4 is offered, and if that yields null, sample 5 makes it an
						// array of 5.
						if ( index >= 4) {
							Fmd[] feats = fmds.toArray(new Fmd[index]);
							enrollmentFmd = enrollment.CreateEnrollmentFmd(feats, getFmdFormat(DPFPTemplateFormats.DP_REG));
							if (enrollmentFmd != null)
								break;
						}						
					}
					// endCapture arriving between passes ends the loop with no template; getAndSet
					// clears the flag so the next capture starts clean, and the path is treated
					// the same as an EndCaptureException from acquireFid.
					if (enrollmentFmd == null && endCaptureCalled.getAndSet(false))
						throw new EndCaptureException();

					if(deviceStatus > Enabled)
						deviceStatus = Enabled;

					if (enrollmentFmd != null) {					
						// addHeader is given 3 here, 1 for verification captures, and the best
						// view quality of the template.
						BIR = addHeader(enrollmentFmd.getData(), 3, UAREU4000BReader.getBestQuality(enrollmentFmd));
						fireEvent(new DataEvent(getClass(), BIO_DATA_ENROLL));
					}
					else
						fireEvent(new ErrorEvent(getClass(), 1002, 0, 0, 0));
				}
				catch (UareUException ue)
				{
					// SDK failures report ErrorEvent 1002 with the SDK code as extended result and
					// also stop the event stream, unlike the generic failure path below.
					fireEvent(new ErrorEvent(getClass(), 1002, ue.getCode(), 0, 0));
					stopAcquisition();
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
					return;
				}
				catch (EndCaptureException e)
				{
					// An ended capture stops events and returns quietly; no data or error event is
					// fired.
					stopAcquisition();
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
					return;
				}
				catch (Exception e)
				{
					fireEvent(new ErrorEvent(getClass(), 1002, 0, 0, 0));
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
				}
				finally {
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
				}
			}
			
		};
		// The state is set before the task is queued so endCapture is accepted as soon as this
		// method returns.
		deviceStatus = EnrollCapturing;
		executor.execute(r);	
	}

	/**
	 * Returns the highest quality over the feature set's views, or 0 when it has no views.
	 */
	private static int getBestQuality(Fmd fmd) {
		int bestQuality = 0;
		for (int i = 0; i < fmd.getViewCnt(); i++) {
			if (fmd.getViews()[i].getQuality() > bestQuality)
				bestQuality = fmd.getViews()[i].getQuality();
		}
		return bestQuality;
	}

	@Override
	public void beginVerifyCapture() throws JposException {
		log("beginVerifyCapture()");
		if(deviceStatus < Enabled)
			throw new JposException(JPOS_E_ILLEGAL);
		Runnable r = new Runnable(){
			
			@Override
			public void run() {
				try	{
					if (!acquisitionIsRunning.get()) {
						acquisition.startEvents();
						acquisitionIsRunning.set(true);
					}
				}
				catch (Exception e) {
					fireEvent(new ErrorEvent(this, 1003, 0, 0, 0));
					return;
				}
				try	{
					// One capture with no timeout; it ends only with a feature set, an endCapture
					// request, or a quality failure.
					Fmd fmd = acquireFeatureSet(2, JPOS_FOREVER);
					BIR = addHeader(fmd.getData(), 1, UAREU4000BReader.getBestQuality(fmd));
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
					fireEvent(new DataEvent(getClass(), BIO_DATA_VERIFY));
				} 
				catch (EndCaptureException ece) {
					stopAcquisition();
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
					return;
				}
				catch (BadDataQualityException e) {
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
					// A poor capture ends this verify capture with DirectIOEvent 1001 rather than
					// retrying, unlike enrollment which keeps going.
					fireEvent(new DirectIOEvent(this, 1001, e.getQuality(), 0));
				}
				catch (Exception e) {
					fireEvent(new ErrorEvent(this, 1003, 0, 0, 0));
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
				}
				finally {
					if(deviceStatus > Enabled)
						deviceStatus = Enabled;
				}
			}

		};
		deviceStatus = VerifyCapturing;
		executor.execute(r);
	}
	
	@Override
	public void clearInput() throws JposException {
		if (eventQueue != null)
			eventQueue.clear();
		if (inputEventQueue != null)
			inputEventQueue.clear();
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	@Override
	public void endCapture() throws JposException {
		log("endCapture()");
		// Only meaningful while a background capture is running; the flag is picked up by
		// acquireFid on its next pass, within about 200 ms when no images are queued.
		if(deviceStatus != VerifyCapturing && deviceStatus != EnrollCapturing)
			throw new JposException(JPOS_E_ILLEGAL);
		endCaptureCalled.set(true);
	}

	@Override
	public void identify(int securityLevel, int matchCriterion, boolean adaptation, byte[][] templates, int[][] matchedIndexes, int timeout) throws JposException {		
		// Blocks the caller: it captures one image with the given timeout, then ranks the
		// templates through identifyMatchInternal, filling matchedIndexes[0].
		if(deviceStatus != Enabled)
			throw new JposException(JPOS_E_ILLEGAL);
		try	{
			if (!acquisitionIsRunning.get()) {
				acquisition.startEvents();
				acquisitionIsRunning.set(true);
			}
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, 0, e.toString(), e);	
		}
		try	{
			deviceStatus = Identifying;
			Fmd fmd = acquireFeatureSet(2, timeout);
			byte[] verificationBIR = addHeader(fmd.getData(), 1, UAREU4000BReader.getBestQuality(fmd));
			identifyMatchInternal(securityLevel, matchCriterion, adaptation, verificationBIR, templates, matchedIndexes);
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		} 
		catch (EndCaptureException ece) {
			stopAcquisition();
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
			return;
		}
		catch (TimeoutException e) {
			// The timeout becomes JPOS_E_TIMEOUT; the state is still reset by the finally block
			// below.
			throw new JposException(JPOS_E_TIMEOUT);
		} 
		catch (BadDataQualityException e) {
			// A poor capture is reported as DirectIOEvent 1001 and identify returns normally with
			// matchedIndexes untouched.
			fireEvent(new DirectIOEvent(this, 1001, e.getQuality(), 0));
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		}
		finally {
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		}
	}

	/**
	 * getAndSet makes sure stopEvents runs once even if several paths call this after each other.
	 */
	private void stopAcquisition() {
		if (acquisitionIsRunning.getAndSet(false))
			acquisition.stopEvents();
	}

	// Orders candidates by score, then by template index
	private static class RankedCandidate implements Comparable<RankedCandidate> {
		public int score;
		public int templateIndex;

		public RankedCandidate(int templateIndex, int score) {
			this.templateIndex = templateIndex;
			this.score = score;
		}

		@Override
		public int compareTo(RankedCandidate candidate) {
			// A null candidate sorts below any real one.
			if (candidate == null)
				return 1;
			if (score > candidate.score)
				return 1;
			if (score == candidate.score) {
				if (templateIndex > candidate.templateIndex)
					return 1;
				if (templateIndex == candidate.templateIndex)
					return 0;
				return -1;
			}
			return -1;
		}
	}
	
	/**
	 * Imports the probe as verification features and each template as registration features (or
	 * ANSI/ISO if algorithm forces it), with headers removed, then asks the engine to identify
	 * using the security level as threshold and allowing up to one candidate per template.
	 */
	private void identifyMatchInternal(int securityLevel, int matchCriterion, boolean adaptation, byte [] verificationBIR, byte [][] templates, int[][] matchedIndexes ) throws JposException {
		Importer importer = UareUGlobal.GetImporter();
		Fmd fmd = null;
		Fmd[] fmds = new Fmd[templates.length];		
		try {
			fmd = importer.ImportFmd(removeHeader(verificationBIR), getFmdFormat(DPFPTemplateFormats.DP_VER), getFmdFormat(DPFPTemplateFormats.DP_VER));
			for (int i = 0; i < fmds.length; i++) {
				fmds[i] = importer.ImportFmd(removeHeader(templates[i]), getFmdFormat(DPFPTemplateFormats.DP_REG), getFmdFormat(DPFPTemplateFormats.DP_REG));				
			}
		} catch (UareUException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), getDPJniException(e));
		}

		Engine engine = UareUGlobal.GetEngine();
		Engine.Candidate [] candidate;
		try {
			// A negative security level falls back to the fixed threshold 21474.
			int filter = (securityLevel > -1) ? securityLevel : 21474;
			candidate = engine.Identify(fmd, 0, fmds, filter, fmds.length);
		} catch (UareUException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), getDPJniException(e));
		}

		TreeSet<RankedCandidate> candidates = new TreeSet<RankedCandidate>();
		// Each candidate gets a score from its place in the engine's result, first getting the
		// highest. Example: engine order with fmd indexes 5, 2, 7 gives scores 3, 2, 1, and the
		// descending walk returns 5, 2, 7, so the engine's order is kept. Scores are distinct, so
		// the TreeSet never merges two candidates.
		for (int i = 0; i < candidate.length; i++)
			candidates.add(new RankedCandidate(candidate[i].fmd_index, candidate.length - i));
		// matchedIndexes must have at least one slot; slot 0 is replaced with a new array sized to
		// the candidates found, empty when none matched.
		matchedIndexes[0] = new int[candidates.size()];
		Iterator<RankedCandidate> iterator = candidates.descendingIterator();
		for (int i = 0; i < matchedIndexes[0].length; i++)
			matchedIndexes[0][i] = iterator.next().templateIndex;
	}

	@Override
	public void identifyMatch(int securityLevel, int matchCriterion, boolean adaptation, byte[] targetTemplate, byte[][] templates, int[][] matchedIndexes) throws JposException {
		if(deviceStatus != Enabled)
			throw new JposException(JPOS_E_ILLEGAL);		
		
		try	{			
			// Matching runs on the caller thread with no capture, so identifyMatch needs no event
			// stream.
			deviceStatus = IdentifyMatching;			
			identifyMatchInternal(securityLevel, matchCriterion, adaptation, targetTemplate, templates, matchedIndexes);
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		} 
		finally {
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		}
	}
		
	@Override
	public void processPrematchData(byte[] prompt, byte[] data, byte[][] processedData) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}	
	
	@Override
	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	@Override
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	@Override
	public void updateFirmware(String firmwareFileName) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	@Override
	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	private void verifyMatchInternal(int securityLevel, int matchCriterion, boolean adaptation, byte[] verificationBIR, byte [] storedBIR, byte[][] outputBIRArchive, boolean[] result, int[] matchScore, int[] failureReason, byte[][] auxData) throws JposException {						
		try	{			
			byte[] vBirData = removeHeader(verificationBIR);	
			byte[] sBirData = removeHeader(storedBIR);
			Importer importer = UareUGlobal.GetImporter();
			// The live capture is read as verification features and the stored one as registration
			// features, and view 0 of each is compared.
			Fmd fmd1 = importer.ImportFmd(vBirData, getFmdFormat(DPFPTemplateFormats.DP_VER), getFmdFormat(DPFPTemplateFormats.DP_VER));
			Fmd fmd2 = importer.ImportFmd(sBirData, getFmdFormat(DPFPTemplateFormats.DP_REG), getFmdFormat(DPFPTemplateFormats.DP_REG));
			Engine engine = UareUGlobal.GetEngine();			
			int maxMatchScore = engine.Compare(fmd1, 0, fmd2, 0);

			int filter = (securityLevel > -1) ? securityLevel : 21474;
			// The engine score is taken as a match only below the threshold. Example with the
			// default 21474: score 100 sets result[0] to true and matchScore[0] to 100, while
			// score 30000 writes nothing, so the caller's array values stand. Null or empty output
			// arrays are skipped.
			if (maxMatchScore < filter) {
				if (result != null)
					if (result.length > 0)
						result[0] = true;
				if (matchScore != null)
					if (matchScore.length > 0)
						matchScore[0] = maxMatchScore;
			}
		} 
		catch (UareUException e)	{
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), getDPJniException(e));
		}
	}
	
	@Override
	public void verify(int securityLevel, int matchCriterion, boolean adaptation, byte[] storedBIR, byte[][] outputBIRArchive, boolean[] result, int[] matchScore, int[] failureReason, byte[][] auxData, int timeout) throws JposException {				
		if(deviceStatus != Enabled)
			throw new JposException(JPOS_E_ILLEGAL);
		// Set before the try so the finally below always returns the state to Enabled.
		deviceStatus = Verifying;		

		try {
			if (!acquisitionIsRunning.get()) {
				acquisition.startEvents();
				acquisitionIsRunning.set(true);
			}	
			
			Fmd fmd = acquireFeatureSet(2, timeout);
			byte [] verificationBIR = addHeader(fmd.getData(), 1, UAREU4000BReader.getBestQuality(fmd));
			verifyMatchInternal(securityLevel, matchCriterion, adaptation, verificationBIR, storedBIR, outputBIRArchive, result, matchScore, failureReason, auxData);
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		} 
		catch (EndCaptureException ece) {
			stopAcquisition();
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
			return;
		}
		catch (TimeoutException e) {
			throw new JposException(JPOS_E_TIMEOUT);
		}
		catch (Exception e) {
			// Any other failure, including SDK import or compare errors already wrapped as
			// JposException, is rewrapped here as JPOS_E_FAILURE.
			throw new JposException(JposConst.JPOS_E_FAILURE, e.toString(), e);
		}
		finally {
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		}
	}

	@Override
	public void verifyMatch(int securityLevel, int matchCriterion, boolean adaptation, byte[] targetBIR, byte[] storedBIR, byte[][] outputBIRArchive, boolean[] result, int[] matchScore, int[] failureReason, byte[][] auxData) throws JposException {
		if(deviceStatus != Enabled)
			throw new JposException(JPOS_E_ILLEGAL);
		
		try	{			
			deviceStatus = VerifyMatching;			
			verifyMatchInternal(securityLevel, matchCriterion, adaptation, targetBIR, storedBIR, outputBIRArchive, result, matchScore, failureReason, auxData);			
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		} 
		finally {
			if(deviceStatus > Enabled)
				deviceStatus = Enabled;
		}
	}

	private Capture createAcquisition(int timeout) throws JposException {
		// The capture opens the chosen reader by serial number with exclusive priority and ANSI
		// 381 images, and subscribes at once; events do not flow until startEvents is called
		// later.
		Capture acq = new Capture(device, Reader.Priority.EXCLUSIVE, Fid.Format.ANSI_381_2004);
		acq.subscribe();		
		return acq;
	}

	private Fmd acquireFeatureSet(int purpose, int timeout) throws EndCaptureException, TimeoutException, BadDataQualityException, JposException {
		Engine engine = UareUGlobal.GetEngine();
		Fmd fmd = null;
		try	{
			fmd = engine.CreateFmd(acquireFid(purpose, timeout), getFmdFormat(DPFPTemplateFormats.DP_VER));
		} catch (UareUException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), getDPJniException(e));
		}

		if (fmd != null)
			return fmd;
		// A null feature set is treated as a quality failure with quality 0, so callers report it
		// like any other poor capture.
		throw new BadDataQualityException(0);
	}

	private Fid acquireFid(int purpose, int timeout) throws EndCaptureException, TimeoutException, BadDataQualityException {
		DeviceEvent evt = null;
		long startTime = System.currentTimeMillis();
		// Polls the head of the queue, sleeping 200 ms when it is empty, and repeats until it has
		// an image event. The timeout and endCapture checks run after every poll, even one that
		// found an event, so a pending endCapture discards that event. Example: timeout 1000 with
		// an empty queue throws after about five sleeps.
		do {
			evt = null;			
			if (inputEventQueue.size() != 0)
			{
				evt = inputEventQueue.get(0);
				inputEventQueue.remove(0);
			}else{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// An interrupt while waiting leaves as an unchecked exception, which callers
					// catch as a generic failure.
					throw new RuntimeException(e);
				}
			}
			if(timeout != JPOS_FOREVER && ((startTime + timeout) - System.currentTimeMillis()) < 0)
				throw new TimeoutException();
			if(endCaptureCalled.get())
			{
				// The flag is cleared before throwing so the next capture does not end at once.
				endCaptureCalled.set(false);
				throw new EndCaptureException();
			}
		}
		while (evt == null || evt.nEvent != 0);
		return evt.data;
	}
	
	private class EndCaptureException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Carries the quality reported with a rejected capture so callers can put it into
	 * DirectIOEvent 1001.
	 */
	private class BadDataQualityException extends Exception {
		private static final long serialVersionUID = 1L;
		private final int quality;
		private BadDataQualityException(int quality) {
			this.quality = quality;
		}
		
		public int getQuality() {
			return quality;
		}
	}
	
	/**
	 * True while the capture stream is started; set by whichever operation starts it first and
	 * cleared only by stopAcquisition.
	 */
	private AtomicBoolean acquisitionIsRunning = new AtomicBoolean(false);
	/**
	 * Set by endCapture on the caller thread and consumed on the capture thread, either in
	 * acquireFid or by the enroll loop's getAndSet.
	 */
	private AtomicBoolean endCaptureCalled = new AtomicBoolean(false);
	private Capture acquisition;
	private Enrollment enrollment;
	private static final String MSG_UNABLE_TO_OPEN = "Unable to open device, No device found!";
}
