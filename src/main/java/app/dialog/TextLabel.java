/*
 * A plain holder for one label's box edges, gravity, ViewLayout and text.
 */
package app.dialog;

import app.ui3.ViewLayout;

public final class TextLabel {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public int gravity;
    public ViewLayout typeface;
    public String text;
}
