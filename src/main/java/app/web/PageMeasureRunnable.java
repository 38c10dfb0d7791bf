package app.web;

import app.dialog.HelpCardDialog;

import com.sc.scorecreator.ExportActivity;

/**
 * The second measuring step AdWebViewClient queues 350 ms after a help page has loaded: kind 11
 * measures a HelpCardDialog's content again, any other kind an ExportActivity's help content.
 */
public final class PageMeasureRunnable implements Runnable {
    public final AdWebViewClient client;
    public final int kind;

    public PageMeasureRunnable(AdWebViewClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11:
                ((HelpCardDialog) client.owner).measureContent();
                return;
            default:
                ((ExportActivity) client.owner).measureHelpContent();
        }
    }
}
