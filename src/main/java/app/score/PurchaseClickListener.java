/*
 * Routes clicks from the info and purchase screen's buttons to an InfoFragment, using the action
 * code fixed when the listener is built. Most codes forward the clicked view to the fragment's
 * matching handler, such as the lifetime, yearly or monthly purchase buttons or the social and
 * review buttons. Four codes open a store listing directly: they build an ACTION_VIEW intent with
 * a market: URI and start it from the fragment. One code toggles the purchase panel without
 * calling any handler. Any code above 17 falls through to btnUpgradePressed.
 */
package app.score;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class PurchaseClickListener implements View.OnClickListener {

    public final InfoFragment owner;
    public final int action;

    public PurchaseClickListener(InfoFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Codes 1 to 4 are full-version purchases and 5 to 7 their basic variants, each forwarded
        // to its own fragment handler.
        switch (action) {
            case 0: {
                owner.btnClosePurchasePressed(view);
                return;
            }

            case 1: {
                owner.btnLifetimeFullVersionPressed(view);
                return;
            }

            case 2: {
                owner.btnOneYearFullVersionPressed(view);
                return;
            }

            case 3: {
                owner.btnOneMonthFullVersionPressed(view);

                return;
            }

            case 4: {
                owner.btnThreeMonthFullVersionPressed(view);

                return;
            }

            case 5: {
                owner.btnLifetimeFullVersionBasicPressed(view);

                return;
            }

            case 6: {
                owner.btnOneYearFullVersionBasicPressed(view);

                return;
            }

            case 7: {
                owner.btnThreeMonthFullVersionBasicPressed(view);

                return;
            }

            case 8: {
                // The market: scheme hands the URI to whichever installed app handles store
                // listings; the fragment starts the intent itself.
                String url = "market://details?id=com.sc.simplescorecreator";
                Intent moreApps = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                owner.startActivity(moreApps);
                return;
            }

            // Hides the dimmed background and the question layout, then flips the purchase panel:
            // GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE.
            case 9: {
                InfoFragment me = owner;
                me.alphaBackground.setVisibility(View.GONE);
                me.questionLayout.setVisibility(View.GONE);

                if (me.purchaseLayout.getVisibility() == View.GONE) {
                    me.purchaseLayout.setVisibility(View.VISIBLE);
                } else {
                    me.purchaseLayout.setVisibility(View.GONE);
                }

                return;
            }

            case 10: {
                owner.btnFacebookPressed(view);
                return;
            }

            case 11: {
                owner.btnEmailPressed(view);
                return;
            }

            case 12: {
                owner.btnReviewPressed(view);
                return;
            }

            case 13: {
                InfoFragment me = owner;
                String url = "market://details?id=com.sc.pianosightfree";
                Intent moreApps = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                me.startActivity(moreApps);
                return;
            }

            case 14: {
                // Opens the same listing as code 8.
                String url = "market://details?id=com.sc.simplescorecreator";
                Intent moreApps = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                owner.startActivity(moreApps);
                return;
            }

            case 15: {
                owner.btnPianoETutorPressed(view);
                return;
            }

            case 16: {
                InfoFragment me = owner;
                String url = "market://details?id=com.sc.pianoeclassroom";
                Intent moreApps = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                me.startActivity(moreApps);
                return;
            }

            case 17: {
                owner.btnEasyNotePressed(view);
                return;
            }

            // Every code not matched above, including negative ones, opens the upgrade flow.
            default: {
                owner.btnUpgradePressed(view);
            }
        }

    }
}
