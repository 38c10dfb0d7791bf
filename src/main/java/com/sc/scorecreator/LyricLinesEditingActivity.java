/*
 * Lets the user edit one track of the song held by SongEditingActivity.instance: its clef, names,
 * sound, layer, capo, tuning, tab mode, drum kit options and lyric lines. onCreate reads the song
 * and the selected track, fills the controls and hides the rows that do not apply to that track;
 * onResume then sets the clef and two-layer controls and draws the lyric line list. Adding or
 * deleting a lyric line plays a step on the song at once and records it in pendingActions, so the
 * list redrawn by refreshLyricLines already shows the change. Done gathers the control values into
 * a StaffSettings, with the recorded steps grouped inside it, and hands it to
 * SongEditingActivity.instance.editorState2; Cancel calls stop on the recorded steps, newest
 * first.
 */
package com.sc.scorecreator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.model.Measure;
import app.model.Chord;
import app.model.Mood;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Note;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.ui3.AdSignalUtils;
import app.ui3.InterstitialAdManager;

import edit.StaffSettings;

import java.util.ArrayList;
import java.util.List;

import app.view.FormViewUtils;

import app.ui4.LocalizedBaseActivity;
import app.ui4.LyricLinesClickListener;
import app.ui4.MultiClickListener;

import app.action.AbstractStep;
import app.action.StepGroup;

import editor.ops.EmptyTextInserter;
import editor.ops.SortComparator;

import app.compose.view.ComposeViewHelper;

import app.editing.ElementLayoutEdit;
import app.editing.ElementState;

import app.licensing.Licensing;

public class LyricLinesEditingActivity extends LocalizedBaseActivity {
    /**
     * Fallback written on Done for the sound when the first spinner entry, or a position outside
     * the list, is chosen, and for the drum tom count when the sixth entry is chosen.
     */
    public static final int DEFAULT_VALUE = 0;
    public Score song;
    /**
     * Index into song.tracks of the edited track, and that track itself; both are set in onCreate
     * and stay null or zero when no song could be loaded.
     */
    public int staffIndex;
    public Staff staff;

    public EditText instrumentNameField;
    public EditText instrumentAbbreviationField;
    public Spinner clefSpinner;
    public Spinner noteNameModesSpinner;
    public Spinner soundSpinner;
    /**
     * Program ids from InstrumentTables.getVariantPrograms, in the same order as the sound spinner
     * entries, so a spinner position indexes this list directly.
     */
    public List soundIds;
    public TextView lyricLinesLabel;
    public TextView messageLabel;
    public Button newLyricLineButton;
    public LinearLayout containerLayout;
    public LinearLayout trackInfoLayout;
    public TextView clefLabel;
    public TextView instrumentNameLabel;
    public TextView instrumentAbbreviationLabel;
    public TextView soundLabel;
    public TextView layerLabel;
    public TextView capoValueLabel;
    public TextView tuningValueLabel;
    public TextView tabValueLabel;
    public LinearLayout noteNameModesRow;
    public LinearLayout soundRow;
    public LinearLayout layerRow;
    public LinearLayout layerVolumeRow;
    public TextView layerValueLabel;
    public TextView[] layerVolumeLabels;
    public LinearLayout capoRow;
    public LinearLayout tuningRow;
    public LinearLayout drumTomsRow;
    public LinearLayout drumSplitRow;
    public LinearLayout tabRow;
    public Spinner drumTomsSpinner;
    public Switch drumSplitSwitch;
    public Switch useTwoLayersSwitch;
    /**
     * Working copies taken from the staff in onCreate; the update methods display them, and Done
     * reads them only for rows that are visible, so the staff itself is not changed here.
     */
    public int layer;
    public int layerVolume;
    public int capo;
    public String tuningName;
    public int tabMode;

    /**
     * Lyric line rows and their delete buttons, kept in line order, so a button's index in
     * deleteButtons is the lyric line it removes. These lists are created only when the clef is
     * not NEUTRAL.
     */
    public ArrayList lyricLineViews;
    public ArrayList lyricLineCells;
    public ArrayList deleteButtons;

    /**
     * Steps already played on the song since this screen opened; Done groups them into the
     * StaffSettings and Cancel stops them in reverse order.
     */
    public ArrayList pendingActions;

    public final void refreshLyricLines(){
        // With a NEUTRAL clef the lyric lists are never created in onCreate, so nothing below may
        // run.
        if (staff.clef == Mood.NEUTRAL)
            return;

        // Remove the rows drawn by the previous call before inflating fresh ones.
        for (LinearLayout lyricLineLayout : (ArrayList<LinearLayout>)lyricLineViews) {
            containerLayout.removeView(lyricLineLayout);
        }

        lyricLineCells.clear();
        deleteButtons.clear();

        // The count that maxTieCount returns for this track is taken as the number of lyric lines.
        int lyricLinesCount = song.maxTieCount(staffIndex, false);

        if (lyricLinesCount == 0) {
            // no lyric lines yet
            boolean hasNonRest = false;
            // Look for any chord that is not a rest; with only rests the
            // track_needs_one_sound_note message is shown, otherwise press_new_lyric_line.
            for (Measure b : song.tracks.get(staffIndex).bars) {
                for (Chord c : b.notes) {
                    if (!c.isRest()) {
                        hasNonRest = true;
                        break;
                    }
                }

                if (hasNonRest)
                    break;
            }

            if (!hasNonRest) {

                String msg = getString(R.string.track_needs_one_sound_note);
                messageLabel.setText(msg);
            } else {
                messageLabel.setText(getString(R.string.press_new_lyric_line));
            }
        } else {
            for (int i = 0; i < lyricLinesCount; ++i) {
                LinearLayout lyricLineLayout =
                        (LinearLayout)getLayoutInflater().inflate(R.layout.list_item_lyric_line, containerLayout, false);

                // Inserting at the New button's current index puts each row just above it, so the
                // rows stay in order 1, 2, 3 and the button stays last.
                containerLayout.addView(lyricLineLayout, containerLayout.indexOfChild(newLyricLineButton));
                lyricLineViews.add(lyricLineLayout);

                ImageButton deleteButton =
                        (ImageButton)lyricLineLayout.findViewById(R.id.btnDeleteLyricLine);
                // The click handler finds the line by this button's position in deleteButtons,
                // which equals i.
                deleteButtons.add(deleteButton);
                deleteButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                buttonDeleteLyricLinePressed(view);
                            }
                        }
                );

                TextView lblLyricLine = (TextView)lyricLineLayout.findViewById(R.id.lblLyricLine);

                // The preview uses the first six non-empty syllables of line i. For example, the
                // syllables Hap-, py, birth- and day give "1. Hap-py birth-day ...", because a
                // syllable ending in a hyphen gets no trailing space.
                String lyricLineText = (i+1) + ". ";

                boolean empty = true;

                int j = i;

                if (j < song.maxTieCount(staffIndex, false)) {
                    int maxCount = 6;
                    int count = 0;

                    outer:for (Measure b : song.tracks.get(staffIndex).bars) {
                        for (Chord c : b.notes) {
                            // Chords with no lyrics list, or a list too short to reach line j, are
                            // skipped.
                            if (c.lyrics == null || c.lyrics.size() <= j) {
                                continue;
                            }
                            String text = (String)c.lyrics.get(j);
                            if (text != null && text.length() > 0) {
                                lyricLineText += text + (text.endsWith("-") ? "" : " ");
                                empty = false;
                                ++count;

                                if (count == maxCount)
                                    break outer;
                            }
                        }
                    }
                }

                // A line with no text at all shows a numbered placeholder instead of the ellipsis.
                if (!empty) {
                    lyricLineText += "...";
                } else {
                    lyricLineText += "[Lyric line " + (i + 1) + "]";
                }

                lblLyricLine.setText(lyricLineText);
            }

            // The flag ends true when any pending step is not an ElementLayoutEdit; only then is
            // the press_done_to_add_lyrics message shown, otherwise the message is cleared.
            boolean hasNonLyricChanges = false;

            for (AbstractStep a : (ArrayList<AbstractStep>)pendingActions) {
                if (!hasNonLyricChanges && a instanceof ElementLayoutEdit)
                    continue;

                hasNonLyricChanges = true;
            }

            if (hasNonLyricChanges)
                messageLabel.setText(getString(R.string.press_done_to_add_lyrics));
            else
                messageLabel.setText("");
        }

        // The label takes no space when there is no message.
        messageLabel.setVisibility(messageLabel.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyric_lines_editing);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        containerLayout = (LinearLayout)findViewById(R.id.loContainer);
        trackInfoLayout = (LinearLayout)findViewById(R.id.loTrackInfo);
        clefLabel = (TextView)findViewById(R.id.lblClef);
        clefSpinner = (Spinner)findViewById(R.id.cbClef);
        FormViewUtils.setSpinnerDropdownFromResource(clefSpinner, R.array.array_clefs);
        instrumentNameLabel = (TextView)findViewById(R.id.lblInstrumentName);
        instrumentNameField = (EditText)findViewById(R.id.tfInstrumentName);
        instrumentAbbreviationLabel = (TextView)findViewById(R.id.lblInstrumentAbbreviation);
        instrumentAbbreviationField = (EditText)findViewById(R.id.tfInstrumentAbbreviation);
        noteNameModesRow = (LinearLayout)findViewById(R.id.loNoteNameModes);
        noteNameModesSpinner = (Spinner)findViewById(R.id.cbNoteNameModes);
        FormViewUtils.setSpinnerDropdownFromResource(noteNameModesSpinner, R.array.array_note_name_modes);
        soundRow = (LinearLayout)findViewById(R.id.rowSound);
        soundLabel = (TextView)findViewById(R.id.lblSound);
        soundSpinner = (Spinner)findViewById(R.id.cbSound);
        layerRow = (LinearLayout)findViewById(R.id.rowLayer);
        layerLabel = (TextView)findViewById(R.id.lblLayer);
        layerValueLabel = (TextView)findViewById(R.id.lblLayerValue);
        layerVolumeRow = (LinearLayout)findViewById(R.id.rowLayerVolume);
        capoRow = (LinearLayout)findViewById(R.id.rowCapo);
        tuningRow = (LinearLayout)findViewById(R.id.rowTuning);
        capoValueLabel = (TextView)findViewById(R.id.lblCapoValue);
        tuningValueLabel = (TextView)findViewById(R.id.lblTuningValue);
        tabRow = (LinearLayout)findViewById(R.id.rowTab);
        tabValueLabel = (TextView)findViewById(R.id.lblTabValue);
        drumTomsRow = (LinearLayout)findViewById(R.id.rowDrumToms);
        drumSplitRow = (LinearLayout)findViewById(R.id.rowDrumSplit);
        drumTomsSpinner = (Spinner)findViewById(R.id.cbDrumToms);
        drumSplitSwitch = (Switch)findViewById(R.id.swDrumSplit);
        layerVolumeLabels = (TextView[])new TextView[] {
            (TextView)findViewById(R.id.lblLayerVolume25),
            (TextView)findViewById(R.id.lblLayerVolume50),
            (TextView)findViewById(R.id.lblLayerVolume75),
            (TextView)findViewById(R.id.lblLayerVolume100)
        };
        TextView useTwoLayersLabel = (TextView)findViewById(R.id.lblUseTwoLayers);
        useTwoLayersSwitch = (Switch)findViewById(R.id.swUseTwoLayers);
        lyricLinesLabel = (TextView)findViewById(R.id.lblLyricLines);
        newLyricLineButton = (Button)findViewById(R.id.btnNew);
        messageLabel = (TextView)findViewById(R.id.lblMsg);

        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);
        ComposeViewHelper.addTextViewsLayoutListener(trackInfoLayout, clefLabel, instrumentNameLabel, instrumentAbbreviationLabel, soundLabel, layerLabel, (TextView)findViewById(R.id.lblNoteNameModes));

        // The song and track come from the running SongEditingActivity instance, not from the
        // intent.
        SongEditingActivity main = SongEditingActivity.instance;

        song = main.currentSong;

        // Without a song the user is sent back to MainActivity; staff stays null, which onResume
        // checks before touching the controls.
        if (song == null) {
            AdSignalUtils.showAlertDialog(this, "This track cannot be loaded properly!", null);
            startActivity(new Intent(this, MainActivity.class));
            finish();

            return;
        }

        // Java's remainder keeps the sign: index 5 with 3 tracks gives 2, and -1 with more than
        // one track gives -1, which the next check maps to track 0.
        staffIndex = main.selectedTrackIndex % song.tracks.size();

        if (staffIndex == -1)
            staffIndex = 0;

        staff = song.tracks.get(staffIndex);

        // For accented staves both name rows are hidden and their fields are not filled; Done
        // skips the empty-name checks for them.
        if (staff.accented) {
            findViewById(R.id.rowInstrumentName).setVisibility(View.GONE);
            findViewById(R.id.rowInstrumentAbbreviation).setVisibility(View.GONE);
            instrumentNameLabel.setVisibility(View.GONE);
            instrumentNameField.setVisibility(View.GONE);
            instrumentAbbreviationLabel.setVisibility(View.GONE);
            instrumentAbbreviationField.setVisibility(View.GONE);
        } else {
            instrumentNameField.setText(staff.label);
            instrumentAbbreviationField.setText(staff.marking);
        }

        // The note name spinner position is the staff's octaveShift value, which Done writes back
        // unchanged when the row is hidden.
        noteNameModesSpinner.setSelection(staff.octaveShift);
        soundIds = InstrumentTables.getVariantPrograms(staff.instrument);

        // The sound choice is hidden when there are fewer than two programs, and for a NEUTRAL
        // clef unless the instrument is DRUM.
        if (staff.accented ||
                (staff.clef == Mood.NEUTRAL && staff.instrument != Instrument.DRUM) ||
                soundIds.size() < 2)
        {
            soundRow.setVisibility(View.GONE);
        } else {
            ArrayList names = new ArrayList();

            for (int id : (List<Integer>)soundIds) {
                names.add(InstrumentTables.getKitName(id, staff.instrument));
            }

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.songs_spinner_item, names);
            soundSpinner.setAdapter(adapter);

            // A transposition that is not in the list gives -1, which is clamped to the first
            // entry.
            int selIndex = soundIds.indexOf(staff.transposition);
            soundSpinner.setSelection(Math.max(selIndex, 0));
        }

        // Drum kit rows are shown only for non-accented staves with a NEUTRAL clef.
        if (staff.clef == Mood.NEUTRAL && !staff.accented) {
            drumTomsRow.setVisibility(View.VISIBLE);
            drumSplitRow.setVisibility(View.VISIBLE);
            findViewById(R.id.rowDrumLegend).setVisibility(View.VISIBLE);

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.songs_spinner_item, new String[] {"1", "2", "3", "4", "5", "6"});
            drumTomsSpinner.setAdapter(adapter);
            int drumToms = staff.stringCount;
            // Spinner entries are 1 to 6. A stored count of 1 to 5 selects its own entry, and any
            // other count, such as 0, selects 6. Done maps 6 back to 0, so 3 round-trips as 3 and
            // 0 as 0.
            drumTomsSpinner.setSelection(drumToms >= 1 && drumToms <= 5 ? drumToms - 1 : 5);
            drumSplitSwitch.setChecked(staff.selected);

            findViewById(R.id.btnDrumLegend).setOnClickListener(new LyricLinesClickListener(this, 0));
        }

        layer = staff.octave;
        layerVolume = staff.expression;

        // The layer row is hidden for accented or tied staves, drum instruments and NEUTRAL clefs;
        // otherwise each volume label is bound to its level from PERCENT_LEVELS.
        if (staff.accented || staff.tied || staff.instrument == Instrument.DRUM || staff.clef == Mood.NEUTRAL) {
            layerRow.setVisibility(View.GONE);
        } else {
            layerValueLabel.setOnClickListener(new LyricLinesClickListener(this, 2));

            for (int i = 0; i < layerVolumeLabels.length; ++i) {
                int level = InstrumentTables.PERCENT_LEVELS[i];
                layerVolumeLabels[i].setOnClickListener(
                        new MultiClickListener(level, 0, LyricLinesEditingActivity.this)
                );
            }

            updateLayerViews();
        }

        capo = staff.semitones;
        tuningName = staff.name;

        // Capo applies only to plain guitars; tuning applies to any guitar or the ukulele.
        if (staff.accented || !InstrumentTables.isPlainGuitar(staff.instrument)) {
            capoRow.setVisibility(View.GONE);
        } else {
            capoValueLabel.setOnClickListener(new LyricLinesClickListener(this, 3));
        }

        if (staff.accented ||
                (!InstrumentTables.isGuitar(staff.instrument) && staff.instrument != Instrument.UKULELE))
        {
            tuningRow.setVisibility(View.GONE);
        } else {
            tuningValueLabel.setOnClickListener(new LyricLinesClickListener(this, 4));
        }


        // Both labels are filled whether or not their rows are shown.
        updateCapoAndTuningLabels();

        // The staff's repeat count holds the tab mode; the row is hidden for instruments whose
        // string count in the table is 0.
        tabMode = staff.getRepeatCount();

        if (staff.accented || InstrumentTables.getStringCount(staff.instrument) == 0) {
            tabRow.setVisibility(View.GONE);
        } else {
            tabValueLabel.setOnClickListener(new LyricLinesClickListener(this, 5));

            findViewById(R.id.btnTabHelp).setOnClickListener(new LyricLinesClickListener(this, 6));

            updateTabLabel();
        }

        // Created here because onResume calls refreshLyricLines, which reads this list.
        pendingActions = new ArrayList();

        // show the performance row when any chord carries performance data
        boolean hasPerformance = false;

        // A chord whose captured state has a non-zero x or y, or any positive entry in values,
        // makes the performance row visible; the first such chord ends the search.
        for (Chord c : (ArrayList<Chord>)ElementLayoutEdit.collectChords(staff)) {
            final ElementState state = ElementState.capture((Chord)c);

            if (state.x != 0 || state.y != 0) {
                hasPerformance = true;
                break;
            }
            {
                boolean any = false;

                for (int r : state.values) {
                    if (r > 0) {
                        any = true;
                        break;
                    }
                }

                if (any) {
                    hasPerformance = true;
                    break;
                }
            }
        }

        if (hasPerformance) {
            findViewById(R.id.rowPerformance).setVisibility(View.VISIBLE);
            findViewById(R.id.btnResetPerformance).setOnClickListener(new LyricLinesClickListener(this, 7));
            updatePerformanceNote();
        }

        // A NEUTRAL clef hides the clef and lyric controls and skips creating the lyric lists;
        // refreshLyricLines returns early in that case.
        if (staff.clef == Mood.NEUTRAL) {
            findViewById(R.id.rowClef).setVisibility(View.GONE);
            findViewById(R.id.sepInstrumentName).setVisibility(View.GONE);
            containerLayout.setVisibility(View.GONE);
            clefLabel.setVisibility(View.GONE);
            clefSpinner.setVisibility(View.GONE);
            noteNameModesRow.setVisibility(View.GONE);
            lyricLinesLabel.setVisibility(View.GONE);
            newLyricLineButton.setVisibility(View.GONE);
            messageLabel.setVisibility(View.GONE);
        } else {
            lyricLineViews = new ArrayList();
            lyricLineCells = new ArrayList();
            deleteButtons = new ArrayList();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When the app is not unlocked and showAd returns false, an interstitial is loaded
        // instead.
        if (!Licensing.isUnlocked() && !InterstitialAdManager.showAd())
            InterstitialAdManager.load(this);

        // the track could not be loaded in onCreate
        if (staff == null)
            return;

        if (staff.clef != Mood.NEUTRAL) {
            // Clef ordinals 0 to 2 select the same spinner position; any other clef selects
            // position 0.
            int sel = 0;
            switch (staff.clef.ordinal()) {
                case 0:
                    sel = 0;
                    break;
                case 1:
                    sel = 1;
                    break;
                case 2:
                    sel = 2;
                    break;
            }
            clefSpinner.setSelection(sel);
        }

        useTwoLayersSwitch.setChecked(staff.stemsUp);
        refreshLyricLines();
    }

    /**
     * Validates the form, works out which settings differ from the staff and, if any do or steps
     * are pending, passes them on in editorState2 before closing.
     */
    public void btnDonePressed(View view) {

        if (!staff.accented && instrumentNameField.getText().toString().trim().length() == 0) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.instrument_name_must_not_be_empty), null);
            return;
        }

        if (!staff.accented && instrumentAbbreviationField.getText().toString().trim().length() == 0) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.instrument_abbreviation_must_not_be_empty), null);
            return;
        }

        Mood clef = staff.clef;
        boolean clefChanged = false;

        // The clef spinner is visible only for non-NEUTRAL clefs, and switching a staff into or
        // out of NEUTRAL is refused with a message.
        if (clefSpinner.getVisibility() == View.VISIBLE) {
            clef = Localization.CLEFS[clefSpinner.getSelectedItemPosition()];

            if (clef == Mood.NEUTRAL && staff.clef != Mood.NEUTRAL ||
                    clef != Mood.NEUTRAL && staff.clef == Mood.NEUTRAL) {
                AdSignalUtils.showAlertDialog(this, getString(R.string.cannot_change_neutral_clef_to_others), null);
                return;
            }

            if (clef != staff.clef) {
                clefChanged = true;
            }
        }

        boolean nameChanged = staff.accented ? false : !staff.label.equals(instrumentNameField.getText().toString().trim());
        boolean abbreviationChanged = staff.accented ? false : !staff.marking.equals(instrumentAbbreviationField.getText().toString().trim());
        // Hidden rows fall back to the staff's current values, so a hidden control can never
        // register a change.
        int noteNameMode = noteNameModesRow.getVisibility() == View.VISIBLE
                ? noteNameModesSpinner.getSelectedItemPosition()
                : staff.octaveShift;

        boolean useTwoLayersChanged = useTwoLayersSwitch.isChecked() != staff.stemsUp;
        int transposition = staff.transposition;
        if (soundRow.getVisibility() == View.VISIBLE) {
            int soundIndex = soundSpinner.getSelectedItemPosition();
            // Spinner position 0, or a position outside soundIds, writes DEFAULT_VALUE; position
            // 2, for example, writes soundIds[2].
            transposition = soundIndex > 0 && soundIndex < soundIds.size()
                    ? (Integer)soundIds.get(soundIndex)
                    : DEFAULT_VALUE;
        }
        boolean transpositionChanged = transposition != staff.transposition;
        int octaveShift = staff.octave;
        int expression = staff.expression;
        if (layerRow.getVisibility() == View.VISIBLE) {
            octaveShift = layer;
            // With no layer (0), the volume is forced to 100.
            expression = layer == 0 ? 100 : layerVolume;
        }
        boolean layerChanged = octaveShift != staff.octave || expression != staff.expression;

        int semitones = capoRow.getVisibility() == View.VISIBLE
                ? capo
                : staff.semitones;
        String name = tuningRow.getVisibility() == View.VISIBLE
                ? tuningName
                : staff.name;
        boolean perfNoteChanged = semitones != staff.semitones ||
                !(name == null ? staff.name == null : name.equals(staff.name));

        int newTabMode = tabRow.getVisibility() == View.VISIBLE
                ? tabMode
                : staff.getRepeatCount();
        boolean tabModeChanged = newTabMode != staff.getRepeatCount();

        int newStringCount = staff.stringCount;
        boolean newSelected = staff.selected;
        if (drumTomsRow.getVisibility() == View.VISIBLE) {
            newStringCount = drumTomsSpinner.getSelectedItemPosition();
            // Spinner positions 0 to 4 give 1 to 5 toms; position 5, the entry 6, is stored as
            // DEFAULT_VALUE.
            newStringCount = newStringCount >= 0 && newStringCount < 5 ? newStringCount + 1 : DEFAULT_VALUE;
            newSelected = drumSplitSwitch.isChecked();
        }
        boolean drumKitChanged = newStringCount != staff.stringCount ||
                newSelected != staff.selected;

        // When nothing changed and nothing is pending, the screen closes without touching
        // editorState2.
        if (!clefChanged && !nameChanged && !abbreviationChanged && !perfNoteChanged && !tabModeChanged && !drumKitChanged &&
                noteNameMode == staff.octaveShift && !useTwoLayersChanged && !transpositionChanged && !layerChanged &&
                (pendingActions == null || pendingActions.size() <= 0)) {
            finish();
            return;
        }

        // Every setting is filled in, changed or not, so the receiver gets the full set.
        StaffSettings struct = new StaffSettings();
        struct.clef = clef;
        struct.instrumentName = instrumentNameField.getText().toString().trim();
        struct.instrumentAbbreviation = instrumentAbbreviationField.getText().toString().trim();
        struct.useTwoLayers = useTwoLayersSwitch.isChecked();
        struct.noteNameMode = noteNameMode;
        struct.sound = transposition;
        struct.layer = octaveShift;
        struct.layerVolume = expression;
        struct.capo = semitones;
        struct.tuning = name;
        struct.tabMode = newTabMode;
        struct.drumToms = newStringCount;
        struct.drumSplit = newSelected;

        // The pending steps, already played, are passed on inside a StepGroup built on the
        // editor's editState.
        if (pendingActions != null && pendingActions.size() > 0) {
            StepGroup edit = new StepGroup(SongEditingActivity.instance.editState);
            edit.steps = pendingActions;
            struct.steps = edit;
        }

        SongEditingActivity.instance.editorState2 = struct;

        finish();
    }

    /**
     * Applies an EmptyTextInserter at once to the chords that song.getMeasures returns for this
     * track, records it for Done or Cancel, and redraws the list so the new line appears.
     */
    public void btnNewPressed(View view) {
            ArrayList chords = song.getMeasures(staffIndex, 1, false);
            EmptyTextInserter step = new EmptyTextInserter(null);
            step.items = chords;
            step.play();
            pendingActions.add(step);
            refreshLyricLines();
    }

    /**
     * Stops each recorded step newest first, so a step is stopped only after the steps played
     * after it; then the screen closes without setting editorState2.
     */
    public void btnCancelPressed(View view) {
        if (pendingActions != null) {
            for (int i = pendingActions.size() - 1; i >= 0; --i) {
                ((AbstractStep)pendingActions.get(i)).stop();
            }
        }

        finish();
    }

    public void buttonDeleteLyricLinePressed(View view) {
        // The button's index equals its lyric line number minus one, because the buttons are
        // stored in row order.
        int pos = deleteButtons.indexOf(view);
        ArrayList chords = song.getMeasures(staffIndex, 1, false);
        SortComparator step = new SortComparator(null, 0);
        step.items = chords;
        step.position = pos;
        // Before the step plays, the payload gets one entry per chord, in the same order as items:
        // the text at line pos for non-rest chords that have one, and null otherwise.
        step.payload = new ArrayList();

        for (Chord c : (ArrayList<Chord>)chords) {
            if (!c.isRest()) {
                if (c.lyrics.size() > step.position) {
                    ((ArrayList)step.payload).add((String)c.lyrics.get(step.position));
                } else {
                    ((ArrayList)step.payload).add(null);
                }
            } else {
                ((ArrayList)step.payload).add(null);
            }
        }

        // The step is played at once, so the redraw below already shows the line removed.
        step.play();
        pendingActions.add(step);
        refreshLyricLines();
    }

    /**
     * Builds "name: note note ..." for tuning index type. The ukulele uses four named tunings;
     * other instruments use the guitar tables, where index 0 is shown with the localized standard
     * name.
     */
    public final String describeTuning(int type) {
        String name;
        String[] notes;

        if (staff.instrument == Instrument.UKULELE) {
            final int[] ids = new int[] {
                    R.string.tuning_ukulele_high_g,
                    R.string.tuning_ukulele_low_g,
                    R.string.tuning_ukulele_d,
                    R.string.tuning_ukulele_baritone
            };

            name = getString(ids[type]);
            notes = InstrumentTables.UKULELE_TUNING_NOTES[type];
        } else {
            name = type == 0 ? getString(R.string.tuning_standard)
                    : InstrumentTables.GUITAR_TUNING_LABELS[type];
            notes = InstrumentTables.GUITAR_TUNING_NOTES[type];
        }

        StringBuilder sb = new StringBuilder();
        // Notes are joined by single spaces, with none before the first.
        for (String s : notes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(s);
        }
        return name + ": " + sb;
    }

    public final void updateCapoAndTuningLabels() {
        // A capo of 0 or less shows a dash; an unknown tuning name (index -1) is shown as tuning
        // 0.
        capoValueLabel.setText(capo > 0 ? String.valueOf(capo) : "—");
        tuningValueLabel.setText(describeTuning(Math.max(0, InstrumentTables.findTuningIndex(staff.instrument, tuningName))));
    }

    public final void updateLayerViews() {
        // Layer 0 means no layer and hides the volume row.
        layerValueLabel.setText(layer == 0 ? getString(R.string.staff_layer_none)
                : InstrumentTables.getProgramName(layer));
        layerVolumeRow.setVisibility(layer == 0 ? View.GONE : View.VISIBLE);
        // Defaults to the last label when layerVolume matches no entry of PERCENT_LEVELS; with
        // duplicate levels, the last match wins.
        int levelIndex = 3;

        for (int i = 0; i < 4; ++i) {
            if (InstrumentTables.PERCENT_LEVELS[i] == layerVolume) {
                levelIndex = i;
            }
        }

        FormViewUtils.setSegmentSelected(layerVolumeLabels[levelIndex], layerVolumeLabels);
    }

    /** Shows how many chords and notes carry performance changes. */
    public final void updatePerformanceNote() {
        int changedVelocity = 0;
        int timedChords = 0;

        // First counts chords with a non-zero play offset or length, then counts notes with a
        // positive velocity in a second pass.
        for (Chord c : (ArrayList<Chord>)ElementLayoutEdit.collectChords(staff)) {
            if (c.playOffset != 0 || c.playLength != 0) {
                ++timedChords;
            }
        }

        for (Chord c : (ArrayList<Chord>)ElementLayoutEdit.collectChords(staff)) {
            ArrayList notes = c.notes;
            for (Note n : (ArrayList<Note>)notes) {
                if (n.velocity > 0) {
                    ++changedVelocity;
                }
            }
        }

        TextView lbl = (TextView)findViewById(R.id.lblPerformanceNote);
        View btn = findViewById(R.id.btnResetPerformance);
        // With nothing changed, the reset button is disabled and dimmed to 40 percent opacity.
        boolean active = timedChords > 0 || changedVelocity > 0;

        lbl.setText(active
                ? getString(R.string.staff_performance_note, timedChords, changedVelocity)
                : getString(R.string.staff_performance_written));

        btn.setEnabled(active);
        btn.setAlpha(active ? 1f : 0.4f);
    }

    public final void updateTabLabel() {
        // Tab modes 2 and 3 have their own labels; any other value, including 0 and 1, reads as
        // notation only.
        tabValueLabel.setText(getString(
                tabMode == 2 ? R.string.tab_notation_and_tab
                        : tabMode == 3 ? R.string.tab_only
                        : R.string.tab_notation_only));
    }
}
