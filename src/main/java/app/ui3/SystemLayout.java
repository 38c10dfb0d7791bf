/*
 * Lays a score's staves out into lines of measures. layoutLines gathers the measures that share a
 * bar index across all staves into a row and fills a staff's empty or missing measure from another
 * measure in that row. It then passes each row to layoutMeasure, which returns a ColumnGroup
 * holding the header, the note columns and their x positions and widths. Each group joins the
 * current line while it fits the width that is left, and otherwise starts a new line; a ghost
 * measure also forces a break after its row. Every line except the last is then stretched to its
 * target width by spreading the free space over its note columns. findSlur and findTuplet map a
 * chord back to the beam group or rule built for its measure, and applyHighlight marks entries
 * found in the highlight lists.
 */
package app.ui3;

import android.graphics.Typeface;

import notation.NotationUtils;
import app.model.Accidental;
import app.model.BarlineType;
import app.model.Bar;
import app.model.Chord;
import app.model.Mood;
import app.model.NoteType;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Note;
import app.model.Score;
import music.Localization;
import app.model.Staff;

import com.sc.scorecreator.render.ui.UIMusicStaff;

import app.util.DurationKind;
import app.util.ListUtils;

import app.layout.Annotation;
import app.layout.BeamGroup;
import app.layout.BeamRule;
import app.layout.ColumnGroup;
import app.layout.Group;
import app.layout.NoteEntry;
import app.layout.Notehead;
import app.layout.TextLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.input.AppUtils;
import app.export.StaffRenderer;

/**
 * Holds one layout pass over the score. All fields except lockedBreaks are fixed at construction,
 * so a new instance is needed when any of the inputs change.
 */
public final class SystemLayout {
    /**
     * Chords whose entries get highlight 1, matched by identity against each entry's own chord in
     * applyHighlight. When null, no entry is matched this way.
     */
    public final List highlights;
    /**
     * Chords whose child entries get highlight 1, tested with contains against each child's chord
     * in applyHighlight. When null, this check is skipped.
     */
    public final List markedEvents;
    /**
     * Picks score.tracks over score.altTracks, StaffRenderer text widths over UIMusicStaff ones,
     * and a unit of 1 over AppSettings.density throughout the layout.
     */
    public final boolean tabMode;
    public final Score score;
    /**
     * Width available to the first line; layoutLines starts its remaining space from it and uses
     * it as the first line's stretch target.
     */
    public final float startX;
    /**
     * Width of every line after the first, used both for fitting measures and as the stretch
     * target.
     */
    public final float maxWidth;
    /**
     * Lead space before the header when a repeat start falls mid-line, added to a group's width
     * when it ends a repeat, and passed on to NotationUtils.buildNoteLayout.
     */
    public final float indent;
    /**
     * Spacing unit for the header (label offset, repeat position), the 1.2 * gap column floor and
     * the one-gap widening of narrow columns.
     */
    public final float gap;
    /**
     * First bar index laid out. A time signature is forced only when this is 0, and a value above
     * 0 compares the first row against the bar before it.
     */
    public final int startIndex;
    /**
     * Base column spacing that the shortest note value scales, and the source of the minimum lead
     * space width / 3.
     */
    public final float width;
    /**
     * Copied from AppSettings.noteSpaceScale once, so later changes to that setting do not affect
     * an instance already built.
     */
    public final float scale;
    /**
     * When true, ghost measures neither force a line break nor reserve ghostSpace, both while
     * packing and while stretching.
     */
    public boolean lockedBreaks;

    public SystemLayout(boolean tabMode, Score score, float startX, float maxWidth, float indent, float gap, int startIndex, float width, ArrayList highlights, ArrayList markedEvents, ArrayList unusedList) {
        this.tabMode = tabMode;
        this.score = score;
        this.startX = startX;
        this.maxWidth = maxWidth;
        this.indent = indent;
        this.gap = gap;
        this.startIndex = startIndex;
        this.width = width;
        this.scale = AppSettings.noteSpaceScale;
        this.highlights = highlights;
        this.markedEvents = markedEvents;
        this.lockedBreaks = false;
        new ArrayList();
    }

    /**
     * Finds the beam group that covers a chord. groups and auxGroups are indexed in step with
     * measures, one list per staff, as layoutMeasure builds beamGroups and auxBeamGroups. A chord
     * is looked up by its index in notes (voice 1) or auxNotes (voice 2) of the measure that holds
     * it. Returns the first group whose inclusive start..end range holds that index, or null when
     * none does.
     */
    public static BeamGroup findSlur(Chord chord, List measures, ArrayList groups, ArrayList auxGroups) {
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = (Measure) measures.get(i);
            if (measure.notes.contains(chord)) {
                int indexOf = measure.notes.indexOf(chord);
                for (BeamGroup beamGroup : (List<BeamGroup>) groups.get(i)) {
                    // Inclusive on both ends: a group with start 2 and end 4 covers the chords at
                    // indices 2, 3 and 4.
                    if (beamGroup.start <= indexOf && beamGroup.end >= indexOf) {
                        return beamGroup;
                    }
                }
            }
            // Checked even when the chord was found in notes without a matching group, so a chord
            // in both lists can still match through the voice-2 groups.
            if (measure.auxNotes.contains(chord)) {
                int indexOf2 = measure.auxNotes.indexOf(chord);
                for (BeamGroup beamGroup2 : (List<BeamGroup>) auxGroups.get(i)) {
                    if (beamGroup2.start <= indexOf2 && beamGroup2.end >= indexOf2) {
                        return beamGroup2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as findSlur, run over the BeamRule lists. In layoutMeasure those lists keep only
     * the rules that were not turned into beam groups.
     */
    public static BeamRule findTuplet(Chord chord, List measures, ArrayList rules, ArrayList auxRules) {
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = (Measure) measures.get(i);
            if (measure.notes.contains(chord)) {
                int indexOf = measure.notes.indexOf(chord);
                for (BeamRule beamRule : (List<BeamRule>) rules.get(i)) {
                    if (beamRule.start <= indexOf && beamRule.end >= indexOf) {
                        return beamRule;
                    }
                }
            }
            if (measure.auxNotes.contains(chord)) {
                int indexOf2 = measure.auxNotes.indexOf(chord);
                for (BeamRule beamRule2 : (List<BeamRule>) auxRules.get(i)) {
                    if (beamRule2.start <= indexOf2 && beamRule2.end >= indexOf2) {
                        return beamRule2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lays out one row of measures, one per staff at the same bar index, into a ColumnGroup.
     * showTimeSignature forces a time signature annotation on every staff. lineStart makes the
     * header repeat the clef and key. lastMeasure doubles the space after each column outside tab
     * mode. Each column's x is built up from its start x, grace notes, head overlaps, sign columns
     * and lyric overflow; the column's space then sets where the next column starts.
     */
    public final ColumnGroup layoutMeasure(List measures, boolean showTimeSignature, boolean lineStart, boolean lastMeasure, int measureIndex) {
        // Each element is one note column: a list indexed by staff that holds a Chord, a Bar
        // pairing two voice items, or null.
        ArrayList splitVoiceLayers = Localization.splitVoiceLayers(measureIndex, measures, false);
        ArrayList xPositions = new ArrayList();
        ArrayList noteColumns = new ArrayList();
        new ArrayList();
        ArrayList labels = new ArrayList();
        ArrayList annotations = new ArrayList();
        boolean repeatEnd;
        boolean repeatStart;
        // Repeat flags come from the first staff's measure only, and an empty row has neither.
        if (measures.size() > 0) {
            Measure firstMeasure = (Measure) measures.get(0);
            repeatStart = firstMeasure.repeatStart;
            repeatEnd = firstMeasure.repeatEnd;
        } else {
            repeatEnd = false;
            repeatStart = false;
        }
        ArrayList beamGroups = new ArrayList();
        ArrayList beamRules = new ArrayList();
        ArrayList beamedChords = new ArrayList();
        ArrayList auxBeamGroups = new ArrayList();
        ArrayList auxBeamRules = new ArrayList();
        ArrayList auxBeamedChords = new ArrayList();
        float indent = this.indent;
        float leadX;
        // A repeat start in the middle of a line reserves indent before the header. At a line
        // start the repeat is placed after the header instead (repeatX below).
        if (!lineStart && repeatStart) {
            leadX = indent;
        } else {
            leadX = 0.0f;
        }
        float width = this.width;
        boolean tabMode = this.tabMode;
        float minSpace;
        // Minimum space between the header and the first column. Example: width 30 gives 10 in tab
        // mode, which the floor raises to 13; outside tab mode the floor is 18 * density.
        if (tabMode) {
            minSpace = Math.max(13.0f, width / 3.0f);
        } else {
            minSpace = Math.max(AppSettings.density * 18.0f, width / 3.0f);
        }
        boolean hasHeader = false;
        Score score = this.score;
        for (int staffIndex = 0; staffIndex < measures.size(); staffIndex++) {
            Measure measure = (Measure) measures.get(staffIndex);
            Staff staff = (Staff) (tabMode ? score.tracks : score.altTracks).get(staffIndex);
            // Voice 1 beam rules; the same list object is stored in beamRules, so the removeAll
            // below also changes what findTuplet later searches.
            ArrayList collectBeams = Localization.collectBeams(measure, 1);
            beamRules.add(collectBeams);
            ArrayList shortRules = new ArrayList();
            for (Object o : collectBeams) {
                BeamRule beamRule = (BeamRule) o;
                // only rules whose chords are all shorter than a quarter are beamed
                boolean allShort = true;
                for (int chordIndex = beamRule.start; chordIndex <= beamRule.end; chordIndex++) {
                    if (!((Chord) measure.notes.get(chordIndex)).isShorterThanQuarter()) {
                        allShort = false;
                        break;
                    }
                }
                if (allShort) {
                    shortRules.add(beamRule);
                }
            }
            // Leaves in collectBeams, and so in beamRules, only the rules with at least one chord
            // of a quarter or longer; these become the rules findTuplet returns.
            collectBeams.removeAll(shortRules);
            // Builds the beam groups from the all-short rules using the staff's stem direction.
            ArrayList computeBeamGroups = Localization.computeBeamGroups(measure, shortRules, staff.stemsUp, 1);
            beamGroups.add(computeBeamGroups);
            for (Object o : computeBeamGroups) {
                BeamGroup beamGroup = (BeamGroup) o;
                for (int chordIndex = beamGroup.start; chordIndex <= beamGroup.end; chordIndex++) {
                    beamedChords.add((Chord) measure.notes.get(chordIndex));
                }
            }
            // Same beaming pass for voice 2, indexed into measure.auxNotes and stored in the aux
            // lists.
            ArrayList collectBeams2 = Localization.collectBeams(measure, 2);
            auxBeamRules.add(collectBeams2);
            ArrayList auxShortRules = new ArrayList();
            for (Object o : collectBeams2) {
                BeamRule beamRule2 = (BeamRule) o;
                boolean allShort = true;
                for (int chordIndex = beamRule2.start; chordIndex <= beamRule2.end; chordIndex++) {
                    if (!((Chord) measure.auxNotes.get(chordIndex)).isShorterThanQuarter()) {
                        allShort = false;
                        break;
                    }
                }
                if (allShort) {
                    auxShortRules.add(beamRule2);
                }
            }
            collectBeams2.removeAll(auxShortRules);
            ArrayList computeBeamGroups2 = Localization.computeBeamGroups(measure, auxShortRules, staff.stemsUp, 2);
            auxBeamGroups.add(computeBeamGroups2);
            for (Object o : computeBeamGroups2) {
                BeamGroup beamGroup2 = (BeamGroup) o;
                for (int chordIndex = beamGroup2.start; chordIndex <= beamGroup2.end; chordIndex++) {
                    auxBeamedChords.add((Chord) measure.auxNotes.get(chordIndex));
                }
            }
            String headerText;
            // At a line start the label opens with an apostrophe and the clef character for the
            // staff's instrument. Mid-line a clef character, built with Instrument.GUITAR, appears
            // only when the clef differs from the previous measure's.
            if (lineStart) {
                headerText = "'" + AdSignalUtils.toneChar(measure.staffType, staff.instrument);
            } else {
                Measure previousMeasure = score.previousMeasure(measure);
                if (previousMeasure != null && measure.staffType != previousMeasure.staffType) {
                    headerText = "" + AdSignalUtils.toneChar(measure.staffType, Instrument.GUITAR);
                } else {
                    headerText = "";
                }
            }
            // At a line start the key letter is always appended. Mid-line a key change appends the
            // new key's letter, or, when the new key is KeySignature.NO_ACCIDENTALS, the glyph
            // built from the previous key.
            if (lineStart) {
                headerText = ListUtils.builderOf(headerText).append(AdSignalUtils.getLetterForKey(measure.getAccidentals(), measure.staffType)).toString();
            } else {
                Measure previousMeasure2 = score.previousMeasure(measure);
                if (previousMeasure2 != null && measure.getAccidentals() != previousMeasure2.getAccidentals()) {
                    if (measure.getAccidentals() != KeySignature.NO_ACCIDENTALS) {
                        headerText = ListUtils.builderOf(headerText).append(AdSignalUtils.getLetterForKey(measure.getAccidentals(), measure.staffType)).toString();
                    } else {
                        headerText = ListUtils.builderOf(headerText).append(AdSignalUtils.getGlyphForTone(previousMeasure2.getAccidentals(), measure.staffType)).toString();
                    }
                }
            }
            // One label per staff even when its text stays null, so labels stay index-aligned with
            // measures.
            TextLabel textLabel = new TextLabel();
            labels.add(textLabel);
            if (headerText.length() > 0) {
                textLabel.text = headerText;
                hasHeader = true;
            }
            Annotation annotation;
            // A time signature with a special character is drawn as that one character. Any other
            // is drawn as two stacked strings: numerator on the left text, denominator on the
            // right.
            if (showTimeSignature) {
                annotation = new Annotation();
                char specialChar = AdSignalUtils.getSpecialChar(score.timeSignature);
                if (specialChar != '\0') {
                    annotation.text = ListUtils.appendChar("", specialChar);
                } else {
                    annotation.leftText = AdSignalUtils.encodeTwoDigits(score.timeSignature.numerator);
                    annotation.rightText = AdSignalUtils.encodeLogChar(score.timeSignature.denominator);
                }
                hasHeader = true;
            } else {
                Measure previousMeasure3 = score.previousMeasure(measure);
                int indexOfMeasure = score.indexOfMeasure(previousMeasure3);
                // Reads as (pickup && previous is measure 0) || no previous || same signature. Any
                // of these leaves the staff without a mid-line time signature.
                if (score.pickupTimeSignature != null && indexOfMeasure == 0 || previousMeasure3 == null || measure.timeSignature.equals(previousMeasure3.timeSignature)) {
                    annotation = null;
                } else {
                    annotation = new Annotation();
                    char specialChar2 = AdSignalUtils.getSpecialChar(measure.timeSignature);
                    if (specialChar2 != '\0') {
                        annotation.text = ListUtils.appendChar("", specialChar2);
                    } else {
                        annotation.leftText = AdSignalUtils.encodeTwoDigits(measure.timeSignature.numerator);
                        annotation.rightText = AdSignalUtils.encodeLogChar(measure.timeSignature.denominator);
                    }
                    hasHeader = true;
                }
            }
            // A null entry keeps annotations index-aligned with the staves.
            annotations.add(annotation);
        }
        float gap = this.gap;
        // Mid-line headers start one gap after leadX so they clear the preceding barline area. At
        // a line start, labels begin at leadX.
        float labelX = hasHeader && !lineStart ? leadX + gap : leadX;
        float textSize = score.format.height;
        float headerWidth = 0.0f;
        // Each staff's header width is its clef/key width plus its time signature width. The
        // widest staff sets headerWidth, so every staff's notes start at the same x.
        for (int staffIndex = 0; staffIndex < labels.size(); staffIndex++) {
            TextLabel textLabel2 = (TextLabel) labels.get(staffIndex);
            if (hasHeader) {
                // Label x is only set once some staff has header content; otherwise labels keep
                // their default x.
                textLabel2.x = labelX;
            }
            String labelText = textLabel2.text;
            float itemWidth;
            if (labelText != null && labelText.length() > 0) {
                // As wide as the staff draws the clef and key that the label stands for.
                Measure measure = (Measure) measures.get(staffIndex);
                itemWidth = UIMusicStaff.signatureWidth(measure, score.previousMeasure(measure), lineStart, textSize, tabMode ? 1.0f : AppSettings.density);
            } else {
                itemWidth = 0.0f;
            }
            if (annotations.get(staffIndex) != null) {
                Annotation annotation3 = (Annotation) annotations.get(staffIndex);
                String annotationText = annotation3.text;
                if (annotationText != null) {
                    itemWidth += tabMode ? StaffRenderer.measureTextWidth(annotationText, score.format.height) : UIMusicStaff.measureTextWidth(annotationText, score.format.height);
                } else {
                    itemWidth += Math.max(tabMode ? StaffRenderer.measureTextWidth(annotation3.leftText, textSize) : UIMusicStaff.measureTextWidth(annotation3.leftText, textSize),
                            tabMode ? StaffRenderer.measureTextWidth(annotation3.rightText, textSize) : UIMusicStaff.measureTextWidth(annotation3.rightText, textSize));
                }
            }
            if (itemWidth > 0.0f) {
                headerWidth = Math.max(headerWidth, itemWidth);
                hasHeader = true;
            }
        }
        float x;
        float labelEnd;
        float repeatX;
        // Example: labelX 0, headerWidth 40, gap 5, minSpace 10. A line start with a repeat puts
        // the repeat at 45 and notes at 60; without a repeat, notes start at 50.
        if (lineStart) {
            labelEnd = labelX + headerWidth;
            if (repeatStart) {
                repeatX = labelEnd + gap;
                x = repeatX + gap + minSpace;
            } else {
                x = labelEnd + minSpace;
                repeatX = 0.0f;
            }
        } else if (!hasHeader) {
            // With no header at all, labelEnd stays 0 and notes start minSpace after the lead
            // space.
            x = labelX + minSpace;
            labelEnd = 0.0f;
            repeatX = 0.0f;
        } else {
            labelEnd = labelX + headerWidth;
            x = labelEnd + minSpace;
            repeatX = 0.0f;
        }
        // Right-aligns each time signature to labelEnd. The left and right strings are aligned
        // separately, so a shorter numerator or denominator ends flush with the longer one.
        for (int staffIndex = 0; staffIndex < labels.size(); staffIndex++) {
            if (annotations.get(staffIndex) != null) {
                Annotation annotation4 = (Annotation) annotations.get(staffIndex);
                String annotationText = annotation4.text;
                if (annotationText != null) {
                    annotation4.x = labelEnd - (tabMode ? StaffRenderer.measureTextWidth(annotationText, score.format.height) : UIMusicStaff.measureTextWidth(annotationText, score.format.height));
                } else {
                    float measureTextWidth2 = tabMode ? StaffRenderer.measureTextWidth(annotation4.leftText, textSize) : UIMusicStaff.measureTextWidth(annotation4.leftText, textSize);
                    float measureTextWidth3 = tabMode ? StaffRenderer.measureTextWidth(annotation4.rightText, textSize) : UIMusicStaff.measureTextWidth(annotation4.rightText, textSize);
                    annotation4.leftX = labelEnd - measureTextWidth2;
                    annotation4.rightX = labelEnd - measureTextWidth3;
                }
            }
        }
        // Carried from one column to the next; set by a right-side overlap and consumed when the
        // next column starts.
        boolean extraGap = false;
        // The staff's half-space (UIMusicStaff.lineSpacing2) in this layout's units; a head is two.
        float halfSpace = 0.75f * score.format.height * (tabMode ? 1.0f : AppSettings.density);
        // Each pass places one column, then moves x past it to where the next column starts.
        for (int columnIndex = 0; columnIndex < splitVoiceLayers.size(); columnIndex++) {
            // The extra gap, a head's width, comes from a right-side overlap found in the previous
            // column.
            float columnX = x + (extraGap ? 2.0f * halfSpace : 0.0f);
            List column = (List) splitVoiceLayers.get(columnIndex);
            List nextColumn = columnIndex < splitVoiceLayers.size() - 1 ? (List) splitVoiceLayers.get(columnIndex + 1) : null;
            NoteType[] values = {NoteType.S64TH, NoteType.T32TH, NoteType.SIXTEENTH, NoteType.EIGHTH, NoteType.QUARTER, NoteType.HALF, NoteType.WHOLE};
            // shortest note value present in the column, quarter if none
            NoteType shortest = NoteType.QUARTER;
            valueSearch:
            for (NoteType value : values) {
                for (Object o : column) {
                    Chord chord = (Chord) o;
                    if (chord == null) {
                        continue;
                    }
                    boolean matches;
                    // Only items 0 and 1 of a Bar are examined, and a null item is skipped.
                    if (chord instanceof Bar) {
                        ArrayList items = ((Bar) chord).items;
                        Chord first = (Chord) items.get(0);
                        if (first != null && first.noteValue == value) {
                            matches = true;
                        } else {
                            Chord second = (Chord) items.get(1);
                            matches = second != null && second.noteValue == value;
                        }
                    } else {
                        matches = chord.noteValue == value;
                    }
                    if (matches) {
                        shortest = value;
                        break valueSearch;
                    }
                }
            }
            float scale = this.scale;
            float space;
            // The cases follow the declaration order of NoteType, not the order of the values
            // array above, so reordering that enum changes the spacing. Each step multiplies or
            // divides width by scale. With width 20 and scale 1.5: case 1 gives 30, case 2 gives
            // 20, case 3 gives 13.3 and case 4 gives 8.9.
            switch (shortest.ordinal()) {
                case 1:
                    space = width * scale;
                    break;
                case 2:
                    space = width;
                    break;
                case 3:
                    space = width / scale;
                    break;
                case 4:
                    space = width / scale / scale;
                    break;
                case 5:
                case 6:
                    space = width / scale / scale / scale;
                    break;
                default:
                    // Ordinal 0 and any ordinal past 6 land here. With width 20 and scale 1.5 that
                    // gives 45.
                    space = width * scale * scale;
                    break;
            }
            // Floor for any column. Example: gap 10 raises a computed 8.9 to 12.
            float columnSpace = Math.max(1.2f * gap, space);
            boolean hasAccidental = false;
            // Looks ahead at the next column only: one note with any accidental, on any staff or
            // voice, sets hasAccidental.
            if (nextColumn != null) {
                accidentalSearch:
                for (Object o : nextColumn) {
                    Chord chord2 = (Chord) o;
                    if (chord2 == null) {
                        continue;
                    }
                    if (chord2 instanceof Bar) {
                        for (Object item : ((Bar) chord2).items) {
                            Chord chord3 = (Chord) item;
                            if (chord3 == null) {
                                continue;
                            }
                            for (Object note : chord3.notes) {
                                if (((Note) note).accidental != Accidental.NONE) {
                                    hasAccidental = true;
                                    break accidentalSearch;
                                }
                            }
                        }
                    } else {
                        for (Object note : chord2.notes) {
                            if (((Note) note).accidental != Accidental.NONE) {
                                hasAccidental = true;
                                break accidentalSearch;
                            }
                        }
                    }
                }
            }
            // Only columns narrower than two gaps are widened, and by at most one gap. An
            // accidental in the next column is tried first, then an unbeamed flagged note, then
            // the dot check.
            if (columnSpace < gap * 2.0f) {
                boolean widened;
                if (hasAccidental) {
                    columnSpace += gap;
                    widened = true;
                } else {
                    widened = false;
                }
                if (!widened) {
                    boolean hasFlag = false;
                    flagSearch:
                    for (Object o : column) {
                        Chord chord4 = (Chord) o;
                        if (chord4 == null) {
                            continue;
                        }
                        if (chord4 instanceof Bar) {
                            for (Object item : ((Bar) chord4).items) {
                                Chord chord5 = (Chord) item;
                                if (chord5 != null && findSlur(chord5, measures, beamGroups, auxBeamGroups) == null) {
                                    NoteType noteValue3 = chord5.noteValue;
                                    if (noteValue3 == NoteType.EIGHTH || noteValue3 == NoteType.SIXTEENTH || noteValue3 == NoteType.T32TH || noteValue3 == NoteType.S64TH) {
                                        // In a Bar, the first unbeamed flagged item decides.
                                        // It counts only if it is on layer 1, and the search stops
                                        // there either way.
                                        hasFlag = chord5.layer == 1;
                                        break flagSearch;
                                    }
                                }
                            }
                            continue;
                        }
                        if (findSlur(chord4, measures, beamGroups, auxBeamGroups) != null) {
                            continue;
                        }
                        NoteType noteValue4 = chord4.noteValue;
                        // A non-Bar chord counts only when it is unbeamed, has one of the four
                        // flagged values and passes fitsClef for its own measure's staffType.
                        if ((noteValue4 == NoteType.EIGHTH || noteValue4 == NoteType.SIXTEENTH || noteValue4 == NoteType.T32TH || noteValue4 == NoteType.S64TH) && chord4.fitsClef(chord4.bar.staffType)) {
                            hasFlag = true;
                            break;
                        }
                    }
                    if (hasFlag) {
                        columnSpace += gap;
                        widened = true;
                    }
                }
                if (!widened) {
                    boolean needsExtraSpace = false;
                    dotSearch:
                    for (Object o : column) {
                        Chord chord6 = (Chord) o;
                        if (chord6 == null) {
                            continue;
                        }
                        if (chord6 instanceof Bar) {
                            for (Object item : ((Bar) chord6).items) {
                                Chord chord7 = (Chord) item;
                                if (chord7 != null && chord7.dotCount != 1) {
                                    needsExtraSpace = true;
                                    break dotSearch;
                                }
                            }
                            continue;
                        }
                        if (chord6.dotCount != 1) {
                            needsExtraSpace = true;
                            break;
                        }
                    }
                    if (needsExtraSpace) {
                        columnSpace += gap;
                    }
                }
            }
            // Before a chord with signs the column holds its heads (2 half-spaces wide), their dots
            // or the flag of an unbeamed note with its stem up (as the flag search above reckons it),
            // a head's width past the head, and the next chord's nearest sign column, which stands
            // 2.4 half-spaces before its head, with the 0.4 a sign keeps from its own head between
            // (UIMusicStaff.drawNoteHeads); its further sign columns move the next chord's notes
            // (noteStart).
            if (hasAccidental) {
                // Example with halfSpace 9: a dot count of 1 gives 9 * (4.8 + 1.35) = 55.35, and
                // an unbeamed flagged note gives 9 * 6.8 = 61.2. The larger of the two extras is
                // used, and the result never shrinks columnSpace.
                int dots = 0;
                boolean flag = false;
                for (Object o : column) {
                    for (Object item : o instanceof Bar ? ((Bar) o).items : Collections.singletonList(o)) {
                        Chord chord = (Chord) item;
                        dots = chord == null ? dots : Math.max(dots, DurationKind.ordinal(chord.dotCount));
                        // A Bar item qualifies for the flag by being on layer 1, and a single
                        // chord by passing fitsClef. Rests and chords inside a beam group never
                        // qualify.
                        flag |= chord != null && !chord.isRest() && chord.noteValue.ordinal() > NoteType.QUARTER.ordinal() && (o instanceof Bar ? chord.layer == 1 : chord.fitsClef(chord.bar.staffType)) && findSlur(chord, measures, beamGroups, auxBeamGroups) == null;
                    }
                }
                columnSpace = Math.max(columnSpace, halfSpace * (4.8f + Math.max(flag ? 2.0f : 0.0f, dots > 0 ? 0.15f + 1.2f * dots : 0.0f)));
            }
            // The largest grace note count of any chord or Bar item in the column; grace notes are
            // laid out before the main notes.
            int graceCount = 0;
            for (Object o : column) {
                Chord chord8 = (Chord) o;
                if (chord8 != null) {
                    if (chord8 instanceof Bar) {
                        ArrayList items = ((Bar) chord8).items;
                        Chord first = (Chord) items.get(0);
                        if (first != null) {
                            List graceNotes = first.graceNotes;
                            if (graceNotes != null) {
                                graceCount = Math.max(graceCount, graceNotes.size());
                            }
                        }
                        Chord second = (Chord) items.get(1);
                        if (second != null) {
                            List graceNotes = second.graceNotes;
                            if (graceNotes != null) {
                                graceCount = Math.max(graceCount, graceNotes.size());
                            }
                        }
                        continue;
                    }
                    List graceNotes = chord8.graceNotes;
                    if (graceNotes != null) {
                        graceCount = Math.max(graceCount, graceNotes.size());
                    }
                }
            }
            // Tab mode reserves 7 units per grace note. Otherwise each takes 10 * density, so 2
            // grace notes at density 2 take 40.
            float graceWidth = graceCount;
            float graceUnit;
            if (tabMode) {
                graceUnit = 7.0f;
            } else {
                graceWidth *= 10.0f;
                graceUnit = AppSettings.density;
            }
            float noteX = columnX + graceWidth * graceUnit;
            boolean leftOverlap = false;
            boolean rightOverlap = false;
            for (int staffIndex = 0; staffIndex < column.size(); staffIndex++) {
                Chord chord9 = (Chord) column.get(staffIndex);
                Staff staff = (Staff) (tabMode ? score.tracks : score.altTracks).get(staffIndex);
                Measure measure = (Measure) measures.get(staffIndex);
                boolean drum = staff.instrument == Instrument.DRUM;
                if (chord9 != null) {
                    // Within a Bar, an overlap on the first item marks the right side and an
                    // overlap on the second marks the left side.
                    if (chord9 instanceof Bar) {
                        ArrayList items = ((Bar) chord9).items;
                        Chord first = (Chord) items.get(0);
                        if (first != null && first.hasOverlap(drum)) {
                            rightOverlap = true;
                        }
                        Chord second = (Chord) items.get(1);
                        if (second == null || !second.hasOverlap(drum)) {
                            continue;
                        }
                    } else {
                        if (!chord9.hasOverlap(drum)) {
                            continue;
                        }
                        // For a single chord with an overlap: when it is in a beam group the
                        // group's flipped flag decides the side. When it is unbeamed, anything but
                        // a whole note that passes fitsClef goes to the right, and every other
                        // case to the left.
                        BeamGroup beamGroup = findSlur(chord9, measures, beamGroups, null);
                        if (beamGroup != null ? beamGroup.flipped : chord9.noteValue != NoteType.WHOLE && chord9.fitsClef(measure.staffType)) {
                            rightOverlap = true;
                            continue;
                        }
                    }
                    leftOverlap = true;
                }
            }
            // 1: overlap on the left, 2: on the right, 3: both
            int overlapMode;
            if (leftOverlap && rightOverlap) {
                overlapMode = 3;
            } else if (leftOverlap) {
                overlapMode = 1;
            } else if (rightOverlap) {
                overlapMode = 2;
            } else {
                overlapMode = 0;
            }
            // A left overlap pushes this column's notes right by the width of the head drawn aside
            // (UIMusicStaff.drawNoteHeads). A right overlap instead sets extraGap, which adds that
            // width to the start of the next column.
            if (overlapMode == 1 || overlapMode == 3) {
                noteX += 2.0f * halfSpace;
            }
            if (overlapMode != 2 && overlapMode != 3) {
                extraGap = false;
            } else {
                extraGap = true;
            }
            // The largest count of close notes among the column's chords and Bar items, read as
            // the number of extra sign columns.
            int closeNotes = 0;
            for (int staffIndex = 0; staffIndex < column.size(); staffIndex++) {
                Chord chord10 = (Chord) column.get(staffIndex);
                if (chord10 != null) {
                    if (chord10 instanceof Bar) {
                        ArrayList items = ((Bar) chord10).items;
                        Chord first = (Chord) items.get(0);
                        if (first != null) {
                            closeNotes = Math.max(closeNotes, first.countCloseNotes());
                        }
                        Chord second = (Chord) items.get(1);
                        if (second != null) {
                            closeNotes = Math.max(closeNotes, second.countCloseNotes());
                        }
                    } else {
                        closeNotes = Math.max(closeNotes, chord10.countCloseNotes());
                    }
                }
            }
            // Each sign column past the first of a chord in the column moves the note start right
            // by a column's width: 2.2 half-spaces (UIMusicStaff.drawNoteHeads).
            float noteStart = closeNotes * 2.2f * halfSpace + noteX;
            // Lyric size comes from score.format.left, cut to three quarters in tab mode and
            // scaled by the unit.
            float labelSize = score.format.left;
            float unit;
            if (tabMode) {
                unit = 1.0f;
            } else {
                unit = AppSettings.density;
            }
            Typeface typeface;
            if (tabMode) {
                typeface = NotationFontMetrics.getInstance().getCarlitoForStyle(false, false);
            } else {
                typeface = Typeface.DEFAULT;
            }
            if (tabMode) {
                labelSize *= 0.75f;
            }
            // The widest lyric of any chord in the column sets lyricWidth.
            float lyricWidth = 0.0f;
            // Only the first item of a Bar contributes lyric width.
            for (Object o : column) {
                Chord chord11 = (Chord) o;
                if (chord11 != null) {
                    if (chord11 instanceof Bar) {
                        Chord chord12 = (Chord) ((Bar) chord11).items.get(0);
                        if (chord12 != null) {
                            for (Object lyric : chord12.lyrics) {
                                lyricWidth = Math.max(lyricWidth, AppUtils.measureTextWidth((String) lyric, typeface, labelSize * unit));
                            }
                        }
                    } else {
                        for (Object lyric : chord11.lyrics) {
                            lyricWidth = Math.max(lyricWidth, AppUtils.measureTextWidth((String) lyric, typeface, labelSize * unit));
                        }
                    }
                }
            }
            // On the page the chord names above the upper voice take room as the lyrics do: each
            // is drawn centred on its note at the page's chord name size (StaffRenderer).
            for (Object o : column) {
                Chord upper = o instanceof Bar ? (Chord) ((Bar) o).items.get(0) : (Chord) o;
                if (tabMode && upper != null && upper.extras != null) {
                    lyricWidth = Math.max(lyricWidth, AppUtils.measureTextWidth(upper.extras.toString(), NotationFontMetrics.getInstance().getChordTypeface(), score.format.top * 0.75f));
                }
            }
            // Lyrics need their width plus padding on both sides: 2 each side in tab mode, 3 *
            // density otherwise.
            float padding;
            if (tabMode) {
                padding = 2.0f;
            } else {
                padding = 3.0f;
            }
            if (!tabMode) {
                padding *= AppSettings.density;
            }
            float needed = padding * 2.0f + lyricWidth;
            float available = columnSpace * unit;
            float overflow;
            // Example in tab mode: lyric width 40, padding 2 and columnSpace 30 give needed 44,
            // available 30 and overflow 14.
            if (needed > available) {
                overflow = needed - available + 0.0f;
            } else {
                overflow = 0.0f;
            }
            // lyrics wider than the column push the notes right by half the overflow
            if (overflow > 0.0f) {
                noteStart = overflow / 2.0f + noteStart;
            }
            NotationFontMetrics.getInstance();
            // Glyph size handed to buildNoteLayout: height * 0.5625 in tab mode, height * 0.75 *
            // density otherwise.
            float noteTextSize;
            float factor;
            if (tabMode) {
                noteTextSize = score.format.height;
                factor = 0.5625f;
            } else {
                noteTextSize = score.format.height * 0.75f;
                factor = AppSettings.density;
            }
            float glyphSize = noteTextSize * factor;
            ArrayList entries = new ArrayList();
            // Builds one entry per staff, in column order. An empty slot becomes an empty
            // NoteEntry at noteStart, a Bar becomes a Group of two entries, a chord with notes
            // becomes a built layout, and a chord with no notes becomes null.
            for (Object o : column) {
                Chord chord13 = (Chord) o;
                NoteEntry noteEntry;
                if (chord13 == null) {
                    noteEntry = new NoteEntry();
                    noteEntry.x = noteStart;
                } else {
                    // The clef comes from the measure at the chord's position in the column.
                    // indexOf returns the first equal element.
                    Mood clef = ((Measure) measures.get(column.indexOf(chord13))).staffType;
                    if (chord13 instanceof Bar) {
                        ArrayList items = ((Bar) chord13).items;
                        Chord chord14 = (Chord) items.get(0);
                        Chord chord15 = (Chord) items.get(1);
                        ArrayList notes;
                        NoteEntry firstEntry;
                        if (chord14 != null && (notes = chord14.notes) != null && !notes.isEmpty()) {
                            BeamGroup beamGroup = findSlur(chord14, measures, beamGroups, auxBeamGroups);
                            BeamRule beamRule = findTuplet(chord14, measures, beamRules, auxBeamRules);
                            Measure bar = chord14.bar;
                            boolean hasAuxNotes = bar != null && bar.auxNotes.size() > 0;
                            // The first Bar item is built with the second as its partner. It
                            // passes whether its own measure has voice-2 notes, and true for the
                            // flag that the second item gets as false.
                            firstEntry = NotationUtils.buildNoteLayout(chord14, chord15, clef, noteStart, beamGroup, beamRule, hasAuxNotes, true, this.indent, this.gap, glyphSize, this.tabMode);
                            applyHighlight(firstEntry);
                        } else {
                            firstEntry = new NoteEntry();
                            firstEntry.x = noteStart;
                        }
                        ArrayList notes2;
                        NoteEntry secondEntry;
                        if (chord15 != null && (notes2 = chord15.notes) != null && !notes2.isEmpty()) {
                            BeamGroup beamGroup = findSlur(chord15, measures, beamGroups, auxBeamGroups);
                            BeamRule beamRule = findTuplet(chord15, measures, beamRules, auxBeamRules);
                            secondEntry = NotationUtils.buildNoteLayout(chord15, chord14, clef, noteStart, beamGroup, beamRule, true, false, this.indent, this.gap, glyphSize, this.tabMode);
                            applyHighlight(secondEntry);
                        } else {
                            secondEntry = new NoteEntry();
                            secondEntry.x = noteStart;
                        }
                        Group group = new Group();
                        group.entries = new ArrayList();
                        group.entries.add(firstEntry);
                        group.entries.add(secondEntry);
                        noteEntry = group;
                    } else {
                        ArrayList notes = chord13.notes;
                        if (notes != null && notes.size() > 0) {
                            // Single chords are looked up in the voice-1 lists only, since null is
                            // passed for the aux lists.
                            BeamGroup beamGroup = findSlur(chord13, measures, beamGroups, null);
                            BeamRule beamRule = findTuplet(chord13, measures, beamRules, null);
                            noteEntry = NotationUtils.buildNoteLayout(chord13, null, clef, noteStart, beamGroup, beamRule, false, true, this.indent, this.gap, glyphSize, this.tabMode);
                            applyHighlight(noteEntry);
                        } else {
                            noteEntry = null;
                        }
                    }
                }
                entries.add(noteEntry);
            }
            // The second half of the overflow is added after the entries were built. In the
            // example with overflow 14, entries sit 7 to the right while the recorded position and
            // the next column start 14 to the right.
            if (overflow > 0.0f) {
                noteStart = overflow / 2.0f + noteStart;
            }
            noteColumns.add(entries);
            xPositions.add(Float.valueOf(noteStart));
            // The next column starts one columnSpace after this column's notes; outside tab mode
            // the last measure leaves a second columnSpace after each column.
            x = noteStart + columnSpace;
            if (!tabMode && lastMeasure) {
                x += columnSpace;
            }
        }
        if (splitVoiceLayers.size() == 0) {
            // A measure with no columns still takes 20 * density beyond its header.
            x += AppSettings.density * 20.0f;
        }
        ColumnGroup columnGroup = new ColumnGroup();
        columnGroup.measures = measures;
        columnGroup.beamGroups = beamGroups;
        columnGroup.beamRules = beamRules;
        columnGroup.auxBeamGroups = auxBeamGroups;
        columnGroup.auxBeamRules = auxBeamRules;
        if (labels.size() > 0) {
            columnGroup.labels = labels;
        }
        if (annotations.size() > 0) {
            columnGroup.annotations = annotations;
        }
        columnGroup.noteColumns = noteColumns;
        // labelY receives the header's right edge (labelEnd), and auxY receives the repeat start's
        // x (0 when there is none).
        columnGroup.labelY = labelEnd;
        columnGroup.auxY = repeatX;
        columnGroup.width = x;
        columnGroup.xPositions = xPositions;
        // A repeat end adds indent to the group's width.
        if (repeatEnd) {
            columnGroup.width = x + indent;
        }
        return columnGroup;
    }

    /**
     * Returns the lines, each a list of ColumnGroups. The rows it builds fill blank or missing
     * measures in place, so the Measure objects in the staves' bars can be changed.
     */
    public final ArrayList layoutLines() {
        Score score = this.score;
        boolean tabMode = this.tabMode;
        ArrayList staves;
        if (!tabMode) {
            staves = score.altTracks;
        } else {
            staves = score.tracks;
        }
        // measureCount is the longest staff's bar count, so shorter staves get filler measures for
        // the remaining bar indices.
        ArrayList staffBars = new ArrayList();
        int measureCount = 0;
        for (Object o : staves) {
            Staff staff = (Staff) o;
            staffBars.add(staff.bars);
            measureCount = Math.max(measureCount, staff.bars.size());
        }
        KeySignature keySignature = score.accidentals;
        ArrayList rows = new ArrayList();
        int startIndex = this.startIndex;
        for (int barIndex = startIndex; barIndex < measureCount; barIndex++) {
            ArrayList row = new ArrayList();
            Measure source = null;
            for (Object o : staffBars) {
                List bars = (List) o;
                Measure measure;
                if (barIndex < bars.size()) {
                    measure = (Measure) bars.get(barIndex);
                    // source ends up as the last staff's measure, in staff order, that has notes
                    // in either voice.
                    if (measure.notes.size() > 0 || measure.auxNotes.size() > 0) {
                        source = measure;
                    }
                } else {
                    // Filler for a staff that has run out of bars; sameStaff marks it so the
                    // template search below skips it.
                    measure = new Measure();
                    measure.sameStaff = true;
                }
                row.add(measure);
            }
            // A row with no notes anywhere copies its settings from the first real measure that
            // has a time signature into each filler.
            if (source == null) {
                int templateIndex = -1;
                for (int i = 0; i < row.size(); i++) {
                    Measure candidate = (Measure) row.get(i);
                    if (!candidate.sameStaff && candidate.timeSignature != null) {
                        templateIndex = i;
                        break;
                    }
                }
                if (templateIndex != -1) {
                    Measure template = (Measure) row.get(templateIndex);
                    Staff templateStaff = (Staff) staves.get(templateIndex);
                    for (int staffIndex = 0; staffIndex < row.size(); staffIndex++) {
                        Measure measure2 = (Measure) row.get(staffIndex);
                        if (measure2.sameStaff) {
                            measure2.width = template.width;
                            measure2.timeSignature = template.timeSignature;
                            measure2.measureLength = template.measureLength;
                            measure2.hidden = template.hidden;
                            measure2.ghost = template.ghost;
                            measure2.setBeamGrouping(template.getBeamGrouping());
                            measure2.setClef(template.getClef());
                            measure2.endingNumber = template.endingNumber;
                            measure2.marker = template.marker;
                            Staff staff3 = (Staff) staves.get(staffIndex);
                            measure2.staffType = staff3.clef;
                            KeySignature accidentals = template.getAccidentals();
                            KeySignature keySignature2 = templateStaff.keySignature;
                            KeySignature keySignature3 = staff3.keySignature;
                            // When the template's key differs from its staff's key signature, a
                            // spelling is chosen from how the two staves' keys compare, applied to
                            // the template key. Otherwise the filler keeps its own staff's key
                            // signature.
                            if (accidentals != keySignature2) {
                                keySignature3 = Localization.chooseKeySpelling(Localization.compareKeys(keySignature2, keySignature3), accidentals);
                            }
                            measure2.accidentals = keySignature3;
                        }
                    }
                }
            } else {
                // Finds the staff whose bars hold source; with duplicates, the last such staff
                // wins.
                Staff staff4 = null;
                for (Object o : staves) {
                    Staff staff5 = (Staff) o;
                    if (staff5.bars.contains(source)) {
                        staff4 = staff5;
                    }
                }
                for (int staffIndex = 0; staffIndex < staves.size(); staffIndex++) {
                    Measure measure3 = (Measure) row.get(staffIndex);
                    // Any measure without voice-1 notes copies source's settings, including repeat
                    // flags, beatUnit and barline. This includes real measures that hold only
                    // voice-2 notes.
                    if (measure3.notes.size() == 0) {
                        measure3.width = source.width;
                        measure3.timeSignature = source.timeSignature;
                        measure3.measureLength = source.measureLength;
                        measure3.repeatStart = source.repeatStart;
                        measure3.hidden = source.hidden;
                        measure3.ghost = source.ghost;
                        measure3.setBeamGrouping(source.getBeamGrouping());
                        measure3.setClef(source.getClef());
                        measure3.endingNumber = source.endingNumber;
                        measure3.marker = source.marker;
                        measure3.repeatEnd = source.repeatEnd;
                        measure3.beatUnit = source.beatUnit;
                        measure3.barline = source.barline;
                        Staff staff6 = (Staff) staves.get(staffIndex);
                        measure3.staffType = staff6.clef;
                        KeySignature accidentals2 = source.getAccidentals();
                        KeySignature keySignature4 = staff4.keySignature;
                        KeySignature keySignature5 = staff6.keySignature;
                        if (accidentals2 != keySignature4) {
                            keySignature5 = Localization.chooseKeySpelling(Localization.compareKeys(keySignature4, keySignature5), accidentals2);
                        }
                        measure3.accidentals = keySignature5;
                    }
                }
            }
            rows.add(row);
        }
        ArrayList lines = new ArrayList();
        // A time signature is forced only on the score's first bar, and only for the first row.
        boolean showTimeSignature = startIndex == 0;
        float ghostSpace;
        if (tabMode) {
            ghostSpace = 0.0f;
        } else {
            float textSize = score.format.height;
            NotationFontMetrics.getInstance();
            // Reserved after a ghost measure outside tab mode: 3.75 * height * density, so height
            // 16 at density 2 reserves 120.
            ghostSpace = textSize * 6.0f * AppSettings.density * 5.0f / 8.0f;
        }
        List line = new ArrayList();
        float firstWidth = this.startX;
        boolean firstColumn = true;
        float remaining = firstWidth;
        boolean ghost = false;
        float lineWidth = this.maxWidth;
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List row = (List) rows.get(rowIndex);
            boolean last = rowIndex == rows.size() - 1;
            // a ghost measure in the previous row starts a new line
            boolean forceBreak = ghost && line.size() > 0;
            if (!this.lockedBreaks) {
                ghost = false;
                for (Object o : row) {
                    if (((Measure) o).ghost) {
                        ghost = true;
                        break;
                    }
                }
            } else {
                ghost = false;
            }
            float extra = ghost ? ghostSpace : 0.0f;
            int measureIndex = startIndex + rowIndex;
            // Laid out first as a continuation of the current line, or as a line start for the
            // first row or a forced break.
            ColumnGroup layoutMeasure = layoutMeasure(row, showTimeSignature, firstColumn || forceBreak, last, measureIndex);
            // A group joins the line when it fits with its ghost space, or when the line is empty,
            // so a group wider than the line still gets a line of its own.
            if (!forceBreak && (layoutMeasure.width + extra <= remaining || line.size() == 0)) {
                if (line.size() == 0) {
                    float measureWidth = layoutMeasure.width;
                    // Raising remaining to the width makes an oversized first group leave exactly
                    // 0 after it.
                    if (measureWidth > remaining) {
                        remaining = measureWidth;
                    }
                }
                line.add(layoutMeasure);
                remaining -= layoutMeasure.width;
            } else {
                if (!forceBreak) {
                    // A group that did not fit is laid out again as a line start, so it gets the
                    // clef and key header without a time signature.
                    layoutMeasure = layoutMeasure(row, false, true, last, measureIndex);
                }
                lines.add(line);
                ArrayList nextLine = new ArrayList();
                nextLine.add(layoutMeasure);
                // Later lines take their width from maxWidth, not startX.
                remaining = lineWidth - layoutMeasure.width;
                line = nextLine;
            }
            // widthChanged compares the first staff's measure width with the row before, or, for
            // the first row, with the bar before startIndex in its own track.
            Measure measure4 = (Measure) row.get(0);
            if (rowIndex > 0) {
                Measure previous = (Measure) ((List) rows.get(rowIndex - 1)).get(0);
                if (measure4.width != previous.width) {
                    layoutMeasure.widthChanged = true;
                }
            } else if (startIndex > 0) {
                Staff trackOfMeasure = score.trackOfMeasure(measure4);
                if (trackOfMeasure != null) {
                    Measure previous = (Measure) trackOfMeasure.bars.get(startIndex - 1);
                    if (measure4.width != previous.width) {
                        layoutMeasure.widthChanged = true;
                    }
                }
            }
            if (measure4.repeatEnd) {
                Staff trackOfMeasure2 = score.trackOfMeasure(measure4);
                if (trackOfMeasure2 != null) {
                    // Walks back from the repeat end itself and stops at the first repeatStart,
                    // including one on the same measure. A beatUnit of 2 met before that sets
                    // repeatMark.
                    for (int indexOf = trackOfMeasure2.bars.indexOf(measure4); indexOf >= 0; indexOf--) {
                        Measure measure5 = (Measure) trackOfMeasure2.bars.get(indexOf);
                        if (measure5.repeatStart) {
                            break;
                        }
                        if (measure5.beatUnit == 2) {
                            layoutMeasure.repeatMark = true;
                            break;
                        }
                    }
                }
            }
            BarlineType barline = measure4.barline;
            // A double or final barline, or the last row, looks for a beatUnit of 3 on this
            // measure or back to the nearest repeat start or earlier double or final barline.
            if (barline == BarlineType.BARLINE_DOUBLE || barline == BarlineType.BARLINE_FINAL || rowIndex == rows.size() - 1) {
                if (measure4.beatUnit == 3) {
                    layoutMeasure.repeatMark = true;
                } else {
                    Staff trackOfMeasure3 = score.trackOfMeasure(measure4);
                    if (trackOfMeasure3 != null) {
                        for (int barIndex = measureIndex - 1; barIndex >= 0; barIndex--) {
                            Measure measure6 = (Measure) trackOfMeasure3.bars.get(barIndex);
                            if (measure6.repeatStart) {
                                break;
                            }
                            BarlineType barline2 = measure6.barline;
                            if (barline2 == BarlineType.BARLINE_DOUBLE || barline2 == BarlineType.BARLINE_FINAL) {
                                break;
                            }
                            if (measure6.beatUnit == 3) {
                                layoutMeasure.repeatMark = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Only the first row can be forced a time signature or start as the first column.
            showTimeSignature = false;
            firstColumn = false;
        }
        // The last line is added here and is never stretched.
        if (line.size() > 0) {
            lines.add(line);
        }
        if (lines.size() > 0) {
            // stretch every line but the last to the available width
            for (int lineIndex = 0; lineIndex < lines.size() - 1; lineIndex++) {
                List list3 = (List) lines.get(lineIndex);
                float target;
                if (lineIndex == 0) {
                    target = firstWidth;
                } else {
                    target = lineWidth;
                }
                // The last group on a line that ends in a ghost measure gives up ghostSpace from
                // its target, unless breaks are locked.
                ColumnGroup columnGroup = (ColumnGroup) ListUtils.fromEnd(1, list3);
                if (!this.lockedBreaks) {
                    for (Object o : columnGroup.measures) {
                        if (((Measure) o).ghost) {
                            target -= ghostSpace;
                            break;
                        }
                    }
                }
                float total = 0.0f;
                int columnCount = 0;
                for (Object o : list3) {
                    ColumnGroup columnGroup2 = (ColumnGroup) o;
                    columnCount += columnGroup2.noteColumns.size();
                    total += columnGroup2.width;
                }
                // A line already wider than its target is left unstretched.
                if (!(total > target)) {
                    // The free space is spread evenly over every note column in the line. Column
                    // columnIndex of a group moves right by columnIndex * perColumn, and the group
                    // grows by its column count times perColumn. For example, target 300, total
                    // 240 and 6 columns give 10 per column. A 3-column group then shifts its
                    // columns by 0, 10 and 20 and grows by 30.
                    float perColumn = columnCount > 0 ? (target - total) / columnCount : 0.0f;
                    float used = 0.0f;
                    for (int groupIndex = 0; groupIndex < list3.size(); groupIndex++) {
                        ColumnGroup columnGroup3 = (ColumnGroup) list3.get(groupIndex);
                        for (int columnIndex = 0; columnIndex < columnGroup3.noteColumns.size(); columnIndex++) {
                            List list4 = (List) columnGroup3.noteColumns.get(columnIndex);
                            float shift = columnIndex * perColumn;
                            float position = (Float) columnGroup3.xPositions.get(columnIndex);
                            columnGroup3.xPositions.set(columnIndex, position + shift);
                            for (Object o : list4) {
                                NoteEntry noteEntry = (NoteEntry) o;
                                ArrayList parts = new ArrayList();
                                if (noteEntry instanceof Group) {
                                    parts.addAll(((Group) noteEntry).entries);
                                } else if (noteEntry != null) {
                                    parts.add(noteEntry);
                                }
                                for (Object part : parts) {
                                    NoteEntry noteEntry2 = (NoteEntry) part;
                                    noteEntry2.x += shift;
                                    ArrayList noteheads = noteEntry2.noteheads;
                                    if (noteheads != null) {
                                        for (Object head : noteheads) {
                                            ((Notehead) head).y += shift;
                                        }
                                    }
                                    ArrayList children = noteEntry2.children;
                                    if (children != null) {
                                        for (Object child : children) {
                                            NoteEntry noteEntry3 = (NoteEntry) child;
                                            noteEntry3.x += shift;
                                            for (Object head : noteEntry3.noteheads) {
                                                ((Notehead) head).y += shift;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The last group takes whatever is left of the target. With widths 100 and
                        // 140, 3 columns each and 10 per column, the first grows to 130 and the
                        // last becomes 300 - 130 = 170.
                        if (groupIndex == list3.size() - 1) {
                            columnGroup3.width = target - used;
                        } else {
                            used += columnGroup3.width = columnGroup3.noteColumns.size() * perColumn + columnGroup3.width;
                        }
                    }
                }
            }
        }
        return lines;
    }

    /**
     * Called on each entry right after layoutMeasure builds it. The entry itself is matched by
     * identity against highlights, while its children are matched with contains against
     * markedEvents; both checks can set highlight 1 on the same entry.
     */
    public final void applyHighlight(NoteEntry noteEntry) {
        List highlights = this.highlights;
        if (highlights != null) {
            Chord chord = noteEntry.chord;
            for (Object o : highlights) {
                if (o == chord) {
                    noteEntry.highlight = 1;
                    break;
                }
            }
        }
        ArrayList children = noteEntry.children;
        if (children != null) {
            for (Object o : children) {
                NoteEntry noteEntry2 = (NoteEntry) o;
                Chord chord2 = noteEntry2.chord;
                List markedEvents = this.markedEvents;
                if (markedEvents != null && markedEvents.contains(chord2)) {
                    noteEntry2.highlight = 1;
                }
            }
        }
    }
}
