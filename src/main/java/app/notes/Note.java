/*
 * A performed note measured in ticks, with hand, velocity, amplitude and flags; copy duplicates
 * every field so NoteUtils can edit copies.
 */
package app.notes;

public final class Note {
  public int pitch;
  /**
   * toString prints hand 2 as left and any other value as right.
   */
  public int hand = 1;
  public int tick;
  public int duration;
  public int velocity;
  public float amplitude;
  public int flags;

  public Note(int pitch, int tick, int duration) {
    this.pitch = pitch;
    this.tick = tick;
    this.duration = duration;
    // Only this constructor sets velocity 80; the empty one leaves it 0.
    velocity = 80;
  }

  public Note() {}

  public int endTick() {
    return tick + duration;
  }

  public Note copy() {
    Note n = new Note();
    n.pitch = pitch;
    n.tick = tick;
    n.duration = duration;
    n.velocity = velocity;
    n.amplitude = amplitude;
    n.hand = hand;
    n.flags = flags;
    return n;
  }

  @Override
  public String toString() {
    return "<note " + pitch + " at tick " + tick + " for " + duration + ", " + ((hand == 2) ? "left" : "right") + ">";
  }

}
