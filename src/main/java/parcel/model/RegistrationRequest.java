/*
 * Holds a parcelable registration request: relying party, user, challenge, two credential lists,
 * timeout and optional selection, attestation and extension data. The attestation format string is
 * parsed on construction and written back as its value string, and equals and hashCode treat both
 * lists as sets, so element order never matters.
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
import parcel.MultiTypeCreator;

public final class RegistrationRequest extends RegistrationBase {
	public RegistrationRequest(
				final RelyingParty rp, final StringBytesData user,
				final byte[] challenge, final ArrayList credentials,
				final Double timeout, final ArrayList allowList,
				final AuthenticatorSelection authenticatorSelection, final Integer attestationLevel,
				final ClientExtensions clientExtensions, final String attestationFormat,
				final LargeRecordData userVerification
			) {
		// rp, user, challenge and credentials each go through e0_2.h; the other arguments are
		// stored unchecked.
		e0_2.h(rp);
		this.rp = rp;

		e0_2.h(user);
		this.user = user;

		e0_2.h(challenge);
		this.challenge = challenge;

		e0_2.h(credentials);
		// The list is kept as passed; equals and hashCode call methods on it directly, so it must
		// not be null.
		this.credentials = credentials;

		this.timeout = timeout;

		this.allowList = allowList;

		this.authenticatorSelection = authenticatorSelection;
		this.attestationLevel = attestationLevel;
		this.clientExtensions = clientExtensions;

		// A null format stays null and is written as a null string; any other must be accepted by
		// fromString, else the ParseException is rethrown as IllegalArgumentException.
		if (attestationFormat == null) {
			this.attestationFormat = null;
		} else {
			try {
				this.attestationFormat = AttestationFormat.fromString(attestationFormat);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}

		// userVerification is stored unchecked and is field 12 in the parcel.
		this.userVerification = userVerification;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof RegistrationRequest)) return false;

		final RegistrationRequest other = (RegistrationRequest) obj;
		// Fields are compared in a fixed order and the first mismatch returns false.
		final List credentials = other.credentials;
		final List allowList = other.allowList;

		if (!e0_2.k(this.rp, other.rp)) return false;
		if (!e0_2.k(this.user, other.user)) return false;
		// The challenge is compared by content, matching Arrays.hashCode in hashCode.
		if (!Arrays.equals(this.challenge, other.challenge)) return false;
		if (!e0_2.k(this.timeout, other.timeout)) return false;
		// Lists are compared as sets, ignoring order
		if (!(this.credentials.containsAll(credentials)
				&& credentials.containsAll(this.credentials))) return false;
		// A null allowList equals only another null one; an empty list and null are not equal.
		if (!((this.allowList == null && allowList == null)
				|| (this.allowList != null && allowList != null
					&& this.allowList.containsAll(allowList) && allowList.containsAll(this.allowList)))
				) return false;
		if (!e0_2.k(this.authenticatorSelection, other.authenticatorSelection)) return false;
		if (!e0_2.k(this.attestationLevel, other.attestationLevel)) return false;
		if (!e0_2.k(this.clientExtensions, other.clientExtensions)) return false;
		if (!e0_2.k(this.attestationFormat, other.attestationFormat)) return false;
		if (!e0_2.k(this.userVerification, other.userVerification)) return false;
		return true;
	}

	public int hashCode() {
		final AttestationFormat attestationFormat = this.attestationFormat;
		final LargeRecordData userVerification = this.userVerification;

		// Lists are hashed as HashSets to match set-style equals; [a, b] and [b, a, a] give the
		// same hash.
		return Arrays.hashCode(new Object[]{
			this.rp, this.user, Arrays.hashCode(this.challenge),
			new HashSet(this.credentials),
			this.timeout, this.allowList == null ? null : new HashSet(this.allowList),
			this.authenticatorSelection, this.attestationLevel,
			this.clientExtensions, attestationFormat,
			userVerification
		});
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		// Ids run 2 to 12 with none at 1; field 11 carries the format's value string.
		final int token = NotationUtils.beginObjectHeader(20293, dest);
		NotationUtils.writeParcelable(dest, 2, this.rp, flags, false);//RelyingParty
		NotationUtils.writeParcelable(dest, 3, this.user, flags, false);//StringBytesData
		NotationUtils.writeByteArray(dest, 4, this.challenge, false);
		NotationUtils.writeParcelableList(dest, 5, this.credentials, false);
		NotationUtils.writeDouble(dest, 6, this.timeout);
		NotationUtils.writeParcelableList(dest, 7, this.allowList, false);
		NotationUtils.writeParcelable(dest, 8, this.authenticatorSelection, flags, false);
		NotationUtils.writeInteger(dest, 9, this.attestationLevel);
		NotationUtils.writeParcelable(dest, 10, this.clientExtensions, flags, false);
		NotationUtils.writeString(dest, 11, this.attestationFormat == null? null : this.attestationFormat.value, false);
		NotationUtils.writeParcelable(dest, 12, this.userVerification, flags, false);
		NotationUtils.finishObjectHeader(token, dest);
	}

	public static final Parcelable.Creator<RegistrationRequest> CREATOR = new MultiTypeCreator(11);
	public final List credentials, allowList;
	public final LargeRecordData userVerification;
	public final Double timeout;
	public final byte[] challenge;
	public final Integer attestationLevel;
	public final RelyingParty rp;
	public final StringBytesData user;
	public final AuthenticatorSelection authenticatorSelection;
	public final ClientExtensions clientExtensions;
	public final AttestationFormat attestationFormat;
}
