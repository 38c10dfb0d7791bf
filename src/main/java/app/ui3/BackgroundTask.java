/*
 * Runs one of several background jobs, chosen by the integer kind, and reads each job's inputs
 * from three untyped slots (target, payload, extra) that the caller must fill with exactly the
 * types that branch casts to. The jobs are: timing played-back clicks against the microphone,
 * importing a course score from assets into the song library, applying a row-range edit, finishing
 * a staff bounce, checking whether the song has notes or clips, rendering a song to WAV and
 * converting it to a float CAF, transcribing recorded audio into notes, and showing a loop menu.
 * Several branches return results by posting a task to a Handler or the UI thread. The render
 * branch builds a kind-5 task of this same class, so the bounce is finished on the UI thread.
 */
package app.ui3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.course.CourseManager;
import app.edit.undo.ActivityEdit;
import app.edit.undo.ListSwapUndo;
import app.edit.undo.RangeInsertAction;
import app.edit.undo.TrackListAction;
import app.export.AudioRenderer;
import app.input.AppUtils;
import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.loops.UiTask;
import app.loops.ValueHolder;
import app.misc.MiscUtils;
import app.model.DispatchAdapter;
import app.model.InstrumentTables;
import app.model.ModelComparator;
import app.model.PeakFileWriter;
import app.model.RandomAccessWriter;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.notes.NoteUtils;
import app.notes.PeakNote;
import app.notes.Polyphony;
import app.notes.TranscriptionModel;
import app.notes.TranscriptionSession;
import app.score.AudioRecordingDialog;
import app.score.ProgressUpdater;
import app.score.TrackListView;
import app.util.ListUtils;
import app.util.compat.BackgroundTaskRunnable;
import app.ui4.EditorActionRunnable;
import app.ui4.TrackAdder;

import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A job descriptor that is also a Runnable. Nothing here checks the slot types, so a kind paired
 * with the wrong objects fails with a ClassCastException inside run().
 */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the switch branch in run(). Values 0, 3, 4, 5, 6, 7 and 8 have their own branches,
     * and every other value falls to the loop-menu default.
     */
    public final int kind;
    /**
     * First slot, usually the Activity, Context or view the job works on.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Shortcut for the course-import job (kind 3). Unlike the general constructor, it puts the
     * Handler in payload and the score stem in extra, which is the layout case 3 expects.
     */
    public BackgroundTask(MixingCourseActivity activity, String xmlStem, Handler handler) {
        this.kind = 3;
        this.target = activity;
        this.extra = xmlStem;
        this.payload = handler;
    }

    /**
     * General constructor. The meaning of the three slots depends entirely on kind, so callers
     * must match run()'s casts for that kind.
     */
    public BackgroundTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }


    /**
     * Transcribes session.samples with the model: chunked inference fills the note, onset and
     * contour grids, a per-frame level in dB is measured, then notes are chosen by a monophonic or
     * a polyphonic pass depending on session.config.segment. The result is stored in
     * session.events. When the model or samples are null, or inference throws, the notes are left
     * alone and notesChanged stays false.
     */
    private void detectNotes() {
        AudioRecordingDialog dialog = (AudioRecordingDialog) target;
        TranscriptionSession session = (TranscriptionSession) payload;
        TranscriptionModel transcriptionModel = (TranscriptionModel) extra;
        // Becomes true only after session.events has been replaced. It gates session.transcribe()
        // and is passed on to the UI task.
        boolean notesChanged = false;
        if (transcriptionModel != null) {
            float[] samples = session.samples;
            if (samples != null) {
                int sampleCount = session.sampleCount;
                com.google.firebase.storage.NoteModelOutput modelOutput;
                // Holds the model's monitor through inference and the level pass, so two tasks
                // sharing one model never interleave interpreter runs or the one-time sustain
                // swap.
                synchronized (transcriptionModel) {
                    // the audio is fed in overlapping chunks of 43844 samples; each chunk
                    // contributes 142 output frames (rows 15..156 of its 172 output rows)
                    if (sampleCount > 0) {
                        // Number of chunks, rounded up after padding by 256*15 leading samples.
                        // Example: 100000 samples gives (100000 + 3840 + 36163) / 36164 = 3
                        // chunks.
                        int frameCount =
                                (int) ((sampleCount + 256 * 15L + 36163L) / 36164L);
                        // Caps the output grid at the frames that real audio covers. Continuing
                        // the example, min(142*3, (long)(100000 / 36164.0 * 142)) = min(426, 392)
                        // = 392 frames, so the padded tail of the last chunk is not copied.
                        int maxContourFrames =
                                (int) Math.min(142L * frameCount,
                                        (long) (sampleCount / 36164.0 * 142.0));
                        // The output owns flat row-major grids: 88 floats per frame for notes and
                        // onsets, and 264 per frame for the contour, matching the arraycopy
                        // strides below.
                        modelOutput = new com.google.firebase.storage.NoteModelOutput(maxContourFrames);
                        float[] noteGrid = (float[]) modelOutput.notes;
                        float[] onsetGrid = (float[]) modelOutput.onsets;
                        float[] contourGrid = (float[]) modelOutput.contour;

                        // Input tensor of shape [1][43844][1]. It is reused for every chunk and
                        // overwritten in full each time.
                        int totalSamples = 43844;
                        float[][][] input = new float[1][totalSamples][1];
                        float[][][][] rawOutputs =
                                new float[3][][][];
                        HashMap<Integer, Object> outputs = new HashMap<>();
                        // One output buffer per model head, keyed by output index. The head at
                        // contourIndex has 264 classes and the other two have 88, and each has 172
                        // rows.
                        for (int i = 0; i < 3; i++) {
                            int numClasses = i == transcriptionModel.contourIndex ? 264 : 88;
                            rawOutputs[i] = new float[1][128 + 15 + 29][numClasses];
                            outputs.put(i, rawOutputs[i]);
                        }

                        try {
                            for (int f = 0; f < frameCount; f++) {
                                // Chunk f starts 36164*f samples in, shifted back by 3840. Chunk 0
                                // starts at -3840 and chunk 1 at 32324, so consecutive chunks
                                // overlap.
                                long frameStart = (long) f * 36164L - 256 * 15L;
                                // Samples outside 0..sampleCount-1 are written as zero, which pads
                                // both the leading offset and the end of the recording.
                                for (int i = 0; i < totalSamples; ++i) {
                                    long j = frameStart + i;
                                    input[0][i][0] = j >= 0 && j < sampleCount ? samples[(int) j]
                                            : 0;
                                }
                                transcriptionModel.interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);
                                // Until the model has checked its sustain outputs, it may swap the
                                // note and onset buffers in place, so the copy below always reads
                                // them under their resolved roles.
                                if (!transcriptionModel.sustainChecked) {
                                    transcriptionModel.swapOutputsBySustain(
                                            rawOutputs[transcriptionModel.noteIndex],
                                            rawOutputs[transcriptionModel.onsetIndex]);
                                }
                                float[][] chunkNote = rawOutputs[transcriptionModel.noteIndex][0];
                                float[][] chunkOnset = rawOutputs[transcriptionModel.onsetIndex][0];
                                float[][] chunkContour = rawOutputs[transcriptionModel.contourIndex][0];
                                // Copies rows 15 to 156 of the chunk into global frame 142*f + t -
                                // 15. For example, chunk 1 row 15 lands in frame 142, so chunks
                                // tile the grid without gaps.
                                for (int t = 15; t < 157; t++) {
                                    int contourFrame = 142 * f + t - 15;
                                    // Stops at the cap computed from the real sample count, so the
                                    // last chunk never writes past the grid.
                                    if (contourFrame >= maxContourFrames) break;
                                    System.arraycopy(chunkNote[t], 0, noteGrid, 88 * contourFrame, 88);
                                    System.arraycopy(chunkOnset[t], 0, onsetGrid, 88 * contourFrame, 88);
                                    System.arraycopy(chunkContour[t], 0, contourGrid, 264 * contourFrame, 264);
                                }
                                // Progress goes to the dialog's main-thread handler as the
                                // fraction of chunks done, for example 2/3 after the second of
                                // three.
                                dialog.mainHandler.post(new ProgressUpdater(dialog, session, (float) (f + 1) / frameCount));
                            }
                        } catch (RuntimeException e) {
                            // Any runtime failure in inference discards the whole output.
                            // session.modelOutput is then set to null and no notes are extracted.
                            Log.e("TranscriptionModel", "prediction failed", e);
                            modelOutput = null;
                        }
                        if (modelOutput != null) {
                            for (int i = 0; i < modelOutput.frameCount; i++) {
                                // Each frame's time, scaled by 22050, gives the start index into
                                // samples. The level is measured over the next 256 samples,
                                // clipped to the recording.
                                long audioTime =
                                        Math.round(com.google.firebase
                                                .storage.NoteModelOutput.frameTime(i) * 22050.0);
                                long start = Math.max(0, audioTime);
                                double rmsSum = 0;
                                long sampleCount2 = 0;
                                long j = start;
                                while (j < Math.min(sampleCount, audioTime + 256L)) {
                                    rmsSum += samples[(int) j] * samples[(int) j];
                                    sampleCount2++;
                                    j++;
                                }
                                // An empty window gives an RMS of 0. The log is floored at 1e-6
                                // (-120 dB) and then clamped to -100, so silence stores -100 and
                                // an RMS of 0.1 stores -20.
                                float rms = sampleCount2 > 0 ? (float) Math.sqrt(
                                        rmsSum / sampleCount2) : 0;
                                // convert measured RMS (0..1) to dBFS
                                double db = 20 * Math.log10(Math.max(rms, 1e-6F));
                                ((float[]) modelOutput.levels)[i] = (float) Math.max(-100, db);
                            }
                        }
                    } else {
                        // A non-positive sample count yields an empty, zero-frame output, so both
                        // note passes below produce empty lists.
                        modelOutput = new com.google.firebase.storage.NoteModelOutput(0);
                    }
                }
                // Stored even when null, so a failed run clears any earlier model output on the
                // session.
                session.modelOutput = modelOutput;
                if (modelOutput != null) {
                    // Records which output index fed each role after any sustain swap, for the
                    // diagnostics written later.
                    session.modelName = transcriptionModel.instance + " contour " + transcriptionModel.contourIndex
                            + ", note " + transcriptionModel.noteIndex + ", onset " + transcriptionModel.onsetIndex;
                    com.google.firebase.storage.NoteModelOutput output = session.modelOutput;
                    ArrayList notes;
                    // A monophonic config picks at most one pitch per frame. Any other value uses
                    // the polyphonic pass in the else branch.
                    if (session.config.segment
                            == Polyphony.MONOPHONIC) {
                        // The first two entries of this table are the downward step sizes tried
                        // when looking for a stronger lower pitch.
                        int[] subharmonicSteps = NoteUtils.ZONE_BOUNDS;
                        int numFrames = output.frameCount;
                        notes = new ArrayList<>();
                        // With fewer than three frames nothing is detected, and notes stays empty
                        // without going through keepPeakNotes.
                        if (numFrames >= 3) {
                            float[] noteProbs = (float[]) output.notes;
                            float[] onsets = (float[]) output.onsets;

                            // ---------- 1) pick one pitch per frame ----------
                            int[] framePitch = new int[numFrames];
                            // The pitch held from earlier frames, or -1 when nothing is held. A
                            // silent frame resets it.
                            int currentPitch = -1;
                            for (int frame = 0; frame < numFrames; frame++) {
                                int rowStart = frame * 88;
                                float bestProb = 0.0F;
                                int bestPitch = -1;
                                for (int p = 0; p < 88; p++) {
                                    float prob = noteProbs[rowStart + p];
                                    if (prob > bestProb) {
                                        bestPitch = p;
                                        bestProb = prob;
                                    }
                                }
                                // Frames whose best note probability is under 0.3 count as silent
                                // and get -1.
                                if (bestProb < 0.3F) {
                                    framePitch[frame] = -1;
                                    currentPitch = -1;
                                    continue;
                                }
                                // prefer a strong lower pitch over one of its overtones
                                int candidate = bestPitch;
                                // Takes the first lower step whose probability is at least 0.3 and
                                // at least 60% of the best. For example, a best of 0.8 and a lower
                                // of 0.5 switches, since 0.5 >= 0.48.
                                for (int s = 0; s < 2; s++) {
                                    int lower = bestPitch - subharmonicSteps[s];
                                    if (lower >= 0) {
                                        float prob = noteProbs[rowStart + lower];
                                        if (prob >= 0.3F && prob >= bestProb * 0.6F) {
                                            candidate = lower;
                                            bestProb = prob;
                                            break;
                                        }
                                    }
                                }
                                // While a pitch is held, a different pitch can take over only if
                                // it has an onset peak here and rises high enough within the next
                                // three frames.
                                if (currentPitch >= 0) {
                                    // a new non-harmonic pitch with its own onset replaces the held one
                                    float bestNew = 0.0F;
                                    int newPitch = -1;
                                    for (int p = 0; p < 88; p++) {
                                        int interval = p - currentPitch;
                                        // Intervals of 12, 19 or 24 steps from the held pitch are
                                        // skipped, so the held note's harmonics cannot start a new
                                        // note.
                                        if (p != currentPitch && interval != 12 && interval != 19 && interval != 24
                                                && NoteUtils.isLocalPeak(onsets, frame, p, numFrames, 0.5F)) {
                                            float peak = 0.0F;
                                            // Looks ahead up to three frames, clipped to the grid,
                                            // because a fresh note's probability may peak just
                                            // after its onset.
                                            for (int k = frame; k < Math.min(numFrames, frame + 3); k++) {
                                                peak = Math.max(peak, noteProbs[k * 88 + p]);
                                            }
                                            // The new pitch must reach 0.3, reach at least half
                                            // the held pitch's current probability, and beat
                                            // earlier contenders.
                                            if (peak >= 0.3F && peak >= noteProbs[rowStart + currentPitch] * 0.5F
                                                    && peak > bestNew) {
                                                bestNew = peak;
                                                newPitch = p;
                                            }
                                        }
                                    }
                                    // The winning newcomer gets the same lower-step check as step
                                    // 1. The lower pitch must also have its own onset peak and
                                    // must not be the held pitch.
                                    if (newPitch >= 0) {
                                        int chosen = newPitch;
                                        for (int s = 0; s < 2; s++) {
                                            int lower = newPitch - subharmonicSteps[s];
                                            if (lower >= 0 && lower != currentPitch
                                                    && NoteUtils.isLocalPeak(onsets, frame, lower, numFrames, 0.5F)) {
                                                float prob = noteProbs[rowStart + lower];
                                                if (prob >= 0.3F && prob >= bestNew * 0.6F) {
                                                    chosen = lower;
                                                    break;
                                                }
                                            }
                                        }
                                        currentPitch = chosen;
                                    } else {
                                        // keep the held pitch while it is still strong enough
                                        float held = noteProbs[rowStart + currentPitch];
                                        // Keeps the held pitch only while it stays at or above 0.3
                                        // and at least 60% of the frame's best. Otherwise the
                                        // frame's candidate takes over.
                                        if (candidate == currentPitch || !(held >= 0.3F) || !(held >= bestProb * 0.6F)) {
                                            currentPitch = candidate;
                                        }
                                    }
                                } else {
                                    currentPitch = candidate;
                                }
                                framePitch[frame] = currentPitch;
                            }

                            // ---------- 2) median filter over five frames ----------
                            int[] smoothed = new int[numFrames];
                            // Holds up to five pitches. At the edges fewer are used: frame 0 sorts
                            // frames 0..2 and takes index 1. Silent frames (-1) sort first.
                            int[] window = new int[5];
                            for (int frame = 0; frame < numFrames; frame++) {
                                int count = 0;
                                for (int k = Math.max(0, frame - 2); k <= Math.min(numFrames - 1, frame + 2); k++) {
                                    window[count] = framePitch[k];
                                    count++;
                                }
                                Arrays.sort(window, 0, count);
                                smoothed[frame] = window[count / 2];
                            }

                            // ---------- 3) split into segments at pitch changes and re-onsets ----------
                            ArrayList segments = new ArrayList<>();
                            int segPitch = -1;
                            int segStart = -1;
                            // Runs one step past the end with pitch -1 as a sentinel, so the final
                            // open segment is closed and emitted.
                            for (int frame = 0; frame <= numFrames; frame++) {
                                int pitch = frame < numFrames ? smoothed[frame] : -1;
                                boolean boundary = pitch != segPitch;
                                // A held pitch is also split at a strong repeated onset (local
                                // peak of at least 0.8), but only after more than five frames, so
                                // one onset cannot split a note twice in quick succession.
                                if (!boundary && pitch >= 0 && frame - segStart > 5
                                        && NoteUtils.isLocalPeak(onsets, frame, pitch, numFrames, 0.8F)) {
                                    boundary = true;
                                }
                                if (boundary) {
                                    // Only voiced segments longer than five frames become notes.
                                    // Shorter ones and silent runs are dropped.
                                    if (segPitch >= 0 && frame - segStart > 5) {
                                        float onset = 0.0F;
                                        // The onset strength is the largest onset value for the
                                        // pitch from one frame before the start to two frames
                                        // after it.
                                        for (int k = Math.max(0, segStart - 1); k < Math.min(numFrames, segStart + 3); k++) {
                                            onset = Math.max(onset, onsets[k * 88 + segPitch]);
                                        }
                                        segments.add(NoteUtils.makeOnsetNote(segPitch, segStart, frame, output, onset));
                                    }
                                    segStart = frame;
                                    segPitch = pitch;
                                }
                            }

                            // ---------- 4) drop short slides, merge repeated notes ----------
                            for (int i = 0; i < segments.size(); i++) {
                                // Segments arrive in time order, so the last kept note is always
                                // the one directly before this segment.
                                PeakNote note = (PeakNote) segments.get(i);
                                PeakNote last = notes.isEmpty() ? null : (PeakNote) ListUtils.getFromEnd(notes, 1);
                                if (last != null) {
                                    int lastPitch = last.pitch;
                                    int pitch = note.pitch;
                                    // A short slide is a previous note one or two steps away, at
                                    // most 12 long and with a peak under 0.8. It is dropped when
                                    // the next note follows within 3 and is longer.
                                    if (lastPitch != pitch && Math.abs(lastPitch - pitch) <= 2) {
                                        long lastEnd = last.endSample;
                                        long lastLength = lastEnd - last.startSample;
                                        if (lastLength <= 12L && last.peak < 0.8F) {
                                            long start = note.startSample;
                                            if (start - lastEnd <= 3L && note.endSample - start > lastLength) {
                                                notes.remove(notes.size() - 1);
                                                last = notes.isEmpty() ? null : (PeakNote) ListUtils.getFromEnd(notes, 1);
                                            }
                                        }
                                    }
                                }
                                // Merges a same-pitch note that follows within 3 and has a weak
                                // onset (peak under 0.5) into the previous note instead of
                                // starting a new one.
                                if (last != null && last.pitch == note.pitch) {
                                    long start = note.startSample;
                                    long lastEnd = last.endSample;
                                    if (start - lastEnd <= 3L && note.peak < 0.5F) {
                                        long lastLength = lastEnd - last.startSample;
                                        long length = note.endSample - start;
                                        float weighted = last.meanAmplitude * lastLength;
                                        // Length-weighted mean. For example, a previous note of
                                        // length 10 at 0.6 and a new note of length 30 at 0.4 give
                                        // (6 + 12) / 40 = 0.45. The max(1, …) avoids dividing by
                                        // zero.
                                        last.meanAmplitude = (note.meanAmplitude * length + weighted) / Math.max(1L, lastLength + length);
                                        // Extends the merged note to the new end and recomputes
                                        // its duration from frame time.
                                        last.durationSeconds = com.google.firebase.storage.NoteModelOutput.frameTime(last.endSample = note.endSample) - last.startSeconds;
                                        continue;
                                    }
                                }
                                notes.add(note);
                            }

                            // ---------- 5) drop short weak notes ----------
                            ArrayList kept = new ArrayList<>();
                            for (int i = 0; i < notes.size(); i++) {
                                PeakNote note = (PeakNote) notes.get(i);
                                // Drops notes shorter than 20 whose mean amplitude is under 0.45.
                                // Notes are kept if either test fails.
                                if (note.endSample - note.startSample < 20L && note.meanAmplitude < 0.45F) {
                                    continue;
                                }
                                kept.add(note);
                            }
                            notes = NoteUtils.keepPeakNotes(kept, output);
                        }
                    } else {
                        int numFrames = output.frameCount;
                        ArrayList candidates = new ArrayList<>();
                        // As in the monophonic pass, fewer than three frames leaves candidates
                        // empty.
                        if (numFrames >= 3) {
                            final int numClasses = 88;
                            float[] noteProbs = (float[]) output.notes;
                            float[] onsets = (float[]) output.onsets;

                            int n = numFrames * numClasses;
                            // Working copy of the note probabilities. Cells are zeroed as notes
                            // claim them, so later searches skip claimed regions while
                            // output.notes stays intact.
                            float[] conf = Arrays.copyOf(noteProbs, n);   // mutable confidence grid

                            // ---------- 1) notes that start at a local onset peak ----------
                            for (int start = numFrames - 2; start >= 1; start--) {
                                // Start frames run backward from numFrames-2 to 1, so frames 0 and
                                // numFrames-1 never start an onset note because they lack a
                                // neighbour on both sides.
                                for (int p = 0; p < numClasses; p++) {
                                    float o = onsets[start * numClasses + p];
                                    if (o < 0.5F) continue;
                                    int prevIdx = (start - 1) * numClasses + p;
                                    int nextIdx = (start + 1) * numClasses + p;
                                    // Requires an onset of at least 0.5 that is strictly higher
                                    // than both neighbours. Ties on either side are rejected.
                                    if (o <= onsets[prevIdx]
                                            || o <= onsets[nextIdx]) {
                                        continue;   // not a local peak in time
                                    }

                                    int end = start + 1, gap = 0;
                                    // Extends while the working confidence stays at or above 0.3.
                                    // Each low frame adds to the gap, and a high frame resets it.
                                    // The search stops after 11 low frames in a row or at the last
                                    // frame.
                                    for (; end < numFrames - 1 && gap < 11; end++) {
                                        gap = conf[end * numClasses + p] < 0.3F ? gap + 1 : 0;
                                    }
                                    // Example: a note starting at frame 10 with confidence high
                                    // through frame 20 counts gaps at 21 to 31, leaves the loop
                                    // with end 32, and backs off to end 21.
                                    end -= gap;   // back off the trailing gap
                                    // Needs more than five frames. The 10-to-21 example (length
                                    // 11) is kept.
                                    if (end - start <= 5) continue;
                                    // Zeroes the note's cells and the neighbouring pitches on each
                                    // side, so step 2 cannot find the same note again or a
                                    // one-step shadow of it.
                                    for (int q = start; q < end; q++) {
                                        int idx = q * numClasses + p;
                                        conf[idx] = 0;
                                        if (p < numClasses - 1) {
                                            conf[idx + 1] = 0;
                                        }
                                        if (p > 0) {
                                            conf[idx - 1] = 0;
                                        }
                                    }
                                    // The onset strength is the highest of the peak and its two
                                    // time neighbours, which is the peak itself since the peak is
                                    // strictly higher.
                                    candidates.add(NoteUtils.makeOnsetNote(p, start, end, output,
                                            Math.max(o, Math.max(onsets[prevIdx], onsets[nextIdx]))));
                                }
                            }

                            // ---------- 2) grow notes around the strongest remaining cells ----------
                            while (true) {
                                // Scans the whole working grid for its largest remaining cell. The
                                // loop ends once that falls to 0.3 or below.
                                float peak = 0.0F;
                                int peakIdx = -1;
                                for (int idx = 0; idx < n; idx++) {
                                    float value = conf[idx];
                                    if (value > peak) {
                                        peakIdx = idx;
                                        peak = value;
                                    }
                                }
                                // Before leaving, candidates is copied and sorted with comparator
                                // 18.
                                if (peak <= 0.3F) {
                                    candidates = new ArrayList<>(candidates);
                                    Collections.sort(candidates, new ModelComparator(18));
                                    break;
                                }
                                // Splits the flat index back into frame and pitch. For example,
                                // index 1000 is frame 11 and pitch 32.
                                int peakFrame = peakIdx / numClasses;
                                int p = peakIdx % numClasses;
                                // Zeroing the peak first means every pass clears at least one
                                // positive cell, so the loop always ends.
                                conf[peakIdx] = 0;
                                int end = peakFrame + 1;
                                int gap = 0;
                                // Grows forward like step 1 but zeroes every visited cell and its
                                // neighbours, including the low ones, so nothing along the path is
                                // picked again.
                                for (; end < numFrames - 1 && gap < 11; end++) {
                                    int idx = end * numClasses + p;
                                    gap = conf[idx] < 0.3F ? gap + 1 : 0;
                                    conf[idx] = 0;
                                    if (p < numClasses - 1) {
                                        conf[idx + 1] = 0;
                                    }
                                    if (p > 0) {
                                        conf[idx - 1] = 0;
                                    }
                                }
                                // The loop leaves end one past the last visited frame. Backing off
                                // by one and then by the trailing gap gives an exclusive end just
                                // after the last confident frame.
                                end--;
                                int noteEnd = end - gap;
                                int begin = peakFrame - 1;
                                int backGap = 0;
                                // Grows backward with the same 11-frame gap rule. Frame 0 is never
                                // visited because the loop requires begin > 0.
                                for (; begin > 0 && backGap < 11; begin--) {
                                    int idx = begin * numClasses + p;
                                    backGap = conf[idx] < 0.3F ? backGap + 1 : 0;
                                    conf[idx] = 0;
                                    if (p < numClasses - 1) {
                                        conf[idx + 1] = 0;
                                    }
                                    if (p > 0) {
                                        conf[idx - 1] = 0;
                                    }
                                }
                                begin++;
                                // Undoing the final decrement and skipping the leading gap puts
                                // the start on the first confident frame.
                                int noteStart = begin + backGap;
                                // Notes of five frames or fewer are discarded, but their cells
                                // stay zeroed.
                                if (noteEnd - noteStart <= 5) {
                                    continue;
                                }
                                candidates.add(NoteUtils.makeOnsetNote(p, noteStart, noteEnd, output, 0.0F));
                            }
                        }

                        // ---------- 3) merge close repeats of the same pitch ----------
                        ArrayList sorted = new ArrayList<>(candidates);
                        // Comparator 19 orders notes for merging. The merge relies on same-pitch
                        // notes becoming adjacent in that order.
                        Collections.sort(sorted, new ModelComparator(19));
                        ArrayList merged = new ArrayList<>();
                        for (int i = 0; i < sorted.size(); i++) {
                            PeakNote note = (PeakNote) sorted.get(i);
                            PeakNote last = merged.isEmpty() ? null : (PeakNote) ListUtils.getFromEnd(merged, 1);
                            // Merges only a same-pitch note that starts after the previous one and
                            // within 3 of its end, and whose onset peak is under 0.8.
                            if (last != null && last.pitch == note.pitch) {
                                long start = note.startSample;
                                long lastStart = last.startSample;
                                if (start > lastStart) {
                                    long lastEnd = last.endSample;
                                    if (start - lastEnd <= 3L && note.peak < 0.8F) {
                                        long lastLength = lastEnd - lastStart;
                                        long length = note.endSample - start;
                                        float weighted = last.meanAmplitude * lastLength;
                                        last.meanAmplitude = (note.meanAmplitude * length + weighted) / Math.max(1L, lastLength + length);
                                        // Unlike the monophonic merge, the end takes the later of
                                        // the two ends, so an overlapping note cannot shorten the
                                        // merged one.
                                        last.durationSeconds = com.google.firebase.storage.NoteModelOutput.frameTime(last.endSample = Math.max(last.endSample, note.endSample)) - last.startSeconds;
                                        continue;
                                    }
                                }
                            }
                            merged.add(note);
                        }

                        // ---------- 4) drop weak short notes that shadow a stronger harmonic ----------
                        ArrayList byStart = new ArrayList<>(merged);
                        // Re-sorted with comparator 18 before the harmonic check.
                        Collections.sort(byStart, new ModelComparator(18));
                        ArrayList withoutGhosts = new ArrayList<>();
                        ghostCheck:
                        for (int i = 0; i < byStart.size(); i++) {
                            PeakNote note = (PeakNote) byStart.get(i);
                            // A note counts as a ghost only if it is weak (mean under 0.5) and
                            // short (under 20). It is removed when some other note 12, 19 or 24
                            // steps away starts within 3 of it and is at least 0.25 louder.
                            if (note.meanAmplitude < 0.5F && note.endSample - note.startSample < 20L) {
                                for (int k = 0; k < byStart.size(); k++) {
                                    PeakNote other = (PeakNote) byStart.get(k);
                                    int interval = Math.abs(other.pitch - note.pitch);
                                    // The check compares against every note, ghosts included, so
                                    // removals do not depend on list order.
                                    if (other != note && (interval == 12 || interval == 19 || interval == 24)
                                            && Math.abs(other.startSample - note.startSample) <= 3L
                                            && other.meanAmplitude >= note.meanAmplitude + 0.25F) {
                                        continue ghostCheck;
                                    }
                                }
                            }
                            withoutGhosts.add(note);
                        }

                        // ---------- 5) drop short weak notes ----------
                        ArrayList kept = new ArrayList<>();
                        for (int i = 0; i < withoutGhosts.size(); i++) {
                            PeakNote note = (PeakNote) withoutGhosts.get(i);
                            // The final threshold here is length under 11, shorter than the
                            // monophonic pass's 20, with the same 0.45 amplitude limit.
                            if (note.endSample - note.startSample < 11L && note.meanAmplitude < 0.45F) {
                                continue;
                            }
                            kept.add(note);
                        }
                        notes = NoteUtils.keepPeakNotes(kept, output);
                    }
                    // Replaces the session's events only on this path. Earlier failures leave the
                    // previous events in place.
                    session.events = notes;
                    notesChanged = true;
                }
            }
        }
        // The session's transcription is rebuilt only when new events were stored.
        if (notesChanged) session.transcribe();
        // Diagnostics are written to the cache directory on every path that reaches here,
        // including failed or skipped inference.
        session.saveDiagnostics(new File(dialog.activity.getCacheDir(), "AudioRecording"));
        // The UI task receives notesChanged, so the dialog can tell an update from a failure.
        dialog.mainHandler.post(new UiTask(dialog, session, notesChanged, 3));
    }

    @Override
    public final void run() {
        // Each case returns, so no branch falls through. Kinds 1, 2 and any value not listed reach
        // the default branch.
        switch (this.kind) {
            // Plays eight clicks through the speaker while recording, then finds each click in the
            // recording. It posts an int[] to the consumer: {0} when setup or I/O fails, null when
            // the offset cannot be measured reliably, or two millisecond values.
            case 0: {
                Context context = (Context) this.target;
                Handler handler = (Handler) this.payload;
                DispatchAdapter consumer = (DispatchAdapter) this.extra;
                AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // the unprocessed source skips platform AEC/AGC/noise suppression where supported
                boolean unprocessedSupported =
                        "true".equals(audioManager.getProperty(
                                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
                // Minimum buffer for 44100 Hz mono float capture. The recorder uses twice this or
                // 16384 bytes, whichever is larger.
                int minBufferBytes = AudioRecord.getMinBufferSize(
                        44100, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_FLOAT);
                // Every exit from the labelled block sets result before the post below.
                int[] result;
                // A labelled block lets each failure assign result and jump straight to the post,
                // skipping the measurement.
                calibration:
                {
                    AudioRecord recorder;
                    try {
                        recorder = new AudioRecord.Builder()
                                .setAudioSource(unprocessedSupported
                                        ? MediaRecorder.AudioSource.UNPROCESSED
                                        : MediaRecorder.AudioSource.VOICE_RECOGNITION)
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                        .setSampleRate(44100)
                                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                        .build())
                                .setBufferSizeInBytes(Math.max(minBufferBytes * 2, 16384))
                                .build();
                    } catch (Exception ignored) {
                        // A builder exception, such as an unsupported source or format, ends the
                        // job with the failure code {0}.
                        result = new int[]{0};
                        break calibration;
                    }
                    // A recorder that was built but not initialised is released before reporting
                    // failure.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        recorder.release();
                        result = new int[]{0};
                        break calibration;
                    }
                    // bind BEFORE startRecording so the stream routes to the saved device
                    AudioDeviceInfo preferredInput =
                            MiscUtils.findSavedAudioDevice(context);
                    // Without a saved device the recorder keeps the system's default input.
                    if (preferredInput != null) recorder.setPreferredDevice(preferredInput);
                    // Silence before the first click: round(0.6 * 44100) = 26460 frames.
                    int pre = (int) Math.round(0.6 * 44100);
                    int clickCount = 8;
                    // The playback buffer is 26460 + round(3.8 * 44100) = 194040 frames, enough
                    // for the last click, which starts at 26460 + round(7 * 0.45 * 44100) =
                    // 165375.
                    int clickFrames = pre + (int) Math.round(3.8 * 44100);
                    float[] buffer = new float[clickFrames];
                    // The same table serves as the played click and, later, as the correlation
                    // template.
                    float[] click = AppUtils.createSineTable();
                    long[] clickFrame = new long[clickCount];
                    for (int i = 0; i < clickCount; i++) {
                        // Clicks are round(i * 19845) frames apart (0.45 s). Their start frames
                        // are kept to predict where each one should appear in the recording.
                        int start = pre + (int) Math.round(i * 0.45 * 44100);
                        clickFrame[i] = start;
                        for (int k = 0; k < click.length && start + k < buffer.length; k++) {
                            buffer[start + k] = click[k] * 0.9f;
                        }
                    }
                    AudioTrack player;
                    try {
                        // A static track needs the whole clip up front. The buffer is 4 bytes per
                        // float sample, and the write must finish before play().
                        player = new AudioTrack.Builder()
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                        .setSampleRate(44100)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                        .build())
                                .setBufferSizeInBytes(4 * buffer.length)
                                .setTransferMode(AudioTrack.MODE_STATIC)
                                .build();
                        // If the write fails, the exception path releases the recorder and reports
                        // {0}.
                        player.write(buffer, 0, buffer.length, AudioTrack.WRITE_BLOCKING);
                    } catch (Exception ignored) {
                        recorder.release();
                        result = new int[]{0};
                        break calibration;
                    }
                    // Prefers the built-in speaker. If the device list has several, the last
                    // matching one wins.
                    for (AudioDeviceInfo outputDevice :
                            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (outputDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            player.setPreferredDevice(outputDevice);
                        }
                    }
                    // extend the capture by a tail so the last click arrives inside it
                    int tail = (int) Math.round(0.8 * 44100);
                    // The capture holds the clip plus a round(0.8 * 44100) = 35280-frame tail,
                    // 229320 frames in all.
                    float[] capture = new float[buffer.length + tail];
                    // These timestamps link each stream's frame positions to a shared nanosecond
                    // clock, which allows clicks to be located across the two streams.
                    AudioTimestamp playTs = new AudioTimestamp();
                    AudioTimestamp capTs = new AudioTimestamp();
                    long recordStartNanos = 0L;
                    long playStartNanos = 0L;
                    int collected = 0;
                    boolean playTsOk = false;
                    try {
                        recorder.startRecording();
                        // The wall-clock start times feed only the rough estimate startEstimate.
                        // Recording starts first, so the first click is not missed.
                        recordStartNanos = System.nanoTime();
                        player.play();
                        playStartNanos = System.nanoTime();
                        float[] readBuffer = new float[1024];
                        while (collected < capture.length) {
                            int want = Math.min(readBuffer.length, capture.length - collected);
                            // Blocking reads of at most 1024 frames. A zero or negative return
                            // ends capture early, and the collected count then decides whether
                            // measurement goes on.
                            int read = recorder.read(readBuffer, 0, want,
                                    AudioRecord.READ_BLOCKING);
                            if (read <= 0) break;
                            System.arraycopy(readBuffer, 0, capture, collected, read);
                            collected += read;
                            // Takes one playback timestamp, once more than 13230 frames have been
                            // captured and the track reports a position past zero, so it reflects
                            // a running stream.
                            if (!playTsOk && collected > pre / 2
                                    && player.getTimestamp(playTs)
                                    && playTs.framePosition > 0) {
                                playTsOk = true;
                            }
                        }
                        // The capture timestamp is read once, after the loop, on the monotonic
                        // base. Failure sets it to null and leads to a null result.
                        boolean capTsOk = recorder.getTimestamp(capTs,
                                AudioTimestamp.TIMEBASE_MONOTONIC)
                                == AudioRecord.SUCCESS;
                        if (!capTsOk) capTs = null;
                    } catch (Exception ignored) {
                        result = new int[]{0};
                        break calibration;
                    } finally {
                        // Both stops may throw IllegalStateException if a stream never started.
                        // Each is ignored so the releases still run, including when an exception
                        // broke out of the block.
                        try {
                            player.stop();
                        } catch (IllegalStateException ignored) {
                        }
                        player.release();
                        try {
                            recorder.stop();
                        } catch (IllegalStateException ignored) {
                        }
                        recorder.release();
                    }
                    // null when no reliable offset could be measured
                    result = null;
                    // Measurement needs both timestamps and at least half of the planned capture.
                    if (playTsOk && capTs != null && collected >= capture.length / 2) {
                        // predict each click's arrival in capture frames through the
                        // two timestamp clocks
                        long[] predicted = new long[clickCount];
                        long[] startEstimate = new long[clickCount];
                        for (int i = 0; i < clickCount; i++) {
                            // Time at which click i leaves the playback device: the timestamp's
                            // time plus the frame distance converted at 44100 Hz.
                            long playDeviceNs = playTs.nanoTime
                                    + Math.round(
                                            (clickFrame[i] - playTs.framePosition) * 1.0e9 / 44100.0);
                            // Converts that time into a capture frame through the capture
                            // timestamp. This is where the click would appear with no acoustic or
                            // buffering delay.
                            predicted[i] = capTs.framePosition
                                    + Math.round(
                                            (playDeviceNs - capTs.nanoTime) * 44100L / 1.0e9);
                            // A rough position from the two call times alone, used only for the
                            // first value in the result.
                            startEstimate[i] = clickFrame[i]
                                    + Math.round(
                                            (playStartNanos - recordStartNanos) * 44100L / 1.0e9);
                        }
                        float[] template =
                                AppUtils.createSineTable();
                        int K = template.length;
                        ArrayList<Long> peakOffsets = new ArrayList<>();
                        for (int i = 0; i < clickCount; i++) {
                            // Searches from 882 frames (20 ms) before the prediction to 15435
                            // frames (350 ms) after it. Clicks whose window or template would run
                            // past the captured data are skipped.
                            long winStart = predicted[i] - 882;
                            long winEnd = predicted[i] + 15435;
                            if (winStart < 0 || winEnd + K > collected) continue;
                            // cross-correlation peak against the clean click
                            long bestPeak = -1;
                            double peakAbs = 0;
                            double sumSquares = 0;
                            int mag = 0;
                            // Correlates the capture with the clean click at every lag in the
                            // window, tracking the strongest absolute match and the mean square of
                            // all matches.
                            for (long peak = winStart; peak <= winEnd; peak++) {
                                double acc = 0;
                                for (int k = 0; k < K; k++) {
                                    acc += (double) (capture[(int) peak + k] * template[k]);
                                }
                                sumSquares += acc * acc;
                                if (Math.abs(acc) > peakAbs) {
                                    peakAbs = Math.abs(acc);
                                    bestPeak = peak;
                                }
                                mag++;
                            }
                            double rms = Math.sqrt(sumSquares / mag);
                            // A match counts only if its peak is at least seven times the RMS of
                            // the window's correlations, so noise-only windows give no offset.
                            if (bestPeak < 0 || rms <= 0 || peakAbs < 7 * rms) continue;
                            peakOffsets.add(bestPeak - predicted[i]);
                        }
                        double tau = Double.NaN;
                        // At least five of the eight clicks must be found. The median offset, the
                        // upper one for even counts, serves as the reference.
                        if (peakOffsets.size() >= 5) {
                            Collections.sort(peakOffsets);
                            double modelTau = peakOffsets.get(peakOffsets.size() / 2);
                            ArrayList<Long> inliers = new ArrayList<>();
                            for (Long off : peakOffsets) {
                                // Offsets within 132.3 frames (3 ms) of the median count as
                                // inliers, and five inliers are needed as well.
                                if (Math.abs(off - modelTau) <= 132.3) inliers.add(off);
                            }
                            if (inliers.size() >= 5) {
                                tau = inliers.get(inliers.size() / 2);
                            }
                        }
                        if (!Double.isNaN(tau)) {
                            // The first value is the gap between the measured arrival of click 0
                            // and the rough call-time estimate, and the second is the measured
                            // offset alone, both in ms. For example, a tau of 441 frames gives 10
                            // ms.
                            result = new int[]{(int) Math.round(
                                    (predicted[0] + tau - startEstimate[0]) * 1000.0
                                            / 44100.0),
                                    (int) Math.round(tau * 1000.0 / 44100.0)};
                        }
                    }
                }
                // The result goes back through the given handler as a kind-4 runnable for the
                // consumer, whichever outcome occurred.
                handler.post(new BackgroundTaskRunnable(4, result, consumer));
                return;
            }
            // Imports a course score from assets into the song library, unless a song file for the
            // course already exists and no stem was given. It then reports through the handler
            // whether the file is present.
            case 3: {
                MixingCourseActivity activity = (MixingCourseActivity) this.target;
                String xmlStem = (String) this.extra;
                Handler handler = (Handler) this.payload;
                CourseManager manager = activity.courseManager;
                Context appContext = activity.getApplicationContext();
                String courseName = manager.courseName;
                String fileName = CourseManager.newFileName();
                boolean loadOk = false;
                Score importedSong = null;
                // With a null stem and an existing file, nothing is parsed or saved and the load
                // is reported as successful.
                boolean reloadOnly = xmlStem == null
                        && SongLibrary.songFileExists(manager.courseName, CourseManager.newFileName());
                if (!reloadOnly) {
                    String scoreStem = xmlStem != null ? xmlStem : manager.scoreName;
                    if (scoreStem != null) {
                        // The score is read from assets as MixingCourse/scores/<stem>.xml, using
                        // the given stem or else the manager's score name. Parse errors leave
                        // importedSong null.
                        try (InputStream is = appContext.getAssets().open("MixingCourse/scores/" + scoreStem + ".xml")) {
                            importedSong = SongLibrary.parseSong(is);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only a score with at least one track is renamed to the course, saved
                        // under the new file name and followed by a library reload.
                        if (importedSong != null && importedSong.tracks != null && !importedSong.tracks.isEmpty()) {
                            importedSong.upgradeFormat();
                            importedSong.name = courseName;
                            importedSong.title = courseName;
                            importedSong.fileName = fileName;
                            SongLibrary library = SongLibrary.getInstance();
                            library.saveSong(importedSong, importedSong.fileName, true);
                            library.reloadSongs();
                            // Success means the saved file is really found, not just that saveSong
                            // returned.
                            loadOk = SongLibrary.songFileExists(courseName, fileName);
                        }
                    }
                } else {
                    loadOk = true;
                }
                // Posts kind 1 with the success flag and the stem, which may be null.
                handler.post(new UiTask(activity, loadOk, xmlStem, 1));
                return;
            }
            // Builds, applies and records a row-range insert between the old and new row lists.
            // This happens only while the playback source staff still belongs to the song.
            case 4: {
                SongEditingActivity editor = (SongEditingActivity) this.target;
                List oldRows = (List) this.payload;
                List newRows = (List) this.extra;
                // A null new-row list means there is no target staff.
                Staff newStaff = newRows != null ? editor.currentStaff : null;
                Staff oldStaff = editor.playbackSource;
                if (oldStaff != null && editor.currentSong.tracks.contains(oldStaff)) {
                    // When removing rows and the current staff is the alt track at the selected
                    // index, that staff is used as the source instead of the playback source.
                    if (newStaff == null && editor.currentStaff != null && newRows == null
                            && ListUtils.getOrNull(editor.currentSong.altTracks, editor.selectedTrackIndex)
                            == editor.currentStaff) {
                        oldStaff = editor.currentStaff;
                    }
                    RangeInsertAction action = new RangeInsertAction(editor.editState,
                            editor.currentSong, oldStaff, newStaff,
                            oldRows, newRows, editor.lastRowIndex);
                    // The action is played first and then handed to the edit state, which records
                    // it for undo.
                    action.play();
                    editor.editState.executeCommand(action);
                }
                return;
            }
            // Runs on the UI thread after the render job. It turns the rendered CAF into a new
            // audio track and then removes or mutes the bounced staff.
            case 5: {
                SongEditingActivity editor = (SongEditingActivity) this.target;
                SongPlayer64 player = (SongPlayer64) this.payload;
                ValueHolder r = (ValueHolder) this.extra;
                // The player check comes before bouncePlayer is cleared, so a result from a
                // replaced render never clears the current session.
                if (editor.bouncePlayer != player) return; // session replaced while rendering
                // Cleared only after the identity check, and before the finishing and cancel
                // checks, so a finished render never leaves a stale player reference.
                editor.bouncePlayer = null;
                // A finishing or destroyed Activity is left untouched. The rendered file is not
                // deleted on this path.
                if (editor.isFinishing() || editor.isDestroyed()) return;
                // A cancelled render deletes its file from the song directory and makes no track
                // changes.
                if (player.cancelled) {
                    if (r != null) SongEditingActivity.deleteQuietly(new File(SongFileUtils.getSongDir(editor.currentSong, false), (String) r.data));
                    return;
                }
                Staff newStaff = null;
                startBlock:
                {
                    editor.bounceDialog.root.setVisibility(View.GONE);
                    // r.timeUs holds the frame count from the converter. No result, or zero
                    // frames, takes the failure path after the block.
                    if (r == null || r.timeUs <= 0) {
                        break startBlock;
                    }
                    int staffIdx = editor.bounceTrackIndex;
                    // The bounce index may be stale if tracks changed during rendering, so it is
                    // checked against the current list.
                    if (staffIdx < 0 || staffIdx >= editor.currentSong.tracks.size()) {
                        break startBlock;
                    }
                    Staff origStaff = (Staff) editor.currentSong.tracks.get(staffIdx);
                    // A following staff with the accented flag is treated as a pair of the bounced
                    // one and is removed or muted with it.
                    if (staffIdx + 1 < editor.currentSong.tracks.size()
                            && ((Staff) editor.currentSong.tracks.get(staffIdx + 1)).accented) {
                        newStaff = (Staff) editor.currentSong.tracks.get(staffIdx + 1);
                    }
                    String label = InstrumentTables.getShortName(origStaff.instrument);
                    String fileName = (String) r.data;
                    // The frame count of the CAF becomes the clip's end.
                    long endFrame = r.timeUs;
                    ArrayList actions = new ArrayList();
                    // the bounced file goes into a new audio track named after the instrument
                    ValueHolder clipData = new ValueHolder();
                    clipData.owner = fileName;
                    clipData.data = label;
                    clipData.timeUs = endFrame;
                    // The track insert runs as an undoable list swap, and the kind-17 editor
                    // runnable is attached as its completion callback.
                    ListSwapUndo insertSwap = new ListSwapUndo(editor.editState,
                            editor.currentSong,
                            new TrackAdder(editor, -1, label, clipData, 0L));
                    insertSwap.onDone = new EditorActionRunnable(editor, 17);
                    actions.add(insertSwap);
                    // With bounceFlag set, the original staves are removed from the track order
                    // and the accompaniment staves are moved to the end. Otherwise they are kept
                    // but silenced with velocity 0.
                    if (editor.bounceFlag) {
                        // Starts from a copy of the tracks. Removing and re-adding the
                        // accompaniment keeps those staves last in their existing order.
                        ArrayList rows = new ArrayList<>(editor.currentSong.tracks);
                        rows.removeAll(editor.currentSong.accompanimentStaves());
                        rows.remove(origStaff);
                        if (newStaff != null) rows.remove(newStaff);
                        rows.addAll(editor.currentSong.accompanimentStaves());
                        actions.add(new TrackListAction(editor.currentSong, rows));
                    } else {
                        origStaff.setVelocity(0);
                        if (newStaff != null) newStaff.setVelocity(0);
                        editor.staffsChanged = true;
                    }
                    // The grouped action is played here and then registered, so the steps above
                    // are applied once and can be undone together.
                    ActivityEdit action = new ActivityEdit(editor.editState, editor.currentSong,
                            editor, editor.bounceFlag);
                    action.steps = actions;
                    action.play();
                    // After removing tracks, the selection is rebuilt with one entry per remaining
                    // track, true where the track is an alt track. A mute-only change instead
                    // recomputes measure offsets.
                    if (editor.bounceFlag) {
                        editor.trackSelection.clear();
                        for (Object t : editor.currentSong.tracks) {
                            editor.trackSelection.add(Boolean.valueOf(editor.currentSong.altTracks.contains(t)));
                        }
                    } else {
                        editor.rebuildMeasureOffsets();
                    }
                    editor.editState.executeCommand(action);
                    editor.hideEditPanels();
                    editor.attachRecordingView();
                    return;
                }
                // failure path: drop the orphaned cache file, no track change
                if (r != null) SongEditingActivity.deleteQuietly(new File(SongFileUtils.getSongDir(editor.currentSong, false), (String) r.data));
                // Shown on every path that broke out of the block, after the orphaned file is
                // removed.
                AdSignalUtils.showAlertDialog(editor, editor.getString(R.string.bounce_staff_failed), null);
                return;
            }
            // Fills element 0 of each array as an out parameter, one from the note check and one
            // from the audible-clip check. Nothing is posted, so the caller reads the arrays
            // itself.
            case 6: {
                SongEditingActivity editor = (SongEditingActivity) this.target;
                boolean[] outVal = (boolean[]) this.payload;
                boolean[] outHasMidi = (boolean[]) this.extra;
                outVal[0] = Localization.hasPlayableNotes(editor.currentSong);
                outHasMidi[0] = editor.currentSong.hasAudibleClip();
                return;
            }
            // Renders the song to a WAV file, converts it to a stereo float CAF in the song
            // directory, deletes the WAV and hands the CAF name and frame count to kind 5 on the
            // UI thread.
            case 7: {
                SongEditingActivity editor = (SongEditingActivity) this.target;
                SongPlayer64 player = (SongPlayer64) this.payload;
                File wav = (File) this.extra;
                float[] tailMs = SongEditingActivity.beatLengths;
                ValueHolder result = null;
                // Conversion runs only if rendering succeeded and the player was not cancelled
                // meanwhile. Otherwise result stays null.
                if (AudioRenderer.renderToWav(player, wav, AppSettings.reverbSetting)
                        && !player.cancelled) {
                    Score song = editor.currentSong;
                    // convert the rendered 16-bit stereo WAV into a float CAF
                    PeakFileWriter caf = null;
                    try (InputStream in = new BufferedInputStream(
                            new FileInputStream(wav))) {
                        // The first 44 bytes are treated as the header. If fewer can be skipped,
                        // no CAF is made and result stays null.
                        if (in.skip(44) == 44) {
                            String cafName = UUID.randomUUID()
                                    .toString().toUpperCase() + ".caf";
                            caf = new PeakFileWriter(44100.0, 2, new File(
                                    SongFileUtils.getSongDir(song, true), cafName));
                            byte[] buf = new byte[16384];
                            float[] fbuf = new float[8192];
                            int got = 0, read;
                            // Reads into the free end of buf. Bytes that do not fill a whole
                            // 4-byte frame are kept for the next pass, so frames never split
                            // across reads.
                            while ((read = in.read(buf, got, buf.length - got)) > 0) {
                                got += read;
                                // For example, got = 16383 gives 4095 frames (8190 samples, which
                                // fits the 8192-float buffer) and leaves 3 bytes over.
                                int frames = got / 4; // 16-bit stereo
                                // Little-endian 16-bit samples scaled by 1/32768. Bytes 0x00 and
                                // 0x80 give -32768, or -1.0.
                                for (int i = 0; i < frames * 2; i++) { // 16-bit signed LE
                                    fbuf[i] = (short) ((buf[2 * i] & 0xFF) | (buf[2 * i + 1] << 8)) / 32768f;
                                }
                                caf.addSamples(fbuf, frames);
                                int leftover = got - frames * 4;
                                System.arraycopy(buf, frames * 4, buf, 0, leftover);
                                got = leftover;
                            }
                            // A result is produced only when the finished file holds at least one
                            // frame.
                            long frames = caf.finish();
                            if (frames > 0) {
                                result = new ValueHolder();
                                result.data = cafName;
                                result.timeUs = frames;
                                result.owner = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any conversion error without a result, the writer's file handle is
                        // closed and the partial CAF is deleted.
                        if (result == null && caf != null) {
                            // discard the partly written CAF
                            RandomAccessWriter writer = caf.output;
                            try {
                                ((RandomAccessFile) writer.handle).close();
                            } catch (IOException ignored) {
                            }
                            caf.file.delete();
                        }
                    }
                }
                // The temporary WAV is deleted whether or not conversion succeeded.
                wav.delete();
                // Hands off to the kind-5 branch on the UI thread with the same player, so it can
                // check that the bounce session still matches.
                editor.runOnUiThread(new BackgroundTask(editor, player, result, 5));
                return;
            }
            // Runs transcription in detectNotes, which does its own UI posting.
            case 8: {
                detectNotes();
                return;
            }
            // Any kind without its own case shows the loop menu for the given variations, anchored
            // to the given button view.
            default: {
                TrackListView view = (TrackListView) this.target;
                ArrayList variations = (ArrayList) this.payload;
                View button = (View) this.extra;
                view.showLoopMenu(variations, null, button);
                return;
            }
        }
    }
}
