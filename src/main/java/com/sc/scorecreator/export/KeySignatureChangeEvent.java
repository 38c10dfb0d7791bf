/*
 * Export event that carries a key change as a Tone.
 */
package com.sc.scorecreator.export;

import com.sc.scorecreator.model.music.Tone;

class KeySignatureChangeEvent extends Event {

	Tone tone;
}
