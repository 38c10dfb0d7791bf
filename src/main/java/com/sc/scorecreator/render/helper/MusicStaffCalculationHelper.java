/*
 * Lays out a song's measures on staff lines and computes where each clef, key signature, time
 * signature and note stop is drawn, for either PDF export or the on-screen staff.
 * calculateStaffColumnRenderInfosByWidth asks the song for measure columns starting at
 * fromMeasureIndex. It sends each column through calculateMeasureColumnRenderInfo and packs the
 * results into lines, filling the first line up to firstStaffWidth and later lines up to
 * normalStaffWidth. It also marks tempo changes and the columns where an ending bracket stops.
 * Inside a column, tuplet and beaming groups are computed per layer, the header is measured, and
 * then x advances across note-stop columns by note space, grace notes, stem adjustments,
 * accidentals and lyric width. The pdfRendering flag, fixed at construction, selects PDF or screen
 * text metrics, all or only visible tracks, and unscaled or density-scaled constants.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.export.PdfMusicStaffRenderer;
import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.model.music.TwoLayerNoteStop;
import com.sc.scorecreator.render.ascii.MusicStaffASCII;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.MeasureColumnRenderInfo;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.TextRenderInfo;
import com.sc.scorecreator.render.model.TimeSignatureRenderInfo;
import com.sc.scorecreator.render.model.TupletGroup;
import com.sc.scorecreator.render.model.TwoLayerNoteStopRenderInfo;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.List;

public class MusicStaffCalculationHelper {
    /**
     * Result codes of checkNoteStopColumnNeedAdjustIndices. LEFT or BOTH shift the current
     * column's notes right by one normal character width. RIGHT or BOTH shift the start of the
     * next note-stop column by the same amount.
     */
    static int ADJUST_NONE = 0;
    static int ADJUST_LEFT = 1;
    static int ADJUST_RIGHT = 2;
    static int ADJUST_BOTH = 3;

    /**
     * True selects PDF text widths, the full track list and unscaled pixel constants. False
     * selects screen text widths, only visible tracks, and constants multiplied by
     * ApplicationData.density.
     */
    private boolean pdfRendering;
    private Song song;

    /**
     * Width budget of the first staff line only; every later line starts from normalStaffWidth
     * instead.
     */
    private float firstStaffWidth;
    private float normalStaffWidth;
    /**
     * Used as the indent before a repeat-begin sign in a column placed mid-line, and as extra
     * width after a repeat-end sign.
     */
    private float wholeNoteCharWidth;
    private float normalNoteCharWidth;
    /**
     * Index of the first measure to lay out. Adding a column's position to it gives the absolute
     * measure index used when looking up measures in a track.
     */
    private int fromMeasureIndex;
    /**
     * Horizontal space given to a column whose shortest note is a quarter;
     * calculateNoteSpaceForNoteStopColumn scales it up or down by noteSpaceScaleFactor once per
     * timing step.
     */
    private float quarterNoteStopSpace;
    private float noteSpaceScaleFactor;

    /**
     * Selected note stops are matched by identity, selected grace note stops by contains(), and
     * playing note stops by identity; any of the three may be null.
     */
    private List<NoteStop> selectedNoteStops;
    private List<NoteStop> selectedGraceNoteStops;
    private List<NoteStop> playingNoteStops;

    private List<BeamingGroup> beamingGroups;

    public MusicStaffCalculationHelper(boolean pdfRendering, Song song, float firstStaffWidth, float normalStaffWidth, float wholeNoteCharWidth, float normalNoteCharWidth,
                                       int fromMeasureIndex, float quarterNoteStopSpace, List<NoteStop> selectedNoteStops, List<NoteStop> selectedGraceNoteStops, List<NoteStop> playingNoteStops) {
        this.pdfRendering = pdfRendering;
        this.song = song;
        this.firstStaffWidth = firstStaffWidth;
        this.normalStaffWidth = normalStaffWidth;
        this.wholeNoteCharWidth = wholeNoteCharWidth;
        this.normalNoteCharWidth = normalNoteCharWidth;
        this.fromMeasureIndex = fromMeasureIndex;
        this.quarterNoteStopSpace = quarterNoteStopSpace;
        // Read once here, so a later change to the application-wide factor does not affect this
        // helper.
        this.noteSpaceScaleFactor = ApplicationData.noteSpaceScaleFactor;
        this.selectedNoteStops = selectedNoteStops;
        this.selectedGraceNoteStops = selectedGraceNoteStops;
        this.playingNoteStops = playingNoteStops;

        beamingGroups = new ArrayList<>();
    }

    /**
     * Returns one list per staff line, each holding that line's column render infos in order.
     * Columns are fitted greedily: a column goes on the current line if its width fits the
     * remaining space, or if the line is still empty.
     */
    public List<List<MeasureColumnRenderInfo>> calculateStaffColumnRenderInfosByWidth() {
        // Each inner list holds the measures of one column, one per track. Its position i must
        // match the track at position i in the track list used by
        // calculateMeasureColumnRenderInfo.
        List<List<Measure>> measureColumnList = song.calculateMeasureColumnsFromMeasureIndex(fromMeasureIndex, !pdfRendering);
        List<List<MeasureColumnRenderInfo>> result = new ArrayList<>();

        float spaceRemaining = firstStaffWidth;

        List<MeasureColumnRenderInfo> measureColumnsOfStaffLine = new ArrayList<>();
        // alreadyHasMeasures is false only while the first column is handled. It is passed
        // negated, so the callee's alreadyHasMeasures parameter is true exactly for columns that
        // open a staff line.
        boolean alreadyHasMeasures = false;
        // True only for the very first column of a layout that starts at measure 0; that column
        // takes the song-level time signature.
        boolean isFirstMeasureOfEveryStaff = fromMeasureIndex == 0;
        for (int i = 0; i < measureColumnList.size(); i++) {
            List<Measure> measureColumn = measureColumnList.get(i);
            boolean isEndOfSong = i == measureColumnList.size() - 1;

            // The column is first sized as if it continues the current line, so no clef or key
            // header is added unless it opens the first line.
            MeasureColumnRenderInfo measureColumnRenderInfoCompressed = calculateMeasureColumnRenderInfo(measureColumn, isFirstMeasureOfEveryStaff, !alreadyHasMeasures, isEndOfSong, fromMeasureIndex + i);
            float measureColumnRenderWidth = measureColumnRenderInfoCompressed.getWidth();
            MeasureColumnRenderInfo measureColumnRenderInfo = null;
            // Worked case: if spaceRemaining is 100 and an empty line gets a column of width 120,
            // spaceRemaining is raised to 120 and then drops to 0. Any following column with
            // positive width then wraps to a new line.
            if (measureColumnRenderWidth <= spaceRemaining || measureColumnsOfStaffLine.size() == 0) {
                // only first measure can set the width to more than the staff width.
                if (measureColumnsOfStaffLine.size() == 0 && measureColumnRenderWidth > spaceRemaining) {
                    spaceRemaining = measureColumnRenderWidth;
                }

                measureColumnRenderInfo = measureColumnRenderInfoCompressed;
                measureColumnsOfStaffLine.add(measureColumnRenderInfo);
                spaceRemaining -= measureColumnRenderWidth;
            } else {
                // When the column moves to a new line, it is recomputed with the line-start flag
                // so that it carries the full clef and key header. The fit test above used the
                // narrower width, and the new line accepts this wider width without any check.
                measureColumnRenderInfo = calculateMeasureColumnRenderInfo(measureColumn, false, true, isEndOfSong, fromMeasureIndex + i);
                // switch to new staff line
                result.add(measureColumnsOfStaffLine);
                measureColumnsOfStaffLine = new ArrayList<>();
                measureColumnsOfStaffLine.add(measureColumnRenderInfo);
                isFirstMeasureOfEveryStaff = false;
                alreadyHasMeasures = true;
                // The new line's budget is normalStaffWidth minus the width of the header-bearing
                // column, not the narrower width used in the fit test.
                spaceRemaining = normalStaffWidth - measureColumnRenderInfo.getWidth();
            }

            // Tempo is shown when the first measure's tempo differs from that of the previous
            // column's first measure. For the first column of a partial layout, the comparison is
            // with measure fromMeasureIndex - 1 in the same track.
            Measure firstMeasure = measureColumn.get(0);
            if (i > 0) {
                Measure prevMeasureColumnFirstMeasure = measureColumnList.get(i - 1).get(0);
                if (firstMeasure.getTempo() != prevMeasureColumnFirstMeasure.getTempo()) {
                    measureColumnRenderInfo.setShowTempo(true);
                }
            } else if (fromMeasureIndex > 0) {
                NoteTrack firstTrack = song.getTrackContainingMeasure(firstMeasure);
                if (firstTrack != null) {
                    Measure prevMeasure = firstTrack.getMeasures().get(fromMeasureIndex - 1);
                    if (firstMeasure.getTempo() != prevMeasure.getTempo()) {
                        measureColumnRenderInfo.setShowTempo(true);
                    }
                }
            }

            // At a repeat end, the scan walks backward from this very measure in its own track. It
            // stops at the nearest repeat begin. If a first-ending measure is met before that,
            // this column closes the first-ending bracket. Example: measures 4 (repeat begin), 5,
            // 6 (first ending), 7 (repeat end); the scan from 7 finds 6 before 4 and sets
            // endingStop.
            if (firstMeasure.isRepeatEnd()) {
                NoteTrack firstTrack = song.getTrackContainingMeasure(firstMeasure);
                if (firstTrack != null) {
                    int firstMeasureIndex = firstTrack.getMeasures().indexOf(firstMeasure);
                    boolean noNeedToContinue = false;
                    for (int j = firstMeasureIndex; j >= 0; j--) {
                        Measure prevMeasure = firstTrack.getMeasures().get(j);
                        if (prevMeasure.isRepeatBegin()) {
                            noNeedToContinue = true;
                        } else if (prevMeasure.getEnding() == Ending.ENDING_FIRST) {
                            measureColumnRenderInfo.setEndingStop(true);
                            noNeedToContinue = true;
                        }

                        if (noNeedToContinue) {
                            break;
                        }
                    }
                }
            }

            // A double bar, a final bar, or the song's last column can close a second-ending
            // bracket, either directly when this measure is marked as a second ending, or through
            // a backward scan.
            if (firstMeasure.getBarLine() == BarLine.BARLINE_DOUBLE || firstMeasure.getBarLine() == BarLine.BARLINE_FINAL || i == measureColumnList.size() - 1) {
                if (firstMeasure.getEnding() == Ending.ENDING_SECOND) {
                    measureColumnRenderInfo.setEndingStop(true);
                } else {
                    NoteTrack firstTrack = song.getTrackContainingMeasure(firstMeasure);
                    if (firstTrack != null) {
                        boolean noNeedToContinue = false;
                        // The scan starts at the absolute index of the previous measure and stops
                        // at a repeat begin or a double or final bar line. A second-ending measure
                        // found before any of these sets endingStop on this column.
                        for (int j = fromMeasureIndex + i - 1; j >= 0; j--) {
                            Measure prevMeasure = firstTrack.getMeasures().get(j);
                            if (prevMeasure.isRepeatBegin()
                                    || prevMeasure.getBarLine() == BarLine.BARLINE_DOUBLE
                                    || prevMeasure.getBarLine() == BarLine.BARLINE_FINAL) {
                                noNeedToContinue = true;
                            } else if (prevMeasure.getEnding() == Ending.ENDING_SECOND) {
                                measureColumnRenderInfo.setEndingStop(true);
                                noNeedToContinue = true;
                            }

                            if (noNeedToContinue) {
                                break;
                            }
                        }
                    }
                }
            }

            // From here on, columns are neither the song's first nor line-start columns unless the
            // wrap branch recomputes them.
            isFirstMeasureOfEveryStaff = false;
            alreadyHasMeasures = true;
        }

        // Appends the final, partly filled line. The result is empty only when the song yields no
        // columns.
        if (measureColumnsOfStaffLine.size() > 0) {
            result.add(measureColumnsOfStaffLine);
        }

        return result;
    }

    /**
     * Builds the header for a single measure relative to prevMeasure: clef text when the clef
     * changes, key text when the tone changes, and a time signature when it changes. prevMeasure's
     * clef and tone are read before any null check, so a non-null prevMeasure is required.
     */
    public MeasureRenderInfo calculateMeasureSignatureRenderInfo(Measure measure, Measure prevMeasure, NoteTrack track) {
        MeasureRenderInfo measureRenderInfo = new MeasureRenderInfo();

        String headerString = "";
        if (measure.getClef() != prevMeasure.getClef()) {
            headerString += MusicStaffASCII.getClefAscii(measure.getClef(), track.getInstrument());
        }
        if (measure.getTone() != prevMeasure.getTone()) {
            if (measure.getTone() != Tone.NO_ACCIDENTALS) {
                headerString += MusicStaffASCII.getToneAscii(measure.getTone(), measure.getClef());
            } else  {
                // A change to a key with no accidentals is written as naturals that cancel the
                // previous key's accidentals.
                headerString += MusicStaffASCII.getNaturalAsciiForTone(prevMeasure.getTone(), measure.getClef());
            }
        }

        if (headerString.length() > 0) {
            TextRenderInfo clefAndToneRenderInfo = new TextRenderInfo();
            clefAndToneRenderInfo.setText(headerString);
            measureRenderInfo.setClefAndToneRenderInfo(clefAndToneRenderInfo);
        }

        int measureIndex = song.getMeasureIndex(prevMeasure);
        // When the song has a pickup time signature, a time signature change right after the
        // measure at index 0 is not announced.
        if (song.getPickUpTimeSignature() == null || measureIndex != 0) {
            if (prevMeasure != null && !measure.getTimeSignature().equals(prevMeasure.getTimeSignature())) {
                TimeSignatureRenderInfo timeSignatureRenderInfo = new TimeSignatureRenderInfo();
                // A non-zero character means the signature is drawn as a single indicator.
                // Otherwise, separate numerator and denominator strings are set.
                char textIndicator = MusicStaffASCII.getTimeSignatureTextIndicator(measure.getTimeSignature());
                if (textIndicator != (char)0) {
                    timeSignatureRenderInfo.setTextIndicator("" + textIndicator);
                } else {
                    timeSignatureRenderInfo.setNumeratorText(MusicStaffASCII.getTimeSignatureNumeratorString(measure.getTimeSignature().getNumerator()));
                    timeSignatureRenderInfo.setDenominatorText(MusicStaffASCII.getTimeSignatureDenominatorString(measure.getTimeSignature().getDenominator()));
                }

                measureRenderInfo.setTimeSignatureRenderInfo(timeSignatureRenderInfo);
            }
        }

        return measureRenderInfo;
    }

    /**
     * Returns the first non-null measure in the column that has note stops in either layer, or
     * null if none does.
     */
    private Measure getNonNilMeasure(List<Measure> measureColumn) {
        Measure measureNotNull = null;

        for (Measure measure : measureColumn) {
            if (measure != null) {
                if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                    measureNotNull = measure;
                    break;
                }
            }
        }

        return measureNotNull;
    }

    /**
     * Builds render info for a column of measures. All x values are relative to the column's
     * start, and the returned width is the x reached after the last note-stop column plus trailing
     * extras. alreadyHasMeasures is true when the column opens a staff line;
     * firstMeasureOfEveryStaff is true only for the song's first column.
     */
    private MeasureColumnRenderInfo calculateMeasureColumnRenderInfo(List<Measure> measureColumn, boolean firstMeasureOfEveryStaff,
                                                                     boolean alreadyHasMeasures, boolean endOfSong, int firstMeasureIndex) {
        // Each inner list holds one entry per measure of the column, in the same order, with null
        // where a track has nothing. Later steps rely on this position match between note stops,
        // measures and tracks.
        List<List<NoteStop>> noteStopsColumns = MusicTheoryHelper.calculateNoteStopsColumnsForMeasureColumn(measureColumn, false, firstMeasureIndex);

        List<List<NoteStopRenderInfo>> noteStopColumnRenderInfos = new ArrayList<>();
        List<MeasureRenderInfo> measureRenderInfos = new ArrayList<>();
        List<TextRenderInfo> clefAndToneRenderInfos = new ArrayList<>();
        List<TimeSignatureRenderInfo> timeSignatureRenderInfos = new ArrayList<>();
        boolean repeatBegin = false;
        boolean repeatEnd = false;
        // Repeat flags come from the first measure only and apply to the whole column.
        if (measureColumn.size() > 0) {
            Measure firstMeasure = measureColumn.get(0);
            repeatBegin = firstMeasure.isRepeatBegin();
            repeatEnd = firstMeasure.isRepeatEnd();
        }

        // rack 1.
        List<List<BeamingGroup>> measureBeamingGroupsColumn = new ArrayList<>();
        List<List<TupletGroup>> measureTupletGroupsColumn = new ArrayList<>();
        List<NoteStop> beamedNoteStops = new ArrayList<>();

        // rack 2.
        List<List<BeamingGroup>> measureBeamingGroupsColumn2 = new ArrayList<>();
        List<List<TupletGroup>> measureTupletGroupsColumn2 = new ArrayList<>();
        List<NoteStop> beamedNoteStops2 = new ArrayList<>();

        float xOffset = 0.0f;
        // A mid-line column with a repeat begin reserves one whole-note width for the repeat sign.
        // A line-start column places the sign after its header instead (see
        // xNextAfterRepeatBegin).
        if (!alreadyHasMeasures && repeatBegin) {
            xOffset = wholeNoteCharWidth;
        }

        // spaceLeft accumulates the column width: it starts at the minimum gap before the first
        // note, then header widths and note spacing are added to it.
        float spaceLeft = getSpaceBeforeFirstNoteOfMeasure();
        boolean hasClefOrToneOrSight = false;
        for (int i = 0; i < measureColumn.size(); i++) {
            Measure measure = measureColumn.get(i);

            List<NoteTrack> tracks;
            // On screen, hidden tracks are skipped, so the measure column must have been built
            // from the same visible-track order.
            if (pdfRendering) {
                tracks = song.getTracks();
            } else {
                tracks = song.getVisibleTracks();
            }

            NoteTrack track = tracks.get(i);

            // The trailing 1 or 2 selects the layer: groups for 1 index into getNoteStops(),
            // groups for 2 index into getNoteStops2().
            List<TupletGroup> tupletGroups = MusicTheoryHelper.calculateTupletGroups(measure, track.isTwoLayerMode(), 1);
            measureTupletGroupsColumn.add(tupletGroups);

            // tuplet groups whose note stops all use flags are taken out and passed on to the beaming calculation.
            List<TupletGroup> standaloneTupletGroups = new ArrayList<>();
            for (TupletGroup tupletGroup : tupletGroups) {
                boolean standalone = true;
                for (int j = tupletGroup.getBegin(); j <= tupletGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops().get(j);
                    if (!noteStop.useFlag()) {
                        standalone = false;
                        break;
                    }
                }

                if (standalone) {
                    standaloneTupletGroups.add(tupletGroup);
                }
            }

            // removeAll changes the same list object already stored in measureTupletGroupsColumn,
            // so the stored tuplet groups also lose the groups handed to beaming.
            tupletGroups.removeAll(standaloneTupletGroups);

            List<BeamingGroup> beamingGroups = MusicTheoryHelper.calculateBeamingGroups(measure, standaloneTupletGroups, track.isTwoLayerMode(), 1);
            measureBeamingGroupsColumn.add(beamingGroups);
            for (BeamingGroup beamingGroup : beamingGroups) {
                // Collects every layer-1 note stop that lies inside a beaming group; group begin
                // and end indices are inclusive.
                for (int j = beamingGroup.getBegin(); j <= beamingGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops().get(j);
                    beamedNoteStops.add(noteStop);
                }
            }

            // The same split of tuplet groups into beamed and non-beamed is repeated for the
            // second layer.
            List<TupletGroup> tupletGroups2 = MusicTheoryHelper.calculateTupletGroups(measure, track.isTwoLayerMode(), 2);
            measureTupletGroupsColumn2.add(tupletGroups2);

            List<TupletGroup> standaloneTupletGroups2 = new ArrayList<>();
            for (TupletGroup tupletGroup : tupletGroups2) {
                boolean standalone = true;
                for (int j = tupletGroup.getBegin(); j <= tupletGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops2().get(j);
                    if (!noteStop.useFlag()) {
                        standalone = false;
                        break;
                    }
                }

                if (standalone) {
                    standaloneTupletGroups2.add(tupletGroup);
                }
            }

            tupletGroups2.removeAll(standaloneTupletGroups2);

            List<BeamingGroup> beamingGroups2 = MusicTheoryHelper.calculateBeamingGroups(measure, standaloneTupletGroups2, track.isTwoLayerMode(), 2);
            measureBeamingGroupsColumn2.add(beamingGroups2);
            for (BeamingGroup beamingGroup : beamingGroups2) {
                for (int j = beamingGroup.getBegin(); j <= beamingGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops2().get(j);
                    beamedNoteStops2.add(noteStop);
                }
            }

            String headerString = "";
            // A line-start column always carries its clef text, with the prefix shown, plus key
            // text. A mid-line column carries them only when they differ from the preceding
            // measure in the song.
            if (alreadyHasMeasures) {
                headerString = "'" + MusicStaffASCII.getClefAscii(measure.getClef(), track.getInstrument());
            } else {
                Measure prevMeasure = song.getMeasureBeforeMeasure(measure);
                if (prevMeasure != null && measure.getClef() != prevMeasure.getClef()) {
                    headerString += MusicStaffASCII.getClefAscii(measure.getClef(), track.getInstrument());
                }
            }

            if (alreadyHasMeasures) {
                headerString += MusicStaffASCII.getToneAscii(measure.getTone(), measure.getClef());
            } else {
                Measure prevMeasure = song.getMeasureBeforeMeasure(measure);
                if (prevMeasure != null && measure.getTone() != prevMeasure.getTone()) {
                    if (measure.getTone() != Tone.NO_ACCIDENTALS) {
                        headerString += MusicStaffASCII.getToneAscii(measure.getTone(), measure.getClef());
                    } else {
                        headerString += MusicStaffASCII.getNaturalAsciiForTone(prevMeasure.getTone(), measure.getClef());
                    }
                }
            }

            // One TextRenderInfo is added per measure even when its text is empty, so the list
            // stays position-matched with measureColumn and timeSignatureRenderInfos.
            TextRenderInfo clefAndToneRenderInfo = new TextRenderInfo();
            clefAndToneRenderInfos.add(clefAndToneRenderInfo);
            if (headerString.length() > 0) {
                clefAndToneRenderInfo.setText(headerString);
                hasClefOrToneOrSight = true;
            }

            TimeSignatureRenderInfo timeSignatureRenderInfo = null;
            // try to set time signature render info as needed or not
            if (firstMeasureOfEveryStaff) {
                timeSignatureRenderInfo = new TimeSignatureRenderInfo();
                char textIndicator = MusicStaffASCII.getTimeSignatureTextIndicator(song.getTimeSignature());
                if (textIndicator != (char)0) {
                    timeSignatureRenderInfo.setTextIndicator("" + textIndicator);
                } else {
                    timeSignatureRenderInfo.setNumeratorText(MusicStaffASCII.getTimeSignatureNumeratorString(song.getTimeSignature().getNumerator()));
                    timeSignatureRenderInfo.setDenominatorText(MusicStaffASCII.getTimeSignatureDenominatorString(song.getTimeSignature().getDenominator()));
                }

                hasClefOrToneOrSight = true;
            }
            else {
                // Otherwise, only a change against the preceding measure is shown, with the same
                // pickup exception as calculateMeasureSignatureRenderInfo.
                Measure prevMeasure = song.getMeasureBeforeMeasure(measure);
                int measureIndex = song.getMeasureIndex(prevMeasure);
                if (song.getPickUpTimeSignature() == null || measureIndex != 0) {
                    if (prevMeasure != null && !measure.getTimeSignature().equals(prevMeasure.getTimeSignature())) {
                        timeSignatureRenderInfo = new TimeSignatureRenderInfo();
                        char textIndicator = MusicStaffASCII.getTimeSignatureTextIndicator(measure.getTimeSignature());
                        if (textIndicator != (char) 0) {
                            timeSignatureRenderInfo.setTextIndicator("" + textIndicator);
                        } else {
                            timeSignatureRenderInfo.setNumeratorText(MusicStaffASCII.getTimeSignatureNumeratorString(measure.getTimeSignature().getNumerator()));
                            timeSignatureRenderInfo.setDenominatorText(MusicStaffASCII.getTimeSignatureDenominatorString(measure.getTimeSignature().getDenominator()));
                        }

                        hasClefOrToneOrSight = true;
                    }
                }
            }

            // A null entry means this measure shows no time signature; it still keeps the list
            // aligned with the measures.
            timeSignatureRenderInfos.add(timeSignatureRenderInfo);
        }

        // calculate x offset.
        if (hasClefOrToneOrSight && !alreadyHasMeasures) {
            // A mid-line header gets one character of gap in front of it, on top of any
            // repeat-begin indent already in xOffset.
            xOffset += normalNoteCharWidth;
        }

        // caution: here only character like clef/tone/timeSignature will be considered, whether the clef/tone/timeSignature
        // is text or musical symbols is not considered here.
        float maxXOffsetToRender = 0.0f;
        // The widest header across all tracks (clef and key text plus time signature) sets
        // maxXOffsetToRender, so notes on every staff of the column start at the same x.
        float musicStaffSize = song.getSongFormat().getStaffSize();
        for (int i = 0; i < clefAndToneRenderInfos.size(); i++) {
            TextRenderInfo clefAndToneRenderInfo = clefAndToneRenderInfos.get(i);
            if (hasClefOrToneOrSight) {
                clefAndToneRenderInfo.setX(xOffset);
            }

            float xOffsetToRender = 0.0f;
            String text = clefAndToneRenderInfo.getText();
            if (text != null && text.length() > 0) {
                float clefWidth = 0.0f;
                if (pdfRendering) {
                    clefWidth = PdfMusicStaffRenderer.getTextWidth(text, musicStaffSize);
                }
                else {
                    clefWidth = UIMusicStaff.measureTextWidth(text, musicStaffSize);
                }

                xOffsetToRender += clefWidth;
            }

            if (timeSignatureRenderInfos.get(i) != null) {
                TimeSignatureRenderInfo timeSignatureRenderInfo = timeSignatureRenderInfos.get(i);
                if (timeSignatureRenderInfo.getTextIndicator() != null) {
                    if (pdfRendering) {
                        xOffsetToRender += PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize());
                    }
                    else {
                        xOffsetToRender += UIMusicStaff.measureTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize());
                    }
                } else {
                    float numeratorWidth;
                    float denominatorWidth;
                    if (pdfRendering) {
                        numeratorWidth = PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getNumeratorText(), musicStaffSize);
                        denominatorWidth = PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getDenominatorText(), musicStaffSize);
                    } else {
                        numeratorWidth = UIMusicStaff.measureTextWidth(timeSignatureRenderInfo.getNumeratorText(), musicStaffSize);
                        denominatorWidth = UIMusicStaff.measureTextWidth(timeSignatureRenderInfo.getDenominatorText(), musicStaffSize);
                    }

                    // A stacked time signature takes the width of its wider half.
                    xOffsetToRender += Math.max(numeratorWidth, denominatorWidth);
                }
            }

            if (xOffsetToRender > 0.0f) {
                maxXOffsetToRender = Math.max(maxXOffsetToRender, xOffsetToRender);
                hasClefOrToneOrSight = true;
            }
        }

        // xSignatureEnd is the header's right edge and stays 0 for a mid-line column without a
        // header. Example for a line-start column: xOffset 0, widest header 40, character width
        // 10, repeat begin set; then xSignatureEnd is 40, the repeat sign sits at 50, and
        // spaceLeft grows by 60.
        float xSignatureEnd = 0.0f;
        float xNextAfterRepeatBegin = 0.0f;
        if (alreadyHasMeasures) {
            xSignatureEnd = xOffset + maxXOffsetToRender;
            if (repeatBegin) {
                xNextAfterRepeatBegin = xSignatureEnd + normalNoteCharWidth;
                spaceLeft += (xNextAfterRepeatBegin + normalNoteCharWidth);
            } else {
                spaceLeft += (xSignatureEnd);
            }
        }
        else {
            // A mid-line column without a header adds only its repeat indent. With a header, it
            // adds the indent, the gap and the header width.
            if (!hasClefOrToneOrSight) {
                spaceLeft += xOffset;
            } else {
                xSignatureEnd = xOffset + maxXOffsetToRender;
                spaceLeft += xSignatureEnd;
            }
        }

        // right-align the time signatures to the end of the signature area.
        for (int i = 0; i < clefAndToneRenderInfos.size(); i++) {
            TimeSignatureRenderInfo timeSignatureRenderInfo = timeSignatureRenderInfos.get(i);
            if (timeSignatureRenderInfo != null) {
                if (timeSignatureRenderInfo.getTextIndicator() != null) {
                    float textIndicatorWidth = 0;
                    if (pdfRendering) {
                        textIndicatorWidth = PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize());
                    }
                    else {
                        textIndicatorWidth = UIMusicStaff.measureTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize());
                    }

                    timeSignatureRenderInfo.setTextIndicatorX(xSignatureEnd - textIndicatorWidth);
                } else {
                    float numeratorWidth;
                    float denominatorWidth;
                    if (pdfRendering) {
                        numeratorWidth = PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getNumeratorText(), musicStaffSize);
                        denominatorWidth = PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getDenominatorText(), musicStaffSize);
                    }
                    else {
                        numeratorWidth = UIMusicStaff.measureTextWidth(timeSignatureRenderInfo.getNumeratorText(), musicStaffSize);
                        denominatorWidth = UIMusicStaff.measureTextWidth(timeSignatureRenderInfo.getDenominatorText(), musicStaffSize);
                    }

                    timeSignatureRenderInfo.setNumeratorX(xSignatureEnd - numeratorWidth);
                    timeSignatureRenderInfo.setDenominatorX(xSignatureEnd - denominatorWidth);
                }
            }
        }

        // a column adjusted to the right moves the next column by one character.
        boolean prevColumnAdjustedRight = false;
        for (List<NoteStop> noteStopList : noteStopsColumns) {
            // Each note-stop column starts where the previous one ended, plus one character if the
            // previous column needed right adjustment.
            float startBase = spaceLeft + (prevColumnAdjustedRight ? normalNoteCharWidth : 0.0f);

            float noteSpace = calculateNoteSpaceForNoteStopColumn(noteStopList, quarterNoteStopSpace, noteSpaceScaleFactor);
            int graceNumber = getMaxNumberOfGraceNotesOfColumn(noteStopList);

            // Grace notes take 7 units each in PDF and 10 density-scaled units each on screen. For
            // example, 2 grace notes at density 2 take 40 before the main note.
            float xOffsetGrace = graceNumber * (pdfRendering ? 7 : (10 * ApplicationData.density));
            float xNoteStart = startBase + xOffsetGrace;
            // Only layer-1 beaming groups are consulted for the stem-side adjustment.
            int adjustIndices = checkNoteStopColumnNeedAdjustIndices(noteStopList, measureColumn, measureBeamingGroupsColumn);
            if (adjustIndices == ADJUST_LEFT || adjustIndices == ADJUST_BOTH) {
                xNoteStart += normalNoteCharWidth;
            }

            prevColumnAdjustedRight = false;
            if (adjustIndices == ADJUST_RIGHT || adjustIndices == ADJUST_BOTH) {
                prevColumnAdjustedRight = true;
            }

            int numberOfAccidentalsNeedAdjusted = getNumberOfAccidentalsNeedAdjustedForNoteStopColumn(noteStopList);
            // Each accidental that needs displacement pushes the note right by one normal
            // character width; the count is the maximum over the column, not the sum.
            xNoteStart += (numberOfAccidentalsNeedAdjusted * normalNoteCharWidth);

            float noteLyricsExtraSpace = calculateExtraSpaceForLyrics(noteStopList, song.getSongFormat().getLyricFontSize(), noteSpace);
            if (noteLyricsExtraSpace > 0) {
                // Half of any lyric overflow goes before the note and half after it. An overflow
                // of 10 shifts the note by 5 and adds another 5 before the note space.
                xNoteStart += (noteLyricsExtraSpace / 2);
            }

            float yOffsetStaffHalfLine = 0;
            if (pdfRendering) {
                yOffsetStaffHalfLine = MusicStaffFontFactory.getInstance().getStaffHalfLineHeightOfFontSizePDF(song.getSongFormat().getStaffSize());
            }
            else {
                yOffsetStaffHalfLine = MusicStaffFontFactory.getInstance().getStaffHalfLineHeightOfFontSize(song.getSongFormat().getStaffSize());
            }

            List<NoteStopRenderInfo> noteStopRenderInfoList = new ArrayList<>();
            for (NoteStop noteStop : noteStopList) {
                NoteStopRenderInfo noteStopRenderInfo = null;
                // A null entry still gets an empty render info placed at xNoteStart, so the list
                // stays aligned with the tracks.
                if (noteStop == null) {
                    noteStopRenderInfo = new NoteStopRenderInfo();
                    noteStopRenderInfo.setX(xNoteStart);
                } else {
                    // The measure is found from the note stop's position in the column, which
                    // relies on the position match set up with noteStopsColumns.
                    Measure measure = measureColumn.get(noteStopList.indexOf(noteStop));
                    Clef clef = measure.getClef();
                    // A two-layer stop renders its main (index 0) and sub (index 1) layers at the
                    // same x, each passed the other as its partner. A layer with no notes gets an
                    // empty render info at that x, so the pair always holds two entries.
                    if (noteStop instanceof TwoLayerNoteStop) {
                        TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                        NoteStop main = twoLayerNoteStop.getNoteStops().get(0);
                        NoteStop sub = twoLayerNoteStop.getNoteStops().get(1);

                        NoteStopRenderInfo mainNoteStopRenderInfo = null;
                        if (main != null && main.getNotes() != null && !main.getNotes().isEmpty()) {
                            // For the main layer, the third boolean is true only when its measure
                            // has second-layer note stops; the sub layer call always passes true
                            // there.
                            mainNoteStopRenderInfo = NoteStopRenderer.getNoteStopRenderInfo(main, sub, clef, xNoteStart,
                                    getBeamingGroupContainingNoteStop(main, measureColumn, measureBeamingGroupsColumn, measureBeamingGroupsColumn2),
                                    getTupletGroupContainingNoteStop(main, measureColumn, measureTupletGroupsColumn, measureTupletGroupsColumn2),
                                    main.getMeasure() != null && main.getMeasure().getNoteStops2().size() > 0, true, wholeNoteCharWidth, normalNoteCharWidth, noteSpace, yOffsetStaffHalfLine, pdfRendering);
                            updateNoteStopInfoRenderState(mainNoteStopRenderInfo);
                        } else {
                            mainNoteStopRenderInfo = new NoteStopRenderInfo();
                            mainNoteStopRenderInfo.setX(xNoteStart);
                        }
                        NoteStopRenderInfo subNoteStopRenderInfo = null;
                        if (sub != null && sub.getNotes() != null && !sub.getNotes().isEmpty()) {
                            subNoteStopRenderInfo = NoteStopRenderer.getNoteStopRenderInfo(sub, main, clef, xNoteStart,
                                    getBeamingGroupContainingNoteStop(sub, measureColumn, measureBeamingGroupsColumn, measureBeamingGroupsColumn2),
                                    getTupletGroupContainingNoteStop(sub, measureColumn, measureTupletGroupsColumn, measureTupletGroupsColumn2), true, false,
                                    wholeNoteCharWidth, normalNoteCharWidth, noteSpace, yOffsetStaffHalfLine, pdfRendering);
                            updateNoteStopInfoRenderState(subNoteStopRenderInfo);
                        } else {
                            subNoteStopRenderInfo = new NoteStopRenderInfo();
                            subNoteStopRenderInfo.setX(xNoteStart);
                        }
                        TwoLayerNoteStopRenderInfo twoLayerRenderInfo = new TwoLayerNoteStopRenderInfo();
                        twoLayerRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
                        twoLayerRenderInfo.getNoteStopRenderInfos().add(mainNoteStopRenderInfo);
                        twoLayerRenderInfo.getNoteStopRenderInfos().add(subNoteStopRenderInfo);

                        noteStopRenderInfo = twoLayerRenderInfo;
                    } else if (noteStop != null && noteStop.getNotes() != null && noteStop.getNotes().size() > 0) {
                        // here x is not the x when rendering, but the relative x offset to the very beginning of staff line.
                        noteStopRenderInfo = NoteStopRenderer.getNoteStopRenderInfo(noteStop, null, clef, xNoteStart,
                                getBeamingGroupContainingNoteStop(noteStop, measureColumn, measureBeamingGroupsColumn, null),
                                getTupletGroupContainingNoteStop(noteStop, measureColumn, measureTupletGroupsColumn, null), false, true,
                                wholeNoteCharWidth, normalNoteCharWidth, noteSpace, yOffsetStaffHalfLine, pdfRendering);
                        updateNoteStopInfoRenderState(noteStopRenderInfo);
                    }
                }

                noteStopRenderInfoList.add(noteStopRenderInfo);
            }

            // extra space for lyrics must be distributed to two ends.
            if (noteLyricsExtraSpace > 0) {
                xNoteStart += (noteLyricsExtraSpace / 2);
            }

            noteStopColumnRenderInfos.add(noteStopRenderInfoList);

            // The next note-stop column starts after this note's space, with the second half of
            // any lyric overflow already added to xNoteStart.
            spaceLeft = xNoteStart + noteSpace;

            // on screen, the last measure column of the song gets one more note space.
            if (!pdfRendering && endOfSong) {
                spaceLeft += noteSpace;
            }
        }

        // A column with no note stops still gets a fixed width of 20 density units after its
        // header.
        if (noteStopsColumns.size() == 0) {
            spaceLeft += (ApplicationData.density * 20.0f);
        }

        MeasureColumnRenderInfo measureColumnRenderInfo = new MeasureColumnRenderInfo();
        measureColumnRenderInfo.setMeasureColumn(measureColumn);
        measureColumnRenderInfo.setMeasureBeamingGroupsColumn(measureBeamingGroupsColumn);
        measureColumnRenderInfo.setMeasureTupletGroupsColumn(measureTupletGroupsColumn);
        measureColumnRenderInfo.setMeasureBeamingGroupsColumn2(measureBeamingGroupsColumn2);
        measureColumnRenderInfo.setMeasureTupletGroupsColumn2(measureTupletGroupsColumn2);
        // With an empty measure column, these two setters are skipped.
        if (clefAndToneRenderInfos.size() > 0) {
            measureColumnRenderInfo.setClefAndToneRenderInfos(clefAndToneRenderInfos);
        }
        if (timeSignatureRenderInfos.size() > 0) {
            measureColumnRenderInfo.setTimeSignatureRenderInfos(timeSignatureRenderInfos);
        }

        measureColumnRenderInfo.setNoteStopColumnRenderInfos(noteStopColumnRenderInfos);
        measureColumnRenderInfo.setXSignatureEnd(xSignatureEnd);
        measureColumnRenderInfo.setxRepeatBegin(xNextAfterRepeatBegin);
        // The column width is the final running x. A repeat end adds one whole-note width for its
        // sign.
        measureColumnRenderInfo.setWidth(spaceLeft);

        if (repeatEnd) {
            measureColumnRenderInfo.setWidth(measureColumnRenderInfo.getWidth() + wholeNoteCharWidth);
        }

        return measureColumnRenderInfo;
    }

    /**
     * The gap is a third of the quarter-note space, but never less than a floor. Example: in PDF
     * with a quarter space of 60, the gap is max(13, 20) = 20. On screen at density 2 with a
     * quarter space of 30, the gap is max(36, 10) = 36.
     */
    private float getSpaceBeforeFirstNoteOfMeasure() {
        float spaceBeforeFisrtNoteOfMeasure = 0;
        if (pdfRendering) {
            spaceBeforeFisrtNoteOfMeasure = Math.max(13.0f, quarterNoteStopSpace / 3.0f);
        }
        else {
            spaceBeforeFisrtNoteOfMeasure = Math.max(18.0f * ApplicationData.density, quarterNoteStopSpace / 3.0f);
        }

        return spaceBeforeFisrtNoteOfMeasure;
    }

    /**
     * Scales the quarter note space by the shortest timing found in the column; 32th or shorter note stops get a
     * smaller space than a normal note, bounded below by a minimum.
     *
     * @param noteStops the note stops list.
     * @return the note space for the column.
     */
    private float calculateNoteSpaceForNoteStopColumn(List<NoteStop> noteStops, float quarterNoteSpace, float ratio) {
        // Timings are listed from shortest to longest, so the first one found in the column is its
        // shortest. Both layers of a two-layer stop are checked. If nothing matches, for example
        // when every entry is null, QUARTER is kept.
        Timing[] timings = new Timing[]{Timing.S64TH, Timing.T32TH, Timing.SIXTEENTH, Timing.EIGHTH, Timing.QUARTER, Timing.HALF, Timing.WHOLE};
        Timing smallestTiming = Timing.QUARTER;

        for (Timing timing : timings) {
            boolean hasTiming = false;
            for (NoteStop noteStop : noteStops) {
                if (noteStop == null) {
                    continue;
                }

                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop main = twoLayerNoteStop.getNoteStops().get(0);
                    if (main != null && main.getTiming() == timing) {
                        hasTiming = true;
                        break;
                    }

                    NoteStop sub = twoLayerNoteStop.getNoteStops().get(1);
                    if (sub != null && sub.getTiming() == timing) {
                        hasTiming = true;
                        break;
                    }
                }
                else {
                    if (noteStop.getTiming() == timing) {
                        hasTiming = true;
                        break;
                    }
                }
            }

            if (hasTiming) {
                smallestTiming = timing;
                break;
            }
        }

        // Example with a quarter space of 40 and a ratio of 1.5: eighth gives 26.67, sixteenth
        // 17.78, 32nd or 64th max(floor, 11.85), half 60, whole 90. Only the two shortest timings
        // are clamped, to 6 in PDF and 9 density units on screen.
        float result = quarterNoteSpace;
        switch (smallestTiming) {
            case S64TH:
            case T32TH:
                float spaceNeeded = 0;
                if (!pdfRendering) {
                    spaceNeeded = 9.0f * ApplicationData.density;
                }
                else {
                    spaceNeeded = 6.0f;
                }

                result = Math.max(spaceNeeded, quarterNoteSpace / ratio / ratio / ratio);
                break;
            case SIXTEENTH:
                result = quarterNoteSpace / ratio / ratio;
                break;
            case EIGHTH:
                result = quarterNoteSpace / ratio;
                break;
            case QUARTER:
                result = quarterNoteSpace;
                break;
            case HALF:
                result = quarterNoteSpace * ratio;
                break;
            case WHOLE:
                result = quarterNoteSpace * ratio * ratio;
                break;
        }

        return result;
    }

    /**
     * Returns how much the widest lyric in the column, padded on both sides, exceeds the note
     * space, or 0 when it fits. For a two-layer stop, only the main layer's lyrics count. Screen
     * example at density 2: a lyric 80 wide plus padding 12 gives 92, against a note space of 40 ×
     * 2 = 80, so the result is 12.
     */
    private float calculateExtraSpaceForLyrics(List<NoteStop> noteStops, float lyricFontSize, float noteSpaceWidth) {
        float result = 0.0f;
        float maxLyricLength = 0.0f;
        for (NoteStop noteStop : noteStops) {
            if (noteStop != null) {
                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop mainNoteStop = twoLayerNoteStop.getNoteStops().get(0);
                    if (mainNoteStop != null) {
                        for (String lyric : mainNoteStop.getLyrics()) {
                            maxLyricLength = Math.max(maxLyricLength, TextUtils.getTextWidth(lyric, ApplicationData.density * lyricFontSize));
                        }
                    }
                }
                else {
                    for (String lyric : noteStop.getLyrics()) {
                        maxLyricLength = Math.max(maxLyricLength, TextUtils.getTextWidth(lyric, ApplicationData.density * lyricFontSize));
                    }
                }
            }
        }

        int defaultExtraPadding = 3;
        if (pdfRendering) {
            defaultExtraPadding = 2;
        }

        maxLyricLength += (pdfRendering
                ? (defaultExtraPadding * 2)
                : (defaultExtraPadding * 2 * ApplicationData.density));
        // The note space is multiplied by density in PDF mode too, just as the lyric font size
        // was.
        if (maxLyricLength > noteSpaceWidth * ApplicationData.density) {
            result += (maxLyricLength - noteSpaceWidth * ApplicationData.density);
        }

        return result;
    }

    /**
     * Returns the largest grace-note count of any single note stop in the column, across both
     * layers; 0 when none has grace notes.
     */
    private int getMaxNumberOfGraceNotesOfColumn(List<NoteStop> noteStopColumn) {
        int maxNumber = 0;
        for (NoteStop noteStop : noteStopColumn) {
            if (noteStop != null) {
                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop mainNoteStop = twoLayerNoteStop.getNoteStops().get(0);
                    if (mainNoteStop != null && mainNoteStop.getGracedNotes() != null) {
                        maxNumber = Math.max(maxNumber, mainNoteStop.getGracedNotes().size());
                    }

                    NoteStop subNoteStop = twoLayerNoteStop.getNoteStops().get(1);
                    if (subNoteStop != null && subNoteStop.getGracedNotes() != null) {
                        maxNumber = Math.max(maxNumber, subNoteStop.getGracedNotes().size());
                    }
                } else {
                    if (noteStop.getGracedNotes() != null) {
                        maxNumber = Math.max(maxNumber, noteStop.getGracedNotes().size());
                    }
                }
            }
        }

        return maxNumber;
    }

    /**
     * Combines the needs of every track's note stop into one ADJUST_* code. In a two-layer stop, a
     * main layer that needs adjusting means RIGHT and a sub layer means LEFT. A single-layer stop
     * follows its beam's stem direction (up means RIGHT). Without a beam, a non-whole note with
     * stem up means RIGHT; otherwise LEFT.
     */
    private int checkNoteStopColumnNeedAdjustIndices(List<NoteStop> noteStopList, List<Measure> measureList, List<List<BeamingGroup>> measureBeamingGroupsColumn) {
        boolean left = false;
        boolean right = false;
        for (int i = 0; i < noteStopList.size(); i++) {
            NoteStop noteStop = noteStopList.get(i);
            List<NoteTrack> tracks;
            if (pdfRendering) {
                tracks = song.getTracks();
            }
            else {
                tracks = song.getVisibleTracks();
            }

            // Tracks, measures and note stops are read at the same position i, so the three lists
            // must share order and length.
            NoteTrack track = tracks.get(i);
            Measure measure = measureList.get(i);
            boolean isDrumTrack = track.getInstrument() == Instrument.DRUM;
            if (noteStop != null) {
                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop mainNoteStop = twoLayerNoteStop.getNoteStops().get(0);
                    if (mainNoteStop != null) {
                        if (mainNoteStop.isNeedAdjustIndices(isDrumTrack)) {
                            right = true;
                        }
                    }

                    NoteStop subNoteStop = twoLayerNoteStop.getNoteStops().get(1);
                    if (subNoteStop != null) {
                        if (subNoteStop.isNeedAdjustIndices(isDrumTrack)) {
                            left = true;
                        }
                    }
                } else {
                    if (noteStop != null) {
                        if (noteStop.isNeedAdjustIndices(isDrumTrack)) {
                            BeamingGroup beamingGroup = getBeamingGroupContainingNoteStop(noteStop, measureList, measureBeamingGroupsColumn, null);
                            // if has beaming group, then use its stem direction decides whether left adjusted or not.
                            if (beamingGroup != null) {
                                if (beamingGroup.isStemUp()) {
                                    right = true;
                                } else {
                                    left = true;
                                }
                            } else {
                                if (noteStop.getTiming() != Timing.WHOLE && noteStop.isStemUp(measure.getClef())) {
                                    right = true;
                                } else {
                                    left = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // If one track needs LEFT and another RIGHT, the column gets BOTH, meaning both the
        // current column and the next one are shifted.
        if (left && right) {
            return ADJUST_BOTH;
        }
        else if (left) {
            return ADJUST_LEFT;
        }
        else if (right) {
            return ADJUST_RIGHT;
        }

        return ADJUST_NONE;
    }

    /**
     * Only a tile note stop's own adjusted accidentals number will be calculated, not grace note stops.
     */
    private int getNumberOfAccidentalsNeedAdjustedForNoteStopColumn(List<NoteStop> noteStopList) {
        // Takes the maximum over all tracks and both layers, so the column is shifted once for the
        // worst case.
        int maxValue = 0;
        for (int i = 0; i < noteStopList.size(); i++) {
            NoteStop noteStop = noteStopList.get(i);

            if (noteStop != null) {
                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop mainNoteStop = twoLayerNoteStop.getNoteStops().get(0);
                    if (mainNoteStop != null) {
                        maxValue = Math.max(maxValue, mainNoteStop.getNumberOfAccidentalsNeedAdjusted());
                    }

                    NoteStop subNoteStop = twoLayerNoteStop.getNoteStops().get(1);
                    if (subNoteStop != null) {
                        maxValue = Math.max(maxValue, subNoteStop.getNumberOfAccidentalsNeedAdjusted());
                    }
                } else {
                    if (noteStop != null) {
                        maxValue = Math.max(maxValue, noteStop.getNumberOfAccidentalsNeedAdjusted());
                    }
                }
            }
        }

        return maxValue;
    }

    /**
     * Only ever raises the state to 1 and never clears it. Grace notes are checked even when
     * selectedNoteStops is null, because their list is tested separately.
     */
    private void updateNoteStopInfoRenderState(NoteStopRenderInfo noteStopRenderInfo) {
        // render state 1 marks a selected note stop.
        if (selectedNoteStops != null) {
            if (isNoteStopSelected(noteStopRenderInfo.getNoteStop())) {
                noteStopRenderInfo.setRenderState(1);
            }
        }

        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
            for (NoteStopRenderInfo graceNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                if (isGraceNoteStopSelected(graceNoteStopRenderInfo.getNoteStop())) {
                    graceNoteStopRenderInfo.setRenderState(1);
                }
            }
        }
    }

    /**
     * Matches by reference, so an equal but distinct NoteStop is not treated as selected.
     * selectedNoteStops must be non-null here; the only caller checks this first.
     */
    private boolean isNoteStopSelected(NoteStop noteStop) {
        boolean result = false;

        for (NoteStop selectedNoteStop : selectedNoteStops) {
            if (selectedNoteStop == noteStop) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Unlike isNoteStopSelected, this uses contains(), so it matches by equals().
     */
    private boolean isGraceNoteStopSelected(NoteStop graceNoteStop) {
        return selectedGraceNoteStops != null && selectedGraceNoteStops.contains(graceNoteStop);
    }

    /**
     * Matches by reference. A null list, or any exception during the scan, yields false.
     */
    private boolean isNoteStopPlaying(NoteStop noteStop) {
        try {
            boolean result = false;

            if (playingNoteStops != null) {
                for (NoteStop playingNoteStop : playingNoteStops) {
                    if (playingNoteStop == noteStop) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Retrieve the beaming group containing the specified noteStop.
     *
     * @param noteStop the note stop.
     * @param measures the measure column from which to search.
     * @param beamingGroups the list of beaming groups.
     * @return the corresponding beaming group.
     */
    private BeamingGroup getBeamingGroupContainingNoteStop(NoteStop noteStop, List<Measure> measures,
                                                           List<List<BeamingGroup>> beamingGroups, List<List<BeamingGroup>> beamingGroups2) {
        // Searches measure i's layer-1 groups, then its layer-2 groups, and returns the first
        // group whose inclusive begin..end range covers the note stop's index. Callers handling
        // single-layer stops pass null for the second list; that list is read only when the note
        // stop is found in some measure's second layer.
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = measures.get(i);
            if (measure.getNoteStops().contains(noteStop)) {
                int noteStopIndexInMeasure = measure.getNoteStops().indexOf(noteStop);
                List<BeamingGroup> beamingGroupColumn = beamingGroups.get(i);
                for (BeamingGroup beamingGroup : beamingGroupColumn) {
                    if (beamingGroup.getBegin() <= noteStopIndexInMeasure && beamingGroup.getEnd() >= noteStopIndexInMeasure) {
                        return beamingGroup;
                    }
                }
            }
            if (measure.getNoteStops2().contains(noteStop)) {
                int noteStopIndexInMeasure2 = measure.getNoteStops2().indexOf(noteStop);
                List<BeamingGroup> beamingGroupColumn2 = beamingGroups2.get(i);
                for (BeamingGroup beamingGroup2 : beamingGroupColumn2) {
                    if (beamingGroup2.getBegin() <= noteStopIndexInMeasure2 && beamingGroup2.getEnd() >= noteStopIndexInMeasure2) {
                        return beamingGroup2;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Retrieve the tuplet group containing the specified noteStop.
     *
     * @param noteStop the note stop.
     * @param measures the measure column from which to search.
     * @param tupletGroups the list of tuplet groups.
     * @return the corresponding tuplet group.
     */
    private TupletGroup getTupletGroupContainingNoteStop(NoteStop noteStop, List<Measure> measures,
                                                         List<List<TupletGroup>> tupletGroups, List<List<TupletGroup>> tupletGroups2) {
        // Works like getBeamingGroupContainingNoteStop, but over tuplet groups. Groups handed to
        // beaming have already been removed from these lists, so such note stops yield null here.
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = measures.get(i);
            if (measure.getNoteStops().contains(noteStop)) {
                int noteStopIndexInMeasure = measure.getNoteStops().indexOf(noteStop);
                List<TupletGroup> tupletGroupColumn = tupletGroups.get(i);
                for (TupletGroup tupletGroup : tupletGroupColumn) {
                    if (tupletGroup.getBegin() <= noteStopIndexInMeasure && tupletGroup.getEnd() >= noteStopIndexInMeasure) {
                        return tupletGroup;
                    }
                }
            }
            if (measure.getNoteStops2().contains(noteStop)) {
                int noteStopIndexInMeasure2 = measure.getNoteStops2().indexOf(noteStop);
                List<TupletGroup> tupletGroupColumn2 = tupletGroups2.get(i);
                for (TupletGroup tupletGroup2 : tupletGroupColumn2) {
                    if (tupletGroup2.getBegin() <= noteStopIndexInMeasure2 && tupletGroup2.getEnd() >= noteStopIndexInMeasure2) {
                        return tupletGroup2;
                    }
                }
            }
        }

        return null;
    }
}
