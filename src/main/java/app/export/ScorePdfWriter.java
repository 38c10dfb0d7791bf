/*
 * Exports a Score as a multi-page PDF drawn with Android's PdfDocument. The constructor rewrites
 * the score's staves in place. Runs of bars flagged playable in every staff are folded into their
 * first bar, and so are runs of whole-rest bars when asked; the first bar records the run length
 * in repeatCount. render() then chooses the page size and lays the score out into rows with
 * SystemLayout. It sizes each staff's vertical room from rise() and lyricRows() and can shrink the
 * notation to save a page. It then computes beat x positions per row and draws each page's header,
 * staves, brackets, labels and footer through StaffRenderer before writing to the output stream.
 * render() must run after construction, and rise() reads the pageWidth that render() sets first.
 */
package app.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import app.ads.ComparatorByKind;

import app.input.AppUtils;

import app.model.Accidental;
import app.model.Articulation2;
import app.model.Chord;
import app.model.FingeringSolver;
import app.model.InstrumentTables;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.ScoreRect;
import app.model.Score;
import app.model.Staff;

import app.ui3.AppSettings;
import app.ui3.ListHolder;
import app.ui3.NotationFontMetrics;
import app.ui3.SystemLayout;

import app.licensing.Licensing;

import app.layout.BeamGroup;
import app.layout.ColumnGroup;
import app.layout.LayoutOptions;
import app.layout.NoteEntry;
import app.layout.Notehead;
import app.layout.StaffRenderInfo;

import app.util.ListUtils;

import music.Localization;


import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds one export. The constructor's folding changes the Score's bar lists, and render() fills
 * pageWidth, pageHeight, rowPositions and document as it works.
 */
public final class ScorePdfWriter {
    /**
     * The score's format with left, top, bottom and baseline scaled by 0.75 (baseline also
     * truncated to an int) and height kept unscaled. render() may later rewrite bottom when
     * autoFit finds a smaller size.
     */
    public final ScoreRect layout;
    public final boolean portrait;
    /**
     * Selects the page size in render(): 0 to 3 each set a width and height in points, and any
     * other value leaves pageWidth and pageHeight as they were, 0 on a fresh instance.
     */
    public final int paperSize;
    public final OutputStream output;
    public final Score score;
    /**
     * Set from paperSize and orientation in render(), then raised when one system plus the title
     * block would not fit on a page.
     */
    public int pageHeight;
    /**
     * One list per layout row and, inside it, one ListHolder per column whose items are the x
     * positions of that column's beats, offset by the columns before it in the row. StaffRenderer
     * receives a row's list as chordNames.
     */
    public ArrayList<ArrayList<ListHolder>> rowPositions;
    public int pageWidth;
    /**
     * Exists only during render(). It is created at the start, closed in the finally block at the
     * end and set back to null.
     */
    public PdfDocument document;
    /**
     * The three Carlito styles used for page text: the plain one for labels, track names and page
     * numbers, the first-flag style for composer notes and the second-flag style for titles and
     * footers.
     */
    public final Typeface labelFont;
    public final Typeface sideFont;
    public final Typeface titleFont;
    /**
     * Read only by render(), so it must be set before calling it. When true, render() searches for
     * a smaller notation size that removes a last page holding a single row.
     */
    public boolean autoFit;

    /**
     * Mutates song before any layout happens. count is the smallest bar count over all staves, and
     * it stays 100000 when there are no staves; the loops then run but change no staff. Each run
     * is tracked by pos: it is -1 while outside a run and holds the run's first bar index while
     * inside one.
     */
    public ScorePdfWriter(Score song, boolean portrait, OutputStream output, int paperSize, boolean collapseRests) {
        this.score = song;
        int count = 100000;
        for (Staff staff : song.tracks) {
            count = Math.min(count, staff.bars.size());
        }
        ArrayList<Integer> starts = new ArrayList<>();
        ArrayList<Integer> ends = new ArrayList<>();
        int pos = -1;
        // Find runs of bars that are flagged in every staff
        for (int i = 1; i < count; i++) {
            boolean inAllStaves = true;
            for (Staff staff2 : song.tracks) {
                if (!staff2.bars.get(i).playable) {
                    inAllStaves = false;
                    break;
                }
            }
            // starts receives the first flagged bar of each run and ends the bar just before the
            // next unflagged one. Example: with bars 3 to 6 flagged in all staves and bar 7 not,
            // starts holds 3 and ends holds 6, and starts and ends alternate in ascending order.
            if (inAllStaves) {
                if (pos == -1) {
                    starts.add(Integer.valueOf(i));
                    pos = i;
                }
            } else {
                if (pos != -1) {
                    ends.add(Integer.valueOf(i - 1));
                }
                pos = -1;
            }
        }
        // A run still open at the last scanned bar closes at count - 1, since no unflagged bar
        // came after it to close it.
        if (pos != -1) {
            if (ends.size() == 0 ||
                    ((Integer) ListUtils.fromEnd(ends, 1)).intValue() < pos) {
                ends.add(Integer.valueOf(count - 1));
            }
        }
        if (starts.size() > 0) {
            ArrayList<Integer> toRemove = new ArrayList<>();
            // Because starts and ends alternate in ascending order, the first end at or after a
            // start is that run's end; the break after handling it stops the search there.
            for (Integer st : starts) {
                int mIndex = st.intValue();
                for (int j = 0; j < ends.size(); j++) {
                    int end = ends.get(j);

                    if (end >= mIndex) {
                        // Run length: bars 3 to 6 give 4. Only the first bar of the run keeps it,
                        // in repeatCount, in every staff; a run of one bar gets repeatCount 1 and loses
                        // nothing.
                        int repeats = (end - mIndex) + 1;

                        for (Staff staff4 : song.tracks) {
                            staff4.bars.get(mIndex).repeatCount = repeats;
                        }
                        mIndex++;
                        while (mIndex <= end) {
                            mIndex = ListUtils.addAndStep(mIndex, toRemove, mIndex, 1);
                        }
                        break;
                    }
                }
            }
            // Each staff's doomed bars are resolved to Measure objects before anything is removed,
            // so removing some does not shift the indices still to be looked up; removeAll then
            // drops them in one call.
            if (toRemove.size() > 0) {
                for (Staff staff5 : song.tracks) {
                    ArrayList<Measure> removeList = new ArrayList<>();
                    for (Integer m2 : toRemove) {
                        removeList.add(staff5.bars.get(m2.intValue()));
                    }
                    staff5.bars.removeAll(removeList);
                }
            }
        }
        // A second pass over the already shortened bar lists, which is why minBars is recounted.
        // Here a bar qualifies when isSingleWholeRest() holds for it in every staff, and the scan
        // starts at bar 0.
        if (collapseRests) {
            int minBars = 100000;
            for (Staff staff6 : song.tracks) {
                minBars = Math.min(minBars, staff6.bars.size());
            }
            starts = new ArrayList<>();
            ends = new ArrayList<>();
            pos = -1;
            for (int barIndex = 0; barIndex < minBars; barIndex++) {
                boolean inAllStaves = true;
                for (Staff staff7 : song.tracks) {
                    if (!staff7.bars.get(barIndex).isSingleWholeRest()) {
                        inAllStaves = false;
                        break;
                    }
                }
                // Same run bookkeeping as the first pass: a bar that fails in any staff closes the
                // open run at the previous index, and the first qualifying bar after it opens a
                // new run.
                if (!inAllStaves) {
                    if (pos != -1) {
                        ends.add(Integer.valueOf(barIndex - 1));
                    }
                    pos = -1;
                } else if (pos == -1) {
                    starts.add(Integer.valueOf(barIndex));
                    pos = barIndex;
                }
            }
            if (pos != -1) {
                if (ends.size() == 0 ||
                        ((Integer) ListUtils.fromEnd(ends, 1)).intValue() < pos) {
                    ends.add(Integer.valueOf(minBars - 1));
                }
            }
            // Example: whole rests in all staves at bars 2 to 6 give repeats2 = 5, so bar 2 of
            // each staff gets continued = true and repeatCount 5, and bars 3 to 6 are removed.
            // Runs of one or two bars keep all their bars and their repeatCount values unchanged.
            if (starts.size() > 0) {
                ArrayList<Integer> toRemove2 = new ArrayList<>();
                for (Integer st2 : starts) {
                    int mIndex = st2.intValue();
                    for (int j = 0; j < ends.size(); j++) {
                        int end2 = ends.get(j);
                        if (end2 >= mIndex) {
                            int repeats2 = (end2 - mIndex) + 1;
                            // Only runs longer than two bars are collapsed
                            if (repeats2 > 2) {
                                for (Staff staff7 : song.tracks) {
                                    Measure measure = staff7.bars.get(mIndex);
                                    measure.continued = true;
                                    measure.repeatCount = repeats2;
                                }
                                mIndex++;
                                while (mIndex <= end2) {
                                    mIndex = ListUtils.addAndStep(mIndex, toRemove2, mIndex, 1);
                                }
                            }
                            // The break runs for short runs too, so a start is matched only
                            // against its own run's end and never a later one.
                            break;
                        }
                    }
                }
                if (toRemove2.size() > 0) {
                    for (Staff staff8 : song.tracks) {
                        ArrayList<Measure> removeList2 = new ArrayList<>();
                        for (Integer m4 : toRemove2) {
                            removeList2.add(staff8.bars.get(m4.intValue()));
                        }
                        staff8.bars.removeAll(removeList2);
                    }
                }
            }
        }
        this.portrait = portrait;
        this.output = output;
        this.paperSize = paperSize;
        // layout is built only after folding, from song.format, so it does not depend on the bar
        // lists.
        ScoreRect scoreRect = new ScoreRect();
        this.layout = scoreRect;
        scoreRect.left = song.format.left * 0.75f;
        scoreRect.top = song.format.top * 0.75f;
        scoreRect.height = song.format.height;
        scoreRect.bottom = song.format.bottom * 0.75f;
        scoreRect.baseline = (int) (song.format.baseline * 0.75f);
        this.labelFont = NotationFontMetrics.getInstance().getCarlitoForStyle(false, false);
        this.sideFont = NotationFontMetrics.getInstance().getCarlitoForStyle(true, false);
        this.titleFont = NotationFontMetrics.getInstance().getCarlitoForStyle(false, true);
    }

    /**
     * Builds a new black Paint on each call with the given typeface and size. Canvas.drawText
     * treats y as the text baseline, so callers pass baselines rather than tops.
     */
    public static void drawText(Canvas canvas, String text, float x, float y, Typeface typeface, float textSize) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Returns true as soon as one staff's instrument passes InstrumentTables.isSustainable.
     * render() then adds 12 points to both left insets, and the bracket pass uses the same test
     * per staff.
     */
    public final boolean hasRepeats() {
        for (Staff staff : this.score.tracks) {
            if (InstrumentTables.isSustainable(staff.instrument)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lyric rows, 10 high, a staff's height makes room for: its chords' most lyric lines, as far
     * apart as their size sets them (StaffRenderer.verseStep), one more below a chord's lyrics
     * for its dynamics, which StaffRenderer.drawChordTexts draws there, and as many as the notes
     * under the staff need to stand above the row below.
     */
    private int lyricRows(int track) {
        // Starts from score.maxTieCount(track, false), the lyric-line count of the staff's chords,
        // and can only grow from there.
        int rows = this.score.maxTieCount(track, false);
        // As StaffRenderer.drawStaff lays the staff out (the song's format at density 1), how far
        // the heads, stems, beams and staccato dots of sung chords push the lyric rows down
        // (UIMusicStaff.inkBottom), and those of every chord the row's bottom, where the row below
        // starts: a row more for each 10 of it.
        float height = this.score.format.height, lineSpacing2 = 0.75f * height;
        float staffTop = this.score.format.baseline / 2.0f - 3.0f * height;
        // rowBottom is the layout baseline plus half its gap to the format baseline: with
        // baselines 100 and 75, rowBottom = 75 + 12.5 = 87.5. lyricTop lies 5 plus 0.75 *
        // layout.left above that. push is the lyric shift, and below is the overflow past
        // rowBottom.
        float rowBottom = this.layout.baseline + (this.score.format.baseline - this.layout.baseline) / 2.0f, lyricTop = rowBottom - 5.0f - 0.75f * this.layout.left;
        float push = 0.0f, below = 0.0f;
        for (Measure measure : this.score.tracks.get(track).bars) {
            boolean sung = false;
            // A measure counts as sung when any chord in its first voice (measure.notes) has a
            // lyric; chords in auxNotes do not make it sung.
            for (Chord chord : measure.notes) sung |= chord.lyrics.size() > 0;
            // and the staff's bottom line, which the lyrics stand clear of too
            if (sung) push = Math.max(push, staffTop + 8.0f * lineSpacing2 + 2.0f - lyricTop);
            ArrayList<Chord> chords = new ArrayList<>(measure.notes);
            chords.addAll(measure.auxNotes);
            for (Chord chord : chords) {
                // This check runs before rests are skipped, so a rest with lyrics and dynamics
                // still asks for one row below its lyric lines.
                if (sung && chord.lyrics.size() > 0 && chord.getDynamicsText().length() > 0) rows = Math.max(rows, chord.lyrics.size() + 1);
                if (chord.isRest()) continue;
                Mood clef = measure.staffType != null ? measure.staffType : this.score.tracks.get(track).clef;
                boolean up = stemUp(track, measure, chord, clef);
                // Lowest ink below the chord's lowest pitch: 8 spaces for a down stem on a
                // non-whole note, 2.4 for an up stem with staccato, otherwise 1.5. With
                // lineSpacing2 = 7.5, a down-stemmed quarter reaches 60 below its lowest head.
                float bottom = NotationFontMetrics.advanceForPosition(chord.getMinPitch(), clef, staffTop, lineSpacing2, true)
                        + lineSpacing2 * (!up && chord.isNotWhole() ? 8.0f : up && chord.articulations.contains(Articulation2.STACCATO) ? 2.4f : 1.5f);
                // and the octave sign under them (UIMusicStaff.octaveSignBelowY)
                if (chord.octaveSign.isBelow()) bottom += 1.0f + octaveGlyph(false).height();
                // and the dynamics under them where no lyric holds them (StaffRenderer.drawChordTexts)
                String dynamics = chord.layer == 1 && chord.lyrics.isEmpty() ? chord.getDynamicsText() : "";
                if (dynamics.length() > 0) bottom = Math.max(bottom, staffTop + 8.0f * lineSpacing2) + 2.0f + AppUtils.measureTextBounds(dynamics, NotationFontMetrics.getInstance().getAmaranthTypeface(), NotationFontMetrics.ascentForSize(this.layout.height)).height();
                // Chords whose ink stays at or above the staff's bottom line push neither the
                // lyrics nor the row below.
                if (bottom <= staffTop + 8.0f * lineSpacing2) continue;
                // and the second voice's chords in the measures of sung ones
                if (sung && (chord.lyrics.size() > 0 || chord.layer != 1)) push = Math.max(push, bottom + 2.0f - lyricTop);
                below = Math.max(below, bottom + 2.0f - rowBottom);
            }
        }
        // Example: one lyric line (rows = 1), push 0 and below 14 give 1 + ceil(14 / 10) = 3.
        // render() turns any result over 1 into (result - 1) * 10 points of extra staff height.
        return 1 + (int) Math.ceil(Math.max((rows - 1) * StaffRenderer.verseStep(this.layout.left) + push, below) / 10.0f);
    }

    /** Whether the chord's stem stands up, as UIMusicStaff.stemUp has it: its beam's way (Localization.computeBeamGroups) where it has one. */
    private boolean stemUp(int track, Measure measure, Chord chord, Mood clef) {
        // The chord's voice is measure.notes when it contains the chord, otherwise auxNotes, and
        // the voice number 1 or 2 passed to computeBeamGroups follows that choice.
        List<Chord> voice = measure.notes.contains(chord) ? measure.notes : measure.auxNotes;
        for (Object group : Localization.computeBeamGroups(measure, new ArrayList(), this.score.tracks.get(track).stemsUp, voice == measure.notes ? 1 : 2)) {
            // Beam group start and end are inclusive indexes into the voice list, so a chord
            // inside a group takes that group's direction.
            if (voice.indexOf(chord) >= ((BeamGroup) group).start && voice.indexOf(chord) <= ((BeamGroup) group).end) return ((BeamGroup) group).up;
        }
        // Without a beam: when either voice is empty, the clef fit of the chord decides; with both
        // voices present, layer 1 stems go up and every other layer goes down.
        return measure.notes.isEmpty() || measure.auxNotes.isEmpty() ? chord.fitsClef(clef) : chord.layer == 1;
    }

    /** The octave sign's glyph about its baseline as the staff view draws it on the page (8va above, 8vb below). */
    private Rect octaveGlyph(boolean above) {
        // The text size is the stem length for the format height divided by the display density.
        // getTextBounds reports bounds relative to the baseline, so top is negative for ink above
        // it; rise() adds top and lyricRows() adds height.
        Paint paint = new Paint();
        paint.setTypeface(NotationFontMetrics.getInstance().partsTypeface);
        paint.setTextSize(NotationFontMetrics.stemLengthForSize(this.score.format.height) / AppSettings.density);
        Rect glyph = new Rect();
        paint.getTextBounds(above ? "\u05d8" : "\u05d9", 0, 1, glyph);
        return glyph;
    }

    /**
     * The room a staff's rows take above it: how far over the height of the chord names over low
     * notes (StaffRenderer.drawChordTexts, and the measures' drawItemLabels) the names and octave signs stand, over the heads, stems
     * and beams of their measures' notes (UIMusicStaff.getNoteStopLeftX) and the signs over them,
     * how much taller than names of the default size (10) the names are, and the texts and signs
     * raised above the names in the rows; at least as much as its names and notes reach above its row,
     * so that they stand clear of the row before.
     */
    private int rise(int track, List<List<ColumnGroup>> rows) {
        float height = this.score.format.height, lineSpacing2 = 0.75f * height;
        float staffTop = this.score.format.baseline / 2.0f - 3.0f * height;
        // top starts 10 above the staff and is lowered only by notes in measures that carry names,
        // ornaments or octave signs above. taller collects how much larger the chord names are
        // than at size 7.5.
        float top = staffTop - 10.0f, taller = 0.0f;
        Typeface chordTypeface = NotationFontMetrics.getInstance().getChordTypeface();
        // The jump signs, and the texts raised above the chord names, as far up as the staff view of each row draws them
        // (StaffRenderer.raisedTextsTop), the rows laid out as before they are stretched to the page's width.
        float textTop = Float.MAX_VALUE;
        List<Measure> bars = this.score.tracks.get(track).bars;
        for (List<ColumnGroup> row : rows) {
            // Each row gets a temporary StaffRenderer configured as render() configures the top
            // staff, used only to ask raisedTextsTop(). Its bounds use pageWidth, so this must run
            // after render() sets the page size.
            StaffRenderer renderer = new StaffRenderer();
            renderer.metrics = NotationFontMetrics.getInstance();
            renderer.textStyle = this.layout;
            renderer.bounds = new Rect(0, 0, this.pageWidth, (int) this.layout.baseline);
            renderer.layout = new StaffRenderInfo();
            for (ColumnGroup group : row) renderer.layout.columns.add(group.getOptions().get(track));
            renderer.axis = this.score;
            renderer.song = this.score.tracks.get(track);
            renderer.instrument = renderer.song.instrument;
            renderer.clef = renderer.song.clef;
            renderer.showAnnotations = track == 0;
            // The top staff's rows after the first carry their first measure's number, as render() numbers them.
            Measure first = ((LayoutOptions) renderer.layout.columns.get(0)).measure;
            // Rows after the first on the top staff get a measure number, from the first measure's
            // index in the bars list, plus 1 unless the score has a pickup; all other rows pass
            // -1.
            renderer.measureNumber = track == 0 && row != rows.get(0) ? bars.indexOf(first) + (this.score.hasPickup() ? 0 : 1) : -1;
            textTop = Math.min(textTop, renderer.raisedTextsTop());
        }
        // How far the row's names, heads, stems, beams, octave signs and the signs before its heads (UIMusicStaff.drawNoteHeads)
        // reach above the place StaffRenderer lifts the staff view to, where the row before ends.
        float lift = (this.score.format.baseline - this.layout.baseline) / 2.0f, inkTop = lift;
        Paint signs = new Paint();
        signs.setTypeface(NotationFontMetrics.getInstance().partsTypeface);
        // The accidental glyphs are measured at 5 spaces, matching the staff view's sign size.
        signs.setTextSize(lineSpacing2 * 5.0f);
        Rect glyphs = new Rect();
        float nameHeight = 0.0f;
        for (Measure measure : bars) {
            ArrayList<Chord> chords = new ArrayList<>(measure.notes);
            chords.addAll(measure.auxNotes);
            // named marks measures whose notes can raise chord-name text: those with ornaments, a
            // chord with extras, or an octave sign above.
            boolean named = measure.ornaments != null && !measure.ornaments.isEmpty();
            for (Chord chord : chords) named |= chord.extras != null || chord.octaveSign.isAbove();
            for (Chord chord : chords) {
                if (chord.extras != null) {
                    String name = chord.extras.toString();
                    // nameHeight is the ascent of the tallest name at the layout.top size. taller
                    // is the name's ascent at layout.top minus its ascent at 7.5. With format.top
                    // 10, layout.top is 7.5 and taller stays 0.
                    nameHeight = Math.max(nameHeight, -AppUtils.measureTextBounds(name, chordTypeface, this.layout.top).top);
                    taller = Math.max(taller, AppUtils.measureTextBounds(name, chordTypeface, 7.5f).top - AppUtils.measureTextBounds(name, chordTypeface, this.layout.top).top);
                }
                // a rest's fermata over the staff (UIMusicStaff.drawArticulations)
                if (chord.isRest() && chord.articulations.contains(Articulation2.FERMATA)) inkTop = Math.min(inkTop, staffTop - lineSpacing2 * 1.15f - NotationFontMetrics.gapWidthForSize(height));
                if (chord.isRest()) continue;
                Mood clef = measure.staffType != null ? measure.staffType : this.score.tracks.get(track).clef;
                boolean up = chord.isNotWhole() && stemUp(track, measure, chord, clef);
                float pitchY = NotationFontMetrics.advanceForPosition(chord.getMaxPitch(), clef, staffTop, lineSpacing2, true);
                // An up stem reaches 6 spaces above the highest head, plus 10 more for notes
                // shorter than a quarter; otherwise the head reaches one space above. An octave
                // sign above lifts this by its glyph's top plus 1.
                float noteTop = pitchY - (up ? lineSpacing2 * 6.0f + (chord.isShorterThanQuarter() ? 10.0f : 0.0f) : lineSpacing2);
                noteTop = chord.octaveSign.isAbove() ? noteTop - 1.0f + octaveGlyph(true).top : noteTop;
                if (named) top = Math.min(top, noteTop);
                inkTop = Math.min(inkTop, noteTop);
                // the articulations over a stem going down, a space apart, and the fermata over them (UIMusicStaff.drawArticulations)
                boolean marksUp = !stemUp(track, measure, chord, clef);
                int marks = 0;
                for (Articulation2 mark : chord.articulations) marks += marksUp && mark != Articulation2.FERMATA && mark != Articulation2.ARTICULATION_NONE ? 1 : 0;
                float markTop = Math.min(staffTop, pitchY - lineSpacing2 * (marksUp ? 2.0f * marks + 1.0f : chord.isNotWhole() ? 7.0f : 1.0f));
                if (marks > 0) inkTop = Math.min(inkTop, markTop);
                if (chord.articulations.contains(Articulation2.FERMATA)) inkTop = Math.min(inkTop, markTop - lineSpacing2 * 1.15f - NotationFontMetrics.gapWidthForSize(height));
                for (Note note : chord.notes) {
                    // Only sharps, flats and naturals are measured, each by the glyph at the same
                    // index in the three-character string; other accidentals are skipped. The
                    // glyph is measured from a baseline one space below the note's position.
                    int glyph = Arrays.asList(Accidental.SHARP, Accidental.FLAT, Accidental.NATURAL).indexOf(note.accidental);
                    if (glyph < 0) continue;
                    signs.getTextBounds("\u266F\u266D\u266E", glyph, glyph + 1, glyphs);
                    inkTop = Math.min(inkTop, NotationFontMetrics.advanceForPosition(note.pitch, clef, staffTop, lineSpacing2, true) + lineSpacing2 + glyphs.top);
                }
            }
        }
        // the names, their baseline 2 over their measures' notes (StaffRenderer.nameY)
        if (nameHeight > 0.0f) inkTop = Math.min(inkTop, top - 2.0f - nameHeight);
        // The staff needs the larger of two heights: the name band's reach above its default
        // position plus taller, and the deepest ink or raised text above lift. Example: with no
        // names, the first term is 0 and the result is lift - min(inkTop, textTop).
        return (int) Math.ceil(Math.max(staffTop - 10.0f - top + taller, lift - Math.min(inkTop, textTop)));
    }

    /**
     * Returns the ceiling of the rows left after the first page divided by otherPages, plus one
     * for the first page. Example: rows 10, firstPage 3, otherPages 4 gives (7 + 3) / 4 + 1 = 3
     * pages holding 3, 4 and 3 rows. Zero rows, or any count up to firstPage, gives 1, and
     * otherPages must be positive whenever rows exceed firstPage.
     */
    public static int pageCount(int rows, int firstPage, int otherPages) {
        if (rows > firstPage) {
            return ((((rows - firstPage) + otherPages) - 1) / otherPages) + 1;
        }
        return 1;
    }

    public final void render() throws IOException {
        // Page sizes in PDF points: US Letter, A4, A5 and A6, with width and height swapped for
        // landscape.
        if (this.paperSize == 0) {
            this.pageWidth = this.portrait ? 612 : 792;
            this.pageHeight = this.portrait ? 792 : 612;
        } else if (this.paperSize == 1) {
            this.pageWidth = this.portrait ? 595 : 842;
            this.pageHeight = this.portrait ? 842 : 595;
        } else if (this.paperSize == 2) {
            this.pageWidth = this.portrait ? 420 : 595;
            this.pageHeight = this.portrait ? 595 : 420;
        } else if (this.paperSize == 3) {
            this.pageWidth = this.portrait ? 298 : 420;
            this.pageHeight = this.portrait ? 420 : 298;
        }
        this.document = new PdfDocument();
        // Despite its name, topMargin is the left inset of the first row: 90 with track names
        // shown, else 30. bottomMargin is the left inset of later rows: 60, else 30. Both gain 12
        // when hasRepeats() holds, and the right margin is always 30. Portrait Letter with names
        // and no extra gives widths 612 - 90 - 30 = 492 and 612 - 60 - 30 = 522.
        int topMargin;
        if (this.score.showTrackNames) {
            topMargin = 90;
        } else {
            topMargin = 30;
        }
        if (hasRepeats()) {
            topMargin += 12;
        }
        int bottomMargin;
        if (this.score.showTrackNames) {
            bottomMargin = 60;
        } else {
            bottomMargin = 30;
        }
        if (hasRepeats()) {
            bottomMargin += 12;
        }
        float tinyWidth = this.pageWidth - topMargin - 30;
        float otherWidth = this.pageWidth - bottomMargin - 30;
        float spacingUnit = this.layout.height * 2.75f;
        float firstHeight = NotationFontMetrics.flagHeightForSize(this.layout.height);
        int trackCount = this.score.tracks.size();
        float offset = this.layout.height * 0.5625f;
        FingeringSolver[] chordSolvers = new FingeringSolver[trackCount];
        float[] tabHeights = new float[trackCount];
        // Staves with strings and a getRepeatCount() other than 1 get a FingeringSolver and extra
        // height from FingeringSolver.spacing. All other staves get a null solver and 0 height.
        for (int t = 0; t < trackCount; t++) {
            Staff staff = this.score.tracks.get(t);
            int stringsCount = InstrumentTables.getStringCount(staff.instrument);
            if (staff.getRepeatCount() != 1 && stringsCount > 0) {
                chordSolvers[t] = new FingeringSolver(staff);
                int repeatCount = staff.getRepeatCount();
                tabHeights[t] = FingeringSolver.spacing(offset, 1.0f, this.layout.baseline, stringsCount, repeatCount);
            }
        }
        // Each row is a list of ColumnGroups sized for the first-row and later-row widths.
        // layout.bottom is the size argument that the autoFit search below varies.
        ArrayList<List<ColumnGroup>> rows = new SystemLayout(true, this.score, tinyWidth, otherWidth, spacingUnit, firstHeight, 0, this.layout.bottom, null, null, null).layoutLines();
        // One system's height is the sum, per staff, of the layout baseline, its rise, its extra
        // lyric rows and its tab height. Example: two staves with baseline 75, rises 12 and 0, and
        // 3 lyric rows on the first give 150 + 12 + 20 = 182.
        int rowHeight = (int) (trackCount * this.layout.baseline);
        int[] rises = new int[trackCount];
        for (int t = 0; t < trackCount; t++) {
            rises[t] = rise(t, rows);
            rowHeight += rises[t];
            int ties = lyricRows(t);
            int tieSpace;
            if (ties > 1) {
                tieSpace = (ties - 1) * 10;
            } else {
                tieSpace = 0;
            }
            rowHeight = rowHeight + tieSpace + (int) tabHeights[t];
        }
        int chordPaddingBottom;
        // Swing measures reserve 14 points above the system. The rehearsal-text room below is
        // added once, on top of that, when any top-staff measure has a non-empty lyric.
        if (this.score.swingMeasureIndices().size() > 0) {
            chordPaddingBottom = 14;
        } else {
            chordPaddingBottom = 0;
        }
        // A row's rehearsal marks stand above its staff, over the row before (the tempo text on the
        // first), as far as StaffRenderer.drawStaff lifts the staff view: room for them.
        for (Measure measure : trackCount > 0 ? this.score.tracks.get(0).bars : new ArrayList<Measure>()) {
            if (measure.lyric != null && measure.lyric.length() > 0) {
                chordPaddingBottom += (int) ((this.score.format.baseline - this.layout.baseline) / 2.0f);
                break;
            }
        }
        int systemHeight = rowHeight + chordPaddingBottom;
        float textWidth = this.pageWidth - 60;
        // The header height sums 18 per title line at 16 pt and 13 per line of extra info and
        // composer note at 9 pt. Text wraps to the page width minus 60.
        ArrayList<String> titleLines = AppUtils.splitTextToWidth(this.score.name, textWidth, this.titleFont, 16.0f);
        int titleHeight = titleLines.size() * 18;
        ArrayList<String> commentLines = null;
        if (this.score.extraInfo != null && this.score.extraInfo.length() > 0) {
            commentLines = AppUtils.splitTextToWidth(this.score.extraInfo, textWidth, this.labelFont, 9.0f);
            titleHeight += commentLines.size() * 13;
        }
        boolean hasComposerNote = false;
        ArrayList<String> composerLines = null;
        if (this.score.composerNote != null && this.score.composerNote.length() > 0) {
            composerLines = AppUtils.splitTextToWidth(this.score.composerNote, textWidth, this.sideFont, 9.0f);
            titleHeight += composerLines.size() * 13;
            hasComposerNote = true;
        }
        String tempoDesc = this.score.tempoDescription();
        // The tempo line adds 13 only without a composer note, because page 0 then draws the tempo
        // on the last composer line's baseline.
        if (tempoDesc != null && tempoDesc.length() > 0 && !hasComposerNote) {
            titleHeight = titleHeight + 13;
        }
        int footerSpace = this.score.footer != null && this.score.footer.length() > 0 ? 10 : 0;
        // When one system plus title, footer and the 60-point top and bottom reserve would not
        // fit, the page is made exactly tall enough, which makes firstPageRows 1.
        if (systemHeight > (this.pageHeight - 60 - footerSpace) - titleHeight) {
            this.pageHeight = (systemHeight + 60 + footerSpace) + titleHeight;
        }
        int usableHeight = this.pageHeight;
        if (this.score.footer != null && this.score.footer.length() > 0) {
            usableHeight -= 10;
        }
        usableHeight -= 60;
        // Rows per page use integer division. Example: height 792, no footer, title 18 and system
        // 182 give usable 732, so 714 / 182 = 3 rows on the first page and 732 / 182 = 4 on later
        // ones.
        int firstPageRows = (usableHeight - titleHeight) / systemHeight;
        int otherPageRows = usableHeight / systemHeight;
        int pageCount = pageCount(rows.size(), firstPageRows, otherPageRows);
        // This value means something only when pageCount is at least 2, which the autoFit
        // condition below requires before reading it.
        int lastPageRows = rows.size() - firstPageRows - (pageCount - 2) * otherPageRows;
        float scaleFit = this.score.format.bottom;
        // A lone row on the last page: search for the largest size that saves a page
        if (this.autoFit && pageCount >= 2 && lastPageRows == 1 && scaleFit > 15.0f) {
            ArrayList<List<ColumnGroup>> smallest = new SystemLayout(true, this.score, tinyWidth, otherWidth, spacingUnit, firstHeight, 0, 11.25f, null, null, null).layoutLines();
            if (pageCount(smallest.size(), firstPageRows, otherPageRows) < pageCount) {
                int max = (int) Math.ceil(scaleFit) - 1;
                int t = 15;
                rows = smallest;
                while (t < max) {
                    int centered = (t + max + 1) / 2;
                    ArrayList<List<ColumnGroup>> trialRows = new SystemLayout(true, this.score, tinyWidth, otherWidth, spacingUnit, firstHeight, 0, centered * 0.75f, null, null, null).layoutLines();
                    if (pageCount(trialRows.size(), firstPageRows, otherPageRows) < pageCount) {
                        rows = trialRows;
                        t = centered;
                        continue;
                    }
                    max = centered - 1;
                }
                this.layout.bottom = t * 0.75f;
                pageCount = pageCount(rows.size(), firstPageRows, otherPageRows);
            }
        }
        // Horizontal position of every beat in every row
        this.rowPositions = new ArrayList<>();
        // y is the running horizontal offset of a column within its row, so every stored x is
        // row-relative rather than column-relative.
        for (int cy = 0; cy < rows.size(); cy++) {
            List<ColumnGroup> columns = rows.get(cy);
            ArrayList<ListHolder> rowCols = new ArrayList<>();
            this.rowPositions.add(rowCols);
            float y = 0.0f;
            for (int col = 0; col < columns.size(); col++) {
                ColumnGroup columnGroup = columns.get(col);
                if (columnGroup.noteColumns.size() > 0) {
                    // The pickup column of the first row gets only its first x, with no beat
                    // subdivision.
                    if (this.score.usePickupMeasure && cy == 0 && col == 0) {
                        ListHolder holder = new ListHolder();
                        ArrayList<Float> coords = holder.items = new ArrayList<>();
                        rowCols.add(holder);
                        coords.add(Float.valueOf(((Float) columnGroup.xPositions.get(0)).floatValue() + y));
                        y += columnGroup.width;
                        continue;
                    }
                    ArrayList<Float> measPos = columnGroup.xPositions;
                    short measWidth = ((Measure) columnGroup.measures.get(0)).timeSignature.getTicks();
                    // The start tick of every chord in both voices of every measure in the column
                    // goes into one set, so a tick shared by voices appears once. A column without
                    // chords still gets tick 0.
                    HashSet<Integer> ticks = new HashSet<>();
                    for (Measure meas : (List<Measure>) columnGroup.measures) {
                        int tick = 0;
                        for (Chord chord : meas.notes) {
                            ticks.add(tick);
                            tick = chord.getDurationTicks() + tick;
                        }
                        int tick2 = 0;
                        for (Chord chord2 : meas.auxNotes) {
                            ticks.add(tick2);
                            tick2 += chord2.getDurationTicks();
                        }
                    }
                    if (ticks.isEmpty()) {
                        ticks.add(0);
                    }
                    ArrayList<Integer> tickList = new ArrayList<>();
                    for (Integer tickValue : ticks) {
                        tickList.add(tickValue);
                    }
                    Collections.sort(tickList, new ComparatorByKind(27));
                    ListHolder holder = new ListHolder();
                    ArrayList<Float> coords = new ArrayList<>();
                    holder.items = coords;
                    rowCols.add(holder);
                    coords.add(Float.valueOf(measPos.get(0).floatValue() + y));
                    // A beat is 240 ticks, so a measure of 960 ticks gets beats 0 to 3. Beat 0
                    // takes the first x position, and beats 1 to 3 are placed below.
                    int beats = measWidth / 240;
                    for (int beat = 1; beat < beats; beat++) {
                        int beatTick = beat * 240;
                        float beatX = 0.0f;
                        boolean found = false;
                        // Ticks are matched to xPositions by index. An exact tick takes that x;
                        // otherwise the beat is interpolated between the previous and next
                        // positions. Example: ticks 0 and 360 at x 10 and 40 put beat tick 240 at
                        // 10 + 30 * 240 / 360 = 30, plus y.
                        for (int k = 1; k < tickList.size(); k++) {
                            int tick = tickList.get(k);
                            if (tick == beatTick) {
                                beatX = measPos.get(k) + y;
                                found = true;
                                break;
                            }
                            if (tick > beatTick) {
                                int tLeft = tickList.get(k - 1);
                                float mLeft = measPos.get(k - 1);
                                beatX = y + (k < measPos.size()
                                        ? (measPos.get(k).floatValue() - mLeft)
                                        * ((float) (beatTick - tLeft) / (tick - tLeft)) + mLeft : mLeft);
                                found = true;
                                break;
                            }
                        }
                        // Past the last chord, the beat is interpolated from the last x to the
                        // column's width over the remaining ticks. Example: last tick 480 at x 50,
                        // width 90, measure 960 and beat 720 give 50 + 40 * 240 / 480 = 70.
                        if (!found) {
                            int lastTick = (Integer) ListUtils.fromEnd(tickList, 1);
                            float lastPos = (Float) ListUtils.fromEnd(measPos, 1);
                            beatX = (columnGroup.width - lastPos) * ((float) (beatTick - lastTick) / (measWidth - lastTick)) + lastPos + y;
                        }
                        coords.add(Float.valueOf(beatX));
                    }
                } else {
                    ListHolder holder2 = new ListHolder();
                    ArrayList<Float> coords2 = new ArrayList<>();
                    coords2.add(Float.valueOf(y));
                    holder2.items = coords2;
                    rowCols.add(holder2);
                }
                y += columnGroup.width;
            }
        }
        // With a pickup, bar numbers count from 0. startBar accumulates the bars shown by earlier
        // rows and is carried from page to page.
        boolean numberFromZero = this.score.hasPickup();
        int startBar = 0;
        int page = 0;
        while (page < pageCount) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, page).create();
            // Only one PdfDocument page may be open at a time, so each page is started here and
            // finished at the end of the loop before the next begins.
            PdfDocument.Page pdfPage = this.document.startPage(pageInfo);
            Canvas canvas = pdfPage.getCanvas();
            int firstRow;
            if (page == 0) {
                firstRow = 0;
            } else {
                firstRow = (page - 1) * otherPageRows + firstPageRows;
            }
            int topY;
            if (page == 0) {
                // Without a premium license, the first page carries a small centered notice at y
                // 19, above the title.
                if (!Licensing.isPremium()) {
                    float noticeWidth = AppUtils.measureTextWidth("Created with Score Creator app - free version", this.labelFont, 8.0f);
                    drawText(canvas, "Created with Score Creator app - free version", (this.pageWidth - noticeWidth) / 2.0f, 19, this.labelFont, 8.0f);
                }
                topY = 30;
                // Header baselines move down from 30: 18 per centered title line, then 13 per
                // centered info line, then 13 per composer line set flush against the right
                // margin. The tempo line goes at the left margin, sharing the last composer
                // baseline when a composer note exists.
                for (int n = 0; n < titleLines.size(); n++) {
                    topY += 18;
                    String line = titleLines.get(n);
                    float lineWidth = AppUtils.measureTextWidth(line, this.titleFont, 16.0f);
                    drawText(canvas, line, (this.pageWidth - lineWidth) / 2.0f, topY, this.titleFont, 16.0f);
                }
                if (commentLines != null) {
                    for (int n = 0; n < commentLines.size(); n++) {
                        topY += 13;
                        String line = commentLines.get(n);
                        float lineWidth = AppUtils.measureTextWidth(line, this.labelFont, 9.0f);
                        drawText(canvas, line, (this.pageWidth - lineWidth) / 2.0f, topY, this.labelFont, 9.0f);
                    }
                }
                if (this.score.composerNote != null && this.score.composerNote.length() > 0) {
                    for (int n = 0; n < composerLines.size(); n++) {
                        topY += 13;
                        String line = composerLines.get(n);
                        float lineWidth = AppUtils.measureTextWidth(line, this.sideFont, 9.0f);
                        drawText(canvas, line, this.pageWidth - 30 - lineWidth, topY, this.sideFont, 9.0f);
                    }
                }
                if (tempoDesc != null && tempoDesc.length() > 0) {
                    topY += hasComposerNote ? 0 : 13;
                    Typeface tempoFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/SCTempo.ttf");
                    drawText(canvas, tempoDesc, 30.0f, topY, tempoFont, NotationFontMetrics.tempoTextSize(this.layout.height));
                }
            } else {
                topY = 30;
            }
            ArrayList<StaffRenderer> staffInPage = new ArrayList<>();
            int rowsOnPage;
            if (page == 0) {
                rowsOnPage = firstPageRows;
            } else {
                rowsOnPage = otherPageRows;
            }
            // The last page holds only the rows that remain, so the row loop never reads past
            // rows.
            if (firstRow + rowsOnPage >= rows.size()) {
                rowsOnPage = rows.size() - firstRow;
            }
            for (int cy = 0; cy < rowsOnPage; cy++) {
                int realRow = firstRow + cy;
                ArrayList<List<LayoutOptions>> optionsByStaff = new ArrayList<>();
                List<ColumnGroup> rowColumns = rows.get(realRow);
                // Regroups options by staff: optionsByStaff k collects staff k's option from every
                // column. Each staffOptions() list must have one entry per track, or
                // optionsByStaff.get below fails.
                for (ColumnGroup mOptions : rowColumns) {
                    ArrayList<LayoutOptions> options = mOptions.getOptions();
                    for (int k = 0; k < options.size(); k++) {
                        if (k >= optionsByStaff.size()) {
                            optionsByStaff.add(k, new ArrayList<>());
                        }
                        optionsByStaff.get(k).add(options.get(k));
                    }
                }
                ArrayList<StaffRenderInfo> staffOptions = new ArrayList<>();
                // Each staff's StaffRenderInfo takes the option list collected for its index, so
                // optionsByStaff needs at least trackCount entries.
                if (page < rows.size()) {
                    boolean isFirst = realRow == 0;
                    boolean isLast = realRow == rows.size() - 1;
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        StaffRenderInfo renderInfo = new StaffRenderInfo();
                        staffOptions.add(renderInfo);
                        renderInfo.columns = optionsByStaff.get(trackIndex);
                    }
                    // Stretch every row except the last one to the full width
                    if (!isLast) {
                        float cWidth;
                        if (isFirst) {
                            cWidth = tinyWidth;
                        } else {
                            cWidth = otherWidth;
                        }
                        // The first staff whose last column ends in a notehead in either voice
                        // supplies the original x positions and the counts used to stretch every
                        // staff.
                        StaffRenderInfo notEmpty = null;
                        for (StaffRenderInfo staffInfo : staffOptions) {
                            if (staffInfo.columns.size() <= 0) {
                                continue;
                            }
                            LayoutOptions lastOptions = (LayoutOptions) ListUtils.itemFromEnd(1, staffInfo.columns);
                            ArrayList<NoteEntry> upper = lastOptions.noteEntries;
                            ArrayList<Notehead> heads;
                            if (upper == null || upper.size() <= 0
                                    || (heads = ((NoteEntry) ListUtils.fromEnd(lastOptions.noteEntries, 1)).noteheads) == null
                                    || heads.size() <= 0) {
                                ArrayList<NoteEntry> lower = lastOptions.noteEntries2;
                                ArrayList<Notehead> heads2;
                                if (lower == null || lower.size() <= 0
                                        || (heads2 = ((NoteEntry) ListUtils.fromEnd(lastOptions.noteEntries2, 1)).noteheads) == null
                                        || heads2.size() <= 0) {
                                    continue;
                                }
                            }
                            notEmpty = staffInfo;
                            break;
                        }
                        if (notEmpty != null) {
                            // origPos is captured before anything moves, because the stretch below
                            // overwrites the x values of notEmpty's own entries. Each column adds
                            // its larger voice's count to allNotes and its width to allWidths.
                            ArrayList<Float> origPos = new ArrayList<>();
                            int allNotes = 0;
                            float allWidths = 0.0f;
                            for (LayoutOptions lastLayoutOptions : ((List<LayoutOptions>) notEmpty.columns)) {
                                allNotes += Math.max(lastLayoutOptions.noteEntries.size(), lastLayoutOptions.noteEntries2.size());
                                allWidths += lastLayoutOptions.width;
                                ArrayList<NoteEntry> numList;
                                if (lastLayoutOptions.noteEntries != null && lastLayoutOptions.noteEntries2 != null) {
                                    if (lastLayoutOptions.noteEntries.size() > lastLayoutOptions.noteEntries2.size()) {
                                        numList = lastLayoutOptions.noteEntries;
                                    } else {
                                        numList = lastLayoutOptions.noteEntries2;
                                    }
                                } else {
                                    numList = lastLayoutOptions.noteEntries != null ? lastLayoutOptions.noteEntries : lastLayoutOptions.noteEntries2;
                                }
                                for (NoteEntry addN : numList) {
                                    origPos.add(Float.valueOf(addN.x));
                                }
                            }
                            // Rows already wider than the target are left as laid out. Otherwise
                            // the spare width is shared evenly per entry. Example: target 500,
                            // widths 460 and 8 entries give gap 5.
                            if (!(allWidths > cWidth)) {
                                float gap = (cWidth - allWidths) / allNotes;
                                // In every staff, entry n of a column (n > 0) moves to origPos at
                                // the running index plus n * gap, and its noteheads and children
                                // shift by that same dx. Entry 0 stays put. The staves' entries
                                // therefore have to line up index by index with notEmpty's.
                                for (StaffRenderInfo mLayout : staffOptions) {
                                    int mIndex = 0;
                                    float s = 0.0f;
                                    for (LayoutOptions mLayoutOptions : ((List<LayoutOptions>) mLayout.columns)) {
                                        for (int cNote = 0; cNote < mLayoutOptions.noteEntries.size(); cNote++) {
                                            int cMod2 = mIndex + cNote;
                                            float dx = cNote * gap;
                                            NoteEntry entry = mLayoutOptions.noteEntries.get(cNote);
                                            if (cNote > 0) {
                                                entry.x = origPos.get(cMod2) + dx;
                                                if (entry.noteheads != null) {
                                                    for (Notehead notehead : (ArrayList<Notehead>) entry.noteheads) {
                                                        notehead.y += dx;
                                                    }
                                                }
                                                if (entry.children != null) {
                                                    for (NoteEntry mNote : (ArrayList<NoteEntry>) entry.children) {
                                                        mNote.x += dx;
                                                        for (Notehead notehead : (ArrayList<Notehead>) mNote.noteheads) {
                                                            notehead.y += dx;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        for (int cNote2 = 0; cNote2 < mLayoutOptions.noteEntries2.size(); cNote2++) {
                                            int cMod5 = mIndex + cNote2;
                                            float dx2 = cNote2 * gap;
                                            NoteEntry entry2 = mLayoutOptions.noteEntries2.get(cNote2);
                                            if (cNote2 > 0) {
                                                entry2.x = origPos.get(cMod5) + dx2;
                                                if (entry2.noteheads != null) {
                                                    for (Notehead notehead2 : (ArrayList<Notehead>) entry2.noteheads) {
                                                        notehead2.y += dx2;
                                                    }
                                                }
                                                if (entry2.children != null) {
                                                    for (NoteEntry mNote2 : (ArrayList<NoteEntry>) entry2.children) {
                                                        mNote2.x += dx2;
                                                        for (Notehead notehead2 : (ArrayList<Notehead>) mNote2.noteheads) {
                                                            notehead2.y += dx2;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Each non-last column grows by its entry count times gap,
                                        // and s sums the new widths. The last column takes
                                        // whatever remains of cWidth, so the row ends exactly at
                                        // the target width.
                                        if (mLayoutOptions == ListUtils.itemFromEnd(1, mLayout.columns)) {
                                            mLayoutOptions.width = cWidth - s;
                                        } else {
                                            int delta = Math.max(mLayoutOptions.noteEntries.size(), mLayoutOptions.noteEntries2.size());
                                            s += mLayoutOptions.width = delta * gap + mLayoutOptions.width;
                                            mIndex += delta;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    boolean first = realRow == 0;
                    if (trackIndex == 0) {
                        // topY walks down the page: the padding once before the top staff, then
                        // each staff's rise, then its height. It ends at the last staff's bottom,
                        // where the next row starts.
                        topY += chordPaddingBottom;
                    }
                    topY += rises[trackIndex];
                    int ties = lyricRows(trackIndex);
                    int baseHeight = (int) this.layout.baseline;
                    int tieSpace;
                    if (ties > 1) {
                        tieSpace = (ties - 1) * 10;
                    } else {
                        tieSpace = 0;
                    }
                    int staffHeight = baseHeight + tieSpace + (int) tabHeights[trackIndex];
                    // The first row starts further right than later rows, matching the widths
                    // SystemLayout laid them out for.
                    int left = first ? topMargin : bottomMargin;
                    int right = this.pageWidth - 30;
                    int staffBottom = staffHeight + topY;
                    Rect positions = new Rect(left, topY, right, staffBottom);
                    StaffRenderer staffRenderer = new StaffRenderer();
                    staffRenderer.showAnnotations = false;
                    NotationFontMetrics instance = NotationFontMetrics.getInstance();
                    staffRenderer.metrics = instance;
                    staffRenderer.textStyle = this.layout;
                    staffRenderer.bounds = positions;
                    staffRenderer.labelTypeface = instance.getCarlitoForStyle(false, false);
                    staffRenderer.boldTypeface2 = instance.getCarlitoForStyle(true, false);
                    staffRenderer.fretTypeface = instance.getCarlitoForStyle(false, true);
                    staffRenderer.titleTypeface = instance.getCarlitoForStyle(true, true);
                    staffRenderer.fingeringTypeface = instance.getAmaranthTypeface();
                    staffRenderer.boldTypeface = instance.getCarlitoBoldTypeface();
                    staffRenderer.upperNotes = new ArrayList<>();
                    staffRenderer.beamGroups2 = new ArrayList<>();
                    staffRenderer.lowerNotes = new ArrayList<>();
                    staffRenderer.lowerXPositions = new ArrayList<>();
                    staffRenderer.barLines = new ArrayList<>();
                    staffRenderer.beamGroups = new ArrayList<>();
                    staffRenderer.chordSymbols = new ArrayList<>();
                    staffRenderer.bottomMarkers = new ArrayList<>();
                    staffRenderer.instruments = new ArrayList<>();
                    staffRenderer.bottomModes = new ArrayList<>();
                    staffRenderer.glyphMap = new HashMap<>();
                    staffRenderer.adjustedY = new ArrayList<>();
                    staffRenderer.fixedOffsets = new HashMap<>();
                    staffInPage.add(staffRenderer);
                    staffRenderer.chordData = chordSolvers[trackIndex];
                    staffRenderer.bottomMargin = tabHeights[trackIndex];
                    // Only the top staff of rows after the first gets a number: startBar, plus 1
                    // unless counting from zero.
                    if (trackIndex == 0) {
                        if (first) {
                            staffRenderer.measureNumber = -1;
                        } else if (numberFromZero) {
                            staffRenderer.measureNumber = startBar;
                        } else {
                            staffRenderer.measureNumber = startBar + 1;
                        }
                    } else {
                        staffRenderer.measureNumber = -1;
                    }
                    staffRenderer.axis = this.score;
                    Staff staff = this.score.tracks.get(trackIndex);
                    staffRenderer.song = staff;
                    staffRenderer.instrument = staff.instrument;
                    staffRenderer.clef = staff.clef;
                    staffRenderer.barline = this.score.accidentals;
                    StaffRenderInfo mRenderOptions;
                    if (page < rows.size()) {
                        mRenderOptions = staffOptions.get(trackIndex);
                        LayoutOptions layoutOptions = (LayoutOptions) ListUtils.itemFromEnd(1, mRenderOptions.columns);
                        // The last chord that has a following note decides the slur state
                        boolean upperSlurred = false;
                        for (int temp0 = layoutOptions.noteEntries.size() - 1; temp0 >= 0; temp0--) {
                            Chord chord = layoutOptions.noteEntries.get(temp0).chord;
                            if (chord == null) {
                                continue;
                            }
                            Chord next = this.score.nextNote(chord);
                            if (next != null) {
                                upperSlurred = next.slurred;
                            }
                            break;
                        }
                        // The upper voice's last chord that has a chord entry sets startsTied, and
                        // the lower voice's sets endsTied. In each case it takes the slurred flag
                        // of score.nextNote, or false when there is no next note.
                        mRenderOptions.startsTied = upperSlurred;
                        boolean lowerSlurred = false;
                        for (int temp2 = layoutOptions.noteEntries2.size() - 1; temp2 >= 0; temp2--) {
                            Chord chord = layoutOptions.noteEntries2.get(temp2).chord;
                            if (chord == null) {
                                continue;
                            }
                            Chord next = this.score.nextNote(chord);
                            if (next != null) {
                                lowerSlurred = next.slurred;
                            }
                            break;
                        }
                        mRenderOptions.endsTied = lowerSlurred;
                    } else {
                        mRenderOptions = null;
                    }
                    // prepareLayout runs while showAnnotations is still false; annotations,
                    // chordNames and the bar flags are set only after it.
                    staffRenderer.prepareLayout(mRenderOptions);
                    if (realRow < this.rowPositions.size()) {
                        staffRenderer.chordNames = this.rowPositions.get(realRow);
                    }
                    staffRenderer.showAnnotations = trackIndex == 0;
                    staffRenderer.chordGap = chordPaddingBottom;
                    staffRenderer.drawLeftBar = trackIndex > 0;
                    staffRenderer.drawRightBar = trackIndex < trackCount - 1;
                    // A staff that throws while drawing has its stack trace printed and is
                    // skipped. topY still advances, so later staves keep their places.
                    try {
                        staffRenderer.drawStaff(canvas);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    topY = staffBottom;
                }
                // Labels and brackets use a separate y computed from the row index and
                // systemHeight rather than from topY. It starts at the row's top plus the padding
                // and adds each staff's rise.
                float fixedLineBottom = cy * systemHeight + 30 + (page == 0 ? titleHeight : 0.0f) + chordPaddingBottom;
                int mIndex = 0;
                while (mIndex < trackCount) {
                    boolean drawLeftBar = realRow == 0;
                    fixedLineBottom += rises[mIndex];
                    int ties = lyricRows(mIndex);
                    int tieSpace;
                    if (ties > 1) {
                        tieSpace = (ties - 1) * 10;
                    } else {
                        tieSpace = 0;
                    }
                    Staff thisStaff = this.score.tracks.get(mIndex);
                    Staff nextStaff;
                    if (mIndex < trackCount - 1) {
                        nextStaff = this.score.tracks.get(mIndex + 1);
                    } else {
                        nextStaff = null;
                    }
                    // Two staves of the same instrument share one bracket
                    if (InstrumentTables.isSustainable(thisStaff.instrument) && !thisStaff.accented && nextStaff != null && (nextStaff.instrument == thisStaff.instrument && nextStaff.accented)) {
                        float doubleHeight = this.layout.baseline * 2.0f;
                        float formatStaffHeight = this.score.format.baseline;
                        float pairHeight = doubleHeight + tieSpace + rises[mIndex + 1];
                        // With names shown, the bracket sits at 90 on the first row and 60 on
                        // later ones, matching the left insets; without names it sits at 30.
                        float bracketX = this.score.showTrackNames ? drawLeftBar ? 90 : 60 : 30.0f;
                        char c;
                        if (formatStaffHeight < 90.0f) {
                            c = '\u0409';
                        } else if (formatStaffHeight < 105.0f) {
                            c = '+';
                        } else if (formatStaffHeight < 120.0f) {
                            c = ',';
                        } else if (formatStaffHeight < 135.0f) {
                            c = '-';
                        } else if (formatStaffHeight < 150.0f) {
                            c = '.';
                        } else if (formatStaffHeight < 165.0f) {
                            c = '/';
                        } else if (formatStaffHeight < 180.0f) {
                            c = '0';
                        } else if (formatStaffHeight < 195.0f) {
                            c = '1';
                        } else if (formatStaffHeight < 210.0f) {
                            c = '2';
                        } else if (formatStaffHeight < 225.0f) {
                            c = '3';
                        } else if (formatStaffHeight < 240.0f) {
                            c = '4';
                        } else {
                            c = '5';
                        }
                        String bracket = new StringBuilder("").append(c).toString();
                        float middle = pairHeight / 2.0f + fixedLineBottom;
                        drawText(canvas, bracket, bracketX, middle, NotationFontMetrics.getInstance().partsTypeface, 28.0f);
                        if (this.score.showTrackNames) {
                            // The first row labels with the staff's label and later rows with its
                            // marking, always at x 30 and size 8.
                            drawText(canvas, drawLeftBar ? thisStaff.label : thisStaff.marking, 30.0f, middle + 2.0f, this.labelFont, 8.0f);
                        }
                        // Both staves of the pair are consumed. y advances by the pair height: two
                        // baselines, the first staff's lyric space and the second's rise.
                        mIndex += 2;
                        fixedLineBottom += pairHeight;
                    } else {
                        if (this.score.showTrackNames) {
                            drawText(canvas, drawLeftBar ? thisStaff.label : thisStaff.marking, 30.0f, this.layout.baseline / 2.0f + fixedLineBottom + 2.0f, this.labelFont, 8.0f);
                        }
                        mIndex++;
                        // A single staff advances by its baseline, lyric space and tab height, the
                        // same amounts topY used.
                        fixedLineBottom = this.layout.baseline + tieSpace + (int) tabHeights[mIndex - 1] + fixedLineBottom;
                    }
                }
                // Advance the bar number by the bars this row shows
                for (ColumnGroup mColumn : rowColumns) {
                    boolean counted = false;
                    for (Measure m : (List<Measure>) mColumn.measures) {
                        if (m.playable && m.repeatCount > 0) {
                            startBar += m.repeatCount;
                            counted = true;
                            break;
                        } else if (m.continued && m.repeatCount > 0) {
                            startBar += m.repeatCount;
                            counted = true;
                            break;
                        }
                    }
                    if (!counted) {
                        startBar++;
                    }
                }
            }
            // The footer is centered 32 above the page bottom, the score name 22 above it and the
            // 1-based page number 12 above it.
            if (this.score.footer != null && this.score.footer.length() > 0) {
                float footerWidth = AppUtils.measureTextWidth(this.score.footer, this.labelFont, 8.0f);
                drawText(canvas, this.score.footer, (((float) this.pageWidth) - footerWidth) / 2.0f, (float) (this.pageHeight - 32), this.titleFont, 8.0f);
            }
            float position = AppUtils.measureTextWidth(this.score.name, this.labelFont, 8.0f);
            drawText(canvas, this.score.name, (((float) this.pageWidth) - position) / 2.0f, (float) (this.pageHeight - 22), this.titleFont, 8.0f);
            // page is incremented before drawing the number, so the first page shows 1.
            page++;
            drawText(canvas, "" + page, (float) ((this.pageWidth / 2) - 4), (float) (this.pageHeight - 12), this.labelFont, 10.0f);
            this.document.finishPage(pdfPage);
        }
        // A failed write is printed and rethrown, so the export is not reported as done. The
        // document is always closed and cleared, and the next render() creates a new one.
        try {
            this.document.writeTo(this.output);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            this.document.close();
            this.document = null;
        }
    }
}
