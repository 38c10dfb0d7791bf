/*
 * Export event carrying a tempo value, stored as a short.
 */
package com.sc.scorecreator.export;

class TempoChangeEvent extends Event {

	short tempo; //一分等多少曲谱时值。
	
}
