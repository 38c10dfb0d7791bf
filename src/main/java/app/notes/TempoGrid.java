package app.notes;

import app.model.ModelComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** Maps times in seconds to ticks of a tempo grid. */
public final class TempoGrid {
	/** Beats per minute. */
	public double beatPeriod;
	/** Grid step in ticks. */
	public int subdivision;
	/** Seconds at the downbeat (tick 0). */
	public double offset;

	/** Sum of the circular phase distances of the peaks from a grid, each 0 aligned to 1 far off. */
	public static double phaseError(final ArrayList kept, final double period, final double origin) {
		// Period 0.5, origin 0 and start 0.3 give a distance of 0.2, scored 0.8.
		double total = 0;
		for (final Iterator it = kept.iterator(); it.hasNext();) {
			double phase = (((PeakNote) it.next()).startSeconds - origin) % period;
			// Java % keeps the sign of the dividend, so peaks before origin are wrapped here.
			if (phase < 0)
				phase += period;
			total += Math.min(phase, period - phase) / (period / 2);
		}
		return total;
	}

	/** The first 60% of the candidates in the comparator's order, at least two. */
	public static ArrayList topBeats(final ArrayList candidates) {
		final ArrayList sorted = new ArrayList(candidates);
		Collections.sort(sorted, new ModelComparator(16));
		// 4 candidates keep ceil(2.4) = 3; fewer than two candidates keep all of them.
		final int top = Math.max(2, (int) Math.ceil(sorted.size() * 0.6));
		return new ArrayList(sorted.subList(0, Math.min(top, sorted.size())));
	}

	/** Nearest grid tick at 480 ticks per beat, rounded to the subdivision and not below zero. */
	public int snapToGrid(final double seconds) {
		// At 120 BPM a beat is 0.5 s; 1 s after offset is tick 960, which stays 960 with
		// subdivision 240.
		final double pulse = 60.0 / beatPeriod / 480.0;
		final double tick = (seconds - offset) / pulse;
		return Math.max(0, (int) Math.round(tick / subdivision) * subdivision);
	}
}
