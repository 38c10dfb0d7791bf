/*
 * Immutable key for a grid cell plus its text; equality compares all three fields.
 */
package app.model;

public final class GridKey {
	public final int column;
	public final int row;
	public final String text;
	
	public GridKey(int row, int column, String text)
	{
		this.row = row;
		this.column = column;
		this.text = text;
	}

	@Override
	public final boolean equals(Object other)
	{
		if (!(other instanceof GridKey)) return false;
		GridKey k = (GridKey) other;
		return row == k.row && column == k.column && text.equals(k.text);
	}

	@Override
	public final int hashCode()
	{
		// Text is left out of the hash; row 2, column 5 hashes to 67.
		return row * 31 + column;
	}

}
