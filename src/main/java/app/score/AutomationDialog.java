package app.score;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialog.EditorCallbacks;
import app.model.AutomationLane;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.ui3.LayoutChangeListener;
import app.ui4.UiRunnable;
import app.util.ListUtils;
import app.web.Timeline;
import layout.AutomationLaneView;

/**
 * The mixer-automation editor: a track spinner, a volume or pan lane of the chosen track drawn by
 * an AutomationLaneView, play and clear buttons, and a levels page with one slider per row. Lane
 * edits go to copies of the tracks' lanes, kept by track: volumeCache for staves (Staff.lyricLines),
 * panCache for audio tracks (Track2.sends) and levelCache for MIDI tracks (Track.effects). Done
 * (AutomationClickListener's last code) turns the copies into one undoable TextEdit.
 * Row ids: a staff's index, -1, -2... for audio tracks and -1001, -1002... for MIDI tracks.
 */
public final class AutomationDialog {
    public final Context context;
    public final float density;
    public final EditorCallbacks host;
    public final View dialogView;
    public final View panel;
    public final View lanePage;
    public final View levelsPage;
    public final Spinner trackSpinner;
    public final ViewGroup rowContainer;
    public final AutomationLaneView laneView;
    public final TextView playButton;
    public final UiRunnable playheadTicker = new UiRunnable(this, 2);
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** Spinner position to row id. */
    public final ArrayList trackIds = new ArrayList();
    /** Level row to row id; lower staves have a row too. */
    public final ArrayList rowIds = new ArrayList();
    public final ArrayList sliders = new ArrayList();
    public final ArrayList valueLabels = new ArrayList();
    public Score song;
    public Timeline model;
    public HashMap volumeCache = new HashMap();
    public HashMap panCache = new HashMap();
    public HashMap levelCache = new HashMap();
    /** Slider level by level key (see SeekBarListener); kept while the same song is reopened. */
    public HashMap levelSeekCache = new HashMap();
    /** The model's own lanes, kept aside while the edited copies play. */
    public HashMap pendingTrackPoints = new HashMap();
    public HashMap pendingLanePoints = new HashMap();
    public HashMap pendingLevelPoints = new HashMap();
    public int selectedIndex;
    public boolean dragging;
    public boolean panMode;
    public boolean playing;
    public boolean levelsMode;
    public long playheadTick;
    public int widthDp;

    public AutomationDialog(ViewGroup container, EditorCallbacks host) {
        this.context = container.getContext();
        this.density = context.getResources().getDisplayMetrics().density;
        this.host = host;
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_automation, container, false);
        panel = ListUtils.addAndFindView(-1, -1, container, dialogView, R.id.loAutomationDialog);
        dialogView.setVisibility(View.GONE);
        lanePage = dialogView.findViewById(R.id.loAutomationLanePage);
        levelsPage = dialogView.findViewById(R.id.loAutomationLevelsPage);
        trackSpinner = dialogView.findViewById(R.id.cbAutomationTrack);
        rowContainer = dialogView.findViewById(R.id.loAutomationLevelRows);
        laneView = dialogView.findViewById(R.id.laneAutomation);
        laneView.setListener(new CallbackAdapter(this, 30));
        playButton = dialogView.findViewById(R.id.btnAutomationPlay);
        int[] buttons = {R.id.btnAutomationVolume, R.id.btnAutomationPan, R.id.btnAutomationPlay,
                R.id.btnAutomationClear, R.id.btnAutomationLevels, R.id.btnAutomationLevelsBack,
                R.id.btnCancelAutomation, R.id.btnDoneAutomation};
        for (int i = 0; i < buttons.length; i++) {
            dialogView.findViewById(buttons[i]).setOnClickListener(new AutomationClickListener(this, i));
        }
        trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                refreshLane();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        container.addOnLayoutChangeListener(new LayoutChangeListener(this, 6));
    }

    /** MIDI track index of a row id, negative when the id is not a MIDI track's. */
    public static int midiTrackIndex(int id) {
        return -id - 1001;
    }

    public static int audioTrackIndex(int id) {
        return -id - 1;
    }

    /** Copies of the lanes that have points, by the same keys. */
    public static HashMap copyNonEmptyLanes(HashMap lanes) {
        HashMap result = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) lanes.entrySet()) {
            ArrayList copy = new ArrayList();
            for (Object o : (List) entry.getValue()) {
                if (!((AutomationLane) o).points.isEmpty()) {
                    copy.add(new AutomationLane((AutomationLane) o));
                }
            }
            result.put(entry.getKey(), copy);
        }
        return result;
    }

    /** Back to the lane page with the volume lane, not playing. */
    public final void reset() {
        applyPendingEdits();
        panMode = false;
        levelsMode = false;
        refreshRows(false);
    }

    /** Shows the level rows (true) or the lane page. */
    public final void refreshRows(boolean levels) {
        levelsPage.setVisibility(levels ? View.VISIBLE : View.GONE);
        lanePage.setVisibility(levels ? View.GONE : View.VISIBLE);
    }

    public final void setLevelsMode(boolean levels) {
        levelsMode = levels;
        refreshRows(levels);
        updateValues();
    }

    /** Sets each level slider and its label from levelSeekCache (100 when not set). */
    public final void updateValues() {
        for (int i = 0; i < rowIds.size() && i < sliders.size(); i++) {
            int id = (Integer) rowIds.get(i);
            Object level = levelSeekCache.get(id >= 0 ? id + 1 : midiTrackIndex(id) >= 0 ? midiTrackIndex(id) + 200 : audioTrackIndex(id) + 1000);
            int value = level != null ? (Integer) level : 100;
            ((SeekBar) sliders.get(i)).setProgress(value);
            ((TextView) valueLabels.get(i)).setText(String.valueOf(value));
        }
    }

    /** The edited copy of the lanes of the row id's track, taken from the track the first time. */
    public final List lanesOf(int id) {
        HashMap cache;
        int key;
        List source;
        if (id >= 0) {
            cache = volumeCache;
            key = id;
            source = ((Staff) song.tracks.get(id)).lyricLines;
        } else if (midiTrackIndex(id) >= 0) {
            cache = levelCache;
            key = midiTrackIndex(id);
            source = ((Track) song.midiTracks.get(key)).effects;
        } else {
            cache = panCache;
            key = audioTrackIndex(id);
            source = ((Track2) song.audioTracks.get(key)).sends;
        }
        List lanes = (List) cache.get(key);
        if (lanes == null) {
            lanes = AutomationLane.copyAll(source);
            cache.put(key, lanes);
        }
        return lanes;
    }

    /** Shows the volume or pan lane (panMode) of the track chosen in the spinner. */
    public final void refreshLane() {
        if (song == null || selectedIndex >= trackIds.size()) {
            return;
        }
        List lanes = lanesOf((Integer) trackIds.get(selectedIndex));
        String name = panMode ? "pan" : "volume";
        AutomationLane lane = AutomationLane.findByName(name, lanes);
        if (lane == null) {
            lane = new AutomationLane(name);
            lanes.add(lane);
        }
        laneView.lane = lane;
        laneView.envelope = model;
        laneView.session = song;
        laneView.defaultValue = panMode ? 0 : 100;
        dialogView.findViewById(R.id.btnAutomationVolume).setSelected(!panMode);
        dialogView.findViewById(R.id.btnAutomationPan).setSelected(panMode);
        laneView.setScroll(laneView.scrollX);
    }

    /** Ends a play run: the model's own lanes go back in place of the played copies, and the staves' own volumes in place of the sliders' levels. */
    public final void applyPendingEdits() {
        for (Map.Entry entry : (Set<Map.Entry>) pendingTrackPoints.entrySet()) {
            if ((Integer) entry.getKey() < song.tracks.size()) {
                ((Staff) song.tracks.get((Integer) entry.getKey())).lyricLines = (List) entry.getValue();
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingLanePoints.entrySet()) {
            if ((Integer) entry.getKey() < song.audioTracks.size()) {
                ((Track2) song.audioTracks.get((Integer) entry.getKey())).sends = (List) entry.getValue();
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingLevelPoints.entrySet()) {
            if ((Integer) entry.getKey() < song.midiTracks.size()) {
                ((Track) song.midiTracks.get((Integer) entry.getKey())).effects = (List) entry.getValue();
            }
        }
        pendingTrackPoints.clear();
        pendingLanePoints.clear();
        pendingLevelPoints.clear();
        SongPlayer64.userLevels = new HashMap();
        playing = false;
        uiHandler.removeCallbacks(playheadTicker);
        playButton.setText(R.string.record_audio_play);
    }

    /** Fits the panel to the editor and shows the chosen track's lane. */
    public final void onShown() {
        setWidthDp(host.activity.panelWidth());
        refreshLane();
    }

    /** Sets the panel width in dp, fitted to the parent once the parent has a width. */
    public final void setWidthDp(int widthDp) {
        this.widthDp = widthDp;
        int parentWidth = ((View) dialogView.getParent()).getWidth();
        int width = Math.round(widthDp * density);
        if (parentWidth > 0) {
            width = ListUtils.clampWidth(density, 32.0f, parentWidth, width);
        }
        ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
        if (layoutParams.width != width) {
            layoutParams.width = width;
            panel.setLayoutParams(layoutParams);
        }
    }
}
