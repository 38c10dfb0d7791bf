/*
 * Forwards a click to the help fragment's page navigation: action 0 calls btnPrevPressed and every
 * other action calls btnNextPressed, each with the clicked view.
 */
package app.score;

import android.view.View;

public final class GuideNavListener implements android.view.View.OnClickListener {
    public final HelpFragment fragment;
    public final int action;

    public GuideNavListener(HelpFragment helpFragment, int action) {
        this.action = action;
        this.fragment = helpFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.action) {
            case 0:
                this.fragment.btnPrevPressed(view);
                return;
            default:
                this.fragment.btnNextPressed(view);
                return;
        }
    }
}
