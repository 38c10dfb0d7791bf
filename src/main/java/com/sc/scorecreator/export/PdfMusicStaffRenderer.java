package com.sc.scorecreator.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.ascii.MusicStaffASCII;
import com.sc.scorecreator.render.helper.MathHelper;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.model.BeamingGroupRenderInfo;
import com.sc.scorecreator.render.model.LineEquation;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.SlurRenderInfo;
import com.sc.scorecreator.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.TupletGroup;
import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.render.helper.TextUtils;
import com.sc.scorecreator.render.model.CharRenderInfo;
import com.sc.scorecreator.render.model.FingerNumberRenderInfo;
import com.sc.scorecreator.render.model.FingerPluckRenderInfo;
import com.sc.scorecreator.render.model.TimeSignatureRenderInfo;
import com.sc.scorecreator.model.music.Measure;
import android.graphics.DashPathEffect;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.OctaveSign;

public class PdfMusicStaffRenderer {

    private MusicStaffRenderInfo musicStaffRenderInfo;
    private Song song;
    /**
     * noteStops, noteStopRenderPositions and clefsForNoteStops are parallel lists sharing one
     * index; the "2" lists do the same for the second layer.
     */
    private List<NoteStop> noteStops, noteStops2;
    private List<Float> noteStopRenderPositions, noteStopRenderPositions2;
    List<Clef> clefsForNoteStops, clefsForNoteStops2;
    private Instrument instrument;
    private NoteTrack track;
    private Clef staffClef;
    private TimeSignature timeSignature;
    private boolean showTimeSignatureForEmptyFirstStaff;
    private String staffSignature;
    MusicStaffFontFactory fontFactory;
    private Tone tone;
    private SongFormat songFormat;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos, beamingGroupRenderInfos2;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos, tupletGroupRenderInfos2;
    private boolean firstStaff;
    private boolean lastStaff;
    int numOfLyricLines;
    private boolean drawAboveStaffConnector = false, drawBelowStaffConnector = false;

    Rect frame;
    float fontSize;
    int color;
    float defaultSlurHeight;
    float staffHeight, emptyNoteCharWidth, wholeNoteCharWidth;
    float viewHeight;
    float staffYTop, staffYBottom, staffYMiddle, staffHalfLineHeight;
    float renderWidth;
    Typeface textFont, textFontItalic, textFontBold, textFontBoldItalic, dynamicFont;
    private int measureLineNumber;
    /**
     * Parallel to noteStops: one top y per layer-1 stop, 0 for beamed stops.
     */
    List<Float> noteStopTopYPositions;
    Map<NoteStop, Float> graceNoteStopRenderPostionsMapping;
    Map<NoteStop, Clef> clefsForGraceNoteStopsMapping;
    Typeface font;

    public PdfMusicStaffRenderer(SongFormat songFormat, Rect frame) {
        super();

        this.fontFactory = MusicStaffFontFactory.getInstance();
        this.songFormat = songFormat;
        this.frame = frame;

        this.textFont = fontFactory.getTextFont(false, false);
        this.textFontItalic = fontFactory.getTextFont(true, false);
        this.textFontBold = fontFactory.getTextFont(false, true);
        this.textFontBoldItalic = fontFactory.getTextFont(true, true);
        this.dynamicFont = fontFactory.getDynamicFont();

        init();
    }

    /**
     * Creates the lists once; setMusicStaffRenderInfo clears them for reuse.
     */
    void init() {
        this.color = Color.BLACK;

        noteStops = new ArrayList<>();
        noteStopRenderPositions = new ArrayList<>();

        noteStops2 = new ArrayList<>();
        noteStopRenderPositions2 = new ArrayList<>();

        beamingGroupRenderInfos = new ArrayList<>();
        beamingGroupRenderInfos2 = new ArrayList<>();

        tupletGroupRenderInfos = new ArrayList<>();
        tupletGroupRenderInfos2 = new ArrayList<>();

        clefsForNoteStops = new ArrayList<>();
        clefsForNoteStops2 = new ArrayList<>();

        clefsForGraceNoteStopsMapping = new HashMap<>();
        noteStopTopYPositions = new ArrayList<>();
        graceNoteStopRenderPostionsMapping = new HashMap<>();
    }

    private float getSignatureRenderWidth(Clef clef, Tone tone, TimeSignature timeSignature, boolean needShowTimeSignature, float staffSize) {

        // The clef glyph is always measured as for a guitar, whatever the staff's instrument.
        float width = getTextWidth("'" + MusicStaffASCII.getClefAscii(clef, Instrument.GUITAR) +
                MusicStaffASCII.getToneAscii(tone, clef), staffSize);

        if (needShowTimeSignature) {
            float timeSignatureWidth;
            char textIndicator = MusicStaffASCII.getTimeSignatureTextIndicator(timeSignature);
            // A char value of 0 means no single-glyph indicator, so the numerator and denominator
            // are measured instead.
            if (textIndicator != 0) {
                timeSignatureWidth = getTextWidth(textIndicator + "");

            } else {
                String numerator = MusicStaffASCII.getTimeSignatureNumeratorString(timeSignature.getNumerator());
                String denominator = MusicStaffASCII.getTimeSignatureDenominatorString(timeSignature.getDenominator());
                float numeratorWidth = getTextWidth(numerator, staffSize);
                float denominatorWidth = getTextWidth(denominator, staffSize);
                // Numerator and denominator are stacked, so only the wider one adds width.
                timeSignatureWidth = Math.max(numeratorWidth, denominatorWidth);
            }
            width += timeSignatureWidth;
        }

        return width;
    }

    private float getSongSignatureRenderWidth(Song song, boolean needShowTimeSignature, float staffSize) {
        // The song signature is always measured with a G clef.
        return getSignatureRenderWidth(Clef.G, song.getTone(), song.getTimeSignature(), needShowTimeSignature, staffSize);
    }

    private float getTextWidth(String text) {
        return getTextWidth(text, songFormat.getStaffSize());
    }

    /**
     * Returns the width of the glyphs' bounding box from getTextBounds, rounded to whole pixels,
     * not the advance width.
     */
    public static float getTextWidth(String text, float staffSize) {
        Paint paint = new Paint();
        Rect bounds = new Rect();

        Typeface staffFont = MusicStaffFontFactory.getInstance().getStaffFont();
        paint.setTypeface(staffFont);

        float fontSize = MusicStaffFontFactory.getInstance().getFontSizeOfStaffSizePDF(staffSize);
        paint.setTextSize(fontSize);
        paint.getTextBounds(text, 0, text.length(), bounds);

        float result = bounds.width();
        return result;
    }

    public void setMusicStaffRenderInfo(MusicStaffRenderInfo musicStaffRenderInfo) {

        this.musicStaffRenderInfo = musicStaffRenderInfo;

        // Font metrics and staff geometry depend on the staff size, so they are re-read each time
        // new render info is set.
        this.font = fontFactory.getStaffFont();
        this.fontSize = fontFactory.getFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        this.emptyNoteCharWidth = fontFactory.getEmptyNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        this.wholeNoteCharWidth = fontFactory.getWholeNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

        this.staffHeight = fontFactory.getStaffHeightOfFontSizePDF(songFormat.getStaffSize());
        this.viewHeight = songFormat.getStaffHeight();
        // Centres the staff in the view, e.g. viewHeight 100 and staffHeight 40 give top 30,
        // middle 50, bottom 70.
        this.staffYTop = viewHeight / 2 - staffHeight / 2;
        this.staffYBottom = this.staffYTop + staffHeight;
        this.staffYMiddle = this.staffYTop + staffHeight / 2;
        this.staffHalfLineHeight = fontFactory.getStaffHalfLineHeightOfFontSizePDF(songFormat.getStaffSize());


        this.noteStops.clear();
        this.noteStops2.clear();
        this.noteStopRenderPositions.clear();
        this.noteStopRenderPositions2.clear();
        this.beamingGroupRenderInfos.clear();
        this.beamingGroupRenderInfos2.clear();
        this.clefsForNoteStops.clear();
        this.clefsForNoteStops2.clear();
        this.tupletGroupRenderInfos.clear();
        this.tupletGroupRenderInfos2.clear();
        this.noteStopTopYPositions.clear();
        graceNoteStopRenderPostionsMapping.clear();

        this.clefsForGraceNoteStopsMapping.clear();


        // Only used when there is no render info; then the whole frame width is the render width.
        float frameWidth = frame.width();

        if (musicStaffRenderInfo != null) {
            float xOffset = 0;
            for (MeasureRenderInfo measureRenderInfo : musicStaffRenderInfo.getMeasureRenderInfos()) {

                // Repeated measures add no note stops but still advance xOffset, so later measures
                // keep their place.
                if (!measureRenderInfo.isRepeatedMeasure()) {
                    List<NoteStopRenderInfo> noteStopRenderInfos = measureRenderInfo.getNoteStopRenderInfos();

                    for (NoteStopRenderInfo noteStopRenderInfo : noteStopRenderInfos) {
                        if (noteStopRenderInfo.getCharRenderInfos() != null) {
                            this.noteStops.add(noteStopRenderInfo.getNoteStop());
                            // Positions are made staff-relative by adding the summed widths of
                            // earlier measures, e.g. widths 120 and 90 put a stop at x 15 of the
                            // third measure at 225.
                            this.noteStopRenderPositions.add(noteStopRenderInfo.getX() + xOffset);
                            this.clefsForNoteStops.add(measureRenderInfo.getMeasure().getClef());

                            if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {

                                for (NoteStopRenderInfo innerNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                    graceNoteStopRenderPostionsMapping.put(innerNoteStopRenderInfo.getNoteStop(), innerNoteStopRenderInfo.getX() + xOffset);
                                    clefsForGraceNoteStopsMapping.put(innerNoteStopRenderInfo.getNoteStop(), measureRenderInfo.getMeasure().getClef());
                                }
                            }

                            NoteStop noteStop = noteStopRenderInfo.getNoteStop();

                            // Beamed note stops get 0 as top position
                            float mainNoteStopY;
                            // This must run after the three adds above, because
                            // calculateTopYForNoteStopLayer1 looks the stop up in noteStops and
                            // reads the clef at the same index.
                            int noteStopIndex = measureRenderInfo.getMeasure().getNoteStops().indexOf(noteStop);
                            if (isNoteStopBeam(noteStopIndex, measureRenderInfo)) {
                                mainNoteStopY = 0f;
                            } else {
                                mainNoteStopY = calculateTopYForNoteStopLayer1(noteStop);
                            }
                            this.noteStopTopYPositions.add(mainNoteStopY);
                        }
                    }

                    noteStopRenderInfos = measureRenderInfo.getNoteStopRenderInfos2();
                    for (NoteStopRenderInfo noteStopRenderInfo : noteStopRenderInfos) {
                        if (noteStopRenderInfo.getCharRenderInfos() != null) {
                            this.noteStops2.add(noteStopRenderInfo.getNoteStop());
                            this.noteStopRenderPositions2.add(noteStopRenderInfo.getX() + xOffset);
                            this.clefsForNoteStops2.add(measureRenderInfo.getMeasure().getClef());

                            if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                                for (NoteStopRenderInfo innerNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                    graceNoteStopRenderPostionsMapping.put(innerNoteStopRenderInfo.getNoteStop(), innerNoteStopRenderInfo.getX() + xOffset);
                                    clefsForGraceNoteStopsMapping.put(innerNoteStopRenderInfo.getNoteStop(), measureRenderInfo.getMeasure().getClef());
                                }
                            }
                        }
                    }
                }
                xOffset += measureRenderInfo.getWidth();
            }

            // The render width is the sum of all measure widths, including repeated measures.
            renderWidth = xOffset;
            calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos();

        } else {

            renderWidth = frameWidth;
        }

        numOfLyricLines = 0;

        // The lyric line count comes from the first layer-1 stop that has lyrics; layer-2 stops
        // are not checked.
        for (NoteStop noteStop : this.noteStops) {
            if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
                numOfLyricLines = noteStop.getLyrics().size();
                break;
            }
        }
    }

    private void drawMeasureTempo(Canvas g, short tempo, float x) {
        //Draw Tempo Symbol
        Typeface font = fontFactory.getKeyboardFont();
        float fontSize = fontFactory.getTempoFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        String tempoText = "q";
        drawStringOnStaff(g, tempoText, x + 3, 11, color, font, fontSize);

        //Draw Tempo Value
        fontSize = fontFactory.getTempoValueFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        tempoText = "= " + tempo;
        drawStringOnStaff(g, tempoText, x + 10, 9, color, textFont, fontSize);
    }

    private void drawMeasureMarker(Canvas g, String markerTitle, float x, boolean needShowMarkerBackground) {
        Typeface font = textFont;
        if (needShowMarkerBackground) {
            font = textFontItalic;
        }

        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        drawStringOnStaff(g, markerTitle, x, 2, color, font, fontSize);
    }

    private void drawRepeatDirection(Canvas g, String repeatDirection, float x) {

        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        Typeface font = textFontBold;

        drawStringOnStaff(g, repeatDirection, x, 9, color, font, fontSize);
    }

    private void drawEnding(Canvas g, boolean isFirstEnding, float x, float endingWidth, boolean isEndingEnd) {

        Paint paint = new Paint();
        paint.setStrokeWidth(0.5f);

        //First vertical line
        g.drawLine(frame.left + x, frame.top + staffYTop - 3, frame.left + x, frame.top + 10, paint);

        //Top horizontal line
        g.drawLine(frame.left + x, frame.top + 10, frame.left + x + endingWidth, frame.top + 10, paint);

        //Second vertical line
        if (isEndingEnd) {
            g.drawLine(frame.left + x + endingWidth, frame.top + 10, frame.left + x + endingWidth, frame.top + staffYTop - 3, paint);
        }

        //Draw ending symbol
        String endingSymbol;
        // Only two endings are drawn; anything not first is labelled "2".
        if (isFirstEnding) {
            endingSymbol = "1";
        } else {
            endingSymbol = "2";
        }

        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        Typeface font = textFontBold;

        drawStringOnStaff(g, endingSymbol, x + 1, 17, color, font, fontSize);
    }

    public void drawSlur(Canvas g2d, float startX, float startY, float endX, float endY, boolean slurUp, int color, float sagitta, float slurStrokeWidth) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(color);
        paint.setStrokeWidth(slurStrokeWidth);

        Path path = new Path();

        double adjacent = endX - startX;
        double opposite = endY - startY;

        double startXAfterRotate = startX;
        double startYAfterRotate = startY;

        double endXAfterRotate = endX;
        double endYAfterRotate = endY;

        // The control point starts at the midpoint of the chord; the "AfterRotate" values are
        // plain copies of the endpoints.
        double cpXAfterRotate = startXAfterRotate + (endXAfterRotate - startXAfterRotate) / 2;
        double cpYAfterRotate = startYAfterRotate + (endYAfterRotate - startYAfterRotate) / 2;

        // Control point is moved by the sagitta perpendicular to the line between start and end
        double alpha = Math.atan2(opposite, adjacent);
        // This is 180/π, so radian actually holds alpha in degrees; subtracting 90 gives the
        // direction perpendicular to the start-to-end line.
        double degrees = 57.29577951308232d;
        double radian = alpha * degrees;
        double alpha2 = radian - 90f;

        double cx2;
        double cy2;

        // Canvas y grows downward, so for a level slur from (0,0) to (100,0) alpha2 is -90 degrees
        // and slurUp puts the control point at (50, -sagitta), above the chord.
        if (slurUp) {
            cx2 = cpXAfterRotate + sagitta * Math.cos(Math.toRadians(alpha2));
            cy2 = cpYAfterRotate + sagitta * Math.sin(Math.toRadians(alpha2));
        } else {
            cx2 = cpXAfterRotate - sagitta * Math.cos(Math.toRadians(alpha2));
            cy2 = cpYAfterRotate - sagitta * Math.sin(Math.toRadians(alpha2));
        }

        path.moveTo(frame.left + startX, frame.top + startY);
        // The first control point equals the start point, so the bend comes only from (cx2, cy2);
        // all points are offset by the frame's top-left corner.
        path.cubicTo(frame.left + startX, frame.top + startY, (float) cx2 + frame.left, (float) cy2 + frame.top, frame.left + endX, frame.top + endY);
        g2d.drawPath(path, paint);
    }

    private float getTopYForNoteStop(NoteStop noteStop) {
        int index;

        float topY;
        // Only layer-1 stops have stored top positions; other layers use the staff top.
        if (noteStop.getLayer() == 1) {
            topY = staffYTop;
            index = noteStops.indexOf(noteStop);

            if (index < noteStopTopYPositions.size()) {
                float y = this.noteStopTopYPositions.get(index);
                // Smaller y is higher on the page, so this keeps whichever is higher; a beamed
                // stop's stored 0 wins whenever staffYTop is non-negative.
                if (y < topY) {
                    topY = y;
                }
            }
        } else {
            topY = staffYTop;
        }

        return topY;
    }

    private float calculateTopYForNoteStopLayer1(NoteStop noteStop) {
        // Rests report the staff top and never raise the top y.
        if (noteStop.isRestStop()) {
            return staffYTop;
        }

        float minTopY = staffYTop;
        int index;

        index = noteStops.indexOf(noteStop);
        Clef clef = clefsForNoteStops.get(index);

        boolean stemUp;
        // With two layers the stem direction is fixed by layer, up for layer 1, instead of by
        // pitch.
        if (isTwoLayerMode(noteStop)) {
            stemUp = (noteStop.getLayer() == 1);
        } else {
            stemUp = noteStop.isStemUp(clef);
        }
        minTopY = fontFactory.getNoteTopY(noteStop.getHighestNoteIndex(), clef, staffYTop, staffHalfLineHeight, stemUp);
        // Leave room for the tuplet label above the note
        if (noteStop.getTupletType() != TupletType.TUPLET_NONE) {
            // Subtracting moves the top 12 units up the page.
            minTopY -= 12f;
        }

        return minTopY;
    }

    private int getSlurYForNoteStop(NoteStop noteStop, boolean isHighest, Clef clef) {
        int noteIndex = isHighest ? noteStop.getHighestNoteIndex() : noteStop.getLowestNoteIndex();

        boolean stemUp;
        if (isTwoLayerMode(noteStop)) {
            stemUp = (noteStop.getLayer() == 1);
        } else {
            stemUp = noteStop.isStemUp(clef);
        }

        // The cast drops the fraction of the note-head y.
        return (int) fontFactory.getNoteHeadY(noteIndex, clef, staffYTop, staffHalfLineHeight, stemUp);
    }

    private int getSlurYForSingleNoteIndex(int noteIndex, boolean stemUp, Clef clef) {
        return (int) fontFactory.getNoteHeadY(noteIndex, clef, staffYTop, staffHalfLineHeight, stemUp);
    }

    private SlurRenderInfo calculateSlurRenderInfo(int beginNoteIndex, int endNoteIndex, boolean isFirstLayer) {

        // Sentinels: any real note y replaces them on the first pass, so the range must have at
        // least one note.
        float topmostY = 10000;
        float bottommostY = -1;

        List<Float> notesXCoordinates = new ArrayList<>();
        List<Float> notesTopYCoordinates = new ArrayList<>();
        List<Float> notesBottomYCoordinates = new ArrayList<>();

        List<NoteStop> noteStops = isFirstLayer ? this.noteStops : this.noteStops2;
        List<Clef> clefsForNoteStops = isFirstLayer ? this.clefsForNoteStops : this.clefsForNoteStops2;
        List<Float> noteStopsXCoordinatesPositions = isFirstLayer ? this.noteStopRenderPositions : this.noteStopRenderPositions2;

        // Requires beginNoteIndex <= endNoteIndex, both inside the chosen layer's lists; an empty
        // range makes the get(0) below throw.
        int i = beginNoteIndex;
        NoteStop noteStop2;

        while (i <= endNoteIndex) {

            noteStop2 = noteStops.get(i);
            Clef clef = clefsForNoteStops.get(i);

            float x = noteStopsXCoordinatesPositions.get(i);
            notesXCoordinates.add(x);

            float noteTopY, noteBottomY;

            BeamingGroupRenderInfo beamingGroupRenderInfo = this.getBeamingGroupRenderInfoContainingNote(noteStop2);
            // For a beamed note the vertical extent is its stem span within the beam; if the note
            // is not found in the group both values stay 0.
            if (beamingGroupRenderInfo != null) {

                noteTopY = 0f;
                noteBottomY = 0f;

                for (int j = 0; j < beamingGroupRenderInfo.getNoteStopRenderInfos().size(); j++) {
                    if (beamingGroupRenderInfo.getNoteStopRenderInfos().get(j).getNoteStop() == noteStop2) {
                        noteTopY = Math.min(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                        noteBottomY = Math.max(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                    }
                }
            } else if (noteStop2.useStem()) {
                if (noteStop2.isStemUp(clef)) {
                    noteBottomY = fontFactory.getNoteHeadY(noteStop2.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);
                    // A stem is taken as 6 half-lines long, e.g. staffHalfLineHeight 4 puts the
                    // stem tip 24 above the lowest head.
                    noteTopY = noteBottomY - staffHalfLineHeight * 6f;
                } else {
                    noteTopY = fontFactory.getNoteHeadY(noteStop2.getHighestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false);
                    noteBottomY = noteTopY + staffHalfLineHeight * 6f;
                }
            } else {
                noteTopY = fontFactory.getNoteHeadY(noteStop2.getHighestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false);
                noteBottomY = fontFactory.getNoteHeadY(noteStop2.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false);
            }
            notesTopYCoordinates.add(noteTopY);
            notesBottomYCoordinates.add(noteBottomY);

            topmostY = Math.min(topmostY, noteTopY);
            bottommostY = Math.max(bottommostY, noteBottomY);

            i++;
        }

        List<Float> notesYCoordinates;
        boolean slurUp;

        // Compares how far the notes reach above the middle line with how far they reach below;
        // the slur goes on the side with less reach, and a tie goes up.
        if (staffYMiddle - topmostY <= bottommostY - staffYMiddle) {
            slurUp = true;
            notesYCoordinates = notesTopYCoordinates;
        } else {
            slurUp = false;
            notesYCoordinates = notesBottomYCoordinates;
        }

        float c = 0.3f;
        int slurNoteCount = notesYCoordinates.size();
        // Slurs over more than 3 notes pass the smaller coefficient 0.15 to the line fit instead
        // of 0.3.
        if (slurNoteCount > 3) {
            c = 0.15f;
        }

        LineEquation linearEquation = MathHelper.calculateLineEquation(notesXCoordinates, notesYCoordinates, slurUp, c);

        // The slur ends are the fitted line evaluated at the first and last note x, not the note
        // heads' own y.
        float x1 = notesXCoordinates.get(0);
        float y1 = linearEquation.a * x1 + linearEquation.b;

        float x2 = notesXCoordinates.get(notesXCoordinates.size() - 1);

        float y2 = linearEquation.a * x2 + linearEquation.b;

        SlurRenderInfo slurRenderInfo = new SlurRenderInfo();
        slurRenderInfo.x1 = x1;
        slurRenderInfo.y1 = y1;
        slurRenderInfo.x2 = x2;
        slurRenderInfo.y2 = y2;
        slurRenderInfo.slurUp = slurUp;
        slurRenderInfo.numOfSlurredNotes = endNoteIndex - beginNoteIndex + 1;
        return slurRenderInfo;
    }
    /**
     * This holds one X per note stop at the same index as noteStops, and the slur ends are taken
     * from it.
     */

    /**
     * Calculates SlurRenderInfo for a drumset staff.
     *
     * @param firstNoteStopIndex the first note stop index of the slurred notes
     * @param lastNoteStopIndex the last note stop index of the slurred notes
     * @param isFirstStaff true if this is the first staff, false if this is the second staff
     * @return the slur end points, direction and number of slurred notes
     */
    private SlurRenderInfo calculateSlurRenderInfoForDrumset(
            int firstNoteStopIndex, int lastNoteStopIndex, boolean isFirstStaff) {
        List<Float> noteHeadsCenterX = new ArrayList<>();
        List<Float> notesMaxY = new ArrayList<>();
        List<Float> notesMinY = new ArrayList<>();
        // The first note replaces these start values. That only holds while note Y values lie
        // between -1 and 10000.
        float minNoteMinY = 10000.0f;
        float maxNoteMaxY = -1;
        // Both indices are inclusive and must be valid for the chosen list. If first is greater
        // than last, nothing is collected and get(0) below throws IndexOutOfBoundsException.
        for (int i = firstNoteStopIndex; i<=lastNoteStopIndex; i++) {
            NoteStop noteStop = isFirstStaff ? noteStops.get(i) : noteStops2.get(i);
            float noteHeadCenterX = isFirstStaff ? noteStopRenderPositions.get(i) : noteStopRenderPositions2.get(i);
            noteHeadsCenterX.add(noteHeadCenterX);
            BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
            float noteMinY;
            float noteMaxY;
            if (beamingGroupRenderInfo != null) {
                noteMinY = 0;
                noteMaxY = 0;
                for (int j = 0; j<beamingGroupRenderInfo.getNoteStopRenderInfos().size(); j++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(j);
                    // Notes are matched by reference, not by equals. If the note is not in the
                    // group's render infos, both extents stay 0.
                    if (noteStopRenderInfo.getNoteStop() == noteStop) {
                        noteMinY = Math.min(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                        noteMaxY = Math.max(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                    }
                }
            } else {
                if (noteStop.useStem()) {
                    boolean stemUp = Drumset.isNoteStopStemUp(noteStop);
                    // The slur Y is the bottom edge for an up stem and the top edge otherwise, and
                    // the stem adds six half line heights on the other side. With
                    // staffHalfLineHeight 5 and slur Y 120, a stem-up note spans 90 to 120.
                    if (stemUp) {
                        noteMaxY = getSlurYForDrumsetNoteStop(noteStop, true);
                        noteMinY = noteMaxY - 6*staffHalfLineHeight;
                    } else {
                        noteMinY = getSlurYForDrumsetNoteStop(noteStop, false);
                        noteMaxY = noteMinY + 6*staffHalfLineHeight;
                    }
                } else {
                    // A note without a stem gets the same extent as a stem-down note.
                    noteMinY = getSlurYForDrumsetNoteStop(noteStop, false);
                    noteMaxY = noteMinY + 6*staffHalfLineHeight;
                }
            }
            notesMinY.add(noteMinY);
            notesMaxY.add(noteMaxY);
            minNoteMinY = Math.min(minNoteMinY, noteMinY);
            maxNoteMaxY = Math.max(maxNoteMaxY, noteMaxY);
        }
        boolean slurUp;
        // On the Canvas Y grows downward, so this compares how far the highest extent rises above
        // the staff middle with how far the lowest extent falls below it. A tie puts the slur up.
        // With middle 100, top 80 and bottom 130, 20 <= 30 gives an up slur.
        if (staffYMiddle - minNoteMinY <= maxNoteMaxY - staffYMiddle) {
            slurUp = true;
        } else {
            slurUp = false;
        }
        // Four or more notes use 0.15 in place of 0.3.
        float bezierFactor = 0.3f;
        if (noteHeadsCenterX.size() > 3) {
            bezierFactor = 0.15f;
        }
        // An up slur fits the line to the note tops and a down slur to the bottoms, so the ends
        // follow the side the slur is drawn on. Both ends are then read off y = a*x + b at the
        // first and last X.
        LineEquation lineEquation = MathHelper.calculateLineEquation(noteHeadsCenterX, slurUp ? notesMinY : notesMaxY, slurUp, bezierFactor);
        float fromX = noteHeadsCenterX.get(0);
        float fromY = lineEquation.a*fromX + lineEquation.b;
        float toX = noteHeadsCenterX.get(noteHeadsCenterX.size()-1);
        float toY = lineEquation.a*toX + lineEquation.b;
        SlurRenderInfo slurRenderInfo = new SlurRenderInfo();
        slurRenderInfo.x1 = fromX;
        slurRenderInfo.y1 = fromY;
        slurRenderInfo.x2 = toX;
        slurRenderInfo.y2 = toY;
        slurRenderInfo.slurUp = slurUp;
        // The count is inclusive, so indices 3 to 5 give 3 notes.
        slurRenderInfo.numOfSlurredNotes = lastNoteStopIndex - firstNoteStopIndex + 1;
        return slurRenderInfo;
    }

    /**
     * Draws the slurs for slurred note stops.
     * A slur that ends at the first note stop, or starts at the last one,
     * is drawn as a short partial slur.
     *
     * @param canvas the android Canvas
     */
    private void drawSlurTypes(Canvas canvas) {
        // The stem width depends only on the staff size, so it is computed once for all slurs.
        float maxStemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // Each SLUR_END draws a slur back to the nearest earlier SLUR_START in the same list. If
        // there is none, the start index stays 0, so a slur carried in from before runs from the
        // first note.
        for (int i = 0; i<noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            Clef clef = clefsForNoteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                // A SLUR_END on the very first note has nothing before it to connect to. A short
                // one-note slur is drawn leading into it from the left instead.
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(slurredNoteStartIndex, i, true);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        // The slur sits opposite the stem. A beamed note takes the beam's stem
                        // direction, and a note without a stem gets an upper slur.
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x2 = noteStopRenderPositions.get(0);
                    // The partial slur spans 30 units and ends at the note. A note at 100 gives 70
                    // to 100 before the offsets below.
                    x1 = x2 - 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                // The left end is pulled right by 8 and the right end left by 3, so 70 to 100 is
                // drawn from 78 to 97.
                x1 += 8;
                x2 -= 3;
                // The curve ends sit half a defaultSlurHeight past the note, and above it for an
                // up slur. With height 10 and y 120, an up slur starts at 115.
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                // The slur height doubles as the curve factor passed to drawSlur.
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // This pass scans from the end and stops at the last SLUR_END. Only a SLUR_START after it
        // is still open on this staff, and that slur is drawn running to the staff's last note.
        for (int i = noteStops.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            Clef clef = clefsForNoteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                // A SLUR_START on the last note has nothing after it, so a 30-unit partial slur
                // leaving to the right is drawn instead.
                if (i < noteStops.size() - 1) {
                    int slurredNoteEndIndex = noteStops.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(i, slurredNoteEndIndex, true);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                // This is the same height rule as the first pass: doubled when more than two notes
                // are slurred.
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // The second list repeats both passes with its own clefs and positions. Passing false
        // makes calculateSlurRenderInfo read noteStops2.
        for (int i = 0; i<noteStops2.size(); i++) {
            NoteStop noteStop = noteStops2.get(i);
            Clef clef = clefsForNoteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops2.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(slurredNoteStartIndex, i, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x2 = noteStopRenderPositions2.get(0);
                    x1 = x2 - 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        for (int i = noteStops2.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops2.get(i);
            Clef clef = clefsForNoteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i < noteStops2.size() - 1) {
                    int slurredNoteEndIndex = noteStops2.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfo(i, slurredNoteEndIndex, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    slurUp = slurRenderInfo.slurUp;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(noteStop);
                    if (beamingGroupRenderInfo != null) {
                        slurUp = !beamingGroupRenderInfo.isStemUp();
                    } else {
                        if (noteStop.useStem()) {
                            slurUp = !noteStop.isStemUp(clef);
                        } else {
                            slurUp = true;
                        }
                    }
                    x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForNoteStop(noteStop, slurUp, clef);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }
    }

    /**
     * Draws the slurs for drumset slurred note stops.
     * A slur that ends at the first note stop, or starts at the last one,
     * is drawn as a short partial slur.
     * Slurs of the second note stop list are always drawn below the noteheads.
     *
     * @param canvas the android Canvas
     */
    private void drawSlurTypesForDrumset(Canvas canvas) {
        float maxStemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // These are the same passes as drawSlurTypes, but with drumset slur positions and no clef
        // lookup.
        for (int i = 0; i<noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(slurredNoteStartIndex, i, true);
                    slurUp = slurRenderInfo.slurUp;
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    // A partial drumset slur in the first list is always drawn above.
                    slurUp = true;
                    x2 = noteStopRenderPositions.get(0);
                    x1 = x2 - 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, slurUp);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // As in drawSlurTypes, only a SLUR_START after the last SLUR_END is drawn open to the end.
        for (int i = noteStops.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                boolean slurUp;
                int numOfSlurredNotes;
                if (i < noteStops.size() - 1) {
                    int slurredNoteEndIndex = noteStops.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(i, slurredNoteEndIndex, true);
                    slurUp = slurRenderInfo.slurUp;
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    slurUp = true;
                    x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, slurUp);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierY2 = y2 + (slurUp ? -defaultSlurHeight : defaultSlurHeight) / 2;
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, slurUp, color, bezierFactor, maxStemWidth);
            }
        }

        // The direction returned by calculateSlurRenderInfoForDrumset is not used for this list.
        // The offsets below and drawSlur always put the slur underneath.
        for (int i = 0; i<noteStops2.size(); i++) {
            NoteStop noteStop = noteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                float x1;
                float y1;
                float x2;
                float y2;
                int numOfSlurredNotes;
                if (i > 0) {
                    int slurredNoteStartIndex = 0;
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop noteStop2 = noteStops2.get(j);
                        if (noteStop2.getSlurType() == SlurType.SLUR_START) {
                            slurredNoteStartIndex = j;
                            break;
                        }
                    }
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(slurredNoteStartIndex, i, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    x2 = noteStopRenderPositions2.get(0);
                    x1 = x2 - 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, false);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + defaultSlurHeight / 2;
                float bezierY2 = y2 + defaultSlurHeight / 2;
                float bezierFactor = defaultSlurHeight;
                if (numOfSlurredNotes > 2) {
                    // Use a taller slur for three or more slurred notes.
                    bezierFactor *= 2;
                }
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, false, color, bezierFactor, maxStemWidth);
            }
        }

        for (int i = noteStops2.size() - 1; i>= 0; i--) {
            NoteStop noteStop = noteStops2.get(i);
            if (noteStop.getSlurType() == SlurType.SLUR_END) {
                break;
            }
            if (noteStop.getSlurType() == SlurType.SLUR_START) {
                float x1;
                float y1;
                float x2;
                float y2;
                int numOfSlurredNotes;
                if (i < noteStops2.size() - 1) {
                    int slurredNoteEndIndex = noteStops2.size() - 1;
                    SlurRenderInfo slurRenderInfo = calculateSlurRenderInfoForDrumset(i, slurredNoteEndIndex, false);
                    x1 = slurRenderInfo.x1;
                    y1 = slurRenderInfo.y1;
                    x2 = slurRenderInfo.x2;
                    y2 = slurRenderInfo.y2;
                    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;
                } else {
                    x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);
                    x2 = x1 + 30;
                    y1 = getSlurYForDrumsetNoteStop(noteStop, false);
                    y2 = y1;
                    numOfSlurredNotes = 1;
                }
                x1 += 8;
                x2 -= 3;
                float bezierY1 = y1 + defaultSlurHeight / 2;
                float bezierY2 = y2 + defaultSlurHeight / 2;
                float bezierFactor = numOfSlurredNotes <= 2 ? defaultSlurHeight : 2*defaultSlurHeight;
                drawSlur(canvas, x1, bezierY1, x2, bezierY2, false, color, bezierFactor, maxStemWidth);
            }
        }
    }

    
    /**
     * Draws ties, slurs and grace-note slurs for layer 1 and then layer 2, including a slur left
     * open at the staff's end. A tie is drawn as one arc per note. A plain slur is one arc from
     * the previous stop to this one.
     */
    private void drawSlursForPitchInstruments (Canvas canvas) {
        if (musicStaffRenderInfo == null) {
            return;
        }
        //call for layer 1
        
        float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        
        // thinner stroke for slurs of grace notes
        float slurStrokeWidth = strokeWidth * 0.6f;
        
        for (int i=0; i<noteStops.size(); i++) {
            
            NoteStop anStop = noteStops.get(i);
            Clef aClef = clefsForNoteStops.get(i);
            boolean slurInTheUpDirection = false;
            
            // In two-layer mode, layer-1 slurs are forced upward unless a beam decides otherwise.
            boolean twoLayerMode = isTwoLayerMode(anStop);
            
            //draw slur for normal notes
            if (anStop.isSlurred()) {
                
                // stopBefore comes from the song, not this staff's list, so on the first stop it
                // can be the last stop of an earlier staff.
                NoteStop stopBefore = song.getNoteStopBeforeNoteStop(anStop);
                
                // The arc ends 3 units before this stop's position so it does not touch the head.
                float slurEndX = noteStopRenderPositions.get(i) - 3.0f;
                
                float slurStartX;
                if (i > 0) {
                    // The left end clears the previous head by 6 units, or by 11 when that stop is
                    // dotted so the arc does not cross the dot.
                    slurStartX = noteStopRenderPositions.get(i-1) + (stopBefore.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
                } else {
                    // There is no earlier stop on this staff to start from, so a 13-unit lead-in
                    // arc is drawn ending at this stop.
                    slurStartX = slurEndX - 13.0f;
                }
                
                
                //tied note stops need special handling
                if (MusicTheoryHelper.isNoteStopTied(anStop, stopBefore)) {
                    
                    for (int  j=0; j<anStop.getNotes().size(); j++) {
                        byte a, b;
                        // Passing the note's index as both lowest and highest judges stem
                        // direction for that single note. Each tied note gets its own arc.
                        a = b = anStop.getNotes().get(j).getIndex();
                        
                        //get the index of note
                        
                        slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(a, b, aClef);
                        float slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                        slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                        
                        
                        //draw slur
                        drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                        
                    }
                } else {
                    
                    
                    //range of starting point and ending point of a slur
                    NoteStop prevNoteStop;
                    int prevEarliestNoteIndex;
                    int prevLatestNoteIndex;
                    int earliestNoteIndex = anStop.getLowestNoteIndex();
                    int latestNoteIndex = anStop.getHighestNoteIndex();
                    
                    float slurStartY, slurEndY;
                    
                    if (i > 0) {
                        
                        prevNoteStop = noteStops.get(i-1);
                        // This continue also skips the grace-note slur of this stop, because that
                        // step comes later in the same pass.
                        if (prevNoteStop.isRestStop())
                            continue;
                        
                        BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(anStop);
                        
                        if (beamingGroupRenderInfo != null) {
                            
                            // A beamed stop bends away from the group's shared stem. This
                            // overrides two-layer mode, so a beamed layer-1 slur can still curve
                            // down.
                            slurInTheUpDirection = !beamingGroupRenderInfo.isStemUp();
                        } else {
                            
                            prevEarliestNoteIndex = prevNoteStop.getLowestNoteIndex();
                            prevLatestNoteIndex = prevNoteStop.getHighestNoteIndex();
                            // Without a beam, stem direction is judged over the combined range of
                            // both stops, so one slur clears the heads of both.
                            slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(Math.min(earliestNoteIndex, prevEarliestNoteIndex),
                                    Math.max(latestNoteIndex, prevLatestNoteIndex), aClef);
                            
                        }
                        
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        slurEndY = getSlurYForNoteStop(prevNoteStop, slurInTheUpDirection, aClef);
                        
                    } else {
                        
                        // The first stop on the staff has no previous stop here, so both ends take
                        // this stop's height.
                        slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(earliestNoteIndex, latestNoteIndex, aClef);
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        slurEndY = slurStartY;
                        
                    }
                    
                    // Both ends move 1.5 half-lines away from the heads, more than the 1 used for
                    // ties. slurStartY holds this stop's height (the right end) and slurEndY the
                    // previous stop's (the left end), which is why the draw call below passes them
                    // crossed.
                    slurStartY = (float)(slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1.5:1.5));
                    slurEndY = (float)(slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1.5:1.5));
                    
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                    
                }
                
            }
            
            //draw graced slur for normal note stop
            if (anStop.getGracedNotes() != null && anStop.getGracedNotes().size() > 0) {
                
                // Grace slurs end exactly at the main stop's position, without the 3-unit gap used
                // above.
                float slurEndX = noteStopRenderPositions.get(i);
                
                NoteStop graceStop = anStop.getGracedNotes().get(0);
                // The unboxed lookup means every first grace stop must have an entry in
                // graceNoteStopRenderPostionsMapping, or a NullPointerException is thrown. The
                // slur starts 2 units right of the grace note.
                float slurStartX = graceNoteStopRenderPostionsMapping.get(graceStop) + 2.0f;
                
                
                //get grace note's index
                SingleNote  theNote = graceStop.getNotes().get(0);
                
                //get the middle note's index
                int farEarliestIndex = anStop.getLowestNoteIndex();
                int farLatestIndex = anStop.getHighestNoteIndex();
                // Anchor on the chord note nearest the grace note. Lowest 10 and highest 15 give
                // midpoint 10 + 5/2 = 12 (integer division), so a grace index of 12 picks the
                // lowest note and 13 picks the highest.
                SingleNote  nearbyNote = (theNote.getIndex() <= (farLatestIndex - farEarliestIndex)/2 + farEarliestIndex) ? anStop.getNoteHavingIndex(farEarliestIndex) : anStop.getNoteHavingIndex(farLatestIndex);
                
                // Direction comes from the range spanning both anchor notes. Unlike the main
                // slurs, two-layer mode does not force it up here.
                slurInTheUpDirection = !NoteStop.isStemUp(Math.min(nearbyNote.getIndex(), theNote.getIndex()), Math.max(nearbyNote.getIndex(), theNote.getIndex()), aClef);
                
                float slurStartY = getSlurYForSingleNoteIndex(nearbyNote.getIndex(), slurInTheUpDirection, aClef);
                float slurEndY = getSlurYForNoteStop(graceStop, slurInTheUpDirection, aClef);
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                //draw slur
                drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight * 0.6f, slurStrokeWidth);
            }
            
        }
        
        //draw last open slur
        if (musicStaffRenderInfo.isLastNoteStopLayer1OpenSlurred()) {
            
            // The open-slur flag requires at least one layer-1 stop. The last stop, clef and
            // position are read without a size check.
            NoteStop anStop = noteStops.get(noteStops.size() - 1);
            Clef aClef = clefsForNoteStops.get(clefsForNoteStops.size() - 1);
            float slurStartY;
            float slurEndY;
            boolean slurInTheUpDirection;
            
            boolean twoLayerMode = isTwoLayerMode(anStop);
            
            
            float slurStartX = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + (anStop.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
            // An open slur runs to 2 units short of the staff's right edge, toward the stop on the
            // next staff.
            float slurEndX = renderWidth - 2.0f;
            
            // This may return null at the end of the song. That case falls through to the
            // single-arc branch.
            NoteStop noteStopAfterThat = song.getNoteStopAfterNoteStop(anStop);
            
            //if next stop is tied
            if (noteStopAfterThat != null && MusicTheoryHelper.isNoteStopTied(noteStopAfterThat, anStop)) {
                
                //draw slur for all (single) notes tied with next note stop
                for (int j=0; j<anStop.getNotes().size(); j++) {
                    byte a, b;
                    a = b = anStop.getNotes().get(j).getIndex();
                    
                    //get the index of note
                    slurInTheUpDirection = twoLayerMode || !NoteStop.isStemUp(a, b, aClef);
                    slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                    slurEndY = slurStartY;
                    
                    slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                    
                }
                
            } else {
                
                
                // One arc is drawn over the whole stop. Its direction comes from the stop's own
                // stem, not from a note range.
                slurInTheUpDirection = twoLayerMode || !anStop.isStemUp(aClef);
                slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                slurEndY = slurStartY;
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                
                //draw slur
                drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                
                
            }
            
        }
        
        //call for layer 2
        
        int earliestNoteIndex;
        int latestNoteIndex;
        for (int i=0; i<noteStops2.size(); i++) {
            
            NoteStop anStop = noteStops2.get(i);
            Clef aClef = clefsForNoteStops2.get(i);
            // Every layer-2 slur, tie and grace slur bends downward, so direction is never taken
            // from stems here.
            boolean slurInTheUpDirection = false;
            
            
            //draw slur for normal note
            if (anStop.isSlurred()) {
                
                NoteStop stopBefore = song.getNoteStopBeforeNoteStop(anStop);
                
                float slurEndX = noteStopRenderPositions2.get(i) - 3.0f;
                
                float slurStartX;
                if (i > 0) {
                    slurStartX = noteStopRenderPositions2.get(i-1) + (stopBefore.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
                } else {
                    slurStartX = slurEndX - 13.0f;
                }
                
                
                //tied note stops need special handling
                if (MusicTheoryHelper.isNoteStopTied(anStop, stopBefore)) {
                    
                    for (int  j=0; j<anStop.getNotes().size(); j++) {
                        byte a, b;
                        a = b = anStop.getNotes().get(j).getIndex();
                        
                        //get the index of note
                        
                        slurInTheUpDirection = false;
                        float slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                        slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                        
                        
                        //draw slur
                        drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                        
                    }
                    
                } else {
                    
                    //range of starting point and ending point of a slur
                    NoteStop prevNoteStop;
                    int prevEarliestNoteIndex;
                    int prevLatestNoteIndex;
                    earliestNoteIndex = anStop.getLowestNoteIndex();
                    latestNoteIndex = anStop.getHighestNoteIndex();
                    
                    float slurStartY, slurEndY;
                    
                    if (i > 0) {
                        
                        prevNoteStop = noteStops2.get(i-1);
                        
                        if (prevNoteStop.isRestStop()) {
                            continue;
                        }
                        
                        BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupRenderInfoContainingNote(anStop);
                        
                        if (beamingGroupRenderInfo != null) {
                            
                            // A beam can still flip a layer-2 slur upward. This is the only
                            // layer-2 path where that happens.
                            slurInTheUpDirection = !beamingGroupRenderInfo.isStemUp();
                            
                        } else {
                            
                            prevEarliestNoteIndex = prevNoteStop.getLowestNoteIndex();
                            prevLatestNoteIndex = prevNoteStop.getHighestNoteIndex();
                            slurInTheUpDirection = false;
                        }
                        
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        
                        
                        slurEndY = getSlurYForNoteStop(prevNoteStop, slurInTheUpDirection, aClef);
                        
                    } else {
                        
                        slurInTheUpDirection = false;
                        slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                        slurEndY = slurStartY;
                        
                    }
                    
                    
                    slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1.5f:1.5f);
                    
                    slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1.5f:1.5f);
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                }
                
            }
            
            //draw graced slur for normal note
            if (anStop.getGracedNotes() != null && anStop.getGracedNotes().size() > 0) {
                
                float slurEndX = noteStopRenderPositions2.get(i);
                
                NoteStop graceStop = anStop.getGracedNotes().get(0);
                float slurStartX = graceNoteStopRenderPostionsMapping.get(graceStop) + 2.0f;
                
                
                //get the grace note's index
                SingleNote  theNote = graceStop.getNotes().get(0);
                
                //get the middle note's index
                int farEarliestIndex = anStop.getLowestNoteIndex();
                int farLatestIndex = anStop.getHighestNoteIndex();
                SingleNote  nearbyNote = (theNote.getIndex() <= (farLatestIndex - farEarliestIndex)/2 + farEarliestIndex) ? anStop.getNoteHavingIndex(farEarliestIndex) : anStop.getNoteHavingIndex(farLatestIndex);
                
                slurInTheUpDirection = false;
                
                float slurStartY = getSlurYForSingleNoteIndex(nearbyNote.getIndex(), slurInTheUpDirection, aClef);
                float slurEndY = getSlurYForNoteStop(graceStop, slurInTheUpDirection, aClef);
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                //draw slur
                drawSlur(canvas, slurStartX, slurEndY, slurEndX, slurStartY, slurInTheUpDirection, color, defaultSlurHeight * 0.6f, slurStrokeWidth);
            }
            
        }
        
        //draw last open slur
        if (musicStaffRenderInfo.isLastNoteStopLayer2OpenSlurred()) {
            
            // The layer-2 open-slur flag likewise requires a non-empty noteStops2.
            NoteStop anStop = noteStops2.get(noteStops2.size() - 1);
            Clef aClef = clefsForNoteStops2.get(clefsForNoteStops2.size() - 1);
            
            float slurStartY;
            float slurEndY;
            boolean slurInTheUpDirection;
            
            float slurStartX = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1) + (anStop.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
            float slurEndX = renderWidth - 2.0f;
            
            NoteStop noteStopAfterThat = song.getNoteStopAfterNoteStop(anStop);
            
            //if next stop is tied
            if (noteStopAfterThat != null && MusicTheoryHelper.isNoteStopTied(noteStopAfterThat, anStop)) {
                
                //draw slur for all (single) notes tied with next note stop
                for (int j=0; j<anStop.getNotes().size(); j++) {
                    byte a, b;
                    a = b = anStop.getNotes().get(j).getIndex();
                    
                    //get the index of note
                    slurInTheUpDirection = false;
                    slurStartY = getSlurYForSingleNoteIndex(a, slurInTheUpDirection, aClef);
                    slurEndY = slurStartY;
                    
                    slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                    
                    //draw slur
                    drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                    
                }
                
            } else {
                
                
                slurInTheUpDirection = false;
                slurStartY = getSlurYForNoteStop(anStop, slurInTheUpDirection, aClef);
                slurEndY = slurStartY;
                
                slurStartY = slurStartY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                slurEndY = slurEndY + staffHalfLineHeight * (slurInTheUpDirection?-1f:1f);
                
                //draw slur
                drawSlur(canvas, slurStartX, slurStartY, slurEndX, slurEndY, slurInTheUpDirection, color, defaultSlurHeight, strokeWidth);
                
            }
            
            
        }
        
        
    }
    
    /**
     * Only glissandos draw anything. Each one is a straight line from this stop's lowest head to
     * the next stop's lowest head.
     */
    private void drawOrnaments (Canvas canvas) {
        //call for layer 1
        
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        
        paint.setStrokeWidth(1);
        float startY, endY;
        // Coordinates are relative to the frame. frame.left and frame.top are added only when the
        // line is drawn.
        float startX, endX;
        for (int i=0; i<noteStops.size(); i++) {
            
            NoteStop anStop = noteStops.get(i);
            Clef aClef = clefsForNoteStops.get(i);
            
            if (anStop.getOrnament() == Ornament.PORTAMENTO) {
            
            } else if (anStop.getOrnament() == Ornament.GLISSANDO) {
                
                //ignore if it is after a rest stop
                if (i > 0 && noteStops.get(i-1).isRestStop()) {
                    // A glissando after a rest is not drawn.
                    continue;
                }
                
                // The start clears the head, which is wider on whole notes, and any dot. A dotted
                // whole note starts 12 units right of its position, and an undotted quarter starts
                // 7.
                startX = noteStopRenderPositions.get(i) + (anStop.getTiming() == Timing.WHOLE ? (anStop.getDotType() == DotType.DOT_NONE ? 10.0f : 12.0f) : (anStop.getDotType() == DotType.DOT_NONE ? 7.0f : 10.0f));
                
                
                // The clef of this stop is also used for the next stop's head height below.
                startY = fontFactory.getNoteHeadY(anStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                
                NoteStop nextStop;
                if (i < noteStops.size() - 1) {
                    nextStop = noteStops.get(i+1);
                    // The line ends 4 units before the next stop's head.
                    endX = noteStopRenderPositions.get(i+1) - 4.0f;
                    endY = fontFactory.getNoteHeadY(nextStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                } else {
                    endX = renderWidth - 2.0f;
                    // With no following stop on this staff, the line runs to the right edge and
                    // rises 4 units to suggest it continues.
                    endY = startY - 4.0f;
                }
                
                //draw line
                canvas.drawLine(startX + frame.left, startY + frame.top, endX + frame.left, endY + frame.top, paint);
                
                
            } else if (anStop.getOrnament() == Ornament.CONNECTED_TREMOLO) {
                
            }
            
            
        }
        
        //call for layer 2
        
        
        for (int i=0; i<noteStops2.size(); i++) {
            
            NoteStop anStop = noteStops2.get(i);
            Clef aClef = clefsForNoteStops2.get(i);
            
            if (anStop.getOrnament() == Ornament.PORTAMENTO) {
                
            } else if (anStop.getOrnament() == Ornament.GLISSANDO) {
                
                //ignore if it is after a rest stop
                if (i > 0 && noteStops2.get(i-1).isRestStop()) {
                    continue;
                }
                
                // Layer 2 uses the same offsets as layer 1.
                startX = noteStopRenderPositions2.get(i) + (anStop.getTiming() == Timing.WHOLE ? (anStop.getDotType() == DotType.DOT_NONE ? 10.0f : 12.0f) : (anStop.getDotType() == DotType.DOT_NONE ? 7.0f : 10.0f));
                
                
                startY = fontFactory.getNoteHeadY(anStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                
                NoteStop nextStop;
                if (i < noteStops2.size() - 1) {
                    nextStop = noteStops2.get(i+1);
                    endX = noteStopRenderPositions2.get(i+1) - 4.0f;
                    endY = fontFactory.getNoteHeadY(nextStop.getLowestNoteIndex(), aClef, staffYTop, staffHalfLineHeight, true);
                } else {
                    endX = renderWidth - 2.0f;
                    endY = startY - 4.0f;
                }
                
                //draw line
                canvas.drawLine(startX + frame.left, startY + frame.top, endX + frame.left, endY + frame.top, paint);
                
                
            } else if (anStop.getOrnament() == Ornament.CONNECTED_TREMOLO) {
                
            }
            
            
        }
    }
    
    //methods that access to RenderInfo
    
    private BeamingGroupRenderInfo getBeamingGroupRenderInfoContainingNote (NoteStop aStop) {
        
        // Finds the beamed group holding this stop by object identity. Layer 1 is searched before
        // layer 2, and null means the stop is not beamed.
        for (BeamingGroupRenderInfo beamingGroupRenderInfo : beamingGroupRenderInfos) {
            for (NoteStopRenderInfo noteStopRenderInfo : beamingGroupRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getNoteStop() == aStop) {
                    return beamingGroupRenderInfo;
                }
            }
        }
        for (BeamingGroupRenderInfo beamingGroupRenderInfo : beamingGroupRenderInfos2) {
            for (NoteStopRenderInfo noteStopRenderInfo : beamingGroupRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getNoteStop() == aStop) {
                    return beamingGroupRenderInfo;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Matches by identity, searching layer 1 before layer 2. Returns null when no render info
     * exists for the group.
     */
    private BeamingGroupRenderInfo getRenderInfoForBeamingGroup (BeamingGroup aGroup) {
        for (BeamingGroupRenderInfo info : beamingGroupRenderInfos) {
            if (info.getBeamingGroup() == aGroup)
                return info;
        }
        for (BeamingGroupRenderInfo info : beamingGroupRenderInfos2) {
            if (info.getBeamingGroup() == aGroup)
                return info;
        }
        
        return null;
    }
    
    /**
     * Matches by identity, searching layer 1 before layer 2. Returns null when the tuplet group
     * has no render info.
     */
    private TupletGroupRenderInfo getRenderInfoForTupletGroup (TupletGroup aGroup) {
        for (TupletGroupRenderInfo info : tupletGroupRenderInfos) {
            if (info.getTupletGroup() == aGroup)
                return info;
        }
        for (TupletGroupRenderInfo info : tupletGroupRenderInfos2) {
            if (info.getTupletGroup() == aGroup)
                return info;
        }
        return null;
    }

	private void drawSlursForDrumset(Canvas canvas) {
		if (musicStaffRenderInfo == null) {
			return;
		}
		float slurWidth = fontFactory
				.getStemWidthOfFontSizePDF(songFormat.getStaffSize());

		// Draw Layer 1 Slurs
		for (int i = 0; i < noteStops.size(); i++) {
			NoteStop noteStop = noteStops.get(i);
			if (!noteStop.isSlurred())
				continue;
			// No slur is drawn into a stop whose predecessor in the same layer is a rest.
			if (i > 0 && noteStops.get(i - 1).isRestStop())
				continue;

			NoteStop previousNS = song.getNoteStopBeforeNoteStop(noteStop);

			float endOffset = -3;

			float endX = noteStopRenderPositions.get(i) + endOffset;
			float startX;
			if (i > 0) {
				// The slur starts 6 units right of the previous stop, or 11 if that stop is
				// dotted, so it clears the dot.
				startX = noteStopRenderPositions.get(i - 1)
						+ (previousNS.getDotType() == DotType.DOT_NONE ? 6
								: 11);
			} else {
				// The first stop of the line has no predecessor here, so a 13-unit arc ends at it
				// as the continuation from the previous line.
				startX = endX - 13;
			}

			// A tie gets one arc per note, each at that note's own height and half a line above
			// it.
			if (MusicTheoryHelper.isNoteStopTied(noteStop, previousNS)) {
				for (int ni = 0; ni < noteStop.getNotes().size(); ni++) {
					SingleNote sn = noteStop.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							- staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, true, color,
							defaultSlurHeight, slurWidth);
				}
			} else {
				// Layer 1 slurs are measured from the top note, except on a single-layer stop with
				// stem up, which uses the lowest note.
				boolean isTopSlur = true;
				if (isTwoLayerMode(noteStop) || !Drumset.isNoteStopStemUp(noteStop)) {
				} else {
					isTopSlur = false;
				}

				float endY = getSlurYForDrumsetNoteStop(noteStop, isTopSlur);
				float startY;
				if (i > 0) {
					startY = getSlurYForDrumsetNoteStop(noteStops.get(i - 1),
							isTopSlur);
				} else {
					startY = endY;
				}

				startY -= staffHalfLineHeight;
				endY -= staffHalfLineHeight;
				drawSlur(canvas, startX, startY, endX, endY, true, color,
						defaultSlurHeight, slurWidth);
			}
		}

		// A slur left open at the line's end runs from the last stop to 2 units short of the
		// render width. This needs at least one stop in the layer.
		boolean isLastLayer1NSSlurred = musicStaffRenderInfo
				.isLastNoteStopLayer1OpenSlurred();
		if (isLastLayer1NSSlurred) {
			NoteStop lastNS = noteStops.get(noteStops.size() - 1);
			float startX = noteStopRenderPositions
					.get(noteStopRenderPositions.size() - 1)
					+ (lastNS.getDotType() == DotType.DOT_NONE ? 6 : 11) + 0;
			float endX = (renderWidth - 2) + 0;

			NoteStop nextNS = song.getNoteStopAfterNoteStop(lastNS);
			if (nextNS != null
					&& MusicTheoryHelper.isNoteStopTied(nextNS, lastNS)) {
				for (int ni = 0; ni < lastNS.getNotes().size(); ni++) {
					SingleNote sn = lastNS.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							- staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, true, color,
							defaultSlurHeight, slurWidth);
				}
			} else {
				// This uses the same top or bottom choice as the loop above.
				float startY = getSlurYForDrumsetNoteStop(lastNS,
						(isTwoLayerMode(lastNS) || !Drumset.isNoteStopStemUp(lastNS)));
				float endY = startY;

				startY -= staffHalfLineHeight;
				endY -= staffHalfLineHeight;
				drawSlur(canvas, startX, startY, endX, endY, true, color,
						defaultSlurHeight, slurWidth);
			}
		}

		// Draw Layer 2 Slurs
		for (int i = 0; i < noteStops2.size(); i++) {
			NoteStop noteStop = noteStops2.get(i);
			if (!noteStop.isSlurred()) {
				continue;
			}

			if (i > 0 && noteStops2.get(i - 1).isRestStop()) {
				continue;
			}

			NoteStop previousNS = song.getNoteStopBeforeNoteStop(noteStop);

			float endOffset = -3;

			float endX = noteStopRenderPositions2.get(i) + endOffset;
			float startX;
			if (i > 0) {
				startX = noteStopRenderPositions2.get(i - 1)
						+ (previousNS.getDotType() == DotType.DOT_NONE ? 6 : 11);
			} else {
				startX = endX - 13;
			}

			if (MusicTheoryHelper.isNoteStopTied(noteStop, previousNS)) {
				for (int ni = 0; ni < noteStop.getNotes().size(); ni++) {
					SingleNote sn = noteStop.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							+ staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, false, color,
							defaultSlurHeight, slurWidth);

				}
			} else {
				float endY = getSlurYForDrumsetNoteStop(noteStop, false);
				float startY;

				if (i > 0) {
					startY = getSlurYForDrumsetNoteStop(noteStops2.get(i - 1),
							false);
				} else {
					startY = endY;
				}

				startY += staffHalfLineHeight;
				endY += staffHalfLineHeight;

				drawSlur(canvas, startX, startY, endX, endY, false, color,
						defaultSlurHeight, slurWidth);
			}
		}

		boolean isLastLayer2NSSlurred = musicStaffRenderInfo
				.isLastNoteStopLayer2OpenSlurred();
		if (isLastLayer2NSSlurred) {
			NoteStop lastNS = noteStops2.get(noteStops2.size() - 1);
			float startX = noteStopRenderPositions2
					.get(noteStopRenderPositions2.size() - 1)
					+ (lastNS.getDotType() == DotType.DOT_NONE ? 6 : 11) + 0;
			float endX = (renderWidth - 2) + 0;

			NoteStop nextNS = song.getNoteStopAfterNoteStop(lastNS);
			if (nextNS != null
					&& MusicTheoryHelper.isNoteStopTied(nextNS, lastNS)) {
				for (int ni = 0; ni < lastNS.getNotes().size(); ni++) {
					SingleNote sn = lastNS.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							+ staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, false, color,
							defaultSlurHeight, slurWidth);

				}
			} else {
				float startY = getSlurYForDrumsetNoteStop(lastNS, false);
				float endY = startY;

				startY += staffHalfLineHeight;
				endY += staffHalfLineHeight;

				drawSlur(canvas, startX, startY, endX, endY, false, color,
						defaultSlurHeight, slurWidth);
			}
		}
	}

	/**
	 * A top slur follows the highest note (largest staff index) and a bottom slur the lowest. With
	 * no notes the index stays -1, which maps to staffYTop plus ten half-lines.
	 */
	private float getSlurYForDrumsetNoteStop(NoteStop noteStop, boolean isTopSlur) {
		int staffIndex = -1;
		if (isTopSlur) {
			for (SingleNote sn : noteStop.getNotes()) {
				int index = Drumset.getStaffIndexForNoteIndex(sn.getIndex());
				staffIndex = staffIndex == -1 ? index : Math.max(staffIndex,
						index);
			}
		} else {
			for (SingleNote sn : noteStop.getNotes()) {
				int index = Drumset.getStaffIndexForNoteIndex(sn.getIndex());
				staffIndex = staffIndex == -1 ? index : Math.min(staffIndex,
						index);
			}
		}

		return getYCoordinateForDumsetStaffIndex(staffIndex);
	}

	private int getYCoordinateForDumsetStaffIndex(int staffIndex) {
		if (staffIndex == 50) {
			return 50;
		} else {
			return (int) (staffYTop + (9 - staffIndex) * staffHalfLineHeight);
		}
	}

	/**
	 * Text coordinates are relative to the frame, and a new Paint is built on every call.
	 */
	private void drawStringOnStaff(Canvas canvas, String text,
			float textGlobalX, float textGlobalY, int color, Typeface font,
			float fontSize) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTypeface(font);
		paint.setTextSize(fontSize);
		canvas.drawText(text, frame.left + textGlobalX, frame.top
				+ textGlobalY, paint);
	}

	private void drawStringOnStaff(Canvas canvas, String text,
			float textGlobalX, int color) {
		drawStringOnStaff(canvas, text, textGlobalX, staffYBottom, color, font,
				fontSize);
	}

	private void drawChar(Canvas canvas, char character, float textGlobalX,
			int color) {
		drawStringOnStaff(canvas, character + "", textGlobalX, color);
	}

	/**
	 * Passing an int here selects the color overload above, not this delta-y one.
	 */
	private void drawChar(Canvas canvas, char character, float textGlobalX,
			float deltaY) {
		drawStringOnStaff(canvas, character + "", textGlobalX, staffYBottom
				+ deltaY, color, font, fontSize);
	}

	/**
	 * endX is a width added to startX. The line runs across at frame y 10, then down to 3 units
	 * above the staff top.
	 */
	private void drawEndingStopWithoutEndingStart(Canvas canvas,
			float startX, float endX) {
		Paint paint = new Paint();
		paint.setStrokeWidth(0.5f);

		canvas.drawLine(frame.left + startX, frame.top + 10, frame.left
				+ startX + endX, frame.top + 10, paint);
		canvas.drawLine(frame.left + startX + endX, frame.top + 10, frame.left
				+ startX + endX, frame.top + staffYTop - 3, paint);
	}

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
                    xMeasureStart = measureRenderInfo.getXSignatureEnd();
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
                float stringWidth = TextUtils.getTextWidth(comment, textFontItalic, fontSize);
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
            if (noteStop.getNotes().size() == 1) {
                SingleNote singleNote = noteStop.getNotes().get(0);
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
                float stringWidth = TextUtils.getTextWidth(comment, textFontItalic, fontSize);
                float xString = noteStopRenderPositions2.get(i) - stringWidth / 2 + 3;
                float yString = y1 - 5;
                drawStringOnStaff(canvas,
                        comment, xString, yString,
                        color, textFontItalic, fontSize);
            }

            if (noteStop.getNotes().size() == 1) {
                SingleNote singleNote = noteStop.getNotes().get(0);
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

    private void drawBarLineConnector(Canvas canvas, boolean connectTop, char symbol, float x, float y) {
        // Map the bar line symbol to its connector glyph in the music font
        String symbolString = ""+(symbol=='&'?'\u05d0':symbol=='\u0400'?'\u0400':symbol=='\u0401'?'\u0401':symbol=='"'?'\u05d3':symbol=='$'?'\u05d5':symbol=='#'?'\u05d4':'\u0000');
        if (connectTop) {
            int times = (int)Math.ceil(Math.ceil(y/staffHalfLineHeight)/8);
            for (int i=0;i<times;i++) {
                drawStringOnStaff(canvas,symbolString,x,y-i*staffHeight,color,font,fontSize);
            }
        } else {
            int times = (int)Math.ceil(Math.ceil((frame.height()-y)/staffHalfLineHeight)/8);
            for (int i=0;i<times;i++) {
                drawStringOnStaff(canvas, symbolString, x, y + (i+1) * staffHeight, color, font, fontSize);
            }
        }
    }

    private void drawBeamForGraceNoteStops(Canvas canvas, List<NoteStopRenderInfo> gracedNoteStopRenderInfos, boolean up, float offsetX) {
        NoteStopRenderInfo first = gracedNoteStopRenderInfos.get(0);
        NoteStopRenderInfo last = gracedNoteStopRenderInfos.get(gracedNoteStopRenderInfos.size()-1);
        if (!first.getNoteStop().useFlag() || !last.getNoteStop().useFlag()) {
            return;
        }
        BeamingGroup beamingGroup = new BeamingGroup();
        beamingGroup.setBegin(0);
        beamingGroup.setEnd(gracedNoteStopRenderInfos.size()-1);

        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup,gracedNoteStopRenderInfos,up,true);

        Paint paint = new Paint();
        paint.setColor(color);
        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize())*0.6f;
        paint.setStrokeWidth(stemWidth);
        for (int i=0;i<beamingGroupRenderInfo.getNoteStopRenderInfos().size();i++) {
            NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(i);
            float x = beamingGroupRenderInfo.getXCoordinates().get(i);
            float y1 = beamingGroupRenderInfo.getY1Coordinates().get(i);
            float y2 = beamingGroupRenderInfo.getY2Coordinates().get(i);
            canvas.drawLine(frame.left + offsetX + x, frame.top + y1, frame.left + offsetX + x, frame.top + y2, paint);
        }
        paint.setStrokeWidth(stemWidth*2f);
        float x1 = beamingGroupRenderInfo.getXCoordinates().get(0);
        float x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
        float y21 = beamingGroupRenderInfo.getY2Coordinates().get(0);
        float y22 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getY2Coordinates().size() - 1);
        canvas.drawLine(frame.left + offsetX + x1, frame.top + y21, frame.left + offsetX + x2, frame.top + y22, paint);

        List<Timing> timings = new ArrayList<>();
        timings.add(Timing.SIXTEENTH);
        timings.add(Timing.T32TH);
        timings.add(Timing.S64TH);
        for (int i=0;i<timings.size();i++) {
            List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timings.get(i),beamingGroupRenderInfo.getNoteStopRenderInfos());
            for (BeamingGroup g : beamingGroups) {
                float xx1 = beamingGroupRenderInfo.getXCoordinates().get(g.getBegin());
                float yy1 = beamingGroupRenderInfo.getY2Coordinates().get(g.getBegin());
                float xx2;
                float yy2;
                if (g.getBegin() == g.getEnd()) {
                    if (g.getBegin() == 0) {
                        xx2 = xx1+3.f;
                    } else {
                        xx2 = xx1-3.f;
                    }
                    yy2 = beamingGroupRenderInfo.getA()*xx2+beamingGroupRenderInfo.getB();
                } else {
                    xx2 = beamingGroupRenderInfo.getXCoordinates().get(g.getEnd());
                    yy2 = beamingGroupRenderInfo.getY2Coordinates().get(g.getEnd());
                }
                for (int j=0;j<=i;j++) {
                    yy1 += beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight;
                    yy2 += beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight;
                    canvas.drawLine(frame.left+offsetX+xx1,frame.top+yy1,frame.left+offsetX+xx2,frame.top+yy2,paint);
                }

            }
        }
    }

    private boolean isNoteStopBeam(int i, MeasureRenderInfo measureRenderInfo) {
        for (BeamingGroup g : measureRenderInfo.getMeasureBeamingGroups()) {
            if (i >= g.getBegin() && i <= g.getEnd()) {
                return true;
            }
        }
        return false;
    }

    private boolean isTwoLayerMode(NoteStop noteStop) {
        Measure measure = noteStop.getMeasure();
        if (measure == null) {
            return false;
        }
        Measure measure2 = noteStop.getMeasure();
        if (measure2.getNoteStops().size()>0 && measure2.getNoteStops2().size()>0) {
            return true;
        }
        return false;
    }

    private void calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos() {
        for (int i=0;i<musicStaffRenderInfo.getMeasureRenderInfos().size();i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            List<NoteStopRenderInfo> fullNoteStopRenderInfos = new ArrayList<>();
            for (NoteStopRenderInfo n:measureRenderInfo.getNoteStopRenderInfos()) {
                if (n.getNoteStop() != null) {
                    fullNoteStopRenderInfos.add(n);
                }
            }

            if (fullNoteStopRenderInfos.size()>0) {
                for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateBeamingGroupRenderInfoForDrumset(beamingGroup,fullNoteStopRenderInfos,true) : calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup, fullNoteStopRenderInfos, true,false);
                    beamingGroupRenderInfos.add(beamingGroupRenderInfo);
                }
                for (TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups()) {
                    TupletGroupRenderInfo tupletGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateTupletGroupRenderInfoForDrumset(tupletGroup,fullNoteStopRenderInfos,true) : calculateTupletGroupRenderInfoForPitchInstruments(tupletGroup, fullNoteStopRenderInfos,true);
                    tupletGroupRenderInfos.add(tupletGroupRenderInfo);
                }
            }

            List<NoteStopRenderInfo> fullNoteStopRenderInfos2 = new ArrayList<>();
            for (NoteStopRenderInfo n:measureRenderInfo.getNoteStopRenderInfos2()) {
                if (n.getNoteStop() != null) {
                    fullNoteStopRenderInfos2.add(n);
                }
            }
            if (fullNoteStopRenderInfos2.size()>0) {
                for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
                    BeamingGroupRenderInfo beamingGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateBeamingGroupRenderInfoForDrumset(beamingGroup,fullNoteStopRenderInfos2,false) : calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup, fullNoteStopRenderInfos2, false,false);
                    beamingGroupRenderInfos2.add(beamingGroupRenderInfo);
                }
                for (TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups2()) {
                    TupletGroupRenderInfo tupletGroupRenderInfo = staffClef == Clef.NEUTRAL ? calculateTupletGroupRenderInfoForDrumset(tupletGroup,fullNoteStopRenderInfos2,false) : calculateTupletGroupRenderInfoForPitchInstruments(tupletGroup, fullNoteStopRenderInfos2,false);
                    tupletGroupRenderInfos2.add(tupletGroupRenderInfo);
                }
            }

        }
    }

    private void drawBeams(Canvas canvas) {
        if (musicStaffRenderInfo == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float beamLineWidth = fontFactory.getBeamLineWidthPDFOfFontSize(songFormat.getStaffSize());
        float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

        float offsetX = 0;
        for (int i=0;i<musicStaffRenderInfo.getMeasureRenderInfos().size();i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
                BeamingGroupRenderInfo beamingGroupRenderInfo = getRenderInfoForBeamingGroup(beamingGroup);
                paint.setStrokeWidth(stemWidth);
                for (int j=0;j<beamingGroupRenderInfo.getNoteStopRenderInfos().size();j++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(j);
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) {
                        continue;
                    }
                    float x = beamingGroupRenderInfo.getXCoordinates().get(j);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(j);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(j);
                    paint.setColor(color);
                    canvas.drawLine(frame.left+offsetX+x,frame.top+y1,frame.left+offsetX+x,frame.top+y2,paint);
                }

                paint.setStrokeWidth(beamLineWidth);
                paint.setColor(color);
                float x1=beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2=beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                canvas.drawLine(frame.left + offsetX+x1,frame.top + y1,frame.left + offsetX+x2,frame.top + y2,paint);

                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    float dx = (x1+x2-noteCharWidth)/2.f;
                    float dy = (y1+y2)/2 + (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight *-2:staffHalfLineHeight *4);
                    float fontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                    drawStringOnStaff(canvas,getTupletString(beamingGroup.getTupletType()),offsetX+dx,dy,color,textFontBold,fontSize);
                }

                List<Timing> timings = new ArrayList<>();
                timings.add(Timing.SIXTEENTH);
                timings.add(Timing.T32TH);
                timings.add(Timing.S64TH);
                for (int j=0;j<timings.size();j++) {
                    List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timings.get(j),beamingGroupRenderInfo.getNoteStopRenderInfos());
                    for (BeamingGroup g:beamingGroups) {
                        float xx1 = beamingGroupRenderInfo.getXCoordinates().get(g.getBegin());
                        float yy1 = beamingGroupRenderInfo.getY2Coordinates().get(g.getBegin());
                        float xx2;
                        float yy2;
                        if (g.getBegin() == g.getEnd()) {
                            if (g.getBegin() == 0) {
                                xx2 = xx1+5.f;
                            } else {
                                xx2 = xx1-5.f;
                            }
                            yy2 = beamingGroupRenderInfo.getA()*xx2+beamingGroupRenderInfo.getB();
                        } else {
                            xx2 = beamingGroupRenderInfo.getXCoordinates().get(g.getEnd());
                            yy2 = beamingGroupRenderInfo.getY2Coordinates().get(g.getEnd());
                        }
                        for (int k=0;k<=j;k++) {
                            yy1 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            yy2 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            canvas.drawLine(frame.left+offsetX+xx1,frame.top+yy1,frame.left+offsetX+xx2,frame.top+yy2,paint);
                        }
                    }
                }
            }

            for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
                BeamingGroupRenderInfo beamingGroupRenderInfo = getRenderInfoForBeamingGroup(beamingGroup);
                paint.setStrokeWidth(stemWidth);
                for (int j=0;j<beamingGroupRenderInfo.getNoteStopRenderInfos().size();j++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(j);
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) {
                        continue;
                    }
                    float x = beamingGroupRenderInfo.getXCoordinates().get(j);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(j);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(j);
                    paint.setColor(color);
                    canvas.drawLine(frame.left+offsetX+x,frame.top+y1,frame.left+offsetX+x,frame.top+y2,paint);
                }

                paint.setStrokeWidth(beamLineWidth);
                paint.setColor(color);
                float x1=beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2=beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size()-1);
                canvas.drawLine(frame.left + offsetX+x1,frame.top + y1,frame.left + offsetX+x2,frame.top + y2,paint);

                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    float dx = (x1+x2-noteCharWidth)/2.f;
                    float dy = (y1+y2)/2 + (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight *-2:staffHalfLineHeight *4);
                    float fontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                    drawStringOnStaff(canvas,getTupletString(beamingGroup.getTupletType()),offsetX+dx,dy,color,textFontBold,fontSize);
                }

                List<Timing> timings = new ArrayList<>();
                timings.add(Timing.SIXTEENTH);
                timings.add(Timing.T32TH);
                timings.add(Timing.S64TH);
                for (int j=0;j<timings.size();j++) {
                    List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timings.get(j),beamingGroupRenderInfo.getNoteStopRenderInfos());
                    for (BeamingGroup g:beamingGroups) {
                        float xx1 = beamingGroupRenderInfo.getXCoordinates().get(g.getBegin());
                        float yy1 = beamingGroupRenderInfo.getY2Coordinates().get(g.getBegin());
                        float xx2;
                        float yy2;
                        if (g.getBegin() == g.getEnd()) {
                            if (g.getBegin() == 0) {
                                xx2 = xx1+5.f;
                            } else {
                                xx2 = xx1-5.f;
                            }
                            yy2 = beamingGroupRenderInfo.getA()*xx2+beamingGroupRenderInfo.getB();
                        } else {
                            xx2 = beamingGroupRenderInfo.getXCoordinates().get(g.getEnd());
                            yy2 = beamingGroupRenderInfo.getY2Coordinates().get(g.getEnd());
                        }
                        for (int k=0;k<=j;k++) {
                            yy1 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            yy2 += (beamingGroupRenderInfo.isStemUp()?staffHalfLineHeight:-staffHalfLineHeight)*1.4f;
                            canvas.drawLine(frame.left+offsetX+xx1,frame.top+yy1,frame.left+offsetX+xx2,frame.top+yy2,paint);
                        }
                    }
                }
            }

            offsetX+=measureRenderInfo.getWidth();
        }
    }

    private String getTupletString(TupletType tupletType) {
        switch (tupletType) {
            case TRIPLET:
                return "3";
            case DUPLET:
                return "2";
            case QUADRUPLET:
                return "4";
            case QUINTUPLET:
                return "5";
            case SEXTUPLET:
                return "6";
        }
        return "";
    }

    private void drawBeamsForGraceNoteStops(Canvas canvas) {
        if (musicStaffRenderInfo == null) {
            return;
        }
        float offsetX = 0;
        for (int i=0;i<musicStaffRenderInfo.getMeasureRenderInfos().size();i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);

            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null && noteStopRenderInfo.getGracedNoteStopRenderInfos().size() > 1) {
                    drawBeamForGraceNoteStops(canvas,noteStopRenderInfo.getGracedNoteStopRenderInfos(),true,offsetX);
                }
            }

            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos2()) {
                if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null && noteStopRenderInfo.getGracedNoteStopRenderInfos().size() > 1) {
                    drawBeamForGraceNoteStops(canvas,noteStopRenderInfo.getGracedNoteStopRenderInfos(),false,offsetX);
                }
            }

            offsetX+=measureRenderInfo.getWidth();
        }
    }

    /**
     * Nothing is drawn when no render info is set. Tuplet coordinates are relative to their
     * measure, so xOffset adds up the widths of the measures already passed.
     */
    private void drawTupletBars(Canvas canvas) {
        if (musicStaffRenderInfo == null) {
            return;
        }

        Paint xbPaint = new Paint();
        xbPaint.setStrokeWidth(fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize()));

        float xbStemTopYOffset = staffHalfLineHeight;

        float xbCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

        float tupletFontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());


        float xOffset = 0;


        for (int i = 0; i < musicStaffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);

            for (TupletGroup tg : measureRenderInfo.getMeasureTupletGroups()) {
                TupletGroupRenderInfo tgrp = getRenderInfoForTupletGroup(tg);

                float x1 = tgrp.getX1();
                float x2 = tgrp.getX2();
                float xM1 = tgrp.getXMiddle1();
                float xM2 = tgrp.getXMiddle2();
                float y1 = tgrp.getY1();
                float y2 = tgrp.getY2();
                float yM1 = tgrp.getYMiddle1();
                float yM2 = tgrp.getYMiddle2();

                // First-voice brackets: the end hooks run from y1 down by half a staff line
                // (canvas y grows downward). The bracket is drawn in two halves, leaving the gap
                // between xM1 and xM2 for the tuplet number.
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1 + xbStemTopYOffset, frame.left + xOffset + x1, frame.top + y1, xbPaint);
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1, frame.left + xOffset + xM1, frame.top + yM1, xbPaint);
                drawStringOnStaff(canvas, getTupletString(tg.getTupletType()), xOffset + xM1 + xbCharWidth / 2 - 1,
                        yM1 + xbStemTopYOffset, color, textFontBold, tupletFontSize);
                canvas.drawLine(frame.left + xOffset + xM2, frame.top + yM2, frame.left + xOffset + x2, frame.top + y2, xbPaint);
                canvas.drawLine(frame.left + xOffset + x2, frame.top + y2, frame.left + xOffset + x2, frame.top + y2 + xbStemTopYOffset, xbPaint);
            }

            for (TupletGroup tg : measureRenderInfo.getMeasureTupletGroups2()) {
                TupletGroupRenderInfo tgrp = getRenderInfoForTupletGroup(tg);

                float x1 = tgrp.getX1();
                float x2 = tgrp.getX2();
                float xM1 = tgrp.getXMiddle1();
                float xM2 = tgrp.getXMiddle2();
                float y1 = tgrp.getY1();
                float y2 = tgrp.getY2();
                float yM1 = tgrp.getYMiddle1();
                float yM2 = tgrp.getYMiddle2();

                // Second-voice brackets mirror the first voice, with the end hooks pointing up (y
                // minus the offset).
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1 - xbStemTopYOffset, frame.left + xOffset + x1, frame.top + y1, xbPaint);

                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1, frame.left + xOffset + xM1, frame.top + yM1, xbPaint);
                drawStringOnStaff(canvas, getTupletString(tg.getTupletType()), xOffset + xM1 + xbCharWidth / 2 - 1,
                        yM1 + xbStemTopYOffset, color, textFontBold, tupletFontSize);
                canvas.drawLine(frame.left + xOffset + xM2, frame.top + yM2, frame.left + xOffset + x2, frame.top + y2, xbPaint);
                canvas.drawLine(frame.left + xOffset + x2, frame.top + y2, frame.left + xOffset + x2, frame.top + y2 - xbStemTopYOffset, xbPaint);
            }

            xOffset += measureRenderInfo.getWidth();
        }

    }

    /**
     * Pairs each CRESCENDO_END with the nearest CRESCENDO_START before it. A stop at index 0 is
     * never treated as an end, since nothing can precede it.
     */
    private void drawCrescendos(Canvas canvas) {
        for (int i = 1; i < noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (GradualChange.CRESCENDO_END == noteStop.getGradualChange()) {
                float startXPos = -1;
                boolean isNoStart = false;
                for (int j = i - 1; j >= 0; j--) {
                    NoteStop ns = noteStops.get(j);
                    if (ns.getGradualChange() == GradualChange.CRESCENDO_START) {
                        startXPos = noteStopRenderPositions.get(j);
                        break;
                    }
                }
                // No start on this staff means the hairpin continues from the previous one. It
                // begins at x = 10 with an open left end.
                if (startXPos == -1) {
                    //start from beginning of a staff
                    isNoStart = true;
                }
                if(startXPos == -1){
                    startXPos = 10;
                }

                float endXPos = noteStopRenderPositions.get(i);

                drawCrescendo(canvas, isNoStart, startXPos, endXPos);
            }
        }

        // Scanning backward, reaching an END first means every crescendo is closed. Reaching a
        // START first means one runs past the last stop, so it is drawn 15 units beyond the last
        // position.
        for (int i = noteStops.size() - 1; i >= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
                //last change is already closed
                break;
            }
            if (noteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                float startXPos = noteStopRenderPositions.get(i);
                float endXPos = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + 15;
                drawCrescendo(canvas, false, startXPos, endXPos);
                break;
            }
        }
    }

    /**
     * Same pairing as drawCrescendos. Here an unmatched end still passes false, because a
     * diminuendo's left end is already open. A trailing start passes true so the right end stays
     * open.
     */
    private void drawDiminuendos(Canvas canvas) {
        for (int i = 1; i < noteStops.size(); i++) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                float startXPos = -1;
                for (int j = i - 1; j >= 0; j--) {
                    NoteStop ns = noteStops.get(j);
                    if (ns.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        startXPos = noteStopRenderPositions.get(j);
                        break;
                    }
                }
                if(startXPos == -1){
                    startXPos = 10;
                }
                float endXPos = noteStopRenderPositions.get(i);

                drawDiminuendo(canvas, false, startXPos, endXPos);
            }
        }

        for (int i = noteStops.size() - 1; i >= 0; i--) {
            NoteStop noteStop = noteStops.get(i);
            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                //last change is already closed
                break;
            }
            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                float startXPos = noteStopRenderPositions.get(i);
                float endXPos = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + 15;
                drawDiminuendo(canvas, true, startXPos, endXPos);
                break;
            }
        }
    }

    /**
     * Octave-sign offsets are set only for staff sizes 4 to 8. Any other size leaves them at 0.
     * 8va is drawn near the top of the frame and 8vb at the bottom (frame height).
     */
    private void drawOctaveSigns(Canvas canvas) {
        float yHighOffset=0;
        float yLowOffset=frame.height();
        float yPdfLineOffset = 0.0f;
        float xLineOffset = 0.0f;

        Paint paint = new Paint();
        float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // Dashed line pattern: 3 units drawn, 2 units skipped.
        float[] intervals = new float[] { 3, 2};
        DashPathEffect effect = new DashPathEffect(intervals, 0);

        paint.setPathEffect(effect);
        paint.setStrokeWidth(strokeWidth);

        if(songFormat.getStaffSize() == 4){
            yHighOffset = 15;
            xLineOffset = 12;
            yPdfLineOffset = 9;
        }else if(songFormat.getStaffSize() == 5){
            yHighOffset = 16;
            xLineOffset = 15;
            yPdfLineOffset = 12;
        }else if(songFormat.getStaffSize() == 6){
            yHighOffset = 17;
            xLineOffset = 17;
            yPdfLineOffset = 14;
        }else if(songFormat.getStaffSize() == 7){
            yHighOffset = 20;
            xLineOffset = 20;
            yPdfLineOffset = 16;
        }else if(songFormat.getStaffSize() == 8){
            yHighOffset = 22;
            xLineOffset = 23;
            yPdfLineOffset = 19;
        }

        float yHigh = yHighOffset ;
        float yLow = yLowOffset;

        int i = 0;
        while (true) {
            if(i >= noteStops.size()){
                break;
            }
            NoteStop noteStop = noteStops.get(i);


            // A run of consecutive stops with the same sign gets one label and one dashed line.
            // indexTo ends on the last stop of the run. If the next stop already differs, indexTo
            // equals indexFrom and only the label is drawn.
            if(noteStop.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE ){

                int indexFrom = i;
                int indexTo = indexFrom;

                if(indexTo < noteStops.size() - 1){
                    indexTo = indexFrom + 1;
                    for(int z = indexTo; z < noteStops.size() ; z++){
                        NoteStop noteStop2 = noteStops.get(z);
                        if(noteStop2.getOctaveSign() == noteStop.getOctaveSign() ){
                            if( z == noteStops.size()-1){
                                indexTo = noteStops.size()-1;
                            }else {
                                continue;
                            }
                        }else{
                            indexTo = z - 1;
                            break;
                        }
                    }
                }

                float xLeft = noteStopRenderPositions.get(indexFrom) -4;

                float drawIn = (noteStop.getOctaveSign() == OctaveSign.O8VA) ? yHigh:yLow;

                drawStringOnStaff(canvas, "" + (noteStop.getOctaveSign() == OctaveSign.O8VA ? MusicStaffASCII.OCTAVA_VA_ASCII : MusicStaffASCII.OCTAVA_VB_ASCII) ,
                        xLeft, drawIn, color, font, fontSize) ;

                if(indexFrom < indexTo){
                    float xLinePos = noteStopRenderPositions.get(indexTo);

                    canvas.drawLine(frame.left + xLeft + xLineOffset, frame.top + drawIn - yPdfLineOffset, frame.left  + xLinePos, frame.top + drawIn- yPdfLineOffset, paint);
                }

                // Jump past the run so the label is not repeated for each stop in it.
                i = indexTo + 1;

            }else {
                i++;
            }
        }

        i = 0;

        while (true) {
            if(i >= noteStops2.size()){
                break;
            }
            NoteStop noteStop = noteStops2.get(i);


            // In the second voice only 8vb is drawn, always at the bottom.
            if(noteStop.getOctaveSign() == OctaveSign.O8VB){

                int indexFrom = i;
                int indexTo = indexFrom;

                if(indexTo < noteStops2.size() - 1){
                    indexTo = indexFrom + 1;
                    for(int z = indexTo; z < noteStops2.size() ; z++){
                        NoteStop noteStop2 = noteStops2.get(z);
                        if(noteStop2.getOctaveSign() == noteStop.getOctaveSign() ){
                            if( z == noteStops2.size()-1){
                                indexTo = noteStops2.size()-1;
                            }else {
                                continue;
                            }
                        }else{
                            indexTo = z - 1;
                            break;
                        }
                    }
                }

                float xLeft = noteStopRenderPositions2.get(indexFrom) -4;


                float drawIn = yLow;

                drawStringOnStaff(canvas, "" + MusicStaffASCII.OCTAVA_VB_ASCII ,
                        xLeft, drawIn, color, font, fontSize) ;

                if(indexFrom < indexTo) {
                    float x2 = noteStopRenderPositions2.get(indexTo);

                    canvas.drawLine(frame.left + xLeft + xLineOffset, frame.top + drawIn - yPdfLineOffset, frame.left + x2, frame.top + drawIn - yPdfLineOffset, paint);
                }
                i = indexTo + 1;

            }else {
                i++;
            }
        }

    }


    /**
     * Crescendo: the left ends meet at height - 4 and spread to height - 8 and height at the
     * right. outLineStart moves the left ends to -6 and -2, so the wedge appears to continue from
     * a previous staff. A lyric line shifts everything down by 4.
     */
    private void drawCrescendo(Canvas canvas, boolean outLineStart, float xLeft, float xRight) {
        float yCross1 = frame.height() - 4;
        if(outLineStart){
            yCross1 -= 2;
        }
        float yCross2 = frame.height() - 4;
        if(outLineStart){
            yCross2 += 2;
        }
        float yCross3 = frame.height() - 8;
        float yCross4 =  frame.height();

        if (numOfLyricLines > 0) {
            yCross1 += 4;
            yCross2 += 4;
            yCross3 += 4;
            yCross4 += 4;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1);
        canvas.drawLine(xLeft + frame.left, yCross1 + frame.top, xRight + frame.left, yCross3 + frame.top, paint);
        canvas.drawLine(xLeft + frame.left, yCross2 + frame.top, xRight + frame.left, yCross4 + frame.top, paint);
    }

    /**
     * Diminuendo mirrors the crescendo: wide at the left (height - 8 and height), meeting at
     * height - 4 on the right. outLineStart opens the right end by ±2.
     */
    private void drawDiminuendo(Canvas canvas, boolean outLineStart, float xLeft, float xRight) {

        float yCross1 = frame.height() - 8;
        float yCross2 = frame.height();
        float yCross3 = frame.height() - 4;
        if(outLineStart){
            yCross3 -= 2;
        }
        float yCross4 =  frame.height() - 4;
        if(outLineStart){
            yCross4 += 2;
        }


        if (numOfLyricLines > 0) {
            yCross1 += 4;
            yCross2 += 4;
            yCross3 += 4;
            yCross4 += 4;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1);
        canvas.drawLine(xLeft + frame.left, yCross1 + frame.top, xRight + frame.left, yCross3 + frame.top, paint);
        canvas.drawLine(xLeft + frame.left, yCross2 + frame.top, xRight + frame.left, yCross4 + frame.top, paint);
    }








    /**
     * Computes stem ends and a straight beam line y = a*x + b for stops begin..end, inclusive. The
     * clef comes from the first stop. The SVG mode halves the note width, uses a 3 half-line stem
     * instead of 6, and picks the stem direction itself.
     */
    private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForPitchInstruments(BeamingGroup beamingGroup,
                                                                                      List<NoteStopRenderInfo> noteStopRenderInfos,
                                                                                      boolean saveClefLineHeightForRenderIR,
                                                                                      boolean saveHorizontalSpaceForSVG) {
        BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
        beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
        beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
        float charStemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        if(saveHorizontalSpaceForSVG){
            noteCharWidth = noteCharWidth * 0.5f;
        }
        Clef beamClef = findClefForNoteStop(noteStopRenderInfos.get(beamingGroup.getBegin()).getNoteStop());
        int integerBeamOffsetIndex =saveHorizontalSpaceForSVG ? 3 : 6 ;

        // -1 means no pitched note has been seen yet. A group made only of rests keeps both values
        // at -1.
        int lowestNoteIndex = -1;
        int highestNoteIndex = -1;

        for (int idx = beamingGroup.getBegin(); idx <= beamingGroup.getEnd(); idx++) {
            NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(idx);
            beamingGroupRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfo);
            NoteStop noteStop = noteStopRenderInfo.getNoteStop();
            if (noteStop.isRestStop()) {
                continue;
            }
            if (lowestNoteIndex == -1) {
                lowestNoteIndex = noteStop.getLowestNoteIndex();
            } else {
                lowestNoteIndex = Math.min(lowestNoteIndex, noteStop.getLowestNoteIndex());
            }
            if (highestNoteIndex == -1) {
                highestNoteIndex = noteStop.getHighestNoteIndex();
            } else {
                highestNoteIndex = Math.max(highestNoteIndex, noteStop.getHighestNoteIndex());
            }
        }

        int middleLineIndex = 15;
        boolean beamingStemUp = false;
        if(saveHorizontalSpaceForSVG){
            if (beamClef == Clef.G) {
                middleLineIndex = 13;
            } else if (beamClef == Clef.C) {
                middleLineIndex = 14;
            } else {
                middleLineIndex = 15;
            }
            // Stems go up when the highest note is no farther from the middle-line index than the
            // lowest one, so a tie gives stems up. For an all-rest group both sides are -1 minus
            // or plus the index, which also gives up.
            if (highestNoteIndex - middleLineIndex <= middleLineIndex - lowestNoteIndex) {
                beamingStemUp = true;
            } else {
                beamingStemUp = false;
            }

        }else {
            beamingStemUp = beamingGroup.isStemUp();
        }

        List<Float> xCoordinates = new ArrayList<>();
        List<Float> y1Coordinates = new ArrayList<>();
        List<Float> y2Coordinates = new ArrayList<>();

        for (int idx = beamingGroup.getBegin(); idx <= beamingGroup.getEnd(); idx++) {
            NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(idx);
            NoteStop noteStop = noteStopRenderInfo.getNoteStop();

            int y1EndTactLineIndex = 0;
            int y2EndTactLineIndex = 0;
            float y1 = 0;
            float y2 = 0;


            // Rests have no pitch, so their beam anchor is the middle line of the clef. That index
            // is lowered by 2 when clef line height is not reserved. middleLineIndex is recomputed
            // here on every rest, so the -2 never builds up.
            if (noteStop.isRestStop()) {
                //beam rest note stop
                if (beamClef == Clef.G) {
                    middleLineIndex = 13;
                } else if (beamClef == Clef.C) {
                    middleLineIndex = 14;
                } else {
                    middleLineIndex = 15;
                }
                if (!saveClefLineHeightForRenderIR) {
                    middleLineIndex -= 2;
                }
                y1EndTactLineIndex = middleLineIndex;
                y2EndTactLineIndex = middleLineIndex;
            } else {
                y1EndTactLineIndex = beamingStemUp ? noteStop.getLowestNoteIndex() : noteStop.getHighestNoteIndex();
                y2EndTactLineIndex = beamingStemUp ? noteStop.getHighestNoteIndex() : noteStop.getLowestNoteIndex();
            }

            float x;

            if(saveHorizontalSpaceForSVG){
                x = noteStopRenderInfo.getX();
                if(beamingStemUp){
                    x = x + noteCharWidth;
                }

            }else {
                x = noteStopRenderInfo.getX();
                // An up-stem sits on the right side of the note head, pulled back by 1.5 stem
                // widths. Down-stems stay at the head's x.
                if (beamingStemUp) {
                    x = x + noteCharWidth - 1.5f * charStemWidth;
                }
            }

            xCoordinates.add(x);

            y1 = fontFactory.getNoteHeadY(y1EndTactLineIndex, beamClef, staffYTop, staffHalfLineHeight, beamingStemUp);
            y1Coordinates.add(y1);

            y2 = fontFactory.getNoteHeadY(y2EndTactLineIndex, beamClef, staffYTop, staffHalfLineHeight, beamingStemUp);
            // 64th notes get 2 more half-lines of stem to fit their extra beams. For example, with
            // offset index 6 and a half-line of 4, the stem is 24; for a 64th it is 8 * 4 = 32.
            float beamOffset = (noteStop.getTiming() == Timing.S64TH) ? integerBeamOffsetIndex + 2 : integerBeamOffsetIndex;
            beamOffset *= staffHalfLineHeight;
            if (beamingStemUp) {
                y2 -= beamOffset;
            } else {
                y2 += beamOffset;
            }
            y2Coordinates.add(y2);
        }
        //calculate parameters for line: y = ax + b
        //find first and last coordinates:
        float xMin = xCoordinates.get(0);
        float xMax = xCoordinates.get(xCoordinates.size() - 1);
        float yAtxMin = y2Coordinates.get(0);
        float yAtxMax = y2Coordinates.get(y2Coordinates.size() - 1);
        //calculate a
        float a = (yAtxMax - yAtxMin) / (xMax - xMin);
        float maxA = 0.3f;
        if (xCoordinates.size() > 3) {
            maxA = 0.15f;
        }
        if (a > maxA) {
            a = maxA;
        } else if (a < -maxA) {
            a = -maxA;
        }

        //calculate b
        float b = yAtxMin - a * xMin;
        //adjust parameter b so that all points are at least at the line
        for (int idx = 1; idx < xCoordinates.size(); idx++) {
            float xi = xCoordinates.get(idx);
            float yi = y2Coordinates.get(idx);
            float yAtxi = a * xi + b;
            if (beamingStemUp) {
                //y must be below line!
                if (yAtxi > yi) {
                    //adjust b
                    b = yi - a * xi;
                }
            } else {
                //y stems down, y must be above line!
                if (yAtxi < yi) {
                    //adjust b
                    b = yi - a * xi;
                }
            }
        }
        //recalculate y coordinates:
        y2Coordinates.clear();
        // Stem tips are replaced by the line's y at each x. xCoordinates index idx matches
        // noteStopRenderInfos at begin + idx.
        for (int idx = 0; idx < xCoordinates.size(); idx++) {
            float xi = xCoordinates.get(idx);
            float yi = a * xi + b;
            y2Coordinates.add(yi);

            if (!saveHorizontalSpaceForSVG) {
                NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(beamingGroup.getBegin() + idx);
                NoteStop noteStop = noteStopRenderInfo.getNoteStop();

                // Records the top y of each stop: the beam when stems go up, otherwise the note
                // head. A tuplet with up-stems is raised 7 more to make room for its number.
                // noteStopTopYPositions must already have one entry per item in noteStops, because
                // set is used and not add.
                if (saveClefLineHeightForRenderIR) {
                    float topPos = (beamingStemUp) ? yi : y1Coordinates.get(idx);
                    if (beamingStemUp && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                        topPos -= 7;
                    }
                    int noteStopGlobalIndex = noteStops.indexOf(noteStop);
                    noteStopTopYPositions.set(noteStopGlobalIndex, topPos);
                }
            }
        }
        beamingGroupRenderInfo.setXCoordinates(xCoordinates);
        beamingGroupRenderInfo.setY1Coordinates(y1Coordinates);
        beamingGroupRenderInfo.setY2Coordinates(y2Coordinates);
        beamingGroupRenderInfo.setA(a);
        beamingGroupRenderInfo.setB(b);
        beamingGroupRenderInfo.setStemUp(beamingStemUp);
        return beamingGroupRenderInfo;
    }
	   
	/**
	 * Builds the beam for a drumset beaming group. For each stop it records the stem x, the
	 * note-head end of the stem (y1) and the beam end (y2). It then fits the beam line y = a * x +
	 * b through the y2 values. The group's begin..end must index into noteStopRenderInfos. An
	 * empty range makes get(0) below throw.
	 */
	private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForDrumset (
			BeamingGroup beamingGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean above) {
		
		BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
		beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
		beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		
		float stemWidth = fontFactory.getStemWidthOfFontSizePDF(getSongFormat().getStaffSize());
		float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(getSongFormat().getStaffSize());
		
		boolean stemUp = beamingGroup.isStemUp();		
		List<NoteStop> noteStops = new ArrayList<NoteStop> ();
		List<Float> x_coordinates = new ArrayList<> ();
		List<Float> y1_coordinates = new ArrayList<> ();
		List<Float> y2_coordinates = new ArrayList<> ();		
		for (int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i ++) {
			NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			beamingGroupRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfo);
			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			noteStops.add(noteStop);
			if (above) {
	   			int highestStaffIndex = -1;
	   			int lowestStaffIndex = -1;
	   			if (noteStop.isRestStop()) {
	   				// Rests have no note heads, so they use a fixed staff index. In this branch it
	   				// is 5; the other branch uses 3.
	   				highestStaffIndex = 5;
	   				lowestStaffIndex = 5;
	   			} else {
	   				for (SingleNote note : noteStop.getNotes()) {
	   					final int staffIndex = Drumset.getStaffIndexForNoteIndex(note.getIndex());
	   					if (highestStaffIndex == -1) {
	   						highestStaffIndex = staffIndex;
	   					} else {
	   						highestStaffIndex = Math.max(highestStaffIndex, staffIndex);
	   					}
	   					if (lowestStaffIndex == -1) {
	   						lowestStaffIndex = staffIndex;
	   					} else {
	   						lowestStaffIndex = Math.min(lowestStaffIndex, staffIndex);
	   					}
	   				}
	   			}
				if (stemUp) {
					x_coordinates.add(noteStopRenderInfo.getX() + noteCharWidth - 1.5f * stemWidth);
					y1_coordinates.add(Drumset.getNoteHeadY (lowestStaffIndex, staffYTop, staffHalfLineHeight));
					// The stem reaches 6 half-lines (three staff spaces) beyond the outermost
					// head. y grows downward, so subtracting moves up.
					y2_coordinates.add(Drumset.getNoteHeadY (highestStaffIndex, staffYTop, staffHalfLineHeight) - staffHalfLineHeight * 6);
				} else {
					x_coordinates.add(noteStopRenderInfo.getX() + getSongFormat().getStaffSize() * 0.055f);
					y1_coordinates.add(Drumset.getNoteHeadY(highestStaffIndex, staffYTop, staffHalfLineHeight));
					y2_coordinates.add(Drumset.getNoteHeadY (lowestStaffIndex, staffYTop, staffHalfLineHeight) + staffHalfLineHeight * 6);
				}
	   		} else {
	   			int lowestStaffIndex = -1;
	   			int highestStaffIndex = -1;
	   			if (noteStop.isRestStop()) {
	   				lowestStaffIndex = 3;
	   				highestStaffIndex = 3;
	   			} else {
	   				for (SingleNote note : noteStop.getNotes()) {
	   					final int staffIndex = Drumset.getStaffIndexForNoteIndex(note.getIndex());
	   					if (highestStaffIndex == -1) {
	   						highestStaffIndex = staffIndex;
	   					} else {
	   						highestStaffIndex = Math.max(highestStaffIndex, staffIndex);
	   					}
	   					if (lowestStaffIndex == -1) {
	   						lowestStaffIndex = staffIndex;
	   					} else {
	   						lowestStaffIndex = Math.min(lowestStaffIndex, staffIndex);
	   					}
	   				}
	   			}
				x_coordinates.add(noteStopRenderInfo.getX() + getSongFormat().getStaffSize() * 0.07f);
				y1_coordinates.add(Drumset.getNoteHeadY(highestStaffIndex, staffYTop, staffHalfLineHeight));
				y2_coordinates.add(Drumset.getNoteHeadY (lowestStaffIndex, staffYTop, staffHalfLineHeight) + staffHalfLineHeight * 6);
	   		}
		}
				
		// y = a * x + b
		final float minX = x_coordinates.get(0);
		final float maxX = x_coordinates.get(x_coordinates.size() - 1);
		final float minY = y2_coordinates.get(0);
		final float maxY = y2_coordinates.get(y2_coordinates.size() - 1);
		// Only the first and last stems set the raw slope; the stems in between are handled by the
		// b shift below. Example: y2 = 100 at x = 10 and y2 = 140 at x = 60 gives a = 0.8. With
		// three or fewer stops this is clamped to 0.3, and then b = 100 - 0.3 * 10 = 97.
		float a = (maxY - minY) / (maxX - minX);
		
		// limit the slope
		float maxSlope = x_coordinates.size() > 3 ? 0.15f : 0.3f;
		if (a > maxSlope) {
			a = maxSlope;
		} else if (a < -maxSlope) {
			a = -maxSlope;
		}
		
		float b = minY - a * minX;
		
		// Index 0 is skipped because b was just derived from it, so it already lies on the line.
		// Each later stop moves the line outward, never inward, whenever the line would cut its
		// stem short. With stems up the beam ends at or above every stem tip; with stems down, at
		// or below.
		for (int i = 1; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = y2_coordinates.get(i);
			float y2 = x * a + b;
			if ((stemUp && y2 > y) || (!stemUp && y2 < y)) {
				b = y - x * a;
			}
		}
		
		// y2 is rebuilt from the final line so every stem ends exactly on the beam.
		y2_coordinates.clear();
		for (int i = 0; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = x * a + b;
			y2_coordinates.add(y);
		}
		
		beamingGroupRenderInfo.setXCoordinates(x_coordinates);
		beamingGroupRenderInfo.setY1Coordinates(y1_coordinates);
		beamingGroupRenderInfo.setY2Coordinates(y2_coordinates);
		beamingGroupRenderInfo.setA(a);
		beamingGroupRenderInfo.setB(b);
		beamingGroupRenderInfo.setStemUp(stemUp);
		
		return beamingGroupRenderInfo;
	}
	   
	/**
	 * Builds the tuplet bracket line for a pitched track. The clef and layer mode come from the
	 * group's first stop and are used for every stop in the group. The bracket goes below only in
	 * two-layer mode and only when above is false.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForPitchInstruments (
			TupletGroup tupletGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean above) {
		
		final TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		
		final float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(getSongFormat().getStaffSize());
		
		final NoteStop noteStop = noteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop();
		final Clef clef = findClefForNoteStop(noteStop);
		final boolean twoLayerMode = isTwoLayerMode(noteStop);
		final boolean tupletBarBelow = !twoLayerMode || above ? false : true;		
		
		List<Float> x_coordinates = new ArrayList<> ();
		List<Float> y_coordinates = new ArrayList<> ();
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i ++) {
			NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			final NoteStop aNoteStop = noteStopRenderInfo.getNoteStop();
			x_coordinates.add(noteStopRenderInfo.getX());
			float y;
			if (aNoteStop.isRestStop()) {
				if (tupletBarBelow) {
					// Rests sit at fixed distances: 8 half-lines below the staff bottom, or 4
					// above the staff top.
					y = staffYBottom + 8 * staffHalfLineHeight;
				} else {
					y = staffYTop - 4 * staffHalfLineHeight;
				}
			} else {
				if (tupletBarBelow) {
					int lowestNoteIndex = aNoteStop.getLowestNoteIndex();
					float lowestNoteY = fontFactory.getNoteHeadY(lowestNoteIndex, clef, staffYTop, staffHalfLineHeight, false);
					// The bar clears the lowest head by 2 half-lines, plus 6 more when a stem is
					// drawn. It is then kept at least 4 half-lines below the staff bottom.
					y = lowestNoteY + 2 * staffHalfLineHeight;
					if (aNoteStop.useStem()) {
						y += 6 * staffHalfLineHeight;
					}
					if (y < staffYBottom + 4 * staffHalfLineHeight) {
						y = staffYBottom + 4 * staffHalfLineHeight;
					}
				} else {
					int highestNoteIndex = aNoteStop.getHighestNoteIndex();
					float highestNoteY = fontFactory.getNoteHeadY(highestNoteIndex, clef, staffYTop, staffHalfLineHeight, false);
					// The bar clears the highest head by 3 half-lines, plus 6 for an upward stem.
					// In two-layer mode that extra is always added. It is then kept at least 2
					// half-lines above the staff top.
					y = highestNoteY - 3 * staffHalfLineHeight;
					if (aNoteStop.useStem()) {
						if (twoLayerMode || aNoteStop.isStemUp(clef)) {
							y -= 6 * staffHalfLineHeight;
						}
					}
					if (y > staffYTop - 2 * staffHalfLineHeight) {
						y = staffYTop - 2 * staffHalfLineHeight;
					}
				}
			}
			y_coordinates.add(y);
		}
		
		// y = a * x + b
		final float minX = x_coordinates.get(0) - (tupletBarBelow ? noteCharWidth / 2 : 1);
		final float maxX = x_coordinates.get(x_coordinates.size() - 1) + (tupletBarBelow ? noteCharWidth : 1 + noteCharWidth);
		final float minY = y_coordinates.get(0);
		final float maxY = y_coordinates.get(y_coordinates.size() - 1);
		float a = (maxY - minY) / (maxX - minX);
		
		// limit the slope
		float maxSlope = x_coordinates.size() > 3 ? 0.15f : 0.3f;
		if (a > maxSlope) {
			a = maxSlope;
		} else if (a < -maxSlope) {
			a = -maxSlope;
		}
		
		float b = minY - a * minX;
		for (int i = 1; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = y_coordinates.get(i);
			float y2 = x * a + b;
			// As with beams, the line only moves away from the notes. A bar below moves down to
			// the lowest required y; a bar above moves up to the highest.
			if ((tupletBarBelow && y2 < y) || (!tupletBarBelow && y2 > y)) {
				b = y - x * a;
			}
		}
		
		tupletGroupRenderInfo.setX1(minX);
		tupletGroupRenderInfo.setY1(a * minX + b);
		tupletGroupRenderInfo.setX2(maxX);
		tupletGroupRenderInfo.setY2(a * maxX + b);
		// XMiddle1 and XMiddle2 lie 0.75 note widths on either side of the bracket centre. They
		// mark a gap of 1.5 note widths on the line.
		tupletGroupRenderInfo.setXMiddle1((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 - noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle1(tupletGroupRenderInfo.getXMiddle1() * a + b);
		tupletGroupRenderInfo.setXMiddle2((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 + noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle2(tupletGroupRenderInfo.getXMiddle2() * a + b);
		tupletGroupRenderInfo.setA(a);
		tupletGroupRenderInfo.setB(b);
		tupletGroupRenderInfo.setTupletBarBelow(tupletBarBelow);
		
		return tupletGroupRenderInfo;
	}
	   
	/**
	 * This is the drumset version of the tuplet bracket. Heights come from Drumset staff indices
	 * instead of the clef, and the above flag alone sets the side. The clef is used only to ask
	 * whether a stem points up.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForDrumset (
			TupletGroup tupletGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean above) {
		
		TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		
		final float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(getSongFormat().getStaffSize());
		
		NoteStop firstNoteStop = noteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop();
		final Clef clef = findClefForNoteStop(firstNoteStop);
		
		List<Float> x_coordinates = new ArrayList<> ();
		List<Float> y_coordinates = new ArrayList<> ();
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i ++) {
			NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			x_coordinates.add(noteStopRenderInfo.getX());
			float y;
			if (noteStop.isRestStop()) {
				if (!above) {
					y = staffYBottom + 8 * staffHalfLineHeight;
				} else {
					y = staffYTop - 4 * staffHalfLineHeight;
				}
			} else {
				if (!above) {
					int lowestNoteIndex = Drumset.getNoteIndexHasLowestStaffIndex(noteStop);
					int staffIndex = Drumset.getStaffIndexForNoteIndex(lowestNoteIndex);
					float lowestNoteY = Drumset.getNoteHeadY (staffIndex, staffYTop, staffHalfLineHeight);
					y = lowestNoteY + 2 * staffHalfLineHeight;
					if (noteStop.useStem()) {
						y += 6 * staffHalfLineHeight;
					}
					if (y < staffYBottom + 4 * staffHalfLineHeight) {
						y = staffYBottom + 4 * staffHalfLineHeight;
					}
				} else {
					int highestNoteIndex = Drumset.getNoteIndexHasHighestStaffIndex(noteStop);
					int staffIndex = Drumset.getStaffIndexForNoteIndex(highestNoteIndex);
					float highestNoteY = Drumset.getNoteHeadY (staffIndex, staffYTop, staffHalfLineHeight);
					y = highestNoteY - 3 * staffHalfLineHeight;
					if (noteStop.useStem()) {
						if (isTwoLayerMode(noteStop) || noteStop.isStemUp(clef)) {
							y -= 6 * staffHalfLineHeight;
						}
					}
					if (y > staffYTop - 2 * staffHalfLineHeight) {
						y = staffYTop - 2 * staffHalfLineHeight;
					}
				}
			}
			y_coordinates.add(y);
		}
		
		// y = a * x + b
		float minX = x_coordinates.get(0) - (above ? 1 : noteCharWidth / 2);
		float maxX = x_coordinates.get(x_coordinates.size() - 1) + (above ? 1 + noteCharWidth : noteCharWidth);
		float minY = y_coordinates.get(0);
		float maxY = y_coordinates.get(y_coordinates.size() - 1);
		float a = (maxY - minY) / (maxX - minX);
		
		// limit the slope
		float maxSlope = x_coordinates.size() > 3 ? 0.15f : 0.3f;
		if (a > maxSlope) {
			a = maxSlope;
		} else if (a < -maxSlope) {
			a = -maxSlope;
		}
		
		float b = minY - a * minX;
		for (int i = 1; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = y_coordinates.get(i);
			float y2 = x * a + b;
			if ((above && y2 > y) || (!above && y2 < y)) {
				b = y - x * a;
			}
		}
		
		tupletGroupRenderInfo.setX1 (minX);
		tupletGroupRenderInfo.setY1 (a * minX + b);
		tupletGroupRenderInfo.setX2 (maxX);
		tupletGroupRenderInfo.setY2 (a * maxX + b);
		tupletGroupRenderInfo.setXMiddle1 ((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 - noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle1 (tupletGroupRenderInfo.getXMiddle1() * a + b);
		tupletGroupRenderInfo.setXMiddle2 ((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 + noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle2 (tupletGroupRenderInfo.getXMiddle2() * a + b);
		tupletGroupRenderInfo.setA (a);
		tupletGroupRenderInfo.setB (b);
		tupletGroupRenderInfo.setTupletBarBelow (!above);

		return tupletGroupRenderInfo;
	}
	   
	/**
	 * Looks up the clef for a stop. Layer 1 searches noteStops and any other layer searches
	 * noteStops2; each index maps to the same index in the matching clef list. A stop found in
	 * neither list falls back to G. An entry in the grace-note map always overrides both.
	 */
	private Clef findClefForNoteStop (NoteStop noteStop) {
		Clef clef = Clef.G;
		if (noteStop.getLayer() == 1) {
			int index = noteStops.indexOf(noteStop);
			if (index != -1) {
				clef = clefsForNoteStops.get(index);
			}
		} else {
			int index = noteStops2.indexOf(noteStop);
			if (index != -1) {
				clef = clefsForNoteStops2.get(index);
			}
		}
		//check if the noteStop is grace noteStop
		if (clefsForGraceNoteStopsMapping.containsKey(noteStop)) {
			clef = clefsForGraceNoteStopsMapping.get(noteStop);
		}
		return clef;
	}
	   
	/**
	 * Splits the stops into maximal runs of consecutive stops whose duration, in 1920ths, is no
	 * longer than the given timing. Any longer stop closes the open run and belongs to no group. A
	 * run still open at the last stop is closed there. Single-stop runs give begin == end, and
	 * empty input gives no groups. Example: with an eighth timing, stops eighth, eighth, quarter,
	 * sixteenth give groups 0..1 and 3..3.
	 */
	private List<BeamingGroup> calculateBeamingGroupsOfTiming (
			Timing timing, List<NoteStopRenderInfo> noteStopRenderInfos) {
		
		final short numOf1920OfTiming = MusicTheoryHelper.getNumOf1920thsForTiming(timing);
		final List<BeamingGroup> beamingGroups = new ArrayList<BeamingGroup> ();
		int begin = -1;
		for (int i = 0; i < noteStopRenderInfos.size(); i ++) {
			final NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			short numOf1920 = MusicTheoryHelper.getNumOf1920thsForTiming(noteStopRenderInfo.getNoteStop().getTiming());
			if (numOf1920 > numOf1920OfTiming) { //beaming group will not cover this note
				if (begin != -1) {
					BeamingGroup beamingGroup = new BeamingGroup();
					beamingGroup.setBegin(begin);
					beamingGroup.setEnd(i - 1);
					beamingGroups.add(beamingGroup);
				}
				begin = -1;
			} else {
				if (begin == -1) {
					begin = i;
				}
				if (i == noteStopRenderInfos.size() - 1) { // last one
					BeamingGroup beamingGroup = new BeamingGroup();
					beamingGroup.setBegin(begin);
					beamingGroup.setEnd(i);
					beamingGroups.add(beamingGroup);
				}
			}
		}
		
		return beamingGroups;
	}
	   
	public MusicStaffRenderInfo getMusicStaffRenderInfo () {
		return musicStaffRenderInfo;
	}
	   
	public String getStaffSignature() {
		return staffSignature;
	}

	public void setStaffSignature (String staffSignature) {
		this.staffSignature = staffSignature;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public NoteTrack getTrack() {
		return track;
	}

	public void setTrack(NoteTrack track) {
		this.track = track;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Clef getStaffClef() {
		return staffClef;
	}

	public void setStaffClef (Clef staffClef) {
		this.staffClef = staffClef;
	}
	   
	public Tone getTone() {
		return tone;
	}

	public void setTone(Tone tone) {
		this.tone = tone;
	}

	public TimeSignature getTimeSignature() {
		return timeSignature;
	}

	public void setTimeSignature (TimeSignature timeSignature) {
		this.timeSignature = timeSignature;
	}

	public boolean isFirstStaff() {
		return firstStaff;
	}

	public void setFirstStaff(boolean topStaff) {
		this.firstStaff = topStaff;
	}

	public boolean isLastStaff() {
		return lastStaff;
	}

	public void setLastStaff(boolean lastStaff) {
		this.lastStaff = lastStaff;
	}

	public boolean isShowTimeSignatureForEmptyFirstStaff() {
		return showTimeSignatureForEmptyFirstStaff;
	}

	public void setShowTimeSignatureForEmptyFirstStaff (boolean showTimeSignatureForEmptyFirstStaff) {
		this.showTimeSignatureForEmptyFirstStaff = showTimeSignatureForEmptyFirstStaff;
	}

	public boolean isDrawAboveStaffConnector() {
		return drawAboveStaffConnector;
	}

	public void setDrawAboveStaffConnector(boolean drawAboveStaffConnector) {
		this.drawAboveStaffConnector = drawAboveStaffConnector;
	}

	public boolean isDrawBelowStaffConnector() {
		return drawBelowStaffConnector;
	}

	public void setDrawBelowStaffConnector(boolean drawBelowStaffConnector) {
		this.drawBelowStaffConnector = drawBelowStaffConnector;
	}

	public int getMeasureLineNumber() {
		return measureLineNumber;
	}

	public void setMeasureLineNumber(int measureLineNumber) {
		this.measureLineNumber = measureLineNumber;
	}

	public List<NoteStop> getNoteStops() {
		return noteStops;
	}

	public void setNoteStops (List<NoteStop> noteStops) {
		this.noteStops = noteStops;
	}

	public List<Float> getNoteStopRenderPositions() {
		return noteStopRenderPositions;
	}

	public void setNoteStopRenderPositions (List<Float> noteStopRenderPositions) {
		this.noteStopRenderPositions = noteStopRenderPositions;
	}

	public List<NoteStop> getNoteStops2() {
		return noteStops2;
	}
	   
	public void setNoteStops2 (List<NoteStop> noteStops2) {
		this.noteStops2 = noteStops2;
	}

	public List<Float> getNoteStopRenderPositions2() {
		return noteStopRenderPositions2;
	}
	   
	public void setNoteStopRenderPositions2 (List<Float> noteStopRenderPositions2) {
		this.noteStopRenderPositions2 = noteStopRenderPositions2;
	}

	public SongFormat getSongFormat() {
		return songFormat;
	}

	public void setSongFormat(SongFormat songFormat) {
		this.songFormat = songFormat;
	}
}
