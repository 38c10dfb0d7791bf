/*
 * One note-on or note-off event, built and sorted by RecordedNotesPlayer.
 */
package app.notes;

public final class MidiEvent {
  public int tick, pitch, velocity;
  public boolean isNoteOn;
}
