package app.audio;

import app.model.PeakFileWriter;

/**
 * Drops a decoder's priming frames (encoder delay) from the start and its padding frames from the
 * end: the last padding frames seen are held back, so whatever is still held when decoding stops
 * is never written.
 */
public final class EncoderDelayTrimmer {
    private int toSkip;
    private final int padding;
    private float[] held = new float[0];
    private int heldFrames;

    public EncoderDelayTrimmer(int encoderDelay, int encoderPadding) {
        this.toSkip = Math.max(0, encoderDelay);
        this.padding = Math.max(0, encoderPadding);
    }

    /** Passes frames interleaved frames of channels channels on to writer, less delay and padding. */
    public void write(PeakFileWriter writer, float[] samples, int frames, int channels) {
        int start = Math.min(frames, toSkip);
        toSkip -= start;
        int count = frames - start;
        if (count <= 0) {
            return;
        }
        int total = heldFrames + count;
        if (held.length < total * channels) {
            float[] grown = new float[total * channels];
            System.arraycopy(held, 0, grown, 0, heldFrames * channels);
            held = grown;
        }
        System.arraycopy(samples, start * channels, held, heldFrames * channels, count * channels);
        int out = total - padding;
        if (out > 0) {
            writer.addSamples(held, out);
            System.arraycopy(held, out * channels, held, 0, padding * channels);
            heldFrames = padding;
        } else {
            heldFrames = total;
        }
    }
}
