/*
 * Converts a standard MIDI file into a Song made of NoteTracks and Measures, snapping note timings
 * to a grid of the smallest duration chosen in the import options. importFromInputStream parses
 * the stream and then calls readTempoTrack, which collects tempo and time-signature meta events
 * from track 0. It then calls readNoteTracks, which gathers note, lyric, program and key-signature
 * events per channel and track, derives one time signature, tone and tempo per measure, and sends
 * each instrument list to the drumset or pitched pipeline. Both pipelines go from time-signature
 * sections to measures, then to grid groups (with triplet and quintuplet detection), then to
 * NoteStops, then to Measures. The event lists, the song and songHas8VaOrVb are shared fields, so
 * readTempoTrack must run before readNoteTracks, and getMidiEventListsForInstruments must fill
 * keySingatureEvents before getUniqueTimeSignatures reads it.
 */
package com.sc.scorecreator.render.helper;

import com.pdrogfer.mididroid.MidiFile;
import com.pdrogfer.mididroid.MidiTrack;
import com.pdrogfer.mididroid.event.MidiEvent;
import com.pdrogfer.mididroid.event.NoteOff;
import com.pdrogfer.mididroid.event.NoteOn;
import com.pdrogfer.mididroid.event.ProgramChange;
import com.pdrogfer.mididroid.event.meta.KeySignature;
import com.pdrogfer.mididroid.event.meta.Lyrics;
import com.pdrogfer.mididroid.event.meta.MetaEvent;
import com.pdrogfer.mididroid.event.meta.Tempo;
import com.pdrogfer.mididroid.event.meta.TrackName;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MeasureProperties;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.model.MIDIImportOption;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MIDIImporter {
    /**
     * Power-of-two multipliers. calculateRestNoteDuration counts triplet rest lengths with them,
     * and isEventTriplet uses them as multiples of smallestDuration when it strips a plain head
     * off a note to look for a triplet tail.
     */
    static int[] POWER_OF_TWO = {2,4,8,16,32,64,128};
    /**
     * Powers of two plus their dotted (1.5x) values. calculateRestNoteDuration picks the largest
     * entry that fits a gap counted in smallestDuration units; a gap of 7 units yields 6.
     */
    static int[] POWER_OF_TWO_AND_HALF = {2,3,4,6,8,12,16,24,32,48,64,96,128};
    /**
     * Plain note lengths in quarter-note beats, in ascending order. The constructor finds the
     * entry equal to the option's smallest duration, and that entry becomes the quantization grid.
     */
    static float[] FIT_DURATIONS = {0.0625f, 0.09375f, 0.125f,0.1875f,0.25f,0.375f,0.5f,0.75f,1f,1.5f,2f,3f,4f,6f};
    /**
     * Triplet lengths in beats, each 2/3 of a plain power-of-two length (0.083333 is 2/3 of
     * 0.125), in ascending order. Both this table and the quintuplet table have six entries, which
     * getIndexBySmallestDurationOfTupletGroupContainingEvent relies on.
     */
    static float[] FIT_DURATIONS_TRIPLET = {0.083333f, 0.166667f, 0.333333f, 0.666667f, 1.333333f, 2.666667f};
    /**
     * Duplet lengths, each 3/2 of a plain power-of-two length (0.09375 is 1.5 x 0.0625). Only the
     * duplet fields set in the constructor read this table.
     */
    static float[] FIT_DURATIONS_DUPLET = {0.09375f, 0.1875f, 0.375f, 0.75f, 1.5f, 3.0f};
    /**
     * Quintuplet lengths, each 4/5 of a plain power-of-two length (0.05 is 0.8 x 0.0625), in
     * ascending order.
     */
    static float[] FIT_DURATIONS_QUINTUPLET = {0.05f, 0.1f, 0.2f, 0.4f, 0.8f, 1.6f};

    /**
     * MIDI note numbers that MIDIImportOption.splittingIndex selects from. In
     * getMidiEventListsForInstruments, notes below the chosen value move to a separate lower list
     * for split instruments.
     */
    static int[] SPLIT_MIDI_INDEXES = {
            48,50,52,53,55,57,59,
            60,62,64,65,67,69,71,
            72
    };

    /**
     * The song being built. importFromInputStream replaces it on every call, and readNoteTracks
     * sets it to null when no track was produced.
     */
    public Song song;
    /**
     * The parsed file. Its resolution (ticks per quarter note) turns every event tick into a beat
     * position, so 960 ticks at resolution 480 is beat 2.0.
     */
    MidiFile midi;

    /**
     * Tempo changes from track 0 in beats. readTempoTrack prepends a 120 bpm entry at beat 0 when
     * the first change comes later, so every measure start has a tempo at or before it.
     */
    List<TempoEvent> tempoEvents;
    /**
     * Key-signature changes merged across all tracks, each tagged with a program.
     * getMidiEventListsForInstruments fills this list, and getUniqueTimeSignatures and
     * getTonesForMeasures read it afterwards.
     */
    List<KeySignatureEvent> keySingatureEvents;
    /**
     * Time-signature meta events from track 0 in file order. An empty list means the whole song
     * uses the default 4/4 set in importFromInputStream.
     */
    List<MIDIChannelEvent> timeSignatureEvents;

    /**
     * Gaps after a note shorter than this many beats are never turned into rests in
     * getEventsByMeasures; the note is lengthened to cover them instead.
     */
    float smallestRestDuration = 0.125f;

    /**
     * Set to true whenever a NoteStop gets an 8va or 8vb sign. importFromInputStream then raises
     * the staff height so the sign has room.
     */
    boolean songHas8VaOrVb = false;

    // smallest notes...
    int startFitDurationIndex;
    /**
     * Index of the first entry in each tuplet table that is strictly longer than the option's
     * smallest duration. It stays 0 when no entry is longer.
     */
    int startFitDurationIndexTriplet;
    int startFitDurationIndexDuplet;
    int startFitDurationIndexQuintuplet;
    /**
     * MIDI note number that splits keyboard-like instruments into upper and lower lists.
     */
    int splittingMidiIndex;

    /**
     * Grid unit in beats. Every group index in buildEventGroupBySmallestDuration counts these
     * units from the start of the measure.
     */
    float smallestDuration;
    float smallestTripletDuration;
    /**
     * Four grid units; with a 0.125 grid this is 0.5 beats.
     */
    float smallestTripletGroupDuration;

    /**
     * Derived like the triplet values: one duplet unit, and a group of two of them.
     */
    float smallestDupletDuration;
    float smallestDupletGroupDuration;

    /**
     * One quintuplet unit, and a group of five of them; with a 0.2 unit the group spans a whole
     * beat.
     */
    float smallestQuintupletDuration;
    float smallestQuintupletGroupDuration;

    /**
     * The smallest durations expressed as counts of NUM_OF_1920THS_PER_QUARTER_NOTE-based units,
     * the integer scale that NoteStop durations are later stored in.
     */
    int smallestNumOf1920ths;
    int smallestTripletNumOf1920ths;
    int smallestDupletNumOf1920ths;
    int smallestQuintupletNumOf1920ths;

    /**
     * Tolerance in beats for every float comparison, because tick/resolution divisions and the
     * rounded triplet table never give exact values.
     */
    float errorDelta;

    /**
     * Derives the whole grid from the option. For a smallest duration of 0.125 the plain index is
     * 2; the first longer triplet entry is 0.166667 (index 1), the first longer duplet entry is
     * 0.1875 (index 2), and the first longer quintuplet entry is 0.2 (index 2). This gives a
     * triplet group of 0.5, a duplet group of 0.375 and a quintuplet group of 1.0 beats.
     */
    public MIDIImporter(MIDIImportOption importInfo) {
        // Exact float equality, so the option value must be one of the table literals. If nothing
        // matches, the index keeps its default 0 and the grid becomes 0.0625.
        for(int index = 0; index < FIT_DURATIONS.length - 1; index++){
            if(FIT_DURATIONS[index] == importInfo.smallestDuration){
                startFitDurationIndex = index;
                break;
            }
        }

        // Strictly greater, so with a 0.125 grid the triplet unit is 0.166667 rather than the
        // shorter 0.083333.
        for(int index = 0; index < FIT_DURATIONS_TRIPLET.length; index++){
            if(FIT_DURATIONS_TRIPLET[index] > importInfo.smallestDuration){
                startFitDurationIndexTriplet = index;
                break;
            }
        }

        for(int index = 0; index < FIT_DURATIONS_DUPLET.length; index++){
            if(FIT_DURATIONS_DUPLET[index] > importInfo.smallestDuration){
                startFitDurationIndexDuplet = index;
                break;
            }
        }

        for(int index = 0; index < FIT_DURATIONS_QUINTUPLET.length; index++){
            if(FIT_DURATIONS_QUINTUPLET[index] > importInfo.smallestDuration){
                startFitDurationIndexQuintuplet = index;
                break;
            }
        }

        // -1 in the option means no split point was chosen.
        if(importInfo.splittingIndex != -1){
            splittingMidiIndex = SPLIT_MIDI_INDEXES[importInfo.splittingIndex];
        }
        else{
            splittingMidiIndex = 60;//C4
        }

        // These assignments must follow the index searches above, because they read the indexes
        // those loops set.
        smallestDuration = FIT_DURATIONS[startFitDurationIndex];
        smallestTripletDuration = FIT_DURATIONS_TRIPLET[startFitDurationIndexTriplet];
        smallestTripletGroupDuration = smallestDuration * 4f;

        smallestDupletDuration = FIT_DURATIONS_DUPLET[startFitDurationIndexDuplet];
        smallestDupletGroupDuration = smallestDupletDuration * 2f;

        smallestQuintupletDuration = FIT_DURATIONS_QUINTUPLET[startFitDurationIndexQuintuplet];
        smallestQuintupletGroupDuration = smallestQuintupletDuration * 5f;

        smallestNumOf1920ths = (int) smallestDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
        // Adding 0.5 before the cast rounds to the nearest whole unit, which absorbs the float
        // error of triplet values such as 0.166667.
        smallestTripletNumOf1920ths = (int) (smallestTripletDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);
        smallestDupletNumOf1920ths = (int) (smallestDupletDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);
        smallestQuintupletNumOf1920ths = (int) (smallestQuintupletDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);

        // 0.005 beats: small enough to tell grid positions apart, and large enough to hide
        // tick-rounding error.
        errorDelta = 0.005f;
    }

    /**
     * Builds a fresh Song at 4/4 with the format sizes from ApplicationData, parses the stream,
     * and fills the song through readTempoTrack and then readNoteTracks. Afterwards it adjusts the
     * staff height for octave signs and detects a pickup measure. Parsing errors from MidiFile
     * propagate to the caller.
     */
    public Song importFromInputStream(InputStream stream, String name) throws Exception {
        song = new Song();
        song.setVersion(Song.LATEST_SONG_VERSION);
        song.setName(name);
        // Default meter, used when the file has no time-signature event and as the base for the
        // initial beaming below.
        song.setTimeSignature(new TimeSignature((byte) 4, (byte) 4));

        SongFormat songFormat = new SongFormat();
        songFormat.setLyricFontSize(ApplicationData.lyricFontSize);
        songFormat.setChordFontSize(ApplicationData.chordFontSize);
        songFormat.setQuarterNoteSpace(ApplicationData.quarterNoteSpace);
        songFormat.setStaffSize(ApplicationData.staffSize);
        songFormat.setStaffHeight(ApplicationData.staffHeight);

        // Beaming for the default meter only; readNoteTracks later sets beaming per measure from
        // each measure's own time signature.
        songFormat.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(song.getTimeSignature()));
        song.setSongFormat(songFormat);

        midi = new MidiFile(stream);

        // Must come first: readNoteTracks reads tempoEvents and timeSignatureEvents, which this
        // call creates.
        readTempoTrack();

        readNoteTracks();

        // A staff height of 100 is raised to 120 here, while 150 is left as it is.
        if(songHas8VaOrVb) {
            if (song.getSongFormat().getStaffHeight() < 120f) {
                song.getSongFormat().setStaffHeight(120f);
            }
        }

        //check if the song contains pickup measure
        for(NoteTrack track : song.getTracks()){
            // Only the first track with at least two measures is examined, because the loop breaks
            // right after it whether or not a pickup is found.
            if(track.getMeasures().size() > 1){
                Measure measure0 = track.getMeasures().get(0);
                Measure measure1 = track.getMeasures().get(1);

                // A first measure whose meter differs from the second is read as a pickup, such as
                // a 1/4 measure before 4/4 bars.
                if(!measure0.getTimeSignature().equals(measure1.getTimeSignature())){//pick up does present
                    song.setUsePickupMeasure(true);
                    //if enable pickup measure is true, the measure[0].timeSignature is the pickUpTimeSignature
                    //and measure[1].timeSignature is the song.timeSignature
                    song.setPickUpTimeSignature(new TimeSignature(measure0.getTimeSignature().getNumerator(), measure0.getTimeSignature().getDenominator()));
                    // Copies are stored, so later changes to the measures do not change the
                    // song-level signatures.
                    song.setTimeSignature(new TimeSignature(measure1.getTimeSignature().getNumerator(), measure1.getTimeSignature().getDenominator()));
                }
                break;
            }
        }

        return song;
    }

    /**
     * Reads only track 0, treating it as the tempo and meter track. Tick positions are divided by
     * the resolution, so positions are in quarter-note beats.
     */
    private void readTempoTrack(){
        MidiTrack tempoTrack = midi.getTracks().get(0);
        tempoEvents = new ArrayList<>();
        timeSignatureEvents = new ArrayList<>();
        // Events from other tracks are never seen here, so tempo or meter changes placed on note
        // tracks are ignored.
        if(tempoTrack != null){
            for (MidiEvent event : tempoTrack.getEvents()) {
                if(event instanceof com.pdrogfer.mididroid.event.meta.TimeSignature){
                    MetaEvent metaEvent = (MetaEvent) event;
                    MIDIChannelEvent timingEvent = new MIDIChannelEvent();
                    timingEvent.timestamp = (float) event.getTick() / midi.getResolution();
                    timingEvent.event = metaEvent;
                    timeSignatureEvents.add(timingEvent);
                }
                else if(event instanceof Tempo){
                    TempoEvent tempoEvent = new TempoEvent();
                    tempoEvent.timestamp = (float) event.getTick() / midi.getResolution();
                    // The float bpm is truncated to a short, so 96.7 becomes 96.
                    tempoEvent.tempo = (short) ((Tempo)event).getBpm();
                    tempoEvents.add(tempoEvent);
                }
            }
        }

        // With no tempo events at all the list stays empty, and getTemposForMeasures then uses 120
        // for every measure.
        if(tempoEvents.size() > 0){
            if(tempoEvents.get(0).timestamp > 0){
                TempoEvent tempoEvent = new TempoEvent();
                tempoEvent.timestamp = 0;
                tempoEvent.tempo = 120;
                tempoEvents.add(0, tempoEvent);
            }
        }
    }

    /**
     * Triplet is tested first, so an event that passes both the triplet and the quintuplet test is
     * treated as a triplet. The duplet tables are not consulted here.
     */
    private TupletType getEventTupletType(MIDINoteEvent event, float timeSignatureStart, float timeSignatureDuration){
        if(isEventTriplet(event, timeSignatureStart, timeSignatureDuration)){
            return TupletType.TRIPLET;
        }

        // The quintuplet test looks only at the note's length, not at its position.
        if(isEventQuintuplet(event, timeSignatureStart, timeSignatureDuration)){
            return TupletType.QUINTUPLET;
        }

        return TupletType.TUPLET_NONE;
    }

    /**
     * True when the duration is a power-of-two count of some triplet unit that is at least the
     * smallest triplet unit. With a smallest unit of 0.166667, 0.333333 gives 2 units and passes;
     * 0.5 gives 3 units (not a power of two) and 1.5 units of 0.333333 (not whole), so it fails.
     */
    private boolean isDurationTriplet(float duration){
        for(int index = 0; index < FIT_DURATIONS_TRIPLET.length; index++){
            float smallestDuration = FIT_DURATIONS_TRIPLET[index];
            if(smallestDuration >= this.smallestTripletDuration) {
                // A count of 1 also passes, so any length equal to a table entry counts as a
                // triplet.
                float numberOfSmallestDuration = duration /smallestDuration;
                if (isInt(numberOfSmallestDuration)) {
                    int intNumberOfSmallestDuration = (int) (numberOfSmallestDuration + errorDelta);
                    if(isPowerOfTwo(intNumberOfSmallestDuration)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An event is a triplet when its offset from the measure start is a power-of-two count of a
     * triplet unit, when its duration is a triplet duration, or when its duration minus 2, 4, 8
     * and so on grid units leaves a triplet duration. With a 0.125 grid, a note 0.583333 long
     * passes because 0.583333 - 2 x 0.125 = 0.333333.
     */
    private boolean isEventTriplet(MIDINoteEvent event, float timeSignatureStart, float timeSignatureDuration){
        //check if the number of smallest durations is power of two
        for(int index = 0; index < FIT_DURATIONS_TRIPLET.length; index++){
            float smallestDuration = FIT_DURATIONS_TRIPLET[index];
            if(smallestDuration >= this.smallestTripletDuration) {
                // A note exactly on the measure start gives a count of 0, which isPowerOfTwo
                // rejects, so such notes depend on the duration tests below.
                float numberOfSmallestDuration = (event.timestamp - timeSignatureStart) / smallestDuration;
                if (isInt(numberOfSmallestDuration)) {
                    int intNumberOfSmallestDuration = (int) (numberOfSmallestDuration + errorDelta);
                    if(isPowerOfTwo(intNumberOfSmallestDuration)){
                        return true;
                    }
                }
            }
        }

        //check if duration is triplet
        if(isDurationTriplet(event.midiNoteMessage.duration)){
            // Reached when the position test fails but the note's own length is a triplet length.
            return true;
        }

        //check if we can find a tail that is a triplet duration
        for(int index = 0; index < POWER_OF_TWO.length; index++){
            // The multipliers start at 2, so a tail after only one grid unit is never tried.
            int powerOfTwo = POWER_OF_TWO[index];

            float firstDuration = event.midiNoteMessage.duration - powerOfTwo * smallestDuration;
            // Larger multipliers only shrink the remainder further, so the search stops at the
            // first remainder that is zero or negative.
            if(firstDuration <= 0){//we already know it's not triplet
                break;
            }

            if(isDurationTriplet(firstDuration)){
                return true;
            }
        }
        return false;
    }

    /**
     * Scans forward from startEventIndex for the first event that lies at least one triplet unit
     * after headTriplet and whose offset from the measure start falls within 0.3 of a whole number
     * of grid units above 3. It returns that whole count. With a 0.125 grid, an event at 0.5 gives
     * (0.505/0.125) = 4.04 and returns 4.
     */
    private int getTripletGroup(MIDINoteEvent headTriplet, List<MIDINoteEvent> events, int startEventIndex,  float timeSignatureStart){
        for(int index = startEventIndex; index < events.size(); index++){
            MIDINoteEvent event = events.get(index);
            if(event.timestamp + errorDelta - headTriplet.timestamp >= smallestTripletDuration){
                float fillCount = (event.timestamp + errorDelta - timeSignatureStart) / smallestDuration;
                int filledCount = (int) fillCount;
                if(fillCount - filledCount < 0.3 && fillCount > 3) {
                    //the start of this next triplet group is >= 4 smallest duration
                    // from the start of current triplet group
                    return filledCount;
                }
            }
        }

        // 10000 is a sentinel meaning no later group start was found.
        return 10000;
    }


    /**
     * Ignores the event's position and both time-signature arguments, and decides from the
     * duration alone.
     */
    private boolean isEventQuintuplet(MIDINoteEvent event, float timeSignatureStart, float timeSignatureDuration){

        if(isDurationQuintuplet(event.midiNoteMessage.duration)){
            return true;
        }

        return false;
    }

    /**
     * Same rule as isDurationTriplet over the quintuplet table. With a 0.2 smallest unit, 0.4 (2
     * units) and 0.8 (4 units) pass, while 0.6 (3 units of 0.2, 1.5 of 0.4) fails.
     */
    private boolean isDurationQuintuplet(float duration){
        for(int index = 0; index < FIT_DURATIONS_QUINTUPLET.length; index++){
            float smallestDuration = FIT_DURATIONS_QUINTUPLET[index];
            if(smallestDuration >= this.smallestQuintupletDuration) {
                float numberOfSmallestDuration = duration /smallestDuration;
                if (isInt(numberOfSmallestDuration)) {
                    int intNumberOfSmallestDuration = (int) (numberOfSmallestDuration + errorDelta);
                    if(isPowerOfTwo(intNumberOfSmallestDuration)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accepts values within errorDelta on either side of an integer. Adding errorDelta before the
     * truncating cast makes 2.998 round up to 3 (difference 0.002, true), while 3.006 truncates to
     * 3 with a difference of 0.006, so it is false.
     */
    private boolean isInt(float value){
        int intValue = (int) (value + errorDelta);
        // For small negatives such as -0.002 the shifted cast gives 0, so these also count as
        // integers.
        return Math.abs(value - intValue) < errorDelta;
    }

    /**
     * Returns the grid index, in smallestDuration units from the measure start, where the tuplet
     * group holding this event begins, or -1. A run of same-type tuplets joins the last group. An
     * event on the grid starts its own group. Otherwise the code subtracts each tuplet unit,
     * largest first, to find an earlier on-grid start. With a 0.125 grid, a triplet at 0.416667
     * fails on 0.333333 (remainder 0.083333 is not whole units) and then succeeds with 0.166667
     * (remainder 0.25 is 2 units), returning 2.
     */
    private int getIndexBySmallestDurationOfTupletGroupContainingEvent(MIDINoteEvent event, float timeSignatureStart, DurationGroupInfo lastTupletGroup, TupletType tupletType){
        // The caller resets lastTupletGroup to null after every non-tuplet event, so only
        // consecutive tuplets of the same type share a group.
        if(lastTupletGroup != null && tupletType == lastTupletGroup.tupletType){
            return lastTupletGroup.index;
        }

        float numberOfSmallestDurationFromTimeSignatureStart = (event.timestamp - timeSignatureStart) / smallestDuration;
        // The tolerance also catches events a few ticks early or late of a grid line.
        if(isInt(numberOfSmallestDurationFromTimeSignatureStart)){
            //return the start based on time signature start
            return (int) (numberOfSmallestDurationFromTimeSignatureStart + errorDelta);
        }

        //from now on the event.timestamp is not in the same smallest duration position as the time signature start
        float groupStart = lastTupletGroup != null ? timeSignatureStart + lastTupletGroup.index * smallestDuration : timeSignatureStart;

        // Only triplets and quintuplets get the backward search; every other type falls through to
        // -1.
        if(tupletType == TupletType.TRIPLET || tupletType == TupletType.QUINTUPLET) {
            //check if we can find the tuplet group by trying to assume that there are some remaining duration to the left
            for (int index = 5; index >= 0; index--) {
                // Starting at index 5, the last entry of both six-entry tuplet tables, tries the
                // longest units first.
                float smallestDuration = 0;
                if(tupletType == TupletType.TRIPLET){
                    smallestDuration = FIT_DURATIONS_TRIPLET[index];
                }
                else if(tupletType == TupletType.QUINTUPLET){
                    smallestDuration = FIT_DURATIONS_QUINTUPLET[index];
                }

                // A unit is tried only if it fits between the current group's start and the event,
                // and is not shorter than the grid unit.
                if (smallestDuration <= event.timestamp - groupStart + errorDelta && smallestDuration >= this.smallestDuration) {
                    float numberOfSmallestDuration = (event.timestamp - timeSignatureStart - smallestDuration) / this.smallestDuration;
                    if (isInt(numberOfSmallestDuration)) {
                        return (int) (numberOfSmallestDuration + errorDelta);
                    }
                }
            }
        }
        // -1 makes buildEventGroupBySmallestDuration treat the event as a plain note.
        return -1;
    }

    /**
     * Builds a synthetic event with a fresh message holding only the duration, so the note number
     * and lyric keep their defaults. It serves both for rests and for the tied remainder of a note
     * cut at a bar line; tied remainders get their pitches from the previous stop, not from this
     * message.
     */
    private MIDINoteEvent createEvent(float timestamp, float duration, boolean isRest, boolean isTied){
        MIDINoteEvent newEvent = new MIDINoteEvent();
        newEvent.isRest = isRest;
        newEvent.isTied = isTied;
        newEvent.timestamp = timestamp;
        MIDINoteMessage message = new MIDINoteMessage();
        message.duration = duration;
        newEvent.midiNoteMessage = message;
        return newEvent;
    }

    /**
     * Cuts a timestamp-sorted event list into whole measures between startTime and endTime. It
     * splits notes that cross a bar line into a shortened note plus a tied remainder in the next
     * measure, fills gaps with rests or lengthens notes over them, and gives any empty measure one
     * full-length rest. Events at or beyond the last whole measure are dropped.
     */
    private List<List<MIDINoteEvent>> getEventsByMeasures(
            List<MIDINoteEvent> notesEvents,
            float startTime,
            float endTime,
            float timeSignatureDuration){
        // The outer list always has exactly numberOfMeasures entries, even for measures with no
        // events.
        List<List<MIDINoteEvent>> eventsByMeasures = new ArrayList<>();
        // Truncates, so start 0, end 14 and a 4-beat measure give 3 measures; the final 2 beats
        // are not covered.
        int numberOfMeasures = (int) ((endTime - startTime) / timeSignatureDuration);

        // eventsByMeasures must contain exactly (endTime - startTime) / timeSignatureDuration measures
        for(int index = 0; index < numberOfMeasures; index++){
            // Each measure gets its own list so that carried events and rests can be added per
            // measure.
            List<MIDINoteEvent> events = new ArrayList<>();
            eventsByMeasures.add(events);
        }

        for(MIDINoteEvent event : notesEvents){

            // The tolerance keeps an event at 3.998 in measure 1 of a 4-beat meter: (3.998 +
            // 0.005) / 4 = 1.00075.
            int measureIndex = (int) ((event.timestamp - startTime + errorDelta) / timeSignatureDuration);
            // Events that would fall into a measure past the end are silently skipped.
            if(measureIndex < numberOfMeasures){
                List<MIDINoteEvent> eventsForThisMeasure = eventsByMeasures.get(measureIndex);
                eventsForThisMeasure.add(event);
            }
        }

        /*
         split notes at measure line
         the left over is carried to the next measure if it is bigger than smallestDuration
          */
        List<MIDINoteEvent> eventCarriedFromPreviousMeasure = new ArrayList<>();
        // Runs in measure order so that a remainder carried into measure n is itself checked
        // against measure n's bar line when measure n is processed. A note spanning several bars
        // is cut once per bar in this way.
        for(int index = 0; index < eventsByMeasures.size(); index++){
            List<MIDINoteEvent> eventForThisMeasure = eventsByMeasures.get(index);

            // Carried remainders start exactly at the bar line, so they go before this measure's
            // own events to keep the list sorted.
            if(eventCarriedFromPreviousMeasure.size() > 0){
                //add these carried event to the beginning of the event list for this measure
                //first we copy the current measure event from the list
                List<MIDINoteEvent> tempList = new ArrayList<>();
                tempList.addAll(eventForThisMeasure);
                //then we modify the current measure event list
                eventForThisMeasure.clear();
                eventForThisMeasure.addAll(eventCarriedFromPreviousMeasure);
                eventForThisMeasure.addAll(tempList);

                // Cleared before this measure's overflow is collected, because that overflow
                // belongs to the next measure.
                eventCarriedFromPreviousMeasure.clear();
            }

            for(MIDINoteEvent event : eventForThisMeasure) {
                // End of the current measure. A note at 3.5 lasting 1.5 beats with the bar at 4
                // overflows by 1.0.
                float midiEndTime = startTime + (index + 1 ) * timeSignatureDuration;
                float currentTime = event.timestamp + event.midiNoteMessage.duration;
                float leftOverDuration = currentTime - midiEndTime;
                // Overflow of one grid unit or less is left on the note; later steps trim it
                // against the next group.
                if (leftOverDuration + errorDelta > smallestDuration) {
                    //carry the left over to next measure
                    float carriedDuration = event.timestamp + event.midiNoteMessage.duration - midiEndTime;
                    // The remainder is tied, so the NoteStop builders copy the pitches of the
                    // previous stop instead of reading a note number from it.
                    MIDINoteEvent carriedEvent = createEvent(midiEndTime, carriedDuration, false, true);
                    eventCarriedFromPreviousMeasure.add(carriedEvent);

                    // The original note now ends at the bar line; in the example above it shrinks
                    // from 1.5 to 0.5.
                    float newDuration = midiEndTime - event.timestamp;
                    event.midiNoteMessage.duration = newDuration;
                }
            }
        }

        /*
         create rest notes after having moved the leftover notes to next measure
         */
        for(int index = 0; index < numberOfMeasures; index++){
            // Rest creation runs only after carrying, so carried remainders count as occupied
            // time.
            List<MIDINoteEvent> eventForThisMeasure = eventsByMeasures.get(index);

            if(eventForThisMeasure.size() > 0){
                List<MIDINoteEvent> restEvents = new ArrayList<>();
                // Measure start and end in beats; measure 2 of a 4-beat meter starting at beat 0
                // spans 8 to 12.
                float timeSignatureStart = startTime + index * timeSignatureDuration;
                float timeSignatureEnd = startTime + (index + 1) * timeSignatureDuration;

                MIDINoteEvent firstEvent = eventForThisMeasure.get(0);
                // A first event at least one grid unit after the bar gets a leading rest; an event
                // at 8.5 in a measure starting at 8 gets a 0.5 rest.
                if(firstEvent.timestamp + errorDelta - timeSignatureStart >= smallestDuration) {
                    //add a rest note to the beginning of this measure
                    MIDINoteEvent restEvent = createEvent(
                            timeSignatureStart, firstEvent.timestamp - timeSignatureStart,
                            true, false);
                    restEvents.add(restEvent);
                }

                for(int eventIndex = 0; eventIndex < eventForThisMeasure.size(); eventIndex++){
                    MIDINoteEvent event = eventForThisMeasure.get(eventIndex);

                    // The gap is measured to the next event's onset, or to the bar line for the
                    // last event. Chord members share an onset, so their gaps come out negative
                    // and are ignored.
                    float timestampOfNextEvent = eventIndex < eventForThisMeasure.size() - 1 ?
                            eventForThisMeasure.get(eventIndex + 1).timestamp : timeSignatureEnd;
                    float duration = timestampOfNextEvent - event.timestamp - event.midiNoteMessage.duration;
                    // A rest is created only when the gap is at least smallestRestDuration and is
                    // either longer than half a beat or longer than a third of the note. For a
                    // 1-beat note, a 0.25 gap is absorbed (the note becomes 1.25), while a 0.375
                    // gap becomes a rest.
                    if(duration >= smallestRestDuration && (
                            duration + errorDelta > 0.5f
                                || duration + errorDelta > event.midiNoteMessage.duration / 3f) ) {
                                    //this duration is too long to just
                                    //extend the duration of the current note
                                    //create a rest note to fill this duration

                        boolean isTriplet = isEventTriplet(event, timeSignatureStart, timeSignatureDuration);
                        // A gap after a non-triplet note may still be a triplet length by itself,
                        // which changes how the rest is rounded.
                        if(!isTriplet){
                            isTriplet = isDurationTriplet(duration);
                        }
                        // Rounds the gap down to a countable rest. With a 0.125 grid, a 0.8 gap
                        // gives 6 units, so a 0.75 rest, leaving 0.05 for the note.
                        float restNoteDuration = calculateRestNoteDuration(duration, isTriplet);

                        // The rest is placed so that it ends at the next onset, leaving the
                        // uncounted remainder right after the note.
                        MIDINoteEvent restEvent = createEvent(
                                timestampOfNextEvent - restNoteDuration, restNoteDuration,
                                true, false);
                        restEvents.add(restEvent);

                        // If the gap is too short for any countable rest,
                        // calculateRestNoteDuration returns 0 and the whole gap is added to the
                        // note.
                        float forgivenDuration = duration - restNoteDuration;//the small remainder is added to the current note
                        event.midiNoteMessage.duration += forgivenDuration;
                    }
                    else if(duration > 0) {
                        //add duration to current note
                        event.midiNoteMessage.duration += duration;
                    }
                }

                // Rests were collected separately so the list is not modified while the loop above
                // walks it. Collections.sort is stable, so a rest with the same timestamp as a
                // note stays after it.
                if(restEvents.size() > 0){
                    eventForThisMeasure.addAll(restEvents);
                    // resort the events based on timestamp
                    Collections.sort(eventForThisMeasure, new Comparator<MIDINoteEvent>() {
                        @Override
                        public int compare(MIDINoteEvent event0, MIDINoteEvent event1) {
                            float diff = event0.timestamp - event1.timestamp;
                            if(diff < 0) {
                                return -1;
                            }
                            else if(diff > 0){
                                return 1;
                            }
                            else{
                                return 0;
                            }
                        }
                    });
                }
            }
            else{
                //create a rest note with durationInBeat of a measure
                float timeSignatureStart = startTime + index * timeSignatureDuration;
                // A measure with no events becomes one rest the length of the whole measure.
                MIDINoteEvent restEvent = createEvent(
                        timeSignatureStart, timeSignatureDuration,
                        true, false);
                eventForThisMeasure.add(restEvent);
            }
        }

        return eventsByMeasures;
    }

    /**
     * Quantizes one measure into a map from grid index to group. Tuplet events are grouped first
     * and each group's span in grid units is computed. Plain events then either fall inside a
     * tuplet group, where they are snapped to its tuplet unit, or share a one-cell plain group per
     * grid index, which makes them chords. A final pass in index order trims overlaps, stretches
     * plain notes to the next group, and decides whether a tuplet group needs a leading rest.
     * Event timestamps and durations are changed in place.
     */
    private Map<Integer, DurationGroupInfo> buildEventGroupBySmallestDuration(
            List<MIDINoteEvent> notesEvents, float timeSignatureStart, float timeSignatureDuration){
        // Plain events are kept back until every tuplet group's span is known, because a plain
        // event may still fall inside one.
        List<MIDINoteEvent> normalNotesEvent = new ArrayList<>();
        // Keyed by grid index, so all tuplet events that resolve to the same index land in one
        // group.
        Map<Integer, DurationGroupInfo> eventGroupsByRange = new HashMap<>();

        // lastTupletGroupInfo links consecutive tuplet events into one group; lastGroupInfo is
        // used only by the final ordering pass.
        DurationGroupInfo lastTupletGroupInfo = null, lastGroupInfo = null;
        //the first step in the group, we build a list of groups that has beginning neatly align with smallest duration
        //the tuplets are placed accordingly
        for(int eventIndex = 0; eventIndex < notesEvents.size(); eventIndex++){
            MIDINoteEvent event = notesEvents.get(eventIndex);

            // Each event is classified against its measure start, not the group start.
            TupletType tupletType = getEventTupletType(event, timeSignatureStart, timeSignatureDuration);
            if(tupletType != TupletType.TUPLET_NONE){
                int rangeIndex = getIndexBySmallestDurationOfTupletGroupContainingEvent(event, timeSignatureStart, lastTupletGroupInfo, tupletType);
                // A tuplet event whose group start cannot be placed on the grid is handled like a
                // plain note.
                if(rangeIndex == -1){
                    //event does not start with the smallestDuration
                    //consider it as normal note
                    normalNotesEvent.add(event);
                }
                else {
                    // If a group already exists at this index it keeps its first tuplet type, even
                    // if this event was classified differently.
                    DurationGroupInfo groupInfo = eventGroupsByRange.get(rangeIndex);
                    if(groupInfo == null){
                        groupInfo = new DurationGroupInfo();
                        groupInfo.tupletType = tupletType;
                        groupInfo.index = rangeIndex;
                        groupInfo.eventsForGroup = new ArrayList<>();
                        eventGroupsByRange.put(rangeIndex, groupInfo);
                        // Only a newly created group becomes the link target, so later tuplets in
                        // the same run keep resolving to this index.
                        lastTupletGroupInfo = groupInfo;
                    }
                    groupInfo.eventsForGroup.add(event);
                }
            }
            else{
                normalNotesEvent.add(event);
                // A plain note ends the tuplet run, so the next tuplet starts a new group.
                lastTupletGroupInfo = null;
            }
        }

        //calculate duration of tuplet groups
        for(DurationGroupInfo groupInfo : eventGroupsByRange.values()){
            // The span, in grid units, runs from the group start to the end of its last event. A
            // group at index 2 on a 0.125 grid whose last event starts at 0.583333 and lasts
            // 0.166667 gives (0.583333 - 0.25 + 0.166667 + 0.005) / 0.125 = 4.04, so 4 units,
            // covering indexes 2 to 5.
            MIDINoteEvent lastEvent = groupInfo.eventsForGroup.get(groupInfo.eventsForGroup.size() - 1);
            //span is the number of smallest duration that this group has to fill up
            groupInfo.span = (int) ((lastEvent.timestamp - timeSignatureStart - groupInfo.index * smallestDuration + lastEvent.midiNoteMessage.duration + errorDelta) / smallestDuration);
        }

        // Copies the entries into a second map that shares the same group objects; plain groups
        // are added to this map only.
        Map<Integer, DurationGroupInfo> eventGroups = new HashMap<>();
        for(int rangeIndex : eventGroupsByRange.keySet()) {
            DurationGroupInfo groupInfo = eventGroupsByRange.get(rangeIndex);
            eventGroups.put(rangeIndex, groupInfo);
        }

        //figure out the group for normal events that were added from previous stage
        for(MIDINoteEvent event : normalNotesEvent){
            /*
            we modify the timestamp of event here so that we can get the rest note
            correctly. If the group is a tuplet group, the event is aligned
            to the start of the tuplet bucket. If the group is a normal note group,
            the timestamp of the event is also aligned to the start of the bucket
             */
            int index = (int) ((event.timestamp - timeSignatureStart + errorDelta) / smallestDuration);
            // The grid index of a plain event rounds down with tolerance: on a 0.125 grid, 0.37
            // lands in cell 3 and 0.36 in cell 2.
            DurationGroupInfo correctGroup = null;
            // The scan includes plain groups created earlier in this loop (span 1), so later plain
            // events in the same cell join them as chord members.
            for(DurationGroupInfo groupInfo : eventGroups.values()){
                // Contained means the event's cell index lies in [index, index + span).
                if(groupInfo.index <= index && groupInfo.index + groupInfo.span > index){
                    //note is contained inside a tuplet group.
                    //this is so rare but we just consider this in the case that
                    //the timestamp is not perfectly triplet
                    groupInfo.eventsForGroup.add(event);
                    correctGroup = groupInfo;
                    // Inside a tuplet group the event is snapped down to a whole number of tuplet
                    // units counted from the group's grid offset, so it shares a slot with the
                    // tuplet notes.
                    if(groupInfo.tupletType != TupletType.TUPLET_NONE){//align timestamp based on tuplet bucket
                        float timestampAgainstTimeSignatureStart = event.timestamp - groupInfo.index * smallestDuration;
                        if(groupInfo.tupletType == TupletType.TRIPLET) {
                            float numOfTripletDuration = timestampAgainstTimeSignatureStart + errorDelta /*minor error*/;
                            // Whole triplet units contained in the adjusted time; the errorDelta
                            // keeps a value just under a unit boundary in the higher slot.
                            int triplet = (int) (numOfTripletDuration / smallestTripletDuration);
                            float alignedTimeStamp = groupInfo.index * smallestDuration + triplet * smallestTripletDuration;
                            event.timestamp = alignedTimeStamp;
                        }
                        else if(groupInfo.tupletType == TupletType.QUINTUPLET){
                            float numOfTripletDuration = timestampAgainstTimeSignatureStart + errorDelta /*minor error*/;
                            int quintuplet = (int) (numOfTripletDuration / smallestQuintupletDuration);
                            float alignedTimeStamp = groupInfo.index * smallestDuration + quintuplet * smallestQuintupletDuration;
                            event.timestamp = alignedTimeStamp;
                        }
                    }
                    else{//a normal note - align the timestamp based on index * smallestDuration + time signature start
                        // Plain events are moved back to the start of their grid cell, so later
                        // rest and duration math starts from exact grid positions.
                        event.timestamp = index * smallestDuration + timeSignatureStart;
                    }
                    break;
                }
            }

            // No group covers this cell, so a new one-cell plain group is opened for it.
            if(correctGroup == null){
                DurationGroupInfo groupInfo = new DurationGroupInfo();
                groupInfo.tupletType = TupletType.TUPLET_NONE;
                groupInfo.index = index;
                groupInfo.span = 1;
                groupInfo.eventsForGroup = new ArrayList<>();
                groupInfo.eventsForGroup.add(event);
                // Registering the group here lets later plain events in the same cell find it in
                // the scan above.
                eventGroups.put(index, groupInfo);
                //align event's timestamp so that we can get the rest note right
                event.timestamp = index * smallestDuration + timeSignatureStart;
            }
        }

        //resort the eventsForGroup based on timestamp
        for(DurationGroupInfo groupInfo : eventGroups.values()){
            // Snapping can reorder events inside a group, so each group is sorted again by
            // timestamp.
            Collections.sort(groupInfo.eventsForGroup, new Comparator<MIDINoteEvent>() {
                @Override
                public int compare(MIDINoteEvent event0, MIDINoteEvent event1) {
                    float diff = event0.timestamp - event1.timestamp;

                    if(diff < 0){
                        return -1;
                    }
                    else if(diff > 0){
                        return 1;
                    }
                    else{
                        return 0;
                    }
                }
            });
        }

        //resort all groups based on their index
        Set<Integer> indexSet = eventGroups.keySet();
        // HashMap keys have no order, so the indexes are copied and sorted ascending before the
        // ordering pass.
        List<Integer> groupIndexes = new ArrayList<>();
        groupIndexes.addAll(indexSet);
        // Subtraction is safe as a comparator here because grid indexes are small non-negative
        // numbers.
        Collections.sort(groupIndexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer o, Integer t1) {
                return o - t1;
            }
        });

        //postprocessing groupsInfo so that tuplet groups align fine with normal previous groups
        for(int groupIndex = 0; groupIndex < groupIndexes.size(); groupIndex++){
            // Groups are visited in grid order, so lastGroupInfo is always the group just before
            // this one in time.
            int index = groupIndexes.get(groupIndex);
            DurationGroupInfo groupInfo = eventGroups.get(index);

            // The first group of the measure has no predecessor to adjust.
            if(lastGroupInfo != null){
                float currentGroupStart = 0;

                // A plain group starts at its grid line; a tuplet group starts at its first event,
                // which can be off the grid.
                if(groupInfo.tupletType == TupletType.TUPLET_NONE){
                    currentGroupStart = groupInfo.index * smallestDuration + timeSignatureStart;
                }
                else{
                    // Events were sorted above, so element 0 is the earliest onset.
                    currentGroupStart = groupInfo.eventsForGroup.get(0).timestamp;
                }

                //make sure the previous group does not overlap with the current group
                for(MIDINoteEvent event : lastGroupInfo.eventsForGroup){
                    // Trims a previous note that runs into this group: a note at 1.0 lasting 0.8,
                    // before a group at 1.5, is cut to 0.5.
                    if(event.timestamp + event.midiNoteMessage.duration > currentGroupStart){
                        // This runs before the plain-group stretch below, so for plain groups that
                        // stretch decides the final length.
                        event.midiNoteMessage.duration = currentGroupStart - event.timestamp;
                    }
                }

                // Plain notes are always set to end exactly where the next group starts, so no gap
                // or overlap remains between plain groups; the gaps were already turned into rests
                // in getEventsByMeasures.
                if(lastGroupInfo.tupletType == TupletType.TUPLET_NONE) {
                    //make sure all previous normal note span fully to next group
                    for (MIDINoteEvent plainEvent : lastGroupInfo.eventsForGroup) {
                        // This can lengthen as well as shorten: a note at 1.0 lasting 0.25 before
                        // a group at 1.5 becomes 0.5.
                        plainEvent.midiNoteMessage.duration = currentGroupStart - plainEvent.timestamp;
                    }
                }
            }

            // For tuplet groups, the code checks whether silence comes before the first tuplet
            // note.
            if(groupInfo.tupletType != TupletType.TUPLET_NONE){
                // Starts from the group's grid line and moves later if the previous group's notes
                // end after it.
                float previousTupletGroupEnd = groupInfo.index * smallestDuration + timeSignatureStart;
                // The previous group's notes were just trimmed to this group's start, so this
                // maximum never goes past it.
                if(lastGroupInfo != null){
                    for(MIDINoteEvent event : lastGroupInfo.eventsForGroup) {
                        previousTupletGroupEnd = Math.max(previousTupletGroupEnd, event.timestamp + event.midiNoteMessage.duration);
                    }
                }
                // Needs a rest when the first tuplet note starts more than one grid unit after
                // that point. A group at 0.5 whose first note is at 0.666667 leaves 0.166667,
                // which is more than 0.125, so a rest is needed.
                groupInfo.needRestNoteAtBeginning = 
                        (groupInfo.eventsForGroup.get(0).timestamp - previousTupletGroupEnd
                                + errorDelta)> smallestDuration;
            }
            // The last group of the measure is never trimmed here; getEventsByMeasures already
            // kept it inside the bar.
            lastGroupInfo = groupInfo;
        }

        // The returned map still contains the tuplet groups and the plain groups, each with
        // sorted, snapped events.
        return eventGroups;
    }

    /**
     * Get list of NoteStops for a tuplet group
     */
    private List<NoteStop> getNoteStopsFromTupletGroupForPitchedInstrument(DurationGroupInfo groupInfo,
                                                                          NoteStop lastNoteStopFromPreviousGroup,
                                                                          Clef clef,
                                                                          List<Integer> affectedNotes,
                                                                          List<Integer> noteLevel,
                                                                          Accidental accidental,
                                                                          float timeSignatureStart,
                                                                          float timeSignatureDuration,
                                                                          int transposingSemitone, int playbackSemitoneDifference){

        // Builds one NoteStop per distinct onset in a tuplet group. Events less than one grid unit
        // after the previous onset join the previous stop as chord notes, and the stop keeps the
        // longest duration. Pitches are converted only after all events are assigned, so the
        // octave sign covers the whole chord. A triplet group of exactly six equal stops is marked
        // as a sextuplet.
        List<NoteStop> noteStops = new ArrayList<>();

        // Holds the pitched, untied events gathered for each stop, so their octave sign and notes
        // can be worked out together after the loop.
        Map<NoteStop, List<MIDINoteEvent>> middledNoteStops = new HashMap<>();

        // These events were already sorted and snapped by buildEventGroupBySmallestDuration.
        List<MIDINoteEvent> eventsForGroup = groupInfo.eventsForGroup;
        //the start of the current group is calculated from the groupInfo.index * smallestDuration + timeSignatureStart
        float currentGroupStart = groupInfo.index * smallestDuration + timeSignatureStart;

        // The group is never empty here, because the callers skip groups with no events.
        MIDINoteEvent firstEvent = eventsForGroup.get(0);
        // The leading rest covers the gap from the group's grid line to the first tuplet note.
        if(groupInfo.needRestNoteAtBeginning){
            NoteStop noteStop = NoteStop.initAsRestNote();
            float restDuration = firstEvent.timestamp - currentGroupStart;
            noteStop.setDurationInBeats(restDuration);
            noteStops.add(noteStop);
        }

        // currentGroupStart follows the previous onset, so each event is compared with the one
        // just before it.
        for(MIDINoteEvent event : eventsForGroup) {
            NoteStop stop = null;

            boolean addNewStop = false;

            //very small duration - we also append them to the last events
            if(noteStops.size() > 0 && event.timestamp - currentGroupStart < smallestDuration){
                //add this event to the latest NoteStops
                stop = noteStops.get(noteStops.size() - 1);
            }
            else{
                // A new onset starts a new stop with an empty event list.
                stop = new NoteStop();
                // This layer number is fixed for every pitched stop built from MIDI.
                stop.setLayer((byte) 1);//notes from midi go to layer 1
                //add these NoteStops to noteStops and make sure use this variable to assign duration and tail later
                noteStops.add(stop);
                // Set only for a new stop, so a chord member widens the existing duration rather
                // than replacing it.
                addNewStop = true;

                middledNoteStops.put(stop, new ArrayList<MIDINoteEvent>());
            }

            if(addNewStop){
                stop.setDurationInBeats(event.midiNoteMessage.duration);
            }
            else{
                // A chord member extends the stop only when it is longer: 0.333 and 0.667 together
                // give 0.667.
                stop.setDurationInBeats(Math.max(stop.getDurationInBeats(), event.midiNoteMessage.duration));
            }

            // A tied remainder repeats the pitches and octave sign of the previous stop. The slur
            // flag makes this happen once per stop and skips pitch conversion for it later.
            if(event.isTied && lastNoteStopFromPreviousGroup != null && !stop.isSlurred()){
                stop.setSlurred(true);
                stop.setOctaveSign(lastNoteStopFromPreviousGroup.getOctaveSign());

                stop.getNotes().clear();
                for(SingleNote lastNote : lastNoteStopFromPreviousGroup.getNotes()){
                    SingleNote note = new SingleNote();
                    note.setIndex(lastNote.getIndex());
                    note.setAccidental(lastNote.getAccidental());
                    stop.getNotes().add(note);
                }
            }

            // Rest events and events on slurred stops add no pitches.
            if(!stop.isSlurred()){
                if(!event.isRest){
                    List<MIDINoteEvent> events = middledNoteStops.get(stop);
                    if(events != null){
                        events.add(event);
                    }
                }
            }

            // Lyrics from every event of the stop are added, trimmed, in event order.
            if(event.lyricEvent != null && event.lyricEvent.getLyric() != null) {
                stop.getLyrics().add(event.lyricEvent.getLyric().trim());
            }

            // Moves the reference point to this onset, so the next event's chord test measures
            // from here.
            currentGroupStart = event.timestamp;
        }

        //add notes from the events collected for each stop
        for(NoteStop stop : noteStops){
            // Slurred stops already hold copied notes, so only the others are converted from MIDI
            // numbers.
            if(!stop.isSlurred()) {
                List<MIDINoteEvent> events = middledNoteStops.get(stop);
                if (events != null) {
                    //calculate octave for this stop

                    OctaveSign octaveSign = calculateOctaveSignForMIDIEventList(events, clef, accidental, transposingSemitone, playbackSemitoneDifference);
                    // Recording this on the importer lets importFromInputStream enlarge the staff
                    // afterwards.
                    if(octaveSign != OctaveSign.OCTAVE_SIGN_NONE){
                        songHas8VaOrVb = true;
                    }
                    stop.setOctaveSign(octaveSign);

                    // Every event here is pitched, because rests were never collected into the
                    // map.
                    for (MIDINoteEvent event : events) {
                        if (!event.isRest) {
                            int baseNote = 0;
                            // A clef-specific base value is subtracted from the MIDI note number
                            // to get the semitone index that getSingleNoteFromSemitoneIndex
                            // expects.
                            if (clef == Clef.G) {
                                baseNote = 47;
                            } else if (clef == Clef.F) {
                                baseNote = 23;
                            } else {
                                baseNote = 35;
                            }

                            // Removes the instrument's transposition and playback offset so that
                            // the written pitch, not the sounding pitch, is notated.
                            int semitoneIndex = event.midiNoteMessage.note - baseNote - transposingSemitone - playbackSemitoneDifference;
                            // Under 8va the written note is 12 semitones below the MIDI value;
                            // under 8vb it is 12 above.
                            if(octaveSign != OctaveSign.OCTAVE_SIGN_NONE){
                                semitoneIndex += octaveSign == OctaveSign.O8VA ? - 12 : 12;
                            }

                            // A null result means this semitone has no notation in the clef, and
                            // that pitch is dropped.
                            SingleNote note = MusicTheoryHelper.getSingleNoteFromSemitoneIndex(semitoneIndex, affectedNotes, noteLevel, accidental, true);

                            if(note != null){
                                stop.addSingleNote(note);
                            }
                        }
                    }
                }
            }
        }
        // Six equal stops from a triplet group are relabelled as a sextuplet; unequal lengths keep
        // the triplet label.
        if(groupInfo.tupletType == TupletType.TRIPLET && noteStops.size() == 6){
            float duration = noteStops.get(0).getDurationInBeats();
            boolean yes = true;
            for(NoteStop noteStop : noteStops){
                if(Math.abs(noteStop.getDurationInBeats() - duration) > errorDelta){
                    yes = false;
                }
            }

            // Set only when every stop matched the first one's duration within errorDelta.
            if(yes){
                //we change sextuplet
                for(NoteStop noteStop : noteStops){
                    noteStop.setTupletType(TupletType.SEXTUPLET);
                }
            }
        }
        return noteStops;
    }

    /**
     * Drumset version of the tuplet builder. It uses the same onset merging, leading rest, tie
     * copying and sextuplet rule, but takes the layer as a parameter, maps each MIDI note to a
     * drum position through Drumset, and sets no lyrics or octave signs.
     */
    private List<NoteStop> getNoteStopsFromTupletGroupForDrumset(DurationGroupInfo groupInfo,
                                                                            NoteStop lastNoteStopFromPreviousGroup,
                                                                            float timeSignatureStart,
                                                                            float timeSignatureDuration,
                                                                            int layer){

        // Notes are added to each stop directly during the loop, because drum positions need no
        // octave sign worked out over the chord first.
        List<NoteStop> noteStops = new ArrayList<>();

        List<MIDINoteEvent> eventsForGroup = groupInfo.eventsForGroup;
        //the start of the current group is calculated from the groupInfo.index * smallestDuration + timeSignatureStart
        float currentGroupStart = groupInfo.index * smallestDuration + timeSignatureStart;

        // The callers skip empty groups, so element 0 exists.
        MIDINoteEvent firstEvent = eventsForGroup.get(0);
        // The leading rest runs from the grid line to the first note, as in the pitched builder.
        if(groupInfo.needRestNoteAtBeginning){
            NoteStop noteStop = NoteStop.initAsRestNote();
            float restDuration = firstEvent.timestamp - currentGroupStart;
            noteStop.setDurationInBeats(restDuration);
            noteStops.add(noteStop);
        }

        // As in the pitched builder, each event is compared with the previous onset.
        for(MIDINoteEvent event : eventsForGroup) {
            NoteStop stop = null;

            boolean addNewStop = false;

            //very small duration - we also append them to the last events
            if(noteStops.size() > 0 && event.timestamp - currentGroupStart < smallestDuration){
                //add this event to the latest NoteStops
                stop = noteStops.get(noteStops.size() - 1);
            }
            else{
                // A new onset starts a new stop on the given layer.
                stop = new NoteStop();
                // The only caller passes layer 1.
                stop.setLayer((byte) layer);
                //add these NoteStops to noteStops and make sure use this variable to assign duration and tail later
                noteStops.add(stop);
                addNewStop = true;
            }

            // A new stop takes this event's duration; a chord member widens it only if longer.
            if(addNewStop){
                stop.setDurationInBeats(event.midiNoteMessage.duration);
            }
            else{
                stop.setDurationInBeats(Math.max(stop.getDurationInBeats(), event.midiNoteMessage.duration));
            }

            // A tied remainder copies the previous stop's drum positions once per stop.
            if(event.isTied && lastNoteStopFromPreviousGroup != null && !stop.isSlurred()){
                stop.setSlurred(true);

                stop.getNotes().clear();
                for(SingleNote lastNote : lastNoteStopFromPreviousGroup.getNotes()){
                    SingleNote note = new SingleNote();
                    note.setIndex(lastNote.getIndex());
                    note.setAccidental(lastNote.getAccidental());
                    stop.getNotes().add(note);
                }
            }

            // Slurred stops keep their copied notes, and rests add nothing.
            if(!stop.isSlurred()) {
                if (!event.isRest) {
                    SingleNote note = new SingleNote();
                    // The MIDI note number becomes a drum position through Drumset's mapping.
                    note.setIndex(event.isRest ? (byte) 50 : (byte) Drumset.getDrumsetNoteIndexFromMidiIndex(event.midiNoteMessage.note));
                    stop.addSingleNote(note);
                }
            }
            // The next event's chord test measures from this onset.
            currentGroupStart = event.timestamp;
        }

        // Same sextuplet relabelling as for pitched tuplet groups.
        if(groupInfo.tupletType == TupletType.TRIPLET && noteStops.size() == 6){
            float duration = noteStops.get(0).getDurationInBeats();
            boolean yes = true;
            for(NoteStop noteStop : noteStops){
                if(Math.abs(noteStop.getDurationInBeats() - duration) > errorDelta){
                    yes = false;
                }
            }

            if(yes){
                //we change sextuplet
                for(NoteStop noteStop : noteStops){
                    noteStop.setTupletType(TupletType.SEXTUPLET);
                }
            }
        }

        return noteStops;
    }

    /**
     * Splits a sorted instrument event list into sections between consecutive time-signature
     * changes, and tags each section with the signature in force. Without any time-signature
     * event, one section with a null signature is returned and the callers use the song default.
     * With changes at beats 0 and 16, events before 16 go to the first section and the rest to the
     * second.
     */
    private List<MIDIEventListForMeasureGroup> calculateEventListsForMeasureGroups(List<MIDINoteEvent> midiEvents){
        List<MIDIEventListForMeasureGroup> eventListsForMeasureGroups = new ArrayList<>();

        // The single section then shares the instrument's own list rather than a copy.
        if(timeSignatureEvents.isEmpty()){
            MIDIEventListForMeasureGroup measureGroup = new MIDIEventListForMeasureGroup();
            measureGroup.events = midiEvents;
            eventListsForMeasureGroups.add(measureGroup);
        }
        else {
            // The first section is tagged with the first signature even if some notes come before
            // it.
            MIDIChannelEvent timeSignatureEvent = timeSignatureEvents.get(0);
            // 1000000 beats is a sentinel meaning there is no later change.
            float nextTimeSignatureTimestamp = 1000000f;
            if(timeSignatureEvents.size() > 1){
                nextTimeSignatureTimestamp = timeSignatureEvents.get(1).timestamp;
            }

            List<MIDINoteEvent> events = new ArrayList<>();
            // Index of the signature that the next section will use.
            int timeSignatureEventIndex = 1;
            for (MIDINoteEvent event : midiEvents) {
                // The first event at or after the next change closes the current section and opens
                // a new one.
                if (event.timestamp >= nextTimeSignatureTimestamp) {
                    //need to create new group since now the time signature changed
                    MIDIEventListForMeasureGroup measureGroup = new MIDIEventListForMeasureGroup();
                    // The closed section keeps the signature that was in force while it filled.
                    measureGroup.timeSignatureEvent = timeSignatureEvent;

                    // A section with no notes gets one rest spanning it, so measures are still
                    // produced for that time.
                    if(events.size() == 0){// add a rest note
                        events.add(createEvent(timeSignatureEvent.timestamp, nextTimeSignatureTimestamp - timeSignatureEvent.timestamp, true, false));
                    }

                    measureGroup.events = events;
                    eventListsForMeasureGroups.add(measureGroup);

                    events = new ArrayList<>();
                    // The triggering event is the first member of the new section.
                    events.add(event);

                    // Advances by one signature per triggering event.
                    timeSignatureEvent = timeSignatureEvents.get(timeSignatureEventIndex);
                    timeSignatureEventIndex++;
                    // The sentinel is restored when no further change exists.
                    nextTimeSignatureTimestamp = timeSignatureEvents.size() > timeSignatureEventIndex ?
                            timeSignatureEvents.get(timeSignatureEventIndex).timestamp : 1000000f;
                } else {
                    //continue adding to the same measure group
                    events.add(event);
                }
            }

            // The trailing section is added only when it holds events.
            if(events.size() > 0){
                MIDIEventListForMeasureGroup measureGroup = new MIDIEventListForMeasureGroup();
                measureGroup.timeSignatureEvent = timeSignatureEvent;
                measureGroup.events = events;
                eventListsForMeasureGroups.add(measureGroup);
            }
        }

        return eventListsForMeasureGroups;
    }

    /**
     * Builds one drum track. Events are split into time-signature sections and then measures,
     * grouped on the grid, and turned into NoteStops: tuplet groups go to the tuplet builder, and
     * each plain group becomes one stop of drum positions. Durations are then clamped, empty stops
     * get a placeholder note, and each stop's duration is stored in 1920th units. Measures are
     * rebuilt with Measure.calculateMeasureFromNoteStops and stops are split into notatable
     * pieces. The tone is always NO_ACCIDENTALS and the clef is NEUTRAL.
     */
    private void processEventListForDrumset(
            MIDIEventListForInstrument instrument,
            List<TimeSignature> uniqueTimeSignatures,
            List<Short> tempos){

        //part 1. calculate events lists for every measure groups
        List<MIDIEventListForMeasureGroup> measureGroups = calculateEventListsForMeasureGroups(instrument.events);

        // One flat list for the whole track; measure boundaries are restored later by
        // calculateMeasureFromNoteStops.
        List<NoteStop> allEventNoteStops = new ArrayList<>();

        // Sections are handled in time order, so the last stop in the list is always the tie
        // source for the next group.
        for(int measureGroupIndex = 0; measureGroupIndex < measureGroups.size(); measureGroupIndex++){
            MIDIEventListForMeasureGroup measureGroup = measureGroups.get(measureGroupIndex);

            MIDIChannelEvent timeSignatureEvent = measureGroup.timeSignatureEvent;

            // The MIDI meta event stores the denominator as a power-of-two exponent, which
            // initWithNumerAndLog receives as it is.
            TimeSignature timeSignature = null;
            if(timeSignatureEvent != null){
                com.pdrogfer.mididroid.event.meta.TimeSignature midiTimeSignature = (com.pdrogfer.mididroid.event.meta.TimeSignature)timeSignatureEvent.event;
                // Only the numerator and denominator exponent are read from the event.
                timeSignature = TimeSignature.initWithNumerAndLog(
                        (byte)midiTimeSignature.getNumerator(), (byte) midiTimeSignature.getDenominatorValue());
            }
            else{
                timeSignature = song.getTimeSignature();
            }

            // Measure length in beats for this section.
            float timeSignatureDuration = timeSignature.getDurationInBeat();
            // A section without a signature event starts at beat 0.
            float timeSignatureStart = timeSignatureEvent != null ? timeSignatureEvent.timestamp : 0;

            float timeSignatureEnd;
            // A non-final section ends where the next section's signature takes effect.
            if(measureGroupIndex < measureGroups.size() - 1){
                MIDIEventListForMeasureGroup nextMeasureGroup = measureGroups.get(measureGroupIndex + 1);
                timeSignatureEnd = nextMeasureGroup.timeSignatureEvent.timestamp;
            }
            else{//check the event in this group to calculate the end time of the group
                List<MIDINoteEvent> events = measureGroups.get(measureGroupIndex).events;
                MIDINoteEvent lastEvent = events.get(events.size() - 1);
                // Counts enough measures to hold the last event's end. Subtracting one grid unit
                // keeps a note that ends exactly on a bar from adding an empty measure: ending at
                // 16 in 4-beat bars gives (15.875 / 4) = 3, plus 1, so 4 measures.
                int numberOfMeasures = (int) ((lastEvent.timestamp + lastEvent.midiNoteMessage.duration - smallestDuration - timeSignatureStart) /
                        timeSignatureDuration) + 1;

                timeSignatureEnd = timeSignatureStart + numberOfMeasures * timeSignatureDuration;
            }

            // getEventsByMeasures changes the events in place (splits, stretches, rests), and this
            // section's list is not read afterwards.
            List<List<MIDINoteEvent>> eventsByMeasures = getEventsByMeasures(
                    measureGroup.events, timeSignatureStart, timeSignatureEnd, timeSignatureDuration);

            // Measures are processed in order, so stops are appended in time order.
            for(int measureIndex = 0; measureIndex < eventsByMeasures.size(); measureIndex++){
                List<MIDINoteEvent> eventsForMeasure = eventsByMeasures.get(measureIndex);

                // Start of this measure in beats; group indexes are counted from here.
                float timeSignatureStartForThisMeasure = timeSignatureStart + measureIndex * timeSignatureDuration;

                // Quantizes this measure's events into grid groups.
                Map<Integer, DurationGroupInfo> normalGroupsInfo = buildEventGroupBySmallestDuration(eventsForMeasure,
                        timeSignatureStartForThisMeasure, timeSignatureDuration);

                // Groups are visited by ascending grid index so the stops come out in time order.
                List<Integer> grooveIndexes = new ArrayList<>();
                grooveIndexes.addAll(normalGroupsInfo.keySet());
                Collections.sort(grooveIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return o1 - o2;
                    }
                });

                // Each group yields one stop, or several for a tuplet group.
                for(int groupIndex = 0; groupIndex < grooveIndexes.size(); groupIndex++){
                    int grooveIndex = grooveIndexes.get(groupIndex);
                    DurationGroupInfo groupInfo = normalGroupsInfo.get(grooveIndex);

                    // Kept as a guard, since every group created by
                    // buildEventGroupBySmallestDuration starts with one event.
                    if (groupInfo.eventsForGroup.size() == 0) {
                        continue;
                    }

                    NoteStop noteStop = null;

                    // The most recent stop of the whole track, even one from an earlier measure,
                    // is the source for tied copies.
                    if (allEventNoteStops.size() > 0) {
                        noteStop = allEventNoteStops.get(allEventNoteStops.size() - 1);
                    }

                    // Tuplet groups go to the dedicated builder on layer 1.
                    if (groupInfo.tupletType != TupletType.TUPLET_NONE) {
                        List<NoteStop> noteStops = getNoteStopsFromTupletGroupForDrumset(
                                groupInfo,
                                noteStop,
                                timeSignatureStartForThisMeasure, timeSignatureDuration,
                                1);
                        allEventNoteStops.addAll(noteStops);
                    } else {
                        //this is a normal group

                        //get the start time for this group
                        float currentGroupStart = timeSignatureStartForThisMeasure + grooveIndex * smallestDuration;

                        // A plain group becomes a single stop on layer 1 holding every drum hit of
                        // that grid cell.
                        NoteStop stop = new NoteStop();
                        stop.setLayer((byte)1);

                        for (int eventIndex = 0; eventIndex < groupInfo.eventsForGroup.size(); eventIndex++) {
                            MIDINoteEvent event = groupInfo.eventsForGroup.get(eventIndex);

                            // A tied group copies the previous stop's drum positions (indexes
                            // only) once, and then adds no new hits.
                            if(event.isTied && noteStop != null && !stop.isSlurred()){
                                stop.setSlurred(true);
                                stop.getNotes().clear();
                                for(SingleNote lastNote : noteStop.getNotes()){
                                    SingleNote note = new SingleNote();
                                    note.setIndex(lastNote.getIndex());
                                    stop.getNotes().add(note);
                                }
                            }

                            // Untied pitched events each add one drum position.
                            if(!stop.isSlurred()) {
                                if (!event.isRest) {
                                    SingleNote note = new SingleNote();
                                    note.setIndex(
                                            event.isRest ? (byte) 50 :
                                                    (byte) Drumset.getDrumsetNoteIndexFromMidiIndex(event.midiNoteMessage.note)
                                    );
                                    stop.addSingleNote(note);
                                }
                            }

                            // The stop's length runs from the grid line to the end of the event,
                            // so it covers the note plus any time it was stretched by. Negative
                            // values are clamped to 0.
                            float durationInBeat = event.timestamp + event.midiNoteMessage.duration - currentGroupStart;
                            if(durationInBeat < 0){
                                durationInBeat = 0;
                            }


                            // A stop with no notes yet takes the value outright; otherwise the
                            // longest member wins.
                            if(stop.getNotes().size() == 0){//a drum rest - just add duration for the stop
                                stop.setDurationInBeats(durationInBeat);
                            }
                            else {
                                float currentDurationInBeat = stop.getDurationInBeats();
                                stop.setDurationInBeats(Math.max(currentDurationInBeat, durationInBeat));
                            }
                        }

                        // The stop is added even if it has no notes, so the time is still filled.
                        allEventNoteStops.add(stop);
                    }
                }
            }
        }

        // Collects the normalized stops in the same order.
        List<NoteStop> newAllEventsNoteStops = new ArrayList<>();

        // Every stop gets at least one grid unit and a note, and its length is stored in 1920th
        // units for the splitter below.
        for(NoteStop stop : allEventNoteStops){
            //check duration in beat
            if(stop.getDurationInBeats() < smallestDuration){
                // Zero-length stops, such as those clamped above, grow to one grid unit so each
                // stop takes up time.
                stop.setDurationInBeats(smallestDuration);
            }

            // A stop with no notes gets one note at index 50; rest stops are identified later
            // through isRestStop.
            if(stop.getNotes().isEmpty()){
                SingleNote note = new SingleNote();
                note.setIndex((byte) 50);
                stop.getNotes().add(note);
            }

            // Rounded to the nearest unit and cast to a short.
            stop.setOverridenNumOf1920ths((short) (stop.getDurationInBeats() * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5));
            newAllEventsNoteStops.add(stop);
        }

        // One MeasureProperties per measure entry, pairing each time signature with the tempo at
        // the same position.
        List<MeasureProperties> measureProperties = new ArrayList<>();
        for(int index = 0; index < uniqueTimeSignatures.size(); index++){
            MeasureProperties measureProperty = new MeasureProperties();
            measureProperty.setTimeSignature(uniqueTimeSignatures.get(index));
            measureProperty.setTempo(tempos.get(index));
            measureProperty.setTone(Tone.NO_ACCIDENTALS);
            measureProperties.add(measureProperty);
        }

        // Regroups the flat stop list into measures following these properties.
        List<Measure> measures = Measure.calculateMeasureFromNoteStops(newAllEventsNoteStops, measureProperties, true);

        //split the note stops that have 1920ths into small durations
        List<Measure> newMeasures= new ArrayList<>();
        // Rebuilds each measure with the same tone, time signature and tempo, and a NEUTRAL clef.
        for(Measure channelMeasure : measures){
            Measure newMeasure = new Measure();
            newMeasure.setTone(channelMeasure.getTone());
            newMeasure.setTimeSignature(channelMeasure.getTimeSignature());
            newMeasure.setClef(Clef.NEUTRAL);
            newMeasure.setTempo(channelMeasure.getTempo());
            // A stop with a zero 1920th count is copied over as it is; a nonzero count is expanded
            // into notatable stops.
            for(NoteStop stop : channelMeasure.getNoteStops()){
                if(stop.getOverridenNumOf1920ths() == 0){
                    newMeasure.getNoteStops().add(stop);
                    stop.setMeasure(newMeasure);
                }
                else{

                    // Split pieces have their duration and 1920th count reset to 0, so they are
                    // measured by their own timing from now on.
                    List<NoteStop> noteStops = NoteStop.getNoteStopsFromNoteStopWith1920ths(stop, song.getTimeSignature());
                    newMeasure.getNoteStops().addAll(noteStops);
                    for(NoteStop newStop : noteStops){
                        newStop.setMeasure(newMeasure);
                        newStop.setDurationInBeats(0);
                        newStop.setOverridenNumOf1920ths((short) 0);
                    }
                }
            }

            // The second note-stop list of each measure is expanded in the same way.
            for(NoteStop stop : channelMeasure.getNoteStops2()){
                if(stop.getOverridenNumOf1920ths() == 0){
                    newMeasure.getNoteStops2().add(stop);
                }
                else{

                    List<NoteStop> noteStops = NoteStop.getNoteStopsFromNoteStopWith1920ths(stop, song.getTimeSignature());
                    newMeasure.getNoteStops2().addAll(noteStops);
                }
            }

            newMeasures.add(newMeasure);
        }

        //fix whole measure
        for(Measure channelMeasure : newMeasures){
            // A measure holding only a rest shows it as a whole rest, with the triplet and dotted
            // flags cleared and the raw durations zeroed.
            if(channelMeasure.getNoteStops().size() == 1){
                NoteStop stop = channelMeasure.getNoteStops().get(0);
                if(stop.isRestStop()){
                    stop.setTiming(Timing.WHOLE);
                    stop.setTriplet(false);
                    stop.setHalfAdded(false);
                    stop.setDurationInBeats(0);
                    stop.setOverridenNumOf1920ths((short) 0);
                }
            }

            // The same whole-rest rule for the second stop list.
            if(channelMeasure.getNoteStops2().size() == 1){
                NoteStop stop = channelMeasure.getNoteStops2().get(0);
                if(stop.isRestStop()){
                    stop.setTiming(Timing.WHOLE);
                    stop.setTriplet(false);
                    stop.setHalfAdded(false);
                    stop.setDurationInBeats(0);
                    stop.setOverridenNumOf1920ths((short) 0);
                }
            }
        }


        // One drum track per channel 9 list, appended after any tracks already in the song.
        NoteTrack track = new NoteTrack();
        track.setInstrument(Instrument.DRUM);
        track.setClef(Clef.NEUTRAL);
        track.setMeasures(newMeasures);

        song.getTracks().add(track);
    }

    /**
     * Builds one pitched track. It picks the instrument and clef from the program and the previous
     * track, then derives tones for transposing instruments. Events pass through sections,
     * measures and grid groups; tuplet groups go to the tuplet builder, and each plain group
     * becomes one chord stop whose octave sign is computed from the whole chord. Stops are then
     * normalized to 1920th units and set into one Measure per measure, with time signature, tone
     * and tempo taken by position, and long stops are split into notatable pieces.
     */
    private void processEventListForPitchedInstrument(MIDIEventListForInstrument instrument,
                                                      List<TimeSignature> uniqueTimeSignatures,
                                                      List<Float> measureStartBeats,
                                                      List<Tone> tones,
                                                      List<Short> tempos, Accidental songAccidental){

        // The track is filled completely before it is added to the song at the end.
        NoteTrack newTrack = new NoteTrack();
        // The previously added track lets keyboard-like instruments alternate G and F clefs across
        // a split pair.
        NoteTrack lastTrack = song.getTracks().size() == 0 ? null : song.getTracks().get(song.getTracks().size() - 1);
        // Sets instrument, clef and accompany flag from the program, or guesses them from the
        // pitch range.
        calculateInstrumentAndClef(instrument.events, instrument.program, newTrack, lastTrack);
        // The transposition must be known before the tone and pitch conversions below.
        newTrack.setTransposingSemitone(MusicInstruments.getTransposingSemitoneForInstrument(newTrack.getInstrument()));
        // Non-transposing instruments use the song's key directly.
        if(newTrack.getTransposingSemitone() == 0){
            newTrack.setTone(song.getTone());
        }
        else{
            newTrack.setTone(
                    MusicTheoryHelper.getTransposedTone(song.getTone(),
                            -newTrack.getTransposingSemitone(), songAccidental));
        }

        // Stays parallel to tones, one entry per measure, whether or not transposition applies.
        List<Tone> transposedTones = tones;
        if(newTrack.getTransposingSemitone() != 0){
            transposedTones = MusicTheoryHelper.getTransposedTones
                    (tones,
                            -newTrack.getTransposingSemitone(), songAccidental, song.getTone(), newTrack.getTone());
        }

        //part 1. calculate events lists for every measure groups
        List<MIDIEventListForMeasureGroup> eventListsForMeasureGroups = calculateEventListsForMeasureGroups(instrument.events);

        // One list of stops per measure, in time order.
        List<List<NoteStop>> allEventNoteStops = new ArrayList<>();

        //process each event list of each measure group
        for(int measureGroupIndex = 0; measureGroupIndex < eventListsForMeasureGroups.size(); measureGroupIndex++){
            // Sections are handled in time order so the tie source below is always the latest
            // stop.
            MIDIEventListForMeasureGroup eventListForMeasureGroup = eventListsForMeasureGroups.get(measureGroupIndex);

            //part 2. split this measure group into events for measures
            MIDIChannelEvent timeSignatureEvent = eventListForMeasureGroup.timeSignatureEvent;

            TimeSignature timeSignature  = null;
            float timeSignatureStart = 0;
            // Without a signature event the section uses the song default and starts at beat 0.
            if(timeSignatureEvent != null){
                com.pdrogfer.mididroid.event.meta.TimeSignature midiTimeSignature = (com.pdrogfer.mididroid.event.meta.TimeSignature)timeSignatureEvent.event;
                timeSignature = TimeSignature.initWithNumerAndLog(
                        (byte)midiTimeSignature.getNumerator(), (byte) midiTimeSignature.getDenominatorValue());
                timeSignatureStart = timeSignatureEvent.timestamp;
            }
            else{
                timeSignature = song.getTimeSignature();
            }

            float timeSignatureDuration = timeSignature.getDurationInBeat();


            // A non-final section ends at the next section's signature event.
            float timeSignatureEnd;
            if(measureGroupIndex < eventListsForMeasureGroups.size() - 1){
                MIDIEventListForMeasureGroup nextGroup = eventListsForMeasureGroups.get(measureGroupIndex + 1);
                timeSignatureEnd = nextGroup.timeSignatureEvent.timestamp;
            }
            else{
                //estimate the end based on last event
                List<MIDINoteEvent> events = eventListsForMeasureGroups.get(measureGroupIndex).events;
                MIDINoteEvent lastEvent = events.get(events.size() - 1);

                // A very short final note is counted as one grid unit, so it still claims its
                // measure. The drum pipeline has no such clamp.
                float lastEventDuration = lastEvent.midiNoteMessage.duration < smallestDuration ?
                        smallestDuration : lastEvent.midiNoteMessage.duration;

                // Same measure count as in the drum pipeline: a last note at 13.5 lasting 0.5 in
                // 4-beat bars gives (14 - 0.125) / 4 = 3, plus 1, so 4 measures ending at 16.
                int numberOfMeasures = (int) ((lastEvent.timestamp + lastEventDuration - smallestDuration - timeSignatureStart) /
                        timeSignatureDuration) + 1;

                timeSignatureEnd = timeSignatureStart + numberOfMeasures * timeSignatureDuration;
            }

            // Returns one event list per whole measure, with rests and tied remainders already
            // inserted.
            List<List<MIDINoteEvent>> eventsBypasses = getEventsByMeasures(
                    eventListForMeasureGroup.events, timeSignatureStart, timeSignatureEnd, timeSignatureDuration);

            // Each measure gets its own key context and stop list.
            for(int index = 0; index < eventsBypasses.size(); index++){
                List<Integer> all88Notes = null;
                List<Integer> noteLevels = null;
                List<NoteStop> noteStops = new ArrayList<>();

                List<MIDINoteEvent> eventsForMeasure = eventsBypasses.get(index);

                NoteStop stop = null;

                // Start of this measure in beats, used both for key lookup and as the grid origin.
                float timeSignatureStartForThisMeasure = timeSignatureStart + index * timeSignatureDuration;


                //find the tone index for the measure
                int affectedManyNumber = 0;
                // Picks the latest key entry whose measure start is at or before this measure.
                // With starts [0, 4, 8, 11], a measure at 9 uses entry 2.
                for(int toneIndex = tones.size() - 1; toneIndex >= 0; toneIndex--){
                    if(measureStartBeats.get(toneIndex) <= timeSignatureStartForThisMeasure){
                        affectedManyNumber = toneIndex;
                        break;
                    }
                }

                //translate the notes on this measure based on the note to render
                Tone tone = transposedTones.get(affectedManyNumber);

                // Semitones altered by this measure's key, used when spelling each pitch.
                all88Notes = MusicTheoryHelper.getAffectedSemitonesForTone(tone);

                List<Integer> levels = MusicTheoryHelper.getAffectedNoteLevelByTone(tone);

                noteLevels = levels;

                // Whether the key uses sharps or flats; this also decides the edge cases of the
                // octave-sign bounds.
                Accidental accidental = MusicTheoryHelper.getToneAccidental(tone);

                // Quantizes this measure's events into grid groups.
                Map<Integer, DurationGroupInfo> normalGroupsInfo = buildEventGroupBySmallestDuration(eventsForMeasure,
                        timeSignatureStartForThisMeasure, timeSignatureDuration);

                List<Integer> grooveIndexes = new ArrayList<>();
                grooveIndexes.addAll(normalGroupsInfo.keySet());
                Collections.sort(grooveIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return o1 - o2;
                    }
                });



                // Groups are walked by ascending grid index so stops are created in time order.
                for(int groupIndex = 0; groupIndex < grooveIndexes.size(); groupIndex++){
                    int grooveIndex = grooveIndexes.get(groupIndex);
                    DurationGroupInfo groupInfo = normalGroupsInfo.get(grooveIndex);

                    if (groupInfo.eventsForGroup.size() == 0) {
                        continue;
                    }

                    // Tie source: the last stop of this measure, or else the last stop of the
                    // previous measure.
                    NoteStop noteStop = null;

                    // A stop from this measure is preferred because it is the most recent one.
                    if (noteStops.size() > 0) {
                        noteStop = noteStops.get(noteStops.size() - 1);
                    }
                    else if(allEventNoteStops.size() > 0){
                        List<NoteStop> lastMeasureNoteStops = allEventNoteStops.get(allEventNoteStops.size() - 1);
                        noteStop = lastMeasureNoteStops.get(lastMeasureNoteStops.size() - 1);
                    }

                    // Tuplet groups get their own stops, including any leading rest.
                    if (groupInfo.tupletType != TupletType.TUPLET_NONE) {
                        noteStops.addAll(getNoteStopsFromTupletGroupForPitchedInstrument(groupInfo,
                                noteStop,
                                newTrack.getClef(),
                                all88Notes, noteLevels, accidental, timeSignatureStartForThisMeasure, timeSignatureDuration,
                                newTrack.getTransposingSemitone(), MusicInstruments.getPlaybackAddedSemitones(newTrack.getInstrument())));
                    } else {
                        //this is a normal group

                        //get the start time for this group
                        float currentGroupStart = timeSignatureStartForThisMeasure + grooveIndex * smallestDuration;

                        int transposingSemitone = newTrack.getTransposingSemitone();
                        int playbackAddedSemitones = MusicInstruments.getPlaybackAddedSemitones(newTrack.getInstrument());

                        // One octave sign covers the whole chord, so all its notes shift together.
                        OctaveSign octaveSign = calculateOctaveSignForMIDIEventList(groupInfo.eventsForGroup, newTrack.getClef(), accidental, transposingSemitone, playbackAddedSemitones);
                        if(octaveSign != OctaveSign.OCTAVE_SIGN_NONE){
                            songHas8VaOrVb = true;
                        }

                        // A plain group becomes a single chord stop on layer 1.
                        stop = new NoteStop();
                        stop.setLayer((byte) 1);

                        for (int eventIndex = 0; eventIndex < groupInfo.eventsForGroup.size(); eventIndex++) {
                            MIDINoteEvent event = groupInfo.eventsForGroup.get(eventIndex);

                            // A tied group copies pitches and octave sign once from the previous
                            // stop and skips conversion from MIDI numbers.
                            if(event.isTied && noteStop != null && !stop.isSlurred()){
                                stop.setSlurred(true);
                                stop.setOctaveSign(noteStop.getOctaveSign());
                                stop.getNotes().clear();
                                for(SingleNote lastNote : noteStop.getNotes()){
                                    SingleNote note = new SingleNote();
                                    note.setIndex(lastNote.getIndex());
                                    note.setAccidental(lastNote.getAccidental());
                                    stop.getNotes().add(note);
                                }
                            }

                            // An untied stop takes the group's octave sign and adds each pitched
                            // event as a chord note.
                            if(!stop.isSlurred()){
                                stop.setOctaveSign(octaveSign);

                                if (!event.isRest) {
                                    int baseNote0 = 0;

                                    if (newTrack.getClef() == Clef.G) {
                                        baseNote0 = 47;
                                    } else if (newTrack.getClef() == Clef.F) {
                                        baseNote0 = 23;
                                    } else {
                                        baseNote0 = 35;
                                    }

                                    // Same conversion as in the tuplet builder: subtract the clef
                                    // base and the offsets, then shift 12 semitones against the
                                    // octave sign.
                                    int semitoneIndex = event.midiNoteMessage.note - baseNote0 - transposingSemitone - playbackAddedSemitones;
                                    if(octaveSign != OctaveSign.OCTAVE_SIGN_NONE){
                                        semitoneIndex += octaveSign == OctaveSign.O8VA ? - 12 : 12;
                                    }

                                    SingleNote note = MusicTheoryHelper.getSingleNoteFromSemitoneIndex(semitoneIndex, all88Notes, noteLevels, accidental, true);

                                    if(note != null){
                                        stop.addSingleNote(note);
                                    }
                                }
                            }

                            if(event.lyricEvent != null && event.lyricEvent.getLyric() != null){
                                stop.getLyrics().add(event.lyricEvent.getLyric().trim());
                            }

                            // The stop runs from the grid line to the end of the event; negative
                            // values become 0.
                            float durationInBeat = event.timestamp + event.midiNoteMessage.duration - currentGroupStart;
                            if(durationInBeat < 0){
                                durationInBeat = 0;
                            }


                            // A stop with no notes takes the value outright; a chord keeps its
                            // longest member.
                            if(stop.getNotes().size() == 0){//a rest - just set duration for the stop
                                stop.setDurationInBeats(durationInBeat);
                            }
                            else {
                                float currentDurationInBeat = stop.getDurationInBeats();
                                stop.setDurationInBeats(Math.max(currentDurationInBeat, durationInBeat));
                            }
                        }

                        // The stop is added even without notes, so its time is still filled.
                        noteStops.add(stop);

                    }
                }

                //a measure with a single note stop spans the whole measure
                if(noteStops.size() == 1){
                    // A measure with one stop gets a stop exactly the measure's length, which
                    // removes rounding error left from grouping.
                    noteStops.get(0).setDurationInBeats(timeSignatureDuration);
                }

                // Empty measure lists are added too, so the measure count stays aligned.
                allEventNoteStops.add(noteStops);
            }
        }


        //fix overriden 1920ths and empty note stops
        for(List<NoteStop> measureNoteStops : allEventNoteStops){
            // Same normalization as in the drum pipeline: a minimum of one grid unit, a
            // placeholder note at index 50, and the duration rounded to 1920th units.
            for(NoteStop stop : measureNoteStops){
                //check duration in beat
                if(stop.getDurationInBeats() < smallestDuration){
                    // Stops clamped to zero length grow to one grid unit.
                    stop.setDurationInBeats(smallestDuration);
                }

                // Rest stops get the placeholder note so they are not empty.
                if(stop.getNotes().isEmpty()){
                    SingleNote note = new SingleNote();
                    note.setIndex((byte) 50);
                    stop.getNotes().add(note);
                }

                // This count is what the splitter below uses to create notatable pieces.
                stop.setOverridenNumOf1920ths((short) (stop.getDurationInBeats() * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5));
            }
        }


        // Measures are built directly here, unlike the drum pipeline, which uses
        // calculateMeasureFromNoteStops.
        List<Measure> rawMeasures = new ArrayList<>();
        // Advances with each measure and stops at the last entry, so extra measures reuse the
        // final time signature, tone and tempo.
        int tempoAndTimeSignatureIndex = 0;
        // Measure n takes entry n of the per-measure lists while they last.
        for(int index = 0; index < allEventNoteStops.size(); index++){
            Measure measure = new Measure();
            List<NoteStop> measureNoteStops = allEventNoteStops.get(index);
            measure.getNoteStops().addAll(measureNoteStops);
            measure.setTimeSignature(uniqueTimeSignatures.get(tempoAndTimeSignatureIndex));
            measure.setTone(transposedTones.get(tempoAndTimeSignatureIndex));
            measure.setTempo(tempos.get(tempoAndTimeSignatureIndex));

            // Stops at the last index instead of running past the end of the lists.
            if(tempoAndTimeSignatureIndex < uniqueTimeSignatures.size() - 1){
                tempoAndTimeSignatureIndex++;
            }
            rawMeasures.add(measure);
        }

        //split the note stops that have 1920ths into small durations
        for(Measure channelMeasure : rawMeasures){
            // Rebuilds the measure with the track's clef and the same tone, meter and tempo.
            Measure newMeasure = new Measure();
            newMeasure.setTone(channelMeasure.getTone());
            newMeasure.setTimeSignature(channelMeasure.getTimeSignature());
            newMeasure.setClef(newTrack.getClef());
            newMeasure.setTempo(channelMeasure.getTempo());
            for(NoteStop stop : channelMeasure.getNoteStops()){
                if(stop.getOverridenNumOf1920ths() == 0){
                    newMeasure.getNoteStops().add(stop);
                    stop.setMeasure(newMeasure);
                }
                else{

                    // The pieces are measured by their own timing from now on, so their raw
                    // duration and 1920th count are reset.
                    List<NoteStop> noteStops = NoteStop.getNoteStopsFromNoteStopWith1920ths(stop, song.getTimeSignature());
                    newMeasure.getNoteStops().addAll(noteStops);
                    for(NoteStop newStop : noteStops){
                        newStop.setMeasure(newMeasure);
                        newStop.setDurationInBeats(0);
                        newStop.setOverridenNumOf1920ths((short) 0);
                    }
                }
            }

            // Measures are appended to the new track in order.
            newTrack.getMeasures().add(newMeasure);
        }

        //fix whole measure
        for(Measure channelMeasure : newTrack.getMeasures()){
            // A measure holding only a rest becomes a whole rest with its flags and raw durations
            // cleared.
            if(channelMeasure.getNoteStops().size() == 1){
                NoteStop stop = channelMeasure.getNoteStops().get(0);
                if(stop.isRestStop()){
                    stop.setTiming(Timing.WHOLE);
                    stop.setTriplet(false);
                    stop.setHalfAdded(false);
                    stop.setDurationInBeats(0);
                    stop.setOverridenNumOf1920ths((short) 0);
                }
            }
        }

        // Appended last, so the next pitched list sees this track as lastTrack.
        song.getTracks().add(newTrack);
    }

    /**
     * This method returns the octave sign of a group of MIDIEvents in one instrument.
     */
    private OctaveSign calculateOctaveSignForMIDIEventList(List<MIDINoteEvent> events, Clef clef, Accidental accidental, int transposingSemitone, int playbackSemitoneDifference){
        // Returns 8vb or 8va as soon as one untied note falls outside the clef's range, with 8vb
        // checked first for each note, and otherwise returns no sign. Transposition and playback
        // offsets are removed before comparing. On a bound exactly, the key's accidental decides:
        // for the G clef, note 47 counts as low unless the key is flat, and note 97 counts as high
        // unless the key is sharp.
        OctaveSign octaveSign = OctaveSign.OCTAVE_SIGN_NONE;

        // NOTE: PLAYBACK SEMITONES MUST BE EXCLUDED
        for(MIDINoteEvent event : events){
            // Tied notes are skipped because their stops copy the octave sign from the previous
            // stop.
            if(event.isRest || event.isTied){
                continue;
            }

            // NOTE: TRANSPOSING SEMITONES MUST BE EXCLUDED
            int clefLowerBoundNote = clef == Clef.G ? 47 :
                    clef == Clef.F ? 23 :
                            35;

            // Each upper bound lies 50 semitones above the matching lower bound.
            int clefHigherBoundNote = clef == Clef.G ? 97 :
                    clef == Clef.F ? 73 :
                            85;

            int note = event.midiNoteMessage.note - transposingSemitone - playbackSemitoneDifference;

            // Below the range the chord is written an octave higher with 8vb; a G-clef note of 45
            // triggers it.
            if(note < clefLowerBoundNote || (note == clefLowerBoundNote && accidental != Accidental.FLAT)){
                octaveSign = OctaveSign.O8VB;
                break;
            }
            else if(note > clefHigherBoundNote || (note == clefHigherBoundNote && accidental != Accidental.SHARP)){
                // The first note found outside the range decides the sign, so a chord cannot get
                // both signs.
                octaveSign = OctaveSign.O8VA;
                break;
            }
        }

        return octaveSign;
    }

    /**
     * Drives the conversion. It collects instrument lists and per-measure time signatures,
     * computes cumulative measure start beats and the tone and tempo of each measure, and runs the
     * drum or pitched pipeline for each non-empty list. It then caps the track count, pads lyrics,
     * resets beaming per measure, and nulls the song when nothing was produced.
     */
    private void readNoteTracks() {
        // Must run before getUniqueTimeSignatures, because it creates keySingatureEvents, which
        // that method reads.
        List<MIDIEventListForInstrument> midiEventListsForInstruments = getMidiEventListsForInstruments();

        // Has one entry per measure and never comes back empty.
        List<TimeSignature> uniqueTimeSignatures = getUniqueTimeSignatures();

        List<Float> measureStartBeats = new ArrayList<>();

        // Running total of measure lengths: durations 4, 4, 3 give starts 0, 4, 8.
        float beatAccumulation = 0f;
        for(int index = 0; index < uniqueTimeSignatures.size(); index++){
            measureStartBeats.add(beatAccumulation);
            beatAccumulation += uniqueTimeSignatures.get(index).getDurationInBeat();
        }

        // Both per-measure lists match uniqueTimeSignatures entry by entry.
        List<Tone> tones = getTonesForMeasures(uniqueTimeSignatures, measureStartBeats);
        List<Short> tempos = getTemposForMeasures(uniqueTimeSignatures, measureStartBeats);

        // Safe to index because both lists hold one entry per measure and there is at least one
        // measure.
        song.setTempo(tempos.get(0));
        song.setTone(tones.get(0));

        // Read after the tone is set, since it is derived from the song's tone.
        Accidental songAccidental = song.getSongAccidental();

        // Pipelines append tracks in list order, so the order of instrument lists becomes the
        // track order.
        for(MIDIEventListForInstrument instrument : midiEventListsForInstruments){
            if(instrument.events.isEmpty()){
                continue;
            }

            // Channel 9 (zero-based) is handled as percussion.
            if(instrument.channel == 9){
                processEventListForDrumset(instrument, uniqueTimeSignatures, tempos);
            }
            else{
                processEventListForPitchedInstrument(instrument, uniqueTimeSignatures, measureStartBeats, tones, tempos, songAccidental);
            }
        }

        // Tracks are kept in order until the sixteenth non-accompany track has been added.
        List<NoteTrack> newTracks = new ArrayList<>();

        int channelCount = 0;
        for(NoteTrack track : song.getTracks()){
            newTracks.add(track);

            // Accompany tracks, the F-clef halves of split pairs, do not count towards the limit
            // of 16.
            if(!track.isAccompany()){
                channelCount++;
            }

            if(channelCount == 16){
                break;
            }
        }

        song.setTracks(newTracks);

        // Always true here; the song takes the first measure's meter.
        if(uniqueTimeSignatures.size() > 0){
            song.setTimeSignature(uniqueTimeSignatures.get(0));
        }

        // In any track that has at least one lyric, each non-rest stop without one gets an empty
        // lyric, so lyric positions stay aligned with the notes.
        for(NoteTrack track : song.getTracks()){
            boolean hasLyrics = false;
            for(Measure measure : track.getMeasures()){
                for(NoteStop stop : measure.getNoteStops()){
                    if(stop.getLyrics() != null && stop.getLyrics().size() > 0){
                        hasLyrics = true;
                        break;
                    }
                }

                if(hasLyrics){
                    break;
                }
            }

            // Tracks with no lyrics are left unchanged.
            if(!hasLyrics){// no lyrics for this track
                continue;
            }

            for(Measure measure : track.getMeasures()){
                for(NoteStop stop : measure.getNoteStops()){
                    // Only the primary stop list of each measure is padded.
                    if(!stop.isRestStop()){// not rest notes
                        if(stop.getLyrics() == null || stop.getLyrics().isEmpty()){
                            if(stop.getLyrics() == null){
                                stop.setLyrics(new ArrayList<String>());
                            }
                            stop.getLyrics().add("");
                        }
                    }
                }
            }
        }

        // Called after all tracks and lyrics are final, before beaming is reset.
        song.unprocess();

        // Beaming follows each measure's own time signature, replacing the default set in
        // importFromInputStream.
        for(NoteTrack track : song.getTracks()){
            for(Measure measure : track.getMeasures()){
                measure.setBeamingTimeSignature(
                        MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(
                                measure.getTimeSignature()));
            }
        }

        // A file with no usable notes yields a null song.
        if(song.getTracks().isEmpty()){
            song = null;
        }
    }

    /**
     * Despite the name, returns one time-signature entry per measure. Each signature except the
     * last is repeated once per whole measure before the next change. The last one is added once
     * and then repeated until the latest key-signature or tempo event that follows it. With 4/4 at
     * 0 and 3/4 at 8 (lengths 4 and 3) and a tempo at 20, the result is 4/4 twice, 3/4 once, then
     * (20 - 8) / 3 = 4 more 3/4 entries.
     */
    private List<TimeSignature> getUniqueTimeSignatures(){
        List<TimeSignature> uniqueTimeSignatures = new ArrayList<>();
        // With no time-signature events, the song default is the only meter.
        int eventCount = timeSignatureEvents.size();
        float firstEventStartBeat = 0;
        // Used only to extend the last meter; it is overwritten in both branches.
        float lastSignatureDuration = 4f;
        // The default then starts at beat 0.
        if(eventCount == 0){
            uniqueTimeSignatures.add(song.getTimeSignature());
            lastSignatureDuration = song.getTimeSignature().getDurationInBeat();
        }
        else {
            // Events are assumed to be in time order, as read from track 0.
            for (int eventIndex = 0; eventIndex < timeSignatureEvents.size(); eventIndex++) {
                MIDIChannelEvent timingEvent = timeSignatureEvents.get(eventIndex);
                com.pdrogfer.mididroid.event.meta.TimeSignature timeSignature = (com.pdrogfer.mididroid.event.meta.TimeSignature) timingEvent.event;
                TimeSignature m21TimeSignatrue = TimeSignature.initWithNumerAndLog(
                        (byte) timeSignature.getNumerator(), (byte) timeSignature.getDenominatorValue());

                // The last signature has no following event to measure against, so it is handled
                // in the else branch.
                if (eventIndex < timeSignatureEvents.size() - 1) {//we not deal with the last time signature now
                    MIDIChannelEvent nextTimingEvent = timeSignatureEvents.get(eventIndex + 1);

                    float timeSignatureDuration = m21TimeSignatrue.getDurationInBeat();
                    float eventDurationInSignature = nextTimingEvent.timestamp - timingEvent.timestamp;
                    // Truncates: 10 beats of 4/4 give 2 measures, and the leftover 2 beats get no
                    // entry.
                    int numberOfSignatures = (int) (eventDurationInSignature / timeSignatureDuration);
                    for (int signatureIndex = 0; signatureIndex < numberOfSignatures; signatureIndex++) {
                        uniqueTimeSignatures.add(m21TimeSignatrue);
                    }
                } else {//last time signature
                    // The extension below counts from the start of the last signature.
                    firstEventStartBeat = timingEvent.timestamp;
                    uniqueTimeSignatures.add(m21TimeSignatrue);
                    lastSignatureDuration = m21TimeSignatrue.getDurationInBeat();
                }
            }
        }

        // -1 means no tempo or key event lies after the last signature.
        float maxDurationBeat = -1;
        // keySingatureEvents must already exist here, so getMidiEventListsForInstruments must have
        // run.
        if(keySingatureEvents.size() > 0){
            MIDIChannelEvent channelEvent = keySingatureEvents.get(keySingatureEvents.size() - 1);
            // Only the last key change is checked, and only if it is later than the last
            // signature.
            if(channelEvent.timestamp > firstEventStartBeat){
                maxDurationBeat = channelEvent.timestamp;
            }
        }

        if(tempoEvents.size() > 0){
            TempoEvent tempoEvent = tempoEvents.get(tempoEvents.size() - 1);
            if(tempoEvent.timestamp > firstEventStartBeat){
                maxDurationBeat = Math.max(maxDurationBeat, tempoEvent.timestamp);
            }
        }

        // The repeats make the measure lists reach the latest tempo or key change even if notes
        // end earlier.
        if(maxDurationBeat != -1){
            //make sure the beat last until the latest tempo or the key signature in tracks
            //get the last time signature
            TimeSignature lastSignature = uniqueTimeSignatures.get(uniqueTimeSignatures.size() - 1);
            // Truncates, so an event partway through a measure adds no measure for that partial
            // span.
            int numberOfLastSignatures = (int) ((maxDurationBeat - firstEventStartBeat) / lastSignatureDuration);
            for(int index = 0; index < numberOfLastSignatures; index++){
                uniqueTimeSignatures.add(lastSignature);
            }
        }

        return uniqueTimeSignatures;
    }

    /**
     * Gives each measure the latest key signature at or before its start beat, or NO_ACCIDENTALS
     * when none applies. A key tagged with a transposing program is moved back by that
     * instrument's transposition.
     */
    private List<Tone> getTonesForMeasures(List<TimeSignature> uniqueTimeSignatures, List<Float> measureStartBeats){
        List<Tone> tones = new ArrayList<>();
        // Without key events every measure gets NO_ACCIDENTALS.
        if(keySingatureEvents.size() > 0) {
            for (int measureIndex = 0; measureIndex < uniqueTimeSignatures.size(); measureIndex++) {
                float measureStartBeat = measureStartBeats.get(measureIndex);

                // Scans from the last key change backwards, so the first match is the latest one
                // at or before the measure.
                for (int keyIndex = keySingatureEvents.size() - 1; keyIndex >= 0; keyIndex--) {
                    KeySignatureEvent event = keySingatureEvents.get(keyIndex);

                    if (event.timestamp <= measureStartBeat) {
                        // The key value is the signed number of sharps or flats from the MIDI
                        // key-signature event.
                        Tone tone = MusicTheoryHelper.getToneFromAccidentalNumber((byte) ((KeySignature) event.event).getKey());
                        // The program stored with the key during the merge decides whether the key
                        // needs transposing.
                        Instrument instrument = MusicInstruments.calculateInstrumentFromMIDIProgram(
                                event.program
                        );

                        // Unknown programs leave the key as written.
                        if(instrument != Instrument.UNDEFINED_INSTRUMENT) {
                            int semitone = MusicInstruments.getTransposingSemitoneForInstrument(instrument);
                            if (semitone != 0) {
                                tone = MusicTheoryHelper.getTransposedTone(tone, semitone, MusicTheoryHelper.getToneAccidental(tone));
                            }
                        }

                        tones.add(tone);
                        break;
                    }
                }
                // A measure before the first key change gets no accidentals, which keeps the list
                // one entry per measure.
                if (tones.size() <= measureIndex) {
                    tones.add(Tone.NO_ACCIDENTALS);
                }
            }
        }
        else{
            // One entry per measure even without key events.
            for(int index = 0; index < uniqueTimeSignatures.size(); index++){
                tones.add(Tone.NO_ACCIDENTALS);
            }
        }
        return tones;
    }

    /**
     * Gives each measure the latest tempo at or before its start beat. Because readTempoTrack puts
     * a tempo at beat 0 whenever any tempo exists, every measure finds one and the list matches
     * the measure count.
     */
    private List<Short> getTemposForMeasures(List<TimeSignature> uniqueTimeSignatures, List<Float> measureStartBeats){
        List<Short> tempos = new ArrayList<>();
        // Without tempo events every measure gets 120.
        if(tempoEvents.size() > 0) {
            for (int measureIndex = 0; measureIndex < uniqueTimeSignatures.size(); measureIndex++) {
                float measureStartBeat = measureStartBeats.get(measureIndex);

                // Backward scan, so the first match is the most recent tempo.
                for (int tempoIndex = tempoEvents.size() - 1; tempoIndex >= 0; tempoIndex--) {
                    TempoEvent event = tempoEvents.get(tempoIndex);
                    if (event.timestamp <= measureStartBeat) {
                        tempos.add(event.tempo);
                        break;
                    }
                }
            }
        }
        else{
            // One default tempo per measure.
            for(int index = 0; index < uniqueTimeSignatures.size(); index++){
                tempos.add((short) 120);
            }
        }

        return tempos;
    }

    /**
     * True only for a program that maps to a known instrument with zero transposition. Key
     * signatures from such tracks win when several tracks set a key at the same beat.
     */
    private boolean isProgramNonTransposingInstrument(int program){
        Instrument instrument = MusicInstruments.calculateInstrumentFromMIDIProgram(program);
        // Unknown programs return false, so their keys never block others.
        if(instrument != Instrument.UNDEFINED_INSTRUMENT) {
            int transposingSemitone = MusicInstruments.getTransposingSemitoneForInstrument(instrument);
            return instrument != Instrument.UNDEFINED_INSTRUMENT && transposingSemitone == 0;
        }
        return false;
    }

    /**
     * Each MIDIEventListForInstrument represents a channel and the program number
     */
    private List<MIDIEventListForInstrument> getMidiEventListsForInstruments(){
        // Reads every track and pairs NoteOn and NoteOff events into notes with beat positions and
        // durations. Lyrics are attached to nearby notes, one instrument list is opened per
        // channel and track at program changes, and key signatures are merged. Notes are then
        // distributed to the lists, each list is sorted, and lists of programs 0-5 are split by
        // pitch into upper and lower lists. The order of the returned lists becomes the track
        // order.
        List<MIDINoteEvent> notesEvents = new ArrayList<>();
        List<MIDIEventListForInstrument> midiEventListsForInstruments = new ArrayList<>();

        // Reset on every import, because later steps read it as the merged key list.
        keySingatureEvents = new ArrayList<>();

        // Every track is scanned, including track 0, which readTempoTrack also reads.
        for(int trackIndex = 0; trackIndex < midi.getTrackCount(); trackIndex++){
            MidiTrack track = midi.getTracks().get(trackIndex);
            // Collected per track and merged after the scan, once the track's final program is
            // known.
            List<KeySignatureEvent> trackKeySignatureChanges = new ArrayList<>();
            // Events come in file order, so a note closes on the first later off event for its
            // pitch.
            Iterator<MidiEvent> eventIterator = track.getEvents().iterator();

            // Notes of this track that have started but not yet been closed.
            List<MIDINoteEvent> currentTrackNotes = new ArrayList<>();
            MIDINoteEvent lastNoteOnEvent = null;

            // The latest program in this track, 0 until a program change appears.
            int currentProgram = 0;

            // A lyric waiting for the next note-on when it could not be attached to the previous
            // note.
            Lyrics currentLyricEvent = null;


            // Only note, program, key-signature and lyric events are used; other events are
            // skipped.
            while(eventIterator.hasNext()){
                MidiEvent event = eventIterator.next();
                // Track names carry no notation data here.
                if(event instanceof TrackName){
                    continue;
                }
                else if(event instanceof KeySignature){
                    // The beat position is stored so keys can be matched to measure starts later.
                    KeySignatureEvent keySignatureEvent = new KeySignatureEvent();
                    keySignatureEvent.timestamp = (float) event.getTick() / midi.getResolution();
                    keySignatureEvent.event = (KeySignature) event;
                    trackKeySignatureChanges.add(keySignatureEvent);
                }
                else if(event instanceof Lyrics){
                    // A lyric within 1/16 beat of the last note-on, which has no lyric yet,
                    // belongs to that note; otherwise it waits for the next note-on.
                    if(lastNoteOnEvent != null && lastNoteOnEvent.lyricEvent == null &&
                            Math.abs(lastNoteOnEvent.timestamp - (float)event.getTick() / midi.getResolution()) < 0.0625f){
                        //add this event to the last note on event
                        lastNoteOnEvent.lyricEvent = (Lyrics)event;
                        currentLyricEvent = null;
                    }
                    else {
                        // A later lyric before the next note-on replaces a pending one.
                        currentLyricEvent = (Lyrics) event;
                    }
                }
                else if(event instanceof ProgramChange){
                    // The current program is updated on every change, even if the list for this
                    // channel already exists.
                    ProgramChange programChange = (ProgramChange)event;
                    currentProgram = programChange.getProgramNumber();

                    boolean foundInstrument = false;
                    // Lists are unique per channel and track pair; an existing list keeps the
                    // program of its first change.
                    for(MIDIEventListForInstrument instrument: midiEventListsForInstruments){
                        if(instrument.channel == programChange.getChannel() &&
                                instrument.trackIndex == trackIndex){
                            foundInstrument = true;
                        }
                    }
                    // A new list is opened at the first program change of each channel and track
                    // pair.
                    if(!foundInstrument){//add new one
                        MIDIEventListForInstrument instrument = new MIDIEventListForInstrument();
                        instrument.channel = programChange.getChannel();
                        instrument.program = currentProgram;
                        instrument.trackIndex = trackIndex;
                        instrument.events = new ArrayList<>();
                        midiEventListsForInstruments.add(instrument);
                    }
                }
                else if(event instanceof NoteOn){
                    NoteOn noteOn = (NoteOn)event;

                    // A note-on with velocity 0 is a note-off under the MIDI convention.
                    if(noteOn.getVelocity() == 0){
                        //a note on event with velocity 0 terminates the open notes with the same value
                        List<MIDINoteEvent> notesToTerminate = new ArrayList<>();
                        // Closes every open note of the same pitch in this track, whatever its
                        // channel, setting the duration from the start to this tick.
                        for(MIDINoteEvent opennedNote : currentTrackNotes){
                            if(opennedNote.midiNoteMessage.note == noteOn.getNoteValue()){
                                opennedNote.midiNoteMessage.duration =
                                        (float) noteOn.getTick() / midi.getResolution() -
                                        opennedNote.timestamp;
                                notesToTerminate.add(opennedNote);
                            }
                        }

                        // Removed after the loop so the list is not modified while being iterated.
                        currentTrackNotes.removeAll(notesToTerminate);
                    }
                    else{
                        // A real note-on opens a note with its channel and pitch.
                        MIDINoteMessage message = new MIDINoteMessage();
                        message.channel = noteOn.getChannel();
                        message.note = noteOn.getNoteValue();

                        lastNoteOnEvent = new MIDINoteEvent();
                        currentTrackNotes.add(lastNoteOnEvent);

                        lastNoteOnEvent.timestamp = (float) event.getTick() / midi.getResolution();
                        lastNoteOnEvent.midiNoteMessage = message;
                        // A pending lyric goes to this note and is then cleared so it is used
                        // once.
                        if(currentLyricEvent != null){
                            lastNoteOnEvent.lyricEvent = currentLyricEvent;
                            currentLyricEvent = null;
                        }
                        else{
                            lastNoteOnEvent.lyricEvent = null;
                        }
                        // The track index, with the channel, later selects the list the note
                        // belongs to.
                        lastNoteOnEvent.trackIndex = trackIndex;

                        // All notes are gathered in one list and assigned to instrument lists
                        // after every track is read.
                        notesEvents.add(lastNoteOnEvent);
                    }
                }
                else if(event instanceof NoteOff){
                    NoteOff noteOff = (NoteOff)event;

                    List<MIDINoteEvent> notesToTerminate = new ArrayList<>();
                    // A note-off closes all open notes of the same pitch in this track.
                    for(MIDINoteEvent opennedNote : currentTrackNotes){
                        if(opennedNote.midiNoteMessage.note == noteOff.getNoteValue()){
                            opennedNote.midiNoteMessage.duration =
                                    (float) noteOff.getTick() / midi.getResolution() -
                                            opennedNote.timestamp;
                            notesToTerminate.add(opennedNote);
                        }
                    }
                    currentTrackNotes.removeAll(notesToTerminate);
                }
            }

            // Merges this track's key changes into the global list. A key already recorded at the
            // exact same beat from a non-transposing program wins; otherwise the new key replaces
            // it. New beats are appended.
            for(KeySignatureEvent trackKeySignatureChange : trackKeySignatureChanges){
                KeySignatureEvent oldKeySignatureEvent = null;
                boolean duplicate = false;
                for(KeySignatureEvent allKeySignatureEvent : keySingatureEvents){
                    // Exact float equality: only keys at the same tick and resolution count as
                    // duplicates.
                    if(allKeySignatureEvent.timestamp == trackKeySignatureChange.timestamp){
                        // Concert-pitch keys take priority over keys from transposing tracks.
                        if(isProgramNonTransposingInstrument(allKeySignatureEvent.program)){
                            duplicate = true;
                            break;
                        }
                        // Replaced later in place, so the list keeps its order.
                        oldKeySignatureEvent = allKeySignatureEvent;
                        break;
                    }
                }

                // Accepted keys are tagged with the program this track ended with.
                if(!duplicate){
                    trackKeySignatureChange.program = currentProgram;

                    // A key at a new beat is appended to the list.
                    if(oldKeySignatureEvent == null){
                        keySingatureEvents.add(trackKeySignatureChange);
                    }
                    else{
                        // The replacement keeps the position of the key it overrides.
                        int i = keySingatureEvents.indexOf(oldKeySignatureEvent);
                        keySingatureEvents.set(i, trackKeySignatureChange);
                    }
                }
            }
        }

        // With no program change anywhere, a single catch-all list on channel 0, program 0,
        // receives every note through the fallback below.
        boolean isSotaNone = false;
        if(midiEventListsForInstruments.isEmpty()){
            isSotaNone = true;
            MIDIEventListForInstrument instrument = new MIDIEventListForInstrument();
            instrument.channel = 0;
            instrument.program = 0;
            instrument.events = new ArrayList<>();
            midiEventListsForInstruments.add(instrument);
        }

        // Each note goes to the list with its channel and track.
        for(MIDINoteEvent noteEvent : notesEvents){
            boolean addOk = false;
            // Lists are unique per channel and track pair, so each note is added at most once
            // here.
            for(MIDIEventListForInstrument instrument : midiEventListsForInstruments){
                if(instrument.channel == noteEvent.midiNoteMessage.channel &&
                        instrument.trackIndex == noteEvent.trackIndex){
                    instrument.events.add(noteEvent);
                    addOk = true;
                }
            }

            // A note with no matching list opens a new one, unless the catch-all list is in use.
            if(!addOk && !isSotaNone){
                //create a new instrument and a new track for this instrument
                MIDIEventListForInstrument instrument = new MIDIEventListForInstrument();
                instrument.channel = noteEvent.midiNoteMessage.channel;
                instrument.trackIndex = noteEvent.trackIndex;
                // By default the new list goes at the end.
                int index = midiEventListsForInstruments.size() - 1; //if there is no program for a channel, the new instrument goes to the end
                for(MIDIEventListForInstrument anyInstrument : midiEventListsForInstruments){
                    if(anyInstrument.channel == instrument.channel){
                        instrument.program = anyInstrument.program;
                        index = midiEventListsForInstruments.indexOf(anyInstrument);
                        break;
                    }
                }
                instrument.events = new ArrayList<>();
                instrument.events.add(noteEvent);

                // Inserted right after the first list on the same channel, taking its program, so
                // related parts stay next to each other. Later notes of this pair then match the
                // new list.
                midiEventListsForInstruments.add(index+1, instrument);
                addOk = true;
            }

            // Only the catch-all case reaches here, and the note joins the last list.
            if(!addOk){
                //add this noteEvent to the last instrument
                MIDIEventListForInstrument lastInstrument = midiEventListsForInstruments.get(midiEventListsForInstruments.size() - 1);
                lastInstrument.events.add(noteEvent);
            }
        }

        //sorting
        for(MIDIEventListForInstrument instrument : midiEventListsForInstruments){
            // Notes from different tracks were gathered in track order, so each list is sorted by
            // beat; Collections.sort is stable, so chord members keep their file order.
            Collections.sort(instrument.events, new Comparator<MIDINoteEvent>() {
                @Override
                public int compare(MIDINoteEvent event0, MIDINoteEvent event1) {
                    double diff = event0.timestamp - event1.timestamp;
                    if(diff < 0){
                        return -1;
                    }

                    if(diff > 0){
                        return 1;
                    }
                    return 0;
                }
            });
        }

        // The constructor always sets splittingMidiIndex to a note number, so splitting runs for
        // every import.
        if(splittingMidiIndex != -1) {
            for (int index = 0; index < midiEventListsForInstruments.size(); index++) {
                MIDIEventListForInstrument instrument = midiEventListsForInstruments.get(index);

                // Drum channels are never split.
                if (instrument.channel == 9) {//drumset
                    continue;
                }

                // Programs 0-5 are split into two clefs, unless a neighbouring list also has a
                // program below 6. That neighbour is taken to be the other half of the pair
                // already.
                if (instrument.program < 6) { //split programs 0-5 into two clefs
                                              //piano, etc would have two clefs. Most of other instruments have only default
                    boolean dontSplit = false;

                    // The check uses the list before this one in the current order.
                    if (index > 0) {
                        MIDIEventListForInstrument prevInstrument = midiEventListsForInstruments.get(index - 1);
                        if(prevInstrument.program < 6){
                            dontSplit = true;
                        }
                    }

                    // The check uses the list after this one in the current order.
                    if (index < midiEventListsForInstruments.size() - 1) {
                        MIDIEventListForInstrument nextInstrument = midiEventListsForInstruments.get(index + 1);
                        if(nextInstrument.program < 6){
                            dontSplit = true;
                        }
                    }


                    // Notes below the split number move to a new lower list; notes at or above it
                    // stay.
                    if (!dontSplit) {
                        //we now cut instrument to two instruments, same program and different clef
                        List<MIDINoteEvent> lowerEvents = new ArrayList<>();
                        for (int eventIndex = 0; eventIndex < instrument.events.size(); eventIndex++) {
                            MIDINoteEvent event = instrument.events.get(eventIndex);
                            // With the split at 60, note 59 goes down and note 60 stays up.
                            if (event.midiNoteMessage.note < splittingMidiIndex) {
                                lowerEvents.add(event);
                            }
                        }
                        instrument.events.removeAll(lowerEvents);

                        // If every note moved down, the upper list gets one rest at the first
                        // lower note's beat, so it still produces a track.
                        if(instrument.events.size() == 0 && lowerEvents.size() > 0){
                            //add a rest note so the upper part is not empty
                            MIDINoteEvent firstLowerEvent = lowerEvents.get(0);
                            MIDINoteEvent restEvent = new MIDINoteEvent();
                            restEvent.isRest = true;
                            restEvent.timestamp = firstLowerEvent.timestamp;
                            // The rest shares the lower note's message object, so it has that
                            // note's duration.
                            restEvent.midiNoteMessage = firstLowerEvent.midiNoteMessage;
                            instrument.events.add(restEvent);
                        }

                        // The lower list copies only the program and events, so its channel and
                        // track index keep their defaults.
                        MIDIEventListForInstrument lowerInstrument = new MIDIEventListForInstrument();

                        lowerInstrument.program = instrument.program;
                        lowerInstrument.events = lowerEvents;

                        // Inserted right after the upper list. On the next pass its upper
                        // neighbour has a program below 6, so it is not split again. The pitched
                        // pipeline then gives the upper list the G clef and this one the F clef.
                        midiEventListsForInstruments.add(index + 1, lowerInstrument);
                    }
                }
            }
        }


        return midiEventListsForInstruments;
    }

    /**
     * Maps the MIDI program to an instrument and clef. Keyboard-like programs (0-8, 12, 21, 46)
     * get G unless the previous track is the same instrument, in which case the clef alternates.
     * F-clef tracks of these instruments are marked as accompaniment. Unlisted programs get G with
     * VIOLIN or F with CELLO, chosen by where the notes lie.
     */
    private void calculateInstrumentAndClef(List<MIDINoteEvent> events, int program, NoteTrack track, NoteTrack lastTrack){
        boolean found = false;
        // Programs 0-3 all become PIANO.
        if(program < 4){
            track.setInstrument(Instrument.PIANO);
            // The first track of a pair gets G; a following track of the same instrument takes the
            // opposite clef.
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.PIANO){
                track.setClef(Clef.G);
            }
            else{
                // A run of three piano lists would give G, F, G.
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            // Only the F-clef half is an accompaniment, so only the G half counts towards the
            // 16-track limit in readNoteTracks.
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program < 6){
            // Programs 4 and 5 become ELECTRIC_PIANO with the same clef alternation.
            track.setInstrument(Instrument.ELECTRIC_PIANO);
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.ELECTRIC_PIANO){
                track.setClef(Clef.G);
            }
            else{
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 6){
            // The same alternation, with the condition written the other way round.
            track.setInstrument(Instrument.HARPSICHORD);
            if(lastTrack != null && lastTrack.getInstrument() == Instrument.HARPSICHORD){
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            else{
                track.setClef(Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 7){
            track.setInstrument(Instrument.CLAVINET);
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.CLAVINET){
                track.setClef(Clef.G);
            }
            else{
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 8){
            track.setInstrument(Instrument.CELESTA);
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.CELESTA){
                track.setClef(Clef.G);
            }
            else{
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 21){
            track.setInstrument(Instrument.ACCORDION);
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.ACCORDION){
                track.setClef(Clef.G);
            }
            else{
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 9){
            track.setInstrument(Instrument.GLOCKENSPIEL);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 14){
            track.setInstrument(Instrument.TUBULAR_BELLS);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 15){
            track.setInstrument(Instrument.DULCIMER);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 24){
            track.setInstrument(Instrument.GUITAR);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 25){
            track.setInstrument(Instrument.STEEL_GUITAR);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program >= 26 && program < 32){
            track.setInstrument(Instrument.ELECTRIC_GUITAR);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 32){
            track.setInstrument(Instrument.GUITAR_BASS);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program >= 33 && program < 40){
            track.setInstrument(Instrument.ELECTRIC_GUITAR_BASS);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program == 40){
            track.setInstrument(Instrument.VIOLIN);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 41){
            track.setInstrument(Instrument.VIOLA);
            track.setClef(Clef.C);
            found = true;
        }
        else if(program == 42){
            track.setInstrument(Instrument.CELLO);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program == 43){
            track.setInstrument(Instrument.CONTRA_BASS);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program == 73){
            track.setInstrument(Instrument.FLUTE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 75){
            track.setInstrument(Instrument.PAN_FLUTE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 68){
            track.setInstrument(Instrument.OBOE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 70){
            track.setInstrument(Instrument.BASSOON);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program == 57){
            track.setInstrument(Instrument.TROMBONE);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program == 58){
            track.setInstrument(Instrument.TUBA);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program == 64){
            track.setInstrument(Instrument.SOPRANO_SAX);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 65){
            track.setInstrument(Instrument.ALTO_SAX);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 66){
            track.setInstrument(Instrument.TENOR_SAX);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 67){
            track.setInstrument(Instrument.BARITONE_SAX);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 56){
            track.setInstrument(Instrument.TRUMPET);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 71){
            track.setInstrument(Instrument.CLARINET);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 60){
            track.setInstrument(Instrument.FRENCH_HORN);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 69){
            track.setInstrument(Instrument.ENGLISH_HORN);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 72){
            track.setInstrument(Instrument.PICCOLO);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 46){
            track.setInstrument(Instrument.HARP);
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.HARP){
                track.setClef(Clef.G);
            }
            else{
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 11){
            track.setInstrument(Instrument.VIBRAPHONE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 12){
            track.setInstrument(Instrument.MARIMBA);
            if(lastTrack == null || lastTrack.getInstrument() != Instrument.MARIMBA){
                track.setClef(Clef.G);
            }
            else{
                track.setClef(lastTrack.getClef() == Clef.G ? Clef.F : Clef.G);
            }
            track.setAccompany(track.getClef() == Clef.F ? true : false);
            found = true;
        }
        else if(program == 13){
            track.setInstrument(Instrument.XYLOPHONE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 47){
            track.setInstrument(Instrument.TIMPANI);
            track.setClef(Clef.F);
            found = true;
        }
        else if(program >= 48 && program <= 55){
            track.setInstrument(Instrument.VOICE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 104){
            track.setInstrument(Instrument.SITAR);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 105){
            track.setInstrument(Instrument.BANJO);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 107){
            track.setInstrument(Instrument.KOTO);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 79){
            track.setInstrument(Instrument.OCARINA);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 109){
            track.setInstrument(Instrument.BAG_PILE);
            track.setClef(Clef.G);
            found = true;
        }
        else if(program == 110){
            track.setInstrument(Instrument.FIDDLE);
            track.setClef(Clef.G);
            found = true;
        }

        // Unlisted programs are placed by register: notes at 48 or above count as high, notes
        // below 72 count as low, so notes from 48 to 71 count for both.
        if(!found){
            int countHigher = 0;
            int countLower = 0;

            // Notes 40, 50 and 80 give two high and two low, and the tie goes to the G clef.
            for(MIDINoteEvent event : events){
                if(event.midiNoteMessage.note >= 48){
                    countHigher++;
                }
                if(event.midiNoteMessage.note < 72){
                    countLower++;
                }
            }

            Clef clef;
            // The G clef wins ties, including the case of no events.
            if(countHigher >= countLower){
                clef = Clef.G;
            }
            else{
                clef = Clef.F;
            }

            Instrument instrument = clef == Clef.G ? Instrument.VIOLIN : Instrument.CELLO;
            track.setClef(clef);
            track.setInstrument(instrument);
        }
    }

    /**
     * Rounds a gap down to a countable rest. Triplet gaps use the largest power of two of triplet
     * units that fits; other gaps use the largest entry of POWER_OF_TWO_AND_HALF in grid units.
     * Counts below 2 give 0. With a 0.125 grid, 0.8 gives 6 units (0.75) and 1.1 gives 8 units
     * (1.0); a triplet gap of 0.5 with a 0.166667 unit gives 3, so 2 units (0.333333).
     */
    private float calculateRestNoteDuration(float duration, boolean isTriplet){
        float restDuration = smallestDuration;
        int spaceCount = 0;
        int fitCount = 0;

        // The triplet flag decides both the unit and the table used for counting.
        if(isTriplet){
            // The tolerance lets a gap of 0.3330 still count 2 units of 0.166667.
            spaceCount = (int) ((duration + errorDelta) / smallestTripletDuration);

            for(int index = POWER_OF_TWO.length - 1; index >= 0; index--){
                int number = POWER_OF_TWO[index];
                // Tables are scanned from the largest entry down, so the first fit is the largest.
                if(spaceCount >= number){
                    fitCount = number;
                    break;
                }
            }

            // fitCount stays 0 when fewer than 2 units fit, and the caller then folds the whole
            // gap into the note.
            restDuration = fitCount * smallestTripletDuration;
        }
        else{
            // Plain gaps are counted in grid units with the same tolerance.
            spaceCount = (int) ((duration + errorDelta) / smallestDuration);

            for(int index = POWER_OF_TWO_AND_HALF.length - 1; index >= 0; index--){
                int number = POWER_OF_TWO_AND_HALF[index];
                // Dotted counts such as 3, 6 and 12 are allowed for plain rests.
                if(spaceCount >= number){
                    fitCount = number;
                    break;
                }
            }

            // A 0.2 gap on a 0.125 grid counts 1 unit, which is below every entry, so the rest
            // length is 0.
            restDuration = fitCount * smallestDuration;
        }

        return restDuration;
    }

    /**
     * Picks a plain length for a note. The first pass returns a table length that matches the
     * duration within [-errorDelta, errorDelta/2), stopping once entries exceed the maximum.
     * Failing that, the second pass returns the maximum itself if it nearly equals a table entry,
     * or else the largest entry below it. For 0.376 with maximum 1, the result is 0.375. For 0.4
     * with maximum 1, no entry matches, so the result is 1.
     */
    private float getNearestDurationForOneNote(float duration, float expectedMaximumDuration){
        // Starts at the grid's own entry, so lengths below the grid are never chosen.
        for(int index = startFitDurationIndex; index < FIT_DURATIONS.length; index++){
            float fitDuration = FIT_DURATIONS[index];
            float diff = duration - fitDuration;
            // The window is asymmetric: slightly longer durations match, but they must be within
            // half the tolerance.
            if(diff > -errorDelta && diff < errorDelta / 2f) {
                return fitDuration;
            }

            // Entries above the maximum are still checked once before the loop stops.
            if(fitDuration > expectedMaximumDuration){
                break;
            }
        }

        // The fallback searches downward from the largest entry.
        for(int index = FIT_DURATIONS.length - 1; index >= startFitDurationIndex; index--){
            float fitDuration = FIT_DURATIONS[index];

            float diff = expectedMaximumDuration - fitDuration;
            // A maximum that is itself nearly a table length is returned unchanged.
            if(diff > -errorDelta && diff < errorDelta / 2f) {
                return expectedMaximumDuration;
            }

            // Otherwise the largest table length below the maximum is used.
            if(expectedMaximumDuration > fitDuration){
                return fitDuration;
            }
        }

        // Reached only when the maximum is below every entry from the grid upwards.
        return smallestDuration;
    }

    /**
     * Triplet version of getNearestDurationForOneNote over the triplet table, starting at the
     * first triplet entry longer than the grid and falling back to the smallest triplet unit.
     */
    private float getNearestDurationForOneNoteTriplet(float duration, float maximumDuration){
        // The start index skips triplet lengths that are not longer than the grid.
        for(int index = startFitDurationIndexTriplet; index < FIT_DURATIONS_TRIPLET.length; index++){
            float fitDuration = FIT_DURATIONS_TRIPLET[index];
            float diff = duration - fitDuration;
            if(diff > -errorDelta && diff < errorDelta / 2f) {
                return fitDuration;
            }

            if(fitDuration > maximumDuration){
                break;
            }
        }

        // Downward fallback as in the plain version: the maximum if it nearly equals an entry, or
        // else the largest entry below it.
        for(int index = FIT_DURATIONS_TRIPLET.length - 1; index >= startFitDurationIndexTriplet; index--){
            float fitDuration = FIT_DURATIONS_TRIPLET[index];

            float diff = maximumDuration - fitDuration;
            if(diff > -errorDelta && diff < errorDelta / 2f) {
                return maximumDuration;
            }

            if(maximumDuration > fitDuration){
                return fitDuration;
            }
        }

        // Used when the maximum is below every permitted triplet length.
        return smallestTripletDuration;
    }

    /**
     * True for 1, 2, 4, 8 and so on; false for 0 and negative numbers.
     */
    private boolean isPowerOfTwo(int n) {
        // A power of two has one set bit, so n & (n - 1) clears it to 0. For 8, 8 & 7 = 0 (true);
        // for 6, 6 & 5 = 4 (false).
        return (n > 0) && ((n & (n - 1)) == 0);
    }



}
