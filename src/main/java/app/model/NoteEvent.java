package app.model;

import app.loops.XmlAttributeReader;

/** A single note of a {@link Clip}, positioned in ticks. */
public class NoteEvent {
  /** Position in ticks within the clip's content. */
  public int tick;
  /** Duration in ticks (end = tick + duration). */
  public int duration = 1;
  /** MIDI key number, 0..127 (60 = C4). */
  public int pitch;
  /**
   * Velocity / intensity 1..127 (note volume).
   */
  public int velocity = 80;
  /** Channel 0..15. */
  public int channel;

  public NoteEvent() {}

  /** Construct with fields set. */
  public NoteEvent(int tick, int duration, int pitch, int velocity) {
    this.tick = tick;
    this.duration = duration;
    this.pitch = pitch;
    this.velocity = velocity;
  }

  /**
   * Copy constructor.
   */
  public NoteEvent(NoteEvent src) {
    this.tick = src.tick;
    this.duration = src.duration;
    this.pitch = src.pitch;
    this.velocity = src.velocity;
    this.channel = src.channel;
  }

  /**
   * Parses a note event from its attributes.
   * Tick (t) and key (k) are required; everything else is optional.
   *
   * @return the event, or {@code null} without position and key.
   */
  public static NoteEvent parse(XmlAttributeReader n) {
    String t = n.translate("t"), k = n.translate("k");
    if (t == null || k == null) {
      return null;
    }
    NoteEvent evt = new NoteEvent();
    // A negative tick is raised to 0.
    evt.tick = Math.max(0, Track.parseIntOr(0, t));
    // Duration is at least 1. A missing "d" gives 1.
    evt.duration = Math.max(1, Track.parseIntOr(1, n.translate("d")));
    evt.pitch = Track.clamp(Track.parseIntOr(0, k), 0, 127);
    // Velocity is kept at least 1, so a parsed note is never silent. A missing "v" gives 80.
    evt.velocity = Track.clamp(Track.parseIntOr(80, n.translate("v")), 1, 127);
    // The channel is clamped to the 16 MIDI channels, 0..15.
    evt.channel = Track.clamp(Track.parseIntOr(0, n.translate("c")), 0, 15);
    return evt;
  }
}
