// Stand-in for the U.are.U SDK (see README.md): features, comparison,
// identification and enrollment, worked out from the image's pixels.
package com.digitalpersona.uareu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Engine {

	public static class Candidate {
		public int fmd_index;
	}

	private static final int ENROLLMENT_SAMPLES = 4;

	/** The features of the image, or null where it has no contrast (no finger). */
	public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
		int width = fid.getViews()[0].getWidth();
		int height = fid.getViews()[0].getHeight();
		byte[] pixels = fid.getData();
		double[] sum = new double[Fmd.GRID * Fmd.GRID];
		int[] count = new int[sum.length];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int cell = y * Fmd.GRID / height * Fmd.GRID + x * Fmd.GRID / width;
				sum[cell] += pixels[y * width + x] & 0xff;
				count[cell]++;
			}
		double min = 255, max = 0;
		for (int i = 0; i < sum.length; i++) {
			sum[i] /= Math.max(count[i], 1);
			min = Math.min(min, sum[i]);
			max = Math.max(max, sum[i]);
		}
		if (max <= min)
			return null;
		int[] features = new int[sum.length];
		for (int i = 0; i < sum.length; i++)
			features[i] = (int) Math.round((sum[i] - min) * 255 / (max - min));
		return new Fmd(format, (int) Math.round((max - min) * 100 / 255), features);
	}

	/**
	 * Dissimilarity: 0 for the same features, Integer.MAX_VALUE for the most
	 * different, growing with the fourth power of the mean difference of the grid cells.
	 */
	public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException {
		double difference = 0;
		for (int i = 0; i < fmd1.features.length; i++)
			difference += Math.abs(fmd1.features[i] - fmd2.features[i]);
		return (int) (Integer.MAX_VALUE * Math.pow(difference / fmd1.features.length / 255, 4));
	}

	/** The FMDs whose score is under the threshold, best first, count at most. */
	public Candidate[] Identify(Fmd fmd, int view, Fmd[] fmds, int threshold, int count) throws UareUException {
		final int[] scores = new int[fmds.length];
		List<Integer> matches = new ArrayList<Integer>();
		for (int i = 0; i < fmds.length; i++) {
			scores[i] = Compare(fmd, view, fmds[i], 0);
			if (scores[i] < threshold)
				matches.add(i);
		}
		Collections.sort(matches, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Integer.compare(scores[a], scores[b]);
			}
		});
		Candidate[] candidates = new Candidate[Math.min(count, matches.size())];
		for (int i = 0; i < candidates.length; i++) {
			candidates[i] = new Candidate();
			candidates[i].fmd_index = matches.get(i);
		}
		return candidates;
	}

	/** The registration FMD, the mean of the samples; null while fewer than four. */
	public Fmd CreateEnrollmentFmd(Fmd.Format format, Fmd[] samples) throws UareUException {
		if (samples.length < ENROLLMENT_SAMPLES)
			return null;
		int[] features = new int[samples[0].features.length];
		int quality = 0;
		for (Fmd sample : samples) {
			quality += sample.quality;
			for (int i = 0; i < features.length; i++)
				features[i] += sample.features[i];
		}
		for (int i = 0; i < features.length; i++)
			features[i] /= samples.length;
		return new Fmd(format, quality / samples.length, features);
	}
}
