/*
 * Models a whole song: staves of measures and chords, audio and MIDI track lists, tempo, key,
 * swing, accompaniment, mixing and page-format settings, and a saved split used while a measure
 * range is selected. upgradeFormat normalizes a loaded song and toXml writes it out; for playback,
 * computeRows unrolls repeats and jumps into rows of one measure per staff, and buildPlayback
 * turns those rows into voice groups, tempo runs, a beat grid and tied chords with dynamics on a
 * SongPlayer64. selectMeasureRange moves the bars outside the range into savedLeft and savedRight
 * and leaves only the range in tracks; commitSavedState joins them again, and runPreservingRange
 * joins them around a task and splits them again afterwards. Most other methods search the staves
 * for a measure or chord, or sum chord durations in ticks.
 */
package app.model;

import app.export.MidiWriter;

import music.Localization;
import app.billing.TaskRunnable;
import app.edit.RangeUpdateTask;
import app.input.AppUtils;
import app.loops.SongFileUtils;
import app.misc.MiscUtils;
import app.ui3.AppSettings;
import app.ui3.Slot;
import app.web.Timeline;
import chords.ChordEntry;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioStretchHelper;
import com.sc.scorecreator.render.helper.SongPlayer64;
import app.util.DurationKind;
import score.edit.NoteSpellingEdit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Serializable: every field except the transient player goes into the serialized form, so renaming
 * or retyping a field changes what earlier serialized instances read back.
 */
public final class Score implements Serializable {
    /**
     * Song tempo. prepareForPlayback falls back to it when the timeline has no marker (100 when it
     * is 0 or less), tempoAt returns it for an index no staff reaches, and toXml writes it as the
     * tempo attribute.
     */
    public short tempo;
    public boolean showTrackNames;
    public boolean showTempo;
    /**
     * Free tempo text shown by tempoDescription, which reads null as empty; toXml passes it to
     * AppUtils.escapeHtml as it is.
     */
    public String tempoText;

    public boolean staffSplitting;
    public String name;
    /**
     * Song key. toXml writes it as the song's tone, and upgradeFormat gives it to staves whose
     * keySignature is null (NO_ACCIDENTALS when this is null too).
     */
    public KeySignature accidentals;

    /**
     * Page layout sizes. toXml writes left as the lyric font size, top as the chord font size,
     * height as staff size, baseline as staff height, bottom as quarter-note space, right as note
     * space and style as the beaming time signature. The no-argument constructor leaves it null,
     * so it must be set before toXml, the copy constructor or copy run.
     */
    public ScoreRect format;
    /**
     * Staves in display order. Position i here matches entry i of savedLeft, savedRight and
     * savedFlags, and column i of every row computeRows returns.
     */
    public ArrayList<Staff> tracks;

    /**
     * Format version, parsed with Float.parseFloat by upgradeFormat, which decides the migration
     * steps from it.
     */
    public String version;
    /**
     * Song-wide time signature. toXml reads its fields without a null check, so a song being
     * written needs one; effectiveSwing and pickupLength accept null.
     */
    public Duration timeSignature;

    public boolean modified;

    public String extraInfo;

    /**
     * Raw list of Track2 objects, each with AudioClip clips and sends automation; every reader
     * casts its entries.
     */
    public List audioTracks;
    /**
     * Raw list of Track objects whose Clip lists hold NoteEvent and MidiMessage data, written by
     * toXml under midi-tracks.
     */
    public List midiTracks;

    /**
     * Player that buildPlayback or prepareForPlayback fills; transient, so it is left out of the
     * serialized form.
     */
    public transient SongPlayer64 player;
    public boolean usePickupMeasure;
    /**
     * Time signature of the pickup measure. A pickup counts only when usePickupMeasure is set and
     * this is non-null, and upgradeFormat clears the flag when this is null.
     */
    public Duration pickupTimeSignature;
    public String fileName;
    public String title;
    // saved range data
    public ArrayList savedLeft;
    /**
     * Per staff, the bars after the selected range.
     */
    public ArrayList savedRight;
    /**
     * Per staff, a Boolean that is true when the staff had bars inside the range; commitSavedState
     * pads such staves up to the range length before joining them.
     */
    public ArrayList savedFlags;
    /**
     * rangeStart and rangeEnd hold the first and last selected level, 1-based positions in
     * swingMeasureIndices as selectMeasureRange clamped them.
     */
    public int rangeStart;
    public int rangeEnd;
    /**
     * Index in the whole song of the first bar in the range; adjustIndex adds it to turn an index
     * in the range back into a song index.
     */
    public int rangeOffset;
    /**
     * Number of measures the range spans; commitSavedState pads each flagged staff to at least
     * this many bars.
     */
    public int rangeLength;
    /**
     * usePickupMeasure as it was when the range was split off; commitSavedState restores it,
     * because a range that starts after measure 0 turns the pickup off.
     */
    public boolean savedRepeat;
    /**
     * pickupTimeSignature saved together with savedRepeat for the same restore.
     */
    public Duration savedPickup;
    // playback settings
    public QuantizeMode swing = QuantizeMode.OFF;
    /**
     * Swing ratio as a percentage (67 is about 2/3). setSwingRatio keeps it within 50..80,
     * buildPlayback passes it to Localization.collectBarNotes, and toXml writes it only when swing
     * is not OFF.
     */
    public int swingRatio = 67; // 2/3
    /**
     * setChordVolume keeps it within 0..100; toXml writes it only when it differs from 100.
     */
    public int chordVolume = 100;
    /**
     * Second staff list read by altTrackIndexOfNote, getMeasures and maxTieCount. Those read it
     * without a null check, and neither constructor sets it.
     */
    public ArrayList<Staff> altTracks;
    public MasterPreset masterSettings;
    /**
     * Accompaniment settings, null when the song has none; prepareAccompaniment creates them when
     * a tied staff exists.
     */
    public SongSettings accompaniment;
    public boolean useConcertPitch;
    public String footer;
    public String composerNote;
    /**
     * Written by toXml as master-volume only when it differs from 100.
     */
    public int masterVolume = 100;

    /**
     * Defaults for a new song: a key without accidentals, tempo 100, staff splitting and tempo
     * display on, empty text fields and empty track lists. timeSignature and format stay null
     * until a caller sets them.
     */
    public Score() {
        this.modified = false;
        this.extraInfo = "";
        this.composerNote = "";
        this.footer = "";
        this.accidentals = KeySignature.NO_ACCIDENTALS;
        this.tempo = 100;
        this.tracks = new ArrayList();
        this.staffSplitting = true;
        this.showTrackNames = false;
        this.showTempo = true;
        this.tempoText = "";
        this.audioTracks = new ArrayList<>();
        this.midiTracks = new ArrayList<>();
        this.masterSettings = new MasterPreset();
    }

    /**
     * Copies a song for editing. Staves go through new Staff, audio and MIDI lists through
     * Track2.copyAll and Track.copyTracks, master and accompaniment settings through their copy
     * constructors, while time signatures, key and text fields are assigned as the same
     * references. fileName, title, altTracks, the player and any saved range are not assigned and
     * keep their defaults.
     */
    public Score(Score score) {
        this.modified = false;
        this.name = score.name;
        this.version = score.version;
        this.extraInfo = score.extraInfo;
        this.composerNote = score.composerNote;
        this.footer = score.footer;
        this.tempo = score.tempo;
        this.tempoText = score.tempoText;
        this.timeSignature = score.timeSignature;
        this.accidentals = score.accidentals;
        this.staffSplitting = score.staffSplitting;
        this.showTrackNames = score.showTrackNames;
        this.showTempo = score.showTempo;
        this.useConcertPitch = score.useConcertPitch;
        this.usePickupMeasure = score.usePickupMeasure;
        this.pickupTimeSignature = score.pickupTimeSignature;
        this.swing = score.swing;
        this.swingRatio = score.swingRatio;
        this.chordVolume = score.chordVolume;
        this.masterVolume = score.masterVolume;
        this.audioTracks = Track2.copyAll(score.audioTracks);
        this.midiTracks = Track.copyTracks(score.midiTracks);
        this.masterSettings = new MasterPreset(score.masterSettings);
        // A null accompaniment stays null instead of going through the SongSettings copy
        // constructor.
        this.accompaniment = score.accompaniment != null ? new SongSettings(score.accompaniment) : null;
        this.tracks = new ArrayList();
        Iterator it = score.tracks.iterator();
        while (it.hasNext()) {
            this.tracks.add(new Staff((Staff) it.next()));
        }
        // A fresh ScoreRect takes every size except right; toXml sets right to 20 before writing
        // anyway.
        this.format = new ScoreRect();
        this.format.left = score.format.left;
        this.format.top = score.format.top;
        this.format.bottom = score.format.bottom;
        this.format.height = score.format.height;
        this.format.baseline = score.format.baseline;
        this.format.style = score.format.style;
        // modified is set to false at the start and takes the source's value only here, after
        // everything else is assigned.
        this.modified = score.modified;
    }// end constructor

    /**
     * The longest total chord duration in ticks among the measures in list. Each measure counts
     * its main voice, or its second voice when the main one is empty, or its time signature when
     * both are empty. With no duration at all,
     * falls back to the time signature of the measure findFirstMeasure picks, or 0 when there is
     * none.
     */
    public static int maxLength(List list) {
        Iterator it = list.iterator();
        int maxTicks = 0;
        while (it.hasNext()) {
            Measure m = (Measure) it.next();
            int ticks = 0;
            // A measure with both voices empty counts as its full time signature; the loop below
            // then adds nothing, because auxNotes is empty too. Example: an empty bar whose time
            // signature is 1920 ticks counts 1920.
            if (m.notes.isEmpty() && m.auxNotes.isEmpty()) {
                ticks = m.timeSignature.getTicks();
            }
            // Only one voice is summed: the main one when it has chords, else the second. Example:
            // main chords of 960, 480 and 480 ticks give 1920, whatever the second voice holds.
            List source = m.notes.size() > 0 ? m.notes : m.auxNotes;
            Iterator nit = source.iterator();

            while (nit.hasNext()) {
                ticks += ((Chord) nit.next()).getDurationTicks();
            }
            maxTicks = Math.max(maxTicks, ticks);
        }
        // Zero when the list is empty or no measure yields any ticks; then the measure
        // findFirstMeasure picks supplies its time signature, and an empty list stays 0.
        if (maxTicks == 0) {
            Measure m = findFirstMeasure(list);
            if (m != null) {
                maxTicks = m.timeSignature.getTicks();
            }
        }
        return maxTicks;
    }

    /**
     * Checks both voices first, then the grace-note lists of the chords in each voice, skipping
     * chords whose graceNotes is null.
     */
    public static boolean containsNote(Measure m, Chord n) {
        if (m.notes.contains(n) || m.auxNotes.contains(n)) {
            return true;
        }
        Iterator it = m.notes.iterator();
        while (it.hasNext()) {
            List grace = ((Chord) it.next()).graceNotes;
            if (grace != null && grace.contains(n)) {
                return true;
            }
        }
        Iterator it2 = m.auxNotes.iterator();
        while (it2.hasNext()) {
            List grace = ((Chord) it2.next()).graceNotes;
            if (grace != null && grace.contains(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the first measure with a chord in either voice; when none has one, the first with a
     * time signature; null for an empty list or when neither exists.
     */
    public static Measure findFirstMeasure(List list) {
        Iterator it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Measure m = (Measure) it.next();
            if (m.notes.size() > 0 || m.auxNotes.size() > 0) {
                return m;
            }
        }
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            Measure m2 = (Measure) it2.next();
            if (m2.timeSignature != null) {
                return m2;
            }
        }
        return null;
    }

    /**
     * Same search as findFirstMeasure, except that the time-signature pass skips null entries.
     * buildPlayback uses it on rows to read a row's tempo from the measure's width.
     */
    public static Measure findFirstMeasureNonNull(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Measure m = (Measure) it.next();
            if ((m != null && m.notes.size() > 0) || m.auxNotes.size() > 0) {
                return m;
            }
        }
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            Measure m2 = (Measure) it2.next();
            if (m2 != null && m2.timeSignature != null) {
                return m2;
            }
        }
        return null;
    }

    /**
     * Playback volume of a staff: a tied staff takes the accompaniment velocity when accompaniment
     * settings exist, are enabled and shuffle is off; every other case uses the staff's own
     * velocity.
     */
    public final int trackVolume(Staff t) {
        return t.tied && this.accompaniment != null && !this.accompaniment.shuffle && this.accompaniment.enabled
                ? this.accompaniment.velocity : t.velocity;
    }

    /**
     * Swing in force at the start of the song. The first staff with bars decides, through the
     * first level Localization.resolveSwingLevels returns for its bars. With no bars anywhere, a
     * dotted compound song time signature turns swing off; otherwise the song's swing setting
     * applies.
     */
    public final QuantizeMode effectiveSwing() {
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (!t.bars.isEmpty()) {
                return (QuantizeMode) Localization.resolveSwingLevels(t.bars, getSwing()).get(0);
            }
        }
        return this.timeSignature != null && this.timeSignature.isDottedCompound() ? QuantizeMode.OFF : getSwing();
    }

    /** The staves the accompaniment was generated into. */
    public final ArrayList accompanimentStaves() {
        // Collects the staves whose tied flag is set, in tracks order; getSplitTracks builds the
        // same list.
        ArrayList result = new ArrayList();
        for (Object item : this.tracks) {
            if (((Staff) item).tied) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Staves whose tied flag is clear, in tracks order; visibleTracks falls back to them.
     */
    public final ArrayList nonAccompanimentTracks() {
        ArrayList result = new ArrayList();
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (!t.tied) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Indices of the measures where at least one staff's bar reports hasTuplet. They come out
     * ascending and each appears once, because the staff loop stops at the first hit;
     * selectMeasureRange treats their positions as 1-based levels.
     */
    public final ArrayList swingMeasureIndices() {
        ArrayList indices = new ArrayList();
        int count = measureCount();
        for (int i = 0; i < count; i++) {
            Iterator it = this.tracks.iterator();
            while (it.hasNext()) {
                Staff t = (Staff) it.next();
                if (i < t.bars.size() && t.bars.get(i).hasTuplet()) {
                    indices.add(Integer.valueOf(i));
                    break;
                }
            }
        }
        return indices;
    }

    /**
     * Staves flagged visible. When none is, the untied staves are used, and when every staff is
     * tied, a copy of the whole list; the result is empty only when there are no staves.
     */
    public final ArrayList visibleTracks() {
        ArrayList result = new ArrayList();
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.visible) {
                result.add(t);
            }
        }
        if (result.size() > 0) {
            return result;
        }
        ArrayList nonAccompaniment = nonAccompanimentTracks();
        return nonAccompaniment.size() > 0 ? nonAccompaniment : new ArrayList(this.tracks);
    }

    /** True when the first measure is a pickup (anacrusis) with its own shorter time signature. */
    public final boolean hasPickup() {
        // selectMeasureRange and syncSwingMarks test the same pair of fields inline.
        return this.usePickupMeasure && this.pickupTimeSignature != null;
    }

    /** True when a staff has lyric lines, so copying measures can offer to take the lyrics along. */
    public final boolean hasCopyOptions() {
        // lyricLines is the list toXml and buildPlayback hand to AutomationLane; a staff with any
        // entry there makes this true.
        for (Object item : this.tracks) {
            if (!((Staff) item).lyricLines.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ticks the pickup is short of a full measure: the first non-null time signature of a staff's
     * second bar (or the song's when none is found), minus the longest first bar by maxLength.
     * Example: a 1920-tick second bar and first bars holding 480 ticks of chords give 1440. The
     * result is never negative, and it is 0 when there are no bars or no time signature.
     */
    public final int pickupLength() {
        ArrayList firstBars = new ArrayList();
        Duration secondTS = null;
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (!t.bars.isEmpty()) {
                firstBars.add((Measure) t.bars.get(0));
            }
            if (secondTS == null && t.bars.size() > 1) {
                secondTS = t.bars.get(1).timeSignature;
            }
        }
        if (!firstBars.isEmpty()) {
            Duration ts = secondTS != null ? secondTS : this.timeSignature;
            if (ts != null) {
                return Math.max(0, ts.getTicks() - maxLength(firstBars));
            }
        }
        return 0;
    }

    /**
     * Never null: a null swing field reads as OFF.
     */
    public final QuantizeMode getSwing() {
        return this.swing != null ? this.swing : QuantizeMode.OFF;
    }

    /**
     * Builds the tempo line: tempoText, followed by the tempo in parentheses when showTempo is
     * set, or only the tempo when there is no text, then Swing when effectiveSwing is not OFF.
     * Example: text Allegro, showTempo on and tempo 120 give Allegro and then the symbol string
     * with 120 in parentheses; no text, showTempo off and swing on give just Swing.
     */
    public final String tempoDescription() {
        String text;
        String result = this.tempoText != null ? this.tempoText : "";
        if (result.length() > 0) {
            if (this.showTempo) {
                result = result + " (\u2669 = " + ((int) this.tempo) + ")";
            }
        } else if (this.showTempo) {
            result = result + "\u2669 = " + ((int) this.tempo);
        }
        if (effectiveSwing() != QuantizeMode.OFF) {
            if (result.length() > 0) {
                text = result + "   Swing";
            } else {
                text = "Swing";
            }
        } else {
            text = result;
        }
        return text;
    }

    public final KeySignature getAccidentals() {
        return this.accidentals;
    }

    /**
     * First staff whose bars contain m, or null. computeRows can pass null here, which finds no
     * staff unless a staff lists a null bar.
     */
    public final Staff trackOfMeasure(Measure m) {
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.bars.contains(m)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Searches each staff bar by bar with containsNote, so grace notes find their staff too; null
     * when no staff holds the chord.
     */
    public final Staff trackOfNote(Chord n) {
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            Iterator mit = t.bars.iterator();
            while (mit.hasNext()) {
                if (containsNote((Measure) mit.next(), n)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Same search over altTracks, returning the position in that list, or -1.
     */
    public final int altTrackIndexOfNote(Chord n) {
        for (int i = 0; i < this.altTracks.size(); i++) {
            Iterator mit = ((Staff) this.altTracks.get(i)).bars.iterator();
            while (mit.hasNext()) {
                if (containsNote((Measure) mit.next(), n)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True when any staff is tied; accompanimentStaves and getSplitTracks collect those staves.
     */
    public final boolean hasAccompanimentTrack() {
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.tied) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one audio clip is unmuted and has a positive length.
     */
    public final boolean hasAudibleAudioClip() {
        Iterator it = this.audioTracks.iterator();
        while (it.hasNext()) {
            Track2 track = (Track2) it.next();
            Iterator it2 = track.clips.iterator();
            while (it2.hasNext()) {
                AudioClip clip = (AudioClip) it2.next();
                if (!clip.muted && clip.length > 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any measure has ornaments, or any chord of either voice has non-null extras, the
     * ChordSymbol that renderNotes transposes. needsAccompanimentTrack builds on it.
     */
    public final boolean hasNotesWithoutChord() {
        Iterator trackIt = this.tracks.iterator();
        while (trackIt.hasNext()) {
            Staff staff = (Staff) trackIt.next();
            Iterator barIt = staff.bars.iterator();
            while (barIt.hasNext()) {
                Measure bar = (Measure) barIt.next();
                if (bar.ornaments != null && bar.ornaments.size() > 0) {
                    return true;
                }
                Iterator noteIt = bar.notes.iterator();
                while (noteIt.hasNext()) {
                    if (((Chord) noteIt.next()).extras != null) {
                        return true;
                    }
                }
                if (bar.auxNotes != null) {
                    Iterator auxIt = bar.auxNotes.iterator();
                    while (auxIt.hasNext()) {
                        if (((Chord) auxIt.next()).extras != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks only at main-voice chords and returns true at the first one with at least one lyric;
     * second-voice lyrics are not counted.
     */
    public final boolean hasSlurs() {
        Iterator trackIt = this.tracks.iterator();
        while (trackIt.hasNext()) {
            Staff staff = (Staff) trackIt.next();
            Iterator barIt = staff.bars.iterator();
            while (barIt.hasNext()) {
                Measure bar = (Measure) barIt.next();
                Iterator noteIt = bar.notes.iterator();
                while (noteIt.hasNext()) {
                    Chord chord = (Chord) noteIt.next();
                    List lyrics = chord.lyrics;
                    if (lyrics != null && lyrics.size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for the first MIDI clip that is unmuted, has a positive length and at least one event,
     * and for which its track's hasDuplicateName is false.
     */
    public final boolean hasAudibleClip() {
        Iterator it = this.midiTracks.iterator();
        while (it.hasNext()) {
            Track midiTrack = (Track) it.next();
            Iterator clipIt = midiTrack.clips.iterator();
            while (clipIt.hasNext()) {
                Clip clip = (Clip) clipIt.next();
                if (!clip.muted && clip.length > 0L && !clip.events.isEmpty() && !midiTrack.hasDuplicateName(clip)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the first two bars of the longest staff; with fewer than two measures the answer is
     * false. Example: a 480-tick first bar before a 1920-tick one gives true.
     */
    public final boolean firstMeasureShorter() {
        if (this.measureCount() >= 2) {
            Staff track = this.longestTrack();
            Measure m1 = track.bars.get(0);
            Measure m2 = track.bars.get(1);
            if (m1.timeSignature.getTicks() < m2.timeSignature.getTicks()) {
                return true;
            }
        }
        return false;
    }

    /**
     * savedLeft is non-null exactly while a range is split off, from selectMeasureRange until
     * commitSavedState.
     */
    public final boolean hasSavedState() {
        return this.savedLeft != null;
    }

    /**
     * True when some measure has ornaments or chord extras but no staff is tied yet.
     */
    public final boolean needsAccompanimentTrack() {
        return this.hasNotesWithoutChord() && !this.hasAccompanimentTrack();
    }

    /**
     * Resets a player to play only the timed tracks between two ticks: no note groups, an empty
     * beat grid, no count-in or fade, and one tempo for the whole time.
     */
    public final void prepareForPlayback(SongPlayer64 p, long startTick, long endTick) {
        Timeline mapper = new Timeline(this);
        ArrayList tempos = (ArrayList) mapper.markers;
        // Takes the marker at the start tick, or the last marker when markerAt finds none; with no
        // markers at all the song tempo is used.
        TempoMarker firstMarker = mapper.markerAt(startTick);
        if (firstMarker == null && !tempos.isEmpty()) {
            firstMarker = (TempoMarker) tempos.get(tempos.size() - 1);
        }
        Slot tempoSlot = new Slot();
        // Tempo fallback chain: the marker's bpm, then the song tempo when it is positive, then
        // 100.
        tempoSlot.fret = (short) (firstMarker != null ? firstMarker.bpm : this.tempo > 0 ? this.tempo : 100);
        // position counts how many groups a tempo lasts; Integer.MAX_VALUE lets this single tempo
        // cover all of playback.
        tempoSlot.position = Integer.MAX_VALUE;
        ArrayList segments = new ArrayList();
        segments.add(tempoSlot);
        ArrayList starts = new ArrayList();
        ArrayList ends = new ArrayList();
        ArrayList beatStarts = new ArrayList();
        ArrayList beatEnds = new ArrayList();
        p.countInTicks = 0;
        p.playIndex = 0;
        p.lastPlayedIndex = -1;
        p.measureCursor = 0;
        p.beatCursor = 0;
        p.noteGroups = starts;
        p.playbackGroups = ends;
        p.tempoSegments = segments;
        p.startOffset = 0;
        p.measureStarts = beatStarts;
        p.beatTicks = beatEnds;
        p.fadeStart = -1;
        p.fadeLength = 0;
        // Negative ticks are clamped to 0 at both ends.
        p.startTime = Math.max(0L, startTick);
        p.playToEnd = true;
        p.audioOnly = true;
        p.endTime = Math.max(0L, endTick);
    }

    /**
     * Prepares out to play from startNote (the song start when null) to stopNote (the end when
     * null). Rows from computeRows are split into voice groups, each group gets a tempo run,
     * copies of the measures get their accidentals and rolls resolved and their chords tied and
     * given dynamics, then pickup offset, beat grid, count-in, start time and fade are set.
     * Returns out, or null when no group is left from the start note on.
     */
    public final SongPlayer64 buildPlayback(SongPlayer64 out, SongEditingActivity context,
                                            Chord startNote, Chord stopNote) {
        // A start note found in no measure also starts at measure 0.
        int startIndex = startNote != null ? this.measureIndexOfNote(startNote) : 0;
        if (startIndex == -1) {
            startIndex = 0;
        }

        // copyRepeated is false, so the rows hold the score's own Measure objects and the note
        // search below can compare chords by identity.
        ArrayList rowsData = this.computeRows(startIndex, false);
        int startNoteIndex = 0;
        // startNoteIndex becomes the position, among the first row's groups, of a group that holds
        // the start note; the outer loop goes on after a match, so a later matching group wins. It
        // stays 0 when nothing matches.
        if (startNote != null && rowsData.size() > 0) {
            ArrayList layers = Localization.splitVoiceLayers(startIndex,
                    (List) rowsData.get(0), false);

            for (int i = 0; i < layers.size(); ++i) {
                Iterator it = ((List) layers.get(i)).iterator();

                while (it.hasNext()) {
                    Chord currentNote = (Chord) it.next();
                    boolean found;
                    // A Bar entry stands for several chords in its items; any other entry is
                    // compared by identity.
                    if (currentNote instanceof Bar) {
                        found = ((Bar) currentNote).items.contains(startNote);
                    } else {
                        found = startNote == currentNote;
                    }

                    if (found) {
                        startNoteIndex = i;
                        break;
                    }
                }
            }
        }

        ArrayList slots = new ArrayList();
        ArrayList beams = new ArrayList();
        // Number of measures to fade at the end, taken from the accompaniment only when a tied
        // staff exists; 0 means no fade.
        int fadeOutMeasures = this.hasAccompanimentTrack() && this.accompaniment != null ? this.accompaniment.fadeLevel() : 0;
        // A slow ending gives each fading group its own slower tempo; a normal fade is passed to
        // the player as fadeStart and fadeLength.
        boolean slowFade = fadeOutMeasures > 0 && "slow".equals(this.accompaniment.fadeType);
        // Row where the fade begins. Example: 20 rows and a fade level of 4 give row 16; more fade
        // measures than rows give row 0.
        int fadeStartIndex = fadeOutMeasures > 0 ? Math.max(0, rowsData.size() - fadeOutMeasures) : -1;
        ArrayList slowFadeSegmentWidths = new ArrayList();
        int currentSegmentLength = 0;
        int previousWidth = -1;

        for (int i = 0; i < rowsData.size(); ++i) {
            List lines = (List) rowsData.get(i);
            ArrayList groups = Localization.splitVoiceLayers(startIndex + i, lines, false);
            // previousWidth records how many groups come before the fade row; it becomes the fade
            // start of a normal fade.
            if (i == fadeStartIndex) {
                previousWidth = beams.size();
            }

            beams.addAll(groups);
            // A new tempo run starts where a row's tempo (the width of its first measure) differs
            // from the previous row's, and at the fade row of a slow ending. A run is a Slot with
            // the group count in position and the tempo in fret, and a run of zero groups is not
            // stored.
            if (i > 0) {
                List prevLines = (List) rowsData.get(i - 1);
                Measure currentMeasure = findFirstMeasureNonNull(lines);
                Measure prevMeasure = findFirstMeasureNonNull(prevLines);
                if (currentMeasure.width != prevMeasure.width || slowFade && i == fadeStartIndex) {
                    Slot audioSegment = new Slot();
                    audioSegment.position = currentSegmentLength;
                    audioSegment.fret = prevMeasure.width;
                    if (currentSegmentLength > 0) {
                        slots.add(audioSegment);
                    }

                    currentSegmentLength = 0;
                }
            }

            // Groups before a slow fade extend the current run; fading groups instead get one
            // width entry each, turned into single-group slots below.
            if (!slowFade || fadeStartIndex < 0 || i < fadeStartIndex) {
                currentSegmentLength += groups.size();
            } else {
                for (int j = 0; j < groups.size(); ++j) {
                    slowFadeSegmentWidths.add(Integer.valueOf(findFirstMeasureNonNull(lines).width));
                }
            }
        }

        // Closes the last run with the tempo of the final row.
        if (currentSegmentLength > 0) {
            Slot audioSegment = new Slot();
            audioSegment.position = currentSegmentLength;
            audioSegment.fret = findFirstMeasureNonNull((List) rowsData.get(rowsData.size() - 1)).width;
            slots.add(audioSegment);
        }

        // During a slow ending each beat group slows down, up to 30% at the last one.
        for (int i = 0; i < slowFadeSegmentWidths.size(); ++i) {
            Slot audioSegment = new Slot();
            audioSegment.position = 1;
            double width = ((Integer) slowFadeSegmentWidths.get(i)).intValue();
            // Example: four fading groups at tempo 120 get 120 times 0.925 = 111, then 102, 93 and
            // finally 84 (120 times 0.7); a tempo is never set below 1.
            audioSegment.fret = (short) (int) Math.max(1L, Math.round(
                    (1.0 - Math.max(0.0, Math.min(1.0, (i + 1.0) / slowFadeSegmentWidths.size())) * 0.3) * width));
            slots.add(audioSegment);
        }

        // Drop the tempo segments that lie before the start note.
        int skip = startNoteIndex;
        while (skip > 0 && !slots.isEmpty()) {
            Slot first = (Slot) slots.get(0);
            int count = first.position;
            // Example: runs of 3 and 5 groups with a start index of 4 drop the first run and leave
            // the second with 4 groups.
            if (count > skip) {
                first.position = count - skip;
                skip = 0;
                continue;
            }

            skip -= count;
            slots.remove(0);
        }

        // Expands the runs into one tempo per remaining group and lets Localization.adjustDurations
        // rework them. This happens only when the expansion has exactly one entry per group. A
        // changed result is packed back into runs of equal tempo.
        if (startNoteIndex >= 0 && startNoteIndex <= beams.size()) {
            // tailBeams are the groups from the start note on; the runs are expanded to one tempo
            // per group so the two lists can be compared entry by entry.
            List tailBeams = beams.subList(startNoteIndex, beams.size());
            ArrayList beamPatternForTail = new ArrayList();
            Iterator it = slots.iterator();

            while (it.hasNext()) {
                Slot s = (Slot) it.next();
                for (int j = 0; j < s.position; j++) {
                    beamPatternForTail.add(Integer.valueOf(s.fret));
                }
            }

            if (beamPatternForTail.size() == tailBeams.size()) {
                ArrayList adjustedBeamPattern = Localization.adjustDurations(tailBeams, beamPatternForTail, true);
                if (!adjustedBeamPattern.equals(beamPatternForTail)) {
                    slots = new ArrayList();
                    it = adjustedBeamPattern.iterator();

                    while (it.hasNext()) {
                        int beamValue = (Integer) it.next();
                        // Example of repacking: adjusted tempos 120, 120, 100 become a run of 2
                        // groups at 120 and a run of 1 at 100.
                        Slot last = slots.isEmpty() ? null : (Slot) slots.get(slots.size() - 1);
                        if (last != null && last.fret == beamValue) {
                            ++last.position;
                        } else {
                            Slot audioSegment = new Slot();
                            audioSegment.position = 1;
                            audioSegment.fret = (short) beamValue;
                            slots.add(audioSegment);
                        }
                    }
                }
            }
        }

        // audioLane holds the groups built from the original rows, from the start note on; null
        // when the start index is at or past the group count.
        List audioLane = startNoteIndex > -1 && startNoteIndex < beams.size() ? beams.subList(startNoteIndex, beams.size()) : null;
        int endMeasureIndex = -1;
        // The stop note is looked up in those groups with contains, and playback is cut after the
        // first group that holds it; a stop note in no group lets playback run to the end.
        if (stopNote != null) {
            for (int i = 0; i < audioLane.size(); ++i) {
                List line = (List) audioLane.get(i);
                if (line.contains(stopNote)) {
                    endMeasureIndex = i;
                    break;
                }
            }
        }

        if (endMeasureIndex != -1) {
            audioLane = audioLane.subList(0, endMeasureIndex + 1);
        }

        // Each row is rebuilt from new Measure objects, and the accidental, roll, swing, tie and
        // dynamics passes below work on those rebuilt measures.
        ArrayList adjustedRows = new ArrayList();
        Iterator rowIt = rowsData.iterator();

        while (rowIt.hasNext()) {
            List rows = (List) rowIt.next();
            ArrayList barsRow = new ArrayList();

            for (Iterator barIt = rows.iterator(); barIt.hasNext(); ) {
                barsRow.add(new Measure((Measure) barIt.next()));
            }

            adjustedRows.add(barsRow);
            Iterator barsIt = barsRow.iterator();

            while (barsIt.hasNext()) {
                Measure m = (Measure) barsIt.next();
                // The accidental type and degrees of each measure's own key drive
                // MiscUtils.resolveAccidentalsPass2 on both voices, and
                // Localization.convertRollsToTrills then runs on each voice.
                Accidental sharpFlat = Localization.getKeyAccidentalType(m.getAccidentals());
                ArrayList scheme = Localization.getKeyDegrees(m.getAccidentals());
                MiscUtils.resolveAccidentalsPass2(sharpFlat, scheme, m.notes);
                MiscUtils.resolveAccidentalsPass2(sharpFlat, scheme, m.auxNotes);
                Localization.convertRollsToTrills(m.notes);
                Localization.convertRollsToTrills(m.auxNotes);
            }
        }

        // Only a start at measure 0 passes the pickup length from pickupLength to collectBarNotes;
        // a later start passes 0.
        int firstTrackPickupEighth = startIndex == 0 ? this.pickupLength() : 0;
        // The start note's tick in its measure: chords of the first measure before it are not played.
        int startTick = 0;
        Measure startMeasure = startNote != null ? this.findMeasureOfNote(startNote) : null;
        if (startMeasure != null) {
            // Sums the chords before the start note in its own voice. Example: chords of 480 and
            // 240 ticks before it give a start tick of 720.
            for (Object chord : startMeasure.notes.contains(startNote) ? startMeasure.notes : startMeasure.auxNotes) {
                if (chord == startNote) break;
                startTick += ((Chord) chord).getDurationTicks();
            }
        }

        // For each staff, the column of rebuilt measures, each row's length and each row's swing
        // level are gathered, then both voices are swung by collectBarNotes and tied and given
        // dynamics.
        for (int tk = 0; tk < this.tracks.size(); ++tk) {
            Staff track = this.tracks.get(tk);
            ArrayList levels = Localization.resolveSwingLevels(track.bars, this.getSwing());
            ArrayList partCharts = new ArrayList(), rowTicks = new ArrayList();
            ArrayList rowMidLevels = new ArrayList();

            for (int i = 0; i < adjustedRows.size(); ++i) {
                List parts = (List) adjustedRows.get(i);
                // A row with fewer measures than the staff count has no column for this staff and
                // is skipped for it.
                if (tk < parts.size()) {
                    partCharts.add((Measure) parts.get(tk));
                    // rowTicks holds each row's longest voice, so tieChords can hold a tie over
                    // the rest of a shorter bar.
                    rowTicks.add(maxLength(parts));
                    List voiceRow = (List) rowsData.get(i);
                    int li = -1;
                    if (tk < voiceRow.size()) {
                        Measure original = (Measure) voiceRow.get(tk);
                        // The swing level is looked up by the original measure's position in the
                        // staff, found by identity; a measure that isn't in the staff, such as a
                        // padding bar, uses startIndex + i capped at the last level.
                        for (int j = 0; j < track.bars.size(); ++j) {
                            if (track.bars.get(j) == original) {
                                li = j;
                                break;
                            }
                        }
                    }

                    if (li == -1) {
                        li = Math.min(startIndex + i, levels.size() - 1);
                    }

                    // An index outside the levels list gives OFF.
                    rowMidLevels.add(li >= 0 && li < levels.size() ? (QuantizeMode) levels.get(li) : QuantizeMode.OFF);
                }
            }

            // Layer 1 is the main voice and layer 2 the second, the same numbering tieChords uses.
            Localization.collectBarNotes(partCharts, 1, firstTrackPickupEighth, rowMidLevels, this.swingRatio);
            Localization.collectBarNotes(partCharts, 2, firstTrackPickupEighth, rowMidLevels, this.swingRatio);

            // Tied notes sound once for their whole length (tieChords); the velocities of the
            // dynamics, hairpins and accents are set as MidiWriter sets them.
            for (int layer = 1; layer <= 2; ++layer) {
                // startTick is passed so that chords before the start note in the first row cannot
                // hold a tie for the chords after them.
                MidiWriter.applyDynamics(tieChords(partCharts, rowTicks, layer, startTick));
            }
        }

        ArrayList midiLane = new ArrayList();
        // The ticks from each row's last group to the row's end (its maxLength), 0 for the other
        // groups: the player moves on to the next row there, not when that group's first chord ends.
        ArrayList rowEnds = new ArrayList();

        for (int i = 0; i < adjustedRows.size(); ++i) {
            List row = (List) adjustedRows.get(i);
            // These groups come from the rebuilt rows split with the flag true, while audioLane
            // came from the original rows split with false; both lanes are cut at startNoteIndex.
            ArrayList groups = Localization.splitVoiceLayers(startIndex + i, row, true);
            midiLane.addAll(groups);
            // The last group starts with the latest chord start of any voice in the row.
            int lastStart = 0;
            for (Object o : row) {
                for (List voice : new List[] {((Measure) o).notes, ((Measure) o).auxNotes}) {
                    int tick = 0;
                    // Sums every chord but the last, which gives where the voice's last chord
                    // starts. Example: chords of 480, 480 and 960 give 960, so in a 1920-tick row
                    // the last group gets a row end of 960.
                    for (int j = 0; j < voice.size() - 1; ++j) {
                        tick += ((Chord) voice.get(j)).getDurationTicks();
                    }
                    lastStart = Math.max(lastStart, tick);
                }
            }
            for (int j = 0; j < groups.size(); ++j) {
                rowEnds.add(Integer.valueOf(j == groups.size() - 1 ? maxLength(row) - lastStart : 0));
            }
        }

        // rowEnds has one entry per group of midiLane, so the two sublists line up group for
        // group.
        List resultRows = startNoteIndex > -1 && startNoteIndex < midiLane.size()
                ? midiLane.subList(startNoteIndex, midiLane.size())
                : null;
        List resultRowEnds = startNoteIndex > -1 && startNoteIndex < rowEnds.size()
                ? rowEnds.subList(startNoteIndex, rowEnds.size())
                : null;
        if (endMeasureIndex != -1) {
            resultRows = resultRows.subList(0, endMeasureIndex + 1);
            resultRowEnds = resultRowEnds.subList(0, endMeasureIndex + 1);
        }

        // The rest runs only when some group is left to play; otherwise out is left as it was and
        // null is returned.
        if (audioLane != null && audioLane.size() != 0) {
            // Pass 3: Compute pickup offset (ticks before the first downbeat in bar 0).
            boolean atMeasureStart;
            int currentTick;
            int startOffset;
            // From the start note's place in its measure: startOffset is how far into its beat the
            // note lies, and currentTick is what remains of the measure from that beat on.
            if (startNote != null) {
                Measure measure = this.findMeasureOfNote(startNote);
                if (measure != null) {
                    boolean inNotes = measure.notes.contains(startNote);
                    List chordSource = inNotes ? measure.notes : measure.auxNotes;
                    int idx = chordSource.indexOf(startNote);
                    // A note that opens its voice starts at the measure start with no offset.
                    atMeasureStart = idx == 0;
                    if (idx == 0) {
                        currentTick = 0;
                        startOffset = 0;
                    } else {
                        // Example: a 1920-tick measure with 480-tick display beats and 960 ticks
                        // before the note lands on a beat, giving currentTick 960 and offset 0;
                        // with 720 ticks before it, the loop leaves offset 240 and currentTick
                        // 1440.
                        currentTick = measure.timeSignature.getTicks();
                        startOffset = 0;

                        for (int i = 0; i < idx; ++i) {
                            startOffset += ((Chord) chordSource.get(i)).getDurationTicks();
                        }

                        short displayDur = measure.getBeatDisplay().getTicks();
                        if (startOffset % displayDur == 0) {
                            currentTick -= startOffset;
                            startOffset = 0;
                        } else {
                            while (startOffset > displayDur) {
                                startOffset -= displayDur;
                                currentTick -= displayDur;
                            }
                        }
                    }
                } else {
                    atMeasureStart = true;
                    currentTick = 0;
                    startOffset = 0;
                }
            } else {
                atMeasureStart = true;
                currentTick = 0;
                startOffset = 0;
            }

            // Pass 4: Compute beat grid offsets (start/stop tick positions per beat).
            ArrayList handshapes = new ArrayList();
            ArrayList displayTables = new ArrayList();
            // firstBar0 is the reference measure of the first row; its beat display length spaces
            // that row's beats.
            Measure firstBar0 = findFirstMeasure((List) rowsData.get(0));
            int measureOffset0;
            // measureStarts (handshapes) and beatTicks (displayTables) are tick positions from the
            // start of playback. When the first row is measure 0, it uses the real length of its
            // content, so a short pickup gets only its own beats; later rows too, as they play (a
            // short measure in mid-song). Example: a 480-tick pickup with 480-tick beats gives a
            // measure start at 0, no inner beats, and the next measure start at 480.
            if (indexOfMeasure(firstBar0) == 0) {
                measureOffset0 = maxLength((List) rowsData.get(0));
            } else {
                measureOffset0 = firstBar0.timeSignature.getTicks();
            }

            short beatDur = firstBar0.getBeatDisplay().getTicks();
            int skippedBeats = 0;
            // Example from a measure start: a 1920-tick first row with 480-tick beats gives a
            // measure start at 0, beats at 480, 960 and 1440, and the next row starting at 1920.
            if (atMeasureStart) {
                handshapes.add(Integer.valueOf(0));
                int beats = measureOffset0 / beatDur;

                for (int i = 1; i < beats; ++i) {
                    displayTables.add(Integer.valueOf(i * beatDur));
                }

                currentTick = measureOffset0;
            } else {
                // Starting mid-measure, the remaining beats of the first measure are laid out from
                // tick 0, and no measure start is added for that measure; the readout counts the
                // beats before the start note's beat on.
                int beats = currentTick / beatDur;
                // skippedBeats counts the measure's beats before the start note's beat. In the
                // 720-tick example that is (1920 - 1440) / 480 = 1, and the beats listed are 0,
                // 480 and 960.
                skippedBeats = (firstBar0.timeSignature.getTicks() - currentTick) / beatDur;

                for (int i = 0; i < beats; ++i) {
                    displayTables.add(Integer.valueOf(i * beatDur));
                }
            }

            // Each later row adds a measure start at the running tick and its inner beats, then
            // advances by its own maxLength, so a short measure gets only the beats it holds.
            for (int i = 1; i < rowsData.size(); ++i) {
                Measure first = findFirstMeasure((List) rowsData.get(i));
                int offsetLen = maxLength((List) rowsData.get(i));
                short beatLen = first.getBeatDisplay().getTicks();
                handshapes.add(Integer.valueOf(currentTick));
                int beats = offsetLen / beatLen;

                for (int j = 1; j < beats; ++j) {
                    displayTables.add(Integer.valueOf(j * beatLen + currentTick));
                }

                currentTick += offsetLen;
            }

            // Adjust beat timings if count-in is enabled.
            int countInBeatCount;
            // The count-in setting is only read when an activity is passed; a null context plays
            // without count-in.
            if (context != null) {
                countInBeatCount = AppSettings.countInSetting;
            } else {
                countInBeatCount = 0;
            }

            int extraFrameOffset;
            // Count-in puts AppSettings.countInSetting whole measures of the reference time
            // signature before the music, each with its own measure start and inner beats, and
            // moves every measure start, beat and the start offset later by that length.
            if (countInBeatCount > 0) {
                // When starting at measure 0 with usePickupMeasure set, the second row's reference
                // measure supplies the count-in length and beats instead of the short pickup.
                if (startIndex == 0 && this.usePickupMeasure && rowsData.size() > 1) {
                    Measure m1 = findFirstMeasure((List) rowsData.get(1));
                    if (m1 != null) {
                        firstBar0 = m1;
                    }
                }

                short beatLenTime = firstBar0.timeSignature.getTicks();
                int beatSubdiv = Math.max(1, firstBar0.getBeatDisplay().getTicks());
                // Example: a setting of 1 with a 1920-tick time signature and 480-tick beats
                // shifts everything by 1920 and adds a measure start at 0 with beats at 480, 960
                // and 1440.
                extraFrameOffset = countInBeatCount * beatLenTime;

                for (int i = 0; i < handshapes.size(); ++i) {
                    handshapes.set(i, Integer.valueOf((Integer) handshapes.get(i) + extraFrameOffset));
                }

                for (int i = 0; i < displayTables.size(); ++i) {
                    displayTables.set(i, Integer.valueOf((Integer) displayTables.get(i) + extraFrameOffset));
                }

                ArrayList countInStarts = new ArrayList();
                ArrayList countInStops = new ArrayList();
                // At least one beat per count-in measure, even when the beat is longer than the
                // measure.
                int beatsPerMeasure = Math.max(1, beatLenTime / beatSubdiv);

                for (int i = 0; i < countInBeatCount; ++i) {
                    int beatStart = i * beatLenTime;
                    countInStarts.add(Integer.valueOf(beatStart));

                    for (int j = 1; j < beatsPerMeasure; ++j) {
                        countInStops.add(Integer.valueOf(j * beatSubdiv + beatStart));
                    }
                }

                handshapes.addAll(0, countInStarts);
                displayTables.addAll(0, countInStops);
                startOffset += extraFrameOffset;
            } else {
                extraFrameOffset = 0;
            }

            // Fills the player; group indices start at the first group from the start note, and
            // beatCursor starts past the beats skipped before the start note's beat.
            out.countInTicks = extraFrameOffset;
            out.playIndex = 0;
            out.lastPlayedIndex = -1;
            out.measureCursor = 0;
            out.startMeasure = startIndex;
            out.beatCursor = skippedBeats;
            out.noteGroups = audioLane;
            out.playbackGroups = resultRows;
            out.rowEnds = resultRowEnds;
            out.tempoSegments = slots;
            out.startOffset = startOffset;
            out.measureStarts = handshapes;
            out.beatTicks = displayTables;
            // The song's measure (from 0) of each played row, repeats unrolled, for the readout.
            out.playedMeasures = new ArrayList();
            for (Object row : rowsData) {
                out.playedMeasures.add(Integer.valueOf(indexOfMeasure(findFirstMeasure((List) row))));
            }

            // A start time is only needed when something plays on the time line.
            boolean hasAudioClips = !this.audioTracks.isEmpty() || !this.midiTracks.isEmpty();
            if (!hasAudioClips) {
                // Automation points on staff lanes, audio sends or MIDI effects also count as
                // timed content.
                Iterator staffIt = this.tracks.iterator();
                while (staffIt.hasNext()) {
                    Staff track = (Staff) staffIt.next();
                    if (AutomationLane.anyHasPoints(track.lyricLines)) {
                        hasAudioClips = true;
                        break;
                    }
                }
            }

            if (!hasAudioClips) {
                Iterator trackIt = this.audioTracks.iterator();
                while (trackIt.hasNext()) {
                    Track2 track = (Track2) trackIt.next();
                    if (AutomationLane.anyHasPoints(track.sends)) {
                        hasAudioClips = true;
                        break;
                    }
                }
            }

            if (!hasAudioClips) {
                Iterator midiIt = this.midiTracks.iterator();
                while (midiIt.hasNext()) {
                    Track t = (Track) midiIt.next();
                    if (AutomationLane.anyHasPoints(t.effects)) {
                        hasAudioClips = true;
                        break;
                    }
                }
            }

            long startTime;
            if (hasAudioClips) {
                // The start time is the timeline time of the start measure plus the durations of
                // the groups before the start note in the rebuilt rows.
                startTime = Math.max(0L, Timeline.startTimeOf(startIndex, this));

                for (int i = 0; i < startNoteIndex && i < midiLane.size(); ++i) {
                    startTime += (long) Timeline.durationOf((List) midiLane.get(i));
                }
            } else {
                startTime = 0L;
            }

            out.startTime = Math.max(0L, startTime);
            // playToEnd is false only when a stop note was found in the groups.
            out.playToEnd = endMeasureIndex == -1;
            out.audioOnly = false;
            out.endTime = Math.max(0L, 0L);
            // A normal fade runs from the fade row to the end, counted from the start group; a
            // slow ending, or no fade, sets fadeStart to -1. Example: 40 groups, the fade row at
            // group 30 and a start group of 10 give fadeStart 20 and fadeLength 30.
            if (fadeOutMeasures > 0 && !slowFade && previousWidth >= 0) {
                out.fadeStart = previousWidth - startNoteIndex;
                out.fadeLength = beams.size() - startNoteIndex;
            } else {
                out.fadeStart = -1;
                out.fadeLength = 0;
            }

            return out;
        } else {
            return null;
        }
    }

    /**
     * Removes trailing empty measures from every staff: those after the last index any staff
     * reports through lastFilledBarIndex. With addNewOnly false, hidden measures also count as
     * content.
     */
    public final void padMeasures(boolean addNewOnly) {
        Staff staffWithMostBars = this.longestTrack();
        int lastFilledIndex = -1;

        // Empty loop body: the update clause alone keeps the largest lastFilledBarIndex over all
        // staves.
        for (Iterator it = this.tracks.iterator(); it.hasNext(); lastFilledIndex = Math.max(
                lastFilledIndex,
                ((Staff) it.next()).lastFilledBarIndex())) {
        }

        boolean hasNotesInSavedRight = false;
        // Any saved right part that holds bars skips the whole trim.
        if (this.savedRight != null) {
            for (Iterator it = this.savedRight.iterator(); it.hasNext(); hasNotesInSavedRight |= !((List) it.next()).isEmpty()) {
            }
        }

        if (!hasNotesInSavedRight) {
            ArrayList emptyIndices = new ArrayList();

            // Walks the indices after the last filled one, up to the longest staff's length; an
            // index is empty only when no staff has a bar there with content.
            for (int idx = lastFilledIndex + 1; idx < staffWithMostBars.bars.size(); ++idx) {
                boolean isEmpty = true;

                for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
                    Staff track = (Staff) it.next();
                    if (track.bars.size() > idx) {
                        Measure measure = track.bars.get(idx);
                        // Staves too short to reach idx don't stop the index from being empty.
                        if (!addNewOnly && measure.hidden || measure.notes.size() > 0 || measure.auxNotes.size() > 0) {
                            isEmpty = false;
                        }
                    }
                }

                if (isEmpty) {
                    emptyIndices.add(Integer.valueOf(idx));
                } else if (lastFilledIndex != -1) {
                    emptyIndices.clear();
                }
            }

            // Bars are gathered per staff first and removed together, so the indices refer to the
            // bars as they were before any removal.
            for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
                Staff track = (Staff) it.next();
                ArrayList measuresToRemove = new ArrayList();

                for (Iterator indexIt = emptyIndices.iterator(); indexIt.hasNext(); ) {
                    int idx = (Integer) indexIt.next();
                    if (track.bars.size() > idx) {
                        measuresToRemove.add((Measure) track.bars.get(idx));
                    }
                }

                track.bars.removeAll(measuresToRemove);
            }

        }
    }

    /** Marks every chord of every staff as not laid out yet, before the editor lays the staves out again. */
    public final void resetLayout() {
        for (Staff staff : this.tracks) {
            for (Object bar : staff.bars) {
                for (Chord chord : ((Measure) bar).notes) {
                    chord.cached = false;
                }
                for (Chord chord : ((Measure) bar).auxNotes) {
                    chord.cached = false;
                }
            }
        }
    }

    /**
     * Ends a range selection: each staff becomes its saved left part, its current bars and its
     * saved right part, and the pickup settings and range fields return to their values from
     * before the split. Does nothing when no range is saved.
     */
    public final void commitSavedState() {
        if (this.savedLeft != null) {
            int expectedSize = this.rangeLength;

            // Empty loop body: expectedSize ends as the larger of rangeLength and the longest
            // staff's bar count.
            for (Iterator it = this.tracks.iterator(); it.hasNext(); expectedSize = Math.max(expectedSize, ((Staff) it.next()).bars.size())) {
            }

            for (int i = 0; i < this.tracks.size(); ++i) {
                Staff staff = this.tracks.get(i);
                List leftBars = i < this.savedLeft.size() ? (List) this.savedLeft.get(i) : new ArrayList();
                List rightBars = i < this.savedRight.size() ? (List) this.savedRight.get(i) : new ArrayList();
                // A staff is padded with Localization.buildBarAt bars up to that size when it had
                // bars in the range, has a right part, or has bars now; any other staff stays as
                // it is. Example: a range length of 8 and a staff with 5 bars gets 3 new bars
                // before its right part.
                if (i < this.savedFlags.size() && (Boolean) this.savedFlags.get(i) || !rightBars.isEmpty() || !staff.bars.isEmpty()) {
                    while (staff.bars.size() < expectedSize) {
                        staff.bars.add(Localization.buildBarAt(staff.bars.size() - 1, staff, this));
                    }
                }

                // Example: 2 left bars, 8 range bars and 4 right bars join into 14.
                ArrayList newBars = new ArrayList(leftBars);
                newBars.addAll(staff.bars);
                newBars.addAll(rightBars);
                staff.bars.clear();
                staff.bars.addAll(newBars);
            }

            this.usePickupMeasure = this.savedRepeat;
            this.pickupTimeSignature = this.savedPickup;
            this.savedLeft = null;
            this.savedRight = null;
            this.savedFlags = null;
            this.rangeStart = 0;
            this.rangeEnd = 0;
            this.rangeOffset = 0;
            this.rangeLength = 0;
        }
    }

    /**
     * Clamps to 0..100: -5 gives 0 and 130 gives 100.
     */
    public final void setChordVolume(int value) {
        this.chordVolume = Math.max(0, Math.min(100, value));
    }

    /**
     * Clamps to 50..80: 90 gives 80 and 40 gives 50.
     */
    public final void setSwingRatio(int value) {
        this.swingRatio = Math.min(80, Math.max(50, value));
    }

    /**
     * Narrows every staff to the measures between two swing levels, 1-based positions in
     * swingMeasureIndices, and keeps the other bars in savedLeft and savedRight. Does nothing when
     * no measure is a swing index, or when the range would be the whole song.
     */
    public final void selectMeasureRange(int startLevel, int endLevel) {
        // Commits any earlier range first, so the split below starts from the whole song.
        this.commitSavedState();
        ArrayList swingIndices = this.swingMeasureIndices();
        int swingCount = swingIndices.size();
        if (swingCount != 0) {
            // Levels are clamped into 1..swingCount, and the last one to at least the first.
            int firstLevel = Math.max(1, Math.min(startLevel, swingCount));
            int lastLevel = Math.max(firstLevel, Math.min(endLevel, swingCount));
            boolean hasPickup = this.usePickupMeasure && this.pickupTimeSignature != null;
            int totalMeasureCount = this.measureCount();
            // The range runs from the first level's measure (or 0 for level 1 with a pickup) to
            // just before the measure of the level after the last one, or to the song's end.
            // Example: indices 0, 8 and 16 in 24 measures: levels 2..2 give 8..16 and level 3
            // gives 16..24.
            int rangeStartIndex = firstLevel == 1 && hasPickup ? 0 : (Integer) swingIndices.get(firstLevel - 1);
            int rangeEndIndex = lastLevel < swingCount ? (Integer) swingIndices.get(lastLevel) : totalMeasureCount;
            // A range covering the whole song needs no split, so nothing is saved.
            if (rangeStartIndex != 0 || rangeEndIndex < totalMeasureCount) {
                this.savedLeft = new ArrayList();
                this.savedRight = new ArrayList();
                this.savedFlags = new ArrayList();

                for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
                    Staff staff = (Staff) it.next();
                    int currentBarCount = staff.bars.size();
                    // A staff shorter than the range is cut at its own end, so it can get an empty
                    // range and a false flag.
                    int localStart = Math.min(rangeStartIndex, currentBarCount);
                    int localEnd = Math.min(Math.max(rangeEndIndex, localStart), currentBarCount);
                    this.savedLeft.add(new ArrayList(staff.bars.subList(0, localStart)));
                    this.savedRight.add(new ArrayList(staff.bars.subList(localEnd, currentBarCount)));
                    ArrayList selectedBars = new ArrayList(staff.bars.subList(localStart, localEnd));
                    this.savedFlags.add(Boolean.valueOf(!selectedBars.isEmpty()));
                    staff.bars.clear();
                    staff.bars.addAll(selectedBars);
                }

                this.rangeStart = firstLevel;
                this.rangeEnd = lastLevel;
                this.rangeOffset = rangeStartIndex;
                this.rangeLength = rangeEndIndex - rangeStartIndex;
                this.savedRepeat = this.usePickupMeasure;
                this.savedPickup = this.pickupTimeSignature;
                // A range that starts after measure 0 has no pickup; the flag and time signature
                // were saved above for commitSavedState.
                if (rangeStartIndex > 0) {
                    this.usePickupMeasure = false;
                    this.pickupTimeSignature = null;
                }

            }
        }
    }

    /**
     * For each staff that is accented, follows an unaccented staff and has the same instrument,
     * copies that previous staff's transposition, layerSound, layerVolume and effects (through
     * EffectInsert.copyList), and passes its detune to setPan and its volume to setCount.
     */
    public final void mergeSharedTracks() {
        for (int i = 1; i < this.tracks.size(); ++i) {
            Staff curr = this.tracks.get(i);
            Staff prev = this.tracks.get(i - 1);
            if (curr.accented && !prev.accented && curr.instrument == prev.instrument) {
                curr.transposition = prev.transposition;
                curr.layerSound = prev.layerSound;
                curr.layerVolume = prev.layerVolume;
                curr.setPan(prev.detune);
                curr.effects = EffectInsert.copyList(prev.effects);
                curr.setCount(prev.volume);
            }
        }
    }

    /**
     * Ties the chords of one layer of the bars, in play order, as playback and the MIDI export
     * sound them: a note of a slurred chord that goes on from the chord before is not struck
     * again, and the chords that struck it (heads) sound on for this chord's length, while a
     * head's note that this chord doesn't go on with ends with the ticks held so far (its
     * soundTicks). A chord whose notes all go on is left silent (tied, which SongPlayer64 skips
     * and MidiWriter removes); one that adds notes strikes only those. A chord tied from one before
     * the start tick (not played) starts its tie itself. A tie out of a bar shorter than its row
     * (rowTicks, the ticks each bar's row lasts) holds on over the rest to the row's end. Returns
     * the chords that sound, grace notes included.
     */
    public static ArrayList tieChords(List bars, List rowTicks, int layer, int startTick) {
        // last is the chord just before in play order, across bar boundaries; lastPlayed tells
        // whether that chord was at or after startTick.
        Chord last = null;
        boolean lastPlayed = false;
        // gap is the time from the previous bar's end to its row's end; it lengthens held ties and
        // is reset after the next chord.
        int gap = 0;
        ArrayList sounding = new ArrayList(), heads = new ArrayList(), heldTicks = new ArrayList();
        for (int b = 0; b < bars.size(); ++b) {
            int tick = 0;
            for (Object item : layer == 1 ? ((Measure) bars.get(b)).notes : ((Measure) bars.get(b)).auxNotes) {
                Chord chord = (Chord) item;
                ArrayList held = new ArrayList();
                for (Note note : chord.notes) {
                    // A note is held only when its chord is slurred and not a rest, the chord
                    // before was played, and Note.canSlurFrom accepts the chord before.
                    if (chord.slurred && !chord.isRest() && lastPlayed && note.canSlurFrom(last)) held.add(note);
                }
                // Walks heads backward so removals don't shift the heads still to visit. A head
                // that some held note goes on from is extended; a head that nothing goes on from
                // is dropped.
                for (int h = heads.size() - 1; h >= 0; --h) {
                    boolean holds = false;
                    for (Object note : held) holds |= ((Note) note).canSlurFrom((Chord) heads.get(h));
                    if (holds) {
                        for (Note note : ((Chord) heads.get(h)).notes) {
                            // The head's notes that this chord does not go on with stop at the
                            // ticks held so far; a note that already has soundTicks keeps it.
                            if (note.soundTicks == 0 && !note.canSlurFrom(chord)) note.soundTicks = (short) (int) (Integer) heldTicks.get(h);
                        }
                        // Example: a 960-tick head held by a 480-tick chord after a 480-tick gap
                        // lasts 960 + 480 + 480 = 1920 ticks, which becomes its playLength.
                        heldTicks.set(h, (Integer) heldTicks.get(h) + gap + chord.getDurationTicks());
                        ((Chord) heads.get(h)).playLength = (short) (int) (Integer) heldTicks.get(h);
                    } else {
                        heads.remove(h);
                        heldTicks.remove(h);
                    }
                }
                last = chord;
                // When every note goes on, the chord is marked tied and neither sounds nor becomes
                // a head.
                if (!held.isEmpty() && held.size() == chord.notes.size()) {
                    chord.tied = true;
                } else {
                    if (!held.isEmpty()) {
                        // The next chord ties from all of this one's notes; only the new ones sound.
                        last = new Chord(chord);
                        chord.notes.removeAll(held);
                    }
                    // A chord that adds notes becomes a new head with its own length and is added
                    // to the sounding list, after its grace notes.
                    heads.add(chord);
                    heldTicks.add((int) chord.getDurationTicks());
                    if (chord.graceNotes != null) sounding.addAll(chord.graceNotes);
                    sounding.add(chord);
                }
                // Past the first bar every chord counts as played; in the first bar only chords
                // that start at or after startTick do.
                lastPlayed = b > 0 || tick >= startTick;
                tick += chord.getDurationTicks();
                gap = 0;
            }
            // rowTicks needs an entry for every bar. Example: a 1440-tick bar in a 1920-tick row
            // adds 480 to the extension by the next chord.
            gap += (Integer) rowTicks.get(b) - tick;
        }
        return sounding;
    }

    // Unfolds repeats, endings and D.C./D.S. jumps into the rows of measures in play order.
    public final ArrayList computeRows(int startMeasure, boolean copyRepeated) {
        // Rows run from startMeasure to the end of the longest staff; longestTrack is used without
        // a null check, so the song needs at least one staff.
        Staff longestStaff = this.longestTrack();
        int remainingMeasures = longestStaff.bars.size() - startMeasure;
        ArrayList staffBars = new ArrayList();

        for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
            Staff staff = (Staff) it.next();
            staffBars.add(staff.bars);
        }

        ArrayList rows = new ArrayList();
        int currentMeasure = startMeasure;
        // segnoSearchStart is the lowest bar a jump back may land on; it moves past each jump
        // taken, so the same jump is taken once.
        int segnoSearchStart = 0;
        // mode is 0 while playing straight on, 1 while replaying a repeat and 2 while following a
        // jump.
        int mode = 0;
        boolean inRepeat = false;
        // repeatEnd is the bar that sent playback back; repeatSearchStart is the lowest bar a
        // later repeat end may search down to, one past the last repeat end taken.
        int repeatEnd = -1;
        int repeatSearchStart = 0;
        boolean isJumpActive = false;
        int jumpFrom = -1;
        boolean alCoda = false;
        boolean alFine = false;

        while (currentMeasure < startMeasure + remainingMeasures) {
            // Stops after ten times the longest staff's bar count of rows, so repeat and jump
            // flags that would loop without end still finish.
            if (rows.size() > longestStaff.bars.size() * 10) {
                break;
            }

            ArrayList row = new ArrayList();
            boolean wasInRepeat = inRepeat;
            Measure visibleMeasure = null;
            boolean isSecondEnding = false;
            int barlineType = 1;
            boolean isRepeatEnd = false;
            Iterator it = staffBars.iterator();

            while (it.hasNext()) {
                List barsList = (List) it.next();
                Measure barline;
                // A staff's bar with main-voice chords sets the row's flags, and a later staff
                // with chords overrides an earlier one; a row where no staff has main-voice chords
                // keeps the defaults and takes no repeat or jump.
                if (currentMeasure < barsList.size()) {
                    barline = (Measure) barsList.get(currentMeasure);
                    if (barline.notes.size() > 0) {
                        isRepeatEnd = barline.repeatEnd;
                        isSecondEnding = barline.beatUnit == 2;
                        barlineType = barline.beats;
                        visibleMeasure = barline;
                    }
                } else {
                    // A staff that is too short gets a new silent bar with the longest staff's
                    // time signature, so every row has one measure per staff.
                    barline = new Measure();
                    barline.sameStaff = true;
                    // It lasts as long as the longest staff's bar, silent.
                    barline.timeSignature = longestStaff.bars.get(currentMeasure).timeSignature;
                }
                row.add(barline);
            }

            boolean repeatFinished = false;
            // On the repeated pass, a row whose bar has beatUnit 2 is left out and playback
            // resumes at repeatSearchStart, the bar after the repeat end; otherwise the repeat
            // ends on reaching repeatEnd. Either way a jump still in progress takes over again.
            if (mode == 1 && wasInRepeat) {
                if (isSecondEnding) {
                    mode = isJumpActive ? 2 : 0;
                    currentMeasure = repeatSearchStart;
                    inRepeat = false;
                    continue;
                }

                if (currentMeasure >= repeatEnd) {
                    mode = isJumpActive ? 2 : 0;
                    repeatFinished = true;
                    inRepeat = false;
                }
            }

            boolean jumpFinished = false;
            if (mode == 2 && isJumpActive) {
                // While following an alCoda jump, a row of type 4 is played and then playback
                // moves to the first later bar, in any staff, with beats 3; when there is none it
                // plays on.
                if (alCoda && barlineType == 4) {
                    int codaIndex = -1;
                    Iterator staffIt = this.tracks.iterator();

                    search:
                    while (staffIt.hasNext()) {
                        Staff staff = (Staff) staffIt.next();
                        for (int k = currentMeasure + 1; k < staff.bars.size(); ++k) {
                            if (staff.bars.get(k).beats == 3) {
                                codaIndex = k;
                                break search;
                            }
                        }
                    }

                    if (codaIndex != -1) {
                        rows.add(row);
                        currentMeasure = codaIndex;
                        alCoda = false;
                        continue;
                    }
                }

                // While following an alFine jump, a row of type 5 is the last one played.
                if (alFine && barlineType == 5) {
                    rows.add(row);
                    break;
                }

                // Reaching the bar the jump came from ends the jump; playback then goes past that
                // bar without taking the jump again.
                if (currentMeasure >= jumpFrom) {
                    mode = inRepeat ? 1 : 0;
                    jumpFinished = true;
                    isJumpActive = false;
                }
            }

            rows.add(row);
            // The staff whose bar set the flags is where repeat starts and jump targets are
            // searched.
            Staff visibleStaff = this.trackOfMeasure(visibleMeasure);
            boolean jumped = false;
            // A repeat end jumps back only when its repeat is not already being replayed: the
            // search goes down from this bar to repeatSearchStart for a bar with repeatStart set,
            // and when none is found it jumps to 0 only if the search floor was 0. Example:
            // repeatStart on bar 1 and repeatEnd on bar 3 give rows 0, 1, 2, 3, 1, 2, 3, 4.
            if (!repeatFinished && !inRepeat && isRepeatEnd) {
                // A repeat end met during a jump, with the search floor at or past this bar,
                // searches from 0 again.
                if (repeatSearchStart >= currentMeasure && isJumpActive) {
                    repeatSearchStart = 0;
                }

                int repeatStart = currentMeasure;

                while (true) {
                    if (repeatStart < repeatSearchStart) {
                        repeatStart = -1;
                        break;
                    }

                    if (visibleStaff.bars.get(repeatStart).repeatStart) {
                        break;
                    }

                    --repeatStart;
                }

                if (repeatStart != -1) {
                    jumped = true;
                } else if (repeatSearchStart == 0) {
                    jumped = true;
                    repeatStart = 0;
                }

                if (jumped) {
                    repeatEnd = currentMeasure;
                    repeatSearchStart = currentMeasure + 1;
                    mode = 1;
                    inRepeat = true;
                    currentMeasure = repeatStart;
                }
            }

            // Jumps are only taken when no repeat jump happened on this row, no jump just ended
            // here and none is in progress.
            if (!jumped && !jumpFinished && !isJumpActive) {
                int jumpTarget = -1;
                // Types 7, 9 and 11 jump back to the nearest bar at or below this one, and at or
                // above segnoSearchStart, with beats 2; types 6, 8 and 10 jump to bar 0, but only
                // while segnoSearchStart is still 0.
                if (barlineType == 7 || barlineType == 9 || barlineType == 11) {
                    // Inside a repeat, a floor at or past this bar is reset to 0 so the jump can
                    // be taken on this pass.
                    if (segnoSearchStart >= currentMeasure && inRepeat) {
                        segnoSearchStart = 0;
                    }

                    jumpTarget = currentMeasure;

                    while (true) {
                        if (jumpTarget < segnoSearchStart) {
                            jumpTarget = -1;
                            break;
                        }

                        if (visibleStaff.bars.get(jumpTarget).beats == 2) {
                            break;
                        }

                        --jumpTarget;
                    }

                    jumped = jumpTarget != -1;
                }

                if (barlineType == 6 || barlineType == 8 || barlineType == 10) {
                    if (segnoSearchStart >= currentMeasure && inRepeat) {
                        segnoSearchStart = 0;
                    }

                    if (segnoSearchStart == 0) {
                        jumped = true;
                        jumpTarget = 0;
                    }
                }

                // Types 8 and 9 set alFine and types 10 and 11 set alCoda; jumpFrom records this
                // bar so the jump ends when playback reaches it again.
                if (jumped) {
                    alFine = barlineType == 9 || barlineType == 8;
                    alCoda = barlineType == 11 || barlineType == 10;
                    jumpFrom = currentMeasure;
                    mode = 2;
                    isJumpActive = true;
                    segnoSearchStart = currentMeasure + 1;
                    currentMeasure = jumpTarget;
                }
            }

            // After a repeat or a jump, currentMeasure already holds the target.
            if (!jumped) {
                ++currentMeasure;
            }
        }

        // With copyRepeated, a row that has a bar with chords which is the same object as an
        // earlier row's bar at that staff is replaced by new Measure copies of all its bars, so
        // each pass has its own objects. The comparison reads uniqueInstances, the rows as first
        // built.
        if (copyRepeated) {
            ArrayList uniqueInstances = new ArrayList();
            uniqueInstances.addAll(rows);

            for (int i = 0; i < uniqueInstances.size(); ++i) {
                List row = (List) uniqueInstances.get(i);

                for (int j = 0; j < i; ++j) {
                    List prevRow = (List) uniqueInstances.get(j);

                    for (int k = 0; k < row.size(); ++k) {
                        Measure barline = (Measure) row.get(k);
                        if ((barline.notes.size() > 0 || barline.auxNotes.size() > 0) && barline == prevRow.get(k)) {
                            ArrayList barsCopy = new ArrayList();
                            Iterator it = row.iterator();

                            while (it.hasNext()) {
                                Measure bar = (Measure) it.next();
                                barsCopy.add(new Measure(bar));
                            }

                            rows.set(i, barsCopy);
                            break;
                        }
                    }
                }
            }
        }

        return rows;
    }

    /**
     * Keeps endingNumber and marker in line with the measures that report hasTuplet, and is
     * skipped while a range is saved. The first such measure's marks move to the first regular
     * measure (1 with a pickup, else 0) when that measure differs from it and no staff's bar there
     * reports a tuplet. Then every such measure from that point on is numbered 1, 2, 3 across all
     * staves with its marker copied to each, and all other measures get 0 and null.
     */
    public final void syncSwingMarks() {
        if (!this.hasSavedState()) {
            int measureCount = this.measureCount();
            int pickupIndex = this.usePickupMeasure && this.pickupTimeSignature != null ? 1 : 0;
            int swingRangeStart = -1;

            for (int i = 0; i < measureCount && swingRangeStart == -1; ++i) {
                Iterator it = this.tracks.iterator();

                while (it.hasNext()) {
                    Staff staff = (Staff) it.next();
                    if (i < staff.bars.size() && staff.bars.get(i).hasTuplet()) {
                        swingRangeStart = i;
                        break;
                    }
                }
            }

            boolean pickupHasTuplet = false;

            for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
                Staff staff = (Staff) it.next();
                // Only the bar at pickupIndex is tested, in every staff; once one reports a
                // tuplet, the rest are not asked.
                if (pickupHasTuplet || (pickupIndex < staff.bars.size()
                        && staff.bars.get(pickupIndex).hasTuplet())) {
                    pickupHasTuplet = true;
                }
            }

            if (swingRangeStart != -1 && swingRangeStart != pickupIndex && !pickupHasTuplet) {
                Iterator it = this.tracks.iterator();

                while (it.hasNext()) {
                    Staff staff = (Staff) it.next();
                    if (swingRangeStart < staff.bars.size() && pickupIndex < staff.bars.size()) {
                        Measure source = staff.bars.get(swingRangeStart);
                        Measure target = staff.bars.get(pickupIndex);
                        target.endingNumber = source.endingNumber;
                        target.marker = source.marker;
                        source.endingNumber = 0;
                        source.marker = null;
                    }
                }
            }

            int currentEndingNumber = 0;

            for (int i = 0; i < measureCount; ++i) {
                Measure swingMeasure = null;
                Iterator it = this.tracks.iterator();

                while (it.hasNext()) {
                    Staff staff = (Staff) it.next();
                    if (i < staff.bars.size() && staff.bars.get(i).hasTuplet()) {
                        swingMeasure = staff.bars.get(i);
                        break;
                    }
                }

                // Tuplet measures before pickupIndex, the pickup itself, are not numbered.
                // Example: with a pickup and tuplet measures at 0, 1 and 5, measures 1 and 5 get 1
                // and 2 and measure 0 gets 0.
                boolean inSwingRange = swingMeasure != null && i >= pickupIndex;
                if (inSwingRange) {
                    ++currentEndingNumber;
                }

                // The marker comes from the first staff where the tuplet was found, with null read
                // as empty; measures outside the numbering get null.
                String endingLabel = inSwingRange
                        ? (swingMeasure.marker != null ? swingMeasure.marker : "")
                        : null;

                it = this.tracks.iterator();

                while (it.hasNext()) {
                    Staff staff = (Staff) it.next();
                    if (i < staff.bars.size()) {
                        Measure currentMeasure = staff.bars.get(i);
                        currentMeasure.endingNumber = inSwingRange ? currentEndingNumber : 0;
                        currentMeasure.marker = endingLabel;
                    }
                }
            }

        }
    }

    /**
     * Writes the song as XML text. Attributes at their default values are left out, text goes
     * through AppUtils.escapeHtml, and numbers are formatted with Locale.US so decimals use a
     * point. While a range is split off, the work goes through runPreservingRange with a
     * TaskRunnable, and the method returns what that task leaves in the one-element array.
     */
    public final String toXml() {
        if (this.hasSavedState()) {
            String[] out = new String[]{null};
            this.runPreservingRange(new TaskRunnable(this, out, false, 11));
            return out[0];
        } else {
            // Sets the song's own note space to 20 before writing, so the note-space written is 20
            // every time.
            this.format.right = 20.0F;
            StringBuilder xml = new StringBuilder();
            String escapedName = AppUtils.escapeHtml(this.name, true);
            String swingTag = "";
            // Swing modes other than EIGHTH and SIXTEENTH are written as off.
            if (this.getSwing() != QuantizeMode.OFF) {
                QuantizeMode swingMode = this.getSwing();
                swingTag = String.format(Locale.US, " swing=\"%s\" swing-ratio=\"%d\"",
                        swingMode == QuantizeMode.EIGHTH ? "eighth"
                                : swingMode == QuantizeMode.SIXTEENTH ? "sixteenth" : "off",
                        this.swingRatio);
            }

            String chordVolumeAttr = "";
            if (this.chordVolume != 100) {
                chordVolumeAttr = String.format(Locale.US, " chord-volume=\"%d\"", this.chordVolume);
            }

            // master-volume goes into the same attribute string, after chord-volume.
            if (this.masterVolume != 100) {
                chordVolumeAttr = chordVolumeAttr + String.format(Locale.US, " master-volume=\"%d\"", this.masterVolume);
            }

            // The arguments must stay in the order of the placeholders; swingTag and
            // chordVolumeAttr fill the two bare string slots just before tone.
            String header = String.format(
                    Locale.US,
                    "<song version=\"%s\" name=\"%s\" platform=\"Android\" app-version=\"12.2\" tempo=\"%d\" show-track-names=\"%s\" show-tempo=\"%s\" tempo-text=\"%s\" staff-splitting=\"%s\" use-concert-pitch=\"%s\" use-pickup-measure=\"%s\"%s%s tone=\"%s\">",
                    this.version,
                    escapedName,
                    this.tempo,
                    this.showTrackNames ? "true" : "false",
                    this.showTempo ? "true" : "false",
                    AppUtils.escapeHtml(this.tempoText, true),
                    this.staffSplitting ? "true" : "false",
                    this.useConcertPitch ? "true" : "false",
                    this.usePickupMeasure ? "true" : "false",
                    swingTag,
                    chordVolumeAttr,
                    SongFileUtils.keySignatureToString(this.accidentals));
            xml.append(header);
            // extraInfo and composerNote are escaped with the flag false, while the footer and
            // every attribute text use true.
            if (this.extraInfo != null && this.extraInfo.length() > 0) {
                xml.append(
                        String.format(Locale.US, "\n\t<extra-info>%s</extra-info>", AppUtils.escapeHtml(this.extraInfo, false)));
            }

            if (this.composerNote != null && this.composerNote.length() > 0) {
                xml.append(String.format(
                        Locale.US, "\n\t<composer-note>%s</composer-note>", AppUtils.escapeHtml(this.composerNote, false)));
            }

            if (this.footer != null && this.footer.length() > 0) {
                xml.append(String.format(Locale.US, "\n\t<footer>%s</footer>", AppUtils.escapeHtml(this.footer, true)));
            }

            // A dotted time signature adds use-text-indicator; each measure's time signature below
            // is written the same way.
            if (this.timeSignature.dotted) {
                xml.append(String.format(
                        Locale.US,
                        "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" use-text-indicator=\"true\" />",
                        this.timeSignature.numerator,
                        this.timeSignature.denominator));
            } else {
                xml.append(String.format(
                        Locale.US,
                        "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" />",
                        this.timeSignature.numerator,
                        this.timeSignature.denominator));
            }

            if (this.pickupTimeSignature != null) {
                xml.append(String.format(
                        Locale.US,
                        "\n\t<pickup-time-signature numerator=\"%d\" denominator=\"%d\" />",
                        this.pickupTimeSignature.numerator,
                        this.pickupTimeSignature.denominator));
            }

            // The accompaniment element is written only when a tied staff exists, so settings on a
            // song without one are not saved.
            if (this.accompaniment != null && this.hasAccompanimentTrack()) {
                xml.append("\n");
                SongSettings settings = this.accompaniment;
                String accompanimentXml = "\t<accompaniment style=\"" + settings.style
                        + "\" harmony=\"" + settings.feel
                        + "\" density=\"" + settings.density
                        + "\" instruments=\"" + SongSettings.join(settings.instruments)
                        + "\" volume=\"" + settings.velocity
                        + "\" show-list=\"" + (settings.shuffle ? "true" : "false")
                        + "\" same-volume=\"" + (settings.enabled ? "true" : "false") + "\"";
                // loop is written as bass-octave-down; prepareAccompaniment sets it once it has
                // raised the tied bass staves.
                if (settings.loop) {
                    accompanimentXml = accompanimentXml.concat(" bass-octave-down=\"true\"");
                }

                if (settings.fadeType != null) {
                    accompanimentXml = accompanimentXml + " ending=\"" + settings.fadeType + "\"";
                }

                // With sections the element is left open and gets one accompaniment-section per
                // map entry, in the map's key order, each with density and instruments only when
                // they are set.
                if (settings.sections.isEmpty()) {
                    accompanimentXml = accompanimentXml + " />";
                } else {
                    StringBuilder sectionsXml = new StringBuilder(accompanimentXml);
                    sectionsXml.append(">");
                    for (Integer number : (Set<Integer>) settings.sections.keySet()) {
                        PatternSetting section = (PatternSetting) settings.sections.get(number);
                        sectionsXml.append("\n\t\t<accompaniment-section number=\"" + number + "\"");
                        if (section.density != null) {
                            sectionsXml.append(" density=\"").append(section.density).append("\"");
                        }

                        if (section.items != null) {
                            sectionsXml.append(" instruments=\"")
                                    .append(SongSettings.join(section.items)).append("\"");
                        }

                        sectionsXml.append(" />");
                    }

                    accompanimentXml = sectionsXml.append("\n\t</accompaniment>").toString();
                }

                xml.append(accompanimentXml);
            }

            // Audio tracks write volume and pan only when they differ from 100 and 0; each clip
            // writes file, name, start, offset, length and file frames, then gain, fades, mute,
            // take group, tempo, fixed speed and pitch only when set.
            if (!this.audioTracks.isEmpty()) {
                xml.append("\n\t<audio-tracks>");
                Iterator audioIt = this.audioTracks.iterator();

                while (audioIt.hasNext()) {
                    Track2 track = (Track2) audioIt.next();
                    StringBuilder trackXml = new StringBuilder();
                    trackXml.append(
                            String.format(Locale.US, "\n\t\t<audio-track name=\"%s\"", AppUtils.escapeHtml(track.name, true)));
                    if (track.volume != 100) {
                        trackXml.append(String.format(Locale.US, " volume=\"%d\"", track.volume));
                    }

                    if (track.pan != 0) {
                        trackXml.append(String.format(Locale.US, " pan=\"%d\"", track.pan));
                    }

                    trackXml.append(">");
                    Iterator clipIt = track.clips.iterator();

                    while (clipIt.hasNext()) {
                        AudioClip clip = (AudioClip) clipIt.next();
                        trackXml.append("\n\t\t\t");
                        StringBuilder clipXml = new StringBuilder();
                        clipXml.append("<clip file=\"").append(AppUtils.escapeHtml(clip.file, true))
                                .append("\" name=\"").append(AppUtils.escapeHtml(clip.name, true))
                                .append("\" start=\"").append(clip.start)
                                .append("\" offset=\"").append(clip.offset)
                                .append("\" length=\"").append(clip.length)
                                .append("\" file-frames=\"").append(clip.fileFrames).append("\"");
                        if (clip.gain != 0) {
                            clipXml.append(" gain=\"").append(clip.gain).append("\"");
                        }

                        if (clip.fadeIn > 0) {
                            clipXml.append(" fade-in=\"").append(clip.fadeIn).append("\"");
                        }

                        if (clip.fadeOut > 0) {
                            clipXml.append(" fade-out=\"").append(clip.fadeOut).append("\"");
                        }

                        if (clip.muted) {
                            clipXml.append(" muted=\"true\"");
                        }

                        if (clip.takeGroup != null && clip.takeGroup.length() > 0) {
                            clipXml.append(" take-group=\"");
                            clipXml.append(AppUtils.escapeHtml(clip.takeGroup, true));
                            clipXml.append("\"");
                        }

                        // Example: a tempo of 120.5 is written as 120.5 and 120.0 as 120; a tempo
                        // of 0 or less is left out.
                        if (clip.tempo > 0.0) {
                            // Three decimals without trailing zeros.
                            String tempoValue = String.format(Locale.US, "%.3f", Double.valueOf(clip.tempo));
                            while (tempoValue.endsWith("0")) {
                                tempoValue = tempoValue.substring(0, tempoValue.length() - 1);
                            }

                            if (tempoValue.endsWith(".")) {
                                tempoValue = tempoValue.substring(0, tempoValue.length() - 1);
                            }

                            clipXml.append(" tempo=\"");
                            clipXml.append(tempoValue);
                            clipXml.append("\"");
                        }

                        if (clip.fixedSpeed) {
                            clipXml.append(" fixed-speed=\"true\"");
                        }

                        if (clip.pitch != 0) {
                            clipXml.append(" pitch=\"").append(clip.pitch).append("\"");
                        }

                        trackXml.append(clipXml.append("/>").toString());
                    }

                    trackXml.append(AutomationLane.toXmlAll(track.sends));
                    // isFull gates the effects block; its reverb send comes from level for audio
                    // tracks, from gain for MIDI tracks and from volume for staves.
                    if (track.isFull()) {
                        trackXml.append(String.format(Locale.US, "\n\t\t\t<effects reverb-send=\"%d\">", track.level));
                        Iterator efxIt = track.automation.iterator();

                        while (efxIt.hasNext()) {
                            EffectInsert efx = (EffectInsert) efxIt.next();
                            trackXml.append("\n\t\t\t\t").append(efx.toXml());
                        }

                        trackXml.append("\n\t\t\t</effects>");
                    }

                    trackXml.append("\n\t\t</audio-track>");
                    xml.append(trackXml);
                }

                xml.append("\n\t</audio-tracks>");
            }

            if (!this.midiTracks.isEmpty()) {
                xml.append("\n\t<midi-tracks>");
                Iterator midiIt = this.midiTracks.iterator();

                while (midiIt.hasNext()) {
                    Track track = (Track) midiIt.next();
                    StringBuilder trackXml = new StringBuilder();
                    trackXml.append(String.format(Locale.US, "\n\t\t<midi-track name=\"%s\"", AppUtils.escapeHtml(track.name, true)));
                    trackXml.append(String.format(Locale.US, " instrument-id=\"%d\"", track.instrument.midiProgram));
                    if (track.sound != 0) {
                        trackXml.append(String.format(Locale.US, " sound=\"%d\"", track.sound));
                    }

                    // A sound bank is written only together with a positive bank sound.
                    if (track.soundBank != null && track.bankSound > 0) {
                        trackXml.append(
                                String.format(Locale.US, " sound-bank=\"%s\" bank-sound=\"%d\"", AppUtils.escapeHtml(track.soundBank, true), track.bankSound));
                    }

                    if (track.volume != 100) {
                        trackXml.append(String.format(Locale.US, " volume=\"%d\"", track.volume));
                    }

                    if (track.pan != 0) {
                        trackXml.append(String.format(Locale.US, " pan=\"%d\"", track.pan));
                    }

                    if (track.transpose != 0) {
                        trackXml.append(String.format(Locale.US, " transpose=\"%d\"", track.transpose));
                    }

                    if (track.velocityScale != 100) {
                        trackXml.append(String.format(Locale.US, " velocity=\"%d\"", track.velocityScale));
                    }

                    if (track.length != 100) {
                        trackXml.append(String.format(Locale.US, " length=\"%d\"", track.length));
                    }

                    // swing is written only when it is off.
                    if (!track.swing) {
                        trackXml.append(" swing=\"false\"");
                    }

                    // drum-toms is written only for values 1 to 5.
                    if (track.drumToms >= 1 && track.drumToms <= 5) {
                        trackXml.append(String.format(Locale.US, " drum-toms=\"%d\"", track.drumToms));
                    }

                    trackXml.append(">");
                    Iterator clipIt = track.clips.iterator();

                    while (clipIt.hasNext()) {
                        Clip clip = (Clip) clipIt.next();
                        trackXml.append("\n\t\t\t");
                        StringBuilder clipXml = new StringBuilder();
                        clipXml.append(
                                String.format(Locale.US, "<midi-clip name=\"%s\"", AppUtils.escapeHtml(clip.name, true)));
                        clipXml.append(String.format(Locale.US, " start=\"%d\" length=\"%d\"", clip.start, clip.length));
                        if (clip.offset > 0L) {
                            clipXml.append(" offset=\"" + clip.offset + "\"");
                        }

                        if (clip.muted) {
                            clipXml.append(" muted=\"true\"");
                        }

                        if (clip.takeGroup != null && clip.takeGroup.length() > 0) {
                            clipXml.append(String.format(Locale.US, " take-group=\"%s\"", AppUtils.escapeHtml(clip.takeGroup, true)));
                        }

                        if (clip.transpose != 0) {
                            clipXml.append(String.format(Locale.US, " transpose=\"%d\"", clip.transpose));
                        }

                        if (clip.velocity != 100) {
                            clipXml.append(String.format(Locale.US, " velocity=\"%d\"", clip.velocity));
                        }

                        if (clip.loopId != null && clip.loopId.length() > 0) {
                            clipXml.append(String.format(Locale.US, " loop-id=\"%s\"", AppUtils.escapeHtml(clip.loopId, true)));
                        }

                        clipXml.append(">");
                        Iterator eventIt = clip.events.iterator();

                        while (eventIt.hasNext()) {
                            NoteEvent e = (NoteEvent) eventIt.next();
                            clipXml.append("\n\t\t\t\t");
                            // Each note event writes its tick, duration, pitch and velocity as t,
                            // d, k and v, plus c for a non-zero channel.
                            StringBuilder eventXml = new StringBuilder("<n t=\"" + e.tick + "\" d=\"" + e.duration
                                    + "\" k=\"" + e.pitch + "\" v=\"" + e.velocity + "\"");
                            if (e.channel != 0) {
                                eventXml.append(" c=\"").append(e.channel).append("\"");
                            }

                            clipXml.append(eventXml.append("/>").toString());
                        }

                        // Control messages follow the notes as c elements with tick, status and
                        // both data bytes.
                        eventIt = clip.controls.iterator();

                        while (eventIt.hasNext()) {
                            MidiMessage c = (MidiMessage) eventIt.next();
                            clipXml.append("\n\t\t\t\t");
                            clipXml.append("<c t=\"" + c.tick + "\" s=\"" + c.status + "\" a=\"" + c.data1
                                    + "\" b=\"" + c.data2 + "\"/>");
                        }

                        clipXml.append("\n\t\t\t</midi-clip>");
                        trackXml.append(clipXml);
                    }

                    trackXml.append(AutomationLane.toXmlAll(track.effects));
                    if (track.isFull()) {
                        trackXml.append(String.format(Locale.US, "\n\t\t\t<effects reverb-send=\"%d\">", track.gain));
                        Iterator efxIt = track.automation.iterator();

                        while (efxIt.hasNext()) {
                            EffectInsert efx = (EffectInsert) efxIt.next();
                            trackXml.append("\n\t\t\t\t").append(efx.toXml());
                        }

                        trackXml.append("\n\t\t\t</effects>");
                    }

                    trackXml.append("\n\t\t</midi-track>");
                    xml.append(trackXml);
                }

                xml.append("\n\t</midi-tracks>");
            }

            MasterPreset master = this.masterSettings;
            String masterXml;
            // The master element is left out when EffectInsert.sameParams finds the bands equal to
            // an empty list, limiter gain and ceiling are 0, reverb mode is -1, reverb size and
            // level are 100, and pre-delay is 0.
            if (EffectInsert.sameParams(new ArrayList<>(), master.bands) && master.limiterGain == 0
                    && master.ceiling == 0 && master.reverbMode == -1 && master.reverbSize == 100
                    && master.reverbPreDelay == 0 && master.reverbLevel == 100) {
                masterXml = "";
            } else {
                StringBuilder masterBuilder = new StringBuilder("\n\t<master");
                if (master.limiterGain != 0) {
                    masterBuilder.append(String.format(Locale.US, " limiter-gain=\"%d\"", master.limiterGain));
                }

                if (master.ceiling != 0) {
                    masterBuilder.append(String.format(Locale.US, " ceiling=\"%d\"", master.ceiling));
                }

                if (master.reverbMode != -1) {
                    masterBuilder.append(" reverb=\"");
                    // The reverb mode is clamped to 0..2 before indexing REVERB_MODES.
                    masterBuilder.append(MasterPreset.REVERB_MODES[Math.max(0, Math.min(2, master.reverbMode))]);
                    masterBuilder.append("\"");
                }

                if (master.reverbSize != 100) {
                    masterBuilder.append(String.format(Locale.US, " reverb-size=\"%d\"", master.reverbSize));
                }

                if (master.reverbPreDelay != 0) {
                    masterBuilder.append(String.format(Locale.US, " reverb-pre-delay=\"%d\"", master.reverbPreDelay));
                }

                if (master.reverbLevel != 100) {
                    masterBuilder.append(String.format(Locale.US, " reverb-level=\"%d\"", master.reverbLevel));
                }

                if (master.bands.isEmpty()) {
                    masterXml = masterBuilder.append("/>").toString();
                } else {
                    masterBuilder.append(">");
                    Iterator efxIt = master.bands.iterator();

                    while (efxIt.hasNext()) {
                        EffectInsert efx = (EffectInsert) efxIt.next();
                        masterBuilder.append("\n\t\t");
                        masterBuilder.append(efx.toXml());
                    }

                    masterXml = masterBuilder.append("\n\t</master>").toString();
                }
            }

            xml.append(masterXml);

            xml.append("\n\t<song-format>");
            // %f writes each float with six decimals.
            xml.append(String.format(Locale.US, "\n\t\t<lyric-font-size>%f</lyric-font-size>", this.format.left));
            xml.append(String.format(Locale.US, "\n\t\t<chord-font-size>%f</chord-font-size>", this.format.top));
            xml.append(String.format(Locale.US, "\n\t\t<staff-size>%f</staff-size>", this.format.height));
            xml.append(String.format(Locale.US, "\n\t\t<staff-height>%f</staff-height>", this.format.baseline));
            xml.append(String.format(Locale.US, "\n\t\t<quarter-note-space>%f</quarter-note-space>", this.format.bottom));
            xml.append(String.format(Locale.US, "\n\t\t<note-space>%f</note-space>", this.format.right));
            xml.append(String.format(
                    Locale.US,
                    "\n\t\t<beaming-time-signature numerator=\"%d\" denominator=\"%d\" />",
                    this.format.style.numerator,
                    this.format.style.denominator));
            xml.append("\n\t</song-format>");
            xml.append("\n\t<tracks>");
            Iterator trackIt = this.tracks.iterator();

            while (trackIt.hasNext()) {
                Staff staff = (Staff) trackIt.next();
                xml.append("\n");
                // A missing label or marking is filled from InstrumentTables on the staff itself
                // while writing.
                if (staff.label == null) {
                    staff.label = InstrumentTables.getShortName(staff.instrument);
                }

                if (staff.marking == null) {
                    staff.marking = InstrumentTables.getAbbreviation(staff.instrument);
                }

                StringBuilder trackXml = new StringBuilder();
                // Staff attributes differ from their field names: velocity is written as volume,
                // detune as pan, visible as shown, tied as split-to-accompany, transposition as
                // sound, stringCount as drum-toms and selected as drum-split.
                String trackAttrs = "";

                if (staff.velocity != 100) {
                    trackAttrs = trackAttrs + String.format(Locale.US, " volume=\"%d\"", staff.velocity);
                }

                if (staff.detune != 0) {
                    trackAttrs = trackAttrs + String.format(Locale.US, " pan=\"%d\"", staff.detune);
                }

                if (!staff.visible) {
                    trackAttrs = trackAttrs + " shown=\"false\"";
                }

                if (staff.tied) {
                    trackAttrs = trackAttrs + " split-to-accompany=\"true\"";
                }

                if (staff.transposition != 0) {
                    trackAttrs = trackAttrs + String.format(Locale.US, " sound=\"%d\"", staff.transposition);
                }

                if (staff.layerSound != 0) {
                    trackAttrs = trackAttrs + String.format(
                            Locale.US, " layer-sound=\"%d\" layer-volume=\"%d\"", staff.layerSound, staff.layerVolume);
                }

                if (staff.capo > 0) {
                    trackAttrs = trackAttrs + String.format(Locale.US, " capo=\"%d\"", staff.capo);
                }

                if (staff.tuning != null) {
                    trackAttrs = trackAttrs + String.format(Locale.US, " tuning=\"%s\"", staff.tuning);
                }

                if (staff.repeatCount != 0 && staff.repeatCount != 1) {
                    String tabMode;
                    switch (DurationKind.ordinalOf(staff.repeatCount)) {
                        case 1:
                            tabMode = "both";
                            break;
                        case 2:
                            tabMode = "only";
                            break;
                        default:
                            tabMode = null;
                    }

                    trackAttrs = trackAttrs + String.format(Locale.US, " tab=\"%s\"", tabMode);
                }

                if (staff.stringCount > 0) {
                    trackAttrs = trackAttrs + String.format(Locale.US, " drum-toms=\"%d\"", staff.stringCount);
                }

                if (staff.selected) {
                    trackAttrs = trackAttrs + " drum-split=\"true\"";
                }

                // Here too the names differ: accented is written as is-accompany, stemsUp as
                // two-layer-mode, index as transposing-semitone and octaveShift as note-name-mode,
                // followed by the optional attributes gathered above.
                trackXml.append(
                        String.format(
                                Locale.US,
                                "\t\t<track clef=\"%s\" instrument=\"%s\" instrument-id=\"%d\" tone=\"%s\" is-accompany=\"%s\" two-layer-mode=\"%s\" transposing-semitone=\"%d\" instrument-name=\"%s\" instrument-abbr=\"%s\" note-name-mode=\"%d\"%s>",
                                SongFileUtils.clefToString(staff.clef),
                                InstrumentTables.getShortName(staff.instrument),
                                staff.instrument.midiProgram,
                                SongFileUtils.keySignatureToString(staff.keySignature),
                                staff.accented ? "true" : "false",
                                staff.stemsUp ? "true" : "false",
                                staff.index,
                                AppUtils.escapeHtml(staff.label, true),
                                AppUtils.escapeHtml(staff.marking, true),
                                staff.octaveShift,
                                trackAttrs));
                if (staff.isFull()) {
                    trackXml.append(
                            String.format(Locale.US, "\n\t\t\t<effects reverb-send=\"%d\">", staff.volume));
                    Iterator efxIt = staff.effects.iterator();

                    while (efxIt.hasNext()) {
                        EffectInsert efx = (EffectInsert) efxIt.next();
                        trackXml.append("\n\t\t\t\t").append(efx.toXml());
                    }

                    trackXml.append("\n\t\t\t</effects>");
                }

                trackXml.append(AutomationLane.toXmlAll(staff.lyricLines));
                trackXml.append("\n\t\t\t<measures>");
                Iterator measureIt = staff.bars.iterator();

                while (measureIt.hasNext()) {
                    Measure currentMeasure = (Measure) measureIt.next();
                    trackXml.append("\n");
                    StringBuilder measureXml = new StringBuilder();
                    String markerName;
                    String repeatMeasure = "";
                    String repeatText = "";
                    String measureUserAddedString = "";
                    String lineBreakString = "";
                    String strBeamGroup = "";
                    String accompFillType = "";
                    // Measure fields map to attributes by other names: title to marker, playable
                    // to repeat-measure, lyric to rehearsal-mark, hidden to user-added, ghost to
                    // line-break, width to tempo and staffType to clef.
                    markerName = currentMeasure.title == null
                            ? ""
                            : AppUtils.escapeHtml(currentMeasure.title, true);
                    if (currentMeasure.playable) {
                        repeatMeasure = " repeat-measure=\"true\"";
                    }

                    if (currentMeasure.lyric != null && currentMeasure.lyric.length() > 0) {
                        repeatText = String.format(
                                Locale.US, " rehearsal-mark=\"%s\"", AppUtils.escapeHtml(currentMeasure.lyric, true));
                    }

                    if (currentMeasure.hidden) {
                        measureUserAddedString = " user-added=\"true\"";
                    }

                    if (currentMeasure.ghost) {
                        lineBreakString = " line-break=\"true\"";
                    }

                    // beamGrouping ordinals 1 to 3 are written by name as swing-mark; NONE and
                    // null leave the attribute out.
                    if (currentMeasure.beamGrouping != null && currentMeasure.beamGrouping != BeamGrouping.NONE) {
                        int grouping = currentMeasure.beamGrouping.ordinal();
                        strBeamGroup = String.format(
                                Locale.US,
                                " swing-mark=\"%s\"",
                                grouping == 1 ? "straight"
                                        : grouping == 2 ? "eighth"
                                        : grouping == 3 ? "sixteenth" : "");
                    }

                    // The accompaniment mark is whatever FillType.toText gives for the measure's
                    // clef field, and is left out when that is null.
                    if (FillType.toText(currentMeasure.clef) != null) {
                        accompFillType = String.format(
                                Locale.US,
                                " accompaniment-mark=\"%s\"",
                                FillType.toText(currentMeasure.clef));
                    }

                    String endingString = "";
                    // Only measures with endingNumber above 0, as syncSwingMarks numbers them, get
                    // a section number and name.
                    if (currentMeasure.endingNumber > 0) {
                        String marker = currentMeasure.marker != null ? currentMeasure.marker : "";
                        endingString = String.format(
                                Locale.US,
                                " section-number=\"%d\" section-name=\"%s\"",
                                currentMeasure.endingNumber,
                                AppUtils.escapeHtml(marker, true));
                    }

                    String repeatDirection;
                    // The direction comes from DurationKind.ordinalOf(beats), not from beats
                    // itself; ordinals above 10 write an empty string.
                    switch (DurationKind.ordinalOf(currentMeasure.beats)) {
                        case 0:
                            repeatDirection = "none";
                            break;
                        case 1:
                            repeatDirection = "segno";
                            break;
                        case 2:
                            repeatDirection = "coda";
                            break;
                        case 3:
                            repeatDirection = "to coda";
                            break;
                        case 4:
                            repeatDirection = "fine";
                            break;
                        case 5:
                            repeatDirection = "da capo";
                            break;
                        case 6:
                            repeatDirection = "da segno";
                            break;
                        case 7:
                            repeatDirection = "DC al fine";
                            break;
                        case 8:
                            repeatDirection = "DS al fine";
                            break;
                        case 9:
                            repeatDirection = "DC al coda";
                            break;
                        case 10:
                            repeatDirection = "DS al coda";
                            break;
                        default:
                            repeatDirection = "";
                            break;
                    }

                    int endingKind = DurationKind.ordinalOf(currentMeasure.beatUnit);
                    String ending = endingKind == 0 ? "none"
                            : endingKind == 1 ? "first"
                            : endingKind == 2 ? "second" : "";
                    int barLineKind = currentMeasure.barline.ordinal();
                    String barLine = barLineKind == 0 ? "single"
                            : barLineKind == 1 ? "double"
                            : barLineKind == 2 ? "final" : "";

                    measureXml.append(
                            String.format(
                                    Locale.US,
                                    "\t\t\t\t<measure clef=\"%s\" tone=\"%s\" tempo=\"%d\" marker=\"%s\" is-repeat-begin=\"%s\" is-repeat-end=\"%s\" repeat-direction=\"%s\" ending=\"%s\" bar-line=\"%s\"%s%s%s%s%s%s%s>",
                                    SongFileUtils.clefToString(currentMeasure.staffType),
                                    SongFileUtils.keySignatureToString(currentMeasure.accidentals),
                                    currentMeasure.width,
                                    markerName,
                                    currentMeasure.repeatStart ? "true" : "false",
                                    currentMeasure.repeatEnd ? "true" : "false",
                                    repeatDirection,
                                    ending,
                                    barLine,
                                    repeatMeasure,
                                    repeatText,
                                    measureUserAddedString,
                                    lineBreakString,
                                    strBeamGroup,
                                    accompFillType,
                                    endingString));
                    if (currentMeasure.timeSignature.dotted) {
                        measureXml.append(String.format(
                                Locale.US,
                                "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" use-text-indicator=\"true\" />",
                                currentMeasure.timeSignature.numerator,
                                currentMeasure.timeSignature.denominator));
                    } else {
                        measureXml.append(String.format(
                                Locale.US,
                                "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" />",
                                currentMeasure.timeSignature.numerator,
                                currentMeasure.timeSignature.denominator));
                    }

                    measureXml.append(
                            String.format(
                                    Locale.US,
                                    "\n\t\t\t\t\t<beaming-time-signature numerator=\"%d\" denominator=\"%d\" />",
                                    currentMeasure.measureLength.numerator,
                                    currentMeasure.measureLength.denominator));
                    measureXml.append("\n\t\t\t\t\t<note-stops>");
                    Iterator noteIt = currentMeasure.notes.iterator();

                    while (noteIt.hasNext()) {
                        Chord chord = (Chord) noteIt.next();
                        // Both voices are written with the same flag, true when the measure's
                        // staffType is Mood.NEUTRAL.
                        measureXml.append("\n").append(chord.toXml(currentMeasure.staffType == Mood.NEUTRAL));
                    }

                    measureXml.append("\n\t\t\t\t\t</note-stops>");
                    measureXml.append("\n\t\t\t\t\t<note-stops-2>");
                    noteIt = currentMeasure.auxNotes.iterator();

                    while (noteIt.hasNext()) {
                        Chord chord = (Chord) noteIt.next();
                        measureXml.append("\n").append(chord.toXml(currentMeasure.staffType == Mood.NEUTRAL));
                    }

                    measureXml.append("\n\t\t\t\t\t</note-stops-2>");
                    if (currentMeasure.ornaments != null && currentMeasure.ornaments.size() > 0) {
                        measureXml.append("\n\t\t\t\t\t<floating-chords>");
                        Iterator chordIt = currentMeasure.ornaments.iterator();

                        while (chordIt.hasNext()) {
                            ChordSymbol chordSymbol = (ChordSymbol) chordIt.next();
                            measureXml.append("\n").append(chordSymbol.toMusicXml());
                        }

                        measureXml.append("\n\t\t\t\t\t</floating-chords>");
                    }

                    measureXml.append("\n\t\t\t\t</measure>");
                    trackXml.append(measureXml);
                }

                trackXml.append("\n\t\t\t</measures>\n\t\t</track>");
                xml.append(trackXml);
            }

            xml.append("\n\t</tracks>\n</song>");
            return xml.toString();
        }
    }

    /**
     * Brings a loaded song up to the current format and normalizes it. A song without a version
     * only gets fixFormatSizes and version 4.3. Otherwise steps run by parsed version, then every
     * song has its pickup flag, swing marks, trailing empty bars, a lone piano staff, staff
     * defaults, missing bar time signatures, chords past a bar's length and audio clip tempos put
     * in order.
     */
    public final void upgradeFormat() {
        if (this.version == null) {
            this.fixFormatSizes();
            this.version = "4.3";
        } else {
            // Float.parseFloat throws NumberFormatException for a version that isn't a number.
            float ver = Float.parseFloat(this.version);
            // Before 4.1: a chord font size under 9 becomes 10, and tempo display is turned on.
            if (ver < 4.1F) {
                if (this.format.top < 9.0F) {
                    this.format.top = 10.0F;
                }

                this.showTempo = true;
            }

            Iterator it;
            // Before 4.2: in both voices each chord's dotCount becomes 2 when tied, else 1, and
            // tupletCount 2 when tremolo, else 1.
            if (ver < 4.2F) {
                for (it = this.tracks.iterator(); it.hasNext(); ) {
                    Staff t = (Staff) it.next();
                    Iterator it2 = t.bars.iterator();

                    while (it2.hasNext()) {
                        Measure m = (Measure) it2.next();
                        Iterator it3 = m.notes.iterator();

                        while (it3.hasNext()) {
                            Chord n = (Chord) it3.next();
                            n.dotCount = n.tied ? 2 : 1;
                            n.tupletCount = n.tremolo ? 2 : 1;
                        }

                        it3 = m.auxNotes.iterator();

                        while (it3.hasNext()) {
                            Chord n2 = (Chord) it3.next();
                            n2.dotCount = n2.tied ? 2 : 1;
                            n2.tupletCount = n2.tremolo ? 2 : 1;
                        }
                    }
                }
            }

            // The version string is set only here, so a song at 4.3 or later keeps its own.
            if (ver < 4.3F) {
                this.fixFormatSizes();
                this.version = "4.3";
            }

            // usePickupMeasure is cleared when no pickup time signature was loaded.
            if (this.pickupTimeSignature == null) {
                this.usePickupMeasure = false;
            }

            this.syncSwingMarks();
            Localization.expandBarsIfNeeded(this);
            // padMeasures(false) counts hidden measures as content, so they stay.
            this.padMeasures(false);
            // A song with one piano staff gets an instrument by clef: Mood.G gives VIOLIN, Mood.F
            // gives CELLO, any other clef VIOLA, and the accented flag is cleared.
            if (this.tracks.size() == 1) {
                Staff onlyStaff = this.tracks.get(0);
                if (onlyStaff.instrument == Instrument.PIANO) {
                    Mood cl = onlyStaff.clef;
                    onlyStaff.instrument = cl == Mood.G ? Instrument.VIOLIN : cl == Mood.F ? Instrument.CELLO : Instrument.VIOLA;
                    onlyStaff.accented = false;
                }
            }

            for (it = this.tracks.iterator(); it.hasNext(); ) {
                Staff staff = (Staff) it.next();
                if (staff.keySignature == null) {
                    staff.keySignature = this.accidentals != null ? this.accidentals : KeySignature.NO_ACCIDENTALS;
                }

                if (staff.label == null) {
                    staff.label = InstrumentTables.getShortName(staff.instrument);
                }

                if (staff.marking == null) {
                    staff.marking = InstrumentTables.getAbbreviation(staff.instrument);
                }

                // stemsUp is set on every staff, whatever was loaded.
                staff.stemsUp = true;

                for (int i = 0; i < staff.bars.size(); ++i) {
                    Measure bar = staff.bars.get(i);
                    // A bar without a time signature takes it, with its measureLength, from
                    // another staff's bar at the same index; when several staves have one, the
                    // last in order wins.
                    if (bar.timeSignature == null) {
                        Iterator it3 = this.tracks.iterator();

                        while (it3.hasNext()) {
                            Staff other = (Staff) it3.next();
                            if (other != staff && other.bars.size() > i) {
                                Measure otherBar = other.bars.get(i);
                                if (otherBar.timeSignature != null) {
                                    bar.timeSignature = otherBar.timeSignature;
                                    bar.measureLength = otherBar.measureLength;
                                }
                            }
                        }
                    }

                    // Chords that start at or after the bar's length are dropped from each voice.
                    // Example: chords of 960, 960 and 480 in a 1920-tick bar: the third starts at
                    // 1920 and is removed.
                    int ticks = bar.timeSignature.getTicks();
                    int count = 0;
                    ArrayList removeList = new ArrayList();
                    Iterator it4 = bar.notes.iterator();

                    while (it4.hasNext()) {
                        Chord chord = (Chord) it4.next();
                        if (count >= ticks) {
                            removeList.add(chord);
                        }

                        count += chord.getDurationTicks();
                    }

                    if (removeList.size() > 0) {
                        bar.notes.removeAll(removeList);
                    }

                    count = 0;
                    removeList = new ArrayList();
                    it4 = bar.auxNotes.iterator();

                    while (it4.hasNext()) {
                        Chord chord = (Chord) it4.next();
                        if (count >= ticks) {
                            removeList.add(chord);
                        }

                        count += chord.getDurationTicks();
                    }

                    if (removeList.size() > 0) {
                        bar.auxNotes.removeAll(removeList);
                    }
                }
            }

            Pattern stretchPattern = AudioStretchHelper.stretchedNamePattern;
            boolean needTempos = false;

            for (it = this.audioTracks.iterator(); it.hasNext(); ) {
                Track2 audioTrack = (Track2) it.next();
                Iterator it5 = audioTrack.clips.iterator();

                while (it5.hasNext()) {
                    AudioClip clip = (AudioClip) it5.next();
                    // Audio clips with no tempo that are not fixed speed get the tempo at their
                    // start. The Timeline is built only when some clip needs it.
                    if (clip.tempo <= 0.0 && !clip.fixedSpeed) {
                        needTempos = true;
                    }
                }
            }

            if (needTempos) {
                Timeline mapper = new Timeline(this);

                for (Iterator trackIt = this.audioTracks.iterator(); trackIt.hasNext(); ) {
                    Track2 audioTrack = (Track2) trackIt.next();
                    Iterator it6 = audioTrack.clips.iterator();

                    while (it6.hasNext()) {
                        AudioClip c = (AudioClip) it6.next();
                        if (c.tempo <= 0.0 && !c.fixedSpeed) {
                            // AudioClip.getTempoAt reads the tempo at the clip's start from the
                            // one Timeline built for all the clips.
                            c.setTempo(AudioClip.getTempoAt(c.start, mapper, this));
                        }
                    }
                }
            }

        }
    }

    /**
     * Turns an index in the current staves into a song measure number: adds rangeOffset while a
     * range is split off, then adds 1 more unless the song starts with a shorter measure. Example:
     * index 3 in a range from measure 8 gives 11 with a short first measure and 12 without one.
     */
    public final int adjustIndex(int index) {
        int i = index + (this.savedLeft != null ? this.rangeOffset : 0);
        return this.startsAscending() ? i : i + 1;
    }

    /**
     * Raises the quarter-note space (bottom) when it is below the note space (right), to right
     * times AppSettings.noteSpaceScale cut to an int and clamped to 35..90. Example: right 20 with
     * a scale of 3 gives 60; with a scale of 5 the 100 is cut to 90.
     */
    public final void fixFormatSizes() {
        if (this.format.bottom < this.format.right) {
            int tight = Math.max(35, Math.min(90, (int) (this.format.right * AppSettings.noteSpaceScale)));
            this.format.bottom = tight;
        }

    }

    /**
     * Creates accompaniment settings when a tied staff exists without them, then, once per song,
     * raises every note of tied bass-guitar staves by 7 in both voices. The loop flag records that
     * the raise is done, so a second call changes no pitches; toXml writes that flag as
     * bass-octave-down.
     */
    public final void prepareAccompaniment() {
        if (this.accompaniment == null && this.hasAccompanimentTrack()) {
            this.accompaniment = new SongSettings();
            this.accompaniment.loop = false;
        }

        if (this.accompaniment != null && !this.accompaniment.loop) {
            Iterator it = this.tracks.iterator();

            // Raise the notes of split bass tracks by seven steps, only once per song.
            while (it.hasNext()) {
                Staff t = (Staff) it.next();
                if (!t.tied) {
                    continue;
                }

                if (t.instrument != Instrument.GUITAR_BASS && t.instrument != Instrument.ELECTRIC_GUITAR_BASS) {
                    continue;
                }

                Iterator it2 = t.bars.iterator();

                while (it2.hasNext()) {
                    Measure m = (Measure) it2.next();
                    Iterator it3 = Arrays.asList(new List[]{m.notes, m.auxNotes}).iterator();

                    while (it3.hasNext()) {
                        Iterator it4 = ((List) it3.next()).iterator();

                        while (it4.hasNext()) {
                            Chord n = (Chord) it4.next();
                            Iterator it5 = n.notes.iterator();

                            while (it5.hasNext()) {
                                Note note = (Note) it5.next();
                                // A pitch that would go above 28 is left as it is. Example: 20
                                // becomes 27, while 25 stays 25.
                                int p = note.pitch + 7;
                                if (p <= 28) {
                                    note.pitch = (byte) p;
                                }
                            }
                        }
                    }
                }
            }

            this.accompaniment.loop = true;
        }

    }

    /**
     * True when the song's first measure is shorter than its second. With a saved range, each
     * staff is pieced together from its left part, current bars and right part, and the first two
     * bars of the longest result are compared; fewer than two bars give false.
     */
    public final boolean startsAscending() {
        if (this.savedLeft == null) {
            return this.firstMeasureShorter();
        } else {
            List longest = new ArrayList();

            for (int i = 0; i < this.tracks.size(); ++i) {
                ArrayList pieced = new ArrayList();
                if (i < this.savedLeft.size()) {
                    pieced.addAll((Collection) this.savedLeft.get(i));
                }

                pieced.addAll(this.tracks.get(i).bars);
                if (i < this.savedRight.size()) {
                    pieced.addAll((Collection) this.savedRight.get(i));
                }

                if (pieced.size() > longest.size()) {
                    longest = pieced;
                }
            }

            if (longest.size() < 2) {
                return false;
            } else {
                Measure m0 = (Measure) longest.get(0);
                Measure m1 = (Measure) longest.get(1);
                return m0.timeSignature.getTicks() < m1.timeSignature.getTicks();
            }
        }
    }

    /**
     * Same result as accompanimentStaves: the tied staves in tracks order.
     */
    public final ArrayList getSplitTracks() {
        ArrayList splitTracks = new ArrayList();
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.tied) {
                splitTracks.add(t);
            }
        }

        return splitTracks;
    }

    /**
     * Runs a task on the whole song while a range is split off: the range is committed, the task
     * runs, and each staff is split again with as many bars on the left and right as before, so
     * bars the task added or removed fall inside the range. Without a saved range the task simply
     * runs.
     */
    public final void runPreservingRange(Runnable task) {
        if (this.savedLeft == null) {
            task.run();
        } else {
            int savedRangeStart = this.rangeStart;
            int savedRangeEnd = this.rangeEnd;
            int savedRangeOffset = this.rangeOffset;
            int savedRangeLength = this.rangeLength;
            ArrayList leftBefore = new ArrayList();
            ArrayList rightBefore = new ArrayList();

            for (int i = 0; i < this.tracks.size(); ++i) {
                // Only the sizes of the saved parts are kept, since the task may change the bars
                // themselves.
                leftBefore.add(Integer.valueOf(i < this.savedLeft.size() ? ((List) this.savedLeft.get(i)).size() : 0));
                rightBefore.add(Integer.valueOf(i < this.savedRight.size() ? ((List) this.savedRight.get(i)).size() : 0));
            }

            this.commitSavedState();
            task.run();
            this.savedLeft = new ArrayList();
            this.savedRight = new ArrayList();
            this.savedFlags = new ArrayList();
            int maxRangeLength = 0;

            for (int i = 0; i < this.tracks.size(); ++i) {
                Staff staff = this.tracks.get(i);
                int barCount = staff.bars.size();
                int beforeLeft = leftBefore.size() > i ? (Integer) leftBefore.get(i) : 0;
                int beforeRight = rightBefore.size() > i ? (Integer) rightBefore.get(i) : 0;
                int newLeft = Math.min(beforeLeft, barCount);
                // Example: 2 bars left and 4 right before, 10 bars after the task: left 0..2,
                // range 2..6, right 6..10. A staff with fewer bars than its old left count gets an
                // empty range.
                int newRight = Math.max(newLeft, barCount - beforeRight);
                this.savedLeft.add(new ArrayList(staff.bars.subList(0, newLeft)));
                this.savedRight.add(new ArrayList(staff.bars.subList(newRight, barCount)));
                ArrayList selectedBars = new ArrayList(staff.bars.subList(newLeft, newRight));
                this.savedFlags.add(Boolean.valueOf(!selectedBars.isEmpty()));
                maxRangeLength = Math.max(maxRangeLength, selectedBars.size());
                staff.bars.clear();
                staff.bars.addAll(selectedBars);
            }

            this.rangeStart = savedRangeStart;
            this.rangeEnd = savedRangeEnd;
            this.rangeOffset = savedRangeOffset;
            // rangeLength can only shrink here, to the longest new range.
            this.rangeLength = Math.min(savedRangeLength, maxRangeLength);
            this.savedRepeat = this.usePickupMeasure;
            this.savedPickup = this.pickupTimeSignature;
            // As in selectMeasureRange, a range that doesn't start at measure 0 runs without a
            // pickup; the pickup settings as the task left them are saved for the commit.
            if (savedRangeOffset > 0) {
                this.usePickupMeasure = false;
                this.pickupTimeSignature = null;
            }

        }
    }

    /**
     * Returns Staff.notesInRange(0, lastMeasure) for the staff at that position in altTracks when
     * hideMissing is set, else in tracks.
     */
    public final ArrayList getMeasures(int track, int lastMeasure, boolean hideMissing) {
        return ((Staff) (hideMissing ? this.altTracks
                : this.tracks).get(track)).notesInRange(0, lastMeasure);
    }

    /**
     * Builds a flat copy with repeats and jumps unfolded. Each staff gets, in play order, the bars
     * of computeRows(0, true), empty ones too (they keep their time), so repeated passes are
     * separate Measure objects.
     */
    public final Score copy() {
        Score s = new Score();
        s.name = this.name;
        s.version = this.version;
        s.tempo = this.tempo;
        s.timeSignature = this.timeSignature;
        s.accidentals = this.accidentals;
        s.showTrackNames = this.showTrackNames;
        s.showTempo = this.showTempo;
        s.useConcertPitch = this.useConcertPitch;
        s.swing = this.swing;
        s.swingRatio = this.swingRatio;
        s.masterVolume = this.masterVolume;
        s.audioTracks = Track2.copyAll(this.audioTracks);
        s.midiTracks = Track.copyTracks(this.midiTracks);
        s.masterSettings = new MasterPreset(this.masterSettings);
        // Format sizes are copied except right; pickup settings, text fields, accompaniment and
        // altTracks keep the new song's defaults.
        s.format = new ScoreRect();
        s.format.left = this.format.left;
        s.format.top = this.format.top;
        s.format.bottom = this.format.bottom;
        s.format.height = this.format.height;
        s.format.baseline = this.format.baseline;
        s.format.style = this.format.style;
        // computeRows(0, true) gives each pass through a repeated bar with chords its own Measure
        // object, so the flat staves don't share such bars between passes.
        ArrayList allMeasures = this.computeRows(0, true);

        for (int i = 0; i < this.tracks.size(); ++i) {
            Staff t = this.tracks.get(i);
            Staff st = new Staff();
            s.tracks.add(st);
            st.accented = t.accented;
            st.clef = t.clef;
            st.instrument = t.instrument;
            st.transposition = t.transposition;
            st.layerSound = t.layerSound;
            st.layerVolume = t.layerVolume;
            st.setPan(t.detune);
            st.effects = EffectInsert.copyList(t.effects);
            st.setCount(t.volume);
            st.lyricLines = AutomationLane.copyAll(t.lyricLines);
            st.tied = t.tied;
            st.keySignature = t.keySignature;
            st.index = t.index;
            st.setCapo(t.capo);
            st.setTuning(t.tuning);
            st.setRepeatCount(t.getRepeatCount());
            st.bars = new ArrayList();
            Iterator it = allMeasures.iterator();

            while (it.hasNext()) {
                // Column i of every row is staff i's bar; computeRows fills short staves with
                // silent bars, so every row has a column for each staff.
                st.bars.add((Measure) ((List) it.next()).get(i));
            }
        }

        return s;
    }

    /**
     * Staff with the most bars; the earliest wins a tie, and null comes back when there are no
     * staves.
     */
    public final Staff longestTrack() {
        Staff longest = null;

        for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
            Staff t = (Staff) it.next();
            if (longest == null || t.bars.size() > longest.bars.size()) {
                longest = t;
            }
        }

        return longest;
    }

    /**
     * Staves that are neither accented nor tied, in tracks order.
     */
    public final ArrayList normalTracks() {
        ArrayList normalTracks = new ArrayList();
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (!t.accented && !t.tied) {
                normalTracks.add(t);
            }
        }

        return normalTracks;
    }

    /**
     * Bar before m in the first staff where m has one; when m is a staff's first bar the search
     * goes on in later staves, then ends with null.
     */
    public final Measure previousMeasure(Measure m) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.bars.contains(m)) {
                int i = t.bars.indexOf(m);
                if (i > 0) {
                    return t.bars.get(i - 1);
                }
            }
        }

        return null;
    }

    /**
     * Measure holding n in either voice or in a grace-note list of their chords, searched staff by
     * staff; null when no measure holds it.
     */
    public final Measure findMeasureOfNote(Chord n) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            Iterator it2 = t.bars.iterator();

            while (it2.hasNext()) {
                Measure m = (Measure) it2.next();
                if (m.notes.contains(n) || m.auxNotes.contains(n)) {
                    return m;
                }

                Iterator gn = m.notes.iterator();
                while (gn.hasNext()) {
                    List grace = ((Chord) gn.next()).graceNotes;
                    if (grace != null && grace.contains(n)) {
                        return m;
                    }
                }

                gn = m.auxNotes.iterator();
                while (gn.hasNext()) {
                    List grace = ((Chord) gn.next()).graceNotes;
                    if (grace != null && grace.contains(n)) {
                        return m;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Bar count of the longest staff, 0 when there are no staves.
     */
    public final int measureCount() {
        int maxBarCount = 0;

        for (Iterator it = this.tracks.iterator(); it.hasNext(); ) {
            Staff t = (Staff) it.next();
            maxBarCount = Math.max(maxBarCount, t.bars.size());
        }

        return maxBarCount;
    }

    /** Each staff's last measure (null for a staff without any), taken before its measures change. */
    public final ArrayList lastMeasures() {
        ArrayList result = new ArrayList();
        for (Object o : this.tracks) {
            List bars = ((Staff) o).bars;
            result.add(bars.isEmpty() ? null : bars.get(bars.size() - 1));
        }
        return result;
    }

    /**
     * After measures were added, copied or deleted: the double or final barline that closed each
     * staff (on its last measure from lastMeasures) goes to the staff's last measure now, and the
     * measure that had it keeps a single one.
     */
    public final void moveClosingBarlines(ArrayList lastMeasures) {
        for (int i = 0; i < this.tracks.size() && i < lastMeasures.size(); i++) {
            List bars = this.tracks.get(i).bars;
            Measure closing = (Measure) lastMeasures.get(i);
            // Only a closing measure that is no longer last and has a barline other than single
            // hands it on; an empty staff, or one whose last measure is unchanged, is left as it
            // is.
            if (closing != null && !bars.isEmpty() && bars.get(bars.size() - 1) != closing && closing.barline != BarlineType.BARLINE_SINGLE) {
                ((Measure) bars.get(bars.size() - 1)).barline = closing.barline;
                closing.barline = BarlineType.BARLINE_SINGLE;
            }
        }
    }

    /**
     * Position of m in the first staff that holds it, or -1. buildPlayback uses it to number
     * played rows, where a padding bar made by computeRows gives -1.
     */
    public final int indexOfMeasure(Measure m) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.bars.contains(m)) {
                return t.bars.indexOf(m);
            }
        }

        return -1;
    }

    /**
     * Same search as findMeasureOfNote, returning the bar's index in its staff, or -1.
     */
    public final int measureIndexOfNote(Chord n) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            Iterator it2 = t.bars.iterator();

            while (it2.hasNext()) {
                Measure m = (Measure) it2.next();
                if (m.notes.contains(n) || m.auxNotes.contains(n)) {
                    return t.bars.indexOf(m);
                }

                Iterator n2 = m.notes.iterator();

                while (n2.hasNext()) {
                    Chord n1 = (Chord) n2.next();
                    if (n1.graceNotes != null && n1.graceNotes.contains(n)) {
                        return t.bars.indexOf(m);
                    }
                }

                n2 = m.auxNotes.iterator();

                while (n2.hasNext()) {
                    Chord n1 = (Chord) n2.next();
                    if (n1.graceNotes != null && n1.graceNotes.contains(n)) {
                        return t.bars.indexOf(m);
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Tempo of a measure: the width of the bar at that index in the first staff long enough, else
     * the song tempo.
     */
    public final int tempoAt(int measureIndex) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.bars.size() > measureIndex) {
                return t.bars.get(measureIndex).width;
            }
        }

        return this.tempo;
    }

    /**
     * Time signature of the bar at that index in the first staff long enough; null past every
     * staff's end.
     */
    public final Duration timeSignatureAt(int measureIndex) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.bars.size() > measureIndex) {
                return t.bars.get(measureIndex).timeSignature;
            }
        }

        return null;
    }

    /**
     * Key at a measure index, preferring the staff whose index field is 0; when that staff is too
     * short or gives null, the first staff long enough decides. Null past every staff's end.
     */
    public final KeySignature accidentalsAt(int measureIndex) {
        KeySignature a = null;

        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            if (t.index == 0 && t.bars.size() > measureIndex) {
                a = t.bars.get(measureIndex).getAccidentals();
                break;
            }
        }

        if (a == null) {
            it = this.tracks.iterator();
            while (it.hasNext()) {
                Staff t = (Staff) it.next();
                if (t.bars.size() > measureIndex) {
                    return t.bars.get(measureIndex).getAccidentals();
                }
            }
        }

        return a;
    }

    /**
     * Builds a RangeUpdateTask that changes the key of one measure, or with applyToAll of the run
     * of measures from firstMeasureIndex that are in targetKey, to transposedKey. Each note gets a
     * NoteSpellingEdit with its new pitch and accidental, each chord symbol a ChordEntry with its
     * respelled root and bass, and extras records whether every note could be respelled. Returns
     * null when the index is past the staff's end.
     */
    public final RangeUpdateTask renderNotes(Staff staff, int firstMeasureIndex, boolean applyToAll,
                                             KeySignature targetKey, KeySignature transposedKey, boolean flats,
                                             boolean sharps) {
        int[] nSemitonesTable = Localization.KEY_CIRCLE_PITCHES;
        if (firstMeasureIndex >= staff.bars.size()) {
            return null;
        }

        ArrayList measures = new ArrayList();
        ArrayList notes = new ArrayList();
        // With applyToAll the scan runs to the staff's end, else over one measure; it stops at the
        // first measure whose key is not targetKey.
        int endIndex = applyToAll ? staff.bars.size() : firstMeasureIndex + 1;

        for (int i = firstMeasureIndex; i < endIndex; ++i) {
            Measure m = staff.bars.get(i);
            if (m.getAccidentals() != targetKey) {
                break;
            }

            measures.add(m);
            Iterator it = m.notes.iterator();

            while (it.hasNext()) {
                Chord c = (Chord) it.next();
                notes.addAll(c.notes);
                if (c.graceNotes != null && c.graceNotes.size() > 0) {
                    Iterator it2 = c.graceNotes.iterator();

                    while (it2.hasNext()) {
                        Chord gc = (Chord) it2.next();
                        notes.addAll(gc.notes);
                    }
                }
            }

            it = m.auxNotes.iterator();

            while (it.hasNext()) {
                Chord c = (Chord) it.next();
                notes.addAll(c.notes);
                if (c.graceNotes != null && c.graceNotes.size() > 0) {
                    Iterator it2 = c.graceNotes.iterator();

                    while (it2.hasNext()) {
                        Chord gc = (Chord) it2.next();
                        notes.addAll(gc.notes);
                    }
                }
            }
        }

        Accidental accidental = Localization.getKeyAccidentalType(targetKey);
        // The shift in semitones is Localization.compareKeys of the two keys when flats is set,
        // else 0; with sharps a negative shift moves up an octave, without it a positive one moves
        // down. Example: -3 with sharps becomes 9, and 5 without sharps becomes -7.
        int nSemitones = flats ? Localization.compareKeys(targetKey, transposedKey) : 0;
        if (sharps && nSemitones < 0) {
            nSemitones += 12;
        }

        if (!sharps && nSemitones > 0) {
            nSemitones -= 12;
        }

        // The accidentals are saved before the resolving pass and put back after the respelling,
        // so the notes keep the accidentals they had while the edits carry the new spelling.
        Accidental[] originalAccidentals = new Accidental[notes.size()];

        for (int i = 0; i < notes.size(); ++i) {
            originalAccidentals[i] = ((Note) notes.get(i)).accidental;
        }

        ArrayList degrees = Localization.getKeyDegrees(targetKey);

        for (Iterator it = measures.iterator(); it.hasNext(); ) {
            Measure m = (Measure) it.next();
            MiscUtils.resolveAccidentalsPass2(accidental, degrees, m.notes);
            MiscUtils.resolveAccidentalsPass2(accidental, degrees, m.auxNotes);
        }

        ArrayList indexArray = new ArrayList();
        boolean allNotesTransposed = true;

        // The key changes on the measures whose notes were collected, up to one in another key.
        for (int i = firstMeasureIndex; i < firstMeasureIndex + measures.size(); ++i) {
            indexArray.add(Integer.valueOf(i));
        }

        RangeUpdateTask rm = new RangeUpdateTask();
        rm.model = this;
        rm.line = staff;
        rm.indices = indexArray;
        rm.newStyle = transposedKey;
        // oldStyle stays unset when no measure was collected, as when the first measure is not in
        // targetKey.
        if (indexArray.size() > 0) {
            rm.oldStyle = staff.bars.get(
                    (Integer) indexArray.get(0)).getAccidentals();
        }

        ArrayList transposedPitches = Localization.getKeyScalePitches(transposedKey);
        ArrayList transposedDegrees = Localization.getKeyDegrees(transposedKey);
        Accidental transposedAccidental = Localization.getKeyAccidentalType(transposedKey);
        ArrayList notesBefore = new ArrayList();

        for (int i = 0; i < notes.size(); ++i) {
            Note n = (Note) notes.get(i);
            // Notes with pitch 50 get no edit. When respellPitch returns null, the edit keeps the
            // note's pitch and accidental and the result is marked as not fully transposed.
            if (n.pitch != 50) {
                Note tn = Localization.respellPitch(n, transposedPitches, transposedDegrees,
                        transposedAccidental, nSemitones);
                if (tn != null) {
                    notesBefore.add(
                            new NoteSpellingEdit(n, originalAccidentals[i], tn.pitch, tn.accidental));
                } else {
                    notesBefore.add(new NoteSpellingEdit(n, originalAccidentals[i], n.pitch, n.accidental));
                    allNotesTransposed = false;
                }
            }
        }

        for (int i = 0; i < notes.size(); ++i) {
            ((Note) notes.get(i)).accidental = originalAccidentals[i];
        }

        // Chord symbols take the shift as a value in 0..11.
        if (nSemitones < 0) {
            nSemitones += 12;
        }

        Iterator measureIt = measures.iterator();

        while (measureIt.hasNext()) {
            Measure m1 = (Measure) measureIt.next();
            Iterator chordIt = m1.notes.iterator();

            while (chordIt.hasNext()) {
                Chord c = (Chord) chordIt.next();
                ChordSymbol s = c.extras;
                if (s != null) {
                    // The root's semitone is its step's entry in KEY_CIRCLE_PITCHES moved by its
                    // accidental, one for sharp or flat and two for the double ones; spelled in
                    // the new key, the result's step gives the root letter.
                    byte r = s.rootStepIndex();
                    Accidental rootAccidental = s.rootAccidental;
                    int rootSemitone = nSemitonesTable[r];
                    if (rootAccidental == Accidental.SHARP) {
                        ++rootSemitone;
                    } else if (rootAccidental == Accidental.FLAT) {
                        --rootSemitone;
                    } else if (rootAccidental == Accidental.DOUBLE_SHARP) {
                        rootSemitone += 2;
                    } else if (rootAccidental == Accidental.DOUBLE_FLAT) {
                        rootSemitone -= 2;
                    }

                    Note n = Localization.spellPitchNote(rootSemitone + nSemitones, transposedPitches,
                            transposedDegrees, transposedAccidental, false);
                    String rootName = ChordSymbol.STEP_NAMES[n.pitch % 7];
                    String bassName = s.bassStep;
                    Accidental bassAccidental = s.bassAccidental;
                    if (bassName != null) {
                        byte b = s.bassStepIndex();
                        Accidental altAccidental = s.bassAccidental;
                        int bassSemitone = nSemitonesTable[b];
                        if (altAccidental == Accidental.SHARP) {
                            ++bassSemitone;
                        } else if (altAccidental == Accidental.FLAT) {
                            --bassSemitone;
                        } else if (altAccidental == Accidental.DOUBLE_SHARP) {
                            bassSemitone += 2;
                        } else if (altAccidental == Accidental.DOUBLE_FLAT) {
                            bassSemitone -= 2;
                        }

                        Note bn = Localization.spellPitchNote(bassSemitone + nSemitones, transposedPitches,
                                transposedDegrees, transposedAccidental, false);
                        bassName = ChordSymbol.STEP_NAMES[bn.pitch % 7];
                        bassAccidental = bn.accidental;
                        // The bass keeps its letter distance from the root, as the chord spells it
                        // (B flat under G minor stays B flat), where one sign gives its pitch.
                        int bassLetter = (n.pitch % 7 + b - r + 7) % 7;
                        // sign folds the bass's distance from that letter into -6..5: a difference
                        // of 1 gives 1 (sharp), 11 or -1 give -1 (flat), and 0 gives none. A
                        // larger distance keeps the spelling from spellPitchNote.
                        int sign = ((bassSemitone + nSemitones - nSemitonesTable[bassLetter]) % 12 + 18) % 12 - 6;
                        if (Math.abs(sign) <= 1) {
                            bassName = ChordSymbol.STEP_NAMES[bassLetter];
                            bassAccidental = sign < 0 ? Accidental.FLAT : sign > 0 ? Accidental.SHARP : Accidental.NONE;
                        }
                    }

                    // Chord symbol edits follow all the note edits in the same steps list.
                    notesBefore.add(new ChordEntry(s, rootName, n.accidental, bassName, bassAccidental));
                }
            }
        }

        // extras carries allNotesTransposed under that key for the caller.
        rm.steps = notesBefore;
        HashMap tempInfo = new HashMap();
        tempInfo.put("allNotesTransposed", Boolean.valueOf(allNotesTransposed));
        rm.extras = tempInfo;
        return rm;
    }

    /**
     * Chord after n in the same voice, or the first chord of that voice in the next bar of the
     * same staff. Null at the staff's end, when that voice of the next bar is empty, or when n
     * sits in no voice, as a grace note does.
     */
    public final Chord nextNote(Chord n) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            Iterator it2 = t.bars.iterator();

            while (it2.hasNext()) {
                Measure m = (Measure) it2.next();
                if (m.notes.contains(n)) {
                    int index = m.notes.indexOf(n);
                    if (index < m.notes.size() - 1) {
                        return m.notes.get(index + 1);
                    }

                    index = t.bars.indexOf(m);
                    if (index < t.bars.size() - 1) {
                        Measure next = t.bars.get(index + 1);
                        if (next.notes.size() > 0) {
                            return next.notes.get(0);
                        }
                    }

                    return null;
                }

                if (m.auxNotes.contains(n)) {
                    int index = m.auxNotes.indexOf(n);
                    if (index < m.auxNotes.size() - 1) {
                        return m.auxNotes.get(index + 1);
                    }

                    index = t.bars.indexOf(m);
                    if (index < t.bars.size() - 1) {
                        Measure next = t.bars.get(index + 1);
                        if (next.auxNotes.size() > 0) {
                            return next.auxNotes.get(0);
                        }
                    }

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Mirror of nextNote: the chord before n in its voice, or the last chord of that voice in the
     * previous bar of the same staff; null otherwise.
     */
    public final Chord previousNote(Chord n) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff t = (Staff) it.next();
            Iterator it2 = t.bars.iterator();

            while (it2.hasNext()) {
                Measure m = (Measure) it2.next();
                if (m.notes.contains(n)) {
                    int index = m.notes.indexOf(n);
                    if (index > 0) {
                        return m.notes.get(index - 1);
                    }

                    index = t.bars.indexOf(m);
                    if (index > 0) {
                        Measure prev = t.bars.get(index - 1);
                        if (prev.notes.size() > 0) {
                            return prev.notes.get(prev.notes.size() - 1);
                        }
                    }

                    return null;
                }

                if (m.auxNotes.contains(n)) {
                    int index = m.auxNotes.indexOf(n);
                    if (index > 0) {
                        return m.auxNotes.get(index - 1);
                    }

                    index = t.bars.indexOf(m);
                    if (index > 0) {
                        Measure prev = t.bars.get(index - 1);
                        if (prev.auxNotes.size() > 0) {
                            return prev.auxNotes.get(prev.auxNotes.size() - 1);
                        }
                    }

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Chord of either voice whose graceNotes list holds grace; null when none does.
     */
    public final Chord findOwnerNote(Chord grace) {
        Iterator it = this.tracks.iterator();

        while (it.hasNext()) {
            Staff staff = (Staff) it.next();
            Iterator barIt = staff.bars.iterator();

            while (barIt.hasNext()) {
                Measure bar = (Measure) barIt.next();
                Iterator noteIt = bar.notes.iterator();

                while (noteIt.hasNext()) {
                    Chord n = (Chord) noteIt.next();
                    if (n.graceNotes != null && n.graceNotes.contains(grace)) {
                        return n;
                    }
                }

                noteIt = bar.auxNotes.iterator();

                while (noteIt.hasNext()) {
                    Chord n = (Chord) noteIt.next();
                    if (n.graceNotes != null && n.graceNotes.contains(grace)) {
                        return n;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Largest number of lyrics on one main-voice chord of the chosen staff, from altTracks or
     * tracks; 0 when no chord has any. Second-voice chords are not counted.
     */
    public final int maxTieCount(int track, boolean useAccompaniment) {
        int lines = 0;
        Staff t = (Staff) (useAccompaniment ? this.altTracks
                : this.tracks).get(track);

        for (Iterator it = t.bars.iterator(); it.hasNext(); ) {
            Measure m = (Measure) it.next();
            Iterator noteIt = m.notes.iterator();

            while (noteIt.hasNext()) {
                Chord n = (Chord) noteIt.next();
                List lyrics = n.lyrics;
                if (lyrics != null && lyrics.size() > lines) {
                    lines = n.lyrics.size();
                }
            }
        }

        return lines;
    }
}
