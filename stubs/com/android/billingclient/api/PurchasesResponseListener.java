// Stand-in for Google Play Billing's PurchasesResponseListener (the real library is not served).
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
