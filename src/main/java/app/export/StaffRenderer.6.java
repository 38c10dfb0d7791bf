package app.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import layout.Glyphs;
import layout.RenderFlags;
import layout.StaffMetrics;
import measure.BarLayout;
import measure.FingeringMark;
import measure.FretMark;
import measure.KeyChange;
import measure.LineLayout;
import measure.NoteGlyph;
import measure.StringMark;
import measure.VoiceLayout;
import app.model.BarlineType;
import app.model.Chord;
import model.Clef;
import model.InstrumentType;
import model.Instruments;
import model.KeySignature;
import model.MarkerType;
import model.Notation;
import app.model.Note;
import model.NoteComparator;
import app.model.NoteHead;
import model.PedalMark;
import model.RenderSettings;
import model.ScoreStyle;
import model.Track;
import strings.Strings;
import text.TextMetrics;
import util.JumpTypes;
import util.Offsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class StaffRenderer {
    public ArrayList overlayItems;
    public ArrayList markerItems;
    public ArrayList spanItems;
    public ArrayList segmentItems;
    public ArrayList groupItems;
    public HashMap itemMap;
    public ArrayList extraItems;
    public HashMap positionMap;
    public float staffWidth;
    public float barlineWidth;
    public float staffTop;
    public float staffBottom;
    public float extraSpacing;
    public float halfLineGap;
    public int textRowCount;
    public float lineGap;
    public StaffMetrics metrics;
    public ScoreStyle style;
    public float bottomMargin;
    public boolean showAnnotations;
    public Rect bounds;
    public LineLayout lineLayout;
    public Track track;
    public InstrumentType instrumentType;
    public Clef clef;
    public KeySignature keySignature;
    public boolean connectAbove;
    public boolean connectBelow;
    public int measureNumber;
    public float annotationOffset;
    public ArrayList chords;
    public ArrayList chordXs;
    public ArrayList extraChords;
    public ArrayList extraChordXs;
    public List entries;
    public RenderSettings settings;
    public Typeface musicTypeface;
    public float musicTextSize;
    public Typeface numberTypeface;
    public Typeface fretTypeface;
    public Typeface textTypeface;
    public Typeface smallTypeface;
    public Typeface measureTypeface;
    public Typeface labelTypeface;

    public final void drawStaff(Canvas canvas) {
        Typeface measureFont = this.measureTypeface;
        Typeface numberFont = this.numberTypeface;
        Typeface smallFont = smallTypeface;
        Rect bounds = this.bounds;
        boolean slashMode = isSlashMode();
        // lineGap is rebuilt from halfLineGap on every draw. Example: halfLineGap 4 gives lineGap
        // 8.
        lineGap = halfLineGap * 2.0F;
        StaffMetrics metrics = this.metrics;
        RenderSettings settings = this.settings;
        float fontScale = settings.fontScale();
        float glyphWidth = StaffMetrics.glyphWidth(fontScale);
        LineLayout layout = this.lineLayout;
        float endBarlineWidth;
        int endBarlineGlyph;
        if (layout != null) {
            List bars = layout.bars;
            ArrayList closedEndings = new ArrayList<>();
            float measureX = 0.0F;
            endBarlineWidth = 0.0F;
            float firstStart = 0.0F;
            endBarlineGlyph = 0;
            for (int index = 0; index < bars.size(); index++) {
                BarLayout bar = (BarLayout) bars.get(index);
                // firstStart includes bounds.left, unlike measureX, which is relative. It is only
                // set on the first bar.
                if (index == 0) {
                    float left = bounds.left;
                    firstStart = bar.startOffset() + left;
                }
                boolean repeatMeasure = bar.isRepeatMeasure;
                String jumpText = null;
                if (repeatMeasure) {
                    // The glyph is centered in the bar. Example: width 100 at measureX 200 with
                    // glyphWidth 10 gives glyphX 245.
                    float center = bar.width() / 2.0F + measureX;
                    float halfGlyph = glyphWidth / 2.0F;
                    float glyphX = center - halfGlyph;
                    // -16777216 is 0xFF000000, opaque black in Android's ARGB color format.
                    drawGlyph(canvas, "\u0975", glyphX, -16777216);
                    if (bar.measure().repeatCount > 1) {
                        String count = "" + bar.measure().repeatCount;
                        float size = StaffMetrics.smallTextSize(settings.fontScale());
                        drawText(canvas, count, glyphX + 3.0F, staffTop - halfLineGap * 2.0F, -16777216,
                                this.numberTypeface, size);
                    } else {
                        Track track = this.track;
                        String label;
                        if (track != null) {
                            label = track.repeatLabel(bar.measure());
                        } else {
                            label = null;
                        }
                        if (label != null) {
                            // This paint is only used to measure the label so it can be centered
                            // over the glyph. It uses the same font and size (8) as the draw call.
                            Paint paint = new Paint();
                            paint.setTypeface(smallFont);
                            paint.setTextSize(8.0F);
                            drawText(canvas, label, glyphX + halfGlyph - paint.measureText(label) / 2.0F,
                                    staffTop - halfLineGap * 2.0F, -16777216, smallTypeface, 8.0F);
                        }
                    }
                }
                if (bar.measure().isMultiRest) {
                    float left = bounds.left + measureX;
                    // The rest spans from the bar's startOffset to its right edge. The count is
                    // centered over that span, nudged 3 right.
                    drawMultiRest(canvas, bar.startOffset() + left, bar.width() - bar.startOffset());
                    String count = "" + bar.measure().multiRestCount();
                    float size = StaffMetrics.smallTextSize(settings.fontScale());
                    float start = bar.startOffset() + measureX;
                    drawText(canvas, count, (bar.width() - bar.startOffset()) / 2.0F + start - glyphWidth / 2.0F + 3.0F,
                            staffTop - halfLineGap * 2.0F, -16777216, this.numberTypeface, size);
                }
                if (bar.showsTimeSignature()) {
                    drawTimeSignatureAt(canvas, bar.measure().timeSignature(), measureX);
                }
                if (!slashMode && bar.clefMark() != null) {
                    drawGlyph(canvas, bar.clefMark().glyph, bar.clefMark().x + measureX, -16777216);
                }
                if (!slashMode && bar.keyChange() != null) {
                    KeyChange keyChange = bar.keyChange();
                    if (keyChange.glyph() != null) {
                        drawGlyph(canvas, keyChange.glyph(), keyChange.glyphX + measureX, -16777216);
                    } else {
                        drawGlyph(canvas, keyChange.firstGlyph, keyChange.firstX + measureX, -16777216);
                        drawGlyph(canvas, keyChange.secondGlyph, keyChange.secondX + measureX, -16777216);
                    }
                }
                float markX;
                // A repeat start glyph is only drawn on the first bar of the line. Later bars get
                // theirs from the barline logic at the end of the previous bar.
                if (!slashMode && index == 0 && bar.hasRepeatStart()) {
                    drawGlyph(canvas, "#", bar.repeatStartX(), -16777216);
                    markX = bar.repeatStartX();
                } else {
                    markX = measureX;
                }
                // An ending that starts here is sized by walking forward from this bar and summing
                // widths until a bar that closes it. Example: widths 100 and 80 with the second
                // closing gives 180. If no bar on this line closes it, the width runs to the end
                // of the line and the bracket is drawn open.
                if (!this.track.isTablature() && (bar.endingType() == 2 || bar.endingType() == 3)) {
                    // Sum the widths up to the bar that closes this ending
                    float endingWidth = 0.0F;
                    int next = index;
                    boolean closed;
                    while (true) {
                        if (next >= bars.size()) {
                            closed = false;
                            break;
                        }
                        BarLayout other = (BarLayout) bars.get(next);
                        endingWidth = other.width() + endingWidth;
                        if (other.closesEnding) {
                            // Recording the closing bar keeps the check below from also drawing an
                            // open ending on it. The forward walk runs before that bar is visited,
                            // so the record is always in place in time.
                            closedEndings.add(other);
                            closed = true;
                            break;
                        }
                        next++;
                    }
                    float endingX;
                    // The first bar without a repeat start moves the bracket 30 to the right and
                    // shortens it by 30, so it still ends at the same place. With a repeat start,
                    // the bracket begins at the repeat sign and loses the width before it.
                    if (index == 0) {
                        if (!bar.hasRepeatStart()) {
                            endingWidth -= 30.0F;
                            endingX = markX + 30.0F;
                        } else {
                            endingWidth -= bar.repeatStartX();
                            endingX = markX;
                        }
                    } else {
                        endingX = markX;
                    }
                    boolean firstEnding;
                    // Ending type 2 is drawn as the first ending; type 3 is drawn as the other
                    // kind.
                    if (bar.endingType() == 2) {
                        firstEnding = true;
                    } else {
                        firstEnding = false;
                    }
                    drawEnding(canvas, firstEnding, endingX, endingWidth, closed);
                }
                // A bar that closes an ending but is not in closedEndings had its ending start on
                // an earlier line. Its bracket is drawn from firstStart to this bar's right edge.
                // Example: bounds.left 0, startOffset 40, closing bar ending at 300 gives x 40 and
                // width 260.
                if (!this.track.isTablature() && (bar.closesEnding && !closedEndings.contains(bar))) {
                    drawOpenEnding(canvas, firstStart, bar.width() + measureX - firstStart);
                }
                if (bar.jumpType() == 2) {
                    // On the first bar without a repeat start, the same shift as the ending (25
                    // here) moves the glyph right. Otherwise it sits at markX.
                    drawGlyph(canvas, "Y", (index == 0 && !bar.hasRepeatStart() ? 25 : 0) + markX, -16777216);
                }
                if (bar.jumpType() == 3) {
                    drawGlyph(canvas, "Z", markX + (index == 0 && !bar.hasRepeatStart() ? 25 : 0), -16777216);
                }
                if (bar.text() != null && bar.text().length() > 0) {
                    bars.get(0);
                    drawMeasureText(canvas, bar.text(), measureX + 10.0F);
                }
                boolean hasRehearsalMark;
                if (bar.measure() != null && bar.measure().rehearsalMark() != null
                        && bar.measure().rehearsalMark().length() > 0) {
                    hasRehearsalMark = true;
                } else {
                    hasRehearsalMark = false;
                }
                if (hasRehearsalMark) {
                    // This starts 4 left of the bar start and is clamped to at least 2, so on the
                    // first bar (measureX 0) it starts at 2. It moves another 10 right there when
                    // a measure number is shown at x 0.
                    float rehearsalX = Math.max(2.0F, measureX - 4.0F);
                    if (this.measureNumber != -1 && index == 0) {
                        rehearsalX += 10.0F;
                    }
                    drawRehearsalMark(canvas, bar.measure().rehearsalMark(), rehearsalX);
                }
                if (showAnnotations && bar.measure() != null && bar.measure().hasTempo()
                        && bar.measure().tempoText() != null && bar.measure().tempoText().length() > 0) {
                    float tempoX = Math.max(2.0F, measureX - 4.0F);
                    // Only when annotationOffset is not positive is the tempo text pushed right
                    // past the first-bar measure number and past any rehearsal mark. The rehearsal
                    // width is measured at smallTextSize(10.0F), plus a gap of 10.
                    if (annotationOffset <= 0.0F) {
                        if (this.measureNumber != -1 && index == 0) {
                            tempoX += 10.0F;
                        }
                        if (hasRehearsalMark) {
                            tempoX += (float) (TextMetrics.bounds(bar.measure().rehearsalMark(), smallFont,
                                    StaffMetrics.smallTextSize(10.0F)).width() + 10);
                        }
                    }
                    drawTempoText(canvas, bar.measure().tempoText(), tempoX);
                }
                if (showAnnotations && bar.measure() != null && bar.measure().marker() != MarkerType.NONE) {
                    Track track = this.track;
                    // The marker is never drawn for the track's first measure. It is drawn when
                    // the track is null or has no measures.
                    if (track == null || track.measures().isEmpty() || bar.measure() != this.track.measures().get(0)) {
                        float markerX = Math.max(2.0F, measureX - 4.0F);
                        if (this.measureNumber != -1 && index == 0) {
                            markerX += 10.0F;
                        }
                        // A visible time signature overrides the measure-number offset. The marker
                        // is placed 8 past the signature's right edge instead.
                        if (bar.showsTimeSignature() && !bar.measure().isTimeSignatureHidden()) {
                            markerX = timeSignatureWidth(bar.measure().timeSignature()) + measureX + 8.0F;
                        }
                        drawMarker(canvas, Notation.markerGlyph(bar.measure().marker()), markerX);
                    }
                }
                if (!bar.isRepeatMeasure && bar.measure() != null && !bar.measure().isMultiRest) {
                    ArrayList upperVoices = bar.upperVoices;
                    int upperCount = upperVoices.size();
                    int upperIndex = 0;
                    NoteHead xHead;
                    // The loop reassigns these two before testing for its end, so both are set
                    // even when there are no upper voices; the lower-voice loop below depends on
                    // that.
                    NoteHead triangleHead;
                    while (true) {
                        triangleHead = NoteHead.TRIANGLE;
                        xHead = NoteHead.X;
                        if (upperIndex >= upperCount) {
                            break;
                        }
                        Object item = upperVoices.get(upperIndex);
                        upperIndex++;
                        VoiceLayout voice = (VoiceLayout) item;
                        // Events that do not show in slash mode are skipped entirely, marks
                        // included.
                        if (slashMode && voice.event() != null && !voice.event().showsInSlashMode()) {
                            continue;
                        }
                        if (voice.noteGlyphs() != null) {
                            boolean centered = voice.event() != null && voice.event().isCentered();
                            ArrayList glyphs = (ArrayList) voice.noteGlyphs();
                            int glyphCount = glyphs.size();
                            int glyphIndex = 0;
                            while (glyphIndex < glyphCount) {
                                Object glyphItem = glyphs.get(glyphIndex);
                                glyphIndex++;
                                NoteGlyph note = (NoteGlyph) glyphItem;
                                // A centered event puts every one of its glyphs at the bar's
                                // center, offset left by half a glyph. Each glyph's own x is
                                // ignored.
                                float noteX = centered ? bar.centerX() + measureX - glyphWidth / 2.0F
                                        : note.x() + measureX;
                                // A shifted note is raised by its shift, since a smaller y is
                                // higher on the canvas. Example: staffBottom 40 with shift 6 gives
                                // y 34 above bounds.top.
                                float noteY = bounds.top + staffBottom - (note.isShifted() ? note.shift() : 0.0F);
                                String noteText = note.text;
                                if (noteText != null) {
                                    String glyph = "" + note.glyph();
                                    float textX = bounds.left + noteX;
                                    Typeface music = this.musicTypeface;
                                    float musicSize = musicTextSize;
                                    Typeface typeface = note.bold ? Typeface.DEFAULT_BOLD : this.textTypeface;
                                    float size = StaffMetrics.smallTextSize(settings.fontScale());
                                    float scale = note.scale;
                                    // Any scale that is not strictly positive falls back to 1:
                                    // zero, negatives and NaN all fail this test.
                                    if (!(scale > 0.0F)) {
                                        scale = 1.0F;
                                    }
                                    android.support.v4.media.session.a_2.I(canvas, noteText, glyph, textX, noteY, music,
                                            musicSize, typeface, size * scale, -16777216);
                                } else if (note.headShape() != xHead && note.headShape() != NoteHead.DIAMOND
                                        && note.headShape() != triangleHead && note.headShape() != NoteHead.SLASH) {
                                    if (note.frame != 0) {
                                        android.support.v4.media.session.a_2.L(canvas, "" + note.glyph(),
                                                bounds.left + noteX, noteY, this.musicTypeface, musicTextSize,
                                                note.frame, -16777216, 3.0F, 1.0F);
                                    } else if (note.isShifted()) {
                                        float shift = -note.shift();
                                        if (note.headShape() != xHead && note.headShape() != triangleHead) {
                                            drawShiftedStaffChar(canvas, note.glyph(), noteX, shift);
                                        } else {
                                            android.support.v4.media.session.a_2.J(canvas, note.headShape(), false,
                                                    "" + note.glyph(), bounds.left + noteX,
                                                    bounds.top + staffBottom + shift, this.musicTypeface,
                                                    musicTextSize, -16777216, 0.5F);
                                        }
                                    } else {
                                        drawStaffChar(canvas, note.glyph(), noteX);
                                    }
                                } else {
                                    android.support.v4.media.session.a_2.J(canvas, note.headShape(), note.filled,
                                            "" + note.glyph(), bounds.left + noteX, noteY, this.musicTypeface,
                                            musicTextSize, -16777216, 0.7F);
                                }
                                NoteHead shape = note.headShape();
                                // A ghost head gets an extra draw on top of the one chosen above.
                                NoteHead ghost = NoteHead.GHOST;
                                if (shape == ghost) {
                                    android.support.v4.media.session.a_2.J(canvas, ghost, false, "" + note.glyph(),
                                            bounds.left + noteX, noteY, this.musicTypeface, musicTextSize, -16777216,
                                            0.7F);
                                }
                                int bracket = note.bracket;
                                if (bracket != 0 || note.parenthesized) {
                                    android.support.v4.media.session.a_2.H(canvas, bracket, note.parenthesized,
                                            "" + note.glyph(), bounds.left + noteX, noteY, this.musicTypeface,
                                            musicTextSize, -16777216, 0.7F);
                                }
                                if (note.struck) {
                                    float struckY = bounds.top + staffBottom - (note.isShifted() ? note.shift() : 0.0F);
                                    android.support.v4.media.session.a_2.E(canvas, "" + note.glyph(),
                                            bounds.left + noteX, struckY, this.musicTypeface, musicTextSize,
                                            -16777216, 2.5F, 1.0F);
                                }
                            }
                            if (voice.fingerings() != null) {
                                ArrayList fingerings = (ArrayList) voice.fingerings();
                                int markCount = fingerings.size();
                                int markIndex = 0;
                                while (markIndex < markCount) {
                                    Object markItem = fingerings.get(markIndex);
                                    markIndex++;
                                    FingeringMark mark = (FingeringMark) markItem;
                                    float markX2 = mark.x + measureX;
                                    Note markNote = mark.note;
                                    byte position = markNote.staffPosition();
                                    Clef clef = this.clef;
                                    float top = staffTop;
                                    float half = halfLineGap;
                                    float noteY = StaffMetrics.noteY(position, clef, top, half, false);
                                    // The text sits just below the note's staff line: 0.7 when
                                    // compact, 2.2 when spaced, 1.4 otherwise. If both flags are
                                    // set, compact wins.
                                    float textY = mark.compact ? noteY + 0.7F : mark.spaced ? noteY + 2.2F : noteY + 1.4F;
                                    drawText(canvas, markNote.fingering(), markX2, textY, -16777216,
                                            this.numberTypeface, 6.0F);
                                }
                            }
                            if (voice.stringMarks() != null) {
                                ArrayList stringMarks = (ArrayList) voice.stringMarks();
                                int markCount = stringMarks.size();
                                int markIndex = 0;
                                while (markIndex < markCount) {
                                    Object markItem = stringMarks.get(markIndex);
                                    markIndex++;
                                    StringMark mark = (StringMark) markItem;
                                    float markX2 = mark.x + measureX;
                                    Note markNote = mark.note;
                                    byte position = markNote.staffPosition();
                                    Clef clef = this.clef;
                                    float top = staffTop;
                                    float half = halfLineGap;
                                    float noteY = StaffMetrics.noteY(position, clef, top, half, false);
                                    float textY = mark.compact ? noteY + 0.7F : mark.spaced ? noteY + 2.2F : noteY + 1.4F;
                                    drawText(canvas, markNote.stringLabel(), markX2, textY, -16777216,
                                            this.numberTypeface, 6.0F);
                                }
                            }
                            if (voice.fretMarks != null && !hidesFretLabels()) {
                                ArrayList fretMarks = voice.fretMarks;
                                int markCount = fretMarks.size();
                                int markIndex = 0;
                                while (markIndex < markCount) {
                                    Object markItem = fretMarks.get(markIndex);
                                    markIndex++;
                                    FretMark mark = (FretMark) markItem;
                                    float markX2 = mark.x + measureX;
                                    Note markNote = mark.note;
                                    byte position = markNote.staffPosition();
                                    Clef clef = this.clef;
                                    float top = staffTop;
                                    float half = halfLineGap;
                                    float noteY = StaffMetrics.noteY(position, clef, top, half, false);
                                    float textY = mark.compact ? noteY + 0.7F : mark.spaced ? noteY + 2.2F : noteY + 1.4F;
                                    Track track = this.track;
                                    // Alternate notation applies only when there is a track whose
                                    // notation uses it. With no track, the label is passed on with
                                    // the flag false.
                                    boolean alternate = track != null
                                            && Instruments.usesAlternateNotation(track.notation());
                                    drawText(canvas, android.support.v4.media.session.a_2.i0(markNote.fretLabel(),
                                            alternate), markX2, textY, -16777216, fretTypeface, 7.0F);
                                }
                            }
                            if (voice.graceGroups() != null) {
                                ArrayList graceGroups = (ArrayList) voice.graceGroups();
                                int groupCount = graceGroups.size();
                                int groupIndex = 0;
                                while (groupIndex < groupCount) {
                                    Object groupItem = graceGroups.get(groupIndex);
                                    groupIndex++;
                                    ArrayList graceGlyphs = (ArrayList) ((VoiceLayout) groupItem).noteGlyphs();
                                    int graceCount = graceGlyphs.size();
                                    int graceIndex = 0;
                                    while (graceIndex < graceCount) {
                                        Object graceItem = graceGlyphs.get(graceIndex);
                                        graceIndex++;
                                        NoteGlyph grace = (NoteGlyph) graceItem;
                                        float graceX = grace.x() + measureX;
                                        // Grace glyphs always take the shifted path, with the
                                        // shift negated. A zero shift simply leaves them unmoved.
                                        float shift = -grace.shift();
                                        if (grace.headShape() != xHead && grace.headShape() != triangleHead) {
                                            drawShiftedStaffChar(canvas, grace.glyph(), graceX, shift);
                                        } else {
                                            android.support.v4.media.session.a_2.J(canvas, grace.headShape(), false,
                                                    "" + grace.glyph(), bounds.left + graceX,
                                                    bounds.top + staffBottom + shift, this.musicTypeface,
                                                    musicTextSize, -16777216, 0.5F);
                                        }
                                    }
                                }
                            }
                            PedalMark pedal = voice.event().pedalMark();
                            PedalMark pedalStart = PedalMark.PEDAL_MARK_START;
                            // Only a start or a stop mark draws a glyph. It is placed 5 above the
                            // bottom of settings.height, at the voice's x.
                            if (pedal == pedalStart || voice.event().pedalMark() == PedalMark.PEDAL_MARK_STOP) {
                                drawText(canvas, Strings.concat("",
                                        voice.event().pedalMark() == pedalStart ? '\u0972' : '\u0973'),
                                        voice.x + measureX, settings.height - 5.0F, -16777216, this.musicTypeface,
                                        musicTextSize);
                            }
                        }
                    }
                    // Lower voices only draw plain or shifted heads, fingerings, string marks and
                    // grace notes. Text heads, frames, ghosts, brackets, strike marks, fret labels
                    // and pedal marks are never drawn here.
                    ArrayList lowerVoices = bar.lowerVoices;
                    int lowerCount = lowerVoices.size();
                    int lowerIndex = 0;
                    while (lowerIndex < lowerCount) {
                        Object item = lowerVoices.get(lowerIndex);
                        lowerIndex++;
                        VoiceLayout voice = (VoiceLayout) item;
                        if (slashMode && voice.event() != null && !voice.event().showsInSlashMode()) {
                            continue;
                        }
                        if (voice.noteGlyphs() != null) {
                            boolean centered = voice.event() != null && voice.event().isCentered();
                            ArrayList glyphs = (ArrayList) voice.noteGlyphs();
                            int glyphCount = glyphs.size();
                            int glyphIndex = 0;
                            while (glyphIndex < glyphCount) {
                                Object glyphItem = glyphs.get(glyphIndex);
                                glyphIndex++;
                                NoteGlyph note = (NoteGlyph) glyphItem;
                                float noteX;
                                if (centered) {
                                    noteX = bar.centerX() + measureX - glyphWidth / 2.0F;
                                } else {
                                    noteX = note.x() + measureX;
                                }
                                if (note.isShifted()) {
                                    float shift = -note.shift();
                                    if (note.headShape() != xHead && note.headShape() != triangleHead) {
                                        drawShiftedStaffChar(canvas, note.glyph(), noteX, shift);
                                    } else {
                                        android.support.v4.media.session.a_2.J(canvas, note.headShape(), false,
                                                "" + note.glyph(), bounds.left + noteX,
                                                bounds.top + staffBottom + shift, this.musicTypeface, musicTextSize,
                                                -16777216, 0.5F);
                                    }
                                } else {
                                    drawStaffChar(canvas, note.glyph(), noteX);
                                }
                            }
                            if (voice.fingerings() != null) {
                                ArrayList fingerings = (ArrayList) voice.fingerings();
                                int markCount = fingerings.size();
                                int markIndex = 0;
                                while (markIndex < markCount) {
                                    Object markItem = fingerings.get(markIndex);
                                    markIndex++;
                                    FingeringMark mark = (FingeringMark) markItem;
                                    float markX2 = mark.x + measureX;
                                    Note markNote = mark.note;
                                    byte position = markNote.staffPosition();
                                    Clef clef = this.clef;
                                    float top = staffTop;
                                    float half = halfLineGap;
                                    float noteY = StaffMetrics.noteY(position, clef, top, half, false);
                                    float textY = mark.compact ? noteY + 0.7F : mark.spaced ? noteY + 2.2F : noteY + 1.4F;
                                    drawText(canvas, markNote.fingering(), markX2, textY, -16777216,
                                            this.numberTypeface, 6.0F);
                                }
                            }
                            if (voice.stringMarks() != null) {
                                ArrayList stringMarks = (ArrayList) voice.stringMarks();
                                int markCount = stringMarks.size();
                                int markIndex = 0;
                                while (markIndex < markCount) {
                                    Object markItem = stringMarks.get(markIndex);
                                    markIndex++;
                                    StringMark mark = (StringMark) markItem;
                                    float markX2 = mark.x + measureX;
                                    Note markNote = mark.note;
                                    byte position = markNote.staffPosition();
                                    Clef clef = this.clef;
                                    float top = staffTop;
                                    float half = halfLineGap;
                                    float noteY = StaffMetrics.noteY(position, clef, top, half, false);
                                    float textY = mark.compact ? noteY + 0.7F : mark.spaced ? noteY + 2.2F : noteY + 1.4F;
                                    drawText(canvas, markNote.stringLabel(), markX2, textY, -16777216,
                                            this.numberTypeface, 6.0F);
                                }
                            }
                            if (voice.graceGroups() != null) {
                                ArrayList graceGroups = (ArrayList) voice.graceGroups();
                                int groupCount = graceGroups.size();
                                int groupIndex = 0;
                                while (groupIndex < groupCount) {
                                    Object groupItem = graceGroups.get(groupIndex);
                                    groupIndex++;
                                    ArrayList graceGlyphs = (ArrayList) ((VoiceLayout) groupItem).noteGlyphs();
                                    int graceCount = graceGlyphs.size();
                                    int graceIndex = 0;
                                    while (graceIndex < graceCount) {
                                        Object graceItem = graceGlyphs.get(graceIndex);
                                        graceIndex++;
                                        NoteGlyph grace = (NoteGlyph) graceItem;
                                        float graceX = grace.x() + measureX;
                                        float shift = -grace.shift();
                                        if (grace.headShape() != xHead && grace.headShape() != triangleHead) {
                                            drawShiftedStaffChar(canvas, grace.glyph(), graceX, shift);
                                        } else {
                                            android.support.v4.media.session.a_2.J(canvas, grace.headShape(), false,
                                                    "" + grace.glyph(), bounds.left + graceX,
                                                    bounds.top + staffBottom + shift, this.musicTypeface,
                                                    musicTextSize, -16777216, 0.5F);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // measureX moves to this bar's right edge here, before the jump text and the
                // barline. Both are therefore placed relative to the end of the bar, not its
                // start.
                measureX = bar.width() + measureX;
                // Only JumpTypes ordinals 3 to 10 have text; every other ordinal draws none.
                switch (JumpTypes.ordinal(bar.jumpType())) {
                    case 3:
                        jumpText = "To Coda";
                        break;
                    case 4:
                        jumpText = "Fine";
                        break;
                    case 5:
                        jumpText = "D.C";
                        break;
                    case 6:
                        jumpText = "D.S";
                        break;
                    case 7:
                        jumpText = "D.C al Fine";
                        break;
                    case 8:
                        jumpText = "D.S al Fine";
                        break;
                    case 9:
                        jumpText = "D.C al Coda";
                        break;
                    case 10:
                        jumpText = "D.S al Coda";
                        break;
                    default:
                        break;
                }
                if (jumpText != null) {
                    float size = StaffMetrics.smallTextSize(settings.fontScale());
                    // The text is right-aligned so its end meets the bar's right edge. Its width
                    // is measured with Typeface.DEFAULT at the small text size.
                    drawJumpText(canvas, jumpText, measureX - TextMetrics.width(jumpText, Typeface.DEFAULT, size));
                }
                BarlineType finalBarline = BarlineType.BARLINE_FINAL;
                int barlineGlyph = 1024;
                BarlineType doubleBarline = BarlineType.BARLINE_DOUBLE;
                // In slash mode this test fails for every bar, so each bar runs the end-barline
                // branches below and overwrites endBarlineWidth and endBarlineGlyph. Only the last
                // bar's values reach the end-of-staff drawing.
                if (!slashMode && index < bars.size() - 1) {
                    // Barline between this bar and the next, depending on the repeat signs around it
                    BarLayout nextBar = (BarLayout) bars.get(index + 1);
                    float barlineX;
                    // The glyph depends on whether this bar ends a repeat and whether the next one
                    // starts one. Repeat-end glyphs are pulled back by one glyph width. A
                    // start-only glyph sits exactly on the boundary. Every other barline is pulled
                    // back by barlineWidth. A double barline keeps the default glyph 1024.
                    if (bar.hasRepeatEnd() && !nextBar.hasRepeatStart()) {
                        barlineX = measureX - glyphWidth;
                        barlineGlyph = 36;
                    } else if (!bar.hasRepeatEnd() && nextBar.hasRepeatStart()) {
                        barlineGlyph = 35;
                        barlineX = measureX;
                    } else if (bar.hasRepeatEnd() && nextBar.hasRepeatStart()) {
                        barlineX = measureX - glyphWidth;
                        barlineGlyph = 34;
                    } else if (bar.barline() == doubleBarline) {
                        barlineX = measureX - barlineWidth;
                    } else if (bar.barline() == finalBarline) {
                        barlineX = measureX - barlineWidth;
                        barlineGlyph = 1025;
                    } else {
                        barlineX = measureX - barlineWidth;
                        barlineGlyph = 38;
                    }
                    drawStaffChar(canvas, (char) barlineGlyph, barlineX);
                    if (Instruments.spansBarlines(this.instrumentType)) {
                        boolean tablature = this.track.isTablature();
                        drawBarlineSpan(canvas, tablature, (char) barlineGlyph, barlineX,
                                tablature ? staffTop : staffBottom);
                    }
                } else if (bar.hasRepeatEnd()) {
                    endBarlineWidth = metrics.repeatEndWidth(settings.fontScale());
                    endBarlineGlyph = 36;
                } else if (bar.barline() == doubleBarline) {
                    endBarlineWidth = metrics.doubleBarWidth(settings.fontScale());
                    endBarlineGlyph = 1024;
                } else if (bar.barline() == finalBarline) {
                    endBarlineWidth = metrics.finalBarWidth(settings.fontScale());
                    endBarlineGlyph = 1025;
                } else {
                    endBarlineWidth = metrics.barlineWidth(settings.fontScale());
                    endBarlineGlyph = 38;
                }
            }
        } else {
            // With no line layout, clef and key signature are drawn as one string at x 0, and the
            // end barline uses the plain barline width.
            drawGlyph(canvas, "'" + Glyphs.clefGlyph(this.clef, InstrumentType.GUITAR)
                    + Glyphs.keySignatureGlyphs(this.keySignature, this.clef), 0.0F, -16777216);
            endBarlineWidth = metrics.barlineWidth(settings.fontScale());
            endBarlineGlyph = 38;
        }
        // Paint flag 1 is Paint.ANTI_ALIAS_FLAG, and setAntiAlias sets it again. This one thin
        // paint is shared by the staff lines and the connectors.
        Paint paint = new Paint();
        paint.setFlags(1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.4F);
        // The five lines are 2 * halfLineGap apart. Example: staffTop 10 and halfLineGap 4 give
        // lines at 10, 18, 26, 34 and 42 below bounds.top. They are drawn after the bar content,
        // so they paint over it.
        float lineY = staffTop;
        if (!slashMode) {
            for (int line = 0; line < 5; line++) {
                float left = bounds.left;
                float y = bounds.top + lineY;
                canvas.drawLine(left, y, staffWidth + left, y, paint);
                lineY += halfLineGap * 2.0F;
            }
        }
        // The end barline is drawn flush with the right edge of the staff. Its width was chosen
        // from the last bar's repeat or barline type.
        float endX = staffWidth - endBarlineWidth;
        if (!slashMode) {
            drawGlyph(canvas, Strings.concat("", (char) endBarlineGlyph), endX, -16777216);
        }
        // The barline span is drawn even in slash mode, unlike the end glyph above it. Tablature
        // tracks start the span at staffTop, others at staffBottom.
        if (Instruments.spansBarlines(this.instrumentType)) {
            boolean tablature = this.track.isTablature();
            drawBarlineSpan(canvas, tablature, (char) endBarlineGlyph, endX, tablature ? staffTop : staffBottom);
        }
        // A neutral clef takes priority over slash mode. Each branch draws its passes in a fixed
        // order, and later passes paint over earlier ones.
        if (this.clef == Clef.NEUTRAL) {
            drawClef(canvas);
            drawKeySignature(canvas);
            drawTimeSignature(canvas);
            drawNeutralHeads(canvas);
            drawRests(canvas);
            drawTies(canvas);
            drawSlurs(canvas);
            drawTuplets(canvas);
        } else if (slashMode) {
            drawRhythmMarks(canvas);
            drawSlashes(canvas);
            drawBeams(canvas);
        } else {
            drawClef(canvas);
            drawKeySignature(canvas);
            drawTimeSignature(canvas);
            drawNoteHeads(canvas);
            drawAccidentals(canvas);
            drawDots(canvas);
            drawLedgerLines(canvas);
            drawFlags(canvas);
            drawTies(canvas);
            drawBeams(canvas);
            drawSlurs(canvas);
            drawTuplets(canvas);
            drawDynamics(canvas);
            drawRhythmMarks(canvas);
        }
        // The connectors run along the left edge: from the top of bounds down to staffTop, and
        // from staffBottom down to the bottom of bounds.
        if (this.connectAbove) {
            float left = bounds.left;
            float top = bounds.top;
            canvas.drawLine(left, top, left, top + staffTop, paint);
        }
        if (this.connectBelow) {
            float left = bounds.left;
            float top = bounds.top;
            canvas.drawLine(left, staffBottom + top, left, bounds.bottom, paint);
        }
        // A measure number of -1 means none is shown. Its y depends on settings.height: 17 from
        // 67.5 up, 12 from 56.25 up, otherwise 9.
        if (this.measureNumber != -1) {
            String number = "" + this.measureNumber;
            float height = settings.height;
            drawText(canvas, number, 0.0F, (height >= 67.5 ? 17.0F : height >= 56.25 ? 12.0F : 9.0F) + 0.0F,
                    -16777216, smallTypeface, 8.0F);
        }
        // textBottom is the height less the bottom margin (ignored in slash mode) less 10 per text
        // row. Example: height 120, margin 20 and 2 rows give 80, so note names start at 75.
        int textBottom = bounds.height() - (int) (isSlashMode() ? 0.0F : bottomMargin) - textRowCount * 10;
        int noteNameY = textBottom - 5;
        // This loop requires chords to hold at least as many entries as chordXs, and requires a
        // non-null track.
        for (int index = 0; index < chordXs.size(); index++) {
            Chord chord = (Chord) this.chords.get(index);
            int noteNameMode = this.track.noteNameMode;
            boolean flag = RenderFlags.enabled;
            if (noteNameMode != 0 && !chord.isRest()) {
                ArrayList notes = chord.notes;
                // Chords with two or more notes are sorted in a new list, so the chord's own note
                // order is never changed. Each name then sits one row of 10 above the previous
                // one.
                if (notes.size() >= 2) {
                    ArrayList sorted = new ArrayList<>();
                    sorted.addAll(notes);
                    Collections.sort(sorted, new NoteComparator(chord, 0));
                    notes = sorted;
                }
                for (int row = 0; row < notes.size(); row++) {
                    String name = Notation.noteName((Note) notes.get(row), chord, chord.key(), this.track.noteNameMode);
                    float width = TextMetrics.width(name, numberFont, settings.noteNameSize);
                    drawText(canvas, name, (Float) chordXs.get(index) - width / 2.0F, noteNameY - row * 10, -16777216,
                            this.numberTypeface, settings.noteNameSize);
                }
            }
            if (chord.lyrics() != null && ((ArrayList) chord.lyrics()).size() > 0) {
                for (int row = 0; row < ((ArrayList) chord.lyrics()).size(); row++) {
                    String lyric = (String) ((ArrayList) chord.lyrics()).get(row);
                    if (lyric != null && lyric.length() > 0) {
                        float width = TextMetrics.width(lyric, numberFont, settings.noteNameSize);
                        drawText(canvas, lyric, (Float) chordXs.get(index) - width / 2.0F,
                                Offsets.stacked(row, 1, 10, noteNameY), -16777216, this.numberTypeface,
                                settings.noteNameSize);
                    }
                }
            }
            if (chord.chordSymbol != null) {
                Typeface typeface = metrics.chordTypeface();
                String symbol = chord.chordSymbol.toString();
                float width = TextMetrics.width(symbol, typeface, settings.chordSymbolSize);
                float symbolX = (Float) chordXs.get(index) - width / 2.0F + 3.0F;
                float topY = chordTopY(chord);
                float limit = staffTop - 7.0F;
                // A larger y is lower on the canvas. Clamping to staffTop - 7 keeps the text above
                // the staff even when the chord's top lies inside it.
                if (topY > limit) {
                    topY = limit;
                }
                // When an annotation exists, it takes topY - 5. The symbol is lifted 5 more so the
                // two do not overlap.
                if (chord.annotation() != null && chord.annotation().length() > 0) {
                    topY -= 5.0F;
                }
                drawText(canvas, symbol, symbolX, topY - 5.0F, -16777216, typeface, settings.chordSymbolSize);
            }
            // bottomText() must not be null; it is read without a null check.
            if (chord.bottomText().length() > 0) {
                String label = chord.bottomText();
                float size = StaffMetrics.labelTextSize(settings.fontScale());
                float width = TextMetrics.width(label, this.labelTypeface, size);
                drawText(canvas, label, (Float) chordXs.get(index) - width / 2.0F, textBottom - 12, -16777216,
                        this.labelTypeface, size);
            }
            if (chord.annotation() != null && chord.annotation().length() > 0) {
                String annotation = chord.annotation();
                float size = StaffMetrics.smallTextSize(settings.fontScale());
                float width = TextMetrics.width(annotation, measureFont, size);
                float annotationX = (Float) chordXs.get(index) - width / 2.0F + 3.0F;
                float topY = chordTopY(chord);
                float limit = staffTop - 7.0F;
                if (topY > limit) {
                    topY = limit;
                }
                float annotationY = topY - 5.0F;
                drawText(canvas, annotation, annotationX, annotationY, -16777216, this.textTypeface, size);
            }
            // Fingering, string and fret labels are only drawn here for single-note chords.
            // Tablature places them at textBottom - 10, and other tracks place them above the
            // chord with the same clamp as chord symbols.
            if (((ArrayList) chord.noteList()).size() == 1) {
                Note note = (Note) ((ArrayList) chord.noteList()).get(0);
                if (note.fingering() != null && note.fingering().length() > 0) {
                    float noteX = (Float) chordXs.get(index);
                    float textY;
                    if (this.track.isTablature()) {
                        textY = textBottom - 10;
                    } else {
                        float topY = chordTopY(chord);
                        float limit = staffTop - 7.0F;
                        if (topY > limit) {
                            topY = limit;
                        }
                        textY = topY - 5.0F;
                    }
                    drawText(canvas, note.fingering(), noteX, textY, -16777216,
                            StaffMetrics.shared().fingeringTypeface(), 6.0F);
                }
                if (note.stringLabel() != null && note.stringLabel().length() > 0) {
                    float noteX = (Float) chordXs.get(index);
                    float textY;
                    if (this.track.isTablature()) {
                        textY = textBottom - 10;
                    } else {
                        float topY = chordTopY(chord);
                        float limit = staffTop - 7.0F;
                        if (topY > limit) {
                            topY = limit;
                        }
                        textY = topY - 5.0F;
                    }
                    // The string label moves 5 above a fingering when both are present.
                    if (note.fingering() != null && note.fingering().length() > 0) {
                        textY -= 5.0F;
                    }
                    drawText(canvas, note.stringLabel(), noteX, textY, -16777216,
                            StaffMetrics.shared().stringTypeface(), 6.0F);
                }
                if (!hidesFretLabels() && note.fretLabel() != null && note.fretLabel().length() > 0) {
                    float noteX = (Float) chordXs.get(index);
                    float textY;
                    if (this.track.isTablature()) {
                        textY = textBottom - 10;
                    } else {
                        float topY = chordTopY(chord);
                        float limit = staffTop - 7.0F;
                        if (topY > limit) {
                            topY = limit;
                        }
                        textY = topY - 5.0F;
                    }
                    // This repeats the enclosing test, so the fret label is always lifted 5 above
                    // the base position.
                    if (note.fretLabel() != null && note.fretLabel().length() > 0) {
                        textY -= 5.0F;
                    }
                    drawText(canvas, android.support.v4.media.session.a_2.i0(note.fretLabel(),
                            Instruments.usesAlternateNotation(this.track.notation())), noteX, textY, -16777216,
                            StaffMetrics.shared().fretTypeface(), 6.0F);
                }
            }
        }
        // Overlays are drawn between the main chord labels and the extra chords, so extra-chord
        // text paints over them.
        drawChordOverlays(canvas);
        for (int index = 0; index < extraChordXs.size(); index++) {
            Chord chord = (Chord) this.extraChords.get(index);
            if (chord.annotation() != null && chord.annotation().length() > 0) {
                String annotation = chord.annotation();
                float size = StaffMetrics.smallTextSize(settings.fontScale());
                float width = TextMetrics.width(annotation, measureFont, size);
                // Extra-chord annotations sit at textBottom - 10 below the staff, not above the
                // chord as for main chords.
                drawText(canvas, annotation, (Float) extraChordXs.get(index) - width / 2.0F + 3.0F, textBottom - 10,
                        -16777216, this.textTypeface, size);
            }
            if (((ArrayList) chord.noteList()).size() == 1) {
                Note note = (Note) ((ArrayList) chord.noteList()).get(0);
                if (note.fingering() != null && note.fingering().length() > 0) {
                    float noteX = (Float) extraChordXs.get(index);
                    float textY;
                    if (this.track.isTablature()) {
                        textY = textBottom - 10;
                    } else {
                        float topY = chordTopY(chord);
                        float limit = staffTop - 7.0F;
                        if (topY > limit) {
                            topY = limit;
                        }
                        textY = topY - 5.0F;
                    }
                    drawText(canvas, note.fingering(), noteX, textY, -16777216,
                            StaffMetrics.shared().fingeringTypeface(), 6.0F);
                }
                if (note.stringLabel() != null && note.stringLabel().length() > 0) {
                    float noteX = (Float) extraChordXs.get(index);
                    float textY;
                    if (this.track.isTablature()) {
                        textY = textBottom - 10;
                    } else {
                        float topY = chordTopY(chord);
                        float limit = staffTop - 7.0F;
                        if (topY > limit) {
                            topY = limit;
                        }
                        textY = topY - 5.0F;
                    }
                    if (note.fingering() != null && note.fingering().length() > 0) {
                        textY -= 5.0F;
                    }
                    drawText(canvas, note.stringLabel(), noteX, textY, -16777216,
                            StaffMetrics.shared().stringTypeface(), 6.0F);
                }
            }
        }
    }
}
