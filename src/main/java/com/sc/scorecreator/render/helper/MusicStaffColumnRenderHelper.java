/*
 * Stretches the staffs of one line so that their measures fill a fixed width. The spare width is
 * spread evenly over note stops, and the note stops of every staff are lined up, by index, with
 * the x positions taken from one base staff. The single static method first picks the base staff,
 * then reads its measure widths and note stop positions. It then rewrites, in place, the x of note
 * stops, their chars and their grace notes, and the width of each measure, in every staff passed
 * in.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.render.model.CharRenderInfo;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * align staffs
 */
public class MusicStaffColumnRenderHelper {

    /**
     * Nothing changes when no staff qualifies as the base, or when the base staff's measures are
     * already wider than fixedWidth; spare width is only ever added, never removed.
     */
    public static void alignJustifiedStaffRenderInfos(List<MusicStaffRenderInfo> staffRenderInfos, float fixedWidth) {

        //find the first staff whose last note stop has char info
        MusicStaffRenderInfo baseStaffRenderInfo = null;
        // The base is the first staff, in list order, whose last measure ends, in either note stop
        // list, with a note stop that holds at least one char. Staffs with no measures are
        // skipped.
        for (MusicStaffRenderInfo staffRenderInfo : staffRenderInfos) {
            if (staffRenderInfo.getMeasureRenderInfos().size() > 0) {
                MeasureRenderInfo lastMeasureRenderInfo = staffRenderInfo.getMeasureRenderInfos().get(staffRenderInfo.getMeasureRenderInfos().size() - 1);
                if (lastMeasureRenderInfo.getNoteStopRenderInfos() != null && lastMeasureRenderInfo.getNoteStopRenderInfos().size() > 0) {
                    NoteStopRenderInfo lastNoteStopRenderInfos = lastMeasureRenderInfo.getNoteStopRenderInfos().get(lastMeasureRenderInfo.getNoteStopRenderInfos().size() - 1);
                    if (lastNoteStopRenderInfos.getCharRenderInfos() != null && lastNoteStopRenderInfos.getCharRenderInfos().size() > 0) {
                        baseStaffRenderInfo = staffRenderInfo;
                        break;
                    }
                }

                // Reached only when the first list gave no base; the second list of the same last
                // measure is tried before moving on to the next staff.
                if (lastMeasureRenderInfo.getNoteStopRenderInfos2() != null && lastMeasureRenderInfo.getNoteStopRenderInfos2().size() > 0) {
                    NoteStopRenderInfo lastNoteStopRenderInfos = lastMeasureRenderInfo.getNoteStopRenderInfos2().get(lastMeasureRenderInfo.getNoteStopRenderInfos2().size() - 1);
                    if (lastNoteStopRenderInfos.getCharRenderInfos() != null && lastNoteStopRenderInfos.getCharRenderInfos().size() > 0) {
                        baseStaffRenderInfo = staffRenderInfo;
                        break;
                    }
                }
            }
        }
        if (baseStaffRenderInfo == null) {
            return;
        }

        //for each measure record origin noteStop location and record noteStop total num
        List<Float> originNoteStopLocations = new ArrayList<>();
        //record all stops
        float measureWidthTotal = 0.0f;
        int noteStopTotalCount = 0;
        for (MeasureRenderInfo measureRenderInfo : baseStaffRenderInfo.getMeasureRenderInfos()) {
            // Each measure counts the larger of its two note stop lists, so a measure with 3 stops
            // in one list and 2 in the other counts 3.
            noteStopTotalCount += Math.max(measureRenderInfo.getNoteStopRenderInfos().size(), measureRenderInfo.getNoteStopRenderInfos2().size());
            measureWidthTotal += measureRenderInfo.getWidth();

            List<NoteStopRenderInfo> oneStaffNoteStopRenderInfos;
            // Positions are recorded from the longer list, falling back to whichever list is
            // non-null; on equal sizes the second list is used.
            if (measureRenderInfo.getNoteStopRenderInfos() != null && measureRenderInfo.getNoteStopRenderInfos2() != null) {
                oneStaffNoteStopRenderInfos = measureRenderInfo.getNoteStopRenderInfos().size() > measureRenderInfo.getNoteStopRenderInfos2().size() ? measureRenderInfo.getNoteStopRenderInfos() : measureRenderInfo.getNoteStopRenderInfos2();
            } else if (measureRenderInfo.getNoteStopRenderInfos() != null) {
                oneStaffNoteStopRenderInfos = measureRenderInfo.getNoteStopRenderInfos();
            } else {
                oneStaffNoteStopRenderInfos = measureRenderInfo.getNoteStopRenderInfos2();
            }
            for (NoteStopRenderInfo noteStopRenderInfo : oneStaffNoteStopRenderInfos) {
                originNoteStopLocations.add(noteStopRenderInfo.getX());
            }
        }

        // A base staff that already exceeds fixedWidth leaves every staff as laid out.
        if (measureWidthTotal > fixedWidth) {
            return;
        }

        // Example: base widths 100 and 150 (total 250), fixedWidth 300, and measures counting 3
        // and 2 stops give (300 - 250) / 5 = 10 extra units per stop.
        float perNoteStopAddWidth = (fixedWidth - measureWidthTotal) / noteStopTotalCount;

        //realign
        for (MusicStaffRenderInfo staffRenderInfo : staffRenderInfos) {
            // Running offsets into originNoteStopLocations. Both advance by the same per-measure
            // count, so stop i of either list maps to the base staff's stop at the same index.
            int noteStop1Index = 0;
            int noteStop2Index = 0;

            float measureWidthAccu = 0;
            for (MeasureRenderInfo measureRenderInfo : staffRenderInfo.getMeasureRenderInfos()) {

                for (int i = 0; i < measureRenderInfo.getNoteStopRenderInfos().size(); ++i) {
                    int noteStopIndex = noteStop1Index + i;
                    // The shift grows with the position inside the measure: at 10 per stop, stop 2
                    // moves right by 20, while stop 0 is never touched.
                    float currNoteStopTotalAdd = i * perNoteStopAddWidth;
                    NoteStopRenderInfo noteStopRenderInfo = measureRenderInfo.getNoteStopRenderInfos().get(i);
                    if (i > 0) {
                        // The note stop takes the base staff's recorded x plus the shift, so stops
                        // line up with the base across staffs; its chars and grace notes are
                        // instead moved relative to their own x. In the example, stop 2 of the
                        // first measure goes to origin[2] + 20.
                        noteStopRenderInfo.setX(originNoteStopLocations.get(noteStopIndex) + currNoteStopTotalAdd);
                        if (noteStopRenderInfo.getCharRenderInfos() != null) {
                            for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
                                charRenderInfo.setX(charRenderInfo.getX() + currNoteStopTotalAdd);
                            }
                        }
                        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                            for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                gracedNoteStopRenderInfo.setX(gracedNoteStopRenderInfo.getX() + currNoteStopTotalAdd);
                                for (CharRenderInfo charRenderInfo : gracedNoteStopRenderInfo.getCharRenderInfos()) {
                                    charRenderInfo.setX(charRenderInfo.getX() + currNoteStopTotalAdd);
                                }
                            }
                        }
                    }
                }

                // Same placement for the second list, indexed through noteStop2Index into the same
                // base positions.
                for (int i = 0; i < measureRenderInfo.getNoteStopRenderInfos2().size(); ++i) {
                    int noteStopIndex = noteStop2Index + i;
                    float currNoteStopTotalAdd = i * perNoteStopAddWidth;
                    NoteStopRenderInfo noteStopRenderInfo = measureRenderInfo.getNoteStopRenderInfos2().get(i);
                    if (i > 0) {
                        noteStopRenderInfo.setX(originNoteStopLocations.get(noteStopIndex) + currNoteStopTotalAdd);
                        if (noteStopRenderInfo.getCharRenderInfos() != null) {
                            for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
                                charRenderInfo.setX(charRenderInfo.getX() + currNoteStopTotalAdd);
                            }
                        }
                        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                            for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                gracedNoteStopRenderInfo.setX(gracedNoteStopRenderInfo.getX() + currNoteStopTotalAdd);
                                for (CharRenderInfo charRenderInfo : gracedNoteStopRenderInfo.getCharRenderInfos()) {
                                    charRenderInfo.setX(charRenderInfo.getX() + currNoteStopTotalAdd);
                                }
                            }
                        }
                    }
                }

                // The last measure, found by identity, takes whatever width remains, so the widths
                // sum exactly to fixedWidth. In the example it gets 300 - 130 = 170.
                if (measureRenderInfo == staffRenderInfo.getMeasureRenderInfos().get(staffRenderInfo.getMeasureRenderInfos().size() - 1)) {
                    //last measure, recalculate width
                    measureRenderInfo.setWidth(fixedWidth - measureWidthAccu);
                } else {
                    int currMeasureNoteCount = Math.max(measureRenderInfo.getNoteStopRenderInfos().size(), measureRenderInfo.getNoteStopRenderInfos2().size());
                    // Example: the first measure, with 3 stops, grows from 100 to 100 + 3 * 10 =
                    // 130, which is then added to measureWidthAccu.
                    measureRenderInfo.setWidth(measureRenderInfo.getWidth() + currMeasureNoteCount * perNoteStopAddWidth);
                    measureWidthAccu += measureRenderInfo.getWidth();
                    // Indices advance only past non-last measures, since nothing is read after the
                    // last one.
                    noteStop1Index += currMeasureNoteCount;
                    noteStop2Index += currMeasureNoteCount;
                }
            }
        }
    }
}
