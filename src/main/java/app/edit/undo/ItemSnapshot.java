/*
 * Plain holder of five public fields with no methods and no logic of its own.
 */
package app.edit.undo;

import app.model.Measure;
import app.model.KeySignature;
import app.model.Mood;

import java.util.ArrayList;

public final class ItemSnapshot {
    public ArrayList tracks;
    public ArrayList clips;
    public KeySignature state;
    public Mood marker;
    public Measure clip;
}
