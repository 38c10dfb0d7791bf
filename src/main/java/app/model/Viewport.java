/*
 * Holds edge coordinates, spacing, count, an orientation flag and an item list that stays null
 * until assigned.
 */
package app.model;

import java.util.ArrayList;

public final class Viewport {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int spacing;
    public int count;
    public boolean horizontal;
    public ArrayList items;
    
    public Viewport() {}
}
