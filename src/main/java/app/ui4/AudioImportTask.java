/*
 * Imports an audio file into a song in two passes. A mode-0 instance decodes the Uri with
 * SongFileUtils.importAudio, stores a bare file name in the result, and posts a mode-1 instance
 * carrying that result to the UI thread. The mode-1 instance closes the progress dialog and drops
 * the result if the activity is finishing or another song is loaded. It reports a null result as a
 * failure; otherwise it submits a TrackAdder at a free position on the target track.
 */
package app.ui4;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.loops.SongFileUtils;
import app.loops.ValueHolder;
import app.model.CallbackAdapter;
import app.model.Score;
import app.ui3.AdSignalUtils;

/**
 * A task for importing audio as a track in a song.
 */
public final class AudioImportTask implements Runnable
{
	/**
	 * 0 selects the decoding pass; run treats any other value as the UI pass.
	 */
	public final int mode;
	public final SongEditingActivity songActivity;
	public final AlertDialog importingDialog;
	public final Score song;
	/**
	 * Holds a Uri in mode 0 and the possibly null ValueHolder result in mode 1, and run casts it
	 * according to mode.
	 */
	public final Object sourceObject;
	public final int trackIndex;
	public final long startTime;
	public final String displayName;
	
	// Import on UI thread after worker completes
	public AudioImportTask(SongEditingActivity activity, AlertDialog dialog, Score songInst, ValueHolder contentHolder, int trackIndex, long songOffset, String name)
	{
		mode = 1;
		songActivity = activity;
		startTime = songOffset;
		displayName = name;
		importingDialog = dialog;
		sourceObject = contentHolder;
		song = songInst;
		this.trackIndex = trackIndex;
	}
	
	// Import in a worker
	public AudioImportTask(SongEditingActivity activity, Uri source, Score songInst, AlertDialog dialog, int trackIndex, long songOffset, String name)
	{
		mode = 0;
		songActivity = activity;
		startTime = songOffset;
		displayName = name;
		importingDialog = dialog;
		sourceObject = source;
		song = songInst;
		this.trackIndex = trackIndex;
	}

	@Override
	public void run()
	{
		switch (mode)
		{
			case 0:
				Uri inputUri = (Uri) sourceObject;
				// A null result still goes on to the UI pass, so that pass can dismiss the dialog
				// and report the error.
				ValueHolder result = SongFileUtils.importAudio(new CallbackAdapter(1, songActivity.getApplicationContext(), inputUri), song);
				if (result != null)
				{
					// Extract the display name from the content URI
					String name = null;
					if ("content".equals(inputUri.getScheme()))
					{
						// Try-with-resources closes the cursor, and any exception only leaves name
						// null, so the code falls back to the Uri path.
						try (Cursor cursor = songActivity.getApplicationContext().getContentResolver().query(
							inputUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null))
						{
							if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
						}
						catch (Exception ignored) {}
					}
					if (name == null) name = inputUri.getLastPathSegment();
					if (name == null) name = "";
					// Example: a last segment of music/take 1.wav becomes take 1, while dot > 0
					// keeps a dot-only name such as .wav unchanged.
					int slash = name.lastIndexOf('/');
					if (slash >= 0) name = name.substring(slash + 1);
					int dot = name.lastIndexOf('.');
					if (dot > 0) name = name.substring(0, dot);
					result.data = name;
				}
				// Built with the mode-1 constructor, so it takes the default branch when the UI
				// thread runs it; it passes displayName, not the name derived above.
				songActivity.runOnUiThread(new AudioImportTask(songActivity, importingDialog, song, result, trackIndex, startTime, displayName));
				return;
			default:
				ValueHolder pcmData = (ValueHolder) sourceObject;
				
				// Dismissed before the checks, so the dialog closes even when the result is
				// discarded.
				importingDialog.dismiss();
				// If the activity is finishing or a different song is current, the decoded audio
				// has no target and is dropped without a message.
				if (songActivity.isFinishing() || songActivity.currentSong != song) return;
				if (pcmData == null)
				{
					String errorMsg = songActivity.getString(R.string.audio_import_failed);
					AdSignalUtils.showAlertDialog(songActivity, errorMsg, null);
					return;
				}
				
				// Snap the start time past existing audio clips
				long clipStart = songActivity.keyboardView2.findFreeAudioTick(trackIndex, startTime, pcmData.timeUs, 0);
				songActivity.submitNoteAction(new TrackAdder(songActivity, trackIndex, displayName, pcmData, clipStart));
		}
		
	}
}
