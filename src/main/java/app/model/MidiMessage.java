package app.model;

import app.loops.XmlAttributeReader;

/** One MIDI channel message at a tick: a status byte and two data bytes. */
public final class MidiMessage {
  /** Position in ticks. */
  public int tick;
  /** Status byte (message kind plus channel). */
  public int status;
  /** data1 (7-bit). */
  public int data1;
  /** data2 (7-bit). */
  public int data2;

  public MidiMessage(int tick, int status, int data1, int data2) {
    this.tick = tick;
    this.status = status;
    this.data1 = data1;
    this.data2 = data2;
  }

  /** Parses one message record; returns {@code null} when position or status is missing. */
  public static MidiMessage parse(XmlAttributeReader n) {
    // "t" and "s" are required. "a" and "b" default to 0 when missing.
    if (n.translate("t") == null || n.translate("s") == null) {
      return null;
    }
    MidiMessage evt = new MidiMessage();
    // A negative or unparsable tick becomes 0.
    evt.tick = Math.max(0, Track.parseIntOr(0, n.translate("t")));
    // Status is kept to one byte. The data bytes are clamped to 7 bits.
    evt.status = Track.clamp(Track.parseIntOr(0, n.translate("s")), 0x00, 0xFF);
    evt.data1 = Track.clamp(Track.parseIntOr(0, n.translate("a")), 0, 127);
    evt.data2 = Track.clamp(Track.parseIntOr(0, n.translate("b")), 0, 127);
    return evt;
  }

  public MidiMessage() {}

  /** Copies one message; the fields are plain numbers, so a field copy is a deep copy. */
  public MidiMessage(MidiMessage src) {
    this.tick = src.tick;
    this.status = src.status;
    this.data1 = src.data1;
    this.data2 = src.data2;
  }
}
