package com.sc.scorecreator.render.helper;

import android.os.Handler;
import android.os.Looper;

import app.export.AudioRenderer;
import app.export.MidiWriter;
import app.export.PixelData;
import app.export.TimedItem;
import app.ui3.ActionHandler;
import app.model.AudioClip;
import app.model.Bar;
import app.model.Chord;
import app.model.Clip;
import app.model.DrumMap;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.Ornament;
import app.model.NoteEvent;
import app.model.PlaybackParams2;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.ui3.PlaybackTask;
import app.ui3.Slot;
import app.ui3.SongTickThread;
import app.ui3.TickListener;
import app.web.Timeline;
import app.ui3.AppSettings;

import com.sc.scorecreator.SongEditingActivity;

import music.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays a score through the native synthesizer. Score.buildPlayback fills the plan (groups of
 * chords that start together, tempo runs, beat grid); SongTickThread then calls advancePlayback
 * once per group. Time-line positions are 44.1 kHz frames.
 */
public class SongPlayer64 {
    /** Plays every staff in the centre (no pan). */
    public static boolean monoOutput;
    /** Plays the staffs' second voice (layer 2) too; the playback options' "Play layer 2" box. */
    public static boolean alternatePlayback = true;
    /** Counts the players started; the level meters poll it to notice a new one. */
    public static int synthInstances;
    /** Mixer levels set by the user, by channel. */
    public static HashMap userLevels = new HashMap();
    /** The userLevels map last sent to the staffs' channels. */
    HashMap levelsHeard;
    /** Frame position of the shared audio clock. */
    static long clockBaseNanos = System.nanoTime();

    // The playback plan, filled by Score.buildPlayback or Score.prepareForPlayback
    public int countInTicks;
    public int playIndex;
    public int lastPlayedIndex = -1;
    public int measureCursor;
    /** The song's measure (from 0) where playback starts; the editor's readout counts bars from it. */
    public int startMeasure;
    /** Beats of the first measure skipped before a start note mid-measure; the readout counts on from them. */
    public int beatCursor;
    public List noteGroups;
    public List playbackGroups;
    /** For each group of playbackGroups, the ticks to its row's end when it is the row's last, else 0. */
    public List rowEnds;
    public List tempoSegments;
    public int startOffset;
    public List measureStarts;
    /** The song's measure (from 0) of each played measure, repeats unrolled; the readout shows it. */
    public List playedMeasures;
    public List beatTicks;
    public int fadeStart = -1;
    public int fadeLength;
    public long startTime;
    public long endTime;
    public boolean playToEnd;
    public boolean audioOnly;

    public final Score score;
    public final Score song;
    public final SongEditingActivity activity;
    public volatile boolean stopped = true;
    public volatile boolean stopRequested;
    public volatile boolean cancelled;
    public volatile boolean released;
    public volatile boolean paused;
    public boolean prepared;
    public int sessionId;
    public int playbackId;

    /** Seconds per beat at the current tempo: a tempo of 120 gives 0.5; the readout shows 60 / it. */
    public double secondsPerStep = 0.5;
    /** Seconds per tick (480 a quarter note) at the current tempo. */
    public double secondsPerTick = 0.5 / 480.0;
    /** Ticks of the plan played before the group sounding now (count-in included), and the frame
     *  (from the start) where that group began; the position counts on from them. */
    long playedTicks, groupFrames;
    /** Ticks the group sounding now lasts: SongTickThread starts the next one after them. */
    public volatile int groupTicks;
    /** Ticks each group entry still sounds, for the time to the next group. */
    int[] remainingTicks = new int[0];
    /** Set by startPlayback when the plan starts with a count-in or a take records with Click. */
    boolean countInPending;
    public float tempoScale = 1.0f;
    public Slot currentSlot;
    /** The note sounding now; the editor's tab staff colours its fret number. */
    public volatile Note currentNote;
    public boolean needsRefresh;
    /** The staff played alone by startPlayback(Staff, int), or null for all staffs. */
    public Staff track;

    public volatile boolean markerRequested;
    public volatile boolean seekRequested;
    public boolean skipWaiting;
    public final ArrayList markerTicks = new ArrayList();
    public long scheduledTick;
    public TickListener playbackSink;
    public Object playbackTarget;
    public long startPosition;
    /** Staff indices that sound; filled by prepare. */
    public final ArrayList tracks = new ArrayList();
    public final HashMap staffChannels = new HashMap();
    /** Channel of the song's chord names, or -1; their spans in each measure of the song. */
    int chordChannel = -1;
    ArrayList chordSpans;
    /** Channel of each MIDI track, or -1. */
    public int[] trackSlots = new int[0];
    /** The time-line tick where the next group starts; the MIDI tracks' clip notes play from it. */
    long clipTick;
    /** Notes sounding on each MIDI track. */
    public int[][] activeNotes = new int[0][];
    /** 1-based staff ids to render (others are silent), or null for all; MIDI tracks count from 200. */
    public Set includedTracks;
    /** 0-based audio tracks that sound, or null for all (StemExporter gives an audio track's stem its own). */
    public Set excludedTracks;
    /** The song's tempo map from the start of playback; the audio clips are placed on it. */
    Timeline timeline;
    /** The automation lanes' controller changes at their ticks, as MidiWriter writes them; filled by prepare. */
    ArrayList laneEvents = new ArrayList();
    /** Told the progress in percent while rendering. */
    public TickListener renderListener;

    public SongTickThread thread;
    public ScheduledExecutorService scheduler;
    public final Handler handler = new Handler(Looper.getMainLooper());
    long startNanos;
    long pausedFrames;

    public SongPlayer64(Score score) {
        this(score, null);
    }

    public SongPlayer64(Score score, SongEditingActivity activity) {
        this.score = score;
        this.song = score;
        this.activity = activity;
    }

    /** The audio clock in 44.1 kHz frames. */
    public static long getAudioTicks() {
        return (System.nanoTime() - clockBaseNanos) * 44100L / 1000000000L;
    }

    /**
     * The velocity of a note inside its phrase: slurred notes after the first one are played a
     * little softer, accented ones louder. Returns the velocity unchanged otherwise.
     */
    public static int phraseNotes(Note note, Chord chord, short velocity) {
        int v = velocity;
        if (chord != null && chord.slurred) {
            v = v * 9 / 10;
        }
        if (note != null && note.velocity > 0) {
            v = v * note.velocity / 100;
        }
        return Math.max(1, Math.min(127, v));
    }

    /** Sets the synth channels up for the staffs and MIDI tracks of the score. */
    public void prepare() {
        try {
            AudioEngine.startSynth();
            AudioEngine.setMono(monoOutput);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        staffChannels.clear();
        // The staffs' own volumes are sent again below, so the user's levels are sent after them.
        levelsHeard = null;
        // Pan and reverb send go out as the MIDI export writes them (MidiWriter.toMidiPan,
        // getReverbLevel scaled by the staff's volume); the master volume scales each channel's volume.
        int mode = score.masterSettings.reverbModeOrDefault();
        int reverb = (int) Math.round(Math.min(127.0, (mode == 2 ? 70 : mode == 1 ? 40 : 0) * score.masterSettings.reverbLevel / 100.0));
        synchronized (tracks) {
            tracks.clear();
            int channel = 0;
            for (int i = 0; i < score.tracks.size(); i++) {
                Staff staff = (Staff) score.tracks.get(i);
                boolean drum = staff.instrument == Instrument.DRUM;
                int ch = drum ? 9 : channel;
                if (!drum) {
                    channel = nextChannel(channel);
                }
                staffChannels.put(staff, ch);
                tracks.add(i);
                try {
                    AudioEngine.setChannelInstrument(ch, staff.getKeyIndex() - 1, drum, null);
                    AudioEngine.synthControlChange(ch, 7, Math.max(0, Math.min(127, staff.volume * score.masterVolume * 127 / 10000)));
                    AudioEngine.synthControlChange(ch, 10, MidiWriter.toMidiPan(staff.detune));
                    AudioEngine.synthControlChange(ch, 91, (int) Math.round(reverb * staff.volume / 100.0));
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
            // The chord names sound on a channel of their own (MidiWriter.chordNameTrack).
            chordChannel = -1;
            if (MidiWriter.playsChordNames(score)) {
                chordChannel = channel;
                channel = nextChannel(channel);
                chordSpans = RhythmArranger.buildChordSpans(score.measureCount(), score);
                try {
                    AudioEngine.setChannelInstrument(chordChannel, AppSettings.playbackInstrument - 1, false, null);
                    AudioEngine.synthControlChange(chordChannel, 7, score.chordVolume * score.masterVolume * 127 / 10000);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
            trackSlots = new int[score.midiTracks.size()];
            activeNotes = new int[score.midiTracks.size()][];
            for (int i = 0; i < trackSlots.length; i++) {
                Track midiTrack = (Track) score.midiTracks.get(i);
                trackSlots[i] = midiTrack.instrument == Instrument.DRUM ? 9 : channel;
                if (midiTrack.instrument != Instrument.DRUM) {
                    channel = nextChannel(channel);
                }
                activeNotes[i] = new int[0];
                // A MIDI track's program, volume and pan (the track panel's) and reverb send go out as for a staff.
                try {
                    startTrack(trackSlots[i], midiTrack);
                    AudioEngine.synthControlChange(trackSlots[i], 7, Math.max(0, Math.min(127, midiTrack.volume * score.masterVolume * 127 / 10000)));
                    AudioEngine.synthControlChange(trackSlots[i], 10, MidiWriter.toMidiPan(midiTrack.pan));
                    AudioEngine.synthControlChange(trackSlots[i], 91, (int) Math.round(reverb * midiTrack.gain / 100.0));
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
        ArrayList events = new ArrayList();
        MidiWriter lanes = new MidiWriter(score, new ArrayList());
        for (int i = 0; i < score.tracks.size(); i++) {
            lanes.addPanAndVolume(((Staff) score.tracks.get(i)).lyricLines, channelOf((Staff) score.tracks.get(i)), 1, events);
        }
        for (int i = 0; i < trackSlots.length; i++) {
            lanes.addPanAndVolume(((Track) score.midiTracks.get(i)).effects, trackSlots[i], 1, events);
        }
        laneEvents = events;
        prepared = true;
    }

    static int nextChannel(int channel) {
        channel = (channel + 1) % 16;
        return channel == 9 ? 10 : channel;
    }

    /** Starts the tick thread from the start of the plan. */
    public void startPlayback() {
        if (!prepared) {
            prepare();
        }
        stopRequested = false;
        stopped = false;
        paused = false;
        sessionId++;
        playbackId++;
        synthInstances++;
        startPosition = startTime;
        clipTick = startTime;
        timeline = new Timeline(score);
        startNanos = System.nanoTime();
        remainingTicks = new int[0];
        // The first group plays 100 ms after the start (SongTickThread): the position holds till then.
        playedTicks = 0;
        groupTicks = 0;
        groupFrames = 4410;
        countInPending = (countInTicks > 0 || activity != null && activity.takeClickMode == 2) && playIndex == 0;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        if (playbackGroups != null && !playbackGroups.isEmpty()) {
            currentSlot = slotAt(playIndex);
            if (currentSlot != null) {
                secondsPerStep = 60.0 / getFretTempo(currentSlot.fret) / tempoScale;
                secondsPerTick = secondsPerStep / 480.0;
            }
        }
        thread = new SongTickThread(this);
        thread.start();
    }

    /** Plays only the given staff (null for all) from the start of the plan. */
    public void startPlayback(Staff staff, int code) {
        this.track = staff;
        playIndex = 0;
        lastPlayedIndex = -1;
        startPlayback();
    }

    public void stopPlayback() {
        stopRequested = true;
        stop();
    }

    public void stop() {
        stopped = true;
        currentNote = null;
        SongTickThread t = thread;
        if (t != null) {
            t.stopRequested = true;
        }
        ScheduledExecutorService s = scheduler;
        if (s != null) {
            s.shutdownNow();
        }
        allNotesOff();
    }

    public void pause() {
        if (!stopped) {
            paused = true;
            pausedFrames = currentPosition() - startPosition;
            stop();
        }
    }

    public void refresh() {
        needsRefresh = true;
    }

    /** Sets the channels up again after the staffs changed. */
    public void syncTracks() {
        prepare();
    }

    void allNotesOff() {
        try {
            for (int ch = 0; ch < 16; ch++) {
                AudioEngine.synthControlChange(ch, 123, 0);
            }
            AudioEngine.stopAudio();
        } catch (UnsatisfiedLinkError e) {
            // The synthesizer is not loaded, so nothing sounds.
        }
    }

    /** The 1-based group where playback starts. */
    public int getStartStep() {
        return playIndex + 1;
    }

    public double getFretTempo(short fret) {
        return fret > 0 ? fret : 120;
    }

    /** The tempo run covering the beat group. */
    Slot slotAt(int group) {
        if (tempoSegments == null) {
            return null;
        }
        int count = 0;
        Slot last = null;
        for (Object o : tempoSegments) {
            last = (Slot) o;
            count += last.position;
            if (group < count || count < 0) {
                return last;
            }
        }
        return last;
    }

    /**
     * Plays the next group (the chords that start together) and sets groupTicks to the ticks
     * until the next group starts; stops after the last one.
     */
    public void advancePlayback() {
        if (stopRequested || stopped) {
            finishPlayback();
            return;
        }
        if (playbackGroups == null || playIndex >= playbackGroups.size()) {
            finishPlayback();
            // The song has played to its end: the editor's end-of-playback handler ends the
            // recordings and shows playback as stopped.
            final SongEditingActivity editor = activity;
            if (editor != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (editor.currentSong.player == SongPlayer64.this) {
                            new ActionHandler(editor, 2).sendEmptyMessage(0);
                        }
                    }
                });
            }
            return;
        }
        Slot slot = slotAt(playIndex);
        if (slot != null) {
            currentSlot = slot;
        }
        double bpm = currentSlot != null ? getFretTempo(currentSlot.fret) : 120;
        // The ticks played so far are counted at the tempo each group played at.
        synchronized (this) {
            playedTicks += groupTicks;
            groupFrames = currentPosition() - startPosition;
        }
        secondsPerStep = 60.0 / bpm / tempoScale;
        secondsPerTick = secondsPerStep / 480.0;
        float fade = 1.0f;
        if (fadeStart >= 0 && fadeLength > fadeStart && playIndex >= fadeStart) {
            fade = 1.0f - (playIndex - fadeStart) / (float) (fadeLength - fadeStart);
        }
        if (countInPending) {
            // The count-in clicks every beat of the count-in measures before the first group (and
            // the Click metronome of a take every beat after it).
            countInPending = false;
            scheduleCountIn();
            if (countInTicks > 0) {
                groupTicks = countInTicks;
                return;
            }
        }
        // A mixer level (0-100, under the staff index + 1) replaces the staff's volume on its
        // channel; the dialog hands over a new map on each change.
        if (userLevels != levelsHeard) {
            levelsHeard = userLevels;
            for (int i = 0; i < score.tracks.size(); i++) {
                Object level = levelsHeard.get(i + 1);
                if (level != null) {
                    onControlChange(channelOf((Staff) score.tracks.get(i)), 7, (Integer) level * score.masterVolume * 127 / 10000);
                }
            }
        }
        List group = (List) playbackGroups.get(playIndex);
        playGroup(group, fade);
        // The next group starts when the first chord still sounding ends, or after a row's last
        // group, at the row's end (its longest measure, Score.maxLength).
        if (remainingTicks.length < group.size()) {
            remainingTicks = java.util.Arrays.copyOf(remainingTicks, group.size());
        }
        for (int i = 0; i < group.size(); i++) {
            if (group.get(i) != null) {
                remainingTicks[i] = lengthOf(group.get(i));
            }
        }
        int step = Integer.MAX_VALUE;
        for (int ticks : remainingTicks) {
            if (ticks > 0) {
                step = Math.min(step, ticks);
            }
        }
        if (step == Integer.MAX_VALUE) {
            step = 480;
        }
        if (rowEnds != null && playIndex < rowEnds.size()) {
            step = Math.max(step, (Integer) rowEnds.get(playIndex));
        }
        for (int i = 0; i < remainingTicks.length; i++) {
            remainingTicks[i] -= step;
        }
        playClips(step);
        playChordNames(step);
        groupTicks = step;
        lastPlayedIndex = playIndex;
        playIndex++;
        // noteGroups holds the score's own chords of each group, the ones the editor draws.
        currentNote = noteGroups != null && lastPlayedIndex < noteGroups.size() ? firstNote(noteGroups.get(lastPlayedIndex)) : null;
        TickListener sink = playbackSink;
        if (sink != null) {
            sink.onTick(lastPlayedIndex);
        }
    }

    /** The first sounding note of a group entry: a list of staff entries, a Bar of voices or a Chord. */
    static Note firstNote(Object entry) {
        if (entry instanceof List || entry instanceof Bar) {
            for (Object item : entry instanceof Bar ? ((Bar) entry).items : (List) entry) {
                Note note = firstNote(item);
                if (note != null) {
                    return note;
                }
            }
        } else if (entry instanceof Chord && !((Chord) entry).isRest() && !((Chord) entry).notes.isEmpty()) {
            return (Note) ((Chord) entry).notes.get(0);
        }
        return null;
    }

    /** Clicks on the measure starts (accented) and beats that lie in the count-in; while a take
     *  records (SongEditingActivity.takeClickMode), on none with the metronome Off and on all with Click. */
    void scheduleCountIn() {
        int mode = activity != null ? activity.takeClickMode : -1;
        long last = mode == 0 ? 0 : mode == 2 ? Long.MAX_VALUE : countInTicks;
        ArrayList clicks = new ArrayList();
        if (measureStarts != null) {
            for (Object tick : measureStarts) {
                if ((Integer) tick < last) {
                    clicks.add(new int[]{(Integer) tick, 127});
                }
            }
        }
        if (beatTicks != null) {
            for (Object tick : beatTicks) {
                if ((Integer) tick < last) {
                    clicks.add(new int[]{(Integer) tick, 84});
                }
            }
        }
        for (Object o : clicks) {
            final int[] click = (int[]) o;
            ScheduledExecutorService s = scheduler;
            if (s != null && !s.isShutdown()) {
                s.schedule(new Runnable() {
                    @Override
                    public void run() {
                        playClick(click[1]);
                    }
                }, Math.round(click[0] * secondsPerTick * 1000.0), TimeUnit.MILLISECONDS);
            }
        }
    }

    /** A metronome click (cowbell on the drum channel), as MetronomeTask plays it. */
    void playClick(int velocity) {
        noteOff((byte) 9, (byte) 56);
        noteOn((byte) 9, (byte) 56, (byte) velocity);
    }

    void finishPlayback() {
        stopRequested = true;
        SongTickThread t = thread;
        if (t != null) {
            t.stopRequested = true;
        }
        ScheduledExecutorService s = scheduler;
        if (s != null) {
            s.schedule(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, 100, TimeUnit.MILLISECONDS);
        } else {
            stop();
        }
    }

    /** Group entries are per staff: a Chord, a Bar of two voices, or null. */
    void playGroup(List group, float fade) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.size(); i++) {
            Staff staff = i < score.tracks.size() ? (Staff) score.tracks.get(i) : null;
            if (staff == null || (track != null && staff != track)
                    || (includedTracks != null && !includedTracks.contains(i + 1))) {
                continue;
            }
            scheduleEntry(group.get(i), staff, fade);
        }
    }

    /**
     * Schedules the clip notes of the MIDI tracks that start in the next step ticks from clipTick
     * on each track's channel, as MidiWriter writes them (muted tracks and clips left out), and
     * the audio clips and automation lane values there.
     */
    void playClips(int step) {
        for (int i = 0; i < score.midiTracks.size() && i < trackSlots.length; i++) {
            Track midiTrack = (Track) score.midiTracks.get(i);
            if (midiTrack.mute || track != null || (includedTracks != null && !includedTracks.contains(i + 200))) {
                continue;
            }
            for (Clip clip : midiTrack.clips) {
                if (clip.muted || clip.length <= 0L) {
                    continue;
                }
                for (Object o : clip.events) {
                    NoteEvent event = (NoteEvent) o;
                    long tick = clip.toLocal(event.tick);
                    final int pitch = midiTrack.getPitch(event, clip);
                    if (event.tick < clip.offset || tick >= clip.getEnd() || pitch < 0 || tick < clipTick || tick >= clipTick + step) {
                        continue;
                    }
                    long stopTick = Math.min(clip.getEnd(), tick + Math.max(1, Math.round(midiTrack.length / 100.0 * event.duration)));
                    final int channel = trackSlots[i];
                    final int velocity = midiTrack.getVelocity(event, clip);
                    long delayMs = Math.round((tick - clipTick) * secondsPerTick * 1000.0);
                    ScheduledExecutorService s = scheduler;
                    if (s != null && !s.isShutdown()) {
                        s.schedule(new Runnable() {
                            @Override
                            public void run() {
                                noteOn((byte) channel, (byte) pitch, (byte) velocity);
                            }
                        }, delayMs, TimeUnit.MILLISECONDS);
                    }
                    ArrayList notes = new ArrayList();
                    notes.add(pitch);
                    scheduleOff(notes, channel, delayMs + Math.max(30L, Math.round((stopTick - tick) * secondsPerTick * 1000.0) - 10));
                }
            }
        }
        // The audio clips that start in these ticks (and at the start of playback the ones that
        // sound on from before it) go to the mixer as the audio render mixes them.
        boolean first = clipTick == startTime;
        for (int i = 0; i < score.audioTracks.size(); i++) {
            Track2 audioTrack = (Track2) score.audioTracks.get(i);
            if (audioTrack.muted || track != null || (excludedTracks != null && !excludedTracks.contains(i))) {
                continue;
            }
            for (AudioClip clip : audioTrack.clips) {
                float[] samples;
                if (clip.muted || clip.start >= clipTick + step || clip.start < clipTick && (!first || clip.endSample(timeline) <= clipTick)
                        || (samples = AudioRenderer.clipSamples(score, audioTrack, clip, timeline)) == null) {
                    continue;
                }
                long from = Math.max(0L, Math.round((timeline.toSeconds(clipTick) - timeline.toSeconds(clip.start)) * 44100.0));
                final float[] heard = java.util.Arrays.copyOfRange(samples, (int) Math.min(samples.length, 2 * from), samples.length);
                scheduleAt(clip.start, new Runnable() {
                    @Override
                    public void run() {
                        AudioEngine.mixAudio(heard);
                    }
                });
            }
        }
        // The lanes' values as playback passes them (at the start, the ones before it at once).
        for (Object o : laneEvents) {
            final TimedItem item = (TimedItem) o;
            if (item.end < clipTick + step && (first || item.end >= clipTick)) {
                scheduleAt(item.end, new Runnable() {
                    @Override
                    public void run() {
                        PixelData change = (PixelData) item.data;
                        onControlChange(change.red & 15, change.green, change.blue);
                    }
                });
            }
        }
        clipTick += step;
    }

    /** Runs the task when playback reaches the tick (at once for a tick before clipTick). */
    void scheduleAt(long tick, Runnable task) {
        ScheduledExecutorService s = scheduler;
        if (s != null && !s.isShutdown()) {
            s.schedule(task, Math.round(Math.max(0L, tick - clipTick) * secondsPerTick * 1000.0), TimeUnit.MILLISECONDS);
        }
    }

    /** The latest chord name tone started on each pitch; an earlier tone's note-off that comes
     *  after it leaves it sounding. */
    final HashMap chordNameTones = new HashMap();

    /**
     * Sounds the chord names that start in the next step ticks on their channel, as MidiWriter
     * writes them: the group lies where a song chord that starts with it lies in its measure.
     */
    void playChordNames(int step) {
        if (chordChannel < 0 || track != null || (includedTracks != null && !includedTracks.contains(score.tracks.size() + 1))
                || noteGroups == null || playIndex >= noteGroups.size()) {
            return;
        }
        List group = (List) noteGroups.get(playIndex);
        for (int i = 0; i < group.size() && i < score.tracks.size(); i++) {
            for (Object item : group.get(i) instanceof Bar ? ((Bar) group.get(i)).items : java.util.Collections.singletonList(group.get(i))) {
                Chord chord = (Chord) item;
                int measure = chord == null || chord.bar == null ? -1 : ((Staff) score.tracks.get(i)).bars.indexOf(chord.bar);
                if (measure < 0 || measure >= chordSpans.size()) {
                    continue;
                }
                List voice = chord.bar.notes.contains(chord) ? chord.bar.notes : chord.bar.auxNotes;
                int at = 0;
                for (int k = 0; voice.get(k) != chord; k++) {
                    at += ((Chord) voice.get(k)).getDurationTicks();
                }
                ArrayList notes = new ArrayList();
                MidiWriter.addChordNames((List) chordSpans.get(measure), -at, score, notes);
                for (Object o : notes) {
                    final NoteEvent event = (NoteEvent) o;
                    if (event.tick < 0 || event.tick >= step) {
                        continue;
                    }
                    long onMs = Math.round(event.tick * secondsPerTick * 1000.0);
                    ScheduledExecutorService s = scheduler;
                    if (s != null && !s.isShutdown()) {
                        s.schedule(new Runnable() {
                            @Override
                            public void run() {
                                chordNameTones.put(event.pitch, event);
                                noteOn((byte) chordChannel, (byte) event.pitch, (byte) event.velocity);
                            }
                        }, onMs, TimeUnit.MILLISECONDS);
                        s.schedule(new Runnable() {
                            @Override
                            public void run() {
                                if (chordNameTones.get(event.pitch) == event) {
                                    noteOff((byte) chordChannel, (byte) event.pitch);
                                }
                            }
                        }, onMs + Math.max(30L, Math.round(event.duration * secondsPerTick * 1000.0) - 10), TimeUnit.MILLISECONDS);
                    }
                }
                return;
            }
        }
    }

    /** The ticks until the entry's shortest chord ends. */
    static int lengthOf(Object entry) {
        if (entry instanceof Bar) {
            int min = 0;
            for (Object item : ((Bar) entry).items) {
                int ticks = lengthOf(item);
                if (ticks > 0 && (min == 0 || ticks < min)) {
                    min = ticks;
                }
            }
            return min;
        }
        if (entry instanceof Chord) {
            // A rest that fills a column holds the ticks to its next chord.
            return ((Chord) entry).getTicks();
        }
        return 0;
    }

    void scheduleEntry(Object entry, Staff staff, float fade) {
        if (entry instanceof Bar) {
            ArrayList items = ((Bar) entry).items;
            for (int i = 0; i < items.size(); i++) {
                // The second voice plays only with alternatePlayback on.
                if (i == 0 || alternatePlayback) {
                    scheduleEntry(items.get(i), staff, fade);
                }
            }
        } else if (entry instanceof Chord) {
            Chord chord = (Chord) entry;
            if (chord.isRest() || chord.tied) {
                return;
            }
            Mood clef = chord.bar != null ? chord.bar.staffType : staff.clef;
            List graces = chord.graceNotes;
            int delay = 0;
            if (graces != null && !graces.isEmpty()) {
                // Grace notes share the start of the chord, which sounds after them (MidiWriter.writeTrack).
                delay = Localization.getNoteDelay(((Chord) graces.get(0)).graceNoteType, staff.instrument == Instrument.DRUM ? Mood.NEUTRAL : null, chord);
                int unit = delay / graces.size();
                for (int i = 0; i < graces.size(); i++) {
                    scheduleChord((Chord) graces.get(i), staff, clef, fade, i * unit, unit);
                }
            }
            // A roll (tremolo) repeats the chord through its length, as MidiWriter writes it: every
            // 240, 120, 30 or 60 ticks by its kind, the last hit taking what is left (on a drum
            // staff whatever its kit).
            NoteType value = chord.noteValue;
            if (chord.ornament == Ornament.TREMOLO && (staff.instrument == Instrument.DRUM || Localization.getArticulationCode(staff.getKeyIndex(), chord) != 45)
                    && value != NoteType.T32TH && value != NoteType.S64TH) {
                int kind = chord.tremoloKind, rate = kind == 1 ? 240 : kind == 2 ? 120 : kind == 3 ? 30 : 60;
                int span = chord.getTicks(), hits = span / rate;
                for (int i = 0; i < hits; i++) {
                    scheduleChord(chord, staff, clef, fade, i * rate, i < hits - 1 ? rate : span - i * rate);
                }
                return;
            }
            // A strum or an arpeggio sounds its notes one after another from the lowest (down: the
            // highest), as MidiWriter writes it: 15 (arpeggio 60) ticks apart (its length shared
            // among them when shorter), each ringing to the chord's end.
            boolean strum = chord.ornament == Ornament.STRUM_UP || chord.ornament == Ornament.STRUM_DOWN;
            if ((strum || chord.ornament == Ornament.ARPEGGIO || chord.ornament == Ornament.ARPEGGIO_DOWN) && value != NoteType.S64TH) {
                int span = chord.getTicks(), step = Math.min(strum ? 15 : 60, span / chord.notes.size());
                ArrayList strings = new ArrayList(chord.notes);
                java.util.Collections.sort(strings, new app.ads.ComparatorByKind(26));
                if (chord.ornament == Ornament.STRUM_DOWN || chord.ornament == Ornament.ARPEGGIO_DOWN) {
                    java.util.Collections.reverse(strings);
                }
                for (int i = 0; i < strings.size(); i++) {
                    scheduleNotes(chord, strings.subList(i, i + 1), staff, clef, fade, i * step, span - i * step);
                }
                return;
            }
            scheduleChord(chord, staff, clef, fade, delay, delay > 0 ? (chord.playLength > 0 ? chord.playLength : chord.getDurationTicks()) - delay : 0);
        }
    }

    /** Sounds the chord's notes at the pitches and velocities MidiWriter writes for them (octave
     *  signs, the instrument's octave, dynamics and accents), delay ticks into it for ticks (0: its own length). */
    void scheduleChord(Chord chord, Staff staff, Mood clef, float fade, int delay, int ticks) {
        scheduleNotes(chord, chord.notes, staff, clef, fade, delay, ticks);
    }

    /** Sounds the given notes of the chord as scheduleChord sounds them all. */
    void scheduleNotes(Chord chord, List<Note> notes, Staff staff, Mood clef, float fade, int delay, int ticks) {
        int keyIndex = staff.getKeyIndex();
        PlaybackParams2 sound = Localization.getSoundParams(keyIndex, chord);
        for (Note note : notes) {
            int pitch = note.midiPitch(clef);
            if (clef != Mood.NEUTRAL) {
                pitch = Math.max(0, Math.min(127, InstrumentTables.getOctaveShift(staff.instrument) + Localization.getMidiPitchOffset(chord) + pitch + (score.useConcertPitch ? 0 : staff.index)));
            } else if (pitch < 0 || pitch > 127 || DrumMap.isSpecialPiece(note.pitch)) {
                continue;
            }
            int velocity = Localization.scaleVelocity(Localization.getVelocityFactor(keyIndex, chord) * (sound != null ? sound.defaultVelocityScale : 1.0F), MidiWriter.velocity(chord, note, staff));
            if (clef == Mood.NEUTRAL) {
                velocity = phraseNotes(note, chord, (short) velocity);
            }
            // A note that the tied chord after it drops ends with its own chord (Score.tieChords).
            playNote(chord, staff, (byte) pitch, (byte) Math.max(1, Math.round(velocity * fade)), delay, ticks > 0 ? ticks : note.soundTicks);
        }
    }

    int channelOf(Staff staff) {
        Integer ch = (Integer) staffChannels.get(staff);
        return ch != null ? ch : 0;
    }

    public void playNote(Chord chord, Staff staff, byte pitch, byte velocity) {
        playNote(chord, staff, pitch, velocity, 0, 0);
    }

    /** Sounds one pitch of the chord on the staff's channel for the chord's length. The piano
     *  roll's play offset and the swing move its start, its play length replaces its length and the
     *  swing moves its end, as MidiWriter writes them (a start moved before the chord's group sounds
     *  with the group); delay and ticks (when above 0) place a grace note and the chord after it. */
    void playNote(Chord chord, Staff staff, byte pitch, byte velocity, int delay, int ticks) {
        final int channel = channelOf(staff);
        int offset = (chord != null ? chord.playOffset : 0) + delay;
        if (ticks <= 0) {
            ticks = chord == null ? 480 : chord.playLength > 0 ? Math.max(12, chord.playLength) : chord.getPlayTicks();
            if (chord != null && chord.playLength <= 0 && ticks == chord.getTicks()) {
                ticks += chord.cachedOffset;
            }
        }
        long onMs = Math.round(Math.max(0, offset + (chord != null ? chord.cachedSpan : 0)) * secondsPerTick * 1000.0);
        ScheduledExecutorService s = scheduler;
        if (onMs > 0 && s != null && !s.isShutdown()) {
            final byte note = pitch, level = velocity;
            s.schedule(new Runnable() {
                @Override
                public void run() {
                    noteOn((byte) channel, note, level);
                }
            }, onMs, TimeUnit.MILLISECONDS);
        } else {
            noteOn((byte) channel, pitch, velocity);
        }
        double seconds = (ticks + offset) * secondsPerTick;
        ArrayList notes = new ArrayList();
        notes.add((int) pitch);
        scheduleOff(notes, channel, Math.max(onMs + 30L, Math.round(seconds * 1000.0) - 10));
    }

    public void playChord(Chord chord, Staff staff, byte pitch, byte velocity) {
        playNote(chord, staff, pitch, velocity);
    }

    /** A short preview note on a channel. */
    public void playNote(int channel, int pitch) {
        noteOn((byte) channel, (byte) pitch, (byte) 100);
        ArrayList notes = new ArrayList();
        notes.add(pitch);
        scheduleOff(notes, channel, 500);
    }

    public void playDrumHit(int midiTrack) {
        playNote(9, 38);
    }

    void scheduleOff(ArrayList notes, int channel, long delayMs) {
        PlaybackTask off = new PlaybackTask(this, notes, channel, 0);
        ScheduledExecutorService s = scheduler;
        if (s != null && !s.isShutdown()) {
            s.schedule(off, delayMs, TimeUnit.MILLISECONDS);
        } else {
            handler.postDelayed(off, delayMs);
        }
    }

    public void noteOn(byte channel, byte note, byte velocity) {
        try {
            AudioEngine.synthNoteOn(channel, note, velocity);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public void noteOff(byte channel, byte note) {
        try {
            AudioEngine.synthNoteOff(channel, note);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /** A note on (velocity above 0) or off on the channel. */
    public void sendNote(byte channel, byte note, byte velocity, boolean now) {
        if (velocity > 0) {
            noteOn(channel, note, velocity);
        } else {
            noteOff(channel, note);
        }
    }

    public void sendNote(int note, int velocity, int channel) {
        sendNote((byte) channel, (byte) note, (byte) velocity, true);
    }

    public void play(int note, int velocity, int channel) {
        sendNote(note, velocity, channel);
    }

    /** A message from a MIDI input or the drum pads, played on the channel the playback gives the
     *  MIDI track at trackIndex (the drum channel for a drum track). */
    public void sendMidi(int trackIndex, int status, int data1, int data2) {
        if (!prepared || trackIndex >= trackSlots.length) {
            prepare();
        }
        int channel = trackIndex >= 0 && trackIndex < trackSlots.length ? trackSlots[trackIndex] : trackIndex & 15;
        switch (status & 0xF0) {
            case 0x90:
                sendNote((byte) channel, (byte) data1, (byte) data2, true);
                break;
            case 0x80:
                noteOff((byte) channel, (byte) data1);
                break;
            case 0xB0:
                onControlChange(channel, data1, data2);
                break;
            case 0xE0:
                onPitchBend(channel, data2 << 7 | data1);
                break;
        }
    }

    public void onControlChange(int channel, int controller, int value) {
        try {
            AudioEngine.synthControlChange(channel, controller, value);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /** The synthesizer bridge has no pitch wheel, so a bend is not heard. */
    public void onPitchBend(int channel, int value) {
    }

    public void sendPitchBend(int channel, int delay, int value, boolean now) {
        onPitchBend(channel, value);
    }

    public void resetTrack() {
        for (int i = 0; i < activeNotes.length; i++) {
            for (int note : activeNotes[i]) {
                if (note >= 0 && trackSlots[i] >= 0) {
                    noteOff((byte) trackSlots[i], (byte) note);
                }
            }
        }
    }

    /** Sets the MIDI track's channel up again. */
    public void startTrack(int channel, Track midiTrack) {
        boolean drum = midiTrack.instrument == Instrument.DRUM;
        AudioEngine.setChannelInstrument(channel, midiTrack.getProgram() - 1, drum, null);
    }

    /** Time-line frames since the start of the song. */
    public long currentPosition() {
        if (stopped) {
            return startPosition + pausedFrames;
        }
        return startPosition + (System.nanoTime() - startNanos) * 44100L / 1000000000L;
    }

    public long recordingPosition() {
        return currentPosition() - Math.round(countInTicks * secondsPerTick * 44100.0);
    }

    /** The play position as a tick: the start tick, the ticks of the groups played before the one
     *  sounding now, and the frames since it began at its tempo, short of the next group. */
    public synchronized long getPositionTick() {
        if (stopped) {
            return -1L;
        }
        long ticks = Math.max(0L, Math.round((currentPosition() - startPosition - groupFrames) / 44100.0 / secondsPerTick));
        return startPosition + playedTicks + (groupTicks > 0 ? Math.min(ticks, groupTicks - 1) : ticks);
    }

    /** The play position as a song tick (the count-in left out, as the playhead shows it), which the
     *  live recorder (NoteRecorder) takes its note times from. */
    public long getPlaybackTime() {
        return getPositionTick() - countInTicks;
    }

    /** Moves the play position to the time-line frame of the next step. */
    public void seekTo(long tick, double millis, double stepMillis) {
        startNanos = System.nanoTime() - Math.round(millis * 1000000.0);
    }

    public void notifyTick(Object target, long tick) {
        TickListener sink = playbackSink;
        if (sink != null) {
            sink.onTick((int) tick);
        }
    }

    /** Restarts playback from the group tickOffset after a pause. */
    public void continuePlayback(int tickOffset, int unused, int tickLength, boolean resume) {
        if (playbackGroups == null) {
            return;
        }
        playIndex = Math.max(0, Math.min(playbackGroups.size(), tickOffset));
        startPlayback();
    }
}
