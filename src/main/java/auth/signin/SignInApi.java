/*
 * Its static initializer runs once, when the class loads, and builds the client key and an h_2
 * key. It then combines them into the API descriptor named "SignIn.API" and also constructs two
 * Scope objects.
 */
package auth.signin;

import client.ApiClientBuilder;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.h_2;
import com.google.android.gms.common.api.i_2;

public abstract class SignInApi {
  public static final ApiClientBuilder CLIENT_KEY;

  public static final i_2 API;

  static {
    h_2 apiKey = new h_2();
    CLIENT_KEY = new ApiClientBuilder(7);
    new Scope(1, "profile");
    new Scope(1, "email");
    API = new i_2("SignIn.API", CLIENT_KEY, apiKey);
  }
}
