package com.sc.scorecreator.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.render.ascii.MusicStaffASCII;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.helper.TextUtils;
import com.sc.scorecreator.render.model.CharRenderInfo;
import com.sc.scorecreator.render.model.FingerNumberRenderInfo;
import com.sc.scorecreator.render.model.FingerPluckRenderInfo;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.TimeSignatureRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one staff line of a score onto a PDF canvas. Measure content comes first, then the staff
 * lines and right bar line, then beams, slurs and marks, then lyrics, chords, dynamics, comments
 * and finger text.
 */
public class PdfMusicStaffRenderer {
    private NoteTrack track;
    private TimeSignature timeSignature;
    private Tone tone;
    private Clef staffClef;
    private MusicStaffRenderInfo musicStaffRenderInfo;
    private SongFormat songFormat;
    private Instrument instrument;
    private boolean firstStaff;
    private boolean showTimeSignatureForEmptyFirstStaff;
    private List<NoteStop> noteStops;
    private List<NoteStop> noteStops2;
    private List<Float> noteStopRenderPositions;
    private List<Float> noteStopRenderPositions2;

    private boolean drawAboveStaffConnector;
    private boolean drawBelowStaffConnector;
    private int measureLineNumber;

    Rect frame;
    float staffHalfLineHeight;
    float staffYBottom;
    float staffYTop;
    float renderWidth;
    float defaultSlurHeight;
    int color;
    int numOfLyricLines;
    Typeface textFont;
    Typeface textFontItalic;
    Typeface textFontBold;
    MusicStaffFontFactory fontFactory;
    Typeface dynamicFont;
    Typeface textFontBoldItalic;
    float emptyNoteCharWidth;

    public void draw(Canvas canvas) {

        // The default slur height is one staff space.
        defaultSlurHeight = staffHalfLineHeight * 2;

        float wholeNoteCharWidth = fontFactory.getWholeNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        float fullEndBarWidth = 0;
        int repeatEndBarChar = 0;

        if (musicStaffRenderInfo != null) {
            List<MeasureRenderInfo> measureRenderInfos = musicStaffRenderInfo.getMeasureRenderInfos();

            // x is the running left edge of the current measure, starting at 0.
            float x = 0;
            float xMeasureStart = 0;

            //
            // Render measure only line by line
            //
            // Store the ending stop measures already matched to an ending
            List<MeasureRenderInfo> endingStopMeasures = new ArrayList<>();

            for (int i = 0; i < measureRenderInfos.size(); i++) {
                MeasureRenderInfo measureRenderInfo = measureRenderInfos.get(i);
                if (i == 0) {
                    // Set only from the first measure. It is the content start used for ending
                    // stops that carry over from a previous line.
                    xMeasureStart = frame.left + measureRenderInfo.getXSignatureEnd();
                }

                if (measureRenderInfo.isShowTempo()) {
                    drawMeasureTempo(canvas, measureRenderInfo.getMeasure().getTempo(), x);
                }

                // clef and tone
                if (measureRenderInfo.getClefAndToneRenderInfo() != null) {
                    drawStringOnStaff(canvas,
                            measureRenderInfo.getClefAndToneRenderInfo().getText(), measureRenderInfo.getClefAndToneRenderInfo().getX() + x, color);
                }

                // time signature
                if (measureRenderInfo.getTimeSignatureRenderInfo() != null) {
                    TimeSignatureRenderInfo timeSignatureRenderInfo = measureRenderInfo.getTimeSignatureRenderInfo();
                    if (timeSignatureRenderInfo.getTextIndicator() != null) {
                        drawStringOnStaff(canvas,
                                timeSignatureRenderInfo.getTextIndicator(), timeSignatureRenderInfo.getTextIndicatorX() + x, color);
                    } else {
                        drawStringOnStaff(canvas,
                                timeSignatureRenderInfo.getNumeratorText(), timeSignatureRenderInfo.getNumeratorX() + x, color);
                        drawStringOnStaff(canvas,
                                timeSignatureRenderInfo.getDenominatorText(), timeSignatureRenderInfo.getDenominatorX() + x, color);
                    }
                }

                // check if there is Repeat Begin
                float xStart;
                // Only the first measure of a line draws Repeat Begin as its own symbol. For later
                // measures, repeat begin is drawn as the bar line at the end of the previous
                // measure (codes 35 and 34 below).
                if (i == 0 && measureRenderInfo.isRepeatBegin()) {
                    // Repeat Begin symbol
                    drawStringOnStaff(canvas,
                            "#", measureRenderInfo.getxRepeatBegin(), color);
                    xStart = measureRenderInfo.getxRepeatBegin();
                } else {
                    xStart = x;
                }

                // Ending brackets are never drawn for an accompany track.
                if (!track.isAccompany() && (measureRenderInfo.getEnding() == Ending.ENDING_FIRST
                        || measureRenderInfo.getEnding() == Ending.ENDING_SECOND)) {
                    // find the first Ending Stop Measure
                    float endingLength = 0;
                    boolean foundEndingStop = false;
                    // Scan forward from this measure, adding widths until a measure flagged as
                    // ending stop is found. That stop measure is remembered so the check below
                    // does not draw a second bracket for it. If no stop is found on this staff
                    // line, the bracket runs to the end of the line and is drawn without a closing
                    // stop.
                    for (int j = i; j < measureRenderInfos.size(); j++) {
                        MeasureRenderInfo measureRenderInfo2 = measureRenderInfos.get(j);
                        endingLength += measureRenderInfo2.getWidth();
                        if (measureRenderInfo2.isEndingStop()) {
                            foundEndingStop = true;
                            endingStopMeasures.add(measureRenderInfo2);
                            break;
                        }
                    }

                    float endingX = xStart;
                    // move to the right if this is the first measure and first measure doesn't begin with Repeat Begin
                    if (i == 0) {
                        if (!measureRenderInfo.isRepeatBegin()) {
                            endingX += 30f;
                            endingLength -= 30f;
                        } else {
                            endingLength -= measureRenderInfo.getxRepeatBegin();
                        }
                    }
                    drawEnding(canvas, measureRenderInfo.getEnding() == Ending.ENDING_FIRST, endingX,
                            endingLength, foundEndingStop);
                }

                // Handles an ending stop whose ending start is not on this staff line. The bracket
                // runs from the first measure's content start to this measure's right edge. This
                // relies on starts being processed first: a start earlier on the line has already
                // added this measure to endingStopMeasures.
                if (!track.isAccompany() && measureRenderInfo.isEndingStop()
                        && !endingStopMeasures.contains(measureRenderInfo)) {
                    // there is no Ending Start (say 1st time repeat), there is Ending Stop
                    drawEndingStopWithoutEndingStart(canvas, xMeasureStart,
                            x + measureRenderInfo.getWidth() - xMeasureStart);
                }

                // On a first measure without a repeat begin, the sign moves 25 right to clear the
                // clef area.
                if (measureRenderInfo.getRepeatDirection() == RepeatDirection.SEGNO) {
                    drawStringOnStaff(canvas,
                            "Y", (i == 0 && !measureRenderInfo.isRepeatBegin() ? 25 : 0) + xStart, color);
                }

                if (measureRenderInfo.getRepeatDirection() == RepeatDirection.CODA) {
                    // add 25 pixels if this is position of the first measure and there is no repeat begin symbol
                    drawStringOnStaff(canvas,
                            "Z", (i == 0 && !measureRenderInfo.isRepeatBegin() ? 25 : 0) + xStart, color);
                }

                if (measureRenderInfo.getMeasureMarker() != null &&
                        measureRenderInfo.getMeasureMarker().length() > 0) {
                    MeasureRenderInfo firstMeasureRenderInfo = measureRenderInfos.get(0);
                    drawMeasureMarker(canvas,
                            measureRenderInfo.getMeasureMarker(), x + 10, true);
                }


                // Finally render the note
                for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
                    if (noteStopRenderInfo.getCharRenderInfos() != null) {

                        // A whole-measure rest ignores its own X and is centred on the measure's
                        // content centre. For x 200, center 60 and whole-note width 10, the glyph
                        // starts at 255.
                        boolean wholeMeasureRest = noteStopRenderInfo.getNoteStop() != null
                                && noteStopRenderInfo.getNoteStop().isWholeMeasureRest();

                        for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
                            float xChar = wholeMeasureRest ?
                                    (x + measureRenderInfo.getXCenterContent()) - wholeNoteCharWidth / 2 :
                                    x + charRenderInfo.getX();
                            // Chars flagged for Y adjustment use the overload taking an explicit
                            // Y, negated from the render info. The rest use the color overload.
                            if (charRenderInfo.isNeedAdjustY()) {
                                drawChar(canvas, charRenderInfo.getC(),
                                        xChar, (float) -charRenderInfo.getY());
                            } else {
                                drawChar(canvas, charRenderInfo.getC(),
                                        xChar, color);
                            }
                        }
                        if (noteStopRenderInfo.getFingerNumberRenderInfos() != null) {
                            for (FingerNumberRenderInfo fingerNumberRenderInfo : noteStopRenderInfo.getFingerNumberRenderInfos()) {
                                float fingerNumberX = x + fingerNumberRenderInfo.getX();
                                SingleNote singleNote = fingerNumberRenderInfo.getSingleNote();
                                float numberY = fontFactory.getNoteHeadY(
                                        singleNote.getIndex(),
                                        staffClef, staffYTop, staffHalfLineHeight, false);
                                // The finger text is offset below the note head Y by 0.7 for the
                                // highest note of a chord, 2.2 for the lowest and 1.4 for others,
                                // so stacked numbers separate.
                                numberY = fingerNumberRenderInfo.isHighestSingleNote() ?
                                        numberY + 0.7f :
                                        fingerNumberRenderInfo.isLowestSingleNote() ?
                                                numberY + 2.2f : numberY + 1.4f;
                                drawStringOnStaff(canvas,
                                        singleNote.getFinger(), fingerNumberX, numberY, color, textFont, 6f);
                            }
                        }
                        if (noteStopRenderInfo.getFingerPluckRenderInfos() != null) {
                            for (FingerPluckRenderInfo fingerPluckRenderInfo : noteStopRenderInfo.getFingerPluckRenderInfos()) {
                                float fingerPluckX = x + fingerPluckRenderInfo.getX();
                                SingleNote singleNote = fingerPluckRenderInfo.getSingleNote();
                                float pluckY = fontFactory.getNoteHeadY(
                                        singleNote.getIndex(),
                                        staffClef, staffYTop, staffHalfLineHeight, false);
                                pluckY = fingerPluckRenderInfo.isHighestSingleNote() ?
                                        pluckY + 0.7f :
                                        fingerPluckRenderInfo.isLowestSingleNote() ?
                                                pluckY + 2.2f : pluckY + 1.4f;
                                drawStringOnStaff(canvas,
                                        singleNote.getPluck(), fingerPluckX, pluckY, color, textFont, 6f);
                            }
                        }
                        // Grace notes always use their explicit Y. Each grace note stop must carry
                        // non-null char render infos because they are iterated without a check.
                        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                            for (NoteStopRenderInfo noteStopRenderInfo1 : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                for (CharRenderInfo charRenderInfo : noteStopRenderInfo1.getCharRenderInfos()) {
                                    float xChar = x + charRenderInfo.getX();
                                    drawChar(canvas, charRenderInfo.getC(),
                                            xChar, (float) -charRenderInfo.getY());
                                }
                            }
                        }
                    }
                }

                //
                // render notes2
                //
                for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos2()) {
                    // Second voice. This mirrors the first-voice block above, and a change to
                    // either must be repeated in the other.
                    if (noteStopRenderInfo.getCharRenderInfos() != null) {

                        boolean wholeMeasureRest = noteStopRenderInfo.getNoteStop() != null
                                && noteStopRenderInfo.getNoteStop().isWholeMeasureRest();

                        for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
                            float xChar = wholeMeasureRest ?
                                    (x + measureRenderInfo.getXCenterContent()) - wholeNoteCharWidth / 2 :
                                    x + charRenderInfo.getX();
                            if (charRenderInfo.isNeedAdjustY()) {
                                drawChar(canvas, charRenderInfo.getC(),
                                        xChar, (float) -charRenderInfo.getY());
                            } else {
                                drawChar(canvas, charRenderInfo.getC(),
                                        xChar, color);
                            }
                        }
                        if (noteStopRenderInfo.getFingerNumberRenderInfos() != null) {
                            for (FingerNumberRenderInfo fingerNumberRenderInfo : noteStopRenderInfo.getFingerNumberRenderInfos()) {
                                float fingerNumberX = x + fingerNumberRenderInfo.getX();
                                SingleNote singleNote = fingerNumberRenderInfo.getSingleNote();
                                float numberY = fontFactory.getNoteHeadY(
                                        singleNote.getIndex(),
                                        staffClef, staffYTop, staffHalfLineHeight, false);
                                numberY = fingerNumberRenderInfo.isHighestSingleNote() ?
                                        numberY + 0.7f :
                                        fingerNumberRenderInfo.isLowestSingleNote() ?
                                                numberY + 2.2f : numberY + 1.4f;
                                drawStringOnStaff(canvas,
                                        singleNote.getFinger(), fingerNumberX, numberY, color, textFont, 6f);
                            }
                        }
                        if (noteStopRenderInfo.getFingerPluckRenderInfos() != null) {
                            for (FingerPluckRenderInfo fingerPluckRenderInfo : noteStopRenderInfo.getFingerPluckRenderInfos()) {
                                float fingerPluckX = x + fingerPluckRenderInfo.getX();
                                SingleNote singleNote = fingerPluckRenderInfo.getSingleNote();
                                float pluckY = fontFactory.getNoteHeadY(
                                        singleNote.getIndex(),
                                        staffClef, staffYTop, staffHalfLineHeight, false);
                                pluckY = fingerPluckRenderInfo.isHighestSingleNote() ?
                                        pluckY + 0.7f :
                                        fingerPluckRenderInfo.isLowestSingleNote() ?
                                                pluckY + 2.2f : pluckY + 1.4f;
                                drawStringOnStaff(canvas,
                                        singleNote.getPluck(), fingerPluckX, pluckY, color, textFont, 6f);
                            }
                        }
                        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                            for (NoteStopRenderInfo noteStopRenderInfo1 : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                for (CharRenderInfo charRenderInfo : noteStopRenderInfo1.getCharRenderInfos()) {
                                    float xChar = x + charRenderInfo.getX();
                                    drawChar(canvas, charRenderInfo.getC(),
                                            xChar, (float) -charRenderInfo.getY());
                                }
                            }
                        }
                    }
                }


                // x is advanced before the repeat direction text and the bar line are placed, so
                // both anchor on this measure's right edge. Every X in the render infos is
                // relative to the measure start and must be added to x.
                x += measureRenderInfo.getWidth();

                String text = null;
                switch (measureRenderInfo.getRepeatDirection()) {
                    case DA_CAPO:
                        text = "D.C";
                        break;
                    case DA_SEGNO:
                        text = "D.S";
                        break;
                    case DC_AL_FINE:
                        text = "D.C al Fine";
                        break;
                    case DS_AL_FINE:
                        text = "D.S al Fine";
                        break;
                    case DC_AL_CODA:
                        text = "D.C al Coda";
                        break;
                    case DS_AL_CODA:
                        text = "D.S al Coda";
                        break;
                    case TO_CODA:
                        text = "To Coda";
                        break;
                    case FINE:
                        text = "Fine";
                        break;
                }
                if (text != null) {
                    // Repeat direction text is right-aligned to the measure's right edge.
                    drawRepeatDirection(canvas, text,
                            x - TextUtils.getTextWidth(text, fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize())));
                }

                // Finally render the Bar Line at the end of each measure
                int barLineChar;
                float xBarLineChar;
                // Only bar lines between measures are drawn inside the loop. The last measure's
                // right bar line is deferred and drawn after the staff lines, right-aligned to
                // renderWidth.
                if (i < measureRenderInfos.size() - 1) {
                    MeasureRenderInfo nextMeasureRenderInfo = measureRenderInfos.get(i + 1);
                    // Repeat flags take priority over the measure's BarLine style. Repeat end
                    // glyphs are shifted left by a whole-note width so they end on the boundary.
                    // Repeat begin starts exactly on it.
                    if (measureRenderInfo.isRepeatEnd() && !nextMeasureRenderInfo.isRepeatBegin()) {
                        xBarLineChar = x - wholeNoteCharWidth;
                        barLineChar = 36; // repeat end
                    } else if (!measureRenderInfo.isRepeatEnd() && nextMeasureRenderInfo.isRepeatBegin()) {
                        xBarLineChar = x;
                        barLineChar = 35; // repeat begin
                    } else if (measureRenderInfo.isRepeatEnd() && nextMeasureRenderInfo.isRepeatBegin()) {
                        xBarLineChar = x - wholeNoteCharWidth;
                        barLineChar = 34; // repeat end and begin
                    } else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_DOUBLE) {
                        xBarLineChar = x - emptyNoteCharWidth;
                        barLineChar = 1024;
                    } else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_FINAL) {
                        xBarLineChar = x - emptyNoteCharWidth;
                        barLineChar = 1025; // final bar line
                    } else {
                        xBarLineChar = x - emptyNoteCharWidth;
                        barLineChar = 38; // single bar line
                    }
                    drawChar(canvas, (char) barLineChar, xBarLineChar, color);
                    // On grand-staff instruments the bar line is extended to the other staff. The
                    // accompany track starts from its top line, the other track from its bottom
                    // line.
                    if (MusicInstruments.useGrandClef(instrument)) {
                        boolean accompany = track.isAccompany();
                        drawBarLineConnector(canvas,
                                accompany, (char) barLineChar,
                                xBarLineChar, accompany ? this.staffYTop : this.staffYBottom);
                    }
                } else {
                    // Set up parameters for the Right Bar Line of the staff,
                    // which is rendered after the staff lines
                    if (measureRenderInfo.isRepeatEnd()) {
                        repeatEndBarChar = 36; // repeat end
                        fullEndBarWidth = fontFactory.getRepeatEndWidthOfFontSizePDF(songFormat.getStaffSize());
                    } else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_DOUBLE) {
                        repeatEndBarChar = 1024;
                        fullEndBarWidth = fontFactory.getBarLineDoubleWidthOfFontSizePDF(songFormat.getStaffSize());
                    } else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_FINAL) {
                        repeatEndBarChar = 1025; // final bar line
                        fullEndBarWidth = fontFactory.getBarLineFinalWidthOfFontSizePDF(songFormat.getStaffSize());
                    } else {
                        repeatEndBarChar = 38; // single bar line
                        fullEndBarWidth = fontFactory.getBarLineSingleWidthOfFontSizePDF(songFormat.getStaffSize());
                    }
                }
            }
        } else {
            // With no render info, the staff shows only the clef and key signature at x 0. The
            // time signature is added only on the first staff when enabled.
            String largeClef = "'" + MusicStaffASCII.getClefAscii(staffClef, Instrument.GUITAR)
                    + MusicStaffASCII.getToneAscii(tone, staffClef);
            drawStringOnStaff(canvas,
                    largeClef, 0, color);
            if (firstStaff && showTimeSignatureForEmptyFirstStaff) {
                float xAfterClef = getTextWidth(largeClef, songFormat.getStaffSize());
                String numeratorString = MusicStaffASCII.getTimeSignatureNumeratorString(timeSignature.getNumerator());
                String denominatorString = MusicStaffASCII.getTimeSignatureDenominatorString(timeSignature.getDenominator());
                float numeratorWidth = getTextWidth(numeratorString, songFormat.getStaffSize());
                float denominatorWidth = getTextWidth(denominatorString, songFormat.getStaffSize());
                // The time signature digits are right-aligned to the wider of the two. With a clef
                // width of 20, numerator 6 and denominator 10, the end is 30, the numerator starts
                // at 24 and the denominator at 20.
                float xSignatureEnd = xAfterClef + Math.max(numeratorWidth, denominatorWidth);
                // numeratorString and denominatorString is right-aligned
                float xNumerator = xSignatureEnd - numeratorWidth;
                float xDenominator = xSignatureEnd - denominatorWidth;
                drawStringOnStaff(canvas,
                        numeratorString, xNumerator, color);
                drawStringOnStaff(canvas,
                        denominatorString, xDenominator, color);
            }
            // An empty staff always ends with a single bar line.
            repeatEndBarChar = 38; // single bar line
            fullEndBarWidth = fontFactory.getBarLineSingleWidthOfFontSizePDF(songFormat.getStaffSize());
        }

        // staff lines
        Paint paint = new Paint();
        // Anti-aliasing is set both through the flags and directly.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.4f);

        float y = staffYTop;
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(frame.left, frame.top + y, frame.left + renderWidth,
                    frame.top + y, paint);
            y += 2 * staffHalfLineHeight;
        }
        String fullEndBarString = "" + (char) repeatEndBarChar;
        // The right bar line is drawn after the staff lines so it sits on top of them. It ends at
        // renderWidth.
        float fullEndBarX = renderWidth - fullEndBarWidth;
        drawStringOnStaff(canvas,
                fullEndBarString, fullEndBarX, color);
        if (MusicInstruments.useGrandClef(instrument)) {
            boolean accompany = track.isAccompany();
            drawBarLineConnector(canvas, accompany,
                    (char) repeatEndBarChar, fullEndBarX, accompany ? this.staffYTop : this.staffYBottom);
        }

        // A NEUTRAL clef staff gets drumset slurs and skips grace-note beams, ornaments and octave
        // signs. These decorations run after the staff lines so they draw over them.
        if (staffClef == Clef.NEUTRAL) {
            drawBeams(canvas);
            drawTupletBars(canvas);
            drawSlursForDrumset(canvas);
            drawSlurTypesForDrumset(canvas);

            drawCrescendos(canvas);
            drawDiminuendos(canvas);
        } else {
            drawBeams(canvas);
            drawBeamsForGraceNoteStops(canvas);
            drawTupletBars(canvas);
            drawSlursForPitchInstruments(canvas);
            drawOrnaments(canvas);
            drawSlurTypes(canvas);
            drawCrescendos(canvas);
            drawDiminuendos(canvas);
            drawOctaveSigns(canvas);
        }
        // Vertical connectors join the frame edge to the top staff line above, or to the bottom
        // staff line below.
        if (drawAboveStaffConnector) {
            float x = frame.left;
            float y1 = frame.top;
            float y2 = frame.top + this.staffYTop;
            canvas.drawLine(x, y1, x, y2, paint);
        }
        if (drawBelowStaffConnector) {
            float x = frame.left;
            float y1 = frame.top + this.staffYBottom;
            float y2 = frame.bottom;
            canvas.drawLine(x, y1, x, y2, paint);
        }

        // -1 means no measure number. The number's baseline depends on whether staff height
        // reaches 67.5.
        if (measureLineNumber != -1) {
            drawStringOnStaff(canvas,
                    measureLineNumber + "", 0, songFormat.getStaffHeight() >= 67.5 ? 22 : 17, color, textFontBold, 8f);
        }

        // The lyric area is the bottom numOfLyricLines * 10 of the frame. For a frame 120 high
        // with 2 lyric lines, y1 is 100. Lyric line j is drawn at y1 + (j+1)*10 - 5, which gives
        // 105 and 115.
        int y1 = frame.height() - numOfLyricLines * 10;
        // each lyric line takes 10
        for (int i = 0; i < noteStopRenderPositions.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
                for (int j = 0; j < noteStop.getLyrics().size(); j++) {
                    String lyric = noteStop.getLyrics().get(j);
                    if (lyric != null && lyric.length() > 0) {
                        float lyricWidth = TextUtils.getTextWidth(lyric, textFont, songFormat.getLyricFontSize());
                        drawStringOnStaff(canvas,
                                lyric, noteStopRenderPositions.get(i) - lyricWidth / 2, y1 + (j + 1) * 10 - 5,
                                color, textFont, songFormat.getLyricFontSize());
                    }
                }
            }
            // draw Chord
            if (noteStop.getChord() != null) {
                Typeface chordFont = fontFactory.getChordFont();
                String chordString = noteStop.getChord().toString();
                float stringWidth = TextUtils.getTextWidth(chordString, chordFont, songFormat.getChordFontSize());
                // The text is centred on the note stop position, then nudged right by 3.
                float xString = noteStopRenderPositions.get(i) - stringWidth / 2 + 3;
                float yString = getTopYForNoteStop(noteStop);
                // Y grows downward. The text goes above the note stop's top or 7 above the top
                // staff line, whichever is higher.
                if (yString > staffYTop - 7f) {
                    yString = staffYTop - 7f;
                }
                // The comment below is drawn 5 above the clamped Y. A chord on the same stop moves
                // up another 5 so it sits above the comment.
                if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
                    yString -= 5f;
                }
                yString -= 5f;
                drawStringOnStaff(canvas,
                        chordString, xString, yString,
                        color, chordFont, songFormat.getChordFontSize());
            }

            // draw Dynamics
            if (Dynamics.DYNAMICS_NONE != noteStop.getDynamics()) {
                String dynamicSymbol = MusicTheoryHelper.getStringForDynamics(noteStop.getDynamics());
                float fontSize = fontFactory.getDynamicsFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                float stringWidth = TextUtils.getTextWidth(dynamicSymbol, dynamicFont, fontSize);
                float xString = noteStopRenderPositions.get(i) - stringWidth / 2;
                // Dynamics sit 7 above the top of the lyric area.
                float yString = y1 - 7;
                drawStringOnStaff(canvas,
                        dynamicSymbol, xString, yString,
                        color, dynamicFont, fontSize);
            }

            // draw comment
            if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
                String comment = noteStop.getComment();
                float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                float stringWidth = TextUtils.getTextWidth(comment, textFontBoldItalic, fontSize);
                float xString = noteStopRenderPositions.get(i) - stringWidth / 2 + 3;
                float yString = getTopYForNoteStop(noteStop);
                if (yString > staffYTop - 7f) {
                    yString = staffYTop - 7f;
                }
                drawStringOnStaff(canvas,
                        comment, xString, yString - 5,
                        color, textFontItalic, fontSize);
            }

            // Stop-level finger and pluck text is drawn only for stops holding exactly one note.
            // That note must be a SingleNote, or the cast throws.
            if (noteStop.getNotes().size() == 1) {
                SingleNote singleNote = (SingleNote) noteStop.getNotes().get(0);
                if (singleNote.getFinger() != null && singleNote.getFinger().length() > 0) {
                    float xNoteStopPosition = noteStopRenderPositions.get(i);
                    // finger number
                    float yString;
                    // For an accompany track the text goes below the staff, 5 above the lyric area
                    // (y1 + 10 - 15). Otherwise it uses the same clamp as chords.
                    if (track.isAccompany()) {
                        yString = y1 + 10 - 15;
                    } else {
                        yString = getTopYForNoteStop(noteStop);
                        if (yString > staffYTop - 7f) {
                            yString = staffYTop - 7f;
                        }
                        yString -= 5f;
                    }
                    drawStringOnStaff(canvas,
                            singleNote.getFinger(), xNoteStopPosition, yString,
                            color, MusicStaffFontFactory.getInstance().getFingerNumberFont(), 6f);
                }
                if (singleNote.getPluck() != null && singleNote.getPluck().length() > 0) {
                    float xNoteStopPosition = noteStopRenderPositions.get(i);
                    // finger pluck
                    float yString;
                    if (track.isAccompany()) {
                        yString = y1 + 10 - 15;
                    } else {
                        yString = getTopYForNoteStop(noteStop);
                        if (yString > staffYTop - 7f) {
                            yString = staffYTop - 7f;
                        }
                        yString -= 5f;
                    }
                    // When a finger number is also present, the pluck moves up 5 more so the two
                    // do not overlap.
                    if (singleNote.getFinger() != null && singleNote.getFinger().length() > 0) {
                        yString -= 5f;
                    }
                    drawStringOnStaff(canvas,
                            singleNote.getPluck(), xNoteStopPosition, yString,
                            color, MusicStaffFontFactory.getInstance().getFingerPluckFont(), 6f);
                }
            }
        }

        // The second note list gets only comments and single-note finger and pluck text. There are
        // no lyrics, chords or dynamics, and its comments sit 5 above the lyric area instead of
        // above the notes. noteStops2 must be index-aligned with noteStopRenderPositions2.
        for (int i = 0; i < noteStopRenderPositions2.size(); i++) {
            NoteStop noteStop = noteStops2.get(i);

            // draw comment
            if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
                String comment = noteStop.getComment();
                float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                float stringWidth = TextUtils.getTextWidth(comment, textFontBoldItalic, fontSize);
                float xString = noteStopRenderPositions2.get(i) - stringWidth / 2 + 3;
                float yString = y1 - 5;
                drawStringOnStaff(canvas,
                        comment, xString, yString,
                        color, textFontItalic, fontSize);
            }

            if (noteStop.getNotes().size() == 1) {
                SingleNote singleNote = (SingleNote) noteStop.getNotes().get(0);
                if (singleNote.getFinger() != null && singleNote.getFinger().length() > 0) {
                    float xNoteStopPosition = noteStopRenderPositions2.get(i);
                    // finger number
                    float yString;
                    if (track.isAccompany()) {
                        yString = y1 + 10 - 15;
                    } else {
                        yString = getTopYForNoteStop(noteStop);
                        if (yString > staffYTop - 7f) {
                            yString = staffYTop - 7f;
                        }
                        yString -= 5f;
                    }
                    drawStringOnStaff(canvas,
                            singleNote.getFinger(), xNoteStopPosition, yString,
                            color, MusicStaffFontFactory.getInstance().getFingerNumberFont(), 6f);
                }
                if (singleNote.getPluck() != null && singleNote.getPluck().length() > 0) {
                    float xNoteStopPosition = noteStopRenderPositions2.get(i);
                    // finger pluck
                    float yString;
                    if (track.isAccompany()) {
                        yString = y1 + 10 - 15;
                    } else {
                        yString = getTopYForNoteStop(noteStop);
                        if (yString > staffYTop - 7f) {
                            yString = staffYTop - 7f;
                        }
                        yString -= 5f;
                    }
                    if (singleNote.getFinger() != null && singleNote.getFinger().length() > 0) {
                        yString -= 5f;
                    }
                    drawStringOnStaff(canvas,
                            singleNote.getPluck(), xNoteStopPosition, yString,
                            color, MusicStaffFontFactory.getInstance().getFingerPluckFont(), 6f);
                }
            }
        }

    }

}
