package app.model;

import music.Localization;
import app.loops.XmlAttributeReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A track: one instrument with its {@link Clip}s and mix settings.
 */
public final class Track implements Container {
  public Instrument instrument = Instrument.PIANO;
  public List<AutomationLane> effects = new ArrayList<>();
  public List<EffectInsert> automation = new ArrayList<>();
  public final ArrayList<Clip> clips = new ArrayList<>();
  public String soundBank;
  public int volume = 100;
  /**
   * Selected sample program.
   */
  public int sound;
  public int pan;
  public boolean swing = true;
  public int length = 100;
  public int drumToms;
  public int gain = 100;
  /** Program in {@link #soundBank}, 1..128, or 0 when none. */
  public int bankSound;
  public boolean mute;

  public String name = "";

  public int transpose;

  public int velocityScale = 100;

  public Track(String name) {
    // A null name is stored as "", so name is never null.
    this.name = name == null ? "" : name;
  }

  public Track(Track src) {
    this(src.name);
    this.instrument = src.instrument;
    this.sound = src.sound;
    this.soundBank = src.soundBank;
    this.bankSound = src.bankSound;
    this.volume = src.volume;
    this.pan = src.pan;
    this.mute = src.mute;
    this.transpose = src.transpose;
    this.velocityScale = src.velocityScale;
    this.length = src.length;
    this.swing = src.swing;
    this.drumToms = src.drumToms;
    // Clips are copied one by one, so editing the copy's clips leaves the source track unchanged.
    for (Clip pc : src.clips) {
      clips.add(new Clip(pc));
    }
    this.effects = AutomationLane.copyAll(src.effects);
    this.automation = EffectInsert.copyList(src.automation);
    this.gain = src.gain;
  }

  /**
   * Clamps {@code v} to {@code [lo, hi]}.
   */
  public static int clamp(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  /** Deep copy of a track list; {@code null} gives an empty list. */
  public static ArrayList<Track> copyTracks(List<Track> src) {
    ArrayList<Track> dup = new ArrayList<>();
    if (src != null) {
      for (Track t : src) {
        dup.add(new Track(t));
      }
    }
    return dup;
  }

  /**
   * Parses a track from its attributes; numbers are clamped to their ranges, and an unknown
   * instrument-id keeps the piano.
   */
  public static Track parse(XmlAttributeReader n) {
    Track t = new Track(n.translate("name"));
    String code = n.translate("instrument-id"), bank = n.translate("sound-bank");
    if (code != null) {
      // A non-numeric code falls back to 1. An unknown code leaves the default piano.
      Instrument ins = InstrumentTables.fromCode(parseIntOr(1, code));
      if (ins != null) {
        t.instrument = ins;
      }
    }
    t.setSound(parseIntOr(0, n.translate("sound")));
    int bankSound = parseIntOr(0, n.translate("bank-sound"));
    // The bank is taken only with a non-empty name and a program of 1..128. Otherwise it stays
    // unset (null and 0), the same rule setSoundBank applies.
    if (bank != null && bank.length() > 0 && bankSound >= 1 && bankSound <= 128) {
      t.soundBank = bank;
      t.bankSound = bankSound;
    }
    t.setVolume(parseIntOr(100, n.translate("volume")));
    t.setPan(parseIntOr(0, n.translate("pan")));
    // Transpose is kept to ±48. Velocity and length percentages are kept to 10..200.
    t.transpose = clamp(parseIntOr(0, n.translate("transpose")), -48, 48);
    t.velocityScale = clamp(parseIntOr(100, n.translate("velocity")), 10, 200);
    t.length = clamp(parseIntOr(100, n.translate("length")), 10, 200);
    t.setDrumToms(parseIntOr(0, n.translate("drum-toms")));
    // Default is on; only an explicit false turns it off.
    if (n.translate("swing") != null) {
      // Any value other than "false", ignoring case and spaces, keeps swing on.
      t.swing = !"false".equalsIgnoreCase(n.translate("swing").trim());
    }
    return t;
  }

  /**
   * Parses an int, rounding decimal values; {@code def} when missing or invalid.
   */
  public static int parseIntOr(int def, String s) {
    if (s == null) {
      return def;
    }
    try {
      // Integers are parsed exactly first. Only on failure is the text read as a decimal and
      // rounded, e.g. "2.5" gives 3 and "-2.5" gives -2.
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException ex) {
      try {
        return (int) Math.round(Double.parseDouble(s.trim()));
      } catch (NumberFormatException ignored) {
        return def;
      }
    }
  }

  /**
   * Parses a long, rounding decimal values; 0 when missing or invalid.
   */
  public static long parseLongOr(String s) {
    if (s == null) {
      return 0L;
    }
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException ex) {
      try {
        return Math.round(Double.parseDouble(s.trim()));
      } catch (NumberFormatException ignored) {
        return 0L;
      }
    }
  }

  /**
   * Moves every clip starting at or after {@code from} by {@code delta}, never before {@code from},
   * and re-sorts each track's clips.
   */
  public static void shiftEvents(ArrayList<Track> tl, long from, long delta) {
    for (Track t : tl) {
      for (Clip c : t.clips) {
        long s = c.start;
        if (s >= from) {
          // Math.max stops a negative delta from pulling clips before from. Example: from 100, a
          // clip at 120 and delta -50 lands at 100.
          c.setStart(Math.max(from, s + delta));
        }
      }
      // Clamped clips can land on the same start, so the order is re-established.
      t.sortEvents();
    }
  }

  @Override
  public int getCount() {
    return gain;
  }

  @Override
  public List getList() {
    return automation;
  }

  @Override
  public void setCount(int v) {
    // Gain is kept to 0..100.
    this.gain = clamp(v, 0, 100);
  }

  @Override
  public void setList(ArrayList list) {
    this.automation = list;
  }

  @Override
  public boolean isFull() {
    // This is true as soon as anything differs from the defaults: non-empty automation or a gain
    // other than 100.
    return !automation.isEmpty() || gain != 100;
  }

  /**
   * Preset of the sound bank program, or {@code null} when none is set or the bank is unavailable.
   */
  public KitPreset findSample() {
    String bank = soundBank;
    if (bank == null || bankSound <= 0) {
      return null;
    }
    if (Localization.getSoundFontFile(bank) == null) {
      return null;
    }
    // bankSound is stored 1-based and passed 0-based.
    return Localization.findPresetByProgram(soundBank, bankSound - 1, instrument == Instrument.DRUM);
  }

  /**
   * @return End of the last unmuted, non-empty clip in ticks.
   */
  public long getEndTick() {
    long end = 0;
    for (Clip c : clips) {
      // Muted and zero-length clips do not count. A track without other clips ends at 0.
      if (!c.muted && c.length > 0) {
        end = Math.max(end, c.getEnd());
      }
    }
    return end;
  }

  /** The pitch the event sounds at, transposed by the clip and the track; -1 outside 0..127. */
  public int getPitch(NoteEvent event, Clip clip) {
    int pitch = event.pitch + clip.transpose + transpose;
    return pitch >= 0 && pitch <= 127 ? pitch : -1;
  }

  /** The event's velocity scaled by the clip velocity and the track velocity scale, in 1..127. */
  public int getVelocity(NoteEvent event, Clip clip) {
    return clamp(Math.round(event.velocity * clip.velocity / 100f * velocityScale / 100f), 1, 127);
  }

  public int getProgram() {
    return InstrumentTables.resolveProgram(sound, instrument);
  }

  public void setDrumToms(int v) {
    // Any value outside 1..5 means 0.
    this.drumToms = v < 1 || v > 5 ? 0 : v;
  }

  public void setInstrument(Instrument instrument) {
    this.instrument = instrument == null ? Instrument.PIANO : instrument;
  }

  public void setName(String name) {
    this.name = name == null ? "" : name;
  }

  public void setPan(int v) {
    this.pan = clamp(v, -100, 100);
  }

  public void setSound(int v) {
    this.sound = clamp(v, 0, 128);
  }

  public void setVolume(int v) {
    this.volume = clamp(v, 0, 100);
  }

  /** Whether the muted clip {@code c} shares its take group with an unmuted clip of this track. */
  public boolean hasDuplicateName(Clip c) {
    String scope = c.takeGroup;
    // Only a muted clip with a non-empty take group is checked.
    if (scope == null || scope.length() == 0 || !c.muted) {
      return false;
    }
    for (Clip other : clips) {
      if (other != c && !other.muted && scope.equals(other.takeGroup)) {
        return true;
      }
    }
    return false;
  }

  /**
   * MIDI key of the note after track and clip transpose (drums stay untransposed), or -1 when out of range.
   */
  public int transposedPitch(NoteEvent n, Clip pc) {
    int p = n.pitch;
    if (instrument != Instrument.DRUM) {
      p += transpose + pc.transpose;
    }
    // Example: pitch 120 with track transpose 5 and clip transpose 4 gives 129, which is out of
    // range, so -1.
    return p >= 0 && p < 128 ? p : -1;
  }

  public void sortEvents() {
    ModelComparator comp = new ModelComparator(8);
    Collections.sort(clips, comp);
  }

  /**
   * Note velocity scaled by the track and clip velocity percentages, clamped to 1..127.
   */
  public int velocityFor(NoteEvent n, Clip pc) {
    // Example: velocity 100, track scale 120 and clip velocity 50 give 100 * 1.2 * 0.5 = 60.
    double v = n.velocity * (velocityScale / 100.0);
    return clamp((int) Math.round(v * (pc.velocity / 100.0)), 1, 127);
  }

  /**
   * Splits clip {@code index} at {@code tick} unless that lies within 30 ticks of either edge.
   */
  public boolean splitEvent(int index, long tick) {
    ArrayList<Clip> events = clips;
    Clip n = events.get(index);
    // Example: a clip spanning ticks 0..200 can be split only at ticks 31 through 169.
    if (tick > n.start + 30 && tick < n.getEnd() - 30) {
      Clip tail = new Clip(n);
      long df = tick - n.start;
      tail.setStart(tick);
      // The tail keeps reading the content where the head stops, and the head is shortened to df.
      tail.setOffset(n.offset + df);
      tail.setLength(n.length - df);
      n.setLength(df);
      // The tail goes directly after the original, so a sorted clip list stays sorted.
      events.add(index + 1, tail);
      return true;
    }
    return false;
  }

  public void setSoundBank(int soundBank, String bank) {
    // The same validity rule as parse: an invalid pair clears both fields.
    boolean on = bank != null && bank.length() > 0 && soundBank >= 1 && soundBank <= 128;
    this.soundBank = !on ? null : bank;
    this.bankSound = !on ? 0 : soundBank;
  }
}
