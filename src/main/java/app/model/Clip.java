/*
 * Models a timed clip on a timeline that holds note events and control messages. A clip is built
 * in one of two ways. The parse method reads it from XML attributes and forces each number into
 * range. The copy constructor deep-copies both lists one element at a time. The setters keep
 * start, length and offset at zero or above, but the public fields can be written directly without
 * that check.
 */
package app.model;

import app.loops.XmlAttributeReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class Clip {
    public String name = "";
    public long start;
    public long length;
    public long offset;
    public boolean muted;
    public String takeGroup;
    public int transpose;
    public int velocity = 100;
    public String loopId;
    /**
     * Holds NoteEvent objects, while controls holds MidiMessage objects; the copy constructor and
     * getContentLength cast to these types, so any other element type throws ClassCastException.
     */
    public final ArrayList events = new ArrayList();
    public final ArrayList controls = new ArrayList();

    public Clip() {
    }

    /**
     * Each event and control is rebuilt through its own copy constructor, so adding to or removing
     * from either list of the copy leaves the source's lists unchanged; the strings are shared,
     * which is harmless because Java strings are immutable.
     */
    public Clip(Clip source) {
        this.name = source.name;
        this.start = source.start;
        this.length = source.length;
        this.offset = source.offset;
        this.muted = source.muted;
        this.takeGroup = source.takeGroup;
        this.transpose = source.transpose;
        this.velocity = source.velocity;
        this.loopId = source.loopId;
        Iterator it = source.events.iterator();
        while (it.hasNext()) {
            NoteEvent event = (NoteEvent)it.next();
            this.events.add(new NoteEvent(event));
        }
        Iterator cit = source.controls.iterator();
        while (cit.hasNext()) {
            MidiMessage control = (MidiMessage)cit.next();
            this.controls.add(new MidiMessage(control));
        }
    }

    /**
     * Returns null when there is no start attribute, so callers must check for it. Name defaults
     * to "", and an empty take-group or loop-id becomes null. Transpose defaults to 0 and is
     * clamped to -48..48; velocity defaults to 100 and is clamped to 10..200. Muted is true only
     * for "true" in any letter case.
     */
    public static Clip parse(XmlAttributeReader r) {
        String startValue = r.translate("start");
        if(startValue == null) {
            return null;
        }
        Clip clip = new Clip();
        String name = r.translate("name");
        clip.name = name != null ? name : "";
        clip.start = Math.max(0L, Track.parseLongOr(r.translate("start")));
        clip.length = Math.max(0L, Track.parseLongOr(r.translate("length")));
        clip.offset = Math.max(0L, Track.parseLongOr(r.translate("offset")));
        clip.muted = "true".equalsIgnoreCase(r.translate("muted"));
        String takeGroup = r.translate("take-group");
        clip.takeGroup = (takeGroup != null) && (takeGroup.length() > 0) ? takeGroup : null;
        clip.transpose = Track.clamp(Track.parseIntOr(0, r.translate("transpose")), -48, 48);
        clip.velocity = Track.clamp(Track.parseIntOr(100, r.translate("velocity")), 10, 200);
        String loopId = r.translate("loop-id");
        clip.loopId = (loopId != null) && (loopId.length() > 0) ? loopId : null;
        return clip;
    }

    /**
     * Takes the furthest end, tick plus duration, over all events, ignoring the clip's own length;
     * events at 0+480 and 960+240 give 1200, and an empty list gives 0.
     */
    public final long getContentLength() {
        long max = 0L;
        Iterator it = this.events.iterator();
        while (it.hasNext()) {
            NoteEvent event = (NoteEvent)it.next();
            long end = event.tick + event.duration;
            if (end > max) {
                max = end;
            }
        }
        return max;
    }

    public final long getEnd() {
        return this.start + this.length;
    }

    public final long toLocal(long timelineTick) {
        return (this.start + timelineTick) - this.offset;
    }

    public final void setLength(long len) {
        this.length = Math.max(0L, len);
    }

    public final void setName(String name) {
        this.name = name != null ? name : "";
    }

    public final void setOffset(long offset) {
        this.offset = Math.max(0L, offset);
    }

    public final void setStart(long start) {
        this.start = Math.max(0L, start);
    }

    public final void sortEvents() {
        // Each list is sorted with its own ModelComparator argument, so events and controls follow
        // separate orderings.
        Collections.sort(this.events, new ModelComparator(5));
        Collections.sort(this.controls, new ModelComparator(6));
    }
}
