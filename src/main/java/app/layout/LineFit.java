package app.layout;


/**
 * A straight line y = slope * x + intercept.
 */
public class LineFit {
    public float slope;
    public float intercept;
}
