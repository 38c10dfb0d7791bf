package com.sc.scorecreator.render.helper;

import android.media.AudioDeviceInfo;

import app.misc.MiscUtils;

import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;

import java.io.File;

/** Live audio input recording through the native recorder. */
public abstract class TakeRecorder {
	public static File outputFile;
	/** Input latency in frames, added to the native engine's frame positions. */
	public static long frameOffset;

	/** The take frame at the given time, or a negative value from the engine when there is none. */
	public static long frameAtNanos(long nanos) {
		long frames = nativeFrameAtNanos(nanos);

		// Negative results skip the latency offset, so callers can still detect them.
		if (frames < 0) {
			return frames;
		}

		return frames + frameOffset;
	}

	/** Starts recording into the file with the selected input device and buffer size. */
	public static boolean start(File file, boolean playIn) {
		// Loaded before any native call below.
		AdSignalUtils.loadNativeLibrary();
		outputFile = file;
		AudioDeviceInfo device = MiscUtils.INSTANCE.findSavedAudioDevice(AppSettings.appContext);
		int bufferMs = MiscUtils.INSTANCE.getAppPreferences().getInt("audioInput.bufferMs", 10);
		// Only 5, 10 or 20 ms are accepted; other values fall back to 10. At 44.1 kHz this gives
		// 220, 441 or 882 frames.
		int callbackFrames = (bufferMs == 5 || bufferMs == 20 ? bufferMs : 10) * 44100 / 1000;
		// Latency in ms becomes frames. For example, 12 ms is 529.2, which rounds to 529.
		frameOffset = Math.round(MiscUtils.INSTANCE.getAudioLatencyCorrection() * 44100 / 1000.0);
		// Device id 0 is passed when no input device is selected.
		return nativeStart(file.getPath(), playIn, device != null ? device.getId() : 0, callbackFrames);
	}

	public static void stop() {
		nativeStop();
	}

	public static native long frames();

	public static native float level();

	public static native byte[] livePeaks();

	private static native long nativeFrameAtNanos(long nanos);

	private static native boolean nativeStart(String outputPath, boolean playIn, int audioDeviceId,
											  int callbackFrames);

	private static native void nativeStop();

	public static native boolean stoppedBySelf();
}
