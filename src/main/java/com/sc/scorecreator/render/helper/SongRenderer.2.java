package com.sc.scorecreator.render.helper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.model.MeasureColumnRenderInfo;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import com.sc.scorecreator.render.ui.VerticalPaddingTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays out the song on the editing screen as columns of staves, one staff per visible track in
 * each column. Staff index = column * numOfTracks + track, so musicStaves,
 * staffColumnMeasureIndexs and the label maps must agree on that numbering.
 */
public class SongRenderer {

    SongEditingActivity songEditingActivity;

    Map<UIMusicStaff, TextView> staffLabelNamesMapping;
    Map<UIMusicStaff, TextView> staffLabelBracesMapping;

    float staffBraceFontSize;
    float staffNameFontSize;

    Typeface fontStaffBrace;
    Typeface staffNameFont;

    float systemHeight;

    Song song; // full song
    List<NoteStop> selectedNoteStops;
    List<NoteStop> selectedGraceNoteStops;
    List<NoteStop> playingNoteStops;

    // for rendering
    List<UIMusicStaff> musicStaves;
    List<Integer> staffColumnMeasureIndexs; // the measure index to start for each column
    int numOfTracks;
    int selectedStaffIndex;

    MusicStaffCalculationHelper staffCalHelper;
    boolean hasPickupMeasure; // flag that is updated on rendering

    /**
     * Renders the staves starting at the given staff column.
     */
    public void renderFromColumnStaffIndex(int columnStaffIndex){
        // Index of the top staff in this column. For example, column 2 with 3 tracks starts at
        // staff 6.
        int firstStaffIndex = columnStaffIndex * numOfTracks;
        /**Remove the UIMusicStaff view component in the android UI that are no longer used*/
        for(int i = firstStaffIndex; i< musicStaves.size(); i++){
            UIMusicStaff staff = musicStaves.get(i);
            staff.setVisibility(View.GONE);
            songEditingActivity.getMainLayout().removeView(staff);

            TextView staffLabelBrace = staffLabelBracesMapping.get(staff);
            if(staffLabelBrace!=null){
                songEditingActivity.getMainLayout().removeView(staffLabelBrace);
                staffLabelBracesMapping.remove(staff);
            }
            TextView staffLabelName = staffLabelNamesMapping.get(staff);
            if(staffLabelName!=null){
                songEditingActivity.getMainLayout().removeView(staffLabelName);
                staffLabelNamesMapping.remove(staff);
            }
        }

        // Falls back to measure 0 when this column has no recorded start yet.
        int firstMeasure = 0;
        if (columnStaffIndex < staffColumnMeasureIndexs.size()) {
            firstMeasure = staffColumnMeasureIndexs.get(columnStaffIndex);
        }

        final int staffMarginLeft = songEditingActivity.getDefaultFirstStaffX();
        final int staffMarginLeftNormal = songEditingActivity.getDefaultNormalStaffX();

        final int firstStaffWidth;
        // When staves are split by screen width, only column 0 gets the first-staff width.
        // Otherwise one very wide staff is used: at density 2 that is 60000 px, or 30000 px on low
        // RAM.
        if (ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
            firstStaffWidth = (columnStaffIndex == 0)
                    ? songEditingActivity.getDefaultFirstStaffWidth() : songEditingActivity.getDefaultNormalStaffWidth();
        }
        else {
            float staffWidh = ApplicationData.isLowRAM ? 15000 : 30000;
            firstStaffWidth = (int) (staffWidh * ApplicationData.density);
        }




        final int staffWidthNormal = songEditingActivity.getDefaultNormalStaffWidth();

        // Height of one column in pixels. For example, 3 tracks with staff height 100 at density 2
        // give 600, plus (lines - 1) * LYRIC_BOX_HEIGHT for each track with more than one lyric
        // line.
        systemHeight = numOfTracks * song.getSongFormat().getStaffHeight() * ApplicationData.density;
        // add lyrics height
        for (int trackIndex = 0; trackIndex < numOfTracks; trackIndex++) {
            int numLyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, true);

            systemHeight += (numLyricLines > 1) ? (numLyricLines-1)*SongEditingActivity.LYRIC_BOX_HEIGHT : 0;
        }

        float quarterNoteSpace = song.getSongFormat().getQuarterNoteSpace() * ApplicationData.density;

        float wholeNoteWidth = MusicStaffFontFactory.getInstance().getWholeNoteCharWidthOfFontSize(
                song.getSongFormat().getStaffSize());
        float normalNoteWidth = MusicStaffFontFactory.getInstance().getNormalNoteCharWidthOfFontSize(
                song.getSongFormat().getStaffSize());

        staffCalHelper = new MusicStaffCalculationHelper(false, song,
                firstStaffWidth, staffWidthNormal,
                wholeNoteWidth, normalNoteWidth, firstMeasure, quarterNoteSpace,
                selectedNoteStops, selectedGraceNoteStops, playingNoteStops);

        /** Calculate the layout of staff in the list, i.e. positions of objects (including note, rest, etc)*/
        List<List<MeasureColumnRenderInfo>> systems = staffCalHelper.calculateStaffColumnRenderInfosByWidth();
        // Rewrites the start measure of each produced column from columnStaffIndex on. If the
        // first system covers measures 8 to 11, the next column starts at 12. List.add throws if
        // columnStaffIndex exceeds the list size, so the list must already reach this column.
        Iterator<List<MeasureColumnRenderInfo>> iterator = systems.iterator();
        int column = columnStaffIndex;
        while(iterator.hasNext()){
            List<MeasureColumnRenderInfo> list = iterator.next();
            if(column < staffColumnMeasureIndexs.size()) {
                staffColumnMeasureIndexs.remove(column);
            }
            // Together with the remove above, this replaces an existing entry or appends at the
            // end of the list.
            staffColumnMeasureIndexs.add(column, firstMeasure);
            column++;
            firstMeasure += list.size();
        }

        int numCols = systems.size();
        // Since columnStaffIndex is never negative, this only fires when rendering from column 0
        // yields no systems. One empty column of staves is still shown, with null render info.
        if ( (numCols + columnStaffIndex) < 1 ) {
            numCols = 1 - columnStaffIndex;
        }
        hasPickupMeasure = song.hasPickupMeasure();
        /** for each staff (i.e. row in layout), prepare data (based on the result of calculateStaffColumnRenderInfos()) for rendering*/
        for(int j=0; j<numCols; j++){
            // Transposes each system from measures-by-track into one row per track. For example, 2
            // measures by 3 tracks become 3 rows of 2 measures.
            List<List<MeasureRenderInfo>> measureRenderInfoRows = new ArrayList<List<MeasureRenderInfo>>();
            if (j < systems.size()) {
                List<MeasureColumnRenderInfo> measureColumnRenderInfos = systems.get(j);
                for(MeasureColumnRenderInfo measureColumnRenderInfo: measureColumnRenderInfos){
                    List<MeasureRenderInfo> measureRenderInfoColumn = measureColumnRenderInfo.getMeasureRenderInfoColumn();
                    for(int i=0;i<measureRenderInfoColumn.size();i++){
                        if(i >= measureRenderInfoRows.size()){
                            measureRenderInfoRows.add(i, new ArrayList<MeasureRenderInfo>());
                        }
                        measureRenderInfoRows.get(i).add(measureRenderInfoColumn.get(i));
                    }
                }
            }


            // Stays -1 when no start is recorded. For columns that have a system, an entry was
            // written above.
            int measureStartIndex = -1;
            if (j+columnStaffIndex < staffColumnMeasureIndexs.size())
                measureStartIndex = staffColumnMeasureIndexs.get(j+columnStaffIndex);

            List<MusicStaffRenderInfo> staffRenderInfoList = new ArrayList<MusicStaffRenderInfo>();
            if (j < systems.size()) {
                int firstStaffIndexInRow = firstStaffIndex + j * numOfTracks;
                // True only for the song's very first column, which uses the first-staff width and
                // x position.
                boolean isFirstStaffInRow = firstStaffIndexInRow < numOfTracks;
                boolean isLastRow = (j == (numCols-1));
                for(int i=0; i<numOfTracks; i++){
                    MusicStaffRenderInfo staffRenderInfo = new MusicStaffRenderInfo();
                    staffRenderInfoList.add(staffRenderInfo);
                    staffRenderInfo.setMeasureRenderInfos(measureRenderInfoRows.get(i));
                }

                // Every column except the last is stretched to fill the staff width minus the
                // right margin. The last one keeps its natural spacing.
                if ( !isLastRow ) {
                    int staffWidth = isFirstStaffInRow ? firstStaffWidth : staffWidthNormal;
                    staffWidth -= SongEditingActivity.STAFF_MARGIN_RIGHT;
                    MusicStaffColumnRenderHelper.alignJustifiedStaffRenderInfos(staffRenderInfoList, staffWidth);
                }
            }

            // set staff properties
            for(int i=0; i<numOfTracks; i++){
                int indexStaff = firstStaffIndex + j*numOfTracks + i;
                // staff in the first column
                boolean isFirstStaffInRow = (indexStaff < numOfTracks);
                // last row
                boolean isLastRow = (j == numCols - 1);
                // Staves are created in increasing index order, one per pass. The get below needs
                // the list to have grown to indexStaff.
                if (indexStaff >= musicStaves.size()) {
                    // create the staff bars and set its properties
                    songEditingActivity.addNewMusicStaff(isFirstStaffInRow).setName("staff" + indexStaff);
                }
                final UIMusicStaff staff = musicStaves.get(indexStaff);

                // A staff detached above, or newly created, is re-added. Adding a view that
                // already has a parent throws, so already-visible staves are skipped.
                if (staff.getVisibility() != View.VISIBLE) {
                    staff.setVisibility(View.VISIBLE);
                    songEditingActivity.getMainLayout().addView(staff);
                }
                // set position of the new staff
                AbsoluteLayout.LayoutParams staffLayoutParams = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();

                staffLayoutParams.x = isFirstStaffInRow ? staffMarginLeft : staffMarginLeftNormal;
                staffLayoutParams.y = calculateStaffYPosition(indexStaff);
                staffLayoutParams.height = calculateStaffHeight(indexStaff);
                // In the other split mode the width is not set here; the staff grows in steps of
                // 1000 dp instead.
                if (ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
                    staffLayoutParams.width = isFirstStaffInRow ? firstStaffWidth : staffWidthNormal;
                } else {
                    int defaultStaffWidthIncrementalStep = (int)(1000.0f * ApplicationData.density);
                    staff.setWidthIncrementalStep(defaultStaffWidthIncrementalStep);
                }

                staff.setFirstStaff(isFirstStaffInRow);
                staff.setLastStaff(isLastRow);

                staff.setShowTimeSignatureForEmptyFirstStaff(isFirstStaffInRow && song.getPickUpTimeSignature() != null);

                // Track i of the visible tracks belongs to staff row i, so numOfTracks must not
                // exceed the visible track count.
                NoteTrack track = (NoteTrack) song.getVisibleTracks().get(i);
                staff.setTrack(track);
                staff.setInstrument(track.getInstrument());
                staff.setStaffClef(track.getClef());
                staff.setTimeSignature(song.getTimeSignature());
                staff.setTone(track.getTone());

                MusicStaffRenderInfo staffRenderInfo = null;
                if(j < systems.size()) {
                    staffRenderInfo = staffRenderInfoList.get(i);
                    // Only the top staff shows the measure number. With a pickup measure the
                    // pickup counts as 0, so a column starting at index 4 shows 4; without one it
                    // shows 5.
                    if (i == 0) {
                        // set measure line number
                        staff.setMeasureLineNumber( hasPickupMeasure ? measureStartIndex : measureStartIndex+1);
                    } else {
                        staff.setMeasureLineNumber(-1);
                    }

                    // Looks only at the last real note stop of the column (null entries are
                    // skipped). A slur is left open at the line end when the note stop following
                    // it in the song is slurred.
                    boolean isLastNoteStopOpenSlurred = false;
                    MeasureRenderInfo lastMeasure = (MeasureRenderInfo) staffRenderInfo.getMeasureRenderInfos().get(
                            staffRenderInfo.getMeasureRenderInfos().size() - 1);
                    for (int k = lastMeasure.getNoteStopRenderInfos().size()-1; k >= 0 ; k--) {

                        NoteStopRenderInfo noteStopRenderInfo = (NoteStopRenderInfo) lastMeasure.getNoteStopRenderInfos().get(k);
                        if (noteStopRenderInfo.getNoteStop() == null)
                            continue;

                        NoteStop noteStop = song.getNoteStopAfterNoteStop(noteStopRenderInfo.getNoteStop());
                        if (noteStop != null) {
                            isLastNoteStopOpenSlurred = noteStop.isSlurred();
                        }
                        break;
                    }
                    staffRenderInfo.setLastNoteStopLayer1OpenSlurred(isLastNoteStopOpenSlurred);

                    // Same check for the second voice layer.
                    isLastNoteStopOpenSlurred = false;
                    for (int k = lastMeasure.getNoteStopRenderInfos2().size()-1; k >= 0 ; k--) {

                        NoteStopRenderInfo noteStopRenderInfo = (NoteStopRenderInfo) lastMeasure.getNoteStopRenderInfos2().get(k);
                        if (noteStopRenderInfo.getNoteStop() == null)
                            continue;

                        NoteStop noteStop = song.getNoteStopAfterNoteStop(noteStopRenderInfo.getNoteStop());
                        if (noteStop != null) {
                            isLastNoteStopOpenSlurred = noteStop.isSlurred();
                        }
                        break;
                    }
                    staffRenderInfo.setLastNoteStopLayer2OpenSlurred(isLastNoteStopOpenSlurred);
                }

                staff.setSongFormat(song.getSongFormat());
                staff.setMusicStaffRenderInfo(staffRenderInfo);

                staff.setDrawAboveStaffConnector(i > 0);
                staff.setDrawBelowStaffConnector(i < numOfTracks - 1);
                // Bar-line connectors are reset every pass and set only for a grand-clef
                // main/accompany pair below.
                staff.setDrawBelowBarLineConnector(false);
                staff.setDrawAboveBarLineConnector(false);

                if (MusicInstruments.useGrandClef(track.getInstrument())) {
                    if ( !track.isAccompany()) {
                        if ( (i < numOfTracks - 1) && ((NoteTrack) song.getVisibleTracks().get(i+1)).isAccompany()) {
                            staff.setDrawBelowBarLineConnector(true);
                        }
                    }
                    else {  // this is accompany track
                        if ( i > 0 ) {
                            NoteTrack prevTrack = (NoteTrack) song.getVisibleTracks().get(i-1);
                            if (MusicInstruments.useGrandClef(prevTrack.getInstrument()) && !prevTrack.isAccompany()) {
                                staff.setDrawAboveBarLineConnector(true);
                            }
                        }
                    }
                }

                staff.updateWaitingMeasure(selectedNoteStops, staffCalHelper);

                staff.setVisibility(View.VISIBLE);
                staff.invalidate();
            }

            // set staff label properties
            for(int i=0; i<numOfTracks; i++){
                int indexStaff = firstStaffIndex + j*numOfTracks + i;
                boolean isFirstStaffInRow = (indexStaff < numOfTracks);
                UIMusicStaff staff = musicStaves.get(indexStaff);

                NoteTrack track = (NoteTrack) song.getVisibleTracks().get(i);
                NoteTrack trackAccompaniment = i < numOfTracks-1
                        ? (NoteTrack) song.getVisibleTracks().get(i+1) : null;
                // A brace and a shared name are used only for a grand-clef main track directly
                // followed by an accompany track with the same instrument.
                if (MusicInstruments.useGrandClef(track.getInstrument())
                        && !track.isAccompany() && trackAccompaniment != null
                        && trackAccompaniment.getInstrument() == track.getInstrument()
                        && trackAccompaniment.isAccompany() ) {
                    // For example, staff height 100 at density 2 gives a brace box of 400 and
                    // brace text of 200. Only the main track's extra lyric lines are added.
                    int heightOfTwoTracks =
                            (int)(song.getSongFormat().getStaffHeight() * 2.0f * ApplicationData.density);
                    int heightOfStaffBraceText = (int) (song.getSongFormat().getStaffHeight() * ApplicationData.density);

                    // Because firstStaffIndex is a multiple of numOfTracks, this equals i.
                    int trackIndex = indexStaff % numOfTracks;
                    // add lyrics height
                    int numLyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, true);
                    if (numLyricLines > 1) {
                        heightOfTwoTracks += (numLyricLines-1)*SongEditingActivity.LYRIC_BOX_HEIGHT;
                        heightOfStaffBraceText += (numLyricLines-1)*SongEditingActivity.LYRIC_BOX_HEIGHT;
                    }

                    // create the staff label and set its properties
                    if(!staffLabelBracesMapping.containsKey(staff)){
                        VerticalPaddingTextView staffBrace = new VerticalPaddingTextView(ApplicationData.appContext);

                        // set position of the staff label
                        int left = song.isShowTrackNames()
                                ? (isFirstStaffInRow ? SongEditingActivity.FIRST_STAFF_NAME_WIDTH : SongEditingActivity.NORMAL_STAFF_NAME_WIDTH)
                                : SongEditingActivity.STAFF_X - SongEditingActivity.STAFF_BRACE_WIDTH;
                        int y = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;
                        AbsoluteLayout.LayoutParams lParam =  new AbsoluteLayout.LayoutParams(
                                (int) (18.0f*ApplicationData.density), heightOfTwoTracks,
                                left, y);

                        staffBrace.setText(
                                "" + MusicStaffFontFactory.getInstance().getStaffBraceAscii(
                                        heightOfStaffBraceText));

                        staffBrace.setTypeface(fontStaffBrace);
                        staffBrace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffBraceFontSize);
                        staffBrace.setTextColor(Color.BLACK);
                        staffBrace.paddingTop = calculateBracePaddingTop(song.getSongFormat().getStaffHeight(), heightOfTwoTracks);

                        // add it into layout
                        songEditingActivity.getMainLayout().addView(staffBrace, lParam);
                        staffLabelBracesMapping.put(staff, staffBrace);
                    }
                    if (song.isShowTrackNames() && !staffLabelNamesMapping.containsKey(staff)) {
                        TextView staffLabel = new TextView(ApplicationData.appContext);
                        staffLabel.setTypeface(staffNameFont);
                        // Centres the name on the pair. For example, y 500, height 400 and name
                        // height 40 give top 680.
                        int top = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y
                                + (heightOfTwoTracks / 2) - (SongEditingActivity.INSTRUMENT_NAME_HEIGHT / 2);
                        // set position of the staff label
                        int labelWidth = isFirstStaffInRow ?
                                SongEditingActivity.FIRST_STAFF_NAME_WIDTH : SongEditingActivity.NORMAL_STAFF_NAME_WIDTH;
                        final AbsoluteLayout.LayoutParams labelParams = new AbsoluteLayout.LayoutParams(labelWidth,
                                SongEditingActivity.INSTRUMENT_NAME_HEIGHT, 0, top);
                        // The first column shows the full instrument name; later columns show the
                        // abbreviation.
                        staffLabel.setText(isFirstStaffInRow ?
                                        MusicInstruments.getInstrumentName(track.getInstrument()) :
                                        MusicInstruments.getInstrumentAbbreviatedName(track.getInstrument()));
                        staffLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffNameFontSize);
                        staffLabel.setTextColor(Color.BLACK);
                        staffLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                        // add it into layout
                        songEditingActivity.getMainLayout().addView(staffLabel, labelParams);
                        staffLabelNamesMapping.put(staff, staffLabel);
                    }

                    // The accompany staff gets no label of its own.
                    i++;  // skip the accompanying track, it shares the brace and label

                } else {  // not a grand-clef pair
                    if (song.isShowTrackNames() && !staffLabelNamesMapping.containsKey(staff)) {
                        TextView staffLabel = new TextView(ApplicationData.appContext);
                        staffLabel.setTypeface(staffNameFont);
                        int top = (int) (((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y +
                                (song.getSongFormat().getStaffHeight() * ApplicationData.density / 2) -
                                (SongEditingActivity.INSTRUMENT_NAME_HEIGHT / 2));
                        // set position of the staff label
                        int labelWidth = isFirstStaffInRow ?
                                SongEditingActivity.FIRST_STAFF_NAME_WIDTH : SongEditingActivity.NORMAL_STAFF_NAME_WIDTH;
                        final AbsoluteLayout.LayoutParams labelParams = new AbsoluteLayout.LayoutParams(labelWidth,
                                SongEditingActivity.INSTRUMENT_NAME_HEIGHT, 0, top);
                        staffLabel.setText(isFirstStaffInRow ?
                                MusicInstruments.getInstrumentName(track.getInstrument()) :
                                MusicInstruments.getInstrumentAbbreviatedName(track.getInstrument()));
                        staffLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffNameFontSize);
                        staffLabel.setTextColor(Color.BLACK);
                        staffLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                        // add it into layout
                        songEditingActivity.getMainLayout().addView(staffLabel, labelParams);
                        staffLabelNamesMapping.put(staff, staffLabel);
                    }
                }
            }
        }

        /**
         * set properties of the text objects like lyric, chord, dynamic on top of staff
         *
         * remove all extra objects in lyricObjCopy, after the objects of all rendered staves are added.
         */
        Set<EditText> lyricObjCopy = new HashSet<>();
        // Collects the lyric boxes of every staff from firstStaffIndex on, including staves beyond
        // the newly rendered range.
        for(int i=firstStaffIndex; i<musicStaves.size(); i++){
            // collect the lyric boxes of all staves from the first re-rendered one on
            lyricObjCopy.addAll(getAllLyricBoxesForStaffIndex(i));
        }

        List<EditText> lyricsToDelete = new ArrayList<>();
        // Covers exactly the staves laid out above: numOfTracks * numCols of them.
        for(int i = firstStaffIndex; i< firstStaffIndex+numOfTracks*numCols; i++){ // from offset
            showLyricsForStaffIndex(i, lyricObjCopy, lyricsToDelete);
            showChordsForStaffIndex(i);
            showDynamicsForStaffIndex(i);
            showNoteCommentsForStaffIndex(i);
            showFingersForStaffIndex(i);
            showPluckForStaffIndex(i);
        }


        // Every collected box still in the set, except those listed in lyricsToDelete, is detached
        // from the layout.
        lyricObjCopy.removeAll(lyricsToDelete);
        for(EditText editText: lyricObjCopy){
            songEditingActivity.getMainLayout().removeView(editText);
        }
        lyricObjCopy.addAll(lyricsToDelete);
        // find the max width for scrollView
        int scrollWidth = songEditingActivity.getScreenW();
        for(UIMusicStaff staff:musicStaves){
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();
            scrollWidth = Math.max(scrollWidth, lParam.x + lParam.width);
        }
        songEditingActivity.getScrollView().getLayoutParams().width = scrollWidth;
    }

    /**
     * Returns 0 when no column starts at or before indexMeasure.
     */
    private int getStaffColumnIndexContainingMeasureIndex(int indexMeasure){
        int result = 0;

        // Scans from the last column backwards, so the list must be ascending for the first match
        // to be the containing column.
        for (int i=staffColumnMeasureIndexs.size()-1; i >= 0; i--) {
            if (staffColumnMeasureIndexs.get(i) <= indexMeasure) {
                result = i;
                break;
            }
        }
        return result;
    }


    public int getStaffIndexContainingMeasureIndex(int indexMeasure){
        int indexColumn = getStaffColumnIndexContainingMeasureIndex(indexMeasure);
        // Top staff of that column. For example, column 3 with 2 visible tracks gives staff 6.
        return indexColumn * song.getVisibleTracks().size();
    }

    /**
     * Also records the staff as selected. In width-split mode it scrolls to the whole staff;
     * otherwise it scrolls horizontally to the note's x, and does nothing if no staff holds the
     * note stop.
     */
    private void scrollToNoteStop(NoteStop noteStop){
        selectedStaffIndex = getStaffIndexContainingNoteStop(noteStop);
        if (ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
            songEditingActivity.scrollToStaff(selectedStaffIndex);
        }
        else {
            UIMusicStaff staff = getStaffContainingNoteStop(noteStop);
            if (staff != null) {
                int x = (int) staff.getXForNoteStop(noteStop);
                songEditingActivity.scrollToXCoordinate(x, selectedStaffIndex);
            }
        }
    }



}
