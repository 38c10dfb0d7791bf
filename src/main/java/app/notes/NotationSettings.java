/*
 * Staff settings read by buildMeasures and fillChordLayout: spacing, time signature, pitch shifts,
 * key and clef.
 */
package app.notes;

import app.model.Duration;
import app.model.KeySignature;
import app.model.Mood;

public final class NotationSettings {
  public short spacing = 100;
  public Duration timeSignature;
  public int sharpCount;
  public int pitchOffset;
  public KeySignature accidentals = KeySignature.NO_ACCIDENTALS;
  public Mood clef = Mood.G;

}
