/*
 * Callback receiving a named value with its start and end positions.
 */
package app.model;

public interface SpanListener
{
	void onSpan(final String name, final String value, final long start, final long end);
}
