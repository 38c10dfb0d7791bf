/*
 * Starts an accompaniment preview for the editing activity. Null settings stop the accompaniment
 * instead, and settings with no instruments only show an alert. Otherwise playback is stopped, the
 * preview player is created on first use, and the song's current sections are copied into the new
 * settings. Old previews are then cleared and the player's generation is raised before a
 * DelayedReset thread builds the preview with a ScoreBuilder.
 */
package app.ui4;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;

import java.io.File;

import app.model.Score;
import app.model.SongSettings;
import app.tasks.DelayedReset;
import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;
import app.ui3.ScoreBuilder;

public final class SongPreviewController {

    public final SongEditingActivity activity;

    public SongPreviewController(SongEditingActivity songEditingActivity) { activity = songEditingActivity;
    }

    public void startPreview(SongSettings songSettings, int songIndex) { final SongEditingActivity songEditingActivity = activity; if (songSettings == null) {
        SongEditingActivity.stopAccompaniment(songEditingActivity); return; }

		if (songSettings.instruments.isEmpty()) { AdSignalUtils.showAlertDialog(songEditingActivity, songEditingActivity.getString(R.string.accompaniment_one_instrument), null); return; }
		if (songEditingActivity.isPlaying) songEditingActivity.stopRecording();
		// The player is created once, working in files/temp, and later calls reuse it.
		if (songEditingActivity.accompanimentPlayer == null) { songEditingActivity.accompanimentPlayer = new AccompanimentPreviewPlayer(new File(songEditingActivity.getFilesDir(), "temp"), new ActionDispatcher(this, 25)); }

		SongSettings songSettingsCurrent = songEditingActivity.currentSong.accompaniment;
		if (songSettingsCurrent != null) {
			// The preview keeps the sections of the song's current accompaniment instead of those
			// in the passed settings.
			songSettings.setSections(songSettingsCurrent.copySections());
		}

		AccompanimentPreviewPlayer accompanimentPreviewPlayer = songEditingActivity.accompanimentPlayer;
		Score song = songEditingActivity.currentSong;
		boolean chordsVisible = songEditingActivity.chordsVisible;

		ScoreBuilder scoreBuilder = new ScoreBuilder(song, songSettings, chordsVisible, songIndex);
		accompanimentPreviewPlayer.clearPreviews();
		// The generation is raised before the thread starts, so the thread is handed the new
		// number.
		int newGeneration = ++accompanimentPreviewPlayer.generation;
		Thread thread = new Thread(new DelayedReset(accompanimentPreviewPlayer, scoreBuilder, newGeneration, 3));
		thread.start();
		// The mixer is marked as previewing right away, while the build still runs on its own
		// thread.
		songEditingActivity.accompanimentMixer.setPreviewPlaying(true);
	}

}
