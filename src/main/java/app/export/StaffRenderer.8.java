package app.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.input.AppUtils;
import app.layout.BeamLayout;
import app.layout.BeamRule;
import app.layout.ChordSymbolInfo;
import app.layout.LayoutOptions;
import app.layout.NoteEntry;
import app.layout.NoteLayout;
import app.layout.StaffRenderInfo;
import app.model.ChordSymbol;
import app.model.Chord;
import app.model.GradualChange;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Mood;
import app.model.ScoreRect;
import app.model.Song;
import app.model.Staff;

import app.ui3.ListHolder;
import app.ui3.NotationFontMetrics;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lays out one staff row and draws its notes' hairpins, ending brackets and chord labels, using
 * positions relative to bounds.
 */
public final class StaffRenderer {
    public Rect bounds;
    public Song song;
    public ArrayList upperNotes;
    public ArrayList lowerNotes;
    public ArrayList adjustedY;
    public ArrayList lowerXPositions;
    public ArrayList beamGroups2;
    public ArrayList barLines;
    public ArrayList beamGroups;
    public ArrayList chordSymbols;
    public ArrayList bottomMarkers;
    public List chordNames;
    public Mood clef;
    public Instrument cellCalculator;
    public ArrayList bottomModes;
    public ArrayList instruments;
    public float rowHeight;
    public HashMap fixedOffsets;
    public HashMap glyphMap;
    public float staffTop;
    public float baseline;
    public float lineGap;
    public float barGap;
    public float contentWidth;
    public ScoreRect textStyle;
    public StaffRenderInfo layout;
    public boolean drawLeftBar;
    public boolean drawRightBar;
    public NotationFontMetrics metrics;
    public float chartTop;
    public float bottomOffset;
    public Typeface partsTypeface;
    public float textSize;
    public int extraRows;
    public Staff staff;
    public KeySignature keySignature;
    public Typeface headerTypeface;
    public Typeface labelTypeface;
    public Typeface fretTypeface;
    public Typeface lyricTypeface;
    public Typeface markTypeface;

    /**
     * Must run before any draw method, because they all read the lists and positions set here. It
     * clears the per-note lists and rebuilds them from the layout's rows.
     */
    public final void prepareLayout(StaffRenderInfo layout) {
        this.layout = layout;
        this.partsTypeface = metrics.boldFont;
        this.textSize = NotationFontMetrics.bracketHeightForSize(textStyle.top);
        this.barGap = 0.0f;
        float height = (float)textStyle.top;
        // The comparisons are exact, so barGap stays 0 unless textStyle.top is exactly 4, 5, 6, 7
        // or 8.
        if(5.0 == height) {
            this.barGap = metrics.boldSym1At5;
        }
        if(4.0 == height) {
            this.barGap = metrics.boldSym1At4;
        }
        if(6.0 == height) {
            this.barGap = metrics.boldSym1At6;
        }
        if(7.0 == height) {
            this.barGap = metrics.boldSym1At7;
        }
        if(8.0 == height) {
            this.barGap = metrics.boldSym1At8;
        }
        // The staff is 4.5 units tall and centred in clientWidth. With top 8 and clientWidth 100:
        // staffTop 36, baseline 32, chartTop 68, bottomOffset 50, lineGap 4.5.
        this.staffTop = this.textStyle.top * 4.5f;
        this.baseline = this.textStyle.clientWidth / 2.0f - this.staffTop / 2.0f;
        this.chartTop = this.baseline + this.staffTop;
        this.bottomOffset = this.baseline + this.staffTop / 2.0f;
        this.lineGap = this.textStyle.top * 0.5625f;
        this.upperNotes.clear();
        this.lowerNotes.clear();
        this.beamGroups2.clear();
        this.lowerXPositions.clear();
        this.barLines.clear();
        this.beamGroups.clear();
        this.instruments.clear();
        this.bottomModes.clear();
        this.fixedOffsets.clear();
        this.glyphMap.clear();
        float xOffset = 0.0f;
        // With no layout, no notes are collected and the full bounds width is used as the content
        // width.
        if(layout == null) {
            this.contentWidth = (float)this.bounds.width();
        } else {
            List layoutOpts = layout.rows;
            // xOffset adds the width of every row, hidden ones too, so later rows keep their place
            // while hidden rows add no notes.
            for(Object layoutRow : layoutOpts) {
                LayoutOptions layoutOpt = (LayoutOptions)layoutRow;
                if(!layoutOpt.hidden) {
                    ArrayList curNotes = layoutOpt.upperEntries;
                    for(Object noteObj : curNotes) {
                        NoteEntry noteEntry = (NoteEntry)noteObj;
                        // Only entries with a glyph are recorded. For each one, upperNotes,
                        // beamGroups2, instruments and adjustedY each get exactly one element, so
                        // an index into one list means the same note in the others.
                        if(noteEntry.glyph != null) {
                            this.upperNotes.add(noteEntry.chord);
                            this.beamGroups2.add(Float.valueOf(noteEntry.x + xOffset));
                            this.instruments.add(layoutOpt.measure.staffType);
                            ArrayList stemNotes = noteEntry.attached;
                            if(stemNotes != null) {
                                for(Object stemObj : stemNotes) {
                                    NoteEntry stemEntry = (NoteEntry)stemObj;
                                    // Attached entries are keyed by chord, so a chord attached
                                    // twice keeps only the last x and staff type.
                                    this.fixedOffsets.put(stemEntry.chord, Float.valueOf(stemEntry.x + xOffset));
                                    this.glyphMap.put(stemEntry.chord, layoutOpt.measure.staffType);
                                }
                            }
                            Chord myNote = (Chord)noteEntry.chord;
                            // indexOf gives -1 when the chord is not in the measure. That value
                            // falls inside no beam whose startIndex is zero or more.
                            int notePos = layoutOpt.measure.notes.indexOf(myNote);
                            boolean inBeam = false;
                            for(Object groupObj : layoutOpt.upperBeams) {
                                BeamRule beamGroup = (BeamRule)groupObj;
                                if(notePos < beamGroup.startIndex || notePos > beamGroup.endIndex) {
                                    continue;
                                }
                                inBeam = true;
                                break;
                            }
                            // Vertical position of the note's stem end; beamed notes get 0
                            float yPos;
                            if(inBeam) {
                                yPos = 0.0f;
                            } else if(myNote.isRest()) {
                                yPos = this.baseline;
                            } else {
                                // indexOf returns the first occurrence. If the same chord was
                                // added earlier, the instrument comes from that earlier entry.
                                int yIndex = this.upperNotes.indexOf(myNote);
                                Mood noteInst = (Mood)this.instruments.get(yIndex);
                                boolean useHidden;
                                if(hasBeamGroup(myNote)) {
                                    useHidden = myNote.layer == 1;
                                } else {
                                    useHidden = myNote.fitsClef(noteInst);
                                }
                                int maxPitch = myNote.getMaxPitch();
                                float baseline = this.baseline;
                                float lineGapVal = this.lineGap;
                                yPos = NotationFontMetrics.advanceForPosition(maxPitch, noteInst, baseline, lineGapVal, useHidden);
                                // Moves the stem end up six line gaps, which is 27 when lineGap is
                                // 4.5.
                                if(useHidden) {
                                    yPos -= this.lineGap * 6.0f;
                                }
                                // Any tuplet value other than 1 raises the stem end by a further
                                // 12.
                                if(myNote.tupletCount != 1) {
                                    yPos -= 12.0f;
                                }
                            }
                            this.adjustedY.add(Float.valueOf(yPos));
                        }
                    }
                    ArrayList bottomNotes = layoutOpt.lowerEntries;
                    for(Object noteObj : bottomNotes) {
                        NoteEntry noteEntry = (NoteEntry)noteObj;
                        if(noteEntry.glyph != null) {
                            this.lowerNotes.add(noteEntry.chord);
                            this.lowerXPositions.add(Float.valueOf(noteEntry.x + xOffset));
                            this.bottomModes.add(layoutOpt.measure.staffType);
                            ArrayList stemNotes = noteEntry.attached;
                            if(stemNotes != null) {
                                for(Object stemObj : stemNotes) {
                                    NoteEntry stemEntry = (NoteEntry)stemObj;
                                    this.fixedOffsets.put(stemEntry.chord, Float.valueOf(stemEntry.x + xOffset));
                                    this.glyphMap.put(stemEntry.chord, layoutOpt.measure.staffType);
                                }
                            }
                        }
                    }
                }
                xOffset += layoutOpt.width;
            }
            // The content width is the sum of all row widths; this is also the final xOffset.
            this.contentWidth = xOffset;
            // This second pass keeps every entry that has a chord, even one with no glyph, and it
            // does not skip hidden rows. Upper beam layouts go to barLines and lower ones to
            // beamGroups; Mood.NEUTRAL picks which builder is used.
            for(int i = 0; i < this.layout.rows.size(); i++) {
                LayoutOptions layoutOpt = (LayoutOptions)this.layout.rows.get(i);
                ArrayList pop = new ArrayList();
                ArrayList upperNotes = layoutOpt.upperEntries;
                for(Object noteObj : upperNotes) {
                    NoteEntry noteEntry = (NoteEntry)noteObj;
                    if(noteEntry.chord != null) {
                        pop.add(noteEntry);
                    }
                }
                // A row with no chord entries adds no beam layouts and no chord labels.
                if(pop.size() > 0) {
                    List upperBeams = layoutOpt.upperBeams;
                    for(Object beamObj : upperBeams) {
                        BeamRule beamSpec = (BeamRule)beamObj;
                        BeamLayout result;
                        if(this.clef == Mood.NEUTRAL) {
                            result = createBeamGroup(beamSpec, pop, true);
                        } else {
                            result = buildBarLayout(beamSpec, pop, true, false);
                        }
                        this.barLines.add(result);
                    }
                    List upperInfoList = layoutOpt.upperChordInfos;
                    for(Object infoObj : upperInfoList) {
                        ChordSymbolInfo info = (ChordSymbolInfo)infoObj;
                        NoteLayout symbol;
                        if(this.clef == Mood.NEUTRAL) {
                            symbol = layoutLabels(info, pop, true);
                        } else {
                            symbol = layoutLabelsAlt(info, pop, true);
                        }
                        this.chordSymbols.add(symbol);
                    }
                }
                ArrayList bottomNotesLocal = new ArrayList();
                ArrayList bottomNoteEntries = layoutOpt.lowerEntries;
                for(Object noteObj : bottomNoteEntries) {
                    NoteEntry noteEntry = (NoteEntry)noteObj;
                    if(noteEntry.chord != null) {
                        bottomNotesLocal.add(noteEntry);
                    }
                }
                if(bottomNotesLocal.size() > 0) {
                    List lowerBeams = layoutOpt.lowerBeams;
                    for(Object beamObj : lowerBeams) {
                        BeamRule beamSpec = (BeamRule)beamObj;
                        BeamLayout result;
                        if(this.clef == Mood.NEUTRAL) {
                            result = createBeamGroup(beamSpec, bottomNotesLocal, false);
                        } else {
                            result = buildBarLayout(beamSpec, bottomNotesLocal, false, false);
                        }
                        this.beamGroups.add(result);
                    }
                    List lowerInfoList = layoutOpt.lowerChordInfos;
                    for(Object infoObj : lowerInfoList) {
                        ChordSymbolInfo info = (ChordSymbolInfo)infoObj;
                        NoteLayout symbol;
                        if(this.clef == Mood.NEUTRAL) {
                            symbol = layoutLabels(info, bottomNotesLocal, false);
                        } else {
                            symbol = layoutLabelsAlt(info, bottomNotesLocal, false);
                        }
                        this.bottomMarkers.add(symbol);
                    }
                }
            }
        }
        // Takes the lyric count of the first upper note that has any lyrics, and stays 0 when no
        // note does.
        this.extraRows = 0;
        ArrayList myNotes = this.upperNotes;
        for(Object noteObj : myNotes) {
            Chord myNote = (Chord)noteObj;
            if(myNote.lyrics != null && myNote.lyrics.size() > 0) {
                this.extraRows = myNote.lyrics.size();
                break;
            }
        }
    }

    public final void drawLabel(Canvas myCanvas, char myChar, float baseline) {
        // -16777216 is 0xFF000000, opaque black.
        drawBaselineText(myCanvas, ListUtils.concat("", myChar), baseline, -16777216);
    }

    public final void drawLabelBelow(Canvas myCanvas, char myChar, float midLine, float distance) {
        // The vertical position is measured from chartTop, the bottom of the staff.
        drawStyledText(myCanvas, ListUtils.concat("", myChar), midLine, this.chartTop + distance, -16777216, partsTypeface, textSize);
    }

    // Crescendo hairpin; lowered when lyrics take extra rows
    public final void drawTick(Canvas myCanvas, boolean up, float start, float end) {
        Rect rect = this.bounds;
        // With up false both strokes start at height - 4 and spread to height - 8 and height, an
        // opening hairpin. With up true they start already 4 apart (height - 6 and height - 2), so
        // the hairpin reads as carried over from an earlier row.
        float startY = (float)(rect.height() - (up ? 6 : 4));
        float startEndY = (float)(up?rect.height() - 2:rect.height() - 4);
        float endY = (float)(rect.height() - 8);
        float endEndY = (float)rect.height();
        // Lyric rows push both hairpin strokes 4 lower.
        if(this.extraRows > 0) {
            startY += 4.0f;
            startEndY += 4.0f;
            endY += 4.0f;
            endEndY += 4.0f;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16777216);
        paint.setStrokeWidth(1.0f);
        myCanvas.drawLine((float)(rect.left) + start, (float)rect.top + startY, (float)(rect.left) + end, (float)rect.top + endY, paint);
        myCanvas.drawLine((float)(rect.left) + start, (float)rect.top + startEndY, (float)(rect.left) + end, (float)rect.top + endEndY, paint);
    }

    public final void drawCrescendos(Canvas myCanvas) {
        // The loop starts at 1, so a stop on the first note is never drawn here.
        for(int i = 1; i < this.upperNotes.size(); ++i) {
            Chord myNote = (Chord)this.upperNotes.get(i);
            if(2 == myNote.gradualChangeStop) {
                // Finds the nearest earlier crescendo start. If there is none, the hairpin begins
                // at x 10 in its carried-over shape, and it ends 2 before the stop note's x.
                float start = -1.0f;
                for(int j = i - 1; j >= 0; --j) {
                    Chord prevNote = (Chord)this.upperNotes.get(j);
                    if(prevNote.gradualChange == GradualChange.CRESCENDO_START) {
                        start = ((Float)this.beamGroups2.get(j)).floatValue();
                        break;
                    }
                }
                boolean replace = start == -1.0f;
                if(start == -1.0f) {
                    start = 10.0f;
                }
                // replace is true only when no start was found, so a carried-over hairpin gets its
                // open left end.
                this.drawTick(myCanvas, replace, start, ((Float)this.beamGroups2.get(i)).floatValue() - 2.0f);
            }
        }
        // Scans backward for a crescendo start with no stop after it. Finding a stop first draws
        // nothing; otherwise the hairpin runs to 15 past the last note's x.
        for(int k = this.upperNotes.size() - 1; k >= 0; --k) {
            Chord myNote = (Chord)this.upperNotes.get(k);
            if(2 == myNote.gradualChangeStop) {
                break;
            }
            GradualChange change = myNote.gradualChange;
            GradualChange dest = GradualChange.CRESCENDO_START;
            boolean changeMatch = change == dest;
            if(changeMatch) {
                this.drawTick(myCanvas, false, ((Float)this.beamGroups2.get(k)).floatValue(), ((Float)ListUtils.getFromEnd(this.beamGroups2, 1)).floatValue() + 15.0f);
                break;
            }
        }
    }

    // Diminuendo hairpin; lowered when lyrics take extra rows
    public final void drawDiminuendoTick(Canvas c, boolean up, float startX, float endX) {
        Rect rect = this.bounds;
        float diminuendoTop = (float) (rect.height() - 8);
        float diminuendoBottom = (float) rect.height();

        // These are the narrow ends. With up false both strokes meet at height - 4; with up true
        // they stay 4 apart, so the hairpin reads as running on past this row.
        float topStart = (float) (rect.height() - (up ? 6 : 4));
        float topEnd = (float) (up ? rect.height() - 2 : rect.height() - 4);

        if (this.extraRows > 0) {
            diminuendoTop += 4.0F;
            diminuendoBottom += 4.0F;
            topStart += 4.0F;
            topEnd += 4.0F;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16777216);
        paint.setStrokeWidth(1.0F);

        c.drawLine((float) rect.left + startX, (float) rect.top + diminuendoTop,
                (float) rect.left + endX, (float) rect.top + topStart, paint);
        c.drawLine((float) rect.left + startX, (float) rect.top + diminuendoBottom,
                (float) rect.left + endX, (float) rect.top + topEnd, paint);
    }

    public final void drawDiminuendos(Canvas c) {
        Chord chord;
        for (int i = 1; i < this.upperNotes.size(); i++) {
            chord = (Chord) this.upperNotes.get(i);
            if (chord.gradualChangeStop == 3) {
                float startX = -1.0F;

                for (int j = i - 1; j >= 0; j--) {
                    chord = (Chord) this.upperNotes.get(j);
                    if (chord.gradualChange == GradualChange.DIMINUENDO_START) {
                        startX = ((Float) this.beamGroups2.get(j)).floatValue();
                        break;
                    }
                }

                // A diminuendo with no start in this row begins at x 10, already open.
                if (startX == -1.0F) {
                    startX = 10.0F;
                }
                Float endX = ((Float) this.beamGroups2.get(i)).floatValue() - 2.0F;
                this.drawDiminuendoTick(c, false, startX, endX.floatValue());
            }
        }

        // Same scan as for crescendos. An unclosed diminuendo start is drawn with up true and ends
        // 15 past the last note.
        for (int i = this.upperNotes.size() - 1; i >= 0; i--) {
            chord = (Chord) this.upperNotes.get(i);
            if (chord.gradualChangeStop == 3) {
                return;
            }
            if (chord.gradualChange == GradualChange.DIMINUENDO_START) {
                Float startX = ((Float) this.beamGroups2.get(i)).floatValue();
                Float endX = ((Float) ListUtils.getFromEnd(this.beamGroups2, 1)).floatValue() + 15.0F;
                this.drawDiminuendoTick(c, true, startX.floatValue(), endX.floatValue());
                return;
            }
        }
    }

    /**
     * Draws a vertical from baseline - 3 up to y 10, then a line across the width. The closing
     * vertical is added only for the last measure, and the label reads 1 or 2 at y 17.
     */
    public final void drawEndingBracket(Canvas c, boolean leftBracket, float x, float width,
                                   boolean isLastMeasure) {
        // Only the stroke width is set; the paint keeps its default black colour.
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5F);

        c.drawLine((float) this.bounds.left + x, (float) this.bounds.top + this.baseline - 3.0F,
                (float) this.bounds.left + x, (float) this.bounds.top + 10.0F, paint);
        c.drawLine((float) this.bounds.left + x, (float) this.bounds.top + 10.0F,
                (float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F, paint);
        if (isLastMeasure) {
            c.drawLine((float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F,
                    (float) this.bounds.left + x + width, (float) this.bounds.top + this.baseline - 3.0F, paint);
        }

        String endingText = leftBracket ? "1" : "2";
        float brackTop = 17.0F;

        this.drawStyledText(c, endingText, x + 1.0F, brackTop, -16777216, this.fretTypeface,
                NotationFontMetrics.barlineWidthForSize(this.textStyle.top));
    }

    /**
     * Draws a line across at y 10 with a right-hand drop to baseline - 3; the left side stays
     * open.
     */
    public final void drawUnderline(Canvas c, float x, float width) {
        Paint paint = new Paint();
        paint.setStrokeWidth(0.5F);
        c.drawLine((float) this.bounds.left + x, (float) this.bounds.top + 10.0F,
                (float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F, paint);
        c.drawLine((float) this.bounds.left + x + width, (float) this.bounds.top + 10.0F,
                (float) this.bounds.left + x + width, (float) this.bounds.top + this.baseline - 3.0F, paint);
    }

    /**
     * Needs a non-null layout. chordNames must line up index for index with layout.rows.
     */
    public final void drawItemLabels(Canvas c) {
        ScoreRect style = this.textStyle;

        for (int i = 0; i < this.layout.rows.size(); i++) {
            LayoutOptions group = (LayoutOptions) this.layout.rows.get(i);
            if (group.measure.ornaments != null) {

                ListHolder numericRule = (ListHolder) this.chordNames.get(i);
                for (Object chord : group.measure.ornaments) {
                    ChordSymbol symbol = (ChordSymbol) chord;
                    int index = symbol.positionIndex;
                    // A symbol whose positionIndex falls outside that row's x list is skipped
                    // rather than drawn.
                    if (index >= 0 && index < numericRule.items.size()) {

                        String label = symbol.toString();
                        float x = (Float) numericRule.items.get(index);
                        Typeface typeface = metrics.getChordTypeface();
                        // Centres the label on the x position, then shifts it 3 right and draws it
                        // 12 above the baseline.
                        x -= AppUtils.measureTextWidth(label, typeface, style.labelSize) / 2.0F;
                        this.drawStyledText(c, label, x + 3.0F,
                                this.baseline - 7.0F - 5.0F, -16777216, typeface,
                                style.labelSize);
                    }
                }
            }
        }
    }

}
