/*
 * Bundles an owner, an integer mode and an extra object, with no behaviour beyond construction.
 */
package app.model;


import androidx.collection.ArrayMap;


import java.util.ArrayList;
import java.util.Collections;

public final class ImageTintHolder
{
	public Object owner;

	public int mode;

	public Object extra;

	// What owner and extra hold depends on the constructor that was used.
	public ImageTintHolder(final int mode)
	{
		// Argument 5 gives two empty lists and 9 leaves both null; both of these set mode -1. Any
		// other value gives a synchronized map owner and mode 0.
		switch (mode)
		{
			case 5:
				this.mode = -1;
				owner = new ArrayList<>();
				extra = new ArrayList<>();
				break;
			case 9:
				this.mode = -1;
				break;
			default:
				owner = Collections.synchronizedMap(new ArrayMap(0));
				this.mode = 0;
				break;
		}
	}


	public ImageTintHolder(final String owner, final int mode, final int[] extra)
	{
		this.owner = owner;
		this.mode = mode;
		this.extra = extra;
	}







	public ImageTintHolder()
	{
	}
}
