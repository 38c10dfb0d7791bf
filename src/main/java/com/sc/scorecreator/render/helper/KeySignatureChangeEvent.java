/*
 * An Event that also carries a Tone value.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.Tone;

class KeySignatureChangeEvent extends Event {
	
	Tone tone;
	
}
