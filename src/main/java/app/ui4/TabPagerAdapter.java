package app.ui4;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import m4.e0_2;
import m4.m_2;
import m4.z_2;

public final class TabPagerAdapter extends e0_2 {
    public final ApplicationTabLayoutActivity activity;
    public TabPagerAdapter(ApplicationTabLayoutActivity activity, z_2 fm) { super(fm); this.activity = activity; }
    /**
     * Returns the pages held by the activity for positions 0 to 2; any other position yields null.
     */
    @Override public final m_2 e(int position) {
        ApplicationTabLayoutActivity host = activity;
        m_2 page = null;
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
     * Must match the three positions handled above.
     */
    @Override public final int c() { return 3; }
}
