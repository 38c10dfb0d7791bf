/*
 * Builds the Play services FIDO2 API client. The static block creates the shared FIDO2_API
 * descriptor once, when the class loads, from a fresh client key. The constructor passes every
 * argument straight to GoogleApi.
 */
package app.fido;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.internal.fido.zzo;

public final class Fido2Client extends GoogleApi {
    public static final Api FIDO2_API;
    static {
        // Each class load gets its own ClientKey, which the Api descriptor below is keyed on.
        Api.ClientKey clientKey = new Api.ClientKey();
        FIDO2_API = new Api("Fido.FIDO2_API", new zzo(), clientKey);
    }
    public Fido2Client(Context context, Activity activity, Api api, Api.ApiOptions options, GoogleApi.Settings settings) {
        super(context, activity, api, options, settings);
    }
}
