/*
 * Turns the pitched events of one recorded take into notes snapped to a fitted tempo grid, then
 * into measures for one staff or two. transcribe drives the steps in order: buildTempoGrid fits
 * beat period and offset and stores them in tempo and tickOffset, monoNotes or polyNotes snaps
 * events to ticks, removeLeadingSilence shifts the notes earlier, assignHands picks a staff for
 * each note, and splitMeasures fills measures and secondMeasures. The config, events and
 * firstDownbeat fields must be set before transcribe, which replaces notes. saveDiagnostics writes
 * the samples through writeWav and a text report built from the same shared fields.
 */
package app.notes;

import android.util.Log;

import app.model.ModelComparator;
import app.util.ListUtils;

import com.google.firebase.storage.NoteModelOutput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** One recorded take: its samples, the model output, the raw events and the quantized notes. */
public final class TranscriptionSession {

    /** Transcription settings recorded with the last take. */
    public NoteCandidate config;

    /** Resolved grid tempo and offset used for the last transcription. */
    public double tempo;
    /**
     * Seconds at which tick 0 falls, copied from the grid offset at the end of buildTempoGrid.
     */
    public double tickOffset;
    /**
     * A negative value means no downbeat was found; buildTempoGrid then starts the grid at the
     * first event instead.
     */
    public double firstDownbeat = -1d;

    /** Raw pitched events from the model, before quantization. */
    public ArrayList<PeakNote> events = new ArrayList<>();

    /** The quantized notes and their measures. */
    public ArrayList<Note> notes = new ArrayList<>();
    /**
     * When the notes are split this holds the staff 1 measures and secondMeasures the staff 2
     * measures; otherwise secondMeasures is null.
     */
    public ArrayList measures = new ArrayList<>();
    public ArrayList secondMeasures;

    /**
     * lane lays out unsplit notes and gives the beat length; splitting needs both leftLane and
     * rightLane to be non-null.
     */
    public final NotationSettings lane, leftLane, rightLane;

    /**
     * Only the first sampleCount entries are used, both by writeWav and by the report's duration,
     * which divides by 22050.
     */
    public float[] samples;
    public int sampleCount;
    public NoteModelOutput modelOutput;
    public String modelName;
    /**
     * Level in dB; the report flags the take as too soft when this is below config.amplitude.
     */
    public float level = -100f;

    /** Set up a transcription session. */
    public TranscriptionSession(NoteCandidate config, NotationSettings lane,
                                NotationSettings leftLane, NotationSettings rightLane) {
        this.config = config;
        this.lane = lane;
        this.leftLane = leftLane;
        this.rightLane = rightLane;
    }

    /** Whether the notes are split over two staves. */
    public boolean isSplitEnabled() {
        // When this is false every note ends up on staff 1 and only measures is filled.
        return leftLane != null && rightLane != null && config.pitchContour != PitchMode.OFF;
    }

    /** Process the model output into notes on the tempo grid. */
    public void transcribe() {

        // Start from the first downbeat, if one was detected.
        double startSeconds = 0d;
        // The default of -1 fails this test, so the grid then starts at 0 unless buildTempoGrid
        // moves it to the first event.
        if (firstDownbeat >= 0d)
            startSeconds += firstDownbeat;
        // config.confidence is the chosen tempo and config.startFrame the grid unit in ticks; the
        // call also writes the tempo and tickOffset fields.
        TempoGrid grid = buildTempoGrid(config.confidence, config.startFrame, startSeconds);

        // Log the resolved grid.
        String message = String.format(Locale.US,
                "%d events, grid tempo %.1f for %.0f chosen, tick 0 at %.3f s",
                events.size(), grid.beatPeriod, config.confidence, grid.offset);
        // Log.i can throw a RuntimeException off-device, as in plain JVM tests, so the message
        // then goes to standard output.
        try {
            Log.i("TranscriptionSession", message);
        } catch (RuntimeException ex) {
            System.out.println("TranscriptionSession: " + message);
        }

        // Raw events are snapped to the grid.
        boolean monophonic = config.segment == Polyphony.MONOPHONIC;
        ArrayList<Note> transcribedNotes = monophonic
                ? monoNotes(events, grid)
                : polyNotes(events, grid);
        // Ticks in one beat of the time signature's note type, used both to trim leading silence
        // and by the hand cost.
        short beatTicks = music.Localization.noteValueTicks(lane.timeSignature.getNoteType());
        // Silence is removed before hands are assigned, so assignHands and the clipping work on
        // the shifted ticks.
        transcribedNotes = removeLeadingSilence(transcribedNotes, beatTicks);

        // Assign a hand or staff to each note.
        PitchMode pitchMode = isSplitEnabled()
                ? config.pitchContour : PitchMode.OFF;
        // Used only by assignHands; with pitchMode OFF every note goes to staff 1 whatever this
        // pitch is.
        int splitPitch = config.midiPitch;
        transcribedNotes = assignHands(transcribedNotes, pitchMode, splitPitch, beatTicks);

        // Clip the note durations of each staff; only monophonic takes get a minimum.
        int minimumTicks = monophonic
                ? 1920 / Math.max(1, lane.timeSignature.denominator) : 0;
        // Staff 1 and staff 2 are clipped as separate lists with the same minimum.
        NoteUtils.clipNoteDurations(NoteUtils.filterByStaff(transcribedNotes, 1), minimumTicks);
        NoteUtils.clipNoteDurations(NoteUtils.filterByStaff(transcribedNotes, 2), minimumTicks);
        notes = transcribedNotes;
        // The same startFrame value that set the grid unit is passed here as the silence ticks for
        // the measures.
        splitMeasures(config.startFrame);
    }

    /**
     * Build the tempo grid and fit its tempo and offset to the detected events.
     */
    private TempoGrid buildTempoGrid(double confidence, int unitTicks, double offset) {
        TempoGrid grid = new TempoGrid();
        // A non-positive tempo falls back to 60 beats per minute and a non-positive unit to 240
        // ticks.
        grid.beatPeriod = (confidence > 0d) ? confidence : 60d;
        grid.subdivision = unitTicks > 0 ? unitTicks : 240;
        grid.offset = offset;
        // This takes the first event in list order, which is not necessarily the earliest start.
        if (firstDownbeat < 0d && !events.isEmpty())
            grid.offset = events.get(0).startSeconds; // Without a downbeat, start at the first event.
        // Tries 101 tempos from 75% to 125% of the chosen one in 0.5% steps and, for each, 61
        // offset shifts from -60 ms to +60 ms in 2 ms steps, keeping the lowest phase error plus
        // penalty; the 1e-9 slack lets floating point sums still reach the last step.
        if (events.size() >= 4) { // fit tempo and offset together
            ArrayList<Double> beats = TempoGrid.topBeats(events);
            double bestTempo = grid.beatPeriod, bestOffset = 0d, bestError = Double.MAX_VALUE;
            int gridUnitsPerRecordedBeat = 480;
            int errorCaptureTicks = Math.max(unitTicks, 240);
            for (double factor = 0.75d; factor <= 1.25d + 1e-9; factor += 0.005d) {
                double period = grid.beatPeriod * factor;
                // Length in seconds of a unit of errorCaptureTicks at 480 ticks per beat, never
                // shorter than 240 ticks: at 120 beats per minute and 240 ticks, 240 * 60 / 120 /
                // 480 = 0.25 s.
                double secondsPerTick = errorCaptureTicks * 60d / period / gridUnitsPerRecordedBeat;
                // Penalize straying from the chosen tempo.
                double penalty = Math.abs(factor - 1d) * 0.25d / 0.25d * beats.size();
                for (double shift = -0.06d; shift <= 0.06d + 1e-9; shift += 0.002d) {
                    double error = TempoGrid.phaseError(beats, secondsPerTick,
                            grid.offset + shift) + penalty;
                    // A candidate must beat the best by more than 1e-9, so ties keep the earliest
                    // one, the smallest factor and shift.
                    if (error < bestError - 1e-9) {
                        bestError = error;
                        bestTempo = period;
                        bestOffset = shift;
                    }
                }
            }
            // bestOffset is a shift relative to the starting offset, so it is added rather than
            // assigned.
            grid.beatPeriod = bestTempo;
            grid.offset += bestOffset;
        } else if (events.size() >= 2) { // Few events: only shift the offset.
            ArrayList<Double> beats = TempoGrid.topBeats(events);
            // Seconds per grid unit: at 120 beats per minute with a 240-tick subdivision, 0.5 /
            // 480 * 240 = 0.25 s.
            double gridUnitDuration = (60d / grid.beatPeriod) / 480d * grid.subdivision;
            double bestOffset = 0d, bestError = Double.MAX_VALUE;
            for (double shift = -0.06d; shift <= 0.06d + 1e-9; shift += 0.001d) {
                double error = TempoGrid.phaseError(beats, gridUnitDuration, grid.offset + shift);
                if (error < bestError - 1e-9) {
                    bestError = error;
                    bestOffset = shift;
                }
            }
            grid.offset += bestOffset;
        }
        tempo = grid.beatPeriod;
        tickOffset = grid.offset;
        return grid;
    }

    /**
     * Quantize the events into a single voice in time order.
     * An event landing on or before the previous note is moved one unit later or replaces that note.
     */
    private ArrayList<Note> monoNotes(ArrayList<PeakNote> events, TempoGrid grid) {
        // Sorting a copy leaves the events field in its original order.
        ArrayList<PeakNote> sorted = new ArrayList<>(events);
        Collections.sort(sorted, new ModelComparator(21));
        double gridUnit = (60d / grid.beatPeriod) / 480d * grid.subdivision;
        ArrayList<Note> result = new ArrayList<>();
        PeakNote previous = null;
        for (PeakNote peak : sorted) {
            int tick = grid.snapToGrid(peak.startSeconds);
            Note last = result.isEmpty() ? null : (Note) ListUtils.fromEnd(result, 1);
            // The new event snaps at or before the last note; it goes one subdivision after that
            // note if it starts at least 0.4 grid units (0.1 s for a 0.25 s unit) after the
            // previous kept event, replaces that note if it lasts longer, and is dropped
            // otherwise.
            if (last != null && tick <= last.tick) {
                if (peak.startSeconds - previous.startSeconds >= 0.4 * gridUnit)
                    result.add(NoteUtils.convertPeakToNote(peak, last.tick + grid.subdivision, grid));
                else if (peak.durationSeconds > previous.durationSeconds)
                    result.set(result.size() - 1,
                            NoteUtils.convertPeakToNote(peak, last.tick, grid));
                else
                    continue;
            } else
                result.add(NoteUtils.convertPeakToNote(peak, tick, grid));
            // Dropped events skip this line through continue, so previous is the last kept event
            // and is never null while result holds a note.
            previous = peak;
        }
        return result;
    }

    /** Convert the events into grid-snapped notes, merging equal pitches that fall on the same tick. */
    private ArrayList<Note> polyNotes(ArrayList<PeakNote> events, TempoGrid grid) {
        HashMap<Long, Note> byTick = new HashMap<>();
        ArrayList<Note> result = new ArrayList<>();
        for (PeakNote peak : events) {
            int startTick = grid.snapToGrid(peak.startSeconds);
            int stopTick = grid.snapToGrid(peak.startSeconds + peak.durationSeconds);
            // At least one subdivision, so an event whose start and end snap to the same tick
            // still lasts one unit.
            int durationTicks = Math.max(grid.subdivision, stopTick - startTick);
            // Maps amplitude, clamped to 0..1, linearly onto velocity 40..110: amplitude 0.5 gives
            // 75.
            int velocity = Math.round(40f
                    + 70f * Math.min(1f, Math.max(0f, peak.meanAmplitude)));
            // Pitch and start tick combined into one key; distinct pairs give distinct keys while
            // ticks stay between 0 and 999999.
            long key = peak.pitch * 1_000_000L + startTick;
            Note existing = byTick.get(key);
            // A repeat of the same pitch on the same tick merges into the first note, keeping the
            // largest duration, velocity and amplitude.
            if (existing != null) {
                existing.duration = Math.max(existing.duration, durationTicks);
                existing.velocity = Math.max(existing.velocity, velocity);
                existing.amplitude = Math.max(existing.amplitude, peak.meanAmplitude);
            } else {
                Note note = new Note();
                note.pitch = peak.pitch;
                note.tick = startTick;
                note.duration = durationTicks;
                note.velocity = velocity;
                note.amplitude = peak.meanAmplitude;
                // Every note starts on staff 1; assignHands chooses the final staff.
                note.hand = 1;
                byTick.put(key, note);
                result.add(note);
            }
        }
        // result is in event order, so it is sorted by tick before being returned.
        return NoteUtils.sortedByTick(result);
    }

    /**
     * Move the notes earlier by the whole units of silence before the first note.
     */
    private ArrayList<Note> removeLeadingSilence(ArrayList<Note> input, short beatTicks) {
        // The notes are changed in place and the same list is returned.
        ArrayList<Note> result = input;
        int leadingBeats = 0;
        if (!result.isEmpty() && beatTicks > 0) {
            int first = Integer.MAX_VALUE;
            for (Note note : result)
                first = Math.min(first, note.tick);
            // Whole beats before the earliest note: first tick 1000 with 480-tick beats gives 2, a
            // shift of 960, leaving that note at tick 40 so its place within the beat is kept.
            leadingBeats = first / beatTicks;
        }
        if (leadingBeats > 0) {
            int shift = leadingBeats * beatTicks;
            for (Note note : result)
                note.tick = Math.max(0, note.tick - shift);
        }
        return result;
    }

    /** Assign each note to staff 1 or 2 according to the split mode. */
    private ArrayList<Note> assignHands(ArrayList<Note> notes,
                                        PitchMode pitchMode, int splitPitch, short beatTicks) {
        // Cases follow PitchMode's declaration order: 0 puts all on staff 1, 1 splits at
        // splitPitch, 2 runs the search, others leave the hands as they are.
        switch (pitchMode.ordinal()) {
            case 0: // one staff
                for (Note note : notes)
                    note.hand = 1;
                return notes;
            case 1: // split at the split pitch
                for (Note note : notes)
                    note.hand = note.pitch >= splitPitch ? 1 : 2;
                return notes;
            case 2: // search below
                break;
            default:
                return notes;
        }
        // Group the notes by tick: each group is a chord or a single note.
        ArrayList<List<Note>> groups = new ArrayList<>();
        int currentTick = -1;
        List<Note> current = null;
        for (Note note : NoteUtils.sortedByTick(notes)) {
            if (current == null || note.tick != currentTick) {
                current = new ArrayList<>();
                groups.add(current);
                currentTick = note.tick;
            }
            current.add(note);
        }
        if (groups.isEmpty())
            return notes;
        // Beam search over the split point of each group: the notes before the mark go to staff 2, the rest to staff 1.
        // The initial state has no previous notes on either staff (tick -1).
        AnalysisState first = new AnalysisState();
        // peak and average are the starting references handed to handCost for the two sides; width
        // and height hold the last tick each side used, -1 for none.
        first.peak = 48.0;
        first.average = 72.0;
        first.width = -1;
        first.height = -1;
        first.beats = new ArrayList<>();
        first.onsets = new ArrayList<>();
        first.marks = new ArrayList<>();
        ArrayList<AnalysisState> current2 = new ArrayList<>();
        current2.add(first);
        // handCost writes a value through these one-element arrays, which becomes the next state's
        // reference for that side.
        double[] leftPenalty = new double[1];
        double[] rightPenalty = new double[1];
        for (List<Note> group : groups) {
            int tick = group.get(0).tick;
            ArrayList<AnalysisState> next = new ArrayList<>();
            for (AnalysisState search : current2) {
                ArrayList<Marker> beats = new ArrayList<>();
                // Only notes still sounding past this group's tick are carried as context for each
                // side.
                for (Marker beat : search.beats)
                    if (beat.endTick > tick)
                        beats.add(beat);
                ArrayList<Marker> onsets = new ArrayList<>();
                for (Marker onset : search.onsets)
                    if (onset.endTick > tick)
                        onsets.add(onset);
                // Try every split point of the group.
                for (int mark = 0; mark <= group.size(); mark++) {
                    List<Note> upper = group.subList(0, mark);
                    List<Note> lower = group.subList(mark, group.size());
                    double upperPenalty = NoteUtils.handCost(upper, search.peak, beats,
                            search.width, true, splitPitch, tick, beatTicks, leftPenalty);
                    // A cost of 1E09 or more rejects this split outright.
                    if (upperPenalty >= 1E09)
                        continue; // rejected
                    double lowerPenalty = NoteUtils.handCost(lower, search.average, onsets,
                            search.height, false, splitPitch, tick, beatTicks, rightPenalty);
                    if (lowerPenalty >= 1E09)
                        continue;
                    double penalty = upperPenalty + lowerPenalty;
                    int topAll = Integer.MIN_VALUE, bottomAll = Integer.MAX_VALUE;
                    for (Note note : upper)
                        topAll = Math.max(topAll, note.pitch);
                    for (Marker beat : beats)
                        topAll = Math.max(topAll, beat.pitch);
                    for (Note note : lower)
                        bottomAll = Math.min(bottomAll, note.pitch);
                    for (Marker onset : onsets)
                        bottomAll = Math.min(bottomAll, onset.pitch);
                    // Adds 2 per semitone by which the highest pitch of the first side, counting
                    // its sounding notes, exceeds the lowest of the other side: 64 against 60 adds
                    // 8.
                    if (topAll != Integer.MIN_VALUE && bottomAll != Integer.MAX_VALUE
                            && topAll > bottomAll)
                        penalty += 2d * (topAll - bottomAll);
                    // Bit 1 marks notes before the mark, bit 2 notes after it; count keeps this
                    // mask for the next group.
                    int staffMask = (upper.size() > 0 ? 1 : 0) | (lower.size() > 0 ? 2 : 0);
                    // Only applies when the previous group used exactly one side (mask 1 or 2) and
                    // this single note uses a different one; the initial count of 0 never triggers
                    // it.
                    if (group.size() == 1 && search.count != 0 && search.count != 3
                            && search.count != staffMask)
                        penalty += 1d; // Penalize a single note changing staff.
                    // A staff that gets notes takes this group's tick and notes.
                    AnalysisState extended = new AnalysisState();
                    extended.level = search.level + penalty;
                    extended.count = staffMask;
                    // Both handCost calls for this split have just run, because a rejection skips
                    // past here, so the shared arrays still hold this split's values.
                    extended.peak = leftPenalty[0];
                    extended.average = rightPenalty[0];
                    extended.width = upper.size() > 0 ? tick : search.width;
                    extended.height = lower.size() > 0 ? tick : search.height;
                    extended.beats = NoteUtils.mergeNoteGroups(beats, upper);
                    extended.onsets = NoteUtils.mergeNoteGroups(onsets, lower);
                    // A fresh copy per successor, so sibling states never share a marks list.
                    extended.marks = new ArrayList<>(search.marks);
                    extended.marks.add(mark);
                    next.add(extended);
                }
            }
            // If every split was rejected in every state, each state appends a fallback mark and
            // keeps its level, so marks stays one entry per group.
            if (next.isEmpty()) {
                // No state can take this group: split it at the split pitch in every state.
                for (AnalysisState search : current2) {
                    int fallback = 0;
                    // Counts the group's leading notes below splitPitch.
                    while (fallback < group.size() && group.get(fallback).pitch < splitPitch)
                        fallback++;
                    search.marks.add(fallback);
                }
            } else {
                Collections.sort(next, new ModelComparator(17));
                // Keeps at most the first 8 states in comparator order as the beam for the next
                // group.
                current2 = new ArrayList<>(next.subList(0, Math.min(8, next.size())));
            }
        }
        AnalysisState best = current2.get(0);
        for (int index = 0; index < groups.size(); index++) {
            List<Note> group = groups.get(index);
            // marks holds one entry per group, so it lines up with groups by index.
            int boundary = best.marks.get(index);
            for (int note = 0; note < group.size(); note++)
                group.get(note).hand = note < boundary ? 2 : 1;
        }
        // A single note between two groups that are wholly on the other staff,
        // and within 15 semitones of them, moves to that staff.
        for (int index = 1; index + 1 < groups.size(); index++) {
            List<Note> group = groups.get(index);
            if (group.size() != 1)
                continue;
            Note single = group.get(0);
            // The staff opposite the note's own; mixed becomes true if any note in either
            // neighbouring group is not on it.
            int staff = single.hand == 2 ? 1 : 2;
            int lowest = single.pitch, highest = single.pitch;
            boolean mixed = false;
            for (List<Note> neighbor : new List[]{groups.get(index - 1), groups.get(index + 1)})
                for (Note note : neighbor) {
                    if (note.hand != staff)
                        mixed = true;
                    lowest = Math.min(lowest, note.pitch);
                    highest = Math.max(highest, note.pitch);
                }
            // The range includes the single note: neighbours at 48 and 52 with the note at 60 span
            // 12 and it moves; hands change in place, so a moved note counts as a neighbour for
            // the next groups.
            if (!mixed && highest - lowest <= 15)
                single.hand = staff;
        }
        return notes;
    }


    /** Save the take as a WAV file and a text report of the model output, events and notes. */
    public void saveDiagnostics(File folder) {
        // Without samples nothing is written, not even the report.
        if (samples == null)
            return;
        try {
            // The result of mkdirs is not checked; a missing folder shows up as an IOException
            // from the writes below.
            folder.mkdirs();
            writeWav(new File(folder, "last-take.wav"), samples, sampleCount);
            StringBuilder report = new StringBuilder();
            // Duration in seconds assumes 22050 samples per second, as writeWav does.
            report.append(String.format(Locale.US,
                    "%.2f s, first downbeat %.3f s, input latency %.3f s, level %.1f dB, soft level %.0f dB, too soft %b\n",
                    sampleCount / 22050.0, firstDownbeat, 0.0,
                    level, config.amplitude, level < config.amplitude));
            report.append(String.format(Locale.US,
                    "source %s, tempo %.0f, unit %d, count-in %d, metronome %s, split %s at %d\n",
                    config.segment, config.confidence, config.startFrame,
                    config.endFrame, config.pitchBend,
                    config.pitchContour, config.midiPitch));
            if (modelOutput != null) {
                // Both fields must hold float arrays or the casts throw a ClassCastException.
                float[] noteActivation = (float[]) modelOutput.notes;
                float[] onsetActivation = (float[]) modelOutput.onsets;
                // The maxima start at 0, so negative activations report as 0.
                float maxNote = 0f, maxOnset = 0f;
                // Both activation arrays must hold at least modelOutput.frameCount * 88 entries.
                for (int index = 0; index < modelOutput.frameCount * 88; index++) {
                    maxNote = Math.max(maxNote, noteActivation[index]);
                    maxOnset = Math.max(maxOnset, onsetActivation[index]);
                }
                report.append(String.format(Locale.US,
                        "%d frames, silence level %.1f dB, max note activation %.3f, max onset activation %.3f\n",
                        modelOutput.frameCount, NoteUtils.computePeakThreshold(modelOutput),
                        maxNote, maxOnset));
                report.append("model outputs: ").append(modelName).append("\n");
            }
            report.append(events.size()).append(" events\n");
            for (PeakNote peak : events)
                report.append(String.format(Locale.US,
                        "  midi %d at %.3f s for %.3f s, amplitude %.2f, onset peak %.2f, frames %d-%d\n",
                        peak.pitch, peak.startSeconds, peak.durationSeconds, peak.meanAmplitude,
                        peak.peak, peak.startSample, peak.endSample));
            report.append(String.format(Locale.US, "grid tempo %.1f, tick 0 at %.3f s\n",
                        tempo, tickOffset));
            // When split, this counts only the staff 1 measures.
            report.append(notes.size()).append(" notes in ").append(measures.size())
                    .append(" measures\n");
            for (Note note : notes)
                report.append("  ").append(note).append("\n");
            // The stream is closed by try-with-resources; an IOException here is caught below
            // after the WAV may already be on disk.
            try (OutputStream stream = new FileOutputStream(new File(folder, "last-take.txt"))) {
                stream.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            try {
                Log.i("TranscriptionSession", "cannot save the diagnostics: " + ex);
            } catch (RuntimeException ignored) {
                System.out.println("TranscriptionSession: cannot save the diagnostics: " + ex);
            }
        }
    }

    /** Write the recording as a 16-bit mono 22050 Hz PCM WAV file. */
    public static void writeWav(File file, float[] samples, int length)
            throws IOException {
        // Two bytes per sample for 16-bit mono; length must not exceed samples.length.
        int dataBytes = length * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // sample rate 22050, byte rate 44100
        header.putInt(36 + dataBytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
            stream.write(header.array());
            // 8192 bytes hold 4096 samples; the buffer is written out whenever full and the
            // remainder after the loop.
            ByteBuffer buffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
            for (int index = 0; index < length; index++) {
                // Clamped to -1..1 and scaled by 32767: 0.5 becomes 16384 after rounding 16383.5.
                float clamped = Math.max(-1f, Math.min(1f, samples[index]));
                buffer.putShort((short) Math.round(clamped * 32767f));
                if (!buffer.hasRemaining()) {
                    stream.write(buffer.array(), 0, buffer.position());
                    buffer.clear();
                }
            }
            stream.write(buffer.array(), 0, buffer.position());
        }
    }

    /** Build the measures, one list per staff when the notes are split. */
    public void splitMeasures(int silenceTicks) {
        // Unsplit takes put every note into measures using lane.
        if (!isSplitEnabled()) {
            measures = NoteUtils.buildMeasures(notes, lane, silenceTicks, 0);
            secondMeasures = null;
            return;
        }
        // Staff 1 notes use leftLane and become measures; staff 2 notes use rightLane and become
        // secondMeasures.
        ArrayList<Note> leftNotes = NoteUtils.filterByStaff(notes, 1);
        ArrayList<Note> rightNotes = NoteUtils.filterByStaff(notes, 2);
        ArrayList leftAligned = NoteUtils.buildMeasures(leftNotes, leftLane, silenceTicks, 0);
        ArrayList rightAligned = NoteUtils.buildMeasures(rightNotes, rightLane, silenceTicks, 0);
        // Both staffs get the same number of measures.
        int barCount = Math.max(leftAligned.size(), rightAligned.size());
        measures = leftAligned.size() == barCount
                ? leftAligned : NoteUtils.buildMeasures(leftNotes, leftLane, silenceTicks, barCount);
        secondMeasures = rightAligned.size() == barCount
                ? rightAligned : NoteUtils.buildMeasures(rightNotes, rightLane, silenceTicks, barCount);
    }

}
