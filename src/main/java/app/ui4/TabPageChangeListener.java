/*
 * Keeps a TabLayout in step with a ViewPager: when a page is selected, the tab at the same
 * position is selected too. Mode 0 uses ApplicationTabLayoutActivity's tabLayout and any other
 * mode uses HelpActivity's tabs. The scroll callbacks change nothing.
 */
package app.ui4;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.HelpActivity;

public final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    public final int mode;
    public final LocalizedBaseActivity host;
    public TabPageChangeListener(LocalizedBaseActivity host, int mode) { this.mode = mode; this.host = host; }
    @Override public final void onPageScrolled(int position, float offset, int offsetPixels) { int index = mode; }
    // Selects the tab matching the selected page.
    @Override public final void onPageSelected(int position) {
        switch (mode) {
        case 0:
            ApplicationTabLayoutActivity activity = (ApplicationTabLayoutActivity)host;
            TabLayout.Tab tab = activity.tabLayout.getTabAt(position);
            // In mode 0 a position with no tab is ignored.
            if (tab != null) {
                TabLayout layout = tab.parent;
                if (layout == null) {
                    // A tab that belongs to no layout is refused with an IllegalArgumentException.
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }
                // Skips the call when the layout's selected position already equals the tab's position.
                if (layout.getSelectedTabPosition() != tab.getPosition()) {
                    tab.select();
                }
            }
            break;
        default:
        HelpActivity helpActivity = (HelpActivity)host;
        // Here getTabAt must return a tab for every page position, because its result is used
        // without a check.
        TabLayout.Tab tab2 = helpActivity.tabs.getTabAt(position);
        tab2.select();
        break;
        }
    }
    @Override public final void onPageScrollStateChanged(int state) { int index = mode; }
}
