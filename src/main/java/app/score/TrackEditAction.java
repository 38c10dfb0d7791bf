/*
 * Applies one stored edit, as a ListConsumer, to a clip picked by track index and clip index
 * within a list of tracks. Mode 0 swaps the clip's events that lie inside it for new NoteEvent
 * objects built from a note list, mode 1 resets the clip from a source clip, and any other mode
 * shifts block contents through DrumGridDialog using a SelectionSnapshot. Indices at or past the
 * end of the track list or the clip list turn any mode into a no-op.
 */
package app.score;

import app.edit.undo.ListConsumer;
import app.model.Clip;
import app.model.ClipLayout;
import app.model.ModelComparator;
import app.model.NoteEvent;
import app.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class TrackEditAction implements ListConsumer {

    public final int mode;
    public final int trackIndex;
    /**
     * Indexes the chosen track's clips list, not its notes.
     */
    public final int noteIndex;
    /**
     * Its type depends on mode: an ArrayList of NoteEvent for 0, a Clip for 1 and a
     * SelectionSnapshot otherwise.
     */
    public final Object payload;

    public TrackEditAction(Object payload, int trackIndex, int noteIndex, int mode) {
        this.mode = mode;
        this.trackIndex = trackIndex;
        this.noteIndex = noteIndex;
        this.payload = payload;
    }

    @Override
    public final void populate(ArrayList tracks) {
        switch (mode) {
            case 0:
                ArrayList newNotes = (ArrayList) payload;
                if (trackIndex < tracks.size() && noteIndex < ((Track) tracks.get(trackIndex)).clips.size()) {
                    Clip target = (Clip) ((Track) tracks.get(trackIndex)).clips.get(noteIndex);
                    ArrayList merged = new ArrayList();
                    // Keep the events lying outside the clip, then add copies of the new ones.
                    Iterator it = target.events.iterator();
                    while (it.hasNext()) {
                        NoteEvent note = (NoteEvent) it.next();
                        // Events outside the clip's range are kept as the same objects; those
                        // inside are dropped, not edited.
                        if (!ClipLayout.isInClip(note, target)) {
                            merged.add(note);
                        }
                    }
                    Iterator it2 = newNotes.iterator();
                    while (it2.hasNext()) {
                        // New NoteEvent objects are built from the payload notes, so the payload's
                        // own instances are never put into the clip.
                        merged.add(new NoteEvent((NoteEvent) it2.next()));
                    }
                    // Sorting with ModelComparator kind 7 merges the kept and new events into one
                    // ordered list.
                    Collections.sort(merged, new ModelComparator(7));
                    // Cleared and refilled in place, so the clip keeps the same events list
                    // object.
                    target.events.clear();
                    target.events.addAll(merged);
                }
                return;

            case 1:
                Clip source = (Clip) payload;
                if (trackIndex < tracks.size() && noteIndex < ((Track) tracks.get(trackIndex)).clips.size()) {
                    Clip clip = (Clip) ((Track) tracks.get(trackIndex)).clips.get(noteIndex);
                    clip.setName(source.name);
                    ArrayList list = clip.events;
                    String loopId = source.loopId;
                    // A null or empty source loopId both leave the clip with null.
                    clip.loopId = loopId != null && loopId.length() > 0 ? loopId : null;
                    // The offset is reset to 0 rather than taken from the source.
                    clip.setOffset(0L);
                    clip.transpose = Track.clamp(source.transpose, -48, 48);
                    list.clear();
                    ArrayList sourceEvents = source.events;
                    int size = sourceEvents.size();
                    for (int i = 0; i < size; i++) {
                        // Each source event goes in as a new NoteEvent, so the clip never holds
                        // the source's event objects.
                        list.add(new NoteEvent((NoteEvent) sourceEvents.get(i)));
                    }
                    // Controls are emptied, not taken from the source.
                    clip.controls.clear();
                }
                return;

            default:
                SelectionSnapshot snapshot = (SelectionSnapshot) payload;
                if (trackIndex < tracks.size() && noteIndex < ((Track) tracks.get(trackIndex)).clips.size()) {
                    // The shift runs on the clip's track, and then the whole track's events are
                    // sorted again.
                    DrumGridDialog.shiftBlockContents((Track) tracks.get(trackIndex), (Clip) ((Track) tracks.get(trackIndex)).clips.get(noteIndex), snapshot);
                    ((Track) tracks.get(trackIndex)).sortEvents();
                }
                return;
        }
    }
}
