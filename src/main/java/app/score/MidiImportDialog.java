/*
 * Builds a MIDI import panel inside a parent view group from a parsed MIDI file. It inflates the
 * dialog layout, then fills the rows container in order: a summary row with the title and any
 * tempo, time signature and key, an optional row whose switch imports into the active track, and
 * one switch row per parsed track. Every switch starts checked. Per-track switches are kept in the
 * same order as the parser's tracks, and the OK handler receives this object alongside the owner,
 * while Cancel gets only the owner.
 */
package app.score;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.ClickDispatcher;
import app.loops.MidiTrackParser;
import app.loops.TrackInfo;
import app.model.ImageTintHolder;
import app.model.InstrumentTables;
import app.ui4.ClickHandler;
import app.util.ListUtils;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Locale;

public final class MidiImportDialog {

    public final Context context;
    public final ViewGroup parent;
    public final LinearLayout rowsContainer;
    public final ArrayList<TrackInfo> tracks;
    public final View dialogFrame;
    public final View dialogView;
    public final float density;
    /**
     * Filled in track order, so position i belongs to tracks.get(i); the target-track switch is
     * kept apart and never added here.
     */
    public final ArrayList<Switch> switches = new ArrayList<>();
    /**
     * Stays null when no active track name is given.
     */
    public Switch trackSwitch;

    public MidiImportDialog(ViewGroup fragmentContent, MidiTrackParser parser, String activeTrackName, ImageTintHolder owner) {
        this.context = fragmentContent.getContext();
        this.parent = fragmentContent;
        this.tracks = parser.tracks;
        // Used by addRow and createSwitch to turn dp sizes into pixels.
        this.density = context.getResources().getDisplayMetrics().density;

        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_midi_import, parent, false);
        dialogFrame = ListUtils.addAndFindView(-1, -1, parent, dialogView, R.id.loMidiImportDialog);
        rowsContainer = dialogView.findViewById(R.id.loMidiImportRows);

        String title = parser.title;
        ArrayList<String> songInfo = new ArrayList<>();
        // Each detail is added only when the parser found a usable value, so a file with no tempo,
        // meter or key leaves this list empty.
        if (parser.tempo > 0) {
            songInfo.add("♩ = " + parser.tempo);
        }
        if (parser.beatsPerBar > 0 && parser.beatUnit > 0) {
            // For example beatsPerBar 6 and beatUnit 8 give the text 6/8.
            songInfo.add(parser.beatsPerBar + "/" + parser.beatUnit);
        }
        // The -7..7 check keeps index within 0..14 of the key tables; for example keySharps -3
        // gives index 4.
        if (parser.keyFound && parser.keySharps >= -7 && parser.keySharps <= 7) {
            int index = parser.keySharps + 7;
            String keyName = parser.keyMinor ? MidiTrackParser.MINOR_KEYS[index] : MidiTrackParser.MAJOR_KEYS[index];
            String keyFormat = context.getString(parser.keyMinor
                    ? R.string.midi_import_key_minor
                    : R.string.midi_import_key_major);
            songInfo.add(String.format(Locale.getDefault(), keyFormat, keyName));
        }
        // String.join on an empty list yields an empty string, which addRow treats like null, so
        // the summary row then shows only the title.
        addRow(title, String.join(" · ", songInfo), null);

        // The target-track row, and with it the trackSwitch field, exists only when an active
        // track name was given.
        if (activeTrackName != null) {
            trackSwitch = createSwitch();
            String qualifier = context.getString(R.string.midi_import_into_track);
            String targetLabel = String.format(Locale.getDefault(), qualifier, activeTrackName);
            String targetNote = context.getString(R.string.midi_import_into_track_note);
            addRow(targetLabel, targetNote, trackSwitch);
        }

        for (TrackInfo track : tracks) {
            // A loop-local variable, separate from the trackSwitch field, which keeps the
            // target-track switch.
            Switch trackSwitch = createSwitch();
            switches.add(trackSwitch);

            String noteCountText;
            // Exactly one note uses its own string; any other count, 0 included, goes through the
            // formatted plural pattern.
            if (track.noteCount == 1) {
                noteCountText = context.getString(R.string.midi_import_note_one);
            } else {
                String noteCountPattern = context.getString(R.string.midi_import_notes);
                noteCountText = String.format(Locale.getDefault(), noteCountPattern, track.noteCount);
            }
            // The detail line joins the category's short instrument name and the note count with a
            // middle dot.
            String detailText = InstrumentTables.getShortName(track.getCategory()) + " · " + noteCountText;
            addRow(track.name, detailText, trackSwitch);
        }

        dialogView.findViewById(R.id.btnCancelMidiImport)
                .setOnClickListener(new ClickDispatcher(owner, 12));
        dialogView.findViewById(R.id.btnOkMidiImport)
                .setOnClickListener(new ClickHandler(14, this, owner));
    }

    /**
     * Adds one horizontal row: a vertical text column taking all spare width, then, when a switch
     * is given, the switch at the trailing edge.
     */
    public final void addRow(String primary, String secondary, Switch trackSwitch) {
        Context context = this.context;
        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        columns.setGravity(Gravity.CENTER_VERTICAL);
        // 48dp minimum height and 4dp top and bottom padding, which at density 2.0 are 96 px and 8
        // px.
        columns.setMinimumHeight(Math.round(48 * density));
        columns.setPadding(0, Math.round(4 * density), 0, Math.round(4 * density));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        TextView label = new TextView(context);
        label.setText(primary);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(context.getColor(R.color.sc_text));
        label.setMaxLines(2);
        body.addView(label);

        // The second line is left out for null or empty text, as happens for the summary row when
        // no song details were found.
        if (secondary != null && !secondary.isEmpty()) {
            TextView summary = new TextView(context);
            summary.setText(secondary);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            summary.setTextColor(context.getColor(R.color.form_field_title));
            body.addView(summary);
        }
        // Width 0 with weight 1 lets the text column take whatever the switch leaves, so long
        // labels wrap instead of pushing the switch off.
        columns.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (trackSwitch != null) {
            LinearLayout.LayoutParams trailing = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 10dp gap keeps the switch clear of the text column.
            trailing.setMarginStart(Math.round(10 * density));
            columns.addView(trackSwitch, trailing);
        }
        rowsContainer.addView(columns);
    }

    public final Switch createSwitch() {
        Switch trackSwitch = new Switch(context);
        trackSwitch.setTrackDrawable(context.getDrawable(R.drawable.form_switch_track));
        trackSwitch.setThumbDrawable(context.getDrawable(R.drawable.form_switch_thumb));
        // A 51dp minimum width, 102 px at density 2.0, so the custom track drawable isn't
        // squeezed.
        int minWidth = Math.round(51 * density);
        trackSwitch.setSwitchMinWidth(minWidth);
        trackSwitch.setShowText(false);
        // Switches start on, so by default everything is selected for import.
        trackSwitch.setChecked(true);
        return trackSwitch;
    }
}
