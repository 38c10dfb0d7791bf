/*
 * Handles the accompaniment panel's buttons, with kind choosing what a click does. Kind 0 applies
 * the accompaniment: it reads the panel's settings and the mixer's switches and spinners, and
 * plays each song edit at once (chord track, tempo, melody instrument, intro, outro, rhythm
 * tracks). It then wraps all of them in one StepGroup given to the edit state's executeCommand.
 * Kinds 1 and 2 turn on the suggestion mode and rich harmony only when the panel's wasShown flag
 * is set, and otherwise reset them and show an alert. Any other kind calls startPreview, with null
 * settings while a preview plays and freshly built settings otherwise.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import app.action.StepGroup;
import app.edit.NoteFillTask;
import app.edit.undo.IntroOutroSection;
import app.edit.undo.SelectionSwapAction;
import app.editing.ElementXEdit;
import app.model.ImageTintHolder;
import app.model.PatternSetting;
import app.model.RhythmArranger;
import music.Localization;
import app.model.SongSettings;
import app.model.Staff;
import app.model.StyleCatalog;
import app.tasks.PatternTask;
import app.ui3.AdSignalUtils;
import app.ui4.EditorActionRunnable;
import app.ui4.SongPreviewController;

public final class AccompanimentClickListener3 implements View.OnClickListener {

	public final AccompanimentDialog panel;
	public final SongPreviewController activityHolder;
	/**
	 * Picks the branch of onClick: 0 applies, 1 sets the suggestion mode, 2 sets rich harmony, and
	 * anything else toggles the preview.
	 */
	public final int kind;

	public AccompanimentClickListener3(AccompanimentDialog panel, SongPreviewController activityHolder, int kind) {
		this.kind = kind;
		this.panel = panel;
		this.activityHolder = activityHolder;
	}

	@Override
	public final void onClick(View view) {
		int kind = this.kind;
		Staff melodyTrack = null;
		SongPreviewController activityHolder = this.activityHolder;
		AccompanimentDialog panel = this.panel;
		switch (kind) {
		default:
			if (panel.previewPlaying) {
				activityHolder.startPreview(null, panel.suggestMode);
				return;
			} else {
				activityHolder.startPreview(panel.buildSettings(), panel.suggestMode);
				return;
			}
		case 0:
			SongSettings settings = panel.buildSettings();
			int suggestMode = panel.suggestMode;
			SongEditingActivity activity = activityHolder.activity;
			// Accompaniment playback stops first, even when the apply then aborts for lack of
			// instruments.
			SongEditingActivity.stopAccompaniment(activity);
			// An empty instrument list aborts with an alert, before the mixer is hidden and before
			// the song is changed.
			if (settings.instruments.isEmpty()) {
				AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.accompaniment_one_instrument), null);
				return;
			}
			activity.accompanimentMixer.root.setVisibility(View.GONE);
			AccompanimentDialog.saveRecentStyle(activity, settings.style);
			boolean useSuggestions = activity.chordsVisible;
			// Chord suggestions are rebuilt only while chords are visible, and this switch gates
			// both the tempo change and the melody-instrument change below.
			boolean includeDrums = activity.accompanimentMixer.styleSettingsSwitch.isChecked();
			AccompanimentDialog mixer = activity.accompanimentMixer;
			int introKind;
			// The spinner position maps to an intro kind: 1 gives 2, 2 gives 4, and any other
			// position or a hidden intro gives 0, which adds no intro.
			if (!mixer.hideIntro) {
				int introSelection = mixer.introSpinner.getSelectedItemPosition();
				if (introSelection != 1) {
					if (introSelection != 2) {
						introKind = 0;
					} else {
						introKind = 4;
					}
				} else {
					introKind = 2;
				}
			} else {
				introKind = 0;
			}
			AccompanimentDialog mixer2 = activity.accompanimentMixer;
			int outroKind;
			// Uses the same position-to-kind mapping as the intro: 1 gives 2, 2 gives 4, otherwise
			// 0.
			if (!mixer2.hideOutro) {
				int outroSelection = mixer2.outroSpinner.getSelectedItemPosition();
				if (outroSelection != 1) {
					if (outroSelection != 2) {
						outroKind = 0;
					} else {
						outroKind = 4;
					}
				} else {
					outroKind = 2;
				}
			} else {
				outroKind = 0;
			}
			int endingSelection = activity.accompanimentMixer.endingSpinner.getSelectedItemPosition();
			// A position outside 0..2, such as -1 when nothing is selected, falls back to 0.
			if (endingSelection < 0 || endingSelection > 2) {
				endingSelection = 0;
			}
			// all edits are collected and run as one step
			ArrayList bulkTasks = new ArrayList();
			if (useSuggestions) {
				ArrayList chordTrackNotes = Localization.buildAccompanimentTrack(activity.currentSong, suggestMode, false);
				// An empty suggestion list adds no chord task.
				if (!chordTrackNotes.isEmpty()) {
					PatternTask chordReplace = new PatternTask(activity.editState, activity.currentSong, chordTrackNotes, false);
					chordReplace.play();
					bulkTasks.add(chordReplace);
				}
			}
			if (includeDrums) {
				String style = settings.style;
				ImageTintHolder match = null;
				// The template is found by matching its owner against the style name, and the
				// first match wins. No match or a null style leaves the tempo at 0, so no tempo
				// edit is made.
				if (style != null) {
					for (ImageTintHolder template : StyleCatalog.SONG_TEMPLATES) {
						if (template.owner.equals(style)) {
							match = template;
							break;
						}
					}
				} else {
					String[] genres = StyleCatalog.GENRES;
				}
				int newBpm = match != null ? match.mode : 0;
				int lastBarIndex = 0;
				// Ends as the largest last-bar index over all tracks, so the tempo edit spans the
				// longest track. A track with no bars gives -1, which max keeps at 0.
				for (Object trackItem : activity.currentSong.tracks) {
					Staff lastTrack = (Staff) trackItem;
					lastBarIndex = Math.max(lastBarIndex, lastTrack.bars.size() - 1);
				}
				// Tempo changes only when the template gives a positive value that differs from
				// the song's, for example 120 against 100.
				if (newBpm > 0 && newBpm != activity.currentSong.tempo) {
					NoteFillTask tempoTask = new NoteFillTask(activity.currentSong, activity.beatRowLabelBottom, (short) newBpm, 0, lastBarIndex);
					tempoTask.play();
					bulkTasks.add(tempoTask);
				}
				int newInstrument = 0;
				// The first track whose tied flag is false is taken as the melody track.
				for (Object trackItem : activity.currentSong.tracks) {
					Staff melodyCandidate = (Staff) trackItem;
					if (!melodyCandidate.tied) {
						melodyTrack = melodyCandidate;
						break;
					}
				}
				if (melodyTrack != null) {
					newInstrument = StyleCatalog.getPreferredProgram(melodyTrack.instrument, settings.style);
				}
				// A non-zero newInstrument implies melodyTrack was found, because the value is
				// only set inside that null check.
				if (newInstrument != 0 && newInstrument != melodyTrack.transposition) {
					ElementXEdit instrumentTask = new ElementXEdit(newInstrument, melodyTrack, activity.currentSong);
					instrumentTask.play();
					bulkTasks.add(instrumentTask);
				}
			}
			// Starts from the panel's settings, then takes velocity (clamped to 0..100, so 130
			// becomes 100), shuffle, enabled and sections from the song's existing accompaniment,
			// when there is one.
			SongSettings mergedSettings = new SongSettings(settings);
			SongSettings existing = activity.currentSong.accompaniment;
			if (existing != null) {
				mergedSettings.velocity = Math.max(0, Math.min(100, existing.velocity));
				mergedSettings.shuffle = activity.currentSong.accompaniment.shuffle;
				mergedSettings.enabled = activity.currentSong.accompaniment.enabled;
				mergedSettings.setSections(activity.currentSong.accompaniment.copySections());
			}
			// Each task is played before it is added. The rhythm task is built last from the
			// merged settings, after any section-key shift.
			if (introKind > 0) {
				IntroOutroSection introTask = new IntroOutroSection(activity.editState, activity.currentSong, introKind);
				introTask.play();
				bulkTasks.add(introTask);
				if (introTask.hasCustomMeter) {
					// the intro adds a bar in front, so section keys move by one
					TreeMap shifted = new TreeMap();
					// Each key k becomes k+1, so sections at 0 and 8 move to 1 and 9. A new map is
					// filled rather than rekeying the old one.
					for (Integer key : (Set<Integer>) mergedSettings.sections.keySet()) {
						shifted.put(key.intValue() + 1, (PatternSetting) mergedSettings.sections.get(key));
					}
					mergedSettings.sections = shifted;
				}
			}
			if (outroKind > 0) {
				// The outro also takes the ending position chosen above.
				IntroOutroSection outroTask = new IntroOutroSection(activity.editState, activity.currentSong, outroKind, endingSelection);
				outroTask.play();
				bulkTasks.add(outroTask);
			}
			// Built after the intro and outro tasks have been played on the song, and from the
			// shifted section keys.
			ArrayList rhythmTracks = RhythmArranger.buildTracks(activity.currentSong, mergedSettings);
			SelectionSwapAction rhythmTask = new SelectionSwapAction(activity.editState, activity.currentSong, rhythmTracks, mergedSettings, new EditorActionRunnable(activity, 19));
			rhythmTask.play();
			bulkTasks.add(rhythmTask);
			StepGroup bulkStep = new StepGroup(activity.editState);
			// The group keeps the tasks in the order they were played.
			bulkStep.steps = bulkTasks;
			activity.editState.executeCommand(bulkStep);
			return;
		case 1:
			// Without wasShown the mode is reset to 0 and an advanced-user alert appears; with it,
			// mode 1 is set.
			if (!panel.wasShown) {
				panel.setSuggestMode(0);
				SongEditingActivity activity2 = activityHolder.activity;
				AdSignalUtils.showAlertDialog(activity2, activity2.getString(R.string.feature_only_available_for_advanced_user), null);
				return;
			} else {
				panel.setSuggestMode(1);
				return;
			}
		case 2:
			// Without wasShown rich harmony is forced off with the same alert; with it, rich
			// harmony is turned on.
			if (!panel.wasShown) {
				panel.setRichHarmony(false);
				SongEditingActivity activity3 = activityHolder.activity;
				AdSignalUtils.showAlertDialog(activity3, activity3.getString(R.string.feature_only_available_for_advanced_user), null);
				return;
			} else {
				panel.setRichHarmony(true);
				return;
			}
		}
	}
}
