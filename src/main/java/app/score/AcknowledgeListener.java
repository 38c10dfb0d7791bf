package app.score;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import app.ui3.AdSignalUtils;

/**
 * Result of acknowledging a purchase from the info page: a zero response code shows nothing, any
 * other value appears in the alert text.
 */
public final class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final InfoFragment fragment;

    public AcknowledgeListener(InfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() != 0) {
            AdSignalUtils.showAlertDialog(fragment.requireActivity(), "Ack failed: " + billingResult.getResponseCode(), null);
        }
    }
}
