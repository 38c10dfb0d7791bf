/*
 * A Chord subclass that adds a list of items, null until assigned.
 */
package app.model;

import java.util.ArrayList;

public final class Bar extends Chord {
	public ArrayList items;
}
