/*
 * Pairs a channel index with a program index. It does not extend Event, so it carries no
 * timestamp.
 */
package com.sc.scorecreator.export;

class ProgramChangeEvent{
	int channelIndex;
	int programIndex;
}
