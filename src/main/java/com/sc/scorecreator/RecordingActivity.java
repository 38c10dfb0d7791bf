/*
 * Runs a note-recording screen. It sizes its views for phone or tablet, builds an on-screen
 * keyboard whose range follows the clef and octave choices, and lets the user pick the note unit,
 * the input source and staff splitting. Record works out the beat length from the time signature,
 * clears the note buffer and starts a Timer that fires every 25 ms after a one-second delay. Stop
 * ends every held note at the elapsed time, silences it, cancels the timer and offers a choices
 * dialog if any notes were recorded. AppSettings.recordingArgs must be set before onCreate,
 * because several methods read it without a null check. The activity registers with
 * MidiDeviceManager in onCreate and unregisters in onDestroy.
 */
package com.sc.scorecreator;

import app.web.AdWebViewClient;

import app.scan.MidiInitTask;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import app.model.Duration;
import app.model.DispatchAdapter;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Mood;
import app.model.Note;

import com.sc.scorecreator.render.helper.AudioEngine;

import app.recording.NoteBuffer;

import app.ui3.MetronomeTask;
import app.ui3.ChordOption;
import app.ui3.AppSettings;

import app.recording.RecordingArgs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;

import app.dialog.KeyboardView;

import app.view.FormViewUtils;

import app.ui4.DialogActionListener;
import app.ui4.LayoutChangeListener2;
import app.ui4.LocalizedBaseActivity;
import app.ui4.MultiCheckedChangeListener;
import app.ui4.NoteKeyListener;
import app.ui4.RecordingClickListener;
import app.ui4.RecordingLayoutTask;
import app.ui4.SeekBarListener2;
import app.ui4.TouchHandler;

import androidx.core.view.ViewCompat;

import app.score.NoteEditorDialog;

import app.midi.MidiDeviceManager;

/** Records notes played on the on-screen keyboard or a connected MIDI device. */
public class RecordingActivity extends LocalizedBaseActivity {

    /**
     * Parsed once, in the static block below, when the class loads.
     */
    public static final int RECORD_COLOR;

    static {
        Color.parseColor("#3399ff");
        RECORD_COLOR = Color.parseColor("#FF3B30");
    }

    /**
     * Each entry is half the one before it, from 0.5 down to 0.0625.
     */
    public static final float[] DIVISIONS = {0.5f, 0.25f, 0.125f, 0.0625f};

    /** Labels for the steps of the splitting-point slider. */
    public static final String[] PITCH_LABELS = {
        "C3", "D3", "E3", "F3", "G3", "A3", "B3",
        "C4", "D4", "E4", "F4", "G4", "A4", "B4",
        "C5"
    };

    /**
     * Screen pixels per dp, read in onCreate and used by dp() and the help and video sizing.
     */
    public float density;
    public boolean isTablet;

    /**
     * One quarter note lasts 1000 ms, which is 60 quarter notes a minute, the tempo shown by
     * resetStatus.
     */
    public final int quarterNoteMillis = 1000;
    /**
     * Period of recordTimer after its first run.
     */
    public final int timerIntervalMillis = 25;

    /**
     * Holds recordedNotes and heldNotes, which btnStartPressed clears and btnStopPressed closes
     * out.
     */
    public final NoteBuffer noteBuffer = new NoteBuffer(17);
    /**
     * The no-argument constructor binds the Handler to the Looper of the thread that creates the
     * activity.
     */
    public final Handler handler = new Handler();

    /**
     * Non-null exactly while recording, so start, stop and setInputMode use it as the recording
     * flag.
     */
    public Timer recordTimer;
    /**
     * Reset to 0 on each start and read by btnStopPressed as the end time of held notes.
     */
    public int  elapsedMillis;
    /**
     * Set on start as numerator times beatMillis, for example 6/8 gives 6 * 500 = 3000.
     */
    public int  barMillis;
    public int  beatsPerBar;
    public int  beatMillis;
    /** Whether notes are sent to the synth. */
    public volatile boolean soundOn;
    public int     unitSelection = 0;  // 0 = eighth, 1 = sixteenth
    public int     inputSource   = 0;  // 0 = keyboard, 1 = MIDI
    /**
     * The time signature from the recording arguments, whose numerator sets the beat count and the
     * number of beat dots.
     */
    public Duration duration;

    /** Pitches sounding from the on-screen keyboard, each once. */
    public final ArrayList activeNotes = new ArrayList<>();

    public NoteEditorDialog noteEditorDialog;

    // -- Layout chrome --------------------------------------------------------
    public View rootLayout;
    public View loToolbar;
    public View toolbar;
    public ScrollView contentScroll;
    public LinearLayout contentLayout;
    public LinearLayout columnsLayout;
    public LinearLayout choicesCard;
    public LinearLayout statusColumn;
    public FrameLayout statusCard;
    public View statusFlash;
    public TextView statusMain;
    public TextView statusDetail;
    public LinearLayout beatDots;

    // -- Choice rows ----------------------------------------------------------
    public Button recordButton;
    public Button stopButton;
    public TextView midiDeviceLabel;
    public TextView unitEighthLabel;
    public TextView unitSixteenthLabel;
    public TextView keyboardInputLabel;
    public TextView midiInputLabel;
    public View splitStavesRow;
    public Switch splitStavesSwitch;
    public View splittingPointRow;
    public FrameLayout splitInlineHost;
    public FrameLayout splitBelowHost;
    public SeekBar splittingPointSeek;
    public TextView splittingPointLabel;
    public View playSoundRow;
    public Switch playSoundSwitch;
    public Switch metronomeSwitch;

    // -- Keyboard panel -------------------------------------------------------
    public View keyboardPanel;
    public View keyboardStrip;
    public FrameLayout keyboardHost;
    public View keyboardCover;
    public View octaveUpButton;
    public View octaveDownButton;
    public TextView keys14Label;
    public TextView keys21Label;
    public KeyboardView keyboard;

    /**
     * The default of 3 matches the 21-key label that onCreate selects first.
     */
    public int octaveCount = 3;
    /**
     * Lowest keyboard note, using a numbering where the octave is note / 12 - 1, so 48 is in
     * octave 3.
     */
    public int baseNote;
    /**
     * Whole octaves added to the clef's default base note, kept in step with baseNote by the
     * octave buttons.
     */
    public int octaveOffset = 0;

    // -- Help -----------------------------------------------------------------
    public View helpPanel;
    public View helpDialog;
    public TextView helpTitle;
    public WebView helpView;
    /**
     * Requested help height in dp, reset to 240 each time help opens and clamped by
     * layoutHelpDialog.
     */
    public int helpHeightDp = 240;

    // -- Demo video -----------------------------------------------------------
    public View demoVideoPanel;
    public TextView demoVideoTitle;
    public VideoView demoVideo;
    /**
     * Created lazily by the demo-video button and cleared on close, so the next open sets up
     * playback again.
     */
    public MediaController mediaController;

    // -------------------- Activity lifecycle --------------------

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        // MIDI setup runs on its own thread, so it does not hold up the view setup that follows.
        new Thread(new MidiInitTask(this, 29)).start();

        density = getResources().getDisplayMetrics().density;
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // Must run before any of the sizing below, which touches the bound fields.
        bindViews();

        RecordingArgs args = AppSettings.recordingArgs;
        // With no arguments the screen closes at once; the return keeps later code from reading
        // the null args.
        if (args == null) { finish(); return; }

        duration   = args.timeSignature;

        // Fixed heights differ between tablet and phone layouts.
        toolbar.getLayoutParams().height = dp(isTablet ? 50 : 44);
        statusCard.getLayoutParams().height = dp(isTablet ? 132 : 104);
        statusMain.setAutoSizeTextTypeUniformWithConfiguration(
            13, isTablet ? 26 : 22, 1, TypedValue.COMPLEX_UNIT_SP
        );
        keyboardStrip.getLayoutParams().height = dp(isTablet ? 48 : 38);
        keyboardHost.getLayoutParams().height = dp(isTablet ? 220 : 112);
        recordButton.getLayoutParams().height = dp(isTablet ? 44 : 40);
        stopButton.getLayoutParams().height = dp(isTablet ? 44 : 40);
        int pad = dp(isTablet ? 24 : 12);
        contentLayout.setPadding(pad, pad, pad, pad);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new DispatchAdapter(this, 13));

        // Gives the new keyboard a base note for the current clef before its keys are named.
        updateBaseNote();
        // The keyboard must exist before setInputMode(0) below, because updateWhiteKeys calls into
        // it.
        keyboard = new KeyboardView(this, new NoteKeyListener(this, 0));
        keyboard.setShowsTrailingC(false);
        keyboard.setConfirmsPresses(false);
        keyboardHost.addView(keyboard, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The cover takes touches while it is shown, which is whenever keyboard input is selected
        // and no recording runs.
        keyboardCover.setOnTouchListener(new TouchHandler(this, 0));

        // Keyboard-size segment (3 octaves / 2 octaves).
        keys14Label.setOnClickListener(new RecordingClickListener(this, 0));
        keys21Label.setOnClickListener(new RecordingClickListener(this, 1));
        // Selects the 21-key label to match the default of three octaves.
        FormViewUtils.setSegmentSelected(keys21Label, keys14Label, keys21Label);

        // Note-unit segment (eighth / sixteenth).
        unitEighthLabel.setOnClickListener(new RecordingClickListener(this, 2));
        unitSixteenthLabel.setOnClickListener(new RecordingClickListener(this, 3));
        setUnit(0);

        // Input-source segment (keyboard / MIDI).
        keyboardInputLabel.setOnClickListener(new RecordingClickListener(this, 4));
        midiInputLabel.setOnClickListener(new RecordingClickListener(this, 5));

        // Split-staves switch and splitting-point slider.
        splitStavesSwitch.setOnCheckedChangeListener(new MultiCheckedChangeListener(this, 2));
        // Fifteen steps, 0 to 14, one for each entry in PITCH_LABELS.
        splittingPointSeek.setMax(14);
        splittingPointSeek.setProgress(7);
        splittingPointSeek.setOnSeekBarChangeListener(new SeekBarListener2(this, 0));
        // Progress 7 starts the label at PITCH_LABELS[7], which is "C4".
        splittingPointLabel.setText(PITCH_LABELS[splittingPointSeek.getProgress()]);

        // Shows the keyboard panel, hides the MIDI-only rows and names the white keys.
        setInputMode(0);

        // Help dialog.
        helpView.setBackgroundColor(0x00000000);
        helpView.setHorizontalScrollBarEnabled(false);
        helpView.getSettings().setJavaScriptEnabled(true);
        helpView.setWebViewClient(new AdWebViewClient(this, 5));
        helpPanel.addOnLayoutChangeListener(new LayoutChangeListener2(this, 0));

        // Beat indicators: one dot per beat, built for the time signature.
        int beats = duration.numerator;
        beatDots.removeAllViews();
        for (int i = 0; i < beats; i++) {
            View dot = new View(this);
            dot.setBackgroundResource(R.drawable.recording_beat_dot);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(10), dp(10));
            if (i > 0) {
                lp.leftMargin = dp(8);
            }
            beatDots.addView(dot, lp);
        }
        // Runs after the dots exist, so highlightBeat(-1) can clear them.
        resetStatus();

        rootLayout.addOnLayoutChangeListener(new LayoutChangeListener2(this, 1));

        // Register for MIDI device updates.
        MidiDeviceManager.getInstance().start();
        // onDestroy clears this only if the manager still points at this activity.
        MidiDeviceManager.getInstance().recorder = this;
        ArrayList listeners = MidiDeviceManager.getInstance().changeListeners;
        // The contains check keeps the listener from being added twice.
        if (!listeners.contains(recordingListener)) {
            listeners.add(recordingListener);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener instance that onCreate added.
        MidiDeviceManager.getInstance().changeListeners.remove(recordingListener);
        if (MidiDeviceManager.getInstance().recorder == this) {
            MidiDeviceManager.getInstance().recorder = null;
        }
        // Stops the recording timer if the activity is destroyed while recording.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (soundOn) {
            // Only asks the engine to stop when sound was in use.
            AudioEngine.stopIfIdle();
        }
    }

    /**
     * Created with the activity, before onCreate runs, so register and remove both use this one
     * stable instance.
     */
    public final RecordingLayoutTask recordingListener = new RecordingLayoutTask(this, 0);

    private void bindViews() {
        rootLayout = findViewById(R.id.rootLayout);
        loToolbar = findViewById(R.id.loToolbar);
        toolbar = findViewById(R.id.toolbar);
        contentScroll = findViewById(R.id.svContent);
        contentLayout = findViewById(R.id.loContent);
        columnsLayout = findViewById(R.id.loColumns);
        choicesCard = findViewById(R.id.cardChoices);
        statusColumn = findViewById(R.id.loStatusColumn);
        statusCard = findViewById(R.id.cardStatus);
        statusFlash = findViewById(R.id.viewStatusFlash);
        statusMain = findViewById(R.id.lblStatusMain);
        statusDetail = findViewById(R.id.lblStatusDetail);
        beatDots = findViewById(R.id.loBeatDots);

        recordButton = findViewById(R.id.btnRecord);
        stopButton = findViewById(R.id.btnStop);
        midiDeviceLabel = findViewById(R.id.lblMidiDevice);

        unitEighthLabel = findViewById(R.id.lblUnitEighth);
        unitSixteenthLabel = findViewById(R.id.lblUnitSixteenth);
        keyboardInputLabel = findViewById(R.id.lblInputKeyboard);
        midiInputLabel = findViewById(R.id.lblInputMidi);

        splitStavesRow = findViewById(R.id.rowSplitStaves);
        splitStavesSwitch = findViewById(R.id.swSplitStaves);
        splittingPointRow = findViewById(R.id.rowSplittingPoint);
        splitInlineHost = findViewById(R.id.loSplittingPointInline);
        splitBelowHost = findViewById(R.id.loSplittingPointBelow);
        splittingPointSeek = findViewById(R.id.slSplittingPoint);
        splittingPointLabel = findViewById(R.id.lblSplittingPointValue);
        playSoundRow = findViewById(R.id.rowPlaySound);
        playSoundSwitch = findViewById(R.id.swPlaySound);
        metronomeSwitch = findViewById(R.id.swMetronome);

        keyboardPanel = findViewById(R.id.loKeyboardPanel);
        keyboardStrip = findViewById(R.id.loKeyboardStrip);
        keyboardHost = findViewById(R.id.loKeyboardHost);
        keyboardCover = findViewById(R.id.loKeyboardCover);
        octaveUpButton = findViewById(R.id.btnOctaveUp);
        octaveDownButton = findViewById(R.id.btnOctaveDown);
        keys14Label = findViewById(R.id.lblKeys14);
        keys21Label = findViewById(R.id.lblKeys21);

        helpPanel = findViewById(R.id.loHelp);
        helpDialog = findViewById(R.id.loHelpDialog);
        helpTitle = findViewById(R.id.lblHelpTitle);
        helpView = findViewById(R.id.wvHelp);

        demoVideoPanel = findViewById(R.id.loDemoVideo);
        demoVideoTitle = findViewById(R.id.lblDemoVideoTitle);
        demoVideo = findViewById(R.id.videoView);
    }

    /** Weights the view by the width of its text. */
    public static void fitWeightToText(TextView view) {
        // The view must sit in a LinearLayout, or this cast fails.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Width in pixels of the text plus horizontal padding, used as the weight, so sibling
        // views share space in proportion to their text.
        float textWidth = view.getPaint().measureText(view.getText().toString())
            + view.getPaddingLeft() + view.getPaddingRight();
        // Only updates when the weight changes by more than half a pixel, which avoids a layout
        // request for no change.
        if (Math.abs(layoutParams.weight - textWidth) > 0.5f) {
            layoutParams.weight = textWidth;
            view.setLayoutParams(layoutParams);
        }
    }

    public final void setUnit(int unit) {
        // Any value other than 0 highlights the sixteenth label.
        unitSelection = unit;
        TextView eighth = unitEighthLabel;
        TextView sixteenth = unitSixteenthLabel;
        FormViewUtils.setSegmentSelected(unit == 0 ? eighth : sixteenth, eighth, sixteenth);
    }

    public final void setOctaveCount(int count) {
        octaveCount = count;
        TextView fourteen = keys14Label;
        TextView twentyOne = keys21Label;
        // A count of 2 selects the 14-key label; any other count selects the 21-key label.
        FormViewUtils.setSegmentSelected(count == 2 ? fourteen : twentyOne, fourteen, twentyOne);
        // Only three octaves resets the offset; two octaves keep the current shift.
        if (count == 3) {
            octaveOffset = 0;
            updateBaseNote();
        }
        // Then button visibility and key names follow the new range.
        updateOctaveButtons();
        updateWhiteKeys();
    }

    public final void setInputMode(int input) {
        inputSource = input;
        boolean midi = input == 1;
        FormViewUtils.setSegmentSelected(midi ? midiInputLabel : keyboardInputLabel, keyboardInputLabel, midiInputLabel);

        boolean keyboard = input == 0;
        keyboardPanel.setVisibility(keyboard ? View.VISIBLE : View.GONE);
        if (keyboard) {
            // The cover shows only when no recording is running.
            keyboardCover.setVisibility(recordTimer == null ? View.VISIBLE : View.GONE);
            updateBaseNote();
            updateWhiteKeys();
        }
        updateVisibility();
        // Panel visibility changed, so window insets are requested again for the new layout.
        ViewCompat.requestApplyInsets(rootLayout);
    }

    // -------------------- Help --------------------

    public final void showHelp(String fileName, String title) {
        helpTitle.setText(title);
        // Picks the tutorial language folder used for both the asset path and the base URL.
        String language = AppSettings.getTutorialLanguage(this, "Notes&Chords", fileName);
        String html;

        //noinspection NewApi
        try (InputStream input = getAssets().open("tutorials/" + language + "/Notes&Chords/" + fileName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads the whole asset into memory in 4 KB chunks until the stream ends.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            html = output.toString("UTF-8");

        } catch (IOException ex) {
            // A missing or unreadable file leaves html null, and the null is passed on to the
            // wrapper.
            html = null;
        }

        // The base URL lets relative links and images in the page resolve inside the same asset
        // folder.
        String folder = "file:///android_asset/tutorials/" + language + "/Notes&Chords/";
        helpView.loadDataWithBaseURL(folder, FormViewUtils.wrapInHtmlDocument(html), "text/html", "utf-8", null);

        // Each opening starts from the default height before it is clamped.
        helpHeightDp = 240;
        helpPanel.setVisibility(View.VISIBLE);
        layoutHelpDialog();
    }

    public final void layoutHelpDialog() {
        // Does nothing while help is hidden.
        if (helpPanel.getVisibility() != View.VISIBLE) {
            return;
        }

        int root_width = rootLayout.getWidth();
        int root_height = rootLayout.getHeight();
        int margin = dp(isTablet ? 40f : 16f);
        // Width is capped at 680 dp on tablets or 440 dp on phones and at the root width minus
        // both margins.
        int width = Math.min(dp(isTablet ? 680f : 440f), root_width - 2 * margin);
        // For example, at density 2 with a root height of 1000 px, the limit is 1000 - 64 - 172 =
        // 764, so 240 dp (480 px) is kept.
        int height = Math.round(Math.min(helpHeightDp * density, root_height - 2 * margin - 86 * density));
        // Never shorter than 80 dp, even when the root is very short.
        height = Math.max(dp(80), height);

        ViewGroup.LayoutParams holder_lp = helpDialog.getLayoutParams();
        ViewGroup.LayoutParams web_lp = helpView.getLayoutParams();

        // Skipping unchanged sizes avoids a layout request when nothing moved.
        if (holder_lp.width == width && web_lp.height == height) {
            // No change
            return;
        }

        holder_lp.width = width;
        helpDialog.setLayoutParams(holder_lp);

        web_lp.height = height;
        helpView.setLayoutParams(web_lp);
    }

    // -------------------- Split arrangement --------------------

    /** Split mode applies only to MIDI input when splitting is allowed and switched on. */
    public final boolean isSplitActive() {
        // Reads recordingArgs without a null check, relying on onCreate having finished the screen
        // when it was missing.
        return inputSource == 1 && AppSettings.recordingArgs.splitStaves && splitStavesSwitch.isChecked();
    }

    public final void updateVisibility() {
        boolean midi = inputSource == 1;
        // The split rows appear only for MIDI input when the recording arguments allow splitting.
        boolean showSeek = midi && AppSettings.recordingArgs.splitStaves;
        splitStavesRow.setVisibility(showSeek ? View.VISIBLE : View.GONE);
        // The splitting-point row also needs the switch on.
        splittingPointRow.setVisibility(showSeek && splitStavesSwitch.isChecked() ? View.VISIBLE : View.GONE);
        playSoundRow.setVisibility(midi ? View.VISIBLE : View.GONE);
        midiDeviceLabel.setVisibility(midi ? View.VISIBLE : View.GONE);
        updateMidiLabel();
    }

    public final void updateMidiLabel() {
        // Refreshes the device text every time visibility is updated.
        ArrayList names = MidiDeviceManager.getInstance().listOutputNames();
        midiDeviceLabel.setText(names.isEmpty()
            ? getString(R.string.midi_no_device_connected)
            : android.text.TextUtils.join(", ", names));

        int textColor = getColor(R.color.sc_text);
        // With no device, the normal text color is drawn at alpha 153 of 255, about 60 percent.
        midiDeviceLabel.setTextColor(names.isEmpty()
            ? android.graphics.Color.argb(153, android.graphics.Color.red(textColor),
                android.graphics.Color.green(textColor), android.graphics.Color.blue(textColor))
            : getColor(R.color.sc_toolbar_button_text));
    }

    /** Octave +/- buttons are shown only while the keyboard can still shift that way. */
    public final void updateOctaveButtons() {
        // For example, three octaves with an offset of 2 gives 5 and hides the up button, while
        // two octaves can reach an offset of 3.
        final int topIndex = octaveCount + octaveOffset;
        octaveUpButton.setVisibility(topIndex > 4 ? View.GONE : View.VISIBLE);
        // The down button disappears at offset 0, so the offset never goes below zero through the
        // buttons.
        octaveDownButton.setVisibility(octaveOffset == 0 ? View.GONE : View.VISIBLE);
    }

    public final void updateBaseNote() {
        // Clef G starts at 48, clef F at 24, and any other clef at 36.
        baseNote = (AppSettings.recordingArgs.clef == Mood.G) ? 48
                 : (AppSettings.recordingArgs.clef == Mood.F)   ? 24 : 36;
        // For example, clef G with an offset of 1 gives 60.
        baseNote += octaveOffset * 12;
    }

    public final void updateWhiteKeys() {
        final int whiteCount = octaveCount * 7;
        // A base note of 48 gives firstOct 3.
        final int firstOct = baseNote / 12 - 1;

        ArrayList names = new ArrayList<>();
        for (int i = 0; i < whiteCount; i++) {
            // Each group of seven white keys moves one octave up, so with firstOct 3 key 7 is in
            // octave 4.
            int oct = firstOct + i / 7;
            String letter = Note.LETTER_NAMES[i % 7];
            names.add(letter + oct);
        }

        // -- Update keyboard view ---------------------------------------------
        keyboard.setOctaveCount(octaveCount);
        keyboard.setFirstOctaveIndex(firstOct);
        keyboard.setWhiteKeyNames(names);
    }

    // -------------------- Status --------------------

    public final void resetStatus() {
        // The tempo text matches quarterNoteMillis of 1000, which is 60 a minute.
        statusMain.setText("\u2669 = 60");
        statusMain.setTextColor(getColor(R.color.sc_text));
        statusDetail.setText(getString(R.string.tap_record_button));
        highlightBeat(-1);
    }

    /**
     * Any index outside the dots, not only -1, leaves every dot unselected.
     */
    public final void highlightBeat(int barPos) {
        // -1 clears every dot; otherwise the dot at that index is highlighted.
        for (int i = 0; i < beatDots.getChildCount(); i++) {
            beatDots.getChildAt(i).setSelected(i == barPos);
        }
    }

    public final void flashStatus(boolean emphasized) {
        // Cancelling first lets a new flash restart from full strength instead of joining a
        // running fade.
        statusFlash.animate().cancel();
        statusFlash.setAlpha(emphasized ? 0.30f : 0.16f);
        // Fades the overlay from 0.30 or 0.16 down to 0 over 250 ms.
        statusFlash.animate().alpha(0f).setDuration(250).start();
    }

    public final int dp(float value) {
        // Rounds to the nearest pixel, for example 44 dp at density 2.625 gives 115.5, which
        // rounds to 116.
        return Math.round(value * density);
    }

    // -------------------- Button presses --------------------

    public void btnStartPressed(View view) {
        // Ignores the press while a recording is already running.
        if (recordTimer != null) return;
        if (inputSource == 0) keyboardCover.setVisibility(View.GONE);

        // Denominators 2, 4 and 8 give 2000, 1000 and 500 ms; any other uses 4000 / denominator,
        // for example 16 gives 250.
        if (duration.denominator == 2) beatMillis = 2 * quarterNoteMillis;
        else if (duration.denominator == 4) beatMillis = quarterNoteMillis;
        else if (duration.denominator == 8) beatMillis = quarterNoteMillis / 2;
        else beatMillis = 4 * quarterNoteMillis / duration.denominator;

        barMillis = duration.numerator * beatMillis;
        beatsPerBar = duration.numerator;

        recordButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);

        // Resets the clock and empties both buffers, so each recording starts fresh.
        elapsedMillis = 0;
        noteBuffer.recordedNotes.clear();
        noteBuffer.heldNotes.clear();

        recordTimer = new Timer();
        // java.util.Timer runs the task on its own background thread, first after 1000 ms and then
        // every 25 ms.
        recordTimer.schedule(new MetronomeTask(this, 1), 1000L, timerIntervalMillis);
    }

    public void btnStopPressed(View view) {
        // Ignores the press when nothing is recording.
        if (recordTimer == null) return;

        // Converts to seconds, for example 4500 ms becomes 4.5.
        float timestamp = elapsedMillis / 1000f;

        ArrayList<ChordOption> held = noteBuffer.heldNotes;
        // A copy is ended and silenced, so the held list itself can be cleared between the two
        // passes.
        ArrayList<ChordOption> vacatedNotes = new ArrayList<>(held);
        for (ChordOption vacated : vacatedNotes) {
            NoteBuffer.endNote(vacated, timestamp);
        }
        held.clear();
        for (ChordOption vacated : vacatedNotes) {
            // Sends note-off on channel 0 for each pitch that was still held.
            noteOff((byte) 0x0, (byte) vacated.noteEvent.pitch);
        }
        // Also silences this one channel-9 note.
        noteOff((byte) 9, (byte) 56);

        // The timer is cancelled before the dialog, so no further ticks run while the user
        // chooses.
        recordTimer.cancel();
        recordTimer = null;
        resetStatus();

        // The choices dialog appears only when at least one note was recorded.
        if (noteBuffer.recordedNotes.size() > 0) {
            showRecordedNotesDialog();
        }

        recordButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        // The cover returns for keyboard input, so keys are inert until the next recording.
        if (inputSource == 0) keyboardCover.setVisibility(View.VISIBLE);
    }

    public final void showRecordedNotesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.recorded_notes_option));
        dialog.setCancelable(true);

        String[] options = {
            getString(R.string.add_recorded_notes_to_song),
            getString(R.string.edit_recorded_notes),
            getString(R.string.add_recorded_as_midi_track),
            getString(R.string.discard_recorded_notes)
        };
        // Four options in this order, with the chosen index passed to DialogActionListener.
        dialog.setItems(options, new DialogActionListener(this, 1));

        AlertDialog window = dialog.create();
        window.show();
        // Marks the new take as unhandled, which blocks btnDonePressed from closing.
        recordingsHandled = false;
    }

    public void btnDonePressed(View view) {
        // Done does nothing while recorded notes exist and recordingsHandled is false.
        if (noteBuffer.recordedNotes.size() > 0 && !recordingsHandled) {
            return;
        }
        finish();
    }

    public void btnRecordingInputHelpPressed(View view) {
        showHelp("Record_notes.html", getString(R.string.record));
    }

    public void btnCloseHelpPressed(View view) {
        helpPanel.setVisibility(View.GONE);
    }

    public void btnDemoVideoHelpPressed(View view) {
        demoVideoTitle.setText(getString(R.string.record));
        // Sets up the controller and video source only on the first open after a close.
        if (mediaController == null) {
            mediaController = new MediaController(this);
            mediaController.setAnchorView(demoVideo);
            demoVideo.setMediaController(mediaController);
            Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/"
                + AppSettings.getPianoResourceId(R.raw.demo_recording_notes)
            );
            demoVideo.setVideoURI(uri);
        }

        float maxWidth = rootLayout.getWidth();
        float maxHeight = rootLayout.getHeight();
        float heightLimit = maxHeight - 120 * density;

        // The demo video is 1280 x 592.
        maxWidth = Math.min(maxWidth - 74 * density, 640 * density);
        maxHeight = maxWidth * 592f / 1280f;

        // That 486.6 is over the 460 limit (700 - 240), so the width becomes 1280 * 460 / 592,
        // about 994.6, and the height 460.
        if (maxHeight > heightLimit) {
            maxWidth = 1280f * heightLimit / 592f;
            maxHeight = heightLimit;
        }

        ViewGroup.LayoutParams lp = demoVideo.getLayoutParams();
        lp.width = Math.round(maxWidth);
        lp.height = Math.round(maxHeight);
        demoVideo.setLayoutParams(lp);

        demoVideoPanel.setVisibility(View.VISIBLE);
        demoVideo.start();
    }

    public void btnCloseDemoVideoPressed(View view) {
        demoVideoPanel.setVisibility(View.GONE);
        // Stops playback so the video does not keep running behind the hidden panel.
        if (demoVideo != null) {
            demoVideo.stopPlayback();
        }
        mediaController = null;
    }

    public void btnSplitStavesHelpPressed(View view) {
        showHelp("Splitting_point.html", getString(R.string.splitting_point));
    }

    /**
     * Set false when the recorded-notes dialog opens and checked by btnDonePressed.
     */
    public boolean recordingsHandled;

    public void btnOctaveDownPressed(View view) {
        // The offset and base note change together, keeping baseNote equal to what updateBaseNote
        // would compute; the button visibility limits the range.
        octaveOffset--;
        baseNote -= 12;
        updateOctaveButtons();
        updateWhiteKeys();
    }

    public void btnOctaveUpPressed(View view) {
        // Raises by one octave; updateOctaveButtons then hides this button once the top index
        // passes 4.
        octaveOffset++;
        baseNote += 12;
        updateOctaveButtons();
        updateWhiteKeys();
    }

    // -------------------- Sound --------------------

    public final void noteOn(Instrument instrument, byte channel, byte note, byte velocity) {
        // Silent unless sound is on.
        if (!soundOn) return;
        // Channel 9, the MIDI percussion channel, gets no program change.
        if (channel != (byte) 9) {
            // The engine receives one less than the instrument's default program number.
            int instID = InstrumentTables.getDefaultProgram(instrument) - 1;
            AudioEngine.synthProgramChange(channel, instID);
        }
        AudioEngine.synthNoteOn(channel, note, velocity);
    }

    public final void noteOff(byte channel, byte note) {
        if (soundOn) {
            AudioEngine.synthNoteOff(channel, note);
        }
    }
}
