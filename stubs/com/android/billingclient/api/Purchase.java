// Stand-in for Google Play Billing's Purchase (the real library is not served): the stand-in client never
// returns one.
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract int getPurchaseState();

    public abstract List<String> getProducts();

    public abstract String getOriginalJson();
}
