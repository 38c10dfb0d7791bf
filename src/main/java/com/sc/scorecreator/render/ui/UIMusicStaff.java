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
import app.model.Measure;
import app.model.ScoreUtils;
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

import app.collection.ListAccess;

import app.input.AppUtils;

import app.enums.DurationKind;

public class UIMusicStaff extends TextView {
    public static final int DEFAULT_STAFF_COLOR = Color.rgb(41, 102, 168);
    public boolean drawLedgerLines;
    public ArrayList bottomGlyphs;
    public boolean aboveStaff;
    public ArrayList measureBeatDividerPositions;
    public HashMap noteBounds;
    public ArrayList dotList;
    public ArrayList noteStopRightPositions;
    public boolean belowStaff;
    public float barlineOffset;
    public boolean drawAboveBarLineConnector;
    public float firstMeasureOffset;
    public boolean drawBelowBarLineConnector;
    public float beamSlope;
    public boolean activeVoiceFlag;
    public float lineSpacing;
    public boolean hasSelection;
    public float staffTop;
    public Paint paint;
    public float ledgerLineLength;
    public Path path;
    public float staffBottom;
    public LayoutOptions waitingMeasureRenderInfo;
    public float lineSpacing2;
    public boolean hasPendingMark;
    public FingeringSolver measureLayout;
    public ArrayList measureStartPositions;
    public float staffRight;
    public List<Chord> noteStops;
    public float padding;
    public List<Float> noteStopRenderPositions;
    public ArrayList pendingNotes;
    public NotationFontMetrics fontMetrics;
    public List noteStops2;
    public List noteList;
    public ArrayList beamList;
    public HashMap renderCache;
    public List visibleNotes;
    public String label;
    public ArrayList measures;
    public SongEditingActivity activity;
    public ArrayList barlineXs;
    public StaffRenderInfo staffRenderInfo;
    public ScoreRect songFormat;
    public String caption;
    public int staffIndex;
    public Staff track;
    public boolean drawWaitingMeasure;
    public Instrument instrument;
    public Typeface musicTypeface;
    public float fontSize;
    public Typeface textTypeface;
    public Typeface belowTypeface;
    public Typeface boldTypeface;
    public Typeface boxedTextTypeface;
    public float fontSize2;
    public int textColor;
    public int selectedColor;
    public int highlightColor;
    public Mood staffClef;
    public int altColor;
    public KeySignature tone;
    public ArrayList noteStopRenderPositions2;
    public Duration timeSignature;
    public ArrayList chordNoteStops2;
    public boolean firstStaff;
    public boolean showGuides;
    public ArrayList selectedNotes;
    public boolean showBeats;
    public ArrayList chordPrimaryNoteStops;
    public ArrayList beatGroups;
    public ArrayList beatGroups2;
    public ArrayList bracketLines;
    public boolean activeVoice;
    public ArrayList extraMarks;
    public boolean compactMode;
    public ArrayList noteStopClefs;
    public int selectedIndex;
    public boolean touchActive;
    public boolean touchMoved;
    public boolean needsLayout;
    public boolean showTabs;
    public boolean showLyrics;
    public boolean printMode;
    public float windowWidth;

    public UIMusicStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedIndex = -1;
        touchActive = false;
        touchMoved = false;
        needsLayout = false;
        showTabs = false;
        showLyrics = false;
        printMode = false;
        // -1 marks the window width as not yet known.
        windowWidth = -1.0F;
        // The render lists are created here, so drawing relies on this having run.
        initResources();
    }

    public static boolean hasVoicePair(Chord entry) {
        Measure bar = entry.bar;
        // True only when the measure holds notes in both the main and the aux list. A note with no
        // measure gives false.
        return bar != null && bar.notes.size() > 0 && bar.auxNotes.size() > 0;
    }

    /**
     * Returns the width reserved for a symbol; longer symbols get a narrower width.
     */
    public static float symbolWidth(String symbol) {
        NotationFontMetrics metrics = NotationFontMetrics.getInstance();
        float spaceWidth = metrics.spaceWidthForSize(10);
        // An empty symbol gets the full single-character width.
        if (symbol.length() > 1) {
            return spaceWidth - (AppSettings.unitSize * 2);
        }
        return spaceWidth;
    }

    /**
     * Make a color semi-transparent.
     * @param baseColor the original color
     * @param alpha 0-255 alpha value
     */
    public static int withAlpha(int baseColor, int alpha) {
        // At full alpha the color is returned unchanged, keeping whatever alpha it already had.
        // Below that, the original alpha is replaced, not scaled.
        if (alpha >= 255) return baseColor;
        return Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    public static void drawSlur(Canvas canvas, float x1, float y1, float x2, float y2, boolean upward, int color, float radius) {
        Paint paint = new Paint();
        paint.setFlags(1); // PAINT_ANTI_ALIAS
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(AppSettings.unitSize);
        Path path = new Path();
        // The control point is the chord's midpoint pushed radius units along the perpendicular;
        // subtracting 90 degrees from the chord angle gives that perpendicular. For example, (0,0)
        // to (10,0) with radius 5 and upward set puts the point at (5,-5). Since canvas y grows
        // downward, that bends the curve up.
        float midx = ((x2 - x1) / 2f) + x1;
        float midy = ((y2 - y1) / 2f) + y1;
        double rotationInDegrees = Math.atan2(midy - y1, midx - x1) * (180.0 / Math.PI);
        double r_ = Math.toRadians(rotationInDegrees - 90);
        double rH = upward ? radius : -radius;
        float tempx = midx;
        float tempy = midy;
        midx = (float) ((Math.cos(r_) * rH) + tempx);
        midy = (float) ((Math.sin(r_) * rH) + tempy);
        path.moveTo(x1, y1);
        // The first control point repeats the start point, so only the offset midpoint shapes the
        // curve.
        path.cubicTo(x1, y1, midx, midy, x2, y2);
        canvas.drawPath(path, paint);
    }

    public static void drawText(Canvas canvas, String text, float x, float y, int color, Typeface typeface, float textSize) {
        Paint paint = new Paint();
        paint.setFlags(1); // PAINT_ANTI_ALIAS
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        canvas.drawText(text, x, y, paint);
    }

    /** Checks whether the first note of the next measure has the given barre value. */
    public static boolean isNextMeasureStartingAt(UIMusicStaff staff, int barre) {
        // The check uses the last measure shown on this staff. It returns false when that measure
        // is not in the track, is the track's last bar, or the next bar has no notes.
        if (staff.track == null || staff.measures.isEmpty()) return false;
        int lastIdx = staff.track.bars.indexOf(staff.measures.get(staff.measures.size() - 1));
        if (lastIdx < 0 || lastIdx + 1 >= staff.track.bars.size()) return false;
        List nextNotes = ((Measure) staff.track.bars.get(lastIdx + 1)).notes;
        return !nextNotes.isEmpty() && ((Chord) nextNotes.get(0)).barre == barre;
    }

    /** Drum notes are shifted by 8 positions. */
    public static int topLineOf(Chord note, boolean isDrum) {
        if (isDrum) {
            return DrumMap.getTopLine(note) + 8;
        }
        return note.getTopLine();
    }

    public static int bottomLineOf(Chord note, boolean isDrum) {
        if (isDrum) {
            return DrumMap.getBottomLine(note) + 8;
        }
        return note.getBottomLine();
    }

    public static void drawBarline(Canvas canvas, float x, float top, float bottom, Paint paint) {
        // Restore the caller's stroke width so a shared paint is left as it was found.
        float oldWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(2.4f * AppSettings.unitSize);
        canvas.drawLine(x, top, x, bottom, paint);
        paint.setStrokeWidth(oldWidth);
    }

    private float getSongSignatureWidth() {
        Mood clef = staffClef;
        KeySignature key = tone;
        Duration signature = timeSignature;
        boolean first = firstStaff;
        float st = songFormat.height;
        float total = measureTextWidth("'" + AdSignalUtils.toneChar(clef, Instrument.GUITAR) + AdSignalUtils.getLetterForKey(key, clef), st);
        // The time signature adds width only on the first staff.
        if (first) {
            char sign = AdSignalUtils.getSpecialChar(signature);
            // A non-zero special character replaces the numeric signature.
            if (sign != 0) {
                total += measureTextWidth("" + sign, st);
            } else {
                String beatsText = AdSignalUtils.encodeTwoDigits(signature.beats);
                String beatUnitText = AdSignalUtils.encodeLogChar(signature.beatUnit);
                // Beats and beat unit are stacked, so only the wider of the two counts.
                total += Math.max(measureTextWidth(beatsText, st), measureTextWidth(beatUnitText, st));
            }
        }
        return total;
    }

    /**
     * Group consecutive beamable notes into beam groups.
     */
    public static ArrayList<BeamGroup> groupBeams(NoteType beamLevel, List notes) {
        // A note is beamable when its tick value is at or below the threshold for beamLevel, so
        // shorter notes qualify too. Each returned group holds inclusive start and end indexes
        // into notes. An empty list gives an empty result.
        short beamThreshold = ScoreUtils.noteValueTicks(beamLevel);
        ArrayList<BeamGroup> result = new ArrayList<>();

        // -1 means no group is open. A group is opened by the first beamable note after a
        // non-beamable one or at the start of the list.
        int groupStart = -1;
        for (int i = 0; i < notes.size(); i++) {
            NoteEntry entry = (NoteEntry) notes.get(i);
            short value = ScoreUtils.noteValueTicks(entry.note.type);
            if (value <= beamThreshold) {
                if (groupStart == -1) {
                    groupStart = i;
                }
                // Flush an open group at the last index, because no later note will close it. A
                // lone trailing beamable note still yields a group with start equal to end. For
                // example, with eighth as the level, the values eighth, eighth, quarter, eighth
                // give the groups (0,1) and (3,3).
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
        if (targetNote.size() == 0) return false;
        Chord note = (Chord) targetNote.get(0);
        return cell.notes.contains(note) || cell.auxNotes.contains(note);
    }

    public static float measureTextWidth(String text, float targetHeight) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        NotationFontMetrics metrics = NotationFontMetrics.getInstance();
        paint.setTypeface(metrics.partsTypeface);
        // The text size comes from the stem length for the target height, not from the height
        // itself. The returned width is the integer ink bounds of the glyphs, and an empty string
        // gives 0.
        float stemHeight = metrics.stemLengthForSize(targetHeight);
        paint.setTextSize(stemHeight);
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public static String tupletNumber(int kind) {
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
            // Any other kind gets an empty string, so no number is drawn.
            default:
                return "";
        }
    }

    public final void drawCrescendos(Canvas canvas) {
        // noteStopRenderPositions is read at the same index as noteStops, so both lists must be
        // filled in step.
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
                // No start was found earlier in this staff, so the hairpin continues from the
                // previous line. It is drawn from a fixed 15 units instead.
                if (ry1 == -1) {
                    ry1 = 15 * AppSettings.unitSize;
                }
                float ry2 = noteStopRenderPositions.get(i);
                // End the bracket 3 units before the stop note's position.
                ry2 -= (3 * AppSettings.unitSize);
                int color = textColor;

                if (startTie != null) {
                    if (startTie == activity.editState.selectedAnchor)
                        color = selectedColor;
                }
                drawTieBracket(canvas, false, ry1, ry2, startTie, color);
            }
        }

        // Scan backward for a start that has no stop after it on this staff. Reaching a stop first
        // means every hairpin here is closed, so nothing more is drawn.
        for (int i = noteStops.size() - 1; i >= 0; i--) {
            Chord noteStop = noteStops.get(i);
            if (noteStop.gradualChangeStop == 3) {
                break;
            }
            if (noteStop.gradualChange == GradualChange.DIMINUENDO_START) {
                float ry1 = noteStopRenderPositions.get(i);
                float ry2 = (Float) ListAccess.getFromEnd(1, noteStopRenderPositions);
                // An unterminated hairpin runs past the position taken from the end of the list by
                // 20 units, toward the end of the staff. Only the latest such start is drawn,
                // because of the break below.
                ry2 += (20 * AppSettings.unitSize);
                Anchor endTie = findTie(1, noteStop);
                int color = textColor;

                if (endTie != null) {
                    if (endTie == activity.editState.selectedAnchor)
                        color = selectedColor;
                }
                drawTieBracket(canvas, true, ry1, ry2, endTie, color);
                break;
            }
        }
    }

    public final boolean hasActiveNotes() {
        // A repeat count of exactly 1 disables this, as does an instrument without strings.
        return measureLayout != null && track != null && track.getRepeatCount() != 1 && InstrumentTables.getStringCount(track.instrument) > 0;
    }

    public final void drawVoltaBracket(Canvas canvas, boolean first, float x, float width, boolean closed) {
        Paint paint = new Paint();
        paint.setStrokeWidth(AppSettings.unitSize);
        float unit = AppSettings.unitSize;
        // The left leg runs from 5 units above staffTop to the bracket line at 18 units. The label
        // sits at 27 units.
        canvas.drawLine(x, staffTop - unit * 5, x, unit * 18, paint);
        float top = AppSettings.unitSize * 18;
        float right = x + width;
        canvas.drawLine(x, top, right, top, paint);
        // Only a closed bracket gets the right leg, matching the one drawVoltaContinuation always
        // draws.
        if (closed) {
            float closeUnit = AppSettings.unitSize;
            canvas.drawLine(right, closeUnit * 18, right, staffTop - closeUnit * 5, paint);
        }
        String text = first ? "1" : "2";
        float textSize = fontMetrics.spaceWidthForSize(songFormat.height);
        float textUnit = AppSettings.unitSize;
        drawText(canvas, text, 1.0f * textUnit + x, textUnit * 27, textColor, textTypeface, textSize);
    }

    public final void initResources() {
        fontMetrics = NotationFontMetrics.getInstance();
        musicTypeface = fontMetrics.partsTypeface;
        textTypeface = fontMetrics.getCarlitoForStyle(false, true);
        belowTypeface = fontMetrics.getCarlitoForStyle(false, false);
        boldTypeface = fontMetrics.getCarlitoForStyle(true, false);
        boxedTextTypeface = fontMetrics.getCarlitoForStyle(false, true);
        textColor = Color.BLACK;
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
    }

    public final void drawVoltaContinuation(Canvas canvas, float x, float width) {
        Paint paint = new Paint();
        paint.setStrokeWidth(AppSettings.unitSize);
        float unit = AppSettings.unitSize;
        float right = x + width;
        canvas.drawLine(x, unit * 18, right, unit * 18, paint);
        float sideUnit = AppSettings.unitSize;
        canvas.drawLine(right, sideUnit * 18, right, staffTop - sideUnit * 5, paint);
    }

    public final boolean isTouchInActiveRange(PointF pt) {
        if (hasActiveNotes()) {
            // The accepted band reaches half a staff span beyond the first and last string. With 6
            // strings, margin M and span S, it runs from M - S/2 to M + 5.5S.
            float y1 = getLeftMargin() - (getStaffSpan() / 2);
            float y2 = getLeftMargin() + ((InstrumentTables.getStringCount(track.instrument) - 1) * getStaffSpan()) + (getStaffSpan() / 2);
            if (pt.y >= y1 && pt.y <= y2)
                return true;
        }
        return false;
    }

    public final void drawAccent(Canvas canvas, float x) {
        float sp = lineSpacing2;
        float headWidth = 1.2f * sp;
        float startX = x + headWidth;
        float tip = 3.2f * sp;
        float tipX = startX + tip;
        float topBody = staffTop + (2f * sp);
        float bodyBottom = staffTop + (5f * sp);
        float wedge = 0.9f * sp;

        // The paint and path are created once and reused by later calls, so the color set here is
        // kept afterward.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getContext().getColor(com.sc.scorecreator.R.color.sc_accent_text));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            path = new Path();
        }

        // The stroke is at least 1.2 units, growing with line spacing once 0.35 of it is wider.
        paint.setStrokeWidth(Math.max(1.2f * AppSettings.unitSize, 0.35f * sp));
        // The shared paint was left in FILL by the previous call, so the style must be set back to
        // STROKE before the body.
        paint.setStyle(Paint.Style.STROKE);
        path.reset();
        path.moveTo(tipX, topBody);
        path.lineTo(tipX, bodyBottom);
        path.lineTo(startX + wedge, bodyBottom);
        canvas.drawPath(path, paint);

        // The arrowhead triangle is filled after the stroked body so it covers the end of the
        // line.
        paint.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(startX, bodyBottom);
        path.lineTo(startX + wedge * 1.5f, bodyBottom - wedge);
        path.lineTo(startX + wedge * 1.5f, bodyBottom + wedge);
        path.close();
        canvas.drawPath(path, paint);
    }

    public final boolean hasTripleRepeat() {
        return hasActiveNotes() && track.getRepeatCount() == 3;
    }

    public final void drawTimeNumber(Canvas canvas, int value, float x) {
        String str = ListUtils.formatValue(value, "");
        float y = staffTop - (8 * AppSettings.unitSize);
        drawText(canvas, str, x, y, textColor, textTypeface, fontSize2);
    }

    public final void drawLyric(Canvas canvas, String text, float x) {
        NotationFontMetrics metrics = fontMetrics;
        float formatHeight = songFormat.height;
        float textSize = metrics.spaceWidthForSize(formatHeight);
        float y = 8 * AppSettings.unitSize;
        drawText(canvas, text, x, y, textColor, boldTypeface, textSize);
    }

    public final float getKeyWidth(short octave) {
        NotationFontMetrics metrics = fontMetrics;
        float formatHeight = songFormat.height;
        float textSize = metrics.clefHeightForSize(formatHeight);
        String str = ListUtils.formatValue(octave, "= ");
        Typeface typeface = belowTypeface;
        // The 10 units added here match the offset of the value label from its symbol in
        // drawRestSymbol.
        return AppUtils.measureTextBounds(str, typeface, textSize).width() + (10 * AppSettings.unitSize);
    }

    public final void drawBoxedText(Canvas canvas, String text, float baseX) {
        float fontSize = fontMetrics.spaceWidthForSize(10);
        float ty = 14 * AppSettings.unitSize;
        Typeface typeface = boxedTextTypeface;
        drawText(canvas, text, baseX, ty, textColor, typeface, fontSize);

        Rect bounds = AppUtils.measureTextBounds(text, typeface, fontSize);
        int width = bounds.width();
        int height = bounds.height();
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.6f * AppSettings.unitSize);
        // The box leaves 2 units of padding around the text bounds, from height + 2 units above
        // the baseline to 2 units below it.
        float offx = (2 * AppSettings.unitSize);
        float offy = (2 * AppSettings.unitSize);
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
        if (track == null || measures.isEmpty()) return false;
        int lastIdx = track.bars.indexOf(measures.get(measures.size() - 1));
        if (lastIdx < 0 || lastIdx + 1 >= track.bars.size()) return false;
        Measure nextMeasure = (Measure) track.bars.get(lastIdx + 1);
        if (nextMeasure.notes.isEmpty()) return false;
        Chord firstNote = (Chord) nextMeasure.notes.get(0);
        return firstNote.hasSpanMark(noteId);
    }

    public final void drawRestSymbol(Canvas canvas, short repeat, float x) {
        char[] chars = {'q'};
        String text = new String(chars);
        Typeface symbolTypeface = fontMetrics.syncTypeface;
        float fontSize = songFormat.height;
        float symbolSize;
        // For sizes 5 to 16 the symbol size is 7 units per step; size 10, for example, gives 70
        // units. Size 4 and any other value, including non-integers, fall back to 28 units.
        if (fontSize != 4) {
            if (fontSize == 5) {
                symbolSize = 35 * AppSettings.unitSize;
            } else if (fontSize == 6) {
                symbolSize = 42 * AppSettings.unitSize;
            } else if (fontSize == 7) {
                symbolSize = 49 * AppSettings.unitSize;
            } else if (fontSize == 8) {
                symbolSize = 56 * AppSettings.unitSize;
            } else if (fontSize == 9) {
                symbolSize = 63 * AppSettings.unitSize;
            } else if (fontSize == 10) {
                symbolSize = 70 * AppSettings.unitSize;
            } else if (fontSize == 11) {
                symbolSize = 77 * AppSettings.unitSize;
            } else if (fontSize == 12) {
                symbolSize = 84 * AppSettings.unitSize;
            } else if (fontSize == 13) {
                symbolSize = 91 * AppSettings.unitSize;
            } else if (fontSize == 14) {
                symbolSize = 98 * AppSettings.unitSize;
            } else if (fontSize == 15) {
                symbolSize = 105 * AppSettings.unitSize;
            } else if (fontSize == 16) {
                symbolSize = 112 * AppSettings.unitSize;
            } else {
                symbolSize = 28 * AppSettings.unitSize;
            }
        } else {
            symbolSize = 28 * AppSettings.unitSize;
        }
        float y = 19 * AppSettings.unitSize;
        drawText(canvas, text, x, y, textColor, symbolTypeface, symbolSize);

        NotationFontMetrics metrics = fontMetrics;
        float valueSize = metrics.clefHeightForSize(fontSize);
        // This label matches what getKeyWidth measures: the same format, typeface and clef height,
        // placed 10 units right of the symbol.
        String str = ListUtils.formatValue(repeat, "= ");
        float x2 = x + (10 * AppSettings.unitSize);
        float y2 = 17 * AppSettings.unitSize;
        Typeface valueTypeface = belowTypeface;
        drawText(canvas, str, x2, y2, textColor, valueTypeface, valueSize);
    }

    public final float drawOctaveSign(Canvas canvas, OctaveSign sign, float x, float y, float symY, float defaultWidth) {
        if (sign == OctaveSign.O15MA || sign == OctaveSign.O15MB) {
            Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setTypeface(fontMetrics.getAmaranthTypeface());

            float st = songFormat.height;
            float textHeight = fontMetrics.octaveFontSizeForSize(st) * 0.9f * AppSettings.unitSize;
            drawPaint.setTextSize(textHeight);

            Rect textRect = new Rect();
            String text = "1";
            drawPaint.getTextBounds(text, 0, 1, textRect);

            // Half the height of "1" is used to center the label vertically on the sign position.
            float offset = (textRect.height() / (float)2);
            float tx = x;
            float ty = y - symY + offset;
            drawText(canvas, sign.getLabel(), tx, ty, textColor, drawPaint.getTypeface(), drawPaint.getTextSize());
            float textWidth = drawPaint.measureText(sign.getLabel());
            // The returned advance is the label width plus 3 units. The single-glyph branch
            // returns defaultWidth instead.
            return textWidth + (3 * AppSettings.unitSize);

        } else {
            // Render the single character as a music-font string
            char sym;
            // Every sign other than O8VA, O15MA and O15MB gets the second glyph.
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
        SongEditingActivity activity = this.activity;
        // The staff is dimmed only when it belongs to the selected measure and the note's voice (2
        // for second, 1 otherwise) differs from the selected voice. A null note is always dimmed
        // in that case.
        if (activity != null && track != null && activity.getSelectedMeasure() == track
                && (secondVoice ? 2 : 1) != this.activity.selectedVoice
                && (note == null || !chordPrimaryNoteStops.contains(note) && !selectedNotes.contains(note))) {
            return 128;
        }
        return 255;
    }
}
