/*
 * Builds a credential request from the caller's arguments and then writes it into a Parcel. The
 * constructor fills null picker configs with defaults and, for versions below 3, fixes the flag
 * and token strings instead of taking the caller's values. writeToParcel only reads the final
 * fields and writes each one under a numbered field id, with the version under id 1000. So
 * whatever the Parcel receives is the state after that adjustment.
 */
package auth.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import ads.view.ParcelCreator;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.common.internal.e0_2;
import notation.NotationUtils;
import parcel.ParcelableBase;

public final class CredentialRequest extends ParcelableBase {
    public static final Parcelable.Creator<CredentialRequest> CREATOR = new ParcelCreator(4);
    public final String[] accountTypes;
    public final CredentialPickerConfig accountPickerConfig;
    public final String tokenType;
    public final CredentialPickerConfig passwordPickerConfig;
    public final String tokenValue;
    public final boolean showAddAccount;

    public final boolean idTokensRequested;

    public final boolean idTokenRequested;

    public final int version;

    public CredentialRequest(

            int version,
            boolean isPasswordLoginSupported,
            String[] supportedAuthenticationMethods,
            CredentialPickerConfig passwordLoginPickerConfig,
            CredentialPickerConfig accountLoginPickerConfig,
            boolean forStorage,
            String credentialType,
            String credentialIdToken,
            boolean showAddAccount) {

        this.version = version;
        // The isPasswordLoginSupported argument is stored as idTokensRequested and is written out
        // as field 1.
        this.idTokensRequested = isPasswordLoginSupported;
        // The array is passed to e0_2.h and then stored as the same reference, so later changes to
        // the caller's array show up here.
        e0_2.h(supportedAuthenticationMethods);
        this.accountTypes = supportedAuthenticationMethods;

        if (passwordLoginPickerConfig == null) {
            // A null config is replaced by a new default built with the same arguments for both
            // pickers, so each request gets its own default objects.
            passwordLoginPickerConfig = new CredentialPickerConfig(2, false, true, false, 1);
        }
        this.passwordPickerConfig = passwordLoginPickerConfig;

        if (accountLoginPickerConfig == null) {
            accountLoginPickerConfig = new CredentialPickerConfig(2, false, true, false, 1);
        }
        this.accountPickerConfig = accountLoginPickerConfig;

        // Versions before 3 ignore the passed flag and token strings.
        if (version < 3) {
            // For example, version 2 with forStorage false still stores true, and both token
            // strings are null, so fields 5 to 7 carry fixed values for old versions.
            this.idTokenRequested = true;
            this.tokenType = null;
            this.tokenValue = null;
        } else {
            this.idTokenRequested = forStorage;
            this.tokenType = credentialType;
            this.tokenValue = credentialIdToken;
        }
        this.showAddAccount = showAddAccount;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int outer = NotationUtils.beginObjectHeader(20293, dest);
        // Fields are written in ascending id order from 1 to 8, and booleans are written as the
        // int 1 or 0 after a field header.
        NotationUtils.writeHeader(dest, 1, 4);
        dest.writeInt(this.idTokensRequested ? 1 : 0);
        NotationUtils.writeStringArray(dest, 2, this.accountTypes, false);
        NotationUtils.writeParcelable(dest, 3, this.passwordPickerConfig, flags, false);
        NotationUtils.writeParcelable(dest, 4, this.accountPickerConfig, flags, false);
        NotationUtils.writeHeader(dest, 5, 4);
        dest.writeInt(this.idTokenRequested ? 1 : 0);
        NotationUtils.writeString(dest, 6, this.tokenType, false);
        NotationUtils.writeString(dest, 7, this.tokenValue, false);
        NotationUtils.writeHeader(dest, 8, 4);
        dest.writeInt(this.showAddAccount ? 1 : 0);
        // The version comes last, under id 1000, separate from the content ids.
        NotationUtils.writeHeader(dest, 1000, 4);
        dest.writeInt(this.version);
        NotationUtils.finishObjectHeader(outer, dest);
    }
}
