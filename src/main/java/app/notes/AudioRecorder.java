/*
 * Holds the capture state shared by the capture task and main-thread tasks, and owns the audio
 * resources. The worker appends samples under bufferLock; stopRecording clears running, waits for
 * the worker, then releases the record, both click tracks and the focus request.
 */
package app.notes;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.notes.RecorderOwner;

/**
 * Microphone capture state, shared between the worker thread and the main thread.
 */
public final class AudioRecorder {
	public AudioRecorder(final Context context) {
		// Stores the application context, never the one passed in.
		this.context = context.getApplicationContext();
	}

	/**
	 * A 30 ms decaying sine burst at 44.1 kHz in a static AudioTrack. Null on RuntimeException.
	 */
	public static AudioTrack makeClick(final double hz, final float peak) {
		// n is 1323 samples (0.03 × 44100); the envelope (1 - i/n)² decays from 1 towards 0.
		final int rate = 44100, n = (int) (rate * 0.03);
		try {
			final short[] wave = new short[n];
			for (int i = 0; i < n; i++) {
				double env = 1.0 - (double) i / n;
				wave[i] = (short) (peak * env * env * Math.sin(2 * Math.PI * hz * ((double) i / rate)) * 32767);
			}
			// The buffer holds exactly n 16-bit samples, n*2 bytes.
			final AudioTrack track = new AudioTrack.Builder()
				.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
				.setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
				.setTransferMode(AudioTrack.MODE_STATIC)
				.setBufferSizeInBytes(n * 2).build();
			track.write(wave, 0, n);
			return track; // static: ready for MODE_STATIC play()
		} catch (RuntimeException e) {
			Log.w("AudioRecorder", "cannot make the click", e);
			return null;
		}
	}

	public void releaseRecord() {
		final AudioRecord record = this.record;
		if (record != null) {
			try {
				// Stops only a recording record; a state exception is ignored so release still
				// runs.
				if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					this.record.stop();
			} catch (IllegalStateException ignored) {}
			this.record.release();
			this.record = null;
		}
	}

	public void stopRecording() {
		if (running) {
			// Cleared first so the capture loop exits after its current blocking read.
			running = false;
			if (worker != null) {
				final Thread current = Thread.currentThread();
				final Thread worker = this.worker;
				// Joining its own thread would wait out the whole timeout, so the worker skips the
				// join; any other thread waits up to 1 s so the record is not released mid-read.
				if (current != worker) {
					try {
						worker.join(1000L);
					} catch (InterruptedException ignored) {}
				}
			}
			worker = null;
			releaseRecord();
			if (clickTrack != null) {
				clickTrack.release();
				clickTrack = null;
			}
			if (stopTrack != null) {
				stopTrack.release();
				stopTrack = null;
			}
			if (focusManager != null && focusRequest != null) {
				focusManager.abandonAudioFocusRequest(focusRequest);
				focusRequest = null;
			}
		}
	}

	public final Context context;
	public RecorderOwner owner;
	public AudioRecord record;
	public int sampleRate;
	public boolean useFloat;
	public Thread worker;
	public AudioManager focusManager;
	public AudioFocusRequest focusRequest;

	// Low-pass filter taps and their sample window; null coefficients mean no resampling
	public float[] filterCoeffs;
	/**
	 * Must be at least filterCoeffs.length long; it slides one sample per input, oldest first.
	 */
	public float[] windowBuffer;
	/**
	 * Position of the next output between lastSample and the next filtered sample; it carries
	 * across reads.
	 */
	public double resampleFrac;
	public float lastSample;

	/**
	 * Guards buffer and bufferFill, which the worker grows and appends to under it.
	 */
	public final Object bufferLock = new Object();
	public int bufferFill;
	public float[] buffer = new float[30 * 22050]; // 30 s at 22050 Hz; grows as needed
    public volatile boolean running;
    public volatile long framePos, frameTime;
    public volatile boolean ready, started;
    public volatile long startSamples;
    public volatile long startTime;
    public volatile float peakLevel = -100; // Strongest moment seen, in dB; -100 = none yet
    public long lastPeakTime;
    public long lastUpdateMs;

	public final Handler handler = new Handler(Looper.getMainLooper());
    public String message = "";

    public AudioTrack clickTrack, stopTrack;
}
