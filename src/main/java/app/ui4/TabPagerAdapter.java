/*
 * Serves as ViewPager pages the three fragments that ApplicationTabLayoutActivity already holds:
 * position 0 is the songs page, 1 the settings page and 2 the info page. The adapter creates no
 * fragments; it returns the activity's fields as they are when the pager asks for them.
 */
package app.ui4;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    public final ApplicationTabLayoutActivity activity;
    public TabPagerAdapter(ApplicationTabLayoutActivity activity, FragmentManager fm) { super(fm); this.activity = activity; }
    @Override public final Fragment getItem(int position) {
        ApplicationTabLayoutActivity host = activity;
        // Any position outside 0 to 2 returns null; getCount keeps the pager inside that range.
        Fragment page = null;
        switch (position) {
        case 0:
            page = host.songsPage;
            break;
        case 1:
            page = host.settingsPage;
            break;
    
        case 2:
            page = host.infoPage;
        }
    
        return page;
    }
    /**
     * This count must match the number of cases in getItem and the number of tabs.
     */
    @Override public final int getCount() { return 3; }
}
