package app.layout;


/**
 * Text shown above a measure: a section or navigation text, or a time signature given as its two digit glyphs (leftText, rightText).
 */
public class Annotation {
    public String text;
    public float x;
    public String leftText;
    public String rightText;
    public float leftX;
    public float rightX;
}
