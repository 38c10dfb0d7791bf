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
}
