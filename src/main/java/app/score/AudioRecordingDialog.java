/*
 * Runs the audio-to-notes recording panel: the user picks settings, records from the microphone
 * over a metronome count-in, and gets a piano-roll preview of the transcribed notes. The panel
 * moves through four states (prepare, record, analyse, result). setState sets the button labels
 * and enabled flags, then refreshControls shows the rows that fit the current state. Settings are
 * read from SharedPreferences in the constructor, turned into a NoteCandidate by buildSettings,
 * and saved by saveSettings. startRecording opens an AudioRecord and starts the Metronome;
 * stopRecording copies the samples into the TranscriptionSession, measures their level, and either
 * shows the result or starts transcription on a background thread.
 */
package app.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import app.view.FormViewUtils;
import app.util.ListUtils;
import layout.PianoRollPreviewView;
import app.ui4.CursorNotePlayer;
import app.ui4.DialogCancelListener;
import app.ui4.SeekBarListener2;
import app.model.DispatchAdapter;
import app.model.Duration;
import app.notes.AudioRecorder;
import app.notes.RecorderOwner;
import app.notes.AudioTask;
import app.notes.CueMode;
import app.notes.FocusListener;
import app.notes.Metronome;
import app.notes.NotationSettings;
import app.notes.Note;
import app.notes.NoteCandidate;
import app.notes.NoteUtils;
import app.notes.Polyphony;
import app.notes.RecordedNotesPlayer;
import app.notes.PitchMode;
import app.notes.TranscriptionModel;
import app.notes.TranscriptionSession;
import app.ui3.BackgroundTask;
import app.ui3.LayoutChangeListener;
import app.compose.view.ComposeViewHelper;

public final class AudioRecordingDialog {

    /**
     * Ascending MIDI numbers from 48 to 72, the steps of a C major scale over two octaves. The
     * split-point seek bar's progress 0..14 indexes this array, and the constructor maps a stored
     * MIDI value back to the first entry at or above it.
     */
    public static final int[] splitMidiNotes = {
            48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72};

    /**
     * The values setState switches on and refreshControls tests to choose which rows and buttons
     * to show.
     */
    static final int statePrepare = 1;
    static final int stateRecord = 2;
    static final int stateAnalyse = 3;
    static final int stateResult = 4;

    /**
     * Supplies the context for preferences, strings, system services, the cache directory and the
     * error dialog.
     */
    public final Activity activity;
    public final ViewGroup container;
    /**
     * Passed only to the two HelpClickListener2 instances.
     */
    public final CursorNotePlayer listener;

    /**
     * Inflated without attaching; ListUtils.addToParent then inserts it and returns dialogRoot,
     * whose width layoutPanel sets.
     */
    public final View dialogView;
    public final View dialogRoot;
    /**
     * Only one of titleButtons and bottomButtons is visible at a time, chosen by the expanded flag
     * in layoutPanel.
     */
    public final View titleButtons;
    public final View bottomButtons;

    public final View helpButton;
    /**
     * Each button has a twin in the title bar; setButtonLabels and setButtonsEnabled always update
     * both, so they can never disagree.
     */
    public final Button cancelButton;
    public final Button okButton;
    public final Button cancelTitleButton;
    public final Button okTitleButton;

    public final View summaryRow;
    public final TextView summaryLabel;

    public final View sourceRow;
    public final TextView voiceSourceLabel;
    public final TextView pianoSourceLabel;

    public final View tempoRow;
    /**
     * The progress is read as beats per minute and clamped to 40..200 by selectedTempo.
     */
    public final SeekBar tempoSeek;
    public final TextView tempoValue;

    public final View unitRow;
    public final TextView quarterUnit;
    public final TextView eighthUnit;
    public final TextView sixteenthUnit;
    public final TextView noteUnit;

    public final View countInRow;
    public final TextView countInOne;
    public final TextView countInTwo;

    public final View metronomeRow;
    public final TextView flashMetronome;
    public final TextView metronomeClick;
    public final TextView offMetronome;
    public final TextView metronomeNote;

    public final View noiseRow;
    /**
     * The progress is the noise threshold in dB plus 60, so progress 20 means -40 dB and progress
     * 0..40 covers -60..-20 dB.
     */
    public final SeekBar noiseSeek;
    public final TextView noiseValue;
    public final TextView noiseNote;

    public final View splitRow;
    public final TextView splitAuto;
    public final TextView splitFixed;
    public final TextView splitOff;

    public final View splitPointRow;
    /**
     * The progress is an index into splitMidiNotes and is clamped to 0..14 by selectedMidiNote.
     */
    public final SeekBar splitPointSeek;
    public final TextView splitPointValue;

    public final View statusRow;
    /**
     * The alpha of this view briefly rises on each beat and fades out (see highlightBeat).
     */
    public final View flashView;
    public final TextView statusMain;
    public final TextView statusDetail;
    public final LinearLayout beatDots;
    /**
     * spinner is visible only during analysis; levelBar is visible only while recording or
     * analysing.
     */
    public final ProgressBar spinner;
    public final ProgressBar levelBar;

    public final PianoRollPreviewView pianoRoll;

    public final View playRow;
    public final Button playButton;

    public final View editRow;
    public final View againRow;

    // the current settings
    public int sourceIndex;
    /**
     * sourceIndex 1 selects polyphonic transcription and anything else monophonic. unitIndex 0, 1
     * and 2 mean 480, 240 and 120 ticks. countInIndex 1 means two count-in measures and anything
     * else one. metronomeIndex indexes CueMode.values(). splitIndex 0, 1 and 2 mean automatic,
     * fixed-pitch and no split.
     */
    public int unitIndex = 1;
    public int countInIndex;
    public int metronomeIndex;
    public int splitIndex;

    // the transcription models and the session of the current recording
    public NotationSettings monoModel;
    /**
     * startRecording reads monoModel.timeSignature, so monoModel must be set before recording
     * starts. A null polyModel hides the split rows and forces the split mode to OFF.
     */
    public NotationSettings fallbackModel;
    public NotationSettings polyModel;
    /**
     * Holds the config, samples, level and resulting notes of the current recording. It is null in
     * the prepare state after reset or a discarded recording.
     */
    public TranscriptionSession session;

    // the player of the result
    public RecordedNotesPlayer player;

    // the metronome with the count-in and the recording
    public Metronome playback;
    /**
     * Both are set by startRecording and cleared by reset or stopRecording. stopRecording
     * dereferences both without null checks.
     */
    public AudioRecorder recorder;

    // the vibrator for the metronome, or null
    public Vibrator vibrator;

    // the index of the current beat of the metronome
    public int beatIndex;

    // the current recording state
    public int state = statePrepare;

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int panelHeight;
    /**
     * Remembered from the last layoutPanel call.
     */
    public boolean expanded;

    // the preview of the result
    public NoteEditorDialog previewPanel;

    /**
     * Makes isShowing return true even while both the recording view and the preview are hidden.
     */
    public boolean forceVisible;

    /**
     * Looks up every view, wires the listeners, loads the saved settings into the index fields and
     * seek bars, and then enters the prepare state so the controls show the loaded values.
     */
    public AudioRecordingDialog(ViewGroup container, Activity activity,
            CursorNotePlayer listener) {
        this.container = container;
        this.activity = activity;
        this.listener = listener;
        
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        int layout = com.sc.scorecreator.R.layout.dialog_audio_recording;
        dialogView = inflater.inflate(layout, container, false);
        // Takes the place of attaching during inflation: the inflated view is added to the
        // container with match-parent size.
        dialogRoot = ListUtils.addToParent(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, container, 
                dialogView, com.sc.scorecreator.R.id.svAudioRecordingDialog);
        titleButtons = dialogView.findViewById(
                com.sc.scorecreator.R.id.loAudioRecordingButtonsTitle);
        bottomButtons = dialogView.findViewById(
                com.sc.scorecreator.R.id.loAudioRecordingButtonsBottom);

        helpButton = dialogView.findViewById(
                com.sc.scorecreator.R.id.btnHelpAudioRecording);
        cancelButton = dialogView.findViewById(
                com.sc.scorecreator.R.id.btnCancelAudioRecording);
        okButton = dialogView.findViewById(
                com.sc.scorecreator.R.id.btnOkAudioRecording);
        cancelTitleButton = dialogView.findViewById(
                com.sc.scorecreator.R.id.btnCancelAudioRecordingTitle);
        okTitleButton = dialogView.findViewById(
                com.sc.scorecreator.R.id.btnOkAudioRecordingTitle);

        summaryRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingSummary);
        summaryLabel = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSummary);

        sourceRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingSource);
        voiceSourceLabel = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSourceVoice);
        pianoSourceLabel = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSourcePiano);

        tempoRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingTempo);
        tempoSeek = dialogView.findViewById(
                com.sc.scorecreator.R.id.slRecordingTempo);
        tempoValue = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingTempoValue);

        unitRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingUnit);
        quarterUnit = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingUnitQuarter);
        eighthUnit = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingUnitEighth);
        sixteenthUnit = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingUnitSixteenth);
        noteUnit = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingUnitNote);

        countInRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingCountIn);
        countInOne = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingCountInOne);
        countInTwo = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingCountInTwo);

        metronomeRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingMetronome);
        flashMetronome = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingMetronomeFlash);
        metronomeClick = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingMetronomeClick);
        offMetronome = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingMetronomeOff);
        metronomeNote = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingMetronomeNote);

        noiseRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingNoiseLevel);
        noiseSeek = dialogView.findViewById(
                com.sc.scorecreator.R.id.slRecordingNoiseLevel);
        noiseValue = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingNoiseLevelValue);
        noiseNote = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingNoiseLevelNote);

        splitRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingSplit);
        splitAuto = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSplitAuto);
        splitFixed = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSplitFixed);
        splitOff = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSplitOff);

        splitPointRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingSplitPoint);
        splitPointSeek = dialogView.findViewById(
                com.sc.scorecreator.R.id.slRecordingSplitPoint);
        splitPointValue = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingSplitPointValue);

        statusRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingStatus);
        flashView = dialogView.findViewById(
                com.sc.scorecreator.R.id.viewRecordingFlash);
        statusMain = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingStatusMain);
        statusDetail = dialogView.findViewById(
                com.sc.scorecreator.R.id.lblRecordingStatusDetail);
        beatDots    = dialogView.findViewById(
                com.sc.scorecreator.R.id.loRecordingBeatDots);
        spinner    = dialogView.findViewById(
                com.sc.scorecreator.R.id.pbRecordingSpinner);
        levelBar   = dialogView.findViewById(
                com.sc.scorecreator.R.id.pbRecordingLevel);

        pianoRoll = dialogView.findViewById(
                com.sc.scorecreator.R.id.pianoRollRecording);

        playRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingPlay);
        playButton = dialogView.findViewById(
                com.sc.scorecreator.R.id.btnRecordingPlay);

        editRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingEdit);
        againRow = dialogView.findViewById(
                com.sc.scorecreator.R.id.rowRecordingAgain);

        // connect the controls to listeners
        voiceSourceLabel.setOnClickListener(
                new RecordPanelClickListener(this, 12));
        pianoSourceLabel.setOnClickListener(
                new RecordPanelClickListener(this, 3));

        quarterUnit.setOnClickListener(
                new RecordPanelClickListener(this, 4));
        eighthUnit.setOnClickListener(
                new RecordPanelClickListener(this, 5));
        sixteenthUnit.setOnClickListener(
                new RecordPanelClickListener(this, 6));

        countInOne.setOnClickListener(
                new RecordPanelClickListener(this, 7));
        countInTwo.setOnClickListener(
                new RecordPanelClickListener(this, 8));

        flashMetronome.setOnClickListener(
                new RecordPanelClickListener(this, 9));
        metronomeClick.setOnClickListener(
                new RecordPanelClickListener(this, 10));
        offMetronome.setOnClickListener(
                new RecordPanelClickListener(this, 11));

        splitAuto.setOnClickListener(
                new RecordPanelClickListener(this, 13));
        splitFixed.setOnClickListener(
                new RecordPanelClickListener(this, 14));
        splitOff.setOnClickListener(
                new RecordPanelClickListener(this, 15));

        // One listener instance serves all three seek bars; Android passes the changed SeekBar to
        // every callback.
        SeekBarListener2 seekListener =
                new SeekBarListener2(this, 2);
        tempoSeek.setOnSeekBarChangeListener(seekListener);
        noiseSeek.setOnSeekBarChangeListener(seekListener);
        splitPointSeek.setOnSeekBarChangeListener(seekListener);

        // The two help entry points differ only in the code passed to HelpClickListener2.
        dialogView.findViewById(
                com.sc.scorecreator.R.id.btnRecordingSourceInfo).
                setOnClickListener(new HelpClickListener2(listener, 0));
        helpButton.setOnClickListener(
                new HelpClickListener2(listener, 1));

        playButton.setOnClickListener(
                new RecordPanelClickListener(this, 16));
        dialogView.findViewById(
                com.sc.scorecreator.R.id.btnRecordingEdit).
                setOnClickListener(new RecordPanelClickListener(this, 17));
        dialogView.findViewById(
                com.sc.scorecreator.R.id.btnRecordingAgain).
                setOnClickListener(new RecordPanelClickListener(this, 0));

        RecordPanelClickListener cancelListener =
                new RecordPanelClickListener(this, 1);
        cancelButton.setOnClickListener(cancelListener);
        cancelTitleButton.setOnClickListener(cancelListener);
        RecordPanelClickListener okListener =
                new RecordPanelClickListener(this, 2);
        okButton.setOnClickListener(okListener);
        okTitleButton.setOnClickListener(okListener);

        View rows = dialogView.findViewById(
                com.sc.scorecreator.R.id.loAudioRecordingRows);
        // The row title labels, handed together with their parent layout to ComposeViewHelper's
        // layout listener.
        TextView[] titles = {
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingSummaryTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingSourceTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingTempoTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingUnitTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingCountInTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingMetronomeTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingNoiseLevelTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingSplitTitle),
                dialogView.findViewById(
                        com.sc.scorecreator.R.id.lblRecordingSplitPointTitle),
        };
        ComposeViewHelper.addTextViewsLayoutListener(rows, titles);

        // react to layout changes of the container
        container.addOnLayoutChangeListener(new LayoutChangeListener(this, 5));

        Context context = activity;
        // A private preferences file shared by load and save. Every stored value is normalised on
        // load, so corrupt or foreign values still produce valid indices.
        SharedPreferences settings = context.getSharedPreferences(
                "scorecreator", Context.MODE_PRIVATE);
        // Without a stored source, sourceIndex keeps its default of 0.
        if (settings.contains("audioRecording.source")) {
            int value = settings.getInt("audioRecording.source", 0);
            sourceIndex = (value == 1) ? 1 : 0;
        }
        // A stored tick value of 480 maps to index 0, 120 maps to 2, and any other value,
        // including the default 240, maps to 1.
        int unit = settings.getInt("audioRecording.unitTicks", 240);
        unitIndex = (unit == 480) ? 0 : ((unit == 120) ? 2 : 1);
        // Only a stored count of 2 selects the two-measure option; any other count falls back to
        // one measure.
        countInIndex = (settings.getInt("audioRecording.countInMeasures", 1)
                == 2) ? 1 : 0;
        // Both indices are clamped to 0..2, so CueMode.values()[metronomeIndex] in buildSettings
        // stays in range when CueMode has at least three constants.
        metronomeIndex = Math.min(2, Math.max(0, settings.getInt(
                "audioRecording.metronome", 0)));
        splitIndex = Math.min(2, Math.max(0, settings.getInt(
                "audioRecording.splitMode", 0)));
        // The key ends in Index, but the value stored under it is a MIDI note (saveSettings writes
        // selectedMidiNote()). The search takes the first entry at or above it: 61 gives index 8
        // (note 62), the default 60 gives index 7, and anything above 72 keeps index 14.
        int midi = settings.getInt("audioRecording.splitMidiIndex", 60);
        int noteIndex = 14;
        for (int n = 0; n < 15; n++) {
            if (splitMidiNotes[n] >= midi) {
                noteIndex = n;
                break;
            }
        }
        splitPointSeek.setProgress(noteIndex);
        // Clamped to 40..200 BPM, with 60 as the default.
        tempoSeek.setProgress(Math.min(200, Math.max(40,
                settings.getInt("audioRecording.tempo", 60))));
        // Clamps the threshold to -60..-20 dB and then adds 60 to get progress. The default -40
        // becomes 20.
        noiseSeek.setProgress(Math.min(-20, Math.max(-60,
                settings.getInt("audioRecording.noiseLevelDb", -40)))
                - -60);
        setState(statePrepare);
    }

    // change one setting
    public final void setOption(int control, int value) {
        // Control codes 0 to 4 select which index receives the value. Any other code changes
        // nothing but still refreshes the controls.
        switch (control) {
            case 0:
                sourceIndex = value;
                break;
            case 1:
                unitIndex = value;
                break;
            case 2:
                countInIndex = value;
                break;
            case 3:
                metronomeIndex = value;
                break;
            case 4:
                splitIndex = value;
                break;
        }
        refreshControls();

        // model-relevant setting changed, transcribe the recording again
        if (state == stateResult && (control == 0 || control == 1 ||
                control == 4) && session != null) {
            stopPlayback();
            session.config = buildSettings();
            saveSettings();
            session.transcribe();
            showResult();
        }
    }

    // show the recording settings view instead of the preview
    public final void showRecordingView() {
        // Any playing preview is stopped before it is hidden, so no sound continues after the
        // settings view comes back.
        NoteEditorDialog preview = previewPanel;
        if (preview != null) {
            preview.stopPlayback();
            preview.view.setVisibility(View.GONE);
        }
        dialogView.setVisibility(View.VISIBLE);
    }

    // build a text describing one measure of the count-in
    public final String countInLabel(int measure) {
        Context context;
        context = activity;
        int id = com.sc.scorecreator.R.string.record_audio_count_in_measure;
        // The shown measure is one-based, so measure 0 is displayed as 1.
        String text = String.format(
                context.getString(id), measure + 1);

        TranscriptionSession session = this.session;
        // During a recording the count-in length comes from the session config, where
        // buildSettings stores it in endFrame. Without a session it comes from the current choice.
        int totalCountIn = (session != null) ?
                session.config.endFrame :
                ((countInIndex == 1) ? 2 : 1);

        // Only the last count-in measure gets the downbeat hint. With two measures, measure 0
        // shows just "1", and measure 1 (shown as 2) reaches 2 >= 2 and appends the hint.
        if (measure + 1 >= totalCountIn) {
            text += "\n" + context.getString(
                    com.sc.scorecreator.R.string.record_audio_play_downbeat);
        }
        return text;
    }

    // the transcription settings of the current choices
    public final NoteCandidate buildSettings() {
        // The first assignments only set defaults. Each field is then overwritten from the current
        // choices, and the field names do not describe what is stored: confidence holds the tempo,
        // startFrame the unit in ticks, endFrame the count-in measures, pitchBend the cue mode,
        // pitchContour the split mode, midiPitch the split note, and amplitude the noise threshold
        // in dB.
        NoteCandidate config = new NoteCandidate();
        config.segment = Polyphony.MONOPHONIC;
        config.confidence = 100.0;
        config.startFrame = 240;
        config.endFrame = 1;
        config.pitchBend = CueMode.FLASH;
        config.pitchContour = PitchMode.AUTOMATIC;
        config.midiPitch = 60;
        config.amplitude = -40.0f;

        // the source
        config.segment =
                (sourceIndex == 1) ?
                Polyphony.POLYPHONIC :
                Polyphony.MONOPHONIC;

        // the tempo
        config.confidence = selectedTempo();

        // the subdivision
        int unitTicks = 240;
        // The same index-to-ticks mapping as in saveSettings: 0 gives 480, 2 gives 120, and
        // anything else gives 240.
        if (unitIndex == 0) {
            unitTicks = 480;
        } else if (unitIndex == 2) {
            unitTicks = 120;
        }
        config.startFrame = unitTicks;

        // the count-in
        config.endFrame = (countInIndex == 1) ? 2 : 1;

        // the metronome
        config.pitchBend = CueMode.values()[metronomeIndex];

        // the split of a polyphonic recording
        PitchMode contour = PitchMode.AUTOMATIC;
        // No split is possible without a polyphonic model, whatever the user picked. Otherwise
        // index 1 gives a fixed pitch and index 0 lets the split be automatic.
        if (polyModel == null || splitIndex == 2) {
            contour = PitchMode.OFF;
        } else if (splitIndex == 1) {
            contour = PitchMode.FIXED_PITCH;
        }
        config.pitchContour = contour;
        config.midiPitch = selectedMidiNote();

        // the noise level
        config.amplitude = noiseSeek.getProgress() - 60;

        return config;
    }

    // the dividing note of the splitting
    public final int selectedMidiNote() {
        // Clamping keeps the array access in range even if the seek bar's max allows more than 15
        // steps.
        int index = Math.min(14, Math.max(0, splitPointSeek.getProgress()));
        return splitMidiNotes[index];
    }

    public final int selectedTempo() {
        return Math.min(200, Math.max(40, tempoSeek.getProgress()));
    }

    // true if the recording panel is shown
    public final boolean isShowing() {
        // Counts as shown when either the settings view or the preview is visible, or when
        // forceVisible is set.
        return dialogView.getVisibility() == View.VISIBLE ||
                (previewPanel != null && previewPanel.view.
                        getVisibility() == View.VISIBLE) ||
                forceVisible;
    }

    // lay out the panel for the given size in DPs, which sets its width
    public final void layoutPanel(int heightDp, boolean expanded) {
        // Both values are stored before any view work, so they are recorded even if the later size
        // calculation fails.
        panelHeight = heightDp;
        this.expanded = expanded;

        // the title panel for the expanded host panel
        int visible = expanded ? View.VISIBLE : View.GONE;
        titleButtons.setVisibility(visible);
        bottomButtons.setVisibility(expanded ? View.GONE : View.VISIBLE);

        // The height in DP is converted to pixels and written to the root's width: 300 dp at
        // density 2.0 becomes 600 px. When the parent has already been laid out, the value is
        // passed through ListUtils.fitWidth with the density, 32 and the parent's width.
        // dialogView must already have a parent here.
        float density = dialogView.getResources().getDisplayMetrics().density;
        int parentWidth = ((View) dialogView.getParent()).getWidth();
        int heightPx = Math.round(heightDp * density);
        if (parentWidth > 0) {
            heightPx = ListUtils.fitWidth(density, 32.0f, parentWidth, heightPx);
        }

        ViewGroup.LayoutParams lp = dialogRoot.getLayoutParams();
        // setLayoutParams requests a new layout, so it is called only when the width actually
        // changes.
        if (lp.width != heightPx) {
            lp.width = heightPx;
            dialogRoot.setLayoutParams(lp);
        }

        // switch the buttons of a shown preview too
        NoteEditorDialog preview = previewPanel;
        // A hidden preview is left alone; only a visible one gets its title bar and bottom buttons
        // switched to match.
        if (preview != null && preview.view.getVisibility() == View.VISIBLE) {
            preview.titleBar.setVisibility(
                    expanded ? View.VISIBLE : View.GONE);
            preview.buttonsBottom.setVisibility(
                    expanded ? View.GONE : View.VISIBLE);
        }
    }

    // forget the recording and return to the initial state
    public final void reset() {
        NoteEditorDialog preview = previewPanel;
        // If the preview is visible, the view switches back to the settings first, which also
        // stops the preview's playback.
        if (preview != null &&
                preview.view.getVisibility() == View.VISIBLE) {
            showRecordingView();
        }
        stopPlayback();
        Metronome metronome = playback;
        // Clearing running and removing the pending beat runnable together stops the metronome;
        // the next beat would otherwise still fire from the handler.
        if (metronome != null) {
            metronome.running = false;
            metronome.uiHandler.removeCallbacks(metronome.beatRunnable);
            playback = null;
        }
        AudioRecorder rec = recorder;
        if (rec != null) {
            rec.stopRecording();
            recorder = null;
        }
        // After the recording objects are dropped, the session is cleared too. setState then hides
        // the status, result and level rows.
        vibrator = null;
        session = null;
        spinner.setVisibility(View.GONE);
        setState(statePrepare);
    }

    // remember the chosen settings
    public final void saveSettings() {
        Context context = activity;
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "scorecreator", Context.MODE_PRIVATE).edit();
        // The unit is saved as ticks and the count-in as a measure count, not as indices, which is
        // what the constructor's mapping expects.
        int unitTicks = 240;
        if (unitIndex == 0) {
            unitTicks = 480;
        } else if (unitIndex == 2) {
            unitTicks = 120;
        }
        // The split point is saved as its MIDI note, the tempo as clamped BPM, and the noise
        // threshold in dB. apply() writes asynchronously, so a read of the file right after may
        // not yet see the change on disk, although the in-memory preferences are already updated.
        editor.putInt("audioRecording.source", sourceIndex).
                putInt("audioRecording.unitTicks", unitTicks).
                putInt("audioRecording.countInMeasures",
                        (countInIndex == 1) ? 2 : 1).
                putInt("audioRecording.metronome", metronomeIndex).
                putInt("audioRecording.splitMode", splitIndex).
                putInt("audioRecording.splitMidiIndex", selectedMidiNote()).
                putInt("audioRecording.tempo", selectedTempo()).
                putInt("audioRecording.noiseLevelDb",
                        noiseSeek.getProgress() - 60).apply();
    }

    public final void setButtonLabels(String cancel, String ok) {
        cancelButton.setText(cancel);
        cancelTitleButton.setText(cancel);
        okButton.setText(ok);
        okTitleButton.setText(ok);
    }

    public final void setButtonsEnabled(boolean cancel, boolean ok) {
        cancelButton.setEnabled(cancel);
        cancelTitleButton.setEnabled(cancel);
        // A disabled button is dimmed to 40 percent opacity as well as disabled.
        cancelButton.setAlpha(cancel ? 1.0f : 0.4f);
        cancelTitleButton.setAlpha(cancel ? 1.0f : 0.4f);
        okButton.setEnabled(ok);
        okTitleButton.setEnabled(ok);
        okButton.setAlpha(ok ? 1.0f : 0.4f);
        okTitleButton.setAlpha(ok ? 1.0f : 0.4f);
    }

    // (re)build the row of the beat indicator dots
    public final void buildBeatDots(int count) {
        // Removes the old dots first, so a count of 0 simply empties the row.
        beatDots.removeAllViews();
        Context context = activity;
        float density = context.getResources().getDisplayMetrics().density;
        for (int n = 0; n < count; n++) {
            View dot = new View(context);
            dot.setBackgroundResource(
                    com.sc.scorecreator.R.drawable.recording_beat_dot);
            // Each dot is 10 dp square, and every dot after the first has an 8 dp left gap. At
            // density 3.0 that is 30 px dots with 24 px gaps.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(10 * density), Math.round(10 * density));
            if (n > 0) {
                lp.leftMargin = Math.round(8 * density);
            }
            beatDots.addView(dot, lp);
        }
    }

    // highlight one beat and flash the view; the first beat flashes brighter
    public final void highlightBeat(int beat) {
        // Selects only the dot whose index equals beat. A negative beat deselects every dot and
        // skips the flash.
        for (int n = 0; n < beatDots.getChildCount(); n++) {
            beatDots.getChildAt(n).setSelected(n == beat);
        }
        if (beat < 0) {
            return;
        }

        View flash = flashView;
        // A running fade is cancelled so that every beat restarts the flash from its own starting
        // alpha. The downbeat starts at 0.35 and the other beats at 0.20, each fading to 0 over
        // 250 ms.
        flash.animate().cancel();
        flash.setAlpha((beat == 0) ? 0.35f : 0.20f);
        flash.animate().alpha(0.0f).setDuration(250).start();
    }

    public final void setState(int state) {
        this.state = state;
        Context context = dialogView.getContext();
        // The analyse state keeps the previous labels and disables both buttons, so the user
        // cannot cancel or confirm while transcription runs.
        switch (state) {
            case statePrepare:
                setButtonLabels(
                        context.getString(com.sc.scorecreator.R.string.cancel),
                        context.getString(com.sc.scorecreator.R.string.record_audio_start));
                setButtonsEnabled(true, true);
                break;
            case stateRecord:
                setButtonLabels(
                        context.getString(com.sc.scorecreator.R.string.cancel),
                        context.getString(com.sc.scorecreator.R.string.record_audio_stop));
                setButtonsEnabled(true, true);
                break;
            case stateAnalyse:
                setButtonsEnabled(false, false);
                break;
            case stateResult:
                setButtonLabels(
                        context.getString(com.sc.scorecreator.R.string.record_audio_discard),
                        context.getString(com.sc.scorecreator.R.string.record_audio_add));
                // In the result state, adding is enabled only when the transcription produced at
                // least one note; discarding is always enabled.
                setButtonsEnabled(true,
                        session != null && session.notes.size() > 0);
                break;
        }
        // Runs for every state, so the row visibility always follows the state that was just set.
        refreshControls();
    }

    public final void showError(String message) {
        Context context = activity;
        // A cancelable message dialog with one dismiss button, whose listener is a
        // DialogCancelListener built with code 9.
        new AlertDialog.Builder(activity).setMessage(message).
                setCancelable(true).setNegativeButton(
                        context.getString(com.sc.scorecreator.R.string.question_ok),
                        new DialogCancelListener(9)).show();
    }

    // show the notes of the transcription in the piano roll
    public final void showResult() {
        // Requires a non-null session. Clearing the level bar and the beat dots removes what was
        // left over from recording.
        levelBar.setProgress(0);
        buildBeatDots(0);

        ArrayList notes = session.notes;
        short measureTicks = session.lane.timeSignature.getTicks();
        boolean split = this.session.isSplitEnabled();
        PianoRollPreview roll = pianoRoll.roll;
        // The roll gets its own copy of the list, so later changes to the session's list do not
        // reach the roll.
        roll.notes = new ArrayList<>(notes);
        // Clamped to at least 1 so the rounding division below can never divide by zero.
        roll.measureTicks = Math.max(1, measureTicks);
        roll.split = split;
        int size = notes.size();
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int endTick = 0;
        for (int n = 0; n < size; n++) {
            Note note = (Note) notes.get(n);
            lowest = Math.min(lowest, note.pitch);
            highest = Math.max(highest, note.pitch);
            endTick = Math.max(endTick, note.endTick());
        }
        // With no notes, the loop leaves lowest at Integer.MAX_VALUE and highest at
        // Integer.MIN_VALUE, so a fixed range from 60 to 72 is used instead.
        if (notes.isEmpty()) {
            lowest = 60;
            highest = 72;
        }
        // round the length up to whole measures
        int ticks = roll.measureTicks;
        // Rounds up to whole measures and shows at least one. With 1920 ticks per measure, an end
        // at tick 2000 gives (2000 + 1919) / 1920 * 1920 = 3840, and an end at tick 0 gives 1920.
        roll.totalTicks = Math.max(ticks, (endTick + ticks - 1) / ticks * ticks);
        roll.lowestPitch = lowest;
        roll.highestPitch = highest;
        // -1 is the same playhead value stopPlayback sets on the preview view.
        roll.playheadTick = -1.0;
        pianoRoll.scrollTo(0, 0);
        roll.requestLayout();
        roll.invalidate();

        // The too-soft message takes priority: a level below the noise threshold stored in
        // config.amplitude is reported even if notes were found.
        if (session.level < session.config.amplitude) {
            statusMain.setText(activity.getString(
                    com.sc.scorecreator.R.string.record_audio_too_soft));
            statusDetail.setText(activity.getString(
                    com.sc.scorecreator.R.string.record_audio_too_soft_note));
        } else if (session.notes.size() == 0) {
            statusMain.setText(activity.getString(
                    com.sc.scorecreator.R.string.record_audio_no_notes));
            statusDetail.setText(activity.getString(
                    com.sc.scorecreator.R.string.record_audio_no_notes_note));
        } else {
            String result = String.format(
                    activity.getString(com.sc.scorecreator.R.string.record_audio_result),
                    session.notes.size(), session.measures.size());
            statusMain.setText(result);
            statusDetail.setText(
                    activity.getString(com.sc.scorecreator.R.string.record_audio_result_note));
        }
        setState(stateResult);
    }

    public final void startRecording() {
        // Settings are saved before the input is opened, so the chosen values are kept even when
        // recording cannot start.
        saveSettings();
        NoteCandidate config = buildSettings();
        session = new TranscriptionSession(config,
                monoModel, fallbackModel, polyModel);

        AudioRecorder rec = new AudioRecorder(activity);
        recorder = rec;
        rec.owner = new RecorderOwner(this);
        // A freshly created recorder is expected not to be running yet. The input is opened only
        // when the RECORD_AUDIO permission check returns 0, which is
        // PackageManager.PERMISSION_GRANTED.
        boolean started = rec.running;
        if (!started && ContextCompat.checkSelfPermission(rec.context,
                "android.permission.RECORD_AUDIO") == 0) {
            AudioManager audioManager = (AudioManager) rec.context.getSystemService(
                    Context.AUDIO_SERVICE);
            rec.focusManager = audioManager;
            // prefer the unprocessed input where the device offers it
            int[] sources = audioManager != null && "true".equals(audioManager.getProperty(
                    "android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED")) ?
                    new int[]{MediaRecorder.AudioSource.UNPROCESSED,
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            MediaRecorder.AudioSource.DEFAULT} :
                    new int[]{MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            MediaRecorder.AudioSource.DEFAULT};
            // Formats are tried in order: float before 16-bit, and 22050 Hz before 48000 and 44100
            // Hz.
            int[][] formats = {
                    {22050, AudioFormat.ENCODING_PCM_FLOAT},
                    {48000, AudioFormat.ENCODING_PCM_FLOAT},
                    {44100, AudioFormat.ENCODING_PCM_FLOAT},
                    {22050, AudioFormat.ENCODING_PCM_16BIT},
                    {48000, AudioFormat.ENCODING_PCM_16BIT},
                    {44100, AudioFormat.ENCODING_PCM_16BIT}};
            rec.record = null;
            // Every source is tried with every format. The first AudioRecord that reaches
            // STATE_INITIALIZED wins and ends both loops; each one that fails to initialise is
            // released, and a constructor exception is logged before the next combination is
            // tried.
            for (int source : sources) {
                for (int[] format : formats) {
                    int sampleRate = format[0];
                    int encoding = format[1];
                    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, encoding);
                    if (minBufferSize <= 0) {
                        continue;
                    }
                    int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                    // The buffer is at least twice the platform minimum and at least a quarter
                    // second of audio. For 48000 Hz float that is 48000 / 4 * 4 = 48000 bytes, or
                    // 12000 samples.
                    int bufferSize = Math.max(minBufferSize * 2,
                            sampleRate / 4 * bytesPerSample);
                    try {
                        AudioRecord record = new AudioRecord(source, sampleRate,
                                AudioFormat.CHANNEL_IN_MONO, encoding, bufferSize);
                        if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                            rec.record = record;
                            rec.sampleRate = sampleRate;
                            rec.useFloat = encoding == AudioFormat.ENCODING_PCM_FLOAT;
                            rec.message = "source " + source + ", " + sampleRate + " Hz "
                                    + (rec.useFloat ? "float" : "16-bit");
                            break;
                        }
                        record.release();
                    } catch (IllegalArgumentException | SecurityException e) {
                        Log.w("AudioRecorder", "cannot open the input: " + e);
                    }
                }
                if (rec.record != null) {
                    break;
                }
            }

            if (rec.record != null) {
                Log.i("AudioRecorder", "recording from " + rec.message);
                // The sample buffer is shared with the AudioTask worker and read back by
                // stopRecording under the same lock, so its fill count is reset under that lock.
                synchronized (rec.bufferLock) {
                    rec.bufferFill = 0;
                }
                rec.ready = false;
                rec.started = false;
                rec.peakLevel = -100.0f;
                rec.framePos = 0L;
                rec.frameTime = 0L;
                int inputRate = rec.sampleRate;
                // At 22050 Hz the input is used directly and a null filterCoeffs means no
                // conversion. Any other rate gets an anti-alias filter for the 22050 Hz target.
                if (inputRate == 22050) {
                    rec.filterCoeffs = null;
                } else {
                    // a windowed-sinc low-pass filter for converting the input to 22050 Hz
                    double cutoff = 9922.5 / inputRate;
                    rec.filterCoeffs = new float[31];
                    double sum = 0.0;
                    for (int n = 0; n < 31; n++) {
                        // 31 taps centred on tap 15. The centre tap takes the sinc limit 2 *
                        // cutoff, avoiding a division by zero, and each tap is weighted by a
                        // Hamming window spanning 30 intervals.
                        int offset = n - 15;
                        double sinc;
                        if (offset == 0) {
                            sinc = 2.0 * cutoff;
                        } else {
                            sinc = Math.sin(cutoff * (2.0 * Math.PI) * offset)
                                    / (offset * Math.PI);
                        }
                        double hamming = 0.54 - Math.cos(n * (2.0 * Math.PI) / 30.0) * 0.46;
                        sum += (double) (rec.filterCoeffs[n] = (float) (sinc * hamming));
                    }
                    // Dividing every tap by their sum gives the filter a gain of exactly 1 for
                    // constant input.
                    for (int n = 0; n < 31; n++) {
                        rec.filterCoeffs[n] = (float) (rec.filterCoeffs[n] / sum);
                    }
                    // The filter's history and the resampling phase start from zero for each
                    // recording.
                    rec.windowBuffer = new float[31];
                    rec.resampleFrac = 0.0;
                    rec.lastSample = 0.0f;
                }
                // Two generated clicks for the recorder: one at 1400 Hz with amplitude 0.9 and one
                // at 1000 Hz with amplitude 0.6.
                rec.clickTrack = AudioRecorder.makeClick(1400.0, 0.9f);
                rec.stopTrack = AudioRecorder.makeClick(1000.0, 0.6f);
                // Transient audio focus is requested for media and music use, with a FocusListener
                // bound to this recorder.
                if (rec.focusManager != null) {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    AudioFocusRequest request = rec.focusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(attributes)
                                    .setOnAudioFocusChangeListener(new FocusListener(rec))
                                    .build();
                    rec.focusManager.requestAudioFocus(request);
                }
                boolean inputStarted = true;
                // startRecording can throw IllegalStateException. In that case, or when the
                // recording state afterwards is not RECORDSTATE_RECORDING, the record is released
                // and started stays false.
                try {
                    rec.record.startRecording();
                } catch (IllegalStateException e) {
                    Log.e("AudioRecorder", "cannot start recording", e);
                    rec.releaseRecord();
                    inputStarted = false;
                }
                if (inputStarted) {
                    if (rec.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        // The worker thread runs at maximum priority and is started only after the
                        // input is confirmed to be recording.
                        rec.running = true;
                        rec.worker = new Thread(new AudioTask(rec, 0), "AudioRecorder");
                        rec.worker.setPriority(Thread.MAX_PRIORITY);
                        rec.worker.start();
                        started = true;
                    } else {
                        Log.e("AudioRecorder", "the input did not start");
                        rec.releaseRecord();
                    }
                }
            } else {
                Log.e("AudioRecorder", "no audio input could be opened");
            }
        }
        // On failure the recorder reference is dropped and an error is shown. The state does not
        // change, so the panel stays in prepare.
        if (!started) {
            Log.w("AudioRecordingDialog", "cannot record");
            recorder = null;
            showError(activity.getString(
                    com.sc.scorecreator.R.string.record_audio_cannot_start));
            return;
        }

        // The metronome takes its tempo, count-in measures and cue mode from the config, and its
        // beats per measure and beat unit from monoModel's time signature.
        Duration duration = monoModel.timeSignature;
        Metronome metronome = new Metronome(
                config.confidence, duration.numerator, duration.denominator,
                config.endFrame);
        playback = metronome;
        metronome.mode = config.pitchBend;
        metronome.audioOutput = new DispatchAdapter(this, 18);
        Vibrator vibrator;
        if (config.pitchBend == CueMode.FLASH) {
            Context context = activity;
            // From API 31 (Android S) the default vibrator comes from VibratorManager; older
            // devices use the legacy vibrator service. Either way it is dropped when the device
            // has no vibrator hardware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager =
                        (VibratorManager) context.getSystemService(
                                Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = (manager != null) ?
                        manager.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) context.getSystemService(
                        Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) {
                vibrator = null;
            }
        } else {
            vibrator = null;
        }
        this.vibrator = vibrator;

        beatIndex = 0;
        // One dot per beat of the measure. The status shows the numerator and the label for the
        // first count-in measure.
        buildBeatDots(duration.numerator);
        statusMain.setText(String.valueOf(duration.numerator));
        statusDetail.setText(countInLabel(0));
        levelBar.setProgress(0);
        spinner.setVisibility(View.GONE);
        setState(stateRecord);

        // start the metronome after 300 ms
        metronome.running = false;
        metronome.uiHandler.removeCallbacks(metronome.beatRunnable);
        metronome.recorder = recorder;
        metronome.beatCount = 0;
        // -1 means no downbeat has been reached yet. stopRecording discards the recording while
        // the value is still negative.
        metronome.firstBeatTime = -1.0;
        metronome.running = true;
        // postAtTime works on the uptimeMillis clock, so the first beat fires 300 ms from now, and
        // nextBeatTime records that same instant.
        long firstBeat = metronome.nextBeatTime = SystemClock.uptimeMillis() + 300L;
        metronome.uiHandler.postAtTime(metronome.beatRunnable, firstBeat);
    }

    public final void stopPlayback() {
        // Safe to call without a player. The playhead is hidden and the button label reset either
        // way.
        RecordedNotesPlayer local = player;
        if (local != null) {
            local.stopPlayback();
        }
        pianoRoll.setPlayheadTick(-1.0);
        String string = activity.getString(
                com.sc.scorecreator.R.string.record_audio_play);
        playButton.setText(string);
    }

    public final void stopRecording() {
        // Requires a running recording: playback and recorder must both be non-null. The metronome
        // is stopped first so no beat fires while the input shuts down, and the downbeat time is
        // captured before anything is cleared.
        Metronome metronome = playback;
        metronome.running = false;
        metronome.uiHandler.removeCallbacks(metronome.beatRunnable);
        double firstDownbeat = playback.firstBeatTime;

        this.recorder.stopRecording();

        AudioRecorder local;
        int sampleCount;
        float[] samples;
        local = this.recorder;
        // Copies exactly bufferFill samples under the lock shared with the recording worker, so
        // the session gets its own array of the exact length.
        synchronized (local.bufferLock) {
            sampleCount = local.bufferFill;
            samples = new float[sampleCount];
            System.arraycopy(local.buffer, 0, samples, 0,
                    sampleCount);
        }
        String info = this.recorder.message + (this.recorder.ready ?
                ", timestamps" : ", no timestamps");

        // keep only a recording that goes on for half a second after the first downbeat
        if (!(firstDownbeat < 0.0)) {
            local = this.recorder;
            int recordedCount;
            synchronized (local.bufferLock) {
                recordedCount = local.bufferFill;
            }
            // At least half a second must follow the downbeat. For example, 33075 samples is 1.5
            // s; with the downbeat at 1.2 s only 0.3 s remains, so the recording is discarded.
            if (!(recordedCount / 22050.0 - Math.max(0.0,
                    firstDownbeat) < 0.5)) {
                this.recorder = null;
                playback = null;
                vibrator = null;

                // The session takes the samples and the downbeat time, and any earlier model
                // output and events are cleared before analysis.
                TranscriptionSession local2 = session;
                local2.samples = samples;
                local2.sampleCount = sampleCount;
                local2.firstDownbeat = firstDownbeat;
                local2.modelOutput = null;
                local2.events = new ArrayList<>();
                // the level of the recording: the 95th percentile of the RMS of 1102-sample windows
                int from = (local2.firstDownbeat > 0.0) ?
                        (int) (local2.firstDownbeat * 22050.0) : 0;
                int windows = (local2.sampleCount - from) / 1102;
                float level = -100.0f;
                if (windows > 0) {
                    float[] values = new float[windows];
                    for (int window = 0; window < windows; window++) {
                        double sumSquares = 0.0;
                        for (int i = window * 1102 + from;
                                i < (window + 1) * 1102 + from; i++) {
                            float value = local2.samples[i];
                            sumSquares += value * value;
                        }
                        // RMS is floored at 1e-6 before log10, which keeps silence at -120 dB
                        // instead of minus infinity; the result is then clamped to -100 dB.
                        values[window] = Math.max(-100.0f,
                                (float) (Math.log10(Math.max(
                                        Math.sqrt(sumSquares / 1102), 1e-06)) * 20.0));
                    }
                    // After sorting, the value at floor((windows - 1) * 0.95) is taken. With 21
                    // windows that is index 19, the second-loudest. With no full window the level
                    // stays at -100 dB.
                    Arrays.sort(values);
                    level = values[(int) ((windows - 1) * 0.95)];
                }
                local2.level = level;
                Log.i("AudioRecordingDialog", String.format(
                        Locale.US, "%.1f s recorded from %s, level %.0f dB",
                        sampleCount / 22050.0, info, session.level));

                // A recording below the noise threshold is not transcribed. Its diagnostics are
                // written to an AudioRecording entry in the cache directory, and showResult then
                // shows the too-soft message with no notes.
                if (session.level <
                        session.config.amplitude) {
                    session.saveDiagnostics(
                            new File(activity.getCacheDir(),
                                    "AudioRecording"));
                    showResult();
                    return;
                }

                // The analyse state shows the spinner and disables both buttons. Transcription
                // runs on a separate thread through a BackgroundTask holding this dialog, the
                // session and the shared model instance.
                statusMain.setText(activity.getString(
                        com.sc.scorecreator.R.string.record_audio_analysing));
                statusDetail.setText("");
                buildBeatDots(0);
                levelBar.setProgress(0);
                spinner.setVisibility(View.VISIBLE);
                setState(stateAnalyse);
                TranscriptionSession session =
                        this.session;
                TranscriptionModel model =
                        TranscriptionModel.getInstance(activity);
                new Thread(new BackgroundTask(this, session,
                        model, 8), "Transcription").start();
                return;
            }
        }
        // The discard path for a recording without a downbeat or shorter than half a second:
        // everything is dropped and the panel returns to prepare.
        this.session = null;
        this.recorder = null;
        playback = null;
        setState(statePrepare);
    }

    // refresh the values and show the controls of the current state
    public final void refreshControls() {
        tempoValue.setText(String.valueOf(selectedTempo()));
        int midi = selectedMidiNote();
        // Adding 12 before the second modulo keeps the name index non-negative. The octave is midi
        // / 12 - 1, so 60 gives NOTE_NAMES[0] followed by 4.
        String name = NoteUtils.NOTE_NAMES[(midi % 12 + 12) % 12] +
                (midi / 12 - 1);
        splitPointValue.setText(name);
        noiseValue.setText(String.valueOf(noiseSeek.getProgress() - 60) + " dB");

        // Each segment group marks the option that matches its index. Values outside the known
        // indices fall back to the middle or first option, the same way buildSettings does.
        FormViewUtils.setSegmentSelected(
                (sourceIndex == 1) ? pianoSourceLabel : voiceSourceLabel,
                voiceSourceLabel, pianoSourceLabel);

        FormViewUtils.setSegmentSelected(
                (unitIndex == 0) ? quarterUnit :
                        ((unitIndex == 2) ? sixteenthUnit : eighthUnit),
                quarterUnit, eighthUnit, sixteenthUnit);

        FormViewUtils.setSegmentSelected(
                (countInIndex == 1) ? countInTwo : countInOne,
                countInOne, countInTwo);

        FormViewUtils.setSegmentSelected(
                (metronomeIndex == 1) ? metronomeClick :
                        ((metronomeIndex == 2) ? offMetronome : flashMetronome),
                flashMetronome, metronomeClick, offMetronome);

        FormViewUtils.setSegmentSelected(
                (splitIndex == 1) ? splitFixed :
                        ((splitIndex == 2) ? splitOff : splitAuto),
                splitAuto, splitFixed, splitOff);

        // The prepare state shows every setting row. The result state shows only the source and
        // unit rows, plus the split rows when allowed; these are the settings whose change makes
        // setOption transcribe again.
        boolean preparing = state == statePrepare;
        boolean result = state == stateResult;
        int visible = preparing ? View.VISIBLE : View.GONE;
        summaryRow.setVisibility(visible);
        sourceRow.setVisibility(preparing || result ? View.VISIBLE : View.GONE);
        tempoRow.setVisibility(preparing ? View.VISIBLE : View.GONE);
        unitRow.setVisibility(preparing || result ? View.VISIBLE : View.GONE);
        // The extra unit note appears only for sixteenths at a tempo above 160 BPM.
        noteUnit.setVisibility((unitIndex != 0 && unitIndex == 2 &&
                selectedTempo() > 160) ? View.VISIBLE : View.GONE);
        countInRow.setVisibility(visible);
        metronomeRow.setVisibility(visible);
        metronomeNote.setVisibility((CueMode.values()[metronomeIndex] ==
                CueMode.CLICK) ? View.VISIBLE : View.GONE);
        noiseRow.setVisibility(visible);
        // The note appears when the threshold is below -40 dB, for example at -50 dB.
        noiseNote.setVisibility((noiseSeek.getProgress() - 60 >= -40.0f) ?
                View.GONE : View.VISIBLE);
        // The split rows need both a visible state (prepare or result) and a polyphonic model; the
        // chosen source does not affect them.
        boolean poly = preparing || result;
        if (!poly || polyModel == null) {
            poly = false;
        }
        splitRow.setVisibility(poly ? View.VISIBLE : View.GONE);
        PitchMode effectiveContour = PitchMode.OFF;
        if (poly && polyModel != null && splitIndex != 2) {
            effectiveContour = (splitIndex == 1) ? PitchMode.FIXED_PITCH : PitchMode.AUTOMATIC;
        }
        // The split-point row appears only when the effective split mode is fixed or automatic,
        // following the same rules buildSettings uses.
        splitPointRow.setVisibility((poly && effectiveContour != PitchMode.OFF) ? View.VISIBLE : View.GONE);
        statusRow.setVisibility(preparing ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the space of the help button and the level bar, so the
        // layout does not shift between states.
        helpButton.setVisibility(preparing ? View.VISIBLE : View.INVISIBLE);
        boolean hasLevel = state == stateRecord || state == stateAnalyse;
        levelBar.setVisibility(hasLevel ? View.VISIBLE : View.INVISIBLE);
        // The piano roll, play and edit rows need at least one note; the record-again row appears
        // in the result state even with no notes.
        boolean showResultUi = result &&
                session != null && session.notes.size() > 0;
        pianoRoll.setVisibility(showResultUi ? View.VISIBLE : View.GONE);
        playRow.setVisibility(showResultUi ? View.VISIBLE : View.GONE);
        editRow.setVisibility(showResultUi ? View.VISIBLE : View.GONE);
        againRow.setVisibility(result ? View.VISIBLE : View.GONE);
    }
}
