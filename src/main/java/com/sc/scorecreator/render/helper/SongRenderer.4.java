package com.sc.scorecreator.render.helper;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TwoLayerNoteStop;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import java.util.List;
import java.util.Map;

public class SongRenderer {

    int numOfTracks;
    float systemHeight;

    Typeface commentFont;

    Map<NoteStop, TextView> noteStopCommentLabelMapping;

    Map<NoteStop, TextView> noteStopDynamicsLabelMapping;


    private void showPluckForStaffIndex(int index) {

        UIMusicStaff staff = musicStaves.get(index);

        // The staff index wraps around the visible track count, so staves in later systems map
        // back to the same track. The track list must not be empty.
        NoteTrack track = (NoteTrack) song.getVisibleTracks().get(index % song.getVisibleTracks().size());

        float staffY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y;
        List<NoteStop> noteStops = staff.getNoteStops();
        List<Float> renderPositions = staff.getNoteStopRenderPositions();
        // Staff indexes below the visible track count belong to the first system, which uses its
        // own start x.
        int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());
        // The loop is bounded by the render positions and indexes noteStops with the same i, so
        // both lists must stay parallel. noteStops needs at least as many entries as
        // renderPositions.
        for (int i = 0; i < renderPositions.size(); i++) {
            NoteStop ns = noteStops.get(i);
            if (ns.getNotes().size() == 1) {
                SingleNote sn = (SingleNote) ns.getNotes().get(0);
                if (sn.getPluck() != null && sn.getPluck().length() > 0) {

                    int suggestedRenderY = 0;

                    // Accompaniment pluck labels sit at a fixed 20dp above the staff bottom. Other
                    // tracks place the label above the highest note of the stop.
                    if (track.isAccompany()) {
                        float fixedY = staffY + song.getSongFormat().getStaffHeight() * ApplicationData.density
                                - 20 * SongEditingActivity.DENSITY;

                        suggestedRenderY = (int) fixedY;
                    } else {
                        float topY = staff.getTopYForNoteStop(ns);
                        // This clamp keeps the label at least 7dp above the top staff line, even
                        // when the note sits low or inside the staff.
                        if (topY > staff.getStaffYTop() - 7 * ApplicationData.density) {
                            topY = staff.getStaffYTop() - 7 * ApplicationData.density;
                        }

                        // An existing comment takes the row above the note, so the pluck label
                        // moves up another 10dp to stay clear of it.
                        if (ns.getComment() != null && ns.getComment().length() > 0) {
                            topY -= ApplicationData.density * 10;
                        }

                        float fixedY = topY - ApplicationData.density * 16;
                        suggestedRenderY = (int) (staffY + fixedY);
                    }

                    // The finger and pluck labels share one map entry per note, so a note with a
                    // finger marking moves the pluck text 8dp higher.
                    if (sn.getFinger() != null && sn.getFinger().length() > 0) {
                        suggestedRenderY -= (8 * ApplicationData.density);
                    }

                    showFingerPluckForSingleNoteAtLocation(sn,
                            (int) (normalStaffX + renderPositions.get(i).floatValue()),
                            suggestedRenderY);


                } else {
                    // When the pluck is cleared, the label is removed from both the layout and the
                    // map, so a stale label is not left on screen.
                    if (noteStopFingerPluckLabelMapping.containsKey(sn)) {
                        TextView lbl = noteStopFingerPluckLabelMapping.get(sn);
                        ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                        noteStopFingerPluckLabelMapping.remove(sn);
                    }
                }
            }
        }

    }

    private void showFingerPluckForSingleNoteAtLocation(SingleNote sn,
                                                        int renderX,
                                                        int renderY) {

        // Labels are reused per note and configured only once. Each later call just updates the
        // text and replaces the layout params with fresh ones.
        TextView lbl = (noteStopFingerPluckLabelMapping.containsKey(sn) ?
                noteStopFingerPluckLabelMapping.get(sn) : new TextView(ApplicationData.appContext));
        if (!noteStopFingerPluckLabelMapping.containsKey(sn)) {

            lbl.setTypeface(fingerPluckFont);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fingerFontSize);
            lbl.setBackgroundColor(0);
            lbl.setTextColor(Color.BLACK);
            lbl.setGravity(Gravity.CENTER);

            noteStopFingerPluckLabelMapping.put(sn, lbl);
            ((SongEditingActivity)songEditingActivity).getMainLayout().addView(lbl);
        }


        if (lbl != null) {
            lbl.setText(sn.getPluck());
            AbsoluteLayout.LayoutParams ps = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, renderX, renderY);
            lbl.setLayoutParams(ps);
        }

    }

    private void showNoteCommentForNoteStopAtLocation(NoteStop ns,
                                                      int centerXPosition,
                                                      int bottomYPosition) {

        // This size is applied in pixels (COMPLEX_UNIT_PX), unlike the finger font, which is set
        // in dip.
        float fontSize = MusicStaffFontFactory.getInstance().getMarkerFontSizeOfStaffSize(
                song.getSongFormat().getStaffSize());

        TextView lbl = (noteStopCommentLabelMapping.containsKey(ns) ?
                noteStopCommentLabelMapping.get(ns) : new TextView(ApplicationData.appContext));
        if (!noteStopCommentLabelMapping.containsKey(ns)) {
            lbl.setTypeface(commentFont);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            lbl.setBackgroundColor(0);
            lbl.setTextColor(Color.BLACK);
            lbl.setGravity(Gravity.CENTER);

            noteStopCommentLabelMapping.put(ns, lbl);
            ((SongEditingActivity)songEditingActivity).getMainLayout().addView(lbl);
        }


        if (lbl != null) {
            lbl.setText(ns.getComment());

            // center the label horizontally on the given x position
            int xPosition = (int)(centerXPosition
                    - TextUtils.getTextWidth(lbl.getText().toString(), fontSize * ApplicationData.density) / 2
                    + 3 * ApplicationData.density);
            int yPosition = bottomYPosition;

            // The existing params are edited in place, so the label must already carry
            // AbsoluteLayout params from the layout it was added to.
            AbsoluteLayout.LayoutParams ps = (AbsoluteLayout.LayoutParams)lbl.getLayoutParams();
            ps.x = xPosition;
            ps.y = yPosition;
            ps.height = (int) (16 * ApplicationData.density);
        }

    }

    private int calculateStaffYPosition(int staffIndex) {
        // Staves are laid out system by system, so the quotient is the system (column) and the
        // remainder is the track row within it. With numOfTracks 3 and staffIndex 7, this gives
        // system 2, track 1, and y = firstStaffY + 2 * systemHeight before the row offset. A zero
        // numOfTracks throws ArithmeticException.
        int staffColumn = staffIndex / numOfTracks;
        int result = (int)(((SongEditingActivity)songEditingActivity).getFirstStaffY() + staffColumn * systemHeight);
        int trackIndex = staffIndex % numOfTracks;
        if (trackIndex > 0) {
            result += trackIndex * song.getSongFormat().getStaffHeight() * ApplicationData.density;

            // Each row above this one adds room for its lyric lines beyond the first, because one
            // lyric line already fits inside the staff height. If track 0 has 3 lyric lines, track
            // 1 moves down a further 2 * LYRIC_BOX_HEIGHT.
            for (int i = 0; i < trackIndex; i++) {
                // there may be lyrics already
                int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(i, true);
                int offset = 0;
                if (lyricLines > 1) {
                    offset = (lyricLines - 1) * SongEditingActivity.LYRIC_BOX_HEIGHT;
                }

                result += offset;
            }
        }

        return result;
    }

    private int calculateStaffHeight(int staffIndex) {
        // One lyric line fits inside the staff height, and each further line adds one
        // LYRIC_BOX_HEIGHT.
        int result = (int)(song.getSongFormat().getStaffHeight() * ApplicationData.density);
        int trackIndex = staffIndex % numOfTracks;
        int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, true);
        int offset = 0;
        if (lyricLines > 1) {
            offset = (lyricLines - 1) * SongEditingActivity.LYRIC_BOX_HEIGHT;
        }

        result += offset;

        return result;
    }

    private void showDynamicsForStaffIndex(int index) {

        UIMusicStaff staff = musicStaves.get(index);

        // Hidden staves are skipped entirely, and any labels they already have are left as they
        // are.
        if (staff.getVisibility() == View.GONE) {
            return;
        }
        List<NoteStop> noteStops = staff.getNoteStops();
        List<Float> renderPositions = staff.getNoteStopRenderPositions();
        for (int i = 0; i < renderPositions.size(); i++) {
            NoteStop ns = noteStops.get(i);

            // A stop without dynamics drops its label, if one exists, so removed markings
            // disappear on the next render.
            if (ns.getDynamics() == Dynamics.DYNAMICS_NONE) {
                if (noteStopDynamicsLabelMapping.containsKey(ns)) {
                    TextView lbl = noteStopDynamicsLabelMapping.get(ns);
                    ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                    noteStopDynamicsLabelMapping.remove(ns);
                }
            } else {
                int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                int dynamicsX = (int) (normalStaffX + renderPositions.get(i).floatValue());

                // in order to determine the y position of dynamics, we must find out the part above the lyric:
                float topY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y + (int)((song.getSongFormat().getStaffHeight()) * ApplicationData.density) +
                        (ns.getLyrics().size() < 2 ? 0 : (ns.getLyrics().size() - 1) * SongEditingActivity.LYRIC_BOX_HEIGHT);

                topY -= ns.getLyrics().size() * SongEditingActivity.LYRIC_BOX_HEIGHT;

                // A stop without lyrics gets 20dp of clearance and a stop with lyrics gets 10dp,
                // since the lyric box has already been subtracted.
                topY = (int) (topY - (ns.getLyrics().size() == 0 ? 20 : 10) * ApplicationData.density);

                if (ns.getOctaveSign() == OctaveSign.O8VB) {
                   topY -= 15 * ApplicationData.density;
                }

                int dynamicsY = (int) topY;

                showDynamicsForNoteStopAtLocation(ns, dynamicsX, dynamicsY);
            }
        }
    }

    private void showNoteCommentsForStaffIndex(int index) {
        UIMusicStaff staff = musicStaves.get(index);

        if (staff.getVisibility() == View.GONE) {
            return;
        }

        List<NoteStop> noteStops = staff.getNoteStops();
        List<Float> renderPositions = staff.getNoteStopRenderPositions();
        for (int i = 0; i < renderPositions.size(); i++) {
            NoteStop ns = noteStops.get(i);

            if (ns.getComment() == null || ns.getComment().length() == 0) {
                if (noteStopCommentLabelMapping.containsKey(ns)) {
                    TextView lbl = noteStopCommentLabelMapping.get(ns);
                    ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                    noteStopCommentLabelMapping.remove(ns);
                }
            } else {
                int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                int renderX = (int) (normalStaffX + renderPositions.get(i).floatValue());

                int centerX = renderX;

                float topY = staff.getTopYForNoteStop(ns);
                if (topY > staff.getStaffYTop() - 7 * ApplicationData.density) {
                    topY = staff.getStaffYTop() - 7 * ApplicationData.density;
                }

                // add the staff y.
                int renderY = (int)(topY - ApplicationData.density * 18
                        + ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);

                showNoteCommentForNoteStopAtLocation(ns, centerX, renderY);

            }
        }


        int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());


        // process the second layer
        List<NoteStop> noteStops2 = staff.getNoteStops2();
        List<Float> renderPositions2 = staff.getNoteStopRenderPositions2();
        // This loop is bounded by noteStops2 rather than the render positions, so renderPositions2
        // must hold at least as many entries as noteStops2.
        for (int i = 0; i < noteStops2.size(); i++) {
            NoteStop ns = noteStops2.get(i);

            if (ns.getComment() == null || ns.getComment().length() == 0) {
                if (noteStopCommentLabelMapping.containsKey(ns)) {
                    TextView lbl = noteStopCommentLabelMapping.get(ns);
                    ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                    noteStopCommentLabelMapping.remove(ns);
                }
            } else {


                int renderX = (int) (normalStaffX + renderPositions2.get(i).floatValue());

                int centerX = renderX;

                // calculate the y position:
                float topY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y + (int)((song.getSongFormat().getStaffHeight()) * ApplicationData.density
                        - ns.getLyrics().size() * SongEditingActivity.LYRIC_BOX_HEIGHT);

                topY = (int) (topY - (ns.getLyrics().size() == 0 ? 20 : 10) * ApplicationData.density);

                topY = (int) (topY - (ns.getOctaveSign() == OctaveSign.O8VB ? 15 * ApplicationData.density : 0));

                topY -= (ns.getDynamics() == Dynamics.DYNAMICS_NONE) ? 0 : 15 * ApplicationData.density;

                int renderY = (int)topY;

                showNoteCommentForNoteStopAtLocation(ns, centerX, renderY);

            }
        }

    }

    private int getStaffIndexContainingNoteStop(NoteStop parameterNS) {
        for (int i = 0; i < musicStaves.size(); i++) {
            UIMusicStaff uiStaff = (UIMusicStaff) musicStaves.get(i);
            // Grace stops count here, unlike in getStaffContainingNoteStop. The method returns -1
            // when no staff holds the stop.
            if (uiStaff.getNoteStops().contains(parameterNS) ||
                    uiStaff.getNoteStops2().contains(parameterNS) ||
                    uiStaff.getGraceNoteStops().contains(parameterNS) ||
                    uiStaff.getGraceNoteStops2().contains(parameterNS)) {
                return i;
            }
        }

        return -1;
    }

    public UIMusicStaff getStaffContainingNoteStop(NoteStop ns) {
        for (int i = 0; i < musicStaves.size(); i++) {
            UIMusicStaff uiStaff = (UIMusicStaff) musicStaves.get(i);
            if (uiStaff.getNoteStops().contains(ns) || uiStaff.getNoteStops2().contains(ns)) {
                return uiStaff;
            }
        }

        return null;
    }

    public void scrollToPlayingNoteStop(boolean scrollLeftRightOnly) {
        // playingNoteStops must be non-null here, because a monitor cannot be taken on null.
        synchronized (playingNoteStops) {

            int staffIndex = getPlayingStaffIndex();
            if (scrollLeftRightOnly) {
                ((SongEditingActivity)songEditingActivity).scrollToStaff(staffIndex, song.getVisibleTracks().size());
            } else {

                int xPosition = getXCoordinateOfPlayingNoteStop();
                ((SongEditingActivity) songEditingActivity).scrollToXCoordinate(xPosition, staffIndex);
            }
        }
    }

    private int getXCoordinateOfPlayingNoteStop() {
        if (playingNoteStops != null) {
            NoteStop ns = findNonEmptyPlayingNoteStop();

            if (ns != null) {
                UIMusicStaff staff = getStaffContainingNoteStop(ns);
                if (staff != null) {
                    return (int)staff.getXForNoteStop(ns);
                }
            }
        }

        // 0 is returned when nothing is playing or the playing stop is on no staff.
        return 0;
    }

    public int getXCoordinateOfMeasureIndex(int measureIndex) {
        int result = 0;

        // Tracks that are too short for the index are skipped. The last track that has the measure
        // sets the result, which stays 0 if none do.
        for (int i = 0; i < song.getVisibleTracks().size(); i++) {
            NoteTrack nt = (NoteTrack) song.getVisibleTracks().get(i);
            if (nt.getMeasures().size() > measureIndex) {
                Measure ms = (Measure) nt.getMeasures().get(measureIndex);
                // The measure must hold at least one stop in either layer, or get(0) throws.
                NoteStop ns = ms.getNoteStops().size() > 0 ? (NoteStop) ms.getNoteStops().get(0) : (NoteStop) ms.getNoteStops2().get(0);
                UIMusicStaff staff = getStaffContainingNoteStop(ns);
                if (staff != null) {
                    result = (int)staff.getXForNoteStop(ns);
                }
            }
        }

        return result;
    }

    public boolean isLastNoteStopOfMeasureSelected() {
        if (selectedNoteStops.size() == 1) {
            NoteStop ns = selectedNoteStops.get(0);
            Measure measure = song.getMeasureContainingNoteStop(ns);

            // The selected stop is compared by identity against the last stop of each layer.
            if (measure != null &&
                    ((measure.getNoteStops().size() > 0 && ns == measure.getNoteStops().get(measure.getNoteStops().size()-1)) ||
                    (measure.getNoteStops2().size() > 0 && ns == measure.getNoteStops2().get(measure.getNoteStops2().size()-1)))) {
                return true;
            }
        }

        return false;
    }

    public PointF getPointForContextualHelpStartStaff() {
        // (0, 0) is returned when no staff is selected.
        if (selectedStaffIndex != -1) {
            UIMusicStaff staff = musicStaves.get(selectedStaffIndex);
            int normalStaffX = (selectedStaffIndex < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                    ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

            return new PointF(normalStaffX,
                    ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);
        }

        return new PointF(0, 0);
    }

    public PointF getPointForContextualHelpStartMeasure() {
        if (selectedNoteStops.size() == 1) {
            Measure measure = song.getMeasureContainingNoteStop(selectedNoteStops.get(0));

            NoteStop leftNS = measure.getNoteStops().size() > 0 ? (NoteStop) measure.getNoteStops().get(0) : (NoteStop) measure.getNoteStops2().get(0);
            int staffIndex = getStaffIndexContainingNoteStop(leftNS);
            if (staffIndex != -1) {
                int normalStaffX = (staffIndex < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                UIMusicStaff staff = musicStaves.get(staffIndex);
                // The help point sits 15dp left of the measure's first stop. The end-measure point
                // is 15dp right of the selected stop.
                float measureX = staff.getXForNoteStop(leftNS) + normalStaffX - 15 * ApplicationData.density;

                return new PointF(measureX, ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);

            }

        }

        return new PointF(0, 0);
    }

    public PointF getPointForContextualHelpEndMeasure() {
        if (selectedNoteStops.size() == 1) {
            NoteStop ns = selectedNoteStops.get(0);

            int staffIndex = getStaffIndexContainingNoteStop(ns);
            if (staffIndex != -1) {
                int normalStaffX = (staffIndex < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                UIMusicStaff staff = musicStaves.get(staffIndex);
                float measureX = staff.getXForNoteStop(ns) + normalStaffX + 15 * ApplicationData.density;

                return new PointF(measureX, ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);

            }

        }

        return new PointF(0, 0);
    }


    private int getPlayingStaffIndex() {
        int staffIndex = 0;
        List<NoteStop> playingNoteStops = this.playingNoteStops;
        if (playingNoteStops != null) {

            // The lock and the null check both use the local copy of the field, so they refer to
            // the same list.
            synchronized (playingNoteStops) {
                // don't just return the first one...
                NoteStop ns = null;
                for (NoteStop stop : this.playingNoteStops) {
                    if (stop == null) {
                        continue;
                    }

                    // Empty stops are skipped. For a two-layer stop, the first layer that has
                    // notes is used, otherwise the second. The loop only stops early on a stop
                    // that has notes.
                    if (stop instanceof TwoLayerNoteStop || stop.getNotes().size() == 0) {
                        if (stop instanceof TwoLayerNoteStop) {
                            if (((TwoLayerNoteStop)stop).getNoteStops().get(0) instanceof NoteStop &&
                                    ((NoteStop)((TwoLayerNoteStop) stop).getNoteStops().get(0)).getNotes().size() > 0) {
                                ns = (NoteStop) ((TwoLayerNoteStop) stop).getNoteStops().get(0);
                                break;
                            } else if (((TwoLayerNoteStop)stop).getNoteStops().get(1) instanceof NoteStop &&
                                    ((NoteStop)((TwoLayerNoteStop) stop).getNoteStops().get(1)).getNotes().size() > 0) {
                                ns = (NoteStop) ((TwoLayerNoteStop) stop).getNoteStops().get(1);
                                break;
                            }
                        }

                        continue;
                    }

                    ns = stop;
                    break;
                }


                if (ns != null) {
                    Measure measure = song.getMeasureContainingNoteStop(ns);
                    // Multiplying the system column by the visible track count gives the index of
                    // the first staff in that system. The result is 0 when nothing is playing.
                    staffIndex = getStaffColumnIndexContainingMeasureIndex(song.getMeasureIndex(measure)) * song.getVisibleTracks().size();
                }

                return staffIndex;
            }
        }

        return staffIndex;
    }


    SongEditingActivity songEditingActivity;
    Song song;
    List<UIMusicStaff> musicStaves;
    List<NoteStop> playingNoteStops;
    List<NoteStop> selectedNoteStops;
    Typeface fingerPluckFont;
    /**
     * Labels in this map are keyed by the note, not the stop, so each single note owns at most one
     * label.
     */
    Map<SingleNote, TextView> noteStopFingerPluckLabelMapping; // containing both finger and pluck
    int selectedStaffIndex;
    float fingerFontSize;
}
