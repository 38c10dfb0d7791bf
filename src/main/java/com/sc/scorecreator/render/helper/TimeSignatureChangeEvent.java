package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.TimeSignature;

/**
 * Time signature code. Indicates that the time signature
 * is changed from current moment
 * 
 */
class TimeSignatureChangeEvent extends Event {

	/**
	 * time signature data
	 */
	TimeSignature timeSignature;
}
