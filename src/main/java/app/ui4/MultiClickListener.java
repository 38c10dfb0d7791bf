/*
 * Shared click handler in which kind selects both the type that target is cast to and the action,
 * while value carries the chosen index. The actions are: set a lyric editor's layer volume, an
 * accompaniment instrument, a drum pad page, a drum style density or an effects preset, set the
 * grid of one of three note-editing dialogs, or preview a take. Most branches store the choice on
 * the target and refresh its views, and several also save it to shared preferences with apply. The
 * take branch mutes the other takes in the group, saves their old muted flags in the track list's
 * clipCache, and starts playback from the host's start tick.
 */
package app.ui4;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;

import app.dialog.EditorCallbacks;
import app.model.AudioClip;
import app.model.Clip;
import app.model.EffectInsert;
import app.model.MasterPreset;
import music.Localization;
import app.model.Staff;
import app.score.AccompanimentDialog;
import app.score.DrumPadView;
import app.score.DrumStyleDialog;
import app.score.EditorHost;
import app.score.EffectsDialog;
import app.score.TrackPanelListener;
import app.score.MidiRollDialog;
import app.score.NoteEditorDialog;
import app.score.PianoRollDialog;
import app.score.TakesDialog;
import app.score.TrackListView;
import app.view.FormViewUtils;

public final class MultiClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * kind must match the type that its branch casts target to, or onClick throws
     * ClassCastException. value must be a valid index for whatever list that branch reads.
     */
    public MultiClickListener(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                LyricLinesEditingActivity lyricLinesEditingActivity = (LyricLinesEditingActivity) target;
                lyricLinesEditingActivity.layerVolume = value;
                lyricLinesEditingActivity.updateLayerViews();
                return;
            case 1:
                ((AccompanimentDialog) target).setInstrument(value);
                return;
            case 2:
                int page = 0;
                DrumPadView drumPadView = (DrumPadView) target;
                // Value 1 gives page 1 and anything else gives page 0.
                if (value == 1) {
                    page = 1;
                }
                drumPadView.page = page;
                // The page is saved under drumPads.page before the tabs and pads are rebuilt from
                // it.
                DrumPadView.getPrefs(drumPadView.getContext()).edit().putInt("drumPads.page", drumPadView.page).apply();
                drumPadView.updateTabs();
                drumPadView.rebuildPads();
                return;
            case 3:
                DrumStyleDialog drumStyleDialog = (DrumStyleDialog) target;
                drumStyleDialog.selectedDensity = value;
                drumStyleDialog.updateDensityButtons();
                // If a preview is running, playPreview is called again so it uses the new density.
                if (drumStyleDialog.previewing) {
                    drumStyleDialog.playPreview();
                    return;
                }
                return;
            case 4:
                EffectsDialog effectsDialog = (EffectsDialog) target;
                SongEditingRefresher songEditingRefresher = effectsDialog.dialogCallback;
                ArrayList presetViews = effectsDialog.presetViews;
                MasterPreset masterPreset = effectsDialog.masterPreset;
                int variant = value;
                // In master mode the click is ignored. Otherwise the preset is first applied to a
                // throwaway MasterPreset. Its bands, limiter gain and ceiling can then pass both
                // full-version checks before the real preset is changed.
                if (masterPreset != null) {
                    if (effectsDialog.masterMode) {
                        return;
                    }
                    MasterPreset candidate = new MasterPreset();
                    candidate.applyPreset(variant);
                    if (effectsDialog.requireFullVersion(candidate.bands) && effectsDialog.requireFullVersionFor(candidate.limiterGain, candidate.ceiling)) {
                        effectsDialog.masterPreset.applyPreset(variant);
                        songEditingRefresher.refreshEditor();
                        effectsDialog.refreshControls();
                        // value doubles as the chip index, so the chip at that index is marked
                        // selected and all others are cleared.
                        for (int viewIndex = 0; viewIndex < presetViews.size(); viewIndex++) {
                            FormViewUtils.setChipSelected((TextView) presetViews.get(viewIndex), viewIndex == variant);
                        }
                        return;
                    }
                    return;
                }
                // Without a master preset, value picks a built-in chain of effect inserts.
                // Template mode offers presets 1 and 2, the normal mode offers 1 to 5, and any
                // other value builds an empty list.
                ArrayList effects = new ArrayList();
                if (effectsDialog.templateMode) {
                    if (variant == 1) {
                        // Each EffectInsert.of call takes a type number followed by parameter name
                        // and value pairs.
                        effects.add(EffectInsert.of(5, "threshold", -55));
                        effects.add(EffectInsert.of(1, "hp", 1, "hp-freq", 100, "mid1-gain", -2, "mid1-freq", 300, "high-gain", 3, "high-freq", 8000));
                        effects.add(EffectInsert.of(2, "threshold", -20, "ratio", 30, "attack", 10, "release", 150, "makeup", 3));
                    } else if (variant == 2) {
                        effects.add(EffectInsert.of(1, "hp", 1, "hp-freq", 70, "mid1-gain", -2, "mid1-freq", 250));
                        effects.add(EffectInsert.of(2, "threshold", -18, "ratio", 20, "attack", 20, "release", 200, "makeup", 0));
                    }
                } else if (variant == 1) {
                    effects.add(EffectInsert.of(1, "hp", 1, "hp-freq", 100, "mid1-gain", -2, "mid1-freq", 300, "mid1-q", 10, "mid2-gain", 3, "mid2-freq", 3000, "mid2-q", 10, "high-gain", 2, "high-freq", 10000));
                    effects.add(EffectInsert.of(2, "threshold", -20, "ratio", 30, "attack", 10, "release", 120, "makeup", 3));
                } else if (variant == 2) {
                    effects.add(EffectInsert.of(1, "mid2-gain", 2, "mid2-freq", 4000, "high-gain", 4, "high-freq", 8000));
                } else if (variant == 3) {
                    effects.add(EffectInsert.of(1, "low-gain", 3, "low-freq", 150, "high-gain", -3, "high-freq", 6000));
                } else if (variant == 4) {
                    effects.add(EffectInsert.of(3, "time", 120, "feedback", 10, "mix", 30));
                } else if (variant == 5) {
                    effects.add(EffectInsert.of(4, "drive", 40, "mix", 60));
                }
                // Nothing changes when there is no reverbSource or the full-version check rejects
                // the chain.
                if (effectsDialog.reverbSource == null || !effectsDialog.requireFullVersion(effects)) {
                    return;
                }
                if (effectsDialog.masterPreset != null) {
                    effectsDialog.masterPreset.bands = effects;
                } else {
                    // The chain goes to reverbSource. When a session staff exists, its effects are
                    // set to the result of EffectInsert.copyList.
                    effectsDialog.reverbSource.setList(effects);
                    Staff staff = effectsDialog.session;
                    if (staff != null) {
                        staff.effects = EffectInsert.copyList(effects);
                    }
                }
                // The editor and controls refresh, and the chip is selected as in the master
                // preset path.
                songEditingRefresher.refreshEditor();
                effectsDialog.refreshControls();
                for (int viewIndex = 0; viewIndex < presetViews.size(); viewIndex++) {
                    FormViewUtils.setChipSelected((TextView) presetViews.get(viewIndex), viewIndex == variant);
                }
                return;
            case 5:
                MidiRollDialog midiRollDialog = (MidiRollDialog) target;
                // The label at value is highlighted and the editor gets the new tick size. The
                // size is saved under midiRoll.gridTicks in the scorecreator preferences, mode 0.
                midiRollDialog.gridIndex = value;
                FormViewUtils.setSegmentSelected(midiRollDialog.gridLabels[midiRollDialog.gridIndex], midiRollDialog.gridLabels);
                midiRollDialog.noteEditor.setGridTicks(midiRollDialog.currentGridTicks());
                midiRollDialog.context.getSharedPreferences("scorecreator", 0).edit().putInt("midiRoll.gridTicks", midiRollDialog.currentGridTicks()).apply();
                return;
            case 6:
                NoteEditorDialog noteEditorDialog = (NoteEditorDialog) target;
                // Same grid update as the MIDI roll, saved under noteEditor.gridTicks.
                noteEditorDialog.gridIndex = value;
                FormViewUtils.setSegmentSelected(noteEditorDialog.gridLabels[noteEditorDialog.gridIndex], noteEditorDialog.gridLabels);
                noteEditorDialog.noteRoll.setGridTicks(noteEditorDialog.getGridTicks());
                noteEditorDialog.context.getSharedPreferences("scorecreator", 0).edit().putInt("noteEditor.gridTicks", noteEditorDialog.getGridTicks()).apply();
                return;
            case 7:
                PianoRollDialog pianoRollDialog = (PianoRollDialog) target;
                // Same grid update again, saved under pianoRoll.gridTicks.
                pianoRollDialog.gridIndex = value;
                FormViewUtils.setSegmentSelected(pianoRollDialog.gridLabels[pianoRollDialog.gridIndex], pianoRollDialog.gridLabels);
                pianoRollDialog.noteEditor.setGridTicks(pianoRollDialog.currentGridTicks());
                pianoRollDialog.context.getSharedPreferences("scorecreator", 0).edit().putInt("pianoRoll.gridTicks", pianoRollDialog.currentGridTicks()).apply();
                return;
            default:
                TakesDialog takesDialog = (TakesDialog) target;
                // Clicking the take that is already playing only stops it. Clicking any other take
                // stops the current preview and starts this one, recording its index and start
                // time.
                boolean samePosition = value == takesDialog.playingIndex;
                takesDialog.stopPlaying();
                if (!samePosition) {
                    takesDialog.playingIndex = value;
                    takesDialog.startTime = SystemClock.uptimeMillis();
                    ((ImageButton) takesDialog.playButtons.get(value)).setImageResource(R.drawable.ic_form_stop_circle);
                    EditorHost editorHost = takesDialog.host;
                    TrackListView trackListView = editorHost.trackList;
                    String takeName = (String) editorHost.keys.get(value);
                    String groupName = editorHost.filter;
                    int trackIndex = editorHost.trackIndex;
                    long tick = editorHost.from;
                    // A fresh cache replaces any earlier one, so it holds only the flags saved for
                    // this preview.
                    trackListView.clipCache = new IdentityHashMap();
                    // mute every other take of the same group while previewing
                    if (trackListView.isMidiTrack(trackIndex)) {
                        // MIDI tracks are numbered after the audio tracks, so the MIDI list index
                        // is trackIndex minus the audio track count. With 3 audio tracks,
                        // trackIndex 4 reads MIDI track 1.
                        Iterator<Clip> clipIterator = ((app.model.Track) trackListView.song.midiTracks.get(trackIndex - trackListView.audioTrackCount())).clips.iterator();
                        while (clipIterator.hasNext()) {
                            Clip clip = clipIterator.next();
                            // A clip is in the group when the base key of its takeGroup equals the
                            // host's filter. Only the clip whose name equals the chosen take stays
                            // unmuted.
                            if (Localization.baseKey(clip.takeGroup).equals(groupName)) {
                                trackListView.clipCache.put(clip, clip.muted);
                                clip.muted = !clip.name.equals(takeName);
                            }
                        }
                    } else {
                        Iterator<AudioClip> audioClipIterator = ((app.model.Track2) trackListView.song.audioTracks.get(trackIndex)).clips.iterator();
                        while (audioClipIterator.hasNext()) {
                            AudioClip audioClip = audioClipIterator.next();
                            // Audio clips are matched by their source key instead of a clip name.
                            if (Localization.baseKey(audioClip.takeGroup).equals(groupName)) {
                                trackListView.clipCache.put(audioClip, audioClip.muted);
                                audioClip.muted = !Localization.sourceKey(audioClip).equals(takeName);
                            }
                        }
                    }
                    TrackPanelListener marker = trackListView.listener;
                    // Playback starts only when the track list has a listener; it is cast to
                    // EditorCallbacks to reach the song editor. If the editor is playing,
                    // stopRecording is called first.
                    if (marker != null) {
                        EditorCallbacks editorCallbacks = (EditorCallbacks) marker;
                        SongEditingActivity songEditingActivity = editorCallbacks.activity;
                        if (songEditingActivity.isPlaying) {
                            songEditingActivity.stopRecording();
                        }
                        SongEditingActivity playbackActivity = editorCallbacks.activity;
                        // The playhead moves to the host's from tick, and seeking stays raised
                        // only for the duration of the play press. finally clears it even if
                        // btnPlayPressed throws.
                        playbackActivity.playheadTick = tick;
                        playbackActivity.seeking = true;
                        try {
                            editorCallbacks.activity.btnPlayPressed(editorCallbacks.activity.playButton);
                        } finally {
                            editorCallbacks.activity.seeking = false;
                        }
                    }
                    // The dialog's stopRunnable is posted to its handler to run 250 ms later.
                    takesDialog.handler.postDelayed(takesDialog.stopRunnable, 250L);
                    return;
                }
                return;
        }
    }
}
