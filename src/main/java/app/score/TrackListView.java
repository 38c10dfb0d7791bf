/*
 * Shows a song's audio and MIDI tracks as a bottom panel with a toolbar, one header per track, a
 * scrolling timeline and a clip bar whose action buttons change with the selection. Rows list the
 * audio tracks first and the MIDI tracks after them, so selectedTrack is a row and a MIDI track's
 * index is that row minus audioTrackCount(); selectedClip indexes the row's clips. Taps and drags
 * change the shared selection, range and drag fields. Each song change is wrapped in an edit
 * object, handed through applyAudioEdit or applyMidiEdit to the activity, and followed by
 * relayout. Positions convert between ticks and pixels through pxPerTick and the two scroll
 * offsets, and setPanelBounds sizes the panel before onLayout places its children.
 */
package app.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import android.view.Menu;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.ui4.UiRunnable;
import app.ui4.ListItemRemover;
import app.ui4.ListItemAdder;
import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;
import app.edit.undo.ListPopulator;
import app.edit.undo.ListConsumer;
import app.dialog.EditorCallbacks;
import app.midi.MidiDeviceManager;
import app.model.AudioClip;
import app.model.Track2;
import app.model.AutomationLane;
import app.model.MidiMessage;
import app.model.LoopCatalog;
import app.model.ChordDegrees;
import app.model.LoopInfo;
import app.model.Clip;
import app.model.MidiClipboard;
import app.model.Track;
import app.model.ModelComparator;
import app.model.NoteEvent;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.model.TimedValue;
import app.model.Instrument;
import app.util.ListUtils;
import app.web.Timeline;
import app.notes.NoteUtils;
import app.ui3.DispatchRunnable;
import app.loops.SongFileUtils;
import app.model.TempoMarker;


import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class TrackListView extends ViewGroup {
    public static final int DELETE_COLOR = Color.rgb(163, 45, 45);
    public static final int ARM_COLOR = Color.rgb(217, 51, 51);
    /**
     * Grid sizes in ticks offered by the quantize menu. dragClip turns ticks into seconds with 60
     * / (bpm * 480), so 480 ticks make one beat, 240 half a beat and 160 a third of one. The
     * quantize menu replaces a saved grid that is not in this list with 120, and the entry equal
     * to the current grid is shown checked.
     */
    public static final int[] QUANTIZE_GRIDS = {480, 240, 160, 120, 80, 60};
    /**
     * Read by getPunchRange: a punch range exists only while this is set and a range is selected.
     * updateToggleButtons swaps the punch icon and background to match it.
     */
    public boolean punchEnabled;
    /**
     * Punch range captured by setRecording when recording starts and null otherwise. getPunchRange
     * builds a new array, so moving the range during a take does not change this one.
     */
    public long[] recordingPunchRange;
    public IdentityHashMap clipCache;
    public LoopLibraryDialog loopDialog;
    /**
     * loopLookupClip, loopLookupId and loopLookupResult cache the last answer of loopForClip,
     * keyed by the clip's identity and its loop id. onSongChanged sets loopLookupClip to null so
     * the next call resolves again.
     */
    public Clip loopLookupClip;
    public String loopLookupId;
    public LoopInfo loopLookupResult;
    /**
     * When set, the clip bar offers the volume, pan and clear automation actions instead of clip
     * actions, and isClipBarShown is true even with nothing selected.
     */
    public boolean automationMode;
    public String takeNotice;
    /**
     * Working copy of the lane being dragged in automation mode, with its row in draggedLaneTrack.
     * The song's own lane stays as it was until commitAutomation runs on release; drawing and hit
     * testing read this copy for that row meanwhile.
     */
    public AutomationLane draggedLane;
    public TimedValue draggedPoint;
    /**
     * Set while an automation point is held well outside its row. drawAutomation then draws it red
     * and leaves it out of the line, and dropping it removes it from the lane.
     */
    public boolean draggedPointRemoved;
    public View liveKeyboardView;
    public boolean liveKeyboardAdded;
    public DrumPadView padsView;
    public boolean padsShown;
    public boolean layoutPending;
    /**
     * Host callbacks, cast to EditorCallbacks wherever they are used. Without a listener,
     * applyAudioEdit and applyMidiEdit drop their edits, so no change reaches the song, and the
     * cursor and range moves are not reported.
     */
    public TrackPanelListener listener;
    public Score song;
    public Timeline timeline;
    /**
     * Horizontal scroll of the timeline content in pixels. tickAtX adds it and xAtTick subtracts
     * it; clampScroll keeps it between 0 and the content width minus the view width.
     */
    public float timelineScrollX;
    /**
     * 0 while no clip drag runs; 1 moves the clip, 2 trims its left edge (changing start, offset
     * and length together), 3 trims its right edge. These are the part numbers returned by
     * hitTestClip and hitTestHandles.
     */
    public int clipDragMode;
    /**
     * Tick under the finger when the clip drag began; dragClip measures every move as a delta from
     * it.
     */
    public long clipDragStartTick;
    /**
     * The clipDragOrig fields hold the clip's start, offset and length as the drag began;
     * clipDragStart, clipDragOffset and clipDragLength hold the live values drawn while dragging.
     * Release commits only when the two sets differ. Starts are ticks; offset and length are
     * samples for audio clips and ticks for MIDI clips.
     */
    public long clipDragOrigStart;
    public long clipDragOrigOffset;
    public long clipDragOrigLength;
    public long clipDragStart;
    public long clipDragOffset;
    public long clipDragLength;
    /**
     * Vertical scroll in pixels; rowTop subtracts it, and clampScroll limits it to the height of
     * the rows.
     */
    public float timelineScrollY;
    /**
     * Range drag mode: 1 draws a new range from rangeDragAnchor, 2 moves the start, 3 moves the
     * end, and any other value shifts the whole range. dragRange resets it to 0 on release.
     */
    public int rangeDragMode;
    /**
     * Set by setRecording. While true the loop browser does not open, drumTrackIndex looks only at
     * the armed row, and the armed audio header shows its input meter.
     */
    public boolean recording;
    /**
     * Snapped tick where the range drag began: the fixed end of a new range, and the reference
     * point when the whole range is shifted.
     */
    public long rangeDragAnchor;
    public long recordingStartTick;
    /**
     * Range bounds at drag start; the shifting mode adds one offset to both, so the range keeps
     * its length.
     */
    public long rangeDragOrigStart;
    public long rangeDragOrigEnd;
    /**
     * Holds six buttons after construction, record first; the keyboard, automation and pads
     * buttons are taken back out right after being added. onLayout reads one fixed position per
     * entry from a six-entry array, so a seventh entry would need a seventh position.
     */
    public final ArrayList toolbarButtons = new ArrayList<>();
    /**
     * Row of the armed track, or -1. onSongChanged drops it when the row no longer exists, and an
     * armed MIDI row changes the toolbar: the device list shows and the middle buttons hide.
     */
    public int armedTrack = -1;
    /**
     * Added to the MIDI device manager's change listeners while the view is attached and removed
     * on detach.
     */
    public final DialogActionRunnable deviceListener = new DialogActionRunnable(this, 0);
    /**
     * Either "volume" or "pan"; it selects the lane that automation drawing, hit testing and the
     * value mapping in valueAtY and yAtValue work on.
     */
    public String automationParam = "volume";
    /**
     * -1 means no automation drag; dragAutomationPoint moves or drops a point only while this is 0
     * or more.
     */
    public int draggedLaneTrack = -1;
    public int padsTrack = -1;
    /**
     * One header view per row, in row order; layoutTrackHeaders places entry n at rowTop(n).
     * buildTrackHeaders refills it.
     */
    public final ArrayList trackHeaders = new ArrayList<>();
    /**
     * All 26 clip-bar buttons, indexed by action id; updateActionButtons puts a subset of them
     * into actionRow and hides the rest.
     */
    public final ArrayList actionButtons = new ArrayList<>();
    /**
     * Selected row, or -1. A MIDI row with selectedClip at -1 means the track itself is selected,
     * which shows the track-level actions (loops, paste, new drum clip).
     */
    public int selectedTrack = -1;
    /**
     * Index into the selected row's clips, or -1; selectedAudioClip and selectedMidiClip return
     * null when it is out of bounds, so a stale index never reaches the song.
     */
    public int selectedClip = -1;
    public final HashMap waveformCache = new HashMap<>();
    /**
     * Edit cursor in ticks, -1 until first set. currentTick falls back to it when no playback
     * position is reported.
     */
    public long cursorTick = -1L;
    /**
     * Selected range in ticks; -1 in both bounds means no range. hasRange also requires the end to
     * lie after the start.
     */
    public long rangeStart = -1L;
    public long rangeEnd = -1L;
    public long lastDrawnTick = Long.MIN_VALUE;
    /**
     * End tick of the last loop placed by insertLoop, or -1. openLoopBrowser can start the next
     * loop there, so loops can be chained bar after bar.
     */
    public long lastLoopTick = -1L;
    /**
     * Last bounds given to setPanelBounds; relayout reuses them once they have a width.
     */
    public Rect panelBounds = new Rect();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Task posted on the main-thread handler while the view is attached; onAttachedToWindow and
     * onDetachedFromWindow start and stop it.
     */
    public final UiRunnable meterTask = new UiRunnable(this, 6);
    /**
     * Action ids currently placed in actionRow; comparing with it lets updateActionButtons skip
     * rebuilding the row when the set has not changed.
     */
    public int[] shownActions = new int[0];
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Horizontal zoom: 96 dp per 1920 ticks. At density 2 this is 0.1 px per tick, so a 1920-tick
     * bar is 192 px wide.
     */
    public float pxPerTick = density * 96.0F / 1920.0F;
    public final TextView titleView;
    public final ImageView recordButton;
    public final ImageView keyboardButton;
    public final ImageView automationButton;
    public final ImageView padsButton;
    public final TextView midiDevicesView;
    public final FrameLayout headerContainer;
    public final TimelineView timelineView;
    public final ImageView helpButton;
    public final ImageView countInButton;
    public final ImageView metronomeButton;
    public final ImageView punchButton;
    public final TextView emptyView;
    public final FrameLayout clipBar;
    public final TextView clipBarTitle;
    public final HorizontalScrollView actionScroll;
    public final LinearLayout actionRow;

    /**
     * Builds every child once: title, toolbar buttons, MIDI device label, header container,
     * timeline, four small toggle buttons under the toolbar, the empty-state text and the clip bar
     * with its 26 action buttons. The panel starts hidden; the song, listener and bounds are set
     * later by other code.
     */
    public TrackListView(SongEditingActivity activity) {
        super(activity);
        setVisibility(View.GONE);
        setBackgroundColor(activity.getColor(R.color.sc_panel_background));
        setClickable(true);
        // Children are clipped to the outline the provider gives, so nothing draws past the
        // panel's corners.
        setOutlineProvider(new RoundedOutlineProvider(this));
        setClipToOutline(true);
        titleView = new TextView(activity);
        titleView.setText(R.string.audio_tracks);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(activity.getColor(R.color.sc_text));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        titleView.setEllipsize(ellipsize);
        addView(titleView);
        addToolbarButton(R.drawable.ic_strip_record, R.string.audio_record, new TrackToolbarClickListener(this, 10));
        // The record button is the first one added, hence index 0.
        recordButton = (ImageView) toolbarButtons.get(0);
        addToolbarButton(R.drawable.ic_strip_to_start, 0, new TrackToolbarClickListener(this, 11));
        addToolbarButton(R.drawable.ic_strip_to_end, 0, new TrackToolbarClickListener(this, 12));
        addToolbarButton(R.drawable.ic_strip_import, R.string.audio_import, new TrackToolbarClickListener(this, 0));
        addToolbarButton(R.drawable.ic_strip_add, R.string.audio_add_track, new TrackToolbarClickListener(this, 1));
        // The close button is the last one added; the line after this call greys its icon.
        addToolbarButton(R.drawable.ic_strip_close, 0, new TrackToolbarClickListener(this, 2));
        ((ImageView) toolbarButtons.get(toolbarButtons.size() - 1)).setColorFilter(Color.rgb(115, 115, 115),
                PorterDuff.Mode.SRC_IN);
        addToolbarButton(R.drawable.ic_strip_keyboard, R.string.midi_record_keyboard,
                new TrackToolbarClickListener(this, 3));
        // Taken back out of toolbarButtons so onLayout's six fixed slots skip it; it stays a child
        // view and gets its own slot next to the automation and pads buttons.
        keyboardButton = (ImageView) toolbarButtons.remove(toolbarButtons.size() - 1);
        keyboardButton.setVisibility(View.GONE);
        addToolbarButton(R.drawable.ic_strip_automation, R.string.audio_automation_view,
                new TrackToolbarClickListener(this, 4));
        automationButton = (ImageView) toolbarButtons.remove(toolbarButtons.size() - 1);
        addToolbarButton(R.drawable.ic_strip_drum_pads, R.string.drum_pads, new TrackToolbarClickListener(this, 5));
        padsButton = (ImageView) toolbarButtons.remove(toolbarButtons.size() - 1);
        padsButton.setVisibility(View.GONE);
        midiDevicesView = new TextView(activity);
        midiDevicesView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        midiDevicesView.setGravity(Gravity.CENTER_VERTICAL);
        midiDevicesView.setMaxLines(2);
        midiDevicesView.setEllipsize(ellipsize);
        // Shrinks the device names from 11 sp to 9 sp in 1 sp steps so they fit on two lines.
        midiDevicesView.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        midiDevicesView.setVisibility(View.GONE);
        addView(midiDevicesView);
        headerContainer = new FrameLayout(activity);
        // Headers move with the vertical scroll, so rows scrolled out of the timeline area are cut
        // off by this container.
        headerContainer.setClipChildren(true);
        addView(headerContainer);
        timelineView = new TimelineView(this, activity);
        timelineView.setBackgroundColor(activity.getColor(R.color.sc_surface));
        addView(timelineView);
        helpButton = addSmallButton(R.drawable.ic_form_question, R.string.help, new TrackToolbarClickListener(this, 6));
        countInButton = addSmallButton(R.drawable.ic_strip_count_in, R.string.record_audio_count_in,
                new TrackToolbarClickListener(this, 7));
        metronomeButton = addSmallButton(R.drawable.ic_strip_metronome, R.string.record_audio_metronome,
                new TrackToolbarClickListener(this, 8));
        punchButton = addSmallButton(R.drawable.ic_strip_punch_off, R.string.audio_punch,
                new TrackToolbarClickListener(this, 9));
        emptyView = new TextView(activity);
        emptyView.setText(R.string.audio_tracks_empty);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
        emptyView.setTextColor(activity.getColor(R.color.sc_brand_ink));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setMaxLines(2);
        addView(emptyView);
        clipBar = new FrameLayout(activity);
        clipBar.setBackgroundColor(activity.getColor(R.color.sc_panel_background));
        clipBar.setVisibility(View.GONE);
        addView(clipBar);
        clipBarTitle = new TextView(activity);
        clipBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        clipBarTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        clipBarTitle.setTextColor(activity.getColor(R.color.sc_text));
        clipBarTitle.setGravity(Gravity.CENTER_VERTICAL);
        clipBarTitle.setSingleLine(true);
        clipBarTitle.setEllipsize(ellipsize);
        clipBar.addView(clipBarTitle);
        actionScroll = new HorizontalScrollView(activity);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        clipBar.addView(actionScroll);
        actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionScroll.addView(actionRow);
        // the index of each label is the action id handled in onActionClicked
        int[] labels = {R.string.audio_clip_split, R.string.audio_clip_fade_in,
                R.string.audio_clip_fade_out, R.string.audio_clip_gain_down,
                R.string.audio_clip_gain_up, R.string.audio_clip_mute,
                R.string.audio_clip_delete, R.string.audio_takes,
                R.string.midi_clip_transpose, R.string.midi_clip_velocity,
                R.string.midi_clip_quantize, R.string.midi_clip_humanize,
                R.string.midi_clip_controllers, R.string.midi_clip_copy,
                R.string.midi_clip_paste, R.string.audio_clip_duplicate,
                R.string.midi_clip_to_staff, R.string.audio_clip_tempo,
                R.string.audio_clip_pitch, R.string.midi_clip_notes,
                R.string.automation_volume, R.string.automation_pan,
                R.string.automation_clear, R.string.drum_grid_new_clip,
                R.string.loops_button, R.string.loops_clip_menu};
        // The count equals labels.length; updateActionButtons later reads actionButtons.get(id),
        // which relies on each button sitting at the index it was created with.
        for (int i = 0; i < 26; i++) {
            TextView view = new TextView(activity);
            view.setText(labels[i]);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Only the delete action gets the red DELETE_COLOR text; all other labels use the
            // brand ink colour.
            view.setTextColor(labels[i] == R.string.audio_clip_delete ? DELETE_COLOR
                    : activity.getColor(R.color.sc_brand_ink));
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(density * 8.0F);
            drawable.setColor(activity.getColor(R.color.sc_surface));
            // The border is at least one pixel even on low-density screens, where rounding the
            // density could give 0.
            drawable.setStroke(Math.max(1, Math.round(density)), activity.getColor(R.color.sc_line));
            view.setBackground(drawable);
            view.setOnClickListener(new TrackClickListener(this, i, 4));
            actionRow.addView(view);
            actionButtons.add(view);
        }
    }

    /**
     * Prints a tempo as a whole number when it is within 0.05 of one and with one decimal
     * otherwise: 120.03 gives "120", 92.5 gives "92.5". Locale.US keeps the decimal mark a dot
     * whatever the device language.
     */
    public static String formatTempo(double tempo) {
        if (Math.abs(tempo - Math.round(tempo)) < 0.05) {
            return String.valueOf(Math.round(tempo));
        }
        return String.format(Locale.US, "%.1f", Double.valueOf(tempo));
    }

    /**
     * Keeps the colour's RGB and sets alpha to the fraction scaled to 0..255 and rounded: 0.75
     * gives 191, 0.6 gives 153.
     */
    public static int withAlpha(float alpha, int color) {
        return Color.argb(Math.round(alpha * 255.0F), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Reads a typed tempo, accepting a comma as the decimal separator, so "92,5" becomes 92.5.
     * Unparsable text and tempos outside 20..400 are ignored without any message; only a valid
     * value reaches the selected clip.
     */
    public static void applyTempoInput(TrackListView panel, EditText input) {
        double tempo;
        try {
            tempo = Double.parseDouble(input.getText().toString().replace(',', '.'));
            if (tempo < 20.0 || tempo > 400.0) {
                return;
            }
        } catch (NumberFormatException e) {
            return;
        }
        panel.setTempoOfSelectedAudioClip(tempo);
    }

    /**
     * Runs the clip-bar action with the given id for whatever is selected. Branches are tried in
     * this order: automation mode, a selected MIDI clip, a MIDI track without a clip, a selected
     * audio clip; an id the chosen branch does not handle does nothing. Menu actions build a
     * CardPopupMenu whose item ids are one above the index of their runnable in actions. Direct
     * edits go through applyMidiEdit or applyAudioEdit, followed by relayout so the bar labels
     * follow.
     */
    public static void onActionClicked(TrackListView panel, int action, View button) {
        if (panel.automationMode) {
            if (action == 20 || action == 21) {
                panel.setAutomationParameter(action == 21 ? "pan" : "volume");
                return;
            }
            // Clear commits an empty lane for the current parameter, replacing that lane's points
            // on the selected track.
            if (action == 22 && panel.isTrack(panel.selectedTrack)) {
                panel.commitAutomation(new AutomationLane(panel.automationParam), panel.selectedTrack);
                panel.relayout();
                panel.timelineView.invalidate();
                return;
            }
        } else if (panel.selectedMidiClip() != null) {
            Clip clip = panel.selectedMidiClip();
            if (clip != null) {
                // The selected row turned into an index among the song's MIDI tracks.
                int midiTrack = panel.selectedTrack - panel.audioTrackCount();
                int clipIndex = panel.selectedClip;
                // Ids 8 to 12 open menus: transpose, velocity, quantize, humanize and controllers,
                // in that order.
                if (action >= 8 && action <= 12) {
                    int[] grids = QUANTIZE_GRIDS;
                    Context context = panel.getContext();
                    CardPopupMenu popup = new CardPopupMenu(context, button);
                    PopupMenu menu = popup.menu;
                    ArrayList actions = new ArrayList<>();
                    if (action == 8) {
                        popup.title = context.getString(R.string.midi_clip_transpose);
                        int[] steps = {12, 1, -1, -12};
                        int[] stepLabels = {R.string.midi_clip_transpose_up_octave,
                                R.string.midi_clip_transpose_up,
                                R.string.midi_clip_transpose_down,
                                R.string.midi_clip_transpose_down_octave};
                        for (int k = 0; k < 4; k++) {
                            int step = steps[k];
                            // The item id is one above the runnable's index in actions and the
                            // order equals that index, so a tapped item maps straight back to its
                            // runnable.
                            menu.getMenu().add(0, actions.size() + 1, actions.size(), stepLabels[k]);
                            actions.add(new DeferredEditAction(panel, step, 3));
                        }
                        // Reset appears only for a transposed clip, in its own group below the
                        // steps.
                        if (clip.transpose != 0) {
                            menu.getMenu().add(1, actions.size() + 1, actions.size(), R.string.midi_clip_reset);
                            actions.add(new DialogActionRunnable(panel, 6));
                        }
                    } else if (action == 9) {
                        popup.title = ListUtils.concat(new StringBuilder()
                                .append(context.getString(R.string.midi_clip_velocity)).append(" "),
                                clip.velocity, " %");
                        int[] steps = {20, 10, -10, -20};
                        for (int k = 0; k < 4; k++) {
                            int step = steps[k];
                            menu.getMenu().add(0, actions.size() + 1, actions.size(),
                                    String.format(Locale.US, "%+d %%", step));
                            actions.add(new DeferredEditAction(panel, step, 4));
                        }
                        if (clip.velocity != 100) {
                            menu.getMenu().add(1, actions.size() + 1, actions.size(),
                                    context.getString(R.string.midi_clip_reset) + " (100 %)");
                            actions.add(new DialogActionRunnable(panel, 7));
                        }
                    } else if (action == 10) {
                        popup.title = context.getString(R.string.midi_clip_quantize);
                        SharedPreferences preferences = prefs();
                        // Uses the saved quantize grid, else the piano roll's grid; a value not
                        // found in QUANTIZE_GRIDS, including 0 for nothing saved, becomes 120 in
                        // the search below.
                        int grid = preferences.getInt("midiClip.quantizeGrid", 0);
                        if (grid <= 0) {
                            grid = preferences.getInt("pianoRoll.gridTicks", 0);
                        }
                        // fall back to 120 ticks when the stored grid is not offered
                        int k = 0;
                        while (true) {
                            if (k >= grids.length) {
                                grid = 120;
                                break;
                            }
                            if (grids[k] == grid) {
                                break;
                            }
                            k++;
                        }
                        // A missing or out-of-range strength, such as 0 or 150, is treated as 100.
                        int strength = prefs().getInt("midiClip.quantizeStrength", 100);
                        if (strength <= 0 || strength > 100) {
                            strength = 100;
                        }
                        // Collects the ids of the items matching the current grid and strength so
                        // the popup can show them as checked.
                        ArrayList checked = new ArrayList<>();
                        for (int value : grids) {
                            int itemId = actions.size() + 1;
                            menu.getMenu().add(1, itemId, actions.size(), NoteUtils.durationLabel(value));
                            if (value == grid) {
                                checked.add(Integer.valueOf(itemId));
                            }
                            actions.add(new DeferredEditAction(panel, value, 5));
                        }
                        // Strength entries form group 2, titled with the current strength, for
                        // example ": 75 %" after the label.
                        popup.setGroupTitle(2, context.getString(R.string.midi_clip_quantize_strength) + ": " + strength
                                + " %");
                        int[] strengths = {100, 75, 50, 25};
                        for (int s = 0; s < 4; s++) {
                            int value = strengths[s];
                            int itemId = actions.size() + 1;
                            menu.getMenu().add(2, itemId, actions.size(), value + " %");
                            if (value == strength) {
                                checked.add(Integer.valueOf(itemId));
                            }
                            actions.add(new QuantizeStrengthSaver(value));
                        }
                        int size = checked.size();
                        int[] checkedIds = new int[size];
                        for (int s = 0; s < size; s++) {
                            checkedIds[s] = (Integer) checked.get(s);
                        }
                        popup.addCheckedIds(checkedIds);
                    } else if (action == 11) {
                        popup.title = context.getString(R.string.midi_clip_humanize);
                        // Each preset row holds its label resource followed by two values;
                        // ScoreRunnable receives the whole row.
                        int[][] presets = {{R.string.midi_clip_humanize_light, 10, 6},
                                {R.string.midi_clip_humanize_medium, 20, 12},
                                {R.string.midi_clip_humanize_strong, 40, 20}};
                        for (int k = 0; k < 3; k++) {
                            int[] preset = presets[k];
                            menu.getMenu().add(0, actions.size() + 1, actions.size(), preset[0]);
                            actions.add(new ScoreRunnable(panel, preset, 0));
                        }
                    } else {
                        popup.title = context.getString(R.string.midi_clip_controllers);
                        // Each row pairs a controller type, as understood by
                        // MidiClipboard.matchesController, with its label; the row with type 0 is
                        // the "all" entry.
                        int[][] controllers = {{1, R.string.midi_clip_controllers_bend},
                                {2, R.string.midi_clip_controllers_pedal},
                                {0, R.string.midi_clip_controllers_all}};
                        ArrayList present = new ArrayList<>();
                        for (int k = 0; k < 3; k++) {
                            int[] controller = controllers[k];
                            int type = controller[0];
                            ArrayList events = clip.controls;
                            int size = events.size();
                            int e = 0;
                            // Stops at the first matching event, so each entry is added at most
                            // once however many events match.
                            while (e < size) {
                                Object event = events.get(e);
                                e++;
                                // only offer controller types the clip actually contains
                                if (MidiClipboard.matchesController((MidiMessage) event, type)) {
                                    present.add(Integer.valueOf(actions.size() + 1));
                                    menu.getMenu().add(0, actions.size() + 1, actions.size(), controller[1]);
                                    actions.add(new ScoreRunnable(panel, controller, 1));
                                    break;
                                }
                            }
                        }
                        int size = present.size();
                        int[] presentIds = new int[size];
                        for (int k = 0; k < size; k++) {
                            presentIds[k] = (Integer) present.get(k);
                        }
                        popup.addCheckedIds(presentIds);
                    }
                    // An empty menu, for example controllers on a clip without any controller
                    // events, is not shown and the tap does nothing.
                    if (!actions.isEmpty()) {
                        popup.itemClickListener = new RunnableMenuListener(actions, 1);
                        popup.show();
                        return;
                    }
                } else if (action == 25) {
                    // The loop menu exists only for clips built from a catalog loop; loopForClip
                    // returns null for others.
                    LoopInfo loop = panel.loopForClip(clip);
                    if (loop != null) {
                        Context context = panel.getContext();
                        if (context != null) {
                            // Stores the context in Localization.appContext before the menu's
                            // labels are made.
                            Localization.appContext = context;
                        }
                        CardPopupMenu popup = new CardPopupMenu(context, button);
                        PopupMenu menu = popup.menu;
                        popup.title = loop.nameLabel();
                        if (loop.isMidiChord()) {
                            Score song = panel.song;
                            // "Follow again" is enabled only when the song has chord notes before
                            // the clip's end.
                            boolean canFollow = ChordDegrees.hasEventBefore(ChordDegrees.collectNotes(song, new Timeline(song)),
                                    clip.getEnd());
                            menu.getMenu().add(0, 1, 0, R.string.loops_clip_follow_again)
                                    .setEnabled(canFollow);
                        }
                        LoopCatalog catalog = LoopCatalog.getInstance();
                        Score song = panel.song;
                        long start = clip.start;
                        ArrayList alternatives = new ArrayList<>();
                        ArrayList loops = catalog.catalogEntries;
                        int size = loops.size();
                        int k = 0;
                        while (k < size) {
                            Object o = loops.get(k);
                            k++;
                            LoopInfo other = (LoopInfo) o;
                            // Catalog alternatives share role, style, beat numerator and time
                            // signature with the clip's loop but have another name.
                            if (!other.loopName.equals(loop.loopName) && other.role.equals(loop.role)
                                    && other.style.equals(loop.style) && other.beatNumerator == loop.beatNumerator
                                    && other.timeSignature().equals(loop.timeSignature())) {
                                alternatives.add(other);
                            }
                        }
                        // Adds the loops the catalog lists for the clip's start tick that share
                        // the role and differ in name; these are appended after the catalog
                        // matches.
                        ArrayList atTick = catalog.listStyleLoops(start, song);
                        int tickCount = atTick.size();
                        int t = 0;
                        while (t < tickCount) {
                            Object o = atTick.get(t);
                            t++;
                            LoopInfo other = (LoopInfo) o;
                            if (!other.loopName.equals(loop.loopName) && other.role.equals(loop.role)) {
                                alternatives.add(other);
                            }
                        }
                        if (!alternatives.isEmpty()) {
                            menu.getMenu().add(0, 2, 1,
                                    context.getString(R.string.loops_clip_change) + "  \u203a");
                        }
                        // The click listener gets the loop, the anchor button and the alternatives
                        // gathered above.
                        popup.itemClickListener = new ContextMenuClickListener(panel, loop, button, alternatives);
                        popup.show();
                        return;
                    }
                } else if (action == 13) {
                    // Copy takes the selected range clipped to the clip, or the whole clip when no
                    // range overlaps it by more than 30 ticks.
                    long[] range = panel.rangeWithinMidiClip(clip);
                    long from = range != null ? range[0] : clip.start;
                    long to = range != null ? range[1] : clip.getEnd();
                    long start = Math.max(from, clip.start);
                    long end = Math.min(to, clip.getEnd());
                    // A clipped range that ends up empty falls back to the whole clip.
                    if (end <= start) {
                        start = clip.start;
                        end = clip.getEnd();
                    }
                    long offset = clip.offset;
                    // Converts the song range into the clip's own content ticks. Example: clip
                    // start 1920, offset 480, range 2400..3360 give copyFrom 960 and copyTo 1920,
                    // so events at content ticks 960..1919 are copied and shifted to start at 0.
                    long copyFrom = start - clip.start + offset;
                    long copyLength = end - start;
                    long copyTo = copyFrom + copyLength;
                    // The copy starts at the range start, with offset 0 and the range's length,
                    // and loses its take group and mute so a paste becomes a plain clip.
                    Clip copy = new Clip(clip);
                    copy.setStart(start);
                    copy.setOffset(0L);
                    copy.setLength(copyLength);
                    copy.takeGroup = null;
                    copy.muted = false;
                    copy.events.clear();
                    copy.controls.clear();
                    ArrayList notes = clip.events;
                    int noteCount = notes.size();
                    int k = 0;
                    while (k < noteCount) {
                        Object o = notes.get(k);
                        k++;
                        NoteEvent note = (NoteEvent) o;
                        long tick = note.tick;
                        if (tick >= copyFrom && tick < copyTo) {
                            NoteEvent copiedNote = new NoteEvent(note);
                            copiedNote.tick = (int) (note.tick - copyFrom);
                            // Notes running past the range end are cut at it, but never below one
                            // tick.
                            copiedNote.duration = (int) Math.max(1L, Math.min(note.duration, copyTo - note.tick));
                            copy.events.add(copiedNote);
                        }
                    }
                    ArrayList controllers = clip.controls;
                    int controllerCount = controllers.size();
                    int c = 0;
                    while (c < controllerCount) {
                        Object o = controllers.get(c);
                        c++;
                        MidiMessage event = (MidiMessage) o;
                        long tick = event.tick;
                        if (tick >= copyFrom && tick < copyTo) {
                            MidiMessage copiedEvent = new MidiMessage(event);
                            copiedEvent.tick = (int) (event.tick - copyFrom);
                            copy.controls.add(copiedEvent);
                        }
                    }
                    // The clipboard is read and written under the MidiClipboard class lock here,
                    // in pasteMidiClip and in updateActionButtons.
                    synchronized (MidiClipboard.class) {
                        MidiClipboard.clip = new Clip(copy);
                    }
                    // Relayout runs updateActionButtons again, which now finds a clipboard and
                    // shows Paste.
                    panel.relayout();
                    if (button != null) {
                        // briefly highlight the button to confirm the copy
                        button.setBackgroundTintList(ColorStateList.valueOf(panel.getContext()
                                .getColor(R.color.sc_brand)));
                        button.postDelayed(() -> button.setBackgroundTintList(null), 600L);
                        return;
                    }
                } else {
                    if (action == 14) {
                        panel.pasteMidiClip();
                        return;
                    }
                    if (action == 15) {
                        // The duplicate goes right after the clip through insertMidiClip, which
                        // asks how to place it when that spot is taken.
                        Clip duplicate = new Clip(clip);
                        duplicate.takeGroup = null;
                        duplicate.muted = false;
                        panel.insertMidiClip(duplicate, midiTrack, clip.getEnd());
                        return;
                    }
                    if (action == 7) {
                        panel.showTakes(panel.selectedTrack);
                        return;
                    }
                    if (action == 19) {
                        // Notes opens the piano roll for non-drum tracks and for an out-of-range
                        // track index; openMidiClipEditor checks the indexes again and does
                        // nothing when they are invalid.
                        if (midiTrack < 0 || midiTrack >= panel.song.midiTracks.size()
                                || ((Track) panel.song.midiTracks.get(midiTrack)).instrument != Instrument.DRUM) {
                            panel.openMidiClipEditor(clipIndex, midiTrack);
                            return;
                        }
                        ViewGroup root = panel.rootLayout();
                        if (root != null && midiTrack >= 0 && midiTrack < panel.song.midiTracks.size() && clipIndex >= 0
                                && clipIndex < ((Track) panel.song.midiTracks.get(midiTrack)).clips.size()) {
                            Track track = (Track) panel.song.midiTracks.get(midiTrack);
                            Clip target = (Clip) track.clips.get(clipIndex);
                            // The start of the next clip bounds the drum grid; 0 is passed when no
                            // later clip exists.
                            long next = nextClipStart(track, target.start, target);
                            DrumGridDialog dialog = new DrumGridDialog(root, track, target, panel.song,
                                    next == Long.MAX_VALUE ? 0L : next - target.start,
                                    new TaskRequestListener(panel, midiTrack, clipIndex));
                            dialog.helpOverlay = new DispatchRunnable(panel, clipIndex, midiTrack, 1);
                            TrackPanelListener listener = panel.listener;
                            if (listener != null) {
                                dialog.helpAction = new TaskRunnable(listener, 7);
                            }
                            dialog.show();
                            return;
                        }
                    } else {
                        // Every id except 16 (to staff) ends up here; ids other than 0, 5 and 6
                        // only relayout.
                        if (action != 16) {
                            if (action == 0) {
                                long end = clip.getEnd();
                                long splitStart;
                                long splitEnd;
                                // split out the selected range when it overlaps the clip
                                if (panel.hasRange()
                                        && Math.min(panel.rangeEnd, end) - Math.max(panel.rangeStart, clip.start) > 30L) {
                                    // The split covers only the part of the range that lies inside
                                    // the clip.
                                    splitStart = Math.max(panel.rangeStart, clip.start);
                                    splitEnd = Math.min(panel.rangeEnd, end);
                                } else {
                                    splitStart = -1L;
                                    splitEnd = -1L;
                                }
                                long cursor = panel.currentTick();
                                long start = clip.start;
                                // Splits at the cursor unless it is within 30 ticks of either edge
                                // or outside the clip, in which case the middle is used. Example:
                                // clip 0..1920 with the cursor at 10 splits at 960.
                                long splitTick = cursor <= start + 30L || cursor >= end - 30L ? (start + end) / 2L
                                        : cursor;
                                // The edit may change the selected clip's index through
                                // selection[0], which is read back after it runs.
                                int[] selection = {clipIndex};
                                panel.applyMidiEdit(new ItemUpdateAction(midiTrack, clipIndex, splitStart, splitEnd,
                                        selection, splitTick));
                                panel.selectedClip = selection[0];
                            } else if (action == 5) {
                                panel.applyMidiEdit(new TrackActionCallback(midiTrack, clipIndex, 4));
                            } else if (action == 6) {
                                // Selection is cleared before deleting so it never points at the
                                // removed clip.
                                panel.selectedClip = -1;
                                panel.selectedTrack = -1;
                                panel.applyMidiEdit(new TrackActionCallback(midiTrack, clipIndex, 5));
                            }
                            panel.relayout();
                            return;
                        }
                        TrackPanelListener listener = panel.listener;
                        if (listener != null) {
                            SongEditingActivity.convertClipToStaff(((EditorCallbacks) listener).activity, midiTrack,
                                    clipIndex);
                            return;
                        }
                    }
                }
            }
        } else {
            // A MIDI track with no clip selected offers paste, a new drum clip and the loop
            // browser.
            if (panel.isMidiTrackOnlySelected() && action == 14) {
                panel.pasteMidiClip();
                return;
            }
            if (panel.isMidiTrackOnlySelected() && action == 23) {
                int trackIndex = panel.getSelectedMidiTrackIndex();
                ViewGroup root = panel.rootLayout();
                if (root != null && trackIndex >= 0 && trackIndex < panel.song.midiTracks.size()
                        && panel.timeline != null) {
                    Track track = (Track) panel.song.midiTracks.get(trackIndex);
                    long tick = panel.currentTick();
                    if (tick >= 0L) {
                        // Moves the cursor tick back to the start of its bar.
                        tick = panel.barStart(tick);
                    }
                    // start the new clip at the cursor bar, or after the track's last clip when that bar is taken
                    findStart: {
                        if (tick >= 0L) {
                            ArrayList clips = track.clips;
                            int size = clips.size();
                            int k = 0;
                            Clip covering = null;
                            while (k < size) {
                                Object o = clips.get(k);
                                k++;
                                Clip other = (Clip) o;
                                // Clips for which hasDuplicateName is true are not counted as
                                // covering the bar.
                                if (other.start <= tick && tick < other.getEnd() && !track.hasDuplicateName(other)) {
                                    covering = other;
                                }
                            }
                            if (covering == null) {
                                break findStart;
                            }
                        }
                        // Falls back to the track's end, moved to the next bar start when it lies
                        // inside a bar. Example: end 2500 inside a 1920-tick bar starting at 1920
                        // gives 3840.
                        tick = track.getEndTick();
                        TempoMarker measure = panel.timeline.markerAt(tick);
                        if (measure != null) {
                            long start = measure.position;
                            if (start != tick) {
                                tick = start + measure.limit;
                            }
                        }
                    }
                    TempoMarker measure = panel.timeline.markerAt(tick);
                    int barLength;
                    if (measure != null) {
                        barLength = measure.limit;
                    } else {
                        // 1920 ticks, four beats of 480, is the bar length assumed when no marker
                        // covers the tick.
                        barLength = 1920;
                    }
                    TempoMarker nextMeasure = panel.timeline.markerAt(barLength + tick);
                    // Two bars: this one plus the next, each measured by its own marker. With
                    // 1920-tick bars this is 3840.
                    long twoBars = barLength + (nextMeasure != null ? nextMeasure.limit : barLength);
                    // Passing tick - 1 makes a clip starting exactly at tick count as the next
                    // clip.
                    long next = nextClipStart(track, tick - 1L, null);
                    // The new clip is two bars long unless the next clip starts sooner, and at
                    // least 30 ticks. Example: the next clip at tick + 1000 gives a 1000-tick
                    // clip.
                    long length = next != Long.MAX_VALUE ? Math.max(30L, Math.min(twoBars, next - tick)) : twoBars;
                    Clip newClip = new Clip();
                    // The default name is numbered one past the track's clip count.
                    newClip.setName(String.format(panel.getContext().getString(R.string.drum_grid_clip),
                            Integer.valueOf(track.clips.size() + 1)));
                    newClip.setStart(tick);
                    newClip.setLength(length);
                    DrumGridDialog dialog = new DrumGridDialog(root, track, newClip, panel.song,
                            next == Long.MAX_VALUE ? 0L : next - tick,
                            new NewDrumClipCallback(panel, trackIndex, newClip));
                    TrackPanelListener listener = panel.listener;
                    if (listener != null) {
                        dialog.helpAction = new TaskRunnable(listener, 7);
                    }
                    dialog.show();
                    return;
                }
            } else {
                // Opens the loop browser for this track, continuing after the last inserted loop
                // when possible.
                if (panel.isMidiTrackOnlySelected() && action == 24) {
                    panel.openLoopBrowser(panel.getSelectedMidiTrackIndex(), true, false);
                    return;
                }
                AudioClip clip = panel.selectedAudioClip();
                if (clip != null) {
                    int trackIndex = panel.selectedTrack;
                    int clipIndex = panel.selectedClip;
                    long cursor = panel.currentTick();
                    // Split, fade in and fade out with a range inside the clip are handed to
                    // FadePopulator together with both trim flags.
                    if (action <= 2) {
                        long[] range = panel.rangeWithinAudioClip(clip);
                        if (range != null) {
                            long from = range[0];
                            long to = range[1];
                            long end = clip.endSample(panel.timeline);
                            // A side counts as trimmed only when the range edge lies more than 30
                            // ticks inside the clip; endSample(timeline) is compared with ticks
                            // here.
                            boolean trimHead = from > clip.start + 30L;
                            boolean trimTail = to < end - 30L;
                            // A split whose range covers the whole clip has nothing to cut, so
                            // nothing happens.
                            if (!trimHead && !trimTail && action == 0) {
                                return;
                            }
                            // True when the range spans the whole clip and the clip already has
                            // the fade this action asks for.
                            boolean toggleFade = !trimHead && !trimTail
                                    && (action == 1 && clip.fadeIn > 0 || action == 2 && clip.fadeOut > 0);
                            int[] selection = {clipIndex};
                            Timeline tempoMap = panel.timeline;
                            panel.applyAudioEdit(new FadePopulator(trackIndex, trimTail, clipIndex, to, tempoMap, trimHead,
                                    from, selection, action, toggleFade));
                            panel.selectedTrack = trackIndex;
                            panel.selectedClip = selection[0];
                            panel.onSongChanged();
                            panel.relayout();
                            return;
                        }
                    }
                    // The duplicate starts where the selected clip ends; the selected clip itself
                    // never counts as overlapping, because its end is not after that tick.
                    if (action == 15) {
                        int k = 0;
                        AudioClip duplicate = new AudioClip(clip);
                        duplicate.takeGroup = null;
                        duplicate.muted = false;
                        long end = clip.endSample(panel.timeline);
                        duplicate.setStart(end);
                        long duplicateEnd = duplicate.endSample(panel.timeline);
                        Track2 track = (Track2) panel.song.audioTracks.get(trackIndex);
                        Timeline tempoMap = panel.timeline;
                        ArrayList clips = track.clips;
                        int size = clips.size();
                        while (k < size) {
                            Object o = clips.get(k);
                            k++;
                            AudioClip other = (AudioClip) o;
                            if (other.start < duplicateEnd && other.endSample(tempoMap) > end) {
                                panel.askPlacement(new PlacementChoice(panel, duplicate, trackIndex, end, 1));
                                return;
                            }
                        }
                        // No overlap: the duplicate is placed at once with mode 0 and no question.
                        panel.placeAudioClip(duplicate, trackIndex, end, 0);
                        return;
                    }
                    if (action == 17 || action == 18) {
                        Context context = panel.getContext();
                        CardPopupMenu popup = new CardPopupMenu(context, button);
                        PopupMenu menu = popup.menu;
                        ArrayList actions = new ArrayList<>();
                        ArrayList checked = new ArrayList<>();
                        if (action == 17) {
                            // Song tempo at the clip's start, the base of every tempo item below.
                            int songTempo = panel.tempoAtClip(clip);
                            String title;
                            double clipTempo;
                            // The title shows the clip's own tempo only when the clip is not fixed
                            // speed and has a positive tempo.
                            if (!clip.fixedSpeed && !((clipTempo = clip.tempo) <= 0.0)) {
                                title = context.getString(R.string.audio_clip_tempo_current, formatTempo(clipTempo));
                            } else {
                                title = context.getString(R.string.audio_clip_tempo);
                            }
                            popup.title = title;
                            // An item is checked when the clip's tempo is within 0.05 of its value
                            // and the clip is not fixed speed.
                            if (!clip.fixedSpeed && Math.abs(clip.tempo - songTempo) < 0.05) {
                                checked.add(Integer.valueOf(actions.size() + 1));
                            }
                            menu.getMenu().add(0, actions.size() + 1, actions.size(),
                                    context.getString(R.string.audio_clip_tempo_match, Integer.valueOf(songTempo)));
                            actions.add(new DeferredEditAction(panel, songTempo, 0));
                            popup.setGroupTitle(1, context.getString(R.string.audio_clip_tempo_speed));
                            int[] percents = {50, 60, 70, 75, 80, 90, 110, 125, 150};
                            for (int k = 0; k < 9; k++) {
                                int percent = percents[k];
                                // Each percent scales the song tempo: at 120, 75 % gives 90 and
                                // 125 % gives 150.
                                double tempo = songTempo * percent / 100.0;
                                if (!clip.fixedSpeed && Math.abs(clip.tempo - tempo) < 0.05) {
                                    checked.add(Integer.valueOf(actions.size() + 1));
                                }
                                menu.getMenu().add(1, actions.size() + 1, actions.size(),
                                        percent + " %  (\u2669" + formatTempo(tempo) + ")");
                                actions.add(new TempoChangeTask(panel, tempo));
                            }
                            // Enter, detect and tap open further dialogs; the last item of this
                            // group sets fixed speed and is checked while it is on.
                            menu.getMenu().add(2, actions.size() + 1, actions.size(), R.string.audio_clip_tempo_enter);
                            actions.add(new DialogActionRunnable(panel, 2));
                            menu.getMenu().add(2, actions.size() + 1, actions.size(), R.string.audio_clip_tempo_detect);
                            actions.add(new DialogActionRunnable(panel, 3));
                            menu.getMenu().add(2, actions.size() + 1, actions.size(), R.string.audio_clip_tempo_tap);
                            actions.add(new DialogActionRunnable(panel, 4));
                            if (clip.fixedSpeed) {
                                checked.add(Integer.valueOf(actions.size() + 1));
                            }
                            menu.getMenu().add(2, actions.size() + 1, actions.size(), R.string.audio_clip_tempo_fixed);
                            actions.add(new DeferredEditAction(panel, songTempo, 1));
                        } else {
                            popup.title = context.getString(R.string.audio_clip_pitch);
                            int[] steps = {12, 1, -1, -12};
                            int[] stepLabels = {R.string.midi_clip_transpose_up_octave,
                                    R.string.midi_clip_transpose_up,
                                    R.string.midi_clip_transpose_down,
                                    R.string.midi_clip_transpose_down_octave};
                            for (int k = 0; k < 4; k++) {
                                int step = steps[k];
                                menu.getMenu().add(0, actions.size() + 1, actions.size(), stepLabels[k]);
                                actions.add(new DeferredEditAction(panel, step, 2));
                            }
                            if (clip.pitch != 0) {
                                menu.getMenu().add(1, actions.size() + 1, actions.size(), R.string.midi_clip_reset);
                                actions.add(new DialogActionRunnable(panel, 5));
                            }
                        }
                        int size = checked.size();
                        int[] checkedIds = new int[size];
                        for (int k = 0; k < size; k++) {
                            checkedIds[k] = (Integer) checked.get(k);
                        }
                        popup.addCheckedIds(checkedIds);
                        popup.itemClickListener = new RunnableMenuListener(actions, 0);
                        popup.show();
                        return;
                    }
                    // Audio actions without a usable range.
                    switch (action) {
                        case 0: {
                            long end = clip.endSample(panel.timeline);
                            long start = clip.start;
                            // Same split rule as for MIDI: near an edge or outside the clip, split
                            // in the middle.
                            long splitTick = cursor <= start + 30L || cursor >= end - 30L ? (start + end) / 2L : cursor;
                            // The split point counted in samples from the clip start decides
                            // whether the split is allowed; for a 44100-sample clip it must lie
                            // between 2206 and 41894.
                            long splitSample = clip.countSamplesBetween(panel.timeline, start, splitTick);
                            // both halves must keep at least 50 ms of audio
                            if (splitSample > 2205L && splitSample < clip.length - 2205L) {
                                Timeline tempoMap = panel.timeline;
                                panel.applyAudioEdit(new TickClipEdit(trackIndex, clipIndex, splitTick, tempoMap));
                                panel.selectedClip = clipIndex;
                                break;
                            }
                            return;
                        }
                        case 1:
                            panel.applyAudioEdit(new TrackActionCallback(trackIndex, clipIndex, 0));
                            break;
                        case 2:
                            panel.applyAudioEdit(new TrackActionCallback(trackIndex, clipIndex, 1));
                            break;
                        case 3:
                        case 4: {
                            // Gain down and gain up pass -3 or +3 to the edit.
                            int gainStep = action == 3 ? -3 : 3;
                            panel.applyAudioEdit(new NoteTransposeAction(trackIndex, clipIndex, gainStep));
                            break;
                        }
                        case 5:
                            panel.applyAudioEdit(new TrackActionCallback(trackIndex, clipIndex, 2));
                            break;
                        case 6:
                            panel.selectedClip = -1;
                            panel.selectedTrack = -1;
                            panel.applyAudioEdit(new TrackActionCallback(trackIndex, clipIndex, 3));
                            break;
                        case 7:
                            // Takes returns before relayout; showTakes opens its own dialog.
                            panel.showTakes(panel.selectedTrack);
                            return;
                        default:
                            break;
                    }
                    // The other audio actions end here so the bar's labels and title follow the
                    // change.
                    panel.relayout();
                }
            }
        }
    }

    /**
     * Puts the cursor at tick 0; setCursorAtTick also clears the range, scrolls if needed and
     * tells the host.
     */
    public static void moveCursorToStart(TrackListView panel) {
        panel.setCursorAtTick(0L);
    }

    /**
     * Returns the earliest start strictly after tick among clips that are not muted, not the
     * ignored clip and not flagged by hasDuplicateName, or Long.MAX_VALUE when there is none.
     * Callers that want a clip starting exactly at a tick pass tick - 1.
     */
    public static long nextClipStart(Track track, long tick, Clip ignored) {
        ArrayList clips = track.clips;
        int size = clips.size();
        long next = Long.MAX_VALUE;
        int k = 0;
        while (k < size) {
            Object o = clips.get(k);
            k++;
            Clip clip = (Clip) o;
            if (clip != ignored && !clip.muted && !track.hasDuplicateName(clip)) {
                long start = clip.start;
                if (start > tick) {
                    next = Math.min(next, start);
                }
            }
        }
        return next;
    }

    /**
     * dialogs[0] holds the dialog that offered the tempo; it is dismissed when set, then the tempo
     * is applied to the selected clip.
     */
    public static void applyTempoAndDismiss(TrackListView panel, AlertDialog[] dialogs, double tempo) {
        Dialog dialog = dialogs[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        panel.setTempoOfSelectedAudioClip(tempo);
    }

    /**
     * Clears the selection and moves the cursor to 0 before removing, so nothing points at the
     * deleted row. A MIDI row is turned into its MIDI track index before the removal edit.
     */
    public static void deleteTrack(TrackListView panel, int trackIndex) {
        panel.selectedTrack = -1;
        panel.selectedClip = -1;
        panel.setCursorAtTick(0L);
        if (panel.isMidiTrack(trackIndex)) {
            int midiTrack = trackIndex - panel.audioTrackCount();
            panel.applyMidiEdit(new ListItemRemover(midiTrack, 1));
            return;
        }
        panel.applyAudioEdit(new ListItemRemover(trackIndex, 2));
    }

    /**
     * With no timeline the cursor goes to 0.
     */
    public static void moveCursorToEnd(TrackListView panel) {
        Timeline tempoMap = panel.timeline;
        panel.setCursorAtTick(tempoMap != null ? tempoMap.endTick : 0L);
    }

    /**
     * Measures and lays out a child at exactly the given rectangle, rounding each value and
     * treating negative sizes as 0. Example: left 10.4 and width 20.6 give x 10, width 21 and a
     * right edge at 31.
     */
    public static void layoutView(View view, float left, float top, float width, float height) {
        int x = Math.round(left);
        int y = Math.round(top);
        int w = Math.max(0, Math.round(width));
        int h = Math.max(0, Math.round(height));
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(x, y, w + x, h + y);
    }

    public static void applyTempo(TrackListView panel, double tempo) {
        panel.setTempoOfSelectedAudioClip(tempo);
    }

    /**
     * Updates the range for the finger at x, snapped and never negative. On release a range
     * shorter than 30 ticks is dropped; otherwise the cursor jumps to its start and the host seeks
     * to that bar. cursorTick is set directly here because setCursorAtTick would clear the range.
     */
    public static void dragRange(TrackListView panel, float x, boolean finished) {
        long tick = Math.max(0L, panel.timeline.snap(panel.tickAtX(x), panel.song));
        int mode = panel.rangeDragMode;
        if (mode == 1) {
            panel.rangeStart = Math.min(panel.rangeDragAnchor, tick);
            panel.rangeEnd = Math.max(panel.rangeDragAnchor, tick);
        } else if (mode == 2) {
            panel.rangeStart = Math.min(tick, panel.rangeEnd);
        } else if (mode == 3) {
            panel.rangeEnd = Math.max(tick, panel.rangeStart);
        } else {
            // move the whole range, never before tick 0
            long shift = Math.max(-panel.rangeDragOrigStart, tick - panel.rangeDragAnchor);
            // Example: range 960..1920 grabbed at 1200 and dragged to 0 shifts by -960 rather than
            // -1200, giving 0..960.
            panel.rangeStart = panel.rangeDragOrigStart + shift;
            panel.rangeEnd = panel.rangeDragOrigEnd + shift;
        }
        if (finished) {
            panel.rangeDragMode = 0;
            long end = panel.rangeEnd;
            long start = panel.rangeStart;
            // Under 30 ticks counts as a tap, so the range is cleared instead of kept.
            if (end - start < 30L) {
                panel.rangeStart = -1L;
                panel.rangeEnd = -1L;
            } else {
                panel.cursorTick = start;
                TrackPanelListener listener = panel.listener;
                if (listener != null) {
                    int bar = panel.barAtTick(start);
                    ((EditorCallbacks) listener).seekToTrack(bar);
                }
            }
        }
        panel.timelineView.invalidate();
    }

    /**
     * Applies a clip drag for the finger at x. Phase 2 only updates the live values and redraws;
     * phase 1 ends the drag and commits an edit when start, offset or length changed; any other
     * phase ends it without an edit. Neighbours bound the result: limitLeft is the latest end of
     * clips starting before this one, limitRight the earliest start of the rest, ignoring muted
     * clips of the same take group.
     */
    public static void dragClip(TrackListView panel, float x, int phase) {
        View timeline = panel.timelineView;
        // No drag in progress, so the touch is ignored.
        if (panel.clipDragMode == 0) {
            return;
        }
        // Finger movement in ticks since the drag began, before snapping.
        long delta = panel.tickAtX(x) - panel.clipDragStartTick;
        if (panel.isMidiTrack(panel.selectedTrack)) {
            ArrayList clips = panel.midiTrackAt(panel.selectedTrack).clips;
            Clip clip = (Clip) clips.get(panel.selectedClip);
            long limitRight = Long.MAX_VALUE;
            long limitLeft = 0L;
            for (int k = 0; k < clips.size(); k++) {
                if (k != panel.selectedClip) {
                    Clip other = (Clip) clips.get(k);
                    String group = clip.takeGroup;
                    // muted takes of the same group may overlap
                    if (group == null || !group.equals(other.takeGroup) || !other.muted) {
                        long start = other.start;
                        if (start < clip.start) {
                            limitLeft = Math.max(limitLeft, other.getEnd());
                        } else {
                            limitRight = Math.min(limitRight, start);
                        }
                    }
                }
            }
            int mode = panel.clipDragMode;
            if (mode == 1) {
                long snapped = panel.timeline.snap(panel.clipDragOrigStart + delta, panel.song);
                // A move keeps the whole clip between its neighbours and at or after 0. Example: a
                // 960-tick clip with a neighbour starting at 3840 can start no later than 2880.
                panel.clipDragStart = Math.max(0L, Math.max(limitLeft,
                        Math.min(limitRight == Long.MAX_VALUE ? Long.MAX_VALUE : limitRight - panel.clipDragOrigLength,
                                snapped)));
            } else if (mode == 2) {
                long origStart = panel.clipDragOrigStart;
                long origEnd = panel.clipDragOrigLength + origStart;
                // Left trim: the start stays after limitLeft, at least 30 ticks before the end,
                // and not before the content's own start (start minus offset). Example: start 1920
                // with offset 240 cannot go below 1680.
                long start = Math.max(Math.max(limitLeft,
                        Math.min(origEnd - 30L, panel.timeline.snap(origStart + delta, panel.song))),
                        panel.clipDragOrigStart - panel.clipDragOrigOffset);
                panel.clipDragStart = start;
                long origOffset = panel.clipDragOrigOffset;
                // Offset moves with the start and length shrinks by the same amount, so the clip's
                // end stays put.
                panel.clipDragOffset = start - panel.clipDragOrigStart + origOffset;
                panel.clipDragLength = origEnd - start;
            } else {
                // Right trim keeps the end at least 30 ticks after the start and not past the next
                // clip.
                long snapped = panel.timeline.snap(panel.clipDragOrigStart + panel.clipDragOrigLength + delta,
                        panel.song);
                panel.clipDragLength = Math.min(limitRight, Math.max(panel.clipDragOrigStart + 30L, snapped))
                        - panel.clipDragOrigStart;
            }
            if (phase == 2) {
                timeline.invalidate();
                return;
            }
            panel.clipDragMode = 0;
            if (phase == 1 && (panel.clipDragStart != panel.clipDragOrigStart
                    || panel.clipDragOffset != panel.clipDragOrigOffset
                    || panel.clipDragLength != panel.clipDragOrigLength)) {
                int midiTrack = panel.selectedTrack - panel.audioTrackCount();
                int clipIndex = panel.selectedClip;
                long start = panel.clipDragStart;
                long offset = panel.clipDragOffset;
                long length = panel.clipDragLength;
                panel.applyMidiEdit(new NoteTimingCallback(midiTrack, clipIndex, start, offset, length, 1));
                panel.relayout();
                return;
            }
            timeline.invalidate();
            return;
        }
        // Audio clips use the same neighbour limits, with ends from endSample(timeline).
        ArrayList clips = ((Track2) panel.song.audioTracks.get(panel.selectedTrack)).clips;
        AudioClip clip = (AudioClip) clips.get(panel.selectedClip);
        long limitRight = Long.MAX_VALUE;
        long limitLeft = 0L;
        for (int k = 0; k < clips.size(); k++) {
            if (k != panel.selectedClip) {
                AudioClip other = (AudioClip) clips.get(k);
                String group = clip.takeGroup;
                if (group == null || !group.equals(other.takeGroup) || !other.muted) {
                    long start = other.start;
                    if (start < clip.start) {
                        limitLeft = Math.max(limitLeft, other.endSample(panel.timeline));
                    } else {
                        limitRight = Math.min(limitRight, start);
                    }
                }
            }
        }
        // The marker at the clip start, or the last one when the clip starts past the end, gives
        // the tempo when the clip has no seconds-per-tick of its own.
        TempoMarker measure = panel.timeline.markerAt(clip.start);
        if (measure == null) {
            measure = (TempoMarker) ListUtils.getFromEnd((ArrayList) panel.timeline.markers, 1);
        }
        double secondsPerTick;
        if (clip.getSecondsPerTick() > 0.0) {
            secondsPerTick = clip.getSecondsPerTick();
        } else {
            // At 120 bpm one tick is 60 / 57600 s, so 480 ticks are 0.5 s or 22050 samples.
            secondsPerTick = 60.0 / (measure.bpm * 480.0);
        }
        int mode = panel.clipDragMode;
        if (mode == 1) {
            long snapped = panel.timeline.snap(panel.clipDragOrigStart + delta, panel.song);
            // Clip length in ticks, so a moved clip still ends before the next neighbour.
            long length = clip.endSample(panel.timeline) - clip.start;
            panel.clipDragStart = Math.max(0L, Math.max(limitLeft,
                    Math.min(limitRight == Long.MAX_VALUE ? Long.MAX_VALUE : limitRight - length, snapped)));
        } else if (mode == 2) {
            long snapped = panel.timeline.snap(panel.clipDragOrigStart + delta, panel.song);
            // Left trim works in samples: the tick move, clamped by limitLeft and to 60 ticks
            // before the clip end, becomes a sample shift.
            long samples = Math.round((Math.max(limitLeft, Math.min(clip.endSample(panel.timeline) - 60L, snapped))
                    - panel.clipDragOrigStart) * secondsPerTick * 44100.0);
            // keep at least 50 ms of audio and stay inside the file
            long shift = Math.max(-panel.clipDragOrigOffset, Math.min(panel.clipDragOrigLength - 2205L, samples));
            long origStart = panel.clipDragOrigStart;
            // The start is recomputed from the clamped shift so edge and offset stay in step.
            // Example at 120 bpm: a 480-tick trim is a 22050-sample shift, raising the offset and
            // lowering the length by 22050.
            panel.clipDragStart = Math.round(shift / secondsPerTick / 44100.0) + origStart;
            panel.clipDragOffset = panel.clipDragOrigOffset + shift;
            panel.clipDragLength = panel.clipDragOrigLength - shift;
        } else {
            Timeline tempoMap = panel.timeline;
            // Right trim turns the new end into a sample length of at least 2205 and at most the
            // file frames left after the offset.
            long snapped = tempoMap.snap(clip.endSample(tempoMap) + delta, panel.song);
            long samples = Math.round((Math.min(limitRight, Math.max(clip.start + 60L, snapped)) - clip.start)
                    * secondsPerTick * 44100.0);
            panel.clipDragLength = Math.max(2205L, Math.min(clip.fileFrames - clip.offset, samples));
        }
        if (phase == 2) {
            timeline.invalidate();
            return;
        }
        panel.clipDragMode = 0;
        // Any phase other than 1 cancels without an edit.
        if (phase != 1) {
            timeline.invalidate();
            return;
        }
        long start = panel.clipDragStart;
        long offset = panel.clipDragOffset;
        long length = panel.clipDragLength;
        // An unchanged clip needs no edit, only a redraw.
        if (start == panel.clipDragOrigStart && offset == panel.clipDragOrigOffset && length == panel.clipDragOrigLength) {
            timeline.invalidate();
            return;
        }
        int trackIndex = panel.selectedTrack;
        int clipIndex = panel.selectedClip;
        panel.applyAudioEdit(new NoteTimingCallback(trackIndex, clipIndex, start, offset, length, 0));
        panel.relayout();
    }

    /**
     * Drags an automation point. Phase 0 hit-tests, copies the row's lane into draggedLane and
     * picks the copy's point at the same index, then falls through to move it at once; phase 2
     * moves it; phase 1 drops and commits it; other phases end the drag without committing. Here a
     * point's duration holds its tick and repeatCount its value, as drawAutomation reads them.
     */
    public static void dragAutomationPoint(TrackListView panel, float x, float y, int phase) {
        View timeline = panel.timelineView;
        if (phase == 0) {
            int[] hitTrack = {-1};
            TimedValue hit = panel.findAutomationPoint(x, y, hitTrack);
            if (hit == null) {
                // No point within reach, so no drag starts.
                return;
            }
            int trackIndex = hitTrack[0];
            panel.draggedLaneTrack = trackIndex;
            panel.selectedTrack = trackIndex;
            panel.selectedClip = -1;
            List points = panel.automationPoints(trackIndex);
            AutomationLane lane;
            if (points != null) {
                lane = AutomationLane.findByName(panel.automationParam, points);
            } else {
                lane = null;
            }
            // The copy takes all changes while dragging; a row without this lane gets a new empty
            // one.
            panel.draggedLane = lane != null ? new AutomationLane(lane) : new AutomationLane(panel.automationParam);
            AutomationLane current = AutomationLane.findByName(panel.automationParam, panel.automationPoints(hitTrack[0]));
            int index;
            if (current != null) {
                index = current.points.indexOf(hit);
            } else {
                index = -1;
            }
            // The dragged point is the copy's point at the index found in the stored lane; when
            // none is found, later moves do nothing.
            panel.draggedPoint = index >= 0 && index < panel.draggedLane.points.size()
                    ? (TimedValue) panel.draggedLane.points.get(index) : null;
            panel.draggedPointRemoved = false;
            panel.relayout();
        }
        int trackIndex = panel.draggedLaneTrack;
        if (trackIndex >= 0) {
            TimedValue point = panel.draggedPoint;
            if (point != null) {
                // Phases other than 0 and 2 end the drag.
                if (phase != 0 && phase != 2) {
                    AutomationLane lane = panel.draggedLane;
                    if (phase == 1) {
                        if (panel.draggedPointRemoved) {
                            lane.points.remove(point);
                        } else {
                            // a dropped point replaces any other point at the same tick
                            ArrayList copy = new ArrayList<>(lane.points);
                            // Loops over a snapshot so points can be removed from the lane during
                            // the loop.
                            int size = copy.size();
                            int k = 0;
                            while (k < size) {
                                Object o = copy.get(k);
                                k++;
                                TimedValue other = (TimedValue) o;
                                TimedValue dragged = panel.draggedPoint;
                                if (other != dragged && other.duration == dragged.duration) {
                                    lane.points.remove(other);
                                }
                            }
                            // Re-sorts the lane once the moved point may be out of place.
                            lane.sortPoints();
                        }
                    }
                    panel.draggedLaneTrack = -1;
                    panel.draggedLane = null;
                    panel.draggedPoint = null;
                    if (phase == 1) {
                        // Only a drop commits; a cancel simply discards the working copy.
                        panel.commitAutomation(lane, trackIndex);
                    }
                    panel.relayout();
                    timeline.invalidate();
                    return;
                }
                float top = panel.rowTop(trackIndex);
                float density = panel.density;
                // Example at density 2: the margin is 48 px and the row 112 px tall, so y above
                // top - 48 or below top + 160 marks the point for removal.
                float margin = density * 24.0F;
                // dragging well outside the row marks the point for removal
                panel.draggedPointRemoved = y < top - margin || y > margin + (56.0F * density + top);
                // The point follows the finger: the tick is snapped and never negative, the value
                // comes from valueAtY for the dragged row.
                panel.draggedPoint.duration = Math.max(0L, panel.timeline.snap(panel.tickAtX(x), panel.song));
                panel.draggedPoint.repeatCount = panel.valueAtY(y, panel.draggedLaneTrack);
                timeline.invalidate();
            }
        }
    }

    /**
     * Private preferences file that holds the panel's saved settings.
     */
    public static SharedPreferences prefs() {
        return AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
    }

    /**
     * Starts a range drag at x. Mode 0 becomes 1, a new range that starts empty at the snapped
     * tick. The current bounds are saved for shifting, and any clip drag is cancelled so the two
     * never run together.
     */
    public static void beginRangeDrag(TrackListView panel, float x, int mode) {
        long tick = Math.max(0L, panel.timeline.snap(panel.tickAtX(x), panel.song));
        panel.rangeDragAnchor = tick;
        if (mode == 0) {
            mode = 1;
        }
        panel.rangeDragMode = mode;
        panel.rangeDragOrigStart = panel.rangeStart;
        panel.rangeDragOrigEnd = panel.rangeEnd;
        if (mode == 1) {
            panel.rangeStart = tick;
            panel.rangeEnd = tick;
        }
        panel.clipDragMode = 0;
    }

    /**
     * Draws the automation view over the timeline. Each visible row gets a white veil, then either
     * its lane's line and points or, with no points, a dashed line at the track's own volume or
     * pan. The dragged row draws from draggedLane, so changes show before they are committed.
     */
    public static void drawAutomation(TrackListView panel, Canvas canvas, float width) {
        float density = panel.density;
        int color = panel.getContext().getColor(R.color.sc_brand);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        int audioCount = panel.audioTrackCount();
        int rows = panel.midiTrackCount() + audioCount;
        for (int row = 0; row < rows; row++) {
            float top = panel.rowTop(row);
            float bottom = 56.0F * density + top;
            // Skips rows scrolled above the 18 dp header band or below the view.
            if (!(bottom < 18.0F * density) && !(top > panel.timelineView.getHeight())) {
                fill.setColor(Color.argb(140, 255, 255, 255));
                canvas.drawRect(0.0F, top, width, bottom, fill);
                AutomationLane lane;
                // The dragged row uses the working copy; every other row uses its stored lane.
                if (row != panel.draggedLaneTrack || (lane = panel.draggedLane) == null) {
                    List rowPoints = panel.automationPoints(row);
                    if (rowPoints != null) {
                        lane = AutomationLane.findByName(panel.automationParam, rowPoints);
                    } else {
                        lane = null;
                    }
                }
                boolean selected = row == panel.selectedTrack;
                // The selected row's line is fully opaque and thicker than the others.
                stroke.setColor(withAlpha(selected ? 1.0F : 0.75F, color));
                stroke.setStrokeWidth((selected ? 2.2F : 1.5F) * density);
                if (lane != null) {
                    ArrayList points = lane.points;
                    if (!points.isEmpty()) {
                        ArrayList visible = new ArrayList<>();
                        int size = points.size();
                        int k = 0;
                        while (k < size) {
                            Object o = points.get(k);
                            k++;
                            TimedValue point = (TimedValue) o;
                            // A point marked for removal is left out of the line.
                            if (point != panel.draggedPoint || !panel.draggedPointRemoved) {
                                visible.add(point);
                            }
                        }
                        Collections.sort(visible, new ModelComparator(26));
                        if (!visible.isEmpty()) {
                            Path path = new Path();
                            // The line starts at the left edge at the first point's value and ends
                            // at the right edge at the last one's, so the value holds before the
                            // first and after the last point.
                            path.moveTo(Math.min(0.0F, panel.xAtTick(((TimedValue) visible.get(0)).duration)),
                                    panel.yAtValue(((TimedValue) visible.get(0)).repeatCount, row));
                            int visibleCount = visible.size();
                            int v = 0;
                            while (v < visibleCount) {
                                Object o = visible.get(v);
                                v++;
                                TimedValue point = (TimedValue) o;
                                path.lineTo(panel.xAtTick(point.duration), panel.yAtValue(point.repeatCount, row));
                            }
                            TimedValue last = (TimedValue) ListUtils.getFromEnd(visible, 1);
                            path.lineTo(Math.max(width, panel.xAtTick(last.duration)), panel.yAtValue(last.repeatCount, row));
                            canvas.drawPath(path, stroke);
                        }
                        int pointCount = points.size();
                        int p = 0;
                        while (p < pointCount) {
                            Object o = points.get(p);
                            p++;
                            TimedValue point = (TimedValue) o;
                            float px = panel.xAtTick(point.duration);
                            // Points more than 10 dp outside the view are not drawn.
                            if (!(px < -10.0F * density) && !(px > 10.0F * density + width)) {
                                float py = panel.yAtValue(point.repeatCount, row);
                                boolean dragged = point == panel.draggedPoint;
                                int pointColor;
                                if (dragged) {
                                    if (panel.draggedPointRemoved) {
                                        pointColor = Color.argb(153, 217, 51, 51);
                                    } else {
                                        pointColor = panel.getContext().getColor(R.color.sc_selected_note);
                                    }
                                } else {
                                    pointColor = color;
                                }
                                fill.setColor(pointColor);
                                float radius = (dragged ? 6.0F : 4.5F) * density;
                                canvas.drawCircle(px, py, radius, fill);
                                Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
                                outline.setStyle(Paint.Style.STROKE);
                                outline.setStrokeWidth(1.2F * density);
                                outline.setColor(Color.WHITE);
                                canvas.drawCircle(px, py, radius, outline);
                                if (dragged && !panel.draggedPointRemoved) {
                                    // Pan labels read C at 0, L30 at -30 and R25 at 25; volume
                                    // shows the plain number.
                                    String label = "pan".equals(panel.automationParam)
                                            ? point.repeatCount == 0 ? "C"
                                            : new StringBuilder().append(point.repeatCount < 0 ? "L" : "R")
                                            .append(Math.abs(point.repeatCount)).toString()
                                            : String.valueOf(point.repeatCount);
                                    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    float textSize = density * 11.0F;
                                    text.setTextSize(textSize);
                                    text.setTypeface(Typeface.DEFAULT_BOLD);
                                    text.setColor(panel.getContext().getColor(R.color.sc_text));
                                    // The label sits right of the point, 6 dp above it, but never
                                    // higher than one text height below the row top.
                                    canvas.drawText(label, 8.0F * density + px, Math.max(textSize + top, py - density * 6.0F),
                                            text);
                                }
                            }
                        }
                        continue;
                    }
                }
                // without points, show the track's own level as a dashed line
                stroke.setPathEffect(new DashPathEffect(new float[]{density * 5.0F, 4.0F * density}, 0.0F));
                boolean pan = "pan".equals(panel.automationParam);
                int value;
                if (panel.isAudioTrack(row)) {
                    Track2 track = (Track2) panel.song.audioTracks.get(row);
                    value = pan ? track.pan : track.volume;
                } else {
                    Track track = panel.midiTrackAt(row);
                    // A missing MIDI track falls back to pan 0 or volume 100.
                    value = track != null ? pan ? track.pan : track.volume : pan ? 0 : 100;
                }
                float lineY;
                canvas.drawLine(0.0F, lineY = panel.yAtValue(value, row), width, lineY, stroke);
                // Removes the dash so the next row's line draws solid.
                stroke.setPathEffect(null);
            }
        }
    }

    /**
     * Any value other than "pan" selects volume.
     */
    private void setAutomationParameter(String param) {
        automationParam = !"pan".equals(param) ? "volume" : "pan";
        relayout();
        timelineView.invalidate();
    }

    /**
     * Moves the cursor to tick, never below 0, clears the range, scrolls when needed and tells the
     * host which bar to seek to.
     */
    void setCursorAtTick(long tick) {
        long cursor = cursorTick = Math.max(0L, tick);
        rangeStart = -1L;
        rangeEnd = -1L;
        float x = cursor * pxPerTick;
        View view = timelineView;
        float visibleWidth = view.getWidth();
        float scroll = this.timelineScrollX;
        float density = this.density;
        // scroll only when the cursor would leave the visible area
        if (x < density * 20.0F + scroll || x > scroll + visibleWidth - density * 20.0F) {
            // Puts the cursor a third of the way into the view. Example: cursor at 2000 px in a
            // 900 px view gives scroll 1700 before clamping.
            this.timelineScrollX = x - visibleWidth / 3.0F;
            clampScroll();
        }
        TrackPanelListener listener = this.listener;
        if (listener != null) {
            int bar = barAtTick(cursorTick);
            ((EditorCallbacks) listener).seekToTrack(bar);
        }
        view.invalidate();
    }

    private void setTempoOfSelectedAudioClip(double tempo) {
        editSelectedAudioClip(new ConfigApplier(0, tempo));
    }

    /**
     * Returns the centre, left and right handle points of the selected clip in timeline pixels, at
     * the clip's vertical centre; with nothing selected all three are at 0,0. Clips at least 86 dp
     * wide get their side handles 15 dp inside the edges.
     */
    public final float[][] clipHandlePositions() {
        AudioClip audioClip = selectedAudioClip();
        RectF rect;
        if (audioClip != null) {
            rect = audioClipRect(audioClip, selectedTrack);
        } else {
            Clip midiClip = selectedMidiClip();
            if (midiClip != null) {
                rect = midiClipRect(selectedTrack, midiClip);
            } else {
                rect = new RectF();
            }
        }
        float centerY = rect.centerY();
        float width = rect.width();
        float density = this.density;
        // narrow clips get their trim handles outside the clip
        float inset = density * (width >= 86.0F * density ? 15.0F : -19.0F);
        return new float[][]{{rect.centerX(), centerY}, {rect.left + inset, centerY}, {rect.right - inset, centerY}};
    }

    /**
     * Needs an Activity context; with any other context no help is shown.
     */
    public final void showHelp(int textRes) {
        if (getContext() instanceof Activity) {
            AdSignalUtils.showAlertDialog((Activity) getContext(), getContext().getString(textRes), null);
        }
    }

    /**
     * Returns {row, clip index, part}. A touch within 24 dp of a handle of the selected clip wins,
     * nearest first, with part 1 for the centre, 2 left and 3 right, matching clipDragMode;
     * otherwise hitTestClip decides and may return null.
     */
    public final int[] hitTestHandles(float x, float y) {
        AudioClip clip = selectedAudioClip();
        int handle = 0;
        if (clip != null || selectedMidiClip() != null) {
            float[][] handles = clipHandlePositions();
            float best = density * 24.0F;
            handle = 0;
            for (int k = 0; k < 3; k++) {
                float[] position = handles[k];
                float distance = (float) Math.hypot(x - position[0], y - position[1]);
                // Using <= lets a later handle at the same distance win.
                if (distance <= best) {
                    handle = k + 1;
                    best = distance;
                }
            }
        }
        if (handle != 0) {
            return new int[]{selectedTrack, selectedClip, handle};
        }
        return hitTestClip(x, y);
    }

    /**
     * Opens the piano roll for one clip once both indexes are valid and a root layout exists;
     * otherwise nothing happens.
     */
    public final void openMidiClipEditor(int clipIndex, int trackIndex) {
        ViewGroup root = rootLayout();
        if (root != null && trackIndex >= 0 && trackIndex < this.song.midiTracks.size() && clipIndex >= 0
                && clipIndex < ((Track) this.song.midiTracks.get(trackIndex)).clips.size()) {
            Track track = (Track) this.song.midiTracks.get(trackIndex);
            MidiRollDialog dialog = new MidiRollDialog(root, track, (Clip) track.clips.get(clipIndex), this.song,
                    new TaskRequestListener(this, trackIndex, clipIndex));
            View dialogRoot = dialog.rollView;
            dialogRoot.setVisibility(View.VISIBLE);
            dialogRoot.bringToFront();
        }
    }

    /**
     * Stores a copy of lane under the current parameter for the row, as an audio or MIDI edit;
     * rows outside both ranges are ignored.
     */
    public final void commitAutomation(AutomationLane lane, int trackIndex) {
        AutomationLane copy = new AutomationLane(lane);
        String param = automationParam;
        TrackListUpdater change = new TrackListUpdater(param, copy);
        if (isAudioTrack(trackIndex)) {
            applyAudioEdit(new AutomationEdit(trackIndex, change, 0));
            return;
        }
        if (isMidiTrack(trackIndex)) {
            int midiTrack = trackIndex - audioTrackCount();
            applyMidiEdit(new AutomationEdit(midiTrack, change, 1));
        }
    }

    /**
     * Opens the takes dialog for the selected clip's take group when it has at least two takes.
     * Take ids are clip names for MIDI and source keys for audio. For each take it gathers a name,
     * a bar.beat position (plus total seconds for audio) and whether it plays, and it tracks the
     * earliest start and latest end over all takes for the range note.
     */
    public final void showTakes(int trackIndex) {
        boolean midi = isMidiTrack(trackIndex);
        int index;
        if (midi) {
            index = trackIndex - audioTrackCount();
        } else {
            index = trackIndex;
        }
        Score song = this.song;
        ArrayList clips;
        if (midi) {
            clips = ((Track) song.midiTracks.get(index)).clips;
        } else {
            clips = ((Track2) song.audioTracks.get(index)).clips;
        }
        String group;
        if (midi) {
            if (selectedMidiClip() != null) {
                group = selectedMidiClip().takeGroup;
            } else {
                group = null;
            }
        } else if (selectedAudioClip() != null) {
            group = selectedAudioClip().takeGroup;
        } else {
            group = null;
        }
        String groupKey = Localization.baseKey(group);
        ArrayList takeIds;
        if (midi) {
            String key = Localization.baseKey(group);
            takeIds = new ArrayList<>();
            // An empty base key means no take group, so the list stays empty and no dialog opens.
            if (key.length() != 0) {
                int size = clips.size();
                int k = 0;
                while (k < size) {
                    Object o = clips.get(k);
                    k++;
                    Clip clip = (Clip) o;
                    String name = clip.name;
                    if (Localization.baseKey(clip.takeGroup).equals(key) && !takeIds.contains(name)) {
                        takeIds.add(name);
                    }
                }
            }
        } else {
            takeIds = Localization.collectKeysForName(group, clips);
        }
        if (takeIds.size() >= 2) {
            ArrayList names = new ArrayList<>();
            ArrayList details = new ArrayList<>();
            ArrayList active = new ArrayList<>();
            int takeCount = takeIds.size();
            long earliest = Long.MAX_VALUE;
            int t = 0;
            long latest = 0L;
            while (t < takeCount) {
                Object id = takeIds.get(t);
                t++;
                String takeId = (String) id;
                int clipCount = clips.size();
                double seconds = 0.0;
                int k = 0;
                long takeStart = 0L;
                String takeName = null;
                boolean isActive = false;
                while (k < clipCount) {
                    Object o = clips.get(k);
                    k++;
                    String clipGroup;
                    if (midi) {
                        clipGroup = ((Clip) o).takeGroup;
                    } else {
                        clipGroup = ((AudioClip) o).takeGroup;
                    }
                    String clipTake = midi ? ((Clip) o).name : Localization.sourceKey((AudioClip) o);
                    // A clip belongs to the take when its group's base key matches and its take id
                    // is the current one.
                    if (Localization.baseKey(clipGroup).equals(groupKey) && clipTake.equals(takeId)) {
                        long start;
                        if (midi) {
                            start = ((Clip) o).start;
                        } else {
                            start = ((AudioClip) o).start;
                        }
                        long end;
                        if (midi) {
                            end = ((Clip) o).getEnd();
                        } else {
                            end = ((AudioClip) o).endSample(this.timeline);
                        }
                        boolean muted = midi ? ((Clip) o).muted : ((AudioClip) o).muted;
                        // The first matching clip gives the take's displayed name and start.
                        if (takeName == null) {
                            takeName = midi ? ((Clip) o).name : ((AudioClip) o).name;
                            takeStart = start;
                        }
                        seconds += midi ? 0.0 : ((AudioClip) o).durationSeconds();
                        // the take is active when one of its clips plays in the selected group
                        if (!isActive && (clipGroup == null || !clipGroup.equals(group) || muted)) {
                            isActive = false;
                        } else {
                            isActive = true;
                        }
                        earliest = Math.min(earliest, start);
                        latest = Math.max(latest, end);
                    }
                }
                names.add(takeName != null ? takeName : takeId);
                details.add(midi ? formatPosition(takeStart)
                        : String.format(Locale.US, "%s  \u00b7  %.1f s", formatPosition(takeStart), Double.valueOf(seconds)));
                active.add(Boolean.valueOf(isActive));
            }
            boolean inRange = true;
            // The range is used only when it overlaps the span of all takes.
            if (!hasRange() || rangeStart >= latest || rangeEnd <= earliest) {
                inRange = false;
            }
            // Example: takes spanning 1920..5760 and range 3840..7680 give from 3840; with no
            // overlapping range from is 1920.
            long from = inRange ? Math.max(rangeStart, earliest) : earliest;
            Context context = getContext();
            String note = inRange
                    ? context.getString(R.string.takes_note_range, formatPosition(from), formatPosition(rangeStart),
                    formatPosition(rangeEnd))
                    : context.getString(R.string.takes_note, formatPosition(from));
            long start = inRange ? rangeStart : -1L;
            long end = inRange ? rangeEnd : -1L;
            ViewGroup root = rootLayout();
            if (root == null) {
                return;
            }
            TakesDialog dialog = new TakesDialog(root, names, details, active, note, inRange,
                    new EditorHost(this, takeIds, groupKey, trackIndex, from, group, start, end));
            int parentWidth = dialog.parent.getWidth();
            float dialogDensity = dialog.density;
            int preferred = Math.round(440.0F * dialogDensity);
            // Before the parent is measured its width is 0, so the 440 dp preference is used
            // unchanged.
            int width = parentWidth > 0 ? ListUtils.fitWidth(dialogDensity, 32.0F, parentWidth, preferred) : preferred;
            View dialogPanel = dialog.dialogView;
            ViewGroup.LayoutParams layoutParams = dialogPanel.getLayoutParams();
            layoutParams.width = width;
            dialogPanel.setLayoutParams(layoutParams);
            View dialogRoot = dialog.contentView;
            dialogRoot.setVisibility(View.VISIBLE);
            dialogRoot.bringToFront();
        }
    }

    /**
     * Scrollable length: the score end or the end of the last clip, whichever is later, plus 1920
     * ticks.
     */
    public final long contentEndTick() {
        Timeline tempoMap = this.timeline;
        long end;
        if (tempoMap != null) {
            end = tempoMap.endTick;
        } else {
            end = 0L;
        }
        Score song = this.song;
        if (song != null) {
            Iterator iterator = song.audioTracks.iterator();
            while (iterator.hasNext()) {
                ArrayList clips = ((Track2) iterator.next()).clips;
                int size = clips.size();
                int k = 0;
                while (k < size) {
                    Object o = clips.get(k);
                    k++;
                    end = Math.max(end, ((AudioClip) o).endSample(this.timeline));
                }
            }
            for (Track track : (List<Track>) this.song.midiTracks) {
                ArrayList clips = track.clips;
                int size = clips.size();
                int k = 0;
                while (k < size) {
                    Object o = clips.get(k);
                    k++;
                    end = Math.max(end, ((Clip) o).getEnd());
                }
            }
        }
        // leave one bar of space after the last clip
        return end + 1920L;
    }

    /**
     * Matches the states for which updateActionButtons has buttons: automation, an audio clip, a
     * MIDI clip, or a MIDI track alone.
     */
    public final boolean isClipBarShown() {
        return automationMode || selectedAudioClip() != null || selectedMidiClip() != null || isMidiTrackOnlySelected();
    }

    /**
     * A playback position of 0 or more wins over the edit cursor; a missing listener counts as no
     * playback.
     */
    public final long currentTick() {
        TrackPanelListener listener = this.listener;
        long playbackTick;
        if (listener != null) {
            playbackTick = ((EditorCallbacks) listener).getPlaybackPosition();
        } else {
            playbackTick = -1L;
        }
        if (playbackTick >= 0L) {
            return playbackTick;
        }
        return cursorTick;
    }

    public final boolean isMidiTrackOnlySelected() {
        return getSelectedMidiTrackIndex() >= 0 && selectedClip < 0;
    }

    /**
     * Looks for the app's rootLayout view, else the window's content view; returns null when
     * neither is a ViewGroup, and callers then open nothing.
     */
    public final ViewGroup rootLayout() {
        View view = getRootView().findViewById(R.id.rootLayout);
        if (!(view instanceof ViewGroup)) {
            view = getRootView().findViewById(android.R.id.content);
        }
        if (view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        return null;
    }

    /**
     * Armed: solid ARM_COLOR with white text; unarmed: surface fill and line border with the red
     * at 70 % opacity.
     */
    public final void styleArmButton(TextView view, boolean armed) {
        GradientDrawable drawable = new GradientDrawable();
        float density = this.density;
        drawable.setCornerRadius(5.0F * density);
        int color = ARM_COLOR;
        drawable.setColor(armed ? color : getContext().getColor(R.color.sc_surface));
        drawable.setStroke(Math.max(1, Math.round(density)),
                armed ? color : getContext().getColor(R.color.sc_line));
        view.setBackground(drawable);
        view.setTextColor(armed ? Color.WHITE : withAlpha(0.7F, color));
    }

    /**
     * Hands an audio edit to the activity; with no listener the edit is dropped.
     */
    public final void applyAudioEdit(ListPopulator edit) {
        TrackPanelListener listener = this.listener;
        if (listener != null) {
            SongEditingActivity activity = ((EditorCallbacks) listener).activity;
            activity.submitNoteAction(edit);
        }
    }

    public final void styleMidiArmButton(ImageView view, boolean armed) {
        GradientDrawable drawable = new GradientDrawable();
        float density = this.density;
        drawable.setCornerRadius(5.0F * density);
        int color = ARM_COLOR;
        drawable.setColor(armed ? color : getContext().getColor(R.color.sc_surface));
        drawable.setStroke(Math.max(1, Math.round(density)),
                armed ? color : getContext().getColor(R.color.sc_line));
        view.setBackground(drawable);
        view.setColorFilter(armed ? Color.WHITE : withAlpha(0.8F, color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Runs consumer on the selected audio clip through NoteSelectionCallback, along with the range
     * inside the clip or null. selection[0] starts as the clip index and is read back afterwards,
     * then the panel refreshes through onSongChanged and relayout.
     */
    public final void editSelectedAudioClip(Consumer consumer) {
        AudioClip clip = selectedAudioClip();
        if (clip == null) {
            return;
        }
        int trackIndex = this.selectedTrack;
        int[] selection = new int[1];
        int clipIndex = selection[0] = selectedClip;
        long[] range = rangeWithinAudioClip(clip);
        Timeline tempoMap = this.timeline;
        applyAudioEdit(new NoteSelectionCallback(trackIndex, clipIndex, selection, range, tempoMap, consumer));
        this.selectedTrack = trackIndex;
        selectedClip = selection[0];
        onSongChanged();
        relayout();
    }

    public final void styleMuteButton(TextView view, boolean muted) {
        int highlight = Color.rgb(255, 233, 199);
        GradientDrawable drawable = new GradientDrawable();
        float density = this.density;
        drawable.setCornerRadius(5.0F * density);
        drawable.setColor(muted ? highlight : getContext().getColor(R.color.sc_surface));
        drawable.setStroke(Math.max(1, Math.round(density)),
                !muted ? getContext().getColor(R.color.sc_line) : highlight);
        view.setBackground(drawable);
        int color = getContext().getColor(R.color.sc_brand_ink);
        // 178.5 rounds to 179, about 70 % opacity.
        view.setTextColor(muted ? Color.rgb(138, 75, 0)
                : Color.argb(Math.round(178.5F), Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * MIDI counterpart of editSelectedAudioClip; it rebuilds the row from the MIDI index
     * afterwards and refreshes with relayout only.
     */
    public final void editSelectedMidiClip(Consumer consumer) {
        Clip clip = selectedMidiClip();
        if (clip == null) {
            return;
        }
        int midiTrack = selectedTrack - audioTrackCount();
        int[] selection = new int[1];
        int clipIndex = selection[0] = selectedClip;
        long[] range = rangeWithinMidiClip(clip);
        applyMidiEdit(new RowSelectionVisitor(midiTrack, clipIndex, range, selection, consumer));
        selectedTrack = audioTrackCount() + midiTrack;
        selectedClip = selection[0];
        relayout();
    }

    /**
     * Disabled and dimmed when the song has no tracks and nothing is recording; while recording it
     * shows the stop icon and stays enabled.
     */
    public final void updateRecordButton() {
        ImageView button = this.recordButton;
        if (button != null && song != null) {
            button.setImageResource(recording ? R.drawable.ic_strip_stop : R.drawable.ic_strip_record);
            boolean enabled;
            if (!recording && song.audioTracks.isEmpty() && song.midiTracks.isEmpty()) {
                enabled = false;
            } else {
                enabled = true;
            }
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0F : 0.4F);
        }
    }

    /**
     * Frame layout params from dp values. At density 2, (4, 28, 22, 20) gives a 44 × 40 px box at
     * 8, 56.
     */
    public final FrameLayout.LayoutParams dpParams(float left, float top, float width, float height) {
        float density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * (density = this.density)),
                Math.round(height * density));
        params.leftMargin = Math.round(left * density);
        params.topMargin = Math.round(top * density);
        return params;
    }

    /**
     * Small buttons under the toolbar; unlike toolbar buttons they are not added to toolbarButtons
     * and onLayout places each one by name.
     */
    public final ImageView addSmallButton(int iconRes, int descriptionRes, View.OnClickListener clickListener) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(iconRes);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = Math.round(density * 2.0F);
        view.setPadding(padding, padding, padding, padding);
        view.setContentDescription(getContext().getString(descriptionRes));
        view.setBackgroundResource(android.R.drawable.list_selector_background);
        view.setOnClickListener(clickListener);
        addView(view);
        return view;
    }

    /**
     * Appends " 2", " 3" and so on until the name is free: with "Audio" and "Audio 2" taken,
     * "Audio" becomes "Audio 3".
     */
    public final String uniqueAudioTrackName(String base) {
        HashSet names = new HashSet<>();
        for (Track2 track : (List<Track2>) song.audioTracks) {
            names.add(track.name);
        }
        int suffix = 2;
        String name = base;
        while (names.contains(name)) {
            name = base + " " + suffix;
            suffix++;
        }
        return name;
    }

    /**
     * A stored mode is clamped to 0..3. With nothing stored, it is 1 when any staff has bars
     * and 2 otherwise. updateToggleButtons shows 0 as off.
     */
    public final int takeClickMode() {
        SharedPreferences preferences = prefs();
        boolean contains = preferences.contains("audioTracks.takeClickMode");
        int k = 0;
        if (contains) {
            return Math.max(0, Math.min(3, preferences.getInt("audioTracks.takeClickMode", 0)));
        }
        Score song = this.song;
        if (song != null) {
            ArrayList staves = song.tracks;
            int size = staves.size();
            while (k < size) {
                Object o = staves.get(k);
                k++;
                if (!((Staff) o).bars.isEmpty()) {
                    return 1;
                }
            }
        }
        return 2;
    }

    /**
     * Same numbering as uniqueAudioTrackName, over the MIDI track names.
     */
    public final String uniqueMidiTrackName(String base) {
        HashSet names = new HashSet<>();
        for (Track track : (List<Track>) song.midiTracks) {
            names.add(track.name);
        }
        int suffix = 2;
        String name = base;
        while (names.contains(name)) {
            name = base + " " + suffix;
            suffix++;
        }
        return name;
    }

    /**
     * The tap pad is 76 dp tall on phones in landscape and 120 dp otherwise. The panel is 520 dp
     * wide on screens at least 600 dp across, else 440 dp.
     */
    public final void showAudioClipDialog() {
        AudioClip clip = selectedAudioClip();
        ViewGroup root = rootLayout();
        if (clip != null && root != null) {
            TapTempoDialog dialog = new TapTempoDialog(root, SongFileUtils.getAudioFile(clip, this.song), clip.offset,
                    clip.length, this);
            Configuration configuration = dialog.host.getResources().getConfiguration();
            boolean tablet = configuration.smallestScreenWidthDp >= 600;
            boolean compact = !tablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            View waveform = dialog.tapPad;
            ViewGroup.LayoutParams layoutParams = waveform.getLayoutParams();
            float height = compact ? 76 : 120;
            float dialogDensity = dialog.density;
            layoutParams.height = Math.round(height * dialogDensity);
            waveform.setLayoutParams(layoutParams);
            int parentWidth = dialog.parentGroup.getWidth();
            int preferred = Math.round((tablet ? 520 : 440) * dialogDensity);
            int width = parentWidth > 0 ? ListUtils.fitWidth(dialogDensity, 32.0F, parentWidth, preferred) : preferred;
            View dialogPanel = dialog.panel;
            ViewGroup.LayoutParams panelParams = dialogPanel.getLayoutParams();
            panelParams.width = width;
            dialogPanel.setLayoutParams(panelParams);
            View dialogRoot = dialog.dialogView;
            dialogRoot.setVisibility(View.VISIBLE);
            dialogRoot.bringToFront();
        }
    }

    /**
     * Moves start forward until [tick, tick + length) overlaps no clip; each overlap pushes tick
     * to that clip's end or its snapped end, whichever is later, and rescans from the first clip.
     * Example: clips 0..1920 and 1920..3840 with start 960 and length 960 end at 3840.
     */
    public final long findFreeMidiTick(int trackIndex, long start, long length) {
        long tick = Math.max(0L, start);
        if (trackIndex >= 0 && trackIndex < this.song.midiTracks.size()) {
            Track track = (Track) this.song.midiTracks.get(trackIndex);
            // move past overlapping clips until the span is free
            scan: while (true) {
                ArrayList clips = track.clips;
                int size = clips.size();
                int k = 0;
                while (k < size) {
                    Object o = clips.get(k);
                    k++;
                    Clip clip = (Clip) o;
                    long end = clip.getEnd();
                    if (clip.start < tick + length && end > tick) {
                        tick = Math.max(end, timeline.snap(end, this.song));
                        continue scan;
                    }
                }
                return tick;
            }
        }
        return tick;
    }

    /**
     * Audio counterpart of findFreeMidiTick. The new clip's end is tick + lengthTicks when given,
     * else the tick reached by adding samples / 44100 seconds through the tempo map, recomputed
     * after every move since tempo can change along the song.
     */
    public final long findFreeAudioTick(int trackIndex, long start, long samples, long lengthTicks) {
        long tick = Math.max(0L, start);
        if (trackIndex >= 0 && trackIndex < this.song.audioTracks.size()) {
            Track2 track = (Track2) this.song.audioTracks.get(trackIndex);
            double seconds = samples / 44100.0;
            boolean moved = true;
            scan: while (moved) {
                long end;
                if (lengthTicks > 0L) {
                    end = tick + lengthTicks;
                } else {
                    Timeline tempoMap = this.timeline;
                    end = tempoMap.toTicks(tempoMap.toSeconds(tick) + seconds);
                }
                ArrayList clips = track.clips;
                int size = clips.size();
                int k = 0;
                while (k < size) {
                    Object o = clips.get(k);
                    k++;
                    AudioClip clip = (AudioClip) o;
                    long clipEnd = clip.endSample(this.timeline);
                    if (clip.start < end && clipEnd > tick) {
                        tick = Math.max(clipEnd, this.timeline.snap(clipEnd, this.song));
                        moved = true;
                        continue scan;
                    }
                }
                moved = false;
            }
        }
        return tick;
    }

    /**
     * Timeline x to tick. Example: scroll 100 px, x 92 px and 0.1 px per tick give tick 1920.
     */
    public final long tickAtX(float x) {
        return Math.round((x + this.timelineScrollX) / pxPerTick);
    }

    /**
     * A range exists only with a non-negative start and an end after it.
     */
    public final boolean hasRange() {
        long start = rangeStart;
        return start >= 0L && rangeEnd > start;
    }

    /**
     * Picks the action ids for the current state, puts those buttons in actionRow in that order,
     * then refreshes labels and hides the ones that do not apply. Automation mode marks the chosen
     * parameter; for a MIDI clip it hides transpose on drum tracks, controllers without events,
     * paste with an empty clipboard, takes with a single take and the loop menu for clips not
     * built from a loop.
     */
    public final void updateActionButtons() {
        ViewGroup row = this.actionRow;
        Instrument drum = Instrument.DRUM;
        String check = "\u2713 ";
        ArrayList buttons = this.actionButtons;
        Context context = getContext();
        boolean automation = automationMode;
        int[] shown;
        if (automation) {
            shown = new int[]{20, 21, 22};
        } else if (selectedMidiClip() != null) {
            // The order of ids here is the order the buttons appear in the bar.
            shown = new int[]{0, 19, 25, 8, 9, 10, 11, 12, 5, 13, 14, 15, 16, 7, 6};
        } else if (selectedAudioClip() != null) {
            shown = new int[]{0, 1, 2, 3, 4, 17, 18, 5, 15, 7, 6};
        } else if (!isMidiTrackOnlySelected()) {
            shown = new int[0];
        } else {
            boolean isDrum = ((Track) song.midiTracks.get(getSelectedMidiTrackIndex())).instrument == drum;
            boolean hasClipboard;
            synchronized (MidiClipboard.class) {
                hasClipboard = MidiClipboard.clip != null;
            }
            // Drum tracks add New drum clip, and Paste appears only with a filled clipboard.
            if (isDrum && hasClipboard) {
                shown = new int[]{24, 23, 14};
            } else if (isDrum) {
                shown = new int[]{24, 23};
            } else if (hasClipboard) {
                shown = new int[]{24, 14};
            } else {
                shown = new int[]{24};
            }
        }
        // The row's children are replaced only when the id list changes.
        if (!Arrays.equals(shown, shownActions)) {
            shownActions = shown;
            row.removeAllViews();
            for (int k = 0; k < shown.length; k++) {
                row.addView((View) buttons.get(shown[k]));
            }
        }
        int size = buttons.size();
        int k = 0;
        // Hides every button, then shows the chosen ones; later steps may hide some of those
        // again.
        while (k < size) {
            Object o = buttons.get(k);
            k++;
            ((TextView) o).setVisibility(View.GONE);
        }
        for (int s = 0; s < shown.length; s++) {
            ((TextView) buttons.get(shown[s])).setVisibility(View.VISIBLE);
        }
        if (automationMode) {
            boolean pan = "pan".equals(automationParam);
            Context viewContext = getContext();
            ((TextView) buttons.get(20))
                    .setText(new StringBuilder().append(pan ? "" : "\u2713 ")
                    .append(viewContext.getString(R.string.automation_volume)).toString());
            ((TextView) buttons.get(21))
                    .setText(new StringBuilder().append(!pan ? "" : check)
                    .append(viewContext.getString(R.string.automation_pan)).toString());
            AutomationLane lane;
            if (isTrack(this.selectedTrack)) {
                lane = AutomationLane.findByName(automationParam, automationPoints(this.selectedTrack));
            } else {
                lane = null;
            }
            // Clear is dimmed and disabled when the selected row has no points for this parameter.
            boolean hasPoints = lane != null && !lane.points.isEmpty();
            ((TextView) buttons.get(22)).setEnabled(hasPoints);
            ((TextView) buttons.get(22)).setAlpha(hasPoints ? 1.0F : 0.4F);
            return;
        }
        Clip midiClip = selectedMidiClip();
        int muteLabel = R.string.audio_clip_mute;
        if (midiClip != null) {
            Track track = midiTrackAt(this.selectedTrack);
            ((TextView) buttons.get(5)).setText(midiClip.muted ? R.string.audio_clip_unmute : muteLabel);
            ((TextView) buttons.get(8)).setVisibility(track.instrument == drum ? View.GONE : View.VISIBLE);
            View controllersButton = (TextView) buttons.get(12);
            ArrayList controllers = midiClip.controls;
            int controllerCount = controllers.size();
            int c = 0;
            int controllersVisibility;
            while (true) {
                if (c >= controllerCount) {
                    controllersVisibility = View.GONE;
                    break;
                }
                Object o = controllers.get(c);
                c++;
                // Type 0 matches any controller event the clip holds.
                if (MidiClipboard.matchesController((MidiMessage) o, 0)) {
                    controllersVisibility = View.VISIBLE;
                    break;
                }
            }
            controllersButton.setVisibility(controllersVisibility);
            View pasteButton = (TextView) buttons.get(14);
            int pasteVisibility;
            synchronized (MidiClipboard.class) {
                pasteVisibility = MidiClipboard.clip != null ? View.VISIBLE : View.GONE;
            }
            pasteButton.setVisibility(pasteVisibility);
            View takesButton = (TextView) buttons.get(7);
            String group = midiClip.takeGroup;
            ArrayList clips = track.clips;
            String key = Localization.baseKey(group);
            ArrayList takes = new ArrayList<>();
            // Counts takes as showTakes does: distinct clip names whose take group has the same
            // base key.
            if (key.length() != 0) {
                int clipCount = clips.size();
                int t = 0;
                while (t < clipCount) {
                    Object o = clips.get(t);
                    t++;
                    Clip other = (Clip) o;
                    String name = other.name;
                    if (Localization.baseKey(other.takeGroup).equals(key) && !takes.contains(name)) {
                        takes.add(name);
                    }
                }
            }
            takesButton.setVisibility(takes.size() > 1 ? View.VISIBLE : View.GONE);
            int transpose = midiClip.transpose;
            ((TextView) buttons.get(8))
                    .setText(menuLabel(R.string.midi_clip_transpose,
                    transpose != 0 ? String.format(Locale.US, "%+d", Integer.valueOf(transpose)) : ""));
            int velocity = midiClip.velocity;
            ((TextView) buttons.get(9)).setText(menuLabel(R.string.midi_clip_velocity,
                    velocity != 100 ? velocity + " %" : ""));
            ((TextView) buttons.get(10)).setText(menuLabel(R.string.midi_clip_quantize, ""));
            ((TextView) buttons.get(11)).setText(menuLabel(R.string.midi_clip_humanize, ""));
            ((TextView) buttons.get(12)).setText(menuLabel(R.string.midi_clip_controllers, ""));
            ((TextView) buttons.get(25)).setVisibility(loopForClip(midiClip) == null ? View.GONE : View.VISIBLE);
            ((TextView) buttons.get(25)).setText(menuLabel(R.string.loops_clip_menu, ""));
            return;
        }
        AudioClip clip = selectedAudioClip();
        if (clip == null) {
            return;
        }
        ((TextView) buttons.get(5)).setText(clip.muted ? R.string.audio_clip_unmute : muteLabel);
        ((TextView) buttons.get(17))
                .setText(menuLabel(R.string.audio_clip_tempo,
                !clip.fixedSpeed && !(clip.tempo <= 0.0) ? "\u2669" + formatTempo(clip.tempo) : ""));
        TextView pitchButton = (TextView) buttons.get(18);
        int pitch = clip.pitch;
        pitchButton.setText(menuLabel(R.string.audio_clip_pitch,
                pitch != 0 ? String.format(Locale.US, "%+d", Integer.valueOf(pitch)) : ""));
        ((TextView) buttons.get(1))
                .setText(new StringBuilder().append(clip.fadeIn > 0 ? "\u2713 " : "")
                .append(context.getString(R.string.audio_clip_fade_in)).toString());
        ((TextView) buttons.get(2))
                .setText(new StringBuilder().append(clip.fadeOut <= 0 ? "" : check)
                .append(context.getString(R.string.audio_clip_fade_out)).toString());
        int trackIndex = this.selectedTrack;
        boolean hasTakes;
        // Takes shows only when the audio clip's group has more than one key on its track.
        if (trackIndex >= 0 && trackIndex < song.audioTracks.size()) {
            int takeCount = Localization.collectKeysForName(clip.takeGroup,
                    ((Track2) song.audioTracks.get(this.selectedTrack)).clips).size();
            hasTakes = takeCount > 1;
        } else {
            hasTakes = false;
        }
        ((TextView) buttons.get(7)).setVisibility(!hasTakes ? View.GONE : View.VISIBLE);
    }

    /**
     * Audio rows come first: 0 to audioTrackCount() - 1.
     */
    public final boolean isAudioTrack(int trackIndex) {
        return trackIndex >= 0 && trackIndex < audioTrackCount();
    }

    /**
     * Lists connected MIDI devices by name, or a dimmed placeholder text when none is connected.
     */
    public final void updateMidiDevices() {
        ArrayList names = MidiDeviceManager.getInstance().deviceNames;
        Context context = getContext();
        String text = names.isEmpty() ? context.getString(R.string.midi_no_device_connected)
                : TextUtils.join(", ", names);
        TextView view = midiDevicesView;
        view.setText(text);
        view.setTextColor(names.isEmpty() ? withAlpha(0.6F, context.getColor(R.color.sc_text))
                : context.getColor(R.color.sc_toolbar_button_text));
    }

    /**
     * MIDI rows follow the audio rows: from audioTrackCount() up to the total row count minus 1.
     */
    public final boolean isMidiTrack(int trackIndex) {
        if (trackIndex >= audioTrackCount()) {
            int audioCount = audioTrackCount();
            if (trackIndex < midiTrackCount() + audioCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps y in a row to a lane value: 8 dp below the row top is full scale, 48 dp below is zero,
     * clamped between. Volume gives 0..100, pan -100..100. Example at density 1 and top 18: y 46
     * gives fraction 0.5, so volume 50 or pan 0.
     */
    public final int valueAtY(float y, int row) {
        float top = rowTop(row);
        float density = this.density;
        float bottom = density * 48.0F + rowTop(row);
        double fraction = Math.max(0.0F, Math.min(1.0F, (bottom - y) / Math.max(1.0F, bottom - (8.0F * density + top))));
        return (int) Math.round("pan".equals(automationParam) ? fraction * 200.0 - 100.0 : fraction * 100.0);
    }

    public final boolean isTrack(int trackIndex) {
        return isAudioTrack(trackIndex) || isMidiTrack(trackIndex);
    }

    /**
     * Rows begin 18 dp down and are 56 dp tall. Example: row 2 at density 2 with no scroll starts
     * at 260 px.
     */
    public final float rowTop(int row) {
        float density = this.density;
        return row * 56.0F * density + 18.0F * density - timelineScrollY;
    }

    /**
     * Inverse of tickAtX.
     */
    public final float xAtTick(long tick) {
        return tick * pxPerTick - timelineScrollX;
    }

    /**
     * Sizes the panel and pins it to the bottom of bounds. The height fits the rows plus one spare
     * row (at least two rows) of 56 dp, 60 dp for toolbar and padding and the clip bar, capped by
     * bounds; with pads shown it takes the full height. Example: one audio and one MIDI track give
     * 3 rows, 228 dp before the bar.
     */
    public final void setPanelBounds(Rect bounds) {
        panelBounds = new Rect(bounds);
        int audioCount = audioTrackCount();
        float height = (Math.max(2, midiTrackCount() + audioCount + 1) * 56.0F + 52.0F + 8.0F) * density
                + (isClipBarShown() ? clipBarHeight(bounds.width()) : 0.0F);
        int panelHeight = Math.round(Math.min(padsShown ? bounds.height() : height, bounds.height()));
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) layoutParams;
            params.x = bounds.left;
            params.y = bounds.bottom - panelHeight;
        } else {
            // Other layout params cannot carry a position, so nothing is changed.
            if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.leftMargin = bounds.left;
            params.topMargin = bounds.bottom - panelHeight;
        }
        layoutParams.width = bounds.width();
        layoutParams.height = panelHeight;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * Inverse of valueAtY, clamped to the lane band between 8 and 48 dp below the row top.
     */
    public final float yAtValue(int value, int row) {
        float top = rowTop(row);
        float density = this.density;
        float upper = 8.0F * density + top;
        float lower = density * 48.0F + rowTop(row);
        double offset;
        double span;
        if ("pan".equals(automationParam)) {
            offset = value + 100;
            span = 200.0;
        } else {
            offset = value;
            span = 100.0;
        }
        return (float) (lower - Math.max(0.0, Math.min(1.0, offset / span)) * (lower - upper));
    }

    /**
     * Headers follow rowTop, so they scroll together with the timeline rows.
     */
    public final void layoutTrackHeaders() {
        int row = 0;
        while (true) {
            ArrayList headers = trackHeaders;
            if (row >= headers.size()) {
                return;
            }
            View view = (View) headers.get(row);
            float top = rowTop(row);
            float density = this.density;
            layoutView(view, 0.0F, top, 78.0F * density, density * 56.0F);
            row++;
        }
    }

    /**
     * Resolves the clip's loop at its start tick through the catalog, only when the clip or its
     * loop id differs from the cached lookup.
     */
    public final LoopInfo loopForClip(Clip clip) {
        String loopId = clip.loopId;
        if (loopId == null) {
            return null;
        }
        if (clip != loopLookupClip || !loopId.equals(loopLookupId)) {
            loopLookupClip = clip;
            loopLookupId = clip.loopId;
            loopLookupResult = LoopCatalog.getInstance().resolveLoop(clip.loopId, song, clip.start);
        }
        return loopLookupResult;
    }

    /**
     * Bar index of the marker at tick, of the last marker past the end, or 0 without a timeline or
     * markers.
     */
    public final int barAtTick(long tick) {
        Timeline tempoMap = this.timeline;
        if (tempoMap != null) {
            TempoMarker measure = tempoMap.markerAt(tick);
            if (measure == null && !((ArrayList) this.timeline.markers).isEmpty()) {
                measure = (TempoMarker) ListUtils.getFromEnd((ArrayList) this.timeline.markers, 1);
            }
            if (measure != null) {
                return measure.index;
            }
        }
        return 0;
    }

    /**
     * Button text followed by a drop-down mark, with the suffix before it when not empty, for
     * example "<label> +2 ▾".
     */
    public final String menuLabel(int textRes, String suffix) {
        String text = getContext().getString(textRes);
        if (suffix.length() > 0) {
            return ListUtils.concat(text, " ", suffix, " \u25be");
        }
        return ListUtils.concat(text, " \u25be");
    }

    public final int midiTrackCount() {
        Score song = this.song;
        if (song != null) {
            return song.midiTracks.size();
        }
        return 0;
    }

    /**
     * Hands a MIDI edit to the activity; with no listener the edit is dropped.
     */
    public final void applyMidiEdit(ListConsumer edit) {
        TrackPanelListener listener = this.listener;
        if (listener != null) {
            SongEditingActivity activity = ((EditorCallbacks) listener).activity;
            activity.submitTouchAction(edit);
        }
    }

    /**
     * Returns null for rows that are not MIDI rows.
     */
    public final Track midiTrackAt(int trackIndex) {
        if (isMidiTrack(trackIndex)) {
            return (Track) song.midiTracks.get(trackIndex - audioTrackCount());
        }
        return null;
    }

    /**
     * Label centre x midway between the edges; y is 34 dp, or 64 dp for clips under 86 dp wide.
     */
    public final float[] clipLabelPosition(float left, float right) {
        float density = this.density;
        float y = (right - left < 86.0F * density ? 64.0F : 34.0F) * density;
        return new float[]{(left + right) / 2.0F, y};
    }

    /**
     * Returns the MIDI index of a drum track taken from the armed row, else from the selected row
     * unless recording; -1 when neither is a drum track.
     */
    public final int drumTrackIndex() {
        int[] candidates = {armedTrack, selectedTrack};
        for (int k = 0; k < 2; k++) {
            int trackIndex = candidates[k];
            if (isMidiTrack(trackIndex) && midiTrackAt(trackIndex).instrument == Instrument.DRUM) {
                return trackIndex - audioTrackCount();
            }
            // while recording only the armed track counts
            if (recording) {
                break;
            }
        }
        return -1;
    }

    /**
     * Pastes a copy of the clipboard clip into the selected MIDI track at the current tick. With
     * no tick it goes after the selected clip or at the snapped end of the track; insertMidiClip
     * then asks if the spot is taken.
     */
    public final void pasteMidiClip() {
        int trackIndex = getSelectedMidiTrackIndex();
        Clip copy;
        synchronized (MidiClipboard.class) {
            Clip clip = MidiClipboard.clip;
            if (clip != null) {
                copy = new Clip(clip);
            } else {
                copy = null;
            }
        }
        if (trackIndex >= 0 && copy != null) {
            long tick = currentTick();
            if (tick < 0L) {
                Clip selected = selectedMidiClip();
                if (selected != null) {
                    tick = selected.getEnd();
                } else {
                    tick = timeline.snap(((Track) song.midiTracks.get(trackIndex)).getEndTick(), song);
                }
            }
            insertMidiClip(copy, trackIndex, Math.max(0L, tick));
        }
    }

    /**
     * Places an audio clip on a track. Mode 2 first finds a free position, passing a tick length
     * only for clips with their own seconds per tick, else letting the search derive it from the
     * sample count. After the edit the clip with that start and file becomes selected.
     */
    public final void placeAudioClip(AudioClip clip, int trackIndex, long tick, int mode) {
        if (trackIndex >= 0 && trackIndex < audioTrackCount()) {
            long start = Math.max(0L, tick);
            // mode 2 places the clip at the next free position
            if (mode == 2) {
                start = findFreeAudioTick(trackIndex, start, clip.length,
                        clip.getSecondsPerTick() > 0.0 ? clip.durationSamples(this.timeline) : 0L);
            }
            Timeline tempoMap = this.timeline;
            applyAudioEdit(new ClipInsertCallback(trackIndex, tempoMap, clip, start, mode));
            ArrayList clips = ((Track2) song.audioTracks.get(trackIndex)).clips;
            for (int k = 0; k < clips.size(); k++) {
                // When several clips match, the last one stays selected.
                if (((AudioClip) clips.get(k)).start == start && ((AudioClip) clips.get(k)).file.equals(clip.file)) {
                    this.selectedTrack = trackIndex;
                    selectedClip = k;
                }
            }
            relayout();
            timelineView.invalidate();
        }
    }

    public int getArmedTrack() {
        return armedTrack;
    }

    public long getCursorTick() {
        return cursorTick;
    }

    public DrumPadView getPadsView() {
        return padsView;
    }

    /**
     * Playback span for a punch take: from the start of the bar before the punch-in bar to one bar
     * after the punch-out. Example with 1920-tick bars and range 4000..5000: the punch-in bar
     * starts at 3840, the one before at 1920, and the span ends at 6920.
     */
    public long[] getPunchPlaySpan() {
        Timeline tempoMap = this.timeline;
        long start = rangeStart;
        long end = rangeEnd;
        ArrayList measures = (ArrayList) tempoMap.markers;
        TempoMarker measure = tempoMap.markerAt(start);
        int index;
        if (measure != null) {
            index = measures.indexOf(measure);
        } else {
            index = -1;
        }
        // playback starts one bar before the punch-in
        long from = index >= 0 ? index > 0 ? ((TempoMarker) measures.get(index - 1)).position : measure.position
                : Math.max(0L, start - (measures.isEmpty() ? 0 : ((TempoMarker) ListUtils.getFromEnd(measures, 1)).limit));
        TempoMarker endMeasure = tempoMap.markerAt(end);
        if (endMeasure == null && !measures.isEmpty()) {
            endMeasure = (TempoMarker) ListUtils.getFromEnd(measures, 1);
        }
        // With no marker at or before the end, one bar of 1920 ticks is added.
        long to = end + (endMeasure != null ? endMeasure.limit : 1920);
        return new long[]{from, to};
    }

    public long[] getPunchRange() {
        if (punchEnabled && hasRange()) {
            return new long[]{rangeStart, rangeEnd};
        }
        return null;
    }

    public long getRangeEndTick() {
        return rangeEnd;
    }

    public long getRangeStartTick() {
        return rangeStart;
    }

    public long getScoreEndTick() {
        Timeline tempoMap = this.timeline;
        if (tempoMap != null) {
            return tempoMap.endTick;
        }
        return 0L;
    }

    /**
     * MIDI index of the selected row, or -1 when it is not a MIDI row.
     */
    public int getSelectedMidiTrackIndex() {
        if (isMidiTrack(selectedTrack)) {
            return selectedTrack - audioTrackCount();
        }
        return -1;
    }

    /**
     * The selected row only when it is an audio row, else -1.
     */
    public int getSelectedTrackIndex() {
        if (isAudioTrack(selectedTrack)) {
            return selectedTrack;
        }
        return -1;
    }

    /**
     * Mode 2 searches for a free tick; afterwards the clip starting at the chosen tick is
     * selected.
     */
    public final void placeMidiClip(int trackIndex, int mode, long tick, Clip clip) {
        if (trackIndex >= 0 && trackIndex < midiTrackCount()) {
            long start = Math.max(0L, tick);
            long placed = mode == 2 ? findFreeMidiTick(trackIndex, start, clip.length) : start;
            applyMidiEdit(new TickClipEdit(trackIndex, mode, placed, clip));
            selectMidiClipAt(trackIndex, placed);
        }
    }

    /**
     * Places clip at tick with mode 0 when [tick, tick + length) is free, otherwise asks the user
     * through askPlacement.
     */
    public final void insertMidiClip(Clip clip, int trackIndex, long tick) {
        if (trackIndex >= 0 && trackIndex < midiTrackCount()) {
            Track track = (Track) song.midiTracks.get(trackIndex);
            long end = clip.length + tick;
            ArrayList clips = track.clips;
            int size = clips.size();
            int k = 0;
            while (k < size) {
                Object o = clips.get(k);
                k++;
                Clip other = (Clip) o;
                // ask how to place the clip when it overlaps an existing one
                if (other.start < end && other.getEnd() > tick) {
                    askPlacement(new PlacementChoice(this, clip, trackIndex, tick, 0));
                    return;
                }
            }
            placeMidiClip(trackIndex, 0, tick, clip);
        }
    }

    /**
     * The part of the range inside the clip, or null when there is no range or the overlap is 30
     * ticks or less.
     */
    public final long[] rangeWithinAudioClip(AudioClip clip) {
        if (hasRange()) {
            long end = clip.endSample(timeline);
            long start = Math.max(rangeStart, clip.start);
            long stop = Math.min(rangeEnd, end);
            if (stop - start > 30L) {
                return new long[]{start, stop};
            }
        }
        return null;
    }

    public final long[] rangeWithinMidiClip(Clip clip) {
        long end = clip.getEnd();
        if (hasRange() && Math.min(rangeEnd, end) - Math.max(rangeStart, clip.start) > 30L) {
            return new long[]{Math.max(rangeStart, clip.start), Math.min(rangeEnd, end)};
        }
        return null;
    }

    /**
     * Adds the button both as a child and to toolbarButtons; descriptionRes 0 leaves it without a
     * content description.
     */
    public final void addToolbarButton(int iconRes, int descriptionRes, View.OnClickListener clickListener) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(iconRes);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = Math.round(density * 4.2F);
        view.setPadding(padding, padding, padding, padding);
        if (descriptionRes != 0) {
            view.setContentDescription(getContext().getString(descriptionRes));
        }
        view.setBackgroundResource(android.R.drawable.list_selector_background);
        view.setOnClickListener(clickListener);
        addView(view);
        toolbarButtons.add(view);
    }

    /**
     * Rebuilds one header per row from the song: name, MIDI icon, mute, arm and delete, plus an
     * input meter on audio rows. Mute and arm styles are read only here, so callers rebuild after
     * those states change.
     */
    public final void buildTrackHeaders() {
        ViewGroup container = headerContainer;
        container.removeAllViews();
        ArrayList headers = trackHeaders;
        headers.clear();
        Context context = getContext();
        int audioCount = audioTrackCount();
        int count = midiTrackCount() + audioCount;
        for (int row = 0; row < count; row++) {
            boolean midi = row >= audioCount;
            Track midiTrack = null;
            Track2 audioTrack;
            if (midi) {
                audioTrack = null;
            } else {
                audioTrack = (Track2) song.audioTracks.get(row);
            }
            if (midi) {
                midiTrack = (Track) song.midiTracks.get(row - audioCount);
            }
            ViewGroup header = new FrameLayout(context);
            TextView name = new TextView(context);
            name.setText(midi ? midiTrack.name : audioTrack.name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            name.setTextColor(context.getColor(R.color.sc_text));
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setContentDescription(context.getString(midi ? R.string.midi_track_title
                    : R.string.audio_rename_track));
            name.setOnClickListener(new TrackClickListener(this, row, 0));
            // MIDI names stop 28 dp before the header edge, leaving room for the icon at 56 dp.
            header.addView(name, dpParams(6.0F, 4.0F, 78.0F - (midi ? 28 : 10), 20.0F));
            if (midi) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(R.drawable.ic_menu_piano_roll);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                header.addView(icon, dpParams(56.0F, 6.0F, 16.0F, 16.0F));
            }
            TextView mute = new TextView(context);
            mute.setText("M");
            mute.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
            Typeface bold = Typeface.DEFAULT_BOLD;
            mute.setTypeface(bold);
            mute.setGravity(Gravity.CENTER);
            mute.setContentDescription(context.getString(R.string.audio_clip_mute));
            styleMuteButton(mute, midi ? midiTrack.mute : audioTrack.muted);
            mute.setOnClickListener(new DialogActionClickListener(this, row, mute));
            header.addView(mute, dpParams(4.0F, 28.0F, 22.0F, 20.0F));
            if (!midi) {
                TextView arm = new TextView(context);
                arm.setText("\u25cf");
                arm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                arm.setTypeface(bold);
                arm.setGravity(Gravity.CENTER);
                arm.setContentDescription(context.getString(R.string.audio_arm));
                styleArmButton(arm, row == armedTrack);
                arm.setOnClickListener(new TrackClickListener(this, row, 1));
                header.addView(arm, dpParams(29.0F, 28.0F, 20.0F, 20.0F));
                // input level meter, shown while the armed track records
                FrameLayout meter = new FrameLayout(context);
                GradientDrawable meterBackground = new GradientDrawable();
                float density = this.density;
                float radius = 1.5F * density;
                meterBackground.setCornerRadius(radius);
                meterBackground.setColor(withAlpha(0.5F, context.getColor(R.color.sc_line)));
                meter.setBackground(meterBackground);
                meter.setTag("meter");
                meter.setVisibility(recording && row == armedTrack ? View.VISIBLE : View.GONE);
                View level = new View(context);
                GradientDrawable levelBackground = new GradientDrawable();
                levelBackground.setCornerRadius(radius);
                levelBackground.setColor(ARM_COLOR);
                level.setBackground(levelBackground);
                // The level bar starts 0 px wide and 3 dp tall inside the meter.
                meter.addView(level, new FrameLayout.LayoutParams(0, Math.round(density * 3.0F)));
                header.addView(meter, dpParams(4.0F, 51.0F, 70.0F, 3.0F));
            } else {
                ImageView arm = new ImageView(context);
                arm.setImageResource(R.drawable.ic_strip_midi_arm);
                arm.setScaleType(ImageView.ScaleType.FIT_CENTER);
                arm.setContentDescription(context.getString(R.string.midi_record));
                styleMidiArmButton(arm, row == armedTrack);
                arm.setOnClickListener(new TrackClickListener(this, row, 2));
                header.addView(arm, dpParams(29.0F, 28.0F, 20.0F, 20.0F));
            }
            ImageView delete = new ImageView(context);
            delete.setImageResource(R.drawable.ic_form_trash);
            delete.setColorFilter(DELETE_COLOR, PorterDuff.Mode.SRC_IN);
            delete.setContentDescription(context.getString(R.string.audio_delete_track));
            delete.setOnClickListener(new TrackClickListener(this, row, 3));
            header.addView(delete, dpParams(52.0F, 27.0F, 22.0F, 22.0F));
            container.addView(header);
            headers.add(header);
        }
    }

    /**
     * Renders an unarmed arm button to a 20 dp bitmap and returns it as an HTML img tag with the
     * PNG inlined as base64.
     */
    public final String armIconHtml(boolean midi) {
        Context context = getContext();
        View view;
        if (midi) {
            ImageView icon = new ImageView(context);
            view = icon;
            icon.setImageResource(R.drawable.ic_strip_midi_arm);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            styleMidiArmButton(icon, false);
        } else {
            TextView icon = new TextView(context);
            view = icon;
            icon.setText("\u25cf");
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            icon.setTypeface(Typeface.DEFAULT_BOLD);
            icon.setGravity(Gravity.CENTER);
            icon.setIncludeFontPadding(false);
            styleArmButton(icon, false);
        }
        int size = Math.round(density * 20.0F);
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The bitmap is recycled once compressed; only the PNG bytes are kept.
        bitmap.recycle();
        return "<img src=\"data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
                + "\" style=\"width: 20px; height: 20px; border-radius: 0; vertical-align: -5px;\">";
    }

    /**
     * Clip box in timeline pixels: from 3 dp to 53 dp inside its 56 dp row and at least 6 dp wide,
     * with the end taken from endSample(timeline).
     */
    public final RectF audioClipRect(AudioClip clip, int row) {
        float left = xAtTick(clip.start);
        float density = this.density;
        float width = Math.max(6.0F * density, (clip.endSample(timeline) - clip.start) * pxPerTick);
        return new RectF(left, 3.0F * density + rowTop(row), width + left, density * 53.0F + rowTop(row));
    }

    /**
     * Asks how to place an overlapping clip; the three options pass mode 0, 1 or 2 to consumer.
     * The dialog is stored in dialogs[0] only after the options are built, which is how their
     * listeners reach it.
     */
    public final void askPlacement(IntConsumer consumer) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        float density = this.density;
        int padding = Math.round(24.0F * density);
        layout.setPadding(padding, Math.round(4.0F * density), padding, 0);
        TextView message = new TextView(context);
        message.setText(R.string.clip_place_message);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        message.setTextColor(context.getColor(R.color.sc_text));
        layout.addView(message);
        AlertDialog[] dialogs = new AlertDialog[1];
        int[] labels = {R.string.clip_place_overwrite, R.string.clip_place_push,
                R.string.clip_place_free};
        int[] modes = {0, 1, 2};
        for (int k = 0; k < 3; k++) {
            TextView option = new TextView(context);
            option.setText(labels[k]);
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            option.setTextColor(context.getColor(R.color.sc_brand_ink));
            option.setMinHeight(Math.round(48.0F * density));
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setBackgroundResource(android.R.drawable.list_selector_background);
            int mode = modes[k];
            option.setOnClickListener(new DialogActionClickListener(dialogs, consumer, mode, 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = k == 0 ? Math.round(12.0F * density) : 0;
            layout.addView(option, params);
        }
        dialogs[0] = new AlertDialog.Builder(context).setTitle(R.string.clip_place_title)
                .setView(layout).setNegativeButton(R.string.question_cancel, null).show();
    }

    /**
     * Like audioClipRect, with the width taken from the clip's length in ticks.
     */
    public final RectF midiClipRect(int row, Clip clip) {
        float left = xAtTick(clip.start);
        float density = this.density;
        float width = Math.max(6.0F * density, clip.length * pxPerTick);
        return new RectF(left, 3.0F * density + rowTop(row), width + left, density * 53.0F + rowTop(row));
    }

    /**
     * Restarts the meter task, removing any queued copy first, and registers the device listener
     * only when it is not there yet.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        Handler handler = this.handler;
        UiRunnable task = meterTask;
        handler.removeCallbacks(task);
        handler.post(task);
        ArrayList listeners = MidiDeviceManager.getInstance().changeListeners;
        DialogActionRunnable action = deviceListener;
        if (!listeners.contains(action)) {
            listeners.add(action);
        }
        updateMidiDevices();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(meterTask);
        MidiDeviceManager manager = MidiDeviceManager.getInstance();
        DialogActionRunnable action = deviceListener;
        manager.changeListeners.remove(action);
    }

    /**
     * Places all children at fixed dp offsets, once the view has a size and a song. The title's
     * width shrinks by the width kept for the buttons on its right, which depends on an armed MIDI
     * track and on the keyboard or pads button being shown.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = right - left;
        float height = bottom - top;
        if (!(width <= 0.0F) && !(height <= 0.0F) && song != null) {
            float density = this.density;
            float buttonSize = 28.0F * density;
            int drumTrack = drumTrackIndex();
            // The pads button shows for a drum track when there is no live keyboard or the pads
            // are already open.
            int padsVisibility = drumTrack >= 0 && (liveKeyboardView == null || padsShown) ? View.VISIBLE : View.GONE;
            ImageView pads = padsButton;
            pads.setVisibility(padsVisibility);
            if (padsShown) {
                // Pads close by themselves when no drum track remains, and the host is told.
                if (drumTrack < 0) {
                    padsShown = false;
                    padsTrack = -1;
                    DrumPadView view = padsView;
                    if (view != null) {
                        view.releaseAllPointers();
                    }
                    TrackPanelListener listener = this.listener;
                    if (listener != null) {
                        ((EditorCallbacks) listener).onPadsChanged(-1, false);
                    }
                    post(new DialogActionRunnable(this, 1));
                } else {
                    padsView.setToms(((Track) song.midiTracks.get(drumTrack)).drumToms);
                    padsView.setKitPreset(((Track) song.midiTracks.get(drumTrack)).findSample());
                    // The host is told only when the pads' track changes.
                    if (drumTrack != padsTrack) {
                        padsTrack = drumTrack;
                        TrackPanelListener listener = this.listener;
                        if (listener != null) {
                            ((EditorCallbacks) listener).onPadsChanged(drumTrack, true);
                        }
                    }
                }
            }
            boolean extraButton;
            if (liveKeyboardView == null && pads.getVisibility() != View.VISIBLE) {
                extraButton = false;
            } else {
                extraButton = true;
            }
            boolean midiArmed = isMidiTrack(armedTrack);
            float reserved;
            // Width kept free on the right for the buttons; the title gets what remains.
            if (midiArmed) {
                if (!extraButton) {
                    reserved = density * 228.0F;
                } else {
                    reserved = density * 268.0F;
                }
            } else if (extraButton) {
                reserved = density * 308.0F;
            } else {
                reserved = density * 268.0F;
            }
            float titleWidth = width - reserved;
            float margin = density * 12.0F;
            float gap = 8.0F * density;
            float toolbarHeight = density * 34.0F;
            layoutView(titleView, margin, 0.0F, titleWidth - gap, toolbarHeight);
            float devicesWidth = 152.0F * density;
            float emptyHeight = density * 112.0F;
            float barButtonHeight = density * 36.0F;
            // Toolbar slots measured from the right edge at 228, 188, 152, 112, 76 and 36 dp;
            // three of them reuse devicesWidth, emptyHeight and barButtonHeight as offsets.
            float[] positions = {width - 228.0F * density, width - 188.0F * density, width - devicesWidth,
                    width - emptyHeight, width - 76.0F * density, width - barButtonHeight};
            int k = 0;
            while (true) {
                ArrayList buttons = this.toolbarButtons;
                if (k >= buttons.size()) {
                    break;
                }
                layoutView((View) buttons.get(k), positions[k], density * 3.0F, buttonSize, buttonSize);
                // while a MIDI track is armed only the first and last toolbar buttons stay
                if (k > 0 && k < buttons.size() - 1) {
                    ((ImageView) buttons.get(k)).setVisibility(midiArmed ? View.GONE : View.VISIBLE);
                }
                k++;
            }
            ImageView automation = automationButton;
            automation.setVisibility(midiArmed ? View.GONE : View.VISIBLE);
            View devices = midiDevicesView;
            devices.setVisibility(midiArmed ? View.VISIBLE : View.GONE);
            layoutView(devices, width - 194.0F * density, 0.0F, devicesWidth, toolbarHeight);
            boolean barShown = isClipBarShown();
            float barHeight;
            if (barShown) {
                barHeight = clipBarHeight(width);
            } else {
                barHeight = 0.0F;
            }
            float bottomGap = 4.0F * density;
            float barTop = height - bottomGap - barHeight;
            float contentHeight = Math.max(0.0F, barTop - toolbarHeight);
            float headerWidth = density * 78.0F;
            layoutView(headerContainer, 0.0F, toolbarHeight, headerWidth, contentHeight);
            View timeline = timelineView;
            layoutView(timeline, headerWidth, toolbarHeight, width - headerWidth, contentHeight);
            clampScroll();
            layoutTrackHeaders();
            // Keyboard and pads share the slot 268 dp from the right; automation moves to 308 dp
            // when that slot is in use.
            float sideX = width - density * 268.0F;
            float buttonTop = density * 3.0F;
            ImageView keyboard = keyboardButton;
            layoutView(keyboard, sideX, buttonTop, buttonSize, buttonSize);
            keyboard.setVisibility(liveKeyboardView != null ? View.VISIBLE : View.GONE);
            layoutView(pads, sideX, buttonTop, buttonSize, buttonSize);
            pads.setBackgroundResource(padsShown ? R.drawable.strip_automation_on_bg
                    : android.R.drawable.list_selector_background);
            layoutView(automation, extraButton ? width - density * 308.0F : sideX, buttonTop, buttonSize, buttonSize);
            if (automationMode) {
                automation.setBackgroundResource(R.drawable.strip_automation_on_bg);
            } else {
                automation.setBackgroundResource(android.R.drawable.list_selector_background);
            }
            float smallLeft = 1.0F * density;
            float smallSize = 18.0F * density;
            layoutView(this.helpButton, smallLeft, toolbarHeight, smallSize, smallSize);
            layoutView(countInButton, 20.0F * density, toolbarHeight, smallSize, smallSize);
            layoutView(this.metronomeButton, 39.0F * density, toolbarHeight, smallSize, smallSize);
            layoutView(punchButton, 58.0F * density, toolbarHeight, 19.0F * density, smallSize);
            View keyboardView = liveKeyboardView;
            if (keyboardView != null) {
                // The live keyboard sits below the small buttons, starting at 52 dp.
                layoutView(keyboardView, 0.0F, density * 52.0F, width, Math.max(0.0F, contentHeight - smallSize));
                liveKeyboardView.setVisibility(liveKeyboardAdded ? View.VISIBLE : View.GONE);
                liveKeyboardView.bringToFront();
            }
            DrumPadView drumPads = padsView;
            if (drumPads != null) {
                layoutView(drumPads, 0.0F, toolbarHeight, width, contentHeight);
                padsView.setVisibility(padsShown ? View.VISIBLE : View.GONE);
                if (padsShown) {
                    padsView.bringToFront();
                }
            }
            float emptyLeft = 90.0F * density;
            float emptyTop = density * 52.0F;
            float emptyWidth = width - 102.0F * density;
            View empty = emptyView;
            layoutView(empty, emptyLeft, emptyTop, emptyWidth, emptyHeight);
            empty.setVisibility(song.audioTracks.isEmpty() && song.midiTracks.isEmpty() ? View.VISIBLE : View.GONE);
            int barVisibility = barShown ? View.VISIBLE : View.GONE;
            View bar = this.clipBar;
            bar.setVisibility(barVisibility);
            if (barShown) {
                updateActionButtons();
                String title = clipBarTitleText();
                TextView barTitle = this.clipBarTitle;
                barTitle.setText(title);
                float scrollTop = 0.0F;
                layoutView(bar, 0.0F, barTop, width, barHeight);
                float spacing = 6.0F * density;
                float buttonsWidth = actionButtonsWidth(spacing);
                float titleTextWidth = barTitle.getPaint().measureText(title) + bottomGap;
                // a one-row bar puts the title left of the buttons, a two-row bar above them
                if (Math.round(barHeight) == Math.round(barButtonHeight)) {
                    layoutView(barTitle, margin, 0.0F, titleTextWidth, barButtonHeight);
                    margin = margin + titleTextWidth + gap;
                } else {
                    scrollTop = density * 26.0F;
                    layoutView(barTitle, margin, 0.0F, width - density * 24.0F, scrollTop);
                }
                // The buttons get the width left after the title or margin.
                float scrollWidth = width - margin - gap;
                ArrayList buttons = this.actionButtons;
                int size = buttons.size();
                // Counts visible buttons for the spread below. Example: 300 px free, 240 px of
                // buttons and 3 visible give each 20 px more.
                int visible = 0;
                int b = 0;
                while (b < size) {
                    Object o = buttons.get(b);
                    b++;
                    visible += ((TextView) o).getVisibility() == View.VISIBLE ? 1 : 0;
                }
                // spread the spare width over the visible buttons
                float extra = visible > 1 ? Math.max(0.0F, (scrollWidth - buttonsWidth) / visible) : 0.0F;
                View lastShown = null;
                for (int c = 0; c < actionRow.getChildCount(); c++) {
                    if (actionRow.getChildAt(c).getVisibility() == View.VISIBLE) {
                        lastShown = actionRow.getChildAt(c);
                    }
                }
                // Every button gets fresh params, hidden ones included, so a button shown later
                // already has its width.
                for (int i = 0; i < buttons.size(); i++) {
                    TextView button = (TextView) buttons.get(i);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            Math.round(actionButtonWidth(button) + extra), Math.round(density * 26.0F));
                    params.topMargin = Math.round(5.0F * density);
                    // No spacing after the last shown button.
                    params.rightMargin = button != lastShown ? Math.round(spacing) : 0;
                    button.setLayoutParams(params);
                }
                layoutView(actionScroll, margin, scrollTop, scrollWidth, barButtonHeight);
            }
            timeline.invalidate();
            return;
        }
    }

    /**
     * Takes the offered sizes as they are; children are measured in onLayout through layoutView.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
    }

    public final int audioTrackCount() {
        Score song = this.song;
        if (song != null) {
            return song.audioTracks.size();
        }
        return 0;
    }

    /**
     * Refreshes after a song change: clears the loop cache, drops a selection or armed row that no
     * longer exists, then rebuilds the headers and requests layout.
     */
    public final void onSongChanged() {
        Score song = this.song;
        if (song == null) {
            return;
        }
        loopLookupClip = null;
        List tracks = song.audioTracks;
        // Resets when the audio clip index is past its track's end, when the row is no track, or
        // when the MIDI clip index is past its track's end; a clip index of -1 passes.
        if (isAudioTrack(selectedTrack) ? selectedClip >= ((Track2) tracks.get(selectedTrack)).clips.size()
                : !isMidiTrack(selectedTrack) || selectedClip >= midiTrackAt(selectedTrack).clips.size()) {
            selectedTrack = -1;
            selectedClip = -1;
        }
        int armed = this.armedTrack;
        int audioCount = audioTrackCount();
        if (armed >= midiTrackCount() + audioCount) {
            this.armedTrack = -1;
        }
        updateRecordButton();
        updateToggleButtons();
        buildTrackHeaders();
        requestLayout();
        timelineView.invalidate();
    }

    /**
     * Lane lists: sends on audio tracks, effects on MIDI tracks, null for other rows.
     */
    public final List automationPoints(int trackIndex) {
        if (isAudioTrack(trackIndex)) {
            return ((Track2) song.audioTracks.get(trackIndex)).sends;
        }
        Track track = midiTrackAt(trackIndex);
        if (track != null) {
            return track.effects;
        }
        return null;
    }

    /**
     * Colours the count-in and metronome buttons by their settings and swaps the punch icon,
     * background and selected state.
     */
    public final void updateToggleButtons() {
        int active = getContext().getColor(R.color.sc_toolbar_button_text);
        int inactive = Color.rgb(153, 153, 153);
        int countInColor = AppSettings.countInSetting > 0 ? active : inactive;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        countInButton.setColorFilter(countInColor, mode);
        int metronomeColor = takeClickMode() == 0 ? inactive : active;
        metronomeButton.setColorFilter(metronomeColor, mode);
        ImageView punch = punchButton;
        if (punch != null) {
            punch.setImageResource(punchEnabled ? R.drawable.ic_strip_punch_on
                    : R.drawable.ic_strip_punch_off);
            punch.setBackgroundResource(punchEnabled ? R.drawable.strip_punch_on_bg
                    : android.R.drawable.list_selector_background);
            punch.setSelected(punchEnabled);
        }
    }

    /**
     * Returns the point nearest (x, y) within 18 dp in the row under y and stores that row in
     * rowOut; the dragged row is searched in its working copy.
     */
    public final TimedValue findAutomationPoint(float x, float y, int[] rowOut) {
        float contentY = timelineScrollY + y;
        float density = this.density;
        // Row from y including scroll: at density 1, y 100 with no scroll gives floor(82 / 56),
        // row 1.
        int row = (int) Math.floor((contentY - density * 18.0F) / (56.0F * density));
        boolean valid = isTrack(row);
        TimedValue found = null;
        if (valid) {
            AutomationLane lane;
            if (row != draggedLaneTrack || (lane = draggedLane) == null) {
                List points = automationPoints(row);
                if (points != null) {
                    lane = AutomationLane.findByName(automationParam, points);
                } else {
                    lane = null;
                }
            }
            if (lane != null) {
                float best = density * 18.0F;
                ArrayList points = lane.points;
                int size = points.size();
                int k = 0;
                while (k < size) {
                    Object o = points.get(k);
                    k++;
                    TimedValue point = (TimedValue) o;
                    float distance = (float) Math.hypot(xAtTick(point.duration) - x, yAtValue(point.repeatCount, row) - y);
                    if (distance <= best) {
                        found = point;
                        best = distance;
                    }
                }
                if (found != null && rowOut != null) {
                    rowOut[0] = row;
                }
                return found;
            }
        }
        return null;
    }

    /**
     * Goes through setPanelBounds once bounds are known, so the height follows the rows and clip
     * bar; before that only a layout pass is requested.
     */
    public final void relayout() {
        if (panelBounds.width() > 0) {
            setPanelBounds(panelBounds);
            return;
        }
        requestLayout();
    }

    /**
     * Bar.beat label. Example: marker index 2 starting at 3840, tick 4320 and 480-tick beats give
     * "3.2"; with a pickup measure the bar number is the index itself.
     */
    public final String formatPosition(long tick) {
        Timeline tempoMap = this.timeline;
        TempoMarker measure;
        if (tempoMap != null) {
            measure = tempoMap.markerAt(tick);
        } else {
            measure = null;
        }
        if (measure == null) {
            return "";
        }
        int beatTicks = Timeline.beatTicks(measure, song);
        return (song.usePickupMeasure ? measure.index : measure.index + 1) + "." + ((tick - measure.position) / beatTicks + 1L);
    }

    /**
     * Replaces the selected MIDI clip with a fresh build of loop over the same start and length,
     * transposed to the key at that start and following chords when the song has them before the
     * clip end.
     */
    public final void replaceLoop(LoopInfo loop) {
        Clip clip = selectedMidiClip();
        if (clip == null) {
            return;
        }
        int midiTrack = selectedTrack - audioTrackCount();
        int clipIndex = this.selectedClip;
        Score song = this.song;
        ArrayList chords = ChordDegrees.collectNotes(song, new Timeline(song));
        boolean follow = loop.isMidiChord() && ChordDegrees.hasEventBefore(chords, clip.getEnd());
        int transpose = LoopCatalog.keyOffset(loop, this.song, clip.start, null);
        Clip replacement = LoopCatalog.getInstance().buildTrack(loop, clip.start, clip.length, transpose, follow,
                chords);
        LoopCatalog.addRecentLoop(loop.loopName);
        applyMidiEdit(new TrackEditAction(replacement, midiTrack, clipIndex, 1));
        selectedTrack = audioTrackCount() + midiTrack;
        this.selectedClip = clipIndex;
        relayout();
        timelineView.invalidate();
    }

    /**
     * Puts a loop from the loop library as a new MIDI clip at start: on MIDI track trackIndex, or
     * on a new track named after the loop when trackIndex is negative. The clip follows the
     * song's chords when follow is set and the chords allow it.
     */
    public final void insertLoop(LoopInfo loop, int trackIndex, long start, long length, int transpose, boolean follow) {
        ArrayList chords = ChordDegrees.collectNotes(song, new Timeline(song));
        boolean canFollow = follow && ChordDegrees.hasEventBefore(chords, start + length);
        Clip clip = LoopCatalog.getInstance().buildTrack(loop, start, length, transpose, canFollow, chords);
        LoopCatalog.addRecentLoop(loop.loopName);
        // With no target track a new MIDI track is added first, and the clip goes on the last
        // track.
        if (trackIndex < 0) {
            ListItemAdder adder = new ListItemAdder(uniqueMidiTrackName(loop.roleLabel()), 0);
            // A drum loop's new track is a drum track, so the next drum loop offers it.
            applyMidiEdit(!loop.isDrums() ? adder : list -> {
                adder.populate(list);
                ((Track) ListUtils.fromEnd(list, 1)).instrument = Instrument.DRUM;
            });
            trackIndex = midiTrackCount() - 1;
        }
        // Remembered so the next browse can continue right after this loop.
        lastLoopTick = start + length;
        insertMidiClip(clip, trackIndex, start);
    }

    public void setListener(TrackPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Removes a previous keyboard view and adds a new one that has no parent yet;
     * liveKeyboardAdded is set only when the view is added here.
     */
    public void setLiveKeyboardView(View view) {
        View previous = liveKeyboardView;
        if (previous != null && previous != view) {
            removeView(previous);
        }
        liveKeyboardView = view;
        if (view != null && view.getParent() == null) {
            addView(view);
            liveKeyboardAdded = true;
        }
        requestLayout();
    }

    /**
     * Pads open only with a drum track. The pad view is created on first use; closing releases
     * held pointers. The host gets the pads' track, or -1 when closed.
     */
    public void setPadsShown(boolean shown) {
        int drumTrack = drumTrackIndex();
        boolean show;
        if (shown && drumTrack >= 0) {
            show = true;
        } else {
            show = false;
        }
        if (show == padsShown) {
            return;
        }
        padsShown = show;
        if (show && padsView == null) {
            (padsView = new DrumPadView(getContext())).setListener(new PadsListener(this));
            addView(padsView);
        }
        if (!show) {
            DrumPadView view = padsView;
            if (view != null) {
                view.releaseAllPointers();
            }
        }
        padsTrack = show ? drumTrack : -1;
        if (show) {
            padsView.setToms(((Track) song.midiTracks.get(drumTrack)).drumToms);
            padsView.setKitPreset(((Track) song.midiTracks.get(drumTrack)).findSample());
        }
        TrackPanelListener listener = this.listener;
        if (listener != null) {
            int trackIndex = padsTrack;
            ((EditorCallbacks) listener).onPadsChanged(trackIndex, show);
        }
        relayout();
    }

    public void setTakeNotice(String notice) {
        takeNotice = notice;
    }

    /**
     * Start tick of the bar containing tick, or tick itself (not below 0) without a marker.
     */
    public final long barStart(long tick) {
        Timeline tempoMap = this.timeline;
        TempoMarker measure;
        if (tempoMap != null) {
            measure = tempoMap.markerAt(tick);
        } else {
            measure = null;
        }
        if (measure != null) {
            return measure.position;
        }
        return Math.max(0L, tick);
    }

    /**
     * Selects the clip starting at tick on that MIDI track, skipping clips flagged by
     * hasDuplicateName; the last match wins.
     */
    public final void selectMidiClipAt(int trackIndex, long tick) {
        if (trackIndex >= 0 && trackIndex < song.midiTracks.size()) {
            Track track = (Track) song.midiTracks.get(trackIndex);
            int k = 0;
            while (true) {
                ArrayList clips = track.clips;
                if (k >= clips.size()) {
                    break;
                }
                if (((Clip) clips.get(k)).start == tick && !track.hasDuplicateName((Clip) clips.get(k))) {
                    selectedTrack = audioTrackCount() + trackIndex;
                    selectedClip = k;
                }
                k++;
            }
            relayout();
            timelineView.invalidate();
            return;
        }
    }

    /**
     * Tempo from the marker at the clip start or the last marker, else the song tempo, else 100.
     */
    public final int tempoAtClip(AudioClip clip) {
        Timeline tempoMap = this.timeline;
        TempoMarker measure;
        if (tempoMap != null) {
            measure = tempoMap.markerAt(clip.start);
        } else {
            measure = null;
        }
        if (measure == null) {
            Timeline map = this.timeline;
            if (map != null && !((ArrayList) map.markers).isEmpty()) {
                measure = (TempoMarker) ListUtils.getFromEnd((ArrayList) this.timeline.markers, 1);
            }
        }
        if (measure != null) {
            int tempo = measure.bpm;
            if (tempo > 0) {
                return tempo;
            }
        }
        short tempo = song.tempo;
        if (tempo > 0) {
            return tempo;
        }
        return 100;
    }

    /**
     * Clip bar title: the automation title, a clip's name with its bar.beat (plus the take count
     * for audio takes), or the selected MIDI track's name.
     */
    public final String clipBarTitleText() {
        if (automationMode) {
            return getContext().getString(R.string.automation_title);
        }
        AudioClip clip = selectedAudioClip();
        if (clip != null) {
            String title = clip.name + "  " + formatPosition(clip.start);
            if (clip.takeGroup != null) {
                int trackIndex = this.selectedTrack;
                if (trackIndex >= 0 && trackIndex < this.song.audioTracks.size()) {
                    Track2 track = (Track2) this.song.audioTracks.get(this.selectedTrack);
                    String group = clip.takeGroup;
                    ArrayList takes = new ArrayList<>();
                    if (group != null && group.length() != 0) {
                        ArrayList clips = track.clips;
                        int size = clips.size();
                        int k = 0;
                        while (k < size) {
                            Object o = clips.get(k);
                            k++;
                            AudioClip other = (AudioClip) o;
                            if (group.equals(other.takeGroup)) {
                                takes.add(other);
                            }
                        }
                    }
                    int count = takes.size();
                    if (count > 1) {
                        return ListUtils.concat(title, "  (", count, ")");
                    }
                }
            }
            return title;
        }
        Clip midiClip = selectedMidiClip();
        if (midiClip != null) {
            return midiClip.name + "  " + formatPosition(midiClip.start);
        }
        Track track = midiTrackAt(this.selectedTrack);
        if (track != null) {
            return track.name;
        }
        return "";
    }

    /**
     * Keeps X scroll within the content, leaving at least 1 px of range, and Y scroll within the
     * height of the rows plus one spare (at least two) and the 18 dp band.
     */
    public final void clampScroll() {
        View view = timelineView;
        this.timelineScrollX = Math.max(0.0F,
                Math.min(Math.max(view.getWidth() + 1, contentEndTick() * pxPerTick) - view.getWidth(), this.timelineScrollX));
        float visibleHeight = view.getHeight();
        int audioCount = audioTrackCount();
        this.timelineScrollY = Math.max(0.0F,
                Math.min(Math.max(visibleHeight, (Math.max(2, midiTrackCount() + audioCount + 1) * 56.0F + 18.0F) * density)
                        - view.getHeight(), this.timelineScrollY));
    }

    /**
     * Opens tap tempo for the selected audio clip: the clip can be heard while tapping, and OK
     * sets the tapped tempo.
     */
    public final void performClipAction() {
        AudioClip clip = selectedAudioClip();
        ViewGroup root = rootLayout();
        if (clip == null || root == null) {
            return;
        }
        new TapTempoDialog(root, SongFileUtils.getAudioFile(clip, song), clip.offset, clip.length, this);
    }

    public final AudioClip selectedAudioClip() {
        if (song != null && isAudioTrack(selectedTrack)) {
            Track2 track = (Track2) song.audioTracks.get(selectedTrack);
            int clipIndex = this.selectedClip;
            if (clipIndex >= 0 && clipIndex < track.clips.size()) {
                return (AudioClip) track.clips.get(this.selectedClip);
            }
        }
        return null;
    }

    /**
     * Finds the clip under (x, y), audio rows first, with 4 dp extra on each side. Clips flagged
     * by overlapsSameSource or hasDuplicateName are skipped. The result is {row, clip index,
     * part}, or null.
     */
    public final int[] hitTestClip(float x, float y) {
        int trackIndex = 0;
        int part;
        float density;
        while (true) {
            int size = song.audioTracks.size();
            // part starts at 3 and is kept when the touch is within 14 dp of the selected clip's
            // right edge.
            part = 3;
            density = this.density;
            if (trackIndex >= size) {
                break;
            }
            Track2 track = (Track2) song.audioTracks.get(trackIndex);
            int k = 0;
            while (true) {
                ArrayList clips = track.clips;
                if (k >= clips.size()) {
                    break;
                }
                if (!track.overlapsSameSource((AudioClip) clips.get(k))) {
                    RectF rect = audioClipRect((AudioClip) clips.get(k), trackIndex);
                    float left = rect.left;
                    float slop = density * 4.0F;
                    if (x >= left - slop) {
                        float right = rect.right;
                        if (x <= slop + right && y >= rect.top && y <= rect.bottom) {
                            boolean selected = trackIndex == selectedTrack && k == selectedClip;
                            // 1: clip body, 2: left edge, 3: right edge of the selected clip
                            if (selected && x < density * 14.0F + left) {
                                part = 2;
                            } else if (!selected || !(x > right - density * 14.0F)) {
                                part = 1;
                            }
                            return new int[]{trackIndex, k, part};
                        }
                    }
                }
                k++;
            }
            trackIndex++;
        }
        int audioCount = audioTrackCount();
        for (int midiIndex = 0; midiIndex < song.midiTracks.size(); midiIndex++) {
            Track track = (Track) song.midiTracks.get(midiIndex);
            int row = audioCount + midiIndex;
            int k = 0;
            while (true) {
                ArrayList clips = track.clips;
                if (k >= clips.size()) {
                    break;
                }
                if (!track.hasDuplicateName((Clip) clips.get(k))) {
                    RectF rect = midiClipRect(row, (Clip) clips.get(k));
                    float left = rect.left;
                    float slop = density * 4.0F;
                    if (x >= left - slop) {
                        float right = rect.right;
                        if (x <= slop + right && y >= rect.top && y <= rect.bottom) {
                            boolean selected = row == selectedTrack && k == selectedClip;
                            if (selected && x < density * 14.0F + left) {
                                part = 2;
                            } else if (!selected || !(x > right - density * 14.0F)) {
                                part = 1;
                            }
                            return new int[]{row, k, part};
                        }
                    }
                }
                k++;
            }
        }
        return null;
    }

    public final Clip selectedMidiClip() {
        Track track = midiTrackAt(selectedTrack);
        if (track != null) {
            ArrayList clips = track.clips;
            int clipIndex = this.selectedClip;
            if (clipIndex >= 0 && clipIndex < clips.size()) {
                return (Clip) clips.get(this.selectedClip);
            }
        }
        return null;
    }

    /**
     * Bar height in pixels: 36 dp when title, buttons and padding fit in available, else 62 dp for
     * two rows. updateActionButtons runs first so only the buttons to be shown are measured.
     */
    public final float clipBarHeight(float available) {
        if (!isClipBarShown()) {
            return 0.0F;
        }
        updateActionButtons();
        float titleWidth = clipBarTitle.getPaint().measureText(clipBarTitleText());
        float density = this.density;
        // one row when title and buttons fit side by side, two rows otherwise
        return density * (8.0F * density + (actionButtonsWidth(6.0F * density)
                + (density * 8.0F + (12.0F * density + (4.0F * density + titleWidth)))) <= available ? 36.0F : 62.0F);
    }

    /**
     * Turns recording on or off. Starting captures the punch range; stopping clears the take
     * notice and resets the title. Headers are rebuilt so meter and arm buttons match.
     */
    public final void setRecording(long startTick, boolean recording) {
        this.recording = recording;
        recordingStartTick = startTick;
        recordingPunchRange = recording ? getPunchRange() : null;
        if (!recording) {
            takeNotice = null;
            titleView.setText(R.string.audio_tracks);
        }
        updateRecordButton();
        updateToggleButtons();
        buildTrackHeaders();
        layoutTrackHeaders();
        timelineView.invalidate();
    }

    /**
     * Text width plus 18 dp, at least 40 dp.
     */
    public final int actionButtonWidth(TextView view) {
        float density = this.density;
        return Math.round(Math.max(40.0F * density, density * 18.0F + view.getPaint().measureText(view.getText().toString())));
    }

    /**
     * Loop picker: with group null it lists ungrouped loops and one submenu entry per group; with
     * a group it lists that group's loops, titled by the first one's group label.
     */
    public final void showLoopMenu(ArrayList loops, String group, View anchor) {
        Context context = getContext();
        CardPopupMenu popup = new CardPopupMenu(context, anchor);
        ArrayList items = new ArrayList<>();
        ArrayList groups = new ArrayList<>();
        int size = loops.size();
        int g = 0;
        int k = 0;
        while (k < size) {
            Object o = loops.get(k);
            k++;
            LoopInfo loop = (LoopInfo) o;
            if (group == null && loop.group == null) {
                items.add(loop);
                continue;
            }
            if (group == null && !groups.contains(loop.group)) {
                groups.add(loop.group);
                continue;
            }
            if (group != null && group.equals(loop.group)) {
                items.add(loop);
            }
        }
        String title = context.getString(R.string.loops_clip_change);
        if (group != null) {
            Iterator iterator = items.iterator();
            if (iterator.hasNext()) {
                title = ((LoopInfo) iterator.next()).groupLabel();
            }
        }
        popup.title = title;
        int item = 0;
        PopupMenu menu;
        while (true) {
            int itemCount = items.size();
            menu = popup.menu;
            if (item >= itemCount) {
                break;
            }
            Menu menuBuilder = menu.getMenu();
            int itemId = item + 1;
            menuBuilder.add(0, itemId, item, ((LoopInfo) items.get(item)).nameLabel());
            item = itemId;
        }
        // group entries open a submenu and use ids from 1000 on
        for (; g < groups.size(); g++) {
            String key = "accompaniment.group." + (String) groups.get(g);
            String label = (String) groups.get(g);
            String localized = Localization.lookupStringResource(key);
            if (localized != null) {
                label = localized;
            }
            menu.getMenu().add(1, g + 1000, items.size() + g, ListUtils.concat(label, "  \u203a"));
        }
        popup.itemClickListener = new MenuActionListener(this, groups, anchor, loops, items);
        popup.show();
    }

    /**
     * Visible button widths plus spacing between them: 3 buttons of 60 px with 12 px spacing give
     * 204 px.
     */
    public final float actionButtonsWidth(float spacing) {
        ArrayList buttons = this.actionButtons;
        int size = buttons.size();
        float total = 0.0F;
        int visible = 0;
        int k = 0;
        while (k < size) {
            Object o = buttons.get(k);
            k++;
            TextView view = (TextView) o;
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            total += (float) actionButtonWidth(view);
            visible++;
        }
        visible--;
        return spacing * Math.max(0, visible) + total;
    }

    /**
     * Opens the loop browser unless recording, without a song, or with one already showing;
     * playback is stopped first. The start is the range when one is set, else the last loop's end
     * when asked for, else the cursor.
     */
    public final void openLoopBrowser(int trackIndex, boolean atLastTick, boolean showCategory) {
        ViewGroup root = rootLayout();
        if (root != null && !recording && song != null) {
            LoopLibraryDialog dialog = loopDialog;
            if (dialog == null || dialog.dismissed || !dialog.rootView.isShown()) {
                TrackPanelListener listener = this.listener;
                if (listener != null) {
                    SongEditingActivity activity = ((EditorCallbacks) listener).activity;
                    if (activity.isPlaying) {
                        activity.stopPlayback();
                    }
                }
                long cursor = currentTick();
                long last;
                boolean lastOutsideRange;
                // When the last loop ended at least a bar before the range or at or after its end,
                // the browser continues from it and ignores the range; otherwise the range wins.
                if (atLastTick && (last = this.lastLoopTick) >= 0L && (1920L + last <= rangeStart || last >= rangeEnd)) {
                    lastOutsideRange = true;
                } else {
                    lastOutsideRange = false;
                }
                boolean useRange = hasRange() && !lastOutsideRange;
                long start;
                if (useRange) {
                    start = rangeStart;
                } else if (atLastTick) {
                    start = this.lastLoopTick;
                    if (start < 0L) {
                        start = Math.max(0L, cursor);
                    }
                } else {
                    start = Math.max(0L, cursor);
                }
                long end;
                if (useRange) {
                    end = rangeEnd;
                } else {
                    end = -1L;
                }
                LoopLibraryDialog created = new LoopLibraryDialog(root, song, start, end, trackIndex,
                        new LoopInsertCallback(this, start, end));
                loopDialog = created;
                if (showCategory) {
                    created.setFilter(6, null);
                }
                LoopLibraryDialog current = loopDialog;
                View dialogRoot = current.rootView;
                dialogRoot.setVisibility(View.VISIBLE);
                dialogRoot.bringToFront();
                dialogRoot.post(new LayoutRunnable(current, 0));
            }
        }
    }
}
