/*
 * Represents one bar of a score: two chord lists, optional ornaments, and display settings such as
 * time signature, clef, barline and repeat flags. Chords of layer 1 go into notes and chords of
 * other layers go into auxNotes. The copy constructor and splitIntoMeasures point each chord's bar
 * field at the bar that holds it. Settings pass between bars through MeasureTemplate,
 * applyTemplate and copyFields, none of which touch chords. The static splitIntoMeasures packs a
 * chord sequence into new bars, one template per bar, and can split chords that cross a barline.
 */
package app.model;

import music.Localization;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Measure implements Serializable {
    public Duration timeSignature;
    public Duration measureLength;
    public KeySignature accidentals;
    public short width;
    public Mood staffType;
    /**
     * Layer-1 chords, while auxNotes holds chords of any other layer, as splitIntoMeasures decides
     * from the first chord's layer.
     */
    public List<Chord> notes;
    public List<Chord> auxNotes;
    /**
     * Stays null until setOrnaments or the copy constructor fills it, so readers must allow for
     * null, as findOrnament does.
     */
    public ArrayList<ChordSymbol> ornaments;
    public int index;
    public boolean selected;
    public boolean hidden = false;
    public boolean ghost = false;
    public BeamGrouping beamGrouping = BeamGrouping.NONE;
    public FillType clef = FillType.NONE;
    public int endingNumber = 0;
    public String marker = null;
    public boolean sameStaff = false;

    public boolean playable = false;
    // Set on measures the insert-measures dialog creates.
    public boolean inserted;

    public int repeatCount;
    // Set on the first bar of a run of whole-rest bars shown as one multi-bar rest of repeatCount bars.
    public boolean continued;
    public boolean repeatStart = false;
    public boolean repeatEnd = false;

    public int beats = 1;
    public int beatUnit = 1;

    public BarlineType barline = BarlineType.BARLINE_SINGLE;

    public String title = "";
    public String lyric = "";

    // - Creates an empty measure
    public Measure() {
        // Only this constructor sets staffType and accidentals. The list-taking constructors leave
        // both null until applyTemplate runs, and getAccidentals covers the null with
        // NO_ACCIDENTALS.
        staffType = Mood.G;
        accidentals = KeySignature.NO_ACCIDENTALS;
        notes = new ArrayList();
        auxNotes = new ArrayList();
    }
    
    // - Creates a measure from a list of notes.
    public Measure(Duration delta, ArrayList notes) {
        this.timeSignature = delta;
        // The chords go into a fresh list, so later changes to the caller's list do not reach this
        // bar, but the Chord objects are shared and their bar field is not set here.
        this.notes = new ArrayList();
        this.notes.addAll(notes);
        this.auxNotes = new ArrayList();
    }
    
    // - Creates a measure whose given notes go into the auxiliary list.
    public Measure(Duration delta, ArrayList abbs, int ghost) {
        // splitIntoMeasures uses this form, passing 0, for chords whose layer is not 1;
        // timeSignature is the only setting it fills.
        this.timeSignature = delta;
        this.notes = new ArrayList();
        this.auxNotes = new ArrayList();
        this.auxNotes.addAll(abbs);
    }

    public Measure(Measure source) {
        // Each chord is copied and rebound to this bar, and ornaments are copied only when
        // present. Index, selected, inserted, repeatCount, continued and sameStaff are not copied
        // and keep their defaults.
        this.notes = new ArrayList();
        Iterator it = source.notes.iterator();
        while (it.hasNext()) {
            Chord orig = (Chord)it.next();
            Chord n = new Chord(orig);
            this.notes.add(n);
            n.bar = this;
        }
        this.auxNotes = new ArrayList();
        Iterator ait = source.auxNotes.iterator();
        while(ait.hasNext()) {
            Chord orig = (Chord)ait.next();
            Chord n = new Chord(orig);
            this.auxNotes.add(n);
            n.bar = this;
        }
        if(source.ornaments != null) {
            this.ornaments = new ArrayList();
            Iterator lit = source.ornaments.iterator();
            while(lit.hasNext()) {
                ChordSymbol orig = (ChordSymbol)lit.next();
                ChordSymbol n = new ChordSymbol(orig);
                this.ornaments.add(n);
            }
        }
        this.timeSignature = source.timeSignature;
        this.measureLength = source.measureLength;
        this.accidentals = source.accidentals;
        this.width = source.width;
        this.staffType = source.staffType;
        this.playable = source.playable;
        this.repeatStart = source.repeatStart;
        this.repeatEnd = source.repeatEnd;
        this.beats = source.beats;
        this.beatUnit = source.beatUnit;
        this.barline = source.barline;
        this.title = source.title;
        this.lyric = source.lyric;
        this.hidden = source.hidden;
        this.ghost = source.ghost;
        this.beamGrouping = source.beamGrouping;
        this.clef = source.clef;
        this.endingNumber = source.endingNumber;
        this.marker = source.marker;
    }

    // - Set ornaments array.
    public final void setOrnaments(ArrayList list) {
        // Stores the caller's list itself, so later changes to that list show up in this bar.
        this.ornaments = list;
    }

    // - Applies all field values from a template into this measure.
    public final void applyTemplate(MeasureTemplate t)
    {
        // Copies every setting except playable and never touches chords or ornaments. A null
        // beamGrouping or clef becomes NONE, and all other values, nulls included, are copied as
        // they are.
        this.timeSignature = t.timeSignature;
        this.measureLength = t.measureLength;
        this.accidentals = t.accidentals;
        this.width = t.width;
        this.staffType = t.staffType;
        this.repeatStart = t.repeatStart;
        this.repeatEnd = t.repeatEnd;
        this.beats = t.beats;
        this.beatUnit = t.beatUnit;
        this.barline = t.barline;
        this.title = t.title;
        this.lyric = t.lyric;
        this.hidden = t.hidden;
        this.ghost = t.ghost;
        this.beamGrouping = (t.beamGrouping == null) ? BeamGrouping.NONE : t.beamGrouping;
        this.clef = (t.clef == null) ? FillType.NONE : t.clef;
        this.endingNumber = t.endingNumber;
        this.marker = t.marker;
    }

    public final void setBeamGrouping(BeamGrouping value) {
        this.beamGrouping = (value == null) ? BeamGrouping.NONE : value;
    }

    // - Setter.
    public final void setWidth(short w) {
        this.width = w;
    }

    // - Setter.
    public final void setTimeSignature(Duration delta) {
        this.timeSignature = delta;
    }

    // - Setter.
    public final void setAccidentals(KeySignature accs) {
        this.accidentals = accs;
    }

    public final boolean hasTuplet() {
        return this.endingNumber > 0;
    }

    // - Calculates the beat display value based on the time signature.
    public final Duration getBeatDisplay() {
        // Denominators 1, 2 and 4 give one beat of that unit, so 3/4 gives 1/4. For other
        // denominators a numerator divisible by 3 groups three units, so 6/8 gives 3/8 and 5/8
        // gives 1/8. A null timeSignature throws NullPointerException.
        Duration sig = this.timeSignature;
        switch (sig.denominator) {
        case 1: 
            return new Duration((byte)1, (byte)1);
        case 2: 
            return new Duration((byte)1, (byte)2);
        case 4: 
            return new Duration((byte)1, (byte)4);
        default: 
            if (sig.numerator % 3 == 0) {
                return new Duration((byte)3, sig.denominator);
            }
            return new Duration((byte)1, sig.denominator);
        }
    }

    // - Getter.
    public final FillType getClef() {
        return this.clef == null ? FillType.NONE : this.clef;
    }

    public final BarlineType getBarline() {
        return this.barline;
    }

    // - Setter.
    public final void setClef(FillType value) {
        this.clef = (value == null) ? FillType.NONE : value;
    }

    public final void setMeasureLength(Duration len) {
        this.measureLength = len;
    }

    public final void setStaffType(Mood type) {
        this.staffType = type;
    }

    public final ChordSymbol findOrnament(int id) {
        // Returns the first ornament whose halfBeatIndex equals id, or null when the list is
        // missing or nothing matches.
        if (this.ornaments != null) {
            Iterator it = this.ornaments.iterator();
            while (it.hasNext()) {
                ChordSymbol l = (ChordSymbol)it.next();
                if (l.halfBeatIndex == id) {
                    return l;
                }
            }
        }
        return null;
    }

    // - Getter.
    public final Mood getStaffType() {
        return this.staffType;
    }

    // - Getter.
    public final int getBeatUnit() {
        return this.beatUnit;
    }

    // - Getter.
    public final List getNotes() {
        return this.notes;
    }

    public final List getAuxNotes() {
        return this.auxNotes;
    }

    // - Getter.
    public final int getRepeatCount() {
        return this.repeatCount;
    }

    // - Getter.
    public final String getLyric() {
        return this.lyric;
    }

    // - Getter.
    public final int getBeats() {
        return this.beats;
    }

    public final String getMarker() {
        return this.marker;
    }

    // - Getter.
    public final BeamGrouping getBeamGrouping() {
        return this.beamGrouping == null ? BeamGrouping.NONE : this.beamGrouping;
    }

    // - Getter.
    public final short getWidth() {
        return this.width;
    }

    public final KeySignature getAccidentals() {
        return this.accidentals != null ? this.accidentals : KeySignature.NO_ACCIDENTALS;
    }

    public final boolean isEmpty() {
        // Checks both lists, so a bar holding only other-layer chords is not empty.
        return this.notes.isEmpty() && this.auxNotes.isEmpty();
    }

    // - Getter.
    public final boolean isRepeatEnd() {
        return this.repeatEnd;
    }

    // - Getter.
    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean isGhost() {
        return this.ghost;
    }

    // - Calculates if a measure is completely filled with data.
    // - Checks if the total ticks of notes equals or exceeds the measure length.
    // - @return boolean - true if filled, false otherwise.
    public final boolean isFilled() {
        // Each list is judged alone, and a non-empty list must total at least the bar's ticks.
        // Empty lists are skipped, so a bar with no chords counts as filled. With 1920 bar ticks,
        // notes totalling 1440 give false.
        short measureTicks = this.timeSignature.getTicks();
        int total = 0;
        if (!this.notes.isEmpty()) {
            Iterator it = this.notes.iterator();
            while (it.hasNext()) {
                Chord n = (Chord)it.next();
                total += n.getDurationTicks();
            }
            if (total < measureTicks) {
                return false;
            }
        }
        if (!this.auxNotes.isEmpty()) {
            // The total is reset so the auxiliary list is not credited with the main list's ticks.
            total = 0;
            Iterator ait = this.auxNotes.iterator();
            while (ait.hasNext()) {
                Chord n = (Chord)ait.next();
                total += n.getDurationTicks();
            }
            if (total < measureTicks) {
                return false;
            }
        }
        return true;
    }

    // - True if a note list holds nothing but a single whole-measure rest.
    public final boolean isSingleWholeRest() {
        // Each list may hold at most one chord. A qualifying whole rest in notes returns true at
        // once. Otherwise the answer depends on auxNotes holding exactly one qualifying whole
        // rest, whatever notes holds.
        if (this.notes.size() <= 1 && this.auxNotes.size() <= 1) {
            int size = this.notes.size();
            NoteType whole = NoteType.WHOLE;
            if (size == 1) {
                Chord n = this.notes.get(0);
                if (n.isRest() && n.noteValue == whole && n.dotCount == 1 && n.tupletCount == 1) {
                    return true;
                }
            }
            if (this.auxNotes.size() != 1) {
                return false;
            }
            Chord n = this.auxNotes.get(0);
            return n.isRest() && n.noteValue == whole && n.dotCount == 1 && n.tupletCount == 1;
        }
        return false;
    }

    // - Static: splits chords into measures according to templates (or time signature).
    // - Handles incomplete measures.
    // - @param notes List of chords to split.
    // - @param templates Template for time signature and settings.
    // - @param split Allow splitting across measures.
    // - @return ArrayList List of created measures.
    public static ArrayList splitIntoMeasures(List notes, ArrayList templates, boolean split) {
        // Needs at least one template when notes is non-empty, because the first template is read
        // without a check. The caller's chords are changed in place: durations, slurs, lyrics and
        // extras may be rewritten.
        ArrayList result = new ArrayList(); 
        if (notes.size() == 0) {
            return result;
        }

        // The first chord's layer decides which note list of the measures gets filled
        int layer = ((Chord)notes.get(0)).layer;

        // Beats counts the ticks already used in the bar being filled, and templateIndex points at
        // that bar's template.
        int templateIndex = 0;
        MeasureTemplate currentTemplate = (MeasureTemplate)templates.get(templateIndex);
        Duration measureTime = currentTemplate.timeSignature;
        short measureTicks = measureTime.getTicks();
        short beats = 0;
        ArrayList currentNotes = new ArrayList();
        Iterator it = notes.iterator();
        while(it.hasNext()) {
            Chord l = (Chord)it.next();
            // A whole rest with no seconds, no cached ticks, dotCount 1 and tupletCount 1 is
            // treated as a rest filling a whole bar rather than by its own length.
            boolean isSingleRest = (l.noteValue == NoteType.WHOLE) && 
                         (l.durationSeconds == 0.0F) && 
                         (l.cachedDurationTicks == 0) && 
                         l.isRest() && 
                         (l.dotCount == 1) && 
                         (l.tupletCount == 1);
            short slotTicks;
            if(isSingleRest) {
                // In an empty bar the rest takes the whole bar. Otherwise beats is raised to the
                // bar length so the current bar closes, and the rest is sized to the next
                // template's bar, or to the current one after the last template.
                if(beats == 0) {
                    slotTicks = measureTicks;
                } else {
                    if(beats <= measureTicks) {
                        beats = measureTicks;
                    }
                    slotTicks = ((templateIndex < templates.size() - 1)
                            ? (MeasureTemplate)templates.get(templateIndex + 1)
                            : currentTemplate).timeSignature.getTicks();
                }
            } else {
                slotTicks = l.getDurationTicks();
            }
            int total = beats + slotTicks;
            // A bar closes when the chord overflows it and either splitting is on or the bar
            // already holds chords; with splitting off, an oversized chord in an empty bar stays
            // there whole.
            if((total > measureTicks) && (split || (currentNotes.size() != 0))) {
                boolean consumedOverflow = false;
                // Splits only when the overflow, reduced modulo the bar length, equals one of the
                // first 33 Localization.DURATION_TICKS entries. With 1920-tick bars, 1440 used and
                // a 960-tick chord, the fill is 480 and the overflow is 480, and the split happens
                // if 480 is among those entries.
                if((!isSingleRest) && split && (beats < measureTicks)) {
                    short fillTicks = (short)(measureTicks - beats);
                    int overflow = slotTicks - fillTicks;
                    int remainder = overflow % measureTicks;
                    for(int i = 0; i < 33; i++) {
                        if(remainder == Localization.DURATION_TICKS[i]) {
                            Chord part1 = new Chord(l);
                            part1.cachedDurationTicks = fillTicks;
                            ArrayList splitNotes = Chord.splitAcrossBars(part1, measureTime, 0);
                            currentNotes.addAll(splitNotes);
                            slotTicks = (short)overflow;
                            l.cachedDurationTicks = slotTicks;
                            // The carried-over part is slurred unless it is a rest, and it loses
                            // its lyrics and extras, so these stay on the first part only.
                            l.slurred = !l.isRest();
                            if(l.lyrics != null) {
                                for(int lyricIndex = 0; lyricIndex < l.lyrics.size(); lyricIndex++) {
                                    l.lyrics.set(lyricIndex, "");
                                }
                            }
                            l.extras = null;
                            consumedOverflow = true;
                            break;
                        }
                    }
                }

                Measure m;
                // The first chord's layer picks the list for every bar built in this call.
                if(layer == 1) {
                    m = new Measure(measureTime, currentNotes);
                } else {
                    m = new Measure(measureTime, currentNotes, 0);
                }
                m.applyTemplate(currentTemplate);
                result.add(m);
                Iterator mit = currentNotes.iterator();
                while(mit.hasNext()) {
                    Chord son = (Chord)mit.next();
                    son.bar = m;
                }

                templateIndex++;
                // Past the last template, a new template copies only time signature, length,
                // accidentals, staff type and width. Later bars therefore keep the meter but get
                // default repeat flags, barline, title and clef, and measureTime stays unchanged.
                if(templateIndex < templates.size()) {
                    currentTemplate = (MeasureTemplate)templates.get(templateIndex);
                    measureTime = currentTemplate.timeSignature;
                    measureTicks = measureTime.getTicks();
                } else {
                    MeasureTemplate newT = new MeasureTemplate();
                    newT.timeSignature = currentTemplate.timeSignature;
                    newT.measureLength = currentTemplate.measureLength;
                    newT.accidentals = currentTemplate.accidentals;
                    newT.staffType = currentTemplate.staffType;
                    newT.width = currentTemplate.width;
                    currentTemplate = newT;
                }

                currentNotes = new ArrayList();
                // A carried-over part, or with splitting on any chord longer than the next bar, is
                // spread over further bars.
                boolean forceSplit = consumedOverflow || (split && (slotTicks > measureTicks));

                if(forceSplit) {
                    beats = slotTicks;

                    // Emits whole-bar copies while more than a bar remains; with 1920-tick bars,
                    // 4000 ticks give two full bars and leave 160 for the new bar.
                    while(beats > measureTicks) {
                        Chord cutNote = new Chord(l);
                        cutNote.cachedDurationTicks = measureTicks;
                        ArrayList single = new ArrayList();
                        single.add(cutNote);
                        Measure cutMeasure;
                        if(layer == 1) {
                            cutMeasure = new Measure(measureTime, single);
                        } else {
                            cutMeasure = new Measure(measureTime, single, 0);
                        }
                        cutNote.bar = cutMeasure;
                        cutMeasure.applyTemplate(currentTemplate);
                        result.add(cutMeasure);

                        beats -= measureTicks;
                        templateIndex++;
                        // After the templates run out, the current template and tick count stay as
                        // they are for the remaining copies.
                        if(templateIndex < templates.size()) {
                            currentTemplate = (MeasureTemplate)templates.get(templateIndex);
                            measureTime = currentTemplate.timeSignature;
                            measureTicks = measureTime.getTicks();
                        }
                    }

                    // A remainder of 20 ticks or more starts the new bar through splitAcrossBars;
                    // anything shorter is dropped and the new bar starts empty.
                    if(beats >= 20) {
                        l.cachedDurationTicks = beats;
                        ArrayList remainder = Chord.splitAcrossBars(l, measureTime, 0);
                        currentNotes.addAll(remainder);
                    } else {
                        beats = 0;
                    }
                } else {
                    // The chord starts the new bar. With splitting off, beats can exceed the bar
                    // length, which makes the next chord close the bar at once.
                    currentNotes.add(l);
                    beats = slotTicks;
                }
            } else {
                currentNotes.add(l);
                // The sum is cast back to short, since beats is a short.
                beats = (short)total;
            }
        }
        // The partly filled last bar is emitted with whatever template is current.
        if(currentNotes.size() <= 0) return result;
        Measure finalMeasure;
        if(layer == 1) {
            finalMeasure = new Measure(measureTime, currentNotes);
        } else {
            finalMeasure = new Measure(measureTime, currentNotes, 0);
        }
        Iterator fit = currentNotes.iterator();
        while(fit.hasNext()) {
            Chord son = (Chord)fit.next();
            son.bar = finalMeasure;
        }
        finalMeasure.applyTemplate(currentTemplate);
        result.add(finalMeasure);
        return result;
    }

    public static void copyFields(Measure dst, Measure src) {
        // Copies the settings raw, so unlike applyTemplate a null beamGrouping or clef stays null;
        // playable, chords and ornaments are left alone.
        dst.timeSignature = src.timeSignature;
        dst.measureLength = src.measureLength;
        dst.accidentals = src.accidentals;
        dst.width = src.width;
        dst.staffType = src.staffType;
        dst.repeatStart = src.repeatStart;
        dst.repeatEnd = src.repeatEnd;
        dst.beats = src.beats;
        dst.beatUnit = src.beatUnit;
        dst.barline = src.barline;
        dst.title = src.title;
        dst.lyric = src.lyric;
        dst.hidden = src.hidden;
        dst.ghost = src.ghost;
        dst.beamGrouping = src.beamGrouping;
        dst.clef = src.clef;
        dst.endingNumber = src.endingNumber;
        dst.marker = src.marker;
    }
}
