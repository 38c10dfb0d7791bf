package app.ui3;

import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import app.ads.ComparatorByKind;
import app.model.Chord;
import app.model.FingeringSolver;
import app.model.InstrumentTables;
import app.model.Measure;
import app.model.Note;
import app.model.ScoreUtils;
import app.model.SortingComparator;
import app.model.Song;
import app.model.Staff;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import editor.ops.ValueUpdate;

import render.ColumnGroup;
import render.LayoutOptions;
import render.NoteEntry;
import render.StaffRenderInfo;

import app.dialog.OffsetTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Lays out score lines as absolutely positioned staff views, with braces, labels, beat dividers
 * and editable lyric fields on the activity's layer.
 */
public final class ScoreLayout {

    public SongEditingActivity activity;
    public Song score;
    public SystemLayout dragTool;
    public ValueUpdate cursorHelper;
    public ArrayList deferredNotes;
    public ArrayList dynamicSpans;
    public Typeface dynamicFont;
    public float fontScale;
    public ArrayList items;
    /**
     * The cached first-measure index of each line is kept in items.
     */
    public int currentIndex;
    public HashMap lineMap;
    public float marginWidth;
    public float[] measureOffsets;
    public FingeringSolver[] staffLines;
    public float headerWidth;
    public float labelTextSize;
    public ArrayList layoutRows;
    public float baseOffset;
    public float rowHeight;
    public Note currentVoice;
    public ArrayList pendingNotes;
    public ArrayList selectedNotes;
    public HashMap noteByStaffMap;
    public boolean flagX;
    /**
     * indexY is the number of staves in each line.
     */
    public int indexY;
    public int currentIndex2;
    public boolean dragging;
    public HashMap measureCache; // UIMusicStaff -> TextView
    public Typeface chordSymbolFont;
    public Typeface italicTypeface;
    public Typeface condensedTypeface;
    public Typeface textTypeface;
    public HashMap editTextsByKey;
    public HashMap lyricsByMeasure;
    public HashMap accidentalViews;
    public HashMap noteStopLabels;
    public boolean clickedBeforeFirstNote;
    public ActionHandler cursor;
    public UIMusicStaff activeStaff;
    public ArrayList staffViews;
    public TextView hintView;

    /**
     * Re-lays out every line from startLine on. Earlier lines keep their views and cached data.
     */
    public final void relayoutFrom(int startLine) {
        HashMap noteByStaff = this.noteByStaffMap;
        Typeface typeface = this.italicTypeface;
        ArrayList notes = this.selectedNotes;
        HashMap cache = this.measureCache;
        ArrayList dynamics = this.dynamicSpans;
        HashMap cacheLabels = this.lineMap;
        ArrayList lines = this.items;
        ArrayList staffViews = this.staffViews;
        SongEditingActivity songEditingActivity = this.activity;
        Song song = this.score;
        // Staff views are stored line by line, indexY per line, so a line's first view is at
        // startLine * indexY. For example, 2 staves per line and startLine 3 give index 6.
        int startIndex = startLine * this.indexY;

        // hide extraneous staves
        for (int i = startIndex; i < staffViews.size(); i++) {
            UIMusicStaff view = (UIMusicStaff) staffViews.get(i);
            view.setVisibility(View.GONE);
            songEditingActivity.measureAddLayer.removeView(view);
            TextView label1 = (TextView) cache.get(view);
            if (label1 != null) {
                songEditingActivity.measureAddLayer.removeView(label1);
                cache.remove(view);
            }
            TextView label2 = (TextView) cacheLabels.get(view);
            if (label2 != null) {
                songEditingActivity.measureAddLayer.removeView(label2);
                cacheLabels.remove(view);
            }
        }

        int startRow;
        // Lines that are not cached yet start laying out at measure 0.
        if (startLine < lines.size()) {
            startRow = ((Integer) items.get(startLine)).intValue();
        } else {
            startRow = 0;
        }

        // Establish measure layout rules
        int scrollOffset = songEditingActivity.getScrollOffset();
        int noteAreaWidth = songEditingActivity.getNoteAreaWidth();
        int width2;
        // In split-screen mode 0 the first line uses the usable width and later lines use the
        // usable height. Other modes use a fixed width of 30000, or 15000 with fast tempo, scaled
        // by displayScale.
        if (AppSettings.getSplitScreenMode() == 0) {
            if (startLine == 0) {
                width2 = songEditingActivity.getUsableWidth();
            } else {
                width2 = songEditingActivity.getUsableHeight();
            }
        } else {
            float screenDiagonal = 30000.0f;
            if (AppSettings.useFastTempo) {
                screenDiagonal = 15000.0f;
            }
            width2 = (int) (screenDiagonal * AppSettings.displayScale);
        }
        int height = songEditingActivity.getUsableHeight();

        // Establish staff layout rules
        baseOffset = (indexY * song.format.staffSpacing) * AppSettings.displayScale;
        for (int i = 0; i < indexY; i++) {
            int tie = song.maxTieCount(i, true);
            baseOffset += (tie > 1) ? (tie - 1) * SongEditingActivity.gapPx : 0.0f;
        }

        // Establish a row for labels
        rowHeight = (song.swingMeasureIndices().size() > 0
                && song.hasNotesWithoutChord())
                ? (16.0f * AppSettings.displayScale) : 0.0f;
        baseOffset += rowHeight;

        // Establish tab layout rules
        staffLines = new FingeringSolver[indexY];
        measureOffsets = new float[indexY];
        NotationFontMetrics.getInstance();
        float fretHeight = song.format.baseUnit * 6.0f * AppSettings.displayScale / 8.0f;
        for (int i = 0; i < indexY; i++) {
            Staff staff = (Staff) song.altTracks.get(i);
            int numStrings = InstrumentTables.getStringCount(staff.instrument);
            // Tab spacing and a FingeringSolver are added only for staves with strings whose
            // repeat count is not 1. Other entries stay null, which the lookup below allows for.
            if (staff.getRepeatCount() != 1 && numStrings > 0) {
                staffLines[i] = new FingeringSolver(staff);
                int defaultLineCount = UIMusicStaff.defaultLineCount;
                measureOffsets[i] = FingeringSolver.spacing(fretHeight, AppSettings.displayScale,
                        song.format.staffSpacing * AppSettings.displayScale,
                        numStrings, staff.getRepeatCount());
                baseOffset += measureOffsets[i];
            }
        }

        // Create a drag tool to lay out the system
        float sectionGap = song.format.gapAbove * AppSettings.displayScale;
        NotationFontMetrics.getInstance();
        float noteHeight = song.format.baseUnit * 2.5f * AppSettings.displayScale;
        NotationFontMetrics.getInstance();
        float gapWidth = NotationFontMetrics.gapWidthForSize(song.format.baseUnit);
        dragTool = new SystemLayout(false, this.score,
                width2, height,
                noteHeight, gapWidth, startRow, sectionGap,
                notes, pendingNotes, deferredNotes);
        // Line breaks are locked whenever split-screen mode is not 0.
        dragTool.lockedBreaks = (AppSettings.getSplitScreenMode() != 0);
        ArrayList layoutData = dragTool.layoutLines();

        // Compute beat divider positions for each measure
        if (dynamics.size() > startLine) {
            dynamics.removeAll(dynamics.subList(startLine, dynamics.size()));
        }
        for (int lineIndex = 0; lineIndex < layoutData.size(); lineIndex++) {
            List groupRow = (List) layoutData.get(lineIndex);
            ArrayList overlaps = new ArrayList();
            dynamics.add(overlaps);
            float startX = 0.0f;
            for (int g = 0; g < groupRow.size(); g++) {
                ColumnGroup group = (ColumnGroup) groupRow.get(g);
                if (group.entries.size() > 0) {
                    // When usePickupMeasure is set, the first group of the first laid-out line
                    // gets only its start marker and no beat dividers.
                    if (!song.usePickupMeasure || lineIndex != 0 || g != 0) { // pickup measure not divided
                        ArrayList xPositions = group.positions;
                        Measure measure = (Measure) group.measures.get(0);
                        short duration = measure.timeSignature.getLengthTicks();
                        // Onsets of every measure in the group and of both the note and aux lists
                        // are merged into one set, so a tick shared by several staves counts once.
                        HashSet tickSet = new HashSet();
                        for (Measure m : (List<Measure>) group.measures) {
                            int tickPosition = 0;
                            for (Chord note : (List<Chord>) m.notes) {
                                tickSet.add(tickPosition);
                                tickPosition += note.getDurationTicks();
                            }
                            tickPosition = 0;
                            for (Chord tab : (List<Chord>) m.auxNotes) {
                                tickSet.add(tickPosition);
                                tickPosition += tab.getDurationTicks();
                            }
                        }
                        // A group with no chords still needs an onset at 0, so that index 0 exists
                        // for the first position.
                        if (tickSet.isEmpty()) {
                            tickSet.add(0);
                        }
                        ArrayList tickList = new ArrayList();
                        for (Integer i : (HashSet<Integer>) tickSet) {
                            tickList.add(i);
                        }
                        Collections.sort(tickList, new ComparatorByKind(17));
                        ListHolder g1 = new ListHolder();
                        g1.items = new ArrayList<>();
                        overlaps.add(g1);
                        // The sorted onsets and group.positions are read by the same index, so the
                        // first position is the first onset's x. Dividers and this start marker
                        // are shifted by startX so they are in line coordinates rather than group
                        // coordinates.
                        g1.items.add(((Float) xPositions.get(0)) + startX);
                        // Dividers fall every 240 ticks from the measure start. Beat 0 is the
                        // start marker above, so only beats 1 to duration / 240 - 1 are added; a
                        // measure shorter than 480 ticks gets only its start marker.
                        int beatInterval = 240;
                        int beats = duration / 240;
                        for (int i = 1; i < beats; i++) {
                            int beatValue = beatInterval * i;
                            float found = 0.0f;
                            boolean isFound = false;
                            // Finds the x of the beat's tick. An exact onset match uses its
                            // position. Otherwise the x is interpolated between the previous and
                            // next onsets; for example, onsets 0 and 480 at x 10 and 50 put beat
                            // 240 at 10 + 240/480 * 40 = 30. The search starts at 1 because beat
                            // ticks are never 0.
                            for (int j = 1; j < tickList.size(); j++) {
                                int tick = (Integer) tickList.get(j);
                                if (tick == beatValue) {
                                    found = ((Float) xPositions.get(j)) + startX;
                                    isFound = true;
                                    break;
                                } else if (tick > beatValue) {
                                    int m = j - 1;
                                    int labelPosition = (Integer) tickList.get(m);
                                    float startF = (Float) xPositions.get(m);
                                    float endF = startF;
                                    // When there is no position at j, the divider stays on the
                                    // previous onset's x instead of being interpolated.
                                    if (j < xPositions.size()) {
                                        endF = (float) (endF +
                                                ((float) (beatValue - labelPosition)
                                                        / (float) (tick - labelPosition))
                                                        * (((Float) xPositions.get(j)) - startF));
                                    }
                                    float startX2 = endF + startX;
                                    found = startX2;
                                    isFound = true;
                                    break;
                                }
                            }
                            // The beat falls after the last onset, so it is interpolated from
                            // there to the group's right edge over the remaining ticks. For
                            // example, duration 960, last onset 480 at x 50 and width 130 put beat
                            // 720 at 50 + 240/480 * 80 = 90.
                            if (!isFound) {
                                int labelPosition2 = (Integer) collect.Lists.fromEnd(tickList, 1);
                                float startF2 = (Float) collect.Lists.fromEnd(xPositions, 1);
                                found = startF2 + (float) (
                                        ((float) (beatValue - labelPosition2)
                                                / (float) (duration - labelPosition2))
                                                * (group.width - startF2))
                                        + startX;
                            }
                            g1.items.add(found);
                        }
                    } else {
                        ListHolder g2 = new ListHolder();
                        g2.items = new ArrayList();
                        overlaps.add(g2);
                        g2.items.add(((Float) group.positions.get(0)) + startX);
                    }
                } else {
                    // An empty group gets a single marker 10 * displayScale into the group.
                    ListHolder g3 = new ListHolder();
                    g3.items = new ArrayList();
                    g3.items.add(startX + (AppSettings.displayScale * 10.0f));
                    overlaps.add(g3);
                }
                startX += group.width;
            }
        }

        // Cache the first measure index of each line
        int index = startLine;
        for (Object obj : layoutData) {
            List line = (List) obj;
            if (index < lines.size()) {
                lines.remove(index);
            }
            lines.add(index, startRow);
            startRow += line.size();
            index++;
        }

        // Lay out the staves of each line
        int row = layoutData.size();
        // The first line is always shown, even with no layout data, so an empty song still gets
        // one set of staves, with null render info.
        if (row + startLine < 1) {
            row = 1 - startLine;
        }
        // The song's layout state is reset before the staves read it again below.
        song.resetLayout();
        for (int i = 0; i < row; i++) {
            ArrayList columnGroups = new ArrayList();
            if (i < layoutData.size()) {
                List groups = (List) layoutData.get(i);
                // Transposes the layout: option m of every group is collected into staff m's
                // column list.
                for (Object obj2 : groups) {
                    ColumnGroup group2 = (ColumnGroup) obj2;
                    ArrayList options = group2.getOptions();
                    for (int m = 0; m < options.size(); m++) {
                        if (m >= columnGroups.size()) {
                            columnGroups.add(m, new ArrayList());
                        }
                        ((List) columnGroups.get(m)).add((LayoutOptions) options.get(m));
                    }
                }
            }
            // first measure index of this line
            int currentRow = i + startLine;
            int measureIndex = currentRow < lines.size() ? ((Integer) lines.get(currentRow)).intValue() : -1;
            ArrayList measures = new ArrayList();
            if (i < layoutData.size()) {
                boolean lastRow = (i == row - 1);
                for (int m2 = 0; m2 < indexY; m2++) {
                    StaffRenderInfo renderInfo = new StaffRenderInfo();
                    measures.add(renderInfo);
                    renderInfo.columns = (List) columnGroups.get(m2);
                }
                if (!lastRow) {
                    float[] spacings = SongEditingActivity.spacingSteps;
                }
            }
            // Create staff instances and apply measure info
            for (int staff = 0; staff < indexY; staff++) {
                int index2 = (i * indexY + startIndex) + staff;
                int section = index2 / indexY;
                boolean isDivider = index2 < indexY;
                boolean lastSection = (i == row - 1);
                // The view is appended to the activity's list and then fetched from staffViews at
                // index2. This only works if both are the same list and views are created in index
                // order.
                if (index2 >= staffViews.size()) {
                    UIMusicStaff newView = new UIMusicStaff(AppSettings.appContext);
                    newView.baseInterval = -1;
                    newView.moveCursor = false;
                    newView.hidden = false;
                    newView.fixedSpan = false;
                    newView.notesOnly = false;
                    newView.followChord = false;
                    newView.dragging = false;
                    newView.selectionOffset = -1.0f;
                    newView.initResources();
                    newView.setSongEditingActivity(songEditingActivity);
                    int width3 = isDivider ? songEditingActivity.getUsableWidth()
                            : songEditingActivity.getUsableHeight();
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width3,
                            (int) (songEditingActivity.song.format.staffSpacing * SongEditingActivity.density),
                            0, 0);
                    songEditingActivity.measureAddLayer.addView(newView, params);
                    songEditingActivity.staffViews.add(newView);
                    newView.setName("staff" + index2);
                }
                UIMusicStaff view2 = (UIMusicStaff) staffViews.get(index2);
                // Views hidden by the first loop were also detached from the layer, so they must
                // be added again. The visibility check keeps a visible view from being added
                // twice.
                if (view2.getVisibility() != View.VISIBLE) {
                    view2.setVisibility(View.VISIBLE);
                    songEditingActivity.measureAddLayer.addView(view2);
                }
                AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) view2
                        .getLayoutParams();
                params2.x = isDivider ? scrollOffset : noteAreaWidth;
                // The y position is the line's offset within the stack of systems, below the label
                // row and keyboard height. Lower staves of a line add their own offset.
                params2.y = (int) (((index2 / indexY) * baseOffset) + rowHeight
                        + songEditingActivity.getKeyboardHeight());
                if (index2 % indexY > 0) {
                    params2.y += getStaffOffsetY(index2 % indexY);
                }
                params2.height = getStaffHeight(index2);
                if (AppSettings.getSplitScreenMode() == 0) {
                    params2.width = isDivider ? width2 : height;
                } else {
                    view2.setWidthIncrementalStep((int) (AppSettings.displayScale * 1000.0f));
                }
                view2.setFirstStaff(isDivider);
                view2.setLastStaff(lastSection);
                view2.setShowTimeSignatureForEmptyFirstStaff(isDivider && song.pickupTimeSignature != null);

                Staff staffRef = (Staff) song.altTracks.get(staff);
                view2.setTrack(staffRef);
                int tie2 = song.maxTieCount(staff, true);

                FingeringSolver sl = (staffLines != null && staff < staffLines.length)
                        ? staffLines[staff] : null;
                float pad = (tie2 > 1) ? (tie2 - 1) * SongEditingActivity.gapPx : 0.0f;

                view2.measureLayout = sl;
                view2.padding = pad;

                view2.setInstrument(staffRef.instrument);
                view2.setStaffClef(staffRef.clef);
                view2.setTimeSignature(song.timeSignature);
                view2.setTone(staffRef.keySignature);
                StaffRenderInfo renderInfo2 = null;
                if (i < layoutData.size()) {
                    StaffRenderInfo renderInfo3 = (StaffRenderInfo) measures.get(staff);
                    renderInfo2 = renderInfo3;
                    if (staff == 0) {
                        // Only the top staff of a line shows the measure number.
                        view2.setMeasureLineNumber(song.adjustIndex(measureIndex));
                    } else {
                        view2.setMeasureLineNumber(-1);
                    }
                    // Tie flags come from the last column of the line. The last entry with a note
                    // is used, and the line counts as tied when the note after it is slurred.
                    // Entries without a note are skipped.
                    LayoutOptions sample = (LayoutOptions) utils.ListUtils.fromEnd(1,
                            renderInfo3.columns);
                    renderInfo3.startsTied = false;
                    int k = sample.startEntries.size() - 1;
                    while (k >= 0) {
                        Chord n = ((NoteEntry) sample.startEntries.get(k)).note;
                        if (n != null) {
                            Chord next = song.nextNote(n);
                            if (next != null) {
                                renderInfo3.startsTied = next.slurred;
                            }
                            break;
                        }
                        k--;
                    }
                    renderInfo3.endsTied = false;
                    int k2 = sample.endEntries.size() - 1;
                    while (k2 >= 0) {
                        Chord n2 = ((NoteEntry) sample.endEntries.get(k2)).note;
                        if (n2 != null) {
                            Chord next2 = song.nextNote(n2);
                            if (next2 != null) {
                                renderInfo3.endsTied = next2.slurred;
                            }
                            break;
                        }
                        k2--;
                    }
                }
                if (section < dynamics.size()) {
                    view2.setMeasureBeatDividerPositions((List) dynamics.get(section));
                }
                view2.setSongFormat(song.format);
                view2.setMusicStaffRenderInfo(renderInfo2);
                view2.setDrawSectionNames(staff == 0);
                view2.setSectionNamesDrawnAbove(rowHeight > 0.0f);
                view2.setDrawAboveStaffConnector(staff > 0);
                view2.setDrawBelowStaffConnector(staff < indexY - 1);
                view2.setDrawBelowBarLineConnector(false);
                view2.setDrawAboveBarLineConnector(false);
                // A sustainable staff that is not accented draws a bar-line connector down to an
                // accented staff right below it. The accented one draws a connector up to a
                // sustainable, non-accented staff above it.
                if (InstrumentTables.isSustainable(staffRef.instrument)) {
                    if (!staffRef.accented) {
                        if (staff < indexY - 1) {
                            Staff nextStaff = (Staff) song.altTracks.get(staff + 1);
                            if (nextStaff.accented) {
                                view2.setDrawBelowBarLineConnector(true);
                            }
                        }
                    } else {
                        if (staff > 0) {
                            Staff prevStaff = (Staff) song.altTracks.get(staff - 1);
                            if (InstrumentTables.isSustainable(prevStaff.instrument)
                                    && !prevStaff.accented) {
                                view2.setDrawAboveBarLineConnector(true);
                            }
                        }
                    }
                }
                view2.applyLayoutData(notes, dragTool);
                view2.setVisibility(View.VISIBLE);
                view2.invalidate();
            }

            // Add braces for paired staves and track name labels
            int l = 0;
            while (l < indexY) {
                int index3 = ((i * indexY + startIndex) + l);
                boolean isDivider2 = index3 < indexY;
                UIMusicStaff view3 = (UIMusicStaff) staffViews.get(index3);
                Staff first = (Staff) song.altTracks.get(l);
                Staff second = (l < indexY - 1) ? (Staff) song.altTracks.get(l + 1) : null;
                // A staff pairs with the next one only when it is sustainable and not accented,
                // and the next one has the same instrument and is accented. A pair gets one brace
                // and one label centred over both, and the loop then skips the second staff with l
                // += 2.
                if (!InstrumentTables.isSustainable(first.instrument)
                        || first.accented
                        || second == null
                        || second.instrument != first.instrument
                        || !second.accented) {
                    if (song.showTrackNames && !cacheLabels.containsKey(view3)) {
                        TextView marking = new TextView(AppSettings.appContext);
                        marking.setTypeface(typeface);
                        // The label is centred vertically on a single staff. The first line shows
                        // the staff's label and later lines show its marking.
                        float y = ((AbsoluteLayout.LayoutParams) view3
                                .getLayoutParams()).y
                                + ((song.format.staffSpacing * AppSettings.displayScale) / 2.0f) - (SongEditingActivity.rowHeightPx / 2);
                        int labelWidth = isDivider2 ? SongEditingActivity.buttonHeightPx
                                : SongEditingActivity.iconSizePx;
                        AbsoluteLayout.LayoutParams labelParams = new AbsoluteLayout.LayoutParams(
                                labelWidth, SongEditingActivity.rowHeightPx, 0, (int) y);
                        marking.setText(isDivider2 ? first.label : first.marking);
                        marking.setTextSize(1, labelTextSize);
                        marking.setTextColor(-16777216);
                        marking.setGravity(21);
                        songEditingActivity.measureAddLayer.addView(marking, labelParams);
                        cacheLabels.put(view3, marking);
                    }
                    l++;
                } else {
                    // The brace height X spans two staff spacings, and Y2 is one spacing. Both
                    // grow by gapPx for each tie count above 1.
                    int X = ((int) (song.format.staffSpacing
                            * 2.0f * AppSettings.displayScale));
                    int Y2 = ((int) (song.format.staffSpacing * AppSettings.displayScale));
                    int tie3 = song.maxTieCount(index3 % indexY, true);
                    if (tie3 > 1) {
                        int pad3 = SongEditingActivity.gapPx * (tie3 - 1);
                        X += pad3;
                        Y2 += pad3;
                    }
                    if (!cache.containsKey(view3)) {
                        OffsetTextView marking2 = new OffsetTextView(AppSettings.appContext);
                        marking2.baselineOffset = 0.0f;
                        int labelWidth2 = song.showTrackNames
                                ? (isDivider2 ? SongEditingActivity.buttonHeightPx
                                        : SongEditingActivity.iconSizePx)
                                : (SongEditingActivity.collapsedWidth - SongEditingActivity.extraWidth);
                        int y2 = ((AbsoluteLayout.LayoutParams) view3.getLayoutParams()).y;
                        // AbsoluteLayout params take width, height, x and y. The brace is 18 *
                        // displayScale wide and X tall, and it sits just right of the label column
                        // at the staff's y.
                        AbsoluteLayout.LayoutParams params3 = new AbsoluteLayout.LayoutParams(
                                (int) (AppSettings.displayScale * 18.0f), X, labelWidth2, y2);
                        StringBuilder labelCode = new StringBuilder("");
                        NotationFontMetrics.getInstance();
                        // The brace glyph is chosen by Y2 in bands of 15 * displayScale, from
                        // below 75 up to 240; anything taller uses the last glyph.
                        labelCode.append(Y2 < (int) (75.0f * AppSettings.displayScale) ? (char) 1034
                                : Y2 < (int) (90.0f * AppSettings.displayScale) ? (char) 1033
                                : Y2 < (int) (105.0f * AppSettings.displayScale) ? '+'
                                : Y2 < (int) (120.0f * AppSettings.displayScale) ? ','
                                : Y2 < (int) (135.0f * AppSettings.displayScale) ? '-'
                                : Y2 < (int) (150.0f * AppSettings.displayScale) ? '.'
                                : Y2 < (int) (165.0f * AppSettings.displayScale) ? '/'
                                : Y2 < (int) (180.0f * AppSettings.displayScale) ? '0'
                                : Y2 < (int) (195.0f * AppSettings.displayScale) ? '1'
                                : Y2 < (int) (210.0f * AppSettings.displayScale) ? '2'
                                : Y2 < (int) (225.0f * AppSettings.displayScale) ? '3'
                                : Y2 < (int) (240.0f * AppSettings.displayScale) ? '4' : '5');
                        marking2.setText(labelCode.toString());
                        marking2.setTypeface(chordSymbolFont);
                        marking2.setTextSize(1, headerWidth);
                        marking2.setTextColor(-16777216);
                        float tie4 = song.format.staffSpacing;
                        // Moves the glyph's baseline up by half the brace height.
                        marking2.baselineOffset = X * -0.5f;
                        songEditingActivity.measureAddLayer.addView(marking2, params3);
                        cache.put(view3, marking2);
                    }
                    if (song.showTrackNames && !cacheLabels.containsKey(view3)) {
                        TextView marking4 = new TextView(AppSettings.appContext);
                        marking4.setTypeface(typeface);
                        int y3 = ((AbsoluteLayout.LayoutParams) view3.getLayoutParams()).y;
                        int h = X / 2 + y3 - SongEditingActivity.rowHeightPx / 2;
                        int labelWidth2 = isDivider2 ? SongEditingActivity.buttonHeightPx
                                : SongEditingActivity.iconSizePx;
                        AbsoluteLayout.LayoutParams params4 = new AbsoluteLayout.LayoutParams(
                                labelWidth2, SongEditingActivity.rowHeightPx, 0, h);
                        marking4.setText(isDivider2 ? first.label : first.marking);
                        marking4.setTextSize(1, labelTextSize);
                        marking4.setTextColor(-16777216);
                        marking4.setGravity(21);
                        songEditingActivity.measureAddLayer.addView(marking4, params4);
                        cacheLabels.put(view3, marking4);
                    }
                    l += 2;
                }
            }
        }

        // Collect the lyric fields currently attached to the staves
        HashSet mapped = new HashSet();
        // mapped holds every lyric field attached to the staves being relaid before this pass.
        // Fields placed again go into otherSet, and the rest are detached at the end.
        for (int b = startIndex; b < staffViews.size(); b++) {
            ArrayList mappedStaff = new ArrayList();
            UIMusicStaff temp = (UIMusicStaff) staffViews.get(b);
            if (noteByStaff.containsKey(temp)) {
                mappedStaff.addAll((Collection) noteByStaff.get(temp));
            }
            mapped.addAll(mappedStaff);
        }
        ArrayList otherSet = new ArrayList();
        for (int b2 = startIndex; b2 < (indexY * row) + startIndex; b2++) {
            HashMap staffEdits = this.editTextsByKey;
            UIMusicStaff staff = (UIMusicStaff) staffViews.get(b2);
            List entryList;
            if (noteByStaff.containsKey(staff)) {
                entryList = (List) noteByStaff.get(staff);
            } else {
                entryList = new ArrayList();
                noteByStaff.put(staff, entryList);
            }
            entryList.clear();
            List tabs = staff.getNoteStops();
            List stops = staff.getNoteStopRenderPositions();
            for (int k3 = 0; k3 < stops.size(); k3++) {
                Chord tab2 = (Chord) tabs.get(k3);
                List lyricList = null;
                // Lyric fields are reused per chord through editTextsByKey. New ones are made only
                // for chords that are not rests, and each is registered in lyricsByMeasure so the
                // listeners can find its chord.
                if (staffEdits.containsKey(tab2)) {
                    lyricList = (List) staffEdits.get(tab2);
                    Iterator it = lyricList.iterator();
                    while (it.hasNext()) {
                        EditText view5 = (EditText) it.next();
                    }
                } else if (!tab2.isRest()) {
                    lyricList = new ArrayList();
                    for (int n = 0; n < tab2.lyrics.size(); n++) {
                        EditText layer = new EditText(AppSettings.appContext);
                        layer.setSingleLine(true);
                        layer.setTypeface(textTypeface);
                        layer.setBackgroundColor(0);
                        layer.setTextColor(-16777216);
                        layer.setGravity(17);
                        // Input type is a text class with suggestions turned off.
                        layer.setInputType(524289);
                        layer.setOnFocusChangeListener(new LyricFocusListener(this, layer));
                        layer.addTextChangedListener(new LyricTextWatcher(this, layer));
                        lyricList.add(layer);
                        lyricsByMeasure.put(layer, tab2);
                    }
                    staffEdits.put(tab2, lyricList);
                }
                if (lyricList == null) {
                    continue;
                } else if (lyricList.size() != tab2.lyrics.size()) {
                    continue;
                } else {
                    entryList.addAll(lyricList);
                    otherSet.addAll(lyricList);
                    for (int k4 = 0; k4 < tab2.lyrics.size(); k4++) {
                        EditText input = (EditText) lyricList.get(k4);
                        String label = (String) tab2.lyrics.get(k4);
                        // dragging is true only while setText writes the stored lyric, so
                        // listeners that run during that call can tell it apart from typing.
                        dragging = true;
                        input.setText(label, TextView.BufferType.EDITABLE);
                        dragging = false;
                        input.setTextSize(1, song.format.lyricSize);
                        styleEditText(input);
                        float total = (b2 < song.altTracks
                                .size()) ? songEditingActivity.getScrollOffset()
                                : songEditingActivity.getNoteAreaWidth();
                        float targetTextSize = song.format.lyricSize
                                * AppSettings.displayScale;
                        float measure = app.input.AppUtils.measureTextWidth(label,
                                Typeface.DEFAULT, targetTextSize);
                        // The field is the text width plus 6 * displayScale, with a minimum of 20
                        // * displayScale, and is centred on the note stop. For example, at scale 2
                        // a 30-wide text gives 42, centred at stop - 21, then shifted by 6.
                        float bounds = measure + (6.0f * AppSettings.displayScale);
                        if (bounds < AppSettings.displayScale * 20.0f) {
                            bounds = 20.0f * AppSettings.displayScale;
                        }
                        float x = (total
                                + ((Float) stops.get(k3)) - (bounds / 2.0f));
                        int X2 = (int) (x + (3.0f * AppSettings.displayScale));
                        // Lyric row k4 sits (k4 - 1) gaps below the line one staff spacing under
                        // the staff's top.
                        int X3 = (int) ((((AbsoluteLayout.LayoutParams) staff.getLayoutParams()).y
                                + (song.format.staffSpacing * AppSettings.displayScale))
                                + ((k4 - 1) * SongEditingActivity.gapPx));
                        int height2 = (int) bounds;
                        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                                height2, SongEditingActivity.gapPx, X2, X3);
                        input.setPadding(0, 0, 0, 0);
                        // A field that is already attached only gets new params, because adding it
                        // to the layer a second time would fail.
                        if (mapped.contains(input)) {
                            input.setLayoutParams(lp);
                        } else {
                            songEditingActivity.measureAddLayer.addView(input, lp);
                        }
                    }
                }
            }
            HashMap labels = this.noteStopLabels;
            SongEditingActivity activity = this.activity;
            UIMusicStaff staffView = (UIMusicStaff) this.staffViews.get(b2);
            Song song2 = this.score;
            Staff sTrack = (Staff) utils.ListUtils
                    .getAt(song2.tracks, b2);
            int octaveShift = sTrack.octaveShift;
            boolean showNoteStopLabels = AppSettings.fretboardModeNoticeShown;
            // Note-stop labels are drawn only for tracks with an octave shift. Old labels for each
            // chord are first detached from the layer and cleared so they are not duplicated.
            if (octaveShift != 0) {
                int voices = sTrack.maxLyricCount();
                float labelSize = song2.format.lyricSize;
                float total2 = (b2 < song2.altTracks
                        .size()) ? activity.getScrollOffset()
                        : activity.getNoteAreaWidth();
                int y4 = ((AbsoluteLayout.LayoutParams) staffView.getLayoutParams()).y
                        + (int) (song2.format.staffSpacing * AppSettings.displayScale);
                List tabs2 = staffView.getNoteStops();
                List stops2 = staffView.getNoteStopRenderPositions();
                for (int k5 = 0; k5 < stops2.size(); k5++) {
                    Chord tab3 = (Chord) tabs2.get(k5);
                    List existingEntries = (List) labels.get(tab3);
                    if (existingEntries != null && existingEntries.size() > 0) {
                        Iterator it2 = existingEntries.iterator();
                        while (it2.hasNext()) {
                            TextView v2 = (TextView) it2.next();
                            activity.measureAddLayer.removeView(v2);
                        }
                        existingEntries.clear();
                    }
                    if (!tab3.isRest()) {
                        ArrayList arrayList = tab3.notes;
                        // Chords with two or more notes are sorted on a copy, so the chord's own
                        // note order is left untouched.
                        if (arrayList.size() >= 2) {
                            ArrayList orderedNotes = new ArrayList();
                            orderedNotes.addAll(tab3.notes);
                            Collections.sort(orderedNotes, new SortingComparator(tab3, 0));
                            arrayList = orderedNotes;
                        }
                        ArrayList pendingEntries = new ArrayList();
                        labels.put(tab3, pendingEntries);
                        for (int m5 = 0; m5 < arrayList.size(); m5++) {
                            Note note2 = (Note) arrayList.get(m5);
                            String text = ScoreUtils.getNoteLabel(note2,
                                    tab3, tab3.bar, sTrack.octaveShift);
                            TextView layer2 = new TextView(AppSettings.appContext);
                            layer2.setText(text);
                            layer2.setTextColor(-16777216);
                            layer2.setTypeface(textTypeface);
                            layer2.setTextSize(1, labelSize);
                            layer2.setGravity(17);
                            float targetTextSize2 = song2.format.lyricSize
                                    * AppSettings.displayScale;
                            float measure2 = app.input.AppUtils.measureTextWidth(text,
                                    Typeface.DEFAULT, targetTextSize2);
                            float bounds2 = measure2 + (6.0f * AppSettings.displayScale);
                            if (bounds2 < AppSettings.displayScale * 20.0f) {
                                bounds2 = 20.0f * AppSettings.displayScale;
                            }
                            float x2 = ((total2 + ((Float) stops2.get(k5)))
                                    - (bounds2 / 2.0f));
                            int X5 = (int) (x2 + (3.0f * AppSettings.displayScale));
                            // Labels stack upward from the staff, above the track's lyric rows,
                            // one gap per note.
                            int Y4 = y4 - ((voices + m5) * SongEditingActivity.gapPx);
                            int height3 = (int) bounds2;
                            AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(
                                    height3, SongEditingActivity.gapPx, X5, Y4);
                            activity.measureAddLayer.addView(layer2, lp2);
                            pendingEntries.add(layer2);
                        }
                    }
                }
            }
            layoutStaffLabels(b2);
            refreshMeasureLabels(b2);
            layoutDynamics(b2);
            layoutLyrics(b2);
            layoutNoteLabels(b2);
            layoutAltNoteLabels(b2);
            refreshNoteStopLabels(b2);
        }

        // Remove any views not in the new set
        mapped.removeAll(otherSet);
        Iterator it3 = mapped.iterator();
        while (it3.hasNext()) {
            EditText view6 = (EditText) it3.next();
            songEditingActivity.measureAddLayer
                    .removeView(view6);
        }
        mapped.addAll(otherSet);

        // Set scroll range
        int scrollWidth = songEditingActivity.screenWidth;
        Iterator it4 = staffViews.iterator();
        while (it4.hasNext()) {
            AbsoluteLayout.LayoutParams lp3 = (AbsoluteLayout.LayoutParams) ((UIMusicStaff) it4
                    .next()).getLayoutParams();
            scrollWidth = Math.max(scrollWidth, lp3.x + lp3.width);
        }
        songEditingActivity.editorScroll.getLayoutParams().width = scrollWidth;
    }

}
