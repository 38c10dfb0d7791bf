/*
 * A parcelable key handle: a parsed key type, key bytes and an optional list of transports. equals
 * and hashCode compare the bytes by content and the transports as sets, and writeToParcel writes
 * the bytes and transports as numbered fields.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.e0_2;
import com.google.android.gms.internal.fido.zzbc;
import com.google.android.gms.internal.fido.zzh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import notation.NotationUtils;
import parcel.MultiTypeCreator;
import parcelable.ParcelableBase;

public final class KeyHandle extends ParcelableBase {
	public KeyHandle(final String keyType, final byte[] keyBytes, final ArrayList transports) {
        e0_2.h(keyType);
        try {
			// A string that fromString rejects becomes an IllegalArgumentException, keeping the
			// cause.
			this.keyType = KeyType.fromString(keyType);
        } catch (KeyTypeException e) {
        	throw new IllegalArgumentException(e);
		}

        e0_2.h(keyBytes);
		this.keyBytes = keyBytes;

		// Not checked, so transports may be null; equals and hashCode handle that case.
		this.transports = transports;
	}

	public boolean equals(final Object obj) {
	    if (!(obj instanceof KeyHandle)) return false;

	    final KeyHandle other = (KeyHandle) obj;
	    final List transports = other.transports;

	    if (!this.keyType.equals(other.keyType)) return false;
	    if (!Arrays.equals(this.keyBytes, other.keyBytes)) return false;
	    // Transports are compared as sets, ignoring order
	    if (!((this.transports == null && transports == null)
	    		|| (this.transports != null && transports != null
			    && this.transports.containsAll(transports) && transports.containsAll(this.transports))))
	    		return false;
	    return true;
	}

	public int hashCode() {
    	final Integer keyBytes = Arrays.hashCode(this.keyBytes);
	    // A null list hashes as null and any other as a set, matching equals, where null equals
	    // only null.
	    final Object transports = this.transports == null ? null : new HashSet(this.transports);
	    return Arrays.hashCode(new Object[]{this.keyType, keyBytes, transports});
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		final int token = NotationUtils.beginObjectHeader(20293, dest);
		// Field 2 is always the string "public-key" whatever keyType holds, and no field 1 is
		// written.
		NotationUtils.writeString(dest, 2, "public-key", false);
		NotationUtils.writeByteArray(dest, 3, this.keyBytes, false);
		NotationUtils.writeParcelableList(dest, 4, this.transports, false);
		NotationUtils.finishObjectHeader(token, dest);
	}

	//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	public static final Parcelable.Creator<KeyHandle> CREATOR;

	static {
		// Runs once, at class initialization, before CREATOR is assigned.
		zzbc.zzk(zzh.zza, zzh.zzb);
		CREATOR = new MultiTypeCreator(13);
	}

	public final KeyType keyType;
	public final List transports;
	public final byte[] keyBytes;
}
