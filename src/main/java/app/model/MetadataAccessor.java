/*
 * Reads and writes the enabled state, label, name, and start and end times of items passed in as
 * plain objects.
 */
package app.model;

public interface MetadataAccessor
{
	boolean isEnabled(final Object item);

	String getLabel(final Object item);

	void setLabel(final Object item, final String label);

	long getStartTime(final Object item);

	long getEndTime(final Object item);

	String getName(final Object item);

	void setEnabled(final Object item, final boolean enabled);
}
