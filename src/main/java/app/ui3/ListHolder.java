/*
 * Holds one mutable, untyped list reference that callers read or replace.
 */
package app.ui3;

import java.util.ArrayList;

public final class ListHolder {
    public ArrayList items;
}
