/*
 * Wraps a list of parcelable items whose equality ignores order and duplicates, and writes the
 * list as field 1 of one object header.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.e0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import notation.NotationUtils;
import parcelable.ParcelableBase;

public final class ItemList extends ParcelableBase {
	public ItemList(final ArrayList items) {
		e0_2.h(items);
		// The list is stored as passed, not copied.
		this.items = items;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof ItemList)) return false;

		final List items = ((ItemList) obj).items;

		// Compared as sets, ignoring order
		return this.items.containsAll(items) && items.containsAll(this.items);
	}

	public int hashCode() {
		// Hashes the items as a HashSet, matching equals: [a, b, a] and [b, a] are equal and hash
		// alike.
		return Arrays.hashCode(new Object[]{new HashSet(this.items)});
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		final int token = NotationUtils.beginObjectHeader(20293, dest);
		NotationUtils.writeParcelableList(dest, 1, this.items, false);
		NotationUtils.finishObjectHeader(token, dest);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	public static final Parcelable.Creator<ItemList> CREATOR = new ModelCreator(10);
	public final List items;
}
