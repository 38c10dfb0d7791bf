package com.sc.scorecreator.render.helper;

/**
 * Single tempo event. indicates the the tempo is changed 
 * from current moment
 */
class TempoChangeEvent extends Event {

	/**
	 * tempo
	 */
	short tempo;
}
