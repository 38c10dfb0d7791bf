package app.model;

import app.web.Timeline;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.LongUnaryOperator;

/** Section-range operations on a track's audio clips and on a clip's notes. */
public abstract class ClipEditor {
  public static Clip selectedClip;

  public static final Random random = new Random();

  /**
   * Splits audio clips at the section edges {@code start} and {@code end} and drops whatever lies
   * inside the section.
   */
  public static void splitClips(Track2 t, Timeline tl, long start, long end) {
    ArrayList<AudioClip> res = new ArrayList<>();
    for (AudioClip c : t.clips) {
      long cs = c.start;
      long ce = c.endSample(tl);
      // Clips that end at or before the section start, or begin at or after its end, do not
      // overlap the section and are kept unchanged.
      if (ce <= start || cs >= end) {
        res.add(c);
        continue;
      }
      AudioClip head = null, tail = null;
      if (cs < start) {
        head = clipHead(c, tl, start);
      }
      if (ce > end) {
        // The tail is placed at the section end, so material after the section keeps its position.
        tail = clipTail(c, tl, end, end);
      }
      if (head != null) {
        res.add(head);
      }
      if (tail != null) {
        res.add(tail);
      }
    }
    // The new list is swapped in only after the loop, because t.clips is still being iterated
    // above.
    t.clips.clear();
    t.clips.addAll(res);
  }

  /** Part of the clip before {@code newEnd}, or {@code null} when it would be shorter than 441 samples. */
  public static AudioClip clipHead(AudioClip src, Timeline tl, long newEnd) {
    long newLen = src.countSamplesBetween(tl, src.start, newEnd);
    // A piece shorter than 441 samples is dropped instead of being kept as a sliver.
    if (newLen < 441L) {
      return null;
    }
    AudioClip dup = new AudioClip(src);
    // Math.min keeps the head from growing past the source length when the counted span is longer.
    dup.setLength(Math.min(src.length, newLen));
    dup.setFadeOut(0);
    // The fade-in is capped at the new duration in milliseconds, so it cannot outlast the
    // shortened clip.
    dup.setFadeIn((int) Math.min(dup.fadeIn, dup.durationSeconds() * 1000.0));
    return dup;
  }

  /**
   * Whether a MIDI status byte is of the kind {@code kind} selects: 1 = pitch bend, 2 = sustain pedal
   * (controller 64), any other value = controller, pitch bend, key or channel pressure.
   */
  public static boolean isMessageOfType(MidiMessage m, int kind) {
    int kindOfMessage = m.status & 0xF0;
    switch (kind) {
      case 1: return kindOfMessage == 0xE0;
      case 2: return kindOfMessage == 0xB0 && m.data1 == 64;
      default:
        return kindOfMessage == 0xB0 || kindOfMessage == 0xE0 || kindOfMessage == 0xA0
            || kindOfMessage == 0xD0;
    }
  }

  /** Notes whose tick lies within the clip's window. */
  public static ArrayList<NoteEvent> notesInRange(Clip clip) {
    ArrayList<NoteEvent> hit = new ArrayList<>();
    long lo = clip.offset, hi = lo + clip.length;
    for (NoteEvent evt : (ArrayList<NoteEvent>) clip.events) {
      if (evt.tick >= lo && evt.tick < hi) {
        hit.add(evt);
      }
    }
    return hit;
  }

  /**
   * Opens a gap of {@code len} at {@code start}: clips crossing it are split there, and everything from
   * {@code start} on is moved later by {@code len}.
   */
  public static void splitAndShift(Track2 t, Timeline tl, long start, long len) {
    ArrayList<AudioClip> res = new ArrayList<>();
    for (AudioClip c : t.clips) {
      long cs = c.start, ce = c.endSample(tl);
      // Only a clip that strictly straddles start is split. A clip that begins exactly at start is
      // shifted whole.
      if (cs < start && ce > start) {
        AudioClip head = clipHead(c, tl, start);
        // The tail is placed at start + len, so the rest of a split clip moves with everything
        // after start.
        AudioClip tail = clipTail(c, tl, start, start + len);
        if (head != null) {
          res.add(head);
        }
        if (tail != null) {
          res.add(tail);
        }
      } else {
        if (cs >= start) {
          c.setStart(cs + len);
        }
        res.add(c);
      }
    }
    t.clips.clear();
    t.clips.addAll(res);
  }

  /**
   * Snaps every note inside a clip towards a quantization grid of {@code grid} ticks, measured from the
   * origin {@code classOf} gives for the note's position. {@code strength} is how far each note moves
   * towards the nearest grid line (100 = exactly on it, 50 = halfway).
   */
  public static void quantizeNotes(Clip clip, int grid, int strength, LongUnaryOperator classOf) {
    // A grid of 0 or less is treated as 1, and strength is clamped to 0..100.
    int step = Math.max(1, grid);
    int pull = Math.max(0, Math.min(100, strength));
    long base = clip.start - clip.offset;
    for (NoteEvent n : notesInRange(clip)) {
      long abs = n.tick + base;
      // The origin is never later than the note itself.
      long origin = Math.min(classOf.applyAsLong(abs), abs);
      long snapped = Math.round((double) (abs - origin) / step) * step + origin;
      // Example: grid 96, origin 0, note at absolute 130 snaps to 96. With strength 50 it moves
      // round(-34 * 0.5) = -17, to 113.
      long moved = Math.round((double) (snapped - abs) * pull / 100.0) + abs - base;
      // keep the note inside the clip's window
      int tick = (int) Math.max(clip.offset, Math.min(clip.offset + clip.length - 1L, moved));
      if (tick != n.tick) {
        n.tick = tick;
      }
    }
    // Moved notes can change order, so the events are re-sorted once all notes have moved.
    clip.sortEvents();
  }

  /**
   * Part of the clip from {@code samp} on, placed at {@code newStart}, or {@code null} when it would be
   * shorter than 441 samples.
   */
  public static AudioClip clipTail(AudioClip src, Timeline tl, long samp, long newStart) {
    long off = src.countSamplesBetween(tl, src.start, samp);
    if (src.length - off < 441L) {
      return null;
    }
    AudioClip dup = new AudioClip(src);
    // The offset advances by the cut amount, so the tail plays the source from the split point
    // onwards.
    dup.setOffset(src.offset + off);
    dup.setLength(src.length - off);
    dup.setStart(newStart);
    dup.setFadeIn(0);
    dup.setFadeOut((int) Math.min(dup.fadeOut, dup.durationSeconds() * 1000.0));
    return dup;
  }
}
