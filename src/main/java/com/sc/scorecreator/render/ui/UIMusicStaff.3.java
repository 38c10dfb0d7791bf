package com.sc.scorecreator.render.ui;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.model.ScoreRect;
import app.model.Measure;
import app.model.Mood;
import app.model.FingeringSolver;
import app.model.InstrumentTables;
import app.model.Chord;
import model.Instrument;
import app.model.Staff;
import model.Duration;
import model.KeySignature;
import model.SlurType;
import app.model.Song;
import app.model.ModelComparator;

import com.sc.scorecreator.SongEditingActivity;

import strings.StringHelpers;

import app.ui3.AppSettings;
import app.ui3.SelectionIcons;
import app.ui3.SystemLayout;
import app.ui3.NotationFontMetrics;
import app.ui3.AdSignalUtils;
import app.ui3.CapoFormatter;

import layout.BeamGroup2;
import layout.LayoutOptions;
import layout.Anchor;
import layout.StaffRenderInfo;
import layout.LineFit2;
import layout.TextLabel;
import layout.Annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.ListUtils;

import app.input.AppUtils;

public class UIMusicStaff extends TextView {

	public Instrument instrument;
	public Staff track;
	public boolean allowEdit;

	public boolean showBeats;

	public float staffTop;
	public float lineSpacing2;

	public boolean drawBarLineForLastStaffLastMeasure;

	public ScoreRect songFormat;
	public Typeface boldFont;

	public Duration timeSignature;

	public LayoutOptions waitingMeasureRenderInfo;

	public SongEditingActivity activity;

	public boolean drawWaitingMeasure;

	public StaffRenderInfo musicStaffRenderInfo;

	public boolean showGuides;
	/**
	 * noteStops, noteStopRenderPositions and noteStopClefs describe the first note list and are
	 * read together by index; noteStops2, noteStopRenderPositions2 and bottomGlyphs do the same
	 * for the second.
	 */
	public List noteStops;
	public List noteStopRenderPositions;
	public ArrayList noteStopClefs;

	public List noteStops2;
	public List noteStopRenderPositions2;
	public ArrayList bottomGlyphs;

	public float beamSlope;
	
	
	
	public ArrayList chordNoteStops2;

	public ArrayList selectedNotes;

	public ArrayList highlightedNotes;

	public float padding;
	public float barlineOffset;

	public ArrayList chordStops;
	public ArrayList measureStartPositions;
	public ArrayList measures;

	public float lastPointerX;

	public int highlightColor;
	public int defaultColor;

	public boolean activeVoiceFlag;

	public Typeface boldTypeface;

	public String label;

	public float fontSize2;

	public boolean flagY;

	public boolean isDirty;

	public boolean compactMode;
	public int altColor;
	public FingeringSolver measureLayout;
	public Mood staffClef;

	public NotationFontMetrics fontMetrics;
	public static final int DEFAULT_STAFF_COLOR = Color.rgb(41, 102, 168);
	public Typeface boldTypeface2;

	public final void drawOverlay(Canvas canvas) {
        // Nothing is drawn unless the first note list has notes, whatever noteStops2 holds.
        if (this.noteStops.isEmpty()) {
            return;
        }
        Staff currentTrack = this.track;
        boolean specialInstrument = currentTrack != null && InstrumentTables.isSpecialInstrument(currentTrack.instrument);
        CapoFormatter formatter = new CapoFormatter(new com.google.firebase.storage.f_2(this, specialInstrument, 4));
        // For NEUTRAL the upper and lower parts are drawn by two separate calls. Any other
        // staffClef uses drawAll.
        if (this.staffClef == Mood.NEUTRAL) {
            formatter.drawUpperPart(canvas);
            formatter.drawLowerPart(canvas);
            return;
        }
        formatter.drawAll(canvas);
    }

	/**
	 * Only chords found in either note list are kept. Every item must be a Chord or the cast
	 * throws; null counts as an empty selection.
	 */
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
        // When both the old highlight and the new selection are empty, nothing is cleared and no
        // redraw is requested.
        if (this.highlightedNotes.size() > 0 || selectedChords.size() > 0) {
            this.highlightedNotes.clear();
            this.highlightedNotes.addAll(selectedChords);
            invalidate();
        }
    }
	
	public final void drawCenteredText(Canvas canvas, String text, float centerX) {
        // Flag 1 is ANTI_ALIAS_FLAG. The text is centered by subtracting half its measured width,
        // with the baseline 8 units above staffTop.
        Paint p = new Paint(1);
        p.setTypeface(this.boldTypeface);
        p.setTextSize(this.fontSize2);
        drawText(canvas, text, centerX - (p.measureText(text) / 2.0f), this.staffTop - (AppSettings.unit * 8.0f), this.defaultColor, this.boldTypeface, this.fontSize2);
    }

	/**
	 * State is reset first and compared with the previous flag at the end, so a redraw happens
	 * only when drawWaitingMeasure flips. A new waitingMeasureRenderInfo with the flag unchanged
	 * does not invalidate by itself. Nothing changes when track is null or has no bars.
	 */
	public final void updateAccidentalAnnotation(ArrayList dirtyChords, SystemLayout systemInfo) {
        Staff track2 = this.track;
        if (track2 != null && track2.bars.size() != 0) {
            Staff track3 = this.track;
            boolean wasDrawingWaitingMeasure = this.drawWaitingMeasure;
            this.drawWaitingMeasure = false;
            this.waitingMeasureRenderInfo = null;
            // Only a single dirty chord qualifies. It must be the chord ListUtils.elementAt(1,
            // ...) picks from that measure, and the measure must be filled or the activity set to
            // add a measure at the end.
            if (this.isDirty && dirtyChords.size() == 1) {
                Chord chord = (Chord) dirtyChords.get(0);
                Measure last = (Measure) ListUtils.elementAt(1, track3.bars);
                if (last.notes.size() > 0 && ListUtils.elementAt(1, last.notes) == chord && (last.isFilled() || this.activity.addMeasureAtEnd)) {
                    this.drawWaitingMeasure = true;
                    this.drawBarLineForLastStaffLastMeasure = true;
                    Measure measure = this.activity.changedMeasure;
                    if (measure != null) {
                        Measure measure2 = this.activity.activeSelection;
                        // A label is built only when changedMeasure and activeSelection differ in
                        // staff type, key or time signature.
                        if (measure2 != null && (measure.staffType != measure2.staffType || measure.getAccidentals() != measure2.getAccidentals() || !measure.timeSignature.equals(measure2.timeSignature))) {
                            Song score = systemInfo.score;
                            LayoutOptions renderInfo = new LayoutOptions();
                            String str = "";
                            if (measure.staffType != measure2.staffType) {
                                str = str + AdSignalUtils.toneChar(measure.staffType, track3.instrument);
                            }
                            if (measure.getAccidentals() != measure2.getAccidentals()) {
                                // A new key shows its letter. Going back to NO_ACCIDENTALS shows
                                // the glyph for activeSelection's key instead.
                                if (measure.getAccidentals() != KeySignature.NO_ACCIDENTALS) {
                                    str = StringHelpers.builderOf(str).append(AdSignalUtils.getLetterForKey(measure.getAccidentals(), measure.staffType)).toString();
                                } else {
                                    str = StringHelpers.builderOf(str).append(AdSignalUtils.getGlyphForTone(measure2.getAccidentals(), measure.staffType)).toString();
                                }
                            }
                            if (str.length() > 0) {
                                TextLabel textLabel2 = new TextLabel();
                                textLabel2.text = str;
                                renderInfo.textLabel = textLabel2;
                            }
                            int idx = score.indexOfMeasure(measure2);
                            // The time-signature annotation is skipped for the first measure when
                            // the score has a pickup time signature.
                            if (score.pickupTimeSignature == null || idx != 0) {
                                if (!measure.timeSignature.equals(measure2.timeSignature)) {
                                    Annotation annot = new Annotation();
                                    char specialChar = AdSignalUtils.getSpecialChar(measure.timeSignature);
                                    // A nonzero special character replaces the numerator and
                                    // denominator pair.
                                    if (specialChar != 0) {
                                        annot.text = StringHelpers.concatChar("", specialChar);
                                    } else {
                                        annot.upper = AdSignalUtils.encodeTwoDigits(measure.timeSignature.numerator);
                                        annot.lower = AdSignalUtils.encodeLogChar(measure.timeSignature.denominator);
                                    }
                                    renderInfo.annotation = annot;
                                }
                            }
                            // This is assigned even when neither a label nor an annotation was
                            // set, as when only a suppressed time signature differs.
                            this.waitingMeasureRenderInfo = renderInfo;
                        }
                    }
                }
            }
            if (!this.drawWaitingMeasure) {
                // Guides are shown only together with a waiting measure.
                this.showGuides = false;
            }
            if (wasDrawingWaitingMeasure != this.drawWaitingMeasure) {
                invalidate();
            }
        }
    }

	public final void drawLabelText(Canvas canvas, String displayText, float xPosition) {
        // The size comes from songFormat.height; the baseline is fixed at 17 units.
        float fontSize = NotationFontMetrics.spaceWidthForSize(this.songFormat.height);
        drawText(canvas, displayText, xPosition, AppSettings.unit * 17.0f, this.defaultColor, this.boldTypeface2, fontSize);
    }
	
	public final void drawAboveStaffMark(Canvas canvas, float xPosition, boolean alternateColor) {
        drawAboveStaff(canvas, "\u0975", xPosition, alternateColor ? this.highlightColor : this.defaultColor);
    }
	
	public final float adjustForCollisions(LayoutOptions renderInfo, float measureX, float labelY, float labelHeight) {
        float lineY = this.songFormat.top * AppSettings.unit;
        ArrayList collisionBounds = new ArrayList();
        int measureIndex = -1;
        int curMeasureIndex = -1;
        ArrayList measureList = this.measures;
        if (measureList != null) {
            // measureIndex stays -1 when measures is null or lacks the measure, and the next index
            // is then also -1.
            measureIndex = measureList.indexOf(renderInfo.measure);
        }
        collectLyricBounds(renderInfo, measureIndex, measureX, lineY, collisionBounds);
        StaffRenderInfo musicStaffRenderInfo2 = this.musicStaffRenderInfo;
        List musicStaffLayout = musicStaffRenderInfo2 != null ? musicStaffRenderInfo2.lines : null;
        if (musicStaffLayout != null) {
            curMeasureIndex = musicStaffLayout.indexOf(renderInfo);
        }
        // Bounds of the following layout entry are added too, shifted right by this entry's
        // offsetX.
        if (curMeasureIndex >= 0 && curMeasureIndex + 1 < musicStaffLayout.size()) {
            LayoutOptions nextInfo = (LayoutOptions) musicStaffLayout.get(curMeasureIndex + 1);
            int nextMeasureIndex = measureIndex >= 0 ? measureIndex + 1 : -1;
            collectLyricBounds(nextInfo, nextMeasureIndex, measureX + renderInfo.offsetX, lineY, collisionBounds);
        }
        // The single pass below depends on this order, because only intervals sorted after a move
        // can push the label again.
        Collections.sort(collisionBounds, new ModelComparator(13));
        float curY = labelY;
        // Push the label below every interval it overlaps
        for (Object obj : collisionBounds) {
            float[] interval = (float[]) obj;
            float intervalTop = interval[1];
            // Each interval is treated as a vertical span from interval[0] to interval[1], padded
            // by 4 units on both sides. On overlap the label moves to 6 units past interval[1].
            // The pass runs once, in sorted order, so a move is only tested against later
            // intervals. With unit 1, a label at 10 with height 5 overlaps [8,12] (10 < 16 and 15
            // > 4), so curY becomes 18. A later [20,25] then also overlaps (18 < 29 and 23 > 16),
            // and curY ends at 31.
            if (curY < intervalTop + (AppSettings.unit * 4.0f) && curY + labelHeight > interval[0] - (AppSettings.unit * 4.0f)) {
                curY = intervalTop + (AppSettings.unit * 6.0f);
            }
        }
        return curY;
    }

	public final void drawHighlightLabel(Canvas canvas, String text, float xPosition) {
        float fontSize = symbolWidth(text);
        drawText(canvas, text, xPosition, AppSettings.unit * 14.0f, SelectionIcons.BLUE, this.boldTypeface2, fontSize);
    }
	
	/**
	 * Returns 0 when editing is allowed, or when there is no measure, no tuplet or an empty
	 * marker. Otherwise the result includes the label start, so it is the marker's right edge plus
	 * 8 units, not a bare text width.
	 */
	public final float getMarkerWidth(LayoutOptions renderInfo, float measureX, boolean forceTupletMarker, boolean hasTupletNotes) {
        Measure measure = renderInfo.measure;
        if (this.allowEdit || measure == null || !measure.hasTuplet() || measure.marker == null || measure.marker.length() == 0) {
            return 0.0f;
        }
        float labelX = computeLabelStart(renderInfo, measureX, forceTupletMarker, hasTupletNotes);
        return labelX + AppUtils.measureTextBounds(measure.marker, this.boldTypeface2, symbolWidth(measure.marker)).width() + (AppSettings.unit * 8.0f);
    }

	public final void drawHighlightBox(Canvas canvas, Paint linePaint, float startX, float width) {
        float lineStartX = startX;
        float lineEndX = startX + width;
        float lineYPosition = this.staffTop;
        float staffBottom = lineYPosition + (this.lineSpacing2 * 8.0f);
        Paint fillPaint = new Paint(1);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(this.highlightColor);
        // 40.8 is 16% of 255, which rounds to alpha 41.
        fillPaint.setAlpha(Math.round(40.8f));
        RectF bounds = new RectF(lineStartX, lineYPosition - (AppSettings.unit * 5.0f), lineEndX, (AppSettings.unit * 5.0f) + staffBottom);
        float cornerRadius = AppSettings.unit * 4.0f;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
        linePaint.setStrokeWidth(AppSettings.unit * 1.4f);
        linePaint.setColor(this.highlightColor);
        float lineY = this.staffTop;
        // Five lines spaced 2 * lineSpacing2 apart put the last one at staffTop + 8 *
        // lineSpacing2, the same staffBottom the box uses.
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(lineStartX, lineY, lineEndX, lineY, linePaint);
            lineY += this.lineSpacing2 * 2.0f;
        }
        // The caller's paint is reset to 0.6 units and defaultColor, so it does not keep the
        // highlight style.
        linePaint.setStrokeWidth(AppSettings.unit * 0.6f);
        linePaint.setColor(this.defaultColor);
    }

	public final float computeLabelStart(LayoutOptions renderInfo, float measureX, boolean forceTupletMarker, boolean hasTupletNotes) {
        Measure measure = renderInfo.measure;
        // The start is never less than 3 units: with unit 2 and measureX 4, max(6, -6) gives 6.
        float baseX = Math.max(AppSettings.unit * 3.0f, measureX - (AppSettings.unit * 5.0f));
        if (forceTupletMarker) {
            baseX += AppSettings.unit * 12.0f;
        }
        // The measure's lyric is measured at spaceWidthForSize(10), and 12 more units are added
        // after it.
        if (hasTupletNotes) {
            float nextX = baseX + AppUtils.measureTextBounds(measure.lyric, this.boldTypeface2, NotationFontMetrics.spaceWidthForSize(10.0f)).width() + (AppSettings.unit * 12.0f);
            return nextX;
        }
        return baseX;
    }
	
	public final void drawSlurs(Canvas canvas) {
        // Slurs that end in the first note list
        for (int index = 0; index < this.noteStops.size(); index++) {
            Chord chord = (Chord) this.noteStops.get(index);
            // noteStopClefs must be index-aligned with noteStops, and bottomGlyphs with
            // noteStops2; a shorter clef list throws here.
            Mood staffType = (Mood) this.noteStopClefs.get(index);
            if (chord.slur == SlurType.SLUR_END) {
                int color = this.defaultColor;
                float startX;
                float startY;
                float endX;
                float endY;
                int height;
                boolean stemUp;
                // Search back for the nearest SLUR_START. If there is none, the span starts at
                // note 0 with no tie anchor, so the slur gets no anchor position and no selected
                // colour.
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
                    startY = info.startY;
                    endX = info.endX;
                    endY = info.endY;
                    stemUp = info.up;
                    height = info.level;
                    if (tie != null) {
                        // Tie anchors are kept in the parent's coordinates: the midpoint of the
                        // span plus this view's AbsoluteLayout position. The cast throws unless
                        // the view sits in an AbsoluteLayout.
                        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                        tie.x = ((startX + endX) / 2.0f) + layoutParams.x;
                        tie.y = ((startY + endY) / 2.0f) + layoutParams.y;
                        // The comparison is by identity, so only the anchor the editor has
                        // selected turns this slur to highlightColor.
                        if (tie == this.activity.editState.selectedAnchor) {
                            color = this.highlightColor;
                        }
                    }
                } else {
                    // An end on the first note has its start outside this list. A 30-unit stub is
                    // drawn leading into the note at the stem-end height; it is flat because
                    // startY equals endY.
                    BeamGroup2 group = findBeatGroup(chord);
                    if (group != null) {
                        stemUp = !group.stemDown;
                    } else {
                        stemUp = !chord.isNotWhole() || !chord.fitsClef(staffType);
                    }
                    endX = ((Float) this.noteStopRenderPositions.get(0)).floatValue();
                    startX = endX - (AppSettings.unit * 30.0f);
                    endY = getStemEndPosition(chord, stemUp, staffType);
                    height = 1;
                    startY = endY;
                }
                // The ends are pulled in, 8 units after the start and 3 units before the end. They
                // are shifted by half of beamSlope, up for stem-up notes and down otherwise. A
                // level above 2 doubles the thickness.
                float x1 = (8.0f * AppSettings.unit) + startX;
                float x2 = endX - (AppSettings.unit * 3.0f);
                float y1 = startY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float y2 = endY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                drawSlur(canvas, x1, y1, x2, y2, stemUp, color, height <= 2 ? this.beamSlope : this.beamSlope * 2.0f);
            }
        }
        // A slur started in the first note list that is still open at its end
        for (int index2 = this.noteStops.size() - 1; index2 >= 0; index2--) {
            Chord chord3 = (Chord) this.noteStops.get(index2);
            Mood staffType2 = (Mood) this.noteStopClefs.get(index2);
            SlurType slur = chord3.slur;
            // Scanning backward, the first SLUR_END found closes every earlier start, so only
            // starts after the last end reach the next check. The loop does not stop at a
            // SLUR_START, so each such start draws its own slur to the end of the list.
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
                // When the start is the last note, the slur is a stub running to the right of it,
                // instead of a fitted span to the list's end.
                if (index2 < this.noteStops.size() - 1) {
                    LineFit2 info2 = computeLineInfo(index2, this.noteStops.size() - 1, true);
                    startX = info2.startX;
                    startY = info2.startY;
                    endX = info2.endX;
                    endY = info2.endY;
                    stemUp = info2.up;
                    height = info2.level;
                } else {
                    BeamGroup2 group = findBeatGroup(chord3);
                    if (group != null) {
                        stemUp = !group.stemDown;
                    } else {
                        stemUp = !chord3.isNotWhole() || !chord3.fitsClef(staffType2);
                    }
                    startX = ((Float) ListUtils.elementAt(1, this.noteStopRenderPositions)).floatValue();
                    endX = (AppSettings.unit * 30.0f) + startX;
                    startY = getStemEndPosition(chord3, stemUp, staffType2);
                    height = 1;
                    endY = startY;
                }
                float x1 = startX + 8.0f;
                float x2 = endX - 3.0f;
                float y1 = startY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float y2 = endY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float thickness = height <= 2 ? this.beamSlope : this.beamSlope * 2.0f;
                int color2 = this.defaultColor;
                Anchor tie2 = findTie(2, chord3);
                if (tie2 != null) {
                    AbsoluteLayout.LayoutParams layoutParams2 = (AbsoluteLayout.LayoutParams) getLayoutParams();
                    tie2.x = ((x1 + x2) / 2.0f) + layoutParams2.x;
                    tie2.y = ((y1 + y2) / 2.0f) + layoutParams2.y;
                    if (tie2 == this.activity.editState.selectedAnchor) {
                        color2 = this.highlightColor;
                    }
                }
                drawSlur(canvas, x1, y1, x2, y2, stemUp, color2, thickness);
            }
        }
        // Slurs that end in the second note list
        for (int index3 = 0; index3 < this.noteStops2.size(); index3++) {
            Chord chord4 = (Chord) this.noteStops2.get(index3);
            Mood staffType3 = (Mood) this.bottomGlyphs.get(index3);
            if (chord4.slur == SlurType.SLUR_END) {
                float startX;
                float startY;
                float endX;
                float endY;
                int height;
                boolean stemUp;
                // This uses the same backward search as the first list, but this list has no tie
                // anchors, so nothing is positioned for editing.
                if (index3 > 0) {
                    int index4 = index3 - 1;
                    while (true) {
                        if (index4 < 0) {
                            index4 = 0;
                            break;
                        }
                        if (((Chord) this.noteStops2.get(index4)).slur == SlurType.SLUR_START) {
                            break;
                        }
                        index4--;
                    }
                    LineFit2 info3 = computeLineInfo(index4, index3, false);
                    startX = info3.startX;
                    startY = info3.startY;
                    endX = info3.endX;
                    endY = info3.endY;
                    stemUp = info3.up;
                    height = info3.level;
                } else {
                    BeamGroup2 group = findBeatGroup(chord4);
                    if (group != null) {
                        stemUp = !group.stemDown;
                    } else {
                        stemUp = !chord4.isNotWhole() || !chord4.fitsClef(staffType3);
                    }
                    endX = ((Float) this.noteStopRenderPositions2.get(0)).floatValue();
                    startX = endX - (AppSettings.unit * 30.0f);
                    startY = getStemEndPosition(chord4, stemUp, staffType3);
                    height = 1;
                    endY = startY;
                }
                float x1b = (AppSettings.unit * 8.0f) + startX;
                float x2b = endX - (AppSettings.unit * 3.0f);
                // In compact mode slurs always use defaultColor. Otherwise selection takes
                // precedence over highlighting.
                int color4 = compactMode ? this.defaultColor : this.selectedNotes.contains(chord4) ? this.altColor : this.highlightedNotes.contains(chord4) ? this.highlightColor : this.defaultColor;
                float y1b = startY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float y2b = endY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float thicknessb = this.beamSlope;
                if (height > 2) {
                    thicknessb *= 2.0f;
                }
                drawSlur(canvas, x1b, y1b, x2b, y2b, stemUp, color4, thicknessb);
            }
        }
        // A slur started in the second note list that is still open at its end
        for (int index5 = this.noteStops2.size() - 1; index5 >= 0; index5--) {
            Chord chord5 = (Chord) this.noteStops2.get(index5);
            Mood staffType4 = (Mood) this.bottomGlyphs.get(index5);
            SlurType slur = chord5.slur;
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
                if (index5 < this.noteStops2.size() - 1) {
                    LineFit2 info4 = computeLineInfo(index5, this.noteStops2.size() - 1, false);
                    startX = info4.startX;
                    startY = info4.startY;
                    endX = info4.endX;
                    endY = info4.endY;
                    stemUp = info4.up;
                    height = info4.level;
                } else {
                    BeamGroup2 group = findBeatGroup(chord5);
                    if (group != null) {
                        stemUp = !group.stemDown;
                    } else {
                        stemUp = !chord5.isNotWhole() || !chord5.fitsClef(staffType4);
                    }
                    startX = ((Float) ListUtils.elementAt(1, this.noteStopRenderPositions2)).floatValue();
                    endX = startX + 30.0f;
                    startY = getStemEndPosition(chord5, stemUp, staffType4);
                    height = 1;
                    endY = startY;
                }
                float x12 = (AppSettings.unit * 8.0f) + startX;
                float x22 = endX - (AppSettings.unit * 3.0f);
                int color5 = compactMode ? this.defaultColor : this.selectedNotes.contains(chord5) ? this.altColor : this.highlightedNotes.contains(chord5) ? this.highlightColor : this.defaultColor;
                float y1c = startY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float y2c = endY + ((stemUp ? -this.beamSlope : this.beamSlope) / 2.0f);
                float thicknessc = this.beamSlope;
                if (height > 2) {
                    thicknessc *= 2.0f;
                }
                drawSlur(canvas, x12, y1c, x22, y2c, stemUp, color5, thicknessc);
            }
        }
    }

}
