/*
 * Holds a parcelable response in final fields: an id, a display name, a signature, three
 * alternative result objects, extensions and a token-binding string. equals and hashCode cover
 * every field, the byte array by content, and writeToParcel writes each as a numbered field inside
 * one object header.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.e0_2;

import java.util.Arrays;

import notation.NotationUtils;
import parcel.MultiTypeCreator;
import parcelable.ParcelableBase;

public final class CredentialResponse extends ParcelableBase {
	public CredentialResponse(final String rawId, final String displayName,
			final byte[] signature,
			final OptionalTokenData attestation, final Attestation assertion, final Assertion error,
			final Extensions extensions, final String tokenBinding) {
		// Exactly one of attestation, assertion and error is set
		e0_2.b(
		        (attestation != null && assertion == null && error == null)
		        || (attestation == null && assertion != null && error == null)
		        || (attestation == null && assertion == null && error != null)
		);

		this.rawId = rawId;
		this.displayName = displayName;
		// The array is kept as passed, so later changes by the caller alter equals and hashCode.
		this.signature = signature;
		this.attestation = attestation;
		this.assertion = assertion;
		this.error = error;
		this.extensions = extensions;
		this.tokenBinding = tokenBinding;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof CredentialResponse)) return false;

		CredentialResponse other = (CredentialResponse) obj;

		// The signature is compared by content with Arrays.equals, which hashCode mirrors with
		// Arrays.hashCode; two distinct arrays with the same bytes are equal.
		return e0_2.k(this.rawId, other.rawId)
		        && e0_2.k(this.displayName, other.displayName)
		        && Arrays.equals(this.signature, other.signature)
		        && e0_2.k(this.attestation, other.attestation)
		        && e0_2.k(this.assertion, other.assertion)
		        && e0_2.k(this.error, other.error)
		        && e0_2.k(this.extensions, other.extensions)
		        && e0_2.k(this.tokenBinding, other.tokenBinding)
		;
	}

	public int hashCode() {
		// The order of the hashed fields differs from equals, which is harmless since only the set
		// of fields must match.
		return Arrays.hashCode(new Object[]{
			this.rawId, this.displayName,
			Arrays.hashCode(this.signature),
			this.assertion, this.attestation, this.error,
			this.extensions, this.tokenBinding,
		});
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Each field gets an id from 1 to 8; the token from beginObjectHeader must be passed to
		// finishObjectHeader after the last field.
		final int token = NotationUtils.beginObjectHeader(20293, dest);
		NotationUtils.writeString(dest, 1, this.rawId, false);
		NotationUtils.writeString(dest, 2, this.displayName, false);
		NotationUtils.writeByteArray(dest, 3, this.signature, false);
		NotationUtils.writeParcelable(dest, 4, this.attestation, flags, false);
		NotationUtils.writeParcelable(dest, 5, this.assertion, flags, false);
		NotationUtils.writeParcelable(dest, 6, this.error, flags, false);
		NotationUtils.writeParcelable(dest, 7, this.extensions, flags, false);
		NotationUtils.writeString(dest, 8, this.tokenBinding, false);
		NotationUtils.finishObjectHeader(token, dest);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	public static final Parcelable.Creator<CredentialResponse> CREATOR = new MultiTypeCreator(12);

	public final byte[] signature;
	public final String rawId, displayName, tokenBinding;
	public final Attestation assertion;
	public final OptionalTokenData attestation;
	public final Assertion error;
	public final Extensions extensions;
}
