/*
 * Runs one of several unrelated jobs, chosen by taskType, and casts target and argument to
 * whatever that branch expects, so a mismatched pair fails with ClassCastException. The branches
 * fetch and cache a loop pack list, report an audio calibration, collect swing measure indices,
 * and record edit actions in the song's edit state. Others open a drum pad menu, scroll a dialog
 * row into view, and fill section data. The longest branch streams a slice of a CAF file's PCM
 * data to an AudioTrack for as long as the running thread stays the dialog's tapThread.
 */
package app.util.compat;

import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.View;

import app.model.CafFileInfo;
import app.model.DispatchAdapter;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;


import app.loops.LoopLibrary;
import app.loops.UiTask;

import app.misc.MiscUtils;


import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import app.score.DrumPadView;
import app.score.EditSectionsDialog;
import app.score.TapTempoDialog;
import app.score.TaskRunnable;








import app.action.AbstractStep;
import app.edit.undo.ActivityEdit;
import app.edit.undo.InsertCellsAction;

/**
 * Runs one of several small tasks, picked by {@code taskType}, on the given target and argument.
 */
public final class BackgroundTaskRunnable implements Runnable {
    /**
     * Only 3, 4 and 10 through 16 do anything; any other value makes run return without effect.
     */
    public final int taskType;
    /**
     * Its type depends on taskType; see the cast at the start of each branch.
     */
    public final Object target;
    public final Object argument;

    public BackgroundTaskRunnable(int taskType, Object target, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 3: {
                LoopLibrary loopLibrary = (LoopLibrary) target;
                DispatchAdapter dispatchAdapter = (DispatchAdapter) argument;
                String s = null;
                ArrayList packs = null;
                try {
                    // A failed download leaves s null, which skips parsing and caching and reports
                    // failure through the posted task.
                    s = LoopLibrary.fetchText("https://cdn.example/loop-library/v1/packs.json");
                } catch (IOException e) {
                    // Without a download there are no packs to show.
                }
                if (s != null) {
                    packs = LoopLibrary.parsePacks(s);
                }
                // packs stays null if the download failed or parsePacks yielded null; both cases
                // reach the post below with a false success flag.
                if (packs != null) {
                    // The list is swapped under the library's own lock, so code locking the same
                    // object sees either the old or the new list.
                    synchronized (loopLibrary) {
                        loopLibrary.packs = packs;
                    }
                    try {
                        // The directory is created before the write. A cache write failure is
                        // ignored because the in-memory packs are already set.
                        loopLibrary.directory.mkdirs();
                        LoopLibrary.writeText(new File(loopLibrary.directory, "packs.json"), s);
                    } catch (IOException e) {
                        // The local copy is only a cache.
                    }
                }
                // The UI task runs on the library's handler thread; its flag is true only when a
                // pack list was parsed and stored.
                loopLibrary.getHandler().post(new UiTask(loopLibrary, packs != null, dispatchAdapter, 0));
                return;
            }
            case 4: {
                int[] calibration = (int[]) target;
                DispatchAdapter dispatchAdapter = (DispatchAdapter) argument;
                // calibration has three shapes: null means calibration failed, length 1 means
                // recording could not start, and otherwise [0] is shown and [1] is stored as the
                // latency correction.
                if (calibration == null) {
                    dispatchAdapter.showCalibrationResult(0, 0, R.string.audio_input_calibrate_failed, false);
                } else if (calibration.length == 1) {
                    dispatchAdapter.showCalibrationResult(0, 0, R.string.record_audio_cannot_start, false);
                } else {
                    MiscUtils.setAudioLatencyCorrection(calibration[1]);
                    // The shown correction is read back through the getter rather than taken from
                    // calibration[1].
                    dispatchAdapter.showCalibrationResult(calibration[0], MiscUtils.getAudioLatencyCorrection(), 0, true);
                }
                return;
            }
            case 10: {
                SongEditingActivity songEditingActivity = (SongEditingActivity) target;
                ArrayList measureIndices = (ArrayList) argument;
                // Appends to the caller's list without clearing it, so earlier entries remain.
                measureIndices.addAll(songEditingActivity.currentSong.swingMeasureIndices());
                return;
            }
            case 11: {
                SongEditingActivity songEditingActivity = (SongEditingActivity) target;
                AbstractStep abstractStep = (AbstractStep) argument;
                // The single step is wrapped in an ActivityEdit. play applies it and
                // executeCommand then records it in the edit state, in that order.
                ActivityEdit activityEdit = new ActivityEdit(songEditingActivity.editState, songEditingActivity.currentSong, songEditingActivity, false);
                ArrayList steps = new ArrayList();
                steps.add(abstractStep);
                activityEdit.steps = steps;
                activityEdit.play();
                songEditingActivity.editState.executeCommand(activityEdit);
                songEditingActivity.hideToolPanels();
                return;
            }
            case 12: {
                SongEditingActivity songEditingActivity = (SongEditingActivity) target;
                InsertCellsAction insertCellsAction = (InsertCellsAction) argument;
                float[] beatLengths = SongEditingActivity.beatLengths;
                // Same apply-then-record order as the single-step branch; the add-measure button
                // is refreshed after the insert.
                insertCellsAction.play();
                songEditingActivity.editState.executeCommand(insertCellsAction);
                songEditingActivity.updateAddMeasureButton();
                return;
            }
            case 13:
                ((DrumPadView) target).showMenu((View) argument);
                return;
            case 14: {
                EditSectionsDialog editSectionsDialog = (EditSectionsDialog) target;
                View view = (View) argument;
                // A 12 dp margin is converted to pixels and rounded, e.g. density 2.0 gives 24.
                // The rectangle extends that far above and below the view, and true asks for an
                // immediate scroll.
                int round = Math.round(editSectionsDialog.context.getResources().getDisplayMetrics().density * 12.0f);
                view.requestRectangleOnScreen(new Rect(0, -round, view.getWidth(), view.getHeight() + round), true);
                return;
            }
            case 15: {
                EditSectionsDialog editSectionsDialog = (EditSectionsDialog) target;
                Score song = (Score) argument;
                editSectionsDialog.measureCount = song.measureCount();
                // 1 only when a pickup measure is used and has a time signature, else 0.
                editSectionsDialog.firstMeasure = song.usePickupMeasure && song.pickupTimeSignature != null ? 1 : 0;
                editSectionsDialog.zeroIndexed = song.hasPickup();
                ArrayList sectionStarts = editSectionsDialog.sectionStarts;
                sectionStarts.clear();
                sectionStarts.addAll(song.swingMeasureIndices());
                ArrayList sectionLabels = editSectionsDialog.sectionLabels;
                sectionLabels.clear();
                // Labels come from the longest track. A missing staff, an index past its bars, or
                // a null marker gives an empty string, so sectionLabels always matches
                // sectionStarts in size and order.
                Staff staff = song.longestTrack();
                Iterator it = sectionStarts.iterator();
                while (it.hasNext()) {
                    int barIndex = ((Integer) it.next()).intValue();
                    Measure measure = staff != null && barIndex < staff.bars.size() ? staff.bars.get(barIndex) : null;
                    String label = measure != null ? measure.marker : null;
                    if (label == null) {
                        label = "";
                    }
                    sectionLabels.add(label);
                }
                return;
            }
            case 16: {
                TapTempoDialog tapTempoDialog = (TapTempoDialog) target;
                CafFileInfo cafFileInfo = (CafFileInfo) argument;
                int channels = cafFileInfo.channels;
                double sampleRate = cafFileInfo.sampleRate;
                // Written as !(x > 0) so NaN as well as zero or negative rates fall back to 44100.
                if (!(sampleRate > 0.0d)) {
                    sampleRate = 44100.0d;
                }
                int rate = (int) Math.round(sampleRate);
                // Two channels select one mask; any other count, including more than two, selects
                // the other.
                int channelMask = channels == 2 ? 12 : 4;
                int minBufferSize = AudioTrack.getMinBufferSize(rate, channelMask, 2);
                AudioTrack audioTrack = null;
                try {
                    try {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(tapTempoDialog.outputFile, "r");
                        Throwable failure = null;
                        try {
                            // The buffer is the larger of the platform minimum and 8192 bytes, and
                            // the track starts playing before any data is written.
                            audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(rate).setChannelMask(channelMask).build()).setBufferSizeInBytes(Math.max(minBufferSize, 8192)).setTransferMode(1).build();
                            audioTrack.play();
                            // Clamps the start into [0, frameCount], e.g. startTime 5000 with
                            // frameCount 3000 gives 3000.
                            long startFrame = Math.max(0L, Math.min(tapTempoDialog.startTime, cafFileInfo.frameCount));
                            // endTime acts as a frame count here: endTime 1000, frameCount 3000
                            // and start 2500 give min(1000, 500) = 500 frames.
                            long remaining = Math.min(tapTempoDialog.endTime, cafFileInfo.frameCount - startFrame);
                            // Each frame is 2 bytes per channel, e.g. dataOffset 4096, start 100
                            // and stereo seek to 4096 + 400 = 4496.
                            randomAccessFile.seek(cafFileInfo.dataOffset + (startFrame * 2 * channels));
                            // 8192 * channels bytes holds 4096 frames of 2 bytes per channel, the
                            // largest chunk read below.
                            byte[] buffer = new byte[8192 * channels];
                            // Stops once another thread replaces tapThread or all frames are
                            // written; each pass handles at most 4096 frames.
                            while (tapTempoDialog.tapThread == Thread.currentThread() && remaining > 0) {
                                int frames = (int) Math.min(4096L, remaining);
                                int byteCount = frames * 2 * channels;
                                // readFully throws if the file ends early; that exception is
                                // caught and printed below.
                                randomAccessFile.readFully(buffer, 0, byteCount);
                                audioTrack.write(buffer, 0, byteCount);
                                remaining -= frames;
                            }
                            // Only the thread still owning playback lets queued audio drain,
                            // polling every 20 ms while getPlayState() returns 3, for at most 2000
                            // ms.
                            if (tapTempoDialog.tapThread == Thread.currentThread()) {
                                audioTrack.stop();
                                long deadline = SystemClock.uptimeMillis() + 2000;
                                // Let the queued audio finish, for at most two seconds.
                                while (tapTempoDialog.tapThread == Thread.currentThread() && audioTrack.getPlayState() == 3 && SystemClock.uptimeMillis() < deadline) {
                                    Thread.sleep(20L);
                                }
                            }
                        } catch (Throwable error) {
                            // Keeping the failure lets a close error be added as suppressed
                            // instead of replacing it.
                            failure = error;
                            throw error;
                        } finally {
                            if (failure != null) {
                                try {
                                    randomAccessFile.close();
                                } catch (Throwable closeError) {
                                    failure.addSuppressed(closeError);
                                }
                            } else {
                                randomAccessFile.close();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are printed and swallowed so the normal cleanup below runs;
                        // other Throwables reach the outer catch.
                        e.printStackTrace();
                    }
                } catch (Throwable fatal) {
                    // Runs the same cleanup as the normal path, then rethrows.
                    if (audioTrack != null) {
                        try {
                            audioTrack.pause();
                            // pause and flush drop unplayed data; an IllegalStateException from a
                            // track in the wrong state is ignored so release still runs.
                            audioTrack.flush();
                        } catch (IllegalStateException e) {
                        }
                        audioTrack.release();
                    }
                    // Only the thread still owning playback clears running and posts task 6 to the
                    // dialog view; a superseded thread leaves that state to its successor.
                    if (tapTempoDialog.tapThread == Thread.currentThread()) {
                        tapTempoDialog.running = false;
                        tapTempoDialog.dialogView.post(new TaskRunnable(tapTempoDialog, 6));
                    }
                    throw fatal;
                }
                if (audioTrack != null) {
                    try {
                        audioTrack.pause();
                        audioTrack.flush();
                    } catch (IllegalStateException e) {
                    }
                    audioTrack.release();
                }
                if (tapTempoDialog.tapThread == Thread.currentThread()) {
                    tapTempoDialog.running = false;
                    tapTempoDialog.dialogView.post(new TaskRunnable(tapTempoDialog, 6));
                    return;
                }
                return;
            }
        }
    }
}
