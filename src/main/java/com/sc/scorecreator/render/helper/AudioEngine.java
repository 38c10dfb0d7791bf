package com.sc.scorecreator.render.helper;

import android.util.Log;

import app.model.KitPreset;
import music.Localization;

import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;

import java.io.File;

/** Bridge to the native synthesizer and mixer. */
public abstract class AudioEngine {
	/** Whether the native library has been loaded. */
	public static boolean synthLoaded;

	/** Loads the kit's sound bank into the synthesizer. Returns false if the kit has no bank
	 *  file or the synthesizer is not available. */
	public static boolean loadInstrumentBank(KitPreset kit) {
		// A null kit or a kit with no bank file returns false without loading the native library.
		File bankFile = kit != null ? Localization.getSoundFontFile(kit.bank) : null;

		if (bankFile != null && ensureLoaded()) {
			try {
				// Bank 1 is used for "sc-acoustic" and 0 for every other kit; setChannelInstrument
				// must pick the same bank.
				return loadSoundBank(AppSettings.getSoundFontPath(), "sc-acoustic".equals(kit.bank) ? 1 : 0,
						bankFile.getPath());
			} catch (UnsatisfiedLinkError e) {
				Log.e("AudioEngine", "the synthesizer is not available", e);
			}
		}

		return false;
	}

	/** Loads the native library once; answers whether it is available. */
	public static synchronized boolean ensureLoaded() {
		// Synchronized so the library loads at most once. If loading fails, the flag stays false
		// and the next call tries again.
		if (!synthLoaded) {
			try {
				AdSignalUtils.loadNativeLibrary();
				synthLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				Log.e("AudioEngine", "cannot load the synthesizer", e);
			}
		}

		return synthLoaded;
	}

	public static boolean startSynth() {
		// Returns false without reaching the native code when the library cannot be loaded.
		if (!ensureLoaded()) {
			return false;
		}

		try {
			return synthStart(AppSettings.getSoundFontPath());
		} catch (UnsatisfiedLinkError e) {
			Log.e("AudioEngine", "the synthesizer is not available", e);
			return false;
		}
	}

	/** Sets up a channel: the kit's bank program when its bank loads, otherwise the given
	 *  General MIDI program with no trim. */
	public static void setChannelInstrument(int channel, int program, boolean drum, KitPreset kit) {
		// The drum flag is set before either program path below, so both paths see it.
		synthSetChannelDrum(channel, drum);

		// The bank is loaded again on each call. When it fails, the General MIDI path below is
		// used.
		if (kit != null && loadInstrumentBank(kit)) {
			synthProgramSelectBank(channel, "sc-acoustic".equals(kit.bank) ? 1 : 0, kit.program, drum);
			synthSetChannelTrim(channel, kit.gain);
			return;
		}

		// Clamps to the MIDI program range, so 130 becomes 127 and -1 becomes 0.
		synthProgramChange(channel, Math.max(0, Math.min(127, program)));
		// Resets the trim so a trim from an earlier kit does not carry over to this channel.
		synthSetChannelTrim(channel, 0.0F);
	}

	public static native boolean isRunning();

	private static native boolean loadSoundBank(String soundFontPath, int bank, String bankPath);

	public static native double[] loudness();

	/** Mixes the audio (interleaved stereo frames at 44.1 kHz) into the output from now on. */
	public static native void mixAudio(float[] frames);

	public static native long presentationTimeNanosOfMixerFrame(long frame);

	public static native void resetLoudness();

	public static native void setMono(boolean mono);

	/** Silences the audio handed to mixAudio. */
	public static native void stopAudio();

	public static native void stopIfIdle();

	public static native void synthControlChange(int channel, int controller, int value);

	public static native void synthNoteOff(int channel, int note);

	public static native void synthNoteOn(int channel, int note, int velocity);

	public static native void synthProgramChange(int channel, int program);

	public static native void synthProgramSelectBank(int channel, int bank, int program,
													 boolean drum);

	public static native int synthResets();

	public static native void synthSetChannelDrum(int channel, boolean drum);

	public static native void synthSetChannelTrim(int channel, float dB);

	private static native boolean synthStart(String soundFontPath);

	public static native float takeBusPeak(int bus);

	public static native float takeInsertMeter(int bus, int slot);

	public static native float takeLimiterReduction();

	public static native float takeMasterInsertMeter(int slot);

	public static native float takeMasterPeak();

	public static native float takeReverbPeak();

	public static native void unloadSoundBank(int bankId);
}
