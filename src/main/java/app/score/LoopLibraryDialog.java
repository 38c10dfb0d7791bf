/*
 * Lays a loop browser over a parent view group, lists loops and installed packs that match the
 * search text and filter, previews them, and collects the track, fill mode and key used to place
 * the selected loop. The constructor wires the views and listeners and calls refreshList.
 * refreshList picks the selection and calls refreshOptions when the selection changes.
 * refreshOptions rebuilds the choice lists and then runs updateFollowRow and
 * updatePlacementLabels. The preview players and previewingLoopId are shared by previewLoop,
 * stopMediaPlayer and stopPreview. dismiss tears everything down once and detaches the layout and
 * registry listeners added in the constructor.
 */
package app.score;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.handlers.CallbackAdapter;
import input.SearchTextWatcher;
import app.tasks.DelayedReset;
import app.ui4.ClickHandler;
import app.ui4.MenuItemClickListener;
import app.ui4.MultiCheckedChangeListener;
import app.loops.LoopLibrary;
import app.loops.PackInfo;
import app.loops.SongFileUtils;
import app.model.ChordDegrees;
import app.model.Clip;
import app.model.DispatchAdapter;
import app.model.Instrument;
import app.model.InstrumentTables;
import music.Localization;
import app.model.LoopCatalog;
import app.model.LoopInfo;
import app.model.NoteEvent;
import app.model.Score;
import app.model.SongInfo;
import app.model.TempoMarker;
import app.model.Track;
import app.model.Track2;
import app.notes.Note;
import app.notes.RecordedNotesPlayer;
import app.util.compat.BackgroundTaskRunnable;
import app.web.Timeline;
import app.ui3.AppSettings;
import app.ui3.LayoutChangeListener;
import app.util.ListUtils;
import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Loop library panel: lets the user search and filter loops and installed
 * packs, preview them, and choose the target track, fill mode and key with
 * which the selected loop is placed into the score.
 */
public final class LoopLibraryDialog {

    /**
     * RECENT_KEY and FAVOURITES_KEY are passed to LoopCatalog.readRecentList for filter modes 1
     * and 2. LAST_FILL_KEY is read from the "scorecreator" shared preferences in refreshOptions.
     */
    private static final String RECENT_KEY = "loops.recent";
    private static final String FAVOURITES_KEY = "loops.favourites";
    private static final String LAST_FILL_KEY = "loops.fill";

    /** Filter modes. */
    private static final int FILTER_ALL = 0, FILTER_TEMPLATES = 6, FILTER_INSTRUMENTS = 11, FILTER_STYLES = 12;
    /**
     * Modes 1 to 4 appear only as literals: 1 recent, 2 favourites, 3 audio loops only, 4 loops
     * with a source file. FILTER_GROUP matches loop.role, FILTER_INSTRUMENTS matches loop.group
     * and FILTER_STYLES matches loop.groupKey, each against filterValue.
     */
    private static final int FILTER_KITS = 5, FILTER_GROUP = 10;

    /**
     * When endBar is not greater than startBar, no range is selected, and refreshOptions leaves
     * out the "fill range" mode.
     */
    public final long endBar;
    /**
     * Index of the MIDI track the dialog was opened on. refreshOptions preselects it as the target
     * when it is listed for the selected loop.
     */
    public final int trackIndex;
    /**
     * dismiss reaches through host.host to clear the owner's loopDialog reference.
     */
    public final LoopInsertCallback host;
    public final View rootView;
    public final EditText searchField;
    public final TextView filterButton;
    public final ListView loopList;
    public final TextView emptyLabel;
    public final TextView placeButton;
    public final TextView fillButton;
    public final TextView placementLabel;
    public final View keyRow;
    public final TextView keyButton;
    public final View okButton;
    public final View followRow;
    public final Switch followSwitch;
    public final TextView followLabel;
    public final View placeRow;
    public final View fillRow;
    public final TextView kindNote;
    /** True once this dialog is removed from the view tree. */
    public boolean dismissed;
    /**
     * The named modes and the literal modes 1 to 4 are both stored here. refreshList and
     * updateFilterLabel compare against both.
     */
    public int filterMode = FILTER_ALL;
    /**
     * Read only in modes FILTER_GROUP, FILTER_INSTRUMENTS and FILTER_STYLES. FILTER_STYLES calls
     * filterValue.equals, so the value must be non-null in that mode.
     */
    public String filterValue;
    /**
     * Suitable loops come first, then the rest, each group in source order. Replaced with a new
     * list on every refreshList.
     */
    public ArrayList filteredLoops = new ArrayList();
    /** Installed packs matching the current filter, listed after the loops. */
    public ArrayList filteredPacks = new ArrayList();
    /**
     * Added to the LoopLibrary registry in the constructor and removed under the registry's lock
     * in dismiss.
     */
    public final RefreshOnIdleListener registryListener = new RefreshOnIdleListener(this);
    /**
     * Parallel to placeTrackNames. Entry 0 is always -1, meaning a new track. Later entries index
     * into project.audioTracks or project.midiTracks, depending on the loop kind.
     */
    public final ArrayList placeTrackIds = new ArrayList();
    public final ArrayList placeTrackNames = new ArrayList();
    /**
     * Parallel to fillModeNames and holds fill mode codes 0 to 4. selectedFillMode maps
     * fillModeIndex through this list.
     */
    public final ArrayList fillModes = new ArrayList();
    public final ArrayList fillModeNames = new ArrayList();
    /**
     * Entry 0 labels the score's key. Entries 1 to 12 label fixed offsets 0 to 11, which
     * selectedKeyOffset maps to -5..6.
     */
    public final ArrayList keyNames = new ArrayList();
    /**
     * Distinct groupKey values of libraryLoops, in first-seen order, filled by the constructor.
     */
    public final ArrayList kitNames = new ArrayList();
    /**
     * Result of ChordDegrees.collectNotes for the song. Used by the hasEventBefore checks and
     * passed to buildTrack when a preview follows chords.
     */
    public final ArrayList sections;
    public final ArrayList libraryLoops;
    public final ArrayList drumLoops;
    public final Context context;
    public final Score project;
    public final LoopCatalog library;
    public RecordedNotesPlayer notesPlayer;
    public final float density;
    public final long startBar;
    /**
     * placeIndex, fillModeIndex and keyIndex index the parallel choice lists rebuilt by
     * refreshOptions.
     */
    public int placeIndex;
    public int fillModeIndex;
    public int keyIndex;
    public int lastHeight;
    public final LoopListAdapter loopAdapter = new LoopListAdapter(this, 0);
    /**
     * Maps a time-signature string to a Boolean. Because startBar is final, one check per
     * signature is reused for every loop that shares it.
     */
    public final HashMap keyCompatCache = new HashMap();
    public final ViewGroup parentView;
    public LoopInfo selectedLoop;
    public MediaPlayer mediaPlayer;
    public AccompanimentPreviewPlayer accompanimentPlayer;
    /**
     * Built lazily by updatePlacementLabels. suitableCounts maps a loop name to its count of part
     * tracks, and sectionNames holds the non-empty section titles.
     */
    public HashMap suitableCounts;
    public ArrayList sectionNames;
    /**
     * Name of the loop currently previewing, or null. The list adapter is notified whenever it
     * changes.
     */
    public String previewingLoopId;
    public final LayoutChangeListener layoutListener = new LayoutChangeListener(this, 16);
    public final LinearLayout dialogLayout;

    public LoopLibraryDialog(ViewGroup parent, Score song, long startBar, long endBar, int selectedTrack, LoopInsertCallback host) {
        super();
        context = parent.getContext();
        parentView = parent;
        this.host = host;
        this.project = song;
        // Hands the context to Localization, whose string lookups this dialog uses for pack, role
        // and style labels.
        if (context != null) Localization.appContext = context;
        library = LoopCatalog.getInstance();
        // Clamps a negative start to tick 0. endBar is kept as given, so a range only exists when
        // it exceeds the clamped start.
        this.startBar = Math.max(0L, startBar);
        this.endBar = endBar;
        this.trackIndex = selectedTrack;
        // Screen density used by dpToPx. For example, 2.75 turns 16 dp into 44 px.
        density = context.getResources().getDisplayMetrics().density;
        sections = ChordDegrees.collectNotes(song, new Timeline(song));
        libraryLoops = library.listStyleLoops(this.startBar, song);
        drumLoops = new ArrayList();
        // Collects each distinct groupKey of the style loops into kitNames, skipping null keys.
        for (int n = 0, len = libraryLoops.size(); n < len; n++) {
            LoopInfo loop = (LoopInfo) libraryLoops.get(n);
            if (loop.groupKey != null && !kitNames.contains(loop.groupKey)) kitNames.add(loop.groupKey);
        }

        // Inflated with attachToRoot false, then handed to ListUtils.attachDialog, which returns
        // the dialog's LinearLayout.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_loop_library, parent, false);
        dialogLayout = (LinearLayout) ListUtils.attachDialog(-1, -1, parent, rootView, R.id.loLoopLibraryDialog);

        searchField = (EditText) rootView.findViewById(R.id.txtLoopsSearch);
        filterButton = (TextView) rootView.findViewById(R.id.btnLoopsShow);
        loopList = (ListView) rootView.findViewById(R.id.lstLoops);
        emptyLabel = (TextView) rootView.findViewById(R.id.lblLoopsEmpty);
        placeButton = (TextView) rootView.findViewById(R.id.btnLoopsPlace);
        fillButton = (TextView) rootView.findViewById(R.id.btnLoopsFill);
        placementLabel = (TextView) rootView.findViewById(R.id.lblLoopsPlacement);
        keyRow = rootView.findViewById(R.id.rowLoopsKey);
        keyButton = (TextView) rootView.findViewById(R.id.btnLoopsKey);
        okButton = rootView.findViewById(R.id.btnOkLoops);
        followRow = rootView.findViewById(R.id.rowLoopsFollow);
        followSwitch = (Switch) rootView.findViewById(R.id.swLoopsFollow);
        followLabel = (TextView) rootView.findViewById(R.id.lblLoopsFollow);
        placeRow = rootView.findViewById(R.id.rowLoopsPlace);
        fillRow = rootView.findViewById(R.id.rowLoopsFill);
        kindNote = (TextView) rootView.findViewById(R.id.lblLoopsKindNote);
        followSwitch.setOnCheckedChangeListener(new MultiCheckedChangeListener(this, 4));
        loopList.setAdapter(loopAdapter);
        loopList.setOnItemClickListener(new ListItemClickListener(this));
        searchField.addTextChangedListener(new SearchTextWatcher(this, 1));
        searchField.setOnEditorActionListener(new EditorActionHandler(this, 1));
        filterButton.setOnClickListener(new ButtonClickListener(this, 4));
        placeButton.setOnClickListener(new ButtonClickListener(this, 5));
        fillButton.setOnClickListener(new ButtonClickListener(this, 0));
        keyButton.setOnClickListener(new ButtonClickListener(this, 1));
        rootView.findViewById(R.id.btnCancelLoops).setOnClickListener(new ButtonClickListener(this, 2));
        okButton.setOnClickListener(new ButtonClickListener(this, 3));
        View helpButton = rootView.findViewById(R.id.btnLoopsHelp);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new ClickHandler(11, this, host));

        // The layout listener and the registry listener added here must be removed in dismiss,
        // which does both.
        parent.addOnLayoutChangeListener(layoutListener);
        updateFilterLabel();
        LoopLibrary.getInstance().addListener(registryListener);
        LoopLibrary packs = LoopLibrary.getInstance();
        // Starts a background thread named LoopPacksList that runs a task on the pack registry.
        // registryListener then refreshes the list on its own.
        new Thread(new BackgroundTaskRunnable(3, packs, null), "LoopPacksList").start();
        // Fills the list once at open, which also selects the first suitable loop and builds the
        // choice rows.
        refreshList();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex drops those
     * marks, and the result is lowercased with the root locale. For example, "Café" becomes
     * "cafe". A null input becomes "".
     */
    public static String normalizeText(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("[\\p{M}]+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Popup menu opens above its anchor when the anchor sits in the lower
     * half of the root view.
     */
    public static void placeMenuAbove(CardPopupMenu card, View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Compares the anchor's vertical centre in window coordinates with half the root height.
        // For example, with a root 2000 high, an anchor at y 1500 and height 100 has a centre of
        // 1550, which is above 1000, so the menu opens above.
        int anchorY = location[1] + anchor.getHeight() / 2;
        card.showAbove = anchorY > anchor.getRootView().getHeight() / 2;
    }

    /** Bar number shown for a tick, counting from one unless the score has a pickup measure. */
    public final String barLabel(long tick) {
        TempoMarker marker = new Timeline(project).markerAt(tick);
        // With no marker the label is "0". A marker with index 3 shows "4" normally and "3" when
        // the score uses a pickup measure.
        int number = marker == null ? 0 : (project.usePickupMeasure ? marker.index : marker.index + 1);
        return String.valueOf(number);
    }

    public final boolean hasRoomForLoop() {
        // Asks LoopCatalog.findRange for the placement range as start tick and length under the
        // current fill mode. It gets null when no loop is selected or there is no place.
        long[] range = selectedLoop == null ? null : LoopCatalog.findRange(selectedLoop, project, startBar, selectedFillMode(), endBar, new Timeline(project));
        // Without a range, it asks whether sections has an event before a fixed 1920 ticks past
        // startBar. Otherwise it asks about the end of the range, range[0] + range[1].
        return range == null ? ChordDegrees.hasEventBefore(sections, startBar + 1920L) : ChordDegrees.hasEventBefore(sections, range[0] + range[1]);
    }

    /**
     * Removes the dialog and stops any preview; runs only once.
     */
    public final void dismiss() {
        // A second call returns here, so players, listeners and views are released only once.
        if (dismissed) return;
        dismissed = true;
        // Stops every preview player before the view is removed, so no sound outlives the dialog.
        stopPreview();
        hideKeyboard();
        parentView.removeOnLayoutChangeListener(layoutListener);
        LoopLibrary packs = LoopLibrary.getInstance();
        RefreshOnIdleListener listener = registryListener;
        // Synchronizes on the registry object while removing from its listeners list, matching the
        // lock held around that list.
        synchronized (packs) {
            packs.listeners.remove(listener);
        }
        parentView.removeView(rootView);
        // Clears the owner's reference to this dialog after the view has left the tree.
        host.host.loopDialog = null;
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * density);
    }

    public final int selectedFillMode() {
        // An index outside fillModes yields mode 0, the same code as the first entry in every list
        // refreshOptions builds.
        return fillModeIndex < 0 || fillModeIndex >= fillModes.size() ? 0 : (Integer) fillModes.get(fillModeIndex);
    }

    /**
     * True when the selected MIDI chord loop is set to follow the chords and
     * there is room for it.
     */
    public final boolean canFollowSection() {
        // The follow switch counts only for MIDI chord loops. It also needs hasRoomForLoop, so a
        // checked switch is ignored when there is no room.
        return selectedLoop != null
                && selectedLoop.isMidiChord() && followSwitch.isChecked() && hasRoomForLoop();
    }

    public final String kitDisplayName(String keyword) {
        // Linear scan of the catalog for the first loop whose group equals the keyword. Its group
        // label is returned, or the keyword itself when none matches.
        ArrayList entries = library.catalogEntries;
        for (int n = 0, len = entries.size(); n < len; n++) {
            LoopInfo loop = (LoopInfo) entries.get(n);
            if (loop.group.equals(keyword)) return loop.groupLabel();
        }
        return keyword;
    }

    public final void hideKeyboard() {
        // Uses the search field's window token. The null check skips hiding when the system
        // service is unavailable, but focus is still cleared.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View target = searchField;
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        target.clearFocus();
    }

    /**
     * True when the selected kit is set to follow the chords and the score has
     * chord events to follow.
     */
    public final boolean hasFollowSections() {
        // Passing Long.MAX_VALUE as the bound asks whether sections has any event at all.
        return selectedLoop != null && selectedLoop.instrument != null && followSwitch.isChecked() && ChordDegrees.hasEventBefore(sections, Long.MAX_VALUE);
    }

    /**
     * Rebuilds the loop and pack lists from the search text and filter, and
     * keeps the selected loop when it is still listed.
     */
    public final void refreshList() {
        // The search text is trimmed and normalized once, so each candidate's labels go through
        // the same accent and case folding before contains is checked.
        String filter = normalizeText(searchField.getText().toString().trim());
        ArrayList fromAll = library.catalogEntries;
        ArrayList templates = library.templates;
        // With search text, the default source is the catalog plus style loops, drum loops and
        // templates. Without it, the default is the catalog alone.
        if (filter.length() > 0) {
            fromAll = new ArrayList(library.catalogEntries);
            fromAll.addAll(libraryLoops);
            fromAll.addAll(new ArrayList(drumLoops));
            fromAll.addAll(templates);
        }
        ArrayList source = fromAll;
        // Modes 1, 2, 5, 6 and 12 replace the source. Modes 3, 4, 10 and 11 keep the default
        // source and filter each loop in the loop below.
        if (filterMode == FILTER_KITS) {
            source = new ArrayList(drumLoops);
        } else if (filterMode == FILTER_TEMPLATES) {
            source = templates;
        } else if (filterMode == FILTER_STYLES) {
            source = new ArrayList();
            for (int n = 0, len = drumLoops.size(); n < len; n++) {
                Object item = drumLoops.get(n);
                LoopInfo loop = (LoopInfo) item;
                if (filterValue.equals(loop.groupKey)) source.add(loop);
            }
            for (int n = 0, len = libraryLoops.size(); n < len; n++) {
                Object item = libraryLoops.get(n);
                LoopInfo loop = (LoopInfo) item;
                if (filterValue.equals(loop.groupKey)) source.add(loop);
            }
        } else if (filterMode == 1 || filterMode == 2) {
            source = new ArrayList();
            // Stored ids are resolved against the score at startBar. Ids that resolve to null are
            // dropped, so stale entries simply vanish from the list.
            ArrayList ids = filterMode == 1 ? LoopCatalog.readRecentList(RECENT_KEY) : LoopCatalog.readRecentList(FAVOURITES_KEY);
            for (int n = 0, len = ids.size(); n < len; n++) {
                LoopInfo resolved = library.resolveLoop((String) ids.get(n), project, startBar);
                if (resolved != null) source.add(resolved);
            }
        }
        ArrayList suitable = new ArrayList();
        ArrayList rest = new ArrayList();
        // Sorts each surviving loop into suitable or rest, so the list shows suitable loops first
        // without changing relative order.
        for (int n = 0, len = source.size(); n < len; n++) {
            LoopInfo loop = (LoopInfo) source.get(n);
            if (filterMode == FILTER_GROUP && !loop.role.equals(filterValue)) continue;
            if (filterMode == 3 && !loop.isAudio()) continue;
            if (filterMode == 4 && loop.sourceFile == null) continue;
            if (filterMode == FILTER_INSTRUMENTS && !loop.group.equals(filterValue)) continue;
            // Matches the normalized name, role and group labels joined by spaces. For example, a
            // search "Pop" becomes "pop" and matches a loop labelled "Pop Groove Drums".
            if (filter.length() == 0 || normalizeText(loop.nameLabel() + " " + loop.roleLabel() + " " + loop.groupLabel()).contains(filter)) (isSuitable(loop) ? suitable : rest).add(loop);
        }
        filteredLoops = new ArrayList(suitable);
        filteredLoops.addAll(rest);
        ArrayList packMatches = new ArrayList();
        boolean groupOnly = filterMode == FILTER_INSTRUMENTS;
        // Packs are listed only for modes 0, 3, 4 and FILTER_INSTRUMENTS.
        boolean wantPacks = filterMode == 0 || filterMode == 3 || filterMode == 4 || groupOnly;
        if (wantPacks) {
            LoopLibrary registry = LoopLibrary.getInstance();
            ArrayList packs = registry.getPacks();
            for (int n = 0, len = packs.size(); n < len; n++) {
                PackInfo pack = (PackInfo) packs.get(n);
                int packStatus = registry.getStatus(pack);
                ArrayList groups = pack.sounds;
                // Skips sound banks and packs whose registry status is 3 or 4. In
                // FILTER_INSTRUMENTS mode it also skips packs whose sounds list lacks filterValue.
                // The && binds before the ||.
                if (pack.isSoundBank() || packStatus == 3 || packStatus == 4 || groupOnly && !groups.contains(filterValue)) continue;
                // With search text, a pack matches on its localized name, falling back to its id,
                // plus the localized label of each group, each falling back to the raw group.
                if (filter.length() > 0) {
                    String packName = pack.id;
                    String localizedName = Localization.lookupStringResource(pack.path);
                    if (localizedName != null) packName = localizedName;
                    StringBuilder haystack = new StringBuilder(packName);
                    for (int g = 0, glen = groups.size(); g < glen; g++) {
                        Object gobj = groups.get(g);
                        String group = (String) gobj;
                        haystack.append(' ');
                        String groupLabel = Localization.lookupStringResource("loops.group." + group);
                        if (groupLabel != null) group = groupLabel;
                        haystack.append(group);
                    }
                    if (!normalizeText(haystack.toString()).contains(filter)) continue;
                }
                packMatches.add(pack);
            }
        }
        filteredPacks = packMatches;
        // 0 is View.VISIBLE and 8 is View.GONE, so the empty label shows only when both loops and
        // packs are empty.
        int visible = filteredLoops.isEmpty() && filteredPacks.isEmpty() ? 0 : 8;
        emptyLabel.setVisibility(visible);
        loopAdapter.notifyDataSetChanged();
        int keep = -1;
        // Keeps the current selection when a loop with the same name is still listed, rebinding to
        // the new object from this refresh.
        for (int n = 0; selectedLoop != null && n < filteredLoops.size(); n++) {
            LoopInfo candidate = (LoopInfo) filteredLoops.get(n);
            if (candidate.loopName.equals(selectedLoop.loopName)) {
                keep = n;
                break;
            }
        }
        // A kept selection leaves the choice rows untouched, so the user's track, fill and key
        // picks survive a search edit.
        if (keep >= 0) {
            selectedLoop = (LoopInfo) filteredLoops.get(keep);
        } else {
            // Otherwise it selects the first suitable loop, or none. The choice rows are rebuilt
            // and the list scrolls to the top.
            selectedLoop = suitable.isEmpty() ? null : (LoopInfo) suitable.get(0);
            refreshOptions();
            loopList.setSelection(0);
        }
        rootView.post(new LayoutRunnable(this, 0));
    }

    /**
     * Refreshes the target track, fill mode and key choices for the selected
     * loop: "New track" plus the tracks of the matching kind, preselecting the
     * track the dialog was opened on.
     */
    public final void refreshOptions() {
        placeTrackIds.clear();
        placeTrackNames.clear();
        // Index 0 is always the new-track entry, so placeTrackNames.get(0) below always exists.
        placeTrackIds.add(Integer.valueOf(-1));
        if (selectedLoop != null && selectedLoop.isAudio()) {
            placeTrackNames.add(context.getString(R.string.loops_place_new_audio_track));
            for (int n = 0; n < project.audioTracks.size(); n++) {
                placeTrackIds.add(Integer.valueOf(n));
                placeTrackNames.add(((Track2) project.audioTracks.get(n)).name);
            }
            // Audio loops always start on "new audio track" regardless of trackIndex.
            placeIndex = 0;
            placeButton.setText((CharSequence) placeTrackNames.get(0));
        } else {
            placeTrackNames.add(context.getString(R.string.loops_place_new_track));
            // Lists only MIDI tracks whose drum flag matches the loop's. The selectedLoop check
            // inside the loop condition keeps a null selection from listing any track.
            for (int n = 0; selectedLoop != null && n < project.midiTracks.size(); n++) if ((((Track) project.midiTracks.get(n)).instrument == Instrument.DRUM) == selectedLoop.isDrums()) {
                placeTrackIds.add(Integer.valueOf(n));
                placeTrackNames.add(((Track) project.midiTracks.get(n)).name);
            }
            // indexOf gives -1 when the opening track is not listed, which Math.max turns into 0.
            // For example, with tracks piano 0, drums 1 and bass 2 and a non-drum loop, the ids
            // are [-1, 0, 2], and trackIndex 2 selects index 2.
            placeIndex = Math.max(0, placeTrackIds.indexOf(Integer.valueOf(trackIndex)));
            placeButton.setText((CharSequence) placeTrackNames.get(placeIndex));
        }

        fillModes.clear();
        fillModeNames.clear();
        if (selectedLoop != null && selectedLoop.isOneShot()) {
            // A one-shot is placed at a bar, or at every section when the score has any.
            fillModes.add(Integer.valueOf(0));
            fillModeNames.add(context.getString(selectedLoop.isEnding() ? R.string.loops_fill_before_bar : R.string.loops_fill_at_bar));
            // Mode 4, placement at sections, is offered only when the score has chord changes.
            if (!LoopCatalog.findChordChanges(project).isEmpty()) {
                fillModes.add(Integer.valueOf(4));
                fillModeNames.add(context.getString(selectedLoop.isEnding() ? R.string.loops_fill_before_sections : R.string.loops_fill_at_sections));
            }
            fillModeIndex = 0;
            fillButton.setText((CharSequence) fillModeNames.get(0));
        } else {
            fillModes.add(Integer.valueOf(0));
            fillModeNames.add(context.getString(R.string.loops_fill_once));
            fillModes.add(Integer.valueOf(1));
            fillModeNames.add(context.getString(R.string.loops_fill_section));
            // Mode 2, fill range, exists only when a range is selected.
            if (endBar > startBar) {
                fillModes.add(Integer.valueOf(2));
                fillModeNames.add(context.getString(R.string.loops_fill_range));
            }
            fillModes.add(Integer.valueOf(3));
            fillModeNames.add(context.getString(R.string.loops_fill_score));
            // A selected range preselects "fill range", otherwise the last used fill mode.
            int saved = endBar <= startBar ? AppSettings.appContext.getSharedPreferences("scorecreator", 0).getInt(LAST_FILL_KEY, 0) : 2;
            // A saved mode that is not offered gives indexOf -1 and falls back to index 0. For
            // example, a saved mode 2 with no range selected falls back to mode 0.
            int saved_index = fillModes.indexOf(Integer.valueOf(saved));
            fillModeIndex = Math.max(0, saved_index);
            fillButton.setText((CharSequence) fillModeNames.get(fillModeIndex));
        }

        // Each new selection turns following back on.
        followSwitch.setChecked(true);
        // Each new selection resets the key to the score's key, so keyIndex is 0 before the bounds
        // check below.
        keyIndex = 0;
        keyNames.clear();
        // Key choices are built only for non-drum loops that are MIDI, or audio with a groupName.
        // Entry 0 shows the score key computed at startBar.
        if (selectedLoop != null && !selectedLoop.isDrums() && (!selectedLoop.isAudio() || selectedLoop.groupName != null)) {
            keyNames.add(context.getString(R.string.loops_key_score, LoopCatalog.keyLabel(selectedLoop, LoopCatalog.keyOffset(selectedLoop, project, startBar, null))));
            for (int n = 0; n < 12; n++) keyNames.add(LoopCatalog.keyLabel(selectedLoop, n));
            int keepKey = keyIndex <= 0 || keyIndex > 12 ? 0 : keyIndex;
            keyIndex = keepKey;
            keyButton.setText((CharSequence) keyNames.get(keyIndex));
        }
        updateFollowRow();
        updatePlacementLabels();
        rootView.post(new LayoutRunnable(this, 0));
    }

    /**
     * Sets the mode and value together, relabels the filter button and rebuilds the list. Modes 10
     * to 12 need a non-null value.
     */
    public final void setFilter(int mode, String value) {
        filterMode = mode;
        filterValue = value;
        updateFilterLabel();
        refreshList();
    }

    /**
     * Key offset for the selected loop: the score's key when none is chosen,
     * otherwise the chosen key mapped to -5..6 semitones.
     */
    public final int selectedKeyOffset() {
        // Drums and a null selection have no key offset.
        if (selectedLoop == null || selectedLoop.isDrums()) return 0;
        if (keyIndex <= 0) return LoopCatalog.keyOffset(selectedLoop, project, startBar, null);
        // Maps fixed choices 1 to 12 to offsets 0 to 11, then wraps those above 6 down by 12. For
        // example, keyIndex 9 gives 8 and then -4, while keyIndex 7 gives 6.
        int fixed = keyIndex - 1;
        return fixed > 6 ? fixed - 12 : fixed;
    }

    public final void showMenu(View button, String title, ArrayList labels, int selected, IndexCallback2 listener) {
        // Hides the keyboard first so the popup is not laid out under it.
        hideKeyboard();
        CardPopupMenu card = new CardPopupMenu(context, button);
        card.title = title;
        // Menu item ids are list positions plus one, and the checked id uses the same shift for
        // the selected index.
        for (int n = 0; n < labels.size(); n++) card.menu.getMenu().add(0, n + 1, n, (CharSequence) labels.get(n));
        card.addCheckedIds(selected + 1);
        card.itemClickListener = new MenuItemClickListener(listener, 3);
        placeMenuAbove(card, button);
        card.show();
    }

    /**
     * Starts the preview of a loop, stopping any preview already playing.
     */
    public final void previewLoop(LoopInfo loop) {
        // The notes player is created on first use and kept for the dialog's life, along with its
        // callback.
        if (notesPlayer == null) {
            notesPlayer = new RecordedNotesPlayer();
            notesPlayer.listener = new CallbackAdapter(this, 26);
        }
        // Stops all three players first, so at most one preview plays at a time.
        notesPlayer.stopPlayback();
        stopMediaPlayer();
        if (accompanimentPlayer != null) accompanimentPlayer.clearPreviews();
        // Kit branch: previews a copy of the score whose MIDI tracks are the project's tracks plus
        // the kit's part tracks. Loops other than the selection always build their parts with
        // following on.
        if (loop.instrument != null) {
            if (accompanimentPlayer == null)
                accompanimentPlayer = new AccompanimentPreviewPlayer(new File(context.getCacheDir(), "loops"), new LoopPreviewCallback(this));
            Score base = new Score(project);
            ArrayList parts = Track.copyTracks(project.midiTracks);
            parts.addAll(library.buildPartTracks(loop.instrument, project, loop == selectedLoop ? hasFollowSections() : true));
            base.midiTracks = parts;
            previewingLoopId = loop.loopName;
            AccompanimentPreviewPlayer player = accompanimentPlayer;
            DispatchAdapter request = new DispatchAdapter(base, 6);
            player.clearPreviews();
            // Bumps the player's generation and hands the new number, with the request, to a
            // background thread. previewingLoopId is already set before that thread runs.
            int generation = ++player.generation;
            new Thread(new DelayedReset(player, request, generation, 3)).start();
            loopAdapter.notifyDataSetChanged();
            return;
        }
        // Template branch: solo templates play nothing, so started stays false and
        // previewingLoopId is cleared.
        if (loop.styleInfo != null) {
            boolean started = false;
            if (!loop.styleInfo.solo) {
                ArrayList notes = new ArrayList();
                if (loop.styleInfo.drum) {
                    LoopInfo groove = library.findLoop("drums.pop.groove-a");
                    Clip beat;
                    if (groove != null) {
                        // Builds one groove loop from the catalog as the drum sample, sized by its
                        // beatNumerator times its ticksPerBar. If the groove is missing, no notes
                        // are played.
                        long length = (long) groove.beatNumerator * groove.ticksPerBar();
                        beat = library.buildTrack(groove, 0L, length, 0, false, null);
                    } else {
                        beat = null;
                    }
                    ArrayList events = beat != null ? beat.events : new ArrayList();
                    for (int n = 0, len = events.size(); n < len; n++) {
                        NoteEvent event = (NoteEvent) events.get(n);
                        notes.add(new Note(event.pitch, event.tick, Math.max(1, event.duration)));
                        ((Note) notes.get(notes.size() - 1)).velocity = event.velocity;
                    }
                } else {
                    boolean bass = "bass".equals(loop.styleInfo.description);
                    int root = bass ? 36 : 60;
                    // Semitone offsets above the root, played as six notes 240 ticks apart and 220
                    // ticks long. Bass templates use root 36 and the rest use 60.
                    int[] arp = new int[]{0, 4, 7, 12, 7, 4};
                    for (int n = 0; n < arp.length; n++) {
                        Note note = new Note(root + arp[n], n * 240, 220);
                        note.velocity = 90;
                        notes.add(note);
                    }
                    // For non-bass templates, n steps 0, 4, 7 and stops at 10. This adds three
                    // notes at tick 1440, each lasting 1440 ticks, after the arpeggio.
                    for (int n = 0; n <= 7 && !bass; n += n == 0 ? 4 : 3) {
                        Note note = new Note(root + n, 6 * 240, 6 * 240);
                        note.velocity = 84;
                        notes.add(note);
                    }
                }
                notesPlayer.configureSynth(loop.styleInfo.toTrack());
                // Template previews always play at 100 bpm, regardless of the score's tempo.
                started = notesPlayer.startPlayback(notes, 100.0);
            }
            previewingLoopId = started ? loop.loopName : null;
            loopAdapter.notifyDataSetChanged();
            return;
        }
        // Starts from the loop's beatCount. It is replaced by the tempo marker's bpm at startBar
        // when that is positive, otherwise by the score tempo when that is positive.
        double bpm = loop.beatCount;
        TempoMarker active = new Timeline(project).markerAt(startBar);
        if (active != null && active.bpm > 0) bpm = active.bpm;
        else if (project.tempo > 0) bpm = project.tempo;
        // The selected loop uses the chosen key. Other loops use the score's key at startBar.
        int key = loop == selectedLoop ? selectedKeyOffset() : LoopCatalog.keyOffset(loop, project, startBar, null);
        if (loop.isAudio()) {
            try {
                mediaPlayer = new MediaPlayer();
                SongFileUtils.setLoopDataSource(mediaPlayer, context, loop);
                // One-shots play once. Other audio loops repeat until stopped.
                mediaPlayer.setLooping(!loop.isOneShot());
                mediaPlayer.prepare();
                PlaybackParams params = new PlaybackParams();
                // Speed is the tempo ratio clamped to 0.25..4. For example, a score at 120 bpm
                // with a loop of beatCount 100 plays at 1.2. Math.max(1, …) avoids dividing by
                // zero.
                params.setSpeed((float) Math.max(0.25, Math.min(4.0, bpm / Math.max(1, loop.beatCount))));
                // Pitch shifts only when groupName is set, by 2 to the power key/12. For example,
                // key -5 gives about 0.749.
                params.setPitch(loop.groupName == null ? 1.0f : (float) Math.pow(2.0, key / 12.0));
                mediaPlayer.setPlaybackParams(params);
                String id = loop.loopName;
                mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, id));
                mediaPlayer.start();
                previewingLoopId = loop.loopName;
            } catch (Exception ex) {
                stopMediaPlayer();
                previewingLoopId = null;
            }
            loopAdapter.notifyDataSetChanged();
            return;
        }
        // The MIDI preview repeats the loop for about eight seconds, limited by the room it has.
        long loopTicks = (long) loop.beatNumerator * loop.ticksPerBar();
        // Treats 480 ticks as one beat. For example, 1920 loop ticks at 120 bpm last 2 seconds,
        // ceil(8 / 2) gives 4 repeats, and the preview spans 7680 ticks. Math.max(0.1, …) bounds
        // the repeat count.
        double secondsPerBar = loopTicks / 480.0 * 60.0 / bpm;
        int previewLoops = Math.max(1, (int) Math.ceil(8.0 / Math.max(0.1, secondsPerBar)));
        // Fill mode 3 with endBar -1 asks for the range across the score from startBar.
        long[] range = LoopCatalog.findRange(loop, project, startBar, 3, -1L, new Timeline(project));
        long from = range == null ? startBar : range[0];
        // Without a range, the preview starts at startBar with all repeats. With one, the length
        // is capped at the range's length.
        long duration = range == null ? previewLoops * loopTicks : Math.min(range[1], previewLoops * loopTicks);
        // Chord following needs a range and a MIDI chord loop. The selection uses
        // canFollowSection, and others need a section event before the preview ends.
        boolean followChords = range != null && loop.isMidiChord() && (loop == selectedLoop ? canFollowSection() : ChordDegrees.hasEventBefore(sections, from + duration));
        // Builds at least one full loop even when the range is shorter.
        Clip beat = library.buildTrack(loop, from, Math.max(loopTicks, duration), key, followChords, sections);
        ArrayList notes = new ArrayList();
        ArrayList events = beat.events;
        for (int n = 0, len = events.size(); n < len; n++) {
            NoteEvent event = (NoteEvent) events.get(n);
            Note note = new Note();
            // Adds the clip's transpose and clamps the result to the MIDI pitch range 0..127.
            note.pitch = Math.max(0, Math.min(127, event.pitch + beat.transpose));
            note.tick = event.tick;
            // A zero or negative event duration becomes 1 tick, so every note sounds.
            note.duration = Math.max(1, event.duration);
            note.velocity = event.velocity;
            notes.add(note);
        }
        notesPlayer.isDrum = loop.isDrums();
        Instrument type = LoopCatalog.getInstrumentType(loop);
        // The program comes from InstrumentTables for the loop's instrument type and repeat value,
        // stored one lower.
        notesPlayer.program = InstrumentTables.resolveProgram(InstrumentTables.nextProgram(loop.repeat - 1, LoopCatalog.getInstrumentType(loop)), type) - 1;
        previewingLoopId = notesPlayer.startPlayback(notes, bpm) ? loop.loopName : null;
        loopAdapter.notifyDataSetChanged();
    }

    public final void stopMediaPlayer() {
        // stop throws IllegalStateException when the player never started, so that is ignored.
        // release still runs and the field is nulled, so a second call does nothing.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                // Was not started - fine.
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public final void stopPreview() {
        // Clears the id before stopping the players, so the adapter refresh at the end shows no
        // loop playing.
        previewingLoopId = null;
        if (accompanimentPlayer != null) accompanimentPlayer.clearPreviews();
        if (notesPlayer != null) notesPlayer.stopPlayback();
        stopMediaPlayer();
        loopAdapter.notifyDataSetChanged();
    }

    /**
     * True when the loop fits the score at the start position; results are
     * cached by time signature.
     */
    public final boolean isSuitable(LoopInfo loop) {
        // Templates and one-shots are always suitable and skip the cache.
        if (loop.styleInfo != null || loop.isOneShot()) return true;
        String key = loop.timeSignature();
        HashMap cache = keyCompatCache;
        Boolean cached = (Boolean) cache.get(key);
        if (cached == null) {
            Timeline timeline = new Timeline(project);
            // Checks the loop against the tempo marker of the segment at startBar. A negative
            // segment index makes the loop unsuitable. The first loop checked decides the cached
            // answer for its time signature.
            int section = LoopCatalog.findSegmentIndex(startBar, timeline, project);
            boolean suitable = section >= 0 && LoopCatalog.matchesChord(loop, (TempoMarker) ((ArrayList) timeline.markers).get(section), project);
            cached = Boolean.valueOf(suitable);
            cache.put(key, cached);
        }
        return cached.booleanValue();
    }

    /**
     * Shows the follow, key, place and fill rows that apply to the selected loop.
     */
    public final void updateFollowRow() {
        // The follow row appears only for MIDI chord loops. The switch is enabled only when there
        // is room, and the label explains a disabled switch.
        boolean followable = selectedLoop != null && selectedLoop.isMidiChord();
        boolean doable = followable && hasRoomForLoop();
        followRow.setVisibility(followable ? View.VISIBLE : View.GONE);
        followSwitch.setEnabled(doable);
        followSwitch.setAlpha(doable ? 1.0f : 0.5f);
        followLabel.setVisibility(doable ? View.GONE : View.VISIBLE);
        // Hides the key row with no selection, for drums, while following chords, and for audio
        // loops without a groupName.
        keyRow.setVisibility(selectedLoop == null || selectedLoop.isDrums() || canFollowSection() || selectedLoop.isAudio() && selectedLoop.groupName == null ? View.GONE : View.VISIBLE);
        boolean audioLoop = selectedLoop != null && selectedLoop.instrument != null;
        boolean multiSound = selectedLoop != null && selectedLoop.styleInfo != null;
        // Kits (instrument set) and templates (styleInfo set) override the rows above. The follow
        // row stays only for kits, enabled when sections has any event.
        if (audioLoop || multiSound) {
            // Kits and templates are always written to new tracks.
            boolean multiSection = audioLoop && ChordDegrees.hasEventBefore(sections, Long.MAX_VALUE);
            placeRow.setVisibility(View.GONE);
            fillRow.setVisibility(View.GONE);
            keyRow.setVisibility(View.GONE);
            followRow.setVisibility(audioLoop ? View.VISIBLE : View.GONE);
            followSwitch.setEnabled(multiSection);
            followSwitch.setAlpha(multiSection ? 1.0f : 0.5f);
            followLabel.setVisibility(multiSection ? View.GONE : View.VISIBLE);
        } else {
            placeRow.setVisibility(View.VISIBLE);
            fillRow.setVisibility(View.VISIBLE);
        }
        kindNote.setVisibility(audioLoop || multiSound ? View.VISIBLE : View.GONE);
    }

    /**
     * Describes where the selected loop will be placed and enables OK only
     * when it can be placed.
     */
    public final void updatePlacementLabels() {
        // First case covers kits and templates. Templates always allow OK. Kits allow it only when
        // at least one part track fits.
        if (selectedLoop != null && (selectedLoop.instrument != null || selectedLoop.styleInfo != null)) {
            boolean enabled = true;
            if (selectedLoop.styleInfo != null) {
                kindNote.setText(selectedLoop.styleInfo.solo ? R.string.loops_template_note_audio : R.string.loops_template_note_midi);
                kindNote.setTextColor(context.getColor(R.color.form_field_title));
            } else {
                // Section titles are built once per dialog from LoopCatalog.buildSections, keeping
                // only non-empty titles.
                if (suitableCounts == null) {
                    suitableCounts = new HashMap();
                    sectionNames = new ArrayList();
                    ArrayList chords = LoopCatalog.buildSections(project, new Timeline(project));
                    for (int n = 0; n < chords.size(); n++) {
                        SongInfo section = (SongInfo) chords.get(n);
                        if (section.title.length() > 0) sectionNames.add(section.title);
                    }
                }
                // The count of part tracks is computed once per loop name, with following on, and
                // cached in suitableCounts.
                Integer fits = (Integer) suitableCounts.get(selectedLoop.loopName);
                if (fits == null) {
                    fits = Integer.valueOf(library.buildPartTracks(selectedLoop.instrument, project, true).size());
                    suitableCounts.put(selectedLoop.loopName, fits);
                }
                ArrayList sects = new ArrayList(sectionNames);
                if (fits.intValue() == 0) kindNote.setText(
                        context.getString(R.string.loops_unsuitable, selectedLoop.timeSignature()));
                else if (!sects.isEmpty()) {
                    ArrayList orig = sects;
                    // Lists at most eight section names, then an ellipsis. For example, ten names
                    // show the first eight followed by "…".
                    if (sects.size() > 8) {
                        orig = new ArrayList(sects.subList(0, 8));
                        orig.add("\u2026");
                    }
                    kindNote.setText(
                            context.getString(R.string.loops_kit_note_sections, fits,
                                    TextUtils.join(", ", orig)));
                } else {
                    kindNote.setText(context.getString(R.string.loops_kit_note_whole, fits));
                }
                kindNote.setTextColor(fits.intValue() > 0
                        ? context.getColor(R.color.form_field_title)
                        : context.getColor(R.color.sc_warning_text));
                if (fits.intValue() <= 0) enabled = false;
            }
            okButton.setEnabled(enabled);
            okButton.setAlpha(enabled ? 1.0f : 0.4f);
            return;
        }
        // Second case covers one-shots. Mode 4 places at every chord change, and any other mode
        // places at the tempo marker covering startBar.
        if (selectedLoop != null && selectedLoop.isOneShot()) {
            boolean structural = selectedFillMode() == 4;
            TempoMarker section = new Timeline(project).markerAt(startBar);
            boolean sectionless = !structural && section == null;
            ArrayList changes = LoopCatalog.findChordChanges(project);
            // Ending one-shots cannot be placed before tick 0, so a change at tick 0 is dropped
            // from the list used for the count.
            if (selectedLoop.isEnding()) changes.remove(Long.valueOf(0));
            long tick = structural ? 0 : section == null ? 0 : section.position;
            // An ending needs room before it: at least one remaining change in mode 4, or a marker
            // position above 0. Other one-shots only need a marker or mode 4.
            boolean fits = !sectionless && (!selectedLoop.isEnding() || (structural ? !changes.isEmpty() : tick > 0));
            placementLabel.setText(sectionless ? context.getString(R.string.loops_no_place) : !fits ? context.getString(R.string.loops_oneshot_no_room) : structural ? context.getString(R.string.loops_sections_count, changes.size()) : context.getString(selectedLoop.isEnding() ? R.string.loops_ends_at_bar : R.string.loops_bar, barLabel(tick)));
            placementLabel.setTextColor(fits ? context.getColor(R.color.form_field_title) : context.getColor(R.color.sc_warning_text));
            okButton.setEnabled(fits);
            okButton.setAlpha(fits ? 1.0f : 0.4f);
            return;
        }
        // Last case covers ordinary loops. The label shows the first and last bar of the range,
        // and OK is enabled only when a range exists.
        long[] range = selectedLoop == null ? null : LoopCatalog.findRange(selectedLoop, project, startBar, selectedFillMode(), endBar, new Timeline(project));
        if (selectedLoop == null) placementLabel.setText("");
        else if (range == null) placementLabel.setText(R.string.loops_no_place);
        else {
            String first = barLabel(range[0]);
            // The last bar is the one holding the range's final tick. For example, range [3840,
            // 7680] ends at tick 11519. When both labels match, a single bar is shown.
            String last = barLabel(range[0] + range[1] - 1);
            placementLabel.setText(first.equals(last) ? context.getString(R.string.loops_bar, first) : context.getString(R.string.loops_bars, first, last));
        }
        // The warning colour is used only when a loop is selected but has no place.
        placementLabel.setTextColor(range != null || selectedLoop == null ? context.getColor(R.color.form_field_title) : context.getColor(R.color.sc_warning_text));
        okButton.setEnabled(range != null);
        okButton.setAlpha(range != null ? 1.0f : 0.4f);
    }

    /**
     * Shows the current filter on the filter button.
     */
    public final void updateFilterLabel() {
        switch (filterMode) {
            case 1:
                filterButton.setText(R.string.loops_filter_recent);
                break;
            case 2:
                filterButton.setText(R.string.loops_filter_favourites);
                break;
            case 3:
                filterButton.setText(R.string.loops_filter_audio);
                break;
            case 4:
                filterButton.setText(R.string.loops_filter_downloaded);
                break;
            case FILTER_KITS:
                filterButton.setText(R.string.loops_filter_kits);
                break;
            case FILTER_TEMPLATES:
                filterButton.setText(R.string.loops_filter_templates);
                break;
            case FILTER_GROUP:
                String role = filterValue;
                // Roles and styles show their localized string when one exists, otherwise the raw
                // filterValue.
                String fallback = Localization.lookupStringResource("loops.role." + role);
                filterButton.setText(fallback == null ? role : fallback);
                break;
            case FILTER_INSTRUMENTS:
                // Instrument filters show the group label of the first catalog loop in that group.
                filterButton.setText(kitDisplayName(filterValue));
                break;
            case FILTER_STYLES:
                String name = filterValue;
                String resource = Localization.lookupStringResource("accompaniment.group." + name);
                filterButton.setText(resource == null ? name : resource);
                break;
            default:
                filterButton.setText(R.string.loops_filter_all);
                break;
        }
    }
}
