/*
 * Runs one Biometrics command from the command line. main registers listeners, then opens, claims
 * and enables the device, and finally hands off to run, with close in a finally block. Capture
 * commands are asynchronous: they wait on a one-count latch that a data event, an error event or
 * the bad-quality DirectIOEvent releases. The verify and identify commands block inside the
 * service until it returns or the timeout passes. BIRs move as raw files, each read whole.
 */
package com.digitalpersona.javapos.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jpos.Biometrics;
import jpos.JposConst;
import jpos.JposException;

/**
 * Example POS application: opens the Biometrics device DPFingerprintReader
 * through JavaPOS, runs the one command its arguments give and closes it.
 */
public class BiometricsExample {

	private static final String USAGE = "Commands: health | enroll FILE | capture FILE | verify FILE | identify FILE... | verifymatch SAMPLE FILE | identifymatch SAMPLE FILE...";
	/**
	 * Seconds; the capture wait uses it as is, and verify and identify multiply it by 1000 for
	 * milliseconds, so 30 gives 30000.
	 */
	private static final int DATA_TIMEOUT = 30;
	/** The DirectIOEvent of an image of bad quality, which ends a verify capture */
	private static final int BAD_QUALITY = 1001;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(USAGE);
			return;
		}
		Biometrics biometrics = new Biometrics();
		// Shared by the listeners and run; with a count of one, the first ending event releases
		// await and later countDown calls do nothing.
		CountDownLatch captureEnded = new CountDownLatch(1);
		biometrics.addDataListener(e -> {
			System.out.println("DataEvent: status " + e.getStatus());
			captureEnded.countDown();
		});
		biometrics.addErrorListener(e -> {
			System.out.println("ErrorEvent: code " + e.getErrorCode() + ", extended " + e.getErrorCodeExtended());
			captureEnded.countDown();
		});
		biometrics.addDirectIOListener(e -> {
			System.out.println("DirectIOEvent: " + e.getEventNumber() + ", data " + e.getData());
			if (e.getEventNumber() == BAD_QUALITY)
				captureEnded.countDown();
		});
		biometrics.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent: " + e.getStatus()));
		// If open throws, close is skipped; any failure after open still reaches close through
		// finally before the JposException is printed.
		try {
			biometrics.open("DPFingerprintReader");
			try {
				biometrics.claim(1000);
				biometrics.setDeviceEnabled(true);
				biometrics.setDataEventEnabled(true);
				run(biometrics, captureEnded, args);
			} finally {
				biometrics.close();
			}
		} catch (JposException e) {
			System.out.println("JposException " + e.getErrorCode() + ": " + e.getMessage());
		}
	}

	private static void run(Biometrics biometrics, CountDownLatch captureEnded, String[] args) throws Exception {
		String command = args[0];
		// One-element arrays act as out parameters that the service fills in.
		boolean[] result = new boolean[1];
		int[] score = new int[1];
		int[][] matchedIndexes = new int[1][];
		if (command.equals("health")) {
			biometrics.checkHealth(JposConst.JPOS_CH_INTERNAL);
			System.out.println(biometrics.getCheckHealthText());
		} else if (command.equals("enroll") || command.equals("capture")) {
			if (command.equals("enroll"))
				biometrics.beginEnrollCapture(null, null);
			else
				biometrics.beginVerifyCapture();
			System.out.println("Place a finger on the reader");
			// await returns false on timeout, and endCapture then asks the service to stop the
			// pending capture.
			if (!captureEnded.await(DATA_TIMEOUT, TimeUnit.SECONDS)) {
				biometrics.endCapture();
				Thread.sleep(1000); // the capture ends when the service next looks for an image
				System.out.println("No data within " + DATA_TIMEOUT + " s: capture ended");
			} else if (biometrics.getBIR() == null)
				System.out.println("The capture ended without data");
			else {
				// A missing FILE argument throws ArrayIndexOutOfBoundsException, which is not
				// caught as a JposException and leaves main after close.
				Files.write(Paths.get(args[1]), biometrics.getBIR());
				System.out.println("BIR written to " + args[1]);
			}
		} else if (command.equals("verify")) {
			System.out.println("Place a finger on the reader");
			biometrics.verify(-1, 0, false, read(args[1]), null, result, score, null, null, DATA_TIMEOUT * 1000);
			System.out.println("Match: " + result[0] + ", score " + score[0]);
		} else if (command.equals("verifymatch")) {
			biometrics.verifyMatch(-1, 0, false, read(args[1]), read(args[2]), null, result, score, null, null);
			System.out.println("Match: " + result[0] + ", score " + score[0]);
		} else if (command.equals("identify")) {
			System.out.println("Place a finger on the reader");
			biometrics.identify(-1, 0, false, readAll(args, 1), matchedIndexes, DATA_TIMEOUT * 1000);
			System.out.println("Matched indexes: " + Arrays.toString(matchedIndexes[0]));
		} else if (command.equals("identifymatch")) {
			biometrics.identifyMatch(-1, 0, false, read(args[1]), readAll(args, 2), matchedIndexes);
			System.out.println("Matched indexes: " + Arrays.toString(matchedIndexes[0]));
		} else
			System.out.println(USAGE);
	}

	private static byte[] read(String file) throws IOException {
		return Files.readAllBytes(Paths.get(file));
	}

	private static byte[][] readAll(String[] files, int from) throws IOException {
		// For identify A B C with from 1, the array holds two BIRs, and matched index 0 means file
		// A.
		byte[][] birs = new byte[files.length - from][];
		for (int i = from; i < files.length; i++)
			birs[i - from] = read(files[i]);
		return birs;
	}
}
