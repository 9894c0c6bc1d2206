/*
 * Tests the service end to end through jpos.Biometrics, each test with a fresh temporary folder as
 * the reader, where an image file put in acts as a placed finger. Before each test the device is
 * opened under the logical name DPFingerprintReader, claimed and enabled, with DataEventEnabled
 * true. Events of all four kinds go into one blocking queue, which next reads. Helpers build
 * images, enroll a finger from four of them or capture one for verification, and return the BIR.
 * The tests cover open and close, health checks, enrollment, verify and identify, ending a
 * capture, status updates and the delivery rule of DataEvents.
 */
package com.digitalpersona.javapos.services.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.digitalpersona.javapos.utils.Registration;

import jpos.Biometrics;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

/**
 * The service's jobs, through jpos.Biometrics opened by its logical name from
 * the registry that Registration writes, with images in the stand-in reader.
 */
public class UAREU4000BReaderTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File reader;
	/**
	 * Numbers the images 000.png, 001.png and so on, so the reader, which takes files in name
	 * order, takes them in the order placed.
	 */
	private int placed = 0;
	private final Biometrics biometrics = new Biometrics();
	/**
	 * Filled by the listeners added in openClaimEnable, from whichever thread fires them.
	 */
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

	@BeforeClass
	public static void register() throws Exception {
		// Runs once for the class and writes the registry entries that open looks up.
		new Registration().register();
	}

	@Before
	public void openClaimEnable() throws Exception {
		reader = temporaryFolder.newFolder("reader");
		// The reader collection looks up this property for its folder, so it must be set before
		// open.
		System.setProperty("uareu.reader", reader.getPath());
		biometrics.addDataListener(e -> events.add(e));
		biometrics.addDirectIOListener(e -> events.add(e));
		biometrics.addErrorListener(e -> events.add(e));
		biometrics.addStatusUpdateListener(e -> events.add(e));
		biometrics.open("DPFingerprintReader");
		biometrics.claim(1000);
		biometrics.setDeviceEnabled(true);
		biometrics.setDataEventEnabled(true);
	}

	@After
	public void close() throws Exception {
		// Some tests close the device themselves, so close is called only while it is still open.
		if (biometrics.getState() != JposConst.JPOS_S_CLOSED)
			biometrics.close();
	}

	/** Puts an image of the finger (a pattern of blocks; -1 none) with pixel noise into the reader. */
	private void place(int finger, int noise) throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		// Seeded by the finger number, so the same finger always gives the same blocks; the
		// unseeded random adds different noise to each image.
		Random pattern = new Random(finger);
		Random random = new Random();
		int[] blocks = new int[256];
		for (int i = 0; i < blocks.length; i++)
			blocks[i] = finger < 0 ? 128 : 30 + pattern.nextInt(196);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				// The 64 by 64 image holds 16 by 16 blocks of 4 by 4 pixels. Example: pixel (10,
				// 5) falls in block 5/4*16 + 10/4 = 18.
				int grey = blocks[y / 4 * 16 + x / 4] + (noise > 0 ? random.nextInt(2 * noise) - noise : 0);
				image.getRaster().setSample(x, y, 0, grey);
			}
		ImageIO.write(image, "png", new File(temporaryFolder.getRoot(), "image.png"));
		// Written outside the folder and then renamed in, so the reader never reads a file half
		// written.
		new File(temporaryFolder.getRoot(), "image.png").renameTo(new File(reader, String.format("%03d.png", placed++)));
	}

	@SuppressWarnings("unchecked")
	private <T extends JposEvent> T next(Class<T> type) throws InterruptedException {
		// Each poll waits up to 10 seconds and drops events of other types on the way; returns
		// null if nothing arrives in time.
		for (JposEvent event; (event = events.poll(10, TimeUnit.SECONDS)) != null;)
			if (type.isInstance(event))
				return (T) event;
		return null;
	}

	private byte[] enroll(int finger) throws Exception {
		for (int i = 0; i < 4; i++)
			place(finger, 20);
		// DataEventEnabled turns false with each DataEvent delivered, so it is set again before
		// every capture.
		biometrics.setDataEventEnabled(true);
		biometrics.beginEnrollCapture(null, null);
		assertEquals(1, next(DataEvent.class).getStatus());
		return biometrics.getBIR();
	}

	private byte[] capture(int finger) throws Exception {
		place(finger, 20);
		biometrics.setDataEventEnabled(true);
		biometrics.beginVerifyCapture();
		assertEquals(2, next(DataEvent.class).getStatus());
		return biometrics.getBIR();
	}

	@Test
	public void opensFromTheReaderAndCloses() throws Exception {
		assertEquals("U.are.U 4000B stand-in (image folder)", biometrics.getPhysicalDeviceName());
		// The description carries the serial number, which is the name of the reader folder.
		assertTrue(biometrics.getPhysicalDeviceDescription().contains("Serial Number:reader"));
		biometrics.setDeviceEnabled(false);
		biometrics.release();
		assertFalse(biometrics.getClaimed());
		biometrics.close();
		assertEquals(JposConst.JPOS_S_CLOSED, biometrics.getState());
	}

	@Test
	public void openWithoutAReaderFails() throws Exception {
		biometrics.close();
		// With no folder named, no reader is found, so open must fail with JPOS_E_NOHARDWARE.
		System.clearProperty("uareu.reader");
		try {
			biometrics.open("DPFingerprintReader");
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOHARDWARE, e.getErrorCode());
		}
	}

	@Test
	public void checksHealth() throws Exception {
		biometrics.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal health check: \nOK.", biometrics.getCheckHealthText());
		try {
			biometrics.checkHealth(JposConst.JPOS_CH_EXTERNAL);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
			assertEquals("External health check: not supported.", biometrics.getCheckHealthText());
		}
		biometrics.setDeviceEnabled(false);
		// Deleting the empty reader folder makes the internal check report ERROR and puts the
		// device in JPOS_S_ERROR.
		reader.delete();
		biometrics.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal health check: \nERROR.", biometrics.getCheckHealthText());
		assertEquals(JposConst.JPOS_S_ERROR, biometrics.getState());
	}

	@Test
	public void enrollsFourCapturesPassingOverABlankOne() throws Exception {
		place(1, 20);
		// A blank image has no contrast and yields no features, so it should not count as one of
		// the samples.
		place(-1, 0);
		byte[] bir = enroll(1);
		// Byte 11 of the BIR is the purpose: 3 is expected for an enrollment template and 1 for a
		// verification sample.
		assertEquals(3, bir[11]);
		// Every image placed, the blank one included, is expected to be taken from the folder.
		assertEquals(0, reader.list().length);
	}

	@Test
	public void capturesAndVerifiesAgainstAnEnrolledFinger() throws Exception {
		byte[] enrolled = enroll(1);
		byte[] sample = capture(1);
		assertEquals(1, sample[11]);
		boolean[] result = new boolean[1];
		int[] score = new int[1];
		biometrics.verifyMatch(-1, 0, false, sample, enrolled, null, result, score, null, null);
		assertTrue(result[0]);
		assertTrue(score[0] < 21474);

		result[0] = false;
		biometrics.setDataEventEnabled(false);
		place(1, 20);
		// verify captures from the reader itself and waits up to 10000 ms for the placed image.
		biometrics.verify(-1, 0, false, enrolled, null, result, score, null, null, 10000);
		assertTrue(result[0]);

		result[0] = false;
		// A sample of a different finger must not match.
		biometrics.verifyMatch(-1, 0, false, capture(2), enrolled, null, result, score, null, null);
		assertFalse(result[0]);
	}

	@Test
	public void identifiesAmongTemplates() throws Exception {
		byte[][] templates = { enroll(1), enroll(2), enroll(3) };
		int[][] matched = new int[1][];
		// matched[0] receives the indexes of the matching templates; only finger 2, at index 1,
		// should match.
		biometrics.identifyMatch(-1, 0, false, capture(2), templates, matched);
		assertArrayEquals(new int[] { 1 }, matched[0]);
		place(3, 20);
		biometrics.identify(-1, 0, false, templates, matched, 10000);
		assertArrayEquals(new int[] { 2 }, matched[0]);

		byte[] worse = templates[0].clone();
		// The features start at byte 21: 16 header bytes, then 3 magic bytes, the format byte and
		// the quality byte. Scaling each feature by 15/16 moves the template away from finger 1,
		// so the exact copy at index 1 is expected first.
		for (int i = 21; i < worse.length; i++)
			worse[i] = (byte) ((worse[i] & 0xff) * 15 / 16);
		biometrics.identifyMatch(-1, 0, false, capture(1), new byte[][] { worse, templates[0] }, matched);
		assertArrayEquals(new int[] { 1, 0 }, matched[0]);
	}

	@Test
	public void endCaptureEndsWithoutDataAndTheNextCaptureWorks() throws Exception {
		// With no image placed, the capture waits until endCapture ends it; no event must follow,
		// and the next capture must still work.
		biometrics.beginVerifyCapture();
		Thread.sleep(500);
		biometrics.endCapture();
		Thread.sleep(500);
		assertNull(events.poll());
		capture(1);
	}

	@Test
	public void firesStatusUpdatesAndClearInputDropsQueuedImages() throws Exception {
		capture(1);
		place(2, 20);
		// An image placed with no capture begun is expected to raise a status update. The sensor
		// size and raw data then come from that image: 64 by 64 pixels, 4096 bytes.
		assertNotNull(next(StatusUpdateEvent.class));
		assertEquals(64, biometrics.getSensorWidth());
		assertEquals(64 * 64, biometrics.getRawSensorData().length);
		biometrics.clearInput();
		place(-1, 0);
		biometrics.beginVerifyCapture();
		// With the image of finger 2 cleared, the first event after beginVerifyCapture is expected
		// to be a DirectIOEvent numbered 1001, for the blank image.
		assertEquals(1001, ((DirectIOEvent) next(JposEvent.class)).getEventNumber());
	}

	@Test(timeout = 30000)
	public void deliversOneDataEventForEachEnableAlsoFromTheHandler() throws Exception {
		// Three captures are queued while DataEvents are held back, each waiting until DataCount
		// has risen.
		biometrics.setDataEventEnabled(false);
		for (int i = 1; i <= 3; i++) {
			place(i, 20);
			biometrics.beginVerifyCapture();
			while (biometrics.getDataCount() < i)
				Thread.sleep(100);
		}
		AtomicInteger delivered = new AtomicInteger();
		biometrics.addDataListener(e -> {
			try {
				if (delivered.incrementAndGet() == 1)
					biometrics.setDataEventEnabled(true);
			} catch (JposException x) {
				throw new RuntimeException(x);
			}
		});
		// Enabling delivers the first DataEvent. Its handler enables again, re-entering delivery
		// on the same thread for the second, which clears the flag and leaves the third queued.
		biometrics.setDataEventEnabled(true);
		assertEquals(2, delivered.get());
		assertEquals(1, biometrics.getDataCount());
		assertFalse(biometrics.getDataEventEnabled());
	}

	@Test
	public void verifyTimesOutAndRefusesWhatIsNoBir() throws Exception {
		boolean[] result = new boolean[1];
		try {
			// No image is placed, so verify gives up after 500 ms with JPOS_E_TIMEOUT.
			biometrics.verify(-1, 0, false, enroll(1), null, result, new int[1], null, null, 500);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		}
		try {
			// 40 zero bytes pass the 16-byte header check, but the 24 left are no template data,
			// so matching fails with JPOS_E_FAILURE.
			biometrics.verifyMatch(-1, 0, false, new byte[40], new byte[40], null, result, new int[1], null, null);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
	}

	@Test
	public void algorithmSetsTheTemplateFormat() throws Exception {
		biometrics.setAlgorithm(2);
		byte[] ansi = enroll(1);
		byte[] sample = capture(1);
		boolean[] result = new boolean[1];
		biometrics.verifyMatch(-1, 0, false, sample, ansi, null, result, new int[1], null, null);
		assertTrue(result[0]);
		// Templates are read in the format of the algorithm set at matching time, so after this
		// change the same BIRs are expected to be refused.
		biometrics.setAlgorithm(3);
		try {
			biometrics.verifyMatch(-1, 0, false, sample, ansi, null, result, new int[1], null, null);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
	}
}
