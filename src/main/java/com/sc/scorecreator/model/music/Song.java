/*
 * Holds a score's tracks and song-wide settings, and carries out the edits, queries,
 * transposition, playback preparation, version upgrades and XML output that span several tracks.
 * Measures that share an index across tracks form a column; the column builders pad short tracks
 * with placeholder measures and copy layout properties from a reference measure. Editing methods
 * first collect a track's note stops from a measure onward. They then regroup them with
 * Measure.calculateMeasureFromNoteStops, using properties from
 * getOriginalMeasurePropertiesFromMeasureIndexOfTrack, and copy the result back into the existing
 * Measure objects. Playback unrolls repeats, segno and coda jumps into a sequence of columns,
 * which getPlayer turns into note-stop columns, tempo segments and beat positions for a lazily
 * created SongPlayer64. Methods given a visible-track flag read visibleTracks, which must be set
 * first.
 */
package com.sc.scorecreator.model.music;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.command.chord.ChordTransposeCommand;
import com.sc.scorecreator.command.measure.MeasureTransposeCommand;
import com.sc.scorecreator.command.note.NoteTransposeCommand;
import com.sc.scorecreator.command.song.SongChangeKeyCommand;
import com.sc.scorecreator.persistence.XmlPersistenceHelper;
import com.sc.scorecreator.render.helper.ApplicationData;
import com.sc.scorecreator.render.helper.PurchaseHelper;
import com.sc.scorecreator.render.helper.SongPlayer64;
import com.sc.scorecreator.render.helper.SongProcessingHelper;
import com.sc.scorecreator.render.helper.SongRenderer;
import com.sc.scorecreator.render.helper.TempoInfo;
import com.sc.scorecreator.render.helper.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The player field is transient, so a deserialized song has no player until getPlayer or
 * playSingleNote creates one. Most cross-track logic relies on measures at the same index in
 * different tracks belonging together.
 */
public class Song implements Serializable{

    /**
     * Written into the XML by toXmlString, and assigned by upgradeIfNeeded once a song has been
     * brought up to date.
     */
    public static String LATEST_SONG_VERSION = "4.3";
    /**
     * Float form of the version string, so that upgradeIfNeeded can compare a loaded song's
     * version numerically. With "4.3" this is 4.3F, so a song marked "4.2" still runs the
     * latest-version step.
     */
    public static float LATEST_SONG_VERSION_NUMBER = Float.parseFloat(LATEST_SONG_VERSION);
    /**
     * Limit on non-accompany tracks, applied by trimToSimpleVersion and checked in upgradeIfNeeded
     * when PurchaseHelper.isSimpleVersion() holds.
     */
    public static int NUM_OF_INSTRUMENTS_PER_SONG_IN_SIMPLE_VERSION = 2;
    public static int NUM_OF_MEASURES_TO_EXPORT_IN_FREE_VERSION = 20;
    public static int NUM_OF_MEASURES_TO_IMPORT_IN_FREE_VERSION = 20;

    String folderName;
    private boolean resourceSong = false;

    private String name;
    private String genre;
    private String originalFileName;
    private String originalFileNameTemp;

    private String extraInfo = "";
    private String composerNote = "";

    /**
     * Song-level tempo, set to 100 by the no-arg constructor. It is used for the default
     * MeasureProperties when a track gives nothing to derive properties from.
     */
    private short tempo;

    /**
     * Used instead of timeSignature for the first measure when usePickupMeasure is on.
     * upgradeIfNeeded switches usePickupMeasure off when this is null.
     */
    private TimeSignature pickUpTimeSignature;
    private TimeSignature timeSignature;
    private Tone tone = Tone.NO_ACCIDENTALS;

    private boolean usePickupMeasure;
    private boolean staffSplitting;
    private boolean useConcertPitch;
    private boolean showTrackNames = false;
    private boolean showTempo = true;

    private List<NoteTrack> tracks = new ArrayList<NoteTrack>();
    /**
     * Supplied through setVisibleTracks and null until then. Every method called with a true
     * visible-track flag needs it assigned, and a track index passed with that flag refers to this
     * list rather than to tracks.
     */
    private List<NoteTrack> visibleTracks;

    private String version;

    /**
     * Null after the no-arg constructor. The copy constructor, getFlattenedSong, toXmlString, the
     * upgrade steps and the default measure properties all dereference it, so it must be set
     * before any of them runs.
     */
    private SongFormat songFormat;

    /**
     * Created lazily by getPlayer and playSingleNote, and dropped by stopPlaying and
     * updateTrackInfo, so the next use builds a new SongPlayer64 bound to this song.
     */
    transient SongPlayer64 player;

    /**
     * Sets tempo 100 and staff splitting on; songFormat, the time signatures and version stay null
     * until assigned.
     */
    public Song() {
        tempo = 100;
        staffSplitting = true;
    }
    
    /**
     * Copy constructor used by getProcessedSong. Each track is replaced by a new NoteTrack built
     * from it, while the time signatures and tone are shared references. Only lyric and chord font
     * size, quarter-note space, staff size and height, and the beaming signature are carried into
     * the new SongFormat. Folder name, genre, file names, visible tracks and the player keep their
     * defaults. The source's songFormat must be non-null.
     */
    public Song(Song song) {
        this.name = song.name;
        this.version = song.version;
        this.extraInfo = song.extraInfo;
        this.composerNote = song.composerNote;
        this.tempo = song.tempo;
        this.timeSignature = song.timeSignature;
        this.tone = song.tone;
        this.staffSplitting = song.staffSplitting;
        this.showTrackNames = song.showTrackNames;
        this.showTempo = song.showTempo;
        this.useConcertPitch = song.useConcertPitch;
        this.usePickupMeasure = song.usePickupMeasure;
        this.pickUpTimeSignature = song.pickUpTimeSignature;
        
        this.tracks = new ArrayList<NoteTrack>();
        for (NoteTrack track : song.tracks) {
            NoteTrack newTrack = new NoteTrack(track);
            tracks.add(newTrack);
        }

        this.songFormat = new SongFormat();
        this.songFormat.setLyricFontSize(song.songFormat.getLyricFontSize());
        this.songFormat.setChordFontSize(song.songFormat.getChordFontSize());
        this.songFormat.setQuarterNoteSpace(song.songFormat.getQuarterNoteSpace());

        this.songFormat.setStaffSize(song.songFormat.getStaffSize());
        this.songFormat.setStaffHeight(song.songFormat.getStaffHeight());
        this.songFormat.setBeamingTimeSignature(song.songFormat.getBeamingTimeSignature());
        this.resourceSong = song.isResourceSong();
    }

    /**
     * Returns a new list, in track order, of the tracks whose isAccompany() is false; changing
     * that list does not change tracks.
     */
    public List<NoteTrack> getMainTracks() {
        List<NoteTrack> mainTracks = new ArrayList<>();
        for (NoteTrack track : tracks) {
            if (!track.isAccompany()) {
                mainTracks.add(track);
            }
        }
        return mainTracks;
    }

    /**
     * Keeps tracks in order until one more main track would pass the limit, then drops that track
     * and everything after it, accompaniment included. With a limit of 2 and tracks [main A,
     * accompany B, main C, main D, accompany E], the loop stops at D, so only A, B and C remain
     * and E is lost too. The same list object is cleared and refilled, so holders of getTracks()
     * see the change.
     */
    public void trimToSimpleVersion() {
        List<NoteTrack> trimmedTracks = new ArrayList<>();
        int instrumentCount = 0;
        for (NoteTrack track : tracks) {
            if (!track.isAccompany() && instrumentCount >= NUM_OF_INSTRUMENTS_PER_SONG_IN_SIMPLE_VERSION) {
                break;
            }
            trimmedTracks.add(track);
            if (!track.isAccompany()) {
                instrumentCount++;
            }
        }
        tracks.clear();
        tracks.addAll(trimmedTracks);
    }

    /**
     * Picks the track with the most measures; on a tie the earliest track wins because the
     * comparison is strict. Returns null when there are no tracks, and callers such as
     * removeEmptyMeasureColumns and the playback column builder dereference the result without a
     * check.
     */
    public NoteTrack getLongestTrack() {
        NoteTrack noteTrack = null;
        for (NoteTrack track : tracks) {
            if (noteTrack == null || track.getMeasures().size() > noteTrack.getMeasures().size()) {
                noteTrack = track;
            }
        }
        return noteTrack;
    }

    /**
     * Returns the largest lyric list size among the layer-1 stops of the chosen track, which is
     * the number of lyric lines to lay out. A track without lyrics gives 0, and layer-2 stops are
     * not counted.
     */
    public int getNumberOfLyricLinesOfTrackIndex(int trackIndex, boolean calculateFromVisibleTrack) {
        List<NoteTrack> usedTracks;
        if (calculateFromVisibleTrack) {
            usedTracks = visibleTracks;
        } else {
            usedTracks = tracks;
        }
        int count = 0;
        for (Measure measure : usedTracks.get(trackIndex).getMeasures()) {
            for (NoteStop noteStop : measure.getNoteStops()) {
                if (noteStop.getLyrics() != null) {
                    if (noteStop.getLyrics().size() > count) {
                        count = noteStop.getLyrics().size();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only layer-1 stops are inspected here and in hasChord. An empty but non-null lyric list does
     * not count as lyrics.
     */
    public boolean hasLyrics() {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                for (NoteStop noteStop : measure.getNoteStops()) {
                    if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasChord() {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                for (NoteStop noteStop : measure.getNoteStops()) {
                    if (noteStop.getChord() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A pickup is detected purely from lengths. If measure 0 of the longest track has a time
     * signature worth 960 1920ths and measure 1 has 1920, this returns true. A song with fewer
     * than two measure columns never reports a pickup, whatever usePickupMeasure says.
     */
    public boolean hasPickupMeasure() {
        boolean pickupMeasure = false;
        if (getMeasureCount() >= 2) {
            NoteTrack longestTrack = getLongestTrack();
            Measure measure0 = longestTrack.getMeasures().get(0);
            Measure measure1 = longestTrack.getMeasures().get(1);
            if (measure0.getTimeSignature().getNumOf1920ths() < measure1.getTimeSignature().getNumOf1920ths()) {
                pickupMeasure = true;
            }
        }
        return pickupMeasure;
    }

    /**
     * Accidental of the song's tone, used to spell transposed tones when columns and measure
     * properties are built.
     */
    public Accidental getSongAccidental() {
        return MusicTheoryHelper.getToneAccidental(tone);
    }

    /**
     * Returns the first non-rest stop in layer 1 of the chosen track, or null when the track holds
     * only rests or no measures.
     */
    public NoteStop getFirstSoundNoteStopOfTrackIndex(int trackIndex, boolean getncalculateFromVisibleTrack) {
        for (Measure measure : (getncalculateFromVisibleTrack ? visibleTracks : tracks).get(trackIndex).getMeasures()) {
            for (NoteStop noteStop : measure.getNoteStops()) {
                if (!noteStop.isRestStop()) {
                    return noteStop;
                }
            }
        }
        return null;
    }

    /**
     * Both stops are looked up in one flattened list for the layer of the second stop, so they are
     * expected to lie in the same track and layer. Their order does not matter, because the
     * indexes are swapped to run forward, and both ends are included. The result is a subList view
     * of the list built by the track.
     */
    public List<NoteStop> getAllNoteStopsFromNoteStopToNoteStop(NoteStop soundNoteStop1, NoteStop soundNoteStop2,
            int trackIndex, boolean getncalculateFromVisibleTrack) {
        List<NoteStop> allNoteStops = getAllNoteStopsOfTrackIndex(trackIndex, soundNoteStop2.getLayer(),
                getncalculateFromVisibleTrack);
        int beginIndex = allNoteStops.indexOf(soundNoteStop1);
        int endIndex = allNoteStops.indexOf(soundNoteStop2);
        if (beginIndex > endIndex) {
            int temp = beginIndex;
            beginIndex = endIndex;
            endIndex = temp;
        }
        return allNoteStops.subList(beginIndex, endIndex + 1);
    }

    /**
     * Asks each track in turn and returns the first non-empty answer. An empty immutable list
     * comes back when no track yields any stops.
     */
    public List<NoteStop> getAllNoteStopsBeforeNoteStop(NoteStop targetNoteStop) {
        List<NoteStop> tempNoteStops;
        for (NoteTrack track : tracks) {
            tempNoteStops = track.getAllNoteStopsBeforeNoteStop(targetNoteStop);
            if (tempNoteStops.size() > 0) {
                return tempNoteStops;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Produces one column per measure index, from fromMeasureIndex up to the longest track's
     * length, with one entry per track in the chosen list. A track too short for an index gets a
     * fresh Measure flagged as a placeholder. The column's reference measure comes from the last
     * track, in order, with notes in either layer at that index. Every entry with an empty layer
     * 1, real or placeholder, then takes the reference's tempo, time signature, beaming, repeats,
     * ending and bar line, its own track's clef, and a tone adjusted to its track. Real empty
     * measures are therefore modified in place.
     */
    public List<List<Measure>> calculateMeasureColumnsFromMeasureIndex(int fromMeasureIndex,
            boolean calculateFromVisibleTrack) {
        List<NoteTrack> usedTracks;
        if (calculateFromVisibleTrack) {
            usedTracks = visibleTracks;
        } else {
            usedTracks = tracks;
        }

        List<List<Measure>> allMeasures = new ArrayList<List<Measure>>();
        int measureCount = 0;
        for (NoteTrack track : usedTracks) {
            allMeasures.add(track.getMeasures());
            measureCount = Math.max(measureCount, track.getMeasures().size());
        }

        Accidental layoutAccidental = getSongAccidental();
        List<List<Measure>> measureColumns = new ArrayList<List<Measure>>();
        for (int j = fromMeasureIndex; j < measureCount; j++) {
            List<Measure> measures = new ArrayList<Measure>();
            NoteTrack longestTrackWithNotes = null;
            Measure longestMeasureWithNotes = null;
            for (List<Measure> trackMeasures : allMeasures) {
                Measure measure;
                if (j < trackMeasures.size()) {
                    measure = trackMeasures.get(j);
                    if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                        longestMeasureWithNotes = measure;
                    }
                } else {
                    measure = new Measure();
                    measure.setPlaceHolder(true);
                }
                measures.add(measure);
            }

            // When no track has notes at this index, the column is added as built and the
            // placeholders keep their default properties.
            if (longestMeasureWithNotes != null) {
                // Get the track which has the longest measure in the measure column
                for (NoteTrack track : usedTracks) {
                    if (track.getMeasures().contains(longestMeasureWithNotes)) {
                        longestTrackWithNotes = track;
                    }
                }

                for (int i = 0; i < usedTracks.size(); i++) {
                    Measure placeHolderMeasure = measures.get(i);
                    if (placeHolderMeasure.getNoteStops().size() == 0) {
                        placeHolderMeasure.setTempo(longestMeasureWithNotes.getTempo());
                        placeHolderMeasure.setTimeSignature(longestMeasureWithNotes.getTimeSignature());
                        placeHolderMeasure.setBeamingTimeSignature(longestMeasureWithNotes.getBeamingTimeSignature());
                        placeHolderMeasure.setRepeatBegin(longestMeasureWithNotes.isRepeatBegin());
                        placeHolderMeasure.setRepeatEnd(longestMeasureWithNotes.isRepeatEnd());
                        placeHolderMeasure.setEnding(longestMeasureWithNotes.getEnding());
                        placeHolderMeasure.setBarLine(longestMeasureWithNotes.getBarLine());
                        NoteTrack placeHolderTrack = usedTracks.get(i);
                        placeHolderMeasure.setClef(placeHolderTrack.getClef());
                        // The tone is relative. If the reference measure's tone equals its track's
                        // tone, the entry gets its own track's tone. Otherwise the reference
                        // measure's tone change is shifted by the interval between the two tracks'
                        // tones.
                        Tone newTone = getRespectiveToneToTone(longestMeasureWithNotes.getTone(),
                                longestTrackWithNotes.getTone(), placeHolderTrack.getTone(), layoutAccidental);
                        placeHolderMeasure.setTone(newTone);
                    }
                }
            }
            measureColumns.add(measures);
        }
        return measureColumns;
    }

    /**
     * Unrolls the playing order into a list of columns starting at fromMeasureIndex. Here j is the
     * measure index being played; it advances by one unless a repeat, D.S. or D.C. jump resets it.
     * The loop stops once j reaches fromMeasureIndex plus the measures to read, or once the
     * columns pass ten times the longest track's measure count, which ends any cycle of jumps.
     * With measure 1 marked repeat-begin and measure 2 repeat-end in four measures, the columns
     * come out as 0, 1, 2, 1, 2, 3.
     */
    public List<List<Measure>> calculateMeasureColumnsForPlaybackFromMeasureIndex(int fromMeasureIndex, int maxNumOfMeasuresToCalculate, boolean prepareToExport) {
        List<List<Measure>> allPlayingMeasures = new ArrayList<List<Measure>>();
        List<List<Measure>> measureColumns = new ArrayList<List<Measure>>();
        NoteTrack longestTrack = getLongestTrack();

        // The measures to read are the longest track's remaining measures, capped by
        // maxNumOfMeasuresToCalculate unless that is -1. A fromMeasureIndex past the longest track
        // makes this negative and the result empty.
        int numberOfMeasureToCalculate = longestTrack.getMeasures().size() - fromMeasureIndex;
        for (NoteTrack track : tracks) {
            allPlayingMeasures.add(track.getMeasures());
        }

        if (maxNumOfMeasuresToCalculate != -1) {
            numberOfMeasureToCalculate = Math.min(numberOfMeasureToCalculate, maxNumOfMeasuresToCalculate);
        }

        int j = fromMeasureIndex;
        // calculatedSegnoIndex and calculatedRepeatBeginIndex are lower bounds for the backward
        // searches. After a jump each is set just past the jumping measure, so the same mark is
        // not taken again on a later pass. calculatedReapetEndIndex and calculatedTargetIndex hold
        // the measure that triggered the jump, where the repeat pass or segno pass ends.
        int calculatedSegnoIndex = 0;
        // 0: normal pass, 1: repeat pass, 2: segno / capo pass
        int currentPass = 0;
        boolean isInRepeatPass = false;
        int calculatedReapetEndIndex = -1;
        int calculatedRepeatBeginIndex = 0;

        boolean isInSegnoPass = false;
        int calculatedTargetIndex = -1;
        boolean goToCoda = false;
        boolean goToFine = false;

        loop: while (j < fromMeasureIndex + numberOfMeasureToCalculate
                && measureColumns.size() <= longestTrack.getMeasures().size() * 10) {
            List<Measure> measures = new ArrayList<Measure>();
            RepeatDirection currentRepeatDirection = RepeatDirection.NONE;
            boolean isEnding1st = false;
            boolean isRepeatEnd = false;
            Measure longestMeasureWithNotes = null;
            // The flags for this column come from the last track, in order, whose measure at j has
            // layer-1 notes. Placeholders fill shorter tracks here too, but unlike the layout
            // columns they get no copied properties.
            for (List<Measure> trackMeasures : allPlayingMeasures) {
                Measure measure;
                if (j < trackMeasures.size()) {
                    measure = trackMeasures.get(j);
                    if (measure.getNoteStops().size() > 0) {
                        isRepeatEnd = measure.isRepeatEnd();
                        isEnding1st = (measure.getEnding() == Ending.ENDING_FIRST);
                        currentRepeatDirection = measure.getRepeatDirection();
                        longestMeasureWithNotes = measure;
                    }
                } else {
                    measure = new Measure();
                    measure.setPlaceHolder(true);
                }
                measures.add(measure);
            }

            boolean repeatPassEnded = false;
            if (currentPass == 1 && isInRepeatPass) {
                // Example: repeat-begin at 1, and measure 2 both first ending and repeat-end. The
                // second pass reaches 2, skips it without adding a column and resumes at
                // calculatedRepeatBeginIndex, which is 3, giving 0, 1, 2, 1, 3.
                if (isEnding1st) {
                    // Skip the 1st ending on the second pass
                    currentPass = isInSegnoPass ? 2 : 0;
                    j = calculatedRepeatBeginIndex;
                    isInRepeatPass = false;
                    continue loop;
                }
                // Reaching the measure that triggered the repeat ends the pass. repeatPassEnded
                // stops that same measure's repeat-end flag from jumping back a second time below.
                if (j >= calculatedReapetEndIndex) {
                    currentPass = isInSegnoPass ? 2 : 0;
                    isInRepeatPass = false;
                    repeatPassEnded = true;
                }
            }

            boolean segnoPassEnded = false;
            if (currentPass == 2 && isInSegnoPass) {
                // In an al-coda segno pass, the To Coda measure is added and j moves to the first
                // CODA measure at or after j + 1. When no coda exists, the pass simply continues.
                if (goToCoda && currentRepeatDirection == RepeatDirection.TO_CODA) {
                    int codaMeasureIndex = getNearestCodaMeasureIndexAfterIndex(j + 1);
                    if (codaMeasureIndex != -1) {
                        measureColumns.add(measures);
                        j = codaMeasureIndex;
                        goToCoda = false;
                        continue loop;
                    }
                }
                // For al fine, the Fine measure is the last column produced, and the loop ends
                // there.
                if (goToFine && currentRepeatDirection == RepeatDirection.FINE) {
                    measureColumns.add(measures);
                    break;
                }
                // Arriving back at the D.S. or D.C. measure ends the segno pass. segnoPassEnded
                // keeps that measure from triggering the same jump again.
                if (j >= calculatedTargetIndex) {
                    currentPass = isInRepeatPass ? 1 : 0;
                    segnoPassEnded = true;
                    isInSegnoPass = false;
                }
            }

            measureColumns.add(measures);

            // Backward searches for repeat-begin and segno marks look only in the track owning the
            // reference measure. This is null when no track has layer-1 notes at j, but then no
            // repeat or direction flag is set, so no search runs.
            NoteTrack trackContainsMeasure = getTrackContainingMeasure(longestMeasureWithNotes);
            boolean hasJumped;
            if (!repeatPassEnded && !isInRepeatPass && isRepeatEnd) {
                // During a segno pass, a lower bound at or past j is reset to 0 so that repeats
                // played before the D.S. can be taken again.
                if (calculatedRepeatBeginIndex >= j && isInSegnoPass) {
                    calculatedRepeatBeginIndex = 0;
                }
                int repeatBeginIndex = getNearestRepeatBeginMeasureIndexBeforeMeasureIndexandAfterIndex(j, calculatedRepeatBeginIndex, trackContainsMeasure);
                // A repeat-end with no repeat-begin mark jumps to measure 0, but only while the
                // lower bound is still 0, meaning no repeat taken yet or a reset during a segno
                // pass. A later repeat-end without its own begin mark is played through once.
                if (repeatBeginIndex != -1) {
                    hasJumped = true;
                } else if (calculatedRepeatBeginIndex == 0) {
                    hasJumped = true;
                    repeatBeginIndex = 0;
                } else {
                    hasJumped = false;
                }
                if (hasJumped) {
                    // The repeat pass will end at this measure, and the next repeat search will
                    // start just after it.
                    calculatedReapetEndIndex = j;
                    calculatedRepeatBeginIndex = j + 1;
                    currentPass = 1;
                    isInRepeatPass = true;
                    j = repeatBeginIndex;
                }
            } else {
                hasJumped = false;
            }
            // A D.S. or D.C. is considered only when no repeat jump happened here and no segno
            // pass is running or has just ended, so D.S. marks met during a segno pass are not
            // followed.
            if (!hasJumped && !segnoPassEnded && !isInSegnoPass) {
                int segnoIndex;
                if (currentRepeatDirection != RepeatDirection.DA_SEGNO
                        && currentRepeatDirection != RepeatDirection.DS_AL_FINE
                        && currentRepeatDirection != RepeatDirection.DS_AL_CODA) {
                    segnoIndex = -1;
                } else {
                    // Inside a repeat pass, a lower bound at or past j is reset so the segno
                    // before this measure can still be found.
                    if (calculatedSegnoIndex >= j && isInRepeatPass) {
                        calculatedSegnoIndex = 0;
                    }
                    segnoIndex = getNearestSegnoMeasureIndexBeforeMeasureIndexandAfterIndex(j, calculatedSegnoIndex,
                            trackContainsMeasure);
                    hasJumped = segnoIndex != -1;
                }
                // D.C. goes back to measure 0, but only while calculatedSegnoIndex is 0, so a
                // second D.C. after a taken jump does not loop again.
                if (currentRepeatDirection == RepeatDirection.DA_CAPO
                        || currentRepeatDirection == RepeatDirection.DC_AL_FINE
                        || currentRepeatDirection == RepeatDirection.DC_AL_CODA) {
                    if (calculatedSegnoIndex >= j && isInRepeatPass) {
                        calculatedSegnoIndex = 0;
                    }
                    if (calculatedSegnoIndex == 0) {
                        hasJumped = true;
                        segnoIndex = 0;
                    }
                }

                // Example: D.S. al coda at measure 6 with a segno at 2. This sets the target to 6,
                // jumps to 2, plays up to the To Coda measure and then jumps to the coda. If no To
                // Coda is met, reaching 6 ends the pass and play continues at 7.
                if (hasJumped) {
                    calculatedSegnoIndex = j + 1;
                    goToCoda = currentRepeatDirection == RepeatDirection.DS_AL_CODA
                            || currentRepeatDirection == RepeatDirection.DC_AL_CODA;
                    goToFine = currentRepeatDirection == RepeatDirection.DS_AL_FINE
                            || currentRepeatDirection == RepeatDirection.DC_AL_FINE;
                    calculatedTargetIndex = j;
                    j = segnoIndex;
                    currentPass = 2;
                    isInSegnoPass = true;
                }
            }

            // After a jump, j already holds the target index, so it must not be advanced.
            if (!hasJumped) {
                j++;
            }
        }

        // Repeated measure columns get their own copies of the measures
        if (prepareToExport) {
            // Each column i is compared slot by slot with every earlier column; only slots holding
            // notes count. A shared Measure object in any slot replaces the whole column with new
            // Measure instances built from its entries. The first occurrence keeps the originals,
            // because comparisons read the unmodified tempMeasureColumns.
            List<List<Measure>> tempMeasureColumns = new ArrayList<List<Measure>>();
            tempMeasureColumns.addAll(measureColumns);
            for (int i = 0; i < tempMeasureColumns.size(); i++) {
                List<Measure> columnMeasures = tempMeasureColumns.get(i);
                // Check if this measure already exists in the previous measures
                for (int k = 0; k < i; k++) {
                    boolean measureExists = false;
                    List<Measure> columnMeasuresBefore = tempMeasureColumns.get(k);
                    for (int t = 0; t < columnMeasures.size(); t++) {
                        Measure measureColumn = columnMeasures.get(t);
                        if (measureColumn.getNoteStops().size() > 0 || measureColumn.getNoteStops2().size() > 0) {
                            measureExists = measureColumn == columnMeasuresBefore.get(t);
                            if (measureExists) {
                                break;
                            }
                        }
                    }
                    if (measureExists) {
                        List<Measure> instanceColumnMeasures = new ArrayList<Measure>();
                        for (Measure measure : columnMeasures) {
                            Measure measureRef = new Measure(measure);
                            instanceColumnMeasures.add(measureRef);
                        }
                        measureColumns.set(i, instanceColumnMeasures);
                    }
                }
            }
        }

        return measureColumns;
    }

    /**
     * Walks backward from measureIndex down to minMeasureIndex inclusive and returns the first
     * index whose measure in the given track is marked repeat-begin, or -1. measureIndex itself is
     * checked, so a measure that both begins and ends a repeat jumps to itself. Both bounds must
     * be valid indexes in that track.
     */
    public int getNearestRepeatBeginMeasureIndexBeforeMeasureIndexandAfterIndex(int measureIndex, int minMeasureIndex, NoteTrack trackContainsMeasure) {
        for (int j = measureIndex; j >= minMeasureIndex; j--) {
            Measure measure = trackContainsMeasure.getMeasures().get(j);
            if (measure.isRepeatBegin()) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Same backward walk as the repeat-begin search, matching RepeatDirection.SEGNO; used for D.S.
     * jumps.
     */
    public int getNearestSegnoMeasureIndexBeforeMeasureIndexandAfterIndex(int measureIndex, int minMeasureIndex, NoteTrack trackContainsMeasure) {
        for (int j = measureIndex; j >= minMeasureIndex; j--) {
            Measure measure = trackContainsMeasure.getMeasures().get(j);
            if (measure.getRepeatDirection() == RepeatDirection.SEGNO) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Scans tracks in order and returns the first CODA index at or after measureIndex in the first
     * track that has one. A match in an earlier track wins even when a later track has a nearer
     * coda.
     */
    public int getNearestCodaMeasureIndexAfterIndex(int measureIndex) {
        for (NoteTrack track : tracks) {
            for (int j = measureIndex; j < track.getMeasures().size(); j++) {
                Measure measure = track.getMeasures().get(j);
                if (measure.getRepeatDirection() == RepeatDirection.CODA) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first FINE index in the first track that contains one, or -1.
     */
    public int getFineMeasureIndex() {
        for (NoteTrack track : tracks) {
            for (int j = 0; j < track.getMeasures().size(); j++) {
                Measure measure = track.getMeasures().get(j);
                if (measure.getRepeatDirection() == RepeatDirection.FINE) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Maps a tone change in a reference measure onto another track. If the reference measure still
     * has its track's tone, the other track keeps its own tone. Otherwise the reference measure's
     * tone is transposed by the semitones from the reference track's tone to the other track's
     * tone, spelled with layoutAccidental. A track written a fixed interval from the reference
     * track therefore stays that interval away after the change.
     */
    public Tone getRespectiveToneToTone(Tone currentLongestTrackTone, Tone longestTrackTone, Tone currentTrackTone,
            Accidental layoutAccidental) {
        if (currentLongestTrackTone == longestTrackTone) {
            return currentTrackTone;
        } else {
            return MusicTheoryHelper.getTransposedTone(currentLongestTrackTone,
                    MusicTheoryHelper.getSemitonesFromToneToTone(longestTrackTone, currentTrackTone), layoutAccidental);
        }
    }

    /**
     * Indexes into visibleTracks when the flag is set, otherwise into tracks, and returns the
     * given layer's stops from fromMeasureIndex onward.
     */
    public List<NoteStop> getAllNoteStopsOfTrackIndexFromMeasureIndex(int trackIndex, int fromMeasureIndex, int layer,
            boolean getncalculateFromVisibleTrack) {
        NoteTrack track = (getncalculateFromVisibleTrack ? visibleTracks : tracks).get(trackIndex);
        return track.getAllNoteStopsFromMeasureIndex(fromMeasureIndex, layer);
    }

    public List<NoteStop> getAllNoteStopsOfTrackIndex(int trackIndex, int layer,
                                                      boolean getncalculateFromVisibleTrack) {
        return getAllNoteStopsOfTrackIndexFromMeasureIndex(trackIndex, 0, layer, getncalculateFromVisibleTrack);
    }

    /**
     * Finds the measure holding a stop in either layer, including a grace note attached to a stop
     * in either layer. Returns the first match in track order, or null. addNoteStopsAfterNoteStop
     * and deleteNoteStops use it to locate the edit point.
     */
    public Measure getMeasureContainingNoteStop(NoteStop noteStop) {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                if (measure.getNoteStops().contains(noteStop) || measure.getNoteStops2().contains(noteStop)) {
                    return measure;
                }
                for (NoteStop ns : measure.getNoteStops()) {
                    if (ns.getGracedNotes() != null && ns.getGracedNotes().contains(noteStop)) {
                        return measure;
                    }
                }
                for (NoteStop ns : measure.getNoteStops2()) {
                    if (ns.getGracedNotes() != null && ns.getGracedNotes().contains(noteStop)) {
                        return measure;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getMeasureContainingNoteStop, but returns the index within the track, or -1
     * when not found; getPlayer falls back to measure 0 on -1.
     */
    public int getMeasureIndexContainingNoteStop(NoteStop noteStop) {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                if (measure.getNoteStops().contains(noteStop) || measure.getNoteStops2().contains(noteStop)) {
                    return track.getMeasures().indexOf(measure);
                }
                for (NoteStop ns : measure.getNoteStops()) {
                    if (ns.getGracedNotes() != null && ns.getGracedNotes().contains(noteStop)) {
                        return track.getMeasures().indexOf(measure);
                    }
                }
                for (NoteStop ns : measure.getNoteStops2()) {
                    if (ns.getGracedNotes() != null && ns.getGracedNotes().contains(noteStop)) {
                        return track.getMeasures().indexOf(measure);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the stop, in either layer, whose grace-note list contains the given stop. A regular
     * stop passed in gives null.
     */
    public NoteStop getNoteStopContainingGraceNoteStop(NoteStop graceNoteStop) {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                for (NoteStop noteStop : measure.getNoteStops()) {
                    if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().contains(graceNoteStop)) {
                        return noteStop;
                    }
                }
                for (NoteStop noteStop : measure.getNoteStops2()) {
                    if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().contains(graceNoteStop)) {
                        return noteStop;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks measure indexes from the last column down and, at each index, tracks in order. Only
     * layer-1 chords are seen, so a chord that exists only in layer 2 is ignored.
     */
    public Measure getLastMeasureHavingChord() {
        for (int j = getMeasureCount() - 1; j >= 0; j--) {
            for (NoteTrack track : tracks) {
                if (j < track.getMeasures().size()) {
                    Measure measure = track.getMeasures().get(j);
                    for (NoteStop noteStop : measure.getNoteStops()) {
                        if (noteStop.getChord() != null) {
                            return measure;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Number of measure columns, meaning the largest track length; 0 when there are no tracks.
     */
    public int getMeasureCount() {
        int count = 0;
        for (NoteTrack track : tracks) {
            count = Math.max(count, track.getMeasures().size());
        }
        return count;
    }

    /**
     * Returns the position in the chosen list (visibleTracks or tracks), which can differ from the
     * index in the other list. Grace notes count as contained.
     */
    public int getTrackIndexContainingNoteStop(NoteStop noteStop, boolean getncalculateFromVisibleTrack) {
        List<NoteTrack> usedTracks;
        if (getncalculateFromVisibleTrack) {
            usedTracks = visibleTracks;
        } else {
            usedTracks = tracks;
        }

        for (int i = 0; i < usedTracks.size(); i++) {
            for (Measure measure : usedTracks.get(i).getMeasures()) {
                if (checkMeasureContainsNoteStop(measure, noteStop)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True when the stop is in either layer, or among the grace notes of a stop in either layer;
     * membership uses List.contains.
     */
    private boolean checkMeasureContainsNoteStop(Measure measure, NoteStop noteStop) {
        if (measure.getNoteStops().contains(noteStop) || measure.getNoteStops2().contains(noteStop)) {
            return true;
        }
        for (NoteStop ns : measure.getNoteStops()) {
            if (ns.getGracedNotes() != null && ns.getGracedNotes().contains(noteStop)) {
                return true;
            }
        }
        for (NoteStop ns : measure.getNoteStops2()) {
            if (ns.getGracedNotes() != null && ns.getGracedNotes().contains(noteStop)) {
                return true;
            }
        }
        return false;
    }

    public NoteTrack getTrackContainingNoteStop(NoteStop noteStop) {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                if (checkMeasureContainsNoteStop(measure, noteStop)) {
                    return track;
                }
            }
        }
        return null;
    }
    
    /**
     * Steps back within the same layer only. Inside a measure it returns the previous stop. At the
     * start of a measure it returns the last stop of that layer in the preceding measure, looking
     * back just one measure, so an empty preceding layer gives null. Grace notes are not found
     * here.
     */
    public NoteStop getNoteStopBeforeNoteStop(NoteStop noteStop) {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                if (measure.getNoteStops().contains(noteStop)) {
                    int index = measure.getNoteStops().indexOf(noteStop);
                    if (index > 0) {
                        return measure.getNoteStops().get(index - 1);
                    }
                    index = track.getMeasures().indexOf(measure);
                    if (index > 0) {
                        measure = track.getMeasures().get(index - 1);
                        if (measure.getNoteStops().size() > 0) {
                            return measure.getNoteStops().get(measure.getNoteStops().size() - 1);
                        }
                    }
                    return null;
                }
                if (measure.getNoteStops2().contains(noteStop)) {
                    int index = measure.getNoteStops2().indexOf(noteStop);
                    if (index > 0) {
                        return measure.getNoteStops2().get(index - 1);
                    }
                    index = track.getMeasures().indexOf(measure);
                    if (index > 0) {
                        measure = track.getMeasures().get(index - 1);
                        if (measure.getNoteStops2().size() > 0) {
                            return measure.getNoteStops2().get(measure.getNoteStops2().size() - 1);
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Mirror of getNoteStopBeforeNoteStop: returns the next stop in the same layer, or the first
     * stop of that layer in the following measure, or null.
     */
    public NoteStop getNoteStopAfterNoteStop(NoteStop noteStop) {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                if (measure.getNoteStops().contains(noteStop)) {
                    int index = measure.getNoteStops().indexOf(noteStop);
                    if (index < measure.getNoteStops().size() - 1) {
                        return measure.getNoteStops().get(index + 1);
                    }
                    index = track.getMeasures().indexOf(measure);
                    if (index < track.getMeasures().size() - 1) {
                        measure = track.getMeasures().get(index + 1);
                        if (measure.getNoteStops().size() > 0) {
                            return measure.getNoteStops().get(0);
                        }
                    }
                    return null;
                }
                if (measure.getNoteStops2().contains(noteStop)) {
                    int index = measure.getNoteStops2().indexOf(noteStop);
                    if (index < measure.getNoteStops2().size() - 1) {
                        return measure.getNoteStops2().get(index + 1);
                    }
                    index = track.getMeasures().indexOf(measure);
                    if (index < track.getMeasures().size() - 1) {
                        measure = track.getMeasures().get(index + 1);
                        if (measure.getNoteStops2().size() > 0) {
                            return measure.getNoteStops2().get(0);
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The first track whose list contains the measure is returned, or null.
     */
    public NoteTrack getTrackContainingMeasure(Measure measure) {
        for (NoteTrack track : tracks) {
            if (track.getMeasures().contains(measure)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Index of the measure within the first track that holds it, or -1.
     */
    public int getMeasureIndex(Measure measure) {
        for (NoteTrack track : tracks) {
            if (track.getMeasures().contains(measure)) {
                return track.getMeasures().indexOf(measure);
            }
        }
        return -1;
    }

    /**
     * Returns the first measure index that is not full, visiting indexes in order and tracks in
     * order. Index 0 is never checked, the loop stops before the longest track's last index, and
     * each track's own last measure is skipped by the j + 1 test. With tracks of 5 and 3 measures,
     * the first track checks indexes 1 to 3 and the second only index 1. Requires at least one
     * track; returns -1 when every checked measure is full.
     */
    public int getMeasureIndexNotFullBeats() {
        int minMeasureIndexNotFullBeats = -1;
        NoteTrack longestTrack = null;
        for (NoteTrack track : tracks) {
            if (longestTrack == null || track.getMeasures().size() > longestTrack.getMeasures().size()) {
                longestTrack = track;
            }
        }
        for (int j = 1; j < longestTrack.getMeasures().size() - 1; j++) {
            for (NoteTrack track : tracks) {
                if (j + 1 >= track.getMeasures().size()) {
                    continue;
                }
                Measure measure = track.getMeasures().get(j);
                if (!measure.isMeasureFullBeats()) {
                    return j;
                }
            }
        }
        return minMeasureIndexNotFullBeats;
    }

    /**
     * Returns the measure before the given one in its track, or null at index 0 or when the
     * measure is not found.
     */
    public Measure getMeasureBeforeMeasure(Measure measure) {
        for (NoteTrack track : tracks) {
            if (track.getMeasures().contains(measure)) {
                int index = track.getMeasures().indexOf(measure);
                if (index > 0) {
                    return track.getMeasures().get(index - 1);
                }
            }
        }
        return null;
    }

    /**
     * Calls process on every track of the given song. process applies this to the song itself,
     * while getProcessedSong applies it to the tracks of a copy made by the copy constructor.
     */
    public void processSong(Song song) {
        for (NoteTrack track : song.tracks) {
            track.process();
        }
    }

    public void process() {
        processSong(this);
    }

    public Song getProcessedSong() {
        Song newSong = new Song(this);
        processSong(newSong);
        return newSong;
    }

    /**
     * An index counts as empty when no track has a stop in either layer there; a track too short
     * for the index adds nothing. Indexes are gathered first and the Measure objects are then
     * removed per track, so removals cannot shift indexes still to be checked. With columns 0 to 4
     * and column 2 empty everywhere, each track long enough loses its third measure. Requires at
     * least one track.
     */
    public void removeEmptyMeasureColumns() {
        // Remove empty columns
        NoteTrack longestTrack = getLongestTrack();
        List<Integer> emptyColumnIndexes = new ArrayList<>();
        for (int i = 0; i < longestTrack.getMeasures().size(); i++) {
            boolean notEmpty = false;
            for (NoteTrack track : tracks) {
                if (track.getMeasures().size() > i) {
                    Measure measure = track.getMeasures().get(i);
                    if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                        notEmpty = true;
                    }
                }

            }
            if (!notEmpty) {
                emptyColumnIndexes.add(i);
            }
        }
        for (NoteTrack track : tracks) {
            List<Measure> removedMeasures = new ArrayList<>();
            for (Integer index : emptyColumnIndexes) {
                if (track.getMeasures().size() > index) {
                    removedMeasures.add(track.getMeasures().get(index));
                }
            }
            track.getMeasures().removeAll(removedMeasures);
        }
    }

    /**
     * Builds a list of new Measure objects, one per entry, using the Measure copy constructor.
     */
    private List<Measure> copyMeasureColumn(List<Measure> measureColumn) {
        List<Measure> newMeasureColumn = new ArrayList<Measure>();
        for (Measure measure : measureColumn) {
            newMeasureColumn.add(new Measure(measure));
        }
        return newMeasureColumn;
    }

    // Get the Flattened song that repetition is expanded
    public Song getFlattenedSong() {
        // Builds a new song whose tracks hold the measures in played order, so repeats and jumps
        // are written out, and repeated columns are separate objects because of prepareToExport.
        // Each track keeps only measures with notes in either layer, so placeholders and empty
        // measures disappear and tracks may end up with different lengths. Staff splitting takes
        // the no-arg default; pickup settings, extra info and composer note are not carried over.
        Song song = new Song();
        song.name = name;
        song.version = version;
        song.tempo = tempo;
        song.timeSignature = timeSignature;
        song.tone = tone;
        song.showTrackNames = showTrackNames;
        song.showTempo = showTempo;
        song.useConcertPitch = useConcertPitch;

        song.songFormat = new SongFormat();
        song.songFormat.setLyricFontSize(songFormat.getLyricFontSize());
        song.songFormat.setChordFontSize(songFormat.getChordFontSize());
        song.songFormat.setQuarterNoteSpace(songFormat.getQuarterNoteSpace());
        song.songFormat.setStaffSize(songFormat.getStaffSize());
        song.songFormat.setStaffHeight(songFormat.getStaffHeight());
        song.songFormat.setBeamingTimeSignature(songFormat.getBeamingTimeSignature());

        List<List<Measure>> measureColumns = calculateMeasureColumnsForPlaybackFromMeasureIndex(0, -1, true);
        for (int i = 0; i < tracks.size(); i++) {
            NoteTrack track = tracks.get(i);
            NoteTrack newTrack = new NoteTrack();
            song.tracks.add(newTrack);
            newTrack.setAccompany(track.isAccompany());
            newTrack.setClef(track.getClef());
            newTrack.setInstrument(track.getInstrument());
            newTrack.setTone(track.getTone());
            newTrack.setTransposingSemitone(track.getTransposingSemitone());

            newTrack.setMeasures(new ArrayList<Measure>());
            for (List<Measure> column : measureColumns) {
                Measure measure = column.get(i);
                if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                    newTrack.getMeasures().add(measure);
                }
            }
        }
        return song;
    }

    /**
     * Prepares playback from playFromNoteStop, or from measure 0 when it is null or not found, up
     * to playToNoteStop or the end. Columns come from the playback unrolling, limited to
     * numberOfMeasuresToPlay unless that is -1. Each column is split into note-stop columns twice:
     * once from the song's measures and once from copies with accidentals applied. Both lists are
     * trimmed to the same range. Tempo segments and measure-start and beat positions in 1920ths
     * are then computed and handed to the player, which is returned.
     */
    public SongPlayer64 getPlayer(SongEditingActivity activity, NoteStop playFromNoteStop, NoteStop playToNoteStop,
            SongRenderer songRenderer, int numberOfMeasuresToPlay) {

        int playFromMeasureIndex = 0;
        if (playFromNoteStop != null) {
            playFromMeasureIndex = getMeasureIndexContainingNoteStop(playFromNoteStop);
        }
        if (playFromMeasureIndex == -1) {
            playFromMeasureIndex = 0;
        }

        List<List<Measure>> playMeasureColumns = calculateMeasureColumnsForPlaybackFromMeasureIndex(playFromMeasureIndex, numberOfMeasuresToPlay, false);
        int playFromNoteStopIndex = 0;
        // playFromNoteStopIndex is the start stop's position among the note-stop columns of the
        // first measure column; in a two-layer column the stop is matched through its inner stops.
        // It stays 0 when the stop is not found.
        if (playFromNoteStop != null && playMeasureColumns.size() > 0) {
            List<List<NoteStop>> columnNoteStops = MusicTheoryHelper.calculateNoteStopsColumnsForMeasureColumn(
                    playMeasureColumns.get(0), false, playFromMeasureIndex);
            for (int j = 0; j < columnNoteStops.size(); j++) {
                List<NoteStop> noteStops = columnNoteStops.get(j);
                for (NoteStop ns : noteStops) {
                    if (ns instanceof TwoLayerNoteStop) {
                        if (((TwoLayerNoteStop) ns).getNoteStops().contains(playFromNoteStop)) {
                            playFromNoteStopIndex = j;
                            break;
                        }
                    } else {
                        if (playFromNoteStop == ns) {
                            playFromNoteStopIndex = j;
                            break;
                        }
                    }
                }
            }
        }
        // Each TempoInfo counts the note-stop columns played at one tempo. A segment closes when a
        // column's first measure with notes has a different tempo from the previous column's. The
        // first segment is shortened by playFromNoteStopIndex because those columns are trimmed
        // off below. Columns yielding 8, 8 and 6 note-stop columns at tempos 100, 100 and 120,
        // starting at index 3, give segments of 13 at 100 and 6 at 120.
        List<TempoInfo> tempoInfos = new ArrayList<TempoInfo>();

        List<List<NoteStop>> playNoteStopColumns = new ArrayList<List<NoteStop>>();
        int tempNumberOfNotesPlayedBeforeTemposChange = 0;
        // Only calculate the actual notes in order to play
        for (int k = 0; k < playMeasureColumns.size(); k++) {
            List<Measure> measureColumn = playMeasureColumns.get(k);

            List<List<NoteStop>> columnNotestops = MusicTheoryHelper.calculateNoteStopsColumnsForMeasureColumn(measureColumn, false,
                    playFromMeasureIndex + k);
            playNoteStopColumns.addAll(columnNotestops);
            if (k > 0) {
                List<Measure> previousMeasureColumn = playMeasureColumns.get(k - 1);
                Measure measure = getNonNilMeasure(measureColumn);
                Measure previousMeasure = getNonNilMeasure(previousMeasureColumn);
                if (measure.getTempo() != previousMeasure.getTempo()) {
                    TempoInfo tempoInfo = new TempoInfo();
                    tempoInfo.numberOfNotes = tempNumberOfNotesPlayedBeforeTemposChange;
                    tempoInfo.tempo = previousMeasure.getTempo();
                    if (tempoInfos.size() == 0) {
                        tempoInfo.numberOfNotes -= playFromNoteStopIndex;
                    }
                    tempoInfos.add(tempoInfo);
                    tempNumberOfNotesPlayedBeforeTemposChange = 0;
                }
            }
            tempNumberOfNotesPlayedBeforeTemposChange += columnNotestops.size();
        }
        if (tempNumberOfNotesPlayedBeforeTemposChange > 0) {
            // End of the playing
            TempoInfo tempoInfo = new TempoInfo();
            tempoInfo.numberOfNotes = tempNumberOfNotesPlayedBeforeTemposChange;
            Measure measure = getNonNilMeasure(playMeasureColumns.get(playMeasureColumns.size() - 1));
            tempoInfo.tempo = measure.getTempo();
            if (tempoInfos.isEmpty()) {
                tempoInfo.numberOfNotes -= playFromNoteStopIndex;
            }
            tempoInfos.add(tempoInfo);
        }

        // Remove the NoteStops before playFromNoteStop in order to play
        if (playFromNoteStopIndex > -1 && playFromNoteStopIndex < playNoteStopColumns.size()) {
            playNoteStopColumns = playNoteStopColumns.subList(playFromNoteStopIndex, playNoteStopColumns.size());
        } else {
            playNoteStopColumns = null;
        }

        // The end index is found by plain membership in the already trimmed columns, so it is
        // relative to the playback start; it is reused to cut the accidental-applied list in the
        // same way.
        int playToNoteStopIndex = -1;
        if (playToNoteStop != null) {
            for (int j = 0; j < playNoteStopColumns.size(); j++) {
                List<NoteStop> noteStops = playNoteStopColumns.get(j);
                if (noteStops.contains(playToNoteStop)) {
                    playToNoteStopIndex = j;
                    break;
                }
            }
            // Remove the NoteStops after playToNoteStop in order to play
            if (playToNoteStopIndex != -1) {
                playNoteStopColumns = playNoteStopColumns.subList(0, playToNoteStopIndex + 1);
            }
        }

        // Convert to the real playing notes with accidental
        // Note that the accidental should be applied from the first note, so we have
        // to create a copied measure column in order not to change the real measure
        // properties
        List<List<Measure>> copiedPlayMeasureColumns = new ArrayList<List<Measure>>();
        // Each copied measure gets accidentals derived from its own tone on both layers, so the
        // song's measures are not altered.
        for (List<Measure> column : playMeasureColumns) {
            List<Measure> copiedMeasureColumn = copyMeasureColumn(column);
            copiedPlayMeasureColumns.add(copiedMeasureColumn);
            for (Measure measure : copiedMeasureColumn) {
                Accidental tempLayoutAccidental = MusicTheoryHelper.getToneAccidental(measure.getTone());
                List<Integer> affectedSemitones = MusicTheoryHelper.getAffectedNoteLevelByTone(measure.getTone());
                SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops(), tempLayoutAccidental,
                        affectedSemitones);
                SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops2(), tempLayoutAccidental,
                        affectedSemitones);
            }
        }

        List<List<NoteStop>> playCopyNoteStopColumns = new ArrayList<List<NoteStop>>();

        // Only calculate the actual notes in order to play
        for (int k = 0; k < copiedPlayMeasureColumns.size(); k++) {
            List<Measure> measureColumn = copiedPlayMeasureColumns.get(k);

            // Same split as the first pass but over the accidental-applied copies, with true as
            // the second argument; both passes give column k the measure index
            // playFromMeasureIndex + k.
            List<List<NoteStop>> columnNotestops = MusicTheoryHelper.calculateNoteStopsColumnsForMeasureColumn(measureColumn, true,
                    playFromMeasureIndex + k);
            playCopyNoteStopColumns.addAll(columnNotestops);
        }

        // Remove the NoteStops before playFromNoteStop in order to play
        if (playFromNoteStopIndex > -1 && playFromNoteStopIndex < playCopyNoteStopColumns.size()) {
            playCopyNoteStopColumns = playCopyNoteStopColumns.subList(playFromNoteStopIndex,
                    playCopyNoteStopColumns.size());
        } else {
            playCopyNoteStopColumns = null;
        }

        // Remove the NoteStops after playToNoteStop in order to play
        if (playToNoteStopIndex != -1) {
            playCopyNoteStopColumns = playCopyNoteStopColumns.subList(0, playToNoteStopIndex + 1);
        }

        // The player is created before the empty check, so even a null return leaves this.player
        // set for later calls.
        if (player == null) {
            player = new SongPlayer64(this, activity, songRenderer);
        }
        if (playNoteStopColumns == null || playNoteStopColumns.size() == 0) {
            return null;
        }

        // Length left in the first measure and offset inside the first beat when not starting at a measure start
        int remainingFirstMeasure1920ths = 0;
        boolean playFromMeasureBeginning = true;
        int firstBeatOffset1920ths = 0;
        // When playback starts mid-measure, the offset is the sum of the lengths of the stops
        // before the start stop in its layer. If that offset falls on a beat boundary, the first
        // measure shrinks to what remains and no offset is kept. Otherwise whole beats are peeled
        // off while the offset exceeds one beat: measure 1920, beat 480 and offset 720 give offset
        // 240 and 1440 remaining. An offset of 960 gives 960 remaining and offset 0.
        if (playFromNoteStop != null) {
            Measure playingFirstMeasure = getMeasureContainingNoteStop(playFromNoteStop);
            if (playingFirstMeasure != null) {
                boolean onLayer1 = playingFirstMeasure.getNoteStops().contains(playFromNoteStop);
                List<NoteStop> noteStops = onLayer1 ? playingFirstMeasure.getNoteStops()
                        : playingFirstMeasure.getNoteStops2();
                int playFromNoteStopOnMeasureIndex = noteStops.indexOf(playFromNoteStop);
                playFromMeasureBeginning = playFromNoteStopOnMeasureIndex == 0;
                if (!playFromMeasureBeginning) {
                    int playingFirstMeasure1920ths = playingFirstMeasure.getTimeSignature().getNumOf1920ths();
                    for (int j = 0; j < playFromNoteStopOnMeasureIndex; j++) {
                        firstBeatOffset1920ths += noteStops.get(j).getNumOf1920ths();
                    }
                    int firstMeasureBeatLength1920ths = playingFirstMeasure.calculateMetronomeBeatLength().getNumOf1920ths();
                    if (firstBeatOffset1920ths % firstMeasureBeatLength1920ths == 0) {
                        remainingFirstMeasure1920ths = playingFirstMeasure1920ths - firstBeatOffset1920ths;
                        firstBeatOffset1920ths = 0;
                    } else {
                        remainingFirstMeasure1920ths = playingFirstMeasure1920ths;
                        while (firstBeatOffset1920ths > firstMeasureBeatLength1920ths) {
                            firstBeatOffset1920ths -= firstMeasureBeatLength1920ths;
                            remainingFirstMeasure1920ths -= firstMeasureBeatLength1920ths;
                        }
                    }
                }
            }
        }

        List<Integer> beatMidiStartIndexes = new ArrayList<Integer>();
        List<Integer> measureStartIndexes = new ArrayList<Integer>();

        int playMidiIndexLength = 0;
        // The first column is represented by its first measure with notes. If that measure is
        // first in its track, its length is the longest sum of stop lengths across the column, so
        // a short opening measure counts at its real length: stops of 480 and 480 give 960. Any
        // later starting measure uses its time-signature length.
        Measure firstMeasure = getNonEmptyMeasureOfMeasureColumn(playMeasureColumns.get(0));

        int firstMeasureLength1920ths;
        if (getMeasureIndex(firstMeasure) == 0)
            firstMeasureLength1920ths = calculateNum1920thsOfFirstMeasureColumn(playMeasureColumns.get(0));
        else
            firstMeasureLength1920ths = firstMeasure.getTimeSignature().getNumOf1920ths();

        int beatLength1920ths = firstMeasure.calculateMetronomeBeatLength().getNumOf1920ths();
        // Measure starts and beat positions are running totals in 1920ths from the start of
        // playback. From a measure start, the beats after the downbeat are listed: length 1920
        // with beats of 480 gives a measure start at 0 and beats at 480, 960 and 1440. From
        // mid-measure no measure start is recorded and the first beat is at 0: 1440 remaining
        // gives beats at 0, 480 and 960.
        if (playFromMeasureBeginning) {
            // The first measure starts at the beginning
            measureStartIndexes.add(0);
            int numOfBeatsInFirstMeasure = firstMeasureLength1920ths / beatLength1920ths;
            for (int j = 1; j < numOfBeatsInFirstMeasure; j++) {
                beatMidiStartIndexes.add(j * beatLength1920ths);
            }
            playMidiIndexLength += firstMeasureLength1920ths;
        } else {
            int numOfBeatsInFirstMeasure = remainingFirstMeasure1920ths / beatLength1920ths;
            for (int j = 0; j < numOfBeatsInFirstMeasure; j++) {
                beatMidiStartIndexes.add(j * beatLength1920ths);
            }
            playMidiIndexLength += remainingFirstMeasure1920ths;
        }

        // Each later column adds its start and its inner beats offset by the running total. After
        // a first measure of 1920, a measure of 1440 with beats of 480 starts at 1920, with beats
        // at 2400 and 2880.
        for (int j = 1; j < playMeasureColumns.size(); j++) {
            Measure measure = getNonEmptyMeasureOfMeasureColumn(playMeasureColumns.get(j));
            int measureLength1920ths = measure.getTimeSignature().getNumOf1920ths();
            int measureBeatLength1920ths = measure.calculateMetronomeBeatLength().getNumOf1920ths();
            measureStartIndexes.add(playMidiIndexLength);
            int numOfBeatsInMeasure = measureLength1920ths / measureBeatLength1920ths;
            for (int k = 1; k < numOfBeatsInMeasure; k++) {
                beatMidiStartIndexes.add(k * measureBeatLength1920ths + playMidiIndexLength);
            }
            playMidiIndexLength += measureLength1920ths;
        }

        player.setPlayingInfo(playNoteStopColumns, playCopyNoteStopColumns, tempoInfos, firstBeatOffset1920ths,
                measureStartIndexes, beatMidiStartIndexes);

        return player;
    }

    // Returns the first measure of the column that has notes
    private Measure getNonEmptyMeasureOfMeasureColumn(List<Measure> measureColumn) {
        for (Measure measure : measureColumn) {
            if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Per measure, sums the stop lengths of layer 1, or of layer 2 when layer 1 is empty, and
     * returns the largest sum over the column; empty measures contribute 0.
     */
    private int calculateNum1920thsOfFirstMeasureColumn(List<Measure> measureColumn) {
        int length = 0;
        for (Measure measure : measureColumn) {
            int c = 0;
            if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                List<NoteStop> noteStops = measure.getNoteStops().size() > 0 ? measure.getNoteStops() : measure.getNoteStops2();
                for (NoteStop noteStop : noteStops) {
                    c += noteStop.getNumOf1920ths();
                }
            }
            length = Math.max(length, c);
        }
        return length;
    }

    /**
     * Stops the current player and drops it, so the next playback call creates a fresh
     * SongPlayer64.
     */
    public void stopPlaying() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    /**
     * Drops the player without stopping it, so the next playback call builds a new player from the
     * current tracks.
     */
    public void updateTrackInfo() {
        player = null;
    }

    /**
     * Returns the first measure with notes in the column; getPlayer compares these measures'
     * tempos between consecutive columns to find tempo changes.
     */
    private Measure getNonNilMeasure(List<Measure> measureColumn) {
        for (Measure measure : measureColumn) {
            if ((measure != null && measure.getNoteStops().size() > 0) || measure.getNoteStops2().size() > 0) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Assembles a CompoundCommand: one transpose command per non-drum track, then a
     * SongChangeKeyCommand for the song tone. Tracks in the song tone move straight to newTone.
     * Other tracks keep their offset, shifted by the semitones from the old to the new song tone
     * when isHarmony is true, or by 0 otherwise. allNotesTransposed in the result turns false once
     * any track command reports false; each track result must hold that key as a Boolean.
     */
    public Command getTransposeCommand(Tone newTone, boolean isHarmony, boolean failForUnplayableNote) {
        CompoundCommand command = new CompoundCommand();
        List<Command> childCommands = new ArrayList<Command>();
        command.setChildCommands(childCommands);

        boolean allNotesTransposed = true;
        int transposeSemitone = 0;
        if (isHarmony) {
            transposeSemitone = MusicTheoryHelper.getSemitonesFromToneToTone(tone, newTone);
        }
        Accidental layoutAccidental = MusicTheoryHelper.getToneAccidental(newTone);

        for (NoteTrack track : tracks) {
            if (track.getInstrument() == Instrument.DRUM) {
                continue;
            }
            Tone tempNewTone = track.getTone();
            if (tempNewTone != tone) {
                tempNewTone = MusicTheoryHelper.getTransposedTone(tempNewTone, transposeSemitone, layoutAccidental);
            } else {
                tempNewTone = newTone;
            }
            Command trackCommand = track.getTransposeCommand(tempNewTone, isHarmony, true, failForUnplayableNote);
            childCommands.add(trackCommand);
            if (!(Boolean) trackCommand.getCommandResult().get("allNotesTransposed")) {
                allNotesTransposed = false;
            }
        }

        SongChangeKeyCommand songCommand = new SongChangeKeyCommand(this, newTone);
        childCommands.add(songCommand);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("allNotesTransposed", allNotesTransposed);
        command.setCommandResult(result);

        return command;
    }

    /**
     * Calls unprocess on each track, the counterpart of process.
     */
    public void unprocess() {
        for (NoteTrack track : tracks) {
            track.unprocess();
        }
    }

    /**
     * Gathers the single notes of every track from measure 0 onward, track by track.
     */
    public List<SingleNote> getAllSingleNotes() {
        List<SingleNote> singleNotes = new ArrayList<>();
        for (NoteTrack track : tracks) {
            singleNotes.addAll(track.getAllSingleNoteFromMeasureIndex(0));
        }
        return singleNotes;
    }

    /**
     * Builds the per-measure properties that Measure.calculateMeasureFromNoteStops needs, for
     * every index from measureIndex to the end of the longest track. The clef comes from the given
     * track, using its last measure for indexes past its end. Tempo, time signature, beaming,
     * repeats, ending, bar line, direction and marker come from the longest track. The tone is the
     * longest track's measure tone when both tracks share a tone.
     */
    public List<MeasureProperties> getOriginalMeasurePropertiesFromMeasureIndexOfTrack(int measureIndex,
            NoteTrack track) {
        NoteTrack longestTrack = null;
        for (NoteTrack t : tracks) {
            if (longestTrack == null || (t.getMeasures().size() > longestTrack.getMeasures().size())) {
                longestTrack = t;
            }
        }
        List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();
        for (int i = measureIndex; i < longestTrack.getMeasures().size(); i++) {
            Measure longestTrackMeasure = longestTrack.getMeasures().get(i);
            MeasureProperties measureProperties = new MeasureProperties();
            if (i < track.getMeasures().size()) {
                Measure measure = track.getMeasures().get(i);
                measureProperties.setClef(measure.getClef());
            } else if (track.getMeasures().size() > 0) {
                Measure measure = track.getMeasures().get(track.getMeasures().size() - 1);
                measureProperties.setClef(measure.getClef());
            }
            measureProperties.setTempo(longestTrackMeasure.getTempo());
            measureProperties.setTimeSignature(longestTrackMeasure.getTimeSignature());
            measureProperties.setBeamingTimeSignature(longestTrackMeasure.getBeamingTimeSignature());
            if (track.getTone() == longestTrack.getTone()) {
                measureProperties.setTone(longestTrackMeasure.getTone());
            }
            measureProperties.setRepeatBegin(longestTrackMeasure.isRepeatBegin());
            measureProperties.setRepeatEnd(longestTrackMeasure.isRepeatEnd());
            measureProperties.setEnding(longestTrackMeasure.getEnding());
            measureProperties.setBarLine(longestTrackMeasure.getBarLine());
            measureProperties.setRepeatDirection(longestTrackMeasure.getRepeatDirection());
            measureProperties.setMarker(longestTrackMeasure.getMarker());
            measurePropertiesList.add(measureProperties);
        }

        // For a track in another tone, its own measure tones fill the entries it covers, and the
        // longest track's remaining tones are transposed into its tone. Track of 5 measures,
        // longest of 8, measureIndex 2: six entries; entries 0 to 2 come from the track and 3 to 5
        // are transposed, since startIndex is 5 - 2 = 3.
        if (track.getTone() != longestTrack.getTone()) {
            for (int i = measureIndex; i < track.getMeasures().size(); i++) {
                Measure measure = track.getMeasures().get(i);
                measurePropertiesList.get(i - measureIndex).setTone(measure.getTone());
            }

            List<Tone> tones = new ArrayList<Tone>();
            for (int i = track.getMeasures().size(); i < longestTrack.getMeasures().size(); i++) {
                tones.add(longestTrack.getMeasures().get(i).getTone());
            }

            int songTransposeSemitones = MusicTheoryHelper.getSemitonesFromToneToTone(longestTrack.getTone(),
                    track.getTone());
            List<Tone> newTones = MusicTheoryHelper.getTransposedTones(tones, songTransposeSemitones, getSongAccidental(),
                    longestTrack.getTone(), track.getTone());
            int startIndex = track.getMeasures().size() - measureIndex;
            for (int i = 0; i < newTones.size(); i++) {
                measurePropertiesList.get(i + startIndex).setTone(newTones.get(i));
            }

        }

        // When measureIndex is at or past the longest track's end the list is empty, so one
        // default entry is built from the song settings, using the pickup signature when the song
        // uses a pickup.
        if (measurePropertiesList.isEmpty()) {
            MeasureProperties measureProperties = new MeasureProperties();
            measureProperties.setTempo(tempo);
            measureProperties.setTimeSignature(usePickupMeasure ? pickUpTimeSignature : timeSignature);
            measureProperties.setBeamingTimeSignature(songFormat.getBeamingTimeSignature());
            measureProperties.setTone(track.getTone());
            measureProperties.setClef(track.getClef());
            measureProperties.setRepeatBegin(false);
            measureProperties.setRepeatEnd(false);
            measureProperties.setEnding(Ending.ENDING_NONE);
            measureProperties.setBarLine(BarLine.BARLINE_SINGLE);
            measureProperties.setRepeatDirection(RepeatDirection.NONE);
            measurePropertiesList.add(measureProperties);
        }

        // In case where the first measure has pickup measure, add extra time signature
        if (measureIndex == 0 && measurePropertiesList.size() == 1 && isUsePickupMeasure()) {
            MeasureProperties measureProperties = new MeasureProperties();
            measureProperties.setTempo(tempo);
            measureProperties.setTimeSignature(timeSignature);
            measureProperties.setBeamingTimeSignature(songFormat.getBeamingTimeSignature());
            measureProperties.setTone(track.getTone());
            measureProperties.setClef(track.getClef());
            measureProperties.setRepeatBegin(false);
            measureProperties.setRepeatEnd(false);
            measureProperties.setEnding(Ending.ENDING_NONE);
            measureProperties.setBarLine(BarLine.BARLINE_SINGLE);
            measureProperties.setRepeatDirection(RepeatDirection.NONE);
            measurePropertiesList.add(measureProperties);
        }
        return measurePropertiesList;
    }

    /**
     * Rebuilds layer 1 only; setMeasureTimeSignature calls it under this name.
     */
    public void recalculateMeasuresOfTrackromMeasureIndex(NoteTrack track, int measureIndex) {
        recalculateMeasuresOfTrackFromMeasureIndex(track, measureIndex, (byte) 1);
    }

    /**
     * Gathers the track's stops in the given layer from measureIndex on, regroups them with the
     * original properties, and copies tempo, time signature, tone, clef and that layer's stops
     * back into the existing Measure objects, pointing each stop at its measure. Example: 6
     * measures and measureIndex 2, so 4 current. A rebuild of 5 updates four in place and appends
     * the fifth. A rebuild of 3 updates three and clears the layer in the sixth measure.
     */
    public void recalculateMeasuresOfTrackFromMeasureIndex(NoteTrack track, int measureIndex, byte layer) {
        List<NoteStop> noteStops = track.getAllNoteStopsFromMeasureIndex(measureIndex, layer);
        if (noteStops.size() > 0) {
            noteStops.get(0).setLayer(layer);
        }
        List<Measure> measures = Measure.calculateMeasureFromNoteStops(noteStops,
                getOriginalMeasurePropertiesFromMeasureIndexOfTrack(measureIndex, track));
        int currentMeasureCount = track.getMeasures().size() - measureIndex;
        if (currentMeasureCount == 0) {
            currentMeasureCount = 1;
        }
        int maxMeasureCount = Math.min(measures.size(), currentMeasureCount);
        for (int i = 0; i < maxMeasureCount; i++) {
            Measure measure = track.getMeasures().get(i + measureIndex);
            Measure newMeasure = measures.get(i);
            measure.setTempo(newMeasure.getTempo());
            measure.setTimeSignature(newMeasure.getTimeSignature());
            measure.setTone(newMeasure.getTone());
            measure.setClef(newMeasure.getClef());
            if (layer == 1) {
                measure.getNoteStops().clear();
                measure.getNoteStops().addAll(newMeasure.getNoteStops());
                for (NoteStop noteStop : measure.getNoteStops()) {
                    noteStop.setMeasure(measure);
                }
            } else {
                measure.getNoteStops2().clear();
                measure.getNoteStops2().addAll(newMeasure.getNoteStops2());
                for (NoteStop noteStop : measure.getNoteStops2()) {
                    noteStop.setMeasure(measure);
                }
            }
        }
        if (measures.size() < currentMeasureCount) {
            for (int i = measures.size() + measureIndex; i < measureIndex + currentMeasureCount; i++) {
                Measure ms = track.getMeasures().get(i);
                if (layer == 1) {
                    ms.getNoteStops().clear();
                } else {
                    ms.getNoteStops2().clear();
                }
                // Removal starts at the first trailing measure left empty in both layers and takes
                // everything after it. Earlier trailing measures that still hold the other layer
                // stay.
                if (ms.getNoteStops().isEmpty() && ms.getNoteStops2().isEmpty()) {
                    List<Measure> extraMeasures = new ArrayList<>();
                    extraMeasures.addAll(track.getMeasures().subList(i, track.getMeasures().size()));
                    track.getMeasures().removeAll(extraMeasures);
                    break;
                }
            }
            return;
        } else if (measures.size() > currentMeasureCount) {
            // Must add measures
            List<Measure> newMeasures = measures.subList(currentMeasureCount, measures.size());
            track.getMeasures().addAll(newMeasures);
        }
    }

    /**
     * Gives every non-rest layer-1 stop in the track the same number of lyric lines and clears
     * lyrics on rests. Stops with 2 lines, none and 1 line give a maximum of 2: the stop with none
     * gets a new list of two empty strings, and the other gets one appended.
     */
    public void recalculateLyricsOfTrack(NoteTrack track) {
        long maxNumberOfLyrics = 0;
        for (Measure measure : track.getMeasures()) {
            for (NoteStop noteStop : measure.getNoteStops()) {
                if (!noteStop.isRestStop()) {
                    maxNumberOfLyrics = Math.max(maxNumberOfLyrics,
                            noteStop.getLyrics() == null ? 0 : noteStop.getLyrics().size());
                } else {
                    if (noteStop.getLyrics() != null) {
                        if (noteStop.getLyrics().size() > 0) {
                            noteStop.getLyrics().clear();
                        }
                    }
                }
            }
        }
        for (Measure measure : track.getMeasures()) {
            for (NoteStop noteStop : measure.getNoteStops()) {
                if (!noteStop.isRestStop()) {
                    if ((noteStop.getLyrics() == null ? 0 : noteStop.getLyrics().size()) < maxNumberOfLyrics) {
                        if (noteStop.getLyrics() == null) {
                            noteStop.setLyrics(new ArrayList<String>());
                        }
                        int numberOfLyricsToAdd = (int) (maxNumberOfLyrics - noteStop.getLyrics().size());
                        for (int i = 0; i < numberOfLyricsToAdd; i++) {
                            noteStop.getLyrics().add("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the given stops, all in the layer of the first one, before every stop of that layer in
     * the track, clears the slur on the first one, and regroups from measure 0 with the track clef
     * on every measure. Existing measures get that layer replaced in place, and surplus new
     * measures are appended. The return value is always 0.
     */
    public int addNoteStopsAtBeginningOfTrack(List<NoteStop> noteStops, NoteTrack track) {
        // return value: Measure Index
        noteStops.get(0).setSlurred(false);

        byte layer = noteStops.get(0).getLayer();
        List<NoteStop> newNoteStops = new ArrayList<>();
        newNoteStops.addAll(noteStops);
        newNoteStops.addAll(track.getAllNoteStopsFromMeasureIndex(0, layer));
        List<Measure> newMeasures = Measure.calculateMeasureFromNoteStops(newNoteStops,
                getOriginalMeasurePropertiesFromMeasureIndexOfTrack(0, track));
        for (Measure measure : newMeasures) {
            measure.setClef(track.getClef());
        }
        for (int i = 0; i < newMeasures.size(); i++) {
            if (i < track.getMeasures().size()) {
                Measure originalMeasure = track.getMeasures().get(i);
                Measure newMeasure = newMeasures.get(i);
                if (layer == 1) {
                    originalMeasure.getNoteStops().clear();
                    originalMeasure.getNoteStops().addAll(newMeasure.getNoteStops());
                    for (NoteStop noteStop : newMeasure.getNoteStops()) {
                        noteStop.setMeasure(originalMeasure);
                    }
                } else {
                    originalMeasure.getNoteStops2().clear();
                    originalMeasure.getNoteStops2().addAll(newMeasure.getNoteStops2());
                    for (NoteStop noteStop : newMeasure.getNoteStops2()) {
                        noteStop.setMeasure(originalMeasure);
                    }
                }
            } else {
                Measure newMeasure = newMeasures.get(i);
                track.getMeasures().add(newMeasure);
            }
        }
        recalculateLyricsOfTrack(track);
        return 0;
    }

    /**
     * Inserts stops after sourceNoteStop and returns the index from which the track was rebuilt.
     * In the same layer, the stops go right after the source. In the other layer, if that layer
     * has stops in this measure, they go in at the matching time position. If it has none there,
     * they go into the nearest earlier measure holding that layer, or measure 0 itself, or at the
     * track start. Lyrics are padded afterwards.
     */
    public int addNoteStopsAfterNoteStop(List<NoteStop> noteStops, NoteStop sourceNoteStop) {
        // return measure index
        Measure measure = getMeasureContainingNoteStop(sourceNoteStop);
        NoteTrack track = getTrackContainingMeasure(measure);
        int measureIndex = track.getMeasures().indexOf(measure);

        boolean isAddedIntoNoteStopList = false;

        byte layer = noteStops.get(0).getLayer();
        byte sourceLayer = sourceNoteStop.getLayer();
        if (layer == sourceLayer) {
            if (layer == 1) {
                int index = measure.getNoteStops().indexOf(sourceNoteStop);
                if (index != -1) {
                    for (int j = 0; j < noteStops.size(); j++) {
                        measure.getNoteStops().add(j + index + 1, noteStops.get(j));
                    }
                }
            } else {
                int index = measure.getNoteStops2().indexOf(sourceNoteStop);
                if (index != -1) {
                    for (int j = 0; j < noteStops.size(); j++) {
                        measure.getNoteStops2().add(j + index + 1, noteStops.get(j));
                    }
                }
            }
            recalculateMeasuresOfTrackFromMeasureIndex(track, measureIndex, layer);
        } else {
            if ((layer == 1 && measure.getNoteStops().size() > 0)
                    || (layer == 2 && measure.getNoteStops2().size() > 0)) {
                List<NoteStop> currentNoteStops;
                if (sourceLayer == 1) {
                    currentNoteStops = measure.getNoteStops();
                } else {
                    currentNoteStops = measure.getNoteStops2();
                }
                // The source's start time is the sum of the lengths before it in its own layer;
                // the target is the stop in the other layer spanning that time, or that layer's
                // last stop. A source at index 2 of [480, 480, 960] starts at 960. In a layer of
                // [960, 960] the first stop ends at 960 and does not span it, so the new stops
                // follow the second.
                int currentNoteStopIndex = currentNoteStops.indexOf(sourceNoteStop);
                int currentPosition1920ths = 0;
                if (currentNoteStopIndex != -1) {
                    for (int j = 0; j < currentNoteStopIndex; j++) {
                        currentPosition1920ths += currentNoteStops.get(j).getNumOf1920ths();
                    }
                }

                List<NoteStop> newCurrentNoteStops = null;
                if (layer == 1) {
                    newCurrentNoteStops = measure.getNoteStops();
                } else {
                    newCurrentNoteStops = measure.getNoteStops2();
                }
                int tempPosition1920ths = 0;
                NoteStop foundNoteStop = null;
                for (int i = 0; i < newCurrentNoteStops.size(); i++) {
                    NoteStop ns = newCurrentNoteStops.get(i);
                    int length1920ths = ns.getNumOf1920ths();
                    if (tempPosition1920ths <= currentPosition1920ths
                            && tempPosition1920ths + length1920ths > currentPosition1920ths) {
                        foundNoteStop = ns;
                        break;
                    }
                    tempPosition1920ths += length1920ths;
                }
                if (foundNoteStop == null) {
                    foundNoteStop = newCurrentNoteStops.get(newCurrentNoteStops.size() - 1);
                }
                int index = newCurrentNoteStops.indexOf(foundNoteStop);
                for (int j = 0; j < noteStops.size(); j++) {
                    newCurrentNoteStops.add(j + index + 1, noteStops.get(j));
                }
                recalculateMeasuresOfTrackFromMeasureIndex(track, measureIndex, layer);
            } else {
                // Walking backward, an earlier measure is chosen only if it holds stops in the new
                // stops' layer; the new stops are appended to that layer and the track is rebuilt
                // from there.
                if (measureIndex != 0) {
                    // Add the notes into the last ones
                    for (int i = measureIndex - 1; i >= 0; i--) {
                        Measure tempMeasure = track.getMeasures().get(i);
                        if (tempMeasure.getNoteStops().size() > 0) {
                            if (layer == 1) {
                                isAddedIntoNoteStopList = true;
                                tempMeasure.getNoteStops().addAll(noteStops);
                                measureIndex = i;
                                recalculateMeasuresOfTrackFromMeasureIndex(track, i, layer);
                                break;
                            }
                        }
                        if (tempMeasure.getNoteStops2().size() > 0) {
                            if (layer == 2) {
                                isAddedIntoNoteStopList = true;
                                tempMeasure.getNoteStops2().addAll(noteStops);
                                measureIndex = i;
                                recalculateMeasuresOfTrackFromMeasureIndex(track, i, layer);
                                break;
                            }
                        }
                    }
                    // Not found any notes to put new note - put it in the beginning of the song
                    if (!isAddedIntoNoteStopList) {
                        measureIndex = addNoteStopsAtBeginningOfTrack(noteStops, track);
                    }
                } else {
                    // Add new notes into the first measure
                    if (layer == 1) {
                        measure.getNoteStops().addAll(noteStops);
                        recalculateMeasuresOfTrackFromMeasureIndex(track, 0, layer);
                    } else {
                        measure.getNoteStops2().addAll(noteStops);
                        recalculateMeasuresOfTrackFromMeasureIndex(track, 0, layer);
                    }
                }
            }
        }
        recalculateLyricsOfTrack(track);
        return measureIndex;
    }

    /**
     * Removes the given stops, assumed to be in the first stop's layer and track, then regroups
     * that layer starting one measure before the first stop's measure, so the preceding measure is
     * regenerated too. Every measure from there to the end gets the layer replaced, empty past the
     * rebuilt count, and trailing measures are removed from the first one empty in both layers.
     * Returns 0 with no change when the first stop is not found.
     */
    public int deleteNoteStops(List<NoteStop> noteStops) {
        int measureIndex = 0;
        NoteStop deletedNoteStop = noteStops.get(0);

        byte layer = deletedNoteStop.getLayer();
        Measure measure = getMeasureContainingNoteStop(deletedNoteStop);
        if (measure == null) {
            return measureIndex;
        }
        NoteTrack track = getTrackContainingMeasure(measure);
        measureIndex = track.getMeasures().indexOf(measure);
        if (measureIndex > 0) {
            measureIndex--;
        }

        List<MeasureProperties> measureProperties = getOriginalMeasurePropertiesFromMeasureIndexOfTrack(measureIndex, track);
        List<NoteStop> allNoteStops = track.getAllNoteStopsFromMeasureIndex(measureIndex, layer);
        allNoteStops.removeAll(noteStops);
        List<Measure> newMeasures = Measure.calculateMeasureFromNoteStops(allNoteStops, measureProperties);
        for (int i = 0; i < track.getMeasures().size() - measureIndex; i++) {
            Measure originalMeasure = track.getMeasures().get(measureIndex + i);
            Measure newMeasure = null;
            if (i < newMeasures.size()) {
                newMeasure = newMeasures.get(i);
            }
            if (layer == 1) {
                originalMeasure.getNoteStops().clear();
                if (newMeasure != null) {
                    originalMeasure.getNoteStops().addAll(newMeasure.getNoteStops());
                }
            } else {
                originalMeasure.getNoteStops2().clear();
                if (newMeasure != null) {
                    originalMeasure.getNoteStops2().addAll(newMeasure.getNoteStops2());
                }
            }
        }
        int i = track.getMeasures().size();
        for (int j = newMeasures.size() + measureIndex; j < i; j++) {
            Measure ms = track.getMeasures().get(j);
            if (ms.getNoteStops().isEmpty() && ms.getNoteStops2().isEmpty()) {
                List<Measure> extraMeasures = new ArrayList<>();
                extraMeasures.addAll(track.getMeasures().subList(j, i));
                track.getMeasures().removeAll(extraMeasures);
                break;
            }
        }
        return measureIndex;
    }

    /**
     * Index 0 also updates the song-level signature (the pickup one when a pickup is used) and the
     * beaming in songFormat. The new signatures are set on every track's measure before any
     * rebuild, because the rebuild reads measure properties from the longest track. Each
     * long-enough track is then regrouped from that index, including layer 2 in two-layer mode.
     */
    public void setMeasureTimeSignature(int measureIndex, TimeSignature newTimeSignature,
            TimeSignature newBeamingTimeSignature) {
        if (measureIndex == 0) {
            if (usePickupMeasure) {
                pickUpTimeSignature = newTimeSignature;
            } else {
                timeSignature = newTimeSignature;
            }
            songFormat.setBeamingTimeSignature(newBeamingTimeSignature);
        }

        for (NoteTrack track : tracks) {
            if (track.getMeasures().size() <= measureIndex) {
                continue;
            }
            Measure measure = track.getMeasures().get(measureIndex);
            measure.setTimeSignature(newTimeSignature);
            measure.setBeamingTimeSignature(newBeamingTimeSignature);
        }
        for (NoteTrack track : tracks) {
            if (track.getMeasures().size() <= measureIndex) {
                continue;
            }
            recalculateMeasuresOfTrackromMeasureIndex(track, measureIndex);
            if (track.isTwoLayerMode()) {
                recalculateMeasuresOfTrackFromMeasureIndex(track, measureIndex, (byte) 2);
            }
        }
    }

    /**
     * Collects notes, grace notes included, from both layers of the measures from measureIndex, or
     * to the track end when toLast is set, and stops at the first measure whose tone differs from
     * tone. Tone-implied accidentals are applied to those measures for the calculation. Each
     * note's earlier accidental is saved and passed to its NoteTransposeCommand. Returns null when
     * the track has no measure at measureIndex.
     */
    public Command getMeasureTransposeCommandOfTrack(NoteTrack track, int measureIndex, boolean toLast, Tone tone,
            Tone newTone, boolean isHarmony, boolean failForUnplayableNote) {
        if (measureIndex >= track.getMeasures().size()) {
            return null;
        }
        List<SingleNote> notes = new ArrayList<SingleNote>();
        List<Measure> measures = new ArrayList<Measure>();
        int lastMeasureIndex = measureIndex + 1;
        if (toLast) {
            lastMeasureIndex = track.getMeasures().size();
        }
        for (int j = measureIndex; j < lastMeasureIndex; j++) {
            Measure measure = track.getMeasures().get(j);
            if (measure.getTone() != tone) {
                break;
            }
            measures.add(measure);
            for (NoteStop noteStop : measure.getNoteStops()) {
                notes.addAll(noteStop.getNotes());
                if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
                    for (NoteStop ns : noteStop.getGracedNotes()) {
                        notes.addAll(ns.getNotes());
                    }
                }
            }
            for (NoteStop noteStop : measure.getNoteStops2()) {
                notes.addAll(noteStop.getNotes());
                if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
                    for (NoteStop ns : noteStop.getGracedNotes()) {
                        notes.addAll(ns.getNotes());
                    }
                }
            }
        }
        Accidental accidental = MusicTheoryHelper.getToneAccidental(tone);
        // The interval is 0 unless isHarmony is set. failForUnplayableNote decides its direction:
        // when true a downward interval is turned upward (-3 becomes 9), and when false an upward
        // one is turned downward (5 becomes -7).
        int isHarmonySemitone = 0;
        if (isHarmony) {
            isHarmonySemitone = MusicTheoryHelper.getSemitonesFromToneToTone(tone, newTone);
        }

        if (failForUnplayableNote && isHarmonySemitone < 0) {
            isHarmonySemitone += 12;
        }
        if (!failForUnplayableNote && isHarmonySemitone > 0) {
            isHarmonySemitone -= 12;
        }

        Accidental originalAccidentals[] = new Accidental[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            SingleNote note = notes.get(i);
            originalAccidentals[i] = note.getAccidental();
        }

        List<Integer> affectedSemitones = MusicTheoryHelper.getAffectedNoteLevelByTone(tone);
        // Apply accidental for calculation
        for (Measure m : measures) {
            SongProcessingHelper.applyAccidentalForMeasure(m.getNoteStops(), accidental, affectedSemitones);
            SongProcessingHelper.applyAccidentalForMeasure(m.getNoteStops2(), accidental, affectedSemitones);
        }

        List<Integer> measureIndexes = new ArrayList<>();
        // Lists every index in the requested range for the MeasureTransposeCommand.
        for (int i = measureIndex; i < lastMeasureIndex; i++) {
            measureIndexes.add(i);
        }

        MeasureTransposeCommand command = new MeasureTransposeCommand(this, track, measureIndexes, newTone, isHarmony, failForUnplayableNote);

        List<Integer> measureAffectedSemitones = MusicTheoryHelper.getAffectedSemitonesForTone(newTone);
        List<Integer> measureAffectedNoteLevel = MusicTheoryHelper.getAffectedNoteLevelByTone(newTone);
        Accidental measureAccidental = MusicTheoryHelper.getToneAccidental(newTone);

        List<Command> childCommands = new ArrayList<Command>();
        boolean allNotesTransposed = true;

        // A note the helper cannot transpose gets no command and clears allNotesTransposed; every
        // other note gets a command with its old and new index and accidental.
        for (int i = 0; i < notes.size(); i++) {
            SingleNote note = notes.get(i);
            if (note.getIndex() == 50) {
                continue;
            }
            SingleNote newNote = MusicTheoryHelper.getTransposedSingleNote(note, measureAffectedSemitones,
                    measureAffectedNoteLevel, measureAccidental, isHarmonySemitone, false);
            if (newNote != null) {
                NoteTransposeCommand noteCommand = new NoteTransposeCommand(note, originalAccidentals[i], newNote.getIndex(),
                        newNote.getAccidental());
                childCommands.add(noteCommand);
            } else {
                allNotesTransposed = false;
            }
        }

        // Chord roots and bass notes always use the upward form of the interval, so -7 becomes 5
        // here. Only layer-1 chords are handled, each through a ChordTransposeCommand carrying the
        // new names and accidentals.
        if (isHarmonySemitone < 0) {
            isHarmonySemitone += 12;
        }

        for (Measure m : measures) {
            for (NoteStop noteStop : m.getNoteStops()) {
                if (noteStop.getChord() != null) {
                    Chord chord = noteStop.getChord();
                    SingleNote rootNote = MusicTheoryHelper.getTransposedSingleNote(
                            new SingleNote(chord.getRootIndex(), chord.getRootAccidental()), measureAffectedSemitones,
                            measureAffectedNoteLevel, measureAccidental, isHarmonySemitone, true);
                    String newRoot = Chord.getNoteNameFromNoteIndex(rootNote.getIndex());
                    String newBass = chord.getBassName();
                    Accidental bassAccidental = chord.getBassAccidental();
                    if (newBass != null) {
                        SingleNote newBassNote = MusicTheoryHelper.getTransposedSingleNote(
                                new SingleNote(chord.getBassIndex(), chord.getBassAccidental()),
                                measureAffectedSemitones, measureAffectedNoteLevel, measureAccidental, isHarmonySemitone, true);
                        newBass = Chord.getNoteNameFromNoteIndex(newBassNote.getIndex());
                        bassAccidental = newBassNote.getAccidental();
                    }
                    childCommands.add(new ChordTransposeCommand(chord, newRoot, rootNote.getAccidental(), newBass, bassAccidental));
                }
            }
        }
        command.setChildCommands(childCommands);

        Map<String, Object> result = new HashMap<>();
        result.put("allNotesTransposed", allNotesTransposed);
        command.setCommandResult(result);

        return command;
    }

    /**
     * For each non-drum track that reaches measureIndex, measures already in tone move to
     * newMeasureTone. Measures in another tone move by the same semitone interval from tone to
     * newMeasureTone, spelled with the song's accidental. isSemitone is passed on as the isHarmony
     * argument. The results are combined under the same allNotesTransposed rule as
     * getTransposeCommand.
     */
    public Command getMeasureTransposeCommand(int measureIndex, boolean toLast, Tone tone, Tone newMeasureTone,
            boolean isSemitone, boolean failForUnplayableNote) {
        int originalTransposingSemitone = MusicTheoryHelper.getSemitonesFromToneToTone(tone, newMeasureTone);

        Accidental songAccidental = getSongAccidental();
        List<Command> childCommands = new ArrayList<>();
        boolean allNotesTransposed = true;
        for (NoteTrack track : tracks) {
            if (track.getInstrument() == Instrument.DRUM) {
                continue;
            }
            if (track.getMeasures().size() <= measureIndex) {
                continue;
            }
            Measure measure = track.getMeasures().get(measureIndex);
            Command command = null;
            if (measure.getTone() == tone) {
                command = getMeasureTransposeCommandOfTrack(track, measureIndex, toLast, tone, newMeasureTone,
                        isSemitone, failForUnplayableNote);
            } else {
                Tone tempTone = MusicTheoryHelper.getTransposedTone(measure.getTone(),
                        originalTransposingSemitone, songAccidental);
                command = getMeasureTransposeCommandOfTrack(track, measureIndex, toLast, measure.getTone(), tempTone,
                        isSemitone, failForUnplayableNote);
            }
            childCommands.add(command);
            if (!(Boolean) command.getCommandResult().get("allNotesTransposed")) {
                allNotesTransposed = false;
            }
        }
        CompoundCommand command = new CompoundCommand();
        command.setChildCommands(childCommands);

        Map<String, Object> result = new HashMap<>();
        result.put("allNotesTransposed", allNotesTransposed);
        command.setCommandResult(result);

        return command;
    }

    /**
     * Only the measure at measureIndex, in each track that reaches it, has its tone replaced.
     */
    public void setMeasureTone(int measureIndex, Tone newMeasureTone, boolean toLast, boolean isHarmony) {
        for (NoteTrack track : tracks) {
            if (track.getMeasures().size() <= measureIndex) {
                continue;
            }
            Measure measure = track.getMeasures().get(measureIndex);
            measure.setTone(newMeasureTone);
        }
    }

    /**
     * The note's accidental is temporarily set from its measure, so the measure's accidentals
     * apply to what is played, and it is restored on the last line. When the playback mode is not
     * 0, the note is played as an eighth-note stop at 63.0F. In mode 0 a MIDI index is computed
     * from the clef, shifted by the track's transposing semitones unless concert pitch is on, plus
     * the instrument's playback offset: 60 with transposing -2 and offset 0 gives 58.
     */
    public void playSingleNote(SingleNote singleNote, Measure measure, SongEditingActivity activity,
            SongRenderer songRenderer) {
        Accidental noteAccidental = singleNote.getAccidental();
        SongProcessingHelper.applyAccidentalForSingleNoteInMeasure(singleNote, measure);
        NoteTrack track = getTrackContainingMeasure(measure);

        if (player == null) {
            player = new SongPlayer64(this, activity, songRenderer);
        }
        if (player instanceof SongPlayer64) {
            if (player.getPlaybackMode() != 0) {
                NoteStop noteStop = new NoteStop();
                noteStop.setTiming(Timing.EIGHTH);
                player.playSingleNote(singleNote, noteStop, measure.getClef(), track, 63.0F);
            } else {
                int midiIndex = singleNote.getMidiIndex(measure.getClef());
                midiIndex += !useConcertPitch ? track.getTransposingSemitone() : 0;
                midiIndex += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
                player.playSingleNote(midiIndex, track);
            }

        } else {
            int midiIndex = singleNote.getMidiIndex(measure.getClef());
            midiIndex += track.getTransposingSemitone();
            player.playSingleNote(midiIndex, track);
        }
        singleNote.setAccidental(noteAccidental);
    }

    /**
     * Songs older than 4.1 get a chord font size of 10 when it was below 9, and showTempo is
     * switched on.
     */
    private void upgradeTo4_1() {
        if (songFormat.getChordFontSize() < 9) {
            songFormat.setChordFontSize(10);
        }
        showTempo = true;
    }
    /**
     * Songs older than 4.2 get their dot and tuplet types from the older halfAdded and triplet
     * flags, on both layers; grace notes are not visited.
     */
    private void upgradeTo4_2() {
        for (NoteTrack track : tracks) {
            for (Measure measure : track.getMeasures()) {
                for (NoteStop noteStop : measure.getNoteStops()) {
                    noteStop.setDotType(noteStop.isHalfAdded() ? DotType.DOT_SINGLE : DotType.DOT_NONE);
                    noteStop.setTupletType(noteStop.isTriplet() ? TupletType.TRIPLET : TupletType.TUPLET_NONE);
                }
                for (NoteStop noteStop : measure.getNoteStops2()) {
                    noteStop.setDotType(noteStop.isHalfAdded() ? DotType.DOT_SINGLE : DotType.DOT_NONE);
                    noteStop.setTupletType(noteStop.isTriplet() ? TupletType.TRIPLET : TupletType.TUPLET_NONE);
                }
            }
        }
    }

    /**
     * Runs only when the quarter-note space is below the note space. The note space is scaled by
     * ApplicationData.noteSpaceScaleFactor and clamped to 35..90: a note space of 20 with a factor
     * of 2.5 gives 50, and with a factor of 1 the 20 is raised to 35.
     */
    private void upgradeToLatestVersion() {
        if (songFormat.getQuarterNoteSpace() < songFormat.getNoteSpace()) {
            float scaleFactor = ApplicationData.noteSpaceScaleFactor;
            int quarterNoteSpace = (int)(songFormat.getNoteSpace() * scaleFactor);
            quarterNoteSpace = Math.min(90, quarterNoteSpace);
            quarterNoteSpace = Math.max(35, quarterNoteSpace);
            songFormat.setQuarterNoteSpace(quarterNoteSpace);
        }
    }


    /**
     * A song with no version gets only the latest-version step and the version stamp, then returns
     * before any other change. Otherwise the steps for every version the song is older than run in
     * order, and the song is stamped if it was older than the latest. It then clears a pickup flag
     * that has no pickup signature, removes empty columns, sets two-layer mode on every track,
     * fills missing time signatures and trims when PurchaseHelper.isSimpleVersion() holds.
     */
    public void upgradeIfNeeded() {
        if (version == null) {
            upgradeToLatestVersion();
            version = LATEST_SONG_VERSION;
            return;
        }
        float versionNumber = Float.parseFloat(version);
        if (versionNumber < 4.1F) {
            upgradeTo4_1();
        }
        if (versionNumber < 4.2F) {
            upgradeTo4_2();
        }

        if (versionNumber < LATEST_SONG_VERSION_NUMBER) {
            upgradeToLatestVersion();
            version = LATEST_SONG_VERSION;
        }
        if (pickUpTimeSignature == null) {
            usePickupMeasure = false;
        }
        removeEmptyMeasureColumns();

        for (NoteTrack track : tracks) {
            track.setTwoLayerMode(true);
            for (int j =0; j < track.getMeasures().size(); j++) {
                Measure measure = track.getMeasures().get(j);
                // A measure without a time signature takes the time signature and beaming from the
                // same index in another track; when several tracks have one, the last in track
                // order wins.
                if (measure.getTimeSignature() == null) {
                    for (NoteTrack otherTrack : tracks) {
                        if (otherTrack != track && otherTrack.getMeasures().size() > j) {
                            Measure otherMeasure = otherTrack.getMeasures().get(j);
                            if (otherMeasure.getTimeSignature() != null) {
                                measure.setTimeSignature(otherMeasure.getTimeSignature());
                                measure.setBeamingTimeSignature(otherMeasure.getBeamingTimeSignature());
                            }
                        }
                    }
                }
            }
        }
        if (PurchaseHelper.isSimpleVersion() && getMainTracks().size() > NUM_OF_INSTRUMENTS_PER_SONG_IN_SIMPLE_VERSION) {
            trimToSimpleVersion();
        }
    }

    /**
     * Serializes song attributes, the format and each track's XML. The note space is forced to 20
     * on the live songFormat first, so both the written value and the in-memory value become 20.
     * Locale.US keeps numbers dot-decimal whatever the device locale. The name, extra info and
     * composer note go through TextUtils.escapeString. timeSignature and the beaming signature
     * must be non-null.
     */
    public String toXmlString() {
        songFormat.setNoteSpace(20);
        StringBuilder builder = new StringBuilder();
        String safeName = TextUtils.escapeString(name);
        builder.append(String.format(Locale.US, "<song version=\"%s\" name=\"%s\" platform=\"Android\" app-version=\"%s\" tempo=\"%d\" show-track-names=\"%s\" show-tempo=\"%s\" staff-splitting=\"%s\" use-concert-pitch=\"%s\" use-pickup-measure=\"%s\" tone=\"%s\">", 
                version,
                safeName,
                ApplicationData.APP_VERSION,
                tempo,
                this.showTrackNames ? "true" : "false",
                this.showTempo ? "true" : "false",
                this.staffSplitting ? "true" : "false",
                this.useConcertPitch ? "true" : "false",
                (this.usePickupMeasure ? "true" : "false"),
                XmlPersistenceHelper.toneToString(tone)));
        // Extra info and the composer note are left out of the output when null or empty.
        if (extraInfo != null && extraInfo.length() > 0) {
            builder.append(String.format("\n\t<extra-info>%s</extra-info>", TextUtils.escapeString(extraInfo)));
        }
        if (composerNote != null && composerNote.length() > 0) {
            builder.append(String.format("\n\t<composer-note>%s</composer-note>", TextUtils.escapeString(composerNote)));
        }
        if (timeSignature.isUseTextIndicator()) {
            builder.append(String.format(Locale.US, "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" use-text-indicator=\"true\" />", timeSignature.getNumerator(), timeSignature.getDenominator()));
        } else {
            builder.append(String.format(Locale.US, "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" />", timeSignature.getNumerator(), timeSignature.getDenominator()));
        }

        // The pickup element is written whenever a pickup signature exists, even when
        // usePickupMeasure is off.
        builder.append(pickUpTimeSignature != null ? String.format(Locale.US, "\n\t<pickup-time-signature numerator=\"%d\" denominator=\"%d\" />", pickUpTimeSignature.getNumerator(), pickUpTimeSignature.getDenominator()) : "");

        // <song-format>
        builder.append("\n\t<song-format>");

        builder.append(String.format(Locale.US, "\n\t\t<lyric-font-size>%f</lyric-font-size>", songFormat.getLyricFontSize()));
        builder.append(String.format(Locale.US, "\n\t\t<chord-font-size>%f</chord-font-size>", songFormat.getChordFontSize()));
        builder.append(String.format(Locale.US, "\n\t\t<staff-size>%f</staff-size>", songFormat.getStaffSize()));
        builder.append(String.format(Locale.US, "\n\t\t<staff-height>%f</staff-height>", songFormat.getStaffHeight()));
        builder.append(String.format(Locale.US, "\n\t\t<quarter-note-space>%f</quarter-note-space>", songFormat.getQuarterNoteSpace()));
        builder.append(String.format(Locale.US, "\n\t\t<note-space>%f</note-space>", songFormat.getNoteSpace()));
        builder.append(String.format(Locale.US, "\n\t\t<beaming-time-signature numerator=\"%d\" denominator=\"%d\" />", songFormat.getBeamingTimeSignature().getNumerator(), songFormat.getBeamingTimeSignature().getDenominator()));

        builder.append("\n\t</song-format>");

        builder.append("\n\t<tracks>");
        for (NoteTrack track : tracks) {
            builder.append("\n");
            builder.append(track.toXmlString());
        }
        builder.append("\n\t</tracks>");

        builder.append("\n</song>");

        return builder.toString();
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getOriginalFileNameTemp() {
        return originalFileNameTemp;
    }

    public void setOriginalFileNameTemp(String originalFileNameTemp) {
        this.originalFileNameTemp = originalFileNameTemp;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getComposerNote() {
        return composerNote;
    }

    public void setComposerNote(String composerNote) {
        this.composerNote = composerNote;
    }

    public Tone getTone() {
        return tone;
    }

    public void setTone(Tone tone) {
        this.tone = tone;
    }

    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    public short getTempo() {
        return tempo;
    }

    public void setTempo(short tempo) {
        this.tempo = tempo;
    }

    public List<NoteTrack> getTracks() {
        return tracks;
    }

    public void setTracks(List<NoteTrack> tracks) {
        this.tracks = tracks;
    }

    public List<NoteTrack> getVisibleTracks() {
        return visibleTracks;
    }

    public void setVisibleTracks(List<NoteTrack> visibleTracks) {
        this.visibleTracks = visibleTracks;
    }

    public boolean isStaffSplitting() {
        return staffSplitting;
    }

    public void setStaffSplitting(boolean staffSplitting) {
        this.staffSplitting = staffSplitting;
    }

    public boolean isShowTrackNames() {
        return showTrackNames;
    }

    public void setShowTrackNames(boolean showTrackNames) {
        this.showTrackNames = showTrackNames;
    }

    public boolean isShowTempo() {
        return showTempo;
    }

    public void setShowTempo(boolean showTempo) {
        this.showTempo = showTempo;
    }

    public boolean isUseConcertPitch() {
        return useConcertPitch;
    }

    public void setUseConcertPitch(boolean useConcertPitch) {
        this.useConcertPitch = useConcertPitch;
    }

    public boolean isUsePickupMeasure() {
        return usePickupMeasure;
    }

    public void setUsePickupMeasure(boolean usePickupMeasure) {
        this.usePickupMeasure = usePickupMeasure;
    }

    public TimeSignature getPickUpTimeSignature() {
        return pickUpTimeSignature;
    }

    public void setPickUpTimeSignature(TimeSignature pickUpTimeSignature) {
        this.pickUpTimeSignature = pickUpTimeSignature;
    }

    public SongFormat getSongFormat() {
        return songFormat;
    }

    public void setSongFormat(SongFormat songFormat) {
        this.songFormat = songFormat;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isResourceSong() {
        return resourceSong;
    }

    public void setResourceSong(boolean resourceSong) {
        this.resourceSong = resourceSong;
    }
}
