package com.sc.scorecreator.render.helper;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.ui3.PlaybackCallback;

import java.io.File;

/** Plays accompaniment previews, rendered from MIDI to WAV files whose names start with
 *  "preview" in a cache directory. */
public class AccompanimentPreviewPlayer {
	public MediaPlayer player;
	/** Incremented every time the previews are cleared. */
	public int generation;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final File cacheDir;
	public final PlaybackCallback callback;

	public AccompanimentPreviewPlayer(File cacheDir, PlaybackCallback callback) {
		this.cacheDir = cacheDir;
		this.callback = callback;
	}

	/** Stops and releases the player, then deletes the rendered preview files. */
	public final void clearPreviews() {
		// Bumped first, even when no player exists, so any generation value read before this call
		// no longer matches.
		generation++;

		if (player != null) {
			try {
				player.stop();
				player.release();
			} catch (Exception e) {
				// Ignored.
			}

			// Cleared even when stop or release threw, so a released player is never reused.
			player = null;
		}

		// listFiles gives null when the directory is missing or unreadable; then nothing is
		// deleted.
		File[] files = cacheDir.listFiles();

		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith("preview")) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
		}
	}

	public native void midiToWav(String midiPath, String wavPath, String soundFontPath, float[] params,
			int frameCount);
}
