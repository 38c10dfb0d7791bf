package app.score;

import app.billing.ProductInfo;
import app.notes.NoteBuffer;
import app.ui3.AppSettings;

import java.util.List;

/**
 * Product details for the info screen's upgrade offers (moved out of PlaybackController, which
 * held it as one of its roles): the lifetime prices go to the buttons.
 */
public final class EntitlementHandler {
    public final InfoFragment delegate;

    public EntitlementHandler(InfoFragment delegate) {
        this.delegate = delegate;
    }

    public void applyEntitlements(NoteBuffer noteBuffer) {
        InfoFragment infoFragment = delegate;
        List<ProductInfo> products = (List<ProductInfo>) noteBuffer.data;
        // A null product list is ignored.
        if (products != null) {
            for (ProductInfo product : products) {
                String id = product.productId;
                // Product ids are compared without regard to case. Either of the two full-version
                // ids fills the lifetime offer, and the basic id fills its own. The text update is
                // posted to the upgrade button, so it runs on the UI thread.
                if ("scorecreator.fullversion".equalsIgnoreCase(id)
                        || "simplescorecreator.fullversion".equalsIgnoreCase(id)) {
                    infoFragment.lifetimeSku = product;
                    AppSettings.fullVersionPrice = product.getOneTimeOffer().formattedPrice;
                    infoFragment.upgradeButton.post(new LifetimeTextUpdater(this, 0));
                } else if ("scorecreator.fullversion.basic".equalsIgnoreCase(id)) {
                    infoFragment.lifetimeBasicSku = product;
                    AppSettings.basicVersionPrice = product.getOneTimeOffer().formattedPrice;
                    infoFragment.upgradeButton.post(new LifetimeTextUpdater(this, 1));
                }
            }
        }
    }
}
