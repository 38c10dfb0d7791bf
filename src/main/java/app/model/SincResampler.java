/*
 * Resamples buffered audio from a source rate to 44100 with a windowed-sinc filter. The filter
 * comes from a polyphase table and is interpolated between neighbouring phases. Callers grow the
 * input with ensureCapacity, fill bufferLeft and bufferRight and advance bufferLength. render then
 * sends interleaved stereo frames to the sink in batches and drops the input it no longer needs.
 * When the rates differ by less than 0.5, passThrough is set and kernel is null.
 */
package app.model;

import app.util.MathUtils;

public final class SincResampler
{
	private static final int TAPS       = 32;
	private static final int HALF       = TAPS / 2;
	private static final int PHASES     = 256;
	private static final int MARGIN     = 16;
	private static final int BATCH      = 4096;
	private static final double ALPHA   = 8.0;
	private static final double ROLLOFF = 0.97;

	public final float[] kernel;
	public final PeakFileWriter sink;
	public final int channels;
	public final double ratio;
	public final boolean passThrough;

	public float[] bufferLeft  = new float[8192];
	public float[] bufferRight = new float[8192];
	public long bufferStart;
	public int bufferLength;

	public long position;
	public float[] outputBuffer = new float[8192];


	public SincResampler(double sourceRate, int channels, PeakFileWriter sink)
	{
		this.channels = Math.max(1, channels);
		this.sink = sink;
		this.ratio = sourceRate / 44100.0;
		this.passThrough = Math.abs(sourceRate - 44100.0) < 0.5;
		this.kernel = passThrough ? null : computeKernel();
		// The buffer starts 16 zero frames before source frame 0. For the first output, start is 0
		// - 16 + 1 + 16 = 1, so it needs 33 buffered frames: 17 real ones.
		this.bufferStart = -MARGIN;
		this.bufferLength = MARGIN;
	}


	public void render(long produceUpTo)
	{
		if (outputBuffer.length < BATCH * 2)
		{
			outputBuffer = new float[BATCH * 2];
		}

		int count = 0;
		while (position < produceUpTo)
		{
			double sourcePos = position * ratio;
			long sourceIdx = (long)Math.floor(sourcePos);
			// The fraction of a source frame becomes a phase from 0 to 255. The remainder, interp,
			// blends that row with the next one.
			double phaseExact = (sourcePos - sourceIdx) * PHASES;
			int phase = (int)phaseExact;
			float interp = (float)(phaseExact - phase);
			int start = (int)(sourceIdx - HALF + 1 - bufferStart);

			// Output stops once the window runs past the buffered input. position keeps its value,
			// so the next call resumes at that frame.
			if (start < 0 || start + TAPS > bufferLength) break;

			int row0 = phase * TAPS;
			// Phase 255 reads row 256, which is why the table holds PHASES + 1 rows.
			int row1 = row0 + TAPS;
			float sumL = 0f, sumR = 0f;
			for (int t = 0; t < TAPS; t++)
			{
				float k0 = kernel[row0 + t];
				float k1 = kernel[row1 + t];
				float weight = MathUtils.interpolate(k1, k0, interp, k0);
				sumL += weight * bufferLeft[start + t];
				sumR += weight * bufferRight[start + t];
			}

			// Both channels are always written interleaved, so count * 2 indexes the frame.
			outputBuffer[count * 2]     = sumL;
			outputBuffer[count * 2 + 1] = sumR;
			count++;
			position++;

			if (count == BATCH)
			{
				sink.writeSamples(outputBuffer, count);
				count = 0;
			}
		}
		if (count > 0) sink.writeSamples(outputBuffer, count);

		// Drop input frames that the filter window no longer reaches
		long neededStart = (long)Math.floor(position * ratio) - HALF + 1;
		// neededStart is the first input frame the next output's window reads. It is clamped to
		// the buffered range before shifting both channels left.
		int  discard     = (int)Math.max(0, Math.min(bufferLength, neededStart - bufferStart));

		if (discard > 0)
		{
			System.arraycopy(bufferLeft,  discard, bufferLeft,  0, bufferLength - discard);
			System.arraycopy(bufferRight, discard, bufferRight, 0, bufferLength - discard);
			bufferLength -= discard;
			bufferStart += discard;
		}
	}


	public void ensureCapacity(int needed)
	{
		if (bufferLeft.length >= needed) return;

		int capacity = Math.max(needed, bufferLeft.length * 2);
		float[] l = new float[capacity];
		float[] r = new float[capacity];

		// Only the bufferLength valid frames are copied into the new arrays.
		System.arraycopy(bufferLeft,  0, l, 0, bufferLength);
		System.arraycopy(bufferRight, 0, r, 0, bufferLength);

		bufferLeft  = l;
		bufferRight = r;
	}


	// Kaiser-windowed sinc table, one row of taps per fractional phase
	private float[] computeKernel()
	{
		float[] kernel = new float[(PHASES + 1) * TAPS];

		// When downsampling, the cutoff drops with the ratio; a ratio of 2 gives 0.485. The 0.97
		// factor keeps it a little below that limit.
		double cutoff = Math.min(1.0, 1.0 / ratio) * ROLLOFF;

		double zeroth = besseli0(ALPHA);

		for (int p = 0; p <= PHASES; p++)
		{
			double frac = (double)p / PHASES;

			for (int t = 0; t < TAPS; t++)
			{
				// The tap offsets match render's window start of sourceIdx - HALF + 1, shifted by
				// the phase fraction.
				double x = (t - HALF + 1) - frac;

				double sinc;
				if (x == 0.0)
				{
					// At x = 0 the sinc's limit of 1 is used, because sin(x)/x would be 0/0.
					sinc = 1.0;
				}
				else
				{
					sinc = Math.sin(Math.PI * cutoff * x) / (Math.PI * cutoff * x);
				}

				double u = x / HALF;
				// Kaiser window over u = x / HALF, zero for |u| >= 1 and normalized by I0(ALPHA).
				double window = Math.abs(u) >= 1.0 ? 0.0 :
				                besseli0(ALPHA * Math.sqrt(1.0 - u * u)) / zeroth;

				kernel[p * TAPS + t] = (float)(cutoff * sinc * window);
			}
		}

		return kernel;
	}


	private static double besseli0(double x)
	{
		double sum = 1.0;
		double term = 1.0;

		for (int k = 1; k < 30; k++)
		{
			// Power series for I0: each term is the previous one times (x / 2k)², summed over 29
			// terms after the leading 1.
			term *= (x / (2 * k)) * (x / (2 * k));
			sum += term;
		}

		return sum;
	}
}
