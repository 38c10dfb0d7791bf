/*
 * Declares lookups of the next and previous index for a chord, each taking a pulse-check flag.
 */
package app.ui3;

import app.model.Chord;

public interface ColumnLocator {
	int getNextIndex(Chord chord, boolean checkPulse);

	int getPrevIndex(Chord chord, boolean checkPulse);
}
