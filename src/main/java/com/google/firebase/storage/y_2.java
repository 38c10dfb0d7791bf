package com.google.firebase.storage;

/**
 * App code filed under a library name: the output grids of the audio-to-notes model for a
 * recording. a is the frame count; b holds the note probabilities and c the onset probabilities
 * (88 keys a frame), d the pitch contour (264 bins a frame) and e the level of each frame in dBFS.
 * The fields are untyped because callers cast them.
 */
public final class y_2 {
    /** Model frames per second of audio: 22050 Hz audio read in hops of 256 samples. */
    private static final double FRAME_SECONDS = 256.0 / 22050.0;

    public int a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;

    public y_2(int frames) {
        a = frames;
        b = new float[88 * frames];
        c = new float[88 * frames];
        d = new float[264 * frames];
        e = new float[frames];
    }

    /** The time in seconds at which a model frame starts. */
    public static double r(long frame) {
        return frame * FRAME_SECONDS;
    }
}
