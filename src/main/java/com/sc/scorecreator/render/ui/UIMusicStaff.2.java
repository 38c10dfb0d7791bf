package com.sc.scorecreator.render.ui;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.model.Chord;
import app.model.InstrumentTables;
import app.model.Instrument;
import app.model.Mood;
import app.model.NoteValue;
import app.model.Ornament;
import app.model.OctaveSignType;
import app.model.PedalType;
import app.model.ScoreRect;
import app.model.Staff;

import app.input.AppUtils;

import app.ui3.AppSettings;
import app.ui3.NotationFontMetrics;

import app.layout.Anchor;
import app.layout.LayoutOptions;
import app.layout.StaffRenderInfo;
import app.layout.LineFit2;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.List;

import app.util.ListUtils;

//
// The on-screen staff view of the song editor.
//
public class UIMusicStaff extends TextView {
    public SongEditingActivity activity;
    public List<Chord> noteStops;
    public List<Chord> noteStops2;
    public ArrayList<Mood> noteStopClefs;
    public ArrayList<Mood> bottomGlyphs;
    public ScoreRect songFormat;
    public int defaultColor;
    public int highlightColor;
    public Mood staffClef;
    public Staff track;
    public Instrument instrument;
    public Path path;
    public Paint paint;
    public boolean drawWaitingMeasure;
    public LayoutOptions waitingMeasureRenderInfo;
    public StaffRenderInfo musicStaffRenderInfo;
    public float padding;
    public float ledgerLineLength;
    public float staffTop;
    public float staffBottom;
    public float staffRight;
    public float lineSpacing2;
    public float fontSize2;
    public boolean drawBelowBarLineConnector;

    public List<Float> noteStopRenderPositions;
    public List<Float> noteStopRenderPositions2;
    public NotationFontMetrics fontMetrics;
    public Typeface belowTypeface;
    public Typeface boldTypeface2;
    public ArrayList dotList;

    /**
     * The dashed lines and signs are drawn in view coordinates. Only the editor anchor is moved
     * into parent coordinates.
     */
    public final void drawOctaveLines(Canvas drawCanvas) {
        AbsoluteLayout.LayoutParams myLayoutParams3 = (AbsoluteLayout.LayoutParams) this.getLayoutParams();

        Paint curPaint = new Paint();
        float thickness = fontMetrics.thicknessForSize(songFormat.height);
        float[] distances = new float[2];
        distances[0] = 3 * AppSettings.density;
        distances[1] = 2 * AppSettings.density;
        // This dash pattern is 3 dp on and 2 dp off, scaled by screen density.
        curPaint.setPathEffect(new DashPathEffect(distances, 0));
        curPaint.setStrokeWidth(thickness);

        float y8 = 0;
        float y8a = 0;
        float y15 = 0;

        float staffTop3 = myLayoutParams3.height;
        // These offsets are set only for heights 4 to 8. Any other height leaves y8, y8a and y15
        // at 0, and staffTop3 stays at the full layout height.
        if (songFormat.height == 4) {
            y8 = 17 * AppSettings.density;
            y8a = 20 * AppSettings.density;
            y15 = 12 * AppSettings.density;

            // Every supported height lifts the below-staff baseline by the same 5 dp. For example,
            // a 200 px layout at density 2 gives 190.
            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 5) {
            y8 = 20 * AppSettings.density;
            y8a = 20 * AppSettings.density;
            y15 = 15 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 6) {
            y8 = 23 * AppSettings.density;
            y8a = 22 * AppSettings.density;
            y15 = 19 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 7) {
            y8 = 26 * AppSettings.density;
            y8a = 26 * AppSettings.density;
            y15 = 22 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 8) {
            y8 = 28 * AppSettings.density;
            y8a = 28 * AppSettings.density;
            y15 = 25 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        }

        int curNoteStopNo = 0;
        while (curNoteStopNo < noteStops.size()) {
            {
                if (noteStops.get(curNoteStopNo).octaveSign != OctaveSignType.OCTAVE_SIGN_NONE) {
                    int finalNoteStopNo = 0;

                    // Find the last note of the run that shares this octave sign.
                    if (curNoteStopNo < (noteStops.size() - 1)) {
                        finalNoteStopNo = curNoteStopNo;
                        finalNoteStopNo++;

                        while (finalNoteStopNo < noteStops.size()) {
                            // The run search finds the last index of the consecutive run that
                            // shares this stop's octave sign: a differing sign steps back one
                            // index, and reaching the list end keeps that index. For example,
                            // signs [8va, 8va, 8va, none] starting at 0 give a run end of 2.
                            if (noteStops.get(finalNoteStopNo).octaveSign != noteStops.get(curNoteStopNo).octaveSign) {
                                finalNoteStopNo = finalNoteStopNo - 1;
                                break;
                            } else if (finalNoteStopNo == (noteStops.size() - 1)) {
                                finalNoteStopNo = noteStops.size() - 1;
                                break;
                            }

                            finalNoteStopNo++;
                        }
                    } else {
                        finalNoteStopNo = curNoteStopNo;
                    }

                    float x1 = noteStopRenderPositions.get(curNoteStopNo);
                    float x3 = 0;

                    x1 -= (5 * AppSettings.density);

                    float y1;

                    // Above-staff signs sit at the fixed y8a offset from the top of the view.
                    // Below-staff signs sit at staffTop3, near the bottom edge.
                    if (noteStops.get(curNoteStopNo).octaveSign.isAbove()) {
                        y1 = y8a;
                    } else {
                        y1 = staffTop3;
                    }

                    x3 = drawOctaveSign(drawCanvas, noteStops.get(curNoteStopNo).octaveSign, x1, y1, y15, y8);

                    float x2 = noteStopRenderPositions.get(finalNoteStopNo);

                    // The dashed extension is drawn only when the run covers more than one stop
                    // and its last stop lies to the right of where the sign ends. A one-stop run,
                    // or a sign wider than the run, draws the sign alone.
                    if ((curNoteStopNo < finalNoteStopNo) && (x2 > x1 + x3))
                    {
                        // The dashed line runs y15 above the sign's baseline. The editor anchor
                        // uses the same height, so the anchor lines up with the line.
                        float o1 = y1 - (y15);

                        Anchor a = findTie(3, noteStops.get(curNoteStopNo));
                        if (a != null)
                        {
                            // The anchor is kept in parent coordinates, so the view's layout x and
                            // y are added to the run's midpoint.
                            a.x = myLayoutParams3.x + (x1 + x2) / 2.0f;
                            a.y = myLayoutParams3.y + o1;

                            // The highlight colour is set on the shared paint and is not reset
                            // afterwards.
                            if (a == activity.editState.selectedAnchor)
                                curPaint.setColor(highlightColor);
                        }

                        drawCanvas.drawLine(x1 + x3, o1, x2, o1, curPaint);
                    }

                    // Jumping to the run end, with the increment below, means each run is drawn
                    // once from its first stop. Later stops in the run never draw a second sign.
                    curNoteStopNo = finalNoteStopNo;
                }
            }

            curNoteStopNo++;
        }

        curNoteStopNo = 0;
        // The second voice draws only below-staff signs, and always at staffTop3. It sets no
        // editor anchor.
        while (curNoteStopNo < noteStops2.size()) {
            {
                if (noteStops2.get(curNoteStopNo).octaveSign.isBelow()) {
                    int finalNoteStopNo = 0;

                    if (curNoteStopNo < (noteStops2.size() - 1)) {
                        finalNoteStopNo = curNoteStopNo;
                        finalNoteStopNo++;

                        while (finalNoteStopNo < noteStops2.size()) {
                            if (noteStops2.get(finalNoteStopNo).octaveSign != noteStops2.get(curNoteStopNo).octaveSign) {
                                finalNoteStopNo = finalNoteStopNo - 1;
                                break;
                            } else if (finalNoteStopNo == (noteStops2.size() - 1)) {
                                finalNoteStopNo = noteStops2.size() - 1;
                                break;
                            }

                            finalNoteStopNo++;
                        }
                    } else {
                        finalNoteStopNo = curNoteStopNo;
                    }

                    float x1 = noteStopRenderPositions2.get(curNoteStopNo);
                    float x3 = 0;

                    x1 -= (5 * AppSettings.density);

                    float y1 = staffTop3;
                    x3 = drawOctaveSign(drawCanvas, noteStops2.get(curNoteStopNo).octaveSign, x1, y1, y15, y8);

                    float x2 = noteStopRenderPositions2.get(finalNoteStopNo);

                    if ((curNoteStopNo < finalNoteStopNo) && (x2 > x1 + x3))
                        drawCanvas.drawLine(x1 + x3, y1 - (y15), x2, y1 - (y15), curPaint);

                    curNoteStopNo = finalNoteStopNo;
                }
            }
            curNoteStopNo++;
        }
    }

    public final float getStaffSpan() {
        // One staff span is three line spacings. getBeatIndex uses it as the width of one beat
        // step.
        return lineSpacing2 * 3;
    }

    public final void drawGlissandos(Canvas drawCanvas) {
        Paint curPaint = new Paint();
        curPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        curPaint.setAntiAlias(true);
        curPaint.setStrokeWidth((float) 1.3 * AppSettings.density);

        {
            int curNoteStopNo = 0;
            while (curNoteStopNo < noteStops.size()) {
                final Chord chord = noteStops.get(curNoteStopNo);
                // noteStopClefs and noteStopRenderPositions must have an entry for every index of
                // noteStops.
                final Mood curStaffClef = noteStopClefs.get(curNoteStopNo);

                if (chord.ornament == Ornament.PORTAMENTO) {
                    // A portamento is skipped when it starts on a rest or leads into one. A
                    // glissando below is skipped only when the stop before it is a rest.
                    if (chord.isRest()
                            || ((curNoteStopNo < noteStops.size() - 1) && (noteStops.get(curNoteStopNo + 1).isRest()))) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    if (chord.noteValue == NoteValue.WHOLE)
                        x1 += (13 * AppSettings.density);
                    else
                        x1 += (10 * AppSettings.density);
                    // A single dot adds nothing. Any other dot count, including none, adds 3 dp,
                    // so an undotted quarter note starts 13 dp right of its stop.
                    if (chord.dotCount == 1)
                        x1 += (0 * AppSettings.density);
                    else
                        x1 += (3 * AppSettings.density);

                    y1 = fontMetrics.advanceForPosition(chord.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                    if (curNoteStopNo < noteStops.size() - 1) {
                        Chord nextMusicNoteStop = noteStops.get(curNoteStopNo + 1);
                        // The curve ends 4 dp before the next stop. Both ends take their pitch
                        // height from this stop's clef, even if the next stop has a different
                        // clef.
                        x2 = noteStopRenderPositions.get(curNoteStopNo + 1) - (4 * AppSettings.density);
                        final float y2 = fontMetrics.advanceForPosition(nextMusicNoteStop.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.a_2.M(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    } else {
                        // On the last stop there is no target, so the curve runs level to 2 dp
                        // before the staff's right edge.
                        x2 = staffRight - (2 * AppSettings.density);
                        final float y2 = y1;
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.a_2.M(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    }
                } else if (chord.ornament == Ornament.GLISSANDO) {
                    if ((curNoteStopNo > 0) && (noteStops.get(curNoteStopNo - 1).isRest())) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    // Glissando start offsets: a whole note adds 16 dp, or 13 dp with one dot.
                    // Other values add 13 dp, or 10 dp with one dot.
                    if (chord.noteValue == NoteValue.WHOLE) {
                        if (chord.dotCount != 1)
                            x1 += (16 * AppSettings.density);
                        else
                            x1 += (13 * AppSettings.density);
                    } else {
                        if (chord.dotCount == 1)
                            x1 += (10 * AppSettings.density);
                        else
                            x1 += (13 * AppSettings.density);
                    }

                    y1 = fontMetrics.advanceForPosition(chord.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                    if (curNoteStopNo < noteStops.size() - 1) {
                        Chord nextMusicNoteStop = noteStops.get(curNoteStopNo + 1);
                        x2 = noteStopRenderPositions.get(curNoteStopNo + 1) - (5 * AppSettings.density);
                        final float y2 = fontMetrics.advanceForPosition(nextMusicNoteStop.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                        drawCanvas.drawLine(x1, y1, x2, y2, curPaint);
                    } else {
                        // A trailing glissando rises 5 dp toward the right edge, since canvas y
                        // grows downward.
                        x2 = staffRight - (2 * AppSettings.density);
                        final float y2 = y1 - (5 * AppSettings.density);

                        drawCanvas.drawLine(x1, y1, x2, y2, curPaint);
                    }
                }

                curNoteStopNo++;
            }
        }

        {
            int curNoteStopNo = 0;
            while (curNoteStopNo < noteStops2.size()) {
                final Chord chord = noteStops2.get(curNoteStopNo);
                // bottomGlyphs holds the clef for each stop of the second voice, in the same order
                // as noteStops2 and noteStopRenderPositions2.
                final Mood curStaffClef = bottomGlyphs.get(curNoteStopNo);

                if (chord.ornament == Ornament.PORTAMENTO) {
                    if (chord.isRest()
                            || ((curNoteStopNo < noteStops2.size() - 1) && (noteStops2.get(curNoteStopNo + 1).isRest()))) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions2.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    if (chord.noteValue == NoteValue.WHOLE)
                        x1 += (13 * AppSettings.density);
                    else
                        x1 += (10 * AppSettings.density);
                    if (chord.dotCount == 1)
                        x1 += (0 * AppSettings.density);
                    else
                        x1 += (3 * AppSettings.density);

                    y1 = fontMetrics.advanceForPosition(chord.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                    if (curNoteStopNo < noteStops2.size() - 1) {
                        Chord nextMusicNoteStop = noteStops2.get(curNoteStopNo + 1);
                        x2 = noteStopRenderPositions2.get(curNoteStopNo + 1) - (4 * AppSettings.density);
                        final float y2 = fontMetrics.advanceForPosition(nextMusicNoteStop.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.a_2.M(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    } else {
                        x2 = staffRight - (2 * AppSettings.density);
                        final float y2 = y1;
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.a_2.M(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    }
                } else if (chord.ornament == Ornament.GLISSANDO) {
                    if ((curNoteStopNo > 0) && (noteStops2.get(curNoteStopNo - 1).isRest())) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions2.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    if (chord.noteValue == NoteValue.WHOLE) {
                        if (chord.dotCount != 1)
                            x1 += (16 * AppSettings.density);
                        else
                            x1 += (13 * AppSettings.density);
                    } else {
                        if (chord.dotCount == 1)
                            x1 += (10 * AppSettings.density);
                        else
                            x1 += (13 * AppSettings.density);
                    }

                    y1 = fontMetrics.advanceForPosition(chord.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                    if (curNoteStopNo < noteStops2.size() - 1) {
                        Chord nextMusicNoteStop = noteStops2.get(curNoteStopNo + 1);
                        x2 = noteStopRenderPositions2.get(curNoteStopNo + 1) - (5 * AppSettings.density);
                        final float y2 = fontMetrics.advanceForPosition(nextMusicNoteStop.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                        drawCanvas.drawLine(x1, y1, x2, y2, curPaint);
                    } else {
                        x2 = staffRight - (2 * AppSettings.density);
                        final float y2 = y1 - (5 * AppSettings.density);

                        drawCanvas.drawLine(x1, y1, x2, y2, curPaint);
                    }
                }

                curNoteStopNo++;
            }
        }
    }

    public final int getBeatIndex(float xo) {
        float firstBeatPosition = getLeftMargin();
        float staffSpan = getStaffSpan();
        // The beat is 1-based: a rounded count of staff spans from the left margin. For example, a
        // margin of 20, a span of 30 and xo = 95 give round(2.5) + 1 = 4, which is then clamped to
        // 1..stringCount.
        int beat = Math.round((xo - firstBeatPosition) / staffSpan) + 1;
        int stringCount = InstrumentTables.getStringCount(track.instrument);
        // If stringCount is below 1, Math.max still returns 1.
        beat = Math.max(1, Math.min(stringCount, beat));
        return beat;
    }

    /**
     * The pedal lines sit 10 dp above the bottom of the view, and their ticks reach up to 15 dp.
     */
    public final void drawPedalMarks(Canvas drawCanvas) {
        Paint curPaint = new Paint();
        curPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        curPaint.setAntiAlias(true);
        curPaint.setStrokeWidth(1);

        int yo = getLayoutParams().height;

        int curNoteStopNo = 0;
        while (curNoteStopNo < noteStops.size()) {
            if (noteStops.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_STOP) {
                int startNoteNumber = 0;
                int endNoteNumber = 0;

                float startPedalPosition = 0;
                float endPedalPosition = 0;

                boolean tick = false;
                Anchor a = null;

                // If no PEDAL_LINE_START comes before this stop, startNoteNumber stays 0 and tick
                // stays false. The line then spans from the first stop with no start tick and no
                // anchor.
                if (curNoteStopNo > 0) {
                    for (int i = curNoteStopNo - 1; i >= 0; i--) {
                        if (noteStops.get(i).pedal == PedalType.PEDAL_LINE_START) {
                            startNoteNumber = i;
                            a = findTie(4, noteStops.get(i));
                            tick = true;

                            break;
                        }
                    }

                    endNoteNumber = curNoteStopNo;

                    LineFit2 s = computeLineInfo(startNoteNumber, endNoteNumber, true);
                    startPedalPosition = s.left;
                    endPedalPosition = s.right;
                } else {
                    endPedalPosition = noteStopRenderPositions.get(0);
                    startPedalPosition = endPedalPosition - (30 * AppSettings.density);
                }

                // The line is widened 1 dp to the left and 10 dp to the right of the span given by
                // computeLineInfo.
                startPedalPosition -= (1 * AppSettings.density);
                endPedalPosition += (10 * AppSettings.density);

                boolean doubleTick = false;

                // No start tick when the pedal start directly follows another pedal stop.
                if (tick) {
                    int startNumber2 = curNoteStopNo - 1;
                    for (int i = curNoteStopNo - 1; i >= 0; i--) {
                        if (noteStops.get(i).pedal == PedalType.PEDAL_LINE_START) {
                            startNumber2 = i;
                            break;
                        }
                    }

                    if (startNumber2 > 0 && noteStops.get(startNumber2 - 1).pedal == PedalType.PEDAL_LINE_STOP) {
                        doubleTick = true;
                    }
                }

                boolean nextStart = false;
                if (curNoteStopNo < (noteStops.size() - 1)) {
                    if (noteStops.get(curNoteStopNo + 1).pedal == PedalType.PEDAL_LINE_START) {
                        nextStart = true;
                    }
                }

                // When a new pedal starts on the next stop, this line ends 1 dp before that stop.
                // A caret is drawn there in place of the closing tick.
                if (nextStart == true) {
                    int nextAnchorNo = curNoteStopNo + 1;

                    LineFit2 s = computeLineInfo(nextAnchorNo, nextAnchorNo, true);
                    endPedalPosition = s.left - (1 * AppSettings.density);
                }

                if (tick) {
                    if (a != null)
                    {
                        if (a == activity.editState.selectedAnchor)
                            curPaint.setColor(highlightColor);
                        else
                            curPaint.setColor(defaultColor);

                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        // The pedal anchor is placed at the line's midpoint, 12 dp above the
                        // bottom of the view and 2 dp above the line.
                        a.x = lp.x + (startPedalPosition + endPedalPosition) / 2f;
                        a.y = lp.y + yo - (12 * AppSettings.density);
                    }

                    if (doubleTick == false)
                        drawCanvas.drawLine(startPedalPosition, yo - (15 * AppSettings.density), startPedalPosition, yo - (10 * AppSettings.density), curPaint);
                }
                drawCanvas.drawLine(startPedalPosition, yo - (10 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density), curPaint);
                if (nextStart == true) {
                    // The caret is an inverted V, 5 dp wide on each side and 5 dp tall, with its
                    // peak at endPedalPosition.
                    drawCanvas.drawLine(endPedalPosition - (5 * AppSettings.density), yo - (10 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density) - (5 * AppSettings.density), curPaint);
                    drawCanvas.drawLine(endPedalPosition, yo - (10 * AppSettings.density) - (5 * AppSettings.density), endPedalPosition + (5 * AppSettings.density), yo - (10 * AppSettings.density), curPaint);
                } else {
                    drawCanvas.drawLine(endPedalPosition, yo - (15 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density), curPaint);
                }
            }

            curNoteStopNo++;
        }

        {
            // This pass walks back from the end and stops at the last PEDAL_LINE_STOP. Only
            // PEDAL_LINE_START marks after every stop are drawn here, as lines left open to the
            // end of the staff.
            curNoteStopNo = noteStops.size() - 1;

            while (curNoteStopNo >= 0) {
                if (noteStops.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_STOP) {
                    break;
                }

                if (noteStops.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_START) {
                    float startPedalPosition = 0;
                    float endPedalPosition = 0;

                    // An open pedal runs to the right edge of the last stop. If the start is
                    // itself the last stop, the line is a fixed 30 dp from that stop's position
                    // instead.
                    if (curNoteStopNo < (noteStops.size() - 1)) {
                        LineFit2 s = computeLineInfo(curNoteStopNo, noteStops.size() - 1, true);
                        startPedalPosition = s.left;
                        endPedalPosition = s.right;
                    } else {
                        startPedalPosition = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
                        endPedalPosition = startPedalPosition
                                + (30 * AppSettings.density);

                    }

                    startPedalPosition -= 1;
                    endPedalPosition += 10;

                    Anchor a = findTie(4, noteStops.get(curNoteStopNo));
                    if (a != null) {
                        if (a == activity.editState.selectedAnchor)
                            curPaint.setColor(highlightColor);
                        else
                            curPaint.setColor(defaultColor);

                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        a.x = lp.x + (startPedalPosition + endPedalPosition) / 2f;
                        a.y = lp.y + yo - (12 * AppSettings.density);

                    }

                    // The start tick is left out when the start directly follows a
                    // PEDAL_LINE_STOP. The stop before it already marks that position.
                    if ((curNoteStopNo <= 0)
                            || (noteStops.get(curNoteStopNo - 1).pedal != PedalType.PEDAL_LINE_STOP)) {
                        drawCanvas.drawLine(startPedalPosition,
                                yo - (15 * AppSettings.density), startPedalPosition,
                                yo - (10 * AppSettings.density), curPaint);
                    }

                    drawCanvas.drawLine(startPedalPosition, yo
                            - (10 * AppSettings.density), endPedalPosition, yo
                            - (10 * AppSettings.density), curPaint);

                }

                curNoteStopNo--;
            }
        }

        {
            curNoteStopNo = 0;

            while (curNoteStopNo < noteStops2.size()) {
                if (noteStops2.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_STOP) {
                    float startPedalPosition = 0;
                    float endPedalPosition = 0;

                    boolean tick = false;

                    if (curNoteStopNo > 0) {
                        // Go All the way back to where the pedal started
                        int n = curNoteStopNo - 1;

                        while (n >= 0) {
                            if (noteStops.get(n).pedal == PedalType.PEDAL_LINE_START) {
                                tick = true;
                                break;
                            }

                            n--;
                        }

                        // When no start is found, n ends at -1. It is clamped to 0 so the span
                        // starts at the first stop, with no start tick.
                        if (n < 0)
                            n = 0;

                        int startNoteNumber = n;
                        int endNoteNumber = curNoteStopNo;

                        LineFit2 s = computeLineInfo(startNoteNumber, endNoteNumber, true);
                        startPedalPosition = s.left;
                        endPedalPosition = s.right;
                    } else {
                        endPedalPosition = noteStopRenderPositions.get(0);
                        startPedalPosition = endPedalPosition - (30 * AppSettings.density);
                    }

                    startPedalPosition -= (1 * AppSettings.density);
                    endPedalPosition += (10 * AppSettings.density);

                    if (tick) {
                        drawCanvas.drawLine(startPedalPosition, yo - (15 * AppSettings.density), startPedalPosition, yo - (10 * AppSettings.density), curPaint);
                    }

                    drawCanvas.drawLine(startPedalPosition, yo - (10 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density), curPaint);
                    drawCanvas.drawLine(endPedalPosition, yo - (15 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density), curPaint);
                }

                curNoteStopNo++;
            }
        }

        {
            curNoteStopNo = noteStops2.size() - 1;

            while (curNoteStopNo >= 0) {
                if (noteStops2.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_STOP) {
                    break;
                }

                if (noteStops2.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_START) {
                    float startPedalPosition = 0;
                    float endPedalPosition = 0;

                    if (curNoteStopNo < (noteStops.size() - 1)) {
                        LineFit2 s = computeLineInfo(curNoteStopNo, noteStops.size() - 1, true);
                        startPedalPosition = s.left;
                        endPedalPosition = s.right;
                    } else {
                        startPedalPosition = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
                        endPedalPosition = startPedalPosition + (30 * AppSettings.density);
                    }

                    startPedalPosition -= (1 * AppSettings.density);
                    endPedalPosition += (10 * AppSettings.density);

                    drawCanvas.drawLine(startPedalPosition,
                            yo - (15 * AppSettings.density), startPedalPosition,
                            yo - (10 * AppSettings.density), curPaint);
                    drawCanvas.drawLine(startPedalPosition, yo
                            - (10 * AppSettings.density), endPedalPosition, yo
                            - (10 * AppSettings.density), curPaint);
                }

                curNoteStopNo--;
            }
        }
    }

    public final float getLeftMargin() {
        if (isVoiceTwo())
            return staffTop;

        // For example, density 2, baseline 10 and padding 6 give 8 + 20 + 6 = 34 px.
        float margin = (4 * AppSettings.density) + ((songFormat.baseline * AppSettings.density) + padding);
        return margin;
    }

    public final void drawDotMarkers(Canvas drawCanvas) {
        float spacing = lineSpacing2;
        // The radius follows the line spacing but never drops below 1.6 dp. For example, a 10 px
        // spacing at density 2 gives max(3.2, 4.5) = 4.5 px.
        float radius = Math.max(1.6f * AppSettings.density, spacing * .45f);
        final float gapWidth = fontMetrics.gapWidthForSize(songFormat.height);

        Paint paint = null;
        // Pass 0 marks the first voice and pass 1 marks the second. A null list, or lists of
        // different lengths, limits a pass to the indices both lists have.
        for (int pass = 0; pass < 2; pass++) {
            List<Chord> stops = pass == 0 ? noteStops : noteStops2;
            List<Float> positions = pass == 0 ? noteStopRenderPositions : noteStopRenderPositions2;
            if (stops != null && positions != null) {
                for (int i = 0; i < stops.size() && i < positions.size(); i++) {
                    Chord chord = stops.get(i);
                    // Only stops whose playOffset or playLength is non-zero get a marker. The
                    // paint is created on first use, so a staff with no such stops allocates none.
                    if (chord.playOffset != 0 || chord.playLength != 0) {
                        if (paint == null) {
                            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setColor(Color.rgb(0, 118, 105));
                            paint.setStyle(Paint.Style.FILL);
                        }
                        float x = positions.get(i) + gapWidth / 2f;
                        // The marker sits 2.2 line spacings above staffTop, centred half a gap
                        // width right of the stop's position.
                        drawCanvas.drawCircle(x, staffTop - spacing * 2.2f, radius, paint);
                    }
                }
            }
        }
    }

    public final float measureTextWidth(String text) {
        // Text is measured at the clef height for the current format, using belowTypeface.
        float size = fontMetrics.clefHeightForSize(songFormat.height);
        return AppUtils.measureTextBounds(text, belowTypeface, size).width();
    }
}
