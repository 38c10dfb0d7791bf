package app.ui4;

import com.google.android.material.tabs.TabLayout;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.HelpActivity;

/**
 * Keeps the tab strip in step with the pager; mode 0 hosts ApplicationTabLayoutActivity, any other
 * HelpActivity.
 */
public final class TabPageChangeListener implements n5.e_2 {
    public final int mode;
    public final LocalizedBaseActivity host;
    public TabPageChangeListener(LocalizedBaseActivity host, int mode) { this.mode = mode; this.host = host; }
    /**
     * Scroll and scroll-state callbacks do nothing.
     */
    @Override public final void a(float offset, int position) { int index = mode; }
    // Selects the tab matching the selected page.
    @Override public final void c(int position) {
        switch (mode) {
        case 0:
            ApplicationTabLayoutActivity activity = (ApplicationTabLayoutActivity)host;
            i9.g_2 tab = activity.tabs.getTabAt(position);
            if (tab != null) {
                TabLayout layout = tab.e;
                // A tab without its layout is treated as an error.
                if (layout == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }
                // Skips the call when the layout's selected position already equals tab.c.
                if (layout.getSelectedTabPosition() != tab.c) {
                    tab.a();
                }
            }
            break;
        default:
        HelpActivity helpActivity = (HelpActivity)host;
        i9.g_2 tab2 = helpActivity.tabs.getTabAt(position);
        // No null check here, so position must be a valid tab index.
        tab2.a();
        break;
        }
    }
    @Override public final void b(int state) { int index = mode; }
}
