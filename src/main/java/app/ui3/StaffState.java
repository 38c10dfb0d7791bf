/*
 * Pairs a mutable note event with a staff index in one record.
 */
package app.ui3;

import app.model.NoteEvent;

public final class StaffState {
    public NoteEvent controller;
    public int staffIndex;
}
