package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.model.ScoreRect;
import app.model.Articulation2;
import app.model.Measure;
import music.Localization;
import app.model.Mood;
import app.model.FingeringSolver;
import app.model.InstrumentTables;
import app.model.DrumMap;
import app.model.GradualChange;
import app.model.Chord;
import app.model.Instrument;
import app.model.Staff;
import app.model.OctaveSign;
import app.model.Duration;
import app.model.NoteType;
import app.model.SlurType;
import app.model.RangeState;
import app.model.Score;
import app.model.KeySignature;

import com.sc.scorecreator.SongEditingActivity;

import app.util.ListUtils;

import app.ui3.AppSettings;
import app.ui3.NotationFontMetrics;
import app.ui3.AdSignalUtils;

import app.layout.BeamGroup;
import app.layout.LayoutOptions;
import app.layout.Anchor;
import app.layout.StaffRenderInfo;
import app.layout.NoteEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


import app.input.AppUtils;

import app.util.DurationKind;
import android.graphics.DashPathEffect;
import android.widget.AbsoluteLayout;
import app.model.Ornament;
import app.model.PedalType;
import app.layout.LineFit2;
import android.graphics.RectF;
import app.model.ModelComparator;
import strings.StringHelpers;
import app.ui3.SelectionIcons;
import app.ui3.SystemLayout;
import app.ui3.CapoFormatter;
import app.layout.Annotation;
import java.util.Collections;
import app.model.Note;
import app.model.Accidental;
import app.ui.ActionDispatcher;
import com.sc.scorecreator.R;
import app.ui3.ListHolder;
import app.ui3.TabDrawer;
import app.ui3.ViewLayout;
import app.dialog.TextLabel;
import app.model.BarlineType;
import app.model.ChordSymbol;
import app.model.FillType;
import app.model.SongSettings;
import app.ads.ComparatorByKind;

import app.layout.BeamGroup2;
import app.layout.LineFit;
import app.layout.BeamRule;
import app.layout.NoteLayout;
import app.layout.LineFitter;
import java.util.Iterator;
import app.layout.TabNoteHit;
import app.layout.BeamGroup2;
import app.layout.NoteEntry;
import app.layout.LayoutOptions;
import app.layout.BeamGroup;
import app.layout.TextItem;

/**
 * A TextView used as a drawing surface for one staff line. Nothing here sets text. Several methods
 * cast getLayoutParams() to AbsoluteLayout.LayoutParams and read or write its x, y, width and
 * height, so the view has to sit in an AbsoluteLayout with those params set before it is drawn or
 * laid out.
 */
public class UIMusicStaff extends TextView {
    public static final int DEFAULT_STAFF_COLOR = Color.rgb(41, 102, 168);
    public static int defaultLineCount = 5;
    public boolean drawLedgerLines;
    /**
     * Clef of each second-voice chord, index-aligned with noteStops2 and noteStopRenderPositions2.
     * setMusicStaffRenderInfo fills it from each column's measure staffType. The second-voice
     * passes (slurs, ties, glissandos, computeLineInfo, getChordClef) read it where the
     * first-voice code reads noteStopClefs.
     */
    public ArrayList<Mood> bottomGlyphs;
    /**
     * Set by hitTestNote when the touch is at least one half-space (lineSpacing2) above the top
     * line; belowStaff is the matching flag for a touch that far below the bottom line. Each
     * hitTestNote call that gets past its range checks clears both flags before testing.
     */
    public boolean aboveStaff;
    /**
     * One ListHolder per measure of this line, in the order of measures, whose items are the x
     * positions of that measure's beat grid. findNoteIndexAt steps through them, and
     * collectLyricBounds indexes them with a chord symbol's halfBeatIndex; both check the measure
     * index against the list size first.
     */
    public List<ListHolder> measureBeatDividerPositions;
    public HashMap noteBounds;
    /**
     * Upper extent of each first-voice chord, index-aligned with noteStops.
     * setMusicStaffRenderInfo appends one value per chord, layoutPitchedBeamGroup then overwrites
     * the values of beamed chords, and getNoteStopLeftX reads them to place text above the chord.
     */
    public ArrayList dotList;
    /**
     * Lower extent of each first-voice chord, index-aligned with noteStops and filled next to
     * dotList in setMusicStaffRenderInfo: 0 for a beamed chord, staffBottom for a rest, otherwise
     * the lowest head's y, pushed 6 half-spaces lower when the stem points down.
     */
    public ArrayList noteStopRightPositions;
    public boolean belowStaff;
    /**
     * Set by setMusicStaffRenderInfo. Format heights 4 to 16 take a width measured per height from
     * fontMetrics; any other height takes density * height * 1.833.
     */
    public float barlineOffset;
    public boolean drawAboveBarLineConnector;
    /**
     * The first column's leftPadding, stored by setMusicStaffRenderInfo. drawEndings starts the
     * continuation of an ending carried over from the previous line at this x.
     */
    public float firstMeasureOffset;
    public boolean drawBelowBarLineConnector;
    public float beamSlope;
    public boolean activeVoiceFlag;
    /**
     * Distance from the top staff line to the bottom one, 6 * format height * density.
     * drawRepeatedGlyph steps its copies by this amount.
     */
    public float lineSpacing;
    public boolean hasSelection;
    public float staffTop;
    /**
     * Created by drawAccent together with path on the first call and kept for later calls;
     * drawAccent changes its stroke width and style on every call.
     */
    public Paint paint;
    /**
     * The middle line's y. computeLineInfo compares how far the chords reach above and below it to
     * decide which side a curve goes.
     */
    public float staffMiddleY;
    public Path path;
    public float staffBottom;
    /**
     * Label and time annotation for the placeholder measure after the track's last bar.
     * updateAccidentalAnnotation resets it to null on each call and fills it only when the waiting
     * measure's clef, key or time differs from the active selection's.
     */
    public LayoutOptions waitingMeasureRenderInfo;
    /**
     * Half the gap between two staff lines (lineSpacing / 8). Almost every vertical offset in this
     * class is a multiple of it: consecutive staff steps are one apart, stems are 6 long, and slur
     * and tie arcs clear the heads by 1 to 1.5.
     */
    public float lineSpacing2;
    public boolean hasPendingMark;
    /**
     * Gives the string and fret of each note through getFingering. While it is null,
     * hasActiveNotes is false, so the staff is not treated as tab, and layoutNoteHeads and
     * addTabNoteTexts add nothing.
     */
    public FingeringSolver measureLayout;
    /**
     * Start x of each column, plus one extra entry at staffRight added after the last column, so
     * it holds one more value than there are columns. drawSignatureChanges reads the start of
     * column i from it.
     */
    public ArrayList measureStartPositions;
    public float staffRight;
    /**
     * First-voice chords of the line in drawing order. noteStopRenderPositions, noteStopClefs,
     * dotList, noteStopRightPositions and noteList are kept index-aligned with it, so code that
     * adds or removes a chord here has to do the same in those lists.
     */
    public List<Chord> noteStops;
    /**
     * Extra space that getLeftMargin adds to the first string's y.
     */
    public float padding;
    /** How far the editor moves the staff down for the chord names and octave signs above it and the staves before it. */
    public int rise;
    /**
     * The top of the chord names over the line, where ScoreLayout puts them in the editor and
     * StaffRenderer on the page: a jump text or marking without room beside them stands above it.
     */
    public float namesTop = Float.MAX_VALUE;
    /** How far the room under this staff and the staves above it has grown (ScoreLayout.roomBelow). */
    public int sink;
    /**
     * X of each first-voice chord, the column's start plus the entry's x within it, index-aligned
     * with noteStops.
     */
    public List<Float> noteStopRenderPositions;
    public ArrayList pendingNotes;
    public NotationFontMetrics fontMetrics;
    /**
     * Second-voice chords, index-aligned with noteStopRenderPositions2, bottomGlyphs and beamList.
     */
    public List<Chord> noteStops2;
    /**
     * The highlight value of each first-voice entry, index-aligned with noteStops; beamList holds
     * the same values for the second voice.
     */
    public List noteList;
    public ArrayList beamList;
    public HashMap renderCache;
    public List visibleNotes;
    public String label;
    /**
     * Measures of this line's columns in order, skipping columns without a measure. The capo,
     * next-measure and grid helpers use it to find where the line sits in the track.
     */
    public ArrayList measures;
    /**
     * The editor, or null for a staff drawn for print. findTie returns null when this is null, and
     * that keeps the comparisons of anchors with activity.editState.helper from being reached on a
     * print staff.
     */
    public SongEditingActivity activity;
    /**
     * X of each column's start, including 0 for the first column and excluding staffRight.
     * hitTestNote searches it for the last barline left of a touch, and the tab staff draws a line
     * at every entry after the first.
     */
    public ArrayList<Float> barlineXs;
    public StaffRenderInfo staffRenderInfo;
    /**
     * Format of the staff: height picks sizes and offsets, baseline places the staff vertically,
     * and top is read by pastCollisions. setMusicStaffRenderInfo reads it, so setSongFormat must
     * come first.
     */
    public ScoreRect songFormat;
    public String caption;
    public int staffIndex;
    public Staff track;
    public boolean drawWaitingMeasure;
    public Instrument instrument;
    public Typeface musicTypeface;
    /**
     * Music-font text size, set from stemLengthForSize(height) in setMusicStaffRenderInfo. Octave
     * signs, repeated glyphs and drawAboveStaff use it.
     */
    public float fontSize;
    public Typeface textTypeface;
    public Typeface belowTypeface;
    public Typeface boldTypeface;
    public Typeface boxedTextTypeface;
    /**
     * A fixed 12dp text size for the measure number and drawCenteredText.
     */
    public float fontSize2;
    public int textColor;
    public int selectedColor;
    public int highlightColor;
    /**
     * The clef of the staff as a whole. NEUTRAL switches beams and brackets to the DrumMap
     * layouts, ties to drawTies, and the overlay to separate upper and lower parts. Individual
     * chords take their clef from the per-chord lists instead.
     */
    public Mood staffClef;
    public int altColor;
    public KeySignature tone;
    public List<Float> noteStopRenderPositions2;
    public Duration timeSignature;
    /**
     * Grace chords of the second voice (the children of its entries), with their x in cache.
     * drawStaffContent and onDraw read them next to chordNoteStops.
     */
    public ArrayList<Chord> chordNoteStops2;
    /**
     * When true, drawSignature draws the time signature from the timeSignature field. Otherwise it
     * draws one only where the first column carries a time annotation.
     */
    public boolean firstStaff;
    public boolean showGuides;
    /**
     * Chords whose entry highlight is 2 (NOTE_OUTER_SELECTED). getStyleFor draws them in altColor,
     * and that takes precedence over highlightedNotes.
     */
    public ArrayList selectedNotes;
    public boolean showBeats;
    /**
     * Grace chords whose entry highlight is 1. getNoteAlpha keeps chords in this list fully
     * opaque.
     */
    public ArrayList chordPrimaryNoteStops;
    /**
     * Beam layouts of the first voice, built by setMusicStaffRenderInfo. findBeatGroup and
     * findBeam search this list before beatGroups2, which holds the second voice's.
     */
    public ArrayList beatGroups;
    public ArrayList beatGroups2;
    /**
     * Tuplet bracket layouts of both voices, built by setMusicStaffRenderInfo. findBeamLayout
     * looks each one up through the BeamRule it was laid out for.
     */
    public ArrayList bracketLines;
    /**
     * Set by setMeasureLineNumber. onDraw draws it as the measure number above the line when it is
     * above 1, and drawMeasureTexts and markingPlace then move the first column's rehearsal mark
     * 12dp right to clear that number.
     */
    public int activeVoice;
    /**
     * Searched by findBeamLayout after bracketLines; setMusicStaffRenderInfo clears it.
     */
    public ArrayList extraMarks;
    /**
     * Copied from the editor on each setMusicStaffRenderInfo call. While it is true, getStyleFor
     * returns defaultColor for every chord.
     */
    public boolean compactMode;
    /**
     * Clef of each first-voice chord, index-aligned with noteStops and filled from each column's
     * measure staffType.
     */
    public ArrayList<Mood> noteStopClefs;
    /**
     * Starts at -1 in the two-argument constructor.
     */
    public int selectedIndex;
    public boolean touchActive;
    public boolean touchMoved;
    public boolean needsLayout;
    public boolean showTabs;
    public boolean showLyrics;
    public boolean printMode;
    /** The song a staff drawn for print (no editor) comes from. */
    public Score printSong;
    public float windowWidth;

    /**
     * Sets the touch and display flags, then runs initResources, which every later method depends
     * on for its lists, typefaces and colours.
     */
    public UIMusicStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedIndex = -1;
        touchActive = false;
        touchMoved = false;
        needsLayout = false;
        showTabs = false;
        showLyrics = false;
        printMode = false;
        windowWidth = -1.0F;
        initResources();
    }

    /**
     * True when the chord's measure has notes in both notes and auxNotes, that is, two voices.
     * Stem and tie direction then follow the chord's layer (layer 1 up) instead of whether it fits
     * the clef. A chord with no measure gives false.
     */
    public static boolean hasVoicePair(Chord entry) {
        Measure bar = entry.bar;
        return bar != null && bar.notes.size() > 0 && bar.auxNotes.size() > 0;
    }

    /**
     * Returns the width reserved for a symbol; longer symbols get a narrower width.
     */
    public static float symbolWidth(String symbol) {
        // drawHighlightLabel and getMarkerWidth use the result as a text size. One character keeps
        // the space width at size 10, and two or more are drawn 2dp smaller. An empty string takes
        // the one-character branch.
        NotationFontMetrics metrics = NotationFontMetrics.getInstance();
        float spaceWidth = metrics.spaceWidthForSize(10);
        if (symbol.length() > 1) {
            return spaceWidth - (AppSettings.density * 2);
        }
        return spaceWidth;
    }

    /**
     * Make a color semi-transparent.
     * @param baseColor the original color
     * @param alpha 0-255 alpha value
     */
    public static int withAlpha(int baseColor, int alpha) {
        // At an alpha of 255 or more the colour comes back unchanged, with its own alpha. Below
        // that, the given alpha replaces the colour's alpha rather than scaling it, so a colour
        // that was already translucent ends up with exactly this alpha.
        if (alpha >= 255) return baseColor;
        return Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * A new anti-aliased paint per call, stroked at 1dp. The curve is a cubic whose first control
     * point equals the start, so it bends one way only: toward a point pushed radius away from the
     * chord's midpoint, at right angles to the chord. For a left-to-right chord that point is
     * above when upward is true and below when it is false.
     */
    public static void drawSlur(Canvas canvas, float x1, float y1, float x2, float y2, boolean upward, int color, float radius) {
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(AppSettings.density);
        Path path = new Path();
        float midx = ((x2 - x1) / 2f) + x1;
        float midy = ((y2 - y1) / 2f) + y1;
        // The chord's angle goes to degrees and back to radians with 90 subtracted, giving the
        // direction at right angles to it. For (0,0) to (100,0) the angle is 0 and the normal is
        // -90 degrees, so with radius 10 upward the control point is (50,-10), above the chord in
        // canvas coordinates.
        double rotationInDegrees = Math.atan2(midy - y1, midx - x1) * (180.0 / Math.PI);
        double r_ = Math.toRadians(rotationInDegrees - 90);
        double rH = upward ? radius : -radius;
        float tempx = midx;
        float tempy = midy;
        midx = (float) ((Math.cos(r_) * rH) + tempx);
        midy = (float) ((Math.sin(r_) * rH) + tempy);
        path.moveTo(x1, y1);
        // Because the start and the first control point coincide, the curve reaches only part of
        // the control point's height, and its peak lies nearer the start. In the example above, at
        // t = 0.5 the curve is at (31.25, -3.75).
        path.cubicTo(x1, y1, midx, midy, x2, y2);
        canvas.drawPath(path, paint);
    }

    /**
     * A one-off paint per call with anti-aliasing, so colour, typeface and size do not carry over
     * into other drawing. y is the text baseline.
     */
    public static void drawText(Canvas canvas, String text, float x, float y, int color, Typeface typeface, float textSize) {
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        canvas.drawText(text, x, y, paint);
    }

    /** Checks whether the first note of the next measure has the given barre value. */
    public static boolean isNextMeasureStartingAt(UIMusicStaff staff, int barre) {
        // Finds the bar after this line's last measure in the track. It returns false when there
        // is no track or measure, when the last measure is not among the track's bars, when that
        // measure is the track's last bar, or when the next bar has no notes. Otherwise it
        // compares that bar's first chord's barre with the value given.
        if (staff.track == null || staff.measures.isEmpty()) return false;
        int lastIdx = staff.track.bars.indexOf(staff.measures.get(staff.measures.size() - 1));
        if (lastIdx < 0 || lastIdx + 1 >= staff.track.bars.size()) return false;
        List nextNotes = ((Measure) staff.track.bars.get(lastIdx + 1)).notes;
        return !nextNotes.isEmpty() && ((Chord) nextNotes.get(0)).barre == barre;
    }

    /** Drum notes are shifted by 8 positions. */
    public static int topLineOf(Chord note, boolean isDrum) {
        // For a pitched chord the highest pitch serves as its staff position.
        // layoutPitchedBeamGroup takes the drum branch only for grace notes on a neutral clef,
        // which it lays out as on a G clef.
        if (isDrum) {
            return DrumMap.maxLine(note) + 8;
        }
        return note.getMaxPitch();
    }

    public static int bottomLineOf(Chord note, boolean isDrum) {
        // Counterpart of topLineOf: the lowest pitch, or for a drum chord the lowest DrumMap line
        // plus 8.
        if (isDrum) {
            return DrumMap.minLine(note) + 8;
        }
        return note.getMinPitch();
    }

    public static void drawBarline(Canvas canvas, float x, float top, float bottom, Paint paint) {
        // The stroke width is saved and restored around the 2.4dp thick line, so callers such as
        // drawBarlines and drawRepeatDots can keep using the same paint for thin lines.
        float oldWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(2.4f * AppSettings.density);
        canvas.drawLine(x, top, x, bottom, paint);
        paint.setStrokeWidth(oldWidth);
    }

    private float getSongSignatureWidth() {
        // Sums text widths from measureTextWidth at the format height. First comes the clef
        // character and key letter together. On the first staff it then adds either the single
        // special time-signature character, when getSpecialChar gives one, or the wider of the
        // encoded numerator and denominator, since those stand stacked.
        Mood clef = staffClef;
        KeySignature key = tone;
        Duration signature = timeSignature;
        boolean first = firstStaff;
        float st = songFormat.height;
        float total = measureTextWidth("'" + AdSignalUtils.toneChar(clef, Instrument.GUITAR) + AdSignalUtils.getLetterForKey(key, clef), st);
        if (first) {
            char sign = AdSignalUtils.getSpecialChar(signature);
            if (sign != 0) {
                total += measureTextWidth("" + sign, st);
            } else {
                String beatsText = AdSignalUtils.encodeTwoDigits(signature.numerator);
                String beatUnitText = AdSignalUtils.encodeLogChar(signature.denominator);
                total += Math.max(measureTextWidth(beatsText, st), measureTextWidth(beatUnitText, st));
            }
        }
        return total;
    }

    /**
     * Group consecutive beamable notes into beam groups.
     */
    public static ArrayList<BeamGroup> groupBeams(NoteType beamLevel, List notes) {
        // Works in ticks from Localization.noteValueTicks: an entry joins a group when its value
        // is no longer than beamLevel's. Start and end are inclusive indices into notes. With the
        // sixteenth level and values eighth, 16th, 16th, eighth, 16th, the groups are 1..2 and
        // 4..4. drawStaff and drawBeam draw a one-entry group as a short stub.
        short beamThreshold = Localization.noteValueTicks(beamLevel);
        ArrayList<BeamGroup> result = new ArrayList<>();

        int groupStart = -1;
        for (int i = 0; i < notes.size(); i++) {
            NoteEntry entry = (NoteEntry) notes.get(i);
            short value = Localization.noteValueTicks(entry.chord.noteValue);
            if (value <= beamThreshold) {
                if (groupStart == -1) {
                    groupStart = i;
                }
                // A run still open at the last entry is closed here. A non-beamable entry closes a
                // run in the branch below, which is why end is i - 1 there.
                if (i == notes.size() - 1) {
                    BeamGroup group = new BeamGroup();
                    group.start = groupStart;
                    group.end = i;
                    result.add(group);
                    groupStart = -1;
                }
            } else if (groupStart != -1) {
                // Group ended by a non-beamable note
                BeamGroup group = new BeamGroup();
                group.start = groupStart;
                group.end = i - 1;
                result.add(group);
                groupStart = -1;
            }
        }
        return result;
    }

    /** Check if measure contains a given note (main or aux). */
    public static boolean containsNote(Measure cell, ArrayList targetNote) {
        // Only the first element of the list is looked up, in both the main and aux notes; an
        // empty list gives false.
        if (targetNote.size() == 0) return false;
        Chord note = (Chord) targetNote.get(0);
        return cell.notes.contains(note) || cell.auxNotes.contains(note);
    }

    public static float measureTextWidth(String text, float targetHeight) {
        // Ink width from getTextBounds, so side bearings are not counted. It is measured in the
        // parts typeface at stemLengthForSize(targetHeight), the size setMusicStaffRenderInfo
        // gives fontSize for that height.
        Paint paint = new Paint();
        Rect bounds = new Rect();
        NotationFontMetrics metrics = NotationFontMetrics.getInstance();
        paint.setTypeface(metrics.partsTypeface);
        float stemHeight = metrics.stemLengthForSize(targetHeight);
        paint.setTextSize(stemHeight);
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public static String tupletNumber(int kind) {
        // Ordinals 1 to 5 map to the numbers drawn on tuplet brackets and beams; 0 and any other
        // ordinal give an empty string, so nothing visible is drawn. drawStems passes a BeamRule's
        // number here and drawStaff a BeamGroup's level.
        switch (DurationKind.ordinal(kind)) {
            case 1:
                return "3";
            case 2:
                return "2";
            case 3:
                return "4";
            case 4:
                return "5";
            case 5:
                return "6";
            default:
                return "";
        }
    }

    public final void drawCrescendos(Canvas canvas) {
        // Diminuendo hairpins of the first voice. Each chord with gradualChangeStop 3 ends one,
        // and the nearest earlier chord with DIMINUENDO_START begins it. ry1 and ry2 hold x
        // positions; drawTieBracket places the hairpin near the bottom of the view.
        for (int i = 0; i < noteStops.size(); i++) {
            Chord noteStop = noteStops.get(i);
            if (noteStop.gradualChangeStop == 3) {
                float ry1 = -1;
                Anchor startTie = null;
                // Look backward for the start of a gradual change
                for (int j = i - 1; j >= 0; j--) {
                    Chord startNoteStop = noteStops.get(j);
                    if (startNoteStop.gradualChange == GradualChange.DIMINUENDO_START) {
                        ry1 = noteStopRenderPositions.get(j);
                        startTie = findTie(1, startNoteStop);
                        break;
                    }
                }
                // With no start earlier on this line, the hairpin began on a previous line and is
                // drawn from 15dp into this one.
                if (ry1 == -1) {
                    ry1 = 15 * AppSettings.density;
                }
                float ry2 = noteStopRenderPositions.get(i);
                // The hairpin stops 3dp short of the chord that ends it.
                ry2 -= (3 * AppSettings.density);
                int color = textColor;

                if (startTie != null) {
                    if (startTie == activity.editState.helper)
                        color = selectedColor;
                }
                // false here makes both strokes meet at the right end; see drawTieBracket.
                drawTieBracket(canvas, false, ry1, ry2, startTie, color);
            }
        }

        // Second pass, backward from the line's end. It stops at the first end it meets, so only a
        // DIMINUENDO_START after the line's last end is drawn here, as a hairpin still open at the
        // line's end, 20dp past the last chord.
        for (int i = noteStops.size() - 1; i >= 0; i--) {
            Chord noteStop = noteStops.get(i);
            if (noteStop.gradualChangeStop == 3) {
                break;
            }
            if (noteStop.gradualChange == GradualChange.DIMINUENDO_START) {
                float ry1 = noteStopRenderPositions.get(i);
                float ry2 = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
                ry2 += (20 * AppSettings.density);
                Anchor endTie = findTie(1, noteStop);
                int color = textColor;

                if (endTie != null) {
                    if (endTie == activity.editState.helper)
                        color = selectedColor;
                }
                // true leaves the right end 4dp open, continuing onto the next line.
                drawTieBracket(canvas, true, ry1, ry2, endTie, color);
                break;
            }
        }
    }

    public final boolean hasActiveNotes() {
        // The tab-staff test used by the draw and touch helpers: a fingering solver is set, there
        // is a track, its getRepeatCount is not 1, and its instrument has strings.
        // drawStaffContent draws fret numbers only when this holds, and drawPedalMarks2 draws only
        // when it does not.
        return measureLayout != null && track != null && track.getRepeatCount() != 1 && InstrumentTables.getStringCount(track.instrument) > 0;
    }

    public final void drawVoltaBracket(Canvas canvas, boolean first, float x, float width, boolean closed) {
        // The vertical stroke runs from 5dp above the top line up to 18dp from the view's top, and
        // the horizontal one runs at 18dp across the given width. A closed bracket gets the same
        // vertical stroke at its right end. The number is 1 for a first ending and 2 otherwise, at
        // a 27dp baseline, 1dp in. The paint keeps its default colour.
        Paint paint = new Paint();
        paint.setStrokeWidth(AppSettings.density);
        float unit = AppSettings.density;
        canvas.drawLine(x, staffTop - unit * 5, x, unit * 18, paint);
        float top = AppSettings.density * 18;
        float right = x + width;
        canvas.drawLine(x, top, right, top, paint);
        if (closed) {
            float closeUnit = AppSettings.density;
            canvas.drawLine(right, closeUnit * 18, right, staffTop - closeUnit * 5, paint);
        }
        String text = first ? "1" : "2";
        float textSize = fontMetrics.spaceWidthForSize(songFormat.height);
        float textUnit = AppSettings.density;
        drawText(canvas, text, 1.0f * textUnit + x, textUnit * 27, textColor, textTypeface, textSize);
    }

    public final void initResources() {
        // Creates the typefaces, colours and every list and map that the drawing, layout and touch
        // code reads. setMusicStaffRenderInfo only clears these lists, so this has to run before
        // it, as the two-argument constructor arranges.
        fontMetrics = NotationFontMetrics.getInstance();
        musicTypeface = fontMetrics.partsTypeface;
        textTypeface = fontMetrics.getCarlitoForStyle(false, true);
        belowTypeface = fontMetrics.getCarlitoForStyle(false, false);
        boldTypeface = fontMetrics.getCarlitoForStyle(true, false);
        boxedTextTypeface = fontMetrics.getCarlitoForStyle(false, true);
        // fmm, boldFont and boldTypeface2 hold the same metrics and bold typeface under the names
        // other methods read.
        fmm = fontMetrics;
        boldFont = boldTypeface;
        boldTypeface2 = boldTypeface;
        textColor = Color.BLACK;
        defaultColor = textColor;
        selectedColor = getContext().getColor(com.sc.scorecreator.R.color.sc_selected_note);
        highlightColor = Color.BLUE;
        altColor = getContext().getColor(com.sc.scorecreator.R.color.sc_playing_note);

        measureStartPositions = new ArrayList<>();
        noteStops = new ArrayList<>();
        pendingNotes = new ArrayList<>();
        noteStopRenderPositions = new ArrayList<>();
        dotList = new ArrayList<>();
        noteStopRightPositions = new ArrayList<>();
        noteStops2 = new ArrayList<>();
        beamList = new ArrayList<>();
        noteList = new ArrayList<>();
        noteStopRenderPositions2 = new ArrayList<>();
        chordNoteStops2 = new ArrayList<>();
        selectedNotes = new ArrayList<>();
        chordPrimaryNoteStops = new ArrayList<>();
        beatGroups = new ArrayList<>();
        beatGroups2 = new ArrayList<>();
        bracketLines = new ArrayList<>();
        extraMarks = new ArrayList<>();
        noteStopClefs = new ArrayList<>();
        bottomGlyphs = new ArrayList<>();
        measureBeatDividerPositions = new ArrayList<>();
        renderCache = new HashMap<>();
        noteBounds = new HashMap<>();
        measures = new ArrayList<>();
        barlineXs = new ArrayList<>();
        highlightedNotes = new ArrayList<>();
        chordNoteStops = new ArrayList<>();
        cache = new HashMap<>();
        clefOverrides = new HashMap<>();
    }

    public final void drawVoltaContinuation(Canvas canvas, float x, float width) {
        // The part of an ending bracket carried over from the previous line: only the top stroke
        // and the closing stroke at the right end, with no opening stroke and no number.
        Paint paint = new Paint();
        paint.setStrokeWidth(AppSettings.density);
        float unit = AppSettings.density;
        float right = x + width;
        canvas.drawLine(x, unit * 18, right, unit * 18, paint);
        float sideUnit = AppSettings.density;
        canvas.drawLine(right, sideUnit * 18, right, staffTop - sideUnit * 5, paint);
    }

    public final boolean isTouchInActiveRange(PointF pt) {
        // On a tab staff, true when y lies between half a string gap above the first string and
        // half a gap below the last; getLeftMargin supplies the first string's y, as in
        // drawStaffContent. Six strings, lineSpacing2 5 (a gap of 15) and a margin of 40 give 32.5
        // to 122.5. Any other staff gives false.
        if (hasActiveNotes()) {
            float y1 = getLeftMargin() - (getStaffSpan() / 2);
            float y2 = getLeftMargin() + ((InstrumentTables.getStringCount(track.instrument) - 1) * getStaffSpan()) + (getStaffSpan() / 2);
            if (pt.y >= y1 && pt.y <= y2)
                return true;
        }
        return false;
    }

    public final void drawAccent(Canvas canvas, float x) {
        // Draws a stroked L-shaped line, down the right side and then back left along the bottom,
        // and a filled triangle pointing left at its foot. It starts 1.2 half-spaces right of x
        // and lies between 2 and 5 half-spaces below the top line. The stroke is the larger of
        // 1.2dp and 0.35 half-spaces.
        float sp = lineSpacing2;
        float headWidth = 1.2f * sp;
        float startX = x + headWidth;
        float tip = 3.2f * sp;
        float tipX = startX + tip;
        float topBody = staffTop + (2f * sp);
        float bodyBottom = staffTop + (5f * sp);
        float wedge = 0.9f * sp;

        // The shared paint and path are created on the first call only; later calls reset the path
        // and reuse both.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getContext().getColor(com.sc.scorecreator.R.color.sc_accent_text));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            path = new Path();
        }

        paint.setStrokeWidth(Math.max(1.2f * AppSettings.density, 0.35f * sp));
        paint.setStyle(Paint.Style.STROKE);
        path.reset();
        path.moveTo(tipX, topBody);
        path.lineTo(tipX, bodyBottom);
        path.lineTo(startX + wedge, bodyBottom);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(startX, bodyBottom);
        path.lineTo(startX + wedge * 1.5f, bodyBottom - wedge);
        path.lineTo(startX + wedge * 1.5f, bodyBottom + wedge);
        path.close();
        canvas.drawPath(path, paint);
    }

    public final boolean hasTripleRepeat() {
        // A tab staff whose track repeats 3 times. getLeftMargin then returns staffTop, onDraw
        // skips the five-line staff and its helpers, and drawStaffContent draws barlines and time
        // signatures over the strings.
        return hasActiveNotes() && track.getRepeatCount() == 3;
    }

    public final void drawTimeNumber(Canvas canvas, int value, float x) {
        // The measure number, 8dp above the top line, in fontSize2.
        String text = ListUtils.formatValue(value, "");
        float y = staffTop - (8 * AppSettings.density);
        drawText(canvas, text, x, y, textColor, textTypeface, fontSize2);
    }

    public final void drawLyric(Canvas canvas, String text, float x) {
        // A lyric at a fixed 8dp baseline from the view's top, in the bold typeface at the space
        // width for the format height.
        NotationFontMetrics metrics = fontMetrics;
        float formatHeight = songFormat.height;
        float textSize = metrics.spaceWidthForSize(formatHeight);
        float y = 8 * AppSettings.density;
        drawText(canvas, text, x, y, textColor, boldTypeface, textSize);
    }

    public final float getKeyWidth(short octave) {
        // Width of the label formatValue builds from the value with a "= " prefix, in
        // belowTypeface at the clef height size, plus 10dp. drawCapo passes a measure's width
        // field here and sets the capo text 14dp past the result.
        NotationFontMetrics metrics = fontMetrics;
        float formatHeight = songFormat.height;
        float textSize = metrics.clefHeightForSize(formatHeight);
        String label = ListUtils.formatValue(octave, "= ");
        Typeface typeface = belowTypeface;
        return AppUtils.measureTextBounds(label, typeface, textSize).width() + (10 * AppSettings.density);
    }

    public final void drawBoxedText(Canvas canvas, String text, float baseX) {
        float fontSize = fontMetrics.spaceWidthForSize(10);
        float ty = 14 * AppSettings.density;
        Typeface typeface = boxedTextTypeface;
        drawText(canvas, text, baseX, ty, textColor, typeface, fontSize);

        Rect bounds = AppUtils.measureTextBounds(text, typeface, fontSize);
        int width = bounds.width();
        int height = bounds.height();
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.6f * AppSettings.density);
        float offx = (2 * AppSettings.density);
        float offy = (2 * AppSettings.density);
        float x1 = baseX - offx;
        float y1 = ty + offy;
        float x2 = baseX - offx;
        float y2 = ty - height - offy;
        canvas.drawLine(x1, y1, x2, y2, paint);

        x2 = baseX + width + offx;
        canvas.drawLine(x2, y1, x2, y2, paint);

        x1 = baseX - offx;
        y1 = ty + offy;
        x2 = baseX + width + offx;
        y2 = ty + offy;
        canvas.drawLine(x1, y1, x2, y2, paint);

        x1 = baseX - offx;
        y1 = ty - height - offy;
        x2 = baseX + width + offx;
        y2 = ty - height - offy;
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /** Checks whether the first note of the next measure has the given span mark. */
    public final boolean containsActiveNote(int noteId) {
        // Same bar lookup as isNextMeasureStartingAt. drawPedalMarks2 uses the answer to carry a
        // let-ring or palm-mute line to the staff's right edge when the mark goes on into the next
        // line.
        if (track == null || measures.isEmpty()) return false;
        int lastIdx = track.bars.indexOf(measures.get(measures.size() - 1));
        if (lastIdx < 0 || lastIdx + 1 >= track.bars.size()) return false;
        Measure nextMeasure = (Measure) track.bars.get(lastIdx + 1);
        if (nextMeasure.notes.isEmpty()) return false;
        Chord firstNote = (Chord) nextMeasure.notes.get(0);
        return firstNote.hasSpanMark(noteId);
    }

    /**
     * Draws one music-font character at a 19dp baseline, then the repeat count 10dp to its right
     * at a 17dp baseline.
     */
    public final void drawRestSymbol(Canvas canvas, short repeat, float x) {
        char[] chars = {'q'};
        String text = new String(chars);
        Typeface symbolTypeface = fontMetrics.syncTypeface;
        float fontSize = songFormat.height;
        float symbolSize;
        // Symbol size is 7dp per format height step, from 35dp at 5 up to 112dp at 16. Height 4
        // and any height outside 5 to 16 get 28dp.
        if (fontSize != 4) {
            if (fontSize == 5) {
                symbolSize = 35 * AppSettings.density;
            } else if (fontSize == 6) {
                symbolSize = 42 * AppSettings.density;
            } else if (fontSize == 7) {
                symbolSize = 49 * AppSettings.density;
            } else if (fontSize == 8) {
                symbolSize = 56 * AppSettings.density;
            } else if (fontSize == 9) {
                symbolSize = 63 * AppSettings.density;
            } else if (fontSize == 10) {
                symbolSize = 70 * AppSettings.density;
            } else if (fontSize == 11) {
                symbolSize = 77 * AppSettings.density;
            } else if (fontSize == 12) {
                symbolSize = 84 * AppSettings.density;
            } else if (fontSize == 13) {
                symbolSize = 91 * AppSettings.density;
            } else if (fontSize == 14) {
                symbolSize = 98 * AppSettings.density;
            } else if (fontSize == 15) {
                symbolSize = 105 * AppSettings.density;
            } else if (fontSize == 16) {
                symbolSize = 112 * AppSettings.density;
            } else {
                symbolSize = 28 * AppSettings.density;
            }
        } else {
            symbolSize = 28 * AppSettings.density;
        }
        float y = 19 * AppSettings.density;
        drawText(canvas, text, x, y, textColor, symbolTypeface, symbolSize);

        NotationFontMetrics metrics = fontMetrics;
        float valueSize = metrics.clefHeightForSize(fontSize);
        String label = ListUtils.formatValue(repeat, "= ");
        float x2 = x + (10 * AppSettings.density);
        float y2 = 17 * AppSettings.density;
        Typeface valueTypeface = belowTypeface;
        drawText(canvas, label, x2, y2, textColor, valueTypeface, valueSize);
    }

    public final float drawOctaveSign(Canvas canvas, OctaveSign sign, float x, float y, float symY, float defaultWidth) {
        // 15ma and 15mb draw the sign's label text and return its width plus 3dp, which is where
        // the dashed line begins. Other signs draw one music-font character at fontSize and return
        // defaultWidth, which drawOctaveLines passes as its y8 offset for the format height.
        if (sign == OctaveSign.O15MA || sign == OctaveSign.O15MB) {
            Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setTypeface(fontMetrics.getAmaranthTypeface());

            float st = songFormat.height;
            // The text size is 90% of octaveTextSizeForSize times density. The baseline is y
            // raised by symY and lowered by half a digit's height, so the label sits centred on
            // the level symY above y.
            float textHeight = fontMetrics.octaveTextSizeForSize(st) * 0.9f * AppSettings.density;
            drawPaint.setTextSize(textHeight);

            Rect textRect = new Rect();
            String text = "1";
            drawPaint.getTextBounds(text, 0, 1, textRect);

            float offset = (textRect.height() / (float)2);
            float tx = x;
            float ty = y - symY + offset;
            drawText(canvas, sign.getLabel(), tx, ty, textColor, drawPaint.getTypeface(), drawPaint.getTextSize());
            float textWidth = drawPaint.measureText(sign.getLabel());
            return textWidth + (3 * AppSettings.density);

        } else {
            // Render the single character as a music-font string
            char sym;
            // O8VA takes one character, and every other sign reaching this branch takes the other.
            if (sign == OctaveSign.O8VA) {
                sym = '\u05d8';
            } else {
                sym = '\u05d9';
            }
            char[] chars = {sym};
            String text = new String(chars);

            drawText(canvas, text, x, y, textColor, musicTypeface, fontSize);
            return defaultWidth;
        }
    }

    /** Half transparency for notes outside the edited voice of the edited staff, unless selected. */
    public final int getNoteAlpha(Chord note, boolean secondVoice) {
        // The staff counts as edited when its track holds the editor's selected measure. dragMode
        // 1 goes with the first voice and 2 with the second. So while dragMode is 1, a
        // second-voice chord that is neither a grace primary nor selected gets 128. With no editor
        // the result is 255.
        SongEditingActivity activity = this.activity;
        if (activity != null && track != null && track.bars.contains(activity.getSelectedMeasure())
                && (secondVoice ? 2 : 1) != this.activity.dragMode
                && (note == null || !chordPrimaryNoteStops.contains(note) && !selectedNotes.contains(note))) {
            return 128;
        }
        return 255;
    }

    public int defaultColor;
    /**
     * The layout last passed to setMusicStaffRenderInfo. onDraw draws nothing while it is null,
     * and most draw helpers read its columns without checking.
     */
    public StaffRenderInfo musicStaffRenderInfo;
    public Typeface boldTypeface2;

    public final void drawOctaveLines(Canvas drawCanvas) {
        // Octave lines of the first voice, then the second voice's below-staff ones. Each run of
        // consecutive chords with the same sign gets the sign at its first chord, 5dp left of it.
        // It also gets a dashed line from the sign's end to the run's last chord when the run has
        // more than one chord and there is room past the sign.
        AbsoluteLayout.LayoutParams myLayoutParams3 = (AbsoluteLayout.LayoutParams) this.getLayoutParams();

        Paint curPaint = new Paint();
        float thickness = fontMetrics.thicknessForSize(songFormat.height);
        float[] distances = new float[2];
        distances[0] = 3 * AppSettings.density;
        distances[1] = 2 * AppSettings.density;
        // Dashes of 3dp with 2dp gaps, stroked at the format's line thickness.
        curPaint.setPathEffect(new DashPathEffect(distances, 0));
        curPaint.setStrokeWidth(thickness);

        float y8 = 0;
        float y15 = 0;

        float staffTop3 = myLayoutParams3.height;
        // These offsets are set only for heights 4 to 8. Any other height leaves y8 and y15
        // at 0, and staffTop3 stays at the full layout height.
        if (songFormat.height == 4) {
            y8 = 17 * AppSettings.density;
            y15 = 12 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 5) {
            y8 = 20 * AppSettings.density;
            y15 = 15 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 6) {
            y8 = 23 * AppSettings.density;
            y15 = 19 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 7) {
            y8 = 26 * AppSettings.density;
            y15 = 22 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        } else if (songFormat.height == 8) {
            y8 = 28 * AppSettings.density;
            y15 = 25 * AppSettings.density;

            staffTop3 -= (5 * AppSettings.density);
        }

        int curNoteStopNo = 0;
        while (curNoteStopNo < noteStops.size()) {
            {
                if (noteStops.get(curNoteStopNo).octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
                    // Finds where the run ends. With signs 8va, 8va, 8va, none from chord 0, the
                    // scan reaches chord 3, sees a different sign and steps back to 2. A run
                    // reaching the line's end stops at the last chord.
                    int finalNoteStopNo = 0;

                    // Find the last note of the run that shares this octave sign.
                    if (curNoteStopNo < (noteStops.size() - 1)) {
                        finalNoteStopNo = curNoteStopNo;
                        finalNoteStopNo++;

                        while (finalNoteStopNo < noteStops.size()) {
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

                    // The sign starts 5dp left of the run's first chord.
                    float x1 = noteStopRenderPositions.get(curNoteStopNo);
                    float x3 = 0;

                    x1 -= (5 * AppSettings.density);

                    float y1;

                    // Above-staff signs sit just above the staff and the run's notes (octaveSignY),
                    // below-staff ones just under them (octaveSignBelowY).
                    if (noteStops.get(curNoteStopNo).octaveSign.isAbove()) {
                        y1 = octaveSignY(curNoteStopNo);
                    } else {
                        y1 = octaveSignBelowY(curNoteStopNo);
                    }

                    // The returned width tells where the dashed line can start.
                    x3 = drawOctaveSign(drawCanvas, noteStops.get(curNoteStopNo).octaveSign, x1, y1, y15, y8);

                    float x2 = noteStopRenderPositions.get(finalNoteStopNo);

                    // A one-chord run, or one whose last chord is not past the sign's end, gets
                    // only the sign.
                    if ((curNoteStopNo < finalNoteStopNo) && (x2 > x1 + x3))
                    {
                        // The line, and the anchor, sit y15 above the sign's baseline.
                        float o1 = y1 - (y15);

                        Anchor a = findTie(3, noteStops.get(curNoteStopNo));
                        if (a != null)
                        {
                            // Anchors are kept in the parent's coordinates: the view's layout x
                            // and y plus the local position. The anchor goes at the line's middle.
                            a.x = myLayoutParams3.x + (x1 + x2) / 2.0f;
                            a.y = myLayoutParams3.y + o1;

                            // The highlight colour is set on the shared paint for this run
                            // only.
                            if (a == activity.editState.helper)
                                curPaint.setColor(highlightColor);
                        }

                        drawCanvas.drawLine(x1 + x3, o1, x2, o1, curPaint);
                        curPaint.setColor(defaultColor);
                    }

                    // The outer loop's increment then moves on to the chord after the run.
                    curNoteStopNo = finalNoteStopNo;
                }
            }

            curNoteStopNo++;
        }

        curNoteStopNo = 0;
        // Second pass, over the second voice and for below-staff signs only; it places no anchors.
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

                    // The second voice's signs all stand at staffTop3, a fixed level near the
                    // view's bottom, rather than at a level searched from the chords the way
                    // octaveSignBelowY does for the first voice.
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
        // Gap between two strings of the tab staff: three half-spaces.
        return lineSpacing2 * 3;
    }

    public final void drawGlissandos(Canvas drawCanvas) {
        // Portamento and glissando lines of the first voice, then of the second. Each starts right
        // of the chord's head and ends just before the next chord, or near staffRight for the
        // line's last chord. Both ends take their y from the lowest pitch, using the clef of the
        // starting chord.
        Paint curPaint = new Paint();
        curPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        curPaint.setAntiAlias(true);
        curPaint.setStrokeWidth((float) 1.3 * AppSettings.density);

        {
            int curNoteStopNo = 0;
            while (curNoteStopNo < noteStops.size()) {
                final Chord chord = noteStops.get(curNoteStopNo);
                final Mood curStaffClef = noteStopClefs.get(curNoteStopNo);

                // A portamento is skipped on a rest, or when the next chord is a rest.
                if (chord.ornament == Ornament.PORTAMENTO) {
                    if (chord.isRest()
                            || ((curNoteStopNo < noteStops.size() - 1) && (noteStops.get(curNoteStopNo + 1).isRest()))) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    if (chord.noteValue == NoteType.WHOLE)
                        x1 += (13 * AppSettings.density);
                    else
                        x1 += (10 * AppSettings.density);
                    if (chord.dotCount == 1)
                        x1 += (0 * AppSettings.density);
                    else
                        x1 += (3 * AppSettings.density);

                    y1 = fontMetrics.advanceForPosition(chord.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);

                    if (curNoteStopNo < noteStops.size() - 1) {
                        Chord nextMusicNoteStop = noteStops.get(curNoteStopNo + 1);
                        x2 = noteStopRenderPositions.get(curNoteStopNo + 1) - (4 * AppSettings.density);
                        final float y2 = fontMetrics.advanceForPosition(nextMusicNoteStop.getMinPitch(), curStaffClef, staffTop, lineSpacing2, true);
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.NotationDrawing.drawPortamento(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    } else {
                        x2 = staffRight - (2 * AppSettings.density);
                        final float y2 = y1;
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.NotationDrawing.drawPortamento(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    }
                } else if (chord.ornament == Ornament.GLISSANDO) {
                    if ((curNoteStopNo > 0) && (noteStops.get(curNoteStopNo - 1).isRest())) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    if (chord.noteValue == NoteType.WHOLE) {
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

                    if (chord.noteValue == NoteType.WHOLE)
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
                        android.support.v4.media.session.NotationDrawing.drawPortamento(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    } else {
                        x2 = staffRight - (2 * AppSettings.density);
                        final float y2 = y1;
                        final Paint paint2 = new Paint(curPaint);
                        paint2.setColor(this.getStyleFor(chord));
                        paint2.setStrokeWidth((float) 1.1 * AppSettings.density);
                        android.support.v4.media.session.NotationDrawing.drawPortamento(drawCanvas, x1, y1, x2, y2, lineSpacing2, paint2);
                    }
                } else if (chord.ornament == Ornament.GLISSANDO) {
                    if ((curNoteStopNo > 0) && (noteStops2.get(curNoteStopNo - 1).isRest())) {
                        curNoteStopNo++;
                        continue;
                    }

                    float x1 = noteStopRenderPositions2.get(curNoteStopNo);
                    float y1 = 0;
                    float x2 = 0;

                    if (chord.noteValue == NoteType.WHOLE) {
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
        int beat = Math.round((xo - firstBeatPosition) / staffSpan) + 1;
        int stringCount = InstrumentTables.getStringCount(track.instrument);
        beat = Math.max(1, Math.min(stringCount, beat));
        return beat;
    }

    /**
     * The pedal lines and marks sit 10 dp above the bottom of the view, at least 13 dp under the
     * staff, and the lines' ticks reach up to 15 dp.
     */
    public final void drawPedalMarks(Canvas drawCanvas) {
        Paint curPaint = new Paint();
        curPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        curPaint.setAntiAlias(true);
        curPaint.setStrokeWidth(1);

        // At least 13 dp under the staff, where a staff drawn for print ends at its lower lines.
        int yo = (int) Math.max(getLayoutParams().height, staffBottom + 23 * AppSettings.density);

        int curNoteStopNo = 0;
        while (curNoteStopNo < noteStops.size()) {
            if (noteStops.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_STOP) {
                int startNoteNumber = 0;
                int endNoteNumber = 0;

                float startPedalPosition = 0;
                float endPedalPosition = 0;

                boolean tick = false;
                Anchor a = null;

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
                    startPedalPosition = s.startX;
                    endPedalPosition = s.endX;
                } else {
                    endPedalPosition = noteStopRenderPositions.get(0);
                    startPedalPosition = endPedalPosition - (30 * AppSettings.density);
                }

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

                if (nextStart == true) {
                    int nextAnchorNo = curNoteStopNo + 1;

                    LineFit2 s = computeLineInfo(nextAnchorNo, nextAnchorNo, true);
                    endPedalPosition = s.startX - (1 * AppSettings.density);
                }

                if (tick) {
                    if (a != null)
                    {
                        if (a == activity.editState.helper)
                            curPaint.setColor(highlightColor);
                        else
                            curPaint.setColor(defaultColor);

                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        a.x = lp.x + (startPedalPosition + endPedalPosition) / 2f;
                        a.y = lp.y + yo - (12 * AppSettings.density);
                    }

                    if (doubleTick == false)
                        drawCanvas.drawLine(startPedalPosition, yo - (15 * AppSettings.density), startPedalPosition, yo - (10 * AppSettings.density), curPaint);
                }
                drawCanvas.drawLine(startPedalPosition, yo - (10 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density), curPaint);
                if (nextStart == true) {
                    drawCanvas.drawLine(endPedalPosition - (5 * AppSettings.density), yo - (10 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density) - (5 * AppSettings.density), curPaint);
                    drawCanvas.drawLine(endPedalPosition, yo - (10 * AppSettings.density) - (5 * AppSettings.density), endPedalPosition + (5 * AppSettings.density), yo - (10 * AppSettings.density), curPaint);
                } else {
                    drawCanvas.drawLine(endPedalPosition, yo - (15 * AppSettings.density), endPedalPosition, yo - (10 * AppSettings.density), curPaint);
                }
            }

            curNoteStopNo++;
        }

        {
            curNoteStopNo = noteStops.size() - 1;

            while (curNoteStopNo >= 0) {
                if (noteStops.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_STOP) {
                    break;
                }

                if (noteStops.get(curNoteStopNo).pedal == PedalType.PEDAL_LINE_START) {
                    float startPedalPosition = 0;
                    float endPedalPosition = 0;

                    if (curNoteStopNo < (noteStops.size() - 1)) {
                        LineFit2 s = computeLineInfo(curNoteStopNo, noteStops.size() - 1, true);
                        startPedalPosition = s.startX;
                        endPedalPosition = s.endX;
                    } else {
                        startPedalPosition = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
                        endPedalPosition = startPedalPosition
                                + (30 * AppSettings.density);

                    }

                    startPedalPosition -= (1 * AppSettings.density);
                    endPedalPosition += (10 * AppSettings.density);

                    Anchor a = findTie(4, noteStops.get(curNoteStopNo));
                    if (a != null) {
                        if (a == activity.editState.helper)
                            curPaint.setColor(highlightColor);
                        else
                            curPaint.setColor(defaultColor);

                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        a.x = lp.x + (startPedalPosition + endPedalPosition) / 2f;
                        a.y = lp.y + yo - (12 * AppSettings.density);

                    }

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
                            if (noteStops2.get(n).pedal == PedalType.PEDAL_LINE_START) {
                                tick = true;
                                break;
                            }

                            n--;
                        }

                        if (n < 0)
                            n = 0;

                        int startNoteNumber = n;
                        int endNoteNumber = curNoteStopNo;

                        LineFit2 s = computeLineInfo(startNoteNumber, endNoteNumber, false);
                        startPedalPosition = s.startX;
                        endPedalPosition = s.endX;
                    } else {
                        endPedalPosition = noteStopRenderPositions2.get(0);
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

                    if (curNoteStopNo < (noteStops2.size() - 1)) {
                        LineFit2 s = computeLineInfo(curNoteStopNo, noteStops2.size() - 1, false);
                        startPedalPosition = s.startX;
                        endPedalPosition = s.endX;
                    } else {
                        startPedalPosition = (Float) ListUtils.fromEnd(1, noteStopRenderPositions2);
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

        // Pedal marks centred on the lines' level: "Ped." from a start's note, "*" at a stop's.
        for (int i = 0; i < noteStops.size() && i < noteStopRenderPositions.size(); i++) {
            PedalType pedal = noteStops.get(i).pedal;
            if (pedal != PedalType.PEDAL_MARK_START && pedal != PedalType.PEDAL_MARK_STOP) {
                continue;
            }
            String text = pedal == PedalType.PEDAL_MARK_START ? "Ped." : "*";
            float x = noteStopRenderPositions.get(i);
            float size = NotationFontMetrics.spaceWidthForSize(songFormat.height) * (pedal == PedalType.PEDAL_MARK_START ? 1.0f : 1.6f);
            Anchor a = pedal == PedalType.PEDAL_MARK_START ? findTie(4, noteStops.get(i)) : null;
            if (a != null) {
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
                a.x = lp.x + x + AppUtils.measureTextWidth(text, boldTypeface, size) / 2f;
                a.y = lp.y + yo - (12 * AppSettings.density);
            }
            Rect ink = AppUtils.measureTextBounds(text, boldTypeface, size);
            drawText(drawCanvas, text, x, yo - (10 * AppSettings.density) - (ink.top + ink.bottom) / 2f, a != null && a == activity.editState.helper ? highlightColor : defaultColor, boldTypeface, size);
        }
    }

    public final float getLeftMargin() {
        if (hasTripleRepeat())
            return staffTop;

        float margin = (4 * AppSettings.density) + ((songFormat.baseline * AppSettings.density) + padding);
        return margin;
    }

    public final void drawDotMarkers(Canvas drawCanvas) {
        float spacing = lineSpacing2;
        float radius = Math.max(1.6f * AppSettings.density, spacing * .45f);
        final float gapWidth = fontMetrics.gapWidthForSize(songFormat.height);

        Paint paint = null;
        for (int pass = 0; pass < 2; pass++) {
            List<Chord> stops = pass == 0 ? noteStops : noteStops2;
            List<Float> positions = pass == 0 ? noteStopRenderPositions : noteStopRenderPositions2;
            if (stops != null && positions != null) {
                for (int i = 0; i < stops.size() && i < positions.size(); i++) {
                    Chord chord = stops.get(i);
                    if (chord.playOffset != 0 || chord.playLength != 0) {
                        if (paint == null) {
                            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setColor(Color.rgb(0, 118, 105));
                            paint.setStyle(Paint.Style.FILL);
                        }
                        float x = positions.get(i) + gapWidth / 2f;
                        drawCanvas.drawCircle(x, staffTop - spacing * 2.2f, radius, paint);
                    }
                }
            }
        }
    }

    public final float measureTextWidth(String text) {
        float size = fontMetrics.clefHeightForSize(songFormat.height);
        return AppUtils.measureTextBounds(text, belowTypeface, size).width();
    }
	public boolean allowEdit;

	public boolean drawBarLineForLastStaffLastMeasure;
	public Typeface boldFont;

	public ArrayList highlightedNotes;

	public ArrayList chordStops;

	public float lastPointerX;

	public boolean flagY;

	public boolean isDirty;

	public final void drawOverlay(Canvas canvas) {
        if (this.noteStops.isEmpty()) {
            return;
        }
        Staff currentTrack = this.track;
        boolean specialInstrument = currentTrack != null && InstrumentTables.isSpecialInstrument(currentTrack.instrument);
        CapoFormatter formatter = new CapoFormatter(new com.google.firebase.storage.StemBeamPainter(this, specialInstrument, 4));
        if (this.staffClef == Mood.NEUTRAL) {
            formatter.drawUpperPart(canvas);
            formatter.drawLowerPart(canvas);
            return;
        }
        formatter.drawAll(canvas);
    }

	public final void updateHighlights(ArrayList selectedItems) {
        ArrayList<Chord> selectedChords = new ArrayList<>();
        if (selectedItems != null) {
            for (Object next : selectedItems) {
                Chord chord = (Chord) next;
                if (!this.noteStops.contains(chord)) {
                    if (this.noteStops2.contains(chord)) {
                        selectedChords.add(chord);
                    }
                } else {
                    selectedChords.add(chord);
                }
            }
        }
        if (this.highlightedNotes.size() > 0 || selectedChords.size() > 0) {
            this.highlightedNotes.clear();
            this.highlightedNotes.addAll(selectedChords);
            invalidate();
        }
    }
	
	public final void drawCenteredText(Canvas canvas, String text, float centerX) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(this.boldTypeface);
        p.setTextSize(this.fontSize2);
        drawText(canvas, text, centerX - (p.measureText(text) / 2.0f), this.staffTop - (AppSettings.density * 8.0f), this.defaultColor, this.boldTypeface, this.fontSize2);
    }

	public final void updateAccidentalAnnotation(ArrayList dirtyChords, SystemLayout systemInfo) {
        Staff staff = this.track;
        if (staff != null && staff.bars.size() != 0) {
            boolean wasDrawingWaitingMeasure = this.drawWaitingMeasure;
            this.drawWaitingMeasure = false;
            this.waitingMeasureRenderInfo = null;
            if (this.isDirty && dirtyChords.size() == 1) {
                Chord chord = (Chord) dirtyChords.get(0);
                Measure last = (Measure) ListUtils.elementAt(1, staff.bars);
                if (last.notes.size() > 0 && ListUtils.elementAt(1, last.notes) == chord && (last.isFilled() || this.activity.addMeasureAtEnd)) {
                    this.drawWaitingMeasure = true;
                    this.drawBarLineForLastStaffLastMeasure = true;
                    Measure measure = this.activity.waitingMeasure;
                    if (measure != null) {
                        Measure measure2 = this.activity.activeSelection;
                        if (measure2 != null && (measure.staffType != measure2.staffType || measure.getAccidentals() != measure2.getAccidentals() || !measure.timeSignature.equals(measure2.timeSignature))) {
                            Score score = systemInfo.score;
                            LayoutOptions renderInfo = new LayoutOptions();
                            String labelText = "";
                            if (measure.staffType != measure2.staffType) {
                                labelText = labelText + AdSignalUtils.toneChar(measure.staffType, staff.instrument);
                            }
                            if (measure.getAccidentals() != measure2.getAccidentals()) {
                                if (measure.getAccidentals() != KeySignature.NO_ACCIDENTALS) {
                                    labelText = StringHelpers.builderOf(labelText).append(AdSignalUtils.getLetterForKey(measure.getAccidentals(), measure.staffType)).toString();
                                } else {
                                    labelText = StringHelpers.builderOf(labelText).append(AdSignalUtils.getGlyphForTone(measure2.getAccidentals(), measure.staffType)).toString();
                                }
                            }
                            if (labelText.length() > 0) {
                                app.layout.TextLabel textLabel = new app.layout.TextLabel();
                                textLabel.text = labelText;
                                renderInfo.textLabel = textLabel;
                            }
                            int idx = score.indexOfMeasure(measure2);
                            if (score.pickupTimeSignature == null || idx != 0) {
                                if (!measure.timeSignature.equals(measure2.timeSignature)) {
                                    Annotation annot = new Annotation();
                                    char specialChar = AdSignalUtils.getSpecialChar(measure.timeSignature);
                                    if (specialChar != 0) {
                                        annot.text = StringHelpers.concatChar("", specialChar);
                                    } else {
                                        annot.leftText = AdSignalUtils.encodeTwoDigits(measure.timeSignature.numerator);
                                        annot.rightText = AdSignalUtils.encodeLogChar(measure.timeSignature.denominator);
                                    }
                                    renderInfo.annotation = annot;
                                }
                            }
                            this.waitingMeasureRenderInfo = renderInfo;
                        }
                    }
                }
            }
            if (!this.drawWaitingMeasure) {
                this.showGuides = false;
            }
            if (wasDrawingWaitingMeasure != this.drawWaitingMeasure) {
                invalidate();
            }
        }
    }

	public final void drawLabelText(Canvas canvas, String displayText, float xPosition) {
        float fontSize = NotationFontMetrics.spaceWidthForSize(this.songFormat.height);
        drawText(canvas, displayText, xPosition, AppSettings.density * 17.0f, this.defaultColor, this.boldTypeface2, fontSize);
    }
	
	public final void drawAboveStaffMark(Canvas canvas, float xPosition, boolean alternateColor) {
        drawAboveStaff(canvas, "\u0975", xPosition, alternateColor ? this.highlightColor : this.defaultColor);
    }
	
	public final float adjustForCollisions(LayoutOptions renderInfo, float measureX, float labelY, float labelHeight) {
        // The label stays within its measure, ending a space before its end at the most; where
        // nothing after its start leaves room, at its start.
        float x = pastCollisions(renderInfo, measureX, labelY, labelHeight);
        return x + labelHeight <= measureX + renderInfo.width - lineSpacing2 * 2.0f ? x : labelY;
    }

    /** Where a label that would start at labelY starts past the chord names and ink it would meet. */
    private float pastCollisions(LayoutOptions renderInfo, float measureX, float labelY, float labelHeight) {
        float lineY = this.songFormat.top * AppSettings.density;
        ArrayList collisionBounds = new ArrayList();
        int measureIndex = -1;
        int curMeasureIndex = -1;
        ArrayList measureList = this.measures;
        if (measureList != null) {
            measureIndex = measureList.indexOf(renderInfo.measure);
        }
        collectLyricBounds(renderInfo, measureIndex, measureX, lineY, collisionBounds);
        StaffRenderInfo musicStaffRenderInfo2 = this.musicStaffRenderInfo;
        List musicStaffLayout = musicStaffRenderInfo2 != null ? musicStaffRenderInfo2.columns : null;
        if (musicStaffLayout != null) {
            curMeasureIndex = musicStaffLayout.indexOf(renderInfo);
        }
        // Bounds of the following layout entry are added too, shifted right by this entry's
        // width.
        if (curMeasureIndex >= 0 && curMeasureIndex + 1 < musicStaffLayout.size()) {
            LayoutOptions nextInfo = (LayoutOptions) musicStaffLayout.get(curMeasureIndex + 1);
            int nextMeasureIndex = measureIndex >= 0 ? measureIndex + 1 : -1;
            collectLyricBounds(nextInfo, nextMeasureIndex, measureX + renderInfo.width, lineY, collisionBounds);
        }
        // So are the heads, stems and beams that reach up to half a line space under drawLabelText's baseline.
        collectInkBounds(noteStops, noteStopRenderPositions, AppSettings.density * 17.0f + lineSpacing2, collisionBounds);
        collectInkBounds(noteStops2, noteStopRenderPositions2, AppSettings.density * 17.0f + lineSpacing2, collisionBounds);
        Collections.sort(collisionBounds, new ModelComparator(13));
        float curY = labelY;
        // Push the label below every interval it overlaps
        for (Object o : collisionBounds) {
            float[] interval = (float[]) o;
            float intervalTop = interval[1];
            if (curY < intervalTop + (AppSettings.density * 4.0f) && curY + labelHeight > interval[0] - (AppSettings.density * 4.0f)) {
                curY = intervalTop + (AppSettings.density * 6.0f);
            }
        }
        return curY;
    }

	public final void drawHighlightLabel(Canvas canvas, String text, float xPosition) {
        float fontSize = symbolWidth(text);
        drawText(canvas, text, xPosition, AppSettings.density * 14.0f, SelectionIcons.BLUE, this.boldTypeface2, fontSize);
    }
	
	public final float getMarkerWidth(LayoutOptions renderInfo, float measureX, boolean forceTupletMarker, boolean hasTupletNotes) {
        Measure measure = renderInfo.measure;
        if (this.allowEdit || measure == null || !measure.hasTuplet() || measure.marker == null || measure.marker.length() == 0) {
            return 0.0f;
        }
        float labelX = computeLabelStart(renderInfo, measureX, forceTupletMarker, hasTupletNotes);
        return labelX + AppUtils.measureTextBounds(measure.marker, this.boldTypeface2, symbolWidth(measure.marker)).width() + (AppSettings.density * 8.0f);
    }

	public final void drawHighlightBox(Canvas canvas, Paint linePaint, float startX, float width) {
        float lineStartX = startX;
        float lineEndX = startX + width;
        float lineYPosition = this.staffTop;
        float staffBottom = lineYPosition + (this.lineSpacing2 * 8.0f);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(this.highlightColor);
        fillPaint.setAlpha(Math.round(40.8f));
        RectF bounds = new RectF(lineStartX, lineYPosition - (AppSettings.density * 5.0f), lineEndX, (AppSettings.density * 5.0f) + staffBottom);
        float cornerRadius = AppSettings.density * 4.0f;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
        linePaint.setStrokeWidth(AppSettings.density * 1.4f);
        linePaint.setColor(this.highlightColor);
        float lineY = this.staffTop;
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(lineStartX, lineY, lineEndX, lineY, linePaint);
            lineY += this.lineSpacing2 * 2.0f;
        }
        linePaint.setStrokeWidth(AppSettings.density * 0.6f);
        linePaint.setColor(this.defaultColor);
    }

	public final float computeLabelStart(LayoutOptions renderInfo, float measureX, boolean forceTupletMarker, boolean hasTupletNotes) {
        Measure measure = renderInfo.measure;
        float baseX = Math.max(AppSettings.density * 3.0f, measureX - (AppSettings.density * 5.0f));
        if (forceTupletMarker) {
            baseX += AppSettings.density * 12.0f;
        }
        if (hasTupletNotes) {
            float nextX = baseX + AppUtils.measureTextBounds(measure.lyric, this.boldTypeface2, NotationFontMetrics.spaceWidthForSize(10.0f)).width() + (AppSettings.density * 12.0f);
            return nextX;
        }
        return baseX;
    }
	
	public final void drawSlurs(Canvas canvas) {
        // Slurs that end in the first note list
        for (int index = 0; index < this.noteStops.size(); index++) {
            Chord chord = (Chord) this.noteStops.get(index);
            Mood staffType = (Mood) this.noteStopClefs.get(index);
            if (chord.slur == SlurType.SLUR_END) {
                int color = this.defaultColor;
                float startX;
                float startY;
                float endX;
                float endY;
                int height;
                boolean stemUp;
                if (index > 0) {
                    int startPos = index - 1;
                    Anchor tie;
                    while (true) {
                        if (startPos < 0) {
                            tie = null;
                            startPos = 0;
                            break;
                        }
                        Chord chord2 = (Chord) this.noteStops.get(startPos);
                        if (chord2.slur == SlurType.SLUR_START) {
                            tie = findTie(2, chord2);
                            break;
                        }
                        startPos--;
                    }
                    LineFit2 info = computeLineInfo(startPos, index, true);
                    startX = info.startX;
                    endX = info.endX;
                    stemUp = info.up;
                    // From the first note's head to the last one's, on the side the fit chose.
                    startY = getStemEndPosition((Chord) this.noteStops.get(startPos), stemUp, (Mood) this.noteStopClefs.get(startPos));
                    endY = getStemEndPosition(chord, stemUp, staffType);
                    height = info.count;
                    if (tie != null) {
                        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        tie.x = ((startX + endX) / 2.0f) + layoutParams.x;
                        tie.y = ((startY + endY) / 2.0f) + layoutParams.y;
                        if (tie == this.activity.editState.helper) {
                            color = this.highlightColor;
                        }
                    }
                } else {
                    BeamGroup2 group = findBeatGroup(chord);
                    if (group != null) {
                        stemUp = group.up;
                    } else {
                        stemUp = !chord.isNotWhole() || !chord.fitsClef(staffType);
                    }
                    endX = ((Float) this.noteStopRenderPositions.get(0)).floatValue();
                    startX = endX - (AppSettings.density * 30.0f);
                    endY = getStemEndPosition(chord, stemUp, staffType);
                    height = 1;
                    startY = endY;
                }
                // The ends are pulled in, 8 units after the start and 3 units before the end. They
                // clear the heads by 1.5 half-spaces, up for stem-up notes and down otherwise, and
                // the slur bows a line spacing's worth (drawSlur's radius), twice that over more
                // than two notes.
                float x1 = (8.0f * AppSettings.density) + startX;
                float x2 = endX - (AppSettings.density * 3.0f);
                float y1 = startY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float y2 = endY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                drawSlur(canvas, x1, y1, x2, y2, stemUp, color, height <= 2 ? this.lineSpacing2 * 2.0f : this.lineSpacing2 * 4.0f);
            }
        }
        // A slur started in the first note list that is still open at its end
        for (int index = this.noteStops.size() - 1; index >= 0; index--) {
            Chord chord = (Chord) this.noteStops.get(index);
            Mood staffType = (Mood) this.noteStopClefs.get(index);
            SlurType slur = chord.slur;
            if (slur == SlurType.SLUR_END) {
                break;
            }
            if (slur == SlurType.SLUR_START) {
                float startX;
                float startY;
                float endX;
                float endY;
                int height;
                boolean stemUp;
                if (index < this.noteStops.size() - 1) {
                    LineFit2 info = computeLineInfo(index, this.noteStops.size() - 1, true);
                    startX = info.startX;
                    endX = info.endX;
                    stemUp = info.up;
                    startY = getStemEndPosition(chord, stemUp, staffType);
                    endY = getStemEndPosition((Chord) ListUtils.fromEnd(1, this.noteStops), stemUp, (Mood) ListUtils.fromEnd(1, this.noteStopClefs));
                    height = info.count;
                } else {
                    BeamGroup2 group = findBeatGroup(chord);
                    if (group != null) {
                        stemUp = group.up;
                    } else {
                        stemUp = !chord.isNotWhole() || !chord.fitsClef(staffType);
                    }
                    startX = ((Float) ListUtils.elementAt(1, this.noteStopRenderPositions)).floatValue();
                    endX = (AppSettings.density * 30.0f) + startX;
                    startY = getStemEndPosition(chord, stemUp, staffType);
                    height = 1;
                    endY = startY;
                }
                float x1 = startX + (8.0f * AppSettings.density);
                float x2 = endX - (3.0f * AppSettings.density);
                float y1 = startY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float y2 = endY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float thickness = height <= 2 ? this.lineSpacing2 * 2.0f : this.lineSpacing2 * 4.0f;
                int color = this.defaultColor;
                Anchor tie = findTie(2, chord);
                if (tie != null) {
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                    tie.x = ((x1 + x2) / 2.0f) + layoutParams.x;
                    tie.y = ((y1 + y2) / 2.0f) + layoutParams.y;
                    if (tie == this.activity.editState.helper) {
                        color = this.highlightColor;
                    }
                }
                drawSlur(canvas, x1, y1, x2, y2, stemUp, color, thickness);
            }
        }
        // Slurs that end in the second note list
        for (int index = 0; index < this.noteStops2.size(); index++) {
            Chord chord = (Chord) this.noteStops2.get(index);
            Mood staffType = (Mood) this.bottomGlyphs.get(index);
            if (chord.slur == SlurType.SLUR_END) {
                float startX;
                float startY;
                float endX;
                float endY;
                int height;
                boolean stemUp;
                if (index > 0) {
                    int startPos = index - 1;
                    while (true) {
                        if (startPos < 0) {
                            startPos = 0;
                            break;
                        }
                        if (((Chord) this.noteStops2.get(startPos)).slur == SlurType.SLUR_START) {
                            break;
                        }
                        startPos--;
                    }
                    LineFit2 info = computeLineInfo(startPos, index, false);
                    startX = info.startX;
                    endX = info.endX;
                    stemUp = info.up;
                    startY = getStemEndPosition((Chord) this.noteStops2.get(startPos), stemUp, (Mood) this.bottomGlyphs.get(startPos));
                    endY = getStemEndPosition(chord, stemUp, staffType);
                    height = info.count;
                } else {
                    BeamGroup2 group = findBeatGroup(chord);
                    if (group != null) {
                        stemUp = group.up;
                    } else {
                        stemUp = !chord.isNotWhole() || !chord.fitsClef(staffType);
                    }
                    endX = ((Float) this.noteStopRenderPositions2.get(0)).floatValue();
                    startX = endX - (AppSettings.density * 30.0f);
                    startY = getStemEndPosition(chord, stemUp, staffType);
                    height = 1;
                    endY = startY;
                }
                float x1b = (AppSettings.density * 8.0f) + startX;
                float x2b = endX - (AppSettings.density * 3.0f);
                int color = compactMode ? this.defaultColor : this.selectedNotes.contains(chord) ? this.altColor : this.highlightedNotes.contains(chord) ? this.highlightColor : this.defaultColor;
                float y1b = startY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float y2b = endY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float thicknessb = this.lineSpacing2 * 2.0f;
                if (height > 2) {
                    thicknessb *= 2.0f;
                }
                drawSlur(canvas, x1b, y1b, x2b, y2b, stemUp, color, thicknessb);
            }
        }
        // A slur started in the second note list that is still open at its end
        for (int index = this.noteStops2.size() - 1; index >= 0; index--) {
            Chord chord = (Chord) this.noteStops2.get(index);
            Mood staffType = (Mood) this.bottomGlyphs.get(index);
            SlurType slur = chord.slur;
            if (slur == SlurType.SLUR_END) {
                break;
            }
            if (slur == SlurType.SLUR_START) {
                float startX;
                float startY;
                float endX;
                float endY;
                int height;
                boolean stemUp;
                if (index < this.noteStops2.size() - 1) {
                    LineFit2 info = computeLineInfo(index, this.noteStops2.size() - 1, false);
                    startX = info.startX;
                    endX = info.endX;
                    stemUp = info.up;
                    startY = getStemEndPosition(chord, stemUp, staffType);
                    endY = getStemEndPosition((Chord) ListUtils.fromEnd(1, this.noteStops2), stemUp, (Mood) ListUtils.fromEnd(1, this.bottomGlyphs));
                    height = info.count;
                } else {
                    BeamGroup2 group = findBeatGroup(chord);
                    if (group != null) {
                        stemUp = group.up;
                    } else {
                        stemUp = !chord.isNotWhole() || !chord.fitsClef(staffType);
                    }
                    startX = ((Float) ListUtils.elementAt(1, this.noteStopRenderPositions2)).floatValue();
                    endX = startX + (AppSettings.density * 30.0f);
                    startY = getStemEndPosition(chord, stemUp, staffType);
                    height = 1;
                    endY = startY;
                }
                float x1 = (AppSettings.density * 8.0f) + startX;
                float x2 = endX - (AppSettings.density * 3.0f);
                int color = compactMode ? this.defaultColor : this.selectedNotes.contains(chord) ? this.altColor : this.highlightedNotes.contains(chord) ? this.highlightColor : this.defaultColor;
                float y1 = startY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float y2 = endY + (stemUp ? -this.lineSpacing2 : this.lineSpacing2) * 1.5f;
                float radius = this.lineSpacing2 * 2.0f;
                if (height > 2) {
                    radius *= 2.0f;
                }
                drawSlur(canvas, x1, y1, x2, y2, stemUp, color, radius);
            }
        }
    }
    public ArrayList noteStopClefs2;
    public float lineThickness;
    public HashMap<Chord, Float> cache;
    public boolean firstStaffInSystem;

    public final void drawTies(Canvas canvas) {
        int i = 0;
        int index = 0;
        while (true) {
            int size = noteStops.size();
            boolean up = true;
            if (index >= size) {
                break;
            }
            Chord chord = (Chord) noteStops.get(index);
            boolean slurred = chord.slurred;
            ArrayList notes = chord.notes;
            if (slurred && (index <= 0 || !((Chord) noteStops.get(index - 1)).isRest())) {
                int style = getStyleFor(chord);
                Chord chordBefore = currentSong().previousNote(chord);
                if (chordBefore != null) {
                    float position = (Float) noteStopRenderPositions.get(index);
                    float density = AppSettings.density;
                    // The tie ends 3dp before this chord. It starts 13dp past the previous chord,
                    // or 8dp when that chord has exactly one dot. With density 2 and the previous
                    // chord at 100, that is 126, or 116 with one dot. On the first chord of the
                    // line it is a stub of up to 17dp, starting after the clef, key and time signature.
                    float endX = position - 3.0F * density;
                    float startX = index > 0
                            ? ((Float) noteStopRenderPositions.get(index - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F)
                            : Math.max(endX - density * 17.0F, signatureEnd);
                    if (Localization.hasSameChordPitches(chord, chordBefore)) {
                        for (int n = 0; n < notes.size(); n++) {
                            float y = getLineYForStep(DrumMap.lineOf(((Note) notes.get(n)).pitch)) - lineSpacing2;
                            drawSlur(canvas, startX, y, endX, y, true, style, lineThickness);
                        }
                    } else {
                        if (!hasVoicePair(chord) && DrumMap.isBeamable(chord)) {
                            up = false;
                        }
                        float endY = getExtremeLinePosition(chord, up);
                        float startY = index > 0 ? getExtremeLinePosition((Chord) noteStops.get(index - 1), up) : endY;
                        float spacing = lineSpacing2;
                        drawSlur(canvas, startX, startY - spacing, endX, endY - spacing, true, style, lineThickness);
                    }
                }
            }
            index++;
        }
        if (musicStaffRenderInfo.startsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops);
            float position = (Float) ListUtils.fromEnd(1, noteStopRenderPositions);
            int dotCount = chord.dotCount;
            ArrayList notes = chord.notes;
            float startX = position + (dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = currentSong().nextNote(chord);
            if (chordAfter != null && Localization.hasSameChordPitches(chordAfter, chord)) {
                for (int n = 0; n < notes.size(); n++) {
                    float y = getLineYForStep(DrumMap.lineOf(((Note) notes.get(n)).pitch)) - lineSpacing2;
                    drawSlur(canvas, startX, y, endX, y, true, defaultColor, lineThickness);
                }
            } else {
                float y = getExtremeLinePosition(chord, hasVoicePair(chord) || !DrumMap.isBeamable(chord)) - lineSpacing2;
                drawSlur(canvas, startX, y, endX, y, true, defaultColor, lineThickness);
            }
        }
        for (int index2 = 0; index2 < noteStops2.size(); index2++) {
            Chord chord = (Chord) noteStops2.get(index2);
            boolean slurred = chord.slurred;
            ArrayList notes = chord.notes;
            if (slurred && (index2 <= 0 || !((Chord) noteStops2.get(index2 - 1)).isRest())) {
                int style = getStyleFor(chord);
                Chord chordBefore = currentSong().previousNote(chord);
                if (chordBefore == null) {
                    continue;
                }
                float position = (Float) noteStopRenderPositions2.get(index2);
                float density = AppSettings.density;
                float endX = position - density * 3.0F;
                float startX = index2 > 0 ? ((Float) noteStopRenderPositions2.get(index2 - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F)
                        : Math.max(endX - density * 17.0F, signatureEnd);
                if (Localization.hasSameChordPitches(chord, chordBefore)) {
                    for (int n = 0; n < notes.size(); n++) {
                        float y = getLineYForStep(DrumMap.lineOf(((Note) notes.get(n)).pitch)) + lineSpacing2;
                        drawSlur(canvas, startX, y, endX, y, false, style, lineThickness);
                    }
                } else {
                    float endY = getExtremeLinePosition(chord, false);
                    float startY = index2 > 0 ? getExtremeLinePosition((Chord) noteStops2.get(index2 - 1), false) : endY;
                    float spacing = lineSpacing2;
                    drawSlur(canvas, startX, startY + spacing, endX, endY + spacing, false, style, lineThickness);
                }
            }
        }
        if (musicStaffRenderInfo.endsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops2);
            float position = (Float) ListUtils.fromEnd(1, noteStopRenderPositions2);
            int dotCount = chord.dotCount;
            ArrayList notes = chord.notes;
            float startX = position + (dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = currentSong().nextNote(chord);
            if (chordAfter != null && Localization.hasSameChordPitches(chordAfter, chord)) {
                for (; i < notes.size(); i++) {
                    float y = getLineYForStep(DrumMap.lineOf(((Note) notes.get(i)).pitch)) + lineSpacing2;
                    drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
                }
            } else {
                float y = getExtremeLinePosition(chord, false) + lineSpacing2;
                drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
            }
        }
    }

    public final void drawVoiceLines(Canvas canvas) {
        int i = 0;
        int index = 0;
        while (true) {
            int size = noteStops.size();
            boolean up = true;
            if (index >= size) {
                break;
            }
            Chord chord = (Chord) noteStops.get(index);
            Mood clef = (Mood) noteStopClefs.get(index);
            boolean voicePair = hasVoicePair(chord);
            ArrayList notes = chord.notes;
            drawChord: {
                if (chord.slurred) {
                    int style = getStyleFor(chord);
                    Chord chordBefore = currentSong().previousNote(chord);
                    if (chordBefore == null) {
                        break drawChord;
                    }
                    float position = (Float) noteStopRenderPositions.get(index);
                    float density = AppSettings.density;
                    float endX = position - 3.0F * density - asideWidth(chord, clef, false);
                    float startX = index > 0
                            ? ((Float) noteStopRenderPositions.get(index - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F) + asideWidth(chordBefore, clef, true)
                            : Math.max(endX - density * 17.0F, signatureEnd);
                    if (sharesPitch(chord, chordBefore)) {
                        for (int n = 0; n < notes.size(); n++) {
                            byte pitch = ((Note) notes.get(n)).pitch;
                            if (!chordBefore.hasNoteAt(pitch)) {
                                continue;
                            }
                            boolean noteUp;
                            if (voicePair || !Chord.fitsWithinRange(pitch, pitch, clef)) {
                                noteUp = true;
                            } else {
                                noteUp = false;
                            }
                            float stepY = getStepPosition(pitch, noteUp, clef);
                            float offset = lineSpacing2;
                            if (noteUp) {
                                offset = -offset;
                            }
                            float y = stepY + offset;
                            drawSlur(canvas, startX, y, endX, y, noteUp, style, lineThickness);
                        }
                    } else {
                        int minPitch = chord.getMinPitch();
                        int maxPitch = chord.getMaxPitch();
                        float endY;
                        float startY;
                        boolean tieUp;
                        if (index > 0) {
                            Chord previous = (Chord) noteStops.get(index - 1);
                            if (previous.isRest()) {
                                break drawChord;
                            }
                            BeamGroup2 beamGroup = findBeatGroup(chord);
                            if (beamGroup != null) {
                                tieUp = !beamGroup.up;
                            } else {
                                int previousMinPitch = previous.getMinPitch();
                                int previousMaxPitch = previous.getMaxPitch();
                                if (voicePair || !Chord.fitsWithinRange(Math.min(minPitch, previousMinPitch), Math.max(maxPitch, previousMaxPitch), clef)) {
                                    tieUp = true;
                                } else {
                                    tieUp = false;
                                }
                            }
                            endY = getStemEndPosition(chord, tieUp, clef);
                            startY = getStemEndPosition(previous, tieUp, clef);
                        } else {
                            if (voicePair || !Chord.fitsWithinRange(minPitch, maxPitch, clef)) {
                                tieUp = true;
                            } else {
                                tieUp = false;
                            }
                            endY = getStemEndPosition(chord, tieUp, clef);
                            startY = endY;
                        }
                        double end = endY;
                        float endOffset = lineSpacing2;
                        if (tieUp) {
                            endOffset = -endOffset;
                        }
                        float y2 = (float) (end + endOffset * 1.5);
                        double start = startY;
                        float startOffset = lineSpacing2;
                        if (tieUp) {
                            startOffset = -startOffset;
                        }
                        float y1 = (float) (start + startOffset * 1.5);
                        drawSlur(canvas, startX, y1, endX, y2, tieUp, style, lineThickness);
                    }
                }
                // Line from the first grace note to the nearer end of the main chord
                List graceNotes = chord.graceNotes;
                if (graceNotes != null && graceNotes.size() > 0) {
                    float position = (Float) noteStopRenderPositions.get(index);
                    Chord graceChord = (Chord) chord.graceNotes.get(0);
                    Note graceNote = (Note) graceChord.notes.get(0);
                    int maxPitch = chord.getMaxPitch();
                    int minPitch = chord.getMinPitch();
                    Note target;
                    if (graceNote.pitch <= (maxPitch - minPitch) / 2 + minPitch) {
                        target = chord.findNote(minPitch);
                    } else {
                        target = chord.findNote(maxPitch);
                    }
                    float graceX = (Float) cache.get(graceChord);
                    float startX = AppSettings.density * 2.0F + graceX;
                    if (voicePair || Chord.fitsWithinRange(Math.min(target.pitch, graceNote.pitch), Math.max(target.pitch, graceNote.pitch), clef)) {
                        up = false;
                    }
                    float targetY = getStepPosition(target.pitch, up, clef);
                    float graceY = getStemEndPosition(graceChord, up, clef);
                    float targetOffset = lineSpacing2;
                    if (up) {
                        targetOffset = -targetOffset;
                    }
                    float endY = targetY + targetOffset;
                    float graceOffset = lineSpacing2;
                    if (up) {
                        graceOffset = -graceOffset;
                    }
                    float startY = graceY + graceOffset;
                    float thickness = lineThickness * 0.6F;
                    drawSlur(canvas, startX, startY, position, endY, up, defaultColor, thickness);
                }
            }
            index++;
        }
        if (musicStaffRenderInfo.startsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops);
            Mood clef = (Mood) ListUtils.getFromEnd(noteStopClefs, 1);
            boolean voicePair = hasVoicePair(chord);
            ArrayList notes = chord.notes;
            float startX = (Float) ListUtils.fromEnd(1, noteStopRenderPositions) + (chord.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F) + asideWidth(chord, clef, true);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = currentSong().nextNote(chord);
            if (sharesPitch(chord, chordAfter)) {
                for (int n = 0; n < notes.size(); n++) {
                    byte pitch = ((Note) notes.get(n)).pitch;
                    if (!chordAfter.hasNoteAt(pitch)) {
                        continue;
                    }
                    boolean noteUp;
                    if (voicePair || !Chord.fitsWithinRange(pitch, pitch, clef)) {
                        noteUp = true;
                    } else {
                        noteUp = false;
                    }
                    float stepY = getStepPosition(pitch, noteUp, clef);
                    float offset = lineSpacing2;
                    if (noteUp) {
                        offset = -offset;
                    }
                    float y = stepY + offset;
                    drawSlur(canvas, startX, y, endX, y, noteUp, defaultColor, lineThickness);
                }
            } else {
                boolean tieUp;
                if (voicePair || !chord.fitsClef(clef)) {
                    tieUp = true;
                } else {
                    tieUp = false;
                }
                float stemY = getStemEndPosition(chord, tieUp, clef);
                float spacing = lineSpacing2;
                float y = stemY + (tieUp ? -spacing : spacing);
                drawSlur(canvas, startX, y, endX, y, tieUp, defaultColor, lineThickness);
            }
        }
        for (int index2 = 0; index2 < noteStops2.size(); index2++) {
            Chord chord = (Chord) noteStops2.get(index2);
            Mood clef = (Mood) bottomGlyphs.get(index2);
            boolean slurred = chord.slurred;
            ArrayList notes = chord.notes;
            if (slurred) {
                int style = getStyleFor(chord);
                Chord chordBefore = currentSong().previousNote(chord);
                if (chordBefore == null) {
                    continue;
                }
                float position = (Float) noteStopRenderPositions2.get(index2);
                float density = AppSettings.density;
                float endX = position - density * 3.0F - asideWidth(chord, clef, false);
                float startX = index2 > 0 ? ((Float) noteStopRenderPositions2.get(index2 - 1)).floatValue() + (chordBefore.dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F) + asideWidth(chordBefore, clef, true)
                        : Math.max(endX - density * 17.0F, signatureEnd);
                if (sharesPitch(chord, chordBefore)) {
                    for (int n = 0; n < notes.size(); n++) {
                        if (!chordBefore.hasNoteAt(((Note) notes.get(n)).pitch)) {
                            continue;
                        }
                        float y = getStepPosition(((Note) notes.get(n)).pitch, false, clef) + lineSpacing2;
                        drawSlur(canvas, startX, y, endX, y, false, style, lineThickness);
                    }
                } else {
                    chord.getMinPitch();
                    chord.getMaxPitch();
                    float endY;
                    float startY;
                    boolean tieUp;
                    if (index2 > 0) {
                        Chord previous = (Chord) noteStops2.get(index2 - 1);
                        if (previous.isRest()) {
                            continue;
                        }
                        BeamGroup2 beamGroup = findBeatGroup(chord);
                        if (beamGroup != null) {
                            tieUp = !beamGroup.up;
                        } else {
                            previous.getMinPitch();
                            previous.getMaxPitch();
                            tieUp = false;
                        }
                        endY = getStemEndPosition(chord, tieUp, clef);
                        startY = getStemEndPosition(previous, tieUp, clef);
                    } else {
                        endY = getStemEndPosition(chord, false, clef);
                        tieUp = false;
                        startY = endY;
                    }
                    float y2 = (float) (endY + (tieUp ? -lineSpacing2 * 1.5 : lineSpacing2 * 1.5));
                    double start = startY;
                    float startOffset = lineSpacing2;
                    if (tieUp) {
                        startOffset = -startOffset;
                    }
                    float y1 = (float) (start + startOffset * 1.5);
                    drawSlur(canvas, startX, y1, endX, y2, tieUp, style, lineThickness);
                }
            }
            List graceNotes = chord.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float position = (Float) noteStopRenderPositions2.get(index2);
                Chord graceChord = (Chord) chord.graceNotes.get(0);
                Note graceNote = (Note) graceChord.notes.get(0);
                int maxPitch = chord.getMaxPitch();
                int minPitch = chord.getMinPitch();
                Note target = graceNote.pitch <= (maxPitch - minPitch) / 2 + minPitch ? chord.findNote(minPitch) : chord.findNote(maxPitch);
                float graceX = (Float) cache.get(graceChord);
                float startX = AppSettings.density * 2.0F + graceX;
                float targetY = getStepPosition(target.pitch, false, clef);
                float graceY = getStemEndPosition(graceChord, false, clef);
                float spacing = lineSpacing2;
                float thickness = lineThickness * 0.6F;
                drawSlur(canvas, startX, graceY + spacing, position, targetY + spacing, false, defaultColor, thickness);
            }
        }
        if (musicStaffRenderInfo.endsTied) {
            Chord chord = (Chord) ListUtils.fromEnd(1, noteStops2);
            Mood clef = (Mood) ListUtils.getFromEnd(bottomGlyphs, 1);
            float position = (Float) ListUtils.fromEnd(1, noteStopRenderPositions2);
            int dotCount = chord.dotCount;
            ArrayList notes = chord.notes;
            float startX = position + (dotCount != 1 ? AppSettings.density * 13.0F : AppSettings.density * 8.0F) + asideWidth(chord, clef, true);
            float endX = staffRight - AppSettings.density * 2.0F;
            Chord chordAfter = currentSong().nextNote(chord);
            if (sharesPitch(chord, chordAfter)) {
                for (; i < notes.size(); i++) {
                    if (!chordAfter.hasNoteAt(((Note) notes.get(i)).pitch)) {
                        continue;
                    }
                    float y = getStepPosition(((Note) notes.get(i)).pitch, false, clef) + lineSpacing2;
                    drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
                }
            } else {
                float y = getStemEndPosition(chord, false, clef) + lineSpacing2;
                drawSlur(canvas, startX, y, endX, y, false, defaultColor, lineThickness);
            }
        }
    }

    /** How far past its usual place drawNoteHeads sets a head a second from another, on the side asked (right of an up stem, left of a down one): a tie starts or ends beyond it. */
    private float asideWidth(Chord chord, Mood clef, boolean right) {
        if (stemUp(chord, clef) != right) {
            return 0.0f;
        }
        for (Note note : chord.notes) {
            if (chord.hasNoteAt(note.pitch + 1)) {
                return fontMetrics.gapWidthForSize(songFormat.height);
            }
        }
        return 0.0f;
    }

    /** Whether the chords hold a pitch in common: a tie joins each such pitch to its own. */
    private static boolean sharesPitch(Chord chord, Chord other) {
        return other != null && chord.notes.stream().anyMatch(note -> other.hasNoteAt(note.pitch));
    }

    public ArrayList<Chord> chordNoteStops;
    public NotationFontMetrics fmm;
    public int cursorIndex;

    public final void drawPedalMarks2(Canvas g) {
        if (!noteStops.isEmpty() && !hasActiveNotes()) {
            float baseline = getLayoutParams().height - AppSettings.density * 10.0F;
            float textSize = NotationFontMetrics.spaceWidthForSize(songFormat.height);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(this.boldFont);
            paint.setTextSize(textSize);
            Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            symbolPaint.setStrokeWidth(AppSettings.density * 1.0F);
            float length = lineSpacing2;
            float pedalWidth = length * 1.1F + 12.599999F * length;
            Paint vPedal = new Paint(Paint.ANTI_ALIAS_FLAG);
            vPedal.setTypeface(fmm.getAmaranthTypeface());
            vPedal.setTextSize(NotationFontMetrics.ascentForSize(songFormat.height) * AppSettings.density);
            for (int index = 0; index < noteStops.size(); index++) {
                Chord chord = noteStops.get(index);
                if (chord.harpPedals > 0) {
                    float pedalX = noteStopRenderPositions.get(index) - AppSettings.density * 2.0F;
                    if (chord.getDynamicsText().length() > 0) {
                        pedalX += AppSettings.density * 4.0F + vPedal.measureText(chord.getDynamicsText()) / 2.0F;
                    }
                    android.support.v4.media.session.NotationDrawing.drawHarpPedals(pedalX, baseline - 1.4F * lineSpacing2, lineSpacing2, chord.harpPedals, getStyleFor(chord), g);
                }
            }

            int[] markTypes = {1, 2};
            for (int i = 0; i < markTypes.length; i++) {
                int kind = markTypes[i];
                String text = kind == 1 ? (track != null && InstrumentTables.isGuitarFamily(track.instrument) ? "let ring" : "l.v.") : "P.M.";
                int si = 0;
                while (si < noteStops.size()) {
                    if (!noteStops.get(si).hasSpanMark(kind)) {
                        si++;
                        continue;
                    }
                    int end = si;
                    while (end + 1 < noteStops.size() && noteStops.get(end + 1).hasSpanMark(kind)) {
                        end += 1;
                    }
                    // a mark that reaches the last chord and goes on is drawn to the staff's right edge
                    boolean toStaffEnd = end == noteStops.size() - 1 && containsActiveNote(kind);
                    int color = getStyleFor(noteStops.get(si));
                    paint.setColor(color);
                    symbolPaint.setColor(color);
                    float textX = noteStopRenderPositions.get(si);
                    if (noteStops.get(si).harpPedals > 0) {
                        textX += AppSettings.density * 4.0F + pedalWidth;
                    }
                    g.drawText(text, textX, baseline, paint);
                    float lineY = baseline - -paint.ascent() * 0.35F;
                    float begin = paint.measureText(text) + textX;
                    float lineStart = AppSettings.density * 3.0F + begin;
                    float unit = AppSettings.density;
                    float lineEnd;
                    if (toStaffEnd) {
                        lineEnd = staffRight;
                    } else {
                        Chord last = noteStops.get(end);
                        float lastX = noteStopRenderPositions.get(end);
                        float noteWidth = last.noteValue == NoteType.WHOLE ? 13 : 10;
                        float x = noteWidth * unit + lastX;
                        if (last.dotCount != 1) {
                            x = 3.0F * unit + x;
                        }
                        lineEnd = unit * 10.0F + x;
                    }
                    android.support.v4.media.session.NotationDrawing.drawLetRingLine(g, lineStart, Math.max(lineStart, lineEnd), lineY, unit, toStaffEnd ? 0.0F : unit * 4.0F, symbolPaint);
                    si = end + 1;
                }
            }
        }
    }

    public final void drawAboveStaff(Canvas canvas, String text, float xPos, int color) {
        drawText(canvas, text, xPos, staffBottom, color, musicTypeface, fontSize);
    }

    public final String getAccompanimentEndingMark(Measure measure) {
        Score song = activity != null ? activity.currentSong : null;
        SongSettings acc = (song != null && song.hasAccompanimentTrack()) ? song.accompaniment : null;
        int fadeMeasures = acc != null ? acc.fadeLevel() : 0;
        if (fadeMeasures == 0 || measure == null || track == null) return null;
        int idx = track.bars.indexOf(measure);
        if (idx < 0) return null;
        int startIdx = Math.max(0, track.bars.size() - fadeMeasures);
        if (idx != startIdx) return null;
        // The mark goes on the first of the last fadeMeasures measures.
        return "slow".equals(acc.fadeType) ? "rit." : getContext().getString(R.string.accompaniment_ending_fade_mark);
    }

    public final void drawBelowStaff(Canvas canvas, String text, float xPos) {
        float fontSize = NotationFontMetrics.clefHeightForSize(songFormat.height);
        drawText(canvas, text, xPos, 17.0f * AppSettings.density, defaultColor,
                belowTypeface, fontSize);
    }

    public final String getAccompanimentMarkText(FillType fillType) {
        switch (fillType.ordinal()) {
            case 1: return getContext().getString(R.string.accompaniment_mark_break);
            case 2: return getContext().getString(R.string.accompaniment_mark_hit);
            case 3: return getContext().getString(R.string.accompaniment_mark_nodrums);
            case 4: return getContext().getString(R.string.accompaniment_mark_fill);
            default: return "";
        }
    }

    public final void drawStaffContent(Canvas canvas) {
        if (hasActiveNotes() && musicStaffRenderInfo != null) {
            // Tab staff: fret numbers and tab-specific elements
            int numStrings = InstrumentTables.getStringCount(track.instrument);
            float staffTop = getLeftMargin();
            float staffSpan = getStaffSpan();
            float staffHeight = (numStrings - 1) * staffSpan;
            float staffBottom = staffTop + staffHeight;
            // Labels are collected per string, then pushed apart where they overlap.
            float axisWidth = lineSpacing2 * 3f;
            Paint clefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            clefPaint.setTypeface(fmm.getCarlitoForStyle(false, false));
            ArrayList<List<TextLabel>> axes = new ArrayList<>();
            for (int string = 0; string < numStrings; string++) {
                axes.add(new ArrayList<TextLabel>());
            }
            for (int i = 0; i < noteStops.size(); i++) {
                layoutNoteHeads(axes, noteStops.get(i), noteStopRenderPositions.get(i), false, false, staffTop, staffSpan, axisWidth, clefPaint);
            }
            for (int i = 0; i < noteStops2.size(); i++) {
                layoutNoteHeads(axes, noteStops2.get(i), noteStopRenderPositions2.get(i), false, true, staffTop, staffSpan, axisWidth, clefPaint);
            }
            for (Chord chord : chordNoteStops) {
                Float pos = cache.get(chord);
                if (pos != null) {
                    layoutNoteHeads(axes, chord, pos, true, false, staffTop, staffSpan, axisWidth, clefPaint);
                }
            }
            for (Chord chord : chordNoteStops2) {
                Float pos = cache.get(chord);
                if (pos != null) {
                    layoutNoteHeads(axes, chord, pos, true, true, staffTop, staffSpan, axisWidth, clefPaint);
                }
            }
            for (List<TextLabel> axis : axes) {
                // Labels here use their fields differently: left is the centre x, right is the
                // width, top the baseline y, bottom the text size, gravity the colour, and
                // typeface the ViewLayout. After sorting, one pass moves each label right so
                // its centre is at least 2 units plus half its own width past the previous label's
                // right edge. For example, with a previous label centred at 50 and 10 wide, a
                // label 8 wide and a unit of 1 must be centred at 61 or more. Labels only ever
                // move right, so a shift carries along the string.
                Collections.sort(axis, new ComparatorByKind(18));
                for (int i = 1; i < axis.size(); i++) {
                    TextLabel h = axis.get(i - 1);
                    TextLabel c = axis.get(i);
                    float prevRight = h.right / 2f + h.left;
                    float minLeft = AppSettings.density * 2f + (c.right / 2f + prevRight);
                    if (c.left < minLeft) {
                        c.left = minLeft;
                    }
                }
            }
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStrokeWidth(0.6f * AppSettings.density);
            linePaint.setColor(defaultColor);
            for (int string = 0; string < numStrings; string++) {
                float y = string * staffSpan + staffTop;
                float previousRight = 0f; // Track where the last label ended
                for (TextLabel h : axes.get(string)) {
                    float halfWidth = h.right / 2f;
                    float left = h.left - halfWidth - 1f * AppSettings.density;
                    float right = halfWidth + h.left + 1f * AppSettings.density;
                    // Draw line from the end of the last label up to the start of this one minus padding
                    if (left > previousRight) {
                        canvas.drawLine(previousRight, y, left, y, linePaint);
                    }
                    previousRight = Math.max(previousRight, right);
                }
                // Draw line from the end of the very last label to the right edge of the staff
                if (previousRight < staffRight) {
                    canvas.drawLine(previousRight, y, staffRight, y, linePaint);
                }
            }

            if (hasTripleRepeat()) {
                drawBarlines(canvas, staffTop, staffBottom, linePaint);
                // Measure annotations: a text, or the time-signature digits.
                float musicX = 0f;
                float height = staffBottom - staffTop;
                List<LayoutOptions> musicOptionsList = musicStaffRenderInfo.columns;
                for (LayoutOptions options : musicOptionsList) {
                    Annotation annotation = options.annotation;
                    Measure measure = options.measure;
                    if (annotation != null && measure != null) {
                        Duration timeSignature = measure.timeSignature;
                        if (timeSignature != null) {
                            float annotationX = Math.max(
                                    (annotation.text != null
                                            ? annotation.x
                                            : annotation.leftX) + musicX,
                                    getStaffSpan() * 1.8f);
                            if (annotation.text != null) {
                                float annotationY = 2.0f * lineSpacing2 + (staffTop + staffBottom) / 2f;
                                drawText(canvas, annotation.text,
                                        annotationX, annotationY,
                                        defaultColor, musicTypeface, fontSize);
                            } else {
                                // Time-signature digits sized relative to the staff height.
                                Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint4.setTypeface(fmm.getCarlitoForStyle(false, true));
                                paint4.setTextSize(height / 2.2f);
                                paint4.setColor(defaultColor);
                                String numerator = String.valueOf(timeSignature.numerator);
                                String denominator = String.valueOf(timeSignature.denominator);
                                float centerX = Math.max(paint4.measureText(numerator),
                                        paint4.measureText(denominator)) / 2f + annotationX;
                                float numeratorY = height / 4f + staffTop - (paint4.descent() + paint4.ascent()) / 2f;
                                float denominatorY = height * 3f / 4f + staffTop - (paint4.descent() + paint4.ascent()) / 2f;
                                canvas.drawText(numerator, centerX - paint4.measureText(numerator) / 2f, numeratorY, paint4);
                                canvas.drawText(denominator, centerX - paint4.measureText(denominator) / 2f, denominatorY, paint4);
                            }
                        }
                    }
                    musicX += options.width;
                }
            } else {
                for (int i = 1; i < barlineXs.size(); i++) {
                    float barX = barlineXs.get(i);
                    canvas.drawLine(barX, staffTop, barX, staffBottom, linePaint);
                }
                canvas.drawLine(staffRight, staffTop, staffRight, staffBottom, linePaint);
            }

            if (measures.size() > 0 && track.bars.size() > 0) {
                // Calculate proper font size for tab staff
                float tabFontSize = (lineSpacing2 * 2f + staffHeight) / 2.6f;
                Paint tabLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                tabLabelPaint.setTypeface(fmm.getCarlitoForStyle(false, true));
                tabLabelPaint.setTextSize(tabFontSize);
                tabLabelPaint.setColor(defaultColor);
                // The letters T, A and B are stacked around the staff's middle.
                float step = 0.7f * tabFontSize;
                float spacing = step * 1.15f;
                float startY = (staffTop + staffBottom) / 2f + step / 2f;
                String[] letters = {"T", "A", "B"};

                for (int i = 0; i < letters.length; i++) {
                    String letter = letters[i];
                    float letterWidth = tabLabelPaint.measureText(letter);

                    // Center this letter within the slot
                    // (relying on the 'A' as a reference for the slot width)
                    float startX = 4.5f * AppSettings.density +
                            (tabLabelPaint.measureText("A") - letterWidth) / 2f;
                    float yAxis = startY + (i - 1) * spacing;

                    canvas.drawText(letter, startX, yAxis, tabLabelPaint);
                }
            }

            // Labels are drawn after the string lines and barlines. Each label's ViewLayout
            // gets its x after the push-apart, then is grouped by item, so TabDrawer sees the
            // shifted positions.
            HashMap n = new HashMap<>();
            for (List<TextLabel> current : axes) {
                for (TextLabel h : current) {
                    clefPaint.setTextSize(h.bottom);
                    clefPaint.setColor(h.gravity);
                    // Center the text vertically on its line
                    float y = h.top - (clefPaint.descent() + clefPaint.ascent()) / 2f;
                    canvas.drawText(h.text, h.left - h.right / 2f, y, clefPaint);
                    ViewLayout position = h.typeface;
                    position.x = h.left;
                    List<ViewLayout> list = (List<ViewLayout>) n.get(position.item);
                    if (list == null) {
                        list = new ArrayList<>();
                        n.put(h.typeface.item, list);
                    }
                    list.add(h.typeface);
                }
            }
            TabDrawer.draw(canvas, n, noteStops, noteStops2, 0, 0,
                    staffTop, staffSpan, lineSpacing2, AppSettings.density, AppSettings.density * 1.1f, staffRight, boldFont, NotationFontMetrics.spaceWidthForSize(songFormat.height), hasTripleRepeat(), new ActionDispatcher(this, 15));
        }
    }

    public final void collectLyricBounds(LayoutOptions options, int index, float lyricX, float textSize, ArrayList<float[]> occupied) {
        // --- Chord symbols attached to the notes of this measure ---
        for (NoteEntry noteEntry : options.noteEntries) {
            Chord chord = noteEntry.chord;
            if (chord == null || chord.extras == null) continue;
            String chordLabel = chord.extras.toString();
            float chordWidth = AppUtils.measureTextWidth(chordLabel, Typeface.DEFAULT, textSize);
            float unit = AppSettings.density;
            float boxWidth = 5f * unit + chordWidth;
            float entryX = unit * 3f + (lyricX + noteEntry.x - boxWidth / 2);
            occupied.add(new float[] {entryX, boxWidth + entryX});
        }
        // --- Measure-level chord symbols keyed by beat index ---
        if (index < 0 || measureBeatDividerPositions == null || index >= measureBeatDividerPositions.size()
                || options.measure == null || options.measure.ornaments == null) return;
        ListHolder beatDividers = measureBeatDividerPositions.get(index);
        for (ChordSymbol ornament : (List<ChordSymbol>) options.measure.ornaments) {
            if (ornament.halfBeatIndex < 0 || ornament.halfBeatIndex >= beatDividers.items.size()) continue;
            String ornamentLabel = ornament.toString();
            float ornamentWidth = AppUtils.measureTextWidth(ornamentLabel, Typeface.DEFAULT, textSize);
            float boxWidth = AppSettings.density * 5f + ornamentWidth;
            float anchor = AppSettings.density * 3f + ((Float) beatDividers.items.get(ornament.halfBeatIndex) - boxWidth / 2);
            occupied.add(new float[] {anchor, boxWidth + anchor});
        }
    }

    /**
     * The x spans of one voice's note heads, stems and beams that reach above y: each chord's, on to
     * the next one of its beam.
     */
    private void collectInkBounds(List<Chord> chords, List<Float> positions, float y, ArrayList<float[]> occupied) {
        float headWidth = fontMetrics.gapWidthForSize(songFormat.height);
        for (int i = 0; i < chords.size() && i < positions.size(); i++) {
            Chord chord = chords.get(i);
            if (chord.isRest()) {
                continue;
            }
            BeamGroup2 beam = findBeatGroup(chord);
            if (inkTop(chord) < y) {
                boolean beamedOn = beam != null && i + 1 < positions.size() && findBeatGroup(chords.get(i + 1)) == beam;
                occupied.add(new float[] {positions.get(i), positions.get(beamedOn ? i + 1 : i) + headWidth});
            }
        }
    }

    /** How far up the chord's heads, stem and beam reach. */
    private float inkTop(Chord chord) {
        Mood clef = getChordClef(chord);
        BeamGroup2 beam = findBeatGroup(chord);
        float top = positionY(chord.getMaxPitch(), clef) - lineSpacing2;
        if (beam != null && beam.up) {
            for (Object endY : beam.endYs) {
                top = Math.min(top, (Float) endY);
            }
        } else if (beam == null && chord.isNotWhole() && chord.fitsClef(clef)) {
            top = positionY(chord.getMaxPitch(), clef) - lineSpacing2 * 6.0f;
        }
        return top;
    }

    /**
     * The baseline of the octave sign over the run of chords that shares the sign of the one at
     * index: just above the staff and the run's notes, clear of the chord names over them.
     */
    private float octaveSignY(int index) {
        float y = staffTop;
        OctaveSign sign = noteStops.get(index).octaveSign;
        for (int i = index; i >= 0 && noteStops.get(i).octaveSign == sign; i--) {
            y = noteStops.get(i).isRest() ? y : Math.min(y, inkTop(noteStops.get(i)));
        }
        for (int i = index; i < noteStops.size() && noteStops.get(i).octaveSign == sign; i++) {
            y = noteStops.get(i).isRest() ? y : Math.min(y, inkTop(noteStops.get(i)));
        }
        return y - AppSettings.density;
    }

    /**
     * The top of the octave sign over the chord, which its chord name stands over; the staff's top
     * where it has none above the staff.
     */
    public float octaveSignTop(Chord chord) {
        int index = noteStops.indexOf(chord);
        if (index < 0 || !chord.octaveSign.isAbove()) {
            return staffTop;
        }
        return octaveSignY(index) + octaveGlyph(true).top;
    }

    /**
     * The bar lines of the staff from top to bottom: a line at the start, then at each measure's
     * end a repeat end, double, final or plain line, and a repeat start where the next measure
     * begins one.
     */
    public final void drawBarlines(Canvas canvas, float staffTop, float staffBottom, Paint linePaint) {
            List<LayoutOptions> optionsList = musicStaffRenderInfo.columns;
            float x = 0f;
            canvas.drawLine(0f, staffTop, 0f, staffBottom, linePaint);
            // Start-repeat sign when a repeat begins at the start, after the clef, key and time signature.
            if (!optionsList.isEmpty() && optionsList.get(0).repeatStart) {
                drawRepeatDots(canvas, signatureEnd + lineSpacing2, staffTop, staffBottom, linePaint);
            }
            for (int li = 0; li < optionsList.size(); li++) {
                LayoutOptions options = optionsList.get(li);
                x += options.width;
                float barlineX = (li == optionsList.size() - 1) ? staffRight : x;
                boolean nextIsRepeatStart = li + 1 < optionsList.size() && optionsList.get(li + 1).repeatStart;
                if (options.repeatEnd) {
                    // End-repeat sign: the dots, a thin line, then the closing barline.
                    drawDotPair(canvas, barlineX - 5.5f * AppSettings.density, staffTop, staffBottom, linePaint);
                    canvas.drawLine(barlineX - 3f * AppSettings.density, staffTop, barlineX - 3f * AppSettings.density, staffBottom, linePaint);
                    drawBarline(canvas, barlineX, staffTop, staffBottom, linePaint);
                } else {
                    BarlineType lineType = options.barlineType;
                    if (lineType == BarlineType.BARLINE_DOUBLE) {
                        canvas.drawLine(barlineX - 3f * AppSettings.density, staffTop, barlineX - 3f * AppSettings.density, staffBottom, linePaint);
                        canvas.drawLine(barlineX, staffTop, barlineX, staffBottom, linePaint);
                    } else if (lineType == BarlineType.BARLINE_FINAL) {
                        canvas.drawLine(barlineX - 3.5f * AppSettings.density, staffTop, barlineX - 3.5f * AppSettings.density, staffBottom, linePaint);
                        drawBarline(canvas, barlineX, staffTop, staffBottom, linePaint); // thick
                    } else {
                        canvas.drawLine(barlineX, staffTop, barlineX, staffBottom, linePaint);
                    }
                }
                // A start-repeat sign is drawn at the barline that closes the previous
                // measure, so it opens the next one. The first measure's sign is drawn after the
                // signature above.
                if (nextIsRepeatStart) drawRepeatDots(canvas, barlineX, staffTop, staffBottom, linePaint);
            }
    }

    public final void drawRepeatDots(Canvas canvas, float x, float top, float bottom, Paint linePaint) {
        // Start-repeat sign: the barline from drawBarline, a thin line, then the dots.
        float u = AppSettings.density;
        drawBarline(canvas, x + 1.5f * u, top, bottom, linePaint);
        canvas.drawLine(x + 4f * u, top, x + 4f * u, bottom, linePaint);
        drawDotPair(canvas, x + 6.5f * u, top, bottom, linePaint);
    }

    /**
     * Dots sit in the two middle spaces, half a line spacing above and below the middle line, with
     * radius 1.2 units. A new fill paint takes only the colour, so the caller's line paint is left
     * unchanged.
     */
    public final void drawDotPair(Canvas canvas, float x, float top, float bottom, Paint linePaint) {
        float centerY = (top + bottom) / 2f;
        float stemHeightPx = (bottom - top) / 8f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(linePaint.getColor());
        canvas.drawCircle(x, centerY - stemHeightPx, 1.2f * AppSettings.density, p);
        canvas.drawCircle(x, centerY + stemHeightPx, 1.2f * AppSettings.density, p);
    }
    public ArrayList noteStopStemYs;
    public HashMap clefOverrides;
    public boolean dragging;
    public String fontName;
    public ArrayList graceNoteStops;
    public int dimColor;

    /**
     * Lays out a beam over entries beamGroup.start..beamGroup.end inclusive, placing
     * notes by DrumMap staff lines. With useStemDirection false every stem is laid out downward,
     * ending 6 line spacings below pitchY of the min line, while the returned up flag is
     * beamGroup.up in both cases.
     */
    public final BeamGroup2 layoutBeamGroup(BeamGroup beamGroup, ArrayList entries, boolean useStemDirection) {
        BeamGroup2 beamGroup2 = new BeamGroup2();
        beamGroup2.beam = beamGroup;
        beamGroup2.notes = new ArrayList();
        float fGapWidthForSize = this.fontMetrics.gapWidthForSize(this.songFormat.height);
        boolean isUptack = beamGroup.up;
        ArrayList finalStartPositions = new ArrayList();
        ArrayList noteYs = new ArrayList();
        ArrayList stemEndYs = new ArrayList();

        for (int i = beamGroup.start; i <= beamGroup.end; i++) {
            NoteEntry entry = (NoteEntry) entries.get(i);
            beamGroup2.notes.add(entry);
            Chord chord = entry.chord;
            if (useStemDirection) {
                int max;
                int min;
                if (chord.isRest()) {
                    max = 5;
                    min = 5;
                } else {
                    max = -1;
                    min = -1;
                    for (Object o : chord.notes) {
                        int iStaffLine = DrumMap.lineOf(((Note) o).pitch);
                        max = max == -1 ? iStaffLine : Math.max(max, iStaffLine);
                        min = min == -1 ? iStaffLine : Math.min(min, iStaffLine);
                    }
                }
                if (isUptack) {
                    finalStartPositions.add(Float.valueOf((entry.x + fGapWidthForSize) - (this.songFormat.height * 0.05f)));
                    noteYs.add(Float.valueOf(DrumMap.lineY(this.staffTop, this.lineSpacing2, min)));
                    stemEndYs.add(Float.valueOf(DrumMap.lineY(this.staffTop, this.lineSpacing2, max) - (this.lineSpacing2 * 6.0f)));
                } else {
                    finalStartPositions.add(Float.valueOf(entry.x));
                    noteYs.add(Float.valueOf(DrumMap.lineY(this.staffTop, this.lineSpacing2, max)));
                    stemEndYs.add(Float.valueOf(DrumMap.lineY(this.staffTop, this.lineSpacing2, min) + (this.lineSpacing2 * 6.0f)));
                }
            } else {
                int max;
                int min;
                if (chord.isRest()) {
                    max = 3;
                    min = 3;
                } else {
                    max = -1;
                    min = -1;
                    for (Object o : chord.notes) {
                        int iStaffLine = DrumMap.lineOf(((Note) o).pitch);
                        max = max == -1 ? iStaffLine : Math.max(max, iStaffLine);
                        min = min == -1 ? iStaffLine : Math.min(min, iStaffLine);
                    }
                }
                finalStartPositions.add(Float.valueOf(entry.x));
                noteYs.add(Float.valueOf(DrumMap.lineY(this.staffTop, this.lineSpacing2, max)));
                stemEndYs.add(Float.valueOf(DrumMap.lineY(this.staffTop, this.lineSpacing2, min) + (this.lineSpacing2 * 6.0f)));
            }
        }
        float firstX = (Float) finalStartPositions.get(0);
        float lastX = (Float) ListUtils.getAt(finalStartPositions, 1);
        float firstStemEndY = (Float) stemEndYs.get(0);
        float slope = ((Float) ListUtils.getAt(stemEndYs, 1) - firstStemEndY) / (lastX - firstX);
        // beams over more than three notes are kept flatter
        float maxSlope;
        if (finalStartPositions.size() > 3) {
            maxSlope = 0.15f;
        } else {
            maxSlope = 0.3f;
        }
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float intercept = firstStemEndY - firstX * slope;
        // move the beam so that no stem ends short of its minimum length
        for (int i = 1; i < finalStartPositions.size(); i++) {
            float x = (Float) finalStartPositions.get(i);
            float stemEndY = (Float) stemEndYs.get(i);
            float rise = x * slope;
            float beamY = rise + intercept;
            if (isUptack && beamY > stemEndY || !isUptack && beamY < stemEndY) {
                intercept = stemEndY - rise;
            }
        }
        stemEndYs.clear();
        for (int i = 0; i < finalStartPositions.size(); i++) {
            stemEndYs.add(Float.valueOf(((Float) finalStartPositions.get(i)).floatValue() * slope + intercept));
        }
        beamGroup2.xPositions = finalStartPositions;
        beamGroup2.startYs = noteYs;
        beamGroup2.endYs = stemEndYs;
        beamGroup2.slope = slope;
        beamGroup2.intercept = intercept;
        beamGroup2.up = isUptack;
        return beamGroup2;
    }

    public List<Chord> getGraceNoteStops() {
        return this.chordNoteStops;
    }

    public List<Chord> getGraceNoteStops2() {
        return this.chordNoteStops2;
    }

    public Instrument getInstrument() {
        return this.instrument;
    }

    public List<ListHolder> getMeasureBeatDividerPositions() {
        return this.measureBeatDividerPositions;
    }

    public List<Float> getMeasureStartRenderPositions() {
        return this.measureStartPositions;
    }

    public List<Measure> getMeasures() {
        return this.measures;
    }

    public StaffRenderInfo getMusicStaffRenderInfo() {
        return musicStaffRenderInfo;
    }

    public String getName() {
        return this.fontName;
    }

    public List<Measure> getNonPlaceHolderMeasures() {
        List<Measure> measureList = new ArrayList<>();
        for (Object o : this.measures) {
            Measure measure = (Measure) o;
            if (measure.sameStaff)
            {
                return measureList;
            }
            measureList.add(measure);
        }
        return measureList;
    }

    public List<Float> getNoteStopRenderPositions() {
        return this.noteStopRenderPositions;
    }

    public List<Float> getNoteStopRenderPositions2() {
        return this.noteStopRenderPositions2;
    }

    public List<Chord> getNoteStops() {
        return this.noteStops;
    }

    public List<Chord> getNoteStops2() {
        return this.noteStops2;
    }

    public float getRenderWidth() {
        return staffRight;
    }

    public ScoreRect getSongFormat() {
        return songFormat;
    }

    public Mood getStaffClef() {
        return staffClef;
    }

    public String getStaffSignature() {
        return this.label;
    }

    public float getStaffYBottom() {
        return this.staffBottom;
    }

    public float getStaffYTop() {
        return this.staffTop;
    }

    public FingeringSolver getTabChooser() {
        return measureLayout;
    }

    public Duration getTimeSignature() {
        return this.timeSignature;
    }

    public KeySignature getTone() {
        return tone;
    }

    public Staff getTrack() {
        return this.track;
    }

    public LayoutOptions getWaitingMeasureRenderInfo() {
        return this.waitingMeasureRenderInfo;
    }

    public final BeamGroup2 layoutPitchedBeamGroup(BeamGroup beamGroup, List list, boolean updateStemPositions, boolean grace) {
        BeamGroup2 beamGroup2 = new BeamGroup2();
        beamGroup2.beam = beamGroup;
        beamGroup2.notes = new ArrayList();
        float fGapWidthForSize = this.fontMetrics.gapWidthForSize(this.songFormat.height);
        if (grace) {
            fGapWidthForSize *= 0.5f;
        }
        Mood clef = getChordClef(((NoteEntry) list.get(beamGroup.start)).chord);
        // grace notes on a neutral clef are laid out as on a G clef
        boolean neutralGrace = grace && clef == Mood.NEUTRAL;
        if (neutralGrace) {
            clef = Mood.G;
        }
        int lowest = -1;
        int highest = -1;
        for (int index = beamGroup.start; index <= beamGroup.end; index++) {
            NoteEntry entry = (NoteEntry) list.get(index);
            beamGroup2.notes.add(entry);
            Chord chord = entry.chord;
            if (!chord.isRest()) {
                if (lowest == -1) {
                    lowest = bottomLineOf(chord, neutralGrace);
                } else {
                    lowest = Math.min(lowest, bottomLineOf(chord, neutralGrace));
                }
                if (highest == -1) {
                    highest = topLineOf(chord, neutralGrace);
                } else {
                    highest = Math.max(highest, topLineOf(chord, neutralGrace));
                }
            }
        }
        boolean isUptack;
        if (grace) {
            // staff step of the middle line for the clef
            int middle;
            if (clef == Mood.G) {
                middle = 13;
            } else if (clef == Mood.C) {
                middle = 14;
            } else {
                middle = 15;
            }
            isUptack = neutralGrace || highest - middle <= middle - lowest;
        } else {
            isUptack = beamGroup.up;
        }
        ArrayList xPositions = new ArrayList();
        ArrayList noteYs = new ArrayList();
        ArrayList stemEndYs = new ArrayList();
        int stemLength;
        if (grace) {
            stemLength = 3;
        } else {
            stemLength = 6;
        }
        for (int index = beamGroup.start; index <= beamGroup.end; index++) {
            NoteEntry entry = (NoteEntry) list.get(index);
            Chord chord = entry.chord;
            int headStep;
            int tipStep;
            if (chord.isRest()) {
                headStep = clef == Mood.G ? 13 : clef == Mood.C ? 14 : 15;
                tipStep = headStep;
            } else {
                headStep = isUptack ? bottomLineOf(chord, neutralGrace) : topLineOf(chord, neutralGrace);
                tipStep = isUptack ? topLineOf(chord, neutralGrace) : bottomLineOf(chord, neutralGrace);
            }
            float x;
            if (grace) {
                x = isUptack ? entry.x + fGapWidthForSize : entry.x;
            } else if (isUptack) {
                x = entry.x + fGapWidthForSize - this.songFormat.height * 0.05f;
            } else {
                x = this.songFormat.height * 0.055f + entry.x;
            }
            xPositions.add(Float.valueOf(x));
            noteYs.add(Float.valueOf(this.fontMetrics.advanceForPosition(headStep, clef, this.staffTop, this.lineSpacing2, isUptack)));
            float tipY = this.fontMetrics.advanceForPosition(tipStep, clef, this.staffTop, this.lineSpacing2, isUptack);
            float stem = (chord.noteValue != NoteType.S64TH ? stemLength : stemLength + 2) * this.lineSpacing2;
            stemEndYs.add(Float.valueOf(isUptack ? tipY - stem : tipY + stem));
        }
        float firstX = (Float) xPositions.get(0);
        float lastX = (Float) ListUtils.getAt(xPositions, 1);
        float firstStemEndY = (Float) stemEndYs.get(0);
        float slope = ((Float) ListUtils.getAt(stemEndYs, 1) - firstStemEndY) / (lastX - firstX);
        // beams over more than three notes are kept flatter
        float maxSlope;
        if (xPositions.size() > 3) {
            maxSlope = 0.15f;
        } else {
            maxSlope = 0.3f;
        }
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float intercept = firstStemEndY - firstX * slope;
        // move the beam so that no stem ends short of its minimum length
        for (int i = 1; i < xPositions.size(); i++) {
            float x = (Float) xPositions.get(i);
            float stemEndY = (Float) stemEndYs.get(i);
            float rise = x * slope;
            float beamY = rise + intercept;
            if (isUptack ? beamY > stemEndY : beamY < stemEndY) {
                intercept = stemEndY - rise;
            }
        }
        stemEndYs.clear();
        for (int i = 0; i < xPositions.size(); i++) {
            float y = (Float) xPositions.get(i) * slope + intercept;
            stemEndYs.add(Float.valueOf(y));
            if (!grace) {
                Chord chord = ((NoteEntry) list.get(beamGroup.start + i)).chord;
                if (updateStemPositions) {
                    if (!isUptack) {
                        y = (Float) noteYs.get(i);
                    }
                    if (isUptack && beamGroup.level != 1) {
                        y -= AppSettings.density * 10.0f;
                    }
                    int indexOf = this.noteStops.indexOf(chord);
                    this.dotList.set(indexOf, y);
                }
            }
        }
        beamGroup2.xPositions = xPositions;
        beamGroup2.startYs = noteYs;
        beamGroup2.endYs = stemEndYs;
        beamGroup2.slope = slope;
        beamGroup2.intercept = intercept;
        beamGroup2.up = isUptack;
        return beamGroup2;
    }

    public final void drawStems(Canvas canvas) {
        if (this.musicStaffRenderInfo == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStrokeWidth(this.fontMetrics.thicknessForSize(this.songFormat.height));
        float gapWidth = this.fontMetrics.gapWidthForSize(this.songFormat.height);
        float lineHeight = this.fontMetrics.lineHeightForSize(this.songFormat.height);
        float columnX = 0.0f;
                for (int i = 0; i < this.musicStaffRenderInfo.columns.size(); i++) {
                    LayoutOptions layoutOptions = (LayoutOptions) this.musicStaffRenderInfo.columns.get(i);

                    for (BeamRule beamRule : (List<BeamRule>) layoutOptions.beamRules) {
                        NoteLayout layout = findBeamLayout(beamRule);
                        float startX = layout.startX + columnX;
                        float endX = layout.endX + columnX;
                        float boxStartX = layout.boxStartX + columnX;
                        float boxEndX = layout.boxEndX + columnX;
                        float startY = layout.startY;
                        float endY = layout.endY;
                        float boxStartY = layout.boxStartY;
                        float boxEndY = layout.boxEndY;
                        // Upper brackets end in hooks one line spacing below the bracket, since
                        // canvas y grows downward. The bracket is drawn in two halves, the box
                        // around its number left open, and the bold label is placed in that gap
                        // one line spacing below the box.
                        canvas.drawLine(startX, startY + this.lineSpacing2, startX, startY, paint); // |
                        canvas.drawLine(startX, startY, boxStartX, boxStartY, paint); // -
                        drawText(canvas, tupletNumber(beamRule.number), boxStartX + (gapWidth / 2.0f) - AppSettings.density, this.lineSpacing2 + boxStartY, this.defaultColor, Typeface.defaultFromStyle(Typeface.BOLD), lineHeight);
                        canvas.drawLine(boxEndX, boxEndY, endX, endY, paint); // -
                        canvas.drawLine(endX, endY, endX, endY + this.lineSpacing2, paint); // |
                    }
                    for (BeamRule beamRule2 : (List<BeamRule>) layoutOptions.beamRules2) {
                        NoteLayout layout = findBeamLayout(beamRule2);
                        float startX = layout.startX + columnX;
                        float endX = layout.endX + columnX;
                        float boxStartX = layout.boxStartX + columnX;
                        float boxEndX = layout.boxEndX + columnX;
                        float startY = layout.startY;
                        float endY = layout.endY;
                        float boxStartY = layout.boxStartY;
                        float boxEndY = layout.boxEndY;
                        canvas.drawLine(startX, startY - this.lineSpacing2, startX, startY, paint); // |
                        canvas.drawLine(startX, startY, boxStartX, boxStartY, paint); // -
                        drawText(canvas, tupletNumber(beamRule2.number), boxStartX + (gapWidth / 2.0f) - AppSettings.density, this.lineSpacing2 + boxStartY, this.defaultColor, Typeface.defaultFromStyle(Typeface.BOLD), lineHeight);
                        canvas.drawLine(boxEndX, boxEndY, endX, endY, paint); // -
                        canvas.drawLine(endX, endY, endX, endY - this.lineSpacing2, paint); // |
                    }
                    columnX += layoutOptions.width;

                }
    }

    public final Mood getChordClef(Chord chord) {
        Mood clef = Mood.G;
        if (chord.layer == 1) {
            int indexOf = this.noteStops.indexOf(chord);
            if (indexOf != -1) {
                clef = (Mood) this.noteStopClefs.get(indexOf);
            }
        } else {
            int indexOf = this.noteStops2.indexOf(chord);
            if (indexOf != -1) {
                clef = (Mood) this.bottomGlyphs.get(indexOf);
            }
        }
        // an explicit clef for this chord wins
        if (this.clefOverrides.containsKey(chord)) {
            return (Mood) this.clefOverrides.get(chord);
        }
        return clef;
    }

    /**
     * Fits one beam line over entries first..last inclusive; firstVoice selects noteStops,
     * noteStopClefs and noteStopRenderPositions, false the second-layer lists. The range must be
     * non-empty. count is last - first + 1, so 2..5 gives 4 and the tighter 0.15 slope limit.
     */
    public final LineFit2 computeLineInfo(int first, int last, boolean firstVoice) {
        float spanTop;
        float spanBottom;
        ArrayList xs = new ArrayList();
        ArrayList spanTops = new ArrayList();
        ArrayList spanBottoms = new ArrayList();
        float top = 10000.0f;
        float bottom = -1.0f;
        for (int index = first; index <= last; index++) {
            Chord chord = (Chord) (firstVoice ? this.noteStops : this.noteStops2).get(index);
            Mood clef = (Mood) (firstVoice ? this.noteStopClefs : this.bottomGlyphs).get(index);
            xs.add((Float) (firstVoice ? this.noteStopRenderPositions : this.noteStopRenderPositions2).get(index));
            BeamGroup2 group = findBeatGroup(chord);
            if (group != null) {
                spanTop = 0.0f;
                spanBottom = 0.0f;
                for (int n = 0; n < group.notes.size(); n++) {
                    if (((NoteEntry) group.notes.get(n)).chord == chord) {
                        spanTop = Math.min(((Float) group.startYs.get(n)).floatValue(), ((Float) group.endYs.get(n)).floatValue());
                        spanBottom = Math.max(((Float) group.startYs.get(n)).floatValue(), ((Float) group.endYs.get(n)).floatValue());
                    }
                }
            } else if (chord.isNotWhole()) {
                if (chord.fitsClef(clef)) {
                    spanBottom = this.fontMetrics.advanceForPosition(chord.getMinPitch(), clef, this.staffTop, this.lineSpacing2, true);
                    spanTop = spanBottom - (this.lineSpacing2 * 6.0f);
                } else {
                    spanTop = this.fontMetrics.advanceForPosition(chord.getMaxPitch(), clef, this.staffTop, this.lineSpacing2, false);
                    spanBottom = (this.lineSpacing2 * 6.0f) + spanTop;
                }
            } else {
                spanTop = this.fontMetrics.advanceForPosition(chord.getMaxPitch(), clef, this.staffTop, this.lineSpacing2, false);
                spanBottom = this.fontMetrics.advanceForPosition(chord.getMinPitch(), clef, this.staffTop, this.lineSpacing2, false);
            }
            spanTops.add(Float.valueOf(spanTop));
            spanBottoms.add(Float.valueOf(spanBottom));
            top = Math.min(top, spanTop);
            bottom = Math.max(bottom, spanBottom);
        }
        // stems go up when the notes reach further below this line than above it
        boolean up = this.staffMiddleY - top <= bottom - this.staffMiddleY;
        LineFit fit = LineFitter.fit(xs, up ? spanTops : spanBottoms, up, xs.size() > 3 ? 0.15f : 0.3f);
        float startY = (fit.slope * ((Float) xs.get(0)).floatValue()) + fit.intercept;
        float endY = (fit.slope * ((Float) ListUtils.getAt(xs, 1)).floatValue()) + fit.intercept;
        LineFit2 result = new LineFit2();
        result.startX = ((Float) xs.get(0)).floatValue();
        result.startY = startY;
        result.endX = ((Float) ListUtils.getAt(xs, 1)).floatValue();
        result.endY = endY;
        result.up = up;
        result.count = (last - first) + 1;
        return result;
    }

    public final BeamGroup2 findBeatGroup(Chord chord) {
        Iterator groups = this.beatGroups.iterator();
        while (true) {
            if (!groups.hasNext()) {
                break;
            }
            BeamGroup2 group = (BeamGroup2) groups.next();
            Iterator notes = group.notes.iterator();
            while (true) {
                if (!notes.hasNext()) {
                    break;
                }
                if (((NoteEntry) notes.next()).chord == chord) {
                    return group;
                }
            }
        }
        Iterator groups2 = this.beatGroups2.iterator();
        while (true) {
            if (!groups2.hasNext()) {
                return null;
            }
            BeamGroup2 group = (BeamGroup2) groups2.next();
            Iterator notes2 = group.notes.iterator();
            while (true) {
                if (!notes2.hasNext()) {
                    break;
                }
                if (((NoteEntry) notes2.next()).chord == chord) {
                    return group;
                }
            }
        }
    }

    public float staffCenter;

    public HashMap graceNotePositions;

    /**
     * Fits one beam line across noteStops[first..last] inclusive; firstVoice picks voice 1 lists,
     * otherwise voice 2. Requires first <= last, or the first-element reads below fail on an empty
     * list.
     */
    public final LineFit2 fitLine(int first, int last, boolean firstVoice) {
        List chords = firstVoice ? this.noteStops : this.noteStops2;
        List positions = firstVoice ? this.noteStopRenderPositions : this.noteStopRenderPositions2;
        ArrayList xs = new ArrayList();
        ArrayList spanTops = new ArrayList();
        ArrayList spanBottoms = new ArrayList();
        float top = 10000.0f;
        float bottom = -1.0f;
        for (int index = first; index <= last; index++) {
            Chord chord = (Chord) chords.get(index);
            xs.add((Float) positions.get(index));
            BeamGroup2 group = findBeatGroup(chord);
            float spanTop;
            float spanBottom;
            if (group != null) {
                spanTop = 0.0f;
                spanBottom = 0.0f;
                // If a chord appears more than once in the group, the last match wins. Start and
                // end are ordered so spanTop is always the smaller y.
                for (int n = 0; n < group.notes.size(); n++) {
                    if (((NoteEntry) group.notes.get(n)).chord == chord) {
                        spanTop = Math.min(((Float) group.startYs.get(n)).floatValue(), ((Float) group.endYs.get(n)).floatValue());
                        spanBottom = Math.max(((Float) group.startYs.get(n)).floatValue(), ((Float) group.endYs.get(n)).floatValue());
                    }
                }
            } else if (chord.isNotWhole() && DrumMap.isBeamable(chord)) {
                spanBottom = getExtremeLinePosition(chord, true);
                spanTop = spanBottom - (this.lineSpacing2 * 6.0f);
            } else {
                spanTop = getExtremeLinePosition(chord, false);
                spanBottom = (this.lineSpacing2 * 6.0f) + spanTop;
            }
            spanTops.add(Float.valueOf(spanTop));
            spanBottoms.add(Float.valueOf(spanBottom));
            top = Math.min(top, spanTop);
            bottom = Math.max(bottom, spanBottom);
        }
        boolean useLows = this.staffCenter - top <= bottom - this.staffCenter;
        LineFit fit = LineFitter.fit(xs, useLows ? spanTops : spanBottoms, useLows, xs.size() > 3 ? 0.15f : 0.3f);
        float startY = (((Float) xs.get(0)).floatValue() * fit.slope) + fit.intercept;
        float lastX = ((Float) ListUtils.fromEnd(xs, 1)).floatValue();
        LineFit2 result = new LineFit2();
        result.startX = ((Float) xs.get(0)).floatValue();
        result.startY = startY;
        result.endX = ((Float) ListUtils.fromEnd(xs, 1)).floatValue();
        result.endY = (lastX * fit.slope) + fit.intercept;
        result.useLows = useLows;
        result.count = (last - first) + 1;
        return result;
    }

    public final int getStyleFor(Chord chord) {
        return compactMode ? this.defaultColor : this.selectedNotes.contains(chord) ?
                this.altColor : this.highlightedNotes.contains(chord) ?
                this.highlightColor : this.defaultColor;
    }

    public final NoteLayout layoutBeamSide(BeamRule beamRule, ArrayList entries, boolean isStem) {
        NoteLayout noteLayout = new NoteLayout();
        noteLayout.rule = beamRule;
        float gapWidthForSize = NotationFontMetrics.gapWidthForSize(this.songFormat.height);
        Mood noteClef = getChordClef(((NoteEntry) entries.get(beamRule.start)).chord);
        ArrayList noteXs = new ArrayList();
        ArrayList targetYs = new ArrayList();
        for (int i = beamRule.start; i <= beamRule.end; i++) {
            NoteEntry noteEntry = (NoteEntry) entries.get(i);
            Chord chord = noteEntry.chord;
            noteXs.add(Float.valueOf(noteEntry.x));
            if (chord.isRest()) {
                targetYs.add(Float.valueOf(isStem ? (this.staffTop - (4.0f * this.lineSpacing2)) : ((8.0f * this.lineSpacing2) + this.staffBottom)));
            } else if (isStem) {
                int highestNote = DrumMap.highestNote(chord);
                float maxNoteY = this.staffTop - (2.0f * this.lineSpacing2);
                float w = DrumMap.lineY(this.staffTop, this.lineSpacing2, DrumMap.lineOf(highestNote)) - (3.0f * this.lineSpacing2);
                if (chord.isNotWhole() && (hasVoicePair(chord) || chord.fitsClef(noteClef))) {
                    w -= 6.0f * this.lineSpacing2;
                }
                if (!(w > maxNoteY)) {
                    maxNoteY = w;
                }
                targetYs.add(Float.valueOf(maxNoteY));
            } else {
                int lowestLine = DrumMap.lineOf(DrumMap.lowestNote(chord));
                float maxNoteY2 = this.staffBottom + (4.0f * this.lineSpacing2);
                float w2 = DrumMap.lineY(this.staffTop, this.lineSpacing2, lowestLine) + (2.0f * this.lineSpacing2);
                float f = chord.isNotWhole() ? w2 + (6.0f * this.lineSpacing2) : w2;
                if (f < maxNoteY2) {
                    f = maxNoteY2;
                }
                targetYs.add(Float.valueOf(f));
            }
        }
        float startX = ((Float) noteXs.get(0)).floatValue() - (isStem ? AppSettings.density : gapWidthForSize / 2.0f);
        float endX = (isStem ? AppSettings.density + gapWidthForSize : gapWidthForSize) + ((Float) ListUtils.fromEnd(noteXs, 1)).floatValue();
        float firstTargetY = ((Float) targetYs.get(0)).floatValue();
        float rawSlope = (((Float) ListUtils.fromEnd(targetYs, 1)).floatValue() - firstTargetY) / (endX - startX);
        float maxSlope = noteXs.size() > 3 ? 0.15f : 0.3f;
        // limit the beam slope to +/- maxSlope
        float slope = rawSlope;
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float startRise = startX * slope;
        float intercept = firstTargetY - startRise;
        for (int i = 1; i < noteXs.size(); i++) {
            float x = ((Float) noteXs.get(i)).floatValue();
            float targetY = ((Float) targetYs.get(i)).floatValue();
            float beamY = (slope * x) + intercept;
            if (isStem ? beamY > targetY : beamY < targetY) {
                intercept = targetY - (slope * x);
            }
        }
        noteLayout.startX = startX;
        noteLayout.endX = endX;
        noteLayout.endY = (slope * endX) + intercept;
        noteLayout.startY = startRise + intercept;
        float midX = (startX + endX) / 2.0f;
        float boxHalfWidth = gapWidthForSize * 0.75f;
        noteLayout.boxStartX = midX - boxHalfWidth;
        noteLayout.boxStartY = (slope * noteLayout.boxStartX) + intercept;
        noteLayout.boxEndX = midX + boxHalfWidth;
        noteLayout.boxEndY = (slope * noteLayout.boxEndX) + intercept;
        return noteLayout;
    }

    /**
     * Returns the first anchor of this kind (passed as beat) whose first spanned chord is this
     * exact instance (identity, not equals), or null.
     */
    public final Anchor findTie(int beat, Chord chord) {
        // A staff drawn for print has no editor and so no anchors.
        if (this.activity == null) {
            return null;
        }
        ArrayList anchors = this.activity.editState.items;
        int size = anchors.size();
        for (int i = 0; i < size; i++) {
            Anchor anchor = (Anchor) anchors.get(i);
            if (anchor.kind == beat && anchor.span.get(0) == chord) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Same placement as layoutBeamSide, but the side is decided here: the beam goes below
     * (beamBelow) only when the first chord has a voice pair and isStem is false. Pitch y comes
     * from the clef of the first chord.
     */
    public final NoteLayout layoutBeamStems(BeamRule beamRule, ArrayList entries, boolean isStem) {
        NoteLayout noteLayout = new NoteLayout();
        noteLayout.rule = beamRule;
        float gapWidthForSize = NotationFontMetrics.gapWidthForSize(this.songFormat.height);
        Chord chord = ((NoteEntry) entries.get(beamRule.start)).chord;
        Mood noteClef = getChordClef(chord);
        boolean voicePair = hasVoicePair(chord);
        // beamBelow inverts the meaning of isStem compared with layoutBeamSide.
        boolean beamBelow = voicePair && !isStem;
        ArrayList noteXs = new ArrayList();
        ArrayList targetYs = new ArrayList();
        for (int i = beamRule.start; i <= beamRule.end; i++) {
            NoteEntry noteEntry = (NoteEntry) entries.get(i);
            Chord chord2 = noteEntry.chord;
            noteXs.add(Float.valueOf(noteEntry.x));
            if (chord2.isRest()) {
                targetYs.add(Float.valueOf(beamBelow ? (this.staffBottom + (8.0f * this.lineSpacing2)) : (this.staffTop - (4.0f * this.lineSpacing2))));
            } else if (beamBelow) {
                float advanceForPosition = NotationFontMetrics.advanceForPosition(chord2.getMinPitch(), noteClef, this.staffTop, this.lineSpacing2, false) + (2.0f * this.lineSpacing2);
                float f = chord2.isNotWhole() ? advanceForPosition + (6.0f * this.lineSpacing2) : advanceForPosition;
                if (f < this.staffBottom + (4.0f * this.lineSpacing2)) {
                    f = this.staffBottom + (4.0f * this.lineSpacing2);
                }
                targetYs.add(Float.valueOf(f));
            } else {
                float advanceForPosition2 = NotationFontMetrics.advanceForPosition(chord2.getMaxPitch(), noteClef, this.staffTop, this.lineSpacing2, false) - (3.0f * this.lineSpacing2);
                if (chord2.isNotWhole() && (voicePair || chord2.fitsClef(noteClef))) {
                    advanceForPosition2 -= 6.0f * this.lineSpacing2;
                }
                if (advanceForPosition2 > this.staffTop - (2.0f * this.lineSpacing2)) {
                    advanceForPosition2 = this.staffTop - (2.0f * this.lineSpacing2);
                }
                targetYs.add(Float.valueOf(advanceForPosition2));
            }
        }
        float startX = ((Float) noteXs.get(0)).floatValue() - (beamBelow ? gapWidthForSize / 2.0f : AppSettings.density);
        float endX = (beamBelow ? gapWidthForSize : AppSettings.density + gapWidthForSize) + ((Float) ListUtils.fromEnd(noteXs, 1)).floatValue();
        float firstTargetY = ((Float) targetYs.get(0)).floatValue();
        float rawSlope = (((Float) ListUtils.fromEnd(targetYs, 1)).floatValue() - firstTargetY) / (endX - startX);
        float maxSlope = noteXs.size() > 3 ? 0.15f : 0.3f;
        // limit the beam slope to +/- maxSlope
        float slope = rawSlope;
        if (slope > maxSlope) {
            slope = maxSlope;
        } else if (slope < -maxSlope) {
            slope = -maxSlope;
        }
        float startRise = startX * slope;
        float intercept = firstTargetY - startRise;
        for (int i = 1; i < noteXs.size(); i++) {
            float x = ((Float) noteXs.get(i)).floatValue();
            float targetY = ((Float) targetYs.get(i)).floatValue();
            float beamY = (slope * x) + intercept;
            if (!beamBelow ? beamY > targetY : beamY < targetY) {
                intercept = targetY - (slope * x);
            }
        }
        noteLayout.startX = startX;
        noteLayout.endX = endX;
        noteLayout.endY = (slope * endX) + intercept;
        noteLayout.startY = startRise + intercept;
        float midX = (startX + endX) / 2.0f;
        float boxHalfWidth = gapWidthForSize * 0.75f;
        noteLayout.boxStartX = midX - boxHalfWidth;
        noteLayout.boxStartY = (slope * noteLayout.boxStartX) + intercept;
        noteLayout.boxEndX = midX + boxHalfWidth;
        noteLayout.boxEndY = (slope * noteLayout.boxEndX) + intercept;
        return noteLayout;
    }

    public final Chord hitTestNote(PointF point, int voice, boolean checkRange) {
        if (!(point.x >= this.staffRight)) {
            if (checkRange && !isTouchInActiveRange(point)) {
                float y = point.y;
                float baseline = this.songFormat.baseline;
                float density = AppSettings.density;
                if (y <= 0.2F * baseline * density || y >= baseline * 0.8F * density) {
                    return null;
                }
            }
            this.lastPointerX = point.x;
            this.aboveStaff = false;
            this.belowStaff = false;
            float y = point.y;
            float top = this.staffTop;
            float spacing = this.lineSpacing2;
            if (y <= top - spacing) {
                this.aboveStaff = true;
            } else if (y >= this.staffBottom + spacing) {
                this.belowStaff = true;
            }
            // last barline left of the touch point
            int barIndex = this.barlineXs.size() - 1;
            float barX;
            while (true) {
                if (barIndex < 0) {
                    barIndex = 0;
                    barX = 0.0F;
                    break;
                }
                if ((Float) this.barlineXs.get(barIndex) < point.x) {
                    barX = (Float) this.barlineXs.get(barIndex);
                    break;
                }
                barIndex--;
            }
            if (voice == 1) {
                if (this.noteStopRenderPositions.size() > 0) {
                    for (int stopIndex = this.noteStopRenderPositions.size() - 1; stopIndex >= 0; stopIndex--) {
                        float stopX = (Float) this.noteStopRenderPositions.get(stopIndex);
                        if (stopX < point.x && stopX > barX) {
                            return (Chord) this.noteStops.get(stopIndex);
                        }
                        Chord chord = (Chord) this.noteStops.get(stopIndex);
                        List graceNotes = chord.graceNotes;
                        if (graceNotes != null && graceNotes.size() > 0) {
                            for (int graceIndex = chord.graceNotes.size() - 1; graceIndex >= 0; graceIndex--) {
                                Chord graceNote = (Chord) chord.graceNotes.get(graceIndex);
                                float graceX = (Float) this.cache.get(graceNote);
                                if (graceX < point.x && graceX > barX) {
                                    return graceNote;
                                }
                            }
                        }
                    }
                    if ((Float) ListUtils.fromEnd(1, this.noteStopRenderPositions) < point.x) {
                        Measure measure = ((Chord) ListUtils.fromEnd(1, this.noteStops)).bar;
                        Staff staff = this.activity.currentSong.trackOfMeasure(measure);
                        if (staff != null && measure == ListUtils.fromEnd(1, staff.bars)) {
                            Chord chord = (Chord) ListUtils.fromEnd(1, this.noteStops);
                            if (barIndex - this.activity.currentSong.indexOfMeasure(chord.bar) > 1) {
                                return chord;
                            }
                        }
                        return null;
                    }
                }
                return null;
            }
            if (this.noteStopRenderPositions2.size() > 0) {
                for (int stopIndex = this.noteStopRenderPositions2.size() - 1; stopIndex >= 0; stopIndex--) {
                    float stopX = (Float) this.noteStopRenderPositions2.get(stopIndex);
                    if (stopX < point.x && stopX > barX) {
                        return (Chord) this.noteStops2.get(stopIndex);
                    }
                    Chord chord = (Chord) this.noteStops2.get(stopIndex);
                    List graceNotes = chord.graceNotes;
                    if (graceNotes != null && graceNotes.size() > 0) {
                        for (int graceIndex = chord.graceNotes.size() - 1; graceIndex >= 0; graceIndex--) {
                            Chord graceNote = (Chord) chord.graceNotes.get(graceIndex);
                            float graceX = (Float) this.cache.get(graceNote);
                            if (graceX < point.x && graceX > barX) {
                                return graceNote;
                            }
                        }
                    }
                }
                if ((Float) ListUtils.fromEnd(1, this.noteStopRenderPositions2) < point.x) {
                    return (Chord) ListUtils.fromEnd(1, this.noteStops2);
                }
            }
            return null;
        }
        return null;
    }

    public final BeamGroup2 findBeam(BeamGroup beamRange) {
        int size = this.beatGroups.size();
        for (int i = 0; i < size; i++) {
            BeamGroup2 group = (BeamGroup2) this.beatGroups.get(i);
            if (group.beam == beamRange) {
                return group;
            }
        }
        int size2 = this.beatGroups2.size();
        for (int i = 0; i < size2; i++) {
            BeamGroup2 group = (BeamGroup2) this.beatGroups2.get(i);
            if (group.beam == beamRange) {
                return group;
            }
        }
        return null;
    }

    public final boolean isInStaffArea(PointF p1, boolean strictCheck) {
        AbsoluteLayout.LayoutParams absoluteLayout = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        float absoluteX = p1.x;
        float absoluteY = p1.y;
        // strictCheck tests only x within [0, staffRight). Otherwise y must also be inside the
        // baseline band or in the active range.
        if (strictCheck) {
            if ( absoluteX >= 0f && absoluteX < staffRight ) {
                return true;
            }
        } else {
            if ( absoluteX >= 0f && absoluteX < staffRight &&
                    (absoluteY > 0.2 * (double) (songFormat.baseline * AppSettings.density)
                            &&
                            absoluteY < (double) (songFormat.baseline * AppSettings.density) * 0.8
                            || isTouchInActiveRange( p1 ))) {
                return true;
            }
        }
        return false;
    }

    public final NoteLayout findBeamLayout(BeamRule rule) {
        Iterator iterator = this.bracketLines.iterator();
        while (iterator.hasNext()) {
            NoteLayout nl = (NoteLayout) iterator.next();
            if (nl.rule == rule) {
                return nl;
            }
        }
        iterator = this.extraMarks.iterator();
        while (iterator.hasNext()) {
            NoteLayout nl = (NoteLayout) iterator.next();
            if (nl.rule == rule) {
                return nl;
            }
        }
        return null;
    }
    public static final int SELECTION_COLOR = Color.rgb(41, 102, 168);
    public HashMap itemsByKey;
    public ArrayList pendingEntries;
    public boolean drawAboveStaffConnector;
    public boolean drawBelowStaffConnector;
    public float noteOffset;
    public NotationFontMetrics metrics;
    public List beatGrids;
    public boolean useNoteColors;
    public ScoreRect staffStyle;
    public Typeface secondaryTypeface;
    public edit.StaffSettings staffSettings;
    public ArrayList textItems;
    public ArrayList hitItems;
    public boolean editable;
    public boolean highlighted;
    public ArrayList selectedChords;
    public ArrayList markedChords;
    public ArrayList extraChords;
    public boolean visible;
    public void setDrawAboveBarLineConnector(boolean drawAboveBarLineConnector) {
        this.drawAboveBarLineConnector = drawAboveBarLineConnector;
    }
    public void setDrawAboveStaffConnector(boolean drawAboveStaffConnector) {
        this.drawAboveStaffConnector = drawAboveStaffConnector;
    }
    public void setDrawBarLineForLastStaffLastMeasure(boolean drawBarLineForLastStaffLastMeasure) {
        this.drawBarLineForLastStaffLastMeasure = drawBarLineForLastStaffLastMeasure;
    }

    public void setDrawBelowBarLineConnector(boolean drawBelowBarLineConnector) {
        this.drawBelowBarLineConnector = drawBelowBarLineConnector;
    }

    public void setDrawBelowStaffConnector(boolean drawBelowStaffConnector) {
        this.drawBelowStaffConnector = drawBelowStaffConnector;
    }

    public void setDrawLedgerLines(boolean drawLedgerLines) {
        this.drawLedgerLines = drawLedgerLines;
    }


    /**
     * Adds one fret label per tab note of a non-rest chord to the list of its string, in the form
     * drawStaffContent reads: left is the centre x, right the width, top the string's y, bottom the
     * text size, gravity the colour and typeface the ViewLayout that TabDrawer gets. Chord-list
     * chords (small) use three quarters of the size.
     */
    public final void layoutNoteHeads(ArrayList<List<TextLabel>> axes, Chord chord, float x, boolean small, boolean secondVoice, float top, float span, float textSize, Paint paint) {
        if (chord.isRest() || this.measureLayout == null) {
            return;
        }
        float size = small ? textSize * 0.75f : textSize;
        for (Note note : chord.notes) {
            RangeState position = measureLayout.getFingering(note);
            if (position == null || position.min < 1 || position.min > axes.size()) continue;
            String text = FingeringSolver.label(chord, position);
            paint.setTextSize(size);
            TextLabel label = new TextLabel();
            label.text = text;
            label.left = x + AppSettings.density * 5.0f;
            label.right = paint.measureText(text);
            label.top = top + (position.min - 1) * span;
            label.bottom = size;
            label.gravity = getStyleFor(chord);
            ViewLayout layout = new ViewLayout();
            layout.item = chord;
            layout.index = position.min - 1;
            layout.count = position.max;
            layout.x = label.left;
            layout.y = label.top;
            layout.scale = label.right;
            layout.flags = label.gravity;
            label.typeface = layout;
            axes.get(position.min - 1).add(label);
        }
    }

    public final void addTabNoteTexts(ArrayList col, Chord chord, float x, boolean small, boolean flag, float barY, float stepW, float textSize, Paint paint) {
        if (!chord.isRest() && this.measureLayout != null) {
            // base color of the chord's fret numbers
            int baseColor = getStyleFor(chord);
            float noteTextSize = small ? textSize * 0.75f : textSize;
            for (Note note : chord.notes) {
                RangeState position = measureLayout.getFingering(note);
                if (position == null) continue;
                String s = FingeringSolver.label(chord, position);
                TextItem drawable = new TextItem();
                drawable.text = s;
                drawable.x = x + AppSettings.density * 5.0f;
                drawable.y = barY + (position.min - 1) * stepW;
                drawable.size = noteTextSize;
                paint.setTextSize(noteTextSize);
                drawable.width = paint.measureText(s);
                // Per-note coloring (playing note, selection, chord color)
                int colorIndex;
                if (activity != null
                        && activity.playbackState != null
                        && note == activity.playbackState.currentNote) {
                    colorIndex = highlightColor;             // highlight
                } else if (flag && baseColor == defaultColor) {
                    colorIndex = SELECTION_COLOR;                       // selected
                } else {
                    colorIndex = baseColor;
                }
                // Apply alpha
                if (colorIndex == defaultColor
                        || colorIndex == SELECTION_COLOR) {
                    colorIndex = withAlpha(colorIndex, getNoteAlpha(chord, flag));
                }
                drawable.color = colorIndex;
                TabNoteHit action = new TabNoteHit();
                drawable.hit = action;
                action.chord = chord;
                action.line = position.min;
                action.column = position.max;
                action.y = drawable.y;
                action.width = drawable.width;
                action.color = colorIndex;
                ((List) col.get(position.min - 1)).add(drawable);
            }
        }
    }


    public final int findNoteIndexAt(PointF point, Chord targetChord) {
        if (measureBeatDividerPositions != null && measureBeatDividerPositions.size() != 0) {
            int measureIndex = -1;
            Measure measure = null;
            for (int i = 0; i < measures.size(); i++) {
                measure = (Measure) measures.get(i);
                if (measure.notes.contains(targetChord) || measure.auxNotes.contains(targetChord)) {
                    measureIndex = i;
                    break;
                }
            }
            if (measureIndex == -1) return -1;
            ListHolder timeMarker = (ListHolder) measureBeatDividerPositions.get(measureIndex);

            // compound eighth-note meters step through the grid by three positions
            int slots;
            if (measure.timeSignature.denominator == 8) {
                byte q = measure.timeSignature.numerator;
                slots = (q % 3 == 0) ? 3 : 2;
            } else {
                slots = 2;
            }

            // With 8 positions and slots 2, this tests 6, 4, 2 and 0, so a touch left of every
            // position gives -1.
            for (int i = timeMarker.items.size() - slots; i >= 0; i -= slots) {
                if ((Float) timeMarker.items.get(i) <= point.x) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public final void drawRepeatedGlyph(Canvas canvas, boolean repeatAbove, char glyph, float x, float y, int color) {
        char mapped = glyph;
        // only these glyphs are drawn; any other becomes the empty character
        switch (glyph) {
            case '\"': mapped = '\u05d3'; break;
            case '#': mapped = '\u05d4'; break;
            case '$': mapped = '\u05d5'; break;
            case '&':
            case '\u0400':
            case '\u0401': break;
            default: mapped = 0;
        }
        String glyphText = ListUtils.concat("", mapped);
        if (repeatAbove) {
            double repeatSpacing = Math.ceil(y / lineSpacing2) / 8.0;
            int i = 0;
            int j = (int) Math.ceil(repeatSpacing);
            while (i < j) {
                float baseline = y - (float)i * lineSpacing;
                drawText(canvas, glyphText, x, baseline, color, musicTypeface, fontSize);
                i++;
            }
        } else {
            float remainingHeight = getLayoutParams().height - y;
            double spacesPerTile = Math.ceil(remainingHeight) / lineSpacing2 / 8.0;
            int i = 0;
            int j = (int) Math.ceil(spacesPerTile);
            while (i < j) {
                drawText(canvas, glyphText, x, y + (float)(i + 1) * lineSpacing, color, musicTypeface, fontSize);
                i++;
            }
        }
    }


    public final int getStaffPositionAt(int measureIndex, PointF point) {
        int i;
        boolean rangeVisible = isTouchInActiveRange(point);
        Chord targetChord = null;
        if (rangeVisible) {
            targetChord = hitTestNote(point, measureIndex, false);
            if (targetChord != null && measureLayout != null) {
                int clickedLine = getBeatIndex(point.y);
                int bestDistance = Integer.MAX_VALUE;
                Note bestNote = null;
                for (Note note : targetChord.notes) {
                    RangeState position = measureLayout.getFingering(note);
                    if (position == null) continue;
                    int diff = Math.abs(position.min - clickedLine);
                    if (diff < bestDistance) {
                        bestDistance = diff;
                        bestNote = note;
                    }
                }
                if (bestNote != null) {
                    i = bestNote.pitch;
                    return i;
                }
            }
        }
        // otherwise round the touch to the nearest staff step
        float lineRad = (staffTop - point.y) / lineSpacing2;
        i = (int) (lineRad < 0.0f ? lineRad - 0.5 : lineRad + 0.5);
        int stepsFromG = (i + 17);
        targetChord = hitTestNote(point, measureIndex, false);
        Mood clef = targetChord != null ? getChordClef(targetChord) : staffClef;
        if (clef == Mood.C) {
            stepsFromG += 1;
        } else if (clef == Mood.F) {
            stepsFromG += 2;
        }

        return stepsFromG;
    }


    public final void drawBeam(Canvas canvas, List beatValues, boolean stemUp, float x) {
        NoteEntry first = (NoteEntry) beatValues.get(0);
        NoteEntry last = (NoteEntry) ListUtils.fromEnd(1, beatValues);
        if (first.chord.isGrace() && last.chord.isGrace()) {
            BeamGroup range = new BeamGroup();
            range.start = 0;
            range.end = beatValues.size() - 1;
            BeamGroup2 beam = layoutPitchedBeamGroup(range, beatValues, stemUp, true);
            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG);
            p.setAntiAlias(true);
            float stemWidth = fontMetrics.thicknessForSize(songFormat.height) * 0.6f;
            float thickness = (stemWidth < 1.0f) ? 1.0f : stemWidth;
            p.setStrokeWidth(thickness);
            for (int i = 0; i < beam.notes.size(); i++) {
                NoteEntry note = (NoteEntry) beam.notes.get(i);
                int colorIndex = useNoteColors ? note.colorIndex : (selectedNotes.contains(note.chord) ? 2 : highlightedNotes.contains(note.chord) ? 1 : 0);
                float stemX = (float) beam.xPositions.get(i);
                float stemTop = (float) beam.startYs.get(i);
                float stemBottom = (float) beam.endYs.get(i);
                p.setColor(colorIndex == 0 ? defaultColor : colorIndex == 1 ? highlightColor : altColor);
                canvas.drawLine(x + stemX, stemTop, x + stemX, stemBottom, p);
            }
            p.setColor(defaultColor);
            p.setStrokeWidth(thickness * 2.0f);
            float startX = (float) beam.xPositions.get(0);
            float endX = (float) ListUtils.fromEnd(beam.xPositions, 1);
            canvas.drawLine(x + startX, (float) beam.endYs.get(0), x + endX, (float) ListUtils.fromEnd(beam.endYs, 1), p);
            ArrayList durations = new ArrayList();
            durations.add(NoteType.SIXTEENTH);
            durations.add(NoteType.T32TH);
            durations.add(NoteType.S64TH);
            // Level index levelIndex draws levelIndex + 1 extra lines: one for sixteenths, two for
            // 32nds and three for 64ths. Each line moves one lineSpacing2 further from the main beam.
            for (int levelIndex = 0; levelIndex < durations.size(); levelIndex++) {
                ArrayList ranges = groupBeams((NoteType) durations.get(levelIndex), beam.notes);
                for (Object o : ranges) {
                    BeamGroup t = (BeamGroup) o;
                    startX = (float) beam.xPositions.get(t.start);
                    float startY = (float) beam.endYs.get(t.start);
                    float endY;
                    if (t.start != t.end) {
                        endX = (float) beam.xPositions.get(t.end);
                        endY = (float) beam.endYs.get(t.end);
                    } else if (t.start == 0) {
                        endX = startX + AppSettings.density * 4.0f;
                        endY = beam.slope * endX + beam.intercept;
                    } else {
                        endX = startX - AppSettings.density * 4.0f;
                        endY = beam.slope * endX + beam.intercept;
                    }
                    for (int beamLine = 0; beamLine <= levelIndex; beamLine++) {
                        startY += beam.up ? lineSpacing2 : -lineSpacing2;
                        endY += beam.up ? lineSpacing2 : -lineSpacing2;
                        canvas.drawLine(x + startX, startY, x + endX, endY, p);
                    }
                }
            }
        }
    }

    public final float getExtremeLinePosition(Chord targetChord, boolean findTop) {
        int result;
        if (findTop) {
            result = -1;
            for (Note note : targetChord.notes) {
                int p = DrumMap.lineOf(note.pitch);
                if (result == -1) {
                    result = p;
                } else {
                    result = Math.max(result, p);
                }
            }
        } else {
            result = -1;
            for (Note note : targetChord.notes) {
                int p = DrumMap.lineOf(note.pitch);
                if (result == -1) {
                    result = p;
                } else {
                    result = Math.min(result, p);
                }
            }
        }

        return getLineYForStep(result);
    }


    public final void drawStaff(Canvas canvas) {
        if (musicStaffRenderInfo != null) {
            Paint p = new Paint();
            NoteType sixteenth = NoteType.SIXTEENTH;
            NoteType thirtySecond = NoteType.T32TH;
            NoteType sixtyFourth = NoteType.S64TH;
            p.setFlags(Paint.ANTI_ALIAS_FLAG);
            p.setAntiAlias(true);
            float stemWidth = fontMetrics.thicknessForSize(songFormat.height);
            // beam thickness grows with the staff size
            float beamWidth = (songFormat.height == 4.0f) ? 2.2f * AppSettings.density : ((songFormat.height == 5.0f) ? 2.7f * AppSettings.density : ((songFormat.height == 6.0f) ? 3.2f * AppSettings.density : ((songFormat.height == 7.0f) ? 3.7f * AppSettings.density : ((songFormat.height == 8.0f) ? 4.2f * AppSettings.density : ((songFormat.height == 9.0f) ? 4.7f * AppSettings.density : ((songFormat.height == 10.0f) ? 5.2f * AppSettings.density : ((songFormat.height == 11.0f) ? 5.7f * AppSettings.density : ((songFormat.height == 12.0f) ? 6.2f * AppSettings.density : ((songFormat.height == 13.0f) ? 6.7f * AppSettings.density : ((songFormat.height == 14.0f) ? 7.2f * AppSettings.density : ((songFormat.height == 15.0f) ? 7.7f * AppSettings.density : ((songFormat.height == 16.0f) ? 8.2f * AppSettings.density : AppSettings.density))))))))))));
            float tupletWidth = fontMetrics.gapWidthForSize(songFormat.height);
            float xOffset = 0.0f;
            int lineIndex = 0;
            while (lineIndex < musicStaffRenderInfo.columns.size()) {
                LayoutOptions line = (LayoutOptions) musicStaffRenderInfo.columns.get(lineIndex);
                for (BeamGroup beamRef : (List<BeamGroup>) line.beamGroups) {
                    BeamGroup2 findBeam = findBeam(beamRef);
                    p.setStrokeWidth(stemWidth);
                    for (int i = 0; i < findBeam.notes.size(); i++) {
                        NoteEntry note = (NoteEntry) findBeam.notes.get(i);
                        if (!note.chord.isRest()) {

                            int colorIndex;
                            if (useNoteColors) {
                                colorIndex = note.colorIndex;
                            } else if (selectedNotes.contains(note.chord)) {
                                colorIndex = 2;
                            } else if (highlightedNotes.contains(note.chord)) {
                                colorIndex = 1;
                            } else {
                                colorIndex = 0;
                            }
                            float x = (float) findBeam.xPositions.get(i);
                            float startY = (float) findBeam.startYs.get(i);
                            float endY = (float) findBeam.endYs.get(i);
                            int color = colorIndex == 0 ? defaultColor : (colorIndex == 1 ? highlightColor : altColor);
                            p.setColor(color);
                            canvas.drawLine(xOffset + x, startY, xOffset + x, endY, p);
                        }
                    }
                    p.setColor(defaultColor);
                    p.setStrokeWidth(beamWidth);
                    float startX = (float) findBeam.xPositions.get(0);
                    float endX = (float) ListUtils.fromEnd(findBeam.xPositions, 1);
                    float startYLine = (float) findBeam.endYs.get(0);
                    float endYLine = (float) findBeam.endYs.get(findBeam.xPositions.size() - 1);
                    canvas.drawLine(xOffset + startX, startYLine, xOffset + endX, endYLine, p);
                    if (beamRef.level != 0 && beamRef.level != 1) {
                        float left = startX;
                        float right = endX;
                        float tw = tupletWidth;
                        float tx = (left + right - tw) / 2.0F;
                        float h = findBeam.up ? -2 * lineSpacing2 : 4 * lineSpacing2;
                        float ty = (startYLine + endYLine) / 2.0f + h;
                        float textSize = fontMetrics.lineHeightForSize(songFormat.height);
                        drawText(canvas, tupletNumber(beamRef.level), xOffset + tx, ty, defaultColor, Typeface.defaultFromStyle(Typeface.BOLD), textSize);
                    }
                    ArrayList durations = new ArrayList();
                    durations.add(sixteenth);
                    durations.add(thirtySecond);
                    durations.add(sixtyFourth);
                    for (int levelIndex = 0; levelIndex < durations.size(); levelIndex++) {
                        ArrayList ranges = groupBeams((NoteType) durations.get(levelIndex), findBeam.notes);
                        for (Object o : ranges) {
                            BeamGroup t = (BeamGroup) o;
                            startX = (float) findBeam.xPositions.get(t.start);
                            startYLine = (float) findBeam.endYs.get(t.start);
                            float endYLineVal;
                            float endXVal;
                            if (t.start != t.end) {
                                endXVal = (float) findBeam.xPositions.get(t.end);
                                endYLineVal = (float) findBeam.endYs.get(t.end);
                            } else if (t.start == 0) {
                                endXVal = startX + AppSettings.density * 7.0f;
                                endYLineVal = findBeam.slope * endXVal + findBeam.intercept;
                            } else {
                                endXVal = startX - AppSettings.density * 7.0f;
                                endYLineVal = findBeam.slope * endXVal + findBeam.intercept;
                            }
                            for (int beamLine = 0; beamLine <= levelIndex; beamLine++) {
                                startYLine = (float) (startYLine + (findBeam.up ? lineSpacing2 : -lineSpacing2) * 1.4);
                                endYLineVal = (float) (endYLineVal + (findBeam.up ? lineSpacing2 : -lineSpacing2) * 1.4);
                                canvas.drawLine(xOffset + startX, startYLine, xOffset + endXVal, endYLineVal, p);
                            }
                        }
                    }
                }
                Iterator it = line.beamGroups2.iterator();
                while (it.hasNext()) {
                    BeamGroup beamRef2 = (BeamGroup) it.next();
                    BeamGroup2 findBeam2 = findBeam(beamRef2);
                    p.setStrokeWidth(stemWidth);
                    for (int i = 0; i < findBeam2.notes.size(); i++) {
                        NoteEntry note2 = (NoteEntry) findBeam2.notes.get(i);
                        if (!note2.chord.isRest()) {
                            int voiceType = useNoteColors ? note2.colorIndex : (selectedNotes.contains(note2.chord) ? 2 : (highlightedNotes.contains(note2.chord) ? 1 : 0));
                            float x2 = (float) findBeam2.xPositions.get(i);
                            float y1 = (float) findBeam2.startYs.get(i);
                            float y2 = (float) findBeam2.endYs.get(i);
                            int voiceColor = voiceType == 0 ? defaultColor : (voiceType == 1 ? highlightColor : altColor);
                            p.setColor(voiceColor);
                            canvas.drawLine(xOffset + x2, y1, xOffset + x2, y2, p);
                        }
                    }
                    p.setColor(defaultColor);
                    p.setStrokeWidth(beamWidth);
                    float startX = (float) findBeam2.xPositions.get(0);
                    float endX = (float) ListUtils.fromEnd(findBeam2.xPositions, 1);
                    float startYLine = (float) findBeam2.endYs.get(0);
                    float endYLine = (float) findBeam2.endYs.get(findBeam2.xPositions.size() - 1);
                    canvas.drawLine(xOffset + startX, startYLine, xOffset + endX, endYLine, p);
                    if (beamRef2.level != 0 && beamRef2.level != 1) {
                        float left = startX;
                        float right = endX;
                        float tw = tupletWidth;
                        float tx = (left + right - tw) / 2.0F;
                        float h = findBeam2.up ? -2 * lineSpacing2 : 4 * lineSpacing2;
                        float ty = (startYLine + endYLine) / 2.0f + h;
                        float textSize2 = fontMetrics.lineHeightForSize(songFormat.height);
                        drawText(canvas, tupletNumber(beamRef2.level), xOffset + tx, ty, defaultColor, Typeface.defaultFromStyle(Typeface.BOLD), textSize2);
                    }
                    ArrayList durations2 = new ArrayList();
                    durations2.add(sixteenth);
                    durations2.add(thirtySecond);
                    durations2.add(sixtyFourth);
                    for (int levelIndex = 0; levelIndex < durations2.size(); levelIndex++) {
                        ArrayList ranges2 = groupBeams((NoteType) durations2.get(levelIndex), findBeam2.notes);
                        for (Object o : ranges2) {
                            BeamGroup t2 = (BeamGroup) o;
                            startX = (float) findBeam2.xPositions.get(t2.start);
                            startYLine = (float) findBeam2.endYs.get(t2.start);
                            float endYLineVal;
                            float endXVal;
                            if (t2.start != t2.end) {
                                endXVal = (float) findBeam2.xPositions.get(t2.end);
                                endYLineVal = (float) findBeam2.endYs.get(t2.end);
                            } else if (t2.start == 0) {
                                endXVal = startX + AppSettings.density * 7.0f;
                                endYLineVal = findBeam2.slope * endXVal + findBeam2.intercept;
                            } else {
                                endXVal = startX - AppSettings.density * 7.0f;
                                endYLineVal = findBeam2.slope * endXVal + findBeam2.intercept;
                            }
                            for (int beamLine = 0; beamLine <= levelIndex; beamLine++) {
                                startYLine += (findBeam2.up ? lineSpacing2 : -lineSpacing2) * 1.4F;
                                endYLineVal += (findBeam2.up ? lineSpacing2 : -lineSpacing2) * 1.4F;
                                canvas.drawLine(xOffset + startX, startYLine, xOffset + endXVal, endYLineVal, p);
                            }
                        }
                    }
                }
                xOffset += line.width;
                lineIndex++;
            }
        }
    }


    public final int getStemEndPosition(Chord targetChord, boolean above, Mood clef) {
        int pos = above ? targetChord.getMaxPitch() : targetChord.getMinPitch();
        boolean forceUp = hasVoicePair(targetChord) ? targetChord.getLayer() == 1 : targetChord.fitsClef(clef);
        return (int) NotationFontMetrics.advanceForPosition(pos, clef, staffTop, lineSpacing2, forceUp);
    }
	private static final int LAYER1 = 1 ;
	
	private static final int NOTE_OUTER_SELECTED = 2 ;

	private static final float MIN_STAFF_WIDTH = 250.0f ;
	public boolean touchedLedgerTop;
	public boolean touchedLedgerBottom;

	public void setDrawSectionNames(boolean value) {
		this.dragging = value;
	}

	public void setDrawWaitingMeasure(boolean value) {
		this.drawWaitingMeasure = value;
	}

	public void setFirstStaff(boolean value) {
		this.firstStaff = value;
	}

	public void setInstrument(Instrument value) {
		this.instrument = value;
	}

	public void setLastStaff(boolean value) {
		this.isDirty = value;
	}

	public void setMeasureAfterLastMeasureSelected(boolean value) {
		this.hasSelection = value;
	}

	public void setMeasureBeatDividerPositions(List<ListHolder> value) {
		this.measureBeatDividerPositions = value;
	}

	public void setMeasureLineNumber(int value) {
		this.activeVoice = value;
	}

	public void setMeasureLayout(FingeringSolver value) {
		this.measureLayout = value;
	}

	public void setMusicStaffRenderInfo(StaffRenderInfo value) {
		this.musicStaffRenderInfo = value;
		
		fontSize = fontMetrics.stemLengthForSize(this.songFormat.height);
		fontSize2 = 12.0f * AppSettings.density;
		float height = this.songFormat.height;
		float offset;
		if (height == 4.0f) {
			offset = fontMetrics.widthSym1At4;
		} else if (height == 5.0f) {
			offset = fontMetrics.widthSym1At5;
		} else if (height == 6.0f) {
			offset = fontMetrics.widthSym1At6;
		} else if (height == 7.0f) {
			offset = fontMetrics.widthSym1At7;
		} else if (height == 8.0f) {
			offset = fontMetrics.widthSym1At8;
		} else if (height == 9.0f) {
			offset = fontMetrics.widthSym1At9;
		} else if (height == 10.0f) {
			offset = fontMetrics.widthSym1At10;
		} else if (height == 11.0f) {
			offset = fontMetrics.widthSym1At11;
		} else if (height == 12.0f) {
			offset = fontMetrics.widthSym1At12;
		} else if (height == 13.0f) {
			offset = fontMetrics.widthSym1At13;
		} else if (height == 14.0f) {
			offset = fontMetrics.widthSym1At14;
		} else if (height == 15.0f) {
			offset = fontMetrics.widthSym1At15;
		} else if (height == 16.0f) {
			offset = fontMetrics.widthSym1At16;
		} else {
			offset = AppSettings.density * (height * 1.833f);
		}
		barlineOffset = offset;
		
		// With height 5 and density 2, lineSpacing = 60. With baseline 100, staffTop = 100 - 30 =
		// 70 and staffBottom = 130. staffMiddleY is the middle at 100, and lineSpacing2 = 7.5.
		lineSpacing = 6.0f * this.songFormat.height * AppSettings.density;
		staffTop = (this.songFormat.baseline * AppSettings.density / 2.0f) - (lineSpacing / 2.0f);
		staffBottom = staffTop + lineSpacing;
		staffMiddleY = staffTop + (lineSpacing / 2.0f);
		lineSpacing2 = lineSpacing / 8.0f;
		lineThickness = fontMetrics.thicknessForSize(this.songFormat.height);
		beamSlope = lineThickness;
		this.measureStartPositions.clear();
		this.noteStops.clear();
		this.chordNoteStops.clear();
		this.noteStops2.clear();
		this.chordNoteStops2.clear();
		this.noteStopRenderPositions.clear();
		this.noteStopRenderPositions2.clear();
		this.noteList.clear();
		this.beamList.clear();
		this.dotList.clear();
		this.noteStopRightPositions.clear();
		this.highlightedNotes.clear();
		this.selectedNotes.clear();
		this.chordPrimaryNoteStops.clear();
		this.beatGroups.clear();
		this.beatGroups2.clear();
		this.bracketLines.clear();
		this.extraMarks.clear();
		this.noteStopClefs.clear();
		this.bottomGlyphs.clear();
		this.cache.clear();
		this.clefOverrides.clear();
		this.measures.clear();
		this.barlineXs.clear();
		
		// Every rebuild takes the editor's compact mode, in which notes are drawn in the plain colour.
		this.compactMode = this.activity != null && this.activity.compactMode;
		if (value != null) {
			float x = 0.0f;
			for (int n = 0; n < value.columns.size(); ++n) {
				LayoutOptions layout = (LayoutOptions)value.columns.get(n);
				this.measureStartPositions.add(x);
				if (n == 0) {
					firstMeasureOffset =  layout.leftPadding;
				}
				if(layout.measure != null) {
					this.measures.add(layout.measure);	
				}
				// we always add a barline here, ignore the last one
				this.barlineXs.add(x);
				
				if (!layout.hidden) {
					ArrayList upperStaff = layout.noteEntries;
					for (NoteEntry note : (ArrayList<NoteEntry>) upperStaff) {
						if (note.chord != null) {
							this.noteStops.add(note.chord);
							this.noteStopRenderPositions.add(x + note.x);
							this.noteList.add(note.highlight);
							this.noteStopClefs.add(layout.measure.staffType);

							if (note.highlight == LAYER1) {
								this.highlightedNotes.add(note.chord);
							}

							if (note.highlight == NOTE_OUTER_SELECTED) {
								this.selectedNotes.add(note.chord);
							}

							if (note.children != null) {
								for (NoteEntry e : (ArrayList<NoteEntry>) note.children) {
									this.chordNoteStops.add(e.chord);
									this.cache.put(e.chord, x + e.x);
									if (e.highlight == LAYER1) {
										this.chordPrimaryNoteStops.add(e.chord);
									}
									this.clefOverrides
											.put(e.chord, layout.measure.staffType);
								}
							}
							
							Chord currentNote = note.chord;
							
							boolean inBeamGroup;
							int index = layout.measure.notes.indexOf(currentNote);
							inBeamGroup = false;
							// notes inside a beam group get no own stem extent
							for (BeamGroup group : (List<BeamGroup>) layout.beamGroups) {
								if(index >= group.start && index <= group.end) {
									inBeamGroup = true;
									break;
								}
							}
							
							// This value goes to dotList and marks the upper extent. Beamed notes
							// store 0 and rests store staffTop. Otherwise the highest pitch's
							// position is used, raised by 6 * lineSpacing2 when stemUp holds (45
							// with lineSpacing2 7.5), and by another 20dp for tuplets.
							float stemLengthContribution;
							if (inBeamGroup) {
								stemLengthContribution = 0.0f;
							} else {
								if (currentNote.isRest()) {
									stemLengthContribution = this.staffTop;
								} else {
									Mood clef = (Mood) this.noteStopClefs.get(this.noteStops.indexOf(currentNote));
									boolean stemUp;
									if (hasVoicePair(currentNote)) {
										stemUp = (currentNote.layer == 1);
									} else {
										stemUp = currentNote.fitsClef(clef);
									}
									
									stemLengthContribution = fontMetrics.advanceForPosition(currentNote.getMaxPitch(), clef, this.staffTop, this.lineSpacing2, stemUp);
									if (stemUp) {
										stemLengthContribution -= this.lineSpacing2 * 6.0f;
									}
									if (currentNote.tupletCount != 1) {
										stemLengthContribution -= 20.0f * AppSettings.density;
									}
								}
							}
							this.dotList.add(stemLengthContribution);
							
							// This value goes to noteStopRightPositions and marks the lower
							// extent. Beamed notes store 0 and rests store staffBottom. Otherwise
							// the lowest pitch's position is used, lowered by 6 * lineSpacing2
							// when stemUp is false.
							if (inBeamGroup) {
								stemLengthContribution = 0.0f;
							} else {
								if (currentNote.isRest()) {
									stemLengthContribution = this.staffBottom;
								} else {
									Mood clef = (Mood) this.noteStopClefs.get(this.noteStops.indexOf(currentNote));
									boolean stemUp;
									if (hasVoicePair(currentNote)) {
										stemUp = (currentNote.layer == 1);
									} else {
										stemUp = currentNote.fitsClef(clef);
									}
									
									stemLengthContribution = fontMetrics.advanceForPosition(currentNote.getMinPitch(), clef, this.staffTop, this.lineSpacing2, stemUp);
									if (!stemUp) {
										stemLengthContribution += this.lineSpacing2 * 6.0f;
									}
								}
							}
							
							this.noteStopRightPositions.add(stemLengthContribution);
						}
					}
					ArrayList lowerStaff = layout.noteEntries2;
					for (NoteEntry note : (ArrayList<NoteEntry>) lowerStaff) {
						if (note.chord != null) {
							this.noteStops2.add(note.chord);
							this.noteStopRenderPositions2.add(x + note.x);
							this.beamList.add(note.highlight);
							this.bottomGlyphs.add(layout.measure.staffType);
							if (note.highlight == LAYER1)
							{
								this.highlightedNotes.add(note.chord);
							}
							if (note.highlight == NOTE_OUTER_SELECTED)
							{
								this.selectedNotes.add(note.chord);
							}
						}
						if (note.children != null) {
							for (NoteEntry e : (ArrayList<NoteEntry>) note.children) {
								this.chordNoteStops2.add(e.chord);
								this.cache.put(e.chord, x + e.x);
								if (e.highlight == LAYER1) {
									this.chordPrimaryNoteStops.add(e.chord);
								}
								this.clefOverrides.put(e.chord, layout.measure.staffType);
							}
						}
					}
				}
				x += layout.width;
			}
			// also register the last line
			this.measureStartPositions.add(x);
			this.staffRight = x;
			for (int i = 0; i < this.musicStaffRenderInfo.columns.size(); i++) {
				LayoutOptions layout = (LayoutOptions)this.musicStaffRenderInfo.columns.get(i);
				if (layout.measure != null && !layout.measure.playable) {
					ArrayList all = new ArrayList();
					ArrayList upperOnly = layout.noteEntries;
					for (NoteEntry note: (ArrayList<NoteEntry>)upperOnly) {
						if (note.chord != null) {
							all.add(note);
						}
					}
					if (all.size() > 0) {
						for (BeamGroup group : (List<BeamGroup>) layout.beamGroups) {
							BeamGroup2 info = this.staffClef == Mood.NEUTRAL
									? layoutBeamGroup(group, all, true)
									: layoutPitchedBeamGroup(group, all, true, false);
							this.beatGroups.add(info);
						}
						for (BeamRule rule : (List<BeamRule>) layout.beamRules) {
							NoteLayout info = this.staffClef == Mood.NEUTRAL
									? layoutBeamSide(rule, all, true)
									: layoutBeamStems(rule, all, true);
							this.bracketLines.add(info);
						}
					}
					ArrayList upperAndLowerNotes = new ArrayList();
					ArrayList lowerOnly = layout.noteEntries2;
					for (NoteEntry note: (ArrayList<NoteEntry>)lowerOnly) {
						if (note.chord != null) {
							upperAndLowerNotes.add(note);
						}
					}
					if (upperAndLowerNotes.size() > 0) {
						for (BeamGroup group : (List<BeamGroup>) layout.beamGroups2) {
							BeamGroup2 info = this.staffClef == Mood.NEUTRAL
									? layoutBeamGroup(group, upperAndLowerNotes, false)
									: layoutPitchedBeamGroup(group, upperAndLowerNotes, false, false);
							this.beatGroups2.add(info);
						}
						for (BeamRule rule: (List<BeamRule>) layout.beamRules2) {
							NoteLayout info = this.staffClef == Mood.NEUTRAL
									? layoutBeamSide(rule, upperAndLowerNotes, false)
									: layoutBeamStems(rule, upperAndLowerNotes, false);
							this.bracketLines.add(info);
						}
					}
				}
			}
		} else {
			staffRight = MIN_STAFF_WIDTH * AppSettings.density;
		}

		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		float newWidth = staffRight + (50.0f * AppSettings.density);
		if (newWidth > layoutParams.width) {
			layoutParams.width = (int)newWidth;
		}
		if (this.activity != null && AppSettings.getSplitScreenMode() == 1) {
			if (staffRight + (50.0f * AppSettings.density) > layoutParams.width) {
				layoutParams.width = (int)(staffRight + this.cursorIndex);
				this.setLayoutParams(layoutParams);
			}
		}
	}

	public void setName(String value) {
		fontName = value;
	}

	public void setNoteStopRenderPositions(List<Float> value) {
		this.noteStopRenderPositions = value;
	}

	public void setNoteStopRenderPositions2(List<Float> value) {
		this.noteStopRenderPositions2 = value;
	}

	public void setNoteStops(List<Chord> value) {
		this.noteStops = value;
	}

	public void setNoteStops2(List<Chord> value) {
		this.noteStops2 = value;
	}

	public void setSectionNamesDrawnAbove(boolean value) {
		allowEdit = value;
	}

	public void setShowTimeSignatureForEmptyFirstStaff(boolean value) {
		this.flagY = value;
	}

	public void setSongEditingActivity(SongEditingActivity value) {
		this.activity = value;
	}

	public void setSongFormat(ScoreRect value) {
		this.songFormat = value;
	}

	public void setStaffClef(Mood value) {
		this.staffClef = value;
	}

	public void setStaffSelected(boolean value) {
		this.showBeats = value;
	}

	public void setStaffSignature(String value) {
		this.label = value;
	}

	public void setTimeSignature(Duration value) {
		this.timeSignature = value;
	}

	public void setTone(KeySignature value) {
		this.tone = value;
	}

	public void setTouchedLedgerLinesBottom(boolean value) {
		this.touchedLedgerBottom = value;
	}

	public void setTouchedLedgerLinesTop(boolean value) {
		this.touchedLedgerTop = value;
	}

	public void setTrack(Staff value) {
		this.track = value;
	}

	public void setWaitingMeasureRenderInfo(LayoutOptions value) {
		this.waitingMeasureRenderInfo = value;
	}

	public void setWaitingMeasureSelected(boolean value) {
		this.showGuides = value;
	}

	public void setWidthIncrementalStep(int value) {
		this.cursorIndex = value;
	}
    
    public final void drawChords(Canvas canvas) {
        float x = 0.0f;
        for (int i = 0; i < this.musicStaffRenderInfo.columns.size(); i++) {
            LayoutOptions layoutOptions = (LayoutOptions) this.musicStaffRenderInfo.columns.get(i);
            for (NoteEntry note : (ArrayList<NoteEntry>) layoutOptions.noteEntries) {
                if ((note.children != null) && (note.children.size() > 1))
                    drawBeam(canvas, note.children, true, x);
            }
            for (NoteEntry item : (ArrayList<NoteEntry>) layoutOptions.noteEntries2) {
                if ((item.children != null) && (item.children.size() > 1))
                    drawBeam(canvas, item.children, false, x);
            }
            x += layoutOptions.width;
        }
    }
    
    public final int getStepPosition(int step, boolean flag, Mood clef)
    {
    	return (int)fontMetrics.advanceForPosition(step, clef, this.staffTop, this.lineSpacing2, flag);
    }
    
    public final void drawCapo(Canvas canvas) {
    	if ((this.track == null) || (this.measures.isEmpty())) {
    		return ;
    	}
    	if ((this.track.semitones <= 0) && (this.track.name == null)) {
    		return;
    	}
    	if ((this.track.bars.isEmpty()) || (this.measures.get(0) != this.track.bars.get(0))) {
    		return;
    	}
    	String capo = CapoFormatter.format(this.track.semitones, this.track.name, getContext().getString(R.string.staff_capo), this.track.instrument);
    	if (capo == null) {
    		return;
    	}
    	float capoX = 3.0f * AppSettings.density;
    	float capoY = 11.0f * AppSettings.density;
    	LayoutOptions layoutOptions = null;
    	if ((this.musicStaffRenderInfo != null) && (!this.musicStaffRenderInfo.columns.isEmpty()))
    	{
    		layoutOptions = (LayoutOptions)this.musicStaffRenderInfo.columns.get(0);
    	}  
    	if ((layoutOptions != null) && (layoutOptions.showKey) && (layoutOptions.measure != null)) {
    		float keyWidth = getKeyWidth(layoutOptions.measure.width);
    		capoX = keyWidth + (14.0f * AppSettings.density);
    		capoY = 17.0f * AppSettings.density;
    	}
    	drawText(canvas, capo, capoX, capoY, this.defaultColor, this.boldFont, fontMetrics.spaceWidthForSize(this.songFormat.height));
    }
    
    public final float measureText(String text) {
    	return measureTextWidth(text, this.songFormat.height);
    }
    
    public final void drawSymbolFromBottom(Canvas canvas, char symbol, float x, float y, int color) {
    	drawText(canvas, ListUtils.concat("", symbol), x, this.staffBottom - y, color, this.musicTypeface, this.fontSize);
    }

    public final void drawSymbol(Canvas canvas, char symbol, float x, int color) {
    	this.drawAboveStaff(canvas, ListUtils.concat("", symbol), x, color);
    }
    
    /**
     * Only layer 1 notes use their stored upper extent, and second-voice ones that of the first
     * voice's notes beside them. The result never exceeds staffTop.
     */
    public final float getNoteStopLeftX(Chord note) {
    	float defaultValue = this.staffTop;
    	if (note.layer == 1) {
    		int index = this.noteStops.indexOf(note);
    		if (index < this.dotList.size()) {
    			defaultValue = (float)((Float) this.dotList.get(index));
    			// and over the highest head, which a down stem, or none, leaves on top
    			if (!note.isRest()) defaultValue = Math.min(defaultValue, fontMetrics.advanceForPosition(note.getMaxPitch(), this.noteStopClefs.get(index), this.staffTop, this.lineSpacing2, true) - this.lineSpacing2);
    			if (defaultValue < this.staffTop) {
    	    		defaultValue = defaultValue;
    	    	} else {
    	    		defaultValue = this.staffTop;
    	    	}
            }
    	} else if (this.noteStops2.contains(note)) {
    		// A second-voice chord's name stands over the first voice's stems, beams and octave sign at its place.
    		float x = this.noteStopRenderPositions2.get(this.noteStops2.indexOf(note));
    		for (int i = 0; i < this.noteStops.size(); i++) {
    			if (Math.abs(this.noteStopRenderPositions.get(i) - x) < fontMetrics.gapWidthForSize(songFormat.height)) {
    				defaultValue = Math.min(defaultValue, Math.min(getNoteStopLeftX(this.noteStops.get(i)), octaveSignTop(this.noteStops.get(i))));
    			}
    		}
    	}
    	return defaultValue;
    }

    public final void drawBracket(Canvas canvas, boolean fromStaffStart, float x1, float x2, Anchor anchor, int color) {
    	AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
    	float y1 = ((fromStaffStart) ? (params.height - (7.0f * AppSettings.density)) : (params.height - (5.0f * AppSettings.density)));
    	float y2 = ((fromStaffStart) ? (params.height - (3.0f * AppSettings.density)) : (params.height - (5.0f * AppSettings.density)));
    	float y3 = params.height - (10.0f * AppSettings.density);
    	float y4 = params.height;
    	if (anchor != null) {
    		anchor.x = (((x1 + x2) / 2.0f) + params.x);
    		anchor.y = (((y2 + y1) / 2.0f) + params.y);
    	}
    	Paint paint = new Paint();
    	paint.setStrokeWidth(1.0f);
    	paint.setColor(color);
    	canvas.drawLine(x1, y1, x2, y3, paint);
    	canvas.drawLine(x1, y2, x2, y4, paint);  
    }

    public final void drawCrescendoMarks(Canvas canvas) {
    	for (int i = 0; i < this.noteStops.size(); i++) {
			Chord note = (Chord)this.noteStops.get(i);
			if (note.gradualChangeStop == 2) {
				float startX = -1.0f;
				Anchor anchor = null;
				int previous = i - 1;
				// look back for the note that starts this crescendo
				while (previous >= 0) {
					Chord note2 = (Chord)this.noteStops.get(previous);
					if (note2.gradualChange == GradualChange.CRESCENDO_START) {
						startX = (float)((Float)this.noteStopRenderPositions.get(previous));
						anchor = findTie(1, note2);
						break;
					}
					--previous;
				}
				boolean inStem;
				if (startX != -1.0f) {
					inStem = false;
				} else {
					inStem = true;
				}

				if (startX == -1.0f) {
					startX = (15.0f * AppSettings.density);
				}
				int color = this.defaultColor;
				if ((anchor != null) && (anchor == this.activity.editState.helper)) {
					color = this.highlightColor;
				}
				this.drawBracket(canvas, inStem, startX, (float)((Float)this.noteStopRenderPositions.get(i)) - 3.0f * AppSettings.density, anchor, color);
        	}
        }
    	
    	// a crescendo still open at the end of the staff runs past the last note
    	for (int i = this.noteStops.size() - 1; i >= 0; i--) {
			Chord note3 = (Chord)this.noteStops.get(i);
			if (note3.gradualChangeStop == 2) {
				break;
			}
			if (note3.gradualChange == GradualChange.CRESCENDO_START) {
				float startX = (float)((Float)this.noteStopRenderPositions.get(i));
				float endX = (float)((Float)ListUtils.fromEnd(1, this.noteStopRenderPositions)) + 20.0f * AppSettings.density;
				Anchor anchor3 = this.findTie(1, note3);
				int color3 = this.defaultColor;
				if ((anchor3 != null) && (anchor3 == this.activity.editState.helper)) {
					color3 = this.highlightColor;
				}
				this.drawBracket(canvas, false, startX, endX, anchor3, color3);
				break;
			}
		}
	}
	
	public final float getNoteStopX(Chord note) {
    	for (int i=0; i<this.noteStops.size(); i++) {
    		if (this.noteStops.get(i) == note) {
    			return (float)this.noteStopRenderPositions.get(i);
    		}
    	}
    	for (int j=0; j<this.noteStops2.size(); j++) {
    		if (this.noteStops2.get(j) == note) {
    			return (float)this.noteStopRenderPositions2.get(j);
    		}
    	}
    	return -1.0f;
    }

    public final void drawTieBracket(Canvas canvas, boolean fromStaffStart, float x1, float x2, Anchor anchor, int color) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
    	float y1 = params.height;
    	float y2 = (y1 - (10.0f * AppSettings.density));
    	float y3 = (fromStaffStart) ? (y1 - (7.0f * AppSettings.density)) : (y1 - (5.0f * AppSettings.density));
    	float y4 = (fromStaffStart) ? (y1 - (3.0f * AppSettings.density)) : (y1 - (5.0f * AppSettings.density));
    	if (anchor != null) {
    		anchor.x = (((x1 + x2) / 2.0f) + params.x);
    		anchor.y = (((y1 + y2) / 2.0f) + params.y);
    	}
    	Paint paint = new Paint();
    	paint.setStrokeWidth(1.0f);
    	paint.setColor(color);
    	canvas.drawLine(x1, y2, x2, y3, paint);
    	canvas.drawLine(x1, y1, x2, y4, paint);
    }

    public final int getLineYForStep(int step) {
    	if (step == 50) {
    		return 50;
    	}
    	return (int)((this.staffTop + lineSpacing2 * (9.0f - step)));
    }

	public UIMusicStaff(Context context) {
		super(context);
	}

    /** Sharps in the order a key signature adds them, as staff positions on a treble staff. */
    private static final int[] SHARP_POSITIONS = {17, 14, 18, 15, 12, 16, 13};
    /** Flats in the order a key signature adds them, as staff positions on a treble staff. */
    private static final int[] FLAT_POSITIONS = {13, 16, 12, 15, 11, 14, 10};

    /**
     * Draws the staff line: its five lines, barlines and repeat signs, endings, jump marks, the
     * measure number, clef, key and time signature and note heads in the music font, then stems and
     * beams, tuplets, grace notes, ties, slurs, hairpins, octave lines, pedal marks, articulations
     * and the tab staff through the helpers that lay out each part. Nothing is drawn until a
     * layout has been set.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (musicStaffRenderInfo == null || songFormat == null) {
            return;
        }
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(defaultColor);
        linePaint.setStrokeWidth(0.6f * AppSettings.density);
        if (!hasTripleRepeat()) {
            for (int line = 0; line < 5; line++) {
                float y = staffTop + line * lineSpacing2 * 2.0f;
                canvas.drawLine(0.0f, y, staffRight, y, linePaint);
            }
            // The signature first: the first measure's repeat sign and a tie carried onto the line start after it.
            drawSignature(canvas);
            drawSignatureChanges(canvas);
            drawBarlines(canvas, staffTop, staffBottom, linePaint);
            drawEndings(canvas);
            drawJumpMarks(canvas);
            // The top staff of a line carries the number of its first measure, from measure 2 on.
            if (activeVoice > 1) {
                drawTimeNumber(canvas, activeVoice, 0.0f);
            }
            drawMeasureTexts(canvas);
            drawNoteHeads(canvas, noteStops, noteStopRenderPositions);
            drawNoteHeads(canvas, noteStops2, noteStopRenderPositions2);
            // Grace notes (the entries' children, their x in cache) small, before their chord.
            for (List<Chord> graces : List.of(chordNoteStops, chordNoteStops2)) {
                for (Chord grace : graces) {
                    float graceX = cache.get(grace);
                    canvas.save();
                    canvas.scale(0.6f, 0.6f, graceX, positionY(grace.getMaxPitch(), getChordClef(grace)));
                    drawNoteHeads(canvas, List.of(grace), List.of(graceX));
                    canvas.restore();
                }
            }
            drawOverlay(canvas);
            drawStems(canvas);
            drawChords(canvas);
            // Ties: the percussion pass on a neutral clef, the pitched one (drawVoiceLines) on others.
            if (staffClef == Mood.NEUTRAL) {
                drawTies(canvas);
            } else {
                drawVoiceLines(canvas);
            }
            drawSlurs(canvas);
            drawCrescendos(canvas);
            drawCrescendoMarks(canvas);
            drawOctaveLines(canvas);
            drawGlissandos(canvas);
            drawPedalMarks(canvas);
            drawDotMarkers(canvas);
            drawArticulations(canvas);
        }
        drawStaffContent(canvas);
        drawPedalMarks2(canvas);
        drawCapo(canvas);
    }

    /** The song of the editor, or for a staff drawn for print the song it is printed from. */
    private Score currentSong() {
        return activity != null ? activity.currentSong : printSong;
    }

    /**
     * First and second endings: a bracket from each measure of an ending to the column that
     * closes it (repeatMark), open at the line's end when none does on this line; a closing
     * column whose ending began on an earlier line gets the bracket's continuation. On the first
     * measure the bracket starts 15dp in, clear of the clef.
     */
    private void drawEndings(Canvas canvas) {
        List<LayoutOptions> columns = musicStaffRenderInfo.columns;
        ArrayList<LayoutOptions> closed = new ArrayList<>();
        float x = 0.0f;
        for (int i = 0; i < columns.size(); i++) {
            LayoutOptions options = columns.get(i);
            int ending = options.measure != null ? options.measure.beatUnit : 1;
            if (ending == 2 || ending == 3) {
                float width = 0.0f;
                boolean closes = false;
                for (int next = i; next < columns.size() && !closes; next++) {
                    width += columns.get(next).width;
                    closes = columns.get(next).repeatMark;
                    if (closes) {
                        closed.add(columns.get(next));
                    }
                }
                float indent = i == 0 ? 15.0f * AppSettings.density : 0.0f;
                drawVoltaBracket(canvas, ending == 2, x + indent, width - indent, closes);
            }
            if (options.repeatMark && !closed.contains(options)) {
                drawVoltaContinuation(canvas, firstMeasureOffset, x + options.width - firstMeasureOffset);
            }
            x += options.width;
        }
    }

    /** The texts of the jump marks 4 to 11 (Measure.beats as the measure screen sets it). */
    private static final String[] JUMP_TEXTS = {"To Coda", "Fine", "D.C", "D.S", "D.C al Fine", "D.S al Fine", "D.C al Coda", "D.S al Coda"};

    /**
     * Each measure's jump mark above the staff, clear of the chord names, notes and markings it
     * would meet and within its measure: the segno (2) and coda (3) signs where signPlace puts
     * them, the texts in bold where jumpTextPlace puts them.
     */
    private void drawJumpMarks(Canvas canvas) {
        List<LayoutOptions> columns = musicStaffRenderInfo.columns;
        float fontSize = NotationFontMetrics.spaceWidthForSize(songFormat.height);
        float x = 0.0f;
        for (int i = 0; i < columns.size(); i++) {
            LayoutOptions options = columns.get(i);
            Measure measure = options.measure;
            int mark = measure != null ? measure.beats : 1;
            if (mark == 2 || mark == 3) {
                float[] place = signPlace(columns, i, x);
                drawText(canvas, mark == 2 ? SEGNO : CODA, place[0], place[1], defaultColor, musicTypeface, lineSpacing2 * (mark == 2 ? 6.0f : 9.0f));
            } else if (mark >= 4 && mark - 4 < JUMP_TEXTS.length) {
                float[] place = jumpTextPlace(columns, i, x);
                drawText(canvas, JUMP_TEXTS[mark - 4], place[0], place[1] > 0.0f ? raisedY() - (place[1] - 1.0f) * fontSize : AppSettings.density * 17.0f,
                        defaultColor, boldTypeface, fontSize);
            }
            x += options.width;
        }
    }

    private static final String SEGNO = "\uD834\uDD0B", CODA = "\uD834\uDD0C";

    /**
     * Where drawJumpMarks puts the segno (2) or coda (3) sign of the measure at column i, from x:
     * its x and baseline, from a space into the measure (after the clef, key and time signature on
     * the line's first) on past the chord names, notes and marking it would meet; where its measure
     * has no such place, above the chord names (namesTop), past the marking raised there; null
     * where it has none.
     */
    private float[] signPlace(List<LayoutOptions> columns, int i, float x) {
        LayoutOptions options = columns.get(i);
        int mark = options.measure != null ? options.measure.beats : 1;
        if (mark != 2 && mark != 3) {
            return null;
        }
        float size = lineSpacing2 * (mark == 2 ? 6.0f : 9.0f);
        float width = AppUtils.measureTextWidth(mark == 2 ? SEGNO : CODA, musicTypeface, size);
        float start = (i > 0 ? x : signatureEnd) + lineSpacing2 * 2.0f, end = x + options.width - lineSpacing2 * 2.0f;
        float[] marking = markingPlace(options, x, i);
        float signX = start;
        while (signX + width <= end && (pastCollisions(options, x, signX, width) != signX || meets(marking, signX, width))) {
            signX += lineSpacing2;
        }
        if (signX + width <= end) {
            return new float[] {signX, staffTop - lineSpacing2};
        }
        float bottom = AppUtils.measureTextBounds(mark == 2 ? SEGNO : CODA, musicTypeface, size).bottom;
        return new float[] {marking != null && marking[2] > 0.0f ? Math.max(start, marking[0] + marking[1] + lineSpacing2) : start,
                Math.min(staffTop - lineSpacing2, namesTop - bottom - AppSettings.density * 2.0f)};
    }

    /**
     * Where drawJumpMarks puts the jump text of the measure at column i, from x: its x, and 0 in
     * drawLabelText's row, ending a space before the measure's end, or further left where that
     * place is taken, by a marking too; where no place in the row is free, 1 above the chord names
     * (raisedY), between the markings that stand there too, or 2 a row higher still where they
     * leave it no room; null where it has none.
     */
    private float[] jumpTextPlace(List<LayoutOptions> columns, int i, float x) {
        LayoutOptions options = columns.get(i);
        int mark = options.measure != null ? options.measure.beats : 1;
        if (mark < 4 || mark - 4 >= JUMP_TEXTS.length) {
            return null;
        }
        float width = AppUtils.measureTextWidth(JUMP_TEXTS[mark - 4], boldTypeface, NotationFontMetrics.spaceWidthForSize(songFormat.height));
        float start = i > 0 ? x : signatureEnd;
        float end = x + options.width - lineSpacing2 * 2.0f;
        float textX = end - width;
        // Clear of its measure's marking and the next one's, which starts before the barline.
        float[] marking = markingPlace(options, x, i);
        float[] next = i + 1 < columns.size() ? markingPlace(columns.get(i + 1), x + options.width, i + 1) : null;
        while (textX > start && (pastCollisions(options, x, textX, width) != textX || meets(marking, textX, width) || meets(next, textX, width))) {
            textX -= lineSpacing2;
        }
        if (textX > start) {
            return new float[] {textX, 0.0f};
        }
        float from = marking != null && marking[2] > 0.0f ? Math.max(start, marking[0] + marking[1] + lineSpacing2) : start;
        float to = next != null && next[2] > 0.0f ? Math.min(end, next[0] - lineSpacing2) : end;
        return from + width <= to ? new float[] {Math.max(from, to - width), 1.0f} : new float[] {Math.max(start, end - width), 2.0f};
    }

    /**
     * The baseline of a jump text or marking that has no room in drawLabelText's row: above the
     * chord names (namesTop), and a row above drawLabelText's at least.
     */
    private float raisedY() {
        float size = NotationFontMetrics.spaceWidthForSize(songFormat.height);
        Paint paint = new Paint();
        paint.setTypeface(boldTypeface);
        paint.setTextSize(size);
        return Math.min(AppSettings.density * 17.0f - size, namesTop - paint.getFontMetrics().descent - AppSettings.density * 2.0f);
    }

    /** How far up the jump signs, and the jump texts and markings raised above the chord names, reach; staffTop where none is. */
    public float raisedTextsTop() {
        List<LayoutOptions> columns = musicStaffRenderInfo != null ? musicStaffRenderInfo.columns : new ArrayList<LayoutOptions>();
        if (musicStaffRenderInfo != null) {
            // Where the line's signature ends (signatureEnd), which the line's first measure places its texts from, before the view is drawn.
            drawSignature(new Canvas());
        }
        float size = NotationFontMetrics.spaceWidthForSize(songFormat.height);
        Paint paint = new Paint();
        paint.setTypeface(boldTypeface);
        paint.setTextSize(size);
        float top = staffTop, x = 0.0f;
        for (int i = 0; i < columns.size(); i++) {
            float[] marking = markingPlace(columns.get(i), x, i), place = jumpTextPlace(columns, i, x), sign = signPlace(columns, i, x);
            float rows = Math.max(marking != null && marking[2] > 0.0f ? 1.0f : 0.0f, place != null ? place[1] : 0.0f);
            if (rows > 0.0f) {
                top = Math.min(top, raisedY() - (rows - 1.0f) * size + paint.getFontMetrics().ascent);
            }
            if (sign != null) {
                int mark = columns.get(i).measure.beats;
                top = Math.min(top, sign[1] + AppUtils.measureTextBounds(mark == 2 ? SEGNO : CODA, musicTypeface, lineSpacing2 * (mark == 2 ? 6.0f : 9.0f)).top);
            }
            x += columns.get(i).width;
        }
        return top;
    }

    /** Whether a text from textX of the width meets the marking (markingPlace) where that stands in drawLabelText's row. */
    private boolean meets(float[] marking, float textX, float width) {
        return marking != null && marking[2] == 0.0f && textX < marking[0] + marking[1] + lineSpacing2 && textX + width > marking[0] - lineSpacing2;
    }

    /**
     * Above the top staff of a line (setDrawSectionNames), each measure's rehearsal mark framed and
     * its marking in bold after it, from the measure's x and clear of the line's measure number.
     */
    private void drawMeasureTexts(Canvas canvas) {
        if (!dragging) {
            return;
        }
        List<LayoutOptions> columns = musicStaffRenderInfo.columns;
        float x = 0.0f;
        for (int i = 0; i < columns.size(); i++) {
            LayoutOptions options = columns.get(i);
            Measure measure = options.measure;
            boolean numbered = i == 0 && activeVoice > 1;
            boolean rehearsal = measure != null && measure.lyric != null && measure.lyric.length() > 0;
            if (rehearsal) {
                float markX = Math.max(AppSettings.density * 3.0f, x - AppSettings.density * 5.0f);
                drawBoxedText(canvas, measure.lyric, numbered ? markX + AppSettings.density * 12.0f : markX);
            }
            float[] marking = markingPlace(options, x, i);
            if (marking != null) {
                canvas.save();
                canvas.translate(0.0f, -marking[2]);
                drawLabelText(canvas, measure.title, marking[0]);
                canvas.restore();
            }
            x += options.width;
        }
    }

    /**
     * Where drawMeasureTexts puts the measure's marking: its x, its width and how far above
     * drawLabelText's row it stands, past the chord names and notes it would meet, or above the
     * chord names (raisedY) where its row has no room; null where it has none.
     */
    private float[] markingPlace(LayoutOptions options, float x, int i) {
        Measure measure = options.measure;
        if (!dragging || measure == null || measure.title == null || measure.title.length() == 0) {
            return null;
        }
        float size = NotationFontMetrics.spaceWidthForSize(songFormat.height);
        float width = AppUtils.measureTextWidth(measure.title, boldTypeface2, size);
        float markX = adjustForCollisions(options, x, computeLabelStart(options, x, i == 0 && activeVoice > 1, measure.lyric != null && measure.lyric.length() > 0), width);
        return new float[] {markX, width, pastCollisions(options, x, markX, width) == markX ? 0.0f : AppSettings.density * 17.0f - raisedY()};
    }

    /**
     * Each chord's articulations at its note: staccato, staccatissimo, accent, marcato and tenuto
     * a space apart from the note heads outward, on the side away from the stem; the fermata
     * above the staff, the chord and its marks.
     */
    private void drawArticulations(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(lineSpacing2 * 0.3f);
        float headWidth = fontMetrics.gapWidthForSize(songFormat.height);
        float half = headWidth * 0.6f;
        for (int voice = 0; voice < 2; voice++) {
            List<Chord> chords = voice == 0 ? noteStops : noteStops2;
            List<Float> positions = voice == 0 ? noteStopRenderPositions : noteStopRenderPositions2;
            for (int i = 0; i < chords.size() && i < positions.size(); i++) {
                Chord chord = chords.get(i);
                float x = positions.get(i) + headWidth / 2.0f;
                float top = staffTop;
                paint.setColor(getStyleFor(chord));
                if (!chord.isRest()) {
                    float y = staccatoY(chord);
                    // The marks go outward: down under a chord whose stem is up, else up.
                    float away = y > positionY(chord.getMinPitch(), getChordClef(chord)) ? 1.0f : -1.0f;
                    top = Math.min(top, positionY(chord.getMaxPitch(), getChordClef(chord)) - lineSpacing2 * (away > 0 && chord.isNotWhole() ? 7.0f : 1.0f));
                    for (Articulation2 articulation : chord.articulations) {
                        float near = y - away * lineSpacing2 * 0.8f, far = y + away * lineSpacing2 * 0.8f;
                        Path path = new Path();
                        paint.setStyle(Paint.Style.STROKE);
                        switch (articulation) {
                            case STACCATO:
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawCircle(x, y, lineSpacing2 * 0.4f, paint);
                                break;
                            case STACCATISSIMO:
                                // A wedge pointing at the note.
                                paint.setStyle(Paint.Style.FILL);
                                path.moveTo(x - lineSpacing2 * 0.4f, far);
                                path.lineTo(x + lineSpacing2 * 0.4f, far);
                                path.lineTo(x, near);
                                break;
                            case ACCENTO:
                                path.moveTo(x - half, y - lineSpacing2 * 0.7f);
                                path.lineTo(x + half, y);
                                path.lineTo(x - half, y + lineSpacing2 * 0.7f);
                                break;
                            case MARCATO:
                                // A roof pointing away from the note.
                                path.moveTo(x - half * 0.8f, near);
                                path.lineTo(x, far);
                                path.lineTo(x + half * 0.8f, near);
                                break;
                            case TENUTO:
                                canvas.drawLine(x - half, y, x + half, y, paint);
                                break;
                            default:
                                continue;
                        }
                        canvas.drawPath(path, paint);
                        if (away < 0) {
                            top = Math.min(top, y - lineSpacing2);
                        }
                        y += away * lineSpacing2 * 2.0f;
                    }
                }
                if (chord.articulations.contains(Articulation2.FERMATA)) {
                    // An arch over a dot, open towards the note.
                    float base = top - lineSpacing2;
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawArc(new RectF(x - headWidth, base - headWidth, x + headWidth, base + headWidth), 180.0f, 180.0f, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, base - lineSpacing2 * 0.3f, lineSpacing2 * 0.35f, paint);
                }
            }
        }
    }

    /**
     * Whether the chord's stem goes up: as its beam goes; unbeamed, with two voices up in the first
     * and down in the second, as getStemEndPosition reckons it, else up when fitsClef holds.
     */
    private boolean stemUp(Chord chord, Mood clef) {
        BeamGroup2 beam = findBeatGroup(chord);
        return beam != null ? beam.up : hasVoicePair(chord) ? chord.layer == 1 : chord.fitsClef(clef);
    }

    /** The y of the chord's staccato dot: a space from its outer head, away from the stem. */
    private float staccatoY(Chord chord) {
        Mood clef = getChordClef(chord);
        boolean up = stemUp(chord, clef);
        return up ? positionY(chord.getMinPitch(), clef) + lineSpacing2 * 2.0f : positionY(chord.getMaxPitch(), clef) - lineSpacing2 * 2.0f;
    }

    /**
     * How far down the chord's staccato dot reaches where it hangs under the staff, which the
     * dynamics and lyrics under the staff keep clear of; 0 where it does not.
     */
    public float staccatoBottom(Chord chord) {
        if (chord.isRest() || !chord.articulations.contains(Articulation2.STACCATO)) {
            return 0.0f;
        }
        float bottom = staccatoY(chord) + lineSpacing2 * 0.4f;
        return bottom > staffBottom ? bottom : 0.0f;
    }

    /**
     * How far down the chord's heads, stem, beam and staccato dot reach where they hang under the
     * staff, which the lyrics and dynamics under it keep clear of; 0 where they do not.
     */
    public float inkBottom(Chord chord) {
        float bottom = chord.isRest() ? 0.0f : notesBottom(chord);
        int index = noteStops.indexOf(chord);
        if (index >= 0 && chord.octaveSign.isBelow()) {
            bottom = Math.max(bottom, octaveSignBelowY(index) + octaveGlyph(false).bottom);
        }
        return bottom > staffBottom ? bottom : 0.0f;
    }

    /** The bounds of the octave sign's glyph about its baseline, as drawOctaveSign draws it. */
    private Rect octaveGlyph(boolean above) {
        Paint paint = new Paint();
        paint.setTypeface(musicTypeface);
        paint.setTextSize(fontSize);
        Rect glyph = new Rect();
        paint.getTextBounds(above ? "\u05d8" : "\u05d9", 0, 1, glyph);
        return glyph;
    }

    /**
     * The baseline of the octave sign under the run of chords that shares the sign of the one at
     * index: just under the staff and the run's notes, over the lyrics under them.
     */
    private float octaveSignBelowY(int index) {
        float y = staffBottom;
        OctaveSign sign = noteStops.get(index).octaveSign;
        for (int i = index; i >= 0 && noteStops.get(i).octaveSign == sign; i--) {
            y = noteStops.get(i).isRest() ? y : Math.max(y, notesBottom(noteStops.get(i)));
        }
        for (int i = index; i < noteStops.size() && noteStops.get(i).octaveSign == sign; i++) {
            y = noteStops.get(i).isRest() ? y : Math.max(y, notesBottom(noteStops.get(i)));
        }
        return y + AppSettings.density - octaveGlyph(false).top;
    }

    /** How far down the chord's heads, stem, beam and staccato dot reach. */
    private float notesBottom(Chord chord) {
        Mood clef = getChordClef(chord);
        BeamGroup2 beam = findBeatGroup(chord);
        float bottom = Math.max(positionY(chord.getMinPitch(), clef) + lineSpacing2 * 1.5f, staccatoBottom(chord));
        if (beam != null && !beam.up) {
            for (Object endY : beam.endYs) {
                bottom = Math.max(bottom, (Float) endY + lineSpacing2);
            }
        } else if (beam == null && chord.isNotWhole() && !(hasVoicePair(chord) ? chord.layer == 1 : chord.fitsClef(clef))) {
            bottom = Math.max(bottom, positionY(chord.getMinPitch(), clef) + lineSpacing2 * 7.0f);
        }
        return bottom;
    }

    /** The y of a staff position: the centre of a note head there. */
    private float positionY(int position, Mood clef) {
        return NotationFontMetrics.advanceForPosition(position, clef, staffTop, lineSpacing2, true);
    }

    /**
     * Clef, key signature and, on the first staff, the time signature at the start of the line: the
     * clef and key of the line's first measure, so that a line inside a changed stretch shows that
     * stretch's signs, and the time signature there too when it changes with that measure.
     */
    private void drawSignature(Canvas canvas) {
        List<LayoutOptions> columns = musicStaffRenderInfo.columns;
        LayoutOptions first = columns.isEmpty() ? null : columns.get(0);
        Measure measure = first != null ? first.measure : null;
        Mood clef = measure != null && measure.staffType != null ? measure.staffType : staffClef != null ? staffClef : Mood.G;
        float x = drawClef(canvas, clef, AppSettings.density * 2.0f);
        // A key without signs after one with signs shows the naturals that cancel them.
        Measure previous = measure != null && currentSong() != null ? currentSong().previousMeasure(measure) : null;
        KeySignature key = measure != null ? measure.getAccidentals() : tone;
        x = drawKeySignature(canvas, key, key == KeySignature.NO_ACCIDENTALS && previous != null ? previous.getAccidentals() : null, clef, x);
        signatureEnd = x;
        Duration time = firstStaff ? timeSignature : first != null && first.annotation != null ? measure.timeSignature : null;
        if (time != null) {
            signatureEnd = drawTimeSignature(canvas, time, x);
        }
    }

    /**
     * The changes after the line's first measure, each before the measure where it takes effect,
     * from where the layout put its label and annotation: a clef where the clef changes, the new
     * key (or naturals for the old key's signs when the new one has none) and the new time.
     */
    private void drawSignatureChanges(Canvas canvas) {
        List<LayoutOptions> columns = musicStaffRenderInfo.columns;
        for (int i = 1; i < columns.size(); i++) {
            LayoutOptions options = columns.get(i);
            Measure measure = options.measure;
            Measure previous = columns.get(i - 1).measure;
            if (measure == null || previous == null) {
                continue;
            }
            float x = (Float) measureStartPositions.get(i) + (options.textLabel != null ? options.textLabel.x : 0.0f);
            if (options.showKey) {
                if (measure.staffType != previous.staffType) {
                    x = drawClef(canvas, measure.staffType, x);
                }
                x = drawKeySignature(canvas, measure.getAccidentals(), previous.getAccidentals(), measure.staffType, x);
            }
            if (options.annotation != null) {
                drawTimeSignature(canvas, measure.timeSignature, x);
            }
        }
    }

    /** How wide a clef and one sign of a key signature are drawn, in half-spaces (lineSpacing2). */
    private static final float CLEF_WIDTH = 7.0f, KEY_SIGN_WIDTH = 2.2f;

    /**
     * How wide the staff draws the clef and key signature before a measure, on a staff of that
     * format height at that density, for the layout to leave room for them: at a line's start the
     * clef and key, elsewhere a changed clef and the new key's signs; either with the naturals for
     * the previous measure's signs when the new key has none.
     */
    public static float signatureWidth(Measure measure, Measure previous, boolean lineStart, float height, float density) {
        KeySignature key = measure.getAccidentals();
        KeySignature signs = key == KeySignature.NO_ACCIDENTALS && previous != null ? previous.getAccidentals() : key;
        float width = lineStart || previous == null || previous.staffType != measure.staffType ? CLEF_WIDTH : 0.0f;
        if (measure.staffType != Mood.NEUTRAL && (lineStart || previous == null || previous.getAccidentals() != key)) {
            width += Math.abs(Localization.getSignedAccidentalCount(signs)) * KEY_SIGN_WIDTH;
        }
        return width * 6.0f * height * density / 8.0f;
    }

    /** A clef at x; returns where what follows it starts. */
    private float drawClef(Canvas canvas, Mood clef, float x) {
        float size = lineSpacing2 * 8.0f;
        String clefText = clef == Mood.F ? "\uD834\uDD22" : clef == Mood.C ? "\uD834\uDD21" : clef == Mood.NEUTRAL ? "\uD834\uDD25" : "\uD834\uDD1E";
        // Measured in the music font at this size: the G clef stands on the G line, the F clef's dots
        // straddle a point 4.5 half-spaces above its baseline, the C and drum clefs' centres 3 above it.
        float clefY = clef == Mood.F ? staffTop + lineSpacing2 * 6.5f : clef == Mood.G ? staffTop + lineSpacing2 * 6.0f : staffTop + lineSpacing2 * 7.0f;
        drawText(canvas, clefText, x, clefY, defaultColor, musicTypeface, size);
        return x + lineSpacing2 * CLEF_WIDTH;
    }

    /**
     * The key's sharps or flats at x on the clef's lines; a key the same as the previous one draws
     * nothing, and one without signs after a key with signs draws naturals in their places.
     * Returns where what follows it starts.
     */
    private float drawKeySignature(Canvas canvas, KeySignature key, KeySignature previous, Mood clef, float x) {
        boolean naturals = key == KeySignature.NO_ACCIDENTALS && previous != null;
        KeySignature signs = naturals ? previous : key;
        if (signs == null || clef == Mood.NEUTRAL || key == previous) {
            return x;
        }
        int count = Localization.getSignedAccidentalCount(signs);
        for (int i = 0; i < Math.abs(count); i++) {
            int position = count > 0 ? SHARP_POSITIONS[i] : FLAT_POSITIONS[i];
            float y = positionY(position, clef) + lineSpacing2;
            drawText(canvas, naturals ? "\u266E" : count > 0 ? "\u266F" : "\u266D", x, y, defaultColor, musicTypeface, lineSpacing2 * 5.0f);
            x += lineSpacing2 * KEY_SIGN_WIDTH;
        }
        return x;
    }

    /** A time signature's two numbers at x; returns where they end. */
    private float drawTimeSignature(Canvas canvas, Duration time, float x) {
        float digitSize = lineSpacing2 * 4.4f;
        String numerator = String.valueOf(time.numerator);
        String denominator = String.valueOf(time.denominator);
        drawText(canvas, numerator, x + lineSpacing2, staffTop + lineSpacing2 * 3.6f, defaultColor, boldTypeface, digitSize);
        drawText(canvas, denominator, x + lineSpacing2, staffTop + lineSpacing2 * 7.6f, defaultColor, boldTypeface, digitSize);
        return x + lineSpacing2 + Math.max(AppUtils.measureTextWidth(numerator, boldTypeface, digitSize), AppUtils.measureTextWidth(denominator, boldTypeface, digitSize));
    }

    /** Where the clef, key and time signature drawSignature drew at the start of the line end. */
    private float signatureEnd;

    /**
     * Note heads of one voice, with their ledger lines, accidentals and dots, each chord in its
     * colour (selected, highlighted or plain). Rests are drawn as rest symbols on the middle line.
     */
    private void drawNoteHeads(Canvas canvas, List<Chord> chords, List<Float> positions) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float headWidth = fontMetrics.gapWidthForSize(songFormat.height);
        float space = lineSpacing2 * 2.0f;
        for (int i = 0; i < chords.size() && i < positions.size(); i++) {
            Chord chord = chords.get(i);
            float x = positions.get(i);
            int color = getStyleFor(chord);
            paint.setColor(color);
            if (chord.isRest()) {
                String rest;
                switch (chord.noteValue == null ? NoteType.QUARTER : chord.noteValue) {
                    case WHOLE: rest = "\uD834\uDD3B"; break;
                    case HALF: rest = "\uD834\uDD3C"; break;
                    case QUARTER: rest = "\uD834\uDD3D"; break;
                    case EIGHTH: rest = "\uD834\uDD3E"; break;
                    case SIXTEENTH: rest = "\uD834\uDD3F"; break;
                    case T32TH: rest = "\uD834\uDD40"; break;
                    default: rest = "\uD834\uDD41"; break;
                }
                drawText(canvas, rest, x, staffTop + space * 2.0f + lineSpacing2, color, musicTypeface, space * 4.0f);
                continue;
            }
            Mood clef = getChordClef(chord);
            boolean hollow = chord.noteValue == NoteType.WHOLE || chord.noteValue == NoteType.HALF;
            paint.setStyle(hollow ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(lineSpacing2 * 0.3f);
            // From the head at the stem's end on, a head a second from one on the stem's side stands
            // on the other side (right of an up stem, left of a down one), and ledger lines and dots
            // make room for it. Each sign stands in its column (Chord.signColumns).
            boolean up = stemUp(chord, clef);
            List<Note> notes = new ArrayList<>(chord.notes);
            notes.sort((a, b) -> up ? a.pitch - b.pitch : b.pitch - a.pitch);
            boolean[] aside = new boolean[notes.size()];
            int[] column = Chord.signColumns(notes);
            float shift = 0.0f;
            for (int n = 1; n < notes.size(); n++) {
                aside[n] = !aside[n - 1] && Math.abs(notes.get(n).pitch - notes.get(n - 1).pitch) == 1;
                shift = aside[n] ? (up ? headWidth : -headWidth) : shift;
            }
            for (int n = 0; n < notes.size(); n++) {
                Note note = notes.get(n);
                float y = positionY(note.pitch, clef);
                float headX = aside[n] ? x + shift : x;
                Paint ledger = new Paint(linePaintFor(color));
                for (float ly = staffTop - space; ly >= y - lineSpacing2 * 0.5f; ly -= space) {
                    canvas.drawLine(x + Math.min(shift, 0.0f) - headWidth * 0.3f, ly, x + Math.max(shift, 0.0f) + headWidth * 1.3f, ly, ledger);
                }
                for (float ly = staffBottom + space; ly <= y + lineSpacing2 * 0.5f; ly += space) {
                    canvas.drawLine(x + Math.min(shift, 0.0f) - headWidth * 0.3f, ly, x + Math.max(shift, 0.0f) + headWidth * 1.3f, ly, ledger);
                }
                canvas.save();
                canvas.rotate(-20.0f, headX + headWidth / 2.0f, y);
                canvas.drawOval(new RectF(headX, y - lineSpacing2 * 0.85f, headX + headWidth, y + lineSpacing2 * 0.85f), paint);
                canvas.restore();
                if (column[n] >= 0) {
                    String sign = note.accidental == Accidental.SHARP ? "\u266F" : note.accidental == Accidental.FLAT ? "\u266D" : note.accidental == Accidental.NATURAL ? "\u266E" : "";
                    drawText(canvas, sign, x + Math.min(shift, 0.0f) - lineSpacing2 * (2.4f + 2.2f * column[n]), y + lineSpacing2, color, musicTypeface, lineSpacing2 * 5.0f);
                }
                for (int d = 0; d < DurationKind.ordinal(chord.dotCount); d++) {
                    canvas.drawCircle(x + Math.max(shift, 0.0f) + headWidth + lineSpacing2 * (1.0f + d * 1.2f), y - lineSpacing2 * 0.5f, lineSpacing2 * 0.35f, ledger);
                }
            }
            // An unbeamed chord shorter than a whole note gets its stem (6 steps, on the side
            // stemUp gives) and a flag stroke per level below a quarter.
            if (chord.isNotWhole() && findBeatGroup(chord) == null) {
                float stemX = up ? x + headWidth : x;
                float tipY = up ? positionY(chord.getMaxPitch(), clef) - lineSpacing2 * 6.0f : positionY(chord.getMinPitch(), clef) + lineSpacing2 * 6.0f;
                Paint stem = linePaintFor(color);
                canvas.drawLine(stemX, positionY(up ? chord.getMinPitch() : chord.getMaxPitch(), clef), stemX, tipY, stem);
                float toward = up ? lineSpacing2 : -lineSpacing2;
                for (int f = 0; f < chord.noteValue.ordinal() - NoteType.QUARTER.ordinal(); f++) {
                    canvas.drawLine(stemX, tipY + f * 1.4f * toward, stemX + headWidth, tipY + (f * 1.4f + 3.0f) * toward, stem);
                }
            }
        }
    }

    private Paint linePaintFor(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(0.6f * AppSettings.density);
        return paint;
    }
}
