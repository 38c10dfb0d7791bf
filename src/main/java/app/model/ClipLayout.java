/*
 * Prepares one clip of a track for note rendering. The constructor looks up the tempo marker at
 * the clip's start through a Timeline over the score. It takes resolution, beat ticks, zoom, bar
 * number and the clip's offset into that marker from it, and falls back to the score tempo and
 * fixed defaults when there is no marker. It then keeps only the events inside the clip's window,
 * and buildRenderNotes turns those into Note objects shifted by that offset.
 */
package app.model;

import app.notes.Note;
import app.web.Timeline;
import java.util.ArrayList;
import java.util.Iterator;

public final class ClipLayout {
    public final Clip clip;
    public final ArrayList notes = new ArrayList();
    public int offset;
    public int resolution = 1920;
    public int beatTicks = 480;
    public int startBar = 1;
    public double zoom;
    public final int baseNote;

    public ClipLayout(Track track, Clip clip, Score score) {
        this.clip = clip;
        this.zoom = Math.max(20, score.tempo);
        TempoMarker marker = new Timeline(score).markerAt(clip.start);
        if(marker != null) {
            this.resolution = Math.max(1, marker.limit);
            this.beatTicks = Math.max(1, Timeline.beatTicks(marker, score));
            this.zoom = Math.max(20, marker.bpm);
            // Offset is the clip's distance past the marker, held between 0 and resolution; a
            // marker at 3840 with a clip at 4320 and limit 1920 gives 480.
            this.offset = (int)Math.max(0L, Math.min(this.resolution, clip.start - marker.position));
            this.startBar = marker.index + 1;
        }
        Iterator it = clip.events.iterator();
        while(it.hasNext()) {
            NoteEvent event = (NoteEvent)it.next();
            // An event is kept when its tick lies in [clip.offset, clip.offset + length); with
            // offset 480 and length 960, tick 480 is kept and tick 1440 is not.
            if(ClipLayout.isInClip(event, clip)) {
                this.notes.add(event);
            }
        }
        // A drum track always gets 9; otherwise the first kept event's channel is used, or 0 when
        // no event falls inside the clip.
        if(track.instrument == Instrument.DRUM) {
            this.baseNote = 9;
        } else if(!this.notes.isEmpty()) {
            this.baseNote = ((NoteEvent)this.notes.get(0)).channel;
        } else {
            this.baseNote = 0;
        }
    }

    public static boolean isInClip(NoteEvent event, Clip clip) {
        return (event.tick >= clip.offset) && (event.tick < (clip.offset + clip.length));
    }

    public final int clampPitch(int pitch) {
        return Math.max(this.offset, Math.min(((int)clip.length + this.offset) - 1, pitch));
    }

    public final ArrayList buildRenderNotes() {
        ArrayList out = new ArrayList();
        for(int i = 0; i < this.notes.size(); i++) {
            NoteEvent event = (NoteEvent)this.notes.get(i);
            Note note = new Note();
            note.pitch = event.pitch;
            // Tick is the layout offset plus the event's distance past clip.offset; layout offset
            // 480, clip offset 480 and event tick 600 give 600. Flags holds the 1-based position
            // in notes.
            note.tick = (int)((this.offset + event.tick) - clip.offset);
            note.duration = Math.max(1, event.duration);
            note.velocity = event.velocity;
            note.amplitude = 0.7F;
            note.hand = 1;
            note.flags = i + 1;
            out.add(note);
        }
        return out;
    }
}
