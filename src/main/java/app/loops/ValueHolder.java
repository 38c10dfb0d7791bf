package app.loops;

/** Result of an audio decode: owner the .caf file name, data the clip's name, timeUs the frame count. */
public final class ValueHolder {
    public Object data;
    public long timeUs;
    public Object owner;
}
