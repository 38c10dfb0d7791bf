/*
 * Builds and runs a dialog that gathers chord-suggestion mode, harmony, density, style,
 * instruments, ending, intro and outro choices, and turns them into a SongSettings. The
 * constructor inflates the layout, creates two harmony tiles and three density tiles, and attaches
 * listeners built from this dialog and the preview controller. Each value setter refreshes its
 * widgets and calls notifyChanged only when the value really changed; notifyChanged restarts the
 * preview from buildSettings only while previewPlaying is true. A style change also rewrites the
 * tempo note and the genre, meter and tempo summary, and neither does anything until sheet is set.
 * saveRecentStyle keeps recently used style names in shared preferences as a comma-joined list.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.DispatchAdapter;
import app.model.Duration;
import app.model.InstrumentTables;
import app.model.Score;
import app.model.SongSettings;
import app.model.ImageTintHolder;
import app.model.StyleCatalog;
import app.model.Staff;
import app.ui3.LayoutChangeListener;
import app.ui4.MultiClickListener;
import app.ui4.SongPreviewController;
import app.view.FormViewUtils;
import app.chips.ChipSelector;
import app.util.ListUtils;
import parcel.ItemSelectedListener;
import layout.AccompanimentTileRow;

public final class AccompanimentDialog {
    public final View root;
    public final TextView titleLabel;
    public final View chordsRow;
    public final TextView simpleChordsLabel;
    public final TextView advancedChordsLabel;
    public final TextView chordsNote;
    public final TextView styleValue;
    public final InstrumentIconView[] harmonyTiles;
    public final InstrumentIconView[] densityTiles;
    public final ChipSelector instrumentChips;
    public final TextView styleMeta;
    public final Switch styleSettingsSwitch;
    public final TextView styleSettingsNote;
    public final Spinner endingSpinner;
    public final Spinner introSpinner;
    public final TextView introFixedLabel;
    public final Spinner outroSpinner;
    public final TextView outroFixedLabel;
    public final Spinner outroChordsSpinner;
    public final View outroChordsRow;
    public final TextView measuresLabel;
    public final Button previewButton;
    public final Button doneButton;
    public final Context context;
    public final SongPreviewController listener;
    public final View dialogContainer;
    /**
     * Last width requested through setWidthDp, in dp, before it is fitted to the parent.
     */
    public int widthDp;
    /**
     * Only 1 selects advanced chord suggestions in setSuggestMode, and any other value counts as
     * simple. The value is passed unchanged to startPreview.
     */
    public int suggestMode = 0;
    /**
     * False lights harmony tile 0 and true lights tile 1; buildSettings maps it to the feel
     * "simple" or "rich".
     */
    public boolean richHarmony;
    public String style = "ballad";
    /**
     * Index of the lit density tile and of SongSettings.DENSITY_NAMES in buildSettings. The
     * default 1 is the middle tile.
     */
    public int instrument = 1;
    /**
     * Score whose meter and tracks feed the summary and the tempo note; both methods return early
     * while it is null.
     */
    public Score sheet;
    /**
     * Lists of style keys whose positions line up with StyleCatalog.GENRES; updateSummary names
     * the genre at the index of the first list that holds the style.
     */
    public ArrayList<List<String>> sectionChords;
    public boolean hideIntro;
    public boolean hideOutro;
    public boolean hasOutroChords;
    /**
     * Read only by notifyChanged; setPreviewPlaying writes it together with the button icon.
     */
    public boolean previewPlaying;
    public boolean wasShown;

    public AccompanimentDialog(ViewGroup owner, SongPreviewController listener) {
        this.context = owner.getContext();
        this.listener = listener;
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.dialog_create_accompaniment, owner, false);
        this.root = inflate;
        // The view returned here is the one setWidthDp resizes.
        this.dialogContainer = ListUtils.attachAndFind(-1, -1, owner, inflate, R.id.svCreateAccompanimentDialog);
        this.titleLabel = inflate.findViewById(R.id.lblCreateAccompanimentTitle);
        this.chordsRow = inflate.findViewById(R.id.rowChordsToAdd);
        this.simpleChordsLabel = inflate.findViewById(R.id.lblChordsSimple);
        this.advancedChordsLabel = inflate.findViewById(R.id.lblChordsAdvanced);
        this.chordsNote = inflate.findViewById(R.id.lblChordsNote);
        this.styleValue = inflate.findViewById(R.id.lblStyleValue);
        this.styleMeta = inflate.findViewById(R.id.lblStyleMeta);
        AccompanimentTileRow loHarmonyTiles = inflate.findViewById(R.id.loHarmonyTiles);
        // Tile 0 is simple harmony and tile 1 is rich, which is the order setRichHarmony relies
        // on.
        int[] harmonyLabelIds = {R.string.accompaniment_harmony_simple, R.string.accompaniment_harmony_rich};
        InstrumentIconView[] instrumentIconViewArr = new InstrumentIconView[2];
        for (int i = 0; i < 2; i++) {
            InstrumentIconView instrumentIconView = new InstrumentIconView(this.context, this.context.getString(harmonyLabelIds[i]), null);
            instrumentIconViewArr[i] = instrumentIconView;
            instrumentIconView.setDetail("");
            loHarmonyTiles.addView(instrumentIconViewArr[i]);
        }
        this.harmonyTiles = instrumentIconViewArr;
        instrumentIconViewArr[0].setTooltipText(this.context.getString(R.string.accompaniment_harmony_simple_note));
        instrumentIconViewArr[1].setTooltipText(this.context.getString(R.string.accompaniment_harmony_rich_note));
        AccompanimentTileRow loDensityTiles = inflate.findViewById(R.id.loDensityTiles);
        int[] densityLabelIds = {R.string.accompaniment_density_sparse, R.string.accompaniment_density_normal, R.string.accompaniment_density_busy};
        // One eight-value rhythm per density tile, in the same order as the labels, passed to
        // setRhythm unchanged.
        int[][] densityRhythms = {new int[]{2, 0, 0, 0, 1, 0, 0, 0}, new int[]{2, 0, 1, 0, 2, 0, 1, 0}, new int[]{2, 1, 1, 1, 2, 1, 1, 1}};
        InstrumentIconView[] instrumentIconViewArr2 = new InstrumentIconView[3];
        for (int i = 0; i < 3; i++) {
            InstrumentIconView instrumentIconView2 = new InstrumentIconView(this.context, this.context.getString(densityLabelIds[i]), null);
            instrumentIconViewArr2[i] = instrumentIconView2;
            instrumentIconView2.setRhythm(densityRhythms[i]);
            loDensityTiles.addView(instrumentIconViewArr2[i]);
        }
        this.densityTiles = instrumentIconViewArr2;
        Button button = inflate.findViewById(R.id.btnPreviewAccompaniment);
        this.previewButton = button;
        button.setTooltipText(this.context.getString(R.string.accompaniment_preview_note));
        this.doneButton = inflate.findViewById(R.id.btnDoneCreateAccompaniment);
        this.instrumentChips = new ChipSelector((AccompanimentTileRow) inflate.findViewById(R.id.loInstrumentChips), new DispatchAdapter(this, 19));
        this.styleSettingsSwitch = inflate.findViewById(R.id.swStyleSettings);
        this.styleSettingsNote = inflate.findViewById(R.id.lblStyleSettingsNote);
        Spinner spinner = inflate.findViewById(R.id.cbEnding);
        this.endingSpinner = spinner;
        FormViewUtils.setSpinnerFromResource(spinner, R.array.array_accompaniment_endings);
        Spinner spinner2 = inflate.findViewById(R.id.cbIntro);
        this.introSpinner = spinner2;
        FormViewUtils.setSpinnerFromResource(spinner2, R.array.array_accompaniment_intro);
        this.introFixedLabel = inflate.findViewById(R.id.lblIntroFixed);
        Spinner spinner3 = inflate.findViewById(R.id.cbOutro);
        this.outroSpinner = spinner3;
        FormViewUtils.setSpinnerFromResource(spinner3, R.array.array_accompaniment_intro);
        this.outroFixedLabel = inflate.findViewById(R.id.lblOutroFixed);
        this.measuresLabel = inflate.findViewById(R.id.lblScoreMeasures);
        this.outroChordsRow = inflate.findViewById(R.id.rowOutroChords);
        Spinner spinner4 = inflate.findViewById(R.id.cbOutroChords);
        this.outroChordsSpinner = spinner4;
        FormViewUtils.setSpinnerItems(spinner4, buildOutroOptions(true));
        // One listener instance is shared by the intro and outro spinners.
        ItemSelectedListener itemSelectedListener = new ItemSelectedListener(this, 5);
        this.introSpinner.setOnItemSelectedListener(itemSelectedListener);
        this.outroSpinner.setOnItemSelectedListener(itemSelectedListener);
        this.simpleChordsLabel.setOnClickListener(new InstrumentMenuListener(this, 0));
        this.advancedChordsLabel.setOnClickListener(new AccompanimentClickListener3(this, listener, 1));
        this.harmonyTiles[0].setOnClickListener(new InstrumentMenuListener(this, 1));
        this.harmonyTiles[1].setOnClickListener(new AccompanimentClickListener3(this, listener, 2));
        // Each density tile's listener is built with that tile's own index i.
        for (int i = 0; i < 3; i++) {
            this.densityTiles[i].setOnClickListener(new MultiClickListener(i, 1, this));
        }
        this.styleValue.setOnClickListener(new InstrumentMenuListener(this, 2));
        this.previewButton.setOnClickListener(new AccompanimentClickListener3(this, listener, 3));
        inflate.findViewById(R.id.btnCreateAccompanimentHelp).setOnClickListener(new AccompanimentClickListener2(listener, 0));
        inflate.findViewById(R.id.btnCancelCreateAccompaniment).setOnClickListener(new AccompanimentClickListener2(listener, 1));
        this.doneButton.setOnClickListener(new AccompanimentClickListener3(this, listener, 0));
        owner.addOnLayoutChangeListener(new LayoutChangeListener(this, 9));
    }

    /**
     * Resolves accompaniment_group_ plus key as a string resource at run time. getIdentifier
     * returns 0 when no such resource exists, and in that case the raw key is returned instead.
     */
    public static String getGroupName(Context context, String key) {
        int identifier = context.getResources().getIdentifier("accompaniment_group_" + key, "string", context.getPackageName());
        return identifier != 0 ? context.getString(identifier) : key;
    }

    /**
     * Splits the stored comma list and trims each entry, skipping entries that are blank or
     * already seen, so first-seen order is kept.
     */
    public static ArrayList<String> loadRecentStyles(Context context) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (String recentStyles : context.getSharedPreferences("scorecreator", 0).getString("accompanimentRecentStyles", "").split(",")) {
            if (recentStyles.trim().length() > 0 && !arrayList.contains(recentStyles.trim())) {
                arrayList.add(recentStyles.trim());
            }
        }
        return arrayList;
    }

    /**
     * Null or empty names are ignored. Otherwise the name moves to the front, any earlier copy is
     * removed, and the list is cut to five and written back with apply. Example: stored a,b,c,d,e
     * with c gives c,a,b,d,e, and with f gives f,a,b,c,d.
     */
    public static void saveRecentStyle(Context context, String styleName) {
        if (styleName != null && styleName.length() != 0) {
            ArrayList<String> loadRecentStyles = loadRecentStyles(context);
            loadRecentStyles.remove(styleName);
            loadRecentStyles.add(0, styleName);
            while (loadRecentStyles.size() > 5) {
                loadRecentStyles.remove(loadRecentStyles.size() - 1);
            }
            StringBuilder sb = new StringBuilder();
            int size = loadRecentStyles.size();
            for (int i = 0; i < size; i++) {
                String recentStyle = loadRecentStyles.get(i);
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(recentStyle);
            }
            context.getSharedPreferences("scorecreator", 0).edit().putString("accompanimentRecentStyles", sb.toString()).apply();
        }
    }

    /**
     * Same lookup as getGroupName but with the accompaniment_section_ prefix, falling back to the
     * key.
     */
    public static String getSectionName(Context context, String key) {
        int identifier = context.getResources().getIdentifier("accompaniment_section_".concat(key), "string", context.getPackageName());
        return identifier != 0 ? context.getString(identifier) : key;
    }

    /**
     * Same lookup with the accompaniment_style_ prefix; setStyle uses it for the style label text.
     */
    public static String getStyleName(Context context, String key) {
        int identifier = context.getResources().getIdentifier("accompaniment_style_" + key, "string", context.getPackageName());
        return identifier != 0 ? context.getString(identifier) : key;
    }

    /**
     * Builds a new SongSettings from the current fields on each call. Its instruments list is a
     * fresh ArrayList of the chip selector's keys.
     */
    public final SongSettings buildSettings() {
        SongSettings songSettings = new SongSettings();
        songSettings.feel = richHarmony ? "rich" : "simple";
        songSettings.style = style;
        songSettings.density = SongSettings.DENSITY_NAMES[instrument];
        songSettings.instruments = new ArrayList<>(instrumentChips.selectedKeys());
        int selectedItemPosition = endingSpinner.getSelectedItemPosition();
        String fadeType = null;
        // Ending position 0, or any position past 3, leaves fadeType null. Positions 1 to 3 map to
        // FADE_NAMES[0] to [2]; for example, position 2 gives FADE_NAMES[1].
        String fadeName = (selectedItemPosition < 1 || selectedItemPosition > 3) ? null : SongSettings.FADE_NAMES[selectedItemPosition - 1];
        if (fadeName != null && Arrays.asList(SongSettings.FADE_NAMES).contains(fadeName)) {
            fadeType = fadeName;
        }
        songSettings.fadeType = fadeType;
        return songSettings;
    }

    /**
     * Converts dp to pixels with the screen density, then passes the result with 32.0f to
     * ListUtils.fitWidth once the parent has a measured width. Example: 400 dp at density 2.0
     * gives 800 px before fitting.
     */
    public final void setWidthDp(int dp) {
        this.widthDp = dp;
        float f = this.context.getResources().getDisplayMetrics().density;
        // root must already have a parent here. Before the parent's first layout its width is 0,
        // and the unfitted pixel value is kept.
        int width = ((View) this.root.getParent()).getWidth();
        int round = Math.round(dp * f);
        if (width > 0) {
            round = ListUtils.fitWidth(f, 32.0f, width, round);
        }
        ViewGroup.LayoutParams layoutParams = this.dialogContainer.getLayoutParams();
        // Layout params are reassigned only on a real change, so repeated calls with the same
        // result request no new layout.
        if (layoutParams.width != round) {
            layoutParams.width = round;
            this.dialogContainer.setLayoutParams(layoutParams);
        }
    }

    public final void notifyChanged() {
        // Called by the value setters; it rebuilds settings and restarts the preview with the
        // current suggestMode only while previewPlaying is true.
        if (previewPlaying) {
            listener.startPreview(buildSettings(), suggestMode);
        }
    }

    /**
     * The order fixes the spinner positions as 0 tag, 1 cadence and 2 intro, so dropping the intro
     * option leaves positions 0 and 1 unchanged.
     */
    public final ArrayList<String> buildOutroOptions(boolean includeIntro) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(context.getString(R.string.accompaniment_outro_chords_tag));
        arrayList.add(context.getString(R.string.accompaniment_outro_chords_cadence));
        if (includeIntro) {
            arrayList.add(context.getString(R.string.accompaniment_outro_chords_intro));
        }
        return arrayList;
    }

    /**
     * The old value is compared before the new one is assigned, so the preview restarts only on a
     * real change. The segment highlight and the note text are refreshed on every call.
     */
    public final void setSuggestMode(int mode) {
        boolean changed = suggestMode != mode;
        suggestMode = mode;
        boolean advanced = mode == 1;
        FormViewUtils.setSegmentSelected(advanced ? advancedChordsLabel : simpleChordsLabel, simpleChordsLabel, advancedChordsLabel);
        chordsNote.setText(advanced ? R.string.suggest_chords_advanced_note : R.string.suggest_chords_simple_note);
        if (changed) {
            notifyChanged();
        }
    }

    /**
     * Lights only the tile at index and clears the rest. An index outside 0 to 2 lights no tile
     * but is still stored.
     */
    public final void setInstrument(int index) {
        boolean changed = instrument != index;
        instrument = index;
        for (int i = 0; i < densityTiles.length; i++) {
            densityTiles[i].setOn(i == index);
        }
        if (changed) {
            notifyChanged();
        }
    }

    /**
     * Stores the flag and swaps the button icon between stop and play; it neither starts nor stops
     * playback itself.
     */
    public final void setPreviewPlaying(boolean playing) {
        previewPlaying = playing;
        previewButton.setCompoundDrawablesRelativeWithIntrinsicBounds(playing ? R.drawable.ic_preview_stop : R.drawable.ic_preview_play, 0, 0, 0);
    }

    /**
     * Keeps the two harmony tiles exclusive, then restarts the preview only if the value changed.
     */
    public final void setRichHarmony(boolean rich) {
        boolean changed = richHarmony != rich;
        richHarmony = rich;
        harmonyTiles[0].setOn(!rich);
        harmonyTiles[1].setOn(rich);
        if (changed) {
            notifyChanged();
        }
    }

    /**
     * styleName must be non-null because equals is called on it. The field is stored before the
     * label, tempo note and summary are refreshed, since both update methods read it; all three
     * refresh on every call.
     */
    public final void setStyle(String styleName) {
        boolean equals = styleName.equals(style);
        style = styleName;
        styleValue.setText(getStyleName(context, styleName));
        updateTempoText();
        updateSummary();
        if (!equals) {
            notifyChanged();
        }
    }

    public final void updateOutroChordsSpinner() {
        // 0 and 8 are View.VISIBLE and View.GONE. The row shows only when the outro is not hidden
        // and the outro spinner is past its first item.
        this.outroChordsRow.setVisibility(!hideOutro && this.outroSpinner.getSelectedItemPosition() > 0 ? 0 : 8);
        // The intro option is offered only when the intro is not hidden and a real intro is selected
        boolean includeIntro = true;
        // hasOutroChords keeps the intro option even when the intro is hidden or not chosen.
        if (!hasOutroChords) {
            if (!hideIntro) {
                int selectedItemPosition = this.introSpinner.getSelectedItemPosition();
                if (selectedItemPosition != 1 && selectedItemPosition != 2) {
                    includeIntro = false;
                }
            } else {
                includeIntro = false;
            }
        }
        ArrayList<String> buildOutroOptions = buildOutroOptions(includeIntro);
        Spinner spinner = this.outroChordsSpinner;
        // The two possible lists differ only by the trailing intro item. An equal count therefore
        // means the items already match, and the selection is left alone.
        if (spinner.getAdapter() != null && spinner.getAdapter().getCount() == buildOutroOptions.size()) {
            return;
        }
        int selectedItemPosition = spinner.getSelectedItemPosition();
        FormViewUtils.setSpinnerItems(spinner, buildOutroOptions);
        // The previous selection survives the rebuild when it is still in range; for example,
        // position 2 falls back to 0 when the list shrinks to two items.
        if (selectedItemPosition < 0 || selectedItemPosition >= buildOutroOptions.size()) {
            selectedItemPosition = 0;
        }
        spinner.setSelection(selectedItemPosition);
    }

    /**
     * Builds the style meta line from up to three parts joined by a spaced middle dot: genre group
     * name, meter and template tempo. Example: a style found in list 2, a 3/4 score and tempo 90
     * give the name for GENRES[2], then 3/4, then ♩90.
     */
    public final void updateSummary() {
        if (sheet == null || sectionChords == null) {
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        int i = 0;
        // Checks at most the first 8 lists and stops at the first one that holds the style; no
        // match adds no genre part.
        while (true) {
            if (i >= sectionChords.size()) {
                break;
            } else if (i >= 8) {
                break;
            } else if (sectionChords.get(i).contains(this.style)) {
                arrayList.add(getGroupName(this.context, StyleCatalog.GENRES[i]));
                break;
            } else {
                i++;
            }
        }
        // Uses timeSignatureAt(0) when the score's timeSignature field is null. If that also gives
        // null, the meter is left out.
        Duration duration = sheet.timeSignature;
        if (duration == null) {
            duration = sheet.timeSignatureAt(0);
        }
        if (duration != null) {
            arrayList.add(((int) duration.numerator) + "/" + ((int) duration.denominator));
        }
        String styleName = this.style;
        ImageTintHolder savedSongPreview = null;
        if (styleName != null) {
            // Linear search for the first template whose owner equals the style; its mode is shown
            // as the tempo.
            ImageTintHolder[] songTemplateArr = StyleCatalog.SONG_TEMPLATES;
            int length = songTemplateArr.length;
            int templateIndex = 0;
            while (true) {
                if (templateIndex >= length) {
                    break;
                }
                ImageTintHolder template = songTemplateArr[templateIndex];
                if (((String) template.owner).equals(styleName)) {
                    savedSongPreview = template;
                    break;
                }
                templateIndex++;
            }
        } else {
            String[] strArr = StyleCatalog.GENRES;
        }
        int tempo = savedSongPreview != null ? savedSongPreview.mode : 0;
        // A missing template, or a tempo of 0 or less, leaves the tempo part out.
        if (tempo > 0) {
            arrayList.add("♩" + tempo);
        }
        styleMeta.setText(String.join("  ·  ", arrayList));
    }

    /**
     * Fills the style settings note with the template tempo, plus a program name when the first
     * untied track has a preferred program for this style. A style without a template shows tempo
     * 0.
     */
    public final void updateTempoText() {
        Staff staff;
        if (sheet == null) {
            return;
        }
        String styleName = this.style;
        ImageTintHolder songTemplate = null;
        int i = 0;
        if (styleName != null) {
            ImageTintHolder[] songTemplateArr = StyleCatalog.SONG_TEMPLATES;
            int length = songTemplateArr.length;
            int templateIndex = 0;
            while (true) {
                if (templateIndex >= length) {
                    break;
                }
                ImageTintHolder template = songTemplateArr[templateIndex];
                if (((String) template.owner).equals(styleName)) {
                    songTemplate = template;
                    break;
                }
                templateIndex++;
            }
        } else {
            String[] strArr = StyleCatalog.GENRES;
        }
        int tempo = songTemplate != null ? songTemplate.mode : 0;
        ArrayList<Staff> arrayList = sheet.tracks;
        int size = arrayList.size();
        // Picks the first track whose tied flag is false. If every track is tied or there are no
        // tracks, staff stays null and no program is looked up.
        while (true) {
            if (i < size) {
                staff = arrayList.get(i);
                if (!staff.tied) {
                    break;
                }
                i++;
            } else {
                staff = null;
                break;
            }
        }
        int preferredProgram = staff != null ? StyleCatalog.getPreferredProgram(staff.instrument, this.style) : 0;
        Context context = this.context;
        TextView textView = this.styleSettingsNote;
        // A program of 0 selects the tempo-only message; any other value is named through
        // InstrumentTables.getProgramName.
        if (preferredProgram != 0) {
            textView.setText(String.format(context.getString(R.string.accompaniment_style_settings_tempo_sound), Integer.valueOf(tempo), InstrumentTables.getProgramName(preferredProgram)));
        } else {
            textView.setText(String.format(context.getString(R.string.accompaniment_style_settings_tempo), Integer.valueOf(tempo)));
        }
    }
}
