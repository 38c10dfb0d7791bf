/*
 * Holds a timestamp and three byte arrays, compared and hashed by content, and writes them as four
 * numbered fields of one object header.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.e0_2;

import java.util.Arrays;

import notation.NotationUtils;
import parcelable.ParcelableBase;

public final class TimedBytes extends ParcelableBase {
	public TimedBytes(final long timestamp, final byte[] nonce, final byte[] salt, final byte[] key) {
		this.timestamp = timestamp;
		e0_2.h(nonce);
		// Arrays are stored as passed, so later changes by the caller alter equality.
		this.nonce = nonce;
		e0_2.h(salt);
		this.salt = salt;
		e0_2.h(key);
		this.key = key;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof TimedBytes)) return false;

		final TimedBytes other = (TimedBytes) obj;
		return this.timestamp == other.timestamp
		        && Arrays.equals(this.nonce, other.nonce)
		        && Arrays.equals(this.salt, other.salt)
		        && Arrays.equals(this.key, other.key)
		;
	}

	public int hashCode() {
		// deepHashCode hashes each byte array by content, matching Arrays.equals in equals, and
		// boxes timestamp as a Long.
		return Arrays.deepHashCode(new Object[]{this.timestamp, this.nonce, this.salt, this.key});
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		final int token = NotationUtils.beginObjectHeader(20293, dest);
		// Field 1 is written by hand: a header with id 1 and length 8, the byte size of the long
		// written next.
		NotationUtils.writeHeader(dest, 1, 8);
		dest.writeLong(timestamp);
		NotationUtils.writeByteArray(dest, 2, this.nonce, false);
		NotationUtils.writeByteArray(dest, 3, this.salt, false);
		NotationUtils.writeByteArray(dest, 4, this.key, false);
		NotationUtils.finishObjectHeader(token, dest);
	}

	//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	public static final Parcelable.Creator<TimedBytes> CREATOR = new ModelCreator(9);

	public final long timestamp;
	public final byte[] nonce, salt, key;
}
