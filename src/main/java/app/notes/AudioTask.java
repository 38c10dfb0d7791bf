/*
 * The capture loop reads blocks, converts 16-bit input to floats, measures the level, filters and
 * resamples to 22050 Hz when filterCoeffs is set, and appends to the shared buffer. On a read
 * error or a full buffer it posts a type-1 task, so stopRecording and the dialog's stop run on the
 * main thread.
 */
package app.notes;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.util.Log;

import app.score.AudioRecordingDialog;

/** Type 0 runs the capture loop; any other type stops the recorder on the main thread. */
public final class AudioTask implements Runnable {
	public AudioTask(final AudioRecorder rec, final int method) {
		type = method;
		this.rec = rec;
	}

	public void run() {
		final AudioRecorder rec = this.rec;

		switch (type) {
		case 0: {
			// About 0.1 s per read but at least 1024 samples: 4410 at 44100 Hz, 1024 at 8000 Hz.
			final int blockSize = Math.max(1024, rec.sampleRate / 10);
			final float[] fragment = rec.useFloat? new float[blockSize] : null;
			final short[] fragment16 = rec.useFloat? null : new short[blockSize];
			final float[] floated = new float[blockSize];
			float[] resampled = new float[blockSize + 16];
			float[] samples;
			int read;
			boolean full;
			final AudioTimestamp timestamp = new AudioTimestamp();
			long now;

			while (rec.running) {
				read = rec.useFloat?
					rec.record.read(fragment, 0, blockSize, AudioRecord.READ_BLOCKING) :
					rec.record.read(fragment16, 0, blockSize, AudioRecord.READ_BLOCKING);
				// A negative read is an error code: the loop ends and the stop is posted to the
				// main thread.
				if (read < 0) {
					Log.w("AudioRecorder", "read error " + read);
					rec.handler.post(new AudioTask(rec, 1));
					break;
				}
				if (read == 0)
					continue;

				now = System.nanoTime();
				if (!rec.started) { // Once
					rec.startSamples = read;
					rec.startTime = now;
					rec.started = true;
				}
				// framePos and frameTime pair a frame count with its monotonic time; ready is set
				// once a call succeeds.
				if (rec.record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
					rec.framePos = timestamp.framePosition;
					rec.frameTime = timestamp.nanoTime;
					rec.ready = true;
				}

				if (rec.useFloat) {
					samples = fragment;
				} else {
					// 16-bit samples to [-1, 1]
					for (int i = 0; i < read; i++) floated[i] = fragment16[i] / 32768.0f;
					samples = floated;
				}

				// RMS level in dB, floored at -100
				double sum = 0;
				for (int i = 0; i < read; i++) sum += (double) (samples[i] * samples[i]);
				// Silence floors the RMS at 1e-6, which is -120 dB, and that is then clamped to
				// -100.
				float dB = Math.max(-100, (float) (Math.log10(Math.max((float) Math.sqrt(sum / read), 1e-6f)) * 20));
				// Maps -50 dB to 0 and 0 dB to 1; -25 dB gives 0.5.
				float pinned = Math.min(1, Math.max(0, (dB + 50) / 50)); // 0..1

				// Hold the peak level for up to 1.5 s
				if (dB >= rec.peakLevel || (now - rec.lastPeakTime) / 1.0e9 > 1.5) {
					rec.peakLevel = dB;
					rec.lastPeakTime = now;
				}

				// Filter and resample to 22050 Hz if needed
				if (rec.filterCoeffs != null) {
					if (resampled.length < read + 16)
						resampled = new float[read + 16];

					// Input samples per output: 2.0 at 44100 Hz.
					final double ratio = rec.sampleRate / 22050.0;
					final int n = rec.filterCoeffs.length;
					int count = 0;
					for (int i = 0; i < read; i++) {
						System.arraycopy(rec.windowBuffer, 1, rec.windowBuffer, 0, n - 1);
						rec.windowBuffer[n - 1] = samples[i];
						float filtered = 0;
						for (int j = 0; j < n; j++)
							filtered += rec.filterCoeffs[j] * rec.windowBuffer[j];

						// With ratio 2 and frac starting at 0, inputs 0, 1, 3, 5 and so on each
						// emit one interpolated output, halving the rate.
						while (rec.resampleFrac <= 1.0) {
							resampled[count++] = (float) (rec.lastSample + rec.resampleFrac * (filtered - rec.lastSample));
							rec.resampleFrac += ratio;
						}
						rec.resampleFrac -= 1.0;
						rec.lastSample = filtered;
					}
					read = count;
					samples = resampled;
				} // Resample

				// Append to the growing buffer; stop once it is full
				synchronized (rec.bufferLock) {
					final int end = rec.bufferFill + read;

					// Grows to twice the size or to the needed end, whichever is larger, e.g.
					// 661500 becomes 1323000.
					if (end > rec.buffer.length) {
						final float[] bigger = new float[Math.max(rec.buffer.length * 2, end)];
						System.arraycopy(rec.buffer, 0, bigger, 0, rec.bufferFill);
						rec.buffer = bigger;
					}
					System.arraycopy(samples, 0, rec.buffer, rec.bufferFill, read);
					rec.bufferFill += read;
					// 6,615,000 samples is 300 s at 22050 Hz.
					full = rec.bufferFill >= 6.615E06;
				}

				// Post the level to the main thread at most every 80 ms
				now /= 1000000L;
				if (now - rec.lastUpdateMs >= 80) {
					rec.lastUpdateMs = now;
					rec.handler.post(new ProgressUpdate(rec, pinned));
				}
				if (full) {
					rec.handler.post(new AudioTask(rec, 1));
					break;
				}
			} // Loop
			break;
		} // 0

		default: {
			// Only a running recorder is stopped, so repeated stop tasks from focus loss or errors
			// do nothing.
			if (rec.running) {
				rec.stopRecording();
				if (rec.owner != null) {
					final AudioRecordingDialog dialog = (AudioRecordingDialog) rec.owner.target;
					if (dialog.state == 2)
						dialog.stopRecording();
				}
			}
		} // stop
		} // switch
	} // run

	public final int type;
	public final AudioRecorder rec;
}
