package app.notes;

/**
 * A note candidate: its pitch, span, score, frame range, amplitude and pitch bend.
 */
public final class NoteCandidate {

  public int midiPitch;

  public Polyphony segment;
  public double confidence;

    /**
     * Bounds of the candidate's frame range.
     */
    public int startFrame;
    public int endFrame;

    public float amplitude;

  public CueMode pitchBend;
    public PitchMode pitchContour;

}
