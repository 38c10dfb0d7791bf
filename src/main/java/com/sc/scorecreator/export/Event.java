/*
 * Timed export event holding a timestamp, a delta value and an untyped message payload.
 */
package com.sc.scorecreator.export;

class Event {
	int timestamp;
	int delta;

	Object msg;
}
