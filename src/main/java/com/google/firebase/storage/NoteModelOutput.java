package com.google.firebase.storage;

/**
 * App code filed under a library name: the output grids of the audio-to-notes model for a
 * recording: the frame count, the note and onset probabilities (88 keys a frame), the pitch contour
 * (264 bins a frame) and the level of each frame in dBFS.
 * The fields are untyped because callers cast them.
 */
public final class NoteModelOutput {
    /** Model frames per second of audio: 22050 Hz audio read in hops of 256 samples. */
    private static final double FRAME_SECONDS = 256.0 / 22050.0;

    public int frameCount;
    public Object notes;
    public Object onsets;
    public Object contour;
    public Object levels;

    public NoteModelOutput(int frames) {
        frameCount = frames;
        notes = new float[88 * frames];
        onsets = new float[88 * frames];
        contour = new float[264 * frames];
        levels = new float[frames];
    }

    /** The time in seconds at which a model frame starts. */
    public static double frameTime(long frame) {
        return frame * FRAME_SECONDS;
    }
}
