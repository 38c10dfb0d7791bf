/*
 * Base record for a timed event: an integer timestamp and delta plus an untyped payload.
 */
package com.sc.scorecreator.render.helper;

class Event {
	
	int timestamp;

	int delta;

	Object msg;
	
}
