// Stand-in for Google Play Billing's PurchasesUpdatedListener (the real library is not served).
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
