package app.layout;


/**
 * A text drawn at an x position, such as a lyric or a chord name.
 */
public class TextLabel {
    public String text;
    public float x;
}
