/*
 * Holder pairing an untyped item list with a separately kept count.
 */
package app.score;

import java.util.ArrayList;

public final class ItemList {
    public ArrayList<Object> items;
    public int count;
}
