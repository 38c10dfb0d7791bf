package app.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of one staff line: one LayoutOptions per measure in columns, whether its last upper (startsTied) or lower (endsTied) chord is tied on past the line's end, and whether marks are drawn above or below it.
 */
public class StaffRenderInfo {
    public List columns = new ArrayList();
    public boolean startsTied;
    public boolean endsTied;
    public boolean drawAbove;
    public boolean drawBelow;
    public List measures = new ArrayList();
}
