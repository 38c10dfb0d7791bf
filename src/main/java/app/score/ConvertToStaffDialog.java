/*
 * Builds the options form for converting a track, or one clip of it, into staff notation, and
 * attaches it to the given parent. The form stacks rows: a header with the name and instrument,
 * the smallest note unit, a split point shown only for sustainable instruments, and a keep switch.
 * Starting choices are read from the "scorecreator" preferences, and the current selections are
 * kept in smallestIndex and splitIndex. Each choice button gets a RecordButtonListener, and
 * showChoicePopup offers the values as a checked menu. OK goes to MidiConvertClickListener with
 * the preferences and callback, and Cancel to a ClickDispatcher.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.ClickDispatcher;
import app.model.InstrumentTables;
import app.util.ListUtils;
import app.model.Track;
import app.ui3.ScoreBuilder2;
import app.ui4.MenuItemClickListener;
import app.ui4.MidiConvertClickListener;

import com.sc.scorecreator.R;

public final class ConvertToStaffDialog {

    /**
     * Indexed the same way as UNIT_LABELS, so smallestIndex picks one entry from each.
     */
    public static final float[] NOTE_VALUES = {0.5f, 0.25f, 0.125f};

    /**
     * splitIndex is found by searching midiPitches and then used to index this array, so the two
     * are read in parallel.
     */
    public static final String[] PITCH_NAMES = {"C3", "D3", "E3", "F3", "G3", "A3", "B3", "C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"};

    public static final String[] UNIT_LABELS = {"1/8", "1/16", "1/32"};

    /**
     * Index into UNIT_LABELS and NOTE_VALUES, kept in 0..2.
     */
    public int smallestIndex;

    /**
     * A private copy of the scale pitches, so the form never alters the shared array.
     */
    public final int[] midiPitches = (int[]) ScoreBuilder2.scalePitches.clone();

    public final Context context;

    public final ViewGroup parent;

    public final LinearLayout rowsLayout;

    public final Switch keepSwitch;

    public final float density;

    /**
     * -1 means the split row is absent; a sustainable instrument sets it to a valid index.
     */
    public int splitIndex;

    public final View dialogView;

    public final View dialogContainer;


    public ConvertToStaffDialog(ViewGroup parent, Track track, String clipName, app.range.NoteRange callback) {
        this.splitIndex = -1;
        this.context = parent.getContext();
        this.parent = parent;
        this.density = this.context.getResources().getDisplayMetrics().density;
        this.dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_convert_to_staff, parent, false);
        this.dialogContainer = ListUtils.attachAndFind(-1, -1, parent, this.dialogView, R.id.loConvertToStaffDialog);
        this.rowsLayout = this.dialogView.findViewById(R.id.loConvertToStaffRows);
        SharedPreferences prefs = this.context.getSharedPreferences("scorecreator", 0);
        // Header row: the track name, joined to the clip name with " · " when converting a clip,
        // and the instrument's short name as its description.
        addRow(clipName != null ? track.name + " · " + clipName : track.name, InstrumentTables.getShortName(track.instrument), null);
        // The stored index is clamped to 0..2 so a bad stored value cannot index past the labels;
        // the default 1 selects "1/16".
        this.smallestIndex = Math.max(0, Math.min(2, prefs.getInt("midiConvert.smallestIndex", 1)));
        TextView smallestButton = createChoiceButton(UNIT_LABELS[this.smallestIndex]);
        smallestButton.setOnClickListener(new RecordButtonListener(this, smallestButton, 0));
        addRow(context.getString(R.string.record_audio_unit), null, smallestButton);
        if (InstrumentTables.isSustainable(track.instrument)) {
            // The saved MIDI note defaults to 60; the last matching position in midiPitches wins,
            // and a note not in the list falls back to index 7.
            int savedNote = prefs.getInt("midiConvert.splitMidiIndex", 60);
            this.splitIndex = 7;
            int i = 0;
            while (true) {
                int[] pitches = this.midiPitches;
                if (i >= pitches.length) {
                    break;
                }
                if (pitches[i] == savedNote) {
                    this.splitIndex = i;
                }
                i++;
            }
            TextView pitchButton = createChoiceButton(PITCH_NAMES[this.splitIndex]);
            pitchButton.setOnClickListener(new RecordButtonListener(this, pitchButton, 1));
            addRow(context.getString(R.string.record_audio_split_point), null, pitchButton);
        }
        // Built in code and always starting off; its state is not restored from preferences.
        this.keepSwitch = new Switch(this.context);
        this.keepSwitch.setTrackDrawable(this.context.getDrawable(R.drawable.form_switch_track));
        this.keepSwitch.setThumbDrawable(this.context.getDrawable(R.drawable.form_switch_thumb));
        this.keepSwitch.setSwitchMinWidth(Math.round(this.density * 51.0f));
        this.keepSwitch.setShowText(false);
        this.keepSwitch.setChecked(false);
        // The title names either the clip or the track, depending on whether a clip name was
        // given.
        addRow(this.context.getString(clipName != null ? R.string.midi_convert_keep_clip : R.string.midi_convert_keep_track), this.context.getString(R.string.midi_convert_note), this.keepSwitch);
        this.dialogView.findViewById(R.id.btnCancelConvertToStaff).setOnClickListener(new ClickDispatcher(callback, 7));
        this.dialogView.findViewById(R.id.btnOkConvertToStaff).setOnClickListener(new MidiConvertClickListener(this, prefs, callback, 2));
    }


    // Adds a row with a title, an optional description and an optional trailing control.
    public final void addRow(String title, String description, TextView trailingView) {
        Context context = this.context;
        LinearLayout row = new LinearLayout(context);
        // Horizontal row with content centred vertically, at least 48dp tall with 4dp padding
        // above and below.
        row.setOrientation(0);
        row.setGravity(16);
        float density = this.density;
        row.setMinimumHeight(Math.round(48.0f * density));
        float padding = 4.0f * density;
        row.setPadding(0, Math.round(padding), 0, Math.round(padding));
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(1);
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextSize(2, 16.0f);
        titleText.setTextColor(context.getColor(R.color.sc_text));
        titleText.setMaxLines(2);
        text.addView(titleText);
        if (description != null && description.length() > 0) {
            TextView descriptionText = new TextView(context);
            descriptionText.setText(description);
            descriptionText.setTextSize(2, 13.0f);
            descriptionText.setTextColor(context.getColor(R.color.form_field_title));
            text.addView(descriptionText);
        }
        // Zero width with weight 1 lets the text column take all space the trailing control
        // leaves.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        if (trailingView != null) {
            // Switches keep their own height while choice buttons are fixed at 32dp, each with a
            // 10dp start margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, trailingView instanceof Switch ? -2 : Math.round(32.0f * density));
            params.setMarginStart(Math.round(density * 10.0f));
            row.addView(trailingView, params);
        }
        this.rowsLayout.addView(row);
    }


    /**
     * Capsule-style choice button: centred single-line text, 14dp start and 28dp end padding, at
     * least 80dp wide.
     */
    public final TextView createChoiceButton(String label) {
        Context context = this.context;
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(2, 15.0f);
        button.setTextColor(context.getColor(R.color.sc_accent_text));
        button.setGravity(17);
        button.setMaxLines(1);
        float density = this.density;
        button.setPadding(Math.round(14.0f * density), 0, Math.round(28.0f * density), 0);
        button.setBackgroundResource(R.drawable.form_choice_capsule_bg);
        button.setMinWidth(Math.round(density * 80.0f));
        return button;
    }


    /**
     * Menu item ids run one above the value index, so id 0 is never used, and the current value is
     * checked through the same offset.
     */
    public final void showChoicePopup(TextView anchor, String title, String[] values, int currentIndex, ListRow listener) {
        CardPopupMenu popup = new CardPopupMenu(this.context, anchor);
        popup.title = title;
        for (int i = 0; i < values.length; i++) {
            popup.menu.getMenu().add(0, i + 1, i, values[i]);
        }
        popup.addCheckedIds(currentIndex + 1);
        popup.itemClickListener = new MenuItemClickListener(listener, 1);
        popup.show();
    }

}
