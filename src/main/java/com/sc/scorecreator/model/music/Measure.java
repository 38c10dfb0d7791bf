/*
 * Measure holds one bar of music: its bar-level properties and two layers of note stops, each
 * NoteStop linked back to its owning measure through setMeasure. The static
 * calculateMeasureFromNoteStops cuts a flat run of single-layer stops into measures. It takes one
 * MeasureProperties per measure in list order and can split notes across bar lines. The full-beat
 * and whole-rest checks compare a bar's summed stop lengths, from getNumOf1920ths, against its
 * time signature. toXmlString writes the bar and both layers as one XML element. Properties move
 * between Measure and MeasureProperties through setMeasureProperties, copyMeasureProperties and
 * the MeasureProperties(Measure) constructor.
 */
package com.sc.scorecreator.model.music;

import com.sc.scorecreator.persistence.XmlPersistenceHelper;
import com.sc.scorecreator.render.helper.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A measure or bar is a segment of time defined as a given number of beats of a given rhythmic
 * value.
 *
 */
public class Measure implements Serializable {
    /**
     * Its getNumOf1920ths is the length that the full-beat checks and
     * calculateMeasureFromNoteStops compare note lengths against; it is null after the no-argument
     * constructor until set.
     */
    private TimeSignature timeSignature;
    /**
     * Written to XML as its own element apart from timeSignature; the list constructors leave it
     * null until setMeasureProperties or the setter fills it, and toXmlString dereferences it.
     */
    private TimeSignature beamingTimeSignature;
    private short tempo;
    private Tone tone;
    private Clef clef;
    private boolean repeatBegin;
    private boolean repeatEnd;
    private RepeatDirection repeatDirection;
    private Ending ending;
    private BarLine barLine;
    private String marker;

    /**
     * No constructor or property copy in this file sets these flags, so copies and built measures
     * start with both false.
     */
    private boolean isFirstMeasureOfTrack;
    private boolean isFirstMeasureOfStaff;

    private List<NoteStop> noteStops; // for layer 1
    private List<NoteStop> noteStops2; // for layer 2

    /**
     * Every constructor sets this to false, including the copy constructor, which does not carry
     * it over.
     */
    private boolean isPlaceHolder;

    /**
     * Deep-copies both layers: each NoteStop is cloned and pointed at this measure, so editing the
     * copy's notes leaves the source's notes alone, while time signatures, tone, clef and the
     * other property values are shared by reference. The defaults set first are overwritten below
     * except isPlaceHolder; the first-measure flags are not copied either.
     */
    public Measure(Measure measure) {
        repeatBegin = false;
        repeatEnd = false;
        repeatDirection = RepeatDirection.NONE;
        ending = Ending.ENDING_NONE;
        barLine = BarLine.BARLINE_SINGLE;
        isPlaceHolder = false;

        this.noteStops = new ArrayList<>();
        for (NoteStop noteStop : measure.noteStops) {
            NoteStop ns = new NoteStop(noteStop);
            this.noteStops.add(ns);
            ns.setMeasure(this);
        }

        this.noteStops2 = new ArrayList<>();
        for (NoteStop noteStop : measure.noteStops2) {
            NoteStop ns = new NoteStop(noteStop);
            this.noteStops2.add(ns);
            ns.setMeasure(this);
        }

        this.timeSignature = measure.timeSignature;
        this.beamingTimeSignature = measure.beamingTimeSignature;
        this.tone = measure.tone;
        this.tempo = measure.tempo;

        this.clef = measure.clef;
        this.repeatBegin = measure.repeatBegin;
        this.repeatEnd = measure.repeatEnd;
        this.repeatDirection = measure.repeatDirection;
        this.ending = measure.ending;
        this.barLine = measure.barLine;
        this.marker = measure.marker;
    }

    /**
     * Copies the list but not its stops: the NoteStop objects stay shared with the caller and are
     * not pointed at this measure, so callers call setMeasure on them, as
     * calculateMeasureFromNoteStops does. noteStops must be non-null; layer 2 starts empty, and
     * beaming time signature, tone, clef and marker stay null with tempo 0 until
     * setMeasureProperties.
     */
    public Measure(TimeSignature timeSignature, List<NoteStop> noteStops) {
        repeatBegin = false;
        repeatEnd = false;
        repeatDirection = RepeatDirection.NONE;
        ending = Ending.ENDING_NONE;
        barLine = BarLine.BARLINE_SINGLE;
        isPlaceHolder = false;
        this.timeSignature = timeSignature;

        this.noteStops = new ArrayList<>();
        this.noteStops.addAll(noteStops);
        this.noteStops2 = new ArrayList<>();
    }

    /**
     * Either list may be null, giving an empty layer; calculateMeasureFromNoteStops passes null
     * for layer 1 to build a measure with only layer-2 stops.
     */
    public Measure(TimeSignature timeSignature, List<NoteStop> noteStops, List<NoteStop> noteStops2) {
        repeatBegin = false;
        repeatEnd = false;
        repeatDirection = RepeatDirection.NONE;
        ending = Ending.ENDING_NONE;
        barLine = BarLine.BARLINE_SINGLE;
        isPlaceHolder = false;
        this.timeSignature = timeSignature;

        this.noteStops = new ArrayList<>();
        if (noteStops != null) {
            this.noteStops.addAll(noteStops);
        }
        this.noteStops2 = new ArrayList<>();
        if (noteStops2 != null) {
            this.noteStops2.addAll(noteStops2);
        }
    }

    /**
     * Check if measure contains full beats
     *
     * @return True if the measure contains full beats
     */
    public boolean isMeasureFullBeats() {
        // An empty layer is skipped, so a measure with no stops at all counts as full; a non-empty
        // layer fails only when its sum is short, so an overfull layer still passes. Example: with
        // a length of 1920, layer 1 summing 1440 returns false, while layer 1 at 1920 with an
        // empty layer 2 returns true.
        short numOf1920thsInMeasure = this.timeSignature.getNumOf1920ths();
        if (!noteStops.isEmpty()) {
            int numOf1920thsOfOneLayer = 0;
            for (NoteStop noteStop : noteStops) {
                numOf1920thsOfOneLayer += noteStop.getNumOf1920ths();
            }
            if (numOf1920thsOfOneLayer < numOf1920thsInMeasure) {
                return false;
            }
        }

        if (!noteStops2.isEmpty()) {
            int numOf1920thsOfOneLayer = 0;
            for (NoteStop noteStop : noteStops2) {
                numOf1920thsOfOneLayer += noteStop.getNumOf1920ths();
            }
            if (numOf1920thsOfOneLayer < numOf1920thsInMeasure) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than isMeasureFullBeats: the chosen layer must sum to exactly the measure length,
     * and an empty layer returns false. Layer 1 selects noteStops and any other value selects
     * noteStops2. Example: with a length of 1920, a layer summing 2000 is false here but passes
     * isMeasureFullBeats.
     */
    public boolean isMeasureFullBeatsInLayer(int layer) {
        short numOf1920thsInMeasure = this.timeSignature.getNumOf1920ths();
        if (layer == 1) {
            if (noteStops.size() > 0) {
                int numOf1920thsOfLayer = 0;
                for (NoteStop noteStop : noteStops) {
                    numOf1920thsOfLayer += noteStop.getNumOf1920ths();
                }
                return numOf1920thsOfLayer == numOf1920thsInMeasure;
            }
        } else {
            if (noteStops2.size() > 0) {
                int numOf1920thsOfLayer = 0;
                for (NoteStop noteStop : noteStops2) {
                    numOf1920thsOfLayer += noteStop.getNumOf1920ths();
                }
                return numOf1920thsOfLayer == numOf1920thsInMeasure;
            }
        }
        return false;
    }

    /**
     * Check if the measure is a whole measure rest
     *
     * @return True if the measure is a whole measure rest
     */
    public boolean isWholeMeasureRest() {
        // Two or more stops in either layer rule it out at once. Otherwise the result is true when
        // layer 1, or failing that layer 2, holds a single undotted, non-tuplet whole rest; both
        // layers empty give false.
        if (noteStops.size() > 1 || noteStops2.size() > 1) {
            return false;
        }

        if (noteStops.size() == 1) {
            NoteStop noteStop = noteStops.get(0);
            if (noteStop.isRestStop()
                    && noteStop.getTiming() == Timing.WHOLE
                    && noteStop.getDotType() == DotType.DOT_NONE
                    && noteStop.getTupletType() == TupletType.TUPLET_NONE) {
                return true;
            }
        }

        if (noteStops2.size() == 1) {
            NoteStop noteStop = noteStops2.get(0);
            return (noteStop.isRestStop()
                    && noteStop.getTiming() == Timing.WHOLE
                    && noteStop.getDotType() == DotType.DOT_NONE
                    && noteStop.getTupletType() == TupletType.TUPLET_NONE);
        }
        return false;
    }

    /**
     * Calculate the length of a metronome beat for the measure
     */
    public TimeSignature calculateMetronomeBeatLength() {
        // Denominators 1, 2 and 4 beat on one such note; any other denominator beats on three of
        // them when the numerator divides by 3, else on one. Examples: 3/4 gives 1/4, 6/8 gives
        // 3/8, 7/8 gives 1/8, 9/16 gives 3/16. A new TimeSignature is returned on each call.
        switch (this.timeSignature.getDenominator()) {
            case 1:
                return new TimeSignature((byte) 1, (byte) 1);
            case 2:
                return new TimeSignature((byte) 1, (byte) 2);
            case 4:
                return new TimeSignature((byte) 1, (byte) 4);
            default:
                if (timeSignature.getNumerator() % 3 == 0) {
                    return new TimeSignature((byte) 3, timeSignature.getDenominator());
                } else {
                    return new TimeSignature((byte) 1, timeSignature.getDenominator());
                }
        }
    }

    /**
     * Copies the same eleven property fields as setMeasureProperties, sharing the values by
     * reference; the target's note stops, placeholder flag and first-measure flags stay untouched.
     */
    public static void copyMeasureProperties(Measure target, Measure source) {
        target.timeSignature = source.timeSignature;
        target.beamingTimeSignature = source.beamingTimeSignature;
        target.tone = source.tone;
        target.tempo = source.tempo;

        target.clef = source.clef;
        target.repeatBegin = source.repeatBegin;
        target.repeatEnd = source.repeatEnd;
        target.repeatDirection = source.repeatDirection;
        target.ending = source.ending;
        target.barLine = source.barLine;
        target.marker = source.marker;
    }

    /**
     * Calculate the measures with an input of note stops
     *
     * @param noteStops         Note stops to put in the measures
     * @param measureProperties Measure properties
     * @return The measures calculated
     */
    public static List<Measure> calculateMeasureFromNoteStops(
            List<NoteStop> noteStops,
            List<MeasureProperties> measureProperties
    ) {
        // Passes splitNotes as false. A stop that overflows a measure with content moves whole
        // into the next measure, and a stop that overflows an empty measure stays there, leaving
        // it overfull.
        return calculateMeasureFromNoteStops(noteStops, measureProperties, false);
    }

    /**
     * Calculate the measures with an input of note stops
     *
     * @param noteStops         Note stops to put in the measures
     * @param measureProperties Measure properties
     * @param splitNotes        Whether or not to split notes into different measures
     * @return The measures calculated
     */
    public static List<Measure> calculateMeasureFromNoteStops(
            List<NoteStop> noteStops,
            List<MeasureProperties> measureProperties,
            boolean splitNotes
    ) {
        // Walks the stops once, filling currentNoteStops until the next stop would pass
        // numOf1920ths. It then flushes them as a Measure with the matching MeasureProperties and
        // moves index on. When splitting, the caller's NoteStop objects are changed in place: new
        // overridden lengths, slurs, cleared lyrics and chords. Empty input returns an empty list
        // before measureProperties is read; otherwise measureProperties needs at least one entry.
        List<Measure> measures = new ArrayList<>();
        if (noteStops.size() == 0) {
            return measures;
        }

        // Every measure built here puts its stops in the layer of the first stop: 1 means
        // noteStops and any other value means noteStops2.
        byte layer = noteStops.get(0).getLayer();

        int index = 0;
        MeasureProperties properties = measureProperties.get(index);
        TimeSignature timeSignature = properties.getTimeSignature();

        short numOf1920ths = timeSignature.getNumOf1920ths();
        // Running length of currentNoteStops; after a flush it starts at the length carried into
        // the new measure rather than at zero.
        short currentMeasureNumOf1920ths = 0;
        List<NoteStop> currentNoteStops = new ArrayList<>();
        for (NoteStop noteStop : noteStops) {
            // Check if it is a whole measure rest note stop
            boolean isWholeMeasureRestNoteStop = noteStop.getTiming() == Timing.WHOLE
                    && noteStop.getDurationInBeats() == 0
                    && noteStop.getOverridenNumOf1920ths() == 0
                    && noteStop.isRestStop()
                    && noteStop.getDotType() == DotType.DOT_NONE
                    && noteStop.getTupletType() == TupletType.TUPLET_NONE;

            // Calculate num of 1920 ths for the note stop
            short noteStopNumOf1920ths;
            // Such a rest stands for a whole bar. At the start of a measure it takes the current
            // length. After partial content, the current measure is topped up so it will be
            // flushed, and the rest is sized to the next measure. Example: length 1920 with 960
            // used and a next length of 1440 gives a count of 1920 and a rest of 1440, so the
            // measure is flushed and the rest sits alone in the next one.
            if (isWholeMeasureRestNoteStop) {
                if (currentMeasureNumOf1920ths == 0) {
                    noteStopNumOf1920ths = numOf1920ths;
                } else {
                    // A whole measure rest after partial content fills up the current measure
                    if (currentMeasureNumOf1920ths <= numOf1920ths) {
                        currentMeasureNumOf1920ths = numOf1920ths;
                    }
                    MeasureProperties measureProperties1;
                    // Reads index + 1 because the rest lands in the measure that follows the flush
                    // which the topped-up count forces; without a next entry the current
                    // properties supply the length.
                    if (index < measureProperties.size() - 1) {
                        measureProperties1 = measureProperties.get(index + 1);
                    } else {
                        measureProperties1 = properties;
                    }
                    noteStopNumOf1920ths = measureProperties1.getTimeSignature().getNumOf1920ths();
                }
            } else {
                noteStopNumOf1920ths = noteStop.getNumOf1920ths();
            }

            // Split note if needed
            if (currentMeasureNumOf1920ths + noteStopNumOf1920ths > numOf1920ths
                    && (splitNotes || currentNoteStops.size() != 0)) {
                // Reached when the stop would pass the bar line and either splitting is on or the
                // measure already holds stops; with splitting off and an empty measure, the stop
                // goes in whole below instead.
                boolean wasSplitted = false;
                if (!isWholeMeasureRestNoteStop && splitNotes
                        && currentMeasureNumOf1920ths < numOf1920ths) {
                    // Only a regular stop that starts inside the measure is split here, and this
                    // value is what spills past the bar line. Example: length 1920 with 1440 used
                    // and a 960 stop leaves 480 placed now and 480 carried.
                    int waitToFillInNumOf1920ths = noteStopNumOf1920ths
                            - (numOf1920ths - currentMeasureNumOf1920ths);

                    // split1 fills exactly the remaining space and is expanded by
                    // getNoteStopsFromNoteStopWith1920ths against the current time signature. The
                    // original stop then shrinks to the spill-over and becomes the later piece:
                    // slurred unless it is a rest, with no lyrics or chord.
                    if (shouldSplitNote(noteStop, waitToFillInNumOf1920ths, numOf1920ths)) {
                        NoteStop split1 = new NoteStop(noteStop);
                        split1.setOverridenNumOf1920ths(
                                (short) (numOf1920ths - currentMeasureNumOf1920ths)
                        );
                        currentNoteStops.addAll(
                                NoteStop.getNoteStopsFromNoteStopWith1920ths(split1, timeSignature)
                        );
                        noteStopNumOf1920ths = (short) waitToFillInNumOf1920ths;
                        noteStop.setOverridenNumOf1920ths(noteStopNumOf1920ths);
                        noteStop.setSlurred(!noteStop.isRestStop());
                        noteStop.resetLyrics();
                        noteStop.setChord(null);
                        wasSplitted = true;
                    }
                }

                // Flushes the filled measure; its stops are linked to it after it is built because
                // the list constructors do not link them.
                Measure measure;
                if (layer == 1) {
                    measure = new Measure(timeSignature, currentNoteStops);
                } else {
                    measure = new Measure(timeSignature, null, currentNoteStops);
                }
                measure.setMeasureProperties(properties);
                measures.add(measure);
                for (NoteStop ns : currentNoteStops) {
                    ns.setMeasure(measure);
                }

                // Moves to the next measure's properties. Past the end of the list, a fresh
                // MeasureProperties copies time signature, beaming, tone, clef and tempo, so
                // timeSignature and numOf1920ths keep their values. Repeat flags, repeat
                // direction, ending, bar line and marker take that constructor's defaults, so they
                // are not repeated.
                ++index;
                if (index < measureProperties.size()) {
                    properties = measureProperties.get(index);
                    timeSignature = properties.getTimeSignature();
                    numOf1920ths = timeSignature.getNumOf1920ths();
                } else {
                    MeasureProperties newProperties = new MeasureProperties();
                    newProperties.setTimeSignature(properties.getTimeSignature());
                    newProperties.setBeamingTimeSignature(properties.getBeamingTimeSignature());
                    newProperties.setTone(properties.getTone());
                    newProperties.setClef(properties.getClef());
                    newProperties.setTempo(properties.getTempo());
                    properties = newProperties;
                }
                currentNoteStops = new ArrayList<>();

                // Even without the first split, a stop longer than the new measure still has to be
                // cut, for example when shouldSplitNote refused or the old measure was already
                // full.
                if (splitNotes && !wasSplitted) {
                    wasSplitted = noteStopNumOf1920ths > numOf1920ths;
                }
                if (wasSplitted) {
                    // Emits one measure per full bar the stop still covers, each holding an
                    // unexpanded copy sized to that bar. The copy is taken before the reset, so
                    // the first copy keeps the stop's lyrics and chord when no earlier split
                    // cleared them. Example: 4000 left with a length of 1920 emits two measures
                    // and carries 160.
                    while (noteStopNumOf1920ths > numOf1920ths) {
                        NoteStop split1 = new NoteStop(noteStop);
                        split1.setOverridenNumOf1920ths(numOf1920ths);
                        // Later pieces are slurred to the earlier ones and keep no lyrics or chord.
                        noteStop.setSlurred(!noteStop.isRestStop());
                        noteStop.resetLyrics();
                        noteStop.setChord(null);
                        List<NoteStop> tempNoteStops = new ArrayList<>();
                        tempNoteStops.add(split1);

                        if (layer == 1) {
                            measure = new Measure(timeSignature, tempNoteStops);
                        } else {
                            measure = new Measure(timeSignature, null, tempNoteStops);
                        }
                        split1.setMeasure(measure);
                        measure.setMeasureProperties(properties);
                        measures.add(measure);
                        noteStopNumOf1920ths -= numOf1920ths;

                        // Past the end of the property list, the time signature stays as it is for
                        // the remaining measures, and the other properties are handled as above.
                        ++index;
                        if (index < measureProperties.size()) {
                            properties = measureProperties.get(index);
                            timeSignature = properties.getTimeSignature();
                            numOf1920ths = timeSignature.getNumOf1920ths();
                        } else {
                            MeasureProperties newProperties = new MeasureProperties();
                            newProperties.setTimeSignature(properties.getTimeSignature());
                            newProperties.setBeamingTimeSignature(properties.getBeamingTimeSignature());
                            newProperties.setTone(properties.getTone());
                            newProperties.setClef(properties.getClef());
                            newProperties.setTempo(properties.getTempo());
                            properties = newProperties;
                        }
                    }

                    // A remainder below 20 is dropped rather than placed. Otherwise it opens the
                    // new measure, expanded against that measure's time signature. A remainder
                    // equal to the length is not consumed by the loop, so it fills the new measure
                    // here.
                    if (noteStopNumOf1920ths < 20) {
                        noteStopNumOf1920ths = 0;
                    } else {
                        noteStop.setOverridenNumOf1920ths(noteStopNumOf1920ths);
                        currentNoteStops.addAll(
                                NoteStop.getNoteStopsFromNoteStopWith1920ths(noteStop, timeSignature)
                        );
                    }
                } else {
                    // Without a split, the stop moves whole into the new measure, even when it is
                    // longer than that measure.
                    currentNoteStops.add(noteStop);
                }
                // The carried length becomes the new measure's running count; it is 0 when the
                // remainder was dropped.
                currentMeasureNumOf1920ths = noteStopNumOf1920ths;
            } else {
                currentNoteStops.add(noteStop);
                currentMeasureNumOf1920ths += noteStopNumOf1920ths;
            }
        }

        // Flushes the last measure, which may be shorter than its time signature; nothing is added
        // when no stops are pending.
        if (currentNoteStops.size() > 0) {
            Measure measure;
            if (layer == 1) {
                measure = new Measure(timeSignature, currentNoteStops);
            } else {
                measure = new Measure(timeSignature, null, currentNoteStops);
            }
            for (NoteStop ns : currentNoteStops) {
                ns.setMeasure(measure);
            }
            measure.setMeasureProperties(properties);
            measures.add(measure);
        }

        return measures;
    }

    private static boolean shouldSplitNote(NoteStop noteStop, int leftover, int measureLength) {
        // Tests only the part of the spill-over that does not fill whole measures, since full
        // measures get whole-measure copies in the loop. Example: a leftover of 2400 with a length
        // of 1920 checks 480, and an exact multiple checks 0.
        return MusicTheoryHelper.checkNumOf1920thsStandaloneNoteLength(leftover % measureLength);
    }

    public void setMeasureProperties(MeasureProperties measureProperties) {
        // Overwrites all eleven property fields from the given object, sharing its values; the
        // note stops, placeholder flag and first-measure flags are left as they are.
        this.timeSignature = measureProperties.getTimeSignature();
        this.beamingTimeSignature = measureProperties.getBeamingTimeSignature();
        this.tone = measureProperties.getTone();
        this.tempo = measureProperties.getTempo();
        this.clef = measureProperties.getClef();
        this.repeatBegin = measureProperties.isRepeatBegin();
        this.repeatEnd = measureProperties.isRepeatEnd();
        this.repeatDirection = measureProperties.getRepeatDirection();
        this.ending = measureProperties.getEnding();
        this.barLine = measureProperties.getBarLine();
        this.marker = measureProperties.getMarker();
    }

    /**
     * Builds one measure element: properties as attributes, then time-signature and
     * beaming-time-signature children, then layer-1 stops inside note-stops and layer-2 stops
     * inside note-stops-2. Both wrappers are written even when empty. Both time signatures must be
     * non-null, and Locale.US keeps the number formatting independent of the default locale.
     */
    public String toXmlString() {
        StringBuilder sb = new StringBuilder();

        String markerStr;
        // A null marker becomes an empty attribute value; any other marker passes through
        // TextUtils.escapeString before it is placed between quotes.
        if (marker == null) {
            markerStr = "";
        } else {
            markerStr = TextUtils.escapeString(marker);
        }

        String xml = String.format(
                java.util.Locale.US,
                "\t\t\t\t<measure clef=\"%s\" " +
                        "tone=\"%s\" " +
                        "tempo=\"%d\" " +
                        "marker=\"%s\" " +
                        "is-repeat-begin=\"%s\" " +
                        "is-repeat-end=\"%s\" " +
                        "repeat-direction=\"%s\" " +
                        "ending=\"%s\" " +
                        "bar-line=\"%s\">",
                XmlPersistenceHelper.clefToString(clef),
                XmlPersistenceHelper.toneToString(tone),
                tempo,
                markerStr,
                repeatBegin ? "true" : "false",
                repeatEnd ? "true" : "false",
                XmlPersistenceHelper.directionToString(repeatDirection),
                XmlPersistenceHelper.endingToString(ending),
                XmlPersistenceHelper.barLineToString(barLine)
        );
        sb.append(xml);

        // use-text-indicator appears only when set; otherwise the element carries just numerator
        // and denominator.
        if (timeSignature.isUseTextIndicator()) {
            xml = String.format(
                    java.util.Locale.US,
                    "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" use-text-indicator=\"true\" />",
                    timeSignature.getNumerator(),
                    timeSignature.getDenominator()
            );
        } else {
            xml = String.format(
                    java.util.Locale.US,
                    "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" />",
                    timeSignature.getNumerator(),
                    timeSignature.getDenominator()
            );
        }
        sb.append(xml);

        xml = String.format(
                java.util.Locale.US,
                "\n\t\t\t\t\t<beaming-time-signature " +
                        "numerator=\"%d\" " +
                        "denominator=\"%d\" />",
                beamingTimeSignature.getNumerator(),
                beamingTimeSignature.getDenominator()
        );
        sb.append(xml);

        sb.append("\n\t\t\t\t\t<note-stops>");
        // Layer 1 only; each stop writes its own XML, one per line.
        for (NoteStop noteStop : noteStops) {
            sb.append("\n");
            sb.append(noteStop.toXmlString());
        }

        sb.append("\n\t\t\t\t\t</note-stops>");
        sb.append("\n\t\t\t\t\t<note-stops-2>");

        // Layer 2 gets its own wrapper so the two layers stay separate in the output.
        for (NoteStop noteStop : noteStops2) {
            sb.append("\n");
            sb.append(noteStop.toXmlString());
        }

        sb.append("\n\t\t\t\t\t</note-stops-2>");
        sb.append("\n\t\t\t\t</measure>");
        return sb.toString();
    }

    public Measure() {
        // Unlike the list constructors, this sets clef G, tone NO_ACCIDENTALS and an empty marker.
        // It leaves both time signatures null and tempo 0, so they must be set before the
        // full-beat checks, the metronome beat or toXmlString run.
        repeatBegin = false;
        repeatEnd = false;
        this.clef = Clef.G;
        this.tone = Tone.NO_ACCIDENTALS;
        this.repeatDirection = RepeatDirection.NONE;
        this.ending = Ending.ENDING_NONE;
        this.barLine = BarLine.BARLINE_SINGLE;
        this.marker = "";
        isPlaceHolder = false;

        this.noteStops = new ArrayList<>();
        this.noteStops2 = new ArrayList<>();
    }

    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    public TimeSignature getBeamingTimeSignature() {
        return beamingTimeSignature;
    }

    public void setBeamingTimeSignature(TimeSignature beamingTimeSignature) {
        this.beamingTimeSignature = beamingTimeSignature;
    }

    public short getTempo() {
        return tempo;
    }

    public void setTempo(short tempo) {
        this.tempo = tempo;
    }

    public Tone getTone() {
        return tone;
    }

    public void setTone(Tone tone) {
        this.tone = tone;
    }

    public Clef getClef() {
        return clef;
    }

    public void setClef(Clef clef) {
        this.clef = clef;
    }

    public boolean isRepeatBegin() {
        return repeatBegin;
    }

    public void setRepeatBegin(boolean repeatBegin) {
        this.repeatBegin = repeatBegin;
    }

    public boolean isRepeatEnd() {
        return repeatEnd;
    }

    public void setRepeatEnd(boolean repeatEnd) {
        this.repeatEnd = repeatEnd;
    }

    public RepeatDirection getRepeatDirection() {
        return repeatDirection;
    }

    public void setRepeatDirection(RepeatDirection repeatDirection) {
        this.repeatDirection = repeatDirection;
    }

    public Ending getEnding() {
        return ending;
    }

    public void setEnding(Ending ending) {
        this.ending = ending;
    }

    public BarLine getBarLine() {
        return barLine;
    }

    public void setBarLine(BarLine barLine) {
        this.barLine = barLine;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public boolean isFirstMeasureOfTrack() {
        return isFirstMeasureOfTrack;
    }

    public void setFirstMeasureOfTrack(boolean firstMeasureOfTrack) {
        isFirstMeasureOfTrack = firstMeasureOfTrack;
    }

    public boolean isFirstMeasureOfStaff() {
        return isFirstMeasureOfStaff;
    }

    public void setFirstMeasureOfStaff(boolean firstMeasureOfStaff) {
        isFirstMeasureOfStaff = firstMeasureOfStaff;
    }

    public List<NoteStop> getNoteStops() {
        // Returns the live list, so changes made through it change this measure's layer 1.
        return noteStops;
    }

    public void setNoteStops(List<NoteStop> noteStops) {
        // Stores the given list itself, without copying it or pointing its stops at this measure.
        this.noteStops = noteStops;
    }

    public List<NoteStop> getNoteStops2() {
        // Returns the live layer-2 list, the one toXmlString writes inside note-stops-2.
        return noteStops2;
    }

    public void setNoteStops2(List<NoteStop> noteStops2) {
        // Stores the list itself; its stops are not pointed at this measure.
        this.noteStops2 = noteStops2;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public void setPlaceHolder(boolean placeHolder) {
        isPlaceHolder = placeHolder;
    }
}
