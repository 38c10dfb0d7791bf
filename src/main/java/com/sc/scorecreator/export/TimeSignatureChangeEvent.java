/*
 * Export event carrying a change of time signature.
 */
package com.sc.scorecreator.export;

import com.sc.scorecreator.model.music.TimeSignature;

class TimeSignatureChangeEvent extends Event {

	TimeSignature timeSignature;
}
