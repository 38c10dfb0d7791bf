/*
 * Dispatches every click for a group of editor dialogs through one listener, choosing the action
 * by mode and casting first and second to the dialog and callback that action expects. Most
 * actions follow one path: read the dialog's current controls, hide or remove the dialog view,
 * build an edit object, and hand it to the song editor, either through play followed by
 * editState.executeCommand, through submitTouchAction, or through a result callback. Some actions
 * first check license limits or empty selections and show an alert dialog instead of editing.
 * Playback and preview owned by a dialog are stopped before its view goes away.
 */
package app.ui4;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

import app.score.EditorHost;
import app.model.Marker;
import app.score.NoteEditorCallback;
import app.score.NoteEditorDialog;
import app.score.TakesDialog;
import app.score.TapTempoDialog;
import app.score.TrackEditAction;
import app.score.TaskRequestListener;
import app.score.TrackListView;
import app.score.SelectionSnapshot;
import app.score.OnResultListener;
import app.score.DrumGridDialog;
import app.score.DrumStyleDialog;
import app.score.EffectsDialog;
import app.score.MidiRollDialog;
import app.score.MidiImportDialog;
import app.score.LoopLibraryDialog;
import app.score.LoopPacksDialog;
import app.score.AccompanimentDialog;
import app.score.ConvertAccompanimentDialog;
import app.score.AccompanimentSectionsDialog;
import app.score.InstrumentIconView;
import app.score.SpinnerHolder;
import app.score.HarmonyVoicePanel;
import app.score.LockLyricsDialog;
import app.model.CallbackAdapter;
import app.model.ClipLayout;
import app.model.CursorPosition;
import app.model.DispatchAdapter;
import app.model.ImageTintHolder;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.ItemSpec;
import app.model.Clip;
import app.model.MidiMessage;
import app.model.NoteEvent;
import app.model.PatternSetting;
import app.score.LoopInsertCallback;
import app.score.TrackPanelListener;
import app.model.RhythmArranger;
import app.model.Staff;
import app.model.Track;
import app.loops.MidiTrackParser;
import app.loops.PackInfo;
import app.loops.SongFileUtils;
import app.loops.TrackInfo;
import app.notes.Note;
import app.notes.NoteUtils;
import app.ui3.AdSignalUtils;
import app.ui3.BackgroundTask;
import app.ui3.ScoreLayout;
import app.ui3.SongInfo;
import app.edit.undo.MapSwapEdit;
import app.edit.undo.RespellUndo;
import app.editing.AccidentalEdit;
import app.export.AudioRenderer;
import app.dialog.EditorCallbacks;
import app.dialog.TutorialDialog;

import app.licensing.Licensing;
import app.bounce.BounceStaffDialog;
import app.chips.ChipSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import layout.DrumGridView;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value not matched by cases 0 to 16 falls to the tap-tempo
     * branch. first and second are cast by that branch, so the pair passed in must have the types
     * that mode expects or the click throws ClassCastException.
     */
    public final int mode;
    public final Object first;
    public final Object second;

    public ClickHandler(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ((MixingCourseActivity) first).showLesson((SongInfo) second);
                break;
            }
            case 1: {
                InstrumentIconView instrumentView = (InstrumentIconView) first;
                DispatchAdapter adapter = (DispatchAdapter) second;
                // Toggles the chip's selection, then tells the owning accompaniment dialog so it
                // can react; a null adapter just skips the notification.
                boolean isSelected = !instrumentView.selected;
                instrumentView.setOn(isSelected);
                if (adapter != null) {
                    ((AccompanimentDialog) adapter.value).notifyChanged();
                }
                break;
            }
            case 2: {
                AccompanimentSectionsDialog dialog = (AccompanimentSectionsDialog) first;
                SongPreviewController info = (SongPreviewController) second;
                TreeMap patterns = new TreeMap();
                ArrayList rows = dialog.sectionRows;
                int rowCount = rows.size();
                int index = 0;

                while (index < rowCount) {
                    Object object = rows.get(index);
                    index++;

                    SpinnerHolder row = (SpinnerHolder) object;
                    // The spinner position is clamped to 0..3 before indexing SECTION_NAMES, so no
                    // selection (-1) maps to the first name and positions beyond 3 map to the
                    // fourth.
                    String pattern_id = AccompanimentSectionsDialog.SECTION_NAMES[Math.max(0, Math.min(3, row.spinner.getSelectedItemPosition()))];
                    ArrayList selectedInstruments = row.spinnerData.selectedKeys();
                    ArrayList pattern_items = null;

                    // Number of selected keys, compared below against the number of visible chips.
                    int visible_start = selectedInstruments.size();
                    ChipSelector chip_selector = row.spinnerData;
                    ArrayList chip_views = chip_selector.tiles;
                    ArrayList visible_instruments = new ArrayList<>();

                    // Collects the keys of chips that are currently visible.
                    // chipKeys is indexed in step with chipViews.
                    int k = 0;
                    while (k < chip_views.size()) {
                        InstrumentIconView view = (InstrumentIconView) chip_views.get(k);
                        if (view.getVisibility() == View.VISIBLE) {
                            visible_instruments.add((String) chip_selector.keys.get(k));
                        }
                        k++;
                    }

                    // all visible instruments selected means no restriction
                    if (visible_start != visible_instruments.size()) {
                        pattern_items = selectedInstruments;
                    }

                    PatternSetting setting = new PatternSetting(pattern_id, pattern_items);
                    // A row whose setting has neither a density nor an item list is left out of
                    // the map; kept rows are keyed by row.position, so the TreeMap holds them in
                    // key order.
                    if (setting.density != null || setting.items != null) {
                        patterns.put(row.position, setting);
                    }
                }

                SongEditingActivity activity = info.activity;
                // The overlay is hidden before the edit runs.
                activity.accompanimentSectionsDialog.root.setVisibility(View.GONE);
                // The edit receives the whole map of section settings; it is applied with play and
                // then registered through executeCommand on the editor state.
                MapSwapEdit edit = new MapSwapEdit(activity.editState, activity.currentSong, patterns);
                edit.play();
                activity.editState.executeCommand(edit);
                break;
            }
            case 3: {
                BounceStaffDialog bounceDialog = (BounceStaffDialog) first;
                CursorNotePlayer bounce = (CursorNotePlayer) second;

                // Ignores the click while a bounce is running in the dialog or when the dialog has
                // no staves to offer.
                if (!bounceDialog.busy && !bounceDialog.staffIndices.isEmpty()) {
                    int sel = ((Spinner) bounceDialog.trackSpinner).getSelectedItemPosition();
                    // An out-of-range spinner position, such as -1 with nothing selected, falls
                    // back to the first listed staff.
                    if (sel < 0 || sel >= bounceDialog.staffIndices.size()) {
                        sel = 0;
                    }
                    int trackIdx = (Integer) bounceDialog.staffIndices.get(sel);
                    // Spinner position 1 is stored as bounceFlag for the bounce that follows.
                    boolean bounceHidden = ((Spinner) bounceDialog.modeSpinner).getSelectedItemPosition() == 1;
                    SongEditingActivity activity = bounce.activity;
                    // A non-null bouncePlayer means a render is already in progress, so a second
                    // one is not started; the index must also lie inside the song's tracks.
                    if (activity.bouncePlayer == null && trackIdx >= 0 && trackIdx < activity.currentSong.tracks.size()) {
                        activity.bounceTrackIndex = trackIdx;
                        activity.bounceFlag = bounceHidden;
                        HashSet muted = new HashSet();
                        // The set handed to the player holds values one above list indices: for
                        // trackIdx 2 it is {3}, or {3, 4} when the staff at index 3 is accented.
                        muted.add(trackIdx + 1);
                        int nextIndex = trackIdx + 1;
                        if (nextIndex < activity.currentSong.tracks.size()) {
                            Staff nextTrack = (Staff) activity.currentSong.tracks.get(nextIndex);
                            if (nextTrack.accented) {
                                muted.add(trackIdx + 2);
                            }
                        }

                        SongPlayer64 player;
                        try {
                            player = AudioRenderer.createPlayer(activity.currentSong);
                        } catch (Exception | UnsatisfiedLinkError e) {
                            e.printStackTrace();
                            BounceStaffDialog dialog = activity.bounceDialog;
                            if (dialog != null) {
                                dialog.root.setVisibility(View.GONE);
                            }
                            AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.bounce_staff_failed), null);
                            break;
                        }

                        if (player != null) {
                            HashSet noTracks = new HashSet();
                            // The selected staff values go into includedTracks while
                            // excludedTracks gets an empty set.
                            player.includedTracks = muted;
                            player.excludedTracks = noTracks;
                            player.renderListener = new CallbackAdapter(9, activity, player);
                            File tempDir = new File(activity.getFilesDir(), "temp");
                            tempDir.mkdirs();
                            // A random UUID in the file name keeps successive bounce renders in
                            // the temp folder from overwriting each other.
                            File wavFile = new File(tempDir, "bounce-" + UUID.randomUUID() + ".wav");
                            // bouncePlayer is set before the render thread starts, so the null
                            // check above rejects further clicks until it is cleared.
                            activity.bouncePlayer = player;
                            activity.bounceDialog.setBusy(true);
                            ((ProgressBar) activity.bounceDialog.progressBar).setProgress(Math.max(0, Math.min(100, 0)));
                            // Rendering runs on a new background thread; the activity, player and
                            // output file are passed to BackgroundTask with code 7.
                            new Thread(new BackgroundTask(activity, player, wavFile, 7)).start();
                        } else {
                            BounceStaffDialog dialog = activity.bounceDialog;
                            if (dialog != null) {
                                dialog.root.setVisibility(View.GONE);
                            }
                            AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.bounce_staff_failed), null);
                        }
                    }
                }
                break;
            }
            case 4: {
                ConvertAccompanimentDialog presetPanel = (ConvertAccompanimentDialog) first;
                ActivityFinishCallback callback = (ActivityFinishCallback) second;

                ArrayList selectedCategories = presetPanel.chips.selectedKeys();
                SongEditingActivity activity = callback.activity;

                // At least one category must be selected; otherwise an alert is shown and nothing
                // is converted.
                if (selectedCategories.isEmpty()) {
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.accompaniment_one_instrument), null);
                    break;
                }

                // Outside the full version the number of live staves is capped at 2. A staff
                // counts when it is not accented and is either not tied or tied with a part name
                // among the selected categories.
                if (!Licensing.isFullVersion()) {
                    ArrayList tracks = activity.currentSong.tracks;
                    int liveCount = 0;

                    int index = 0;
                    while (index < tracks.size()) {
                        Object trackObject = tracks.get(index);
                        index++;

                        Staff track = (Staff) trackObject;
                        if (!track.accented) {
                            String category = null;
                            if (track.tied) {
                                category = RhythmArranger.partName(track.instrument);
                            }

                            if (!track.tied || (category != null && selectedCategories.contains(category))) {
                                // Example: one plain staff and two tied staves whose part names
                                // are both selected give liveCount 3, which exceeds 2 and blocks
                                // the conversion.
                                liveCount++;
                            }
                        }
                    }

                    if (liveCount > 2) {
                        AdSignalUtils.showAlertDialog(activity, String.format(activity.getString(R.string.basic_user_limitation),
                                Integer.valueOf(2)), null);
                        break;
                    }
                }

                // The dialog is hidden before the edit runs, then the edit is applied and
                // registered the same way as the other dialog edits.
                activity.convertDialog.root.setVisibility(View.GONE);
                RespellUndo respellUndo = new RespellUndo(activity.editState, activity.currentSong, selectedCategories,
                        new EditorActionRunnable(activity, 19));
                respellUndo.play();
                activity.editState.executeCommand(respellUndo);
                break;
            }
            case 5: {
                DrumGridDialog sourceDialog = (DrumGridDialog) first;
                OnResultListener result = (OnResultListener) second;

                // The selection is built from the grid model before dispose, while the dialog's
                // fields are still read here, and the result is delivered only after the dialog is
                // gone.
                SelectionSnapshot selection = DrumGridDialog.createSelection(sourceDialog.gridModel, sourceDialog.leadInTicks, sourceDialog.maxLengthTicks);
                sourceDialog.dispose();
                result.onResult(selection);
                break;
            }
            case 6: {
                DrumStyleDialog stylePicker = (DrumStyleDialog) first;
                Runnable onDone = (Runnable) second;

                // Playback may be null when no preview was started, so it is stopped only when
                // present; the preview icon is reset either way.
                if (stylePicker.playback != null) {
                    stylePicker.playback.stopPlayback();
                }

                stylePicker.updatePreviewIcon(false);
                if (onDone != null) {
                    onDone.run();
                }
                break;
            }
            case 7: {
                DrumStyleDialog stylePicker = (DrumStyleDialog) first;
                app.score.CallbackAdapter adapter = (app.score.CallbackAdapter) second;

                String style_id = stylePicker.selectedStyle;
                if (stylePicker.playback != null) {
                    stylePicker.playback.stopPlayback();
                }

                stylePicker.updatePreviewIcon(false);
                // The picker's view is removed even when no style was chosen; the grid is
                // regenerated only for a non-null style.
                stylePicker.parent.removeView(stylePicker.root);
                if (style_id != null) {
                    int densityId = stylePicker.selectedDensity;
                    boolean fill = stylePicker.swDrumStyleFill.isChecked();
                    boolean ending = stylePicker.swDrumStyleEnding.isChecked();
                    DrumGridDialog sourceDialog = (DrumGridDialog) adapter.target;
                    CursorPosition gridModel = sourceDialog.gridModel;
                    // The generated events replace every note in the grid model, using its current
                    // bar count and length together with the density and the fill and ending
                    // switches.
                    ArrayList generatedEvents = RhythmArranger.buildDrumEvents(style_id, densityId, gridModel.bars, gridModel.length, fill, ending);

                    gridModel.notes.clear();
                    gridModel.notes.addAll(generatedEvents);
                    gridModel.setLength(gridModel.length);

                    // Rows already shown are merged with every pitch the new pattern uses, so no
                    // earlier row disappears and every generated note has a row; the union is then
                    // sorted.
                    HashSet rowSet = new HashSet<>(sourceDialog.visibleRows);
                    rowSet.addAll(sourceDialog.gridModel.usedPitches());

                    ArrayList rows = DrumGridDialog.sortedCopy(rowSet);
                    sourceDialog.visibleRows = rows;

                    DrumGridView gridView = sourceDialog.drumGridView;
                    gridView.setRows(rows);
                    // Resets the grid's row and cell selection, since the old positions may point
                    // at rows that have moved.
                    gridView.selectedRow = -1;
                    gridView.selectedCell = -1;
                    gridView.invalidate();
                    gridView.refresh();

                    // The add button stays enabled only while rows remain to add, and is dimmed to
                    // 0.4 alpha when none do.
                    boolean canAdd = !sourceDialog.getAvailableRows().isEmpty();
                    sourceDialog.addButton.setEnabled(canAdd);
                    sourceDialog.addButton.setAlpha(canAdd ? 1.0f : 0.4f);

                    sourceDialog.resizeToFit();
                    AccompanimentDialog.saveRecentStyle(sourceDialog.context, style_id);
                    // The undo snapshot is pushed after the grid has been rebuilt and resized, so
                    // it captures the generated pattern.
                    sourceDialog.pushUndo();
                }
                break;
            }
            case 8: {
                EffectsDialog effectsDialog = (EffectsDialog) first;
                SongEditingRefresher refresher = (SongEditingRefresher) second;
                try {
                    // Without the native engine the reset is skipped, but the dialog still
                    // refreshes its loudness display.
                    AudioEngine.resetLoudness();
                } catch (UnsatisfiedLinkError e) {
                    // native engine not available
                }
                effectsDialog.updateLoudness();
                break;
            }
            case 9: {
                HarmonyVoicePanel panel = (HarmonyVoicePanel) first;
                ActivityFinishCallback callback = (ActivityFinishCallback) second;

                int selectedIndex = panel.staffSpinner.getSelectedItemPosition();
                Staff selectedStaff = null;
                // The staff comes from the spinner only when its position is within staffItems;
                // otherwise nothing happens.
                if (selectedIndex >= 0 && selectedIndex < panel.staffItems.size()) {
                    selectedStaff = (Staff) panel.staffItems.get(selectedIndex);
                }
                if (selectedStaff != null) {
                    int startMeasure = 0;
                    // By default the range covers 0 to voiceCount - 1. When selectedStaffIndex is
                    // 0 or more and measuresAll is off, the range runs from selectedStaffIndex to
                    // selectedTypeIndex instead.
                    if (panel.selectedStaffIndex >= 0 && !panel.measuresAll) {
                        startMeasure = panel.selectedStaffIndex;
                    }
                    int endMeasure = panel.voiceCount - 1;
                    if (panel.selectedStaffIndex >= 0 && !panel.measuresAll) {
                        endMeasure = panel.selectedTypeIndex;
                    }
                    int typePosition = panel.typeSpinner.getSelectedItemPosition();
                    // The same-staff option counts only while its row is visible, so a hidden row
                    // cannot carry a stale choice into the edit.
                    boolean sameStaff = panel.sameStaff && panel.writeToRow.getVisibility() == View.VISIBLE;
                    Instrument voiceInstrument = panel.voiceType;
                    SongEditingActivity activity = callback.activity;
                    activity.harmonyPanel.dialogView.setVisibility(View.GONE);
                    AccidentalEdit edit = new AccidentalEdit(
                            activity.editState, activity.currentSong, selectedStaff,
                            typePosition, startMeasure, endMeasure, sameStaff, voiceInstrument);
                    // An edit that would change nothing is not executed; the user gets an alert
                    // instead.
                    if (edit.changeCount == 0) {
                        AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.harmony_voice_none), null);
                    } else {
                        edit.play();
                        activity.editState.executeCommand(edit);
                    }
                }
                break;
            }
            case 10: {
                LockLyricsDialog lockPanel = (LockLyricsDialog) first;
                SongEditingRefresher refresher = (SongEditingRefresher) second;

                boolean lock = lockPanel.lyricsLocked;
                SongEditingActivity activity = refresher.activity;
                activity.lockLyricsOverlay.root.setVisibility(View.GONE);
                // The keyboard is hidden only when locking; unlocking leaves it as it is.
                if (lock) {
                    activity.hideKeyboard();
                }
                ScoreLayout layout = activity.editState;
                // The flag is stored on the layout first, and then every EditText in every list of
                // editTextsByKey is restyled through the layout.
                layout.lyricsLocked = lock;
                Iterator it = layout.editTextsByKey.values().iterator();
                while (it.hasNext()) {
                    List editTexts = (List) it.next();
                    Iterator textIt = editTexts.iterator();
                    while (textIt.hasNext()) {
                        layout.styleEditText((EditText) textIt.next());
                    }
                }
                break;
            }
            case 11: {
                LoopLibraryDialog dialog = (LoopLibraryDialog) first;
                LoopInsertCallback callback = (LoopInsertCallback) second;

                dialog.hideKeyboard();
                dialog.stopPreview();
                TrackPanelListener listener = callback.host.listener;
                // The tutorial page is shown only when the host has a listener, which is cast to
                // EditorCallbacks to reach its activity as the context.
                if (listener != null) {
                    EditorCallbacks activity = (EditorCallbacks) listener;
                    Context context = activity.activity;
                    new TutorialDialog(context, "Audio_midi_tracks.html",
                            context.getString(R.string.audio_tracks), "loops").show();
                }
                break;
            }
            case 12: {
                View sourceView = (View) first;
                PackInfo info = (PackInfo) second;
                LoopPacksDialog.onPackAction(sourceView.getContext(), info);
                break;
            }
            case 13: {
                MidiRollDialog rollDialog = (MidiRollDialog) first;
                TaskRequestListener callback = (TaskRequestListener) second;

                ClipLayout clipLayout = rollDialog.rollSettings;
                List<Note> notes = rollDialog.noteEditor.getNotes();
                ArrayList channelTracks = clipLayout.notes;
                ArrayList midiEvents = new ArrayList<>();

                // Notes are turned into MIDI events in tick order.
                ArrayList sortedNotes = NoteUtils.sortedByTick(notes);
                int noteCount = sortedNotes.size();
                int i = 0;
                while (i < noteCount) {
                    Object noteObject = sortedNotes.get(i);
                    i++;
                    Note note = (Note) noteObject;

                    NoteEvent event = new NoteEvent();
                    int clipStart = (int) clipLayout.clip.offset;
                    // The note's tick passes through clampPitch and is moved from roll position to
                    // song position by adding the clip offset and subtracting the layout offset.
                    event.tick = clipLayout.clampPitch(note.tick) + clipStart - clipLayout.offset;
                    event.duration = Math.max(1, note.duration);
                    event.pitch = Math.max(0, Math.min(127, note.pitch));

                    // A velocity of 0 or less becomes 80; other values are clamped to 1..127, so
                    // 150 becomes 127.
                    if (note.velocity > 0) {
                        event.velocity = Math.max(1, Math.min(127, note.velocity));
                    } else {
                        event.velocity = 80;
                    }

                    // flags is a one-based index into the layout's notes: flags 3 takes the
                    // channel of entry 2, while flags 0 or any out-of-range value falls back to
                    // baseNote.
                    int trackIndex = note.flags - 1;
                    if (trackIndex >= 0 && trackIndex < channelTracks.size()) {
                        event.channel = ((NoteEvent) channelTracks.get(trackIndex)).channel;
                    } else {
                        event.channel = clipLayout.baseNote;
                    }

                    midiEvents.add(event);
                }

                // Listening stops and the layout listener is removed before the roll view is
                // detached.
                rollDialog.stopListening();
                ViewGroup parent = rollDialog.parent;
                parent.removeOnLayoutChangeListener(rollDialog.layoutChangeListener);
                parent.removeView(rollDialog.rollView);

                TrackListView trackList = callback.dialog;
                int fromIndex = callback.idx;
                int toIndex = callback.idx2;
                TrackEditAction action = new TrackEditAction(midiEvents, fromIndex, toIndex, 0);
                trackList.applyMidiEdit(action);
                break;
            }
            case 14: {
                MidiImportDialog dialog = (MidiImportDialog) first;
                ImageTintHolder callback = (ImageTintHolder) second;

                ArrayList switches = dialog.switches;
                ArrayList tracks = dialog.tracks;
                ArrayList selected = new ArrayList();

                int index = 0;
                // Switches and tracks are paired by index, and the loop stops at the shorter list,
                // so an unmatched entry is ignored.
                while (index < tracks.size() && index < switches.size()) {
                    Switch trackSwitch = (Switch) switches.get(index);
                    if (trackSwitch.isChecked()) {
                        selected.add((TrackInfo) tracks.get(index));
                    }
                    index++;
                }

                CompoundButton replaceTrack = dialog.trackSwitch;
                boolean replacing = replaceTrack != null && replaceTrack.isChecked();
                SongEditingActivity activity = (SongEditingActivity) callback.extra;
                String midiTitle = ((MidiTrackParser) callback.owner).title;
                // Only when the replace switch is checked does callback.mode name the target
                // track; otherwise -1 means new tracks are created.
                int trackIndex = replacing ? callback.mode : -1;
                float[] fs = SongEditingActivity.beatLengths;

                if (selected.isEmpty()) {
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.midi_import_no_track), null);
                    break;
                }

                boolean hasExplicitTrack = trackIndex >= 0 && trackIndex < activity.currentSong.midiTracks.size();
                if (!hasExplicitTrack) {
                    int total = activity.currentSong.midiTracks.size() + selected.size();
                    int threadCount = SongFileUtils.getLicensedMultiplier();
                    // New tracks are limited to getLicensedMultiplier in total: with 3 existing
                    // tracks, 2 selected and a limit of 4, the import is refused, with a message
                    // that depends on whether this is a trial.
                    if (total > threadCount) {
                        int msgRes = Licensing.isTrial() ? R.string.midi_tracks_limit : R.string.feature_only_available_full_version;
                        String msg = activity.getString(msgRes);
                        AdSignalUtils.showAlertDialog(activity, msg, null);
                        break;
                    }
                }

                // Any import overlay still attached to the activity is removed and cleared before
                // the edit is submitted.
                MidiImportDialog pending = activity.midiImportOverlay;
                if (pending != null) {
                    pending.parent.removeView(pending.dialogView);
                    activity.midiImportOverlay = null;
                }

                long bar = activity.currentSong.timeSignature.getTicks();
                TrackListView trackList = activity.keyboardView2;
                int audioOffset = hasExplicitTrack ? trackIndex : -1;
                long cursor = trackList.currentTick();
                long time;
                // The start tick is the playhead when it is 0 or more, else the end of the target
                // track when there is one, else 0, and is then snapped by barStart.
                if (cursor >= 0L) {
                    time = cursor;
                } else if (audioOffset >= 0 && audioOffset < trackList.song.midiTracks.size()) {
                    time = ((Track) trackList.song.midiTracks.get(audioOffset)).getEndTick();
                } else {
                    time = 0L;
                }
                time = trackList.barStart(time);

                if (hasExplicitTrack) {
                    // merge all selected tracks into one clip on the existing track
                    Clip mergedClip = new Clip();
                    Iterator sources = selected.iterator();
                    while (sources.hasNext()) {
                        TrackInfo source = (TrackInfo) sources.next();
                        Iterator events = source.track.events.iterator();
                        NoteEvent event;
                        while (events.hasNext()) {
                            event = (NoteEvent) events.next();
                            mergedClip.events.add(new NoteEvent(event));
                        }
                        Iterator controls = source.track.controls.iterator();
                        while (controls.hasNext()) {
                            MidiMessage control = (MidiMessage) controls.next();
                            mergedClip.controls.add(new MidiMessage(control));
                        }
                    }

                    // Events from every source are sorted before the length is set. The length is
                    // first the content length, then the value roundUpToMultiple returns for that
                    // length and the bar ticks.
                    mergedClip.sortEvents();
                    mergedClip.setLength(mergedClip.getContentLength());
                    mergedClip.setName(midiTitle);
                    mergedClip.setLength(MidiTrackParser.roundUpToMultiple(mergedClip.getContentLength(), bar));
                    // The start is moved by findFreeMidiTick for the target track and the clip's
                    // length.
                    long clipTime = activity.keyboardView2.findFreeMidiTick(trackIndex, time, mergedClip.length);
                    mergedClip.setStart(clipTime);
                    TrackNoteListener addClipEdit = new TrackNoteListener(trackIndex, mergedClip);
                    activity.submitTouchAction(addClipEdit);
                } else {
                    // Each selected source becomes its own track, named after the source, with its
                    // instrument set from its category and a sound picked by nextProgram. All the
                    // new clips start at the same snapped tick, and the tracks are added through
                    // one action.
                    ArrayList createdTracks = new ArrayList();
                    Iterator infos = selected.iterator();
                    while (infos.hasNext()) {
                        TrackInfo source = (TrackInfo) infos.next();
                        Track newTrack = new Track(source.name);
                        newTrack.setInstrument(source.getCategory());
                        newTrack.setSound(InstrumentTables.nextProgram(source.program - 1, source.getCategory()));
                        Clip newClip = new Clip(source.track);
                        newClip.setName(midiTitle);
                        newClip.setLength(MidiTrackParser.roundUpToMultiple(newClip.getContentLength(), bar));
                        newClip.setStart(time);
                        newTrack.clips.add(newClip);
                        createdTracks.add(newTrack);
                    }
                    ListCopier addTrackEdit = new ListCopier(createdTracks, 0);
                    activity.submitTouchAction(addTrackEdit);
                }
                break;
            }
            case 15: {
                NoteEditorDialog dialog = (NoteEditorDialog) first;
                NoteEditorCallback callback = (NoteEditorCallback) second;
                // Playback is stopped before the callback is told the dialog was cancelled.
                dialog.stopPlayback();
                callback.onCancel();
                break;
            }
            case 16: {
                TakesDialog takeDialog = (TakesDialog) first;
                EditorHost editHost = (EditorHost) second;

                takeDialog.stopPlaying();
                takeDialog.stopPlaying();
                takeDialog.parent.removeView(takeDialog.contentView);

                TrackListView trackList = editHost.trackList;
                String name = editHost.filter;
                int position = editHost.trackIndex;
                // Track positions list audio tracks first, so a MIDI position is turned into a
                // MIDI index by subtracting the audio count: position 5 with 3 audio tracks gives
                // MIDI index 2.
                if (trackList.isMidiTrack(position)) {
                    int midiIndex = position - trackList.audioTrackCount();
                    trackList.applyMidiEdit(new ItemSpec(midiIndex, name, 4));
                } else {
                    trackList.applyAudioEdit(new ItemSpec(position, name, 5));
                }

                // The clip selection is cleared, because the edit may change the clips at the old
                // index, and then the list is laid out and redrawn.
                trackList.selectedClip = -1;
                trackList.relayout();
                trackList.timelineView.invalidate();
                break;
            }
            default: {
                TapTempoDialog tapTempoDialog = (TapTempoDialog) first;
                TrackListView adapter = (TrackListView) second;
                // Clearing running and the thread reference ends the tap loop before the dialog
                // view is removed.
                tapTempoDialog.running = false;
                tapTempoDialog.tapThread = null;
                tapTempoDialog.updatePlayLabel();
                tapTempoDialog.parentGroup.removeView(tapTempoDialog.dialogView);
                double lastTapMillis = tapTempoDialog.lastTapMillis;
                // Only an interval from 20 to 400 milliseconds inclusive is applied as the tempo;
                // anything outside that range is discarded.
                if (lastTapMillis >= 20.0 && lastTapMillis <= 400.0) {
                    TrackListView.applyTempo(adapter, lastTapMillis);
                }
                break;
            }
        }
    }
}
