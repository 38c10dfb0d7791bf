package app.model;

/**
 * Sound settings a note's marks select (harmonics, rim shots, stopped and open notes): the GM
 * program to play it with, the velocity and length factors with and without that program, and a
 * gain in dB.
 */
public final class PlaybackParams2 {
    public final int program;
    public final float velocityScale;
    public final float defaultVelocityScale;
    public final float lengthScale;
    public final float defaultLengthScale;
    public final float gainDb;

    public PlaybackParams2(int program, float velocityScale, float defaultVelocityScale, float lengthScale, float defaultLengthScale, float gainDb) {
        this.program = program;
        this.velocityScale = velocityScale;
        this.defaultVelocityScale = defaultVelocityScale;
        this.lengthScale = lengthScale;
        this.defaultLengthScale = defaultLengthScale;
        this.gainDb = gainDb;
    }
}
