/*
 * Imports a loop's audio into a score in two passes carried out by this one runnable type. A
 * runnable built with the Context constructor decodes the loop through SongFileUtils.importAudio,
 * then posts a second runnable built with the ValueHolder constructor onto the TrackListView. That
 * second pass runs on the view's thread and works out where the loop goes: one placement per
 * anchor for one-shot loops, anchored to chord changes or to a tempo marker, or back-to-back
 * repeats across a range for other loops. It turns each placement into an AudioClip and either
 * adds a new audio track or inserts the clips into an existing one, asking the user first when
 * they would overlap other clips. If the view's song has changed since the request, the second
 * pass does nothing.
 */
package app.score;

import android.content.Context;

import app.loops.ExtractorCallback;
import app.loops.SongFileUtils;
import app.loops.ValueHolder;
import app.model.AudioClip;
import app.model.CallbackAdapter;
import app.model.DispatchAdapter;
import app.model.LoopCatalog;
import app.model.LoopInfo;
import music.Localization;
import app.model.Score;
import app.model.TempoMarker;
import app.model.Track2;
import app.web.Timeline;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class AudioImportRunnable implements Runnable {

    // 1 decodes the loop's audio, 0 places the decoded audio on the timeline.
    public final int mode;

    /**
     * The view to update; its current song is compared with timeline to see whether the result is
     * still wanted.
     */
    public final TrackListView view;

    /**
     * Holds a Context in the decode pass and the decoded ValueHolder in the placement pass.
     */
    public final Object source;

    /**
     * The loop being imported; its beat fields, one-shot and ending flags and labels drive the
     * placement.
     */
    public final LoopInfo track;

    /**
     * The score the import was requested for.
     */
    public final Score timeline;

    /**
     * A negative value adds a new audio track; an index below the view's audio track count inserts
     * into that track; any larger index inserts nothing.
     */
    public final int targetIndex;

    /**
     * Value 4 anchors one-shot loops to chord changes; every value is also passed on to
     * LoopCatalog.findRange for other loops.
     */
    public final int sourceType;

    /**
     * Pitch shift in semitones, clamped to -12..12 and used only when the loop has a group name.
     */
    public final int pitchShift;

    public final long startTick;

    public final long endTick;


    /**
     * Builds the decode pass, which does the work and then posts the placement pass.
     */
    public AudioImportRunnable(TrackListView view, Context context, LoopInfo track, Score timeline, int targetIndex, int sourceType, int pitchShift, long startTick, long endTick) {
        this.mode = 1;
        this.view = view;
        this.source = context;
        this.track = track;
        this.timeline = timeline;
        this.targetIndex = targetIndex;
        this.sourceType = sourceType;
        this.pitchShift = pitchShift;
        this.startTick = startTick;
        this.endTick = endTick;
    }

    /**
     * Builds the placement pass from the decode result, which may be null when the import failed.
     */
    public AudioImportRunnable(TrackListView view, Score timeline, LoopInfo track, ValueHolder decoded, int targetIndex, int sourceType, int pitchShift, long startTick, long endTick) {
        this.mode = 0;
        this.view = view;
        this.timeline = timeline;
        this.track = track;
        this.source = decoded;
        this.targetIndex = targetIndex;
        this.sourceType = sourceType;
        this.pitchShift = pitchShift;
        this.startTick = startTick;
        this.endTick = endTick;
    }

    @Override
    public final void run() {
        ArrayList<long[]> list;
        int mode = this.mode;
        Object source = this.source;
        switch (mode) {
            case 0:
                ValueHolder valueHolder = (ValueHolder) source;
                TrackListView trackListView = this.view;
                Score song = trackListView.song;
                Score requestedSong = this.timeline;
                // Reference comparison: if another score was loaded while decoding ran, the result
                // is dropped with no message.
                if (song == requestedSong) {
                    // The holder's owner is read as the decoded file path and timeUs as its length
                    // in frames; a null holder gives a null path and zero frames.
                    String audioFile = valueHolder != null ? (String) valueHolder.owner : null;
                    long fileFrames = valueHolder != null ? valueHolder.timeUs : 0L;
                    LoopInfo loopInfo = this.track;
                    long startTick = this.startTick;
                    // The label lets the one-shot path leave early with a null list when no tempo
                    // marker is found.
                    findPlacements:
                    if (audioFile != null) {
                        LoopCatalog loopCatalog = LoopCatalog.instance;
                        // Loop length in ticks is beatNumerator times ticksPerBar, for example 4 ×
                        // 1920 = 7680; a zero or negative length, or an empty file, yields no
                        // placement.
                        long loopLength = (long) loopInfo.beatNumerator * loopInfo.ticksPerBar();
                        if (loopLength <= 0 || fileFrames <= 0) {
                            list = null;
                        } else {
                            list = new ArrayList<>();
                            if (loopInfo.isOneShot()) {
                                int sourceType = this.sourceType;
                                // Audio frames per tick: 44100 Hz * 60 s over the tempo times 480 ticks per beat.
                                double framesPerTick = 2646000.0 / (Math.max(1, loopInfo.beatCount) * 480.0);
                                ArrayList<Long> anchors = new ArrayList<>();
                                // Value 4 uses every chord change as an anchor; any other value
                                // uses the single marker that Timeline.markerAt returns for the
                                // clamped start tick.
                                if (sourceType == 4) {
                                    anchors.addAll(LoopCatalog.findChordChanges(song));
                                } else {
                                    TempoMarker tempoMarker = new Timeline(song).markerAt(Math.max(0L, startTick));
                                    if (tempoMarker == null) {
                                        list = null;
                                        break findPlacements;
                                    }
                                    anchors.add(tempoMarker.position);
                                }
                                ArrayList<Long> starts = new ArrayList<>();
                                ArrayList<Long> placedStarts = new ArrayList<>();
                                for (int i = 0; i < anchors.size(); i++) {
                                    // An ending loop is shifted back so its end lands on the
                                    // anchor; starts keeps that raw position while placedStarts
                                    // keeps the clamped one.
                                    long start = loopInfo.isEnding() ? anchors.get(i) - loopLength : anchors.get(i);
                                    starts.add(start);
                                    if (loopInfo.isEnding()) {
                                        // An ending loop never starts before the previous anchor.
                                        start = Math.max(start, i > 0 ? anchors.get(i - 1) : 0L);
                                    }
                                    placedStarts.add(start);
                                }
                                for (int i = 0; i < anchors.size(); i++) {
                                    long start = starts.get(i);
                                    long placedStart = placedStarts.get(i);
                                    // A start pushed later by the clamp skips the audio that would
                                    // have played before it. With beatCount 120 there are 2646000
                                    // / (120 × 480) = 45.9375 frames per tick, so a 5760-tick
                                    // shift skips 264600 frames, capped at fileFrames.
                                    long offset = placedStart > start ? Math.min(fileFrames, Math.round((placedStart - start) * framesPerTick)) : 0L;
                                    long length = fileFrames - offset;
                                    int next = i + 1;
                                    if (next < anchors.size()) {
                                        // Each clip is cut where the next placement begins, so
                                        // placements never overlap one another.
                                        length = Math.min(length, Math.round(framesPerTick * (placedStarts.get(next) - placedStart)));
                                    }
                                    // Zero-length clips are dropped, as is an ending loop whose
                                    // anchor sits at tick 0 and so has no room before it.
                                    if (length > 0 && (!loopInfo.isEnding() || anchors.get(i) > 0)) {
                                        list.add(new long[]{placedStart, length, offset});
                                    }
                                }
                                // An empty result becomes null so the message logic below reports
                                // that there is no place.
                                if (list.isEmpty()) {
                                    list = null;
                                }
                            } else {
                                Timeline tempoMap = new Timeline(song);
                                long[] range = LoopCatalog.findRange(loopInfo, song, startTick, this.sourceType, this.endTick, tempoMap);
                                if (range != null) {
                                    // The range is read as [start, length] in ticks; the loop
                                    // repeats every loopLength ticks and the last copy is trimmed.
                                    // A 10000-tick range with a 7680-tick loop gives two clips,
                                    // the second with fileFrames × 2320 / 7680 frames.
                                    for (long pos = 0; pos < range[1]; pos += loopLength) {
                                        list.add(new long[]{range[0] + pos, Math.round((double) fileFrames * Math.min(loopLength, range[1] - pos) / loopLength), 0});
                                    }
                                } else {
                                    list = null;
                                }
                            }
                        }
                    } else {
                        list = null;
                    }
                    if (list == null) {
                        // With no file the import failed; otherwise a non-ending loop, or a
                        // missing marker, reports no place, and an ending loop at a valid marker
                        // reports that it had no room.
                        trackListView.showHelp(audioFile == null ? R.string.audio_import_failed : (!loopInfo.isEnding() || new Timeline(trackListView.song).markerAt(Math.max(0L, startTick)) == null) ? R.string.loops_no_place : R.string.loops_oneshot_no_room);
                    } else {
                        Context context = trackListView.getContext();
                        if (context != null) {
                            // The static Localization context is refreshed from the view whenever
                            // the view has one.
                            Localization.appContext = context;
                        }
                        ArrayList<AudioClip> clips = new ArrayList<>();
                        for (long[] placement : list) {
                            AudioClip audioClip = new AudioClip();
                            audioClip.file = audioFile != null ? audioFile : "";
                            String nameLabel = loopInfo.nameLabel();
                            if (nameLabel == null) {
                                nameLabel = "";
                            }
                            audioClip.name = nameLabel;
                            audioClip.setStart(placement[0]);
                            audioClip.setLength(placement[1]);
                            audioClip.setOffset(placement[2]);
                            audioClip.fileFrames = Math.max(0L, fileFrames);
                            audioClip.setTempo(loopInfo.beatCount);
                            // A loop without a group name always gets pitch 0; otherwise the shift
                            // is clamped to one octave either way.
                            audioClip.pitch = Math.max(-12, Math.min(12, loopInfo.groupName != null ? Math.max(-12, Math.min(12, this.pitchShift)) : 0));
                            clips.add(audioClip);
                        }
                        // The loop is recorded as recent on any successful placement, whichever
                        // insertion branch follows.
                        LoopCatalog.addRecentLoop(loopInfo.loopName);
                        int targetIndex = this.targetIndex;
                        if (targetIndex < 0) {
                            // The new track takes the loop's role label made unique among the
                            // audio tracks, and selection moves to it at index equal to the old
                            // count, first clip.
                            String uniqueTrackName = trackListView.uniqueAudioTrackName(loopInfo.roleLabel());
                            int audioTrackCount = trackListView.audioTrackCount();
                            trackListView.applyAudioEdit(new CallbackAdapter(11, uniqueTrackName, clips));
                            trackListView.selectedTrack = audioTrackCount;
                            trackListView.selectedClip = 0;
                            trackListView.relayout();
                            trackListView.timelineView.invalidate();
                        } else if (targetIndex < trackListView.audioTrackCount()) {
                            // The combined span of the new clips is found in samples: the smallest
                            // start and the largest end.
                            long clipStart = Long.MAX_VALUE;
                            long clipEnd = 0;
                            for (AudioClip clip : clips) {
                                clipStart = Math.min(clipStart, clip.start);
                                clipEnd = Math.max(clipEnd, clip.endSample(trackListView.timeline));
                            }
                            Track2 targetTrack = (Track2) trackListView.song.audioTracks.get(targetIndex);
                            Iterator<AudioClip> it = targetTrack.clips.iterator();
                            boolean overlaps = false;
                            while (it.hasNext()) {
                                AudioClip next = it.next();
                                // Existing clips that overlapsSameSource accepts are ignored; any
                                // other clip crossing the span marks an overlap.
                                if (!targetTrack.overlapsSameSource(next) && (next.start < clipEnd && next.endSample(trackListView.timeline) > clipStart)) {
                                    overlaps = true;
                                }
                            }
                            Timeline tempoMap = trackListView.timeline;
                            // With no overlap the insert is applied straight away; otherwise
                            // askPlacement lets the user decide how to go ahead.
                            NoteInsertAction noteInsertAction = new NoteInsertAction(trackListView, targetIndex, clipStart, tempoMap, clipEnd, clips);
                            if (!overlaps) {
                                noteInsertAction.accept(0);
                            } else {
                                trackListView.askPlacement(noteInsertAction);
                            }
                        }
                    }
                }
                break;
            default:
                Context context = (Context) source;
                LoopInfo loop = this.track;
                // A loop with a file gets a DispatchAdapter as its extractor callback, and any
                // other loop a CallbackAdapter built with the context.
                ExtractorCallback callback = loop.file != null ? new DispatchAdapter(loop, 4) : new CallbackAdapter(2, context, loop);
                Score targetSong = this.timeline;
                ValueHolder decoded = SongFileUtils.importAudio(callback, targetSong);
                TrackListView listView = this.view;
                // Posting to the view queues the placement pass on the view's thread, with every
                // request parameter passed on unchanged.
                listView.post(new AudioImportRunnable(listView, targetSong, loop, decoded, this.targetIndex, this.sourceType, this.pitchShift, this.startTick, this.endTick));
                return;
        }
    }

}
