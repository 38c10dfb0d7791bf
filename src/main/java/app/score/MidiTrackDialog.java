/*
 * Builds and drives a dialog for editing one MIDI track's instrument type, sound preset, drum
 * toms, volume, pan, transpose, velocity, note length and swing. The constructor inflates the
 * layout and gives the buttons, seek bars and swing switch small listener objects that hold this
 * dialog and a distinct integer code. Edits stay in the dialog's fields and bars until
 * commitChanges copies them into trackSettings. revertChanges instead writes the saved snapshot
 * fields back. Both end by calling playCursorNote on the CursorNotePlayer. refreshView rebuilds
 * the sound choices and the drum-dependent rows for the current trackType.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.loops.LoopLibrary;
import app.loops.PackInfo;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KitPreset;
import music.Localization;
import app.model.Track;
import app.ui3.LayoutChangeListener;
import app.ui4.CursorNotePlayer;
import app.ui4.MultiCheckedChangeListener;
import app.ui4.SeekBarListener2;
import app.util.ListUtils;
import com.sc.scorecreator.R;
import layout.PanKnobView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MidiTrackDialog {
    /**
     * Twelve instrument group tables, in a fixed order from orchestra first to drums last.
     */
    public static final Instrument[][] instrumentGroups = {
            InstrumentTables.ORCHESTRA_GROUP,
            InstrumentTables.GUITAR_GROUP,
            InstrumentTables.FAVORITE_INSTRUMENTS,
            InstrumentTables.PERCUSSION_GROUP,
            InstrumentTables.ORGAN_GROUP,
            InstrumentTables.VOICE_GROUP,
            InstrumentTables.BRASS_GROUP,
            InstrumentTables.REED_GROUP,
            InstrumentTables.WOODWIND_GROUP,
            InstrumentTables.ETHNIC_GROUP,
            InstrumentTables.SYNTH_GROUP,
            InstrumentTables.DRUM_GROUP
    };

    public final Context context;
    public final CursorNotePlayer listener;
    public final View dialogView;
    public final View dialogFrame;
    public final EditText nameInput;
    public final TextView instrumentButton;
    public final View soundRow;
    public final TextView soundButton;
    public final View transposeRow;
    public final View tomsRow;
    public final TextView tomsButton;
    public final SeekBar volumeBar;
    public final SeekBar panBar;
    public final SeekBar transposeBar;
    public final SeekBar velocityBar;
    public final SeekBar lengthBar;
    public final TextView volumeLabel;
    public final TextView panLabel;
    public final TextView transposeLabel;
    public final TextView velocityLabel;
    public final TextView lengthLabel;
    public final Switch swingSwitch;
    public final ButtonCallbacks trackRowsView;

    /**
     * Track being edited; commitChanges and revertChanges return at once while it is null.
     */
    public Track trackSettings;
    /**
     * Program numbers, boxed as Integer, of the variants offered for trackType; refreshView
     * replaces the list and reads an entry by the position of instrumentIndex in it.
     */
    public List programList = new ArrayList<>();
    /**
     * KitPreset entries from the installed sound font banks, searched by findSound; refreshView
     * replaces the list on each call.
     */
    public ArrayList soundEntries = new ArrayList<>();
    /**
     * PackInfo entries for banks that have no sound font file but a loop pack that is a sound
     * bank; only refreshView fills it.
     */
    public ArrayList sampleEntries = new ArrayList<>();

    /**
     * Instrument type chosen in the dialog; commitChanges compares it with the track's type to
     * decide whether the sound selection must be reset.
     */
    public Instrument trackType = Instrument.PIANO;
    /**
     * Program chosen from programList; commitChanges writes it with setSound whenever resetSound
     * is true.
     */
    public int instrumentIndex;
    public int selectedPosition = -1;

    /**
     * savedType, savedBank, presetIndex and bankName, with the saved fields below, are the
     * snapshot that revertChanges writes back; commitChanges also reuses the first four when the
     * type returns to savedType.
     */
    public Instrument savedType;
    public int savedBank;
    /**
     * Bank name of the chosen preset, compared with KitPreset.bank by findSound.
     */
    public String soundName;
    /**
     * One higher than KitPreset.program for the same preset; findSound matches soundIndex - 1.
     */
    public int soundIndex;
    public int presetIndex;
    public String bankName;
    /**
     * Toms chosen for a drum track and applied by commitChanges; refreshView shows 6 for any value
     * outside 1 to 5.
     */
    public int tomCount;
    public int savedTomCount;
    public int savedVolume;
    public int savedPan;
    public int savedTranspose;
    public int savedVelocity;
    public int savedLength;
    public boolean savedSwing;

    /**
     * setupBar and every findViewById call read dialogView, so the inflation must come first. Each
     * listener gets this dialog and a code: picker codes 0, 1 and 2 for instrument, sound and
     * toms, and editor codes 0 to 4 for effects, convert, delete, cancel and OK.
     */
    public MidiTrackDialog(ViewGroup root, CursorNotePlayer listener) {
        this.context = root.getContext();
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false, so root only supplies layout parameters; the view
        // returned by ListUtils.attachFrame is the frame that fitWidth resizes.
        dialogView = inflater.inflate(R.layout.dialog_midi_track, root, false);
        dialogFrame = ListUtils.attachFrame(-1, -1, root, dialogView, R.id.loMidiTrackDialog);

        nameInput = dialogView.findViewById(R.id.txtMidiTrackName);
        instrumentButton = dialogView.findViewById(R.id.btnMidiTrackInstrument);
        instrumentButton.setOnClickListener(new InstrumentPickerListener(this, 0));
        soundRow = dialogView.findViewById(R.id.rowMidiTrackSound);
        soundButton = dialogView.findViewById(R.id.btnMidiTrackSound);
        soundButton.setOnClickListener(new InstrumentPickerListener(this, 1));
        transposeRow = dialogView.findViewById(R.id.rowMidiTrackTranspose);
        tomsRow = dialogView.findViewById(R.id.rowMidiTrackToms);
        tomsButton = dialogView.findViewById(R.id.btnMidiTrackToms);
        tomsButton.setOnClickListener(new InstrumentPickerListener(this, 2));

        // The maxima fix the offsets used by commitChanges and updateLabels: volume 0 to 100 as
        // is, pan 0 to 200 minus 100, transpose 0 to 48 minus 24, velocity and length 0 to 190
        // plus 10. For example, velocity progress 90 means 100 percent.
        volumeBar = setupBar(R.id.sbMidiTrackVolume, 100);
        panBar = setupBar(R.id.sbMidiTrackPan, 200);
        transposeBar = setupBar(R.id.sbMidiTrackTranspose, 48);
        velocityBar = setupBar(R.id.sbMidiTrackVelocity, 190);
        lengthBar = setupBar(R.id.sbMidiTrackLength, 190);
        volumeLabel = dialogView.findViewById(R.id.lblMidiTrackVolume);
        panLabel = dialogView.findViewById(R.id.lblMidiTrackPan);
        transposeLabel = dialogView.findViewById(R.id.lblMidiTrackTranspose);
        velocityLabel = dialogView.findViewById(R.id.lblMidiTrackVelocity);
        lengthLabel = dialogView.findViewById(R.id.lblMidiTrackLength);

        swingSwitch = dialogView.findViewById(R.id.swMidiTrackSwing);
        swingSwitch.setOnCheckedChangeListener(new MultiCheckedChangeListener(this, 5));

        // trackRowsView is inserted at index 0 of the rows container with width -1 (MATCH_PARENT)
        // and height -2 (WRAP_CONTENT), ahead of the children from the layout.
        trackRowsView = new ButtonCallbacks(context);
        ViewGroup rowsContainer = dialogView.findViewById(R.id.loMidiTrackRows);
        rowsContainer.addView(trackRowsView, 0,
            new ViewGroup.LayoutParams(-1, -2));

        dialogView.findViewById(R.id.lblMidiTrackEffects).setOnClickListener(new EditorButtonListener(this, this.listener, 0));
        dialogView.findViewById(R.id.lblMidiTrackConvert).setOnClickListener(new EditorButtonListener(this, this.listener, 1));
        dialogView.findViewById(R.id.lblMidiTrackDelete).setOnClickListener(new EditorButtonListener(this, this.listener, 2));
        dialogView.findViewById(R.id.btnCancelMidiTrack).setOnClickListener(new EditorButtonListener(this, this.listener, 3));
        dialogView.findViewById(R.id.btnOkMidiTrack).setOnClickListener(new EditorButtonListener(this, this.listener, 4));

        // Registered on root rather than on the dialog, so it fires when the parent's layout
        // changes.
        root.addOnLayoutChangeListener(new LayoutChangeListener(this, 18));
    }

    /**
     * Uses nameInput's window token to hide the keyboard, then drops focus from the name field. If
     * there is no InputMethodManager, the hide is skipped but focus is still cleared.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        nameInput.clearFocus();
    }

    // Sizes the card from the parent width, starting from a 440dp default; height stays wrap_content.
    public final void fitWidth() {
        // With density 2 the default cap is 880 px. Before the parent has been laid out its width
        // is 0, so the clamp is skipped and 880 px is kept.
        float density = context.getResources().getDisplayMetrics().density;
        View root = (View) dialogView.getParent();
        int bandWidth = root.getWidth();
        int cap = Math.round(440 * density);
        if (bandWidth > 0) cap = ListUtils.clampWidth(density, 32, bandWidth, cap);
        ViewGroup.LayoutParams params = dialogFrame.getLayoutParams();
        // setLayoutParams requests a new layout pass, so it is called only when the width really
        // differs; otherwise repeated calls from layout callbacks would keep scheduling layouts.
        if (params.width != cap) {
            params.width = cap;
            dialogFrame.setLayoutParams(params);
        }
    }

    // Restores the settings the track had when the dialog was opened.
    public final void revertChanges() {
        Track track = trackSettings;
        if (track == null) return;
        // soundChanged must be computed before the setters run, because afterwards the track
        // fields equal the snapshot and the comparison would always be false.
        boolean soundChanged = track.instrument != savedType || track.sound != savedBank
                || track.bankSound != presetIndex || !Objects.equals(track.soundBank, bankName);
        track.setInstrument(savedType);
        track.setSound(savedBank);
        track.setSoundBank(presetIndex, bankName);
        track.setDrumToms(savedTomCount);
        track.setVolume(savedVolume);
        track.setPan(savedPan);
        // Transpose, velocity and length are clamped to the same ranges that commitChanges uses:
        // -48 to 48 and 10 to 200.
        track.transpose = Track.clamp(savedTranspose, -48, 48);
        track.velocityScale = Track.clamp(savedVelocity, 10, 200);
        track.length = Track.clamp(savedLength, 10, 200);
        track.swing = savedSwing;
        this.listener.playCursorNote(soundChanged);
    }

    /**
     * Looks the bar up in dialogView, sets its maximum and gives it its own SeekBarListener2
     * instance with code 7.
     */
    public final SeekBar setupBar(int id, int max) {
        SeekBar bar = (SeekBar) dialogView.findViewById(id);
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBarListener2(this, 7));
        return bar;
    }

    // Copies the edited settings back into the track and notifies the listener.
    public final void commitChanges(boolean resetSound) {
        Track track = trackSettings;
        if (track == null) return;
        // Each bar's progress is shifted back to the track's units. For example, pan progress 130
        // becomes +30, transpose progress 20 becomes -4, and length progress 0 becomes 10.
        track.setVolume(volumeBar.getProgress());
        track.setPan(panBar.getProgress() - 100);
        track.transpose = Track.clamp(transposeBar.getProgress() - 24, -48, 48);
        track.velocityScale = Track.clamp(velocityBar.getProgress() + 10, 10, 200);
        track.length = Track.clamp(lengthBar.getProgress() + 10, 10, 200);
        track.swing = swingSwitch.isChecked();
        track.setDrumToms(tomCount);
        // On a type change, returning to savedType restores the saved sound, preset and bank. Any
        // other type gets sound 0, preset 0 and a null bank name. For example, if savedType is
        // PIANO with savedBank 5, switching to DRUM gives 0, and switching back to PIANO gives 5
        // again.
        boolean instrumentChanged = trackType != track.instrument;
        if (resetSound && instrumentChanged) {
            track.setInstrument(trackType);
            track.setSound((trackType == savedType) ? savedBank : 0);
            track.setSoundBank((trackType == savedType) ? presetIndex : 0,
                    trackType == savedType ? bankName : null);
            // Refresh the chooser lists for the new instrument type.
            instrumentIndex = track.sound;
            soundName = track.soundBank;
            soundIndex = track.bankSound;
            // The selection fields are copied from the track before refreshView, so its label
            // lookup and findSound see the new type's sound.
            refreshView();
        }
        // With an unchanged type this applies the chosen program and preset. After a type change
        // the fields already equal the track's values, so the same sound is written again.
        if (resetSound) {
            track.setSound(instrumentIndex);
            track.setSoundBank(soundIndex, soundName);
        }
        // The flag passed is resetSound itself, not whether any value actually differed.
        this.listener.playCursorNote(resetSound);
    }

    // Re-populates the sound chooser lists and the Sound/Toms rows for the current trackType.
    public final void refreshView() {
        programList = InstrumentTables.getVariantPrograms(trackType);
        soundEntries = new ArrayList<>();
        sampleEntries = new ArrayList<>();
        // For each of the two bank names, an installed sound font adds its presets, passing
        // whether trackType is DRUM. Without a font file, a loop pack of that name is added only
        // if it is a sound bank. Each bank lands in at most one list.
        for (String bankName : Arrays.asList("sc-synth", "sc-acoustic")) {
            if (Localization.getSoundFontFile(bankName) != null) {
                soundEntries.addAll(Localization.findPresets(bankName, trackType == Instrument.DRUM));
                continue;
            }
            PackInfo pack = LoopLibrary.getInstance().findPack(bankName);
            if (pack == null || !pack.isSoundBank()) continue;
            sampleEntries.add(pack);
        }
        // The row is shown only when there is a real choice: more than one program variant, or any
        // preset or sample pack. For example, one program and no banks hides it.
        boolean multi = programList.size() > 1 || !soundEntries.isEmpty() || !sampleEntries.isEmpty();
        soundRow.setVisibility(multi ? View.VISIBLE : View.GONE);
        if (multi) {
            KitPreset currentSound = findSound();
            // indexOf on the raw list boxes instrumentIndex to Integer. A program not in the list
            // gives -1, which Math.max turns into the first entry when no preset matches.
            int index = programList.indexOf(instrumentIndex);
            String label = (currentSound != null) ? currentSound.displayName() :
                InstrumentTables.getKitName(((Integer) programList.get(Math.max(0, index))).intValue(), trackType);
            soundButton.setText(label);
        }
        boolean drum = trackType == Instrument.DRUM;
        transposeRow.setVisibility(drum ? View.GONE : View.VISIBLE);
        tomsRow.setVisibility(drum ? View.VISIBLE : View.GONE);
        int drumToms = tomCount;
        // For example, tomCount 3 shows "3", while 0 or 7 shows "6"; tomCount itself is left
        // unchanged.
        if (drumToms < 1 || drumToms > 5) drumToms = 6;
        tomsButton.setText(String.valueOf(drumToms));
    }

    /**
     * Returns the preset whose bank name equals soundName and whose program equals soundIndex - 1.
     * For example, soundIndex 3 matches index 2. Returns null when nothing matches, and also when
     * soundName is null.
     */
    public final KitPreset findSound() {
        ArrayList presets = soundEntries;
        int count = presets.size();
        // Linear scan in list order, so the first preset matching both bank and program wins.
        for (int i = 0; i < count; i++) {
            KitPreset kitPreset = (KitPreset) presets.get(i);
            if (kitPreset.bank.equals(soundName) && kitPreset.program == soundIndex - 1) {
                return kitPreset;
            }
        }
        return null;
    }

    /**
     * Uses the same offsets as commitChanges, so the labels show the values that would be saved.
     * Transpose uses Locale.US with a forced sign: progress 29 shows +5, 24 shows +0, and 20 shows
     * -4. Velocity and length use the default locale, so progress 90 shows "100 %".
     */
    public final void updateLabels() {
        volumeLabel.setText(String.valueOf(volumeBar.getProgress()));
        panLabel.setText(PanKnobView.panLabel(panBar.getProgress() - 100));
        transposeLabel.setText(String.format(Locale.US, "%+d", transposeBar.getProgress() - 24));
        velocityLabel.setText(String.format(Locale.getDefault(), "%d %%", velocityBar.getProgress() + 10));
        lengthLabel.setText(String.format(Locale.getDefault(), "%d %%", lengthBar.getProgress() + 10));
    }
}
