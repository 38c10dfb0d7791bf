/*
 * Helpers that carry detected pitches toward a written score. The peak helpers pick a loudness
 * threshold from the level envelope and keep onsets that reach it. makeOnsetNote and
 * convertPeakToNote turn frame ranges into PeakNote values and then into tick-based Note values,
 * and handCost scores how one hand could play a group of notes. buildMeasures splits notes at
 * barlines into NoteSpan slices and derives a per-beat subdivision grid. It then calls
 * layoutSegmentItems, which calls fillChordLayout, to emit the Chord items of each Measure.
 */
package app.notes;

import app.model.Accidental;
import app.model.Chord;
import app.model.Duration;
import app.model.Measure;
import app.model.Mood;
import app.model.ModelComparator;
import app.model.NoteType;
import app.model.OctaveSign;
import music.Localization;

import com.google.firebase.storage.NoteModelOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class NoteUtils {

  /**
   * The index is a pitch class with C at 0, so pitch 61 % 12 = 1 gives C#.
   */
  public static final String[] NOTE_NAMES =
          new String[] {
                  "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
          };

  public static final int[] ZONE_BOUNDS = {12, 19};

  /**
   * Each note is duplicated with Note.copy, so callers can edit the result without touching src.
   */
  public static ArrayList copyNotes(List src) {
    ArrayList out = new ArrayList();
    for (Note n : (List<Note>) src) {
      out.add(n.copy());
    }
    return out;
  }

  // Cost of playing the given notes with one hand; the hand's new center pitch goes to newCenter[0].
  public static double handCost(List notes, double center, ArrayList held, int lastTick, boolean lower,
                                int splitPitch, int tick, int gap, double[] newCenter) {
    double cost = 0.0;
    // Empty notes cost nothing and keep the center unchanged.
    if (notes.isEmpty()) {
      newCenter[0] = center;
      return 0.0;
    }
    // Held markers plus new notes above five, or a span wider than 20 semitones, cost 1.0E9.
    if (held.size() + notes.size() <= 5) {
      int lowest = Integer.MAX_VALUE;
      int highest = Integer.MIN_VALUE;
      double sum = 0.0;
      for (Note n : (List<Note>) notes) {
        lowest = Math.min(lowest, n.pitch);
        highest = Math.max(highest, n.pitch);
        sum += n.pitch;
      }
      double mean = sum / notes.size();
      // Held markers widen the span but do not move the mean.
      for (Marker m : (List<Marker>) held) {
        lowest = Math.min(lowest, m.pitch);
        highest = Math.max(highest, m.pitch);
      }
      int span = highest - lowest;
      if (span <= 20) {
        // Spans of 16 to 20 semitones cost the square of the excess: span 18 gives 3 * 3 = 9.
        if (span > 15) {
          double over = span - 15;
          cost = over * over;
        }
        // after a long enough pause the hand may move freely
        boolean reset = lastTick < 0 || (gap > 0 && tick - lastTick >= gap * 2);
        // A negative lastTick also resets; with gap 240 a reset needs at least 480 ticks since
        // lastTick. Without a reset, a mean more than 7 semitones from center adds half the
        // excess: mean 67 and center 58 add (9 - 7) * 0.5 = 1.0.
        if (!reset) {
          double distance = Math.abs(mean - center);
          if (distance > 7.0) {
            cost += (distance - 7.0) * 0.5;
          }
        }
        // penalise notes on the wrong side of the split pitch
        for (Note n : (List<Note>) notes) {
          // For the lower hand a pitch at or above splitPitch crosses: split 60 and pitch 62 give
          // 3, so cost 0.45; for the upper hand pitch 57 gives 3.
          int crossing = lower ? n.pitch - splitPitch + 1 : splitPitch - n.pitch;
          if (crossing > 0) {
            cost = crossing * 0.15 + cost;
          }
        }
        // After a reset the center jumps to the mean; otherwise it moves halfway: center 58 and
        // mean 66 give 62.
        newCenter[0] = reset ? mean : (mean - center) * 0.5 + center;
        return cost;
      }
    }
    return 1.0E9;
  }

  // amplitude peak detection

  public static float computePeakThreshold(NoteModelOutput bendAmount) {
    // Only the first frameCount entries of levels are copied and sorted.
    int n = bendAmount.frameCount;
    if (n == 0) {
      // With no frames, every level passes this threshold.
      return -Float.MAX_VALUE;
    }
    float[] sorted = Arrays.copyOf((float[]) bendAmount.levels, n);
    Arrays.sort(sorted);
    // The indices truncate: n = 101 picks sorted[95] and sorted[5].
    float p95 = sorted[(int) (0.95 * (n - 1))];
    float quiet = sorted[(int) (0.05 * (n - 1))];
    float lo = p95 - 40.0f;
    float hi = p95 - 20.0f;
    // quiet + 8 is clamped into [p95 - 40, p95 - 20]: p95 -10 and quiet -70 give -62, raised to
    // -50.
    return Math.max(lo, Math.min(quiet + 8.0f, hi));
  }

  public static boolean isLocalPeak(
          float[] energy, int frame, int pitch, int totalFrames, float threshold) {
    // Edge frames lack a neighbour and never count.
    if (frame < 1 || frame >= totalFrames - 1) {
      return false;
    }
    // energy is frame-major with 88 pitch columns, so frame 2, pitch 5 is index 181.
    float e = energy[frame * 88 + pitch];
    if (e < threshold) {
      return false;
    }
    // The frame must be strictly above the previous one but only at least the next, so of a
    // two-frame plateau only the first frame counts.
    return e > energy[(frame - 1) * 88 + pitch]
            && e >= energy[(frame + 1) * 88 + pitch];
  }

  public static ArrayList keepPeakNotes(ArrayList raw, NoteModelOutput amp) {
    float threshold = computePeakThreshold(amp);
    float[] envelope = (float[]) amp.levels;
    ArrayList kept = new ArrayList();
    for (PeakNote note : (List<PeakNote>) raw) {
      long s = note.startSample;
      float maxEnv = -Float.MAX_VALUE;
      // Scans up to 20 frames from startSample, stopping at frameCount. A note that starts at or
      // past frameCount keeps -Float.MAX_VALUE and is dropped unless the threshold is also
      // -Float.MAX_VALUE, as it is when frameCount is 0.
      for (long f = s; f < s + 20 && f < amp.frameCount; f++) {
        maxEnv = Math.max(maxEnv, envelope[(int) f]);
      }
      if (maxEnv >= threshold) {
        kept.add(note);
      }
    }
    return kept;
  }

  public static PeakNote makeOnsetNote(
          int pitch, int onset, int release, NoteModelOutput amp, float peak) {
    // Same frame-by-88 layout as isLocalPeak; onset and release are frame indices, with release
    // exclusive.
    float[] energy = (float[]) amp.notes;
    float mean = 0.0f;
    for (int i = onset; i < release; i++) {
      mean += energy[i * 88 + pitch];
    }
    PeakNote n = new PeakNote();
    // Column 0 maps to pitch 21, so column 39 becomes 60.
    n.pitch = 21 + pitch;
    n.startSample = onset;
    n.endSample = release;
    n.startSeconds = NoteModelOutput.frameTime(n.startSample);
    n.durationSeconds = NoteModelOutput.frameTime(n.endSample) - n.startSeconds;
    // An empty range gives mean amplitude 0 instead of dividing by zero.
    n.meanAmplitude = (release > onset) ? (mean / (release - onset)) : 0.0f;
    n.peak = peak;
    return n;
  }

  // note cleanup
  public static ArrayList mergeNoteGroups(ArrayList groupA, List groupB) {
    // groupA is copied shallowly, and each note of groupB is added as a Marker holding only its
    // pitch and end tick.
    ArrayList out = new ArrayList(groupA);
    for (Note n : (List<Note>) groupB) {
      Marker m = new Marker();
      m.pitch = n.pitch;
      m.endTick = n.endTick();
      out.add(m);
    }
    return out;
  }

  public static void clipNoteDurations(ArrayList list, int minQuiet) {
    // Works on a sorted copy but edits the same Note objects, so list sees the new durations.
    ArrayList sorted = sortedByTick(list);
    for (int i = 0; i < sorted.size(); i++) {
      Note cur = (Note) sorted.get(i);
      int nextOn = -1;
      // The next onset is the first later note with a strictly greater tick, so notes sharing
      // cur's tick are skipped; the search stops at the first one, relying on the sortedByTick
      // order.
      for (int j = i + 1; j < sorted.size(); j++) {
        Note nxt = (Note) sorted.get(j);
        if (nxt.tick > cur.tick) {
          nextOn = nxt.tick;
          break;
        }
      }
      if (nextOn < 0) {
        continue;
      }
      // Overlaps are cut at the next onset, and a gap shorter than minQuiet is closed: tick 0,
      // duration 400, next onset 480 and minQuiet 120 leave a gap of 80, so duration grows to 480.
      // The last onset group has no successor and is left as it is.
      if (cur.endTick() > nextOn) {
        cur.duration = nextOn - cur.tick;
      } else if (minQuiet > 0 && nextOn - cur.endTick() < minQuiet) {
        cur.duration = nextOn - cur.tick;
      }
    }
  }

  // barline / staff layout

  public static ArrayList buildMeasures(
          ArrayList note,
          NotationSettings st,
          int subdivision,
          int minBars) {

    ArrayList result = new ArrayList();
    int measureTicks = st.timeSignature.getTicks();
    // A non-positive bar length yields no measures.
    if (measureTicks <= 0) {
      return result;
    }

    int tail = 0;
    for (Note n : (List<Note>) note) {
      tail = Math.max(tail, n.endTick());
    }
    // The last end tick is rounded up to whole bars: with 1920 ticks per bar, tail 2000 gives 2
    // bars, raised to minBars if that is larger.
    int measureCount = Math.max(minBars, (tail + measureTicks - 1) / measureTicks);
    // No notes together with minBars 0 gives no measures.
    if (measureCount == 0) {
      return result;
    }

    // collect notes per measure, splitting across barlines when necessary
    ArrayList perMeasure = new ArrayList();
    for (int m = 0; m < measureCount; m++) {
      perMeasure.add(new ArrayList());
    }
    ArrayList sorted = sortedByTick(note);
    for (int idx = 0; idx < sorted.size(); ) {
      Note first = (Note) sorted.get(idx);
      ArrayList slice = new ArrayList();
      int maxDuration = 0;
      // Notes starting at the same tick form one slice, and the slice takes the longest duration
      // among them.
      while (idx < sorted.size() && ((Note) sorted.get(idx)).tick == first.tick) {
        Note n = (Note) sorted.get(idx);
        slice.add(n);
        maxDuration = Math.max(maxDuration, n.duration);
        idx++;
      }
      int remain = maxDuration;
      int cursor = first.tick;
      // The slice is cut at each barline, and every piece shares the same notes list. With 1920
      // per bar, tick 1800 and length 480 give 120 tied ticks in bar 0 and 360 at the start of bar
      // 1. Pieces past the last bar are dropped.
      while (remain > 0) {
        int bar = cursor / measureTicks;
        if (bar >= measureCount) {
          break;
        }
        int startInBar = cursor - bar * measureTicks;
        int seg = Math.min(remain, measureTicks - startInBar);
        NoteSpan span = new NoteSpan();
        span.start = startInBar;
        span.length = seg;
        span.notes = slice;
        span.tied = remain > seg;
        ((ArrayList) perMeasure.get(bar)).add(span);
        cursor += seg;
        remain -= seg;
      }
    }

    ArrayList keySteps = Localization.getKeyScalePitches(st.accidentals);
    ArrayList keyDegrees = Localization.getKeyDegrees(st.accidentals);
    Accidental keyType = Localization.getKeyAccidentalType(st.accidentals);

    Duration wholeNoteSpan = st.timeSignature.denominator == 4
            ? new Duration((byte) 1, (byte) 4)
            : Localization.computeRestSpan(st.timeSignature);

    // beat is ticks per denominator unit: 1920 / 4 = 480, and 1920 / 8 = 240.
    int beat = 1920 / Math.max(1, st.timeSignature.denominator);
    int divisions = Math.max(120, subdivision % 120 == 0 ? subdivision : ((subdivision == beat / 3)
            ? (beat / 2) : 120));

    for (int m = 0; m < measureCount; m++) {
      ArrayList items = new ArrayList();
      ArrayList spans = (ArrayList) perMeasure.get(m);

      // An empty measure becomes a single whole rest in layer 1.
      if (spans.isEmpty()) {
        Chord rest = Chord.createRest();
        rest.noteValue = NoteType.WHOLE;
        rest.layer = 1;
        items.add(rest);
      } else {
        // per-pulse snapping
        int pulses = (measureTicks + beat - 1) / beat;
        // pulses rounds up, so a partial last beat gets its own slot; a pulseSize of 0 means that
        // pulse has no grid.
        int[] pulseSize = new int[pulses];
        for (NoteSpan ns : (List<NoteSpan>) spans) {
          int[] edges = new int[] {ns.start, ns.start + ns.length};
          for (int e : edges) {
            // Edges at either barline or on a multiple of 120 need no grid. Any other edge gives
            // its pulse a grid of beat/3, or beat/6 when it is off the beat/3 lattice, and the
            // smallest grid seen is kept. With beat 480, edge 160 gives 160 and edge 80 gives 80.
            if (e <= 0 || e >= measureTicks || e % 120 == 0) {
              continue;
            }
            // Clamping keeps an edge in a partial last beat inside the array.
            int p = Math.min(pulses - 1, e / beat);
            int off = beat / 3;
            if (e % off != 0) {
              off = beat / 6;
            }
            pulseSize[p] =
                    (pulseSize[p] == 0) ? off : Math.min(pulseSize[p], off);
          }
        }

        // Spans are laid out in list order, and the gaps before each span and after the last
        // become rests.
        int pos = 0;
        for (NoteSpan ns : (List<NoteSpan>) spans) {
          if (ns.start > pos) {
            items.addAll( // a rest
                    layoutSegmentItems(
                            pos, ns.start, null, false, st, keySteps, keyDegrees,
                            keyType, beat, pulseSize, pulses));
          }
          items.addAll(
                  layoutSegmentItems(
                          ns.start, ns.start + ns.length, ns, ns.tied, st, keySteps,
                          keyDegrees, keyType, beat, pulseSize, pulses));
          pos = ns.start + ns.length;
        }
        if (pos < measureTicks) {
          items.addAll(
                  layoutSegmentItems(
                          pos, measureTicks, null, false, st, keySteps, keyDegrees,
                          keyType, beat, pulseSize, pulses));
        }
      }

      Measure measure = new Measure(st.timeSignature, items);
      measure.accidentals = st.accidentals;
      measure.staffType = st.clef;
      measure.width = st.spacing;
      measure.measureLength = wholeNoteSpan;
      // Each item is pointed back at the Measure that holds it.
      for (Chord item : (List<Chord>) items) {
        item.bar = measure;
      }
      result.add(measure);
    }
    return result;
  }

  public static void fillChordLayout(
          NoteSpan ns,
          Chord chord,
          NotationSettings st,
          ArrayList keySteps,
          ArrayList keyDegrees,
          Accidental keyAccidental) {

    Mood clef = st.clef;
    // The clef sets a 50-semitone window: G gives 47..97, F gives 23..73, and any other clef
    // 35..85.
    int low =
            (clef == Mood.G) ? 47 : ((clef == Mood.F) ? 23 : 35);
    int high =
            (clef == Mood.G) ? 97 : ((clef == Mood.F) ? 73 : 85);

    int added = 0;
    int firstShift = 0;
    int maxVelocity = 0;
    boolean uniformOctave = true;

    for (Note note : (List<Note>) ns.notes) {
      int shift = 0;
      // pitch is made relative to low after subtracting sharpCount and pitchOffset, then folded by
      // octaves into 0..50, and shift records the net move. With the G clef, note 40 and no
      // offsets, -7 is raised to 5 with shift -12.
      int pitch = note.pitch - low - st.sharpCount - st.pitchOffset;
      while (pitch < 0) {
        pitch += 12;
        shift -= 12;
      }
      while (pitch > high - low) {
        pitch -= 12;
        shift += 12;
      }

      // firstShift is taken while no note has been added yet. A later note with another shift
      // clears uniformOctave even if that note is then skipped.
      if (added == 0) {
        firstShift = shift;
      } else if (shift != firstShift) {
        uniformOctave = false;
      }

      app.model.Note cn = Localization.spellPitchNote(pitch, keySteps, keyDegrees, keyAccidental, true);
      // Unspellable pitches and pitches already in the chord are skipped, so duplicates collapse
      // into one note.
      if (cn == null || chord.hasNoteAt(cn.pitch)) {
        continue;
      }

      chord.addNote(cn);
      maxVelocity = Math.max(maxVelocity, note.velocity);
      added++;
    }

    if (added > 0) {
      // The highest velocity among the added notes is stored in releaseOffset.
      chord.releaseOffset = (short) maxVelocity;
    }

    // mark an octave transposition only when all notes were shifted alike
    if (added > 0 && uniformOctave && firstShift != 0) {
      // A positive shift means the written pitch was lowered to fit, so the chord gets O8VA; a
      // negative shift gives O8VB.
      chord.octaveSign = ((firstShift > 0) ? OctaveSign.O8VA : OctaveSign.O8VB);
    }

  }

  // Split one measure segment into chords or rests along the pulse grid.
  public static ArrayList layoutSegmentItems(int from, int to,
                                             NoteSpan ns,
                                             boolean tieToNext,
                                             NotationSettings st,
                                             ArrayList keySteps,
                                             ArrayList keyDegrees,
                                             Accidental keyType,
                                             int beat,
                                             int[] pulseSize,
                                             int pulses) {
    ArrayList out = new ArrayList();
    int start = from;

    while (start < to) {
      // Positions are measure-relative ticks, and the pulse index is clamped to the last pulse.
      int pulse = Math.min(pulses - 1, start / beat);
      int pStart = pulse * beat, pEnd = pStart + beat;
      int size = pulseSize[pulse];
      // the pulse has a subdivision grid but the segment covers it completely
      boolean whole = size > 0 && start == pStart && to >= pEnd;

      // A gridded pulse that is not fully covered is filled in grid units up to the pulse end or
      // the segment end.
      if (size != 0 && !whole) {
        int gridEnd = Math.min(to, pEnd);
        // number of grid units covered, each `size` ticks long
        int units = (int) Math.round((double) (gridEnd - start) / size);
        if (units > 0) {
          boolean triplet = (size == beat / 6);
          int tuplet = triplet ? 6 : 2;
          int remaining = units;
          while (remaining > 0) {
            // On a beat/6 grid units group as 4, 2 or 1, with 3 split into 2 then 1, and
            // tupletCount is 6; other grids group as 2 or 1 with tupletCount 2. For example, 7
            // units give 4, 2, 1.
            int units2 =
                    triplet ? (remaining < 4 ? (remaining < 2 ? 1 : 2) : 4)
                            : (remaining < 2 ? 1 : 2);
            if (triplet && remaining == 3) {
              units2 = 2;
            }

            Chord it =
                    (ns != null) ? new Chord() : Chord.createRest();
            it.layer = 1;
            if (ns != null) {
              fillChordLayout(
                      ns,
                      it,
                      st,
                      keySteps,
                      keyDegrees,
                      keyType);
            }
            it.tupletCount = tuplet;
            it.noteValue =
                    Localization.approximateNoteValue(units2 * size);

            out.add(it);
            remaining -= units2;
          }
        }
        start = gridEnd;
        continue;
      }

      // no grid here: run on to the next gridded pulse or to the segment end
      int gridEnd = to;
      // Pulses without a grid merge until the next gridded pulse or the segment end. When whole is
      // set, the loop stops at the very next pulse, and gridEnd then becomes this pulse's end.
      while (++pulse < pulses) {
        if (pulseSize[pulse] > 0 || whole) {
          gridEnd = Math.min(to, pulse * beat);
          break;
        }
      }
      if (whole) {
        gridEnd = pEnd;
      }

      Chord chord =
              ns != null ? new Chord() : Chord.createRest();
      chord.layer = 1;
      if (ns != null) {
        fillChordLayout(
                ns,
                chord,
                st,
                keySteps,
                keyDegrees,
                keyType);
      }
      // The tick length is set for splitAcrossBars, then cleared on every piece it returns.
      chord.cachedDurationTicks = (short) (gridEnd - start);

      ArrayList pieces =
              Chord.splitAcrossBars(chord, st.timeSignature, start);
      for (Chord piece : (List<Chord>) pieces) {
        piece.cachedDurationTicks = 0;
        piece.durationSeconds = 0;
      }
      out.addAll(pieces);
      start = gridEnd;
    }

    // pieces of a sounding span are tied on; the last one only if the span continues
    if (ns != null) {
      for (int i = 0; i < out.size(); i++) {
        ((Chord) out.get(i)).slurred = i < out.size() - 1 || tieToNext;
      }
    } else {
      for (Chord it : (List<Chord>) out) {
        it.slurred = false;
      }
    }
    return out;
  }

  public static ArrayList filterByStaff(ArrayList list, int hand) {
    ArrayList out = new ArrayList();
    for (Note n : (List<Note>) list) {
      // Keeps notes whose hand matches; Note starts every note with hand 1.
      if (n.hand == hand) {
        out.add(n);
      }
    }
    return out;
  }

  public static ArrayList<Note> sortedByTick(List curve) {
    // Sorts a new list holding the same elements, leaving curve's order unchanged.
    ArrayList list = new ArrayList(curve);
    Collections.sort(list, new ModelComparator(20));
    return list;
  }

  public static String durationLabel(int dur) {
    return switch (dur) {
      // 1920 ticks is a whole note, and each T value is two thirds of the plain one, for example
      // 320 = 480 * 2/3. Any other value prints as its number.
      case 1920 -> "1/1";
      case 960 -> "1/2";
      case 640 -> "1/2T";
      case 480 -> "1/4";
      case 320 -> "1/4T";
      case 240 -> "1/8";
      case 160 -> "1/8T";
      case 120 -> "1/16";
      case 80 -> "1/16T";
      case 60 -> "1/32";
      case 40 -> "1/32T";
      default -> String.valueOf(dur);
    };
  }

  // Convert a detected peak into a quantised Note
  public static Note convertPeakToNote(
          PeakNote d, int onTick, TempoGrid grid) {

    // The release time is snapped through grid, and the duration is at least one subdivision, even
    // when the release snaps onto onTick.
    int release = grid.snapToGrid(d.startSeconds + d.durationSeconds);
    int dur = Math.max(grid.subdivision, release - onTick);

    // Mean amplitude clamped to 0..1 maps linearly to velocity 40..110: 0.5 gives 75.
    int peakVel = Math.round(
            Math.min(1.0f, Math.max(0.0f, d.meanAmplitude)) * 70.0f + 40.0f);

    Note n = new Note();
    n.pitch = d.pitch;
    n.tick = onTick;
    n.duration = dur;
    n.velocity = peakVel;
    n.amplitude = d.meanAmplitude;
    // Converted notes always start on hand 1.
    n.hand = 1;
    return n;
  }
}
