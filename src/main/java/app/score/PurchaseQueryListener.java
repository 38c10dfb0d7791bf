package app.score;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Receives the purchases the store already holds and hands them to the info page the same way as
 * fresh purchase updates, so owned products are unlocked again.
 */
public final class PurchaseQueryListener implements PurchasesResponseListener {
    public final InfoFragment fragment;

    public PurchaseQueryListener(InfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        fragment.onPurchasesUpdated(billingResult, purchases);
    }
}
