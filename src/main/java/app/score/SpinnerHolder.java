/*
 * Plain mutable holder grouping a Spinner, its ChipSelector data and a position.
 */
package app.score;

import android.widget.Spinner;

import app.chips.ChipSelector;

public final class SpinnerHolder {
    public int position;
    public Spinner spinner;
    public ChipSelector spinnerData;
}
