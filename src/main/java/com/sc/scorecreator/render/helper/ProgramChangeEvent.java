package com.sc.scorecreator.render.helper;

/**
 * Single program change event point
 * 
 */
class ProgramChangeEvent {

	/**
	 * channel index to which belongs event
	 */
	int channelIndex;
	/**
	 * program index
	 */
	int programIndex;

}
