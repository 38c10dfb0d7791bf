// Stand-in for Google Play Billing's ProductDetails (the real library is not served): the stand-in client never
// returns one.
package com.android.billingclient.api;

public abstract class ProductDetails {
    public abstract String getProductId();
}
