/*
 * Routes clicks on the song editor's menu items to editor actions, and builds the panels those
 * actions show. A listener built with mode 0 handles the song, help and tool menu in
 * handleMenuItem. Any other mode handles the editing menu in onMenuItemClick: lyrics lock,
 * accompaniment, harmony, sections, bounce, the measure-range tools and recording. Both paths read
 * and write the SongEditingActivity's state directly: the current Score, the selected staff, notes
 * and measure, and dialog panels that are created on first use, stored on the activity and
 * refilled on later clicks. A typical branch stops playback, fills a panel from the song, then
 * makes the panel's root view visible and brings it to the front. sectionNames derives section
 * titles from measure markers and feeds both sections panels.
 */
package app.ui4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sc.scorecreator.FAQActivity;
import com.sc.scorecreator.HelpActivity;
import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.NotesEditingActivity;
import com.sc.scorecreator.QuickGuideNewActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SettingActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongInfoEditingActivity;
import com.sc.scorecreator.TutorialsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import layout.AccompanimentTileRow;
import layout.NoteEditorView;

import app.score.PianoRollDialog;
import app.score.SuggestChordsDialog;
import app.score.ShowSectionsDialog;
import app.score.InsertMeasuresDialog;
import app.score.HarmonyVoicePanel;
import app.score.AudioRecordingDialog;
import app.score.AutomationDialog;
import app.score.ConvertAccompanimentDialog;
import app.score.LockLyricsDialog;
import app.score.AccompanimentSectionsDialog;
import app.score.SpinnerHolder;
import app.score.SeekBarListener;
import app.model.Track2;
import app.model.Chord;
import app.model.Mood;
import app.model.Duration;
import app.model.InstrumentTables;
import app.model.Marker;
import app.model.Measure;
import app.model.Track;
import app.model.Note;
import app.model.PatternSetting;
import app.model.RhythmArranger;
import app.model.ScoreRect;
import music.Localization;
import app.model.Score;
import app.model.SongSettings;
import app.model.Staff;
import app.notes.NoteUtils;
import app.notes.NotationSettings;
import app.edit.AccompanimentCommand;
import app.edit.undo.InsertCellsAction;
import app.edit.undo.StaffContent;
import app.editing.AccidentalEdit;
import app.editing.ElementLayoutEdit;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.dialog.EditorCallbacks;
import app.view.FormViewUtils;
import app.chips.ChipSelector;
import app.bounce.BounceStaffDialog;
import app.util.StringUtils;
import app.licensing.Licensing;
import app.loops.SongFileUtils;
import app.support.DialogClickHandler;
import app.support.DismissClickListener;
import app.util.ListUtils;
import app.web.Timeline;

/**
 * Holds one editor activity and a mode value, both final and set at construction; every click on
 * the menu this listener is attached to goes through onMenuItemClick.
 */
public final class SongEditorMenuListener implements MenuItem.OnMenuItemClickListener {
    /**
     * 0 sends each click to handleMenuItem; any other value sends it to the editing-menu branch of
     * onMenuItemClick.
     */
    public final int mode;
    /**
     * The editor whose fields every branch reads and writes; the panels created here are cached on
     * it, so a second click reuses the same panel object.
     */
    public final SongEditingActivity activity;

    public SongEditorMenuListener(SongEditingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Handles the mode-0 menu. Items are matched partly by title through ListUtils.isItem against
     * the activity's label constants and partly by resource id. Branches that need a selection
     * only set message when it is missing; the shared tail at the end then hides the overlay panel
     * and shows that message. Every path returns true, so the click is reported as consumed.
     */
    private final boolean handleMenuItem(MenuItem item) {
        SongEditingActivity editor = activity;
        String message = null;
        // With the audio-tracks item, playback keeps running; any other item stops it before
        // acting.
        if (editor.isPlaying && item.getItemId() != R.id.menu_item_audio_tracks) {
            editor.stopPlayback();
        }
        // Go-to mode returns at once and so skips the shared tail below: the overlay panel is left
        // as it was and no message dialog can appear. Both toolbars are hidden while this mode is
        // active.
        if (ListUtils.isItem(item, SongEditingActivity.goToMenuLabel)) {
            editor.enterGoToMode(true);
            editor.mainToolbar.setVisibility(View.GONE);
            editor.secondaryToolbar.setVisibility(View.GONE);
            return true;
        }
        if (ListUtils.isItem(item, SongEditingActivity.editSongInfoLabel)) {
            editor.startActivity(new Intent(editor, SongInfoEditingActivity.class));
        } else if (ListUtils.isItem(item, SongEditingActivity.formatSongLabel)) {
            // Both static settings flags are cleared, and the song's format rectangle is set from
            // the editor's base track height, spacing and note height, before the settings screen
            // is started.
            AppSettings.settingsDirty = false;
            AppSettings.isDefaultSettings = false;
            ScoreRect rect = editor.currentSong.format;
            rect.height = editor.baseTrackHeight;
            rect.baseline = editor.baseSpacing;
            rect.bottom = editor.baseNoteHeight;
            editor.startActivity(new Intent(editor, SettingActivity.class));
        } else if (ListUtils.isItem(item, SongEditingActivity.editSelectedMeasureLabel)) {
            // The measure editor needs a selected measure; with none, only message is set, and the
            // shared tail shows it with a learn-more button.
            if (editor.activeSelection != null) {
                editor.startActivity(new Intent(editor, MeasureEditingActivity.class));
            } else {
                message = editor.getString(R.string.please_select_a_measure_to_use_this_feature);
            }
        } else if (ListUtils.isItem(item, SongEditingActivity.editSelectedTrackLabel)) {
            // -1 means no staff is selected. Popups are hidden before the lyric-lines screen
            // opens.
            if (editor.selectedTrackIndex != -1) {
                editor.hidePopups();
                editor.startActivity(new Intent(editor, LyricLinesEditingActivity.class));
            } else {
                message = editor.getString(R.string.please_select_a_staff_to_use_this_feature);
            }
        } else if (ListUtils.isItem(item, SongEditingActivity.editSelectedNotesLabel)) {
            // An empty note selection sets the matching message instead of opening the notes
            // editor.
            if (editor.editState.selectedNotes.size() != 0) {
                editor.startActivity(new Intent(editor, NotesEditingActivity.class));
            } else {
                message = editor.getString(R.string.please_select_notes_to_use_this_feature);
            }
        } else if (ListUtils.isItem(item, SongEditingActivity.insertMeasuresLabel)) {
            // The insert-measures panel is built once, stored in editor.clefState, and refilled on
            // every later click.
            if (editor.clefState == null) {
                editor.clefState = new InsertMeasuresDialog(editor.rootLayout, new SongPreviewController(editor));
            }
            // computeRange turns the selected notes or measure into a measure range, range[0] the
            // first and range[1] the last index. insertBeforeIndex is the start clamped at 0 and
            // insertAfterIndex the larger of that and the end, so a range of {-1, -1} yields 0 for
            // both and {3, 5} yields 3 and 5.
            int[] range = InsertCellsAction.computeRange(editor.editState.selectedNotes, editor.activeSelection, editor.currentSong);
            InsertMeasuresDialog insertDialog = editor.clefState;
            Score song = editor.currentSong;
            int rangeStart = range[0];
            int rangeEnd = range[1];
            TextView beforeButton = insertDialog.beforeButton;
            insertDialog.score = song;
            insertDialog.insertAfterIndex = Math.max(insertDialog.insertBeforeIndex = Math.max(0, rangeStart), rangeEnd);
            // Flags a song with no measures; the measure-count slider restarts at 1 on each
            // opening.
            insertDialog.noMeasuresYet = song.measureCount() == 0;
            boolean hasPickup = song.hasPickup();
            insertDialog.measureSeekBar.setProgress(1);
            // Nothing can be inserted before a pickup measure
            boolean pickupStart = hasPickup && insertDialog.insertBeforeIndex == 0;
            boolean canInsertBefore = !pickupStart;
            // When the range starts at a pickup, the Before button is disabled, dimmed to 40%
            // alpha and not preselected; otherwise it is enabled at full alpha and insertBefore
            // starts true. The pickup switch is reset to off either way.
            beforeButton.setEnabled(canInsertBefore);
            beforeButton.setAlpha(pickupStart ? 0.4F : 1.0F);
            insertDialog.insertBefore = canInsertBefore;
            insertDialog.pickupSwitch.setChecked(false);
            // refresh runs only after the score and both indices are set. updateLayout then
            // receives the panel width and whether the panel is taller than it is wide.
            insertDialog.refresh();
            InsertMeasuresDialog shownDialog = editor.clefState;
            shownDialog.updateLayout(editor.panelWidth(), editor.panelHeight() > editor.panelWidth());
            View insertRoot = shownDialog.dialogView;
            insertRoot.setVisibility(View.VISIBLE);
            insertRoot.bringToFront();
        } else if (ListUtils.isItem(item, SongEditingActivity.extraToolLabel)) {
            editor.openExtraTool();
        } else if (ListUtils.isItem(item, SongEditingActivity.audioTracksLabel)) {
            editor.showAudioTracks();
        } else if (item.getItemId() == R.id.menu_item_piano_roll) {
            // The piano roll needs a selected staff and at least one visible staff; otherwise an
            // alert asks the user to select a staff.
            if (editor.selectedTrackIndex >= 0 && !editor.currentSong.altTracks.isEmpty()) {
                if (editor.isPlaying) {
                    editor.stopPlayback();
                }
                if (editor.pianoRollDialog == null) {
                    // Built once and kept in editor.pianoRollDialog; every opening below
                    // overwrites its data for the chosen staff.
                    editor.pianoRollDialog = new PianoRollDialog(editor.rootLayout, new SongEditingRefresher(editor));
                }
                // ListUtils.elementAt picks the staff from the visible list altTracks by
                // selectedTrackIndex, not from the full tracks list.
                Staff staff = (Staff) ListUtils.elementAt(editor.currentSong.altTracks, editor.selectedTrackIndex);
                PianoRollDialog pianoRoll = editor.pianoRollDialog;
                Score song = editor.currentSong;
                NoteEditorView noteView = pianoRoll.noteEditor;
                TextView[] gridLabels = pianoRoll.gridLabels;
                // The roll stops listening before its data is swapped; selectedNote receives the
                // staff being shown.
                pianoRoll.stopListening();
                pianoRoll.selectedNote = staff;
                // chords comes from ElementLayoutEdit.collectChords, and tickPositions gets one
                // slot per chord, filled by the measure loop below.
                pianoRoll.chords = ElementLayoutEdit.collectChords(staff);
                pianoRoll.tickPositions = new int[pianoRoll.chords.size()];
                // The cache maps each roll note id to its sounding length in ticks and is cleared
                // so it only describes this staff.
                HashMap cache = pianoRoll.cache;
                cache.clear();
                // Identity keys give each chord object its own list index even when two chords
                // compare equal, so the loop below finds a chord's slot by reference.
                IdentityHashMap chordIndexMap = new IdentityHashMap<>();
                for (int idx = 0; idx < pianoRoll.chords.size(); idx++) {
                    chordIndexMap.put((Chord) pianoRoll.chords.get(idx), idx);
                }
                // Grid sizes come from the first measure only: its time signature gives
                // measureTicks and its beat display gives beatTicks, each at least 1. With no
                // measures, or no time signature on the first one, the defaults are 1920 and 480,
                // four beats to a measure.
                Measure firstMeasure = staff.bars.isEmpty() ? null : (Measure) staff.bars.get(0);
                Duration firstDuration;
                int measureTicks;
                int beatTicks;
                if (firstMeasure != null && (firstDuration = firstMeasure.timeSignature) != null) {
                    measureTicks = Math.max(1, firstDuration.getTicks());
                    beatTicks = Math.max(1, firstMeasure.getBeatDisplay().getTicks());
                } else {
                    measureTicks = 1920;
                    beatTicks = 480;
                }
                // The horizontal scale follows the song tempo but never drops under 20 pixels per
                // beat.
                pianoRoll.pixelsPerBeat = Math.max(20, song.tempo);
                ArrayList notes = new ArrayList<>();
                // measureOffset is the absolute tick where the current measure begins; it grows by
                // each measure's span as the loop advances.
                int measureOffset = 0;
                for (Measure measure : (List<Measure>) staff.bars) {
                    int measureSpan = 0;
                    // The main and auxiliary note lists are walked as two parallel voices; a null
                    // list is skipped.
                    Iterator groupIterator = Arrays.asList(new List[]{measure.notes, measure.auxNotes}).iterator();
                    while (groupIterator.hasNext()) {
                        List group = (List) groupIterator.next();
                        if (group == null) {
                            continue;
                        }
                        Iterator noteIterator = group.iterator();
                        // Each voice restarts at the measure's first tick and advances by chord
                        // durations.
                        int tick = measureOffset;
                        while (noteIterator.hasNext()) {
                            Chord note = (Chord) noteIterator.next();
                            boolean grace = note.grace;
                            ArrayList noteList = note.notes;
                            // Grace chords are skipped before tick advances, so they take no time
                            // and add no roll notes.
                            if (grace) {
                                continue;
                            }
                            // A chord missing from chordIndexMap still advances tick below but
                            // adds nothing to the roll.
                            Integer index = (Integer) chordIndexMap.get(note);
                            if (index != null) {
                                pianoRoll.tickPositions[index] = tick;
                                // At most 64 notes per chord are taken, which keeps the id index *
                                // 64 + chordIndex unique per note: chord 3, note 2 gets id 194,
                                // and chord 4 starts at 256.
                                for (int chordIndex = 0; chordIndex < noteList.size() && chordIndex < 64; chordIndex++) {
                                    Note chordNote = (Note) noteList.get(chordIndex);
                                    // A play length of 0 adds nothing for that note; a negative
                                    // one falls back to the written duration. The result is raised
                                    // to at least 12 ticks, so a play length of 5 becomes 12.
                                    short playTicks = note.getPlayTicks();
                                    if (playTicks != 0) {
                                        if (playTicks <= 0) {
                                            playTicks = note.getDurationTicks();
                                        }
                                        int noteTicks = Math.max(12, playTicks);
                                        // Pitch is the note's MIDI pitch in the staff's clef, plus
                                        // the staff transposition unless the song uses concert
                                        // pitch, plus the chord's octave sign in semitones,
                                        // clamped to 0..127. For example, 60 with transposition -2
                                        // and an octave sign of 12 gives 70.
                                        int pitchOffset = chordNote.midiPitch(staff.clef);
                                        if (!song.useConcertPitch) {
                                            pitchOffset += staff.transposition;
                                        }
                                        int pitch = note.octaveSign.semitones() + pitchOffset;
                                        app.notes.Note rollNote = new app.notes.Note();
                                        rollNote.pitch = Math.max(0, Math.min(127, pitch));
                                        // Start is the chord's tick shifted by its playOffset and
                                        // never below 0; the duration is playLength when positive
                                        // and otherwise noteTicks.
                                        rollNote.tick = Math.max(0, tick + note.playOffset);
                                        int noteLen = note.playLength;
                                        if (noteLen <= 0) {
                                            noteLen = noteTicks;
                                        }
                                        rollNote.duration = noteLen;
                                        // Velocity comes from the score note; amplitude 0.7 and
                                        // hand 1 are the same for every roll note built here.
                                        rollNote.velocity = chordNote.velocity;
                                        rollNote.amplitude = 0.7f;
                                        rollNote.hand = 1;
                                        // Each chord owns 64 note ids
                                        cache.put(rollNote.flags = (index * 64) + chordIndex, noteTicks);
                                        notes.add(rollNote);
                                    }
                                }
                            }
                            // The written duration moves tick on even for chords that added no
                            // playable notes.
                            tick += note.getDurationTicks();
                        }
                        // A measure's span is its longest voice: voices of 1920 and 1440 ticks
                        // give 1920.
                        measureSpan = Math.max(measureSpan, tick - measureOffset);
                    }
                    // A measure with no timed chords still takes its time-signature length, or
                    // 1920 ticks without one, and at least 1, so the measures after it keep their
                    // positions.
                    if (measureSpan <= 0) {
                        Duration measureDuration = measure.timeSignature;
                        measureSpan = Math.max(1, measureDuration != null ? (int) measureDuration.getTicks() : 1920);
                    }
                    measureOffset += measureSpan;
                }
                // A staff with nothing to play only shows an alert, and the roll stays hidden.
                if (notes.isEmpty()) {
                    AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.piano_roll_no_notes), null);
                } else {
                    // Five grid choices: three fixed sizes labelled 1/16, 1/32 and 1/64, plus a
                    // third and a sixth of a beat labelled by NoteUtils.durationLabel. With
                    // beatTicks 480 the last two are 160 and 80.
                    pianoRoll.gridTicks = new int[]{120, 60, 30, beatTicks / 3, beatTicks / 6};
                    String[] labels = {"1/16", "1/32", "1/64", NoteUtils.durationLabel(pianoRoll.gridTicks[3]), NoteUtils.durationLabel(pianoRoll.gridTicks[4])};
                    for (int n = 0; n < pianoRoll.gridTicks.length; n++) {
                        gridLabels[n].setText(labels[n]);
                    }
                    // The saved grid is read from the app's shared preferences with 60 as default;
                    // gridIndex starts at 1, and the loop keeps the last matching option. With
                    // beatTicks 360 the options are 120, 60, 30, 120, 60, so a saved 60 selects
                    // index 4.
                    int savedGrid = pianoRoll.context.getSharedPreferences("scorecreator", 0).getInt("pianoRoll.gridTicks", 60);
                    pianoRoll.gridIndex = 1;
                    int opt = 0;
                    while (opt < pianoRoll.gridTicks.length) {
                        if (pianoRoll.gridTicks[opt] == savedGrid) {
                            pianoRoll.gridIndex = opt;
                        }
                        opt++;
                    }
                    // The chosen segment is highlighted, and the grid size is applied to the note
                    // editor both before and after setNotesWithGrid loads the notes with the
                    // measure and beat lengths.
                    FormViewUtils.setSegmentSelected(gridLabels[pianoRoll.gridIndex], gridLabels);
                    pianoRoll.noteEditor.setGridTicks(pianoRoll.currentGridTicks());
                    noteView.setNotesWithGrid(notes, measureTicks, beatTicks, false);
                    noteView.setGridTicks(pianoRoll.currentGridTicks());
                    // The roll opens with select mode off and no velocity selection. Undo and redo
                    // are emptied so history starts with this staff, and currentNotes receives
                    // copyNotes of the loaded notes as the starting state for updateUndoRedo.
                    noteView.setSelectMode(false);
                    pianoRoll.selectButton.setSelected(false);
                    pianoRoll.updateVelocityUi(null);
                    pianoRoll.undoStack.clear();
                    pianoRoll.redoStack.clear();
                    pianoRoll.currentNotes = NoteUtils.copyNotes(noteView.getNotes());
                    pianoRoll.updateUndoRedo();
                    // Other popups are hidden and the roll's width updated before its root view is
                    // shown on top.
                    editor.hidePopups();
                    PianoRollDialog shownRoll = editor.pianoRollDialog;
                    shownRoll.updateWidth();
                    View rollRoot = shownRoll.dialogView;
                    rollRoot.setVisibility(View.VISIBLE);
                    rollRoot.bringToFront();
                }
            } else {
                AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.please_select_a_staff_to_use_this_feature), null);
            }
        } else if (item.getItemId() == R.id.menu_item_automation) {
            // Playback is stopped here too; the automation panel is built once and kept in
            // editor.recordingHelper.
            if (editor.isPlaying) {
                editor.stopPlayback();
            }
            if (editor.recordingHelper == null) {
                editor.recordingHelper = new AutomationDialog(editor.rootLayout, new EditorCallbacks(editor));
            }
            // selectedStaff is the selected visible staff's index in the full tracks list, or -1
            // with no selection. The modulo keeps the index inside altTracks: index 5 with 4
            // visible staves picks the second one.
            int selectedStaff = -1;
            if (editor.selectedTrackIndex >= 0 && !editor.currentSong.altTracks.isEmpty()) {
                Score current = editor.currentSong;
                ArrayList staves = current.tracks;
                ArrayList visibleStaves = current.altTracks;
                selectedStaff = staves.indexOf(visibleStaves.get(editor.selectedTrackIndex % visibleStaves.size()));
            }
            AutomationDialog automation = editor.recordingHelper;
            Score song = editor.currentSong;
            Spinner trackSpinner = automation.trackSpinner;
            ArrayList rowIds = automation.rowIds;
            ArrayList trackIds = automation.trackIds;
            // After reset the per-song state is rebuilt: the level seek cache survives only when
            // the same Score object is shown again, while the Timeline model and the level, volume
            // and pan maps are new on every opening.
            automation.reset();
            if (automation.song != song) {
                automation.levelSeekCache.clear();
            }
            automation.song = song;
            automation.model = new Timeline(song);
            automation.levelCache = new HashMap<>();
            automation.volumeCache = new HashMap<>();
            automation.panCache = new HashMap<>();
            // rowIds gets one entry per staff, lower staves included, while trackIds and
            // trackNames skip accented staves, so the spinner's names line up with trackIds by
            // position.
            trackIds.clear();
            rowIds.clear();
            ArrayList trackNames = new ArrayList<>();
            for (int idx = 0; idx < song.tracks.size(); idx++) {
                Staff staff = (Staff) song.tracks.get(idx);
                rowIds.add(Integer.valueOf(idx));
                if (!staff.accented) {
                    trackIds.add(Integer.valueOf(idx));
                    trackNames.add(InstrumentTables.getShortName(staff.instrument));
                }
            }
            // Audio tracks get the ids -1, -2, ...; MIDI tracks -1001, -1002, ...
            for (int idx = 0; idx < song.audioTracks.size(); idx++) {
                int id = -(idx + 1);
                trackIds.add(Integer.valueOf(id));
                rowIds.add(Integer.valueOf(id));
                trackNames.add(((Track2) song.audioTracks.get(idx)).name);
            }
            // Audio and MIDI tracks go into both id lists, so each gets a slider row and a spinner
            // entry.
            for (int idx = 0; idx < song.midiTracks.size(); idx++) {
                int id = -(idx + 1000) - 1;
                trackIds.add(Integer.valueOf(id));
                rowIds.add(Integer.valueOf(id));
                trackNames.add(((Track) song.midiTracks.get(idx)).name);
            }
            // With no entries at all the panel is not shown; an alert reports that there is no
            // staff.
            if (!trackIds.isEmpty()) {
                float density = automation.density;
                Context context = automation.context;
                ViewGroup rowContainer = automation.rowContainer;
                // Rows are rebuilt from scratch: the container, the slider list and the
                // value-label list are cleared, then each rowIds entry adds one label, one 0..100
                // slider and one value label, in matching order.
                rowContainer.removeAllViews();
                ArrayList sliders = automation.sliders;
                sliders.clear();
                ArrayList valueLabels = automation.valueLabels;
                valueLabels.clear();
                int rowCount = rowIds.size();
                int row = 0;
                while (row < rowCount) {
                    Object rowId = rowIds.get(row);
                    row++;
                    int id = (Integer) rowId;
                    // Horizontal orientation (0), vertically centred children (gravity 16) and a
                    // 44dp minimum height scaled by the screen density.
                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(0);
                    rowLayout.setGravity(16);
                    rowLayout.setMinimumHeight(Math.round(44.0F * density));
                    TextView nameLabel = new TextView(context);
                    String rowName;
                    // Staff rows are named by instrument. An accented staff gets the lower-staff
                    // suffix, and a staff directly followed by an accented one gets the
                    // upper-staff suffix, so both halves of a pair are told apart.
                    if (id >= 0 && id < automation.song.tracks.size()) {
                        Staff staff = (Staff) automation.song.tracks.get(id);
                        rowName = InstrumentTables.getShortName(staff.instrument);
                        if (staff.accented) {
                            rowName = StringUtils.builder(rowName, " (")
                                    .append(context.getString(R.string.automation_levels_lower_staff)).append(")")
                                    .toString();
                        } else {
                            int next = id + 1;
                            if (next < automation.song.tracks.size() && ((Staff) automation.song.tracks.get(next)).accented) {
                                rowName = StringUtils.builder(rowName, " (")
                                        .append(context.getString(R.string.automation_levels_upper_staff))
                                        .append(")").toString();
                            }
                        }
                    } else if (id >= 0) {
                        // A non-negative id at or beyond the track count gets an empty name.
                        if (id < automation.song.tracks.size()) {
                            rowName = InstrumentTables.getShortName(((Staff) automation.song.tracks.get(id)).instrument);
                        } else {
                            rowName = "";
                        }
                    } else {
                        // Negative ids are resolved through AutomationDialog's helpers: a
                        // non-negative MIDI index names a MIDI track, anything else is read as an
                        // audio track index. An index past the end of its list gives an empty
                        // name.
                        int midiIndex = AutomationDialog.midiTrackIndex(id);
                        if (midiIndex >= 0) {
                            if (midiIndex < automation.song.midiTracks.size()) {
                                rowName = ((Track) automation.song.midiTracks.get(midiIndex)).name;
                            } else {
                                rowName = "";
                            }
                        } else {
                            int audioIndex = AutomationDialog.audioTrackIndex(id);
                            if (audioIndex < automation.song.audioTracks.size()) {
                                rowName = ((Track2) automation.song.audioTracks.get(audioIndex)).name;
                            } else {
                                rowName = "";
                            }
                        }
                    }
                    nameLabel.setText(rowName);
                    // Unit 2 is scale-independent pixels. The label takes zero width with weight 1
                    // and wraps its height, showing at most two lines.
                    nameLabel.setTextSize(2, 16.0F);
                    nameLabel.setTextColor(context.getColor(R.color.sc_text));
                    nameLabel.setMaxLines(2);
                    rowLayout.addView(nameLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
                    // The slider runs 0..100 with the form drawables, 14dp side padding and a 4dp
                    // track, takes weight 1.2 next to the label's 1, and reuses the row name as
                    // its content description.
                    SeekBar bar = new SeekBar(context);
                    bar.setMax(100);
                    bar.setSplitTrack(false);
                    bar.setBackground(null);
                    float padding = 14.0F * density;
                    bar.setPadding(Math.round(padding), 0, Math.round(padding), 0);
                    float barHeight = 4.0F * density;
                    bar.setMinHeight(Math.round(barHeight));
                    bar.setMaxHeight(Math.round(barHeight));
                    bar.setProgressDrawable(context.getDrawable(R.drawable.form_slider_progress));
                    bar.setThumb(context.getDrawable(R.drawable.form_slider_thumb));
                    bar.setContentDescription(nameLabel.getText());
                    rowLayout.addView(bar, new LinearLayout.LayoutParams(0, Math.round(31.0F * density), 1.2F));
                    TextView valueLabel = new TextView(context);
                    valueLabel.setTextSize(2, 16.0F);
                    valueLabel.setTextColor(context.getColor(R.color.sc_accent_text));
                    // Gravity 8388613 is END, and the tnum font feature gives digits equal widths
                    // so the value does not shift as it changes; the label is a fixed 40dp wide.
                    valueLabel.setGravity(8388613);
                    valueLabel.setFontFeatureSettings("tnum");
                    rowLayout.addView(valueLabel, new LinearLayout.LayoutParams(Math.round(40.0F * density), -2));
                    // Each slider's listener is bound to the panel and to this row's id, which
                    // ties a slider change to its staff or track.
                    bar.setOnSeekBarChangeListener(new SeekBarListener(automation, id));
                    rowContainer.addView(rowLayout);
                    sliders.add(bar);
                    valueLabels.add(valueLabel);
                }
                // The spinner selects the selected staff's position in trackIds. If that staff is
                // absent, as an accented lower staff is, and its index is above 0, the staff
                // before it is tried, so a missing staff 3 falls back to staff 2. Any remaining
                // miss ends at entry 0, and the result is stored in selectedIndex.
                FormViewUtils.setSpinnerItems(trackSpinner, trackNames);
                int indexOf = trackIds.indexOf(selectedStaff);
                trackSpinner.setSelection(automation.selectedIndex = Math.max(0,
                        indexOf < 0 && selectedStaff > 0 ? trackIds.indexOf(Integer.valueOf(selectedStaff - 1)) : indexOf));
                // Dragging is cleared and the lane view gets the panel's stored playhead tick
                // before rows and values are redrawn.
                automation.dragging = false;
                automation.laneView.setPlayheadTick(automation.playheadTick);
                automation.refreshRows(false);
                automation.updateValues();
                editor.hidePopups();
                AutomationDialog shownAutomation = editor.recordingHelper;
                View automationRoot = shownAutomation.dialogView;
                automationRoot.setVisibility(View.VISIBLE);
                automationRoot.bringToFront();
                // The posted task is queued on the root view after it becomes visible and runs on
                // a later pass of the UI thread; onShown runs straight away.
                automationRoot.post(new androidx.lifecycle.e0_2(shownAutomation, 22));
                shownAutomation.onShown();
            } else {
                AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.bounce_staff_no_staff), null);
            }
        } else if (item.getItemId() == R.id.menu_item_mixing_course) {
            // Started for a result with request code 7302 and a fromEditor extra set to true.
            Intent intent = new Intent(editor, MixingCourseActivity.class);
            intent.putExtra("fromEditor", true);
            editor.startActivityForResult(intent, 7302);
        } else if (ListUtils.isItem(item, SongEditingActivity.quickGuideLabel)) {
            editor.startActivity(new Intent(editor, QuickGuideNewActivity.class));
        } else if (ListUtils.isItem(item, SongEditingActivity.tutorialsLabel)) {
            editor.startActivity(new Intent(editor, TutorialsActivity.class));
        } else if (ListUtils.isItem(item, SongEditingActivity.helpLabel)) {
            editor.startActivity(new Intent(editor, HelpActivity.class));
        } else if (ListUtils.isItem(item, SongEditingActivity.faqLabel)) {
            editor.startActivity(new Intent(editor, FAQActivity.class));
        } else if (ListUtils.isItem(item, SongEditingActivity.demoVideosLabel)) {
            // Demo videos restart from index and section 0 with the videos caption before
            // playQuickGuide runs.
            editor.currentIndex = 0;
            editor.captionText2.setText(R.string.quick_guide_videos);
            editor.quickGuideVideo.setVisibility(View.VISIBLE);
            editor.overlayPanel.setVisibility(View.VISIBLE);
            editor.currentSection = 0;
            editor.playQuickGuide();
        }
        // Shared tail for every branch that did not return early: the overlay panel is hidden, and
        // a pending message is shown in a cancelable dialog whose learn-more button hands the
        // message and this listener to DialogClickHandler.
        editor.overlayPanel.setVisibility(View.GONE);
        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(editor);
            builder.setTitle("");
            builder.setMessage(message).setCancelable(true).setNegativeButton(editor.getString(R.string.question_ok), new DismissClickListener(7)).setPositiveButton(editor.getString(R.string.learn_more), new DialogClickHandler(message, 1, this)).create().show();
            return true;
        }
        return true;
    }

    /**
     * Mode 0 goes to handleMenuItem. Any other mode stops playback and handles the editing menu
     * here, matching the note-entry toggle by its title and every other item by resource id. Each
     * path returns true.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (this.mode) {
            case 0:
                return handleMenuItem(item);
            default: {
                SongEditingActivity editor = activity;
                if (editor.isPlaying) {
                    editor.stopPlayback();
                }
                // Matched against the localized string, so the item's title must equal that
                // resource's text.
                if (ListUtils.isItem(item, editor.getString(R.string.change_note_entry_mode))) {
                    editor.changeNoteEntryMode();
                } else {
                    int menuId = item.getItemId();
                    // Built once and kept in lockLyricsOverlay; each opening copies the current
                    // lock state and the panel width into it.
                    if (menuId == R.id.menu_item_lock_lyrics) {
                        if (editor.lockLyricsOverlay == null) {
                            editor.lockLyricsOverlay = new LockLyricsDialog(editor.rootLayout, new SongEditingRefresher(editor));
                        }
                        LockLyricsDialog lockDialog = editor.lockLyricsOverlay;
                        boolean locked = editor.editState.lyricsLocked;
                        int availableWidth = editor.panelWidth();
                        lockDialog.setLocked(locked);
                        lockDialog.setWidthDp(availableWidth);
                        View lockRoot = lockDialog.root;
                        lockRoot.setVisibility(View.VISIBLE);
                        lockRoot.bringToFront();
                    } else if (item.getItemId() == R.id.menu_item_suggest_chords || item.getItemId() == R.id.menu_item_create_accompaniment || item.getItemId() == R.id.menu_item_convert_accompaniment || item.getItemId() == R.id.menu_item_delete_accompaniment || item.getItemId() == R.id.menu_item_convert_accompaniment_midi || item.getItemId() == R.id.menu_item_accompaniment_sections || item.getItemId() == R.id.menu_item_harmony_voice) {
                        if (!editor.isEditingBlocked()) {
                            editor.hidePopups();
                            if (item.getItemId() == R.id.menu_item_suggest_chords) {
                                if (editor.suggestChordsDialog == null) {
                                    editor.suggestChordsDialog = new SuggestChordsDialog(editor.rootLayout, new EditorCallbacks(editor));
                                }
                                // The replace row is shown only when the song already has chords,
                                // and its switch starts off; the panel opens at level 0 with the
                                // current premium status.
                                SuggestChordsDialog suggestDialog = editor.suggestChordsDialog;
                                boolean hasChords = RhythmArranger.songHasChords(editor.currentSong);
                                boolean premium = Licensing.isPremium();
                                int availableWidth = editor.panelWidth();
                                View suggestRoot = suggestDialog.root;
                                suggestDialog.premium = premium;
                                suggestDialog.setLevel(0);
                                suggestDialog.replaceRow.setVisibility(hasChords ? View.VISIBLE : View.GONE);
                                suggestDialog.replaceSwitch.setChecked(false);
                                suggestDialog.setWidthDp(availableWidth);
                                suggestRoot.setVisibility(View.VISIBLE);
                                suggestRoot.bringToFront();
                            } else if (item.getItemId() == R.id.menu_item_harmony_voice) {
                                if (editor.harmonyPanel == null) {
                                    editor.harmonyPanel = new HarmonyVoicePanel(editor.rootLayout, new ActivityFinishCallback(editor));
                                }
                                // A measure scope exists only with selected notes: computeRange
                                // gives the first and last measure index, and the selected visible
                                // staff becomes the default source. Without a selection both ends
                                // stay -1 and the measures row is hidden.
                                ArrayList selectedNotes = editor.editState.selectedNotes;
                                int scopeStart = -1;
                                Staff sourceStaff = null;
                                int scopeEnd = -1;
                                if (selectedNotes != null && !selectedNotes.isEmpty()) {
                                    if (editor.selectedTrackIndex >= 0 && !editor.currentSong.altTracks.isEmpty()) {
                                        sourceStaff = (Staff) ListUtils.elementAt(editor.currentSong.altTracks, editor.selectedTrackIndex);
                                    }
                                    int[] range = InsertCellsAction.computeRange(editor.editState.selectedNotes, editor.activeSelection, editor.currentSong);
                                    scopeStart = range[0];
                                    scopeEnd = range[1];
                                }
                                HarmonyVoicePanel harmony = editor.harmonyPanel;
                                Score currentSong = editor.currentSong;
                                int availableWidth = editor.panelWidth();
                                View harmonyRoot = harmony.dialogView;
                                Context context = harmony.context;
                                Spinner staffSpinner = harmony.staffSpinner;
                                // Only non-accompaniment staves are offered. Each label is the
                                // staff's 1-based position in the full tracks list and its own
                                // name, or the instrument's short name when the name is null or
                                // empty, such as "3. Flute".
                                harmony.staffItems = currentSong.nonAccompanimentTracks();
                                ArrayList staffLabels = new ArrayList<>();
                                ArrayList harmonyStaves = harmony.staffItems;
                                int staffCount = harmonyStaves.size();
                                int staffIdx = 0;
                                while (staffIdx < staffCount) {
                                    Object entry = harmonyStaves.get(staffIdx);
                                    staffIdx++;
                                    Staff s = (Staff) entry;
                                    String staffName = s.name;
                                    String n = staffName != null && staffName.length() > 0 ? s.name : InstrumentTables.getShortName(s.instrument);
                                    staffLabels.add(String.format(Locale.getDefault(), "%d. %s", Integer.valueOf(currentSong.tracks.indexOf(s) + 1), n));
                                }
                                FormViewUtils.setSpinnerItems(staffSpinner, staffLabels);
                                // The source staff is preselected when it is in the list;
                                // otherwise, or with no source, entry 0 is.
                                staffSpinner.setSelection(Math.max(0, sourceStaff != null ? harmony.staffItems.indexOf(sourceStaff) : -1));
                                harmony.voiceCount = currentSong.measureCount();
                                // Displayed measure numbers are index + 1 without a pickup and the
                                // index itself with one, so index 4 shows as 5 or 4. One measure
                                // uses the single-measure text, a range the from-to text, and no
                                // scope an empty label.
                                int numberOffset = !currentSong.hasPickup() ? 1 : 0;
                                harmony.selectedStaffIndex = scopeStart;
                                harmony.selectedTypeIndex = scopeEnd;
                                harmony.measuresRow.setVisibility(scopeStart < 0 ? View.GONE : View.VISIBLE);
                                harmony.setMeasuresAll(false);
                                String titleText;
                                if (scopeStart < 0) {
                                    titleText = "";
                                } else if (scopeStart == scopeEnd) {
                                    titleText = String.format(context.getString(R.string.harmony_voice_measures_one), Integer.valueOf(scopeStart + numberOffset));
                                } else {
                                    titleText = String.format(context.getString(R.string.harmony_voice_measures_range), Integer.valueOf(scopeStart + numberOffset), Integer.valueOf(scopeEnd + numberOffset));
                                }
                                harmony.measuresSelectedLabel.setText(titleText);
                                // The type resets to the first harmony voice, and its label is set
                                // before refreshVoiceType and the width update.
                                harmony.typeSpinner.setSelection(0);
                                harmony.typeNoteLabel.setText(HarmonyVoicePanel.HARMONY_VOICE_LABELS[0]);
                                harmony.refreshVoiceType();
                                harmony.setDialogWidth(availableWidth);
                                harmonyRoot.setVisibility(View.VISIBLE);
                                harmonyRoot.bringToFront();
                            } else if (item.getItemId() == R.id.menu_item_create_accompaniment) {
                                // Checks run in order: measures empty in every melody staff, then
                                // a song without chords, then first-staff measures with notes but
                                // no chord. Only when all pass are chords hidden and the
                                // accompaniment created.
                                Score song = editor.currentSong;
                                Random random = RhythmArranger.RANDOM;
                                ArrayList staffLabelCounts = song.nonAccompanimentTracks();
                                // maxMeasures is the longest non-accompaniment staff's bar count;
                                // a measure index beyond a shorter staff's end counts as empty for
                                // that staff. Any fully empty index blocks creation with an alert
                                // listing them through formatTrackList.
                                int maxMeasures = 0;
                                Iterator maxIterator = staffLabelCounts.iterator();
                                while (maxIterator.hasNext()) {
                                    Staff s = (Staff) maxIterator.next();
                                    maxMeasures = Math.max(maxMeasures, s.bars.size());
                                }
                                // Measures that are empty in every staff
                                ArrayList emptyMeasures = new ArrayList<>();
                                for (int measureIdx = 0; measureIdx < maxMeasures; measureIdx++) {
                                    Iterator trackIterator = staffLabelCounts.iterator();
                                    boolean hasNotes = false;
                                    while (true) {
                                        if (!trackIterator.hasNext()) {
                                            break;
                                        }
                                        Staff s = (Staff) trackIterator.next();
                                        if (measureIdx < s.bars.size() && !((Measure) s.bars.get(measureIdx)).isEmpty()) {
                                            hasNotes = true;
                                            break;
                                        }
                                    }
                                    if (!hasNotes) {
                                        emptyMeasures.add(Integer.valueOf(measureIdx));
                                    }
                                }
                                if (!emptyMeasures.isEmpty()) {
                                    AdSignalUtils.showAlertDialog(editor, String.format(editor.getString(R.string.accompaniment_empty_measures), editor.formatTrackList(emptyMeasures)), null);
                                } else if (RhythmArranger.songHasChords(editor.currentSong)) {
                                    Score currentSong = editor.currentSong;
                                    ArrayList measureList = new ArrayList<>();
                                    // Only the first staff is checked for measures that have notes
                                    // but no chord, and with a pickup its index 0 is skipped. Any
                                    // hit opens a dialog offering review, add chords or continue,
                                    // handled by listener codes 5, 8 and 9.
                                    if (currentSong.tracks.size() != 0) {
                                        Staff s = (Staff) currentSong.tracks.get(0);
                                        boolean skipFirst = currentSong.hasPickup();
                                        for (int measureIdx = 0; measureIdx < s.bars.size(); measureIdx++) {
                                            Measure m = (Measure) s.bars.get(measureIdx);
                                            if (!skipFirst || measureIdx != 0) {
                                                if (!m.isEmpty() && !RhythmArranger.measureHasChord(m)) {
                                                    measureList.add(Integer.valueOf(measureIdx));
                                                }
                                            }
                                        }
                                    }
                                    if (!measureList.isEmpty()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(editor);
                                        builder.setMessage(String.format(editor.getString(R.string.accompaniment_missing_chords), editor.formatTrackList(measureList))).setCancelable(false).setNegativeButton(editor.getString(R.string.accompaniment_review_chords), new DialogCancelListener(5)).setNeutralButton(editor.getString(R.string.accompaniment_add_chords), new SongDialogClickListener(editor, 8)).setPositiveButton(editor.getString(R.string.accompaniment_continue), new SongDialogClickListener(editor, 9)).create().show();
                                    } else {
                                        editor.chordsVisible = false;
                                        editor.createAccompaniment();
                                    }
                                } else {
                                    // A song with no chords at all offers review or add chords,
                                    // with listener codes 4 and 6.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(editor);
                                    builder.setMessage(editor.getString(R.string.accompaniment_no_chords)).setCancelable(false).setNegativeButton(editor.getString(R.string.accompaniment_review_chords), new DialogCancelListener(4)).setPositiveButton(editor.getString(R.string.accompaniment_add_chords), new SongDialogClickListener(editor, 6)).create().show();
                                }
                            } else if (item.getItemId() == R.id.menu_item_accompaniment_sections) {
                                // The sections panel opens only when the song has accompaniment
                                // settings; otherwise the item does nothing.
                                if (editor.currentSong.accompaniment != null) {
                                    if (editor.accompanimentSectionsDialog == null) {
                                        editor.accompanimentSectionsDialog = new AccompanimentSectionsDialog(editor.rootLayout, new SongPreviewController(editor));
                                    }
                                    AccompanimentSectionsDialog sectionsDialog = editor.accompanimentSectionsDialog;
                                    Score currentSong = editor.currentSong;
                                    int availableWidth = editor.panelWidth();
                                    View sectionsRoot = sectionsDialog.root;
                                    Context context = sectionsDialog.context;
                                    ArrayList sectionSpinners = sectionsDialog.sectionRows;
                                    ViewGroup sectionContainer = sectionsDialog.rowsLayout;
                                    SongSettings settings = currentSong.accompaniment;
                                    ArrayList songInstruments;
                                    // songInstruments lists the accompaniment's instruments and is
                                    // used both as the chip options and as each section's default
                                    // choice.
                                    if (settings != null) {
                                        songInstruments = settings.instruments;
                                    } else {
                                        songInstruments = new ArrayList<>();
                                    }
                                    sectionContainer.removeAllViews();
                                    sectionSpinners.clear();
                                    // Section names and start measures both come from
                                    // swingMeasureIndices; rows stop at the shorter of the two
                                    // lists.
                                    ArrayList markers = sectionNames(currentSong);
                                    ArrayList measureStarts = currentSong.swingMeasureIndices();
                                    LayoutInflater inflater = LayoutInflater.from(context);
                                    int sectionIdx = 0;
                                    while (sectionIdx < markers.size() && sectionIdx < measureStarts.size()) {
                                        String name = (String) markers.get(sectionIdx);
                                        int startMeasure = (Integer) measureStarts.get(sectionIdx);
                                        // A section ends just before the next one starts, or at
                                        // the last measure. A section starting at measure 8 with
                                        // the next at 12 ends at measure 11.
                                        int endMeasure = (sectionIdx + 1 < measureStarts.size() ? (Integer) measureStarts.get(sectionIdx + 1) : currentSong.measureCount()) - 1;
                                        View rowView = inflater.inflate(R.layout.row_accompaniment_section, sectionContainer, false);
                                        // Displayed numbers add 1 without a pickup, stay at least
                                        // 1, and the end never shows before the start. A last
                                        // section starting at index 12 in a 16-measure song
                                        // without a pickup ends at index 15 and shows 13 to 16.
                                        int startNumber = Math.max(1, startMeasure + (currentSong.hasPickup() ? 0 : 1));
                                        int endNumber = Math.max(startNumber, endMeasure + (currentSong.hasPickup() ? 0 : 1));
                                        // A null or blank name is replaced by the 1-based section
                                        // number.
                                        String title = name != null && name.trim().length() > 0 ? name : String.valueOf(sectionIdx + 1);
                                        TextView titleLabel = (TextView) rowView.findViewById(R.id.lblSectionTitle);
                                        Locale.getDefault();
                                        titleLabel.setText(title + " (" + String.format(context.getString(R.string.accompaniment_sections_measures), Integer.valueOf(startNumber), Integer.valueOf(endNumber)) + ")");
                                        SpinnerHolder holder = new SpinnerHolder();
                                        sectionIdx++;
                                        holder.position = sectionIdx;
                                        PatternSetting existing;
                                        if (settings != null) {
                                            existing = (PatternSetting) settings.sections.get(sectionIdx);
                                        } else {
                                            existing = null;
                                        }
                                        // Density entries come from the resource array. Entry 0 is
                                        // used when there is no stored setting or its level is
                                        // negative; otherwise the stored level + 1, so level 2
                                        // selects entry 3.
                                        FormViewUtils.setSpinnerFromResource(holder.spinner = (Spinner) rowView.findViewById(R.id.cbSectionDensity), R.array.array_accompaniment_section_densities);
                                        holder.spinner.setSelection(existing != null && existing.densityLevel() >= 0 ? existing.densityLevel() + 1 : 0);
                                        ((AccompanimentTileRow) (holder.spinnerData = new ChipSelector((AccompanimentTileRow) rowView.findViewById(R.id.loSectionChips), null)).row).setColumns(6);
                                        // The chips offer every song instrument in six columns;
                                        // the section's own items are preselected, or every
                                        // instrument when it has no setting or no item list.
                                        ArrayList selectedInstruments;
                                        if (existing == null || (selectedInstruments = existing.items) == null) {
                                            selectedInstruments = songInstruments;
                                        }
                                        holder.spinnerData.setOptions(songInstruments, selectedInstruments);
                                        sectionSpinners.add(holder);
                                        sectionContainer.addView(rowView);
                                    }
                                    sectionsDialog.setWidthDp(availableWidth);
                                    sectionsRoot.setVisibility(View.VISIBLE);
                                    sectionsRoot.bringToFront();
                                }
                            } else if (item.getItemId() == R.id.menu_item_convert_accompaniment) {
                                if (editor.convertDialog == null) {
                                    editor.convertDialog = new ConvertAccompanimentDialog(editor.rootLayout, new ActivityFinishCallback(editor));
                                }
                                ConvertAccompanimentDialog convertDialog = editor.convertDialog;
                                Score currentSong = editor.currentSong;
                                // Only accompaniment staves with the tied flag contribute a part
                                // name. The HashSet drops duplicates, and the loop over the first
                                // six INSTRUMENT_NAMES puts the parts in that fixed order; every
                                // listed part starts selected.
                                HashSet presentInstruments = new HashSet<>();
                                Iterator instrumentStaffIterator = currentSong.accompanimentStaves().iterator();
                                while (instrumentStaffIterator.hasNext()) {
                                    Staff s = (Staff) instrumentStaffIterator.next();
                                    String inst = !s.tied ? null : RhythmArranger.partName(s.instrument);
                                    if (inst != null) {
                                        presentInstruments.add(inst);
                                    }
                                }
                                ArrayList orderedInstruments = new ArrayList<>();
                                for (int ii = 0; ii < 6; ii++) {
                                    String part = SongSettings.INSTRUMENT_NAMES[ii];
                                    if (presentInstruments.contains(part)) {
                                        orderedInstruments.add(part);
                                    }
                                }
                                int availableWidth = editor.panelWidth();
                                convertDialog.chips.setOptions(orderedInstruments, orderedInstruments);
                                convertDialog.setWidthDp(availableWidth);
                                View dialogRoot = convertDialog.root;
                                dialogRoot.setVisibility(View.VISIBLE);
                                dialogRoot.bringToFront();
                            } else if (item.getItemId() == R.id.menu_item_convert_accompaniment_midi) {
                                // Full version only. The size of buildAccompaniment's result is
                                // counted as new MIDI tracks: an empty result does nothing, and a
                                // total above getLicensedMultiplier, such as 3 new plus 14
                                // existing against 16, shows the limit alert instead of the
                                // confirmation.
                                if (!Licensing.isFullVersion()) {
                                    AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.feature_only_available_full_version), null);
                                } else {
                                    ArrayList msgs = AccompanimentCommand.buildAccompaniment(editor.currentSong.accompanimentStaves(), editor.currentSong, editor);
                                    if (!msgs.isEmpty()) {
                                        int currentCount = editor.currentSong.midiTracks.size();
                                        if (msgs.size() + currentCount > SongFileUtils.getLicensedMultiplier()) {
                                            AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.midi_tracks_limit), null);
                                        } else {
                                            new AlertDialog.Builder(editor).setMessage(String.format(editor.getString(R.string.convert_accompaniment_midi_confirm), Integer.valueOf(msgs.size()))).setCancelable(true).setNegativeButton(editor.getString(R.string.question_cancel), new DialogCancelListener(2)).setPositiveButton(editor.getString(R.string.convert_accompaniment_button), new DialogClickListener(editor, msgs, 1)).create().show();
                                        }
                                    }
                                }
                            } else {
                                // The remaining id in this group is delete accompaniment,
                                // confirmed through listener code 4.
                                new AlertDialog.Builder(editor).setMessage(editor.getString(R.string.delete_accompaniment_confirm)).setCancelable(true).setNegativeButton(editor.getString(R.string.cancel), new DialogCancelListener(1)).setPositiveButton(editor.getString(R.string.delete_measures_button), new SongDialogClickListener(editor, 4)).create().show();
                            }
                        }
                    } else if (item.getItemId() == R.id.menu_item_show_sections) {
                        // The show-sections panel is built once and kept in editor.playbackEngine.
                        if (editor.playbackEngine == null) {
                            editor.playbackEngine = new ShowSectionsDialog(editor.rootLayout, new SongEditingRefresher(editor));
                        }
                        ShowSectionsDialog sectionsDialog = editor.playbackEngine;
                        Score currentSong = editor.currentSong;
                        Spinner toSpinner = sectionsDialog.toSpinner;
                        Context context = sectionsDialog.context;
                        Spinner fromSpinner = sectionsDialog.fromSpinner;
                        ArrayList sectionNames = new ArrayList<>();
                        // The whole song's sections, also while only a range of them is shown.
                        currentSong.runPreservingRange(() -> sectionNames.addAll(sectionNames(currentSong)));
                        // selection holds the section count. Labels are numbered from 1 with US
                        // digits, and an empty list gets one blank label so each spinner has an
                        // entry.
                        sectionsDialog.selection = sectionNames.size();
                        ArrayList sectionLabels = new ArrayList<>();
                        for (int candidateIdx = 0; candidateIdx < sectionNames.size(); candidateIdx++) {
                            sectionLabels.add(String.format(Locale.US, "%d. %s", candidateIdx + 1, sectionNames.get(candidateIdx)));
                        }
                        if (sectionLabels.isEmpty()) {
                            sectionLabels.add("");
                        }
                        // Events are suppressed while adapters and selections change and released
                        // before updateRangeViews; the to-spinner gets its own copy of the labels.
                        sectionsDialog.suppressEvents = true;
                        fromSpinner.setAdapter(new ArrayAdapter(context, R.layout.songs_spinner_item, sectionLabels));
                        toSpinner.setAdapter(new ArrayAdapter(context, R.layout.songs_spinner_item, new ArrayList(sectionLabels)));
                        // With a saved range, both spinners select rangeStart and rangeEnd minus
                        // 1, so those fields count from 1 (rangeEnd 3 selects the third label).
                        // Without one, the span runs from the first section to the last.
                        boolean rangeEnabled = currentSong.savedLeft != null;
                        sectionsDialog.rangeMode = rangeEnabled;
                        fromSpinner.setSelection(rangeEnabled ? (currentSong.savedLeft != null ? currentSong.rangeStart : 0) - 1 : 0);
                        toSpinner.setSelection(rangeEnabled ? (currentSong.savedLeft != null ? currentSong.rangeEnd : 0) - 1 : Math.max(0, sectionsDialog.selection - 1));
                        sectionsDialog.suppressEvents = false;
                        sectionsDialog.updateRangeViews();
                        ShowSectionsDialog shownSections = editor.playbackEngine;
                        // The panel gets the width and whether the panel is taller than it is
                        // wide.
                        shownSections.setSectionMode(editor.panelWidth(), editor.panelHeight() > editor.panelWidth());
                        View sectionsRoot = shownSections.dialogView;
                        sectionsRoot.setVisibility(View.VISIBLE);
                        sectionsRoot.bringToFront();
                    } else if (item.getItemId() == R.id.menu_item_bounce_staff) {
                        // Blocked editing does nothing, a song with no staves gets an alert, and
                        // canStartBounce decides whether the panel opens at all.
                        if (!editor.isEditingBlocked()) {
                            if (editor.currentSong.tracks.isEmpty()) {
                                AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.bounce_staff_no_staff), null);
                            } else if (editor.canStartBounce()) {
                                if (editor.isPlaying) {
                                    editor.stopPlayback();
                                }
                                editor.hidePopups();
                                if (editor.bounceDialog == null) {
                                    editor.bounceDialog = new BounceStaffDialog(editor.rootLayout, new CursorNotePlayer(editor));
                                }
                                int initialTrack;
                                // Same mapping as the automation panel: the selected visible
                                // staff's index in tracks, at least 0, or 0 with no selection.
                                if (editor.selectedTrackIndex >= 0 && !editor.currentSong.altTracks.isEmpty()) {
                                    Score song = editor.currentSong;
                                    ArrayList staves = song.tracks;
                                    ArrayList visibleStaves = song.altTracks;
                                    initialTrack = Math.max(0, staves.indexOf(visibleStaves.get(editor.selectedTrackIndex % visibleStaves.size())));
                                } else {
                                    initialTrack = 0;
                                }
                                BounceStaffDialog bounceStaffDialog = editor.bounceDialog;
                                Score currentSong = editor.currentSong;
                                int availableWidth = editor.panelWidth();
                                View bounceRoot = bounceStaffDialog.root;
                                Spinner trackSpinner = (Spinner) bounceStaffDialog.trackSpinner;
                                ArrayList trackLabels = new ArrayList<>();
                                // staffIndices maps spinner positions to track indices and lists
                                // only non-accented staves; an accented selection falls back to
                                // the staff before it, and any miss to entry 0.
                                ArrayList sliderCache = (ArrayList) bounceStaffDialog.staffIndices;
                                sliderCache.clear();
                                ArrayList staves = currentSong.tracks;
                                for (int staffIdx = 0; staffIdx < staves.size(); staffIdx++) {
                                    Staff s = (Staff) staves.get(staffIdx);
                                    if (!s.accented) {
                                        trackLabels.add(InstrumentTables.getShortName(s.instrument));
                                        sliderCache.add(Integer.valueOf(staffIdx));
                                    }
                                }
                                FormViewUtils.setSpinnerItems(trackSpinner, trackLabels);
                                int selectedTrackIndex = sliderCache.indexOf(initialTrack);
                                trackSpinner.setSelection(Math.max(0, selectedTrackIndex < 0 && initialTrack > 0 ? sliderCache.indexOf(Integer.valueOf(initialTrack - 1)) : selectedTrackIndex));
                                ((Spinner) bounceStaffDialog.modeSpinner).setSelection(0);
                                // The panel opens idle, at mode 0 and 0% progress.
                                bounceStaffDialog.setBusy(false);
                                ((ProgressBar) bounceStaffDialog.progressBar).setProgress(Math.max(0, Math.min(100, 0)));
                                bounceStaffDialog.setWidthDp(availableWidth);
                                bounceRoot.setVisibility(View.VISIBLE);
                                bounceRoot.bringToFront();
                            }
                        }
                    } else if (item.getItemId() != R.id.menu_item_record_audio && item.getItemId() != R.id.menu_item_record_midi) {
                        // The range tools need editing allowed and at least one measure. The side
                        // panel and overlay are hidden, then the measure toolbar opens on the page
                        // for the chosen item.
                        if (!editor.isEditingBlocked() && editor.currentSong.measureCount() != 0) {
                            editor.hidePopups();
                            if (editor.sidePanelShown) {
                                editor.sidePanel.setVisibility(View.GONE);
                            }
                            editor.overlayPanel.setVisibility(View.GONE);
                            // measureCount leaves out a pickup: 10 measures with a pickup give 9.
                            // Slider values are measure numbers, where a pickup is 0 and the first
                            // full measure is 1.
                            int measureCount = editor.currentSong.measureCount();
                            int hasPickup = editor.currentSong.hasPickup() ? 1 : 0;
                            if (hasPickup != 0) {
                                measureCount--;
                            }
                            int startProgress;
                            int endProgress;
                            // With selected notes, the range runs from the first selected note's
                            // measure to the last one's, each shifted by 1 without a pickup; with
                            // none both are -1 and each page picks its own start.
                            if (editor.editState.selectedNotes.size() > 0) {
                                Chord selectedNote = (Chord) editor.editState.selectedNotes.get(0);
                                startProgress = editor.currentSong.measureIndexOfNote(selectedNote);
                                if (hasPickup == 0) {
                                    startProgress++;
                                }
                                Chord selectedNote2 = (Chord) ListUtils.getFromEnd(editor.editState.selectedNotes, 1);
                                endProgress = editor.currentSong.measureIndexOfNote(selectedNote2);
                                if (hasPickup == 0) {
                                    endProgress++;
                                }
                            } else {
                                startProgress = -1;
                                endProgress = -1;
                            }
                            // Maxima are set before any progress because a SeekBar clamps progress
                            // into its range. Without a selection the end slider goes to the last
                            // measure.
                            editor.startMeasureSeekBar.setMax(measureCount);
                            editor.endMeasureSeekBar.setMax(measureCount);
                            if (endProgress >= 0) {
                                editor.endMeasureSeekBar.setProgress(endProgress);
                            } else {
                                editor.endMeasureSeekBar.setProgress(measureCount);
                            }
                            editor.showMeasureToolbar(true);
                            // Page 0: firstMeasure is 1 without a pickup and 0 with one, so
                            // measure 0 is in range only when a pickup exists. The key spinner
                            // starts at the song's current key.
                            if (ListUtils.isItem(item, SongEditingActivity.changeKeySignatureLabel)) {
                                editor.currentPage = 0;
                                editor.footerLayout.setVisibility(View.VISIBLE);
                                editor.bottomBar5.setVisibility(View.GONE);
                                editor.clefLayout.setVisibility(View.GONE);
                                editor.chordLayout.setVisibility(View.GONE);
                                editor.copyPasteMeasureLayout.setVisibility(View.GONE);
                                editor.logoView.setImageResource(R.drawable.ic_form_key_signature);
                                int firstMeasure = hasPickup ^ 1;
                                editor.startMeasureSeekBar.setMin(firstMeasure);
                                editor.endMeasureSeekBar.setMin(firstMeasure);
                                if (startProgress >= 0) {
                                    editor.startMeasureSeekBar.setProgress(startProgress);
                                } else {
                                    editor.startMeasureSeekBar.setProgress(firstMeasure);
                                }
                                editor.keySignatureSpinner.setSelection(Localization.indexOfKey(editor.currentSong.accidentals));
                            } else if (ListUtils.isItem(item, SongEditingActivity.changeTimeSignatureLabel)) {
                                // Page 1 sets the minimum to 1 whatever the pickup, so a pickup is
                                // never in range here and a start of 0 is lifted to 1.
                                editor.currentPage = 1;
                                editor.footerLayout.setVisibility(View.GONE);
                                editor.bottomBar5.setVisibility(View.VISIBLE);
                                editor.clefLayout.setVisibility(View.GONE);
                                editor.chordLayout.setVisibility(View.GONE);
                                editor.copyPasteMeasureLayout.setVisibility(View.GONE);
                                editor.logoView.setImageResource(R.drawable.ic_form_time_signature);
                                editor.startMeasureSeekBar.setMin(1);
                                editor.endMeasureSeekBar.setMin(1);
                                if (startProgress >= 0) {
                                    editor.startMeasureSeekBar.setProgress(Math.max(1, startProgress));
                                } else {
                                    editor.startMeasureSeekBar.setProgress(1);
                                }
                                SongEditingActivity.updateTimeSignatureUi(editor, editor.currentSong.timeSignature);
                            } else if (ListUtils.isItem(item, SongEditingActivity.changeClefLabel)) {
                                // The clef page needs a selected staff; without one the tool is
                                // cancelled, an alert shown and the method returns. Its maxima
                                // come from that staff's own bar count minus a pickup, and the
                                // clef spinner takes ordinals 1 and 2 as they are, with 0 and any
                                // other ordinal shown as entry 0.
                                if (editor.selectedTrackIndex == -1) {
                                    editor.btnCancelToolPressed(null);
                                    AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.please_select_a_staff_to_change_clef), null);
                                    return true;
                                }
                                editor.currentPage = 2;
                                editor.focusedIndex = editor.selectedTrackIndex;
                                editor.footerLayout.setVisibility(View.GONE);
                                editor.bottomBar5.setVisibility(View.GONE);
                                editor.clefLayout.setVisibility(View.VISIBLE);
                                editor.chordLayout.setVisibility(View.GONE);
                                editor.copyPasteMeasureLayout.setVisibility(View.GONE);
                                editor.logoView.setImageResource(R.drawable.ic_form_clef);
                                int firstMeasure = hasPickup ^ 1;
                                editor.startMeasureSeekBar.setMin(firstMeasure);
                                editor.endMeasureSeekBar.setMin(firstMeasure);
                                if (startProgress >= 0) {
                                    editor.startMeasureSeekBar.setProgress(startProgress);
                                } else {
                                    editor.startMeasureSeekBar.setProgress(firstMeasure);
                                }
                                Staff selectedStaff = (Staff) ListUtils.elementAt(editor.currentSong.altTracks, editor.selectedTrackIndex);
                                int totalMeasures = selectedStaff.bars.size();
                                if (editor.currentSong.hasPickup()) {
                                    totalMeasures--;
                                }
                                editor.startMeasureSeekBar.setMax(totalMeasures);
                                editor.endMeasureSeekBar.setMax(totalMeasures);
                                if (endProgress >= 0) {
                                    editor.endMeasureSeekBar.setProgress(endProgress);
                                } else {
                                    editor.endMeasureSeekBar.setProgress(measureCount);
                                }
                                int ordinal = selectedStaff.clef.ordinal();
                                int clefIndex;
                                if (ordinal != 0) {
                                    if (ordinal == 1) {
                                        clefIndex = 1;
                                    } else if (ordinal == 2) {
                                        clefIndex = 2;
                                    } else {
                                        clefIndex = 0;
                                    }
                                } else {
                                    clefIndex = 0;
                                }
                                editor.clefSpinner.setSelection(clefIndex);
                            } else if (ListUtils.isItem(item, SongEditingActivity.changeTempoLabel)) {
                                // Page 3 fills the tempo input with the song's current tempo.
                                editor.currentPage = 3;
                                editor.footerLayout.setVisibility(View.GONE);
                                editor.bottomBar5.setVisibility(View.GONE);
                                editor.clefLayout.setVisibility(View.GONE);
                                editor.chordLayout.setVisibility(View.VISIBLE);
                                editor.copyPasteMeasureLayout.setVisibility(View.GONE);
                                editor.logoView.setImageResource(R.drawable.ic_form_tempo);
                                int firstMeasure = hasPickup ^ 1;
                                editor.startMeasureSeekBar.setMin(firstMeasure);
                                editor.endMeasureSeekBar.setMin(firstMeasure);
                                if (startProgress >= 0) {
                                    editor.startMeasureSeekBar.setProgress(startProgress);
                                } else {
                                    editor.startMeasureSeekBar.setProgress(firstMeasure);
                                }
                                editor.editTextInput.setText(String.valueOf(editor.currentSong.tempo));
                            } else if (ListUtils.isItem(item, SongEditingActivity.copyPasteMeasureLabel)) {
                                // Page 4 adds a destination slider from firstMeasure to
                                // measureCount + 1 that starts at its maximum, one past the last
                                // measure; contentView is shown only when hasCopyOptions is true.
                                editor.currentPage = 4;
                                editor.footerLayout.setVisibility(View.GONE);
                                editor.bottomBar5.setVisibility(View.GONE);
                                editor.clefLayout.setVisibility(View.GONE);
                                editor.chordLayout.setVisibility(View.GONE);
                                editor.copyPasteMeasureLayout.setVisibility(View.VISIBLE);
                                editor.logoView.setImageResource(R.drawable.ic_form_copy);
                                int firstMeasure = hasPickup ^ 1;
                                editor.startMeasureSeekBar.setMin(firstMeasure);
                                editor.endMeasureSeekBar.setMin(firstMeasure);
                                editor.seekBar.setMin(firstMeasure);
                                if (startProgress >= 0) {
                                    editor.startMeasureSeekBar.setProgress(startProgress);
                                } else {
                                    editor.startMeasureSeekBar.setProgress(firstMeasure);
                                }
                                editor.seekBar.setMax(measureCount + 1);
                                editor.seekBar.setProgress(measureCount + 1);
                                boolean hasNext = editor.currentSong.hasCopyOptions();
                                editor.contentView.setVisibility(hasNext ? View.VISIBLE : View.GONE);
                            } else if (ListUtils.isItem(item, SongEditingActivity.deleteMeasuresLabel)) {
                                // Page 5 shows no value panel; without a selected range the end
                                // follows the start, so one measure is chosen. Its trash icon is
                                // set after the shared steps below.
                                editor.currentPage = 5;
                                editor.footerLayout.setVisibility(View.GONE);
                                editor.bottomBar5.setVisibility(View.GONE);
                                editor.clefLayout.setVisibility(View.GONE);
                                editor.chordLayout.setVisibility(View.GONE);
                                editor.copyPasteMeasureLayout.setVisibility(View.GONE);
                                int firstMeasure = hasPickup ^ 1;
                                editor.startMeasureSeekBar.setMin(firstMeasure);
                                editor.endMeasureSeekBar.setMin(firstMeasure);
                                if (startProgress >= 0) {
                                    editor.startMeasureSeekBar.setProgress(startProgress);
                                } else {
                                    editor.startMeasureSeekBar.setProgress(firstMeasure);
                                }
                                if (endProgress < 0) {
                                    editor.endMeasureSeekBar.setProgress(editor.startMeasureSeekBar.getProgress());
                                }
                            }
                            // The markers stand at the range's first and last measure while the
                            // tool is open (showMeasureToolbar hid them; a bar set to the value it
                            // had places none).
                            new app.ui4.SeekBarListener(editor, 1).onProgressChanged(editor.endMeasureSeekBar, editor.endMeasureSeekBar.getProgress(), false);
                            new app.ui4.SeekBarListener(editor, 0).onProgressChanged(editor.startMeasureSeekBar, editor.startMeasureSeekBar.getProgress(), false);
                            // The delete page gets the delete title and button text; every other
                            // page uses the multi-measure edit title and OK on both buttons.
                            boolean isDeletePage = editor.currentPage == 5;
                            editor.keyNameText.setText(editor.getString(isDeletePage ? R.string.delete_multi_measure : R.string.edit_multi_measure));
                            String okText = editor.getString(isDeletePage ? R.string.delete_measures_button : R.string.question_ok);
                            ((Button) editor.findViewById(R.id.btnOkToolTitle)).setText(okText);
                            ((Button) editor.findViewById(R.id.btnOkToolBottom)).setText(okText);
                            if (isDeletePage) {
                                editor.logoView.setImageResource(R.drawable.ic_form_trash);
                            }
                        }
                    } else if (!editor.isEditingBlocked()) {
                        // Recording needs editing allowed and a selected visible staff; without a
                        // staff promptSelectStaff runs. Audio recording opens its panel here, and
                        // MIDI recording goes to recordMidi.
                        editor.hidePopups();
                        if (editor.sidePanelShown) {
                            editor.sidePanel.setVisibility(View.GONE);
                        }
                        editor.overlayPanel.setVisibility(View.GONE);
                        if (editor.selectedTrackIndex != -1 && !editor.currentSong.altTracks.isEmpty()) {
                            if (item.getItemId() == R.id.menu_item_record_audio) {
                                if (editor.selectedTrackIndex != -1 && !editor.currentSong.altTracks.isEmpty()) {
                                    if (editor.isPlaying) {
                                        editor.stopPlayback();
                                    }
                                    Staff staff = (Staff) ListUtils.elementAt(editor.currentSong.altTracks, editor.selectedTrackIndex);
                                    int staffIndex = editor.currentSong.tracks.indexOf(staff);
                                    Staff upperStaff;
                                    Staff lowerStaff;
                                    // A keyboard part spans an upper and a lower staff
                                    if (InstrumentTables.isKeyboard(staff.instrument)) {
                                        // With a keyboard at track 2 followed by an accented one
                                        // at 3, selecting either gives upper 2 and lower 3. Other
                                        // instruments, or a keyboard staff with no partner, leave
                                        // both null, and only the selected staff is recorded.
                                        boolean isLower = staff.accented;
                                        if (isLower && staffIndex > 0) {
                                            upperStaff = (Staff) editor.currentSong.tracks.get(staffIndex - 1);
                                            lowerStaff = staff;
                                        } else if (!isLower) {
                                            int nextIndex = staffIndex + 1;
                                            if (nextIndex < editor.currentSong.tracks.size() && ((Staff) editor.currentSong.tracks.get(nextIndex)).accented) {
                                                lowerStaff = (Staff) editor.currentSong.tracks.get(nextIndex);
                                                upperStaff = staff;
                                            } else {
                                                upperStaff = null;
                                                lowerStaff = null;
                                            }
                                        } else {
                                            upperStaff = null;
                                            lowerStaff = null;
                                        }
                                    } else {
                                        upperStaff = null;
                                        lowerStaff = null;
                                    }
                                    // The target measure is the selected measure's index in this
                                    // staff, else its index in the song, or -1 when no measure is
                                    // selected.
                                    Measure selectedMeasure = editor.activeSelection;
                                    int measureIndex;
                                    if (selectedMeasure == null) {
                                        measureIndex = -1;
                                    } else {
                                        measureIndex = staff.bars.indexOf(selectedMeasure);
                                        if (measureIndex < 0) {
                                            measureIndex = editor.currentSong.indexOfMeasure(editor.activeSelection);
                                        }
                                    }
                                    // recordingUpperStaff falls back to the selected staff.
                                    // recordingTarget builds the notation settings for the
                                    // selected staff and for each half of a pair.
                                    editor.recordingUpperStaff = upperStaff != null ? upperStaff : staff;
                                    editor.recordingLowerStaff = lowerStaff;
                                    editor.recordingMeasure = measureIndex;
                                    NotationSettings target = editor.recordingTarget(staff, measureIndex);
                                    NotationSettings upperTarget = upperStaff != null ? editor.recordingTarget(upperStaff, measureIndex) : null;
                                    NotationSettings lowerTarget = null;
                                    if (lowerStaff != null) {
                                        lowerTarget = editor.recordingTarget(lowerStaff, measureIndex);
                                    }
                                    // The summary gives the staff name, time signature and clef
                                    // name, G unless the target clef is F or C. Without a measure
                                    // the empty-target text is used; with one, the from variant
                                    // applies when either target staff has notes from that
                                    // measure, and adjustIndex supplies the shown measure number.
                                    String staffName = InstrumentTables.getShortName(staff.instrument);
                                    Duration signature = target.timeSignature;
                                    byte beats = signature.numerator;
                                    byte beatUnit = signature.denominator;
                                    String clefName = "G clef";
                                    Mood clefC = Mood.C;
                                    Mood clefF = Mood.F;
                                    String summary;
                                    if (measureIndex < 0) {
                                        String string = editor.getString(R.string.record_audio_target_summary_empty);
                                        Integer beatsValue = (int) beats;
                                        Integer beatUnitValue = (int) beatUnit;
                                        Mood clef = target.clef;
                                        if (clef == clefF) {
                                            clefName = "F clef";
                                        } else if (clef == clefC) {
                                            clefName = "C clef";
                                        }
                                        summary = String.format(string, staffName, beatsValue, beatUnitValue, clefName);
                                    } else {
                                        ArrayList targetStaves = new ArrayList<>();
                                        targetStaves.add(editor.recordingUpperStaff);
                                        Staff recordingLower = editor.recordingLowerStaff;
                                        if (recordingLower != null) {
                                            targetStaves.add(recordingLower);
                                        }
                                        String string = editor.getString(StaffContent.hasNotesFrom(targetStaves, measureIndex)
                                                ? R.string.record_audio_target_summary_from
                                                : R.string.record_audio_target_summary);
                                        Integer beatsValue = (int) beats;
                                        Integer beatUnitValue = (int) beatUnit;
                                        Mood clef = target.clef;
                                        if (clef == clefF) {
                                            clefName = "F clef";
                                        } else if (clef == clefC) {
                                            clefName = "C clef";
                                        }
                                        summary = String.format(string, staffName, beatsValue, beatUnitValue, clefName,
                                                Integer.valueOf(editor.currentSong.adjustIndex(measureIndex)));
                                    }
                                    // Built once and kept in editor.audioRecordingDialog; reset
                                    // clears it before the three targets and the summary are set.
                                    if (editor.audioRecordingDialog == null) {
                                        editor.audioRecordingDialog = new AudioRecordingDialog(editor.rootLayout, editor, new CursorNotePlayer(editor));
                                    }
                                    AudioRecordingDialog recorder = editor.audioRecordingDialog;
                                    recorder.reset();
                                    recorder.monoModel = target;
                                    recorder.fallbackModel = upperTarget;
                                    recorder.polyModel = lowerTarget;
                                    recorder.summaryLabel.setText(summary);
                                    // The source defaults to 1 for a staff pair and 0 otherwise,
                                    // but only when no source choice is saved in the shared
                                    // preferences.
                                    if (!recorder.activity.getSharedPreferences("scorecreator", 0)
                                            .contains("audioRecording.source")) {
                                        recorder.sourceIndex = lowerTarget != null ? 1 : 0;
                                    }
                                    recorder.refreshControls();
                                    AudioRecordingDialog shownRecorder = editor.audioRecordingDialog;
                                    shownRecorder.layoutPanel(editor.panelWidth(), editor.panelHeight() > editor.panelWidth());
                                    View recorderRoot = shownRecorder.dialogView;
                                    recorderRoot.setVisibility(View.VISIBLE);
                                    recorderRoot.bringToFront();
                                } else {
                                    editor.promptSelectStaff();
                                }
                            } else {
                                // MIDI recording is handed to the activity's static recordMidi.
                                SongEditingActivity.recordMidi(editor);
                            }
                        } else {
                            editor.promptSelectStaff();
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * The name of each section in order: the marker of the first staff measure that starts it, or
     * "" when it has none. Sections start where Score.swingMeasureIndices finds them.
     */
    public static ArrayList sectionNames(Score song) {
        // For each start, the first staff in track order whose measure at that index reports
        // hasTuplet supplies its marker. Staves too short are skipped, a null marker becomes "",
        // and a start with no such staff also gets "".
        ArrayList names = new ArrayList<>();
        for (Object start : song.swingMeasureIndices()) {
            int index = (Integer) start;
            String name = "";
            for (Object track : song.tracks) {
                Staff staff = (Staff) track;
                if (index < staff.bars.size() && ((Measure) staff.bars.get(index)).hasTuplet()) {
                    String marker = ((Measure) staff.bars.get(index)).marker;
                    name = marker != null ? marker : "";
                    break;
                }
            }
            names.add(name);
        }
        return names;
    }
}
